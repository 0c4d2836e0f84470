package jp.co.velbemex.android.elenote.calendarview.custom.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * 日表示の予定リスト。レイアウトからのみ使用する。
 * Items arrive from a Handler after the list was laid out, so the label creater asks it to lay
 * out again once the adapter has changed.
 */
public class OriginalListView extends ListView {

	public OriginalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * アダプタ更新後にリストを測り直し、表示中の行を作り直す
	 */
	public void onLayoutCall() {
		requestLayout();
		invalidateViews();
	}
}
