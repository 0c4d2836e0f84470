/*
 * Builds the navigation drawer. The constructor inflates the drawer layout, fills the header with
 * the app icon and name, and builds a list from parallel title and icon array resources. List
 * positions are the MenuIndex constants, which DrawerMenuAdapter uses to highlight the current
 * screen and mMenuSelectListener uses to decide the action, so the resource arrays and MenuIndex
 * must keep the same order. Rows without an icon are drawn as disabled headers, and rows marked
 * invisible shrink to one pixel. A click closes the parent DrawerLayout, then starts an activity,
 * shows a confirmation dialog, flips the view or requests a sync.
 */
package jp.co.velbemex.android.elenote.calendarview.custom.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.co.velbemex.android.elenote.calendar.util.CalendarReceiver;
import jp.co.velbemex.android.elenote.calendarview.custom.AbstCalendarActivity;
import jp.co.velbemex.android.elenote.calendarview.custom.HandWriteDownloadActivity;
import jp.co.velbemex.android.elenote.calendarview.custom.MonthlyCalendarActivity;
import jp.co.velbemex.android.elenote.calendarview.custom.R;
import jp.co.velbemex.android.elenote.calendarview.custom.WeeklyCalendarActivity;
import jp.co.velbemex.android.elenote.calendarview.custom.billing.AdRemoveActivity;
import jp.co.velbemex.android.elenote.calendarview.custom.billing.BillingUtil;
import jp.co.velbemex.android.elenote.calendarview.custom.billing.PointManageActivity;
import jp.co.velbemex.android.elenote.calendarview.custom.preference.ViewSettingActivity;
import jp.co.velbemex.android.elenote.util.EleNotePackageUtil;

public class DrawerMenuLayout extends FrameLayout{
	/**
	 * Shared with DrawerMenuAdapter, which inflates each row with it.
	 */
	LayoutInflater mInflater;

	public DrawerMenuLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mInflater = LayoutInflater.from(context);
		// レイアウト作成
		View root = mInflater.inflate(R.layout.drawer_menu, null);
		addView(root);
		// In the layout editor only the inflated layout is shown; resources, billing, the header
		// and the listener are skipped.
		if(!isInEditMode()){
			setupHeader();

			// メニュー表示文字列、アイコンの取得
			TypedArray menuIcons = context.getResources().obtainTypedArray(R.array.drawer_menu_icons);
			String[] menuTitles = context.getResources().getStringArray(R.array.drawer_menu_titles);

			List<String> titleList = new ArrayList<String>();
			List<Drawable> drawableList = new ArrayList<Drawable>();
			List<Boolean> visibleList = new ArrayList<Boolean>();
			// Builds three parallel lists with one entry per title. An icon slot with no value
			// yields null, which later marks that row as a header.
			for (int i = 0; i < menuTitles.length; i++) {
				titleList.add(menuTitles[i]);
				if (menuIcons.hasValue(i)) {
					drawableList.add(menuIcons.getDrawable(i));
				} else {
					drawableList.add(null);
				}
				// 各アイテムの可視/不可視
				visibleList.add(true);
			}
			// Called after all drawables are read, since a TypedArray must not be used after
			// recycle.
			menuIcons.recycle();
			// リストの表示制御(広告系アイテム)
			if(BillingUtil.isPremiumUser(getContext())){
				// Position 19 (REMOVE_ADS) is hard-coded here, so the titles array needs at least 20
				// entries or set throws.
				visibleList.set(19, false);
			}
			// The refill entry is hidden whatever the billing state. It stays in the list, so the
			// later positions do not shift.
			visibleList.set(MenuIndex.ADD_REFILL, false);

			// Adapterの生成
			DrawerMenuAdapter adapter = 
					new DrawerMenuAdapter(context, titleList, drawableList, visibleList);
			// ドロワメニューにAdapterを設定
			ListView lv = (ListView)findViewById(R.id.ll_drawer_menu);
			lv.setAdapter(adapter);
			lv.setOnItemClickListener(mMenuSelectListener);
		}
	}

	public class DrawerMenuAdapter extends ArrayAdapter<String>{
		List<String> mTitles;
		List<Drawable> mMenuIcons;
		List<Boolean> mItemVisible;
		public DrawerMenuAdapter(Context context, List<String> titles, List<Drawable> menuIcons, List<Boolean> itemVisible){
			// Resource id 0 is given because getView inflates its own row layout; ArrayAdapter
			// still takes its item count from titles.
			super(context, 0, titles);
			mTitles = titles;
			mMenuIcons = menuIcons;
			mItemVisible = itemVisible;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// Reuses convertView. Each branch below resets the icon, selection, colors, text size,
			// visibility and layout params, so a recycled row keeps no styling from its previous
			// position.
			View itemView = convertView;
			if(itemView == null){
				itemView = mInflater.inflate(R.layout.drawer_menu_item, null);
			}
			ImageView iconIv = (ImageView)itemView.findViewById(R.id.iv_setting_icon);
			TextView titleTv = (TextView)itemView.findViewById(R.id.tv_setting_title);
			iconIv.setSelected(false);
			if(mMenuIcons.get(position) != null){
				iconIv.setImageDrawable(mMenuIcons.get(position));
				iconIv.setVisibility(View.VISIBLE);
				itemView.setBackgroundColor(Color.TRANSPARENT);
				// Highlights the entry for the screen in use: the month row when the host is
				// MonthlyCalendarActivity, the week row when it is WeeklyCalendarActivity.
				if(position == MenuIndex.VIEW_MONTH && getContext() instanceof MonthlyCalendarActivity){
					titleTv.setTextColor(getContext().getResources().getColor(R.color.drawer_menu_title_text_selected));
					iconIv.setSelected(true);
				}
				else if(position == MenuIndex.VIEW_WEEK && getContext() instanceof WeeklyCalendarActivity){
					titleTv.setTextColor(getContext().getResources().getColor(R.color.drawer_menu_title_text_selected));
					iconIv.setSelected(true);
				}
				else{
					titleTv.setTextColor(getContext().getResources().getColor(R.color.drawer_menu_item_text));
				}
				titleTv.setTextSize(14.0f);
			}
			else{
				// A null icon marks a section header: icon removed, header background, disabled
				// text color and smaller text.
				iconIv.setImageDrawable(null);
				iconIv.setVisibility(View.GONE);
				itemView.setBackgroundColor(getContext().getResources().getColor(R.color.drawer_menu_title_background));
				titleTv.setTextColor(getContext().getResources().getColor(R.color.drawer_menu_title_disabled_text));
				titleTv.setTextSize(12.0f);
			}
			titleTv.setText(mTitles.get(position));
			// Hidden rows stay in the adapter so positions still match MenuIndex. Their row views
			// get GONE plus a 1-pixel height, so they take almost no space.
			if(mItemVisible.get(position)){
				itemView.setVisibility(View.VISIBLE);
				itemView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
			}
			else{
				itemView.setVisibility(View.GONE);
				itemView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 1));
			}
			return itemView;
		}
		
		/**
		 * Only rows with an icon are clickable, so header rows never reach mMenuSelectListener.
		 */
		public boolean isEnabled(int position){
			if(mMenuIcons.get(position) != null){
				return true;
			}
			else{
				return false;
			}
		}
	}

    private AdapterView.OnItemClickListener mMenuSelectListener = 
    		new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Expects the parent to be a DrawerLayout, and closes it before acting so the drawer
			// is shut when the next screen or dialog appears.
			DrawerLayout dl = (DrawerLayout)getParent();
			dl.closeDrawers();

			// The month and week entries do nothing when the host already is that screen; these
			// and several branches below cast the context to AbstCalendarActivity.
			if(position == MenuIndex.VIEW_MONTH){
				if(getContext() instanceof MonthlyCalendarActivity == false){
					((AbstCalendarActivity)getContext()).startMonthlyCalendarActivity();
				}
			}
			else if(position == MenuIndex.VIEW_WEEK){
				if(getContext() instanceof WeeklyCalendarActivity == false){
					((AbstCalendarActivity)getContext()).startWeeklyCalendarActivity();
				}
			}
			else if(position == MenuIndex.CHANGE_VIEW){
				((AbstCalendarActivity)getContext()).onUpFlip();
			}
			else if(position == MenuIndex.SEARCH){
				Intent intent = new Intent();
				// Targets are named by class-name strings built from
				// EleNotePackageUtil.getClassPackage() within this app's package. Search and the
				// settings screens use request code 1, the content screens use 2.
				intent.setClassName(getContext().getPackageName(), EleNotePackageUtil.getClassPackage() + ".calendar.SearchInputActivity");
				((Activity)getContext()).startActivityForResult(intent, 1);
			}
			else if(position == MenuIndex.ADD_REFILL){
				Intent intent = new Intent();
				intent.setClassName(getContext().getPackageName(), EleNotePackageUtil.getClassPackage() + ".calendar.RefillViewActivity");
				getContext().startActivity(intent);
			}
			else if(position == MenuIndex.SYNC){
				syncBroadcast();
			}
			else if(position == MenuIndex.TODO){
				Intent intent = new Intent();
				intent.setClassName(getContext().getPackageName(), EleNotePackageUtil.getClassPackage() + ".contents.TodoListActivity");
				((Activity)getContext()).startActivityForResult(intent, 2);
			}
			else if(position == MenuIndex.TEXT){
				Intent intent = new Intent();
				intent.setClassName(getContext().getPackageName(), EleNotePackageUtil.getClassPackage() + ".contents.TextMemoActivity");
				((Activity)getContext()).startActivityForResult(intent, 2);				
			}
			else if(position == MenuIndex.PHOTO){
				Intent intent = new Intent();
				intent.setClassName(getContext().getPackageName(), EleNotePackageUtil.getClassPackage() + ".contents.PhotoMemoActivity");
				((Activity)getContext()).startActivityForResult(intent, 2);				
			}
			else if(position == MenuIndex.VOICE){
				Intent intent = new Intent();
				intent.setClassName(getContext().getPackageName(), EleNotePackageUtil.getClassPackage() + ".contents.VoiceMemoActivity");
				((Activity)getContext()).startActivityForResult(intent, 2);				
			}
			else if(position == MenuIndex.HANDWRITE){
				//handWrite
				HandWriteDownloadActivity.startHandWriteActivity((Activity)getContext());
			}
			else if(position == MenuIndex.APP_SETTING){
				Intent intent = new Intent();
				intent.setClassName(DrawerMenuLayout.this.getContext().getPackageName(), EleNotePackageUtil.getClassPackage() + ".calendar.PreferenceActivity");
				((Activity)DrawerMenuLayout.this.getContext()).startActivityForResult(intent, 1);
			}
			else if(position == MenuIndex.VIEW_SETTING){
				// Passes the host's view id and view type so the settings screen acts on this
				// view.
				Intent intent = new Intent(DrawerMenuLayout.this.getContext(), ViewSettingActivity.class);
				AbstCalendarActivity cal = (AbstCalendarActivity)DrawerMenuLayout.this.getContext();
				
				intent.putExtra("view_id", cal.getViewId());
				intent.putExtra("view_type", cal.getViewType());
				((Activity)DrawerMenuLayout.this.getContext()).startActivityForResult(intent, 1);
			}
			else if(position == MenuIndex.VERSION){
				Intent intent = new Intent();
				intent.setClassName(DrawerMenuLayout.this.getContext().getPackageName(), EleNotePackageUtil.getClassPackage() + ".VersionInfoActivity");
				DrawerMenuLayout.this.getContext().startActivity(intent);			
			}
			else if(position == MenuIndex.RECOMMEND){
				Intent intent = new Intent();
				intent.setClassName(DrawerMenuLayout.this.getContext().getPackageName(), EleNotePackageUtil.getClassPackage() + ".RecommendMenuActivity");
				DrawerMenuLayout.this.getContext().startActivity(intent);			
			}
			else if(position == MenuIndex.HELP){
				// メッセージダイアログ表示
				new AlertDialog.Builder(DrawerMenuLayout.this.getContext())
				.setTitle(R.string.simple_app_name)
				.setMessage(
						getResources().getIdentifier("onLineDialog", "string", EleNotePackageUtil.getPackageName(DrawerMenuLayout.this.getContext()))
						)
						.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
							// Only Yes opens the manual URL in any app that handles ACTION_VIEW;
							// No has a null listener and just dismisses.
							public void onClick(DialogInterface dialog, int whichButton) {
								// マニュアルのURLを開く
								Intent intent = new Intent();
								intent.setAction(Intent.ACTION_VIEW);
								intent.setData(Uri.parse(getContext().getString(R.string.manual_url)));
								getContext().startActivity(intent);
							}
						})
						.setNegativeButton(R.string.btn_no, null)
				.show();
			}
			else if(position == MenuIndex.FACEBOOK){
				// メッセージダイアログ表示
				new AlertDialog.Builder(DrawerMenuLayout.this.getContext())
				.setTitle(R.string.simple_app_name)
				.setMessage(
						getResources().getIdentifier("openOtherContents", "string", EleNotePackageUtil.getPackageName(DrawerMenuLayout.this.getContext()))
						)
						.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
							// Only Yes opens the social page link from resources with ACTION_VIEW;
							// No just dismisses.
							public void onClick(DialogInterface dialog, int whichButton) {
								// FacebookのURLを開く
								Intent intent = new Intent();
								intent.setAction(Intent.ACTION_VIEW);
								intent.setData(Uri.parse(getContext().getString(R.string.velbemex_apps_facebook)));
								getContext().startActivity(intent);
							}
						})
						.setNegativeButton(R.string.btn_no, null)
				.show();
			}
			else if(position == MenuIndex.REMOVE_ADS){
				AbstCalendarActivity cal = (AbstCalendarActivity)DrawerMenuLayout.this.getContext();
				Intent intent = new Intent(DrawerMenuLayout.this.getContext(), AdRemoveActivity.class);
				// Passes the same view id and view type extras as the view settings entry.
				intent.putExtra("view_id", cal.getViewId());
				intent.putExtra("view_type", cal.getViewType());
				((Activity)DrawerMenuLayout.this.getContext()).startActivityForResult(intent, 1);
			}
			else if(position == MenuIndex.POINT_MANAGE){
				Intent intent = new Intent(DrawerMenuLayout.this.getContext(), PointManageActivity.class);
				DrawerMenuLayout.this.getContext().startActivity(intent);
			}
		}
	};

	/**
	 * Row positions in the drawer list, matched to the title and icon arrays by order. Positions
	 * 2, 7, 13 and 16 have no click branch.
	 */
	static class MenuIndex{
		public static final int VIEW_MONTH = 0;
		public static final int VIEW_WEEK = 1;
		public static final int CHANGE_VIEW = 3;
		public static final int SEARCH = 4;
		public static final int ADD_REFILL = 5;
		public static final int SYNC = 6;
		public static final int TODO = 8;
		public static final int TEXT = 9;
		public static final int PHOTO = 10;
		public static final int VOICE = 11;
		public static final int HANDWRITE = 12;
		public static final int APP_SETTING = 14;
		public static final int VIEW_SETTING = 15;
		public static final int HELP = 17;
		public static final int RECOMMEND = 18;
		public static final int REMOVE_ADS = 19;
		public static final int POINT_MANAGE = 20;
		public static final int VERSION = 21;
		public static final int FACEBOOK = 22;
	}

	/**
	 * Uses the installed app's icon from the PackageManager and the simple app name string.
	 */
	private void setupHeader(){
		ImageView appIconIv = (ImageView)findViewById(R.id.iv_app_icon);
		TextView appNameTv = (TextView)findViewById(R.id.tv_app_name);

		Drawable appIcon = getContext().getApplicationInfo().loadIcon(getContext().getPackageManager());
		appIconIv.setImageDrawable(appIcon);
		String simpleAppName = getContext().getString(R.string.simple_app_name);
		appNameTv.setText(simpleAppName);
	}

	private void syncBroadcast() {
		String urString;
		// Build.VERSION.SDK is the API level as a string. Below 8 the older "calendar" authority
		// is used, otherwise "com.android.calendar".
		if (Integer.parseInt(Build.VERSION.SDK) < 8) {
			urString = "content://calendar/";
		} else {
			urString = "content://com.android.calendar/";
		}
		Uri calUri = Uri.parse(urString);
		Bundle bundle = new Bundle();
		// The sync request carries force set to true and upload set to false as extras.
		bundle.putBoolean("force", true);
		bundle.putBoolean("upload", false);

		// A new CalendarReceiver is registered for SYNC_STATE_CHANGED before startSync, so it is
		// listening when the sync begins; this happens on every sync click.
		CalendarReceiver br = new CalendarReceiver(getContext());
		IntentFilter iFilter = new IntentFilter();
		iFilter.addAction("android.intent.action.SYNC_STATE_CHANGED");
		getContext().registerReceiver(br, iFilter);

		getContext().getContentResolver().startSync(calUri, bundle);
	}
}
