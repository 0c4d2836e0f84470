package jp.co.velbemex.android.elenote.contents;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import jp.co.velbemex.android.elenote.R;
import jp.co.velbemex.android.elenote.StartApp;
import jp.co.velbemex.android.elenote.container.TodoData;
import jp.co.velbemex.android.elenote.contents.database.ContentDBHelper;
import jp.co.velbemex.android.elenote.contents.database.TodoDAO;
import jp.co.velbemex.android.elenote.util.ViewFlipper;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The todo list as a user reaches it (from the month screen's footer) and the steps a user takes on it. */
class TodoScreens {
	final ActivityController<TodoListActivity> list;
	final TodoListActivity screen;
	private Intent started;

	/** Opens the todo list from the month screen's footer, from the launcher. */
	TodoScreens() throws Exception {
		MonthMenus menus = new MonthMenus();
		Intent todo = menus.footer("To-Do");
		// The footer starts it for a result; that start is the same one.
		shadowOf(menus.month).getNextStartedActivityForResult();
		list = Robolectric.buildActivity(TodoListActivity.class, todo).setup();
		screen = list.get();
		settle();
	}

	/** Lets the list filters' worker thread and the main looper finish. */
	void settle() throws InterruptedException {
		for (int i = 0; i < 3; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(30);
		}
		ShadowLooper.idleMainLooper();
	}

	/** Lets the main looper run until the condition holds (work on other threads included). */
	void waitUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		assertTrue("in time", condition.getAsBoolean());
	}

	/** Starts the screen that the activity started for a result. */
	Activity open(Activity from) throws InterruptedException {
		started = shadowOf(from).getNextStartedActivityForResult().intent;
		Activity next = Robolectric.buildActivity(StartApp.activityClass(started), started).setup().get();
		settle();
		return next;
	}

	/** Hands the finished screen's result back to the list, which comes to the front again. */
	void back(Activity done) throws InterruptedException {
		list.pause();
		shadowOf(screen).receiveResult(started, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
		list.resume();
		settle();
	}

	ListView shownList() {
		return (ListView) ((ViewFlipper) screen.findViewById(R.id.groupChangeFlipper)).getCurrentView();
	}

	String shownTexts() {
		return String.join("|", StartApp.visibleTexts(shownList()));
	}

	/** A finger on the view: down, held for the given time, up. */
	void touch(View view, long holdMillis) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
		view.getRootView().dispatchTouchEvent(down);
		ShadowLooper.idleMainLooper(holdMillis, TimeUnit.MILLISECONDS);
		MotionEvent up = MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0);
		view.getRootView().dispatchTouchEvent(up);
		ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
	}

	View row(String title) {
		ListView shown = shownList();
		for (int i = 0; i < shown.getChildCount(); i++) {
			if (StartApp.visibleTexts(shown.getChildAt(i)).contains(title)) {
				return shown.getChildAt(i);
			}
		}
		throw new AssertionError(title + " not shown: " + shownTexts());
	}

	AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** A finger down on the row opens its context menu (as a dialog); picks the entry with that text. */
	void contextMenu(String title, String entry) {
		View row = row(title);
		int[] at = new int[2];
		row.getLocationInWindow(at);
		long now = SystemClock.uptimeMillis();
		row.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0] + 5, at[1] + 5, 0));
		shownList().showContextMenuForChild(row);
		ShadowLooper.idleMainLooper();
		ListView items = dialog().getListView();
		for (int i = 0; i < items.getCount(); i++) {
			if (items.getAdapter().getItem(i).toString().equals(entry)) {
				items.performItemClick(items.getChildAt(i), i, i);
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		throw new AssertionError(entry + " not in the menu");
	}

	Activity addTodo(String title) throws InterruptedException {
		screen.findViewById(R.id.AddButton).performClick();
		Activity edit = open(screen);
		((EditText) edit.findViewById(R.id.title_edit)).setText(title);
		return edit;
	}

	void save(Activity edit) throws InterruptedException {
		edit.findViewById(R.id.save).performClick();
		assertTrue(edit.isFinishing());
		back(edit);
	}

	TodoData stored(int rowId) {
		SQLiteDatabase db = new ContentDBHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
		TodoData data = new TodoDAO(db, RuntimeEnvironment.getApplication()).findById(rowId);
		db.close();
		return data;
	}

	EditText findEdit(View view) {
		if (view instanceof EditText) {
			return (EditText) view;
		}
		if (view instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				EditText found = findEdit(((android.view.ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
