// Stand-in for the host platform: the answer of a base-data control operation.
package kd.bos.entity.basedata;

public class BaseDataResponse {
}
