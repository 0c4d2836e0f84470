/*
 * Shows a list dialog for one day with two actions: item 0 marks or unmarks the day as a holiday,
 * and item 1 picks a background colour for it. Both settings live in the app's calendar content
 * provider, in the holidays and dayColors tables, with each row keyed by the day's RFC 3339 date
 * string. A saved change closes the dialogs, starts the widget update service through
 * updateWidget, and broadcasts a calendar-view refresh with refresh=true. The millisecond argument
 * is read as a UTC day and rebuilt as local midnight before any lookup.
 */
package jp.co.velbemex.android.elenote.calendar.view;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.format.Time;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import jp.co.velbemex.android.elenote.util.EleNotePackageUtil;
import jp.co.velbemex.android.elenote.util.LogWriter;
import jp.co.velbemex.android.elenoteutils.R;

/**
 * 日付の個別設定を行うダイアログ
 *
 */
public class DateUtilDialog extends AlertDialog {
    
    /**
     * Index into holidayArray, shared by the load step, the single-choice click and the OK
     * handler: 0 means holiday (stored onoff 1) and 1 means not a holiday.
     */
    private int choiceItem = 1;
    private AlertDialog dialog;
    /**
     * Kept for updateWidget, which needs a context outside the constructor.
     */
    Context context;
    
    /**
     * コンストラクタ
     * 
     * @param context コンテキスト
     * @param currentTime 日付の設定（ミリ秒）
     * @param root ビュー
     * @param resourceContext リソース用コンテキスト
     */
    public DateUtilDialog(final Context context, final long currentTime, final View root, final Context resourceContext) {
        super(context);
        this.context = context;
        setTitle(R.string.ContextMenuTitle);

        ListView list = new ListView(context);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.simple_list_item_1, context.getResources().getStringArray(R.array.dateUtilsArray));
        list.setAdapter(adapter);
        list.setBackgroundColor(-1);
        
        // Fields are filled in UTC, then the zone name is put back without converting, so the UTC
        // calendar day is kept as the same day at local 00:00:00; a value at 00:00 UTC names that
        // day whatever the device zone.
        final Time time = new Time();
        String backupTimeZone = time.timezone;
        time.switchTimezone(Time.TIMEZONE_UTC);
        time.set(currentTime);
        time.timezone = backupTimeZone;
        time.hour = 0;
        time.minute = 0;
        time.second = 0;
        
        
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    ContentResolver cr = context.getContentResolver();
                    Uri colorUri = Uri.parse("content://" + EleNotePackageUtil.getEleNoteCalendarProvider(context) + "/holidays");
                    // format3339(true) gives the date-only form, so the lookup matches the day's
                    // row whatever time is stored in date.
                    Cursor cursor = cr.query(colorUri, null, "datetime='" + time.format3339(true) + "'", null, null);
                    if (cursor != null && cursor.getCount() > 0) {
                        
                        if (cursor.moveToNext()) {
                            // A stored onoff of 1 selects choice 0; a stored 0, written when a
                            // weekend is turned into a working day, selects choice 1.
                            if (cursor.getInt(cursor.getColumnIndex("onoff")) == 1) {
                                choiceItem = 0;
                            } else {
                                choiceItem = 1;
                            }
                        } else {
                            choiceItem = 0;
                        }
                    } else {
                        // With no stored row, Saturday and Sunday preselect choice 0 and weekdays
                        // choice 1.
                        if (time.weekDay == Time.SATURDAY || time.weekDay == Time.SUNDAY) {
                            choiceItem = 0;
                        } else {
                            choiceItem = 1;
                        }
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                    builder.setTitle(R.string.SettingHoliday);
                    // Each click only updates choiceItem; nothing is saved until OK.
                    builder.setSingleChoiceItems(R.array.holidayArray, choiceItem, new OnClickListener() {
                        
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            choiceItem = which;
                            
                        }
                    });
                    
                    builder.setPositiveButton("OK", new OnClickListener() {
                        
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ContentResolver cr = context.getContentResolver();
                            Uri colorUri = Uri.parse("content://" + EleNotePackageUtil.getEleNoteCalendarProvider(context) + "/holidays");
                            // Choice 0 writes onoff 1 with an update first and an insert only when
                            // no row matched, so a day does not get a second row.
                            if (choiceItem == 0 ) {
                                ContentValues values = new ContentValues();
                                values.put("date", time.toMillis(true));
                                values.put("datetime", time.format3339(true));
                                values.put("title", "");
                                values.put("onoff", 1);
                                
                                int count = cr.update( colorUri, values, "datetime='" + time.format3339(true) + "'", null);
                                if(count == 0) {
                                    cr.insert(colorUri, values);
                                }
                                
                            } else {
                                LogWriter.d("DateUtilDialog", "holiday off" );
                                // Weekends are holidays by default, so turning one off needs a
                                // stored onoff 0 row; weekdays are already not holidays, so their
                                // row is just deleted. Turning a Saturday off therefore saves
                                // onoff 0, and reopening preselects choice 1.
                                if (time.weekDay == Time.SATURDAY || time.weekDay == Time.SUNDAY) {
                                    LogWriter.d("DateUtilDialog", "holiday off" );
                                    ContentValues values = new ContentValues();
                                    values.put("date", time.toMillis(true));
                                    values.put("datetime", time.format3339(true));
                                    values.put("title", "");
                                    values.put("onoff", 0);
                                    
                                    int count = cr.update( colorUri, values, "datetime='" + time.format3339(true) + "'", null);
                                    if(count == 0) {
                                        cr.insert(colorUri, values);
                                    }
                                } else {
                                    cr.delete(colorUri, "datetime='" + time.format3339(true) + "'", null);
                                }
                            }
                            
                            // The holiday is saved before the widget and month view are told to
                            // refresh, so both read the new row.
                            updateWidget();
                            dialog.dismiss();
                            DateUtilDialog.this.dismiss();
                            // 月表示更新
                            Intent refreshIntent = new Intent();
                            refreshIntent.setAction(EleNotePackageUtil.getCalendarViewChangedIntentAction(context));
                            refreshIntent.putExtra("refresh", true);
                            context.sendBroadcast(refreshIntent);
                        }
                    });
                    
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancel only closes the choice dialog; choiceItem keeps the last
                            // click but is recomputed the next time item 0 is opened.
                            dialog.dismiss();
                            
                        }
                    });
                    AlertDialog ad = builder.create();
                    ad.show();
                }
                if (position == 1) {
                    
                    // showColorPicker builds and preloads the dialog; showing it is left to this
                    // caller.
                    AlertDialog ad = showColorPicker(context, currentTime, root);
                    ad.show();
                }
                
            }
        });
        setView(list);
        
    }
    
    /**
     * 色選択ダイアログを表示
     * 
     * @param context コンテキスト
     * @param currentTime 日付の設定（ミリ秒）
     * @param root ビュー
     * @return AlertDialog
     */
    public AlertDialog showColorPicker(final Context context, final long currentTime, final View root) {
        // ColorPicker is returned as the AlertDialog, so the same object holds the chosen colour
        // and is the dialog that is shown.
        final ColorPicker colorPicker = new ColorPicker(context);
        final Time time = new Time();
        // Same UTC-to-local-midnight conversion as in the constructor, so both tables use the same
        // key for a day.
        String backupTimeZone = time.timezone;
        time.switchTimezone(Time.TIMEZONE_UTC);
        time.set(currentTime);
        time.timezone = backupTimeZone;
        time.hour = 0;
        time.minute = 0;
        time.second = 0;
        time.allDay = true;
        
        OnClickListener listener = new OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                
                int color = colorPicker.getCurrentColor();
                ContentResolver cr = context.getContentResolver();
                Uri colorUri = Uri.parse("content://" + EleNotePackageUtil.getEleNoteCalendarProvider(context) + "/dayColors");
                // A colour of -1 means no colour: the day's dayColors row is deleted and the
                // view's tag is cleared instead of painting. Any other value is written with
                // update-then-insert and painted onto root at once.
                if (color != -1) {
                    ContentValues values = new ContentValues();
                    values.put("date", time.toMillis(true));
                    values.put("datetime", time.format3339(true));
                    values.put("color", color);
                    int count = cr.update( colorUri, values, "datetime='" + time.format3339(true) + "'", null);
                    if(count == 0) {
                        cr.insert(colorUri, values);
                    }
                    root.setBackgroundColor(color);
                    
                } else {
                    cr.delete(colorUri, "datetime='" + time.format3339(true) + "'", null);
                    root.setTag(null);
                }
                
                // 色設定ダイアログを閉じる
                dialog.dismiss();
                // 個別設定ダイアログを閉じる
                DateUtilDialog.this.dismiss();
                // Runs after both dialogs are dismissed, and the month view is then told to
                // redraw.
                updateWidget();
                
                // 月表示更新
                Intent refreshIntent = new Intent();
                refreshIntent.setAction(EleNotePackageUtil.getCalendarViewChangedIntentAction(context));
                refreshIntent.putExtra("refresh", true);
                context.sendBroadcast(refreshIntent);
            }
        };
        
        colorPicker.setOnClickListener(listener);
        
        ContentResolver cr = context.getContentResolver();
        Uri colorUri = Uri.parse("content://" + EleNotePackageUtil.getEleNoteCalendarProvider(context) + "/dayColors");
        // Before returning, the picker is preset to the stored colour if the day has a row;
        // otherwise it keeps its own initial colour.
        Cursor cursor = cr.query(colorUri, null, "datetime='" + time.format3339(true) + "'", null, null);
        if (cursor != null && cursor.getCount() > 0) {
            if (cursor.moveToNext()) {
                colorPicker.setCurrentColor(cursor.getInt(cursor.getColumnIndex("color")));
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        
        return colorPicker;
    }
    
    /**
     * ウィジェットを更新
     */
    final void updateWidget() {
        // Widget Update
        Intent intentWidgetService = new Intent(EleNotePackageUtil.getAppWidgetUpdateAction(context));
        // Starts the service registered for the app's widget-update action, using the context
        // stored by the constructor.
        context.startService(intentWidgetService);
    }
}
