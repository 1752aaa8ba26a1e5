/*
 * Deletes group nodes and moves a node together with its subtree, keeping parent, longnumber,
 * level and isleaf consistent. deleteFormGroup first drops referenced groups, then groups that
 * keep a surviving child, removes the rest with one SQL delete and then recomputes isleaf of their
 * surviving parents. treeNodeUpdate rewrites the node and its descendants by longnumber prefix,
 * saves them in one call and then recomputes isleaf of the old parent. Both use updateLeaf, which
 * counts children as stored, so it must run after the delete or save.
 */
package kd.bos.basedata.query;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.IOperationResult;
import kd.bos.entity.operate.OperationResult;
import kd.bos.entity.property.GroupProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 基础资料分组树的维护：删除分组、移动分组节点。
 * A group node holds parent, longnumber (the numbers from the root, joined by "."), level (1 at the
 * root) and isleaf.
 */
public class BasedataGroupManager {

    private static Log logger = LogFactory.getLog(BasedataGroupManager.class);

    private static final String SYSTEM_TYPE = "bos-mservice-bd";

    /**
     * 删除分组：有下级分组（不在本次删除之列）或被基础资料引用的分组不删除
     *
     * @return 删除成功的分组ID，及不能删除的分组和原因
     */
    public IOperationResult deleteFormGroup(Object[] ids, GroupProp prop) {
        OperationResult result = new OperationResult();
        String groupEntity = prop.getRefEntity();
        // Maps group id to parent id for the groups still to be deleted. Ids that match no row
        // never enter it and get neither a success nor an error.
        Map<Long, Long> parents = new LinkedHashMap<>(ids.length);
        for (DynamicObject group : QueryServiceHelper.query(groupEntity, "id,parent", new QFilter[]{new QFilter("id", "in", ids)})) {
            Long groupId = group.getLong("id");
            // A referenced group is dropped here, before the child check. It then counts as a kept
            // child of its own parent in the loop below.
            if (QueryServiceHelper.exists(prop.getDataEntity(), new QFilter[]{new QFilter(prop.getName(), "=", groupId)})) {
                result.getErrorInfo().put(groupId, ResManager.loadKDString("分组已被基础资料引用，不能删除。", "BasedataGroupManager_1",
                        SYSTEM_TYPE, new Object[0]));
            } else {
                parents.put(groupId, group.getLong("parent"));
            }
        }
        // A node is kept while it has a child that is not deleted with it; keeping one node can
        // keep its parent too, so this repeats until nothing changes.
        boolean changed = true;
        while (changed) {
            changed = false;
            for (Long groupId : new ArrayList<>(parents.keySet())) {
                for (DynamicObject child : QueryServiceHelper.query(groupEntity, "id", new QFilter[]{new QFilter("parent", "=", groupId)})) {
                    // For example, when deleting A and its child B while B is referenced, B never
                    // entered parents, so A finds a kept child and is dropped too.
                    if (!parents.containsKey(child.getLong("id"))) {
                        result.getErrorInfo().put(groupId, ResManager.loadKDString("分组存在下级分组，不能删除。", "BasedataGroupManager_0",
                                SYSTEM_TYPE, new Object[0]));
                        parents.remove(groupId);
                        changed = true;
                        break;
                    }
                }
            }
        }
        if (parents.isEmpty()) {
            return result;
        }
        // Only the ids left after both checks are reported as deleted and passed to the delete
        // statement.
        result.getSuccessPkIds().addAll(parents.keySet());
        MainEntityType groupType = EntityMetadataCache.getDataEntityType(groupEntity);
        SqlBuilder sql = new SqlBuilder();
        // Deletes rows by primary key fid straight from the group entity's table, which is named
        // by its alias, on the entity's own database route.
        sql.append("delete from ").append(groupType.getAlias()).append(" where").appendIn("fid", result.getSuccessPkIds());
        DB.execute(DBRoute.of(groupType.getDBRouteKey()), sql);
        // Parents that were deleted themselves, and the 0 parent of root-level groups, need no
        // leaf update. The set checks each remaining parent once.
        Set<Long> parentIds = new HashSet<>(parents.values());
        parentIds.removeAll(parents.keySet());
        parentIds.remove(0L);
        for (Long parentId : parentIds) {
            updateLeaf(groupEntity, parentId);
        }
        return result;
    }

    /**
     * 移动分组节点到新的上级下（新上级为空或0时移到根），并修正其及下级的长编码、级次和叶子标记
     *
     * @return 节点或新上级不存在，或新上级是节点自身或其下级时为false
     */
    public boolean treeNodeUpdate(Object currentId, Object newParentId, GroupProp prop) {
        String groupEntity = prop.getRefEntity();
        DynamicObject node = BusinessDataServiceHelper.loadSingle(currentId, groupEntity);
        if (node == null) {
            return false;
        }
        DynamicObject newParent = null;
        // A null or zero new parent means a move to the root. A non-numeric id makes
        // Long.parseLong throw NumberFormatException.
        if (newParentId != null && Long.parseLong(newParentId.toString()) != 0L) {
            newParent = BusinessDataServiceHelper.loadSingle(newParentId, groupEntity);
            String nodeLongNumber = node.getString("longnumber");
            // The "." suffix keeps node "01" from rejecting sibling "011" while still rejecting
            // its own descendant "01.02".
            if (newParent == null || newParent.getPkValue().equals(node.getPkValue())
                    || newParent.getString("longnumber").startsWith(nodeLongNumber + ".")) {
                logger.info("分组节点不能移动到自身或其下级之下：" + currentId);
                return false;
            }
        }
        long oldParentId = node.getLong("parent");
        String oldLongNumber = node.getString("longnumber");
        int oldLevel = (int) node.getLong("level");
        // For example, node number "03" under a parent with longnumber "01.02" at level 2 becomes
        // "01.02.03" at level 3. With no parent it becomes "03" at level 1.
        String newLongNumber = newParent == null ? node.getString("number") : newParent.getString("longnumber") + "." + node.getString("number");
        int newLevel = newParent == null ? 1 : (int) newParent.getLong("level") + 1;

        List<DynamicObject> changed = new ArrayList<>(16);
        node.set("parent", newParent);
        node.set("longnumber", newLongNumber);
        node.set("level", newLevel);
        changed.add(node);
        // Descendants are found by the old longnumber before anything is saved. The pattern
        // matches every depth below the node.
        for (DynamicObject descendant : BusinessDataServiceHelper.load(groupEntity, "longnumber,level",
                new QFilter[]{new QFilter("longnumber", "like", oldLongNumber + ".%")})) {
            // Swaps the old prefix for the new one and shifts each level by the same amount. For
            // example, moving "01.05" (level 2) to the root gives "05" at level 1, so descendant
            // "01.05.07" at level 3 becomes "05.07" at level 2.
            descendant.set("longnumber", newLongNumber + descendant.getString("longnumber").substring(oldLongNumber.length()));
            descendant.set("level", (int) descendant.getLong("level") - oldLevel + newLevel);
            changed.add(descendant);
        }
        if (newParent != null) {
            // The new parent now has a child, so it is marked non-leaf and saved in the same batch
            // as the moved nodes.
            newParent.set("isleaf", "0");
            changed.add(newParent);
        }
        SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        // The old parent may have lost its last child. This runs after the save so that the moved
        // node no longer counts, and a move under the same parent leaves it non-leaf.
        if (oldParentId != 0L) {
            updateLeaf(groupEntity, oldParentId);
        }
        return true;
    }

    private static void updateLeaf(String groupEntity, Long groupId) {
        DynamicObject group = BusinessDataServiceHelper.loadSingle(groupId, groupEntity);
        if (group != null) {
            // A group is a leaf when no group names it as parent. The flag is stored as "1" or
            // "0", the same form treeNodeUpdate writes. A group that no longer loads is skipped.
            boolean leaf = !QueryServiceHelper.exists(groupEntity, new QFilter[]{new QFilter("parent", "=", groupId)});
            group.set("isleaf", leaf ? "1" : "0");
            SaveServiceHelper.save(new DynamicObject[]{group});
        }
    }
}
