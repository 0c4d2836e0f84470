/*
 * Settings screen with two editable rows, a mail account string and a keyword. Both are kept in
 * the app's shared preferences and cached in preAccount and preWord. Row titles and summaries come
 * from two string arrays, and PrefAdapter renders them. A row tap opens a dialog prefilled from
 * the cache. On OK the new value is saved, "allDelete" is reset to 0 and every row of the
 * "mail_datas" table is deleted. At creation an empty keyword is replaced with a default before
 * the cache is filled.
 */
package jp.co.velbemex.android.elenote.contents;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import jp.co.velbemex.android.elenote.R;
import jp.co.velbemex.android.elenote.contents.database.ContentDBHelper;
import jp.co.velbemex.android.elenote.util.EleNotePackageUtil;

public class MailPreferenceActivity extends Activity {

    private static final String KEYWORD_KEY = "KEYWORD_KEY";
    private static final String GOOGLE_ACCOUNT_KEY = "GOOGLE_ACCOUNT_KEY";

    private static final String VELBEMEX = "elcmail";
    private ListView prefListView;
    private SharedPreferences settings;
    /**
     * Shared by onCreate and both dialog handlers; each handler takes a fresh editor from settings
     * before writing.
     */
    private SharedPreferences.Editor editor;
    private String preWord;
    private String preAccount;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.calendar_preference);
        prefListView = (ListView) findViewById(R.id.pref_list);

        settings = EleNotePackageUtil.getEleNotePreference(this);
        editor = settings.edit();

        // An absent or empty keyword becomes "elcmail". The commit runs even when nothing was put,
        // which is harmless.
        if (settings.getString(KEYWORD_KEY, "").equals(""))
            editor.putString(KEYWORD_KEY, VELBEMEX);
        editor.commit();
        editor = settings.edit();
        // Read after the commit, so on first launch the cache holds the default rather than an
        // empty string.
        preWord = settings.getString(KEYWORD_KEY, "");
        preAccount = settings.getString(GOOGLE_ACCOUNT_KEY, "");
        editor.commit();
        String[] prefTitles = getResources().getStringArray(
                R.array.mail_pref_titles);
        String[] prefContents = getResources().getStringArray(
                R.array.mail_pref_contents);

        PrefAdapter prefAdapter = new PrefAdapter(this,
                R.layout.preference_item_custom, prefTitles, prefContents);

        prefListView.setAdapter(prefAdapter);

        prefListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                doSetting(position);
            }
        });

    }

    /**
     * The position is the list row index, so the order of the title and content arrays must match
     * these cases. Any position other than 0 or 1 does nothing.
     */
    private void doSetting(int which) {
        switch (which) {
        case 0:
            final EditText edtInput1 = new EditText(this);
            edtInput1.setText(preAccount);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.mailad)
                    .setView(edtInput1)
                    .setPositiveButton(R.string.OK,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int whichButton) {

                                    editor = settings.edit();
                                    editor.putString(GOOGLE_ACCOUNT_KEY, edtInput1.getText().toString());
                                    // Changing the account also clears the stored mail rows and
                                    // resets this counter, so data fetched under the old setting
                                    // is dropped.
                                    editor.putLong("allDelete", 0);
                                    ContentDBHelper dbHelper = new ContentDBHelper(
                                            MailPreferenceActivity.this);
                                    SQLiteDatabase db = dbHelper.getWritableDatabase();
                                    // A null where-clause deletes every row in the table.
                                    db.delete("mail_datas", null, null);
                                    db.close();
                                    // The preference commit comes after the table is cleared, so
                                    // if opening or clearing the database throws, the new value is
                                    // not saved.
                                    editor.commit();
                                    // Updating the cache lets the dialog reopen with the new text
                                    // without rereading preferences.
                                    preAccount = edtInput1.getText().toString();
                                }
                            })
                    .setNegativeButton(R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                // Cancel only dismisses the dialog; nothing is saved and the table
                                // is left as it was.
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            }).show();
            break;

        case 1:
            final EditText edtInput = new EditText(this);
            edtInput.setText(preWord);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.keytest)
                    .setView(edtInput)
                    .setPositiveButton(R.string.OK,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int whichButton) {

                                	editor = settings.edit();
                                    // An empty entry is saved as an empty string, but the next
                                    // onCreate replaces it with the default keyword.
                                    editor.putString(KEYWORD_KEY, edtInput.getText().toString());
                                    editor.putLong("allDelete", 0);
                                    ContentDBHelper dbHelper = new ContentDBHelper(
                                            MailPreferenceActivity.this);
                                    SQLiteDatabase db = dbHelper.getWritableDatabase();
                                    db.delete("mail_datas", null, null);
                                    db.close();
                                    editor.commit();
                                    preWord = edtInput.getText().toString();
                                }
                            })
                    .setNegativeButton(R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            }).show();
            break;

        default:
            break;
        }

    }

    /**
     * Renders each row as a title and summary pair taken from two parallel arrays at the same
     * index.
     */
    public class PrefAdapter extends ArrayAdapter<String> {

        private final LayoutInflater inflater;
        private final String[] prefTitles;
        private final String[] prefContents;

        public PrefAdapter(Context context, int resource, String[] titles, String[] contents) {
            // Only the titles go to ArrayAdapter, so the row count equals the titles length. The
            // contents array must be at least that long or getView goes out of bounds.
            super(context, resource, titles);

            this.inflater = LayoutInflater.from(context);
            this.prefTitles = titles;
            this.prefContents = contents;

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View layout = convertView;
            // A recycled row is reused, and both text views are overwritten on every call, so no
            // stale text remains.
            if (layout == null) {
                layout = this.inflater.inflate(R.layout.preference_item_custom, null);
            }

            TextView title = (TextView) layout.findViewById(R.id.text1);
            title.setText(prefTitles[position]);

            TextView content = (TextView) layout.findViewById(R.id.text2);
            content.setText(prefContents[position]);
            return layout;
        }
    }
}
