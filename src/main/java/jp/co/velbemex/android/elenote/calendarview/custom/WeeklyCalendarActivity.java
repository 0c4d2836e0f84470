/*
 * Weekly form of the shared calendar activity: it supplies a WeeklyCalendarView for a date and
 * moves mCurrentCalendar seven days at a time for next and previous. Its button handlers jump to
 * the week holding today and open the app's new-event screen for a day in the shown week.
 * mCurrentCalendar, mCurrentCalendarView, mViewId, mViewSettingData and mContext are not declared
 * here and come from AbstCalendarActivity.
 */
package jp.co.velbemex.android.elenote.calendarview.custom;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import java.util.Calendar;

import jp.co.velbemex.android.elenote.calendarview.custom.util.CalendarUtil;
import jp.co.velbemex.android.elenote.calendarview.custom.view.AbstCalendarView;
import jp.co.velbemex.android.elenote.calendarview.custom.view.WeeklyCalendarView;
import jp.co.velbemex.android.elenote.util.EleNotePackageUtil;
import jp.co.velbemex.android.elenote.util.LogWriter;

public class WeeklyCalendarActivity extends AbstCalendarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected AbstCalendarView createCurrentView(Calendar cal,
			boolean isFirstReadData) {
		// mViewId and isFirstReadData are passed on unchanged, and the view always gets the fixed
		// id R.id.CalendarView.
		WeeklyCalendarView calendarView = new WeeklyCalendarView(this,cal,mViewId,isFirstReadData);
		calendarView.setId(R.id.CalendarView);
		return calendarView;
	}

	@Override
	protected void moveToNextCalendar() {
		// Calendar.add rolls over month and year, so 28 January plus seven days gives 4 February.
		mCurrentCalendar.add(Calendar.DAY_OF_MONTH, 7);
		
	}

	@Override
	protected void moveToPrevCalendar() {
		mCurrentCalendar.add(Calendar.DAY_OF_MONTH, -7);

	}


	public void onToWeekButtonClicked(View v) {
		Calendar toWeekCal = Calendar.getInstance();
		int startDayOfWeek = mViewSettingData.getStartWeek();
		// Today is moved back to the head of its week by the start-of-week setting, and the jump
		// only happens when that date differs from mCurrentCalendar in year, month or day, so
		// pressing it on the current week does nothing.
		CalendarUtil.convCalendarToWeekHead(toWeekCal, startDayOfWeek);
		if (!(mCurrentCalendar.get(Calendar.YEAR) == toWeekCal.get(Calendar.YEAR)&&
				mCurrentCalendar.get(Calendar.MONTH) == toWeekCal.get(Calendar.MONTH)&&
				mCurrentCalendar.get(Calendar.DAY_OF_MONTH)== toWeekCal.get(Calendar.DAY_OF_MONTH))) {
			moveToCalendar(toWeekCal);			
		}
	}
	
	public void onNewEventButtonClicked(View v) {
        Intent intent = new Intent();
        intent.setClassName(EleNotePackageUtil.getPackageName(mContext), EleNotePackageUtil.getClassPackage() + ".calendar.CalendarNewPlanActivity");
        Calendar currentDay = Calendar.getInstance();
        CalendarUtil.convCalendarToDayHead(currentDay);
		LogWriter.d("WeeklyCalendarActivity", "onNewEventButtonClicked currentDay=" +currentDay.getTime() +
				" startCalendar=" + mCurrentCalendarView.getStartCalendar().getTime() +
				" endCalendar=" + mCurrentCalendarView.getEndCalendar().getTime());
        long editEventTime;
        // Today at the start of the day is used only if it lies in the shown range, start
        // inclusive and end exclusive; otherwise the new event defaults to the date held in
        // mCurrentCalendar, e.g. when browsing a week a month ahead.
        if (currentDay.getTimeInMillis() < mCurrentCalendarView.getStartCalendar().getTimeInMillis() ||
        		currentDay.getTimeInMillis() >= mCurrentCalendarView.getEndCalendar().getTimeInMillis()) {
        	editEventTime = mCurrentCalendar.getTimeInMillis();
        } else {
        	editEventTime = currentDay.getTimeInMillis();
        }
        intent.putExtra("select_day", editEventTime);
        // The view id goes out as select_calendar, and the screen is started with request code 3.
        intent.putExtra("select_calendar", mViewId);

        intent.setAction(EleNotePackageUtil.getPackageName(mContext) + ".intent.action.EDIT_EVENTS");
        startActivityForResult(intent, 3);		
	}

}
