package com.ralderia.module.sharedreview;

import java.io.InputStream;
import java.util.ArrayList;

/** A folder of review files on a server (an SMB share): its address, sign-in, listing, reading and upload. */
public interface FileSource {
    InputStream open(String path);

    void setCredentials(String user, String password);

    void setToken(String token);

    void setCurrentUrl(String url);

    int upload(String fileName, String localName);

    /** 0 done, 1 failed; the paths of the files of type fileType go into outList. */
    int listFiles(String currentPath, Boolean onlyDir, String fileType, ArrayList<String> outList);

    boolean checkConnection();

    void setHosts(ArrayList<String> hosts);

    default void setServerUrl(String url) {
        setCurrentUrl(url);
    }

    default void setServerList(ArrayList<String> hosts) {
        setHosts(hosts);
    }

    default void setSessionKey(String key) {
        setToken(key);
    }

    default boolean connect() {
        return checkConnection();
    }

    default InputStream openFile(String path) {
        return open(path);
    }
}
