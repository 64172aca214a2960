package com.braroto.cellspycatcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.TextView;
import java.time.Duration;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Not a test (surefire's default patterns skip it): "starts" the app for a person, with Robolectric
 * as the host and HostTest doing the host's part.
 *   mvn -q test -Dtest=Start                                launches the manifest's launcher activity
 *   mvn -q test -Dtest=Start -Dactivity=.Prefs               launches another activity
 *   mvn -q test -Dtest=Start -Dclick=enable_button,log_button   presses buttons by id, in turn
 * and prints the screen's view tree with the texts shown, and the open dialog.
 */
public class Start extends HostTest {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        // The host's part (HostTest): the person grants what MainActivity asks for, the system
        // creates the service for the binding and runs each startService.
        createService();
        String name = System.getProperty("activity");
        Intent intent = name == null
                ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                : new Intent().setClassName(app, name.startsWith(".") ? app.getPackageName() + name : name);
        Class<? extends Activity> cls =
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        runStartedServices();
        while (shadowOf(app).getNextStartedActivity() != null) { } // the permission prompt
        String clicks = System.getProperty("click");
        if (clicks != null) {
            for (String id : clicks.split(",")) {
                System.out.println("[press " + id + "]");
                activity.findViewById(app.getResources().getIdentifier(id, "id", app.getPackageName())).performClick();
                runStartedServices();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                Intent next = shadowOf(activity).getNextStartedActivity();
                if (next != null) {
                    System.out.println("[started " + next.getComponent().getShortClassName() + "]");
                }
            }
        }
        System.out.println(activity.getTitle() + " — " + cls.getName());
        print(activity.getWindow().getDecorView(), "");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog \"" + shadowOf(dialog).getTitle() + "\"\n  \"" + shadowOf(dialog).getMessage() + "\"");
        }
    }

    private static void print(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) return;
        StringBuilder line = new StringBuilder(indent).append(v.getClass().getSimpleName());
        if (v.getId() != View.NO_ID && v.getId() > 0) {
            try { line.append(" #").append(v.getResources().getResourceEntryName(v.getId())); }
            catch (RuntimeException ignored) { }
        }
        if (v instanceof CompoundButton) line.append(((CompoundButton) v).isChecked() ? " [x]" : " [ ]");
        if (v instanceof TextView) line.append(" \"").append(((TextView) v).getText()).append('"');
        if (v instanceof WebView) line.append(" url=").append(shadowOf((WebView) v).getLastLoadedUrl());
        System.out.println(line);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i), indent + "  ");
        }
    }
}
