/*
 * Fetches a small JSON file on the IntentService worker and stores its update_time value in the
 * preferences as last_news_update_time. The update-check, news and test news URLs each have a
 * Japanese and an English form, and the static getters pick one from the default locale. Network
 * and parse errors are printed and leave the stored value unchanged.
 */
package jp.co.velbemex.android.elenote;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

import jp.co.velbemex.android.elenote.util.EleNotePackageUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class NewsSyncService extends IntentService {
	
	private static final String URL_CHECK_UPDATE =
		"http://app.vendor.example/data/schedulest/android/news_info_gp.json";
	private static final String URL_CHECK_UPDATE_EN =
		"http://app.vendor.example/data/schedulest/android/news_info_gp_en.json";

	public static final String URL_NEWS_FILE =
		"http://app.vendor.example/data/schedulest/android/news_gp.html";
	public static final String URL_NEWS_FILE_EN =
		"http://app.vendor.example/data/schedulest/android/news_gp_en.html";

	
	public static final String URL_DEV_FILE = 
		"http://app.vendor.example/data/schedulest/android/test/news_gp.html";
	public static final String URL_DEV_FILE_EN = 
		"http://app.vendor.example/data/schedulest/android/test/news_gp_en.html";

	SharedPreferences settings;
	
	public NewsSyncService(String name) {
		super(name);
	}
	
	/**
	 * The platform needs a public no-argument constructor to create the service; the name is
	 * passed on for the worker thread.
	 */
	public NewsSyncService() {
		this("NewsSyncService");
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		settings = EleNotePackageUtil.getEleNotePreference(this);
		
		try {
			URL checkupdateUrl = new URL(NewsSyncService.getCheckUpdateFile());
			InputStream is = checkupdateUrl.openStream();
			String jsonStr = "";
			try {
				InputStreamReader isr = new InputStreamReader(is, "UTF-8");
				BufferedReader br = new BufferedReader(isr);
				
				String str;
				// Lines are joined without separators, which does no harm to JSON, where line
				// breaks only appear as whitespace between tokens.
				while( ( str = br.readLine() ) != null ){
					jsonStr += str;
				}
			} finally {
				is.close();
			}
			
			try {
				JSONObject jsonObject = new JSONObject(jsonStr);
				String updateDate = jsonObject.getString("update_time");
				settings.edit().putString("last_news_update_time", updateDate).commit();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
	public static String getNewsFile(){
		// Only an exact match with ja_JP picks the Japanese file; Japanese with another country or
		// none, and every other locale, get the English one.
		return Locale.JAPAN.equals(Locale.getDefault()) ? URL_NEWS_FILE : URL_NEWS_FILE_EN;
	}
	
	public static String getDevNewsFile(){
		return Locale.JAPAN.equals(Locale.getDefault()) ? URL_DEV_FILE : URL_DEV_FILE_EN;
	}
	
	public static String getCheckUpdateFile(){
		return Locale.JAPAN.equals(Locale.getDefault()) ? URL_CHECK_UPDATE : URL_CHECK_UPDATE_EN;
	}
}
