// Stand-in for the host platform: upgrades an entity to base-data control.
package kd.bos.bd.service;

import java.util.Map;
import kd.bos.service.upgrade.UpgradeResult;

public class BaseDataAutoUpgradeService {
    public boolean addCtrlTableColumns(String dbKey, String tableName) {
        throw new UnsupportedOperationException("filled by #7");
    }

    public UpgradeResult presetCtrlOrgUseRangData(String dbKey, String entity, String tableName, Map<Long, Long> dataOrgMap, boolean isTreeType) {
        throw new UnsupportedOperationException("filled by #7");
    }

    public boolean repairNewPropsValue(String entity) {
        throw new UnsupportedOperationException("filled by #7");
    }
}
