/*
 * Abstract base for event label creators. It stores the view range, both contexts, the root view
 * and the plugin resources. It also turns fixed pixel sizes into values scaled by screen density
 * and the text-size setting, which subclasses read. Subclasses supply createCalPosition for each
 * event and stopThreadCallback for the end of display. DrawCashData holds per-label layout state,
 * kept in drawCashList and exposed through getDrawCashList.
 */
package jp.co.velbemex.android.elenote.calendar;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import jp.co.velbemex.android.elenote.EleNoteApplication;
import jp.co.velbemex.android.elenote.calendar.container.CalendarData;
import jp.co.velbemex.android.elenote.calendar.util.CalendarResources;
import jp.co.velbemex.android.elenote.calendar.util.DateExtraManager;
import jp.co.velbemex.android.elenote.calendar.util.DesignManager;

/**
 * 共通処理
 */
public abstract class LabelCreater {
	/** wrap_content */
	protected final static int WC = ViewGroup.LayoutParams.WRAP_CONTENT;
	/** fill_parent */
	protected final static int FP = ViewGroup.LayoutParams.FILL_PARENT;
	/** 高さを考慮しないLinearParams */
	protected static final LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
			WC, WC);
	/** リストエリアの高さ */
	protected int LIST_HEIGHT = 60;
	/** 日付表示エリアの高さ */
	protected int DATE_HEIGHT = 15;
	/** 週エリアの高さ */
	protected int LABEL_HEIGHT = 12;
	/** ラベルの文字サイズ */
	protected int LABEL_TEXTSIZE = 10;
	/** 予定表示エリアの高さ */
	protected int planHeight;
	/** 予定表示エリアの幅 */
	protected double planWidth;
	/** 予定表示フレームエリア */
	protected AbsoluteLayout frame;
	/** 表示期間の開始日 */
	protected Calendar startTime;
	/** 表示期間の終了日 */
	protected Calendar endTime;
	/** カレンダープラグインのコンテキスト */
	protected Context resourceContext;
	/** ユーザー環境のコンテキスト */
	protected Context context;
	/** 予定表示のルートView */
	protected ViewGroup root;
	/** 書き出し予定情報のキャッシュリスト */
	protected List<DrawCashData> drawCashList = new ArrayList<DrawCashData>();
	/** 日付付加情報マネージャー */
	protected DateExtraManager extraManager;
	/** カレンダープラグインのリソース */
	protected CalendarResources calendarResources;

	/**
	 * コンストラクター
	 * @param context コンテキスト
	 * @param root 部品を表示するViewGroup
	 * @param startTime 表示開始日
	 * @param endTime 表示終了日
	 * @param calendarResources Resources
	 */
	public LabelCreater(Context context, ViewGroup root, Calendar startTime,
			Calendar endTime, Context resourceContext,
			CalendarResources calendarResources) {
		// Subclasses read startTime and endTime as the view range, for example to clamp and filter
		// events.
		this.startTime = startTime;
		this.endTime = endTime;
		this.context = context;
		this.root = root;
		this.resourceContext = resourceContext;
		this.calendarResources = calendarResources;

		// density取得
		DisplayMetrics metrics = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay()
				.getMetrics(metrics);

        // 設定の文字サイズ取得
        EleNoteApplication app = (EleNoteApplication)((Activity)context).getApplication();
        DesignManager designManager = app.getDesignManager(context);
        // The user's text-size setting replaces the default of 10 before any scaling.
        LABEL_TEXTSIZE = designManager.getCurrentData().getSettingData().getText_size();
		// Float division gives 0 at size 10, 0.5 at size 14 and 1 at size 18, and a negative value
		// below 10.
		float textSizeFactor = (LABEL_TEXTSIZE - 10) / 8f;
		// The compound assignment multiplies by the float density and truncates back to int.
		// Example: at density 2.0 and text size 14, 60 becomes 120, then 120 + 120 × 0.5 = 180.
		LIST_HEIGHT *= metrics.scaledDensity;
		LIST_HEIGHT = (int) (LIST_HEIGHT + LIST_HEIGHT * textSizeFactor);
		DATE_HEIGHT *= metrics.scaledDensity;

		// This uses the unscaled text size, so it must come before the next line. Example: (14 +
		// 2) × 2.0 = 32, after which LABEL_TEXTSIZE becomes 28.
		LABEL_HEIGHT = (int) ((LABEL_TEXTSIZE + 2) * metrics.scaledDensity);
		LABEL_TEXTSIZE *= metrics.scaledDensity;
	}

	/**
	 * Data用データ構造体
	 */
	public class DrawCashData {
		/** 現在の連続する週数 */
		public int weekcount;
		/** 表示情報 */
		public View view;
		/** 開始位置X */
		public int x;
		/** 開始位置Y */
		public int y;
		/** リアルの幅 */
		public int width;
		/** 連続表示の予定情報を元ということで区別する時使う */
		public CalendarData calData;
		/** 予定配置済みかどうか フラグ */
		public boolean isLayout = false;
		/** 予定の表示日数 */
		public int duration;
		/** レイアウトparam */
		public AbsoluteLayout.LayoutParams params;
		/** 対象の開始日　*/
		public Calendar startDate;
		/** 対象の終了日　*/
		public Calendar endDate;

	}

	/**
	 * 予定のViewを作成し、座標等を設定
	 * @param data
	 * @param startDate 連続の1回目の終了日
	 * @param dateStartDate ほかの連続情報の開始日
	 * @param j 予定の表示日数
	 */
	public abstract boolean createCalPosition(final CalendarData data, final Calendar startDate,
			final Calendar dateStartDate,final int j);
	
	/**
	 * 表示更新の停止
	 * @param creattime 制作開始時間
	 */
	public abstract void stopThreadCallback(long creattime);

	/**
	 * Returns the live list, not a copy, so callers see and change the same cache.
	 */
	public List<DrawCashData> getDrawCashList() {
		return drawCashList;
	}
}
