// Stand-in for the host platform (a permission service, not rebuilt): a function permission is the grant stored for it in t_perm_grant.
package kd.bos.servicehelper.permission;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class PermissionServiceHelper {

    /** 1 when the user holds the permission item on the entity in that org, else 0. */
    public static int checkPermission(long userId, String dimType, Long dimId, String appId, String entityNumber, String permItemId) {
        boolean granted = DB.query(DBRoute.base, "select 1 from t_perm_grant where fuserid = ? and forgid = ? and fentity = ?"
                + " and fpermitem = ?", new Object[]{userId, dimId, entityNumber, permItemId}, java.sql.ResultSet::next);
        return granted ? 1 : 0;
    }
}
