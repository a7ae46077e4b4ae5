/*
 * Stand-in for com.microsoft.rightsmanagement.EditableDocumentRights of the Microsoft RMS SDK for
 * Android, which no registry serves: the names of the rights of an editable document.
 */
package com.microsoft.rightsmanagement;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

public final class EditableDocumentRights {
    /** Every right, the owner's among them. */
    public static final Collection<String> ALL = Collections.unmodifiableList(
            Arrays.asList("OWNER", "VIEW", "EDIT", "EXTRACT", "EXPORT", "PRINT", "COMMENT"));

    private EditableDocumentRights() {
    }
}
