package com.ralderia.view.filebrowser.adapter;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import com.ralderia.app.AppContext;
import com.ralderia.view.filebrowser.FileItemCallback;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Thumbnails of PDF files for the file lists: the first page, drawn in the background and kept by
 * path. A file whose page can't be drawn keeps its placeholder icon.
 */
public class ThumbnailLoader {
    private static final int WIDTH = 96;
    private static final ThumbnailLoader instance = new ThumbnailLoader();

    private final Map<String, Bitmap> thumbnails = new HashMap<>();
    private final Set<String> loading = new HashSet<>();

    public static ThumbnailLoader getInstance() {
        return instance;
    }

    /** The thumbnail made before, or null: then it is made and cb hears when it is ready. */
    public synchronized Bitmap getThumbnail(String path, FileItemCallback cb) {
        Bitmap bitmap = thumbnails.get(path);
        if (bitmap == null && loading.add(path)) {
            load(path, cb);
        }
        return bitmap;
    }

    /** Makes the thumbnail again (the file changed). */
    public synchronized void requestThumbnail(String path, FileItemCallback cb) {
        thumbnails.remove(path);
        if (loading.add(path)) {
            load(path, cb);
        }
    }

    private void load(final String path, final FileItemCallback cb) {
        AppContext.getInstance().getThreadManager().runInBackground(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = render(path);
                synchronized (ThumbnailLoader.this) {
                    loading.remove(path);
                    if (bitmap != null) {
                        thumbnails.put(path, bitmap);
                    }
                }
                if (cb != null) {
                    cb.onResult(bitmap != null, path);
                }
            }
        });
    }

    private static Bitmap render(String path) {
        try (ParcelFileDescriptor fd = ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
             PdfRenderer renderer = new PdfRenderer(fd);
             PdfRenderer.Page page = renderer.openPage(0)) {
            int height = Math.max(1, WIDTH * page.getHeight() / Math.max(1, page.getWidth()));
            Bitmap bitmap = Bitmap.createBitmap(WIDTH, height, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.WHITE);
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            return bitmap;
        } catch (Throwable e) {
            return null;
        }
    }
}
