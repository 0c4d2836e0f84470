/*
 * Loads, holds and saves the settings of one app widget, keyed by an integer widget code whose
 * 0xf00 bits select a to-do widget (1024) or a calendar widget (any other value). The constructor
 * reads the WidgetSettings row for the code. loadGroups then fills the group list, either from
 * stored WidgetGroupSettings rows or, for a widget never saved, from every to-do group or
 * calendar. Callers edit values through the setters and the two inner objects, which reach the
 * outer instance's context and fields. commit writes the settings row and replaces the group rows.
 * The isSaved flag decides between defaults and stored data, and between insert and update.
 */
package jp.co.velbemex.android.elenote.appwidget;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.co.velbemex.android.elenote.R;
import jp.co.velbemex.android.elenote.calendar.container.GroupData;
import jp.co.velbemex.android.elenote.calendar.database.ColumnNameManager;
import jp.co.velbemex.android.elenote.calendar.database.ContentDBHelper;
import jp.co.velbemex.android.elenote.contents.container.TodoGroup;
import jp.co.velbemex.android.elenote.contents.database.TodoGroupDAO;
import jp.co.velbemex.android.elenote.util.EleNotePackageUtil;
import jp.co.velbemex.android.elenote.util.LogWriter;

public class WidgetSettingData {
    private final Context context;
    private final int widgetCode;
    private final static String SETTING_TABLE = "WidgetSettings";
    private final static String SETTING_GROUPTABLE = "WidgetGroupSettings";
    /**
     * These are the defaults for a widget with no stored row; cursorToSettingData overwrites them
     * when a row exists.
     */
    private int textSize = 8;
    private int backgroundAlpha = 80;
    /**
     * Both inner objects exist for every widget, but loadGroups fills and commit writes only the
     * one chosen by widgetCode & 0xf00, while cursorToSettingData reads flags into both.
     */
    private final CalendarSettingData calendarSettingData = new CalendarSettingData();
    private final TodoSettingData todoSettingData = new TodoSettingData();
    /**
     * True once a WidgetSettings row for this code is known to exist, either found by the
     * constructor or written by commit. It picks stored or default groups in loadGroups and update
     * or insert in commit.
     */
    private boolean isSaved = false;
    /**
     * Supplies the calendar projection for provider queries; positions 0 to 2 of each result are
     * read as id, display name and color.
     */
    private ColumnNameManager columnNameManager;
    
    public WidgetSettingData(Context context, int widgetCode) {
        this.widgetCode = widgetCode;
        this.context = context;
        this.columnNameManager = new ColumnNameManager(context);
        ContentDBHelper dbHelper = new ContentDBHelper(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // widgetCode is an int, so the where clause becomes plain text such as widget_code=1058.
        // Only the first matching row is read.
        Cursor cursor = db.query(SETTING_TABLE, null, "widget_code=" + widgetCode, null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToNext()) {
                isSaved = true;
                cursorToSettingData(cursor);
            }
            cursor.close();
        }
        // The settings row must be read before loadGroups, because the isSaved flag set here
        // decides which branch loadGroups takes.
        db.close();
        
        loadGroups();
    }
    
    /**
     * Fills the group list of the inner object that matches the widget type. A saved widget gets
     * the groups recorded for its code, and an unsaved widget gets every available group as its
     * default. Calendar groups come from the system calendar provider when the save_location
     * preference is google, which is also its default, and from the local Calendars table
     * otherwise.
     */
    private void loadGroups() {
        if (isSaved) {
            SQLiteDatabase db = new ContentDBHelper(context).getWritableDatabase();
            Cursor groupCursor = db.query(SETTING_GROUPTABLE, null, "widget_code=" + widgetCode, null, null, null, null);
            LogWriter.d("WidgetSettingData", "groupCursor=" + groupCursor + " widgetCode=" + widgetCode);
            if (groupCursor != null) {
                // 1024 is 0x400. For example, 1058 = 0x422 masks to 0x400 and takes the to-do
                // path, while 578 = 0x242 masks to 0x200 and takes the calendar path.
                if ((widgetCode & 0xf00) == 1024) {
                    List<TodoGroup> groupList = new ArrayList<TodoGroup>();
                    while (groupCursor.moveToNext()) {
                        TodoGroup todoGroup = new TodoGroup();
                        todoGroup.setGroupId(groupCursor.getInt(groupCursor.getColumnIndex("group_id")));
                        todoGroup.setSyncId(groupCursor.getString(groupCursor.getColumnIndex("group_syncid")));
                        groupList.add(todoGroup);
                    }
                    todoSettingData.setGroupList(groupList);
                } else {
                    List<GroupData> groupList = new ArrayList<GroupData>();
                    SharedPreferences settings = EleNotePackageUtil.getEleNotePreference(context);
                    String save_location = settings.getString("save_location", "google");
                    int count = 0;
                    String selection = "";
                    // Builds an OR chain of ids, so rows with group_id 3 and 7 give "_id = 3 or
                    // _id = 7". With no stored rows the string stays empty, the lookup is skipped
                    // and the list stays empty.
                    while (groupCursor.moveToNext()) {
                        if (count != 0) {
                            selection += " or ";
                        }
                        selection += "_id = " + groupCursor.getInt(groupCursor.getColumnIndex("group_id"));
                        count++;
                    }
                    
                    if (!TextUtils.isEmpty(selection)) {
                        Cursor cGroupCursor = null;
                        if (save_location.equals("google")) {
                            int ver = Integer.parseInt(Build.VERSION.SDK);
                            Uri uriBox = null;
                            if (ver < 8) {
                                uriBox = Uri.parse("content://calendar/calendars");
                            } else {
                                uriBox = Uri.parse("content://com.android.calendar/calendars");
                            }
                            cGroupCursor  = context.getContentResolver().query(uriBox, columnNameManager.getGroupTable().COLUMN_STRINGS, selection, null, null);
                        }else{
                            // The local query has a null projection, so reading positions 0 to 2
                            // as id, name and color relies on the Calendars table's own column
                            // order.
                            cGroupCursor  = db.query("Calendars", null, selection, null, null, null, null);
                        }
                        if (cGroupCursor != null) {
                            // columns: id, display name, color
                            while (cGroupCursor.moveToNext()) {
                                GroupData data = new GroupData();
                                data.setId(cGroupCursor.getInt(0));
                                data.setDisplayName(cGroupCursor.getString(1));
                                data.setColor(cGroupCursor.getInt(2));
                                groupList.add(data);
                            }
                            cGroupCursor.close();
                        }
                    }
                    
                    LogWriter.d("WidgetSettingData", "settingdata setGroup=" + groupList + " selection=" + selection);
                    calendarSettingData.setGroupList(groupList);
                }
                
                groupCursor.close();
            }
            db.close();
        } else {
            // For an unsaved to-do widget, the default is every group in the to-do database, which
            // is opened through a different ContentDBHelper class than the settings tables.
            if ((widgetCode & 0xf00) == 1024) {
                // TODOグループを追加する
                SQLiteDatabase todoDB = new jp.co.velbemex.android.elenote.contents.database.ContentDBHelper(context).getWritableDatabase();
                TodoGroupDAO todoDAO = new TodoGroupDAO(todoDB);
                todoSettingData.setGroupList(todoDAO.findAll());
                todoDB.close();
                TodoGroup noneGroup = new TodoGroup();
                noneGroup.setGroupId(0);
                noneGroup.setGroupName(context.getString(R.string.nothing_group));
                noneGroup.setDeletable(false);
                // Inserts a fixed, non-deletable group with id 0 at position 1, after the first
                // group found. List.add at index 1 needs findAll to return at least one group;
                // with an empty list it throws IndexOutOfBoundsException.
                todoSettingData.getGroupList().add(1, noneGroup);
            } else {
                SharedPreferences settings = EleNotePackageUtil.getEleNotePreference(context);
                String save_location = settings.getString("save_location", "google");
                List<GroupData> groupList = new ArrayList<GroupData>();
                Cursor groupCursor = null;
                if (save_location.equals("google")) {
                    int ver = Integer.parseInt(Build.VERSION.SDK);
                    Uri uriBox = null;
                    if (ver < 8) {
                        uriBox = Uri.parse("content://calendar/calendars");
                    } else {
                        uriBox = Uri.parse("content://com.android.calendar/calendars");
                    }
                    // For an unsaved calendar widget, every calendar in the provider, ordered by
                    // _id, becomes a selected group.
                    groupCursor  = context.getContentResolver().query(uriBox, columnNameManager.getGroupTable().COLUMN_STRINGS, null, null, "_id asc");
                    if (groupCursor != null) {
                        while (groupCursor.moveToNext()) {
                            GroupData data = new GroupData();
                            data.setId(groupCursor.getInt(0));
                            data.setDisplayName(groupCursor.getString(1));
                            data.setColor(groupCursor.getInt(2));
                            groupList.add(data);
                        }
                        groupCursor.close();
                    }
                } else {
                    SQLiteDatabase db = new ContentDBHelper(context).getReadableDatabase();
                    // This is the same default taken from the local Calendars table, also ordered
                    // by _id.
                    groupCursor  = db.query("Calendars", null, null, null, null, null, "_id asc");
                    if (groupCursor != null) {
                        while (groupCursor.moveToNext()) {
                            GroupData data = new GroupData();
                            data.setId(groupCursor.getInt(0));
                            data.setDisplayName(groupCursor.getString(1));
                            data.setColor(groupCursor.getInt(2));
                            groupList.add(data);
                        }
                        groupCursor.close();
                    }
                    db.close();
                }
                
                calendarSettingData.setGroupList(groupList);
            }
        }
    }
    
    /**
     * Only these columns are read back. Description and execution-date flags written by
     * createTodoSettingDBvalue are restored here as well.
     */
    private void cursorToSettingData(Cursor cursor) {
        textSize = cursor.getInt(cursor.getColumnIndex("text_size"));
        backgroundAlpha = cursor.getInt(cursor.getColumnIndex("background_alpha"));
        calendarSettingData.setStartWeek(cursor.getInt(cursor.getColumnIndex("startWeek")));
        // Only the value 1 counts as true. commit stores these flags as Booleans through
        // ContentValues, which SQLite keeps as 1 or 0.
        calendarSettingData.setVisibleRokuyo(cursor.getInt(cursor.getColumnIndex("isVisibleRokuyo")) == 1);
        calendarSettingData.setVisibleWeekNum(cursor.getInt(cursor.getColumnIndex("isVisibleWeekNum")) == 1);
        todoSettingData.setVisibleDeadline(cursor.getInt(cursor.getColumnIndex("isVisibleDeadline")) == 1);
        todoSettingData.setVisiblePriority(cursor.getInt(cursor.getColumnIndex("isVisiblePriority")) == 1);
        todoSettingData.setVisibleDescliption(cursor.getInt(cursor.getColumnIndex("isVisibleDescliption")) == 1);
        todoSettingData.setVisibleExecDate(cursor.getInt(cursor.getColumnIndex("isVisibleExecDate")) == 1);
        LogWriter.d("WidgetSettingData", "cursorToSettingData textSize=" + textSize + " alpha=" + backgroundAlpha);
    }

    /**
     * Writes the settings row and the group rows for this widget code from the values held in
     * memory. Only the columns of the widget's own type are written, together with widget_code,
     * text_size and background_alpha.
     */
    public void commit() {
        ContentDBHelper dbHelper = new ContentDBHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = null;
        List<ContentValues> groupValues = null;
        // Uses the same 0x400 test as loadGroups, so a code's groups are saved by the same type
        // that loaded them.
        if ((widgetCode & 0xf00) == 1024) {
            values = createTodoSettingDBvalue();
            groupValues = createTodoGroupDBvalues();
        } else {
            values = createCalendarSettingDBvalue();
            groupValues = createCalendarGroupDBvalues();
        }
        
        // The settings row is updated when isSaved says one exists and is inserted otherwise.
        if (isSaved) {
            db.update(SETTING_TABLE, values, "widget_code=" + widgetCode, null);
            // Each update here matches every group row of this widget code. The final group rows
            // come from the delete and reinsert below.
            for (ContentValues groupValue : groupValues) {
                db.update(SETTING_GROUPTABLE, groupValue, "widget_code=" + widgetCode, null);
            }
        } else {
            db.insert(SETTING_TABLE, null, values);
            for (ContentValues groupValue : groupValues) {
                db.insert(SETTING_GROUPTABLE, null, groupValue);
            }
        }
        // Deleting every group row for the code and then inserting one row per entry leaves the
        // table holding exactly groupValues. An empty list leaves no group rows.
        db.delete(SETTING_GROUPTABLE, "widget_code=" + widgetCode, null);
        for (ContentValues gvalue : groupValues) {
            db.insert(SETTING_GROUPTABLE, null, gvalue);
        }
        db.close();
        // Later commits on this object take the update path.
        isSaved = true;
    }
    
    /**
     * Builds one row per selected to-do group. group_syncid is not put when the sync id is null,
     * so that row does not set the column.
     */
    private List<ContentValues> createTodoGroupDBvalues() {
        List<ContentValues> valueList = new ArrayList<ContentValues>();
        List<TodoGroup> groups = todoSettingData.getGroupList();
        for (TodoGroup group : groups) {
            ContentValues values = new ContentValues();
            values.put("widget_code", widgetCode);
            values.put("group_id", group.getGroupId());
            if (group.getSyncId() != null) {
                values.put("group_syncid", group.getSyncId());
            }
            valueList.add(values);
        }
        return valueList;
    }
    
    /**
     * Only the calendar id is stored; loadGroups looks up the display name and color again from
     * the calendar source.
     */
    private List<ContentValues> createCalendarGroupDBvalues() {
        List<ContentValues> valueList = new ArrayList<ContentValues>();
        List<GroupData> groups = calendarSettingData.getGroupList();
        for (GroupData group : groups) {
            ContentValues values = new ContentValues();
            values.put("widget_code", widgetCode);
            values.put("group_id", group.getId());
            valueList.add(values);
        }
        return valueList;
    }
    
    /**
     * These are the to-do columns. cursorToSettingData reads the four flags back with getInt(...)
     * == 1.
     */
    private ContentValues createTodoSettingDBvalue() {
        ContentValues values = new ContentValues();
        values.put("isVisibleDeadline", todoSettingData.isVisibleDeadline());
        values.put("isVisibleDescliption", todoSettingData.isVisibleDescliption());
        values.put("isVisibleExecDate", todoSettingData.isVisibleExecDate());
        values.put("isVisiblePriority", todoSettingData.isVisiblePriority());
        values.put("widget_code", widgetCode);
        values.put("text_size", textSize);
        values.put("background_alpha", backgroundAlpha);
        return values;
    }
    
    private ContentValues createCalendarSettingDBvalue() {
        ContentValues values = new ContentValues();
        values.put("startWeek", calendarSettingData.getStartWeek());
        values.put("isVisibleRokuyo", calendarSettingData.isVisibleRokuyo());
        values.put("isVisibleWeekNum", calendarSettingData.isVisibleWeekNum());
        values.put("widget_code", widgetCode);
        values.put("text_size", textSize);
        values.put("background_alpha", backgroundAlpha);
        return values;
    }

    public CalendarSettingData getCalendarSettingData() {
        return calendarSettingData;
    }

    public TodoSettingData getTodoSettingData() {
        return todoSettingData;
    }

    /**
     * Holds the to-do display flags, all shown by default, and the selected to-do groups. As an
     * inner class it can reach the outer instance's fields.
     */
    public class TodoSettingData {
        private boolean isVisiblePriority = true;
        private boolean isVisibleDescliption = true;
        private boolean isVisibleExecDate = true;
        private boolean isVisibleDeadline = true;
        private List<TodoGroup> groupList = new ArrayList<TodoGroup>();
        
        public List<TodoGroup> getGroupList() {
            return groupList;
        }
        
        public void reloadGroupList(int[] ids, String[] syncids) {
            List<TodoGroup> groupList = new ArrayList<TodoGroup>();
            if (ids != null) {
                for (int i=0;i<ids.length;i++) {
                    TodoGroup todoGroup = new TodoGroup();
                    todoGroup.setGroupId(ids[i]);
                    todoGroup.setSyncId(syncids[i]);
                    groupList.add(todoGroup);
                }
            }
            todoSettingData.setGroupList(groupList);
        }
        
        public void setGroupList(List<TodoGroup> groupList) {
            this.groupList = groupList;
        }
        public boolean isVisiblePriority() {
            return isVisiblePriority;
        }
        public void setVisiblePriority(boolean isVisiblePriority) {
            this.isVisiblePriority = isVisiblePriority;
        }
        public boolean isVisibleDescliption() {
            return isVisibleDescliption;
        }
        public void setVisibleDescliption(boolean isVisibleDescliption) {
            this.isVisibleDescliption = isVisibleDescliption;
        }
        public boolean isVisibleExecDate() {
            return isVisibleExecDate;
        }
        public void setVisibleExecDate(boolean isVisibleExecDate) {
            this.isVisibleExecDate = isVisibleExecDate;
        }
        public boolean isVisibleDeadline() {
            return isVisibleDeadline;
        }
        public void setVisibleDeadline(boolean isVisibleDeadline) {
            this.isVisibleDeadline = isVisibleDeadline;
        }
    }
    
    /**
     * Holds the calendar display settings (week start, rokuyo and week-number flags) and the
     * selected calendars.
     */
    public class CalendarSettingData {
        /**
         * This is null until loadGroups or reloadGroupList sets it; loadGroups never sets it for
         * to-do codes.
         */
        private List<GroupData> groupList;
        private int startWeek = 1;
        private boolean isVisibleRokuyo = false;
        private boolean isVisibleWeekNum = true;
        
        public CalendarSettingData() {
            // Rokuyo is shown by default when the default locale's display name matches that of
            // Locale.JAPAN (ja_JP) or Locale.JAPANESE (ja). Both sides are rendered in the same
            // default locale, so the two names compare consistently.
            if(Locale.getDefault().getDisplayName().equals(Locale.JAPAN.getDisplayName()) 
                    || Locale.getDefault().getDisplayName().equals(Locale.JAPANESE.getDisplayName())){
                isVisibleRokuyo = true;
            }
        }
        
        public List<GroupData> getGroupList() {
            return groupList;
        }
        public void setGroupList(List<GroupData> groupList) {
            this.groupList = groupList;
        }
        public int getStartWeek() {
            return startWeek;
        }
        public void setStartWeek(int startWeek) {
            this.startWeek = startWeek;
        }
        public boolean isVisibleRokuyo() {
            return isVisibleRokuyo;
        }
        public void setVisibleRokuyo(boolean isVisibleRokuyo) {
            this.isVisibleRokuyo = isVisibleRokuyo;
        }
        public boolean isVisibleWeekNum() {
            return isVisibleWeekNum;
        }
        public void setVisibleWeekNum(boolean isVisibleWeekNum) {
            this.isVisibleWeekNum = isVisibleWeekNum;
        }
        
        /**
         * Replaces the selected calendars with those whose _id appears in ids, reading id, name
         * and color again from the provider or the local Calendars table as loadGroups does. A
         * null ids leaves the current list untouched, while an empty array sets an empty list. The
         * result is written straight to the outer instance's calendarSettingData field.
         */
        public void reloadGroupList(int[] ids) {
            List<GroupData> groupList = new ArrayList<GroupData>();
            if (ids != null) {
                SharedPreferences settings = EleNotePackageUtil.getEleNotePreference(context);
                String save_location = settings.getString("save_location", "google");
                int count = 0;
                String selection = "";
                for (int i=0;i<ids.length;i++) {
                    if (count != 0) {
                        selection += " or ";
                    }
                    selection += "_id = " + ids[i];
                    count++;
                }
                
                SQLiteDatabase db = new ContentDBHelper(context).getWritableDatabase();
                if (!TextUtils.isEmpty(selection)) {
                    Cursor cGroupCursor = null;
                    if (save_location.equals("google")) {
                        int ver = Integer.parseInt(Build.VERSION.SDK);
                        Uri uriBox = null;
                        if (ver < 8) {
                            uriBox = Uri.parse("content://calendar/calendars");
                        } else {
                            uriBox = Uri.parse("content://com.android.calendar/calendars");
                        }
                        cGroupCursor  = context.getContentResolver().query(uriBox, columnNameManager.getGroupTable().COLUMN_STRINGS, selection, null, null);
                    }else{
                        // Unlike loadGroups, this local query uses the ColumnNameManager
                        // projection, so positions 0 to 2 follow that projection rather than the
                        // table's order.
                        cGroupCursor  = db.query("Calendars", columnNameManager.getGroupTable().COLUMN_STRINGS, selection, null, null, null, null);
                    }
                    if (cGroupCursor != null) {
                        while (cGroupCursor.moveToNext()) {
                            GroupData data = new GroupData();
                            data.setId(cGroupCursor.getInt(0));
                            data.setDisplayName(cGroupCursor.getString(1));
                            data.setColor(cGroupCursor.getInt(2));
                            groupList.add(data);
                        }
                        cGroupCursor.close();
                    }
                    LogWriter.d("WidgetSettingData", "reload setGroup=" + groupList + " ids=" + ids + " selection=" + selection);
                }
                calendarSettingData.groupList = groupList;
                db.close();
            }
        }
    }

    public int getWidgetCode() {
        return widgetCode;
    }

    public int getTextSize() {
        return textSize;
    }

    public int getBackgroundAlpha() {
        return backgroundAlpha;
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    public void setBackgroundAlpha(int backgroundAlpha) {
        this.backgroundAlpha = backgroundAlpha;
    }
}
