/*
 * Widget provider declaring COLUMNS 4 and ROWS 1, returning its fixed code from getAppWidgetCode.
 */
package jp.co.velbemex.android.elenote.appwidget;

public class Todo4x1 extends BaseAppWidgetProvider{

	static final int COLUMNS = 4;
	static final int ROWS = 1;
    public static final int WIDGET_CODE = 1089;

	@Override
	final int getAppWidgetCode() {
		return WIDGET_CODE;
	}
}
