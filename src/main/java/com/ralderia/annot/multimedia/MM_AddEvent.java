/*
 * Marker subclass of MM_Event for an add; it has no state of its own.
 */
package com.ralderia.annot.multimedia;

class MM_AddEvent extends MM_Event {
    MM_AddEvent() {
    }
}
