package com.meltatia.cfg;

import java.util.function.Supplier;

/**
 * The application's properties, read from the configuration that its factory hands out.
 */
public class ApplicationProperties {

    private final Supplier<ApplicationConfig> factory;

    public ApplicationProperties(Supplier<ApplicationConfig> factory) {
        this.factory = factory;
    }

    public ApplicationConfig cfg() {
        return factory.get();
    }
}
