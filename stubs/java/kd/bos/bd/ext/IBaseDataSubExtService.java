// Stand-in for the host platform: extension of assign, cancel-assign, manage-right change and individualize.
package kd.bos.bd.ext;

import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.bd.ext.pojo.ExtActionInfo;
import kd.bos.dataentity.entity.DynamicObject;

public interface IBaseDataSubExtService {
    ExtActionInfo beforePermChange(String entity, Long srcOrgId, Long targetOrgId, Set<Long> dataIds);

    ExtActionInfo beforeUnAssign(String entity, Map<Long, Set<Long>> cancelData);

    void correctTreeDataHierarchy(String entity, Long useOrgId, List<Long> dataIds, Map<Long, Long> oldToNewPk);

    ExtActionInfo handleAfterAssign(String entity, Long assignOrgId, List<Long> dataIds, List<Long> orgIds);

    ExtActionInfo handleBeforeAssign(String entity, Long assignOrgId, List<Long> dataIds, List<Long> orgIds);

    void handleModify(DynamicObject source, DynamicObject individualized);
}
