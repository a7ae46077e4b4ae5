package com.ralderia.home.cloud;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.foxit.mobile.pdf.lite.R;
import com.ralderia.app.AppContext;
import com.ralderia.app.AppModule;
import com.ralderia.app.common.OnResultListener;
import com.ralderia.app.listener.ActivityAdapter;
import com.ralderia.doc.model.DM_Document;
import com.ralderia.doc.model.DM_Event;
import com.ralderia.home.HomeModule;
import com.ralderia.module.connectpdf.account.AccountManager;
import com.ralderia.view.filebrowser.FileDataSource;
import com.ralderia.view.filebrowser.adapter.FileItem;
import com.ralderia.view.filebrowser.adapter.FileListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A cloud module: the cloud drives (providers) that registered with it, found by name, their
 * signed-in accounts, and the local copies of their files; it is a tab of the home screen that
 * lists its drives and, for a signed-in drive, its folders and files. A drive's file is read from
 * its local copy, kept at "&lt;root&gt;Tmp/&lt;drive&gt;/&lt;user&gt;&lt;path on the drive&gt;":
 * the copy is fetched anew before it is read, and put back on the drive when it was changed.
 */
public abstract class CloudModule implements AppModule, HomeModule {
    private final List<CloudProvider> providers = new ArrayList<>();

    public void registerProvider(CloudProvider provider) {
        if (!providers.contains(provider)) {
            providers.add(provider);
        }
    }

    public void unregisterProvider(CloudProvider provider) {
        providers.remove(provider);
    }

    public CloudProvider getProvider(String name) {
        for (CloudProvider provider : providers) {
            if (provider.getName().equals(name)) {
                return provider;
            }
        }
        return null;
    }

    public List<CloudProvider> getProviders() {
        return new ArrayList<>(providers);
    }

    private ProgressDialog progressDialog;

    /**
     * A transfer moved on: its progress of 4096 as the drives report it (1024 once it started,
     * 4096 when it is done, 0 when it failed; state, kind and done as the drive says). A dialog on
     * the current screen shows it until the transfer fails or ends.
     */
    public void updateProgress(String transfer, int state, int kind, int done, final int progress) {
        AppContext.getInstance().getThreadManager().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Activity activity = AppContext.getInstance().getActivity();
                if (progress == 0 || activity == null || activity.isFinishing()) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    return;
                }
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(activity);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    progressDialog.setMessage(activity.getString(R.string.cloud_transfer));
                    progressDialog.setMax(4096);
                    progressDialog.show();
                }
                progressDialog.setProgress(progress);
            }
        });
    }

    /** Told by a drive, or by the module, that a transfer of the module's ended: its progress goes. */
    final CloudProvider.CloudContext transferEnded = new CloudProvider.CloudContext() {
        @Override
        public void onComplete() {
            updateProgress(null, 0, 0, 0, 0);
        }
    };

    /** The drive's signed-in account, or null when it is not signed in. */
    public abstract CloudAccount getAccount(CloudProvider provider);

    /** A drive signed in but kept no account of its own: the module keeps it, the way getAccount reads it (by default it keeps none). */
    protected void keepAccount(CloudProvider provider) {
    }

    /** The folder the local copies are kept under. */
    protected abstract String getRootPath();

    /** A folder entry of the drive at this path ("/" its top). */
    static HM_CloudFileItem folder(String path) {
        HM_CloudFileItem folder = new HM_CloudFileItem();
        folder.path = path;
        folder.encodePath = path;
        folder.type = 69648;
        return folder;
    }

    /** The account a local copy belongs to (its drive's, when signed in as the copy's user), or null. */
    protected CloudAccount getCopyAccount(String localPath) {
        String[] parts = localPath.substring((getRootPath() + "Tmp/").length()).split("/", 3);
        CloudProvider provider = getProvider(parts[0]);
        CloudAccount account = provider == null ? null : getAccount(provider);
        return account != null && parts[1].equals(account.userName) ? account : null;
    }

    /** The path on the drive of a local copy: what follows its drive and user. */
    protected String getRemotePath(String localPath) {
        return "/" + localPath.substring((getRootPath() + "Tmp/").length()).split("/", 3)[2];
    }

    /** The entries of the drive's folder that holds the path (none when it can't be listed). */
    List<HM_CloudFileItem> listFolderOf(CloudAccount account, String remotePath) {
        List<HM_CloudFileItem> items = new ArrayList<>();
        HM_CloudFileItem parent = folder(remotePath.substring(0, remotePath.lastIndexOf('/') + 1));
        if (account.provider.listFiles(AppContext.getInstance().getActivity(), account, parent, items, null) != 0) {
            items.clear();
        }
        return items;
    }

    /** The drive's entry at the path, or null when it isn't there. */
    HM_CloudFileItem findItem(List<HM_CloudFileItem> items, String remotePath) {
        for (HM_CloudFileItem item : items) {
            if (item.path.equals(remotePath)) {
                return item;
            }
        }
        return null;
    }

    /** Fetches the drive's file into the local path (an older copy is replaced); 0 when it is there. */
    int fetch(CloudAccount account, String remotePath, String localPath) {
        HM_CloudFileItem item = findItem(listFolderOf(account, remotePath), remotePath);
        if (item == null) {
            return 8;
        }
        new File(localPath).delete();
        int result = account.provider.download(account, item, localPath, 0, transferEnded);
        transferEnded.onComplete();
        return result;
    }

    /**
     * Puts the local copy back in place of the drive's file: it is uploaded beside it as
     * "&lt;name&gt;-update" (the name the drives' uploads give a saved document), then the old file
     * goes and the update takes its name.
     */
    int store(CloudAccount account, String remotePath, String localPath) {
        String name = remotePath.substring(remotePath.lastIndexOf('/') + 1);
        int result = account.provider.upload(account, folder(remotePath.substring(0, remotePath.length() - name.length())), localPath, name + "-update", 0, transferEnded);
        transferEnded.onComplete();
        List<HM_CloudFileItem> items = listFolderOf(account, remotePath);
        HM_CloudFileItem old = findItem(items, remotePath);
        HM_CloudFileItem update = findItem(items, remotePath + "-update");
        if (result != 0 || update == null) {
            return result != 0 ? result : 8;
        }
        if (old != null && account.provider.delete(account, Collections.singletonList(old)) != 0) {
            return 8;
        }
        return account.provider.rename(account, update, name);
    }

    /** A main-thread handler that tells the reader's callback a transfer task's result (0 success). */
    static Handler resultHandler(final DM_Event.EventCallback callback) {
        return new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                callback.onEventFinished(null, msg.what == 0, msg.what, null);
            }
        };
    }

    /**
     * A changed document of a drive: saved to its local copy, which then goes back on the drive;
     * the callback hears on the main thread whether both were done.
     */
    protected void sync(final DM_Document document, final DM_Event.EventCallback callback) {
        final String localPath = document.getFileDescriptor().title;
        final CloudAccount account = getCopyAccount(localPath);
        AppContext.getInstance().getReaderManager().getDocumentManager().saveDocument(document.getFileDescriptor().path,
                new OnResultListener<DM_Document, Integer, Integer>() {
                    @Override
                    public void onResult(boolean success, DM_Document doc, Integer pages, Integer error) {
                        if (!success || account == null) {
                            resultHandler(callback).sendEmptyMessage(8);
                            return;
                        }
                        AppContext.getInstance().getThreadManager().runInBackground(new Runnable() {
                            @Override
                            public void run() {
                                resultHandler(callback).sendEmptyMessage(store(account, getRemotePath(localPath), localPath));
                            }
                        });
                    }
                });
    }

    /**
     * Uploads the local files to the top folder of the module's first signed-in drive; a toast
     * tells how it went, then the listener (on the main thread: success, the error code).
     */
    protected void uploadFiles(final Activity activity, List<FileItem> selected, final OnResultListener<Integer, Void, Void> listener) {
        // the caller's list is its live selection, which it clears when it leaves edit mode
        final List<FileItem> files = new ArrayList<>(selected);
        CloudAccount signedIn = null;
        for (int i = 0; i < providers.size() && signedIn == null; i++) {
            signedIn = getAccount(providers.get(i));
        }
        final CloudAccount account = signedIn;
        if (account == null) {
            AppContext.getInstance().getToastManager().show(R.string.cloud_no_drive_signed_in);
            listener.onResult(false, 8, null, null);
            return;
        }
        AppContext.getInstance().getThreadManager().runInBackground(new Runnable() {
            @Override
            public void run() {
                HM_CloudFileItem top = folder("/");
                int result = account.provider.listFiles(activity, account, top, new ArrayList<HM_CloudFileItem>(), null);
                for (int i = 0; i < files.size() && result == 0; i++) {
                    result = account.provider.upload(account, top, files.get(i).path, null, 0, transferEnded);
                }
                transferEnded.onComplete();
                final int code = result;
                AppContext.getInstance().getThreadManager().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AppContext.getInstance().getToastManager().show(code == 0 ? R.string.cloud_upload_done : R.string.cloud_upload_failed);
                        listener.onResult(code == 0, code, null, null);
                    }
                });
            }
        });
    }

    // ---- the module's tab on the home screen: its drives and, for a signed-in drive, its files ----

    /** Joins the home screen as a tab. */
    @Override
    public boolean loadModule() {
        AppContext.getInstance().getHomeManager().registerModule(this);
        AppContext.getInstance().getHomeManager().registerActivityListener(keys);
        return true;
    }

    @Override
    public boolean unloadModule() {
        AppContext.getInstance().getHomeManager().unregisterModule(this);
        AppContext.getInstance().getHomeManager().unregisterActivityListener(keys);
        return true;
    }

    private final List<FileItem> items = new ArrayList<>();
    private FileListView browser;
    private TextView title;
    /** The drive shown (its account), or null while the drives are listed. */
    private CloudAccount account;
    private HM_CloudFileItem shownFolder;

    /** A tapped drive is opened, a folder listed, a file opened by its drive. */
    private final FileDataSource source = new FileDataSource() {
        @Override
        public List<FileItem> getItems() {
            return items;
        }

        @Override
        public void onItemClick(View view, FileItem item) {
            if (account == null) {
                openDrive(getProvider(item.path));
            } else if ((item.type & 0x10) != 0) {
                showFolder((HM_CloudFileItem) item);
            } else {
                account.provider.openFile(item, account, null, null);
            }
        }
    };

    /** Back in a drive's folder goes up: to the parent folder, from the top to the drives. */
    private final ActivityAdapter keys = new ActivityAdapter() {
        @Override
        public boolean onKeyDown(Activity activity, int keyCode, KeyEvent event) {
            if (keyCode != KeyEvent.KEYCODE_BACK || account == null || AppContext.getInstance().getHomeManager().getCurrentModule() != CloudModule.this) {
                return false;
            }
            String path = shownFolder.path;
            if (path.equals("/")) {
                showDrives();
            } else {
                showFolder(folder(path.substring(0, path.lastIndexOf('/', path.length() - 2) + 1)));
            }
            return true;
        }
    };

    private void showDrives() {
        account = null;
        items.clear();
        for (CloudProvider provider : providers) {
            FileItem drive = new FileItem();
            drive.name = provider.getDisplayName();
            drive.path = provider.getName();
            items.add(drive);
        }
        title.setText(R.string.cloud_drives);
        browser.refresh(true);
    }

    /** A signed-in drive shows its top folder; another is asked to sign in first. */
    private void openDrive(final CloudProvider provider) {
        account = getAccount(provider);
        if (account != null) {
            showFolder(folder("/"));
            return;
        }
        provider.authorize(AppContext.getInstance().getHomeManager().getActivity(), null, new CloudProvider.CloudCallback() {
            @Override
            public void onResult(int result) {
                if (result == 0 && getAccount(provider) == null) {
                    keepAccount(provider);
                }
                if (result == 0 && getAccount(provider) != null) {
                    openDrive(provider);
                }
            }
        });
    }

    /** Lists the folder of the shown drive (off the main thread) and shows it. */
    private void showFolder(final HM_CloudFileItem folder) {
        final CloudAccount drive = account;
        final Activity activity = AppContext.getInstance().getHomeManager().getActivity();
        shownFolder = folder;
        title.setText(drive.provider.getDisplayName() + folder.path);
        AppContext.getInstance().getThreadManager().runInBackground(new Runnable() {
            @Override
            public void run() {
                final List<HM_CloudFileItem> files = new ArrayList<>();
                final int result = drive.provider.listFiles(activity, drive, folder, files, null);
                AppContext.getInstance().getThreadManager().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (account != drive || shownFolder != folder) {
                            return;
                        }
                        if (result != 0) {
                            AppContext.getInstance().getToastManager().show(R.string.cloud_list_failed);
                            return;
                        }
                        items.clear();
                        items.addAll(files);
                        browser.refresh(true);
                    }
                });
            }
        });
    }

    @Override
    public String getTag() {
        return "HM_" + getName().toUpperCase();
    }

    @Override
    public View getTopToolbar(Context context) {
        return title;
    }

    @Override
    public View getContentView(Context context) {
        return browser.getView();
    }

    @Override
    public boolean isNewVersion() {
        return false;
    }

    @Override
    public void loadHomeModule(Context context) {
        title = new TextView(context);
        browser = new FileListView(context, source);
        showDrives();
    }

    @Override
    public void unloadHomeModule(Context context) {
    }

    /** The drive's files are listed anew; their rows show whether a local copy is there. */
    @Override
    public void onActivated() {
        AccountManager.getInstance().setLocalFileTab(false);
        if (account == null) {
            showDrives();
        } else {
            showFolder(shownFolder);
        }
    }

    @Override
    public void onDeactivated() {
        AccountManager.getInstance().setLocalFileTab(true);
    }

    @Override
    public boolean onWillDestroy() {
        return false;
    }
}
