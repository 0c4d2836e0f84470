/*
 * Loads the widget's drawables, colors and image arrays from a design package named in the default
 * preferences, or from the app's own package when that package cannot be found. The constructor
 * picks the resource context and calls initIds once, which caches resource ids, color lists and
 * typed arrays in fields that the getters then return. An event color is mapped to a palette index
 * by indexOfColor, by exact match or else by nearest RGB entry. That index selects the background
 * and marker images and the event title text colors. The single-color getters substitute fixed
 * defaults for any color that stayed 0.
 */
package jp.co.velbemex.android.elenote.appwidget;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import jp.co.velbemex.android.elenote.R;
import jp.co.velbemex.android.elenote.util.EleNotePackageUtil;

public class WidgetResourceManager {

	/**
	 * Preference key whose value is the design package name; when the key is absent the app's own
	 * package name is used.
	 */
	private static final String CURRENT_DESIGN_PACKAGE = "widget_design_package";
	private static final String TAG = WidgetResourceManager.class.getSimpleName();
	
	/**
	 * The app's own context; its resources supply the event palettes, while mResources comes from
	 * the design package.
	 */
	private Context mContext;
	private int mWaBodyTodayDrawableId;
	private int mWmPanelDrawableId;
	private int mWmEventTodoDoDrawableId;
	private int mWmEventTodoUnDoDrawableId;
	private Resources mResources;
	private int mWaBodyDayoffBg;
	private int mWdPanel;
	private int mWdHeaderIcon;
	private int mWwPanel;
	private int mWtPanel;
	private int mWtHeaderIcon;
	/**
	 * These three typed arrays are indexed by the palette position from indexOfColor, and entry 0
	 * serves as the fallback when no position is found.
	 */
	private TypedArray widgetEventBackgroundImages;
	private TypedArray widgetEventMarkerImages;
	private TypedArray widgetDailyEventMarkerImages;
	/**
	 * Palette from the app's own resources; the two title text color lists must match its size, or
	 * be empty, for the string color getters.
	 */
	private List<Integer> eventColors;
	private List<Integer> eventNormalStringColors;
	private List<Integer> eventAllDayStringColors;
	/**
	 * Palette searched by indexOfColor, so its positions are the ones used to index the image
	 * arrays and text color lists.
	 */
	private List<Integer> eventBaseColors17;
	/**
	 * Each color field stays 0 when the design package lacks that color resource, and its getter
	 * then returns a fixed default instead.
	 */
	private int widgetWindowTitleColor;
	private int widgetWeekHeadWeekOfDayColor;
	private int widgetInnerDateColor;
	private int widgetOuterDateColor;
	private int widgetRokuyoColor;
	private int widgetWeekOfYearColor;
	private int widgetTimelineColor;
	private int widgetDescriptionColor;
	private int widgetTodoTitleColor;
	private Context resourceContext;
	/**
	 * Set to the app's own package when the preferred package cannot be opened, so later
	 * getIdentifier calls search the package actually loaded.
	 */
	String currentPackage;

	public WidgetResourceManager(Context context){
		mContext = context;		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		currentPackage =  pref.getString(CURRENT_DESIGN_PACKAGE, context.getPackageName()) ;
		try {
			// Flags 0 request a plain context for reading the other package's resources;
			// NameNotFoundException reverts both the context and the package name to the app's
			// own.
			resourceContext = context.createPackageContext(currentPackage, 0);
		} catch (PackageManager.NameNotFoundException e) {
			resourceContext = context;
			currentPackage = context.getPackageName();
		}
		mResources = resourceContext.getResources();
		// Must run after mResources is set, because every lookup in initIds goes through it.
		initIds();
	}
	
	private void initIds() {
		// getIdentifier returns 0 when the name is not in the package, so a missing drawable
		// leaves its field, and the value its getter returns, at 0.
		mWaBodyTodayDrawableId = mResources.getIdentifier("wa_body_today","drawable",currentPackage);
		mWaBodyDayoffBg = mResources.getIdentifier("wa_body_dayoff_bg", "drawable", currentPackage);
		mWmPanelDrawableId = mResources.getIdentifier("wm_panel", "drawable", currentPackage);
		mWmEventTodoDoDrawableId = mResources.getIdentifier("wm_event_todo_do", "drawable", currentPackage);
		mWmEventTodoUnDoDrawableId = mResources.getIdentifier("wm_event_todo_undo", "drawable", currentPackage);
		mWdPanel = mResources.getIdentifier("wd_panel", "drawable", currentPackage);
		mWdHeaderIcon = mResources.getIdentifier("wd_header_icon", "drawable", currentPackage);
		mWwPanel = mResources.getIdentifier("ww_panel", "drawable", currentPackage);
		mWtPanel = mResources.getIdentifier("wt_panel", "drawable", currentPackage);
		mWtHeaderIcon = mResources.getIdentifier("wt_header_icon", "drawable", currentPackage);
		
		SharedPreferences pref = EleNotePackageUtil.getEleNotePreference( mContext );
		
		int[] eventColorArray;
		String localStr = "";
		// The save_location preference, default "google", chooses between the Google and local
		// palettes; the local choice also sets the "local_" prefix used for the image arrays
		// further down.
		if(pref.getString("save_location", "google").equals("google")){
			eventColorArray = mContext.getResources().getIntArray(R.array.event_colors);
		}else{
			eventColorArray = mContext.getResources().getIntArray(R.array.local_event_colors);
			localStr = "local_";
		}
		eventColors = new ArrayList<Integer>();
		
		for(int i = 0; i < eventColorArray.length; i++){
			eventColors.add(eventColorArray[i]);
		}
		
		
		int[] eventColorArray17;		
		eventBaseColors17 = new ArrayList<Integer>();
		// In local mode both palettes come from the same local_event_colors array, so eventColors
		// and eventBaseColors17 have equal length there.
		if(pref.getString("save_location", "google").equals("google")){
			eventColorArray17 = mContext.getResources().getIntArray(R.array.event_colors17);
		}else{
			eventColorArray17 = mContext.getResources().getIntArray(R.array.local_event_colors);
		}
		
		
		for(int i = 0; i < eventColorArray17.length; i++){
			eventBaseColors17.add(eventColorArray17[i]);
		}
		
		int eventNormalStringColorId;
		if(pref.getString("save_location", "google").equals("google")){
			eventNormalStringColorId = mResources.getIdentifier("widget_normal_event_title_colors", "array", resourceContext.getPackageName());
		}else{
			eventNormalStringColorId = mResources.getIdentifier("widget_normal_local_event_title_colors", "array", resourceContext.getPackageName());
		}
		// When the design is the app's own package, or the design package has no such array, the
		// text colors are a copy of the palette, so their count always matches eventColors.
		if(mContext.getPackageName().equals(resourceContext.getPackageName()) || eventNormalStringColorId == 0){
			eventNormalStringColors = new ArrayList<Integer>();
			for(int i = 0; i < eventColorArray.length; i++){
				eventNormalStringColors.add(eventColorArray[i]);
			}
		}else{
			int[] eventNormalStringColorArray = mResources.getIntArray(eventNormalStringColorId);
			eventNormalStringColors = new ArrayList<Integer>(); 
			for(int i = 0; i < eventNormalStringColorArray.length; i++){
				eventNormalStringColors.add(eventNormalStringColorArray[i]);
			}
		}
		
		int eventAllDayStringColorId;
		if(pref.getString("save_location", "google").equals("google")){
			// Two names are tried in order; if neither exists the list is left empty and
			// getEventAllDayStringColor returns -1 for every color.
			eventAllDayStringColorId = mResources.getIdentifier("event_string_colors", "array", resourceContext.getPackageName());
			if(eventAllDayStringColorId == 0){
				eventAllDayStringColorId = mResources.getIdentifier("widget_allday_event_title_colors", "array", resourceContext.getPackageName());
			}
		}else{
			eventAllDayStringColorId = mResources.getIdentifier("local_event_string_colors", "array", resourceContext.getPackageName());
			if(eventAllDayStringColorId == 0){
				eventAllDayStringColorId = mResources.getIdentifier("widget_allday_local_event_title_colors", "array", resourceContext.getPackageName());
			}
		}
		if(eventAllDayStringColorId != 0){
			int[] eventAlldayStringColorArray = mResources.getIntArray(eventAllDayStringColorId);
			eventAllDayStringColors = new ArrayList<Integer>(); 
			for(int i: eventAlldayStringColorArray){
				eventAllDayStringColors.add(i);
			}
		}else{
			eventAllDayStringColors = new ArrayList<Integer>(); 
		}
		
		// title_string_color takes priority over widget_window_title_color when both exist.
		int titleStringColorID = mResources.getIdentifier("title_string_color", "color", resourceContext.getPackageName());
		int widgetWindowTitleColorId = mResources.getIdentifier("widget_window_title_color", "color", resourceContext.getPackageName());
		if(titleStringColorID != 0){
			widgetWindowTitleColor = mResources.getColor(titleStringColorID);
		}else if(widgetWindowTitleColorId != 0){
			widgetWindowTitleColor = mResources.getColor(widgetWindowTitleColorId);
		}
		
		int widgetWeekHeadWeekOfDayId =  mResources.getIdentifier("widget_week_head_week_of_day_color", "color", resourceContext.getPackageName());
		if(widgetWeekHeadWeekOfDayId != 0){
			widgetWeekHeadWeekOfDayColor = mResources.getColor(widgetWeekHeadWeekOfDayId);
		}
		
		int widgetInnerDateColorId = mResources.getIdentifier("widget_inner_date_color", "color", resourceContext.getPackageName());
		if(widgetInnerDateColorId != 0){
			widgetInnerDateColor = mResources.getColor(widgetInnerDateColorId);
		}
		int widgetOuterDateColorId = mResources.getIdentifier("widget_outer_date_color", "color", resourceContext.getPackageName());
		if(widgetOuterDateColorId != 0){
			widgetOuterDateColor = mResources.getColor(widgetOuterDateColorId);
		}
		int widgetRokuyoColorId = mResources.getIdentifier("widget_rokuyo_color", "color", resourceContext.getPackageName());
		if(widgetRokuyoColorId != 0){
			widgetRokuyoColor = mResources.getColor(widgetRokuyoColorId);
		}
		int widgetWeekOfYearColorId = mResources.getIdentifier("widget_week_of_year_color", "color", resourceContext.getPackageName());
		if(widgetWeekOfYearColorId != 0){
			widgetWeekOfYearColor = mResources.getColor(widgetWeekOfYearColorId);
		}
		int widgetTimelineColorId = mResources.getIdentifier("widget_timeline_color", "color", resourceContext.getPackageName());
		if(widgetTimelineColorId != 0){
			widgetTimelineColor = mResources.getColor(widgetTimelineColorId);
		}
		int widgetDescriptionColorId = mResources.getIdentifier("widget_description_color", "color", resourceContext.getPackageName());
		if(widgetDescriptionColorId != 0){
			widgetDescriptionColor = mResources.getColor(widgetDescriptionColorId);
		}
		int widgetTodoTitleColorId = mResources.getIdentifier("widget_todo_titele_color", "color", resourceContext.getPackageName());
		if(widgetTodoTitleColorId != 0){
			widgetTodoTitleColor = mResources.getColor(widgetTodoTitleColorId);
		}
		
		// obtainTypedArray needs a valid id, so the design package must define these arrays under
		// the prefixed names chosen by save_location.
		int wEventBackgroundImagesId = mResources.getIdentifier(localStr + "wm_event_bg", "array", currentPackage);
		widgetEventBackgroundImages = mResources.obtainTypedArray(wEventBackgroundImagesId);
		int wEventMarkerImagesId = mResources.getIdentifier(localStr + "wm_event_marker", "array", currentPackage);
		widgetEventMarkerImages = mResources.obtainTypedArray(wEventMarkerImagesId);
		int wDailyEventMarkerImagesId = mResources.getIdentifier(localStr + "wd_event_marker", "array", currentPackage);
		widgetDailyEventMarkerImages = mResources.obtainTypedArray(wDailyEventMarkerImagesId);
		
	}

	public int getmWmPanelDrawableId() {
		return mWmPanelDrawableId;
	}
	
	public int getmWmEventTodoDoDrawableId() {
		return mWmEventTodoDoDrawableId;
	}
	
	public int getmWmEventTodoUnDoDrawableId() {
		return mWmEventTodoUnDoDrawableId;
	}
	
	public Resources getmResources() {
		return mResources;
	}

	public int getmWaBodyTodayDrawableId() {
		return mWaBodyTodayDrawableId;
	}
	
	public int getmWaBodyDayoffBg() {
		return mWaBodyDayoffBg;
	}
	
	public int getmWdPanel() {
		return mWdPanel;
	}

	public int getmWdHeaderIcon() {
		return mWdHeaderIcon;
	}

	public int getmWwPanel() {
		return mWwPanel;
	}
	
	public int getmWtPanel() {
		return mWtPanel;
	}

	public int getmWtHeaderIcon() {
		return mWtHeaderIcon;
	}
	
	/**
	 * An unmatched color falls back to entry 0; getResourceId returns 0 when the chosen entry is
	 * not a resource reference.
	 */
	public int getWidgetBackgroundResourceId(int color){
		int index = indexOfColor(color);
		if(index == -1) return widgetEventBackgroundImages.getResourceId(0, 0);
		return widgetEventBackgroundImages.getResourceId(index, 0);
	}
	
	public int getWidgetMarkerResourceId(int color){
		int index = indexOfColor(color);
		if(index == -1) return widgetEventMarkerImages.getResourceId(0, 0);
		return widgetEventMarkerImages.getResourceId(index, 0);
	}
	
	public int getWidgetDailyMarkerResourceId(int color){
		int index = indexOfColor(color);
		if(index == -1) return widgetDailyEventMarkerImages.getResourceId(0, 0);
		return widgetDailyEventMarkerImages.getResourceId(index, 0);
	}
	
	/**
	 * First tries an exact match with List.indexOf, which compares the whole ARGB value. Otherwise
	 * it returns the palette position with the smallest sum of red, green and blue distances,
	 * ignoring alpha. For example, 0xFF102030 (16,32,48) against entries (0,0,0) and (20,30,40)
	 * gives distances 96 and 14, so position 1 is returned. The result is -1 only when the palette
	 * is empty.
	 */
	private int indexOfColor(int color) {
		int index = eventBaseColors17.indexOf(color);
		if(index == -1){
			int cnt = 0;
			int[] rgbBaseColor = {Color.red(color), Color.green(color), Color.blue(color)};
			int[] rgbNearDummy = {-1, -1, -1};
			for(int eColor : eventBaseColors17){
				int rgbTest[] = {Color.red(eColor), Color.green(eColor), Color.blue(eColor)};
				//get biggest base color number of base color.
				//if max color were blue, maxColorID is 2;
				int iMax = -1;
				// Channel position of the largest component, with the first channel kept on ties;
				// for example (200,50,200) gives 0.
				int maxColorID = 0;
				int count = 0;
				for(int i : rgbTest){
					if(iMax < i){
						iMax = i;
						maxColorID = count;
					}
					count++;
				}
				// A candidate is taken only if the sum of its three channel distances is smaller
				// than the best seen so far, or no best exists yet.
				int dist = Math.abs(rgbBaseColor[0] - rgbTest[0]) + Math.abs(rgbBaseColor[1] - rgbTest[1])
						+ Math.abs(rgbBaseColor[2] - rgbTest[2]);
				// The three rgbNearDummy entries are always written together, so a -1 in any of
				// them means no candidate has been taken yet.
				if( rgbNearDummy[maxColorID] == -1 || dist < rgbNearDummy[0] + rgbNearDummy[1] + rgbNearDummy[2]){
					// need compare all color.
					// within range check
					boolean regularColor= true;
					for(int index2 = 0; index2 < 3; index2++){
						if(index2 == maxColorID) continue;
						// Ties keep the earlier palette entry.
						if( rgbNearDummy[index2] == -1 || dist < rgbNearDummy[0] + rgbNearDummy[1] + rgbNearDummy[2]){
							continue;
						}
						regularColor= false;
						break;
					}
					
					//if the distance sum is nearer than before, take this color.
					if(regularColor){
						// cnt is this entry's position in eventBaseColors17.
						index = cnt;
						//it's current base color is near now. Then data should replace
						for(int index2 =0;index2 < 3;index2++){
							// Stores the per-channel distances, and their sum is the bar that any
							// later palette entry must beat.
							rgbNearDummy[index2] = Math.abs(rgbBaseColor[index2] - rgbTest[index2]);
						}
					}
				}
				cnt++;
			}
		}
		return index;
	}

	/**
	 * Throws when the list is non-empty but its size differs from eventColors; an empty list skips
	 * the throw and leads to -1.
	 */
	public int getEventAllDayStringColor(int color) {
		if(eventAllDayStringColors.size() != 0 && eventColors.size() != eventAllDayStringColors.size()){
			throw new RuntimeException("eventColors and eventAllDayStringColors are not same count. :" 
					+ "eventColors count is " + eventColors.size() + ", but eventAllDayStringColors count is "+ eventAllDayStringColors.size());
		}
		int index = indexOfColor(color);
		if(index == -1 || eventColors.size() != eventAllDayStringColors.size()) return -1;
		return eventAllDayStringColors.get(index);
	}
	
	/**
	 * In the fallback branch of initIds this list is a copy of the palette, so the size check only
	 * throws for a design package array of a different length.
	 */
	public int getEventStringColor(int color) {
		if(eventNormalStringColors.size() != 0 && eventColors.size() != eventNormalStringColors.size()){
			throw new RuntimeException("eventColors and eventNormalStringColors are not same count. :" 
					+ "eventColors count is " + eventColors.size() + ", but eventNormalStringColors count is "+ eventNormalStringColors.size());
		}
		int index = indexOfColor(color);
		if(index == -1 || eventColors.size() != eventNormalStringColors.size()) return -1;
		return eventNormalStringColors.get(index);
	}

	/**
	 * Each of these getters treats 0 as "not found", so a resource whose actual value is 0 is also
	 * replaced by the default.
	 */
	public int getWindowTitleColor() {
		return widgetWindowTitleColor != 0 ? widgetWindowTitleColor:0xfffafafa; 
	}

	public int getWeekHeadWeekOfDayColor() {
		return widgetWeekHeadWeekOfDayColor != 0 ? widgetWeekHeadWeekOfDayColor:0xff444444; 
	}

	public int getInnerDateColor() {
		return widgetInnerDateColor != 0 ? widgetInnerDateColor:0xff333333;
	}

	public int getOuterDateColor() {
		return widgetOuterDateColor != 0 ? widgetOuterDateColor:0xffaaaaaa;
	}
	
	public int getRokuyoColor() {
		return widgetRokuyoColor != 0 ? widgetRokuyoColor:0xff545159;
	}

	public int getWeekOfYearColor() {
		return widgetWeekOfYearColor != 0 ? widgetWeekOfYearColor:0xff0000FF;
	}

	public int getTimelineColor() {
		return widgetTimelineColor != 0 ? widgetTimelineColor:0xff3E4D65;
	}

	public int getDescriptionColor() {
		return widgetDescriptionColor != 0 ? widgetDescriptionColor:0xff3E4D65;
	}
	
	public int getTodoTitleColor() {
		return widgetTodoTitleColor != 0 ? widgetTodoTitleColor: 0xff3E4D65;
	}

}
