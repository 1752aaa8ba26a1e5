// Stand-in for the host platform: audit handling on the new control model; the new control model is not rebuilt.
package kd.bos.bd.service;

import kd.bos.dataentity.entity.DynamicObject;

public class BaseDataAuditService {
    public void baseDataAuditHandler(DynamicObject[] dataArr) {
        throw new UnsupportedOperationException("new control model is not part of this stand-in");
    }

    public void baseDataUnAuditHandler(DynamicObject[] dataArr) {
        throw new UnsupportedOperationException("new control model is not part of this stand-in");
    }
}
