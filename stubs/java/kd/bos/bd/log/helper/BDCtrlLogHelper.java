// Stand-in for the host platform: logs of base-data control operations.
package kd.bos.bd.log.helper;

import java.util.List;
import java.util.Map;
import kd.bos.bd.log.enums.BDCtrlOperateSource;
import kd.bos.entity.basedata.CancelAssignResult;

public class BDCtrlLogHelper {
    public static final ThreadLocal<Map<String, Object>> THREAD_LOCAL = new ThreadLocal<>();

    public static void saveAssignLogNoSource(String entity, Long assignOrgId, List<Long> dataIds, List<Long> orgIds, Map<Long, Map<Long, String>> failInfo, Object extra) {
        throw new UnsupportedOperationException("filled by #6");
    }

    public static void saveCancelAssignLog(String entity, List<Long> dataIds, List<Long> orgIds, List<CancelAssignResult> results, Object extra) {
        throw new UnsupportedOperationException("filled by #6");
    }

    public static void saveIndividualizeLog(String entity, List<Long> dataIds, Long orgId, Map<Long, String> failedDetail) {
        throw new UnsupportedOperationException("filled by #6");
    }

    public static void setLogSourceType(BDCtrlOperateSource source) {
        throw new UnsupportedOperationException("filled by #6");
    }
}
