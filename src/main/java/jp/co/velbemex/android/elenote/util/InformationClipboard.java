/*
 * Links items from other apps to a record of this app through the information table of this
 * package's calendar provider; a record is identified by an app name and a row id. It also keeps
 * one clipboard URI in the app preferences. newInformation shows a dialog listing the activities
 * that answer the content-get action, plus a past entry when the clipboard holds a URI. Choosing
 * an activity starts it for a result. Choosing the past entry checks that the clipboard target
 * still exists and is not yet linked, then inserts a row numbered after the record's last one. The
 * class is constructed directly with a Context, which every call uses.
 */
package jp.co.velbemex.android.elenote.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.co.velbemex.android.elenoteutils.R;

public class InformationClipboard extends Activity{

    private final Context mContext;
    /**
     * Request code passed to startActivityForResult when an item provider is launched from the
     * dialog.
     */
    private final int INTENT_INFORMATION = 3;
    /**
     * Filled by newInformation and read again by the dialog's click handler to map a chosen index
     * back to an activity.
     */
    private List<ResolveInfo> list = new ArrayList<ResolveInfo>();
    Uri mInfomationUri;

    public InformationClipboard(Context context){

        mContext = context;
        mInfomationUri = Uri.parse("content://" + EleNotePackageUtil.getPackageName(mContext) + ".calendar/information/");
    }
    
    /**
     * インフォメーションクリップボードのデータが存在するかをチェック
     * 
     * @return boolean
     */
    public final boolean isInformationClipboard() {

        boolean isClipbord = true;
        SharedPreferences settings = EleNotePackageUtil.getEleNotePreference(mContext);
        String value = settings.getString("information_clipboard", "");
        
        // Only an empty stored string counts as no clipboard data, and that includes the default
        // when the key was never set.
        if (value.equals("")) {
            isClipbord = false;
        }
        
        return isClipbord;

    }

    /**
     * インフォメーションクリップボードに登録されている情報をuriで取得
     * 
     * @return String uri
     */
    public final String getInformationUri() {
        SharedPreferences settings = EleNotePackageUtil.getEleNotePreference(mContext);
        return settings.getString("information_clipboard", "");
    }
    
    /**
     * インフォメーションクリップボードに登録されている情報をuriで取得しタイトル名を取得
     * 
     * @param String uri
     * @return String タイトル名
     */
    public final String getInformationTitle(String uri) {
        String retTitle = "";
        ContentResolver cr = mContext.getContentResolver();
        // Only the first row is read. No row, or a null cursor, leaves the title empty.
        Cursor cursor = cr.query(Uri.parse(uri), null, null, null, null);
        if (cursor != null) {        
            if(cursor.moveToNext()) {
                retTitle = cursor.getString(cursor.getColumnIndex("titlename"));
            } else {
                retTitle = "";
            }
            
            cursor.close();
        }
        
        LogWriter.d("InformationClipboard", "retTitle--->" + retTitle);
        return retTitle;
    }

    /**
     * インフォメーションクリップボードテーブルに情報を登録
     * 
     * @param String name 保存するアプリの名前
     * @param int rowID DBのROWID
     * @param String uri Uri文字列
     */
    public final void insertInformationData(String name, int rowID, String uri) {
        int id = 0;
        
        //同じアプリ・ROWIDの最後の並び順を取得
        ContentResolver cr = mContext.getContentResolver();
        // rowID is written into the clause, while name is bound through the selection argument.
        String where = "_myName=? AND " 
                        + "_myRowId=" + rowID;
        String sort = "_orderNo";
        
        Cursor cursor = cr.query(mInfomationUri, null, where, new String[] { name }, sort);
        if(cursor != null) {
            
            
            // With rows sorted by _orderNo, the last row carries the highest number. For existing
            // numbers 1, 2 and 5 the new row gets 6, and with no row it gets 1.
            if(cursor.moveToLast()) {
                id = cursor.getInt(cursor.getColumnIndex("_orderNo"));
            }
            cursor.close();
        }

        id++;
        ContentValues values = new ContentValues();
        values.put("_myName", name);
        values.put("_myRowId", rowID);
        values.put("_targetUri", uri);
        // The icon URI is stored as the same string as the target URI.
        values.put("_iconUri", uri);
        values.put("_orderNo", id);

        cr.insert(mInfomationUri, values);
        
    }
    /**
     * インフォメーションクリップボードに情報のuriを登録
     * 
     * @param String uri
     */
    public final void setInformationUri(String uri) {
        SharedPreferences settings = EleNotePackageUtil.getEleNotePreference(mContext);
        SharedPreferences.Editor edit = settings.edit();
        edit.putString("information_clipboard", uri);
        // commit writes the preference synchronously before returning.
        edit.commit();
    }   
    
    
    /**
     * インフォメーションMENU表示
     * 
     * @param String myName 保存するアプリの名前
     * @param int myRowId DBのROWID
     */
    public final void newInformation(final String myName, final int myRowId) {
        PackageManager manage = mContext.getPackageManager();
        
        Intent intent = new Intent();
        intent.setAction(EleNotePackageUtil.getContentGetIntentAction(mContext));
        
        // Only activities whose intent filter accepts both this MIME type and the content-get
        // action are listed.
        intent.setType("jp.co.velbemex.android.contents.cursor.item/*");
        
        list = manage.queryIntentActivities(intent, PackageManager.GET_ACTIVITIES);

        String [] items;
        //クリップボードにデータがある時は、過去・・・を出す。
        int count = list.size();
        
        // Without clipboard data the list holds only the activity labels. Otherwise one more slot,
        // at index count, holds the past entry.
        if(!isInformationClipboard()) {
            items = new String[list.size()];
            //インテントが取得できた順
            for(int i=0;i<count;i++) {
                items[i] = list.get(i).loadLabel(manage).toString();
            }
        } else {
            items = new String[count+1];
            //インテントが取得できた順
            for(int i=0;i<count;i++) {
                items[i] = list.get(i).loadLabel(manage).toString();
            }
            items[count] = mContext.getResources().getString(R.string.ContextMenuPast);
        }

        new AlertDialog.Builder(mContext).setTitle(R.string.INFORMATION)
            .setItems(items,
                new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        final int which) {
                        
                        // Any index at or past the activity count is the past entry, since it is
                        // the only item appended after them.
                        if (which >= list.size()) {
                            //一番下にある過去・・・を選択した時
                            String uri = getInformationUri();
                            if (!uri.equals("")) {
                                // The clipboard URI is linked only when it still resolves to a row
                                // with a titlename column and is not yet linked to this record. A
                                // missing target shows an error toast instead.
                                if (isExistData(uri)) {
                                    if (isInformationData(uri,myRowId,myName)) {
                                        insertInformationData(myName, myRowId, uri);
                                    }
                                } else {
                                    Toast.makeText(mContext, mContext.getResources().getString(R.string.pastErrorMessage), Toast.LENGTH_SHORT).show();
                                }
                            }
                        } else {
                            String classPackage = list.get(which).activityInfo.packageName;  
                            String activityClass = list.get(which).activityInfo.name;
                            // infoSize tells the launched activity how many items are already
                            // linked to this record. mContext must be an Activity for the cast
                            // below.
                            intent.putExtra("infoSize", getInformationCnt(myName,myRowId));
                            intent.setClassName(classPackage, activityClass);
                            ((Activity)mContext).startActivityForResult(intent, INTENT_INFORMATION);                            
                        }
                    }
               }).show();
    }

    /**
     * 情報渡し選択画面の項目数を取得
     * 
     * @param String key 保存するアプリの名前
     * @param int id DBのROWID
     * 
     * @return int 選択項目の数
     */
    
    public final int getInformationCnt(String key,int id) {
        int retCnt = 0;
        String where = "_myName=? AND " + "_myRowId=" + id;
        ContentResolver cr = mContext.getContentResolver();
        Cursor cursor = cr.query(mInfomationUri, null, where, new String[] { key }, null);
        
        if (cursor != null) {
            // The count is the number of rows linked to this app name and row id. A null cursor
            // gives 0.
            retCnt = cursor.getCount();
            cursor.close();
        }
        
        return retCnt;
    }
    
    /**
     * インフォメーションクリップボードに登録されている情報が未登録のものか判断
     * 
     * @param String uri
     * @param int id DBのROWID
     * @param String key 保存するアプリの名前
     * 
     * @retuen boolean true : 違う情報, false : 同じ情報
     */
    public final boolean isInformationData(String uri, int id, String key) {

        String where = "_myName=? AND " 
                        + "_targetUri=? AND " + "_myRowId=" + id;
        ContentResolver cr = mContext.getContentResolver();
        Cursor cursor = cr.query(mInfomationUri, null, where, new String[] { key, uri }, null);
        
        if (cursor != null) {
            // Any matching row means the URI is already linked, which gives false. No row, or a
            // null cursor, gives true.
            if (cursor.getCount() >= 1) {
                //登録済みのデータ
                cursor.close();
                return false;
            }
            cursor.close();
        }
        
        return true;
    }
    
    /**
     * ファイルと情報クリップボードの登録を削除
     * 
     * @param     String filePath 移動先の画像の保存先
     * @param     int id DBのROWID
     * @param     String アプリの名前
     */
    public final void deleteInformationAllExecute(String filePath, int id, String myName) {
        File f = new File(filePath);
        // The toast is shown only when the file is already absent. The table rows are deleted in
        // both cases.
        if (f.exists()) {
            f.delete();
        } else {
            Toast.makeText(mContext, R.string.DeleteOkMessage, Toast.LENGTH_SHORT).show();
        }
        
        //情報クリップボードから削除
        ContentResolver cr = mContext.getContentResolver();
        // Removes every row linked to this row id and app name, not only one item.
        String where = "_myRowId=" + id + " AND " + "_myName=?";
        cr.delete(mInfomationUri, where, new String[] { myName });
    }

    /**
     * uriの情報が存在するかを確認
     * 
     * @param String uri
     * @return boolean
     */
    public final boolean isExistData(String uri) {
        boolean isExist = false;
        ContentResolver cr = mContext.getContentResolver();
        Cursor cursor = cr.query(Uri.parse(uri), null, null, null, null);
        
        if (cursor != null) {
            if (cursor.moveToNext()) {
                // The URI must return at least one row and have a titlename column, because
                // getInformationTitle reads that column.
                if (cursor.getColumnIndex("titlename") != -1) {
                    isExist = true;
                }
            }
            
            cursor.close();

        }
        
        LogWriter.d("InformationClipboard", "ret isExist--->" + isExist + " uri=" + uri);
        
        return isExist;
    }
}
