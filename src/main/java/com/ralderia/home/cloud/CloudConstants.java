package com.ralderia.home.cloud;

import com.ralderia.app.AppModule;
import com.ralderia.doc.DocumentSource;
import com.ralderia.doc.model.DM_Event;
import com.ralderia.doc.model.DM_Document;

/** The other cloud module ("cloud"): its documents are fetched before and synced after reading. */
public interface CloudConstants extends AppModule {
    void prepareDocument(DocumentSource source, DM_Event.EventCallback callback);

    void syncDocument(DM_Document document, DM_Event.EventCallback callback);
}
