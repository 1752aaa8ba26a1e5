// Stand-in for the host platform (a permission service, not rebuilt): data rules are the filters stored in t_perm_datarule.
package kd.bos.permission.api;

import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;

public class TablePermissionService implements PermissionService {

    @Override
    public QFilter getDataRuleWithoutDim(long userId, String appId, String entityNumber, String permItemId, List<Long> orgIds) {
        String rule = DB.query(DBRoute.base, "select frule from t_perm_datarule where fuserid = ? and fentity = ?",
                new Object[]{userId, entityNumber}, rs -> rs.next() ? rs.getString(1) : null);
        return rule == null ? null : QFilter.fromSerializedString(rule);
    }
}
