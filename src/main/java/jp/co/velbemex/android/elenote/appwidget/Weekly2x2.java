/*
 * Weekly widget provider declaring COLUMNS 2 and ROWS 2, returning its fixed code from
 * getAppWidgetCode.
 */
package jp.co.velbemex.android.elenote.appwidget;

public class Weekly2x2 extends BaseAppWidgetProvider {

	static final int COLUMNS = 2;
	static final int ROWS = 2;
    public static final int WIDGET_CODE = 546;
	
	@Override
	final int getAppWidgetCode() {
		return WIDGET_CODE;
	}
}
