/*
 * Formats a Calendar's instant as a date-only or time-only string, using the format chosen by
 * Android's DateFormat for the given Context. That format follows the device locale and, for
 * times, the user's 12/24-hour setting.
 */
package com.privenex.hibernatos.logic;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Calendar;
import java.util.Date;

public class DataUtil {
    /**
     * The string starts empty but is always replaced by the formatted date before it is returned.
     */
    public static String getReadableDateFromCalendar(Context context, Calendar calendar){
        String strDate = "";
        Date dt = calendar.getTime();
        java.text.DateFormat df = DateFormat.getDateFormat(context);
        strDate = df.format(dt);

        return strDate;
    }

    public static String getReadableTimeFromCalendar(Context context, Calendar calendar) {
        String str = "";
        Date dt = calendar.getTime();
        java.text.DateFormat df = DateFormat.getTimeFormat(context);
        str = df.format(dt);

        return str;
    }

}
