package com.ralderia.module.emailreview;

/** A document under review as CollabSyncData.xml lists it: its file, name, review and kind (1 network folder, 2 e-mail, 3 cloud). */
public class ReviewDocItem {
    public String filePath;
    public String docName;
    public String reviewId;
    public int reviewType;
}
