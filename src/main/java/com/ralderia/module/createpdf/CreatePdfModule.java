package com.ralderia.module.createpdf;

import com.foxit.mobile.pdf.lite.R;
import com.ralderia.app.AppContext;
import com.ralderia.app.AppModule;

/** Makes PDFs from images or merges PDFs through AppNativeUtil; the engine reports merges here. */
public class CreatePdfModule implements AppModule {
    public static final int MERGE_OK = 1;
    public static final int MERGE_FAILED = 2;

    @Override
    public String getName() {
        return "CreatePDFModule";
    }

    @Override
    public boolean loadModule() {
        return true;
    }

    @Override
    public boolean unloadModule() {
        return true;
    }

    /** MERGE_OK or MERGE_FAILED; tells the user. */
    public void onMergeResult(int result) {
        AppContext.getInstance().getToastManager().show(result == MERGE_OK ? R.string.merge_pdf_done : R.string.merge_pdf_failed);
    }
}
