// Stand-in for the host platform: the answer of an assign query, data id to the orgs it is assigned to.
package kd.bos.entity.basedata;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AssignQueryResponse {

    private final Map<Long, List<Long>> data = new HashMap<>();

    private boolean success = true;

    private String errorMsg;

    private Map<Long, String> errorMsgInfo;

    public Map<Long, List<Long>> getData() {
        return data;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public Map<Long, String> getErrorMsgInfo() {
        return errorMsgInfo;
    }

    public void setErrorMsgInfo(Map<Long, String> errorMsgInfo) {
        this.errorMsgInfo = errorMsgInfo;
    }
}
