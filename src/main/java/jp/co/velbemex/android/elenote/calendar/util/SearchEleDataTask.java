/*
 * Searches calendar events whose title, location or description contains a keyword and that fall
 * inside a start/stop window in epoch milliseconds, expands recurring events into separate
 * occurrences, and groups the hits by day for display. onPreExecute shows a spinner.
 * doInBackground runs two provider queries, first for single events and then for recurring ones,
 * collecting up to 100 occurrences in listdata, and then calls resultcreate to build
 * dataparcelable. onPostExecute passes that list and its size to one of two activities and warns
 * when the limit was hit. The provider URI and the query text depend on the "save_location"
 * preference and the platform SDK level.
 */
package jp.co.velbemex.android.elenote.calendar.util;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import jp.co.velbemex.android.elenote.R;
import jp.co.velbemex.android.elenote.calendar.SearchInputActivity;
import jp.co.velbemex.android.elenote.calendar.SearchResultActivity;
import jp.co.velbemex.android.elenote.calendar.container.SearchResultData;
import jp.co.velbemex.android.elenote.calendar.database.ColumnNameManager;
import jp.co.velbemex.android.elenote.util.EleNotePackageUtil;

/**
 * Each instance can run one search only: listdata and dataparcelable only ever grow, and id is set
 * to 0 only in the constructor.
 */
public class SearchEleDataTask extends AsyncTask<Integer, Integer, Integer> {
	// 共通変数==========================================
	private int id;
	/**
	 * A shared loop index for the loops in doInBackground and resultcreate; every loop sets it
	 * again before use, so it carries no value from one loop to the next.
	 */
	private int i;

	// 定数=============================================
	private final long WHILEDAY = 86399999L;

	/**
	 * One day in milliseconds (86,400,000), used to turn a "D" duration into a length.
	 */
	private final int DAY = 24 * 60 * 60 * 1000;
	/**
	 * Turns an "S" duration into milliseconds: "P3600S" gives 3,600,000.
	 */
	private final int SEC = 1000;
	private final int WEEK = 7;
	/**
	 * RRULE BYDAY codes in Sunday-first order; index i of byDayWeeks matches index i of
	 * sbyDayWeeks, so a matched code maps to the day name that SimpleDateFormat("EEE", Locale.US)
	 * produces.
	 */
	private final static String[] byDayWeeks = { "SU", "MO", "TU", "WE", "TH","FR", "SA" };
	private final static String[] sbyDayWeeks = { "Sun", "Mon", "Tue", "Wed","Thu", "Fri", "Sat" };
	/**
	 * Set when SEARCH_MAX_COUNT stops the scan; onPostExecute shows a toast and clears it.
	 */
	boolean error_flg = false;
	/**
	 * The limit is checked before each row or occurrence is taken, so at most 100 entries reach
	 * listdata.
	 */
	private final int SEARCH_MAX_COUNT = 100;

	// クラス間データの受け渡し
	private Context context = null;
	/**
	 * Supplies the query projection and the sync-id column name; the fixed column indexes read in
	 * doInBackground assume the order of its COLUMNS.
	 */
	private ColumnNameManager columnNameManager = null;
	/**
	 * Only the callback that research selects is used in onPostExecute.
	 */
	private SearchInputActivity searchInputActivity = null;
	private SearchResultActivity searchResultActivity = null;

	// 送信データ
	private List<ListData> listdata = new ArrayList<ListData>();
	/**
	 * The output list: date headers (datatype 1) with their event entries (datatype 0) after each
	 * one.
	 */
	private List<SearchResultData> dataparcelable = new ArrayList<SearchResultData>();
	/**
	 * Holds the number of entries in dataparcelable, and so also the index of the entry that was
	 * just added.
	 */
	private int lableid;
	// 検索用非同期スレッド変数宣言
	private ContentResolver cr;
	private String edit;
	private Boolean yotei;
	/**
	 * StartDate and StopDate hold epoch milliseconds as decimal text; they are placed straight
	 * into the SQL and read with Long.parseLong, so they must be numeric.
	 */
	private final String StartDate;
	private final String StopDate;
	private int research;

	// プログレスダイアログポイント
	private ProgressDialog mProgressDialog;
	/**
	 * 手帳検索用コンストラクタ
	 * 
	 * @param context
	 * @param searchInputActivity
	 * @param searchResultActivity
	 * @param cr
	 * @param edit
	 * @param start
	 * @param stop
	 * @param research
	 */
	public SearchEleDataTask(Context context, SearchInputActivity searchInputActivity,
			SearchResultActivity searchResultActivity, ContentResolver cr,
			String edit, String start, String stop, int research) {
		this.context = context;
		this.columnNameManager = new ColumnNameManager(context);

		this.searchInputActivity = searchInputActivity;
		this.searchResultActivity = searchResultActivity;
		// The dialog is made on the thread that builds the task; onPreExecute shows it and
		// onPostExecute dismisses it.
		mProgressDialog = new ProgressDialog(context);
		mProgressDialog.setMessage(context.getResources().getString(
				R.string.searching));
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		this.cr = cr;
		this.edit = edit;
		this.yotei = true;
		this.StartDate = start;
		this.StopDate = stop;
		// id counts the entries in listdata and is also the index of the entry being filled.
		this.id = 0;
		this.research = research;
	}

	/**
	 * プログレスダイアログを表示
	 */
	@Override
	protected void onPreExecute() {
		mProgressDialog.show();
	}

	/**
	 * 裏で動作させる検索処理
	 * 
	 * @param arg0
	 */
	@Override
	protected Integer doInBackground(Integer... arg0) {
		Uri uri;
		// caldts is the position used to step through the occurrences of a recurring event; it is
		// set again for each row at the start of expansion.
		Calendar caldts = Calendar.getInstance();
		// Day names picked from a WEEKLY BYDAY rule; only the first countby slots are read, so
		// values left from an earlier row do no harm.
		String[] sbyday = new String[7];
		// yotei is set to true in the constructor, so the search always runs.
		if (this.yotei == true) {

			SharedPreferences settings =  EleNotePackageUtil.getEleNotePreference(this.context);
			// Any value other than "local", including the default, selects the system calendar
			// provider.
			String save_place = settings.getString("save_location",
					"google");
			int ver = Integer.parseInt(Build.VERSION.SDK);
			// SQL文字列リテラル用に単一引用符をエスケープ
			String keyword = (edit != null) ? edit.replace("'", "''") : null;
			// First pass: matching events that overlap the window, meaning they start before
			// StopDate and end at or after StartDate. With a window of 1000–2000, an event from
			// 1500 to 3000 is found.
			String msql = "(title LIKE '%" + keyword
					+ "%' or eventLocation LIKE '%" + keyword + "%' or "
					+ "description LIKE '%" + keyword + "%') and "
					+ "dtstart < " + this.StopDate + " and "
					+ "dtend >= " + this.StartDate
					+ " and eventStatus == 1";
			Cursor cursor;
			// カラム位置: 0=_id, 1=title, 2=dtstart, 3=dtend, 4=allDay,
			// 5=rrule, 6=duration, 7=color, 9=description, 15=eventLocation
			if (save_place.equals("local")) {
				// ローカルDBはどのAPIレベルでも同じURI
				uri = Uri.parse("content://"+EleNotePackageUtil.getEleNoteCalendarProvider(this.context)+"/events");
				cursor = this.cr.query(uri, this.columnNameManager.getEventTable().COLUMNS, msql, null,
						"_id asc");
			} else {
				// SDK levels below 8 use the older "calendar" authority.
				if (ver < 8) {
					uri = Uri.parse("content://calendar/events");
				} else {
					uri = Uri.parse("content://com.android.calendar/events");
				}

				// API 11以上は削除済みのイベントを除外
				if (ver >= 11) {
					msql = msql + " and deleted = 0";
				}

				if (ver > 7) {
					cursor = this.cr.query(uri, this.columnNameManager.getEventTable().COLUMNS, msql,
							null, "_id asc");
				} else {
					cursor = this.cr.query(uri, this.columnNameManager.getEventTable().COLUMNS, msql,
							null, "Events._id asc");
				}
			}
			// The provider may return null; the pass is then skipped.
			if (cursor != null) {
				while (cursor.moveToNext()) {
					if (this.id >= SEARCH_MAX_COUNT) {
						error_flg = true;
						break;
					}
					// dtstart and dtend are read as text and parsed, so each row needs numeric
					// values in columns 2 and 3.
					long dts = Long.parseLong(cursor.getString(2));
					long dte = Long.parseLong(cursor.getString(3));
					boolean del = false;
					// Times are shifted only when both allDay and column 17 are "1".
					if (cursor.getString(4).equals("1")
							&& cursor.getString(17).equals("1")) {
						dts = this.castTimeToNormal(dts);
						// The end is pulled back 1 ms so that an all-day event ending at the next
						// midnight stays on its last day. The window is then checked again with
						// the shifted times.
						dte = this.castTimeToNormal(dte) - 1L;
						if (dts > Long.parseLong(this.StopDate)
								|| dte < Long.parseLong(this.StartDate))
							del = true;
					}

					if (del == false) {
						// The new entry lands at index id, because id always equals the size of
						// listdata.
						this.listdata.add(new ListData());
						this.listdata.get(this.id).title = cursor.getString(1);
						this.listdata.get(this.id).eventLocation = cursor
								.getString(15);
						this.listdata.get(this.id).description = cursor
								.getString(9);
						this.listdata.get(this.id).color = cursor
								.getString(7);
						this.listdata.get(this.id)._id = cursor
								.getString(0);

						this.listdata.get(this.id).allDay = cursor
								.getString(4);
						this.listdata.get(this.id).dts = String.valueOf(dts);
						this.listdata.get(this.id).dte = String.valueOf(dte);
						this.id++;
					}
				}
				cursor.close();
			}

			// Second pass, for recurring events: local rows are those with dtend 0, and system
			// rows are those with a duration. The query reuses the uri chosen for the first pass.
			if (save_place.equals("local")) {
				msql = "(title LIKE '%" + keyword + "%' or "
						+ "eventLocation LIKE '%" + keyword + "%' or description"
						+ " LIKE '%" + keyword + "%' )and "
						+ "dtend == 0";
				cursor = this.cr.query(uri, this.columnNameManager.getEventTable().COLUMNS, msql, null,
						"_id asc");
			} else {
				msql = "(title LIKE '%" + keyword + "%' or "
						+ "eventLocation LIKE '%" + keyword + "%' or description"
						+ " LIKE '%" + keyword + "%') and "
						+ "duration is not null";
				// API 11以上は削除済みのイベントを除外
				if (ver >= 11) {
					msql = msql + " and deleted = 0";
				}
				if (ver > 7) {
					cursor = this.cr.query(uri, this.columnNameManager.getEventTable().COLUMNS, msql,
							null, "_id asc");
				} else {
					cursor = this.cr.query(uri, this.columnNameManager.getEventTable().COLUMNS, msql,
							null, "Events._id asc");
				}
			}

			if (cursor != null) {
				while (cursor.moveToNext()) {
					if (this.id >= SEARCH_MAX_COUNT) {
						error_flg = true;
						break;
					}
					long dts = Long.parseLong(cursor.getString(2));

					if (cursor.getString(4) != null)
						if (cursor.getString(17) != null)
							if (cursor.getString(4).equals("1"))
								if (cursor.getString(17).equals("1"))
									dts = this.castTimeToNormal(dts);

					// The duration is read as "P<n>D" or "P<n>S"; substring(1, …) drops the
					// leading 'P', so "P2D" gives 2 days and "P1800S" gives 1800 seconds.
					String sduration = cursor.getString(6);
					long dte = 0;
					if (cursor.getString(6).indexOf("D") != -1) {
						sduration = sduration.substring(1, sduration
								.indexOf("D"));
						dte = dts + Long.parseLong(sduration) * DAY;
					} else {
						sduration = sduration.substring(1, sduration
								.indexOf("S"));
						dte = dts + Long.parseLong(sduration) * SEC;
					}
					// The first occurrence starts at the row's own dtstart.
					caldts.setTimeInMillis(dts);
					String rrule = cursor.getString(5);

					// 繰り返しINTERVALの設定
					int interval;
					// "FREQ=WEEKLY;INTERVAL=2;BYDAY=MO" gives 2; with no INTERVAL the value is 1.
					if (rrule.indexOf("INTERVAL=") != -1) {
						String irule = rrule.substring(rrule
								.indexOf("INTERVAL=")
								+ "INTERVAL=".length());
						if (irule.indexOf(';') != -1)
							irule = irule.substring(0, irule.indexOf(';'));
						interval = Integer.parseInt(irule);
					} else {
						interval = 1;
					}

					// 繰り返しCOUNTの設定
					int countrule;
					if (rrule.indexOf("COUNT=") != -1) {
						String crule = rrule.substring(rrule
								.indexOf("COUNT=")
								+ "COUNT=".length());
						if (crule.indexOf(';') != -1)
							crule = crule.substring(0, crule.indexOf(';'));
						countrule = Integer.parseInt(crule);
					} else {
						// -1 marks that there is no COUNT limit.
						countrule = -1;
					}

					// 繰り返しUNTILの設定
					String untilrule;
					// Only the yyyyMMdd part before 'T' is kept, for a numeric compare at the end
					// of each step; "-1" marks that there is no UNTIL.
					if (rrule.indexOf("UNTIL=") != -1) {
						untilrule = rrule.substring(rrule
								.indexOf("UNTIL=")
								+ "UNTIL=".length());
						if (untilrule.indexOf(';') != -1)
							untilrule = untilrule.substring(0, untilrule
									.indexOf(';'));
						if (untilrule.indexOf('T') != -1)
							untilrule = untilrule.substring(0, untilrule
									.indexOf('T'));
					} else
						untilrule = "-1";

					// 繰り返しBYDAYの設定
					int countby = 0;
					// For a WEEKLY rule, "BYDAY=MO,WE" fills sbyday with "Mon" and "Wed" in week
					// order and sets countby to 2.
					if (rrule.indexOf("BYDAY=") != -1
							&& rrule.indexOf("WEEKLY") != -1) {
						String bydayrule = rrule.substring(rrule
								.indexOf("BYDAY=")
								+ "BYDAY=".length());
						if (bydayrule.indexOf(';') != -1)
							bydayrule = bydayrule.substring(0, bydayrule
									.indexOf(';'));
						int j = 0;
						for (i = 0; i < 7; i++) {
							if (bydayrule.indexOf(byDayWeeks[i]) != -1) {
								sbyday[j] = sbyDayWeeks[i];
								countby++;
								j++;
							}
						}
					} else if (rrule.indexOf("BYDAY=") != -1
							&& rrule.indexOf("MONTHLY") != -1) {
						String bydayrule = rrule.substring(rrule
								.indexOf("BYDAY=")
								+ "BYDAY=".length());
						if (bydayrule.indexOf(';') != -1)
							bydayrule = bydayrule.substring(0, bydayrule
									.indexOf(';'));
						// For a MONTHLY rule, the last two letters are dropped and the ordinal is
						// parsed: "2TU" gives 2. Any nonzero value selects weekday stepping below.
						countby = Integer.parseInt(bydayrule.substring(0,
								bydayrule.length() - 2));
					}

					// Each pass handles the current occurrence (dts to dte) and then moves to the
					// next one, until the start passes StopDate or COUNT, UNTIL or the limit stops
					// it.
					while (dts <= Long.parseLong(this.StopDate)) {
						if (this.id >= SEARCH_MAX_COUNT) {
							error_flg = true;
							break;
						}
						// Occurrences that end before StartDate are skipped but still advance the
						// rule.
						if (dts > Long.parseLong(this.StopDate)
								|| dte < Long.parseLong(this.StartDate)) {
						} else {
							boolean del = false;

							// Cancelled instances are stored as rows with eventStatus 2. Locally,
							// column 10 links such a row to its parent's _id. An instance is
							// dropped when that row's start matches dts, either raw or after
							// castTimeToNormal. The query runs once for every occurrence in the
							// window.
							if (save_place.equals("local")) {
								msql = "eventStatus == 2";
								Cursor delcursor = this.cr.query(uri, this.columnNameManager.getEventTable().COLUMNS,
												msql, null, "_id asc");
								if (delcursor != null) {
									while (delcursor.moveToNext()) {
										if (delcursor.getString(10)
												.equals(cursor.getString(0))) {
											if (this.castTimeToNormal(Long
															.valueOf(delcursor.getString(2))) == dts	|| Long.valueOf(delcursor
																			.getString(2)) == dts)
											{
												del = true;
											}
										}
									}
								}
								delcursor.close();
							} else {
								msql = "eventStatus == 2";

								// The projection is copied and the sync-id column is added at the
								// end, so it becomes index 18; this relies on COLUMNS having 18
								// entries.
								String[] temp = new String[this.columnNameManager.getEventTable().COLUMNS.length + 1];
								int num = 0;
								for(String str: this.columnNameManager.getEventTable().COLUMNS){
									temp[num] = str;
									num++;
								}
								temp[num] = this.columnNameManager.getEventTable().COLUMN_NAME_SYNC_ID_STRING;

								Cursor delcursor;
								if (ver > 7) {
									delcursor = this.cr.query(uri, temp, msql, null,
											"_id asc");
								} else {
									delcursor = this.cr.query(uri, temp, msql, null,
											"Events._id asc");
								}
								if (delcursor != null) {
									while (delcursor.moveToNext()) {
										// 18: 末尾に追加した同期IDカラム
										if (delcursor.getString(18)
														.equals(cursor.getString(10))) {
											if (this.castTimeToNormal(Long
															.valueOf(delcursor.getString(2))) == dts
													|| Long.valueOf(delcursor
															.getString(2)) == dts)
												del = true;
										}
									}
								}
								delcursor.close();
							}

							if (cursor.getString(4) != null)
								if (cursor.getString(17) != null)
									if (cursor.getString(4).equals(
											"1"))
										if (cursor.getString(17)
												.equals("1")) {
											// An all-day end becomes the last millisecond of the
											// day: dte was derived from the already shifted dts,
											// so both local and system ends lose only 1 ms. An
											// occurrence that then ends before StartDate is
											// dropped.
											if (save_place.equals("local"))
												dte -= 1;
											else
												dte -= 1L;

											if (dte < Long
													.parseLong(this.StartDate))
												del = true;
										}

							if (del == false) {
								this.listdata.add(new ListData());
								this.listdata.get(this.id).title = cursor
										.getString(1);
								this.listdata.get(this.id).eventLocation = cursor
										.getString(15);
								this.listdata.get(this.id).description = cursor
										.getString(9);
								this.listdata.get(this.id).color = cursor
										.getString(7);
								this.listdata.get(this.id)._id = cursor.getString(0);
								this.listdata.get(this.id).allDay = cursor
										.getString(4);
								this.listdata.get(this.id).dts = String.valueOf(dts);
								this.listdata.get(this.id).dte = String.valueOf(dte);
								this.id++;
							}
						}

						if (cursor.getString(5)
								.indexOf("DAILY") != -1) {
							// DAILY moves ahead INTERVAL days.
							caldts.add(Calendar.DAY_OF_MONTH, interval);
						} else if (cursor.getString(5)
								.indexOf("WEEKLY") != -1) {
							// WEEKLY with BYDAY steps one day at a time until the day name is in
							// sbyday. Each time a Monday is reached it skips (interval-1) extra
							// weeks. With INTERVAL=2, BYDAY=MO,WE and a Wednesday start, it walks
							// Thursday through Monday, jumps 7 days, and stops on that later
							// Monday.
							if (countby > 0) {
								boolean flg = true;
								while (flg) {
									caldts.add(Calendar.DAY_OF_MONTH, 1);
									SimpleDateFormat aD = new SimpleDateFormat(
											"EEE", Locale.US);
									String tt = aD.format(caldts.getTime());
									if (tt.equals("Mon")) {
										caldts.add(Calendar.DAY_OF_MONTH,
												(interval - 1) * WEEK);
									}
									for (i = 0; i < countby; i++) {
										if (tt.equals(sbyday[i])) {
											flg = false;
										}
									}
								}
							} else {
								// WEEKLY without BYDAY moves ahead interval × 7 days.
								caldts.add(Calendar.DAY_OF_MONTH, interval
										* WEEK);
							}
						} else if (cursor.getString(5)
								.indexOf("MONTHLY") != -1) {
							// A copy moved ahead by interval months is compared by day of month.
							// If Calendar clamped it (day 31 moved into a 30-day month gives 30),
							// further interval steps are tried until the day matches, so the
							// occurrence keeps its original day.
							if (countby == 0) {
								Calendar caldmy = (Calendar) caldts.clone();
								caldmy.add(Calendar.MONTH, interval);
								SimpleDateFormat aDB = new SimpleDateFormat(
										"dd");
								SimpleDateFormat aD = new SimpleDateFormat("dd");
								String hiduke = aD.format(caldmy.getTime());
								String hidukeB = aDB.format(caldts.getTime());
								int step = interval;
								while (!hiduke.equals(hidukeB)) {
									step += interval;
									caldmy = (Calendar) caldts.clone();
									caldmy.add(Calendar.MONTH, step);
									hiduke = aD.format(caldmy.getTime());
								}
								caldts.add(Calendar.MONTH, step);
							} else {
								// For each interval step, 35 days are added; if that lands in the
								// month's first week, it backs off 7 days, a net step of 28 days.
								// The weekday is kept.
								for (i = 0; i < interval; i++) {
									caldts.add(Calendar.DAY_OF_MONTH,
											5 * WEEK);
									if (caldts.get(Calendar.WEEK_OF_MONTH) == 1) {
										caldts.add(Calendar.DAY_OF_MONTH,
												(-1) * WEEK);
									}
								}
							}
						} else if (cursor.getString(
								cursor.getColumnIndex("rrule"))
								.indexOf("YEARLY") != -1) {
							// YEARLY tries multiples 1 to 9 of interval and takes the first whose
							// formatted text matches that of the current start; if none matches,
							// caldts is left as it is.
							for (i = 1; i < 10; i++) {
								Calendar caldmy = (Calendar) caldts.clone();
								caldmy.add(Calendar.YEAR, i * interval);
								SimpleDateFormat aDB = new SimpleDateFormat(
										"mm/dd");
								SimpleDateFormat aD = new SimpleDateFormat(
										"mm/dd");
								String hiduke = aD.format(caldmy.getTime());
								String hidukeB = aDB.format(caldts.getTime());
								if (hiduke.equals(hidukeB)) {
									caldts.add(Calendar.YEAR, i * interval);
									break;
								}
							}
						}
						// The next end is the new start plus the parsed duration number, read as
						// seconds or days depending on whether the duration holds "S".
						dts = caldts.getTimeInMillis();

						if (cursor.getString(
								cursor.getColumnIndex("duration")).indexOf("S") != -1) {
							dte = dts + Long.parseLong(sduration) * SEC;
						} else {
							dte = dts + Long.parseLong(sduration) * DAY;
						}
						// COUNT counts processed occurrences, including those outside the window
						// or cancelled: with COUNT=3 the loop ends after the third.
						if (countrule != -1) {
							countrule -= 1;
							if (countrule == 0)
								break;
						}
						if (!untilrule.equals("-1")) {
							SimpleDateFormat aDB = new SimpleDateFormat(
									"yyyyMMdd");
							String hiduke = aDB.format(caldts.getTime());
							// UNTIL is compared as yyyyMMdd integers against the next start's date
							// in the device time zone; the loop stops once that date is later.
							if (Integer.parseInt(hiduke) > Integer
									.parseInt(untilrule)) {
								break;
							}
						}
					}
				}
				cursor.close();
			}
		}
		// resultcreate runs on the background thread, so dataparcelable is complete before
		// onPostExecute reads it.
		this.resultcreate();
		return 0;
	}

	/**
	 * プログレスダイアログを消す
	 */
	@Override
	protected void onPostExecute(Integer inte) {
		// research 0 returns to the input screen and 1 to the result screen; any other value
		// delivers nothing, but the dialog is still dismissed.
		if (this.research == 0)
			this.searchInputActivity.onFinish(this.dataparcelable, this.lableid);
		else if (this.research == 1)
			this.searchResultActivity.research(this.dataparcelable, this.lableid);

		this.mProgressDialog.dismiss();
		if (error_flg) {
			Toast.makeText(this.context, R.string.more_search_err,
					Toast.LENGTH_LONG).show();
			error_flg = false;
		}
	}

	/**
	 * リザルトの作成
	 */
	public void resultcreate() {
		Calendar caldmy = Calendar.getInstance();
		Calendar calend = Calendar.getInstance();
		Calendar calday = Calendar.getInstance();

		long dte;
		long dts;
		int dayflg;

		this.lableid = 0;
		// With no hits, dataparcelable stays empty and lableid stays 0.
		if (this.id != 0) {
			// Finds the earliest start and the latest end over all hits, so that only days holding
			// events are walked.
			dte = Long.valueOf(this.listdata.get(0).dte);
			dts = Long.valueOf(this.listdata.get(0).dts);
			for (i = 1; i < this.id; i++) {
				if (dte < Long.valueOf(this.listdata.get(i).dte))
					dte = Long.valueOf(this.listdata.get(i).dte);
				if (dts > Long.valueOf(this.listdata.get(i).dts))
					dts = Long.valueOf(this.listdata.get(i).dts);
			}

			/* パック */
			if ((Long.valueOf(this.StopDate)) < dte)
				dte = Long.valueOf(this.StopDate);
			if ((Long.valueOf(this.StartDate)) > dts)
				dts = Long.valueOf(this.StartDate);

			caldmy.setTimeInMillis(dts);
			// calday starts at local midnight of the first day; calend is midnight of the day
			// after the last day, so the loop includes the last day.
			calday.set(caldmy.get(Calendar.YEAR), caldmy.get(Calendar.MONTH),
					caldmy.get(Calendar.DATE));
			calday.set(Calendar.HOUR_OF_DAY, 0);
			calday.set(Calendar.MINUTE, 0);
			calday.set(Calendar.SECOND, 0);
			calday.set(Calendar.MILLISECOND, 0);

			caldmy.setTimeInMillis(dte);
			calend.set(caldmy.get(Calendar.YEAR), caldmy.get(Calendar.MONTH),
					caldmy.get(Calendar.DATE));
			calend.set(Calendar.HOUR_OF_DAY, 0);
			calend.set(Calendar.MINUTE, 0);
			calend.set(Calendar.SECOND, 0);
			calend.set(Calendar.MILLISECOND, 0);
			calend.add(Calendar.DAY_OF_MONTH, 1);

			while (calday.getTimeInMillis() < calend.getTimeInMillis()) {
				// dayflg makes each day with hits get exactly one header (datatype 1, data slot 1
				// = that midnight) before its entries.
				dayflg = 0;
				for (i = 0; i < this.id; i++) {
					dts = Long.valueOf(this.listdata.get(i).dts);
					dte = Long.valueOf(this.listdata.get(i).dte);
					// An occurrence covering the whole day (starting before midnight and ending
					// after the day's last millisecond) is listed with dtype 3, the same as
					// all-day.
					if ((dts < calday.getTimeInMillis())
							&& (dte > (calday.getTimeInMillis() + WHILEDAY))) {
						if (dayflg == 0) {
							this.dataparcelable.add(new SearchResultData());
							this.dataparcelable.get(this.lableid)
									.setdatatype(1);
							this.dataparcelable.get(this.lableid).setdata(
									String.valueOf(calday.getTimeInMillis()),
									1);
							this.lableid++;
							dayflg = 1;
						}
						// Entry slots 0–7 hold title, start, end, location, description, allDay,
						// color and _id.
						this.dataparcelable.add(new SearchResultData());
						this.dataparcelable.get(this.lableid).setdatatype(0);
						this.dataparcelable.get(this.lableid).setdtype(3);
						this.dataparcelable.get(this.lableid).setdata(
								this.listdata.get(i).title,
								0);
						this.dataparcelable.get(this.lableid).setdata(
								this.listdata.get(i).dts,
								1);
						this.dataparcelable.get(this.lableid).setdata(
								this.listdata.get(i).dte,
								2);
						this.dataparcelable.get(this.lableid).setdata(
								this.listdata.get(i).eventLocation,
								3);
						this.dataparcelable.get(this.lableid).setdata(
								this.listdata.get(i).description,
								4);
						this.dataparcelable.get(this.lableid).setdata(
								this.listdata.get(i).allDay,
								5);
						this.dataparcelable.get(this.lableid).setdata(
								this.listdata.get(i).color,
								6);
						this.dataparcelable.get(this.lableid).setdata(
								this.listdata.get(i)._id,
								7);
						this.lableid++;
					} else if (((dts <= (calday.getTimeInMillis() + WHILEDAY))
							&& (dts >= calday.getTimeInMillis()))
							|| ((dte <= (calday.getTimeInMillis() + WHILEDAY)) && (dte >= calday
									.getTimeInMillis()))) {
						if (dayflg == 0) {
							this.dataparcelable.add(new SearchResultData());
							this.dataparcelable.get(this.lableid)
									.setdatatype(1);
							this.dataparcelable.get(this.lableid).setdata(
									String.valueOf(calday.getTimeInMillis()),
									1);
							this.lableid++;
							dayflg = 1;
						}
						// dtype is 3 for all-day, 2 if the event began on an earlier day, 1 if it
						// runs past this day, and 0 if it lies within the day. An event from 10:00
						// to 02:00 the next morning gets 1 on its first day and 2 on the next.
						this.dataparcelable.add(new SearchResultData());
						if (this.listdata.get(i).allDay.equals("1"))
							this.dataparcelable.get(this.lableid).setdtype(3); // 終日
						else if (dts < calday.getTimeInMillis())
							this.dataparcelable.get(this.lableid).setdtype(2);
						else if (dte >= (calday.getTimeInMillis() + WHILEDAY))
							this.dataparcelable.get(this.lableid).setdtype(1);
						else
							this.dataparcelable.get(this.lableid).setdtype(0);

						this.dataparcelable.get(this.lableid).setdatatype(0);
						this.dataparcelable.get(this.lableid).setdata(
								this.listdata.get(i).title,
								0);
						this.dataparcelable.get(this.lableid).setdata(
								this.listdata.get(i).dts,
								1);
						this.dataparcelable.get(this.lableid).setdata(
								this.listdata.get(i).dte,
								2);
						this.dataparcelable.get(this.lableid).setdata(
								this.listdata.get(i).eventLocation,
								3);
						this.dataparcelable.get(this.lableid).setdata(
								this.listdata.get(i).description,
								4);
						this.dataparcelable.get(this.lableid).setdata(
								this.listdata.get(i).allDay,
								5);
						this.dataparcelable.get(this.lableid).setdata(
								this.listdata.get(i).color,
								6);
						this.dataparcelable.get(this.lableid).setdata(
								this.listdata.get(i)._id,
								7);
						this.lableid++;
					}
				}
				// Moves to the next calendar day; Calendar handles month and year changes.
				calday.add(Calendar.DAY_OF_MONTH, 1);
			}
		}
	}

	/**
	 * allDay属性を持つイベントは日付情報のみなので、基準時間を調節する.
	 * 
	 * @param utcTime : UTC時で格納された時間
	 * @return long : 変換後の時間
	 */
	private long castTimeToNormal(long utcTime) {
		// Returns utcTime minus the default zone's offset at that time, including daylight saving, so a
		// value at midnight UTC becomes local midnight. At +9h, midnight UTC moves back 9 hours to
		// 15:00 UTC on the day before. The UTC calendar only holds the value.
		long retNormalTime = 0L;

		// Zero and negative inputs return 0.
		if (utcTime > 0) {
			Calendar endCal = Calendar.getInstance();
			endCal.setTimeZone(TimeZone.getTimeZone("UTC"));
			endCal.setTimeInMillis(utcTime - TimeZone.getDefault().getOffset(utcTime));
			retNormalTime = endCal.getTimeInMillis();
		}
		return retNormalTime;
	}
}
