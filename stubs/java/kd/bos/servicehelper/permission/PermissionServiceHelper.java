// Stand-in for the host platform: function permission checks.
package kd.bos.servicehelper.permission;

public class PermissionServiceHelper {
    public static int checkPermission(long userId, String dimType, Long dimId, String appId, String entityNumber, String permItemId) {
        throw new UnsupportedOperationException("filled by #4");
    }
}
