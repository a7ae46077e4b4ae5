package com.ralderia.app.listener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.KeyEvent;

import com.ralderia.app.AppContext;
import com.ralderia.doc.model.DM_Document;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppEventDispatcherTest {
    private final List<String> calls = new ArrayList<>();

    private ActivityAdapter keyListener(final String name, final boolean consume) {
        return new ActivityAdapter() {
            @Override
            public boolean onKeyDown(Activity activity, int keyCode, KeyEvent event) {
                calls.add(name + keyCode);
                return consume;
            }
        };
    }

    @Test
    public void listenersGetOnlyWhatTheyRegisteredFor() {
        AppEventDispatcher events = AppContext.getInstance().getEventManager();
        events.addActivityListener(keyListener("a", false));
        events.addActivityListener(keyListener("b", true));
        events.addActivityListener(keyListener("c", true));
        DocumentStateAdapter saving = new DocumentStateAdapter() {
            @Override
            public void onDocumentSaving(DM_Document document) {
                calls.add("saving");
            }
        };
        events.addDocumentStateListener(saving);

        assertTrue(events.notifyKeyDown(null, KeyEvent.KEYCODE_F12, null));
        events.notifyDocumentSaving(null);
        events.notifyDocumentClosing(null);
        events.removeDocumentStateListener(saving);
        events.notifyDocumentSaving(null);
        assertEquals(List.of("a142", "b142", "saving"), calls);
    }

    @Test
    public void inactivityIsReportedAfterMoreThanFiveIdleSeconds() {
        AppEventDispatcher events = AppContext.getInstance().getEventManager();
        events.addInactivityListener(() -> calls.add("idle"));
        // The checker ticks every second on the main looper and reads the wall clock.
        events.lastInteractionTime = System.currentTimeMillis() - 4000;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(calls.isEmpty());
        events.lastInteractionTime = System.currentTimeMillis() - 6000;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(calls.isEmpty());
    }
}
