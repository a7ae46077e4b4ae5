package com.ralderia.annot.multimedia;

import com.ralderia.doc.model.DM_Event;

/**
 * An event about a multimedia (Screen) annotation for the engine: type 4 extracts the annotation's
 * media to the file named in data slot 1.
 */
public class MM_Event extends DM_Event {
    public MM_Event() {
    }
}
