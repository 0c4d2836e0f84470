/*
 * Downloads a template description as JSON from one URL on an AsyncTask worker thread and fills a
 * DownloadTemplateData with its colours, opacities, background images, fonts, toolbar icon choice
 * and one-point images, then hands it to an OnApplyListener. doInBackground drives everything in a
 * fixed order and reports progress in steps of ten. Along the way it calls downloadBackground,
 * downloadFont and downloadOnePoint, which all stream through the shared buffer and write under
 * the app's files directory. Font archives are cached per URL in mDownloadedFontPath for the life
 * of the task. Any parsing failure, or a network failure outside the per-item helpers, makes the
 * task deliver null to onApplyFinished.
 */
package jp.co.velbemex.android.elenote.calendarview.custom.billing;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.Closeable;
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

import jp.co.velbemex.android.elenote.util.LogWriter;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadTemplateTask extends AsyncTask<Integer, DownloadTemplateTask.DownloadTemplateData, DownloadTemplateTask.DownloadTemplateData> {

	private Context				mContext;
	private String				mDownloadUrl;
	private OnApplyListener		mOnApplyListener;
	/**
	 * One result object per task, created in the constructor and filled field by field; most
	 * fields whose JSON keys are absent stay null.
	 */
	DownloadTemplateData		mDownloadTemplateData;

	private final int			BUFFER_SIZE		= 1024;
	/**
	 * Shared by the three download methods, which run one after another on the task's worker
	 * thread.
	 */
	private byte[]				buffer			= new byte[BUFFER_SIZE];

	/**
	 * Maps a font archive URL to the path of the last file extracted from it, so date and
	 * day-of-week fonts with the same URL are fetched once per task.
	 */
	HashMap<String, String> mDownloadedFontPath = new HashMap<String, String>();

	/**
	 * Integer fields left null mean the key was not in the JSON; colours are packed ARGB ints from
	 * Color.parseColor, image Uris are file Uris under files/template, and font fields are
	 * absolute paths under files/font.
	 */
	public static class DownloadTemplateData {
		public Uri		mHeaderImageUri;
		public Uri		mCalendarImageUri;
		public Uri		mFooterImageUri;
		public Integer	mHeaderColor;
		public Integer	mCalendarColor;
		public Integer	mFooterColor;
		public Integer	mHeaderColorAlpha;
		public Integer	mCalendarColorAlpha;
		public Integer	mFooterColorAlpha;
		public Integer	mHeaderImageAlpha;
		public Integer	mCalendarImageAlpha;
		public Integer	mFooterImageAlpha;
		public String	mDateFont			= null;
		public String	mDayOfWeekFont		= null;
		public String	mEventFont			= null;
		public Integer	mToolbarIconColor;
		public String	mOnePointPath;
		public Integer	mEventFontSize;
	}

	/**
	 * onApplyProgress is called from doInBackground and so runs on the worker thread, while
	 * onApplyFinished runs on the main thread through onPostExecute.
	 */
	public static interface OnApplyListener {
		public void onApplyProgress(int progress);

		public void onApplyFinished(DownloadTemplateData mDownloadTemplateData);
	}

	/**
	 * The listener must be non-null, because both progress and finish are called on it without a
	 * check.
	 */
	public DownloadTemplateTask(Context context, String downloadUrl, OnApplyListener listener) {
		mContext = context;
		mDownloadUrl = downloadUrl;
		mOnApplyListener = listener;
		mDownloadTemplateData = new DownloadTemplateData();
	}

	@Override
	protected DownloadTemplateData doInBackground(Integer... params) {
		String tmpFolderPath = mContext.getFilesDir().getPath() + "/template/";
		File tmpFolder = new File(tmpFolderPath);
		tmpFolder.mkdirs();

		try {
			URL url = new URL(mDownloadUrl);
			URLConnection con = url.openConnection();
			InputStream is = con.getInputStream();

			// Lines are joined without separators, which leaves the JSON parse unchanged because
			// line breaks outside strings are only whitespace.
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}
			br.close();
			String readStr = sb.toString();
			JSONObject json = new JSONObject(readStr);
			// All three section objects are required; a missing one throws JSONException and the
			// task yields null.
			JSONObject headerObj = json.getJSONObject("header_data");
			JSONObject calendarObj = json.getJSONObject("calendar_data");
			JSONObject footerObj = json.getJSONObject("footer_data");

			mOnApplyListener.onApplyProgress(10);

			if (headerObj.has("background_color")) {
				// Color.parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB"; an unknown
				// string throws IllegalArgumentException, which is caught below and fails the
				// whole task.
				mDownloadTemplateData.mHeaderColor = Color.parseColor(headerObj.getString("background_color"));
			}
			if (calendarObj.has("background_color")) {
				mDownloadTemplateData.mCalendarColor = Color.parseColor(calendarObj.getString("background_color"));
			}
			if (footerObj.has("background_color")) {
				mDownloadTemplateData.mFooterColor = Color.parseColor(footerObj.getString("background_color"));
			}

			mOnApplyListener.onApplyProgress(20);

			if (headerObj.has("background_color_opacity")) {
				// The opacity is stored as given, with no range check.
				mDownloadTemplateData.mHeaderColorAlpha = headerObj.getInt("background_color_opacity");
			}
			if (calendarObj.has("background_color_opacity")) {
				mDownloadTemplateData.mCalendarColorAlpha = calendarObj.getInt("background_color_opacity");
			}
			if (footerObj.has("background_color_opacity")) {
				mDownloadTemplateData.mFooterColorAlpha = footerObj.getInt("background_color_opacity");
			}

			mOnApplyListener.onApplyProgress(30);

			if (headerObj.has("background_image_opacity")) {
				mDownloadTemplateData.mHeaderImageAlpha = headerObj.getInt("background_image_opacity");
			}
			if (calendarObj.has("background_image_opacity")) {
				mDownloadTemplateData.mCalendarImageAlpha = calendarObj.getInt("background_image_opacity");
			}
			if (footerObj.has("background_image_opacity")) {
				mDownloadTemplateData.mFooterImageAlpha = footerObj.getInt("background_image_opacity");
			}

			mOnApplyListener.onApplyProgress(40);

			// An empty string counts as absent, and a failed download leaves the Uri null instead
			// of failing the task.
			if (headerObj.has("background_image") && !TextUtils.isEmpty(headerObj.getString("background_image"))) {
				String path = downloadBackground(headerObj.getString("background_image"));
				if (path != null) {
					mDownloadTemplateData.mHeaderImageUri = Uri.fromFile(new File(path));
				}
			}

			mOnApplyListener.onApplyProgress(50);

			if (calendarObj.has("background_image") && !TextUtils.isEmpty(calendarObj.getString("background_image"))) {
				String path = downloadBackground(calendarObj.getString("background_image"));
				if (path != null) {
					mDownloadTemplateData.mCalendarImageUri = Uri.fromFile(new File(path));
				}
			}

			mOnApplyListener.onApplyProgress(60);

			if (footerObj.has("background_image") && !TextUtils.isEmpty(footerObj.getString("background_image"))) {
				String path = downloadBackground(footerObj.getString("background_image"));
				if (path != null) {
					mDownloadTemplateData.mFooterImageUri = Uri.fromFile(new File(path));
				}
			}

			mOnApplyListener.onApplyProgress(70);

			// A failed or empty font download stores null in the field.
			if (json.has("date_font_downloadurl") && !TextUtils.isEmpty(json.getString("date_font_downloadurl"))) {
				String dateFontDownloadPath = downloadFont(json.getString("date_font_downloadurl"));
				mDownloadTemplateData.mDateFont = dateFontDownloadPath;
			}

			if (json.has("dayofweek_font_downloadurl") && !TextUtils.isEmpty(json.getString("dayofweek_font_downloadurl"))) {
				String dateFontDownloadPath = downloadFont(json.getString("dayofweek_font_downloadurl"));
				mDownloadTemplateData.mDayOfWeekFont = dateFontDownloadPath;
			}

			mOnApplyListener.onApplyProgress(80);

			if (json.has("event_font_data")) {
				JSONObject eventFontObj = json.getJSONObject("event_font_data");
				if (eventFontObj.has("downloadurl") && !TextUtils.isEmpty(eventFontObj.getString("downloadurl"))) {
					String dateFontDownloadPath = downloadFont(eventFontObj.getString("downloadurl"));
					mDownloadTemplateData.mEventFont = dateFontDownloadPath;
				}
				if (eventFontObj.has("font_size")) {
					mDownloadTemplateData.mEventFontSize = eventFontObj.getInt("font_size");
				}
			}

			if (json.has("toolbar_icon_color")) {
				String toolbarIconColor = json.getString("toolbar_icon_color");
				// "white" gives 1 and any other value gives 0; if the key is absent the field
				// stays null.
				if (toolbarIconColor.equals("white")) {
					mDownloadTemplateData.mToolbarIconColor = 1;
				} else {
					mDownloadTemplateData.mToolbarIconColor = 0;
				}
			}

			mOnApplyListener.onApplyProgress(90);

			// Absent or empty gives "", so a caller can tell "no image" from a failed download,
			// which leaves null.
			if (json.has("onepoint_image")) {
				String onePointUrl = json.getString("onepoint_image");
				if (!TextUtils.isEmpty(onePointUrl)) {
					String onePointPath = downloadOnePoint(onePointUrl);
					mDownloadTemplateData.mOnePointPath = onePointPath;
				} else {
					mDownloadTemplateData.mOnePointPath = "";
				}
			} else {
				mDownloadTemplateData.mOnePointPath = "";
			}

			mOnApplyListener.onApplyProgress(100);

			return mDownloadTemplateData;

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Fetches twelve numbered images into files/font and returns one path pattern for them, or
	 * null if any fetch fails.
	 */
	private String downloadOnePoint(String onepointUrl) {

		String onepointPath = null;
		FileOutputStream fos = null;
		InputStream is = null;

		File folder = new File(mContext.getFilesDir() + "/font/");
		folder.mkdirs();

		try {
			// the URL is a format string; fetch the twelve numbered images
			for (int i = 1; i <= 12; i++) {
				// For example, with ".../op_%s.png" and i = 3 the request goes to ".../op_3.png".
				String urlStr = String.format(onepointUrl, Integer.toString(i));
				Uri onePointUri = Uri.parse(urlStr);

				URL url = new URL(urlStr);
				URLConnection con = url.openConnection();
				is = con.getInputStream();

				String path = onePointUri.getLastPathSegment();
				onepointPath = mContext.getFilesDir() + "/font/" + path;
				// An image whose name would resolve outside the font folder is skipped after its
				// stream is closed.
				if (!isInsideFolder(folder, new File(onepointPath))) {
					is.close();
					continue;
				}
				fos = new FileOutputStream(onepointPath);

				int len;
				while ((len = is.read(buffer)) != -1) {
					fos.write(buffer, 0, len);
				}
				// Each pair is closed inside the loop, because fos and is are reassigned on the
				// next pass and the finally block only reaches the last ones.
				fos.flush();
				fos.close();
				is.close();
			}

			// The returned path uses the unformatted last segment, so it still holds the format
			// specifier. Images written before an IOException stay on disk even though null is
			// returned.
			String[] spritPath = onepointUrl.split("/");
			String basePath = spritPath[spritPath.length - 1];
			String path = mContext.getFilesDir() + "/font/" + basePath;

			return path;

		} catch (IOException e1) {
			e1.printStackTrace();
			return null;
		} finally {
			closeQuietly(fos);
			closeQuietly(is);
		}
	}

	/**
	 * Unzips the archive at fontUrl into files/font and returns the path of the last regular file
	 * entry written; a cache hit skips the network entirely.
	 */
	private String downloadFont(String fontUrl) {

		File folder = new File(mContext.getFilesDir() + "/font/");
		folder.mkdirs();

		String fontFilePath = null;
		if (mDownloadedFontPath.get(fontUrl) != null) {
			// すでにダウンロード済みのものはそのまま使う
			fontFilePath = mDownloadedFontPath.get(fontUrl);
		} else {

			ZipInputStream in = null;
			FileOutputStream out = null;
			try {
				URL url = new URL(fontUrl);
				URLConnection con = url.openConnection();
				InputStream is = con.getInputStream();
				in = new ZipInputStream(new BufferedInputStream(is, BUFFER_SIZE));
				ZipEntry zipEntry;
				while ((zipEntry = in.getNextEntry()) != null) {
					// The check runs before directory handling, so directory entries that resolve
					// outside the folder are skipped as well.
					if (!isInsideFolder(folder, new File(folder, zipEntry.getName()))) {
						continue;
					}
					if (zipEntry.isDirectory()) {
						new File(folder, zipEntry.getName()).mkdirs();
						continue;
					}
					fontFilePath = mContext.getFilesDir() + "/font/" + zipEntry.getName();

					// Parents are created because an archive may list a nested file without a
					// separate directory entry.
					new File(fontFilePath).getParentFile().mkdirs();
					out = new FileOutputStream(fontFilePath);
					int len;
					// ZipInputStream.read returns -1 at the end of the current entry, so each
					// output file gets only its own entry's bytes.
					while ((len = in.read(buffer)) != -1) {
						out.write(buffer, 0, len);
					}
					out.flush();
					out.close();
				}
				in.close();

				// When the archive held only directories, null is cached; get then returns null,
				// so a later call downloads again.
				mDownloadedFontPath.put(fontUrl, fontFilePath);
				LogWriter.d("ApplyTemplateTask", "downloadFont path=" + fontFilePath);
			} catch (IOException e1) {
				e1.printStackTrace();
				fontFilePath = null;
			} finally {
				closeQuietly(out);
				closeQuietly(in);
			}

		}
		return fontFilePath;

	}

	/**
	 * Saves one image under files/template with a name built from the current time, and returns
	 * its path or null on failure.
	 */
	private String downloadBackground(String thumbnailUrl) {
		Uri thumbnailUri = Uri.parse(thumbnailUrl);
		File thumbnailFolder = new File(mContext.getFilesDir().getPath() + "/template/");
		thumbnailFolder.mkdirs();

		// For example, ".../bg.png" fetched at millisecond 12345 is saved as "template/12345.png".
		String downloadFolder = thumbnailFolder.getPath() + "/" + System.currentTimeMillis() + "."
				+ getSuffix(thumbnailUri.getLastPathSegment());

		BufferedInputStream bis = null;
		FileOutputStream fos = null;
		try {
			URL url = new URL(thumbnailUrl);
			URLConnection con = url.openConnection();
			InputStream is = con.getInputStream();
			bis = new BufferedInputStream(is, BUFFER_SIZE);
			fos = new FileOutputStream(downloadFolder);

			int len;
			while ((len = bis.read(buffer)) != -1) {
				fos.write(buffer, 0, len);
			}
			fos.flush();
			fos.close();
			bis.close();

			LogWriter.d("ApplyTemplateTask", "downloadBackground path=" + downloadFolder);

		} catch (MalformedURLException m) {
			m.printStackTrace();
			downloadFolder = null;
		} catch (IOException e) {
			e.printStackTrace();
			closeQuietly(fos);
			// fos is closed before the delete so the partial file can be removed; the path then
			// becomes null for the caller.
			new File(downloadFolder).delete();
			downloadFolder = null;
		} finally {
			closeQuietly(fos);
			closeQuietly(bis);
		}

		return downloadFolder;

	}

	/**
	 * Accepts null and only prints close errors, so cleanup in finally blocks cannot replace a
	 * method's result; closing an already closed stream again is harmless here.
	 */
	private static void closeQuietly(Closeable c) {
		if (c == null) {
			return;
		}
		try {
			c.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The trailing separator keeps the folder itself and a sibling such as "font2" from matching,
	 * and canonical paths resolve ".." segments before the comparison.
	 */
	private static boolean isInsideFolder(File folder, File file) throws IOException {
		String base = folder.getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(base);
	}

	/**
	 * For example "a.tar.gz" gives "gz", "bg" (no dot) gives "bg", and null gives null, which
	 * downloadBackground concatenates as the text "null".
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

	/**
	 * Runs on the main thread and forwards null when doInBackground failed.
	 */
	@Override
	protected void onPostExecute(DownloadTemplateData downloadTemplateData) {
		mOnApplyListener.onApplyFinished(downloadTemplateData);
	}
}
