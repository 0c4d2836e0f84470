/*
 * Runs the chosen restores one after another. onCreate builds an ordered Intent array from three
 * boolean extras and launches element 0 with startActivityForResult. Each element's array index is
 * used as its request code. Every RESULT_OK launches the next element. After the last one
 * succeeds, the tmp folder is cleared and BackupRestoreEndActivity opens with LAYOUT_CHANGE false.
 * Any other result code ends the chain at once.
 */
package jp.co.velbemex.android.elenote.contents;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;

import jp.co.velbemex.android.elenote.R;
import jp.co.velbemex.android.elenote.contents.util.BackupFileManager;

public class CloudRestoreProgressActivity extends Activity {
	private static final String TAG = "CloudRestoreProgressActivity";

	private final String TAG_AGEDIARY_PACKAGE = "jp.co.velbemex.android.elenote.calendarview.agediary";
	private final String TAG_SHUKATSU_PACKAGE = "jp.co.velbemex.android.shukatsu";

	/**
	 * Filled once by createRestoreIntent before any launch, in a fixed order: the in-app restore
	 * first, then the two external packages; the index of each slot is also its request code.
	 */
	Intent[] mRestoreIntents;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		setContentView(R.layout.bk_backup_restore_progress);

		// Intent作成
		createRestoreIntent();

		// 復元起動
		if (mRestoreIntents.length != 0) {
			// When no flag was set the array is empty, so nothing is launched and this progress
			// screen stays open.
			startActivityForResult(mRestoreIntents[0], 0);
		}
	}

	// 各アプリの復元が成功したら次の復元を起動する
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			// The request code is the index of the restore that just finished, so with two
			// intents, finishing index 0 launches index 1, and finishing index 1 gives 2, which
			// reaches the end branch.
			int nextIntentIndex = requestCode + 1;

			if (nextIntentIndex < mRestoreIntents.length) {
				startActivityForResult(mRestoreIntents[nextIntentIndex], nextIntentIndex);
			} else {
				// 復元終わりtmpフォルダを削除
				BackupFileManager.cleanTmpFolder();

				Intent i = new Intent(CloudRestoreProgressActivity.this, BackupRestoreEndActivity.class);
				// 復元完了レイアウトへの変更有無フラグ
				i.putExtra("LAYOUT_CHANGE", false);
				startActivity(i);
				finish();
			}
		} else {
			// A cancelled or failed restore stops the remaining ones, and this path does not clean
			// the tmp folder.
			finish();
		}
	}

	/**
	 * 復元Intent作成
	 */
	private void createRestoreIntent() {

		boolean isEleNoteRestore = getIntent().getBooleanExtra("is_elenote_restore", false);
		boolean isAgeDiaryRestore = getIntent().getBooleanExtra("is_agediary_restore", false);
		boolean isShukatsuRestore = getIntent().getBooleanExtra("is_shukatsu_restore", false);

		// Counting first sizes the array exactly, and filling with a running index then leaves no
		// null slots; with in-app off and the other two on, length is 2 and they sit at indexes 0
		// and 1.
		int restoreCount = 0;
		if (isEleNoteRestore) {
			restoreCount++;
		}
		if (isAgeDiaryRestore) {
			restoreCount++;
		}
		if (isShukatsuRestore) {
			restoreCount++;
		}

		// 復元Intentを必要分用意
		mRestoreIntents = new Intent[restoreCount];

		int restoreCurrentIndex = 0;
		if (isEleNoteRestore) {
			mRestoreIntents[restoreCurrentIndex] = new Intent(this, CloudRestoreFileActivity.class);
			restoreCurrentIndex++;
		}

		if (isAgeDiaryRestore) {
			mRestoreIntents[restoreCurrentIndex] = new Intent();
			// Explicit package and class name, so this launches an activity that lives in another
			// installed package.
			mRestoreIntents[restoreCurrentIndex].setClassName(TAG_AGEDIARY_PACKAGE, TAG_AGEDIARY_PACKAGE
					+ ".CloudRestoreFileActivity");
			restoreCurrentIndex++;
		}

		if (isShukatsuRestore) {
			mRestoreIntents[restoreCurrentIndex] = new Intent();
			mRestoreIntents[restoreCurrentIndex].setClassName(TAG_SHUKATSU_PACKAGE, TAG_SHUKATSU_PACKAGE
					+ ".CloudRestoreFileActivity");
			restoreCurrentIndex++;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back returns false without calling super, so the default back handling never starts and
		// the user cannot leave while restores are chained.
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

}
