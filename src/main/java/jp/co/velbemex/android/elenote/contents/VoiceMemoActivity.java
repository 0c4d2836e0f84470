/*
 * Lists the stored voice memos, plays them with a seek bar and position readout, and lets the user
 * rename, delete, share, link and import them. onCreate opens the shared SQLite handle and builds
 * the list through setList, which refreshes myData. List clicks and context items set filePath and
 * call setMediaPlayer, which prepares a new MediaPlayer and starts a SeekThread. That thread waits
 * on the activity's monitor while nothing plays, and voiceMemoPlay and stopVoiceMemo notify it.
 * Title changes and deletions build up in the result lists, which setResultData sends back to the
 * caller, and onActivityResult passes on calendar-sync extras.
 */
package jp.co.velbemex.android.elenote.contents;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.velbemex.android.elenote.InformationListDialog;
import jp.co.velbemex.android.elenote.R;
import jp.co.velbemex.android.elenote.container.ListData;
import jp.co.velbemex.android.elenote.contents.adapter.NormalAdapter;
import jp.co.velbemex.android.elenote.contents.container.VoiceMemoData;
import jp.co.velbemex.android.elenote.contents.container.VoiceTitles;
import jp.co.velbemex.android.elenote.contents.database.ContentDBHelper;
import jp.co.velbemex.android.elenote.contents.database.VoiceMemoDAO;
import jp.co.velbemex.android.elenote.util.AnalyzeUtil;
import jp.co.velbemex.android.elenote.util.DirectoryChecker;
import jp.co.velbemex.android.elenote.util.EleNotePackageUtil;
import jp.co.velbemex.android.elenote.util.InformationClipboard;
import jp.co.velbemex.android.elenote.util.LogWriter;
import jp.co.velbemex.android.elenote.util.TimeUtils;
import jp.co.velbemex.android.elenote.util.ResultValueManager;

/**
 * ボイスメモアプリ
 * 
 */
public class VoiceMemoActivity extends Activity implements
		OnCompletionListener {
	/**
	 * Opened lazily: onCreate, setList, deleteData, setDBUpDateTitle, getSendData and
	 * onActivityResult reopen it whenever it is null or closed, because the new-recording button
	 * closes it.
	 */
	private SQLiteDatabase db; /// データベース
	private ContentDBHelper dbHelper; /// データベースヘルパー        
	private NormalAdapter adapter; /// リストアダプター
	private ListView listView; /// リスト
	private Context mContext; /// コンテキスト
	/**
	 * Replaced on every setList call, so list positions and click ids always index the rows the
	 * adapter currently shows.
	 */
	private List<ListData> myData; /// リストデータ
	private VoiceMemoData myRecord; /// ファイルデータ
	private ImageButton start; /// スタートボタン
	private ImageButton pause; /// ポーズボタン
	private ImageButton stop; /// ストップボタン
	private SeekBar seekBar; /// シークバー
	private MediaPlayer mp; /// メディアプレイヤー
	private String filePath; /// ファイルパス
	private TextView tv; /// テキスト
	private TextView retTv; /// テキスト
	/**
	 * Gates user seeking and the stop button; stopVoiceMemo clears it and only the onPrepared
	 * callback sets it back.
	 */
	private boolean canSeek = false; /// シークバーの移動フラグ
	private String strRetTime; /// 時間
	private TextView playingTitle; /// 再生しているファイル名
	private TextView statusText; /// ステイタスバーに表示しているテキスト
	/**
	 * Whole duration in milliseconds of the clip loaded last, read right after the player is
	 * prepared.
	 */
	private int recTime; /// 再生時間ミリ秒
	private AudioManager am; /// 音声の管理
	private EditText changeET; /// タイトル変更画面のEditText
	private VoiceMemoDAO dataDAO;
	private PhoneStateListener mPhoneStateListener;
	/**
	 * Kept as a field because the delete and rename dialog callbacks run later and still need the
	 * long-pressed position.
	 */
	private AdapterContextMenuInfo info;
	private static final int CONTEXT_MENU_PLAY = 1; /// コンテキストメニュー 再生
	private static final int CONTEXT_MENU_DELETE = 2; /// コンテキストメニュー 削除
	private static final int CONTEXT_MENU_CHANGE = 3; /// コンテキストメニュー 変更
	private static final int CONTEXT_MENU_OUTPUT = 4; /// コンテキストメニュー 書き出し
	private static final int CONTEXT_MENU_REGISTER = 5; /// コンテキストメニュー 登録
	private static final int CONTEXT_MENU_COPY = 6; /// コンテキストメニュー コピー
	private static final int CONTEXT_MENU_PAST = 7; /// コンテキストメニュー 貼り付け
	private static final int CONTEXT_MENU_SHARE = 8; ///コンテキストメニュー 共有
	/**
	 * Also the request code tested in onActivityResult; rowIDNow must already hold the target row
	 * when that result arrives.
	 */
	private final int INTENT_INFORMATION = 3; //アクションによる識別 情報
	private static final String MY_NAME = "Voicememo";
	/**
	 * Base for the URIs returned to the caller; the row id is appended, so row 12 becomes this
	 * prefix followed by 12.
	 */
	private static final String retURI = "content://jp.co.velbemex.android.elenote.contents/voicememo/";
	/**
	 * Pause in milliseconds between position refreshes while audio plays.
	 */
	private static final int THREAD_VALUE = 500; /// シークバーを動かすためスレッドを動かす間隔
	private static final int VOICE = 0;
	private static final int SHARE = 1; ///オプションメニュー 共有
	private InformationClipboard information; //情報通知クラス
	/**
	 * Row id as a string, set by the register and copy menu items and parsed back in
	 * onActivityResult.
	 */
	private String rowIDNow;

	/**
	 * Posted by SeekThread and so run on the UI thread; it converts milliseconds to whole seconds,
	 * e.g. duration 65000 and position 20000 show "00:20" and "-00:45". Exceptions are swallowed,
	 * such as a call on a player that was just released.
	 */
	private final Runnable onSeekChanged = new Runnable() {
		public void run() {
			try {
				seekBar.setProgress(mp.getCurrentPosition());
				tv.setText(getTime(mp.getCurrentPosition() / 1000));
				strRetTime = getTime((mp.getDuration() - mp.getCurrentPosition())
						/ 1000);
				retTv.setText("-" + getTime((mp.getDuration() - mp
						.getCurrentPosition()) / 1000));
			} catch (Exception e) {
			}
		}
	};

	private Thread seekThread = new SeekThread();
	private final Handler handler = new Handler();
	/**
	 * Row targeted by deleteData, set by the delete dialog just before the call.
	 */
	private int rowID; /// 選択行
	/**
	 * Filled together with retUriList so index i of each describes the same memo; they only grow,
	 * so each result covers every change made in this session.
	 */
	private final List<String> retTitleList = new ArrayList<String>(); /// 結果をもらうタイトルリスト
	private final List<String> retUriList = new ArrayList<String>(); /// 結果をもらうURIリスト
	private final ResultValueManager retValueManager = new ResultValueManager();
	private boolean isSync = false;
	/**
	 * Shared result intent that gathers the sync extras from successive onActivityResult calls
	 * before it is passed to setResult.
	 */
	private final Intent intent = new Intent();
	/**
	 * Acts only while audio is playing, so the play/pause toggle in voiceMemoPlay always pauses
	 * here and never starts playback.
	 */
	private void ProcStop(){
		try{ 
			if( !( filePath == null || filePath.equals("") ) ){
				if( mp != null && mp.isPlaying() ){
					voiceMemoPlay();
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Only a ringing call pauses playback; the idle and off-hook states are ignored.
	 */
	private void phoneCallEvent(int state, String ret){
		switch (state){
		case TelephonyManager.CALL_STATE_RINGING :		
			ProcStop();
			break;
		case TelephonyManager.CALL_STATE_IDLE:
			break;
		case TelephonyManager.CALL_STATE_OFFHOOK:
			break;
		}
		return;
	}

	@Override
	protected void onStart() {
		super.onStart();

		AnalyzeUtil.reportActivityStart(this);
	}

	@Override
	protected void onRestart() {

		super.onRestart();

	}



	/** onCreate
	 * 
	 * @return なし
	 */
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			rowIDNow = savedInstanceState.getString("rowIDNow");
		}
		requestWindowFeature(Window.FEATURE_NO_TITLE);    // タイトルなし

		setContentView(R.layout.voice_memo_list);

		mContext = this;
		information = new InformationClipboard(mContext);
		// Reuses the handle only if it is still open; otherwise a new helper, handle and DAO are
		// created together so the DAO never wraps a closed database.
		if( (db == null) || (db.isOpen() == false) ){
			dbHelper = new ContentDBHelper(mContext);
			db = dbHelper.getWritableDatabase();   
			dataDAO = new VoiceMemoDAO(db);
		}

		// A bare player with no data source, which keeps the mp.isPlaying checks from seeing null
		// before any memo is picked.
		mp = new MediaPlayer();
		start = (ImageButton) findViewById(R.id.start);
		start.setEnabled(false);

		pause = (ImageButton) findViewById(R.id.pause);
		pause.setVisibility(View.GONE);

		stop = (ImageButton) findViewById(R.id.stop);
		stop.setEnabled(false);

		seekBar = (SeekBar) findViewById(R.id.seekBar);

		tv = (TextView) findViewById(R.id.startTime);
		retTv = (TextView) findViewById(R.id.endTime);

		seekBar.setEnabled(false);

		playingTitle = (TextView) findViewById(R.id.title);
		statusText = (TextView) findViewById(R.id.status);

		// The list, the buttons and intent handling are set up only when external storage is
		// present; otherwise only the toast is shown.
		if (DirectoryChecker.isSDcard()) {
			DirectoryChecker.createDir("VELBEMEX/VOICE/");
			seekBar = (SeekBar) findViewById(R.id.seekBar);

			// リスト表示＆クリック処理
			listView = (ListView) findViewById(R.id.list);
			adapter = new NormalAdapter(mContext, setList());
			listView.setAdapter(adapter);

			listView
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						public void onItemClick(
								AdapterView parent,
								View view,
								int position,
								long id) {

							// ファイルチェック　ファイルがあったら再生、なかったら再生しない
							myRecord = (VoiceMemoData) myData
							.get((int) id);
							// The click id indexes myData, so it relies on myData matching the
							// adapter that setList built.
							filePath = myRecord.getPath();

							// 既にdbに入っている音声情報を読み出す
							if (DirectoryChecker.isExistsFile(filePath)) {
								start.setEnabled(true);
								start.setVisibility(View.VISIBLE);
								pause.setVisibility(View.GONE);
								seekBar.setEnabled(true);
								String title = myRecord.getTitle();
								playingTitle.setText(title);
								statusText.setText(R.string.Stop);
								// A playing clip is stopped first, so the old player is released
								// before setMediaPlayer replaces it.
								if (mp != null && mp.isPlaying()) {
									stopVoiceMemo();
								}
								if (mp != null) {
									mp.release();
								}
								setMediaPlayer();
								LogWriter.d("VoiceMemoActivity", "onItemClick duration=" + mp.getDuration());
								retTv.setText("-"
										+ getTime(mp.getDuration() / 1000));
								recTime = mp.getDuration();
							} else {
								LogWriter.d("VoiceMemoActivity", "NotComplete Share!!");
							}
						}
					});

			// Start and pause both call the same toggle, and voiceMemoPlay decides from isPlaying
			// whether to pause or resume.
			start.setOnClickListener(new View.OnClickListener() {
				// 再生ボタンが押された時の処理
				public void onClick(View v) {
					if (!(filePath.equals(""))) {
						voiceMemoPlay();
					}
				}
			});
			pause.setOnClickListener(new View.OnClickListener() {
				// ポーズボタンが押された時の処理
				public void onClick(View v) {
					if (!(filePath.equals(""))) {
						voiceMemoPlay();
					}
				}
			});

			// Stop only works once the player has reported prepared through canSeek.
			stop.setOnClickListener(new View.OnClickListener() {
				// ストップボタンが押された時の処理
				public void onClick(View v) {
					if( canSeek ){
						stopVoiceMemo();
					}
				}
			});

			// リストの長押し設定
			registerForContextMenu(listView);

			// 新規作成ボタン押下したとき
			Button addButton = (Button) findViewById(R.id.AddButton);
			// Opens the recording screen for request code 1; onActivityResult reopens the database
			// and reloads the list when it returns RESULT_OK.
			addButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					// Intent オブジェクトの生成
					Intent intent = new Intent(VoiceMemoActivity.this,
							VoiceMemoNewRecordingActivity.class);
					if (!(filePath == null || filePath.equals("")) && mp != null && mp.isPlaying()) {
						voiceMemoPlay();
					}
					// The database is closed while the recorder runs, and every later access goes
					// through the reopen-if-closed checks.
					db.close();
					startActivityForResult(intent, 1);
					// 録音画面に切り替わる
				}
			});

			//起動インテントに応じて対象の音声を読み込む
			if( getIntent().getAction() == null ){
				getIntent().getIntExtra("rowID", 0);
			} else if ( getIntent().getAction().equals( EleNotePackageUtil.getViewAction( mContext ) ) ){
				// The row id is the second path segment of the view URI, e.g. a path of
				// voicememo/12 gives segments "voicememo" and "12", so id 12.
				int id = Integer.parseInt(getIntent().getData().getPathSegments().get(1));
				VoiceTitles record = new VoiceTitles();
				// The memo is loaded straight from the DAO rather than from myData, so it need not
				// be visible in the list.
				record = dataDAO.findById( id );
				filePath = record.getFilename();
				start.setEnabled(true);
				start.setVisibility(View.VISIBLE);
				pause.setVisibility(View.GONE);
				seekBar.setEnabled(true);
				String title = record.getTitlename();
				playingTitle.setText(title);
				statusText.setText(R.string.Stop);
				if (mp != null && mp.isPlaying()) {
					stopVoiceMemo();
				}
				setMediaPlayer();
				recTime = mp.getDuration();
				retTv.setText("-"
						+ getTime(mp.getDuration() / 1000));
			} else if (Intent.ACTION_SEND.equals( getIntent().getAction() ) && savedInstanceState == null) { //他のアプリから共有された場合
				LogWriter.d("VoiceMemoActivity", "Intent.ACTION_SEND");
				//読み込むファイルパスを取得
				Uri uri = (Uri)this.getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
				// A single shared stream is copied and added as a new memo.
				getSendData(uri);
			} else if(Intent.ACTION_SEND_MULTIPLE.equals( getIntent().getAction() ) && savedInstanceState == null) {
				LogWriter.d("VoiceMemoActivity", "Share getSide-----------MULTIPLE");
				List<Uri> uriList = new ArrayList<Uri>();
				uriList = this.getIntent().getParcelableArrayListExtra(Intent.EXTRA_STREAM);
				// Each shared stream is imported separately, so every one adds its own row and
				// reloads the list.
				for(int uriCnt = 0; uriCnt < uriList.size(); uriCnt++ ) {
					getSendData(uriList.get(uriCnt));
				}
			}
		} else {
			Toast.makeText(mContext, R.string.SDcardMessage, Toast.LENGTH_SHORT)
			.show();
		}

		mPhoneStateListener = new PhoneStateListener() {
			public void onCallStateChanged(int state, String ret){
				phoneCallEvent(state,ret);
			}
		};

		//電話着信時にボイス再生をストップ
		TelephonyManager mTelMan = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// The listener runs until onDestroy unregisters it; it pauses playback when a call
		// rings.
		mTelMan.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

		am = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
		// Focus is requested for the music stream; the listener ignores changes, and onDestroy
		// gives the focus back.
		am.requestAudioFocus(afChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

	}

	/** onCreateContextMenu
	 *  コンテキストメニューを作成した場合呼び出される
	 * @return なし
	 */
	@Override
	public final void onCreateContextMenu(
			ContextMenu menu, View v, ContextMenuInfo menuInfo){
		// Items are sorted into groups so that each can be switched off as a whole: 0 general, 1
		// paste, 2 output, 3 register, 4 delete.
		menu.setHeaderTitle(R.string.ContextMenuTitle);
		menu.add(0, CONTEXT_MENU_SHARE, 0, R.string.ContextMenuShare);	//共有
		menu.add(0, CONTEXT_MENU_PLAY, 0, R.string.ContextMenuPlay);	//再生
		menu.add(4, CONTEXT_MENU_DELETE, 0, R.string.delete); //削除
		menu.add(0, CONTEXT_MENU_CHANGE, 0, R.string.ChangeTitle);	//タイトル変更
		menu.add(2, CONTEXT_MENU_OUTPUT, 0, R.string.ContextMenuOutPut);//書き出し
		menu.add(3, CONTEXT_MENU_REGISTER, 0, R.string.ContextMenuRegister);//登録
		menu.add(0, CONTEXT_MENU_COPY, 0, R.string.ContextMenuCopy); //コピー
		menu.add(1, CONTEXT_MENU_PAST, 0, R.string.ContextMenuPast); //貼り付け

		// Paste needs something on the information clipboard.
		if( !information.isInformationClipboard() ){
			menu.setGroupEnabled(1, false);
		}
		AdapterContextMenuInfo selectInfo = (AdapterContextMenuInfo)menuInfo;
		// Output is offered only if the memo has at least one linked information entry.
		if( information.getInformationCnt(MY_NAME, myData.get(selectInfo.position).getRowid()) <= 0){
			menu.setGroupEnabled(2, false);
		}
		// With 20 or more linked entries, both register and paste are switched off.
		if( information.getInformationCnt(MY_NAME, myData.get(selectInfo.position).getRowid()) >= 20 ){
			menu.setGroupEnabled(3, false);
			menu.setGroupEnabled(1, false);
		}

		//ファイルが存在ししていない場合メニュー無効になる
		VoiceMemoData record = new VoiceMemoData();
		record = (VoiceMemoData)myData.get(selectInfo.position);
		// A memo whose file is gone keeps only group 4, so delete is still offered.
		if( !DirectoryChecker.isExistsFile(record.getPath()) ){
			menu.setGroupEnabled(0, false);
			menu.setGroupEnabled(1, false);
			menu.setGroupEnabled(2, false);
			menu.setGroupEnabled(3, false);
		}


		// Opening the menu stops playback and rebuilds the player.
		if( mp != null && mp.isPlaying() ){
			stopVoiceMemo();
		}
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public final boolean onContextItemSelected(MenuItem item) {
		info = (AdapterContextMenuInfo)item.getMenuInfo();
		switch (item.getItemId()){
		// Loads the chosen memo like a list click and then toggles it straight into playback.
		case CONTEXT_MENU_PLAY:
			myRecord = (VoiceMemoData) myData.get(info.position);
			start.setEnabled(true);
			start.setVisibility(View.VISIBLE);
			pause.setVisibility(View.GONE);
			filePath = myRecord.getPath();
			String title = myRecord.getTitle();
			playingTitle.setText(title);
			statusText.setText(R.string.Stop);
			if (mp != null && mp.isPlaying()) {
				stopVoiceMemo();
			}
			setMediaPlayer();
			recTime = mp.getDuration();
			retTv.setText("-"
					+ getTime(mp.getDuration() / 1000));
			voiceMemoPlay();
			seekBar.setEnabled(true);
			break;

		case CONTEXT_MENU_DELETE:
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext)
			.setTitle(R.string.VoiceMemoAPP).setMessage(
					R.string.DeleteMessage).setPositiveButton(
							R.string.OK, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// Reads the position from the info field because the dialog
									// outlives this method call.
									myRecord = (VoiceMemoData) myData
									.get(info.position);
									// rowID and filePath must be set before deleteData, which
									// reads both.
									rowID = myRecord.getRowid();
									filePath = myRecord.getPath();
									deleteData();

									Toast.makeText(mContext,
											R.string.DeleteOkMessage,
											Toast.LENGTH_SHORT).show();

									// The list is reloaded and the player controls reset, because
									// the deleted memo may have been the one loaded.
									reSetListView();
									seekBar.setEnabled(false);
									start.setEnabled(false);
									stop.setEnabled(false);
									statusText.setText(R.string.Stop);
									playingTitle.setText("");
									retTv.setText("-00:00");
								}
							}).setNegativeButton(R.string.cancel, null);
			builder.show();
			break;

			// タイトル変更メニューを取得したとき
		case CONTEXT_MENU_CHANGE:
			changeET = new EditText(mContext);
			changeET.setSingleLine();
			// 選択した音声情報を取得する
			myRecord = (VoiceMemoData) myData.get(info.position);
			changeET.setText(myRecord.getTitle());
			AlertDialog.Builder titleEdit = new AlertDialog.Builder(mContext)
			.setTitle(R.string.ChangeTitle).setView(changeET)
			.setPositiveButton(R.string.OK,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int which) {
					// The error dialog appears when DirectoryChecker.isBrank returns false; only a
					// true result stores the new title.
					if (!DirectoryChecker.isBrank(changeET.getText().toString())) {
						new AlertDialog.Builder(mContext)
						.setTitle(R.string.ChangeTitle)
						.setMessage(R.string.ChangeTitleError)
						.show();
					} else {
						// Path and record time are passed on unchanged, so only the title differs
						// in the updated row.
						setDBUpDateTitle(myRecord.getRowid(), myRecord.getPath()
								, changeET.getText().toString(), myRecord.getTime());
						reSetListView();
						listView.setSelection(info.position);
						Toast.makeText(mContext, R.string.ChangeTitleMessage, Toast.LENGTH_SHORT).show();
						// The new title and the memo's URI are added to the result lists, and the
						// result is set again at once.
						retTitleList.add(changeET.getText().toString());
						retUriList.add(retURI + myRecord.getRowid());
						setResultData();
					}
				}
			}).setNegativeButton(R.string.cancel, null);
			titleEdit.show();
			break;
		case CONTEXT_MENU_OUTPUT:
			// onActivityResult handles the CONTEXT_MENU_OUTPUT request whatever
			// the result code.
			Intent intent = new Intent(mContext, InformationListDialog.class);
			intent.putExtra("myName", "Voicememo");
			intent.putExtra("myRowId", myData.get(info.position).getRowid());
			intent.putExtra("isContents", true);
			((Activity)mContext).startActivityForResult(intent, CONTEXT_MENU_OUTPUT);
			break;
		case CONTEXT_MENU_REGISTER:
			// The row is remembered so that URIs returned later under INTENT_INFORMATION are
			// attached to it.
			rowIDNow = Integer.toString( myData.get(info.position).getRowid() );
			information.newInformation("Voicememo", myData.get(info.position).getRowid() );
			break;
		case CONTEXT_MENU_COPY:
			rowIDNow = Integer.toString( myData.get(info.position).getRowid() );
			// The URI built here uses the runtime package name, unlike retURI, which is fixed.
			String uri = "content://" + EleNotePackageUtil.getPackageName( this ) + ".contents/voicememo/" + rowIDNow; 
			information.setInformationUri(uri);
			break;
		case CONTEXT_MENU_PAST:
			// An empty clipboard URI skips paste without any message.
			String informationUri = information.getInformationUri();
			if( !informationUri.equals("") ){
				information.getInformationTitle( informationUri );
				// The linked item must still exist, and isInformationData must return true before
				// a row is inserted.
				if( information.isExistData(informationUri) ){
					int rowID = myData.get(info.position).getRowid();
					if ( information.isInformationData(informationUri, rowID, "Voicememo") ){
						information.insertInformationData("Voicememo", rowID, informationUri);
					}
				} else {
					Toast.makeText(mContext, mContext.getResources().getString(R.string.pastErrorMessage), Toast.LENGTH_SHORT).show();
				}
			}
			break;
		case CONTEXT_MENU_SHARE:
			myRecord = (VoiceMemoData) myData.get(info.position);
			filePath = myRecord.getPath();
			Intent shareintent = new Intent();
			shareintent.setAction(Intent.ACTION_SEND);
			shareintent.setType("audio/3gp");
			// Shares the file as a file URI with MIME type audio/3gp through the system chooser.
			shareintent.putExtra(Intent.EXTRA_STREAM, Uri.parse(Uri.fromFile(new File(filePath)).toString()));
			startActivity(shareintent);
			break;
		}
		return super.onContextItemSelected(item);
	}

	//再生終了時の処理
	public final void onCompletion(MediaPlayer mediaPlayer) {
		// Invoked only by code that registers the activity itself as a completion listener;
		// setMediaPlayer installs its own listener.
		start.setVisibility(View.VISIBLE);
		pause.setVisibility(View.VISIBLE);
		statusText.setText(R.string.Stop);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		return true;
	}

	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt each time it opens, so share shows only while the loaded file
		// exists.
		menu.clear();
		if ((filePath != null) && (DirectoryChecker.isExistsFile(filePath))) {
			menu.add(0, SHARE, 0, R.string.ContextMenuShare).setIcon(
					R.drawable.menu_button_share);
		}
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case SHARE:
			// Shares the loaded file; myRecord, the memo picked last from the list or the play
			// menu item, supplies its path when one was picked.
			if (myRecord != null) {
				filePath = myRecord.getPath();
			}
			Intent shareintent = new Intent();
			shareintent.setAction(Intent.ACTION_SEND);
			shareintent.setType("audio/3gp");
			shareintent.putExtra(Intent.EXTRA_STREAM, Uri.parse(Uri.fromFile(new File(filePath)).toString()));
			startActivity(shareintent);
			break;
		}
		return super.onOptionsItemSelected(item);
	}


	/**
	 * アクティビティ終了時呼び出し
	 */
	@Override
	protected final void onDestroy() {
		super.onDestroy();
		// Interrupting ends SeekThread's loop, because wait or sleep throws and the exception is
		// caught outside the loop.
		seekThread.interrupt();
		try {
			if (mp != null && mp.isPlaying() ) {
				mp.stop();
			}
			// Release and close share one try block, so a failure in release skips the database
			// close and only prints the trace.
			mp.release();
			db.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Gives up the focus requested in onCreate.
		am.abandonAudioFocus(afChangeListener);
		((TelephonyManager)getSystemService(TELEPHONY_SERVICE)).listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
	}

	public void setResultData() {
		// Converts the parallel lists into arrays; e.g. renaming row 5 to "A" and then deleting
		// row 7 gives titles "A" and the no-title string, with URIs ending in 5 and 7.
		String[] retTitleArray = new String[retTitleList.size()];
		String[] retUriArray = new String[retUriList.size()];
		LogWriter.d("VoiceMemoActivity", "retTitleList.size----->" + retTitleList.size());
		for (int i = 0; i < retTitleList.size(); i++) {
			retTitleArray[i] = retTitleList.get(i).toString();
			retUriArray[i] = retUriList.get(i).toString();
		}

		Intent intent = this.intent;
		// The same arrays go out under two key pairs, so either pair can be read by the caller.
		intent.putExtra("titleArray", retTitleArray);
		intent.putExtra("uriArray", retUriArray);
		intent.putExtra("retChangeTitle", retTitleArray);
		intent.putExtra("retChangeUri", retUriArray);
		// Replaces any earlier result, which is why the full lists are sent each time.
		setResult(RESULT_OK, intent);
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("rowIDNow", rowIDNow);
	}

	@Override
	protected final void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			// The recorder finished, so the database closed before launch is reopened and the list
			// shows the new memo.
			if( requestCode == 1 ){
				if( (db == null) || (db.isOpen() == false) ){
					dbHelper = new ContentDBHelper(mContext);
					db = dbHelper.getWritableDatabase();
					dataDAO = new VoiceMemoDAO(db);
				}
				reSetListView();
			} else if ( requestCode == INTENT_INFORMATION ){
				// Each returned URI is linked to rowIDNow, and isInformationData must return true
				// first to allow the insert.
				String[] retUri = data.getStringArrayExtra("retUri");
				if( retUri != null ){
					for( int i = 0; i < retUri.length; i++ ){			  
						if( information.isInformationData(retUri[i], Integer.parseInt(rowIDNow), "Voicememo") ){
							information.insertInformationData("Voicememo", Integer.parseInt(rowIDNow), retUri[i]);
						}
					}
				}
				reSetListView();
				//			  これを追加すればカレンダーと同期する
				if (data.getStringArrayExtra("eventID") != null) {
					String[] arrayEventID = data.getStringArrayExtra("eventID");
					String[] arrayMethod = data.getStringArrayExtra("method");
					boolean[] arrayIsTodo = data.getBooleanArrayExtra("isTodo");
					retValueManager.setValues(arrayEventID, arrayMethod,
							arrayIsTodo);
					// isSync is sticky: once a result reports true, later results cannot clear it.
					if (!isSync) {
						isSync = data.getBooleanExtra("isSync", false);
					}
					// The field intent is reused, so extras from earlier results stay alongside
					// the new ones.
					intent.putExtra("isSync", isSync);
					retValueManager.setResultIntent(intent);
					this.setResult(RESULT_OK, intent);
				}
			}
		} else {
			// Without RESULT_OK the same linking and sync forwarding still run, but only when data
			// is present.
			if( requestCode == INTENT_INFORMATION  ){
				if(data != null ){
					String[] retUri = data.getStringArrayExtra("retUri");
					if( retUri != null ){
						for( int i = 0; i < retUri.length; i++ ){			  
							if( information.isInformationData(retUri[i], Integer.parseInt(rowIDNow), "Voicememo") ){
								information.insertInformationData("Voicememo", Integer.parseInt(rowIDNow), retUri[i]);
							}
						}
					}
					reSetListView();
					//			  これを追加すればカレンダーと同期する
					if (data.getStringArrayExtra("eventID") != null) {
						String[] arrayEventID = data.getStringArrayExtra("eventID");
						String[] arrayMethod = data.getStringArrayExtra("method");
						boolean[] arrayIsTodo = data.getBooleanArrayExtra("isTodo");
						retValueManager.setValues(arrayEventID, arrayMethod,
								arrayIsTodo);
						if (!isSync) {
							isSync = data.getBooleanExtra("isSync", false);
						}
						intent.putExtra("isSync", isSync);
						retValueManager.setResultIntent(intent);
						this.setResult(RESULT_OK, intent);
					}
				}
			}
		}
		// The output dialog's result is handled whatever its result code, and data is checked for
		// null before use.
		if( requestCode == CONTEXT_MENU_OUTPUT  ){

			reSetListView();
			//		  これを追加すればカレンダーと同期する
			if (data != null && data.getStringArrayExtra("eventID") != null) {
				String[] arrayEventID = data.getStringArrayExtra("eventID");
				String[] arrayMethod = data.getStringArrayExtra("method");
				boolean[] arrayIsTodo = data.getBooleanArrayExtra("isTodo");
				retValueManager.setValues(arrayEventID, arrayMethod,
						arrayIsTodo);
				if (!isSync) {
					isSync = data.getBooleanExtra("isSync", false);
				}
				intent.putExtra("isSync", isSync);
				retValueManager.setResultIntent(intent);
				this.setResult(RESULT_OK, intent);
			}
		}
	}


	
	/**
	 * リストの再セット
	 * 
	 * @return なし
	 */
	public final void reSetListView() {
		// A new adapter is built over the list from setList, so myData and the displayed rows
		// change together.
		adapter.clear();
		adapter = new NormalAdapter(mContext, setList());
		listView.setAdapter(adapter);

	}

	/**
	 * 音声再生
	 * 
	 * @return なし
	 */
	public final void voiceMemoPlay() {
		File file;
		file = new File(filePath);
		// Nothing happens if the file is gone, so the buttons keep their current state.
		if (file.exists()) {
			// Toggles: a playing clip pauses and the play button returns, otherwise playback
			// starts and the pause button shows.
			if (mp != null && mp.isPlaying() ) {
				mp.pause();
				start.setVisibility(View.VISIBLE);
				pause.setVisibility(View.GONE);
				statusText.setText(R.string.Pause);
			} else {
				mp.start();
				start.setVisibility(View.GONE);
				pause.setVisibility(View.VISIBLE);
				stop.setEnabled(true);
				statusText.setText(R.string.Play);
				// Wakes SeekThread, which waits on this monitor while nothing plays, so the seek
				// bar starts moving.
				synchronized (this) {
					this.notify();
				}
			}
		}
	}

	/**
	 * 音声再生ストップ
	 * 
	 * @return なし
	 */
	public final void stopVoiceMemo() {
		try {
			start.setVisibility(View.VISIBLE);
			pause.setVisibility(View.GONE);
			stop.setEnabled(false);
			statusText.setText(R.string.Stop);
	
			// Cleared before stopping so a seek bar drag during the rebuild cannot reach the old
			// player.
			canSeek = false;
			// Stopping and releasing mean the player cannot be used again, so setMediaPlayer
			// builds and prepares a fresh one, rewound to the start.
			mp.stop();
			mp.release();
			// Wakes SeekThread so it refreshes once and then waits again, since the new player is
			// not playing.
			synchronized (this) {
				this.notify();
			}
			setMediaPlayer();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void createMediaPlayer() {
		File file;
		file = new File(filePath);
		// If the file is missing, mp keeps its old player, which may already be released.
		if (file.exists()) {
			try {
				mp = new MediaPlayer();
				mp.setDataSource(filePath);
				// Prepared synchronously, so getDuration is valid as soon as this returns and
				// callers read it right away.
				mp.prepare();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return;
	}

	/**
	 * DBアップデート処理
	 * 
	 * @param rowID 行ID
	 * @param path ファイルパス
	 * @param title タイトル
	 * @param time 時間
	 * @return なし
	 */
	public final void setDBUpDateTitle(int
			rowID, String path, String title, String time) {
		// Rebuilds the whole row, so callers must pass the current path and time or those columns
		// change too.
		if( (db == null) || (db.isOpen() == false) ){
			dbHelper = new ContentDBHelper(mContext);
			db = dbHelper.getWritableDatabase();
			dataDAO = new VoiceMemoDAO(db);
		}
		VoiceTitles newData = new VoiceTitles();
		newData.setRowid(rowID);
		newData.setFilename(path);
		newData.setTitlename(title);
		newData.setRecordtime(time);
		dataDAO.update(newData);
	}

	/**
	 * DB削除処理
	 * 
	 * @return なし
	 */
	public final void deleteData() {
		// Does nothing for an empty path; otherwise deletes the row, records it in the result with
		// the no-title string and removes its information links.
		if (!(filePath.equals(""))) {
			if( (db == null) || (db.isOpen() == false) ){
				dbHelper = new ContentDBHelper(mContext);
				db = dbHelper.getWritableDatabase();
				dataDAO = new VoiceMemoDAO(db);
			}
			// Only the database row is deleted here; the audio file is not removed by this code.
			dataDAO.delete(rowID);
			retTitleList.add(mContext.getResources().getString(R.string.informationNoTitle));
			retUriList
			.add(retURI + rowID);
			setResultData();
			// Links are removed after the row itself is deleted, keyed by file path, row id and
			// the fixed name.
			information.deleteInformationAllExecute(filePath, rowID, "Voicememo");
		}
	}

	/**
	 * DBデータセット
	 * 
	 * @return なし
	 */
	public final List<ListData> setList() {
		// Replaces myData and returns it, so the caller's adapter and the click handlers read the
		// same list.
		myData = new ArrayList<ListData>();
		// dbをリストにセット
		if( (db == null) || (db.isOpen() == false) ){
			dbHelper = new ContentDBHelper(mContext);
			db = dbHelper.getWritableDatabase();
			dataDAO = new VoiceMemoDAO(db);
		}
		// Each DAO row is copied into a VoiceMemoData in DAO order, which becomes the list order.
		List<VoiceTitles> dataList = dataDAO.findAll();
		for (int i = 0; i < dataList.size(); i++) {
			VoiceMemoData myRecord = new VoiceMemoData();
			myRecord.setTitle(dataList.get(i).getTitlename());
			myRecord.setPath(dataList.get(i).getFilename());
			myRecord.setRowid(dataList.get(i).getRowid());
			myRecord.setTime(dataList.get(i).getRecordtime());
			myData.add(myRecord);
		}
		return myData;
	}

	/**
	 * 秒を時間文字列に変換
	 * 
	 * @param mill 秒
	 * @return 時間文字列
	 */
	public final String getTime(int mill) {
		return TimeUtils.getTime(mill);
	}

	/**
	 * 時間文字列を秒に変換
	 * 
	 * @param str 時間文字列
	 * @return 秒
	 */
	public final int getMillTime(String str) {
		return TimeUtils.getMillTime(str);
	}

	/**
	 * メディアプレイヤーのセット
	 * 
	 * @return なし
	 */
	private void setMediaPlayer() {
		// The listeners and seek range below are attached to the new player, so createMediaPlayer
		// must run first.
		createMediaPlayer();
		mp.setOnBufferingUpdateListener(new OnBufferingUpdateListener() {

			public void onBufferingUpdate(MediaPlayer mp, int percent) {
			}

		});

		// On error the player is released and a new one prepared for the same path; returning
		// false makes MediaPlayer call the completion listener next.
		mp.setOnErrorListener(new OnErrorListener() {

			public boolean onError(MediaPlayer mp, int what, int extra) {
				VoiceMemoActivity.this.mp.release();
				createMediaPlayer();
				return false;
			}

		});

		// Completion resets the buttons and status text, while SeekThread goes back to waiting as
		// playback has stopped.
		mp.setOnCompletionListener(new OnCompletionListener() {

			public void onCompletion(MediaPlayer mediaPlayer) {
				start.setVisibility(View.VISIBLE);
				pause.setVisibility(View.GONE);				
				statusText.setText(R.string.Stop);
			}

		});

		// canSeek becomes true only through this callback.
		mp.setOnPreparedListener(new OnPreparedListener() {

			public void onPrepared(MediaPlayer mp) {
				canSeek = true;
			}

		});

		seekBar = (SeekBar) this.findViewById(R.id.seekBar);
		// Seek bar units are milliseconds, matching getCurrentPosition and seekTo.
		seekBar.setMax(mp.getDuration());
		seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			public void onStopTrackingTouch(SeekBar bar) {
			}

			public void onStartTrackingTouch(SeekBar bar) {
			}

			public void onProgressChanged(SeekBar bar, int progress,
					boolean fromUser) {
				// Only user drags seek, so the periodic setProgress from onSeekChanged does not
				// feed back into seekTo.
				if (fromUser && canSeek) {
					VoiceMemoActivity.this.mp.seekTo(progress);
				}
			}
		});

		// Each call interrupts the previous thread and starts another, kept in seekThread, the one
		// onDestroy interrupts.
		seekThread.interrupt();
		seekThread = new SeekThread();
		seekThread.start();

	}

	AudioManager.OnAudioFocusChangeListener afChangeListener =
		new AudioManager.OnAudioFocusChangeListener() {
		public void onAudioFocusChange(int focusChange) {
		}
	};

	/**
	 * Moves the seek bar by posting onSeekChanged every THREAD_VALUE ms while audio plays, and
	 * blocks on the activity's monitor while it does not.
	 */
	private class SeekThread extends Thread {
		@Override
		public void run() {
			try {
				while (true) {
					// Posted at the front of the queue so the position update runs before other
					// pending UI work.
					handler.postAtFrontOfQueue(onSeekChanged);
					// Waits while the player is idle; voiceMemoPlay and stopVoiceMemo call notify
					// on the same monitor to wake it.
					synchronized (VoiceMemoActivity.this) {
						if ( mp != null && !mp.isPlaying() ) {
							VoiceMemoActivity.this.wait();
						}
					}
					Thread.sleep(THREAD_VALUE);
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Compares canonical paths, so symbolic links and ".." segments resolve before the prefix
	 * check against the app's data directory.
	 */
	private boolean isAppPrivateFile(File file) {
		try {
			String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
			String path = file.getCanonicalPath();
			// The separator suffix keeps a sibling such as a directory named dataDir plus "x" from
			// matching.
			return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
		} catch (IOException e) {
			// If a path cannot be resolved, the file counts as private and is not imported.
			return true;
		}
	}

	private void closeChannel(FileChannel channel) {
		if (channel != null) {
			try {
				channel.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Imports one shared audio URI: it finds the source file and its duration, copies it to
	 * external storage under a timestamp name, inserts a row and reloads the list.
	 */
	public void getSendData(Uri uri){
		if ((db == null) || (db.isOpen() == false)) {
			dbHelper = new ContentDBHelper(mContext);
			db = dbHelper.getWritableDatabase();
			dataDAO = new VoiceMemoDAO(db);
		}
		VoiceTitles newData = new VoiceTitles();
		File file = null;
		String dataDuration = "0"; // 再生時間
		LogWriter.d("VoiceMemoActivity", "---Share getSide->" + uri.toString());
		// For file URIs the duration is read by preparing a temporary player, because there is no
		// provider row to query.
		if (uri.getScheme().equals("file")) {
			MediaPlayer mp = new MediaPlayer();// 時間取得用
			try {
				mp.setDataSource(uri.getPath());
				mp.prepare();
				// dataDuration stays "0" only when an exception came before this assignment; a
				// zero-length clip gives "00:00" and is accepted.
				dataDuration = getTime(mp.getDuration() / 1000);
				LogWriter.d("VoiceMemoActivity", "duration----->" + dataDuration);
			} catch (IllegalArgumentException e) {
				LogWriter.d("VoiceMemoActivity", "IllegalArgumentException");
				e.printStackTrace();
			} catch (IllegalStateException e) {
				LogWriter.d("VoiceMemoActivity", "IllegalStateException");
				e.printStackTrace();
			} catch (IOException e) {
				LogWriter.d("VoiceMemoActivity", "IOException");
				e.printStackTrace();
			}

			// エラーの場合再生時間ダメ
			if( dataDuration != null && !dataDuration.equals("0") ){
				file = new File(uri.getPath());
			} else {

				Toast.makeText(mContext, R.string.voiceErrorMessage, Toast.LENGTH_SHORT)
				.show();
				// finish only schedules the close; the method carries on, but file stays null, so
				// nothing is copied or inserted.
				this.finish();

			}
		} else {
			// For content URIs only the first row is read: "_data" gives the file path, and the
			// duration comes from "duration" in milliseconds or a "recordtime" string.
			Cursor cursor = getContentResolver().query ( uri, null, null, null, null ) ;
			if ( cursor != null ) {
				if ( cursor.moveToNext() ) {

					// ドキュメントのuriだとここに入る
					int idx = cursor.getColumnIndex("_data");
					if (idx != -1) {
						file = new File(cursor.getString(idx));
					}
					if(cursor.getColumnIndex("duration") != -1 ){
						dataDuration = getTime(Integer.parseInt(cursor.getString( cursor.getColumnIndex("duration")))/1000);
					} else if(cursor.getColumnIndex("recordtime") != -1 ){
						dataDuration = cursor.getString( cursor.getColumnIndex("recordtime") );
					} else {
						Toast.makeText(mContext, R.string.voiceErrorMessage, Toast.LENGTH_SHORT)
						.show();
						// When neither duration column exists the activity finishes and file is
						// cleared, so nothing is copied or inserted.
						file = null;
						this.finish();
					}

				}
				cursor.close();
			}
		}
		// Files inside the app's own data directory are never copied in.
		if ( file != null && isAppPrivateFile(file) ) {
			file = null;
		}
		if ( file != null ) {  //nullだったらそもそもの音声ファイルがないとき

			LogWriter.d("VoiceMemoActivity",
					"getShareFilePath + file---------" + file.getPath());
			File copyFile = null;// デフォルトファイルパス
			FileChannel src = null;
			FileChannel dst = null;

			try {
				// The copy is named by timestamp down to milliseconds, so imports a millisecond
				// apart get different names.
				Date date = new Date();  
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");  
				String time = simpleDateFormat.format(date);

				copyFile = new File(Environment.getExternalStorageDirectory()
						.toString()
						+ "/VELBEMEX/VOICE/" + time + ".3gp");
				src = new FileInputStream(file).getChannel();
				dst = new FileOutputStream(copyFile).getChannel();
				// Copies the whole source in one transferTo from offset 0 to its size.
				src.transferTo(0, src.size(), dst);
				src.close();
				dst.close();
			} catch (FileNotFoundException e) {
				LogWriter.d("VoiceMemoActivity", "FileNotFoundException");
				e.printStackTrace();
				copyFile = null;
			} catch (IOException e) {
				LogWriter.d("VoiceMemoActivity", "IOException");
				e.printStackTrace();
				copyFile = null;
			} finally {
				closeChannel(src);
				closeChannel(dst);
			}

			if (copyFile != null) {

				LogWriter.d("VoiceMemoActivity",
						"getShareFilePath + copyFile---------"
						+ copyFile.getPath());

				newData.setFilename(copyFile.getPath());

				LogWriter.d("VoiceMemoActivity", "getSharefileTitle-------->"
						+ copyFile.getName());
				// ファイル名から拡張子を除いたものをタイトルにする
				int point = copyFile.getName().lastIndexOf(".");

				// The title is the copy's file name without its extension, i.e. the timestamp
				// part.
				String copyFileTitle = copyFile.getName();
				if (point != -1) {
					copyFileTitle = copyFile.getName()
					.substring(0, point);
				}
				newData.setTitlename(copyFileTitle);
				// 再生時間の取得
				newData.setRecordtime(dataDuration);

				// 音声情報をDBに保存
				dataDAO.insert(newData);
				// The list is rebuilt at once, so each imported stream shows up before the next
				// one is handled.
				reSetListView();

			}
		}
	}
}
