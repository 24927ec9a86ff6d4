/*
 * Supplies the Spring factory for the JpaManager: the superclass receives properties, meter
 * registry, tracer and database config, and createEbean wraps the created Ebean server in an
 * EbeanJpaManager carrying that tracer.
 */
package com.meltatia.debezium;

import com.meltatia.cfg.ApplicationProperties;
import com.meltatia.ebean.AbstractEbeanFactoryBean;
import com.meltatia.ebean.EbeanDatabaseConfig;
import com.meltatia.ebean.EbeanJpaManager;
import com.meltatia.ebean.JpaManager;

import io.ebeaninternal.api.SpiEbeanServer;
import io.micrometer.core.instrument.MeterRegistry;
import io.opentracing.Tracer;

/**
 * Produces the JpaManager used by the test: an EbeanJpaManager over the created server, using the
 * given tracer.
 */
public class EbeanFactoryBean extends AbstractEbeanFactoryBean<JpaManager> {

    public EbeanFactoryBean(ApplicationProperties props, MeterRegistry meterRegistry, Tracer tracer, EbeanDatabaseConfig config) {
        super(props, meterRegistry, tracer, config);
    }

    @Override
    public Class<?> getObjectType() {
        // Reports the interface type, so injection points asking for JpaManager match this
        // factory.
        return JpaManager.class;
    }

    @Override
    protected JpaManager createEbean(SpiEbeanServer db) throws Exception {
        return new EbeanJpaManager(db, tracer);
    }
}
