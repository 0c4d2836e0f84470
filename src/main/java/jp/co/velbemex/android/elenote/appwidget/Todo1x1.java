/*
 * Widget provider that declares COLUMNS 1 and ROWS 1 and returns its fixed code from
 * getAppWidgetCode.
 */
package jp.co.velbemex.android.elenote.appwidget;

/**
 *
 * ウィジェット 1x1
 *
 */
public class Todo1x1 extends BaseAppWidgetProvider{
	
	static final int COLUMNS = 1;
	static final int ROWS = 1;
    public static final int WIDGET_CODE = 1041;

	@Override
	final int getAppWidgetCode() {
		return WIDGET_CODE;
	}

}
