package jp.co.velbemex.android.elenote.contents;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.tasks.Tasks;
import com.google.api.services.tasks.model.Task;
import com.google.api.services.tasks.model.TaskList;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.co.velbemex.android.elenote.R;
import jp.co.velbemex.android.elenote.StartApp;
import jp.co.velbemex.android.elenote.contents.container.TodoGroup;
import jp.co.velbemex.android.elenote.contents.todo.FirstTodoAccountSettingActivity;
import jp.co.velbemex.android.elenote.contents.todo.TodoSyncService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J28: todo sync with Google Tasks (the stand-in server), from the todo list as a user would. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class TodoSyncTest {
	/**
	 * Counts setups within this JVM, so each test's account name gets its own number.
	 */
	private static int sAccounts;
	private String account;
	private Tasks remote;
	private TodoScreens todo;

	@Before
	public void openTodoList() throws Exception {
		todo = new TodoScreens();
		// The sync's background work runs in turn on the main thread, so each step ends with its result.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		account = "todo" + (++sAccounts) + "-" + System.nanoTime() + "@example.com";
		// Runs before the remote client below is built for the same account name.
		StartApp.googleAccount(account);
		// The same account used from another device, on the server's side.
		remote = new Tasks.Builder(new NetHttpTransport(), new GsonFactory(), GoogleAccountCredential
				.usingOAuth2(todo.screen, Collections.singleton("https://www.googleapis.com/auth/tasks"))
				.setSelectedAccountName(account)).build();
	}

	/**
	 * Reads the server's lists on every call and takes the first one; the tests treat it as the
	 * default "My Tasks" list.
	 */
	private String myTasks() throws Exception {
		return remote.tasklists().list().execute().getItems().get(0).getId();
	}

	private List<String> serverTitles(String list) throws Exception {
		List<String> titles = new ArrayList<String>();
		// When a list has no tasks the client returns null items, so an empty list is used instead
		// and the result is empty rather than a NullPointerException.
		List<Task> items = remote.tasks().list(list).execute().getItems();
		for (Task task : items == null ? new ArrayList<Task>() : items) {
			titles.add(task.getTitle());
		}
		return titles;
	}

	/**
	 * Builds a fresh menu and runs create and then prepare, as the platform does before showing
	 * it, so visibility reflects the current account state; item 4 is the same item sync() clicks.
	 */
	private boolean syncOffered() {
		RoboMenu menu = new RoboMenu(todo.screen);
		todo.screen.onCreateOptionsMenu(menu);
		todo.screen.onPrepareOptionsMenu(menu);
		return menu.findItem(4).isVisible();
	}

	/** Settings, Tasks account row, the platform's account chooser answers with the account; the first sync follows. */
	private void chooseAccount() throws Exception {
		// Menu item 3 opens the settings screen; row 0 of its list is the Tasks account row.
		shadowOf(todo.screen).clickMenuItem(3);
		Activity prefs = todo.open(todo.screen);
		ListView rows = (ListView) prefs.findViewById(R.id.prefList);
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		// The row starts the account chooser for a result, and the test answers RESULT_OK with the
		// account name, just as the chooser would.
		Intent chooser = shadowOf(prefs).getNextStartedActivityForResult().intent;
		shadowOf(prefs).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account));
		// Settings finishing shows that the chosen account was accepted; going back then returns
		// to the list.
		todo.waitUntil(prefs::isFinishing);
		todo.back(prefs);
	}

	private void sync() throws Exception {
		shadowOf(todo.screen).clickMenuItem(4);
		todo.settle();
	}

	private void showGroup(String name) throws Exception {
		Spinner groups = (Spinner) todo.screen.findViewById(R.id.group_spinner);
		// Starts at 1 because position 0 is not a group to show: selecting it opens the new-group
		// dialog (see errandsAndHome). A name that is not found fails the test with that name.
		for (int i = 1; i < groups.getCount(); i++) {
			if (((TodoGroup) groups.getItemAtPosition(i)).getGroupName().equals(name)) {
				groups.setSelection(i);
				todo.settle();
				return;
			}
		}
		throw new AssertionError("no group " + name);
	}

	@Test
	public void choosingTheAccountPullsTheServersTasks() throws Exception {
		// Inserted before any account is chosen, so only the first sync can bring it to the
		// device.
		remote.tasks().insert(myTasks(), new Task().setTitle("Renew passport")).execute();
		// Checked with no account set, so the sync item must be hidden.
		assertFalse("no account, no sync", syncOffered());

		chooseAccount();
		assertEquals(account, PreferenceManager.getDefaultSharedPreferences(todo.screen).getString("todo_account_name", null));
		assertTrue(syncOffered());
		showGroup("My Tasks");
		assertTrue(todo.shownTexts(), todo.shownTexts().contains("Renew passport"));
	}

	@Test
	public void aListLongerThanOnePageIsPulledWhole() throws Exception {
		String list = myTasks();
		// 101 tasks are more than one page of list results, so the count below only matches if the
		// app follows every page without repeating any.
		for (int i = 1; i <= 101; i++) {
			remote.tasks().insert(list, new Task().setTitle("Task " + i)).execute();
		}
		chooseAccount();
		showGroup("My Tasks");
		assertEquals(101, todo.shownList().getCount());
	}

	@Test
	public void editsAndDeletesGoBothWays() throws Exception {
		String list = myTasks();
		remote.tasks().insert(list, new Task().setTitle("Pay bills")).execute();
		// The returned Task is kept for its server id, which the server-side delete further down
		// needs.
		Task walk = remote.tasks().insert(list, new Task().setTitle("Walk dog")).execute();
		chooseAccount();
		showGroup("My Tasks");

		todo.touch(todo.row("Pay bills"), 10);
		Activity edit = todo.open(todo.screen);
		((TextView) edit.findViewById(R.id.title_edit)).setText("Pay all bills");
		todo.save(edit);
		todo.save(todo.addTodo("Buy stamps"));
		// The first argument only gives the assertion message, here the titles on screen.
		assertEquals(todo.shownTexts(), java.util.Arrays.asList("Pay all bills", "Walk dog", "Buy stamps"), serverTitles(list));

		todo.contextMenu("Pay all bills", todo.screen.getString(R.string.delete));
		todo.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		todo.settle();
		assertFalse(serverTitles(list).contains("Pay all bills"));

		// Server-side changes made behind the app's back; the manual sync must remove "Walk dog"
		// and add "Feed cat" while keeping the locally added "Buy stamps".
		remote.tasks().delete(list, walk.getId()).execute();
		remote.tasks().insert(list, new Task().setTitle("Feed cat")).execute();
		sync();
		assertFalse(todo.shownTexts(), todo.shownTexts().contains("Walk dog"));
		assertTrue(todo.shownTexts(), todo.shownTexts().contains("Feed cat"));
		assertTrue(todo.shownTexts(), todo.shownTexts().contains("Buy stamps"));
	}

	@Test
	public void autoSyncRunsAtTheChosenInterval() throws Exception {
		chooseAccount();
		shadowOf(todo.screen).clickMenuItem(3);
		Activity prefs = todo.open(todo.screen);
		ListView rows = (ListView) prefs.findViewById(R.id.prefList);
		// Row 1 is clicked before row 2, and the first choice in row 2's dialog is expected to set
		// a repeating alarm of 10 × 60 × 1000 = 600000 ms.
		rows.performItemClick(rows.getChildAt(1), 1, 1);
		rows.performItemClick(rows.getChildAt(2), 2, 2);
		todo.dialog().getListView().performItemClick(null, 0, 0);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) prefs.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm every = alarms.getNextScheduledAlarm();
		assertEquals("every 10 minutes", 10 * 60 * 1000L, every.getIntervalMs());
		todo.back(prefs);
		// A restart loses the alarm; the boot broadcast sets it again.
		((AlarmManager) prefs.getSystemService(Context.ALARM_SERVICE)).cancel(every.operation);
		prefs.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		ShadowLooper.idleMainLooper();
		assertEquals(10 * 60 * 1000L, alarms.getNextScheduledAlarm().getIntervalMs());

		remote.tasks().insert(myTasks(), new Task().setTitle("From the web")).execute();
		showGroup("My Tasks");
		Intent alarm = shadowOf(every.operation).getSavedIntent();
		Robolectric.buildService(TodoSyncService.class, alarm).create().startCommand(0, 1);
		todo.settle();
		// The service's broadcast made the open list read its todos again.
		showGroup("My Tasks");
		assertTrue(todo.shownTexts(), todo.shownTexts().contains("From the web"));
	}

	@Test
	public void theLastTaskDeletedOnTheServerGoesLocallyToo() throws Exception {
		Task only = remote.tasks().insert(myTasks(), new Task().setTitle("Lone task")).execute();
		chooseAccount();
		showGroup("My Tasks");
		assertTrue(todo.shownTexts(), todo.shownTexts().contains("Lone task"));
		// Leaves the server list with no tasks at all, so this sync sees an empty list, the case
		// the test name is about.
		remote.tasks().delete(myTasks(), only.getId()).execute();
		sync();
		assertFalse(todo.shownTexts(), todo.shownTexts().contains("Lone task"));
	}

	@Test
	public void anAccountOfTheOldVersionIsAskedForOnce() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(todo.screen).edit().putString("account", "old@example.com").commit();
		remote.tasks().insert(myTasks(), new Task().setTitle("Old task")).execute();
		// Pausing and resuming makes the list screen check the account again; the expected result
		// is the start of FirstTodoAccountSettingActivity.
		todo.list.pause().resume();
		todo.settle();
		Intent first = shadowOf(todo.screen).getNextStartedActivity();
		assertEquals(FirstTodoAccountSettingActivity.class.getName(), first.getComponent().getClassName());
		Activity ask = Robolectric.buildActivity(FirstTodoAccountSettingActivity.class, first).setup().get();
		// The dialog's negative button is the one expected to lead on to the account chooser.
		todo.dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent chooser = shadowOf(ask).getNextStartedActivityForResult().intent;
		shadowOf(ask).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account));
		todo.waitUntil(ask::isFinishing);
		// Drains the queue of started activities, so the check after the next resume sees only new
		// starts.
		while (shadowOf(ask).getNextStartedActivity() != null) {
			// the screens started so far
		}

		todo.list.pause().resume();
		todo.settle();
		// No screen is started on the second resume: with an account chosen, the app asks only
		// once.
		assertEquals(null, shadowOf(todo.screen).getNextStartedActivity());
		showGroup("My Tasks");
		assertTrue(todo.shownTexts(), todo.shownTexts().contains("Old task"));
	}

	@Test
	public void aServerErrorIsReported() throws Exception {
		chooseAccount();
		// Port 0 lets the system pick a free port; the handler answers every path with 503 and a
		// length of -1, meaning no body.
		HttpServer down = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		down.createContext("/", exchange -> {
			exchange.sendResponseHeaders(503, -1);
			exchange.close();
		});
		down.start();
		// The property holds this server's URL while sync runs; the sync is then expected to end
		// with the connect-error alert.
		System.setProperty("standin.url", "http://localhost:" + down.getAddress().getPort());
		try {
			sync();
		} finally {
			System.clearProperty("standin.url");
			down.stop(0);
		}
		TextView message = (TextView) todo.dialog().findViewById(android.R.id.message);
		assertEquals(todo.screen.getString(R.string.alert_todo_sync_connect_error), message.getText().toString());
	}

	/** Server lists My Tasks (1) and Errands (2), the local group Home (2, after All) with a todo of its own. */
	private String errandsAndHome() throws Exception {
		// Errands is created after My Tasks, which makes it list 2, the same number the local
		// group Home gets below.
		String errands = remote.tasklists().insert(new TaskList().setTitle("Errands")).execute().getId();
		remote.tasks().insert(errands, new Task().setTitle("Return books")).execute();
		chooseAccount();
		((Spinner) todo.screen.findViewById(R.id.group_spinner)).setSelection(0);
		ShadowLooper.idleMainLooper();
		AlertDialog create = todo.dialog();
		todo.findEdit(create.getWindow().getDecorView()).setText("Home");
		create.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		todo.save(todo.addTodo("Water plants"));
		showGroup("Home");
		assertTrue(todo.shownTexts(), todo.shownTexts().contains("Water plants"));
		return errands;
	}

	@Test
	public void aListRemovedOnTheServerLeavesTheLocalGroupOfTheSameNumber() throws Exception {
		remote.tasklists().delete(errandsAndHome()).execute();
		sync();
		showGroup("Home");
		assertTrue(todo.shownTexts(), todo.shownTexts().contains("Water plants"));
	}

	/** Deletes the shown local group through the menu, with its todos (YES) or keeping them (NO). */
	private void deleteShownGroup(int withTodos) throws Exception {
		shadowOf(todo.screen).clickMenuItem(1);
		todo.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		todo.dialog().getButton(withTodos).performClick();
		todo.settle();
		// Pausing and resuming reloads the list, so the checks see the state after the delete.
		todo.list.pause().resume();
		todo.settle();
	}

	@Test
	public void deletingALocalGroupLeavesTheSyncedListOfTheSameNumber() throws Exception {
		errandsAndHome();
		showGroup("Home");
		deleteShownGroup(AlertDialog.BUTTON_POSITIVE);
		showGroup("Errands");
		assertTrue("kept when the group goes with its todos", todo.shownTexts().contains("Return books"));

		((Spinner) todo.screen.findViewById(R.id.group_spinner)).setSelection(0);
		ShadowLooper.idleMainLooper();
		todo.findEdit(todo.dialog().getWindow().getDecorView()).setText("Garden");
		todo.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		todo.save(todo.addTodo("Rake leaves"));
		showGroup("Garden");
		deleteShownGroup(AlertDialog.BUTTON_NEGATIVE);
		showGroup("Errands");
		assertTrue("kept in its list when the group goes alone", todo.shownTexts().contains("Return books"));
		showGroup(todo.screen.getString(R.string.nothing_group));
		assertTrue(todo.shownTexts(), todo.shownTexts().contains("Rake leaves"));
	}

	@Test
	public void movingATodoToAnotherListIsReportedAsAMove() throws Exception {
		errandsAndHome();
		showGroup("Errands");
		todo.touch(todo.row("Return books"), 10);
		Activity edit = todo.open(todo.screen);
		Spinner groups = (Spinner) edit.findViewById(R.id.group_spinner);
		// Unlike showGroup this loop starts at 0 and does not stop at a match, so the last group
		// named "My Tasks" is selected.
		for (int i = 0; i < groups.getCount(); i++) {
			if (((TodoGroup) groups.getItemAtPosition(i)).getGroupName().equals("My Tasks")) {
				groups.setSelection(i);
			}
		}
		edit.findViewById(R.id.save).performClick();
		Intent result = shadowOf(edit).getResultIntent();
		String[] methods = result.getStringArrayExtra("method");
		String[] ids = result.getStringArrayExtra("eventID");
		assertEquals("insert", methods[methods.length - 1]);
		assertEquals("Return books", todo.stored(Integer.parseInt(ids[ids.length - 1])).getTitle());
		assertEquals(java.util.Arrays.asList("Return books"), serverTitles(myTasks()));
	}
}
