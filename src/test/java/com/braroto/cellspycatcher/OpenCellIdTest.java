package com.braroto.cellspycatcher;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;
import opencellid.OpenCellIdServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class OpenCellIdTest extends HostTest {
    private OpenCellIdServer server;

    @Before
    public void startStandIn() throws Exception {
        server = new OpenCellIdServer(0);
        System.setProperty("opencellid.url", "http://127.0.0.1:" + server.getPort());
    }

    @After
    public void stopStandIn() {
        server.stop();
    }

    /** Asks the stand-in for a cell of operator 00101, as the service does; true when it answers lat= and lon=. */
    private boolean known(int cellId, int lac) throws Exception {
        CellRequest request = new CellRequest("key", 2);
        request.setMcc("001");
        request.setMnc("01");
        request.setCellId(cellId);
        request.setLac(lac);
        request.setRadio("LTE");
        request.fetch();
        return request.isValid();
    }

    @Test
    public void afterLearningANewCellIsConfirmedOnlyWhenTheDatabaseHasIt() throws Exception {
        // Another phone contributed cell 111 earlier.
        CellRequest contribution = new CellRequest("key", 1);
        contribution.setLatitude(52.0);
        contribution.setLongitude(4.0);
        contribution.setMcc("001");
        contribution.setMnc("01");
        contribution.setLac(10);
        contribution.setCellId(111);
        contribution.setRating(20);
        contribution.setAction("LTE");
        contribution.fetch();

        startService();
        learnNoHours();
        check(lte(true, 111, 10));
        assertTrue(log().contains("New Network Found on External Database"));
        assertFalse(Prefs.getHistory(app).split("\n\n")[0].contains("Warning Level"));

        check(lte(true, 222, 10));
        assertTrue(log().contains("New Network Unconfirmed by External Database"));
        String newest = Prefs.getHistory(app).split("\n\n")[0];
        assertTrue(newest.contains("CID: 222") && newest.contains("Warning Level: LOW"));
    }

    @Test
    public void aNewCellIsContributedWithARecentFix() throws Exception {
        startService();
        check(lte(true, 333, 30));
        assertTrue(log().contains("Contribution to External Database NOT Sent due to Unavailable Location."));
        assertFalse(known(333, 30));

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.5);
        fix.setLongitude(4.5);
        fix.setAccuracy(20);
        fix.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        check(lte(true, 444, 30));
        assertTrue(log().contains("Successfully Contributed to External Database."));
        assertTrue(known(444, 30));
    }
}
