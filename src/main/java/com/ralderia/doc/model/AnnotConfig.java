package com.ralderia.doc.model;

/** The settings a handler of one annotation type may give (getConfig); a handler without any returns null. */
public class AnnotConfig {
}
