/*
 * Public string fields describing a calendar event.
 */
package jp.co.velbemex.android.elenote.calendar.util;

class ListData {
	public String _id;
	public String title;
	public String dte;
	public String dts;
	public String description;
	public String eventLocation;
	public String allDay;
	public String color;
}
