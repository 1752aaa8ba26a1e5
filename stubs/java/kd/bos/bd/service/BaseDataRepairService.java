// Stand-in for the host platform: repairs of use-right tables.
package kd.bos.bd.service;

import java.util.List;

public class BaseDataRepairService {
    public void orgSaveHandler(List<Long> orgIds) {
        throw new UnsupportedOperationException("filled by #6");
    }

    public void repairCushare(String entity, List<Long> orgIds) {
        throw new UnsupportedOperationException("filled by #6");
    }

    public void repairDupUseRang(String entity, List<Long> orgIds, List<Long> masterIds) {
        throw new UnsupportedOperationException("filled by #6");
    }
}
