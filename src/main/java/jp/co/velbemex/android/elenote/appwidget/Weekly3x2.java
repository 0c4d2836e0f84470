/*
 * Weekly widget provider declaring COLUMNS 3 and ROWS 2, returning its fixed code from
 * getAppWidgetCode.
 */
package jp.co.velbemex.android.elenote.appwidget;

public class Weekly3x2 extends BaseAppWidgetProvider{

	static final int COLUMNS = 3;
	static final int ROWS = 2;
    public static final int WIDGET_CODE = 562;
	
	@Override
	final int getAppWidgetCode() {
		return WIDGET_CODE;
	}
}
