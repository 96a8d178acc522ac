// Stands for the maker's primitives library: the kinds of services, each with its service id prefix.
package org.jalrenor.primitives;

public enum ServiceType {
    MISSION_CONTROL("jfmc");

    private final String serviceIdPrefix;

    ServiceType(String serviceIdPrefix) {
        this.serviceIdPrefix = serviceIdPrefix;
    }

    public String getServiceIdPrefix() {
        return serviceIdPrefix;
    }
}
