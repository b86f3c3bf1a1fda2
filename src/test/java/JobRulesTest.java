/*
 * Checks two clamping rules on static settings. TimeFormatter's format index is forced into the
 * range of the list formatAll returns, and IdleTimeoutDialog accepts a fixed span of idle minutes,
 * with setPeriodMinutes clamping any value outside it.
 */
import static org.junit.Assert.*;

import java.util.Date;

import org.junit.Test;

/**
 * The rules the settings jobs rest on: the date format index bounds (issue 3) and the idle minutes
 * the settings dialog accepts (issue 10).
 */
public class JobRulesTest {

    @Test(timeout = 10000)
    public void dateFormatIndexIsClampedToTheOfferedFormats() {
        Date d = new Date(1234567890000L);
        String[] all = TimeFormatter.formatAll(d);
        int last = all.length - 1;
        // Each pair is {requested index, expected index}: negatives clamp to 0, and anything past
        // the last offered format clamps to last, so 99 ends on the final entry.
        int[][] cases = { { -5, 0 }, { -1, 0 }, { 0, 0 }, { 2, 2 }, { last, last }, { last + 1, last }, { 99, last } };
        for (int[] c : cases) {
            TimeFormatter.setFormatIndex(c[0]);
            assertEquals("index " + c[0], c[1], TimeFormatter.formatIndex);
            assertEquals("index " + c[0], all[c[1]], TimeFormatter.format(d));
        }
        // The formats must print this date differently, or a wrongly clamped index could still
        // pass the text comparison above.
        assertEquals("each offered format differs", all.length, new java.util.HashSet<String>(java.util.Arrays.asList(all)).size());
    }

    @Test(timeout = 10000)
    public void idleMinutesAreAcceptedFrom10To240() {
        assertFalse(IdleTimeoutDialog.isValidMinutes(9));
        assertTrue(IdleTimeoutDialog.isValidMinutes(10));
        assertTrue(IdleTimeoutDialog.isValidMinutes(240));
        assertFalse(IdleTimeoutDialog.isValidMinutes(241));
        // Out-of-range values are clamped rather than rejected: 5 minutes becomes 10 and 1000
        // becomes 240, stored as milliseconds.
        IdleTimeoutDialog.setPeriodMinutes(5);
        assertEquals(10 * 60000L, IdleTimeoutDialog.periodMillis);
        IdleTimeoutDialog.setPeriodMinutes(1000);
        assertEquals(240 * 60000L, IdleTimeoutDialog.periodMillis);
    }
}
