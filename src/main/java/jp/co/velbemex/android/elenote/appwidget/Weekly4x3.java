/*
 * Weekly widget provider declaring COLUMNS 4 and ROWS 3, returning its fixed code from
 * getAppWidgetCode.
 */
package jp.co.velbemex.android.elenote.appwidget;

public class Weekly4x3 extends BaseAppWidgetProvider{

	static final int COLUMNS = 4;
	static final int ROWS = 3;
    public static final int WIDGET_CODE = 579;
	
	@Override
	final int getAppWidgetCode() {
		return WIDGET_CODE;
	}
}
