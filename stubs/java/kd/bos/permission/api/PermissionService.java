// Stand-in for the host platform: the permission service.
package kd.bos.permission.api;

import java.util.List;

import kd.bos.orm.query.QFilter;

public interface PermissionService {

    /** The data rule of the user on the entity, null when none applies. */
    QFilter getDataRuleWithoutDim(long userId, String appId, String entityNumber, String permItemId, List<Long> orgIds);
}
