package com.lorronor.mobile.scanning;

import com.pellenia.android.appframework.BitmapWithMetadata;
import com.pellenia.android.appframework.Document;
import com.pellenia.android.appframework.DocumentManager;
import com.pellenia.android.appframework.DocumentManagerListener;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The default implementation of the Document Session Manager.
 */
@SuppressWarnings("unused")
public class DocumentSessionManagerImpl implements DocumentSessionManager, DocumentManagerListener {
	
	/**
	 * Maps a session ID and an optional document name to a softly referenced session. sessionRef
	 * starts out empty, so get() returns null until a session is attached.
	 */
	private class SessionEntry {
		private String documentName;
		private int sessionId;
		private Reference<DefaultDocumentSession> sessionRef;

		public SessionEntry() {
			// IDs come from one counter per manager, starting at 0, so no two entries share an ID.
			sessionId = nextSessionId.getAndIncrement();
			sessionRef = new SoftReference<DefaultDocumentSession>(null);
		}
	}

	private static final String TAG = DocumentSessionManagerImpl.class.getSimpleName();

	private static DocumentSessionManager instance;

	private final List<SessionEntry> sessions;

	private final AtomicInteger nextSessionId;

	private DocumentSessionManagerImpl() {
		sessions = new ArrayList<SessionEntry>();
		nextSessionId = new AtomicInteger();

		DocumentManager.get().addDocumentManagerListener(this);
	}

	/**
	 * Created on first use; the constructor also registers the instance as a DocumentManager
	 * listener.
	 */
	public static DocumentSessionManager getInstance() {
		if (null == instance) {
			instance = new DocumentSessionManagerImpl();
		}
		return instance;
	}

	private SessionEntry findRecordBySession(DefaultDocumentSession session) {
		for (SessionEntry r : sessions) {
			if (r.sessionRef.get() == session) {
				return r;
		}
	}
		return null;
	}

	/**
	 * Matches by document name only. Entries whose name was cleared never match, because
	 * equals(null) is false.
	 */
	private SessionEntry findRecordByDocument(Document document) {
		String name = document.getDocumentName();
		for (SessionEntry r : sessions) {
			if (name.equals(r.documentName)) {
				return r;
		}
	}
		return null;
	}
	
	/**
	 * Looks up the session with the given ID. Sessions are only softly referenced,
	 * so a session for a known ID may no longer be available.
	 * 
	 * @throws InvalidParameterException if no live session has the given ID
	 */
	public DocumentEditingSession findSessionById(int sessionId) {
		DocumentEditingSession session = null;
		for (SessionEntry s : sessions) {
			if (s.sessionId == sessionId) {
				session = s.sessionRef.get();
				break;
			}
		}
		if (null == session) {
			throw new InvalidParameterException("SessionId unknown!");
		}
		return session;
	}

	@Override
	public void cancelLoading(Document document) {
		SessionEntry record = findRecordByDocument(document);

		if (null == record) {
			throw new InvalidParameterException("invalid input document");
		}

		// The session may already have been collected; in that case there is nothing to cancel.
		DefaultDocumentSession session = record.sessionRef.get();
		if (null != session) {
			session.cancelLoading();
		}

		// Unlinks the record so the next viewing request for this document creates a fresh
		// session.
		record.documentName = null;
	}
	
	@Override
	public DocumentEditingSession createSession() {
		DefaultDocumentSession session = DefaultDocumentSession.createNewSession2();

		SessionEntry record = new SessionEntry();
		record.sessionRef = new SoftReference<DefaultDocumentSession>(session);
		sessions.add(record);

		return session;
	}

	@Override
	public DocumentEditingSession getEditingSession(DocumentSession viewingSession) {
		if (null == viewingSession) {
			throw new InvalidParameterException("invalid input session");
		}

		DefaultDocumentSession sourceSession = (DefaultDocumentSession)viewingSession;
		// The record and its ID exist before the editing session is created; until the session is
		// attached below, the record's reference is empty.
		SessionEntry record = new SessionEntry();
		sessions.add(record);

		DefaultDocumentSession session = DefaultDocumentSession.createEditingSessionFrom(sourceSession);
		// A copy of the map, so adding or removing pages here does not change the viewing
		// session's cache. The SoftReferences and bitmaps themselves are shared.
		session.setPageCache(new HashMap<Integer, Reference<BitmapWithMetadata>>(sourceSession.getPageCache()));
		record.sessionRef = new SoftReference<DefaultDocumentSession>(session);

		return session;
	}
	
	@Override
	public DocumentSession getSessionForId(int sessionId) {
		return findSessionById(sessionId);
	}

	@Override
	public int getSessionId(DocumentSession session) {
		SessionEntry record = findRecordBySession((DefaultDocumentSession)session);
		if (null == record) {
			throw new InvalidParameterException("unknown session");
		}
		return record.sessionId;
	}

	/**
	 * Opens a viewing session for the given Document. Note that when a session is
	 * found for the document, progressListener's onFinishedAction method is called immediately
	 * <em>from the calling thread</em>.
	 */
	@Override
	public DocumentSession getViewingSessionForDocument(Document document, ProgressListener progressListener) {
		SessionEntry record = findRecordByDocument(document);
		if (null == record) {
			record = new SessionEntry();
			record.documentName = document.getDocumentName();
			sessions.add(record);
		}

		// An existing record can still lose its session to the collector; a new one is then
		// created and loaded, and the listener is notified through the asynchronous path.
		DefaultDocumentSession session = record.sessionRef.get();
		if (null == session) {
			session = DefaultDocumentSession.createEditingSession2();
			session.openDocument(document, progressListener);
			record.sessionRef = new SoftReference<DefaultDocumentSession>(session);
		} else if (null != progressListener) {
			progressListener.onFinishedAction(session, document);
		}
		return session;
	}

	@Override
	public void onDocumentAdded(Document document) { /* do nothing */ }

	@Override
	public void onDocumentRemoved(Document document) {
		SessionEntry record = findRecordByDocument(document);
		if (null != record) {
			/*
			 * The removed document can no longer be matched by name,
			 * so the record is unlinked from it.
			 */
			record.documentName = null;
		}
	}

	@Override
	public void onDocumentUpdated(Document document) { /* do nothing */ }

	@Override
	public void onThumbnailGenerated(Document document) { /* do nothing*/ }

	@Override
	public void saveSessionAsDocument(DocumentSession session, String filePath,
			Document.DocumentType documentType, DocumentSessionManager.ProgressListener progressListener) {
		SessionEntry record = findRecordBySession((DefaultDocumentSession)session);
		if (null == record) {
			throw new InvalidParameterException("unknown session");
		}

		DefaultDocumentSession mySession = (DefaultDocumentSession)session;
		switch (documentType) {
		// Both image types are written with saveAsImages, which takes filePath as a folder path.
		case Image:
		case ImageSeries:
			mySession.saveAsImages(filePath, progressListener);
			break;
		case PDF:
			mySession.saveAsPdf(filePath, progressListener);
			break;
		default:
			throw new InvalidParameterException("unsupported document type");
		}
	}
}
