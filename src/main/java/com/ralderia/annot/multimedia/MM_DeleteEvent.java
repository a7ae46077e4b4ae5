/*
 * Marker subclass of MM_Event for a delete; it has no state of its own.
 */
package com.ralderia.annot.multimedia;

class MM_DeleteEvent extends MM_Event {
    MM_DeleteEvent() {
    }
}
