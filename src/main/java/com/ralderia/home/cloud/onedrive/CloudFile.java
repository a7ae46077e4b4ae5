package com.ralderia.home.cloud.onedrive;

import com.microsoft.fileservices.Item;
import com.ralderia.home.cloud.HM_CloudFileItem;

/** A OneDrive entry in the cloud list: 65552 a folder, 65537 a file. */
public class CloudFile extends HM_CloudFileItem {
    public CloudFile(Item item) {
        ID = item.getid();
        eTag = item.geteTag();
        name = item.getname();
        type = "Folder".equalsIgnoreCase(item.gettype()) ? 65552 : 65537;
        if (item.getsize() != null) {
            length = item.getsize();
            sizel = (int) length;
        }
    }

    public String getFileId() {
        return ID;
    }

    public String getETag() {
        return eTag;
    }
}
