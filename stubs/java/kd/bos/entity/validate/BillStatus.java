// Stand-in for the host platform: bill status values.
package kd.bos.entity.validate;

public enum BillStatus {
    A, B, C;
}
