package com.ralderia.link.model;

/**
 * A file the engine opened because the open document links to it (an attachment or embedded
 * file). fileId is the id the engine knows it by.
 */
public class LinkedFile {
    public String fileId;
}
