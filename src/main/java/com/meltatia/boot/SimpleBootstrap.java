/*
 * Collects service infos in a DynamicCloud, then on run builds an annotation-config context,
 * registers the platform's singletons under fixed names, adds the configuration classes and
 * refreshes. The cloud is the one object that withKafka and the context share, so withKafka must
 * be called before run for beans built during refresh to find the Kafka service. Shutdown closes
 * the context that run created, so it needs a prior run.
 */
package com.meltatia.boot;

import com.meltatia.cfg.ApplicationProperties;
import com.meltatia.ups.KafkaServiceInfo;

import io.micrometer.core.instrument.simple.SimpleMeterRegistry;
import io.opentracing.noop.NoopTracerFactory;

import java.security.KeyStore;

import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.cloud.DynamicCloud;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Runs an annotation-config context of the given configuration classes, with the platform's
 * objects registered for injection by type.
 */
public class SimpleBootstrap implements Bootstrap {

    private final ApplicationProperties props;
    private final Class<?>[] configurations;
    /**
     * Each bootstrap has its own cloud, and it is registered as a bean so that the configuration
     * classes and tests look up the same services.
     */
    private final DynamicCloud cloud = new DynamicCloud();
    private AnnotationConfigApplicationContext context;

    public SimpleBootstrap(ApplicationProperties props, Class<?>... configurations) {
        this.props = props;
        this.configurations = configurations;
    }

    @Override
    public void withKafka(int port) {
        cloud.addServiceInfo(new KafkaServiceInfo("kafka", "kafka://localhost:" + port));
    }

    @Override
    public ConfigurableApplicationContext run() throws Exception {
        // Loading with a null stream makes an empty key store of the JVM default type, and a
        // KeyStore must be loaded before it can be used.
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        keyStore.load(null, null);

        context = new AnnotationConfigApplicationContext();
        ConfigurableListableBeanFactory beans = context.getBeanFactory();
        // These singletons go in before the configuration classes are registered and refreshed, so
        // those classes can inject them by type.
        beans.registerSingleton("cfg", props.cfg());
        beans.registerSingleton("props", props);
        beans.registerSingleton("cloud", cloud);
        beans.registerSingleton("meterRegistry", new SimpleMeterRegistry());
        beans.registerSingleton("tracer", NoopTracerFactory.create());
        beans.registerSingleton("keyStore", keyStore);
        context.register(configurations);
        // Refresh creates every singleton bean; closing the context later runs the factory beans'
        // destroy methods.
        context.refresh();
        return context;
    }

    @Override
    public void shutdown() {
        context.close();
    }
}
