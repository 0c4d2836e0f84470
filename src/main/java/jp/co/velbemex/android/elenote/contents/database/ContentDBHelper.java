package jp.co.velbemex.android.elenote.contents.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.List;

import jp.co.velbemex.android.elenote.R;
import jp.co.velbemex.android.elenote.container.ListData;
import jp.co.velbemex.android.elenote.container.TodoData;
import jp.co.velbemex.android.elenote.contents.container.TodoGroup;
import jp.co.velbemex.android.elenote.contents.container.VoiceTitles;
import jp.co.velbemex.android.elenote.util.LogWriter;

public class ContentDBHelper extends SQLiteOpenHelper {

	/**
	 * Tied to the newest constant in ContentsDBVersionInfo; raising it makes SQLiteOpenHelper run
	 * onUpgrade on existing databases.
	 */
	public final static int DATABASE_VERSION = ContentsDBVersionInfo.VERSION_ADD_TODO_SYNC;
	private static final String DATABASE_NAME = "contents";

	/**
	 * Needed for resource strings and shared preferences during create and upgrade.
	 */
	private final Context mContext;

	private static final String CREATE_MAIL_TABLE_SQL =
		    "create table " + MailDAO.Columns.TABLE_NAME
			+ " (" + MailDAO.Columns.COLUMN_ID + " integer primary key autoincrement, "
			+ MailDAO.Columns.COLUMN_SUBJECT + " text,"
			+ MailDAO.Columns.COLUMN_RECEIVEDATE + " text,"
			+ MailDAO.Columns.COLUMN_MESSAGE + " text)";
	private static final String CREATE_MYDATA_TABLE_SQL = 
	        "create table text_titles (rowid integer primary key autoincrement, filename text not null,titlename text not null)";
    private static final String CREATE_TODO_TABLE_SQL =
		    "create table todo_datas (rowid integer primary key autoincrement, titlename text not null, content text ,priority integer, status integer, contract_date long ,  execution_date long,  group_id integer) ";

    private static final String CREATE_TODO_GROUP_TABLE_SQL =
		    "create table " + TodoGroup.Columns.TABLE_NAME 
		    + " (" + TodoGroup.Columns.ID + " integer primary key autoincrement, "
			+ TodoGroup.Columns.TITLENAME + " text not null)";
    
	private static final String CREATE_PHOTO_TABLE_SQL = 
	        "create table " + PhotoMemoDAO.Columns.TABLE_NAME 
			+ " (" + PhotoMemoDAO.Columns.COLUMN_ID + " integer primary key autoincrement, "
			+ PhotoMemoDAO.Columns.COLUMN_FILENAME + " text not null,"
			+ PhotoMemoDAO.Columns.COLUMN_TITLENAME + " text not null)";
	
    private static final String CREATE_VOICE_TABLE_SQL = 
            "create table " + VoiceTitles.Columns.TABLE_NAME 
    		+ " (" + VoiceTitles.Columns.COLUMN_ID + " integer primary key autoincrement, "
    		+ "filename text not null,"
    		+ VoiceTitles.Columns.COLUMN_TITLENAME + " text not null,"
    		+ VoiceTitles.Columns.COLUMN_RECORDTIME + " text not null)";

    /**
     * Keeps the sync id and the last sync point as text next to the group name.
     */
    private static final String CREATE_SYNC_TODO_GROUP_TABLE_SQL =
		    "create table " + TodoGroup.Columns.SYNC_TABLE_NAME 
		    + " (" + TodoGroup.Columns.ID + " integer primary key autoincrement, "
    	    + "syncid text,"
			+ "latest_sync_point text,"
			+ TodoGroup.Columns.TITLENAME + " text not null)";
 
    private static final String DROP_MAIL_TABLE_SQL = 
			"drop table if exists " + MailDAO.Columns.TABLE_NAME;
	private static final String DROP_MYDATA_TABLE_SQL = 
			"drop table if exists text_titles";
	private static final String DROP_TODO_TABLE_SQL = 
			" drop table if exists todo_datas";
	private static final String DROP_TODO_GROUP_TABLE_SQL = 
			"drop table if exists " + TodoGroup.Columns.TABLE_NAME;
	private static final String DROP_PHOTO_TABLE_SQL = 
			"drop table if exists " + PhotoMemoDAO.Columns.TABLE_NAME;	
	private static final String DROP_VOICE_TABLE_SQL = 
			"drop table if exists " + VoiceTitles.Columns.TABLE_NAME;
	
	public ContentDBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.mContext = context;
	}

	@Override
	public final void onCreate( SQLiteDatabase db ) {
		db.execSQL(CREATE_MAIL_TABLE_SQL);
		db.execSQL(CREATE_MYDATA_TABLE_SQL);
		db.execSQL(CREATE_TODO_TABLE_SQL);
		db.execSQL(CREATE_TODO_GROUP_TABLE_SQL);
		db.execSQL(CREATE_PHOTO_TABLE_SQL);
		db.execSQL(CREATE_VOICE_TABLE_SQL);
		db.execSQL("alter table todo_datas add latest_sync_point text");
		db.execSQL("alter table todo_datas add sync_id text");
		db.execSQL(CREATE_SYNC_TODO_GROUP_TABLE_SQL);
		db.execSQL("alter table todo_datas add list_id text");
		db.execSQL("alter table todo_datas add sync_completed integer default 1");
		db.execSQL("alter table todo_datas add deleted integer default 0");
		db.execSQL("alter table todo_datas add alarm_time text");
		ContentValues values = new ContentValues();
		values.put(TodoGroup.Columns.TITLENAME, this.mContext.getResources().getString(R.string.allGroupName));
		// insert returns the new row id, or -1 on failure, and that value is what goes into the
		// allGroupId preference.
		long allGroupId = db.insert(TodoGroup.Columns.TABLE_NAME, null, values);
		SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(mContext);
		SharedPreferences.Editor allGroup_edit = preference.edit();
		allGroup_edit.putLong("allGroupId", allGroupId);
		allGroup_edit.putBoolean("show_allGroup", true);
		// commit writes the preferences synchronously before the method returns.
		allGroup_edit.commit();
		
	}

	@Override
	public final void onUpgrade( SQLiteDatabase db, int oldVersion, int newVersion ) {
		// Below VERSION_FIRST (11) nothing is migrated: the six content tables are dropped and
		// onCreate rebuilds them, so their rows are lost.
		if (oldVersion < ContentsDBVersionInfo.VERSION_FIRST) {
			db.execSQL(DROP_MAIL_TABLE_SQL);
			db.execSQL(DROP_MYDATA_TABLE_SQL);
			db.execSQL(DROP_TODO_TABLE_SQL);
			db.execSQL(DROP_TODO_GROUP_TABLE_SQL);
			db.execSQL(DROP_PHOTO_TABLE_SQL);
			db.execSQL(DROP_VOICE_TABLE_SQL);
			onCreate( db );
		} else {
			// Each step tests oldVersion on its own and the steps run in order, so a database at
			// version 13 gets the 14, 15, 16 and 17 steps and skips 12 and 13.
			if (oldVersion < ContentsDBVersionInfo.VERSION_ADD_TODOSYNC) {
				db.execSQL("alter table todo_datas add latest_sync_point text");
				db.execSQL("alter table todo_datas add sync_id text");
				db.execSQL(CREATE_SYNC_TODO_GROUP_TABLE_SQL);
			}
			if (oldVersion < ContentsDBVersionInfo.VERSION_MOD_TODOSYNC) {
				db.execSQL("alter table todo_datas add list_id text");
			}
			if (oldVersion < ContentsDBVersionInfo.VERSION_MOD_TODOSYNC2) {
				db.execSQL("alter table todo_datas add sync_completed integer default 1");
				db.execSQL("alter table todo_datas add deleted integer default 0");
			}
			if (oldVersion < ContentsDBVersionInfo.VERSION_ADD_TODOSETTING) {
				// Same all-items group setup as onCreate, run only for databases older than 15.
				ContentValues values = new ContentValues();
				values.put(TodoGroup.Columns.TITLENAME, this.mContext.getResources().getString(R.string.allGroupName));
				long allGroupId = db.insert(TodoGroup.Columns.TABLE_NAME, null, values);
				SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(mContext);
				SharedPreferences.Editor allGroup_edit = preference.edit();
				allGroup_edit.putLong("allGroupId", allGroupId);
				allGroup_edit.putBoolean("show_allGroup", true);
				allGroup_edit.commit();
			}
			if (oldVersion < ContentsDBVersionInfo.VERSION_ADD_TODOALARM) {
				db.execSQL("alter table todo_datas add alarm_time text");
			}
			// The version 17 step changes data only, not the schema.
			if (oldVersion < ContentsDBVersionInfo.VERSION_ADD_TODO_SYNC) {
				// 同期済みグループを通常のバックアップグループとして作り直し、所属するTODOを移し替える

				TodoDAO todoDao = new TodoDAO(db, mContext);
				List<ListData> todoList = todoDao.findAll();

				TodoGroupDAO todoGroupDao = new TodoGroupDAO(db);
				List<TodoGroup> groupList = todoGroupDao.findAll();

				for (int index = 0; index < groupList.size(); ++index) {
					// Only groups with a non-empty sync id are converted; other groups are left as
					// they are.
					if (!TextUtils.isEmpty(groupList.get(index).getSyncId())) {
						TodoGroup group = groupList.get(index);
						int oldId = group.getGroupId();
						String oldSynceId = group.getSyncId();
						// The old id and sync id are read first because the same group object is
						// cleared and renamed before it is inserted again.
						todoGroupDao.delete(oldId, group.getSyncId());
						group.setSyncId(null);
						group.setGroupName(group.getGroupName() + mContext.getString(R.string.label_todo_backup));
						// The reused object gets a fresh row id from this insert; for example, a
						// synced group "Work" becomes a new unsynced group whose name is "Work"
						// followed by the backup label.
						long newId = todoGroupDao.insert(group);
						for (int cnt = 0; cnt < todoList.size(); ++cnt) {
							final TodoData item = (TodoData)todoList.get(cnt);
							if (oldSynceId.equals(item.getList_id()) == true) {
								item.setList_id(null);
								item.setSync_id(null);
								item.setGroupId((int)newId);
								item.isSyncCompleted = 0;
								item.setLatest_sync_point(0L);
								LogWriter.d("ContentDBHelper", "todo item update title="+item.getTitle()+" ");
								todoDao.silentUpdate(item);
							}
						}
					}
				}
			}
		}
	}

}
