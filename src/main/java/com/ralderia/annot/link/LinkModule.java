/*
 * Plugs a link annotation handler into the app. loadModule creates the handler, registers it with
 * the annotation manager and subscribes a document-state listener. unloadModule removes both,
 * using the same stored instances. The listener resets the handler whenever a document range is
 * removed.
 */
package com.ralderia.annot.link;

import com.ralderia.app.AppContext;
import com.ralderia.app.listener.DocumentStateAdapter;
import com.ralderia.app.AppModule;
import com.ralderia.doc.model.DM_Document;

public class LinkModule implements AppModule {
    private LinkAnnotHandler linkHandler;

    @Override // com.ralderia.app.AppModule
    public String getName() {
        return "LinkModule";
    }

    DocumentStateAdapter documentListener = new DocumentStateAdapter() {
        @Override
        public void onDocumentRangeRemoved(DM_Document document, int state, int errorCode) {
            // Relies on loadModule having run first, because linkHandler stays null until then.
            LinkModule.this.linkHandler.reset();
        }
    };

    @Override // com.ralderia.app.AppModule
    public boolean loadModule() {
        this.linkHandler = new LinkAnnotHandler();
        AppContext.getInstance().getDocumentManager().getAnnotManager().registerAnnotHandler(this.linkHandler);
        AppContext.getInstance().getDocumentEventManager().addDocumentStateListener(this.documentListener);
        return true;
    }

    @Override // com.ralderia.app.AppModule
    public boolean unloadModule() {
        // Passes the instances stored at load time, so the removals match exactly what loadModule
        // registered.
        AppContext.getInstance().getDocumentManager().getAnnotManager().unregisterAnnotHandler(this.linkHandler);
        AppContext.getInstance().getDocumentEventManager().removeDocumentStateListener(this.documentListener);
        return true;
    }
}
