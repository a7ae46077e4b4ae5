/*
 * Marker subclass of MM_Event for a modify; it has no state of its own.
 */
package com.ralderia.annot.multimedia;

class MM_ModifyEvent extends MM_Event {
    MM_ModifyEvent() {
    }
}
