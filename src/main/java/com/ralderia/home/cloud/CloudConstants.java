package com.ralderia.home.cloud;

import android.app.Activity;

import com.ralderia.doc.DocumentSource;
import com.ralderia.doc.model.DM_Event;
import com.ralderia.doc.model.DM_Document;
import com.ralderia.view.filebrowser.adapter.FileItem;

import java.util.List;

/** The other cloud module ("cloud"): its documents are fetched before and synced after reading. */
public abstract class CloudConstants extends CloudModule {
    public interface UploadListener {
        void onResult(boolean success, int errorCode, String errorMessage);
    }

    public abstract void prepareDocument(DocumentSource source, DM_Event.EventCallback callback);

    public abstract void syncDocument(DM_Document document, DM_Event.EventCallback callback);

    /** Uploads the local files to one of the module's drives; the listener hears how it went. */
    public abstract void upload(Activity activity, List<FileItem> files, UploadListener listener);
}
