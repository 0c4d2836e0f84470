/*
 * Drives a set of link rows inside a LinearLayout that the screen owns, together with the screen's
 * own list objects; the setters store references, so every change made here is seen by the screen.
 * Index i of each child row and of infoNo, jumpUriList and informationIdList describe the same
 * link, and moveRow, deleteRow and infoAllClear keep that alignment. dragIndex is shared by
 * onLongClick, which starts a drag, and the touch handlers, which move the row and end the drag.
 * Database writes go through insertInfoDB or deleteInformationData, each of which opens and closes
 * its own database.
 */
package jp.co.velbemex.android.elenote.calendar.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import java.util.List;

import jp.co.velbemex.android.elenote.R;
import jp.co.velbemex.android.elenote.calendar.database.InformationDAO;
import jp.co.velbemex.android.elenote.calendar.database.MainDBHelper;
import jp.co.velbemex.android.elenote.util.EleNotePackageUtil;
import jp.co.velbemex.android.elenote.util.LogWriter;
import jp.co.velbemex.android.elenote.util.ResultValueManager;

/**
 * 情報(Information)リンク行の操作.
 * It is not a View: it controls the rows (R.layout.calendar_list_item) that the screen adds to
 * infoLayoutMain, and the lists the screen keeps parallel to those rows (infoNo, jumpUriList,
 * informationIdList). Long-press on a row's drag icon or title drags the row; the lists move with
 * it. A title tap opens the linked item (request code 4), the add button starts a picker
 * (request code 1), the delete button removes the row. insertInfoDB writes the rows in screen
 * order to the Information table. With planViewFlg (screens without a save button) a reorder is
 * written at once.
 */
public class DragDropListView implements View.OnTouchListener, View.OnLongClickListener, View.OnClickListener {
	/**
	 * Log tag passed to LogWriter.
	 */
	private static final String TAG = DragDropListView.class.getSimpleName();

	/** 登録できる情報の最大数. */
	private static final int INFO_MAX = 20;
	/**
	 * Request codes for startActivityForResult; they reach a result only when mContext is an
	 * Activity.
	 */
	private static final int INTENT_ADD_INFORMATION = 1;
	private static final int INTENT_JUMP_INFORMATION = 4;
	/**
	 * MIME type with a wildcard subtype, used to find the apps that can supply an item.
	 */
	private static final String INFO_TYPE = "jp.co.velbemex.android.contents.cursor.item/*";
	/** ドラッグ中の自動スクロール量(px). */
	private static final int SCROLL_STEP = 10;

	/**
	 * Used for dialogs, the database helper and the package manager; results and setResult need it
	 * to be an Activity.
	 */
	private final Context mContext;

	private LinearLayout infoLayoutMain;
	private List<Integer> infoNo;
	/**
	 * Target URIs of the rows; its size is the row count used for the INFO_MAX limit and for
	 * database writes.
	 */
	private List<String> jumpUriList;
	/**
	 * Database _id of each row, where 0 marks a row not stored yet.
	 */
	private List<Integer> informationIdList;
	/**
	 * Ids queued for deletion when planViewFlg is false, so that the screen can delete them when
	 * it saves.
	 */
	private List<Integer> informationDeleteIdList;
	private ScrollView scroll;
	private Button infoAddButton;

	/**
	 * Empty by default, so getSaveName gives "Calendar" unless this is set to "google".
	 */
	private String save_place = "";
	private String save_name;
	private int event_id;
	/**
	 * True means deletes and reorders are written to the database at once instead of waiting for a
	 * save.
	 */
	private boolean planViewFlg;
	private String intentAction;
	private ResultValueManager retValueManager;
	private Intent retIntent;

	/** ドラッグ中の行 (-1: ドラッグしていない). */
	private int dragIndex = -1;
	/**
	 * Set once a drag has really moved a row; endDrag writes to the database only in that case.
	 */
	private boolean dragMoved;

	/**
	 * Installed on the long-pressed view, so the moves of the same gesture reach onDragTouch.
	 */
	private final View.OnTouchListener myOnTouch = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			return onDragTouch(event);
		}
	};

	public DragDropListView(Context context) {
		mContext = context;
	}

	public void setSave_place(String save_place) {
		this.save_place = save_place;
	}

	public void setSave_name(String save_name) {
		this.save_name = save_name;
	}

	public void setEvent_id(int event_id) {
		this.event_id = event_id;
	}

	public void setPlanViewFlg(boolean planViewFlg) {
		this.planViewFlg = planViewFlg;
	}

	public void setScroll(ScrollView scroll) {
		this.scroll = scroll;
	}

	public void setInfoAddButton(Button infoAddButton) {
		this.infoAddButton = infoAddButton;
		// Registers this object, so onClick can tell the add button apart from row views.
		if (infoAddButton != null) {
			infoAddButton.setOnClickListener(this);
		}
	}

	public void setIntentAction(String intentAction) {
		this.intentAction = intentAction;
	}

	public void setResultValuesmanager(ResultValueManager retValueManager) {
		this.retValueManager = retValueManager;
	}

	public void setRetIntent(Intent retIntent) {
		this.retIntent = retIntent;
	}

	public void setInfoLayoutMain(LinearLayout infoLayoutMain) {
		this.infoLayoutMain = infoLayoutMain;
	}

	public void setInfoNo(List<Integer> infoNo) {
		this.infoNo = infoNo;
	}

	public void setJumpUriList(List<String> jumpUriList) {
		this.jumpUriList = jumpUriList;
	}

	public void setInformationIdList(List<Integer> informationIdList) {
		this.informationIdList = informationIdList;
	}

	public void setInformationDeleteIdList(List<Integer> informationDeleteIdList) {
		this.informationDeleteIdList = informationDeleteIdList;
	}

	/** 行のタイトルに設定するタッチリスナ (ドラッグ中の移動を受け取る). */
	public View.OnTouchListener getMyOnTouch() {
		return myOnTouch;
	}

	/** 追加ボタンは最大数未満の時だけ表示. */
	public void infoAddButtonVisible() {
		if (infoAddButton == null) {
			return;
		}
		// A null list counts as empty, so the button stays visible.
		if (jumpUriList != null && jumpUriList.size() >= INFO_MAX) {
			infoAddButton.setVisibility(View.GONE);
		} else {
			infoAddButton.setVisibility(View.VISIBLE);
		}
	}

	/** 画面の行とリストを全て空にする. */
	public void infoAllClear() {
		// Reset first, so that a drag in progress no longer refers to rows that are about to be
		// removed.
		dragIndex = -1;
		if (infoLayoutMain != null) {
			infoLayoutMain.removeAllViews();
		}
		clearList(infoNo);
		clearList(jumpUriList);
		clearList(informationIdList);
		clearList(informationDeleteIdList);
		infoAddButtonVisible();
	}

	private static void clearList(List<?> list) {
		if (list != null) {
			list.clear();
		}
	}

	/**
	 * 画面の並び順で情報をDBに登録する.
	 * The Information rows of (myName, rowId) are replaced by the rows on screen, with _orderNo
	 * 1, 2, ... Rows of other ids are left alone, so a copied event keeps the original's rows.
	 *
	 * @param rowId 登録先のID
	 * @param myName 登録名 (Calendar, CalendarGoogle, todo, ...)
	 * @param isEdit true: 編集画面からの保存 (informationIdList keeps the ids the screen loaded);
	 *               false: informationIdList gets the new _id of each row
	 */
	public void insertInfoDB(int rowId, String myName, boolean isEdit) {
		// Without the URI list or a name, nothing is written and the stored rows stay unchanged.
		if (jumpUriList == null || myName == null) {
			return;
		}
		final MainDBHelper dbHelper = new MainDBHelper(mContext);
		final SQLiteDatabase db = dbHelper.getWritableDatabase();
		final InformationDAO infoDAO = new InformationDAO(db);
		try {
			// The delete and all inserts commit together; if any step throws, endTransaction runs
			// without setTransactionSuccessful and the old rows remain.
			db.beginTransaction();
			// rowId is written into the SQL text while myName is passed as a bound argument.
			infoDAO.delete("Information", "_myRowId=" + rowId + " AND _myName=?", new String[]{myName});
			for (int i = 0; i < jumpUriList.size(); i++) {
				final String targetUri = jumpUriList.get(i);
				final ContentValues values = new ContentValues();
				values.put("_myName", myName);
				values.put("_myRowId", rowId);
				values.put("_targetUri", targetUri);
				values.put("_iconUri", getIconUri(i, targetUri));
				// Order numbers start at 1: three rows are stored as 1, 2 and 3 in screen order.
				values.put("_orderNo", i + 1);
				final long id = infoDAO.insert("Information", values);
				// Only for a new save is each slot replaced by its new _id, and only if the slot
				// exists and the insert did not return -1; for example [0, 0] becomes the two
				// inserted ids.
				if (!isEdit && informationIdList != null && i < informationIdList.size() && id != -1) {
					informationIdList.set(i, (int)id);
				}
			}
			db.setTransactionSuccessful();
		} finally {
			// Ends the transaction and closes the database even when an insert throws.
			db.endTransaction();
			db.close();
		}
		LogWriter.d(TAG, "insertInfoDB " + myName + ":" + rowId + " count=" + jumpUriList.size());
	}

	/** 行のアイコンURI (ImageViewのタグ). Falls back to the target URI. */
	private String getIconUri(int index, String targetUri) {
		// Reads the icon ImageView's tag from the row at the same index; a missing row, view or
		// tag falls back to the target URI.
		if (infoLayoutMain != null && index < infoLayoutMain.getChildCount()) {
			final View icon = infoLayoutMain.getChildAt(index).findViewById(R.id.infoImageView);
			if (icon != null && icon.getTag() != null) {
				return icon.getTag().toString();
			}
		}
		return targetUri;
	}

	/**
	 * 情報アイコンデータ削除
	 */
	public final void deleteInformationData(int infoId) {
		final MainDBHelper dbHelper = new MainDBHelper(mContext);
		final SQLiteDatabase db = dbHelper.getWritableDatabase();
		final InformationDAO infoDAO = new InformationDAO(db);
		// The id is written into the SQL text and no bound arguments are passed.
		infoDAO.delete("Information", "_id=" + infoId, null);
		db.close();
	}

	@Override
	public void onClick(View v) {
		// The add button is checked first because it is not inside a row, so getRowIndex would
		// give -1 for it.
		if (v == infoAddButton) {
			addInformation();
			return;
		}
		final int index = getRowIndex(v);
		if (index < 0) {
			return;
		}
		// The delete button asks for confirmation; any other registered view in the row opens the
		// link.
		if (v.getId() == R.id.infoImageButton) {
			infoDeleteExecute(infoLayoutMain.getChildAt(index));
		} else {
			jumpInformation(index);
		}
	}

	@Override
	public boolean onLongClick(View v) {
		final int index = getRowIndex(v);
		if (index < 0) {
			return false;
		}
		// A non-negative dragIndex is what makes onDragTouch act on later moves.
		dragIndex = index;
		dragMoved = false;
		// Half alpha marks the dragged row; endDrag sets it back to 1.
		infoLayoutMain.getChildAt(index).setAlpha(0.5f);
		// The rest of the gesture comes to this view; keep the ScrollView from taking it.
		v.setOnTouchListener(myOnTouch);
		if (v.getParent() != null) {
			v.getParent().requestDisallowInterceptTouchEvent(true);
		}
		// Returning true consumes the long press, so no click follows it.
		return true;
	}

	/** ScrollViewのタッチ. */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// When this object is the ScrollView's touch listener, moves that reach the ScrollView
		// also drive the drag.
		return onDragTouch(event);
	}

	/** ドラッグ中なら行を指の位置へ移動する. Returns true while a move is consumed. */
	private boolean onDragTouch(MotionEvent event) {
		// With no drag active it returns false, so normal scrolling and clicks go on.
		if (dragIndex < 0 || infoLayoutMain == null) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_MOVE:
			// Scrolls near an edge before the row under the finger is looked up.
			autoScroll(event.getRawY());
			final int target = getRowIndexAt(event.getRawY());
			// The row moves to the target and dragIndex follows it, so the next move is compared
			// with the row's new place.
			if (target >= 0 && target != dragIndex) {
				moveRow(dragIndex, target);
				dragIndex = target;
				dragMoved = true;
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			endDrag();
			return false;
		default:
			return false;
		}
	}

	private void endDrag() {
		// Restores the alpha only when the row index still exists.
		if (dragIndex < infoLayoutMain.getChildCount()) {
			infoLayoutMain.getChildAt(dragIndex).setAlpha(1.0f);
		}
		dragIndex = -1;
		// Without planViewFlg the new order stays on screen until the screen saves through
		// insertInfoDB.
		if (dragMoved && planViewFlg) {
			insertInfoDB(event_id, getSaveName(), false);
			setUpdateResult();
		}
		dragMoved = false;
	}

	private void autoScroll(float rawY) {
		if (scroll == null) {
			return;
		}
		final int[] loc = new int[2];
		scroll.getLocationOnScreen(loc);
		// The edge band is an eighth of the height: for an 800px ScrollView each move within 100px
		// of the top or bottom scrolls by 10px.
		final int edge = scroll.getHeight() / 8;
		if (rawY < loc[1] + edge) {
			scroll.scrollBy(0, -SCROLL_STEP);
		} else if (rawY > loc[1] + scroll.getHeight() - edge) {
			scroll.scrollBy(0, SCROLL_STEP);
		}
	}

	/** 画面上のY座標にある行 (above the first row gives 0, below the last gives the last). */
	private int getRowIndexAt(float rawY) {
		final int count = infoLayoutMain.getChildCount();
		if (count == 0) {
			return -1;
		}
		final int[] loc = new int[2];
		infoLayoutMain.getLocationOnScreen(loc);
		// Converts to layout coordinates so the value can be compared with child bottoms; with
		// bottoms at 60, 120 and 180, y=130 gives row 2, y=10 gives row 0 and y=200 gives the last
		// row.
		final float y = rawY - loc[1];
		for (int i = 0; i < count; i++) {
			if (y < infoLayoutMain.getChildAt(i).getBottom()) {
				return i;
			}
		}
		return count - 1;
	}

	/** viewを含む行の番号 (-1: infoLayoutMainの行ではない). */
	private int getRowIndex(View v) {
		if (infoLayoutMain == null) {
			return -1;
		}
		View child = v;
		ViewParent parent = v.getParent();
		// Climbs the parents until infoLayoutMain is reached; a parent that is not a View ends the
		// search with -1.
		while (parent != null && parent != infoLayoutMain) {
			if (!(parent instanceof View)) {
				return -1;
			}
			child = (View)parent;
			parent = parent.getParent();
		}
		// child is now the direct child of the layout that contains v.
		return (parent == infoLayoutMain) ? infoLayoutMain.indexOfChild(child) : -1;
	}

	/** 行と並行リストを from から to へ移動. */
	private void moveRow(int from, int to) {
		// The row is removed and inserted again at to, and each list uses add(to, remove(from)),
		// so both end in the same order: A,B,C with from 0 and to 2 become B,C,A.
		final View row = infoLayoutMain.getChildAt(from);
		infoLayoutMain.removeViewAt(from);
		infoLayoutMain.addView(row, to);
		moveItem(infoNo, from, to);
		moveItem(jumpUriList, from, to);
		moveItem(informationIdList, from, to);
	}

	private static <T> void moveItem(List<T> list, int from, int to) {
		// A list that is too short is left unchanged instead of throwing.
		if (list != null && from < list.size() && to < list.size()) {
			list.add(to, list.remove(from));
		}
	}

	/**
	 * 情報アイコン削除、ダイアログ表示
	 */
	private void infoDeleteExecute(final View row) {
		// The row view is captured instead of its index, so the index is looked up only when the
		// user confirms.
		new AlertDialog.Builder(mContext)
			.setTitle(R.string.INFORMATION)
			.setMessage(R.string.DeleteMessage)
			.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					deleteRow(row);
				}
			})
			.setNegativeButton(R.string.no, null)
			.show();
	}

	private void deleteRow(View row) {
		// A row that is already gone gives -1 and nothing is removed.
		final int index = infoLayoutMain.indexOfChild(row);
		if (index < 0) {
			return;
		}
		infoLayoutMain.removeViewAt(index);
		infoLayoutMain.invalidate();
		if (infoNo != null && index < infoNo.size()) {
			infoNo.remove(index);
		}
		if (jumpUriList != null && index < jumpUriList.size()) {
			jumpUriList.remove(index);
		}
		if (informationIdList != null && index < informationIdList.size()) {
			final int infoId = informationIdList.remove(index);
			// 0 is a row that is not stored yet.
			if (infoId != 0) {
				// With planViewFlg the record is deleted now; otherwise its id is queued for the
				// screen.
				if (planViewFlg) {
					deleteInformationData(infoId);
				} else if (informationDeleteIdList != null) {
					informationDeleteIdList.add(infoId);
				}
			}
		}
		// Rewrites the remaining rows, so their order numbers close the gap left by the deleted
		// row.
		if (planViewFlg) {
			insertInfoDB(event_id, getSaveName(), false);
			setUpdateResult();
		}
		infoAddButtonVisible();
	}

	/** リンク先を開く (VIEW action, extra uri, request code 4). */
	private void jumpInformation(int index) {
		if (jumpUriList == null || index >= jumpUriList.size()) {
			return;
		}
		final String uri = jumpUriList.get(index);
		// The URI is sent both as the intent data and as the "uri" extra.
		final Intent intent = new Intent(EleNotePackageUtil.getViewAction(mContext), Uri.parse(uri));
		intent.putExtra("uri", uri);
		try {
			startActivityForResult(intent, INTENT_JUMP_INFORMATION);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(mContext, "Activity Not Found..", Toast.LENGTH_LONG).show();
		}
	}

	/** 情報を選ぶアプリの一覧を出し、選ばれたものを request code 1 で開く. */
	private void addInformation() {
		// Measured before the dialog opens and sent to the chosen app as the "infoSize" extra.
		final int infoSize = (jumpUriList == null) ? 0 : jumpUriList.size();
		if (infoSize >= INFO_MAX) {
			return;
		}
		final PackageManager manager = mContext.getPackageManager();
		final Intent query = new Intent();
		// A configured action takes priority; otherwise the default comes from EleNotePackageUtil.
		query.setAction(intentAction != null ? intentAction : EleNotePackageUtil.getContentGetIntentAction(mContext));
		query.setType(INFO_TYPE);
		final List<ResolveInfo> list = manager.queryIntentActivities(query, 0);
		// When no app matches, no dialog is shown.
		if (list.isEmpty()) {
			return;
		}
		final String[] items = new String[list.size()];
		for (int i = 0; i < list.size(); i++) {
			items[i] = list.get(i).loadLabel(manager).toString();
		}
		new AlertDialog.Builder(mContext)
			.setTitle(R.string.INFORMATION)
			.setItems(items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Copies the query, so the action and type are kept while the intent is made
					// explicit for the chosen activity.
					final Intent intent = new Intent(query);
					intent.setClassName(list.get(which).activityInfo.packageName, list.get(which).activityInfo.name);
					intent.putExtra("infoSize", infoSize);
					startActivityForResult(intent, INTENT_ADD_INFORMATION);
				}
			})
			.show();
	}

	private void startActivityForResult(Intent intent, int requestCode) {
		if (mContext instanceof Activity) {
			((Activity)mContext).startActivityForResult(intent, requestCode);
		} else {
			// Without an Activity the intent starts in a new task and no result or request code is
			// returned.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(intent);
		}
	}

	/** 保存名 (save_name, or Calendar / CalendarGoogle by save_place). */
	private String getSaveName() {
		if (save_name != null && !save_name.equals("")) {
			return save_name;
		}
		// An empty or null save_name falls back to a name chosen by save_place.
		return "google".equals(save_place) ? "CalendarGoogle" : "Calendar";
	}

	/** 呼び出し元へ、このイベントの "update" を返す. */
	private void setUpdateResult() {
		// setResult is possible only on an Activity, and both result helpers must be set.
		if (retValueManager == null || retIntent == null || !(mContext instanceof Activity)) {
			return;
		}
		retValueManager.setValues(new String[]{Integer.toString(event_id)}, new String[]{"update"},
				new boolean[]{"todo".equals(save_name)});
		retValueManager.setResultIntent(retIntent);
		((Activity)mContext).setResult(Activity.RESULT_OK, retIntent);
	}
}
