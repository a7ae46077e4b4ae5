package com.ralderia.module.sharedreview;

import com.ralderia.app.AppModule;

import java.util.HashMap;

/** The shared-review module: knows which reviewer (cuser id) made each annotation, by its NM. */
public class ShareReviewModule implements AppModule {
    private final HashMap<String, String> cuserIds = new HashMap<String, String>();

    @Override
    public String getName() {
        return "ShareReviewModule";
    }

    @Override
    public boolean loadModule() {
        return true;
    }

    @Override
    public boolean unloadModule() {
        cuserIds.clear();
        return true;
    }

    public String findCuserId(String nm) {
        return cuserIds.get(nm);
    }
}
