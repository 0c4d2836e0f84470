/*
 * Runs the one-month page of the calendar, which the shared base activity drives through its
 * hooks. createCurrentView supplies a month view, and the next and previous hooks move
 * mCurrentCalendar by one month. The two buttons either jump back to the current month or open the
 * new event editor with a date chosen from the month shown.
 */
package jp.co.velbemex.android.elenote.calendarview.custom;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import java.util.Calendar;

import jp.co.velbemex.android.elenote.calendarview.custom.util.CalendarUtil;
import jp.co.velbemex.android.elenote.calendarview.custom.view.AbstCalendarView;
import jp.co.velbemex.android.elenote.calendarview.custom.view.MonthlyCalendarView;
import jp.co.velbemex.android.elenote.util.EleNotePackageUtil;

public class MonthlyCalendarActivity extends AbstCalendarActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected AbstCalendarView createCurrentView(Calendar cal,boolean isFirstReadData) {
        // The view receives mViewId and isFirstReadData, and it gets the same fixed
        // R.id.CalendarView id that the daily screen uses.
        MonthlyCalendarView monthlyCalendarView =new MonthlyCalendarView(this,cal,mViewId,isFirstReadData);
        monthlyCalendarView.setId(R.id.CalendarView);
        return monthlyCalendarView;
    }

    @Override
    protected void moveToNextCalendar() {
        // Calendar.add on MONTH clamps the day of the month, so the 31st of January plus one month
        // becomes the last day of February.
        mCurrentCalendar.add(Calendar.MONTH,1);
    }

    @Override
    protected void moveToPrevCalendar() {
        mCurrentCalendar.add(Calendar.MONTH,-1);
    }

    public void onToMonthButtonClicked(View view) {
        Calendar toMonthCal = Calendar.getInstance();
        // Now is converted to the head of the month, and the page moves only when the year, month
        // or day of mCurrentCalendar differs from that head. For example, when the current month
        // is shown on a date other than its head, the day differs and the page still moves.
        CalendarUtil.convCalendarToMonthHead(toMonthCal);
        if(mCurrentCalendar.get(Calendar.YEAR) != toMonthCal.get(Calendar.YEAR)
                || mCurrentCalendar.get(Calendar.MONTH) != toMonthCal.get(Calendar.MONTH)
                || mCurrentCalendar.get(Calendar.DATE) != toMonthCal.get(Calendar.DATE)) {
            moveToCalendar(toMonthCal);
        }
    }
    public void onNewEventButtonClicked(View view) {
        Intent intent = new Intent();
        intent.setClassName(EleNotePackageUtil.getPackageName(this), EleNotePackageUtil.getClassPackage() + ".calendar.CalendarNewPlanActivity");
        long editEventTime;
        Calendar currentDay = Calendar.getInstance();
        CalendarUtil.convCalendarToDayHead(currentDay);

        // Within the shown month the new event defaults to today, else to the shown date. Both the
        // year and the month are compared.
        if(currentDay.get(Calendar.YEAR) == mCurrentCalendar.get(Calendar.YEAR)
                && currentDay.get(Calendar.MONTH) == mCurrentCalendar.get(Calendar.MONTH)) {
            // For example, if today falls in the shown month, the editor opens on today's date. If
            // another month is shown, it opens on mCurrentCalendar's date.
            editEventTime = currentDay.getTimeInMillis();
        } else {
            editEventTime = mCurrentCalendar.getTimeInMillis();
        }
        intent.putExtra("select_day",editEventTime);
        intent.putExtra("select_calendar",mViewId);
        intent.setAction(EleNotePackageUtil.getPackageName(mContext) +".intent.action.EDIT_EVENTS");
        // Request code 3 matches the code the daily screen uses when it opens the editor.
        startActivityForResult(intent, 3);
    }
}
