package com.ralderia.app.util;

import java.io.File;

/** Transfers of files to servers; their results. */
public class FileTransfer {
    /** The result of an upload: FTP_UPLOAD_SUCCESS, FTP_UPLOAD_FAIL or FTP_CONNECT_FAIL, the bytes sent and the file. */
    public interface UploadCallback {
        void onUploadResult(String result, long uploadSize, File file);
    }
}
