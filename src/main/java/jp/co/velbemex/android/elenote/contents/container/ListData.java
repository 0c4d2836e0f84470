package jp.co.velbemex.android.elenote.contents.container;

import android.view.LayoutInflater;
import android.view.ViewGroup;

/**
 * ListViewのためのデータ格納クラス
 *
 *
 */
public abstract class ListData {

    /* データの行ID */
    private int rowid;

    /* チェックボック状態 */
    private int check;

    /**
     * @return rowidを返します。
     */
    public final int getRowid() {
        return rowid;
    }

    /**
     * @param rowid 設定する rowid
     */
    public final void setRowid(int rowid) {
        this.rowid = rowid;
    }

    /**
     * @return checkを返します。
     */
    public final int getCheck() {
        return check;
    }

    /**
     * @param chk 設定する check
     */
    public final void setCheck(int chk) {
        // The value is stored as given, with no range check.
        this.check = chk;
    }

    /**
     * データの表示用情報を設定する
     *
     * @param inflater
     */
    public abstract void setView(LayoutInflater inflater, ViewGroup view);

}
