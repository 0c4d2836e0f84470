/*
 * One text memo in a list, holding a title and a file path. setView shows the title and the file's
 * last-modified time, drawing a text_memo_item row once and reusing it on later calls.
 */
package jp.co.velbemex.android.elenote.contents.container;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;

import jp.co.velbemex.android.elenote.R;
import jp.co.velbemex.android.elenote.container.ListData;
import jp.co.velbemex.android.elenote.util.LayoutParams;

/**
 * データ型
 * リスト型クラス
 */
public class TextMemoData extends ListData {
	private	String title;
	private String path;

	public final void setTitle(String title){
		this.title = title;
	 }
	public final void setPath(String path){
		this.path = path;
	 }
	
	public final String getTitle(){
		return this.title;
	 }	
	public final String getPath(){
		return this.path;
	 }	

/**
 * ListViewに従う、リストを設定
 * @param inflater LayoutInflater
 * @param view ViewGroup
 */
	@Override
	public final void setView(LayoutInflater inflater,ViewGroup view){
		// Reuses a child with id subLayout when present, so repeated binding keeps a single row;
		// otherwise inflates text_memo_item and appends it at fill-width.
		LinearLayout subView = (LinearLayout)view.findViewById(R.id.subLayout);

		if(subView == null){
			subView = (LinearLayout)inflater.inflate(R.layout.text_memo_item, null);

			// レイアウトを設定
			view.addView(subView,LayoutParams.F_W_PARAMS);
		}


	      //ファイル名を設定
		TextView titleText = (TextView)subView.findViewById(R.id.TextView01);
		titleText.setText( this.getTitle() );

	      // 保存日時
		File file = new File(this.getPath());
		// File.lastModified returns 0 for a missing file, so such a memo shows the epoch start.
		long date = file.lastModified();
		Date dayTime = new Date(date);
		// MEDIUM date with SHORT time in the default locale.
		DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
      		TextView dayTitle2 = (TextView)subView.findViewById(R.id.TextView02);
      		dayTitle2.setText(df.format(dayTime));


	}
}
