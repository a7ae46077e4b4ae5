/*
 * Tracks open dialogs, dialog fragments and popup windows on a stack of entries so they can be
 * closed together, running each entry's dismiss callback when dismissAll closes it. The show
 * methods display a window and, in their tracked variants, push an entry unless one for the same
 * object is already there; the dismiss methods drop the matching entry and close the window.
 * dismissAll pops entries until the stack is empty, and the constructor registers a listener that
 * calls it whenever a document finishes opening. A show that throws calls the callback straight
 * away, so a caller waiting for a dismissal still hears back.
 */
package com.ralderia.app.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.ralderia.app.AppContext;
import com.ralderia.app.listener.DocumentStateAdapter;
import com.ralderia.app.util.LogUtil;
import com.ralderia.doc.model.DM_Document;

import java.util.Stack;

public class DialogManager {
    /**
     * Pairs a shown object with the callback that dismissAll runs after closing it; target is an
     * Object because fragments, dialogs and popup windows share no common type here.
     */
    class DialogEntry {

        Object target;

        DismissCallback callback;

        DialogEntry(Object target, DismissCallback callback) {
            this.target = target;
            this.callback = callback;
        }
    }

    /**
     * Called after dismissAll closes a tracked target, or at once when showing throws; the
     * single-target dismiss methods do not call it.
     */
    public static interface DismissCallback {
        void onDismiss();
    }

    /**
     * The top of the stack is the most recently shown window, so dismissAll closes the newest
     * first.
     */
    private final Stack<DialogEntry> pendingDialogs;

    /** The stack holds entries, not the windows themselves: look entries up by their target. */
    private int indexOf(Object target) {
        // Compares by reference, so one window object is tracked once however its equals behaves;
        // returns -1 when the object is not tracked.
        for (int i = 0; i < pendingDialogs.size(); i++) {
            if (pendingDialogs.get(i).target == target) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Needs AppContext to supply a document event manager at construction time, since the listener
     * is registered here.
     */
    public DialogManager() {
        this.pendingDialogs = new Stack<DialogEntry>();

        // Close every tracked dialog once a document has been opened
        AppContext.getInstance().getDocumentEventManager().addDocumentStateListener(new DocumentStateAdapter(){
            
            @Override
            public void onDocumentOpened(DM_Document document, int nLoadResult, int nDocResult) {
                dismissAll();
            }
        });
    }

    /**
     * Pops each entry before dismissing it, so the dismiss helpers find nothing left to untrack.
     * If a callback shows another tracked dialog, it lands on the same stack and the while loop
     * closes it too. Entries with a null target are dropped without running their callback.
     */
    public void dismissAll() {
        while (!pendingDialogs.isEmpty()) {
            DialogEntry entry = pendingDialogs.pop();
            if (entry != null && entry.target != null) {
                // The type checks pick the helper that knows how to close each kind of window.
                if (entry.target instanceof DialogFragment) {
                    dismissFragment((DialogFragment) entry.target);
                } else if (entry.target instanceof Dialog) {
                    dismissDialog((Dialog) entry.target);
                } else if (entry.target instanceof AlertDialog) {
                    dismissAlertDialog((AlertDialog) entry.target);
                } else if (entry.target instanceof PopupWindow) {
                    dismissPopupWindow((PopupWindow) entry.target);
                }
                if (entry.callback != null) {
                    entry.callback.onDismiss();
                }
            }
        }
    }

    public void showFragment(DialogFragment fragment, FragmentManager fragmentManager, String tag, DismissCallback callback) {
        showFragmentInternal(true, fragment, fragmentManager, tag, callback);
    }

    public void showFragmentUntracked(DialogFragment fragment, FragmentManager fragmentManager, String tag, DismissCallback callback) {
        showFragmentInternal(false, fragment, fragmentManager, tag, callback);
    }

    /**
     * Removes any fragment already under the same tag in the same transaction before adding, so
     * showing twice with one tag leaves only the new fragment. commitAllowingStateLoss lets this
     * run after the host has saved its state. The entry is pushed only after the commit is queued,
     * so if beginTransaction or commit throws (a null fragmentManager, for example), nothing is
     * tracked and the callback runs instead.
     */
    private void showFragmentInternal(boolean tracked, DialogFragment fragment, FragmentManager fragmentManager, String tag, DismissCallback callback) {
        if (fragment != null) {
            try {
                FragmentTransaction trans = fragmentManager.beginTransaction();
                Fragment fg = fragmentManager.findFragmentByTag(tag);
                if (fg != null) {
                    trans.remove(fg);
                }

                trans.add(fragment, tag);
                trans.commitAllowingStateLoss();

                if (tracked && indexOf(fragment) < 0) {
                    pendingDialogs.push(new DialogEntry(fragment, callback));
                }
            } catch (Exception e) {
                LogUtil.log("Exception", "报错啦1！！！"+getClass()+e.getMessage());
                if (callback != null) {
                    callback.onDismiss();
                }
                e.printStackTrace();
            }
        }
    }

    /**
     * Untracks by index because the stack holds wrapper entries, not fragments, so remove(Object)
     * would not match. The dismiss is skipped for a detached fragment, and the callback is not run
     * here.
     */
    public void dismissFragment(DialogFragment fragment) {
        if (fragment != null) {
            if (indexOf(fragment) >= 0) {
                pendingDialogs.remove(indexOf(fragment));
            }

            if (!fragment.isDetached()) {
                try {
                    fragment.dismissAllowingStateLoss();
                } catch (Exception e) {
                    LogUtil.log("Exception", "报错啦1！！！"+getClass()+e.getMessage());
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The tracked path applies the reader brightness before showing; the untracked variant shows
     * the dialog as it is.
     */
    public void showDialog(Dialog dialog, DismissCallback callback) {
        if (dialog != null) {
            applyBrightness(dialog);
            showDialogInternal(true, dialog, callback);
        }
    }

    public void showDialogUntracked(Dialog dialog, DismissCallback callback) {
        if (dialog != null) {
            showDialogInternal(false, dialog, callback);
        }
    }

    /**
     * show() can throw, for instance when the owning activity's window is gone; the exception is
     * logged and the callback runs, so the dialog is never tracked.
     */
    private void showDialogInternal(boolean tracked, Dialog dialog, DismissCallback callback) {
        if (dialog != null) {
            try {
                dialog.show();

                if (tracked && indexOf(dialog) < 0) {
                    pendingDialogs.push(new DialogEntry(dialog, callback));
                }
            } catch (Exception e) {
                LogUtil.log("Exception", "报错啦1！！！"+getClass()+e.getMessage());
                if (callback != null) {
                    callback.onDismiss();
                }
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Adjusts nothing unless a reader view with an activity exists. With the link-to-system
     * setting on (its default is true) brightness becomes -1, which the window treats as "no
     * override", so the system level applies. Otherwise the stored 0 to 255 value is scaled to the
     * 0.0 to 1.0 the window expects, for example 204 gives 204 / 255 = 0.8.
     */
    private void applyBrightness(Dialog dialog){
        if (AppContext.getInstance().getReaderManager().getReaderView() == null) {
            return;
        }
        if (AppContext.getInstance().getReaderManager().getReaderView().getActivity() == null) {
            return;
        }
        boolean isLinkToSystem = AppContext.getInstance().getSettings().getBoolean("brightness", "linktosystem", true);
        if (dialog != null && !isLinkToSystem) {
            WindowManager.LayoutParams attributes = dialog.getWindow().getAttributes();
            attributes.screenBrightness = getScreenBrightness() / 255.0f;
            dialog.getWindow().setAttributes(attributes);
        } else if (isLinkToSystem) {
            WindowManager.LayoutParams attributes = dialog.getWindow().getAttributes();
            attributes.screenBrightness = -1;
            dialog.getWindow().setAttributes(attributes);
        }
    }

    /**
     * A stored value of 0 or less means none is saved, and the system value is used instead.
     * Anything still outside 1 to 255 becomes 102, which applyBrightness scales to 0.4.
     */
    private int getScreenBrightness() {
        int screenBrightness = AppContext.getInstance().getSettings().getInt("readerbrightness", "value", 0);

        if (screenBrightness <= 0) {
            screenBrightness = getSystemBrightness();
        } else {
            screenBrightness = AppContext.getInstance().getSettings().getInt("readerbrightness", "value", 0);
        }

        if (screenBrightness <= 0 || screenBrightness > 255) {
            screenBrightness = 102;
        }

        return screenBrightness;
    }

    /**
     * In automatic mode the manual level is not read and 102 is returned; if the setting is
     * missing, the initial value 3 is returned.
     */
    private int getSystemBrightness() {
        int ret = 3;

        if (isAutoBrightness()) {
            ret = 102;
        } else {
            try {
                ret = Settings.System.getInt(AppContext.getInstance().getContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * Reports false when the brightness-mode setting cannot be found.
     */
    private boolean isAutoBrightness() {
        boolean automicBrightness = false;
        final ContentResolver aContentResolver = AppContext.getInstance().getContext().getContentResolver();
        try {
            automicBrightness = Settings.System.getInt(aContentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return automicBrightness;
    }

    /**
     * Untracks by index, then dismisses only a dialog that is still showing; the callback is not
     * run here.
     */
    public void dismissDialog(Dialog dialog) {
        if (dialog != null) {
            if (indexOf(dialog) >= 0) {
                pendingDialogs.remove(indexOf(dialog));
            }

            if (dialog.isShowing()) {
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                    LogUtil.log("Exception", "报错啦1！！！"+getClass()+e.getMessage());
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Always tracked, and unlike showDialog it does not apply the reader brightness.
     */
    public void showAlertDialog(AlertDialog dialog, DismissCallback callback) {
        showAlertDialogInternal(true, dialog, callback);
    }

    private void showAlertDialogInternal(boolean tracked, AlertDialog dialog, DismissCallback callback) {
        if (dialog != null) {
            try {
                dialog.show();
                LogUtil.log("fx_pdf_progressdialog", "这里调用了，展示了么？");
                if (tracked && indexOf(dialog) < 0) {
                    pendingDialogs.push(new DialogEntry(dialog, callback));
                }
            } catch (Exception e) {
                LogUtil.log("fx_pdf_progressdialog", "报错啦232！！！"+getClass()+e.getMessage());
                if (callback != null) {
                    callback.onDismiss();
                }
                e.printStackTrace();
            }
        }
    }

    public void dismissAlertDialog(AlertDialog dialog) {
        if (dialog != null) {
            if (indexOf(dialog) >= 0) {
                pendingDialogs.remove(indexOf(dialog));
            }

            if (dialog.isShowing()) {
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                    LogUtil.log("Exception", "报错啦1！！！"+getClass()+e.getMessage());
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Untracks the popup if present and dismisses it only while it is showing; exceptions from
     * dismiss are logged and swallowed.
     */
    public void dismissPopupWindow(PopupWindow popupWindow) {
        if (popupWindow != null) {
            if (indexOf(popupWindow) >= 0) {
                pendingDialogs.remove(indexOf(popupWindow));
            }

            if (popupWindow.isShowing()) {
                try {
                    popupWindow.dismiss();
                } catch (Exception e) {
                    LogUtil.log("Exception", "报错啦1！！！"+getClass()+e.getMessage());
                    e.printStackTrace();
                }
            }
        }
    }
}
