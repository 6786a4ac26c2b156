/*
 * Null-tolerant conversions between Calendar and Date. fromDate builds its Calendar in the default
 * time zone and locale.
 */
package com.talnolio.ls.util;

import java.util.Calendar;
import java.util.Date;

public class CalendarUtil {

    public static Date toDate(Calendar calendar) {
        return calendar == null ? null : calendar.getTime();
    }

    public static Calendar fromDate(Date date) {
        if (date == null) return null;
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }
}
