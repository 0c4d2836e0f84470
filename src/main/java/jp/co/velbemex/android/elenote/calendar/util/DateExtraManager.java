/*
 * Draws week-of-year numbers, rokuyo labels and an overflow icon into the image views of monthly,
 * weekly and daily calendar grids. The constructor reads the visibility and first-day-of-week
 * settings and pre-renders small bitmaps: one per rokuyo label and one week number for each of six
 * weeks from startTime. The grid methods walk from startTime to endTime and turn each date's day
 * offset into a row and column of layout ids. View changes are posted to a Handler created in the
 * constructor, so they run in posting order on that thread's looper. The nested Rokuyo singleton
 * loads a per-day table from an asset and maps a date to a label index.
 */
package jp.co.velbemex.android.elenote.calendar.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

import jp.co.velbemex.android.elenote.EleNoteApplication;
import jp.co.velbemex.android.elenote.R;
import jp.co.velbemex.android.elenote.util.LayoutParams;
import jp.co.velbemex.android.elenote.util.PlanBarSet;

/**
 * 日付拡張情報管理
 */
public class DateExtraManager {
	
	private static final String TAG = DateExtraManager.class.getSimpleName();
	private final Calendar startTime;
	private final Calendar endTime;
	private final int firstDayOfWeek;
	
	/**
	 * 24 × 60 × 60 × 1000 milliseconds.
	 */
	public static final int MS_OF_DAY = 86400000;
	private final boolean isVisibleWeek;
	private final boolean isVisibleRokuyo;
	private static final int NUMBER_OF_DAY_WEEK = 7;
	private final int WEEK_NUM_ORDER = 1;
	private final int ROKUYO_ORDER = 0;
	private final int OVER_ICON_ORDER = 2;
	/**
	 * The values 0, 1 and 2 match the cases of the colour switches in the constructor.
	 */
	public int TYPE_MONTHLY = 0;
	public int TYPE_WEEKLY = 1;
	public int TYPE_DAILY = 2;
	private final ColorPaletteManager colorPaletteManager;
	private final int type;
	Context resourceContext;
	private final Context context;
	private final ViewGroup parent;
	final int eventImageIdBlank;
	final int eventImageId;
	Bitmap[] rokuyoBitmaps = new Bitmap[6];
	/**
	 * One bitmap per grid row; drawWeek picks a row by dividing the day offset from startTime by
	 * seven.
	 */
	Bitmap[] weekNumbers = new Bitmap[6];
	String[] rokuyo;
	/**
	 * Bound to the looper of the thread that builds this object; every image change below goes
	 * through it.
	 */
	final Handler handler = new Handler();
	
	public DateExtraManager(Context context,
			Context resourceContext, ViewGroup parent, int type, Calendar startTime, Calendar endTime) {

		EleNoteApplication app = (EleNoteApplication)((Activity)context).getApplication();
		DesignManager designManager = app.getDesignManager(context);
		firstDayOfWeek = designManager.getCurrentData().getSettingData().getStart_week();
		isVisibleWeek = designManager.getCurrentData().getSettingData().isVisibleWeek();
		isVisibleRokuyo = designManager.getCurrentData().getSettingData().isVisibleRokuyo();
		this.context = context;
		this.resourceContext = resourceContext;
		this.parent = parent;
		this.type = type;
		this.startTime = startTime;
		this.endTime = endTime;
		
		Resources res = resourceContext.getResources();
		colorPaletteManager = new ColorPaletteManager(context, resourceContext);
		eventImageIdBlank = res.getIdentifier("cm_event_overflow_blank", "drawable", resourceContext.getPackageName());
		eventImageId = res.getIdentifier("cm_event_overflow", "drawable", resourceContext.getPackageName());
		this.rokuyo = context.getResources().getStringArray(R.array.label_rokuyo);


		Paint paint = new Paint();
		paint.setTextSize(16f);
		// Selects the rokuyo colour for monthly, weekly or daily views; any other type leaves the
		// Paint default colour.
		switch(type){
		case 0:
			paint.setColor(colorPaletteManager.getMonthlyRokuyoColor());
			break;
		case 1:
			paint.setColor(colorPaletteManager.getWeeklyRokuyoColor());
			break;
		case 2:
			paint.setColor(colorPaletteManager.getDailyRokuyoColor());
			break;
		}
		paint.setAntiAlias(true);
		paint.setTextAlign(Paint.Align.RIGHT);
		
		for(int i = 0; i < rokuyo.length; i++){
			// Text is right-aligned at x = 38 with baseline 15, so each label hugs the right edge
			// of a 38 × 19 bitmap.
			Bitmap b = Bitmap.createBitmap(38, 19, Bitmap.Config.ARGB_4444);
			Canvas c = new Canvas(b);
			c.drawText(rokuyo[i], 38, 15, paint);
			rokuyoBitmaps[i] = b;
		}
		

		Paint paint2 = new Paint();
		paint2.setTextSize(16f);
		switch(type){
		case 0:
			paint2.setColor(colorPaletteManager.getMonthlyWeekOfYearColor());
			break;
		case 1:
			paint2.setColor(colorPaletteManager.getWeeklyWeekOfYearColor());
			break;
		case 2:
			paint2.setColor(colorPaletteManager.getDailyWeekOfYearColor());
			break;
		}
		paint2.setAntiAlias(true);
		paint2.setTextAlign(Paint.Align.RIGHT);

		Calendar cald = Calendar.getInstance(TimeZone.getDefault());
		// Copied so that advancing cald a week per row leaves startTime unchanged.
		cald.setTimeInMillis(startTime.getTimeInMillis());

		for(int i = 0; i < weekNumbers.length; i++){
			int startWeekIndex = cald.get(Calendar.WEEK_OF_YEAR);
			Bitmap b = Bitmap.createBitmap(38, 19, Bitmap.Config.ARGB_4444);
			Canvas c = new Canvas(b);
			c.drawText(startWeekIndex + "", 38, 15, paint2);
			weekNumbers[i] = b;
			cald.add(Calendar.DATE, NUMBER_OF_DAY_WEEK); //1週間プラス
		}

		
	}

	/**
	 * 週数を描画する
	 * @param root
	 * @param headerWeekId
	 * @param markerViewId
	 */
	public void drawWeekNum(final ViewGroup root, final int headerWeekId, final int markerViewId) {
		if(isVisibleWeek){
			// The header only gets a week number when the range begins on a Monday.
			if(startTime.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY){
				handler.post(new Runnable(){
					@Override
					public void run() {
						ImageView img = (ImageView)root.findViewById(markerViewId);
						// On the first run the marker does not exist yet, so the header image is
						// wrapped in a vertical layout with the week image above it; later runs
						// replace the existing marker in place.
						if(img == null){
							ImageView imgBase = (ImageView)root.findViewById(headerWeekId);
							LinearLayout layout = new LinearLayout(context);
							
							ViewGroup imgParent = (ViewGroup)imgBase.getParent();
							int index = imgParent.indexOfChild(imgBase);
							imgParent.removeView(imgBase);
							
							ImageView weekImage = new ImageView(context);
							weekImage.setId(markerViewId);
							drawWeek(weekImage, startTime);
							layout.addView(weekImage);
							layout.addView(imgBase);
							layout.setOrientation(LinearLayout.VERTICAL);
							imgParent.addView(layout, index);
							imgParent.invalidate();
						}else{
							ViewGroup imgParent = (ViewGroup)img.getParent();
							int index = imgParent.indexOfChild(img);
							imgParent.removeView(img);
							ImageView weekImage = new ImageView(context);
							weekImage.setId(markerViewId);
							drawWeek(weekImage, startTime);
							imgParent.addView(weekImage, index);
							imgParent.invalidate();
						}
					}
				});
			}
		}
	}

	/**
	 * 週数を描画する
	 * @param mDateLayouts
	 * @param markerViewId
	 */
	public void drawWeekNum(int[][] mDateLayouts, final int markerViewId) {
		if(isVisibleWeek){
			Calendar dummyStartTime = (Calendar)startTime.clone();
			// Setting DAY_OF_WEEK to MONDAY moves the copy to the Monday of startTime's week as
			// defined by firstDayOfWeek; for example, a Sunday start with weeks beginning on
			// Sunday lands on the next day, offset 1, so row 0 and column 1.
			dummyStartTime.setFirstDayOfWeek(firstDayOfWeek);
			dummyStartTime.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);

			int i = 0;
			// Steps one week at a time and stops at the first Monday not before endTime.
			while(dummyStartTime.getTimeInMillis() < endTime.getTimeInMillis()){
				int diff = PlanBarSet.getSimpleDateDiff(startTime, dummyStartTime);
				int dayOfWeek = diff % NUMBER_OF_DAY_WEEK;
				int weekCnt = (diff) / NUMBER_OF_DAY_WEEK;
				LinearLayout datePanel = (LinearLayout)parent.findViewById(mDateLayouts[weekCnt][dayOfWeek]);
				ImageView img = (ImageView)datePanel.findViewById(markerViewId);
				drawWeek(img, dummyStartTime);
				
				dummyStartTime.add(Calendar.DATE, NUMBER_OF_DAY_WEEK);
				i++;
			}
		}
	}

	/**
	 * 週数を描画する
	 * @param mDateLayouts
	 * @param markerViewId
	 */
	public void drawWeekNum(int[] mDateLayouts, final int markerViewId) {
		if(isVisibleWeek){
			Calendar dummyStartTime = (Calendar)startTime.clone();
			dummyStartTime.setFirstDayOfWeek(firstDayOfWeek);
			dummyStartTime.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);

			int i = 0;
			while(dummyStartTime.getTimeInMillis() < endTime.getTimeInMillis()){
				int diff = PlanBarSet.getSimpleDateDiff(startTime, dummyStartTime);
				int dayOfWeek = diff % NUMBER_OF_DAY_WEEK;
				// Only the column matters here; the marker is found in the parent of the day
				// layout.
				LinearLayout layout = (LinearLayout)parent.findViewById(mDateLayouts[dayOfWeek]);
				ViewGroup headerFrame = (ViewGroup)layout.getParent();
				ImageView img = (ImageView)headerFrame.findViewById(markerViewId);

				drawWeek(img, dummyStartTime);
				
				dummyStartTime.add(Calendar.DATE, NUMBER_OF_DAY_WEEK);
				i++;
			}
		}
	}

	/**
	 * 六曜を描画する
	 * @param root
	 * @param headerWeekId
	 * @param markerViewId
	 */
	public void drawRokuyo(final ViewGroup root, final int headerWeekId, final int markerViewId) {
		if(isVisibleRokuyo){
			handler.post(new Runnable(){
				@Override
				public void run() {
					// Unlike the week header, no existing marker is looked up, so each run wraps
					// the header image in a fresh layout with the rokuyo image on top.
					ImageView img = (ImageView)root.findViewById(headerWeekId);
					LinearLayout layout = new LinearLayout(context);
					ViewGroup imgParent = (ViewGroup)img.getParent();
					int index = imgParent.indexOfChild(img);
					imgParent.removeView(img);
					
					ImageView rokuyoImage = new ImageView(context);
rokuyoImage.setId(markerViewId);
					drawRokuyo(rokuyoImage, (Calendar)startTime.clone());
					layout.addView(rokuyoImage);
					layout.addView(img);
layout.setGravity(Gravity.BOTTOM);
					layout.setOrientation(LinearLayout.VERTICAL);
layout.setLayoutParams(LayoutParams.F_F_PARAMS);
					imgParent.addView(layout, index);
					imgParent.invalidate();
				}
			});
		}
	}
	
	/**
	 * 六曜を描画する
	 * @param mDateLayouts
	 * @param markerViewId
	 */
	public void drawRokuyo(int[] mDateLayouts, final int markerViewId) {
		if(isVisibleRokuyo){
			LinearLayout.LayoutParams linearParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			Calendar dummyStartTime = (Calendar)startTime.clone();
			// Steps one day at a time, filling the marker of each column from startTime up to
			// endTime.
			while(dummyStartTime.getTimeInMillis() < endTime.getTimeInMillis()){
				int diff = PlanBarSet.getSimpleDateDiff(startTime, dummyStartTime);
				int weekCnt = (diff) / NUMBER_OF_DAY_WEEK;
				int dayOfWeek = diff % NUMBER_OF_DAY_WEEK;
				LinearLayout layout = (LinearLayout)parent.findViewById(mDateLayouts[dayOfWeek]);
				ViewGroup headerFrame = (ViewGroup)layout.getParent();
				ImageView img = (ImageView)headerFrame.findViewById(markerViewId);

				drawRokuyo(img, dummyStartTime);
				
				dummyStartTime.add(Calendar.DATE, 1);
			}
		}
	}
	
	/**
	 * 六曜を描画する
	 * @param mDateLayouts
	 * @param markerViewId
	 */
	public void drawRokuyo(int[][] mDateLayouts, final int markerViewId) {
		if(isVisibleRokuyo){
			LinearLayout.LayoutParams linearParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			Calendar dummyStartTime = (Calendar)startTime.clone();
			while(dummyStartTime.getTimeInMillis() < endTime.getTimeInMillis()){
				int diff = PlanBarSet.getSimpleDateDiff(startTime, dummyStartTime);
				int weekCnt = (diff) / NUMBER_OF_DAY_WEEK;
				int dayOfWeek = diff % NUMBER_OF_DAY_WEEK;
				// The day offset divided by seven gives the row and the remainder gives the
				// column; for example, offset 9 is row 1, column 2.
				LinearLayout datePanel = (LinearLayout)parent.findViewById(mDateLayouts[weekCnt][dayOfWeek]);
				ImageView img = (ImageView)datePanel.findViewById(markerViewId);

				drawRokuyo(img, dummyStartTime);
				
				dummyStartTime.add(Calendar.DATE, 1);
			}
		}
	}

	
	/**
	 * 2つの日付の月差を取得する。
	 * @param cal1
	 * @param cal2
	 * @return cal1とcal2の月差（-の場合はcal1が過去）
	 */
	public static int differenceMonth(Calendar cal1, Calendar cal2) {
		int mon = 0;
		if (cal1.before(cal2)) {
			while (cal1.before(cal2)) {
				cal1.add(Calendar.MONTH, 1);
				mon--;
			}
		} else {
			mon--;
			while (!cal1.before(cal2)) {
				cal1.add(Calendar.MONTH, -1);
				mon++;
			}
		}
		return mon;
	}

	/**
	 * 予定数オーバーアイコン描画
	 * @param img
	 * @param isDraw
	 * @param currentCal
	 */
	public void drawOverIcon(final ImageView img, final boolean isDraw, Calendar currentCal) {
		
		// The overflow icon is drawn on every weekday; both branches of the Monday check are
		// empty.
		if(isDraw){
			
			if(currentCal.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY){
			}else{
			}
			handler.post(new Runnable(){
				@Override
				public void run() {
					img.setImageResource(eventImageId);
				}
			});
		}else{
			boolean drawFlg = false;
			if(isVisibleRokuyo){
				drawFlg = true;
				// When rokuyo and Monday week numbers are both visible, both are posted to the
				// same image and the week bitmap, posted last, is the one that remains.
				drawRokuyo(img, currentCal);
			}
			if(isVisibleWeek){
				if(currentCal.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY){
					drawFlg = true;
					drawWeek(img, currentCal);
				}
			}
			if(!drawFlg){
				handler.post(new Runnable(){
					@Override
					public void run() {
						img.setImageResource(eventImageIdBlank);
					}
				});
			}
		}
		
	}

	/**
	 * 週数描画
	 * @param img
	 * @param currentCal
	 */
	public void drawWeek(final ImageView img, Calendar currentCal) {
		// Cloned because the callers keep advancing their calendar after this returns, before the
		// posted task runs.
		final Calendar cal = (Calendar)currentCal.clone();
		handler.post(new Runnable(){
			@Override
			public void run() {
				// Days since startTime divided by seven picks the row bitmap; a date 15 days after
				// the start uses weekNumbers[2].
				int weekCnt = (PlanBarSet.getSimpleDateDiff(startTime, cal)) / NUMBER_OF_DAY_WEEK;
				img.setImageBitmap(weekNumbers[weekCnt]);
			}
		});
	}

	/**
	 * 六曜描画
	 * @param img
	 * @param currentCal
	 */
	public void drawRokuyo(final ImageView img, Calendar currentCal) {
		final Calendar cal = (Calendar)currentCal.clone();
		handler.post(new Runnable(){
			@Override
			public void run() {
				Rokuyo rok = Rokuyo.getInstance(context);
				int rokuyoIndex = rok.getRokuyoId(cal);
				// 範囲外の日付は六曜なし
				if (rokuyoIndex < 0) {
					img.setImageBitmap(null);
					return;
				}
				img.setImageBitmap(rokuyoBitmaps[rokuyoIndex]);
			}
		});
	}

	//=================================================================
	// 旧暦関連クラス
	//=================================================================
	
	
    public static final class Rokuyo {
    	/**
    	 * The table covers 240 months from 1 May 2000, with each month stored as a fixed row of 31
    	 * slots.
    	 */
    	private static final int YEAR_START = 2000;
    	private static final int MONTH_COUNT = 240; //20年
    	private static final int ROKUYO_DATE_COUNT_BY_ROW = 31; //一行31日で計算
    	private static final int ROKUYO_DATE_COUNT = MONTH_COUNT * ROKUYO_DATE_COUNT_BY_ROW; //20年
    	private static final int MONTH_OF_YEAR = 12;
    	
    	private static Rokuyo self;
    	private static final Calendar ROKUYO_START_CAL;
    	static {
			ROKUYO_START_CAL = Calendar.getInstance();
			ROKUYO_START_CAL.set(YEAR_START, Calendar.MAY, 1, 0, 0, 0);
			ROKUYO_START_CAL.set(Calendar.MILLISECOND, 0);
    	}
    	private static final Calendar ROKUYO_END_CAL;
    	static {
    		ROKUYO_END_CAL = (Calendar)ROKUYO_START_CAL.clone();
    		ROKUYO_END_CAL.add(Calendar.MONTH, MONTH_COUNT);
    	}
    	
    	
		/**
		 * Stays all zeros if the asset cannot be read, because the IOException is only printed.
		 */
		private final byte[] ids = new byte[ROKUYO_DATE_COUNT];
	    private Rokuyo(Context ctx) {
			InputStream is = null;
			BufferedReader br = null;
			try {

				is = ctx.getResources().getAssets().open("rokuyo.txt");

				br = new BufferedReader(new InputStreamReader(is));

				String line = null;
				int index = 0;
				// Lines are joined with no separator, and each character is stored as its digit
				// value minus '0'.
				while ((line = br.readLine()) != null) {
					int llen = line.length();
					for (int i = 0; i < llen; i++) {
						char chT = line.charAt(i);
						ids[index++] = (byte) (chT - '0');
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (br != null) {
					try {
						br.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}

		/**
		 * The context of the first call loads the table; later calls reuse it whatever context
		 * they pass.
		 */
		public static synchronized Rokuyo getInstance(Context ctx) {
			if (self == null) {
				self = new Rokuyo(ctx);
			}
			
			return self;
		}
	    

		public int getRokuyoId(Calendar date) {
			int index = 0;
			int dateY, dateM, dateD, resultY, resultM, resultD;
			// Dates from 1 May 2000 up to, but not including, 1 May 2020 are looked up; any other
			// date returns -1.
			if (ROKUYO_START_CAL.compareTo(date) <= 0 && ROKUYO_END_CAL.compareTo(date) > 0) {
				dateY = date.get(Calendar.YEAR);
				dateM = date.get(Calendar.MONTH);
				dateD = date.get(Calendar.DAY_OF_MONTH);
				
				resultY = dateY - ROKUYO_START_CAL.get(Calendar.YEAR);
				resultM = dateM - ROKUYO_START_CAL.get(Calendar.MONTH);
				// Months before May roll back into the previous table year; for example, 10 Feb
				// 2001 gives year 0, month 9, index 9 × 31 + 9 = 288.
				if(resultM < 0){
					resultM += MONTH_OF_YEAR;
					resultY --;
				}
				
				//postion算出
				index = (resultY * MONTH_OF_YEAR
								+ resultM) * ROKUYO_DATE_COUNT_BY_ROW
								+ dateD - 1;
				return ids[index];
			}
			return -1;
		}

		/**
		 * Advances the caller's date by size days; every slot is overwritten, so the -1 fill only
		 * shows through getRokuyoId's own -1.
		 */
		public int[] getRokuyoIds(Calendar date, int size) {
			int[] res = new int[size];
			Arrays.fill(res, -1);
			for (int i = 0; i < size; i++) {
				res[i] = getRokuyoId(date);
				date.add(Calendar.DATE, 1);
			}
			return res;
		}
	}
		

}
