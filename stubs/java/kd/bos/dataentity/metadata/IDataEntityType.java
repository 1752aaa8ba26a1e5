// Stand-in for the host platform: an entity type.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType {
    String getAlias();

    String getDBRouteKey();

    String getName();

    DataEntityPropertyCollection getProperties();
}
