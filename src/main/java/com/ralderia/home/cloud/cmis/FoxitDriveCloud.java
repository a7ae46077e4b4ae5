/*
 * Connects the app's cloud browser and PDF reader to a CMIS repository: it lists, creates,
 * renames, deletes, uploads and downloads items through a session built from the account's access
 * token, and streams linearized PDFs to the reader by byte ranges. A cloud document is addressed
 * by a colon-separated path built in openFile. prepare, fillHistoryItem and getSchema then set the
 * object id, restore the reading position and size the block cache before the reader calls
 * readBlock, which goes through readRange and getBlock into a static block cache backed by a temp
 * file. savePageState posts the reading position on a worker thread, and Handlers report outcomes
 * on the main thread.
 */
package com.ralderia.home.cloud.cmis;

import android.app.Activity;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.foxit.mobile.pdf.lite.R;
import com.ralderia.app.AppContext;
import com.ralderia.app.listener.FormListener;
import com.ralderia.app.AppModule;
import com.ralderia.app.common.AppResult;
import com.ralderia.app.common.IAppFileAccess;
import com.ralderia.app.common.OnResultListener;
import com.ralderia.app.common.FileReaderBackend;
import com.ralderia.app.common.HistoryManager.HistoryItem;
import com.ralderia.app.logger.AppLogger;
import com.ralderia.app.util.AppFileUtil;
import com.ralderia.app.util.AppNativeUtil;
import com.ralderia.app.util.DeviceInfo;
import com.ralderia.app.util.CommonUtil;
import com.ralderia.doc.DocumentSource;
import com.ralderia.config.ServerConfig;
import com.ralderia.home.HomeConfig;
import com.ralderia.home.cloud.CloudAccount;
import com.ralderia.home.cloud.CloudConstants;
import com.ralderia.home.cloud.CloudFileUtil;
import com.ralderia.home.cloud.CloudModule;
import com.ralderia.home.cloud.CloudProvider;
import com.ralderia.home.cloud.CloudProvider.CloudCallback;
import com.ralderia.home.cloud.CloudProvider.CloudOpenCallback;
import com.ralderia.home.cloud.CloudProvider.CloudContext;
import com.ralderia.home.cloud.HM_CloudFileItem;
import com.ralderia.module.connectpdf.account.AccountManager;
import com.ralderia.view.filebrowser.adapter.FileItem;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.client.api.Rendition;
import org.apache.chemistry.opencmis.client.api.Session;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Acts at once as a module, a cloud provider for the browser and a read-only file backend for the
 * reader; canRead and canWrite both return false and writeBlock does nothing, so reader access
 * goes only through getSchema and readBlock.
 */
public class FoxitDriveCloud implements AppModule, IAppFileAccess, FileReaderBackend, CloudProvider
{
    /**
     * Base URL for the reading-position endpoints used by postReadingPosition and
     * fetchPreviewInfo, read once when the class loads.
     */
    public static String serverUrl = ServerConfig.getServerUrl();

    /**
     * Created by authorize or listFiles and cleared by release; getFileAccess returns null while
     * it is null, and every repository read dereferences it.
     */
    private Session     session;

    /**
     * One listing row or one saved reading position, all held as strings; listFolderEntries fills
     * the first group, fetchPreviewInfo the second. Empty strings mean absent, and the parse
     * helpers map them to 0, or to 1 for zoom.
     */
    class FileEntry
    {
        /**
         * 69648 for a folder and 69633 for a document, as set in listFolderEntries; listFiles adds
         * a trailing slash to folder paths by this value. Children of any other base type keep 0.
         */
        int type;
        String path = "";
        String name = "";
        String size = "";
        String modifiedTime = "";
        String hash = "";
        String id = "";

        String lastOpenedTime = "";
        String pageIndex = "";
        String scrollX = "";
        String scrollY = "";
        String zoomLevel = "";
        String displayMode = "";
        String pageRotation = "";
        String modeFlag = "";
        String extraData = "";
    }

    /**
     * Out-parameter of listFolderEntries carrying how many entries it stored in fileEntries.
     */
    class ListResult
    {
        public int count;
    }

    /**
     * Runs on the thread manager after savePageState shows its progress dialog: uploads the
     * reader's view state, closes the dialog and reports the result code to syncHandler.
     */
    private class OpenFileTask implements Runnable
    {
        private String       filePath;
        private HistoryItem  readerParams;

        public OpenFileTask(String filePath, HistoryItem readerParams)
        {
            this.filePath = filePath;
            this.readerParams = readerParams;
        }

        public void run()
        {
            // Stays -1 when the path is not a cloud path or no server row matches, which
            // syncHandler shows as a failure.
            int nResult = -1;
            if (filePath.startsWith("1:Foxit Cloud:"))
            {
                // Field 2 of the colon-split path is the account matched against column 4, and
                // field 3 is the object id sent to the server; a path whose fields are 1,
                // provider, user, id, hash, name, size, /name gives paths[2] = user and paths[3] =
                // id. A colon inside any field shifts these indexes.
                String[] paths = filePath.split(":");
                Cursor c = AppContext.getInstance().getDatabase()
                        .query("cloudserver", null, null, null, null, null, null);
                int count = c.getCount();
                String oid = null;
                int index = 0;
                // Linear scan of every cloudserver row for one whose column 1 is this provider's
                // name and column 4 the account; column 2 is kept and becomes
                // postReadingPosition's first argument, which is sent as the session cookie.
                for (; index < count; index++)
                {
                    c.moveToPosition(index);
                    if (c.getString(1).equals(
                            FoxitDriveCloud.this.getName())
                            && c.getString(4).equals(paths[2]))
                    {
                        oid = c.getString(2);
                        c.getString(6);
                        break;
                    }
                }
                c.close();
                FoxitDriveCloud.this.objectId = oid;
                // index equals count only when the loop ran off the end without a match.
                if (index != count)
                {
                    // Page mode 3 stores its position in scrollX, scrollY and scale, other modes
                    // in the offset point and zoom; fillHistoryItem restores into the same fields
                    // by the same split.
                    if (readerParams.getViewState().pageMode == 3)
                    {
                        nResult = postReadingPosition(oid, paths[3], readerParams.getViewState().pageIndex, 
                                readerParams.getViewState().scrollX, readerParams.getViewState().scrollY, readerParams.getViewState().scale, 
                                readerParams.getViewState().pageMode, String.valueOf(readerParams.getViewState().rotation));
                    }
                    else
                    {
                        nResult = postReadingPosition(oid, paths[3], readerParams.getViewState().pageIndex, readerParams.getViewState().getOffset().x,
                                readerParams.getViewState().getOffset().y, readerParams.getViewState().zoom, 
                                readerParams.getViewState().pageMode, String.valueOf(readerParams.getViewState().rotation));
                    }
                }
            }
            
            // The dialog is dismissed from this worker thread; the catch keeps an
            // IllegalArgumentException thrown by dismiss from skipping the result message below.
            try
            {
                progressDialog.dismiss();
            }
            catch (IllegalArgumentException e)
            {
                e.printStackTrace();
            }
            // Hands the code to the main thread, where syncHandler shows the success toast only
            // for 0.
            Message msg = new Message();
            msg.what = nResult;
            syncHandler.sendMessage(msg);
        }
    }

    /**
     * Shows the outcome of fillHistoryItem's position lookup: 0 from fetchPreviewInfo gives the
     * success toast, any other code the failure toast. The no-argument Handler binds to the Looper
     * of the thread that constructs this object, so construction needs one.
     */
    public Handler      openHandler   = new Handler()
                                      {
                                          public void handleMessage(Message msg)
                                          {
                                              switch(msg.what)
                                              {
                                                  case 0:
                                                      AppContext.getInstance().getToast().show(AppContext.getInstance().getApplicationContext()
                                                              .getString(R.string.cloud_synreadingsuccess));
                                                      break;
                                                  default:
                                                      AppContext.getInstance().getToast().show(AppContext.getInstance().getApplicationContext().getString(R.string.cloud_synreadingfailed));
                                                      break;
                                              }
                                          };
                                      };

    /**
     * Same two toasts as openHandler, for the upload run by OpenFileTask; both -1 and 8 count as
     * failure.
     */
    private Handler     syncHandler   = new Handler()
                                      {
                                          public void handleMessage(Message msg)
                                          {
                                              if (msg.what == 0)
                                              {
                                                  AppContext.getInstance().getToast().show(AppContext.getInstance().getApplicationContext()
                                                          .getString(R.string.cloud_synreadingsuccess));
                                              }
                                              else
                                              {
                                                  AppContext.getInstance().getToast().show(AppContext.getInstance().getApplicationContext()
                                                          .getString(R.string.cloud_synreadingfailed));
                                              }
                                          };
                                      };

    /**
     * Uploads a reading position as JSON and returns 0 when the server answers 200 with a
     * page_number, 8 otherwise. A scale of 1.25 is sent as zoom_mode 125.0, while a negative scale
     * goes through unchanged.
     */
    public static int postReadingPosition(String sessionId, String objectId, int pageIndex, int startX,
            int startY, float scale, int displayMode, String pageRotate)
    {
        try
        {
            JSONObject root = new JSONObject();
            JSONObject pageInfo = new JSONObject();
            JSONObject clientData = new JSONObject();
            clientData.put("client_name", "Example Moblie PDF For Android");
            clientData.put("page_rotate", pageRotate);
            clientData.put("display_mode", displayMode);
            if (scale < 0)
            {
                AppLogger.debug("history", "set scale " + scale);
                clientData.put("zoom_mode", scale);
            }
            else
            {
                AppLogger.debug("history", "set scale " + 100.0f * scale);
                clientData.put("zoom_mode", 100.0f * scale);
            }
            AppLogger.debug("history", "set x " + startX);
            AppLogger.debug("history", "set y " + startY);
            // pageIndex is zero-based here and one-based on the server: 4 is sent as page_id and
            // page_number 5, and fillHistoryItem subtracts the 1 again.
            pageInfo.put("page_id", pageIndex + 1);
            pageInfo.put("start_pos_x", startX);
            pageInfo.put("start_pos_y", startY);
            pageInfo.put("reading_client_data", clientData);
            root.put("object_id", objectId);
            root.put("page_number", pageIndex + 1);

            // The token travels in the query string and sessionId in a cookie; both timeouts are
            // 10 seconds.
            String starurl = serverUrl + "/api/document/post-doc-preview-page?access-token="
                    + AccountManager.getInstance().getAccessToken();
            URL url = new URL(starurl);
            HttpURLConnection urlConnection = (HttpURLConnection) url
                    .openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Cookie", "FOXIT_SESSIONID=" + sessionId);
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            urlConnection.setRequestProperty("Content-Type", "application/json");
            // Content-Length and the body both use getBytes() with the default charset, so their
            // byte counts agree.
            urlConnection.setRequestProperty("Content-Length", String.valueOf(root.toString().getBytes().length));
            urlConnection.setConnectTimeout(10000);
            urlConnection.setReadTimeout(10000);
            urlConnection.setUseCaches(false);

            OutputStream out = urlConnection.getOutputStream();
            out.write(root.toString().getBytes());
            out.flush();
            out.close();

            if (urlConnection.getResponseCode() == 200)
            {
                BufferedReader rd = new BufferedReader(
                        new InputStreamReader(urlConnection.getInputStream()));
                StringBuffer sb = new StringBuffer();
                String line;
                while ((line = rd.readLine()) != null)
                {
                    sb.append(line);
                }
                JSONObject result = (JSONObject) new JSONTokener(sb.toString()).nextValue();
                // getString throws rather than returning null when the key is absent, so that case
                // ends in the catch below and returns 8.
                return result.getString("page_number") != null ? 0 : 8;
            }
        }
        catch (Exception e)
        {
            com.ralderia.app.util.LogUtil.log("Exception", "" + e.getMessage());
            e.printStackTrace();
            return 8;
        }
        return 8;
    }

    /**
     * Registers with the cloud module, the file access registry and the event manager;
     * unloadModule undoes the same three steps, so the two must change together.
     */
    public boolean loadModule()
    {
        CloudModule md = (CloudModule) AppContext.getInstance()
                .getModule("cloud");
        md.registerProvider(this);

        AppContext.getInstance().getFileAccessRegistry().addItem(this);
        AppContext.getInstance().getEventManager().addFormListener(progressListener);
        return true;
    }

    public boolean unloadModule()
    {
        CloudModule md = (CloudModule) AppContext.getInstance()
                .getModule("cloud");
        md.unregisterProvider(this);

        AppContext.getInstance().getFileAccessRegistry().removeItem(this);
        AppContext.getInstance().getEventManager().removeFormListener(progressListener);
        return true;
    }

    private List<CloudAccount>  listeners      = new ArrayList<CloudAccount>();
    private boolean             enabled        = true;
    /**
     * User id from AccountManager or the account; compared with field 2 of cloud paths in
     * getFileAccess and used to build remoteRoot.
     */
    private String              accountName;

    // Range reads are served from fixed-size blocks, kept in memory and mirrored to a temp file.
    private static String       cachedKey      = null;
    /**
     * Byte length of the document behind cachedKey; with blockSize it fixes blockCount.
     */
    private static int          cachedSize     = 0;
    /**
     * 262144 bytes; every block except possibly the last has exactly this length, and sliceBytes
     * relies on that.
     */
    private static int          blockSize      = 256 * 1024;
    /**
     * Ceiling of cachedSize / blockSize, so 600000 bytes give 3 blocks.
     */
    private static int          blockCount;
    /**
     * In-memory blocks indexed by block number; null means not in memory, though the block may
     * still sit in the temp file.
     */
    private static Vector<byte[]> blockCache;

    /**
     * Next free block slot in the temp file; it advances only together with an add to
     * cachedBlockIndexes, so slot i holds block cachedBlockIndexes[i].
     */
    private static int            cacheWriteIndex    = 0;
    /**
     * Limit on blocks touchBlock keeps in memory at once.
     */
    private static int            maxCachedBlocks    = 8;
    /**
     * Count of remotely fetched blocks still held in memory; touchBlock evicts once it exceeds
     * maxCachedBlocks.
     */
    private static int            cachedBlockTotal   = 0;
    /**
     * Block numbers in load order, oldest first; touchBlock evicts from the front.
     */
    private static List<Integer>  recentBlocks;
    /**
     * Shared listing buffer: listFolderEntries clears and refills it, then the getEntry accessors
     * read it by index, so element i of each accessor's array describes the same child.
     */
    private static ArrayList<FileEntry> fileEntries                = null;
    private ProgressDialog              progressDialog             = null;
    /**
     * Opened and closed for each read or write in getBlock and readBlockFromCache rather than held
     * open.
     */
    public static RandomAccessFile      cacheFile                     = null;
    /**
     * Block numbers in the order they were written to the temp file; a block's position here is
     * its slot.
     */
    public static ArrayList<Integer>    cachedBlockIndexes            = null;
    public static char[]                hexDigits                     = {};

    private String  fileName;
    /**
     * Object id of the open document, from field 3 of the cloud path; getSchema and readBlock use
     * it, and it is the block cache key.
     */
    private String  fileId;
    private String  objectId;
    /**
     * Set by getSchema from the linearized index; 0 makes readBlock return 0, and readRemoteRange
     * clamps reads to it.
     */
    private int     fileSize;
    private String  fileDigest;
    private String  pageRotation;
    /**
     * Stored by authorize and invoked by loginHandler with the login result.
     */
    private CloudCallback callback;
    private TextView    passwordErrorView;

    /**
     * Fetches the linearized index for this.fileId, the id set by fillHistoryItem, derives the
     * file size from it in native code and sizes the block cache for that id; the fileId parameter
     * is not read. When no index is found it returns 200 and zeroes fileSize, which later makes
     * readBlock return 0.
     */
    public int getSchema(AppResult result, String fileId)
    {
        int err = 0;
        byte[] schema = fetchLinearizedIndex(this.fileId);
        if (schema == null)
        {
            fileSize = 0;
            err = 200;
        }
        else
        {
            new AppNativeUtil();
            fileSize = AppNativeUtil.getFileSizeFromSchema(schema);
            // Must come before any readBlock: readRange compares against cachedKey, which
            // initCache sets.
            initCache(this.fileId, fileSize);
            AppLogger.debug("", "##cmis## filesize: " + fileSize);
            result.mResult = schema;
        }
        return err;
    }

    public int getSize()
    {
        return fileSize;
    }

    public boolean canRead()
    {
        return false;
    }

    public boolean canWrite()
    {
        return false;
    }

    /**
     * Copies the bytes for nOffset up to nOffset + size into data starting at from and returns how
     * many were copied; it returns 0 when the size is unknown, the range read fails, or the range
     * comes back longer than size.
     */
    public int readBlock(int nOffset, byte[] data, int from, int size)
    {
        AppLogger.debug("", "readBlock");
        int readSize = 0;
        if (fileSize != 0)
        {
            byte[] rangeBuf = readRange(fileId, objectId, fileDigest, nOffset, size, pageRotation);
            if (rangeBuf != null && rangeBuf.length <= size)
            {
                System.arraycopy(rangeBuf, 0, data, from, rangeBuf.length);
                readSize = rangeBuf.length;
            }
            else
            {
                readSize = 0;
            }
        }
        return readSize;
    }

    public int writeBlock(int nOffset, byte[] data, int from, int size)
    {
        return 0;
    }

    public void flush()
    {
    }

    /**
     * Accepts cloud paths and local cache copies, and nothing at all while HomeConfig.showTasks is
     * false.
     */
    public boolean canHandle(String path)
    {
        if (!HomeConfig.showTasks)
            return false;
        return path.startsWith("1:Foxit Cloud:") || isLocalCachePath(path);
    }
    
    /**
     * Serves a cloud path only while a session exists, the path's account in field 2 is the
     * signed-in one and the object id in field 3 exists in the repository, which costs a round
     * trip.
     */
    public IAppFileAccess getFileAccess(String fullPath)
    {
        IAppFileAccess fileAccess = null;
        if (fullPath.startsWith("1:Foxit Cloud:") && session != null)
        {
            String[] paths = fullPath.split(":");
            if(paths[2].equals(accountName) && hasAccess(paths[3]))
            {
                fileAccess = this;
            }                
        }
        
        return fileAccess;
    }

    /**
     * Returns null unless readerParams already holds a file access or a document. For a cloud path
     * the document reads through this object with path set to the object id; otherwise fileAccess
     * is cleared so the path opens as an ordinary file.
     */
    public DocumentSource prepare(String fullPath, HistoryItem readerParams)
    {
        DocumentSource doc = null;
        if (readerParams != null && (readerParams.getFileAccess() != null || readerParams.getDocument() != null))
        {
            doc = readerParams.getDocument();
            if(doc == null)
            {
                doc = new DocumentSource();
                doc.title = fullPath;
            }
            if (fullPath.startsWith("1:Foxit Cloud:"))
            {
                doc.fileAccess = this;
                doc.path = getFileId(fullPath);
            }
            else
            {
                doc.fileAccess = null;
            }
            doc.page = AppFileUtil.getFileType(fullPath);
        }
        return doc;
    }

    /**
     * Field 3 of the colon-split cloud path is the repository object id.
     */
    private String getFileId(String fullPath)
    {
        String[] results = fullPath.split(":");
        return results[3];
    }

    /**
     * Restores the reading position saved on the server into readerParams. It resolves the
     * account's row in cloudserver, fetches the saved position, and applies it when the reader has
     * no local open time or the server's is later; the fetch result goes to openHandler as a
     * toast. Non-cloud paths return right after the file access is set.
     */
    public void fillHistoryItem(DocumentSource doc, HistoryItem readerParams)
    {
        String fullPath = doc.title;
        FileEntry fe = new FileEntry();
        readerParams.setFileAccess(getFileAccess(fullPath));
        if (!fullPath.startsWith("1:Foxit Cloud:"))
            return;

        ListResult lr = new ListResult();
        String server_id = "";
        // A local cache copy takes its server id from the path and a digest of the file; a cloud
        // path takes account, name, hash and object id from fields 2, 5, 4 and 3.
        if (isLocalCachePath(fullPath))
        {
            server_id = CloudConstants.getServerId(fullPath);
            fileDigest = computeFileDigest(
                    new File(fullPath), "");
            fileName = fullPath.substring(fullPath.lastIndexOf("/") + 1);
        }
        else
        {
            String[] paths = fullPath.split(":");
            server_id = paths[2];
            fileName = paths[5];
            fileDigest = paths[4];
            fileId = paths[3];
        }

        Cursor c = AppContext
                .getInstance()
                .getDatabase()
                .query("cloudserver",
                        null,
                        null,
                        null,
                        null,
                        null,
                        null);
        int count = c.getCount();
        String oid = null;
        int index = 0;
        for (; index < count; index++)
        {
            c.moveToPosition(index);
            if (c.getString(1).equals(getName())
                    && c.getString(4).equals(server_id))
            {
                oid = c.getString(2);
                break;
            }
        }
        c.close();
        objectId = oid;
        // Without a matching server row nothing is fetched and no toast is shown.
        if (index != count)
        {
            if(fullPath.startsWith("1:Foxit Cloud:"))
            {
                fileId = getFileId(fullPath);
            }
            else
            {
                fileId = doc.path;
            }
            int result = fetchPreviewInfo(
                    AccountManager.getInstance().getAccessToken(), fe, fileId);
            if (result == 0)
            {
                // Decision code: 1 applies the server position, 2 (a date that failed to parse)
                // returns silently, and -1 or 0 keep the local position but still show the toast.
                // It starts at 12 and every branch overwrites it.
                int lastTime = 12;
                if (readerParams.getLastOpenTime().equals(""))
                {
                    lastTime = 1;
                }
                else
                {
                    if((fe.lastOpenedTime).length()>0)
                    {
                        String lastOpenTimeAtPlatFrom = CloudFileUtil.formatDate(Long.valueOf(fe.lastOpenedTime));
                        // compareDates(server, local) gives 1 when the server's time is later, -1
                        // when earlier and 0 when equal.
                        lastTime = compareDates(lastOpenTimeAtPlatFrom, readerParams.getLastOpenTime());
                    }
                    else
                    {
                        lastTime = 1;
                    }                        
                }
                if (lastTime == 2)
                {
                    return;
                }
                else if (lastTime == 1)
                {
                    AppLogger.debug("history", "index " + fe.pageIndex);
                    AppLogger.debug("history",
                            "" + parseStartPosX(fe.scrollX));
                    AppLogger.debug("history",
                            "" + parseStartPosY(fe.scrollY));
                    if((fe.lastOpenedTime).length()>0)
                        readerParams.setLastOpenTime(CloudFileUtil.formatDate(Long.valueOf(fe.lastOpenedTime)));
                    if(fe.pageIndex.length()>0)
                        readerParams.getViewState().pageIndex = Integer.valueOf(fe.pageIndex) - 1;
                    else
                        readerParams.getViewState().pageIndex = 0;
                        
                    int tempDisplayMode = 0;
                    if((fe.modeFlag).length()>0)
                        tempDisplayMode = Integer.valueOf(fe.modeFlag);

                    // Mode 3 restores scroll, scale and rotation with layout 2; other modes
                    // restore scroll and rotation and choose between a custom zoom and fit page.
                    if (tempDisplayMode == 3)
                    {
                        readerParams.getViewState().scrollX = parseStartPosX(fe.scrollX);
                        readerParams.getViewState().scrollY = parseStartPosY(fe.scrollY);
                        // parseZoomPercent gives 1 for an empty value, so an empty zoom becomes a
                        // scale of 0.01, while "150" becomes 1.5.
                        readerParams.getViewState().scale = (float) parseZoomPercent(fe.zoomLevel) / 100.0f;
                        readerParams.getViewState().pageLayout = 2;
                        readerParams.getViewState().pageMode = 3;
                        readerParams.getViewState().rotation = parseIntOrZero(fe.pageRotation);
                    }
                    else
                    {
                        readerParams.getViewState().scrollX = parseStartPosX(fe.scrollX);
                        readerParams.getViewState().scrollY = parseStartPosY(fe.scrollY);

                        // Only zooms above 100 percent are kept: "150" gives zoom 1.5 with layout
                        // 2 and fit mode 3, while "100" or less, or an empty value (0.01), falls
                        // to fit page at zoom 1.
                        if ((parseZoomPercent(fe.zoomLevel) / 100.0) > 1)
                        {
                            AppLogger.debug("history", "customize "
                                    + (parseZoomPercent(fe.zoomLevel) / 100.0));
                            readerParams.getViewState().zoom = (float) parseZoomPercent(fe.zoomLevel) / 100.0f;
                            readerParams.getViewState().pageLayout = 2;
                            readerParams.getViewState().fitMode = 3;
                        }
                        else
                        {
                            AppLogger.debug("history", "fitpage");
                            readerParams.getViewState().pageLayout = 1;
                            readerParams.getViewState().zoom = 1;
                        }
                        readerParams.getViewState().rotation = parseIntOrZero(fe.pageRotation);
                    }
                }

                // Sent whenever fetchPreviewInfo returned 0, including the -1 and 0 cases that
                // keep the local position.
                Message msg = new Message();
                msg.what = result;
                openHandler.sendMessage(msg);
            }
            else
            {
                Message msg = new Message();
                msg.what = result;
                openHandler.sendMessage(msg);
            }
        }
    }

    /**
     * For a cloud path it shows a non-cancellable dialog, starts OpenFileTask to upload the
     * position and, without waiting for it, fills size, name and path from the cloud path and
     * records the history entry. The task reads readerParams on its own thread while this method
     * updates it.
     */
    public void savePageState(boolean chooseDocViewModeFlag, String fullPath, HistoryItem readerParams, final DocumentSource doc)
    {
        if (!fullPath.startsWith("1:Foxit Cloud:"))
        {
            // A local copy's page is kept as a local file's is.
            AppContext.getInstance().getRecentFiles().addToHistory(readerParams);
            return;
        }
        progressDialog = new ProgressDialog(AppContext.getInstance().getMainFrame().getActivity());
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(false);
        progressDialog.setMessage(AppContext.getInstance().getApplicationContext()
                .getString(R.string.cloud_sync));
        progressDialog.show();
        AppContext
                .getInstance()
                .getThreadManager()
                .execute(new OpenFileTask(fullPath, readerParams));
        
        if(fullPath.startsWith("1:Foxit Cloud:"))
        {
            // Field 6 holds the byte count that openFile put into the path, formatted here for
            // display.
            readerParams.setFileSize(getFileTitle(fullPath));
            readerParams.setName(getCloudFileName(fullPath));
            readerParams.setPath(getFilePath(fullPath));
        }            
        AppContext.getInstance().getRecentFiles().addToHistory(readerParams);
    }

    /**
     * Field 5 of the cloud path is the file's display name.
     */
    private String getCloudFileName(String fullPath)
    {
        String[] results = fullPath.split(":");
        return results[5];
    }

    private String getFilePath(String fullPath)
    {
        return fullPath;
    }

    private String getFileTitle(String fullPath)
    {
        String[] results = fullPath.split(":");
        return CloudFileUtil.formatSize(results[6]);
    }

    /**
     * A local cache copy must start with the provider's temp folder under ROOT_PATH and contain
     * another slash beyond a fixed offset; the search begins 19 characters after where the
     * cache-folder marker starts, or at index 18 when the marker is absent.
     */
    static public boolean isLocalCachePath(String fullPath)
    {
        if (!fullPath.startsWith(CloudConstants.ROOT_PATH + "Tmp/Foxit Drive"))
            return false;
        if (fullPath.indexOf("/", fullPath.indexOf("Foxit/Foxit cloud/") + 19) != -1)
            return true;
        return false;
    }

    /**
     * Assembles the requested range from cache blocks, returning null when any needed block is
     * unavailable and an empty result when fileId is not the cached key. For offset 200000 and
     * size 400000 the end is 599999 and blocks 0 to 2 are used: 62144 bytes from the tail of block
     * 0, all 262144 of block 1 and 75712 from the head of block 2, 400000 in total.
     */
    private byte[] readRange(String fileId, String objectId,
            String fileDigest, int nOffset, int nSize, String extraData)
    {
        byte[] buffer = null;
        int cnSize = 0;
        int cnOffset = 0;

        if(cachedKey.equals(fileId))
        {
            cnSize = nSize;
            cnOffset = nOffset;

            int endOffset = cnOffset + cnSize - 1;
            int startBlock = getBlockIndex(cnOffset);
            int endBlock = getBlockIndex(endOffset);

            if (startBlock == endBlock)
            {
                byte[] startData = getBlock(fileId, objectId,
                        fileDigest, startBlock, extraData);
                if (startData == null)
                    return null;
                // Both bounds are inclusive and relative to the block's first byte.
                buffer = sliceBytes(startData,
                        cnOffset - blockSize * startBlock, endOffset
                                - blockSize * startBlock);
            }
            else if((endBlock-startBlock)==1)
            {
                byte[] startData = getBlock(fileId, objectId,
                        fileDigest, startBlock, extraData);
                byte[] endData = getBlock(fileId, objectId,
                        fileDigest, endBlock, extraData);
                if (startData == null || endData == null)
                    return null;
                // -1 means an open end for this piece and an open start for piece2.
                byte[] piece1 = sliceBytes(startData, cnOffset
                        - blockSize * startBlock, -1);
                byte[] piece2 = sliceBytes(endData, -1, endOffset
                        - blockSize * endBlock);
        
                buffer = new byte[piece1.length + piece2.length];
                System.arraycopy(piece1, 0, buffer, 0, piece1.length);
                System.arraycopy(piece2, 0, buffer, piece1.length, piece2.length);
            }
            else
            {
                byte[] startData = getBlock(fileId, objectId,
                        fileDigest, startBlock, extraData);
                byte[] endData = getBlock(fileId, objectId,
                        fileDigest, endBlock, extraData);
                if (startData == null || endData == null)
                    return null;
                byte[] piece1 = sliceBytes(startData, cnOffset
                        - blockSize * startBlock, -1);
                byte[] piece2 = sliceBytes(endData, -1, endOffset
                        - blockSize * endBlock);
                
                // Middle blocks are always whole blocks, so each one contributes exactly blockSize
                // bytes.
                buffer = new byte[piece1.length+piece2.length+(endBlock-startBlock-1)*blockSize];
                System.arraycopy(piece1, 0, buffer, 0, piece1.length);
                int index = piece1.length;
                byte[] tempBlock;
                for(int i=0;i<endBlock-startBlock-1;i++)
                {
                    tempBlock = getBlock(fileId, objectId, fileDigest, startBlock+1+i, extraData);
                    if (tempBlock == null)
                        return null;
                    System.arraycopy(tempBlock, 0, buffer, index, blockSize);
                    index = index + blockSize;
                }
                System.arraycopy(piece2, 0, buffer, index, piece2.length);
            }
        }
        return buffer;
    }

    /**
     * Resets the block cache only when the key changes: the first call allocates everything, a new
     * key clears and reallocates it, and the same key again keeps the blocks already fetched.
     * Either reset deletes the new key's temp file so stale slots are not read back.
     */
    public static void initCache(String key, int size)
    {
        if (cachedKey == null)
        {
            cachedKey = key;
            cachedSize = size;
            cachedBlockTotal = 0;
            cacheWriteIndex = 0;
            recentBlocks = new ArrayList<Integer>(maxCachedBlocks);
            // Ceiling division: 600000 / 262144 = 2, and 2 blocks hold only 524288 bytes, so
            // blockCount becomes 3.
            blockCount = cachedSize / blockSize;
            if (blockCount * blockSize < cachedSize)
                blockCount++;
            blockCache = new Vector<byte[]>();
            for (int j = 0; j < blockCount; j++)
            {
                blockCache.add(j, null);
            }
            cachedBlockIndexes = new ArrayList<Integer>();
            // The path is the cache directory's absolute path with the key and .temp appended
            // directly; getBlock and readBlockFromCache build the same string.
            File tempCacheFile = new File(AppContext
                    .getInstance().getApplicationContext().getCacheDir().getAbsolutePath()
                    + cachedKey + ".temp");
            if (tempCacheFile.exists())
            {
                tempCacheFile.delete();
            }
        }
        else if (!cachedKey.equals(key))
        {
            cachedBlockIndexes.clear();
            cachedKey = key;
            cachedSize = size;
            blockCache.clear();
            recentBlocks.clear();
            cachedBlockTotal = 0;
            cacheWriteIndex = 0;
            blockCount = cachedSize / blockSize;
            if (cachedSize % blockSize != 0)
                blockCount++;
            blockCache = new Vector<byte[]>(blockCount);
            for (int i = 0; i < blockCount; i++)
            {
                blockCache.add(i, null);
            }
            File tempCacheFile = new File(AppContext
                    .getInstance().getApplicationContext().getCacheDir().getAbsolutePath()
                    + cachedKey + ".temp");
            if (tempCacheFile.exists())
            {
                tempCacheFile.delete();
            }
        }
    }

    /**
     * Maps a byte offset to its block number. For non-negative offsets both branches agree with
     * index / blockSize: 262143 gives 262144 % 262144 == 0, so 1 - 1 = 0, and 262144 gives 262145
     * / 262144 = 1.
     */
    static private int getBlockIndex(int index)
    {
        int blockIndex = 0;
        if (((index + 1) % blockSize) == 0)
            blockIndex = ((index + 1) / blockSize) - 1;
        else
            blockIndex = (index + 1) / blockSize;
        return blockIndex;
    }

    /**
     * Records a block just fetched into memory. Up to maxCachedBlocks it appends; once
     * cachedBlockTotal, which already counts the new block, exceeds the limit, it drops the oldest
     * block from memory, shifts the list left and puts the new block last. With a limit of 8 the
     * ninth fetch evicts the first, leaving 8.
     */
    static private void touchBlock(int loadBlock)
    {
        if (cachedBlockTotal <= maxCachedBlocks)
        {
            recentBlocks.add(loadBlock);
        }
        else
        {
            int evictBlock = recentBlocks.get(0);
            blockCache.set(evictBlock, null);
            cachedBlockTotal--;
            for (int i = 0; i < maxCachedBlocks - 1; i++)
            {
                recentBlocks.set(i, recentBlocks.get(i + 1));
            }
            recentBlocks.set(maxCachedBlocks - 1, loadBlock);
        }
    }

    /**
     * True when the block was written to the temp file, whether or not it is also in memory.
     */
    static private boolean isBlockCached(int loadBlock)
    {
        return cachedBlockIndexes.contains(loadBlock);
    }

    /**
     * Reads the block's slot from the temp file into a new blockSize array. On an IOException the
     * trace is printed and the zero-filled array is still returned; the result is not put back
     * into blockCache or counted by touchBlock.
     */
    static private byte[] readBlockFromCache(int loadBlock)
    {
        int ci = cachedBlockIndexes.indexOf(loadBlock);
        byte[] data = new byte[blockSize];
        try
        {
            cacheFile = new RandomAccessFile(AppContext
                    .getInstance().getApplicationContext().getCacheDir().getAbsolutePath()
                    + cachedKey + ".temp", "r");
            // The slot comes from cachedBlockIndexes, so the third block written sits at 2 *
            // 262144 = 524288.
            cacheFile.seek(ci * blockSize);
            cacheFile.read(data);
            cacheFile.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Looks for a block in memory, then in the temp file, then in the repository. Only remote
     * fetches are stored in blockCache, written to the temp file when free space exceeds one
     * block, counted and passed to touchBlock; a failed fetch returns null and leaves the caches
     * unchanged. Block numbers at or past blockCount return null.
     */
    private byte[] getBlock(String fileId, String objectId,
            String fileDigest, int block, String extraData)
    {
        if (block >= blockCache.size())
            return null;
        byte[] data = blockCache.get(block);
        if (data == null)
        {
            if (isBlockCached(block))
            {
                data = readBlockFromCache(block);
            }
            else
            {
                // Block n starts at n * 262144, so block 2 starts at 524288.
                int writeOff = blockSize * block;
                data = readRemoteBlock(objectId, fileId,
                        fileDigest, blockSize, writeOff, "", extraData);
                if (data == null)
                    return null;
                blockCache.set(block, data);
                try
                {
                    // When space is short the block stays in memory only, so after eviction it has
                    // to be fetched again.
                    if(CloudFileUtil.getFreeSpace()>blockSize)
                    {
                        cacheFile = new RandomAccessFile(
                            AppContext.getInstance().getApplicationContext().getCacheDir()
                                    .getAbsolutePath()
                                    + cachedKey + ".temp", "rw");
                        cacheFile.seek(cacheWriteIndex * blockSize);
                        cacheFile.write(data);
                        cacheWriteIndex++;
                        cacheFile.close();
                        cachedBlockIndexes.add(block);
                    }
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
                cachedBlockTotal++;
                touchBlock(block);
            }
        }
        return data;
    }

    /**
     * Copies part of a block with inclusive bounds, -1 standing for the block's start or end. With
     * only end given it takes bytes 0 to end; with only offset it takes offset to the last byte
     * but returns null unless the block is full length. Null also comes back when the bounds
     * exceed the block.
     */
    static private byte[] sliceBytes(byte[] startData, int offset, int end)
    {
        byte[] data = null;
        if (offset != -1 && end != -1)
        {
            data = new byte[end - offset + 1];
            if (((end - offset) + 1) > startData.length || end >= startData.length)
                return null;
            System.arraycopy(startData, offset, data, 0, end - offset + 1);
        }
        if (offset == -1 && end != -1)
        {
            data = new byte[end + 1];
            if (end + 1 > startData.length)
                return null;
            System.arraycopy(startData, 0, data, 0, end + 1);
        }
        if (offset != -1 && end == -1)
        {
            data = new byte[startData.length - offset];
            if (blockSize != startData.length)
                return null;
            System.arraycopy(startData, offset, data, 0, startData.length - offset);
        }
        return data;
    }

    /**
     * Resolves the document whose id is fileId through the session and reads the range from it.
     */
    private byte[] readRemoteBlock(String objectId, String fileId, String fileDigest,
            int nSize, int nOffset, String extraPath, String extraData)
    {
        Document document = (Document) session.getObject(session
                .createObjectId(fileId));
        return readRemoteRange(document, nSize, nOffset);
    }

    /**
     * Reads up to nSize bytes at nOffset from the linearized_pdf rendition, clamped to fileSize:
     * with fileSize 600000, block 2 at 524288 asks for 75712 bytes. Returns null when no such
     * rendition exists or the stream fails or ends early.
     */
    private byte[] readRemoteRange(Document doc, int nSize, int nOffset)
    {
        byte[] result = null;
        int nReadSize = 0;
        int readSize = 0;

        if (nOffset + nSize <= fileSize)
            nReadSize = nSize;
        else
            nReadSize = fileSize - nOffset;

        AppLogger.debug("", String
                .format("##cmis## getContentStream : %d - %d",
                        nSize, nReadSize));
        
        List<Rendition> list = doc.getRenditions();
        for (Rendition r : list)
        {
            if (r.getKind().equals("smx:linearized_pdf"))
            {
                InputStream stream = doc.getContentStream(
                        r.getStreamId(), BigInteger.valueOf(nOffset),
                        BigInteger.valueOf(nReadSize)).getStream();
                byte[] data = new byte[nReadSize];

                try
                {
                    // A stream read may return fewer bytes than requested, so the loop continues
                    // until the whole clamped length has arrived; -1 before that becomes an
                    // IOException.
                    while (readSize != nReadSize)
                    {
                        AppLogger
                                .debug(
                                        "",
                                        String
                                                .format(
                                                        "##cmis## getContentStream : prv-count - %d, offset - %d, size - %d",
                                                        readSize, (readSize + nOffset),
                                                        (nReadSize - readSize)));
                        int n = stream.read(data, readSize, nReadSize
                                - readSize);
                        if (n < 0)
                            throw new IOException("stream ended early");
                        readSize += n;
                        AppLogger.debug(
                                "",
                                String
                                        .format(
                                                "##cmis## getContentStream :  %d --- %d",
                                                readSize, nReadSize));
                    }
                    result = data;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
                finally
                {
                    try
                    {
                        stream.close();
                    }
                    catch (Exception e)
                    {
                        com.ralderia.app.util.LogUtil.log("Exception", ""+getClass() + e.getMessage());
                        e.printStackTrace();
                    }
                }
                return result;
            }
        }
        return result;
    }

    /**
     * With no cancel view it signs in on a worker thread using the stored access token and reports
     * 0 or 8 to loginHandler; with a view it opens the account login page, whose listener does
     * nothing. The callback is kept for loginHandler in both cases.
     */
    public void authorize(Activity activity, View cancelView, CloudCallback callback)
    {
        this.callback = callback;
        if (cancelView == null)
        {
            AppContext
                    .getInstance()
                    .getThreadManager()
                    .execute(new Thread(new Runnable()
                    {
                        public void run()
                        {
                            accountName = AccountManager.getInstance().getUserId();
                            AccountManager.getInstance().getUserEmail();
                            session = sessionFactory.createFxcldSession(AccountManager.getInstance()
                                    .getAccessToken());
                            Message msg = new Message();
                            if (session != null)
                            {
                                // The repository helper is built on this session;
                                // listFolderEntries and the item operations go through it.
                                cmisHelper = new CmisFileOps(session);
                                msg.what = 0;
                            }
                            else
                            {
                                msg.what = 8;
                            }
                            loginHandler.sendMessage(msg);
                        }
                    }));
        }
        else
        {
            openLoginPage(activity);
        }
    }

    /**
     * Clears only the session; cmisHelper is left as it is until listFiles or authorize builds a
     * new one.
     */
    public void release()
    {
        session = null;
    }

    public String getName()
    {
        return "Foxit Drive";
    }

    public int getIconResId(boolean foradd)
    {
        return foradd ? R.drawable._30500_cloud_foxitcloud_add
                : R.drawable._30500_cloud_foxitcloud_icon;
    }

    public String getDisplayName()
    {
        return "Foxit Drive";
    }

    public int createFolder(CloudAccount account, HM_CloudFileItem parentItem,
            String name)
    {
        return checkFolderHasChildren(account, parentItem, name);
    }

    public int rename(CloudAccount account, HM_CloudFileItem selecteItem, String name)
    {
        return renameItem(account, selecteItem, name);
    }

    /**
     * Deletes each item in turn; a failure sets the result to 8 but does not stop the loop, so 8
     * can mean a partial delete.
     */
    public int delete(CloudAccount account, List<HM_CloudFileItem> itemsToDelete)
    {
        String[] objectIds = new String[itemsToDelete.size()];
        int result = 0;
        for (int i = 0; i < itemsToDelete.size(); i++)
        {
            objectIds[i] = itemsToDelete.get(i).ID;
            if (deleteFile(account.accessToken, itemsToDelete.get(i).ID) != 0)
                result = 8;
        }
        return result;
    }

    public String getShareUrl(CloudAccount account, HM_CloudFileItem itemToDwd)
    {
        return null;
    }

    /**
     * Rejects files over 30 MiB (31457280 bytes) with 1. cloudFullPath is passed where uploadFile
     * expects the document name, which falls back to the file's own name when null, and
     * folderCount lands in its last int parameter. The target folder is remoteBasePath, so
     * listFiles must have run for that folder first.
     */
    public int upload(CloudAccount account, HM_CloudFileItem currentFolderItem,
            String localFullPath, String cloudFullPath, int folderCount,
            CloudContext context)
    {
        File uploadFile = new File(localFullPath);
        if (uploadFile.exists() && uploadFile.length() > 30 * 1024 * 1024)
            return 1;
        return uploadFile(currentFolderItem, localFullPath, cloudFullPath,
                folderCount);
    }

    /**
     * Creates the target directory, picks a duplicate-free name when the file exists and returns
     * 50 when the item is larger than the free space on external storage; otherwise it streams the
     * content.
     */
    public int download(CloudAccount account, HM_CloudFileItem fileToDownload, String targetPath,
            int downloadID, CloudContext context)
    {
        String dir = targetPath.substring(0, targetPath.lastIndexOf("/"));
        if (!new File(dir).exists())
            CloudFileUtil.createDirectory(dir);
        File fexist = new File(targetPath);
        String destPath = fexist.exists() ? AppFileUtil
                .getFileDuplicateName(targetPath) : targetPath;
        if(fileToDownload.sizel>AppFileUtil.getSDFreeSize())
            return 50;
        return downloadToFile(fileToDownload.ID, destPath, account.accessToken, downloadID);
    }

    /**
     * Lists a folder into items. It fills accountName and session when missing, sets remoteRoot
     * and remoteBasePath (which upload and createFolder later rely on), lists through
     * listFolderEntries and maps each stored entry to an item. Returns 0 with items cleared and
     * refilled, possibly empty, and 8 on failure.
     */
    public int listFiles(Activity activity, CloudAccount account,
            HM_CloudFileItem parentFolderItem, List<HM_CloudFileItem> items,
            CloudContext context)
    {
        AppLogger.debug("", "retrieve.");

        ListResult result = new ListResult();

        if (accountName == null)
            accountName = account.userId;
        if (session == null)
        {
            session = sessionFactory.createFxcldSession(account.accessToken);
            cmisHelper = new CmisFileOps(session);
            if (session == null)
                return 8;
        }

        // The root comes from codec for the account; the parent item's path is appended, except
        // "/" which maps to the root itself.
        remoteRoot = codec.getUserReadingPath(accountName);
        if (parentFolderItem.path.equals("/"))
            remoteBasePath = remoteRoot;
        else
            remoteBasePath = remoteRoot + parentFolderItem.path;

        int err = this.listFolderEntries(parentFolderItem.path, result);
        AppLogger
                .debug(
                        "",
                        String
                                .format(
                                        "CloudReading-RETRIEVE token: %s, user: %s ret: %d",
                                        account.accessToken, account.userName, err));
        // 13 is passed through untouched; every other non-zero code becomes 8.
        if (err == 13)
        {
            return err;
        }
        else if (err == 0)
        {
            items.clear();
            if (result.count != 0)
            {
                String[] folderNames = getEntryNames();
                String[] folderPaths = getEntryPaths();
                String[] folderDates = getEntryDates();
                String[] folderSizes = getEntrySizes();
                String[] folderIds = getEntryIds();
                String[] folderHashs = getEntryHashes();
                int[] folderTypes = getEntryTypes();

                for (int i = 0; i < folderNames.length; i++)
                {
                    HM_CloudFileItem item = new HM_CloudFileItem();
                    item.type = folderTypes[i];
                    item.name = folderNames[i];
                    // getEntryDates formats the epoch milliseconds with CloudFileUtil.formatDate;
                    // a string that does not parse in this pattern leaves lastModifyTime at 0.
                    SimpleDateFormat sdf = new SimpleDateFormat(
                            "yyyy-MM-dd HH:mm:ss");
                    try
                    {
                        item.lastModifyTime = sdf.parse(folderDates[i])
                                .getTime();
                    }
                    catch (ParseException e)
                    {
                        item.lastModifyTime = 0;
                    }
                    item.date = folderDates[i];
                    item.size = CloudFileUtil.formatSize(folderSizes[i]);
                    // Throws NumberFormatException for a non-numeric size; folders carry "0".
                    item.sizel = Long.parseLong(folderSizes[i]);
                    item.length = item.sizel;
                    item.ID = folderIds[i];
                    item.hash = folderHashs[i];
                    item.path = folderPaths[i];
                    item.encodePath = folderPaths[i];
                    // Folder paths get a trailing slash, so a later listing of that folder appends
                    // child names directly to it.
                    if(item.type == 69648)
                    {
                        item.path = item.path + "/";
                        item.encodePath = item.encodePath +"/";
                    }
                    item.parentPath = parentFolderItem.path;
                    item.parentEncodePath = parentFolderItem.encodePath;
                    AppLogger.debug("", "TEST:"+item.parentPath + "  "
                            + item.path);
                    items.add(item);
                }
            }
            return 0;
        }
        return 8;
    }

    /**
     * On a new thread it checks whether the object has a linearized index; if so it opens a
     * colon-separated cloud path (prefix, account, id, hash, name, size, /name) for range reading,
     * otherwise the local copy under ROOT_PATH's temp folder.
     */
    public void openFile(FileItem file, CloudAccount account, CloudOpenCallback callback, CloudContext context)
    {
        final HM_CloudFileItem item = (HM_CloudFileItem) file;
        final String localPath = CloudConstants.ROOT_PATH + "Tmp/Foxit Drive/"+account.userName+file.path;
        
        Runnable runner = new Runnable()
        {
            public void run()
            {
                if (isLinearized(item.ID))
                {
                    String fullPath = "1:Foxit Cloud:"+account.userName+":"+item.ID+":"+item.hash+":"
                            +item.name+":"+item.sizel+":"+"/"+item.name;
                    AppLogger.debug("", String.format("file is Linearized : %s", fullPath));
                    AppContext.getInstance().getMainFrame().openDocument(fullPath);
                }
                else
                {
                    AppContext.getInstance().getMainFrame().openDocument(localPath);
                }
            }
        };
        new Thread(runner).start();
    }

    public String getCacheDirectory()
    {
        return CloudConstants.ROOT_PATH;
    }

    /**
     * Builds the per-account root path used for listing, upload and folder creation.
     */
    private CloudPaths               codec           = new CloudPaths();
    /**
     * Repository helper over session, created in authorize and listFiles.
     */
    private CmisFileOps              cmisHelper;
    private CmisSessionManager      	sessionFactory  = new CmisSessionManager();
    /**
     * Account root path, set by listFiles and by loginHandler after a sign-in.
     */
    private String                  remoteRoot      = "";
    /**
     * Folder shown by the last listFiles call, and the folder that uploads go into.
     */
    private String                  remoteBasePath;
    final  private String           emptyPrefix     = "";
    final private long             	maxFileBytes    = 30 * 1024 * 1024;

    /**
     * Returns the whole linearized_index rendition as bytes, read in 1 KiB chunks, or null when
     * the object has none or any exception occurs.
     */
    private byte[] fetchLinearizedIndex(String objectId)
    {
        try
        {
            Document pdfDoc = (Document) session.getObject(session
                    .createObjectId(objectId));
            List<Rendition> list = pdfDoc.getRenditions();
            for (Rendition r : list)
            {
                if (r.getKind().equals("smx:linearized_index"))
                {
                    InputStream stream = pdfDoc.getContentStream(
                            r.getStreamId()).getStream();
                    byte[] buf = new byte[1 * 1024];
                    int length;
                    ByteArrayOutputStream byteOutStream = new ByteArrayOutputStream();
                    while ((length = stream.read(buf)) != -1)
                    {
                        byteOutStream.write(buf, 0, length);
                    }
                    byteOutStream.flush();
                    stream.close();
                    byteOutStream.close();
                    return byteOutStream.toByteArray();
                }
            }
        }
        catch (Exception e)
        {
            com.ralderia.app.util.LogUtil.log("Exception", ""+getClass() + e.getMessage());
            return null;
        }
        return null;
    }

    /**
     * Fills fileEntries with the children of remoteRoot + relPath and sets result.count. A path
     * that does not resolve yields 0 entries with code 0, while a non-folder or any exception
     * yields 8. Each type check costs one more repository lookup per child.
     */
    private int listFolderEntries(String relPath, ListResult result)
    {
        AppLogger.debug("", "cmis_getFileList");
        String fileName;
        if (FoxitDriveCloud.fileEntries == null)
            FoxitDriveCloud.fileEntries = new ArrayList<FileEntry>();
        FoxitDriveCloud.fileEntries.clear();
        AppLogger.debug("", "Path: " + remoteRoot + relPath);
        Map<String, String> map = new HashMap<String, String>();
        com.ralderia.app.util.LogUtil.log("fx_cloud_session", "HM_FoxitCloud会去调用session么--------------------2");
        CmisObject parentObject = null;
        try
        {
            parentObject = cmisHelper.getObjectByPath(remoteRoot + relPath);
        }
        catch (Exception e)
        {
            com.ralderia.app.util.LogUtil.log("Exception", ""+getClass() + e.getMessage());
            return 8;
        }
        int err = 0;
        if (parentObject == null)
        {
            result.count = FoxitDriveCloud.fileEntries.size();
        }
        else
        {
            try
            {
                if (parentObject.getBaseTypeId().toString()
                        .equals("CMIS_FOLDER"))
                {
                    for (CmisObject sub : ((Folder) parentObject)
                            .getChildren())
                    {
                        FileEntry entry = new FileEntry();
                        String objectId = sub.getId();
                        // The map records folder ids already added; documents are not recorded in
                        // it. A child whose base type is neither still gets appended with the
                        // FileEntry defaults.
                        if (!map.containsKey(objectId)
                                && session.getObject(objectId)
                                        .getBaseTypeId().toString().equals(
                                                "CMIS_FOLDER"))
                        {
                            map.put(objectId, sub.getName());
                            entry.type = 69648;
                            entry.hash = "";
                            fileName = sub.getName();
                            entry.name = fileName;
                            entry.size = "0";
                            entry.id = sub.getId();
                            // Stored as epoch milliseconds; getEntryDates formats them later.
                            entry.modifiedTime = String.valueOf(sub
                                    .getLastModificationDate().getTime()
                                    .getTime());
                        }
                        if (!map.containsKey(objectId)
                                && session.getObject(objectId)
                                        .getBaseTypeId().toString().equals(
                                                "CMIS_DOCUMENT"))
                        {
                            Document doc = (Document) sub;
                            entry.type = 69633;
                            entry.hash = "";
                            fileName = sub.getName();
                            entry.name = fileName;
                            entry.size = String.valueOf(((Document) sub)
                                    .getContentStreamLength());
                            entry.id = sub.getId();
                            entry.modifiedTime = String.valueOf(sub
                                    .getLastModificationDate().getTime()
                                    .getTime());
                        }
                        // relPath ends with a slash for folders opened from a listing, so this
                        // forms the child's path.
                        entry.path = relPath + entry.name;
                        FoxitDriveCloud.fileEntries.add(entry);
                    }
                }
                else
                {
                    AppLogger.debug("",
                            String.format("%s not a valid directory", relPath));
                    return 8;
                }
            }
            catch (Exception e)
            {
                com.ralderia.app.util.LogUtil.log("Exception", ""+getClass() + e.getMessage());
                e.printStackTrace();
                result.count = FoxitDriveCloud.fileEntries.size();
                return 8;
            }
            result.count = FoxitDriveCloud.fileEntries.size();
        }
        return err;
    }

    /**
     * GETs the saved preview page for objectId. On 200 with a page_number it stores that page and
     * blanks every other position field; a 200 without one leaves fileEntry untouched. Returns 0
     * on any 200 and 8 on another status or an exception, and disconnects in every case.
     */
    private int fetchPreviewInfo(String token, FileEntry fileEntry, String objectId)
    {
        HttpURLConnection urlConnection = null;
        try
        {
            String starurl = serverUrl
                    + "/api/document/get-doc-preview-page?object_id=" + objectId + "&access-token=" + token;
            URL url = new URL(starurl);
            urlConnection = (HttpURLConnection) url
                    .openConnection();

            urlConnection.setRequestMethod("GET");
            urlConnection.setConnectTimeout(10000);
            urlConnection.setReadTimeout(10000);

            if (urlConnection.getResponseCode() == 200)
            {
                InputStream initialStream = urlConnection
                        .getInputStream();
                BufferedReader rd = new BufferedReader(
                        new InputStreamReader(initialStream));
                StringBuffer sb = new StringBuffer();
                String line;
                while ((line = rd.readLine()) != null)
                {
                    sb.append(line);
                }
                rd.close();
                JSONTokener jsonTokener = new JSONTokener(sb.toString());
                JSONObject root = (JSONObject) jsonTokener.nextValue();
                if (root.has("page_number"))
                {
                    fileEntry.lastOpenedTime  = "";
                    fileEntry.modeFlag  = "";
                    fileEntry.pageIndex  = root.getString("page_number");
                    fileEntry.displayMode  = "";
                    fileEntry.pageRotation  = "";
                    fileEntry.zoomLevel  = "";
                    fileEntry.scrollX  = "";
                    fileEntry.scrollY  = "";
                }
            }
            else
            {
                return 8;
            }
        }
        catch (Exception e)
        {
            com.ralderia.app.util.LogUtil.log("Exception", ""+getClass() + e.getMessage());
            e.printStackTrace();
            return 8;
        }
        finally
        {
            if (urlConnection != null)
                urlConnection.disconnect();
        }
        return 0;
    }

    /**
     * Each getEntry accessor copies one field out of fileEntries in list order; listFiles calls
     * them together right after a listing.
     */
    private String[] getEntryNames()
    {
        String[] fileNames = new String[FoxitDriveCloud.fileEntries.size()];
        for (int i = 0; i < FoxitDriveCloud.fileEntries.size(); i++)
        {
            fileNames[i] = FoxitDriveCloud.fileEntries.get(i).name;
        }
        return fileNames;
    }

    private String[] getEntryPaths()
    {
        String[] filePaths = new String[FoxitDriveCloud.fileEntries.size()];
        for (int i = 0; i < FoxitDriveCloud.fileEntries.size(); i++)
        {
            filePaths[i] = FoxitDriveCloud.fileEntries.get(i).path;
        }
        return filePaths;
    }

    private String[] getEntryDates()
    {
        String[] dates = new String[FoxitDriveCloud.fileEntries.size()];
        for (int i = 0; i < FoxitDriveCloud.fileEntries.size(); i++)
        {
            dates[i] = CloudFileUtil.formatDate(Long.valueOf(FoxitDriveCloud.fileEntries
                            .get(i).modifiedTime));
        }
        return dates;
    }

    private String[] getEntrySizes()
    {
        String[] sizes = new String[FoxitDriveCloud.fileEntries.size()];
        for (int i = 0; i < FoxitDriveCloud.fileEntries.size(); i++)
        {
            sizes[i] = FoxitDriveCloud.fileEntries.get(i).size;
        }
        return sizes;
    }

    private String[] getEntryIds()
    {
        String[] sids = new String[FoxitDriveCloud.fileEntries.size()];
        for (int i = 0; i < FoxitDriveCloud.fileEntries.size(); i++)
        {
            sids[i] = FoxitDriveCloud.fileEntries.get(i).id;
        }
        return sids;
    }

    private String[] getEntryHashes()
    {
        String[] hashes = new String[FoxitDriveCloud.fileEntries.size()];
        for (int i = 0; i < FoxitDriveCloud.fileEntries.size(); i++)
        {
            hashes[i] = FoxitDriveCloud.fileEntries.get(i).hash;
        }
        return hashes;
    }

    private int[] getEntryTypes()
    {
        int[] types = new int[FoxitDriveCloud.fileEntries.size()];
        for (int i = 0; i < FoxitDriveCloud.fileEntries.size(); i++)
        {
            types[i] = FoxitDriveCloud.fileEntries.get(i).type;
        }
        return types;
    }

    /**
     * Keeps the whole-number part of a decimal string: "12.7" gives 12, "-3.5" gives -3 and empty
     * gives 0; other text throws NumberFormatException.
     */
    private int parseStartPosX(String startX)
    {
        if(startX.equals(""))
            return 0;
        int index;
        if(startX.contains("."))
        {
            index = startX.indexOf(".");
            return Integer.valueOf(startX.substring(0, index));
        }
        else
            return Integer.valueOf(startX);
    }
    
    /**
     * Same rule as parseStartPosX, for the vertical coordinate.
     */
    private int parseStartPosY(String startY)
    {
        if(startY.equals(""))
            return 0;
        int index;
        if(startY.contains("."))
        {   
            index = startY.indexOf(".");
            return Integer.valueOf(startY.substring(0, index));
        }
        else
            return Integer.valueOf(startY);
    }
    
    /**
     * Empty gives 0; a decimal or non-numeric value throws NumberFormatException.
     */
    private int parseIntOrZero(String value)
    {
        if((value).length()>0)
            return Integer.valueOf(value);
        else
            return 0;
    }

    /**
     * Empty gives 1, not 100, so callers that divide by 100 get 0.01.
     */
    private double parseZoomPercent(String value)
    {
        if((value).length()>0)
            return Double.valueOf(value);
        else
            return 1;
    }

    /**
     * Hashes the file in 1 KiB chunks with the named algorithm and returns the digest as hex, or
     * null when fin is not a regular file or anything throws, including an unknown algorithm name.
     */
    public static String computeFileDigest(File fin, String algorithm)
    {
        byte[] buffer = new byte[1024];
        if (fin.isFile())
        {
            MessageDigest digester;
            try
            {
                digester = MessageDigest.getInstance(algorithm);
                FileInputStream fis = new FileInputStream(fin);
                int len;
                while ((len = fis.read(buffer, 0, 1024)) != -1)
                {
                    digester.update(buffer, 0, len);
                }
                fis.close();
            }
            catch (Exception e)
            {
                com.ralderia.app.util.LogUtil.log("Exception", ""+e.getMessage());
                e.printStackTrace();
                return null;
            }
            byte[] digest = digester
                    .digest();
            String result = FoxitDriveCloud.bytesToHex(digest, 0,
                    digest.length);
            return result;
        }
        return null;
    }

    /**
     * Two characters per byte, high nibble first, for the bytes from off to off + len - 1.
     */
    public static String bytesToHex(byte[] bytes, int off, int len)
    {
        StringBuffer buffer = new StringBuffer(2 * len);
        int n = off + len;
        for (int i = off; i < n; i++)
            FoxitDriveCloud.appendHexByte(bytes[i], buffer);
        return buffer.toString();
    }

    /**
     * Masking before shifting keeps a negative byte's indexes within 0 to 15: -89 (0xA7) masks to
     * 160, which shifts to 10, and its low nibble is 7.
     */
    public static void appendHexByte(byte aByte, StringBuffer buf)
    {
        char hiNibble = FoxitDriveCloud.hexDigits[(aByte & 0xf0) >> 4];
        char loNibble = FoxitDriveCloud.hexDigits[(aByte & 0xf)];
        buf.append(hiNibble);
        buf.append(loNibble);
    }

    /**
     * Any repository error counts as no access.
     */
    private boolean hasAccess(String oid)
    {
        try
        {
            return cmisHelper.objectExists(oid);
        }
        catch (Exception e)
        {
            com.ralderia.app.util.LogUtil.log("Exception", ""+getClass() + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Stores on the item the id of the object that renameObject returns; any exception gives 8 and
     * leaves the ID unchanged.
     */
    private int renameItem(CloudAccount account, HM_CloudFileItem selectItem, String newName)
    {
        try
        {
            selectItem.ID = cmisHelper.renameObject(
                    selectItem.ID, newName).getId();
        }
        catch (Exception e)
        {
            com.ralderia.app.util.LogUtil.log("Exception", ""+getClass() + e.getMessage());
            e.printStackTrace();
            return 8;
        }
        return 0;
    }

    /**
     * Finds or creates folder name under remoteRoot plus the parent path, with "/" mapping to the
     * root followed by a slash; an exception, or an id that CommonUtil.isEmpty accepts, gives 8.
     */
    private int checkFolderHasChildren(CloudAccount account, HM_CloudFileItem parentItem, String name)
    {
        String folderId = emptyPrefix;
        try
        {
            folderId = parentItem.path.equals("/") ? cmisHelper
                    .getOrCreateFolderId(remoteRoot + "/", name)
                    : cmisHelper.getOrCreateFolderId(remoteRoot
                            + parentItem.path, name);
        }
        catch (Exception e)
        {
            com.ralderia.app.util.LogUtil.log("Exception", ""+getClass() + e.getMessage());
            return 8;
        }
        return CommonUtil.isEmpty(folderId) ? 8 : 0;
    }

    /**
     * Deletes the object whose id is the second argument; any exception gives 8.
     */
    private int deleteFile(String objectId, String string)
    {
        try
        {
            cmisHelper.deleteObject(string);
        }
        catch (Exception e)
        {
            com.ralderia.app.util.LogUtil.log("Exception", ""+getClass() + e.getMessage());
            e.printStackTrace();
            return 8;
        }
        return 0;
    }

    /**
     * True when any rendition is a linearized index, the kind fetchLinearizedIndex reads; errors
     * give false, so such files open from the local path.
     */
    private boolean isLinearized(String objectId)
    {
        try
        {
            Document pdfDoc = (Document) session.getObject(session
                    .createObjectId(objectId));
            List<Rendition> list = pdfDoc.getRenditions();
            boolean isLinearized = false;
            for (Rendition r : list)
            {
                isLinearized = r.getKind().equals("smx:linearized_index") ? true
                        : isLinearized;
            }
            return isLinearized;
        }
        catch (Exception e)
        {
            com.ralderia.app.util.LogUtil.log("Exception", ""+getClass() + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Streams the primary content to targetPath in 1 KiB chunks and closes both streams in
     * finally; any error gives 8 and may leave a partly written file.
     */
    private int downloadToFile(String objectId, String targetPath, String objectIds, final int downloadID)
    {
        try
        {
            AppLogger.debug("", "cmis; download file; mSession: "
                    + session.toString());
            Document pdfDoc = (Document) session.getObject(session
                    .createObjectId(objectId));
            InputStream stream = pdfDoc.getContentStream().getStream();
            byte[] buf = new byte[1 * 1024];
            int length;
            FileOutputStream fos = null;
            try
            {
                fos = new FileOutputStream(targetPath);
                while ((length = stream.read(buf)) != -1)
                {
                    fos.write(buf, 0, length);
                }
                fos.flush();
            }
            finally
            {
                if (fos != null)
                    fos.close();
                stream.close();
            }
        }
        catch (Exception e)
        {
            com.ralderia.app.util.LogUtil.log("Exception", ""+getClass() + e.getMessage());
            e.printStackTrace();
            return 8;
        }
        return 0;
    }

    /**
     * Uploads sourcePath as a document named folderCount, or the file's own name when that is
     * null, into the folder at remoteBasePath and stores the new id on item. Returns -1 when the
     * folder is missing, the file exceeds 1.5 times DeviceInfo.getAvailableMemory() (over 300 when
     * 200 is available), the upload returns null or anything throws.
     */
    private int uploadFile(final HM_CloudFileItem item, final String sourcePath, String folderCount, final int downloadID)
    {
        try
        {
            String fileName = sourcePath.substring(sourcePath.lastIndexOf("/") + 1);
            if (folderCount == null)
            {
                folderCount = fileName;
            }
            com.ralderia.app.util.LogUtil.log("fx_cloud_session", "HM_FoxitCloud会去调用session么--------------------1");
            Folder parent = (Folder) cmisHelper
                    .getObjectByPath(remoteBasePath);
            if (parent == null)
            {
                AppLogger.debug("", "cmis_uploadfile: folder = null");
                return -1;
            }
            File file = new File(sourcePath);
            if (file == null)
            {
                return -1;
            }
            Long availableSize = DeviceInfo.getAvailableMemory();
            if (file.length() > availableSize * 3 / 2)
            {
                return -1;
            }
            FileInputStream stream = new FileInputStream(file);
            Document document;
            try
            {
                document = cmisHelper.uploadDocument(parent, folderCount, stream,
                        BigInteger.valueOf(file.length()));
            }
            finally
            {
                stream.close();
            }
            if (document == null)
            {
                AppLogger.debug("", "cmis_uploadfile: document = null");
                return -1;
            }
            item.ID = document.getId();
        }
        catch (Exception e)
        {
            com.ralderia.app.util.LogUtil.log("Exception", ""+getClass() + e.getMessage());
            e.printStackTrace();
            return -1;
        }
        return 0;
    }

    /**
     * Compares two "yyyy-MM-dd HH:mm:ss" strings: 1 when the first is later, -1 when earlier, 0
     * when equal, and 2 when either fails to parse.
     */
    private int compareDates(String current, String entryDate)
    {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try
        {
            Date curD = sdf.parse(current);
            Date entD = sdf.parse(entryDate);
            long dursecond = curD.getTime() - entD.getTime();
            return (dursecond > 0) ? 1 : ((dursecond < 0) ? -1 : 0);
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }
        return 2;
    }

    private void openLoginPage(Activity activity)
    {
        AccountManager acctMgr = (AccountManager) AppContext.getInstance()
                .getModule("foxitaccount");
        acctMgr.login(activity, new OnResultListener<Void, Void, Void>()
        {
            public void onResult(boolean result, Void results, Void dataIn,
                    Void dataOut)
            {

            }
        });
    }

    /**
     * Handles authorize's result on the main thread: 0 sets remoteRoot for the account and calls
     * back, 15 shows the password error in passwordErrorView, and any other code shows an
     * authorization failure message and calls back with that code.
     */
    private Handler          loginHandler    = new Handler()
                                            {
                                                public void handleMessage(Message msg)
                                                {
                                                	if(msg.what == 0)
                                                	{
                                                		remoteRoot = codec.getUserReadingPath(accountName);
                                                		if(callback!=null)
                                                			callback.onResult(msg.what);
                                                	}
                                                    else if (msg.what == 15)
                                                    {
                                                        passwordErrorView
                                                                .setText(AppContext
                                                                        .getInstance()
                                                                        .getApplicationContext()
                                                                        .getString(
                                                                                R.string.cloud_foxitcloud_password_err));
                                                        passwordErrorView.setVisibility(View.VISIBLE);
                                                    }
                                                    else
                                                    {
                                                        AppContext.getInstance().getNotifier().showMessage(AppContext.getInstance().getContext().getString(R.string.cloud_confirmauthfailed));
                                                    	if(callback != null)
                                                    		callback.onResult(msg.what);
                                                    }
                                                };
                                            };

    /**
     * Does nothing on form events; it exists so that loadModule and unloadModule add and remove
     * the same listener.
     */
    private FormListener    progressListener = new FormListener()
                                            {
                                                @Override
                                                public void onFormEvent(int currentType)
                                                {
                                                }
                                            };
}
