/*
 * Keeps locally stored to-do items and their groups in step with a remote task service over HTTPS,
 * doing the network and database work off the UI thread. doInBackground first logs in if no token
 * is cached in the static authKey. It then either pushes one item (insert, update or delete) or
 * runs a full pull. The full pull first pushes pending local changes. It then fetches all groups,
 * marks every local group stale, upserts each returned group and its tasks, removes tasks the
 * server reports deleted, and finally drops groups that are still marked. Failures caught along
 * the way set the shared error flag, which becomes the result handed to an optional observer.
 */
package jp.co.velbemex.android.elenote.contents;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.format.Time;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import jp.co.velbemex.android.elenote.contents.container.TodoData;
import jp.co.velbemex.android.elenote.contents.database.ContentDBHelper;
import jp.co.velbemex.android.elenote.contents.database.TodoDAO;
import jp.co.velbemex.android.elenote.util.LogWriter;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TodoSyncTask extends AsyncTask<Object, Integer, Integer>{
	private TodoSyncObserver observer;
	final private Context context;
	/**
	 * Kept so that onPostExecute, which runs later on the UI thread, knows which operation ran.
	 */
	private int method;
	/**
	 * Set by caught failures anywhere in the chain and never cleared, so one failed request turns
	 * the whole run's result into 0.
	 */
	private boolean error;
	public static final int TODO_METHOD_INSERT = 1;
	public static final int TODO_METHOD_UPDATE = 2;	
	public static final int TODO_METHOD_DELETE = 3;
	public static final int TODO_GET_ALL = 4;
	/**
	 * Static, so a token obtained by one task is reused by later tasks in the same process. It
	 * stays null when login fails, so the next task tries to log in again.
	 */
	public static String authKey;
	private static final int CLIENT_VERSION = 12694550;
	/**
	 * Endpoint that receives every POSTed action (get_all, create, update), each sent as the form
	 * field r.
	 */
	private final String url = "https://mail.google.com/tasks/r/d";
	/**
	 * Static counter shared by all tasks. Each built action takes the current value and then
	 * increments it, so the first action sends 1, the next 2, and so on for the life of the
	 * process.
	 */
	private static int requestCode = 1;
	
	public TodoSyncTask(Context context){
		this.context = context;
	}
	
	@Override
	protected Integer doInBackground(Object... param) {
		method = (Integer)param[0];
		
		// Login happens before dispatch so that every request below can send the token as a
		// cookie.
		if(authKey == null){
			authKey = this.doAuth();
		}
		// A code outside the four constants does nothing and the run still returns 1.
		switch(method){
			case TODO_METHOD_INSERT:
				this.insertData((TodoData)param[1]);
				break;
			case TODO_METHOD_UPDATE:
				this.updateData((TodoData)param[1]);
				break;
			case TODO_METHOD_DELETE:
				this.deleteData((TodoData)param[1]);
				break;
			case TODO_GET_ALL:
				if(param.length > 1){
					observer = (TodoSyncObserver)param[1];
				}
				this.getAllTask();
				break;
		}
		
		// 0 if any step set error, otherwise 1.
		return (error)?0:1;
	}
	@Override
	public void onPostExecute(Integer result){
		// Single-item operations never notify anyone; only a full pull with an observer reports
		// its result.
		if(method == TODO_GET_ALL && observer != null){
			observer.refresh(result);
		}
	}
	
	/**
	 * Full pull. It reads a page containing the group list, pushes pending local edits, then
	 * reconciles local groups and tasks with the server data. A body without the expected wrapper
	 * is skipped silently and does not set error.
	 */
	private void getAllTask(){
		final String address = "https://mail.google.com/tasks/canvas?pli=1";
		try {
			
			URL url = new URL(address);
			HttpURLConnection conn = (HttpURLConnection)url.openConnection();
			conn.setRequestProperty("HOST","mail.google.com");
			conn.setRequestProperty("User-Agent", "<アプリの名前>");
			conn.setRequestProperty("ACCEPT", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
			conn.setRequestProperty("Accept-Language", "ja,en-us;q=0.7,en;q=0.3");
			conn.setRequestProperty("Accept-Encoding", "deflate");
			conn.setRequestProperty("Connection", "keep-alive");
			conn.setRequestProperty("Keep-Alive", "115");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
			conn.setRequestProperty("Accept-Charset", "Shift_JIS,utf-8;q=0.7,*;q=0.7");
			conn.setRequestProperty("AT", "1");
			// The login token travels as a cookie; every request method in this class sends the
			// same header set.
			conn.setRequestProperty("Cookie", "GTL="+authKey);
			conn.connect();
			
			InputStream is = conn.getInputStream();
			BufferedReader br = new BufferedReader(new InputStreamReader(is,"UTF-8"));
			String line, msg = "";
			while((line=br.readLine()) != null){
				msg += line;
			}
			
			conn.disconnect();
			// Pushing pending edits here, before the server data is applied, sends local changes
			// out before getTodoEntries overwrites matching rows by sync_id.
			this.incompleteItemSync();
			
            // Cuts out the JSON object wrapped as ({...)}. For a body f({a})}, indexOf("({") is 1,
            // so the start is 2. lastIndexOf(")}") is 5, so substring(2,5) gives {a}. The second
            // test rejects a wrapper with nothing inside it.
            if(msg.indexOf("({") != -1 && msg.indexOf("({") + 1 < msg.lastIndexOf(")}")) {
                msg = msg.substring(msg.indexOf("({") + 1, msg.lastIndexOf(")}"));
                
                JSONObject jsonAll = new JSONObject( msg );
                JSONObject json = jsonAll.getJSONObject("t");
                JSONArray jsonAry = json.getJSONArray("lists");
                long row;
                ContentValues values;
                ContentDBHelper helper = new ContentDBHelper(context);
                SQLiteDatabase db = helper.getWritableDatabase();
                Cursor c;
                JSONObject group;
                String where;
                
                boolean isUpdate;
                
                // 同期したくるまで、latest_sync_pointを-1にしておく
                values = new ContentValues();
                // The -1 mark stays only on groups this response does not mention; the cleanup
                // after the loop relies on it.
                values.put("latest_sync_point", -1);
                db.update("todo_sync_groups", values, null, null);
                db.close();
                
                for(int i=0;i < jsonAry.length();i++){
                	isUpdate = false;
                	row = 0;
                	group = jsonAry.getJSONObject(i);
                	
                	values = new ContentValues();
                	values.put("syncid", group.getString("id"));
                	values.put("groupname", group.getString("name"));
                	// Every returned group gets the response's top-level sync point, which
                	// replaces the -1 mark so the group survives the cleanup.
                	values.put("latest_sync_point", json.getString("latest_sync_point"));
                	db = helper.getWritableDatabase();
                	where = "syncid==?";

                	// Looks up an existing group by its server id to decide between update and
                	// insert.
                	c = db.query(
    	    				"todo_sync_groups",
    	    				new String[]{"rowid"},
    	    				where,
    	    				new String[]{group.getString("id")},
    	    				null,
    	    				null,
    	    				null);
                	
                	if(c != null){
                		// Only the first matching row is used; its rowid becomes the group id
                		// given to the task calls.
                		while(c.moveToNext()){
                			row = c.getLong(0);
                			isUpdate = true;
                			
                			// update
                			db.update(
                					"todo_sync_groups",
                					values,
        	    					"syncid==?",
        	    					new String[]{group.getString("id")});
                			
                			break;
                		}
                		c.close();
                	}
                	
                    if(!isUpdate){
                    	// For a new group the rowid comes from insert, which returns -1 if the
                    	// insert fails.
                    	row = db.insert("todo_sync_groups", null, values);
                    }
                    
                    // Closed before the per-group requests, which open their own connections
                    // through a new helper.
                    db.close();
                    
                    // Server-deleted tasks are removed first, then the current tasks are upserted.
                    // The long rowid is narrowed to int for group_id.
                    this.getDeletedEntries((int)row, group.getString("id"));
                    this.getTodoEntries((int)row, group.getString("id"));
                }
                
                // 存在しないグループを削除する
                db = helper.getWritableDatabase();
                // Groups still carrying the mark were absent from the server's list; their tasks
                // are deleted before the groups themselves.
                c = db.query(
	    				"todo_sync_groups",
	    				new String[]{"rowid"},
	    				"latest_sync_point=='-1'",
	    				null,
	    				null,
	    				null,
	    				null);
            	if(c != null){
            		while(c.moveToNext()){
            			// グループの中のアイテムを削除
            			db.delete("todo_datas", "group_id==" + c.getInt(0), null);
            		}
            		c.close();
            	}
                // グループ削除
                db.delete("todo_sync_groups", "latest_sync_point=='-1'", null);
                db.close();
            }
		} catch (IOException e) {
			// Only I/O and JSON failures are caught here; each one sets error.
			error = true;
			e.printStackTrace();
		} catch (JSONException e) {
			error = true;
			e.printStackTrace();
		}
	}
	
	/**
	 * Pushes local rows that still need syncing: rows not yet marked sync_completed, or rows
	 * flagged deleted, that belong to a server list. A row with a sync_id is deleted remotely if
	 * flagged, otherwise updated; a row without one is created remotely. Each push method opens
	 * its own connection, and failures there set error.
	 */
	private void incompleteItemSync(){
		ContentDBHelper helper = new ContentDBHelper(context);
		SQLiteDatabase db = helper.getWritableDatabase();
		TodoData data;
		TodoDAO dao = new TodoDAO(db, context);
		Cursor c;
		c = db.query(
				"todo_datas",
				new String[]{"rowid"},
				"(sync_completed==0 or deleted==1)"
				+ " and list_id is not null",
				null,
				null,
				null,
				null);
		
		int itemSize = 0;
		int update = 0;
		int delete = 0;
		int insert = 0;
		
		if(c != null){
			while(c.moveToNext()){
				itemSize++;
				data = dao.findById(c.getLong(0));
				// Re-checks list_id on the loaded object and skips rows that have none, since the
				// push requests need a list.
				if(data.getList_id() == null){
					continue;
				}
				// delete, update or insert
				if(data.getSync_id() != null){
					if(data.getDeleted() == 1){
						delete++;
						this.deleteData(data);
					}
					else{
						update++;
						this.updateData(data);
					}
				}
				else{
					insert++;
					LogWriter.d("todo", "incompleteItem insert comp="+data.isSyncCompleted+" deleted="+data.getDeleted());
					this.insertData(data);
				}
				
			}
			c.close();
		}
		
		// Debug summary: rows scanned and how many went to each push path.
		LogWriter.d("todo", "incompleteItemSync itemSize="+itemSize + " update="+update + " delete="+delete + " insert="+insert);
		
		db.close();
	}
	
	/**
	 * Asks the server for one list's tasks including deleted ones, and removes local rows whose
	 * sync_id the server reports as deleted.
	 */
	private void getDeletedEntries(int groupId, String syncId){
		try{
			URL url = new URL(this.url);
			JSONObject json = new JSONObject();
			JSONArray array = new JSONArray();		
			JSONObject json2 = new JSONObject();
			HttpURLConnection conn;
	      	// The array holds a reference to json2, so the fields put into it afterwards still
	      	// appear when the request is serialized.
	      	array.put(json2);
			json2.put("action_type", "get_all");
			json2.put("action_id", requestCode++);
			json2.put("list_id", syncId);
			json2.put("get_deleted", true);
			
			json.put("action_list", array);
			json.put("client_version", CLIENT_VERSION);
			
			LogWriter.d("getTODO", "JSON="+json.toString());
			conn = (HttpURLConnection)url.openConnection();
			conn.setRequestMethod("POST");
			conn.setRequestProperty("HOST", "mail.google.com");
			conn.setRequestProperty("User-Agent", "<アプリの名前>");
			conn.setRequestProperty("ACCEPT", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
			conn.setRequestProperty("Accept-Language", "ja,en-us;q=0.7,en;q=0.3");
			conn.setRequestProperty("Accept-Encoding", "deflate");
			conn.setRequestProperty("Connection", "keep-alive");
			conn.setRequestProperty("Keep-Alive", "115");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
			conn.setRequestProperty("Accept-Charset", "Shift_JIS,utf-8;q=0.7,*;q=0.7");
			conn.setRequestProperty("AT", "1");
			conn.setRequestProperty("Cookie", "GTL="+authKey);

			conn.setDoOutput(true);
			PrintWriter printer = new PrintWriter( conn.getOutputStream() );
			// Here the JSON follows r= without URL encoding, unlike the single-item methods, which
			// encode it.
			printer.print("r="+json.toString());
			printer.close();
			conn.connect();
			InputStream is = conn.getInputStream();
			BufferedReader br = new BufferedReader(new InputStreamReader(is,"UTF-8"));
			String line, msg = "";
			while((line=br.readLine()) != null){
				msg += line;
			}
			conn.disconnect();
			ContentDBHelper helper = new ContentDBHelper(context);
			SQLiteDatabase db = helper.getWritableDatabase();
			try {
            json = new JSONObject( msg );
            
            array = json.getJSONArray("tasks");
			for(int i=0;i < array.length();i++){
				json2 = array.getJSONObject(i);
				// getBoolean throws JSONException when a task lacks the deleted field, which ends
				// the loop and sets error.
				if(json2.getBoolean("deleted")){
					// deleteのものを削除！！
					db.delete("todo_datas", "sync_id == ?", new String[]{json2.getString("id")});
				}
			}
			} catch (JSONException e) {
				// Closes the database before rethrowing, so the outer catch only has to set error.
				db.close();
				throw e;
			}
			db.close();			
			
			
		}
		catch(Exception e){
			// Catches everything, including the rethrown JSONException, and sets error without
			// logging.
			error = true;
		}
		
	}
	
	private void getTodoEntries(int groupId, String syncId){
		try{
			URL url = new URL(this.url);
			JSONObject json = new JSONObject();
			JSONArray array = new JSONArray();		
			JSONObject json2 = new JSONObject();
	      	array.put(json2);
			json2.put("action_type", "get_all");
			json2.put("action_id", requestCode++);
			json2.put("list_id", syncId);
			json2.put("get_deleted", false);
			
			json.put("action_list", array);
			json.put("client_version", 12694550);
			
			LogWriter.d("getTODO", "JSON="+json.toString());
			HttpURLConnection conn = (HttpURLConnection)url.openConnection();
			conn.setRequestMethod("POST");
			conn.setRequestProperty("HOST", "mail.google.com");
			conn.setRequestProperty("User-Agent", "<アプリの名前>");
			conn.setRequestProperty("ACCEPT", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
			conn.setRequestProperty("Accept-Language", "ja,en-us;q=0.7,en;q=0.3");
			conn.setRequestProperty("Accept-Encoding", "deflate");
			conn.setRequestProperty("Connection", "keep-alive");
			conn.setRequestProperty("Keep-Alive", "115");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
			conn.setRequestProperty("Accept-Charset", "Shift_JIS,utf-8;q=0.7,*;q=0.7");
			conn.setRequestProperty("AT", "1");
			conn.setRequestProperty("Cookie", "GTL="+authKey);

			conn.setDoOutput(true);
			PrintWriter printer = new PrintWriter( conn.getOutputStream() );
			printer.print("r="+json.toString());
			printer.close();
			conn.connect();
			InputStream is = conn.getInputStream();
			BufferedReader br = new BufferedReader(new InputStreamReader(is,"UTF-8"));
			String line, msg = "";
			while((line=br.readLine()) != null){
				msg += line;
			}
			conn.disconnect();
			ContentDBHelper helper = new ContentDBHelper(context);
			SQLiteDatabase db = helper.getWritableDatabase();
			try {
            json = new JSONObject( msg );
            Cursor c;
            boolean isUpdate;
            int updateCount;
            
            array = json.getJSONArray("tasks");
            ContentValues values;
			for(int i=0;i < array.length();i++){
				json2 = array.getJSONObject(i);
				
				values = new ContentValues();
				// The sync point comes from the top of the response, so every task in one reply
				// gets the same value.
				values.put("latest_sync_point", json.getString("latest_sync_point"));
	            values.put("titlename", json2.getString("name"));
	            values.put("sync_id", json2.getString("id"));
	            // A task without notes is stored with empty content, which clears any earlier
	            // content on an updated row.
	            if(json2.has("notes")){
	            	values.put("content", json2.getString("notes"));
	            }
	            else{
	            	values.put("content", "");
	            }
	            
	            if(json2.getBoolean("completed")){
	            	values.put("status", 1);
	            }
	            else{
	            	values.put("status", 0);
	            }
	            
	            // Without task_date no contract_date is put. An updated row then keeps its old
	            // date, and an inserted row gets the column default.
	            if(json2.has("task_date")){
	            	Time time = new Time();
	            	// Time.parse reads the server's date string; toMillis(true) converts it while
	            	// ignoring the DST flag.
	            	time.parse(json2.getString("task_date"));
	            	values.put("contract_date", time.toMillis(true));
	            }
	            values.put("list_id", syncId);
	            values.put("group_id", groupId);
	            
	        	// An existing row with the same sync_id is updated in place; otherwise a new row
	        	// is inserted below.
	        	c = db.query("todo_datas", null, "sync_id == ?", new String[]{json2.getString("id")}, null, null, null);
            	isUpdate = false;
            	updateCount = 0;
            	if(c != null){
            		if(c.moveToNext()){
            			isUpdate = true;
            			updateCount = db.update("todo_datas",
    	            			values,
    	            			"sync_id == ?",
    	            			new String[]{json2.getString("id")});
            		}
            		c.close();
            	}
            	
            	LogWriter.d("todo", "getTodoEntries syncId="+json2.getString("id")+" groupId="+groupId+" isUpdate="+isUpdate + " updateCount="+updateCount);
            	
            	if(!isUpdate){
            		db.insert("todo_datas", null, values);
            	}
			}
			} finally {
				// The finally block closes the database on success and on JSON failure; the
				// exception then reaches the outer catch.
				db.close();
			}
			
		}catch (IOException e) {
			error = true;
			e.printStackTrace();
		} catch (JSONException e) {
			error = true;
			e.printStackTrace();
		}
	}
	
	/**
	 * Sends an update action marking the server task deleted. Only after the request succeeds is
	 * the local row removed by rowid.
	 */
	private void deleteData(TodoData data){
		ContentDBHelper helper = new ContentDBHelper(context);
		SQLiteDatabase db = helper.getWritableDatabase();
        URL url;
        HttpURLConnection conn;
        OutputStreamWriter writer;
		JSONObject json = new JSONObject();
      	JSONArray array = new JSONArray();
      	JSONObject json2 = new JSONObject();
      	array.put(json2);
      	
      	try {
			json2.put("action_type", "update");
			json2.put("action_id", ""+requestCode++);
			
			JSONObject json3 = new JSONObject();
	    	json2.put("entity_delta", json3);
	    	
	    	json2.put("id", data.getSync_id());
			
	    	json3.put("deleted",true);
	    	
			json.put("action_list", array);
			json.put("client_version", CLIENT_VERSION);
			json.put("list_id", data.getList_id());
			// The item's own list and sync point go at the top level of the request.
			json.put("latest_sync_point", data.getLatest_sync_point());
		} catch (JSONException e1) {
			error = true;
			e1.printStackTrace();
		}
		LogWriter.d("todo", "sync deleteData JSON="+json.toString());
		
		try {
			url = new URL(this.url);
			conn = (HttpURLConnection)url.openConnection();
			conn.setRequestMethod("POST");
			conn.setRequestProperty("HOST", "mail.google.com");
			conn.setRequestProperty("User-Agent", "<アプリの名前>");
			conn.setRequestProperty("ACCEPT", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
			conn.setRequestProperty("Accept-Language", "ja,en-us;q=0.7,en;q=0.3");
			conn.setRequestProperty("Accept-Encoding", "deflate");
			conn.setRequestProperty("Connection", "keep-alive");
			conn.setRequestProperty("Keep-Alive", "115");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
			conn.setRequestProperty("Accept-Charset", "Shift_JIS,utf-8;q=0.7,*;q=0.7");
			conn.setRequestProperty("AT", "1");
			conn.setRequestProperty("Cookie", "GTL="+authKey);

			conn.setDoOutput(true);
			
			writer = new OutputStreamWriter(conn.getOutputStream(),"UTF-8");

			// The JSON is URL-encoded and written as UTF-8 so it fits the form content type set
			// above.
			writer.write("r="+URLEncoder.encode(json.toString()));
			writer.close();
			conn.connect();
			InputStream is = conn.getInputStream();
			String line,msg = "";
			BufferedReader br = new BufferedReader(new InputStreamReader(is,"UTF-8"));
			
			while((line=br.readLine()) != null){
				msg += line;
			}
			
			conn.disconnect();
			
			// The local row is deleted only if the request and response read threw nothing. On
			// failure it keeps deleted==1, and the next incompleteItemSync sends it again.
			db.delete("todo_datas",
					"rowid==" + data.getRowid(),
					null);
			
		} catch (MalformedURLException e) {
			error = true;
			e.printStackTrace();
		} catch (ProtocolException e) {
			error = true;
			e.printStackTrace();
		} catch (IOException e) {
			error = true;
			e.printStackTrace();
		}
		
		
        db.close();
	}
	
	/**
	 * Sends the item's title, date, notes and completion state as an update to its server task. It
	 * then stores the returned sync point and marks the row synced.
	 */
	private void updateData(TodoData data){
		ContentDBHelper helper = new ContentDBHelper(context);
		SQLiteDatabase db = helper.getWritableDatabase();
        URL url;
        HttpURLConnection conn;
        OutputStreamWriter writer;
        
		JSONObject json = new JSONObject();
      	JSONArray array = new JSONArray();
      	JSONObject json2 = new JSONObject();
      	array.put(json2);
      	
      	try {
			json2.put("action_type", "update");
			json2.put("action_id", ""+requestCode++);
			
			JSONObject json3 = new JSONObject();
	    	json2.put("entity_delta", json3);
	    	
	    	json2.put("id", data.getSync_id());
			
	    	json3.put("name",data.getTitle());
	    	json3.put("entity_type","TASK");
	    	
	    	if(data.getContractDate() != null){
	    		Time time = new Time();
	    		time.set(data.getContractDate().getTime());
	    		// With allDay set, format2445 emits a date-only value, so the time of day is not
	    		// sent.
	    		time.allDay = true;
	    		json3.put("task_date", time.format2445());
	    	}
	    	
			if(data.getContent() != null){
				json3.put("notes", data.getContent());
			}
	    	
	    	// Only status 1 means completed; every other value is sent as false.
	    	if(data.getStatus() == 1){
	    		json3.put("completed",true);
	    	}
	    	else{
	    		json3.put("completed",false);
	    	}
	    	
			json.put("action_list", array);
			json.put("client_version", CLIENT_VERSION);
			json.put("current_list_id", data.getList_id());
	        LogWriter.d("TodoSyncTask", "TodoSync update list_id="+data.getList_id()+" ");
			json.put("latest_sync_point", data.getLatest_sync_point());
		} catch (JSONException e1) {
			error = true;
			e1.printStackTrace();
		}
		LogWriter.d("getTODO", "JSON="+json.toString());
		
		try {
			url = new URL(this.url);
			conn = (HttpURLConnection)url.openConnection();
			conn.setRequestMethod("POST");
			conn.setRequestProperty("HOST", "mail.google.com");
			conn.setRequestProperty("User-Agent", "<アプリの名前>");
			conn.setRequestProperty("ACCEPT", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
			conn.setRequestProperty("Accept-Language", "ja,en-us;q=0.7,en;q=0.3");
			conn.setRequestProperty("Accept-Encoding", "deflate");
			conn.setRequestProperty("Connection", "keep-alive");
			conn.setRequestProperty("Keep-Alive", "115");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
			conn.setRequestProperty("Accept-Charset", "Shift_JIS,utf-8;q=0.7,*;q=0.7");
			conn.setRequestProperty("AT", "1");
			conn.setRequestProperty("Cookie", "GTL="+authKey);

			conn.setDoOutput(true);
			
			writer = new OutputStreamWriter(conn.getOutputStream(),"UTF-8");

			writer.write("r="+URLEncoder.encode(json.toString()));
			writer.close();
			conn.connect();
			InputStream is = conn.getInputStream();
			String line,msg = "";
			BufferedReader br = new BufferedReader(new InputStreamReader(is,"UTF-8"));
			
			while((line=br.readLine()) != null){
				msg += line;
			}
			
			conn.disconnect();
			json = new JSONObject( msg );
            ContentValues values = new ContentValues();
            // sync_completed=1 takes the row out of incompleteItemSync's query unless it is later
            // flagged deleted.
            values.put("latest_sync_point", json.getLong("latest_sync_point"));
            values.put("sync_completed", 1);
            db.update("todo_datas",
					values,
					"rowid==" + data.getRowid(),
					null);
			
		} catch (MalformedURLException e) {
			// On any failure sync_completed is left as it was, so an unsynced row is pushed again
			// on the next full pull.
			error = true;
			e.printStackTrace();
		} catch (ProtocolException e) {
			error = true;
			e.printStackTrace();
		} catch (IOException e) {
			error = true;
			e.printStackTrace();
		} catch (JSONException e) {
			error = true;
			e.printStackTrace();
		}
		
		
        db.close();
	}
	
	/**
	 * Creates the item as a task in its server list, then writes the server-assigned id and sync
	 * point back to the local row and marks it synced.
	 */
	private void insertData(TodoData data){
		ContentDBHelper helper = new ContentDBHelper(context);
		SQLiteDatabase db = helper.getWritableDatabase();
		TodoDAO dao = new TodoDAO(db, context);
		URL url;
        HttpURLConnection conn;
        OutputStreamWriter writer;
        
		JSONObject json = new JSONObject();
      	JSONArray array = new JSONArray();
      	JSONObject json2 = new JSONObject();
      	array.put(json2);
      	         
      	try {
			json2.put("action_type", "create");
			json2.put("action_id", ""+requestCode++);
			// Index 0 asks for the new task at the first position in its list.
			json2.put("index", 0);
			JSONObject json3 = new JSONObject();
	    	json2.put("entity_delta", json3);
	    	json3.put("name",data.getTitle());
	    	// org.json's put with a null value removes the key, so creator_id is absent from the
	    	// sent JSON.
	    	json3.put("creator_id",null);
	    	json3.put("entity_type","TASK");
	    	if(data.getStatus() == 1){
	    		json3.put("completed",true);
	    	}
	    	else{
	    		json3.put("completed",false);
	    	}
	    	
			if(data.getContractDate() != null){
	    		Time time = new Time();
	    		time.set(data.getContractDate().getTime());
	    		time.allDay = true;
	    		json3.put("task_date", time.format2445());
	    	}
	    	
			if(data.getContent() != null){
				json3.put("notes", data.getContent());
			}
	    	
			// todo追加場所の定義
			json2.put("parent_id", data.getList_id());
			// The list id is used both as the parent and as the list, with the parent's type given
			// as GROUP.
			json2.put("dest_parent_type", "GROUP");
			json2.put("list_id", data.getList_id());
	    	
			json.put("action_list", array);
			json.put("client_version", CLIENT_VERSION);
			json.put("current_list_id", data.getList_id());
			json.put("latest_sync_point", data.getLatest_sync_point());
		} catch (JSONException e1) {
			error = true;
		}
		LogWriter.d("todo", "insert JSON="+json.toString());
		
		try {
			url = new URL(this.url);
			conn = (HttpURLConnection)url.openConnection();
			conn.setRequestMethod("POST");
			conn.setRequestProperty("HOST", "mail.google.com");
			conn.setRequestProperty("User-Agent", "<アプリの名前>");
			conn.setRequestProperty("ACCEPT", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
			conn.setRequestProperty("Accept-Language", "ja,en-us;q=0.7,en;q=0.3");
			conn.setRequestProperty("Accept-Encoding", "deflate");
			conn.setRequestProperty("Connection", "keep-alive");
			conn.setRequestProperty("Keep-Alive", "115");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
			conn.setRequestProperty("Accept-Charset", "Shift_JIS,utf-8;q=0.7,*;q=0.7");
			conn.setRequestProperty("AT", "1");
			conn.setRequestProperty("Cookie", "GTL="+authKey);

			conn.setDoOutput(true);
			
			writer = new OutputStreamWriter(conn.getOutputStream(),"UTF-8");

			writer.write("r="+URLEncoder.encode(json.toString()));
			writer.close();
			conn.connect();
			InputStream is = conn.getInputStream();
			String line,msg = "";
			BufferedReader br = new BufferedReader(new InputStreamReader(is,"UTF-8"));
			
			while((line=br.readLine()) != null){
				msg += line;
			}
			
			conn.disconnect();
			
			json = new JSONObject( msg );
			// For each entry in results, its new_id becomes the row's sync_id, together with the
			// response's sync point.
			JSONArray array2 = json.getJSONArray("results");
			for(int i = 0;i< array2.length();i++){
				ContentValues values = new ContentValues();
				json2 = array2.getJSONObject(i);
				data.setLatest_sync_point(json.getLong("latest_sync_point"));
	            LogWriter.d("todo", "insert update id="+data.getRowid()+" syncId="+data.getSync_id());
				// With a sync_id stored, later pending changes to this row go through updateData
				// or deleteData instead of a second create.
				data.setSync_id(json2.getString("new_id"));
				values.put("sync_id", data.getSync_id());
	            values.put("latest_sync_point", data.getLatest_sync_point());
	            values.put("sync_completed", 1);
				db.update("todo_datas",
						values,
						"rowid=" + data.getRowid(),
						null);
			}
			
		} catch (MalformedURLException e) {
			error = true;
		} catch (ProtocolException e) {
			error = true;
		} catch (IOException e) {
			error = true;
		} catch (JSONException e) {
			error = true;
		}
        db.close();
	}
	
	
	/**
	 * Logs in with the account and password kept in default preferences and returns the Auth value
	 * from the response, or null.
	 */
	private String doAuth(){
        final String URL = "https://www.google.com/accounts/ClientLogin";
        String authKey = null;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Both values default to empty strings when nothing is saved.
        String account = pref.getString("account", "");
        String password = pref.getString("password", "");
        // An account name without '@' gets the default mail domain appended.
        if(account.indexOf('@') == -1){
        	account+="@gmail.com";
        }
        
        DefaultHttpClient httpClient = new DefaultHttpClient();
        BufferedReader br = null;
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        nvps.add(new BasicNameValuePair("Email",account));
        nvps.add(new BasicNameValuePair("Passwd",password));
        nvps.add(new BasicNameValuePair("service", "goanna_mobile"));
        nvps.add(new BasicNameValuePair("source", "APP_SOURCE_PLACEHOLDER"));
        nvps.add(new BasicNameValuePair("accountType", "HOSTED_OR_GOOGLE"));

        HttpPost httpost = new HttpPost(URL);
        try {
            // The fields are sent form-encoded in UTF-8.
            httpost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
            HttpResponse response = httpClient.execute(httpost);
    		try{
        	    br = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
        	    String line = null;
        	    while ((line = br.readLine()) != null) {
        	      // The response holds key=value lines. A line Auth=abc splits into two parts and
        	      // returns abc. A value that itself contains '=' splits into more parts and is
        	      // skipped.
        	      String[] s = line.split("=");
        	      if (s.length == 2) {
        	        if (s[0].equalsIgnoreCase("auth")) {
        	          authKey = s[1];                       
        	          // Returning inside the try still runs the finally block below, which closes
        	          // the reader.
        	          return authKey;
        	        }
        	      }
        	    }
    		}catch (IllegalStateException e) {
    	      error = true;
    	      e.printStackTrace();
    	  	} catch (IOException e) {
    	      error = true;
    	    }finally{
    	      if (br != null) {
    	        try {
					br.close();
				} catch (IOException e) {
					error = true;
				}
    	      }
    	    }
    	  } catch (UnsupportedEncodingException e) {
  	      error = true;
  	    } catch (ClientProtocolException e) {
  	      error = true;
  	      e.printStackTrace();
  	    } catch (IOException e) {
  	      error = true;
  	      e.printStackTrace();
  	    }
        // null when no Auth line was found or an exception was caught; the caller stores it in the
        // static field either way.
        return authKey;
	}
	
}
