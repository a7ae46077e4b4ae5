package com.ralderia.security.dsignature;

import com.ralderia.app.AppContext;
import com.ralderia.app.AppModule;
import com.ralderia.security.cert.impl.DefaultCertService;

/**
 * Brings digital signatures to the reader: registers the signature handler
 * (DigitalSignatureModule, "JrsysDigitalSignature"), which signs and verifies through the engine,
 * and the handler of signature fields ("Widget2"), to which the form filler hands them.
 */
public class SignatureModule implements AppModule {
    private DigitalSignatureModule handler;
    private SignatureWidgetHandler widgetHandler;

    @Override
    public String getName() {
        return "DigitalSignature";
    }

    @Override
    public boolean loadModule() {
        handler = new DigitalSignatureModule(AppContext.getInstance().getContext(), new DefaultCertService());
        AppContext.getInstance().getReader().getToolManager().addJniHandler(handler);
        widgetHandler = new SignatureWidgetHandler(AppContext.getInstance().getContext(), handler);
        AppContext.getInstance().getReader().getToolManager().addAnnotHandler(widgetHandler);
        return true;
    }

    @Override
    public boolean unloadModule() {
        AppContext.getInstance().getReader().getToolManager().removeJniHandler(handler);
        AppContext.getInstance().getReader().getToolManager().removeAnnotHandler(widgetHandler);
        return true;
    }
}
