// Stand-in for the host platform: an application.
package kd.bos.entity;

public class AppInfo {
    public String getId() {
        throw new UnsupportedOperationException("filled by #3");
    }
}
