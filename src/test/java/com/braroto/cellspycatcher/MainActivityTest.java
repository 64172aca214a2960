package com.braroto.cellspycatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class MainActivityTest extends HostTest {

    private MainActivity open() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        runStartedServices();
        return activity;
    }

    @Test
    public void enableStartsDetectionAndDisableStopsIt() {
        createService();
        MainActivity activity = open();
        assertFalse(service.isRunning());
        activity.findViewById(R.id.enable_button).performClick();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(1, started.getIntExtra("StartedByActivity", 0));
        service.onStartCommand(started, 0, 1);
        assertTrue(Prefs.isEnabled(app));
        assertTrue(service.isRunning());
        assertTrue(log().contains("Service Started By User"));
        assertEquals("Cell Spy Catcher Enabled",
                shadowOf(service).getLastForegroundNotification().extras.getString("android.title"));
        activity.findViewById(R.id.enable_button).performClick();
        assertFalse(Prefs.isEnabled(app));
        assertFalse(service.isRunning());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(log().contains("Service Stopped By User"));
        assertTrue(((TextView) activity.findViewById(R.id.status_text)).getText().toString()
                .startsWith("Detection: Disabled (Not Running)"));
    }

    /** Self learning of no hours, started on the main screen, completes at a check that meets an unknown cell. */
    private AlertDialog warnAfterLearning() throws InterruptedException {
        setting("self_learning_period", "0");
        setting("suppress_warning_on_same_lac", false);
        noInternet();
        startService();
        open().findViewById(R.id.learning_button).performClick();
        check(lte(true, 12345, 678));
        assertEquals(3, service.getLearningState());
        assertTrue(Prefs.isWarningScreenShown(app));
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        open();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Warning Level: LOW", shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("UNKNOWN Network Found"));
        assertFalse(Prefs.isWarningScreenShown(app));
        return dialog;
    }

    @Test
    public void acceptingAWarnedNetworkInRegisterModeStoresIt() throws InterruptedException {
        setting("register_mode", true);
        AlertDialog dialog = warnAfterLearning();
        assertFalse(Prefs.getKnownNetworks(app).contains(",12345,678,"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(Prefs.getKnownNetworks(app).contains(",12345,678,"));
    }

    @Test
    public void rejectingAWarnedNetworkForgetsAndBlacklistsIt() throws InterruptedException {
        AlertDialog dialog = warnAfterLearning();
        assertTrue(Prefs.getKnownNetworks(app).contains(",12345,678,"));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(Prefs.getKnownNetworks(app).contains(",12345,678,"));
        assertTrue(Prefs.getBlackList(app).startsWith(service.getPendingInfo() + "\n\n;"));
    }
}
