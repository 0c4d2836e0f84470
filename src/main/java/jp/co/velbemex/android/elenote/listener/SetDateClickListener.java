/*
 * Shows a date picker when a button is clicked and writes the chosen date onto that button as its
 * text. The picked date is remembered, so the next click opens the picker on it. The constructor
 * turns a 1-based month into the 0-based month that the picker and Calendar use, while a picked
 * month is stored as the picker gives it. Year, month and day all equal to zero mean the no-date
 * button was pressed.
 */
package jp.co.velbemex.android.elenote.listener;

import android.app.DatePickerDialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;

import java.text.DateFormat;
import java.util.Calendar;

import jp.co.velbemex.android.elenote.R;
import jp.co.velbemex.android.elenote.util.TodoDatePickerDialog;

/**
 * ボタン日付設定クリック	リスナー.
 *
 *
 */
public class SetDateClickListener implements View.OnClickListener {	
	
	private final boolean noneFlg; 		// 日付設定ダイアログに [日付指定なし]ボタンを表示するか
	private final Context context; 		// アプリケーションコンテキスト 
	private int year; 					// 初期選択年
	private int month; 					// 初期選択月
	private int date; 					// 初期選択日
	
	/**
	 * コンストラクタ.
	 * 
	 * @param context アプリケーションコンテキスト
	 * @param year 年
	 * @param month 月
	 * @param date 日
	 * @param noneFlg [日付指定なし]ボタン表示フラグ
	 */
	public SetDateClickListener(Context context, int year, int month, int date, boolean noneFlg) {
		this.context = context;
		this.year = year;
		// For example, a month argument of 4 is stored as 3.
		this.month = month - 1; // 0から始まり0=１月、としてカレンダーから選択状態を設定するため
		this.date = date;
		this.noneFlg = noneFlg;
	}
	
	/**
	 * クリック動作時の処理.<br>
	 * 日付設定ダイアログを表示して、選択された日付結果を表示する。
	 */
	@Override
	public void onClick(View v) {
		final Button target = (Button) v;
		DatePickerDialog.OnDateSetListener callBack = new DatePickerDialog.OnDateSetListener() {
			
			@Override
			public void onDateSet(DatePicker view, int dyear,
					int monthOfYear, int dayOfMonth) {
				
				// Only when all three values are zero is this the no-date case; then the
				// remembered year, month and date stay as they were.
				if (dyear == 0 && monthOfYear == 0 && dayOfMonth == 0) {
					// 「日付未設定」ボタンを押した場合、
					// ボタンに表示される日付文字列を「指定なし」にする
					target.setText(context.getString(R.string.date_none_text));
					
				} else {
					// 現在と同じ表記になるようformatを作成する
					DateFormat format = android.text.format.DateFormat.getDateFormat(context);
					Calendar mCalendar = Calendar.getInstance();
					mCalendar.set(Calendar.YEAR, dyear);
					mCalendar.set(Calendar.MONTH, monthOfYear);
					mCalendar.set(Calendar.DATE, dayOfMonth);
					// The button text follows the device's short date format, so it matches how
					// dates look elsewhere on the device.
					target.setText(format.format(mCalendar.getTime()));
					
					// 選択された日付を次回の初期選択値として保持する
					year = dyear;
					month = monthOfYear;
					date = dayOfMonth;
				}
			}
		};

		TodoDatePickerDialog dialog = new TodoDatePickerDialog(context, callBack, year, month, date, noneFlg);
		dialog.show();
	}
}
