/*
 * Connects the reader and cloud browser to a CMIS repository through an OpenCMIS Session wrapped
 * in CmisFileOps for listing, upload, download, rename and deletion. Authorization is a chain of
 * handler messages: requestTicket gets a service ticket, requestCmisToken gets a CMIS token,
 * sessionHandler builds the session, and loginHandler sets rootPath and calls the stored callback.
 * For linearized documents, getSchema fetches the index rendition and calls initCache. After that,
 * readBlock builds byte ranges from 256 KiB pages held in memory buffers and a temp file. Cloud
 * documents travel as colon-separated paths built in openFile and split again in fillHistoryItem,
 * savePageState and fileAccessFor.
 */
package com.ralderia.home.cloud.cmis;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.foxit.mobile.pdf.lite.R;
import com.ralderia.app.AppContext;
import com.ralderia.app.AppModule;
import com.ralderia.app.common.AppResult;
import com.ralderia.app.common.FileReaderBackend;
import com.ralderia.app.common.HistoryManager;
import com.ralderia.app.common.IAppFileAccess;
import com.ralderia.app.listener.ActivityHolder;
import com.ralderia.app.logger.AppLogger;
import com.ralderia.app.util.AppFileUtil;
import com.ralderia.app.util.AppNativeUtil;
import com.ralderia.app.util.AppResource;
import com.ralderia.app.util.AppStoreUtil;
import com.ralderia.app.util.CommonUtil;
import com.ralderia.app.util.DeviceInfo;
import com.ralderia.app.util.LogUtil;
import com.ralderia.config.ServerConfig;
import com.ralderia.doc.DocumentSource;
import com.ralderia.home.HomeConfig;
import com.ralderia.home.cloud.CloudAccount;
import com.ralderia.home.cloud.CloudConfig;
import com.ralderia.home.cloud.CloudFileUtil;
import com.ralderia.home.cloud.CloudModule;
import com.ralderia.home.cloud.CloudProvider;
import com.ralderia.home.cloud.HM_CloudFileItem;
import com.ralderia.module.connectpdf.account.AccountManager;
import com.ralderia.module.connectpdf.account.LoginActivity;
import com.ralderia.view.filebrowser.adapter.FileItem;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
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
import java.util.Vector;

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.client.api.ItemIterable;
import org.apache.chemistry.opencmis.client.api.Rendition;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.commons.data.ContentStream;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;

/**
 * One instance serves four roles: app module, reader file access, reader backend and cloud
 * provider. The page-cache fields are static, so every instance shares one cache, and that cache
 * holds one document at a time, keyed by cacheKey.
 */
public class CmisFileAccess
  implements AppModule, IAppFileAccess, FileReaderBackend, CloudProvider
{
  /**
   * Number of PAGE_SIZE pages that cover totalSize, rounded up. For example, 600000 bytes give 2
   * full pages plus a remainder, so 3 pages.
   */
  private static int pageCount;
  /**
   * Entries from the most recent listFolder call. The list is cleared and refilled on every
   * listing, and the list* accessors read it in index order, so their arrays line up position by
   * position.
   */
  private static ArrayList<FileEntry> fileList;
  public static final String serverUrl;
  /**
   * Page indexes that have been written to the temp file, in write order. isPageCached searches
   * it, and readPageFromDisk uses an index's position in it as the file slot.
   */
  public static ArrayList<Integer> cachedPageIndexes;
  /**
   * Next free slot in the temp file. Each page written goes to slot * PAGE_SIZE, and the slot is
   * then advanced. initCache resets it to 0.
   */
  private static int cacheWriteSlot = 0;
  /**
   * Number of page indexes updateLru tracks before it starts dropping the oldest in-memory buffer.
   */
  private static int lruCapacity = 8;
  /**
   * Pages fetched over the network into pageBuffers since the last reset. updateLru compares it
   * with lruCapacity and decrements it on each eviction.
   */
  private static int cachedCount = 0;
  /**
   * One slot per page of the current file. A slot is null until its page is fetched, and becomes
   * null again when updateLru evicts it.
   */
  private static Vector<byte[]> pageBuffers;
  /**
   * Page indexes in the order they were fetched, oldest first. updateLru evicts from the front.
   */
  private static List<Integer> lruPages;
  /**
   * Object id of the document the cache currently holds. It also forms part of the temp file name.
   * It stays null until the first initCache call.
   */
  private static String cacheKey = null;
  private static int totalSize = 0;
  /**
   * The temp file is reopened for each single page read or write and closed again right after.
   */
  public static RandomAccessFile cacheFile;
  /**
   * 262144 bytes equals 256 KiB. All page offsets are multiples of this value.
   */
  private static int PAGE_SIZE = 262144;
  /**
   * Lowercase hex characters, indexed by a 4-bit value in appendHexByte.
   */
  public static char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
  /**
   * Created on the first savePageState call and reused by later calls.
   */
  private ProgressDialog syncDialog;
  /**
   * Holds the same text as the literal prefix that canHandle, fileAccessFor, prepare,
   * fillHistoryItem and savePageState test paths against.
   */
  private final String CLOUD_PREFIX = "1:FxNet Cloud:";
  /**
   * Stored by authorize. loginHandler passes the outcome code to it once a login attempt finishes.
   */
  private CloudProvider.CloudCallback callback;
  private CloudPaths rootPathHelper = new CloudPaths();
  /**
   * Rebuilt every time a new session is created. Folder, rename, delete and existence calls all go
   * through it.
   */
  private CmisFileOps cmisClient;
  private CmisSessionManager sessionFactory = new CmisSessionManager();
  /**
   * Set from the account info or from listFiles. rootPath is derived from it, and fileAccessFor
   * compares it with a path's owner segment.
   */
  private String userId;
  private Session session;
  /**
   * Object id of the document open for reading. It is set in fillHistoryItem, and getSchema and
   * readBlock read it.
   */
  private String fileId;
  private Activity hostActivity;
  /**
   * Document size parsed from the linearized index. 0 means no index was found, and readBlock then
   * returns 0. fetchRange clips requests to this size.
   */
  private int fileSize;
  private String fileName;
  /**
   * Taken from a cloud path's hash segment, or computed as the MD5 of a local temp copy.
   */
  private String fileHash;
  /**
   * 104857600 bytes equals 100 MiB. upload returns 100 for local files larger than this.
   */
  private final long MAX_FILE_SIZE = 104857600L;
  /**
   * Server URL from the first database row that matches this provider and account. It stays null
   * when no row matches.
   */
  private String fileUrl;
  private String fileSecret;
  private TextView passwordErrorView;
  private ProgressDialog loadingDialog;
  /**
   * Copied from the account's single-sign-on token in authorize. requestTicket appends it to the
   * ticket request path.
   */
  private String ssoTicket;
  /**
   * Response body from requestTicket, forwarded only when its length is between 41 and 49.
   * requestCmisToken sends it as the ticket parameter.
   */
  private String serviceTicket;
  /**
   * Created through the no-argument Handler constructor, so it is bound to the looper of the
   * thread that constructs this object. Code 0 shows the sync-success toast, and any other code
   * shows the failure toast.
   */
  public Handler readingHandler = new Handler()
  {
    @Override
    public void handleMessage(Message msg)
    {
      if (msg.what == 0) {
        AppContext.getInstance().getToastManager().show(AppContext.getInstance().getContext().getString(R.string.cloud_synreadingsuccess));
      } else
        AppContext.getInstance().getToastManager().show(AppContext.getInstance().getContext().getString(R.string.cloud_synreadingfailed));
    }
  };
  /**
   * Uses the same code-to-toast mapping as readingHandler.
   */
  private Handler resultHandler = new Handler()
  {
    @Override
    public void handleMessage(Message msg)
    {
      if (msg.what == 0)
        AppContext.getInstance().getToastManager().show(AppContext.getInstance().getContext().getString(R.string.cloud_synreadingsuccess));
      else
        AppContext.getInstance().getToastManager().show(AppContext.getInstance().getContext().getString(R.string.cloud_synreadingfailed));
    }
  };
  private List<CloudAccount> cloudListeners = new ArrayList();
  private boolean initialized = true;
  /**
   * Empty until a successful login or a listFiles call derives it from userId. It prefixes every
   * repository path used in listing, folder creation and upload.
   */
  private String rootPath = "";
  /**
   * Receives login outcomes. Code 0 derives rootPath and forwards 0 to the callback. Code 15 shows
   * the password error and clears the token without calling back. Any other code, such as 8 or
   * 12345, clears the stored token and forwards the code.
   */
  private Handler loginHandler = new Handler()
  {
    @Override
    public void handleMessage(Message msg)
    {
      if (msg.what == 0) {
        LogUtil.log("fx_cloud", "获取accettion成功");
        // rootPath must be set before listFolder runs, because every listed path is built as
        // rootPath + path.
        CmisFileAccess.this.rootPath = CloudPaths.getHashedReadingPath(CmisFileAccess.this.userId);
        if (CmisFileAccess.this.callback != null) {
          CmisFileAccess.this.callback.onResult(msg.what);
        }
      } else if (msg.what == 15) {
        LogUtil.log("fx_cloud", "获取accettion失败");
        CmisFileAccess.this.passwordErrorView.setText(AppContext.getInstance().getContext().getString(R.string.cloud_foxitcloud_password_err));
        AppContext.getInstance().getAccountInfo().setCmisToken("");
        CmisFileAccess.this.passwordErrorView.setVisibility(0);
      } else {
        AppContext.getInstance().getAccountInfo().setCmisToken("");
        if (CmisFileAccess.this.callback != null) {
          CmisFileAccess.this.callback.onResult(msg.what);
        }
      }
      // Runs after every branch, so the loading dialog closes whatever the outcome.
      CmisFileAccess.this.dismissLoadingDialog();
    }
  };

  /**
   * The server URL is read once, when the class loads. queryPreviewPage uses it.
   */
  static
  {
    serverUrl = ServerConfig.getServerUrl();
  }

  /**
   * Returns 0 with the index bytes placed in result.mResult, or 200 with fileSize set to 0 when no
   * index rendition could be read. A missing session or object also gives 200, because
   * fetchLinearizedIndex catches the exception and returns null.
   */
  @Override
  public int getSchema(AppResult result, String tempPath)
  {
    int size = 0;
    byte[] data = fetchLinearizedIndex(this.fileId);
    if (data == null) {
      this.fileSize = 0;
      size = 200;
    } else {
      AppNativeUtil util = new AppNativeUtil();
      this.fileSize = util.getFileSizeFromSchema(data);
      // Must run before any readBlock call. readRange compares cacheKey with fileId, and loadPage
      // indexes into pageBuffers, which this call sizes from fileSize.
      initCache(this.fileId, this.fileSize);
      AppLogger.debug("cloud_cmis", "##cmis## filesize: " + this.fileSize);
      result.mResult = data;
    }

    return size;
  }

  @Override
  public int getSize()
  {
    return this.fileSize;
  }

  @Override
  public boolean canRead()
  {
    return false;
  }

  @Override
  public boolean canWrite()
  {
    return false;
  }

  /**
   * Returns the number of bytes copied. It returns 0 when the size is unknown, when the range
   * could not be assembled, or when the result is longer than count. A read may span pages: offset
   * 262140 with count 10 takes 4 bytes from page 0 and 6 from page 1.
   */
  @Override
  public int readBlock(int offset, byte[] buf, int start, int count)
  {
    AppLogger.debug("cloud_cmis", "readBlock");
    int read = 0;
    if (this.fileSize != 0) {
      // The range fetched is count bytes from offset, and it is copied to start.
      byte[] data = readRange(this.fileId, this.fileUrl, this.fileHash, offset, count, this.fileSecret);
      if (data != null)
        if (data.length <= count) {
          System.arraycopy(data, 0, buf, start, data.length);
          read = data.length;
        }
    }
    return read;
  }

  /**
   * Reports zero bytes written, consistent with canWrite returning false.
   */
  @Override
  public int writeBlock(int offset, byte[] data, int start, int count)
  {
    return 0;
  }

  @Override
  public void flush() {
  }

  /**
   * Accepts paths only while HomeConfig.showTasks is set. Within that, it takes non-null paths
   * that carry the cloud prefix or point into this provider's temp download area.
   */
  @Override
  public boolean canHandle(String path) {
    if (HomeConfig.showTasks) {
      return (path != null) && ((path.startsWith("1:FxNet Cloud:")) || (isTempCloudFile(path)));
    }
    return false;
  }

  /**
   * Returns this object only when all of these hold: the path has the cloud prefix, a session
   * exists, segment 2 equals userId, and the object with the id in segment 3 exists. Otherwise it
   * returns null. The prefix itself takes up segments 0 and 1 of the split.
   */
  public IAppFileAccess fileAccessFor(String path)
  {
    if ((path.startsWith("1:FxNet Cloud:")) && 
      (this.session != null)) {
      String[] strs = path.split(":");
      if ((strs[2].equals(this.userId)) && 
        (checkAccess(strs[3]))) {
        return this;
      }

    }

    return null;
  }

  /**
   * Returns null when readerInfo is null or carries neither a file access nor a document.
   * Otherwise it reuses the stored document, or creates one titled with the path. Cloud-prefixed
   * paths get this object as their file access and their object id as the source path.
   */
  @Override
  public DocumentSource prepare(String path, HistoryManager.HistoryItem readerInfo)
  {
    DocumentSource docSource = null;
    if ((readerInfo != null) && ((readerInfo.getFileAccess() != null) || (readerInfo.getDocument() != null))) {
      docSource = readerInfo.getDocument();
      if (docSource == null) {
        docSource = new DocumentSource();
        docSource.title = path;
      }
      if (path.startsWith("1:FxNet Cloud:")) {
        docSource.fileAccess = this;
        docSource.path = extractFileId(path);
      } else {
        docSource.fileAccess = null;
      }
      docSource.page = AppFileUtil.getFileType(path);
    }
    return docSource;
  }

  // Cloud paths have the form 1:FxNet Cloud:user:id:hash:name:size:/name
  private String extractFileId(String path) {
    String[] strs = path.split(":");
    return strs[3];
  }

  /**
   * Resolves which document a history entry refers to and looks up its server URL. It then asks
   * the server for the saved reading position and, when the server's state counts as newer,
   * overwrites the entry's view state. Finally it posts the query result code to readingHandler.
   */
  @Override
  public void fillHistoryItem(DocumentSource docSource, HistoryManager.HistoryItem readerInfo)
  {
    String path = docSource.title;
    FileEntry filemeta = new FileEntry();
    // fileAccessFor needs a live session and the object to exist, so the history entry may get a
    // null access here.
    readerInfo.setFileAccess(fileAccessFor(path));
    if (path.startsWith("1:FxNet Cloud:")) {
      ListResult listResult = new ListResult();
      String accessToken = null;
      // Temp-file branch: the account comes from the path, the hash is the MD5 of the local file,
      // and the name is the last path segment. fileId is not derived here, so the later
      // else-branch fills it from docSource.path.
      if (isTempCloudFile(path))
      {
        accessToken = CloudConfig.getAccountFromPath(path);
        this.fileHash = computeDigest(new File(path), "MD5");
        this.fileName = path.substring(path.lastIndexOf("/") + 1);
      } else {
        // Segment layout: 2 is the account, 3 the object id, 4 the hash and 5 the name.
        String[] strs = path.split(":");
        accessToken = strs[2];
        this.fileName = strs[5];
        this.fileHash = strs[4];
        this.fileId = strs[3];
      }
      // Scans the provider table for the first row whose column 1 equals getName() and whose
      // column 4 equals the account. The URL is taken from column 2.
      Cursor db = AppContext.getInstance().getDatabase().query("cloud_foxit_net_server", null, null, null, null, null, null);
      int nums = db.getCount();
      int i = 0;
      String url = null;
      while (i < nums) {
        db.moveToPosition(i);
        if ((db.getString(1).equals(getName())) && (db.getString(4).equals(accessToken))) {
          url = db.getString(2);
          break;
        }
        i++;
      }
      db.close();
      this.fileUrl = url;

      // When the loop ran to the end without a match, i equals nums. The server is then not
      // queried and no toast is posted.
      if (i != nums)
      {
        if (path.startsWith("1:FxNet Cloud:"))
          this.fileId = extractFileId(path);
        else {
          this.fileId = docSource.path;
        }
        // queryPreviewPage fills only pageNumber, and it resets timestamp and the other view
        // fields to empty strings. With an empty timestamp, the comparison below treats the server
        // state as newer.
        int ret = queryPreviewPage(AppContext.getInstance().getAccountInfo().getCmisToken(), filemeta, this.fileId);
        if (ret == 0) {
          int compareRes = 0;
          // compareRes means: 1 for server newer or no local time, 0 for equal, -1 for local
          // newer, and 2 when a date fails to parse. Only 1 rewrites the view state.
          if ("".equals(readerInfo.getLastOpenTime()))
            compareRes = 1;
          else if (filemeta.timestamp.length() > 0)
            compareRes = compareDates(CloudFileUtil.formatDate(Long.parseLong(filemeta.timestamp)), readerInfo.getLastOpenTime());
          else {
            compareRes = 1;
          }
          // A parse failure returns before anything is posted to readingHandler, so no toast
          // appears.
          if (compareRes == 2) {
            return;
          }
          if (compareRes == 1) {
            AppLogger.debug("history", "index " + filemeta.pageNumber);
            AppLogger.debug("history", "x " + parseXOffset(filemeta.offsetX));
            AppLogger.debug("history", "y " + parseYOffset(filemeta.offsetY));
            if (filemeta.timestamp.length() > 0) {
              readerInfo.setLastOpenTime(CloudFileUtil.formatDate(Long.parseLong(filemeta.timestamp)));
            }
            // Server page numbers count from 1 and the view uses 0-based indexes, clamped at 0.
            // For example, "5" becomes 4, and the default "0" becomes 0.
            if (filemeta.pageNumber.length() > 0)
              readerInfo.getViewState().pageIndex = Math.max(0, Integer.parseInt(filemeta.pageNumber) - 1);
            else {
              readerInfo.getViewState().pageIndex = 0;
            }
            // Display mode 3 restores scale, rotation and a fixed layout. Every other mode chooses
            // between a custom zoom and fit-page, based on the stored zoom.
            int mViewMode = 0;
            if (filemeta.displayMode.length() > 0)
              mViewMode = Integer.parseInt(filemeta.displayMode);
            if (mViewMode == 3)
            {
              readerInfo.getViewState().offsetX = parseXOffset(filemeta.offsetX);
              readerInfo.getViewState().offsetY = parseYOffset(filemeta.offsetY);
              // Zoom is stored as a percentage. "150" gives a scale of 1.5, while an empty zoom
              // gives parseDoubleOrOne's 1.0, divided down to 0.01.
              readerInfo.getViewState().scale = ((float)parseDoubleOrOne(filemeta.zoom) / 100.0F);
              readerInfo.getViewState().fitMode = 2;
              readerInfo.getViewState().pageMode = 3;
              readerInfo.getViewState().rotation = parseIntOrZero(filemeta.rotation);
            } else {
              readerInfo.getViewState().offsetX = parseXOffset(filemeta.offsetX);
              readerInfo.getViewState().offsetY = parseYOffset(filemeta.offsetY);
              // Only zooms above 100 percent are restored as a custom zoom. For example, "150"
              // gives 1.5. An empty value gives 0.01, which falls through to fit-page with zoom
              // reset to 1.0.
              if (parseDoubleOrOne(filemeta.zoom) / 100.0D > 1.0D) {
                AppLogger.debug("history", "customize " + parseDoubleOrOne(filemeta.zoom) / 100.0D);
                readerInfo.getViewState().zoom = ((float)parseDoubleOrOne(filemeta.zoom) / 100.0F);
                readerInfo.getViewState().fitMode = 2;
                readerInfo.getViewState().pageLayout = 3;
              } else {
                AppLogger.debug("history", "fitpage");
                readerInfo.getViewState().fitMode = 1;
                readerInfo.getViewState().zoom = 1.0F;
              }
              readerInfo.getViewState().rotation = parseIntOrZero(filemeta.rotation);
            }
          }

          // Both branches post the query code. 0 shows the success toast, and 8 shows the failure
          // toast.
          Message msg = new Message();
          msg.what = ret;
          this.readingHandler.sendMessage(msg);
        } else {
          Message msg = new Message();
          msg.what = ret;
          this.readingHandler.sendMessage(msg);
        }
      }
    }
  }

  /**
   * For cloud paths, shows a non-cancelable dialog and rewrites the recent entry's size, name and
   * path from the path segments. It then adds the entry to history.
   */
  @Override
  public void savePageState(boolean preview, String path, HistoryManager.HistoryItem recent, DocumentSource docSource)
  {
    if (path.startsWith("1:FxNet Cloud:")) {
      Activity activity = AppContext.getInstance().getMainFrame().getActivity();
      // Falls back to the activity held by ActivityHolder when the main frame has none.
      if (activity == null) {
        activity = ActivityHolder.getInstance().getActivity();
      }
      if (this.syncDialog == null) {
        this.syncDialog = new ProgressDialog(activity);
      }
      this.syncDialog.setCancelable(false);
      this.syncDialog.setIndeterminate(false);
      this.syncDialog.setMessage(AppContext.getInstance().getContext().getString(R.string.cloud_sync));
      // The dialog is only shown over an activity that is still alive. It is dismissed below only
      // if it is showing.
      if ((activity != null) && (!activity.isFinishing())) {
        this.syncDialog.show();
      }

      if (path.startsWith("1:FxNet Cloud:")) {
        // Segment 6 holds the byte count that openFile writes there, and extractDecodedPath
        // formats it for display.
        recent.setFileSize(extractDecodedPath(path));
        recent.setName(extractFileName(path));
        recent.setPath(toPathKey(path));
      }
    }
    // The history keeps a local copy's page too, as a local file's.
    AppContext.getInstance().getRecentFiles().addToHistory(recent);
    if ((this.syncDialog != null) && (this.syncDialog.isShowing()))
      this.syncDialog.dismiss();
  }

  /**
   * The document name is the sixth colon-separated segment.
   */
  private String extractFileName(String path) {
    String[] strs = path.split(":");
    return strs[5];
  }

  /**
   * Returns the path unchanged, so history stores the full colon path, and fillHistoryItem can
   * later split it again.
   */
  private String toPathKey(String path) {
    String key = path;
    return key;
  }

  /**
   * Formats segment 6, the size in bytes that openFile writes from sizel.
   */
  private String extractDecodedPath(String path) {
    String[] strs = path.split(":");
    String pathHash = strs[6];
    return CloudFileUtil.formatSize(pathHash);
  }

  /**
   * True only when the path starts with this provider's temp directory and contains a further '/'
   * at or beyond 19 characters past where the marker directory starts. That requires at least one
   * more level below it. When the marker is absent, indexOf gives -1 and the search starts at
   * index 18.
   */
  public static boolean isTempCloudFile(String path)
  {
    LogUtil.log("fx_isFoxitCloudFile", path.indexOf("/", path.indexOf("Foxit/FxNet cloud/") + 19) + "");
    return (path.startsWith(CloudConfig.rootDir + "Tmp/全部文件")) && (-1 != path.indexOf("/", path.indexOf("Foxit/FxNet cloud/") + 19));
  }

  /**
   * Registers with the cloud module as a provider and with the reader registry as a backend.
   * unloadModule removes both registrations. Both methods return true.
   */
  @Override
  public boolean loadModule()
  {
    ((CloudModule)AppContext.getInstance().getModule("foxit_cloud")).registerProvider(this);
    AppContext.getInstance().getFileReaderRegistry().addItem(this);
    return true;
  }

  @Override
  public boolean unloadModule()
  {
    ((CloudModule)AppContext.getInstance().getModule("foxit_cloud")).unregisterProvider(this);
    AppContext.getInstance().getFileReaderRegistry().removeItem(this);
    return true;
  }

  /**
   * Stores the activity and callback, then takes one of two routes. The first route either opens
   * login or starts the ticket exchange. The second creates a session on the task executor, with
   * the view's type only selecting which identical-looking task runs. A view of any other type
   * starts nothing, and the callback is not called.
   */
  @Override
  public void authorize(Activity activity, View view, CloudProvider.CloudCallback callback)
  {
    this.hostActivity = activity;
    this.callback = callback;
    if (com.sohu.snsbridge.a.b(AppContext.getInstance().getAccountInfo().getCmisToken())) {
      if (AppContext.getInstance().getAccountInfo().isLoginRequired()) {
        // 12345 falls into loginHandler's final branch, which clears the token and forwards 12345
        // to the callback before the login screen opens.
        this.loginHandler.sendEmptyMessage(12345);
        openLogin(activity);
      } else {
        this.ssoTicket = "";
        // The single-sign-on token is the first credential in the exchange: requestTicket, then
        // sessionHandler code 2, then requestCmisToken, then sessionHandler code 0.
        this.ssoTicket = AppContext.getInstance().getAccountInfo().getSsoToken();
        requestTicket(activity);
      }
    }
    else if ((view instanceof ListView)) {
      // The session is created off the main thread, and only the result code is posted back.
      // cmisClient is rebuilt only when a session was obtained, so 0 means both are ready and 8
      // means neither was replaced.
      try {
        AppContext.getInstance().getTaskExecutor().execute(new Thread(new Runnable() {
          @Override
          public void run() {
            CmisFileAccess.this.userId = AppContext.getInstance().getAccountInfo().getUserId();
            CmisFileAccess.this.session = CmisFileAccess.this.sessionFactory.createFoxitSession(AppContext.getInstance().getAccountInfo().getCmisToken());
            Message msg = new Message();
            LogUtil.log("fx_cloud_session", "登录认证token---------------------" + CmisFileAccess.this.session);
            if (CmisFileAccess.this.session != null) {
              CmisFileAccess.this.cmisClient = new CmisFileOps(CmisFileAccess.this.session);
              msg.what = 0;
            } else {
              msg.what = 8;
            }
            CmisFileAccess.this.loginHandler.sendMessage(msg);
          }
        }));
      }
      catch (Exception e)
      {
        LogUtil.log("Exception", "报错啦2！！！" + getClass() + e.getMessage());
        this.loginHandler.sendEmptyMessage(12345);
      }
    } else if ((view instanceof RelativeLayout)) {
      try {
        AppContext.getInstance().getTaskExecutor().execute(new Thread(new Runnable() {
          @Override
          public void run() {
            CmisFileAccess.this.userId = AppContext.getInstance().getAccountInfo().getUserId();
            CmisFileAccess.this.session = CmisFileAccess.this.sessionFactory.createFoxitSession(AppContext.getInstance().getAccountInfo().getCmisToken());
            LogUtil.log("fx_cloud_session", "登录认证token---------------------" + CmisFileAccess.this.session);
            Message msg = new Message();
            if (null != CmisFileAccess.this.session) {
              CmisFileAccess.this.cmisClient = new CmisFileOps(CmisFileAccess.this.session);
              msg.what = 0;
            } else {
              msg.what = 8;
            }
            CmisFileAccess.this.loginHandler.sendMessage(msg);
          }
        }));
      }
      catch (Exception e)
      {
        LogUtil.log("Exception", "报错啦2！！！" + getClass() + e.getMessage());
        this.loginHandler.sendEmptyMessage(12345);
      }
    }
    else if ((view instanceof LinearLayout))
    {
      try {
        AppContext.getInstance().getTaskExecutor().execute(new Thread(new Runnable() {
          @Override
          public void run() {
            CmisFileAccess.this.userId = AppContext.getInstance().getAccountInfo().getUserId();
            CmisFileAccess.this.session = CmisFileAccess.this.sessionFactory.createFoxitSession(AppContext.getInstance().getAccountInfo().getCmisToken());
            LogUtil.log("fx_cloud_session", "登录认证token---------------------" + CmisFileAccess.this.session);
            Message msg = new Message();
            if (null != CmisFileAccess.this.session) {
              CmisFileAccess.this.cmisClient = new CmisFileOps(CmisFileAccess.this.session);
              msg.what = 0;
            } else {
              msg.what = 8;
            }
            CmisFileAccess.this.loginHandler.sendMessage(msg);
          }
        }));
      }
      catch (Exception e)
      {
        LogUtil.log("Exception", "报错啦2！！！" + getClass() + e.getMessage());
        this.loginHandler.sendEmptyMessage(12345);
      }
    }
    else if (view == null){
      // A null view also refreshes the account before reading the CMIS token, so the session is
      // built from the refreshed value.
      try {
        AppContext.getInstance().getTaskExecutor().execute(new Thread(new Runnable() {
          @Override
          public void run() {
            CmisFileAccess.this.userId = AppContext.getInstance().getAccountInfo().getUserId();
            AccountManager.getInstance().refreshAccount();
            CmisFileAccess.this.session = CmisFileAccess.this.sessionFactory.createFoxitSession(AppContext.getInstance().getAccountInfo().getCmisToken());
            Message msg = new Message();
            LogUtil.log("fx_cloud_session", "登录认证token---------------------" + CmisFileAccess.this.session);
            if (null != CmisFileAccess.this.session) {
              CmisFileAccess.this.cmisClient = new CmisFileOps(CmisFileAccess.this.session);
              msg.what = 0;
            } else {
              msg.what = 8;
            }
            CmisFileAccess.this.loginHandler.sendMessage(msg);
          }
        }));
      } catch (Exception e) {
        LogUtil.log("Exception", "报错啦3！！！" + getClass() + e.getMessage());
        this.loginHandler.sendEmptyMessage(12345);
      }
    }
  }

  /**
   * Drops only the session. listFiles checks for a null session and builds a new one on its next
   * call.
   */
  @Override
  public void release()
  {
    this.session = null;
  }

  /**
   * fillHistoryItem also matches this value against database column 1, and openFile uses it as the
   * temp folder name.
   */
  @Override
  public String getName()
  {
    return "全部文件";
  }

  @Override
  public int getIconResId(boolean isAdd)
  {
    return isAdd ? R.drawable._30500_cloud_foxitcloud_add : R.drawable._30500_cloud_foxitcloud_icon;
  }

  @Override
  public String getDisplayName()
  {
    return "全部文件";
  }

  @Override
  public int createFolder(CloudAccount cloudAccount, HM_CloudFileItem item, String newName)
  {
    return getOrCreateFolder(cloudAccount, item, newName);
  }

  @Override
  public int rename(CloudAccount account, HM_CloudFileItem item, String newName) {
    return renameItem(account, item, newName);
  }

  /**
   * Deletes the items one by one and keeps going after a failure. It returns 8 if any deletion
   * failed and 0 otherwise, including for an empty list.
   */
  @Override
  public int delete(CloudAccount account, List<HM_CloudFileItem> items)
  {
    String[] ids = new String[items.size()];
    int result = 0;
    for (int i = 0; i < items.size(); i++) {
      ids[i] = items.get(i).ID;
      int ret = deleteRemote(account.token, items.get(i).ID);
      if (ret != 0)
        result = 8;
    }
    return result;
  }

  @Override
  public String getShareUrl(CloudAccount cloudAccount, HM_CloudFileItem s)
  {
    return null;
  }

  /**
   * fileName is the local file that gets size-checked and read. localPath is passed on as the
   * remote document name, and uploadFile falls back to the local file's name when it is null. A
   * missing file skips the 100 MiB check.
   */
  @Override
  public int upload(CloudAccount account, HM_CloudFileItem item, String fileName, String localPath, int size, CloudProvider.CloudContext ctx)
  {
    File temp = new File(fileName);
    int ret = 0;
    if ((temp.exists()) && (temp.length() > MAX_FILE_SIZE))
      ret = 100;
    else {
      LogUtil.log("fx_cloud_session", "进行上传操作的时候这里运行了几次哦+++++++++++++++++++++++++++++++++++");
      ret = uploadFile(item, fileName, localPath, size);
    }
    return ret;
  }

  /**
   * fileName must contain a '/', since everything before the last one is treated as the directory.
   * An existing file makes the download go to a duplicate name. It returns 50 when the item is
   * larger than the free SD space; otherwise downloadFile returns 0 or 8.
   */
  @Override
  public int download(CloudAccount account, HM_CloudFileItem item, String fileName, int downloadSize, CloudProvider.CloudContext tags)
  {
    int result = 0;
    String dir = fileName.substring(0, fileName.lastIndexOf("/"));
    File dirTemp = new File(dir);
    if (!dirTemp.exists())
      CloudFileUtil.createDirectory(dir);
    File attachFile = new File(fileName);
    if (attachFile.exists())
      fileName = AppFileUtil.getFileDuplicateName(fileName);
    long downloadBytes = item.sizel;

    if (downloadBytes > AppFileUtil.getSDFreeSize()) {
      result = 50;
    } else {
      result = downloadFile(item.ID, fileName, account.token, downloadSize);
    }

    return result;
  }

  /**
   * Synchronized because it shares fileList, rootPath and currentPath with listFolder. It creates
   * a session lazily and returns 8 when that fails. A result of 13 passes through with
   * outResultList untouched. Any other non-zero listing result clears the output and returns 8.
   */
  @Override
  public synchronized int listFiles(Activity activity, CloudAccount account, HM_CloudFileItem item, List<HM_CloudFileItem> outResultList, CloudProvider.CloudContext tags)
  {
    AppLogger.debug("cloud_cmis", "retrieve.");
    ListResult result = new ListResult();

    if (this.userId == null) {
      this.userId = account.userId;
    }
    if (this.session == null) {
      this.session = this.sessionFactory.createFoxitSession(account.token);
      LogUtil.log("fx_cloud_myssention", "------mSession是------：" + this.session);
      // cmisClient is built before the null check. When the session is null, the method returns 8
      // before cmisClient is used.
      this.cmisClient = new CmisFileOps(this.session);
      if (this.session == null) {
        return 8;
      }
    }

    // Recomputed on every call, so a changed userId takes effect on the next listing.
    this.rootPath = CloudPaths.getHashedReadingPath(this.userId);
    if (item.path.equals("/"))
      this.currentPath = this.rootPath;
    else {
      this.currentPath = (this.rootPath + item.path);
    }
    int ret = listFolder(item.path, result);
    LogUtil.log("fx_filelist_mTempCurrentFileList", "获取到的cmis的文件列表是否成功" + ret);
    AppLogger.debug("cloud_cmis", String.format("CloudReading-RETRIEVE user: %s ret: %d", account.userName, ret));
    if (ret == 13)
    {
      return ret;
    }
    outResultList.clear();
    int i;
    if (ret == 0)
    {
      outResultList.clear();
      if (result.count != 0) {
        // These are parallel arrays built from fileList in one order, so index i in each refers to
        // the same entry.
        String[] names = listNames();
        String[] paths = listPaths();
        String[] times = listModifiedDates();
        String[] sizes = listSizes();
        String[] ids = listIds();
        String[] hashes = listHashes();
        int[] types = listTypes();

        for (i = 0; i < names.length; i++) {
          HM_CloudFileItem newItem = new HM_CloudFileItem();
          newItem.type = types[i];
          newItem.name = names[i];
          // Dates come from CloudFileUtil.formatDate and are parsed back with the same pattern. An
          // empty date, as listModifiedDates writes on failure, gives lastModifyTime 0.
          SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
          try {
            newItem.lastModifyTime = sdf.parse(times[i]).getTime();
          } catch (ParseException e) {
            newItem.lastModifyTime = 0L;
          }
          newItem.date = times[i];
          newItem.size = CloudFileUtil.formatSize(sizes[i]);
          // Sizes are decimal byte counts: "0" for folders and the content length for documents. A
          // non-numeric size would throw NumberFormatException here.
          newItem.sizel = Long.parseLong(sizes[i]);
          newItem.length = newItem.sizel;
          newItem.ID = ids[i];
          // listFolder sets encodedPath to an empty string for every entry, so listed items get an
          // empty hash.
          newItem.hash = hashes[i];
          newItem.path = paths[i];
          newItem.encodePath = paths[i];
          // Folders get a trailing slash because listFolder builds child paths as parent path +
          // name. A child of "/docs/" therefore becomes "/docs/report.pdf".
          if (newItem.type == 69648) {
            newItem.path = (newItem.path + "/");
            newItem.encodePath = (newItem.encodePath + "/");
          }
          newItem.parentPath = item.path;
          newItem.parentEncodePath = item.encodePath;
          AppLogger.debug("cloud_cmis", "TEST:" + newItem.parentPath + "  " + newItem.path);
          outResultList.add(newItem);
        }
      }
      ret = 0;
    } else {
      ret = 8;
    }

    return ret;
  }

  /**
   * Runs on a new thread, because isLinearized makes a repository call. Linearized documents open
   * through a colon path, so this class streams their blocks. Other documents open from the local
   * temp path under the account's user name.
   */
  @Override
  public void openFile(FileItem fileItem, final CloudAccount cloudAccount, final CloudProvider.CloudOpenCallback callback, CloudProvider.CloudContext cloudContext) {
    final String cachePath = CloudConfig.rootDir + "Tmp/全部文件/" + cloudAccount.userName + fileItem.path;
    Runnable task = new Runnable() {
      @Override
      public void run() {
        if (CmisFileAccess.this.isLinearized(((HM_CloudFileItem)fileItem).ID)) {
          // The segments are prefix, user name, object id, hash, name, byte size and "/" + name. A
          // name containing ':' shifts every later segment when the path is split.
          String targetPath = "1:FxNet Cloud:" + cloudAccount.userName + ":" + ((HM_CloudFileItem)fileItem).ID + ":" + ((HM_CloudFileItem)fileItem).hash + ":" + ((HM_CloudFileItem)fileItem).name + ":" + ((HM_CloudFileItem)fileItem).sizel + ":/" + ((HM_CloudFileItem)fileItem).name;
          AppLogger.debug("cloud_cmis", String.format("file is Linearized : %s", targetPath));
          File writefile = new File(targetPath);

          AppContext.getInstance().getMainFrame().openFile(targetPath);
        } else {
          AppContext.getInstance().getMainFrame().openFile(cachePath);
        }
      }
    };
    new Thread(task).start();
  }

  public String getCloudRoot()
  {
    return CloudConfig.rootDir;
  }

  /**
   * Reads the first rendition of kind "smx:linearized_index" fully into memory, in 1024-byte
   * chunks. It returns null when there is no such rendition or when any exception occurs,
   * including a null session.
   */
  private byte[] fetchLinearizedIndex(String objectId)
  {
    byte[] ans = null;
    try {
      Document document = (Document)this.session.getObject(this.session.createObjectId(objectId));
      for (Rendition rendition : document.getRenditions()) {
        if ("smx:linearized_index".equals(rendition.getKind())) {
          InputStream in = null;

          ContentStream twowayStream = document.getContentStream(rendition.getStreamId());
          in = twowayStream.getStream();
          byte[] buf = new byte[1024];
          ByteArrayOutputStream baos = new ByteArrayOutputStream();
          int count = 0;
          while ((count = in.read(buf)) != -1) {
            baos.write(buf, 0, count);
          }

          baos.flush();
          in.close();
          baos.close();
          ans = baos.toByteArray();
          break;
        }
      }

    }
    catch (Exception e)
    {
      LogUtil.log("Exception", "报错啦4！！！" + getClass() + e.getMessage());
    }

    return ans;
  }

  /**
   * Requests that run past fileSize are clipped. With fileSize 600000, offset 524288 and size
   * 262144, size becomes 75712. Only the first "smx:linearized_pdf" rendition is read. The method
   * returns null on an IOException, on early end of stream, or when no such rendition exists.
   * Other throwables are rethrown after the stream is closed.
   */
  private byte[] fetchRange(Document document, int size, int offset) { byte[] result = null;
    int requested = size;
    if (offset + size > this.fileSize)
      size = this.fileSize - offset;
    AppLogger.debug("cloud_cmis", String.format("##cmis## getContentStream : %d - %d", requested, size));
    for (Rendition r : document.getRenditions()) {
      if (!"smx:linearized_pdf".equals(r.getKind()))
        continue;
      InputStream in = document.getContentStream(r.getStreamId(), BigInteger.valueOf(offset), BigInteger.valueOf(size)).getStream();
      result = new byte[size];

      int cnt = 0;
      // InputStream.read may return fewer bytes than asked, so the loop repeats until exactly size
      // bytes are in place.
      while (cnt != size)
        try {
          AppLogger.debug("cloud_cmis", String.format("##cmis## getContentStream : prv-count - %d, offset - %d, size - %d", cnt, cnt + offset, size - cnt));
          int n = in.read(result, cnt, size - cnt);
          // Running out of stream before size bytes arrive is turned into an IOException, so the
          // caller gets null instead of a short buffer.
          if (n < 0)
            throw new IOException("stream ended early");
          cnt += n;
          AppLogger.debug("cloud_cmis", String.format("##cmis## getContentStream :  %d --- %d", cnt, size));
        }
        catch (IOException e) {
          e.printStackTrace();
          try {
            in.close();
          } catch (Exception ex) {
            LogUtil.log("Exception", "报错啦5！！！" + getClass() + ex.getMessage());
            ex.printStackTrace();
          }return null;
        }
        catch (Throwable e) {
          try {
            in.close();
          } catch (Exception ex) {
            LogUtil.log("Exception", "报错啦5！！！" + getClass() + ex.getMessage());
            ex.printStackTrace();
          }
          throw e;
        }
      try
      {
        in.close();
      } catch (Exception e) {
        LogUtil.log("Exception", "报错啦5！！！" + getClass() + e.getMessage());
        e.printStackTrace();
      }
      return result;
    }
    return result;
  }

  /**
   * Fills the shared fileList with the children of rootPath + path and sets result.count. A path
   * that resolves to nothing is an empty listing and returns 0. A non-folder returns 8, and so
   * does any exception. An exception can leave fileList partly filled.
   */
  private synchronized int listFolder(String path, ListResult result)
  {
    AppLogger.debug("cloud_cmis", "cmis_getFileList");
    int ret = 0;
    if (fileList == null)
      fileList = new ArrayList();
    fileList.clear();
    AppLogger.debug("cloud_cmis", "Path: " + this.rootPath + path);
    HashMap namelist = new HashMap();
    LogUtil.log("fx_cloud_session", "HM_FoxitCloud会去调用session么--------------------3文件路径是：------" + this.rootPath + "0000000" + path);
    try {
      CmisObject cmisObject = this.cmisClient.getObjectByPath(this.rootPath + path);

      if (cmisObject == null) {
        result.count = fileList.size();
        ret = 0;
        return ret;
      }
      LogUtil.log("fx_cloud", "获取到的文件类型是:" + cmisObject.getBaseTypeId().toString());
      String type = cmisObject.getBaseTypeId().toString();

      if ("CMIS_FOLDER".equals(type)) {
        Folder folder = (Folder)cmisObject;

        ItemIterable<CmisObject> children = folder.getChildren();
        for (CmisObject subObj : children) {
          FileEntry attr = new FileEntry();
          String id = subObj.getId();
          // Each child is looked up again through the session to read its base type. The type
          // names compared are the enum constant names, such as CMIS_FOLDER.
          if ((!namelist.containsKey(id)) && ("CMIS_FOLDER".equals(this.session.getObject(id).getBaseTypeId().toString()))) {
            namelist.put(id, subObj.getName());
            attr.type = 69648;
            attr.encodedPath = "";
            attr.name = subObj.getName();
            attr.size = "0";
            attr.objectId = subObj.getId();
            // Stored as epoch milliseconds in a string. listModifiedDates parses it back with
            // Long.parseLong.
            attr.modifiedTime = String.valueOf(subObj.getLastModificationDate().getTime().getTime());
          }
          if ((!namelist.containsKey(id)) && ("CMIS_DOCUMENT".equals(this.session.getObject(id).getBaseTypeId().toString()))) {
            // Children that are neither folders nor documents keep the FileEntry defaults, type 0
            // with an empty name, but are still added, with a path equal to the parent path.
            Document doc = (Document)subObj;
            attr.type = 69633;
            attr.encodedPath = "";
            attr.name = subObj.getName();
            attr.size = String.valueOf(((Document)subObj).getContentStreamLength());
            attr.objectId = subObj.getId();
            attr.modifiedTime = String.valueOf(subObj.getLastModificationDate().getTime().getTime());
          }
          // No separator is inserted, so path must end with '/'. listFiles supplies "/" for the
          // root and folder paths with a trailing slash.
          attr.path = (path + attr.name);
          fileList.add(attr);
        }
      } else {
        AppLogger.debug("cloud_cmis", String.format("%s not a valid directory", path));
        return 8;
      }
    }
    catch (Exception e)
    {
      // An error mid-listing fails the listing.
      LogUtil.log("Exception", "报错啦6！！！" + getClass() + e.getMessage());
      e.printStackTrace();
      return 8;
    }

    result.count = fileList.size();

    return 0;
  }

  /**
   * Returns 8 when an exception is thrown or the reply is not 200, which leaves fileAttr
   * untouched. Connect and read each time out after 10 s.
   */
  private int queryPreviewPage(String token, FileEntry fileAttr, String objectid)
  {
    int ret = 0;
    HttpURLConnection conn = null;
    try {
      URL url = new URL(serverUrl + "/api/document/get-doc-preview-page?object_id=" + objectid + "&access-token=" + token);

      conn = (HttpURLConnection)url.openConnection();
      conn.setRequestMethod("GET");
      conn.setConnectTimeout(10000);
      conn.setReadTimeout(10000);
      int code = conn.getResponseCode();
      if (code == 200) {
        InputStream in = conn.getInputStream();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        StringBuffer buffer = new StringBuffer();

        String line = "";
        while ((line = reader.readLine()) != null) {
          buffer.append(line);
        }
        reader.close();
        JSONTokener jsonParser = new JSONTokener(buffer.toString());
        JSONObject pageObj = (JSONObject)jsonParser.nextValue();
        if (pageObj.has("page_number")) {
          fileAttr.timestamp = "";
          fileAttr.displayMode = "";
          fileAttr.pageNumber = pageObj.getString("page_number");
          fileAttr.bookmark = "";
          fileAttr.rotation = "";
          fileAttr.zoom = "";
          fileAttr.offsetX = "";
          fileAttr.offsetY = "";
        }
      }
      ret = code == 200 ? 0 : 8;
    } catch (Exception e) {
      LogUtil.log("Exception", "报错啦7！！！" + getClass() + e.getMessage());
      e.printStackTrace();
      ret = 8;
    } finally {
      if (conn != null)
        conn.disconnect();
    }
    return ret;
  }

  /**
   * Each list* accessor copies one field of fileList into an array in list order. listFiles relies
   * on all of them having the same length and order.
   */
  private String[] listNames()
  {
    String[] names = new String[fileList.size()];
    for (int i = 0; i < fileList.size(); i++) {
      names[i] = fileList.get(i).name;
    }
    return names;
  }

  private String[] listPaths()
  {
    String[] paths = new String[fileList.size()];
    for (int i = 0; i < fileList.size(); i++) {
      paths[i] = fileList.get(i).path;
    }
    return paths;
  }

  /**
   * Converts each epoch-millisecond string to a formatted date. An unparsable value gives "", and
   * a null entry leaves its slot null.
   */
  private String[] listModifiedDates()
  {
    int size = fileList.size();
    LogUtil.log("fx_cloud", "没报错了列表的大小是" + fileList.size());
    String[] dates = new String[size];
    for (int i = 0; i < size; i++) {
      try {
        if (null != fileList.get(i))
          dates[i] = CloudFileUtil.formatDate(Long.parseLong(fileList.get(i).modifiedTime));
      }
      catch (Exception e) {
        LogUtil.log("fx_cloud", "报错了啊列表的大小是" + fileList.size());
        dates[i] = "";
      }
    }
    return dates;
  }

  private String[] listSizes()
  {
    String[] sizes = new String[fileList.size()];
    for (int i = 0; i < fileList.size(); i++) {
      sizes[i] = fileList.get(i).size;
    }
    return sizes;
  }

  private String[] listIds()
  {
    String[] ids = new String[fileList.size()];
    for (int i = 0; i < fileList.size(); i++) {
      ids[i] = fileList.get(i).objectId;
    }
    return ids;
  }

  /**
   * The hash values come from encodedPath, which listFolder sets to an empty string.
   */
  private String[] listHashes()
  {
    String[] hashes = new String[fileList.size()];
    for (int i = 0; i < fileList.size(); i++) {
      hashes[i] = fileList.get(i).encodedPath;
    }
    return hashes;
  }

  private int[] listTypes()
  {
    int[] types = new int[fileList.size()];
    for (int i = 0; i < fileList.size(); i++) {
      types[i] = fileList.get(i).type;
    }
    return types;
  }

  /**
   * Truncates at the decimal point: "12.7" gives 12, "-3.9" gives -3, and "" gives 0. ".5" leaves
   * an empty string before the point, and that throws NumberFormatException.
   */
  private int parseXOffset(String xStr) {
    int x = 0;
    if (!"".equals(xStr))
    {
      x = xStr.contains(".") ? Integer.parseInt(xStr.substring(0, xStr.indexOf("."))) : Integer.parseInt(xStr);
    }
    return x;
  }

  /**
   * Uses the same truncation as parseXOffset: "40.2" gives 40 and "" gives 0.
   */
  private int parseYOffset(String yStr) {
    int y = 0;
    if (!"".equals(yStr))
    {
      y = yStr.contains(".") ? Integer.parseInt(yStr.substring(0, yStr.indexOf("."))) : Integer.parseInt(yStr);
    }
    return y;
  }

  /**
   * An empty string gives 0, and "90" gives 90. A value with a fraction, such as "90.0", throws
   * NumberFormatException.
   */
  private int parseIntOrZero(String str)
  {
    int i = 0;
    if (str.length() > 0)
      i = Integer.parseInt(str);
    return i;
  }

  /**
   * An empty string gives 1.0, which fillHistoryItem then divides by 100.
   */
  private double parseDoubleOrOne(String str)
  {
    double d = 1.0D;
    if (str.length() > 0)
      d = Double.parseDouble(str);
    return d;
  }

  /**
   * Streams the file into a MessageDigest for the named algorithm and returns lowercase hex. It
   * returns null for a directory or a missing file, and also when the algorithm is unknown or
   * reading fails.
   */
  public static String computeDigest(File path, String algorithm)
  {
    String res = null;
    if (path.isFile()) {
      byte[] buffer = new byte[1024];
      MessageDigest md5 = null;
      try {
        md5 = MessageDigest.getInstance(algorithm);
        FileInputStream in = new FileInputStream(path);
        int len = 0;
        while ((len = in.read(buffer, 0, 1024)) != -1) {
          md5.update(buffer, 0, len);
        }

        in.close();
      } catch (Exception e1) {
        LogUtil.log("Exception", "报错啦8！！！" + e1.getMessage());
        e1.printStackTrace();
        return res;
      }

      // digest() resets the engine, so the second call is used only for its length, which is fixed
      // for each algorithm: 16 bytes for MD5, giving 32 hex characters.
      res = toHexString(md5.digest(), 0, md5.digest().length);
    }
    return res;
  }

  /**
   * Writes two characters per byte for bytes start through start + len - 1. For example, {0x0f,
   * 0xa0} gives "0fa0".
   */
  public static String toHexString(byte[] bytes, int start, int len)
  {
    StringBuffer buf = new StringBuffer(len * 2);

    for (int i = start; i < start + len; i++) {
      appendHexByte(bytes[i], buf);
    }
    return buf.toString();
  }

  public static void appendHexByte(byte b, StringBuffer buf) {
    // Masking before the shift discards sign extension. A byte of -1 (0xFF) gives 15 here and 15
    // for the low part, so "ff".
    int h = (b & 0xF0) >> 4;
    char h1 = HEX_DIGITS[h];
    int l = b & 0xF;
    char l1 = HEX_DIGITS[l];

    buf.append(h1);
    buf.append(l1);
  }

  /**
   * Reports false both when the object is absent and when the lookup throws.
   */
  private boolean checkAccess(String id) {
    boolean exist = false;
    try {
      exist = this.cmisClient.objectExists(id);
    } catch (Exception e) {
      LogUtil.log("Exception", "报错啦9！！！" + getClass() + e.getMessage());
      e.printStackTrace();
    }
    return exist;
  }

  /**
   * Replaces item.ID with the id of the object that renameObject returns, so later calls use that
   * id. It returns 8 on any exception.
   */
  private int renameItem(CloudAccount account, HM_CloudFileItem item, String newName) {
    int result = 0;
    try {
      item.ID = this.cmisClient.renameObject(item.ID, newName).getId();
      result = 0;
    } catch (Exception e) {
      LogUtil.log("Exception", "报错啦10！！！" + getClass() + e.getMessage());
      e.printStackTrace();
      result = 8;
    }
    return result;
  }

  /**
   * The parent folder is rootPath + "/" for the root, and rootPath + item.path otherwise. It
   * returns 0 only when a non-empty id comes back. An exception sets the file-name error message
   * and returns 8.
   */
  private int getOrCreateFolder(CloudAccount account, HM_CloudFileItem item, String fileName) {
    int result = 8;
    String objId = "";
    try {
      if ("/".equals(item.path))
      {
        objId = this.cmisClient.getOrCreateFolderId(this.rootPath + "/", fileName);
      } else {
        objId = this.cmisClient.getOrCreateFolderId(this.rootPath + item.path, fileName);
      }if (!CommonUtil.isEmpty(objId))
        result = 0;
      else
        result = 8;
    }
    catch (Exception e) {
      LogUtil.log("Exception", "报错啦11！！！" + getClass() + e.getMessage());
      CloudConfig.errorMessage = AppResource.getString("string_foxit_cloud_uplaod_file_name_error", R.string.string_foxit_cloud_uplaod_file_name_error);
    }

    return result;
  }

  /**
   * Deletes by object id through cmisClient. It returns 0 on success and 8 on any exception.
   */
  private int deleteRemote(String token, String ID) {
    int ret = 0;
    try {
      this.cmisClient.deleteObject(ID);
      ret = 0;
    } catch (Exception e) {
      LogUtil.log("Exception", "报错啦21！！！" + getClass() + e.getMessage());
      e.printStackTrace();
      ret = 8;
    }
    return ret;
  }

  /**
   * Uses the same rendition kind that fetchLinearizedIndex looks for, so openFile's choice agrees
   * with what getSchema can load. It returns false on any exception.
   */
  private boolean isLinearized(String objectId)
  {
    boolean result = false;
    try {
      Document document = (Document)this.session.getObject(this.session.createObjectId(objectId));
      for (Rendition rendition : document.getRenditions()) {
        if ("smx:linearized_index".equals(rendition.getKind())) {
          result = true;
        }
      }

    }
    catch (Exception e)
    {
      LogUtil.log("Exception", "报错啦31！！！" + getClass() + e.getMessage());
      e.printStackTrace();
    }

    return result;
  }

  /**
   * Copies the full content stream to filePath in 1024-byte chunks, and the finally block closes
   * both streams. It returns 8 on any exception, and a copy that fails partway leaves the partial
   * file in place.
   */
  private int downloadFile(String ID, String filePath, String token, int length) {
    int ret = 0;
    try {
      AppLogger.debug("cloud_cmis", "cmis; download file; mSession: " + this.session.toString());

      Document document = (Document)this.session.getObject(this.session.createObjectId(ID));

      ContentStream twowayStream = document.getContentStream();
      InputStream in = twowayStream.getStream();
      byte[] buf = new byte[1024];
      FileOutputStream baos = null;
      try {
        baos = new FileOutputStream(filePath);
        int count = 0;
        while ((count = in.read(buf)) != -1) {
          baos.write(buf, 0, count);
        }
        baos.flush();
      } finally {
        if (baos != null)
          baos.close();
        in.close();
      }
      ret = 0;
    } catch (Exception e1) {
      LogUtil.log("Exception", "报错啦41！！！" + getClass() + e1.getMessage());
      e1.printStackTrace();
      ret = 8;
    }
    return ret;
  }

  /**
   * Result codes: -10 when the target folder path resolves to nothing, -1 when the file is too
   * large for memory or no document comes back, 0 on success (with item.ID updated), and -111 on
   * an exception. currentPath is updated as a side effect.
   */
  private int uploadFile(HM_CloudFileItem item, String filePath, String uploadName, int length) {
    int ret = 0;
    try {
      String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
      if (uploadName == null)
        uploadName = fileName;
      if (item.path.equals("/"))
        this.currentPath = (this.rootPath + "/");
      else {
        this.currentPath = (this.rootPath + item.path);
      }
      LogUtil.log("fx_cloud_session", "HM_FoxitCloud会去调用session么--------------------4文件路径是：------" + this.rootPath + "000000" + item.path);
      // A path that resolves to a non-folder object fails the cast. The exception handler then
      // returns -111.
      Folder folder = (Folder)this.cmisClient.getObjectByPath(this.currentPath);
      if (folder == null) {
        LogUtil.log("fx_cloud_updownload", "获取到了Folder为空，也就是报错了0000" + this.currentPath);
        ret = -10;
        return ret;
      }
      File file = new File(filePath);
      if (file == null) {
        ret = -1;
      } else {
        long memLimit = DeviceInfo.getAvailableMemory();
        // The limit is one and a half times the available memory. For example, 400000000 bytes
        // available allows files up to 600000000 bytes.
        if (file.length() > memLimit * 3L / 2L) {
          ret = -1;
        } else {
          FileInputStream in = new FileInputStream(file);
          Document doc;
          try {
            doc = this.cmisClient.uploadDocument(folder, uploadName, in, BigInteger.valueOf(file.length()));
          } finally {
            in.close();
          }
          if (doc == null) {
            AppLogger.debug("cloud_cmis", "cmis_uploadfile: document = null");
            ret = -1;
          } else {
            item.ID = doc.getId();
            ret = 0;
          }
        }
      }
    } catch (Exception e) {
      LogUtil.log("Exception", "报错啦12！！！" + getClass() + e.toString());
      // Maps known server message fragments to CloudConfig.errorMessage for display. Unmatched
      // messages leave the previous value in place. The return code is -111 in every case.
      if (e.getMessage().contains("create document with duplicate name"))
        CloudConfig.errorMessage = "已存在相同名称的文档";
      else if (e.getMessage().contains("空间不足"))
        CloudConfig.errorMessage = "云盘的空间容量不足";
      else if (e.getMessage().contains("Cannot access"))
        CloudConfig.errorMessage = "";
      else if (e.getMessage().contains("illegal characters"))
        CloudConfig.errorMessage = AppResource.getString("string_foxit_cloud_uplaod_file_name_error", R.string.string_foxit_cloud_uplaod_file_name_error);
      else if (e.toString().contains("IndexOutOfBoundsException"))
        CloudConfig.errorMessage = "无法识别文件类型";
      e.printStackTrace();
      ret = -111;
    }
    return ret;
  }

  /**
   * Returns 1 when date1 is later, 0 when the two are equal, -1 when date1 is earlier, and 2 when
   * either date does not match the pattern. A difference of 1000 ms gives 1.
   */
  private int compareDates(String date1, String date2)
  {
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    try {
      Date sysDate = sdf.parse(date1);
      Date fileDate = sdf.parse(date2);
      long diff = sysDate.getTime() - fileDate.getTime();

      return diff > 0L ? 1 : diff == 0L ? 0 : -1;
    } catch (ParseException e) {
      e.printStackTrace();
    }return 2;
  }

  /**
   * Serves a range only when the cache holds pageId; otherwise it returns null. It splits the
   * range across the first page, any middle pages and the last page. For example, offset 262140
   * with length 10 takes 4 bytes from the end of page 0 and 6 from the start of page 1.
   */
  private byte[] readRange(String pageId, String url, String version, int offset, int length, String page) {
    byte[] data = null;
    if (cacheKey.equals(pageId)) {
      // to is the inclusive last byte. Offset 1000 with length 100 gives 1099.
      int to = offset + length - 1;
      int fpi = pageIndexOf(offset);
      int tpi = pageIndexOf(to);
      if (fpi == tpi) {
        byte[] buffer = loadPage(pageId, url, version, fpi, page);
        if (buffer == null) {
          data = null;
        } else {
          // Positions are made relative to the page. Offset 1000 and to 1099 on page 0 slice bytes
          // 1000 through 1099, which is 100 bytes.
          int start = offset - PAGE_SIZE * fpi;
          int end = to - PAGE_SIZE * fpi;
          data = sliceBytes(buffer, start, end);
        }
      } else {
        byte[] fbuffer = null;
        byte[] tbuffer = null;
        int fstart;
        int tend;
        if (tpi - fpi == 1) {
          fbuffer = loadPage(pageId, url, version, fpi, page);
          tbuffer = loadPage(pageId, url, version, tpi, page);
          if ((fbuffer == null) || (tbuffer == null)) {
            return null;
          }

          fstart = offset - PAGE_SIZE * fpi;
          tend = -1;
          // -1 marks an open end for sliceBytes. That requires a full-size page, which any page
          // before the last one is.
          fbuffer = sliceBytes(fbuffer, fstart, -1);
          int tstart = -1;
          tend = to - PAGE_SIZE * tpi;
          tbuffer = sliceBytes(tbuffer, tstart, tend);
          data = new byte[fbuffer.length + tbuffer.length];
          System.arraycopy(fbuffer, 0, data, 0, fbuffer.length);
          System.arraycopy(tbuffer, 0, data, fbuffer.length, tbuffer.length);
        }
        else {
          fbuffer = loadPage(pageId, url, version, fpi, page);
          tbuffer = loadPage(pageId, url, version, tpi, page);
          if ((fbuffer == null) || (tbuffer == null)) {
            return null;
          }

          fstart = offset - PAGE_SIZE * fpi;
          tend = -1;
          fbuffer = sliceBytes(fbuffer, fstart, -1);
          int tstart = -1;
          tend = to - PAGE_SIZE * tpi;
          tbuffer = sliceBytes(tbuffer, tstart, tend);
          // The buffer is sized for the head, the tail and the full middle pages. Offset 100000
          // with length 600000 spans pages 0 to 2, giving 162144 + 262144 + 175712 = 600000 bytes.
          data = new byte[fbuffer.length + tbuffer.length + (tpi - fpi - 1) * PAGE_SIZE];
          System.arraycopy(fbuffer, 0, data, 0, fbuffer.length);
          int copySize = 0 + fbuffer.length;
          for (int i = 0; i < tpi - fpi - 1; i++) {
            // Middle pages are loaded one at a time, and a single failure aborts the whole read
            // with null.
            byte[] mbuf = loadPage(pageId, url, version, fpi + 1 + i, page);
            if (mbuf == null)
              return null;
            // A middle page lies before the last page, so it holds a full PAGE_SIZE bytes.
            System.arraycopy(mbuf, 0, data, copySize, PAGE_SIZE);
            copySize += PAGE_SIZE;
          }
          System.arraycopy(tbuffer, 0, data, copySize, tbuffer.length);
        }
      }
    }

    return data;
  }

  // Prepares the page cache for a file; switching to another file resets it and drops its temp file.
  public static void initCache(String path, int filesize)
  {
    // On the first call, all cache state is allocated. A later call with the same path changes
    // nothing, so cached pages survive reopening the same document.
    if (cacheKey == null) {
      cacheKey = path;
      totalSize = filesize;
      cachedCount = 0;
      cacheWriteSlot = 0;
      lruPages = new ArrayList(lruCapacity);
      // Rounds up, so a partial final page gets its own slot. 600000 bytes gives 2, then 3.
      pageCount = totalSize / PAGE_SIZE;
      if (pageCount * PAGE_SIZE < totalSize) {
        pageCount += 1;
      }
      pageBuffers = new Vector();
      for (int i = 0; i < pageCount; i++)
        pageBuffers.add(i, null);
      cachedPageIndexes = new ArrayList();

      // The temp file name is built the same way in readPageFromDisk and loadPage, and all three
      // must agree.
      File temp = new File(AppContext.getInstance().getContext().getCacheDir().getAbsolutePath() + cacheKey + ".temp");
      if (temp.exists())
        temp.delete();
    }
    else if (!cacheKey.equals(path)) {
      // The slot list is cleared together with deleting the temp file, so no stale slot can point
      // into a new file's data.
      cachedPageIndexes.clear();
      cacheKey = path;
      totalSize = filesize;
      pageBuffers.clear();
      lruPages.clear();
      cachedCount = 0;
      cacheWriteSlot = 0;
      pageCount = totalSize / PAGE_SIZE;
      if (totalSize % PAGE_SIZE != 0) {
        pageCount += 1;
      }
      pageBuffers = new Vector(pageCount);
      for (int i = 0; i < pageCount; i++)
        pageBuffers.add(i, null);
      File temp = new File(AppContext.getInstance().getContext().getCacheDir().getAbsolutePath() + cacheKey + ".temp");
      if (temp.exists())
        temp.delete();
    }
  }

  /**
   * Returns the page that holds the given byte. For non-negative offsets this equals offset /
   * PAGE_SIZE: 262143 gives 0, and 262144 gives 1.
   */
  private static int pageIndexOf(int offset)
  {
    int pageIndex = 0;
    if ((offset + 1) % PAGE_SIZE == 0) {
      pageIndex = (offset + 1) / PAGE_SIZE - 1;
      return pageIndex;
    }
    pageIndex = (offset + 1) / PAGE_SIZE;
    return pageIndex;
  }

  /**
   * Called after cachedCount has been incremented. The first eight fetches simply append. The
   * ninth pushes cachedCount to 9, evicts the oldest buffer, shifts the list left and puts the new
   * index last. From then on, at most eight fetched pages stay in memory.
   */
  private static void updateLru(int pageIndex)
  {
    if (cachedCount > lruCapacity) {
      int first = lruPages.get(0);
      pageBuffers.set(first, null);
      cachedCount -= 1;
      for (int i = 0; i < lruCapacity - 1; i++)
        lruPages.set(i, lruPages.get(i + 1));
      lruPages.set(lruCapacity - 1, pageIndex);
    }
    else {
      lruPages.add(pageIndex);
    }
  }

  /**
   * Runs a linear search over the written-page list.
   */
  private static boolean isPageCached(int index) {
    boolean res = false;
    res = cachedPageIndexes.contains(index) ? true : false;

    return res;
  }

  /**
   * A page's slot is its position in cachedPageIndexes. That matches the slot it was written to,
   * because the slot counter and the list advance together. Pages 5 and 2 written in that order
   * put page 2 at byte 262144. The result is a PAGE_SIZE array, left zero-filled on an
   * IOException.
   */
  private static byte[] readPageFromDisk(int pageIndex) {
    byte[] res = null;
    int index = cachedPageIndexes.indexOf(pageIndex);
    res = new byte[PAGE_SIZE];
    try {
      cacheFile = new RandomAccessFile(AppContext.getInstance().getContext().getCacheDir().getAbsolutePath() + cacheKey + ".temp", "r");

      cacheFile.seek(index * PAGE_SIZE);
      cacheFile.read(res);
      cacheFile.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
    return res;
  }

  /**
   * Checks memory first, then the temp file, then the network. An index beyond the page count
   * returns null. A page from the network is kept in memory, written to the temp file only when
   * more than PAGE_SIZE bytes of space are free, and then recorded for LRU eviction.
   */
  private byte[] loadPage(String objId, String url, String version, int pageIndex, String page)
  {
    byte[] buffer = null;
    if (pageIndex >= pageBuffers.size()) {
      return null;
    }
    if (pageBuffers.get(pageIndex) == null) {
      if (isPageCached(pageIndex)) {
        buffer = readPageFromDisk(pageIndex);
      } else {
        int offset = PAGE_SIZE * pageIndex;
        buffer = fetchRangeFromDocument(url, objId, version, PAGE_SIZE, offset, "1", page);
        if (buffer == null) {
          return null;
        }
        pageBuffers.set(pageIndex, buffer);
        try {
          if (CloudFileUtil.getFreeSpace() > PAGE_SIZE)
          {
            cacheFile = new RandomAccessFile(AppContext.getInstance().getContext().getCacheDir().getAbsolutePath() + cacheKey + ".temp", "rw");

            // Pages go into the temp file in fetch order, not page order, so readPageFromDisk has
            // to map through cachedPageIndexes.
            cacheFile.seek(cacheWriteSlot * PAGE_SIZE);
            cacheFile.write(buffer);
            cacheWriteSlot += 1;
            cacheFile.close();
            cachedPageIndexes.add(pageIndex);
          }
        } catch (IOException e) {
          e.printStackTrace();
        }
        // Counts the page whether or not the disk write happened, because the count tracks buffers
        // held in memory.
        cachedCount += 1;
        updateLru(pageIndex);
      }
    } else {
      buffer = pageBuffers.get(pageIndex);
    }
    return buffer;
  }

  /**
   * start and end are inclusive, and -1 marks an open side. (1000, 1099) gives 100 bytes, (-1, 5)
   * gives the first 6, and (262140, -1) gives the last 4 of a full page. It returns null when
   * either bound falls outside buf, and also when both are -1.
   */
  private static byte[] sliceBytes(byte[] buf, int start, int end) {
    byte[] result = null;
    if ((start != -1) && (end != -1)) {
      result = new byte[end - start + 1];
      if ((end - start + 1 > buf.length) || (end >= buf.length))
        return null;
      System.arraycopy(buf, start, result, 0, end - start + 1);
    }
    if ((start == -1) && (end != -1)) {
      result = new byte[end + 1];
      if (end + 1 > buf.length)
        return null;
      System.arraycopy(buf, 0, result, 0, end + 1);
    }
    if ((start != -1) && (end == -1)) {
      result = new byte[buf.length - start];
      // An open-ended slice requires a full page, so a shorter final page returns null.
      if (PAGE_SIZE != buf.length) {
        result = null;
        return result;
      }
      System.arraycopy(buf, start, result, 0, buf.length - start);
    }
    return result;
  }

  /**
   * Resolves the document by id on every call and reads the byte range through fetchRange.
   */
  private byte[] fetchRangeFromDocument(String url, String objId, String version, int size, int offset, String batch, String page)
  {
    Document avDoc = (Document)this.session.getObject(this.session.createObjectId(objId));
    return fetchRange(avDoc, size, offset);
  }

  /**
   * Does nothing when there is no activity or login is not required. It starts LoginActivity with
   * a request-code extra using plain startActivity.
   */
  private void openLogin(Activity activity) {
    if ((activity == null) || (!AppContext.getInstance().getAccountInfo().isLoginRequired()))
      return;
    LogUtil.log("fx_loginactivity", "打开云文档的时候调用了");
    Intent i = new Intent(activity, LoginActivity.class);

    i.putExtra("ACTIVITYFORRESULT_REQUESTCODE", 7003);
    activity.startActivity(i);
  }

  /**
   * Builds a new dialog only when none is showing. The activity falls back through the document
   * frame, the main frame and ActivityHolder. The dialog is shown only over a live activity, and
   * only while the main frame's current view is a CloudConfig. Exceptions are swallowed.
   */
  void showLoadingDialog(Activity activity, String msg)
  {
    try {
      if ((this.loadingDialog == null) || ((this.loadingDialog != null) && (!this.loadingDialog.isShowing()))) {
        Activity tmp = AppContext.getInstance().getDocumentManager().getFrame().getActivity();
        if (tmp == null) {
          tmp = AppContext.getInstance().getMainFrame().getActivity();
        }
        if (tmp == null) {
          tmp = ActivityHolder.getInstance().getActivity();
        }
        if (activity == null) {
          activity = tmp;
        }
        this.loadingDialog = new ProgressDialog(activity, R.style.Theme_progress_dialog);
        this.loadingDialog.setCancelable(false);
        this.loadingDialog.setIndeterminate(false);
        if (msg == null)
          this.loadingDialog.setMessage(AppContext.getInstance().getContext().getString(R.string.cloud_confirmauth));
        else {
          this.loadingDialog.setMessage(msg);
        }
        if ((activity != null) && (!activity.isFinishing()) && ((AppContext.getInstance().getMainFrame().getCurrentView() instanceof CloudConfig)))
          this.loadingDialog.show();
      }
    }
    catch (Exception e) {
    }
  }

  /**
   * Exceptions from dismissing, such as a detached window, are swallowed.
   */
  void dismissLoadingDialog() {
    try {
      if (this.loadingDialog != null)
        this.loadingDialog.dismiss();
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Carries the entry count of fileList out of listFolder.
   */
  class ListResult
  {
    public int count;

    ListResult()
    {
    }
  }

  /**
   * Second step of the ticket exchange. It sends the service URL and service ticket, stores
   * cmis_token when ret is "0" and data parses, and posts 0 to sessionHandler. Every other outcome
   * posts 1, including an HTTP error, a cancellation or a JSON error.
   */
  public void requestCmisToken()
  {
    try
    {
      showLoadingDialog(this.hostActivity, AppResource.getString("fx_string_apk_update_progress_msg", R.string.fx_string_apk_update_progress_msg));
      new Thread()
      {
        @Override
        public void run()
        {
          try
          {
            String url = "https://docs.service.example" + "/api/auth/getCmisToken";
            RequestParams params = AppStoreUtil.createRequestParams(url);

            params.addParameter("service", (Object) CmisFileAccess.this.serviceUrl);
            params.addParameter("ticket", (Object) CmisFileAccess.this.serviceTicket);
            params.setConnectTimeout(10000);

            org.xutils.x.http().get(params, new Callback.CommonCallback<String>()
            {
              @Override
              public void onSuccess(String result)
              {
                handleResult(result);
              }

              public void handleResult(String result)
              {
                try {
                  if (com.sohu.snsbridge.a.c(result)) {
                    JSONTokener js = new JSONTokener(result);
                    JSONObject ret_json = (JSONObject)js.nextValue();
                    String ret = ret_json.getString("ret");
                    String msg = ret_json.getString("msg");
                    // ret is compared as a string, so a numeric 0 in the JSON reaches here through
                    // getString as "0".
                    if ("0".equals(ret)) {
                      String data_str = ret_json.getString("data");
                      if (com.sohu.snsbridge.a.c(data_str)) {
                        JSONObject data_json = (JSONObject)new JSONTokener(data_str).nextValue();

                        String cmis_token = data_json.getString("cmis_token");
                        // getString throws JSONException when a key is missing, so a reply lacking
                        // cmis_token, deadline or user_id ends in code 1.
                        String deadline = data_json.getString("deadline");
                        String userId = data_json.getString("user_id");
                        LogUtil.log("fx_cloud", "user_id: " + userId);
                        AppContext.getInstance().getAccountInfo().setCmisToken(cmis_token);

                        Message message = new Message();
                        message.what = 0;
                        message.obj = msg;
                        CmisFileAccess.this.sessionHandler.sendMessage(message);
                        LogUtil.log("fx_cloud", "获取到了cimis");
                      }
                      else {
                        CmisFileAccess.this.sessionHandler.sendEmptyMessage(1);
                        LogUtil.log("fx_cloud", "没获取到了cimis000");
                      }
                    } else {
                      CmisFileAccess.this.sessionHandler.sendEmptyMessage(1);
                      LogUtil.log("fx_cloud", "没获取到了cimis111");
                    }
                  } else {
                    CmisFileAccess.this.sessionHandler.sendEmptyMessage(1);
                  }
                } catch (JSONException e) {
                  CmisFileAccess.this.sessionHandler.sendEmptyMessage(1);
                  LogUtil.log("fx_cloud", "没获取到了cimis" + e.getMessage());
                  e.printStackTrace();
                }
              }

              @Override
              public void onError(Throwable cex, boolean flag)
              {
                CmisFileAccess.this.sessionHandler.sendEmptyMessage(1);
                LogUtil.log("fx_cloud", "没获取到了cimis" + cex.getMessage());
              }

              @Override
              public void onCancelled(Callback.CancelledException cex)
              {
                CmisFileAccess.this.sessionHandler.sendEmptyMessage(1);
                LogUtil.log("fx_cloud", "没获取到了cimis" + cex.getMessage());
              }

              @Override
              public void onFinished()
              {
              }
            });
          }
          catch (Exception e)
          {
            LogUtil.log("Exception", "报错啦14！！！" + getClass() + e.getMessage());
            CmisFileAccess.this.sessionHandler.sendEmptyMessage(1);
            LogUtil.log("fx_cloud", "没获取到了cimis" + e.getMessage());
            e.printStackTrace();
          }
        }
      }
      .start();
    }
    catch (Exception e)
    {
      LogUtil.log("Exception", "报错啦15！！！" + getClass() + e.getMessage());
      this.sessionHandler.sendEmptyMessage(1);
      LogUtil.log("fx_cloud", "没获取到了cimis" + e.getMessage());
    }
  }

  /**
   * First step of the ticket exchange. It posts to the ticket endpoint with the single-sign-on
   * ticket in the path. The body is accepted as the service ticket only when its length is between
   * 41 and 49, which leads to code 2 and then requestCmisToken. Otherwise it sends code 3. Without
   * a network, it sends 3 and shows a toast.
   */
  public void requestTicket(Activity activity)
  {
    try
    {
      if (AppContext.getInstance().isNetworkAvailable()) {
        showLoadingDialog(activity, AppResource.getString("fx_string_apk_update_progress_msg", R.string.fx_string_apk_update_progress_msg));

        new Thread()
        {
          @Override
          public void run() {
            String url = "https://login.service.example" + "/v1/tickets/" + CmisFileAccess.this.ssoTicket;
            RequestParams params = AppStoreUtil.createRequestParams(url);
            params.addParameter("service", (Object) CmisFileAccess.this.serviceUrl);
            params.setConnectTimeout(10000);
            org.xutils.x.http().post(params, new Callback.ProgressCallback<String>()
            {
              @Override
              public void onSuccess(String result) {
                handleResult(result);
              }
              @Override
              public void onWaiting() {
              }
              @Override
              public void onStarted() {
              }
              @Override
              public void onLoading(long total, long current, boolean isDownloading) {
              }
              public void handleResult(String result) {
                try {
                  if (com.sohu.snsbridge.a.c(result)) {
                    CmisFileAccess.this.serviceTicket = result;
                    // A 45-character body passes; bodies of 40 or 50 characters are rejected.
                    if ((40 < CmisFileAccess.this.serviceTicket.length()) && (CmisFileAccess.this.serviceTicket.length() < 50))
                    {
                      if (com.sohu.snsbridge.a.c(CmisFileAccess.this.serviceTicket)) {
                        CmisFileAccess.this.sessionHandler.sendEmptyMessage(2);
                      } else {
                        CmisFileAccess.this.sessionHandler.sendEmptyMessage(3);
                      }
                    }
                    else CmisFileAccess.this.sessionHandler.sendEmptyMessage(3);
                  } else {
                    CmisFileAccess.this.sessionHandler.sendEmptyMessage(3);
                  }
                } catch (Exception e) {
                  LogUtil.log("Exception", "报错啦16！！！" + getClass() + e.getMessage());
                  CmisFileAccess.this.sessionHandler.sendEmptyMessage(3);
                  e.printStackTrace();
                }
              }

              @Override
              public void onError(Throwable cex, boolean flag)
              {
                CmisFileAccess.this.sessionHandler.sendEmptyMessage(3);
                cex.printStackTrace();
              }

              @Override
              public void onCancelled(Callback.CancelledException cex)
              {
              }

              @Override
              public void onFinished()
              {
              }
            });
          }
        }
        .start();
      } else {
        this.sessionHandler.sendEmptyMessage(3);
        AppContext.getInstance().getToastManager().show(AppContext.getInstance().getContext().getString(R.string.fx_string_net_try_tip));
      }
    } catch (Exception e) {
      LogUtil.log("Exception", "报错啦17！！！" + getClass() + e.getMessage());
      e.printStackTrace();
      this.sessionHandler.sendEmptyMessage(3);
    }
  }

  /**
   * Drives the token exchange: 2 requests the CMIS token, 0 builds the session and reports 0 or 8
   * to loginHandler, and 1 and 3 clear the token, close the dialog, show a network toast and
   * report 12345. Field initializers run in declaration order during construction, so this handler
   * exists before any method can send to it.
   */
  Handler sessionHandler = new Handler()
  {
    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
      case 0:
        try {
          AppContext.getInstance().getTaskExecutor().execute(new Thread(new Runnable()
          {
            @Override
            public void run()
            {
              CmisFileAccess.this.userId = AppContext.getInstance().getAccountInfo().getUserId();

              CmisFileAccess.this.session = CmisFileAccess.this.sessionFactory.createFoxitSession(AppContext.getInstance().getAccountInfo().getCmisToken());
              LogUtil.log("fx_cloud_myssention", "------mSession是------：" + CmisFileAccess.this.session);
              Message msg = new Message();
              if (null != CmisFileAccess.this.session) {
                CmisFileAccess.this.cmisClient = new CmisFileOps(CmisFileAccess.this.session);
                msg.what = 0;
              } else {
                // Clearing the token when session creation fails keeps a rejected token from being
                // reused on the next authorize call.
                AppContext.getInstance().getAccountInfo().setCmisToken("");
                msg.what = 8;
              }
              CmisFileAccess.this.loginHandler.sendMessage(msg);
            }
          }));
        }
        catch (Exception e) {
          AppContext.getInstance().getAccountInfo().setCmisToken("");
          LogUtil.log("Exception", "报错啦13！！！" + getClass() + e.getMessage());
          CmisFileAccess.this.loginHandler.sendEmptyMessage(12345);
        }
        break;
      case 1:
        CmisFileAccess.this.loginHandler.sendEmptyMessage(12345);
        AppContext.getInstance().getAccountInfo().setCmisToken("");
        CmisFileAccess.this.dismissLoadingDialog();
        AppContext.getInstance().getToastManager().show(AppResource.getString("rv_sharereview_toast_neterror", R.string.rv_sharereview_toast_neterror));
        break;
      case 2:
        CmisFileAccess.this.requestCmisToken();
        break;
      case 3:
        CmisFileAccess.this.dismissLoadingDialog();
        AppContext.getInstance().getAccountInfo().setCmisToken("");
        CmisFileAccess.this.loginHandler.sendEmptyMessage(12345);
        AppContext.getInstance().getToastManager().show(AppResource.getString("rv_sharereview_toast_neterror", R.string.rv_sharereview_toast_neterror));
      }
    }
  };
  /**
   * Set by listFiles and uploadFile. uploadFile reads it to locate the target folder.
   */
  private String currentPath;

  /**
   * Sent as the service parameter in both the ticket request and the CMIS token request.
   */
  private String serviceUrl = "http://docs.service.example/shiro-cas";

  /**
   * Holds either one listing entry or one saved reading state. Every string starts non-null, so
   * callers can check length() without null tests.
   */
  class FileEntry
  {
    int type;
    String path = "";
    String name = "";
    String size = "";
    String modifiedTime = "";
    String encodedPath = "";
    String objectId = "";
    String timestamp = "";
    /**
     * Defaults to "0", which fillHistoryItem turns into page index 0 through the clamp at 0.
     */
    String pageNumber = "0";
    String offsetX = "";
    String offsetY = "";
    String zoom = "";
    String bookmark = "";
    String rotation = "";
    String displayMode = "";
    String extraInfo = "";

    FileEntry() {  }
  }
}
