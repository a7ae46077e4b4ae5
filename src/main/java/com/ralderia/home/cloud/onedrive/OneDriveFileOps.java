/*
 * Implements the OneDrive file service as asynchronous calls on the SharePointClient held by the
 * OneDriveManager singleton. That client stays null until sign-in finishes, so each method first
 * reports failure through the callback when no client exists. Each request is a Guava
 * ListenableFuture whose completion either turns service Items into CloudFile objects or forwards
 * the Throwable to the caller's CloudCallback. Upload chains two requests: it creates the item,
 * then puts its bytes. Rename reads the item and then sends an update guarded by its eTag. Methods
 * return once requests are scheduled, and results arrive later through the callbacks.
 */
package com.ralderia.home.cloud.onedrive;

import com.ralderia.app.logger.AppLogger;
import com.ralderia.app.util.CommonUtil;
import com.ralderia.app.util.LogUtil;
import com.ralderia.view.filebrowser.adapter.FileCopyUtil;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.microsoft.fileservices.Folder;
import com.microsoft.fileservices.Item;
import com.microsoft.fileservices.odata.SharePointClient;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

class OneDriveFileOps implements OneDriveFileService {

    /**
     * A null or empty folderId lists the top-level files collection; otherwise the children of
     * that folder id are read.
     */
    @Override
    public void listFolderItems(final String folderId,final CloudCallback<List<CloudFile>> callback){
        final SharePointClient mClient = OneDriveManager.getInstance().getSharePointClient();
        if (mClient == null) {
            // On this path the callback must be non-null, since it is invoked without a check.
            callback.onFailure(new Throwable("SharePointClient == null"));
            return;
        }

        ListenableFuture<List<Item>> itemFuture;
        if (folderId == null || folderId.length() == 0) {
            itemFuture = (ListenableFuture<List<Item>>)mClient.getfiles().read();
        } else {
            itemFuture = (ListenableFuture<List<Item>>)(mClient.getfiles().getById(folderId)).asFolder().getchildren().read();
        }

        Futures.addCallback(itemFuture, new FutureCallback<List<Item>>() {
            @Override
            public void onFailure(final Throwable caught) {
                caught.printStackTrace();
                if (callback != null) {
                    callback.onFailure(caught);
                }
            }

            @Override
            public void onSuccess(List<Item> result) {
                // Each Item becomes one CloudFile in the order returned; an empty listing still
                // reports success with an empty list.
                handleItems(result);
            }

            public void handleItems(List<Item> items) {
                final List<CloudFile> msItems = new ArrayList<CloudFile>();
                for (final Item item : items) {
                    AppLogger.debug("OneDriveForBusiness", item.getname());
                    msItems.add(new CloudFile(item));
                }
                if (callback != null) {
                    callback.onSuccess(msItems);
                }
            }
        });
    }

    @Override
    public void uploadFile(String filePath,String folderName, String parentId, CloudCallback<CloudFile> callback) {
        AppLogger.logStart("OneDriveForBusiness");

        if (CommonUtil.isEmpty((CharSequence) filePath)) {
            if (callback != null) {
                callback.onFailure(new Throwable("filePath == null"));
            }
            return;
        }

        final SharePointClient client = OneDriveManager.getInstance().getSharePointClient();
        if (client == null) {
            if (callback != null) {
                callback.onFailure(new Throwable("SharePointClient == null"));
            }
            return;
        }

        final File file = new File(filePath);
        // Missing files and directories are rejected locally before any request is sent.
        if (!file.exists() || file.isDirectory()) {
            if (callback != null) {
                callback.onFailure(new Throwable("file cannot upload"));
            }

            return;
        }

        // The first request carries only metadata; content is sent once the item exists and has an
        // id.
        final Item fileItem = new Item();
        fileItem.settype("File");
        if (folderName != null) {
            fileItem.setname(folderName);
        } else {
            fileItem.setname(file.getName());
        }

        final ListenableFuture<Item> uploadContent;
        if (parentId == null || parentId.length() == 0) {
            uploadContent = client.getfiles().add(fileItem);
        } else {
            uploadContent = client.getfiles().getById(parentId).asFolder().getchildren().add(fileItem);
        }

        Futures.addCallback(uploadContent, new FutureCallback<Item>() {
            @Override
            public void onFailure(Throwable caught) {
                AppLogger.error("OneDriveForBusiness", caught.getLocalizedMessage());

                if (callback != null) {
                    callback.onFailure(caught);
                }
            }

            @Override
            public void onSuccess(final Item newItem) {
                final ListenableFuture<Void> putContent;
                try {
                    // The whole file is read into memory and sent as the content of the item just
                    // created. A read error goes to the same onFailure as a failed create, so the
                    // caller cannot tell which step failed.
                    putContent = client.getfiles().getById(newItem.getid()).asFile()
                            .putContent(java.nio.file.Files.readAllBytes(file.toPath()));
                } catch (Exception ex) {
                    onFailure(ex);
                    return;
                }
                Futures.addCallback(putContent, new FutureCallback<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        if (callback != null) {
                            // The CloudFile is built from the item returned by the create step,
                            // not re-read after the content upload.
                            callback.onSuccess(new CloudFile(newItem));
                        }
                    }

                    @Override
                    public void onFailure(Throwable caught) {
                        AppLogger.error("OneDriveForBusiness", caught.getLocalizedMessage());

                        if (callback != null) {
                            callback.onFailure(caught);
                        }
                    }
                });
            }
        });

        // Runs as soon as the requests are scheduled, before either completes, so the logged span
        // does not cover the upload itself.
        AppLogger.logEnd("OneDriveForBusiness");
    }


    @Override
    public void deleteFile(String fileId,String file_eTag,final CloudCallback<Void> callback){
        final SharePointClient client = OneDriveManager.getInstance().getSharePointClient();
        if (client == null) {
            if (callback != null) {
                callback.onFailure(new Throwable("SharePointClient == null"));
            }
            return;
        }

        final ListenableFuture<Void> deleteFuture =
                client.getfiles().getById(fileId).addHeader("if-match", file_eTag).delete();
        Futures.addCallback(deleteFuture, new FutureCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                // Success carries no value, so the callback receives null.
                handleDeleted(result);
            }

            @Override
            public void onFailure(Throwable caught) {
                if (callback != null) {
                    callback.onFailure(caught);
                }
            }

            public void handleDeleted(Void result) {
                if (callback != null) {
                    callback.onSuccess(result);
                }
            }
        });
    }

    @Override
    public void createFolder(String folderName, String parentId, CloudCallback<CloudFile> callback) {
        AppLogger.logStart("OneDriveForBusiness");

        if (CommonUtil.isEmpty((CharSequence) folderName)) {
            if (callback != null) {
                callback.onFailure(new Throwable("folderName == null"));
            }
            return;
        }

        final SharePointClient client = OneDriveManager.getInstance().getSharePointClient();
        if (client == null) {
            if (callback != null) {
                callback.onFailure(new Throwable("SharePointClient == null"));
            }
            return;
        }

        final Item folderItem = new Item();
        folderItem.settype("Folder");
        folderItem.setname(folderName);
        ListenableFuture<Item> addModel;
        if (parentId == null || parentId.length() == 0) {
            // An empty parentId targets the children of "root" here. For the same case, uploadFile
            // and listFolderItems use the top-level files collection instead.
            addModel = client.getfiles().getById("root").asFolder().getchildren().add(folderItem);
        } else {
            addModel = client.getfiles().getById(parentId).asFolder().getchildren().add(folderItem);
        }

        Futures.addCallback(addModel, new FutureCallback<Item>() {
            @Override
            public void onSuccess(Item item) {
                handleCreated(item);
            }

            // This nested logStart/logEnd pair brackets only the callback delivery.
            public void handleCreated(Item item) {
                AppLogger.logStart("OneDriveForBusiness");
                if (callback != null) {
                    callback.onSuccess(new CloudFile(item));
                }
                AppLogger.logEnd("OneDriveForBusiness");
            }

            @Override
            public void onFailure(Throwable caught) {
               AppLogger.error("OneDriveForBusiness", caught.getLocalizedMessage());

                if (callback != null) {
                    callback.onFailure(caught);
                }
            }
        });
        // As in uploadFile, the span ends right after scheduling, not after the folder is created.
        AppLogger.logEnd("OneDriveForBusiness");
    }

    @Override
    public void downloadFile(String fileId,String eTag, final String destFilePath, final CloudCallback<Void> callback) {
        final SharePointClient client = OneDriveManager.getInstance().getSharePointClient();
        if (client == null) {
            callback.onFailure(new Throwable("SharePointClient == null"));
            return;
        }

        ListenableFuture<InputStream> strmServiceFuture =
                client.getfiles().getById(fileId).asFile().addHeader("if-none-match", eTag).getStreamedContent();
        Futures.addCallback(strmServiceFuture, new FutureCallback<InputStream>() {
            @Override
            public void onSuccess(InputStream inStream) {
                handleStream(inStream);
            }

            public void handleStream(InputStream inStream) {
                try {
                    File file = new File(destFilePath);
                    if (!file.exists()) {
                        // The destination is created if missing, so its parent directory must
                        // already exist. A failure there or during the copy arrives as onFailure
                        // with the exception.
                        file.createNewFile();
                    }
                    FileCopyUtil.copyToFile(inStream, file);

                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } catch (Exception ex) {
                    LogUtil.log("Exception", "报错啦1！！！"+getClass()+""+ ex.getMessage());
                    ex.printStackTrace();
                    if (callback != null) {
                           callback.onFailure(ex);
                    }
                }
            }

            @Override
            public void onFailure(Throwable caught) {
                AppLogger.error("OneDriveForBusiness", caught.getLocalizedMessage());

                if (callback != null) {
                    callback.onFailure(caught);
                }
            }
        });
    }

    @Override
    public void renameItem(final String newName, String itemId, final CloudCallback<CloudFile> callback) {
        final SharePointClient client = OneDriveManager.getInstance().getSharePointClient();
        if (client == null) {
            if (callback != null) {
                callback.onFailure(new Throwable("SharePointClient == null"));
            }
            return;
        }

        ListenableFuture<Item> itemFuture = client.getfiles().getById(itemId).read();
        Futures.addCallback(itemFuture, new FutureCallback<Item>() {
            @Override
            public void onSuccess(Item item) {
                handleItem(item);
            }

            @Override
            public void onFailure(Throwable caught) {
                if (callback != null) {
                    callback.onFailure(caught);
                }
            }

            public void handleItem(Item item) {
                AppLogger.error("OneDriveForBusiness", "older name:" + item.getname() + " newName:" + newName);
                item.setname(newName);
                ListenableFuture<Item> updateItem;
                // The type string chooses the folder or file endpoint; each cast relies on the
                // read returning the matching Folder or File subclass.
                if (item.gettype().equalsIgnoreCase("Folder")) {
                    Folder folder = (Folder) item;
                    updateItem =
                            client.getfiles().getById(item.getid()).asFolder()
                                    .addHeader("If-Match", item.geteTag()).update(folder);
                } else {
                    com.microsoft.fileservices.File file = (com.microsoft.fileservices.File) item;
                    updateItem = client.getfiles().getById(item.getid()).asFile()
                            .addHeader("If-Match", item.geteTag()).update(file);
                }

                Futures.addCallback(updateItem, new FutureCallback<Item>() {
                    @Override
                    public void onSuccess(Item updated) {
                        handleUpdated(updated);
                    }

                    @Override
                    public void onFailure(Throwable caught) {
                        if (callback != null) {
                            callback.onFailure(caught);
                        }
                    }

                    public void handleUpdated(Item updated) {
                        // Built from the item the update returns, so the callback sees the
                        // server's state after the rename.
                        final CloudFile cloudFile = new CloudFile(updated);
                        if (callback != null) {
                            callback.onSuccess(cloudFile);
                        }
                    }
                });
            }
        });
    }
}
