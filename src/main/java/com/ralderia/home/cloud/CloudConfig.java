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
    /** The local folder the cloud drives' files are kept in (under "Tmp/" while read). */
    public static final String ROOT_PATH = AppFileUtil.getSDPath() + "/AppDocs/Net cloud/";
    public static final String BASE_DIR = ROOT_PATH;
    public static final String rootDir = ROOT_PATH;
    /** The last upload's error, as the server put it. */
    public static String errorMessage = "";

    public interface UploadCallback {
        void onUploadFinished(boolean success, int errorCode, String errorMessage);
    }

    public abstract void prepareDocument(DocumentSource source, DM_Event.EventCallback callback);

    public abstract void syncDocument(DM_Document document, DM_Event.EventCallback callback);

    /** Uploads the local files to the drive; the callback hears how it went. */
    public abstract void upload(Activity activity, List<FileItem> files, UploadCallback callback);
}
