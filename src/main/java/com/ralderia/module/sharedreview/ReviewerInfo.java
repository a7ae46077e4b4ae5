package com.ralderia.module.sharedreview;

/** A reviewer of the review as the table ShareReviewModule keeps it; count is "new/total" annotations. */
public class ReviewerInfo {
    public String docKey;
    public String reviewId;
    public String email;
    public String name;
    public String jobTitle;
    public String type;
    public String count;
}
