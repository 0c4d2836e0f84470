/*
 * Lists text memos stored as rows in a local SQLite table, each row pointing to a text file, and
 * lets the user open, add, rename, delete, share or link them. On creation it opens the database
 * through the helper and DAO. It then imports any files or text sent to it by a share intent, and
 * builds the list from every row the DAO returns. Tapping a row or the add button starts the edit
 * screen under request code 1 after closing the database; the OK result reopens the database and
 * rebuilds the list. A context menu drives linking through the clipboard helper, and results from
 * the link dialogs are merged into one result intent passed back to the caller.
 */
package jp.co.velbemex.android.elenote.contents;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.channels.FileChannel;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.velbemex.android.elenote.InformationListDialog;
import jp.co.velbemex.android.elenote.R;
import jp.co.velbemex.android.elenote.container.ListData;
import jp.co.velbemex.android.elenote.contents.adapter.NormalAdapter;
import jp.co.velbemex.android.elenote.contents.container.TextMemoData;
import jp.co.velbemex.android.elenote.contents.container.TextTitles;
import jp.co.velbemex.android.elenote.contents.database.ContentDBHelper;
import jp.co.velbemex.android.elenote.contents.database.TextMemoDAO;
import jp.co.velbemex.android.elenote.util.AnalyzeUtil;
import jp.co.velbemex.android.elenote.util.DirectoryChecker;
import jp.co.velbemex.android.elenote.util.EleNotePackageUtil;
import jp.co.velbemex.android.elenote.util.InformationClipboard;
import jp.co.velbemex.android.elenote.util.LogWriter;
import jp.co.velbemex.android.elenote.util.ResultValueManager;

/**
 * Holds the list state (myData and its adapter) and a database handle that onPause and the edit
 * launches close, so each method that touches the DAO first reopens the handle when it is null or
 * closed.
 */
public class TextMemoActivity extends Activity {
	/* ログのクラス名 */
	private static final String TAG = TextMemoActivity.class.getSimpleName();
	
	private NormalAdapter adapter;
	/**
	 * Rows shown in the list, in DAO order; setList replaces it, so click and menu positions index
	 * the list built last.
	 */
	private List<ListData> myData;
	private Context mContext;
	/**
	 * Owner name under which this screen's rows are counted, linked and deleted through the
	 * clipboard helper.
	 */
	private static final String MY_NAME = "Textmemo";

	/**
	 *  データベース関連の宣言
	 */
	private ContentDBHelper dbHelper;
	/**
	 * Closed in onPause and before the edit screen starts; the null-or-closed checks elsewhere
	 * reopen it together with a new helper and DAO.
	 */
	private SQLiteDatabase db;
	private TextMemoDAO dataDAO;
	
	private InformationClipboard information;
	
	/** リストメニュー用 */
	private static final int CONTEXT_MENU_EDIT = Menu.FIRST;
	/**
	 * Item ids start at Menu.FIRST, which is 1, so delete is 2, output 4 and share 8;
	 * CONTEXT_MENU_OUTPUT also serves as the request code of the output dialog.
	 */
	private static final int CONTEXT_MENU_DELETE = Menu.FIRST + 1;
	private static final int CONTEXT_MENU_CHANGE = Menu.FIRST + 2;
	private static final int CONTEXT_MENU_OUTPUT = Menu.FIRST + 3;
	private static final int CONTEXT_MENU_REGISTER = Menu.FIRST + 4;
	private static final int CONTEXT_MENU_COPY = Menu.FIRST + 5;
	private static final int CONTEXT_MENU_PAST = Menu.FIRST + 6;
	private static final int CONTEXT_MENU_SHARE = Menu.FIRST + 7;
	/** コンテキストメニュー用の宣言 */
	private ListView listView;
	private EditText changeEt;
	/**
	 * Kept in a field because the delete and rename dialog listeners run after
	 * onContextItemSelected returns, and they read the position from it.
	 */
	private AdapterView.AdapterContextMenuInfo info;
	
	/**
	 * Activity 識別用
	 */
	private static final int TEXTMEMO = 0;
	/**
	 * Row id chosen by the last register or copy action, kept as a string and saved across
	 * recreation so a request-code 3 result can still parse it.
	 */
	private String rowIDNow;
	
	private static final int TEXT_SIZE = 30;
	// インテントリクエスト
	private final int INTENT_INFORMATION = 3;
	/* 値返し用 */
	private final ResultValueManager retValueManager = new ResultValueManager();
	/**
	 * Once any returned result reports isSync true, it stays true for the rest of this activity's
	 * life.
	 */
	private boolean isSync = false;
	/**
	 * Single result intent that every returned result writes into, so extras put earlier stay
	 * unless a later result overwrites them.
	 */
	private final Intent intent = new Intent();

	@Override
	protected void onStart() {
		// ログレポート開始：ここから
		super.onStart();
		AnalyzeUtil.reportActivityStart(this);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	/**
	 * 作成
	 * @param savedInstanceState 
	 */
	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores the row id saved by onSaveInstanceState before anything reads it.
		if (savedInstanceState != null) {
			rowIDNow = savedInstanceState.getString("rowIDNow");
		}
        
		/* タイトルバー非表示 */
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// シンプルリスト画面をアプリメイン画面に設定
		setContentView(R.layout.text_memo_main);
		
		// コンテキスト設定
		mContext =  this;
		
		information = new InformationClipboard(mContext);
		
		// データベース関連の設定
		if (db == null || !db.isOpen()) {
			// db is still null on a fresh instance, so this branch runs on every onCreate.
			dbHelper = new ContentDBHelper(mContext);
			db = dbHelper.getWritableDatabase();
			dataDAO = new TextMemoDAO(db);
		}
		
		listView =(ListView) findViewById(R.id.list);
		// Called before the import below, which copies or writes files into the text folder under
		// external storage.
		DirectoryChecker.createDir("VELBEMEX/TEXT/");
        
        // Shared content is imported only on a first start; a restored instance carries saved
        // state, so a rotation does not import the same data twice. The import runs before setList
        // so new rows appear in the first list.
        if (getIntent() != null && savedInstanceState == null) {
        	final String ACTION_SEND = "android.intent.action.SEND";
        	final String ACTION_SEND_MULTIPLE = "android.intent.action.SEND_MULTIPLE";
	        if (ACTION_SEND.equals(getIntent().getAction())) {
	        	LogWriter.d(TAG, "Intent.ACTION_SEND");
	        	Uri uri = (Uri) getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
	        	// A single share may carry no stream; getSendData then falls back to the intent's
	        	// EXTRA_TEXT.
	        	getSendData(uri);
	        } else if (ACTION_SEND_MULTIPLE.equals(getIntent().getAction())) {
	        	LogWriter.d(TAG, "Share getSide-----------MULTIPLE");
	        	List<Uri> uriList = new ArrayList<Uri>();
	        	uriList = getIntent().getParcelableArrayListExtra(Intent.EXTRA_STREAM);
	        	// Each URI is imported on its own, and copy errors are caught inside getSendData,
	        	// so one failing file does not stop the others.
	        	for (int uriCnt = 0; uriCnt < uriList.size(); uriCnt++) {
	        		getSendData(uriList.get(uriCnt));
				}
	        }
		}
        
        
		// リストの設定
		adapter = new NormalAdapter(mContext, setList());
		
		// リストの設定
		listView.setAdapter(adapter);
		
		// アイテムクリックの設定
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {		
			@Override
			public void onItemClick(AdapterView parent, View view, int position, long id) {
				TextMemoData record = new TextMemoData();
				
				// The row is looked up by the adapter id rather than the position; when the memo's
				// file is missing, the tap only writes a log line.
				record = (TextMemoData) myData.get((int) id);
				final String filePath = record.getPath();
				if (DirectoryChecker.isExistsFile(filePath)) {
					setIntentStart(position, (int) id, myData);
				} else {
					//ファイルが存在しなかった場合
					LogWriter.d(TAG, "NotComplete Share!!");
				}
			}
			
		});
		
		// コンテキストメニュー登録
		registerForContextMenu(listView);
		
		Button addButton = (Button) findViewById(R.id.AddButton);
		
		// 追加ボタンのクリックリスナーを登録
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// An empty title and path with row id 0 are what the edit screen receives when
				// adding; request code 1 makes the OK result rebuild the list.
				Intent intent = new Intent(TextMemoActivity.this, TextMemoEditActivity.class);
				intent.putExtra("Title", "");
				intent.putExtra("Path", "");
				intent.putExtra("rowID", 0);
				// Closed before leaving; onActivityResult and onResume reopen it.
				db.close();
				TextMemoActivity.this.startActivityForResult(intent, 1);
			}
		});
	}


	@Override
	public final void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
		menu.setHeaderTitle(R.string.ContextMenuTitle);
		// Group ids let whole sets be disabled together: group 0 holds share, edit, rename and
		// copy, 1 paste, 2 output, 3 register, and 4 holds delete alone.
		menu.add(0, CONTEXT_MENU_SHARE, 0, R.string.ContextMenuShare);
		menu.add(0, CONTEXT_MENU_EDIT, 0, R.string.ContextMenuEdit);
		menu.add(4, CONTEXT_MENU_DELETE, 0, R.string.delete);
		menu.add(0, CONTEXT_MENU_CHANGE, 0, R.string.ChangeTitle);
		menu.add(2, CONTEXT_MENU_OUTPUT, 0, R.string.ContextMenuOutPut);
		menu.add(3, CONTEXT_MENU_REGISTER, 0, R.string.ContextMenuRegister);
		menu.add(0, CONTEXT_MENU_COPY, 0, R.string.ContextMenuCopy);
		menu.add(1, CONTEXT_MENU_PAST, 0, R.string.ContextMenuPast);
		
		// Paste stays off while the clipboard helper reports nothing held.
		if (information.isInformationClipboard() != true) {
			menu.setGroupEnabled(1, false);
		}
		final AdapterView.AdapterContextMenuInfo selectInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// Output is off when the row has no registered entries. At 20 or more entries both
		// register and paste are off, so a row with 20 entries can still be output but not
		// extended.
		if (information.getInformationCnt(MY_NAME, myData.get(selectInfo.position).getRowid()) <= 0) {
			menu.setGroupEnabled(2, false);
		}
		if (information.getInformationCnt(MY_NAME, myData.get(selectInfo.position).getRowid()) >= 20) {
			menu.setGroupEnabled(3, false);
			menu.setGroupEnabled(1, false);
		}
		//共有アイコン出力処理
		TextMemoData record = new TextMemoData();
		
		record = (TextMemoData) myData.get(selectInfo.position);
		final String filePath = record.getPath();
		// When the memo's file is gone, groups 0 to 3 are turned off, which leaves delete in group
		// 4 as the only usable item.
		if (!DirectoryChecker.isExistsFile(filePath)) {
			//ファイルが存在しなかった場合
			menu.setGroupEnabled(0, false);
			menu.setGroupEnabled(1, false);
			menu.setGroupEnabled(2, false);
			menu.setGroupEnabled(3, false);
		}
		
		super.onCreateContextMenu(menu, v, menuInfo);
	}
	
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		switch (item.getItemId()) {
		case CONTEXT_MENU_EDIT:
			// Both arguments are the position; setIntentStart uses the second as the list index.
			setIntentStart(info.position, info.position, myData);
			break;
		case CONTEXT_MENU_DELETE:
			/** ダイアログ */
			AlertDialog.Builder adb = new AlertDialog.Builder(mContext);
			
			adb.setTitle(R.string.TextMemoAPP)
			.setMessage(R.string.DeleteMessage)
			.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					// The row is read through info when OK is pressed, then the list is rebuilt
					// from the database.
					dataDelete(myData.get(info.position).getRowid(), ((TextMemoData) myData.get(info.position)).getPath());
					reSetListView();
				}
			}).setNegativeButton(R.string.EnglishCancel, null).show();

			break;
		case CONTEXT_MENU_CHANGE:
			changeEt = new EditText(mContext);
			changeEt.setSingleLine();
			changeEt.setText(((TextMemoData) myData.get(info.position)).getTitle());
			
			/**ダイアログ */
			AlertDialog.Builder adb2 = new AlertDialog.Builder(mContext);
			
			final AlertDialog.Builder titleChangeBuilder = adb2.setTitle(R.string.ChangeTitle)
			.setView(changeEt);
			
			titleChangeBuilder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					int retCheckSpace = 0;
					// checkBrank returns 1 for a title that is empty after trimming, such as three
					// spaces; that shows an error dialog instead of saving.
					retCheckSpace = checkBrank(changeEt.getText().toString());
					if (retCheckSpace == 1) {
						//スペースだった場合
						AlertDialog.Builder adbSpace = new AlertDialog.Builder(mContext);
						adbSpace.setTitle(R.string.ChangeTitle)
						.setMessage(R.string.ChangeTitleError).show();
					} else {
						//DBの登録処理
						setDBUpDateTitle(myData.get(info.position).getRowid(), ((TextMemoData) myData.get(info.position)).getPath(), changeEt.getText().toString());
						//リストを再表示
						reSetListView();
						Toast.makeText(mContext, R.string.ChangeTitleMessage, Toast.LENGTH_SHORT).show();
					}
				}
			});
			titleChangeBuilder.setNegativeButton(R.string.cancel, null);
			titleChangeBuilder.show();
			
			break;
		case CONTEXT_MENU_OUTPUT:
			// Its result arrives with request code 4 and is matched by the CONTEXT_MENU_OUTPUT
			// block at the end of onActivityResult.
			Intent intentInformation = new Intent(mContext, InformationListDialog.class);
			intentInformation.putExtra("myName", MY_NAME);
			intentInformation.putExtra("myRowId", myData.get(info.position).getRowid());
			intentInformation.putExtra("isContents", true);
			((Activity) mContext).startActivityForResult(intentInformation, CONTEXT_MENU_OUTPUT);
			
			break;
		case CONTEXT_MENU_REGISTER:
			// Remembers the row so a later request-code 3 result can link the returned URIs to it.
			rowIDNow = Integer.toString(myData.get(info.position).getRowid());
			information.newInformation(MY_NAME, myData.get(info.position).getRowid());
			break;
		case CONTEXT_MENU_COPY:
			rowIDNow = Integer.toString(myData.get(info.position).getRowid());
			// Builds a content URI ending in the row id, so row 7 gives one ending in textmemo/7,
			// and stores it as the clipboard entry that paste reads back.
			String contentUri = "content://" + EleNotePackageUtil.getPackageName(this) + ".contents/textmemo/" + rowIDNow;
			information.setInformationUri(contentUri);
			break;
		case CONTEXT_MENU_PAST:
			//Information登録されているデータからクリップボードのURIを取得
			String informationUri = information.getInformationUri();
			// An empty string means nothing has been copied, and the item then does nothing.
			if (!informationUri.equals("")) {
				information.getInformationTitle(informationUri);
				if (information.isExistData(informationUri)) {
					//登録されているデータがcontentsである
					final int rowID = myData.get(info.position).getRowid();
					// The link is inserted only when isInformationData returns true for this URI,
					// row and owner.
					if (information.isInformationData(informationUri, rowID, MY_NAME)) {
						information.insertInformationData(MY_NAME, rowID, informationUri);
					}
					
				} else {
					//登録されているデータがcontentsでない
					Toast.makeText(mContext, mContext.getResources().getString(R.string.pastErrorMessage), Toast.LENGTH_SHORT).show();
				}
			}

			break;
		case CONTEXT_MENU_SHARE:
			TextMemoData mytext = new TextMemoData();
			mytext = (TextMemoData)myData.get(info.position);
			final String filePath = mytext.getPath();
			//送受信の共有設定
			
			Intent shareintent = new Intent();
			// Shares the memo's file as a file URI typed text/plain; the file exists here, because
			// the menu disables group 0 when it is missing.
			shareintent.setAction(Intent.ACTION_SEND);
			shareintent.setType("text/plain");
			shareintent.putExtra(Intent.EXTRA_STREAM, Uri.parse(Uri.fromFile(new File(filePath)).toString()));
			startActivity(shareintent);
			break;
		default:
			break;
		}
		return super.onContextItemSelected(item);
	}
	
	/**
	 * データベース設定
	 */
	@Override
	public void onResume() {
		super.onResume();	

		// データベース関連の設定
		if (db == null || !db.isOpen()) {
			dbHelper = new ContentDBHelper(mContext);
			db = dbHelper.getWritableDatabase();
			dataDAO = new TextMemoDAO(db);
		}
		LogWriter.d(TAG, "onResume");
	}
	
	
	@Override
	public void onPause() {
		super.onPause();	
		// データベースの切断
		if (db != null) {
			// isOpen is checked first, so a handle already closed by an edit launch is not closed
			// again.
			if (db.isOpen()) {
				db.close();
			}

		}
		LogWriter.d(TAG, "onPause");
	}
	
	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the row id read by the request-code 3 result, which may arrive after the activity
		// is recreated.
		outState.putString("rowIDNow", rowIDNow);
	}
	
	/**
	 * リストを再表示させる処理
	 */
	public final void reSetListView() {
		// The old adapter is cleared and replaced; setList rebuilds myData from the database, so
		// positions from menus refer to the new list after this.
		adapter.clear();
		adapter = new NormalAdapter(mContext, setList());
		
		// リストの設定
		listView.setAdapter(adapter);
	}
	
	
	/**
	 * 編集画面等へのインテント発行
	 * @param position
	 * @param id
	 * @param list
	 */
	public final void setIntentStart(final int position, final int id, List<ListData> list) {
		
		Intent intent = new Intent(mContext, TextMemoEditActivity.class);
		// The row to open is taken from list at index id. The position argument is not used.
		TextMemoData memoData = new TextMemoData();
		memoData = (TextMemoData) list.get(id);
		intent.putExtra("Title", memoData.getTitle());
		intent.putExtra("Path", memoData.getPath());
		intent.putExtra("rowID", memoData.getRowid());
		
		// Closed before leaving, like the add button; the result for request code 1 reopens it.
		db.close();
		startActivityForResult(intent, 1);
	}
	
	/**
	 * リスト削除時の処理
	 */
	public final void dataDelete(final int rowID, final String path) {
		// An empty path skips both the row delete and the link cleanup.
		if (!path.equals("")) {
			dataDAO.delete(rowID);
			information.deleteInformationAllExecute(path, rowID, MY_NAME);
		}
		
	}

	/**
	 * 
	 * @return リストデータ
	 */
	public final List<ListData> setList() {
		
		myData = new ArrayList<ListData>();
		TextMemoData data = new TextMemoData();
		
		// Reopened here because setList is also reached after the database was closed, for example
		// from reSetListView after a dialog.
		if (db == null || !db.isOpen()) {
			dbHelper = new ContentDBHelper(mContext);
			db = dbHelper.getWritableDatabase();
			dataDAO = new TextMemoDAO(db);
		}
		// Each DAO row becomes a TextMemoData with title, file path and row id, in the order
		// findAll returns.
		List<TextTitles> dataList = dataDAO.findAll();
		
		for (int i = 0; i < dataList.size(); i++) {
			TextMemoData MyRecord = new TextMemoData();
			MyRecord.setTitle(dataList.get(i).getTitlename());
			MyRecord.setPath(dataList.get(i).getFilename());
			MyRecord.setRowid(dataList.get(i).getRowid());
			myData.add(MyRecord);	
		}
		
		
		return myData;
	}

	/**
	 * 
	 * @param requestCode .
	 * @param resultCode .
	 * @param data .
	 */
	@Override
    protected final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
        	// リストを再表示
            if (requestCode == 1) {
                // データベース関連の設定
        		if (db == null || !db.isOpen()) {
        			dbHelper = new ContentDBHelper(mContext);
        			db = dbHelper.getWritableDatabase();
        			dataDAO = new TextMemoDAO(db);
        		}
            	reSetListView();
            } else if (requestCode == INTENT_INFORMATION) {
                // Each returned URI is linked to the row saved in rowIDNow when isInformationData
                // allows it; a missing array links nothing, but the list is still rebuilt.
                String[] retUri = data.getStringArrayExtra("retUri");
                if (retUri != null) {
                	for (int i = 0; i < retUri.length; i++) {
						if (information.isInformationData(retUri[i], Integer.parseInt(rowIDNow), MY_NAME)) {
							information.insertInformationData(MY_NAME, Integer.parseInt(rowIDNow), retUri[i]);
						}
					}
                }
                reSetListView();
                
                // 値返し処理
    			if (data.getStringArrayExtra("eventID") == null) {
    				// 0件
    				return;
    			} else {
                    // The three arrays go to the result manager together, and it writes them into
                    // the shared result intent.
                    String[] arrayEventID = data.getStringArrayExtra("eventID");
                    String[] arrayMethod = data.getStringArrayExtra("method");
                    boolean[] arrayIsTodo = data.getBooleanArrayExtra("isTodo");
            	
                	retValueManager.setValues(arrayEventID, arrayMethod, arrayIsTodo);
                	
	                // EventIntentのisSync
	                if (!isSync) {
	                    // A first result with isSync true followed by one with false still returns
	                    // true.
	                    isSync = data.getBooleanExtra("isSync", false);
	                }
	                intent.putExtra("isSync", isSync);
                	
                	// 値返します
                	retValueManager.setResultIntent(intent);
    				// RESULT_OK is set here and also for the cancelled dialogs below, so the
    				// caller gets the collected values either way.
    				setResult(RESULT_OK, intent);
    			}
            }
        	
        } else {
        	// キャンセルの場合も値返しを行うようにする。
        	if (requestCode == INTENT_INFORMATION) {
        		// リストを再表示
        		reSetListView();
            	// 値返し処理
				if (data == null || data.getStringArrayExtra("eventID") == null) {
					// 0件
					// 何もしない
				} else {
                    String[] arrayEventID = data.getStringArrayExtra("eventID");
                    String[] arrayMethod = data.getStringArrayExtra("method");
                    boolean[] arrayIsTodo = data.getBooleanArrayExtra("isTodo");
            	
                	retValueManager.setValues(arrayEventID, arrayMethod, arrayIsTodo);
                	
	                // EventIntentのisSync
	                if (!isSync) {
	                    isSync = data.getBooleanExtra("isSync", false);
	                }
	                intent.putExtra("isSync", isSync);
                	
                	// 値返します
                	retValueManager.setResultIntent(intent);
    				// Reported as OK even though this dialog result was cancelled.
    				setResult(RESULT_OK, intent);
    			}
        	}
        }
        
        // Request CONTEXT_MENU_OUTPUT comes from the output dialog. It is handled whatever the result code was, so
        // cancelled results still pass their values back.
        if (requestCode == CONTEXT_MENU_OUTPUT) {
    		// リストを再表示
    		reSetListView();
        	// 値返し処理
			if (data == null || data.getStringArrayExtra("eventID") == null) {
				// 0件
				// 何もしない
			} else {
                // An OK result with request code 4 matches neither 1 nor 3 above, so this block is
                // the only place it is handled.
                String[] arrayEventID = data.getStringArrayExtra("eventID");
                String[] arrayMethod = data.getStringArrayExtra("method");
                boolean[] arrayIsTodo = data.getBooleanArrayExtra("isTodo");
            	
            	retValueManager.setValues(arrayEventID, arrayMethod, arrayIsTodo);
            	
                // EventIntentのisSync
                if (!isSync) {
                    isSync = data.getBooleanExtra("isSync", false);
                }
                intent.putExtra("isSync", isSync);
            	
            	// 値返します
            	retValueManager.setResultIntent(intent);
				setResult(RESULT_OK, intent);
			}
    	}

	}

	/**
	 * 
	 * @param rowId 
	 * @param path 
	 * @param title 
	 */
	public final void setDBUpDateTitle(final int rowId, final String path, final String title) {
		TextTitles newData = new TextTitles();
		newData.setFilename(path);
		newData.setTitlename(title);
		newData.setRowid(rowId);
		dataDAO.update(newData);		
	}

	
	/**
	 * 
	 * @param Title .
	 * @return 結果
	 */
	public final int checkBrank(final String Title) {
		// Returns 1 when the trimmed title is empty and 0 otherwise, so " a " gives 0; Title must
		// be non-null because trim is called on it first.
		String s = Title.trim();
		if (s.equals("") || s == null) {
			return 1;
		} else {
			return 0;
		}
		
	}
	
	/**
	 * 共有されたデータをテキストメモとして登録
	 * @param uri .
	 */
	public void getSendData(Uri uri) {
		
		/** データベース処理 */
		if (db == null || !db.isOpen()) {
			dbHelper = new ContentDBHelper(mContext);
			db = dbHelper.getWritableDatabase();
			dataDAO = new TextMemoDAO(db);
		}
		TextTitles newData;
		newData = new TextTitles();
		File file;
		file = null;
		// A stream URI is copied as a file; without one, the shared text itself is written to a
		// new file.
		if (uri != null) {
			LogWriter.d(TAG, "Share getSide----------getUri--->" + uri.toString());
			// A file URI gives the path directly; any other scheme is resolved through the content
			// resolver's _data column, using the first row.
			if (uri.getScheme().equals("file")) {
				// ファイルから読み込み
				file = new File(uri.getPath());
			} else {
				Cursor cursor = getContentResolver().query(uri, null, null, null, null);
				if (cursor != null) {
					int dataIndex = cursor.getColumnIndex("_data");
					// A provider without a _data column, or with no rows, leaves file null, and
					// nothing is imported.
					if (dataIndex != -1 && cursor.moveToNext()) { 
						file = new File(cursor.getString(dataIndex));
					}
					cursor.close();
				}
			}
			// Files inside the app's own data directory are refused and not imported.
			if (file != null && isInAppDataDir(file)) {
				LogWriter.d(TAG, "getShareFilePath not shareable---------" + file.getPath());
				file = null;
			}
			if (file != null) {
				LogWriter.d(TAG, "getShareFilePath + file---------" + file.getPath());
				File copyFile = null;
                try {
                    Date date = new Date();
                    // The copy is named by the current time to the millisecond, which gives a
                    // 17-digit name plus .txt.
                    DateFormat df = new SimpleDateFormat("yyyyMMddHHmmssSSS");
                    String time = df.format(date);
                    
                    // コピー先ファイル
                    copyFile = new File(Environment.getExternalStorageDirectory().toString() + "/VELBEMEX/TEXT/" + time + ".txt");
                    
                    // 読み込みファイルをコンテンツフォルダにコピー
                    FileChannel srcChannel = null;
                    FileChannel dstChannel = null;
                    try {
                        srcChannel = new FileInputStream(file).getChannel();
                        dstChannel = new FileOutputStream(copyFile).getChannel();
                        // Asks transferTo for the whole source size, starting at offset 0.
                        srcChannel.transferTo(0, srcChannel.size(), dstChannel);
                    } finally {
                        // Nested finally blocks close the destination even when closing the source
                        // throws.
                        try {
                            if (srcChannel != null) {
                                srcChannel.close();
                            }
                        } finally {
                            if (dstChannel != null) {
                                dstChannel.close();
                            }
                        }
                    }
    			} catch (FileNotFoundException e) {
    				LogWriter.d(TAG, "FileNotFoundException");
    				e.printStackTrace();
    				copyFile = null;
    			} catch (IOException e) {
    				LogWriter.d(TAG, "IOException");
    				e.printStackTrace();
    				copyFile = null;
    			}
                // copyFile is cleared when the copy throws, so a row is inserted only for a
                // completed copy.
                if (copyFile != null) {
    				LogWriter.d(TAG, "getShareFilePath + copyFile---------" + copyFile.getPath());
        			newData.setFilename(copyFile.getPath());
					LogWriter.d(TAG, "getSharefileTitle-------->" + copyFile.getName());
					// The title is the file name without its extension, which is the 17-digit
					// timestamp part.
					int point = copyFile.getName().lastIndexOf(".");
					String copyFileTitle = copyFile.getName();
					if (point != -1) {
						copyFileTitle = copyFile.getName().substring(0, point);
					}
					newData.setTitlename(copyFileTitle);
        			dataDAO.insert(newData);
                }

			}
		} else {
			LogWriter.d(TAG, "Share getSide----------getUri--->null");
			String getUriStr = "";
			String title = "";
			String path = "";
			// With no stream URI, the shared text must be in EXTRA_TEXT. If that extra is absent,
			// nothing is stored.
			Bundle sendExtras = getIntent().getExtras();
			if (sendExtras == null || sendExtras.getCharSequence(Intent.EXTRA_TEXT) == null) {
				LogWriter.d(TAG, "Share getSide----------getEXTRA_TEXT->null");
				return;
			}
			getUriStr = sendExtras.getCharSequence(Intent.EXTRA_TEXT).toString();
			LogWriter.d(TAG, "Share getSide----------getEXTRA_TEXT->" + getUriStr);
			
			// A sender-supplied EXTRA_TITLE is used as is; otherwise a title is taken from the
			// text.
			if (getIntent().getExtras().getCharSequence(Intent.EXTRA_TITLE) != null) {
				//EXTRA_TITLEを取得
				title = getIntent().getExtras().getCharSequence(Intent.EXTRA_TITLE).toString();
				LogWriter.d(TAG, "Share getSide----------getEXTRA_TITLE->" + getUriStr);
			} else {
				//自分で作る
				LogWriter.d(TAG, "Share getSide---------->getEXTRA_TITLE->null");
				try {
				    
				    // Group 1 takes leading newlines and group 2 the first line, since . stops at
				    // a newline; the rest goes to the DOTALL group 4. For "\n\nShopping list for
				    // today\nmilk" the line is "Shopping list for today", cut to its first 12
				    // characters "Shopping lis". Text made only of newlines does not match, and
				    // the title stays empty.
				    Pattern pattern = Pattern.compile("(\\n*)(.+)(\\n*)((?s).*)");
				    Matcher matcher = pattern.matcher(getUriStr);
				    if (matcher.matches()) {
				    	title = matcher.group(2);
				    	if (title.length() > 12) {
				    		title = title.substring(0, 12);
				    	}
				    }

				} catch (Exception e) {

				    e.printStackTrace();
				}
			}
	    	
	    	try {	    		
	            Date date = new Date();
	            DateFormat df = new SimpleDateFormat("yyyyMMddHHmmssSSS");
	            String time = df.format(date);	
				//どんなファイル名かわからない時の対処
	    		path = Environment.getExternalStorageDirectory().toString() + "/VELBEMEX/TEXT/" + time + ".txt";  
                BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(
                        new FileOutputStream(path, false), "UTF-8"));
                try {
                    bw.write(getUriStr);	// テキストファイルの書き込み
                } catch (IOException e) {
                    // The writer is closed before rethrowing, so a failed write is logged by the
                    // outer catch and no row is inserted.
                    bw.close();
                    throw e;
                }
                bw.close();				
                
                // Inserted only after the file has been fully written and closed.
                TextTitles newData1 = new TextTitles();
        		newData1.setFilename(path);
        		newData1.setTitlename(title);
        		dataDAO.insert(newData1);
	    	} catch (Exception e) {
	    		LogWriter.d(TAG, "Exception");
	    		e.printStackTrace();
	    	}
		}
	}

	/**
	 * アプリ専用データ領域内のファイルかどうかを判定
	 * @param file 対象ファイル
	 * @return アプリ専用データ領域内の場合true
	 */
	private boolean isInAppDataDir(final File file) {
		try {
			// Both paths are made canonical so symbolic links and .. segments are resolved before
			// comparing.
			String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
			String path = file.getCanonicalPath();
			// The separator check keeps a sibling such as /d/app2/x from matching a data directory
			// /d/app.
			return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
		} catch (IOException e) {
			// If either path cannot be resolved, the file is treated as inside and refused.
			return true;
		}
	}
}
