/*
 * A list row that wraps the inflated event item layout and implements Checkable, so a list in
 * choice mode can mark it. The checked state lives in a field and is copied to the layout's
 * select_rb radio button whenever setChecked or toggle changes it.
 */
package jp.co.velbemex.android.elenote.provider;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.RadioButton;

import jp.co.velbemex.android.elenote.R;

/**
 * 予定検索リストの選択状態を持つ項目ビュー.
 * 
 *
 */
public class SelectableEventItemView extends FrameLayout implements Checkable {

	// ログ用タグ.
	private static final String LOG_TAG = SelectableEventItemView.class.getSimpleName();

	private final int[] mStateChecked = { android.R.attr.state_checked };

	private boolean mIsChecked = false;

	public SelectableEventItemView(Context context) {
		super(context);
		View v = LayoutInflater.from(context).inflate(
				R.layout.event_list_item, null);
		this.addView(v);
	}

	@Override
	public boolean isChecked() {
		return mIsChecked;
	}

	@Override
	public void setChecked(boolean isChecked) {
		mIsChecked = isChecked;
		// Asks the view to recompute its drawable state after the flag has changed.
		refreshDrawableState();

		// RadioButtonのcheck状態を変更
		RadioButton rb = (RadioButton) this.findViewById(R.id.select_rb);
		// If the layout has no select_rb, only the field changes.
		if (rb != null) {
			rb.setChecked(isChecked);
		}

	}

	@Override
	public void toggle() {
		mIsChecked = !mIsChecked;

		// RadioButtonのcheck状態を変更
		RadioButton rb = (RadioButton) this.findViewById(R.id.select_rb);
		if (rb != null) {
			rb.setChecked(mIsChecked);
		}

	}
}
