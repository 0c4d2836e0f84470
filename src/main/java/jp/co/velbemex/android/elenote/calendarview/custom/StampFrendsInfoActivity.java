/*
 * Shown when the external stamp app is not installed. It offers a close button that finishes this
 * screen and a download button that opens the stored market URI.
 */
package jp.co.velbemex.android.elenote.calendarview.custom;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Toast;

public class StampFrendsInfoActivity extends ActionBarActivity {

    public static String STAMP_FRENDS_DOWNLOAD_URI = "market://details?id=jp.co.velbemex.android.stampfriends";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stamp_frends_info);
    }

    /**
     * 閉じるボタンをクリックした
     */
    public void onCloseButtonClicked(View view) {
        finish();
    }

    /**
     * ダウンロードはこちらより
     */
    public void onDownloadButtonClicked(View view) {
        // ACTION_VIEW leaves it to the system to choose which app handles this URI.
        Uri uri = Uri.parse(STAMP_FRENDS_DOWNLOAD_URI);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "No app is available to open the store.", Toast.LENGTH_SHORT).show();
        }
    }



}
