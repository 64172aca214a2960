/*
 * Writes twelve stealth SMS events by calling onStartCommand with mode 10 directly. It then opens
 * ShowLog to check that the two oldest are dropped and the rest run newest first. Last, it clears
 * the log through the confirm dialog.
 */
package com.braroto.cellspycatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** The event log (RecentStrings) as the service writes it and ShowLog shows and clears it. */
public class EventLogTest extends HostTest {

    private String shown() {
        // A fresh activity each time, so the text is read from storage again.
        ShowLog showLog = Robolectric.buildActivity(ShowLog.class).setup().get();
        return ((TextView) showLog.findViewById(R.id.log_text)).getText().toString();
    }

    @Test
    public void onlyTheNewestTenAreShownNewestFirstUntilCleared() {
        setting("stealth_sms_detection_enabled", true);
        createService();
        for (int i = 1; i <= 12; i++) {
            service.onStartCommand(new Intent(app, CellSpyCatcherService.class)
                    .putExtra("StartedByActivity", 10).putExtra("CallNumber", "n" + i), 0, 1);
        }
        String text = shown();
        // The trailing space keeps "from n1 " from matching n10, n11 or n12.
        assertFalse(text.contains("from n1 ") || text.contains("from n2 "));
        assertTrue(text.indexOf("from n12 ") < text.indexOf("from n11 "));
        assertTrue(text.indexOf("from n4 ") < text.indexOf("from n3 "));

        ShowLog showLog = Robolectric.buildActivity(ShowLog.class).setup().get();
        showLog.findViewById(R.id.clear_log).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the clear finish before the text is read.
        idle();
        assertEquals("\nLog Cleared.\nLog Empty.", ((TextView) showLog.findViewById(R.id.log_text)).getText().toString());
        assertEquals("\nThere are no Log Entries.", shown());
    }
}
