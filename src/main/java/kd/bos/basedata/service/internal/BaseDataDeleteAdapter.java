/*
 * Removes a batch of data's use registrations, use ranges and exclusions from the three relation
 * tables named after the entity alias, then clears the caches built on them. Orgs are collected
 * from all three tables first, because the delete would leave nothing to read. The deletes run
 * under one required transaction; on failure it is marked for rollback and the exception is
 * rethrown, so the use-range and filter caches are cleared only after a delete succeeds.
 */
package kd.bos.basedata.service.internal;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.basedata.cache.BaseDataCtrlCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.annotation.SdkInternal;

/**
 * 删除基础资料时，删除其使用关系、使用范围和排除范围
 */
@SdkInternal
public class BaseDataDeleteAdapter {

    private static Log logger = LogFactory.getLog(BaseDataDeleteAdapter.class);

    /**
     * The entity is read from the first data. The caches of every org that held the data are
     * cleared; those orgs are read before the rows go.
     */
    public static void baseDataDeleteHandler(DynamicObject[] dataInfos) {
        if (dataInfos == null || dataInfos.length == 0) {
            return;
        }
        // Every data must share the first one's type, because its alias names the tables and its
        // route key picks the database.
        IDataEntityType dt = dataInfos[0].getDataEntityType();
        String entityId = dt.getName();
        DBRoute dbRoute = DBRoute.of(dt.getDBRouteKey());
        List<Object> dataIds = new ArrayList<>(dataInfos.length);
        for (DynamicObject data : dataInfos) {
            dataIds.add(data.getPkValue());
        }
        String[] tableNames = {dt.getAlias() + "UseReg", dt.getAlias() + "_U", dt.getAlias() + "Exc"};
        Set<Long> useOrgIds = new HashSet<>(16);
        for (String tableName : tableNames) {
            SqlBuilder sql = new SqlBuilder();
            sql.append("select fuseorgid from ").append(tableName).append(" where").appendIn("fdataid", dataIds);
            useOrgIds.addAll(DB.query(dbRoute, sql, rs -> {
                Set<Long> set = new HashSet<>(16);
                while (rs.next()) {
                    set.add(rs.getLong("fuseorgid"));
                }
                return set;
            }));
        }
        // This is called before the transaction, so it runs even when the delete then fails.
        BaseDataOrgRelationAdapter.clearCache(dataInfos);
        // close runs in finally, so the handle is released after both success and rollback.
        TXHandle h = TX.required();
        try {
            for (String tableName : tableNames) {
                SqlBuilder sql = new SqlBuilder();
                sql.append("delete from ").append(tableName).append(" where").appendIn("fdataid", dataIds);
                DB.execute(dbRoute, sql);
            }
        } catch (Exception e) {
            logger.error(ResManager.loadKDString("删除基础资料使用关系失败", "BaseDataDeleteAdapter_0", "bos-mservice-bd", new Object[0]), e);
            h.markRollback();
            throw e;
        } finally {
            h.close();
        }
        // Clears one exact entity+org key per org found above. An empty set clears nothing.
        BaseDataCtrlCache.clearBaseDataUseRange(entityId, useOrgIds);
        BaseDataCtrlCache.clearBaseDataFilter(entityId, useOrgIds);
    }
}
