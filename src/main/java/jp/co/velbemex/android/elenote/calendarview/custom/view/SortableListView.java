/*
 * onItemLongClick stores the start row and gets the drag row from the DragListener; while that row
 * is valid, onTouchEvent sends each move over another row to the listener and, on release or
 * cancel, reports the start and final rows. The listener moves the data and the view only tracks
 * positions.
 */
package jp.co.velbemex.android.elenote.calendarview.custom.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * 並べ替え可能なリスト。レイアウトからのみ使用する。
 * A long press on a row starts a drag; while the finger moves over other rows the listener is
 * asked to move the item and returns the row the item now occupies. Lifting the finger ends it.
 */
public class SortableListView extends ListView implements AdapterView.OnItemLongClickListener {

	public interface DragListener {
		/** ドラッグ開始。ドラッグ中の行位置を返す */
		int onStartDrag(int itemIndex);
		/** ドラッグ中の移動。移動後の行位置を返す */
		int onDuringDrag(int positionFrom, int positionTo);
		/** ドラッグ終了 */
		boolean onStopDrag(int itemIndex, int newPosition);
	}

	/**
	 * 何も並べ替えないリスナー。必要なメソッドだけ上書きして使う
	 */
	public static class SimpleDragListener implements DragListener {
		@Override
		public int onStartDrag(int itemIndex) {
			return itemIndex;
		}

		/**
		 * Keeping positionFrom means the drag position never changes, so onStopDrag is called with
		 * equal positions and gives false.
		 */
		@Override
		public int onDuringDrag(int positionFrom, int positionTo) {
			return positionFrom;
		}

		@Override
		public boolean onStopDrag(int itemIndex, int newPosition) {
			return itemIndex != newPosition;
		}
	}

	private DragListener mDragListener = new SimpleDragListener();
	/**
	 * Both hold INVALID_POSITION when no drag is active; onTouchEvent checks mDragPosition.
	 */
	private int mStartPosition = INVALID_POSITION;
	private int mDragPosition = INVALID_POSITION;

	public SortableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnItemLongClickListener(this);
	}

	public void setDragListener(DragListener listener) {
		mDragListener = listener;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		mStartPosition = position;
		mDragPosition = mDragListener.onStartDrag(position);
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// With no drag active, the list scrolls and clicks as usual.
		if (mDragPosition == INVALID_POSITION) {
			return super.onTouchEvent(ev);
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			// Touches between rows or outside the list give INVALID_POSITION and are ignored.
			int to = pointToPosition((int) ev.getX(), (int) ev.getY());
			if (to != INVALID_POSITION && to != mDragPosition) {
				mDragPosition = mDragListener.onDuringDrag(mDragPosition, to);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mDragListener.onStopDrag(mStartPosition, mDragPosition);
			// The positions are cleared before the cancel is sent, so later events go to normal
			// handling again.
			mStartPosition = INVALID_POSITION;
			mDragPosition = INVALID_POSITION;
			// リスト本体の押下状態を解除する
			MotionEvent cancel = MotionEvent.obtain(ev);
			cancel.setAction(MotionEvent.ACTION_CANCEL);
			super.onTouchEvent(cancel);
			cancel.recycle();
			break;
		default:
			break;
		}
		// Every event during a drag is consumed, so the list does not scroll under the finger.
		return true;
	}
}
