/*
 * Creates or edits one calendar group row in the Calendars table of the ContentDBHelper database.
 * In onCreate, an "_id" extra other than -1 whose row exists prefills the name and color and keeps
 * Delete visible; otherwise Delete is hidden. Save requires a non-empty name, then updates or
 * inserts the row and returns _id, displayName and color through setResult. It may also open
 * RegistrationToCalendarVIewActivity before finishing. Delete refuses when the content provider
 * reports one group or fewer; otherwise, after confirmation, it removes the group's Events rows
 * and then the group row. The id field is shared: it is set from the Intent in onCreate and
 * replaced by the new row id on insert.
 */
package jp.co.velbemex.android.elenote.calendar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.util.TimeZone;

import jp.co.velbemex.android.elenote.R;
import jp.co.velbemex.android.elenote.calendar.database.ContentDBHelper;
import jp.co.velbemex.android.elenote.calendar.view.ColorPicker;

/**
 * EditCalendarGroupActivity（カレンダーグループ画面）
 * 
 */
public class EditCalendarGroupActivity extends Activity {

    /**
     * Holds the activity itself, for use inside the anonymous listeners.
     */
    private Context context;
    /**
     * This is -1 for a new group and the row id when editing; after an insert it holds the newly
     * assigned id.
     */
    private int id;
    private EditText groupEdit;
    private Button colorButton;
    private Button saveButton;
    private Button deleteButton;
    private Button cancelButton;
    private ColorPicker colorPicker;
    /**
     * When the caller sets this boolean extra to true, a successful save continues to the
     * registration screen.
     */
    public static final String REGISTRATION_CALENDAR_VIEW_EXTRA_KEY = "is_registration_need";
    /**
     * This provider URI is used only to count groups before deleting. Reads and writes otherwise
     * go straight to the ContentDBHelper database.
     */
    private static final Uri TABLE_CALENDARS =
            Uri.parse("content://jp.co.velbemex.android.elenote.calendar/calendars");
    /**
     * Alpha byte 0xFF, so the default color is opaque. It is shown on the button until the picker
     * or a loaded row changes it.
     */
    private static final int DEFAULT_COLOR = 0xFF29349C;
    /**
     * Written into access_level on every save, for both insert and update.
     */
    private static final int DEFAULT_ACCESS_LEVEL = 700;

    /** 画面初期化イベント */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// タイトルのセット
		this.setTitle(R.string.setting_group_title);
		
		// レイアウトのセット
		setContentView(R.layout.edit_calendar_group);

		// This must be set before any listener fires, since they all use context for toasts,
		// helpers and intents.
		context = this;

    	colorButton = (Button)findViewById(R.id.colorButton);
    	saveButton = (Button)findViewById(R.id.saveButton);
    	cancelButton = (Button)findViewById(R.id.cancelButton);
    	deleteButton = (Button)findViewById(R.id.deleteButton);
        groupEdit = (EditText)findViewById(R.id.groupName);
        
        // The button starts with the default color, and the picker is built around this button.
        colorButton.setBackgroundColor(DEFAULT_COLOR);
        colorPicker = new ColorPicker(this, colorButton);
        
        // カラーピッカーボタン
        colorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                colorPicker.show();
            }
        });

        // 保存ボタン
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // If the name is empty or null, only a toast appears; nothing is written and the
                // screen stays open.
                if (TextUtils.isEmpty(groupEdit.getText())) {
                    Toast toast = Toast.makeText(context, R.string.group_no_name_alert, Toast.LENGTH_SHORT);
                    toast.show();
                } else {
                    ContentDBHelper helper = new ContentDBHelper(context);
                    SQLiteDatabase db = helper.getWritableDatabase();

                    ContentValues values = new ContentValues();
                    // The same text is stored as both name and displayName.
                    values.put("name", groupEdit.getText().toString());
                    values.put("displayName", groupEdit.getText().toString());
                    values.put("color", colorPicker.getCurrentColor());
                    values.put("access_level", DEFAULT_ACCESS_LEVEL);
                    // Stores the display name of the device's default time zone, not its ID.
                    values.put("timezone", TimeZone.getDefault().getDisplayName());

                    // Edit versus insert is decided again from the Intent's _id extra. In the edit
                    // case this equals the id field loaded in onCreate.
                    if (getIntent() != null && getIntent().getIntExtra("_id", -1) != -1) {
                        db.update("Calendars", values,  "_id="+id, null);
                    } else {
                        // The new row id is cast to int. A second update then copies it into url,
                        // so url equals _id for groups created here.
                        id = (int)db.insert("Calendars", null, values);
                        // urlに採番されたIDを設定
                        values = new ContentValues();
                        values.put("url", id);
                        db.update("Calendars", values,  "_id="+id, null);
                    }
                    // The caller receives the id, the name and the picker's current color.
                    Intent data = new Intent();
                    data.putExtra("_id", id);
                    data.putExtra("displayName", groupEdit.getText().toString());
                    data.putExtra("color", colorPicker.getCurrentColor());
                    db.close();
                    setResult(RESULT_OK, data);
                    // グループから補完ビューに遷移する場合
                    // is_registration_needはTrueが入ります。
                    if (getIntent().getBooleanExtra(REGISTRATION_CALENDAR_VIEW_EXTRA_KEY, false)) {
                        // The values are captured for the follow-on screen. isInsert is true when
                        // the Intent has no _id extra.
                        final int calendarGropu_id = id;
                        final String calendarGropu_displayName = groupEdit.getText().toString();
                        final int calendarGropu_color = colorPicker.getCurrentColor();
                        final boolean calendarGropu_isInsert = (getIntent() == null
                                || getIntent().getIntExtra("_id", -1) == -1) ? true : false;

                        Intent intent = new Intent(context, RegistrationToCalendarVIewActivity.class);
                        intent.putExtra("calendarGroup_id", calendarGropu_id);
                        intent.putExtra("calendarGroup_displayName", calendarGropu_displayName);
                        intent.putExtra("calendarGroup_color", calendarGropu_color);
                        intent.putExtra("calendarGroup_isInsert", calendarGropu_isInsert);
                        // The follow-on screen is started before finish, so it replaces this one.
                        startActivity(intent);
                    }
                    // Every save with a non-empty name ends the activity.
                    finish();
                }
            }
        });
		        
		// This runs synchronously in onCreate, after the save listener is registered, so the
		// prefill happens before any user input.
		Intent intent = getIntent();
        if (intent != null) {
            id = intent.getIntExtra("_id", -1);

            // flg stays true unless a matching row was found. Delete is therefore hidden for new
            // groups and for ids with no row.
            boolean flg = true;
            if (id != -1) {
                ContentDBHelper helper = new ContentDBHelper(context);
                SQLiteDatabase db = helper.getWritableDatabase();
                Cursor cursor = db.query("Calendars", null, "_id="+id, null, null, null, null);
                if (cursor != null) {
                    if (cursor.moveToNext()) {
                        // Both the button background and the picker take the stored color, so
                        // saving without changes keeps it.
                        groupEdit.setText(cursor.getString(cursor.getColumnIndex("displayName")));
                        colorButton.setBackgroundColor(cursor.getInt(cursor.getColumnIndex("color")));
                        colorPicker.setCurrentColor(cursor.getInt(cursor.getColumnIndex("color")));
                        flg = false;
                    }
                    cursor.close();
                }
                db.close();
            }
            if(flg) {
                deleteButton.setVisibility(View.GONE);
            }
        }

        // キャンセルボタン
	    cancelButton.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View view) {
	            finish();
	        }
	    });

	    // 削除ボタン
	    deleteButton.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View view) {
	            // managedQuery ties the cursor's lifecycle to the activity. The query counts every
	            // group through the provider.
	            Cursor cursor = managedQuery(TABLE_CALENDARS, new String[] { "_id", "displayName" },
	                    null, null, null);
	            // A null cursor falls through to the confirmation dialog.
	            if (cursor != null && cursor.getCount() <= 1) {
	                // 最後のグループは削除しない。
	                Toast toast = Toast.makeText(context, R.string.group_not_deleteMsg, Toast.LENGTH_SHORT);
	                toast.show();
	            } else {
	                // 警告のダイアログ
	                AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
	                alertDialog.setTitle(R.string.tag_calendar_group)
	                        .setMessage(R.string.deleteGroupMsg)
	                        .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
	                            // Runs only on OK. The group's events are deleted before the group
	                            // row, and the result carries delete=true.
	                            public void onClick(DialogInterface dialog, int which) {
	                               ContentDBHelper helper = new ContentDBHelper(context);
	                               SQLiteDatabase db = helper.getWritableDatabase();

	                               db.delete("Events", "calendar_id="+id, null);
	                               db.delete("Calendars", "_id="+id, null);

	                               Intent data = new Intent();
	                               data.putExtra("_id", id);
	                               data.putExtra("delete", true);
	                               db.close();
	                               setResult(RESULT_OK, data);
	                               finish();
	                            }
	                        })
	                        .setNegativeButton(R.string.cancel, null)
	                .show();
	            }
	        }
	    });
	}

}
