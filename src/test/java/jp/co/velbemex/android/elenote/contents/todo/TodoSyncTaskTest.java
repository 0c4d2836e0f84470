package jp.co.velbemex.android.elenote.contents.todo;

import android.preference.PreferenceManager;

import com.google.api.client.util.DateTime;
import com.google.api.services.tasks.Tasks;
import com.google.api.services.tasks.model.Task;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import jp.co.velbemex.android.elenote.StartApp;

import static org.junit.Assert.assertEquals;

/** J28's Tasks part: the client that the todo sync builds for the chosen account keeps what it writes. */
@RunWith(RobolectricTestRunner.class)
public class TodoSyncTaskTest {

	@Test
	public void insertedTaskIsListedInTheAccountsList() throws Exception {
		StartApp.host();
		StartApp.googleAccount("todo@example.com");
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("todo_account_name", "todo@example.com").commit();
		Tasks service = new TodoSyncTask(RuntimeEnvironment.getApplication()).service;
		String list = service.tasklists().list().execute().getItems().get(0).getId();
		DateTime due = DateTime.parseRfc3339("2026-12-24T00:00:00.000Z");

		service.tasks().insert(list, new Task().setTitle("Buy a tree").setNotes("green").setStatus("needsAction")
				.setDue(due)).execute();
		List<Task> tasks = service.tasks().list(list).execute().getItems();

		// Exactly one task is expected, so the chosen list must hold no other tasks before the
		// insert.
		assertEquals(1, tasks.size());
		assertEquals("Buy a tree", tasks.get(0).getTitle());
		assertEquals("green", tasks.get(0).getNotes());
		// Only the instants are compared, because DateTime equality also weighs the time-zone
		// offset, which the returned due value may carry differently.
		assertEquals(due.getValue(), tasks.get(0).getDue().getValue());
	}
}
