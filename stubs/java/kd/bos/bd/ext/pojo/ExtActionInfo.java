// Stand-in for the host platform: an extension's answer, whether to go on and what it refused (data id -> org id -> message).
package kd.bos.bd.ext.pojo;

import java.util.HashMap;
import java.util.Map;

public class ExtActionInfo {

    private final boolean execute;

    private final Map<Long, Map<Long, String>> data = new HashMap<>();

    public ExtActionInfo(boolean execute) {
        this.execute = execute;
    }

    public boolean isExecute() {
        return execute;
    }

    public Map<Long, Map<Long, String>> getData() {
        return data;
    }
}
