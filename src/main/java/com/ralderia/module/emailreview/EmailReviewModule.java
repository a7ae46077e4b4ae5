/*
 * Adds email review to the reader: a bottom toolbar with send, merge and track icons drives an
 * EmailReviewTool, which is registered with the reader's tool manager. The tool's ReviewCallback
 * attaches the toolbar in send or merge mode, marks this module as current and switches the reader
 * to state 4. Document events reset that state on each open unless a close of a non-current
 * document has set pendingDocChange. Page changes keep the bar's visibility in line with the main
 * frame toolbar. loadModule must run first, since it sets reader, controller and the views that
 * every listener uses.
 */
package com.ralderia.module.emailreview;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.foxit.mobile.pdf.lite.R;
import com.ralderia.app.AppContext;
import com.ralderia.app.AppModule;
import com.ralderia.app.listener.DocumentListener;
import com.ralderia.app.listener.DocumentStateAdapter;
import com.ralderia.app.util.AppResource;
import com.ralderia.app.util.CommonUtil;
import com.ralderia.doc.DocumentSource;
import com.ralderia.doc.model.DM_Document;
import com.ralderia.read.PageChangeListener;
import com.ralderia.read.ReaderManager;
import com.ralderia.view.dialog.MessageDialog;

public class EmailReviewModule implements AppModule {
    /**
     * Key given to the module manager while the review toolbar is active; it is not the same
     * string that getName returns.
     */
    private final String moduleName = "emailreview";

    private ReaderManager reader;
    private EmailReviewTool controller;
    private LinearLayout toolbar;
    private ViewGroup container;
    private ImageView sendIcon, mergeIcon, trackIcon;
    /**
     * reviewActive is true from a review callback until the next reset; pendingDocChange makes the
     * next onDocumentOpened return early.
     */
    private boolean reviewActive,pendingDocChange;

    /**
     * Both callbacks attach the toolbar and make this the current module, and differ only in
     * whether send or merge is shown. addView throws if the toolbar still has a parent, so it has
     * to be detached first, as onDocumentOpened does with removeAllViews.
     */
    private EmailReviewTool.ReviewCallback stateListener = new EmailReviewTool.ReviewCallback() {
        @Override
        public void onProceed() {
            container.addView(toolbar);
            container.setVisibility(View.VISIBLE);
            AppContext.getInstance().getModuleManager().setCurrentModule(moduleName);
            reviewActive = true;
            sendIcon.setVisibility(View.VISIBLE);
            mergeIcon.setVisibility(View.GONE);
            // This is the same state the icon handlers switch to from state 2.
            AppContext.getInstance().getReader().changeState(4);
        }

        @Override
        public void onCancel2() {
            container.addView(toolbar);
            container.setVisibility(View.VISIBLE);
            AppContext.getInstance().getModuleManager().setCurrentModule(moduleName);
            reviewActive = true;
            sendIcon.setVisibility(View.GONE);
            mergeIcon.setVisibility(View.VISIBLE);
            AppContext.getInstance().getReader().changeState(4);
        }
    };

    private PageChangeListener viewChangeListener = new PageChangeListener() {
        @Override
        public void onPageChanged(int pageIndex, int pageCount) {
            // Visibility is synced only while a document is current, the tool reports reviewing,
            // and a callback has set reviewActive.
            if (reader.getDocumentManager().getCurrentDocument() == null || !controller.isReviewing() ||!reviewActive) {
                return;
            }

            // The review bar is hidden whenever the main frame toolbar is hidden at the time of a
            // page change, and shown otherwise.
            if (reader.getMainFrame().isToolbarVisible())
                container.setVisibility(View.VISIBLE);
            else
                container.setVisibility(View.GONE);
        }
    };

    @Override
    public String getName() {
        return "EmailReview";
    }

    @Override
    public boolean loadModule() {
        // reader is set first because initToolbar reads its main frame. The callback is set after
        // initToolbar because both callbacks touch the toolbar and icons that it creates.
        reader = AppContext.getInstance().getReader();
        controller = new EmailReviewTool();
        initToolbar();
        controller.setCallback(stateListener);
        reader.registerPageChangeListener(viewChangeListener);
        AppContext.getInstance().getDocumentEventManager().registerListener(documentListener);
        reader.getToolManager().registerTool(controller);
        return true;
    }

    @Override
    public boolean unloadModule() {
        // Undoes the three registrations made in loadModule.
        reader.unregisterPageChangeListener(viewChangeListener);
        reader.getToolManager().unregisterTool(controller);
        AppContext.getInstance().getDocumentEventManager().unregisterListener(documentListener);
        return true;
    }

    /**
     * A field initializer, so it is created with the instance, before loadModule passes it to
     * registerListener.
     */
    private DocumentListener documentListener = new DocumentStateAdapter() {
        @Override
        public void onDocumentAction(DocumentSource source) {
        }

        @Override
        public void onDocumentClosing(DM_Document document) {
            controller.onDocumentWillClose();
        }

        @Override
        public void onDocumentRangeRemoved(DM_Document document, int type, int state) {
            // A close for a document that isn't current only sets the flag. The next
            // onDocumentOpened is then skipped, so the review state stays as it is.
            // The reader drops the closed document before this arrives; when it switches documents,
            // the next one is current but not open yet: the closed one was the one shown.
            DM_Document current = reader.getDocumentManager().getCurrentDocument();
            if (current != null && current != document && current.isOpened()) {
                pendingDocChange = true;
                return;
            }
            // Reached when there is no current document, the removed one is current, or the
            // current one is not open yet.
            reviewActive = false;
            controller.resetReview();
        }

        @Override
        public void onDocumentOpened(DM_Document document, int type, int state) {
            // a document that failed to open comes as null: there is no review to show
            if (document == null) {
                return;
            }
            // The flag is cleared by the first open event, so only the open that follows a
            // non-current close is skipped.
            if (pendingDocChange) {
                pendingDocChange = false;
                return;
            }

            reviewActive = false;
            // Clears every view in the bottom bar container, review toolbar included, and leaves
            // no module current until a callback sets one again.
            container.removeAllViews();
            AppContext.getInstance().getModuleManager().setCurrentModule("");

            // Only defaultMode 2 hands the descriptor's title to the tool; other modes set no
            // title here.
            switch (document.getFileDescriptor().defaultMode) {
                case 2:
                    controller.setReviewTitle(document.getFileDescriptor().title);
                    break;
                default:

                    break;
            }

            // Called after the reset, so the tool starts with the toolbar detached and
            // reviewActive false.
            controller.onDocumentOpened();
        }
    };

    /**
     * Initialize send&merge&track button
     */
    private void initToolbar() {
        container = reader.getMainFrame().getBottomBarContainer();
        toolbar = (LinearLayout) View.inflate(reader.getMainFrame().getContext(), AppResource.getResourceId(AppResource.R2.layout, "rv_emailreview_tool", R.layout._30500_rv_emailreview_tool), null);
        sendIcon = (ImageView) toolbar.findViewById(AppResource.getResourceId(AppResource.R2.id, "rv_er_tool_send_iv", R.id.rv_er_tool_send_iv));
        mergeIcon = (ImageView) toolbar.findViewById(AppResource.getResourceId(AppResource.R2.id, "rv_er_tool_merge_iv", R.id.rv_er_tool_merge_iv));
        trackIcon = (ImageView) toolbar.findViewById(AppResource.getResourceId(AppResource.R2.id, "rv_er_tool_track_iv", R.id.rv_er_tool_track_iv));
        sendIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Drops rapid repeat taps; the same guard opens each icon handler.
                if (CommonUtil.isFastClick()) {
                    return;
                }
                // Send does nothing unless the tool reports changes; from state 2 the reader first
                // moves to state 4.
                if(controller.isModified()){
                    if (reader.getState() == 2) {
                        reader.changeState(4);
                    }
                    //check if document is modified
                    if(reader.getDocumentManager().getCurrentDocument().isModified()){
                        //go email review
                        controller.openReviewCopy();
                    }else{
                        // When the current document is not modified, the user is asked first; OK
                        // closes the dialog and opens the review copy, and cancel only closes it.
                        final MessageDialog dialog = new MessageDialog(reader.getMainFrame().getActivity(), AppResource.getStringFromContext(reader.getMainFrame().getActivity(), "rv_emailreview_noannotationtosend", R.string.rv_emailreview_noannotationtosend));
                        dialog.getOkButton().setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismissDialog();
                                //go email review
                                controller.openReviewCopy();
                            }
                        });
                        dialog.getCancelButton().setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismissDialog();
                            }
                        });
                        dialog.showDialog();
                    }
                }
            }
        });
        mergeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (CommonUtil.isFastClick()) {
                    return;
                }
                if(controller.isModified()){
                    if (reader.getState() == 2) {
                        reader.changeState(4);
                    }
                    // Merge uses the same guards as send, then calls relocateMissingFile with
                    // false.
                    controller.relocateMissingFile(false);
                }
            }
        });
        trackIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (CommonUtil.isFastClick()) {
                    return;
                }
                // Track has no isModified check, unlike send and merge, and passes null where
                // applyReviewer passes a reviewer string.
                if (reader.getState() == 2) {
                    reader.changeState(4);
                }
                controller.showReviewList(null);
            }
        });
    }

    /**
     * Uses controller, so it can only be called after loadModule has run.
     */
    public void applyReviewer(String reviewer){
        controller.showReviewList(reviewer);
    }

}
