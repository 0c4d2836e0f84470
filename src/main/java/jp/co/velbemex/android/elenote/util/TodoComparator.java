package jp.co.velbemex.android.elenote.util;

import java.util.Comparator;
import java.util.Date;

import jp.co.velbemex.android.elenote.container.ListData;
import jp.co.velbemex.android.elenote.container.TodoData;

/**
 * ToDoの並び替え.
 * tag: 0 優先度, 1 ステータス, 2 作業予定日, 3 締切日 (any other value keeps the list order).
 * order: 1 昇順, -1 降順. A stored order of 0 (the prefs default) is taken as ascending.
 */
public class TodoComparator implements Comparator<ListData> {

	private static final int TAG_PRIORITY = 0;
	private static final int TAG_STATUS = 1;
	private static final int TAG_EXECUTION_DATE = 2;
	private static final int TAG_CONTRACT_DATE = 3;

	/** No key chosen yet, so the first press of any sort button sorts ascending. */
	private int tag = -1;
	private int order = 1;

	public int getTag() {
		return tag;
	}

	public void setTag(int tag) {
		this.tag = tag;
	}

	public int getOrder() {
		return order;
	}

	/**
	 * 0 or any positive value means ascending, so that "order * -1" still toggles.
	 */
	public void setOrder(int order) {
		this.order = (order < 0) ? -1 : 1;
	}

	@Override
	public final int compare(final ListData dataA, final ListData dataB) {
		if (!(dataA instanceof TodoData) || !(dataB instanceof TodoData)) {
			return 0;
		}
		final TodoData a = (TodoData)dataA;
		final TodoData b = (TodoData)dataB;

		switch (tag) {
		case TAG_PRIORITY:
			return Float.compare(a.getPriority(), b.getPriority()) * order;
		case TAG_STATUS:
			return compareInt(a.getStatus(), b.getStatus()) * order;
		case TAG_EXECUTION_DATE:
			return compareDate(a.getExecutionDate(), b.getExecutionDate());
		case TAG_CONTRACT_DATE:
			return compareDate(a.getContractDate(), b.getContractDate());
		default:
			return 0;
		}
	}

	private static int compareInt(int a, int b) {
		return (a < b) ? -1 : ((a == b) ? 0 : 1);
	}

	/** 日付なし(null)はどちらの順でも最後. */
	private int compareDate(Date a, Date b) {
		if (a == null && b == null) {
			return 0;
		} else if (a == null) {
			return 1;
		} else if (b == null) {
			return -1;
		}
		return a.compareTo(b) * order;
	}
}
