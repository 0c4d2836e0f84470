/*
 * Reads and writes the stamp catalogue table (stamp_settings) and the per-date placements table
 * (stamp_calendar_settings) through CustomDBHelper. Each public method opens its own writable
 * database from a new helper and closes it before returning, so no connection is held between
 * calls and methods can call one another, as applySeal does with getSealIdByDate and updateDate.
 * Stamps are removed in two steps: markDelete sets deleted=1, which hides a stamp from
 * getStampList, and cleanMarkedStamp later drops the row and its image files once no date still
 * uses it.
 */
package jp.co.velbemex.android.elenote.calendarview.custom.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import jp.co.velbemex.android.elenote.calendarview.custom.container.StampData;
import jp.co.velbemex.android.elenote.util.LogWriter;

/**
 * スタンプ設定のDBデータアクセスクラス
 * 
 *
 */
public class StampSettingDAO {
	
	/**
	 * Context handed to each new CustomDBHelper and, in cleanMarkedStamp, used to find the app's
	 * files folder.
	 */
	Context mContext;
	
	public StampSettingDAO (Context context){
		
		mContext = context;
		
	}
	
	/**
	 * スタンプの一覧をDBから取得する
	 * @return　取得したスタンプの一覧データをarraylist形式で返す
	 */
	public ArrayList<StampData> getStampList (){
		
		// DBから呼び出したデータを格納するArrayListデータ
		ArrayList<StampData> stampDatas = new ArrayList<StampData>();
		// One new StampData is built per row; rows arrive newest first because of the create_date
		// desc order.
		StampData stampData;

		// DBから呼び出したデータを格納するCursorデータ
		Cursor cursor = null;
		// DBヘルパー
		CustomDBHelper helper = new CustomDBHelper(mContext);
		// DB書き込み可能状態で取得
		SQLiteDatabase db = helper.getWritableDatabase();
		
		// DBからデータを取得する (削除フラグは抽出しない）
		cursor = db.query("stamp_settings", null, "deleted = 0", null, null, null, "create_date desc");
		if(cursor != null){
			
			while (cursor.moveToNext()){
				stampData = new StampData ();
				stampData.setBaseUri(cursor.getString(cursor.getColumnIndex("stamp_base_uri")));
				stampData.setDataUri(cursor.getString(cursor.getColumnIndex("stamp_uri")));
				stampData.setCreateDate(cursor.getLong(cursor.getColumnIndex("create_date")));
				stampData.setUpdateDate(cursor.getLong(cursor.getColumnIndex("update_date")));
				stampData.setId(cursor.getLong(cursor.getColumnIndex("_id")));
				stampDatas.add(stampData);
				
			}
			cursor.close();
		}
		db.close();
		return stampDatas;
		
	}
	
	/**
	 * 日付を元にスタンプのIDを取得する
	 * @param selectDate 指定された日付
	 * @return　スタンプのID (- 0の場合は取得できない)
	 */
	public long getSealIdByDate (long selectDate){
		
		// 0 doubles as "no placement" because applySeal compares against it; the value returned is
		// the placement row's own _id, not the stamp_id it points to.
		long sealId=0;
		
		// DBから呼び出したデータを格納するCursorデータ
		Cursor cursor = null;
		
		// DBヘルパー
		CustomDBHelper helper = new CustomDBHelper(mContext);
		// DB書き込み可能状態で取得
		SQLiteDatabase db = helper.getWritableDatabase();
		
		
		cursor = db.query("stamp_calendar_settings", null, "selected_date="+selectDate, null, null, null, null);
		if ( cursor!=null ){
			
			// Only the first matching row is read; other rows with the same date are ignored.
			if (cursor.moveToNext()){
				sealId = cursor.getLong(cursor.getColumnIndex("_id"));
				
			}
			cursor.close();
		}
		db.close();
		return sealId;
		
	}

    /**
     * 日付を元にスタンプのiconUriを取得する
     * @param selectDate 指定された日付
     * @return　スタンプのUri (取得できない場合はnull)
     */
    public String getSealUriByDate (long selectDate){

        // Resolved in two lookups on the same database: the date's placement gives stamp_id, then
        // stamp_settings gives that stamp's stamp_uri. Null results when either lookup finds no
        // row; the deleted flag is not checked, so a stamp marked for deletion still resolves
        // until cleanMarkedStamp removes it.
        String uri = null;

        // DBから呼び出したデータを格納するCursorデータ
        Cursor cursor = null;

        // DBヘルパー
        CustomDBHelper helper = new CustomDBHelper(mContext);
        // DB書き込み可能状態で取得
        SQLiteDatabase db = helper.getWritableDatabase();


        cursor = db.query("stamp_calendar_settings", null, "selected_date="+selectDate, null, null, null, null);
        if ( cursor!=null ){

            if (cursor.moveToNext()){
                long stampId = cursor.getLong(cursor.getColumnIndex("stamp_id"));
                Cursor stamp_cursor = db.query("stamp_settings", null, "_id="+stampId, null, null, null, null);
                if ( stamp_cursor!=null ){

                    if (stamp_cursor.moveToNext()){
                        uri = stamp_cursor.getString(stamp_cursor.getColumnIndex("stamp_uri"));
                    }
                    stamp_cursor.close();

                }

            }
            cursor.close();
        }
        db.close();
        return uri;

    }
	
	/**
	 * 
	 * @param selectDate 日付を指定（削除する日付）
	 */
	public void deleteSeal (long selectDate){
		
		// DBヘルパー
		CustomDBHelper helper = new CustomDBHelper(mContext);
		// DB書き込み可能状態で取得
		SQLiteDatabase db = helper.getWritableDatabase();
		
		// Removes every calendar row for the date. The database is closed afterwards, as in the
		// other methods.
		db.delete("stamp_calendar_settings", "selected_date="+selectDate, null);
		db.close();
		
	}

	/**
	 * 指定した日付にスタンプをセットする
	 * (すでに同日にスタンプが設定されている場合は、そのスタンプを上書きし、
	 *  設定がない場合はスタンプ情報を追加する)
	 * @param selectDate 選択された日付
	 * @param stampId 選択されたスタンプのID
	 */
	public void applySeal (long selectDate,long stampId){
		
		// すでに当日にシールが貼られているかチェック
		long sealId = getSealIdByDate(selectDate);
		
		// DBヘルパー
		CustomDBHelper helper = new CustomDBHelper(mContext);
		// DB書き込み可能状態で取得
		SQLiteDatabase db = helper.getWritableDatabase();
		
		// カレンダーに設定を保存するためのまとめデータ
		ContentValues val = new ContentValues();
		// スタンプID
		val.put("stamp_id", stampId);
		// 適用日付
    	val.put("selected_date", selectDate);
		
		// getSealIdByDate ran and closed its own database before this one was opened. Example: the
		// first call for a date inserts a row; a later call with another stamp id updates every
		// row of that date to the new stamp_id.
		if(sealId==0){
			// 選択された日付に何もシールがなかった場合、新規追加
	    	// DBに保存
	    	db.insert("stamp_calendar_settings",null,val);
		}else{
			// 既に選択された日付にシールがあった場合は上書き
			db.update("stamp_calendar_settings", val, "selected_date="+selectDate, null);
		}
		// Closed before updateDate opens its own connection, so the stamp's update_date is touched
		// after the placement is written, for both insert and update.
		db.close();
		// スタンプの更新時間を更新
		updateDate(stampId);
	}
	
	/**
	 * スタンプを「削除用」にマークする
	 * @param id
	 */
	public void markDelete (long id){
		// DBヘルパー
		CustomDBHelper helper = new CustomDBHelper(mContext);
		// DB書き込み可能状態で取得
		SQLiteDatabase db = helper.getWritableDatabase();
		
		ContentValues val = new ContentValues();
		// Soft delete: the row and its files remain until cleanMarkedStamp finds no placement
		// using this id.
		val.put("deleted", 1);
		db.update("stamp_settings", val, "_id="+id, null);
		db.close();
	}
	
	/**
	 * 削除用にマークされたスタンプを、カレンダーのスタンプ貼り付け情報から削除する
	 * すべてのデータが削除された後にスタンプデータを完全削除する
	 */
	public void cleanMarkedStamp (){
		// DBヘルパー
		CustomDBHelper helper = new CustomDBHelper(mContext);
		// DB書き込み可能状態で取得
		SQLiteDatabase db = helper.getWritableDatabase();
		// DBから削除対象のスタンプ情報を抽出
		Cursor stamp_cursor = db.query("stamp_settings", null, "deleted=1", null, null, null, null);
		if ( stamp_cursor!=null ){

            // 削除対象のスタンプでループ
			while (stamp_cursor.moveToNext()){
				long stampId = stamp_cursor.getLong(stamp_cursor.getColumnIndex("_id"));
				String fileUri = stamp_cursor.getString(stamp_cursor.getColumnIndex("stamp_uri"));
				// カレンダーにまだ貼られているかどうか確認
				Cursor seal_cursor = db.query("stamp_calendar_settings", null, "stamp_id="+stampId, null, null, null, null);
				// A null cursor leaves cnt at 0, which is handled the same as no placements.
				int cnt = 0;
				if(seal_cursor != null){
					cnt = seal_cursor.getCount();
					seal_cursor.close();
				}
				// Stamps still placed on some date keep deleted=1 and are checked again on the
				// next call.
				if(cnt == 0){
					// 使用数0なら消す。
					Uri stamp_uri = Uri.parse(fileUri);
					// Only the path part of the stored stamp_uri is used, so the file is looked up
					// on local storage.
					File stamp_file = new File(stamp_uri.getPath());

					LogWriter.d("StampSettingDAO", "cleanMarkedStamp file="+stamp_file);
					stamp_file.delete();
                    // The thumbnail is expected beside the stamp image as "thumb_" plus its name,
                    // e.g. dir/a.png gives dir/thumb_a.png.
                    File thumbnail_file = new File(stamp_file.getParent() + "/thumb_" + stamp_file.getName());
                    thumbnail_file.delete();

                    // スタンプ情報を削除
					db.delete("stamp_settings", "_id="+stampId, null);
				}
			}
			stamp_cursor.close();
		}//if null
		db.close();
		
		// Lists what remains in the files/stamp folder for the debug log only; nothing is changed
		// here.
		File stampFile = new File(mContext.getFilesDir() + "/stamp/");
		LogWriter.d("StampSettingDAO", "cleanMarkedStamp end files="+Arrays.toString(stampFile.listFiles()));
		
	}
	
	/**
	 * 新しいスタンプ情報を追加する
	 * @param baseUri
	 * @param uri
	 */
	public void insert (String baseUri,String uri){
		// DBヘルパー
		CustomDBHelper helper = new CustomDBHelper(mContext);
		// DB書き込み可能状態で取得
		SQLiteDatabase db = helper.getWritableDatabase();
		
		ContentValues val = new ContentValues();
		val.put("stamp_base_uri", baseUri);
		val.put("stamp_uri", uri);
		// Only create_date is set; update_date is first written when the stamp is applied to a
		// date, through updateDate.
		val.put("create_date", System.currentTimeMillis());
		db.insert("stamp_settings", null, val);
		
		db.close();
		
	}
	
	/**
	 * スタンプの更新日を更新する
	 * @param id
	 */
	public void updateDate (long id){
		// DBヘルパー
		CustomDBHelper helper = new CustomDBHelper(mContext);
		// DB書き込み可能状態で取得
		SQLiteDatabase db = helper.getWritableDatabase();
		
		ContentValues val = new ContentValues();
		val.put("update_date", System.currentTimeMillis());
		db.update("stamp_settings", val, "_id="+id, null);
		db.close();
		
	}

}
