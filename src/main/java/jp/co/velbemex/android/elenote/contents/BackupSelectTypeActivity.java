/*
 * Lets the user pick a backup type from a single-choice list, shows the backup file size in
 * megabytes, and passes the requested modules on to the next screen. Which modules take part comes
 * from three boolean extras on the starting intent, and onNextBtnClicked copies these extras and
 * the file name extra onto the next intent. The first row goes straight to
 * BackupRestoreAttentionActivity. Any other row must first pass an installed-app check and a
 * free-space check, and row 1 also a network check, before HtmlBackupAttentionActivity opens. The
 * space and network errors use showDialog ids, which onCreateDialog passes to
 * BackupErrorDialogCreater.
 */
package jp.co.velbemex.android.elenote.contents;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.List;

import jp.co.velbemex.android.elenote.R;
import jp.co.velbemex.android.elenote.contents.util.BackupErrorDialogCreater;
import jp.co.velbemex.android.elenote.contents.util.BackupFileManager;
import jp.co.velbemex.android.elenote.util.LogWriter;

public class BackupSelectTypeActivity extends Activity {
    private static final String TAG = "BackupSelectTypeActivity";
    private MyAdapter mAdapter;
    /**
     * Created in onCreate and read later by tmpFreeSizeCheck, so the space check depends on
     * onCreate having run.
     */
    BackupFileManager fileManager;
    
    /**
     * These strings are intent extra keys, so they must match the keys used by the activity that
     * starts this one and by the activities it starts.
     */
    private final String backupElenote         = "BACKUP_ELENOTE";
    private final String backupShukatsu        = "BACKUP_SHUKATSU";
    private final String TAG_BACKUP_AGEDIARY = "BACKUP_AGEDIARY";
    /**
     * Package names used to build explicit intents into other apps' backup activities.
     */
    private final String mShukatsuPackage      = "jp.co.velbemex.android.shukatsu";
    private final String TAG_AGEDIARY_PACKAGE = "jp.co.velbemex.android.elenote.calendarview.agediary";
    private final String layoutChange          = "LAYOUT_CHANGE";
    private final String backupFileName        = "BACKUP_FILE_NAME";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bk_backup_select_type);
        
        String[] titles = getResources().getStringArray(R.array.backup_type_titles);
        String[] details = getResources().getStringArray(R.array.backup_type_details);
        mAdapter = new MyAdapter(this, titles, details);
        ListView selectList = (ListView) findViewById(R.id.lv_select_type);
        selectList.setAdapter(mAdapter);
        selectList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
           
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                mAdapter.onItemClicked(position);
            }
        });
        
        fileManager = new BackupFileManager(this, null);
        
        double fileSize = fileManager.getBackupFileSize();
        // Dividing by 1024 twice turns the byte count into megabytes. For example, 5,000,000
        // becomes about 4.768, which is shown as "4.77".
        fileSize = (fileSize / 1024) / 1024;
        
        // At most two fraction digits are shown, so a whole value such as 3.0 is shown as "3". The
        // number is formatted into the string resource as the backup file size.
        DecimalFormat df = new DecimalFormat();
        df.setMaximumFractionDigits(2);
        
        TextView freeSize = (TextView) findViewById(R.id.tv_backup_free_size);
        freeSize.setText(getString(R.string.backup_strage_free_size, df.format(fileSize)));
    }
    
    /**
     * Passes only if the available external storage exceeds three times the backup file size. For
     * example, a 200 MB backup needs at least 600 MB free, and otherwise dialog 4 is shown and
     * false is returned.
     */
    private boolean tmpFreeSizeCheck() {
        boolean result = true;
        // バックアップファイルの容量チェック容量チェック
        long bfs = fileManager.getBackupFileSize();
        StatFs stats = new StatFs(Environment.getExternalStorageDirectory().getPath());
        // Both StatFs values are stored in long variables before they are multiplied, so the
        // product of block size and block count cannot overflow int.
        long blockSize =  stats.getBlockSize();
        long count = stats.getAvailableBlocks();
        long frees = blockSize * count;
        if ((bfs * 3) > frees) {
            // 空き容量不足
            showDialog(4);
            result = false;
        }
        
        return result;
        
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        // Every showDialog id in this activity is turned into a dialog by
        // BackupErrorDialogCreater, and the Activity keeps the managed dialog for each id.
        return BackupErrorDialogCreater.onCreateDialog(this, id);
    }
    
    /**
     * ネットワーク接続チェック
     * 未接続ならエラーダイアログを表示
     */
    public boolean isConnected(Context context) {
        // Stays false when there is no active network, so both the no-network case and the
        // not-connected case show dialog 1.
        boolean connectFlag = false;
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni != null) {
            connectFlag = cm.getActiveNetworkInfo().isConnected();
        }
        if (!connectFlag) {
            showDialog(1);
        }
        return connectFlag;
    }
    
    /**
     * 必要なアプリケーションに対応したバージョンがインストールされているかチェック
     */
    public boolean chkBackupInstallAppVersion() {
        // If no module extras are set, the intent array is empty and this returns true without
        // showing a dialog.
        boolean result = true;
        
        Intent[] backupIntents = createBackupIntents();
        String errorApps = "";
        for (int i = 0; i< backupIntents.length; i++) {
            List<ResolveInfo> resolveInfo = null;
            boolean ret = true;
            // An empty or null result means no installed activity answers this explicit intent, so
            // the target app is treated as lacking a compatible version.
            resolveInfo = getPackageManager().queryIntentActivities(backupIntents[i], PackageManager.MATCH_DEFAULT_ONLY);
            if (resolveInfo == null) {
                ret = false;
            } else {
                if (resolveInfo.size() == 0) {
                    ret = false;
                }
            }
            LogWriter.d(TAG, "chkBackupInstallAppVersion ret=" + ret + " resolveInfo=" + resolveInfo);
            if (!ret) {
                // The app label is added to a newline-separated list for the message. If the
                // package itself is not installed, NameNotFoundException is caught and that app is
                // left out of the list, so it does not block the backup.
                try {
                    LogWriter.d(TAG, "chkBackupInstallAppVersion package=" + backupIntents[i].getComponent().getPackageName());
                    ApplicationInfo appInfo = getPackageManager().getApplicationInfo(backupIntents[i].getComponent().getPackageName(), 1);
                    LogWriter.d(TAG, "chkBackupInstallAppVersion package=" + backupIntents[i].getComponent().getPackageName() + " label=" + appInfo.loadLabel(getPackageManager()));
                    errorApps = errorApps + appInfo.loadLabel(getPackageManager()) + "\n";
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                
            }
        }
        
        if (!TextUtils.isEmpty(errorApps)) {
            // アプリケーションのアップデートを促す
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.backup_error_application_version_update, new Object[] {errorApps}));
            builder.setTitle(R.string.app_name);
            // Because the dialog cannot be cancelled, the user must press OK, and that finishes
            // this activity.
            builder.setCancelable(false);
            builder.setNeutralButton(R.string.OK,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // 終了
                            finish();
                        }
                    });
            builder.create().show();
            result = false;
        } else {
            result = true;
        }
        return result;
    }
    
    /**
     * バックアップIntentを生成
     */
    private Intent[] createBackupIntents() {
        // バックアップ通知intentを生成（elenote,shukatsu,agediary）
        // 要求されたモジュールのみバックアップ対象とする
        int backupIntentCount = 0;
        boolean isEleNoteBackup = getIntent().getBooleanExtra(backupElenote, false);
        boolean isShukatsuBackup = getIntent().getBooleanExtra(backupShukatsu, false);
        boolean isAgeDiaryBackup = getIntent().getBooleanExtra(TAG_BACKUP_AGEDIARY, false);
        if (isEleNoteBackup) {
            backupIntentCount++;
        }
        if (isShukatsuBackup) {
            backupIntentCount++;
        }
        if (isAgeDiaryBackup) {
            backupIntentCount++;
        }
        Intent[] intentBackup = new Intent[backupIntentCount];
        int num = 0;
        if (isEleNoteBackup) {
            // The elenote target is this app's own CloudFileBackupActivity. The other two name a
            // component in another package, so getComponent is set for all three.
            intentBackup[num] = new Intent(this, CloudFileBackupActivity.class);
            num++;
        }
        if (isShukatsuBackup) {
            intentBackup[num] = new Intent();
            intentBackup[num].setClassName(mShukatsuPackage, "jp.co.velbemex.android.shukatsu.CloudFileBackupActivity");
            num++;
        }
        if (isAgeDiaryBackup) {
            intentBackup[num] = new Intent();
            intentBackup[num].setClassName(TAG_AGEDIARY_PACKAGE, "jp.co.velbemex.android.elenote.calendarview.agediary.CloudFileBackupActivity");
            num++;
        }
        return intentBackup;
    }
    
    public void onNextBtnClicked(View v) {
        int checked = mAdapter.getCheckedItemPosition();
        // Row 0 skips every check and only forwards the extras with the layout flag set to true.
        if (checked == 0) {
            // 取りあえず端末のみのバックアップへ
            Intent next = new Intent(this, BackupRestoreAttentionActivity.class);
            next.putExtra(layoutChange, true);
            next.putExtra(backupElenote, getIntent().getBooleanExtra(backupElenote, false));
            next.putExtra(backupShukatsu, getIntent().getBooleanExtra(backupShukatsu, false));
            next.putExtra(TAG_BACKUP_AGEDIARY, getIntent().getBooleanExtra(TAG_BACKUP_AGEDIARY, false));
            next.putExtra(backupFileName, getIntent().getStringExtra(backupFileName));
            startActivity(next);
            finish();
        } else if (chkBackupInstallAppVersion() && tmpFreeSizeCheck()) {
            boolean flag = true;
            // Only row 1 needs a network connection, and other rows go ahead without checking it.
            if (checked == 1) {
                flag = isConnected(this);
            }
            if (flag) {
                Intent intent = new Intent(this, HtmlBackupAttentionActivity.class);
                intent.putExtra("backup_type", 2);
                intent.putExtra(backupElenote, getIntent().getBooleanExtra(backupElenote, false));
                intent.putExtra(backupShukatsu, getIntent().getBooleanExtra(backupShukatsu, false));
                intent.putExtra(TAG_BACKUP_AGEDIARY, getIntent().getBooleanExtra(TAG_BACKUP_AGEDIARY, false));
                intent.putExtra(backupFileName, getIntent().getStringExtra(backupFileName));
                
                startActivity(intent);
                // Both forward paths call finish, so this screen is not left on the back stack.
                finish();
            }
        }
        
    }
    
    public void onCancelBtnClicked(View v) {
        finish();
    }
    
    /**
     * アダプタクラス
     * radiobuttonメインの表示
     */
    public class MyAdapter extends ArrayAdapter<String> {
        
        String[] mTitles;
        String[] mDetails;
        boolean[] mCheckItems;
        LayoutInflater mInflater;
        
        public MyAdapter(Context context, String[] titles, String[] details) {
            // The row count comes from titles, but mCheckItems is sized from details, so details
            // needs one entry per title and must not be empty, because index 0 is set below.
            super(context, 0, titles);
            mTitles = titles;
            mDetails = details;
            mCheckItems = new boolean[details.length];
            // 初期化
            for (int i = 0; i < mCheckItems.length; i++) {
                mCheckItems[i] = false;
            }
            // Exactly one entry stays true from here on, so getCheckedItemPosition returns 0 until
            // the user taps another row.
            mCheckItems[0] = true;// 初期選択
            mInflater = LayoutInflater.from(context);
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                v = mInflater.inflate(R.layout.bk_list_item_select_type, null);
            }
            TextView t1 = (TextView)v.findViewById(android.R.id.text1);
            TextView t2 = (TextView)v.findViewById(android.R.id.text2);
            RadioButton rb = (RadioButton)v.findViewById(R.id.rb_select);
            t1.setText(mTitles[position]);
            t2.setText(mDetails[position]);
            rb.setChecked(mCheckItems[position]);
            Intent intent = new Intent();
            
            return v;
        }
        
        /**
         * アイテムが選択された時の処理（RadioButtonチェック情報に反映）
         * @param position
         */
        public void onItemClicked(int position) {
            // Sets the tapped index and clears all others, which keeps the single-choice rule.
            for (int i = 0; i < mCheckItems.length; i++) {
                if (position == i) {
                    // 選択されたアイテムのみチェック
                    mCheckItems[i] = true;
                } else {
                    mCheckItems[i] = false;
                }
            }
            // Redraws the visible rows so their radio buttons pick up the new selection.
            notifyDataSetChanged();
        }
        
        /**
         * チェックされているアイテムのポジションを取得
         */
        public int getCheckedItemPosition() {
            // Returns the first checked index, or -1 if none is checked.
            int i = 0;
            for (i = 0; i < mCheckItems.length; i++) {
                if (mCheckItems[i]) {
                    return i;
                }
            }
            return -1;
        }
        
    }
    
}
