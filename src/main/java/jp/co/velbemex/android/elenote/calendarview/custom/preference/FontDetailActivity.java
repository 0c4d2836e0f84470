/*
 * Shows a downloadable font's name, description and thumbnail, then downloads and unpacks the font
 * on request and hands it back to the caller. onCreate fills mFontData from intent extras and
 * scales the asset thumbnail to the screen width. The download button starts FontDownloadTask,
 * which shows a progress view and extracts a zip from the font URL into a "font" folder under the
 * app's files directory. On success it swaps the download button for the use button. The progress
 * view's visibility also serves as the in-progress flag that onBackPressed checks, and the use
 * button returns the font URL with RESULT_OK.
 */
package jp.co.velbemex.android.elenote.calendarview.custom.preference;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import jp.co.velbemex.android.elenote.calendarview.custom.R;
import jp.co.velbemex.android.elenote.calendarview.custom.container.FontData;

/**
 * ダウンロードフォント詳細画面
 */
public class FontDetailActivity extends Activity {

    /**
     * Built in onCreate from intent extras and read by the download task and the use button.
     */
    FontData mFontData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_font_detail);
        // Intentからフォントの情報を取得
        mFontData = new FontData();
        mFontData.setFontName(getIntent().getStringExtra("font_title"));
        mFontData.setFontDetail(getIntent().getStringExtra("font_detail"));
        mFontData.setFontDownloadUrl(getIntent().getStringExtra("font_download_url"));
        mFontData.setFontThumbUri(getIntent().getStringExtra("font_thumb"));

        TextView fontNameTv = (TextView) findViewById(R.id.tv_font_name);
        TextView fontDetailTv = (TextView) findViewById(R.id.tv_font_detail);
        ImageView fontThumbIv = (ImageView) findViewById(R.id.iv_font_thumb);

        fontNameTv.setText(mFontData.getFontName());
        fontDetailTv.setText(mFontData.getFontDetail());
        // サムネイルの描画
        if (!TextUtils.isEmpty(mFontData.getFontThumbUri())) {
            try {
                // The thumbnail value is opened as a path inside the app's assets, not as a file
                // or network URI.
                InputStream thumbStream = getAssets().open(mFontData.getFontThumbUri());
                Drawable d;
                try {
                    d = Drawable.createFromStream(thumbStream, null);
                } finally {
                    // The stream is closed in finally, so it is released even when decoding
                    // throws.
                    thumbStream.close();
                }
                if (d != null) {
                    fontThumbIv.setImageDrawable(d);
                    Display disp = getWindowManager().getDefaultDisplay();
                    // Scales the image so it fills the display width; a 1080-pixel-wide display
                    // and a 540 by 300 image give a factor of 2.0 and a 1080 by 600 view.
                    float factor = (float) disp.getWidth() / d.getIntrinsicWidth();

                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                            (int) (d.getIntrinsicWidth() * factor),
                            (int) (d.getIntrinsicHeight() * factor));
                    lp.gravity = Gravity.CENTER;
                    fontThumbIv.setLayoutParams(lp);

                    // The same factor is also applied to the image matrix, which takes effect when
                    // the view's scale type uses that matrix.
                    Matrix m = fontThumbIv.getImageMatrix();
                    m.reset();
                    m.postScale(factor, factor);
                    fontThumbIv.setImageMatrix(m);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 閉じるボタンが押下された時に呼び出されます
     *
     * @param view
     */
    public void onCloseButtonClicked(View view) {
        finish();
    }

    /**
     * ダウンロードボタンが押下された時の処理をします
     *
     * @param view
     */
    public void onDownloadButtonClicked(View view) {
        // ダウンロードボタンを無効にする
        findViewById(R.id.btn_download).setEnabled(false);
        // フォントのダウンロード処理を開始します
        FontDownloadTask downloadTask = new FontDownloadTask();
        // Disabling the button first keeps a second tap from starting another task while this one
        // runs.
        downloadTask.execute(0);
    }

    /**
     * 使うボタンが押下された時の処理をします
     *
     * @param view
     */
    public void onUseButtonClicked(View view) {
        // ダウンロードしたフォントのファイルURLをセット
        Intent fontData = new Intent();
        // Returns the remote download URL taken from the intent, not a path to the extracted
        // files.
        fontData.putExtra("font_download_url", mFontData.getFontDownloadUrl());
        setResult(RESULT_OK, fontData);
        finish();
    }

    /**
     * An inner class, so it can reach the activity's views, mFontData and getFilesDir.
     */
    class FontDownloadTask extends AsyncTask<Integer, Integer, Integer> {

        private final int BUFFER_SIZE = 1024;
        private byte[] buffer = new byte[BUFFER_SIZE];

        @Override
        protected Integer doInBackground(Integer... params) {
            try {
                // フォントフォルダを作成
                File parentFolder = new File(getFilesDir() + "/font/");
                parentFolder.mkdirs();
                Uri.parse(mFontData.getFontDownloadUrl());
                URL url = new URL(mFontData.getFontDownloadUrl());
                URLConnection urlConnection = url.openConnection();
                ZipInputStream in = null;
                FileOutputStream fileOutputStream = null;
                try {
                    InputStream inputStream = urlConnection.getInputStream();
                    in = new ZipInputStream(new BufferedInputStream(inputStream, BUFFER_SIZE));
                    ZipEntry zipEntry;
                    while ((zipEntry = in.getNextEntry()) != null) {
                        // The entry name is used as a path below the font folder. Directory
                        // entries are created as folders, and missing parent folders are
                        // created before a file is written.
                        File outFile = new File(getFilesDir() + "/font/" + zipEntry.getName());
                        // フォルダ外に展開されるエントリは無視する
                        if (!outFile.getCanonicalPath().startsWith(parentFolder.getCanonicalPath() + File.separator)) {
                            continue;
                        }
                        if (zipEntry.isDirectory()) {
                            outFile.mkdirs();
                            continue;
                        }
                        // Parent folders are made here because a file entry such as "dir/a.ttf"
                        // can arrive before, or without, its "dir/" entry.
                        outFile.getParentFile().mkdirs();
                        fileOutputStream = new FileOutputStream(outFile);
                        int len;
                        while (true) {
                            // ZipInputStream.read returns -1 at the end of the current entry, so
                            // each file receives only its own entry's bytes.
                            len = in.read(buffer);
                            if (len == -1) {
                                // 読み込み終了
                                break;
                            }
                            fileOutputStream.write(buffer, 0, len);
                        }
                        fileOutputStream.flush();
                        fileOutputStream.close();
                    }
                    in.close();
                    // Success is returned only after every entry has been read; the finally block
                    // still runs before the value is returned.
                    return 1;

                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // Closes any output and zip streams left open when an exception stops
                    // extraction; closing an already closed stream again has no effect.
                    try {
                        if (fileOutputStream != null) {
                            fileOutputStream.close();
                        }
                    } finally {
                        if (in != null) {
                            in.close();
                        }
                    }
                }
            } catch (MalformedURLException e) {
                // Thrown by the URL constructor for a malformed font URL; like the IO failures, it
                // leads to returning 0.
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return 0;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before doInBackground; the visible progress view also blocks
            // the back key.
            findViewById(R.id.download_progress).setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            findViewById(R.id.download_progress).setVisibility(View.GONE);
            // 1 means the whole archive was extracted; 0 covers every caught failure.
            if (result == 1) {
                // ダウンロードボタンを消す
                findViewById(R.id.btn_download).setVisibility(View.GONE);
                findViewById(R.id.btn_use).setVisibility(View.VISIBLE);
            } else {
                // エラーが発生した場合はToastを描画
                Toast.makeText(FontDetailActivity.this, R.string.str_template_download_error, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // ダウンロード中は、バックキーで終了しないようにする
        if (findViewById(R.id.download_progress).getVisibility() == View.GONE) {
            super.onBackPressed();
        }
    }
}
