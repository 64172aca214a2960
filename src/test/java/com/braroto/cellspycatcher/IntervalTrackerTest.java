/*
 * IntervalTracker averages the gap between samples: one sample gives 0, and samples 0, 10, 20 give
 * (20 - 0) / 2 = 10.
 */
package com.braroto.cellspycatcher;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class IntervalTrackerTest {

    @Test
    public void theAverageIsTheSpanOverTheIntervals() {
        IntervalTracker tracker = new IntervalTracker(null, null, "app");
        tracker.addSample(0);
        assertEquals(0, tracker.getAverageInterval());
        tracker.addSample(10);
        tracker.addSample(20);
        assertEquals(10, tracker.getAverageInterval());
    }
}
