/*
 * Edits one text memo whose body is a UTF-8 file on external storage and whose title and file path
 * are a database row reached through TextMemoDAO. onCreate opens a writable database, kept in db,
 * and takes rowID, title and path either from plain extras or from a view-action content URI, then
 * loads the file into the editor. The back key and the share item both call getTextToTitle and
 * then saveData. saveData creates a timestamped file and inserts a row on the first save, and
 * overwrites the file and updates the row after that. Results go back to the caller as extras.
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
import android.os.Environment;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.velbemex.android.elenote.R;
import jp.co.velbemex.android.elenote.contents.container.TextTitles;
import jp.co.velbemex.android.elenote.contents.database.ContentDBHelper;
import jp.co.velbemex.android.elenote.contents.database.TextMemoDAO;
import jp.co.velbemex.android.elenote.util.AnalyzeUtil;
import jp.co.velbemex.android.elenote.util.DirectoryChecker;
import jp.co.velbemex.android.elenote.util.EleNotePackageUtil;
import jp.co.velbemex.android.elenote.util.InformationClipboard;
import jp.co.velbemex.android.elenote.util.LogWriter;

/**
 * The fields are shared state. path stays empty until the first successful save, rowID stays 0
 * until a row is known, and title holds the newTitle placeholder until a title is derived or
 * typed.
 */
public class TextMemoEditActivity
	extends Activity 
{
	// クラス名称
	private static final String		TAG				= TextMemoEditActivity.class.getSimpleName();
	
	// メニューＩＤ
	private static final int		CHANGE			= 0;		// タイトル変更
	private static final int		DELETE			= 1;		// 削除
	private static final int		SHARE			= 2;		// 共有

	private static final int		MEMO			= 0;		// テキストメモ

	private static final int		TEXT_MAX_LENGTH	= 12;		// タイトル最大文字数

	/**
	 * Group 1 takes leading newlines and group 2 the first non-empty line, since the dot stops at
	 * a newline. Group 3 takes the newlines after that line, and group 4, under the inline (?s)
	 * flag, takes everything left including newlines. Only group 2 is read.
	 */
	private static final String		PATTERN			= "(\\n*)(.+)(\\n*)((?s).*)";	// パターン
		
	// 変数宣言
	private Context					mContext;					// コンテキスト
	/**
	 * 0 means no row is known yet; the delete action touches the database only when this is
	 * non-zero.
	 */
	private int						rowID			= 0;		// rowID
	private String					title			= "";		// Title
	/**
	 * An empty path makes saveData create a new file and keeps the share item out of the menu.
	 */
	private String					path			= "";		// Path
	private String					text;						// 書込テキスト
	/**
	 * Sent back inside the result arrays; it stays null when the activity is opened with plain
	 * extras and rowID 0.
	 */
	private String					retUri;						// 返却用uri
	private EditText				textEt;						// テキスト入力ボックス
	/**
	 * Held as a field so the title dialog's OK listener can read what was typed.
	 */
	private EditText				changeEt;					// タイトル編集ボックス
	private TextMemoDAO				dataDAO;					// データベースアクセスオブジェクト
	/**
	 * Closed by the delete action or onDestroy; the back-key and share handlers skip saving once
	 * it is closed.
	 */
	private SQLiteDatabase			db;							// データベース
	private ContentDBHelper			dbHelper;			// データベースヘルパー

	
	/**
	 * onStart
	 */
	@Override
	protected void onStart()
	{
	    super.onStart();
	    AnalyzeUtil.reportActivityStart(this);
	}
	
	/**
	 * onRestart
	 */
	@Override
	protected void onRestart() 
	{
	    super.onRestart();
	}
	

	/**
	 * onCreate
	 */
	@Override
	public final void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
        setContentView(R.layout.text_memo_input);
                    
        // コンテキスト
        this.mContext = this;
        // The helper's writable database backs the DAO for as long as the activity lives.
        this.dbHelper = new ContentDBHelper(this.mContext);
        this.db = this.dbHelper.getWritableDatabase();
        this.dataDAO = new TextMemoDAO(this.db);
                
        // インテントからrowID、Title、Path取得
        if (getIntent() != null) 
        {
            // A null action means a launch that passes rowID, Title and Path as extras.
            if(getIntent().getAction() == null)
            {
                this.rowID = getIntent().getIntExtra("rowID", 0);
                this.title = getIntent().getStringExtra("Title");
                this.path = getIntent().getStringExtra("Path");

                if (this.rowID != 0)
                {
                    this.retUri = "content://" + EleNotePackageUtil.getPackageName(this) + ".contents" + "/textmemo/" + Integer.toString(this.rowID);
                }
            }
            else
            {
                // For the view action the row id comes from the data URI, and the title and file
                // name are then read from that row.
                if(getIntent().getAction().equals(EleNotePackageUtil.getViewAction(mContext)))
                {
                    List<String> st = getIntent().getData().getPathSegments();
                    // A URI ending in /textmemo/7 has the segments [textmemo, 7], so index 1 gives
                    // rowID 7.
                    this.rowID = Integer.parseInt(st.get(1));
                    TextTitles data = this.dataDAO.findById(this.rowID);
                    this.title = data.getTitlename();
                    this.path = data.getFilename();
                    this.retUri = getIntent().getStringExtra("uri");
                    LogWriter.d(TextMemoEditActivity.TAG, "index------->" + retUri);
                }
            }
        }
                
        // ファイルからテキストを取得
        this.text = getText(this.path);
                            
        //Titleの設定
        if (this.title.equals(""))
        {
            // An empty title becomes the newTitle placeholder, which getTextToTitle later replaces
            // with the first line of the body.
            this.title = mContext.getResources().getString(R.string.newTitle);
        }

        setTitle(this.title);
            
        // テキスト入力欄の設定
        this.textEt = (EditText)findViewById(R.id.text);
        this.textEt.setText(this.text);
    }
    
        
    /**
     * メニュー作成
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) 
    {
        super.onCreateOptionsMenu(menu);

        // 共有
        if (!this.path.equals(""))
        {
            // Sharing needs a file on disk, so the item is offered only once path is set.
            menu.add(0, SHARE, 0, R.string.ContextMenuShare).setIcon(R.drawable.menu_button_share);
        }
        // タイトル変更
        menu.add(0, CHANGE, 0, R.string.ChangeTitle).setIcon(R.drawable.menu_button_edit_title);
        // 削除
        menu.add(0, DELETE, 0, R.string.delete).setIcon(R.drawable.menu_button_delete_group);
        return true;
    }
        
        
    /**
     * メニュー表示
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) 
    {
        // The menu is rebuilt each time it is shown, so the share item appears as soon as the
        // first save has set path.
        menu.clear();
        
        // 共有
        if (!this.path.equals(""))
        {
            menu.add(0, SHARE, 0, R.string.ContextMenuShare).setIcon(R.drawable.menu_button_share);
        }
        // タイトル変更
        menu.add(0, CHANGE, 0, R.string.ChangeTitle).setIcon(R.drawable.menu_button_edit_title);
        // 削除
        menu.add(0, DELETE, 0, R.string.delete).setIcon(R.drawable.menu_button_delete_group);
        return true;
    }

    
    /**
     * メニュー選択
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        switch (item.getItemId()) 
        {
            case CHANGE:
                // タイトル変更
                changeTitle();
                return true;
            case DELETE:
                // データ削除
                new AlertDialog.Builder(this.mContext)
                                .setTitle(R.string.TextMemoAPP)
                                .setMessage(R.string.DeleteMessage)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        String [] changeTitleArray = null;
                                        String [] retUriArray = null;
                                        Intent intent = new Intent();
                                        // With no row known, nothing is deleted and only the
                                        // placeholder title and retUri are returned.
                                        if (rowID != 0)
                                        {
                                            intent.putExtra("Title", title);
                                            intent.putExtra("Path", path);
                                            // The row id is looked up by path before dataDelete
                                            // calls the DAO's delete.
                                            intent.putExtra("rowID", getRowIDDB());
                                            intent.putExtra("dataDelete", true);
                                            // データ削除
                                            dataDelete();
                                            // 削除完了メッセージ
                                            Toast.makeText(mContext, R.string.DeleteOkMessage, Toast.LENGTH_SHORT).show();
                                        }

                                        changeTitleArray = new String[1];
                                        changeTitleArray[0] = mContext.getResources().getString(R.string.informationNoTitle);
                                        retUriArray = new String[1];
                                        retUriArray[0] = retUri;
                                        intent.putExtra("retChangeTitle", changeTitleArray);
                                        intent.putExtra("retChangeUri", retUriArray);
                                        setResult(RESULT_OK, intent);
                                        // Closing here makes later db.isOpen() checks fail, so
                                        // back-key saving is skipped and onDestroy does not close
                                        // again.
                                        db.close();
                                        finish();
                                    }
                                })
                                .setNegativeButton(R.string.cancel, null)
                                .show();
                break;
            case SHARE:
                // 共有
                if (db.isOpen())
                {
                    // Saving first puts the editor's current text into the file being shared. If
                    // the derived title is empty, nothing is saved and no result is set.
                    getTextToTitle();
                    if (!title.equals(""))
                    {
                        saveData();
                        Intent intent = new Intent();
                        intent.putExtra("Title", this.title);
                        intent.putExtra("Path", path);
                        intent.putExtra("rowID", getRowIDDB());
                        String [] changeTitleArray = new String[1];
                        changeTitleArray[0] = this.title;
                        String [] retUriArray = new String[1];
                        retUriArray[0] = retUri;
                        intent.putExtra("titleArray", changeTitleArray);
                        intent.putExtra("uriArray", retUriArray);
                        intent.putExtra("retChangeTitle", changeTitleArray);
                        intent.putExtra("retChangeUri", retUriArray);
                        setResult(RESULT_OK, intent);
                    }
                }
                
                //共有
                String path = this.path;
                Intent shareintent = new Intent();
                shareintent.setAction(Intent.ACTION_SEND);
                shareintent.setType("text/plain");
                //指定したパスのファイルをURI型にする
                shareintent.putExtra(Intent.EXTRA_STREAM, Uri.parse(Uri.fromFile(new File(path)).toString()));
                startActivity(shareintent);
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    
    /**
     * onKeyDown
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
        // Saving and setResult run before the key goes to super.onKeyDown, so the result is in
        // place before the activity finishes.
        if (keyCode == KeyEvent.KEYCODE_BACK) 
        {
            //BACKボタンをタップしたら保存する
            if (db.isOpen())
            {
                getTextToTitle();
                // An empty title means a memo still carrying the placeholder whose text has no
                // usable first line, so nothing is saved and no result is set.
                if (!title.equals(""))
                {
                    boolean err = saveData();
                    if (err == false)
                    {
                        String [] changeTitleArray = null;
                        String [] retUriArray = null;
                        Intent intent = new Intent();
                        intent.putExtra("Title", this.title);
                        intent.putExtra("Path", path);
                        intent.putExtra("rowID", getRowIDDB());
                        changeTitleArray = new String[1];
                        changeTitleArray[0] = this.title;
                        retUriArray = new String[1];
                        retUriArray[0] = this.retUri;
                        intent.putExtra("titleArray", changeTitleArray);
                        intent.putExtra("uriArray", retUriArray);
                        intent.putExtra("retChangeTitle", changeTitleArray);
                        intent.putExtra("retChangeUri", retUriArray);
                        setResult(RESULT_OK, intent);
                    }
                    else
                    {
                        // A failed file write or database call is reported to the caller as
                        // RESULT_CANCELED.
                        setResult(RESULT_CANCELED);
                    }
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }
    
        
    /**
     * getTextToTitle
     * 新規タイトルの場合、本文の最初の行からタイトルを作成する
     */
    public final void getTextToTitle() 
    {
        // saveData writes this copy of the editor text rather than the editor itself, so this
        // method must run before each save.
        this.text = this.textEt.getText().toString();
        String title = "";
        String temp = "";
        // Compares to the newTitle string, so the title is derived only when it equals that
        // text exactly; otherwise the user's title is kept.
        if (this.title.equals(mContext.getResources().getString(R.string.newTitle)))
        {
            // Empty text leaves the local title empty, and callers treat an empty title as nothing
            // to save.
            if (this.text.length() > 0)
            {
                Matcher mcher;
                try 
                {
                    Pattern pattern = Pattern.compile(PATTERN);
                    mcher = pattern.matcher(this.text);
                    // Example: "\n\nShopping list for weekend\nmilk" gives group 2 "Shopping list
                    // for weekend", which is 25 chars, so the title becomes its first 12,
                    // "Shopping lis".
                    if (mcher.matches()) 
                    {
                       temp = mcher.group(2);
                       if (temp.length() > TEXT_MAX_LENGTH)
                       {
                           title = temp.substring(0, TEXT_MAX_LENGTH);
                       }
                       else
                       {
                           title = temp;
                       }
                    }
                    else
                    {
                        // There is no match when the text holds only newlines, because .+ needs at
                        // least one non-newline char, so the title stays empty.
                        title = temp;
                    }
                } 
                catch(Exception ex) 
                {
                    ex.printStackTrace();
                }
            }
            this.title = title;
        }
    }
    
    
    /**
     * saveData
     * @return  エラーが発生した場合true
     */
    public boolean saveData() 
    {
        // With no SD card only a toast is shown and err stays false.
        boolean err = false;
        //1.SDカードが存在する場合
        if (DirectoryChecker.isSDcard())
        {
            //1-1.テキストファイルが新規ファイルの場合
            if (this.path.equals(""))
            {
                try 
                {
                    //テキストファイルのPATHを取得
                    getFilePath();
                    // getFilePath has just set path to a fresh timestamped name; false opens the
                    // file to overwrite rather than append.
                    BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(this.path, false), "UTF-8"));
                    try
                    {
                        bw.write(this.text);
                    }
                    finally
                    {
                        bw.close();
                    }
                    TextTitles data = new TextTitles();
                    data.setFilename(this.path);
                    data.setTitlename(this.title);
                    // A new row is inserted and its id, looked up by path through getRowIDDB, is
                    // stored in rowID.
                    this.dataDAO.insert(data);
                    this.rowID = getRowIDDB();
                } 
                catch (Exception e) 
                {
                    err = true;
                    LogWriter.d(TAG, e.toString());
                    // Clearing path makes the next save pick a new file name and insert a row
                    // again instead of updating.
                    this.path = "";
                }
            }
            //1-2.既存ファイルの場合
            else
            {
                try 
                {
                    // The whole file is rewritten with the current text.
                    BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(this.path, false), "UTF-8"));
                    try
                    {
                        bw.write(this.text);
                    }
                    finally
                    {
                        bw.close();
                    }
                    TextTitles data = new TextTitles();
                    // The existing row, chosen by rowID, is given the current path and title.
                    data.setRowid(this.rowID);
                    data.setFilename(this.path);
                    data.setTitlename(this.title);
                    this.dataDAO.update(data);
                }
                catch (Exception e) 
                {
                    err = true;
                    e.printStackTrace();
                }
            }
        }
        //2.SDカードが存在しない場合
        else
        {
            // SDカードが存在しません。
            Toast toast = Toast.makeText(this.mContext, R.string.SDcardMessage, Toast.LENGTH_SHORT);
            toast.show();
        }
        return err;
    }
    
    
    /**
     * getFilePath
     */
    public final void getFilePath()
    {
        // Sets path to a new file name under external storage; saveData calls it only for a memo
        // that has no file yet.
        File file = Environment.getExternalStorageDirectory();
        // Files go under <external storage>/VELBEMEX/TEXT/; mkdirs failure is not checked and
        // surfaces as a write exception.
        this.path = file.toString() + "/VELBEMEX/TEXT/";
        // ディレクトリが存在するか検証します。
        File dir = new File(this.path);
        if (dir.exists() == false) 
        {
            dir.mkdirs();   // ディレクトリを作成します。
        }

        Date date = new Date();
        DateFormat df = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        String timestamp = df.format(date);
           
        // The name is the local time to the millisecond as 17 digits in yyyyMMddHHmmssSSS order,
        // followed by .txt.
        this.path = this.path + timestamp + ".txt";
    }
    

    /**
     * getText
     * @param  filePath 
     * @return  テキスト
     */
    public final String getText(String filePath)
    {
        String str;
        String ret = "";
        //ファイルパスがブランクの場合は何もせず、空文字を返す
        if (!filePath.equals(""))
        {
            try 
            {
                // FileReader decodes with the platform default charset.
                FileReader fr = new FileReader(filePath);
                BufferedReader br = new BufferedReader(fr);

                try
                {
                    while ((str = br.readLine()) != null) 
                    {
                        // Every line, the last one included, gets a newline, so a file holding
                        // "a\nb" loads as "a\nb\n".
                        ret = ret + str + "\n";
                    }
                }
                finally
                {
                    br.close();
                }
            }
            catch(Exception e) 
            {
                // 例外エラー
                LogWriter.d(TAG, e.toString());
                // finish() does not stop this method; it still returns what was read so far, and
                // onCreate carries on.
                finish();
            }
        }
        return ret;
    }
    

    /**
     * dataDelete
     */
    public final void dataDelete() 
    {
        // A memo that was never saved has no path and no row, so there is nothing to delete.
        if (!this.path.equals(""))
        {
            this.dataDAO.delete(this.rowID);
            InformationClipboard information = new InformationClipboard(this.mContext);
            information.deleteInformationAllExecute(this.path, this.rowID, "Textmemo");
        }
    }
    
    
    /**
     * changeTitle
     */
    public final void changeTitle() 
    {
        this.changeEt = new EditText(this.mContext);
        this.changeEt.setSingleLine();
        // The placeholder is not offered as editable text, so the box starts empty instead.
        if (this.title.equals(mContext.getResources().getString(R.string.newTitle)))
        {
            this.changeEt.setText("");
        }
        else
        {
            this.changeEt.setText(this.title);
        }
        
        new AlertDialog.Builder(this.mContext)
                        .setTitle(R.string.ChangeTitle)
                        .setView(this.changeEt)
                        .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() 
                        {
                            public void onClick(DialogInterface dialog,int which) 
                            {
                                // An entry for which DirectoryChecker.isBrank returns false brings
                                // up an error dialog, and the title is kept.
                                if (!DirectoryChecker.isBrank(changeEt.getText().toString()))
                                {
                                    new AlertDialog.Builder(mContext)
                                                    .setTitle(R.string.ChangeTitle)
                                                    .setMessage(R.string.ChangeTitleError)
                                                    .show();
                                }
                                else{
                                    // A title set here no longer equals the placeholder, so
                                    // getTextToTitle keeps it on the next save.
                                    TextMemoEditActivity.this.title = TextMemoEditActivity.this.changeEt.getText().toString();
                                    setTitle(title);
                                }
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .show();
    }

    
    /**
     * getRowIDDB
     * @return  rowID
     */
    public final int getRowIDDB() 
    {
        // The DAO returns the id as a string, looked up by path. Integer.parseInt throws
        // NumberFormatException if that string is not a decimal integer.
        return Integer.parseInt(this.dataDAO.getRowIdquery(this.path));
    }
    
    /**
     * onDestroy
     */
    @Override
    protected void onDestroy() 
    {
        super.onDestroy();
        // The isOpen check skips a database the delete action has already closed.
        if (this.db != null)
        {
            if (this.db.isOpen())
            {
                this.db.close();
                this.db = null;
            }
        }
    }
    


}
