package jp.co.velbemex.android.elenote.appwidget;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import jp.co.velbemex.android.elenote.container.TodoData;
import jp.co.velbemex.android.elenote.contents.container.TodoGroup;
import jp.co.velbemex.android.elenote.contents.database.ContentDBHelper;
import jp.co.velbemex.android.elenote.util.LogWriter;

/**
 * Widget用TODO
 */
public final class ContentReaderTodo {
    private final static String TAG = ContentReaderTodo.class.getSimpleName();
    /**
     * Used to drop the milliseconds from the start-of-day time.
     */
    private static final int MS_SECOND = 1000;
    
    /**
     * コンストラクタ
     */
    private ContentReaderTodo() {
    }

    /**
     * TODOデータ取得
     * @param context 画面
     * @param todoGroupList TODOグループリスト
     * @return TODOデータリスト
     */
    public static List<TodoData> getTodoData(final Context context,
                                              final List<TodoGroup> todoGroupList) {
        List<TodoData> todoList = new ArrayList<TodoData>();
        String groupId;

        // A null or empty group list applies no group filter.
        if (todoGroupList == null || todoGroupList.isEmpty()) {
            groupId = "";
        } else {
            // ID調整
            StringBuilder sb = new StringBuilder();
            // Example: groups 2 and 7 give " AND ( group_id = 2 OR  group_id = 7 ) ", which is
            // appended after the date condition.
            sb.append(" AND (");
            String d = "";
            for (TodoGroup data : todoGroupList) {
                sb.append(d).append(" group_id = ").append(data.getGroupId());
                d = " OR ";
            }
            sb.append(" ) ");
            groupId = sb.toString();
        }
        
        Calendar cal = Calendar.getInstance();
        // set leaves MILLISECOND untouched. At 10:15:42.387 this gives 00:00:00.387 local time,
        // and the division below turns startMs into 00:00:00.000.
        cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
                cal.get(Calendar.DAY_OF_MONTH), 0, 0, 0);

        long startMs = cal.getTimeInMillis() / MS_SECOND * MS_SECOND;
        ContentDBHelper helper = new ContentDBHelper(context);
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor todoCursor = null;
        String selection = "status = 0 AND " 
                    + "contract_date"
                    + " >= ?" + groupId;
        final String[] selectionArgs = new String[] { String.valueOf(startMs) };
        final String orderby = "contract_date ASC";
        try {
            // Passing null as the columns selects all of them, so fields are looked up by name,
            // except the id, which is taken from column 0.
            todoCursor = db.query("todo_datas", null, selection, 
                                    selectionArgs, null, null, orderby);

            while (todoCursor.moveToNext()) {
                TodoData data = new TodoData();
                data.setRowid(todoCursor.getInt(0)); // ID
                data.setTitle(todoCursor.getString(todoCursor
                                .getColumnIndex("titlename")));
                data.setContent(todoCursor.getString(todoCursor
                                .getColumnIndex("content")));
                data.setStatus(todoCursor.getInt(todoCursor
                                .getColumnIndex("status")));

                // A stored 0 means no date, so setContractDate is not called and the field keeps
                // its default.
                if (todoCursor.getLong(todoCursor.getColumnIndex("contract_date")) != 0L) {
                    data.setContractDate(new Date(todoCursor.getLong(todoCursor
                                .getColumnIndex("contract_date"))));
                }

                // リストに登録
                todoList.add(data);
            }
        } catch (Exception e) {
            LogWriter.e(TAG, "error", e);
        } finally {
            if (todoCursor != null) {
                todoCursor.close();
            }
            db.close();
        }

        LogWriter.d(TAG, "getTodoData " + todoList.size() + " rows");
        return todoList;
    }
    
    /**
     * Todo一覧用データ取得
     * @param context 画面
     * @param startMs 開始ミリセコンド
     * @param endMs 終了ミリセコンド
     * @return TODOデータリスト
     */
    public static List<TodoData> getTodoData(final Context context,
                                             final long startMs, final long endMs) {
        List<TodoData> todoList = new ArrayList<TodoData>();
        ContentDBHelper helper = new ContentDBHelper(context);
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor todoCursor = null;
        
        // The numbers go straight into the SQL, so no selection arguments are passed. With startMs
        // 1000 and endMs 2000 the clause is (contract_date >= 1000 AND contract_date < 2000) OR
        // (execution_date >= 1000 AND execution_date < 2000). Unlike the other overload, status is
        // not filtered.
        StringBuilder selectionSb = new StringBuilder();
        selectionSb.append("(");
        selectionSb.append("contract_date");
        selectionSb.append(" >= ").append(startMs);
        selectionSb.append(" AND ");
        selectionSb.append("contract_date");
        selectionSb.append(" < ").append(endMs);
        selectionSb.append(")");
        selectionSb.append(" OR (");
        selectionSb.append("execution_date");
        selectionSb.append(" >= ").append(startMs);
        selectionSb.append(" AND ");
        selectionSb.append("execution_date");
        selectionSb.append(" < ").append(endMs);
        selectionSb.append(")");

        final String orderby = "contract_date ASC";

        try {
            todoCursor = db.query("todo_datas", null, selectionSb.toString(),
                                    null, null, null, orderby);

            while (todoCursor.moveToNext()) {
                TodoData data = new TodoData();
                data.setRowid(todoCursor.getInt(0)); // ID
                data.setTitle(todoCursor.getString(todoCursor
                                .getColumnIndex("titlename")));
                data.setContent(todoCursor.getString(todoCursor
                                .getColumnIndex("content")));
                data.setStatus(todoCursor.getInt(todoCursor
                                .getColumnIndex("status")));

                if (todoCursor.getLong(todoCursor.getColumnIndex("contract_date")) != 0L) {
                    data.setContractDate(new Date(todoCursor.getLong(todoCursor
                                .getColumnIndex("contract_date"))));
                }

                // As with contract_date, an execution_date of 0 leaves the date unset.
                if (todoCursor.getLong(todoCursor.getColumnIndex("execution_date")) != 0L) {
                    data.setExecutionDate(new Date(todoCursor.getLong(todoCursor
                                .getColumnIndex("execution_date"))));
                }

                // リストに登録
                todoList.add(data);
            }
        } catch (Exception e) {
            LogWriter.e(TAG, "error", e);
        } finally {
            if (todoCursor != null) {
                todoCursor.close();
            }
            if (db != null) {
                db.close();
            }
        }

        LogWriter.d(TAG, "getTodoData " + todoList.size() + " rows");
        return todoList;
    }
}
