package jp.co.velbemex.android.elenote.calendar.util;

import java.util.Calendar;

//祝日データ
public class HolidayData{

	/**
	 * Whether the holiday applies; the values are set by callers.
	 */
	private int onOff;
	private Calendar date;

/**
 * date を取得します。
 * @return date
 */
public Calendar getDate() {
	return date;
}

/**
 * date を設定します。
 * @param date date
 */
public void setDate(Calendar date) {
	this.date = date;
}

/**
 * onOff を取得します。
 * @return onOff
 */
public int getOnOff() {
	return onOff;
}

/**
 * onOff を設定します。
 * @param onOff onOff
 */
public void setOnOff(int onOff) {
	this.onOff = onOff;
}
}
