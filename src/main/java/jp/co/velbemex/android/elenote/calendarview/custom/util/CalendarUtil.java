/*
 * Static helpers that test for weekends, count whole days between two instants, and move a
 * Calendar in place to the start of its day, week or month. The three moving methods first switch
 * the calendar to UTC and then zero the time of day, so the fields they change are read in UTC.
 */
package jp.co.velbemex.android.elenote.calendarview.custom.util;

import java.util.Calendar;
import java.util.TimeZone;

/**
*
* カレンダーに関する共通プロパティを扱う
*
*/
public class CalendarUtil {

    // 土日かどうかを判定
    public static boolean isWeekEnd(Calendar cal) {
        boolean isWeekEnd = false;

        if (cal.get(Calendar.DAY_OF_WEEK) ==  Calendar.SATURDAY
                || cal.get(Calendar.DAY_OF_WEEK) ==  Calendar.SUNDAY) {
            isWeekEnd = true;
        }
        return isWeekEnd;
    }

    //2つの日付の差を求める
    public static int getDateDif(Calendar fromCalendar, Calendar toCalendar) {
        // Example: from 3 days 5 hours after to gives 3; the sign is dropped after truncation, so
        // argument order does not matter.
        int date = getDayFromMillis(fromCalendar.getTimeInMillis() - toCalendar.getTimeInMillis());
        return Math.abs(date);
    }


    public static int getDayFromMillis(long millis){
        // Integer division truncates toward zero: 36 hours gives 1, and -36 hours gives -1.
        return (int)((millis)/(1000L * 60 * 60 *24));
    }

    // 月の初日に移動し、時間を削る
    public static void convCalendarToMonthHead(Calendar cal) {

        cal.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Moves back DATE-1 days, e.g. the 17th moves back 16 days to the 1st.
        cal.add(Calendar.DATE, (cal.get(Calendar.DATE)-1) * -1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        // Forces the pending field changes to be computed now.
        cal.getTimeInMillis();
    }

    /**
     * startWeekNumber uses Calendar.DAY_OF_WEEK values. Example: a Wednesday (4) with start Monday
     * (2) moves back 2 days; a Tuesday (3) with start Thursday (5) moves back 3-5+7 = 5 days, to
     * the previous Thursday.
     */
    public static void convCalendarToWeekHead(Calendar cal, int startWeekNumber) {
        cal.setTimeZone(TimeZone.getTimeZone("UTC"));
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        // 週の開始曜日でなければ、開始曜日まで日付を戻す
        if( cal.get(Calendar.DAY_OF_WEEK ) != startWeekNumber ){
            cal.setFirstDayOfWeek(Calendar.SUNDAY);
            if (cal.get(Calendar.DAY_OF_WEEK) > startWeekNumber) {
                cal.add(Calendar.DATE, (cal.get(Calendar.DAY_OF_WEEK)-startWeekNumber) * -1);
            } else {
                cal.add(Calendar.DATE, (cal.get(Calendar.DAY_OF_WEEK)-startWeekNumber+7) * -1);
            }

        }
    }

    public static void convCalendarToDayHead(Calendar cal) {
        cal.setTimeZone(TimeZone.getTimeZone("UTC"));
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
    }
}
