/*
 * Drives self learning through startLearning and stopLearning, then reads getLearningStatus and
 * getLearningState. The state reads 1 while running, 3 once completed and 4 once stopped.
 */
package com.braroto.cellspycatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Self learning: ExpiryTimer as the service drives it. */
public class LearningTest extends HostTest {

    @Test
    public void theRemainingTimeIsToldInDaysHoursAndMinutesAndSurvivesARestart() {
        createService();
        setting("self_learning_period", "26");
        service.startLearning();
        // 26 hours, minus the moments already passed, rounds down to 1 day, 1 hour and 59 minutes.
        assertEquals("1 day, 1 hour  and 59 minutes", service.getLearningStatus());
        setting("self_learning_period", "1000");
        service.startLearning();
        assertEquals("41 days, 15 hours  and 59 minutes", service.getLearningStatus());
        // A new service instance reads state 1 back from storage.
        CellSpyCatcherService restarted = Robolectric.setupService(CellSpyCatcherService.class);
        assertEquals(1, restarted.getLearningState());
    }

    @Test
    public void stopCancelsOnlyARunningTimer() throws Exception {
        startService();
        service.startLearning();
        service.stopLearning();
        assertEquals(4, service.getLearningState());
        learnNoHours();
        check(lte(true, 100, 10));
        assertEquals(3, service.getLearningState());
        assertTrue(log().contains("Self Learning Process Completed."));
        // Stopping after completion leaves state 3.
        service.stopLearning();
        assertEquals(3, service.getLearningState());
    }
}
