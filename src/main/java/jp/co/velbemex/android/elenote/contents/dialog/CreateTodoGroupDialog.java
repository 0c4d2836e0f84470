package jp.co.velbemex.android.elenote.contents.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import java.util.List;

import jp.co.velbemex.android.elenote.R;
import jp.co.velbemex.android.elenote.container.ListData;
import jp.co.velbemex.android.elenote.contents.TodoEditActivity;
import jp.co.velbemex.android.elenote.contents.TodoListActivity;
import jp.co.velbemex.android.elenote.contents.adapter.CalledAdapter;
import jp.co.velbemex.android.elenote.contents.adapter.NormalAdapter;
import jp.co.velbemex.android.elenote.contents.adapter.TodoGroupAdapter;
import jp.co.velbemex.android.elenote.contents.container.TodoGroup;
import jp.co.velbemex.android.elenote.util.AnimationHelper;
import jp.co.velbemex.android.elenote.util.LogWriter;
import jp.co.velbemex.android.elenote.util.OnFlipListener;
import jp.co.velbemex.android.elenote.util.ViewFlipper;

public class CreateTodoGroupDialog extends AlertDialog implements android.content.DialogInterface.OnClickListener {
	
	private final EditText groupEdit;
	
	/**
	 * 新規グループ作成ダイアログ
	 */
	public CreateTodoGroupDialog(final Context context,final ViewFlipper vf,final Spinner groupSpinner,final List<ListData> dataList) {
		super(context);

		// Fetched once at construction, so the cast fails here if the spinner holds any other
		// adapter type.
		final TodoGroupAdapter groupAdapter = (TodoGroupAdapter)groupSpinner.getAdapter();
		
		this.setTitle(context.getText(R.string.create_group_title));
		groupEdit = new EditText(context);
		groupEdit.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
		groupEdit.setSingleLine();
		this.setView(groupEdit);
		// The group and its page are created only through this button; closing the dialog any
		// other way adds nothing.
		this.setButton(context.getText(R.string.regist),new OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				LogWriter.d("test","createGroup count=" + groupSpinner.getCount());
				final TodoGroup group = new TodoGroup();
				group.setGroupName(groupEdit.getText().toString());
				
				final ListView afterList = new ListView(context);
				afterList.setAnimationCacheEnabled(false);
				afterList.setScrollingCacheEnabled(false);
				ArrayAdapter<ListData> todoAdapter = null;
				if(context.getClass().equals(TodoListActivity.class)){
					todoAdapter = new NormalAdapter(context, dataList);
				}else{
					todoAdapter = new CalledAdapter(context, dataList);
				}
				
				afterList.setAdapter(todoAdapter);
				// The group keeps this same adapter, so the item listener below resolves a tapped
				// position through the group.
				group.setAdapter(todoAdapter);
				afterList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
					public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
						// 編集画面起動
						Intent intent = new Intent(context, TodoEditActivity.class);
						// The tapped item's row id goes to the edit screen, which is started for a
						// result with request code 1.
						intent.putExtra("rowID", group.getAdapter().getItem(position).getRowid());
						((Activity)context).startActivityForResult(intent, 1);           
					}
				});
				afterList.setLongClickable(true);
				afterList.setClickable(true);

				((Activity)context).registerForContextMenu(afterList);

				vf.addView(afterList);

				groupAdapter.add(group);
				groupAdapter.notifyDataSetChanged();
				// 追加したViewに切り替え
				vf.setDisplayedChild(vf.getChildCount() - 1);
				final AnimationHelper animHelper = new AnimationHelper(vf,1);
				animHelper.setFlipListener((OnFlipListener)context);
				vf.getCurrentView().setOnTouchListener(new View.OnTouchListener() {
					public boolean onTouch(final View v, final MotionEvent event) {
						boolean ret = false;

						if(event.getAction() == MotionEvent.ACTION_UP){
							// Distance from the point stored at touch-down; for example, down at
							// x=100 and up at x=300 gives 200.
							int movementX = (int)event.getRawX() - AnimationHelper.TouchStatus.x;
							int movementY = (int)event.getRawY() - AnimationHelper.TouchStatus.y;

							// 若干の遊びを持たせる
							if(Math.abs(movementX) < 120 && Math.abs(movementY) < 120){
								// フリック・スライドとみなさない
								AnimationHelper.TouchStatus.status = 0;
								// A move under 120 pixels on both axes, such as 80 across and 50
								// down, counts as a tap: status is reset and false is returned,
								// leaving the event unconsumed.
								return ret;
							}

							// With a single page there is nothing to flip to, so the gesture is
							// dropped.
							if (vf.getChildCount() != 1){
								ret = animHelper.flipWithAnimation(v, event, context);
							}else{
								// 子Viewが1個しかない ⇒ 切替えさせない
								AnimationHelper.TouchStatus.status = 0;
							}
						}else if(event.getAction() == MotionEvent.ACTION_DOWN){
							// 横方向移動量保持
							AnimationHelper.TouchStatus.x = (int)event.getRawX();
							// 縦方向移動量保持
							AnimationHelper.TouchStatus.y = (int)event.getRawY();
							// 画面タッチされた。起動を許可する。
							AnimationHelper.TouchStatus.status = 1;
						}
						return ret;
					}
				});
				// Selects the group just added, which sits last in the adapter, keeping the
				// spinner in step with the displayed page.
				groupSpinner.setSelection(groupAdapter.getCount() - 1);
			}
		});

	}
	
	
	/**
	 * Only logs the button code it receives; the register action is in the listener passed to
	 * setButton.
	 */
	public final void onClick(DialogInterface dInterface, int whichButton) {
		LogWriter.d("test","onClick arg=" + whichButton);
	}
}
