package jp.co.velbemex.android.elenote.contents;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TimePicker;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.velbemex.android.elenote.R;
import jp.co.velbemex.android.elenote.container.TodoData;
import jp.co.velbemex.android.elenote.contents.adapter.TodoGroupAdapter;
import jp.co.velbemex.android.elenote.contents.container.TodoGroup;
import jp.co.velbemex.android.elenote.contents.database.ContentDBHelper;
import jp.co.velbemex.android.elenote.contents.database.TodoDAO;
import jp.co.velbemex.android.elenote.contents.database.TodoGroupDAO;
import jp.co.velbemex.android.elenote.listener.SetDateClickListener;
import jp.co.velbemex.android.elenote.util.AnalyzeUtil;
import jp.co.velbemex.android.elenote.util.EleNotePackageUtil;
import jp.co.velbemex.android.elenote.util.LogWriter;
import jp.co.velbemex.android.elenote.util.TodoTimePickerDialog;

/**
 * ToDo内容データの閲覧、追加、編集、削除などを行うActivity
 */
public class TodoEditActivity extends Activity {

    private EditText titleEdit;
    private EditText contentEdit;
    private Spinner groupSpinner;
    private Spinner statusSpinner;
    private RatingBar priorityBar;
    /**
     * Date buttons double as labels. Their text is either a device-format date or the
     * date_none_text string, and the save handler parses that text back into a Date.
     */
    private Button contractDateButton;
    private Button executionDateButton;
    /**
     * Holds the alarm time as text, either "HH:mm" or EMPTY_ALARM_TIME; this text is what gets
     * saved.
     */
    private Button mAlarmTimeButton;
    TimePickerDialog alarmTimePickDialog;

    private Button saveButton;
    private Button cancelButton;
    private Button deleteButton;

    private Context context;
    private SQLiteDatabase db;
    private List<TodoGroup> groupList;
    private TodoGroupAdapter groupAdapter;
    
    private TodoDAO dao;
    private TodoGroupDAO groupDAO;
    /**
     * Item being edited, loaded by setDefaultViews; stays null for a new item until the save
     * handler creates one.
     */
    private TodoData data;
    /**
     * -1 means a new item. Any other value is the row being edited, and the save handler picks
     * update over insert by this test.
     */
    private int rowId = -1;
    private boolean isEditData = false;
    /**
     * Localized "none" label for the alarm button, compared by text equality both when opening the
     * picker and by setDefaultViews.
     */
    private String EMPTY_ALARM_TIME;
    /**
     * URI taken from a view-action Intent and echoed back in every result Intent; stays empty when
     * the Activity was opened without that action.
     */
    private String retChangeUri = "";

    @Override
    protected void onStart()
    {
        super.onStart();
        AnalyzeUtil.reportActivityStart(this);
    }
    
    @Override
    protected void onRestart()
    {
        super.onRestart();
    }
    
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the soft keyboard closed when the form first appears, even though it opens with
        // text fields.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.todo_edit);
        context = this;

        // Must be read before setDefaultViews, which puts this text on the alarm button for items
        // saved without an alarm.
        EMPTY_ALARM_TIME = context.getString(R.string.button_setting_none);
        
        titleEdit = (EditText)findViewById(R.id.title_edit);
        contentEdit = (EditText)findViewById(R.id.content_edit);
        groupSpinner = (Spinner)findViewById(R.id.group_spinner);
        statusSpinner = (Spinner)findViewById(R.id.status_spinner);
        priorityBar = (RatingBar)findViewById(R.id.priority_rating);
        contractDateButton = (Button)findViewById(R.id.contractDate);
        executionDateButton = (Button)findViewById(R.id.executionDate);
        saveButton = (Button)findViewById(R.id.save);
        cancelButton = (Button)findViewById(R.id.cancel);
        deleteButton = (Button)findViewById(R.id.delete);
        mAlarmTimeButton = (Button)findViewById(R.id.alarmTime);

        ContentDBHelper helper = new ContentDBHelper(context);
        // The database stays open for the life of the Activity. It is closed by the save or delete
        // handler before finishing, or else by onDestroy.
        db = helper.getWritableDatabase();
        dao = new TodoDAO(db, context);
        groupDAO = new TodoGroupDAO(db);
        groupList = groupDAO.findAll(); 

        //全グループ表示選択時、リストの先頭から全グループが選択されるようなごまかし処理
        //リストから全グループを削除
        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(context);
        // When the show_allGroup preference is on (default true), the stored "all groups" entry is
        // dropped from the choices. That entry is the one whose ID equals the allGroupId
        // preference and which has no sync ID, so it is never offered as a real group.
        if( groupList.size() > 0){
            for(int i = 0; i < groupList.size() ; i++){
                TodoGroup record = groupList.get(i);
                //全グループを持つ場合
                if(preference.getBoolean("show_allGroup", true)){
                   
                    LogWriter.d("TodoEditActivity", "TodoEditActivity record.getGroupId--->"+record.getGroupId());
                    LogWriter.d("TodoEditActivity", "TodoEditActivity preference.getAllGroupId--->"+preference.getLong("allGroupId", -1));
                    if(record.getGroupId() == (preference.getLong("allGroupId", -1)) && TextUtils.isEmpty(record.getSyncId())){
                        groupList.remove(i);
                        LogWriter.d("TodoEditActivity", "TodoEditActivity  groupList.remove-->"+i);
                    }
                }
            }
        }
        // The "none" choice is inserted at index 0 with group ID 0, which shifts every stored
        // group down one position; all later index lookups include this entry.
        TodoGroup noneGroup = new TodoGroup();
        noneGroup.setGroupId(0);
        noneGroup.setGroupName(getString( R.string.nothing_group ));
        groupList.add(0,noneGroup);
        groupAdapter = new TodoGroupAdapter(context, android.R.layout.simple_spinner_item, groupList, groupDAO);
        groupAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        groupSpinner.setAdapter(groupAdapter);

        // The caller passes a preferred spinner index ("group", default 0) plus the group ID and
        // sync ID of the group it was showing, used below to find the matching position.
        int groupIndex = getIntent().getIntExtra("group", 0); 
        int groupID = getIntent().getIntExtra("groupId", -1); 
        String  syncID =  getIntent().getStringExtra("syncId");
        LogWriter.d("TodoEditActivity", "groupIndex!!!!!!!!!-------->"+groupIndex);
        LogWriter.d("TodoEditActivity", "groupId!!!!!!!!!!!!!!-------->"+groupID);
        LogWriter.d("TodoEditActivity", "syncId!!!!!!!!!!!!!!!-------->"+syncID);
        
        preference = PreferenceManager.getDefaultSharedPreferences(context);
        //プリファレンスに全グループ表示が選択されていて、グループデータがある場合
        if(preference.getBoolean("show_allGroup", true)){
            if(groupList.size() > 0){
                for(int i = 0; i < groupList.size(); i++){
                    TodoGroup record = groupList.get(i);
                    //同期idが空の場合で、選択されたグループがプリファレンスの全グループだった場合、
                    //グループIndex="0"で全グループが選択されたことにする
                    if(TextUtils.isEmpty(syncID) && groupID == preference.getLong("allGroupId", -1)){
                        groupIndex = 0;
                        break;
                    }
                    
                    //1.選択されたグループのグループIDと、リスト内のDBデータグループID
                    //2.選択されたグループの同期IDと、リスト内のDBデータ同期ID が一致した場合
                    if(record.getGroupId() == groupID){
                        String strRecordSyncID = record.getSyncId();
                        String strSyncID = syncID;
                        if(strRecordSyncID == null){
                            strRecordSyncID = "";
                        }
                        if(strSyncID == null){
                            strSyncID = "";
                        }
                        if(strRecordSyncID.equals(strSyncID)){
                            //何番目のグループが選択されているかを取得
                            LogWriter.d("TodoEditActivity", "groupIndex------------------>"+i);
                            groupIndex = i;
                            break;
                        }
                    }
                }
                    
            }
        }
        
        LogWriter.d("todo","index=" + groupIndex + " groupSize=" + groupList.size());
        // A default selection only; setDefaultViews overrides it when an existing item is loaded.
        groupSpinner.setSelection(groupIndex);

        //ステータススピナーの設定
        ArrayAdapter<CharSequence> statusAdapter = ArrayAdapter.createFromResource(this,
                R.array.todo_status,android.R.layout.simple_spinner_item);
        statusAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        statusSpinner.setAdapter(statusAdapter);

        //保存ボタンの設定
        saveButton.setOnClickListener(
                new Button.OnClickListener(){

                    public void onClick(View v) {
                        if(data == null){
                            data = new TodoData();
                        }
                        List<String> methodList = new ArrayList<String>();
                        List<String> todoIdList = new ArrayList<String>();
                        
                        int groupIndex = groupSpinner.getSelectedItemPosition();
                        data.setTitle(titleEdit.getText().toString());
                        data.setContent(contentEdit.getText().toString());
                        data.setPriority(priorityBar.getRating());
                        data.setStatus(statusSpinner.getSelectedItemPosition());
                        // The group fields come from the selected list entry. Choosing "none" at
                        // position 0 gives group ID 0 and that entry's unset sync point and sync
                        // ID.
                        data.setGroupId(groupList.get(groupIndex).getGroupId());
                        data.setLatest_sync_point(groupList.get(groupIndex).getLatestSyncPoint()); //ローカル追加時保存
                        
                        // アラーム時間を設定
                        data.setAlarmTime(mAlarmTimeButton.getText().toString());
                        
                        // アラーム時間の最新値をオプション設定として保存する
                        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(context); 
                        // The last saved alarm text becomes the preset that setDefaultViews shows
                        // for the next new item, in place of the "08:00" default.
                        preference.edit().putString("todo_alarm_preset_time", mAlarmTimeButton.getText().toString()).commit();
                        
                        // 親グループの同期IDを設定する
                        data.setLatest_sync_point(groupList.get(groupIndex).getLatestSyncPoint()); //ローカル追加時保存
                        // list_id links the item to its group's sync ID. The update branch below
                        // compares it with the stored row to detect a group move.
                        data.setList_id(groupList.get(groupIndex).getSyncId());
                        LogWriter.d("TodoEditActivity", "TodoCommit  list_id="+ data.getList_id() +" group="+groupList.get(groupIndex).getGroupName());
                        // Uses the same device date format that setDefaultViews uses to render the
                        // buttons, so the text parses back. The none label maps to a null date.
                        java.text.DateFormat format = android.text.format.DateFormat.getDateFormat(context); 

                        try {
                            if (!contractDateButton.getText().toString().equals(context.getString(R.string.date_none_text))) {
                                Date contractDate = format.parse(contractDateButton.getText().toString());
                                data.setContractDate(contractDate);
                            } else {
                                data.setContractDate(null);
                            }
                            if (!executionDateButton.getText().toString().equals(context.getString(R.string.date_none_text))) {
                                Date executionDate = format.parse(executionDateButton.getText().toString());
                                data.setExecutionDate(executionDate);
                            } else {
                                data.setExecutionDate(null);
                            }
                        } catch( Exception e) {
                            // A parse failure only prints the trace and the save goes on. A date
                            // not yet assigned in this block keeps whatever value data already
                            // held.
                            e.printStackTrace();
                        }

                        Intent intent = new Intent();
                        if (rowId != -1) {
                            LogWriter.d("todo","update execution=" + data.getExecutionDate() + " contract=" + data.getContractDate());
                            // Loads the stored row before updating so its old list_id can be
                            // compared with the new one.
                            TodoData dummyData = dao.findById(data.getRowid());
                            int res = (int)dao.update( data );
                            // The row moved when its list_id changed, as update() decides; then the
                            // caller is told of a delete of the old row and an insert of the row
                            // returned by update.
                            if( dummyData != null && !TextUtils.equals(dummyData.getList_id(), data.getList_id())) {//変更前グループと変更後グループが異なる場合
                               intent.putExtra("removeid", data.getRowid());
                               intent.putExtra("saveid", res);
                               methodList.add("delete");
                               todoIdList.add(Integer.toString(dummyData.getRowid()));
                               LogWriter.d("TodoEditActivity", "data.getRowid------------>"+dummyData.getRowid());
                               methodList.add("insert");
                               todoIdList.add(Integer.toString(res));
                            } else {
                                intent.putExtra("updateid", data.getRowid());
                                methodList.add("update");
                                todoIdList.add(Integer.toString(data.getRowid()));
                            }
                        } else {
                            LogWriter.d("test","insert group="+data.getGroupId());
                            // New row: the generated row ID is kept in rowId and reported back as
                            // "saveid".
                            rowId = (int)dao.insert( data );
                            intent.putExtra("saveid", rowId);
                            methodList.add("insert");
                            todoIdList.add(Integer.toString(rowId));
                        }
                        // ToDoリストをウィジェットに反映させるメソッドを呼ぶ
                        updateTodoWidget();
                        
                        // Flattens the two lists into arrays of equal length. A group move, for
                        // example, gives eventID {oldId, newId} and method {"delete", "insert"},
                        // each flagged true in isTodo.
                        String[] arrayEventId = new String[todoIdList.size()];
                        String[] arrayEventName = new String[todoIdList.size()];
                        boolean[] arrayIsTodo = new boolean[todoIdList.size()];
                        for(int i = 0; i < todoIdList.size(); i++){
                            arrayEventId[i] = todoIdList.get(i); 
                            arrayEventName[i] = methodList.get(i); 
                            arrayIsTodo[i] = true;
                        }
                        intent.putExtra("eventID", arrayEventId );
                        intent.putExtra("method", arrayEventName );
                        intent.putExtra("isTodo", arrayIsTodo );
                        intent.putExtra("startOnResume", true);
                        
                        //変更後のタイトルとUriを渡す
                        String changeTitleArray[] = { titleEdit.getText().toString() };
                        String retUriArray[] = { retChangeUri };
                        intent.putExtra("retChangeTitle", changeTitleArray);
                        intent.putExtra("retChangeUri", retUriArray);

                        // Closed here because finish follows at once. The isOpen check in
                        // onDestroy prevents a second close.
                        if(db != null && db.isOpen()){
                            db.close();
                        }
                        setResult(Activity.RESULT_OK, intent);
                        TodoEditActivity.this.finish();
                    }
                });

        //キャンセルボタンの設定
        cancelButton.setOnClickListener(
                new Button.OnClickListener(){
                    // Asks for confirmation, then finishes without setResult, so the caller
                    // receives the default RESULT_CANCELED and nothing is written.
                    public void onClick( View view ) {
                        //キャンセル確認ダイアログの設定
                        new AlertDialog.Builder( context )
                        .setTitle( R.string.ToDoAPP )
                        .setMessage( R.string.CancelMessege )
                        .setPositiveButton( R.string.yes, new DialogInterface.OnClickListener(){
                            public void onClick( DialogInterface dialog, int which ) {
                                TodoEditActivity.this.finish();
                            }
                        })
                        .setNegativeButton( R.string.no, null )
                        .show();
                    }
                });

        //削除ボタンの設定
        deleteButton.setOnClickListener(
                new Button.OnClickListener(){
                    // This button is hidden for new items by setDefaultViews, so data has been
                    // loaded from the database whenever it can be pressed.
                    public void onClick(View view) {
                        //削除確認ダイアログの設定
                        new AlertDialog.Builder( context )
                        .setTitle( R.string.ToDoAPP )
                        .setMessage( R.string.DeleteMessage )
                        .setPositiveButton( R.string.OK, new DialogInterface.OnClickListener() {
                            public void onClick( DialogInterface dialog, int which ) {
                               //呼び出し元へidを渡す 
                               Intent intent = new Intent();
                               // The caller gets the deleted row as "removeid" and a single
                               // "delete" event. The title placeholder is informationNoTitle
                               // because the item no longer has one.
                               intent.putExtra("removeid" , data.getRowid()); 
                               String changeTitleArray[] = { context.getResources().getString(R.string.informationNoTitle) };
                               String retUriArray[] = { retChangeUri };
                               intent.putExtra("retChangeTitle", changeTitleArray);
                               intent.putExtra("retChangeUri", retUriArray);
                               String[] arrayEventId = new String[1];
                               String[] arrayEventName = new String[1];
                               boolean[] arrayIsTodo = new boolean[1];
                               arrayEventId[0] = Integer.toString(data.getRowid());
                               arrayEventName[0] = "delete";
                               arrayIsTodo[0] = true;
                               intent.putExtra("eventID", arrayEventId );
                               intent.putExtra("method", arrayEventName );
                               intent.putExtra("isTodo", arrayIsTodo );
                               // The row is deleted before the database is closed; the widget
                               // refresh follows after the close.
                               dao.delete(data.getRowid());
                               if(db != null && db.isOpen()){
                                   db.close();
                               }
                               
                               // ToDoリストをウィジェットに反映させるメソッドを呼ぶ
                               updateTodoWidget();
                               
                               intent.putExtra("startOnResume", true);
                               setResult(Activity.RESULT_OK, intent);
                               TodoEditActivity.this.finish();
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .show();
                    }
                });        
        
        
        setDefaultViews();
    }
    
    /**
     * 画面初期値を設定する
     */
    private void setDefaultViews() {
        // nullチェック
        if(this.getIntent() == null) {
            // Without an Intent, no fields are filled, rowId stays -1 and the delete button stays
            // visible.
            return;
        }        
        //編集データか判断
        isEditData = true;

        // A plain launch carries the row in the "rowID" extra, defaulting to -1 for a new item. A
        // view-action launch takes it from the data URI's path segment at index 1, so segments {x,
        // 42} give row 42, and parseInt throws if that segment is not numeric.
        if(this.getIntent().getAction() == null){
            rowId = this.getIntent().getIntExtra("rowID", -1);
        } else if(this.getIntent().getAction().equals(EleNotePackageUtil.getViewAction(getApplicationContext())) ){
            rowId = Integer.parseInt(getIntent().getData().getPathSegments().get(1));
            retChangeUri = getIntent().getStringExtra("uri");
            LogWriter.d("TodoEditActivity", "getIntent().getStringExtra-->"+getIntent().getStringExtra("uri"));
        }
        NotificationManager mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // A notification for this item uses the row ID as its notification ID, so opening the item
        // clears it.
        mNotificationManager.cancel(rowId);
        java.text.DateFormat format = android.text.format.DateFormat.getDateFormat(context);
        Date dateInstance = new Date();
        
        // アラーム時間をセット
        String alarmTime = PreferenceManager.getDefaultSharedPreferences(context).getString("todo_alarm_preset_time", "08:00");
        
        //データの取得とセット
        if(rowId != -1){
            data = dao.findById(rowId);
        
            // アラーム時間の設定
            if(data.getAlarmTime() != null) {
                alarmTime = data.getAlarmTime();
            }else{
                alarmTime = EMPTY_ALARM_TIME ;
            }
           
            titleEdit.setText(data.getTitle());
            contentEdit.setText(data.getContent());
            priorityBar.setRating(data.getPriority());
            statusSpinner.setSelection(data.getStatus());
            
            //ボタンの設定
            Date date = data.getExecutionDate();
            // With no execution date, the button shows the none label but its picker still opens
            // on today's date.
            if (date == null) {
                date = new Date(System.currentTimeMillis());
                executionDateButton.setText(context.getString(R.string.date_none_text));
            }
            // Date.getYear counts from 1900 and getMonth from 0, so a getMonth of 0 becomes month
            // 1. The picker listener receives one-based month values.
            int year = date.getYear() + 1900;
            int month = date.getMonth() + 1;
            int day = date.getDate();
            executionDateButton.setOnClickListener(new SetDateClickListener(context, year, month, day, true));        
            if (data.getExecutionDate() != null) {
                // Setting day 1 first stops setMonth from rolling over. For example, if
                // dateInstance is on the 31st and the target month has 30 days, setMonth alone
                // would move into the next month before setDate runs.
                dateInstance.setDate(1);
                dateInstance.setYear(year - 1900);
                dateInstance.setMonth(month - 1);
                dateInstance.setDate(day);
                executionDateButton.setText(format.format(dateInstance));
            }
            date = data.getContractDate();
            if (date == null) {
                date = new Date(System.currentTimeMillis());
                contractDateButton.setText(context.getString(R.string.date_none_text));
            }
            year = date.getYear() + 1900;
            month = date.getMonth() + 1;
            day = date.getDate();
            contractDateButton.setOnClickListener(new SetDateClickListener(context, year, month, day, false));        
            if (data.getContractDate() != null) {
                dateInstance.setDate(1);
                dateInstance.setYear(year - 1900);
                dateInstance.setMonth(month - 1);
                dateInstance.setDate(day);
                contractDateButton.setText(format.format(dateInstance));
            }
            
            //スピナー位置の設定
            int i;
            // Matches on group ID, and also on sync ID so that a local group and a synced group
            // sharing an ID are told apart. If nothing matches, the "none" entry at position 0 is
            // selected.
            for(i = 0; i < groupList.size(); i++){
                if (data.getGroupId() == groupList.get(i).getGroupId()) {
                    //1.未同期グループ同士
                    if(TextUtils.isEmpty(data.getList_id()) && TextUtils.isEmpty(groupList.get(i).getSyncId())){
                        break;
                    }else if(!TextUtils.isEmpty(data.getList_id())){  //2.eleNote同期済み且つグループid同一
                            String strList_id = data.getList_id();
                            String strSyncId = groupList.get(i).getSyncId();
                            if(TextUtils.isEmpty(strList_id)){
                                strList_id = "";
                            }
                            if(TextUtils.isEmpty(strSyncId)){
                                strSyncId = "";
                            }
                            if(strList_id.equals(strSyncId)){
                                break;
                            }
                    }
                }
            }
            // When no group matched, the loop ends with i equal to the list size, and the "none"
            // entry is selected instead.
            if (i >= groupList.size()) {
                i = 0;
            }
            LogWriter.d("todo","groupSpinner selection=" + i + " groupId=" + data.getGroupId() + " listId=" + data.getList_id() + " syncId=" + data.getSync_id());
            groupSpinner.setSelection(i);
        }else{
            // New item: both pickers start on today. The execution button shows the none label,
            // the contract button shows today's formatted date, and delete is hidden because there
            // is no row yet.
            Date date = new Date(System.currentTimeMillis());
            int year = date.getYear() + 1900;
            int month = date.getMonth() + 1;
            int day = date.getDate();
            executionDateButton.setOnClickListener(new SetDateClickListener(context, year, month, day, true));
            dateInstance.setYear(year - 1900);
            dateInstance.setMonth(month - 1);
            dateInstance.setDate(day);
            executionDateButton.setText(context.getString(R.string.date_none_text));
            contractDateButton.setOnClickListener(new SetDateClickListener(context, year, month, day, false));
            contractDateButton.setText(format.format(dateInstance));
            deleteButton.setVisibility(View.GONE);
        }

        // アラーム時間の設定
        mAlarmTimeButton.setText(alarmTime);
        mAlarmTimeButton.setOnClickListener(new Button.OnClickListener() {

            // Opens a time picker at the time on the button. The none label opens at 08:00, and
            // the chosen time is written back as text.
            public void onClick(View v) {
                // ラベルから時間のデータをとる
                SimpleDateFormat df = new SimpleDateFormat("HH:mm");
                Date alarmDate = null;
                try {
                    if(mAlarmTimeButton.getText().equals(EMPTY_ALARM_TIME)) {
                        alarmDate = df.parse("08:00");
                    }else{
                        alarmDate = df.parse(mAlarmTimeButton.getText().toString());
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                
                // コールバック
                TimePickerDialog.OnTimeSetListener listener = new TimePickerDialog.OnTimeSetListener() {

                    public void onTimeSet(TimePicker view, int hourOfDay,
                            int minute) {
                        // 時間をセット

                        if(hourOfDay != -1){
                            // Zero-pads both parts through string concatenation. Hour 7 and minute
                            // 5 give "0", "7", ":", "0", "5", which is "07:05".
                            mAlarmTimeButton.setText("" + hourOfDay / 10 + hourOfDay % 10 + ":" + minute / 10 + minute % 10);
                        }else{
                            // An hour of -1 from the dialog clears the alarm back to the none
                            // label.
                            mAlarmTimeButton.setText(EMPTY_ALARM_TIME);
                        }
                    }
                    
                };
                
                // If parsing failed, the picker opens at 08:00.
                if (alarmDate == null) {
                    alarmDate = new Date();
                    alarmDate.setHours(8);
                    alarmDate.setMinutes(0);
                }
                // A new dialog is built on each click, opened at the hour and minute of alarmDate.
                TodoTimePickerDialog alarmTimePickDialog = new TodoTimePickerDialog(context, listener, alarmDate.getHours(), alarmDate.getMinutes());
                alarmTimePickDialog.show();
            }

        });
    }
    

    // ウィジェット更新用サービスを呼び出す
    final void updateTodoWidget() {
        Intent intentWidgetService = new Intent("jp.co.velbemex.android.elenote.AppWidgetUpdate");
        startService(intentWidgetService);

        //ブロードキャストを送信
        Intent broadcastIntent = new Intent("android.appwidget.action.TODO_UPDATE");
        sendBroadcast(broadcastIntent);
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Covers exits that close nothing themselves, such as cancel or the back key. Save and
        // delete have already closed the database, so the isOpen check skips them.
        if(db != null && db.isOpen()){
            db.close();
        }
    }
}
