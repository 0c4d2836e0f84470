/*
 * Drives the app's content providers through a ContentResolver with content URIs, the same way the
 * screens do. The calendar provider is checked for a seeded calendar, events that come back with
 * their calendar's colour, reminders stored and changed under an event id bound to "?", and a
 * broadcast naming the reminder once its event id is written again. The custom provider is checked
 * for a stored view setting read back through the row URI that the insert returns. Both providers
 * must throw on a path they have no table for.
 */
package jp.co.velbemex.android.elenote.calendar.database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The app's own providers, reached through the manifest's authorities as the screens reach them. */
@RunWith(RobolectricTestRunner.class)
public class ProvidersTest {
	/**
	 * Base of every calendar-provider URI; each test appends a table path such as "calendars",
	 * "events" or "reminders".
	 */
	private static final String CALENDAR = "content://jp.co.velbemex.android.elenote.calendar/";

	private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

	@Test
	public void eventWithReminderIsStoredAndReadWithItsCalendarColour() {
		Cursor calendars = resolver.query(Uri.parse(CALENDAR + "calendars"), null, null, null, null);
		// Without this seeded row there is no calendar id for the event, so the test stops here
		// with that message.
		assertTrue("the first run seeds a local calendar", calendars.moveToFirst());
		long calendarId = calendars.getLong(calendars.getColumnIndex("_id"));
		int colour = calendars.getInt(calendars.getColumnIndex("color"));
		calendars.close();

		ContentValues event = new ContentValues();
		event.put("calendar_id", calendarId);
		event.put("title", "Dentist");
		event.put("dtstart", 1767250800000L);
		event.put("dtend", 1767254400000L);
		event.put("allDay", 0);
		event.put("hasAlarm", 1);
		Uri eventUri = resolver.insert(Uri.parse(CALENDAR + "events"), event);
		ContentValues reminder = new ContentValues();
		// The new event's id is the last path segment of the URI that the insert returned.
		reminder.put("event_id", eventUri.getLastPathSegment());
		reminder.put("minutes", 15);
		Uri reminderUri = resolver.insert(Uri.parse(CALENDAR + "reminders"), reminder);
		assertTrue(Long.parseLong(reminderUri.getLastPathSegment()) > 0);

		Cursor read = resolver.query(eventUri, new String[] {"title", "color"}, null, null, null);
		assertTrue(read.moveToFirst());
		assertEquals("Dentist", read.getString(0));
		// The event's own values hold no colour, so this checks that reading an event fills in the
		// colour of the calendar it belongs to.
		assertEquals(colour, read.getInt(1));
		read.close();
		Cursor reminders = resolver.query(Uri.parse(CALENDAR + "reminders"), new String[] {"minutes"},
				"event_id=?", new String[] {eventUri.getLastPathSegment()}, null);
		assertTrue(reminders.moveToFirst());
		assertEquals(15, reminders.getInt(0));
		reminders.close();
	}

	@Test
	public void reminderMinutesAreChangedByAnUpdateWithBoundArguments() {
		Cursor calendars = resolver.query(Uri.parse(CALENDAR + "calendars"), null, null, null, null);
		assertTrue(calendars.moveToFirst());
		ContentValues event = new ContentValues();
		event.put("calendar_id", calendars.getLong(calendars.getColumnIndex("_id")));
		calendars.close();
		event.put("title", "Dentist");
		event.put("dtstart", 1767250800000L);
		event.put("dtend", 1767254400000L);
		event.put("allDay", 0);
		event.put("hasAlarm", 1);
		Uri eventUri = resolver.insert(Uri.parse(CALENDAR + "events"), event);
		ContentValues reminder = new ContentValues();
		reminder.put("event_id", eventUri.getLastPathSegment());
		reminder.put("minutes", 15);
		Uri reminderUri = resolver.insert(Uri.parse(CALENDAR + "reminders"), reminder);

		// Only the minutes change, and the row is picked by a "?" bound to the event id.
		ContentValues thirty = new ContentValues();
		thirty.put("minutes", 30);
		String[] args = {eventUri.getLastPathSegment()};
		// Exactly one row must change: the single reminder stored for this event.
		assertEquals(1, resolver.update(Uri.parse(CALENDAR + "reminders"), thirty, "event_id=?", args));
		Cursor reminders = resolver.query(Uri.parse(CALENDAR + "reminders"), new String[] {"minutes"},
				"event_id=?", args, null);
		assertTrue(reminders.moveToFirst());
		assertEquals(30, reminders.getInt(0));
		reminders.close();

		// The alarm is set again for that reminder.
		ContentValues moved = new ContentValues();
		moved.put("event_id", eventUri.getLastPathSegment());
		moved.put("minutes", 45);
		// This update writes event_id as well as the minutes, and the broadcast checked next is
		// expected to follow it.
		resolver.update(Uri.parse(CALENDAR + "reminders"), moved, "event_id=?", args);
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// Only the newest broadcast is read; the default of 0 can never equal the positive
		// reminder id, so a broadcast without "reminders_id" fails.
		assertEquals(Integer.parseInt(reminderUri.getLastPathSegment()), sent.get(sent.size() - 1).getIntExtra("reminders_id", 0));
	}

	@Test
	public void viewSettingIsStoredThroughTheCustomProvider() {
		Uri settings = Uri.parse("content://jp.co.velbemex.android.elenote.custom/CalendarViewSetting");
		ContentValues values = new ContentValues();
		values.put("view_id", 1);
		values.put("view_type", 1);
		values.put("start_week", 2);
		Uri row = resolver.insert(settings, values);

		// The row URI from the insert must reach exactly one row, carrying the start_week of 2
		// that was stored.
		Cursor one = resolver.query(row, new String[] {"start_week"}, null, null, null);
		assertTrue(one.moveToFirst());
		assertEquals(2, one.getInt(0));
		assertEquals(1, one.getCount());
		one.close();
	}

	@Test
	public void unknownUrisAreRefused() {
		// fail() throws an AssertionError, which is not an IllegalStateException or a
		// RuntimeException, so the catches below never swallow it; the test passes only when the
		// query itself throws.
		try {
			resolver.query(Uri.parse(CALENDAR + "nothing"), null, null, null, null);
			fail("a path the calendar provider does not know names no table");
		} catch (IllegalStateException expected) {
		}
		try {
			resolver.query(Uri.parse("content://jp.co.velbemex.android.elenote.custom/nothing"), null, null, null, null);
			fail("a path the custom provider does not know names no table");
		} catch (RuntimeException expected) {
		}
	}
}
