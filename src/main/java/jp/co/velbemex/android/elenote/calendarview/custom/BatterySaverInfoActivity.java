/*
 * Shows an information screen with two buttons wired from the layout: one closes the screen, and
 * the other opens a store listing through the market URI held in the public static field. Neither
 * button changes any state shared with other screens.
 */
package jp.co.velbemex.android.elenote.calendarview.custom;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Toast;

public class BatterySaverInfoActivity extends ActionBarActivity {
    /**
     * This field is public, static and not final, so any code can replace the target before the
     * download button is pressed.
     */
    public static String STAMP_FRENDS_DOWNLOAD_URI = "market://details?id=jp.co.velbemex.android.batterysaver";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_battery_saver_info);
    }

    /**
     * Only finishes this activity and passes no result back to the activity that started it.
     */
    public void onCloseButtonClicked(View view) {
        finish();
    }
    public void onDownloadButtonClicked(View view) {
        // The market scheme URI needs a store app that handles it; with none installed,
        // startActivity throws, so a short message is shown instead.
        Uri uri = Uri.parse(STAMP_FRENDS_DOWNLOAD_URI);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "No app is available to open the store.", Toast.LENGTH_SHORT).show();
        }
    }
}
