package com.ralderia.module.sharedreview;

/** One review of CollabSyncData.xml (a SyncData element). */
public class CollabEntry {
    public String commentServer;
    public String type;
    public String commentSource;
    public String reviewId;
    public String pathName;
    public String sentDate;
    public String deadDate;
    public String from;
    public String to;
    public String cc;
    public int numReviewers;
    public int workstate;
    public String isInitiator;
}
