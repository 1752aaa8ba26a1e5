// Stand-in for the host platform: an entity type with bill number and bill status.
package kd.bos.entity;

public class BillEntityType extends MainEntityType {
    public String getBillNo() {
        throw new UnsupportedOperationException("filled by #3");
    }

    public String getBillStatus() {
        throw new UnsupportedOperationException("filled by #3");
    }
}
