/*
 * Lists photo memos kept in a local database and adds new ones taken with the camera, picked from
 * the gallery, or shared in from other apps. Each new image is copied to a timestamp-named JPEG in
 * the external photo folder. Its title and path are inserted through PhotoMemoDAO, and a square
 * thumbnail is written to the Thumbnails subfolder. onCreate picks a flow from the launching
 * intent: view one record, import shared images, or open the camera at once for résumé or
 * entry-sheet shots. onActivityResult finishes each flow using photoPath and photoTitle, which
 * survive recreation through the saved instance state. A context menu on each row views, shares,
 * renames or deletes the memo, or links it to other information items through
 * InformationClipboard.
 */
package jp.co.velbemex.android.elenote.contents;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.velbemex.android.elenote.InformationListDialog;
import jp.co.velbemex.android.elenote.R;
import jp.co.velbemex.android.elenote.container.ListData;
import jp.co.velbemex.android.elenote.contents.adapter.NormalAdapter;
import jp.co.velbemex.android.elenote.contents.container.PhotoMemoData;
import jp.co.velbemex.android.elenote.contents.database.ContentDBHelper;
import jp.co.velbemex.android.elenote.contents.database.PhotoMemoDAO;
import jp.co.velbemex.android.elenote.util.AnalyzeUtil;
import jp.co.velbemex.android.elenote.util.BitmapProcessing;
import jp.co.velbemex.android.elenote.util.DirectoryChecker;
import jp.co.velbemex.android.elenote.util.EleNotePackageUtil;
import jp.co.velbemex.android.elenote.util.InformationClipboard;
import jp.co.velbemex.android.elenote.util.LogWriter;
import jp.co.velbemex.android.elenote.util.ResultValueManager;

/**
 * Database work opens a helper, uses the database and closes it again, and onPause closes any
 * database left open, so no connection outlives a single operation or a pause.
 */
public class PhotoMemoActivity extends Activity {
	
	private static final String TAG = PhotoMemoActivity.class.getSimpleName();
	//Intent
	private final int INTENT_INFORMATION = 3;
	
	/**
	 * Key under which this content type's linked information is counted, stored and deleted in
	 * every InformationClipboard call.
	 */
	private static final String MY_NAME = "Photomemo";
	
	//Context menu item ids
	private static final int CONTEXT_MENU_DISPLAY = 1;
	private static final int CONTEXT_MENU_DELETE = 2;
	private static final int CONTEXT_MENU_CHANGE = 3;
	/**
	 * Also serves as the request code for InformationListDialog, so its result is handled by the
	 * separate check at the end of onActivityResult.
	 */
	private static final int CONTEXT_MENU_OUTPUT = 4;
	private static final int CONTEXT_MENU_REGISTER = 5;
	private static final int CONTEXT_MENU_COPY = 6;
	private static final int CONTEXT_MENU_PAST = 7;
	private static final int CONTEXT_MENU_SHARE = 8;
	
	/**
	 * The inserted row id is appended to this to form the URI returned to the caller in the résumé
	 * or entry flow, e.g. row 12 gives ".../photomemo/12".
	 */
	private static final String retURI = "content://jp.co.velbemex.android.elenote.contents/photomemo/";
	
	private static final int REQUEST_CAMERA = 0;
	/**
	 * Gallery picks come back under this code and are copied byte for byte into the photo folder.
	 */
	private static final int REQUEST_GALLERY = 99;
	private static final int REQUEST_INFORMATION = 1;
	
	/**
	 * Target file the camera is asked to write, set by executeCamera and read in onActivityResult;
	 * it is also saved in the instance state so a recreated activity still knows where the shot
	 * should be.
	 */
	private static String photoPath;
	
	/**
	 * Both folder paths are built once, when the class loads, from the external storage directory.
	 */
	private static final String FOLDERPATH = getSdCardPath() + "/VELBEMEX/PHOTO/";
	private static final String THUMBNAILPATH = getSdCardPath() + "/VELBEMEX/PHOTO/Thumbnails/";
	
	/**
	 * Camera shots taken in résumé or entry mode come back under this code; they are registered,
	 * returned to the caller and the activity finishes.
	 */
	private static final int REQUEST_SHUKATSU_CAMERA = 33;
	/**
	 * Set from the launching intent's extras; either flag makes onCreate open the camera straight
	 * away and makes the result go back to the caller.
	 */
	private boolean resum;
	private boolean entry;
	/**
	 * Placed in parentheses in the generated title of a résumé or entry photo.
	 */
	private String companyName;
	
	//File name format for new photos
	private static final String DATEFORMAT = "yyyyMMddHHmmssSSS";
	
	private Context mContext;
	/**
	 * Kept in a field because the delete and rename dialogs read info.position later, when their
	 * buttons are clicked.
	 */
	private AdapterView.AdapterContextMenuInfo info;
	private NormalAdapter adapter;
	private SQLiteDatabase db;
	private PhotoMemoDAO dataDAO;
	private ListView listView;
	/**
	 * Backing list shared with the adapter; list positions and context menu positions index into
	 * it directly, and setList replaces it as a whole.
	 */
	private List<ListData> myData;
	private PhotoMemoData myRecord;
	private ContentDBHelper dbHelper;
	private EditText changeEt;
	
	private InformationClipboard information;
	/**
	 * Row id, as a string, of the memo last chosen for register or copy; the INTENT_INFORMATION
	 * result parses it to link returned URIs to that memo, so it is also saved in the instance
	 * state.
	 */
	private String rowIDNow;
	
	private final ResultValueManager retValueManager = new ResultValueManager();
	/**
	 * Once a result carries isSync true it stays true for the rest of this activity's life.
	 */
	private boolean isSync = false;
	/**
	 * One result intent reused for every event result, so extras from several results build up on
	 * it before setResult.
	 */
	private final Intent intent = new Intent();

    /**
     * Timestamp name of the pending camera shot, used as the database title and as the thumbnail
     * file name.
     */
    private String photoTitle;

    //アクセス解析
    @Override
    protected void onStart() {
        super.onStart();
        // Reports the activity start to analytics.
        AnalyzeUtil.reportActivityStart(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }
	
	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent i = getIntent();
		// The mode extras are read before the layout is set, because the camera may be opened at
		// once.
		resum = i.getBooleanExtra("resum", false);
		entry = i.getBooleanExtra("entry", false);
		companyName = i.getStringExtra("name");
		LogWriter.d(TAG, "resum = " + resum + " : entry = " + entry + " : companyName = " + companyName);
		// Only on first creation; when the activity is recreated after the camera returns,
		// savedInstanceState is non-null, which stops a second capture from starting.
		if ((resum == true || entry == true) && savedInstanceState == null) {
			executeCamera();
		}
		
	    // requestWindowFeature has to run before setContentView or the framework rejects it.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.photo_memo_main);
        mContext = this;
        
		information = new InformationClipboard(mContext);

		listView = (ListView) findViewById(R.id.list);
		DirectoryChecker.createDir("VELBEMEX/PHOTO/");

		// The intent action picks the flow: none means a plain list launch, the view action opens
		// one record, SEND imports one image, SEND_MULTIPLE imports each image in turn.
		if(getIntent().getAction() == null) {
			int id = getIntent().getIntExtra("rowID", 0);
		} else if(getIntent().getAction().equals(EleNotePackageUtil.getViewAction(mContext))) {
			// The record id is the second path segment, e.g. ".../photomemo/12" has segments
			// "photomemo" and "12", giving 12.
			int id = Integer.parseInt(getIntent().getData().getPathSegments().get(1));
			
			// The database may already be open and is reused then, otherwise a fresh helper and
			// DAO are made.
			if(db == null || !db.isOpen()) {
				dbHelper = new ContentDBHelper(mContext);
				db = dbHelper.getWritableDatabase();
				dataDAO = new PhotoMemoDAO(db);
			}
			String filePath = dataDAO.findById(id).getPath();
			File imageDataFileContextMenu = new File(filePath);
            final Intent intentImageContextMenu = new Intent(
                    android.content.Intent.ACTION_VIEW);
            intentImageContextMenu.setDataAndType(Uri.fromFile(imageDataFileContextMenu),
                    "image/jpeg");
            db.close();
			// Started for REQUEST_INFORMATION, whose result handler calls finish, so closing the
			// viewer leaves this activity instead of showing the list.
			startActivityForResult(intentImageContextMenu, REQUEST_INFORMATION);
            //アクセス解析
            AnalyzeUtil.sendEventClickActionTracker(PhotoMemoActivity.this, "PhotoMemo", "View");
		} 
		else if(Intent.ACTION_SEND.equals(getIntent().getAction())) {
			Uri uri = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
			// The launching intent is passed so that its "title" extra can name the memo and make
			// getSendData return a result and finish.
			getSendData(uri, getIntent());
		} else if ("android.intent.action.SEND_MULTIPLE".equals(getIntent().getAction())){
            LogWriter.d(TAG, "Share getSide-----------MULTIPLE");
            List<Uri> uriList = new ArrayList<Uri>();
            // Replaces the empty list just made with the stream URIs from the intent.
            uriList = getIntent().getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            for (int uriCnt =0; uriCnt < uriList.size(); uriCnt++) {
            	// Each item gets a fresh empty intent, so it has no title extra: titles come from
            	// file names and no single item ends the activity.
            	getSendData(uriList.get(uriCnt), new Intent());
            }
        }
		// Built after any imports so the list already includes them.
		adapter = new NormalAdapter(mContext, setList());
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                PhotoMemoData record = new PhotoMemoData();
                // The adapter's row id is used as the index into myData.
                record = (PhotoMemoData) myData.get((int) id);
                // Only an image whose file still exists is opened; otherwise the click is just
                // logged.
                if (DirectoryChecker.isExistsFile(record.getPath())) {
					//アクセス解析
			        AnalyzeUtil.sendEventClickActionTracker(PhotoMemoActivity.this, "PhotoMemo", "View");
                	File imageDataFile = new File(((PhotoMemoData) myData.get((int) id)).getPath());
                    final Intent intentImage = new Intent(
                            android.content.Intent.ACTION_VIEW);
                    intentImage.setDataAndType(Uri.fromFile(imageDataFile),
                            "image/jpeg");
                    startActivity(intentImage);
                } else {
                	LogWriter.d(TAG, "NotComplete Share!!");
                }
			}
		});
		listView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
			}
			@Override
			public void onNothingSelected(final AdapterView<?> parent) {
			}
		});
		// Long-pressing a row opens the menu built in onCreateContextMenu.
		registerForContextMenu(listView);
		final Button addButton = (Button) findViewById(R.id.AddButton);
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				showPhotoSelector();
			}
		});
	}

	/**
	 * Used by the static folder path fields, so it must be static and run without an activity
	 * instance.
	 */
	public static String getSdCardPath(){
		File file = Environment.getExternalStorageDirectory();
		return file.toString();
	}

	//Lets the user pick the camera or the gallery
	private void showPhotoSelector() {
		// Index 0 opens the camera, and any other index opens the gallery picker.
		final String[] items = { getString(R.string.photo_menu_camera), getString(R.string.photo_menu_gallery) };
		new AlertDialog.Builder(this).setTitle(R.string.photo_menu_caption).setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int item) {
				if(item == 0){
					executeCamera();
				} else {
					final Intent intent = new Intent();
					intent.setType("image/*");
					intent.setAction(Intent.ACTION_GET_CONTENT);
					// Any image type is accepted; the REQUEST_GALLERY result copies it to a
					// .jpg-named file.
					startActivityForResult(intent, REQUEST_GALLERY);
				}
            }
        }).show();
    }

	@Override
	public final void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
		// Groups let whole sets be switched off: 0 share/display/rename/copy, 1 paste, 2 output, 3
		// register, 4 delete.
		menu.setHeaderTitle(R.string.ContextMenuTitle);
        menu.add(0, CONTEXT_MENU_SHARE, 0, R.string.ContextMenuShare);
        menu.add(0, CONTEXT_MENU_DISPLAY, 0, R.string.ContextMenuDisplay);
        // Group 4 is the only group that is never disabled, so delete stays available even when
        // the image file is gone.
        menu.add(4, CONTEXT_MENU_DELETE, 0, R.string.delete);
        menu.add(0, CONTEXT_MENU_CHANGE, 0, R.string.ChangeTitle);
		menu.add(2, CONTEXT_MENU_OUTPUT, 0, R.string.ContextMenuOutPut);
		menu.add(3, CONTEXT_MENU_REGISTER, 0, R.string.ContextMenuRegister);
		menu.add(0, CONTEXT_MENU_COPY, 0, R.string.ContextMenuCopy);
        menu.add(1, CONTEXT_MENU_PAST, 0, R.string.ContextMenuPast);
        
        //Paste needs something on the clipboard
        if(!this.information.isInformationClipboard()) {
            menu.setGroupEnabled(1, false);
        }
        
		// Position of the long-pressed row, used to look up its memo in myData.
		AdapterView.AdapterContextMenuInfo selectInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
		//No linked information to show
		if (information.getInformationCnt(MY_NAME, myData.get(selectInfo.position).getRowid()) <= 0) {
            menu.setGroupEnabled(2, false);
		}
		//At most 20 linked information items
		if (information.getInformationCnt(MY_NAME, myData.get(selectInfo.position).getRowid()) >= 20) {
			menu.setGroupEnabled(3, false);
            menu.setGroupEnabled(1, false);
			
		}
		// A missing image file disables groups 0 to 3, leaving delete as the only option.
		PhotoMemoData record = (PhotoMemoData) myData.get(selectInfo.position);
		//Image file is missing: leave only delete enabled
		if (DirectoryChecker.isExistsFile(record.getPath()) == false) {
        	menu.setGroupEnabled(0, false);
            menu.setGroupEnabled(1, false);
            menu.setGroupEnabled(2, false);
            menu.setGroupEnabled(3, false);
		}
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public final boolean onContextItemSelected(final MenuItem item) {
		// The position is read from the clicked item's menu info, not from a stored selection.
		info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		LogWriter.d(TAG, "info.position = " + info.position);
			// Path, row id and title are copied into final locals up front so the dialog listeners
			// below can capture them.
			final String pathData = ((PhotoMemoData) myData.get(info.position)).getPath();
			final String rowIDData = Integer.toString(myData.get(info.position).getRowid());
			final String titleData = ((PhotoMemoData) myData.get(info.position)).getTitle();
			switch (item.getItemId()) {
				case CONTEXT_MENU_DISPLAY:
					//アクセス解析
			        AnalyzeUtil.sendEventClickActionTracker(PhotoMemoActivity.this, "PhotoMemo", "View");
		        	File imageDataFileContextMenu = null;
					imageDataFileContextMenu = new File(pathData);
		            final Intent intentImageContextMenu = new Intent(
		            		android.content.Intent.ACTION_VIEW);
		            intentImageContextMenu.setDataAndType(Uri.fromFile(imageDataFileContextMenu),
		                    "image/jpeg");
					startActivity(intentImageContextMenu);
					break;
				case CONTEXT_MENU_DELETE:
					final AlertDialog.Builder dlg = new AlertDialog.Builder(mContext);
					dlg.setTitle(R.string.PhotoMemoAPP);
					dlg.setMessage(R.string.DeleteMessage);
					dlg.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							if(!rowIDData.equals("")) {
								// Removes the database row and its linked information before the
								// list row is dropped.
								dataDelete(rowIDData, pathData, titleData);
				        		Toast.makeText(mContext, R.string.DeleteOkMessage, Toast.LENGTH_SHORT).show();
							}
							// The list row is removed by position and the adapter refreshed,
							// without reloading from the database.
							myData.remove(info.position);
							adapter.notifyDataSetChanged();
						}
					});
					dlg.setNegativeButton(R.string.cancel, null);
					dlg.show();
					break;
				case CONTEXT_MENU_CHANGE:
					LogWriter.d(TAG, "info.position = " + info.position);
					changeEt = new EditText(mContext);
					changeEt.setSingleLine();
					changeEt.setText(((PhotoMemoData) myData.get(info.position)).getTitle());
					final AlertDialog.Builder changeAlertDlg = new AlertDialog.Builder(mContext);
					changeAlertDlg.setTitle(R.string.ChangeTitle);
					changeAlertDlg.setView(changeEt);
					changeAlertDlg.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							// A blank title (checkBrank returns 1) only shows an error dialog, and
							// nothing is saved.
							if (checkBrank(changeEt.getText().toString()) == 1) {
								final AlertDialog.Builder dlg = new AlertDialog.Builder(mContext);
								dlg.setTitle(R.string.ChangeTitle);
								dlg.setMessage(R.string.ChangeTitleError);
								dlg.show();
							} else {
								// The database is updated first, then the list entry is replaced
								// with a new record for the same path and row id, so the list need
								// not be reloaded.
								setDBUpDateTitle(rowIDData, pathData, changeEt.getText().toString());
								PhotoMemoData addRecord = new PhotoMemoData();
								addRecord.setTitle(changeEt.getText().toString());
								addRecord.setPath(pathData);
								addRecord.setRowID(rowIDData);
								myData.set(info.position, addRecord);
								adapter.notifyDataSetChanged();
								Toast.makeText(mContext, R.string.ChangeTitleMessage,
										Toast.LENGTH_SHORT).show();
							}
	
						}
					});
					changeAlertDlg.setNegativeButton(R.string.EnglishCancel, null);
					changeAlertDlg.show();
					break;
				case CONTEXT_MENU_OUTPUT:
					// Lists the items linked to this memo; the result comes back under
					// CONTEXT_MENU_OUTPUT.
					final Intent intent1 = new Intent(mContext, InformationListDialog.class);
					intent1.putExtra("myName", MY_NAME);
					intent1.putExtra("myRowId", myData.get(info.position).getRowid());
					intent1.putExtra("isContents", true);
					((Activity) mContext).startActivityForResult(intent1, CONTEXT_MENU_OUTPUT);
					
					break;
				case CONTEXT_MENU_REGISTER:
					// Remembered because the INTENT_INFORMATION result links returned URIs to this
					// row id.
					rowIDNow = Integer.toString(myData.get(info.position).getRowid());
					information.newInformation(MY_NAME, myData.get(info.position).getRowid());
					break;
				case CONTEXT_MENU_COPY:
					rowIDNow = Integer.toString(myData.get(info.position).getRowid());
					final String uri = "content://" + EleNotePackageUtil.getPackageName(this)
					+ ".contents/" + "photomemo/" + rowIDNow;
					information.setInformationUri(uri);
					break;
				case CONTEXT_MENU_PAST:
					final String informationUri = information.getInformationUri();
					// An empty clipboard URI does nothing; a URI whose data no longer exists shows
					// an error toast instead of linking.
					if(!informationUri.equals("")) {
						final String informationTitle = information.getInformationTitle(informationUri);
						if(information.isExistData(informationUri)) 
						{
							final int rowID = myData.get(info.position).getRowid();
							// The link is inserted only when isInformationData allows it for this
							// URI, row and type.
							if (information.isInformationData(informationUri, rowID, MY_NAME)) {
								 information.insertInformationData(MY_NAME, rowID, informationUri);
							}
						}
						else{
							Toast.makeText(mContext,mContext.getResources().getString(R.string.pastErrorMessage) , Toast.LENGTH_SHORT).show();
						}
					}
				break;	
				
				case CONTEXT_MENU_SHARE:
					Intent shareintent = new Intent();
					shareintent.setAction(Intent.ACTION_SEND);
					shareintent.setType("image/jpeg");
					// Shares the image file itself as a file URI with a JPEG type.
					shareintent.putExtra(Intent.EXTRA_STREAM, Uri.parse(Uri.fromFile(new File(pathData)).toString()));
					startActivity(shareintent);
					break;					
				default:
					break;
			}
		// Each case handles the item itself and still returns the superclass result.
		return super.onContextItemSelected(item);
	}
	
	/**
	 * Names the shot with DATEFORMAT, a 17-digit timestamp down to milliseconds, and sets
	 * photoPath to FOLDERPATH plus that name plus ".jpg". EXTRA_OUTPUT asks the camera to write
	 * there. The request code decides whether the result fills the list or goes back to the
	 * caller.
	 */
	private void executeCamera(){
		final Intent intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	    final Bundle bundle = new Bundle();
	    final Date date = new Date();
	    DateFormat df = new SimpleDateFormat(DATEFORMAT);
	    photoTitle = df.format(date);

	    final File file = new File(FOLDERPATH);
	    // Creates the photo folder and any missing parents before the camera is given a path
	    // inside it.
	    if(!file.exists()) {
	        file.mkdirs();
	    }

	    photoPath = FOLDERPATH + photoTitle + ".jpg";
	    // The parse of the file URI's string yields a file URI for photoPath again.
	    bundle.putParcelable(MediaStore.EXTRA_OUTPUT, Uri.parse(Uri.fromFile(new File(photoPath)).toString()));
	    intentCamera.putExtras(bundle);
	    //Résumé / entry-sheet shots return their result to the caller
	    if (resum == true || entry == true) {
	    	startActivityForResult(intentCamera, REQUEST_SHUKATSU_CAMERA);
	    } else {
	    	startActivityForResult(intentCamera, REQUEST_CAMERA);
	    }
	}
	
	@Override
	protected final void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	
		photoPath = savedInstanceState.getString("path");
		photoTitle = savedInstanceState.getString("title");
		resum = savedInstanceState.getBoolean("resum");
		entry = savedInstanceState.getBoolean("entry");
		companyName = savedInstanceState.getString("name");
		rowIDNow = savedInstanceState.getString("rowIDNow");

	}
	
	/**
	 * Inserts a row for the photo and writes its thumbnail. An exception from the insert is
	 * printed and the thumbnail is still written. The thumbnail file takes strTitle as its name,
	 * which for camera and gallery photos is the same timestamp as the image file.
	 */
	private void registPhotoData(final String strTitle, final String strPhotoPath) {
		dbHelper = new ContentDBHelper(mContext);
		db = dbHelper.getWritableDatabase();
		dataDAO = new PhotoMemoDAO(db);
		try {
			PhotoMemoData newData = new PhotoMemoData();
			newData.setPath(strPhotoPath);
			LogWriter.d(TAG, "Camera Return : path + " + strPhotoPath);
			// now title to file name
			newData.setTitle(strTitle);
			dataDAO.insert(newData);
		} catch (Exception e) {
			e.printStackTrace();
		}
		//Write the thumbnail
		Bitmap bitmap = BitmapProcessing.resizeSquareBitmap(strPhotoPath);
		File file = new File(THUMBNAILPATH);
	    if(!file.exists()) {
	        file.mkdirs();
	    }
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(THUMBNAILPATH + strTitle +  ".jpg");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		// Compressing happens only when the stream opened; JPEG quality 100.
		if (fos != null) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			try {
				fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	    
	    db.close();

	}
	
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putString("path", photoPath);
		outState.putString("title", photoTitle);
		outState.putBoolean("resum", resum);
		outState.putBoolean("entry", entry);
		outState.putString("name", companyName);
		outState.putString("rowIDNow", rowIDNow);
	}
	
	@Override
	protected final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
		
		
		LogWriter.d(TAG, "onActivityResult : requestCode = " + requestCode + "; resultCode = " + resultCode + "; data = " + data);
		// Normal camera result: the new photo is registered and the list is reloaded.
		if(requestCode == REQUEST_CAMERA && resultCode == RESULT_OK) {
			//Camera ignored the output path: copy its stored image there
			if(!new File(photoPath).exists()){
				if(data != null) {
					if(data.getData() != null) {
						ContentResolver cr = getContentResolver();
						Cursor cursor = cr.query(data.getData(), null, null, null, null);
						if(cursor != null) {
							if(cursor.moveToNext()) {
								String dummyPath = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
								
								try {
									FileChannel channelSource = null;
									FileChannel channelTarget = null;
									FileInputStream sourceStream = new FileInputStream(dummyPath);
									channelSource = sourceStream.getChannel();
									FileOutputStream targetStream = new FileOutputStream(photoPath);
									channelTarget = targetStream.getChannel();
									channelSource.transferTo(0, channelSource.size(), channelTarget);
									channelSource.close();
									channelTarget.close();
									cr.delete(data.getData(), null, null);
								} catch (FileNotFoundException e) {
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
							cursor.close();
						}
					}
				}
			}
			
			// The camera photo's title is its timestamp name from executeCamera.
			registPhotoData(photoTitle, photoPath);
			if (requestCode == REQUEST_CAMERA) {
				reSetListView();
			}
		} else if(requestCode == REQUEST_GALLERY && resultCode == RESULT_OK) {
			InputStream in = null;
			try {
				in = getContentResolver().openInputStream(data.getData());
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			}
			if(in!=null){
				
			    final Date date = new Date();
			    DateFormat df = new SimpleDateFormat(DATEFORMAT);
			    // A fresh timestamp name, used for the image file, the title and the thumbnail.
			    String filename = df.format(date);
			    
			    File file = new File(FOLDERPATH);
			    if(!file.exists()) {
			        file.mkdirs();
			    }
			    String strPhotoPath = FOLDERPATH + filename + ".jpg";
			    
			    OutputStream output = null;
				
				try {
					output = new FileOutputStream(new File(strPhotoPath));
					
					final int DEFAULT_BUFFER_SIZE = 1024 * 4;  
				    byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
				    int size;
				    
					// read returns -1 at end of stream; each chunk is written with the count
					// actually read, up to 4096 bytes.
					while (-1 != (size = in.read(buffer))) {  
						output.write(buffer, 0, size);  
				    } 
					in.close();
					output.close();
					
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

				registPhotoData(filename, strPhotoPath);
	            reSetListView();
			}
		} else if(requestCode == REQUEST_INFORMATION) {
            finish();
		} else if (requestCode == INTENT_INFORMATION) {
			if(resultCode==RESULT_OK){
				final String[] uriIntent = data.getStringArrayExtra("retUri");
				if (uriIntent != null) {
					// Each returned URI is linked to the memo in rowIDNow when isInformationData
					// allows it.
					for(int i=0; i<uriIntent.length;i++) {
						if (information.isInformationData(
								uriIntent[i],
								Integer.parseInt( rowIDNow),
								MY_NAME)) {
							information.insertInformationData(
									MY_NAME,
									Integer.parseInt(rowIDNow),
									uriIntent[i]);
						}
					}
				}
			}
			reSetListView();
			// Event results are passed on to this activity's caller through the shared intent and
			// retValueManager.
			if (data != null && data.getStringArrayExtra("eventID") != null) {
					final String[] arrayEventID = data.getStringArrayExtra("eventID");
					final String[] arrayMethod     = data.getStringArrayExtra("method");
					final boolean[] arrayIsTodo   = data.getBooleanArrayExtra("isTodo");
					retValueManager.setValues(arrayEventID, arrayMethod, arrayIsTodo);
					
					if (isSync == false) isSync = data.getBooleanExtra("isSync", false);
					intent.putExtra("isSync", isSync);
					retValueManager.setResultIntent(intent);
					
					this.setResult(RESULT_OK, intent);
			}
		} else if (requestCode == REQUEST_SHUKATSU_CAMERA) {

            // Same fallback copy as the normal camera path, for when the camera ignored photoPath.
            if(resultCode == RESULT_OK) {
				//Camera ignored the output path: copy its stored image there
				if(!new File(photoPath).exists()){
					if(data != null) {
						if(data.getData() != null) {
							ContentResolver cr = getContentResolver();
							Cursor cursor = cr.query(data.getData(), null, null, null, null);
							if(cursor != null) {
								if(cursor.moveToNext()) {
									String dummyPath = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
									
									try {
										FileChannel channelSource = null;
										FileChannel channelTarget = null;
										FileInputStream sourceStream = new FileInputStream(dummyPath);
										channelSource = sourceStream.getChannel();
										FileOutputStream targetStream = new FileOutputStream(photoPath);
										channelTarget = targetStream.getChannel();
										channelSource.transferTo(0, channelSource.size(), channelTarget);
										channelSource.close();
										channelTarget.close();
										cr.delete(data.getData(), null, null);
									} catch (FileNotFoundException e) {
										e.printStackTrace();
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
								cursor.close();
							}
						}
					}
				}
				
				dbHelper = new ContentDBHelper(mContext);
				db = dbHelper.getWritableDatabase();
				dataDAO = new PhotoMemoDAO(db);
				PhotoMemoData newData = new PhotoMemoData();
				
				PhotoMemoData loadData;
				long id = 0L;
				
				try {
					newData.setPath(photoPath);
					LogWriter.d(TAG, "Camera Return : path + " + photoPath);
					
                    // A null company name becomes "", so e.g. entry mode gives the title "ES()",
                    // and with a name "ABC", "ES(ABC)".
                    if (companyName == null) {
                        companyName = "";
                    }
					// This local title lives only inside the try block, so the thumbnail below is
					// named after the field photoTitle, the timestamp name, not after this
					// generated title.
					String photoTitle = "";
					if (resum == true) {
						photoTitle = "\u5c65\u6b74\u66f8(" + companyName + ")";
					} else if (entry == true) {
						photoTitle = "ES" + "(" + companyName + ")";
						} 
					newData.setTitle(photoTitle);
					
					// The returned id finds the row again below; if the insert throws, id stays 0.
					id = dataDAO.insert(newData);
                } catch (Exception e) {
                    e.printStackTrace();
                }
				
				//Write the thumbnail
				Bitmap bitmap = BitmapProcessing.resizeSquareBitmap(photoPath);
					
				File file = new File(THUMBNAILPATH);
				
			    if(!file.exists()) {
			        file.mkdirs();
			    }
				FileOutputStream fos = null;
				try {
					fos = new FileOutputStream(THUMBNAILPATH + photoTitle +  ".jpg");
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				   
				if (fos != null) {
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				// Reloads the inserted row to return its URI and title, each as a one-element
				// array under "retUri" and "retTitle".
				loadData = dataDAO.findById((int) id);
			    final List<String> retTitleStr = new ArrayList<String>();
			    final List<String> retStr = new ArrayList<String>();
			    retStr.add(retURI + loadData.getRowid());
			    retTitleStr.add(loadData.getTitle());
			   
			    final Intent intent = new Intent();
					
					final String[] retUri = new String[retStr.size()];
			    for(int i = 0; i < retStr.size(); i++) {
			        retUri[i] = retStr.get(i);
			    }
					final String[] retTitle = new String[retTitleStr.size()];
					for(int i = 0; i < retTitleStr.size(); i++) {
			        retTitle[i] = retTitleStr.get(i);
			    }

					intent.putExtra("retUri", retUri);
			    intent.putExtra("retTitle", retTitle);
			    setResult(RESULT_OK, intent);

				db.close();
			    // The activity was opened only to take this shot, so it ends after setting the
			    // result.
			    finish();
			    
			} else {
		   		 // A cancelled or failed shot also ends the activity, with no result set here.
		   		 finish();
		   	}
			
		}
		// Result of InformationListDialog: the list is reloaded and any event values are forwarded
		// the same way as for INTENT_INFORMATION.
		if (requestCode == CONTEXT_MENU_OUTPUT) {
			LogWriter.d(TAG, "onActivityResult-requeestCode==4");
			reSetListView();
			if (data != null && data.getStringArrayExtra("eventID") != null) {
					final String[] arrayEventID = data.getStringArrayExtra("eventID");
					final String[] arrayMethod     = data.getStringArrayExtra("method");
					final boolean[] arrayIsTodo   = data.getBooleanArrayExtra("isTodo");
					retValueManager.setValues(arrayEventID, arrayMethod, arrayIsTodo);
					
					if (isSync == false) isSync = data.getBooleanExtra("isSync", false);
					intent.putExtra("isSync", isSync);
					retValueManager.setResultIntent(intent);
					
					this.setResult(RESULT_OK, intent);
			}
		}

	}

	/**
	 * Rebuilds the adapter from the database, since setList replaces myData, then scrolls to the
	 * last row.
	 */
	public final void reSetListView(){
		adapter.clear();
		adapter = new NormalAdapter(mContext, setList());
		listView.setAdapter(adapter);
		listView.setSelection(listView.getCount());

	}

	//Loads all photo memos from the database into the list data
	public final List<ListData> setList() {
		dbHelper = new ContentDBHelper(mContext);
		LogWriter.d(TAG, "dbHelper = " + dbHelper);
		db = dbHelper.getWritableDatabase();
		dataDAO = new PhotoMemoDAO(db);
		myData = new ArrayList<ListData>();
		final List<PhotoMemoData> dataList = dataDAO.findAll();
		for (int i = 0; i < dataList.size(); i++) {
			myRecord = new PhotoMemoData();
			myRecord.setTitle(dataList.get(i).getTitle());
			myRecord.setPath(dataList.get(i).getPath());
			myRecord.setRowID(dataList.get(i).getRowID());
			
			myData.add(myRecord);
		}
		db.close();
		return myData;
	}
	
	/**
	 * An empty path skips everything. Otherwise the database is reopened if closed, the row and
	 * its linked information are deleted, and the database is closed.
	 */
	public final void dataDelete(final String rowID, final String path, final String title) {
		if (!path.equals("")) {
			if(db == null || !db.isOpen()) {
				dbHelper = new ContentDBHelper(mContext);
				db = dbHelper.getWritableDatabase();
				dataDAO = new PhotoMemoDAO(db);
			}
			dataDAO.delete(Integer.parseInt(rowID));
			information.deleteInformationAllExecute(
					path, Integer.parseInt(rowID), MY_NAME);
			db.close();
		}
	}

	//Returns 1 if the title is blank, otherwise 0
	public final int checkBrank(final String title) {

		if ((title.trim().equals("")) || (title.trim() == null)) {
			return 1;
		} else {
			return 0;
		}
	}

	/**
	 * Updates the row with this row id to the given path and title in its own open and close
	 * cycle.
	 */
	public final void setDBUpDateTitle(final String rowID, final String path, final String title) {
		dbHelper = new ContentDBHelper(mContext);
		db = dbHelper.getWritableDatabase();
		dataDAO = new PhotoMemoDAO(db);
		PhotoMemoData newData = new PhotoMemoData();
		newData.setPath(path);
		newData.setTitle(title);
		newData.setRowID(rowID);
		dataDAO.update(newData);
		db.close();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Closes a database a flow may have left open.
		if (db != null && db.isOpen()) db.close();
		
		LogWriter.d(TAG,"onPause");
	}
	
	//Returns true if the file lies in this application's private data directory
	private boolean isInAppDataDir(final File file) {
		try {
			final String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
			final String path = file.getCanonicalPath();
			return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
		} catch (IOException e) {
			return true;
		}
	}
	
	//Copies a shared image into the photo folder and registers it
	public void getSendData(Uri uri, Intent intent) {
		boolean isReturnData = false;
		long saveId = -1;
		
		if(db == null || !db.isOpen()) {
			dbHelper = new ContentDBHelper(mContext);
			db = dbHelper.getWritableDatabase();
			dataDAO = new PhotoMemoDAO(db);
		}
        String scheme = uri.getScheme();
        PhotoMemoData newData = new PhotoMemoData();
        File slideFile = null;
        // A file URI gives the path directly; any other scheme is resolved by querying its DATA
        // column.
        if (scheme.equals("file")) {
            slideFile = new File(uri.getPath());
        } else {
            Cursor c = null;
            //Google Photos wraps the real content URI inside its path
            if (uri.getAuthority().equals("com.google.android.apps.photos.contentprovider")) {
            	String path = uri.getPath();
            	
            	int start = path.indexOf("content");
            	int last = path.lastIndexOf("/ACTUAL");
            	String targetString = path.substring(start, last);
            	
            	uri = Uri.parse(targetString);
            }
            
            c = getContentResolver().query(uri, null, null, null, null);

            if(c != null) {
                if(c.moveToNext()) {
                    slideFile = new File(c.getString(c.getColumnIndex(MediaStore.MediaColumns.DATA)));
                }
                c.close();
            }
        }
        
        // Files inside this app's private data directory are refused and not copied.
        if (slideFile != null && isInAppDataDir(slideFile)) {
            LogWriter.d(TAG, "getShareFilePath + file not shared---------" + slideFile.getPath());
            slideFile = null;
        }
        
        FileChannel openInputChannel = null;
        FileChannel openOutputChannel = null;
        File targetFile = null;
        String rndName = "";
    	if (slideFile != null) {
            LogWriter.d(TAG, "getShareFilePath + file---------"+slideFile.getPath());
            try {
            	Date date = new Date();
            	DateFormat df = new SimpleDateFormat(DATEFORMAT);
            	rndName = df.format(date);
            	// The copy always gets a .jpg name, whatever the shared file's type.
            	targetFile = new File(FOLDERPATH + rndName + ".jpg");
               
        		openInputChannel = new FileInputStream(slideFile).getChannel();
        		openOutputChannel = new FileOutputStream(targetFile).getChannel();
        		openInputChannel.transferTo(0, openInputChannel.size(), openOutputChannel);
        		if (openInputChannel != null) {
        			openInputChannel.close();
        		}
        		if (openOutputChannel != null) {
        			openOutputChannel.close();
        		}
        		
            } catch (FileNotFoundException e) {
            	LogWriter.d(TAG, "FileNotFoundException");
            	// A failed open or copy clears targetFile, so no row or thumbnail is created.
            	targetFile = null;
                e.printStackTrace();
            } catch (IOException e) {
            	LogWriter.d(TAG, "IOException");
            	targetFile = null;
                e.printStackTrace();
            }
            
            if (targetFile != null) {
                newData.setPath(targetFile.getPath());
                LogWriter.d(TAG, "getSharefileTitle-------->" + targetFile.getName());
                // The default title is the copied file name without its extension, e.g. a
                // timestamp name plus ".jpg" gives just the timestamp.
                int point = targetFile.getName().lastIndexOf(".");
                String strTitle = targetFile.getName();
                
                if (point != -1) {
                	strTitle = targetFile.getName().substring(0, point);
                }
                String strIntentTitle = intent.getStringExtra("title");
                // A title extra overrides the file name and marks that a result should be
                // returned.
                if(!TextUtils.isEmpty(strIntentTitle)) {
                    isReturnData = true;
                	newData.setTitle(strIntentTitle);
                } else {
                	newData.setTitle(strTitle);
                }
        	    saveId = dataDAO.insert(newData);
        	    
        	    //Write the thumbnail
        	    Bitmap bitmap = BitmapProcessing.resizeSquareBitmap(targetFile.getPath());
        	    File file = new File(THUMBNAILPATH);
        	    if(!file.exists()) {
        	        file.mkdirs();
        	    }
        	    
        		FileOutputStream tafos = null;
        		try {
        			// The thumbnail takes the same timestamp name as the copied image.
        			tafos = new FileOutputStream(THUMBNAILPATH + rndName +  ".jpg");
        		} catch (FileNotFoundException e) {
                    e.printStackTrace();
        		}
        	    if (tafos != null) {
        	        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, tafos);
        	        try {
        	            tafos.close();
        	        } catch (IOException e) {
        	            e.printStackTrace();
        	        }
        	    }
            }
    	}
	    
	    db.close();
	    
	    // A result is sent only when a title was supplied and the insert ran (saveId starts at
	    // -1); unlike the résumé flow, the URI is a single string, not an array.
	    if(isReturnData == true && saveId != -1) {
	    	
	    	final String ret = "content://jp.co.velbemex.android.elenote.contents/photomemo/" + saveId;
	    	Intent retIntent = new Intent();
	    	retIntent.putExtra("retUri", ret);
	    	setResult(RESULT_OK, retIntent);
	    	finish();
	    }
	    
	}
	
}
