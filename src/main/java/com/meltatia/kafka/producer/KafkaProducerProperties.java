/*
 * Fills a map that a Kafka producer factory takes as its configuration: the bootstrap server from
 * the service info, and byte-array serializers for keys and values.
 */
package com.meltatia.kafka.producer;

import com.meltatia.cfg.ApplicationProperties;
import com.meltatia.ups.KafkaServiceInfo;

import java.security.KeyStore;
import java.util.HashMap;

import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.common.serialization.ByteArraySerializer;

/**
 * The configuration of a byte-array producer for the Kafka service.
 */
public class KafkaProducerProperties extends HashMap<String, Object> {

    private static final long serialVersionUID = 1L;

    public KafkaProducerProperties(ApplicationProperties props, KeyStore keyStore, KafkaServiceInfo serviceInfo) {
        put(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, serviceInfo.getHost() + ":" + serviceInfo.getPort());
        put(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, ByteArraySerializer.class);
        put(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, ByteArraySerializer.class);
    }
}
