package dev.solvatia.util;

import java.lang.reflect.Method;
import java.util.Optional;

public final class Tps {
    /**
     * Caches the public no-argument getTPS lookup once per runtime class; an empty Optional
     * records that the class has none, so failed lookups are not retried.
     */
    private static final ClassValue<Optional<Method>> METHOD = new ClassValue<>() {
        @Override
        protected Optional<Method> computeValue(Class<?> type) {
            try {
                Method method = type.getMethod("getTPS");
                method.trySetAccessible();
                return Optional.of(method);
            } catch (NoSuchMethodException | RuntimeException absent) {
                return Optional.empty();
            }
        }
    };

    private Tps() {
    }

    /** The current TPS, or {@code -1.0} when there is no server or it offers no readable getTPS. */
    public static double current(Object server) {
        if (server == null) {
            return -1.0;
        }
        Optional<Method> method = METHOD.get(server.getClass());
        if (method.isEmpty()) {
            return -1.0;
        }
        try {
            // A non-double[] return fails the cast, and the catch turns that into -1.0; only the
            // first array element is reported, so an empty or null array also yields -1.0.
            double[] values = (double[]) method.get().invoke(server);
            return values != null && values.length > 0 ? values[0] : -1.0;
        } catch (ReflectiveOperationException | RuntimeException unavailable) {
            return -1.0;
        }
    }
}
