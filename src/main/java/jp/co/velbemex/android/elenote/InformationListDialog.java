/*
 * Shows the information entries attached to one event, named by the myName and myRowId intent
 * extras, and lets the user reorder them by drag and drop or delete them. Rows of the Information
 * table for that event are read in _orderNo order and inflated into infoMainLayout. Each row's
 * target URI, id and sequence number go into parallel lists kept in the same order as the views. A
 * DragDropListView receives the layout and lists and handles touches and scrolling. The result
 * first asks the caller to update this event. Entries changed in a child screen are added to it
 * before the list is reloaded.
 */
package jp.co.velbemex.android.elenote;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import jp.co.velbemex.android.elenote.calendar.database.InformationDAO;
import jp.co.velbemex.android.elenote.calendar.database.MainDBHelper;
import jp.co.velbemex.android.elenote.calendar.view.DragDropListView;
import jp.co.velbemex.android.elenote.util.EleNotePackageUtil;
import jp.co.velbemex.android.elenote.util.InformationClipboard;
import jp.co.velbemex.android.elenote.util.LogWriter;
import jp.co.velbemex.android.elenote.util.ResultValueManager;

public class InformationListDialog extends Activity implements View.OnClickListener {
	private static final String TAG = InformationListDialog.class.getSimpleName();
	private LinearLayout infoMainLayout;
	private int infoAddCnt;

	/**
	 * Sequence numbers of the rows in display order, taken from infoAddCnt.
	 */
	private final List<Integer> infoAddNo = new ArrayList<Integer>();

	/**
	 * Target URI of each row; index i matches the i-th child of infoMainLayout.
	 */
	private final List<String> jumpUriList = new ArrayList<String>();

	private LayoutInflater inflater;

	/**
	 * Database _id of each row, in the same order as jumpUriList.
	 */
	private final List<Integer> informationIdList = new ArrayList<Integer>();

	private final List<Integer> informationDeleteIdList = new ArrayList<Integer>();
	private DragDropListView dragDrop;
	private Intent my_intent;
	private Context context;
	private ScrollView scroll;

	private SQLiteDatabase db;
	private Cursor cursor;

	private final ResultValueManager retValueManager = new ResultValueManager();

	private String myName = "";
	private int myRowId = 0;
	private boolean isContents;
	private String save_place = "";
	private String[] resultIds;
	private String[] resultMethods;
	private boolean[] retIsTodo;
	/**
	 * Changed URIs and titles collected from every child result while this activity lives, so each
	 * new result also carries all earlier changes.
	 */
	private final List<String> retUri = new ArrayList<String>();
	private final List<String> retTitle = new ArrayList<String>();

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.infoAddCnt = 0;
		this.setContentView(R.layout.infomation_dialog);
		this.infoMainLayout = (LinearLayout)this.findViewById(R.id.AddInfoList);

		this.dragDrop = new DragDropListView(this);
		this.scroll = (ScrollView)this.findViewById(R.id.ScrollView01);
		this.scroll.setOnTouchListener(this.dragDrop);

		// Defaults to google when unset, and decides what an empty myName is replaced with.
		this.save_place = EleNotePackageUtil.getEleNotePreference(this).getString("save_location", "google");

		this.dragDrop.setSave_place(this.save_place);
		this.dragDrop.setScroll(this.scroll);
		this.dragDrop.setPlanViewFlg(true);

		this.my_intent = this.getIntent();
		this.context = this;
		this.inflater = LayoutInflater.from(this.context);
		String retMethod[];
		String retEventId[];
		boolean retIsTodo[];

		if (this.my_intent != null) {
			this.myName = this.my_intent.getStringExtra("myName");
			// Falls back to -1 when the extra is missing.
			this.myRowId = this.my_intent.getIntExtra("myRowId",-1);
			this.dragDrop.setEvent_id(this.myRowId);
			this.dragDrop.setSave_name(this.myName);
			this.isContents = this.my_intent.getBooleanExtra("isContents",false);
			this.setInformationData();
		}
		LogWriter.d(TAG, "retEventId----->"+this.myRowId);
		retMethod = new String[]{"update"};
		retEventId = new String[]{Integer.toString(this.myRowId)};
		retIsTodo = new boolean[]{this.myName.equals("todo")};

		final Intent intent = new Intent();
		intent.putExtra("method", retMethod);
		intent.putExtra("eventID", retEventId);
		intent.putExtra("isTodo", retIsTodo);
		this.resultIds = retEventId;
		this.resultMethods = retMethod;
		this.retIsTodo = retIsTodo;
		// Set at once, so the caller gets an update result for this event even if nothing is
		// changed.
		this.setResult(Activity.RESULT_OK, intent);
	}
	/**
	 * @category this.myName && this.myRowIdで、対象のイベントが特定出来る
	 */
	public void setInformationData() {
		final MainDBHelper dbHelper = new MainDBHelper(this.context);
		this.db = dbHelper.getWritableDatabase();
		final InformationDAO infoDAO = new InformationDAO(this.db);
		// An empty name becomes CalendarGoogle when the save location is google, and Calendar for
		// any other location.
		if (this.myName.equals("")) {
			if (this.save_place.equals("google")) {
				this.myName = "CalendarGoogle";
			} else {
				this.myName = "Calendar";
			}
		}
		final String[] projection = new String[]{"_id","_myName","_myRowId",
			"_targetUri","_iconUri",
			"_orderNo"
		};

		// myRowId is an int, so concatenating it adds only digits to the where clause; the name is
		// passed as a bound argument.
		this.cursor = infoDAO.query("Information", projection,
				"_myRowId="+this.myRowId+ " AND "+
			  "_myName=?"
			, new String[]{this.myName}, null, null, "_orderNo");

		if(this.cursor != null){
			while (this.cursor.moveToNext()) {
				final String _id = this.cursor.getString(this.cursor.getColumnIndex("_id"));
				final String _targetUri = this.cursor.getString(this.cursor.getColumnIndex("_targetUri"));
				final String _iconUri = this.cursor.getString(this.cursor.getColumnIndex("_iconUri"));

				InformationClipboard information;
				information = new InformationClipboard(this.context);

				String _title;
				_title = information.getInformationTitle(_targetUri);
				// An entry whose target data no longer exists is shown with the informationNoTitle
				// string instead of its title.
				if (!information.isExistData(_targetUri)) {
					_title = this.context.getResources().getString(
							R.string.informationNoTitle);
				}
				this.addInformationData(_iconUri, _title, _targetUri, _id);
			}
			// The layout and lists are handed over after the loop, so dragDrop sees every loaded
			// row.
			this.dragDrop.setInfoLayoutMain(this.infoMainLayout);
			this.dragDrop.setInfoNo(this.infoAddNo);
			this.dragDrop.setJumpUriList(this.jumpUriList);
			this.dragDrop.setInformationIdList(this.informationIdList);
			this.dragDrop.setInformationDeleteIdList(this.informationDeleteIdList);
			this.dragDrop.infoAddButtonVisible();

			this.cursor.close();
			this.db.close();
		}
	}

	/*
	 * 他のアプリの終了コールバック
	 */
	@Override
	protected final void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only request code 4 is handled; other results are ignored.
		switch (requestCode) {
		case 4://情報の変更・追加
			// Accumulation example: a first return with one URI and a second with two give a
			// result with three URIs and three titles. retChangeTitle must be at least as long as
			// retChangeUri.
			if (data != null && data.getStringArrayExtra("retChangeUri")!=null) {
				String retChangeUri[] = data.getStringArrayExtra("retChangeUri");
				String retChangeTitle[] = data.getStringArrayExtra("retChangeTitle");
				int i=0;
				for(i=0;i<retChangeUri.length;i++){
					this.retUri.add(retChangeUri[i]);
					this.retTitle.add(retChangeTitle[i]);
				}
				retChangeUri=new String[this.retUri.size()];
				retChangeTitle=new String[this.retTitle.size()];
				for(i=0;i<this.retUri.size();i++){
					LogWriter.d(TAG, "retChangeUri--->"+retChangeUri[0]);
					retChangeUri[i]=this.retUri.get(i);
					retChangeTitle[i]=this.retTitle.get(i);
				}
				data.putExtra("retChangeUri", retChangeUri);
				data.putExtra("retChangeTitle", retChangeTitle);
				this.setResult(Activity.RESULT_OK, data);
			}

			//初期化して、再取得
			this.dragDrop.infoAllClear();
			this.setInformationData();

			// When the child also reports event changes, this event's update goes to
			// retValueManager first and the child's eventID, method and isTodo arrays after it.
			// The result intent is then filled from it together with all collected URIs and
			// titles.
			if(data != null && data.getBooleanArrayExtra("isTodo")!=null){
				String retMethod[] = new String[]{"update"};
				String retEventId[] = new String[]{Integer.toString(this.myRowId)};
				boolean retIsTodo[] = {false};
				this.retValueManager.setValues(retEventId, retMethod, retIsTodo);
				String eventId[] = data.getStringArrayExtra("eventID");
				String method[] = data.getStringArrayExtra("method");
				boolean isTodo[] = data.getBooleanArrayExtra("isTodo");
				this.retValueManager.setValues(eventId, method,isTodo);
				if (!this.retUri.isEmpty()) {
					data.putExtra("retChangeUri", this.retUri.toArray(new String[this.retUri.size()]));
					data.putExtra("retChangeTitle", this.retTitle.toArray(new String[this.retTitle.size()]));
				}
				this.retValueManager.setResultIntent(data);
				this.setResult(Activity.RESULT_OK, data);
			}
		}
	}

	public void addInformationData(final String iconUri,final String title,final String targetUri,
			final String infoId) {
		final ContentResolver cr = this.getContentResolver();
		// Each row is a new calendar_list_item; its drag handle, title and delete button get the
		// listeners set below.
		final LinearLayout mainView = (LinearLayout)this.inflater.inflate(R.layout.calendar_list_item, null);
		final LinearLayout infoLayout = (LinearLayout)mainView.findViewById(R.id.InfoLinear);
		final LinearLayout dragLayout = (LinearLayout)infoLayout.findViewById(R.id.infoDragIcon);
		dragLayout.setOnLongClickListener(this.dragDrop);

		final ImageView imageIcon = (ImageView)dragLayout.findViewById(R.id.infoImageView);
		// The image stays empty when the icon URI cannot be opened or decoded, because the loader
		// then returns null.
		imageIcon.setImageBitmap(loadBitmapFromContentUri(cr,
				Uri.parse(iconUri)));
		// The tag keeps the icon URI string with the view.
		imageIcon.setTag(iconUri);

		final TextView tvTitle = (TextView)infoLayout.findViewById(R.id.infoTextView);
		tvTitle.setOnClickListener(this.dragDrop);
		tvTitle.setOnLongClickListener(this.dragDrop);
		tvTitle.setOnTouchListener(this.dragDrop.getMyOnTouch());
		tvTitle.setText(title);

		final Button btDelete = (Button)infoLayout.findViewById(R.id.infoImageButton);
		btDelete.setOnClickListener(this);

		this.infoMainLayout.addView(mainView);
		this.jumpUriList.add(targetUri);
		// infoId must be a decimal integer string; it comes from the _id column.
		this.informationIdList.add(Integer.parseInt(infoId));
		// infoAddCnt is reset only in onCreate, so reloads after a child result keep counting
		// upward.
		this.infoAddNo.add(this.infoAddCnt);
		this.infoAddCnt++;

		mainView.setDrawingCacheEnabled(true);
	}

	/**
	 * 情報アイコンイメージ取得
	 * @param resolver
	 * @param uri
	 * @return 取得できなかった場合はnull
	 */
	public static Bitmap loadBitmapFromContentUri(final ContentResolver resolver, final Uri uri) {
		// Returns null when the stream cannot be opened or BitmapFactory cannot decode it; an
		// opened stream is closed, and errors on close are ignored.
		Bitmap result = null;
		InputStream input = null;
		try {
			input = resolver.openInputStream(uri);
			result = BitmapFactory.decodeStream(input);
		} catch (FileNotFoundException e) {
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
				}
			}
		}

		return result;
	}
	@Override
	public void onClick(final View v) {
		// Only the delete button is handled; clicks from other views fall through to the empty
		// default.
		switch (v.getId()) {
		case R.id.infoImageButton://削除ボタンのイベント
			this.infoDeleteExecute(v);
		default:
			break;
		}
	}
	/**
	 * 情報アイコン削除、ダイアログ表示
	 */
	public void infoDeleteExecute(final View view) {
		final AlertDialog.Builder infoEditDeleteAlert;
		infoEditDeleteAlert = new AlertDialog.Builder(this);
		// タイトルの設定
		infoEditDeleteAlert.setTitle(R.string.INFORMATION);
		// メッセージの設定
		infoEditDeleteAlert.setMessage(R.string.DeleteMessage);
		// YESボタンの設定
		infoEditDeleteAlert.setPositiveButton(R.string.yes,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog,
							final int whichButton) {
						// The button's grandparent must be the row view added to infoMainLayout,
						// so its index there is also its position in every parallel list.
						final int index = InformationListDialog.this.infoMainLayout.indexOfChild((View)view.getParent().getParent());
						//画面から削除する
						InformationListDialog.this.infoMainLayout.removeViewAt(index);

						InformationListDialog.this.infoMainLayout.invalidate();

						//DB再取得用のデータ削除
						InformationListDialog.this.infoAddNo.remove(index);
						// The int index selects List.remove(int), which returns the removed id
						// passed to deleteInformationData. All three lists therefore drop the same
						// position.
						InformationListDialog.this.jumpUriList.remove(index);

						//DBから削除する
						InformationListDialog.this.deleteInformationData(
							InformationListDialog.this.informationIdList.remove(index)
						);

						// Unlike setInformationData, an empty name is replaced here only for the
						// google and local save locations.
						if (InformationListDialog.this.myName.equals("")
								&& InformationListDialog.this.save_place.equals("google")) {
							InformationListDialog.this.myName = "CalendarGoogle";
						} else if (InformationListDialog.this.myName.equals("")
								&& InformationListDialog.this.save_place
										.equals("local")) {
							InformationListDialog.this.myName = "Calendar";
						}
						// Then dragDrop.insertInfoDB is called for this event and name, with
						// false.
						InformationListDialog.this.dragDrop.insertInfoDB(InformationListDialog.this.myRowId
								, InformationListDialog.this.myName,
								false);
						// In contents mode the event's remaining rows are counted, and the
						// activity closes once none remain, for example after deleting the only
						// entry.
						if(InformationListDialog.this.isContents){
							int retCnt=0;
							SQLiteDatabase db;
							InformationDAO infoDAO;
							final MainDBHelper dbHelper = new MainDBHelper(InformationListDialog.this.context);
							db = dbHelper.getWritableDatabase();
							infoDAO = new InformationDAO(db);
							final String where = "_myName=?"+" AND "+
									""+"_myRowId="+InformationListDialog.this.myRowId;
							final Cursor c =infoDAO.query("Information", null, where,
									new String[]{InformationListDialog.this.myName}, null, null, null);

							if(c !=null){
								retCnt = c.getCount();
								c.close();
							}
							db.close();
							if(retCnt <= 0){
								InformationListDialog.this.finish();
							}
						}
					}
				});
		// NOボタンの設定
		infoEditDeleteAlert.setNegativeButton(R.string.no, null);
		// 作成、表示
		infoEditDeleteAlert.show();
	}
	/**
	 * 情報アイコンデータ削除
	 */
	public final void deleteInformationData(final int id) {
		// Opens its own database handle, deletes the single row with this _id and closes the
		// handle; the caller keeps the on-screen lists in step.
		SQLiteDatabase db;
		InformationDAO infoDAO;
		final MainDBHelper dbHelper = new MainDBHelper(this);
		db = dbHelper.getWritableDatabase();
		infoDAO = new InformationDAO(db);
		infoDAO.delete("Information", "_id="+id, null);
		db.close();
	}
}
