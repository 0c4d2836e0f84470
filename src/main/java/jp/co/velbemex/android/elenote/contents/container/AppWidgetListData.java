/*
 * Abstract list-row base that holds a row id, a check flag and the list of sibling items;
 * subclasses draw the row in setView.
 */
package jp.co.velbemex.android.elenote.contents.container;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.util.List;

/**
 * データ型
 * リスト型クラス
 */
public abstract class AppWidgetListData extends Activity {
	private List<AppWidgetListData> mListData;
	private int rowid;
	private boolean check;

	public abstract void setView(LayoutInflater inflater, ViewGroup view);

	public final int getRowid() {
		return this.rowid;
	}
	public final void setRowid(int rowid) {
		this.rowid = rowid;
	}
	public final boolean getCheck() {
		return this.check;
	}
	public final void setCheck(boolean chk) {
		this.check = chk;
	}

	/**
	 * The list is stored as given, so each item can see the check states of the others.
	 */
	public void setWidgetItems(List<AppWidgetListData> widgetItems) {
		this.mListData = widgetItems;
	}

	public final List<AppWidgetListData> getWidgetItems() {
		return mListData;
	}
}
