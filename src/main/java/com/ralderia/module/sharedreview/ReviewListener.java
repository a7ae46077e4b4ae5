package com.ralderia.module.sharedreview;

/** A shared review starts or ends. */
public interface ReviewListener {
    void onReviewStart();

    void onReviewEnd();
}
