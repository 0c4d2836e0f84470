/*
 * Binds one voice memo's title, recorded length and file path to a list row. setView reuses an
 * existing subLayout child of the row when there is one, and inflates voice_memo_item only the
 * first time. It then fills in the title, the duration and the file's last-modified time.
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
 * ボイスメモデータを扱う
 *
 */
public class VoiceMemoData extends ListData {
	private String title;	//タイトル
	private String path;	//データのパス
	private String time;	//録音時間

	public VoiceMemoData() {
	}

	public final void setTitle(String setTitle) {
		this.title = setTitle;
	}
	
	public final void setPath(String setPath) {
		this.path = setPath;
	}

	public final void setTime(String setTime){
		this.time = setTime;
	}

	public final String getTitle() {
		return title;
	}
	
	public final String getPath() {
		return path;
	}

	public final String getTime() {
		return time;
	}

	@Override
	public final void setView( LayoutInflater inflater, ViewGroup view )
	{
		LinearLayout subView = (LinearLayout)view.findViewById(R.id.subLayout);	

		// Inflating only when the sub layout is missing stops repeated binds of a reused row from
		// adding a second copy.
		if( subView == null ){
			subView = (LinearLayout)
				inflater.inflate(R.layout.voice_memo_item, null);
			view.addView( subView, LayoutParams.F_W_PARAMS );				
		}

		// 作成したビューを編集する
		TextView titleText = (TextView)subView.findViewById(R.id.TitleText);
		titleText.setText( getTitle() );
		TextView timeText = (TextView)subView.findViewById(R.id.Duration);
		timeText.setText( getTime() );

		// ファイルの更新日時を表示する
		File file = new File(getPath());
		long lastModifytime = file.lastModified();
		Date date = new Date( lastModifytime );
		// Uses a MEDIUM date with a SHORT time in the device's default locale.
		DateFormat format = DateFormat.getDateTimeInstance( DateFormat.MEDIUM,
															DateFormat.SHORT );
		TextView dayTitle2 = (TextView)subView.findViewById(R.id.DateText);
		dayTitle2.setText(format.format(date));
	}
}
