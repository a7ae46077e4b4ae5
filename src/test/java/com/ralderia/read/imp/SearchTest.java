package com.ralderia.read.imp;

import static com.ralderia.read.imp.Annotating.*;
import static com.ralderia.read.imp.Reading.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.foxit.mobile.pdf.lite.R;
import com.ralderia.app.AppContext;
import com.ralderia.constants.ToolTags;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Search: the search button opens the search bar, the text is found page by page, a hit goes to its page. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void theSearchedTextIsListedByPageAndAHitGoesToItsPage() throws Exception {
        ActivityController<RD_ReadActivity> c = openLoaded(pdf(tmp.newFile("search.pdf")));
        clickTag(ToolTags.SEARCH);
        View bar = c.get().findViewById(R.id.rd_search_top_bar);
        assertTrue(bar.isShown());
        assertEquals(3, AppContext.getInstance().getReaderManager().getState());
        EditText edit = c.get().findViewById(R.id.rd_search_edit);
        edit.setText("needle");
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ListView results = c.get().findViewById(R.id.rd_search_result_list);
        until("found", () -> results.getAdapter().getCount() == 2); // pages 2 and 3
        assertEquals("Page 3: Page 3 needle", results.getAdapter().getItem(1));
        results.performItemClick(results.getAdapter().getView(1, null, results), 1, 1);
        until("on page 3", () -> docView().getCurrentPageIndex() == 2);
        c.get().findViewById(R.id.rd_search_prev).performClick();
        until("on page 2", () -> docView().getCurrentPageIndex() == 1);
        c.get().findViewById(R.id.rd_search_cancel).performClick();
        assertEquals(1, AppContext.getInstance().getReaderManager().getState());
        assertTrue(!bar.isShown());
    }
}
