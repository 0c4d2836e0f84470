/*
 * Shows a three-page image tutorial in a swipeable pager with a page indicator, and on the last
 * page reveals buttons that let the user adopt or decline this custom calendar view. Choosing to
 * use it inserts a new calendar view record into the app's calendar provider. It then links that
 * view to every calendar found at the source picked by the "save_location" preference, which is
 * either the platform calendar provider or the app's own. Either button finishes the activity, and
 * because RESULT_OK is set in onCreate the caller gets OK whichever way the tutorial is left,
 * including the back key.
 */
package jp.co.velbemex.android.elenote.calendarview.custom;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import jp.co.velbemex.android.elenote.calendarview.custom.view.ViewIndicator;
import jp.co.velbemex.android.elenote.util.EleNotePackageUtil;

public class TutorialActivity extends Activity {
	
	/**
	 * Builds one full-size ImageView per page from resourceIds, adding it to and removing it from
	 * the container directly, so the view itself is the key the pager tracks for each page.
	 */
	public class TutorialAdapter extends PagerAdapter {
		int []resourceIds = {R.drawable.tutorial_1,R.drawable.tutorial_2,R.drawable.tutorial_3};
		@Override
		public int getCount() {
			// The fixed count must match the length of resourceIds, since instantiateItem indexes
			// that array by position.
			return 3;
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView imageView = new ImageView(TutorialActivity.this);
			imageView.setImageResource(resourceIds[position]);
			container.addView(imageView, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT)); 
			return imageView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View)object);
		}


		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the ImageView itself, so identity is enough to match a page
			// to its view.
			return (view == object);
		}
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tutorial);
		
        final ViewIndicator indicator = (ViewIndicator) findViewById(R.id.viewindicator);

        final ViewPager pager = (ViewPager) findViewById(R.id.vp_tutorial);
        TutorialAdapter adapter = new TutorialAdapter();
        pager.setAdapter(adapter);
        indicator.setViewPager(pager);
        
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				indicator.updateNumOfViews();
				indicator.setPosition(position);
				// Position 2 is the last of the three pages, so the use and not-use buttons appear
				// only there; INVISIBLE rather than GONE keeps their space in the layout while
				// hidden.
				if (position == 2) {
					findViewById(R.id.ll_tutorial_buttons).setVisibility(View.VISIBLE);
				} else {
					findViewById(R.id.ll_tutorial_buttons).setVisibility(View.INVISIBLE);
				}
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffest,
					int positionOffestPixels) {
				

			}
			@Override
			public void onPageScrollStateChanged(int state) {
				
			}
		});
        
        // Set before any button is pressed, so back-key exits also report OK.
        setResult(RESULT_OK);
	}
	
	public void onUseButtonClicked(View v) {
		String refillname = getString(R.string.custom_refill_name);
		ContentValues values = new ContentValues();
		Uri groupUri;
		String save_location = EleNotePackageUtil.getEleNotePreference(this).
				getString("save_location", "google");
		// "google", which is also the default when the preference is unset, reads the platform
		// calendar provider, whose authority is "calendar" below API 8 and "com.android.calendar"
		// from API 8 on; Build.VERSION.SDK is a string, hence the parseInt.
		if (save_location.equals("google")) {
			if (Integer.parseInt(Build.VERSION.SDK) < 8) {
				groupUri = Uri.parse("content://calendar/calendars");
			}
			else {
				groupUri = Uri.parse("content://com.android.calendar/calendars");
			}
		} else {
			// Any other save_location lists calendars from the app's own calendar provider
			// authority.
			groupUri = Uri.parse("content://" + 
					EleNotePackageUtil.getEleNoteCalendarProvider(this) +
					"/calendars");
		}
		ContentResolver cr = this.getContentResolver();
		values.put("calendar_name", refillname);
		values.put("save_location", save_location);
		values.put("extends_monthly", 0);
		// The same custom package is registered for the monthly, weekly and daily views of the new
		// record, with extends_monthly set to 0.
		values.put("monthly_view_package", EleNotePackageUtil.getPackageName(this) + ".calendarview.custom");
		values.put("weekly_view_package", EleNotePackageUtil.getPackageName(this) + ".calendarview.custom");
		values.put("daily_view_package", EleNotePackageUtil.getPackageName(this) + ".calendarview.custom");
		Uri uri = cr.insert( Uri.parse("content://" + 
				EleNotePackageUtil.getEleNoteCalendarProvider(this) +
				"/calendarviews"), values);
		// The new view's row id is read from the last segment of the returned URI, so
		// ".../calendarviews/12" gives 12, and each link row below uses it.
		long id = Integer.parseInt(uri.getLastPathSegment());
		Cursor groupCursor = cr.query(groupUri,null,null,null,null);
		if (groupCursor != null) {
			// Writes one calendarswithviews row per calendar row, pairing the new view id with
			// that calendar's _id and the same save_location.
			while (groupCursor.moveToNext()) {
				ContentValues values1 = new ContentValues();
				values1.put("view_id", id);
				values1.put("calendar_id", groupCursor.getInt(groupCursor.getColumnIndex("_id")));
				values1.put("save_location", save_location);
				cr.insert(Uri.parse("content://" + 
						EleNotePackageUtil.getEleNoteCalendarProvider(this) +
						"/calendarswithviews"), values1);
			}
			groupCursor.close();
		}
		finish();
	}
	
	public void onNotUseButtonClicked(View v) {
		finish();
	}

}
