package jp.co.velbemex.android.elenote.util;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class ResultValueManager {

	private String[] resultIds;
	private String[] resultMethods;
	private boolean[] retIsTodo;
	private boolean isRefresh;
	
	public void setValues(String[] _resultIds, String[] _resultMethods, boolean[] _retIsTodo){
		//(0)
		if(resultIds == null){
			resultIds = _resultIds;
			resultMethods = _resultMethods;
			retIsTodo = _retIsTodo;
		}
		//(1)
		else{
			// For each old entry, every new entry with the same ID and flag is removed. The old
			// method becomes "delete" if the new one was, otherwise "update", and the old entry is
			// appended after the remaining new ones. Example: old (5, false, insert) and new (5,
			// false, edit) merge into one (5, false, update).
			int befSize = resultIds.length;
			List<String> dresultIds = new ArrayList<String>();
			List<String> dresultMethods = new ArrayList<String>();
			List<Boolean> dresultIsTodo = new ArrayList<Boolean>();
			//(1)-a
			for(int i =0; i < _resultIds.length; i++){
				dresultIds.add(_resultIds[i]);
				dresultMethods.add(_resultMethods[i]);
				if(_retIsTodo[i]){
					dresultIsTodo.add(true);
				}else{
					dresultIsTodo.add(false);
				}
			}
			
			
			//(1)-b
			for(int i=0; i < befSize; i++){
				for(int j = 0; j < dresultIds.size(); j++){
					if(resultIds[i].equals(dresultIds.get(j)) && 
							retIsTodo[i] == dresultIsTodo.get(j)){
							if(dresultMethods.get(j).equals("delete")){
								resultMethods[i] = "delete";
							}else{
								resultMethods[i] = "update";
							}
							dresultIds.remove(j);
							dresultMethods.remove(j);
							dresultIsTodo.remove(j);
							// Removal shifts the next element into index j, so j steps back to
							// examine it.
							j--;
					}
				}
				dresultIds.add(resultIds[i]);
				dresultMethods.add(resultMethods[i]);
				dresultIsTodo.add(retIsTodo[i]);
			}
			
			resultIds = dresultIds.toArray(new String[0]);
			resultMethods = dresultMethods.toArray(new String[0]);
			retIsTodo = new boolean[dresultIsTodo.size()];
			for(int i = 0; i < dresultIsTodo.size(); i++){
				retIsTodo[i] = dresultIsTodo.get(i);
			}
		}
		
	}
	
	public void setRefresh(boolean _isRefresh){
		isRefresh = _isRefresh;
	}
	
	public void setResultIntent(Intent intent){
		// These extra keys must match what the receiving activity reads. isRefresh is sent under
		// both "refresh" and "drawView".
		intent.putExtra("eventID", resultIds);
		intent.putExtra("method", resultMethods);
		intent.putExtra("isTodo", retIsTodo);
		intent.putExtra("refresh", isRefresh);
		intent.putExtra("drawView", isRefresh);
	}
}
