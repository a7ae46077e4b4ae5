package com.ralderia.home.cloud.onedrive;

import java.util.List;

/** The file requests of OneDrive for Business; each answers its callback. */
interface OneDriveFileService {
    void listFolderItems(String folderId, CloudCallback<List<CloudFile>> callback);

    void uploadFile(String filePath, String name, String parentId, CloudCallback<CloudFile> callback);

    void deleteFile(String fileId, String eTag, CloudCallback<Void> callback);

    void createFolder(String folderName, String parentId, CloudCallback<CloudFile> callback);

    void downloadFile(String fileId, String eTag, String destFilePath, CloudCallback<Void> callback);

    void renameItem(String newName, String itemId, CloudCallback<CloudFile> callback);
}
