/*
 * Shows the stored stamps in a three-column grid and lets the user add new ones or delete selected
 * ones. Adding starts from a four-choice dialog: two external stamp apps, the camera, or the
 * system image picker. Each choice is launched with startActivityForResult, and onActivityResult
 * routes the result by request code. Camera and picker images are either cut to a center square by
 * stampAutoResize or sent to a crop activity, which comes back as REQUEST_TRIMING. Every path ends
 * by copying a file into files/stamp and inserting its URI through StampSettingDAO.
 * mOutputPhotoPath carries the working file between these steps and is kept in the saved state,
 * and onResume reloads the list so new stamps appear.
 */
package jp.co.velbemex.android.elenote.calendarview.custom;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.velbemex.android.elenote.calendarview.custom.adapter.StampAdapter;
import jp.co.velbemex.android.elenote.calendarview.custom.container.StampData;
import jp.co.velbemex.android.elenote.calendarview.custom.container.ViewSettingData;
import jp.co.velbemex.android.elenote.calendarview.custom.database.StampSettingDAO;
import jp.co.velbemex.android.elenote.calendarview.custom.util.ContentImageUtil;
import jp.co.velbemex.android.elenote.util.LogWriter;

/**
 * 捺印(スタンプ)一覧画面
 *
 */
public class SealGalleryActivity extends ActionBarActivity {

    // ログ用TAG
    private final static String TAG = "SealGalleryActivity";
    // ファイル名初期値
    private static final String DATEFORMAT = "yyyyMMddHHmmssSSS";
    /**
     * Working file shared by the camera, picker and crop steps. The camera writes here, the crop
     * activity is told to write here, and the crop-result handler deletes it.
     */
    private String mOutputPhotoPath;                    // アイコン出力用パス
    // ギャラリー
    private final static int REQUEST_GALLERY = 0x0000;
    // カメラ
    private final static int REQUEST_CAMERA = 0x0001;
    // トリミング
    private final static int REQUEST_TRIMING = 0x0002;
    // 外部スタンプアプリ
    private final static int REQUEST_STAMPFRENDS = 0x0003;
    public static final String STAMPFRENDS_PACKAGE_AU = "jp.co.velbemex.android.stampfriends.au";
    public static final String STAMPFRENDS_PACKAGE_GP = "jp.co.velbemex.android.stampfriends";
    RecyclerView mRecyclerView;
    StampAdapter mStampAdapter;
    /**
     * 選択している日付
     */
    long selectDate;
    // 表示幅
    private int mContentViewWidth;
    // 表示高さ
    private int mContentViewHeight;
    // ビュー設定保持
    private ViewSettingData mViewSettingData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_seal_gallery);

        // 壊れた時のパスを復元
        if ( savedInstanceState != null ) {
            // Restores the working file path when the activity is recreated during a camera or
            // crop round trip.
            mOutputPhotoPath = savedInstanceState.getString("path");
        }

        mRecyclerView = (RecyclerView) findViewById(R.id.rv_gallery);
        mRecyclerView.setHasFixedSize(true);

        mRecyclerView.setLayoutManager(new GridLayoutManager(this, 3));

        // Stays 0 when the launching intent carries no date; the value is only handed on to the
        // adapter.
        selectDate = getIntent().getLongExtra("selectDate", 0);
        // Supplies isStampAutoResize, which later decides between the automatic square crop and
        // the crop activity.
        mViewSettingData = ViewSettingData.getInstanceFromViewSettingId(SealGalleryActivity.this,getIntent().getLongExtra("view_setting_dbid",0),0);
        ImageView emptyView = (ImageView) findViewById(R.id.iv_empty);
        emptyView.setImageResource(R.drawable.seal_tutorial_au_0);

        // The sizes computed here are the divisors that stampAutoResize uses to pick inSampleSize.
        calcDisplaySize();

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Rebuilt on every resume. onActivityResult runs before onResume, so stamps inserted there
        // appear in this fresh list, and the empty-state image replaces the grid when the list is
        // empty.
        StampSettingDAO dao = new StampSettingDAO(this);
        ArrayList<StampData> stampList = dao.getStampList();
        mStampAdapter = new StampAdapter(this, stampList, selectDate);
        mRecyclerView.setAdapter(mStampAdapter);

        if ( stampList.size() == 0 ) {
            findViewById(R.id.iv_empty).setVisibility(View.VISIBLE);
            mRecyclerView.setVisibility(View.GONE);

        } else {
            findViewById(R.id.iv_empty).setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);

        }

    }

    /**
     * 新たな画像を追加
     */
    public void onAddStampButtonClicked(View view) {
        addStamp();
    }

    /**
     * スタンプフレンズを呼び出す
     */
    private void addStampFrends() {
        // Null means no matching activity is installed. The user then gets the info screen
        // instead, started without expecting a result.
        String packageName = getStampFrendsPackage();
        if ( packageName != null ) {
            Intent intent = new Intent();
            intent.setClassName(packageName, "jp.co.velbemex.android.stampfriends.au.activity.SealGalleryActivity");
            startActivityForResult(intent, REQUEST_STAMPFRENDS);
        } else {
            // パッケージが存在しない場合
            Intent intent = new Intent(this, StampFrendsInfoActivity.class);
            startActivity(intent);
        }
    }

    /**
     * バッテリーセーバーのスタンプ画面を呼び出す
     */
    private void addBatterySaver() {
        // Same pattern as addStampFrends, and it reuses REQUEST_STAMPFRENDS, so the returned image
        // goes through the same copy-and-insert path.
        String packageName = getBatterySaver();
        if ( packageName != null ) {
            Intent intent = new Intent();
            intent.setClassName(packageName, "jp.co.velbemex.ui.StampActivity");
            startActivityForResult(intent, REQUEST_STAMPFRENDS);
        } else {
            // パッケージが存在しない場合
            Intent intent = new Intent(this, BatterySaverInfoActivity.class);
            startActivity(intent);
        }
    }
    private void addStamp() {
        // Item order matters: the click handler maps index 0 and 1 to the two external apps, 2 to
        // the camera and 3 to the system picker.
        String[] items = {getString(R.string.photo_menu_stamp_frends),getString(R.string.photo_menu_character_stamp),getString(R.string.photo_menu_camera), getString(R.string.photo_menu_gallery)};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.select_stamp)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        //0のときはスタンプフレンズを呼び出す
                        if(item == 0){
                            addStampFrends();
                        } else if (item == 1) {
                            addBatterySaver();
                        } else {
                            //2のときはカメラを起動
                            if(item==2){
                                executeCamera();
                            }
                            //それ以外はギャラリーから選択アクティビティを開く
                            else {
                                Intent intent = new Intent( );
                                intent.setType( "image/*" );
                                intent.setAction(Intent.ACTION_GET_CONTENT);
                                // The picked image's URI comes back in onActivityResult as
                                // data.getData().
                                startActivityForResult( intent, REQUEST_GALLERY);
                            }
                        }
                    }
                })
                .show();
    }

    /**
     * カメラ起動
     */
    private void executeCamera(){
        // カメラの実行
        Intent intentCamera = new Intent( MediaStore.ACTION_IMAGE_CAPTURE );
        // 画像の出力
        Bundle bundle = new Bundle();
        Date date = new Date();
        DateFormat df = new SimpleDateFormat(DATEFORMAT);
        // The name is a timestamp down to the millisecond, which keeps two captures taken in the
        // same second apart.
        String photoTitle = df.format(date);

        // The cache folder on external storage is created on demand so the camera has somewhere to
        // write the photo.
        String tmpFolderPath = Environment.getExternalStorageDirectory() + "/VELBEMEX/cache/";
        File tmpFolder = new File(tmpFolderPath);
        if ( !tmpFolder.exists() ) {
            tmpFolder.mkdirs();
        }
        // Set before launching the camera so that onActivityResult knows where the photo was
        // written, even after the activity is recreated.
        mOutputPhotoPath = tmpFolderPath + photoTitle + ".jpg";
        bundle.putParcelable( MediaStore.EXTRA_OUTPUT, Uri.parse(Uri.fromFile(new File(mOutputPhotoPath) ).toString() ) );
        intentCamera.putExtras(bundle);

        startActivityForResult(intentCamera, REQUEST_CAMERA);
    }

    /**
     * 選択している画像を削除
     */
    public void onDeleteStampButtonClicked(View view) {

        // Each stamp is marked and removed from the grid, then all marked rows are purged in a
        // single cleanMarkedStamp call after the loop. The delete button is only visible in select
        // mode, so the closing toggle switches that mode off.
        List<StampData> deleteList = mStampAdapter.getSelectedStampList();
        StampSettingDAO dao = new StampSettingDAO(this);

        for ( int i = 0; i < deleteList.size(); i++ ) {
            dao.markDelete(deleteList.get(i).getId());
            mStampAdapter.removeItem(deleteList.get(i));
        }
        dao.cleanMarkedStamp();

        // 選択モードを切る
        toggleSelectMode();

    }

    /**
     * バッテリーセーバーアプリのチェック
     */
    private String getBatterySaver() {
        PackageManager packageManager = getPackageManager();

        // Resolves an explicit ACTION_MAIN intent and returns the package name only when a
        // resolving activity belongs to the expected package; otherwise it returns null.
        Intent startIntent = new Intent(Intent.ACTION_MAIN, null);
        startIntent.setClassName("jp.co.velbemex.android.batterysaver", "jp.co.velbemex.ui.StampActivity");

        List<ResolveInfo> resolves = packageManager.queryIntentActivities(startIntent, 0);

        String pkgName = null;

        if ( resolves != null ) {
            for (ResolveInfo info : resolves) {
                String packageName = info.activityInfo.packageName;
                if ("jp.co.velbemex.android.batterysaver".equals(packageName)) {
                    pkgName = packageName;
                }
            }
        }

        return pkgName;

    }

    /**
     * スタンプフレンズアプリのチェック
     */
    private String getStampFrendsPackage() {
        PackageManager packageManager = getPackageManager();

        // Same check as getBatterySaver, for the other package; null tells addStampFrends to show
        // the info screen.
        Intent startIntent = new Intent(Intent.ACTION_MAIN, null);
        startIntent.setClassName("jp.co.velbemex.android.stampfriends", "jp.co.velbemex.android.stampfriends.au.activity.SealGalleryActivity");

        List<ResolveInfo> resolves = packageManager.queryIntentActivities(startIntent, 0);

        String pkgName = null;

        if ( resolves != null ) {
            for (ResolveInfo info : resolves) {
                String packageName = info.activityInfo.packageName;
                if ("jp.co.velbemex.android.stampfriends".equals(packageName)) {
                    pkgName = packageName;
                }
            }
        }

        return pkgName;


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Any exception in the routing below ends in the same toast, including the
        // FileNotFoundException thrown for paths inside this app's data directory. Results other
        // than RESULT_OK are ignored.
        try {
            if (resultCode == RESULT_OK) {

                // トリミングが必要か否か
                String saveUri;
                // Picker result: the chosen image is copied to a temp file, and a fresh cache file
                // name is reserved in mOutputPhotoPath as the crop output.
                if (requestCode == REQUEST_GALLERY) {
                    Uri baseUri = data.getData();

                    saveUri = ContentImageUtil.copyImageToTmpFolder(this, baseUri).toString();

                    String tmpFolderPath = Environment.getExternalStorageDirectory() + "/VELBEMEX/" + "cache";

                    File tmpFolder = new File(tmpFolderPath);
                    tmpFolder.mkdirs();
                    File tmpFile = new File(
                            tmpFolderPath + "/" + System.currentTimeMillis() + ".jpg");
                    //URIを出力先に設定
                    Uri tmpUri = Uri.fromFile(tmpFile);
                    mOutputPhotoPath = tmpUri.getPath();

                } else if (requestCode == REQUEST_STAMPFRENDS) {
                    Uri baseUri = data.getData();
                    // Images returned by the external apps are refused when their path resolves
                    // into this app's data directory; otherwise they are copied into files/stamp.
                    if (baseUri != null && isInAppDataDir(baseUri.getPath())) {
                        throw new FileNotFoundException(baseUri.toString());
                    }
                    saveUri = copyImageToDataFolder(this, baseUri);
                } else if (requestCode == REQUEST_TRIMING) {
                    // No data URI means the crop activity wrote to the EXTRA_OUTPUT file at
                    // mOutputPhotoPath. Otherwise the returned content is copied, and for a
                    // content URI its provider entry is deleted.
                    if ( data.getData() == null ) {
                        saveUri = ContentImageUtil.copyImageToTmpFolder(this, Uri.fromFile(new File(mOutputPhotoPath))).toString();
                    } else {
                        saveUri = ContentImageUtil.copyImageToTmpFolder(this, data.getData()).toString();
                        if (data.getData().getScheme().indexOf("content") != -1) {
                            getContentResolver().delete(data.getData(), null, null);
                        }
                    }

                    // 作業フォルダのファイルを削除
                    if (!TextUtils.isEmpty(mOutputPhotoPath)) {
                        // The crop work file is removed once its temp copy exists.
                        File workFile = new File(mOutputPhotoPath);
                        workFile.delete();
                    }

                } else {
                    // カメラ
                    saveUri = readImageFromCamera(data);
                }

                // Crop results and external-app images are registered directly: a crop result is
                // copied into files/stamp, an external-app image is already there, and that file's
                // URI is inserted. For crop results the temp copy is then deleted.
                if (requestCode == REQUEST_STAMPFRENDS || requestCode == REQUEST_TRIMING ) {
                    String saveUri2 = requestCode == REQUEST_TRIMING ? copyImageToDataFolder(this, Uri.parse(saveUri)) : saveUri;
                    if (saveUri2 == null) {
                        throw new FileNotFoundException(saveUri);
                    }
                    StampSettingDAO dao = new StampSettingDAO(this);
                    dao.insert("", saveUri2);

                    // 削除処理
                    if ( requestCode == REQUEST_TRIMING ) {
                        File tmpFile = new File(Uri.parse(saveUri).getPath());
                        tmpFile.delete();
                    }
                } else {
                    // Picker and camera images go either to the automatic square crop, which
                    // inserts the stamp itself, or to the crop activity with a 1:1 aspect. The
                    // crop activity's result returns here as REQUEST_TRIMING.
                    if(mViewSettingData.isStampAutoResize()) {
                        stampAutoResize(Uri.parse(saveUri));
                    } else {
                        // トリミング画面を起動
                        Intent intent = new Intent("com.android.camera.action.CROP");
                        intent.putExtra("aspectX", 1);
                        intent.putExtra("aspectY", 1);
                        intent.setDataAndType(Uri.parse(saveUri), "image/*");
                        intent.putExtra("noFaceDetection", true);
                        // For camera images this is the same file as the crop input.
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(mOutputPhotoPath)));
                        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.name());
                        startActivityForResult(intent, REQUEST_TRIMING);
                    }
                }
            }
        } catch ( Exception e ) {
            Toast.makeText(this, getString(R.string.error_photo_triming), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * 表示部分のサイズを計算する
     */
    private void calcDisplaySize() {
        Rect rect = new Rect();
        Window window = getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rect);
        // The top of the visible frame is the status bar height, and the content view's top minus
        // that gives the title bar height, which is taken off the display height. Example: a frame
        // top of 50 and a content top of 150 give a title bar of 100, so a 1920-pixel display
        // leaves 1820.
        int statusBarHeight = rect.top;
        int contentViewTop = window.findViewById(android.R.id.content).getTop();
        int titleBarHeight = contentViewTop - statusBarHeight;

        Display display = window.getWindowManager().getDefaultDisplay();

        // getSize exists from HONEYCOMB_MR2; older versions use getWidth and getHeight instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point p = new Point();
            display.getSize(p);
            mContentViewWidth = p.x;
            mContentViewHeight = p.y - titleBarHeight;
        } else {
            mContentViewWidth = display.getWidth();
            mContentViewHeight = display.getHeight() - titleBarHeight;
        }
    }

    /**
     * Cuts the image to its center square, writes it as JPEG into files/stamp, registers it and
     * deletes the source file.
     */
    private void stampAutoResize(Uri saveUri) {

        File baseFile = new File(saveUri.getPath());
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The bounds-only pass reads the size without pixels. decodeFile returns no bitmap here,
        // so no EXIF rotation is applied and the size is the stored, unrotated one.
        options.inJustDecodeBounds = true;

        loadBitmap(baseFile.getPath(), options);

        // Integer division. A 3000x4000 (width x height) image on a 1080x1820 area gives
        // 4000/1820=2 and 3000/1080=2, so inSampleSize is 2. An image smaller than the area gives
        // 0, which decodes at full size.
        int scaleHeight = options.outHeight / mContentViewHeight;
        int scaleWidth = options.outWidth / mContentViewWidth;
        int scale = Math.max(scaleHeight, scaleWidth);

        options.inSampleSize = scale;
        options.inJustDecodeBounds = false;

        Bitmap baseBitmap = loadBitmap(baseFile.getPath(), options);

        int height = baseBitmap.getHeight();
        int width = baseBitmap.getWidth();

        // 画像の中央を正方形にトリミング
        int top = 0;
        int left = 0;
        // Example: a 1500x2000 bitmap after rotation gives top=(2000-1500)/2=250 and a 1500x1500
        // square; wider images are shifted by left instead.
        if ( height > width ) {
            top = (height - width) / 2;
            height = width;
        } else {
            left = (width - height) / 2;
            width = height;
        }

        try {
            LogWriter.d(TAG, "stampAutoResize left=" + left + " top=" + top + " width=" + width + " height=" + height
            + " baseWidth=" + baseBitmap.getWidth() + " baseHeight=" + baseBitmap.getHeight());

            Bitmap output = Bitmap.createBitmap(baseBitmap, left, top, width, height);

            String tmpFolderPath = getFilesDir().getPath() + "/stamp/";
            File tmpFolder = new File(tmpFolderPath);
            tmpFolder.mkdirs();

            // The millisecond timestamp in the name is what keeps stamp files apart.
            File tmpFile = new File(
                    tmpFolderPath + "/" + System.currentTimeMillis() + ".jpg");
            FileOutputStream fout = new FileOutputStream(tmpFile);
            output.compress(Bitmap.CompressFormat.JPEG, 100, fout);
            fout.flush();
            fout.close();
            baseBitmap.recycle();
            output.recycle();

            StampSettingDAO dao = new StampSettingDAO(this);
            LogWriter.d(TAG, "onActivityResult stampAutoResize saveUri=" + tmpFile);
            dao.insert("", Uri.fromFile(tmpFile).toString());
            // The source file is deleted only after the insert. An IOException leaves the source
            // in place and inserts nothing.
            baseFile.delete();
        } catch ( IOException e ) {
            e.printStackTrace();
        }
    }

    /**
     * Decodes the file and, when a bitmap was produced, rotates it by the EXIF angle into a new
     * bitmap, recycling the unrotated one. Returns null when decoding yields nothing, as it does
     * with inJustDecodeBounds.
     */
    public static Bitmap loadBitmap(String path, BitmapFactory.Options options) {
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);

        if (bitmap != null) {
            int degree = getRotateDegree(path);
            if (0 < degree) {
                Matrix mat = new Matrix();
                mat.postRotate(degree);
                Bitmap reversedImage = Bitmap
                        .createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                                bitmap.getHeight(), mat, true);
                bitmap.recycle();
                bitmap = reversedImage;
            }
        }
        return bitmap;
    }

    /**
     * ExifのOrientetion値からImageViewに適用すべき回転角度を返す
     *
     * @param filePath
     * @return ImageViewに適用すべき回転角度
     */
    private static int getRotateDegree(String filePath) {
        // Only the three pure rotations are mapped. Any other orientation value, a missing tag or
        // a read failure gives 0, so loadBitmap leaves the image as decoded.
        int rotate = 0;
        if (Build.VERSION_CODES.ECLAIR <= Build.VERSION.SDK_INT) {
            ExifInterface exif = null;
            try {
                exif = new ExifInterface(filePath);
                int orientation = exif.getAttributeInt(
                        ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_UNDEFINED);
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        rotate = 90; break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        rotate = 180; break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        rotate = 270; break;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return rotate;
    }

    @Override
    public void onSaveInstanceState(Bundle outState){
        // The camera or crop activity may run while this activity is destroyed; saving the path
        // keeps the working file reachable on return.
        super.onSaveInstanceState(outState);
        // 保存ファイル名を保持
        outState.putString("path", mOutputPhotoPath);
    }

    @Override
    protected final void onRestoreInstanceState(Bundle savedInstanceState) {
        // Reads the same key that onCreate already restores.
        super.onRestoreInstanceState(savedInstanceState);
        // 保存ファイル名を復元
        mOutputPhotoPath = savedInstanceState.getString("path");
    }

    /**
     * カメラで撮影した画像を読み込む
     */
    private String readImageFromCamera(Intent data) {

        // When the camera honored EXTRA_OUTPUT, the file already exists and its URI is returned as
        // is. Otherwise the image is found through the returned URI: a content URI gives the file
        // path from the DATA column and its media entry is deleted, while other schemes use the
        // URI path directly. The file is then copied to mOutputPhotoPath.
        File makedPhoto =  new File(mOutputPhotoPath);
        if ( !makedPhoto.exists() ) {
            if ( data != null && data.getData() != null ) {
                String contentFilePath = null;
                if ( data.getData().getScheme().equals("content")) {
                    ContentResolver cr = getContentResolver();
                    Cursor cursor = cr.query(data.getData(), null, null, null, null );
                    if ( cursor != null ) {
                        // 実ファイルのパスを取得し、コンテンツを削除する
                        if (cursor.moveToNext()) {
                            int dataIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                            if (dataIndex >= 0) {
                                contentFilePath = cursor.getString(dataIndex);
                                cr.delete(data.getData(), null, null);
                            }
                        }
                        cursor.close();
                    }
                } else {
                    contentFilePath = data.getData().getPath();
                }

                try {
                    // Paths inside the app's data directory are refused. That refusal and any copy
                    // failure are only logged, and the URI of mOutputPhotoPath is returned either
                    // way.
                    if (isInAppDataDir(contentFilePath)) {
                        throw new FileNotFoundException(contentFilePath);
                    }
                    FileInputStream fis = new FileInputStream(contentFilePath);
                    FileChannel channelSource = fis.getChannel();
                    FileChannel channelTarget = new FileOutputStream(mOutputPhotoPath).getChannel();
                    channelSource.transferTo(0, channelSource.size(), channelTarget);
                    channelSource.close();
                    channelTarget.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }

        }

        return Uri.fromFile(makedPhoto).toString();

    }

    /**
     * 指定パスがアプリのデータフォルダ配下かどうか
     */
    private boolean isInAppDataDir(String path) {
        // Both paths are canonicalized, so links and .. segments are compared by where they
        // resolve. Adding the separator stops a sibling such as /data/xy from matching a base of
        // /data/x. Failure to resolve counts as inside, so callers refuse the path.
        if (path == null) {
            return false;
        }
        try {
            String base = new File(getApplicationInfo().dataDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.equals(base) || target.startsWith(base + File.separator);
        } catch (IOException e) {
            return true;
        }
    }

    /**
     * Copies a file-path URI into files/stamp under a millisecond timestamp name and returns that
     * file's URI. A null URI returns null. Copy failures are logged and also return null.
     * baseUri must carry a file path, since it is opened with FileInputStream.
     */
    public static final String copyImageToDataFolder(Context context, Uri baseUri ) {
        String returnUri = null;

        // 対象が存在しない場合は何もしない
        if ( baseUri != null ) {

            String tmpFolderPath = context.getFilesDir().getPath() + "/stamp/";
            File tmpFolder = new File(tmpFolderPath);
            tmpFolder.mkdirs();

            File tmpFile = new File(
                    tmpFolderPath + "/" + System.currentTimeMillis() + ".jpg");
            //URIを出力先に設定
            Uri tmpUri = Uri.fromFile(tmpFile);

            try {
                FileInputStream fis = new FileInputStream(baseUri.getPath());
                // getChannel()してFileChannel取得
                FileChannel inChannel = fis.getChannel();

                // コピー先の画像ファイルパスを取得
                FileOutputStream fos = new FileOutputStream(tmpFile);
                // getChannel()してFileChannel取得
                FileChannel outChannel = fos.getChannel();

                // inChannel --> outChannelに画像をコピー
                outChannel.transferFrom(inChannel, 0, inChannel.size());

                inChannel.close();
                outChannel.close();

            } catch (FileNotFoundException e) {
                e.printStackTrace();
                tmpFile.delete();
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                tmpFile.delete();
                return null;
            }

            returnUri = tmpUri.toString();
        }

        return returnUri;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_stamp_setting, menu);
        return super.onCreateOptionsMenu(menu);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // The delete menu item toggles select mode, so choosing it a second time leaves the
            // mode.
            case R.id.menu_stamp_delete:
                // 選択モードへ変更する
                toggleSelectMode();

                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);

    }

    @Override
    public void onBackPressed() {
        // Back first leaves select mode and only closes the screen when select mode is already
        // off.
        if ( mStampAdapter.isSelectMode() ) {
            // 選択モードを終了させる
            toggleSelectMode();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * 選択モードを切り替える
     */
    public void toggleSelectMode() {
        // Flips the adapter's select mode and swaps the add button for the delete button, so
        // delete can only be reached while selecting.
        mStampAdapter.setSelectMode(!mStampAdapter.isSelectMode());
        if ( mStampAdapter.isSelectMode() ) {
            // 削除ボタンを設定
            findViewById(R.id.btn_add_stamp).setVisibility(View.GONE);
            findViewById(R.id.btn_delete_stamp).setVisibility(View.VISIBLE);
        } else {
            // 追加ボタンを設定
            findViewById(R.id.btn_add_stamp).setVisibility(View.VISIBLE);
            findViewById(R.id.btn_delete_stamp).setVisibility(View.GONE);
        }
    }
}
