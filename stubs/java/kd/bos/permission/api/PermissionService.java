// Stand-in for the host platform: the permission service.
package kd.bos.permission.api;

import java.util.List;
import kd.bos.orm.query.QFilter;

public interface PermissionService {
    QFilter getDataRuleWithoutDim(long userId, String appId, String entityNumber, String permItemId, List<Long> orgIds);
}
