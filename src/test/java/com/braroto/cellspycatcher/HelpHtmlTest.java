/*
 * Follows the path from the map screen's hint dialog to the help page. The hint's positive button
 * must start HelpHtml, which loads the asset help.html. The asset itself must hold the map link
 * text.
 */
package com.braroto.cellspycatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class HelpHtmlTest extends HostTest {

    @Test
    public void faqsButtonOfTheMapHintOpensTheShippedFaqPage() throws Exception {
        Robolectric.buildActivity(Webpage.class).setup();
        AlertDialog hint = ShadowAlertDialog.getLatestAlertDialog();
        // The positive button is the FAQs button of the hint.
        hint.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(HelpHtml.class.getName(), started.getComponent().getClassName());

        HelpHtml help = Robolectric.buildActivity(HelpHtml.class, started).setup().get();
        // webView is package-private, so the test reads it directly.
        assertEquals("file:///android_asset/help.html", shadowOf(help.webView).getLastLoadedUrl());
        try (InputStream page = app.getAssets().open("help.html")) {
            assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("See Cell Towers on OpenCellid Map"));
        }
    }
}
