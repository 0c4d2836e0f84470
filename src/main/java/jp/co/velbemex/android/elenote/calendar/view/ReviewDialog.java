/*
 * Prompts the user to write a review, at most once every fourteen days after
 * review_version_update_time. The static entry point applies the interval and the opt-out flag
 * before showing the dialog. Back and close reset the interval to now and finish the hosting
 * activity. The review button opens the review URI and turns the prompt off for good.
 */
package jp.co.velbemex.android.elenote.calendar.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import jp.co.velbemex.android.elenote.R;
import jp.co.velbemex.android.elenote.util.EleNotePackageUtil;
import jp.co.velbemex.android.elenote.util.TimeUtils;

public class ReviewDialog extends AlertDialog {

	@SuppressWarnings("unused")
	private static final String TAG = ReviewDialog.class.getSimpleName();

	/**
	 * A missing time defaults to 0, so the first call passes the interval test unless the flag is
	 * false. Example: a time stored at day 0 allows showing again only after day 14.
	 */
	public static boolean showReviewDialog(Context context) {

		boolean isShow = true;
		SharedPreferences settings = EleNotePackageUtil.getEleNotePreference(context);
		long reviewFirstUpdateTime = settings.getLong("review_version_update_time", 0);

		// ２週間
		if (reviewFirstUpdateTime + TimeUtils.DayToMilli(14) < System.currentTimeMillis()
				&& settings.getBoolean("is_review_dialog_show", true)) {
			ReviewDialog reviewDialog = new ReviewDialog(context);
			reviewDialog.show();
		} else {
			isShow = false;
		}
		return isShow;
	}

	public ReviewDialog(final Context context) {
		this(context, true);
	}

	public ReviewDialog(final Context context, boolean isShowCheckbox) {
		super(context);
		final View reviewView = LayoutInflater.from(context).inflate(R.layout.review_dialog, null);
		setView(reviewView);
		setTitle(R.string.title_review_dialog);
		setIcon(0);

		// NewsDialog passes false here. The box is only made INVISIBLE, so it keeps its space in
		// the layout and the close button still reads its state.
		if (!isShowCheckbox) {
			CheckBox checkBox = (CheckBox) reviewView.findViewById(R.id.chk_not_display);
			// 非表示にする
			checkBox.setVisibility(View.INVISIBLE);
		}

		final SharedPreferences settings = EleNotePackageUtil.getEleNotePreference(context);

		setOnCancelListener(new OnCancelListener() {
			// 戻るボタン押下時の処理
			@Override
			public void onCancel(DialogInterface dialog) {
				// Restarts the fourteen-day wait from now without changing the opt-out flag.
				settings.edit().putLong("review_version_update_time", System.currentTimeMillis()).commit();
				// activityを閉じる
				((Activity) context).finish();
			}
		});

		// 「閉じる」ボタン
		setButton(context.getString(R.string.close), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// すぐバージョンアップ日時を変更
				settings.edit().putLong("review_version_update_time", System.currentTimeMillis()).commit();
				// レビューダイアログ表示設定を取り出す
				CheckBox isReviewShowCheckbox = (CheckBox) reviewView.findViewById(R.id.chk_not_display);

				// A checked box stores false, and showReviewDialog then skips the prompt for good.
				settings.edit().putBoolean("is_review_dialog_show", !isReviewShowCheckbox.isChecked()).commit();
				// activityを閉じる
				((Activity) context).finish();
			}
		});

		// 「レビューへ」ボタン
		setButton2(context.getString(R.string.btn_review), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(context.getString(R.string.review_uri)));
				context.startActivity(intent);
				// The flag is cleared after the review page has been started. This button neither
				// finishes the activity nor updates the stored time.
				settings.edit().putBoolean("is_review_dialog_show", false).commit();
			}
		});

	}
}
