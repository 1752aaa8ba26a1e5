// Stand-in for the host platform: the outcome of an operation.
package kd.bos.entity.operate;

import java.util.List;
import java.util.Map;

public interface IOperationResult {

    boolean isSuccess();

    /** The ids the operation was done on. */
    List<Object> getSuccessPkIds();

    /** The ids it was refused for, with the reason. */
    Map<Object, String> getErrorInfo();
}
