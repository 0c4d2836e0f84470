/*
 * Lists the voice memos stored in the database as a checkable list, plays one at a time, and
 * returns the checked ones to the calling activity as content URIs with their titles. onCreate
 * opens the database through ContentDBHelper and VoiceMemoDAO, builds myData with setList, and
 * wires the list, the player buttons and the register and cancel buttons. onPause closes the
 * database, so every later database user reopens it first. Playback runs through setMediaPlayer,
 * voiceMemoPlay and stopVoiceMemo, which share mp, filePath and canSeek. A SeekThread posts
 * onSeekChanged to the UI thread and waits on this activity's monitor while nothing plays. Title
 * changes and deletions are collected in retUriList and retTitleList and returned with every
 * result.
 */
package jp.co.velbemex.android.elenote.contents;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.co.velbemex.android.elenote.InformationListDialog;
import jp.co.velbemex.android.elenote.R;
import jp.co.velbemex.android.elenote.container.ListData;
import jp.co.velbemex.android.elenote.contents.adapter.CalledAdapter;
import jp.co.velbemex.android.elenote.contents.container.VoiceMemoData;
import jp.co.velbemex.android.elenote.contents.container.VoiceTitles;
import jp.co.velbemex.android.elenote.contents.database.ContentDBHelper;
import jp.co.velbemex.android.elenote.contents.database.VoiceMemoDAO;
import jp.co.velbemex.android.elenote.util.DirectoryChecker;
import jp.co.velbemex.android.elenote.util.EleNotePackageUtil;
import jp.co.velbemex.android.elenote.util.InformationClipboard;
import jp.co.velbemex.android.elenote.util.LogWriter;
import jp.co.velbemex.android.elenote.util.ResultValueManager;
import jp.co.velbemex.android.elenote.util.TimeUtils;

/**
 * ボイスメモ選択画面.
 *
 */
public class CalledVoiceMemoActivity extends Activity {

	private static final int VOICE = 0;

	/**
	 * Item id of the single options-menu entry, added by onPrepareOptionsMenu only while at least
	 * one row is checked.
	 */
	private static final int SHARE = 1;

	/**
	 * Context-menu id for sharing one memo; it sits in group 0, so it is disabled when the memo's
	 * file is missing.
	 */
	private static final int CONTEXT_MENU_SHARE = 8;

	/** コンテキストメニュー再生 */
	private static final int CONTEXT_MENU_PLAY = 1;

	/** コンテキストメニュー削除 */
	private static final int CONTEXT_MENU_DELETE = 2;

	/** コンテキストメニュー変更 */
	private static final int CONTEXT_MENU_CHANGE = 3;

	/** コンテキストメニュー関連情報一覧 */
	private static final int CONTEXT_MENU_OUTPUT = 4;

	/** コンテキストメニュー関連情報登録 */
	private static final int CONTEXT_MENU_REGISTER = 5;

	/** コンテキストメニューコピー */
	private static final int CONTEXT_MENU_COPY = 6;

	/** コンテキストメニュー貼り付け */
	private static final int CONTEXT_MENU_PAST = 7;

	/** メニューのテキストのサイズ */
	private static final int TEXT_SIZE = 30;

	/** リスト格納変数 */
	private List<ListData> myData;

	/** ListViewを変数化 */
	private ListView listView;

	/** CalledAdapterを変数化 */
	private CalledAdapter adapter;

	/** Context */
	private Context mContext;

	/** シークバー秒格納変数 */
	private int recTime;

	/** String retTime */
	private String strRetTime;

	/** シークバー用スレッド時間 */
	private static final int THREAD_VALUE = 500;

	/** リスト選択時のレコード */
	private int rowID;

	/** クラス名(タグ名) */
	private static final String TAG = CalledTextMemoActivity.class
			.getSimpleName();

	/** リスト選択時格納ファイル */
	private String filePath;

	/** リスト選択時レコード */
	private VoiceMemoData myRecord;

	/** データベース */
	private SQLiteDatabase db;

	/** データベースのヘルパー */
	private ContentDBHelper dbHelper;

	/** Dao */
	private VoiceMemoDAO dataDAO;

	/** タイトル変更エディットテキスト */
	private EditText changeET;

	/** リストの長さ */
	private int listSize;

	/** AdapterContextMenuInfo */
	private AdapterContextMenuInfo info;

	/** 登録ボタン */
	private Button registerBT;

	/** キャンセルボタン */
	private Button cancelBT;

	/** プレイボタン */
	private ImageButton start;

	/** ポーズボタン */
	private ImageButton pause;

	/** ストップボタン */
	private ImageButton stop;

	/** 目盛りバー */
	private SeekBar seekBar;

	/** 経過時間 */
	private TextView tv;

	/** 残り時間 */
	private TextView retTv;

	/** Mediaplayer */
	private MediaPlayer mp;

	/** 再生タイトル */
	private TextView playingTitle;

	/** ステータス */
	private TextView statusText;

	/**
	 * Key under which this screen's rows are stored in InformationClipboard; lower-cased, it also
	 * forms the path segment of the copied URI.
	 */
	private static final String MY_NAME = "Voicememo";

	/**
	 * Clipboard and link store for related information; it is created in onCreate and used by the
	 * context menu and by results of the INTENT_INFORMATION request.
	 */
	private InformationClipboard information;

	/**
	 * Number of related items the caller already holds, read from the "infoSize" extra; it stays 0
	 * when no extras arrive, and registerBT adds the checked rows to it to enforce the limit of
	 * 20.
	 */
	private int infoCnt = 0;

	/**
	 * True only while mp is prepared and usable for seeking; it gates seekTo calls from the seek
	 * bar and the stop button, and stopVoiceMemo resets it.
	 */
	private boolean canSeek = false;

	/**
	 * Row id, as text, of the memo last chosen for register or copy; the INTENT_INFORMATION result
	 * parses it to know which row the returned URIs belong to.
	 */
	private String rowIDNow;

	/**
	 * Prefix of the URIs returned to the caller; a full value ends with the row id, so
	 * Uri.getPathSegments() yields "voicememo" at index 0 and the row id at index 1.
	 */
	private static final String retURI = "content://" + "jp.co.velbemex.android.elenote"
			+ ".contents/voicememo/";

	/**
	 * Request code whose result carries URIs to link to rowIDNow; it is tested twice
	 * in onActivityResult, so such a result goes through both blocks.
	 */
	private final int INTENT_INFORMATION = 3;

	/** 結果保存用インスタンス */
	private final ResultValueManager retValueManager = new ResultValueManager();

	/** 同期フラグ */
	private boolean isSync = false;

	/** 返送用Intent */
	private final Intent intent = new Intent();

	/**
	 * Titles reported back as changed, kept parallel to retUriList: entry i of one belongs to
	 * entry i of the other, and both lists are always appended together.
	 */
	private final List<String> retTitleList = new ArrayList<String>();

	/**
	 * URIs of rows whose title changed or that were deleted here or in a child screen; each result
	 * copies them into the "retChangeUri" extra.
	 */
	private final List<String> retUriList = new ArrayList<String>();

	/**
	 * Row ids that were checked when reSetListView last ran; setList marks those rows checked
	 * again after rebuilding myData from the database.
	 */
	private final List<Integer> checkTrueData = new ArrayList<Integer>();

	/*
	 * (非 Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		// Reads the already attached count, opens the database, finds the views, and starts
		// playback controls disabled until a memo is chosen with the Play context item.
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			rowIDNow = savedInstanceState.getString("rowIDNow");
		}
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.called_vm_list);
		mContext = this;
		information = new InformationClipboard(mContext);

		// getExtras() returns null when the caller sent no extras, so infoCnt then stays 0.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			infoCnt = bundle.getInt("infoSize");
		}

		ImageView titleNinePatch = (ImageView) findViewById(R.id.titlebar);
		titleNinePatch.setImageResource(R.drawable.vm_titlebar_base);

		// The DAO is bound to this db instance; every reopen below replaces both together so the
		// DAO never holds a closed database.
		dbHelper = new ContentDBHelper(mContext);
		db = dbHelper.getWritableDatabase();
		dataDAO = new VoiceMemoDAO(db);

		registerBT = (Button) findViewById(R.id.register);
		cancelBT = (Button) findViewById(R.id.cancel);
		start = (ImageButton) findViewById(R.id.start);
		start.setEnabled(false);
		pause = (ImageButton) findViewById(R.id.pause);
		pause.setVisibility(ImageView.GONE);
		stop = (ImageButton) findViewById(R.id.stop);
		stop.setEnabled(false);
		seekBar = (SeekBar) findViewById(R.id.seekBar);
		tv = (TextView) findViewById(R.id.startTime);
		retTv = (TextView) findViewById(R.id.endTime);
		seekBar.setEnabled(false);
		playingTitle = (TextView) findViewById(R.id.title);
		statusText = (TextView) findViewById(R.id.status);
		listView = (ListView) findViewById(R.id.list);
		// The list is built only when external storage is available; otherwise adapter stays null
		// and only a toast is shown.
		if (DirectoryChecker.isSDcard()) {
			// Makes sure the directory that holds the recordings exists before the list is read.
			DirectoryChecker.createDir("VELBEMEX/VOICE/");
			adapter = new CalledAdapter(mContext, setList());
			listView.setAdapter(adapter);
			listView.setItemsCanFocus(false);
			listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
			// Tapping a row flips its check flag between 0 and 1 and swaps the check image
			// directly, without rebuilding the adapter.
			listView.setOnItemClickListener(
					new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(
								final AdapterView parent, final View view,
								final int position, final long id) {
							LinearLayout layout = (LinearLayout) view;
							ImageView item = (ImageView) layout
									.findViewById(R.id.check);
							// The item id is used as an index into myData, which relies on the
							// adapter returning each row's position as its id.
							if (myData.get((int) id).getCheck() == 0) {
								item.setBackgroundResource(
										R.drawable.btn_check_on);
								myData.get((int) id).setCheck(1);
							} else {
								item.setBackgroundResource(
										R.drawable.btn_check_off_disable_focused);
								myData.get((int) id).setCheck(0);
							}
						}
					});

		} else {
			Toast.makeText(mContext, R.string.SDcardMessage,
					Toast.LENGTH_SHORT).show();
		}
		// Start and pause both call voiceMemoPlay, which toggles between playing and paused, so
		// only one of the two buttons is visible at a time.
		start.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				if (!filePath.equals("")) {
					voiceMemoPlay();
				}
			}
		});
		pause.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				if (!filePath.equals("")) {
					voiceMemoPlay();
				}
			}
		});
		// Stop acts only after a player was prepared, since stopVoiceMemo stops and releases mp.
		stop.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				if (canSeek) {
					stopVoiceMemo();
				}
			}
		});
		registerForContextMenu(listView);
		// Collects the checked rows into parallel URI and title arrays and returns them with the
		// recorded title changes as RESULT_OK.
		registerBT.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				List<String> retTitleStr = new ArrayList<String>();
				List<String> retUriStr = new ArrayList<String>();
				int length = adapter == null ? 0 : adapter.getItems().size();
				for (int i = 0; i < length; i++) {
					VoiceMemoData item = (VoiceMemoData) adapter.getItem(i);
					if (item.getCheck() == 1) {
						VoiceMemoData retRecord = item;
						retUriStr.add(retURI + retRecord.getRowid());
						retTitleStr.add(retRecord.getTitle());

					}
				}

				// The caller allows at most 20 related items in all; for example, with infoCnt 18
				// and 3 rows checked the sum is 21, so a toast is shown and the screen stays open.
				if (infoCnt + retUriStr.size() < 21) {
					Intent intent = new Intent();

					String[] retUri = new String[retUriStr.size()];
					for (int i = 0; i < retUriStr.size(); i++) {
						retUri[i] = retUriStr.get(i);
					}

					String[] retTitle = new String[retTitleStr.size()];
					for (int i = 0; i < retTitleStr.size(); i++) {
						retTitle[i] = retTitleStr.get(i);
					}
					intent.putExtra("retUri", retUri);
					intent.putExtra("retTitle", retTitle);

					// Both change arrays take their size from their own list, which matches
					// because the two lists grow in step.
					String[] retChangeUri = new String[retUriList.size()];
					String[] retChangeTitle = new String[retTitleList.size()];

					for (int i = 0; i < retUriList.size(); i++) {
						retChangeUri[i] = retUriList.get(i);
						retChangeTitle[i] = retTitleList.get(i);

					}
					intent.putExtra("retChangeUri", retChangeUri);
					intent.putExtra("retChangeTitle", retChangeTitle);

					setResult(Activity.RESULT_OK, intent);

					db.close();

					finish();
				} else {
					Toast.makeText(mContext, R.string.infoCntOver,
							Toast.LENGTH_SHORT).show();
				}
			}
		});
		// Cancel still reports title changes and deletions, so the caller can refresh entries it
		// already shows even though nothing new was chosen.
		cancelBT.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				Intent intent = new Intent();

				String[] retChangeUri = new String[retUriList.size()];
				String[] retChangeTitle = new String[retTitleList.size()];
				for (int i = 0; i < retUriList.size(); i++) {
					retChangeUri[i] = retUriList.get(i);
					retChangeTitle[i] = retTitleList.get(i);
				}
				intent.putExtra("retChangeUri", retChangeUri);
				intent.putExtra("retChangeTitle", retChangeTitle);
				setResult(Activity.RESULT_CANCELED, intent);

				// The database may already be closed by onPause, so it is closed only while still
				// open.
				if (db != null && db.isOpen()) {
					db.close();
				}

				finish();
			}

		});

		// Opens the recording screen with empty title, path and row id; the new recordings come
		// back to onActivityResult under request code 2.
		Button addButton = (Button) findViewById(R.id.AddButton);
		addButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent intent = new Intent(CalledVoiceMemoActivity.this,
						VoiceMemoNewRecordingActivity.class);
				intent.putExtra("Title", "");
				intent.putExtra("Path", "");
				intent.putExtra("rowID", "");
				CalledVoiceMemoActivity.this.startActivityForResult(intent, 2);
			}
		});

	}

	/**
	 * Back returns a cancelled result that still carries the collected changes; the superclass
	 * call then performs the normal finish.
	 */
	@Override
	public final boolean onKeyDown(final int keyCode, final KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent();

			String[] retChangeUri = new String[retUriList.size()];
			String[] retChangeTitle = new String[retTitleList.size()];
			for (int i = 0; i < retUriList.size(); i++) {
				retChangeUri[i] = retUriList.get(i);
				retChangeTitle[i] = retTitleList.get(i);
			}
			intent.putExtra("retChangeUri", retChangeUri);
			intent.putExtra("retChangeTitle", retChangeTitle);
			setResult(Activity.RESULT_CANCELED, intent);
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Handles three kinds of result: new recordings (2), URIs to link to rowIDNow or changed
	 * titles (3), and changes made in the information list (4).
	 */
	@Override
	protected final void onActivityResult(
			final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		LogWriter.d("test", "requestCode->" + requestCode);
		// 新規録音からの戻り
		if (resultCode == RESULT_OK && requestCode == 2) {
			// The recording screen returns four parallel arrays; entry i of each describes one
			// recording, and entries with an empty path are skipped.
			String[] strPath = data.getStringArrayExtra("Path");
			String[] strTitle = data.getStringArrayExtra("Title");
			String[] strRowID = data.getStringArrayExtra("RowID");
			String[] strRecTime = data.getStringArrayExtra("Time");
			int max = strPath.length;

			for (int i = 0; i < max; i++) {
				VoiceMemoData myRecord = new VoiceMemoData();
				if (!strPath[i].equals("")) {
					myRecord.setPath(strPath[i]);
					myRecord.setTitle(strTitle[i]);
					myRecord.setRowid(Integer.parseInt(strRowID[i]));
					myRecord.setTime(strRecTime[i]);
					// New recordings arrive already checked, so pressing register returns them at
					// once.
					myRecord.setCheck(1);
					myData.add(myRecord);
				}
			}
			adapter.notifyDataSetChanged();

			// listSize grows by every returned entry, including skipped ones, and is then used to
			// scroll to the end of the list.
			listSize += max;
			listView.setSelection(listSize);
		}
		// インフォメーションから選択

		/** INFORMATION **/
		if (resultCode == Activity.RESULT_OK
				&& requestCode == INTENT_INFORMATION) {

			// Each URI is linked to the row in rowIDNow only when isInformationData returns true
			// for it.
			String[] retUri = data.getStringArrayExtra("retUri");
			if (retUri != null) {
				for (int i = 0; i < retUri.length; i++) {
					if (information.isInformationData(retUri[i],
							Integer.parseInt(rowIDNow), MY_NAME)) {
						information.insertInformationData(MY_NAME,
								Integer.parseInt(rowIDNow), retUri[i]);
					}
				}
			}
			// Rebuilds the list from the database while reSetListView keeps the checked rows
			// checked.
			reSetListView();
			// An "eventID" array means the child screen changed events; its values and the sync
			// flag are kept in retValueManager and the intent field, which becomes the OK result.
			if (data.getStringArrayExtra("eventID") != null) {
				// リザルトあり
				String[] arrayEventID = data
						.getStringArrayExtra("eventID");
				String[] arrayMethod = data
						.getStringArrayExtra("method");
				boolean[] arrayIsTodo = data
						.getBooleanArrayExtra("isTodo");
				// 受け取ったそれぞれの値をManagerに保持
				retValueManager.setValues(arrayEventID,
						arrayMethod, arrayIsTodo);

				// 同期フラグ
				if (!isSync) {
					isSync = data.getBooleanExtra("isSync", false);
				}
				intent.putExtra("isSync", isSync);
				retValueManager.setResultIntent(intent);
				setResult(Activity.RESULT_OK, intent);
			}
		}
		// An INTENT_INFORMATION result reaches this block even after the block above,
		// because both test for it.
		if (requestCode == INTENT_INFORMATION) {
			if (data != null) {
				String[] retChangeUri = data.getStringArrayExtra("retChangeUri");
				String[] retChangeTitle = data.getStringArrayExtra("retChangeTitle");

				if (retChangeUri != null) {

					int mRowID;
					for (int i = 0; i < retChangeUri.length; i++) {
						// Row id comes from the second path segment; for retURI followed by 12
						// that segment is "12".
						Uri mUri = Uri.parse(retChangeUri[i]);
						String rowid = mUri.getPathSegments().get(1);
						mRowID = Integer.parseInt(rowid);
						// Each row is taken out at index j and put back at the same index, so the
						// order of myData is unchanged and only the matching row gets the new
						// title.
						for (int j = 0; j < myData.size(); j++) {
							VoiceMemoData MyRecord = new VoiceMemoData();
							MyRecord = (VoiceMemoData) myData.remove(j);
							if (MyRecord.getRowid() == mRowID) {

								MyRecord.setTitle(retChangeTitle[i]);
								// The change is also recorded for the caller, so the next result
								// reports this renamed row.
								retTitleList.add(retChangeTitle[i]);
								retUriList.add(retChangeUri[i]);
								myData.add(j, MyRecord);
								adapter.notifyDataSetChanged();
								break;
							}
							myData.add(j, MyRecord);
							adapter.notifyDataSetChanged();
						}
					}
				}

				reSetListView();
				if (data.getStringArrayExtra("eventID") != null) {
					// リザルトあり
					String[] arrayEventID = data
							.getStringArrayExtra("eventID");
					String[] arrayMethod = data
							.getStringArrayExtra("method");
					boolean[] arrayIsTodo = data
							.getBooleanArrayExtra("isTodo");
					// 受け取ったそれぞれの値をManagerに保持
					retValueManager.setValues(arrayEventID,
							arrayMethod, arrayIsTodo);

					// 同期フラグ
					if (!isSync) {
						isSync = data.getBooleanExtra("isSync", false);
					}
					intent.putExtra("isSync", isSync);
					retValueManager.setResultIntent(intent);
					setResult(Activity.RESULT_OK, intent);
				}
			}

		} else if (requestCode == CONTEXT_MENU_OUTPUT) {
			// The information list reports its own title changes, which are appended to the lists
			// returned to the caller.
			if (data != null && data.getStringArrayExtra("retChangeUri") != null) {
				String[] retChangeUri = data.getStringArrayExtra("retChangeUri");
				String[] retChangeTitle = data.getStringArrayExtra("retChangeTitle");

				for (int i = 0; i < retChangeUri.length; i++) {
					retUriList.add(retChangeUri[i]);
					retTitleList.add(retChangeTitle[i]);
				}
			}
			reSetListView();

			// Same event and sync bookkeeping as for request 3, guarded here by the null check on
			// data.
			if (data != null && data.getStringArrayExtra("eventID") != null) {
				// リザルトあり
				String[] arrayEventID = data
						.getStringArrayExtra("eventID");
				String[] arrayMethod = data
						.getStringArrayExtra("method");
				boolean[] arrayIsTodo = data
						.getBooleanArrayExtra("isTodo");
				// 受け取ったそれぞれの値をManagerに保持
				retValueManager.setValues(arrayEventID,
						arrayMethod, arrayIsTodo);

				// 同期フラグ
				if (!isSync) {
					isSync = data.getBooleanExtra("isSync", false);
				}
				intent.putExtra("isSync", isSync);
				retValueManager.setResultIntent(intent);
				setResult(Activity.RESULT_OK, intent);
			}

		}
	}

	/**
	 * Remembers which rows are checked, then builds a new adapter from a fresh setList so the
	 * database contents and the check marks both show.
	 */
	public final void reSetListView() {

		if (myData != null) {
			if (myData.size() > 0) {
				LogWriter.d(TAG, "myData--->" + myData.size());
				// checkTrueData is refilled from the current check flags, so only rows checked
				// now stay checked after the rebuild.
				checkTrueData.clear();
				for (int i = 0; i < myData.size(); i++) {
					VoiceMemoData MyRecord = new VoiceMemoData();
					MyRecord = (VoiceMemoData) myData.get(i);
					LogWriter.d(TAG, "MyRecord.getCheck----->" + MyRecord.getCheck());
					if (MyRecord.getCheck() == 1) {
						checkTrueData.add(MyRecord.getRowid());
					}
				}

			}
		}

		// The old adapter is cleared before it is replaced; listView then gets the new one.
		adapter.clear();
		adapter = new CalledAdapter(mContext, setList());
		listView.setAdapter(adapter);
	}

	/**
	 * 名称のリスト設定.
	 * @return List<ListData>
	 */
	public final List<ListData> setList() {
		// Replaces myData with one VoiceMemoData per database row from findAll, reopening the
		// database first if onPause closed it.
		String filenumber;
		myData = new ArrayList<ListData>();
		VoiceMemoData myRecord;

		if (db == null || !db.isOpen()) {
			dbHelper = new ContentDBHelper(mContext);
			db = dbHelper.getWritableDatabase();
			dataDAO = new VoiceMemoDAO(db);
		}

		List<VoiceTitles> dataList = dataDAO.findAll();
		// listSize is reset to the database row count, the value that request-2 results later add
		// to.
		listSize = dataList.size();

		for (int i = 0; i < dataList.size(); i++) {
			myRecord = new VoiceMemoData();
			filenumber = dataList.get(i).getTitlename();
			myRecord.setTitle(filenumber);
			myRecord.setPath(dataList.get(i).getFilename());
			myRecord.setRowid(dataList.get(i).getRowid());
			myRecord.setTime(dataList.get(i).getRecordtime());
			// indexOf on the Integer list matches by value, so a row whose id is in checkTrueData
			// comes back with check 1.
			if (checkTrueData.indexOf(myRecord.getRowid()) != -1) {
				LogWriter.d(TAG, "Check=====1");
				myRecord.setCheck(1);
			} else {
				LogWriter.d(TAG, "Check=====0");
				myRecord.setCheck(0);
			}
			myData.add(myRecord);

		}

		return myData;
	}

	/**
	 * The database is closed whenever the screen leaves the foreground; setList and the dialog
	 * handlers reopen it when they next need it.
	 */
	@Override
	public final void onPause() {
		super.onPause();
		db.close();
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("rowIDNow", rowIDNow);
	}

	/** メモストップ. */
	public final void stopVoiceMemo() {
		// Resets the buttons to the stopped state, releases the player, wakes the SeekThread and
		// then prepares a new player on the same filePath so Play works again.
		try {
			start.setVisibility(ImageView.VISIBLE);
			pause.setVisibility(ImageView.GONE);
			stop.setEnabled(false);
			statusText.setText(R.string.Stop);
			canSeek = false;
			mp.stop();
			mp.release();
			// notify is called on this activity's monitor, the one SeekThread waits on, so a
			// waiting thread resumes its update loop.
			synchronized (this) {
				notify();
			}
			setMediaPlayer();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/** メディアプレイヤーインスタンスの生成. */
	private void createMediaPlayer() {
		// A player is created and prepared synchronously only when the file exists; otherwise mp
		// keeps its previous value.
		File file = new File(filePath);
		if (file.exists()) {
			try {
				mp = new MediaPlayer();
				mp.setDataSource(filePath);
				mp.prepare();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/** メディアプレイヤーの生成. */
	private void setMediaPlayer() {

		// Creates the player and installs its listeners; the seek bar's range becomes the duration
		// that getDuration returns.
		createMediaPlayer();

		/* OnBufferingUpdateLister */
		mp.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
			public void onBufferingUpdate(
					final MediaPlayer mediaPlayer, final int percent) {
			}
		});

		/* OnErrorListener */
		mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			public boolean onError(
					final MediaPlayer mediaPlayer,
					final int arg1, final int arg2) {

				// On a player error the instance is released and a new one is prepared on
				// filePath; returning false lets MediaPlayer treat the error as not handled.
				mp.release();

				createMediaPlayer();

				return false;
			}
		});
		/* OnCompletionListner */
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			// At the end of playback the buttons return to the play state; stop stays enabled and
			// the player is not released.
			public void onCompletion(final MediaPlayer arg0) {
				start.setVisibility(ImageView.VISIBLE);
				pause.setVisibility(ImageView.GONE);
				statusText.setText(R.string.Stop);
			}
		});

		mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			public void onPrepared(final MediaPlayer arg0) {
				canSeek = true;
			}
		});
		seekBar = (SeekBar) findViewById(R.id.seekBar);
		seekBar.setMax(mp.getDuration());
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			public void onStopTrackingTouch(final SeekBar seekBar) {
			}

			public void onStartTrackingTouch(final SeekBar seekBar) {
			}

			// Only drags by the user seek, and only while canSeek is set; changes made by
			// onSeekChanged come with fromUser false.
			public void onProgressChanged(
					final SeekBar seekBar, final int progress, final boolean fromUser) {
				if (fromUser && canSeek) {
					mp.seekTo(progress);
				}
			}
		});
		// The previous SeekThread is interrupted and a new one is started for every prepared
		// player.
		seekThread.interrupt();
		seekThread = new SeekThread();
		seekThread.start();
	}

	/** seekthraedインスタンス. */
	private Thread seekThread = new SeekThread();

	/** 再生スレッド. */
	private class SeekThread extends Thread {
		/**
		 * Loops every THREAD_VALUE milliseconds, posting onSeekChanged to the front of the UI
		 * queue; when mp exists but is not playing it waits on the activity until voiceMemoPlay or
		 * stopVoiceMemo calls notify.
		 */
		@Override
		public void run() {
			while (true) {
				try {
					handler.postAtFrontOfQueue(onSeekChanged);
					if (mp != null && !mp.isPlaying()) {
						synchronized (CalledVoiceMemoActivity.this) {
							CalledVoiceMemoActivity.this.wait();
						}
					}
					sleep(THREAD_VALUE);
				} catch (Exception e) {
					break;
				}
			}
		}
	};

	/** 再生実行部. */
	public final void voiceMemoPlay() {

		// Pauses when playing and starts otherwise, so one method backs both the start and the
		// pause buttons; it does nothing when the file no longer exists.
		File file = new File(filePath);
		if (file.exists()) {
			if (mp != null && mp.isPlaying()) {
				mp.pause();
				start.setVisibility(ImageView.VISIBLE);
				pause.setVisibility(ImageView.GONE);
				statusText.setText(R.string.Pause);
			} else {
				mp.start();
				start.setVisibility(ImageView.GONE);
				pause.setVisibility(ImageView.VISIBLE);
				stop.setEnabled(true);
				statusText.setText(R.string.Play);
				// Wakes a SeekThread waiting while playback was stopped, so the seek bar starts
				// moving again.
				synchronized (this) {
					notify();
				}
			}
		}
	}

	/** ハンドラー. */
	private final Handler handler = new Handler();

	/** onSeekChanged. */
	private final Runnable onSeekChanged = new Runnable() {
		// Runs on the UI thread; for example, at 65000 ms it sets the bar to 65000, passes 65 to
		// TimeUtils.getTime for the elapsed text and recTime minus 65 for the remaining text.
		public void run() {
			try {
				seekBar.setProgress(mp.getCurrentPosition());
				tv.setText(TimeUtils.getTime(mp.getCurrentPosition() / 1000));
				strRetTime = TimeUtils.getTime(recTime
						- mp.getCurrentPosition() / 1000);
				retTv.setText("-" + strRetTime);
			} catch (Exception e) {
			}

		}
	};

	/**
	 * Builds the long-press menu with groups: 0 share, play, rename and copy; 1 paste; 2 related
	 * list; 3 register; 4 delete; each group is then enabled by the memo's state.
	 */
	@Override
	/** コンテキストメニュー(長押しメニュー). */
	public final void onCreateContextMenu(
			final ContextMenu menu, final View v, final ContextMenuInfo menuInfo) {
		menu.setHeaderTitle(R.string.ContextMenuTitle);

		menu.add(0, CONTEXT_MENU_SHARE, 0, R.string.ContextMenuShare);
		menu.add(0, CONTEXT_MENU_PLAY, 0, R.string.ContextMenuPlay);
		menu.add(4, CONTEXT_MENU_DELETE, 0, R.string.delete);
		menu.add(0, CONTEXT_MENU_CHANGE, 0, R.string.ChangeTitle);
		menu.add(2, CONTEXT_MENU_OUTPUT, 0, R.string.ContextMenuOutPut);
		menu.add(3, CONTEXT_MENU_REGISTER, 0, R.string.ContextMenuRegister);
		menu.add(0, CONTEXT_MENU_COPY, 0, R.string.ContextMenuCopy);
		menu.add(1, CONTEXT_MENU_PAST, 0, R.string.ContextMenuPast);

		// データが無ければ使用不可にする
		if (information.isInformationClipboard() == false) {
			menu.setGroupEnabled(1, false);
		}

		// The position indexes myData, so the menu refers to the row that was long-pressed.
		AdapterContextMenuInfo selectInfo = (AdapterContextMenuInfo) menuInfo;
		// 登録情報がない場合は解除ボタン無効
		if (information.getInformationCnt(MY_NAME,
				myData.get(selectInfo.position).getRowid()) > 0) {
		} else {
			menu.setGroupEnabled(2, false);
		}
		// At 20 or more links, register and paste are both disabled, since either would add
		// another link.
		if (information.getInformationCnt(MY_NAME,
				myData.get(selectInfo.position).getRowid()) >= 20) {
			menu.setGroupEnabled(3, false);
			menu.setGroupEnabled(1, false);
		}

		VoiceMemoData record = new VoiceMemoData();
		record = (VoiceMemoData) myData.get(selectInfo.position);
		// When the recording file is missing, only group 4 (delete) stays enabled.
		if (!DirectoryChecker.isExistsFile(record.getPath())) {
			menu.setGroupEnabled(0, false);
			menu.setGroupEnabled(1, false);
			menu.setGroupEnabled(2, false);
			menu.setGroupEnabled(3, false);
		}
		// Opening the menu stops a playing memo.
		if (mp != null && mp.isPlaying() == true) {
			stopVoiceMemo();
		}

		super.onCreateContextMenu(menu, v, menuInfo);
	}

	/**
	 * Returns true so the menu can open; its content is built in onPrepareOptionsMenu.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		return true;
	}

	/**
	 * The menu is cleared and rebuilt each time it opens, showing Share only while at least one
	 * row is checked.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.clear();
		int length = adapter == null ? 0 : adapter.getItems().size();
		for (int i = 0; i < length; i++) {
			VoiceMemoData item = (VoiceMemoData) adapter.getItem(i);
			if (item.getCheck() == 1) {
				menu.add(0, SHARE, 0, R.string.ContextMenuShare)
						.setIcon(R.drawable.menu_button_share);
				break;
			}
		}
		return true;
	}

	/**
	 * Share gathers file URIs of checked rows whose file still exists: one file uses ACTION_SEND
	 * with a single stream, two or more use ACTION_SEND_MULTIPLE with the list, and none starts
	 * nothing.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		List<Uri> uris = new ArrayList<Uri>();
		Uri singleuri = null;
		int count = 0;
		switch (item.getItemId()) {
		case SHARE:
			Intent shareintent = new Intent();
			int length = adapter.getItems().size();
			for (int i = 0; i < length; i++) {
				VoiceMemoData item2 = (VoiceMemoData) adapter.getItem(i);
				if (item2.getCheck() == 1) {
					VoiceMemoData myRecord = item2;
					String filePath = myRecord.getPath();
					if (DirectoryChecker.isExistsFile(filePath)) {
						uris.add(Uri.parse(Uri.fromFile(new File(filePath)).toString()));
						if (count == 0) {
							singleuri = Uri.parse(Uri.fromFile(new File(filePath)).toString());
						}
						count++;
					}
				}
			}
			if (count != 0) {
				if (count == 1) {
					shareintent.putExtra(Intent.EXTRA_STREAM, singleuri);
					shareintent.setAction(Intent.ACTION_SEND);
				} else {
					shareintent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, (ArrayList<Uri>) uris);
					shareintent.setAction(Intent.ACTION_SEND_MULTIPLE);
				}
				shareintent.setType("audio/3gp");
				startActivity(shareintent);
			}

			break;

		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The menu info is kept in a field because the delete and rename dialogs read info.position
	 * later, when the user confirms.
	 */
	@Override
	/** コンテキストメニュー選択処理. */
	public final boolean onContextItemSelected(final MenuItem item) {
		info = (AdapterContextMenuInfo) item.getMenuInfo();

		switch (item.getItemId()) {
		case CONTEXT_MENU_SHARE:
			// Sharing one memo also sets filePath, the field the player uses.
			myRecord = (VoiceMemoData) myData.get(info.position);
			filePath = myRecord.getPath();
			Intent shareintent = new Intent();
			shareintent.setAction(Intent.ACTION_SEND);
			shareintent.setType("audio/3gp");
			shareintent.putExtra(Intent.EXTRA_STREAM,
					Uri.parse(Uri.fromFile(new File(filePath)).toString()));
			startActivity(shareintent);
			break;
		// Loads the chosen memo into the player and starts it at once, stopping any memo still
		// playing first.
		case CONTEXT_MENU_PLAY:
			// 選択されたほかのファイルが停止状態かつボタンが再生状態になるようにする

			myRecord = (VoiceMemoData) myData.get(info.position);
			start.setEnabled(true);
			start.setVisibility(ImageView.VISIBLE);
			pause.setVisibility(ImageView.GONE);
			filePath = myRecord.getPath();
			String title = myRecord.getTitle();

			playingTitle.setText(title);
			retTv.setText("-" + myRecord.getTime());
			// substring(1) removes the "-" just prepended, so recTime is computed from the
			// record's stored time string.
			recTime = TimeUtils.getMillTime(retTv.getText().toString()
					.substring(1));
			statusText.setText(R.string.Stop);
			if (mp != null && mp.isPlaying() == true) {
				stopVoiceMemo();
			}
			if (mp != null) {
				mp.release();
			}
			setMediaPlayer();
			voiceMemoPlay();
			seekBar.setEnabled(true);
			break;
		case CONTEXT_MENU_DELETE:
			new AlertDialog.Builder(mContext)
					.setTitle(R.string.VoiceMemoAPP)
					.setMessage(R.string.DeleteMessage)
					.setPositiveButton(R.string.OK,
							new DialogInterface.OnClickListener() {
								public void onClick(
										final DialogInterface dialog,
										final int which) {

									// The row is read again when OK is pressed, using the position
									// kept in info.
									myRecord = (VoiceMemoData) myData.get(info.position);
									rowID = myRecord.getRowid();
									filePath = myRecord.getPath();
									if (!filePath.equals("")) {
										if (db == null || !db.isOpen()) {
											dbHelper = new ContentDBHelper(mContext);
											db = dbHelper.getWritableDatabase();
											dataDAO = new VoiceMemoDAO(db);
										}

										// Removes the database row and every information link that
										// refers to it.
										dataDAO.delete(rowID);

										information.deleteInformationAllExecute(filePath, rowID, MY_NAME);

										// A deleted row is reported to the caller with the "no
										// title" string under its URI.
										retTitleList.add(mContext.getResources()
												.getString(R.string.informationNoTitle));
										retUriList.add(retURI + rowID);
									}
									Toast.makeText(mContext,
											R.string.DeleteOkMessage,
											Toast.LENGTH_SHORT).show();
									// After the rebuild the player controls are reset, since the
									// deleted memo may have been the one loaded.
									adapter.clear();
									adapter = new CalledAdapter(mContext,
											setList());
									listView.setAdapter(adapter);
									seekBar.setEnabled(false);
									start.setEnabled(false);
									stop.setEnabled(false);
									statusText.setText(R.string.Stop);
									playingTitle.setText("");
									retTv.setText("-00:00");
								}
							})
					.setNegativeButton(R.string.cancel, null).show();
			break;

		case CONTEXT_MENU_CHANGE:

			changeET = new EditText(mContext);
			changeET.setSingleLine();

			myRecord = (VoiceMemoData) myData.get(info.position);
			changeET.setText(myRecord.getTitle());
			new AlertDialog.Builder(mContext)
					.setTitle(R.string.ChangeTitle)
					.setView(changeET)
					.setPositiveButton(R.string.OK,
							new DialogInterface.OnClickListener() {
								public void onClick(
										final DialogInterface dialog,
										final int which) {

									// When DirectoryChecker.isBrank rejects the entered text, an
									// error dialog is shown and nothing is saved.
									if (!DirectoryChecker.isBrank(changeET
											.getText().toString())) {
										new AlertDialog.Builder(mContext)
												.setTitle(R.string.ChangeTitle)
												.setMessage(
														R.string.ChangeTitleError)
												.show();

									} else {
										// The new VoiceTitles row keeps the memo's row id, file
										// and recording time and changes only the title.
										VoiceTitles newData = new VoiceTitles();

										newData.setRowid(myRecord.getRowid());
										newData.setFilename(myRecord.getPath());
										newData.setTitlename(changeET.getText()
												.toString());
										newData.setRecordtime(myRecord
												.getTime());

										if (db == null || !db.isOpen()) {
											dbHelper = new ContentDBHelper(mContext);
											db = dbHelper.getWritableDatabase();
											dataDAO = new VoiceMemoDAO(db);
										}

										dataDAO.update(newData);
										// The in-memory row is updated as well, so the list shows
										// the new title without reading the database again.
										VoiceMemoData addRecord = new VoiceMemoData();
										addRecord = (VoiceMemoData) myData.get(info.position);
										addRecord.setTitle(changeET.getText()
												.toString());
										adapter.notifyDataSetChanged();
										listView.setSelection(info.position);
										Toast.makeText(mContext,
												R.string.ChangeTitleMessage,
												Toast.LENGTH_SHORT).show();

										// The rename is recorded so the caller learns the new
										// title on the next result.
										retTitleList.add(changeET.getText()
												.toString());
										retUriList.add(retURI + myRecord.getRowid());
									}
								}
							})
					.setNegativeButton(R.string.cancel, null).show();
			break;

			/** INFORMATION **/
		case CONTEXT_MENU_OUTPUT:
			// Opens the list of this memo's related information; its changes return under request
			// code CONTEXT_MENU_OUTPUT.
			Intent intent = new Intent(mContext, InformationListDialog.class);
			intent.putExtra("myName", MY_NAME);
			intent.putExtra("myRowId", myData.get(info.position).getRowid());
			intent.putExtra("isContents", true);
			((Activity) mContext).startActivityForResult(intent, CONTEXT_MENU_OUTPUT);
			break;

		case CONTEXT_MENU_REGISTER:
			// rowIDNow is kept so the INTENT_INFORMATION result can link the chosen URIs to this
			// row.
			rowIDNow = Integer.toString(myData.get(info.position).getRowid());
			information.newInformation(MY_NAME, myData.get(info.position)
					.getRowid());
			break;

		case CONTEXT_MENU_COPY:
			rowIDNow = Integer.toString(myData.get(info.position).getRowid());
			// The copied URI joins the package name, "voicememo" and the row id, and is stored as
			// the clipboard content.
			String uri = "content://" + EleNotePackageUtil.getPackageName(this) + ".contents/"
					+ MY_NAME.toLowerCase() + "/" + rowIDNow;
			information.setInformationUri(uri);
			break;

		case CONTEXT_MENU_PAST:
			// ペイストする
			String informationUri = information.getInformationUri();
			if (!informationUri.equals("")) {
				String informationTitle = information
						.getInformationTitle(informationUri);
				if (information.isExistData(informationUri)) {

					int rowID = myData.get(info.position).getRowid();
					if (information.isInformationData(informationUri, rowID,
							MY_NAME)) {
						information.insertInformationData(MY_NAME, rowID,
								informationUri);
					}
					// コピー元データが既に削除されていた場合
				} else {
					Toast.makeText(mContext,
							mContext.getResources()
									.getString(R.string.pastErrorMessage),
							Toast.LENGTH_SHORT)
							.show();
				}
			}
		// The paste case flows into this break, so it ends the same way as every other item.
		default:
			break;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Closes the database if it is still open and drops the reference.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		seekThread.interrupt();
		if (db != null && db.isOpen()) {
			db.close();
			db = null;
		}
	}

}
