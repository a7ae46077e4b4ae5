package com.ralderia.home.cloud;

import android.app.Activity;
import android.view.View;

import com.ralderia.view.filebrowser.adapter.FileItem;

import java.util.List;

/**
 * A cloud drive that a cloud module offers. The int results are 0 for success, else an error code
 * (8 a failed request, 50 not enough local space).
 */
public interface CloudProvider {
    /** Told when a transfer ends. */
    interface CloudContext {
        void onComplete();
    }

    /** Told when a cloud file is ready to read. */
    interface CloudOpenCallback {
    }

    /** The result of a sign-in: 0 signed in. */
    interface CloudCallback {
        void onResult(int result);
    }

    interface AuthResultCallback {
        void onResult(int result);
    }

    String getName();

    String getDisplayName();

    int getIconResId(boolean add);

    /** Signs in: the account is stored in the database table cloudserver (by its module when the drive keeps none). */
    void authorize(Activity activity, View view, CloudCallback callback);

    /** Drops the session. */
    void release();

    int createFolder(CloudAccount account, HM_CloudFileItem parent, String name);

    int rename(CloudAccount account, HM_CloudFileItem item, String newName);

    int delete(CloudAccount account, List<HM_CloudFileItem> items);

    String getShareUrl(CloudAccount account, HM_CloudFileItem item);

    int upload(CloudAccount account, HM_CloudFileItem folder, String localPath, String name, int offset, CloudContext context);

    int download(CloudAccount account, HM_CloudFileItem item, String localPath, int offset, CloudContext context);

    /** Fills files with the folder's entries. */
    int listFiles(Activity activity, CloudAccount account, HM_CloudFileItem folder, List<HM_CloudFileItem> files, CloudContext context);

    void openFile(FileItem item, CloudAccount account, CloudOpenCallback callback, CloudContext context);

    /** The kind of drive; a drive that has no kinds answers its name. */
    default String getProviderType() {
        return getName();
    }
}
