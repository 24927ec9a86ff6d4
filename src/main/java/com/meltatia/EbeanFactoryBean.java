package com.meltatia;

import com.meltatia.ebean.AbstractEbeanFactoryBean;
import com.meltatia.ebean.EbeanDatabaseConfig;
import com.meltatia.ebean.EbeanJpaManager;
import com.meltatia.ebean.JpaManager;

import io.ebeaninternal.api.SpiEbeanServer;

/**
 * Produces the JpaManager used by the test: an EbeanJpaManager over the created server, using the
 * bootstrap tracer.
 */
public class EbeanFactoryBean extends AbstractEbeanFactoryBean<JpaManager> {

    public EbeanFactoryBean(EbeanDatabaseConfig config) {
        super(config);
    }

    @Override
    public Class<?> getObjectType() {
        // Lets lookups by JpaManager.class resolve to this factory's product.
        return JpaManager.class;
    }

    @Override
    protected JpaManager createEbean(SpiEbeanServer db) throws Exception {
        return new EbeanJpaManager(db, bootstrap.tracer());
    }
}
