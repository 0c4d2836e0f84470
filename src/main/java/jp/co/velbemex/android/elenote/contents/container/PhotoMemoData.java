/*
 * One photo memo in a list, holding a title and an image file path. setView shows a thumbnail
 * found under the external storage Thumbnails folder, the title, and the image file's
 * last-modified time.
 */
package jp.co.velbemex.android.elenote.contents.container;

import android.net.Uri;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;

import jp.co.velbemex.android.elenote.R;
import jp.co.velbemex.android.elenote.container.ListData;
import jp.co.velbemex.android.elenote.contents.PhotoMemoActivity;
import jp.co.velbemex.android.elenote.util.LayoutParams;

/**
 * データ型
 * リスト型クラス
 */
public class PhotoMemoData extends ListData {
	private static final String DATAFORMAT = "yyyy/MM/dd HH:mm";
	/**
	 * Marker used to cut the file part off the stored path when building the thumbnail path.
	 */
	private static final String TRIMMING = "/PHOTO/";
	private static final String TAG = PhotoMemoActivity.class.getSimpleName();
	/**
	 * Computed once when the class loads, from the external storage directory at that moment.
	 */
	private static final String THUMBNAIL = getSdCardPath()+"/VELBEMEX/PHOTO/Thumbnails/";
	private	String title;
	private String path;

	public final void setTitle(String title){
		this.title = title;
	 }
	public final void setRowID(String rowid){
		this.setRowid(Integer.parseInt(rowid));
	}
	public final void setPath(String path){
		this.path = path;
	 }
	
	public final String getTitle(){
		return this.title;
	 }	
	public final String getRowID(){
		return Integer.toString(this.getRowid());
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
		LinearLayout subView = (LinearLayout)view.findViewById(R.id.photo_subLayout);

		if(subView == null){
			subView = (LinearLayout)inflater.inflate(R.layout.photo_memo_item, null);

			// レイアウトを設定
			view.addView(subView,LayoutParams.F_W_PARAMS);
		}

		// imageViewを設定
		ImageView imageView = (ImageView)view.findViewById(R.id.ImageView);
		String trimmingPath = this.getPath();
		String prot = "";
		// Copies everything from 6 characters past "/PHOTO/" onward, which keeps its last slash.
		// For example ".../VELBEMEX/PHOTO/a.jpg" gives "/a.jpg". With no match, indexOf gives -1 and
		// copying starts at index 5.
		for(int j = trimmingPath.indexOf(TRIMMING)+6; j < trimmingPath.length(); j++){
			prot+=trimmingPath.charAt(j);
		}
		// The copied tail is appended to the thumbnail folder, so ".../VELBEMEX/PHOTO/a.jpg" is
		// looked up as THUMBNAIL followed by "/a.jpg".
		String thumbnailPath = THUMBNAIL+prot;
		imageView.setImageURI(Uri.parse(thumbnailPath));

		//ファイル名を設定
		TextView titleText = (TextView)subView.findViewById(R.id.ImageTitle);
		titleText.setText(this.getTitle());

		// 保存日時
		File file = new File(this.getPath());
		// File.lastModified returns 0 when the file is missing, so such a row shows the epoch
		// start.
		long date = file.lastModified();
		Date dayTime = new Date(date);

		DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);

      		TextView dayTitle2 = (TextView)subView.findViewById(R.id.ImageDay);
      		dayTitle2.setText(df.format(dayTime));

	}
	
	/**
	 * SDカードのパスを取得する。
	 * @return SDカードのパス
	 */
	public static String getSdCardPath(){

		// Returns the external storage root as a plain path string, with no trailing slash added.
		File file = Environment.getExternalStorageDirectory();
		return file.toString();

	}
}
