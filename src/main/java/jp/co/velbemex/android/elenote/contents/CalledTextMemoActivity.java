/*
 * Shows the text memos stored in the database as a checkable list so the user can pick some and
 * return them to the calling screen as content URIs with titles. Rows are read through TextMemoDAO
 * into myData, which backs a CalledAdapter. A tap toggles a row's check flag, and reSetListView
 * and setList rebuild the list while carrying check marks over by row id. Context-menu actions
 * edit, delete, rename, share and attach clipboard information, and each delete or rename is
 * recorded in retUriList/retTitleList, which every exit path returns as
 * retChangeUri/retChangeTitle. The database is closed before editing and on pause, so every later
 * database use reopens it first.
 */
package jp.co.velbemex.android.elenote.contents;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.co.velbemex.android.elenote.InformationListDialog;
import jp.co.velbemex.android.elenote.R;
import jp.co.velbemex.android.elenote.container.ListData;
import jp.co.velbemex.android.elenote.contents.adapter.CalledAdapter;
import jp.co.velbemex.android.elenote.contents.container.TextMemoData;
import jp.co.velbemex.android.elenote.contents.container.TextTitles;
import jp.co.velbemex.android.elenote.contents.database.ContentDBHelper;
import jp.co.velbemex.android.elenote.contents.database.TextMemoDAO;
import jp.co.velbemex.android.elenote.util.DirectoryChecker;
import jp.co.velbemex.android.elenote.util.EleNotePackageUtil;
import jp.co.velbemex.android.elenote.util.InformationClipboard;
import jp.co.velbemex.android.elenote.util.LogWriter;
import jp.co.velbemex.android.elenote.util.ResultValueManager;

public class CalledTextMemoActivity extends Activity {

	/**
	 * Request code 3 is handled in onActivityResult as a result whose retUri entries are attached
	 * to the memo held in rowIDNow.
	 */
	private final int INTENT_INFORMATION = 3;

	/**
	 * Menu item ids only; the group numbers passed to menu.add in onCreateContextMenu are separate
	 * and decide which items get disabled.
	 */
	private static final int CONTEXT_MENU_EDIT = 1;
	private static final int CONTEXT_MENU_DELETE = 2;
	private static final int CONTEXT_MENU_CHANGE = 3;
	private static final int CONTEXT_MENU_OUTPUT = 4;
	private static final int CONTEXT_MENU_REGISTER = 5;
	private static final int CONTEXT_MENU_COPY = 6;
	private static final int CONTEXT_MENU_PAST = 7;
	private static final int CONTEXT_MENU_SHARE = 8;
	/**
	 * Owner name passed to every InformationClipboard call, so links are keyed by this name plus a
	 * memo row id.
	 */
	private static final String MY_NAME = "Textmemo";

	// オプションメニューの共有
	private static final int SHARE = 1;

	/**
	 * Row ids are appended to this base to form the returned URI, e.g. row 7 gives
	 * ".../textmemo/7".
	 */
	private static final String retURI = "content://jp.co.velbemex.android.elenote.contents/textmemo/";

	private EditText changeEt;

	private Button registerBt;
	private Button cancelBt;

	private TextMemoDAO dataDAO;
	private InformationClipboard information;
	private List<ListData> myData;
	private ListView listView;
	private CalledAdapter adapter;

	private ContentDBHelper dbHelper;

	private SQLiteDatabase db;

	private AdapterView.AdapterContextMenuInfo info;

	private Context mContext;

	/**
	 * Count of rows the register loop scans; setList resets it from the database and add or delete
	 * results adjust it by one.
	 */
	private int listSize = 0;
	/**
	 * Number of items the caller already holds, from the "infoSize" extra; register refuses when
	 * this plus the new picks reaches 21.
	 */
	private int infoCnt = 0;

	/**
	 * Index-aligned with retUriList: entry k of each describes the same renamed or deleted memo,
	 * and both are sent back on every exit.
	 */
	private final List<String> retTitleList = new ArrayList<String>();
	private final List<String> retUriList = new ArrayList<String>();

	/**
	 * Row id of the memo last chosen for register or copy, kept as text and parsed when an
	 * information result arrives.
	 */
	private String rowIDNow;

	private final ResultValueManager retValueManager = new ResultValueManager();

	/**
	 * Sticky flag: once any result reports isSync true, it is never reset to false.
	 */
	private boolean isSync = false;
	/**
	 * Shared result intent that collects sync data across several results; the local intents built
	 * in the button handlers are separate objects.
	 */
	private final Intent intent = new Intent();

	/**
	 * Row ids of checked rows, cleared and refilled by reSetListView and read by setList.
	 */
	private final List<Integer> checkTrueData = new ArrayList<Integer>();

	private static final String TAG = CalledTextMemoActivity.class.getSimpleName();

	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			rowIDNow = savedInstanceState.getString("rowIDNow");
		}

    	//タイトルバーなし
		requestWindowFeature(Window.FEATURE_NO_TITLE);

    	//引き渡されたデータを受け取る
    	Bundle bundle = getIntent().getExtras();
    	// Without extras infoCnt stays 0, so the full limit of 20 picks is available.
    	if(bundle != null){
    		infoCnt = bundle.getInt("infoSize");
    	}

		setContentView(R.layout.called_tm_list);

		mContext = this;

		information = new InformationClipboard(mContext);

		((ImageView) findViewById(R.id.titlebar)).setImageResource(R.drawable.tm_titlebar_base);

		// DB作成・取得
		dbHelper = new ContentDBHelper(mContext);
		// This handle is closed on pause and before editing, which is why setList and the dialogs
		// reopen it when it is closed.
		db = dbHelper.getWritableDatabase();

		dataDAO = new TextMemoDAO(db);

		registerBt = (Button) findViewById(R.id.register);
		cancelBt = (Button) findViewById(R.id.cancel);

		listView = (ListView) this.findViewById(R.id.list);
		// setList must run after dataDAO is assigned, because it only creates a DAO when the
		// database is closed.
		adapter = new CalledAdapter(mContext, this.setList());
		listView.setAdapter(adapter);
		listView.setItemsCanFocus(false);

		// Check state is kept in each TextMemoData check flag rather than in the ListView's own
		// choice state.
		listView.setChoiceMode(ListView.CHOICE_MODE_NONE);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView parent, final View view, final int position, final long id) {

				ImageView imageCheck = (ImageView) ((LinearLayout) view).findViewById(R.id.check);

	    		// The adapter id is used as the index into myData; a check of 0 turns into 1 with
	    		// the "on" image, and any other value turns into 0.
	    		if(myData.get((int)id).getCheck() == 0){
	    			imageCheck.setBackgroundResource(R.drawable.btn_check_on);
					myData.get((int) id).setCheck(1);
	    		}else{
	    			imageCheck.setBackgroundResource(R.drawable.btn_check_off_disable_focused);
					myData.get((int) id).setCheck(0);
	    		}
			}
		});


        this.registerForContextMenu(listView);

		registerBt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				List<String> retUriStr = new ArrayList<String>();
				List<String> retTitleStr = new ArrayList<String>();
				TextMemoData selectData;
				int mRowID = 0;
				int i = 0;

				// The check flag is read from the adapter item at position i, while the row id and
				// title are read from myData at the same index.
				for(i = 0;i < listSize;i++){

					//チェックの確認
					selectData = (TextMemoData)listView.getItemAtPosition(i);
					if(selectData.getCheck() == 1){
						TextMemoData retRecord = new TextMemoData();
						retRecord = (TextMemoData) myData.get(i);
						mRowID = retRecord.getRowid();
						retUriStr.add(retURI+mRowID);
						retTitleStr.add(retRecord.getTitle());
					}
				}

				// The caller's total must stay at 20 or below: with infoCnt 18, two picks give 20
				// and are returned, but three give 21, so only a toast is shown and the screen
				// stays open.
				if(infoCnt + retUriStr.size() < 21){
					Intent intent = new Intent();
					String[] retUri = new String[retUriStr.size()];
					for(i = 0;i < retUriStr.size();i++){
						retUri[i] = retUriStr.get(i);
					}
					String[] retTitle = new String[retTitleStr.size()];
					for(i = 0;i < retTitleStr.size();i++){
						retTitle[i] = retTitleStr.get(i);
					}
					intent.putExtra("retUri", retUri);
					intent.putExtra("retTitle", retTitle);

					// Both change arrays are filled with the URI list's index, which works because
					// the two lists always grow together.
					String[] retChangeUri = new String[retUriList.size()];
					String[] retChangeTitle = new String[retTitleList.size()];
					for(i = 0;i < retUriList.size();i++){
						retChangeUri[i] = retUriList.get(i);
						retChangeTitle[i] = retTitleList.get(i);
					}
					intent.putExtra("retChangeUri", retChangeUri);
					intent.putExtra("retChangeTitle", retChangeTitle);

					// The database is closed before finishing, because onPause only closes it when
					// it is still open.
					setResult(RESULT_OK, intent);

					//DBクローズ
					db.close();
					finish();

				}else{
					Toast.makeText(mContext, R.string.infoCntOver, Toast.LENGTH_SHORT).show();
				}

			}
		});

		cancelBt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {

			LogWriter.d(TAG, "cancel");

    		Intent intent = new Intent();

			String[] retChangeUri = new String[retUriList.size()];
			String[] retChangeTitle = new String[retTitleList.size()];
			for(int i = 0;i < retUriList.size();i++){
				retChangeUri[i] = retUriList.get(i);
				retChangeTitle[i] = retTitleList.get(i);
			}
			intent.putExtra("retChangeUri", retChangeUri);
			intent.putExtra("retChangeTitle", retChangeTitle);

    		// Cancel still returns the change lists, so the caller learns about renames and
    		// deletions made here.
    		setResult(RESULT_CANCELED, intent);

			//DBクローズ
			db.close();
			finish();

			}
		});

		// +ボタン
		Button addButton = (Button) findViewById(R.id.AddButton);
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {

				// Intent設定
				final Intent intent = new Intent(CalledTextMemoActivity.this, TextMemoEditActivity.class);
				// Empty title and path with rowID 0 open the editor for a new memo, and its result
				// comes back under request code 2.
				intent.putExtra("Title", "");
				intent.putExtra("Path", "");
				intent.putExtra("rowID", 0);
				startActivityForResult(intent, 2);
			}
		});
	}

	@Override
	public final boolean onKeyDown(final int keyCode, final KeyEvent event) {

		// Back sends the same data as cancel but does not call finish itself; the default key
		// handling called below closes the activity.
		if(keyCode == KeyEvent.KEYCODE_BACK){

			Intent intent = new Intent();

			String[] retChangeUri = new String[retUriList.size()];
			String[] retChangeTitle = new String[retTitleList.size()];
			for (int i = 0; i < retUriList.size(); i++) {
				retChangeUri[i] = retUriList.get(i);
				retChangeTitle[i] = retTitleList.get(i);
			}
			intent.putExtra("retChangeUri", retChangeUri);
			intent.putExtra("retChangeTitle", retChangeTitle);

			setResult(RESULT_CANCELED, intent);

			if (db != null && db.isOpen()) {
				db.close();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onPause() {
		super.onPause();
		LogWriter.d(TAG, "onPause");

		// Closing on pause means any database access after resuming goes through the reopen
		// checks.
		if (db != null && db.isOpen()) {
			db.close();
		}
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("rowIDNow", rowIDNow);
	}

	@Override
	protected final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		int i = 0;
		int j = 0;
		int mRowID = 0;

		TextMemoData MyRecord;

		// Only RESULT_OK reaches this branch; the request-code blocks after it run whatever the
		// result code is.
		if(resultCode == RESULT_OK) {

			// A new memo is appended already checked and listSize is raised without reloading, so
			// register will include it.
			if(requestCode == 2) {
				// レコードの追加
				MyRecord = new TextMemoData();
				MyRecord.setTitle(data.getStringExtra("Title"));
				MyRecord.setPath(data.getStringExtra("Path"));
				// A missing rowID extra gives -1.
				MyRecord.setRowid(data.getIntExtra("rowID", -1));
				MyRecord.setCheck(1);

				myData.add(MyRecord);
				adapter.notifyDataSetChanged();

				listSize++;
			}else  if(requestCode == INTENT_INFORMATION){

				String[] retUri = data.getStringArrayExtra("retUri");
				//選択項目の登録
				if(retUri != null){
					for(int k=0;k<retUri.length;k++){

						//レコードの追加
						if(information.isInformationData(retUri[k], Integer.parseInt(rowIDNow), MY_NAME)){
							information.insertInformationData(MY_NAME, Integer.parseInt(rowIDNow), retUri[k]);
						}
					}
				}
				reSetListView();

				//同期情報の引き継ぎ
				if (data.getStringArrayExtra("eventID") != null) {
					String[] arrayEventID = data.getStringArrayExtra("eventID");
					String[] arrayMethod = data.getStringArrayExtra("method");
					boolean[] arrayIsTodo = data.getBooleanArrayExtra("isTodo");
					// The sync arrays go into retValueManager, which writes them into the shared
					// intent; this pending result holds until a later setResult replaces it.
					retValueManager.setValues(arrayEventID, arrayMethod, arrayIsTodo);

					if (isSync == false) {
						isSync = data.getBooleanExtra("isSync", false);
					}
					intent.putExtra("isSync", isSync);
					retValueManager.setResultIntent(intent);
					setResult(RESULT_OK, intent);
				}
			}
			// Request code 1 is the editor opened from the edit menu item; the list is reloaded
			// first, because the edit may have changed the stored row.
			if(requestCode == 1){

				//リストビューのクリア
				reSetListView();

				//データの格納
				if(data != null){
					String[] retChangeUri = data.getStringArrayExtra("retChangeUri");
					String[] retChangeTitle = data.getStringArrayExtra("retChangeTitle");
					for(int k=0;k<retChangeUri.length;k++){
						retUriList.add(retChangeUri[k]);
						retTitleList.add(retChangeTitle[k]);
					}
				}

				//レコードの追加
				if(data != null){
					MyRecord = new TextMemoData();
					MyRecord.setTitle(data.getStringExtra("Title"));
					MyRecord.setPath(data.getStringExtra("Path"));
					MyRecord.setRowid(data.getIntExtra("rowID", -1));

					//データの削除
					if(data.getBooleanExtra("dataDelete", false)){
						for(i = 0;i < myData.size();i++){
							LogWriter.d(TAG, "MyRecord.getRowId--->"+MyRecord.getPath());
							LogWriter.d(TAG, "myData.get(i).getRowid--->"+((TextMemoData) myData.get(i)).getPath());

							if(((TextMemoData) myData.get(i)).getPath().equals(MyRecord.getPath())){
								myData.remove(i);
								adapter.notifyDataSetChanged();

								listSize--;
								break;
							}
						}
					}
				}
			}
		}else{
			LogWriter.d(TAG, Integer.toString(resultCode));
		}

		// Runs for any result code whenever data is present, so cancelled information results
		// still pass on title changes.
		if(requestCode == INTENT_INFORMATION){
			if(data != null){
				String[] retChangeUri = data.getStringArrayExtra("retChangeUri");
				String[] retChangeTitle = data.getStringArrayExtra("retChangeTitle");

				if(retChangeUri != null){
					for(i = 0;i < retChangeUri.length;i++){
						LogWriter.d(TAG, "retChangeUri["+i+"]---->"+retChangeUri[i]);
						mRowID = Integer.parseInt(Uri.parse(retChangeUri[i]).getPathSegments().get(1));

						j = 0;
						// Each record is removed and put back at the same index, so order is kept;
						// the matching one gets the new title, is added to the change lists, and
						// the scan stops.
						while(j < myData.size()){
							MyRecord = new TextMemoData();
							MyRecord = (TextMemoData) myData.remove(j);

							if(MyRecord.getRowid() != mRowID){
								myData.add(j, MyRecord);
								adapter.notifyDataSetChanged();
								j++;
							}else{
								MyRecord.setTitle(retChangeTitle[i]);
								retTitleList.add(retChangeTitle[i]);
								retUriList.add(retChangeUri[i]);
								myData.add(j, MyRecord);
								adapter.notifyDataSetChanged();
								break;
							}
						}
					}
				}

				//リストビューのクリア
				reSetListView();

				//同期情報の引き継ぎ
				if (data.getStringArrayExtra("eventID") != null) {
					String[] arrayEventID = data.getStringArrayExtra("eventID");
					String[] arrayMethod = data.getStringArrayExtra("method");
					boolean[] arrayIsTodo = data.getBooleanArrayExtra("isTodo");
					retValueManager.setValues(arrayEventID, arrayMethod, arrayIsTodo);

					if (isSync == false) {
						isSync = data.getBooleanExtra("isSync", false);
					}
					intent.putExtra("isSync", isSync);
					retValueManager.setResultIntent(intent);
					setResult(RESULT_OK, intent);
				}
			}
		}
		// Request code 1 with any other result code; RESULT_OK was handled above.
		if(requestCode == 1 && resultCode != RESULT_OK){

			//リストビューのクリア
			reSetListView();

			//データの格納
			if(data != null){
				String[] retChangeUri = data.getStringArrayExtra("retChangeUri");
				String[] retChangeTitle = data.getStringArrayExtra("retChangeTitle");
				for(int k=0;k<retChangeUri.length;k++){
					retUriList.add(retChangeUri[k]);
					retTitleList.add(retChangeTitle[k]);
				}
			}

			//レコードの追加
			if(data != null){
				MyRecord = new TextMemoData();
				MyRecord.setTitle(data.getStringExtra("Title"));
				MyRecord.setPath(data.getStringExtra("Path"));
				MyRecord.setRowid(data.getIntExtra("rowID", -1));

				//データの削除
				if(data.getBooleanExtra("dataDelete", false)){
					for(i = 0;i < myData.size();i++){
						LogWriter.d(TAG, "MyRecord.getRowId--->"+MyRecord.getPath());
						LogWriter.d(TAG, "myData.get(i).getRowid--->"+((TextMemoData) myData.get(i)).getPath());

						if(((TextMemoData) myData.get(i)).getPath().equals(MyRecord.getPath())){
							myData.remove(i);
							adapter.notifyDataSetChanged();

							listSize--;
							break;
						}
					}
				}
			}
		}
		// Request code CONTEXT_MENU_OUTPUT is the InformationListDialog started by the output menu action; its
		// change lists are appended only when present.
		if(requestCode == CONTEXT_MENU_OUTPUT){

			if(data != null){
				if(data.getStringArrayExtra("retChangeUri") != null){
					String[] retChangeUri = data.getStringArrayExtra("retChangeUri");
					String[] retChangeTitle = data.getStringArrayExtra("retChangeTitle");
					for(int k=0;k<retChangeUri.length;k++){
						retUriList.add(retChangeUri[k]);
						retTitleList.add(retChangeTitle[k]);
					}
				}
			}

			//リストビューのクリア
			reSetListView();

			//同期情報の引き継ぎ
			if (data != null && data.getStringArrayExtra("eventID") != null) {
				String[] arrayEventID = data.getStringArrayExtra("eventID");
				String[] arrayMethod = data.getStringArrayExtra("method");
				boolean[] arrayIsTodo = data.getBooleanArrayExtra("isTodo");
				retValueManager.setValues(arrayEventID, arrayMethod, arrayIsTodo);

				if (isSync == false) {
					isSync = data.getBooleanExtra("isSync", false);
				}
				intent.putExtra("isSync", isSync);
				retValueManager.setResultIntent(intent);
				setResult(RESULT_OK, intent);
			}
		}
	}

	/**
	 * Saves the row ids of checked rows first, so the fresh database read in setList can mark the
	 * same rows checked again.
	 */
	public final void reSetListView(){

		//チェック済みデータの保持
		checkTrueData.clear();
		if(myData != null && myData.size() > 0){
			LogWriter.d(TAG, "myData--->"+myData.size());
			int i = 0;
			TextMemoData MyRecord;
			for(i=0;i<myData.size();i++){
				MyRecord = new TextMemoData();
				MyRecord = (TextMemoData) myData.get(i);
				LogWriter.d(TAG, "MyRecord.getCheck----->"+MyRecord.getCheck());
				if(MyRecord.getCheck() == 1){
					checkTrueData.add(MyRecord.getRowid());
				}
			}
		}

		// A new adapter is installed instead of a notify, because setList builds a new myData list
		// the old adapter does not hold.
		adapter.clear();
		adapter = new CalledAdapter(mContext, setList());
		listView.setAdapter(adapter);
	}

	/**
	 * Replaces myData and listSize with a fresh read of all rows, reopening the database and DAO
	 * if the handle was closed.
	 */
	public final List<ListData> setList() {

		myData = new ArrayList<ListData>();
		List<TextTitles> dataList;
		TextMemoData MyRecord;

		//オープンしていなければオープンする
		if (db == null || !db.isOpen()) {
			dbHelper = new ContentDBHelper(mContext);
			db = dbHelper.getWritableDatabase();

			dataDAO = new TextMemoDAO(db);
		}

		dataList = dataDAO.findAll();
		listSize = dataList.size();
		for (int i = 0; i < dataList.size(); i++) {
			MyRecord = new TextMemoData();
			MyRecord.setTitle(dataList.get(i).getTitlename());
			MyRecord.setPath(dataList.get(i).getFilename());
			MyRecord.setRowid(dataList.get(i).getRowid());

			// A row is checked when its id was saved earlier, e.g. id 5 in checkTrueData gives
			// check 1, and any other id gives 0.
			if(checkTrueData.indexOf(MyRecord.getRowid()) != -1){
				LogWriter.d(TAG, "Check=====1");
				MyRecord.setCheck(1);
			}else{
				LogWriter.d(TAG, "Check=====0");
				MyRecord.setCheck(0);
			}

			myData.add(MyRecord);
		}
		return myData;
	}

	@Override
	public final void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {

		// Groups: 0 for general items, 1 for paste, 2 for output, 3 for register, and 4 for
		// delete; group 4 is never disabled here.
		menu.setHeaderTitle(R.string.ContextMenuTitle);
		menu.add(0,CONTEXT_MENU_SHARE, 0, R.string.ContextMenuShare);
		menu.add(0,CONTEXT_MENU_EDIT, 0, R.string.ContextMenuEdit);
		menu.add(4,CONTEXT_MENU_DELETE, 0, R.string.delete);
		menu.add(0,CONTEXT_MENU_CHANGE, 0, R.string.ChangeTitle);

		menu.add(2, CONTEXT_MENU_OUTPUT, 0, R.string.ContextMenuOutPut);
		menu.add(3, CONTEXT_MENU_REGISTER, 0, R.string.ContextMenuRegister);

		menu.add(0,CONTEXT_MENU_COPY, 0, R.string.ContextMenuCopy);
		menu.add(1, CONTEXT_MENU_PAST, 0, R.string.ContextMenuPast);
		// Paste is disabled when the information clipboard holds nothing.
		if (!information.isInformationClipboard()) {
			menu.setGroupEnabled(1, false);
		}

		AdapterView.AdapterContextMenuInfo selectInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// Output needs at least one linked item, and at 20 or more links register and paste are
		// turned off, matching the 20-item cap.
		if (information.getInformationCnt(MY_NAME, myData.get(selectInfo.position).getRowid()) <= 0) {
			menu.setGroupEnabled(2, false);
		}
		if (information.getInformationCnt(MY_NAME, myData.get(selectInfo.position).getRowid()) >= 20) {
			menu.setGroupEnabled(3, false);
			menu.setGroupEnabled(1, false);
		}
		TextMemoData record = new TextMemoData();
		record = (TextMemoData) myData.get(selectInfo.position);
		// When the memo's file is missing, only delete stays enabled.
		if (!DirectoryChecker.isExistsFile(record.getPath())) {
			menu.setGroupEnabled(0, false);
			menu.setGroupEnabled(1, false);
			menu.setGroupEnabled(2, false);
			menu.setGroupEnabled(3, false);
		}

		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		return true;
	}


	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// The menu is rebuilt each time it opens, and share appears only while at least one row is
		// checked.
		menu.clear();
		int length = adapter.getItems().size();
		for (int i = 0; i < length; i++) {
			TextMemoData data = (TextMemoData)adapter.getItem(i);
			if (data.getCheck() == 1) {
				menu.add(Menu.NONE, CalledTextMemoActivity.SHARE, Menu.NONE, R.string.ContextMenuShare).setIcon(R.drawable.menu_button_share);
				break;
			}
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case CalledTextMemoActivity.SHARE:

			List<Uri> uris = new ArrayList<Uri>();
			int length = adapter.getItems().size();
			Uri uri = null;
			Intent shareintent = new Intent();
			int num = 0;
			// Collects file URIs of checked rows whose files exist and keeps the first one
			// separately for the single-item case.
			for (int i = 0; i < length; i++) {
				TextMemoData data = (TextMemoData)adapter.getItem(i);
				if (data.getCheck() == 1) {
					TextMemoData retRecord = new TextMemoData();
					retRecord = data;
					String filePath = retRecord.getPath();
					//ファイルがあるかチェック
					boolean isExistFile = DirectoryChecker.isExistsFile(filePath);
					if (isExistFile) {
						uris.add(Uri.parse(Uri.fromFile(new File(filePath)).toString()));

						if (num == 0) {
							uri = Uri.parse(Uri.fromFile(new File(filePath)).toString());
						}
						num++;
					}else {
						LogWriter.d(TAG, "NotComplete Share!!");
					}
				}
			}

			// With no existing files nothing is sent; one file uses ACTION_SEND, and two or more
			// use ACTION_SEND_MULTIPLE with the list.
			if (num != 0) {

				if (num == 1) {
					shareintent.putExtra(Intent.EXTRA_STREAM, uri);
					shareintent.setAction(Intent.ACTION_SEND);
				} else {
					shareintent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, (ArrayList<Uri>)uris);
					shareintent.setAction(Intent.ACTION_SEND_MULTIPLE);
				}
				shareintent.setType("text/plain");
				startActivity(shareintent);
			}
			break;

		default:
			// do nothings.
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {

		// Kept in a field because the delete and rename dialog callbacks run later and read
		// info.position.
		info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		TextMemoData memoData;
		Intent intent;

		switch (item.getItemId()) {

		case CONTEXT_MENU_EDIT:

			intent = new Intent(mContext, TextMemoEditActivity.class);

			memoData = (TextMemoData) myData.get(info.position);

			intent.putExtra("Title", memoData.getTitle());
			intent.putExtra("Path", memoData.getPath());
			intent.putExtra("rowID", memoData.getRowid());

			// DBクローズ
			if (db != null && db.isOpen()) {
				db.close();
			}
			startActivityForResult(intent, 1);
			break;

		case CONTEXT_MENU_DELETE:

			new AlertDialog.Builder(mContext).setTitle(R.string.TextMemoAPP).setMessage(R.string.DeleteMessage)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							String mPath = ((TextMemoData) myData.get(info.position)).getPath();
							int mRowID = myData.get(info.position).getRowid();

							// パスがあればデータを削除する
							if (!mPath.equals("")) {

								// DBオープン・取得
								if (db == null || !db.isOpen()) {
									dbHelper = new ContentDBHelper(mContext);
									db = dbHelper.getWritableDatabase();

									dataDAO = new TextMemoDAO(db);
								}
								dataDAO.delete(mRowID);
								//情報クリップボードデータの削除
								information.deleteInformationAllExecute(mPath, mRowID, MY_NAME);
							}
							// A deleted memo is reported to the caller with the "no title" string
							// as its title.
							retTitleList.add(mContext.getResources().getString(R.string.informationNoTitle));
							retUriList.add(retURI + mRowID);
							adapter.clear();
							adapter = new CalledAdapter(mContext, setList());
							listView.setAdapter(adapter);
						}
					}).setNegativeButton(R.string.cancel, null).show();
			break;
		case CONTEXT_MENU_CHANGE:

			changeEt = new EditText(mContext);
			changeEt.setSingleLine();
			changeEt.setText(((TextMemoData) myData.get(info.position)).getTitle());

			new AlertDialog.Builder(mContext).setTitle(R.string.ChangeTitle).setView(changeEt)
					.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {

							// A blank or whitespace-only title shows an error dialog and saves
							// nothing.
							if (checkBrank(changeEt.getText().toString()) == 1) {
								new AlertDialog.Builder(mContext)
										.setTitle(R.string.ChangeTitle)
										.setMessage(R.string.ChangeTitleError)
										.show();

							} else {
								int mRowID = myData.get(info.position).getRowid();
								String mPath = ((TextMemoData) myData.get(info.position)).getPath();
								String mTitle = changeEt.getText().toString();

								// ファイル名も更新
								TextTitles newData = new TextTitles();
								newData.setFilename(mPath);
								newData.setTitlename(mTitle);
								newData.setRowid(mRowID);

								// DBオープン・取得
								if (db == null || !db.isOpen()) {
									dbHelper = new ContentDBHelper(mContext);
									db = dbHelper.getWritableDatabase();

									dataDAO = new TextMemoDAO(db);
								}
								dataDAO.update(newData);

								// 設定後、リストビューの情報も更新
								TextMemoData mRecord = (TextMemoData) myData.get(info.position);
								mRecord.setTitle(mTitle);
								adapter.notifyDataSetChanged();

								// タイトルの変更完了を通知
								Toast.makeText(mContext, R.string.ChangeTitleMessage, Toast.LENGTH_SHORT).show();
								// The rename is added to the change lists so the caller can show
								// the new title.
								retTitleList.add(changeEt.getText().toString());
								retUriList.add(retURI + mRecord.getRowid());
							}
						}
					}).setNegativeButton(R.string.cancel, null).show();
			break;

		case CONTEXT_MENU_OUTPUT:

			// 始めに設定を行う
			Intent mIntent = new Intent(mContext, InformationListDialog.class);
			mIntent.putExtra("myName", MY_NAME);
			mIntent.putExtra("myRowId", myData.get(info.position).getRowid());
			mIntent.putExtra("isContents", true);

			((Activity) mContext).startActivityForResult(mIntent, CONTEXT_MENU_OUTPUT);
			break;

		case CONTEXT_MENU_REGISTER:
			//情報の新規登録
			rowIDNow = Integer.toString(myData.get(info.position).getRowid());

			information.newInformation(MY_NAME, myData.get(info.position).getRowid());

			break;

		case CONTEXT_MENU_COPY:
			rowIDNow = Integer.toString(myData.get(info.position).getRowid());
			//コンテンツプロバイダ指定文字設定
			String uri = "content://" + EleNotePackageUtil.getPackageName(this) + ".contents/textmemo/" + rowIDNow;
			information.setInformationUri(uri);
			break;

		case CONTEXT_MENU_PAST:
			//レコードの追加
			String informationUri = information.getInformationUri();
			// A link is inserted only when the copied item still exists and isInformationData
			// allows it; a missing item gives a toast instead.
			if (!informationUri.equals("")) {
				information.getInformationTitle(informationUri);

				//コンテンツデータが存在するか確認する
				if(information.isExistData(informationUri)){
					//レコードの追加
					int rowID = myData.get(info.position).getRowid();
					//情報クリップボードへの登録
					if (information.isInformationData(informationUri, rowID, MY_NAME)) {
						information.insertInformationData(MY_NAME, rowID, informationUri);
					}
				}else{
					//コンテンツない場合の通知
					Toast.makeText(mContext, mContext.getResources().getString(R.string.pastErrorMessage), Toast.LENGTH_SHORT).show();
				}
			}
			break;
		case CONTEXT_MENU_SHARE:
			memoData = (TextMemoData) myData.get(info.position);

			String filePath = memoData.getPath();
			Intent shareintent = new Intent();
			shareintent.setAction(Intent.ACTION_SEND);
			shareintent.setType("text/plain");
			// Shares this memo's file whatever its check state; the item is already disabled
			// through group 0 when the file is missing.
			shareintent.putExtra(Intent.EXTRA_STREAM, Uri.parse(Uri.fromFile(new File(filePath)).toString()));

			startActivity(shareintent);

			break;

		default:
			// do nothings.
			break;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Returns 1 when the trimmed title is empty, e.g. "  " becomes "" and gives 1, while "a "
	 * gives 0.
	 */
	public final int checkBrank(final String Title) {
		String s = Title.trim();
		if (s.equals("") || s == null) {
			return 1;
		} else {
			return 0;
		}
	}
}
