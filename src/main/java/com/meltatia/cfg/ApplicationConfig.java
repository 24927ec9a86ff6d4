package com.meltatia.cfg;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * The application's configuration: properties set locally and read back under the same key.
 */
public class ApplicationConfig {

    private final Map<String, Object> localProperties = new ConcurrentHashMap<>();

    /**
     * A configuration held in memory, with no outside source.
     */
    public static ApplicationConfig mock() {
        return new ApplicationConfig();
    }

    /**
     * What {@link ApplicationProperties} are built from: it hands out this configuration.
     */
    public Supplier<ApplicationConfig> factory() {
        return () -> this;
    }

    public void setLocalProperty(String key, Object value) {
        localProperties.put(key, value);
    }

    public String getString(String key) {
        return Objects.toString(localProperties.get(key), null);
    }

    public Integer getInteger(String key) {
        Object value = localProperties.get(key);
        if (value == null || value instanceof Integer) {
            return (Integer) value;
        }
        return Integer.valueOf(value.toString());
    }
}
