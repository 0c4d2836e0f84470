/*
 * Manages image files for calendar templates. It copies picked images into an external cache
 * folder or the app's template folder, copies streams, deletes folders recursively, and removes
 * template images that are no longer referenced. copyImageToDataFolder records its images as file
 * URI strings. deleteUnusedBackgroundImage keeps a file only if a header, calendar or footer image
 * column of view_template_settings holds exactly that string. New files are named from the current
 * time in milliseconds with a .jpg ending.
 */
package jp.co.velbemex.android.elenote.calendarview.custom.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;

import jp.co.velbemex.android.elenote.calendarview.custom.database.CustomDBHelper;
import jp.co.velbemex.android.elenote.util.LogWriter;

public class ContentImageUtil {

    /**
     * Used both as the read chunk size and as the size of both stream buffers in copy.
     */
    private static final int BUFFER_SIZE = 2048;

    public static void clearCacheFiles() {
        // キャッシュフォルダのクリア
        String tmpFolderPath = Environment.getExternalStorageDirectory() + "/VELBEMEX/cache/";
        File tmpFile = new File(tmpFolderPath);
        // Removes the cache folder itself along with its contents, not just the files inside.
        delete(tmpFile);
    }

    /**
     * 背景画像からテンプレートによって使用されていない画像の削除
     * @param context
     */
    public static void deleteUnusedBackgroundImage(Context context) {
        // データフォルダの背景画像を取得
        String tmpFolderPath = context.getFilesDir().getPath() + "/template/";
        File templateFolder = new File(tmpFolderPath);
        // null when the folder does not exist or cannot be listed, in which case nothing is
        // deleted.
        File[] backgroundFiles = templateFolder.listFiles();

        if(backgroundFiles != null) {
            boolean[] existFiles = new boolean[backgroundFiles.length];


            // フラグをクリア
            CustomDBHelper dbHelper = new CustomDBHelper(context);

            for(int i = 0; i < existFiles.length; i++) {
                existFiles[i] = false;
            }

            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor c = db.query("view_template_settings",
                    null, null, null, null, null, null);
            if(c != null) {
                // 使用されている画像のフラグをチェックする
                while(c.moveToNext()) {
                    // A null column value never equals a path string, so it keeps no file.
                    String headerImageUrl = c.getString(c.getColumnIndex("header_image_uri"));
                    String calendarImageUrl = c.getString(c.getColumnIndex("calendar_image_uri"));
                    String footerImageUrl = c.getString(c.getColumnIndex("footer_image_uri"));
                    for(int i = 0; i < backgroundFiles.length; i++) {
                        // Built the same way copyImageToDataFolder builds the string it returns,
                        // so a file saved there matches its own row exactly.
                        String filePath = Uri.fromFile(backgroundFiles[i]).toString();
                        if(filePath.equals(headerImageUrl)) {
                            existFiles[i] = true;
                        }
                        if(filePath.equals(calendarImageUrl)) {
                            existFiles[i] = true;
                        }
                        if(filePath.equals(footerImageUrl)) {
                            existFiles[i] = true;
                        }
                    }
                }
                c.close();
            }
            db.close();

            // フラグが立っていない場合には画像ファイルを削除
            for(int i = 0; i < backgroundFiles.length; i++) {
                if(!existFiles[i]) {
                    // Runs after the database is closed, on every file that no row names.
                    backgroundFiles[i].delete();
                }
            }
        }
    }


    /**
     * Files are deleted directly; a directory is emptied depth first before it is removed, since
     * File.delete does not remove a non-empty directory.
     */
    public static void delete(File f) {
        LogWriter.d("ContentImageUtil", "deleteFile path="+f.getPath());
        if (f.exists()){
            if(f.isFile()){
                f.delete();
            }
            if(f.isDirectory()){
                File[] files  = f.listFiles();
                for(int i=0; i<files.length; i++){
                    delete(files[i]);
                }
                f.delete();
            }
        }
    }

    public static final Uri copyImageToTmpFolder(Context context, Uri baseUri) {
        // テンポラリフォルダへの移動
        String tmpFolderPath = Environment.getExternalStorageDirectory()
                + "/VELBEMEX/cache";
        File tmpFolder = new File(tmpFolderPath);
        tmpFolder.mkdirs();

        File tmpFile = new File(tmpFolderPath + "/"
                + System.currentTimeMillis() + ".jpg");
        Uri tmpUri = Uri.fromFile(tmpFile);
        // Failures are only printed; the URI is returned whether or not the copy succeeded.
        try {
            ContentImageUtil.copy(context.getContentResolver()
                    .openInputStream(baseUri), new FileOutputStream(tmpFile));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return tmpUri;
    }

    /**
     * Returns the number of bytes copied. Both streams are closed in the finally block, each in
     * its own try, so a failed close on one still closes the other. Closing the buffered wrappers
     * also closes the streams passed in, so callers cannot reuse them.
     */
    public static int copy(InputStream input, OutputStream output) throws Exception, IOException {
        byte[] buffer = new byte[BUFFER_SIZE];

        BufferedInputStream in = new BufferedInputStream(input, BUFFER_SIZE);
        BufferedOutputStream out = new BufferedOutputStream(output, BUFFER_SIZE);
        int count = 0, n = 0;
        try {
            while ((n = in.read(buffer, 0, BUFFER_SIZE)) != -1) {
                out.write(buffer, 0, n);
                count += n;
            }
            out.flush();
        } finally {
            try {
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return count;
    }

    public static final String copyImageToDataFolder(Context context, Uri baseUri) {

        Uri tmpUri;
        // Stays empty when baseUri is null or the copy fails.
        String uri = "";
        // uri(パス)が"template"を含むか否か、つまり外部ストレージからのuriデータかどうか

        if (baseUri != null) {
            // A path containing "template" is taken as already in the template folder and returned
            // unchanged; anything else is copied in.
            if (baseUri.getPath().indexOf("template") == -1) {

                // データフォルダのテンポラリフォルダへ移動
                String tmpFolderPath = context.getFilesDir().getPath() + "/template/";
                File tmpFolder = new File(tmpFolderPath);
                tmpFolder.mkdirs();

                File tmpFile = new File(tmpFolderPath + "/" + System.currentTimeMillis()
                        + ".jpg");
                tmpUri = Uri.fromFile(tmpFile);

                try {
                    // Fileの情報からFileChannel取得
                    FileChannel ic = new FileInputStream(baseUri.getPath()).getChannel();
                    FileChannel oc = new FileOutputStream(tmpFile).getChannel();

                    //コピー
                    oc.transferFrom(ic, 0, ic.size());

                    ic.close();
                    oc.close();

                    // Set only when the copy succeeded; a failed copy leaves it empty.
                    uri = tmpUri.toString();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                uri = baseUri.toString();
            }
        }

        return uri;
    }

}
