package com.ralderia.home.cloud;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;

import com.ralderia.app.AppContext;
import com.ralderia.app.common.OnResultListener;
import com.ralderia.app.db.DatabaseHelper;
import com.ralderia.app.util.AppFileUtil;
import com.ralderia.doc.DocumentSource;
import com.ralderia.doc.model.DM_Event;
import com.ralderia.doc.model.DM_Document;
import com.ralderia.module.connectpdf.account.AccountManager;
import com.ralderia.view.filebrowser.adapter.FileItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The other cloud module ("cloud"): its drives' accounts are the rows of the table cloudserver
 * (their sign-ins write them); its documents are fetched before and synced after reading.
 */
public class CloudConstants extends CloudModule {
    /** The local folder the drives' files are kept in (under "Tmp/" while read, as the reader expects). */
    public static final String ROOT_PATH = AppFileUtil.getSDPath() + "/Foxit/Foxit cloud/";
    /** Provider types, as getProviderType says them. */
    public static final String DROPBOX_TYPE = "Dropbox";
    public static final String ONEDRIVE_BUSINESS = "OneDrive Business";

    /**
     * The server id of a cloud reading path "1:&lt;provider&gt;:&lt;user&gt;:&lt;id&gt;:...": its
     * provider part.
     */
    public static String getServerId(String path) {
        return path.split(":")[1];
    }

    public interface UploadListener {
        void onResult(boolean success, int errorCode, String errorMessage);
    }

    private static final String[] ACCOUNT_COLUMNS = {"servername", "accesstoken", "accesssecret", "user_id", "refreshtoken", "unique_id"};

    @Override
    public String getName() {
        return "cloud";
    }

    /** Makes the table of the drives' accounts, then joins the home screen. */
    @Override
    public boolean loadModule() {
        ArrayList<DatabaseHelper.Column> columns = new ArrayList<>();
        for (String column : ACCOUNT_COLUMNS) {
            columns.add(new DatabaseHelper.Column(column, "TEXT"));
        }
        AppContext.getInstance().getDatabase().createTable("cloudserver", columns);
        return super.loadModule();
    }

    @Override
    protected String getRootPath() {
        return ROOT_PATH;
    }

    /** The drive's row of cloudserver, or null. */
    @Override
    public CloudAccount getAccount(CloudProvider provider) {
        Cursor row = AppContext.getInstance().getDatabase().query("cloudserver", null, "servername = ?", new String[]{provider.getName()}, null, null, null);
        try {
            if (!row.moveToFirst()) {
                return null;
            }
            CloudAccount account = new CloudAccount();
            account.provider = provider;
            account.token = account.accessToken = row.getString(row.getColumnIndexOrThrow("accesstoken"));
            account.accessSecret = row.getString(row.getColumnIndexOrThrow("accesssecret"));
            account.userId = account.userName = row.getString(row.getColumnIndexOrThrow("user_id"));
            account.refreshToken = row.getString(row.getColumnIndexOrThrow("refreshtoken"));
            account.uniqueId = row.getString(row.getColumnIndexOrThrow("unique_id"));
            return account;
        } finally {
            row.close();
        }
    }

    /** A drive signed in with the app's account (the account service's drive): its row of cloudserver holds that account. */
    @Override
    protected void keepAccount(CloudProvider provider) {
        ContentValues values = new ContentValues();
        values.put("servername", provider.getName());
        values.put("accesstoken", AccountManager.getInstance().getAccessToken());
        values.put("user_id", AccountManager.getInstance().getUserId());
        AppContext.getInstance().getDatabase().insert("cloudserver", values);
    }

    /** Fetches the remote file into localPath; 0 when it is there. */
    public int loadFile(CloudAccount account, HM_CloudFileItem item, String localPath, int offset, CloudProvider.CloudContext context) {
        return fetch(getAccount(account.provider), item.path, localPath);
    }

    /** The local copy of the drive's document is fetched anew (a request task); the callback hears whether it is there. */
    public void prepareDocument(DocumentSource source, DM_Event.EventCallback callback) {
        CloudAccount account = getCopyAccount(source.title);
        if (account == null) {
            resultHandler(callback).sendEmptyMessage(8);
            return;
        }
        CloudRequestTask task = new CloudRequestTask(2, account.provider.getName(), source.title, getRemotePath(source.title),
                null, null, 0, account.accessToken, account.accessSecret, account.userId, account.sessionKey, account.eTag, 0);
        task.setCallbacks(resultHandler(callback), null);
        AppContext.getInstance().getThreadManager().executeTask(task);
    }

    public void syncDocument(DM_Document document, DM_Event.EventCallback callback) {
        sync(document, callback);
    }

    /** Uploads the local files to one of the module's drives; the listener hears how it went. */
    public void upload(Activity activity, List<FileItem> files, final UploadListener listener) {
        uploadFiles(activity, files, new OnResultListener<Integer, Void, Void>() {
            @Override
            public void onResult(boolean success, Integer code, Void unused, Void none) {
                listener.onResult(success, code, null);
            }
        });
    }
}
