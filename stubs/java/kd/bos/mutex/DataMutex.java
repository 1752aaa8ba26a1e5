// Stand-in for the host platform: locks held on data, within this process.
package kd.bos.mutex;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DataMutex {

    private static final Map<String, Map<String, String>> LOCKS = new ConcurrentHashMap<>();

    public static DataMutex create() {
        return new DataMutex();
    }

    /** The holder of the lock of this group on the data, or null when it is not locked. */
    public Map<String, String> getLockInfo(String dataId, String lockType, String entity) {
        return LOCKS.get(entity + "/" + lockType + "/" + dataId);
    }
}
