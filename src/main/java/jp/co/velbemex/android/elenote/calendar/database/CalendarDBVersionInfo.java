package jp.co.velbemex.android.elenote.calendar.database;

/**
 * カレンダーDDのバージョンを管理するクラス.
 */
public class CalendarDBVersionInfo {
	/** ElenoteAndroidの初回リリースバージョン. */
	public static final int VERSION_FIRST                   = 33;
	/** 月表示を拡張したリリースバージョン. */
	public static final int VERSION_EXTENDS_MONTHLY         = 34;
	/** 設定のURLをGroupテーブルに持たせるようにしたリリースバージョン. */
	public static final int VERSIPN_ADD_URL_TO_GROUP        = 35;
	/** Viewapp設定を追加したリリースバージョン. */
	public static final int VERSION_ADD_VIEWAPP_SETTING     = 37;
	/** 表示設定を変更したリリースバージョン. */
	public static final int VERSION_MOD_VIEW_SETTING     = 38;
	/** MOD_DATESAVE. */
	public static final int VERSION_MOD_DATESAVE         = 41;
	/** FIX_DATESAVE_BUG. */
	public static final int VERSION_FIX_DATESAVE_BUG         = 42;
	/** ADD_VISIBLE_TODO_VIEW. */
	public static final int VERSION_ADD_VISIBLE_TODO_VIEW         = 43;
	/** ADD_WIDGET_SETTINGS. */
	public static final int VERSION_ADD_WIDGET_SETTINGS         = 44;
}
