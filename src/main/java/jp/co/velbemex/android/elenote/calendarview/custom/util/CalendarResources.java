/*
 * Builds, once per construction, the fonts, colours, week names and drawables a calendar view
 * draws with, and hands them out through plain getters. Fonts come from the ViewSettingData passed
 * in. A non-empty font path is loaded as a typeface from that file, and an empty or null one falls
 * back to Typeface.DEFAULT. Everything else is read from the context's resources. Nothing is
 * reloaded later, so a changed setting needs a new instance.
 */
package jp.co.velbemex.android.elenote.calendarview.custom.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import jp.co.velbemex.android.elenote.calendarview.custom.R;
import jp.co.velbemex.android.elenote.calendarview.custom.container.ViewSettingData;
import jp.co.velbemex.android.elenote.util.LogWriter;

/**
 *
 * カレンダー表示にあたってリソースファイルから情報を取得する
 *
 */
public class CalendarResources {

    private Context mResourceContext;
    private ViewSettingData mViewSettingData;

    private Typeface mDateTypeFace;
    private Typeface mDayOfWeekTypeFace;
    private int mDayOfWeekColor;
    private String[] mWeekNameEnglish;
    private String[] mWeekNameJapanese;
    private int mCalendarHolidayBackgroundColor;
    private int mTodayBackgroundColor;
    private Drawable mTodayBackgroundDrawable;
    /**
     * Holds a drawable resource id, not a loaded drawable; callers resolve it themselves.
     */
    private int mCalendarColumnSelector;
    private int mCalendarColumnTodayTextColor;

    public CalendarResources(Context vc, ViewSettingData viewSettingData) {
        mResourceContext = vc;
        mViewSettingData = viewSettingData;

        // ViewSettingDataの情報からフォントを取得
        String dateFont = mViewSettingData.getFontSettingData().mDateFont;
        String dayOfWeekFont = mViewSettingData.getFontSettingData().mDayOfWeekFont;
        // The day-of-week colour is taken as stored, with no default applied.
        mDayOfWeekColor = mViewSettingData.getFontSettingData().mDayOfWeekFontColor;
        LogWriter.d("CalendarResources", "dateFont="+dateFont);
        // TextUtils.isEmpty treats null and "" alike, so both give the default typeface.
        if(!TextUtils.isEmpty(dateFont)) {
            // フォント設定があれば特定のtypefaceを取得
            mDateTypeFace = Typeface.createFromFile(dateFont);
        } else {
            // なければデフォルトのtypefaceを取得
            mDateTypeFace = Typeface.DEFAULT;
        }
        if(!TextUtils.isEmpty(dayOfWeekFont)) {
            // フォント設定があれば特定のtypefaceを取得
            mDayOfWeekTypeFace = Typeface.createFromFile(dayOfWeekFont);
        } else {
            // なければデフォルトのtypefaceを取得
            mDayOfWeekTypeFace = Typeface.DEFAULT;
        }

        // Resources come from the same context passed in, so the values follow that context's
        // configuration at construction time.
        Resources res = vc.getResources();
        // 日付パネル用
        mCalendarColumnTodayTextColor = res.getColor(R.color.date_panel_today_text);
        mWeekNameEnglish = res.getStringArray(R.array.week_names_english);
        mWeekNameJapanese = res.getStringArray(R.array.week_names_japanese);
        mCalendarHolidayBackgroundColor = res.getColor(R.color.date_panel_background_holiday);
        mTodayBackgroundColor = res.getColor(R.color.today_panel_background);
        mTodayBackgroundDrawable = res.getDrawable(R.drawable.background_today);
        // Only the id is stored here; unlike the today background it is not loaded into a
        // Drawable.
        mCalendarColumnSelector = R.drawable.btn_date_panel;
    }


    public int getDayOfWeekColor() {
        return mDayOfWeekColor;
    }

    public Typeface getDateTypeFace() {
        return mDateTypeFace;
    }

    public Typeface getDayOfWeekTypeFace() {
        return mDayOfWeekTypeFace;
    }

    /**
     * Returns the stored array itself, so a change made by one caller is seen by every other
     * caller of this instance.
     */
    public String[] getWeekNameEnglish() {
        return mWeekNameEnglish;
    }

    public String[] getWeekNameJapanese() {
        return mWeekNameJapanese;
    }

    public int getCalendarHolidayBackgroundColor() {
        return mCalendarHolidayBackgroundColor;
    }

    public int getTodayBackgroundColor() {
        return mTodayBackgroundColor;
    }

    public Drawable getTodayBackgroundDrawable() {
        return mTodayBackgroundDrawable;
    }

    public int getCalendarColumnTodayTextColor() {
        return mCalendarColumnTodayTextColor;
    }

    public int getCalendarColumnSelector() {
        return mCalendarColumnSelector;
    }
}
