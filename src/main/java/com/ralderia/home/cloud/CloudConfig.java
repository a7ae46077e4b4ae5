package com.ralderia.home.cloud;

import android.app.Activity;

import com.ralderia.app.AppContext;
import com.ralderia.app.common.OnResultListener;
import com.ralderia.app.util.AppFileUtil;
import com.ralderia.app.util.CommonUtil;
import com.ralderia.doc.DocumentSource;
import com.ralderia.doc.model.DM_Event;
import com.ralderia.doc.model.DM_Document;
import com.ralderia.module.connectpdf.account.AccountManager;
import com.ralderia.view.filebrowser.adapter.FileItem;

import java.util.List;

/**
 * The cloud-drive module of a registered account: its drive (the account service's
 * "全部文件") is signed in while the account holds a CMIS token; its documents are fetched before
 * and synced after reading.
 */
public class CloudConfig extends CloudModule {
    /** The local folder this drive's files are kept in (under "Tmp/全部文件/" while read, as the reader expects). */
    public static final String ROOT_PATH = AppFileUtil.getSDPath() + "/Foxit/FxNet cloud/";
    public static final String BASE_DIR = ROOT_PATH;
    public static final String rootDir = ROOT_PATH;
    /** The last upload's error, as the server put it. */
    public static String errorMessage = "";

    public interface UploadCallback {
        void onUploadFinished(boolean success, int errorCode, String errorMessage);
    }

    /** The account part of a cloud reading path "1:&lt;provider&gt;:&lt;user&gt;:...". */
    public static String getAccountFromPath(String path) {
        return path.split(":")[2];
    }

    @Override
    public String getName() {
        return "foxit_cloud";
    }

    @Override
    protected String getRootPath() {
        return ROOT_PATH;
    }

    /** The app's account, when it holds a CMIS token: its id is the drive's user. */
    @Override
    public CloudAccount getAccount(CloudProvider provider) {
        AccountManager accounts = AccountManager.getInstance();
        if (CommonUtil.isEmpty(accounts.getCmisToken())) {
            return null;
        }
        CloudAccount account = new CloudAccount();
        account.provider = provider;
        account.token = account.accessToken = accounts.getCmisToken();
        account.userId = account.userName = accounts.getAccountId();
        return account;
    }

    /** Fetches the remote file into localPath; 0 when it is there. */
    public int loadRemoteFile(CloudAccount account, HM_CloudFileItem item, String localPath, int offset, CloudProvider.CloudContext context) {
        return fetch(getAccount(account.provider), item.path, localPath);
    }

    /** The local copy of the drive's document is fetched anew (a transfer task); the callback hears whether it is there. */
    public void prepareDocument(DocumentSource source, DM_Event.EventCallback callback) {
        CloudAccount account = getCopyAccount(source.title);
        if (account == null) {
            resultHandler(callback).sendEmptyMessage(8);
            return;
        }
        CloudTransferTask task = new CloudTransferTask(2, account.provider.getName(), source.title, getRemotePath(source.title),
                null, null, 0, account.accessToken, account.accessSecret, account.userId, account.sessionKey, account.eTag, 0);
        task.setCallbacks(resultHandler(callback), null);
        AppContext.getInstance().getThreadManager().executeTask(task);
    }

    public void syncDocument(DM_Document document, DM_Event.EventCallback callback) {
        sync(document, callback);
    }

    /** Uploads the local files to the drive; the callback hears how it went. */
    public void upload(Activity activity, List<FileItem> files, final UploadCallback callback) {
        uploadFiles(activity, files, new OnResultListener<Integer, Void, Void>() {
            @Override
            public void onResult(boolean success, Integer code, Void unused, Void none) {
                callback.onUploadFinished(success, code, errorMessage);
            }
        });
    }
}
