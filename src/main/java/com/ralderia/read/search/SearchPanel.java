package com.ralderia.read.search;

import android.content.Context;
import android.graphics.RectF;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.foxit.mobile.pdf.lite.R;
import com.ralderia.app.common.AsyncCallback;
import com.ralderia.app.util.CommonUtil;
import com.ralderia.doc.DocView;
import com.ralderia.doc.model.DM_Document;

import java.util.ArrayList;
import java.util.List;

/**
 * The search bar of the reader: the text typed is searched page after page (the search key or
 * action starts it), the hits are listed by page, and a hit clicked (or reached with previous and
 * next) is shown: its page goes to the view and its rects (resultRects, PDF page space, on page
 * pageIndex) are what the search module highlights.
 */
public class SearchPanel {
    interface Callback {
        /** The highlights of the page changed. */
        void onInvalidate(int pageIndex);

        /** The search bar was closed. */
        void onDismiss();

        boolean isDismissRequested();
    }

    public List<RectF> resultRects;
    public int pageIndex = -1;
    public EditText searchEdit;
    public View clearButton;
    public View topBar;
    public View bottomBar;
    public View maskView;
    public View resultLayout;
    public ListView resultListView;
    public View prevButton;
    public View nextButton;

    private final Context context;
    private final DocView docView;
    private final TextView countView;
    private final ArrayList<DM_Document.SearchResult> results = new ArrayList<DM_Document.SearchResult>();
    private final ArrayAdapter<String> adapter;
    private Callback callback;
    private int current = -1;
    /** Each search counts up, so that pages of an older search that still arrive are dropped. */
    private int searchId;

    public SearchPanel(Context context, View layout, DocView docView) {
        this.context = context;
        this.docView = docView;
        searchEdit = (EditText) layout.findViewById(R.id.rd_search_edit);
        clearButton = layout.findViewById(R.id.rd_search_clear);
        topBar = layout.findViewById(R.id.rd_search_top_bar);
        bottomBar = layout.findViewById(R.id.rd_search_bottom_bar);
        maskView = layout.findViewById(R.id.rd_search_mask);
        resultLayout = layout.findViewById(R.id.rd_search_result_layout);
        resultListView = (ListView) layout.findViewById(R.id.rd_search_result_list);
        prevButton = layout.findViewById(R.id.rd_search_prev);
        nextButton = layout.findViewById(R.id.rd_search_next);
        countView = (TextView) layout.findViewById(R.id.rd_search_count);
        adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, new ArrayList<String>());
        resultListView.setAdapter(adapter);

        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                clearButton.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                        || event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    search(searchEdit.getText().toString());
                    return true;
                }
                return false;
            }
        });
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchEdit.setText("");
            }
        });
        layout.findViewById(R.id.rd_search_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonUtil.hideSoftInput(searchEdit);
                if (callback != null) {
                    callback.onDismiss();
                }
            }
        });
        resultListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                show(position);
            }
        });
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (current > 0) {
                    show(current - 1);
                }
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (current + 1 < results.size()) {
                    show(current + 1);
                }
            }
        });
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /** Searches the text in the document, from its first page to its last. */
    private void search(String text) {
        final DM_Document document = docView.getDocument();
        if (document == null || text.trim().length() == 0) {
            return;
        }
        CommonUtil.hideSoftInput(searchEdit);
        searchId++;
        results.clear();
        adapter.clear();
        current = -1;
        if (resultRects != null && callback != null) {
            callback.onInvalidate(pageIndex);
        }
        resultRects = null;
        maskView.setVisibility(View.GONE);
        resultLayout.setVisibility(View.VISIBLE);
        resultListView.setVisibility(View.VISIBLE);
        prevButton.setVisibility(View.GONE);
        nextButton.setVisibility(View.GONE);
        searchPage(document, text, 0, searchId);
    }

    private void searchPage(final DM_Document document, final String text, final int page, final int id) {
        countView.setText(context.getString(R.string.rd_search_searching, page + 1));
        document.searchPage(page, text, new AsyncCallback<Integer, String, ArrayList<DM_Document.SearchResult>>() {
            @Override
            public void onResult(boolean success, Integer pageIndex, String keyword, ArrayList<DM_Document.SearchResult> found) {
                if (id != searchId || document != docView.getDocument()) {
                    return;
                }
                if (success && found != null) {
                    for (DM_Document.SearchResult result : found) {
                        results.add(result);
                        adapter.add(context.getString(R.string.rd_search_result, result.pageIndex + 1, result.text));
                    }
                }
                if (page + 1 < document.getPageCount()) {
                    searchPage(document, text, page + 1, id);
                } else {
                    countView.setText(context.getString(R.string.rd_search_count, results.size()));
                }
            }
        });
    }

    /** Goes to the hit: its page is shown and its rects highlighted. */
    private void show(int index) {
        current = index;
        DM_Document.SearchResult result = results.get(index);
        pageIndex = result.pageIndex;
        resultRects = new ArrayList<RectF>(result.rects);
        resultLayout.setVisibility(View.GONE);
        prevButton.setVisibility(View.VISIBLE);
        nextButton.setVisibility(View.VISIBLE);
        prevButton.setEnabled(index > 0);
        nextButton.setEnabled(index + 1 < results.size());
        docView.setCurrentPage(pageIndex);
        if (callback != null) {
            callback.onInvalidate(pageIndex);
        }
    }

    /** A saved document may have other text: the hits are dropped. */
    public void onDocumentSaved() {
        searchId++;
        results.clear();
        adapter.clear();
        if (resultRects != null && callback != null) {
            callback.onInvalidate(pageIndex);
        }
        resultRects = null;
        current = -1;
    }

    public void onConfigurationChanged() {
        resultListView.invalidateViews();
    }

    public void onLanguageChanged() {
        countView.setText(results.isEmpty() ? "" : context.getString(R.string.rd_search_count, results.size()));
    }
}
