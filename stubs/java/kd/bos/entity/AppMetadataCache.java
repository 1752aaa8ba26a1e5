// Stand-in for the host platform: applications by number.
package kd.bos.entity;

public class AppMetadataCache {
    public static AppInfo getAppInfo(String appNumber) {
        throw new UnsupportedOperationException("filled by #3");
    }
}
