/*
 * Runs an end-to-end change-data-capture check against a Postgres container and an embedded Kafka
 * broker. The test seeds rows, starts a Debezium engine built by AppConfig's channel bean, waits
 * until the connector's publication exists, then inserts one account and three balances under a
 * timestamp id. BatchConsumerSingleRecord receives engine batches, republishes each change
 * envelope as text to Kafka and, in each send's success callback, counts down a four-slot latch
 * for every create or snapshot read carrying that id. AppConfig wires the data source, Ebean with
 * Flyway migrations, the Kafka template and the engine lifecycle from db and kafka properties that
 * the test sets before bootstrap.run().
 */
package com.meltatia;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.meltatia.boot.AbstractBootstrapAware;
import com.meltatia.boot.Bootstrap;
import com.meltatia.boot.MockCloud;
import com.meltatia.boot.SimpleBootstrap;
import com.meltatia.cfg.ApplicationConfig;
import com.meltatia.cfg.ApplicationProperties;
import com.meltatia.ebean.EbeanDatabaseConfig;
import com.meltatia.ebean.EbeanJpaManager;
import com.meltatia.ebean.FlywayUberRunner;
import com.meltatia.ebean.JpaManager;
import com.meltatia.jdbc.HikariDataSourceFactoryBean;
import com.meltatia.kafka.KafkaProducerProperties;
import com.meltatia.kafka.KafkaWithMetricsProducerFactory;
import com.meltatia.ups.KafkaServiceInfo;
import com.meltatia.ups.UPSs;

import io.debezium.connector.postgresql.PostgresConnector;
import io.debezium.connector.postgresql.PostgresConnectorConfig;
import io.debezium.data.Envelope;
import io.debezium.embedded.Connect;
import io.debezium.embedded.EmbeddedEngine;
import io.debezium.engine.ChangeEvent;
import io.debezium.engine.DebeziumEngine;
import io.debezium.relational.HistorizedRelationalDatabaseConnectorConfig;
import io.debezium.relational.RelationalDatabaseConnectorConfig;
import io.debezium.relational.history.DatabaseHistory;
import io.debezium.relational.history.KafkaDatabaseHistory;
import io.ebean.config.dbplatform.postgres.Postgres9Platform;

import java.io.IOException;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.persistence.Table;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.source.SourceRecord;
import org.apache.kafka.connect.storage.KafkaOffsetBackingStore;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.service.common.PostgresqlServiceInfo;
import org.springframework.context.SmartLifecycle;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.kafka.core.MicrometerProducerListener;
import org.springframework.kafka.support.SendResult;
import org.springframework.kafka.test.EmbeddedKafkaBroker;
import org.springframework.util.concurrent.ListenableFutureCallback;
import org.testcontainers.containers.PostgreSQLContainer;
import org.testcontainers.shaded.org.awaitility.Awaitility;

public class DebeziumTest {
    public static Logger LOGGER = LoggerFactory.getLogger(DebeziumTest.class);

    public static final String TBL_ACCOUNT = Account.class.getAnnotation(Table.class).name();
    public static final String TBL_ACCOUNT_BALANCE = AccountBalance.class.getAnnotation(Table.class).name();
    public static final String SCHEMA_CORE = "core";

    @Test
    public void works() throws Exception {
        // One broker, no controlled shutdown, and a default partition count equal to the processor
        // count; afterPropertiesSet is what actually starts it.
        EmbeddedKafkaBroker broker = new EmbeddedKafkaBroker(1, false, Runtime.getRuntime().availableProcessors());
        broker.afterPropertiesSet();

        try (PostgreSQLContainer<?> pg = new PostgreSQLContainer("postgres:14")) {
            // Logical WAL level is required for the pgoutput decoder the connector uses; without
            // it the replication slot cannot be created.
            pg.setCommand("postgres", "-c", "wal_level=logical");
            pg.start();

            try {
                // getOnlyElement throws unless exactly one address is returned, which holds for
                // the single broker created above.
                int brokerPort = Iterables.getOnlyElement(Arrays.asList(broker.getBrokerAddresses())).getPort();
                ApplicationConfig cfg = MockCloud.newMock().build();
                Bootstrap bootstrap = new SimpleBootstrap(new ApplicationProperties(cfg), AppConfig.class);
                // These local properties must be set before run(), because AppConfig.psi() and the
                // channel's start() read db.* and kafka.port from the configuration.
                bootstrap.cfg().setLocalProperty("kafka.port", brokerPort);
                bootstrap.cfg().setLocalProperty("db.host", pg.getHost());
                bootstrap.cfg().setLocalProperty("db.port", pg.getFirstMappedPort());
                bootstrap.cfg().setLocalProperty("db.name", pg.getDatabaseName());

                bootstrap.withKafka(brokerPort);
                bootstrap.run();

                JpaManager jpaManager = bootstrap.getBean(JpaManager.class);
                // Seeds 127 accounts (ids 1 to 127), each with a USD and an EUR balance, 381 rows
                // in all, before the engine starts, so they reach the consumer as snapshot reads,
                // not as inserts.
                jpaManager.execute(new Runnable() {

                    @Override
                    public void run() {
                        for (int i = 1; i <= 127; i++) {
                            Account acc = new Account();
                            acc.setId(i);
                            acc.setUsername(UUID.randomUUID().toString());
                            acc.setBirthDate(LocalDate.now());

                            jpaManager.save(acc);

                            AccountBalance balance1 = new AccountBalance(acc, "USD");
                            balance1.setAmount(BigDecimal.ONE);
                            jpaManager.save(balance1);

                            AccountBalance balance2 = new AccountBalance(acc, "EUR");
                            balance2.setAmount(BigDecimal.TEN);
                            jpaManager.save(balance2);
                        }
                    }
                });

                // The channel bean reports isAutoStartup false, so context startup leaves the
                // engine stopped; starting it here, after seeding, makes the initial snapshot
                // include the seeded rows.
                for (SmartLifecycle channel : bootstrap.context().getBeansOfType(SmartLifecycle.class).values()) {
                    if (BooleanUtils.isFalse(channel.isRunning())) {
                        channel.start();
                    }
                }

                // start() returns as soon as the engine is handed off, so polling pg_publication
                // is what tells the test the connector has created its publication; rows inserted
                // after this point are streamed as creates.
                Awaitility.await().until(new Callable<Boolean>() {

                    @Override
                    public Boolean call() throws Exception {
                        Long own = jpaManager.sqlQuery("select pubowner from pg_catalog.pg_publication")
                                .mapToScalar(Long.class)
                                .findOne();
                        if (Objects.nonNull(own)) {
                            LOGGER.info("pubowner: {}", own);
                        }
                        return Objects.nonNull(own);
                    }
                });

                BatchConsumerSingleRecord consumer1 = bootstrap.getBean(BatchConsumerSingleRecord.class);
                consumer1.genData1();
                // True only if all four matching events arrive within the consumer's 30-second
                // wait.
                Assertions.assertTrue(consumer1.await());

                // Shutdown runs before the container stops in the finally block, and the broker is
                // destroyed last, after both.
                bootstrap.shutdown();
            }
            finally {
                pg.stop();
            }
        }
        finally {
            broker.destroy();
        }
    }

    public static class BatchConsumerSingleRecord implements DebeziumEngine.ChangeConsumer<ChangeEvent<SourceRecord, SourceRecord>> {
        /**
         * Four slots: one for the account row inserted by genData1 and one for each of its three
         * balance rows.
         */
        private final CountDownLatch latch = new CountDownLatch(4);
        /**
         * A millisecond timestamp, far above the seeded ids 1 to 127, so snapshot rows never count
         * down the latch.
         */
        private final Long ID = System.currentTimeMillis();

        private final JpaManager jpaManager;
        private final KafkaTemplate<byte[], byte[]> kafkaTemplate;

        @Autowired
        public BatchConsumerSingleRecord(EbeanFactoryBean factory, KafkaTemplate<byte[], byte[]> kafkaTemplate) throws Exception {
            this.kafkaTemplate = kafkaTemplate;

            jpaManager = factory.getObject();
        }

        /**
         * The account is saved on its own and the three balances are saved in a later execute
         * call; each of the four inserts should arrive as a CREATE event.
         */
        public void genData1() throws Exception {
            Account acc = new Account();
            acc.setId(ID);
            acc.setUsername(UUID.randomUUID().toString());
            acc.setBirthDate(LocalDate.now());

            jpaManager.save(acc);

            jpaManager.execute(new Runnable() {

                @Override
                public void run() {
                    AccountBalance balance1 = new AccountBalance(acc, "USD");
                    balance1.setAmount(BigDecimal.ONE);
                    jpaManager.save(balance1);

                    AccountBalance balance2 = new AccountBalance(acc, "EUR");
                    balance2.setAmount(BigDecimal.ONE);
                    jpaManager.save(balance2);

                    AccountBalance balance3 = new AccountBalance(acc, "UAH");
                    balance3.setAmount(BigDecimal.ONE);
                    jpaManager.save(balance3);
                }
            });
        }

        /**
         * Returns false if the count has not reached zero after 30 seconds, rather than blocking
         * indefinitely.
         */
        public boolean await() throws InterruptedException {
            return latch.await(30, TimeUnit.SECONDS);
        }

        @Override
        public void handleBatch(List<ChangeEvent<SourceRecord, SourceRecord>> records, DebeziumEngine.RecordCommitter<ChangeEvent<SourceRecord, SourceRecord>> committer)
                throws InterruptedException {
            // Keeps handleBatch from returning until every send in the batch has reached
            // onSuccess or onFailure, so markBatchFinished follows their results.
            final CountDownLatch done = new CountDownLatch(records.size());

            for (ChangeEvent<SourceRecord, SourceRecord> event : records) {
                // The SourceRecord value is the Debezium envelope Struct holding op, source,
                // before and after fields.
                SourceRecord value = event.value();
                final Struct envelope = ((Struct) value.value());
                LOGGER.trace("publishing change: {} to: {}", envelope.toString(), event.destination());

                // The key is null and the value is the envelope's toString() text in the platform
                // charset, sent to the topic the engine names for the event, such as dev.core
                // followed by the table name, because the server name is dev.
                ProducerRecord<byte[], byte[]> record = new ProducerRecord<byte[], byte[]>(event.destination(), null, envelope.toString().getBytes());
                kafkaTemplate.send(record).addCallback(new ListenableFutureCallback<SendResult<byte[], byte[]>>() {

                    @Override
                    public void onSuccess(SendResult<byte[], byte[]> result) {
                        try {
                            if (Objects.nonNull(envelope)) {
                                // Debezium op codes: c is a create, r a snapshot read, u an
                                // update, d a delete.
                                Envelope.Operation operation = Envelope.Operation.forCode(((String) envelope.get("op")));
                                // Only creates and snapshot reads are counted; updates and deletes
                                // are logged nowhere and ignored.
                                if (ImmutableSet.of(Envelope.Operation.CREATE, Envelope.Operation.READ).contains(operation)) {
                                    Struct source = ((Struct) envelope.get("source"));
                                    String schema = source.get("schema").toString();
                                    String table = source.get("table").toString();

                                    if (Objects.nonNull(source)) {
                                        Struct after = ((Struct) envelope.get("after"));

                                        if (Objects.nonNull(after)) {
                                            // Account rows match on id and balance rows on
                                            // account_id; with genData1 that is 1 + 3 = 4
                                            // countdowns, exactly the latch size.
                                            if (SCHEMA_CORE.equals(schema) && TBL_ACCOUNT.equals(table)) {
                                                Long id = after.getInt64("id");
                                                LOGGER.debug("schema: {}, table: {}, id: {}", schema, table, id);

                                                if (ID.equals(id)) {
                                                    latch.countDown();
                                                }
                                            }
                                            else if (SCHEMA_CORE.equals(schema) && TBL_ACCOUNT_BALANCE.equals(table)) {
                                                Long accountId = after.getInt64("account_id");
                                                String currency = after.getString("currency");
                                                BigDecimal amount = ((BigDecimal) after.get("amount"));

                                                LOGGER.debug("schema: {}, table: {}, account_id: {}, currency: {}, amount: {}", schema, table, accountId, currency, amount);

                                                if (ID.equals(after.getInt64("account_id"))) {
                                                    latch.countDown();
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        finally {
                            // In a finally block so the batch latch is released even if reading a
                            // field throws; otherwise handleBatch would wait on it forever.
                            done.countDown();
                        }
                    }

                    @Override
                    public void onFailure(Throwable ex) {
                        LOGGER.error(ex.getMessage(), ex);
                        // A failed send also releases its slot, so a broker error cannot stall
                        // handleBatch, though it does not count toward the test latch.
                        done.countDown();
                    }
                });

                committer.markProcessed(event);
            }

            done.await();
            committer.markBatchFinished();
        }
    }

    @Configuration
    public static class AppConfig extends AbstractBootstrapAware {

        /**
         * Builds a fresh service info on every call from the db.* properties; the user and
         * password test:test are the Postgres container's defaults, and the URL path becomes the
         * database name used by the connector.
         */
        public PostgresqlServiceInfo psi() {
            String dbName = bootstrap.cfg().getString("db.name");
            String dbHost = bootstrap.cfg().getString("db.host");
            int dbPort = bootstrap.cfg().getInteger("db.port");
            String jdbcUrl = String.format("postgres://test:test@%s:%d/%s", dbHost, dbPort, dbName);
            return new PostgresqlServiceInfo("postgres-owner", jdbcUrl);
        }

        // ---------------------------------
        // Kafka Producer
        // ---------------------------------
        @Bean
        public KafkaTemplate<byte[], byte[]> kafkaTemplate() {
            // The producer's settings are derived from the service info registered under the name
            // kafka.
            KafkaServiceInfo si = UPSs.findRequiredServiceInfoByName(bootstrap, "kafka");
            KafkaProducerProperties producerProps = new KafkaProducerProperties(si);
            producerProps.setBootstrap(bootstrap);

            // Producer metrics are recorded into the bootstrap's meter registry through this
            // listener.
            MicrometerProducerListener<byte[], byte[]> metricsProducerListener = new MicrometerProducerListener(bootstrap.meterRegistry());
            KafkaWithMetricsProducerFactory producerFactory = new KafkaWithMetricsProducerFactory(producerProps, metricsProducerListener);
            return new KafkaTemplate(producerFactory);
        }

        /**
         * The consumer is a bean so the channel bean can receive it by its ChangeConsumer type.
         */
        @Bean
        public BatchConsumerSingleRecord batchConsumerSingleRecord(EbeanFactoryBean factory, KafkaTemplate<byte[], byte[]> kafkaTemplate) throws Exception {
            return new BatchConsumerSingleRecord(factory, kafkaTemplate);
        }

        // ---------------------------------
        // Ebean, JPA ORM
        // ---------------------------------
        @Bean
        public HikariDataSourceFactoryBean ds() {
            // The connection pool is built from the same service info the connector uses, so both
            // talk to the same database.
            return new HikariDataSourceFactoryBean(psi());
        }

        @Bean
        public EbeanDatabaseConfig ebeanConfig(HikariDataSourceFactoryBean factory) throws Exception {
            // All three entity classes must be registered here for Ebean to map the core tables.
            EbeanDatabaseConfig cfg = new EbeanDatabaseConfig(factory.getObject(), bootstrap.props());
            cfg.setDatabasePlatform(new Postgres9Platform());
            cfg.addClass(Account.class);
            cfg.addClass(AccountBalance.class);
            cfg.addClass(AccountBalanceId.class);

            return cfg;
        }

        @Bean
        public EbeanFactoryBean ebean(final EbeanDatabaseConfig config) throws Exception {
            return new EbeanFactoryBean(config) {

                @Override
                protected JpaManager createInstance() throws Exception {
                    EbeanJpaManager ebean = (EbeanJpaManager) super.createInstance();
                    // Migrations for the core schema run once the server is created and before the
                    // manager is handed out, so the tables exist before works() seeds them.
                    FlywayUberRunner.run(ebean, SCHEMA_CORE);
                    return ebean;
                }
            };
        }

        // ---------------------------------
        // Debezium, changefeed
        // ---------------------------------

        @Bean
        public SmartLifecycle channel(final DebeziumEngine.ChangeConsumer<ChangeEvent<SourceRecord, SourceRecord>> consumer) {
            return new SmartLifecycle() {
                private DebeziumEngine<ChangeEvent<SourceRecord, SourceRecord>> engine;
                private boolean running;

                @Override
                public boolean isAutoStartup() {
                    return false;
                }

                @Override
                public void start() {
                    // The path of the postgres URL built by psi() is the database name.
                    String db = psi().getPath();
                    String schema = SCHEMA_CORE;
                    int kafkaPort = bootstrap.cfg().getInteger("kafka.port");
                    String tbl1 = schema + '.' + TBL_ACCOUNT;
                    String tbl2 = schema + '.' + TBL_ACCOUNT_BALANCE;

                    Map<String, String> map = Maps.newHashMap();
                    map.put(EmbeddedEngine.ENGINE_NAME.name(), "default");
                    map.put(EmbeddedEngine.CONNECTOR_CLASS.name(), PostgresConnector.class.getName());

                    // The server name prefixes every topic the engine reports through
                    // event.destination().
                    map.put(RelationalDatabaseConnectorConfig.SERVER_NAME.name(), "dev");

                    map.put(RelationalDatabaseConnectorConfig.HOSTNAME.name(), psi().getHost());
                    map.put(RelationalDatabaseConnectorConfig.PORT.name(), Integer.toString(psi().getPort()));
                    map.put(RelationalDatabaseConnectorConfig.USER.name(), psi().getUserName());
                    map.put(RelationalDatabaseConnectorConfig.PASSWORD.name(), psi().getPassword());
                    map.put(RelationalDatabaseConnectorConfig.DATABASE_NAME.name(), db);
                    map.put(RelationalDatabaseConnectorConfig.SCHEMA_INCLUDE_LIST.name(), SCHEMA_CORE);
                    // Yields a list like core.<account table>,core.<balance table>, limiting
                    // capture to the two tables the consumer checks.
                    map.put(RelationalDatabaseConnectorConfig.TABLE_INCLUDE_LIST.name(), Joiner.on(',').join(ImmutableList.of(tbl1, tbl2)));

                    // pgoutput is Postgres's built-in decoder; ALL_TABLES makes the connector
                    // create the publication the test polls for; INITIAL snapshots existing rows
                    // before streaming.
                    map.put(PostgresConnectorConfig.PLUGIN_NAME.name(), PostgresConnectorConfig.LogicalDecoder.PGOUTPUT.getValue());
                    map.put(PostgresConnectorConfig.PUBLICATION_AUTOCREATE_MODE.name(), PostgresConnectorConfig.AutoCreateMode.ALL_TABLES.getValue());
                    map.put(PostgresConnectorConfig.SNAPSHOT_MODE.name(), PostgresConnectorConfig.SnapshotMode.INITIAL.getValue());

                    // Offsets are kept in a topic on the embedded broker; one partition and
                    // replication factor 1 match the single broker.
                    map.put(EmbeddedEngine.OFFSET_STORAGE.name(), KafkaOffsetBackingStore.class.getName());
                    map.put(EmbeddedEngine.OFFSET_STORAGE_KAFKA_TOPIC.name(), KafkaOffsetBackingStore.class.getName());
                    map.put(EmbeddedEngine.OFFSET_STORAGE_KAFKA_PARTITIONS.name(), Integer.toString(1));
                    map.put(EmbeddedEngine.OFFSET_STORAGE_KAFKA_REPLICATION_FACTOR.name(), Integer.toString(1));
                    map.put("offset.storage.topic", "debezium-offset");
                    map.put("topic.creation.enable", Boolean.toString(true));
                    // Offset storage and history connect to the embedded broker via its mapped
                    // port.
                    map.put("bootstrap.servers", "localhost:" + kafkaPort);

                    // Schema history is also kept in Kafka, with unparseable DDL not skipped and
                    // DDL recorded for all tables.
                    map.put(HistorizedRelationalDatabaseConnectorConfig.DATABASE_HISTORY.name(), KafkaDatabaseHistory.class.getName());
                    map.put(DatabaseHistory.SKIP_UNPARSEABLE_DDL_STATEMENTS.name(), Boolean.toString(false));
                    map.put(DatabaseHistory.STORE_ONLY_CAPTURED_TABLES_DDL.name(), Boolean.toString(false));

                    Properties props = new Properties();
                    props.putAll(map);

                    engine = DebeziumEngine.create(Connect.class)
                            .using(props)
                            .notifying(consumer)
                            .build();
                    // The engine is a Runnable and runs on the platform executor, so start() does
                    // not block while the connector works.
                    bootstrap.globalPlatform().execute(engine);

                    // Set as soon as the engine is submitted, not when it has connected.
                    running = true;
                }

                @Override
                public void stop() {
                    // Guards a stop() before start(), when no engine has been built.
                    if (Objects.nonNull(engine)) {
                        try {
                            engine.close();
                        }
                        catch (IOException err) {
                            logger.error(err.getMessage(), err);
                        }
                    }
                    running = false;
                }

                @Override
                public boolean isRunning() {
                    return running;
                }
            };
        }
    }
}
