/*
 * Builds once, at construction, the event color lists, label colors and event drawables for the
 * calendar views, choosing between two resource sets by the save_location preference: "google",
 * which is also the default, or any other value for local. Event and base colors come from the
 * app's own resources. String colors, rokuyo and week-number colors and bar images are looked up
 * by name in the design context, with fallbacks when a name is absent. Each lookup by event color
 * goes through indexOfColor, which maps a color to a position in the base list, and that position
 * then picks the entry from the other lists and arrays.
 */
package jp.co.velbemex.android.elenote.calendar.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

import jp.co.velbemex.android.elenote.R;
import jp.co.velbemex.android.elenote.util.EleNotePackageUtil;
import jp.co.velbemex.android.elenote.util.LogWriter;

/**
 * カレンダーおよび、週の予定で使用するカラー群を管理するクラス。
 */
public class ColorPaletteManager {
	private static final String TAG = ColorPaletteManager.class.getSimpleName();

	// カレンダー背景(絵)のTypedArray
	private final TypedArray eventBackgroundImages;

	// カレンダー印(絵)のTypedArray
	private final TypedArray eventMarkerImages;

	// カレンダー小背景(絵)のTypedArray
	private final TypedArray cdEventMarkerImages;

	// イベント色
	private final List<Integer> eventColors;
	// イベント色(17色管理独自色リスト)
	private final List<Integer> eventBaseColors17;

	// カレンダーの予定件名(通常)文字色
	private final List<Integer> eventNormalStringColors;
	// カレンダーの予定件名(終日)文字色
	private final List<Integer> eventAllDayStringColors;

	// カレンダーの月間 六曜の文字色
	private int calendarMonthlyRokuyoColor;
	// カレンダーの週間 六曜の文字色
	private int calendarWeeklyRokuyoColor;
	// 	 カレンダーの日間 六曜の文字色
    private int calendarDailyRokuyoColor;

	// カレンダーの月間 週番号の色
	private int calendarMonthlyWeekOfYearColor;
	// カレンダーの週間 週番号の色
	private int calendarWeeklyWeekOfYearColor;
	//  カレンダーの日間 週番号の色
	private int calendarDailyWeekOfYearColor;

	/**
	 * コンストラクタ
	 *
	 * @param aResourceContext
	 *            デザインリソースのコンテキスト
	 */
	public ColorPaletteManager(Context context, Context aResourceContext) {
		// The preference is read again before each resource choice below, each time compared with
		// "google" under that same default, so a missing key selects the Google resources.
		SharedPreferences pref = EleNotePackageUtil.getEleNotePreference(context);

		Resources designResources = aResourceContext.getResources();
		Resources normalResource = context.getResources();

		// eventColor stays in use after the first list is built: it feeds the debug dump and is
		// the fallback for the normal title colors.
		int eventColor[];
		int eventColor3[];
		if (pref.getString("save_location", "google").equals("google")) {
			//Google
			eventColor = normalResource.getIntArray(R.array.event_colors);
		} else {
			//local
			eventColor = normalResource.getIntArray(R.array.local_event_colors);
		}
		// In the methods here this list is used only for its size, which the title-color lookups
		// compare against.
		eventColors = new ArrayList<Integer>();
		for (int i = 0; i < eventColor.length; i++) {
		    eventColors.add(eventColor[i]);
        }

		//17色基準色リスト作成
        eventBaseColors17 = new ArrayList<Integer>();
        // In local mode the base list is read from the same local_event_colors array as
        // eventColors, so the two hold the same values; in Google mode they come from two
        // different arrays.
        if (pref.getString("save_location", "google").equals("google")) {
            //Google
            eventColor3 = normalResource.getIntArray(R.array.event_colors17);
        } else {
            //local
            eventColor3 = normalResource.getIntArray(R.array.local_event_colors);
        }
        for (int i = 0; i < eventColor3.length; i++) {
            eventBaseColors17.add(eventColor3[i]);
        }

		// ------------------------------------------------------------------
		// !!DEBUG
		LogWriter.d(TAG, "ColorPaletteManager#constructor  debug  normalResource.packageName="
				+ context.getPackageName() + ", designResource.packageName="
				+ aResourceContext.getPackageName());
		// Builds a string of the form {value:hex,value:hex}; for example a color -65536 appears as
		// -65536:ffff0000. sep is empty for the first element, so no comma leads.
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		{
			String sep = "";
			for (int color : eventColor) {
				sb.append(sep).append(color).append(":").append(Integer.toHexString(color));
				sep = ",";
			}
		}
		sb.append("}");
		LogWriter.d(TAG, "ColorPaletteManager#constructor  debug  eventColor=" + sb.toString());
		// ------------------------------------------------------------------

    	int eventNormalStringColorId;
		if (pref.getString("save_location", "google").equals("google")) {
			//Google
	    	eventNormalStringColorId = designResources.getIdentifier(
	    			"calendar_normal_event_title_colors", "array", aResourceContext.getPackageName());
		} else {
			//local
	    	eventNormalStringColorId = designResources.getIdentifier(
	    			"calendar_normal_local_event_title_colors", "array", aResourceContext.getPackageName());
		}
    	// When the design package has no title-color array, the event colors themselves are copied
    	// in as the normal title colors.
    	if (eventNormalStringColorId != 0) {
    	    // 予定の件名文字色テーブル
    		eventNormalStringColors = new ArrayList<Integer>();
			int eventNormalStringColor[] = designResources.getIntArray(eventNormalStringColorId);
			for (int i = 0; i < eventNormalStringColor.length; i++) {
			    eventNormalStringColors.add(eventNormalStringColor[i]);
            }
    	} else {
    		eventNormalStringColors = new ArrayList<Integer>();
    		for (int i = 0; i < eventColor.length; i++) {
    		    eventNormalStringColors.add(eventColor[i]);
            }
    	}

		int eventAllDayStringColorId;
    	if (pref.getString("save_location", "google").equals("google")) {
			//Google
	    	eventAllDayStringColorId = designResources.getIdentifier(
					"event_string_colors", "array", aResourceContext.getPackageName());
	    	// If event_string_colors is absent the calendar_allday_ name is tried next, and the id
	    	// stays 0 only when both are missing.
	    	if (eventAllDayStringColorId == 0) {
	    		eventAllDayStringColorId = designResources.getIdentifier(
	    				"calendar_allday_event_title_colors", "array", aResourceContext.getPackageName());
	    	}
		} else {
			//local
			eventAllDayStringColorId = designResources.getIdentifier(
					"local_event_string_colors", "array", aResourceContext.getPackageName());
			if (eventAllDayStringColorId == 0) {
				eventAllDayStringColorId = designResources.getIdentifier(
						"calendar_allday_local_event_title_colors", "array", aResourceContext.getPackageName());
			}
		}
    	// Unlike the normal list, nothing is copied in here: a missing array leaves an empty list,
    	// for which getEventAllDayStringColor returns -1.
    	if (eventAllDayStringColorId != 0) {
			// 予定(終日)の件名文字色テーブル
			int eventAlldayStringColor[] = designResources
					.getIntArray(eventAllDayStringColorId);
			eventAllDayStringColors = new ArrayList<Integer>();
			for (int color : eventAlldayStringColor) {
			    eventAllDayStringColors.add(color);
            }
    	} else {
    		eventAllDayStringColors = new ArrayList<Integer>();
    	}

    	int calendarMonthlyRokuyoColorId = designResources.getIdentifier(
    			"calendar_monthly_rokuyo_color", "color", aResourceContext.getPackageName());
    	// A missing color resource leaves the field at its default 0, which getRokuyoColor reads
    	// as not set.
    	if (calendarMonthlyRokuyoColorId != 0) {
    		this.calendarMonthlyRokuyoColor = designResources.getColor(calendarMonthlyRokuyoColorId);
    	}

    	int calendarWeeklyRokuyoColorId = designResources.getIdentifier(
    			"calendar_weekly_rokuyo_color", "color", aResourceContext.getPackageName());
    	if (calendarWeeklyRokuyoColorId != 0) {
    		this.calendarWeeklyRokuyoColor = designResources.getColor(calendarWeeklyRokuyoColorId);
    	}

        // 日のみは以前のCololPallet resourceに対応。新しいresourceとあわせて対応枠対応
        int deprecatedRokuyoColorID = designResources.getIdentifier(
                "ROKUYO_TEXT", "color", aResourceContext.getPackageName());
        int calendarDailyRokuyoColorId = designResources.getIdentifier(
                "calendar_daily_rokuyo_color", "color", aResourceContext.getPackageName());
    	// ROKUYO_TEXT wins when both names exist; calendar_daily_rokuyo_color is used only when
    	// ROKUYO_TEXT is absent, and with neither the field stays 0.
    	if (deprecatedRokuyoColorID != 0) {
    		this.calendarDailyRokuyoColor = designResources.getColor(deprecatedRokuyoColorID);
    	} else if (calendarDailyRokuyoColorId != 0) {
    		this.calendarDailyRokuyoColor = designResources.getColor(calendarDailyRokuyoColorId);
    	}

    	// 週番号色の設定

    	int calendarMonthlyWeekOfYearColorId = designResources.getIdentifier(
    			"calendar_monthly_week_of_year_color", "color", aResourceContext.getPackageName());
    	// As with rokuyo, 0 means not set here, and getWeekOfYearColor then falls back to red.
    	if (calendarMonthlyWeekOfYearColorId != 0) {
    		this.calendarMonthlyWeekOfYearColor = designResources.getColor(calendarMonthlyWeekOfYearColorId);
    	}

    	int calendarWeeklyWeekOfYearColorId = designResources.getIdentifier(
    			"calendar_weekly_week_of_year_color", "color", aResourceContext.getPackageName());
    	if (calendarWeeklyWeekOfYearColorId != 0) {
    		this.calendarWeeklyWeekOfYearColor = designResources.getColor(calendarWeeklyWeekOfYearColorId);
    	}

        int calendarDailyWeekOfYearColorId = designResources.getIdentifier(
                "calendar_daily_week_of_year_color", "color", aResourceContext.getPackageName());
        if (calendarDailyWeekOfYearColorId != 0) {
            this.calendarDailyWeekOfYearColor = designResources.getColor(calendarDailyWeekOfYearColorId);
        }

        int eventBackgroundsId;
        int eventMarkersId;
        if (pref.getString("save_location", "google").equals("google")) {
			//Google
	        eventBackgroundsId = designResources.getIdentifier(
	                "cm_event_bg", "array", aResourceContext.getPackageName());
	        eventMarkersId =  designResources.getIdentifier(
	                "cm_event_marker", "array", aResourceContext.getPackageName());
	        // The small daily markers always come from the app's own resources, never from the
	        // design context.
	        cdEventMarkerImages = normalResource.obtainTypedArray(R.array.cd_event_marker);
		} else {
			//local
			cdEventMarkerImages = normalResource.obtainTypedArray(R.array.local_cd_event_marker);
	        eventBackgroundsId = designResources.getIdentifier(
	                "local_cm_event_bg", "array", aResourceContext.getPackageName());
	        eventMarkersId = designResources.getIdentifier(
	                "local_cm_event_marker", "array", aResourceContext.getPackageName());
		}
        // Only the background id decides the fallback: when it is 0, both backgrounds and markers
        // come from the app's local arrays, even in Google mode. When it is non-zero the marker id
        // is used as found, so a design package with the background array needs the marker array
        // too.
        if (eventBackgroundsId == 0) {
	        eventBackgroundsId = R.array.local_cm_event_bg;
			eventBackgroundImages = normalResource.obtainTypedArray(eventBackgroundsId);
	        eventMarkerImages = normalResource.obtainTypedArray(R.array.local_cm_event_marker);
        } else {
	        eventBackgroundImages = designResources.obtainTypedArray(eventBackgroundsId);
	        eventMarkerImages = designResources.obtainTypedArray(eventMarkersId);
        }
	}

	/**
	 * 予定の設定色からカレンダー(終日の予定)の文字色を取得する。
	 *
	 * @param color
	 *            １７色基準カラーのいずれかの指定色が渡されているはず。
	 * @return カレンダー(終日の予定)の文字色
	 */
	public int getEventAllDayStringColor(int color) {
	    // An empty list skips the size check. A non-empty list whose length differs from
	    // eventColors raises RuntimeException on every call.
	    if (eventAllDayStringColors.size() != 0) {
    	    if (eventColors.size() != eventAllDayStringColors.size()) {
    	        throw new RuntimeException("eventColors and eventAllDayStringColors are not same count. " +
    	                ":eventColors count is " + eventColors.size()
    	                + ", but eventAllDayStringColors count is " + eventAllDayStringColors.size());
    	    }
	    }

	    // The index comes from the base color list and is applied as is to the all-day title
	    // colors, so both are read in the same order.
	    int idx = indexOfColor(color);
	    if (idx != -1 && eventColors.size() == eventAllDayStringColors.size()) {
	        return eventAllDayStringColors.get(idx);
	    }
	    // Reached when the title list is empty, since its size then differs from eventColors
	    // unless both are empty, or when indexOfColor found nothing, which happens only with an
	    // empty base list. As an ARGB int, -1 is opaque white.
	    return -1;
	}

	/**
     * 予定の設定色からカレンダー(通常の予定)の文字色を取得する。
     *
     * @param color
     *            １７色基準カラーのいずれかの指定色が渡されているはず。
     * @return カレンダー(通常の予定)の文字色
     */
    public int getEventStringColor(int color) {
        // Same checks as the all-day lookup. Because the constructor fills this list from
        // eventColors when no design array is found, it is empty only when the array it was read
        // from is empty.
        if (eventNormalStringColors.size() != 0) {
            if (eventColors.size() != eventNormalStringColors.size()) {
                throw new RuntimeException("eventColors and eventNormalStringColors are not same count. " +
                        ":eventColors count is " + eventColors.size()
                        + ", but eventNormalStringColors count is " + eventNormalStringColors.size());
            }
        }

        int idx = indexOfColor(color);
        if (idx != -1 && eventColors.size() == eventNormalStringColors.size()) {
            return eventNormalStringColors.get(idx);
        }
        return -1;
    }

	/**
	 * 予定の設定色から 1) カレンダのイベントバーの背景のDrawable 2ｄ)
	 * マンスリーカレンダのイベント詳細バーの背景のDrawable の取得をおこなう。
	 *
	 * @param color
	 *            １７色基準カラーのいずれかの指定色が渡されているはず。
	 * @return Drawableインスタンス(nullの場合あり)
	 */
	public Drawable getBackgroundDrawable(int color) {
		// The base-list position selects the background image directly; for example the base color
		// at position 3 picks image 3.
		int idx = indexOfColor(color);
		return eventBackgroundImages.getDrawable(idx);
	}

	/**
	 * 予定の設定色からカレンダーイベントバーの左に設定しているマークイラストを取得する。
	 *
	 * @param color
	 *            １７色基準カラーのいずれかの指定色が渡されているはず。
	 * @return 予定の設定色(または最も近い基準色)に対応するマークのdrawable
	 */
	public Drawable getMarkerDrawable(int color) {
		int idx = indexOfColor(color);
		return eventMarkerImages.getDrawable(idx);
	}

	/**
	 * 予定の設定色からデイリーカレンダーボックスの左に設定しているマークイラストを取得する。
	 *
	 * @param color
	 *            １７色基準カラーのいずれかの指定色が渡されているはず。
	 * @return 予定の設定色に対応するマークのdrawable。該当が無いときは先頭のdrawableを返す。
	 */
	public Drawable getCdMarkerDrawable(int color) {
		// A -1 from indexOfColor, possible only with an empty base list, falls back to the first
		// marker.
		int idx = indexOfColor(color);
		return idx == -1 ? cdEventMarkerImages.getDrawable(0) : cdEventMarkerImages.getDrawable(idx);
	}

	/**
	 * 六曜の文字色を取得する
	 *
	 * @param type
	 *            1:月間 2:週間 3:日間
	 * @return 六曜の文字色(未設定なら灰色)
	 */
	private int getRokuyoColor(int type) {

	    // Starts at mid gray (128,128,128). A stored color replaces it only when the type matches
	    // and the color is non-zero, so a design color of 0 (fully transparent black) is never
	    // chosen. For example, type 2 with no weekly rokuyo resource returns gray, and any type
	    // outside 1 to 3 also returns gray.
	    int ROKUYO_COLOR = Color.rgb(0x80, 0x80, 0x80);
	    if ((1 == type) && (0 != calendarMonthlyRokuyoColor)) {
	        //月間
            ROKUYO_COLOR = this.calendarMonthlyRokuyoColor;
        } else if ((2 == type) && (0 != calendarWeeklyRokuyoColor)) {
            //週間
            ROKUYO_COLOR = this.calendarWeeklyRokuyoColor;
        } else if ((3 == type) && (0 != calendarDailyRokuyoColor)) {
            //日間
            ROKUYO_COLOR = this.calendarDailyRokuyoColor;
        }
	    return ROKUYO_COLOR;
	}

    /**
     * 月間 六曜のフォント色を取得する。
     */
	public int getMonthlyRokuyoColor (){
		return getRokuyoColor(1);
	}

    /**
     * 週間 六曜のフォント色を取得する。
     */
    public int getWeeklyRokuyoColor () {
        return getRokuyoColor(2);
    }

    /**
     * 日間 六曜のフォント色を取得する。
     */
    public int getDailyRokuyoColor () {
        return getRokuyoColor(3);
    }

    /**
     * 週番号のフォント色を取得する。
     * @param type 1:月間 2:週間 3:日間
     */
	public int getWeekOfYearColor(int type) {
		// Same pattern as getRokuyoColor but with Color.RED as the default; for example type 3
		// with calendarDailyWeekOfYearColor still 0 returns red.
		int color = Color.RED;
		if ((1 == type) && (0 != calendarMonthlyWeekOfYearColor)) {
		    //月間
			color = calendarMonthlyWeekOfYearColor;
		} else if ((2 == type) && (0 != calendarWeeklyWeekOfYearColor)) {
		    //週間
			color = calendarWeeklyWeekOfYearColor;
        } else if ((3 == type) && (0 != calendarDailyWeekOfYearColor)) {
            //日間
            color = calendarDailyWeekOfYearColor;
        }
		return color;
	}

	/**
	 * 月間：週番号のフォント色を取得する。
	 */
	public int getMonthlyWeekOfYearColor() {
		return getWeekOfYearColor(1);
	}

	/**
	 * 週間：週番号のフォント色を取得する。
	 */
	public int getWeeklyWeekOfYearColor() {
		return getWeekOfYearColor(2);
	}

    /**
     * 日間：週番号のフォント色を取得する。
     */
    public int getDailyWeekOfYearColor() {
        return getWeekOfYearColor(3);
    }

	/**
	 * 色が１７色定義のインデックスを取得する
	 *
	 * @param color
	 *            17色のいずれかの色が設定されているはずの色
	 * @return 指定色の存在するインデックス(無ければ最も近い色のインデックス、基準色が無ければ-1)
	 */
	private int indexOfColor(int color) {
        // The exact match compares the whole int, alpha included, and returns the first equal
        // entry, so a duplicate later in the base list is never reached.
        int idx = this.eventBaseColors17.indexOf(color);
        // Only reached with a color not in the base list. Color.red, green and blue ignore alpha,
        // so a color that differs from a base color only in alpha misses the exact match, yet
        // scores distance 0 below and maps to that base entry.
        if (idx == -1) {
            //無い色(＝カスタム色を選択された状態)なので、最近接値を使用する
            int dummyIndex = 0;    //走査中のインデックス
            //基準色の各ＲＧＢを取得
            int[] baseColors = {Color.red(color), Color.green(color), Color.blue(color)};
            //最近値保持変数
            int[] dummyColors = {-1, -1, -1};
            // dummyColors holds the per-channel distances of the best candidate so far, with -1
            // meaning none yet because real distances are never negative. dummyIndex counts
            // positions because the for-each gives none. With an empty base list the loop does not
            // run and -1 is returned.
            for (int eColor3 : eventBaseColors17) {
                // maxIndex becomes the channel with the largest value, and the strict < keeps the
                // earlier channel on ties; for example (255,255,0) gives red, index 0.
                int maxIndex = 0;
                int hexDummy = -1;
                //比較対象色のＲＧＢを取得
                int[] colors = {Color.red(eColor3), Color.green(eColor3), Color.blue(eColor3)};
                int i = 0;
                for (int hexColor : colors) {
                    if (hexDummy < hexColor) {
                        //一番強い色を取得
                        hexDummy = hexColor;
                        maxIndex = i;
                    }
                    ++i;
                }
                // A candidate replaces the current best only if the sum of its three channel
                // distances is strictly smaller than the best's sum. For example, with target
                // (200,10,10), red (255,0,0) is taken first with distances 55,10,10 (sum 75). A
                // later (180,0,0) has distances 20,10,10 (sum 40), so it is taken.
                int dist = Math.abs(baseColors[0] - colors[0]) + Math.abs(baseColors[1] - colors[1])
                        + Math.abs(baseColors[2] - colors[2]);
                // dummyColors is always either all -1 or all set together. For the first candidate
                // every test passes, and after that each test reduces to the same sum comparison.
                // flgCount therefore reaches 3 exactly when this outer test passes, and the
                // strongest channel does not change the outcome.
                if (-1 == dummyColors[maxIndex]
                        || dist < dummyColors[0] + dummyColors[1] + dummyColors[2]) {
            		//一番強い色が未比較、または差異幅が少ないなら残りの色も確認する
        			int flgCount = 1;
        			for (int j = 0; j < 3; j++) {
        				if (j != maxIndex) {
        					//一番強い色以外の場合のみ
        		        	if (-1 == dummyColors[j] || dist < dummyColors[0] + dummyColors[1] + dummyColors[2]) {
        		        		//最近値より近いなら一致数を＋１する。
        		        		++flgCount;
        		        	}
        				}
        			}
        			// Ties keep the earlier candidate because the comparison is strict, so two
        			// base colors at equal distance resolve to the lower index.
        			if (flgCount == 3) {
        				//各色の差異の合計がより小さいなら参照位置として採用する。
        				idx = dummyIndex;
        				//各色の最近値も更新する。
        				for (int j = 0; j < 3 ; j++) {
        					// The sum of these stored distances is the bar the next candidate
        					// must beat.
        					dummyColors[j] = Math.abs(baseColors[j] - colors[j]);
        				}
        			}
            	}
            	// Advanced for every candidate, whether it is taken or not, so it stays equal to
            	// that candidate's position in the list.
            	++dummyIndex;
            }
        }
        // This is the exact index or the nearest candidate's index; it is -1 only when the base
        // list is empty, since the first candidate is always taken.
        return idx;
	}

}
