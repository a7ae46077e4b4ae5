package com.ralderia.read.imp;

import static com.ralderia.read.imp.Annotating.*;
import static com.ralderia.read.imp.Reading.*;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.view.View;

import com.ralderia.app.AppContext;
import com.ralderia.constants.ToolTags;
import com.ralderia.view.propertybar.imp.PropertyBarImpl;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** A document that forbids annotations gets none: no note tool, and its text menu copies but marks nothing. */
@RunWith(RobolectricTestRunner.class)
public class AnnotRulesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void aDocumentWithoutTheAnnotationPermissionTakesNoAnnotation() throws Exception {
        File file = pdf(tmp.newFile("locked.pdf"));
        try (PDDocument doc = Loader.loadPDF(file)) {
            AccessPermission permission = new AccessPermission();
            permission.setCanModifyAnnotations(false);
            permission.setCanFillInForm(false);
            doc.protect(new StandardProtectionPolicy("owner", "", permission));
            doc.save(file);
        }
        openLoaded(file);
        clickTag(ToolTags.TAG_NOTE);
        assertNull(AppContext.getInstance().getReaderManager().getToolManager().getCurrentTool());
        pressAt(0, 160, 706);
        View bar = PropertyBarImpl.getInstance().getContentView();
        assertNotNull(bar.findViewWithTag(1)); // copy
        assertNull(bar.findViewWithTag(9)); // no strikeout
    }
}
