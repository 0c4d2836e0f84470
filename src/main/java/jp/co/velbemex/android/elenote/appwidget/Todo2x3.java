/*
 * Widget provider declaring COLUMNS 2 and ROWS 3, returning its fixed code from getAppWidgetCode.
 */
package jp.co.velbemex.android.elenote.appwidget;

public class Todo2x3 extends BaseAppWidgetProvider{

	static final int COLUMNS = 2;
	static final int ROWS = 3;
    public static final int WIDGET_CODE = 1059;

	@Override
	final int getAppWidgetCode() {
		return WIDGET_CODE;
	}
}
