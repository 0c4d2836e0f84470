/*
 * Builds a vertical column of an increment button, a number label and a decrement button, which
 * share this view's one click handler. The value lives in mCurrent within mStart..mEnd, and every
 * change goes through updateView to refresh the label. Clicks wrap around the range and notify the
 * listener, while setCurrent and setRange clamp the value without notifying.
 */
package jp.co.velbemex.android.elenote.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 1桁の数字ピッカー ([+] / 数字 / [-]).
 * The buttons step the value inside the range and wrap around (e.g. 9 -> 0), then tell the
 * listener with numberPickerTouched = true. setCurrent does not call the listener.
 */
public class NumberPicker_org extends LinearLayout implements View.OnClickListener {

	public interface OnChangedListener {
		void onChanged(NumberPicker_org picker, int oldVal, int newVal, boolean numberPickerTouched);
	}

	private static final int WC = LinearLayout.LayoutParams.WRAP_CONTENT;

	private final Button mIncrementButton;
	private final Button mDecrementButton;
	private final TextView mText;
	private OnChangedListener mListener;
	/**
	 * These defaults give a 0..9 digit picker until setRange is called.
	 */
	private int mStart = 0;
	private int mEnd = 9;
	private int mCurrent = 0;

	public NumberPicker_org(Context context) {
		this(context, null);
	}

	public NumberPicker_org(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER_HORIZONTAL);

		mIncrementButton = new Button(context);
		mIncrementButton.setText("+");
		mIncrementButton.setOnClickListener(this);

		mText = new TextView(context);
		mText.setGravity(Gravity.CENTER);
		mText.setTextSize(24);

		mDecrementButton = new Button(context);
		mDecrementButton.setText("-");
		mDecrementButton.setOnClickListener(this);

		addView(mIncrementButton, new LinearLayout.LayoutParams(WC, WC));
		addView(mText, new LinearLayout.LayoutParams(WC, WC));
		addView(mDecrementButton, new LinearLayout.LayoutParams(WC, WC));
		updateView();
	}

	public void setOnChangeListener(OnChangedListener listener) {
		mListener = listener;
	}

	/**
	 * 範囲の設定. The current value is kept inside the new range.
	 */
	public void setRange(int start, int end) {
		mStart = start;
		mEnd = end;
		// Passing the old value back through setCurrent clamps it into the new range, e.g. 7
		// becomes 5 when the range becomes 0..5.
		setCurrent(mCurrent);
	}

	public int getCurrent() {
		return mCurrent;
	}

	/**
	 * 値の設定 (out of range values are clamped). The listener is not called.
	 */
	public void setCurrent(int current) {
		mCurrent = Math.max(mStart, Math.min(mEnd, current));
		updateView();
	}

	@Override
	public void onClick(View v) {
		int newVal;
		if (v == mIncrementButton) {
			// At or past the top the value wraps to mStart, e.g. 9 -> 0 for 0..9; the >= also
			// sends a value above mEnd back to mStart.
			newVal = (mCurrent >= mEnd) ? mStart : mCurrent + 1;
		} else if (v == mDecrementButton) {
			// The mirror case: at or below mStart the value wraps to mEnd, e.g. 0 -> 9.
			newVal = (mCurrent <= mStart) ? mEnd : mCurrent - 1;
		} else {
			return;
		}
		// The old value is read before mCurrent is overwritten, so the listener receives both
		// values.
		final int oldVal = mCurrent;
		mCurrent = newVal;
		updateView();
		if (mListener != null) {
			mListener.onChanged(this, oldVal, newVal, true);
		}
	}

	private void updateView() {
		mText.setText(Integer.toString(mCurrent));
	}
}
