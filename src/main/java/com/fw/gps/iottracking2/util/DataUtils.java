/*
 * Returns the number of days in a month via GregorianCalendar; month 1 (February) gives 28 or 29
 * depending on the year.
 */
package com.fw.gps.iottracking2.util;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class DataUtils {

    /**
     * 某月的天数; month 从 0 开始 (Calendar.MONTH), -1 为上一年的十二月
     */
    public static int getDays(int year, int month) {
        return new GregorianCalendar(year, month, 1).getActualMaximum(Calendar.DAY_OF_MONTH);
    }
}
