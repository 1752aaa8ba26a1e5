// Stand-in for the host platform: finds a service through its registration (META-INF/services).
package kd.bos.service;

import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.KDException;

public class ServiceFactory {

    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

    public static <T> T getService(Class<T> serviceClass) {
        return serviceClass.cast(SERVICES.computeIfAbsent(serviceClass, type -> ServiceLoader.load(type).findFirst()
                .orElseThrow(() -> new KDException("no service registered for " + type.getName()))));
    }
}
