package com.braroto.cellspycatcher;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTelephonyManager;

/**
 * Does the host's part for the tests, as a phone would: grants the permissions, creates the service
 * for MainActivity's binding, runs each startService, and serves cells to the periodic check.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {
    Application app;
    CellSpyCatcherService service;
    ShadowTelephonyManager telephony;

    @Before
    public void setUpHost() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE);
        ShadowMediaPlayer.setMediaInfoProvider(s -> new ShadowMediaPlayer.MediaInfo(250, 0));
        // Nothing listens on port 1: no test reaches a server off this machine.
        System.setProperty("opencellid.url", "http://127.0.0.1:1");
        telephony = shadowOf(app.getSystemService(TelephonyManager.class));
        telephony.setNetworkOperator("00101");
        telephony.setNetworkOperatorName("Test Operator");
        telephony.setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
    }

    @After
    public void awaitScans() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("Thread-")) {
                thread.join(10000);
            }
        }
    }

    CellSpyCatcherService createService() {
        service = Robolectric.setupService(CellSpyCatcherService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(app, CellSpyCatcherService.class),
                new ComponentName(app, CellSpyCatcherService.class), service.onBind(null));
        return service;
    }

    /** Creates the service and starts it as the Enable button does. */
    CellSpyCatcherService startService() {
        createService();
        service.onStartCommand(new Intent(app, CellSpyCatcherService.class).putExtra("StartedByActivity", 1), 0, 1);
        return service;
    }

    /** Self learning of no hours, which completes at the next check. */
    void learnNoHours() {
        setting("self_learning_period", "0");
        service.startLearning();
    }

    void runStartedServices() {
        idle();
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            // Robolectric lists bindService's intent here too; only the app's starts carry a mode.
            if (started.hasExtra("StartedByActivity")) {
                service.onStartCommand(started, 0, 1);
                idle();
            }
        }
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    void setting(String key, Object value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(app).edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else {
            editor.putString(key, (String) value);
        }
        editor.commit();
    }

    void noInternet() {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    }

    static CellInfo lte(boolean registered, int ci, int tac) {
        return CellInfoLteBuilder.newBuilder().setRegistered(registered)
                .setCellIdentity(CellIdentityLteBuilder.newBuilder().setCi(ci).setTac(tac).build()).build();
    }

    /** Runs the action, then waits for the worker threads (check, export) that it started. */
    void andWait(Runnable action) throws InterruptedException {
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        action.run();
        idle();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread) && thread.getName().startsWith("Thread-")) {
                thread.join(10000);
            }
        }
        idle();
    }

    /** Serves these cells and runs one periodic check to its end. */
    void check(CellInfo... cells) throws InterruptedException {
        telephony.setAllCellInfo(Arrays.asList(cells));
        andWait(() -> app.sendBroadcast(new Intent("CELL_SPY_CATCHER_CHECK_PERIOD")));
    }

    /** The event log, newest first, as ShowLog shows it. */
    String log() {
        RecentStrings recent = new RecentStrings(app);
        StringBuilder text = new StringBuilder();
        for (int i = recent.getSize() - 1; i >= 0; i--) {
            text.append(recent.getStringAt(i));
        }
        return text.toString();
    }
}
