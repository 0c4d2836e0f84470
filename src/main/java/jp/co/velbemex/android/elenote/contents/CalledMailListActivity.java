/*
 * Lets the user pick Gmail messages whose subject or body contains a stored keyword and save them
 * as text memos. onCreate checks the Gmail app version, reads the account and keyword from
 * preferences, registers a content observer on the account's conversations and starts
 * LoadMailTask. That task walks every conversation and message and inserts matching messages
 * received after the newest stored time into the mail table through MailDAO. When the task ends,
 * setList rebuilds the rows from records newer than the "allDelete" time and shows them with check
 * marks. Saving writes each checked message to a timestamped file, records it with TextMemoDAO and
 * returns the memo URIs and titles to the caller; the refresh menu requests a sync, and a receiver
 * clears the table and reloads once the sync ends.
 */
package jp.co.velbemex.android.elenote.contents;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import jp.co.velbemex.android.elenote.R;
import jp.co.velbemex.android.elenote.calendar.container.RefillData;
import jp.co.velbemex.android.elenote.container.ListData;
import jp.co.velbemex.android.elenote.contents.adapter.CalledAdapter;
import jp.co.velbemex.android.elenote.contents.container.MailData;
import jp.co.velbemex.android.elenote.contents.container.TextTitles;
import jp.co.velbemex.android.elenote.contents.database.ContentDBHelper;
import jp.co.velbemex.android.elenote.contents.database.MailDAO;
import jp.co.velbemex.android.elenote.contents.database.TextMemoDAO;
import jp.co.velbemex.android.elenote.util.DirectoryChecker;
import jp.co.velbemex.android.elenote.util.EleNotePackageUtil;
import jp.co.velbemex.android.elenote.util.Gmail;
import jp.co.velbemex.android.elenote.util.LogWriter;
import jp.co.velbemex.android.elenote.util.MailComparator;

/**
 * gmail一覧を表示するクラス
 *
 */
public class CalledMailListActivity extends Activity {

    /**
     * Preference key for the keyword that a message's subject or body must contain for the message
     * to be stored.
     */
    private static final String KEYWORD_KEY = "KEYWORD_KEY";

    /**
     * Preference key for the account address that is spliced into every conversations URI.
     */
    private static final String GOOGLE_ACCOUNT_KEY = "GOOGLE_ACCOUNT_KEY";

    private static final String TAG = CalledMailListActivity.class
            .getSimpleName();

    public static final String AUTHORITY = "gmail-ls";

    public static final Uri BASE_URI = Uri.parse("content://" + AUTHORITY);

    /**
     * Static, so the value is shared across instances; onCreate sets it from the preference after
     * trimming.
     */
    private static String account = "";

    private Context mContext;

    private CalledAdapter adapter;

    private MailDAO dataDAO;

    private TextMemoDAO textDAO;

    private ContentResolver mContentResolver;

    private Gmail gmail;

    /**
     * Conversation cursor shared by onCreate, the sync receiver (both replace it) and
     * LoadMailTask, which reads and closes it.
     */
    private Gmail.ConversationCursor cc;

    /**
     * Message cursor for the conversation being scanned; cancelLoadMailTask may close it from the
     * UI thread while the scan runs.
     */
    private Gmail.MessageCursor mc;

    /**
     * Conversation count built up by doInBackground, which only adds to it, so it is reset to 0
     * before each task run.
     */
    private int loopCountCc = 0;

    private String keyWord;

    /**
     * Records newer than the "allDelete" time, in MailComparator order; setList adds them to the
     * view reversed, so view position p maps to index size-1-p.
     */
    private List<MailData> dataList;

    /**
     * Every stored record sorted by MailComparator; the date of its first entry becomes
     * latestFile.
     */
    private List<MailData> dataListAll;

    private List<ListData> mailList;

    /**
     * Rows backing the list view; item clicks flip their check value between 0 and 1, and
     * saveTextStart reads it.
     */
    private List<ListData> myData;

    private SharedPreferences settings;

    private SharedPreferences.Editor editor;

    private ListView gmailList;

    private LoadMailTask readTask;

    /**
     * Row count from the last setList call; it bounds the loop in saveTextStart.
     */
    private int listSize;

    /**
     * Output file path that getFilePath sets and saveData reads, so the two must be called in that
     * order for the same index.
     */
    private String path;

    private String text;

    private String title;

    private ContentDBHelper dbHelper;

    private SQLiteDatabase db;

    private GmailObserver gmailObserver;

    private String gmailAddress;

    private static final String DATAFORMAT = "yyyyMMddHHmmss";

    /**
     * Row count of the mail table, taken in onCreate and raised on each insert; once it is above
     * 19, the task deletes the oldest row before each insert.
     */
    private int length;

    /**
     * Received time in ms of the newest stored message; only messages received strictly later are
     * inserted, so a rerun skips messages that are already stored.
     */
    private long latestFile = 0;

    private boolean passFlag = false;

    /**
     * Countdown from 19 that drops on each delete-before-insert; when it falls below 1 it restarts
     * at 19 and dataListAll is reloaded.
     */
    private int listNum = 19;

    private static final String VELBEMEX_TEXT = "/VELBEMEX/TEXT/";

    private static final String retURI = "content://jp.co.velbemex.android.elenote.contents/textmemo/";

    /**
     * Memo content URI prefix built from the running package name; a memo row id is appended to
     * it.
     */
    private String mRetUri;

    private List<String> retUriStr = new ArrayList<String>();

    private List<String> retTitleStr = new ArrayList<String>();

    /**
     * Number of items the caller already holds, passed as "infoSize"; saving is refused when this
     * plus the selected count reaches 21.
     */
    private int informationCnt;

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;

        mRetUri = "content://"
                + EleNotePackageUtil.getPackageName(mContext)
                + ".contents/textmemo/";
        // Has to come before setContentView, which is why it runs ahead of the version branch.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // バージョンチェック
        if (getGmailAppVersion() == false) {

            // getGmailAppVersion returns false only when the Gmail package is installed with a
            // versionCode of 169 or more; in that case the screen shows an error and closes
            // without building any UI.
            Toast.makeText(this, R.string.gmail_version_err, Toast.LENGTH_SHORT)
                    .show();

            finish();

        } else {

            setContentView(R.layout.called_mail_list);

            Bundle bundle = this.getIntent().getExtras();

            if (bundle != null) {
                // Without extras the count stays 0, so only the selected items count toward the
                // limit.
                informationCnt = bundle.getInt("infoSize");
            }

            // Has to run before account is read, because it loads gmailAddress and keyWord; a
            // missing address leaves "fail" here.
            initPreferences();

            account = gmailAddress;
            account = account.trim();

            mContentResolver = getContentResolver();

            gmail = new Gmail(mContentResolver);

            // 監視を追加
            gmailObserver = new GmailObserver(new Handler());

            LogWriter.d(TAG, "account=" + account);

            // Watches the account's conversations URI and its descendants; onPause unregisters the
            // observer and onResume registers a new one when the database was closed.
            mContentResolver.registerContentObserver(Uri.withAppendedPath(
                    Gmail.BASE_URI, "/conversations/" + account + "/"), true,
                    gmailObserver);

            // Opens the first conversation cursor; a null query result shows a toast, closes the
            // database and finishes the activity.
            cc = gmailObserver.getConversationCursor();
            if (cc == null) {
                mContentResolver.unregisterContentObserver(gmailObserver);
                return;
            }

            // DB初期化
            dbHelper = new ContentDBHelper(mContext);
            // One writable handle is shared by MailDAO, TextMemoDAO and the receiver; onPause
            // closes it.
            db = dbHelper.getWritableDatabase();

            dataDAO = new MailDAO(db);
            dataListAll = dataDAO.findAll();
            // データの数を取得する
            length = dataListAll.size();

            if (length != 0) {
                // After sorting, the first record's row id is looked up again to read its stored
                // date string, which becomes the cutoff.
                Collections.sort(dataListAll, new MailComparator());

                latestFile = Long.parseLong(dataDAO.findById(
                        Long.parseLong(dataListAll.get(0).getRowID()))
                        .getDate());
            }

            // With an empty table latestFile stays 0, so every message with a positive received
            // time passes the date test.
            LogWriter.d(TAG, "length" + length + " : latestFile = "
                    + latestFile);
            // ここから更新作業
            loopCountCc = 0;
            passFlag = false;

            // 非同期で取得する
            readTask = new LoadMailTask(mContext);
            // Runs the scan off the UI thread; because it starts before the adapter below exists,
            // onPostExecute replaces that adapter when it finishes.
            readTask.execute(1);

            // リストビュー
            gmailList = (ListView) findViewById(R.id.ListView);

            // アダプタを作成
            mailList = new ArrayList<ListData>();

            // アダプタにリストをセットする
            adapter = new CalledAdapter(mContext, mailList);
            // Starts with an empty list; the loaded rows only appear once LoadMailTask sets a new
            // adapter.
            gmailList.setAdapter(adapter);

            gmailList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                // リスト項目イベント
                public void onItemClick(AdapterView<?> parent, View view,
                        int position, long id) {
                    // id indexes myData, which setList filled; the row's image and the stored
                    // check flag flip together so saveTextStart sees the choice.
                    ImageView imageCheck = (ImageView) ((LinearLayout) view)
                            .findViewById(R.id.check);

                    if (myData.get((int) id).getCheck() == 0) {
                        imageCheck.setBackgroundResource(R.drawable.btn_check_on);
                        myData.get((int) id).setCheck(1);
                    } else {
                        imageCheck
                                .setBackgroundResource(R.drawable.btn_check_off_disable_focused);
                        myData.get((int) id).setCheck(0);
                    }

                }
            });

            adapter.notifyDataSetChanged();

            // 保存ボタン
            Button SaveText = (Button) findViewById(R.id.SaveText);
            SaveText.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Collects the checked rows, writes their files and returns the result to the
                    // caller.
                    saveTextStart();
                }
            });

            // キャンセルボタン
            Button CancelText = (Button) findViewById(R.id.CancelText);
            CancelText.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Finishes without setResult, so the caller receives the default canceled
                    // result.
                    finish();
                }
            });
        }
    }

    @Override
    public final void onResume() {
        // onPause always closes the database, so after any pause the observer and DAO are rebuilt;
        // on the first resume after onCreate the handle is still open and nothing is redone.
        super.onResume();

        // onPauseでDB,監視をcloseしている場合は、ここで再初期化する

        if (!db.isOpen()) {
            // 監視を追加
            gmailObserver = new GmailObserver(new Handler());
            mContentResolver.registerContentObserver(Uri.withAppendedPath(
                    Gmail.BASE_URI, "/conversations/" + account + "/"), true,
                    gmailObserver);

            // A new MailDAO is needed because onPause closed the previous one.
            db = dbHelper.getWritableDatabase();
            dataDAO = new MailDAO(db);

            // A load that onPause cancelled before it finished is run again from an empty table.
            if (readTask.dialog.isShowing()) {
                readTask.dialog.dismiss();
                cc = gmailObserver.getConversationCursor();
                if (cc != null) {
                    db.delete("mail_datas", null, null);
                    latestFile = 0;
                    length = 0;
                    loopCountCc = 0;
                    readTask = new LoadMailTask(mContext);
                    readTask.execute(1);
                }
            }
        }
    }

    @Override
    public final void onPause() {
        super.onPause();

        LogWriter.d(TAG, "onPause");

        // Passes true to interrupt only when the task is not yet cancelled; cancelLoadMailTask
        // waits for a running scan to stop and then closes both cursors, before the database is
        // closed below.
        readTask.cancelLoadMailTask(!readTask.isCandeldLoadMailTask());

        // Gmailはずされた時
        if (getGmailAppVersion()) {

            // Closed here only while getGmailAppVersion returns true; the isOpen check further
            // down closes it in the other case.
            db.close();
        }

        // Unregistered on every pause and registered again in onResume.
        mContentResolver.unregisterContentObserver(gmailObserver);

        // The receiver is registered only between a refresh request and the end of that sync; the
        // flag keeps it from being unregistered twice.
        if (isReceiverRegisted) {

            unregisterReceiver(receiver);

            isReceiverRegisted = false;
        }

        // Closed on each pause; onResume creates a new DAO.
        dataDAO.close();

        if (db.isOpen()) {
            db.close();
        }

    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
    }

    // //////////////////////////////////////////////
    // onCreate:オプションメニュー
    // //////////////////////////////////////////////
    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        // Menu.FIRST requests a refresh and Menu.FIRST + 1 hides all mail shown so far.
        menu.add(Menu.NONE, Menu.FIRST, Menu.NONE, R.string.reloadText).setIcon(
                R.drawable.ic_menu_refresh);
        menu.add(Menu.NONE, Menu.FIRST + 1, Menu.NONE, R.string.all_delete).setIcon(
                android.R.drawable.ic_menu_delete);
        return super.onCreateOptionsMenu(menu);
    }

    // //////////////////////////////////////////////
    // OnCreate:オプションメニュー：メニュー選択時に実行
    // //////////////////////////////////////////////
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;

        switch (item.getItemId()) {

        // メニューを押下された場合の処理
            case Menu.FIRST:

                Bundle extras = new Bundle();

                // The manual flag asks the platform to run this sync now; "upload" is passed as
                // false.
                extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
                extras.putBoolean("upload", false);

                // 本体に同期依頼をかける
                getContentResolver().startSync(
                        (Uri.withAppendedPath(Gmail.BASE_URI, "/conversations/"
                                + account + "/")), extras);
                // 同期終了を受け取るフィルター
                IntentFilter intentFilter = new IntentFilter();

                // The receiver waits for this broadcast to report the sync as no longer active and
                // then reloads.
                intentFilter
                        .addAction("android.intent.action.SYNC_STATE_CHANGED");

                // フィルターをセットする
                if (!isReceiverRegisted) {
                    // Registered only once; a second refresh while a sync is pending only repeats
                    // the sync request.
                    registerReceiver(receiver, intentFilter);
                    isReceiverRegisted = true;
                }

                ret = true;
                break;

            // 一括削除を押下された場合の処理
            case Menu.FIRST + 1:
                if(dataListAll.size() != 0){
                    // The first record's date is saved as "allDelete"; setList passes it to
                    // findAfterTime, so bulk delete hides rows rather than removing them from the
                    // table.
                    MailData data = dataDAO.findById(dataListAll.get(0).getRowid());
                    if(data != null){
                        latestFile = Long.parseLong(data.getDate());
                        if(latestFile != 0){
                            // A zero date is not written, so the previous cutoff stays.
                            settings.edit().putLong("allDelete", latestFile).commit();
                        }
                    }
                }

                // Only the adapter is cleared; the rows stay in the mail table.
                adapter.clear();
                listSize = 0;
                break;

            default:
                // Unknown item ids fall through to the platform handling.
                ret = super.onOptionsItemSelected(item);
                break;
        }

        return ret;
    }

    // //////////////////////////////////////////////
    // 結果を一覧に反映するメソッド
    // //////////////////////////////////////////////

    public final List<ListData> setList() {

        // Defaults to 0 when bulk delete has never run.
        long prefTime = settings.getLong("allDelete", 0);

        // A new list on each call; the click handler and saveTextStart read this one.
        myData = new ArrayList<ListData>();

        dataList = dataDAO.findAfterTime(prefTime);
        Collections.sort(dataList, new MailComparator());

        listSize = dataList.size();
        // Walks the sorted list backwards, so view position p holds dataList index size-1-p; for
        // example, with 3 records view row 0 is index 2. Subject, date, message and row id are
        // copied into fresh MailData objects.
        for (int i = dataList.size() - 1; i >= 0; i--) {

            MailData myRecord = new MailData();

            myRecord.setSubject(dataList.get(i).getSubject());
            myRecord.setDate(dataList.get(i).getDate());
            myRecord.setMessage(dataList.get(i).getMessage());
            myRecord.setRowID(dataList.get(i).getRowID());
            LogWriter.d(TAG,
                    "dataList.get(i).getRowID() = " + dataList.get(i).getRowID());
            myData.add(myRecord);
        }
        return myData;
    }

    // //////////////////////////////////////////////
    // データの保存メソッド
    // //////////////////////////////////////////////

    public final void saveData(int i) {

        // DBに保存しているメール本文を取得
        text = dataList.get(i).getMessage();

        // DBに保存しているメールタイトルを取得
        title = dataList.get(i).getSubject();

        // Body and subject come from dataList index i, and path must already be set by getFilePath
        // for the same index; an existing file at that path is overwritten because append is
        // false.
        if (DirectoryChecker.isSDcard()) {
            try {
                // ストリームの作成
                BufferedWriter bw = new BufferedWriter(
                        new OutputStreamWriter(
                                new FileOutputStream(path, false), "UTF-8"));
                try {
                    // ストリームに書き込む
                    bw.write(text);
                } finally {
                    // ストリームを閉じる
                    bw.close();
                }

                // タイトルが空の場合はNewNoteとする
                if (title.equals("")) {
                    // An empty subject is stored under the title "New note".
                    title = "New note";
                }

                LogWriter.d(TAG, "path = " + path + " : title = " + title);

                // The memo row links the file path to its title; saveTextStart then looks up the
                // row id by that path.
                TextTitles newTextData = new TextTitles();

                newTextData.setFilename(path);
                newTextData.setTitlename(title);

                textDAO.insert(newTextData);

            } catch (Exception e) {
                // Write or insert failures are printed and otherwise ignored.
                e.printStackTrace();
            }
            // SDカードなし
        } else {
            // Without external storage nothing is written and no memo row is added.
            Toast.makeText(mContext, R.string.SDcardMessage, Toast.LENGTH_SHORT)
                    .show();
        }
    }

    // //////////////////////////////////////////////
    // 保存用ファイル名を取得してくるメソッド
    // //////////////////////////////////////////////

    public final void getFilePath(int i) {
        // Builds the folder path under external storage and creates the folder if it is missing.
        File file = Environment.getExternalStorageDirectory();
        path = file.toString() + VELBEMEX_TEXT;

        // SDカードのディレクトリを作成
        File f = new File(path);
        if (!f.exists()) {
            f.mkdirs();
        }

        // ファイル名をDBに保存したメール情報から日付情報を取得してファイル名を生成
        long recieveMailDate = Long.parseLong(dataList.get(i).getDate());

        // The name comes from the message's received time in ms with pattern yyyyMMddHHmmss in the
        // default time zone, so two messages received in the same second map to the same file.
        Date date = new Date(recieveMailDate);
        DateFormat df = new SimpleDateFormat(DATAFORMAT);

        // フォーマットに従って文字列を生成
        String time = df.format(date);

        // テキストファイルとして保存
        path = path + time + ".txt";
    }

    private void initPreferences() {
        // ///////////////////////////////////////////
        // preferenceを用意
        // ///////////////////////////////////////////
        settings = EleNotePackageUtil.getEleNotePreference(mContext);

        // SharedPreferencesを編集するためにEditorを取得
        editor = settings.edit();

        // メール確認 // 設定値があるかどうか確認
        // GMailアドレスを設定値から読み込む。無い場合は"fail"を返す
        gmailAddress = settings.getString(GOOGLE_ACCOUNT_KEY, "fail");

        // A missing keyword returns "fail", so only an explicitly empty keyword triggers the
        // toast; an empty keyword makes indexOf return 0 for every message, so all messages would
        // match.
        keyWord = settings.getString(KEYWORD_KEY, "fail");

        if (keyWord.equals("")) {
            Toast.makeText(mContext, R.string.NoKeyword, Toast.LENGTH_SHORT)
                    .show();
        }

        // A missing address leaves "fail" as the account, which onCreate still uses to build URIs.
        if (gmailAddress.equals("fail")) {
            Toast.makeText(mContext, R.string.NoMailAddress, Toast.LENGTH_SHORT)
                    .show();
        }

        // 値をコミット。これをしないと何も保存されない
        editor.commit();
    }

    private void cheakAndSave(Gmail.MessageCursor messages) {
    }

    private void saveTextStart() {
        String dupMailName = "";
        // Both lists are rebuilt on each press, so a refused save leaves no stale entries.
        retUriStr = new ArrayList<String>();
        retTitleStr = new ArrayList<String>();

        // Visits view positions 0 to listSize-1; a checked row at position i maps to dataList
        // index size-1-i, which undoes setList's reversal.
        for (int i = 0; i <= listSize - 1; i++) {
            // 各項目をリストビューから取得
            ListData view = (ListData) gmailList.getItemAtPosition(i);

            // チェックボックスが有効になってるかチェック
            if (view.getCheck() == 1) {

                textDAO = new TextMemoDAO(db);
                // ファイル名を作成する
                getFilePath(dataList.size()-1-i);

                // ファイル存在チェック
                if (textDAO.getRowIdquery(path).equals("0")) {

                    // Written only when getRowIdquery returns "0" for this path, meaning no memo
                    // row exists yet; otherwise the existing memo is reused.
                    saveData(dataList.size()-1-i);// ファイルに書き込み

                    dupMailName = dupMailName + (i + 1) + "  ";

                }
                String rowId = textDAO.getRowIdquery(path);
                if (rowId.equals("0")) {
                    // A memo that could not be saved is not returned.
                    continue;
                }
                //uriを取得
                retUriStr.add(mRetUri + rowId);
                // Each checked row with a saved memo contributes the memo URI (prefix plus the row
                // id looked up by path) and the mail subject, in list order.
                retTitleStr.add(dataList.get(dataList.size()-1-i).getSubject());
            }

        }

        // Items already held plus selected items must stay under 21: 18 held plus 2 selected gives
        // 20 and passes, while 18 plus 3 gives 21, shows a toast and keeps the screen open.
        if(informationCnt + retUriStr.size() < 21){
            Intent intent = new Intent();

            // The lists are copied into arrays for the "retUri" and "retTitle" extras; the same
            // index pairs a URI with its title.
            String[] retUri = new String[retUriStr.size()];
            for(int i = 0; i < retUriStr.size(); i++){
                retUri[i] = retUriStr.get(i);
            }

            String[] retTitle = new String[retTitleStr.size()];
            for(int i = 0; i < retTitleStr.size(); i++){
                retTitle[i] = retTitleStr.get(i);
            }

            intent.putExtra("retUri", retUri);
            intent.putExtra("retTitle", retTitle);

            setResult(RESULT_OK, intent);

            // DBを閉じる
            db.close();
            // The database is closed before finishing; onPause checks isOpen before closing it.
            finish();
        }else{
            Toast.makeText(mContext, R.string.infoCntOver, Toast.LENGTH_SHORT)
            .show();
        }
    }

    /**
     * Gmailアプリのバージョンチェック
     *
     * @return Gmailアプリが無いか、バージョンが169未満の場合はtrue
     */
    private boolean getGmailAppVersion() {

        final int GmailVER = 169;

        LogWriter.e(TAG, "get_GmailApp_VersionStart");

        // Stays true unless the installed Gmail package reports a versionCode of 169 or more.
        boolean checkFlg = true;
        PackageInfo packageInfo;
        try {
            // A missing package throws NameNotFoundException, which is logged and leaves the
            // result true.
            packageInfo = getPackageManager().getPackageInfo(
                    "com.google.android.gm", PackageManager.GET_META_DATA);

            LogWriter.d(TAG, "versionCode : " + packageInfo.versionCode
                    + " / versionName : " + packageInfo);

            // 取得したバージョン情報と比較しある場合バージョンチェックをかける
            if (GmailVER <= packageInfo.versionCode) {
                checkFlg = false;
            }
        } catch (PackageManager.NameNotFoundException e) {
            LogWriter.e(TAG, "" + e);
        }

        // バージョンチェック
        return checkFlg;

    }

    // //////////////////////////////////////////////
    // AsyncTask:内部クラスにてメール取得
    // //////////////////////////////////////////////

    public class LoadMailTask extends AsyncTask<Integer, RefillData, Object> {
        Context mContext;

        MailData myRecord;

        ProgressDialog dialog;

        /**
         * The dialog is created in the constructor, so the task has to be built on the UI thread
         * with an activity context.
         */
        public LoadMailTask(Context context) {
            mContext = context;
            dialog = new ProgressDialog(mContext);
            dialog.setMessage(context.getString(R.string.msg_server_loading));
        }

        @Override
        // 初期処理(アップデート処理の前に処理)
        public void onPreExecute() {

            dialog.show();

        }

        @Override
        public void onPostExecute(Object result) {
            // Runs on the UI thread after the scan and rebuilds the visible rows from the
            // database, not from anything the scan returns.
            dialog.dismiss();

            mailList = setList();

            // The old adapter is emptied and then replaced by one over the fresh list.
            adapter.clear();
            // アダプタにリストをセットする
            adapter = new CalledAdapter(mContext, mailList);
            gmailList.setAdapter(adapter);

        }

        // UIスレッドとは別に処理を行う
        @Override
        protected synchronized Object doInBackground(Integer... params) {

            // AsyncTask worker threads have no Looper by default, so one is prepared before the
            // Gmail queries.
            if (Looper.myLooper() == null) {
                Looper.prepare();
            }

            // cc整数化
            while (cc.next()) {
                // The first pass only counts conversations; the loop below then visits indexes
                // from count-1 down to 0 with moveTo.
                loopCountCc++;
            }

            while (loopCountCc > 0 && !isCancelled()) {
                // チェック用整数の数だけMessageCursorを回す
                cc.moveTo(loopCountCc - 1);

                // For each conversation, a message cursor is opened by conversation id and closed
                // at the end of the iteration.
                LogWriter.d(TAG, "d");

                // loopCountCcを使って一個前のcursoridを参照し、gmailから取得
                mc = gmail.getMessageCursorForConversationId(account,
                        cc.getConversationId());

                LogWriter.d(TAG, "mc = " + String.valueOf(mc));

                int loopCountMc = 0;

                // Same pattern for messages: count first, then walk from the last index to the
                // first.
                while (mc.next()) {
                    loopCountMc++;
                }

                while (loopCountMc > 0 && !isCancelled()) {
                    mc.moveTo(loopCountMc - 1);

                    LogWriter.d(TAG, "mc.getDateReceivedMs() = "
                            + mc.getDateReceivedMs() + " : latestFile = "
                            + latestFile + "mc.getSubject() = "
                            + cc.getSubject() + " : loopCountMc = "
                            + loopCountMc + " : mc.getSubject() = "
                            + mc.getSubject() + " : mc.getBody() = "
                            + mc.getBody());

                    LogWriter.d("test", "allready inserted= "+(latestFile < mc.getDateReceivedMs()));

                    // latestFile does not change during the run, so every message newer than the
                    // starting cutoff is examined.
                    if (latestFile < mc.getDateReceivedMs()) {

                        LogWriter
                                .d(TAG, "latestFile < mc.getDateReceivedMs()");
                        LogWriter.d(TAG, "keyWord = " + keyWord);

                         // The match is a case-sensitive substring test on the subject or on the
                         // raw body before HTML conversion.
                         if (mc.getSubject().indexOf(keyWord) != -1
                                || mc.getBody().indexOf(keyWord) != -1) {

                            LogWriter.d(TAG, "indexOf(keyWord) != -1");

                            // Once the table holds 20 or more rows, the row whose id
                            // findOldestDate returns is deleted before each insert.
                            if (length > 19) { // データベースが20件以上のとき

                                // データベースの要素数が0の時、リストにセットする
                                if (dataListAll.size() == 0) {
                                    // DB内の全ての情報をリストに保存する
                                    dataListAll = dataDAO.findAll();
                                    Collections.sort(dataListAll,
                                            new MailComparator());
                                    LogWriter.d(TAG, "dataListAll.size() == 0");
                                }

                                // 最も古い情報のIDを取得して、それを元にデータを削除する
                                if (dataDAO.findOldestDate(1) != null) {
                                    dataDAO.delete(Integer.parseInt(dataDAO
                                            .findOldestDate(1)));
                                }

                                // 最新取得カウントを1つ前に戻す
                                listNum--;

                                // リストカウントが1より小さくなるときの処理
                                if (listNum < 1) {
                                    // スレショを19にセット
                                    listNum = 19;

                                    // DB内の全ての情報をリストに保存する
                                    dataListAll = dataDAO.findAll();
                                    // Every 19 deletions the countdown restarts and the sorted
                                    // full list is reloaded.
                                    Collections.sort(dataListAll,
                                            new MailComparator());
                                    LogWriter.d(TAG, "listNum < 1");

                                }
                            }

                            LogWriter.d(TAG,
                                    "==================================");

                            // HTMLから文字列を取り込む
                            CharSequence styledText = Html.fromHtml(mc
                                    .getBody());
                            // The body is parsed as HTML and converted to plain text, so markup is
                            // dropped before it is stored and later written to files.
                            String bodyString = styledText.toString();

                            // myRecordに対して各種情報をセットする
                            myRecord = new MailData();

                            myRecord.setSubject(mc.getSubject());
                            // Stored as a ms string; onCreate, getFilePath and the bulk delete
                            // parse it back with Long.parseLong.
                            myRecord.setDate(Long.toString(mc
                                    .getDateReceivedMs()));
                            myRecord.setMessage(bodyString);

                            LogWriter.d(TAG, "DB_insert");
                            dataDAO.insert(myRecord);
                            // Counting each insert makes the size check above apply to later
                            // messages in the same run.
                            length++;

                        }
                    }

                    loopCountMc--;
                }
                loopCountCc--;

                // The message cursor is closed before moving on to the next conversation.
                closeMessageCursorn();
            }

            // カーソルを閉じる
            closeConversationCursor();

            // The result is ignored; onPostExecute reloads from the database.
            return null;
        }

        @Override
        protected void onProgressUpdate(RefillData... values) {
        }

        /**
         * タスクがキャンセル済みか否か判定します。
         *
         * @return タスクがキャンセル済みの場合はtrue、それ以外はfalse
         */
        public final boolean isCandeldLoadMailTask() {
            // Reports AsyncTask's own cancelled state.
            return super.isCancelled();
        }

        /**
         * 非同期処理に対して割り込み処理(キャンセル)する
         *
         * @param mayInterruptIfRunning 処理を中断してキャンセルする場合に指定します
         * @return 割り込みが成功した場合はtrue、それ以外はfalse
         */
        public final boolean cancelLoadMailTask(boolean mayInterruptIfRunning) {

            // Returns whatever AsyncTask.cancel reports. A running scan stops at its next message,
            // and the lock waits for it, so the cursors are not closed under it.
            boolean isCanceld = super.cancel(mayInterruptIfRunning);

            // 未キャンセルの場合はカーソルを閉じる
            synchronized (this) {
                if (isCanceld) {
                    // カーソルを閉じる
                    closeConversationCursor();
                    // Cursors are closed only on the first cancel; each close also cancels any sync on
                    // that cursor's URI.
                    closeMessageCursorn();
                }
            }

            return isCanceld;
        }

        private void closeConversationCursor() {
            if (cc != null && !cc.isClosed()) {
                // Closed first, then any sync on the URI reported by gmail is cancelled.
                cc.close();
                mContentResolver.cancelSync(gmail
                        .getCurrentConversationCursorUri());
            }
        }

        private void closeMessageCursorn() {
            if (mc != null && !mc.isClosed()) {
                mc.close();
                mContentResolver.cancelSync(gmail
                        .getCurrentMessageCursornUri());
            }
        }

    }

    /**
     * True from a refresh request until the receiver or onPause unregisters the receiver.
     */
    private boolean isReceiverRegisted = false;

    /**
     * 同期完了をリッスンするReceiver
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals("android.intent.action.SYNC_STATE_CHANGED")) {

                // "active" false means the sync has ended; broadcasts with the sync still active
                // are ignored.
                boolean isActive = intent.getBooleanExtra("active", false);
                if (!isActive) {

                    // A fresh query picks up the synced conversations.
                    cc = gmailObserver.getConversationCursor();
                    if (cc == null) {
                        return;
                    }

                    // DB再初期化
                    if (db != null && !db.isOpen()) {
                        // If onPause closed the database, a new helper, handle and DAO are created
                        // before the table is touched.
                        dbHelper = new ContentDBHelper(mContext);
                        db = dbHelper.getWritableDatabase();
                        dataDAO = new MailDAO(db);

                    }

                    // DB削除
                    db.delete("mail_datas", null, null);
                    // The mail_datas table is emptied and the counters are reset before the
                    // reload.
                    loopCountCc = 0;
                    passFlag = false;
                    latestFile = 0;
                    length = 0;

                    // A new task is created because an AsyncTask instance can run only once.
                    readTask = new LoadMailTask(mContext);
                    readTask.execute(1);

                    // 自分自身を解除
                    unregisterReceiver(this);

                    // The receiver handles one completed sync and then removes itself.
                    isReceiverRegisted = false;
                }
            }

        }

    };

    /**
     * ContentObserver with no onChange override here; it serves as the registered observer and as
     * the place that queries the conversation cursor.
     */
    private class GmailObserver extends ContentObserver {

        public GmailObserver(Handler handler) {
            super(handler);
        }

        public Gmail.ConversationCursor getConversationCursor() {
            // Queries the account's conversations URI and logs the row count, or 0 for a null
            // cursor.
            Cursor c = mContentResolver.query(Uri.withAppendedPath(
                    Gmail.BASE_URI, "conversations/" + account + "/"), null,
                    null, null, null);
            LogWriter.d(TAG, "getConversationCursor : c = " + c + " count="
                    + (c != null ? c.getCount() : 0));
            if (c == null) {
                LogWriter.d(TAG, "getConversationCursor!!");
                Toast.makeText(mContext, R.string.Danger, Toast.LENGTH_SHORT)
                        .show();
                // On a null result, shows a warning, closes the database if it is open yet and
                // finishes the activity.
                if (db != null) {
                    db.close();
                }

                finish();
                return null;
            }
            // The raw cursor is wrapped by gmail for the account.
            return gmail.getConversationCursorForCursor(account, c);
        }

    }
}
