/*
 * Shows the calendar views saved for the current save location as a checkable list, and records
 * which of them one calendar group is linked to. onCreate reads the group's id, name, color and
 * insert flag from the intent. It loads the group's existing links from CalendarsWithView into
 * calendarViewsIdMap, then builds one CalendarViewsData per CalendarViews row with a starting
 * check state. Row taps flip an item's check and redraw it through CalendarViewsAdapter. The OK
 * button compares each item's current check with the map and deletes or inserts only the changed
 * CalendarsWithView rows before finishing. The list's cursor and database stay open until
 * onDestroy.
 */
package jp.co.velbemex.android.elenote.calendar;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.co.velbemex.android.elenote.R;
import jp.co.velbemex.android.elenote.calendar.database.ContentDBHelper;
import jp.co.velbemex.android.elenote.util.EleNotePackageUtil;
import jp.co.velbemex.android.elenote.util.LogWriter;

/**
 * カレンダーグループを登録するカレンダービューを選択するアクティビティ
 */
public class RegistrationToCalendarVIewActivity extends Activity {
    /**
     * Log tag passed to LogWriter.
     */
    private static final String TAG = RegistrationToCalendarVIewActivity.class.getSimpleName();

    /**
     * Intent extra keys that onCreate reads to identify the calendar group, its label and color,
     * and whether the group is newly created.
     */
    public static final String CALENDAR_GROUP_ID_KEY = "calendarGroup_id";
    public static final String CALENDAR_GROUP_DISPLAY_NAME_KEY = "calendarGroup_displayName";
    public static final String CALENDAR_GROUP_COLOR_KEY = "calendarGroup_color";
    public static final String CALENDAR_GROUP_IS_INSERT_KEY = "calendarGroup_isInsert";

    /**
     * Helper, cursor and database used for the list; they stay open for the activity's life and
     * are closed in onDestroy, while the link query and the OK handler use their own local
     * instances.
     */
    private ContentDBHelper dbHelper;
    private Cursor cursor;
    private SQLiteDatabase db;

    private Context context;

    private SharedPreferences settings;
    /**
     * Read from preferences with "google" as the default; it picks the provider URI and the header
     * text, and it filters both table queries.
     */
    private String save_location;

    private int calendarGroup_id;
    private String calendarGroup_displayName;
    private int calendarGroup_color;
    /**
     * When true, every view starts checked in the list.
     */
    private boolean calendarGroup_isInsert;

    private ListView selectList;
    private CalendarViewsAdapter adapter;
    private LinearLayout headerLayout;

    /**
     * Backing list shared by the adapter, the row-tap listener and the OK handler; item order
     * matches the adapter positions.
     */
    private List<CalendarViewsData> calendarViewsDataList;
    /**
     * Snapshot of the view ids linked to the group when the screen opened, each mapped to
     * calendarGroup_id; taps never change it, so OK can compare against it.
     */
    private Map<Integer, Integer> calendarViewsIdMap;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.setting_registration_group_title);
        setContentView(R.layout.regist_calendarview_list);

        selectList = (ListView) findViewById(R.id.selectList);

        context = this;
        this.settings = EleNotePackageUtil.getEleNotePreference(this.context);
        save_location = settings.getString("save_location", "google");

        //インテントデータ取得
        Intent intent = getIntent();
        // -1 marks a missing id, and the validation below treats it as invalid.
        int _id = intent.getIntExtra(CALENDAR_GROUP_ID_KEY, -1);
        calendarGroup_id = _id;
        calendarGroup_displayName = intent.getStringExtra(CALENDAR_GROUP_DISPLAY_NAME_KEY);
        calendarGroup_color = intent.getIntExtra(CALENDAR_GROUP_COLOR_KEY, -1);
        calendarGroup_isInsert = intent.getBooleanExtra(CALENDAR_GROUP_IS_INSERT_KEY, false);

        //バリデーションチェック
        boolean isValidated = true;
        // An id of -1, an empty or null display name, or a color of -1 makes the input invalid.
        if (_id == -1 || TextUtils.isEmpty(calendarGroup_displayName) || calendarGroup_color == -1)
        {
            isValidated = false;
        }

        // The result of the validation only decides whether the debug line below is written; the
        // rest of onCreate runs either way.
        if (isValidated) {
            LogWriter.d(TAG, "RegistrationToCalendarVIewActivity#onCreate  debugout, _id=" + _id + ", displayName=" + calendarGroup_displayName + ", color=" + calendarGroup_color + ", calendarGroup_isInsert=" + calendarGroup_isInsert);
        }

        Uri calendarUri;
        if(save_location.equals("google")){
            // Build.VERSION.SDK is the API level as a string; levels below 8 use the older
            // "calendar" provider authority.
            int ver = Integer.parseInt(Build.VERSION.SDK);
            if( ver< 8){
                calendarUri = Uri.parse("content://calendar/calendars");
            }
            else {
                calendarUri = Uri.parse("content://com.android.calendar/calendars");
            }
        }
        else {
            // Other save locations use the app's own calendar provider authority from
            // EleNotePackageUtil.
            calendarUri = Uri.parse("content://"+EleNotePackageUtil.getEleNoteCalendarProvider(this)
	                +"/calendars");
        }

        //選択済みのカレンダーをMapにセット
        calendarViewsIdMap = new HashMap<Integer, Integer>();
        ContentDBHelper dbHelper = new ContentDBHelper(this);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // The selection is built by concatenation, for example save_location "google" and group 5
        // give "save_location='google' AND calendar_id=5".
        Cursor cursor = db.query("CalendarsWithView", new String[] {"_id", "view_id", "save_location", "calendar_id"},
                                "save_location" + "='" + save_location + "'" + " AND " + "calendar_id" + "=" + calendarGroup_id, null, null, null, null);
        if(cursor != null){
            while(cursor.moveToNext()){
            	// A view id that appears in several rows collapses into one map key.
            	calendarViewsIdMap.put(cursor.getInt(cursor.getColumnIndex("view_id")), calendarGroup_id);
            }
        }
        cursor.close();
        db.close();

        //Header
        headerLayout = new LinearLayout(this);
        TextView addText = new TextView(this);
        if(save_location.equals("google")){
            addText.setText(getString(R.string.googlecalendar_calendar_group_regis_message));
        }
        else {
            addText.setText(getString(R.string.schedulestreat_calendar_group_regis_message));
        }
        addText.setTextAppearance(this, android.R.style.TextAppearance_Large);
        addText.setTextColor(Color.BLACK);
        addText.setTextSize(20);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Minimum header height is 65 scaled pixels, for example 130 px when scaledDensity is 2.0.
        addText.setMinHeight((int) (65 * metrics.scaledDensity));
        addText.setGravity(Gravity.CENTER_VERTICAL);
        headerLayout.addView(addText);
        headerLayout.setGravity(Gravity.CENTER_VERTICAL);
        // The header is added before setAdapter, and it shifts every list position by one, which
        // the tap listener corrects for.
        selectList.addHeaderView(headerLayout);

        //選択肢リストの登録
        this.dbHelper = new ContentDBHelper(this);
        this.db = this.dbHelper.getWritableDatabase();

        // Loads every calendar view for the current save location; each row becomes one list item.
        this.cursor = this.db.query("CalendarViews", new String[] { "_id", "calendar_name"},
        		"save_location" + "='" + save_location + "'",
                null, null, null, null);

        calendarViewsDataList = new ArrayList<CalendarViewsData>();

        if(this.cursor != null){
            while(this.cursor.moveToNext()){
            	CalendarViewsData data =  new CalendarViewsData();
            	data.setId(this.cursor.getInt(this.cursor.getColumnIndex("_id")));
            	data.setCalendarName(this.cursor.getString(this.cursor.getColumnIndex("calendar_name")));
            	// For a new group every view starts checked; otherwise only views found in
            	// calendarViewsIdMap start checked.
            	if(calendarGroup_isInsert){
            		data.setCheck(true);
            	}
            	else {
            		data.setCheck(calendarViewsIdMap.containsKey(data.getId()));
            	}
            	calendarViewsDataList.add(data);
            }
        }

        //チェックボックス付きListView
        adapter = new CalendarViewsAdapter(this, R.layout.regist_calendarview_list_item, calendarViewsDataList);
        selectList.setAdapter(adapter);
        selectList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //positionにはHeaderViewの分が含まれるので"-1"する
                int touchedPosition = position - 1;
                // A tap on the header gives position 0, which becomes -1 here and is ignored.
                if (touchedPosition < 0) {
                    return;
                }
                CalendarViewsData calendarViewsData = calendarViewsDataList.get(touchedPosition);

                // The new state is the inverse of the item's stored check.
                boolean isChedked = true;
                if(calendarViewsData.isCheck()){
                    isChedked = false;
                }

                ImageView image_check = (ImageView) view.findViewById(R.id.check);
                // The item's state is only updated when the tapped row has a check image;
                // otherwise the tap changes nothing.
                if (null != image_check) {
                    if(isChedked){
                        image_check.setImageResource(R.drawable.btn_check_on);
                    }
                    else {
                        image_check.setImageResource(R.drawable.btn_check_off_disable_focused);
                    }

                    //チェックの情報を更新する
                    calendarViewsData.setCheck(isChedked);
                    // Redraws the rows so that getView shows the stored state.
                    adapter.notifyDataSetChanged();
                }
            }
        });

        //完了ボタン押下
        Button okButton = (Button) findViewById(R.id.okButton);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContentDBHelper dbHelper = new ContentDBHelper(context);
                SQLiteDatabase db = dbHelper.getReadableDatabase();

                List<Integer> deleteCalendarViewIdList = new ArrayList<Integer>();
                List<Integer> insertCalendarViewIdList = new ArrayList<Integer>();
                // Builds the change lists: items whose state is the same as at the start go into
                // neither list.
                for (Iterator iterator = calendarViewsDataList.iterator(); iterator.hasNext();) {
                	CalendarViewsData calendarViewsData = (CalendarViewsData) iterator.next();
                    // The starting state is whether the view id was in the map loaded in onCreate,
                    // not the initial check, so for a new group every checked view counts as an
                    // insert.
                    boolean firstCheckState = calendarViewsIdMap.containsKey(calendarViewsData.getId());
                    boolean currentCheckState = calendarViewsData.isCheck();

                    //最初はチェックされていたが，現在のチェック状態がOFFの場合，削除
                    if(firstCheckState && !currentCheckState){
                        deleteCalendarViewIdList.add(calendarViewsData.getId());
                    }
                    else if(!firstCheckState && currentCheckState){
                        insertCalendarViewIdList.add(calendarViewsData.getId());
                    }
                }

                //DBから削除『削除リストに入っているidの ※同一calenadrIdを持つ 行を削除する』
                if (deleteCalendarViewIdList.size() > 0) {
                    String separator = "";
                    StringBuilder sb = new StringBuilder();
                    // Example: group 5, location google and deleted ids 3 and 7 give
                    // "calendar_id=5 AND save_location='google' AND (view_id= ? OR view_id= ?)"
                    // with the arguments "3" and "7".
                    sb.append("calendar_id").append("=").append(calendarGroup_id);
                    sb.append(" AND ").append("save_location").append("='").append(save_location).append("'");
                    sb.append(" AND ").append("(");
                    for (Iterator iterator = deleteCalendarViewIdList.iterator(); iterator.hasNext();) {
                        Integer deleteCalendarViewId = (Integer) iterator.next();
                        sb.append(separator).append("view_id" + "= ?");
                        separator = " OR ";
                    }
                    sb.append(")");

                    String where = sb.toString();
                    // One argument per "?" placeholder, in the same order as the delete list.
                    String[] whereArgs = new String[deleteCalendarViewIdList.size()];
                    for (int i = 0; i < whereArgs.length; i++) {
                        whereArgs[i] = deleteCalendarViewIdList.get(i).toString();
                    }

                    db.delete("CalendarsWithView", where, whereArgs);
                }

                //DBへ登録
                if(insertCalendarViewIdList.size() > 0){
                    // Adds one CalendarsWithView row per newly checked view, tying it to this
                    // group and save location.
                    for (Iterator iterator = insertCalendarViewIdList.iterator(); iterator.hasNext();) {
                        Integer deleteCalendarViewId = (Integer) iterator.next();
                        ContentValues values = new ContentValues();
                        values.put("view_id", deleteCalendarViewId);
                        values.put("calendar_id", calendarGroup_id);
                        values.put("save_location", save_location);
                        db.insert("CalendarsWithView", null, values);
                    }
                }

                // The activity finishes without setting a result.
                db.close();
                finish();
            }
        });

        //キャンセルボタン押下
        Button cancelButton = (Button) findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the list cursor and the database opened in onCreate.
        cursor.close();
        db.close();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Re-runs the list cursor's query when request code 1 returns RESULT_OK.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            cursor.requery();// ListViewの更新
        }
    }

    /**
     * チェックボックス付きリストビュー
     *
     */
    public class CalendarViewsAdapter extends ArrayAdapter<CalendarViewsData> {
        /**
         * Inflater for the row layout, and the same list the activity edits, so check changes show
         * on the next getView.
         */
        private final LayoutInflater inflater;
        private final List<CalendarViewsData> dataList;

        public CalendarViewsAdapter(Context context, int textViewResourceId, List<CalendarViewsData> dataList) {
            super(context, textViewResourceId, dataList);

            this.inflater = LayoutInflater.from(context);
            this.dataList = dataList;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;

            // Reuses the recycled row when one is given and inflates only when convertView is
            // null.
            if (null == v) {
                v = inflater.inflate(R.layout.regist_calendarview_list_item, null);
            }

            ImageView image_check = (ImageView) v.findViewById(R.id.check);
            // Shows the check image on every row and sets its drawable from the item's stored
            // check state.
            image_check.setVisibility(View.VISIBLE);

            if (dataList.get(position).isCheck()) {
                image_check.setImageResource(R.drawable.btn_check_on);
            } else {
                image_check.setImageResource(R.drawable.btn_check_off_disable_focused);
            }

            TextView titleView = (TextView) v.findViewById(R.id.calendar_name);
            titleView.setText(dataList.get(position).getCalendarName());

            return v;
        }
    }

    /**
     * チェックボックス付きリストビューのデータクラス.
     *
     */
    public class CalendarViewsData {
        private int id;
        private String calendar_name;
        /**
         * Items start unchecked until onCreate sets their state.
         */
        private boolean check = false;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getCalendarName() {
            return calendar_name;
        }

        public void setCalendarName(String calendar_name) {
            this.calendar_name = calendar_name;
        }

        public void setCheck(boolean check) {
            this.check = check;
        }

        public boolean isCheck() {
            return check;
        }
    }

    /**
     * CalendarsWithViewテーブル用のデータクラス.
     *
     */
    public class CalendarsWithViewData {
        /**
         * Fields that mirror the CalendarsWithView columns _id, view_id, save_location and
         * calendar_id.
         */
        private int id;
        private int view_id;
        private String save_location;
        private int calendar_id;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public int getViewId() {
            return view_id;
        }

        public void setViewId(int view_id) {
            this.view_id = view_id;
        }

        public String getSaveLocation() {
            return save_location;
        }

        public void setSaveLocation(String save_location) {
            this.save_location = save_location;
        }
        public int getCalendarId() {
            return calendar_id;
        }

        public void setCalendarId(int calendar_id) {
            this.calendar_id = calendar_id;
        }
    }
}
