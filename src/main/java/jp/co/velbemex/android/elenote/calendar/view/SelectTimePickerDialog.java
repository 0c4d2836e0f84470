/*
 * Lets the user choose between two time-picker styles and stores that choice as a string under
 * use_timepicker_choice. showTimePickerSelectDialog maps the stored value to a list index, shows a
 * single-choice list built with a Builder, and tracks the selection in mChoiceItem. OK maps the
 * index back to a string, commits it and starts the widget update service. The dialog on screen is
 * the one made by the Builder; this instance only holds the state its listeners share.
 */
package jp.co.velbemex.android.elenote.calendar.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import jp.co.velbemex.android.elenote.R;
import jp.co.velbemex.android.elenote.util.EleNotePackageUtil;
import jp.co.velbemex.android.elenote.util.LogWriter;

/**
 * 時刻指定ウィジット表示/非表示用画面
 *
 */
public class SelectTimePickerDialog extends AlertDialog {
	private final static String TAG = SelectTimePickerDialog.class.getSimpleName();

	/**
	 * 時刻指定ウインドウ選択項目
	 */
	private final String USE_TIMEPICKER_CHOICE = "use_timepicker_choice";

	/**
	 * 時刻指定ウインドウ選択項目 24h
	 */
	private final String USE_TIMEPICKER_ORG = "use_timepicker_original";

	/**
	 * 時刻指定ウインドウ選択項目 am/pm
	 */
	private final String USE_TIMEPICKER_DEF = "use_timepicker_default";



	/**
	 * 選択項目
	 */
	private int mChoiceItem;

	/**
	 * 値の保存場所
	 */
	private SharedPreferences mSettings;

	public SelectTimePickerDialog(Context context) {
		super(context);

	}

	/**
	 * 時刻指定ウインドウ選択ダイアログ表示
	 */
	public void showTimePickerSelectDialog(final Context context) {

		// Any stored value other than USE_TIMEPICKER_ORG, including an unexpected one, maps to
		// index 1. A missing key maps to index 0.
		mSettings = EleNotePackageUtil.getEleNotePreference(context);
		if ( mSettings.getString(USE_TIMEPICKER_CHOICE, USE_TIMEPICKER_ORG).equals(USE_TIMEPICKER_ORG)) {
			mChoiceItem = 0;
			LogWriter.d(TAG, "mChoiceItem:" + mChoiceItem);
		} else {
			mChoiceItem = 1;
			LogWriter.d(TAG, "mChoiceItem:" + mChoiceItem);
		} 
			

		// 選択ダイアログ
		Builder builder = new Builder(context);
		builder.setTitle(R.string.select_timepicker_title);
		builder.setSingleChoiceItems(R.array.timePickerArray, mChoiceItem,
				new DialogInterface.OnClickListener() {

					// Only records the tapped row; nothing is saved until OK is pressed.
					public void onClick(DialogInterface dialog, int which) {
						LogWriter.d(TAG, which + ":mChoiceItem");
						mChoiceItem = which;
					}
				});
		builder.setPositiveButton(R.string.OK,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						SharedPreferences.Editor edit = mSettings.edit();
						Intent intentWidgetService;
						// Index 1 saves USE_TIMEPICKER_DEF and every other index saves
						// USE_TIMEPICKER_ORG, mirroring the mapping used when the dialog opens.
						if ( mChoiceItem == 1) {
							LogWriter.d(TAG, mChoiceItem + ":am/pm" + USE_TIMEPICKER_DEF );
							edit.putString(USE_TIMEPICKER_CHOICE, USE_TIMEPICKER_DEF);
						} else {
							LogWriter.d(TAG, mChoiceItem + ":24h" + USE_TIMEPICKER_ORG );
							edit.putString(USE_TIMEPICKER_CHOICE, USE_TIMEPICKER_ORG);
						}
						// The commit completes before the service is started, so the new choice is
						// already stored when the service starts.
						edit.commit();
						dialog.dismiss();
						intentWidgetService = new Intent("jp.co.velbemex.android.elenote.AppWidgetUpdate");
						context.startService(intentWidgetService);
					}
				});
		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {

					// Leaves the preference untouched. The next call reloads mChoiceItem from
					// storage, so a selection that was not confirmed is dropped.
					public void onClick(DialogInterface dialog, int i) {
						dialog.dismiss();
					}
				});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

}
