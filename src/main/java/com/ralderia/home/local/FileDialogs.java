package com.ralderia.home.local;

import android.app.Activity;
import android.os.Handler;
import android.view.View;

import com.foxit.mobile.pdf.lite.R;
import com.ralderia.app.AppContext;
import com.ralderia.app.util.AppFileUtil;
import com.ralderia.app.util.CommonUtil;
import com.ralderia.view.dialog.FormDialog;
import com.ralderia.view.dialog.browser.FileBrowserDialog;
import com.ralderia.view.dialog.common.listener.FileBrowserListener;
import com.ralderia.view.filebrowser.adapter.FileItem;

import java.io.File;
import java.io.FileFilter;

/**
 * The local files module's dialogs. New folder and rename report to the module's handler: 11007
 * the new folder's entry, 11006 the renamed entry.
 */
public class FileDialogs {
    public static final int MSG_RENAMED = 11006;
    public static final int MSG_FOLDER_CREATED = 11007;

    /** Chooses a destination folder. */
    public static class FolderPicker {
        public interface Callback {
            String getCurrentPath();

            void onFolderSelected(String path);

            String getTitle();

            int getButtonTextId();
        }
    }

    /** Asks for a name and makes the folder in parent. */
    public static void showNewFolder(Activity activity, final Handler handler, final String parent) {
        final FormDialog dialog = new FormDialog(activity);
        dialog.setTitle(R.string.fm_new_folder);
        dialog.getPromptView().setVisibility(View.GONE);
        dialog.setInvalidChars("[/\\\\:*?\"<>|]");
        dialog.getOkButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = dialog.getInputView().getText().toString().trim();
                if (name.length() == 0) {
                    return;
                }
                File folder = new File(parent, name);
                if (folder.exists()) {
                    AppContext.getInstance().getToastManager().show(R.string.fm_file_exist);
                    return;
                }
                if (!folder.mkdirs()) {
                    AppContext.getInstance().getToastManager().show(R.string.hm_new_folder_failed);
                    return;
                }
                dialog.dismiss();
                FileItem item = new FileItem();
                item.parentPath = parent;
                item.path = folder.getPath();
                item.name = folder.getName();
                item.date = CommonUtil.formatTime(folder.lastModified());
                item.lastModifyTime = folder.lastModified();
                item.type = 16;
                handler.obtainMessage(MSG_FOLDER_CREATED, item).sendToTarget();
            }
        });
        dialog.show();
    }

    /** Asks for the new name; the file keeps its folder. The app hears of the new path. */
    public static void showRename(Activity activity, final Handler handler, final FileItem item) {
        final FormDialog dialog = new FormDialog(activity);
        dialog.setTitle(R.string.fm_rename);
        dialog.getPromptView().setVisibility(View.GONE);
        dialog.setInvalidChars("[/\\\\:*?\"<>|]");
        dialog.getInputView().setText(item.name);
        dialog.getOkButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = dialog.getInputView().getText().toString().trim();
                if (name.length() == 0 || name.equals(item.name)) {
                    dialog.dismiss();
                    return;
                }
                File source = new File(item.path);
                File target = new File(source.getParentFile(), name);
                if (target.exists()) {
                    AppContext.getInstance().getToastManager().show(R.string.fm_file_exist);
                    return;
                }
                if (!source.renameTo(target)) {
                    AppContext.getInstance().getToastManager().show(R.string.hm_rename_failed);
                    return;
                }
                dialog.dismiss();
                String oldPath = item.path;
                item.path = target.getPath();
                item.name = name;
                AppContext.getInstance().getPathNotifier().notifyChanged(target.isDirectory(), item.path, oldPath);
                handler.obtainMessage(MSG_RENAMED, item).sendToTarget();
            }
        });
        dialog.show();
    }

    /** Asks whether to delete; yes runs onDelete. */
    public static void showDeleteConfirm(Activity activity, final View.OnClickListener onDelete) {
        final FormDialog dialog = new FormDialog(activity);
        dialog.setTitle(R.string.cloud_delete_tv);
        dialog.getPromptView().setText(R.string.hm_delete_confirm);
        dialog.getInputView().setVisibility(View.GONE);
        dialog.getOkButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                onDelete.onClick(v);
            }
        });
        dialog.show();
    }

    /** Lets the user walk the storage's folders and pick one for the callback. */
    public static void showFolderPicker(final FolderPicker.Callback callback) {
        Activity activity = AppContext.getInstance().getHomeManager().getActivity();
        final FileBrowserDialog dialog = new FileBrowserDialog(activity, AppFileUtil.getSDPath());
        dialog.setTitle(callback.getTitle());
        dialog.setFileFilter(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.isDirectory() && !file.isHidden();
            }
        });
        dialog.setButtons(FileBrowserDialog.BUTTON_OK | FileBrowserDialog.BUTTON_CANCEL);
        dialog.setListener(new FileBrowserListener() {
            @Override
            public void onResult(long button) {
                dialog.dismiss();
                if (button == FileBrowserDialog.BUTTON_OK) {
                    callback.onFolderSelected(dialog.getCurrentPath());
                }
            }

            @Override
            public void onBackClick() {
            }
        });
        dialog.showDialog();
    }
}
