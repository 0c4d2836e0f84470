/*
 * Prepares what event drawing needs from a ViewSettingData and the app resources. That covers
 * event, date and day-of-week typefaces, event text colours, four event label text sizes scaled by
 * the font size setting, and a colour table chosen by the save location preference. getEventColor
 * maps a stored event colour to a display colour: it finds the colour's position among the base
 * colours, exactly or by nearest match, and reads the same position from a parallel display colour
 * array. All values are computed in the constructor; the getters only return them.
 */
package jp.co.velbemex.android.elenote.calendarview.custom.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import jp.co.velbemex.android.elenote.calendarview.custom.R;
import jp.co.velbemex.android.elenote.calendarview.custom.container.ViewSettingData;
import jp.co.velbemex.android.elenote.util.EleNotePackageUtil;

/**
 *
 * カレンダー表示にあたってリソースファイルから情報を取得する
 *
 */
public class EventResources {

    private ViewSettingData mViewSettingData;

    private Typeface mEventTypeFace;
    private Typeface mDateTypeFace;
    private Typeface mDayOfWeekTypeFace;

    private int mEventTextColorNormal;
    private int mEventTextColorAllday;

    private int mMonthlyEventLabelTextSize;
    private int mWeeklyEventLabelTextSize;
    private int mDailyEventLabelTextSize;
    private int mDailyEventDetailLabelTextSize;

    // 色配列の色を格納する
    private List<Integer> eventBaseColors17;

    // リソースからとってきた色
    private TypedArray mEventColorArray;

    public EventResources(Context vc, ViewSettingData viewSettingData) {
        // Read only for the save_location choice below.
        SharedPreferences pref = EleNotePackageUtil.getEleNotePreference(vc);

        mViewSettingData = viewSettingData;

        Resources res = vc.getResources();

        // ViewSettingDataの情報からフォントを取得
        String eventFont = mViewSettingData.getFontSettingData().mEventFont;
        String dateFont = mViewSettingData.getFontSettingData().mDateFont;
        String dayOfWeekFont = mViewSettingData.getFontSettingData().mDayOfWeekFont;

        int eventFontSize = mViewSettingData.getFontSettingData().mEventFontSize;
        if(!TextUtils.isEmpty(eventFont)) {
            // フォント設定があれば特定のtypefaceを取得
            mEventTypeFace = Typeface.createFromFile(eventFont);
        } else {
            // なければデフォルトのtypefaceを取得
            mEventTypeFace = Typeface.DEFAULT;
        }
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

        // 通常の予定はテンプレートの設定色、終日予定は白
        int eventFontColor = mViewSettingData.getFontSettingData().mEventFontColor;
        // Normal events use the template's font colour; all-day events use the white colour
        // resource.
        mEventTextColorNormal = eventFontColor;
        mEventTextColorAllday = res.getColor(R.color.white);

        // 設定サイズ1段階ごとに標準サイズの10%ずつ増減させる
        float eventFontSizeNum = eventFontSize - 2;

        // 標準フォントからの表示領域を考慮
        mMonthlyEventLabelTextSize = res.getDimensionPixelSize(R.dimen.monthly_event_text_size);
        // Example: a base of 20 px with size setting 4 gives 20 + 20 × 0.2 = 24; setting 0 gives
        // 16. The cast drops any fraction.
        mMonthlyEventLabelTextSize = (int) (mMonthlyEventLabelTextSize + (mMonthlyEventLabelTextSize *(eventFontSizeNum *0.1)));

        // 標準フォントからの表示領域を考慮
        mWeeklyEventLabelTextSize = res.getDimensionPixelSize(R.dimen.weekly_event_text_size);
        mWeeklyEventLabelTextSize = (int) (mWeeklyEventLabelTextSize+(mWeeklyEventLabelTextSize *(eventFontSizeNum *0.1)));

        // 標準フォントからの表示領域を考慮
        mDailyEventLabelTextSize = res.getDimensionPixelSize(R.dimen.daily_event_title);
        mDailyEventLabelTextSize = (int) (mDailyEventLabelTextSize+(mDailyEventLabelTextSize *(eventFontSizeNum *0.1)));

        // 標準フォントからの表示領域を考慮
        mDailyEventDetailLabelTextSize = res.getDimensionPixelSize(R.dimen.daily_event_detail);
        mDailyEventDetailLabelTextSize = (int) (mDailyEventDetailLabelTextSize+(mDailyEventDetailLabelTextSize *(eventFontSizeNum *0.1)));

        eventBaseColors17 = new ArrayList<Integer>();
        int[] eventColorArray17;
        // A missing save_location counts as "google"; any other value selects the local colour
        // arrays.
        if(pref.getString("save_location", "google").equals("google")){
            eventColorArray17 = res.getIntArray(R.array.event_colors17);
            mEventColorArray = res.obtainTypedArray(R.array.event_color_array);
        }else{
            eventColorArray17 = res.getIntArray(R.array.local_event_colors);
            mEventColorArray = res.obtainTypedArray(R.array.event_color_local_array);
        }

        for (int i = 0; i < eventColorArray17.length; i++){
            eventBaseColors17.add(eventColorArray17[i]);
        }

    }

    public int getDailyEventLabelTextSize() {
        return mDailyEventLabelTextSize;
    }

    public int getDailyEventDetailLabelTextSize() {
        return mDailyEventDetailLabelTextSize;
    }

    public int getWeeklyEventLabelTextSize() {
        return mWeeklyEventLabelTextSize;
    }

    public int getMonthlyEventLabelTextSize() {
        return mMonthlyEventLabelTextSize;
    }

    public Typeface getEventTypeFace() {
        return mEventTypeFace;
    }

    public int getEventTextColorNormal() {
        return mEventTextColorNormal;
    }

    public int getEventTextColorAllday() {
        return mEventTextColorAllday;
    }

    public Typeface getDateTypeFace() {
        return mDateTypeFace;
    }

    public Typeface getDayOfWeekTypeFace() {
        return mDayOfWeekTypeFace;
    }

    // 予定の色に対応する表示用の色を返す
    public int getEventColor(int evColor){
        int index = indexOfColor(evColor);

        return mEventColorArray.getColor(index, Color.WHITE);
    }

    /**
     * Returns the position of color in eventBaseColors17 or, if it is absent, of the nearest base
     * colour by the rule below; -1 only when the base list is empty.
     */
    private int indexOfColor(int color){
        int evColor = 0;

        // ターゲットカラーと完全一致したらそのまま番号を返す
        evColor = eventBaseColors17.indexOf(color);

        if(evColor==-1){
            int index = 0;
            // 完全一致がなかったら適した色をとる。
            int dummy[] = new int[]{-1,-1,-1};
            int targetColor[] = new int[]{Color.red(color), Color.green(color), Color.blue(color)};

            for (int compareColor : eventBaseColors17){
                final int[] baseColor = {Color.red(compareColor),Color.green(compareColor),Color.blue(compareColor)};
                int maxColorNum = 0;
                int maxColor = -1;
                // Finds the candidate's strongest channel; on a tie the earlier channel wins.
                for (int j = 0; j <baseColor.length; j++){
                    if(maxColor < baseColor[j]){
                        maxColor = baseColor[j];
                        maxColorNum = j;
                    }
                }

                // A candidate replaces the current best only if the sum of its three channel
                // distances is strictly smaller than the best's sum; flg counts the channels.
                int dist = Math.abs(targetColor[0]-baseColor[0]) + Math.abs(targetColor[1]-baseColor[1])
                        + Math.abs(targetColor[2]-baseColor[2]);
                if(dummy[maxColorNum] == -1 || dist < dummy[0] + dummy[1] + dummy[2] ){
                    int flg = 1;
                    for (int j = 0; j < 3; j++) {
                        if(j != maxColorNum){
                            if(dummy[j] == -1 || dist < dummy[0] + dummy[1] + dummy[2] ){
                                flg++;
                            }
                        }
                    }
                    // Example: target (200,50,50) against (255,0,0) then (210,60,40). The first is
                    // taken with distances (55,50,50), sum 155. The second sums to 30, so it
                    // replaces the first; a candidate farther in one channel can still win.
                    if(flg == 3){
                        evColor = index;

                        for (int j = 0; j < 3; j++) {
                            dummy[j] = Math.abs(targetColor[j]-baseColor[j]);
                        }
                    }
                }
                index++;
            }
        }
        return evColor;
    }


}
