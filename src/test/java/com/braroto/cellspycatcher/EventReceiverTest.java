/*
 * Sends real broadcasts to the app, and runStartedServices passes each started intent to the
 * service. This way the receiver's modes are checked by what the service logs. It covers boot with
 * detection off and on, an SMS with TP-PID 0 and 0x40, and an outgoing call.
 */
package com.braroto.cellspycatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Telephony;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import org.junit.Test;

public class EventReceiverTest extends HostTest {

    @Test
    public void bootStartsDetectionOnlyWhenEnabled() {
        createService();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        // The service exists, but detection is disabled, so boot starts nothing.
        assertNull(shadowOf(app).getNextStartedService());

        Prefs.setCheckEnabled(app, true);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        runStartedServices();
        assertTrue(log().contains("Service Automatically Started at Boot Time."));
        assertTrue(service.isRunning());
        // After a minute, the last broadcast sent is the check period action, so the boot start
        // also scheduled the periodic check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals("CELL_SPY_CATCHER_CHECK_PERIOD",
                shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1).getAction());
    }

    /** An SMS-DELIVER PDU from +15551234567 with the given TP-PID and no text. */
    private static byte[] pdu(int protocolIdentifier) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] head = {0x00, 0x04, 0x0B, (byte) 0x91, 0x51, 0x55, 0x21, 0x43, 0x65, (byte) 0xF7};
        out.write(head, 0, head.length);
        // Only this byte differs between the two messages in the test.
        out.write(protocolIdentifier);
        byte[] tail = {0x00, 0x62, 0x21, 0x61, 0x00, 0x00, 0x00, 0x00, 0x00};
        out.write(tail, 0, tail.length);
        return out.toByteArray();
    }

    private void receiveSms(int protocolIdentifier) {
        app.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[]{pdu(protocolIdentifier)}).putExtra("format", "3gpp"));
        runStartedServices();
    }

    @Test
    public void onlyATypeZeroSmsIsLoggedAsStealthSms() {
        createService();
        setting("stealth_sms_detection_enabled", true);
        // A normal message with PID 0 must not be logged.
        receiveSms(0x00);
        assertFalse(log().contains("Stealth SMS"));
        receiveSms(0x40);
        assertTrue(log().contains("A Stealth SMS (type 0) from +15551234567 was Detected."));
    }

    @Test
    public void anOutgoingCallIsLoggedAsAPossiblyHiddenCall() throws InterruptedException {
        createService();
        setting("show_visual_warning", false);
        // andWait also joins any worker thread the call handling starts, before the log is read.
        andWait(() -> {
            app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL)
                    .putExtra(Intent.EXTRA_PHONE_NUMBER, "+15557654321"));
            runStartedServices();
        });
        assertTrue(log().contains("A possibly Hidden Call to +15557654321 was Detected."));
    }
}
