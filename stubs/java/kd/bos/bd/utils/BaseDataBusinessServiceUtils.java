// Stand-in for the host platform: extensions of the base-data engine, found through their registrations (META-INF/services).
package kd.bos.bd.utils;

import java.util.ServiceLoader;

import kd.bos.bd.ext.IBaseDataSubExtService;
import kd.bos.bd.ext.IBaseDataUseRangeExtService;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class BaseDataBusinessServiceUtils {

    /** The registered extension, else one that lets every action run and refuses nothing. */
    public static IBaseDataSubExtService getBaseDataSubExtService(String entity) {
        return ServiceLoader.load(IBaseDataSubExtService.class).findFirst().orElseGet(() -> new IBaseDataSubExtService() {
        });
    }

    /** The registered extension, or null. */
    public static IBaseDataUseRangeExtService getBaseDataUseRangeExtService(String entity) {
        return ServiceLoader.load(IBaseDataUseRangeExtService.class).findFirst().orElse(null);
    }

    /** Whether versions of the entity's data are kept: an enabled base-data version configuration. */
    public static boolean isEnableVersion(String entity) {
        return DB.query(DBRoute.base, "select 1 from t_bd_versioncfg where fbasedataid = ? and fenable = '1'",
                new Object[]{entity}, java.sql.ResultSet::next);
    }
}
