/*
 * Stand-in for com.microsoft.discoveryservices.odata.DiscoveryClient of the Office 365 SDK for
 * Android, which no registry serves. The Office 365 service is not reached from this build: every
 * request fails with ServiceUnavailable.
 */
package com.microsoft.discoveryservices.odata;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.microsoft.discoveryservices.ServiceInfo;
import com.microsoft.services.odata.impl.DefaultDependencyResolver;

import java.util.List;

public class DiscoveryClient {
    /** Why a request of the stand-in fails. */
    public static class ServiceUnavailable extends Exception {
        public ServiceUnavailable() {
            super("The Office 365 service is not available in this build");
        }
    }

    public class ServiceInfoCollection {
        public ListenableFuture<List<ServiceInfo>> read() {
            return Futures.immediateFailedFuture(new ServiceUnavailable());
        }
    }

    public DiscoveryClient(String url, DefaultDependencyResolver resolver) {
    }

    public ServiceInfoCollection getservices() {
        return new ServiceInfoCollection();
    }
}
