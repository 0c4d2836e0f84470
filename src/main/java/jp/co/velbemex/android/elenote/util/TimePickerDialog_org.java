/*
 * Lays out four one-digit pickers and a colon in a horizontal row as the dialog's view, sets them
 * through updateTime, and gives all four the same change listener. The OK button routes to this
 * dialog's onClick, which reads the pickers' current digits and passes them to the callback.
 * Cancel has no handler. updateTime sets both the pickers and the title from the same four
 * arguments.
 */
package jp.co.velbemex.android.elenote.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 4桁(時の10の位・1の位、分の10の位・1の位)で24時間の時刻を選ぶダイアログ.
 * The title shows the chosen time as HH:MM. OK reports the four digits to the listener.
 */
public class TimePickerDialog_org extends AlertDialog implements DialogInterface.OnClickListener {

	/**
	 * 時刻設定のリスナ. 14:30 is reported as 1, 4, 3, 0.
	 */
	public interface OnTimeSetListener {
		void onTimeSet(int hourOfDayTen, int hourOfDayOne, int minuteTen, int minuteOne);
	}

	private final OnTimeSetListener mCallback;
	private final NumberPicker_org mHour2;
	private final NumberPicker_org mHour1;
	private final NumberPicker_org mMinute2;
	private final NumberPicker_org mMinute1;

	public TimePickerDialog_org(Context context, OnTimeSetListener callBack,
			int hourTen, int hourOne, int minuteTen, int minuteOne) {
		super(context);
		mCallback = callBack;

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setGravity(Gravity.CENTER);

		// Each picker limits only its own digit: hour tens 0..2, minute tens 0..5, ones 0..9. The
		// whole-value limits 23 and 59 are passed separately to the shared listener below.
		mHour2 = createPicker(context, layout, 0, 2);
		mHour1 = createPicker(context, layout, 0, 9);
		TextView colon = new TextView(context);
		colon.setText(":");
		colon.setTextSize(24);
		layout.addView(colon);
		mMinute2 = createPicker(context, layout, 0, 5);
		mMinute1 = createPicker(context, layout, 0, 9);

		// This runs before any listener is attached, and setCurrent never notifies, so the initial
		// digits trigger no change callback.
		updateTime(hourTen, hourOne, minuteTen, minuteOne);

		// One listener instance serves all four pickers. It receives the ones and tens pickers of
		// the hour with 23 and those of the minute with 59.
		OnTimeChangeListener listener = new OnTimeChangeListener(this, mHour1, mHour2, 23, mMinute1, mMinute2, 59);
		mHour2.setOnChangeListener(listener);
		mHour1.setOnChangeListener(listener);
		mMinute2.setOnChangeListener(listener);
		mMinute1.setOnChangeListener(listener);

		setView(layout);
		setButton(BUTTON_POSITIVE, context.getText(android.R.string.ok), this);
		setButton(BUTTON_NEGATIVE, context.getText(android.R.string.cancel), (DialogInterface.OnClickListener) null);
	}

	private static NumberPicker_org createPicker(Context context, LinearLayout parent, int start, int end) {
		NumberPicker_org picker = new NumberPicker_org(context);
		picker.setRange(start, end);
		parent.addView(picker, new LinearLayout.LayoutParams(LayoutParams.WC, LayoutParams.WC));
		return picker;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Only OK is wired to this handler. A null callback means the chosen digits are simply
		// dropped.
		if (which == BUTTON_POSITIVE && mCallback != null) {
			mCallback.onTimeSet(mHour2.getCurrent(), mHour1.getCurrent(), mMinute2.getCurrent(), mMinute1.getCurrent());
		}
	}

	/**
	 * 時刻の設定 (digits as in the constructor).
	 */
	public void updateTime(int hourTen, int hourOne, int minuteTen, int minuteOne) {
		mHour2.setCurrent(hourTen);
		mHour1.setCurrent(hourOne);
		mMinute2.setCurrent(minuteTen);
		mMinute1.setCurrent(minuteOne);
		updateTitle(hourTen, hourOne, minuteTen, minuteOne);
	}

	/**
	 * タイトルに HH:MM を表示.
	 */
	public void updateTitle(int hourTen, int hourOne, int minuteTen, int minuteOne) {
		// The leading empty string makes + concatenate instead of add: digits 0, 9, 3, 5 give
		// "09:35" rather than a numeric sum.
		setTitle("" + hourTen + hourOne + ":" + minuteTen + minuteOne);
	}
}
