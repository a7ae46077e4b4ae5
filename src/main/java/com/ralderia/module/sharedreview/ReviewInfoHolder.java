package com.ralderia.module.sharedreview;

/**
 * The review as this reviewer takes part in it: filled from the review's data (applyReviewInfo)
 * and sent to the cloud review service with the reviewer's annotations (uploadReviewInfo).
 */
public class ReviewInfoHolder {
    public String reviewId;
    public String addedCc;
    public String addedTo;
    public String deadline;
    public String displayName;
    public String reviewerEmail;
    public String email;
    public String initiator;
    public boolean isAdmin;
    public String versionInfo;
    public String pollingInterval;
}
