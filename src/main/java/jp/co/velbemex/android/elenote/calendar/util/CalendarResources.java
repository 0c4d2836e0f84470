/*
 * Resolves once, at construction, the drawable ids, image TypedArrays and view ids that the
 * calendar screens draw from, all looked up by name in the package of a separate resource context,
 * and keeps them for callers to read through getters. The constructor assigns the resource context
 * first, builds a ColorPaletteManager from both contexts, then runs init, which reads that
 * context. Nothing is reloaded afterwards, so every getter returns what init stored. The two 6×7
 * id grids map a week row and a weekday column of the month view to a panel view id.
 */
package jp.co.velbemex.android.elenote.calendar.util;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;

public class CalendarResources {

    // リソース取得用のコンテキスト
    private final Context resourceContext;

    // カレンダー関係の共通イメージ系
    /** 完了/未完了イメージのID */
    private int nTodoDoId;
    private int nTodoUndoId;

    /** 月日リスト */
    private TypedArray dateImages;
    /** 半分月日リスト */
    private TypedArray dateHalfImages;

    //週の日付フレームのIDを保持する
    private int dateFrameId;
    //日付パネル(ダミー)のIDを保持する(6週×7日)
    private int[][] mDateFrames;
    /** 日付パネルのIDを保持する(6週×7日) */
    private int[][] mDateLayouts;

    // カレンダー関係のドローアブルイメージ系
    /** 年リスト*/
    private TypedArray yearImages;
    /** 月(名前)リスト*/
    private TypedArray monthlyNameImages;
    /** 月(数字)リスト*/
    private TypedArray monthlyNumberImages;
    /** 日(曜日)リスト*/
    private TypedArray cdDayImages;
    /** 年リスト*/
    private TypedArray cdYearImages;
    /** 週番号(数字)リスト*/
    private TypedArray cdWeeksImages;

    // 週カレンダー関係のドローアブルイメージ系
    /** 日付 */
    private TypedArray cwWeekDateImages;
    /** 月 */
    private TypedArray cwMonthImages;
    /** 曜日 */
    private TypedArray cwWeekImages;

    // カラーパレット系の管理マネージャー
    private final ColorPaletteManager colorManager;

	/**
	 * Returns the stored TypedArray itself, not a copy, so every caller shares the same instance;
	 * the same holds for the other TypedArray getters.
	 */
	public TypedArray getCwWeekDateImages() {
		return cwWeekDateImages;
	}

	public TypedArray getCwMonthImages() {
		return cwMonthImages;
	}

	public TypedArray getCwWeekImages() {
		return cwWeekImages;
	}

	/**
     * コンストラクタ
     */
    public CalendarResources(Context context, Context aResourceContext) {
        // Must be set before init runs, because init resolves every name against this context's
        // package and Resources.
        this.resourceContext = aResourceContext;
        // The palette manager takes both contexts: it reads some arrays from the first and looks
        // up named design entries in the second.
        this.colorManager = new ColorPaletteManager(context, aResourceContext);
        init();
    }

    /**
     * 初期化
     */
    private void init() {
        Resources res = resourceContext.getResources();

        // 共通イラスト系のロード
        {
            // getIdentifier returns 0 when no drawable of that name exists in the package, so a
            // missing image leaves the id at 0 rather than failing here.
            nTodoDoId = res.getIdentifier("wm_event_todo_do", "drawable", resourceContext.getPackageName());
            nTodoUndoId = res.getIdentifier("wm_event_todo_undo", "drawable", resourceContext.getPackageName());

            // Array ids go to obtainTypedArray with no zero check, so each named array has to
            // exist in the resource package; Resources throws NotFoundException for an id it
            // cannot find.
            int monthlyImageId = res.getIdentifier("monthly_date__images", "array",
                    resourceContext.getPackageName());
            dateImages = resourceContext.getResources().obtainTypedArray(monthlyImageId);

            int halfMonthlyImageId = res.getIdentifier("half_monthly_date__images", "array",
                    resourceContext.getPackageName());
            dateHalfImages = resourceContext.getResources().obtainTypedArray(halfMonthlyImageId);
        }

        // カレンダーイラスト系
        {
            // 年
            int yearImageId = res.getIdentifier("cm_header_years", "array",
                    resourceContext.getPackageName());
            yearImages = resourceContext.getResources().obtainTypedArray(yearImageId);
            
            // 月(名前)
            int monthNameImageId = res.getIdentifier("cm_header_month_names", "array",
                    resourceContext.getPackageName());
            monthlyNameImages = resourceContext.getResources().obtainTypedArray(monthNameImageId);
            
            // 月(数字)
            int monthNumberImageId = res.getIdentifier("cm_header_months", "array",
                    resourceContext.getPackageName());
            monthlyNumberImages = resourceContext.getResources().obtainTypedArray(monthNumberImageId);
            
            // 年
            int cdyearImageId = res.getIdentifier("cd_header_years", "array",
                    resourceContext.getPackageName());
            cdYearImages = resourceContext.getResources().obtainTypedArray(cdyearImageId);
            
            // 週(数字)
            int weeksImageId = res.getIdentifier("cd_header_weeks", "array",
                    resourceContext.getPackageName());
            cdWeeksImages = resourceContext.getResources().obtainTypedArray(weeksImageId);
            
            // 曜日
            int cdDayImagesId = res.getIdentifier("cd_header_day_names", "array",
                    resourceContext.getPackageName());
            cdDayImages = res.obtainTypedArray(cdDayImagesId);
        }

        // 週カレンダーイラスト系
        {
            
            // 日付
            int cwWeeklyDateImageId = res.getIdentifier("weekly_date__images", "array",
                    resourceContext.getPackageName());
            cwWeekDateImages = res.obtainTypedArray(cwWeeklyDateImageId);

            // 月
            int cwMonthmageId = res.getIdentifier("weekly_month_images", "array",
                    resourceContext.getPackageName());
            cwMonthImages = res.obtainTypedArray(cwMonthmageId);

            // 曜日
            int cwWeekImageId = res.getIdentifier("weekly_day_of_week_images", "array",
                    resourceContext.getPackageName());
            cwWeekImages = res.obtainTypedArray(cwWeekImageId);
        }

        // 日付パネルのIDを 週×曜日 のマップとして保持する。
		{
			// データ設定
			mDateLayouts = new int[6][7];
			// Rows j run 1 to 6 and columns i run 1 to 7 to match the one-based view names, and
			// both are shifted down by one for the zero-based grid: for example the view named
			// dayPanel3_5 is stored at mDateLayouts[2][4]. A name with no matching id stores 0 in
			// that cell.
			for (int j = 1; j < 7; j++) {
                for (int i = 1; i < 8; i++) {
                    int dailyTextId = res.getIdentifier("dayPanel" + j + "_" + i, "id", resourceContext.getPackageName());
                    mDateLayouts[j - 1][i - 1] = dailyTextId;
                }
			}
			
		}

		{
			// データ設定
			mDateFrames = new int[6][7];
			// Same 6×7 mapping as above for the dayPanelDummy views; for example dayPanelDummy6_7
			// lands in mDateFrames[5][6].
			for (int j = 1; j < 7; j++) {
				for (int i = 1; i < 8; i++) {
					int dailyTextId = res.getIdentifier("dayPanelDummy" + j + "_" + i, "id", resourceContext.getPackageName());
					mDateFrames[j - 1][i - 1] = dailyTextId;
				}
			}

		}

		// Unlike the grids this is a single id, again 0 if the resource package has no view of
		// that name.
		dateFrameId = res.getIdentifier("week_date_frame", "id", resourceContext.getPackageName());
	}

	public ColorPaletteManager getColorManager() {
		return colorManager;
	}

    public int getDateFrameId() {
        return dateFrameId;
    }

    public int getTodoDoId() {
        return nTodoDoId;
    }

    public int getTodoUndoId() {
        return nTodoUndoId;
    }

    /**
     * Hands out the grid array itself, so a caller that writes into it changes the ids that every
     * other caller sees.
     */
    public int[][] getmDateFrames() {
        return mDateFrames;
    }

    public int[][] getmDateLayouts() {
		return mDateLayouts;
	}

    public TypedArray getCdDayImages() {
        return cdDayImages;
    }

    public TypedArray getCdYearImages() {
        return cdYearImages;
    }

    public TypedArray getCdWeeksImages() {
        return cdWeeksImages;
    }

    public TypedArray getDateImages() {
        return dateImages;
    }

    public TypedArray getDateHalfImages() {
        return dateHalfImages;
    }

    public TypedArray getYearImages() {
        return yearImages;
    }

    public TypedArray getMonthlyNameImages() {
        return monthlyNameImages;
    }

    public TypedArray getMonthlyNumberImages() {
        return monthlyNumberImages;
    }

    public Context getResourceContext() {
        return resourceContext;
    }

}
