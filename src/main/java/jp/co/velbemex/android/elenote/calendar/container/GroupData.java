/*
 * Plain holder for one calendar group: its id, display name, URL and colour, plus a checked flag
 * used for selection.
 */
package jp.co.velbemex.android.elenote.calendar.container;

public class GroupData {
	private int id;
	private String displayName;
	/**
	 * Starts false, so a new group stays unchecked until setCheck(true) is called.
	 */
	private boolean check = false;
	private String url;
	private int color;

	/**
	 * @return url
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * @param url
	 *            セットする url
	 */
	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * @return color
	 */
	public int getColor() {
		return color;
	}

	/**
	 * @param color
	 *            セットする color
	 */
	public void setColor(int color) {
		this.color = color;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public void setCheck(boolean check) {
		this.check = check;
	}

	public boolean isCheck() {
		return check;
	}
}
