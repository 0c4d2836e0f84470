package jp.co.velbemex.android.elenote.util;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;

import jp.co.velbemex.android.elenote.R;

/**
 * ToDo用の日付選択ダイアログ.
 * With noneFlg an extra [日付指定なし] button reports onDateSet(view, 0, 0, 0), which the
 * caller shows as R.string.date_none_text.
 */
public class TodoDatePickerDialog extends DatePickerDialog {

	private final OnDateSetListener mCallBack;

	/**
	 * @param monthOfYear 0 = 1月
	 * @param noneFlg [日付指定なし]ボタンを表示するか
	 */
	public TodoDatePickerDialog(Context context, OnDateSetListener callBack, int year,
			int monthOfYear, int dayOfMonth, boolean noneFlg) {
		super(context, callBack, year, monthOfYear, dayOfMonth);
		mCallBack = callBack;

		if (noneFlg) {
			setButton(BUTTON_NEUTRAL, context.getText(R.string.date_none_text),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (mCallBack != null) {
								mCallBack.onDateSet(getDatePicker(), 0, 0, 0);
							}
						}
					});
		}
	}
}
