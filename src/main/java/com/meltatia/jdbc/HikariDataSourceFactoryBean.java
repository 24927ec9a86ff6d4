/*
 * Builds a HikariCP pool from a PostgreSQL service info, taking the pool name, JDBC URL, user and
 * password from it and reporting metrics to the meter registry. Spring calls createInstance when
 * the bean is first needed and destroyInstance when the context closes, which closes the pool.
 */
package com.meltatia.jdbc;

import com.meltatia.cfg.ApplicationProperties;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import io.micrometer.core.instrument.MeterRegistry;

import org.springframework.beans.factory.config.AbstractFactoryBean;
import org.springframework.cloud.service.common.PostgresqlServiceInfo;

/**
 * A HikariCP pool for the database of the service info, with its metrics on the given registry;
 * the pool is closed when the context closes.
 */
public class HikariDataSourceFactoryBean extends AbstractFactoryBean<HikariDataSource> {

    private final MeterRegistry meterRegistry;
    private final PostgresqlServiceInfo serviceInfo;

    public HikariDataSourceFactoryBean(ApplicationProperties props, MeterRegistry meterRegistry, PostgresqlServiceInfo serviceInfo) {
        this.meterRegistry = meterRegistry;
        this.serviceInfo = serviceInfo;
    }

    /**
     * Lets the context match this bean by type before the pool is created.
     */
    @Override
    public Class<?> getObjectType() {
        return HikariDataSource.class;
    }

    @Override
    protected HikariDataSource createInstance() {
        HikariConfig config = new HikariConfig();
        // The service id becomes the pool name, so each service's pool metrics carry their own
        // name.
        config.setPoolName(serviceInfo.getId());
        config.setJdbcUrl(serviceInfo.getJdbcUrl());
        config.setUsername(serviceInfo.getUserName());
        config.setPassword(serviceInfo.getPassword());
        config.setMetricRegistry(meterRegistry);
        return new HikariDataSource(config);
    }

    @Override
    protected void destroyInstance(HikariDataSource instance) {
        instance.close();
    }
}
