/*
 * Provides the app's settings screen, plus static helpers that read and write the values the app
 * keeps in the default SharedPreferences. On creation the activity loads the settings layout,
 * starts the banner ad, bumps a visit counter that decides which promotional dialogs appear, and
 * remembers the check period and cell-check switch so onPause can broadcast a timer intent if
 * either changed. Clicking the CSV preference, after the storage permission on API 23 and later,
 * starts a background thread. That thread turns the stored history string into CSV rows, writes
 * them to Downloads and posts result toasts back through the handler. The static accessors each
 * wrap one key; setters commit synchronously, and numeric settings stored as strings are parsed
 * and reset to a typical value when out of range.
 */
package com.braroto.cellspycatcher;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class Prefs extends PreferenceActivity
{
    /**
     * Created on the UI thread at the end of onCreate; the CSV worker thread posts its result
     * Runnables here so the toasts are shown on the UI thread.
     */
    public Handler handler;
    /**
     * The initial 10 is always overwritten in onCreate by getCheckPeriod, so it is only the
     * baseline onPause compares against if that read happens.
     */
    private int checkPeriod =10;
    /**
     * Snapshot of isCellCheckEnabled taken in onCreate, compared in onPause to decide whether the
     * timer broadcast is needed.
     */
    private boolean cellCheckEnabled;
    private Preference csvPreference;
    /**
     * Guards generateCsvFile so a click while an export thread is running starts no second thread;
     * the export task clears it on every exit path it reaches.
     */
    private boolean csvInProgress=false;
    /**
     * Holds only the most recently shown promotional dialog, so onPause can cancel it; if onCreate
     * shows two dialogs, the first one is no longer referenced here.
     */
    private AlertDialog dialog;

    /**
     * Does nothing beyond returning true, which reports the click as handled so no default
     * preference handling follows.
     */
    private Preference.OnPreferenceClickListener rateClickListener = new Preference.OnPreferenceClickListener()
    {
        public boolean onPreferenceClick(Preference preference)
        {
            return(true);
        }
    };

    /**
     * Runs the export only when the stored make_csv_file flag is true at click time;
     * generateCsvFile then resets that flag to false, so each export needs the flag switched on
     * again.
     */
    private Preference.OnPreferenceClickListener csvClickListener = new Preference.OnPreferenceClickListener()
    {
        public boolean onPreferenceClick(Preference preference)
        {
            Context ctx= getApplicationContext();

            if(isMakeCsvFileEnabled(ctx))
            {
                // Runtime permission requests exist only from API 23 (M); older versions get the
                // permission at install time and go straight to the export.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)requestPermissionAndGenerateCsv();
                else generateCsvFile();
            }

            return(true);
        }
    };

    /**
     * Like the rate listener, this only returns true to mark the click as handled.
     */
    private Preference.OnPreferenceClickListener instructionsClickListener = new Preference.OnPreferenceClickListener()
    {
        public boolean onPreferenceClick(Preference preference)
        {
            return(true);
        }
    };

    /**
     * Shows a start toast, launches CsvExportTask on a new thread, then marks the export as
     * running and clears the make_csv_file flag. The flag is set here on the UI thread right after
     * start, and the task sets it again itself, so either write closes the window for a second
     * click.
     */
    private void generateCsvFile()
    {
        if(!csvInProgress)
        {
            showToast("GENERATING CSV FILE", Prefs.this);
            Thread csvThread = new Thread(new CsvExportTask());
            csvThread.start();

            csvInProgress=true;
            setMakeCsvFileEnabled(Prefs.this, false);
        }
    }

    /**
     * Request code 555 links this request to the matching case in onRequestPermissionsResult; the
     * export starts either immediately (already granted) or from that callback once the user
     * allows it.
     */
    private void requestPermissionAndGenerateCsv()
    {
        if (ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // The result arrives in onRequestPermissionsResult()
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    555);
        }
        else
        {
            // Permission has already been granted
            generateCsvFile();
        }
    }

    /**
     * Handles only request code 555; any other code falls through the switch and is ignored. A
     * denial or a cancelled dialog ends with an explanatory toast and no export.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 555:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    generateCsvFile();
                }
                else
                {
                    showToast("You need to grant this Permission in order to be able to write the CSV file to your storage.", Prefs.this);
                }
                return;
            }
        }
    }

    /**
     * True only for the MEDIA_MOUNTED state; read-only mounts and removed or unmounted storage all
     * return false, which makes the export give up before parsing anything.
     */
    private boolean isExternalStorageMounted()
    {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Each of the four promo dialogs follows the same pattern: the positive button opens a store
     * page via createPlayStoreIntent, the negative button only dismisses, and the neutral button
     * stores a skip flag so onCreate never offers this dialog again.
     */
    private void showFakeHotspotPromoDialog(final String title, final String message)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setTitle(title);
        builder.setCancelable(true);
        builder.setPositiveButton
                (
                        "OK",
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                {
                                    Context ctx= getApplicationContext();
                                    // createPlayStoreIntent pins the link to the store app when
                                    // one can open it, otherwise leaves the view intent implicit
                                    // for the system to resolve.
                                    Intent intent = createPlayStoreIntent(ctx, "https://play.google.com/store/apps/details?id=com.braroto.fakehotspotdetector");
                                    startActivity (intent);
                                }
                            }
                        }
                );

        builder.setNegativeButton("Not Now",new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id){
            }
        });


        // Persisting this flag is what stops onCreate from showing this dialog on later visits;
        // without it the dialog returns every sixth visit.
        builder.setNeutralButton("DNSTA",new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id){
                Context ctx= getApplicationContext();
                setFakeHotspotInvitationSkipped(ctx, true);
            }
        });

        builder.create();
        // show() builds and displays the dialog; keeping the returned instance lets onPause cancel
        // it when the screen is left.
        dialog = builder.show();
    }

    /**
     * Same layout as the other promo dialogs; its neutral button sets the spyware-removal skip
     * flag checked by the every-tenth-visit branch in onCreate.
     */
    private void showAntiSpyPromoDialog(final String title, final String message)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setTitle(title);
        builder.setCancelable(true);
        builder.setPositiveButton
                (
                        "OK",
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                {
                                    Context ctx= getApplicationContext();
                                    Intent intent = createPlayStoreIntent(ctx, "https://play.google.com/store/apps/details?id=com.braroto.antispyforandroid");
                                    startActivity (intent);
                                }
                            }
                        }
                );

        builder.setNegativeButton("Not Now",new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id){
            }
        });


        builder.setNeutralButton("DNSTA",new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id){
                Context ctx= getApplicationContext();
                setSpywareRemovalInvitationSkipped(ctx, true);
            }
        });

        builder.create();
        dialog = builder.show();
    }

    /**
     * Same layout again; it is reached only on visits that are multiples of 6 and only after the
     * fake-hotspot dialog has been skipped for good, and its neutral button sets the wiretap skip
     * flag.
     */
    private void showWiretapPromoDialog(final String title, final String message)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setTitle(title);
        builder.setCancelable(true);
        builder.setPositiveButton
                (
                        "OK",
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                {
                                    Context ctx= getApplicationContext();
                                    Intent intent = createPlayStoreIntent(ctx, "https://play.google.com/store/apps/details?id=com.braroto.wiretapremoval");
                                    startActivity (intent);
                                }
                            }
                        }
                );

        builder.setNegativeButton("Not Now",new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id){
            }
        });


        builder.setNeutralButton("DNSTA",new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id){
                Context ctx= getApplicationContext();
                setWiretapRemovalInvitationSkipped(ctx, true);
            }
        });

        builder.create();
        dialog = builder.show();
    }

    /**
     * The rating dialog, offered on every seventh visit; its neutral button sets the rating skip
     * flag so the request stops for good.
     */
    private void showRatePromoDialog(final String title, final String message)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setTitle(title);
        builder.setCancelable(true);
        builder.setPositiveButton
                (
                        "Rate",
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                {
                                    Context ctx= getApplicationContext();
                                    Intent intent = createPlayStoreIntent(ctx, "https://play.google.com/store/apps/details?id=com.braroto.cellspycatcher");
                                    startActivity (intent);
                                }
                            }
                        }
                );

        builder.setNegativeButton("Not Now",new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id){
            }
        });


        builder.setNeutralButton("DNSTA",new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id){
                Context ctx= getApplicationContext();
                setRatingRequestSkipped(ctx, true);
            }
        });

        builder.create();
        dialog = builder.show();
    }

    /**
     * Posted through handler by CsvExportTask so the toasts, which need the UI thread, are not
     * made from the worker thread.
     */
    Runnable csvSuccessRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            showToast("WRITING CSV FILE SUCCESSFULLY COMPLETED!", getApplicationContext());
            showToast("File Found in Folder:\n\nDownload(s)", getApplicationContext());
        }   // run()
    };

    Runnable csvFailureRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            showToast("WRITING CSV FILE FAILED!", getApplicationContext());
        }   // run()
    };

    Runnable csvNoStorageRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            showToast("CANNOT WRITE CSV FILE!\n\nNo External Storage Available(?)", getApplicationContext());
        }   // run()
    };

    class CsvExportTask implements Runnable
    {
        public void run()
        {
            csvInProgress=true;
            Context ctx = getApplicationContext();

            // Gives this worker thread a message queue; each export runs on a fresh Thread, so
            // prepare is called once per thread.
            Looper.prepare();

            // Without mounted storage the export stops here and clears csvInProgress, so the user
            // can try again once storage is back.
            if(!isExternalStorageMounted())
            {
                handler.post(csvNoStorageRunnable);
                csvInProgress = false;
                return;
            }

            String networkList = getHistory(ctx);
            // Removes the header text that precedes the records so it is not parsed as a record of
            // its own.
            networkList = networkList.replace("List of All Detected Networks:\n(The Newest ones at Top)\n\n", "");

            // Records are separated by a blank line, so each element here is one detected-network
            // entry of several lines.
            String[] networks = networkList.split("\n\n");

            String csvString="DateAndTime,Event,NetworkOperatorName,MCC+MNC,PhoneVoiceType,NetworkDataType,CellTechnology,CID/BID/CI,LAC/NID/TAC,PSC/SID/PCI,Comment,WarningLevel,Duration\n";

            for(String network:networks)
            {
                String[] cellLocString = network.split("\n");

                // String.split never returns null, so the length test is what matters: fragments
                // with fewer than 8 lines, such as leftover text, are skipped instead of failing
                // at the fixed indexes below.
                if ((cellLocString == null) || (cellLocString.length < 8))
                {
                    continue;
                }

                // Drops the first five characters and the final one of the first line, keeping the
                // text between them; for example "abcdeVALUEz" becomes "VALUE".
                String dateAndTime = cellLocString[0].substring(5);
                dateAndTime = dateAndTime.substring(0, dateAndTime.length()-1);
                csvString += dateAndTime;
                csvString += ",";

                // Strips the trailing marker from the event line; both the "<--!!--" and the
                // "<------" variants are removed, so either kind of event yields just its name.
                csvString += cellLocString[1].replace(": <--!!--","").replace(": <------","");
                csvString += ",";

                csvString += cellLocString[2].replace("Network Operator Name: ","");
                csvString += ",";

                csvString += cellLocString[3].replace("Network Operator (MCC+MNC): ","");
                csvString += ",";

                csvString += cellLocString[4].replace("Phone  (Voice) Type: ","");
                csvString += ",";

                csvString += cellLocString[5].replace("Network (Data) Type: ","");
                csvString += ",";

                csvString += cellLocString[6].replace("Cell Id Type (Technology) : ","");
                csvString += ",";

                // The cell identity line holds three comma-separated parts, for example "CID: 12,
                // LAC: 34, PSC: 5", which the next steps reduce to "12", "34" and "5".
                String[] strings7 = cellLocString[7].split(",");

                // Only one of the CID, BID or CI labels appears for a given technology, so
                // chaining all replacements handles each case; an "Unknown" value is written as -1
                // so the column stays numeric.
                csvString += strings7[0].replace("CID: ","").replace("BID: ","").replace("CI: ","").replace("Unknown", "-1");
                csvString += ",";

                // The second and third parts keep the leading space left by the comma split, which
                // is why the labels here start with a space.
                csvString += strings7[1].replace(" LAC: ","").replace(" NID: ","").replace(" TAC: ","").replace("Unknown", "-1");
                csvString += ",";

                csvString += strings7[2].replace(" PSC: ","").replace(" SID: ","").replace(" DIS: ","").replace(" PCI: ","").replace("Unknown", "-1");
                csvString += ",";

                // Line 8 may hold the comment, or already the warning level or duration
                String warningString ="";
                String durationString ="";

                String cellLocString8 = "";
                String cellLocString9 = "";

                // Records with exactly 8 lines have no index 8; the resulting exception is
                // swallowed and cellLocString8 keeps its empty default.
                try
                {
                    cellLocString8 =cellLocString[8];
                }
                catch (Exception e)
                {
                }

                if(cellLocString8==null)
                {
                    csvString += "";
                }
                else if (!cellLocString8.equals(""))
                {
                    if (cellLocString8.contains("Warning Level")   ||   cellLocString8.contains("Duration"))
                    {
                        warningString = cellLocString8;
                        cellLocString8="";
                    }

                    csvString += cellLocString8;
                }
                else
                {
                    csvString += "";
                }

                csvString += ",";

                try
                {
                    cellLocString9 =cellLocString[9];
                }
                catch (Exception e)
                {
                }

                if(!warningString.contains("Warning Level"))
                {
                    if (cellLocString9 == null)
                    {
                        csvString += "";
                    }
                    else if (!cellLocString9.equals(""))
                    {
                        if (cellLocString9.contains("Warning Level"))
                        {
                            csvString += cellLocString9.replace("Warning Level: ", "");
                        }
                    }

                    else
                    {
                        csvString += "";
                    }
                }
                else
                {
                    csvString += warningString.replace("Warning Level: ", "");
                }

                durationString = warningString;

                if ((cellLocString9!=null) & (cellLocString9.contains("Duration")))
                {
                    durationString = cellLocString9;
                }

                csvString += ",";

                String cellLocString10 = "";

                try
                {
                    cellLocString10 =cellLocString[10];
                }
                catch (Exception e)
                {
                }


                if(!durationString.contains("Duration"))
                {
                    if (cellLocString10 == null)
                    {
                        csvString += "";
                    }
                    else if (!cellLocString10.equals(""))
                    {
                        if (cellLocString10.contains("Duration"))
                        {
                            durationString = cellLocString10;
                            csvString += durationString.replace("Approx Duration: ", "");
                        }
                    }

                    else
                    {
                        csvString += "";
                    }
                }
                else
                {
                    durationString = durationString.replace("Approx Duration: ", "");
                    csvString += durationString;
                }


                // Every accepted record ends with exactly thirteen columns, matching the header,
                // because each branch above appends its column separator even when the value is
                // empty.
                csvString += "\n";

            }

            // The file goes to the shared public Downloads folder, which is why the success toast
            // points the user there.
            File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

            DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
            Date date = new Date();

            // The name is "CSC_" plus the local time in yyyyMMdd_HHmmss form, so exports made in
            // different seconds get distinct files.
            File csvFile = new File(downloadsDir, "CSC_"+dateFormat.format(date)+".csv");

            boolean written = true;

            // try-with-resources closes the stream on every path; any failure to open or write,
            // such as a missing folder or denied access, only marks the export as failed.
            try (FileOutputStream out = new FileOutputStream(csvFile))
            {
                // getBytes() encodes with the platform's default charset.
                out.write((csvString.getBytes()));
            }
            catch (Exception e)
            {
                written = false;
            }

            if (written)
            {
                handler.post(csvSuccessRunnable);

                // Asking the media scanner to index the new file makes it appear in file and media
                // listings without a rescan of storage.
                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                Uri contentUri = Uri.fromFile(csvFile);
                mediaScanIntent.setData(contentUri);
                Prefs.this.sendBroadcast(mediaScanIntent);
            }
            else
            {
                handler.post(csvFailureRunnable);
            }

            // Cleared only after the outcome has been posted, so a new export cannot start while
            // this one is still writing.
            csvInProgress = false;
        }

    }

    /**
     * The preference list is added after setContentView so it fills the list inside the ad layout.
     * Order matters at the end: the handler is created last, but exports can only start from a
     * click, which comes after onCreate returns.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings_with_ad);
        addPreferencesFromResource(R.layout.settings);

        // These snapshots are the baseline that onPause compares against to decide whether the
        // timer broadcast is needed.
        checkPeriod = getCheckPeriod(Prefs.this);
        cellCheckEnabled = isCellCheckEnabled(this);

        AdView mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);


        // Counts every creation of this screen, including recreations; the stored count drives
        // which promo dialogs appear.
        int counter = getSettingsCounter(getApplicationContext());
        counter++;
        setSettingsCounter(getApplicationContext(), counter);

        // Several conditions can hold at once: visit 30 matches both the 10 and the 6 rule, visit
        // 42 the 7 and the 6 rule, so two dialogs can open on one visit and the later one stays on
        // top.
        if ((counter%7==0) && !isRatingRequestSkipped(getApplicationContext()))
        {
            showRatePromoDialog("PLEASE RATE", "If you like this App, PLEASE give it a Rating. A Good Review will encourage us to continue improving this Free App.");
        }

        if((counter%10==0)&& !isSpywareRemovalInvitationSkipped(getApplicationContext()))
        {
            showAntiSpyPromoDialog("IS SOMEONE SPYING ON YOU?","Are you worried that somebody may have Planted a Spy App on your Device? Then you may also want to have a look at another one of our FREE Apps, \"Anti Spy (SpyWare Removal)\".");
        }

        // On multiples of 6 only one of the two dialogs is offered: the fake-hotspot one until it
        // is skipped, then the wiretap one; if both are skipped, nothing is shown.
        if(counter%6==0)
        {
            if (!isFakeHotspotInvitationSkipped(this))
            {
                showFakeHotspotPromoDialog("DID YOU KNOW?", "That your Device can Connect to Fake WiFi Hotspots - Automatically and Silently - without your Knowledge or Consent? If you want to Protect yourself against this type of Threat, you should have a look at our New Free App \"Fake Hotspot Detector\".");
            }
            else if (!isWiretapRemovalInvitationSkipped(this))
            {
                showWiretapPromoDialog("Being Wiretapped?","Are you afraid that somebody may be Wiretapping your Phone?\n\nThen you may want to have a look at our Free App\n\n\"Wiretap and Spy Removal\".");
            }
        }

        // The key must match the one read by isMakeCsvFileEnabled; the listener attached here is
        // the only entry point to the CSV export.
        csvPreference = findPreference("make_csv_file");
        csvPreference.setOnPreferenceClickListener(csvClickListener);

        handler = new Handler();
    }

    @Override
    public void onDestroy()
    {
        // Errors while destroying the ad are swallowed so super.onDestroy always runs.
        try
        {
            AdView mAdView = (AdView) findViewById(R.id.adView);
            mAdView.destroy();
        }
        catch (Exception e)
        {
        }

        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // dialog is null when no promo dialog was shown on this visit; the catch swallows that
        // case so the rest of onPause still runs.
        try
        {
            dialog.cancel();
        }
        catch (Exception e)
        {
        }

        int newCheckPeriod = getCheckPeriod(Prefs.this);
        boolean newCellCheckEnabled = isCellCheckEnabled(this);

        // The timer broadcast is sent only when the check period or the cell check switch
        // differs from the values read in onCreate. Leaving the screen without changing them sends
        // nothing.
        if ((newCheckPeriod != checkPeriod) || (newCellCheckEnabled != cellCheckEnabled))
        {
            Intent startOrStopTimerIntent = new Intent("CELL_SPY_CATCHER_START_OR_STOP_TIMER");
            Prefs.this.sendBroadcast(startOrStopTimerIntent);
        }

        // Pausing the ad view while the screen is hidden; onResume resumes it.
        AdView mAdView = (AdView) findViewById(R.id.adView);
        mAdView.pause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        AdView mAdView = (AdView) findViewById(R.id.adView);
        mAdView.resume();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    /**
     * Static so the worker's Runnables and other screens can use it with any Context; the toast is
     * long and centered on screen.
     */
    public static void showToast(CharSequence txt, Context ct)
    {
        Toast toast = Toast.makeText(ct, txt, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0,0);
        toast.show();
    }

    /**
     * Returns 0 before the first visit, so the first onCreate stores 1.
     */
    public static int getSettingsCounter(Context appContext)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        return prefs.getInt("settings_cntr", 0);
    }

    public static void setSettingsCounter(Context appContext, int cntr)
    {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("settings_cntr", cntr);
        editor.commit();
    }

    /**
     * Resolves the view intent for the URL against installed activities; the first one whose class
     * name contains the given text gets the intent pinned to its component.
     */
    public static Intent createPlayStoreIntent(Context ctx, String url)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        final List<ResolveInfo> otherApps = ctx.getPackageManager().queryIntentActivities(intent, 0);
        for (ResolveInfo otherApp : otherApps)
        {
            // Prefer the Play Store app if it can handle the link
            if (otherApp.activityInfo.name.contains("google.android.finsky"))
            {
                intent.setClassName(otherApp.activityInfo.packageName, otherApp.activityInfo.name);
                return intent;
            }
        }

        // With no matching activity the intent stays implicit, leaving the choice of handler to
        // the system.
        return intent;
    }

    /**
     * The setting is stored as a string and parsed here; it must be a decimal integer or
     * Integer.valueOf throws NumberFormatException. Values outside 0 to 10000 fall back to 48, for
     * example "20000" returns 48 while "0" is kept.
     */
    public static int getLearningDuration(Context appContext)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        final int TYPICAL_VALUE=48;

        String  selfLearningPeriodInHoursString = prefs.getString("self_learning_period", ""+TYPICAL_VALUE);
        int selfLearningPeriodInHours=Integer.valueOf(selfLearningPeriodInHoursString);

        if((selfLearningPeriodInHours<0) || (selfLearningPeriodInHours>10000))selfLearningPeriodInHours=TYPICAL_VALUE;

        return selfLearningPeriodInHours;
    }

    /**
     * An unset key yields the string "1000", which is in range and returned as is; only a stored
     * value below 0 or above 10000 falls back to 20, so "-5" returns 20. The string must parse as
     * an integer.
     */
    public static int getShortDurationLimit(Context appContext)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        final int TYPICAL_VALUE=20;

        String  durationAlarmLimitInSeconds = prefs.getString("duration_alarm_limit", "1000");
        int durationAlarmLimitInSeconds_int=Integer.valueOf(durationAlarmLimitInSeconds);

        if((durationAlarmLimitInSeconds_int<0) || (durationAlarmLimitInSeconds_int>10000))durationAlarmLimitInSeconds_int=TYPICAL_VALUE;

        return durationAlarmLimitInSeconds_int;
    }

    /**
     * Declared static synchronized, so it locks the Prefs class and serializes with the other
     * synchronized setters; its key is the one isWarningScreenShown reads.
     */
    public static synchronized void setWarningPending(Context appContext, boolean warningScreenEnabled)
    {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("show_warning_screen", (warningScreenEnabled));
        editor.commit();
    }

    /**
     * Reads the key written by setWarningPending and returns false until it has been set.
     */
    public static boolean isWarningScreenShown(Context appContext)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        return prefs.getBoolean("show_warning_screen", false);
    }

    public static synchronized void setAppIdentificationWarningEnabled(Context appContext, boolean appIdentificationWarningEnabled)
    {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("show_warning_about_app_identification", (appIdentificationWarningEnabled));
        editor.commit();
    }

    public static synchronized void setStoredLacs(Context appContext, String lacString)
    {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("neighboring_cell_lac_string", lacString);
        editor.commit();
    }

    public static String getStoredLacs(Context appContext)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        return prefs.getString("neighboring_cell_lac_string","");
    }

    /**
     * Reads the same key that setAppIdentificationWarningEnabled writes, defaulting to true when
     * it was never written.
     */
    public static boolean isOpenAppOnWarning(Context appContext)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        return prefs.getBoolean("show_warning_about_app_identification", true);
    }

    /**
     * Synchronized like the other writers of large strings, so two threads storing the list at
     * once cannot interleave their writes.
     */
    public static synchronized void setKnownNetworks(Context appContext, String detectedBaseStationsList)
    {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("detected_base_stations", detectedBaseStationsList);
        editor.commit();
    }

    public static String getKnownNetworks(Context appContext)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        return prefs.getString("detected_base_stations","");
    }

    /**
     * Stores the whole history as one string; the CSV export expects it as records separated by
     * blank lines, each with its fields on separate lines.
     */
    public static synchronized void setHistory(Context appContext, String detectedNetworksList)
    {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("list_of_detected_networks", detectedNetworksList);
        editor.commit();
    }

    /**
     * Returns an empty string when nothing was stored, which the CSV export turns into a file
     * holding only the header row.
     */
    public static String getHistory(Context appContext)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        return prefs.getString("list_of_detected_networks","");
    }

    public static void setWiretapRemovalEnabled(Context appContext, boolean enabled)
    {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("wiretap_removal_enabled",enabled);
        editor.commit();
    }

    public static boolean isWiretapRemovalEnabled(Context appContext)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        return prefs.getBoolean("wiretap_removal_enabled", false);
    }

    public static void setFakeHotspotInvitationSkipped(Context appContext, boolean skipped)
    {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("skip_invitation_to_fake_hotspot_detector",skipped);
        editor.commit();
    }

    public static boolean isFakeHotspotInvitationSkipped(Context appContext)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        return prefs.getBoolean("skip_invitation_to_fake_hotspot_detector", false);
    }

    public static void setFaqRequestSkipped(Context appContext, boolean skipped)
    {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("skip_faq_request",skipped);
        editor.commit();
    }

    public static boolean isFaqRequestSkipped(Context appContext)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        return prefs.getBoolean("skip_faq_request", false);
    }

    public static void setSpywareRemovalInvitationSkipped(Context appContext, boolean skipped)
    {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("skip_invitation_to_spyware_removal",skipped);
        editor.commit();
    }

    public static boolean isSpywareRemovalInvitationSkipped(Context appContext)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        return prefs.getBoolean("skip_invitation_to_spyware_removal", false);
    }

    public static void setWiretapRemovalInvitationSkipped(Context appContext, boolean skipped)
    {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("skip_invitation_to_wiretap_removal",skipped);
        editor.commit();
    }

    public static boolean isWiretapRemovalInvitationSkipped(Context appContext)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        return prefs.getBoolean("skip_invitation_to_wiretap_removal", false);
    }

    public static void setRatingRequestSkipped(Context appContext, boolean skipped)
    {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("skip_rating_request",skipped);
        editor.commit();
    }

    public static boolean isRatingRequestSkipped(Context appContext)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        return prefs.getBoolean("skip_rating_request", false);
    }

    public static void setInternetReminderDialogSkipped(Context appContext, boolean skipped)
    {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("skip_showing_internet_reminder_dialog",skipped);
        editor.commit();
    }

    public static boolean isInternetReminderDialogSkipped(Context appContext)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        return prefs.getBoolean("skip_showing_internet_reminder_dialog", false);
    }

    public static boolean isOpenCellIdDatabaseAgreed(Context appContext)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        return prefs.getBoolean("agree_to_use_opencellid_database", true);
    }

    public static void setSelfLearningDialogSkipped(Context appContext, boolean skipped)
    {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("skip_start_self_learning_dialog",skipped);
        editor.commit();
    }

    public static boolean isSelfLearningDialogSkipped(Context appContext)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        return prefs.getBoolean("skip_start_self_learning_dialog", false);
    }

    public static boolean isWhitelistedAppsAnalysisSkipped(Context appContext)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        return prefs.getBoolean("skip_whitelisted_apps_in_app_analysis", false);
    }

    /**
     * Returns -1 when no state has been stored yet.
     */
    public static int getSelfLearningState(Context appContext)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        return prefs.getInt("self_learning_state", -1);
    }

    public static void setSelfLearningState(Context appContext, int state)
    {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("self_learning_state", state);
        editor.commit();
    }

    public static boolean isPopupEnabled(Context appContext)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        return prefs.getBoolean("show_visual_warning", true);
    }

    public static boolean isWarningSoundEnabled(Context appContext)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        return prefs.getBoolean("sound_audible_warning", true);
    }

    public static synchronized void setBlackList(Context appContext, String blacklist)
    {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("blacklist", blacklist);
        editor.commit();
    }

    public static String getBlackList(Context appContext)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        return prefs.getString("blacklist","");
    }

    public static boolean isWhitelistLogEnabled(Context appContext)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        return prefs.getBoolean("log_whitelisted_entries", false);
    }

    public static boolean isStealthSmsDetectionEnabled(Context appContext)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        return prefs.getBoolean("stealth_sms_detection_enabled", false);
    }

    public static boolean isStealthSmsLogEnabled(Context appContext)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        return prefs.getBoolean("stealth_sms_log_entry_enabled", true);
    }

    public static boolean isStealthSmsPopupEnabled(Context appContext)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        return prefs.getBoolean("stealth_sms_visual_warning_enabled", true);
    }

    public static boolean isStealthSmsSoundEnabled(Context appContext)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        return prefs.getBoolean("stealth_sms_audible_warning_enabled", true);
    }

    /**
     * Reads the flag that gates the CSV click; the export resets it to false through
     * setMakeCsvFileEnabled.
     */
    public static boolean isMakeCsvFileEnabled(Context appContext)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        return prefs.getBoolean("make_csv_file", false);
    }

    public static void setMakeCsvFileEnabled(Context appContext, boolean csvEnabled)
    {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("make_csv_file", csvEnabled);
        editor.commit();
    }

    public static String getWhiteList(Context appContext)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        return prefs.getString("whitelist","");
    }

    public static void setCheckEnabled(Context appContext, boolean checkEnabled)
    {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("check", checkEnabled);
        editor.commit();
    }

    /**
     * Reads the "check" key written by setCheckEnabled, false when never set.
     */
    public static boolean isEnabled(Context appContext)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        return prefs.getBoolean("check", false);
    }

    public static boolean isNeighborCellCheckEnabled(Context appContext)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        return prefs.getBoolean("analyze_neighboring_networks", false);
    }

    public static void setScreenOn(Context appContext, boolean screenOnUserPresentEnabled)
    {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("screen_on_user_present", screenOnUserPresentEnabled);
        editor.commit();
    }

    public static boolean isScreenOn(Context appContext)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        return prefs.getBoolean("screen_on_user_present", true);
    }

    public static boolean isLogEnabled(Context appContext)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        return prefs.getBoolean("log_entries", true);
    }

    public static boolean isStatusToastEnabled(Context appContext)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        return prefs.getBoolean("show_mic_check_notifications", true);
    }

    public static boolean isLearningLogEnabled(Context appContext)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        return prefs.getBoolean("log_entries_also_during_learning_period", true);
    }

    public static boolean isWarningSuppressionEnabled(Context appContext)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        return prefs.getBoolean("suppress_warning_on_same_lac", true);
    }

    public static boolean isLocationCheckEnabled(Context appContext)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        return prefs.getBoolean("location_detection_enabled", true);
    }

    public static boolean isCallCheckEnabled(Context appContext)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        return prefs.getBoolean("hidden_call_detection_enabled", true);
    }

    /**
     * Reads the hidden_call_detection_sensibility setting as a string; values outside 0 to 10 fall
     * back to 1, so "11" returns 1. The string must parse as an integer.
     */
    public static int getScreenOnDelay(Context appContext)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        final int TYPICAL_VALUE=1;

        String  hiddenCallDetectionSensitivityString = prefs.getString("hidden_call_detection_sensibility", ""+TYPICAL_VALUE);
        int hiddenCallDetectionSensitivityInt=Integer.valueOf(hiddenCallDetectionSensitivityString);

        if((hiddenCallDetectionSensitivityInt<0) || (hiddenCallDetectionSensitivityInt>10))hiddenCallDetectionSensitivityInt=TYPICAL_VALUE;

        return hiddenCallDetectionSensitivityInt;
    }

    public static boolean isIncomingCallCheckEnabled(Context appContext)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        return prefs.getBoolean("hidden_incoming_call_detection_enabled", true);
    }

    public static boolean isOutgoingCallCheckEnabled(Context appContext)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        return prefs.getBoolean("hidden_outgoing_call_detection_enabled", true);
    }

    public static boolean isManualNetworkApproval(Context appContext)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        return prefs.getBoolean("register_mode", false);
    }

    public static boolean isReportAllChanges(Context appContext)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        return prefs.getBoolean("register_mode_plus", false);
    }

    public static boolean isPurgeIncompleteEntries(Context appContext)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        return prefs.getBoolean("remove_networks_without_operator_name_from_whitelist", false);
    }

    /**
     * Reads the mic_recording_detection_enabled key, true when never set; onCreate and onPause
     * compare its value to decide on the timer broadcast.
     */
    public static boolean isCellCheckEnabled(Context appContext)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        return prefs.getBoolean("mic_recording_detection_enabled", true);
    }

    /**
     * Stored as a string; an unset key gives 60 and a value outside 0 to 10000 also falls back to
     * 60, for example "-1" returns 60. A non-numeric string makes Integer.valueOf throw.
     */
    public static int getCheckPeriod(Context appContext)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        final int TYPICAL_VALUE=60;

        String  periodString = prefs.getString("periodic_mic_check", ""+TYPICAL_VALUE);
        int period=Integer.valueOf(periodString);

        if((period<0) || (period>10000))period=TYPICAL_VALUE;

        return period;
    }

    /**
     * Returns 0 when no time has been stored yet.
     */
    public static long getCurrentTimeInMs(Context appContext)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        return prefs.getLong("current_time_in_ms", 0);
    }

    public static void setCurrentTimeInMs(Context appContext, long currentTimeInMs)
    {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("current_time_in_ms", currentTimeInMs);
        editor.commit();
    }

    public static void setProcessVerified(Context appContext, boolean isEnabled)
    {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("data_1", isEnabled);
        editor.commit();
    }

    public static void setEnvironmentChecked(Context appContext, boolean checked)
    {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("environment_checked", checked);
        editor.commit();
    }
}// class Prefs end
