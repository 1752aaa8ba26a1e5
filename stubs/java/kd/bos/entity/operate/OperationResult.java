// Stand-in for the host platform: the outcome of an operation, filled by the operation.
package kd.bos.entity.operate;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class OperationResult implements IOperationResult {

    private final List<Object> successPkIds = new ArrayList<>();

    private final Map<Object, String> errorInfo = new LinkedHashMap<>();

    @Override
    public boolean isSuccess() {
        return errorInfo.isEmpty();
    }

    @Override
    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    @Override
    public Map<Object, String> getErrorInfo() {
        return errorInfo;
    }
}
