/*
 * Picks the column names the app uses for calendar group rows and event rows. The choice rests on
 * the OS API level and on whether the "save_location" preference is "local". The constructor reads
 * that preference before it builds GroupTable and EventTable. Both are inner classes that read
 * isLocalDatabase in their own constructors, so the flag must be set first. Each table pairs fixed
 * index constants with a column-name array in the same order, so a cursor built with that array as
 * its projection can be read by those indexes.
 */
package jp.co.velbemex.android.elenote.calendar.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import jp.co.velbemex.android.elenote.util.EleNotePackageUtil;

public class ColumnNameManager {
    private final EventTable eventTable;
    private final GroupTable groupTable;
    /**
     * Set only in the constructor; GroupTable and EventTable read it when they are built.
     */
    private boolean isLocalDatabase;
    
    public EventTable getEventTable() {
        return eventTable;
    }
    
    public ColumnNameManager(Context context){
        SharedPreferences pref =
                EleNotePackageUtil.getEleNotePreference(context);
        // An unset preference defaults to "google", so only the exact value "local" selects the
        // local naming.
        isLocalDatabase = (pref.getString("save_location",
                                          "google")
                                          .equals("local"));
        // Built after isLocalDatabase is assigned, because the inner constructors branch on it.
        groupTable = new GroupTable();
        eventTable = new EventTable();
    }
    
    public GroupTable getGroupTable() {
        return groupTable;
    }
    
    /**
     * COLUMN_INDEX_* values 0 to 4 are the positions of the matching names in COLUMN_STRINGS.
     */
    public class GroupTable {
        public final int COLUNM_INDEX_ID = 0;
        public final String COLUMN_NAME_DISPLAY_NAME_STRING;
        public final int COLUMN_INDEX_DISPLAY_NAME = 1;
        public final String COLUMN_NAME_COLOR_STRING;
        public final int COLUMN_INDEX_COLOR = 2;
        public final String COLUMN_NAME_URL_STRING;
        public final int COLUMN_INDEX_URL = 3;
        public final String COLUMN_NAME_ACCESS_LEVEL_STRING;
        public final int COLUMN_INDEX_ACCESS_LEVEL = 4;
        public final String[] COLUMN_STRINGS;
        
        public GroupTable() {
            //カラム名とインデックス
            if (14 <= Build.VERSION.SDK_INT
                && !isLocalDatabase) {
                // API 14 or higher with non-local storage uses the "calendar_"-prefixed names.
                COLUMN_NAME_DISPLAY_NAME_STRING = "calendar_displayName";
                COLUMN_NAME_COLOR_STRING = "calendar_color";
                COLUMN_NAME_URL_STRING ="calendar_location";
                COLUMN_NAME_ACCESS_LEVEL_STRING = "calendar_access_level";
            }
            else {
                COLUMN_NAME_DISPLAY_NAME_STRING = "displayName";
                COLUMN_NAME_COLOR_STRING = "color";
                // The URL column is "location" on API 11 to 13 without local storage, and "url"
                // otherwise. For example, API 12 with google storage gives displayName, color,
                // location, access_level. Local storage on any API gives displayName, color, url,
                // access_level.
                if (11 <= Build.VERSION.SDK_INT
                    && !isLocalDatabase) {
                    COLUMN_NAME_URL_STRING ="location";
                }
                else {
                    COLUMN_NAME_URL_STRING ="url";
                }
                
                COLUMN_NAME_ACCESS_LEVEL_STRING = "access_level";
            }

            // The order here must stay in step with the COLUMN_INDEX_* constants above; "_id" is
            // always at index 0.
            COLUMN_STRINGS = new String[]{"_id" ,
                                          COLUMN_NAME_DISPLAY_NAME_STRING,
                                          COLUMN_NAME_COLOR_STRING,
                                          COLUMN_NAME_URL_STRING,
                                          COLUMN_NAME_ACCESS_LEVEL_STRING};
        }
    }
    
    /**
     * Indexes 0 to 17 match the 18 entries of COLUMNS; the two branches differ only in the color
     * name at index 7 and in the sync id name.
     */
    public class EventTable {
        public final int COLUMN_INDEX_ID = 0;
        public final int COLUMN_INDEX_TITLE = 1;
        public final int COLUMN_INDEX_DTSTART = 2;
        public final int COLUMN_INDEX_DTEND = 3;
        public final int COLUMN_INDEX_ALLDAY = 4;
        public final int COLUMN_INDEX_RRULE = 5;
        public final int COLUMN_INDEX_DURATION = 6;
        public final int COLUMN_INDEX_COLOR = 7;
        /**
         * Kept outside COLUMNS; it names the column that links an exception event to its original,
         * which differs by branch.
         */
        public final String COLUMN_NAME_SYNC_ID_STRING;
        public final int COLUMN_INDEX_CALENDAR_ID = 8;
        public final int COLUMN_INDEX_DESCLIPTION = 9;
        /**
         * Index 10 points at "_sync_id", the same name in both branches.
         */
        public final int COLUMN_INDEX_SYNC_ID = 10;
        public final int COLUMN_INDEX_EVENT_TIMEZONE = 11;
        public final int COLUMN_INDEX_ORIGINAL_ALLDAY = 12;
        public final int COLUMN_INDEX_ORIGINAL_INSTANCE_TIME = 13;
        public final int COLUMN_INDEX_LAST_DATE = 14;
        public final int COLUMN_INDEX_EVENT_LOCATION = 15;
        public final int COLUMN_INDEX_HAS_ALARM = 16;
        public final int COLUMN_INDEX_EVENT_STATUS = 17;
        public final String[] COLUMNS;
        public EventTable() {
            if (14 <= Build.VERSION.SDK_INT
                && !isLocalDatabase) {
                // Same platform test as GroupTable: API 14 or higher without local storage uses
                // "calendar_color" at index 7.
                COLUMNS = new String[]{
                            "_id",
                            "title",
                            "dtstart",
                            "dtend",
                            "allDay",
                            "rrule",
                            "duration",
                            "calendar_color",
                            "calendar_id",
                            "description",
                            "_sync_id",
                            "eventTimezone",
                            "originalAllDay",
                            "originalInstanceTime",
                            "lastDate",
                            "eventLocation",
                            "hasAlarm",
                            "eventStatus"};
                
                // The original-event link column used when the prefixed naming applies.
                COLUMN_NAME_SYNC_ID_STRING = "original_sync_id";
            }
            else {
                COLUMNS = new String[]{
                            "_id",
                            "title",
                            "dtstart",
                            "dtend",
                            "allDay",
                            "rrule",
                            "duration",
                            "color",
                            "calendar_id",
                            "description",
                            "_sync_id",
                            "eventTimezone",
                            "originalAllDay",
                            "originalInstanceTime",
                            "lastDate",
                            "eventLocation",
                            "hasAlarm",
                            "eventStatus"};
                
                // A selection that uses this name and goes to the provider's events route is
                // rewritten there from "originalEvent" to "_sync_id".
                COLUMN_NAME_SYNC_ID_STRING = "originalEvent";
            }
        }
    }
}
