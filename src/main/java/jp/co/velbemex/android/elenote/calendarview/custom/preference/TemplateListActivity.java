/*
 * Shows a list of design templates read from a JSON file that is downloaded at most once a day,
 * checks which paid ones are owned through in-app billing, and lets the user apply or buy one.
 * Each onResume either downloads the file and then parses it, or parses the saved copy straight
 * away. A successful parse starts billing setup, and the list view only gets its adapter once the
 * inventory query succeeds, or once billing fails and only free templates are kept. Tapping a
 * row's use button either opens the billing screen or confirms and runs ApplyTemplateTask, and a
 * RESULT_OK from any of these closes this screen with RESULT_OK.
 */
package jp.co.velbemex.android.elenote.calendarview.custom.preference;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.co.velbemex.android.elenote.billingutil.IabHelper;
import jp.co.velbemex.android.elenote.billingutil.IabResult;
import jp.co.velbemex.android.elenote.billingutil.Inventory;
import jp.co.velbemex.android.elenote.calendarview.custom.R;
import jp.co.velbemex.android.elenote.calendarview.custom.billing.BillingUtil;
import jp.co.velbemex.android.elenote.calendarview.custom.billing.TemplateBillingActivity;
import jp.co.velbemex.android.elenote.calendarview.custom.container.ViewSettingData;
import jp.co.velbemex.android.elenote.calendarview.custom.util.ContentImageUtil;
import jp.co.velbemex.android.elenote.calendarview.custom.util.CustomPreferenceUtil;
import jp.co.velbemex.android.elenote.util.LogWriter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * お買い物アイテム(テンプレートリスト)画面
 */
public class TemplateListActivity extends Activity {
	private final static String TAG = "TemplateListActivity";

	/** テンプレート一覧のファイルが保存される場合の指定パス */
	public final static String TEMPLATE_LIST_PARENT_FOLDER = "/templatelist/";
	/**
	 * Taken from the "view_setting_id" extra, -1 when absent, and passed on to ApplyTemplateTask
	 * and to the billing and detail screens.
	 */
	private long mViewSettingDbId;
	private int mViewType;
	private ViewSettingData mViewSettingData;
	/**
	 * Holds the "last_download_template_list" timestamp that decides whether onResume downloads
	 * again.
	 */
	SharedPreferences mCustomPreference;
	/**
	 * Directory path ending in a slash; loadTemplateList appends "template_list.json" to it.
	 */
	String mTemplateListPath;
	ListView mListView;
	ProgressBar mProgressBar;
	/**
	 * The adapter is built over this list, so adding to or removing from the adapter changes this
	 * list too.
	 */
	private List<TemplateData> mTemplateDataList;
	TemplateAdapter mTemplateAdapter;

	/**
	 * Stays null until an inventory query succeeds; getView reads it to choose each row's price
	 * label and button behaviour.
	 */
	private Inventory mInventory;
	/**
	 * Created in setupBilling and disposed in onDestroy.
	 */
	private IabHelper mBillingHelper;
	private String mBillingPublicKey;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_template_list);
		mViewSettingDbId = getIntent().getLongExtra("view_setting_id", -1);
		mViewType = getIntent().getIntExtra("view_type", 0);
		mViewSettingData = ViewSettingData.getInstanceFromViewSettingId(this, mViewSettingDbId, mViewType);
		mCustomPreference = CustomPreferenceUtil.getSharedPreferences(this);

		mListView = (ListView) findViewById(R.id.lv_template);
		mProgressBar = (ProgressBar) findViewById(R.id.progressBar);

		// getFilesDir() prints without a trailing slash, so this gives "<files
		// dir>/templatelist/".
		mTemplateListPath = getFilesDir() + TEMPLATE_LIST_PARENT_FOLDER;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A fresh list and adapter on every resume means reloading never appends duplicate rows to
		// the rows loaded last time.
		mTemplateDataList = new ArrayList<TemplateData>();
		mTemplateAdapter = new TemplateAdapter(this, 0, mTemplateDataList);
		// テンプレート一覧ファイルは一日に一回だけダウンロードする。
		long lastPreferenceDownloadTime = mCustomPreference.getLong("last_download_template_list", 0);
		// 86400000 ms is 24 hours: last download at 09:00, resume at 10:00 the next day, so it
		// downloads again. Zero means no download has been recorded yet, and a failed download
		// records nothing, so the next resume tries again.
		if (System.currentTimeMillis() - lastPreferenceDownloadTime > 86400000L
				|| lastPreferenceDownloadTime == 0) {
			startListDownload();
		} else {
			loadTemplateList();
		}
	}

	/**
	 * Runs only after loadTemplateList has filled the adapter, because the SKU list is built from
	 * the adapter's rows.
	 */
	private void setupBilling() {
		mInventory = null;
		mBillingPublicKey = getString(R.string.billing_key);
		mBillingHelper = new IabHelper(this, mBillingPublicKey);
		mBillingHelper.enableDebugLogging(true);
		mBillingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				LogWriter.d("BillingActivity", "onIabSetupFinished result="
						+ result + " failure=" + result.isFailure());
				// When setup fails, paid rows are dropped and the list is shown with free rows
				// only, or the cannot-load text is shown if no free row exists.
				if (result.isFailure()) {
					/*
					 * Google　Play払いが使えない端末では 無料テンプレートのみ表示する。
					 */
					if (hasFreeTemplate()) {
						deletePricedTemplate();
						mListView.setAdapter(mTemplateAdapter);
					} else { // 無料テンプレートがない場合は、「利用できません」を表示。
						findViewById(R.id.tv_template_cannot_load).setVisibility(View.VISIBLE);
					}
					return;
				}

				// Only rows with a non-empty purchased_id are queried; an empty id marks a free
				// template.
				List<String> skuList = new ArrayList<String>();
				// 購入済みチェックは無料テンプレートは除く。
				for (int i = 0; i < mTemplateAdapter.getCount(); i++) {
					if (!TextUtils.isEmpty(mTemplateAdapter.getItem(i).mPriceId)) {
						skuList.add(mTemplateAdapter.getItem(i).mPriceId);
					}
				}

				// The result arrives in mGotInventoryListener, which is what finally attaches the
				// adapter.
				mBillingHelper.queryInventoryAsync(true, skuList,
						mGotInventoryListener);
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		// Back is ignored while the progress bar is visible, that is during the list download or
		// while a template is applied.
		if(findViewById(R.id.progressBar).getVisibility() == View.GONE) {
			super.onBackPressed();
		}
	}

	/** テンプレート一覧ファイル(JSON)のダウンロードを開始する */
	private void startListDownload() {
		DownloadTemplateListTask task = new DownloadTemplateListTask(this,
				mTemplateListPath, new DownloadTemplateListTask.OnDownloadListener() {

					@Override
					public void onDownloadFinished(boolean ret,
							String downloadFilePath) {
						// The spinner is hidden before either outcome is handled.
						mProgressBar.setVisibility(View.GONE);
						if (ret) {
							// The timestamp is stored only after a successful download, so the
							// once-a-day limit counts successes only.
							loadTemplateList();
							mCustomPreference
									.edit()
									.putLong(
											"last_download_template_list",
											System.currentTimeMillis()).commit();
						} else {
							Toast.makeText(TemplateListActivity.this,
									R.string.str_template_download_error,
									Toast.LENGTH_LONG).show();
						}
					}
				});
		// Shown before the task starts so that back presses are blocked for the whole download.
		mProgressBar.setVisibility(View.VISIBLE);
		task.execute(0);
	}

	/**
	 * ダウンロードされたテンプレート一覧ファイルを読み込んで、リストに表示する。
	 */
	private void loadTemplateList() {
		String templateListPath = mTemplateListPath
				+ "template_list.json";

		try {
			FileReader reader = new FileReader(templateListPath);
			BufferedReader br = new BufferedReader(reader);
			StringBuilder builder = new StringBuilder();
			String line;
			// Line breaks are dropped while joining; the whole file is parsed as one JSON object.
			while ((line = br.readLine()) != null) {
				builder.append(line);
			}
			br.close();
			LogWriter.d(TAG, "loadTemplateList = " + builder.toString());
			JSONObject jObj = new JSONObject(builder.toString());
			JSONArray listArray = jObj
					.getJSONArray("template_list");

			for (int i = 0; i < listArray.length(); i++) {
				JSONObject templateData = listArray.getJSONObject(i);
				TemplateData tData = new TemplateData();
				// getString throws JSONException for a missing key, which abandons the whole load;
				// rows already added stay in the adapter, but the adapter is never attached.
				tData.mTitle = templateData
						.getString("template_name");
				tData.mDownloadUrl = templateData
						.getString("template_download_url");
				tData.mDetail = templateData
						.getString("template_details");
				tData.mPriceId = templateData
						.getString("purchased_id");
				// thumbnail_urls is optional; null entries stay null, so the array keeps the JSON
				// array's length.
				if (templateData
						.has("thumbnail_urls")) {
					JSONArray thumbnailArray = templateData
							.getJSONArray("thumbnail_urls");
					tData.mThumbnailUrl = new String[thumbnailArray.length()];
					for (int j = 0; j < thumbnailArray.length(); j++) {
						if (!thumbnailArray.isNull(j)) {
							tData.mThumbnailUrl[j] = thumbnailArray.getString(j);
						}
					}
				}
				mTemplateAdapter.add(tData);
			}

			// Billing starts only after every entry parsed without error.
			setupBilling();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			findViewById(R.id.tv_template_cannot_load).setVisibility(View.VISIBLE);
		} catch (IOException e) {
			e.printStackTrace();
			findViewById(R.id.tv_template_cannot_load).setVisibility(View.VISIBLE);
		} catch (JSONException e) {
			e.printStackTrace();
			findViewById(R.id.tv_template_cannot_load).setVisibility(View.VISIBLE);
		}
	}

	private IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result,
				Inventory inventory) {
			if (result.isFailure()) {
				/*
				 * Google　Play払いが使えない端末では 無料テンプレートのみ表示する。
				 */
				if (hasFreeTemplate()) {
					deletePricedTemplate();
					mListView.setAdapter(mTemplateAdapter);
				} else { // 無料テンプレートがない場合は、「利用できません」を表示。
					findViewById(R.id.tv_template_cannot_load).setVisibility(View.VISIBLE);
				}
				return;
			} else {
				// Stored before setAdapter so that the first getView calls already see the
				// inventory.
				mInventory = inventory;
				LogWriter.d(TAG, "inventory=" + mInventory);
				mListView.setAdapter(mTemplateAdapter);
			}
		}
	};

	/**
	 * The resource id 0 passed in is never used, because getView inflates template_list_item
	 * itself.
	 */
	class TemplateAdapter extends ArrayAdapter<TemplateData> {
		LayoutInflater mInflater;

		public TemplateAdapter(Context context, int resource,
				List<TemplateData> objects) {
			super(context, resource, objects);
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				view = mInflater.inflate(R.layout.template_list_item, null);
			}

			TextView titleTv = (TextView) view.findViewById(R.id.tv_title);
			TextView priceTv = (TextView) view.findViewById(R.id.tv_price);
			ImageView thumbIv = (ImageView) view.findViewById(R.id.iv_template_thumb);

			// Final so that both click listeners can keep the row's data.
			final TemplateData data = getItem(position);

			titleTv.setText(data.mTitle);
			LogWriter.d(TAG, "getView inventory="
					+ mInventory + " skuDetail="
					+ (mInventory != null ? mInventory.getSkuDetails(data.mPriceId) : null) + " priceId="
					+ data.mPriceId);

			// 「利用できません」など、購入ボタンが押せないテンプレートは、trueを渡さない。
			boolean isEnableUse = true;
			// The price text is chosen in order: free, already usable, priced in the inventory,
			// otherwise blank. The inventory branch runs only once an inventory has been stored,
			// so rows redrawn before the query completes show a blank price.
			if (TextUtils.isEmpty(data.mPriceId)) {
				// An empty purchased_id means the template is free.
				priceTv.setText("["
						+ getString(R.string.str_free_of_charge) + "]");
			} else if (BillingUtil.isUseableTemplate(TemplateListActivity.this,
					data.mPriceId, mInventory)) {
				priceTv.setText("["
						+ getString(R.string.str_price_purchased) + "]");
			} else if (mInventory != null && mInventory.hasDetails(data.mPriceId)) {
				priceTv.setText("["
						+ mInventory
								.getSkuDetails(data.mPriceId).getPrice() + "]");
			} else {
				priceTv.setText("");
				isEnableUse = false;
			}
			
			// Only the first thumbnail entry is shown, and getBitmap decodes it as a local file
			// path.
			if(data.mThumbnailUrl == null || data.mThumbnailUrl.length == 0) {
				thumbIv.setImageDrawable(null);
			} else if(TextUtils.isEmpty(data.mThumbnailUrl[0])) {
				thumbIv.setImageDrawable(null);
			} else {
				// The frame size comes from the layout params, so the ImageView needs a fixed
				// width and height in its layout.
				float frameWidth = thumbIv.getLayoutParams().width;
				float frameHeight = thumbIv.getLayoutParams().height;
				Bitmap bmp = getBitmap(data.mThumbnailUrl[0], frameWidth, frameHeight);
				Drawable drawable = new BitmapDrawable(bmp);
				thumbIv.setImageDrawable(drawable);
				Matrix matrix = thumbIv.getImageMatrix();
				float originalImageWidth = drawable.getIntrinsicWidth();
				float originalImageHeight = drawable.getIntrinsicHeight();
				LogWriter.d(TAG, "frameWidth=" + frameWidth + " originalImageWidth=" + originalImageWidth);
				
				float usedScaleFactor = 1;
				
				// 枠より小さい画像は横幅に合わせて拡大する
				if(frameWidth > originalImageWidth || frameHeight > originalImageHeight) {
					final float fitHorizontallyScaleFactor = frameWidth/originalImageWidth;
					usedScaleFactor = fitHorizontallyScaleFactor;
				}
				
				final float newImageWidth = originalImageWidth * usedScaleFactor;
				matrix.setScale(usedScaleFactor, usedScaleFactor, 0, 0);
				// Centres the image horizontally: with a 200 frame and a 300-wide unscaled image,
				// the shift is -50, so 50 pixels are cut off each side.
				matrix.postTranslate((frameWidth - newImageWidth) / 2, 0);
				thumbIv.setImageMatrix(matrix);
			}
			
			View useButton = view.findViewById(R.id.btn_use);
			// Copied into a final variable so that the click listener can read it.
			final boolean finalIsEnableUse = isEnableUse;
			useButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// 「利用できません」など使えないテンプレートはToastで通知する。
					if(!finalIsEnableUse) {
						Toast.makeText(TemplateListActivity.this,
								getString(R.string.toast_cannot_use_appbilling), 
								Toast.LENGTH_LONG)
								.show();
					}
					else if (!TextUtils.isEmpty(data.mPriceId) && 
							!BillingUtil.isUseableTemplate(TemplateListActivity.this, data.mPriceId, mInventory)) {
						Intent intent = new Intent(
								TemplateListActivity.this,
								TemplateBillingActivity.class);
						intent.putExtra("title", data.mTitle);
						intent.putExtra("price", data.mPriceId);
						intent.putExtra("detail", data.mDetail);
						intent.putExtra("thumbnail", data.mThumbnailUrl);
						intent.putExtra("download_url", data.mDownloadUrl);
						intent.putExtra("view_setting_id", mViewSettingDbId);
						intent.putExtra("view_type", mViewType);
						startActivityForResult(intent, 1);
					} else {
						// Free or already usable templates go straight to the confirm-and-apply
						// dialog.
						setTemplate(data);
					}
				}
			});

			View detailButton = view.findViewById(R.id.btn_detail);
			detailButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Opens the detail screen with the same extras as the billing screen; its
					// RESULT_OK also closes this screen.
					Intent intent = new Intent(
							TemplateListActivity.this,
							TemplateDetailActivity.class);
					intent.putExtra("title", data.mTitle);
					intent.putExtra("price", data.mPriceId);
					intent.putExtra("detail", data.mDetail);
					intent.putExtra("thumbnail", data.mThumbnailUrl);
					intent.putExtra("download_url", data.mDownloadUrl);
					intent.putExtra("view_setting_id", mViewSettingDbId);
					intent.putExtra("view_type", mViewType);
					startActivityForResult(intent, 1);
				}
			});

			return view;
		}
	}

	/** ListView内の要素 */
	class TemplateData {
		public String mTitle;// テンプレート名称
		public String mDetail;// テンプレートの説明
		public String mPriceId;// 販売用アイテムキー
		public String[] mThumbnailUrl;// サムネイル画像のURL
		public String mDownloadUrl;// テンプレートダウンロード先
	}

	/** デザインを初期化するか確認した上で、テンプレートを適用する */
	private void setTemplate(final TemplateData data) {
		// The neutral button answers yes: it resets the design to defaults before applying. The
		// negative button applies the template over the current design. Both record the purchase
		// through BillingUtil and finish with RESULT_OK on success.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.simple_app_name);
		builder.setMessage(R.string.str_reset_design_confirm);
		builder.setNeutralButton(R.string.btn_yes, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				// Order on yes: delete unused background images, reset and save the view settings,
				// record the purchase, then start the apply task.
				mProgressBar.setVisibility(View.VISIBLE);
				
				// 適用前に未使用画像をすべて削除
				ContentImageUtil.deleteUnusedBackgroundImage(TemplateListActivity.this);
				
				// ビュー設定データを初期化する
				mViewSettingData.loadDefaultTemplate();
				mViewSettingData.saveSettingData();
				// The second argument is the result of isPointUsedTemplate for the same
				// purchased_id.
				BillingUtil.saveBuyTemplate(TemplateListActivity.this, data.mPriceId,
						BillingUtil.isPointUsedTemplate(TemplateListActivity.this, data.mPriceId));

				ApplyTemplateTask applyTemplateTask = new ApplyTemplateTask(
						TemplateListActivity.this, mViewSettingDbId, mViewType, data.mTitle,
						data.mDownloadUrl,
						new ApplyTemplateTask.OnApplyListener() {

							@Override
							public void onApplyFinished(boolean ret) {
								// On success, RESULT_OK tells the caller a template was applied
								// and this screen closes; on failure it stays open with an error
								// toast.
								findViewById(R.id.progressBar).setVisibility(View.GONE);
								if (ret) {
									Toast.makeText(
											TemplateListActivity.this,
											getString(R.string.str_template_use_complete,
													data.mTitle),
											Toast.LENGTH_LONG).show();
									setResult(Activity.RESULT_OK);
									finish();
								} else {
									Toast.makeText(
											TemplateListActivity.this,
											R.string.str_template_download_error,
											Toast.LENGTH_LONG).show();
								}
							}
						}, data.mPriceId);
				applyTemplateTask.execute(0);
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				// On no, nothing is reset, and the purchase is recorded after the task has been
				// started instead of before.
				mProgressBar.setVisibility(View.VISIBLE);
				dialog.dismiss();

				ApplyTemplateTask applyTemplateTask = new ApplyTemplateTask(
						TemplateListActivity.this, mViewSettingDbId,
						mViewType, data.mTitle, data.mDownloadUrl,
						new ApplyTemplateTask.OnApplyListener() {

							@Override
							public void onApplyFinished(boolean ret) {
								findViewById(R.id.progressBar).setVisibility(View.GONE);

								if (ret) {
									Toast.makeText(
											TemplateListActivity.this,
											getString(R.string.str_template_use_complete,
													data.mTitle),
											Toast.LENGTH_LONG).show();
									setResult(Activity.RESULT_OK);
									finish();
								} else {
									Toast.makeText(
											TemplateListActivity.this,
											R.string.str_template_download_error,
											Toast.LENGTH_LONG).show();
								}
							}
						}, data.mPriceId);

				applyTemplateTask.execute(0);
				BillingUtil.saveBuyTemplate(TemplateListActivity.this, data.mPriceId,
						BillingUtil.isPointUsedTemplate(TemplateListActivity.this, data.mPriceId));
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * 画像（Bitmap）を取得。枠より十分大きい画像は縮小して読み込む。
	 */
	private Bitmap getBitmap(String path, float frameWidth, float frameHeight) {
		Bitmap bitmap = null;
		// 画像のサイズのみ得るためのオプション
		BitmapFactory.Options imageOptions = new BitmapFactory.Options();
		imageOptions.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, imageOptions);
		
		final float scaleWidth = (float)imageOptions.outWidth / frameWidth;
		final float scaleHeight = (float)imageOptions.outHeight / frameHeight;

		if (scaleWidth > 2 && scaleHeight > 2) {
			// 縦横いずれか小さい方の縮小率に合わせる
			BitmapFactory.Options sampleOptions = new BitmapFactory.Options();
			int fitScale = (int) Math.floor(scaleWidth > scaleHeight ? scaleHeight : scaleWidth);
			// Leaves inSampleSize at the largest power of two not above fitScale; fitScale 7 gives
			// 4.
			for (int i = 2; i <= fitScale; i *= 2) {
				sampleOptions.inSampleSize = i;
			}
			bitmap = BitmapFactory.decodeFile(path, sampleOptions);
		} else {
			bitmap = BitmapFactory.decodeFile(path);
		}

		return bitmap;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		tearDownBilling();
	}
	
	private void tearDownBilling() {
		// Null when billing was never set up because the list failed to load.
		if (mBillingHelper != null)
				mBillingHelper.dispose();
		mBillingHelper = null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any RESULT_OK from the billing or detail screen is passed on to this screen's caller and
		// this screen closes; other results leave it open.
		if (resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			finish();
		}
	}
	
	/**
	 * 有料テンプレートアイテムを削除します。
	 */
	private void deletePricedTemplate() {
		// After a removal the next item moves down to index i, so i is stepped back. Example:
		// [paid, paid, free] removes index 0 twice and leaves [free].
		for(int i = 0; i < mTemplateAdapter.getCount(); i++) {
			if(!TextUtils.isEmpty(mTemplateAdapter.getItem(i).mPriceId)) {
				mTemplateAdapter.remove(mTemplateAdapter.getItem(i));
				i--;
			}
		}
	}
	
	/**
	 * 無料テンプレートアイテムが存在するか否かを返します。
	 */
	private boolean hasFreeTemplate() {
		// Returns true at the first row with an empty purchased_id; an empty adapter gives false.
		for(int i = 0; i < mTemplateAdapter.getCount(); i++) {
			if(TextUtils.isEmpty(mTemplateAdapter.getItem(i).mPriceId)) {
				return true;
			}
		}
		return false;
	}
}
