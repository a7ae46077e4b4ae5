package com.ralderia.module.connectpdf;

/** A version of a connected document: its id and the title the user gave it. */
public class VersionInfo {
    public String versionId;
    public String title;

    public VersionInfo(String versionId, String title) {
        this.versionId = versionId;
        this.title = title;
    }
}
