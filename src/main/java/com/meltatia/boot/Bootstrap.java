package com.meltatia.boot;

import org.springframework.context.ConfigurableApplicationContext;

/**
 * Starts the application: registers its services, then runs its Spring context.
 */
public interface Bootstrap {

    /**
     * Registers the Kafka broker on this machine at that port as the service named kafka.
     */
    void withKafka(int port);

    ConfigurableApplicationContext run() throws Exception;

    void shutdown();
}
