package com.ralderia.app.common;

/** A document the engine reads block by block through the app (a cloud stream), not from a path. */
public interface IAppFileAccess {
    int getSize();

    int readBlock(int offset, byte[] buffer, int bufferOffset, int size);

    /** Puts the file's linearized header in result.mResult; returns 0 when it is there. */
    int getSchema(AppResult result, String uuid);

    // what a cloud file's access also answers

    boolean canRead();

    boolean canWrite();

    int writeBlock(int offset, byte[] data, int dataOffset, int size);

    void flush();
}
