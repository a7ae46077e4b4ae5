package com.ralderia.security.dsignature;

import com.ralderia.app.AppContext;
import com.ralderia.app.AppModule;
import com.ralderia.security.cert.impl.DefaultCertService;

/**
 * Brings digital signatures to the reader: registers the signature handler
 * (DigitalSignatureModule, "JrsysDigitalSignature"), which signs and verifies through the engine.
 */
public class SignatureModule implements AppModule {
    private DigitalSignatureModule handler;

    @Override
    public String getName() {
        return "DigitalSignature";
    }

    @Override
    public boolean loadModule() {
        handler = new DigitalSignatureModule(AppContext.getInstance().getContext(), new DefaultCertService());
        AppContext.getInstance().getReader().getToolManager().addJniHandler(handler);
        return true;
    }

    @Override
    public boolean unloadModule() {
        AppContext.getInstance().getReader().getToolManager().removeJniHandler(handler);
        return true;
    }
}
