/*
 * Central publish-subscribe hub: each listener kind has its own list, an add/remove pair for
 * subscribing, and notify methods that walk the list in registration order and call the matching
 * callback synchronously on the caller's thread. A self-reposting runnable on the environment
 * handler polls once a second and, once more than 5 s have passed since markInteraction, fires
 * inactivity and then idle listeners. notifyKeyDown and notifyPrepareOptionsMenu are the only
 * notify methods whose listener return values shape the result. notifyLifecycle is the only
 * dispatch that iterates over a copy of its list. No method synchronizes on the lists.
 */
package com.ralderia.app.listener;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.RectF;
import android.view.KeyEvent;

import com.ralderia.app.AppContext;
import com.ralderia.app.common.AppParams;
import com.ralderia.app.common.OnResultListener;
import com.ralderia.doc.DocumentSource;
import com.ralderia.doc.Tool;
import com.ralderia.doc.model.DM_Annot;
import com.ralderia.doc.model.DM_Document;
import com.ralderia.doc.model.DM_Page;
import com.ralderia.doc.model.DM_RectF;
import com.ralderia.doc.model.IDM_UndoItem;
import com.ralderia.module.sharedreview.ReviewListener;
import com.ralderia.view.event.ViewEvent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class AppEventDispatcher {
    /**
     * Subscribers to the coarse document events (open, save, close, dirty, switch); filled by
     * addDocumentStateListener and its registerListener alias.
     */
    ArrayList<DocumentListener> documentStateListeners = new ArrayList<>();
    ArrayList<AnnotListener> annotListeners = new ArrayList<>();
    ArrayList<UndoListener> undoListeners = new ArrayList<>();
    /**
     * This class offers no remove method for ready listeners, so once added they stay subscribed.
     */
    ArrayList<ReadyListener> readyListeners = new ArrayList<>();
    ArrayList<ScreenListener> screenListeners = new ArrayList<>();

    /**
     * Wall-clock milliseconds of the last markInteraction call. It starts at 0, so the first poll
     * one second after construction already sees a gap far above 5000 ms and notifies, unless
     * markInteraction ran first.
     */
    long lastInteractionTime;

    /**
     * Resets the inactivity clock; without calls on user input, the poll keeps firing. Example: if
     * marked at 10000 ms, a poll at 15000 sees a gap of exactly 5000, which is not greater, and
     * stays quiet; a poll at 15500 fires.
     */
    public void markInteraction() {
        lastInteractionTime = System.currentTimeMillis();
    }

    /**
     * Needs AppContext and its environment handler to exist already, since the first poll is
     * posted there. Field initializers, including inactivityChecker declared below, run before
     * this body, so the posted runnable is already set. Nothing in this class removes the
     * callback, so each instance starts its own endless one-second poll.
     */
    public AppEventDispatcher() {
        this.screenListeners = new ArrayList<>();
        AppContext.getInstance().getEnvironment().getHandler().postDelayed(inactivityChecker, 1000);
    }

    // Checks every second; notifies inactivity listeners, then idle listeners, after more than 5 s
    // without interaction.
    Runnable inactivityChecker = new Runnable() {
        @Override
        public void run() {
            long now = System.currentTimeMillis();
            // The comparison is strictly greater: a gap of 5000 ms does not count, 5001 does.
            if (now - lastInteractionTime > 5000) {
                // Both groups run synchronously on the handler's thread, inactivity listeners
                // first.
                notifyInactivity();
                notifyIdle();
            }
            // Reposted on every run whether or not it fired, so during a long idle period both
            // groups are notified once per second rather than once.
            AppContext.getInstance().getEnvironment().getHandler().postDelayed(AppEventDispatcher.this.inactivityChecker, 1000);
        }
    };

    /**
     * Unlike the other lists, these two refuse duplicates on add, and this class has no remove
     * method for either.
     */
    List<ResumeListener> resumeListeners = new ArrayList<>();
    List<InactivityListener> inactivityListeners = new ArrayList<>();

    public void addResumeListener(ResumeListener listener) {
        // contains compares with equals, so re-adding an equal listener is ignored and it still
        // gets one callback per event; the check is a linear scan.
        if (!resumeListeners.contains(listener)) {
            resumeListeners.add(listener);
        }
    }

    public void notifyResume() {
        for (ResumeListener l : resumeListeners) {
            l.onResume();
        }
    }

    public void addInactivityListener(InactivityListener listener) {
        if (!inactivityListeners.contains(listener)) {
            inactivityListeners.add(listener);
        }
    }

    public void notifyInactivity() {
        for (InactivityListener l : inactivityListeners) {
            l.onInactivity();
        }
    }

    /**
     * Targets of the activity-level notify methods below.
     */
    ArrayList<ActivityListener> activityListeners = new ArrayList<>();

    /**
     * Appends without a duplicate check, so adding the same listener twice doubles its callbacks;
     * the result is always true.
     */
    public boolean addActivityListener(ActivityListener l) {
        activityListeners.add(l);
        return true;
    }

    /**
     * ArrayList.remove drops only the first equal entry and does nothing if it is absent; true is
     * returned either way.
     */
    public boolean removeActivityListener(ActivityListener l) {
        activityListeners.remove(l);
        return true;
    }

    public void notifyUserInteraction(Activity activity) {
        // Iterates the live list: a listener that adds or removes activity listeners inside its
        // callback can make the iterator throw ConcurrentModificationException. The same holds for
        // every notify loop in this class except notifyLifecycle.
        for (ActivityListener l : activityListeners) {
            l.onUserInteraction(activity);
        }
    }

    public void notifyKeyboardChange(boolean visible, int height) {
        for (ActivityListener l : activityListeners) {
            l.onKeyboardChange(visible, height);
        }
    }

    /**
     * All listeners must agree: the first one returning false ends the loop, later listeners are
     * not asked, and false is returned. With no listeners, or when all return true, the result is
     * true.
     */
    public boolean notifyPrepareOptionsMenu(Activity activity) {
        for (ActivityListener l : activityListeners) {
            if (!l.onPrepareOptionsMenu(activity)) {
                return false;
            }
        }
        return true;
    }

    public void notifyLanguageChanged(Activity activity) {
        for (ActivityListener l : activityListeners) {
            l.onLanguageChanged(activity);
        }
    }

    /**
     * First taker wins: the first listener returning true consumes the key and later ones are
     * skipped. The result is false if the list is empty or no listener consumes the key.
     */
    public boolean notifyKeyDown(Activity activity, int keyCode, KeyEvent event) {
        for (ActivityListener l : activityListeners) {
            if (l.onKeyDown(activity, keyCode, event)) {
                return true;
            }
        }
        return false;
    }

    public void notifyConfigurationChanged(Activity activity, Configuration newConfig) {
        for (ActivityListener l : activityListeners) {
            l.onConfigurationChanged(activity, newConfig);
        }
    }

    public void notifyActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        for (ActivityListener l : activityListeners) {
            l.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    ArrayList<LifecycleListener> lifecycleListeners = new ArrayList<>();

    public void addLifecycleListener(LifecycleListener l) {
        lifecycleListeners.add(l);
    }

    public void removeLifecycleListener(LifecycleListener l) {
        lifecycleListeners.remove(l);
    }

    /** Fired by AppActivityManager for each activity; event is one of the LifecycleListener callbacks. */
    public void notifyLifecycle(String event, Activity activity, android.os.Bundle state) {
        // Copying the list first lets a listener add or remove lifecycle listeners during its
        // callback without disturbing this loop; such changes take effect from the next event.
        for (LifecycleListener l : new ArrayList<>(lifecycleListeners)) {
            // A switch on String compares with equals; a null event throws NullPointerException
            // before any case is tried.
            switch (event) {
                case "created": l.onCreated(activity, state); break;
                case "started": l.onStarted(activity); break;
                case "resumed": l.onResumed(activity); break;
                case "paused": l.onPaused(activity); break;
                case "stopped": l.onStopped(activity); break;
                case "destroyed": l.onDestroyed(activity); break;
                // Any string outside the six names, including a misspelling, is delivered as
                // onRestarted.
                default: l.onRestarted(activity); break;
            }
        }
    }
    /**
     * Subscribers to the fine-grained page, annotation and view events, fed by the
     * DocumentListener2 notify methods further down.
     */
    ArrayList<DocumentListener2> documentListeners = new ArrayList<>();
    ArrayList<IdleListener> idleListeners = new ArrayList<>();
    ArrayList<PermissionListener> permissionListeners = new ArrayList<>();

    /**
     * docChangeListeners is declared further down, but its initializer runs at construction like
     * every field initializer, so the list exists before this can be called.
     */
    public void addDocChangeListener(AnnotChangeListener l) {
        docChangeListeners.add(l);
    }

    public void removeDocChangeListener(AnnotChangeListener l) {
        docChangeListeners.remove(l);
    }

    /**
     * Passes both the previous and the new Tool to every listener, in registration order.
     */
    public void notifyDocChange(Tool oldTool, Tool newTool) {
        for (AnnotChangeListener l : docChangeListeners) {
            l.onDocChange(oldTool, newTool);
        }
    }

    public void addDocumentStateListener(DocumentListener l) {
        documentStateListeners.add(l);
    }

    public void removeDocumentStateListener(DocumentListener l) {
        documentStateListeners.remove(l);
    }

    /** add/removeDocumentStateListener under the names the e-mail review uses. */
    public void registerListener(DocumentListener l) {
        addDocumentStateListener(l);
    }

    public void unregisterListener(DocumentListener l) {
        removeDocumentStateListener(l);
    }

    public void notifyDocumentAction(DocumentSource source) {
        for (DocumentListener l : documentStateListeners) {
            l.onDocumentAction(source);
        }
    }

    public void notifyDocumentRange(DM_Document dm_Document, int startIndex, int endIndex) {
        for (DocumentListener l : documentStateListeners) {
            l.onDocumentRange(dm_Document, startIndex, endIndex);
        }
    }

    public void notifyDocumentOpened(DM_Document dm_Document, int nLoadResult, int nDocResult) {
        for (DocumentListener l : documentStateListeners) {
            l.onDocumentOpened(dm_Document, nLoadResult, nDocResult);
        }
    }

    public void notifyDocumentRangeRemoved(DM_Document dm_Document, int startIndex, int endIndex) {
        for (DocumentListener l : documentStateListeners) {
            l.onDocumentRangeRemoved(dm_Document, startIndex, endIndex);
        }
    }

    public void notifyDocumentActionRange(DocumentSource source, int errorCode, int errorDetail) {
        for (DocumentListener l : documentStateListeners) {
            l.onDocumentActionRange(source, errorCode, errorDetail);
        }
    }

    public void notifyDocumentClosing(DM_Document dm_Document) {
        for (DocumentListener l : documentStateListeners) {
            l.onDocumentClosing(dm_Document);
        }
    }

    public void notifyDocumentSaving(DM_Document dm_Document) {
        for (DocumentListener l : documentStateListeners) {
            l.onDocumentSaving(dm_Document);
        }
    }

    public void notifyDocumentSaved(DM_Document dm_Document, int code) {
        for (DocumentListener l : documentStateListeners) {
            l.onDocumentSaved(dm_Document, code);
        }
    }

    public void notifyDocumentDirty(DM_Document dm_Document) {
        for (DocumentListener l : documentStateListeners) {
            l.onDocumentDirty(dm_Document);
        }
    }

    public void notifyDocumentPage(DM_Document dm_Document, int pageIndex) {
        for (DocumentListener l : documentStateListeners) {
            l.onDocumentPage(dm_Document, pageIndex);
        }
    }

    public void notifyDocumentReady(DM_Document dm_Document) {
        for (DocumentListener l : documentStateListeners) {
            l.onDocumentReady(dm_Document);
        }
    }

    public void notifyDocumentPagesLoaded(DM_Document dm_Document, int value) {
        for (DocumentListener l : documentStateListeners) {
            // The range is computed for each listener from the current page count: a 12-page
            // document gives 0..11 and an empty one 0..-1. A null document throws
            // NullPointerException at the first listener; with no listeners it is never touched.
            l.onDocumentPagesLoaded(dm_Document, 0, dm_Document.getPageCount() - 1, value);
        }
    }

    public void notifyDocumentPageEvent(DM_Document dm_Document, int pageIndex) {
        for (DocumentListener l : documentStateListeners) {
            l.onDocumentPageEvent(dm_Document, pageIndex);
        }
    }

    public void notifyDocumentSwitched(DM_Document dm_Document) {
        for (DocumentListener l : documentStateListeners) {
            l.onDocumentSwitched(dm_Document);
        }
    }

    public void addAnnotListener(AnnotListener l) {
        annotListeners.add(l);
    }

    public void removeAnnotListener(AnnotListener l) {
        annotListeners.remove(l);
    }

    /** addAnnotListener under the name the shared review uses. */
    public void registerListener(AnnotListener l) {
        addAnnotListener(l);
    }

    /** Selects the annotation (null: none) in the reader's document, if one is open. */
    public void selectAnnot(DM_Annot annot, boolean notifyHandler) {
        // Reaches the reader's current view through the global AppContext; only the final document
        // is null-checked, so the manager and view must already exist.
        DM_Document document = com.ralderia.app.AppContext.getInstance().getReaderManager().getDocView().getDocument();
        if (document != null) {
            // notifyHandler is passed unchanged to DM_Document.setCurrentAnnot.
            document.setCurrentAnnot(annot, notifyHandler);
        }
    }

    /**
     * These go only to annotListeners; DocumentListener2 subscribers hear about annotations
     * through notifyDocumentAnnot and notifyAnnotsCleared instead.
     */
    public void notifyAnnotAdded(DM_Page dm_page, DM_Annot annot, AppParams params) {
        for (AnnotListener l : annotListeners) {
            l.onAnnotAdded(dm_page, annot, params);
        }
    }

    public void notifyAnnotRemoved(DM_Page dm_page, DM_Annot annot, AppParams params) {
        for (AnnotListener l : annotListeners) {
            l.onAnnotRemoved(dm_page, annot, params);
        }
    }

    public void notifyAnnotModified(DM_Page dm_page, DM_Annot annot, AppParams params) {
        for (AnnotListener l : annotListeners) {
            l.onAnnotModified(dm_page, annot, params);
        }
    }

    public void notifyAnnotReplaced(DM_Annot old, DM_Annot newAnnot) {
        for (AnnotListener l : annotListeners) {
            l.onAnnotReplaced(old, newAnnot);
        }
    }

    public void addUndoListener(UndoListener l) {
        undoListeners.add(l);
    }

    public void removeUndoListener(UndoListener l) {
        undoListeners.remove(l);
    }

    /**
     * Plain fan-out: this class keeps no undo state, so listeners see undo events only in the
     * order callers send them.
     */
    public void notifyUndoPush(DM_Document dm_Document, IDM_UndoItem undoItem) {
        for (UndoListener l : undoListeners) {
            l.onUndoPush(dm_Document, undoItem);
        }
    }

    public void notifyUndoPop(DM_Document dm_Document, IDM_UndoItem undoItem) {
        for (UndoListener l : undoListeners) {
            l.onUndoPop(dm_Document, undoItem);
        }
    }

    public void notifyUndoCommit(DM_Document dm_Document, IDM_UndoItem undoItem) {
        for (UndoListener l : undoListeners) {
            l.onUndoCommit(dm_Document, undoItem);
        }
    }

    public void notifyRedoPush(DM_Document dm_Document, IDM_UndoItem undoItem) {
        for (UndoListener l : undoListeners) {
            l.onRedoPush(dm_Document, undoItem);
        }
    }

    public void notifyUndoClear(DM_Document dm_Document, IDM_UndoItem undoItem) {
        for (UndoListener l : undoListeners) {
            l.onUndoClear(dm_Document, undoItem);
        }
    }

    public void notifyUndoRestore(DM_Document dm_Document, IDM_UndoItem undoItem) {
        for (UndoListener l : undoListeners) {
            l.onUndoRestore(dm_Document, undoItem);
        }
    }

    /**
     * Carries only the document, unlike the item-bearing undo events above.
     */
    public void notifyUndoBegin(DM_Document dm_Document) {
        for (UndoListener l : undoListeners) {
            l.onUndoBegin(dm_Document);
        }
    }

    public void notifyUndoEnd(DM_Document dm_Document) {
        for (UndoListener l : undoListeners) {
            l.onUndoEnd(dm_Document);
        }
    }

    public boolean addIdleListener(IdleListener l) {
        idleListeners.add(l);
        return true;
    }

    public boolean removeIdleListener(IdleListener l) {
        idleListeners.remove(l);
        return true;
    }

    /**
     * Called by inactivityChecker right after notifyInactivity, and also public for direct calls.
     */
    public void notifyIdle() {
        for (IdleListener l : idleListeners) {
            l.onIdle();
        }
    }

    /**
     * Targets of the notifyJson methods and notifyResultRequested.
     */
    ArrayList<JsonListener> jsonListeners = new ArrayList<>();

    public boolean addPermissionListener(PermissionListener listener) {
        permissionListeners.add(listener);
        return true;
    }

    public boolean removePermissionListener(PermissionListener listener) {
        permissionListeners.remove(listener);
        return true;
    }

    /**
     * Adds to documentListeners, the DocumentListener2 list, which is separate from the list
     * behind addDocumentStateListener.
     */
    public boolean addDocumentListener(DocumentListener2 listener) {
        documentListeners.add(listener);
        return true;
    }

    public boolean removeDocumentListener(DocumentListener2 listener) {
        documentListeners.remove(listener);
        return true;
    }

    /**
     * Subscribers to notifyDocChange.
     */
    ArrayList<AnnotChangeListener> docChangeListeners = new ArrayList<>();

    /**
     * Delivered as onPageRangeChanged. Several notify methods in this group call a callback with a
     * different name, so match them by the call, not by the method name.
     */
    public void notifyDocumentPagesChanged(DM_Document doc, int startIndex, int endIndex) {
        for (DocumentListener2 l : documentListeners) {
            l.onPageRangeChanged(doc, startIndex, endIndex);
        }
    }

    public void notifyDocumentNamed(DM_Document doc, String fileName, int state) {
        for (DocumentListener2 l : documentListeners) {
            l.onDocumentNamed(doc, fileName, state);
        }
    }

    public void notifyDocumentPagesMoved(DM_Document doc, int startIndex, int endIndex) {
        for (DocumentListener2 l : documentListeners) {
            l.onPagesMoved(doc, startIndex, endIndex);
        }
    }

    public void notifyPageRectChanged(DM_Document doc, int pageIndex, DM_RectF rect) {
        for (DocumentListener2 l : documentListeners) {
            l.onPageRectChanged(doc, pageIndex, rect);
        }
    }

    public void notifyPageInserted(DM_Document doc, DM_Page page) {
        for (DocumentListener2 l : documentListeners) {
            l.onPageInserted(doc, page);
        }
    }

    public void notifyDocumentPathChanged(DM_Document doc, String path) {
        for (DocumentListener2 l : documentListeners) {
            l.onDocumentPathChanged(doc, path);
        }
    }

    public void notifyDocumentDetached(DM_Document doc) {
        for (DocumentListener2 l : documentListeners) {
            l.onDocumentDetached(doc);
        }
    }

    public void notifyDocumentAttached(DM_Document doc) {
        for (DocumentListener2 l : documentListeners) {
            l.onDocumentAttached(doc);
        }
    }

    public void notifyDocumentModified(DM_Document doc, boolean modified) {
        for (DocumentListener2 l : documentListeners) {
            l.onDocumentModified(doc, modified);
        }
    }

    /**
     * Delivered as onPageIndexChanged.
     */
    public void notifyDocumentPageChanged(DM_Document doc, int pageIndex) {
        for (DocumentListener2 l : documentListeners) {
            l.onPageIndexChanged(doc, pageIndex);
        }
    }

    public void notifyPageStateChanged(DM_Document doc, int pageIndex, boolean isVisible, boolean isCurrent) {
        for (DocumentListener2 l : documentListeners) {
            l.onPageStateChanged(doc, pageIndex, isVisible, isCurrent);
        }
    }

    /**
     * Delivered as onDocumentLoaded.
     */
    public void notifyDocumentBegin(DM_Document doc) {
        for (DocumentListener2 l : documentListeners) {
            l.onDocumentLoaded(doc);
        }
    }

    public void notifyDocumentMetaChanged(DM_Document doc, String key, String value) {
        for (DocumentListener2 l : documentListeners) {
            l.onDocumentMetaChanged(doc, key, value);
        }
    }

    public void notifyPageDeleted(DM_Document doc, int pageIndex) {
        for (DocumentListener2 l : documentListeners) {
            l.onPageDeleted(doc, pageIndex);
        }
    }

    public void notifyPagesRemoved(DM_Document doc, int startIndex, int endIndex) {
        for (DocumentListener2 l : documentListeners) {
            l.onPagesRemoved(doc, startIndex, endIndex);
        }
    }

    public void notifyPageRegionChanged(DM_Document doc, int pageIndex, RectF rect) {
        for (DocumentListener2 l : documentListeners) {
            l.onPageRegionChanged(doc, pageIndex, rect);
        }
    }

    public void notifyPageRegionUpdated(DM_Document doc, int pageIndex, RectF rect, int type) {
        for (DocumentListener2 l : documentListeners) {
            l.onPageRegionUpdated(doc, pageIndex, rect, type);
        }
    }

    public void notifyPageRangeShifted(DM_Document doc, int startIndex, int endIndex) {
        for (DocumentListener2 l : documentListeners) {
            l.onPageRangeShifted(doc, startIndex, endIndex);
        }
    }

    /**
     * Delivered as onAnnotChanged.
     */
    public void notifyDocumentAnnot(DM_Document doc, DM_Annot annot) {
        for (DocumentListener2 l : documentListeners) {
            l.onAnnotChanged(doc, annot);
        }
    }

    public void notifyAnnotsCleared(DM_Document doc) {
        for (DocumentListener2 l : documentListeners) {
            l.onAnnotsCleared(doc);
        }
    }

    public void notifyDocumentPageCropped(DM_Document doc, int pageIndex) {
        for (DocumentListener2 l : documentListeners) {
            l.onPageCropped(doc, pageIndex);
        }
    }

    public void notifyDocumentReflowed(DM_Document doc) {
        for (DocumentListener2 l : documentListeners) {
            l.onDocumentReflowed(doc);
        }
    }

    public void notifyDocumentSelectionChanged(DM_Document doc, boolean active) {
        for (DocumentListener2 l : documentListeners) {
            l.onDocumentSelectionChanged(doc, active);
        }
    }

    public void notifyDocumentUndone(DM_Document doc) {
        for (DocumentListener2 l : documentListeners) {
            l.onDocumentUndone(doc);
        }
    }

    public void notifyDocumentRedone(DM_Document doc) {
        for (DocumentListener2 l : documentListeners) {
            l.onDocumentRedone(doc);
        }
    }

    public void notifyDocumentRefreshed(DM_Document doc) {
        for (DocumentListener2 l : documentListeners) {
            l.onDocumentRefreshed(doc);
        }
    }

    /**
     * The only DocumentListener2 event that carries no document argument.
     */
    public void notifyViewEvent(ViewEvent event) {
        for (DocumentListener2 l : documentListeners) {
            l.onViewEvent(event);
        }
    }

    /**
     * Subscribers for page navigation, read only by notifyPageNav and notifyPageNavEnd.
     */
    ArrayList<PageListener> pageListeners = new ArrayList<>();

    public boolean addPageListener(PageListener listener) {
        pageListeners.add(listener);
        return true;
    }

    public boolean removePageListener(PageListener listener) {
        pageListeners.remove(listener);
        return true;
    }

    public void notifyPageNav(DM_Document doc, int pageIndex) {
        for (PageListener l : pageListeners) {
            l.onPageNav(doc, pageIndex);
        }
    }

    public void notifyPageNavEnd(DM_Document doc, int pageIndex) {
        for (PageListener l : pageListeners) {
            l.onPageNavEnd(doc, pageIndex);
        }
    }

    public boolean addJsonListener(JsonListener listener) {
        jsonListeners.add(listener);
        return true;
    }

    public boolean removeJsonListener(JsonListener listener) {
        jsonListeners.remove(listener);
        return true;
    }

    /**
     * Each list below feeds one group of notify methods near the end of the class; the list type
     * decides who hears an event, not the method name.
     */
    ArrayList<StringListener> stringListeners = new ArrayList<>();
    ArrayList<ItemListener> itemListeners = new ArrayList<>();
    ArrayList<FieldListener> fieldListeners = new ArrayList<>();
    ArrayList<TextChangeListener> textChangeListeners = new ArrayList<>();
    ArrayList<CountListener> countListeners = new ArrayList<>();
    ArrayList<ReviewListener> reviewListeners = new ArrayList<>();
    ArrayList<FormListener> formListeners = new ArrayList<>();
    ArrayList<ToggleListener> toggleListeners = new ArrayList<>();

    public boolean addStringListener(StringListener listener) {
        stringListeners.add(listener);
        return true;
    }

    public boolean removeStringListener(StringListener listener) {
        stringListeners.remove(listener);
        return true;
    }

    public boolean addFieldListener(FieldListener listener) {
        fieldListeners.add(listener);
        return true;
    }

    public boolean removeFieldListener(FieldListener listener) {
        fieldListeners.remove(listener);
        return true;
    }

    public boolean addTextChangeListener(TextChangeListener listener) {
        textChangeListeners.add(listener);
        return true;
    }

    public boolean removeTextChangeListener(TextChangeListener listener) {
        textChangeListeners.remove(listener);
        return true;
    }

    /**
     * This class has no matching remove for count listeners.
     */
    public boolean addCountListener(CountListener listener) {
        countListeners.add(listener);
        return true;
    }

    public boolean addItemListener(ItemListener listener) {
        itemListeners.add(listener);
        return true;
    }

    public boolean removeItemListener(ItemListener listener) {
        itemListeners.remove(listener);
        return true;
    }

    public boolean addReviewListener(ReviewListener listener) {
        reviewListeners.add(listener);
        return true;
    }

    public boolean removeReviewListener(ReviewListener listener) {
        reviewListeners.remove(listener);
        return true;
    }

    public boolean addFormListener(FormListener listener) {
        formListeners.add(listener);
        return true;
    }

    public boolean removeFormListener(FormListener listener) {
        formListeners.remove(listener);
        return true;
    }

    public boolean addToggleListener(ToggleListener listener) {
        toggleListeners.add(listener);
        return true;
    }

    public boolean removeToggleListener(ToggleListener listener) {
        toggleListeners.remove(listener);
        return true;
    }

    public void notifyJsonCreated(JSONObject json) {
        for (JsonListener l : jsonListeners) {
            l.onJsonCreated(json);
        }
    }

    public void notifyJsonUpdated(JSONObject json) {
        for (JsonListener l : jsonListeners) {
            l.onJsonUpdated(json);
        }
    }

    public void notifyJsonSaved(JSONObject json) {
        for (JsonListener l : jsonListeners) {
            l.onJsonSaved(json);
        }
    }

    /**
     * Every JsonListener receives the same OnResultListener; with no JsonListener registered, this
     * method never passes it on.
     */
    public void notifyResultRequested(String first, String second, ArrayList<String> ids, OnResultListener listener) {
        for (JsonListener l : jsonListeners) {
            l.onResultRequested(first, second, ids, listener);
        }
    }

    public void notifyJsonReset() {
        for (JsonListener l : jsonListeners) {
            l.onJsonReset();
        }
    }

    public void notifyStringFlag(String first, String second, boolean flag) {
        for (StringListener l : stringListeners) {
            l.onStringFlag(first, second, flag);
        }
    }

    public void notifyStringEvent(String text) {
        for (StringListener l : stringListeners) {
            l.onStringEvent(text);
        }
    }

    /**
     * Integer events go to the StringListener list, the same list as the string events above.
     */
    public void notifyIntEvent(int value) {
        for (StringListener l : stringListeners) {
            l.onIntEvent(value);
        }
    }

    public void notifyItemEvent(String action, DataItem item) {
        for (ItemListener l : itemListeners) {
            l.onItemEvent(action, item);
        }
    }

    public void notifyFieldEvent(String action, String first, String second) {
        for (FieldListener l : fieldListeners) {
            l.onFieldEvent(action, first, second);
        }
    }

    public void notifyTextEvent(String beforeCursor, String current, String after) {
        for (TextChangeListener l : textChangeListeners) {
            l.onTextChanged(beforeCursor, current, after);
        }
    }

    public void notifyCountEvent(int count) {
        for (CountListener l : countListeners) {
            l.onCountEvent(count);
        }
    }

    /**
     * Review start and end go to ReviewListener from the shared-review module.
     */
    public void notifyReviewStart() {
        for (ReviewListener l : reviewListeners) {
            l.onReviewStart();
        }
    }

    public void notifyReviewEnd() {
        for (ReviewListener l : reviewListeners) {
            l.onReviewEnd();
        }
    }

    public void notifyFormEvent(int type) {
        for (FormListener l : formListeners) {
            l.onFormEvent(type);
        }
    }

    public void notifyToggle(boolean enabled) {
        for (ToggleListener l : toggleListeners) {
            l.onToggle(enabled);
        }
    }

    /**
     * There is no remove counterpart here, so ready listeners accumulate for the life of the
     * dispatcher.
     */
    public void addReadyListener(ReadyListener l) {
        readyListeners.add(l);
    }

    public void notifyReady() {
        for (ReadyListener l : readyListeners) {
            l.onReady();
        }
    }

    public void addScreenListener(ScreenListener l) {
        screenListeners.add(l);
    }

    public void removeScreenListener(ScreenListener l) {
        screenListeners.remove(l);
    }

    /**
     * Screen on, screen off and user-present each map to one ScreenListener callback, called in
     * registration order.
     */
    public void notifyScreenOn() {
        for (ScreenListener l : screenListeners) {
            l.onScreenOn();
        }
    }

    public void notifyScreenOff() {
        for (ScreenListener l : screenListeners) {
            l.onScreenOff();
        }
    }

    public void notifyUserPresent() {
        for (ScreenListener l : screenListeners) {
            l.onUserPresent();
        }
    }
}
