// Stand-in for the host platform: a base-data entity type.
package kd.bos.entity;

public class BasedataEntityType extends BillEntityType {
    public String getNameProperty() {
        throw new UnsupportedOperationException("filled by #3");
    }

    public boolean isEnableNameVersion() {
        throw new UnsupportedOperationException("filled by #3");
    }
}
