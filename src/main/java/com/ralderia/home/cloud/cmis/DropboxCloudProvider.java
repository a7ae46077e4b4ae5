/*
 * Connects the app's cloud layer to Dropbox through the Dropbox Java SDK. Loading the module
 * registers this provider with the "cloud" module; authorize shows a progress dialog and launches
 * the auth activity. onTokenReceived later builds the SDK client on a worker thread, looks up the
 * account id, stores the credentials in the cloudserver table and posts the outcome to handler,
 * which closes the dialog and calls the stored callback. The CloudProvider file operations forward
 * to private helpers that return int codes, 0 for success, and listing fills five parallel lists
 * that listFiles turns into HM_CloudFileItem entries. dropboxClient is shared state created in
 * onTokenReceived or lazily in listFolder; until then the other helpers' calls throw inside their
 * try blocks and come back as their failure codes.
 */
package com.ralderia.home.cloud.cmis;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.RelativeLayout;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.StandardHttpRequestor;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.foxit.mobile.pdf.lite.R;
import com.ralderia.app.AppContext;
import com.ralderia.app.IModule;
import com.ralderia.app.logger.AppLogger;
import com.ralderia.app.util.AppFileUtil;
import com.ralderia.app.util.CommonUtil;
import com.ralderia.app.util.LogUtil;
import com.ralderia.home.cloud.CloudAccount;
import com.ralderia.home.cloud.CloudConstants;
import com.ralderia.home.cloud.CloudFileUtil;
import com.ralderia.home.cloud.CloudModule;
import com.ralderia.home.cloud.CloudProvider;
import com.ralderia.home.cloud.HM_CloudDropBoxAuthAct;
import com.ralderia.home.cloud.HM_CloudFileItem;
import com.ralderia.view.filebrowser.adapter.FileItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DropboxCloudProvider implements IModule, CloudProvider {
    private Activity activity;
    private CloudCallback callback;
    private DbxClientV2 dropboxClient;
    private String accessToken;
    private String accessSecret;
    private String userId;
    private RelativeLayout container;
    private ProgressDialog progressDialog;
    private String appKey = "YOUR_DROPBOX_APP_KEY";
    private String pathPrefix = "";
    /**
     * Filled by listFolder and cleared at its start, so they hold only the latest listing; each
     * fileNames index lines up with the same index in fileTimes and fileSizes, and folderSizes
     * holds "0" for each folder name.
     */
    private ArrayList<String> folderNames = new ArrayList<String>();
    private ArrayList<String> folderSizes = new ArrayList<String>();
    private ArrayList<String> fileNames = new ArrayList<String>();
    private ArrayList<String> fileTimes = new ArrayList<String>();
    private ArrayList<String> fileSizes = new ArrayList<String>();
    /** The SDK's requests go to Dropbox's hosts, or to the address the system property dropbox.url names. */
    private DbxRequestConfig dropboxConfig = DbxRequestConfig.newBuilder("dropbox/java-tutorial")
            .withHttpRequestor(new StandardHttpRequestor(StandardHttpRequestor.Config.DEFAULT_INSTANCE) {
                @Override
                protected HttpURLConnection prepRequest(String url, Iterable<Header> headers, boolean streaming) throws IOException {
                    String host = System.getProperty("dropbox.url");
                    return super.prepRequest(host == null ? url : host + url.substring(url.indexOf('/', "https://".length())), headers, streaming);
                }
            }).build();

    @Override
    public boolean loadModule() {
        CloudModule module = (CloudModule) AppContext.getInstance().getModuleByName("cloud");
        // Registration and removal both go through the module named "cloud", and both methods
        // report true without checking the outcome.
        module.registerProvider(this);
        return true;
    }

    @Override
    public boolean unloadModule() {
        CloudModule module = (CloudModule) AppContext.getInstance().getModuleByName("cloud");
        module.unregisterProvider(this);
        return true;
    }

    @Override
    public void authorize(Activity activity, View view, CloudCallback callback) {
        // The callback stored here is the one handler calls later; the view must be a
        // RelativeLayout or the cast throws, and the dialog cannot be cancelled by the user, so it
        // stays up until handler dismisses it.
        this.callback = callback;
        this.activity = activity;
        this.container = (RelativeLayout) view;
        progressDialog = new ProgressDialog(activity);
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(false);
        progressDialog.setMessage(AppContext.getInstance().getContext().getString(R.string.cloud_getauthaddr));
        progressDialog.show();

        startAuthActivity();
    }

    @Override
    public void release() {
    }

    @Override
    public String getName() {
        return "Dropbox";
    }

    @Override
    public int getIconResId(boolean add) {
        return add?R.drawable._30500_cloud_dropbox_add:R.drawable._30500_cloud_dropbox_icon;
    }

    @Override
    public String getDisplayName() {
        // getName's "Dropbox" is the value written to the database and used in the temporary path;
        // this method returns the differently cased "DropBox".
        return "DropBox";
    }

    @Override
    public int createFolder(CloudAccount auth, HM_CloudFileItem item, String newName) {
        // The folder is created by the deleteFile helper at item.path + newName, so item.path
        // "/Docs/" and "New" give "/Docs/New"; the result is 0 or 2.
        int iRet = deleteFile(auth.accessToken, auth.accessSecret, item.path + newName);
        return iRet;
    }

    @Override
    public int rename(CloudAccount auth, HM_CloudFileItem item, String newpath) {
        // The target is parentPath + newpath, so "/Docs/a.pdf" with parent "/Docs/" and newpath
        // "b.pdf" moves to "/Docs/b.pdf".
        int iRet = moveFile(auth.accessToken, auth.accessSecret, item.path, item.parentPath + newpath);
        return iRet;
    }

    @Override
    public int delete(CloudAccount auth, List<HM_CloudFileItem> items) {
        // Items are deleted in list order and the loop stops at the first non-zero code, leaving
        // earlier items deleted; an empty list returns -1 because the loop never runs.
        int resultCode = -1;
        for (int i = 0; i < items.size(); i++) {
            resultCode = deleteFolder(auth.accessToken, auth.accessSecret, items.get(i).path);
            if (resultCode != 0) {
                break;
            }
        }
        return resultCode;
    }

    @Override
    public String getShareUrl(CloudAccount auth, HM_CloudFileItem item) {
        // null comes back when the SDK call fails.
        String url = getShareLink(auth.accessToken, auth.accessSecret, item.path);
        return url;
    }

    @Override
    public int upload(CloudAccount auth, HM_CloudFileItem item, String localFilePath, String localName, int offset, CloudContext listener) {
        // The offset only becomes the progress key string; the upload itself always sends the
        // whole file.
        int iRet = uploadFile(auth.accessToken, auth.accessSecret, localFilePath, localName,
                item.path, String.valueOf(offset));
        return iRet;
    }

    @Override
    public int download(CloudAccount auth, HM_CloudFileItem item, String localPath, int fileSize, CloudContext listener) {
        int iRet = -1;
        // Everything before the last '/' is the parent folder, created if missing, so
        // "/sdcard/x/a.pdf" needs "/sdcard/x"; a path with no '/' makes substring throw.
        String baseFolder = localPath.substring(0, localPath.lastIndexOf("/"));
        File notFold = new File(baseFolder);
        if (!notFold.exists()){
            CloudFileUtil.makeDirs(baseFolder);
        }
        File destFiles = new File(localPath);
        if (destFiles.exists()) {
            // An existing file is not overwritten; the path is swapped for the one
            // AppFileUtil.getFileDuplicateName returns for it.
            localPath = AppFileUtil.getFileDuplicateName(localPath);
        }
        String remotePath = item.path;
        // If the item's sizel exceeds the free SD space, 50 is returned and nothing is fetched;
        // the fileSize argument is only used as the progress key handed to downloadFile.
        if (item.sizel > AppFileUtil.getSDFreeSize()) {
            iRet = 50;
        } else {
            iRet = downloadFile(auth.accessToken, auth.accessSecret, localPath, remotePath, String.valueOf(fileSize));
        }
        return iRet;
    }

    @Override
    public int listFiles(Activity activity, CloudAccount auth, HM_CloudFileItem item, List<HM_CloudFileItem> fileList, CloudContext listener) {
        int resultCode = -1;
        // listFolder fills the parallel lists; on failure fileList is left as it was and 1 is
        // returned.
        resultCode = listFolder(auth.accessToken, auth.accessSecret, item.path);
        if (resultCode == 0) {
            fileList.clear();
            if (resultCode == 0) {
                // Folders are added before files; folders get type 4112 and a path ending in '/'
                // so a child name can be appended directly, while files get type 4097.
                for (int i = 0; i < folderNames.size(); i++) {
                    HM_CloudFileItem fileItem = new HM_CloudFileItem();
                    fileItem.type = 4112;
                    fileItem.name = folderNames.get(i);

                    fileItem.path = item.path + folderNames.get(i) + "/";
                    fileItem.lastModifyTime = 0;
                    fileItem.date = "";
                    // URLEncoder uses form encoding, which writes a space as '+', so the replace
                    // turns "My Docs" into "My%20Docs" for use as a path segment.
                    fileItem.encodePath = item.encodePath + URLEncoder.encode(folderNames.get(i)).replace("+", "%20") + "/";
                    fileItem.parentPath = item.path;
                    fileItem.parentEncodePath = item.encodePath;

                    fileList.add(fileItem);
                }
                for (int i = 0; i < fileNames.size(); i++) {
                    HM_CloudFileItem fileItem = new HM_CloudFileItem();
                    fileItem.type = 4097;
                    fileItem.name = fileNames.get(i);
                    try {
                        // A time that fails to parse leaves lastModifyTime at 0.
                        fileItem.lastModifyTime = Long.valueOf(fileTimes.get(i));
                    } catch (Exception e) {
                        LogUtil.error("Exception", "报错啦1！！！"+getClass()+e.getMessage());
                        e.printStackTrace();
                        fileItem.lastModifyTime = 0;
                    }
                    fileItem.date = CloudFileUtil.formatDate(Long.valueOf(fileTimes.get(i)));
                    // Sizes are the strings listFolder wrote with String.valueOf from a long, so
                    // they parse back as longs.
                    fileItem.length = Long.parseLong(fileSizes.get(i));
                    fileItem.size = CloudFileUtil.formatSize(fileSizes.get(i));
                    fileItem.sizel = Long.parseLong(fileSizes.get(i));
                    fileItem.path = item.path + fileNames.get(i);
                    fileItem.encodePath = item.encodePath + URLEncoder.encode(fileNames.get(i)).replace("+", "%20");
                    fileItem.parentPath = item.path;
                    fileItem.parentEncodePath = item.encodePath;

                    fileList.add(fileItem);
                }
            }
        }
        return resultCode;
    }

    /** The reader is handed the file's local copy, which the module fetches before reading. */
    @Override
    public void openFile(FileItem item, CloudAccount auth, CloudOpenCallback callback,
                                 CloudContext listener) {
        // The path is ROOT_PATH + "Tmp/Dropbox/" + userName + item.path, so userName "u" and
        // item.path "/a.pdf" give ROOT_PATH + "Tmp/Dropbox/u/a.pdf".
        AppContext.getInstance().getMainFrame().openFile(CloudConstants.ROOT_PATH + "Tmp/" + getName() + "/" + auth.userName + item.path);
    }

    @Override
    public String getProviderType() {
        return CloudConstants.DROPBOX_TYPE;
    }

    private void startAuthActivity() {
        // authorize returns right after this launch, with the progress dialog still showing.
        Intent intent = new Intent();
        intent.setClass(activity, HM_CloudDropBoxAuthAct.class);
        activity.startActivity(intent);
    }


    private int listFolder(String accessToken, String accessSecret, final String path) {
        // A client is created only when none exists, so once one is built the accessToken argument
        // here is ignored.
        if (dropboxClient == null){
            this.accessToken = accessToken;
            dropboxClient = new DbxClientV2(dropboxConfig, this.accessToken);
        }
        fileNames.clear();
        fileSizes.clear();
        fileTimes.clear();
        folderNames.clear();
        folderSizes.clear();
        int resultCode = 1;
        // Dropbox addresses the root folder with an empty path
        String fixPath = "";
        if (path.equals("/")) {
            fixPath = "";
        } else {
            fixPath = path;
        }

        try {
            // A folder's entries may come in several pages.
            ListFolderResult page = dropboxClient.files().listFolder(fixPath);
            List<Metadata> entries = new ArrayList<>(page.getEntries());
            while (page.getHasMore()) {
                page = dropboxClient.files().listFolderContinue(page.getCursor());
                entries.addAll(page.getEntries());
            }
            // Every entry that is not a FolderMetadata is cast to FileMetadata; a failed cast
            // lands in the catch and fails the whole listing.
            for (Metadata metadata : entries) {
                String name = metadata.getName();
                if (metadata instanceof FolderMetadata) {
                    folderNames.add(name);
                    folderSizes.add("" + 0);
                } else {
                    long fileSize = ((FileMetadata) metadata).getSize();
                    fileNames.add(name);
                    Date lastModifiedAt = ((FileMetadata) metadata).getClientModified();
                    // Stored as epoch milliseconds in string form; listFiles parses it back with
                    // Long.valueOf.
                    fileTimes.add(String.valueOf(lastModifiedAt.getTime()));
                    fileSizes.add(String.valueOf(fileSize));
                }
            }
        } catch (Exception e) {
            LogUtil.error("Exception", "报错啦1！！！"+getClass()+e.getMessage());
            e.printStackTrace();
            // On any SDK or paging failure the method returns 1, and the lists may already hold
            // some of the entries.
            return resultCode = 1;
        }
        resultCode = 0;
        return resultCode;
    }

    private int deleteFile(String userSesssion, String folderPwd, String filePath) {
        // Creates a folder at filePath through the SDK; the first two arguments are not read, and
        // the result is 0 on success or 2 on any exception.
        int resultCode = 2;
        try {
            dropboxClient.files().createFolder(filePath);
            resultCode = 0;
        } catch (Exception e) {
            LogUtil.error("Exception", "报错啦1！！！"+getClass()+e.getMessage());
            e.printStackTrace();
            resultCode = 2;
        }
        return resultCode;
    }

    private int moveFile(String userSesssion, String folderPwd, String oldPath,
                         String newPath) {
        int resultCode = 2;
        // Only the source loses a trailing '/', so "/Docs/Old/" moves as "/Docs/Old"; newPath goes
        // to the SDK as given.
        String oldFixPath = oldPath.endsWith("/")
                ? oldPath.substring(0, oldPath.length() - 1)
                : oldPath;
        try {
            dropboxClient.files().move(oldFixPath, newPath);
            resultCode = 0;
        } catch (Exception e) {
            LogUtil.error("Exception", "报错啦1！！！"+getClass()+e.getMessage());
            e.printStackTrace();
            resultCode = 2;
        }
        return resultCode;
    }

    private int downloadFile(String userSesssion, String folderPwd,
                             String localPath, String remotePath, String offset) {
        int resultCode = 0;
        CloudModule module = (CloudModule) AppContext.getInstance().getModuleByName("cloud");
        try {
            // Progress is reported to the cloud module under the offset string, with 1024 as the
            // last argument before the transfer, 4 * 1024 after it and 0 on failure; 8 is the
            // failure code.
            module.updateProgress(String.valueOf(offset), 0, 0, 0, 1024);
            // FileOutputStream truncates any file already at localPath, and the whole remote file
            // is streamed into it in one call.
            FileOutputStream outputStream = new FileOutputStream(localPath);
            dropboxClient.files().download(remotePath)
                    .download(outputStream);
            module.updateProgress(String.valueOf(offset), 0, 0, 0, 4 * 1024);
            outputStream.close();
        } catch (Exception e) {
            LogUtil.error("Exception", "报错啦1！！！"+getClass()+e.getMessage());
            e.printStackTrace();
            module.updateProgress(String.valueOf(offset), 0, 0, 0, 0);
            resultCode = 8;
        }

        return resultCode;
    }

    private int uploadFile(String userSesssion, String folderPwd,
                           String filePath, String fileName, String remoteFolder, String offset) {
        int resultCode = 0;
        CloudModule module = (CloudModule) AppContext.getInstance().getModuleByName("cloud");
        File sourceFile = new File(filePath);
        int fileSize = (int) sourceFile.length();
        // Without fileName the remote name is the last segment of filePath, so "/sdcard/a.pdf"
        // uploads to remoteFolder + "a.pdf"; remoteFolder therefore needs its trailing '/'.
        String fixfileName = filePath.substring((filePath.lastIndexOf("/") + 1),filePath.length());
        if (fileName == null) {
            fileName = fixfileName;
        }

        try {
            module.updateProgress(String.valueOf(offset), 0, 0, 0, 1024);
            FileInputStream inputStream = new FileInputStream(sourceFile);
            // uploadAndFinish sends the file in a single request; if it throws, progress is reset
            // to 0 and 8 is returned, otherwise 0.
            dropboxClient.files().upload(remoteFolder + fileName).uploadAndFinish(inputStream);
        } catch (Exception e) {
            LogUtil.error("Exception", "报错啦1！！！"+getClass()+e.getMessage());
            e.printStackTrace();
            module.updateProgress(String.valueOf(offset), 0, 0, 0, 0);
            resultCode = 8;
        }
        return resultCode;
    }

    private int deleteFolder(String userSesssion, String folderPwd,
                             String remoteFolder) {
        int resultCode = 0;
        // A trailing '/' is dropped, so "/Docs/Old/" is deleted as "/Docs/Old"; the same path form
        // serves files and folders, and the result is 0 or 8.
        String oldFixPath = remoteFolder.endsWith("/")
                ? remoteFolder.substring(0, remoteFolder.length() - 1)
                : remoteFolder;
        try {
            dropboxClient.files().delete(oldFixPath);
        } catch (Exception e) {
            LogUtil.error("Exception", "报错啦1！！！"+getClass()+e.getMessage());
            e.printStackTrace();
            resultCode = 8;
        }

        return resultCode;
    }

    private String getShareLink(String userSesssion, String folderPwd, final String filePath) {
        String url = null;
        String oldFixPath = filePath.endsWith("/")
                ? filePath.substring(0, filePath.length() - 1)
                : filePath;
        try {
            // The trailing '/' is stripped as in deleteFolder; on failure the exception is only
            // logged and url stays null.
            url = dropboxClient.sharing().createSharedLinkWithSettings(oldFixPath).getUrl();
        } catch (Exception e) {
            LogUtil.error("Exception", "报错啦1！！！"+getClass()+e.getMessage());
            e.printStackTrace();
        }
        return url;
    }

    /**
     * Handler() with no arguments binds to the looper of the thread that constructs this provider,
     * so handleMessage runs there and construction needs a thread with a Looper.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            try {
                // progressDialog and callback are set in authorize, so a message arriving before
                // authorize has run fails here; an IllegalArgumentException from dismiss is caught
                // so the toast and the callback still happen.
                progressDialog.dismiss();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            if (msg.what == 0) {
                AppContext.getInstance().getNotifier().showMessage(AppContext.getInstance().getContext().getString(R.string.cloud_confirmauthsuccess));
            } else {
                AppContext.getInstance().getNotifier().showMessage(AppContext.getInstance().getContext().getString(R.string.cloud_confirmauthfailed));
            }
            callback.onResult(msg.what);
        }
    };

    /**
     * The account lookup goes over the network, so it runs on a new thread and the outcome reaches
     * handler as Message.what, 0 on success and 1 otherwise.
     */
    public void onTokenReceived(final String token) {
        AppLogger.debug("rowan", "token back");
        Thread newThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = new Message();
                int resultCode;
                // When CommonUtil.isEmpty reports the token empty, 1 is sent without touching the
                // client or the database.
                if (!CommonUtil.isEmpty((CharSequence) token)) {
                    accessToken = token;
                    try {
                        // The new client replaces any earlier one, so later file operations use
                        // this token.
                        dropboxClient = new DbxClientV2(dropboxConfig, accessToken);
                        userId = dropboxClient.users().getCurrentAccount().getAccountId();
                        resultCode = 0;
                    } catch (Exception e) {
                        LogUtil.error("Exception", "报错啦1！！！"+getClass()+e.getMessage());
                        e.printStackTrace();
                        resultCode = 1;
                    }

                    // A failed account lookup or an empty user id counts as failure, and nothing is stored.
                    if (resultCode != 0 || CommonUtil.isEmpty((CharSequence) userId)) {
                        resultCode = 1;
                    } else {
                        ContentValues values = new ContentValues();
                        values.put("servername", getName());
                        values.put("accesstoken", accessToken);
                        values.put("accesssecret", accessSecret);
                        values.put("user_id", userId);
                        Cursor dbResults = AppContext.getInstance().getDatabase().query(
                                "cloudserver", null,
                                "servername = ? AND user_id = ?",

                                new String[]{getName(), userId}, null, null, null);
                        // Only the first matching row's _id is passed to delete before the new row
                        // goes in, and the cursor is closed after the insert.
                        if (dbResults.getCount() > 0) {
                            dbResults.moveToFirst();
                            int id = dbResults.getInt(dbResults.getColumnIndexOrThrow("_id"));
                            AppContext.getInstance().getDatabase().delete("cloudserver", "_id",
                                    new String[]{String.valueOf(id)});
                        }
                        AppContext.getInstance().getDatabase().insert("cloudserver", values);
                        dbResults.close();
                    }
                    msg.what = resultCode;
                    handler.sendMessage(msg);
                } else {
                    resultCode = 1;
                    msg.what = resultCode;
                    handler.sendMessage(msg);
                }
            }
        });
        newThread.start();
    }
}
