// Stand-in for the host platform: services of tree base data (parent, longnumber, level, isleaf).
package kd.bos.bd.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class TreeBaseDataCommonService {

    private final String entity;

    public TreeBaseDataCommonService(String entity) {
        this.entity = entity;
    }

    /** Tree base data assigns its group (non-detail) nodes too. */
    public static boolean isAssignUnDetail(String entity) {
        return BaseDataCommonService.isTreeType(entity);
    }

    /**
     * After copies are made for the use org: the org's own rows under a source (old pk) move under
     * its copy (new pk); the copies and everything below them get long number, level and leaf flag
     * from their place in the tree.
     */
    public void correctTreeDataHierarchy(Long useOrgId, List<Long> dataIds, Map<Long, Long> oldToNewPk) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        String parent = type.getProperty("parent").getAlias();
        for (Map.Entry<Long, Long> move : oldToNewPk.entrySet()) {
            DB.execute(DBRoute.of(type.getDBRouteKey()), "update " + type.getAlias() + " set " + parent + " = ? where " + parent
                    + " = ? and fcreateorgid = ? and fid <> ?", new Object[]{move.getValue(), move.getKey(), useOrgId, move.getValue()});
        }
        List<DynamicObject> changed = new ArrayList<>();
        for (DynamicObject node : BusinessDataServiceHelper.load(entity, "", new QFilter[]{new QFilter("id", "in", dataIds)})) {
            place(node, changed);
        }
        SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
    }

    private void place(DynamicObject node, List<DynamicObject> changed) {
        DynamicObject parent = node.getDynamicObject("parent");
        String number = node.getString("number");
        node.set("longnumber", parent == null ? number : parent.getString("longnumber") + "." + number);
        node.set("level", parent == null ? 1 : parent.getLong("level") + 1);
        DynamicObject[] children = BusinessDataServiceHelper.load(entity, "", new QFilter[]{new QFilter("parent", "=", node.getPkValue())});
        node.set("isleaf", children.length == 0 ? "1" : "0");
        changed.add(node);
        for (DynamicObject child : children) {
            child.set("parent", node);
            place(child, changed);
        }
    }
}
