/*
 * Checks the short elapsed-time labels that DateDisplay.getTimeAgo gives against a fixed now,
 * across each unit and for unknown and future times.
 */
package com.telsatia.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DateDisplayTest {

    private static final long NOW = 1_700_000_000_000L;
    private static final long MINUTE = 60_000L;

    @Test
    public void labelsEachRange() {
        assertEquals("now", DateDisplay.getTimeAgo(NOW - 59_000L, NOW));
        assertEquals("5m", DateDisplay.getTimeAgo(NOW - 5 * MINUTE, NOW));
        // Three hours and one millisecond still reads 3h, so a partly passed unit is dropped.
        assertEquals("3h", DateDisplay.getTimeAgo(NOW - 3 * 60 * MINUTE - 1, NOW));
        assertEquals("2d", DateDisplay.getTimeAgo(NOW - 2 * 24 * 60 * MINUTE, NOW));
        assertEquals("3w", DateDisplay.getTimeAgo(NOW - 21 * 24 * 60 * MINUTE, NOW));
        assertEquals("1y", DateDisplay.getTimeAgo(NOW - 400 * 24 * 60 * MINUTE, NOW));
    }

    @Test
    public void unknownAndFutureTimes() {
        // A zero time gives an empty label, and a time after now reads now.
        assertEquals("", DateDisplay.getTimeAgo(0, NOW));
        assertEquals("now", DateDisplay.getTimeAgo(NOW + 10 * MINUTE, NOW));
    }
}
