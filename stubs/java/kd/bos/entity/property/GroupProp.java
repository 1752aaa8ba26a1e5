// Stand-in for the host platform: the group property of a base-data entity, a reference to its group tree.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class GroupProp extends DynamicProperty {

    private final String dataEntity;

    public GroupProp(String name, String alias, String groupEntity, String dataEntity) {
        super(name, alias, groupEntity, null);
        this.dataEntity = dataEntity;
    }

    /** The base-data entity whose rows are grouped. */
    public String getDataEntity() {
        return dataEntity;
    }
}
