// Stand-in for the host platform: a property of an entity type: a field, a reference or an entry collection.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {

    private final String name;

    private final String alias;

    /** The entity a reference points to; null for a field or an entry. */
    private final String refEntity;

    /** The type of the rows of an entry collection; null otherwise. */
    private final DynamicObjectType entryType;

    public DynamicProperty(String name, String alias, String refEntity, DynamicObjectType entryType) {
        this.name = name;
        this.alias = alias;
        this.refEntity = refEntity;
        this.entryType = entryType;
    }

    public String getName() {
        return name;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    @Override
    public boolean isDbIgnore() {
        return alias == null;
    }

    public String getRefEntity() {
        return refEntity;
    }

    public DynamicObjectType getEntryType() {
        return entryType;
    }
}
