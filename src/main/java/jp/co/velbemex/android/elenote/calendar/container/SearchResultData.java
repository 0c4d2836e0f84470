/*
 * Carries one search hit as eight strings (title, start, end, location, description, all-day flag,
 * colour, id) plus two int codes, and passes between Android components as a Parcelable. Callers
 * read and write the strings by number through getdata and setdata, using the TITLE to ID
 * constants 0 to 7, while the two ints have their own accessors. writeToParcel and the private
 * Parcel constructor must handle the fields in the same order: eight strings, then two ints.
 */
package jp.co.velbemex.android.elenote.calendar.container;

import android.os.Parcel;
import android.os.Parcelable;

public class SearchResultData implements Parcelable  {
	private String title;
	private String dtstart;
	private String dtend;
	private String eventLocation;
	private String description;
	private String allday;
	private String color;
	private String id;
	private int durationtype;
	private int datatype;
	/**
	 * These are instance constants, not static, so they are reached through an object, e.g.
	 * result.TITLE; getdata and setdata compare against them.
	 */
	public final int TITLE = 0;
	public final int DTSTART = 1;
	public final int DTEND = 2;
	public final int EVENTLOCATION = 3;
	public final int DESCRIPTION = 4;
	public final int ALLDAY = 5;
	public final int COLOR = 6;
	public final int ID = 7;
	/**
	 * Shares the value 0 with TITLE.
	 */
	public final int EVENT = 0;

	/**
	 * Android uses CREATOR to rebuild instances from a Parcel and to allocate typed arrays;
	 * newArray returns an array whose slots are all null.
	 */
	public static final Parcelable.Creator<SearchResultData> CREATOR = new Parcelable.Creator<SearchResultData>() {
		@Override
		public SearchResultData createFromParcel(final Parcel in) {
			return new SearchResultData(in);
		}

		@Override
		public SearchResultData[] newArray(final int size) {
			return new SearchResultData[size];
		}
	};

	/**
	 * Leaves every string null and both ints 0 until the setters fill them.
	 */
	public SearchResultData(){
		
	}
	
	/**
	 * Reads in exactly the order writeToParcel writes. Changing one side without the other shifts
	 * every later field, e.g. the first int read would come from a string slot.
	 */
	private SearchResultData(final Parcel in) {
		title =  in.readString();
		dtstart = in.readString();
		dtend = in.readString();
		eventLocation = in.readString();
		description = in.readString();
		allday = in.readString();
		color = in.readString();
		id = in.readString();
		durationtype = in.readInt();
		datatype = in.readInt();
	}
	public int getdtype(){
		return durationtype;
	}
	
	public void setdtype(int durationType){
		this.durationtype = durationType;
	}
	

	public int getdatatype(){
		return datatype;
	}
	
	public void setdatatype(int type){
		this.datatype = type;
	}
	
	/**
	 * Any number outside 0 to 7 falls through to null, which looks the same as a field that was
	 * never set.
	 */
	public String getdata(int dataid){
		if ( dataid  == TITLE){
			return title;
		}else if ( dataid  == DTSTART){
			return dtstart;
		}else if ( dataid  == DTEND){
			return dtend;
		}else if ( dataid  == EVENTLOCATION){
			return eventLocation;
		}else if ( dataid  == DESCRIPTION){
			return description;
		}else if ( dataid  == ALLDAY){
			return allday;
		}else if ( dataid  == COLOR){
			return color;
		}else if ( dataid  == ID){
			return id;
		}
		return null;
	}
	/**
	 * An unknown dataid is ignored with no error, so a wrong number leaves the object unchanged.
	 */
	public void setdata(String data, int dataid){
		if ( dataid  == TITLE){
			 title = data;
			return ;
		}else if ( dataid  == DTSTART){
			 dtstart = data;
			return ;
		}else if ( dataid  == DTEND){
			 dtend = data;
			return ;
		}else if ( dataid  == EVENTLOCATION){
			 eventLocation = data;
			return ;
		}else if ( dataid  == DESCRIPTION){
			 description = data;
			return ;
		}else if ( dataid  == ALLDAY){
			 allday = data;
			return ;
		}else if ( dataid  == COLOR){
			 color = data;
			return ;
		}else if ( dataid  == ID){
			 id = data;
			return ;
		}
	} 
	
	@Override
	public int describeContents() {
		// 0 means the flattened data holds no file descriptors, since every field here is a string
		// or an int.
		return 0;
	}
	@Override
	public void writeToParcel(Parcel parcel, int arg1) {
		parcel.writeString(title);
		parcel.writeString(dtstart);
		parcel.writeString(dtend);
		parcel.writeString(eventLocation);
		parcel.writeString(description);
		parcel.writeString(allday);
		parcel.writeString(color);
		parcel.writeString(id);
		parcel.writeInt(durationtype);
		parcel.writeInt(datatype);

	}
}
