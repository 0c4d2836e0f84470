/*
 * Abstract base that keeps one database handle; subclasses supply package-private insert, update
 * and delete for a ListData row.
 */
package jp.co.velbemex.android.elenote.contents.database;

import android.database.sqlite.SQLiteDatabase;

import jp.co.velbemex.android.elenote.container.ListData;

public abstract class ContentDAO {
	private final SQLiteDatabase db;

	public ContentDAO(SQLiteDatabase db) {
		this.db = db;
	}
	
	abstract long insert(ListData data);
	abstract int update(ListData data);
	abstract int delete(int rowID);
}
