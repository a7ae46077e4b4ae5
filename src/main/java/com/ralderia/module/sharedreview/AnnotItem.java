package com.ralderia.module.sharedreview;

/** A reviewer in the review list: e-mail, name, job title, whether they started the review, and "new/total" annotations. */
public class AnnotItem {
    public String email;
    public String name;
    public String jobTitle;
    public boolean isInitiator;
    public String count;
}
