// Stand-in for the host platform: the log of base-data control operations, one row per data and org in t_bd_ctrllog.
package kd.bos.bd.log.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bd.log.enums.BDCtrlOperateSource;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.basedata.CancelAssignResult;

public class BDCtrlLogHelper {

    /** The thread's log settings; "source" is where its operations come from. */
    public static final ThreadLocal<Map<String, Object>> THREAD_LOCAL = new ThreadLocal<>();

    /** One row per data and org: failInfo holds the failures, dataId -> (orgId -> message). */
    public static void saveAssignLogNoSource(String entity, Long assignOrgId, List<Long> dataIds, List<Long> orgIds,
                                             Map<Long, Map<Long, String>> failInfo, Object extra) {
        List<Object[]> rows = new ArrayList<>();
        for (Long dataId : dataIds) {
            Map<Long, String> failed = failInfo == null ? null : failInfo.get(dataId);
            for (Long orgId : orgIds) {
                rows.add(row(entity, "assign", null, dataId, orgId, failed == null ? null : failed.get(orgId)));
            }
        }
        write(rows);
    }

    /** One row per data and org of each result; pairs without a result were cancelled. */
    public static void saveCancelAssignLog(String entity, List<Long> dataIds, List<Long> orgIds, List<CancelAssignResult> results,
                                           Object extra) {
        Map<String, String> failed = new HashMap<>();
        for (CancelAssignResult result : results) {
            if (!result.isSuccess() && result.getOrgIds() != null) {
                result.getOrgIds().forEach(orgId -> failed.put(result.getDataId() + "/" + orgId,
                        result.getErrorMsg() == null ? "" : result.getErrorMsg()));
            }
        }
        List<Object[]> rows = new ArrayList<>();
        for (Long dataId : dataIds) {
            for (Long orgId : orgIds) {
                rows.add(row(entity, "cancelassign", null, dataId, orgId, failed.get(dataId + "/" + orgId)));
            }
        }
        write(rows);
    }

    /** One row per data, with the thread's log source; failedDetail holds the failures by data id. */
    public static void saveIndividualizeLog(String entity, List<Long> dataIds, Long orgId, Map<Long, String> failedDetail) {
        Map<String, Object> settings = THREAD_LOCAL.get();
        Object source = settings == null ? null : settings.get("source");
        List<Object[]> rows = new ArrayList<>();
        for (Long dataId : dataIds) {
            rows.add(row(entity, "individualize", source, dataId, orgId, failedDetail == null ? null : failedDetail.get(dataId)));
        }
        write(rows);
    }

    public static void setLogSourceType(BDCtrlOperateSource source) {
        Map<String, Object> settings = THREAD_LOCAL.get();
        if (settings == null) {
            settings = new HashMap<>();
            THREAD_LOCAL.set(settings);
        }
        settings.put("source", source);
    }

    private static Object[] row(String entity, String operation, Object source, Long dataId, Long orgId, String failure) {
        return new Object[]{DB.genLongId("t_bd_ctrllog"), entity, operation, source == null ? null : source.toString(), dataId,
                orgId, failure == null ? "1" : "0", failure, new Date()};
    }

    private static void write(List<Object[]> rows) {
        if (!rows.isEmpty()) {
            DB.executeBatch(DBRoute.base, "insert into t_bd_ctrllog(fid, fentity, foperation, fsource, fdataid, forgid, fsuccess,"
                    + " fmessage, foptime) values (?, ?, ?, ?, ?, ?, ?, ?, ?)", rows);
        }
    }
}
