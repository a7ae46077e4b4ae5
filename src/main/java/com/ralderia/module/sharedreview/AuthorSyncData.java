package com.ralderia.module.sharedreview;

import java.util.ArrayList;

/** What changed in one reviewer's annotations since the last sync, and the date of their file. */
public class AuthorSyncData {
    public String author;
    public String lastBuildDate;
    public ArrayList<AnnotRecord> records;
}
