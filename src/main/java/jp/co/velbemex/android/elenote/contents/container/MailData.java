/*
 * One mail entry in a list, holding subject, date and message as strings; setView shows the
 * subject and the date in the current locale's format.
 */
package jp.co.velbemex.android.elenote.contents.container;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;

import jp.co.velbemex.android.elenote.R;
import jp.co.velbemex.android.elenote.container.ListData;
import jp.co.velbemex.android.elenote.util.LayoutParams;

/**
 * データ型
 * リスト型クラス
 */
public class MailData extends ListData {

	/** デバックタグ */
	private static final String TAG = MailData.class.getSimpleName();
	/** Subject */
	private String subject;
	/** Date */
	private String date;
	/** Message */
	private String message;
	
	/**
	 * The id must be a decimal integer string, or Integer.parseInt throws NumberFormatException.
	 */
	public final void setRowID(String rowid){
		this.setRowid(Integer.parseInt(rowid));
	}
	public final void setSubject(String subject){
		this.subject = subject;
	}
	public final void setDate(String date){
		this.date = date;
	}
	public final void setMessage(String message){
		this.message = message;
	}
	
	/**
	 * Returns the stored int as a decimal string, so "42" set here comes back as "42".
	 */
	public final String getRowID(){
		return Integer.toString(this.getRowid());
	}
	
	public final String getSubject(){
		return this.subject;
	}
	public final String getDate(){
		return this.date;
	}
	public final String getMessage(){
		return this.message;
	}

	@Override
	public final void setView(LayoutInflater inflater,ViewGroup view){
		LinearLayout subView = (LinearLayout)view.findViewById(R.id.subLayout);

		if(subView == null){
			subView = (LinearLayout)inflater.inflate(R.layout.mail_item, null);

			// レイアウトを設定
			view.addView(subView,LayoutParams.F_W_PARAMS);
		}

		// 件名文字列を設定
		TextView titleText = (TextView)subView.findViewById(R.id.Subject);
		titleText.setText(this.getSubject());
		
		// 受信日時を設定
		TextView dateText = (TextView)subView.findViewById(R.id.Date);

		// MEDIUM date style with SHORT time style, both in the default locale.
		DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);

		// The date string must hold epoch milliseconds in decimal, since Long.parseLong throws on
		// null or any other text.
		Date dateMs = new Date(Long.parseLong(this.getDate()));
		String formatDate = df.format(dateMs);

		dateText.setText(formatDate);
	}
}
