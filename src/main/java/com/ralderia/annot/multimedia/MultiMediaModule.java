/*
 * Plugs the multimedia annotation support into the app. loadModule creates a
 * MultiMediaAnnotHandler, registers a document listener and then registers the handler with the
 * annot manager. unloadModule removes the listener, unregisters the handler's lifecycle listener
 * and unregisters the handler. Each time a document opens, the handler's temp media folder is
 * cleared.
 */
package com.ralderia.annot.multimedia;

import android.content.Context;

import com.ralderia.app.AppContext;
import com.ralderia.app.AppModule;
import com.ralderia.app.listener.DocumentListener;
import com.ralderia.app.listener.DocumentStateAdapter;
import com.ralderia.doc.DocumentSource;
import com.ralderia.doc.model.DM_Document;
import com.ralderia.read.ReaderManager;

public class MultiMediaModule implements AppModule {

	private Context context;
	private MultiMediaAnnotHandler annotHandler;
	protected ReaderManager reader;
	private DocumentListener documentListener = new DocumentStateAdapter(){

		@Override
		public void onDocumentAction(DocumentSource source) {}

		@Override
		public void onDocumentOpened(DM_Document doc, int pageCount,int flags) {
			// Clearing on every open removes the media extracted for the previous document before
			// any new extraction.
			annotHandler.clearTempFiles();
		}

		@Override
		public void onDocumentClosing(DM_Document doc) {
		}

		@Override
		public void onDocumentRangeRemoved(DM_Document doc, int reason, int flags) {}
	};

	@Override
	public String getName() {
		return "MultiMeidaModule";
	}

	@Override
	public boolean loadModule() {
		context = AppContext.getInstance().getApplicationContext();
		reader = AppContext.getInstance().getReader();
		// The handler must be created before the listener is added, since onDocumentOpened calls
		// it without a null check.
		annotHandler = new MultiMediaAnnotHandler();
		AppContext.getInstance().getDocEventManager().addDocumentStateListener(documentListener);
		reader.getAnnotManager().registerAnnotHandler(annotHandler);
		return true;
	}

	@Override
	public boolean unloadModule() {
		AppContext.getInstance().getDocEventManager().removeDocumentStateListener(documentListener);
		annotHandler.unregisterListener();
		reader.getAnnotManager().unregisterAnnotHandler(annotHandler);

		return true;
	}

}
