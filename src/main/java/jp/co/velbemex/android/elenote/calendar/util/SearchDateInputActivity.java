/*
 * Sets up a pair of buttons that pick the start and end of a search date range through
 * DatePickerDialogs. The chosen dates are kept in the shared calendars sCal and eCal, and each
 * button shows its date in the locale format plus a weekday label. settingButton must run first:
 * it seeds the range, creates both listeners and wires the buttons, and the update methods reuse
 * those listener fields when they rebuild the dialogs. Picking a start date moves the end date by
 * the same span, while picking an end date never lets it fall before the start's date.
 */
package jp.co.velbemex.android.elenote.calendar.util;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;

import java.sql.Date;
import java.text.DateFormat;
import java.util.Calendar;

import jp.co.velbemex.android.elenote.R;

/**
 * 検索画面のカレンダーダイアログ.
 */
public class SearchDateInputActivity extends Activity {

	/** コンテキスト. */
	private final Context mContext;

	/** 開始日. */
	private final Button beginDateButton;

	/** 終了日. */
	private final Button endDateButton;

	/** 開始日ダイアログ. */
	private DatePickerDialog beginDateDialog;

	/** 開始日リスナ. */
	private DatePickerDialog.OnDateSetListener beginDateListener;

	/** 終了日ダイアログ. */
	private DatePickerDialog endDateDialog;

	/** 終了日リスナ. */
	private DatePickerDialog.OnDateSetListener endDateListener;

	/** 開始日カレンダー. */
	private Calendar sCal = Calendar.getInstance();

	/** 終了日カレンダー. */
	private Calendar eCal = Calendar.getInstance();

	/**
	 * コンストラクタ.
	 * @param context コンテキスト
	 * @param beginDate 開始日
	 * @param endDate 終了日
	 */
	public SearchDateInputActivity(final Context context, final Button beginDate, final Button endDate) {
		// The context serves the dialogs, the resources and the date format; the buttons both open
		// the dialogs and show the chosen dates.
		mContext = context;
		beginDateButton = beginDate;
		endDateButton = endDate;
	}

	/**
	 * ボタンの設定をする.
	 */
	public final void settingButton() {

		// Starts from now with the hour set to 0; minutes and seconds keep their current values.
		sCal = Calendar.getInstance();
		sCal.set(Calendar.HOUR_OF_DAY, 0);

        // The end is cloned before the start is shifted, so both offsets count from today: on 15
        // March the range becomes 15 December of the year before to 15 September. Calendar.add
        // clamps short months, so from 31 August the end becomes 28 or 29 February.
        eCal = (Calendar) sCal.clone();

		sCal.add(Calendar.MONTH, -3);
		eCal.add(Calendar.MONTH, 6);

		setDateAddWeek(beginDateButton, sCal);
		setDateAddWeek(endDateButton, eCal);

		beginDateListener = new DatePickerDialog.OnDateSetListener() {

			@Override
			public void onDateSet(final DatePicker view, final int year, final int monthOfYear,
					final int dayOfMonth) {

				// The span is measured before the start changes, so the end keeps its distance:
				// with a 90-day span, choosing 1 January of a non-leap year moves the end to 1
				// April.
				long difference = eCal.getTimeInMillis() - sCal.getTimeInMillis();
				// Setting year, month and day keeps the time-of-day fields, so the span carries
				// over to the millisecond.
				sCal.set(year, monthOfYear, dayOfMonth);
				setDateAddWeek(beginDateButton, sCal);
				eCal.setTimeInMillis(sCal.getTimeInMillis() + difference);
				setDateAddWeek(endDateButton, eCal);

				// Rebuilt so that the end dialog opens on the moved end date.
				endDateDialog = new DatePickerDialog(mContext,
						endDateListener, eCal.get(Calendar.YEAR), eCal
								.get(Calendar.MONTH), eCal
								.get(Calendar.DATE));
			}
		};

		endDateListener = new DatePickerDialog.OnDateSetListener() {

			@Override
			public void onDateSet(final DatePicker view, final int year, final int monthOfYear,
					final int dayOfMonth) {
				// tempCal carries the current time of day, and the comparison below uses the full
				// time, not only the date.
				Calendar tempCal = Calendar.getInstance();
				tempCal.set(year, monthOfYear, dayOfMonth);
				// A later end is taken as chosen; otherwise the end takes the start's year, month
				// and day, so with a start of 10 May, choosing 1 May gives 10 May.
				if (tempCal.compareTo(sCal) > 0) {
					eCal.set(year, monthOfYear, dayOfMonth);
				} else {
					eCal.set(sCal.get(Calendar.YEAR), sCal.get(Calendar.MONTH), sCal
							.get(Calendar.DATE));
				}
				setDateAddWeek(endDateButton, eCal);
				endDateDialog = new DatePickerDialog(mContext,
						endDateListener, eCal.get(Calendar.YEAR), eCal
								.get(Calendar.MONTH), eCal
								.get(Calendar.DATE));
			}
		};


		beginDateDialog = new DatePickerDialog(mContext,
				beginDateListener, sCal.get(Calendar.YEAR), sCal
						.get(Calendar.MONTH), sCal
						.get(Calendar.DATE));
		endDateDialog = new DatePickerDialog(mContext,
				endDateListener, eCal.get(Calendar.YEAR), eCal
						.get(Calendar.MONTH), eCal
						.get(Calendar.DATE));

		beginDateButton.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(final View v) {

						// Refreshed on each click because the listeners and update methods change
						// sCal after the dialog was built.
						beginDateDialog.updateDate(sCal.get(Calendar.YEAR),
								sCal.get(Calendar.MONTH), sCal.get(Calendar.DATE));

						beginDateDialog.show();
					}
				});

		endDateButton.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						endDateDialog.updateDate(eCal.get(Calendar.YEAR),
								eCal.get(Calendar.MONTH), eCal.get(Calendar.DATE));
						endDateDialog.show();
					}
				});
	}

	/**
	 * ボタンに表示するテキストを設定する.
	 * @param button ボタン
	 * @param cal カレンダー
	 */
	private void setDateAddWeek(final Button button, final Calendar cal) {

		// week_array is indexed by DAY_OF_WEEK minus 1, so Sunday (1) gives index 0 and Saturday
		// (7) gives 6, and the array needs at least seven entries.
		String[] mWeekString = mContext.getResources().getStringArray(
				R.array.week_array);
		long dateMillisecond = cal.getTimeInMillis();
		Date date = new Date(dateMillisecond);
		// Uses the date format from the device settings for this context.
		DateFormat format = android.text.format.DateFormat.getDateFormat(mContext);
		String formatDate = format.format(date);
		button.setText(formatDate + "(" + mWeekString[cal.get(Calendar.DAY_OF_WEEK) - 1] + ")");
	}

	/**
	 * ダイアログの更新をする(日付のデフォルト表示).
	 * @param startLong 開始日のミリ秒
	 */
	public final void updateDialog(final Long startLong) {
		// A null startLong throws NullPointerException when it is unboxed for the Date.
		final Calendar mSCal = Calendar.getInstance();
		final Date mSDate = new Date(startLong);
		mSCal.setTime(mSDate);

		// Only hour and minute are cleared; seconds and milliseconds stay.
		mSCal.set(Calendar.HOUR_OF_DAY, 0);
		mSCal.set(Calendar.MINUTE, 0);

		beginDateDialog = new DatePickerDialog(mContext,
				beginDateListener, mSCal.get(Calendar.YEAR), mSCal
						.get(Calendar.MONTH), mSCal
						.get(Calendar.DATE));

		// Both dialogs and both buttons are set to the same day.
		endDateDialog = new DatePickerDialog(mContext, endDateListener,
				mSCal.get(Calendar.YEAR), mSCal.get(Calendar.MONTH), mSCal.get(Calendar.DATE));

        setDateAddWeek(beginDateButton, mSCal);
        setDateAddWeek(endDateButton, mSCal);

        // Separate clones keep sCal and eCal independent, so a listener changing one does not move
        // the other.
        sCal = (Calendar) mSCal.clone();
        eCal = (Calendar) mSCal.clone();
	}

	/**
	 * ダイアログ2つの更新をする(日付のデフォルト表示).
	 * @param startLong 開始日のミリ秒
	 * @param endLomg 終了日のミリ秒
	 */
	public final void updateDialogTwoDays(final Long startLong, final Long endLomg) {
		// A null startLong or endLomg throws NullPointerException when it is unboxed.
		final Calendar mSCal = Calendar.getInstance();
		final Date mSDate = new Date(startLong);
		mSCal.setTime(mSDate);

		final Calendar mECal = Calendar.getInstance();
		final Date mEDate = new Date(endLomg);
		mECal.setTime(mEDate);


		beginDateDialog = new DatePickerDialog(mContext,
				beginDateListener, mSCal.get(Calendar.YEAR), mSCal
						.get(Calendar.MONTH), mSCal
						.get(Calendar.DATE));

		endDateDialog = new DatePickerDialog(mContext, endDateListener,
				mECal.get(Calendar.YEAR), mECal.get(Calendar.MONTH), mECal.get(Calendar.DATE));

        // Times of day are kept as passed, unlike in updateDialog.
        setDateAddWeek(beginDateButton, mSCal);
        setDateAddWeek(endDateButton, mECal);

        sCal = (Calendar) mSCal.clone();
        eCal = (Calendar) mECal.clone();
	}
}
