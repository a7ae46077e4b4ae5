package com.ralderia.home.cloud;

import android.app.Activity;

import com.ralderia.app.util.AppFileUtil;
import com.ralderia.doc.DocumentSource;
import com.ralderia.doc.model.DM_Event;
import com.ralderia.doc.model.DM_Document;
import com.ralderia.view.filebrowser.adapter.FileItem;

import java.util.List;

/** The other cloud module ("cloud"): its documents are fetched before and synced after reading. */
public abstract class CloudConstants extends CloudModule {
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

    /** Fetches the remote file into localPath; 0 when it is there. */
    public abstract int loadFile(CloudAccount account, HM_CloudFileItem item, String localPath, int offset, CloudProvider.CloudContext context);
    public interface UploadListener {
        void onResult(boolean success, int errorCode, String errorMessage);
    }

    public abstract void prepareDocument(DocumentSource source, DM_Event.EventCallback callback);

    public abstract void syncDocument(DM_Document document, DM_Event.EventCallback callback);

    /** Uploads the local files to one of the module's drives; the listener hears how it went. */
    public abstract void upload(Activity activity, List<FileItem> files, UploadListener listener);
}
