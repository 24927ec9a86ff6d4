package com.meltatia.kafka.producer;

import org.springframework.kafka.core.DefaultKafkaProducerFactory;
import org.springframework.kafka.core.MicrometerProducerListener;

/**
 * A producer factory whose producers report their metrics through the listener.
 */
public class KafkaWithMetricsProducerFactory extends DefaultKafkaProducerFactory<byte[], byte[]> {

    public KafkaWithMetricsProducerFactory(KafkaProducerProperties props, MicrometerProducerListener<byte[], byte[]> listener) {
        super(props);
        addListener(listener);
    }
}
