package jp.co.velbemex.android.elenote.contents.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import jp.co.velbemex.android.elenote.contents.container.TodoGroup;

/**
 * 
 * グループ格納用DAO.
 */
public class TodoGroupDAO {

    /**
     * DBアクセス用.
     */
    private final SQLiteDatabase db;

    /**
     * コンストラクタ.
     * 
     * @param database
     */
    public TodoGroupDAO(final SQLiteDatabase database) {
        // The handle is kept as given and is not opened or closed here.
        db = database;
    }

    /**
     * @param data
     * @return number
     */
    public final long insert(final TodoGroup data) {
        // insert the group
        ContentValues values = new ContentValues();
        // Only the name is stored, and SQLite assigns the row id. The result is that id, or -1 on
        // error.
        values.put("groupname", data.getGroupName());
        return db.insert("todo_groups", null, values);
    }

    /**
     * @param data
     * @return number.
     */
    public final int update(final TodoGroup data) {
        ContentValues values = new ContentValues();
        values.put("groupname", data.getGroupName());
        String whereClause = "rowid = " + data.getGroupId();
        return db.update("todo_groups", values, whereClause, null);
    }

    /**
     * グループ内容のTODOも消す.
     * 
     * @param groupId
     * @param syncId
     * @return the number
     */
    public final int deleteWithDelete(final int groupId, final String syncId) {
        int res = delete(groupId, syncId);
        // グループ内容のTODOも消す.
        return res + db.delete("todo_datas", "group_id=" + groupId + " and ifnull(list_id, '')=?",
                new String[] { syncId == null ? "" : syncId });
    }

    /**
     * グループ内容のTODOはグループidをゼロにする.
     * 
     * @param groupId
     * @param syncId
     * @return the result of query set.
     */
    public final int deleteWithUpdate(final int groupId, final String syncId) {
        // The count from the group delete is discarded, so only the number of moved to-dos is
        // returned.
        delete(groupId, syncId);

        // グループ内容のTODOはグループidをゼロにする.
        ContentValues values = new ContentValues();

        // Matching to-dos are moved to group 0, using the same list id rule as deleteWithDelete.
        values.put("group_id", 0);
        int res = db.update("todo_datas", values, "group_id = " + groupId + " and ifnull(list_id, '')=?",
                new String[] { syncId == null ? "" : syncId });

        return res;
    }

    /**
     * @return コンテントリスト.
     */
    public final List<TodoGroup> findAll() {
        List<TodoGroup> dataList = new ArrayList<TodoGroup>();
        Cursor cursor;

        // Local groups come first in row id order, followed by synced groups.
        cursor = db.query("todo_groups", null,
                null, null, null, null, "rowid asc");
        while (cursor.moveToNext()) {
            TodoGroup data = new TodoGroup();
            data.setGroupId(cursor.getInt(0));
            data.setGroupName(cursor.getString(1));
            dataList.add(data);
        }
        cursor.close();

        // 同期グループを取得する
        cursor = db.query("todo_sync_groups", null,
                null, null, null, null, "rowid asc");
        // Synced group columns by position are 0 id, 1 sync id, 2 latest sync point as text
        // (parsed, and throws on non-numeric text), and 3 name.
        while (cursor.moveToNext()) {
            TodoGroup data = new TodoGroup();
            data.setGroupId(cursor.getInt(0));
            data.setSyncId(cursor.getString(1));
            if (cursor.getString(2) != null) {
                data.setLatestSyncPoint(Long.parseLong(cursor.getString(2)));
            }
            data.setGroupName(cursor.getString(3));
            data.setDeletable(false);
            dataList.add(data);
        }
        cursor.close();

        return dataList;
    }

    /**
     * @param rowID
     * @param syncId
     * @return value
     */
    public final TodoGroup findById(final int rowID, final String syncId) {
        String selection = "rowid = " + rowID;
        String[] selectionArgs = null;

        // Null and empty sync ids both add no filter, so only the row id is matched.
        if (!TextUtils.isEmpty(syncId)) {
            selection += " and syncid=?";
            selectionArgs = new String[] { syncId };
        }
        Cursor cursor = db.query("todo_groups", null, selection, selectionArgs, null, null, null);
        TodoGroup group;
        if (cursor.moveToNext()) {
            group = new TodoGroup();
            group.setGroupId(cursor.getInt(0));
            group.setGroupName(cursor.getString(1));
            cursor.close();
        } else {
            // The lookup falls back to the sync table with the same condition. Unlike findAll, the
            // latest sync point is not filled in here.
            cursor.close();

            // 同期グループを確認する
            cursor = db.query("todo_sync_groups", null, selection, selectionArgs, null, null, null);
            if (cursor.moveToNext()) {
                group = new TodoGroup();
                group.setGroupId(cursor.getInt(0));
                group.setSyncId(cursor.getString(1));
                group.setGroupName(cursor.getString(3));
                group.setDeletable(false);
                cursor.close();
            } else {
                cursor.close();
                group = null;
            }
        }
        return group;
    }

    /**
     * @param rowID
     * @param syncId
     */
    public final int delete(final int rowID, final String syncId) {

        return syncId == null ? db.delete("todo_groups", "rowid = " + rowID, null) : db.delete(
                "todo_sync_groups", "rowid = " + rowID, null);
    }

}
