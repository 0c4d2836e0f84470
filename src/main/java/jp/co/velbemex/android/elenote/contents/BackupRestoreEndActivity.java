/*
 * Shows the completion screen for a backup or restore, choosing the layout from the LAYOUT_CHANGE
 * extra. In backup mode it also displays the backup file name passed in the intent. The close
 * button in either layout only finishes the activity.
 */
package jp.co.velbemex.android.elenote.contents;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.Locale;

import jp.co.velbemex.android.elenote.R;

/**
 * バックアップ／リストア終了クラス
 * バックアップ
 * １．バックアップ終了ボタン
 * 　　ダイアログを閉じる
 *
 * リストア
 * １．リストア終了ボタン
 * 　　リストア終了
 */
public class BackupRestoreEndActivity extends Activity {

    /* Intentデータ取得定義 */
    private Context mContext;
    private final String layoutChange = "LAYOUT_CHANGE";
    private final String backupFileName = "BACKUP_FILE_NAME";
    private Button closeButton;
    /* バックアップファイル名保存変数 */
    private String mBackupFileName = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;

        Intent intent = getIntent();
        /* バックアップ画面からの遷移か判別 */
        if (intent.getBooleanExtra(this.layoutChange, true)) {
            // A missing file name leaves this null, and the string concatenation below then shows
            // the text "null".
            this.mBackupFileName = intent.getStringExtra(backupFileName);

            makeBackupLayout();
        } else {
            makeRestoreLayout();
        }
    }

    /**
     * バックアップレイアウト実行
     * 　１．バックアップ終了
     */
    private void makeBackupLayout() {
        this.setTitle(R.string.backup_end_title);
        setContentView(R.layout.bk_backup_end);

        TextView backupFileNamePlain = (TextView) findViewById(R.id.backup_file_name_end);
        // Locale.JAPAN is ja_JP, and equals needs an exact match. A default of ja_JP wraps the
        // name in the two escaped bracket characters, while plain ja or en_US, for example, gets
        // double quotes.
        if (Locale.JAPAN.equals(Locale.getDefault())) {
            backupFileNamePlain.setText(
                    "\u3010" + this.mBackupFileName + "\u3011");
        } else {
            backupFileNamePlain.setText("\"" + this.mBackupFileName + "\"");
        }

        /* バックアップクローズボタン */
        closeButton = (Button) findViewById(R.id.backupEnd);
        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Closing only finishes this activity, and no result is set for the caller.
                finish();
            }
        });
    }

    /**
     * リストアレイアウト実行
     * 　１．リストア終了
     */
    private void makeRestoreLayout() {
        this.setTitle(R.string.restore_end_title);
        setContentView(R.layout.bk_restore_end);

        /* リストアクローズボタン */
        closeButton = (Button) findViewById(R.id.restoreEnd);
        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }
}
