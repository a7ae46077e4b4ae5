/*
 * Adds a search button to the reader toolbar and puts a SearchPanel layout into the main content
 * area, then highlights the hits on the panel's result page. Clicking the button resets the
 * document state, hides the toolbars and switches the reader to state 3. It then readies the input
 * through resetSearchState. Mode changes show or hide the layout and set the highlight alpha. The
 * draw listener paints the panel's resultRects unless suppressHighlight is set. The back key or
 * the panel's onDismiss switches the reader back to state 1. The listeners use fields set in
 * loadModule, which registers them; unloadModule removes the same instances.
 */
package com.ralderia.read.search;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.foxit.mobile.pdf.lite.R;
import com.ralderia.app.AppContext;
import com.ralderia.app.AppModule;
import com.ralderia.app.listener.ActivityAdapter;
import com.ralderia.app.listener.ActivityListener;
import com.ralderia.app.listener.DocumentListener;
import com.ralderia.app.listener.DocumentStateAdapter;
import com.ralderia.app.listener.LifecycleAdapter;
import com.ralderia.app.listener.LifecycleListener;
import com.ralderia.app.util.AppResource;
import com.ralderia.app.util.CommonUtil;
import com.ralderia.constants.ToolTags;
import com.ralderia.doc.DocView;
import com.ralderia.doc.DocumentSource;
import com.ralderia.doc.PageView;
import com.ralderia.doc.model.DM_Document;
import com.ralderia.read.PageChangeListener;
import com.ralderia.read.ReaderManager;
import com.ralderia.statistic.StatisticAgent;
import com.ralderia.view.toolbar.ITB_BaseBar;
import com.ralderia.view.toolbar.ITB_BaseItem;
import com.ralderia.view.toolbar.imp.BaseItemImpl;

public class SearchModule implements AppModule {
    private Context context;
    private ReaderManager readModule;
    private RelativeLayout container;
    private ITB_BaseItem searchItem;
    private SearchPanel searchPanel;
    private View searchLayout;

    /**
     * Translucent blue used for hit rectangles; the mode listener switches its alpha between 150
     * and 0.
     */
    private Paint highlightPaint = new Paint();
    /**
     * Set when search is closed by the back key or the panel, cleared by resetSearchState; the
     * panel reads it through isDismissRequested.
     */
    private boolean dismissRequested;
    /**
     * While true, onDrawPage paints no highlights.
     */
    private boolean suppressHighlight;
    /**
     * Set when onDestroyed hides the search field while the layout is visible, so onStopped knows
     * to show it again.
     */
    private boolean hiddenByPause = false;
    private AppContext appInstance;
    
    @Override
    public String getName() {
        return "SearchModule";
    }
    
    /**
     * Starts a fresh search session: clears both flags, drops old hits so nothing is drawn,
     * selects existing text so typing replaces it, then focuses the field and shows the keyboard.
     */
    private void resetSearchState() {
    	suppressHighlight = false;
    	dismissRequested = false;
    	searchPanel.resultRects = null;

        // With empty text the clear button's visibility is left as it was.
        if (searchPanel.searchEdit.getText().length() > 0) {
            searchPanel.searchEdit.selectAll();
            searchPanel.clearButton.setVisibility(View.VISIBLE);
        }
        
        searchPanel.searchEdit.requestFocus();
        searchPanel.searchEdit.setFocusable(true);
        CommonUtil.showSoftInput2(searchPanel.searchEdit);
    }

    @Override
    public boolean loadModule() {
        appInstance = AppContext.getInstance();
        context = appInstance.getContext();
        readModule = appInstance.getReaderManager();
        container = readModule.getMainFrame().getContentLayout();
        // Alpha 150 of 255 gives about 59 percent opacity.
        highlightPaint.setARGB(150, 23, 156, 216);

        BaseItemImpl searchButton = new BaseItemImpl(context);
        searchButton.setText(R.string.hm_search);
        searchButton.setRelation(BaseItemImpl.RELATION_BELOW);
        searchButton.setTextSize(10);
        searchItem = searchButton;
        searchItem.setTag(ToolTags.SEARCH);
        searchItem.setImageResource(AppResource.getResourceId(AppResource.R2.drawable, "rd_search_selecter", R.drawable._30500_rd_search_selector));
        searchItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Rapid repeat clicks are ignored.
                if (!CommonUtil.isFastClick()) {
                    StatisticAgent.getInstance().onEvent(AppContext.getInstance().getContext(), "SEARCH_BUTTON");
                    AppContext.getInstance().getDocumentManager().resetState();
                    readModule.getMainFrame().hideToolbars();
                    // state 3 is the search state
                    readModule.changeState(3);
                    resetSearchState();
                }
            }
        });
        // The button goes in the right-bottom toolbar position.
        readModule.getMainFrame().getToolbar().addItem(searchItem, ITB_BaseBar.TB_Position.Position_RB);

        LayoutInflater inflater = LayoutInflater.from(context);
        View layout = inflater.inflate(AppResource.getResourceId(AppResource.R2.layout, "rd_search_layout", R.layout._30500_rd_search_layout), null, false);
        // Starts hidden; the mode listener shows it only in state 3 when the toolbar content is
        // visible.
        layout.setVisibility(View.GONE);
        container.addView(layout);
        searchLayout = layout;

        searchPanel = new SearchPanel(context, layout, readModule.getDocView());
        searchPanel.setCallback(new SearchPanel.Callback() {
            @Override
            public void onInvalidate(int pageIndex) {
                // The page index is ignored and the whole doc view is invalidated, so onDrawPage
                // runs again for the visible pages.
                readModule.getDocView().invalidate(null);
            }

            @Override
            public void onDismiss() {
                // Same flags and state change as the back key path, but this path does not call
                // showToolbars.
                dismissRequested = true;
                suppressHighlight = true;
                readModule.changeState(1);
            }

            @Override
            public boolean isDismissRequested() {
            	return dismissRequested;
            }
        });

        readModule.registerPageChangeListener(visibilityListener);
        AppContext.getInstance().getDocumentManager().registerDocumentListener(documentListener);
        readModule.getDocView().registerDocumentLoadListener(docListener);
        readModule.getDocView().registerDrawListener(renderListener);
        readModule.registerActivityListener(eventListener);
        readModule.registerLifecycleListener(activityLifecycleListener);

        return true;
    }

    @Override
    public boolean unloadModule() {
        readModule.getMainFrame().getToolbar().removeItemByTag(ToolTags.SEARCH);
        // Fields are left set after unloading, so the module must be loaded again before reuse.
        container.removeView(searchLayout);

        readModule.unregisterPageChangeListener(visibilityListener);
        AppContext.getInstance().getDocumentManager().unregisterDocumentListener(documentListener);
        readModule.getDocView().unregisterDocumentLoadListener(docListener);
        readModule.getDocView().unregisterDrawListener(renderListener);
        readModule.unregisterActivityListener(eventListener);
        readModule.unregisterLifecycleListener(activityLifecycleListener);

        return true;
    }

    private LifecycleListener activityLifecycleListener = new LifecycleAdapter() {
        @Override
        public void onStopped(Activity activity) {
            // Shows the search field again only if onDestroyed hid it and the layout is still
            // visible.
            if (hiddenByPause && searchLayout.getVisibility() == View.VISIBLE) {
                hiddenByPause = false;
                searchPanel.searchEdit.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onDestroyed(Activity activity) {
            if (searchLayout.getVisibility() == View.VISIBLE) {
                hiddenByPause = true;
                searchPanel.searchEdit.setVisibility(View.GONE);
            }
        }

        @Override
        public void onCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onStarted(Activity activity) {
        }

        @Override
        public void onPaused(Activity activity) {
        }

        @Override
        public void onRestarted(Activity activity) {
        }
    };

    private PageChangeListener visibilityListener = new PageChangeListener() {
        @Override
        public void onModeChanged(int old, int cur) {
            // With no document open, the button is disabled and the layout hidden whatever the
            // mode.
            if (readModule.getDocView().getDocument() == null) {
                searchItem.setEnable(false);
                searchLayout.setVisibility(View.INVISIBLE);
            } else {
                searchItem.setEnable(true);
                if (cur == 3) {
                    // In search state the layout shows only while the toolbar content is visible;
                    // otherwise the keyboard is hidden and alpha 0 makes highlights invisible even
                    // though they are still drawn.
                    if (readModule.getMainFrame().getToolbar().getContentView().getVisibility() == View.VISIBLE) {
                        highlightPaint.setAlpha(150);
                        searchLayout.setVisibility(View.VISIBLE);
                    } else {
                        CommonUtil.hideSoftInput(searchPanel.searchEdit);
                        highlightPaint.setAlpha(0);
                        searchLayout.setVisibility(View.INVISIBLE);
                    }
                } else {
                    // Leaving search restores the panel's top and bottom bars if they were hidden,
                    // so they show the next time search opens.
                    if (searchPanel.topBar.getVisibility() != View.VISIBLE) {
                        searchPanel.topBar.setVisibility(View.VISIBLE);
                        searchPanel.bottomBar.setVisibility(View.VISIBLE);
                    }
                    searchLayout.setVisibility(View.GONE);
                    highlightPaint.setAlpha(0);
                }
                // Redraws just the region covering every hit on the current page so the new alpha
                // takes effect; hits (10,10,50,20) and (10,30,80,40) in view coordinates give the
                // region (10,10,80,40).
                if (searchPanel.pageIndex == readModule.getDocView().getCurrentPageIndex() && searchPanel.resultRects != null && searchPanel.resultRects.size() > 0) {
                    RectF rect = new RectF();
                    for (int i = 0; i < searchPanel.resultRects.size(); ++i) {
                        RectF rectTemp = new RectF(searchPanel.resultRects.get(i));
                        // Converts a copy, so the stored page-space rects stay unchanged.
                        readModule.getDocView().toViewRect(searchPanel.pageIndex, rectTemp);
                        rect.union(rectTemp);
                    }
                    readModule.getDocView().getPageView(searchPanel.pageIndex).refresh(rect);
                }
            }
        }
    };

    private DocView.DrawListener renderListener = new DocView.DrawListener() {
        @Override
        public void onDrawPage(PageView pageView, Canvas canvas) {
            if (suppressHighlight) return;
            // Only the page matching the panel's result page gets highlights.
            if (searchPanel.resultRects != null && searchPanel.pageIndex == pageView.getPageIndex() && searchPanel.resultRects.size() > 0) {
                for (int j = 0; j < searchPanel.resultRects.size(); ++j) {
                    RectF rect = new RectF(searchPanel.resultRects.get(j));
                    // toViewRect converts the copy in place and returns whether it should be
                    // drawn.
                    boolean shouldDraw = readModule.getDocView().toViewRect(searchPanel.pageIndex, rect);
                    if (shouldDraw) {
                        canvas.drawRect(rect, highlightPaint);
                    }
                }
            }
        }

        @Override
        public void onDrawView(DocView docView, Canvas canvas) {

        }
    };

    DocView.DocumentLoadListener docListener = new DocView.DocumentLoadListener() {
        @Override
        public void onDocumentOpened(DM_Document document) {
        }

        @Override
        public void onDocumentClosed(DM_Document document) {
            // When the document closes, a translucent mask covers the panel and the result list
            // and the previous and next buttons are hidden.
            searchPanel.maskView.setVisibility(View.VISIBLE);
            searchPanel.maskView.setBackgroundResource(AppResource.getResourceId(AppResource.R2.color, "ui_color_translucent", R.color.ui_color_translucent));
            searchPanel.resultLayout.setVisibility(View.GONE);
            searchPanel.resultListView.setVisibility(View.GONE);
            searchPanel.prevButton.setVisibility(View.GONE);
            searchPanel.nextButton.setVisibility(View.GONE);
        }
    };

    private DocumentListener documentListener = new DocumentStateAdapter() {
        @Override
        public void onDocumentAction(DocumentSource source) {
        }

        @Override
        public void onDocumentSaving(DM_Document document) {
        }

        @Override
        public void onDocumentSaved(DM_Document document, int code) {
            // Only the overload with a result code forwards the save to the panel.
            searchPanel.onDocumentSaved();
        }

        public void onDocumentSaved(DM_Document document) {
        }
    };

    private ActivityListener eventListener = new ActivityAdapter() {
        @Override
        public boolean onKeyDown(Activity activity, int keyCode, KeyEvent event) {
            // Acts only on the first back press, not on repeats, with no tool active and the
            // search layout visible; the key is then consumed.
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                if (readModule.getToolManager().getCurrentTool() == null) {
                    if (searchLayout.getVisibility() == View.VISIBLE) {
                        dismissRequested = true;
                        suppressHighlight = true;
                        readModule.changeState(1);
                        // Unlike the panel's onDismiss, the back key also shows the toolbars
                        // again.
                        readModule.getMainFrame().showToolbars();
                        return true;
                    }
                }
            }
            return false;
        }

        @Override
        public void onConfigurationChanged(Activity activity, Configuration newConfig) {
            searchPanel.onConfigurationChanged();
        }

        @Override
        public void onLanguageChanged(Activity activity) {
            searchPanel.onLanguageChanged();
        }

        @Override
        public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        }

        @Override
        public void onUserInteraction(Activity activity) {
        }

        @Override
        public boolean onPrepareOptionsMenu(Activity activity) {
            // Returns true outside search state and false while state 3 is active.
            if (readModule.getState() != 3) {
                return true;
            }
            return false;
        }
    };
}
