/*
 * Reads and writes voice memo entries in the voice_titles table. Each entry holds a file name, a
 * title and a record time, stored as text. Lookups are by row id or by file name, and return
 * VoiceTitles objects or a row id as text. The nested Columns class lists the table and column
 * names as constants.
 */
package jp.co.velbemex.android.elenote.contents.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import jp.co.velbemex.android.elenote.contents.container.VoiceTitles;

public class VoiceMemoDAO {
    private final SQLiteDatabase db;

    /**
     * @param database 
     */
    public VoiceMemoDAO(final SQLiteDatabase database) {
        // The handle is kept as given and is not opened or closed here.
        db = database;
    }

    /**
     * The key "fileName" reaches the filename column because SQLite column names are
     * case-insensitive. The result is the new row id, or -1 on error.
     */
    public final long insert(final VoiceTitles data) {
        ContentValues values = new ContentValues();
        values.put("fileName", data.getFilename());
        values.put("titlename", data.getTitlename());
        values.put("recordtime", data.getRecordtime());
        long id = db.insert("voice_titles", null, values);

        return id;
    }

    public final int update(final VoiceTitles data) {
        int row;
        ContentValues values = new ContentValues();
        values.put("fileName", data.getFilename());
        values.put("titlename", data.getTitlename());
        values.put("recordtime", data.getRecordtime());

        // Returns the number of rows updated: 0 if no row has this id.
        String whereClause = "rowid = " + data.getRowid();
        row = db.update("voice_titles", values, whereClause, null);
        return row;
    }

    public final List<VoiceTitles> findAll() {
        List<VoiceTitles> dataList = new ArrayList<VoiceTitles>();

        // Rows are read by position in the order of VoiceTitles.Columns.COLUMNS, and no order is
        // requested.
        Cursor cursor = db.query("voice_titles", VoiceTitles.Columns.COLUMNS,
                null, null, null, null, null);

        while (cursor.moveToNext()) {
            VoiceTitles data = new VoiceTitles();
            data.setRowid(cursor.getInt(0));
            data.setFilename(cursor.getString(1));
            data.setTitlename(cursor.getString(2));
            data.setRecordtime(cursor.getString(3));
            dataList.add(data);
        }
        cursor.close();

        return dataList;
    }

    /**
     * @param rowPath 
     */
    public final String getRowIdquery(final String rowPath) {
        String selection = "filename = ?";
        // Only the first row with this file name is used. String.valueOf turns a null path into
        // the text "null". If nothing matches, the row id returned is whatever a new VoiceTitles
        // holds.
        Cursor cursor = db.query("voice_titles", VoiceTitles.Columns.COLUMNS,
                selection, new String[] { String.valueOf(rowPath) }, null, null, null);
        VoiceTitles data = new VoiceTitles();
        if (cursor.moveToNext()) {
            data.setRowid(cursor.getInt(0));
            data.setFilename(cursor.getString(1));
            data.setTitlename(cursor.getString(2));
            data.setRecordtime(cursor.getString(3));
        }
        cursor.close();
        return Integer.toString(data.getRowid());
    }

    /**
     * @param rowID 
     */
    public final VoiceTitles findById(final int rowID) {
        // Returns null when no row has this id.
        String selection = "rowid = " + rowID;
        Cursor cursor = db.query("voice_titles", VoiceTitles.Columns.COLUMNS,
                selection, null, null, null, null);
        VoiceTitles data;
        if (cursor.moveToNext()) {
            data = new VoiceTitles();
            data.setRowid(cursor.getInt(0));
            data.setFilename(cursor.getString(1));
            data.setTitlename(cursor.getString(2));
            data.setRecordtime(cursor.getString(3));
            cursor.close();
        } else {
            cursor.close();
            data = null;
        }

        return data;
    }

    /**
     * @param rowID 
     */
    public final int delete(int rowID) {
        // Returns the number of rows removed.
        return db.delete("voice_titles", "rowid = "
                + rowID, null);
    }

    /**
     * 
     * 各カラムの内容.
     */
    public static final class Columns {
        /**
         * The private constructor stops the constant holder from being instantiated.
         */
        private Columns() {
        };

        public static final String TABLE_NAME = "voice_titles";
        public static final String COLUMN_ID = "rowid";
        public static final String COLUMN_FILENAME = "filename";
        public static final String COLUMN_TITLENAME = "titlename";
        public static final String COLUMN_RECORDTIME = "recordtime";
        /**
         * Column names in the order row id, file name, title, record time.
         */
        public static final String[] COLUMNS = { COLUMN_ID, COLUMN_FILENAME,
                                                 COLUMN_TITLENAME, COLUMN_RECORDTIME };
    }

}
