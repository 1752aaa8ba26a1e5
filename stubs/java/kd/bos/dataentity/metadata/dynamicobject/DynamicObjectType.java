// Stand-in for the host platform: an entity type read from the entity definitions.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType {
    public String getAlias() {
        throw new UnsupportedOperationException("filled by #3");
    }

    public String getDBRouteKey() {
        throw new UnsupportedOperationException("filled by #3");
    }

    public String getName() {
        throw new UnsupportedOperationException("filled by #3");
    }

    public DataEntityPropertyCollection getProperties() {
        throw new UnsupportedOperationException("filled by #3");
    }

    public IDataEntityProperty getProperty(String name) {
        throw new UnsupportedOperationException("filled by #3");
    }
}
