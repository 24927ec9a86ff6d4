package com.meltatia.ebean;

import com.meltatia.cfg.ApplicationProperties;

import io.ebean.config.DatabaseConfig;

import javax.sql.DataSource;

/**
 * Ebean's configuration over the given DataSource. Ebean generates no DDL: the schema comes from
 * the Flyway migrations run by {@link FlywayUberRunner}.
 */
public class EbeanDatabaseConfig extends DatabaseConfig {

    public EbeanDatabaseConfig(DataSource dataSource, ApplicationProperties props) {
        setDataSource(dataSource);
    }
}
