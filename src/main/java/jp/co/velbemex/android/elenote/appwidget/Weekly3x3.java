/*
 * Weekly widget provider declaring COLUMNS 3 and ROWS 3, returning its fixed code from
 * getAppWidgetCode.
 */
package jp.co.velbemex.android.elenote.appwidget;

public class Weekly3x3 extends BaseAppWidgetProvider {

	static final int COLUMNS = 3;
	static final int ROWS = 3;
    public static final int WIDGET_CODE = 563;
	
	@Override
	final int getAppWidgetCode() {
		return WIDGET_CODE;
	}
}
