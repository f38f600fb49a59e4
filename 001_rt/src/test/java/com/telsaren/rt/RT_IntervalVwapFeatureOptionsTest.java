/*
 * Checks RT_IntervalVwapFeatureOptions. compareDateTime places a yyyyMMddHHmmss value before (-1),
 * inside (0) or after (1) the interval. A missing end defaults to midnight closing the start day,
 * and a reversed interval or a value of any other form is rejected.
 */
package com.telsaren.rt;

import static org.junit.Assert.*;

import com.telsaren.rt.RT_IntervalVwapFeatureOptions.IntervalVwapOption;
import java.time.format.DateTimeParseException;
import org.junit.Test;

public class RT_IntervalVwapFeatureOptionsTest {

    @Test
    public void compareDateTimeTellsBeforeInsideAndAfter() {
        RT_IntervalVwapFeatureOptions options = new RT_IntervalVwapFeatureOptions("20261212093000", "20261212160000");
        assertEquals(-1, options.compareDateTime("20261212092959"));
        assertEquals(0, options.compareDateTime("20261212093000"));
        assertEquals(0, options.compareDateTime("20261212155959"));
        // The end instant itself already counts as after, so the interval excludes its end while
        // including its start.
        assertEquals(1, options.compareDateTime("20261212160000"));
        assertEquals(1, options.compareDateTime("20261213000000"));
    }

    @Test
    public void missingEndIsTheEndOfTheStartDay() {
        RT_IntervalVwapFeatureOptions options = new RT_IntervalVwapFeatureOptions("20261212093000", null);
        assertEquals("20261212", options.getOption(IntervalVwapOption.START_DATE));
        assertEquals("093000", options.getOption(IntervalVwapOption.START_TIME));
        assertEquals("20261213", options.getOption(IntervalVwapOption.END_DATE));
        assertEquals("000000", options.getOption(IntervalVwapOption.END_TIME));
        // A request id is generated even though none was given.
        assertNotNull(options.getOption(IntervalVwapOption.REQUEST_ID));
        // The last second of the start day still falls inside the default interval.
        assertEquals(0, options.compareDateTime("20261212235959"));
    }

    @Test
    public void badIntervalsAreRejected() {
        assertThrows(IllegalArgumentException.class, () -> new RT_IntervalVwapFeatureOptions("20261212160000", "20261212093000"));
        // The start is parsed in the constructor, so a badly formed start fails at once.
        assertThrows(DateTimeParseException.class, () -> new RT_IntervalVwapFeatureOptions("2026-12-12", null));
        assertThrows(DateTimeParseException.class,
                () -> new RT_IntervalVwapFeatureOptions("20261212093000", null).compareDateTime("093000"));
    }
}
