/*
 * Downloads a JSON template description, copies its colours, opacities, background images, fonts,
 * toolbar icon colour and one-point images into the ViewSettingData loaded for the given view
 * setting, saves it, and reports the outcome to an OnApplyListener. doInBackground does all
 * network and file work on the worker thread, calling downloadBackground, downloadFont and
 * downloadOnePoint in turn; these share one byte buffer and a font URL cache and run one after
 * another. Success is the value 1, reached only after saveSettingData and the unused-image
 * cleanup; any caught exception yields 0, which onPostExecute turns into a boolean for the
 * listener on the UI thread.
 */
package jp.co.velbemex.android.elenote.calendarview.custom.preference;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import jp.co.velbemex.android.elenote.calendarview.custom.container.ViewSettingData;
import jp.co.velbemex.android.elenote.calendarview.custom.util.ContentImageUtil;
import jp.co.velbemex.android.elenote.util.LogWriter;

import org.json.JSONException;
import org.json.JSONObject;

public class ApplyTemplateTask extends AsyncTask<Integer, Integer, Integer> {
	private Context mContext;
	private String mDownloadUrl;
	private ViewSettingData mViewSettingData;
	private String mTemplateName;
	/**
	 * Maps each font download URL to its saved file path so a font used for dates, weekdays and
	 * events is fetched once per task; a null entry counts as not yet downloaded.
	 */
	HashMap<String, String> mDownloadedFontPath = new HashMap<String, String>();
	private String mPriceId;
	
	/**
	 * The settings object is loaded when the task is built and changed only in doInBackground;
	 * viewSettingId and view_type select which saved settings are edited.
	 */
	public ApplyTemplateTask(Context context, long viewSettingId, int view_type, String templateName, String downloadUrl, OnApplyListener onApplyListener, String priceId) {
		mContext = context;
		mDownloadUrl = downloadUrl;
		mOnApplyListener = onApplyListener;
		mTemplateName = templateName;
		mViewSettingData = ViewSettingData.getInstanceFromViewSettingId(context, viewSettingId, view_type);
		mPriceId = priceId;
	}
	
	@Override
	protected Integer doInBackground(Integer... arg0) {
		// Created up front; downloadBackground writes into the same folder.
		String tmpFolderPath = mContext.getFilesDir().getPath() + "/template/";
		new File(tmpFolderPath).mkdirs();
		try {
			// JSON Objectを構築
			URL url = new URL(mDownloadUrl);
			URLConnection conn = url.openConnection();
			InputStream is = conn.getInputStream();
			BufferedReader in = new BufferedReader(new InputStreamReader(is));
			StringBuilder result = new StringBuilder();
			String line;
			while((line=in.readLine()) != null){
				result.append(line);
			}
			in.close();
			JSONObject templateObj = new JSONObject(result.toString());
			// getJSONObject throws JSONException when any of the three sections is missing, so the
			// task ends with 0 before any setting is changed.
			JSONObject headerObj = templateObj.getJSONObject("header_data");
			JSONObject calendarObj = templateObj.getJSONObject("calendar_data");
			JSONObject footerObj = templateObj.getJSONObject("footer_data");
			
			// 背景色・透明度
			if (headerObj.has("background_color")) {
				// Color.parseColor throws IllegalArgumentException for an unknown colour string,
				// which ends the task with 0.
				mViewSettingData.getTemplateData().getBackgroundData().mHeaderColor = Color.parseColor(headerObj.getString("background_color"));
			}
			if (calendarObj.has("background_color")) {
				mViewSettingData.getTemplateData().getBackgroundData().mCalendarColor = Color.parseColor(calendarObj.getString("background_color"));
			}
			if (footerObj.has("background_color")) {
				mViewSettingData.getTemplateData().getBackgroundData().mFooterColor = Color.parseColor(footerObj.getString("background_color"));
			}
			
			if (headerObj.has("background_color_opacity")) {
				mViewSettingData.getTemplateData().getBackgroundData().mHeaderColorAlpha = headerObj.getInt("background_color_opacity");
			}
			if (calendarObj.has("background_color_opacity")) {
				mViewSettingData.getTemplateData().getBackgroundData().mCalendarColorAlpha = calendarObj.getInt("background_color_opacity");
			}
			if (footerObj.has("background_color_opacity")) {
				mViewSettingData.getTemplateData().getBackgroundData().mFooterColorAlpha = footerObj.getInt("background_color_opacity");
			}
			if (headerObj.has("background_image_opacity")) {
				mViewSettingData.getTemplateData().getBackgroundData().mHeaderImageAlpha = headerObj
						.getInt("background_image_opacity");
			}
			if (calendarObj.has("background_image_opacity")) {
				mViewSettingData.getTemplateData().getBackgroundData().mCalendarImageAlpha = calendarObj
						.getInt("background_image_opacity");
			}
			if (footerObj.has("background_image_opacity")) {
				mViewSettingData.getTemplateData().getBackgroundData().mFooterImageAlpha = footerObj
						.getInt("background_image_opacity");
			}
			
			// 背景画像
			String path;
			// A missing or empty background_image value leaves the current image untouched.
			if (headerObj.has("background_image") && !TextUtils.isEmpty(headerObj.getString("background_image"))) {
				path = downloadBackground(headerObj.getString("background_image"));
				// downloadBackground returns null when the download failed; the image is then kept.
				if (path != null) {
					mViewSettingData.getTemplateData().getBackgroundData().mHeaderImageUri = Uri.fromFile(new File(path));
				}
			}
			if (calendarObj.has("background_image") && !TextUtils.isEmpty(calendarObj.getString("background_image"))) {
				path = downloadBackground(calendarObj.getString("background_image"));
				if (path != null) {
					mViewSettingData.getTemplateData().getBackgroundData().mCalendarImageUri = Uri.fromFile(new File(path));
				}
			}
			if (footerObj.has("background_image") && !TextUtils.isEmpty(footerObj.getString("background_image"))) {
				path = downloadBackground(footerObj.getString("background_image"));
				if (path != null) {
					mViewSettingData.getTemplateData().getBackgroundData().mFooterImageUri = Uri.fromFile(new File(path));
				}
			}
			
			// フォント
			String dateFontDownloadPath;
			// 日付
			if (templateObj.has("date_font_downloadurl") && !TextUtils.isEmpty(templateObj.getString("date_font_downloadurl"))) {
				// Unlike backgrounds, the result is stored even when downloadFont returns null
				// after a failed download.
				dateFontDownloadPath = downloadFont(templateObj.getString("date_font_downloadurl"));
				mViewSettingData.getFontSettingData().mDateFont = dateFontDownloadPath;
			}
			
			// 曜日
			if (templateObj.has("dayofweek_font_downloadurl")
					&& !TextUtils.isEmpty(templateObj.getString("dayofweek_font_downloadurl"))) {
				dateFontDownloadPath = downloadFont(templateObj.getString("dayofweek_font_downloadurl"));
				mViewSettingData.getFontSettingData().mDayOfWeekFont = dateFontDownloadPath;
			}
			
			// イベント
			if (templateObj.has("event_font_data")) {
				// event_font_data is optional; its URL and size are each applied only when
				// present.
				JSONObject eventFontObj = templateObj.getJSONObject("event_font_data");
				if (eventFontObj.has("downloadurl") && !TextUtils.isEmpty(eventFontObj.getString("downloadurl"))) {
					dateFontDownloadPath = downloadFont(eventFontObj.getString("downloadurl"));
					mViewSettingData.getFontSettingData().mEventFont = dateFontDownloadPath;
				}
				if (eventFontObj.has("font_size")) {
					mViewSettingData.getFontSettingData().mEventFontSize = eventFontObj.getInt("font_size");
				}
			}
			
			// ツールバーアイコンカラー (1:白, 0:それ以外)
			if (templateObj.has("toolbar_icon_color")) {
				String toolbarIconColor = templateObj.getString("toolbar_icon_color");
				// Any value other than exactly "white" (case sensitive) sets 0; a missing key
				// keeps the current setting.
				if (toolbarIconColor.equals("white")) {
					mViewSettingData.setToolbarIconColor(1);
				} else {
					mViewSettingData.setToolbarIconColor(0);
				}
			}
			
			// タグ情報
			mViewSettingData.getTemplateData().setTemplateName(mTemplateName);
			
			// 1ポイントイメージの保存
			String onePointPath;
			String onePointUrl;
			if (templateObj.has("onepoint_image")) {
				onePointUrl = templateObj.getString("onepoint_image");
				// An absent or empty onepoint_image clears the one-point path to an empty string
				// instead of keeping the old one.
				if (!TextUtils.isEmpty(onePointUrl)) {
					onePointPath = downloadOnePoint(onePointUrl);
					mViewSettingData.getTemplateData().setOnePointPath(onePointPath);
				} else {
				    mViewSettingData.getTemplateData().setOnePointPath("");
                }
			} else {
			    mViewSettingData.getTemplateData().setOnePointPath("");
            }
			mViewSettingData.setPriceId(mPriceId);
			
			// Reached only if no step above threw, so a failure part way leaves the in-memory
			// object changed but not saved by this task.
			mViewSettingData.saveSettingData();
			
			ContentImageUtil.deleteUnusedBackgroundImage(mContext);
			return 1;
		} catch (MalformedURLException e1) {
			// Each handler prints the stack trace and falls through to return 0; files downloaded
			// so far are left on disk.
			e1.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	/**
	 * One buffer reused by all three download helpers, which run one after another on the worker
	 * thread.
	 */
	private final int BUFFER_SIZE = 1024;
	private byte[] buffer = new byte[BUFFER_SIZE];
	
	private String downloadFont(String fontUrl) {
		// ファイル保存先フォルダを用意
		File filesFolder = new File(mContext.getFilesDir() + "/font/");
		filesFolder.mkdirs();
		String savedPath = null;
		
		// A cached path skips the network call; the cache lives only as long as this task object.
		if (mDownloadedFontPath.get(fontUrl) != null) {
			savedPath = mDownloadedFontPath.get(fontUrl);
		} else {
			try {
				URL downloadUrl = new URL(fontUrl);
				URLConnection conn = downloadUrl.openConnection();
				InputStream is = conn.getInputStream();
				ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is, BUFFER_SIZE));
				try {
					ZipEntry entry = null;
					// Each file entry of the archive is written under the font folder, and
					// savedPath ends as the path of the last file written, which is the one
					// returned and cached.
					while ((entry = zis.getNextEntry()) != null) {
						// 保存先フォルダの外を指すエントリは無視
						File entryFile = new File(filesFolder, entry.getName());
						// Compares canonical paths, so an entry name such as ../x that resolves
						// outside the font folder is skipped and never written.
						if (!entryFile.getCanonicalPath().startsWith(filesFolder.getCanonicalPath() + File.separator)) {
							continue;
						}
						if (entry.isDirectory()) {
							entryFile.mkdirs();
							continue;
						}
						// ファイルを保存
						savedPath = mContext.getFilesDir() + "/font/" + entry.getName();
						// Creates parent folders for entries stored in subfolders inside the
						// archive.
						entryFile.getParentFile().mkdirs();
						FileOutputStream fos = new FileOutputStream(savedPath);
						try {
							int len = 0;
							// zis.read returns -1 at the end of the current entry, not of the
							// whole archive, so this copies one entry.
							while ((len = zis.read(buffer)) != -1) {
								fos.write(buffer, 0, len);
							}
							fos.flush();
						} finally {
							fos.close();
						}
					}
				} finally {
					zis.close();
				}
				// Stored after the whole archive is read; an archive with no file entries caches
				// null, which the check above treats as not downloaded.
				mDownloadedFontPath.put(fontUrl, savedPath);
				LogWriter.d("ApplyTemplateTask", "downloadFont path=" + savedPath);
			} catch (IOException e) {
				e.printStackTrace();
				// Any I/O failure, even part way through the archive, makes the font path null
				// though some entries may already be written.
				savedPath = null;
			}
		}
		
		return savedPath;
	}
	
	private String downloadBackground(String thumbnailUrl) {
		Uri loadUri = Uri.parse(thumbnailUrl);
		File dir = new File(mContext.getFilesDir().getPath() + "/template/");
		dir.mkdirs();
		// The saved name is the current time in milliseconds plus the URL's extension, e.g. a last
		// segment of header.png gives <millis>.png, so each download gets a new file instead of
		// overwriting an older one.
		String fileUri = dir.getPath() + "/" + System.currentTimeMillis() + "."
				+ getSuffix(loadUri.getLastPathSegment());
		try {
			URL url = new URL(thumbnailUrl);
			URLConnection conn = url.openConnection();
			InputStream is = conn.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(is, 1024);
			try {
				// ファイルを保存
				FileOutputStream fos = new FileOutputStream(fileUri);
				try {
					int len = 0;
					while ((len = bis.read(buffer)) != -1) {
						fos.write(buffer, 0, len);
					}
					fos.flush();
				} finally {
					fos.close();
				}
			} finally {
				bis.close();
			}
			LogWriter.d("ApplyTemplateTask", "downloadBackground path=" + fileUri);
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
			fileUri = null;
		} catch (IOException e) {
			e.printStackTrace();
			// The partly written file is removed before returning null.
			new File(fileUri).delete();
			fileUri = null;
		}
		return fileUri;
	}
	
	/**
	 * Returns the text after the last dot, e.g. a.b.jpg gives jpg; a name without a dot is
	 * returned whole, and null stays null.
	 */
	public static String getSuffix(String fileName) {
		if (fileName == null)
			return null;
		int point = fileName.lastIndexOf(".");
		if (point != -1) {
			return fileName.substring(point + 1);
		}
		return fileName;
	}
	
	private OnApplyListener mOnApplyListener;
	
	@Override
	protected void onPostExecute(Integer result) {
		// Only a result of exactly 1 counts as success.
		mOnApplyListener.onApplyFinished(result == 1 ? true : false);
	}
	
	/**
	 * 画像の保存が終わった時のcallback interface
	 *
	 */
	public interface OnApplyListener {
		public void onApplyFinished(boolean ret);
	}
	
	private String downloadOnePoint(String onepointUrl) {
		// ファイル保存先フォルダを用意
		File filesFolder = new File(mContext.getFilesDir() + "/font/");
		filesFolder.mkdirs();
		String savedPath = null;
		
		try {
			URL downloadUrl;
			// onepointUrl is a format pattern filled with the numbers 1 to 12; e.g. .../pt_%s.png
			// downloads pt_1.png through pt_12.png into the font folder, each under its last path
			// segment.
			for (int i = 1; i <= 12; i++) {
				String loadOnePointUrl = String.format(onepointUrl, Integer.toString(i));
				Uri loadUri = Uri.parse(loadOnePointUrl);
				String fileName = loadUri.getLastPathSegment();
				// 保存先フォルダの外を指すファイル名は無視
				File onePointFile = new File(filesFolder, String.valueOf(fileName));
				// Names resolving outside the font folder are skipped; String.valueOf turns a null
				// last segment into the name "null".
				if (!onePointFile.getCanonicalPath().startsWith(filesFolder.getCanonicalPath() + File.separator)) {
					continue;
				}
				downloadUrl = new URL(loadOnePointUrl);
				URLConnection conn = downloadUrl.openConnection();
				InputStream is = conn.getInputStream();
				try {
					savedPath = mContext.getFilesDir() + "/font/" + fileName;
					FileOutputStream fos = new FileOutputStream(savedPath);
					try {
						int len = 0;
						while ((len = is.read(buffer)) != -1) {
							fos.write(buffer, 0, len);
						}
						fos.flush();
					} finally {
						fos.close();
					}
				} finally {
					is.close();
				}
			}
			
			// The returned path is built from the unformatted pattern's last segment, e.g.
			// files/font/pt_%s.png, so the caller receives a pattern rather than one file.
			String[] spritPath = onepointUrl.split("/");
			String basePath = spritPath[spritPath.length - 1];
			savedPath = mContext.getFilesDir() + "/font/" + basePath;
		} catch (IOException e) {
			e.printStackTrace();
			// One failed download makes the whole result null, though images already saved stay in
			// the font folder.
			savedPath = null;
		}
		
		return savedPath;
	}
}
