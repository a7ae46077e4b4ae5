package com.ralderia.read.panel.bookmark;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.foxit.mobile.pdf.lite.R;
import com.ralderia.app.AppContext;
import com.ralderia.app.AppModule;
import com.ralderia.app.common.AsyncCallback;
import com.ralderia.app.data.model.BaseItem;
import com.ralderia.app.db.DatabaseHelper;
import com.ralderia.doc.DocView;
import com.ralderia.doc.model.DM_Document;
import com.ralderia.read.ReaderManager;
import com.ralderia.view.dialog.FormDialog;
import com.ralderia.view.panel.PanelTab;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * The outline and bookmarks tab of the reader's panel (type 0): the document's outline (its
 * entries indented by level) and the user's bookmarks of the document (kept in the app's database,
 * renamed and deleted from their rows' more panel). A click on either goes to its page; the add
 * button bookmarks the page shown.
 */
public class BookmarkPanelModule implements AppModule {
    public static final int PANEL_TYPE = 0;
    static final String TABLE = "rd_bookmarks";

    private ReaderManager reader;
    private DatabaseHelper database;
    private ArrayAdapter<String> outlineAdapter;
    private final ArrayList<Integer> outlinePages = new ArrayList<Integer>();
    private BookmarkAdapter bookmarkAdapter;
    private final ArrayList<Boolean> contentVisible = new ArrayList<Boolean>();
    private final ArrayList<Boolean> moreVisible = new ArrayList<Boolean>();
    private PanelTab tab;

    @Override
    public String getName() {
        return "BookmarkPanel";
    }

    @Override
    public boolean loadModule() {
        reader = AppContext.getInstance().getReaderManager();
        database = AppContext.getInstance().getDatabase();
        ArrayList<BaseItem> columns = new ArrayList<BaseItem>();
        columns.add(new BaseItem("text", "TEXT"));
        columns.add(new BaseItem("date", "TEXT"));
        columns.add(new BaseItem("path", "TEXT"));
        columns.add(new BaseItem("page", "INTEGER"));
        database.createTable(TABLE, columns);

        Context context = AppContext.getInstance().getContext();
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        ListView outline = new ListView(context);
        outlineAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, new ArrayList<String>());
        outline.setAdapter(outlineAdapter);
        outline.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                goTo(outlinePages.get(position));
            }
        });
        content.addView(outline, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        RelativeLayout bookmarkHost = new RelativeLayout(context);
        ListView bookmarks = new ListView(context);
        bookmarkAdapter = new BookmarkAdapter(context, null, bookmarkHost, contentVisible, moreVisible, actions);
        bookmarks.setAdapter(bookmarkAdapter);
        bookmarks.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Cursor cursor = bookmarkAdapter.getCursor();
                cursor.moveToPosition(position);
                goTo(cursor.getInt(3));
            }
        });
        bookmarkHost.addView(bookmarks);
        content.addView(bookmarkHost, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout topBar = new LinearLayout(context);
        TextView title = new TextView(context);
        title.setText(R.string.rd_bookmark_title);
        topBar.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        Button add = new Button(context);
        add.setText(R.string.rd_bookmark_add);
        add.setId(R.id.rd_bookmark_add);
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addBookmark();
            }
        });
        topBar.addView(add);

        tab = new PanelTab(R.drawable._30500_rd_bar_circle_bg_selector, topBar, content, PANEL_TYPE) {
            @Override
            public void onActivated() {
                loadOutline();
                loadBookmarks();
            }
        };
        reader.getMainFrame().getPanelManager().addPanel(tab);
        return true;
    }

    @Override
    public boolean unloadModule() {
        reader.getMainFrame().getPanelManager().removePanel(tab);
        bookmarkAdapter.changeCursor(null);
        return true;
    }

    private void goTo(int pageIndex) {
        if (pageIndex >= 0) {
            reader.getDocView().setCurrentPage(pageIndex);
            reader.getMainFrame().hidePanel();
        }
    }

    private void loadOutline() {
        outlineAdapter.clear();
        outlinePages.clear();
        DM_Document document = reader.getDocView().getDocument();
        if (document == null) {
            return;
        }
        document.getOutlineInfo(new DM_Document.OutlineItem(), new AsyncCallback<DM_Document.OutlineItem, Void, Void>() {
            @Override
            public void onResult(boolean success, DM_Document.OutlineItem root, Void b, Void c) {
                if (success) {
                    addEntries(root, "");
                    outlineAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    private void addEntries(DM_Document.OutlineItem item, String indent) {
        for (DM_Document.OutlineItem child : item.children) {
            outlineAdapter.add(indent + child.title);
            outlinePages.add(child.pageIndex);
            addEntries(child, indent + "    ");
        }
    }

    private String path() {
        DM_Document document = reader.getDocView().getDocument();
        return document != null ? document.getDisplayFilePath() : "";
    }

    private void loadBookmarks() {
        Cursor cursor = database.query(TABLE, new String[] { "_id", "text", "date", "page" }, "path=?",
                new String[] { path() }, null, null, "_id");
        contentVisible.clear();
        moreVisible.clear();
        for (int i = 0; i < cursor.getCount(); i++) {
            contentVisible.add(true);
            moreVisible.add(false);
        }
        bookmarkAdapter.changeCursor(cursor);
    }

    /** Bookmarks the page shown, named after it. */
    private void addBookmark() {
        DocView docView = reader.getDocView();
        if (docView.getDocument() == null) {
            return;
        }
        int page = docView.getCurrentPageIndex();
        ContentValues values = new ContentValues();
        values.put("text", AppContext.getInstance().getContext().getString(R.string.rd_bookmark_page, page + 1));
        values.put("date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
        values.put("path", path());
        values.put("page", page);
        database.insert(TABLE, values);
        loadBookmarks();
    }

    private long idAt(int position) {
        Cursor cursor = bookmarkAdapter.getCursor();
        cursor.moveToPosition(position);
        return cursor.getLong(0);
    }

    private final BookmarkAdapter.BookmarkActionListener actions = new BookmarkAdapter.BookmarkActionListener() {
        @Override
        public void showMoreMenu(int position) {
            moreVisible.set(position, !moreVisible.get(position));
            bookmarkAdapter.notifyDataSetChanged();
        }

        @Override
        public void onRename(final int position) {
            final long id = idAt(position);
            final FormDialog dialog = new FormDialog(reader.getMainFrame().getActivity());
            dialog.setTitle(R.string.rd_bookmark_rename);
            dialog.getInputView().setText(bookmarkAdapter.getCursor().getString(1));
            dialog.getOkButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ContentValues values = new ContentValues();
                    values.put("text", dialog.getInputView().getText().toString());
                    database.update(TABLE, values, "_id", new String[] { String.valueOf(id) });
                    dialog.dismiss();
                    loadBookmarks();
                }
            });
            dialog.show();
        }

        @Override
        public void onDelete(int position) {
            database.delete(TABLE, "_id", new String[] { String.valueOf(idAt(position)) });
            loadBookmarks();
        }
    };
}
