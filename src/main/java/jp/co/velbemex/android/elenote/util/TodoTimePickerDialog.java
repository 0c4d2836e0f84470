/*
 * Extends the platform time picker dialog in 24-hour mode and adds a neutral button that reports
 * -1 for both hour and minute through the same callback. Because that callback takes a TimePicker,
 * findTimePicker walks the dialog's decor view depth-first and returns the first TimePicker it
 * meets, or null.
 */
package jp.co.velbemex.android.elenote.util;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TimePicker;

import jp.co.velbemex.android.elenote.R;

/**
 * ToDoのアラーム時刻選択ダイアログ (24時間表示).
 * An extra [設定なし] button reports onTimeSet(view, -1, -1), which the caller takes as
 * "clear the alarm".
 */
public class TodoTimePickerDialog extends TimePickerDialog {

	private final OnTimeSetListener mCallBack;

	public TodoTimePickerDialog(Context context, OnTimeSetListener callBack, int hourOfDay, int minute) {
		super(context, callBack, hourOfDay, minute, true);
		mCallBack = callBack;

		setButton(BUTTON_NEUTRAL, context.getText(R.string.button_setting_none),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (mCallBack != null) {
							// -1 is outside every valid hour and minute, so the listener can tell
							// this button apart from a real choice.
							mCallBack.onTimeSet(findTimePicker(getWindow().getDecorView()), -1, -1);
						}
					}
				});
	}

	/** ダイアログ内のTimePickerを探す (null if none). */
	private static TimePicker findTimePicker(View view) {
		if (view instanceof TimePicker) {
			return (TimePicker) view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			// Children are searched in order and the first match returns at once, so a nested
			// picker is found before any later sibling.
			for (int i = 0; i < group.getChildCount(); i++) {
				TimePicker picker = findTimePicker(group.getChildAt(i));
				if (picker != null) {
					return picker;
				}
			}
		}
		return null;
	}
}
