package com.meltatia.ebean;

import org.flywaydb.core.Flyway;

/**
 * Migrates a schema with Flyway from the migrations shipped for it under db/migration/SCHEMA.
 */
public final class FlywayUberRunner {

    private FlywayUberRunner() {
    }

    public static void run(EbeanJpaManager ebean, String schema) {
        Flyway.configure()
                .dataSource(ebean.dataSource())
                .schemas(schema)
                .locations("classpath:db/migration/" + schema)
                .load()
                .migrate();
    }
}
