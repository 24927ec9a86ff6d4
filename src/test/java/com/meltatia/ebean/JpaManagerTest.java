/*
 * Runs the full context against a fresh PostgreSQL server and checks that execute commits a
 * block's saves together and keeps nothing from a block that throws. The first block saves account
 * 1 with a 2.50 USD balance, and a query then reads that amount back. The second block saves
 * account 2 and its balance, then throws, and a count shows that account 2 was never stored.
 */
package com.meltatia.ebean;

import com.meltatia.boot.Bootstrap;
import com.meltatia.boot.SimpleBootstrap;
import com.meltatia.cfg.ApplicationConfig;
import com.meltatia.cfg.ApplicationProperties;
import com.meltatia.debezium.Account;
import com.meltatia.debezium.AccountBalance;
import com.meltatia.debezium.DebeziumTest;

import java.math.BigDecimal;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.testcontainers.containers.PostgreSQLContainer;

public class JpaManagerTest {

    @Test
    public void savesIntoTheMigratedSchemaAndRollsBackAFailedBlock() throws Exception {
        // Try-with-resources stops the server even when the test fails.
        try (PostgreSQLContainer<?> pg = new PostgreSQLContainer<>("postgres:14")) {
            pg.start();
            ApplicationConfig cfg = ApplicationConfig.mock();
            // The connection settings are set before the bootstrap runs, so the beans created
            // during refresh can read them. The port is stored as an Integer, which getInteger
            // returns unchanged.
            cfg.setLocalProperty("db.host", pg.getHost());
            cfg.setLocalProperty("db.port", pg.getFirstMappedPort());
            cfg.setLocalProperty("db.name", pg.getDatabaseName());
            Bootstrap bootstrap = new SimpleBootstrap(new ApplicationProperties(cfg.factory()), DebeziumTest.AppConfig.class);
            bootstrap.withKafka(19092);
            JpaManager jpaManager = bootstrap.run().getBean(JpaManager.class);
            try {
                Account saved = new Account();
                saved.setId(1);
                saved.setUsername("saved");
                // Both saves run in one transaction that commits when the block returns.
                jpaManager.execute(() -> {
                    jpaManager.save(saved);
                    AccountBalance balance = new AccountBalance(saved, "USD");
                    balance.setAmount(new BigDecimal("2.50"));
                    jpaManager.save(balance);
                });
                // The table is in the core schema, and setParameter(1L) binds the one positional
                // parameter to account id 1.
                Assertions.assertEquals(new BigDecimal("2.50"), jpaManager.sqlQuery("select amount from core.account_balance where account_id = ?")
                        .setParameter(1L)
                        .mapToScalar(BigDecimal.class)
                        .findOne());

                Account failed = new Account();
                failed.setId(2);
                failed.setUsername("failed");
                // The exception must escape execute, and the transaction rolls back, so neither
                // the account nor its balance is written and the count for id 2 is 0.
                Assertions.assertThrows(RuntimeException.class, () -> jpaManager.execute(() -> {
                    jpaManager.save(failed);
                    jpaManager.save(new AccountBalance(failed, "USD"));
                    throw new IllegalStateException("after saving");
                }));
                Assertions.assertEquals(0L, jpaManager.sqlQuery("select count(*) from core.account where id = ?")
                        .setParameter(2L)
                        .mapToScalar(Long.class)
                        .findOne());
            } finally {
                // Closing the context shuts down the Ebean server and the pool before the database
                // server stops.
                bootstrap.shutdown();
            }
        }
    }
}
