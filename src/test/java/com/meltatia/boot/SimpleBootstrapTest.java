/*
 * Checks that a Kafka service added before run is found in the running context's cloud bean, with
 * its port read back from the URI, and that looking up a name that was never registered throws a
 * CloudException naming it.
 */
package com.meltatia.boot;

import com.meltatia.cfg.ApplicationConfig;
import com.meltatia.cfg.ApplicationProperties;
import com.meltatia.ups.KafkaServiceInfo;
import com.meltatia.ups.UPSs;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.springframework.cloud.CloudException;
import org.springframework.cloud.DynamicCloud;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Configuration;

public class SimpleBootstrapTest {

    @Configuration
    static class NoBeans {
    }

    @Test
    public void registersKafkaInTheContextsCloud() throws Exception {
        // The empty configuration means the context holds only the singletons that SimpleBootstrap
        // registers.
        Bootstrap bootstrap = new SimpleBootstrap(new ApplicationProperties(ApplicationConfig.mock().factory()), NoBeans.class);
        bootstrap.withKafka(19092);
        ConfigurableApplicationContext context = bootstrap.run();
        try {
            DynamicCloud cloud = context.getBean(DynamicCloud.class);
            KafkaServiceInfo kafka = (KafkaServiceInfo) UPSs.findRequiredServiceInfoByName(cloud, "kafka");
            Assertions.assertEquals(19092, kafka.getPort());
            // No service named redis was added, so this lookup must fail, and its message must
            // name the service.
            CloudException missing = Assertions.assertThrows(CloudException.class, () -> UPSs.findRequiredServiceInfoByName(cloud, "redis"));
            Assertions.assertTrue(missing.getMessage().contains("redis"));
        } finally {
            // Shutting down in finally closes the context even when an assertion fails.
            bootstrap.shutdown();
        }
    }
}
