package com.ralderia.app.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;

import com.ralderia.app.AppContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DialogManagerTest {
    private final int[] fired = new int[3];

    private DialogManager.DismissCallback count(final int i) {
        return new DialogManager.DismissCallback() {
            @Override
            public void onDismiss() {
                fired[i]++;
            }
        };
    }

    @Test
    public void trackedDialogsCloseOnceWhenADocumentOpens() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DialogManager dialogs = AppContext.getInstance().getDialogManager();
        Dialog first = new Dialog(activity);
        Dialog second = new Dialog(activity);
        Dialog closed = new Dialog(activity);
        dialogs.showDialog(first, count(0));
        dialogs.showDialog(second, count(1));
        dialogs.showDialog(closed, count(2));
        assertTrue(first.isShowing() && second.isShowing() && closed.isShowing());
        dialogs.dismissDialog(closed);
        assertFalse(closed.isShowing());

        AppContext.getInstance().getDocumentEventManager().notifyDocumentOpened(null, 1, 0);
        assertFalse(first.isShowing() || second.isShowing());
        AppContext.getInstance().getDocumentEventManager().notifyDocumentOpened(null, 1, 0);
        assertArrayEquals(new int[] {1, 1, 0}, fired);
    }

    @Test
    public void aWindowThatCannotBeShownReportsAtOnceAndIsNotTracked() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // as when the activity's window is gone (BadTokenException)
        Dialog noWindow = new Dialog(activity) {
            @Override
            public void show() {
                throw new IllegalStateException("no window");
            }
        };
        AppContext.getInstance().getDialogManager().showDialog(noWindow, count(0));
        assertArrayEquals(new int[] {1, 0, 0}, fired);
        AppContext.getInstance().getDocumentEventManager().notifyDocumentOpened(null, 1, 0);
        assertArrayEquals(new int[] {1, 0, 0}, fired);
    }
}
