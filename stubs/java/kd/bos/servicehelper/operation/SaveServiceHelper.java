// Stand-in for the host platform: saves entity rows, giving new rows their ids in place.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] dataEntities) {
        return ORM.create().save(dataEntities);
    }
}
