package com.ralderia.module.sharedreview;

/**
 * An annotation of a reviewer as the review lists it: its name, page and date, its XFDF element
 * (itemXml), the server's delete flag ("1" deleted, "0" not; locally the same codes for a deletion
 * and an add or change), who made it and the server's times; data is its parsed form.
 */
public class AnnotRecord implements Cloneable {
    public String name;
    public String modDate;
    public String page;
    public String itemXml;
    public String deleteFlag;
    public String userId;
    public String serverTime;
    public String serverTimeMod;
    public AnnotData data;
    /** Already on the page: the sorting of the server's records leaves it out. */
    public boolean skip;
    /** The local change is on the server. */
    public boolean synced;

    public AnnotRecord copy() throws CloneNotSupportedException {
        return (AnnotRecord) clone();
    }
}
