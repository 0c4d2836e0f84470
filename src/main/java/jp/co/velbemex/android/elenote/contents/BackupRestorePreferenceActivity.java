/*
 * Shows a list of backup and restore settings and, when a row is tapped, checks Google Play
 * services before opening the screen for that row. onCreate fills the list through PrefAdapter,
 * which pairs each title with the description at the same index, and sends item clicks to
 * doSetting with the row position. If Play services is not available, the platform error dialog is
 * shown instead and no screen opens.
 */
package jp.co.velbemex.android.elenote.contents;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import jp.co.velbemex.android.elenote.R;

public class BackupRestorePreferenceActivity extends Activity{
    private ListView prefListView;

    /**
     * These constants are row positions, so they must follow the order of the titles array: row 0
     * opens backup, row 1 the restore type selection, row 2 the account setting.
     */
    private final int BACKUP_SELECT = 0;
    private final int RESTORE_SELECT = 1;
    private final int BACKUP_ACCOUNT = 2;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.calendar_preference);
        prefListView = (ListView) findViewById(R.id.pref_list);
        
        // アイテムのタイトルと説明を取得
        String[] prefTitles = getResources().getStringArray(R.array.backup_pref_titles);
        // prefContents is read with the same index as prefTitles, so it needs at least as many
        // entries or getView throws ArrayIndexOutOfBoundsException.
        String[] prefContents = getResources().getStringArray(R.array.backup_pref_contents);
        PrefAdapter prefAdapter = new PrefAdapter(this, R.layout.preference_item_custom, prefTitles, prefContents);
        prefListView.setAdapter(prefAdapter);
        prefListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                doSetting(position);
            }
        });
    }

    public class PrefAdapter extends ArrayAdapter<String> {
        private final LayoutInflater inflater;
        private final String[] prefTitles;
        private final String[] prefContents;

        public PrefAdapter(Context context, int resource, String[] prefTitles, String[] prefContents) {
            // The row count comes from prefTitles alone, because only that array is handed to
            // ArrayAdapter.
            super(context, resource, prefTitles);
            inflater = LayoutInflater.from(context);
            this.prefTitles = prefTitles;
            this.prefContents = prefContents;
        }

        /**
         * A row is inflated only when no recycled view is passed in, and both texts are set on
         * every call so a reused row never keeps another row's text.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = inflater.inflate(R.layout.preference_item_custom, null);
            }
            TextView title = (TextView) view.findViewById(R.id.text1);
            title.setText(prefTitles[position]);
            TextView contents = (TextView) view.findViewById(R.id.text2);
            contents.setText(prefContents[position]);
            return view;
        }
    }

    private void doSetting(int position) {
        // The check runs before every choice, so all three rows, including the account setting,
        // are blocked while Play services is unavailable.
        int errorCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (errorCode != ConnectionResult.SUCCESS) {
            Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(errorCode, this, 0);
            errorDialog.show();
        } else {
            switch (position) {
            case BACKUP_SELECT:
                Intent intentBackup = new Intent(this, BackupActivity.class);
                startActivity(intentBackup);
                break;
            case RESTORE_SELECT:
                Intent intentRestore = new Intent(this, RestoreSelectTypeActivity.class);
                startActivity(intentRestore);
                break;
            case BACKUP_ACCOUNT:
                Intent intentAccount = new Intent(this, BackupAccountSettingActivity.class);
                startActivity(intentAccount);
                break;
            // Any position above 2 does nothing.
            default:
                break;
            }
        }
    }
}
