/*
 * Widget provider whose only own member returns its fixed code, 323, from getAppWidgetCode.
 */
package jp.co.velbemex.android.elenote.appwidget;

/**
 * 月カレンダー(4x3)のウィジェットプロバイダ
 *
 */

public class Monthly4x3 extends BaseAppWidgetProvider
{
	public static final int WIDGET_CODE = 323;

	/**
     * アプリウィジェットコード取得
     *
     */
    final int getAppWidgetCode() {
        return WIDGET_CODE;
    }
}
