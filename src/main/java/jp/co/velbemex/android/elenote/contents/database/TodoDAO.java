package jp.co.velbemex.android.elenote.contents.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.velbemex.android.elenote.calendar.database.MainDBHelper;
import jp.co.velbemex.android.elenote.container.ListData;
import jp.co.velbemex.android.elenote.container.TodoData;
import jp.co.velbemex.android.elenote.contents.todo.TodoSyncTask;
import jp.co.velbemex.android.elenote.util.EleNotePackageUtil;
import jp.co.velbemex.android.elenote.util.LogWriter;

/**
 * TodoDAO クラス.
 */
public class TodoDAO {

    /** コンテキスト. */
    private final Context context;

    /** DBアクセス用. */
    private final SQLiteDatabase db;

    /**
     * コンストラクタ.
     * @param database
     * @param activity
     */
    public TodoDAO(final SQLiteDatabase database, final Context activity) {
        // The handle is kept as given and never opened or closed here, so the caller owns its
        // lifetime. The context is used later to build sync tasks, to open the main database
        // helper and to build notification URIs from the package name.
        db = database;
        context = activity;
    }

    /**
     * @param data TODOData
     * @return rowID
     */
    public final long insert(final TodoData data) {
        LogWriter.d("TODO-DAO", "call listId=" + data.getList_id());
        // The sync flag is reset before the values are built, because the sync_completed value
        // below reads the field directly.
        if (data.getList_id() != null) {
            data.setIsSyncCompleted(0);
        }
        // insertを実行
        ContentValues values = new ContentValues();
        values.put("titlename", data.getTitle());
        values.put("content", data.getContent());
        // A null date leaves the column out of the insert, while update writes 0 for it; the
        // readers treat 0 as no date.
        if (data.getContractDate() != null) {
            values.put("contract_date", data.getContractDate().getTime());
        }
        if (data.getExecutionDate() != null) {
            values.put("execution_date", data.getExecutionDate().getTime());
        }
        values.put("group_id", data.getGroupId());
        values.put("priority", data.getPriority());
        values.put("status", data.getStatus());
        values.put("list_id", data.getList_id());
        values.put("sync_id", data.getSync_id());
        values.put("alarm_time", data.getAlarmTime());
        values.put("latest_sync_point", data.getLatest_sync_point());
        values.put("sync_completed", data.isSyncCompleted);

        // SQLiteDatabase.insert returns the new row id, or -1 on error.
        long id = db.insert("todo_datas", null, values);
        // The row id is written back into the caller's object, narrowed to int, so the sync task
        // and the caller both see it. After a failed insert that value is -1.
        data.setRowid((int) id);
        // Only items with a list id start a sync task, with code 1 and the data as its arguments.
        if (data.getList_id() != null) {
            TodoSyncTask syncTask = new TodoSyncTask(context);
            Object[] methods = { new Integer(1), data };
            syncTask.execute(methods);
        }

        return id;
    }

    /**
     * @param data TODOData
     * @return new rowID or number of updated rows
     */
    public final long update(final TodoData data) {
        // 更新されるTodoがリスト属性を持つかどうか？
        TodoData dummyData = this.findById(data.getRowid());
        // Set when the stored and new list ids differ: one is null and the other is not, or both
        // are set but unequal. For example, stored "A" and new null gives true, while both null or
        // both "A" gives false. If no row has this id, it stays false.
        boolean isGroupChanged = false;
        if (dummyData != null) {
            if (dummyData.getList_id() != null || data.getList_id() != null) {
                if (dummyData.getList_id() == null) {
                    isGroupChanged = true;
                } else if (data.getList_id() == null) {
                    isGroupChanged = true;
                } else {
                    if (!dummyData.getList_id().equals(data.getList_id())) {
                        isGroupChanged = true;
                    }
                }
            }
        }

        long id;
        // Change path: delete soft-deletes the old row and starts sync code 3 if it had a list id,
        // or removes it otherwise. Insert then adds a new row with a new row id and starts sync
        // code 1 if the new data has a list id. Here id is the new row id.
        if (isGroupChanged) {
            this.delete(dummyData.getRowid());
            id = this.insert(data);

            // The main database is opened only to rewrite notification targets, and it is closed
            // again after the update.
            MainDBHelper mainHelper = new MainDBHelper(context);
            SQLiteDatabase mainDB = mainHelper.getWritableDatabase();

            // 通知してたらそれも変更する
            String origUri = "content://" + EleNotePackageUtil.getPackageName(context) + ".contents/todo/" + dummyData.getRowid();
            String replaceUri = "content://" + EleNotePackageUtil.getPackageName(context) + ".contents/todo/" + id;
            ContentValues values = new ContentValues();
            values.put("_targetUri", replaceUri);
            mainDB.update("Information", values, "_targetUri=='" + origUri + "'", null);
            mainDB.close();

        } else {
            // Same-list path: the row is rewritten in place and keeps its row id.
            if (data.getList_id() != null) {
                data.setIsSyncCompleted(0);
            }
            LogWriter.d("TODO-DAO", "call data contract=" + data.getContractDate());
            ContentValues values = new ContentValues();
            values.put("titlename", data.getTitle());
            values.put("content", data.getContent());
            // Here a null date is written as 0, so clearing a date in the data also clears it in
            // the table.
            if (data.getContractDate() != null) {
                values.put("contract_date", data.getContractDate().getTime());
            } else {
                values.put("contract_date", 0);
            }
            if (data.getExecutionDate() != null) {
                values.put("execution_date", data.getExecutionDate().getTime());
            } else {
                values.put("execution_date", 0);
            }
            values.put("group_id", data.getGroupId());
            values.put("priority", data.getPriority());
            values.put("status", data.getStatus());
            values.put("list_id", data.getList_id());
            values.put("sync_id", data.getSync_id());
            values.put("alarm_time", data.getAlarmTime());
            values.put("latest_sync_point", data.getLatest_sync_point());
            values.put("sync_completed", data.isSyncCompleted);

            String whereClause = "rowid = " + data.getRowid();
            // Here id holds the number of rows changed, not a row id.
            id = db.update("todo_datas", values, whereClause, null);
            // No row had this id, so the data is inserted instead. Insert overwrites the data's
            // row id and may start sync code 1, and id becomes the new row id.
            if (id == 0) {
                id = this.insert(data);
            } else {
                // Sync code 2 is started only when a row was actually updated and the item has a
                // list id.
                if (data.getList_id() != null) {
                    // 同期対象アイテムであれば同期処理を行う
                    TodoSyncTask syncTask = new TodoSyncTask(context);
                    Object[] methods = { new Integer(2), data };
                    syncTask.execute(methods);
                }
            }
        }

        // Either a new row id (change path or insert fallback) or a count of updated rows, so
        // callers cannot tell the two apart from the number alone.
        return id;
    }

    /**
     * 同期しないupdate.
     * @param data
     * @return id
     */
    public final long silentUpdate(final TodoData data) {
        long id;

        // 更新されるTodoがリスト属性を持つかどうか？
        TodoData dummyData = this.findById(data.getRowid());
        // Unlike update, only a switch between null and non-null list id counts as a change. Two
        // different non-null list ids take the in-place path. The old row is removed with a plain
        // delete whatever its list id, so no delete sync is started. The insert still starts sync
        // code 1 if the new data has a list id.
        if (dummyData != null
                && ((dummyData.getList_id() == null && data.getList_id() != null) || (dummyData.getList_id() != null && data.getList_id() == null))) {
            db.delete("todo_datas", "rowid = " + data.getRowid(), null);
            id = this.insert(data);
            MainDBHelper mainHelper = new MainDBHelper(context);
            SQLiteDatabase mainDB = mainHelper.getWritableDatabase();
            // 通知してたらそれも変更する
            String origUri = "content://" + EleNotePackageUtil.getPackageName(context) + ".contents/todo/" + dummyData.getRowid();
            String replaceUri = "content://" + EleNotePackageUtil.getPackageName(context) + ".contents/todo/" + id;
            ContentValues values = new ContentValues();
            values.put("_targetUri", replaceUri);
            mainDB.update("Information", values, "_targetUri=='" + origUri + "'", null);
            mainDB.close();
        } else {
            // The in-place path starts no sync task, but list items still get their sync flag
            // reset to 0.
            if (data.getList_id() != null) {
                data.setIsSyncCompleted(0);
            }
            LogWriter.d("TODO-DAO", "call data contract=" + data.getContractDate());
            ContentValues values = new ContentValues();
            values.put("titlename", data.getTitle());
            values.put("content", data.getContent());
            if (data.getContractDate() != null) {
                values.put("contract_date", data.getContractDate().getTime());
            } else {
                values.put("contract_date", 0);
            }
            if (data.getExecutionDate() != null) {
                values.put("execution_date", data.getExecutionDate().getTime());
            } else {
                values.put("execution_date", 0);
            }
            values.put("group_id", data.getGroupId());
            values.put("priority", data.getPriority());
            values.put("status", data.getStatus());
            values.put("list_id", data.getList_id());
            values.put("sync_id", data.getSync_id());
            values.put("alarm_time", data.getAlarmTime());
            values.put("latest_sync_point", data.getLatest_sync_point());
            values.put("sync_completed", data.isSyncCompleted);

            String whereClause = "rowid = " + data.getRowid();
            // There is no insert fallback here: if no row has this id, 0 is returned and nothing
            // is written.
            id = db.update("todo_datas", values, whereClause, null);
        }

        return id;

    }

    /**
     * アラーム時刻を持つTodoをすべて取得する.
     */
    public final List<ListData> findAllAlarmTodo() {
        List<ListData> dataList = new ArrayList<ListData>();

        // Only non-deleted rows with an alarm time set are returned, highest row id first.
        Cursor cursor = db.query("todo_datas", null,
                "deleted == 0 and alarm_time is not null ", null, null, null, "rowid desc");

        while (cursor.moveToNext()) {
            TodoData data = new TodoData();
            // The readers rely on the table's column order: 0 row id, 1 title, 2 content, 3
            // priority, 4 status, 7 group id, 8 latest sync point, 9 sync id, 10 list id.
            data.setRowid(cursor.getInt(0));
            data.setTitle(cursor.getString(1));
            data.setContent(cursor.getString(2));
            data.setPriority(cursor.getFloat(3));
            data.setStatus(cursor.getInt(4));
            // A stored 0 means no date, so the Date field is left unset.
            if (cursor.getLong(cursor.getColumnIndex("contract_date")) != 0) {
                data.setContractDate(new Date(cursor.getLong(cursor.getColumnIndex("contract_date"))));
            }
            if (cursor.getLong(cursor.getColumnIndex("execution_date")) != 0) {
                data.setExecutionDate(new Date(cursor.getLong(cursor.getColumnIndex("execution_date"))));
            }
            data.setGroupId(cursor.getInt(7));
            // The sync point is read as text and parsed. Non-numeric text throws
            // NumberFormatException, and null leaves the field unset.
            if (cursor.getString(8) != null) {
                data.setLatest_sync_point(Long.parseLong(cursor.getString(8)));
            }
            data.setSync_id(cursor.getString(9));
            data.setList_id(cursor.getString(10));
            data.setIsSyncCompleted(cursor.getInt(cursor.getColumnIndex("sync_completed")));
            data.setDeleted(cursor.getInt(cursor.getColumnIndex("deleted")));
            data.setAlarmTime(cursor.getString(cursor.getColumnIndex("alarm_time")));
            dataList.add(data);
        }
        cursor.close();

        return dataList;
    }

    /**
     * @return 全てのTodoListData.
     */
    public final List<ListData> findAll() {
        List<ListData> dataList = new ArrayList<ListData>();

        // Soft-deleted rows (deleted = 1) are skipped, and no order is requested.
        Cursor cursor = db.query("todo_datas", null,
                "deleted == 0", null, null, null, null);

        while (cursor.moveToNext()) {
            TodoData data = new TodoData();
            data.setRowid(cursor.getInt(0));
            data.setTitle(cursor.getString(1));
            data.setContent(cursor.getString(2));
            data.setPriority(cursor.getFloat(3));
            data.setStatus(cursor.getInt(4));
            if (cursor.getLong(cursor.getColumnIndex("contract_date")) != 0) {
                data.setContractDate(new Date(cursor.getLong(cursor.getColumnIndex("contract_date"))));
            }
            if (cursor.getLong(cursor.getColumnIndex("execution_date")) != 0) {
                data.setExecutionDate(new Date(cursor.getLong(cursor.getColumnIndex("execution_date"))));
            }
            data.setGroupId(cursor.getInt(7));
            if (cursor.getString(8) != null) {
                data.setLatest_sync_point(Long.parseLong(cursor.getString(8)));
            }
            data.setSync_id(cursor.getString(9));
            data.setList_id(cursor.getString(10));
            data.setIsSyncCompleted(cursor.getInt(cursor.getColumnIndex("sync_completed")));
            data.setDeleted(cursor.getInt(cursor.getColumnIndex("deleted")));
            data.setAlarmTime(cursor.getString(cursor.getColumnIndex("alarm_time")));
            dataList.add(data);
        }
        cursor.close();

        return dataList;
    }

    /**
     * @return 作動中のTodoIDリスト
     */
    public List<Integer> findAllActivNo() {
        List<Integer> retIdList = new ArrayList<Integer>();
        // Returns row ids only, from non-deleted rows.
        Cursor cursor = db.query("todo_datas", null,
                "deleted == 0", null, null, null, null);

        while (cursor.moveToNext()) {
            retIdList.add(cursor.getInt(0));
        }
        cursor.close();
        return retIdList;
    }

    /**
     * @return Todoを構成するidリスト
     */
    public List<Integer> findAllNo() {
        List<Integer> retIdList = new ArrayList<Integer>();
        // Unlike findAllActivNo, this has no filter, so soft-deleted rows are included.
        Cursor cursor = db.query("todo_datas", null,
                null, null, null, null, null);

        while (cursor.moveToNext()) {
            retIdList.add(cursor.getInt(0));
        }
        cursor.close();
        return retIdList;
    }

    /**
     * @return 未了のTodoListData.
     */
    public List<ListData> findNoComp() {
        List<ListData> dataList = new ArrayList<ListData>();
        // Non-deleted rows with status 0 only.
        Cursor cursor = db.query("todo_datas", null,
                "deleted == 0 AND status == 0", null, null, null, null);

        while (cursor.moveToNext()) {
            TodoData data = new TodoData();
            data.setRowid(cursor.getInt(0));
            data.setTitle(cursor.getString(1));
            data.setContent(cursor.getString(2));
            data.setPriority(cursor.getFloat(3));
            data.setStatus(cursor.getInt(4));
            // This reader and the ones below take the dates from positions 5 and 6 rather than by
            // name, so they assume contract_date and execution_date are the sixth and seventh
            // columns.
            if (cursor.getLong(5) != 0) {
                data.setContractDate(new Date(cursor.getLong(5)));
            }
            if (cursor.getLong(6) != 0) {
                data.setExecutionDate(new Date(cursor.getLong(6)));
            }
            data.setGroupId(cursor.getInt(7));
            if (cursor.getString(8) != null) {
                data.setLatest_sync_point(Long.parseLong(cursor.getString(8)));
            }
            data.setSync_id(cursor.getString(9));
            data.setList_id(cursor.getString(10));
            data.setIsSyncCompleted(cursor.getInt(cursor.getColumnIndex("sync_completed")));
            data.setDeleted(cursor.getInt(cursor.getColumnIndex("deleted")));
            data.setAlarmTime(cursor.getString(cursor.getColumnIndex("alarm_time")));
            dataList.add(data);
        }
        cursor.close();

        return dataList;
    }

    /**
     * 開始時間、締切時間に該当する締切日(カレンダーの締切日)のTODOを返す
     * @param startTime 
     * @param endTime 
     * @return リスト.
     */
    public List<TodoData> findContractPoint(final long startTime, final long endTime) {
        List<TodoData> dataList = new ArrayList<TodoData>();

        // The range is half-open. With start 1000 and end 2000, a contract date of 1000 matches
        // and 2000 does not. Rows with no date are stored as 0 and match only when startTime is 0
        // or less.
        String where = "deleted == 0 AND contract_date >= " + startTime + " AND " + "contract_date < " + endTime;

        Cursor cursor = db.query("todo_datas", null, where, null, null, null, null);

        while (cursor.moveToNext()) {
            TodoData data = new TodoData();
            data.setRowid(cursor.getInt(0));
            data.setTitle(cursor.getString(1));
            data.setContent(cursor.getString(2));
            data.setPriority(cursor.getFloat(3));
            data.setStatus(cursor.getInt(4));
            if (cursor.getLong(5) != 0) {
                data.setContractDate(new Date(cursor.getLong(5)));
            }
            if (cursor.getLong(6) != 0) {
                data.setExecutionDate(new Date(cursor.getLong(6)));
            }
            data.setGroupId(cursor.getInt(7));
            if (cursor.getString(8) != null) {
                data.setLatest_sync_point(Long.parseLong(cursor.getString(8)));
            }
            data.setSync_id(cursor.getString(9));
            data.setList_id(cursor.getString(10));
            data.setIsSyncCompleted(cursor.getInt(cursor.getColumnIndex("sync_completed")));
            data.setDeleted(cursor.getInt(cursor.getColumnIndex("deleted")));
            data.setAlarmTime(cursor.getString(cursor.getColumnIndex("alarm_time")));
            dataList.add(data);
        }
        cursor.close();

        return dataList;
    }

    /**
     * 開始時間、締切時間に該当する実施日(カレンダーの実施日)のTODOを返す
     * @param startTime 
     * @param endTime 
     * @return リスト. 
     */
    public List<TodoData> findExecutePoint(final long startTime, final long endTime) {
        List<TodoData> dataList = new ArrayList<TodoData>();

        // Same half-open range as findContractPoint, applied to execution_date.
        String where = "deleted == 0 AND execution_date >= " + startTime + " AND " + "execution_date < " + endTime;

        Cursor cursor = db.query("todo_datas", null, where, null, null, null, null);

        while (cursor.moveToNext()) {
            TodoData data = new TodoData();
            data.setRowid(cursor.getInt(0));
            data.setTitle(cursor.getString(1));
            data.setContent(cursor.getString(2));
            data.setPriority(cursor.getFloat(3));
            data.setStatus(cursor.getInt(4));
            if (cursor.getLong(5) != 0) {
                data.setContractDate(new Date(cursor.getLong(5)));
            }
            if (cursor.getLong(6) != 0) {
                data.setExecutionDate(new Date(cursor.getLong(6)));
            }
            data.setGroupId(cursor.getInt(7));
            if (cursor.getString(8) != null) {
                data.setLatest_sync_point(Long.parseLong(cursor.getString(8)));
            }
            data.setSync_id(cursor.getString(9));
            data.setList_id(cursor.getString(10));
            data.setIsSyncCompleted(cursor.getInt(cursor.getColumnIndex("sync_completed")));
            data.setDeleted(cursor.getInt(cursor.getColumnIndex("deleted")));
            data.setAlarmTime(cursor.getString(cursor.getColumnIndex("alarm_time")));
            dataList.add(data);
        }
        cursor.close();

        return dataList;
    }

    /**
     * IDからTODOデータを検索.
     * @param rowID
     * @return TODOData
     */
    public final TodoData findById(final long rowID) {
        // There is no deleted filter, so a soft-deleted row is still found, with its deleted field
        // set to 1. update and delete both rely on this lookup.
        String selection = "rowid = " + rowID;
        Cursor cursor = db.query("todo_datas", null, selection, null, null, null, null);
        TodoData data;
        if (cursor.moveToNext()) {
            data = new TodoData();
            data.setRowid(cursor.getInt(0));
            data.setTitle(cursor.getString(1));
            data.setContent(cursor.getString(2));
            data.setPriority(cursor.getFloat(3));
            data.setStatus(cursor.getInt(4));
            if (cursor.getLong(5) != 0) {
                data.setContractDate(new Date(cursor.getLong(5)));
            }
            if (cursor.getLong(6) != 0) {
                data.setExecutionDate(new Date(cursor.getLong(6)));
            }
            data.setGroupId(cursor.getInt(7));
            if (cursor.getString(8) != null) {
                data.setLatest_sync_point(Long.parseLong(cursor.getString(8)));
            }
            data.setSync_id(cursor.getString(9));
            data.setList_id(cursor.getString(10));
            data.setIsSyncCompleted(cursor.getInt(cursor.getColumnIndex("sync_completed")));
            data.setDeleted(cursor.getInt(cursor.getColumnIndex("deleted")));
            data.setAlarmTime(cursor.getString(cursor.getColumnIndex("alarm_time")));

            cursor.close();
        } else {
            cursor.close();
            // No row has this id.
            data = null;
        }

        return data;
    }

    /**
     *　IDからTODOデータを削除
     *@param rowID
     */
    public int delete(final long rowID) {
        // A missing row makes findById return null, and nothing is deleted.
        int count;
        TodoData data = this.findById(rowID); // 削除される前のデータを保持
        if (data == null) {
            return 0;
        }
        String list_id = data.getList_id();

        // Rows with a list id are only marked deleted, so the sync task can still act on them. The
        // other rows are removed outright.
        if (list_id != null) {
            ContentValues values = new ContentValues();
            values.put("deleted", 1);
            String whereClause = "rowid = " + rowID;
            count = db.update("todo_datas", values, whereClause, null);
            TodoSyncTask syncTask = new TodoSyncTask(context);
            // Because the row is read after the update, the object passed with sync code 3 carries
            // deleted = 1.
            Object[] methods = { new Integer(3), this.findById(data.getRowid()) }; // 再取得して同期処理に渡す
            syncTask.execute(methods);
        } else {
            count = db.delete("todo_datas", "rowid = " + rowID, null);
        }

        // Number of rows marked or removed, which is 0 or 1 for a single row id.
        return count;
    }

}
