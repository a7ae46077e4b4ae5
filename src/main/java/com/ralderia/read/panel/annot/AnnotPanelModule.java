package com.ralderia.read.panel.annot;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.foxit.mobile.pdf.lite.R;
import com.ralderia.app.AppContext;
import com.ralderia.app.AppModule;
import com.ralderia.read.ReaderManager;
import com.ralderia.view.panel.PanelTab;

import java.util.ArrayList;

/**
 * The annotation tab of the reader's panel (type 1): the document's annotations page by page
 * (AnnotPanelController reads them and follows their changes). A click on one goes to it; the
 * delete button removes the checked ones.
 */
public class AnnotPanelModule implements AppModule, PanelCallback {
    /** The tab's type (its place among the panel's tabs). */
    public static final int PANEL_TYPE = 1;

    private ReaderManager reader;
    private AnnotPanelController controller;
    private PanelTab tab;
    private TextView status;

    @Override
    public String getName() {
        return "AnnotPanel";
    }

    @Override
    public boolean loadModule() {
        reader = AppContext.getInstance().getReaderManager();
        Context context = AppContext.getInstance().getContext();
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        TextView notify = new TextView(context);
        notify.setId(R.id.rv_panel_annot_notify);
        content.addView(notify);
        status = new TextView(context);
        content.addView(status);
        final ListView list = new ListView(context);
        content.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout topBar = new LinearLayout(context);
        TextView title = new TextView(context);
        title.setText(R.string.rv_panel_annot_title);
        topBar.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        Button delete = new Button(context);
        delete.setText(R.string.rv_panel_annot_delete);
        delete.setId(R.id.rv_panel_annot_delete);
        topBar.addView(delete);

        controller = new AnnotPanelController(this, content, new ArrayList<Boolean>());
        list.setAdapter(controller.getAdapter());
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (controller.jumpToItem(position)) {
                    reader.getMainFrame().hidePanel();
                }
            }
        });
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                controller.deleteCheckedItems();
            }
        });
        tab = new PanelTab(R.drawable._30500_rd_bar_circle_bg_selector, topBar, content, PANEL_TYPE) {
            @Override
            public void onActivated() {
                controller.reset();
                controller.loadPage(0);
            }
        };
        reader.getMainFrame().getPanelManager().addPanel(tab);
        AppContext.getInstance().getEventManager().addAnnotListener(controller.getAnnotListener());
        AppContext.getInstance().getEventManager().addDocumentStateListener(controller.getDocumentListener());
        return true;
    }

    @Override
    public boolean unloadModule() {
        reader.getMainFrame().getPanelManager().removePanel(tab);
        AppContext.getInstance().getEventManager().removeAnnotListener(controller.getAnnotListener());
        AppContext.getInstance().getEventManager().removeDocumentStateListener(controller.getDocumentListener());
        return true;
    }

    /** Lists the document's annotations again (from any thread: the list is rebuilt on the main thread). */
    public void refreshPanel() {
        AppContext.getInstance().getThreadManager().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                controller.reset();
                controller.loadPage(0);
            }
        });
    }

    @Override
    public void onItemsChanged() {
        status.setText("");
    }

    @Override
    public void onEmpty() {
        status.setText(R.string.rv_panel_annot_empty);
    }

    @Override
    public void onPageChanged(int page, int pageCount) {
        status.setText(pageCount == 0 ? "" : page + "/" + pageCount);
    }

    @Override
    public void onPageLoaded(int pageIndex) {
    }

    @Override
    public void onBusyChanged(boolean busy) {
    }
}
