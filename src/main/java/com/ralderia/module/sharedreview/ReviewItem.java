package com.ralderia.module.sharedreview;

/** A pending change of a shared review: the annotation (its name), the kind (1 change, 2 add, 3 delete) and how many. */
class ReviewItem {
    String fileName;
    int type;
    int count;
}
