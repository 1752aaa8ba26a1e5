// Stand-in for the host platform: writes operation log entries to the stand-in's log table.
package kd.bos.servicehelper.log;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.log.api.AppLogInfo;

public class LogServiceHelper {

    public static void addBatchLog(List<AppLogInfo> logs) {
        List<Object[]> rows = new ArrayList<>(logs.size());
        for (AppLogInfo log : logs) {
            rows.add(new Object[]{DB.genLongId("t_log_app"), log.getUserID(), log.getOrgID(), log.getBizAppID(),
                    log.getBizObjID(), log.getOpName(), log.getOpDescription(), log.getOpTime()});
        }
        DB.executeBatch(DBRoute.base, "insert into t_log_app(fid, fuserid, forgid, fbizappid, fbizobjid, fopname,"
                + " fopdescription, foptime) values (?, ?, ?, ?, ?, ?, ?, ?)", rows);
    }
}
