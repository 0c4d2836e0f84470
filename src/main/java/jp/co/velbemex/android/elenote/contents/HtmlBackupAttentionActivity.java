/*
 * Shows a bundled HTML notice page in a full-screen window before a backup runs, then hands off to
 * the backup progress screen or closes. The page is chosen from four assets by two tests: whether
 * the default locale is exactly Japan, and whether the "backup_type" extra is 1. Execute copies
 * the launching intent's backup flags, type and file name into a new intent for
 * CloudBackupProgressActivity and finishes. Cancel only finishes.
 */
package jp.co.velbemex.android.elenote.contents;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;

import java.util.Locale;

import jp.co.velbemex.android.elenote.R;

/**
 * 
 * バックアップ注意事項画面
 * 
 */
public class HtmlBackupAttentionActivity extends Activity {
    private static final String TAG = HtmlBackupAttentionActivity.class
            .getSimpleName();

    /**
     * Extra keys shared with the progress screen; the same strings are read from the incoming
     * intent and written to the outgoing one, so both screens must agree on them.
     */
    private final String backupElenote = "BACKUP_ELENOTE";
    private final String backupShukatsu = "BACKUP_SHUKATSU";
    private final String TAG_BACKUP_AGEDIARY = "BACKUP_AGEDIARY";
    private final String backupFileName = "BACKUP_FILE_NAME";

    private String mBackupFileName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once at creation; the execute handler reads the extra from the intent again instead
        // of this field.
        mBackupFileName = getIntent().getStringExtra(backupFileName);
        setContentView(R.layout.bk_backup_html_attention);
        getWindow().setLayout(WindowManager.LayoutParams.FILL_PARENT,
                WindowManager.LayoutParams.FILL_PARENT);
        setTitle(R.string.backup_attention_title);

        WebView webView = (WebView) findViewById(R.id.webView1);
        // 1: mail backup, otherwise Google Drive backup
        int backupType = getIntent().getIntExtra("backup_type", 1);
        // Locale.equals needs language and country to match, so a default of plain Japanese with
        // no country, or Japanese with another country, gets the non-Japanese pages.
        if ((Locale.JAPAN).equals(Locale.getDefault())) {
            if (backupType == 1) {
                webView.loadUrl("file:///android_asset/backup_mailjp.html");
            } else {
                // Google Drive Backup
                webView.loadUrl("file:///android_asset/backup_googledrivejp.html");
            }
        } else {
            if (backupType == 1) {
                webView.loadUrl("file:///android_asset/backup_mail.html");
            } else {
                // Google Drive Backup
                webView.loadUrl("file:///android_asset/backup_googledrive.html");
            }
        }

        Button executeButton = (Button) findViewById(R.id.backupExecute);
        executeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent intent = new Intent(HtmlBackupAttentionActivity.this,
                        CloudBackupProgressActivity.class);
                // Uses the same default of 1, so the progress screen always gets an explicit type
                // even when this screen was started without one.
                intent.putExtra("backup_type", getIntent()
                        .getIntExtra("backup_type", 1));

                // Missing flags are forwarded as an explicit false rather than left absent.
                intent.putExtra(backupElenote, getIntent().getBooleanExtra(
                        backupElenote, false));
                intent.putExtra(backupShukatsu, getIntent().getBooleanExtra(
                        backupShukatsu, false));
                intent.putExtra(TAG_BACKUP_AGEDIARY, getIntent()
                        .getBooleanExtra(TAG_BACKUP_AGEDIARY, false));
                // If the launching intent had no file name, the string read here is null and null
                // is what gets stored.
                intent.putExtra(backupFileName, getIntent().getStringExtra(
                        backupFileName));
                HtmlBackupAttentionActivity.this.startActivity(intent);
                // Finishing here takes this notice off the back stack, so backing out of the
                // progress screen does not return to it.
                HtmlBackupAttentionActivity.this.finish();
            }
        });

        Button cancelButton = (Button) findViewById(R.id.backupExecuteCancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                HtmlBackupAttentionActivity.this.finish();
            }
        });
    }

}
