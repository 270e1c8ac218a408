package com.velnotix.systems.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtil {

    // An XMLTV time ("yyyyMMddHHmmss +zzzz", UTC when the offset is missing) as local time in the
    // same pattern; text that is no such time is returned as it is.
    public static String UTCStringToLocalString(String time) {
        String pattern = "yyyyMMddHHmmss Z";
        try {
            String value = time.trim();
            // 14 is the length of "yyyyMMddHHmmss". Longer text is read as carrying an offset,
            // such as " +0200".
            SimpleDateFormat input = new SimpleDateFormat(value.length() > 14 ? pattern : "yyyyMMddHHmmss", Locale.US);
            // Only matters when there is no offset. When "Z" is parsed, the given offset wins.
            input.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date date = input.parse(value);
            // The new formatter uses the device's default zone, which is what makes the result
            // local.
            return new SimpleDateFormat(pattern, Locale.US).format(date);
        } catch (ParseException e) {
            // A null time throws at trim, because only ParseException is caught.
            return time;
        }
    }
}
