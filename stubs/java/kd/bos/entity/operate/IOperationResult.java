// Stand-in for the host platform: the outcome of an operation.
package kd.bos.entity.operate;

public interface IOperationResult {
}
