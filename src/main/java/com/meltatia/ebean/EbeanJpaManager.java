/*
 * Adapts an Ebean server to JpaManager. Execute starts a span named execute and activates it while
 * the block runs, so spans started inside become its children, and the finally block finishes the
 * span even when the block throws. Save and sqlQuery pass straight through, and dataSource hands
 * the server's pool to Flyway migrations.
 */
package com.meltatia.ebean;

import io.ebean.SqlQuery;
import io.ebeaninternal.api.SpiEbeanServer;
import io.opentracing.Scope;
import io.opentracing.Span;
import io.opentracing.Tracer;

import javax.sql.DataSource;

/**
 * A {@link JpaManager} over an Ebean server; each execute is traced as one span.
 */
public class EbeanJpaManager implements JpaManager {

    private final SpiEbeanServer ebean;
    private final Tracer tracer;

    public EbeanJpaManager(SpiEbeanServer ebean, Tracer tracer) {
        this.ebean = ebean;
        this.tracer = tracer;
    }

    @Override
    public void execute(Runnable block) {
        Span span = tracer.buildSpan("execute").start();
        try (Scope scope = tracer.activateSpan(span)) {
            ebean.execute(block);
        } finally {
            span.finish();
        }
    }

    @Override
    public void save(Object bean) {
        ebean.save(bean);
    }

    @Override
    public SqlQuery sqlQuery(String sql) {
        return ebean.sqlQuery(sql);
    }

    public DataSource dataSource() {
        return ebean.dataSource();
    }
}
