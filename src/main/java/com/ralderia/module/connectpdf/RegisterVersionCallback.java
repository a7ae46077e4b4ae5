package com.ralderia.module.connectpdf;

public interface RegisterVersionCallback {
    void onRegistered(VersionInfo version);
}
