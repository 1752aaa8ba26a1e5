// Stand-in for the host platform: the answer of a base-data control operation, with what failed by data id.
package kd.bos.entity.basedata;

import java.util.HashMap;
import java.util.Map;

public class BaseDataResponse {

    private boolean success = true;

    private String errorMsg;

    private Map<Long, ?> data = new HashMap<>();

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

    /** What failed, by data id: for an assignment org id -> message, else the message. */
    public Map<Long, ?> getData() {
        return data;
    }

    public void setData(Map<Long, ?> data) {
        this.data = data;
    }
}
