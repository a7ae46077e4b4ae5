/*
 * Stand-in for com.microsoft.discoveryservices.ServiceInfo of the Office 365 SDK for Android,
 * which no registry serves: one service the discovery service names for the account.
 */
package com.microsoft.discoveryservices;

public class ServiceInfo {
    private String capability;
    private String serviceResourceId;
    private String serviceEndpointUri;

    public String getcapability() {
        return capability;
    }

    public String getserviceResourceId() {
        return serviceResourceId;
    }

    public String getserviceEndpointUri() {
        return serviceEndpointUri;
    }
}
