package com.ralderia.module.sharedreview;

/**
 * Review files in a SharePoint folder. No SharePoint client is in this build, so nothing makes
 * one; the review tool only asks whether its source is one.
 */
public abstract class ShpReviewSource implements FileSource {
}
