// Stand-in for the host platform: extension of assign, cancel-assign, manage-right change and individualize; by default it lets every action run.
package kd.bos.bd.ext;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bd.ext.pojo.ExtActionInfo;
import kd.bos.dataentity.entity.DynamicObject;

public interface IBaseDataSubExtService {

    default ExtActionInfo beforePermChange(String entity, Long srcOrgId, Long targetOrgId, Set<Long> dataIds) {
        return new ExtActionInfo(true);
    }

    default ExtActionInfo beforeUnAssign(String entity, Map<Long, Set<Long>> cancelData) {
        return new ExtActionInfo(true);
    }

    default void correctTreeDataHierarchy(String entity, Long useOrgId, List<Long> dataIds, Map<Long, Long> oldToNewPk) {
    }

    default ExtActionInfo handleAfterAssign(String entity, Long assignOrgId, List<Long> dataIds, List<Long> orgIds) {
        return new ExtActionInfo(true);
    }

    default ExtActionInfo handleBeforeAssign(String entity, Long assignOrgId, List<Long> dataIds, List<Long> orgIds) {
        return new ExtActionInfo(true);
    }

    default void handleModify(DynamicObject source, DynamicObject individualized) {
    }
}
