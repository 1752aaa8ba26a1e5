// Stand-in for the host platform: design-time entity metadata; the stand-in has none at run time.
package kd.bos.metadata.entity;

public class BaseEntity {

    private String nameFieldId;

    public String getNameFieldId() {
        return nameFieldId;
    }
}
