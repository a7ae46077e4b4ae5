package com.ralderia.home.cloud;

import com.ralderia.view.filebrowser.adapter.FileItem;

/**
 * An entry of a cloud drive's list: its id on the server, version tag, path as the server spells
 * it (encodePath) and size in bytes (sizel). Types: 4097 / 4112 a Dropbox file / folder, 69633 /
 * 69648 a CMIS file / folder.
 */
public class HM_CloudFileItem extends FileItem {
    public String ID;
    public String eTag;
    public String encodePath;
    public String parentEncodePath;
    public String hash;
    public long sizel;
}
