/*
 * Shows the end-of-backup screen. It reads the saved zip path and a backup type from the launching
 * intent, shows the file name without its extension, and wires a close button that finishes the
 * activity. For backup type 1 it hides the heading views, replaces the name with a prompt, and
 * turns the mail button into a share action that sends the zip as an attachment. For any other
 * type the mail button is hidden. A helper builds a Drive client from a credential.
 */
package jp.co.velbemex.android.elenote.contents;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;

import java.io.File;

import jp.co.velbemex.android.elenote.R;
import jp.co.velbemex.android.elenote.util.LogWriter;

/*
 * バックアップ完了画面
 */
public class CloudBackupEndActivity extends Activity {
	
	private static final String TAG = "CloudBackupEndActivity";
	private static Drive service;
	private static GoogleAccountCredential credential;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setTitle(R.string.backup_end_title);
        this.setContentView(R.layout.bk_cloud_backup_end);
        
        final String savedZipFilePath = this.getIntent().getStringExtra("saved_zip_file_path");
        // A missing extra defaults to 1, which selects the mail-sharing layout below.
        final int backupType = this.getIntent().getIntExtra("backup_type", 1);
        File savedZipPath = new File(savedZipFilePath);
        final TextView savedFilePathTv = (TextView)findViewById(R.id.backup_file_name_end);
        // Keeps the text up to the last dot, so "notes.v2.zip" shows as "notes.v2"; for type 1
        // this text is replaced by the later setText.
        savedFilePathTv.setText(savedZipPath.getName().substring(0, savedZipPath.getName().lastIndexOf(".")));
        
        Button closeButton = (Button)findViewById(R.id.backupEnd);
        closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CloudBackupEndActivity.this.finish();
			}
		});
        
        Button mailButton = (Button)findViewById(R.id.mailOpenBtn);
        if(backupType == 1) {
        	View backupMsgHead = findViewById(R.id.backup_msg_head);
        	View backupEnd = findViewById(R.id.backup_end);
        	// Both views are GONE rather than INVISIBLE, so they take no layout space.
        	backupMsgHead.setVisibility(View.GONE);
        	backupEnd.setVisibility(View.GONE);
        	savedFilePathTv.setText(R.string.cloud_backup_end_open_mail);
        	mailButton.setOnClickListener(new View.OnClickListener() {
        		@Override
        		public void onClick(View v) {
        			LogWriter.d(TAG, "backupFilePath=" + savedZipFilePath);
        			Intent intent=new Intent();
        			intent.setAction(Intent.ACTION_SEND);
        			// Lets the receiving app read the attached file Uri.
        			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        			intent.putExtra(Intent.EXTRA_SUBJECT, CloudBackupEndActivity.this.getString(R.string.backup_mail_title));
        			intent.putExtra(Intent.EXTRA_TEXT, CloudBackupEndActivity.this.getString(R.string.backup_mail_detail));
        			intent.putExtra(Intent.EXTRA_EMAIL, "");
        			intent.setType("application/vnd.velbemex.schedulest");
        			intent.putExtra(Intent.EXTRA_STREAM, android.net.Uri.fromFile(new File(savedZipFilePath)));
        			startActivity(intent);
        			// Finishing right after the send intent keeps this screen off the back stack.
        			CloudBackupEndActivity.this.finish();
        		}
        	});
        } else {
        	mailButton.setVisibility(View.GONE);
        }
    }

	/**
	 * Build and returns a Drive service object authorized with the Google
	 * Accounts.
	 * 
	 * @return Drive service object that is ready to make requests.
	 */
	private Drive getDriveService(GoogleAccountCredential credential) {
		// Uses the Android-compatible HTTP transport and Gson for JSON, with every request
		// authorized by the given credential.
		return new Drive.Builder(AndroidHttp.newCompatibleTransport(),
				new GsonFactory(), credential).build();
	}
}
