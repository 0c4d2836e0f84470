package jp.co.velbemex.android.elenote.calendar.container;

import android.text.format.Time;

/**
 * The colour that the user gave one day (a row of the table CalendarColors).
 */
public class ColorData {
	private int color;
	private long date;
	private Time dateTime;

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public long getDate() {
		return date;
	}

	public void setDate(long date) {
		this.date = date;
	}

	public Time getDateTime() {
		return dateTime;
	}

	public void setDateTime(Time dateTime) {
		this.dateTime = dateTime;
	}
}
