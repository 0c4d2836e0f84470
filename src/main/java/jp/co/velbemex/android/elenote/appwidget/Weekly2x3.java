/*
 * Weekly widget provider declaring COLUMNS 2 and ROWS 3, returning its fixed code from
 * getAppWidgetCode.
 */
package jp.co.velbemex.android.elenote.appwidget;

public class Weekly2x3 extends BaseAppWidgetProvider{

	static final int COLUMNS = 2;
	static final int ROWS = 3;
    public static final int WIDGET_CODE = 547;
	
	@Override
	final int getAppWidgetCode() {
		return WIDGET_CODE;
	}
}
