/*
 * Downloads a template list as JSON on a background thread, fetches each thumbnail it names, and
 * saves a rewritten copy of the list locally. doInBackground reads the list from the URL in a
 * string resource and calls downloadThumbnail for each thumbnail URL not yet in
 * mDownloadedThumbPath. It then swaps each URL in the JSON for the local file path that map holds.
 * The result code 1 or 0 reaches onPostExecute, which tells the OnDownloadListener whether it
 * worked and where the JSON file is. Paths are built by appending text to mDownloadFilePath, so
 * that path is expected to end with a separator.
 */
package jp.co.velbemex.android.elenote.calendarview.custom.preference;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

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

import jp.co.velbemex.android.elenote.calendarview.custom.R;
import jp.co.velbemex.android.elenote.calendarview.custom.util.ContentImageUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadTemplateListTask extends AsyncTask<Integer, Integer, Integer> {

    Context mContext;
    String mDownloadFilePath;
    OnDownloadListener mOnDownloadListener;
    private final int BUFFER_SIZE = 1024;
    /**
     * Single read buffer reused for every thumbnail copy this task makes.
     */
    private byte[] buffer = new byte[BUFFER_SIZE];
    /**
     * Maps each remote thumbnail URL to the local file it was saved as, so a URL listed by several
     * templates is downloaded once and all its entries point at the same file.
     */
    HashMap<String, String> mDownloadedThumbPath = new HashMap<>();

    public DownloadTemplateListTask(Context context, String downloadFilePath, OnDownloadListener listener) {
        mContext = context;
        mDownloadFilePath = downloadFilePath;
        mOnDownloadListener = listener;
    }

    @Override
    protected Integer doInBackground(Integer[] params) {
        try {
            // テンプレートファイルフォルダを作成
            File downloadFile = new File(mDownloadFilePath);
            // The folder is made before ContentImageUtil.delete is called on it, and the new list
            // and thumbnails are written under the same path afterwards.
            downloadFile.mkdirs();
            // 元のファイルを削除
            ContentImageUtil.delete(downloadFile);
            URL url = new URL(mContext.getString(R.string.template_download_url));
            URLConnection urlConnection = url.openConnection();
            InputStream inputStream = urlConnection.getInputStream();
            BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder builder = new StringBuilder();
            String line = null;
            // readLine strips line breaks, so the lines are joined directly; JSON needs no line
            // breaks between its tokens.
            while ((line = in.readLine()) != null) {
                builder.append(line);
            }
            in.close();
            JSONObject template_list_object = new JSONObject(builder.toString());
            JSONArray templateListArray = template_list_object.getJSONArray("template_list");
            for (int i = 0; i < templateListArray.length(); i++) {
                JSONObject templateObj = templateListArray.getJSONObject(i);
                JSONArray thumbArray = templateObj.getJSONArray("thumbnail_urls");
                for (int j = 0; j < thumbArray.length(); j++) {
                    String thumbUrl = thumbArray.getString(j);
                    if (mDownloadedThumbPath.get(thumbUrl) == null) {
                        // サムネイルをダウンロード
                        downloadThumbnail(thumbUrl);
                    }
                    // The array is edited in place, so the JSON written below holds local paths
                    // where the server sent URLs.
                    thumbArray.put(j, mDownloadedThumbPath.get(thumbUrl));
                }
            }
            // テンプレートjsonファイルを書き込み
            FileOutputStream fileOutputStream = new FileOutputStream(mDownloadFilePath + "template_list.json");
            fileOutputStream.write(template_list_object.toString().getBytes());
            fileOutputStream.flush();
            fileOutputStream.close();
            // 1 is read as success in onPostExecute; every caught exception falls through to
            // return 0.
            return 1;
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return 0;
    }

    private void downloadThumbnail(String thumbnailUrl) {
        // ファイルの保存先
        Uri thumbnailUri = Uri.parse(thumbnailUrl);
        File thumbnailFolder = new File(mDownloadFilePath + "thumb/");
        thumbnailFolder.mkdirs();
        // The file name is the current time in milliseconds plus the suffix of the URL's last path
        // segment, so ".../pic.png" fetched at time 12345 is saved as "thumb/12345.png".
        String downloadFolder = thumbnailFolder.getPath() + "/" + System.currentTimeMillis() + "." + getSuffix(
                thumbnailUri.getLastPathSegment());
        try {
            URL url = new URL(thumbnailUrl);
            URLConnection urlConnection = url.openConnection();
            InputStream inputStream = urlConnection.getInputStream();
            BufferedInputStream in = new BufferedInputStream(inputStream, BUFFER_SIZE);
            FileOutputStream fileOutputStream = new FileOutputStream(downloadFolder);
            int len;
            while (true) {
                len = in.read(buffer);
                if (len == -1) {
                    // 読み込み終了
                    break;
                }
                fileOutputStream.write(buffer, 0, len);
            }
            fileOutputStream.flush();
            fileOutputStream.close();
            in.close();
            // Recorded only after the whole file is written; if an exception is caught, no entry
            // is added.
            mDownloadedThumbPath.put(thumbnailUrl, downloadFolder);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the text after the last dot, so "pic.png" gives "png" and "a.b.jpg" gives "jpg"; a
     * name with no dot comes back whole, and null stays null.
     */
    public static String getSuffix(String fileName) {
        if (fileName == null) {
            return null;
        }
        int point = fileName.lastIndexOf(".");
        if (point != -1) {
            return fileName.substring(point + 1);
        }
        return fileName;
    }

    /**
     * ダウンロード結果をリスナーに通知
     */
    @Override
    protected void onPostExecute(Integer result) {
        // The JSON path is passed on both success and failure; the flag tells the listener whether
        // the file was written.
        mOnDownloadListener.onDownloadFinished(
                (result == 1),
                mDownloadFilePath + "template_list.json"
        );
    }

    public interface OnDownloadListener {
        void onDownloadFinished(boolean success, String filePath);
    }
}
