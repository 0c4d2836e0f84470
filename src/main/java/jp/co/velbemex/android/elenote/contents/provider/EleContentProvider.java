package jp.co.velbemex.android.elenote.contents.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;

import jp.co.velbemex.android.elenote.R;
import jp.co.velbemex.android.elenote.contents.database.ContentDBHelper;
import jp.co.velbemex.android.elenote.contents.database.PhotoMemoDAO;
import jp.co.velbemex.android.elenote.util.EleNotePackageUtil;

public class EleContentProvider extends ContentProvider {

	/**
	 * Authority shared by the matcher and by the URIs built in insert: the value from
	 * EleNotePackageUtil.getClassPackage followed by ".contents".
	 */
	private final static String AUTHORITY = EleNotePackageUtil.getClassPackage() + ".contents";
	private final static String CONTENT_TYPE = "jp.co.velbemex.android.contents.cursor.dir/";
	private final static String CONTENT_ITEM_TYPE = "jp.co.velbemex.android.contents.cursor.item/";
	/**
	 * Matcher codes come in pairs: the odd code is a family's list URI and the following even code
	 * is its numbered item URI.
	 */
	private final static int CODE_TEXTMEMO = 1;
	private final static int CODE_TEXTMEMO_NUMBER = 2;
	private final static int CODE_TODO = 3;
	private final static int CODE_TODO_NUMBER = 4;
	private final static int CODE_VOICE = 5;
	private final static int CODE_VOICE_NUMBER = 6;
	private final static int CODE_PHOTOMEMO = 7;
	private final static int CODE_PHOTOMEMO_NUMBER = 8;
	private final static int CODE_TODO_GROUP = 9;
	private final static int CODE_TODO_GROUP_NO = 10;
	
	/**
	 * MIME types returned by getType, one list type and one item type for each of the five URI
	 * families.
	 */
	private final static String TEXTMEMO_CONTENT_TYPE = "jp.co.velbemex.android.contents.cursor.dir/textmemo";
	private final static String TEXTMEMO_CONTENT_ITEM_TYPE = "jp.co.velbemex.android.contents.cursor.item/textmemo";
	private final static String TODO_CONTENT_TYPE = "jp.co.velbemex.android.contents.cursor.dir/todo";
	private final static String TODO_CONTENT_ITEM_TYPE = "jp.co.velbemex.android.contents.cursor.item/todo";
	private final static String VOICE_CONTENT_TYPE = "jp.co.velbemex.android.contents.cursor.dir/voicememo";
	private final static String VOICE_CONTENT_ITEM_TYPE = "jp.co.velbemex.android.contents.cursor.item/voicememo";
	private final static String PHOTO_CONTENT_TYPE = "jp.co.velbemex.android.contents.cursor.dir/photomemo";
	private final static String PHOTO_CONTENT_ITEM_TYPE = "jp.co.velbemex.android.contents.cursor.item/photomemo";
	private final static String TODO_GROUP_CONTENT_TYPE = "jp.co.velbemex.android.contents.cursor.dir/todogroup";
	private final static String TODO_GROUP_CONTENT_ITEM_TYPE = "jp.co.velbemex.android.contents.cursor.item/todogroup";

	/**
	 * Both are set in onCreate and used by every request method.
	 */
	private ContentDBHelper dbHelper;
	private UriMatcher uriMatcher;

	@Override
	public boolean onCreate() {
		 // With NO_MATCH, unregistered URIs match as -1, and each switch sends that to its default
		 // branch.
		 uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	        uriMatcher.addURI(AUTHORITY, "textmemo", CODE_TEXTMEMO);
	        // The # wildcard matches only digits, so item URIs reach Long.parseLong with a numeric
	        // second path segment.
	        uriMatcher.addURI(AUTHORITY, "textmemo/#", CODE_TEXTMEMO_NUMBER);
	        uriMatcher.addURI(AUTHORITY, "todo", CODE_TODO);
	        uriMatcher.addURI(AUTHORITY, "todo/#", CODE_TODO_NUMBER);
	        uriMatcher.addURI(AUTHORITY, "voicememo", CODE_VOICE);
	        uriMatcher.addURI(AUTHORITY, "voicememo/#", CODE_VOICE_NUMBER);
	        uriMatcher.addURI(AUTHORITY, "photomemo", CODE_PHOTOMEMO);
	        uriMatcher.addURI(AUTHORITY, "photomemo/#", CODE_PHOTOMEMO_NUMBER);
	        uriMatcher.addURI(AUTHORITY, "todogroup", CODE_TODO_GROUP);
	        uriMatcher.addURI(AUTHORITY, "todogroup/#", CODE_TODO_GROUP_NO);
	        dbHelper = new ContentDBHelper(getContext());
	        // 起動データ
	        try{
	        	// The icons are rewritten on every provider start under these names, which
	        	// openFile opens from the same files directory.
	        	raw2file(getContext(),R.drawable.expanse_icon_memo,"textmemo.png");
	        	raw2file(getContext(),R.drawable.expanse_icon_todo,"todo.png");
	        	raw2file(getContext(),R.drawable.expanse_icon_voice,"voicememo.png");
	        	raw2file(getContext(),R.drawable.ic_contact_picture,"photomemodefault.png");
	        }catch(Exception e){
	        	//NOP
	        }

			// Copy failures are ignored and the provider still reports success; openFile then
			// throws FileNotFoundException for any icon that was not written.
			return true;
	}

	@Override
	public final int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int deleteCount = 0;

		switch (uriMatcher.match(uri)) {
		case CODE_TEXTMEMO:
			deleteCount = deleteFileContents(db, "text_titles", selection, selectionArgs);
			break;
		case CODE_TEXTMEMO_NUMBER:
			long id = Long.parseLong(uri.getPathSegments().get(1));
			selection = "rowid=" + Long.toString(id)
			+ (selection == null ? "" : " AND (" + selection + ")");
			deleteCount = deleteFileContents(db, "text_titles", selection, selectionArgs);
			break;
		case CODE_TODO:
			deleteCount = deleteFileContents(db, "todo_datas", selection, selectionArgs);
			break;
		case CODE_TODO_NUMBER:
			id = Long.parseLong(uri.getPathSegments().get(1));
			selection = "rowid=" + Long.toString(id)
			+ (selection == null ? "" : " AND (" + selection + ")");
			deleteCount = deleteFileContents(db, "todo_datas", selection, selectionArgs);
			break;
		case CODE_TODO_GROUP:
			deleteCount = deleteFileContents(db, "todo_groups", selection, selectionArgs);
			break;
		case CODE_TODO_GROUP_NO:
			id = Long.parseLong(uri.getPathSegments().get(1));
			selection = "rowid=" + Long.toString(id)
			+ (selection == null ? "" : " AND (" + selection + ")");
			deleteCount = deleteFileContents(db, "todo_groups", selection, selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		return deleteCount;
	}

	/**
	 * Applies the same selection twice. A query first finds each matched row's fileName and
	 * deletes that file while the rows still exist. The row delete then runs, and its count is
	 * returned. The table needs a fileName column; when nothing matches, no file is touched and 0
	 * comes back.
	 */
	public int deleteFileContents(SQLiteDatabase db ,String tableName,String selection,String[] selectionArgs){

		Cursor cursor = db.query(tableName, null, selection, selectionArgs, null, null, null);
		if(cursor != null){
			while(cursor.moveToNext()){
				// ファイルが存在した場合、削除する
				File file = new File(cursor.getString(cursor.getColumnIndex("fileName")));
				if(file.exists()){
					// A missing file is skipped, and the delete result is not checked, so a file
					// that stays on disk does not stop the row delete.
					file.delete();
				}
			}
			cursor.close();
		}

		int deleteCount = db.delete(tableName, selection, selectionArgs);

		return deleteCount;
	}

	@Override
	public String getType(Uri uri) {
		String ret = "";

		// Every registered code maps to a type, voice included; an unknown URI throws instead of
		// returning the empty default.
		switch (uriMatcher.match(uri)) {

		case CODE_TEXTMEMO:
			ret = TEXTMEMO_CONTENT_TYPE;
			break;
		case CODE_TEXTMEMO_NUMBER:
			ret = TEXTMEMO_CONTENT_ITEM_TYPE;
			break;
		case CODE_TODO:
			ret = TODO_CONTENT_TYPE;
			break;
		case CODE_TODO_NUMBER:
			ret = TODO_CONTENT_ITEM_TYPE;
			break;
		case CODE_VOICE:
			ret = VOICE_CONTENT_TYPE;
			break;
		case CODE_VOICE_NUMBER:
			ret = VOICE_CONTENT_ITEM_TYPE;
			break;
		case CODE_PHOTOMEMO:
			ret = PHOTO_CONTENT_TYPE;
			break;
		case CODE_PHOTOMEMO_NUMBER:
			ret = PHOTO_CONTENT_ITEM_TYPE;
			break;
		case CODE_TODO_GROUP:
			ret = TODO_GROUP_CONTENT_TYPE;
			break;
		case CODE_TODO_GROUP_NO:
			ret = TODO_GROUP_CONTENT_ITEM_TYPE;
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		return ret;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String path = "";
		long id = 0;

		// List and item URIs insert alike: an id in the URI is ignored and SQLite assigns the row
		// id. Voice URIs are not insertable and throw.
		switch (uriMatcher.match(uri)) {
		case CODE_TEXTMEMO:
			path = "/textmemo/";
			id = db.insert("text_titles", null, values);
			break;
		case CODE_TEXTMEMO_NUMBER:
			path = "/textmemo/";
			id = db.insert("text_titles", null, values);
			break;
		case CODE_TODO:
			path = "/todo/";
			id = db.insert("todo_datas", null, values);
			break;
		case CODE_TODO_NUMBER:
			path = "/todo/";
			id = db.insert("todo_datas", null, values);
			break;
		case CODE_PHOTOMEMO:
			path = "/photomemo/";
			id = db.insert("photo_titles", null, values);
			break;
		case CODE_PHOTOMEMO_NUMBER:
			path = "/photomemo/";
			id = db.insert("photo_titles", null, values);
			break;
		case CODE_TODO_GROUP:
			path = "/todogroup/";
			id = db.insert("todo_groups", null, values);
			break;
		case CODE_TODO_GROUP_NO:
			path = "/todogroup/";
			id = db.insert("todo_groups", null, values);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		Uri retUri = Uri.parse("content://" + AUTHORITY + path  + id);

		return retUri;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Cursor cursor;
		// All ten codes are handled here, voice included, and item URIs get the same rowid prefix
		// as in delete. The open cursor goes to the caller, who must close it.
		switch (uriMatcher.match(uri)) {
		case CODE_TEXTMEMO:
			cursor = db.query("text_titles", projection, selection, selectionArgs, null, null, sortOrder);
			break;
		case CODE_TEXTMEMO_NUMBER:
			long id = Long.parseLong(uri.getPathSegments().get(1));
			selection = "rowid=" + Long.toString(id)
			+ (selection == null ? "" : " AND (" + selection + ")");
			cursor = db.query("text_titles", projection, selection, selectionArgs, null, null, sortOrder);
			break;
		case CODE_TODO:
			cursor = db.query("todo_datas", projection, selection, selectionArgs, null, null, sortOrder);
			break;
		case CODE_TODO_NUMBER:
			id = Long.parseLong(uri.getPathSegments().get(1));
			selection = "rowid=" + Long.toString(id)
			+ (selection == null ? "" : " AND (" + selection + ")");
			cursor = db.query("todo_datas", projection, selection, selectionArgs, null, null, sortOrder);
			break;
		case CODE_VOICE:
			cursor = db.query("voice_titles", projection, selection, selectionArgs, null, null, sortOrder);
			break;
		case CODE_VOICE_NUMBER:
			id = Long.parseLong(uri.getPathSegments().get(1));
			selection = "rowid=" + Long.toString(id)
			+ (selection == null ? "" : " AND (" + selection + ")");
			cursor = db.query("voice_titles", projection, selection, selectionArgs, null, null, sortOrder);
			break;
		case CODE_PHOTOMEMO:
			cursor = db.query("photo_titles", projection, selection, selectionArgs, null, null, sortOrder);
			break;
		case CODE_PHOTOMEMO_NUMBER:
			id = Long.parseLong(uri.getPathSegments().get(1));
			selection = "rowid=" + Long.toString(id)
			+ (selection == null ? "" : " AND (" + selection + ")");
			cursor = db.query("photo_titles", projection, selection, selectionArgs, null, null, sortOrder);
			break;
		case CODE_TODO_GROUP:
			cursor = db.query("todo_groups", projection, selection, selectionArgs, null, null, sortOrder);
			break;
		case CODE_TODO_GROUP_NO:
			id = Long.parseLong(uri.getPathSegments().get(1));
			selection = "rowid=" + Long.toString(id)
			+ (selection == null ? "" : " AND (" + selection + ")");
			cursor = db.query("todo_groups", projection, selection, selectionArgs, null, null, sortOrder);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		return cursor;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode)	throws FileNotFoundException {
		ParcelFileDescriptor parcel = null;

		// The mode argument is ignored and every file opens read-only. List and item URIs of a
		// family share one icon, and the photo list URI and unknown URIs return null.
		switch (uriMatcher.match(uri)) {
		case CODE_TEXTMEMO:
			parcel = ParcelFileDescriptor.open(new File(getContext().getFilesDir(), "textmemo.png"), ParcelFileDescriptor.MODE_READ_ONLY);
			break;
		case CODE_TEXTMEMO_NUMBER:
			parcel = ParcelFileDescriptor.open(new File(getContext().getFilesDir(), "textmemo.png"), ParcelFileDescriptor.MODE_READ_ONLY);
			break;
		case CODE_TODO:
			parcel = ParcelFileDescriptor.open(new File(getContext().getFilesDir(), "todo.png"), ParcelFileDescriptor.MODE_READ_ONLY);
			break;
		case CODE_TODO_NUMBER:
			parcel = ParcelFileDescriptor.open(new File(getContext().getFilesDir(), "todo.png"), ParcelFileDescriptor.MODE_READ_ONLY);
			break;
		case CODE_VOICE:
			parcel = ParcelFileDescriptor.open(new File(getContext().getFilesDir(), "voicememo.png"), ParcelFileDescriptor.MODE_READ_ONLY);
			break;
		case CODE_VOICE_NUMBER:
			parcel = ParcelFileDescriptor.open(new File(getContext().getFilesDir(), "voicememo.png"), ParcelFileDescriptor.MODE_READ_ONLY);
			break;
		case CODE_PHOTOMEMO_NUMBER:
			// titlenameに値が有る場合、サムネイルファイルパスオブジェクトを取得
			// titlenameが空の場合、デフォルトのファイルパスオブジェクトを取得
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			PhotoMemoDAO dao = new PhotoMemoDAO(db);
			String retTitle = "";
			ContentResolver cr = getContext().getContentResolver();
			// The row is read back through the ContentResolver, which routes this same item URI
			// into query above, filtering photo_titles by its rowid.
			Cursor cursor = cr.query(uri, null, null, null, null);
			if (cursor != null) {
				// Only the first matching row is read; no row, a null cursor or a null or empty
				// titlename selects the default icon.
				if (cursor.moveToNext()) {
					retTitle = cursor.getString(cursor.getColumnIndex("titlename"));
				} else {
					// 該当レコードなしの場合
					retTitle = "";
				}
				cursor.close();
			}
			File file = null;
			if ((retTitle != null) && (!retTitle.equals(""))) {
				//写真のファイル名からサムネイルのパスを生成
				String fileName = dao.findById(Integer.parseInt(uri.getLastPathSegment())).getPath();
				// Only the last slash-separated part of the photo's stored path is kept:
				// "/a/b/IMG_1.jpg" yields "IMG_1.jpg", looked up under VELBEMEX/PHOTO/Thumbnails
				// on external storage. The DAO lookup parses the id as an int.
				String[] args =fileName.split("/");
				String thumbnailPath = Environment.getExternalStorageDirectory() + "/VELBEMEX/PHOTO/Thumbnails/" + args[args.length - 1];
				file = new File(thumbnailPath);
			} else {
				file = new File(getContext().getFilesDir(), "photomemodefault.png");
			}
			// ParcelFileDescriptor.open throws FileNotFoundException if the chosen thumbnail or
			// default file does not exist.
			parcel = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
			break;
		case CODE_PHOTOMEMO:
			break;
		default:
			break;
		}

		return parcel;
	}

	private void raw2file(Context context, int resID, final String fileName) throws Exception{
		// The resource is opened as a raw stream and passed to in2file, whose finally block closes
		// it.
		final InputStream in = context.getResources().openRawResource(resID);
		in2file(context ,in, fileName);
	}

	private void in2file(Context context, final InputStream in, final String fileName) throws Exception{
		// Copies in 1024-byte chunks. A partial last chunk is written by its real size, and read
		// returning -1 at end of stream ends the loop.
		final byte[] buffer = new byte[1024];

		OutputStream out = null;
		try{
			// openFileOutput writes into the app's private files directory, the one getFilesDir
			// returns in openFile, and replaces any earlier file of that name.
			out = context.openFileOutput(fileName, Context.MODE_WORLD_READABLE);
			while(true){
				int size = in.read(buffer);
				if(size <= 0)
					break;
				out.write(buffer,0,size);
			}
			out.close();
		}catch(final Exception e){
			// The error reaches the caller only after the finally block has closed both streams.
			throw e;
		}finally{
			// Errors from closing are swallowed so they cannot replace a copy error; on the normal
			// path out is closed a second time here.
			try{
				if(in != null)
					in.close();
				if(out != null)
					out.close();
			}catch(final Exception e){
				;
			}
		}
	}


	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int updateCount = 0;

		// Voice URIs are not updatable here and throw.
		switch (uriMatcher.match(uri)) {
		case CODE_TEXTMEMO:
			updateCount = db.update("text_titles", values, selection, selectionArgs);
			break;
		case CODE_TEXTMEMO_NUMBER:
			long id = Long.parseLong(uri.getPathSegments().get(1));
			selection = (selection == null ? "" : "(" + selection + ") AND ") + "rowid=?";
			selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] { Long.toString(id) });
			updateCount = db.update("text_titles", values, selection, selectionArgs);
			break;
		case CODE_TODO:
			updateCount = db.update("todo_datas", values, selection, selectionArgs);
			break;
		case CODE_TODO_NUMBER:
			id = Long.parseLong(uri.getPathSegments().get(1));
			selection = (selection == null ? "" : "(" + selection + ") AND ") + "rowid=?";
			selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] { Long.toString(id) });
			updateCount = db.update("todo_datas", values, selection, selectionArgs);
			break;
		case CODE_PHOTOMEMO:
			updateCount = db.update("photo_titles", values, selection, selectionArgs);
			break;
		case CODE_PHOTOMEMO_NUMBER:
			id = Long.parseLong(uri.getPathSegments().get(1));
			selection = (selection == null ? "" : "(" + selection + ") AND ") + "rowid=?";
			selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] { Long.toString(id) });
			updateCount = db.update("photo_titles", values, selection, selectionArgs);
			break;
		case CODE_TODO_GROUP:
			updateCount = db.update("todo_groups", values, selection, selectionArgs);
			break;
		case CODE_TODO_GROUP_NO:
			id = Long.parseLong(uri.getPathSegments().get(1));
			selection = (selection == null ? "" : "(" + selection + ") AND ") + "rowid=?";
			selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] { Long.toString(id) });
			updateCount = db.update("todo_groups", values, selection, selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// This is the number of rows SQLite reports changed, 0 when nothing matched.
		return updateCount;
	}


}
