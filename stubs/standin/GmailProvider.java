/*
 * Stand-in for the mail app's provider (authority "gmail-ls") that CalledMailListActivity reads through
 * util.Gmail: a small in-memory mail store of the host device, registered by the start and the tests as the
 * host's part. It answers for the Google accounts on the device (AccountManager) and for no other:
 *   content://gmail-ls/conversations/<account>/                      conversations (_id, subject, date)
 *   content://gmail-ls/conversations/<account>/<id>/messages         their messages (_id, subject,
 *                                                                    dateReceivedMs, body)
 * Mail arrives by insert() on a conversation's messages URI, as the mail app's sync would store it.
 */
package standin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class GmailProvider extends HostProvider {
	/** Each message: account, conversation id, message id, subject, received ms, body. */
	private final List<Object[]> messages = new ArrayList<Object[]>();

	private boolean onDevice(String account) {
		for (Account known : AccountManager.get(getContext()).getAccountsByType("com.google")) {
			if (known.name.equals(account)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		List<String> path = uri.getPathSegments();
		if (path.size() < 2 || !"conversations".equals(path.get(0)) || !onDevice(path.get(1))) {
			return null;
		}
		if (path.size() == 2) {
			MatrixCursor conversations = new MatrixCursor(new String[] {"_id", "subject", "date"});
			List<Long> seen = new ArrayList<Long>();
			for (Object[] message : messages) {
				if (message[0].equals(path.get(1)) && !seen.contains(message[1])) {
					seen.add((Long) message[1]);
					conversations.addRow(new Object[] {message[1], message[3], message[4]});
				}
			}
			return conversations;
		}
		String[] columns = projection != null ? projection : new String[] {"_id", "subject", "dateReceivedMs", "body"};
		MatrixCursor found = new MatrixCursor(columns);
		for (Object[] message : messages) {
			if (message[0].equals(path.get(1)) && message[1].equals(Long.valueOf(path.get(2)))) {
				Object[] row = new Object[columns.length];
				for (int i = 0; i < columns.length; i++) {
					row[i] = columns[i].equals("_id") ? message[2] : columns[i].equals("subject") ? message[3]
							: columns[i].equals("dateReceivedMs") ? message[4] : columns[i].equals("body") ? message[5] : null;
				}
				found.addRow(row);
			}
		}
		return found;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		List<String> path = uri.getPathSegments();
		long id = messages.size() + 1;
		messages.add(new Object[] {path.get(1), Long.valueOf(path.get(2)), id, values.getAsString("subject"),
				values.getAsLong("dateReceivedMs"), values.getAsString("body")});
		getContext().getContentResolver().notifyChange(uri, null);
		return Uri.withAppendedPath(uri, String.valueOf(id));
	}
}
