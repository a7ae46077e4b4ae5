package com.ralderia.read.imp;

import static com.ralderia.read.imp.Annotating.*;
import static com.ralderia.read.imp.Reading.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.KeyEvent;

import com.foxit.mobile.pdf.lite.R;
import com.ralderia.app.AppContext;
import com.ralderia.doc.model.DM_Annot;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

/** Text selection: a long press selects the word; its menu copies it or strikes it out. */
@RunWith(RobolectricTestRunner.class)
public class TextMarkupTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void aLongPressSelectsTheWordWhichCanBeCopiedAndStruckOut() throws Exception {
        File file = pdf(tmp.newFile("text.pdf"));
        ActivityController<RD_ReadActivity> c = openLoaded(file);
        setAuthor("Tester");
        AppContext.getInstance().getLicenseManager().setValid(true);

        pressAt(0, 160, 706);
        clickBar(1); // copy
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("annotation", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        pressAt(0, 160, 706);
        clickBar(9); // strikeout
        DM_Annot strikeout = waitForAnnot(0, "StrikeOut");
        assertEquals("annotation", strikeout.getContents());
        assertTrue(strikeout.getBBox().left > 110 && strikeout.getBBox().right < 230);
        pressAt(0, 246, 706); // the page's last word
        clickBar(1);
        assertEquals("world", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        key(c.get(), KeyEvent.KEYCODE_BACK);
        choose(R.string.rv_back_save);
        until("closed", () -> c.get().isFinishing());
        PDAnnotation saved = saved(file, 0, "StrikeOut").get(0);
        COSArray quads = saved.getCOSObject().getCOSArray(COSName.QUADPOINTS);
        assertEquals(8, quads.size());
        assertEquals("Tester", saved.getCOSObject().getString(COSName.T));
    }
}
