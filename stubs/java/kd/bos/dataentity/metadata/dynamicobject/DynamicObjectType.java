// Stand-in for the host platform: an entity type (or the row type of an entry) read from the entity definitions.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType {

    private final String name;

    private final String alias;

    private final String dbRouteKey;

    /** For an entry: the column that holds the id of the row it belongs to. */
    private final String parentColumn;

    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType(String name, String alias, String dbRouteKey, String parentColumn) {
        this.name = name;
        this.alias = alias;
        this.dbRouteKey = dbRouteKey;
        this.parentColumn = parentColumn;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    @Override
    public String getDBRouteKey() {
        return dbRouteKey;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getParentColumn() {
        return parentColumn;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    /** The property of that name, or null. */
    public IDataEntityProperty getProperty(String name) {
        return properties.get(name);
    }

    @Override
    public String toString() {
        return name;
    }
}
