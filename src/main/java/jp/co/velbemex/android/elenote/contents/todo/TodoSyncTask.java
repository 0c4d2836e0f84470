package jp.co.velbemex.android.elenote.contents.todo;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.tasks.Tasks;
import com.google.api.services.tasks.model.Task;
import com.google.api.services.tasks.model.TaskList;
import com.google.api.services.tasks.model.TaskLists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import jp.co.velbemex.android.elenote.R;
import jp.co.velbemex.android.elenote.container.TodoData;
import jp.co.velbemex.android.elenote.contents.database.ContentDBHelper;
import jp.co.velbemex.android.elenote.contents.database.TodoDAO;
import jp.co.velbemex.android.elenote.util.LogWriter;

public class TodoSyncTask extends AsyncTask<Object, Integer, Integer> {
    /**
     * Method codes read from param[0]; each selects one branch of the switch in doInBackground.
     */
    public static final int TODO_METHOD_INSERT = 1;

    public static final int TODO_METHOD_UPDATE = 2;

    public static final int TODO_METHOD_DELETE = 3;

    public static final int TODO_GET_ALL = 4;
    
    /**
     * A move expects param[1] as the item to insert and param[2] as the item to delete; the delete
     * runs first.
     */
    public static final int TODO_METHOD_MOVE = 5;


    private final Context mContext;

    private TodoSyncObserver observer;

    private int method;

    /**
     * Result returned to the caller. It stays 1 unless handleException records an HTTP status
     * other than 404, and each later error overwrites an earlier one.
     */
    private int mErrorCode = 1;

    /**
     * Holds the full argument array from the last doInBackground call.
     */
    Object[] param;

    private final HttpTransport transport = AndroidHttp.newCompatibleTransport();

    final JsonFactory jsonFactory = new GsonFactory();

    GoogleAccountCredential credential;

    /**
     * Built once in the constructor from the saved account name; every remote call in this class
     * goes through this client.
     */
    Tasks service;

    /**
     * Account name from the default shared preferences. When it is empty, doInBackground skips all
     * work and returns 1.
     */
    public String authKey;

    public TodoSyncTask(Context context) {
        // ApplicationContextを取得する。
        mContext = context.getApplicationContext();

        // オンラインの選択アカウントがなければ何もしない
        authKey = PreferenceManager.getDefaultSharedPreferences(mContext).getString(
                "todo_account_name", "");

        // Requests OAuth2 access limited to the Tasks scope for the selected account.
        credential = GoogleAccountCredential.usingOAuth2(mContext, Collections
                .singleton("https://www.googleapis.com/auth/tasks"));
        credential.setSelectedAccountName(authKey);
        service = new Tasks.Builder(transport, jsonFactory, credential).setApplicationName(
                mContext.getString(R.string.app_name)).build();

        LogWriter.d("NewTodoSyncTask", "constractur auth=" + authKey);
    }

    @Override
    protected Integer doInBackground(Object... param) {
        // The first argument must be an Integer method code; a missing or non-Integer value throws
        // before any work is done.
        this.method = (Integer) param[0];
        LogWriter.d("NewTodoSyncTask", "doInBackground method=" + this.method + " selectionAccount="
                + authKey);
        this.param = param;
        if (!TextUtils.isEmpty(authKey)) {
            switch (method) {
                case TODO_METHOD_INSERT:
                    insertData((TodoData) param[1]);
                    break;
                case TODO_METHOD_UPDATE:
                    updateData((TodoData) param[1]);
                    break;
                case TODO_METHOD_DELETE:
                    deleteData((TodoData) param[1]);
                    break;
                case TODO_GET_ALL:
                    // The observer is optional for a full fetch.
                    if (param.length > 1) {
                        observer = (TodoSyncObserver) param[1];
                    }
                    getAllTask();
                    break;
                case TODO_METHOD_MOVE:
                    // Each call handles its own failure, so the insert still runs even if the
                    // delete of the old item failed.
                    deleteData((TodoData) param[2]);
                    insertData((TodoData) param[1]);
                    break;
            }
        }
        return mErrorCode;
    }

    @Override
    public void onPostExecute(Integer result) {
        // Only a full fetch reports back. result is the final mErrorCode, for example 1 on success
        // or 401 if a call was rejected for authorization.
        if (method == TODO_GET_ALL && observer != null) {
            observer.refresh(result);
        }

    }

    private void getAllTask() {
        try {

            LogWriter.d("NewTodoSyncTask", "getAllTask try start");
            // Pending local inserts, updates and deletes are pushed first, so the remote data
            // pulled below already contains them.
            incompleteItemSync();

            ContentDBHelper dbHelper = new ContentDBHelper(mContext);
            // フラグを-1にする
            SQLiteDatabase db = null;
            try {
                db = dbHelper.getWritableDatabase();
                ContentValues values = new ContentValues();
                // Marking every group with -1 lets the final cleanup find the groups that no
                // remote list refreshed in this run.
                values.put("latest_sync_point", -1);
                db.update("todo_sync_groups", values, null, null);
            } catch (Exception e) {

            } finally {
                if (db != null)
                    db.close();
            }

            // Gathers every page of task lists into allLists before any local changes are made for
            // them.
            TaskLists taskList = service.tasklists().list().execute();
            List<TaskList> allLists = new ArrayList<TaskList>(taskList.getItems());
            while (taskList.getNextPageToken() != null) {
                taskList = service.tasklists().list()
                        .setPageToken(taskList.getNextPageToken()).execute();
                allLists.addAll(taskList.getItems());
            }
            LogWriter.d("NewTodoSyncTask", "getAllTask tasklist=" + taskList.size());
            for (TaskList list : allLists) {
                db = null;
                try {
                    db = dbHelper.getWritableDatabase();

                    // Looks up the local group by the remote list id to decide between update and
                    // insert.
                    Cursor c = db.query("todo_sync_groups",
                            new String[] {
                                "rowid"
                            }, "syncid==?",
                            new String[] {
                                list.getId()
                            }, null, null, null);
                    boolean isUpdate = false;
                    ContentValues values = new ContentValues();
                    values.put("syncid", list.getId());
                    values.put("groupname", list.getTitle());
                    // リスト毎に同期時刻をセットする
                    values.put("latest_sync_point",
                            System.currentTimeMillis());
                    // listId becomes the local rowid of the group, either found by the query or
                    // returned by insert, and is passed on as group_id for the task sync.
                    long listId = 0;
                    if (c != null) {
                        if (c.moveToNext()) {
                            listId = c.getLong(0);
                            db.update("todo_sync_groups", values,
                                    "syncid==?",
                                    new String[] {
                                        list.getId()
                                    });
                            isUpdate = true;
                        }
                        c.close();
                    }
                    if (!isUpdate) {
                        listId = db.insert("todo_sync_groups", null,
                                values);
                    }
                    // タスク情報の更新
                    // 不要になったタスクを削除する
                    LogWriter.d("NewTodoSyncTask", "deleteEntries call tasklist=" + list.getTitle());
                    // Removal of local tasks no longer on the server runs before the upsert of
                    // current tasks; both methods fetch the list's tasks from the API again.
                    getDeletedEntries((int)listId, list.getId());
                    getTodoEntries((int)listId, list.getId());
                } catch (Exception e) {
                } finally {
                    // A failure for one list is swallowed and the loop continues. If it happened
                    // before the group row was written, the group still holds -1 and is removed
                    // below.
                    if (db != null)
                        db.close();
                }
            }
            // 更新されなかったものがあれば削除する
            db = dbHelper.getWritableDatabase();
            // 削除
            Cursor gCursor = db.query("todo_sync_groups", new String[] { "rowid" }, 
                    "latest_sync_point=='-1'", null, null, null, null);
            // Groups still at -1 had no matching remote list in this run. Their synced tasks
            // (those with a list_id) are deleted before the group rows, while local-only tasks in
            // those groups remain.
            if(gCursor != null) {
                while(gCursor.moveToNext()) {
                    db.delete("todo_datas", "group_id==" + gCursor.getInt(0) + " and list_id is not null", null);
                }
                gCursor.close();
            }
            db.delete("todo_sync_groups",
                    "latest_sync_point=='-1'", null);
            db.close();

        } catch (Exception e) {
            // Any error outside the per-list handling, such as a failed list fetch, is recorded
            // here and stops the rest of the fetch, including the stale-group cleanup.
            handleException(e);
        }
    }

    private void incompleteItemSync() {
        SQLiteDatabase db = null;
        try {
            ContentDBHelper helper = new ContentDBHelper(mContext);
            db = helper.getWritableDatabase();
            TodoDAO dao = new TodoDAO(db, mContext);

            // Selects rows with unsent changes or a pending delete that belong to a remote list;
            // local-only rows without list_id are never sent.
            Cursor iCursor = db.query("todo_datas", new String[] {
                "rowid"
            }, "(sync_completed==0 or deleted==1) and list_id is not null", null, null,
                    null, null);
            TodoData data;
            int itemSize = 0, insert = 0, update = 0, delete = 0;
            if (iCursor != null) {
                // Example routing: a row with no sync_id is inserted even if deleted is 1; a row
                // with a sync_id and deleted 1 is deleted remotely and locally; any other row is
                // sent as an update.
                while (iCursor.moveToNext()) {
                    itemSize++;
                    data = dao.findById(iCursor.getLong(0));
                    // 同期先が設定されていなければ処理しない
                    if (data.getList_id() == null)
                        continue;

                    // アイテム追加の場合
                    if (data.getSync_id() == null) {
                        insert++;
                        LogWriter.d("todo", "incompleteItem insert comp=" + data.isSyncCompleted
                                + " deleted=" + data.getDeleted());
                        insertData(data);
                    }
                    // 削除の場合
                    else if (data.getDeleted() == 1) {
                        delete++;
                        deleteData(data);
                    }
                    // 更新の場合
                    else {
                        update++;
                        updateData(data);
                    }
                }
                iCursor.close();
            }
            LogWriter.d("todo", "incompleteItemSync itemSize=" + itemSize + " update=" + update
                    + " delete=" + delete + " insert=" + insert);

        } catch (Exception e) {

        } finally {
            if (db != null)
                db.close();
        }

    }

    /**
     * Deletes local tasks of one list whose sync_id the server no longer returns. With remote ids
     * A and B, the condition becomes sync_id <> ? and sync_id <> ? and list_id == ? with args A, B
     * and the list id. With no remote tasks, it becomes sync_id is not null and list_id == ?,
     * which clears every synced row of that list.
     */
    private void getDeletedEntries(int listId, String listSyncId) {
        try {

            ContentDBHelper dbHelper = new ContentDBHelper(mContext);
            SQLiteDatabase db = null;
            try {
                db = dbHelper.getWritableDatabase();

                String where = "";
                List<String> whereArgs = new ArrayList<String>();
                // apiサービスからリストのタスクを取得
                com.google.api.services.tasks.model.Tasks tasksList = service.tasks().list(listSyncId)
                        .execute();
                List<Task> items = new ArrayList<Task>();
                while (true) {
                    // A page with no tasks has null items, so it is skipped rather than added.
                    if (tasksList.getItems() != null) {
                        items.addAll(tasksList.getItems());
                    }
                    if (tasksList.getNextPageToken() == null) {
                        break;
                    }
                    tasksList = service.tasks().list(listSyncId)
                            .setPageToken(tasksList.getNextPageToken()).execute();
                }

                for (int i = 0; i < items.size(); i++) {
                    where += "sync_id <> ? ";
                    whereArgs.add(items.get(i).getId());
                    if (i != items.size() - 1) {
                        where += " and ";
                    }
                }
                where += (where.isEmpty() ? "sync_id is not null" : "") + " and list_id == ?";
                whereArgs.add(listSyncId);
                int count = db.delete("todo_datas", where, whereArgs.toArray(new String[0]));
                LogWriter.d("NewTodoSyncTask", "deleteEntries count=" + count + " where=" + where);

            } catch (Exception e) {
                // handleException records the HTTP status; the outer catch covers errors from
                // creating the helper.
                handleException(e);
            } finally {
                if (db != null)
                    db.close();
            }
        } catch (Exception e) {
            handleException(e);
        }

    }

    private void getTodoEntries(int listId, String listSyncId) {
        try {
            ContentDBHelper dbHelper = new ContentDBHelper(mContext);

            SQLiteDatabase db = null;
            try {
                db = dbHelper.getWritableDatabase();
                Tasks.TasksOperations.List listTasks;
                // リストのタスクを取得する
                listTasks = service.tasks().list(listSyncId);
                com.google.api.services.tasks.model.Tasks taskResult;

                taskResult = listTasks.execute();
                List<Task> items = new ArrayList<Task>(taskResult.getItems());
                while (taskResult.getNextPageToken() != null) {
                    // listTasks is reused with the next page token for each further page.
                    taskResult = listTasks.setPageToken(taskResult.getNextPageToken()).execute();
                    items.addAll(taskResult.getItems());
                }
                for (Task task : items) {

                    ContentValues values = new ContentValues();

                    // 同期時刻を更新する
                    values.put("latest_sync_point", System.currentTimeMillis());
                    // タイトルの更新
                    values.put("titlename", task.getTitle());

                    // apiサービスから同期IDを取得
                    values.put("sync_id", task.getId());

                    // apiサービスからcontentを取得
                    values.put("content", task.getNotes());
                    // Any status other than completed, including needsAction, maps to 0.
                    boolean status = task.getStatus().equals("completed");

                    // apiサービスから完了ステータスを取得
                    if (status) {
                        values.put("status", 1);
                    } else {
                        values.put("status", 0);
                    }

                    // apiサービスから期限を取得
                    if (task.getDue() != null) {
                        // 端末のタイムゾーンのオフセット分を引く
                        values.put("contract_date", task.getDue().getValue()
                                - TimeZone.getDefault().getRawOffset());
                    } else {
                        // 0 marks a task with no due date.
                        values.put("contract_date", 0);
                    }

                    // グループIDを付与
                    values.put("list_id", listSyncId);
                    values.put("group_id", listId);

                    // Existing local rows are matched by sync_id alone, not by list, so a matching
                    // row is updated in place.
                    Cursor c = db.query("todo_datas", null,
                            "sync_id == ?", new String[] {
                                task.getId()
                            }, null,
                            null, null);
                    boolean isUpdate = false;
                    int updateCount=0;
                    if (c != null) {
                        if (c.moveToNext()) {
                            // 更新
                            updateCount = db.update("todo_datas", values, "sync_id == ?",
                                    new String[] {
                                        task.getId()
                                    });
                            isUpdate = true;
                        }
                        c.close();
                    }
                    LogWriter.d("NewTodoSyncTask", "getTodoEntries syncId="+task.getId()+" groupId=" +listId+" isUpdate=" + isUpdate + " updateCount="+updateCount);
                    // No matching row means the task exists only remotely, so it is inserted as a
                    // new local row.
                    if (!isUpdate) {
                        db.insert("todo_datas", null, values);
                    }
                }
            } catch (Exception e) {
                // Errors here are only printed, not passed to handleException, so they do not
                // change mErrorCode.
                e.printStackTrace();
            } finally {
                if (db != null) {
                    db.close();
                }
            }
        } catch (Exception e) {
            handleException(e);
        }

    }

    /**
     * Deletes the task on the server, then its local row. If the server call throws, the local row
     * is kept and the error is recorded, and a row with deleted 1 is picked up again by the next
     * incompleteItemSync.
     */
    private void deleteData(TodoData data) {
        SQLiteDatabase db = null;

        try {
            ContentDBHelper helper = new ContentDBHelper(mContext);
            db = helper.getWritableDatabase();
            try {
                service.tasks().delete(data.getList_id(), data.getSync_id()).execute();
                db.delete("todo_datas", "rowid==" + data.getRowid(), null);
            } catch (Exception e) {
                handleException(e);
            }
        } catch (Exception e) {

        } finally {
            if (db != null) {
                db.close();
            }
        }

    }

    /**
     * Sends the local fields to the server as a full task and marks the row synced only after the
     * server accepts it. The due date gets the raw zone offset added, reversing the subtraction in
     * getTodoEntries, and notes are left unset when content is null.
     */
    private void updateData(TodoData data) {
        SQLiteDatabase db = null;
        try {
            ContentDBHelper helper = new ContentDBHelper(mContext);
            db = helper.getWritableDatabase();
            try {
                Tasks.TasksOperations todoOperations = service.tasks();
                Task task = new Task();
                task.setId(data.getSync_id());
                if (data.getContractDate() != null) {
                    task.setDue(new DateTime(new Date(data.getContractDate().getTime()
                            + TimeZone.getDefault().getRawOffset()), TimeZone.getTimeZone("UTC")));

                }
                if (data.getContent() != null) {
                    task.setNotes(data.getContent());
                }
                if (data.getStatus() == 1) {
                    task.setStatus("completed");
                } else {
                    task.setStatus("needsAction");
                }
                task.setTitle(data.getTitle());
                LogWriter.d("NewTodoSyncTask", "data listid=" + data.getList_id() + " syncid=" + data.getSync_id() + " taskId=" + task.getId());
                // If this call throws, sync_completed is not set to 1 and latest_sync_point is not
                // touched.
                todoOperations.update(data.getList_id(), data.getSync_id(), task).execute();

                ContentValues values = new ContentValues();
                values.put("latest_sync_point", System.currentTimeMillis());
                values.put("sync_completed", 1);
                values.put("sync_id", data.getSync_id());

                db.update("todo_datas", values,
                        "rowid==" + data.getRowid(), null);

            } catch (Exception e) {
                handleException(e);

            }

        } catch (Exception e) {
        } finally {
            if (db != null) {
                db.close();
            }

        }

    }

    /**
     * Creates the task in the given remote list and stores the server-assigned id as sync_id. That
     * id is what makes incompleteItemSync send later changes of this row as updates rather than
     * inserts.
     */
    private void insertData(TodoData data) {

        ContentDBHelper helper = new ContentDBHelper(mContext);
        SQLiteDatabase db = helper.getWritableDatabase();
        try {
            Task taskData = new Task();
            taskData.setTitle(data.getTitle());
            if (data.getStatus() == 1) {
                taskData.setStatus("completed");
            } else {
                taskData.setStatus("needsAction");
            }
            if (data.getContractDate() != null) {
                Date date = new Date();
                date.setTime(data.getContractDate().getTime()
                        + TimeZone.getDefault().getRawOffset());
                taskData.setDue(new DateTime(date, TimeZone.getTimeZone("UTC")));
            }
            if (data.getContent() != null) {
                taskData.setNotes(data.getContent());
            }
            // data.getList_id() names the remote list; the returned Task carries the new server
            // id.
            Task result = service.tasks().insert(data.getList_id(), taskData).execute();
            ContentValues values = new ContentValues();
            data.setLatest_sync_point(System.currentTimeMillis());
            // Logged before sync_id is replaced, so it shows the previous value.
            LogWriter.d("todo", "insert update id=" + data.getRowid() + " syncId="+ data.getSync_id());
            data.setSync_id(result.getId());
            values.put("sync_id", data.getSync_id());
            values.put("latest_sync_point", System.currentTimeMillis());
            values.put("sync_completed", 1);
            // If the insert call fails, this update is skipped and the row keeps no sync_id, so a
            // later incompleteItemSync inserts it again as long as its sync_completed is 0 or
            // deleted is 1.
            db.update("todo_datas", values, "rowid=" + data.getRowid(), null);

        } catch (Exception e) {
            handleException(e);

        }
        db.close();
    }

    /**
     * Prints the stack trace and, for HTTP errors, stores the status code in mErrorCode. A 404 is
     * ignored, so a missing remote task or list does not make the result an error. Non-HTTP
     * exceptions are only logged and leave mErrorCode unchanged.
     */
    void handleException(Exception e) {
        e.printStackTrace();

        if (e instanceof HttpResponseException) {
            int statusCode = ((HttpResponseException) e).getStatusCode();
            if (statusCode != 404) {
                mErrorCode = statusCode;

            }
            if (statusCode == 401) {
                LogWriter.d("NewTodoSyncTask", "handleException statusCode==401");
            }
        } else {
            LogWriter.d("NewTodoSyncTask", "handleException e==" + e);
        }
    }

}
