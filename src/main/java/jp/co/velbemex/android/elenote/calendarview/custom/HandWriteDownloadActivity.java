/*
 * Opens the separate handwriting memo app when it is installed, and otherwise shows this screen,
 * which links to the store entry for that app. The static entry point checks whether the explicit
 * component resolves through PackageManager and then takes one of those two paths. The download
 * button works the same way as the store buttons elsewhere: it opens a market URI and shows a
 * toast when nothing can handle it.
 */
package jp.co.velbemex.android.elenote.calendarview.custom;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Toast;

import java.util.List;

public class HandWriteDownloadActivity extends ActionBarActivity {
    /**
     * Static, so any activity can call it; the result of the memo app goes back to the caller's
     * onActivityResult under request code 2. The memo app counts as installed only when
     * queryIntentActivities returns at least one match for the explicit class name; a null or
     * empty list leads to the download screen.
     */
    public static void startHandWriteActivity (Activity context) {
        PackageManager pm = context.getPackageManager();
        Intent handWriteIntent;
        boolean isPackageExist;
        //手書きメモアプリインストール済チェック
        isPackageExist = false;
        handWriteIntent = new Intent();
        handWriteIntent.setClassName("jp.co.velbemex.android.elenote.handwrite", "jp.co.velbemex.android.elenote.handwrite.TegakiMemoActivity");
        List<ResolveInfo> list = pm.queryIntentActivities(handWriteIntent, 0);
        if(list != null && list.size() > 0) isPackageExist = true;

        if(isPackageExist){
            //手書きメモアプリを呼ぶ
            handWriteIntent = new Intent();
            handWriteIntent.setClassName("jp.co.velbemex.android.elenote.handwrite", "jp.co.velbemex.android.elenote.handwrite.TegakiMemoActivity");
            context.startActivityForResult(handWriteIntent, 2);
        }
        if(!isPackageExist){

            Intent intent = new Intent(context, HandWriteDownloadActivity.class);
            // This is a plain startActivity, so no result comes back from the download screen.
            context.startActivity(intent);
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hand_write_download);
    }
    public void onDownloadButtonClicked(View view) {
        // Needs a store app to handle the market scheme; with none, startActivity throws, so a short
        // message is shown instead.
        Uri uri = Uri.parse("market://details?id=jp.co.velbemex.android.elenote.handwrite");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "No app is available to open the store.", Toast.LENGTH_SHORT).show();
        }
    }
}
