// Stand-in for the host platform: the applications that the entity definitions name.
package kd.bos.entity;

import kd.bos.exception.KDException;

public class AppMetadataCache {

    public static AppInfo getAppInfo(String appNumber) {
        for (MainEntityType type : EntityMetadataCache.all()) {
            if (appNumber.equals(type.getBizAppNumber())) {
                return new AppInfo(type.getAppId());
            }
        }
        throw new KDException("unknown app: " + appNumber);
    }
}
