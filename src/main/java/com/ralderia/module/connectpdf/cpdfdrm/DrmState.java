package com.ralderia.module.connectpdf.cpdfdrm;

/** What the service said about the open DRM document: its owner, key and the user's rights. */
class DrmState {
    String docId;
    String contentKey;
    String ownerEmail;
    String ownerName;
    /** 1: the rights come from the service's access list; otherwise from the engine's flags. */
    int docMode;
    int permission;
    int offline;
    int offlineDuration;
    int multipleDevice;
    /** The last day (or moment) the document may be read online, "" for no limit. */
    String onlineDuration;
    boolean enforcedTracking;
}
