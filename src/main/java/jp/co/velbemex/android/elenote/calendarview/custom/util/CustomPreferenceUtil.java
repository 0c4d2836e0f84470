/*
 * Names the keys of the custom calendar preference file and opens that file. The keys cover
 * template bookkeeping; background colour, alpha and image for the calendar, header and footer
 * areas; font and font colour for dates, days of week and events; and display switches.
 * getSharedPreferences is the single place the file name is built, so reads and writes made
 * through it share one file.
 */
package jp.co.velbemex.android.elenote.calendarview.custom.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 *
 * カスタムカレンダー用プリファレンスを操作
 *
 */
public class CustomPreferenceUtil {

    // 最終取得テンポレートリスト
    public static final String TAG_LAST_DOWNLOAD_TEMPLATE_LIST = "last_download_template_list";

    // テンプレートに変更があったときに変更フラグを立てるためのタグ
    public static final String TAG_TEMPLATE_CHANGED = "template_is_changed";

    // テンプレートの名称
    public static final String TAG_TEMPLATE_NAME = "template_name";

    // カレンダー背景 デフォルト色
    public static final String TAG_CALENDAR_BACKGROUND_COLOR = "calendar_background_color";
    // カレンダー背景 アルファ値
    public static final String TAG_CALENDAR_BACKGROUND_ALPHA = "calendar_background_alpha";
    // カレンダー背景 直接指定アルファ値
    public static final String TAG_CALENDAR_BACKGROUND_COLOR_ALPHA = "calendar_background_color_alpha";
    // カレンダー背景 イメージ指定
    public static final String TAG_CALENDAR_BACKGROUND_IMAGE = "calendar_background_image";
    // ヘッダー背景 デフォルト色
    public static final String TAG_HEADER_BACKGROUND_COLOR = "header_background_color";
    // ヘッダー背景 アルファ値
    public static final String TAG_HEADER_BACKGROUND_ALPHA = "header_background_alpha";
    // ヘッダー背景 直接指定アルファ値
    public static final String TAG_HEADER_BACKGROUND_COLOR_ALPHA = "header_background_color_alpha";
    /**
     * Completes the header group, which has the same four kinds of key as the calendar background
     * group above.
     */
    public static final String TAG_HEADER_BACKGROUND_IMAGE = "header_background_image";
    /**
     * Footer keys follow the same pattern: default colour, alpha, directly set alpha and image.
     */
    public static final String TAG_FOOTER_BACKGROUND_COLOR = "footer_background_color";
    public static final String TAG_FOOTER_BACKGROUND_ALPHA = "footer_background_alpha";
    public static final String TAG_FOOTER_BACKGROUND_COLOR_ALPHA = "footer_background_color_alpha";
    public static final String TAG_FOOTER_BACKGROUND_IMAGE = "footer_background_image";

    // 日付書体
    public static final String TAG_DATE_FONT = "date_font";

    // 日付フォント色
    public static final String TAG_DATE_FONT_COLOR = "date_font_color";

    // 曜日フォント
    public static final String TAG_DAYOFWEEK_FONT ="dayofweek_font";

    // 曜日フォント色
    public static final String TAG_DAYOFWEEK_FONT_COLOR ="dayofweek_font_color";

    // 予定書体
    public static final String TAG_EVENT_FONT = "event_font";
    // 予定フォントサイズ
    public static final String TAG_EVENT_FONT_SIZE = "event_font_size";

    // 予定フォント色
    public static final String TAG_EVENT_FONT_COLOR = "event_font_color";

    // ワンポイント画像
    public static final String TAG_ONEPOINT_IMAGE = "onepoint_image";

    // 六曜
    public static final String TAG_ROKUYO_VISIBLE = "is_rokuyo_visible";
    // 週番号
    public static final String TAG_WEEK_NO_VISIBLE = "is_week_no_visible";

    public static final String TAG_START_WEEK = "start_week";

    public static final String TAG_TOOLBAR_COLOR = "toolbar_icon_color";

    public static final String TAG_WEEK_COLOR = "week_color_";

    public static final SharedPreferences getSharedPreferences(Context context) {
        // Mode 0 is Context.MODE_PRIVATE. The name is the running package name plus
        // ".calendarview.custom", so each installed package keeps its own file.
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName()+".calendarview.custom"  , 0);
        return pref;
    }
}
