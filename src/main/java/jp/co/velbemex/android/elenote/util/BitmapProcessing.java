/*
 * Loads bitmaps from a content URI or a file path. For file paths, the image is turned upright
 * from its EXIF orientation. resizeSquareBitmap builds square thumbnails SIZE pixels on a side. It
 * decodes the file twice through loadBitmap: first only the bounds to choose inSampleSize, then
 * the sampled pixels, which it centre-crops to a square and scales to exactly 98 by 98. I/O
 * failures are printed and yield null or no rotation rather than an exception.
 */
package jp.co.velbemex.android.elenote.util;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;

import java.io.IOException;
import java.io.InputStream;

/**
 * Util:Bitmap処理
 * 
 */
public class BitmapProcessing {
    /**
     * Side length in pixels of the square thumbnail.
     */
    private static final float SIZE = 98f;

    /**
     * Applies no EXIF rotation. Returns null when the stream cannot be opened or the data cannot
     * be decoded.
     */
    public static Bitmap loadBitmap(ContentResolver cr, Uri image_uri, BitmapFactory.Options options) {
        Bitmap bitmap = null;
        InputStream inputStream = null;
        try {
            inputStream = cr.openInputStream(image_uri);
            bitmap = BitmapFactory.decodeStream(inputStream, null, options);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The stream is closed whether or not the decode succeeds.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return bitmap;
    }

    public static Bitmap loadBitmap(String fileName, BitmapFactory.Options options) {
        // With inJustDecodeBounds set, decodeFile returns null and only fills the options, so
        // rotation is skipped on that pass.
        Bitmap bitmap = BitmapFactory.decodeFile(fileName, options);
        if (bitmap != null) {
            int degree = getRotateDegree(fileName);
            // An orientation of 0, meaning no rotation or an unknown one, leaves the decoded
            // bitmap as it is.
            if (degree > 0) {
                Matrix mat = new Matrix();
                mat.postRotate(degree);
                // The rotated copy replaces the original, which is recycled at once because only
                // the copy is returned.
                Bitmap rotatedImage = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mat, true);
                bitmap.recycle();
                bitmap = rotatedImage;
            }
        }

        return bitmap;
    }

    private static int getRotateDegree(String filePath) {
        int degree = 0;
        // EXIF is only read on ECLAIR or later; older platforms always get 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
            try {
                ExifInterface exifInterface = new ExifInterface(filePath);
                // A missing tag defaults to 0. Any value other than the three rotations, including
                // mirrored orientations, leaves the degree at 0.
                int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
                if (orientation == ExifInterface.ORIENTATION_ROTATE_90)
                    degree = 90;
                else if (orientation == ExifInterface.ORIENTATION_ROTATE_180)
                    degree = 180;
                else if (orientation == ExifInterface.ORIENTATION_ROTATE_270)
                    degree = 270;
            } catch (IOException e) {
                degree = 0;
                e.printStackTrace();
            }
        }

        return degree;
    }

    public static Bitmap resizeSquareBitmap(String path) {
        Bitmap resizeBitmap = null;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Bounds-only pass that fills outWidth and outHeight with the stored, unrotated size.
        loadBitmap(path, options);
        // 各軸のscale値算出
        int scaleHeight = (int) (options.outHeight / SIZE);
        int scaleWidth = (int) (options.outWidth / SIZE);
        options.inSampleSize = Math.max(scaleHeight, scaleWidth);
        options.inJustDecodeBounds = false;

        resizeBitmap = loadBitmap(path, options);
        if (resizeBitmap != null) {
            // Matrixの準備
            Matrix matrix = new Matrix();
            // トリミング長算出
            int trimHeight = 0;
            int trimWidth = 0;
            if (resizeBitmap.getWidth() > resizeBitmap.getHeight()) {
                // 横>縦の場合、カット(切り落とし)されるのは左右になる
                trimWidth = (resizeBitmap.getWidth() - resizeBitmap.getHeight()) / 2;
            } else if (resizeBitmap.getWidth() < resizeBitmap.getHeight()) {
                // 横＜縦の場合、カットされるのは上下になる
                trimHeight = (resizeBitmap.getHeight() - resizeBitmap.getWidth()) / 2;
            }
            // Separate factors map each side of the crop to exactly 98. When the size difference
            // is odd, the crop ends one pixel off square; for example, 102 by 76 trims 13 each
            // side, giving 76 by 76 and a scale of about 1.29.
            float scaleHeight2 = SIZE / (resizeBitmap.getHeight() - trimHeight * 2);
            float scaleWidth2 = SIZE / (resizeBitmap.getWidth() - trimWidth * 2);
            matrix.setScale(scaleWidth2, scaleHeight2);
            resizeBitmap = Bitmap.createBitmap(resizeBitmap, trimWidth, trimHeight, resizeBitmap.getWidth() - trimWidth * 2,
                    resizeBitmap.getHeight() - trimHeight * 2, matrix, true);
        }

        return resizeBitmap;
    }
}
