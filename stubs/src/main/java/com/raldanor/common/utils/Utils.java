/*
 * Stand-in for the portal server's utilities (host API, not part of this project).
 */
package com.raldanor.common.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

public final class Utils {

    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();
    private static final Map<Class<?>, Supplier<?>> FACTORIES = new ConcurrentHashMap<>();

    private Utils() {
    }

    public static boolean isVoid(String value) {
        return value == null || value.trim().isEmpty();
    }

    /** The value with ${NAME} replaced by the host's setting NAME (e.g. EF_ROOT). */
    public static String expand(String value) {
        return locate(com.raldanor.host.Host.class).expand(value);
    }

    /** A system property, else the environment variable of that name, else the default. */
    public static String getProperty(String name, String defaultValue) {
        String value = System.getProperty(name, System.getenv(name));
        return value == null ? defaultValue : value;
    }

    /** The host's service of the given type: registered ones first, then created once by its factory. */
    @SuppressWarnings("unchecked")
    public static <T> T locate(Class<T> type) {
        Object service = SERVICES.get(type);
        if (service == null) {
            Supplier<?> factory = FACTORIES.get(type);
            if (factory == null) {
                throw new IllegalStateException("No host service for " + type.getName());
            }
            Object created = factory.get();
            service = SERVICES.putIfAbsent(type, created);
            service = service == null ? created : service;
        }
        return (T) service;
    }

    /** The host registers how a service is made; it is created on first use. */
    public static <T> void register(Class<T> type, Supplier<? extends T> factory) {
        FACTORIES.put(type, factory);
        SERVICES.remove(type);
    }
}
