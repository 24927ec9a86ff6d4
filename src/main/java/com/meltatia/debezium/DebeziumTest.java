/*
 * Checks end to end that inserts into two Postgres tables reach Kafka through an embedded Debezium
 * engine. The test starts an in-memory Kafka broker and a Postgres container with logical WAL,
 * boots a Spring context from AppConfig, and seeds 127 accounts with two balances each. It then
 * starts the lifecycle beans by hand, which launches the engine. Once a publication exists, it
 * inserts one more account with three balances. The engine hands each batch to
 * BatchConsumerSingleRecord, which republishes every event to Kafka and counts the four new rows
 * on a latch that must reach zero within 30 seconds.
 */
package com.meltatia.debezium;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.meltatia.boot.Bootstrap;
import com.meltatia.boot.SimpleBootstrap;
import com.meltatia.cfg.ApplicationConfig;
import com.meltatia.cfg.ApplicationProperties;
import com.meltatia.common.PlatformUtil;
import com.meltatia.ebean.EbeanDatabaseConfig;
import com.meltatia.ebean.EbeanJpaManager;
import com.meltatia.ebean.FlywayUberRunner;
import com.meltatia.ebean.JpaManager;
import com.meltatia.jdbc.HikariDataSourceFactoryBean;
import com.meltatia.kafka.producer.KafkaProducerProperties;
import com.meltatia.kafka.producer.KafkaWithMetricsProducerFactory;
import com.meltatia.ups.KafkaServiceInfo;
import com.meltatia.ups.UPSs;

import io.debezium.config.CommonConnectorConfig;
import io.debezium.connector.postgresql.PostgresConnector;
import io.debezium.connector.postgresql.PostgresConnectorConfig;
import io.debezium.data.Envelope;
import io.debezium.embedded.Connect;
import io.debezium.embedded.EmbeddedEngineConfig;
import io.debezium.engine.ChangeEvent;
import io.debezium.engine.DebeziumEngine;
import io.debezium.relational.RelationalDatabaseConnectorConfig;
import io.debezium.relational.history.SchemaHistory;
import io.ebean.platform.postgres.Postgres9Platform;
import io.micrometer.core.instrument.MeterRegistry;
import io.opentracing.Tracer;

import jakarta.persistence.Table;

import java.io.IOException;
import java.math.BigDecimal;
import java.security.KeyStore;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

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
import org.springframework.cloud.DynamicCloud;
import org.springframework.cloud.service.common.PostgresqlServiceInfo;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.SmartLifecycle;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.kafka.core.MicrometerProducerListener;
import org.springframework.kafka.support.SendResult;
import org.springframework.kafka.test.EmbeddedKafkaZKBroker;
import org.springframework.kafka.test.core.BrokerAddress;
import org.testcontainers.containers.PostgreSQLContainer;
import org.testcontainers.shaded.org.awaitility.Awaitility;

public class DebeziumTest {
	public static Logger LOGGER = LoggerFactory.getLogger(DebeziumTest.class);
	public static final String TBL_ACCOUNT = Account.class.getAnnotation(Table.class).name();
	public static final String TBL_ACCOUNT_BALANCE = AccountBalance.class.getAnnotation(Table.class).name();
	public static final String SCHEMA_CORE = "core";
	
	@Test
	public void works() throws Throwable {
		// Starts one broker, with controlled shutdown off and as many partitions per topic as
		// there are processors.
		EmbeddedKafkaZKBroker broker = new EmbeddedKafkaZKBroker(1, false, Runtime.getRuntime().availableProcessors());
		broker.afterPropertiesSet();
		// Logical WAL is needed for the pgoutput decoder configured in the channel bean to create
		// a replication slot.
		try (PostgreSQLContainer<?> pg = new PostgreSQLContainer<>("postgres:14");) {

			// @formatter:off
			pg.setCommand("postgres",
					"-c", "wal_level=logical");
			// @formatter:on

			pg.start();
			try {
				// getOnlyElement throws unless the broker reports exactly one address.
				int brokerPort = Iterables.getOnlyElement(Arrays.asList(broker.getBrokerAddresses())).getPort();
				ApplicationConfig cfg = ApplicationConfig.mock();
				Bootstrap bootstrap = new SimpleBootstrap(new ApplicationProperties(cfg.factory()), AppConfig.class);
				// These properties are set after the bootstrap is built but before run(), so beans
				// that read db.* and kafka.port during startup see the container's values.
				cfg.setLocalProperty("kafka.port", brokerPort);
				cfg.setLocalProperty("db.host", pg.getHost());
				cfg.setLocalProperty("db.port", pg.getFirstMappedPort());
				cfg.setLocalProperty("db.name", pg.getDatabaseName());

				bootstrap.withKafka(brokerPort);

				ConfigurableApplicationContext applicationContext = bootstrap.run();
				final JpaManager jpaManager = applicationContext.getBean(JpaManager.class);
				
				
				// Seed rows use ids 1 to 127 and exist before the engine starts, so they arrive as
				// snapshot READ events; their ids never equal the consumer's timestamp ID, so they
				// never count down its latch.
				jpaManager.execute(new Runnable() {
					@Override
					public void run() {
						for (int i = 1; i <= 127; i++) {

							Account acc = new Account();
							acc.setId(i);
							acc.setUsername(PlatformUtil.randomUUID().toString());
							acc.setBirthDate(LocalDate.now());
							jpaManager.save(acc);

							{
								AccountBalance balance = new AccountBalance(acc, "USD");
								balance.setAmount(BigDecimal.ONE);
								
								jpaManager.save(balance);
							}
							{
								AccountBalance balance = new AccountBalance(acc, "EUR");
								balance.setAmount(BigDecimal.TEN);
								
								jpaManager.save(balance);
							}
						}
					}
				});

				// The channel bean disables auto-startup, so the engine is started only here,
				// after seeding.
				for (SmartLifecycle channel : applicationContext.getBeansOfType(SmartLifecycle.class).values()) {
					if (BooleanUtils.isFalse(channel.isRunning())) {
						channel.start();
					}
				}
				
				// Polls until pg_publication has a row, which shows the connector has created its
				// publication, so the inserts made next are captured while streaming.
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
				BatchConsumerSingleRecord consumer = applicationContext.getBean(BatchConsumerSingleRecord.class);
				// Inserts one account and three balances, the four rows the consumer's latch
				// expects.
				consumer.genData1();
				Assertions.assertTrue(consumer.await());
				
				// Shuts the context down, which stops the engine, before the container is stopped
				// in finally.
				bootstrap.shutdown();
			} finally {
				pg.stop();
			}
		} finally {
			broker.destroy();
		}
	}

	/**
	 * Receives change-event batches from the engine, sends each envelope's text form to Kafka, and
	 * counts CREATE or READ events that belong to its own account ID.
	 */
	public static class BatchConsumerSingleRecord implements DebeziumEngine.ChangeConsumer<ChangeEvent<SourceRecord, SourceRecord>> {
		/**
		 * 4 = the account row plus its USD, EUR and UAH balance rows from genData1.
		 */
		private final CountDownLatch latch = new CountDownLatch(4);
		/**
		 * A millisecond timestamp used as the new account's id; it lies far above the seed ids 1
		 * to 127, so matching it picks out only genData1's rows.
		 */
		private final Long ID = System.currentTimeMillis();
		private final JpaManager jpaManager;
		private final KafkaTemplate<byte[], byte[]> kafkaTemplate;
		
		@Autowired
		public BatchConsumerSingleRecord(EbeanFactoryBean factory, KafkaTemplate<byte[], byte[]> kafkaTemplate) throws Exception {
			this.kafkaTemplate = kafkaTemplate;
			// Obtaining the JpaManager from the factory runs the Flyway migrations in the
			// overridden createInstance.
			jpaManager = factory.getObject();
		}

		public void genData1() throws Exception {
			final Account acc = new Account();
			acc.setId(ID);
			acc.setUsername(PlatformUtil.randomUUID().toString());
			acc.setBirthDate(LocalDate.now());

			jpaManager.save(acc);

			// The three balances are saved inside one execute block, after the account they
			// reference has been saved.
			jpaManager.execute(new Runnable() {
				@Override
				public void run() {
					{
						AccountBalance balance = new AccountBalance(acc, "USD");
						balance.setAmount(BigDecimal.ONE);
						jpaManager.save(balance);
					}
					{
						AccountBalance balance = new AccountBalance(acc, "EUR");
						balance.setAmount(BigDecimal.ONE);
						jpaManager.save(balance);
					}{
						AccountBalance balance = new AccountBalance(acc, "UAH");
						balance.setAmount(BigDecimal.ONE);
						jpaManager.save(balance);
					}
				}
			});
		}
		public boolean await() throws InterruptedException {
			// Returns false on timeout instead of throwing, which the test turns into an assertion
			// failure.
			return latch.await(30, TimeUnit.SECONDS);
		}

		@Override
		public void handleBatch(List<ChangeEvent<SourceRecord, SourceRecord>> records,
				DebeziumEngine.RecordCommitter<ChangeEvent<SourceRecord, SourceRecord>> committer) throws InterruptedException {
			// One count per record in the batch; each send's callback counts down once on failure
			// or after inspection, so the await below waits for every send.
			final CountDownLatch done = new CountDownLatch(records.size());
			for (ChangeEvent<SourceRecord, SourceRecord> event : records) {
				SourceRecord value = event.value();
				final Struct envelope = (Struct) value.value();
				
				LOGGER.trace("publishing change: {} to: {}", envelope.toString(), event.destination());
				
				// Sent with a null key to the event's destination, the Debezium topic for that
				// table under the "dev" prefix; the value is the envelope's toString bytes in the
				// platform charset.
				kafkaTemplate.send(new ProducerRecord<byte[], byte[]>(event.destination(), null, envelope.toString().getBytes()))
				.whenComplete((SendResult<byte[], byte[]> result, Throwable ex) -> {

					if (ex != null) {
						LOGGER.error(ex.getMessage(), ex);
						done.countDown();
					} else {
						try {
							// sanity check through a latch that is shared among two threads
							
							if (Objects.nonNull(envelope)) {
								// Only create and snapshot-read events are inspected; other
								// operations are still forwarded to Kafka but never count down the
								// latch.
								final Envelope.Operation operation = Envelope.Operation.forCode((String) envelope.get(Envelope.FieldName.OPERATION));
								if (ImmutableSet.of(Envelope.Operation.CREATE, Envelope.Operation.READ).contains(operation)) {
									final Struct source = (Struct) envelope.get(Envelope.FieldName.SOURCE);
									final String schema = source.get("schema").toString();
									final String table = source.get("table").toString();
									
									if (Objects.nonNull(source)) {
										final Struct after = (Struct) envelope.get(Envelope.FieldName.AFTER);
										
										if (Objects.nonNull(after)) {
											// Account rows match on id and balance rows on
											// account_id: for genData1 that is one account row
											// plus three balance rows, 1 + 3 = 4 countdowns.
											if (SCHEMA_CORE.equals(schema) && TBL_ACCOUNT.equals(table)) {
												Long id = after.getInt64("id");
												LOGGER.debug("schema: {}, table: {}, id: {}", schema, table, id);
												
												if (ID.equals(id)) {
													latch.countDown();
												}
											} else if (SCHEMA_CORE.equals(schema) && TBL_ACCOUNT_BALANCE.equals(table)) {
												Long accountId = after.getInt64("account_id");
												String currency = after.getString("currency");
												BigDecimal amount = (BigDecimal) after.get("amount");
												LOGGER.debug("schema: {}, table: {}, account_id: {}, currency: {}, amount: {}", schema, table,
														accountId, currency, amount);
												
												if (ID.equals(after.getInt64("account_id"))) {
													latch.countDown();
												}
											}
										}
									}
									
								}
							}
						} finally {
							// In the success path this runs even if inspecting the envelope
							// throws, so done still reaches zero.
							done.countDown();
						}
					}
				});
				// Marked processed as soon as the send is issued, before its completion is known.
				committer.markProcessed(event);
			}
			// If the sends do not all finish within 30 seconds, the assertion throws on the
			// engine's thread and markBatchFinished is skipped for this batch.
			Assertions.assertTrue(done.await(30, TimeUnit.SECONDS));
			committer.markBatchFinished();
		}
	}

	@Configuration
	@Slf4j
	public static class AppConfig {
	
		/**
		 * A plain method rather than a bean; ds and the channel's start call it, and each call
		 * rebuilds the info from the current db.* properties. The URL carries user, password,
		 * host, port and database, which PostgresqlServiceInfo exposes through its getters.
		 */
		public PostgresqlServiceInfo psi(ApplicationConfig cfg) {
			String dbName = cfg.getString("db.name");
			String dbHost = cfg.getString("db.host");
			int dbPort = cfg.getInteger("db.port");
			
			String jdbcUrl = String.format("postgres://test:test@%s:%d/%s", dbHost, dbPort, dbName);
			return new PostgresqlServiceInfo("postgres-owner", jdbcUrl);
		}
		
		@Bean
		public KafkaTemplate<byte[], byte[]> kafkaTemplate(ApplicationProperties props, KeyStore keyStore,
		          MeterRegistry meterRegistry, DynamicCloud cloud) {
		        // Producer settings come from the service info named "kafka", not from the
		        // kafka.port property.
		        KafkaServiceInfo si = (KafkaServiceInfo) UPSs.findRequiredServiceInfoByName(cloud, "kafka");
		        KafkaProducerProperties producerProps = new KafkaProducerProperties(props, keyStore, si);
		        MicrometerProducerListener<byte[], byte[]> metricsProducerListener = new MicrometerProducerListener<>(meterRegistry);
		        KafkaWithMetricsProducerFactory producerFactory = new KafkaWithMetricsProducerFactory(producerProps, metricsProducerListener);
		        return new KafkaTemplate<byte[], byte[]>(producerFactory);
		}
		
		@Bean
		public BatchConsumerSingleRecord batchConsumerSingleRecord(EbeanFactoryBean factory, KafkaTemplate<byte[], byte[]> kafkaTemplate) throws Exception {
			return new BatchConsumerSingleRecord(factory, kafkaTemplate);
		}
		
		@Bean
		public HikariDataSourceFactoryBean ds(ApplicationProperties props, MeterRegistry meterRegistry, ApplicationConfig cfg) {
			return new HikariDataSourceFactoryBean(props, meterRegistry, psi(cfg));
		}
		@Bean
		public EbeanDatabaseConfig ebeanConfig(ApplicationProperties props, HikariDataSourceFactoryBean factory) throws Exception {
			// The embedded key class is registered along with both entities so the balance mapping
			// can use it.
			EbeanDatabaseConfig cfg = new EbeanDatabaseConfig(factory.getObject(), props);
			cfg.setDatabasePlatform(new Postgres9Platform());
			cfg.addClass(Account.class);
			cfg.addClass(AccountBalance.class);
			cfg.addClass(AccountBalanceId.class);
			return cfg;
		}
		@Bean
		public EbeanFactoryBean ebean(ApplicationProperties props, MeterRegistry meterRegistry, Tracer tracer, EbeanDatabaseConfig config) {
			return new EbeanFactoryBean(props, meterRegistry, tracer, config) {
				@Override
				protected JpaManager createInstance() throws Exception {
					EbeanJpaManager ebean = (EbeanJpaManager) super.createInstance();
					FlywayUberRunner.run(ebean, SCHEMA_CORE);
					return ebean;
				}
			};
		}
		/**
		 * Runs the Debezium engine on a single-thread executor; isAutoStartup returns false, so
		 * Spring leaves it stopped until the test calls start.
		 */
		@Bean
		public SmartLifecycle channel(ApplicationConfig cfg,
				ApplicationProperties props,
				DebeziumEngine.ChangeConsumer<ChangeEvent<SourceRecord, SourceRecord>> consumer) {
			return new SmartLifecycle() {
				private final ExecutorService executor = Executors.newSingleThreadExecutor();
				private DebeziumEngine<ChangeEvent<SourceRecord, SourceRecord>> engine;
				private boolean running;
				
				@Override
				public boolean isAutoStartup() {
					return false;
				}
				@Override
				public void start() {
					PostgresqlServiceInfo psi = psi(cfg);
					String db = psi.getPath();
					// kafkaPort is read from the same config property the test set from the
					// embedded broker.
					int kafkaPort = props.cfg().getInteger("kafka.port");
					String tbl1 = SCHEMA_CORE + "." + TBL_ACCOUNT;
					String tbl2 = SCHEMA_CORE + "." + TBL_ACCOUNT_BALANCE;
					final Map<String, String> map = Maps.newHashMap();
					
					map.put(EmbeddedEngineConfig.ENGINE_NAME.name(), "default");
					map.put(EmbeddedEngineConfig.CONNECTOR_CLASS.name(), PostgresConnector.class.getName());
					map.put(CommonConnectorConfig.TOPIC_PREFIX.name(), "dev");
					map.put(RelationalDatabaseConnectorConfig.HOSTNAME.name(), psi.getHost());
					map.put(RelationalDatabaseConnectorConfig.PORT.name(), Integer.toString(psi.getPort()));
					map.put(RelationalDatabaseConnectorConfig.USER.name(), psi.getUserName());
					map.put(RelationalDatabaseConnectorConfig.PASSWORD.name(), psi.getPassword());
					map.put(RelationalDatabaseConnectorConfig.DATABASE_NAME.name(), db);
					map.put(RelationalDatabaseConnectorConfig.SCHEMA_INCLUDE_LIST.name(), SCHEMA_CORE);
					// Captures only the two tables, as "core.<account table>,core.<balance
					// table>".
					map.put(RelationalDatabaseConnectorConfig.TABLE_INCLUDE_LIST.name(), Joiner.on(',').join(ImmutableList.of(tbl1, tbl2)));
					map.put(PostgresConnectorConfig.PLUGIN_NAME.name(), PostgresConnectorConfig.LogicalDecoder.PGOUTPUT.getValue());
					// The connector creates its publication for all tables; that publication is
					// the pg_publication row the test waits for.
					map.put(PostgresConnectorConfig.PUBLICATION_AUTOCREATE_MODE.name(), PostgresConnectorConfig.AutoCreateMode.ALL_TABLES.getValue());

					// INITIAL snapshot: existing rows are emitted first as READ events, then
					// streaming delivers new inserts as CREATE events.
					map.put(PostgresConnectorConfig.SNAPSHOT_MODE.name(), PostgresConnectorConfig.SnapshotMode.INITIAL.getValue());

					map.put(EmbeddedEngineConfig.OFFSET_STORAGE.name(), KafkaOffsetBackingStore.class.getName());
					map.put(EmbeddedEngineConfig.OFFSET_STORAGE_KAFKA_TOPIC.name(), KafkaOffsetBackingStore.class.getName());
					map.put(EmbeddedEngineConfig.OFFSET_STORAGE_KAFKA_PARTITIONS.name(), Integer.toString(1));
					map.put(EmbeddedEngineConfig.OFFSET_STORAGE_KAFKA_REPLICATION_FACTOR.name(), Integer.toString(1));

					map.put("offset.storage.topic", "debezium-offset");
					map.put("topic.creation.enable", Boolean.toString(true));
					// Offsets are kept in Kafka on the local embedded broker.
					map.put("bootstrap.servers", "localhost:"+kafkaPort);
					map.put(SchemaHistory.SKIP_UNPARSEABLE_DDL_STATEMENTS.name(), Boolean.toString(false));
					map.put(SchemaHistory.STORE_ONLY_CAPTURED_TABLES_DDL.name(), Boolean.toString(false));
					
					final Properties toApply = new Properties();
					toApply.putAll(map);

					// The engine delivers batches to the consumer's handleBatch; executor.execute
					// runs its loop on the background thread, and running becomes true only after
					// submission.
					engine = DebeziumEngine.create(Connect.class).using(toApply).notifying(consumer).build();
					executor.execute(engine);
					
					running = true;
				}
				@Override
				public void stop() {
					// engine is null if stop runs before start; a close failure is only logged, so
					// the executor is still shut down.
					if (Objects.nonNull(engine)) {
						try {
							engine.close();
						} catch (IOException err) {
							log.error(err.getMessage(), err);
						}
					}
					executor.shutdown();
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
