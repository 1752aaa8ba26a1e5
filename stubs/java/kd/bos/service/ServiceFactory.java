// Stand-in for the host platform: finds services through their registrations.
package kd.bos.service;

public class ServiceFactory {
    public static <T> T getService(Class<T> serviceClass) {
        throw new UnsupportedOperationException("filled by #4");
    }
}
