// Stand-in for the host platform: design-time entity metadata.
package kd.bos.metadata.entity;

public class BaseEntity {
    public String getNameFieldId() {
        throw new UnsupportedOperationException("filled by #3");
    }
}
