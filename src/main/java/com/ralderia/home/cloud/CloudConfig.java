package com.ralderia.home.cloud;

import com.ralderia.app.AppModule;
import com.ralderia.doc.DocumentSource;
import com.ralderia.doc.model.DM_Event;
import com.ralderia.doc.model.DM_Document;

/** The cloud-drive module ("foxit_cloud"): its documents are fetched before and synced after reading. */
public interface CloudConfig extends AppModule {
    void prepareDocument(DocumentSource source, DM_Event.EventCallback callback);

    void syncDocument(DM_Document document, DM_Event.EventCallback callback);
}
