/*
 * Adds undo and redo buttons to the left side of the reader's top toolbar and keeps their enabled
 * state, icon and visibility in step with the open document. loadModule creates both buttons
 * disabled, connects their clicks to the document's undo() and redo(), and registers four
 * listeners. unloadModule removes the buttons and unregisters the same listener instances, so it
 * must run after loadModule has set the reader and the buttons. Each listener callback that does
 * anything calls refreshUndoRedoButtons. That method reads canUndo, canRedo and the current tool
 * handler on every call and keeps no state of its own.
 */
package com.ralderia.doc.model;

import android.content.Context;
import android.view.View;

import com.foxit.mobile.pdf.lite.R;
import com.ralderia.app.AppContext;
import com.ralderia.app.AppModule;
import com.ralderia.app.listener.AnnotChangeListener;
import com.ralderia.app.listener.UndoListener;
import com.ralderia.app.util.AppResource;
import com.ralderia.app.util.CommonUtil;
import com.ralderia.constants.ToolTags;
import com.ralderia.doc.DocView;
import com.ralderia.doc.Tool;
import com.ralderia.read.PageChangeListener;
import com.ralderia.read.ReaderManager;
import com.ralderia.statistic.StatisticAgent;
import com.ralderia.view.toolbar.ITB_BaseBar;
import com.ralderia.view.toolbar.imp.BaseItemImpl;

public class UndoRedoModule implements AppModule
{

    private AppContext app;
    private Context context;
    private ReaderManager reader;
    /**
     * Taken from the reader once at load. The click handlers and the refresh call getDocument() on
     * it each time, so they act on whichever document it holds at that moment.
     */
    private DocView docManager;

    private BaseItemImpl undoButton;
    private BaseItemImpl redoButton;
    /**
     * Kept in a field so that unloadModule can unregister the same instance that loadModule
     * registered.
     */
    private ToolChangeListener toolChangeListener;

    @Override
    public String getName() {
        return "UndoRedo";
    }

    @Override
    public boolean loadModule() {

        app = AppContext.getInstance();
        reader = app.getReader();
        docManager = reader.getDocView();

        context = app.getContext();

        undoButton = new BaseItemImpl(context);
        undoButton.setText(R.string.rd_undo);
        undoButton.setRelation(BaseItemImpl.RELATION_BELOW);
        undoButton.setTextSize(10);
        undoButton.setTag(ToolTags.UNDO);
        undoButton.setImageResource(AppResource.getResourceId(AppResource.R2.drawable, "annot_undo_pressed", R.drawable._30500_annot_undo_pressed));
        // Both buttons start disabled. They change only when one of the listeners below calls
        // refreshUndoRedoButtons, for example when a document opens.
        undoButton.setEnable(false);
        // Undo is added before redo at the same left-top position.
        reader.getMainFrame().getTopToolbar().addItem(undoButton, ITB_BaseBar.TB_Position.Position_LT);

        redoButton = new BaseItemImpl(context);
        redoButton.setText(R.string.rd_redo);
        redoButton.setRelation(BaseItemImpl.RELATION_BELOW);
        redoButton.setTextSize(10);
        redoButton.setTag(ToolTags.REDO);
        redoButton.setImageResource(AppResource.getResourceId(AppResource.R2.drawable, "annot_redo_pressed", R.drawable._30500_annot_redo_pressed));
        redoButton.setEnable(false);
        reader.getMainFrame().getTopToolbar().addItem(redoButton, ITB_BaseBar.TB_Position.Position_LT);

        undoButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                // The statistic is logged before the fast-click check, so a tap that the check
                // rejects is still counted.
                StatisticAgent.getInstance().onEvent(AppContext.getInstance().getContext(), "UNDO_BUTTON");

                if (CommonUtil.isFastClick()) {
                    return;
                }

                // undo() runs only when canUndo() is true. Nothing is refreshed here; the buttons
                // update when one of the registered listeners calls refreshUndoRedoButtons.
                if (docManager.getDocument().canUndo()) {
                    docManager.getDocument().undo();
                }
            }
        });

        redoButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                StatisticAgent.getInstance().onEvent(AppContext.getInstance().getContext(), "REDO_BUTTON");

                if (CommonUtil.isFastClick()) {
                    return;
                }

                // Follows the same pattern as undo: canRedo() guards redo(), and updating the
                // button state is left to the listeners.
                if (docManager.getDocument().canRedo()) {
                    docManager.getDocument().redo();
                }
            }
        });

        // Each listener is held in a field, so unloadModule can remove the same reference that is
        // added here.
        AppContext.getInstance().getEventManager().addUndoListener(undoListener);
        reader.getDocView().addDocumentListener(documentListener);
        reader.registerPageChangeListener(viewChangeListener);

        toolChangeListener = new ToolChangeListener();
        reader.getToolManager().registerToolChangeListener(toolChangeListener);

        return true;
    }

    @Override
    public boolean unloadModule() {
        // Undoes everything loadModule set up: both toolbar items and all four listener
        // registrations.
        reader.getMainFrame().getTopToolbar().removeItem(undoButton);
        reader.getMainFrame().getTopToolbar().removeItem(redoButton);
        AppContext.getInstance().getEventManager().removeUndoListener(undoListener);
        reader.getDocView().removeDocumentListener(documentListener);
        reader.unregisterPageChangeListener(viewChangeListener);

        reader.getToolManager().unregisterToolChangeListener(toolChangeListener);
        return true;
    }

    /**
     * Refreshes when a document opens so the buttons match its history. onDocumentClosed is empty,
     * so the buttons keep their last state until another event arrives.
     */
    DocView.DocumentListener documentListener = new DocView.DocumentListener()
    {

        @Override
        public void onDocumentOpened(DM_Document document) {
            refreshUndoRedoButtons();
        }

        @Override
        public void onDocumentClosed(DM_Document document) {

        }

    };

    /**
     * Only push, commit, clear and end refresh the buttons. Begin, pop, redo push and restore are
     * empty, so a change signalled only through those callbacks is not shown until a later
     * refreshing callback runs.
     */
    UndoListener undoListener = new UndoListener()
    {

        @Override
        public void onUndoBegin(DM_Document document) {

        }

        @Override
        public void onUndoPush(DM_Document document, IDM_UndoItem undo) {
            refreshUndoRedoButtons();
        }

        @Override
        public void onUndoPop(DM_Document document, IDM_UndoItem undo) {

        }

        @Override
        public void onUndoCommit(DM_Document document, IDM_UndoItem undo) {
            refreshUndoRedoButtons();
        }

        @Override
        public void onRedoPush(DM_Document document, IDM_UndoItem undo) {

        }

        @Override
        public void onUndoClear(DM_Document document, IDM_UndoItem undo) {
            refreshUndoRedoButtons();
        }

        @Override
        public void onUndoRestore(DM_Document document, IDM_UndoItem undo) {

        }

        @Override
        public void onUndoEnd(DM_Document document) {
            refreshUndoRedoButtons();
        }

    };

    /**
     * The ink tool hides the buttons, so a change of the active tool refreshes them.
     */
    class ToolChangeListener implements AnnotChangeListener
    {
        @Override
        public void onDocChange(Tool oldTool, Tool newTool) {
            refreshUndoRedoButtons();
        }
    }

    /**
     * A page change also runs the refresh, which reapplies the ink-tool visibility check.
     */
    PageChangeListener viewChangeListener = new PageChangeListener()
    {

        @Override
        public void onPageChanged(int oldIndex, int curIndex) {
            refreshUndoRedoButtons();
        }
    };

    /**
     * Sets each button on its own: when its check passes it is enabled with the enable icon,
     * otherwise it is disabled with the disable icon. Example: after one edit with nothing undone,
     * canUndo is true and canRedo is false, so undo is enabled and redo disabled.
     */
    void refreshUndoRedoButtons() {

        // The null check lets this method run from page or tool events while no document is open;
        // in that case both buttons end up disabled.
        if (docManager.getDocument() != null && docManager.getDocument().canUndo()) {
            undoButton.setImageResource(AppResource.getResourceId(AppResource.R2.drawable, "annot_undo_enable", R.drawable._30500_annot_undo_enabled));
            undoButton.setEnable(true);
        } else {
            undoButton.setImageResource(AppResource.getResourceId(AppResource.R2.drawable, "annot_undo_disable", R.drawable._30500_annot_undo_pressed));
            undoButton.setEnable(false);
        }

        if (docManager.getDocument() != null && docManager.getDocument().canRedo()) {
            redoButton.setImageResource(AppResource.getResourceId(AppResource.R2.drawable, "annot_redo_enable", R.drawable._30500_annot_redo_enabled));
            redoButton.setEnable(true);
        } else {
            redoButton.setImageResource(AppResource.getResourceId(AppResource.R2.drawable, "annot_redo_disable", R.drawable._30500_annot_redo_pressed));
            redoButton.setEnable(false);
        }
        // The ink tool hides the undo/redo buttons while it is active
        if (reader.getToolManager().getCurrentToolHandler() != null
                && reader.getToolManager().getCurrentToolHandler().getName().equals("InkToolHandler")) {
            // INVISIBLE, unlike GONE, keeps the buttons' space in the toolbar, so neighbouring
            // items do not shift when the ink tool becomes active or inactive.
            undoButton.getContentView().setVisibility(View.INVISIBLE);
            redoButton.getContentView().setVisibility(View.INVISIBLE);
        } else {
            undoButton.getContentView().setVisibility(View.VISIBLE);
            redoButton.getContentView().setVisibility(View.VISIBLE);
        }

    }
}
