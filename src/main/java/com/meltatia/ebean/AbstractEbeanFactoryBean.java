package com.meltatia.ebean;

import com.meltatia.cfg.ApplicationProperties;

import io.ebean.DatabaseFactory;
import io.ebeaninternal.api.SpiEbeanServer;
import io.micrometer.core.instrument.MeterRegistry;
import io.opentracing.Tracer;

import org.springframework.beans.factory.config.AbstractFactoryBean;

/**
 * Creates the Ebean server from its configuration and hands it to {@link #createEbean}; the server
 * is shut down when the context closes.
 */
public abstract class AbstractEbeanFactoryBean<T> extends AbstractFactoryBean<T> {

    protected final Tracer tracer;
    private final EbeanDatabaseConfig config;
    private SpiEbeanServer ebean;

    protected AbstractEbeanFactoryBean(ApplicationProperties props, MeterRegistry meterRegistry, Tracer tracer, EbeanDatabaseConfig config) {
        this.tracer = tracer;
        this.config = config;
    }

    @Override
    protected T createInstance() throws Exception {
        ebean = (SpiEbeanServer) DatabaseFactory.create(config);
        return createEbean(ebean);
    }

    protected abstract T createEbean(SpiEbeanServer db) throws Exception;

    @Override
    protected void destroyInstance(T instance) {
        ebean.shutdown();
    }
}
