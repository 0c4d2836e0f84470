package jp.co.velbemex.android.elenote.calendar;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import jp.co.velbemex.android.elenote.StartApp;
import jp.co.velbemex.android.elenote.calendar.util.ReadContentData;
import jp.co.velbemex.android.elenote.util.LabelView;
import jp.co.velbemex.android.elenote.util.EleNotePackageUtil;

import static org.robolectric.Shadows.shadowOf;

/** The calendar screens' tests: a set-up app in local mode, its plans, its views, and the start from the launcher. */
public final class CalendarScreens {
	static final String CALENDAR = "content://jp.co.velbemex.android.elenote.calendar/";

	private CalendarScreens() {
	}

	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The first run done, local store, tutorial seen; lastCalendar is the screen the launcher opens. */
	static void setUpDone(String lastCalendar) throws Exception {
		StartApp.host();
		StartApp.firstRunDone("local").putString("last_calendar", lastCalendar).commit();
	}

	/** Starts the launcher and the calendar screen it opens (widgetAct 0: the last one; 3: the day). */
	static Activity startFromLauncher(int widgetAct) {
		Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		if (widgetAct != 0) {
			launcher.putExtra("widget_call_act", widgetAct);
		}
		Activity dummy = Robolectric.buildActivity(StartApp.activityClass(launcher), launcher).setup().get();
		return start(shadowOf(dummy).getNextStartedActivity());
	}

	static Activity start(Intent intent) {
		Activity screen = Robolectric.buildActivity(StartApp.activityClass(intent), intent).setup().get();
		settle();
		return screen;
	}

	/** Lets the pages' plan readers (threads) finish and their results reach the main thread. */
	static void settle() {
		for (int round = 0; round < 3; round++) {
			ShadowLooper.idleMainLooper();
			for (Thread thread : Thread.getAllStackTraces().keySet()) {
				if (thread instanceof ReadContentData) {
					try {
						thread.join(5000);
					} catch (InterruptedException e) {
						throw new IllegalStateException(e);
					}
				}
			}
		}
		ShadowLooper.idleMainLooper();
	}

	/** The texts shown under the view: text views' and plan labels'. */
	static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		if (view.getVisibility() != View.VISIBLE) {
			return texts;
		}
		if (view instanceof TextView) {
			texts.add(((TextView) view).getText().toString());
		} else if (view instanceof LabelView) {
			texts.add((String) ReflectionHelpers.getField(view, "mText"));
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return texts;
	}

	/** The page that the screen hosts: the design's child activity. */
	static Activity page(Activity screen) {
		return ((ActivityGroup) screen).getLocalActivityManager().getCurrentActivity();
	}

	/** Today at midnight, local time. */
	static Calendar today() {
		Calendar today = Calendar.getInstance();
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);
		return today;
	}

	/** A one-hour plan at 10:00 on the day (local time) in the first local calendar; returns its id. */
	static long addPlan(String title, Calendar day) {
		ContentResolver resolver = app().getContentResolver();
		Calendar start = (Calendar) day.clone();
		start.set(Calendar.HOUR_OF_DAY, 10);
		start.set(Calendar.MINUTE, 0);
		ContentValues event = new ContentValues();
		event.put("calendar_id", 1);
		event.put("title", title);
		event.put("dtstart", start.getTimeInMillis());
		event.put("dtend", start.getTimeInMillis() + 3600000L);
		event.put("eventTimezone", TimeZone.getDefault().getID());
		event.put("allDay", 0);
		event.put("hasAlarm", 0);
		event.put("eventStatus", 1);
		return Long.parseLong(resolver.insert(Uri.parse(CALENDAR + "events"), event).getLastPathSegment());
	}

	/** An open todo to be done at noon on the day (local time). */
	static void addTodo(String title, Calendar day) {
		Calendar due = (Calendar) day.clone();
		due.set(Calendar.HOUR_OF_DAY, 12);
		ContentValues todo = new ContentValues();
		todo.put("titlename", title);
		todo.put("status", 0);
		todo.put("priority", 0);
		todo.put("execution_date", due.getTimeInMillis());
		todo.put("group_id", 1);
		app().getContentResolver().insert(Uri.parse("content://jp.co.velbemex.android.elenote.contents/todo"), todo);
	}

	/** A second view of the local calendar drawn by the app's own (default) design, made the current view. */
	static int useDefaultDesign() {
		return useDefaultDesign("local");
	}

	static int useDefaultDesign(String saveLocation) {
		ContentResolver resolver = app().getContentResolver();
		ContentValues view = new ContentValues();
		view.put("calendar_name", "Default");
		view.put("save_location", saveLocation);
		for (String type : new String[] {"monthly", "weekly", "daily"}) {
			view.put(type + "_view_package", app().getPackageName());
		}
		int id = Integer.parseInt(resolver.insert(Uri.parse(CALENDAR + "calendarviews"), view).getLastPathSegment());
		ContentValues link = new ContentValues();
		link.put("view_id", id);
		link.put("save_location", saveLocation);
		link.put("calendar_id", 1);
		resolver.insert(Uri.parse(CALENDAR + "calendarswithviews"), link);
		EleNotePackageUtil.getEleNotePreference(app()).edit().putInt("current_calendar_view", id).commit();
		return id;
	}
}
