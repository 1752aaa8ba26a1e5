// Stand-in for the host platform: where a base-data control operation comes from.
package kd.bos.bd.log.enums;

public enum BDCtrlOperateSource {
    OTHER
}
