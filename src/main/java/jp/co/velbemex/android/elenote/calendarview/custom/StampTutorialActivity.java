/*
 * Stamp tutorial shown once, on the first start of the month or week screen (pref
 * "stamp_frends_tutorial_showed"). The caller runs its refill check when this screen closes, so
 * the result is always RESULT_OK.
 */
package jp.co.velbemex.android.elenote.calendarview.custom;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

public class StampTutorialActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_stamp_tutorial);
        // Set up front so the caller sees OK even when the user backs out.
        setResult(RESULT_OK);
    }

    /**
     * 閉じるボタンをクリックした
     */
    public void onCloseButtonClicked(View view) {
        finish();
    }
}
