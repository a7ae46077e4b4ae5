package com.ralderia.doc.nativ;

/**
 * A file the engine hands to Java (the document being signed or verified), read through the
 * engine by its native handle.
 */
public class DN_FileAccess {
    private final DN_Core core;
    private final long fileReadPointer;

    public DN_FileAccess(DN_Core core, long fileReadPointer) {
        this.core = core;
        this.fileReadPointer = fileReadPointer;
    }

    public int getSize() {
        return core.utilFileGetSize(fileReadPointer);
    }

    /** Reads up to size bytes at offset into buffer at bufOffset; the count read. */
    public int readBlock(int offset, byte[] buffer, int bufOffset, int size) {
        return core.utilFileReadBlock(fileReadPointer, offset, buffer, bufOffset, size);
    }
}
