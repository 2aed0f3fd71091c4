// Stand-in for the com.nianzai utility library (not served by any registry): only the members the project calls.
package com.nianzai.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateTimeUtil {

    /** Now as yyyyMMddHHmmss. */
    public static String longtime() {
        return currentDate("yyyyMMddHHmmss");
    }

    /** Now as yyyy-MM-dd HH:mm:ss. */
    public static String now() {
        return currentDate("yyyy-MM-dd HH:mm:ss");
    }

    public static String currentDate(String pattern) {
        return new SimpleDateFormat(pattern).format(new Date());
    }

    public static Date addDay(Date date, int days) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.DAY_OF_MONTH, days);
        return cal.getTime();
    }

    public static String addDay(Date date, int days, String pattern) {
        return new SimpleDateFormat(pattern).format(addDay(date, days));
    }
}
