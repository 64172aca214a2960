package com.braroto.cellspycatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The settings screen: its promo dialogs, the timer broadcast on leaving, and the numeric settings. */
public class PrefsScreenTest extends HostTest {

    @Test
    public void promoDialogsFollowTheOpenCountUntilSkipped() {
        List<String> shown = new ArrayList<>();
        for (int open = 1; open <= 21; open++) {
            Robolectric.buildActivity(Prefs.class).setup();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog == null || !dialog.isShowing()) {
                continue;
            }
            String title = shadowOf(dialog).getTitle().toString();
            shown.add(open + " " + title);
            // The 7th opening's rating request is put off with Not Now; every other one is skipped.
            dialog.getButton(open == 7 ? DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_NEUTRAL).performClick();
            idle();
        }
        assertEquals(List.of("6 DID YOU KNOW?", "7 PLEASE RATE", "10 IS SOMEONE SPYING ON YOU?",
                "12 Being Wiretapped?", "14 PLEASE RATE"), shown);
    }

    private boolean leaveAfter(String key, Object value) {
        ActivityController<Prefs> screen = Robolectric.buildActivity(Prefs.class).setup();
        setting(key, value);
        int sent = shadowOf(app).getBroadcastIntents().size();
        screen.pause();
        idle();
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        return broadcasts.size() > sent
                && broadcasts.get(broadcasts.size() - 1).getAction().equals("CELL_SPY_CATCHER_START_OR_STOP_TIMER");
    }

    @Test
    public void leavingWithAChangedCheckRestartsOrCancelsThePeriodicCheck() {
        startService();
        assertFalse(leaveAfter("log_entries", false));
        assertTrue(service.isRunning());
        assertTrue(leaveAfter("periodic_mic_check", "0"));
        assertFalse(service.isRunning());
        assertTrue(leaveAfter("periodic_mic_check", "30"));
        assertTrue(service.isRunning());
        assertTrue(leaveAfter("mic_recording_detection_enabled", false));
        setting("location_detection_enabled", false);
        assertTrue(leaveAfter("periodic_mic_check", "31"));
        assertFalse(service.isRunning());
    }

    @Test
    public void outOfRangeOrUnsetNumbersFallBackToTheDocumentedValues() {
        assertEquals(60, Prefs.getCheckPeriod(app));
        assertEquals(48, Prefs.getLearningDuration(app));
        assertEquals(1000, Prefs.getShortDurationLimit(app));
        assertEquals(1, Prefs.getScreenOnDelay(app));
        setting("periodic_mic_check", "10001");
        setting("self_learning_period", "-1");
        setting("duration_alarm_limit", "20000");
        setting("hidden_call_detection_sensibility", "11");
        assertEquals(60, Prefs.getCheckPeriod(app));
        assertEquals(48, Prefs.getLearningDuration(app));
        assertEquals(20, Prefs.getShortDurationLimit(app));
        assertEquals(1, Prefs.getScreenOnDelay(app));
    }
}
