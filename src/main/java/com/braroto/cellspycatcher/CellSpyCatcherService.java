/*
 * Runs as a foreground service that watches the serving cell and, on request, guesses which
 * running app is recording, reading location, hiding calls or spying on messages. Cell changes
 * reach scheduleCellCheck from a PhoneStateListener and from a self-rescheduling periodic
 * broadcast; CellScanTask builds a comma-separated network signature, compares it with networks
 * stored in Prefs, rates and logs unknown ones, and may query or feed an external cell database.
 * setDetectionType starts a ProcessScanTask thread that inspects running packages' permissions and
 * labels. Both tasks share fields with the main thread; onCreate must run first to create the
 * handler, receivers and managers they use.
 */
package com.braroto.cellspycatcher;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.TrafficStats;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

/**
 * The LocationListener callbacks further down are all empty; implementing the interface lets
 * onCreate pass this service to requestLocationUpdates and lets onDestroy pass it to
 * removeUpdates.
 */
public class CellSpyCatcherService extends Service
        implements LocationListener {

    /**
     * Returned from onBind, so a client bound in the same process can call LocalBinder.getService
     * and use the public methods of this instance directly.
     */
    private final IBinder binder = new LocalBinder();

    private MediaRecorder mediaRecorder = null;
    private int ringerMode;
    private AudioManager audioManager;
    /**
     * Created in onCreate on the service's main thread. The worker threads post openAppRunnable
     * and recordingWarningRunnable through it so those run on the main thread, and the periodic
     * and delayed runnables are scheduled on it too.
     */
    public Handler mainHandler;
    private AlarmManager am;
    private PendingIntent pendingIntent;
    /**
     * True after startPeriodicCheck and false after cancelPeriodicCheck. While it is false
     * scheduleCellCheck starts no scan, and isRunning reports this flag rather than whether the
     * Service object exists.
     */
    private boolean serviceStarted = false;
    /**
     * Set when the screen turns on and read by screenDelayRunnable when its delay ends, to tell
     * whether the screen stayed on in the meantime.
     */
    private boolean screenOn = false;
    /**
     * The number from the last start intent that carried one, or "Unknown?" when the intent had
     * none; incomingNumber and outgoingNumber are copied from it and only appear in log text.
     */
    private String callNumber = null;
    private String incomingNumber = null;
    private String outgoingNumber = null;
    /**
     * Together with callAnswered, follows an incoming call through start modes 7, 8 and 9 of
     * onStartCommand: a call that rings silently sets this flag, answering moves it to
     * callAnswered, and hanging up then triggers the incoming-call check.
     */
    private boolean callSilenced = false;
    private boolean callAnswered = false;
    /**
     * True while a ProcessScanTask is running. During that time setDetectionType ignores new
     * requests and periodicRunnable sends no check broadcast.
     */
    private boolean scanInProgress = false;

    private boolean isCreated;
    /**
     * These time and app pairs are read and reset by ProcessScanTask cases 7 and 8. An app name is
     * kept after a read only when its time was positive; otherwise it is replaced by null.
     */
    private long gpsLocationTime = 0;
    private String gpsLocationApp = null;
    private long networkLocationTime = 0;
    private String networkLocationApp = null;
    private long passiveLocationTime = 0;
    private String passiveLocationApp = null;
    private long fusedLocationTime = 0;
    private String fusedLocationApp = null;

    /**
     * Static reference set to the service in onCreate; hasLocationPermission and the permission
     * check in onCreate use it as their Context.
     */
    private static Context appContext;

    /**
     * Selects the ProcessScanTask branch. The values handled are 1 to 3 for recordings, 4 and 5
     * for possibly hidden calls, 6 for message spying, 7 and 8 for GPS and network location reads,
     * and 9 for a location read that is not reported. Zero starts no scan.
     */
    private int detectionType = 0;
    private String detectedPackage = null;
    private String detectedAppLabel = null;
    /**
     * Both are true after onCreate. The first GPS read and the first network read after that are
     * turned into type 9 and produce no report.
     */
    private boolean gpsFirstRead = true;
    private boolean networkFirstRead = true;
    /**
     * The app already linked to a location read. It is set in cases 7 and 8 before
     * findSuspiciousProcess runs and cleared in cases 1 to 3, because findSuspiciousProcess reads
     * it to decide its analyze and forcedSkip modes.
     */
    private String locationPackage = null;

    /**
     * Record the latest detection that was not whitelisted; whitelisted results leave these three
     * fields unchanged.
     */
    private int lastDetectionType;
    private String lastDetectionSource;
    private String lastDetectionAppLabel;

    /**
     * Timestamp plus report of the latest new network. It is prepended to the stored history and
     * copied into pendingInfo when the app is opened for a warning.
     */
    private String lastLogEntry = null;
    /**
     * Both objects are created in onCreate before anything logs or reads the learning state. Every
     * log line goes through eventLogger.addString.
     */
    private RecentStrings eventLogger;
    private ExpiryTimer learningController;
    /**
     * Set when an unknown network is reported after learning (state 3). Cleared when a different
     * network is seen, at which point the stored entry under unknownNetworkKey may be purged and
     * its duration written into the history.
     */
    private boolean unknownNetworkActive = false;
    private String unknownNetworkKey = null;
    /**
     * Guards contributeToDatabase so a second call returns at once while one contribution is still
     * in progress.
     */
    private boolean contributing = false;
    /**
     * Written only when fetchLastLocation succeeds; contributeToDatabase copies them into the
     * contrib fields below.
     */
    private double locationAccuracy;
    private double locationLatitude;
    private double locationLongitude;
    /**
     * True while a CellScanTask runs. scheduleCellCheck queues one rerun instead of starting a
     * second thread.
     */
    private boolean cellCheckRunning = false;

    private double contribLatitude = 0.0;
    private double contribLongitude = 0.0;
    private double contribAccuracy = 0.0;
    /**
     * Values of the last new network, written by CellScanTask and sent by
     * confirmNetworkWithDatabase and contributeToDatabase. For CDMA, cid holds the base station id
     * and lac holds the network id. CellScanTask's local cid and lac shadow these two fields.
     */
    private String mcc = null;
    private String mnc = null;
    private int lac = 0;
    private int cid = 0;
    /**
     * networkTypeName holds a name produced by the method of the same name, and cellTechnology is
     * one of GSM, UMTS, CDMA, LTE or Unknown.
     */
    private String networkTypeName = null;
    private String cellTechnology = null;
    private TelephonyManager telephonyManager;
    private LocationManager locationManager;
    /**
     * -2 means no value has been read yet. The LAC and NID change tests in CellScanTask run only
     * once these are 0 or more.
     */
    private int lastLac = -2;

    private int lastNid = -2;
    /**
     * Starts empty so that the first scan never matches the previous signature.
     */
    private String lastNetworkSignature = "";
    /**
     * Filled when an unknown network opens the app. commitPendingEntry, removePendingEntry and
     * savePendingInfo act on them after the user responds.
     */
    private String pendingEntry = null;
    private String pendingInfo = null;
    /**
     * Set when a cell check is requested during a running scan. A boolean, so several requests
     * made in that time collapse into a single rerun.
     */
    private boolean cellCheckQueued = false;
    /**
     * Warning level of the network that last opened the app; reported by getWarningLevel.
     */
    private int pendingWarningLevel = 0;
    /**
     * Time in milliseconds at which an unknown network became active. Zero means no timing is
     * running, and updateDuration then returns without writing anything.
     */
    private long detectionStartTime = 0;
    /**
     * One tracker per package flagged in ProcessScanTask. The list is created with capacity 20 and
     * cleared in pickSuspiciousApp once it holds more than 18 trackers.
     */
    private List<IntervalTracker> trackers;

    /**
     * Snapshot of running processes taken by ProcessScanTask and read by findSuspiciousProcess on
     * the same thread. processSkipFlags holds one flag per entry, matched by index.
     */
    private List<ActivityManager.RunningAppProcessInfo> runningProcesses;
    private int processCount;
    private boolean[] processSkipFlags;

    /**
     * Static so every alert path shares one player; each path releases the old player before
     * creating a new one.
     */
    static MediaPlayer alertPlayer;

    /**
     * Compared with currentProcessHash in checkEnvironment.
     */
    private int expectedProcessHash = -162400564;
    private boolean skipNextCheck;
    private boolean checkRequested;
    private boolean checkRunning;
    /**
     * While true, periodicRunnable sends no check broadcast; startPeriodicCheck and
     * periodicReceiver reset it to false.
     */
    private boolean periodicCheckPending = false;

    private String processName;
    /**
     * Hash of this process's name, set by findCurrentProcessName; it stays 0 until that method
     * finds the process.
     */
    int currentProcessHash = 0;

    /**
     * Runs on a new thread for each accepted setDetectionType call. It first refreshes traffic
     * trackers for packages whose permissions fit an SMS-reading profile, then handles
     * detectionType: it finds the suspect app, logs the event and raises the configured alerts.
     */
    class ProcessScanTask implements Runnable {
        @Override
        public void run() {
            // Set first so that setDetectionType calls made while this run is active are ignored
            // until the flag is cleared at the end.
            scanInProgress = true;
            // Gives this worker thread a Looper so that Handler or Toast code reached from here
            // can run; each scan gets a fresh thread, so prepare is called only once per thread.
            Looper.prepare();
            int ix;
            // Every tracker is disabled first, so only packages recorded again during this scan
            // stay enabled for pickSuspiciousApp in case 6.
            for (ix = 0; ix < trackers.size(); ix++) {
                trackers.get(ix).enabled = false;
            }
            // The whitelist is a single string, and every test against it below is a substring
            // match on a package name.
            String whiteList = Prefs.getWhiteList(getApplicationContext());
            Context context = getApplicationContext();
            ActivityManager activityManager = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
            // Asks for at most 100 running services; only these services feed the traffic
            // trackers.
            List<ActivityManager.RunningServiceInfo> runningServices = activityManager.getRunningServices(100);
            runningProcesses = activityManager.getRunningAppProcesses();
            processCount = runningProcesses.size();
            // Sized to the new snapshot so that findSuspiciousProcess can index it in step with
            // runningProcesses.
            processSkipFlags = new boolean[processCount];
            for (ix = 0; ix < processCount - 1; ix++) {
                processSkipFlags[ix] = false;
            }
            Iterator<ActivityManager.RunningServiceInfo> serviceIter = runningServices.iterator();
            PackageManager pm = context.getPackageManager();
            while (serviceIter.hasNext()) {
                ActivityManager.RunningServiceInfo rsi = serviceIter.next();
                try {
                    // getApplicationInfo throws when the service's process name is not an
                    // installed package name, which sends the whole service to the catch at the
                    // end of the loop.
                    CharSequence label = pm.getApplicationLabel(pm.getApplicationInfo(rsi.process,
                            PackageManager.GET_META_DATA));
                    String procName = rsi.process;
                    PackageInfo pi = pm.getPackageInfo(procName, PackageManager.GET_PERMISSIONS);
                    String[] permissions = pi.requestedPermissions;
                    int uid = pi.applicationInfo.uid;
                    boolean readSms = false;
                    int pl = 0;
                    if (permissions != null) {
                        pl = permissions.length;
                    }
                    String ap = null;
                    // Joins the requested permissions into one newline-separated string so that
                    // contains() can test several permission names. ap stays null for a package
                    // that requests no permissions, and the test below then leaves readSms false.
                    for (int pc = 0; pc < pl; pc++) {
                        ap += permissions[pc];
                        ap += "\n";
                    }
                    // Packages in the fixed list of isWhitelistedApp are never marked as SMS
                    // readers, whatever permissions they request.
                    if (ap != null && ! isWhitelistedApp(procName)) {
                        if (ap.contains("READ_SMS") && ap.contains("INTERNET") &&
                                ap.contains("RECEIVE_BOOT_COMPLETED")) {
                            readSms = true;
                        }
                    }
                    // trackTraffic marks a package for traffic tracking: it requests READ_SMS,
                    // INTERNET and RECEIVE_BOOT_COMPLETED, has a non-empty name, and is not exempted
                    // by the checks that follow.
                    boolean trackTraffic = readSms && !procName.equals("");
                    if (procName.contains("com.facebook.")) {
                        trackTraffic = false;
                    }
                    if (procName.contains("com.google.android.")) {
                        trackTraffic = false;
                    }
                    if (procName.contains("com.sec.android.input")) {
                        trackTraffic = false;
                    }
                    if (procName.equals("com.viber.voip")) {
                        trackTraffic = false;
                    }
                    if (procName.equals("com.tencent.mm")) {
                        trackTraffic = false;
                    }
                    if (procName.contains("com.imo.android.")) {
                        trackTraffic = false;
                    }
                    if (procName.contains("com.badoo.")) {
                        trackTraffic = false;
                    }
                    if (procName.contains("com.igg.android.")) {
                        trackTraffic = false;
                    }
                    if (procName.contains("com.skype.")) {
                        trackTraffic = false;
                    }
                    if (procName.contains("sppabiks.morf.ypoc.lagelli")) {
                        trackTraffic = false;
                    }
                    // The user's whitelist is checked last, after the fixed package exclusions
                    // above.
                    if (trackTraffic && whiteList.contains(procName)) {
                        trackTraffic = false;
                    }
                    // Only a package that passes every check gets a traffic sample, which also
                    // keeps its tracker enabled for this scan.
                    if (trackTraffic) {
                        recordAppTraffic(procName, uid);
                    }
                } catch (Exception e) {
                    // Skip this service
                }
            }
            // Each branch resolves a suspect package and its label and writes a log entry when
            // logging is on. A result that is not whitelisted also updates the lastDetection
            // fields, plays the alert sound and opens the app, each as the Prefs settings allow.
            switch (detectionType) {
                // Cases 2 and 3 share this code; 2 logs "A Call to" with outgoingNumber and 3 logs
                // "A Call from" with incomingNumber.
                case 2:
                case 3: {
                    // With locationPackage null, findSuspiciousProcess sets neither analyze nor
                    // forcedSkip, so only its first matching pass runs.
                    locationPackage = null;
                    String detectedPackageName = findSuspiciousProcess(2);
                    if (detectedPackageName == null) {
                        detectedPackage = null;
                    } else {
                        detectedPackage = detectedPackageName;
                    }
                    // A label lookup that throws leaves the label null, and the log entry then
                    // names an unknown app.
                    if (detectedPackage == null) {
                        detectedAppLabel = null;
                    } else {
                        try {
                            detectedAppLabel =
                                    pm.getApplicationLabel(pm.getApplicationInfo(detectedPackage,
                                            PackageManager.GET_META_DATA)).toString();
                        } catch (Exception e) {
                            detectedAppLabel = null;
                        }
                    }
                    // A whitelisted app is logged only when whitelist logging is enabled, and it
                    // never plays the sound or opens the app.
                    boolean whitelisted = false;
                    if (detectedPackage != null) {
                        whitelisted = whiteList.contains(detectedPackage);
                    }
                    // The log entry is a timestamp line followed by a description and, when known,
                    // "label (package)".
                    if (Prefs.isLogEnabled(context)) {
                        String logEntry;
                        if (whitelisted) {
                            if (Prefs.isWhitelistLogEnabled(context)) {
                                logEntry = timestamp() + ":\n";
                                if (detectionType == 2) {
                                    logEntry += "A Call to " + outgoingNumber;
                                } else {
                                    logEntry += "A Call from " + incomingNumber;
                                }
                                logEntry += " was being Recorded.\n";
                                logEntry += "Call Recording seems to be made by WHITELISTED App\n";
                                logEntry +=  detectedAppLabel + " (" + detectedPackage + ")\n";
                                eventLogger.addString(logEntry);
                            }
                        } else {
                            logEntry = timestamp() + ":\n";
                            if (detectionType == 2) {
                                logEntry += "A Call to " + outgoingNumber;
                            } else {
                                logEntry += "A Call from " + incomingNumber;
                            }
                            logEntry += " was being Recorded.\n";
                            if (detectedAppLabel == null || detectedPackage == null) {
                                logEntry += "Call Recording made by UNKNOWN App.\n";
                            } else {
                                logEntry += "Call Recording seems to be made by App\n";
                                logEntry +=  detectedAppLabel + " (" + detectedPackage + ")\n";
                            }
                            eventLogger.addString(logEntry);
                        }
                    }
                    if (! whitelisted) {
                        lastDetectionType = detectionType;
                        lastDetectionSource = detectedPackage;
                        lastDetectionAppLabel = detectedAppLabel;
                        if (Prefs.isWarningSoundEnabled(context)) {
                            playAlertSound();
                        }
                        if (Prefs.isOpenAppOnWarning(context)) {
                            // Posted to mainHandler so that the activity is started from the main
                            // thread rather than from this worker thread.
                            mainHandler.post(openAppRunnable);
                        }
                    }
                    break;
                }
                // General recording detection: the search uses type 1, which matches apps
                // requesting RECORD_AUDIO whose label or package name contains recording, camera,
                // video, messaging or voice keywords.
                case 1: {
                    locationPackage = null;
                    String detectedPackageName = findSuspiciousProcess(1);
                    if (detectedPackageName == null) {
                        detectedPackage = null;
                    } else {
                        detectedPackage = detectedPackageName;
                    }
                    if (detectedPackage == null) {
                        detectedAppLabel = null;
                    } else {
                        try {
                            detectedAppLabel =
                                    pm.getApplicationLabel(pm.getApplicationInfo(detectedPackage,
                                            PackageManager.GET_META_DATA)).toString();
                        } catch (Exception e) {
                            detectedAppLabel = null;
                        }
                    }
                    boolean whitelisted = false;
                    if (detectedPackage != null) {
                        whitelisted = whiteList.contains(detectedPackage);
                    }
                    if (Prefs.isLogEnabled(context)) {
                        String logEntry;
                        if (whitelisted) {
                            if (Prefs.isWhitelistLogEnabled(context)) {
                                logEntry = timestamp() + ":\n";
                                logEntry += "A Recording was Detected.\n";
                                logEntry += "Recording seems to be made by WHITELISTED App\n";
                                logEntry +=  detectedAppLabel + " (" + detectedPackage + ")\n";
                                eventLogger.addString(logEntry);
                            }
                        } else {
                            logEntry = timestamp() + ":\n";
                            if (detectedAppLabel == null || detectedPackage == null) {
                                logEntry += "A Recording was Detected.\n";
                                logEntry += "Recording made by UNKNOWN App.\n";
                            } else {
                                logEntry += "A Recording was Detected.\n";
                                logEntry += "Recording seems to be made by App\n";
                                logEntry +=  detectedAppLabel + " (" + detectedPackage + ")\n";
                            }
                            eventLogger.addString(logEntry);
                        }
                    }
                    if (! whitelisted) {
                        lastDetectionType = detectionType;
                        lastDetectionSource = detectedPackage;
                        lastDetectionAppLabel = detectedAppLabel;
                        if (Prefs.isWarningSoundEnabled(context)) {
                            playAlertSound();
                        }
                        if (Prefs.isOpenAppOnWarning(context)) {
                            mainHandler.post(openAppRunnable);
                        }
                    }
                    // The toast is shown when the app is not opened for this detection
                    if ((whitelisted || ! Prefs.isOpenAppOnWarning(context))
                            && Prefs.isStatusToastEnabled(context)) {
                        mainHandler.post(recordingWarningRunnable);
                    }
                    break;
                }
                // No process search is made for possibly hidden calls. The package and label are
                // cleared, so whitelisted stays false and, with logging on, the entry names an
                // unknown app.
                case 4:
                case 5: {
                    detectedPackage = null;
                    detectedAppLabel = null;
                    boolean whitelisted = false;
                    if (detectedPackage != null) {
                        whitelisted = whiteList.contains(detectedPackage);
                    }
                    if (Prefs.isLogEnabled(context)) {
                        String logEntry;
                        if (whitelisted) {
                            if (Prefs.isWhitelistLogEnabled(context)) {
                                logEntry = timestamp() + ":\n";
                                if (detectionType == 4) {
                                    logEntry += "A possibly Hidden Call to " + outgoingNumber;
                                } else {
                                    logEntry += "A possibly Hidden Call from " + incomingNumber;
                                }
                                logEntry += " was Detected.\n";
                                if (detectionType == 4) {
                                    logEntry += "Hidden Call seems to be made by App\n";
                                } else {
                                    logEntry += "Hard to tell what App is responsible. It MAY have been\n";
                                }
                                logEntry += detectedAppLabel + " (" + detectedPackage + ")\n";
                                eventLogger.addString(logEntry);
                            }
                        } else {
                            logEntry = timestamp() + ":\n";
                            if (detectionType == 4) {
                                logEntry += "A possibly Hidden Call to " + outgoingNumber;
                            } else {
                                logEntry += "A possibly Hidden Call from " + incomingNumber;
                            }
                            logEntry += " was Detected.\n";
                            if (detectedAppLabel == null || detectedPackage == null) {
                                logEntry += "Call Recording made by UNKNOWN App.\n";
                            } else {
                                if (detectionType == 4) {
                                    logEntry += "Hidden Call seems to be made by App\n";
                                } else {
                                    logEntry += "Hard to tell what App is responsible. It MAY have been\n";
                                }
                                logEntry += detectedAppLabel + " (" + detectedPackage + ")\n";
                            }
                            eventLogger.addString(logEntry);
                        }
                    }
                    if (! whitelisted) {
                        lastDetectionType = detectionType;
                        lastDetectionSource = detectedPackage;
                        lastDetectionAppLabel = detectedAppLabel;
                        if (Prefs.isWarningSoundEnabled(context)) {
                            playAlertSound();
                        }
                        if (Prefs.isOpenAppOnWarning(context)) {
                            mainHandler.post(openAppRunnable);
                        }
                    }
                    break;
                }
                // Network location read. Here detectionType is 8, so every log line below reads
                // "by Network".
                case 8: {
                    String suspiciousApp;
                    // Reading the passive and fused fields resets them, so each detection sees at
                    // most the apps recorded since the previous one.
                    if (passiveLocationTime > 0) {
                        suspiciousApp = passiveLocationApp;
                    } else {
                        suspiciousApp = null;
                    }
                    passiveLocationTime = 0;
                    passiveLocationApp = suspiciousApp;
                    String fusedApp;
                    if (fusedLocationTime > 0) {
                        fusedApp = fusedLocationApp;
                    } else {
                        fusedApp = null;
                    }
                    fusedLocationTime = 0;
                    fusedLocationApp = fusedApp;
                    // The first network read after onCreate becomes type 9 and produces nothing.
                    // detectionType keeps the value 9 until the next setDetectionType call.
                    if (networkFirstRead) {
                        detectionType = 9;
                        networkFirstRead = false;
                    }
                    if (detectionType != 9) {
                        // suspiciousApp starts as the passive-provider app and is replaced by the
                        // fused-provider app unless that app is a security app. A null fused app
                        // also replaces it, because isSecurityApp(null) is false.
                        if (! isSecurityApp(fusedApp)) {
                            suspiciousApp = fusedApp;
                        }
                        locationPackage = suspiciousApp;
                        String detectedPackageName = findSuspiciousProcess(8);
                        if (detectedPackageName == null) {
                            // When no running process matches, the app taken from the location
                            // fields is blamed instead.
                            detectedPackage = suspiciousApp;
                        } else {
                            detectedPackage = detectedPackageName;
                        }
                        if (detectedPackage == null) {
                            detectedAppLabel = null;
                        } else {
                            try {
                                detectedAppLabel =
                                        pm.getApplicationLabel(pm.getApplicationInfo(detectedPackage,
                                                PackageManager.GET_META_DATA)).toString();
                            } catch (Exception e) {
                                detectedAppLabel = null;
                            }
                        }
                        boolean whitelisted = false;
                        if (detectedPackage != null) {
                            whitelisted = whiteList.contains(detectedPackage);
                        }
                        if (Prefs.isLogEnabled(context)) {
                            String logEntry;
                            if (whitelisted) {
                                if (Prefs.isWhitelistLogEnabled(context)) {
                                    if (detectionType == 7) {
                                        logEntry = timestamp() + ":\n";
                                        logEntry += "Your Location (by GPS) has been Read.\n";
                                    } else {
                                        logEntry = timestamp() + ":\n";
                                        logEntry += "Your Location (by Network) has been Read.\n";
                                    }
                                    logEntry += "It seems to have been Read by WHITELISTED App\n";
                                    logEntry += detectedAppLabel + " (" + detectedPackage + ")\n";
                                    eventLogger.addString(logEntry);
                                }
                            } else {
                                if (detectionType == 7) {
                                    logEntry = timestamp() + ":\n";
                                    logEntry += "Your Location (by GPS) has been Read.\n";
                                } else {
                                    logEntry = timestamp() + ":\n";
                                    logEntry += "Your Location (by Network) has been Read.\n";
                                }
                                if (detectedAppLabel == null || detectedPackage == null) {
                                    logEntry += "Location is Read by UNKNOWN App.\n";
                                } else {
                                    logEntry += "It seems to have been Read by App\n";
                                    logEntry +=  detectedAppLabel + " (" + detectedPackage + ")\n";
                                }
                                eventLogger.addString(logEntry);
                            }
                        }
                        if (! whitelisted) {
                            lastDetectionType = detectionType;
                            lastDetectionSource = detectedPackage;
                            lastDetectionAppLabel = detectedAppLabel;
                            if (Prefs.isWarningSoundEnabled(context)) {
                                playAlertSound();
                            }
                            if (Prefs.isOpenAppOnWarning(context)) {
                                mainHandler.post(openAppRunnable);
                            }
                        }
                    }
                    break;
                }
                // GPS location read, handled like case 8 but with the GPS and network fields.
                // Entering with 9 only resets those fields and reports nothing.
                case 7:
                case 9: {
                    String suspiciousApp;
                    if (gpsLocationTime > 0) {
                        suspiciousApp = gpsLocationApp;
                    } else {
                        suspiciousApp = null;
                    }
                    gpsLocationTime = 0;
                    gpsLocationApp = suspiciousApp;
                    String networkApp;
                    if (networkLocationTime > 0) {
                        networkApp = networkLocationApp;
                    } else {
                        networkApp = null;
                    }
                    networkLocationTime = 0;
                    networkLocationApp = networkApp;
                    // The first GPS read after onCreate is turned into type 9, so it is not
                    // reported.
                    if (gpsFirstRead) {
                        detectionType = 9;
                        gpsFirstRead = false;
                    }
                    if (detectionType != 9) {
                        // The network-provider app replaces the GPS app unless it is a security
                        // app; a null network app replaces it as well.
                        if (! isSecurityApp(networkApp)) {
                            suspiciousApp = networkApp;
                        }
                        locationPackage = suspiciousApp;
                        String detectedPackageName = findSuspiciousProcess(7);
                        if (detectedPackageName == null) {
                            detectedPackage = suspiciousApp;
                        } else {
                            detectedPackage = detectedPackageName;
                        }
                        if (detectedPackage == null) {
                            detectedAppLabel = null;
                        } else {
                            try {
                                detectedAppLabel =
                                        pm.getApplicationLabel(pm.getApplicationInfo(detectedPackage,
                                                PackageManager.GET_META_DATA)).toString();
                            } catch (Exception e) {
                                detectedAppLabel = null;
                            }
                        }
                        boolean whitelisted = false;
                        if (detectedPackage != null) {
                            whitelisted = whiteList.contains(detectedPackage);
                        }
                        if (Prefs.isLogEnabled(context)) {
                            String logEntry;
                            if (whitelisted) {
                                if (Prefs.isWhitelistLogEnabled(context)) {
                                    // detectionType is 7 on this path, so the entries read "by
                                    // GPS".
                                    if (detectionType == 7) {
                                        logEntry = timestamp() + ":\n";
                                        logEntry += "Your Location (by GPS) has been Read.\n";
                                    } else {
                                        logEntry = timestamp() + ":\n";
                                        logEntry += "Your Location (by Network) has been Read.\n";
                                    }
                                    logEntry += "It seems to have been Read by WHITELISTED App\n";
                                    logEntry += detectedAppLabel + " (" + detectedPackage + ")\n";
                                    eventLogger.addString(logEntry);
                                }
                            } else {
                                if (detectionType == 7) {
                                    logEntry = timestamp() + ":\n";
                                    logEntry += "Your Location (by GPS) has been Read.\n";
                                } else {
                                    logEntry = timestamp() + ":\n";
                                    logEntry += "Your Location (by Network) has been Read.\n";
                                }
                                if (detectedAppLabel == null || detectedPackage == null) {
                                    logEntry += "Location is Read by UNKNOWN App.\n";
                                } else {
                                    logEntry += "It seems to have been Read by App\n";
                                    logEntry +=  detectedAppLabel + " (" + detectedPackage + ")\n";
                                }
                                eventLogger.addString(logEntry);
                            }
                        }
                        if (! whitelisted) {
                            lastDetectionType = detectionType;
                            lastDetectionSource = detectedPackage;
                            lastDetectionAppLabel = detectedAppLabel;
                            if (Prefs.isWarningSoundEnabled(context)) {
                                playAlertSound();
                            }
                            if (Prefs.isOpenAppOnWarning(context)) {
                                mainHandler.post(openAppRunnable);
                            }
                        }
                    }
                    break;
                }
                // Message spying: the suspect is found from traffic trackers rather than from the
                // process list.
                case 6: {
                    // Only a tracker that stands out produces a report. A null result leaves
                    // detectedPackage and detectedAppLabel as the previous detection set them and
                    // logs nothing.
                    String detectedPackageName = pickSuspiciousApp();
                    if (detectedPackageName != null) {
                        detectedPackage = detectedPackageName;
                        try {
                            detectedAppLabel =
                                    pm.getApplicationLabel(pm.getApplicationInfo(detectedPackage,
                                            PackageManager.GET_META_DATA)).toString();
                        } catch (Exception e) {
                            detectedAppLabel = null;
                        }
                        boolean whitelisted = false;
                        if (detectedPackage != null) {
                            whitelisted = whiteList.contains(detectedPackage);
                        }
                        if (Prefs.isLogEnabled(context)) {
                            String logEntry;
                            if (whitelisted) {
                                if (Prefs.isWhitelistLogEnabled(context)) {
                                    logEntry = timestamp() + ":\n";
                                    logEntry += "A Message Spying Attempt was Detected.\n";
                                    logEntry += "Done ny WHITELISTED App\n";
                                    logEntry += detectedAppLabel + " (" + detectedPackage + ")\n";
                                    eventLogger.addString(logEntry);
                                }
                            } else {
                                logEntry = timestamp() + ":\n";
                                logEntry += "A Message Spying Attempt was Detected.\n";
                                if (detectedAppLabel == null || detectedPackage == null) {
                                    logEntry += "Done by an UNKNOWN App.\n";
                                } else {
                                    logEntry += "Done by App\n";
                                    logEntry +=  detectedAppLabel + " (" + detectedPackage + ")\n";
                                }
                                eventLogger.addString(logEntry);
                            }
                        }
                        if (! whitelisted) {
                            lastDetectionType = detectionType;
                            lastDetectionSource = detectedPackage;
                            lastDetectionAppLabel = detectedAppLabel;
                            if (Prefs.isWarningSoundEnabled(context)) {
                                playAlertSound();
                            }
                            if (Prefs.isOpenAppOnWarning(context)) {
                                mainHandler.post(openAppRunnable);
                            }
                        }
                    }
                    break;
                }
                default:
                    break;
            }
            // Cleared at the end so that setDetectionType accepts the next request.
            scanInProgress = false;
        }
    }

    /**
     * Adds a traffic sample for a package, keyed by package name. A package seen for the first
     * time gets a new tracker that already holds its first sample; either way the tracker is
     * enabled for this scan.
     */
    private void recordAppTraffic(String procName, int uid) {
        // TrafficStats.getUidTxBytes returns the bytes transmitted by the uid since boot, so
        // samples for one package are cumulative.
        long inBytes = TrafficStats.getUidTxBytes(uid);
        boolean found = false;
        int foundIx = 0;
        for (int ix = 0; ix < trackers.size(); ix++) {
            if (trackers.get(ix).name.equals(procName)) {
                found = true;
                foundIx = ix;
                ix = 500;
            }
        }
        if (! found) {
            IntervalTracker it = new IntervalTracker(this, null, procName);
            it.addSample(inBytes);
            it.enabled = true;
            trackers.add(it);
        } else {
            trackers.get(foundIx).addSample(inBytes);
            trackers.get(foundIx).enabled = true;
        }
    }

    /**
     * Fixed list of exact package names that ProcessScanTask never marks as SMS readers.
     */
    private boolean isWhitelistedApp(String pk) {
        return (pk.equals("com.braroto.wiretapremoval") ||
                pk.equals("com.koebenapps.wiretapdetection") ||
                pk.equals("com.google.android.gsf.login") ||
                pk.equals("com.android.phone") ||
                pk.equals("com.android.vending") ||
                pk.equals("com.wssyncmldm") ||
                pk.equals("com.google.android.googlequicksearchbox"));
    }

    /**
     * Returns false for null. The matches are exact for two names and substring matches for the
     * "com.kms." and "com.antivirus" patterns.
     */
    private boolean isSecurityApp(String pkg) {
        return pkg != null && (pkg.equals( "com.avast.android.mobilesecurity") ||
                pkg.contains("com.kms.") ||
                pkg.contains("com.antivirus") ||
                pkg.equals("com.sophos.smsec"));

    }

    /**
     * Returns the package name of a running process from the ProcessScanTask snapshot whose
     * requested permissions fit dType and whose label matches keywords, or null. It must run after
     * ProcessScanTask has filled runningProcesses, processCount and processSkipFlags.
     */
    private String findSuspiciousProcess(int dType) {
        boolean analyze = false;
        String selected = null;
        boolean forcedSkip = false;

        // Unlike the scan, this reads the whitelist through the service itself as Context; the
        // same Prefs string is returned either way.
        String whiteList = Prefs.getWhiteList(this);
        // locationPackage is the app already seen reading location, if any. When it is whitelisted
        // and whitelisted apps are skipped in the analysis, forcedSkip searches for some other,
        // non-whitelisted process instead. Certain packages, and every call-recording type, only
        // widen the label match through analyze.
        if (locationPackage != null) {
            if (whiteList.contains(locationPackage) && Prefs.isWhitelistedAppsAnalysisSkipped(this)) {
                analyze = true;
                forcedSkip = true;
            } else if (locationPackage.equals("com.google.android.gms") ||
                    locationPackage.equals("com.wsandroid.suite") ||
                    (locationPackage.contains("com.sonyericsson.android.") && dType == 1) ||
                    dType == 2 ||
                    dType == 3 ||
                    (locationPackage.contains("com.facebook.") && whiteList.contains(locationPackage))
            ) {
                // analyze only widens the matching: it lets flagged processes through and checks
                // them against a narrower keyword list. forcedSkip stays false on this path.
                analyze = true;
            }
        }
        PackageManager pm = this.getPackageManager();
        String[] permissions = null;
        // First pass: a process is considered when its skip flag is clear, or when analyze is on.
        for (int ix = 0; ix < processCount; ix++) {
            if (processSkipFlags[ix] && ! analyze) {
                continue;
            }
            // Process names are used directly as package names for the permission and label
            // lookups below.
            String packageName = runningProcesses.get(ix).processName;
            if (packageName == null) {
                continue;
            }
            if (packageName.equals("com.google.android.apps.maps")) {
                continue;
            }
            try {
                permissions = pm.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS).requestedPermissions;
            } catch (Exception e) {
                // Keep the previous permissions
            }
            // Permissions are joined into one string as in ProcessScanTask; a process with none
            // leaves ap null and is skipped.
            String ap = null;
            int pl = 0;
            if (permissions != null) {
                pl = permissions.length;
            }
            for (int pc = 0; pc < pl; pc++) {
                ap += permissions[pc];
                ap += "\n";
            }
            if (ap == null) {
                continue;
            }
            String appLabel;
            // Type 7 needs fine or coarse location permission; type 8 further down needs coarse
            // location permission only.
            if (dType == 7) {
                if (ap.contains("ACCESS_FINE_LOCATION") ||
                        ap.contains("ACCESS_COARSE_LOCATION")) {
                    appLabel = null;
                    try {
                        appLabel =
                                pm.getApplicationLabel(pm.getApplicationInfo(packageName,
                                        PackageManager.GET_META_DATA)).toString();
                    } catch (Exception e) {
                        appLabel = null;
                    }
                    boolean rightName = false;
                    boolean candidate = false;
                    if (appLabel == null) {
                        continue;
                    }
                    // An unflagged process matches on the broad location keywords; a flagged one
                    // is only checked, against a shorter list, when analyze is on.
                    if (!processSkipFlags[ix]) {
                        if (appLabel.contains("GPS") ||
                                appLabel.contains("Gps") ||
                                appLabel.contains("gps") ||
                                appLabel.contains("NAVI") ||
                                appLabel.contains("Navi") ||
                                appLabel.contains("TRACK") ||
                                appLabel.contains("Track") ||
                                appLabel.contains("SPEED") ||
                                appLabel.contains("Speed") ||
                                appLabel.contains("MAP") ||
                                appLabel.contains("Map") ||
                                appLabel.contains("Map") ||
                                appLabel.contains("Geo") ||
                                appLabel.contains("Locat") ||
                                appLabel.contains("Fence")
                        ) {
                            rightName = true;
                        }
                    } else {
                        if (analyze) {
                            if (appLabel.contains("NAVI") ||
                                    appLabel.contains("Navi") ||
                                    appLabel.contains("MAP") ||
                                    appLabel.contains("Map") ||
                                    appLabel.contains("map") ||
                                    appLabel.contains("SPEED") ||
                                    appLabel.contains("Speed") ||
                                    appLabel.contains("Geo") ||
                                    appLabel.contains("Locat") ||
                                    appLabel.contains("Fence")
                            ) {
                                rightName = true;
                            }
                        }
                    }
                    if (rightName) {
                        // Without forcedSkip, a later match replaces the selection only while the
                        // current one is whitelisted. Example: processes A (whitelisted), B and C
                        // all match; A is taken, B replaces it, and C does not replace B, so B is
                        // returned. With forcedSkip, every non-whitelisted match overwrites the
                        // selection, so the last one wins.
                        if (!forcedSkip) {
                            if (selected == null) {
                                candidate = true;
                            } else if (whiteList.contains(selected)) {
                                candidate = true;
                            }
                        } else {
                            if (! whiteList.contains(packageName)) {
                                candidate = true;
                            }
                        }
                        if (candidate) {
                            selected = packageName;
                        }
                    }
                }
            } else if (dType == 8) {
                // Same selection rules as type 7, with shorter keyword lists and only coarse
                // location permission required.
                if (ap.contains("ACCESS_COARSE_LOCATION")) {
                    appLabel = null;
                    try {
                        appLabel =
                                pm.getApplicationLabel(pm.getApplicationInfo(packageName,
                                        PackageManager.GET_META_DATA)).toString();
                    } catch (Exception e) {
                        appLabel = null;
                    }
                    boolean rightName = false;
                    boolean candidate = false;
                    if (appLabel == null) {
                        continue;
                    }
                    if (!processSkipFlags[ix]) {
                        if (appLabel.contains("GPS") ||
                                appLabel.contains("Gps") ||
                                appLabel.contains("gps") ||
                                appLabel.contains("NAVI") ||
                                appLabel.contains("Navi") ||
                                appLabel.contains("TRACK") ||
                                appLabel.contains("Track") ||
                                appLabel.contains("SPEED") ||
                                appLabel.contains("Speed") ||
                                appLabel.contains("MAP") ||
                                appLabel.contains("Map") ||
                                appLabel.contains("Map")
                        ) {
                            rightName = true;
                        }
                    } else {
                        if (analyze) {
                            if (appLabel.contains("NAVI") ||
                                    appLabel.contains("Navi") ||
                                    appLabel.contains("MAP") ||
                                    appLabel.contains("Map") ||
                                    appLabel.contains("map")
                            ) {
                                rightName = true;
                            }
                        }
                    }
                    if (rightName) {
                        if (!forcedSkip) {
                            if (selected == null) {
                                candidate = true;
                            } else if (whiteList.contains(selected)) {
                                candidate = true;
                            }
                        } else {
                            if (! whiteList.contains(packageName)) {
                                candidate = true;
                            }
                        }
                        if (candidate) {
                            selected = packageName;
                        }
                    }
                }
            } else if (dType == 1) {
                // For type 1, a label with recording, camera, video, messaging or voice keywords
                // matches, and so does a package name containing insta, snap or camera.
                if (ap.contains("RECORD_AUDIO")) {
                    appLabel = null;
                    try {
                        appLabel =
                                pm.getApplicationLabel(pm.getApplicationInfo(packageName,
                                        PackageManager.GET_META_DATA)).toString();
                    } catch (Exception e) {
                        appLabel = null;
                    }

                    boolean rightName = false;
                    boolean candidate = false;
                    // Unlike types 7 and 8, a null label here skips only the keyword test, and the
                    // loop goes on to the next process.
                    if (appLabel != null) {
                        if (appLabel.contains("REC") ||
                                appLabel.contains("Rec") ||
                                appLabel.contains("rec") ||
                                appLabel.contains("SKYPE") ||
                                appLabel.contains("Skype") ||
                                appLabel.contains("CAM") ||
                                appLabel.contains("Cam") ||
                                appLabel.contains("cam") ||
                                appLabel.contains("KAM") ||
                                appLabel.contains("Kam") ||
                                appLabel.contains("kam") ||
                                appLabel.contains("VID") ||
                                appLabel.contains("Vid") ||
                                appLabel.contains("vid") ||
                                appLabel.contains("MESS") ||
                                appLabel.contains("Mess") ||
                                appLabel.contains("mess") ||
                                appLabel.contains("VOICE") ||
                                appLabel.contains("Voice") ||
                                appLabel.contains("voice") ||
                                packageName.contains("insta") ||
                                packageName.contains("snap") ||
                                packageName.contains("camera")
                        ) {
                            rightName = true;
                        }
                        if (rightName) {
                            if (!forcedSkip) {
                                if (selected == null) {
                                    candidate = true;
                                } else {
                                    if (whiteList.contains(selected)) {
                                        candidate = true;
                                    }
                                }
                            } else {
                                // With forcedSkip, any match that is not whitelisted becomes the
                                // selection.
                                candidate = ! whiteList.contains(packageName);
                            }
                            if (candidate) {
                                selected = packageName;
                            }
                        }
                    }
                }
            } else if (dType == 2 || dType == 3) {
                // Call recording needs RECORD_AUDIO and READ_PHONE_STATE, and the label must
                // contain REC, Rec or rec.
                if (ap.contains("RECORD_AUDIO") && ap.contains("READ_PHONE_STATE")) {
                    appLabel = null;
                    try {
                        appLabel =
                                pm.getApplicationLabel(pm.getApplicationInfo(packageName,
                                        PackageManager.GET_META_DATA)).toString();
                    } catch (Exception e) {
                        appLabel = null;
                    }
                    boolean rightName = false;
                    boolean candidate = false;
                    if (appLabel != null) {
                        if (appLabel.contains("REC") ||
                                appLabel.contains("Rec") ||
                                appLabel.contains("rec")
                        ) {
                            rightName = true;
                        }
                    }
                    if (rightName) {
                        if (!forcedSkip) {
                            if (selected == null) {
                                candidate = true;
                            } else if (whiteList.contains(selected)) {
                                candidate = true;
                            }
                        } else {
                            if (! whiteList.contains(packageName)) {
                                candidate = true;
                            }
                        }
                        if (candidate) {
                            selected = packageName;
                        }
                    }
                }
            }
        }

        // Second pass, run only when forcedSkip is on and the keyword pass found nothing: it looks
        // for any non-whitelisted process whose permissions fit, whatever its label.
        if (selected == null) {
            if (forcedSkip) {
                for (int ix = 0; ix < processCount; ix++) {
                    String packageName = runningProcesses.get(ix).processName;
                    if (packageName == null) {
                        continue;
                    }
                    if (packageName.equals("com.google.android.apps.maps")) {
                        continue;
                    }
                    // Packages matching these fixed names or fragments are never chosen in the
                    // second pass.
                    if (packageName.equals("com.android.vending")) {
                        continue;
                    }
                    if (packageName.equals("com.anroid.contacs")) {
                        continue;
                    }
                    if (packageName.contains("com.braroto")) {
                        continue;
                    }
                    if (packageName.equals("com.wssyncmldm")) {
                        continue;
                    }
                    if (packageName.contains("org.mozilla")) {
                        continue;
                    }
                    if (packageName.contains("gallery")) {
                        continue;
                    }
                    if (packageName.contains("com.google.android")) {
                        continue;
                    }
                    if (packageName.contains("skype")) {
                        continue;
                    }
                    if (packageName.contains("settings")) {
                        continue;
                    }
                    if (packageName.contains("contacts")) {
                        continue;
                    }
                    if (packageName.contains("browser")) {
                        continue;
                    }
                    if (packageName.equals("com.android.phone")) {
                        continue;
                    }
                    try {
                        permissions = pm.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS).requestedPermissions;
                    } catch (Exception e) {
                        // Keep the previous permissions
                    }
                    String ap = null;
                    int pl = 0;
                    if (permissions != null) {
                        pl = permissions.length;
                    }
                    for (int pc = 0; pc < pl; pc++) {
                        ap += permissions[pc];
                        ap += "\n";
                    }
                    if (ap == null) {
                        continue;
                    }
                    String appLabel;
                    if (dType == 7) {
                        // For location types the second pass also requires INTERNET or SEND_SMS. A
                        // label that cannot be read excludes the process.
                        if (ap.contains("INTERNET") ||
                                ap.contains("SEND_SMS")) {
                            if (ap.contains("ACCESS_FINE_LOCATION") ||
                                    ap.contains("ACCESS_COARSE_LOCATION")) {
                                appLabel = null;
                                try {
                                    appLabel =
                                            pm.getApplicationLabel(pm.getApplicationInfo(packageName,
                                                    PackageManager.GET_META_DATA)).toString();
                                } catch (Exception e) {
                                    appLabel = null;
                                }
                                if (appLabel == null) {
                                    continue;
                                }
                                // Each fitting process overwrites the selection, so the last one
                                // in snapshot order is returned.
                                if (forcedSkip && ! whiteList.contains(packageName)) {
                                    selected = packageName;
                                }
                            }
                        }
                    } else if (dType == 8) {
                        if (ap.contains("INTERNET") ||
                                ap.contains("SEND_SMS")) {
                            if (ap.contains("ACCESS_COARSE_LOCATION")) {
                                appLabel = null;
                                try {
                                    appLabel =
                                            pm.getApplicationLabel(pm.getApplicationInfo(packageName,
                                                    PackageManager.GET_META_DATA)).toString();
                                } catch (Exception e) {
                                    appLabel = null;
                                }
                                if (appLabel == null) {
                                    continue;
                                }
                                if (forcedSkip && ! whiteList.contains(packageName)) {
                                    selected = packageName;
                                }
                            }
                        }
                    } else if (dType == 1) {
                        // Type 1 requires RECORD_AUDIO together with INTERNET in the second pass.
                        if (ap.contains("RECORD_AUDIO") &&
                                ap.contains("INTERNET")) {
                            appLabel = null;
                            try {
                                appLabel =
                                        pm.getApplicationLabel(pm.getApplicationInfo(packageName,
                                                PackageManager.GET_META_DATA)).toString();
                            } catch (Exception e) {
                                appLabel = null;
                            }
                            if (appLabel == null) {
                                continue;
                            }
                            if (forcedSkip && ! whiteList.contains(packageName)) {
                                selected = packageName;
                            }
                        }
                    } else if (dType == 2 || dType == 3) {
                        // Call recording requires RECORD_AUDIO, READ_PHONE_STATE and INTERNET in
                        // the second pass.
                        if (ap.contains("RECORD_AUDIO") &&
                                ap.contains("READ_PHONE_STATE") &&
                                ap.contains("INTERNET")) {
                            appLabel = null;
                            try {
                                appLabel =
                                        pm.getApplicationLabel(pm.getApplicationInfo(packageName,
                                                PackageManager.GET_META_DATA)).toString();
                            } catch (Exception e) {
                                appLabel = null;
                            }
                            if (appLabel == null) {
                                continue;
                            }
                            if (forcedSkip && ! whiteList.contains(packageName)) {
                                selected = packageName;
                            }
                        }
                    }
                }
            }
        }
        // When the location reader is Google Play services, a selected Maps package is dropped.
        if (selected != null) {
            if (locationPackage != null) {
                if (locationPackage.equals("com.google.android.gms")) {
                    if (selected.equals("com.google.android.apps.maps")) {
                        selected = null;
                    }
                }
            }
        }
        // A whitelisted selection is dropped when the known location reader is not whitelisted, so
        // the detection is reported without naming an app.
        if (selected != null) {
            if (locationPackage != null) {
                if (! whiteList.contains(locationPackage)) {
                    if (whiteList.contains(selected)) {
                        selected = null;
                    }
                }
            }
        }
        return selected;
    }

    /**
     * Returns the name of the enabled tracker with the largest last interval among those whose
     * last interval exceeds their own average by more than 160; null when none qualifies. It then
     * clears the list once it holds more than 18 trackers.
     */
    private String pickSuspiciousApp() {
        String selected = null;
        long selectedLastInterval = 0;

        for (int ix = 0; ix < trackers.size(); ix++) {
            if (trackers.get(ix).enabled) {
                String currentName = trackers.get(ix).name;
                long currentLastInterval = trackers.get(ix).getLastInterval();
                long currentAverageInterval = trackers.get(ix).getAverageInterval();
                // Example: tracker X with last 500 and average 300 differs by 200 and is taken;
                // tracker Y with last 900 and average 800 differs by only 100 and is skipped
                // despite its larger last interval.
                if (currentLastInterval > selectedLastInterval) {
                    if ((currentLastInterval - currentAverageInterval) > 160) {
                        selected = currentName;
                        selectedLastInterval = currentLastInterval;
                    }
                }
            }
        }
        // Clearing happens after the pick, so the trackers are rebuilt from later scans with fresh
        // samples.
        if (trackers.size() > 18) {
            trackers.clear();
        }
        return selected;
    }

    /**
     * Used below SDK 16, where getNotification builds the notification.
     */
    private void showNotificationLegacy(CharSequence title,
                                        CharSequence detail,
                                        CharSequence tooltip,
                                        int iconReference,
                                        PendingIntent pi) {

        //noinspection deprecation
        Notification notification = new Notification.Builder(getApplicationContext())
                .setContentTitle(title)
                .setContentText(detail)
                .setSmallIcon(iconReference)
                .setContentIntent(pi)
                .setTicker(tooltip)
                .getNotification();
        // All three builders use notification id 1, so each update replaces the same foreground
        // notification.
        startForeground(1, notification);
    }

    /**
     * Used on SDK 26 and later, where a notification must name a channel.
     */
    private void showNotificationChannel(CharSequence title,
                                         CharSequence detail,
                                         CharSequence tooltip,
                                         int iconReference,
                                         PendingIntent pi) {

        Context context = getApplicationContext();
        // Creating a channel whose id already exists does not reset its importance, so calling
        // this on every update keeps one channel.
        NotificationChannel channel =
                new NotificationChannel("Cell_Spy_Catcher_Channel_1",
                        "Cell_Spy_Catcher_Channel",
                        NotificationManager.IMPORTANCE_HIGH);

        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.createNotificationChannel(channel);
        Notification.Builder builder = new Notification
                .Builder(context, "Cell_Spy_Catcher_Channel_1")
                .setContentTitle(title)
                .setContentText(detail)
                .setSmallIcon(iconReference)
                .setContentIntent(pi)
                .setTicker(tooltip)
                .setPriority(Notification.PRIORITY_DEFAULT)
                .setOnlyAlertOnce(true);
        Notification notification = builder.build();
        startForeground(1, notification);
    }

    /**
     * Binder that hands bound clients in the same process a direct reference to this service.
     */
    public class LocalBinder extends Binder {
        CellSpyCatcherService getService() {
            return CellSpyCatcherService.this;
        }

    }

    /**
     * Returns the ExpiryTimer state. The service treats 1 as learning in progress and 3 as
     * learning finished, which enables unknown-network warnings.
     */
    public int getLearningState() {
        return this.learningController.getState();
    }

    public String getPendingInfo() {
        return pendingInfo;
    }

    public String getLearningStatus() {
        return this.learningController.getRemainingText();
    }

    /**
     * Set only when an unknown network opens the app; otherwise it keeps its previous value, 0
     * after onCreate.
     */
    public int getWarningLevel() {
        return pendingWarningLevel;
    }

    /**
     * Reports whether the periodic check is running, not whether the Service exists.
     */
    public boolean isRunning() {
        return serviceStarted;
    }

    /**
     * The learning duration is read from Prefs in hours and passed to the timer.
     */
    public void startLearning() {
        int hours = Prefs.getLearningDuration(getApplicationContext());
        learningController.startTimer(hours);
        if (Prefs.isLogEnabled(getApplicationContext())) {
            eventLogger.addString(timestamp() + ":\nSelf Learning Process Started.\n\n");
        }
    }

    public void stopLearning() {
        learningController.cancelTimer();
        if (Prefs.isLogEnabled(getApplicationContext())) {
            eventLogger.addString(timestamp() + ":\nSelf Learning Process Stopped by User.\n\n");
        }
    }

    /**
     * Removes the foreground notification and stops the periodic check before logging. The
     * learning-stopped line is written only if learning was in progress, and the timer is
     * cancelled before stopSelf.
     */
    public void stopDetection() {
        stopForegroundNotification();
        cancelPeriodicCheck();
        if (Prefs.isLogEnabled(getApplicationContext())) {
            eventLogger.addString(timestamp() + ":\nService Stopped By User\n\n");
        }
        if (learningController.getState() == 1) {
            if (Prefs.isLogEnabled(getApplicationContext())) {
                eventLogger.addString(timestamp() +
                        ":\nSelf Learning Process Stopped\n\n");
            }
        }
        learningController.cancelTimer();
        stopSelf();
    }

    /**
     * stopForeground(true) also removes the notification.
     */
    public void stopForegroundNotification() {
        stopForeground(true);
    }

    /**
     * Rebuilds the foreground notification from the enabled setting; both states open MainActivity
     * when tapped.
     */
    public void updateNotification() {
        Context context = getApplicationContext();
        CharSequence title;
        CharSequence detail;
        CharSequence tooltip;
        int iconReference;
        Intent activityIntent;
        PendingIntent pendingIntent;
        boolean configured = Prefs.isEnabled(getApplicationContext());
        if (configured) {
            // From Lollipop on, the enabled state uses a separate icon resource.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                iconReference = R.drawable.icon_enabled_for_bw_24;
            } else {
                iconReference = R.drawable.icon_24;
            }
            activityIntent = new Intent(context, MainActivity.class);
            tooltip = "Cell Spy Catcher Enabled";
            detail = "Tap to Disable or Configure.";
            title = "Cell Spy Catcher Enabled";
        } else {
            activityIntent = new Intent(context, MainActivity.class);
            tooltip = "Cell Spy Catcher Disabled";
            detail = "Tap to Enable.";
            iconReference = R.drawable.icon_unprotected_24;
            title = "Cell Spy Catcher Disabled";
        }
        pendingIntent = PendingIntent.getActivity(context,
                0,
                activityIntent,
                0);
        // Chooses the builder by platform level: a channel from SDK 26, the legacy getNotification
        // path below SDK 16, and the plain builder in between.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            showNotificationChannel(title, detail, tooltip, iconReference, pendingIntent);
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            showNotificationLegacy(title,  detail, tooltip, iconReference, pendingIntent);
        } else {
            showNotificationBasic(title, detail, tooltip, iconReference, pendingIntent);
        }
    }

    /**
     * Used for SDK 16 up to SDK 25; setPriority exists from SDK 16.
     */
    @SuppressLint("NewApi")
    private void showNotificationBasic(CharSequence title,
                                       CharSequence detail,
                                       CharSequence tooltip,
                                       int iconReference,
                                       PendingIntent pi) {

        Context context = getApplicationContext();
        Notification.Builder builder = new Notification.Builder(context)
                .setContentTitle(title)
                .setContentText(detail)
                .setSmallIcon(iconReference)
                .setContentIntent(pi)
                .setTicker(tooltip)
                .setPriority(Notification.PRIORITY_DEFAULT);
        startForeground(1, builder.build());
    }

    /**
     * The previous player is released before a new one is created. A failed create is ignored.
     */
    private void playAlertSound() {
        // After a failed create the player may be null, and release then throws into this catch.
        try {
            alertPlayer.release();
        } catch (Exception ex) {
            // Do Nothing
        }
        try {
            alertPlayer = MediaPlayer.create(getApplicationContext(), R.raw.scloud);
            alertPlayer.start();
        } catch (Exception ex) {
            // Do Nothing
        }
    }

    /**
     * Prepends the pending network report to the blacklist unless its exact text is already there.
     * Example: blacklist "A" and pending info "B" become "B\n\n;A". Nothing happens while no
     * report is pending.
     */
    public void savePendingInfo() {
        if (pendingInfo == null) {
            return;
        }
        String blackList = Prefs.getBlackList(this);
        if (! blackList.contains(pendingInfo)) {
            Prefs.setBlackList(this, pendingInfo + "\n\n;" + blackList);
        }
    }

    /**
     * Stores the pending network only when learning has finished (state 3) and manual approval is
     * enabled, which is the case where CellScanTask held it back. The return value is true in
     * every case.
     */
    public boolean commitPendingEntry() {
        if (pendingEntry != null) {
            boolean approved = false;
            if (learningController.getState() == 3) {
                approved = Prefs.isManualNetworkApproval(this);
            }
            if (approved) {
                addEntry(pendingEntry);
            }
        }
        return true;
    }

    /**
     * Removes the pending network from the stored list, except when learning has finished and
     * manual approval is on; in that case the entry was never stored.
     */
    public void removePendingEntry() {
        if (pendingEntry != null) {
            boolean remove = true;
            if (learningController.getState() == 3) {
                remove = ! Prefs.isManualNetworkApproval(this);
            }
            if (remove) {
                removeStoredEntry(pendingEntry);
            }
        }
    }

    /**
     * Both toast helpers do nothing when pop-ups are disabled in Prefs.
     */
    public void showBottomToast(CharSequence text) {
        boolean popups = Prefs.isPopupEnabled(getApplicationContext());
        if (! popups) {
            return;
        }
        Toast toast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.BOTTOM, 0, 0);
        toast.show();
    }

    public void showCenterToast(CharSequence text) {
        boolean popups = Prefs.isPopupEnabled(getApplicationContext());
        if (! popups) {
            return;
        }
        Toast toast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Starts the repeating check that drives cell scans. The period from Prefs is in seconds.
     */
    public void startPeriodicCheck(Context context) {
        int period = Prefs.getCheckPeriod(context);
        // A period of 0 means the check is off, so any running schedule is cancelled instead.
        if (period == 0) {
            cancelPeriodicCheck();
            return;
        }
        // The AlarmManager and PendingIntent are kept so that cancelPeriodicCheck has something to
        // cancel; the repeating schedule itself runs on mainHandler.
        am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent("CELL_SPY_CATCHER_CHECK_PERIOD");
        pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, 0);
        // Example: a period of 60 runs periodicRunnable after 60000 ms, and it reschedules itself
        // after that.
        mainHandler.postDelayed(periodicRunnable, period * 1000);
        serviceStarted = true;
        periodicCheckPending = false;
    }

    /**
     * Each step has its own catch: am is null until startPeriodicCheck has run, and cancel then
     * throws without stopping the rest.
     */
    public void cancelPeriodicCheck() {
        try {
            am.cancel(pendingIntent);
        } catch (Exception ex) {
            //Do Nothing
        }
        try {
            mainHandler.removeCallbacks(periodicRunnable);
        } catch (Exception ex) {
            //Do Nothing
        }
        // Clearing this stops scheduleCellCheck from starting scans.
        serviceStarted = false;
    }

    /**
     * Starts a CellScanTask thread, or queues one rerun when a scan is already running. No scan
     * starts without fine location permission or while the periodic check is off.
     */
    private void scheduleCellCheck() {
        // hasLocationPermission also shows a toast and calls stopDetection when permission is
        // missing.
        boolean locationPermitted = hasLocationPermission();
        if (! locationPermitted) {
            return;
        }
        if (! serviceStarted) {
            return;
        }
        // A running scan sees the flag when it ends and posts checkBroadcastRunnable, which comes
        // back here one second later.
        if (cellCheckRunning) {
            cellCheckQueued = true;
        } else {
            cellCheckRunning = true;
            Thread scanner = new Thread(new CellScanTask());
            scanner.start();
        }
    }

    /**
     * Reads the serving cell, builds a comma-separated signature and, when it is new, rates and
     * logs it, stores it and may confirm it with or contribute it to the external database. It
     * also ends an active unknown network once a different one is seen.
     */
    @SuppressLint("NewApi")
    class CellScanTask implements Runnable {
        @Override
        @SuppressLint("MissingPermission")
        public void run() {
            // Set again here because a thread started by other paths must still block parallel
            // scans.
            cellCheckRunning = true;
            // Gives the worker thread a Looper, since showCenterToast can be called from this
            // thread.
            Looper.prepare();
            Context context = getApplicationContext();
            // No scan runs while Prefs says the screen is off; the flag is cleared so that later
            // requests can start a scan.
            boolean screenState = Prefs.isScreenOn(context);
            if (! screenState) {
                cellCheckRunning = false;
                return;
            }
            // When the learning timer has expired, learning completion is logged and the state
            // moves to 3 before the network is rated.
            learningController.checkExpiry();
            if (learningController.isExpired()) {
                if (Prefs.isLogEnabled(context)) {
                    eventLogger.addString(timestamp() + ":\nSelf Learning Process Completed.\n\n");
                }
                learningController.setState(3);
            }
            int simState = telephonyManager.getSimState();
            String simOperatorName = null;
            if (simState != TelephonyManager.SIM_STATE_ABSENT && simState != TelephonyManager.SIM_STATE_UNKNOWN) {
                simOperatorName = telephonyManager.getSimOperatorName();
            }
            String simOperator = telephonyManager.getSimOperator();
            int phoneType = telephonyManager.getPhoneType();
            int networkType = telephonyManager.getNetworkType();
            String networkOperatorName = telephonyManager.getNetworkOperatorName(); // = Carrier
            String networkOperator = telephonyManager.getNetworkOperator(); // = MCC + MNC
            // The operator code is split into MCC, its first three characters, and MNC, the rest;
            // "12345" gives MCC "123" and MNC "45". A string shorter than three characters makes
            // substring throw, and that part becomes "Unknown".
            if (networkOperator != null) {
                try {
                    mcc = networkOperator.substring(0, 3);
                } catch (Exception ex) {
                    mcc = "Unknown";
                }
                try {
                    mnc = networkOperator.substring(3);
                } catch (Exception ex) {
                    mnc = "Unknown";
                }
            } else {
                mcc = "Unknown";
                mnc = "Unknown";
                networkOperator = "Unknown";
            }

            String technology;
            int cid;
            int lac;
            int psc;
            int baseStationId;
            int networkId;
            int systemId;
            CdmaCellLocation cdmaCellLocation = null;

            // Below SDK 26 the legacy getCellLocation API is used. -2 marks values that were not
            // read at all, and -1 marks values the platform reported as unavailable.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                GsmCellLocation gsmCellLocation = null;
                try {
                    // The cast throws when the location is not a GSM location, and the catch then
                    // sets it to null.
                    gsmCellLocation = (GsmCellLocation) telephonyManager.getCellLocation();
                } catch (Exception ex) {
                    gsmCellLocation = null;
                }
                // The technology name comes from the network type, so a GSM location on an LTE
                // data network reads "LTE".
                if (gsmCellLocation != null) {
                    if (networkType == TelephonyManager.NETWORK_TYPE_EDGE) {
                        technology = "GSM";
                    } else if (networkType == TelephonyManager.NETWORK_TYPE_GPRS) {
                        technology = "GSM";
                    } else if (networkType == TelephonyManager.NETWORK_TYPE_UMTS) {
                        technology = "UMTS/WCDMA";
                    } else if (networkType == TelephonyManager.NETWORK_TYPE_HSPAP) {
                        technology = "UMTS/WCDMA";
                    } else if (networkType == TelephonyManager.NETWORK_TYPE_HSDPA) {
                        technology = "UMTS/WCDMA";
                    } else if (networkType == TelephonyManager.NETWORK_TYPE_HSUPA) {
                        technology = "UMTS/WCDMA";
                    } else if (networkType == TelephonyManager.NETWORK_TYPE_HSPA) {
                        technology = "UMTS/WCDMA";
                    } else if (networkType == TelephonyManager.NETWORK_TYPE_LTE) {
                        technology = "LTE";
                    } else {
                        technology = "Unknown";
                    }
                    cid = gsmCellLocation.getCid();
                    lac = gsmCellLocation.getLac();
                    psc = gsmCellLocation.getPsc();
                } else {
                    technology = "Unknown";
                    psc = -2;
                    cid = -2;
                    lac = -2;
                }
                // A CDMA location, if present, overrides the technology chosen above and supplies
                // the base station, network and system ids.
                try {
                    cdmaCellLocation = (CdmaCellLocation) telephonyManager.getCellLocation();
                } catch (Exception ex) {
                    cdmaCellLocation = null;
                }
                if (cdmaCellLocation != null) {
                    if (networkType == TelephonyManager.NETWORK_TYPE_1xRTT) {
                        technology = "CDMA";
                    } else if (networkType == TelephonyManager.NETWORK_TYPE_CDMA) {
                        technology = "CDMA";
                    } else if (networkType == TelephonyManager.NETWORK_TYPE_EHRPD) {
                        technology = "CDMA";
                    } else if (networkType == TelephonyManager.NETWORK_TYPE_EVDO_0) {
                        technology = "CDMA";
                    } else if (networkType == TelephonyManager.NETWORK_TYPE_EVDO_A) {
                        technology = "CDMA";
                    } else if (networkType == TelephonyManager.NETWORK_TYPE_EVDO_B) {
                        technology = "CDMA";
                    } else if (networkType == TelephonyManager.NETWORK_TYPE_LTE) {
                        technology = "LTE";
                    } else {
                        technology = "Unknown";
                    }
                    baseStationId = cdmaCellLocation.getBaseStationId();
                    networkId = cdmaCellLocation.getNetworkId();
                    systemId = cdmaCellLocation.getSystemId();
                } else {
                    baseStationId = -2;
                    networkId = -2;
                    systemId = -2;
                }

            } else {

                // From SDK 26 on, getAllCellInfo is used. Only registered cells are read, and when
                // several are registered the last one in the list wins.
                List<CellInfo> cellInfos;
                boolean success = false;
                try {
                    cellInfos = telephonyManager.getAllCellInfo();
                    success = true;
                } catch (Exception ex) {
                    cellInfos = null;
                }
                // Defaults are set first so that every identifier is -2 when no registered cell of
                // a known kind is found.
                technology = "Unknown";
                lac = -2;
                psc = -2;
                baseStationId = -2;
                networkId = -2;
                systemId = -2;
                cid = -2;
                if (success && (cellInfos != null)) {
                    for (int infoIndex = 0; infoIndex < cellInfos.size(); infoIndex++) {
                        CellInfo cellInfo = cellInfos.get(infoIndex);
                        boolean cellIsRegistered = cellInfo.isRegistered();

                        if (cellInfo instanceof CellInfoGsm) {
                            if (! cellIsRegistered) {
                                continue;
                            }
                            CellIdentityGsm identityGsm = ((CellInfoGsm) cellInfo).getCellIdentity();
                            cid = identityGsm.getCid();
                            // Integer.MAX_VALUE is how CellIdentity reports an unavailable field;
                            // it is stored as -1 so it stays apart from -2, which means never
                            // read.
                            if (cid == Integer.MAX_VALUE) {
                                cid = -1;
                            }
                            lac = identityGsm.getLac();
                            if (lac == Integer.MAX_VALUE) {
                                lac = -1;
                            }
                            technology = "GSM";
                            psc = -1;
                        } else if (cellInfo instanceof CellInfoWcdma) {
                            if (! cellIsRegistered) {
                                continue;
                            }
                            CellIdentityWcdma identityWcdma = ((CellInfoWcdma) cellInfo).getCellIdentity();
                            cid = identityWcdma.getCid();
                            if (cid == Integer.MAX_VALUE) {
                                cid = -1;
                            }
                            lac = identityWcdma.getLac();
                            if (lac == Integer.MAX_VALUE) {
                                lac = -1;
                            }
                            psc = identityWcdma.getPsc();
                            technology = "UMTS/WCDMA";
                        } else if (cellInfo instanceof CellInfoCdma) {
                            if (! cellIsRegistered) {
                                continue;
                            }
                            CellIdentityCdma identityCdma = ((CellInfoCdma) cellInfo).getCellIdentity();
                            baseStationId = identityCdma.getBasestationId();
                            if (baseStationId == Integer.MAX_VALUE) {
                                baseStationId = -1;
                            }
                            networkId = identityCdma.getNetworkId();
                            if (networkId == Integer.MAX_VALUE) {
                                networkId = -1;
                            }
                            systemId = identityCdma.getSystemId();
                            technology = "CDMA";
                            psc = -1;
                        } else if (cellInfo instanceof CellInfoLte) {
                            if (! cellIsRegistered) {
                                continue;
                            }
                            CellIdentityLte identityLte = ((CellInfoLte) cellInfo).getCellIdentity();
                            // For LTE the cell identity and the tracking area code fill the cid
                            // and lac slots.
                            cid = identityLte.getCi();
                            if (cid == Integer.MAX_VALUE) {
                                cid = -1;
                            }
                            lac = identityLte.getTac();
                            if (lac == Integer.MAX_VALUE) {
                                lac = -1;
                            }
                            // The network type is forced to LTE whenever a registered LTE cell is
                            // found, whatever getNetworkType returned.
                            networkType = TelephonyManager.NETWORK_TYPE_LTE;
                            technology = "LTE";
                            psc = -1;
                        }
                    }
                }
            }

            // Counting neighbour cells also records their area codes through rememberLac, which
            // adjustWarningLevel checks later.
            int neighborCells = 0;
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                    && Prefs.isNeighborCellCheckEnabled(getApplicationContext())) {
                neighborCells = countNeighborCells();
            }

            // Thirteen fields: "#", operator, phone type, network type, cid, lac, psc, base
            // station id, network id, system id and three -2 placeholders. Example:
            // "#,12345,1,13,1001,42,-1,-2,-2,-2,-2,-2,-2". The lookup helpers rely on these
            // positions: 4 cid, 5 lac, 7 base station id, 8 network id.
            String networkSignature = "#," +
                networkOperator + "," +
                phoneType + "," +
                networkType + "," +
                cid + "," +
                lac + "," +
                psc + "," +
                baseStationId + "," +
                networkId + "," +
                systemId + "," +
                -2 + "," +
                -2 + "," +
                -2;
            boolean duplicateEntry;
            // With "report all changes" on, only a repeat of the previous signature is a
            // duplicate; otherwise any stored network with identical fields counts as a duplicate
            // too.
            boolean reportAllChanges = Prefs.isReportAllChanges(context);
            if (reportAllChanges) {
                duplicateEntry = lastNetworkSignature.equals(networkSignature);
            } else {
                duplicateEntry = (lastNetworkSignature.equals(networkSignature));
                if (! duplicateEntry) {
                    int index = findMatchingEntryIndex(networkSignature);
                    duplicateEntry = index >= 0;
                }
            }
            // Only a network that is not a duplicate gets rated, logged and stored.
            if (! duplicateEntry) {
                if (technology.equals("GSM")) {
                    CellSpyCatcherService.this.cid = cid;
                    CellSpyCatcherService.this.lac = lac;
                    networkTypeName = networkTypeName(networkType);
                    cellTechnology = "GSM";
                } else if (technology.equals("UMTS/WCDMA")) {
                    CellSpyCatcherService.this.cid = cid;
                    CellSpyCatcherService.this.lac = lac;
                    networkTypeName = networkTypeName(networkType);
                    cellTechnology = "UMTS";
                } else if (technology.equals("CDMA")) {
                    // For CDMA the base station id and network id take the cid and lac slots that
                    // the external database requests use.
                    CellSpyCatcherService.this.cid = baseStationId;
                    CellSpyCatcherService.this.lac = networkId;
                    networkTypeName = networkTypeName(networkType);
                    cellTechnology = "CDMA";
                } else if (technology.equals("LTE")) {
                    // Below SDK 26, LTE reported together with a CDMA location uses the CDMA ids.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && cdmaCellLocation != null) {
                        CellSpyCatcherService.this.cid = baseStationId;
                        CellSpyCatcherService.this.lac = networkId;
                    } else {
                        CellSpyCatcherService.this.cid = cid;
                        CellSpyCatcherService.this.lac = lac;
                    }
                    networkTypeName = networkTypeName(networkType);
                    cellTechnology = "LTE";
                } else {
                    // Unknown technology leaves negative ids, which later block both database
                    // confirmation and contribution.
                    CellSpyCatcherService.this.cid = -2;
                    CellSpyCatcherService.this.lac = -2;
                    networkTypeName = networkTypeName(networkType);
                    cellTechnology = "Unknown";
                }
                boolean unknownNetwork;
                int reportLevel;
                // Before learning has finished every new network is accepted with level 0.
                // Afterwards each one is checked against the external database when possible.
                if (learningController.getState() == 3) {
                    if (hasInternet()) {
                        String reason;
                        boolean cannotConfirm;
                        // Without database consent the network is neither confirmed nor marked
                        // unknown. Missing or negative MCC, MNC, cid or lac marks it unknown at
                        // level LOW without a query.
                        if (! Prefs.isOpenCellIdDatabaseAgreed(context)) {
                            reason = "Missing Permission.";
                            cannotConfirm = true;
                            unknownNetwork = false;
                            reportLevel = 0;
                        } else if (mcc == null || mcc.equals("Unknown") ||
                                mnc == null || mnc.equals("Unknown") ||
                                CellSpyCatcherService.this.cid < 0 || CellSpyCatcherService.this.lac < 0) {
                            reason = "Bad Network Data.";
                            cannotConfirm = true;
                            unknownNetwork = true;
                            reportLevel = 1;
                        } else {
                            reason = "";
                            cannotConfirm = false;
                            unknownNetwork = false;
                            reportLevel = 0;
                        }
                        // A network the database does not confirm becomes unknown at level 1; a
                        // confirmed one keeps level 0.
                        if (! cannotConfirm) {
                            if (! confirmNetworkWithDatabase()) {
                                if (Prefs.isLogEnabled(context)) {
                                    eventLogger.addString(timestamp() +
                                            ":\nNew Network Unconfirmed by External Database\n\n");
                                }
                                unknownNetwork = true;
                                reportLevel = 1;
                            } else {
                                if (Prefs.isLogEnabled(context)) {
                                    eventLogger.addString(timestamp() +
                                            ":\nNew Network Found on External Database\n\n");
                                }
                                reportLevel = 0;
                            }
                        } else if (Prefs.isLogEnabled(context)) {
                            eventLogger.addString(timestamp() +
                                    ":\nExternal Database Confirmation Request NOT Sent due to " +
                                    reason + "\n\n");
                        }
                    } else {
                        // Without internet access no query is made, and the network is treated as
                        // unknown at level 1.
                        if (Prefs.isLogEnabled(context)) {
                            eventLogger.addString(timestamp() +
                                    ":\nExternal Database Confirmation Request NOT Sent due to Missing Internet Access.\n\n");
                        }
                        reportLevel = 1;
                        unknownNetwork = true;
                    }
                } else {
                    reportLevel = 0;
                    unknownNetwork = false;
                }
                String viewerText;
                String networkReport;
                String caveat;
                boolean warningSuppressed;
                // During learning (state 1) the new-network entries are logged only when learning
                // logging is also enabled.
                boolean doLog = Prefs.isLogEnabled(context) &&
                        ((learningController.getState() != 1)
                                || (Prefs.isLearningLogEnabled(context)));
                // The first report line marks the network as unknown only after learning has
                // finished.
                if (learningController.getState() == 3 &&
                        unknownNetwork) {
                    caveat = "UNKNOWN Network Found: <--!!--\n";
                } else {
                    caveat = "New Network Found: <------\n";
                }
                viewerText = caveat;
                if (networkOperatorName != null) {
                    networkReport = "Network Operator Name: " + networkOperatorName;
                    networkReport = viewerText + networkReport;
                } else {
                    networkReport = "Network Operator Name: Unknown";
                    networkReport = viewerText + networkReport;
                }
                viewerText = networkReport + "\n";
                if (networkOperator != null) {
                    networkReport = "Network Operator (MCC+MNC): " + networkOperator;
                    networkReport = viewerText + networkReport;
                } else {
                    networkReport = "Network Operator (MCC+MNC): Unknown";
                    networkReport = viewerText + networkReport;
                }
                viewerText = networkReport + "\n";
                networkReport = "Phone  (Voice) Type: " + phoneTypeName(phoneType);
                networkReport = viewerText + networkReport;
                viewerText = networkReport + "\n";
                networkReport = "Network (Data) Type: " + networkTypeName(networkType);
                networkReport = viewerText + networkReport;
                viewerText = networkReport + "\n";
                networkReport = "Cell Id Type (Technology) : " + technology;
                networkReport = viewerText + networkReport;
                viewerText = networkReport + "\n";
                // A cid other than -2 means a GSM, UMTS or LTE cell was read; the CDMA branch
                // below handles base station ids.
                if (cid != -2) {
                    networkReport = "CID: " + cid;
                    networkReport = viewerText + networkReport;
                    networkReport = networkReport + ", LAC: " + lac;
                    networkReport = networkReport + ", PSC: " + psc;
                    // The LAC rules run only for an unknown network after learning, and only once
                    // a previous LAC is known (lastLac of 0 or more).
                    if (unknownNetwork && learningController.getState() == 3) {
                        warningSuppressed = false;
                        if (lastLac >= 0) {
                            if (lac != lastLac) {
                                // The same cid stored under a different LAC gives HIGH (3). An LAC
                                // that appears in a stored network gives MEDIUM (2). An LAC never
                                // stored gives HIGH (3). An unchanged LAC with suppression enabled
                                // suppresses the warning instead.
                                if (isLacChangedForCell(cid, lac)) {
                                    networkReport += "\n(DUPLICATE CELL!)";
                                    reportLevel = 3;
                                } else if (hasLacEntry(lac)) {
                                    networkReport += "\n(LAC was Changed!)";
                                    reportLevel = 2;
                                } else {
                                    networkReport += "\n(LAC NEVER SEEN BEFORE!)";
                                    reportLevel = 3;
                                }
                            } else if (Prefs.isWarningSuppressionEnabled(context)) {
                                networkReport += "\n(Warning Suppressed)";
                                warningSuppressed = true;
                            }
                        }
                        // With suppression enabled, a level-1 warning is suppressed even when the
                        // LAC was not compared.
                        if (Prefs.isWarningSuppressionEnabled(context)
                                && (reportLevel == 1) && (! warningSuppressed)) {
                            networkReport += "\n(Warning Suppressed)";
                            warningSuppressed = true;
                        }
                        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) &&
                                Prefs.isNeighborCellCheckEnabled(getApplicationContext())) {
                            // Neighbour adjustment runs only once more than 30 characters of LACs
                            // are stored, so the first few scans are rated without it.
                            boolean lacsStored = Prefs.getStoredLacs(context).length() > 30;
                            if (lacsStored) {
                                // The level moves down by one when the LAC is stored or neighbour
                                // cells are seen, otherwise up by one, and is kept within 1 to 4.
                                // Example: HIGH (3) with no neighbours and an unstored LAC becomes
                                // VERY HIGH (4).
                                reportLevel = adjustWarningLevel(reportLevel,
                                        neighborCells,
                                        cid,
                                        lac);
                                // A warning raised above 1 by the adjustment is no longer
                                // suppressed, so its marker is removed from the report.
                                if (warningSuppressed && reportLevel > 1) {
                                    networkReport =
                                            networkReport.replace(
                                                    "\n(Warning Suppressed)",
                                                    "");
                                    warningSuppressed = false;
                                }
                            }
                            if (Prefs.isWarningSuppressionEnabled(context)
                                    && (reportLevel == 1) && (! warningSuppressed)) {
                                // The marker is added only when absent, and not after a "was
                                // Changed!" note, although the warning is still treated as
                                // suppressed.
                                if (! networkReport.contains("Warning Suppressed") &&
                                        ! networkReport.contains("was Changed!")) {
                                    networkReport += "\n(Warning Suppressed)";
                                }
                                warningSuppressed = true;
                            }
                        }
                    } else {
                        warningSuppressed = false;
                    }
                } else if (baseStationId != -2) {
                    // CDMA counterpart of the LAC rules above, using the base station id and
                    // network id fields.
                    networkReport = "BID: " + baseStationId;
                    networkReport = viewerText + networkReport;
                    networkReport = networkReport + ", NID: " + networkId;
                    networkReport = networkReport + ", SID: " + systemId;
                    if (unknownNetwork && learningController.getState() == 3) {
                        warningSuppressed = false;
                        // Same rules as the LAC comparison: a base station stored under a
                        // different NID gives HIGH, a stored NID gives MEDIUM, a new NID gives
                        // HIGH, and an unchanged NID with suppression enabled suppresses the
                        // warning.
                        if (lastNid >= 0) {
                            if (lastNid != networkId) {
                                if (isBaseStationNidChanged(baseStationId, networkId)) {
                                    networkReport += "\n(DUPLICATE CELL!)";
                                    reportLevel = 3;
                                } else if (hasNidEntry(networkId)) {
                                    networkReport += "\n(NID was Changed!)";
                                    reportLevel = 2;
                                } else {
                                    networkReport += "\n(NID NEVER SEEN BEFORE!)";
                                    reportLevel = 3;
                                }
                            } else if (Prefs.isWarningSuppressionEnabled(context)) {
                                networkReport += "\n(Warning Suppressed)";
                                warningSuppressed = true;
                            }
                        }
                        if (Prefs.isWarningSuppressionEnabled(context)
                                && (reportLevel == 1) && (! warningSuppressed)) {
                            networkReport += "\n(Warning Suppressed)";
                            warningSuppressed = true;
                        }
                        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) &&
                                Prefs.isNeighborCellCheckEnabled(getApplicationContext())) {
                            boolean lacsStored = Prefs.getStoredLacs(context).length() > 30;
                            if (lacsStored) {
                                reportLevel = adjustWarningLevel(reportLevel,
                                        neighborCells,
                                        baseStationId,
                                        networkId);
                                if (warningSuppressed && reportLevel > 1) {
                                    networkReport =
                                            networkReport.replace(
                                                    "\n(Warning Suppressed)",
                                                    "");
                                    warningSuppressed = false;
                                }
                            }
                            if (Prefs.isWarningSuppressionEnabled(context)
                                    && (reportLevel == 1) && (! warningSuppressed)) {
                                if (! networkReport.contains("Warning Suppressed") &&
                                        ! networkReport.contains("was Changed!")) {
                                    networkReport += "\n(Warning Suppressed)";
                                }
                                warningSuppressed = true;
                            }
                        }
                    } else {
                        warningSuppressed = false;
                    }
                } else {
                    // No identifiers were read. Only the level-1 suppression rule applies here.
                    networkReport = "CID: Unknown";
                    networkReport = viewerText + networkReport;
                    networkReport = networkReport + ", NID: Unknown";
                    networkReport = networkReport + ", SID: Unknown";
                    if (Prefs.isWarningSuppressionEnabled(context) && reportLevel == 1) {
                        if (! networkReport.contains("Warning Suppressed") &&
                                ! networkReport.contains("was Changed!")) {
                            networkReport += "\n(Warning Suppressed)";
                        }
                        warningSuppressed = true;
                    } else {
                        warningSuppressed = false;
                    }
                }
                // Levels map to labels 0 N.A., 1 LOW, 2 MEDIUM, 3 HIGH and 4 VERY HIGH; any other
                // value prints "???".
                String levelLabel;
                if (reportLevel == 0) {
                    levelLabel = "N.A.";
                } else if (reportLevel == 1) {
                    levelLabel = "LOW";
                } else if (reportLevel == 2) {
                    levelLabel = "MEDIUM";
                } else if (reportLevel == 3) {
                    levelLabel = "HIGH";
                } else if (reportLevel == 4) {
                    levelLabel = "VERY HIGH";
                } else {
                    levelLabel = "???";
                }
                if (doLog) {
                    // A new network means the previously active unknown network is gone; it is
                    // logged as ended, its stored entry may be purged, and its duration is written
                    // into the history.
                    if (unknownNetworkActive) {
                        boolean logEnabled = Prefs.isLogEnabled(context);
                        if (unknownNetwork) {
                            if (logEnabled) {
                                eventLogger.addString(timestamp() +
                                        ":\nPrevious Unknown Network No Longer Detected. <------\n\n");
                            }
                        } else if (logEnabled) {
                            eventLogger.addString(timestamp() +
                                    ":\nPrevious Network No Longer Detected. <------\n\n");
                        }
                        unknownNetworkActive = false;
                        // purgeStaleEntry removes the entry only when it counts as incomplete.
                        purgeStaleEntry(unknownNetworkKey);
                        // Runs before this scan can set a new detectionStartTime, so the duration
                        // measured belongs to the network that just ended.
                        updateDuration();
                    }
                    if (reportLevel == 0) {
                        if (Prefs.isLogEnabled(context)) {
                            eventLogger.addString(timestamp() + ":\n" + networkReport + "\n\n");
                        }
                    } else {
                        if (Prefs.isLogEnabled(context)) {
                            eventLogger.addString(timestamp() +
                                    ":\n" +
                                    networkReport +
                                    "\nWarning Level: " +
                                    levelLabel +
                                    "\n\n");
                        }
                    }
                }
                int learningState = learningController.getState();
                boolean awaitApproval = false;
                // Stored only once the LAC/NID rules above have compared it with the networks stored
                // before. After learning (state 3) with manual approval on, a new network is not
                // stored here; commitPendingEntry stores it once the user approves.
                if (learningState == 3) {
                    awaitApproval = Prefs.isManualNetworkApproval(context);
                }
                if (! awaitApproval) {
                    addEntry(networkSignature);
                }
                // History is prepended, newest first, with the same report text that the event log
                // received.
                String priorData = Prefs.getHistory(context);
                lastLogEntry = timestamp() + ":\n" + networkReport;
                if (reportLevel == 0) {
                    Prefs.setHistory(context, lastLogEntry + "\n\n" + priorData);
                } else {
                    // Warned entries carry an empty "Approx Duration: " line; updateDuration later
                    // fills in the first such line in the history, which is the newest one.
                    Prefs.setHistory(context, lastLogEntry + "\nWarning Level: " +
                            levelLabel +
                            "\nApprox Duration: \n\n" + priorData);
                }
                // Alerts are raised only after learning and only for an unknown network. In both
                // the suppressed and unsuppressed cases the network becomes the active unknown
                // network so its end can be detected.
                if (learningController.getState() == 3) {
                    if (unknownNetwork) {
                        // An unsuppressed warning plays the sound and, if enabled, saves the
                        // signature, report and level as pending and opens the app so the user can
                        // approve or reject it.
                        if (! warningSuppressed) {
                            if (Prefs.isWarningSoundEnabled(context)) {
                                playAlertSound();
                            }
                            if (Prefs.isOpenAppOnWarning(context)) {
                                pendingWarningLevel = reportLevel;
                                pendingEntry = networkSignature;
                                pendingInfo = lastLogEntry;
                                mainHandler.post(openAppRunnable);
                            }
                            unknownNetworkActive = true;
                            unknownNetworkKey = networkSignature;
                        } else {
                            // A suppressed warning only shows a toast when status toasts are
                            // enabled.
                            if (Prefs.isStatusToastEnabled(context)) {
                                showCenterToast("Cell Spy Catcher:\nUnknown Network Detected.\nWarning Suppressed.\n" +
                                        "(No Change In LAC/NID)");
                            }
                            unknownNetworkActive = true;
                            unknownNetworkKey = networkSignature;
                        }
                    }
                    // Timing starts, or restarts, each time a new network is handled while an
                    // unknown network is active.
                    if (unknownNetworkActive) {
                        detectionStartTime = Calendar.getInstance().getTimeInMillis();
                    }
                }
                // A contribution is sent only with internet access and database consent, with
                // complete data including a known network type name, and with a level below
                // MEDIUM. Otherwise the log records the first reason that applies.
                boolean skipContribution = true;
                if (!hasInternet()) {
                    caveat = "No Internet Access.";
                } else if (! Prefs.isOpenCellIdDatabaseAgreed(context)) {
                    caveat = "Missing Permission.";
                } else if (mcc != null && ! mcc.equals("Unknown") &&
                        mnc != null && ! mnc.equals("Unknown") &&
                        CellSpyCatcherService.this.cid >= 0 && CellSpyCatcherService.this.lac >= 0 &&
                        networkTypeName != null && ! networkTypeName.equals("Unknown")) {
                    if (reportLevel >= 2) {
                        caveat = "Warning Level MEDIUM or HIGHer.";
                    } else {
                        caveat = "";
                        skipContribution = false;
                    }
                } else {
                    caveat = "Bad Network Data.";
                }
                // Reached only for networks that are not duplicates, so the same cell is not
                // contributed again on every scan.
                if (! skipContribution) {
                    contributeToDatabase();
                } else {
                    if (Prefs.isLogEnabled(context)) {
                        eventLogger.addString(timestamp() +
                                ":\nContribution to External Database NOT Sent due to " +
                                caveat + "\n\n");
                    }
                }
            }
            else {
                // A duplicate that differs from the active unknown network still ends that
                // network; a repeat of the same signature keeps it active.
                if (unknownNetworkActive) {
                    if (! unknownNetworkKey.equals(networkSignature)) {
                        unknownNetworkActive = false;
                        if (Prefs.isLogEnabled(context)) {
                            eventLogger.addString(timestamp() +
                                    ":\nUnknown Network No Longer Detected. <------\n\n");
                        }
                        purgeStaleEntry(unknownNetworkKey);
                        updateDuration();
                    }
                }
            }
            // Recorded on every scan, duplicate or not, so that the next scan compares against the
            // latest reading.
            lastNetworkSignature = networkSignature;
            // Only values actually read are kept, so a scan that read nothing does not erase the
            // previous LAC or NID.
            if (lac != -2) {
                lastLac = lac;
            }
            if (networkId != -2) {
                lastNid = networkId;
            }
            // A check requested during this scan is run as a broadcast one second later rather
            // than recursively on this thread.
            if (cellCheckQueued) {
                cellCheckQueued = false;
                mainHandler.postDelayed(checkBroadcastRunnable, 1000);
            }
            // Cleared last so that scheduleCellCheck cannot start another scan before this one is
            // done.
            cellCheckRunning = false;
        }
    }

    /**
     * Writes the time since detectionStartTime into the newest history entry's "Approx Duration: "
     * line and resets the timer. A short enough duration also plays the alert sound.
     */
    private void updateDuration() {
        if (detectionStartTime == 0) {
            return;
        }
        Context context = getApplicationContext();
        String newData;
        long millis = Calendar.getInstance().getTimeInMillis() - detectionStartTime;
        int seconds = (int) millis / 1000;
        // Up to 120 s the value is shown in seconds, up to 2 hours in minutes rounded to the
        // nearest, beyond that in hours rounded to the nearest. Examples: 90 s gives "90 sec", 600
        // s gives (600+30)/60 = 10 min, and 9000 s gives (9000+1800)/3600 = 3 hrs.
        if (seconds <= 120) {
            newData = "Approx Duration: " + seconds + " sec";
        } else {
            if (seconds <= 2 * 60 * 60) {
                int minutes = (seconds + 30) / 60;
                newData = "Approx Duration: " + minutes + " min";
            } else {
                int hours = (seconds + 30 * 60) / (60 * 60) ;
                newData = "Approx Duration: " + hours + " hrs";
            }
        }
        // replaceFirst fills only the first placeholder; because history is prepended, that is the
        // newest warned entry.
        try {
            Prefs.setHistory(context,
                    Prefs.getHistory(context).replaceFirst("Approx Duration: ",
                            newData));
        } catch (Exception ex) {
            // Do Nothing
        }
        // Reset before the sound check so that a second call does nothing until timing starts
        // again.
        detectionStartTime = 0;
        // A limit of 1000 or more turns the short-duration alert off; otherwise a network seen for
        // at most that many seconds plays the sound.
        int maxDuration = Prefs.getShortDurationLimit(context);
        if (maxDuration < 1000) {
            if (seconds <= maxDuration) {
                boolean snd = Prefs.isWarningSoundEnabled(context);
                if (snd) {
                    playAlertSound();
                }
            }
        }
    }

    /**
     * Known networks are one string of signatures each followed by ";", newest first; the lookups
     * that scan only the first 50 or 100 entries therefore see the most recent ones.
     */
    private void addEntry(String networkData) {
        String priorData = Prefs.getKnownNetworks(this);
        Prefs.setKnownNetworks(this, networkData + ";" + priorData);
    }

    /**
     * Removes a stored signature only when it counts as incomplete: an operator field shorter than
     * two characters, and either the purge-incomplete setting on or the cid, base station id and
     * field 10 all "-2". Signatures not starting with "#", or with too few fields, are left alone.
     */
    private void purgeStaleEntry(String networkData) {
        String[] fields = networkData.split(",");
        boolean failed = false;
        boolean incomplete = false;

        try {
            if (! fields[0].equals("#")) {
                return;
            }
            String f1 = fields[1];
            String f4 = fields[4];
            String f7 = fields[7];
            String f10 = fields[10];

            // In signatures built by CellScanTask field 10 is the literal -2, so the nested test
            // depends on cid and base station id.
            if (f1.length() < 2) {
                if (Prefs.isPurgeIncompleteEntries(this)) {
                    incomplete = true;
                } else {
                    if (f4.equals("-2")) {
                        if (f7.equals("-2")) {
                            if (f10.equals("-2")) {
                                incomplete = true;
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            incomplete = false;
            failed = true;
        }
        if (failed) {
            return;
        }
        if (incomplete) {
            removeStoredEntry(networkData);
        }
    }

    /**
     * Synchronized so that read-modify-write cycles on the stored list from different threads do
     * not interleave.
     */
    private synchronized void removeStoredEntry(String networkData) {
        String priorData = Prefs.getKnownNetworks(this);

        String newSequence = null;
        boolean failed = false;
        // replace removes every occurrence of the signature followed by ";", not just the first.
        if (priorData.contains(networkData)) {
            try {
                newSequence = priorData.replace(networkData + ";", "");
            } catch (Exception ex) {
                failed = true;
            }
            if (! failed) {
                if (newSequence != null) {
                    Prefs.setKnownNetworks(this, newSequence);
                }
            }
        }
    }

    /**
     * Returns the index in the stored list of a signature whose fields all equal those of
     * networkData, or -1. A stored string shorter than 5 characters is treated as empty.
     */
    private int findMatchingEntryIndex(String networkData) {
        String knownNetworks = Prefs.getKnownNetworks(this);
        if (knownNetworks.length() >= 5) {
            String[] individualNetworks = knownNetworks.split(";");
            String[] lookupFields = networkData.split(",");
            for (int ix = 0; ix < individualNetworks.length; ix++) {
                String[] currentFields = individualNetworks[ix].split(",");
                // Entries with a different field count can never match.
                if (currentFields.length == lookupFields.length) {
                    boolean same = true;
                    for (int fx = 0; fx < currentFields.length; fx++) {
                        if (! currentFields[fx].equals(lookupFields[fx])) {
                            same = false;
                            break;
                        }
                    }
                    if (same) {
                        return ix;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Tests whether the decimal text of lac occurs anywhere in the stored comma-separated LAC
     * string.
     */
    private boolean isLacStored(int lac) {
        String storedLacs = Prefs.getStoredLacs(this);
        String lookupLac = Integer.toString(lac);

        if (storedLacs.contains(lookupLac)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Prepends a LAC that is not already found, so trimStoredLacs later drops the oldest values.
     */
    private void rememberLac(int lac) {
        String storedLacs = Prefs.getStoredLacs(this);
        String lookupLac = Integer.toString(lac);
        if (! storedLacs.contains(lookupLac)) {
            Prefs.setStoredLacs(this, lookupLac + "," + storedLacs);
        }
    }

    /**
     * Reports whether any of the 50 most recent stored networks has this LAC in field 5. A lac of
     * -2 counts as found, so an unread LAC is never reported as never seen.
     */
    private boolean hasLacEntry(int lac) {
        String knownNetworks;
        if (lac == -2) {
            return true;
        }
        knownNetworks = Prefs.getKnownNetworks(this);
        if (knownNetworks.length() < 5) {
            return false;
        }
        String[] individualNetworks = knownNetworks.split(";");
        int indexRange = individualNetworks.length;
        if (indexRange > 50) {
            indexRange = 50;
        }
        String lookupLac = Integer.toString(lac);
        boolean found = false;
        for (int ix = 0; ix < indexRange; ix++) {
            String[] currentFields = individualNetworks[ix].split(",");
            if (currentFields[5].equals(lookupLac)) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * CDMA counterpart of hasLacEntry, using the network id in field 8; -2 counts as found.
     */
    private boolean hasNidEntry(int nid) {
        String knownNetworks;
        if (nid == -2) {
            return true;
        }
        knownNetworks = Prefs.getKnownNetworks(this);
        if (knownNetworks.length() < 5) {
            return false;
        }
        String[] individualNetworks = knownNetworks.split(";");
        int indexRange = individualNetworks.length;
        if (indexRange > 50) {
            indexRange = 50;
        }
        String lookupNid = Integer.toString(nid);
        boolean found = false;
        for (int ix = 0; ix < indexRange; ix++) {
            String[] currentFields = individualNetworks[ix].split(",");
            if (currentFields[8].equals(lookupNid)) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Looks for the most recent stored network, among the first 100, with this cell id in field 4,
     * and reports whether its LAC in field 5 differs. A cell not stored, or an unread LAC, gives
     * false.
     */
    private boolean isLacChangedForCell(int cid, int lac) {
        String knownNetworks;
        if (lac == -2) {
            return false;
        }
        knownNetworks = Prefs.getKnownNetworks(this);
        if (knownNetworks.length() < 5) {
            return false;
        }
        String[] individualNetworks = knownNetworks.split(";");
        int indexRange = individualNetworks.length;
        if (indexRange > 100) {
            indexRange = 100;
        }
        String lookupCid = Integer.toString(cid);
        String lookupLac = Integer.toString(lac);
        boolean changed = false;
        for (int ix = 0; ix < indexRange; ix++) {
            String[] currentFields = individualNetworks[ix].split(",");
            if (currentFields[4].equals(lookupCid)) {
                changed = ! currentFields[5].equals(lookupLac);
                break;
            }
        }
        return changed;
    }

    /**
     * CDMA counterpart of isLacChangedForCell: base station id in field 7, network id in field 8.
     */
    private boolean isBaseStationNidChanged(int baseStationId, int nid) {
        String knownNetworks;
        if (nid == -2) {
            return false;
        }
        knownNetworks = Prefs.getKnownNetworks(this);
        if (knownNetworks.length() < 5) {
            return false;
        }
        String[] individualNetworks = knownNetworks.split(";");
        int indexRange = individualNetworks.length;
        if (indexRange > 100) {
            indexRange = 100;
        }
        String lookupBaseStationId = Integer.toString(baseStationId);
        String lookupNid = Integer.toString(nid);
        boolean changed = false;
        for (int ix = 0; ix < indexRange; ix++) {
            String[] currentFields = individualNetworks[ix].split(",");
            if (currentFields[7].equals(lookupBaseStationId)) {
                changed = ! currentFields[8].equals(lookupNid);
                break;
            }
        }
        return changed;
    }

    private boolean hasInternet() {
        Context context = getApplicationContext();
        ConnectivityManager ci = (ConnectivityManager)context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        // A network that is still connecting also counts as internet access.
        return ci != null && ci.getActiveNetworkInfo() != null && ci.getActiveNetworkInfo()
                .isConnectedOrConnecting();
    }

    /**
     * Lowers the level by one when the LAC is stored or at least one neighbour cell was seen,
     * raises it otherwise, and clamps the result to 1..4. Example: level 1 with neighbours drops
     * to 0 and is raised back to 1.
     */
    private int adjustWarningLevel(int level, int cellCount, int cellId, int lac) {
        trimStoredLacs();
        boolean lacStored = isLacStored(lac);
        if ((lacStored) || (cellCount > 0)) {
            level --;
        } else if ((! lacStored) && (cellCount == 0)) {
            level ++;
        }
        if (level < 1) {
            level = 1;
        }
        if (level > 4) {
            level = 4;
        }
        return level;
    }

    /**
     * Keeps the stored LAC list bounded. A list longer than 62 characters is cut to its first 60
     * and then back to its last comma. Example: eleven 5-digit LACs take 66 characters and are cut
     * to the newest ten.
     */
    private void trimStoredLacs() {
        String storedLacs = Prefs.getStoredLacs(this);
        String trimmed = null;
        if (storedLacs.length() > 62) {
            try {
                trimmed = storedLacs.substring(0, 60);
                // With no comma in the first 60 characters, lastIndexOf returns -1 and the list
                // becomes empty.
                trimmed = trimmed.substring(0, trimmed.lastIndexOf(",") + 1);
            } catch (Exception ex) {
                // Do Nothing
            }
        }
        if (trimmed != null) {
            Prefs.setStoredLacs(this, trimmed);
        }
    }

    /**
     * Counts unregistered cells with a positive id and records their positive area codes in the
     * stored LAC list; returns 0 without coarse location permission or when cell info cannot be
     * read.
     */
    @SuppressLint("NewApi")
    private int countNeighborCells() {
        int contactedCells  = 0;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) {
            return contactedCells;
        }

        List<CellInfo> cellInfos = null;
        boolean success = false;
        try {
            cellInfos = telephonyManager.getAllCellInfo();
            success = true;
        } catch (Exception ex) {
            cellInfos = null;
        }
        if (success && (cellInfos != null)) {
            for (int infoIndex = 0; infoIndex < cellInfos.size(); infoIndex++) {
                CellInfo cellInfo = cellInfos.get(infoIndex);
                boolean cellIsRegistered = cellInfo.isRegistered();
                // Only neighbouring (unregistered) cells are counted
                if (cellInfo instanceof CellInfoGsm) {
                    if (! cellIsRegistered) {
                        CellIdentityGsm identityGsm = ((CellInfoGsm) cellInfo).getCellIdentity();
                        int cid = identityGsm.getCid();
                        if (cid == Integer.MAX_VALUE) {
                            cid = -1;
                        }
                        if (cid > 0) {
                            contactedCells++;
                        }
                        int lac = identityGsm.getLac();
                        if (lac == Integer.MAX_VALUE) {
                            lac = -1;
                        }
                        if (lac > 0) {
                            rememberLac(lac);
                        }
                    }
                } else if (cellInfo instanceof CellInfoWcdma) {
                    if (! cellIsRegistered) {
                        CellIdentityWcdma identityWcdma = ((CellInfoWcdma) cellInfo).getCellIdentity();
                        int cid = identityWcdma.getCid();
                        if (cid == Integer.MAX_VALUE) {
                            cid = -1;
                        }
                        if (cid > 0) {
                            contactedCells++;
                        }
                        int lac = identityWcdma.getLac();
                        if (lac == Integer.MAX_VALUE) {
                            lac = -1;
                        }
                        if (lac > 0) {
                            rememberLac(lac);
                        }
                    }
                } else if (cellInfo instanceof CellInfoCdma) {
                    if (! cellIsRegistered) {
                        CellIdentityCdma identityCdma = ((CellInfoCdma) cellInfo).getCellIdentity();
                        int baseStationId = identityCdma.getBasestationId();
                        if (baseStationId == Integer.MAX_VALUE) {
                            baseStationId = -1;
                        }
                        if (baseStationId > 0) {
                            contactedCells++;
                        }
                        int nid = identityCdma.getNetworkId();
                        if (nid == Integer.MAX_VALUE) {
                            nid = -1;
                        }
                        // A CDMA neighbour's network id is stored in the same list as LACs, so the
                        // later lookups do not tell them apart.
                        if (nid > 0) {
                            rememberLac(nid);
                        }
                    }
                } else if (cellInfo instanceof CellInfoLte) {
                    if (! cellIsRegistered) {
                        CellIdentityLte identityLte = ((CellInfoLte) cellInfo).getCellIdentity();
                        int cid = identityLte.getCi();
                        if (cid == Integer.MAX_VALUE) {
                            cid = -1;
                        }
                        if (cid > 0) {
                            contactedCells++;
                        }
                        int lac = identityLte.getTac();
                        if (lac == Integer.MAX_VALUE) {
                            lac = -1;
                        }
                        if (lac > 0) {
                            rememberLac(lac);
                        }
                    }
                }
            }
        }
        return contactedCells;
    }

    /**
     * Sends the current network with the best recent location to the external database; without a
     * usable location nothing is sent and the reason is logged.
     */
    private void contributeToDatabase() {
        if (contributing) {
            return;
        }
        boolean success = true;
        contributing = true;

        // fetchLastLocation may start a location detection scan through markLocationSource as a
        // side effect.
        boolean locationGood = fetchLastLocation();
        if (locationGood) {
            contribLatitude = locationLatitude;
            contribLongitude = locationLongitude;
            contribAccuracy = locationAccuracy;

            CellRequest request = new CellRequest("YOUR_OPENCELLID_API_KEY", 1);

            request.setLatitude(contribLatitude);
            request.setLongitude(contribLongitude);
            request.setMcc(mcc);
            request.setMnc(mnc);
            request.setLac(lac);
            request.setCellId(cid);
            request.setRating(contribAccuracy);
            String actionCode;
            // Two network type names are rewritten to the spelling used for the request; every
            // other name is sent unchanged.
            if (networkTypeName.equals("EHRPD")) {
                actionCode = "eHRPD";
            } else if (networkTypeName.equals("HSPAP")) {
                actionCode = "HSPA+";
            } else {
                actionCode = networkTypeName;
            }
            request.setAction(actionCode);
            try {
                request.fetch();
            } catch (Exception ex) {
                success = false;
            }

            // The request and response are written to the debug log only when both status toasts
            // and the warning sound are off.
            if (! Prefs.isStatusToastEnabled(this)) {
                if (! Prefs.isWarningSoundEnabled(this)) {
                    String debugResult = String.valueOf((int) contribAccuracy);
                    Log.d("CellSpyCatcher", "OpenCellId Message Sent:      " + request.getUrl());
                    Log.d("CellSpyCatcher", "OpenCellId Response Received: " + request.response);
                    Log.d("CellSpyCatcher", contribLatitude + "," +
                            contribLongitude + "," +
                            mcc + "," +
                            mnc + "," +
                            lac + "," +
                            cid + "," +
                            debugResult + "," +
                            actionCode);
                }
            }
            // A contribution counts as successful when fetch did not throw and isValid() reports
            // true.
            if (success && request.isValid()) {
                // A failed or rejected contribution writes nothing to the event log.
                boolean logSuccessfulContributions = Prefs.isLogEnabled(getApplicationContext());
                if (logSuccessfulContributions) {
                    eventLogger.addString(timestamp() +
                            ":\nSuccessfully Contributed to External Database.\n\n");
                }
            }
        } else {
            boolean logFailedContributions = Prefs.isLogEnabled(getApplicationContext());
            if (logFailedContributions) {
                String failureCaveat = "Unavailable Location.";
                eventLogger.addString(timestamp() +
                        ":\nContribution to External Database NOT Sent due to " +
                        failureCaveat + "\n\n");
            }
        }
        contributing = false;
    }

    /**
     * The network counts as confirmed only when fetch completes without throwing and isValid()
     * reports true. Any exception means unconfirmed.
     */
    private boolean confirmNetworkWithDatabase() {
        // Uses the mcc, mnc, cid, lac and cellTechnology fields that CellScanTask set just before
        // calling this method.
        CellRequest request = new CellRequest("YOUR_OPENCELLID_API_KEY", 2);
        request.setMcc(mcc);
        request.setMnc(mnc);
        request.setCellId(cid);
        request.setLac(lac);
        request.setRadio(cellTechnology);
        boolean success = false;
        try {
            request.fetch();
            success = true;
        } catch (Exception ex) {
            // Do Nothing
        }
        return success && request.isValid();
    }

    /**
     * Maps a TelephonyManager network type constant to a display name. The UNKNOWN constant gives
     * "UNKNOWN", while values not listed give "Unknown".
     */
    private String networkTypeName(int networkTypeCode) {
        if (networkTypeCode == TelephonyManager.NETWORK_TYPE_1xRTT) {
            return "1xRTT";
        } else if (networkTypeCode == TelephonyManager.NETWORK_TYPE_CDMA) {
            return "CDMA";
        } else if (networkTypeCode == TelephonyManager.NETWORK_TYPE_EDGE) {
            return "EDGE";
        } else if (networkTypeCode == TelephonyManager.NETWORK_TYPE_EHRPD) {
            return "EHRPD";
        } else if (networkTypeCode == TelephonyManager.NETWORK_TYPE_EVDO_0) {
            return "EVDO_0";
        } else if (networkTypeCode == TelephonyManager.NETWORK_TYPE_EVDO_A) {
            return "EVDO_A";
        } else if (networkTypeCode == TelephonyManager.NETWORK_TYPE_EVDO_B) {
            return "EVDO_B";
        } else if (networkTypeCode == TelephonyManager.NETWORK_TYPE_GPRS) {
            return "GPRS";
        } else if (networkTypeCode == TelephonyManager.NETWORK_TYPE_HSDPA) {
            return "HSDPA";
        } else if (networkTypeCode == TelephonyManager.NETWORK_TYPE_HSPA) {
            return "HSPA";
        } else if (networkTypeCode == TelephonyManager.NETWORK_TYPE_HSPAP) {
            return "HSPAP";
        } else if (networkTypeCode == TelephonyManager.NETWORK_TYPE_HSUPA) {
            return "HSUPA";
        } else if (networkTypeCode == TelephonyManager.NETWORK_TYPE_IDEN) {
            return "IDEN";
        } else if (networkTypeCode == TelephonyManager.NETWORK_TYPE_LTE) {
            return "LTE";
        } else if (networkTypeCode == TelephonyManager.NETWORK_TYPE_UMTS) {
            return "UMTS";
        } else if (networkTypeCode == TelephonyManager.NETWORK_TYPE_GSM) {
            return "GSM";
        } else if (networkTypeCode == TelephonyManager.NETWORK_TYPE_IWLAN) {
            return "IWLAN";
        } else if (networkTypeCode == TelephonyManager.NETWORK_TYPE_TD_SCDMA) {
            return "TD_SCDMA";
        } else if (networkTypeCode == TelephonyManager.NETWORK_TYPE_UNKNOWN) {
            return "UNKNOWN";
        } else {
            return "Unknown";
        }
    }

    /**
     * Maps a TelephonyManager phone type constant to a display name, with "Unknown" for other
     * values.
     */
    private String phoneTypeName(int phoneTypeCode) {
        if (phoneTypeCode == TelephonyManager.PHONE_TYPE_CDMA) {
            return "CDMA";
        } else if (phoneTypeCode == TelephonyManager.PHONE_TYPE_GSM) {
            return "GSM";
        } else if (phoneTypeCode == TelephonyManager.PHONE_TYPE_NONE) {
            return "NONE";
        } else if (phoneTypeCode == TelephonyManager.PHONE_TYPE_SIP) {
            return "SIP";
        } else {
            return "Unknown";
        }
    }

    /**
     * Picks a GPS fix younger than 15 minutes with accuracy under 200 m, otherwise a network fix
     * younger than 30 minutes. It succeeds only when accuracy is under 10000 m, and only then
     * copies the values into the location fields.
     */
    @SuppressLint("MissingPermission")
    private boolean fetchLastLocation() {
        Location location;
        long locationTime;
        double latitude = 0.0;
        double longitude = 0.0;
        float accuracy = 0;
        long timeNow = Calendar.getInstance().getTimeInMillis();
        boolean locationFound = false;
        boolean networkReadOk = true;
        try {
            // When the provider has no last fix it returns null; getTime then throws, and the
            // catch leaves locationFound false.
            location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            locationTime = location.getTime();
            if (location != null) {
                if (timeNow - locationTime < 15 * 60 * 1000) {
                    latitude = location.getLatitude();
                    longitude = location.getLongitude();
                    accuracy = location.getAccuracy();
                    // Using a fix marks its source, which asks for a location detection scan of
                    // type 7 or 8 when location checks are enabled.
                    markLocationSource(7);
                    // A fresh GPS fix that is not accurate enough still fills the local values,
                    // but the network provider is then tried and overwrites them.
                    if (accuracy < 200) {
                        locationFound = true;
                    }
                }
            }
        } catch (Exception ex) {
            // Do Nothing
        }
        if (! locationFound) {
            try {
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                locationTime = location.getTime();
                if (location != null) {
                    // Example: GPS accuracy 350 m rejects the GPS fix, a 10-minute-old network fix
                    // with accuracy 1200 m is taken, and 1200 < 10000 makes the call succeed.
                    if (timeNow - locationTime < 30 * 60 * 1000) {
                        latitude = location.getLatitude();
                        longitude = location.getLongitude();
                        accuracy = location.getAccuracy();
                        markLocationSource(8);
                        locationFound = true;
                    }
                }
            } catch (Exception ex) {
                // A failure here makes the whole call fail, even if a GPS fix had filled in
                // values.
                networkReadOk = false;
            }
        }
        boolean success = locationFound && networkReadOk && accuracy < 10000;
        if (success) {
            locationAccuracy = accuracy;
            locationLatitude = latitude;
            locationLongitude = longitude;
            return true;
        }
        return false;
    }

    /**
     * A new SimpleDateFormat on each call, because instances of that class must not be shared
     * between threads.
     */
    private synchronized String timestamp() {
        SimpleDateFormat sdf = new SimpleDateFormat("EEE, MMM d yyyy HH:mm:ss");
        String dateString = sdf.format(Calendar.getInstance().getTime());
        return dateString;
    }

    public  CellSpyCatcherService() {
        new Runnable() {
            @Override
            public void run() {
                showCenterToast("PLEASE NOTE:\n\nYour Phone is NOT ROOTED!");
                showCenterToast("You should DISABLE the Detection of Stealth SMSs (on WireTap Removal Settings page)");
            }
        };
        new Runnable() {
            @Override
            public void run() {
                warnStealthSms();
            }
        };
    }

    @Override
    public void onCreate() {
        // Initialises the objects the other methods rely on in order: logger and learning timer,
        // handler, receivers, media player, screen state, trackers and telephony, then the
        // location listeners and scan state.
        super.onCreate();
        isCreated = false;
        // Stores the service as the static Context used by the permission checks.
        appContext = this;
        eventLogger = new RecentStrings(this);
        learningController = new ExpiryTimer(this);
        mediaRecorder = null;
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Created on the main thread, so every runnable posted to it runs there.
        mainHandler = new Handler();
        IntentFilter periodicFilter = new IntentFilter();
        periodicFilter.addAction("CELL_SPY_CATCHER_CHECK_PERIOD");
        // The two custom actions are registered as not exported, so only broadcasts sent from
        // within this app reach them.
        ContextCompat.registerReceiver(this, periodicReceiver, periodicFilter,
                ContextCompat.RECEIVER_NOT_EXPORTED);
        IntentFilter timerFilter = new IntentFilter();
        timerFilter.addAction("CELL_SPY_CATCHER_START_OR_STOP_TIMER");
        ContextCompat.registerReceiver(this, startStopReceiver, timerFilter,
                ContextCompat.RECEIVER_NOT_EXPORTED);
        IntentFilter screenFilter = new IntentFilter();
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenFilter.addAction(Intent.ACTION_SCREEN_ON);
        registerReceiver(screenReceiver, screenFilter);
        // An empty player exists from the start, so the first release call in an alert path has an
        // object to release.
        alertPlayer = new MediaPlayer();
        callSilenced = false;
        callAnswered = false;
        updateScreenState();
        // The process is recorded as verified only when checkEnvironment returns false, which
        // happens when the process name's hash equals expectedProcessHash or the name has five or
        // fewer characters.
        if (checkEnvironment(this)) {
            Prefs.setProcessVerified(this, false);
        } else {
            Prefs.setProcessVerified(this, true);
        }
        periodicCheckPending = false;
        gpsFirstRead = true;
        networkFirstRead = true;
        trackers = new ArrayList<IntervalTracker>(20);
        // Must be set before any cell scan, since CellScanTask and countNeighborCells call it
        // directly.
        telephonyManager = (TelephonyManager)  getSystemService(Context.TELEPHONY_SERVICE);
        unknownNetworkActive = false;
        unknownNetworkKey = null;
        contributing = false;
        locationAccuracy = 0.0;
        locationLatitude = 0.0;
        locationLongitude = 0.0;
        cellCheckRunning = false;
        // Location and cell listeners are registered only with fine location permission; without
        // it locationManager stays null.
        boolean locationPermitted = ContextCompat.checkSelfPermission(appContext,
                Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED;
        if (locationPermitted) {
            locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            try {
                // Network location updates are requested every 5 minutes or every 1 m of movement;
                // onLocationChanged ignores them.
                locationManager.requestLocationUpdates
                        (LocationManager.NETWORK_PROVIDER,
                                5 * 60 * 1000, 1, this);
            } catch (Exception ex) {
                // Do Nothing
            }
            // Cell location changes call scheduleCellCheck through cellStateListener.
            telephonyManager.listen(cellStateListener, PhoneStateListener.LISTEN_CELL_LOCATION);
        }
        lastLac = -2;
        lastNid = -2;
        lastNetworkSignature = "";
        cellCheckQueued = false;
        pendingWarningLevel = 0;
        detectionStartTime = 0;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases receivers, the player and the periodic check first; each listener removal has
        // its own catch because locationManager may never have been set.
        releaseResources();
        try {
            locationManager.removeUpdates(this);
        } catch (Exception ex) {
            // Do Nothing
        }
        try {
            telephonyManager.listen(cellStateListener, PhoneStateListener.LISTEN_NONE);
        } catch (Exception ex) {
            // Do Nothing
        }

    }

    /**
     * Shows, sounds and logs a stealth SMS warning, each part controlled by its own Prefs switch,
     * and does nothing when stealth SMS detection is disabled.
     */
    private void warnStealthSms() {
        Context context = getApplicationContext();
        boolean doDetection = Prefs.isStealthSmsDetectionEnabled(context);
        if (! doDetection) {
            return;
        }
        boolean showPopup = Prefs.isStealthSmsPopupEnabled(context);
        if (showPopup) {
            showCenterToast(
                    "************************************\n\nWARNING!\n\n" +
                "A Stealth SMS (type 0) was Detected.\n\n" +
                    "************************************");
        }
        boolean snd = Prefs.isStealthSmsSoundEnabled(context);
        if (snd) {
            // Unlike playAlertSound, the create and start here are outside any try block.
            try {
                alertPlayer.release();
            } catch (Exception ex) {
                // Do Nothing
            }
            alertPlayer = MediaPlayer.create(getApplicationContext(), R.raw.warning);
            alertPlayer.start();
        }
        boolean log = Prefs.isStealthSmsLogEnabled(context);
        if (log) {
            if (Prefs.isLogEnabled(getApplicationContext())) {
                eventLogger.addString(timestamp() + ":\nA Stealth SMS (type 0)" +
                        " from " +
                incomingNumber + " was Detected.\n");
            }
        }
    }

    /**
     * Each unregister has its own catch, so a receiver that was never registered does not stop the
     * others from being released.
     */
    private void releaseResources() {
        try {
            unregisterReceiver(screenReceiver);
        } catch (Exception ex) {
            //
        }
        try {
            unregisterReceiver(periodicReceiver);
        } catch (Exception ex) {
            //
        }
        try {
            unregisterReceiver(startStopReceiver);
        } catch (Exception ex) {
            //
        }
        try {
            alertPlayer.release();
        } catch (Exception ex) {
            //
        }
        cancelPeriodicCheck();
    }

    /**
     * Dispatches on the "StartedByActivity" mode extra; every path returns START_STICKY, so the
     * system restarts the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // Without fine location permission the service is already being stopped by
        // hasLocationPermission, so no mode is handled.
        boolean locationPermitted = hasLocationPermission();
        if (! locationPermitted) {
            return START_STICKY;
        }
        if (intent != null) {
            int mode = intent.getIntExtra("StartedByActivity", 0);
            callNumber = intent.getStringExtra("CallNumber");
            if (callNumber == null) {
                callNumber = "Unknown?";
            }
            // Mode 3 logs a boot-time start. It is not part of the else-if chain below, so it also
            // reaches the final else branch, and the notification is updated twice.
            if (mode == 3) {
                if (! isRunning()) {
                    restartDetection(this);
                }
                if (Prefs.isLogEnabled(this)) {
                    eventLogger.addString(timestamp() +
                            ":\nService Automatically Started at Boot Time.\n\n");
                }
                updateNotification();
            }
            // Mode 4 treats the screen as on and sets the stored flag after one second through
            // screenDelayRunnable.
            if (mode == 4) {
                if (! isRunning()) {
                    restartDetection(this);
                }
                screenOn = true;
                mainHandler.postDelayed(screenDelayRunnable, 1000);
            } else if (mode == 6) {
                // Mode 6 records an outgoing number. With pop-ups off the hidden-call check starts
                // at once, and the method returns without updating the notification.
                callNumber = intent.getStringExtra("CallNumber");
                if (callNumber == null) {
                    callNumber = "Unknown?";
                }
                outgoingNumber = callNumber;
                boolean popups = Prefs.isPopupEnabled(getApplicationContext());
                if (! popups) {
                    triggerOutgoingCheck();
                }
                return START_STICKY;
            } else if (mode == 7) {
                callNumber = intent.getStringExtra("CallNumber");
                if (callNumber == null) {
                    callNumber = "Unknown?";
                }
                // Mode 7 records an incoming number; a ring in silent mode with pop-ups off marks
                // the call as silenced.
                incomingNumber = callNumber;
                audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                ringerMode = audioManager.getRingerMode();
                if (ringerMode == AudioManager.RINGER_MODE_SILENT) {
                    if (! Prefs.isPopupEnabled(this)) {
                        callSilenced = true;
                    }
                }
                return START_STICKY;
            } else if (mode == 8) {
                // Mode 8 turns a silenced call into an answered one.
                if (callSilenced) {
                    callAnswered = true;
                    callSilenced = false;
                }
            } else if (mode == 9) {
                // Mode 9 runs the incoming hidden-call check for an answered silent call, provided
                // the ringer is normal or vibrate again, or pop-ups are off.
                if (callAnswered) {
                    callAnswered = false;
                    audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    ringerMode = audioManager.getRingerMode();
                    if (ringerMode == AudioManager.RINGER_MODE_NORMAL ||
                        ringerMode == AudioManager.RINGER_MODE_VIBRATE ||
                    (! Prefs.isPopupEnabled(this))) {
                        triggerIncomingCheck();
                    }
                }
            } else if (mode == 10) {
                callNumber = intent.getStringExtra("CallNumber");
                if (callNumber == null) {
                    callNumber = "Unknown?";
                }
                // Mode 10 records the sender and raises the stealth SMS warning.
                incomingNumber = callNumber;
                warnStealthSms();
            } else {
                // Any other mode, including 1 for a user start and 3 for boot, restarts detection
                // if it is not running.
                if (! isRunning()) {
                    restartDetection(this);
                }
                if (mode == 1) {
                    if (Prefs.isLogEnabled(this)) {
                        eventLogger.addString(timestamp() +
                                ":\nService Started By User\n\n");
                    }
                }
            }
        } else {
            // A null intent means the system restarted the sticky service, so detection is
            // restarted and the event is logged.
            restartDetection(this);
            if (Prefs.isLogEnabled(this)) {
                eventLogger.addString(timestamp() +
                        ":\nService Unexpectedly ReStarted by System.\n\n");
            }
        }
        updateNotification();
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Does nothing unless location checks are enabled; 7 requests a GPS scan and any other value a
     * network scan.
     */
    private void markLocationSource(int locationSource) {
        boolean enable = Prefs.isLocationCheckEnabled(getApplicationContext());
        if (! enable) {
            return;
        }
        if (locationSource == 7) {
            setDetectionType(7);
        } else {
            setDetectionType(8);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    /**
     * Besides returning false, this shows a toast and stops detection, so callers need no further
     * action when permission is missing.
     */
    private boolean hasLocationPermission() {
        if (ContextCompat.checkSelfPermission(appContext,
                Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) {
            showCenterToast("PLEASE NOTE:\n\n" +
                    "This App cannot run without the Permission to Access Fine Location.\n\n" +
                    "So please Restart/Disable the App, and do Grant the requested Permission.");
            stopDetection();
            return false;
        }
        return true;
    }

    /**
     * Returns true when the process name is missing, empty or longer than five characters, and
     * false when its hash equals expectedProcessHash or it is five characters or shorter. An
     * exception also releases resources and returns false.
     */
    private boolean checkEnvironment(Context context) {
        String procName = findCurrentProcessName(context);
        Prefs.setEnvironmentChecked(context, true);
        if (procName == null) {
            return true;
        }
        int length;
        try {
            if (procName.isEmpty()) {
                return true;
            }
            // currentProcessHash is valid here because findCurrentProcessName set it on the first
            // line of this method.
            if (currentProcessHash == expectedProcessHash) {
                return false;
            }
            length = procName.length();
        } catch (Exception ex) {
            releaseResources();
            return false;
        }
        return length > 5;
    }

    /**
     * Finds this process by pid among the running app processes, storing its name's hash in
     * currentProcessHash; returns null when it is not listed.
     */
    private String findCurrentProcessName(Context context) {
        int apid = android.os.Process.myPid();
        ActivityManager activityManager = (ActivityManager)
                context.getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processInfoList =
                activityManager.getRunningAppProcesses();
        if (processInfoList != null) {
            for (ActivityManager.RunningAppProcessInfo processInfo : processInfoList) {
                if (processInfo.pid == apid) {
                    currentProcessHash = processInfo.processName.hashCode();
                    return processInfo.processName;
                }
            }
        }
        return null;
    }

    /**
     * Starts a type 4 scan only when call checks and outgoing call checks are both enabled.
     */
    private void triggerOutgoingCheck() {
        Context context = getApplicationContext();
        if (Prefs.isCallCheckEnabled(context) && Prefs.isOutgoingCallCheckEnabled(context)) {
            setDetectionType(4);
        }
    }

    /**
     * Starts a type 5 scan only when call checks and incoming call checks are both enabled.
     */
    private void triggerIncomingCheck() {
        Context context = getApplicationContext();
        boolean doCheck = Prefs.isCallCheckEnabled(context);
        if (doCheck) {
            doCheck = Prefs.isIncomingCallCheckEnabled(context);
        }
        if (! doCheck) {
            return;
        }
        setDetectionType(5);
    }

    /**
     * Requests are ignored while a ProcessScanTask is running. Each type starts a scan thread,
     * which reports the detection.
     */
    private void setDetectionType(int type) {
        // A type of 0 only stores the value; every other type starts a new scan thread.
        if (! scanInProgress) {
            detectionType = type;
            if (detectionType != 0) {
                Thread p = new Thread(new ProcessScanTask());
                p.start();
            }
        }
    }

    /**
     * Screen off is stored at once. Screen on is stored only after the configured delay, in
     * seconds, through screenDelayRunnable, so checks wait that long after the screen turns on.
     */
    public BroadcastReceiver screenReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                Prefs.setScreenOn(context, false);
                screenOn = false;
                Prefs.setScreenOn(context, false);
            }
            if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                screenOn = true;
                int delay = Prefs.getScreenOnDelay(context);
                delay = delay * 1000;
                mainHandler.postDelayed(screenDelayRunnable, delay);
            }
        }
    };

    Runnable screenDelayRunnable = new Runnable() {
        @Override
        public void run() {

            // The screen counts as on only if it was not turned off during the delay; screenOn is
            // reset so that a later run without a new screen-on event stores off.
            if (screenOn) {
                Prefs.setScreenOn(getApplicationContext(), true);
                screenOn = false;
            } else {
                Prefs.setScreenOn(getApplicationContext(), false);
            }
        }
    };

    /**
     * Copies the PowerManager screen state into Prefs immediately, without the screen-on delay.
     */
    private void updateScreenState() {
        boolean on = ((PowerManager)getSystemService(Context.POWER_SERVICE)).isScreenOn();
        if (on) {
            Prefs.setScreenOn(getApplicationContext(), true);
        } else {
            Prefs.setScreenOn(getApplicationContext(), false);
        }
    }

    /**
     * Sends the check broadcast every period seconds unless a check is pending or a process scan
     * is running, then reschedules itself. A period of 0 stops the loop.
     */
    Runnable periodicRunnable = new Runnable() {
        @Override
        public void run() {
            int period = Prefs.getCheckPeriod(getApplicationContext());
            if (period != 0) {
                if (! periodicCheckPending) {
                    if (! scanInProgress) {
                        Intent intent = new Intent("CELL_SPY_CATCHER_CHECK_PERIOD");
                        sendBroadcast(intent);
                    }
                }
                // Removing pending copies first leaves exactly one scheduled run, even if
                // startPeriodicCheck posted another.
                try {
                    mainHandler.removeCallbacks(periodicRunnable);
                } catch (Exception ex) {
                    // Do Nothing
                }
                period = period * 1000;
                mainHandler.postDelayed(periodicRunnable, period);
            }
        }
    };

    Runnable recordingWarningRunnable = new Runnable() {
        @Override
        public void run() {
            showBottomToast("WireTap Removal Periodic Check:\n" +
                "Recording DETECTED!");
        }
    };

    /**
     * Marks a warning as pending in Prefs, then opens MainActivity; FLAG_ACTIVITY_NEW_TASK is
     * needed to start an activity from a service.
     */
    Runnable openAppRunnable = new Runnable() {
        @Override
        public void run() {
            Prefs.setWarningPending(getApplicationContext(), true);
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    };

    /**
     * Sends the same broadcast as the periodic check, so a queued cell check goes through
     * periodicReceiver and its screen and settings tests.
     */
    Runnable checkBroadcastRunnable = new Runnable() {
        @Override
        public void run() {
            Intent intent = new Intent("CELL_SPY_CATCHER_CHECK_PERIOD");
            sendBroadcast(intent);
        }
    };

    /**
     * Both callbacks only request a cell check; scheduleCellCheck decides whether a scan starts or
     * is queued.
     */
    PhoneStateListener cellStateListener = new PhoneStateListener() {
        @Override
        public void onCellInfoChanged(List<CellInfo> cellInfo) {
            scheduleCellCheck();
        }

        @Override
        public void onCellLocationChanged(CellLocation location) {
            scheduleCellCheck();
        }
    };

    /**
     * Starts the periodic check only when a period is set and cell or location checks are enabled,
     * otherwise cancels it.
     */
    private void restartDetection(Context context) {
        if (Prefs.getCheckPeriod(context) != 0
                && (Prefs.isCellCheckEnabled(context) || Prefs.isLocationCheckEnabled(context))) {
            startPeriodicCheck(context);
        } else {
            cancelPeriodicCheck();
        }
    }

    public BroadcastReceiver periodicReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Refreshes the stored screen state from PowerManager first, so a check is skipped
            // only when the screen is actually off.
            updateScreenState();
            if (intent == null) {
                return;
            }
            boolean screenState = Prefs.isScreenOn(context);
            if (! screenState) {
                return;
            }
            skipNextCheck = false;
            try {
                mediaRecorder.release();
            } catch (Exception ex) {
                //Do Nothing
            }
            checkRequested = false;
            checkRunning = false;
            int period = Prefs.getCheckPeriod(context);
            // Settings are read again on each broadcast, so turning the period to 0 or disabling
            // both checks also cancels the schedule here.
            if (period != 0 && (Prefs.isCellCheckEnabled(context) || Prefs.isLocationCheckEnabled(context))) {
                boolean statusToast = Prefs.isStatusToastEnabled(context);
                if (statusToast) {
                    showBottomToast("Cell Spy Catcher Periodic Check:\n" +
                                    "Still Checking.");
                }
                scheduleCellCheck();
            } else {
                cancelPeriodicCheck();
            }
            periodicCheckPending = false;
        }
    };

    /**
     * Lets other parts of the app restart or stop detection after settings change, through a
     * non-exported broadcast.
     */
    public BroadcastReceiver startStopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            restartDetection(context);
        }
    };

}
