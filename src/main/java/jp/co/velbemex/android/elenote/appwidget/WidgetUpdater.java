/*
 * Serves as the base type of the objects that draw a widget's bitmap and as their factory. Each
 * factory method maps a widget code to a grid size and a widget class name. It then builds the
 * matching drawing subclass with the context, orientation and scale, and records the class name on
 * it through setWidgetClassName. createTodo and createWeekly return null for codes outside their
 * switch, while createDaily and createMonthly ignore the code and always build one fixed layout.
 */
package jp.co.velbemex.android.elenote.appwidget;

import android.content.Context;
import android.graphics.Bitmap;

public abstract class WidgetUpdater {
    /**
     * The factory methods set this right after construction; it is null until then.
     */
    private String className;
    
    /**
     * ウィジェット名を取得する
     * @return ウィジェット名
     */
    String getWidgetClassName() {
        return className;
    }
    
    /**
     * ウィジェット名を設定する
     * @param clazzName ウィジェット名
     */
    void setWidgetClassName(String clazzName) {
        this.className = clazzName;
    }
    
    /**
     * ビットマップを作成する
     * @return ビットマップ
     */
    abstract Bitmap createBitmap();

    /**
     * 利用可能なウィジェットコード
     */
    static final int[] WIDGET_CODE_LIST = new int[] {
        323,
        546,
        547,
        548,
        562,
        563,
        564,
        577,
        578,
        579,
        802,
        1041,
        1057,
        1058,
        1059,
        1060,
        1074,
        1075,
        1076,
        1089,
        1090,
        1091,
    };
    
    /**
     * ToDoウィジェットを作成する
     * @param ctx コンテキスト
     * @param scale スケール
     * @param isPortlate ポートレートか否か
     * @param widgetCode ウィジェットコード
     * @return 更新クラス
     */
    public static WidgetUpdater createTodo (Context ctx, float scale, boolean isPortlate, int widgetCode) {
        int rows;
        int cols;
        String className;
        // In every case below, the code's second hex digit equals cols and its lowest digit equals
        // rows. For example, 1074 = 0x432 gives cols 3 and rows 2. All these cases have 0x400 in
        // the 0xf00 bits, which is the to-do type tested by WidgetSettingData.
        switch (widgetCode) {
        case 1041:
            rows = 1;
            cols = 1;
            className = Todo1x1.class.getName();
            break;
        case 1057:
            rows = 1;
            cols = 2;
            className = Todo2x1.class.getName();
            break;
        case 1058:
            rows = 2;
            cols = 2;
            className = Todo2x2.class.getName();
            break;
        case 1059:
            rows = 3;
            cols = 2;
            className = Todo2x3.class.getName();
            break;
        case 1060:
            rows = 4;
            cols = 2;
            className = Todo2x4.class.getName();
            break;
        case 1074:
            rows = 2;
            cols = 3;
            className = Todo3x2.class.getName();
            break;
        case 1075:
            rows = 3;
            cols = 3;
            className = Todo3x3.class.getName();
            break;
        case 1076:
            rows = 4;
            cols = 3;
            className = Todo3x4.class.getName();
            break;
        case 1089:
            rows = 1;
            cols = 4;
            className = Todo4x1.class.getName();
            break;
        case 1090:
            rows = 2;
            cols = 4;
            className = Todo4x2.class.getName();
            break;
        case 1091:
            rows = 3;
            cols = 4;
            className = Todo4x3.class.getName();
            break;
        default:
            // Any code not listed here returns null, including the codes in WIDGET_CODE_LIST for
            // other widget types, so callers must check for null.
            return null;
        }
        // The drawing constructor takes cols before rows, the reverse of the assignment order in
        // the cases above.
        DrawTodo updater = new DrawTodo(ctx, isPortlate, scale, cols, rows);
        updater.setWidgetClassName(className);
        return updater;
    }
    
    /**
     * Dailyウィジェットを作成する
     * @param ctx コンテキスト
     * @param scale スケール
     * @param isPortlate ポートレートか否か
     * @param widgetCode ウィジェットコード
     * @return 更新クラス
     */
    public static WidgetUpdater createDaily (Context ctx, float scale, boolean isPortlate, int widgetCode) {
        // widgetCode is not read, so every call yields a DrawDaily tagged with the Daily2x2 class
        // name.
        DrawDaily updater = new DrawDaily(ctx, isPortlate, scale);
        updater.setWidgetClassName(Daily2x2.class.getName());
        return updater;
    }
    
    /**
     * Weeklyウィジェットを作成する
     * @param ctx コンテキスト
     * @param scale スケール
     * @param isPortlate ポートレートか否か
     * @param widgetCode ウィジェットコード
     * @return 更新クラス
     */
    public static WidgetUpdater createWeekly (Context ctx, float scale, boolean isPortlate, int widgetCode) {
        int rows;
        int cols;
        String className;
        // These codes follow the same layout as the to-do codes but have 0x200 in the 0xf00 bits.
        // For example, 563 = 0x233 gives cols 3 and rows 3.
        switch (widgetCode) {
        case 577:
            rows = 1;
            cols = 4;
            className = Weekly4x1.class.getName();
            break;
        case 578:
            rows = 2;
            cols = 4;
            className = Weekly4x2.class.getName();
            break;
        case 579:
            rows = 3;
            cols = 4;
            className = Weekly4x3.class.getName();
            break;
        case 562:
            rows = 2;
            cols = 3;
            className = Weekly3x2.class.getName();
            break;
        case 563:
            rows = 3;
            cols = 3;
            className = Weekly3x3.class.getName();
            break;
        case 564:
            rows = 4;
            cols = 3;
            className = Weekly3x4.class.getName();
            break;
        case 546:
            rows = 2;
            cols = 2;
            className = Weekly2x2.class.getName();
            break;
        case 547:
            rows = 3;
            cols = 2;
            className = Weekly2x3.class.getName();
            break;
        case 548:
            rows = 4;
            cols = 2;
            className = Weekly2x4.class.getName();
            break;
        default:
            // An unlisted code returns null, as in createTodo.
            return null;
        }
        DrawWeekly updater = new DrawWeekly(ctx, isPortlate, scale, cols, rows);
        updater.setWidgetClassName(className);
        return updater;
    }
    
    /**
     * Monthlyウィジェットを作成する
     * @param ctx コンテキスト
     * @param scale スケール
     * @param isPortlate ポートレートか否か
     * @param widgetCode ウィジェットコード
     * @return 更新クラス
     */
    public static WidgetUpdater createMonthly (Context ctx, float scale, boolean isPortlate, int widgetCode) {
        // widgetCode is not read, so the result is always a DrawMonthly tagged with the Monthly4x3
        // class name.
        DrawMonthly updater = new DrawMonthly(ctx, isPortlate, scale);
        updater.setWidgetClassName(Monthly4x3.class.getName());
        return updater;
    }

}
