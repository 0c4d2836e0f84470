package jp.co.velbemex.android.elenote.contents.todo;

/**
 * Receives the result of a todo sync task.
	 */
	public abstract class TodoSyncObserver {
		public abstract void refresh(Integer result);
}
