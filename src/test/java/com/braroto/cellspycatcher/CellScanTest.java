/*
 * Drives the service's periodic check through HostTest. Each check serves a list of LTE or CDMA
 * cells, sends the period broadcast and waits for the worker thread. The tests then read the known
 * networks, the history and the event log. Most tests first remove the active network, seed known
 * cells, and end self learning with learnNoHours. They then feed new cells to see which LAC or NID
 * rule and which warning level the history records.
 */
package com.braroto.cellspycatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.PowerManager;
import android.telephony.CellIdentityCdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import org.junit.Test;

/** The periodic cell check (CellScanTask) as the service runs it on each periodic broadcast. */
public class CellScanTest extends HostTest {

    /**
     * The -1 limit keeps trailing empty parts, so a match at the end still counts; "x,100,10,y"
     * searched for ",100,10," splits in two and gives 1.
     */
    private static int count(String text, String part) {
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    /** The newest network in the history, as the service wrote it. */
    private String newest() {
        // Entries are split on blank lines; an empty history gives "".
        return Prefs.getHistory(app).split("\n\n")[0];
    }

    @Test
    public void aRepeatedCellIsNotStoredOrLoggedAgainButARevisitIsInRegisterModePlus() throws Exception {
        startService();
        check(lte(true, 100, 10));
        check(lte(true, 100, 10));
        check(lte(true, 200, 10));
        // Going back to cell 100 after 200 neither stores nor logs it a second time.
        check(lte(true, 100, 10));
        assertEquals(1, count(Prefs.getKnownNetworks(app), ",100,10,"));
        assertEquals(1, count(log(), "CID: 100,"));

        setting("register_mode_plus", true);
        // With register_mode_plus on, moving back to 200 logs it again. The repeat at the next
        // check does not, so the count is 2 together with the first visit.
        check(lte(true, 200, 10));
        check(lte(true, 200, 10));
        assertEquals(2, count(log(), "CID: 200,"));
    }

    @Test
    public void nothingIsWarnedDuringSelfLearning() throws Exception {
        noInternet();
        startService();
        service.startLearning();
        check(lte(true, 100, 10));
        check(lte(true, 200, 20));
        // Learning is still running, state 1, after both checks.
        assertEquals(1, service.getLearningState());
        assertFalse(Prefs.getHistory(app).contains("Warning Level"));
        assertFalse(log().contains("UNKNOWN"));
    }

    @Test
    public void lacRulesSetTheWarningLevelAfterSelfLearning() throws Exception {
        noInternet();
        startService();
        // Seeds LAC 10 with cells 100 and 101, and LAC 20 with cell 200, before learning ends.
        check(lte(true, 100, 10));
        check(lte(true, 200, 20));
        check(lte(true, 101, 10));
        learnNoHours();

        check(lte(true, 300, 20));
        assertTrue(newest().contains("(LAC was Changed!)\nWarning Level: MEDIUM"));
        check(lte(true, 400, 30));
        assertTrue(newest().contains("(LAC NEVER SEEN BEFORE!)\nWarning Level: HIGH"));
        // Cell 100 is known in LAC 10, so seeing it in LAC 40 marks it as a duplicate.
        check(lte(true, 100, 40));
        assertTrue(newest().contains("(DUPLICATE CELL!)\nWarning Level: HIGH"));

        MediaPlayer lastSound = CellSpyCatcherService.alertPlayer;
        // Cell 500 stays in LAC 40 from the check before, so the level is LOW and suppressed, and
        // alertPlayer is not replaced.
        check(lte(true, 500, 40));
        assertTrue(newest().contains("(Warning Suppressed)\nWarning Level: LOW"));
        assertSame(lastSound, CellSpyCatcherService.alertPlayer);
    }

    @Test
    public void theDurationIsFilledInWhenTheUnknownNetworkIsGone() throws Exception {
        noInternet();
        startService();
        check(lte(true, 100, 10));
        learnNoHours();
        MediaPlayer lastSound = CellSpyCatcherService.alertPlayer;
        check(lte(true, 300, 30));
        // A new player instance shows an alert sound was started for the unknown network.
        assertNotSame(lastSound, CellSpyCatcherService.alertPlayer);
        assertTrue(newest().endsWith("Approx Duration: "));
        // Going back to the known cell closes the open entry and fills in its duration in seconds.
        check(lte(true, 100, 10));
        assertTrue(log().contains("Unknown Network No Longer Detected."));
        assertTrue(newest().matches("(?s).*Warning Level: HIGH\nApprox Duration: \\d+ sec"));
    }

    @Test
    public void noCheckWhileTheScreenIsOff() throws Exception {
        startService();
        // A non-interactive screen makes the check do nothing, so both stores stay empty.
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
        check(lte(true, 100, 10));
        assertEquals("", Prefs.getHistory(app));
        assertEquals("", Prefs.getKnownNetworks(app));
    }

    @Test
    public void visibleNeighboursLowerTheLevelAndNoneRaiseIt() throws Exception {
        noInternet();
        setting("analyze_neighboring_networks", true);
        startService();
        // The registered cell 100 in LAC 10 comes with seven unregistered neighbours while
        // learning has not yet ended.
        check(lte(true, 100, 10), lte(false, 1, 1001), lte(false, 2, 1002), lte(false, 3, 1003),
                lte(false, 4, 1004), lte(false, 5, 1005), lte(false, 6, 1006), lte(false, 7, 1007));
        learnNoHours();
        // LAC never seen, HIGH: one step down with a neighbour in view, one up to VERY HIGH without.
        check(lte(true, 300, 30), lte(false, 8, 1008));
        assertTrue(newest().endsWith("Warning Level: MEDIUM\nApprox Duration: "));
        check(lte(true, 400, 40));
        assertTrue(newest().endsWith("Warning Level: VERY HIGH\nApprox Duration: "));
        // LOW (same LAC) with a neighbour stays LOW, the lowest level.
        check(lte(true, 401, 40), lte(false, 9, 1009));
        assertTrue(newest().endsWith("Warning Level: LOW\nApprox Duration: "));
    }

    private static CellInfo cdma(int baseStationId, int networkId) {
        CellInfoCdma cell = new CellInfoCdma();
        cell.setRegistered(true);
        // The arguments are NID, SID 5 and BID, which shows in the history as "BID: 700, NID: 3,
        // SID: 5".
        cell.setCellIdentity(new CellIdentityCdma(networkId, 5, baseStationId, 0, 0, null, null));
        return cell;
    }

    @Test
    public void cdmaNidRulesMirrorTheLacRules() throws Exception {
        noInternet();
        startService();
        check(cdma(700, 1));
        check(cdma(800, 2));
        learnNoHours();
        // BID 700 was learned under NID 1, so it is a duplicate cell under NID 3 with level HIGH,
        // like cell 100 under a new LAC.
        check(cdma(700, 3));
        assertTrue(newest().contains("BID: 700, NID: 3, SID: 5\n(DUPLICATE CELL!)\nWarning Level: HIGH"));
    }
}
