package com.meltatia.ups;

import org.springframework.cloud.service.UriBasedServiceInfo;

/**
 * A user-provided service for a Kafka bootstrap address, such as kafka://localhost:9092.
 */
public class KafkaServiceInfo extends UriBasedServiceInfo {

    public KafkaServiceInfo(String id, String uri) {
        super(id, uri);
    }
}
