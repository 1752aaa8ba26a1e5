// Stand-in for the host platform: an entity type.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType {

    /** The table of the entity. */
    String getAlias();

    String getDBRouteKey();

    String getName();

    DataEntityPropertyCollection getProperties();
}
