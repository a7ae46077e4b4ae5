package com.ralderia.app.util;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Uploads a file to a folder of an FTP server (binary, passive mode). */
public class FtpUploader {
    public static void upload(String host, int port, String user, String password, File file, String folder,
            FileTransfer.UploadCallback callback) {
        FTPClient ftp = new FTPClient();
        try {
            ftp.connect(host, port);
            if (!FTPReply.isPositiveCompletion(ftp.getReplyCode()) || !ftp.login(user, password)) {
                callback.onUploadResult("FTP_CONNECT_FAIL", 0, file);
                return;
            }
            ftp.enterLocalPassiveMode();
            ftp.setFileType(FTP.BINARY_FILE_TYPE);
            if (folder != null && folder.length() > 0) {
                ftp.changeWorkingDirectory(folder);
            }
            boolean stored;
            try (InputStream in = new FileInputStream(file)) {
                stored = ftp.storeFile(file.getName(), in);
            }
            ftp.logout();
            callback.onUploadResult(stored ? "FTP_UPLOAD_SUCCESS" : "FTP_UPLOAD_FAIL", stored ? file.length() : 0, file);
        } catch (IOException e) {
            callback.onUploadResult(ftp.isConnected() ? "FTP_UPLOAD_FAIL" : "FTP_CONNECT_FAIL", 0, file);
        } finally {
            try {
                if (ftp.isConnected()) {
                    ftp.disconnect();
                }
            } catch (IOException e) {
                // the connection is dropped either way
            }
        }
    }
}
