/*
 * Shows a list dialog of day actions for one date. Item 0 opens a holiday/weekday chooser, item 1
 * opens a color picker for the day's background, and item 2 opens the stamp gallery or the stamp
 * update dialog. The holiday and color choices are written to the holidays and dayColors tables of
 * the calendar content provider. Rows are keyed by the date's RFC 3339 date-only string. After a
 * write, the dialog asks the widget service to update and broadcasts a calendar-changed intent
 * with "refresh" set to true.
 */
package jp.co.velbemex.android.elenote.calendarview.custom.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.text.format.Time;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import jp.co.velbemex.android.elenote.calendar.view.ColorPicker;
import jp.co.velbemex.android.elenote.calendarview.custom.R;
import jp.co.velbemex.android.elenote.calendarview.custom.SealGalleryActivity;
import jp.co.velbemex.android.elenote.calendarview.custom.database.StampSettingDAO;
import jp.co.velbemex.android.elenote.util.EleNotePackageUtil;
import jp.co.velbemex.android.elenote.util.LogWriter;

/**
 * 休日設定、背景色設定、スタンプ設定をするためのダイアログ
 * TODO:Activityに変更？
 */
public class CustomDateUtilDialog extends AlertDialog {

	/**
	 * Index into R.array.holidayArray, where 0 means holiday and 1 means weekday. It is set from
	 * the stored row or the weekday, changed by the user's choice, and read by the OK handler.
	 */
	private int choiceItem = 1;
	private AlertDialog dialog;
	Context context;

	/**
	 * Constructor of CustomDateUtilDialog
	 * @param context Context
	 * @param dialogDate ダイアログの操作する日付(millseconds)
	 * @param dateContainerView 操作する日付の背景
	 * @param viewSettingDbId  スタンプ設定で必要なviewSettingDbID
	 */
	public CustomDateUtilDialog(final Context context, final long dialogDate, final View dateContainerView, final long viewSettingDbId) {
		super(context);
		this.context = context;

		setTitle(R.string.ContextMenuTitle);

		final ListView lv = new ListView(context);
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.simple_list_item_1, context.getResources().getStringArray(R.array.customDateUtilsArray));
		lv.setAdapter(adapter);
		lv.setBackgroundColor(Color.WHITE);

		// The date is read in UTC and then only relabeled with the local zone, without conversion.
		// This keeps the UTC year, month and day, read as local midnight. weekDay stays as
		// computed by set().
		final Time time = new Time();
		String timeZoneId = time.timezone;
		time.switchTimezone(Time.TIMEZONE_UTC);
		time.set(dialogDate);
		time.timezone = timeZoneId;
		time.hour = 0;
		time.minute = 0;
		time.second = 0;
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				if(position == 0){
					AlertDialog.Builder builder = new AlertDialog.Builder(context);

					// 選択日付が休日かどうか確認
					ContentResolver cr = context.getContentResolver();
					Uri uri = Uri.parse("content://" + EleNotePackageUtil.getEleNoteCalendarProvider(context)
							+ "/holidays");
					// format3339(true) yields a date-only string, the same key used by the update,
					// insert and delete calls below.
					Cursor c = cr.query(uri, null, "datetime='"+time.format3339(true)+"'", null, null);
					// A stored row decides the state: onoff 1 preselects holiday, anything else
					// weekday. With no row, Saturday (6) and Sunday (0) preselect holiday and
					// other days weekday.
					if ((c != null) && (c.getCount() > 0)) {
						if(c.moveToNext()){
							int onoff = c.getInt(c.getColumnIndex("onoff"));
							if (onoff == 1) {
								choiceItem = 0;
							} else {
								choiceItem = 1;
							}
						} else {
							// A cursor that reports rows but cannot move to the first one is
							// treated as a holiday.
							choiceItem = 0;
						}
					} else {
						if (time.weekDay == 6 || time.weekDay == 0) {
							choiceItem = 0;
						} else {
							choiceItem = 1;
						}
					}
					if (c != null) {
						c.close();
					}

					builder.setTitle(R.string.SettingHoliday);
					builder.setSingleChoiceItems(R.array.holidayArray, choiceItem,
							new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							choiceItem = which;
						}
					});
					// Writes the chosen state as an upsert: an update with no matching rows falls
					// through to an insert.
					builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							ContentResolver cr = context.getContentResolver();
							Uri uri = Uri.parse("content://" + EleNotePackageUtil.getEleNoteCalendarProvider(context) + "/holidays");
							// 選択した情報を追加(更新)
							if (choiceItem == 0) {
								// 休日にする
								ContentValues values = new ContentValues();
								values.put("date", time.toMillis(true));
								values.put("datetime", time.format3339(true));
								values.put("title", "");
								values.put("onoff", 1);
								int count = cr.update(uri, values, "datetime='"+time.format3339(true)+"'", null);
								if (count == 0) {
									cr.insert(uri, values);
								}
							} else {
								LogWriter.d("DateUtilDialog", "holiday off");
								// 平日にする
								if (time.weekDay == 6 || time.weekDay == 0) {
									// 土日は平日に設定
									LogWriter.d("DateUtilDialog", "holiday off");
									ContentValues values = new ContentValues();
									values.put("date", time.toMillis(true));
									values.put("datetime", time.format3339(true));
									values.put("title", "");
									values.put("onoff", 0);
									int count = cr.update(uri, values, "datetime='"+time.format3339(true)+"'", null);
									if (count == 0) {
										cr.insert(uri, values);
									}
								} else {
									// 平日の場合はレコードから削除
									cr.delete(uri, "datetime='"+time.format3339(true)+"'", null);
								}
							}

							// ウィジェット更新
							updateWidget();

							dialog.dismiss();
							CustomDateUtilDialog.this.dismiss();

							Intent intent = new Intent();
							intent.setAction(EleNotePackageUtil.getCalendarViewChangedIntentAction(context));
							intent.putExtra("refresh", true);
							context.sendBroadcast(intent);

						}
					});
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.create().show();

				}

				// 色つける
				if(position == 1){
					// The returned picker is shown on its own; the list dialog is closed from the
					// picker's OK handler.
					showColorPicker(context, dialogDate, dateContainerView).show();
				} else if(position == 2){	//スタンプ付与ダイアログを表示
					StampSettingDAO dao = new StampSettingDAO(context);

					// The launch requires the context to be an Activity, because it is cast for
					// startActivityForResult with request code 1.
					if(dao.getSealUriByDate(dialogDate) == null){	//スタンプが設定されていなければギャラリー表示
						Intent intent = new Intent(context, SealGalleryActivity.class);
						intent.putExtra("selectDate", dialogDate);
						intent.putExtra("view_setting_dbid", viewSettingDbId);
						((Activity)context).startActivityForResult(intent, 1);
					} else {	// スタンプが設定されていれば削除ダイアログを表示
						StampUpdateDialog seq =new StampUpdateDialog(context, viewSettingDbId, dialogDate);
						seq.show();
					}
					CustomDateUtilDialog.this.dismiss();

				}

			}
		});
		setView(lv);
	}

	/**
	 * 日付背景に色を設定する
	 * @param context Context
	 * @param dialogDate ダイアログの操作する日付(millseconds)
	 * @param dateContainerView 操作する日付の背景
	 * @return 色選択ダイアログ
	 */
	public AlertDialog showColorPicker(final Context context, final long dialogDate, final View dateContainerView) {
		final ColorPicker cp = new ColorPicker(context);
		final Time time = new Time();
		String timeZoneId = time.timezone;
		time.switchTimezone(Time.TIMEZONE_UTC);
		time.set(dialogDate);
		time.timezone = timeZoneId;
		time.hour = 0;
		time.minute = 0;
		time.second = 0;
		time.allDay = true;

		OnClickListener lis = new OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {

				// 選択した色を保存
				int color = cp.getCurrentColor();
				ContentResolver cr = context.getContentResolver();
				Uri uri = Uri.parse("content://" + EleNotePackageUtil.getEleNoteCalendarProvider(context) + "/dayColors");
				// Color.WHITE is 0xFFFFFFFF, which is -1 as an int, so choosing white takes the
				// delete branch instead of storing a color.
				if (color != -1) {
					// 色付けする
					ContentValues values = new ContentValues();
					values.put("date", time.toMillis(true));
					values.put("datetime", time.format3339(true));
					values.put("color", color);
					int count = cr.update(uri, values, "datetime='"+time.format3339(true)+"'", null);
					if (count == 0) {
						cr.insert(uri, values);
					}

					dateContainerView.setBackgroundColor(color);
				} else {
					// 色を削除する
					cr.delete(uri, "datetime='"+time.format3339(true)+"'", null);
					// Only the tag is cleared here; redrawing the background is left to the
					// refresh broadcast sent below.
					dateContainerView.setTag(null);
				}

				dialog.dismiss();
				CustomDateUtilDialog.this.dismiss();

				// ウィジェット更新
				updateWidget();

				Intent intent = new Intent();
				intent.setAction(EleNotePackageUtil.getCalendarViewChangedIntentAction(context));
				intent.putExtra("refresh", true);
				context.sendBroadcast(intent);
			}
		};
		cp.setOnClickListener(lis);

		// 前に選択された色を取得
    	ContentResolver cr = context.getContentResolver();
    	Uri uri = Uri.parse("content://" + EleNotePackageUtil.getEleNoteCalendarProvider(context) + "/dayColors");
    	// Only the first matching row is used. With no row, the picker keeps its own initial
    	// color.
    	Cursor c = cr.query(uri, null, "datetime='"+time.format3339(true)+"'", null, null);
    	if ((c != null) && (c.getCount() > 0)) {
	    	if(c.moveToNext()){
	    		int color = c.getInt(c.getColumnIndex("color"));
	    		cp.setCurrentColor(color);
	    	}
    	}
    	if (c != null) {
    		c.close();
    	}

    	return cp;
	}

	/**
	 * ウィジェットを更新するサービスを呼び出す
	 */
	final void updateWidget() {
		Intent updateWidget = new Intent(EleNotePackageUtil.getAppWidgetUpdateAction(context));
		context.startService(updateWidget);
	}

}
