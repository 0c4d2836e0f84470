/*
 * Base for one list row that keeps a row id and a check value, and leaves drawing the row into a
 * given view group to each subclass.
 */
package jp.co.velbemex.android.elenote.container;

import android.view.LayoutInflater;
import android.view.ViewGroup;

public abstract class ListData {
	private int rowid;
	private int check;
	
	public final int getRowid(){
		return rowid;
	}
	
	public final void setRowid(int rowid){
		this.rowid = rowid;
	}
	
	public final int getCheck(){
		return check;
	}
	
	public final void setCheck(int chk){
		check = chk;
	}
	
	public abstract void setView(LayoutInflater inflater ,ViewGroup view);
}
