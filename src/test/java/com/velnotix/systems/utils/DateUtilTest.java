package com.velnotix.systems.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class DateUtilTest {

    // XMLTV times are read back by the screens with this pattern; the instant must survive.
    @Test
    public void xmltvTimesKeepTheirInstantInTheLocalZone() throws Exception {
        TimeZone saved = TimeZone.getDefault();
        // A fixed zone keeps the expected text stable; the default is JVM-wide, so the finally
        // puts it back.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            SimpleDateFormat screens = new SimpleDateFormat("yyyyMMddHHmmss Z");
            long noonUtc = 1704110400000L; // 2024-01-01 12:00 UTC
            String local = DateUtil.UTCStringToLocalString("20240101120000 +0000");
            // New York is UTC-5 in January: 12:00 UTC is 07:00 -0500.
            assertEquals("20240101070000 -0500", local);
            assertEquals(noonUtc, screens.parse(local).getTime());
            // 14:00 at +0200 is the same instant as 12:00 UTC.
            assertEquals(noonUtc, screens.parse(DateUtil.UTCStringToLocalString("20240101140000 +0200")).getTime());
            // without an offset the time is UTC
            assertEquals(noonUtc, screens.parse(DateUtil.UTCStringToLocalString("20240101120000")).getTime());
        } finally {
            TimeZone.setDefault(saved);
        }
    }
}
