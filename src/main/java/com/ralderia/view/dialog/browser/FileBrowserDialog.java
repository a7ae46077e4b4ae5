package com.ralderia.view.dialog.browser;

import android.app.Activity;
import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralderia.view.dialog.common.listener.FileBrowserListener;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Browses folders from a root and reports the button pressed; getCurrentPath() is the folder shown.
 * Folders open on click, ".." goes up. setButtons takes the BUTTON_* bits to show.
 */
public class FileBrowserDialog {
    public static final long BUTTON_CANCEL = 1L;
    public static final long BUTTON_OK = 4L;

    private final Dialog dialog;
    private final String rootPath;
    private final TextView pathView;
    private final ListView listView;
    private final Button okButton;
    private final Button cancelButton;
    private final ArrayList<File> entries = new ArrayList<File>();
    private File current;
    private FileFilter fileFilter;
    private FileBrowserListener listener;
    private File selected;

    public FileBrowserDialog(Activity activity, String rootPath) {
        this.rootPath = rootPath;
        this.current = new File(rootPath);
        dialog = new Dialog(activity);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        pathView = new TextView(activity);
        listView = new ListView(activity);
        LinearLayout buttons = new LinearLayout(activity);
        okButton = new Button(activity);
        okButton.setText(android.R.string.ok);
        cancelButton = new Button(activity);
        cancelButton.setText(android.R.string.cancel);
        buttons.addView(cancelButton);
        buttons.addView(okButton);
        root.addView(pathView);
        root.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(buttons);
        dialog.setContentView(root);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                File file = entries.get(position);
                if (file.isDirectory()) {
                    show(file);
                } else {
                    // a file is chosen by a click on it; OK then takes it
                    selected = file;
                    okButton.setEnabled(true);
                }
            }
        });
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onResult(BUTTON_OK);
                }
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onResult(BUTTON_CANCEL);
                }
            }
        });
        dialog.setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(android.content.DialogInterface d, int keyCode, KeyEvent event) {
                if (keyCode != KeyEvent.KEYCODE_BACK || event.getAction() != KeyEvent.ACTION_UP) {
                    return false;
                }
                if (listener != null) {
                    listener.onBackClick();
                }
                if (isRoot(current)) {
                    return false;
                }
                show(current.getParentFile());
                return true;
            }
        });
    }

    private boolean isRoot(File folder) {
        return folder.getAbsolutePath().equals(new File(rootPath).getAbsolutePath()) || folder.getParentFile() == null;
    }

    private void show(File folder) {
        current = folder;
        pathView.setText(folder.getAbsolutePath());
        entries.clear();
        ArrayList<String> names = new ArrayList<String>();
        if (!isRoot(folder)) {
            entries.add(folder.getParentFile());
            names.add("..");
        }
        File[] children = fileFilter != null ? folder.listFiles(fileFilter) : folder.listFiles();
        if (children != null) {
            Arrays.sort(children, (a, b) -> a.isDirectory() != b.isDirectory()
                    ? (a.isDirectory() ? -1 : 1) : a.getName().compareToIgnoreCase(b.getName()));
            for (File child : children) {
                entries.add(child);
                names.add(child.isDirectory() ? child.getName() + "/" : child.getName());
            }
        }
        listView.setAdapter(new ArrayAdapter<String>(dialog.getContext(), android.R.layout.simple_list_item_1, names));
    }

    public void setFileFilter(FileFilter filter) {
        this.fileFilter = filter;
    }

    public void setTitle(String title) {
        dialog.setTitle(title);
    }

    public void setButtons(long buttons) {
        okButton.setVisibility((buttons & BUTTON_OK) != 0 ? View.VISIBLE : View.GONE);
        cancelButton.setVisibility((buttons & BUTTON_CANCEL) != 0 ? View.VISIBLE : View.GONE);
    }

    public void setListener(FileBrowserListener listener) {
        this.listener = listener;
    }

    public void setCanceledOnTouchOutside(boolean cancel) {
        dialog.setCanceledOnTouchOutside(cancel);
    }

    public String getCurrentPath() {
        return current.getAbsolutePath();
    }

    public void showDialog() {
        show(current);
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    /** The file chosen (a click on it), as a list of one item; empty while none is. */
    public java.util.List<com.ralderia.view.filebrowser.adapter.FileItem> getSelectedFiles() {
        java.util.List<com.ralderia.view.filebrowser.adapter.FileItem> items = new ArrayList<com.ralderia.view.filebrowser.adapter.FileItem>();
        if (selected != null) {
            com.ralderia.view.filebrowser.adapter.FileItem item = new com.ralderia.view.filebrowser.adapter.FileItem();
            item.path = selected.getAbsolutePath();
            item.name = selected.getName();
            items.add(item);
        }
        return items;
    }

    /** Enables or disables the buttons (BUTTON_*) given. */
    public void setButtonEnabled(boolean enabled, long buttons) {
        if ((buttons & BUTTON_OK) != 0) {
            okButton.setEnabled(enabled);
        }
        if ((buttons & BUTTON_CANCEL) != 0) {
            cancelButton.setEnabled(enabled);
        }
    }

    /** Replaces the dialog's own key handling (Back goes up a folder). */
    public void setOnKeyListener(android.content.DialogInterface.OnKeyListener listener) {
        dialog.setOnKeyListener(listener);
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public void setOnDismissListener(android.content.DialogInterface.OnDismissListener listener) {
        dialog.setOnDismissListener(listener);
    }
}
