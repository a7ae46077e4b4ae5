package com.ralderia.home.cloud;

import com.ralderia.app.AppModule;

import java.util.ArrayList;
import java.util.List;

/**
 * A cloud module: the cloud drives (providers) that registered with it, found by name, and the
 * progress of their transfers.
 */
public abstract class CloudModule implements AppModule {
    private final List<CloudProvider> providers = new ArrayList<>();

    public void registerProvider(CloudProvider provider) {
        if (!providers.contains(provider)) {
            providers.add(provider);
        }
    }

    public void unregisterProvider(CloudProvider provider) {
        providers.remove(provider);
    }

    public CloudProvider getProvider(String name) {
        for (CloudProvider provider : providers) {
            if (provider.getName().equals(name)) {
                return provider;
            }
        }
        return null;
    }

    public List<CloudProvider> getProviders() {
        return new ArrayList<>(providers);
    }

    /** A transfer of the file moved on: done of total bytes; state and kind as the provider says. */
    public abstract void updateProgress(String path, int state, int kind, int done, int total);
}
