/*
 * Checks ConversionUtils date conversions: epoch to UTC text and back, parsing text that carries
 * an explicit +0000 offset, and local formatting that appends the zone offset.
 */
package com.talvaria.android.wunelliutilities;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConversionUtilsTest {

    @Test
    public void serverDatesRoundTripAndReportTimesCarryTheirOffset() {
        Context context = RuntimeEnvironment.getApplication();
        String format = "yyyy-MM-dd'T'HH:mm:ss.SSS";
        long epoch = 1714548600123L; // 2024-05-01 07:30:00.123 UTC

        assertEquals("2024-05-01T07:30:00.123", ConversionUtils.EpochToUtc(epoch));
        assertEquals(epoch, ConversionUtils.UTCToEpoch(context, ConversionUtils.EpochToUtc(epoch), format));
        // The +0000 suffix is expected to parse even though format has no zone field;
        // 1577836800000 is 2020-01-01 00:00 UTC.
        assertEquals(1577836800000L, ConversionUtils.UTCToEpoch(context, "2020-01-01T00:00:00.000+0000", format));
        // GMT+01:00 moves 07:30 to 08:30, and the offset is appended as +0100.
        assertEquals("2024-05-01T08:30:00.123+0100", ConversionUtils.EpochToLocalTime(epoch, TimeZone.getTimeZone("GMT+01:00")));
    }
}
