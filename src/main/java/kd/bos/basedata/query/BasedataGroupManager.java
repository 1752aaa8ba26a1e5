package kd.bos.basedata.query;

import kd.bos.entity.operate.IOperationResult;
import kd.bos.entity.property.GroupProp;

/**
 * The group tree of base data.
 */
public class BasedataGroupManager {
    public IOperationResult deleteFormGroup(Object[] ids, GroupProp prop) {
        throw new UnsupportedOperationException("filled by #5");
    }

    public boolean treeNodeUpdate(Object currentId, Object newParentId, GroupProp prop) {
        throw new UnsupportedOperationException("filled by #5");
    }
}
