/*
 * Widget provider declaring COLUMNS 3 and ROWS 4, returning its fixed code from getAppWidgetCode.
 */
package jp.co.velbemex.android.elenote.appwidget;

public class Todo3x4 extends BaseAppWidgetProvider{

	static final int COLUMNS = 3;
	static final int ROWS = 4;
    public static final int WIDGET_CODE = 1076;

	@Override
	final int getAppWidgetCode() {
		return WIDGET_CODE;
	}
}
