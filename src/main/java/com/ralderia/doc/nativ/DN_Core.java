/*
 * Connects Java callers to the native document engine. Each public wrapper takes the shared native
 * lock from AppContext, calls its private native counterpart with the same arguments, releases the
 * lock, and returns the native result unchanged. Because every wrapper uses that one lock object,
 * wrapped native calls from different threads compete for the same lock. openDocument identifies a
 * document by an int id; the later calls use a uuid string, and the file utilities use a long
 * handle. Apart from the int status, the only way data can reach the caller through these
 * signatures is the mutable objects it passes in.
 */
package com.ralderia.doc.nativ;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import com.ralderia.app.AppContext;
import com.ralderia.app.common.AppParams;
import com.ralderia.app.common.IAppFileAccess;
import com.ralderia.doc.model.DM_Document;
import com.ralderia.doc.model.DM_Event;
import com.ralderia.doc.model.DM_Page;
import com.ralderia.doc.model.DM_RectF;

import java.util.ArrayList;
import java.util.HashMap;

public class DN_Core {

    public native int oomTest();

    /**
     * The drawing values are distinct powers of two, so each one is a separate bit and several can
     * share one int. DRAWPAGE_UNKNOWN is -1 instead.
     */
    public static final int DRAWPAGE_UNKNOWN = -1;
    public static final int DRAWPAGE_DRAWING = 1;
    public static final int DRAWPAGE_BACKIMAGE = 2;
    public static final int DRAWPAGE_PATCH = 4;
    public static final int DRAWPAGE_THUMBNAIL = 8;



    public static final int ALERT_OK = 1;
    public static final int ALERT_CANCEL = 2;

    public final static int PATCH_SIZE = 512;

    /**
     * Private, so Java code reaches it only through openDocument, which holds the native lock
     * around the call.
     */
    private native int openDocumentImp(int docID, String docPath, String password, String tempPath,
            IAppFileAccess access, String cmapPath, String customSubstFontPath,
            String predefinedPath, String encodeDBPath, String customPathList, String libPath, AppParams dict, IDN_AppProvider provider);

    public int openDocument(int docID, String docPath, String password, String tempPath,
            IAppFileAccess access, String cmapPath, String customSubstFontPath,
            String predefinedPath, String encodeDBPath, String customPathList, String libPath, AppParams dict, IDN_AppProvider provider) {
        // The lock comes from the AppContext singleton, so this call waits while any other wrapper
        // in this class holds it. The finally block releases the lock even if the native call
        // throws.
        AppContext.getInstance().getNativeLock().lock();
        try {
            int ret = openDocumentImp(docID, docPath, password, tempPath, access, cmapPath, customSubstFontPath,
                    predefinedPath, encodeDBPath, customPathList, libPath, dict, provider);
            return ret;
        } finally {
            AppContext.getInstance().getNativeLock().unlock();
        }

    }

    private native int closeDocumentImp(String uuid, AppParams dict);

    public int closeDocument(String uuid, AppParams dict) {
        AppContext.getInstance().getNativeLock().lock();
        // The result is stored in ret so that unlock runs before the value is returned.
        int ret = closeDocumentImp(uuid, dict);
        AppContext.getInstance().getNativeLock().unlock();
        return ret;
    }

    private native int saveDocumentImp(String uuid, String fullPath, boolean bFullSave, boolean bSaveFile);

    /**
     * flag is passed on as the native bFullSave argument; bSaveFile is passed through unchanged.
     */
    public int saveDocument(String uuid, String fullPath, boolean flag, boolean bSaveFile) {
        AppContext.getInstance().getNativeLock().lock();
        int ret = saveDocumentImp(uuid, fullPath, flag, bSaveFile);
        AppContext.getInstance().getNativeLock().unlock();
        return ret;
    }

    private native int getDocumentPropertiesImp(String uuid, AppParams dict);

    public int getDocumentProperties(String uuid, AppParams dict) {
        AppContext.getInstance().getNativeLock().lock();
        int ret = getDocumentPropertiesImp(uuid, dict);
        AppContext.getInstance().getNativeLock().unlock();
        return ret;
    }

    private native int getJsScriptImp(String uuid, String jsScript, AppParams parmas);

    /**
     * The script text goes in as jsScript together with parmas. Only the int status is returned
     * directly.
     */
    public int getJsScript(String uuid, String jsScript, AppParams parmas) {
        AppContext.getInstance().getNativeLock().lock();
        int ret = getJsScriptImp(uuid, jsScript, parmas);
        AppContext.getInstance().getNativeLock().unlock();
        return ret;
    }

    private native int getPageSizeImp(String uuid, int pageIndex, PointF pageSize,
                                      PointF origin, Matrix matrix);

    /**
     * The caller supplies the PointF and Matrix objects. Apart from the int, they are the only way
     * page geometry can come back through this signature.
     */
    public int getPageSize(String uuid, int pageIndex, PointF pageSize,
                                      PointF origin, Matrix matrix) {
        AppContext.getInstance().getNativeLock().lock();
        int ret = getPageSizeImp(uuid, pageIndex, pageSize, origin, matrix);
        AppContext.getInstance().getNativeLock().unlock();
        return ret;
    }

    private native int drawPageImp(String uuid, int pageIndex, Bitmap bitmap, Rect clip, Point origin, int size_x,
            int size_y, int flag, int bkColor, int drawFlags);

    /**
     * The public parameter src becomes the native clip rectangle; the remaining sizes, flags and
     * colour pass through unchanged. The finally block unlocks even if drawing throws.
     */
    public int drawPage(String uuid, int pageIndex, Bitmap bitmap, Rect src, Point origin, int size_x,
            int size_y, int flag, int bkColor, int drawFlags) {
        AppContext.getInstance().getNativeLock().lock();
        try {
            int ret = drawPageImp(uuid, pageIndex, bitmap, src, origin, size_x, size_y, flag, bkColor, drawFlags);
            return ret;
        } finally {
            AppContext.getInstance().getNativeLock().unlock();
        }
    }

    private native int getPageContentMarginImp(String uuid, int pageIndex, DM_RectF rectF);

    /**
     * Takes the project's DM_RectF type, while removeDirtyCaches takes an android RectF.
     */
    public int getPageContentMargin(String uuid, int pageIndex, DM_RectF rectF) {
        AppContext.getInstance().getNativeLock().lock();
        int ret = getPageContentMarginImp(uuid, pageIndex, rectF);
        AppContext.getInstance().getNativeLock().unlock();
        return ret;
    }

    private native int getReflowPageSizeImp(String uuid, int pageIndex, int width_limit, int height_limit,
            PointF pageSize, PointF origin, Matrix matrix);

    /**
     * Has the same shape as getPageSize, with width_limit and height_limit added and passed
     * through unchanged.
     */
    public int getReflowPageSize(String uuid, int pageIndex, int width_limit, int height_limit,
            PointF pageSize, PointF origin, Matrix matrix) {
        AppContext.getInstance().getNativeLock().lock();
        int ret = getReflowPageSizeImp(uuid, pageIndex, width_limit, height_limit,
                pageSize, origin, matrix);
        AppContext.getInstance().getNativeLock().unlock();
        return ret;
    }

    private native int drawReflowPageImp(String uuid, int pageIndex, int width_limit, int height_limit, Bitmap bitmap,
            Rect clip, Point origin, int size_x, int size_y, int bkColor, int drawFlags);

    public int drawReflowPage(String uuid, int pageIndex, int width_limit, int height_limit, Bitmap bitmap,
            Rect src, Point origin,
            int size_x, int size_y, int bkColor, int drawFlags) {
        AppContext.getInstance().getNativeLock().lock();
        try {
            // The native result is returned straight from the try block. The finally block still
            // unlocks after that value is computed and before the caller receives it.
            return drawReflowPageImp(uuid, pageIndex, width_limit, height_limit, bitmap, src, origin, size_x, size_y,
                    bkColor, drawFlags);
        } finally {
            AppContext.getInstance().getNativeLock().unlock();
        }
    }

    private native int getOutlineInfoImp(String uuid, DM_Document.OutlineItem item);

    public int getOutlineInfo(String uuid, DM_Document.OutlineItem item) {
        AppContext.getInstance().getNativeLock().lock();
        int ret = getOutlineInfoImp(uuid, item);
        AppContext.getInstance().getNativeLock().unlock();
        return ret;
    }

    private native int searchPageImp(String uuid, int pageIndex, String search,
            ArrayList<DM_Document.SearchResult> arrayString);

    /**
     * Search results go into the caller's list, which is neither created nor cleared here.
     */
    public int searchPage(String uuid, int pageIndex, String search, ArrayList<DM_Document.SearchResult> arrayString) {
        AppContext.getInstance().getNativeLock().lock();
        int ret = searchPageImp(uuid, pageIndex, search, arrayString);
        AppContext.getInstance().getNativeLock().unlock();
        return ret;
    }

    private native int getDocumentInfoImp(String uuid, ArrayList<String> arrayInfo);

    public int getDocumentInfo(String uuid, ArrayList<String> arrayInfo) {
        AppContext.getInstance().getNativeLock().lock();
        int ret = getDocumentInfoImp(uuid, arrayInfo);
        AppContext.getInstance().getNativeLock().unlock();
        return ret;
    }

    private native int getContentTextImp(String uuid, int pageIndex, StringBuffer content);

    /**
     * Page text can reach the caller only through the supplied StringBuffer. Nothing here empties
     * the buffer first.
     */
    public int getContentText(String uuid, int pageIndex, StringBuffer content) {
        AppContext.getInstance().getNativeLock().lock();
        int ret = getContentTextImp(uuid, pageIndex, content);
        AppContext.getInstance().getNativeLock().unlock();
        return ret;
    }

    private native int buildAdTreeImp(String uuid, HashMap<Object, Object> adTree);

    /**
     * The map is typed Object to Object, so callers must cast the keys and values they read from
     * it.
     */
    public int buildAdTree(String uuid, HashMap<Object, Object> adTree) {
        AppContext.getInstance().getNativeLock().lock();
        int ret = buildAdTreeImp(uuid, adTree);
        AppContext.getInstance().getNativeLock().unlock();
        return ret;
    }

    private native void removeNotNeededCachesImp(String uuid, int currentPageIndex);

    /**
     * This method and the two cache removals after it return void, so a caller cannot tell from
     * the result whether anything was removed.
     */
    public void removeNotNeededCaches(String uuid, int currentPageIndex) {
        AppContext.getInstance().getNativeLock().lock();
        removeNotNeededCachesImp(uuid, currentPageIndex);
        AppContext.getInstance().getNativeLock().unlock();
    }

    private native void removeDirtyCachesImp(String uuid, int iPageIndex, RectF rectF);

    /**
     * Takes the dirty region on page iPageIndex as an android RectF.
     */
    public void removeDirtyCaches(String uuid, int iPageIndex, RectF rectF) {
        AppContext.getInstance().getNativeLock().lock();
        removeDirtyCachesImp(uuid, iPageIndex, rectF);
        AppContext.getInstance().getNativeLock().unlock();
    }

    private native void removeAllCachesImp(String uuid);

    public void removeAllCaches(String uuid) {
        AppContext.getInstance().getNativeLock().lock();
        removeAllCachesImp(uuid);
        AppContext.getInstance().getNativeLock().unlock();
    }

    private native int loadPageImp(String uuid, int pageIndex, DM_Page page);

    /**
     * The caller's DM_Page object is passed in for the page at pageIndex. The returned int is the
     * only status.
     */
    public int loadPage(String uuid, int pageIndex, DM_Page page) {
        AppContext.getInstance().getNativeLock().lock();
        int ret = loadPageImp(uuid, pageIndex, page);
        AppContext.getInstance().getNativeLock().unlock();
        return ret;
    }

    private native int setCurrentAnnotImp(String uuid, int pageIndex, int annotIndex);

    public int setCurrentAnnot(String uuid, int pageIndex, int annotIndex) {
        AppContext.getInstance().getNativeLock().lock();
        int ret = setCurrentAnnotImp(uuid, pageIndex, annotIndex);
        AppContext.getInstance().getNativeLock().unlock();
        return ret;
    }

    private native int handleJniEventImp(int id, String uuid, DM_Event event, String param);

    /**
     * The finally block frees the lock even if the native call throws, so later wrappers are not
     * left waiting.
     */
    public int handleJniEvent(int id, String uuid, DM_Event event, String param) {
        AppContext.getInstance().getNativeLock().lock();
        try {
            int ret = handleJniEventImp(id, uuid, event, param);
            return ret;
        } finally {
            AppContext.getInstance().getNativeLock().unlock();
        }
    }

    private native int utilFileGetSizeImp(long fileReadPointer);

    /**
     * The file utilities take a long handle instead of a uuid, but they still go through the same
     * native lock.
     */
    public int utilFileGetSize(long fileReadPointer) {
        AppContext.getInstance().getNativeLock().lock();
        int ret = utilFileGetSizeImp(fileReadPointer);
        AppContext.getInstance().getNativeLock().unlock();
        return ret;
    }

    private native int utilFileReadBlockImp(long fileReadPointer, int offset, byte[] buffer, int bufOffset, int size);

    /**
     * offset, buffer, bufOffset and size are passed to native code exactly as given, and its int
     * result is returned unchanged.
     */
    public int utilFileReadBlock(long fileReadPointer, int offset, byte[] buffer, int bufOffset, int size) {
        AppContext.getInstance().getNativeLock().lock();
        int ret = utilFileReadBlockImp(fileReadPointer, offset, buffer, bufOffset, size);
        AppContext.getInstance().getNativeLock().unlock();
        return ret;
    }

    private native int utilFileWriteBlockImp(long fileReadPointer, int offset, byte[] buffer, int bufOffset, int size);

    public int utilFileWriteBlock(long fileReadPointer, int offset, byte[] buffer, int bufOffset, int size) {
        AppContext.getInstance().getNativeLock().lock();
        int ret = utilFileWriteBlockImp(fileReadPointer, offset, buffer, bufOffset, size);
        AppContext.getInstance().getNativeLock().unlock();
        return ret;
    }

    public native int testTest(int id, AppParams dict1, AppParams dict2);
}
