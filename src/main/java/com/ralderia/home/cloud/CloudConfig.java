package com.ralderia.home.cloud;

import android.app.Activity;

import com.ralderia.app.util.AppFileUtil;
import com.ralderia.doc.DocumentSource;
import com.ralderia.doc.model.DM_Event;
import com.ralderia.doc.model.DM_Document;
import com.ralderia.view.filebrowser.adapter.FileItem;

import java.util.List;

/** The cloud-drive module ("foxit_cloud"): its documents are fetched before and synced after reading. */
public abstract class CloudConfig extends CloudModule {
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

    /** Fetches the remote file into localPath; 0 when it is there. */
    public abstract int loadRemoteFile(CloudAccount account, HM_CloudFileItem item, String localPath, int offset, CloudProvider.CloudContext context);

    public abstract void prepareDocument(DocumentSource source, DM_Event.EventCallback callback);

    public abstract void syncDocument(DM_Document document, DM_Event.EventCallback callback);

    /** Uploads the local files to the drive; the callback hears how it went. */
    public abstract void upload(Activity activity, List<FileItem> files, UploadCallback callback);
}
