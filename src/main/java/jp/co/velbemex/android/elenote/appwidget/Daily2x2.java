/*
 * Daily widget provider that only gives BaseAppWidgetProvider its code, 802.
 */
package jp.co.velbemex.android.elenote.appwidget;

/**
 * 日ごと表示ウイジェット
 */
public class Daily2x2 extends BaseAppWidgetProvider {
    public static final int WIDGET_CODE = 802;

    @Override
    final int getAppWidgetCode() {
        return WIDGET_CODE;
    }
}
