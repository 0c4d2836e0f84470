/*
 * Keeps a start and an end date-time for a period in two Calendar fields and shows them on four
 * buttons, each of which opens a date or time picker. settingButton must be called first: it
 * resets both ends to today at 00:00, builds the four listeners and dialogs, and wires up the
 * buttons. updateDialog and updateDialogTwoDays later replace both ends and the dialogs, and call
 * updateTime on time dialogs that only settingButton creates. Changing the start shifts the end by
 * the same amount so the duration is kept, while a change to the end is refused or clamped so the
 * end does not fall before the start.
 */
package jp.co.velbemex.android.elenote.calendar.view;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

import java.sql.Date;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import jp.co.velbemex.android.elenote.R;
import jp.co.velbemex.android.elenote.util.EleNotePackageUtil;
import jp.co.velbemex.android.elenote.util.LogWriter;

/**
 * 期間済時刻の設定処理をまとめたクラス
 */
public class DateTimeCorrespondDefault extends Activity {

    // 開始日ボタン
    private final Button beginDateButton;
    // 開始時刻ボタン
    private final Button beginTimeButton;
    // 終了日ボタン
    private final Button endDateButton;
    // 終了時刻ボタン
    private final Button endTimeButton;

    // 開始日ダイアログ
    private DatePickerDialog beginDateDialog;
    // 開始時刻ダイアログ
    private TimePickerDialog beginTimeDialog;
    // 終了日ダイアログ
    private DatePickerDialog endDateDialog;
    // 終了時刻ダイアログ
    private TimePickerDialog endTimeDialog;

    // コンテキスト
    private final Context mContext;

    // 開始日時オブジェクト
    private Calendar sCal = Calendar.getInstance();
    // 終了日時オブジェクト
    private Calendar eCal = Calendar.getInstance();

    // 開始日ダイアログ設定リスナ
    private DatePickerDialog.OnDateSetListener beginDateListener;

    // 開始時刻ダイアログ設定リスナ
    private TimePickerDialog.OnTimeSetListener beginTimeListener;

    // 終了日ダイアログ設定リスナ
    private DatePickerDialog.OnDateSetListener endDateListener;

    // 終了時刻ダイアログ設定リスナ
    private TimePickerDialog.OnTimeSetListener endTimeListener;

    // 12/24Hフラグ
    private boolean time12or24;

    /**
     * Raw TIME_12_24 system setting, read once at construction; it is null when the setting is
     * unset. It only feeds the 12/24 flag for the pickers, while setTime reads the setting again
     * on every call.
     */
    private final String value;

    // ログ出力用タグ
    private static final String TAG = DateTimeCorrespondDefault.class.getSimpleName();

    /**
     * コンストラクタ
     * 
     * @param context コンテキスト
     * @param beginDate 開始日ボタン
     * @param beginTime 開始時刻ボタン
     * @param endDate 終了日ボタン
     * @param endTime 終了時刻ボタン
     */
    public DateTimeCorrespondDefault(Context context, Button beginDate, Button beginTime, Button endDate, Button endTime) {

        mContext = context;
        beginDateButton = beginDate;
        beginTimeButton = beginTime;
        endDateButton = endDate;
        endTimeButton = endTime;
        time12or24 = false;

        // 12/24Hの設定を取得
        value = Settings.System.getString(context.getContentResolver(), Settings.System.TIME_12_24);

        // Only the exact string "24" turns on 24-hour pickers; null or any other value leaves them
        // in 12-hour mode.
        if (null != value && value.equals("24")) {
            time12or24 = true;
        }
    }

    /**
     * ボタンの設定を行う
     */
    public final void settingButton() {

        // Starts from the current moment and clears only hour and minute, so the seconds and
        // milliseconds of now stay in both calendars; opening at 15:42:10 gives today 00:00:10.
        sCal = Calendar.getInstance();

        sCal.set(Calendar.HOUR_OF_DAY, 0);
        sCal.set(Calendar.MINUTE, 0);

        // The end is a separate copy, so both ends start equal (a zero-length period) and later
        // edits to one do not move the other.
        eCal = (Calendar) sCal.clone();

        setDateAddWeek(beginDateButton, sCal);
        setTime(beginTimeButton, sCal);
        setDateAddWeek(endDateButton, eCal);
        setTime(endTimeButton, eCal);

        // 開始日設定リスナの設定
        beginDateListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {

                // The duration is measured before the start changes so it can be added back below;
                // start day 1 10:00 and end day 1 12:00 give 2 hours, and picking day 5 moves the
                // end to day 5 12:00.
                long difference = eCal.getTimeInMillis() - sCal.getTimeInMillis();

                // 期間の計算用に開始日時オブジェクトを変更
                sCal.set(year, month, day);
                // set(year, month, day) keeps the hour and minute already in sCal; the picker's
                // month is zero-based like Calendar.MONTH, so it is passed straight through.
                setDateAddWeek(beginDateButton, sCal);

                // 期間の計算
                eCal.setTimeInMillis(sCal.getTimeInMillis() + difference);

                setDateAddWeek(endDateButton, eCal);
                // After the shift, the end-date dialog is rebuilt around the new end date.
                setTime(endTimeButton, eCal);

                // 終了日ダイアログの更新
                endDateDialog = new DatePickerDialog(mContext, endDateListener, eCal.get(Calendar.YEAR), eCal.get(Calendar.MONTH), eCal.get(Calendar.DAY_OF_MONTH));

            }
        };

        // 開始時刻設定リスナの設定
        beginTimeListener = new TimePickerDialog.OnTimeSetListener() {

            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

                long difference = eCal.getTimeInMillis() - sCal.getTimeInMillis();

                // 期間の計算用に開始日時オブジェクトを変更
                sCal.set(sCal.get(Calendar.YEAR), sCal.get(Calendar.MONTH), sCal.get(Calendar.DAY_OF_MONTH), hourOfDay, minute);
                // Only hour and minute change here; the start date is kept.
                setTime(beginTimeButton, sCal);

                // 期間の計算
                eCal.setTimeInMillis(sCal.getTimeInMillis() + difference);

                setTime(endTimeButton, eCal);
                // Both end fields are redrawn because a time change can push the end across
                // midnight: with start 23:00 and end 23:30, a new start of 23:45 gives an end of
                // 00:15 on the next day.
                setDateAddWeek(endDateButton, eCal);

                // 終了時刻ダイアログの更新
                endTimeDialog.updateTime(eCal.get(Calendar.HOUR_OF_DAY), eCal.get(Calendar.MINUTE));

                // 終了日ダイアログの更新
                endDateDialog = new DatePickerDialog(mContext, endDateListener, eCal.get(Calendar.YEAR), eCal.get(Calendar.MONTH), eCal.get(Calendar.DAY_OF_MONTH));
            }
        };

        // 終了日設定リスナの設定
        endDateListener = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {

                // 終了日時と開始日時の比較のためにtempCalを設定(終了時刻はそのままにして終了日を変更)
                Calendar tempCal = Calendar.getInstance();
                // Combines the picked end date with the current end hour and minute, so the whole
                // candidate end can be compared with the start.
                tempCal.set(year, month, day, eCal.get(Calendar.HOUR_OF_DAY), eCal.get(Calendar.MINUTE));

                // Only a candidate strictly after the start is accepted; an equal or earlier one
                // leaves eCal untouched, and the button below just shows the old end date again.
                // For a start of day 5 10:00 and an end time of 09:00, picking day 5 is refused.
                if (tempCal.compareTo(sCal) > 0) {
                    // 終了日時が開始日時より過去の場合はそのままの値にする
                    eCal.set(year, month, day);
                }

                setDateAddWeek(endDateButton, eCal);

                // 終了日ダイアログも更新
                endDateDialog = new DatePickerDialog(mContext, endDateListener, eCal.get(Calendar.YEAR), eCal.get(Calendar.MONTH), eCal.get(Calendar.DAY_OF_MONTH));
            }
        };

        // 終了時刻設定リスナの設定
        endTimeListener = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

                // 終了日時と開始日時の比較のためtempCalを変更(終了日はそのままにして終了時刻を変更)
                Calendar tempCal = Calendar.getInstance();
                // Here the end date stays and only the picked hour and minute are tried.
                tempCal.set(eCal.get(Calendar.YEAR), eCal.get(Calendar.MONTH), eCal.get(Calendar.DAY_OF_MONTH), hourOfDay, minute);

                // A later candidate is taken as is; otherwise the end is clamped to the start's
                // exact date and time, so a start of 10:00 and a picked end of 09:30 on the same
                // day make the end 10:00.
                if (tempCal.compareTo(sCal) > 0) {
                    eCal.set(eCal.get(Calendar.YEAR), eCal.get(Calendar.MONTH), eCal.get(Calendar.DAY_OF_MONTH), hourOfDay, minute);
                }
                // 終了時刻が開始時刻より過去の場合は開始時刻と同じにする
                else {
                    eCal.set(sCal.get(Calendar.YEAR), sCal.get(Calendar.MONTH), sCal.get(Calendar.DAY_OF_MONTH), sCal.get(Calendar.HOUR_OF_DAY), sCal
                            .get(Calendar.MINUTE));
                }

                setTime(endTimeButton, eCal);
                // The dialog is moved to the stored end time, which after clamping differs from
                // what the user picked.
                endTimeDialog.updateTime(eCal.get(Calendar.HOUR_OF_DAY), eCal.get(Calendar.MINUTE));
                
            }
        };
        
        // それぞれのダイアログを作成
        beginDateDialog = new DatePickerDialog(mContext, beginDateListener, sCal.get(Calendar.YEAR), sCal.get(Calendar.MONTH), sCal.get(Calendar.DAY_OF_MONTH));
        // time12or24 is passed as the 24-hour flag, so both time pickers follow the system setting
        // read in the constructor.
        beginTimeDialog = new TimePickerDialog(mContext, beginTimeListener, sCal.get(Calendar.HOUR_OF_DAY), sCal.get(Calendar.MINUTE), time12or24);
        endDateDialog = new DatePickerDialog(mContext, endDateListener, eCal.get(Calendar.YEAR), eCal.get(Calendar.MONTH), eCal.get(Calendar.DAY_OF_MONTH));
        endTimeDialog = new TimePickerDialog(mContext, endTimeListener, eCal.get(Calendar.HOUR_OF_DAY), eCal.get(Calendar.MINUTE), time12or24);

        // それぞれのボタンの押下イベントを登録
        beginDateButton.setOnClickListener(new View.OnClickListener() {
            // The listeners and update methods change sCal and eCal after these dialogs are built,
            // so each click loads the current value into the dialog before showing it.
            @Override
            public void onClick(View v) {

                // ダイアログの表示前に値を設定しておく
                beginDateDialog.updateDate(sCal.get(Calendar.YEAR), sCal.get(Calendar.MONTH), sCal.get(Calendar.DAY_OF_MONTH));

                beginDateDialog.show();
            }
        });
        beginTimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // ダイアログの表示前に値を設定しておく
                beginTimeDialog.updateTime(sCal.get(Calendar.HOUR_OF_DAY), sCal.get(Calendar.MINUTE));

                beginTimeDialog.show();
            }
        });
        endDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // ダイアログの表示前に値を設定しておく
                endDateDialog.updateDate(eCal.get(Calendar.YEAR), eCal.get(Calendar.MONTH), eCal.get(Calendar.DAY_OF_MONTH));

                endDateDialog.show();
            }
        });
        endTimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // ダイアログの表示前に値を設定しておく
                endTimeDialog.updateTime(eCal.get(Calendar.HOUR_OF_DAY), eCal.get(Calendar.MINUTE));

                endTimeDialog.show();
            }
        });

    }

    /**
     * 曜日付きの日付をボタンに表示する
     * 
     * @param button ボタン
     * @param cal 表示する日時を設定したカレンダー
     */
    private void setDateAddWeek(Button button, Calendar cal) {

        // 曜日のリソース設定
        String[] mWeekString = mContext.getResources().getStringArray(R.array.week_array);

        // java.sql.Date is used here only as a Date that holds the same millisecond value for the
        // formatter.
        long dateMillisecond = cal.getTimeInMillis();
        java.sql.Date date = new java.sql.Date(dateMillisecond);
        // The date pattern comes from the device's locale and date-format settings.
        DateFormat format = android.text.format.DateFormat.getDateFormat(mContext);
        String formatDate = format.format(date);
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1 indexes a
        // seven-entry week_array that starts with Sunday; a Wednesday shows the formatted date
        // followed by entry 3 in parentheses.
        button.setText( formatDate+ "(" + mWeekString[cal.get(Calendar.DAY_OF_WEEK) - 1] + ")");

    }

    /**
     * 時刻をボタンに表示する
     * 
     * @param button ボタン
     * @param cal 表示する時刻を設定したカレンダー
     */
    private void setTime(Button button, Calendar cal) {

        long dateMillisecond = cal.getTimeInMillis();
        Date date = new Date(dateMillisecond);

        // The 24-hour "HH:mm" pattern is the default and stays in place when the system setting is
        // null.
        SimpleDateFormat df = new SimpleDateFormat("HH:mm");
        
        SharedPreferences mSettings = EleNotePackageUtil.getEleNotePreference(mContext);
        // Read again on every call, so a change to the system 12/24 setting shows on the next
        // redraw.
        final String value = Settings.System.getString(mContext.getContentResolver(), Settings.System.TIME_12_24);
        if(null != value) {
            if (value.equals("24")) {
                df = new SimpleDateFormat("HH:mm");
            } else {
                // A 12-hour pattern is used only when the system is not set to "24" and the app
                // preference use_timepicker_choice equals use_timepicker_default; with no stored
                // preference, the fallback use_timepicker_original keeps "HH:mm".
                if (mSettings.getString("use_timepicker_choice", "use_timepicker_original").equals("use_timepicker_default")) {
                    // K counts hours 0 to 11 and a adds an English AM/PM marker: 13:05 shows as
                    // "1:05 PM" and 12:30 as "0:30 PM".
                    df = new SimpleDateFormat("K:mm a",Locale.ENGLISH);
                }
            }
        }
        String formatTime = df.format(date);
        LogWriter.d(TAG, "LAST LOg---->"+formatTime);
        button.setText(formatTime);

    }

    /**
     * 時間済のダイアログを更新
     * 
     * @param startLong 開始日時(msec)
     */
    public final void updateDialog(Long startLong) {

        // 引数をもとにカレンダーオブジェクトを生成
        Calendar mSCal = Calendar.getInstance();
        // The start is taken from the milliseconds and set to 00:00 of that day; seconds and
        // milliseconds are not cleared.
        Date mSDate = new Date(startLong);
        mSCal.setTime(mSDate);
        mSCal.set(Calendar.HOUR_OF_DAY, 0);
        mSCal.set(Calendar.MINUTE, 0);

        // ダイアログの更新
        beginDateDialog = new DatePickerDialog(mContext, beginDateListener, mSCal.get(Calendar.YEAR), mSCal.get(Calendar.MONTH), mSCal.get(Calendar.DAY_OF_MONTH));
        // updateTime needs the time dialogs that settingButton creates, so this method must run
        // after it.
        beginTimeDialog.updateTime(mSCal.get(Calendar.HOUR_OF_DAY), mSCal.get(Calendar.MINUTE));
        endDateDialog = new DatePickerDialog(mContext, endDateListener, mSCal.get(Calendar.YEAR), mSCal.get(Calendar.MONTH), mSCal.get(Calendar.DAY_OF_MONTH));
        endTimeDialog.updateTime(mSCal.get(Calendar.HOUR_OF_DAY), mSCal.get(Calendar.MINUTE));

        // ボタンの更新
        setDateAddWeek(beginDateButton, mSCal);
        setTime(beginTimeButton, mSCal);
        // Both ends show the same day at 00:00, giving a zero-length period.
        setDateAddWeek(endDateButton, mSCal);
        setTime(endTimeButton, mSCal);

        // 初期値の設定
        sCal = (Calendar) mSCal.clone();
        // The fields are replaced only at the end; the listeners read sCal and eCal from this
        // object, so later picks work from these new values.
        eCal = (Calendar) mSCal.clone();
    }

    /**
     * 開始日時と終了日時を引数にダイアログを更新
     * 
     * @param startLong 開始日時(msec)
     * @param endLong 終了日時(msec)
     */
    public final void updateDialogTwoDays(Long startLong, Long endLong) {

        // ダイアログの値設定用のカレンダーオブジェクトを生成
        Calendar mSCal = Calendar.getInstance();
        // Unlike updateDialog, this method keeps the times as given and does not check the order
        // of start and end.
        Date mSDate = new Date(startLong);
        mSCal.setTime(mSDate);

        // ダイアログの値設定用のカレンダーオブジェクトを生成
        Calendar mECal = Calendar.getInstance();
        Date mEDate = new Date(endLong);
        mECal.setTime(mEDate);
        
        LogWriter.d(TAG, "mSCal.hour---->"+mSCal.get(Calendar.HOUR_OF_DAY));
        LogWriter.d(TAG, "mSCal------>"+mSCal.getTime().toLocaleString());
        LogWriter.d(TAG, "mSDate---->"+mSDate.toLocaleString());
        
        // ダイアログの更新
        beginDateDialog = new DatePickerDialog(mContext, beginDateListener, mSCal.get(Calendar.YEAR), mSCal.get(Calendar.MONTH), mSCal.get(Calendar.DAY_OF_MONTH));
        beginTimeDialog.updateTime(mSCal.get(Calendar.HOUR_OF_DAY), mSCal.get(Calendar.MINUTE));
        endDateDialog = new DatePickerDialog(mContext, endDateListener, mECal.get(Calendar.YEAR), mECal.get(Calendar.MONTH), mECal.get(Calendar.DAY_OF_MONTH));
        endTimeDialog.updateTime(mECal.get(Calendar.HOUR_OF_DAY), mECal.get(Calendar.MINUTE));

        // ボタンの更新
        setDateAddWeek(beginDateButton, mSCal);
        setTime(beginTimeButton, mSCal);
        setDateAddWeek(endDateButton, mECal);
        setTime(endTimeButton, mECal);

        // 初期値の設定
        sCal = (Calendar) mSCal.clone();
        // As in updateDialog, replacing both fields last makes the listeners work from the new
        // period.
        eCal = (Calendar) mECal.clone();
    }
}
