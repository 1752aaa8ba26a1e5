// Stand-in for the host platform: audit handling on the new control model.
package kd.bos.bd.service;

import kd.bos.dataentity.entity.DynamicObject;

public class BaseDataAuditService {
    public void baseDataAuditHandler(DynamicObject[] dataArr) {
        throw new UnsupportedOperationException("filled by #6");
    }

    public void baseDataUnAuditHandler(DynamicObject[] dataArr) {
        throw new UnsupportedOperationException("filled by #6");
    }
}
