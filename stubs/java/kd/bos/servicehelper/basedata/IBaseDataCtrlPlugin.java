// Stand-in for the host platform: a business app's plug-in on the base-data control of one entity.
package kd.bos.servicehelper.basedata;

import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;

public interface IBaseDataCtrlPlugin {
    void afterPermChangeCheck(List<Long> dataIds);

    void afterUnAssign(String entityId, Map<Long, Set<Long>> cancelData);

    Map<Long, List<Long>> assignCheck(List<Long> dataIds, List<Long> orgIds);

    Map<Long, Map<Long, String>> assignCheckWithDetail(List<Long> dataIds, List<Long> orgIds);

    void handleModify(DynamicObject newDataInfo);

    Map<Long, String> orgPermChangeCheck(List<Long> dataIds, DynamicObject targetOrg);

    List<Long[]> unAssignCheck(List<Long[]> unAssignDataList);

    List<Object[]> unAssignCheckWitchDetail(List<Long[]> unAssignDataList);
}
