package com.ralderia.home.photo2pdf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.foxit.mobile.pdf.lite.R;
import com.lorronor.mobile.scanning.DocumentEditingSession;
import com.lorronor.mobile.scanning.DocumentSession;
import com.lorronor.mobile.scanning.DocumentSessionManager;
import com.lorronor.mobile.scanning.DocumentSessionManagerImpl;
import com.pellenia.android.appframework.BitmapWithMetadata;
import com.pellenia.android.appframework.Document;
import com.ralderia.app.AppContext;
import com.ralderia.app.AppModule;
import com.ralderia.app.listener.ActivityAdapter;
import com.ralderia.app.util.AppFileUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Makes a PDF from photos: it starts by letting the user pick the images, which become the pages of
 * a scanning session saved as a PDF in AppDocs, then opened.
 */
public class HM_Photo2PDFModule implements AppModule {
    public static final int REQUEST_PICK_IMAGES = 7101;

    private final ActivityAdapter activityCallback = new ActivityAdapter() {
        @Override
        public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
            if (requestCode == REQUEST_PICK_IMAGES && resultCode == Activity.RESULT_OK && data != null) {
                makePdf(activity, data);
            }
        }
    };

    @Override
    public String getName() {
        return "photo2pdf";
    }

    @Override
    public boolean loadModule() {
        AppContext.getInstance().getMainFrame().registerActivityListener(activityCallback);
        return true;
    }

    @Override
    public boolean unloadModule() {
        AppContext.getInstance().getMainFrame().unregisterActivityListener(activityCallback);
        return true;
    }

    /** from names the module the user came from. */
    public void initMoudle(String from) {
        Activity activity = AppContext.getInstance().getHomeManager().getActivity();
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        intent.putExtra("from", from);
        activity.startActivityForResult(intent, REQUEST_PICK_IMAGES);
    }

    /** Each picked image (several in the clip data, or one) becomes a page; the SDK's licence may refuse. */
    private void makePdf(Activity activity, Intent data) {
        try {
            DocumentSessionManager manager = DocumentSessionManagerImpl.getInstance();
            DocumentEditingSession session = manager.createSession();
            int count = data.getClipData() != null ? data.getClipData().getItemCount() : 1;
            for (int i = 0; i < count; i++) {
                Uri uri = data.getClipData() != null ? data.getClipData().getItemAt(i).getUri() : data.getData();
                BitmapWithMetadata page = new BitmapWithMetadata();
                try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
                    page.setBitmap(BitmapFactory.decodeStream(in));
                }
                session.addPage(page);
            }
            File folder = new File(AppFileUtil.getSDPath(), "AppDocs");
            folder.mkdirs();
            String path = new File(folder, "Photos " + System.currentTimeMillis() + ".pdf").getPath();
            manager.saveSessionAsDocument(session, path, Document.DocumentType.PDF, new DocumentSessionManager.ProgressListener() {
                public void onStartedAction(DocumentSession session, String name) {
                }

                public void onFinishedAction(DocumentSession session, Document document) {
                    AppContext.getInstance().getMainFrame().openDocument(document.getFilename());
                }

                public void onCanceledAction(DocumentSession session) {
                    AppContext.getInstance().getToastManager().show(R.string.hm_photo2pdf_failed);
                }

                public void onUpdateProgress(DocumentSession session, int progress, int max) {
                }
            });
        } catch (IOException | RuntimeException e) {
            AppContext.getInstance().getToastManager().show(R.string.hm_photo2pdf_failed);
        }
    }
}
