/*
 * Lists the calendar views stored in the CalendarViews table for the current save_location
 * preference, with a fixed "add new" row as the list header at position 0. Tapping the header
 * opens EditCalendarViewActivity with no id to create a view, unless 10 views already exist.
 * Tapping a row, or choosing Edit from its long-press menu, passes that row's _id instead. Delete
 * asks for confirmation and then removes the view's rows from CalendarsWithView and CalendarViews,
 * but refuses when the view is the currently selected one or the only one in its save location.
 * The database and cursor opened in onCreate are shared by every handler, requeried after edits
 * and deletions, and closed in onDestroy, while the static counter opens and closes its own
 * connection.
 */
package jp.co.velbemex.android.elenote.calendar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import jp.co.velbemex.android.elenote.R;
import jp.co.velbemex.android.elenote.calendar.database.ContentDBHelper;
import jp.co.velbemex.android.elenote.util.EleNotePackageUtil;

/**
 * カレンダー・ビューの設定一覧画面。
 */
public class SettingCalendarViewActivity extends Activity {

    /** アクティブなカレンダー・ビューの表示キー名 */
    private static final String CURRENT_CALENDAR_VIEW = "current_calendar_view";

    /**
     * カレンダー・ビュー作成数の上限値。
     */
    public static final int CALENDAR_VIEW_SETTING_LIMIT_COUNT = 10;

    /** DBヘルパー */
    private ContentDBHelper dbHelper;

    /** DB */
    private SQLiteDatabase db;

    /** DBのカーソル */
    private Cursor cursor;
    
    /**
     * Preferences read for save_location and for the id of the currently selected view.
     */
    private SharedPreferences settings;
    
    /**
     * Filters every CalendarViews query; it is read once in onCreate with "google" as the default,
     * so a later preference change is not picked up until the activity is recreated.
     */
    private String save_location;
    
    

    private SimpleCursorAdapter adapter;
    // view
    private ListView selectList;
    /**
     * The header takes list position 0, so cursor row n is shown at list position n + 1.
     */
    private LinearLayout headerLayout;

    

    /** {@inheritDoc} */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setTitle(R.string.view_setting_title);

        setContentView(R.layout.select_list);

        selectList = (ListView) findViewById(R.id.selectList);

        headerLayout = new LinearLayout(this);
        ImageView image = new ImageView(this);
        image.setImageResource(R.drawable.ic_input_add);
        headerLayout.addView(image);

        TextView addText = new TextView(this);
        addText.setText(getString(R.string.add_new));
        addText.setTextColor(Color.BLACK);
        addText.setTextSize(20);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Minimum height of 65 scaled pixels; for example, a scaledDensity of 2.0 gives 130 px.
        addText.setMinHeight((int) ((65 * metrics.scaledDensity)));
        addText.setTextAppearance(this, android.R.attr.textAppearanceLarge);
        addText.setGravity(Gravity.CENTER_VERTICAL);

        headerLayout.addView(addText);
        headerLayout.setGravity(Gravity.CENTER_VERTICAL);

        selectList.addHeaderView(headerLayout);

        //DBの作成
        dbHelper = new ContentDBHelper(this);
        // Stays open for the activity's lifetime because the click, menu and dialog handlers all
        // use it; it is closed in onDestroy.
        db = dbHelper.getWritableDatabase();
        settings = EleNotePackageUtil.getEleNotePreference(this);
        save_location = settings.getString("save_location", "google");

        // Kept as a field because the adapter reads it and handlers call requery on it to refresh
        // the list.
        cursor = db.query("CalendarViews", new String[] {
                "_id", "calendar_name",
        }, "save_location='" + save_location + "'", null, null, null, null);
        
        

        // SimpleCursorAdapter needs the _id column, which is why the query selects it alongside
        // calendar_name.
        adapter = new SimpleCursorAdapter(this, R.layout.simple_list_item_1, cursor,
                new String[] {
                    "calendar_name",
                }, new int[] {
                    R.id.text1
                });

        selectList.setAdapter(adapter);

        selectList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // カレンダー・ビュー編集画面に遷移
                Intent intent = new Intent(SettingCalendarViewActivity.this,
                        EditCalendarViewActivity.class);

                int index = position;

                // 新規
                if (index == 0 && cursor.getCount() >= CALENDAR_VIEW_SETTING_LIMIT_COUNT) {
                    Toast toast = Toast.makeText(SettingCalendarViewActivity.this,
                            R.string.alert_not_create_view, Toast.LENGTH_SHORT);
                    toast.show();
                } else {
                    // 編集
                    if (index != 0) {
                        // Undoes the header offset: list position 3 maps to cursor row 2.
                        cursor.moveToPosition(index - 1);
                        intent.putExtra("calendar_id", cursor.getInt(cursor.getColumnIndex(
                                "_id")));
                    }

                    // Request code 1 is the one onActivityResult checks before requerying.
                    startActivityForResult(intent, 1);
                }
            }
        });
        
        
        // Long-press menus are enabled for every list item, including the header.
        this.registerForContextMenu(this.selectList);

    }
    //コンテキストメニューを作成する。
    @Override
    public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        // リストから長押しした位置を取得
        int index = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
        // ヘッダーが表示されていない場合はindexを1つずらす
        if (headerLayout != null && selectList.indexOfChild(headerLayout) != -1) {
        } else {
            // When headerLayout is not among the list's current child views, the position is
            // bumped by one, so position 0 then also passes the check below.
            index++;
        }
        //新規は渡されない
        if (index > 0) {
            // Item ids 1 and 2 are the cases handled in onContextItemSelected.
            menu.setHeaderTitle(R.string.ContextMenuTitle);
            menu.add(Menu.NONE, 1, Menu.NONE, R.string.ContextMenuEdit);
            menu.add(Menu.NONE, 2, Menu.NONE, R.string.delete);
            super.onCreateContextMenu(menu, v, menuInfo);
        }
        
    }
    //コンテキストメニュータップ時の動作を定義する。
    @Override
    public final boolean onContextItemSelected(MenuItem item) {

        // リストから長押しした位置を取得
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        
        // Raw list position, not adjusted as in onCreateContextMenu; 0 is treated as the header,
        // which opens the editor without an id.
        int index = info.position;

        switch (item.getItemId()) {
        
            // 編集
            case 1: 
                Intent intent = new Intent(this,EditCalendarViewActivity.class);
                    
                    if (index != 0) {
                        cursor.moveToPosition(index - 1);
                        intent.putExtra("calendar_id", cursor.getInt(cursor.getColumnIndex(
                                "_id")));
                    }

                    startActivityForResult(intent, 1);
                   break;
                    
                    
                
            //削除
            case 2:
            	//選んだセル
            	if(index!=0){
            	// Positions the shared cursor on the long-pressed row, using the same minus-one
            	// header offset.
            	cursor.moveToPosition(index - 1);
            	}
            	//新規は渡されない
            	if(index!=0){
            		// Captured in a final local so the dialog listener can use it later, after the
            		// cursor may have moved or been requeried.
            		final int viewId = cursor.getInt(cursor.getColumnIndex("_id"));
            		// Separate cursor counting every view in the same save location, used to block
            		// deleting the last one.
            		Cursor vcursor = db.query("CalendarViews",
                            null, "save_location='" + save_location + "'", null, null, null, null);
                                           
            		//選択中のカレンダービューか調べる
            		if(settings.getInt(CURRENT_CALENDAR_VIEW,0)==cursor.getInt(cursor.getColumnIndex("_id"))){
            			Toast toast = Toast.makeText(this,
              		              R.string.selected_view_not_deleteMsg, Toast.LENGTH_SHORT);
                        toast.show();
            		}else if((vcursor!=null)&&(vcursor.getCount()<=1)){
            		Toast toast = Toast.makeText(this,
              		              R.string.group_not_deleteMsg, Toast.LENGTH_SHORT);
                        toast.show();
            		}else{
            		new AlertDialog.Builder(this).
                            setTitle(R.string.delete).
                            setMessage(R.string.DeleteMessage).
                            setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                    // Link rows for the view are removed before the view row
                                    // itself.
                                    db.delete("CalendarsWithView",
                                            "view_id" + "=="
                                            + viewId, null);

                                    db.delete("CalendarViews",
                                            "_id" + "=="
                                            + viewId,
                                            null);
                                    

                                    // Refreshes the shared cursor so the adapter drops the deleted
                                    // row.
                                    cursor.requery();

                                    dialog.dismiss();
                                }
                            }).
                            setNegativeButton(R.string.cancel, null).
                            create().
                            show();
            		}
            		// Closed on every branch; the dialog listener uses only viewId, so it does not
            		// need this cursor.
            		if (vcursor != null) {
            			vcursor.close();
            		}
            	}
            	
            break;
            
        default:
            break;
        }
        // Both handled cases fall through to the superclass, and its result is returned.
        return super.onContextItemSelected(item);
    }

    /** {@inheritDoc} */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // The cursor is closed before the database it came from.
        cursor.close();
        db.close();
    }

    /** {@inheritDoc} */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK from the editor reloads the list; a cancelled edit leaves it unchanged.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            cursor.requery();
        }
    }

    /**
     * 現在のカレンダー・ビュー設定数を取得する。
     * @param context コンテキスト
     * @return カレンダー・ビュー設定数。エラー時はマイナス値を返す。
     */
    public static int getCurrentCalendarViewCounts(Context context) {

        // Declared outside the try block so that the finally block can close whatever was opened.
        ContentDBHelper dbHelper = null;
        SQLiteDatabase db = null;
        Cursor cursor = null;

        // Works independently of any activity instance, with its own helper, connection and
        // preference read.
        try {
            dbHelper = new ContentDBHelper(context);
            db = dbHelper.getWritableDatabase();
            SharedPreferences settings = EleNotePackageUtil.getEleNotePreference(context);
            String save_location = settings.getString("save_location","google");

            // 現在のカレンダー・ビュー設定を取得する
            cursor = db.query("CalendarViews", new String[] {
                    "_id", "calendar_name",
            }, "save_location='" + save_location + "'", null, null, null, null);

            // 現在のカレンダー・ビュー設定数を返す
            return cursor.getCount();

        } catch (RuntimeException e) {
            // A RuntimeException is printed, and the method then falls through to return -1.
            e.printStackTrace();
        } finally {
            // The finally block runs after the count has been evaluated, so closing here does not
            // affect the returned value.
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        // A negative value is returned only when the query failed.
        return -1;
    }
}
