// Stand-in for the host platform: where a control operation comes from.
package kd.bos.bd.log.enums;

public enum BDCtrlOperateSource {
    OTHER;
}
