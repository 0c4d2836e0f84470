/*
 * Builds the modal alert shown when a backup or restore fails. An error id picks the string
 * resource for the message, and the staging tmp folder is wiped as the dialog is built. Its single
 * button closes the calling activity.
 */
package jp.co.velbemex.android.elenote.contents.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import jp.co.velbemex.android.elenote.R;

public class BackupErrorDialogCreater {

    /** ログ */
	private static final String TAG = "BackupErrorDialogCreater";

	// バックアップダイアログのエラーID
	public static final int ERROR_ID_NETWORK_NOTHING = 1;
	public static final int ERROR_ID_FAILED_DRIVE_UPLOAD = 2;
	public static final int ERROR_ID_DRIVE_STORAGE_MAX = 3;
	public static final int ERROR_ID_TMP_STORAGE_MAX = 4;
	public static final int ERROR_ID_RESTORE_OTHER = 5;
	public static final int ERROR_ID_RESTORE_DRIVE = 6;

	static public Dialog onCreateDialog(final Activity activity, final int id) {
		// Wiping the tmp folder here means any partly extracted or staged backup is already gone
		// by the time the user sees the error.
		BackupFileManager.cleanTmpFolder();
		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		    builder.setTitle(R.string.app_name);
		    builder.setMessage(getErrorMessage(id));
		    // Because the dialog is not cancelable, back-press cannot dismiss it; the OK button is
		    // the only way out, and it ends the activity.
		    builder.setCancelable(false);
		    builder.setNeutralButton(R.string.OK, new android.content.DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					activity.finish();
				}
			});
		return builder.create();
	}

	private static int getErrorMessage(final int id) {

		// Ids outside 1 to 6 fall through the switch and return 0.
		int ret = 0;

		switch(id) {
		case ERROR_ID_NETWORK_NOTHING:
			ret = R.string.backup_error_msg_network;
			break;
		case ERROR_ID_FAILED_DRIVE_UPLOAD:
			ret = R.string.backup_error_failed_drive_upload;
			break;
		case ERROR_ID_DRIVE_STORAGE_MAX:
			ret = R.string.backup_error_drive_storage_max;
			break;
		case ERROR_ID_TMP_STORAGE_MAX:
			ret = R.string.backup_error_tmp_storage_max;
			break;
		case ERROR_ID_RESTORE_OTHER:
			ret = R.string.restore_error_other;
			break;
		case ERROR_ID_RESTORE_DRIVE:
			ret = R.string.restore_error_failed_drive;
			break;
		}
		return ret;
	}

}
