/*
 * Shows a full-screen news page at most once per day, and only when a newer news update exists and
 * the device is online. showNewsDialog checks three stored preferences and connectivity, records
 * the update time as shown, then builds the dialog and stretches its window. The constructor loads
 * the news file into a WebView with a loading label. Links to the news or update-check file stay
 * in the view; any other link is sent to an external viewer only after the user confirms. Every
 * exit stores today's midnight in news_last_show_time, and back and close finish the hosting
 * activity, so the context must be an Activity.
 */
package jp.co.velbemex.android.elenote.calendar.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;

import java.util.Calendar;

import jp.co.velbemex.android.elenote.NewsSyncService;
import jp.co.velbemex.android.elenote.R;
import jp.co.velbemex.android.elenote.util.EleNotePackageUtil;
import jp.co.velbemex.android.elenote.util.TimeUtils;

public class NewsDialog extends Dialog {

	/**
	 * Counts clicks on the do-not-display checkbox; only the checkbox listener below reads it, and
	 * it is reset when it reaches ten.
	 */
	private int mDebugClickCount = 0;

	protected NewsDialog(final Context context) {
		super(context);
		final View reviewView = LayoutInflater.from(context).inflate(R.layout.news_dialog, null);
		setContentView(reviewView);

		final WebView webView = (WebView) reviewView.findViewById(R.id.webView1);
		webView.loadUrl(NewsSyncService.getNewsFile());
		webView.getSettings().setJavaScriptEnabled(true);
		// Shows tv_loading while a page loads, hides it when loading ends, and decides which link
		// targets the WebView may open itself.
		webView.setWebViewClient(new WebViewClient() {

			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(webView, url, favicon);
				reviewView.findViewById(R.id.tv_loading).setVisibility(View.VISIBLE);
			}

			public void onPageFinished(WebView view, String url) {
				reviewView.findViewById(R.id.tv_loading).setVisibility(View.GONE);
				super.onPageFinished(view, url);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, final String url) {

				// Returning false lets the WebView load the news or update-check page in place.
				// Any other URL is blocked by returning true and is handed to the system as an
				// ACTION_VIEW intent only if the user answers yes.
				if (NewsSyncService.getNewsFile().equals(url) || NewsSyncService.getCheckUpdateFile().equals(url)) {
					return false;
				} else {
					new AlertDialog.Builder(context)
							.setTitle(R.string.app_name)
							.setMessage(R.string.openOtherContents)
							.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									Intent intent = new Intent(Intent.ACTION_VIEW);
									intent.setData(Uri.parse(url));
									context.startActivity(intent);
								}
							}).setNegativeButton(R.string.no, null).show();
					return true;
				}
			}
		});

		reviewView.findViewById(R.id.chk_not_display).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mDebugClickCount++;

				// On the tenth click the page switches to getDevNewsFile and the count restarts,
				// so ten more clicks are needed to trigger it again.
				if (mDebugClickCount == 10) {
					// デバッグ用
					mDebugClickCount = 0;
					webView.loadUrl(NewsSyncService.getDevNewsFile());
				}
			}
		});

		setTitle(R.string.title_news_dialog);
		final SharedPreferences settings = EleNotePackageUtil.getEleNotePreference(context);

		// 戻るボタン押下時の処理
		setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Truncates the current time to local midnight before storing it, so the one-day
				// test in showNewsDialog passes at the next midnight. Closing at 15:00 stores
				// 00:00 of that day, and adding one day reaches 00:00 of the following day.
				Calendar cal = Calendar.getInstance();
				cal.set(Calendar.HOUR_OF_DAY, 0);
				cal.set(Calendar.MINUTE, 0);
				cal.set(Calendar.SECOND, 0);
				cal.set(Calendar.MILLISECOND, 0);
				settings.edit().putLong("news_last_show_time", cal.getTimeInMillis()).commit();

				// activityを閉じる
				((Activity) context).finish();
			}
		});

		// 閉じるボタン押下時の処理
		reviewView.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Calendar cal = Calendar.getInstance();
				cal.set(Calendar.HOUR_OF_DAY, 0);
				cal.set(Calendar.MINUTE, 0);
				cal.set(Calendar.SECOND, 0);
				cal.set(Calendar.MILLISECOND, 0);
				settings.edit().putLong("news_last_show_time", cal.getTimeInMillis()).commit();

				// activityを閉じる
				((Activity) context).finish();

				// The stored flag is the inverse of the checkbox: a checked box writes false,
				// after which showNewsDialog never passes its second test.
				CheckBox isReviewShowCheckbox = (CheckBox) reviewView.findViewById(R.id.chk_not_display);
				settings.edit().putBoolean("is_news_dialog_show", !isReviewShowCheckbox.isChecked()).commit();

				NewsDialog.this.dismiss();
				// activityを閉じる
				((Activity) context).finish();
			}
		});

		reviewView.findViewById(R.id.btn_to_review).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Calendar cal = Calendar.getInstance();
				cal.set(Calendar.HOUR_OF_DAY, 0);
				cal.set(Calendar.MINUTE, 0);
				cal.set(Calendar.SECOND, 0);
				cal.set(Calendar.MILLISECOND, 0);
				settings.edit().putLong("news_last_show_time", cal.getTimeInMillis()).commit();
				CheckBox isReviewShowCheckbox = (CheckBox) reviewView.findViewById(R.id.chk_not_display);
				settings.edit().putBoolean("is_news_dialog_show", !isReviewShowCheckbox.isChecked()).commit();

				// Opens the review prompt with its checkbox hidden. dismiss() does not fire the
				// cancel listener, so the hosting activity stays open behind the review dialog.
				ReviewDialog reviewDialog = new ReviewDialog(context, false);
				reviewDialog.show();
				NewsDialog.this.dismiss();
			}
		});
	}

	/**
	 * ニュースダイアログ表示
	 * @param context
	 * @return 表示判定
	 */
	public static boolean showNewsDialog(Context context) {
		boolean isShow = false;
		SharedPreferences settings = EleNotePackageUtil.getEleNotePreference(context);
		// A missing key defaults to 0, so the first call always passes the one-day test.
		long newsLastShowTime = settings.getLong("news_last_show_time", 0);

		// ニュースが表示されたあと1日経っていたら
		if (newsLastShowTime + TimeUtils.DayToMilli(1) <= System.currentTimeMillis()) {
			if (settings.getBoolean("is_news_dialog_show", true)) {
				// 既に表示された最新のニュースの場合表示しない
				if (!settings.getString("last_news_update_time", "")
						.equals(settings.getString("last_news_show_update_time", "dummy"))) {
					// オフラインのときは表示しない
					ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo ni = cm.getActiveNetworkInfo();
					if(ni != null){
						if (cm.getActiveNetworkInfo().isConnected()) {
							// Marks the current update time as shown before the dialog appears, so
							// this news is not offered again even if the user leaves without
							// pressing any button.
							settings.edit()
									.putString("last_news_show_update_time", settings.getString("last_news_update_time", ""))
									.commit();
							NewsDialog newsDialog = new NewsDialog(context);
							newsDialog.show();

							// ダイアログのサイズを決定
							Window window = newsDialog.getWindow();
							// Copies the window attributes only after show() and sets both sizes
							// to MATCH_PARENT so the dialog fills the screen.
							WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
							lp.copyFrom(window.getAttributes());
							lp.width = WindowManager.LayoutParams.MATCH_PARENT;
							lp.height = WindowManager.LayoutParams.MATCH_PARENT;
							window.setAttributes(lp);

							isShow = true;
						}
					}
				}
			}
		}

		// True only when the dialog was actually built and shown; every failed test leaves it
		// false.
		return isShow;
	}
}
