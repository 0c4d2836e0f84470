/*
 * Callback that receives a sync run's Integer result through refresh.
 */
package jp.co.velbemex.android.elenote.contents;

public abstract class TodoSyncObserver {

    /**
     *
     * 同期後のビューの更新と、値を受け取りエラー処理などを行うメソッド
     *
     * @param val 同期結果
     *
     */
    public abstract void refresh(Integer val);
}
