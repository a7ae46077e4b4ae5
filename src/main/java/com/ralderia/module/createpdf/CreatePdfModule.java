package com.ralderia.module.createpdf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.foxit.mobile.pdf.lite.R;
import com.ralderia.app.AppContext;
import com.ralderia.app.AppModule;
import com.ralderia.app.util.AppNativeUtil;
import com.ralderia.view.filebrowser.adapter.FileItem;

import java.io.File;
import java.util.ArrayList;

/** Makes PDFs from images or merges PDFs through AppNativeUtil; the engine reports both jobs here. */
public class CreatePdfModule implements AppModule {
    public static final int MERGE_OK = 1;
    public static final int MERGE_FAILED = 2;
    /** Whether the job that reports next is a merge (else a PDF made of images). */
    private volatile boolean merging;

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

    /** MERGE_OK or MERGE_FAILED of the merge or the made PDF; tells the user. */
    public void onMergeResult(int result) {
        if (merging) {
            AppContext.getInstance().getToastManager().show(result == MERGE_OK ? R.string.merge_pdf_done : R.string.merge_pdf_failed);
        } else {
            AppContext.getInstance().getToastManager().show(result == MERGE_OK ? R.string.create_pdf_done : R.string.create_pdf_failed);
        }
    }

    // ---- the home screen's create and merge (area home) ----

    /** Lets the user pick PDFs of the folder and merges them; the engine reports the result. */
    public void mergePdf(String folder) {
        pick(folder, true);
    }

    public void showMergePdf(String folder) {
        mergePdf(folder);
    }

    /** Lets the user pick images of the folder and makes a PDF of them. */
    public void createPdf(String folder) {
        pick(folder, false);
    }

    public void showCreatePdf(String folder) {
        createPdf(folder);
    }

    public void createNewPdf(String folder) {
        createPdf(folder);
    }

    private void pick(String folder, final boolean merge) {
        Activity activity = AppContext.getInstance().getMainFrame().getActivity();
        final ArrayList<File> files = new ArrayList<File>();
        File[] children = new File(folder).listFiles();
        if (children != null) {
            for (File child : children) {
                String name = child.getName().toLowerCase();
                if (child.isFile() && (merge ? name.endsWith(".pdf") : name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png"))) {
                    files.add(child);
                }
            }
        }
        String[] names = new String[files.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = files.get(i).getName();
        }
        final boolean[] checked = new boolean[names.length];
        new AlertDialog.Builder(activity)
                .setTitle(merge ? R.string.hm_merge_pdf : R.string.hm_new_pdf)
                .setMultiChoiceItems(names, checked, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        checked[which] = isChecked;
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final ArrayList<FileItem> chosen = new ArrayList<FileItem>();
                        final ArrayList<String> paths = new ArrayList<String>();
                        for (int i = 0; i < checked.length; i++) {
                            if (checked[i]) {
                                FileItem item = new FileItem();
                                item.path = files.get(i).getPath();
                                chosen.add(item);
                                paths.add(item.path);
                            }
                        }
                        if (chosen.isEmpty()) {
                            return;
                        }
                        merging = merge;
                        AppContext.getInstance().getThreadManager().runInBackground(new Runnable() {
                            @Override
                            public void run() {
                                boolean ok = merge ? AppNativeUtil.mergePDF(chosen) == 0 : AppNativeUtil.createPDF(0, paths, null);
                                if (!ok) {
                                    AppContext.getInstance().getThreadManager().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            onMergeResult(MERGE_FAILED);
                                        }
                                    });
                                }
                            }
                        });
                    }
                })
                .show();
    }
}
