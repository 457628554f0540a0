/*
 * Formats the current day as a yyyyMMdd string using US locale digits.
 */
package com.fennera.manager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateManager {
    // 오늘 날짜(yyyyMMdd)
    public static String getDate() {
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
    }
}
