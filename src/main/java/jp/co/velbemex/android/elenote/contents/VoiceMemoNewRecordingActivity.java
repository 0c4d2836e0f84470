/*
 * Records microphone audio into 3GP files under VELBEMEX/VOICE on external storage, saves each
 * finished recording as a database row, and returns every saved recording to the caller when Back
 * is pressed. The start button builds a timestamped path, prepares a MediaRecorder, and starts the
 * chronometer and a SeekThread. That thread posts timeCheck to the main handler every 500 ms so
 * the recording is stopped and saved when free space drops below REST_VALUE. A scheduled executor
 * redraws the level meter every 200 ms. Stop, an incoming call, Back and onDestroy each run a
 * similar stop-release-save sequence guarded by flg. saveData appends to four comma-terminated
 * strings that onKeyDown splits into result arrays.
 */
package jp.co.velbemex.android.elenote.contents;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import jp.co.velbemex.android.elenote.R;
import jp.co.velbemex.android.elenote.UserPermissionActivity;
import jp.co.velbemex.android.elenote.contents.container.VoiceTitles;
import jp.co.velbemex.android.elenote.contents.database.ContentDBHelper;
import jp.co.velbemex.android.elenote.contents.database.VoiceMemoDAO;
import jp.co.velbemex.android.elenote.util.AnalyzeUtil;
import jp.co.velbemex.android.elenote.util.DirectoryChecker;
import jp.co.velbemex.android.elenote.util.EleNotePackageUtil;
import jp.co.velbemex.android.elenote.util.LogWriter;

/**
 * レコーディングアクティビティ
 *
 */
public class VoiceMemoNewRecordingActivity extends Activity implements
		View.OnClickListener {
	/**
	 * 残量制限値
	 */
	private static final int REST_VALUE = 10;

	/** charactor tag for Log */
	private static final String TAG = VoiceMemoNewRecordingActivity.class
			.getSimpleName();

	/**
	 * 更新間隔値
	 */
	private static final int THREAD_VALUE = 500;

	/**
	 * メディアレコーダ
	 */
	private MediaRecorder recorder;

	/**
	 * タイマー
	 */
	private Chronometer c;

	/**
	 * 録音中フラグ
	 */
	private boolean flg;

	/**
	 * レコーディングを開始ボタン
	 */
	private ImageButton start;

	/**
	 * レコーディングを停止ボタン
	 */
	private ImageButton stop;

	/**
	 * DB
	 */
	private SQLiteDatabase db;

	/**
	 * DB HELPER
	 */
	private ContentDBHelper dbHelper;

	/**
	 * 表示用コンテキスト
	 */
	private Context mContext;

	/**
	 * VoiceMemoDAO
	 */
	private VoiceMemoDAO dataDAO;

	/**
	 * ファイルパス
	 */
	private String path;

	/**
	 * ステータス
	 */
	private TextView tv;

	/**
	 * 録音中のタイマー基準時間
	 */
	private long resTime;

	/**
	 * ストリングパス
	 */
	private String strPath;

	/**
	 * ストリングタイトル
	 */
	private String strTitle;

	/**
	 * ストリングID
	 */
	private String strRowID;

	/**
	 * ストリング時間
	 */
	private String strRecTime;

	/**
	 * タイトル
	 */
	private String title;

	/**
	 * 録音時間
	 */
	private String time;

	/**
	 * レコーディングレベル
	 */
	private RecordingLevelView g_viewRecLevel;

	/**
	 * 最大アンプリチュード
	 */
	private int g_nMaxAmp = 0;

	/**
	 * Focus is requested in onCreate and abandoned in onDestroy.
	 */
	private AudioManager am;

	/**
	 * Ignores every focus change. The same instance must be passed to both requestAudioFocus and
	 * abandonAudioFocus.
	 */
	AudioManager.OnAudioFocusChangeListener afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
		public void onAudioFocusChange(int focusChange) {
		}
	};

	/**
	 * MediaRecorderの残量値チェック
	 *
	 */
	private final Runnable timeCheck = new Runnable() {
		// Runs on the main thread because SeekThread only posts it through handler, so the views
		// and the recorder are touched from the UI thread.
		public void run() {
			try {
				// 空き容量が制限値未満の場合は、録音を停止して保存する
				if (DirectoryChecker.getRestVal() < REST_VALUE) {
					if (flg) {
						recorder.stop();
						recorder.release();
						recorder = null;
						c.stop();
						// The chronometer text must be read before saveData, which stores it as
						// the recording time.
						time = c.getText().toString();

						saveData();

						Toast.makeText(mContext, R.string.savedMessageError,
								Toast.LENGTH_SHORT).show();
						c.setBase(SystemClock.elapsedRealtime());
						flg = false;
						start.setEnabled(true);
						stop.setEnabled(false);

						// Ends SeekThread's loop. saveData has already interrupted it, so this
						// call is a repeat.
						timeThread.interrupt();
					}
				}
				// 空き容量が十分な場合は、録音中のタイマー基準時間を保持する
				else {
					if (flg) {
						// Keeps the base so that updateUi can restore the elapsed time on a fresh
						// Chronometer after a configuration change.
						resTime = c.getBase();
					}
				}
			} catch (Exception e) {
				// Any failure is only printed, so one bad check does not stop later posts.
				e.printStackTrace();
			}
		}
	};

	/**
	 * 更新を行う
	 *
	 */
	private class SeekThread extends Thread {
		/**
		 * スレッドの実行
		 */
		@Override
		public synchronized void run() {
			// synchronized so that wait() holds this thread's own monitor. An interrupt, from
			// saveData or timeCheck, wakes a waiting or sleeping loop with InterruptedException
			// and ends the thread.
			try {
				while (true) {
					// 残量チェック処理をハンドラーに投稿する
					handler.post(timeCheck);
					// MediaRecorderが準備完了するまで処理を停止する
					if (recorder == null) {
						wait();
					}
					// THREAD_VALUEで設定したミリ秒分待機する
					Thread.sleep(THREAD_VALUE);
				}
			} catch (InterruptedException e) {
				// An interrupt is the normal way this loop ends, so the exception is ignored.
				;
			}
		}
	}

	/**
	 * SEEKスレッド
	 */
	private Thread timeThread = new SeekThread();

	/**
	 * ここのハンドラーに監視対象の処理を入れる
	 */
	private final Handler handler = new Handler();

	/**
	 * ここのハンドラーにメータ描画の処理を入れる
	 */
	private final Handler handler2 = new Handler();

	@Override
	protected void onStart() {
		super.onStart();
		AnalyzeUtil.reportActivityStart(this);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		// The terms screen is launched when the terms have not been accepted, or when the intent
		// carries pref=true. Setup below still continues, and onActivityResult decides whether
		// this screen stays open.
		super.onCreate(savedInstanceState);
		// 利用規約未同意ならば表示する
		if (!EleNotePackageUtil.getEleNotePreference(this).getBoolean(
				"user_permission_accept", false)
				|| (getIntent() != null && getIntent().getBooleanExtra(
						"pref", false))) {
			Intent i = new Intent(getApplicationContext(),
					UserPermissionActivity.class);
			i.putExtra("VOICE", true);
			startActivityForResult(i, 0);
		}

		// SDカードにVOICEディレクトリがなければ作成する
		if (!DirectoryChecker.isExistsFile("VELBEMEX/VOICE/")) {
			if (DirectoryChecker.isSDcard()) {
				// VOICEディレクトリがなければ作成
				DirectoryChecker.createDir("VELBEMEX/VOICE/");
			} else {
				// With no SD card only a toast is shown. The start button checks for the card
				// again before recording.
				Toast.makeText(this, R.string.SDcardMessage,
						Toast.LENGTH_SHORT).show();
			}
		}

		// タイトルバーを消す
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// レイアウト
		setContentView(R.layout.voice_memo_new_recording);
		mContext = this;

		// The accumulator strings start empty, so onKeyDown can treat an empty strPath as meaning
		// nothing was saved.
		flg = false;
		strPath = "";
		strTitle = "";
		strRowID = "";
		strRecTime = "";
		time = "";

		// Must come after setContentView, because it looks up views in the inflated layout.
		initResourceRefs();

		// タイマI/V
		service = Executors.newSingleThreadScheduledExecutor();
		// Every 200 ms, starting at once, the update is posted to handler2 so the view is drawn on
		// the UI thread. The level is amplitude*100/32768, for example 16384 → 50 and 32767 → 99.
		service.scheduleAtFixedRate(new Runnable() {

			public void run() {
				handler2.post(new Runnable() {
					public void run() {
						// recorder is null whenever nothing is recording, so the meter only moves
						// during a recording.
						if (recorder != null) {
							g_nMaxAmp = recorder.getMaxAmplitude();
							// Recording Level=(最大振幅*100) / 32768
							g_viewRecLevel.setRecordingLevel((g_nMaxAmp * 100)
									/ 32768);
							g_viewRecLevel.invalidate();
						}
					}
				});
			}
		}, 0, 200, TimeUnit.MILLISECONDS);

		// 着信リスナーを追加
		mPhoneStateListener = new PhoneStateListener() {
			public void onCallStateChanged(int state, String incomingNumber) {
				phoneCallEvent(state, incomingNumber);
			}
		};
		TelephonyManager biz = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Call-state events go to phoneCallEvent, so an incoming ring stops and saves the
		// recording.
		biz.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

		am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		am.requestAudioFocus(afChangeListener, AudioManager.STREAM_MUSIC,
				AudioManager.AUDIOFOCUS_GAIN);

	}

	private ScheduledExecutorService service;

	private PhoneStateListener mPhoneStateListener;

	/**
	 * 着信イベント
	 *
	 * @param state
	 * @param number
	 */
	private void phoneCallEvent(int state, String number) {
		// Only RINGING acts, by stopping and saving through ProcStop. OFFHOOK and IDLE do nothing.
		switch (state) {
		case TelephonyManager.CALL_STATE_OFFHOOK:
			// 通話中
			break;
		case TelephonyManager.CALL_STATE_RINGING:
			// 着信中
			ProcStop();
			break;
		case TelephonyManager.CALL_STATE_IDLE:
			// 待受又は終了

			break;
		}
	}

	/**
	 * 停止／終了処理
	 */
	@Override
	protected final void onDestroy() {
		// An in-progress recording is saved before teardown. After that the meter executor is
		// stopped and call-state listening is cancelled with LISTEN_NONE.
		ProcStop();

		service.shutdown();
		((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(
				mPhoneStateListener, PhoneStateListener.LISTEN_NONE);

		super.onDestroy();

		am.abandonAudioFocus(afChangeListener);

	}

	/**
	 * 残量チェックスレッドを開始する
	 */
	public final void checkRestValue() {
		// Creates a new SeekThread each time because a Thread can be started only once.
		resTime = c.getBase();
		timeThread = new SeekThread();
		timeThread.start();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// The layout is inflated again when the change reaches this method. Views are then looked
		// up afresh, and updateUi restores the recording display.
		super.onConfigurationChanged(newConfig);
		setContentView(R.layout.voice_memo_new_recording);
		initResourceRefs();
		updateUi();
		LogWriter.d(TAG, "configuration");
	}

	/**
	 * UI要素の取得. onCreateとconfigurationChangedで呼び出し.
	 */
	public void initResourceRefs() {
		start = (ImageButton) findViewById(R.id.start);
		stop = (ImageButton) findViewById(R.id.stop);
		// Stop starts disabled on every inflate. updateUi enables it again if a recording is
		// running.
		stop.setEnabled(false);

		c = (Chronometer) findViewById(R.id.time);
		tv = (TextView) findViewById(R.id.vm_record_status);
		g_viewRecLevel = (RecordingLevelView) findViewById(R.id.RecordingLevelLayout);

		start.setOnClickListener(this);
		stop.setOnClickListener(this);
	}

	/**
	 * UI更新. onConfigurationChangedで利用.
	 */
	public void updateUi() {
		// When idle, the freshly inflated defaults already match, so nothing is changed.
		if (flg) {
			start.setEnabled(false);
			stop.setEnabled(true);
			tv.setText(R.string.Recoing);
			c.setBase(resTime);
			c.start();
		}
	}

	@Override
	public final void onPause() {
		super.onPause();
		// saveData opens a new connection on each save, so closing it here does not break later
		// saves.
		if (db != null) {
			db.close();
		}
	}

	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {// 戻る
			LogWriter.d(TAG, "onKeyDown->" + flg);
			try {
				// レコーディング中である場合は、レコーディングを停止し、DBを登録する
				// その後、本アクティビティを終了する
				if (flg == true) {
					// メディアレコーダを停止し、解放する
					recorder.stop();
					recorder.release();
					// Chronometerを停止し、時間設定を取得する
					c.stop();
					time = c.getText().toString();
					// DBに登録する
					saveData();

					Toast.makeText(mContext, R.string.savedMessage,
							Toast.LENGTH_SHORT).show();
					// Chronometerをリセットし、開始ボタンをクリックできるようにする
					c.setBase(SystemClock.elapsedRealtime());
					flg = false;
					start.setEnabled(true);
					stop.setEnabled(false);
					recorder = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// strPath is non-empty only after at least one saveData. For example, "a.3gp,b.3gp,"
			// loses its trailing comma and splits into two items. All four strings grow together,
			// so the arrays line up by index.
			if (!strPath.equals("")) {
				// 最後にあるカンマを削除して、カンマで分割して戻り値に渡す
				strPath = strPath.substring(0, strPath.length() - 1);
				String[] retPath = strPath.split(",");

				// 最後にあるカンマを削除して、カンマで分割して戻り値に渡す
				strTitle = strTitle.substring(0, strTitle.length() - 1);
				String[] retTitle = strTitle.split(",");

				// 最後にあるカンマを削除して、カンマで分割して戻り値に渡す
				strRowID = strRowID.substring(0, strRowID.length() - 1);
				String[] retRowID = strRowID.split(",");

				// 最後にあるカンマを削除して、カンマで分割して戻り値に渡す
				strRecTime = strRecTime.substring(0, strRecTime.length() - 1);
				String[] retRecTime = strRecTime.split(",");

				Intent intent = new Intent();
				intent.putExtra("Path", retPath);
				intent.putExtra("Title", retTitle);
				intent.putExtra("RowID", retRowID);
				intent.putExtra("Time", retRecTime);

				setResult(RESULT_OK, intent);
			}

			if (db != null) {
				db.close();
			}

			// For ACTION_GET_CONTENT this replaces the extras result with a file Uri. path holds
			// the most recently recorded file.
			if (Intent.ACTION_GET_CONTENT.equals(getIntent().getAction())) {
				if (path != null) {
					Intent intent = new Intent();
					File file = new File(path);
					intent.setData(Uri.parse(Uri.fromFile(file).toString()));
					setResult(RESULT_OK, intent);
				}
			}

			// 本アクティビティを終了する
			finish();
			return false;
		} else {
			return false;
		}
	}

	/**
	 * 録音データを保存する
	 *
	 */
	public final void saveData() {
		// Closes the previous connection before a new helper and database are opened for this
		// insert.
		if (db != null) {
			db.close();
		}

		dbHelper = new ContentDBHelper(mContext);
		db = dbHelper.getWritableDatabase();
		dataDAO = new VoiceMemoDAO(db);
		VoiceTitles newData = new VoiceTitles();
		newData.setFilename(path);
		newData.setTitlename(title);
		newData.setRecordtime(time);
		// getRowIdByDB looks the row up by path, so the insert must come first.
		dataDAO.insert(newData);

		timeThread.interrupt();
		// 戻り値の準備
		strPath = strPath + path + ",";
		strTitle = strTitle + title + ",";
		strRowID = strRowID + getRowIdByDB() + ",";
		strRecTime = strRecTime + time + ",";

	}

	/**
	 * ファイルパスの作成
	 *
	 */
	public final void getFilePath() {
		// The title is a 17-digit timestamp down to milliseconds. It serves as both the file name
		// before .3gp and the title stored in the database.
		File file = Environment.getExternalStorageDirectory();
		path = file.toString() + "/VELBEMEX/VOICE/";

		Date date = new Date();
		DateFormat df = new SimpleDateFormat("yyyyMMddHHmmssSSS");
		title = df.format(date);
		path += title + ".3gp";
	}

	/**
	 * RowIdを取得する
	 * @return RowIdを取得する
	 */
	public final String getRowIdByDB() {
		// Uses the dataDAO that saveData creates, so it is only valid after saveData.
		return dataDAO.getRowIdquery(path);
	}

	/**
	 * 停止処理
	 */
	private void ProcStop() {
		// Same as the stop button: stop, release, save, reset the chronometer and buttons, then
		// clear the status text and the meter.
		try {
			if (flg == true) {
				Toast.makeText(this, "Stop recording", 0);
				recorder.stop();
				recorder.release();
				c.stop();

				time = c.getText().toString();
				saveData();

				Toast.makeText(mContext, R.string.savedMessage,
						Toast.LENGTH_SHORT).show();
				c.setBase(SystemClock.elapsedRealtime());
				flg = false;
				start.setEnabled(true);
				stop.setEnabled(false);
				tv.setText("");
				recorder = null;
				// セットレコーディング画面
				g_viewRecLevel.setRecordingLevel(0);
				g_viewRecLevel.invalidate();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 画面上のボタンの入力処理
	 */
	public void onClick(View v) {
		// Recording starts only when there is enough space, an SD card is present and nothing is
		// already recording.
		if (v == start) {
			try {
				// 空き容量が不足している場合
				if (DirectoryChecker.getRestVal() < REST_VALUE) {
					Toast.makeText(mContext, R.string.savedNotSave,
							Toast.LENGTH_SHORT).show();
				} else {
					// SDｶｰﾄﾞが存在する場合
					if (DirectoryChecker.isSDcard()) {
						// VOICEディレクトリがなければ作成
						if (!DirectoryChecker
								.isExistsFile("VELBEMEX/VOICE/")) {
							DirectoryChecker
									.createDir("VELBEMEX/VOICE/");
						}

						if (!flg) {
							getFilePath();
							recorder = new MediaRecorder();
							// MediaRecorder requires this order: source, then format, encoder,
							// output file, prepare and start.
							recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
							recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
							recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
							recorder.setOutputFile(path);
							recorder.prepare();
							recorder.start();

							c.setBase(SystemClock.elapsedRealtime());
							c.start();
							flg = true;
							start.setEnabled(false);
							stop.setEnabled(true);
							tv.setText(R.string.Recoing);
							// Starts the free-space watcher only after flg is set, because
							// timeCheck acts only while flg is true.
							checkRestValue();
						}
					} else {
						Toast.makeText(mContext, R.string.SDcardMessage,
								Toast.LENGTH_SHORT).show();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				// A failure before flg is set leaves a half-configured recorder. Releasing it and
				// clearing the field also stops the meter from polling it.
				if (!flg && recorder != null) {
					recorder.release();
					recorder = null;
				}
			}

		} else if (v == stop) {
			try {
				if (flg == true) {
					recorder.stop();
					recorder.release();
					c.stop();

					time = c.getText().toString();
					saveData();

					Toast.makeText(mContext, R.string.savedMessage,
							Toast.LENGTH_SHORT).show();
					c.setBase(SystemClock.elapsedRealtime());
					flg = false;
					start.setEnabled(true);
					stop.setEnabled(false);
					tv.setText("");
					recorder = null;
					// セットレコーディング画面
					g_viewRecLevel.setRecordingLevel(0);
					g_viewRecLevel.invalidate();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * アクティビティ戻り値処理
	 *
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			final Intent data) {
		// 利用規約アクティビティ
		if (resultCode == RESULT_OK) {
			// RESULT_OK from the terms screen closes this screen too. Any other result leaves it
			// open.
			finish();
			return;
		}
	}

}
