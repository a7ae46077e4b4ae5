package com.ralderia.link.model;

/**
 * A document the engine opened because the open document links to it. fileId is the id the
 * engine knows it by, so it can be closed together with the document that links to it.
 */
public class LinkedDocument {
    public String fileId;
}
