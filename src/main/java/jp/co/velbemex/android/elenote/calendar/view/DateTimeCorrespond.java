/*
 * Keeps an editable start and end Calendar and shows them on four caller-supplied buttons for
 * start date, start time, end date and end time. Each button opens a DatePickerDialog or a
 * TimePickerDialog_org. settingButton must be called first: it resets both values to today 00:00,
 * writes the labels, and builds the listeners, dialogs and click handlers. Changing the start
 * keeps the duration by moving the end by the same amount. A new end date applies only if the end
 * then lies after the start, and an end time at or before the start collapses the end onto the
 * start. updateDialog and updateDialogTwoDays later load stored values into the dialogs, labels
 * and both calendars.
 */
package jp.co.velbemex.android.elenote.calendar.view;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;

import java.sql.Date;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import jp.co.velbemex.android.elenote.R;
import jp.co.velbemex.android.elenote.util.EleNotePackageUtil;
import jp.co.velbemex.android.elenote.util.LogWriter;
import jp.co.velbemex.android.elenote.util.TimePickerDialog_org;

/**
 * 時間選択コントロールに関するクラス
 */
public class DateTimeCorrespond extends Activity {
    private static final String TAG = DateTimeCorrespond.class.getSimpleName();
    // ボタン
    private final Button beginDateButton;
    private final Button beginTimeButton;
    private final Button endDateButton;
    private final Button endTimeButton;

    // コンテキスト
    private final Context mContext;

    // 開始時間
    private Calendar sCal = Calendar.getInstance();
    // 終了時間
    private Calendar eCal = Calendar.getInstance();

    // DateTimePickerDialog
    private DatePickerDialog beginDateDialog;
    /**
     * Time pickers take and report hours and minutes as separate tens and ones digits, so every
     * update call splits values with / 10 and % 10.
     */
    private DatePickerDialog.OnDateSetListener beginDateListener;

    private TimePickerDialog_org beginTimeDialog;
    private TimePickerDialog_org.OnTimeSetListener beginTimeListener;

    private DatePickerDialog endDateDialog;
    private DatePickerDialog.OnDateSetListener endDateListener;

    private TimePickerDialog_org endTimeDialog;
    private TimePickerDialog_org.OnTimeSetListener endTimeListener;

    private final String value;
    private boolean time12or24;

    public DateTimeCorrespond(Context context, Button beginDate, Button beginTime, Button endDate, Button endTime) {
        mContext = context;
        beginDateButton = beginDate;
        beginTimeButton = beginTime;
        endDateButton = endDate;
        endTimeButton = endTime;

        time12or24 = false;
        // Reads the system TIME_12_24 setting once. Only "24" sets time12or24; a null or other
        // value leaves it false.
        value = Settings.System.getString(context.getContentResolver(), Settings.System.TIME_12_24);
        if (value != null && value.equals("24")) {
            time12or24 = true;
        }
    }

    /**
     * コントロールの状態を設定する。
     */
    public final void settingButton() {
        // Only hour and minute are zeroed, so seconds and milliseconds keep their current values.
        // Because eCal is cloned from sCal, the initial duration is zero.
        sCal = Calendar.getInstance();
        sCal.set(Calendar.HOUR_OF_DAY, 0);
        sCal.set(Calendar.MINUTE, 0);
        eCal = (Calendar) sCal.clone();

        LogWriter.d(TAG, "DateTimeCorrespond#settingButton  startTime="
                + String.format("%1$02d:%2$02d", sCal.get(Calendar.HOUR_OF_DAY), sCal.get(Calendar.MINUTE))
                + ", endTime="
                + String.format("%1$02d:%2$02d", eCal.get(Calendar.HOUR_OF_DAY), eCal.get(Calendar.MINUTE)));

        setDateAddWeek(this.beginDateButton, this.sCal);
        setTime(this.beginTimeButton, this.sCal);
        setDateAddWeek(this.endDateButton, this.eCal);
        setTime(this.endTimeButton, this.eCal);

        this.beginDateListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                // The duration is taken before sCal changes and added back afterwards. For
                // example, a 10:00–11:30 event moved to another day still ends 90 minutes after it
                // starts. The three-argument set keeps sCal's hour and minute.
                long diff = eCal.getTimeInMillis() - sCal.getTimeInMillis();

                sCal.set(year, monthOfYear, dayOfMonth);

                setDateAddWeek(beginDateButton, sCal);

                eCal.setTimeInMillis(sCal.getTimeInMillis() + diff);

                setDateAddWeek(endDateButton, eCal);
                setTime(endTimeButton, eCal);

                // The end date dialog is rebuilt from eCal so it next opens on the shifted end
                // date.
                endDateDialog = new DatePickerDialog(mContext, endDateListener, eCal.get(Calendar.YEAR), eCal
                        .get(Calendar.MONTH), eCal.get(Calendar.DAY_OF_MONTH));
            }
        };

        this.beginTimeListener = new TimePickerDialog_org.OnTimeSetListener() {
            @Override
            public void onTimeSet(int hourOfDayTen, int hourOfDayOne, int minuteTen, int minuteOne) {

                long diff = eCal.getTimeInMillis() - sCal.getTimeInMillis();

                // Digits are recombined: 1, 4, 3, 0 become 14:30 on sCal's existing date.
                sCal.set(sCal.get(Calendar.YEAR), sCal.get(Calendar.MONTH), sCal.get(Calendar.DATE), hourOfDayTen
                        * 10 + hourOfDayOne, minuteTen * 10 + minuteOne);

                setTime(beginTimeButton, sCal);

                eCal.setTimeInMillis(sCal.getTimeInMillis() + diff);

                setTime(endTimeButton, eCal);

                setDateAddWeek(endDateButton, eCal);

                // Keeps the end time picker in step with the shifted end; 09:05 is passed as 0, 9,
                // 0, 5.
                endTimeDialog.updateTime(eCal.get(Calendar.HOUR_OF_DAY) / 10, eCal.get(Calendar.HOUR_OF_DAY) % 10,
                        eCal.get(Calendar.MINUTE) / 10, eCal.get(Calendar.MINUTE) % 10);

                endDateDialog = new DatePickerDialog(mContext, endDateListener, eCal.get(Calendar.YEAR), eCal
                        .get(Calendar.MONTH), eCal.get(Calendar.DAY_OF_MONTH));

                beginTimeDialog.dismiss();
            }
        };

        this.endDateListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                // The candidate keeps eCal's hour and minute on the picked date. If it is not
                // strictly after sCal, eCal stays unchanged, but the button is still refreshed.
                Calendar tempCal = Calendar.getInstance();
                tempCal.set(year, monthOfYear, dayOfMonth, eCal.get(Calendar.HOUR_OF_DAY), eCal.get(Calendar.MINUTE));

                if (tempCal.compareTo(sCal) > 0) {
                    eCal.set(year, monthOfYear, dayOfMonth);
                }
                setDateAddWeek(endDateButton, eCal);

                endDateDialog = new DatePickerDialog(mContext, endDateListener, eCal.get(Calendar.YEAR), eCal
                        .get(Calendar.MONTH), eCal.get(Calendar.DAY_OF_MONTH));
            }
        };

        this.endTimeListener = new TimePickerDialog_org.OnTimeSetListener() {
            @Override
            public void onTimeSet(int hourOfDayTen, int hourOfDayOne, int minuteTen, int minuteOne) {

                Calendar tempCal = Calendar.getInstance();
                tempCal.set(eCal.get(Calendar.YEAR), eCal.get(Calendar.MONTH), eCal.get(Calendar.DAY_OF_MONTH),
                        hourOfDayTen * 10 + hourOfDayOne, minuteTen * 10 + minuteOne);

                // An end time on eCal's date is accepted only if it is after the start. Otherwise
                // the end is set to the start's date, hour and minute, giving a zero duration.
                if (tempCal.compareTo(sCal) > 0) {
                    eCal.set(eCal.get(Calendar.YEAR), eCal.get(Calendar.MONTH), eCal.get(Calendar.DAY_OF_MONTH),
                            hourOfDayTen * 10 + hourOfDayOne, minuteTen * 10 + minuteOne);
                } else {
                    eCal.set(sCal.get(Calendar.YEAR), sCal.get(Calendar.MONTH), sCal.get(Calendar.DAY_OF_MONTH),
                            sCal.get(Calendar.HOUR_OF_DAY), sCal.get(Calendar.MINUTE));
                }
                setTime(endTimeButton, eCal);
                endTimeDialog.updateTime(eCal.get(Calendar.HOUR_OF_DAY) / 10, eCal.get(Calendar.HOUR_OF_DAY) % 10,
                        eCal.get(Calendar.MINUTE) / 10, eCal.get(Calendar.MINUTE) % 10);
                endTimeDialog.dismiss();
            }
        };

        this.beginDateDialog = new DatePickerDialog(mContext, this.beginDateListener, sCal.get(Calendar.YEAR), sCal
                .get(Calendar.MONTH), sCal.get(Calendar.DAY_OF_MONTH));
        this.beginTimeDialog = new TimePickerDialog_org(mContext, this.beginTimeListener,
                sCal.get(Calendar.HOUR_OF_DAY) / 10, sCal.get(Calendar.HOUR_OF_DAY) % 10,
                sCal.get(Calendar.MINUTE) / 10, sCal.get(Calendar.MINUTE) % 10);

        this.endDateDialog = new DatePickerDialog(mContext, this.endDateListener, eCal.get(Calendar.YEAR), eCal
                .get(Calendar.MONTH), eCal.get(Calendar.DAY_OF_MONTH));
        // At this point eCal is a clone of sCal, so the start's digits also initialise the end
        // time picker.
        this.endTimeDialog = new TimePickerDialog_org(mContext, this.endTimeListener,
                sCal.get(Calendar.HOUR_OF_DAY) / 10, sCal.get(Calendar.HOUR_OF_DAY) % 10,
                sCal.get(Calendar.MINUTE) / 10, sCal.get(Calendar.MINUTE) % 10);

        // 開始コントロールのイベント作成
        this.beginDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                beginDateDialog.updateDate(sCal.get(Calendar.YEAR), sCal.get(Calendar.MONTH),
                        sCal.get(Calendar.DAY_OF_MONTH));
                beginDateDialog.show();
            }
        });

        this.beginTimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                beginTimeDialog.show();
            }
        });
        this.endDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                endDateDialog.updateDate(eCal.get(Calendar.YEAR), eCal.get(Calendar.MONTH),
                        eCal.get(Calendar.DAY_OF_MONTH));
                endDateDialog.show();
            }
        });

        this.endTimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                endTimeDialog.show();
            }
        });
    }

    /**
     * 引数に設定した日付を曜日付きで表示する
     *
     * @param button
     *            ボタン
     * @param cal
     *            日付
     */
    private void setDateAddWeek(Button button, Calendar cal) {
        // Formats with the device's date format and appends the weekday name from week_array,
        // indexed by DAY_OF_WEEK − 1, so Sunday uses element 0.
        String[] mWeekString = mContext.getResources().getStringArray(R.array.week_array);
        long dateMillisecond = cal.getTimeInMillis();
        Date date = new Date(dateMillisecond);
        DateFormat format = android.text.format.DateFormat.getDateFormat(mContext);
        String formatDate = format.format(date);
        button.setText(formatDate + "(" + mWeekString[cal.get(Calendar.DAY_OF_WEEK) - 1] + ")");
    }

    /**
     * 引数に設定した時間を表示する
     *
     * @param button
     *            ボタン
     * @param cal
     *            時間
     */
    private void setTime(Button button, Calendar cal) {
        LogWriter.d(TAG, "DateTimeCorrespond#setTime  time="
                + String.format("%1$02d:%2$02d", cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE)));
        long dateMillisecond = cal.getTimeInMillis();
        Date date = new Date(dateMillisecond);
        // 24-hour "HH:mm" is the default. "K:mm a" in English is used only when the system setting
        // is present, is not "24", and the app preference use_timepicker_choice is
        // use_timepicker_default. With K, 13:05 shows as "1:05 PM" and 00:30 as "0:30 AM".
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
        SharedPreferences mSettings = EleNotePackageUtil.getEleNotePreference(this.mContext);
        String value = Settings.System.getString(mContext.getContentResolver(), Settings.System.TIME_12_24);
        if (value != null) {
            if (value.equals("24")) {
                timeFormat = new SimpleDateFormat("HH:mm");
            } else {
                if (mSettings.getString("use_timepicker_choice", "use_timepicker_original").equals(
                        "use_timepicker_default")) {
                    timeFormat = new SimpleDateFormat("K:mm a", Locale.ENGLISH);
                }
            }
        }
        String formatTime = timeFormat.format(date);

        LogWriter.d(TAG, "LAST LOg---->" + formatTime);
        button.setText(formatTime);
    }

    /**
     * 時間表示を更新する。
     *
     * @param startLong
     *            時間
     */
    public final void updateDialog(Long startLong) {

        // Both start and end collapse onto the given day at 00:00, giving zero duration. Seconds
        // and milliseconds come from startLong.
        Calendar mSCal = Calendar.getInstance();

        Date mSDate = new Date(startLong);
        mSCal.setTime(mSDate);
        mSCal.set(Calendar.HOUR_OF_DAY, 0);
        mSCal.set(Calendar.MINUTE, 0);

        // Date dialogs are rebuilt while the time dialogs are updated in place, so beginTimeDialog
        // and endTimeDialog must already exist from settingButton.
        this.beginDateDialog = new DatePickerDialog(mContext, this.beginDateListener, mSCal.get(Calendar.YEAR), mSCal
                .get(Calendar.MONTH), mSCal.get(Calendar.DAY_OF_MONTH));
        this.beginTimeDialog.updateTime(mSCal.get(Calendar.HOUR_OF_DAY) / 10, mSCal.get(Calendar.HOUR_OF_DAY) % 10,
                mSCal.get(Calendar.MINUTE) / 10, mSCal.get(Calendar.MINUTE) % 10);

        this.endDateDialog = new DatePickerDialog(mContext, this.endDateListener, mSCal.get(Calendar.YEAR), mSCal
                .get(Calendar.MONTH), mSCal.get(Calendar.DAY_OF_MONTH));
        this.endTimeDialog.updateTime(mSCal.get(Calendar.HOUR_OF_DAY) / 10, mSCal.get(Calendar.HOUR_OF_DAY) % 10,
                mSCal.get(Calendar.MINUTE) / 10, mSCal.get(Calendar.MINUTE) % 10);

        setDateAddWeek(this.beginDateButton, mSCal);
        setTime(this.beginTimeButton, mSCal);
        setDateAddWeek(this.endDateButton, mSCal);
        setTime(this.endTimeButton, mSCal);

        // Separate clones keep sCal and eCal from being the same object, so a later start change
        // cannot silently move the end too.
        sCal = (Calendar) mSCal.clone();
        eCal = (Calendar) mSCal.clone();
    }

    /**
     * 時間表示を更新する。
     *
     * @param startLong
     *            開始時間
     * @param endLomg
     *            終了時間
     */
    public final void updateDialogTwoDays(Long startLong, Long endLomg) {

        // Start and end keep their exact times from the two instants, and the duration between
        // them is what later start changes preserve.
        Calendar mSCal = Calendar.getInstance();
        Date mSDate = new Date(startLong);
        mSCal.setTime(mSDate);

        Calendar mECal = Calendar.getInstance();
        Date mEDate = new Date(endLomg);
        mECal.setTime(mEDate);

        LogWriter.d(TAG, "mSCal.hour---->" + mSCal.get(Calendar.HOUR_OF_DAY));
        LogWriter.d(TAG, "mSCal------>" + mSCal.getTime().toLocaleString());
        LogWriter.d(TAG, "mSDate---->" + mSDate.toLocaleString());

        this.beginDateDialog = new DatePickerDialog(mContext, this.beginDateListener, mSCal.get(Calendar.YEAR), mSCal
                .get(Calendar.MONTH), mSCal.get(Calendar.DAY_OF_MONTH));
        this.beginTimeDialog.updateTime(mSCal.get(Calendar.HOUR_OF_DAY) / 10, mSCal.get(Calendar.HOUR_OF_DAY) % 10,
                mSCal.get(Calendar.MINUTE) / 10, mSCal.get(Calendar.MINUTE) % 10);
        this.endDateDialog = new DatePickerDialog(mContext, this.endDateListener, mECal.get(Calendar.YEAR), mECal
                .get(Calendar.MONTH), mECal.get(Calendar.DAY_OF_MONTH));
        this.endTimeDialog.updateTime(mECal.get(Calendar.HOUR_OF_DAY) / 10, mECal.get(Calendar.HOUR_OF_DAY) % 10,
                mECal.get(Calendar.MINUTE) / 10, mECal.get(Calendar.MINUTE) % 10);

        setDateAddWeek(this.beginDateButton, mSCal);
        setTime(this.beginTimeButton, mSCal);
        setDateAddWeek(this.endDateButton, mECal);
        setTime(this.endTimeButton, mECal);
        // As in updateDialog, separate clones are stored, and the listeners use these new values
        // on the next pick.
        sCal = (Calendar) mSCal.clone();
        eCal = (Calendar) mECal.clone();
    }

}
