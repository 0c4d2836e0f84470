/*
 * Routes taps on links in a TextView: touching down highlights the link under the finger, and
 * lifting opens it. Tel links go to a dialer whose package and activity names are stored in the
 * default shared preferences. One specific dialer package gets a rewritten keypad URI with
 * ACTION_VIEW, and every other dialer gets ACTION_DIAL. When no dialer is stored, or launching the
 * stored one fails, the stored names are cleared and a DialerSelectDialog is shown instead, while
 * non-tel links fall back to the span's own onClick.
 */
package jp.co.velbemex.android.elenote.util;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * LinkMovementMethodの子クラスで独自拡張し、telリンクをデフォルトの電話アプリで開きます。<br>
 * ViewにはsetLinksClickableとsetClickableがセットされるとクリックが実行されます。
 */
public class Org050MovementMethod extends LinkMovementMethod{
	private static final String LOG_TAG = Org050MovementMethod.class.getSimpleName();
	
	@Override
	public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event){
		LogWriter.d(LOG_TAG, "Org050MovementMethod onTouchEvent");
		int action = event.getAction();

		// Only down and up are handled, yet the method returns true for every action, so moves and
		// cancels are consumed too.
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
			int x = (int) event.getX();
			int y = (int) event.getY();
			// Converts the touch point from view coordinates to layout coordinates by removing the
			// padding and adding the scroll, so the text offset under the finger can be found.
			x -= widget.getTotalPaddingLeft();
			y -= widget.getTotalPaddingTop();
			x += widget.getScrollX();
			y += widget.getScrollY();
			Layout layout = widget.getLayout();
			int line = layout.getLineForVertical(y);
			int off = layout.getOffsetForHorizontal(line, x);
			ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);
			if (link.length != 0) {
				if (action == MotionEvent.ACTION_UP) {
					if(link[0] instanceof URLSpan) {
						Uri uri = Uri.parse(((URLSpan)link[0]).getURL());
						if(uri.getScheme().equals("tel")){
							//デフォルトの電話アプリがなければ選択しろダイアログを出す
							SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(widget.getContext());
							// Only the package name is checked for null, so the package and
							// activity names are assumed to be stored and cleared together.
							if(pref.getString("default_dialer_package", null) != null){
								//デフォルトの電話アプリがあれば
								String packageName = pref.getString("default_dialer_package", null);
								String appPath = pref.getString("default_dialer_app", null);
								Intent startIntent = new Intent();
								startIntent.setClassName(packageName, appPath);
								
								//電話をかける
								if(packageName.equals("com.ntt.voip.android.com050plus")){
									//ダイレクトコール
									String app050uriStr = ((URLSpan)link[0]).getURL();
									Uri app050uri = Uri.parse("com050voip://"+"keypad?"+app050uriStr.substring(app050uriStr.indexOf(":")+1));
									startIntent.setData(app050uri);
									startIntent.setAction(Intent.ACTION_VIEW);
								}else{
									startIntent.setData(uri);
									startIntent.setAction(Intent.ACTION_DIAL);
								}
								try {
									widget.getContext().startActivity(startIntent);
								} catch (ActivityNotFoundException e) {
									//ActivityNotFoundとなる場合はデフォルト登録を削除
									pref.edit().putString("default_dialer_package", null).commit();
									pref.edit().putString("default_dialer_app", null).commit();
									DialerSelectDialog dialog = new DialerSelectDialog(widget.getContext(), ((URLSpan)link[0]).getURL());
									dialog.show();
								}
							}else{
								//デフォルトのアプリがなければ
								DialerSelectDialog dialog = new DialerSelectDialog(widget.getContext(), ((URLSpan)link[0]).getURL());
								dialog.show();
							}
						}else{
							link[0].onClick(widget);
						}
					}else{
						link[0].onClick(widget);
					}
				} else if (action == MotionEvent.ACTION_DOWN) {
					// Selecting the span's full range on touch down shows which link will open on
					// release.
					Selection.setSelection(buffer, 
							buffer.getSpanStart(link[0]), 
							buffer.getSpanEnd(link[0]));
				}
			} else {
				// Touching outside any link clears an earlier highlight.
				Selection.removeSelection(buffer);
			}
		}
		return true;
	}
}
