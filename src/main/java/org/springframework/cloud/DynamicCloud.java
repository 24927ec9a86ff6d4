package org.springframework.cloud;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.cloud.app.ApplicationInstanceInfo;
import org.springframework.cloud.service.ServiceInfo;

/**
 * A {@link Cloud} whose service infos can be added while the program runs. It sits in Cloud's
 * package because Cloud's constructor is package-private.
 */
public class DynamicCloud extends Cloud {

    private final List<ServiceInfo> serviceInfos;

    public DynamicCloud() {
        this(new CopyOnWriteArrayList<>());
    }

    private DynamicCloud(List<ServiceInfo> serviceInfos) {
        super(new CloudConnector() {
            @Override
            public boolean isInMatchingCloud() {
                return true;
            }

            @Override
            public ApplicationInstanceInfo getApplicationInstanceInfo() {
                return null;
            }

            @Override
            public List<ServiceInfo> getServiceInfos() {
                return serviceInfos;
            }
        }, Collections.emptyList());
        this.serviceInfos = serviceInfos;
    }

    public void addServiceInfo(ServiceInfo serviceInfo) {
        serviceInfos.add(serviceInfo);
    }
}
