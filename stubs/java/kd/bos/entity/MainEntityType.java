// Stand-in for the host platform: a main entity type (bill or base data).
package kd.bos.entity;

import java.util.Map;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {
    public Map<String, IDataEntityProperty> getAllFields() {
        throw new UnsupportedOperationException("filled by #3");
    }

    public String getAppId() {
        throw new UnsupportedOperationException("filled by #3");
    }

    public String getBizAppNumber() {
        throw new UnsupportedOperationException("filled by #3");
    }
}
