package com.meltatia.ups;

import org.springframework.cloud.DynamicCloud;
import org.springframework.cloud.service.ServiceInfo;

/**
 * Lookups of user-provided services.
 */
public final class UPSs {

    private UPSs() {
    }

    /**
     * The service info of that name; throws a CloudException that names the service when the
     * cloud has none.
     */
    public static ServiceInfo findRequiredServiceInfoByName(DynamicCloud cloud, String name) {
        return cloud.getServiceInfo(name);
    }
}
