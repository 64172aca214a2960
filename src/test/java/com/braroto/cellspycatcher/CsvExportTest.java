package com.braroto.cellspycatcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;
import android.widget.ListView;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

/** The CSV export of the settings screen, from the history that the service writes. */
public class CsvExportTest extends HostTest {

    @Test
    public void eachNetworkBecomesARowWithItsWarningLevelAndDuration() throws Exception {
        noInternet();
        startService();
        check(lte(true, 100, 10));
        learnNoHours();
        check(lte(true, 300, 30));
        check(lte(true, 100, 10));

        // The export needs write permission, mounted storage and an existing Downloads folder.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        Prefs prefs = Robolectric.buildActivity(Prefs.class).setup().get();
        ListView list = prefs.getListView();
        // Ticking "make_csv_file", the first preference, starts the export.
        andWait(() -> list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0));
        // The setting is reset once the export has run.
        assertFalse(Prefs.isMakeCsvFileEnabled(app));

        File[] files = downloads.listFiles((dir, name) -> name.startsWith("CSC_") && name.endsWith(".csv"));
        assertEquals(1, files.length);
        List<String> lines = Files.readAllLines(files[0].toPath());
        assertEquals(3, lines.size());
        // The -1 limit keeps empty trailing fields. Columns 1 to 12 are compared, and "0 sec"
        // shows the unknown network left within the same second.
        String[] unknown = lines.get(1).split(",", -1);
        assertArrayEquals(new String[]{"UNKNOWN Network Found", "Test Operator", "00101", "GSM", "LTE", "LTE",
                "300", "30", "-1", "(LAC NEVER SEEN BEFORE!)", "HIGH", "0 sec"},
                java.util.Arrays.copyOfRange(unknown, 1, 13));
        String[] known = lines.get(2).split(",", -1);
        // A known network has empty rule, level and duration columns.
        assertArrayEquals(new String[]{"100", "10", "-1", "", "", ""}, java.util.Arrays.copyOfRange(known, 7, 13));
    }
}
