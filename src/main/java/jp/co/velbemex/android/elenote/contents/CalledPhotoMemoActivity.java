/*
 * An activity, started for a result, that lists stored photo memos from the local database with
 * tick marks and returns the URIs and titles of the ticked ones. The user can also take new
 * photos, rename, delete, share and link entries. setList reloads myData from the database on
 * every rebuild, and reSetListView first saves ticked row ids in checkTrueData so that rebuilt
 * rows stay ticked. Renames and deletions build up in retUriList and retTitleList, and every exit
 * path returns them as retChangeUri and retChangeTitle. photoPath and photoTitle are set by
 * executeCamera before the camera runs, then read back in onActivityResult.
 */
package jp.co.velbemex.android.elenote.contents;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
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
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.velbemex.android.elenote.InformationListDialog;
import jp.co.velbemex.android.elenote.R;
import jp.co.velbemex.android.elenote.container.ListData;
import jp.co.velbemex.android.elenote.contents.adapter.CalledAdapter;
import jp.co.velbemex.android.elenote.contents.container.PhotoMemoData;
import jp.co.velbemex.android.elenote.contents.database.ContentDBHelper;
import jp.co.velbemex.android.elenote.contents.database.PhotoMemoDAO;
import jp.co.velbemex.android.elenote.util.AnalyzeUtil;
import jp.co.velbemex.android.elenote.util.BitmapProcessing;
import jp.co.velbemex.android.elenote.util.DirectoryChecker;
import jp.co.velbemex.android.elenote.util.EleNotePackageUtil;
import jp.co.velbemex.android.elenote.util.InformationClipboard;
import jp.co.velbemex.android.elenote.util.LogWriter;
import jp.co.velbemex.android.elenote.util.ResultValueManager;

/** @file
 * @brief   CalledPhotoMemoActivityクラス
 * @details Photo memo done
 *          from other application
 */
public class CalledPhotoMemoActivity extends Activity{
	
	/** インテントリクエスト */
	private final static int REQUEST_CAMERA = 0;
	
	/**保存ファイルの選択フラグ*/
	private static final int PHOTO = 0;
	
	/**保存ファイルの選択フラグ*/
	private static final int SHARE = 1;
	
	/** コンテキストメニュー 表示 */
	private static final int CONTEXT_MENU_DISPLAY          = Menu.FIRST;
	/** コンテキストメニュー 削除 */
	private static final int CONTEXT_MENU_DELETE           = Menu.FIRST + 1;
	/** コンテキストメニュー タイトル変更 */
	private static final int CONTEXT_MENU_CHANGE           = Menu.FIRST + 2;
	/** コンテキストメニュー 出力 */
	private static final int CONTEXT_MENU_OUTPUT           = Menu.FIRST + 3;
	/** コンテキストメニュー 予定登録 */
	private static final int CONTEXT_MENU_REGISTER         = Menu.FIRST + 4;
	/** コンテキストメニュー コピー */
	private static final int CONTEXT_MENU_COPY             = Menu.FIRST + 5;
	/** コンテキストメニュー 貼付 */
	private static final int CONTEXT_MENU_PAST             = Menu.FIRST + 6;
	/** コンテキストメニュー 共有 */
	private static final int CONTEXT_MENU_SHARE            = Menu.FIRST + 7;
	
	/** 自身の名前 */
	private static final String MY_NAME = "Photomemo";
	
	/** 返却用URI */
	private static final String retURI = "content://jp.co.velbemex.android.elenote.contents/photomemo/";
	
	/** パスを保持 */
	private static String photoPath;
	/** タイトル */
	private String photoTitle;
	/** TAG */
	private static final String TAG = CalledPhotoMemoActivity.class.getSimpleName();
	
	/** SDカードパス */
	private static final String FOLDERPATH = getSdCardPath() + "/VELBEMEX/PHOTO/" ;
	
	/** サムネイルパス */
	private static final String THUMBNAILPATH = getSdCardPath() + "/VELBEMEX/PHOTO/Thumbnails/" ;

	/** 日付 */
	private static final String DATEFORMAT = "yyyyMMddHHmmssSSS";
	
	/** List Data */
	private List<ListData> myData;
	
	/** 要素数 */
	private int listSize;
	
	/** 保存と戻るになるボタン */
	private Button registerBt,cancelBt;
	
	/** タイトル変更 */
	private EditText changeEt;
	
	/** データベース */
	private SQLiteDatabase db;
	/**
	 * Each use opens a fresh helper and database and closes it afterwards, so any code that needs
	 * the database must reopen it first, as the delete handler does.
	 */
	private ContentDBHelper dbHelper;
	private PhotoMemoDAO dataDAO;
	
	/** リストビュー */
	private ListView listView;
	/**
	 * Replaced by a new instance each time reSetListView rebuilds the list, so listeners read it
	 * through the field rather than keeping a reference.
	 */
	private CalledAdapter adapter;
	private Context mContext;
	
	/** Context Menu */
	private AdapterView.AdapterContextMenuInfo info;
	/**
	 * Row id, as a string, of the entry last chosen for register or copy; the INTENT_INFORMATION
	 * branch of onActivityResult parses it, so it must be set before that result arrives.
	 */
	private String rowIDNow;
	/** 現在インフォメーションにあるデータの数 */
	private int infoCnt = 0;
	
	/** タイトル用 */
	private final List<String> retTitleList = new ArrayList<String>();
	/** URI用 */
	private final List<String> retUriList = new ArrayList<String>();
	
	/**
	 * Same value as the literal 3 tested later, so a RESULT_OK result with request code 3 runs
	 * both the information branch and the title-change branch.
	 */
	private final int INTENT_INFORMATION = 3;
	
	// インスタンス変数定義（画面回転時、保持すべきデータ）
	/** Information データ */
	private InformationClipboard information;
	
	/** 同期用インテントデータ */
	private final ResultValueManager retValueManager = new ResultValueManager();
	/**
	 * Only ever switched from false to true, so once a result reports isSync it stays set for all
	 * later results.
	 */
	private boolean isSync = false;
	/**
	 * One result intent shared by all result branches, so sync extras from earlier results stay on
	 * it when later ones are added.
	 */
	private final Intent intent = new Intent();

	//リストのチェックを保持するための変数
	private final List<Integer> checkTrueData = new ArrayList<Integer>();

	
	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be requested before setContentView, or the window feature call fails.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.called_ph_list);

		mContext = this;
		// インフォメーションクリップボード
		information = new InformationClipboard(mContext);

		final Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			// Number of links the caller already holds for its item; it stays 0 when no extras are
			// passed and is used for the limit check on register.
			infoCnt   = bundle.getInt("infoSize");
		}
		
		final ImageView titlicon = (ImageView)findViewById(R.id.titlebar);
		titlicon.setImageResource(R.drawable.ph_titlebar_base);
			
		registerBt  = (Button) findViewById(R.id.register);
		cancelBt    = (Button) findViewById(R.id.cancel);
		
		listView = (ListView)findViewById(R.id.list);
		// setList opens the database, loads every memo into myData and closes it again before the
		// adapter is built.
		adapter = new CalledAdapter(this, setList());
		listView.setAdapter(adapter);
		listView.setItemsCanFocus(false);
		listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			   @Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
				// The row id is used as an index into myData, so this toggle relies on the
				// adapter's ids matching list positions.
				ImageView imageCheck = (ImageView) ((LinearLayout)view).findViewById(R.id.check);
				if(myData.get((int) id).getCheck() == 0){
					imageCheck.setBackgroundResource(R.drawable.btn_check_on);
					myData.get((int) id).setCheck(1);
				}else{
					imageCheck.setBackgroundResource(R.drawable.btn_check_off_disable_focused);
					myData.get((int) id).setCheck(0);
				}
			}
		});
		
		listView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			@Override
			public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
			}
			
			@Override
			public void onNothingSelected(final AdapterView<?> parent) {
			}
			
		});

		registerForContextMenu(listView);
		
		registerBt.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(final View v) {

				final List<String> retTitleStr = new ArrayList<String>();
				final List<String> retUriStr = new ArrayList<String>();
				int i;
				// Scans every adapter row and collects the URI (retURI plus row id) and the title
				// of each row whose check flag is 1.
				final int length = adapter.getItems().size();
				for (i=0; i < length ; i++) {
					PhotoMemoData data = (PhotoMemoData) adapter.getItem(i);
					if(data.getCheck() == 1){
						PhotoMemoData retRecord = data;
						retUriStr.add(retURI + retRecord.getRowid());
						LogWriter.d(TAG, "retUri->>" + retURI + retRecord.getRowid());
						retTitleStr.add(retRecord.getTitle());
					}
				}

				// The caller's existing links plus the newly ticked rows must stay at 20 or below;
				// for example, infoCnt 18 with 3 ticked gives 21, so only the toast is shown and
				// the activity stays open.
				if(infoCnt + retUriStr.size() < 21){
					final Intent intent = new Intent();
					final String[] retUri   = new String[retUriStr.size()];
					for(i =0; i < retUriStr.size(); i++){
						retUri[i]   = retUriStr.get(i);
					}
					final String[] retTitle = new String[retTitleStr.size()];
					for(i =0; i < retTitleStr.size(); i++){
						retTitle[i] = retTitleStr.get(i);
					}
		
					intent.putExtra("retUri", retUri);
					intent.putExtra("retTitle", retTitle);
					
					// The change lists are always filled in pairs, so both arrays share one index.
					final String[] retChangeUri   = new String[retUriList.size()];
					final String[] retChangeTitle = new String[retTitleList.size()];
					for(i =0; i < retUriList.size(); i++){
						retChangeUri[i]   = retUriList.get(i);
						retChangeTitle[i] = retTitleList.get(i);
					}
					intent.putExtra("retChangeUri", retChangeUri);
					intent.putExtra("retChangeTitle", retChangeTitle);
		
					// The result must be set before finish, or the caller receives nothing.
					CalledPhotoMemoActivity.this.setResult(RESULT_OK , intent); 
					// リソースの開放
					db.close();
					finish();
				}else{
					Toast.makeText(mContext, R.string.infoCntOver, Toast.LENGTH_SHORT).show();
				}
			}
			
		});
		
		
		cancelBt.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(final View v) {
				// A cancel still returns the renames and deletions made here, so the caller can
				// update titles it shows even without a selection.
				final Intent returnIntent = new Intent();
				final String[] retChangeUri   = new String[retUriList.size()];
				final String[] retChangeTitle = new String[retTitleList.size()];
				for(int i =0; i < retUriList.size(); i++){
					retChangeUri[i]   = retUriList.get(i);
					retChangeTitle[i] = retTitleList.get(i);
				}
				returnIntent.putExtra("retChangeUri", retChangeUri);
				returnIntent.putExtra("retChangeTitle", retChangeTitle);
				CalledPhotoMemoActivity.this.setResult(RESULT_CANCELED, returnIntent);
				if(db != null){
					if(db.isOpen()){
						db.close();
					}
				}
				finish();
			}
			
		});
		
		final Button addButton = (Button) findViewById(R.id.AddButton);
		addButton.setOnClickListener(new View.OnClickListener() {
			    @Override
				public void onClick(final View v) {
			    	executeCamera();
			    }
		} );
	}

	/**
	 * 画面表示終了時
	 * 
	 * @param keyCode
	 * @param event
	 * 
	 * @return 処理継続
	 */
	@Override
	public final boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// Back sets the same cancelled result as the cancel button; super then handles the key,
		// which finishes the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK){
			final Intent returnIntent = new Intent();
			String[] retChangeUri   = new String[retUriList.size()];
			String[] retChangeTitle = new String[retTitleList.size()];
			for(int i =0; i < retUriList.size(); i++){
				retChangeUri[i]   = retUriList.get(i);
				retChangeTitle[i] = retTitleList.get(i);
			}
			returnIntent.putExtra("retChangeUri", retChangeUri);
			returnIntent.putExtra("retChangeTitle", retChangeTitle);

			CalledPhotoMemoActivity.this.setResult(RESULT_CANCELED, returnIntent);
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 撮影された画像はコンテンツプロバイダに登録されるので、UriをファイルPathに変換

		if(requestCode == 0 && resultCode == RESULT_OK) {
			// Some camera apps ignore EXTRA_OUTPUT and store the image through the media provider
			// instead. In that case the returned content URI is queried for its DATA file path,
			// that file is copied to photoPath, and the provider entry is deleted.
			if(!(new File(photoPath).exists())) {
				if( data!=null && data.getData()!=null ){
					final ContentResolver cr = getContentResolver();
					final Cursor cursor = cr.query(data.getData(), null, null, null, null);
			        if(cursor != null) {
			        	if(cursor.moveToNext()) {
			        		final String dummyPath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
    				        FileChannel channelSource;
							try {
								channelSource = new FileInputStream(dummyPath).getChannel();
							    final FileChannel channelTarget = new FileOutputStream(photoPath).getChannel();
							    // Copies the whole source channel, from offset 0 to its size, into
							    // the target file in one call.
							    channelSource.transferTo(0, channelSource.size(), channelTarget);
							    channelSource.close();
							    channelTarget.close();
							    cr.delete(data.getData(), null, null);  // ContentProvider から dummyPath へコピーされたファイル画像は不要
							} catch (FileNotFoundException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}			        	
			        	}
			        	cursor.close();
			        }
                }
			}

			// マネージャー開きます。
			dbHelper = new ContentDBHelper(this);
			// Reopened here because setList closed the database after loading the list.
			db = dbHelper.getWritableDatabase();
			dataDAO = new PhotoMemoDAO(db);
			
			long _id = 0;
			try {
				// 登録すね。
				PhotoMemoData newData = new PhotoMemoData();
				newData.setPath(photoPath);
				newData.setTitle(photoTitle);
				// If the insert throws, _id stays 0 and the new list row carries row id 0.
				_id = dataDAO.insert(newData);
				
			} catch (Exception e) {
				e.printStackTrace();
			}		
			
			// データ
			final Bitmap bitmap = BitmapProcessing.resizeSquareBitmap(photoPath);
			
			// 存在しない場合新規作成
			final File file = new File( THUMBNAILPATH );
			// Creates the thumbnail folder, including parent folders, the first time a photo is
			// saved.
			if( !file.exists() ){
				file.mkdirs();
			} 	
			// 書き出すモード(MODE_PRIVATE)が指定できない
			FileOutputStream output = null;
			try {
				// The thumbnail file is named after the timestamp title, matching the full-size
				// file name in the photo folder.
				output = new FileOutputStream(THUMBNAILPATH+photoTitle+".jpg");
				
				// Written as JPEG at full quality into the stream opened above.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output);
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			} finally {
				if (output != null) {
					try {
						output.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			
			if (db != null) {
				db.close();
			}

			// Only the camera case exists. The new row is appended to myData already ticked,
			// without reloading from the database, and listSize is kept in step.
			switch (requestCode) {
			// 撮影したデータ
			case REQUEST_CAMERA:
				final PhotoMemoData myRecord = new PhotoMemoData();
				myRecord.setTitle(photoTitle);
				myRecord.setPath(photoPath);
				myRecord.setCheck(1);
				myRecord.setRowid((int) _id);
				LogWriter.d(TAG, "_id->"+_id);
			
				myData.add(myRecord);
				listSize++;
				adapter.notifyDataSetChanged();
				break;

			}
		}
		
		// インフォメーションリスト
		if (requestCode == this.INTENT_INFORMATION && resultCode == RESULT_OK) {
			// 値を取得
			final String[] retUri   = data.getStringArrayExtra("retUri");

			// Each returned URI is linked to the row in rowIDNow only when isInformationData
			// allows it, the same duplicate guard the paste action uses.
			if (retUri != null) {

				for (int i = 0; i < retUri.length; i++) {
					if (information.isInformationData(retUri[i],
							Integer.parseInt(rowIDNow), "Photomemo")) {
						information.insertInformationData("Photomemo",
								Integer.parseInt(rowIDNow), retUri[i]);
					}
				}
			}
			
			// Rebuilds the list from the database while keeping ticked rows ticked.
			reSetListView();
			
			// 同期用インテントを取得
			if (data.getStringArrayExtra("eventID") != null) {
				final String[] arrayEventID = data.getStringArrayExtra("eventID");
				final String[] arrayMethod  = data.getStringArrayExtra("method");
				final boolean[] arrayIsTodo = data.getBooleanArrayExtra("isTodo");
				// Sync arrays are passed to retValueManager, which writes them into the shared
				// intent set as the RESULT_OK result.
				retValueManager.setValues(arrayEventID, arrayMethod, arrayIsTodo);
				if (!isSync) {
					// 値を取得
					isSync = data.getBooleanExtra("isSync", false);
				}
				// 同期処理のために情報を送る
				intent.putExtra("isSync", isSync);
				retValueManager.setResultIntent(intent);
				// 返す
				setResult(RESULT_OK, intent);
			}
		}
		
		// Runs for request code INTENT_INFORMATION whatever the result code. Each changed URI's second path segment
		// is its row id, so a path of /photomemo/12 gives 12.
		if (requestCode == INTENT_INFORMATION && data != null) {
			
			final String[] retChangeUri   = data.getStringArrayExtra("retChangeUri");
			final String[] retChangeTitle = data.getStringArrayExtra("retChangeTitle");
			if(retChangeUri != null){

				for (int i =0; i < retChangeUri.length; i++) {
					final Uri PHOTOMEMO_URI = Uri.parse(retChangeUri[i]);
					final int mRowID = Integer.parseInt(PHOTOMEMO_URI.getPathSegments().get(1));
					
					// Each record is removed and put back at the same index, so the list order
					// never changes. On the first matching row id the new title is applied,
					// recorded in the change lists, and the scan stops.
					for(int j = 0; j < myData.size(); j++){
						new PhotoMemoData();
						final PhotoMemoData MyRecord = (PhotoMemoData) myData.remove(j);
						if(MyRecord.getRowid() == mRowID){
							MyRecord.setTitle(retChangeTitle[i]);
							retTitleList.add(retChangeTitle[i]);
							retUriList.add(retChangeUri[i]);
							myData.add(j, MyRecord);
							adapter.notifyDataSetChanged();
							break;
						}else{
							myData.add(j, MyRecord);
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
			reSetListView();
			
			if (data.getStringArrayExtra("eventID") != null) {
				final String[] arrayEventID = data.getStringArrayExtra("eventID");
				final String[] arrayMethod  = data.getStringArrayExtra("method");
				final boolean[] arrayIsTodo = data.getBooleanArrayExtra("isTodo");
				retValueManager.setValues(arrayEventID, arrayMethod, arrayIsTodo);
				if (!isSync) {
					// 値を取得
					isSync = data.getBooleanExtra("isSync", false);
				}
				// 同期処理のために情報を送る
				intent.putExtra("isSync", isSync);
				retValueManager.setResultIntent(intent);
				// 返す
				setResult(RESULT_OK, intent);

			}
		}
		
		// Request code CONTEXT_MENU_OUTPUT is the output menu's request, so this handles the
		// result of the output list screen. The changes it returns are added to this activity's
		// own change lists.
		if (requestCode == CONTEXT_MENU_OUTPUT) {

			if (data != null && data.getStringArrayExtra("retChangeUri") != null) {
				final String[] retChangeUri   = data.getStringArrayExtra("retChangeUri");
				final String[] retChangeTitle = data.getStringArrayExtra("retChangeTitle");
				for (int i = 0; i < retChangeUri.length; i++) {
					retUriList.add(retChangeUri[i]);
					retTitleList.add(retChangeTitle[i]);
				}
			}

			reSetListView();	
			
			// 同期用インテントを取得
			if (data.getStringArrayExtra("eventID") != null) {
				final String[] arrayEventID = data.getStringArrayExtra("eventID");
				final String[] arrayMethod  = data.getStringArrayExtra("method");
				final boolean[] arrayIsTodo = data.getBooleanArrayExtra("isTodo");
				retValueManager.setValues(arrayEventID, arrayMethod, arrayIsTodo);
				if (!isSync) {
					// 値を取得
					isSync = data.getBooleanExtra("isSync", false);
				}
				// 同期処理のために情報を送る
				intent.putExtra("isSync", isSync);
				retValueManager.setResultIntent(intent);
				// 返す
				setResult(RESULT_OK, intent);
			}
		}
	}
    
	/**
	 * カメラの呼び出し
	 */
	private void executeCamera(){
	    // カメラを起動するためのIntentを作成 
	    final Intent intentCamera = new Intent("android.media.action.IMAGE_CAPTURE");
    
        // インテントにイメージの保存先を設定 
        final Bundle bundle = new Bundle();

        // The title is the current time to the millisecond in DATEFORMAT, 17 digits, and it names
        // both the photo and its thumbnail.
        final Date date = new Date();
        // 表示フォーマットを指定
        final DateFormat df = new SimpleDateFormat(DATEFORMAT);
        // 現在日時をフォーマットに合わせて文字列で取得
        photoTitle = df.format(date);
        
        // 保存先を指定する
        final File file = new File( FOLDERPATH );
        // Creates the photo folder with its parents if it is missing, so the camera has somewhere
        // to write.
        if( !file.exists() ){
        	file.mkdirs();
        }
        
        // Stored in a static field and also saved in onSaveInstanceState, so onActivityResult can
        // find the file even if this activity was recreated while the camera ran.
        photoPath = FOLDERPATH + photoTitle + ".jpg";
        bundle.putParcelable(MediaStore.EXTRA_OUTPUT, Uri.parse(Uri.fromFile(new File( photoPath )).toString()));

        // インテントにBundleⅠDを設定
        intentCamera.putExtras(bundle);

	    // インテントを発行(カメラが起動)
	    startActivityForResult(intentCamera, REQUEST_CAMERA);
	}
	

	/**
	 * Public entry point for rebuilding the list after data has changed elsewhere.
	 */
	public final void reSetListView() {
		// チェック済みの行IDを保持してから一覧を作り直す
		PhotoMemoData MyRecord;

		// Row ids of ticked rows are appended to checkTrueData, which setList checks to restore
		// the ticks on the rebuilt rows.
		checkTrueData.clear();
		if(myData!=null&&myData.size()>0){
			LogWriter.d(TAG, "myData--->"+myData.size());
			for(int i=0;i<myData.size();i++){
				MyRecord = new PhotoMemoData();
				MyRecord = (PhotoMemoData) myData.get(i);
				LogWriter.d(TAG, "MyRecord.getCheck----->"+MyRecord.getCheck());
				if(MyRecord.getCheck()==1){
					checkTrueData.add(MyRecord.getRowid());
				}
			}
		}
		// 一覧用の配列
		adapter.clear();
		// A new adapter is built from the fresh list because setList also replaces myData, which
		// the old adapter no longer matches.
		adapter = new CalledAdapter(this, setList());
		listView.setAdapter(adapter);
		
	}
	
	/**
	 * Replaces myData with new records copied from findAll and returns it. Each record is ticked
	 * only if its row id is in checkTrueData, and the database is closed before returning.
	 */
	public final List<ListData> setList() {
		//db呼び出し
		List<PhotoMemoData> datalist;
		dbHelper = new ContentDBHelper(this);
		db = dbHelper.getWritableDatabase();
		dataDAO = new PhotoMemoDAO(db);
		myData = new ArrayList<ListData>();

		datalist = dataDAO.findAll();
		// Matches the database row count at load time; camera additions increase it afterwards.
		listSize = datalist.size();
		
		for(int i=0;i<datalist.size();i++){
			final PhotoMemoData myRecord = new PhotoMemoData();
			myRecord.setTitle(datalist.get(i).getTitle());
			myRecord.setPath(datalist.get(i).getPath());
			myRecord.setRowID(datalist.get(i).getRowID());
			if(checkTrueData.indexOf(myRecord.getRowid())!=-1){
			    LogWriter.d(TAG, "Check=====1");
				myRecord.setCheck(1);
			}else{
				LogWriter.d(TAG, "Check=====0");
				myRecord.setCheck(0);
			}
			myData.add(myRecord); // 保存
		}
		db.close();
		return myData;
	}
	
	/**
	 * 画面回転時データ保持
	 */
    @Override
    protected final void onRestoreInstanceState(final Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);
    
    	// Puts back the pending camera path and title saved in onSaveInstanceState.
    	photoPath  = savedInstanceState.getString("path");
    	photoTitle = savedInstanceState.getString("title");
    	rowIDNow   = savedInstanceState.getString("rowIDNow");
    
    }

    /**
	 * 現在値の保存
	 */
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		// Saves the pending camera target so that a camera result arriving after recreation writes
		// to the same path and title.
		outState.putString("path",  photoPath);
		outState.putString("title", photoTitle);
		outState.putString("rowIDNow", rowIDNow);
		
		return ;
	}
	
	/**
	 *  オプションメニュー生成
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		super.onCreateOptionsMenu(menu);
		return true ;
	}
	
	/**
	 *  オプションメニュー準備
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// The menu is rebuilt each time it opens, so Share appears only while at least one row is
		// ticked; the loop stops at the first ticked row.
		menu.clear();
		
		int i;
		final int length = adapter.getItems().size();
		for (i=0; i < length ; i++) {
			PhotoMemoData data = (PhotoMemoData) adapter.getItem(i);
			if(data.getCheck() == 1){
				menu.add(0 , SHARE, 0 , R.string.ContextMenuShare).setIcon(R.drawable.menu_button_share);
				break;
			}
		}
		return true ;
	}

	
	/**
	 * キーメニュー選択
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		
		// SHARE shares only ticked rows whose file still exists. With none nothing starts; with
		// one, ACTION_SEND carries a single stream; with two or more, ACTION_SEND_MULTIPLE carries
		// the list.
		switch(item.getItemId()) {

		case SHARE:
				
				int i;
				final int length = adapter.getItems().size();
				
				final List<Uri> uris = new ArrayList<Uri>();
				
				final Intent shareintent = new Intent(); 
				int num = 0;
				
				Uri uri = null;
				
				for (i=0; i < length ; i++) {
					final PhotoMemoData data = (PhotoMemoData) adapter.getItem(i);
					if(data.getCheck() == 1){
						final PhotoMemoData retRecord = data;
	
						final String filePath = retRecord.getPath();
	
						if(DirectoryChecker.isExistsFile(filePath)){
	
							uris.add(Uri.parse(Uri.fromFile(new File(filePath)).toString()));
							
							if(num == 0){
								uri = Uri.parse(Uri.fromFile(new File(filePath)).toString());
							}
							num = num + 1;
						}
					}
				}
				if(num == 0){
					break;
				}else if(num == 1){
					shareintent.putExtra(Intent.EXTRA_STREAM, uri);
                    shareintent.setAction(Intent.ACTION_SEND);
				}else{
					shareintent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, (ArrayList<Uri>) uris);
					shareintent.setAction(Intent.ACTION_SEND_MULTIPLE);
				}
                shareintent.setType("image/jpeg");  
                startActivity(shareintent);
			
			break;
			
		}
		
		// Every selection, shared or not, is still passed on to the superclass.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * リストコンテクストメニュー作成
	 */
	@Override
	public final void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
		// Groups: 0 holds share, display, change and copy; 1 paste; 2 output; 3 register; 4
		// delete. Whole groups are enabled or disabled together below.
		menu.setHeaderTitle(R.string.ContextMenuTitle);
		
		menu.add(0 , CONTEXT_MENU_SHARE, 0, R.string.ContextMenuShare);
		menu.add(0 , CONTEXT_MENU_DISPLAY, 0, R.string.ContextMenuDisplay);
		menu.add(4 , CONTEXT_MENU_DELETE, 0, R.string.delete);
		menu.add(0 , CONTEXT_MENU_CHANGE, 0, R.string.ChangeTitle);
		menu.add(2 , CONTEXT_MENU_OUTPUT, 0, R.string.ContextMenuOutPut);
		menu.add(3 , CONTEXT_MENU_REGISTER, 0, R.string.ContextMenuRegister);
		menu.add(0 , CONTEXT_MENU_COPY, 0, R.string.ContextMenuCopy);
		menu.add(1 , CONTEXT_MENU_PAST, 0, R.string.ContextMenuPast);
		
		// Paste is disabled while the information clipboard holds nothing.
		if(!information.isInformationClipboard()){
			menu.setGroupEnabled(1, false);
		}
		
		//選択したアイテムの情報を取得
		final AdapterView.AdapterContextMenuInfo selectInfo = (AdapterView.AdapterContextMenuInfo)menuInfo;

		// Output is greyed out when the row has no links, and at 20 links or more register and
		// paste are disabled so no more can be added.
		if (information.getInformationCnt("Photomemo", myData.get(selectInfo.position).getRowid()) <= 0) {
			// インフォメーションがない場合はグレーアウト
			menu.setGroupEnabled(2, false);
		}
		
		if(information.getInformationCnt("Photomemo", myData.get(selectInfo.position).getRowid()) >= 20){
			menu.setGroupEnabled(3, false);
			menu.setGroupEnabled(1, false);
		}
		
		PhotoMemoData record;
		record = new PhotoMemoData();
		//選択したアイテムの情報を取得
		record = (PhotoMemoData) myData.get(selectInfo.position);
		
		// When the photo file is gone, every group except 4 is disabled, so delete is the only
		// action left.
		if(!DirectoryChecker.isExistsFile(record.getPath())){
			menu.setGroupEnabled(0, false);
			menu.setGroupEnabled(1, false);
			menu.setGroupEnabled(2, false);
			menu.setGroupEnabled(3, false);
		}
		
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	/**
	 * リストコンテキストメニュー選択
	 */
    @Override
	public final boolean onContextItemSelected(final MenuItem item) {
    	
	     // 選択されたメニュー項目を取得
		info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		
		// All actions work by list position, reading path and row id from myData at info.position.
		LogWriter.d(TAG, "info.position = " + info.position);
		final String pathData  = ((PhotoMemoData) myData.get(info.position)).getPath();
        final String rowIDData = Integer.toString(myData.get(info.position).getRowid());
        ((PhotoMemoData) myData.get(info.position)).getTitle();

		switch(item.getItemId()) {

        case CONTEXT_MENU_DISPLAY:
        	// Logs a view event through AnalyzeUtil, then opens the file in any viewer that takes
        	// image/jpeg.
        	AnalyzeUtil.sendEventClickActionTracker(this, "PhotoMemo", "View");        	
        	// 画面表示するよ。
		    final File imageDataFileContextMenu = new File( pathData );
		    final Intent intentImageContextMenu = new Intent(Intent.ACTION_VIEW);
		    intentImageContextMenu.setDataAndType(Uri.fromFile(imageDataFileContextMenu), "image/jpeg");
		    startActivity(intentImageContextMenu);
		    break;

		// On OK, the database is reopened if it is closed, and the row and all its links are
		// deleted. The deletion is recorded as a change with the no-title string, then the row at
		// info.position is removed from the list. Because info is a field, its value when OK is
		// pressed is the one used.
		case CONTEXT_MENU_DELETE:
			// 削除する？
    		new AlertDialog.Builder(mContext)
            .setTitle(R.string.PhotoMemoAPP)
            .setMessage(R.string.DeleteMessage)
            .setPositiveButton("OK", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					if (!rowIDData.equals("")) {
						if (!pathData.equals("")) {
							
							if(db == null || !db.isOpen()){
								dbHelper = new ContentDBHelper(mContext);
								db = dbHelper.getWritableDatabase();
								dataDAO = new PhotoMemoDAO(db);
							}
							dataDAO.delete(Integer.parseInt(rowIDData));
								
							// インフォメーションも削除
							information.deleteInformationAllExecute(pathData,
									Integer.parseInt(rowIDData), "Photomemo");

							db.close();
							
							retTitleList.add(mContext.getResources().getString(R.string.informationNoTitle));
							retUriList.add(retURI + rowIDData);
							
						}
						Toast.makeText(mContext, R.string.DeleteOkMessage, Toast.LENGTH_SHORT).show();
					}
					// 削除する。
					myData.remove(info.position);
					adapter.notifyDataSetChanged();

				}
    		
            })
			.setNegativeButton(R.string.cancel, null).show();

		break;
		
		// Opens a dialog whose single-line field starts with the current title; checkBrank turns
		// away blank input.
		case CONTEXT_MENU_CHANGE:
			// タイトルを変更します。
			LogWriter.d(TAG, "info.position = " + info.position);
			changeEt = new EditText(mContext);
      	    changeEt.setSingleLine();
      	    changeEt.setText(((PhotoMemoData) myData.get(info.position)).getTitle());
      	    
    		new AlertDialog.Builder(mContext)
            .setTitle(R.string.ChangeTitle)
            .setView(changeEt)
            .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {

    			@Override
    			public void onClick(final DialogInterface dialog, final int which) {
    				
    				if(checkBrank(changeEt.getText().toString()) == 1){
    					new AlertDialog.Builder(mContext)
    		            .setTitle(R.string.ChangeTitle)
    		            .setMessage(R.string.ChangeTitleError)
    					.show();
    					
    				}else{
    					// データ読み込み
            			dbHelper = new ContentDBHelper(mContext);
            			// Opens the database for this one update and closes it straight after.
            			db = dbHelper.getWritableDatabase();
            	        dataDAO = new PhotoMemoDAO(db);
            	        
    					final PhotoMemoData newData = new PhotoMemoData();
    			        newData.setPath(pathData);
    			        newData.setTitle(changeEt.getText().toString());
    			        newData.setRowID(rowIDData);
    			        dataDAO.update(newData);
    					db.close();
    					
    					PhotoMemoData addRecord;
    					addRecord = (PhotoMemoData) myData.get(info.position);
    					// The in-memory record is updated too, so the list shows the new title
    					// without reloading, and the rename is recorded as a change for the
    					// caller.
    					addRecord.setTitle(changeEt.getText().toString());
    					adapter.notifyDataSetChanged();
    					
    					Toast.makeText(mContext, R.string.ChangeTitleMessage, Toast.LENGTH_SHORT).show();
    					// インテントに保存
    					retTitleList.add(changeEt.getText().toString());
    					retUriList.add(retURI + addRecord.getRowid());
    				}
    			}
        		
            })
			.setNegativeButton(R.string.EnglishCancel, null).show();
			break;

		case CONTEXT_MENU_OUTPUT:
			// 出力します。
			final Intent intent1 = new Intent(mContext, InformationListDialog.class);
			// The result comes back with request code CONTEXT_MENU_OUTPUT and is handled in
			// the CONTEXT_MENU_OUTPUT branch of onActivityResult.
			intent1.putExtra("myName",  "Photomemo");
			intent1.putExtra("myRowId", myData.get(info.position).getRowid());
			intent1.putExtra("isContents", true);            			
			((Activity) mContext).startActivityForResult(intent1, CONTEXT_MENU_OUTPUT);
			
			break;
			
		case CONTEXT_MENU_REGISTER:
			// Stores the row id first so onActivityResult knows which row receives the links when
			// the information result arrives.
			rowIDNow = Integer.toString(myData.get(info.position).getRowid());
			// インフォメーションを登録
			information.newInformation("Photomemo", myData.get(info.position).getRowid());
			
			
			break;
		case CONTEXT_MENU_COPY:
			// Builds a content URI from the package name and the row id and puts it on the
			// information clipboard for a later paste.
			rowIDNow = Integer.toString(myData.get(info.position).getRowid());
			// インフォメーションをコピー
			final String uri = "content://" + EleNotePackageUtil.getPackageName(this)
					+ ".contents/photomemo/" + rowIDNow;

			information.setInformationUri(uri);

			break;
			
		case CONTEXT_MENU_PAST:
			
			// インフォメーションにペースト
			final String infoUri = information.getInformationUri();
			// An empty clipboard URI means nothing was copied, so paste does nothing.
			if (!infoUri.equals("")) {
				
				// データのタイトル
				information.getInformationTitle(infoUri);
				
				// データの存在有無
				if (information.isExistData(infoUri)) {
					
					// 重複しない場合に追加
					final int rowID = myData.get(info.position).getRowid();
					// Adds the link only when isInformationData allows it; a URI whose data no
					// longer exists gives the error toast instead.
					if (information.isInformationData(infoUri, rowID, "Photomemo")) {
						information.insertInformationData("Photomemo",
								rowID, infoUri);
					}
					
				} else {
					
					Toast.makeText(mContext, mContext.getResources().getString(R.string.pastErrorMessage), Toast.LENGTH_SHORT).show();
					
				}
			}
			
			break;
			
		case CONTEXT_MENU_SHARE:
            // Shares only the photo under the pressed row, whether or not it is ticked.
            final Intent shareintent = new Intent(); 
            shareintent.setAction(Intent.ACTION_SEND);  
            shareintent.setType("image/jpeg");  
        	final File shreImage = new File( pathData );
            final Uri shareimageUri = Uri.parse(Uri.fromFile(shreImage).toString());

            // 写真当てます。
            shareintent.putExtra(Intent.EXTRA_STREAM, shareimageUri);

            // 写真インテント
            startActivity(shareintent);
            
			break;
        }
        // Every item, handled or not, is still passed on to the superclass.
        return super.onContextItemSelected(item);
    }

	/**
	 * 空白チェック
	 * 
	 * @param Title
	 * @return 空白の場合は1、それ以外は0
	 */
	public final int checkBrank(final String Title) {
		// 値を取得
		String strTitle = Title.trim();
		// Whitespace counts as blank: a title of three spaces trims to an empty string and returns
		// 1.
		if (strTitle.equals("") || strTitle == null) {
			return 1;
		}
		return 0;
	}
	
	/**
	 * SDカードパス取得
	 * 
	 * @return String
	 */
	public static String getSdCardPath(){
        // Called during class initialisation for FOLDERPATH and THUMBNAILPATH, so both paths are
        // fixed when the class loads.
        final File file = Environment.getExternalStorageDirectory();
        return file.toString();
    }

	/**
	 * 終了
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the database if an earlier handler left it open.
		if (db != null) {
			if (db.isOpen()) {
				db.close();
				db = null;
			}
		}
	}

}
