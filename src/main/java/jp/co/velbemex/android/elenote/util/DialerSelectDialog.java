/*
 * Shows a title-less dialog listing apps that can handle a phone URI, and starts the one chosen.
 * It runs two ACTION_VIEW queries: one on the given uri, and one on a second URI built from the
 * part after its first colon behind a fixed scheme prefix. Matches for the second query come first
 * in the list. Tapping an item saves its package and activity name in default shared preferences
 * when the checkbox is ticked, launches it with the matching URI and action, and dismisses the
 * dialog.
 */
package jp.co.velbemex.android.elenote.util;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;

import java.util.List;
import java.util.Locale;

import jp.co.velbemex.android.elenote.R;
import jp.co.velbemex.android.elenote.calendar.adapter.AppListAdapter;

/**
 * 発信アプリ選択ダイアログ
 */
public class DialerSelectDialog extends Dialog {
	
	/**
	 * Kept so the more-button listener can build and start its intent.
	 */
	Context mContext;
	LayoutInflater inflater;

	public DialerSelectDialog(final Context context, String uri) {
		super(context);

		mContext = context;
		inflater = LayoutInflater.from(context);
		final ViewGroup rootLayout = (ViewGroup) inflater.inflate(R.layout.dialler_select_dialog, null);

		// requestWindowFeature must come before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(rootLayout);

		PackageManager manage = context.getPackageManager();
		Intent getAppList = new Intent();
		getAppList.setAction(Intent.ACTION_VIEW);
		getAppList.setData(Uri.parse(uri));

		final List<ResolveInfo> list = manage.queryIntentActivities(getAppList,
				PackageManager.GET_ACTIVITIES);

		Intent get050app = new Intent();
		// This sets the view action on get050app, so its query uses the view filter.
		get050app.setAction(Intent.ACTION_VIEW);

		String app050uriStr = uri;
		// For example, "tel:123" becomes the fixed prefix plus "123". A uri with no colon gives
		// indexOf -1, so the whole string is appended.
		app050uriStr = "com050voip://keypad?" + app050uriStr.substring(app050uriStr.indexOf(":") + 1);
		LogWriter.d("DialerSelectDialog", "app050uri=" + app050uriStr + " " + uri + " index=" + uri.indexOf(":"));
		final Uri app050uri = Uri.parse(app050uriStr);
		get050app.setData(app050uri);

		final List<ResolveInfo> list050 = manage.queryIntentActivities(get050app, PackageManager.GET_ACTIVITIES);

		View moreButton = rootLayout.findViewById(R.id.more_btn);
		// The info view stays visible only when no app answers the second query and the default
		// locale equals Locale.JAPAN.
		if (list050.size() != 0 || !Locale.JAPAN.equals(Locale.getDefault())) {
			View v050info = rootLayout.findViewById(R.id.more_050_info);
			v050info.setVisibility(View.GONE);
		}
		moreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The target address comes from a string resource and opens with whatever app
				// handles ACTION_VIEW for it.
				Intent bi = new Intent(Intent.ACTION_VIEW, Uri.parse(mContext.getString(R.string.d_050plus_more_url)));
				mContext.startActivity(bi);
			}
		});

		// After this, list050 holds both result sets, so an app matching both queries appears
		// twice.
		list050.addAll(list);

		// The adapter is built on list050 itself, so a click position indexes straight into that
		// list.
		AppListAdapter adapter = new AppListAdapter(context, 0, list050);

		ListView listView = (ListView) rootLayout.findViewById(R.id.dialler_select_list);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			/**
			 * 項目がクリックされたときに呼び出されます.
			 */
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {

				// チェックされていればデフォルトのパッケージとアプリをsharedpreferenceに格納
				CheckBox defaultChk;
				defaultChk = (CheckBox) rootLayout.findViewById(R.id.default_chk);
				String packageName = list050.get(position).activityInfo.packageName;
				String appPath = list050.get(position).activityInfo.name;
				if (defaultChk.isChecked()) {
					//sharedpreferenceに書き込み
					SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
					// Written under two keys, each with its own commit.
					pref.edit().putString("default_dialer_package", packageName).commit();
					pref.edit().putString("default_dialer_app", appPath).commit();
				}

				// Intent 生成
				Intent startIntent = new Intent();

				// Activity の指定
				startIntent.setClassName(packageName, appPath);

				// 050plusだけ、URIが違うので
				if (packageName.equals("com.ntt.voip.android.com050plus")) {
					// Only this one package gets the second URI with ACTION_VIEW; every other
					// entry gets the original uri with ACTION_DIAL.
					startIntent.setData(app050uri);
					startIntent.setAction(Intent.ACTION_VIEW);
				} else {
					startIntent.setData(Uri.parse(uri));
					startIntent.setAction(Intent.ACTION_DIAL);
				}

				// Activity を呼び出す
				context.startActivity(startIntent);

				// Closes the dialog once the chosen app has been started.
				dismiss();
			}
		}); // クリックリスナ ここまで

	}


}
