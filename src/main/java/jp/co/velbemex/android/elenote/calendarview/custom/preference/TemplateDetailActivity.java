/*
 * Shows the details of one template passed in by intent extras (title, text, thumbnail paths,
 * price, download URL) and lets the user apply it. A non-empty price string is used as the in-app
 * billing product id. onCreate starts the billing helper, whose setup and inventory callbacks fill
 * mInventory and the price label. onUseButtonClicked reads mInventory to choose between an error
 * toast, the purchase screen and a confirm dialog that runs ApplyTemplateTask. A RESULT_OK from
 * applying, or from the purchase screen, closes this screen with RESULT_OK.
 */
package jp.co.velbemex.android.elenote.calendarview.custom.preference;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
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
import jp.co.velbemex.android.elenote.util.LogWriter;

public class TemplateDetailActivity extends Activity{

	/**
	 * Loaded in onCreate from the view_setting_id and view_type extras; its db id is forwarded to
	 * the purchase screen and to ApplyTemplateTask, and the Yes branch resets and saves it.
	 */
	ViewSettingData mViewSettingData;
	private int mViewType;
	ViewPager mViewPager;
	/**
	 * mPrice is both the key for the price label and the billing product id; when empty the
	 * template is free and billing is never set up.
	 */
	String mTitle, mDownloadUrl, mPrice;
	/**
	 * Window width in pixels; it sets the pager's page margin and each thumbnail's side padding.
	 */
	int mWindowWidth;

    // The helper object
    private IabHelper mBillingHelper;
    /**
     * Stays null until an inventory query succeeds; onUseButtonClicked treats null as billing
     * being unavailable for a paid template.
     */
    private Inventory mInventory;
    private String mBillingPublicKey;									//課金用の公開鍵
    /**
     * Local file paths, one pager page per entry.
     */
    String[] mThumb;

    /**
     * Runs after queryInventoryAsync; on failure it replaces the detail layout with the
     * cannot-load message, on success it stores the inventory and updates the price label.
     */
    private IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		
		@Override
		public void onQueryInventoryFinished(IabResult result,
				Inventory inventory) {
	        if (result.isFailure()) {
	            findViewById(R.id.tv_template_cannot_load).setVisibility(View.VISIBLE);
	            findViewById(R.id.ll_template_detail).setVisibility(View.GONE);
	        } else {
	        	//課金アイテムの取得に成功したときは価格を表示する
	        	mInventory = inventory;
	        	TextView priceTv = (TextView)findViewById(R.id.tv_price);
	        	// A purchase overrides the store price; if the product is neither purchased nor
	        	// listed, the label keeps its layout text.
	        	if(BillingUtil.isPurchased(inventory, mPrice)){
	        		priceTv.setText(getString(R.string.str_price_detail_tmp, getString(R.string.str_price_purchased)));
	        	}else if(mInventory.hasDetails(mPrice)){
	        		priceTv.setText(getString(R.string.str_price_detail_tmp, mInventory.getSkuDetails(mPrice).getPrice()));
	            }

	        }
	    }
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_template_detail);
		//インテントとViewSettingData取得
		mViewType = getIntent().getIntExtra("view_type", 0);
		// Missing extras fall back to 0 for both the view type and the settings id.
		mViewSettingData = ViewSettingData.getInstanceFromViewSettingId(this, getIntent().getLongExtra("view_setting_id", 0), mViewType);
		//WindowManagerWindowサイズ取得
		Display display = getWindow().getWindowManager().getDefaultDisplay();
		// Display.getSize exists from API 13; older devices use the width getter instead.
		if(Build.VERSION.SDK_INT >= 13){
			Point p = new Point();
			display.getSize(p);
			mWindowWidth = p.x;
		}else{
			mWindowWidth = display.getWidth();
		}
		//インテントからそのほかのデータを取得
		mTitle = getIntent().getStringExtra("title");
		String detail = getIntent().getStringExtra("detail");
		mPrice = getIntent().getStringExtra("price");
		mDownloadUrl = getIntent().getStringExtra("download_url");
		mThumb  = getIntent().getStringArrayExtra("thumbnail");
		//各種ウィジェットの参照取得、データ格納
		mViewPager = (ViewPager)findViewById(R.id.vp_thumb);
		TextView titleTv = (TextView)findViewById(R.id.tv_title);
		TextView detalTv = (TextView)findViewById(R.id.tv_detail);
		TextView priceTv = (TextView)findViewById(R.id.tv_price);
		titleTv.setText(mTitle);
		detalTv.setText(detail);
		//サムネイル表示用のアダプタ
		ThumbPagerAdapter adapter = new ThumbPagerAdapter();
        mViewPager.setAdapter(adapter);
        // With a width of 1080 the margin is -540 and each page is padded 270 per side, so the
        // centered thumbnail spans 270..810 and half of each neighbour fills the edges.
        mViewPager.setPageMargin(-(mWindowWidth / 2));
        // Keeps up to three pages on each side alive, so the partly visible neighbours are not
        // recreated while swiping.
        mViewPager.setOffscreenPageLimit(3);
        //価格が未入力の場合は商品は無料
        if(TextUtils.isEmpty(mPrice)){
        	priceTv.setText(getString(R.string.str_price_detail_tmp, getString(R.string.str_free_of_charge)));
        }else{
        	//未入力でないときは価格表示するためにビリングセットアップを行う
        	setupBilling();
        }
	}

	/**
	 * ビリングライブラリの準備を行う
	 */
	private void setupBilling() {
		// Cleared so an earlier inventory is never read while the new query is pending.
		mInventory = null;
		mBillingPublicKey = getString(R.string.billing_key);
		// Create the helper, passing it our context and the public key to verify signatures with
        mBillingHelper = new IabHelper(this, mBillingPublicKey);

        // enable debug logging (for a production application, you should set this to false).
        mBillingHelper.enableDebugLogging(true);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        mBillingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            // Setup failure hides the details just as a failed inventory query does; on success
            // the only product queried is mPrice.
            public void onIabSetupFinished(IabResult result) {
                LogWriter.d("BillingActivity", "onIabSetupFinished result=" + result + " failure=" + result.isFailure());
                if (result.isFailure()) {
                    findViewById(R.id.tv_template_cannot_load).setVisibility(View.VISIBLE);
                    findViewById(R.id.ll_template_detail).setVisibility(View.GONE);
                } else {
            		//ビリングセットアップが成功したら当該商品の情報取得を試みる
					List<String> skuList = new ArrayList<String>();
					skuList.add(mPrice);
					mBillingHelper.queryInventoryAsync(true, skuList, mGotInventoryListener);           	
                }

            }
        });

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		tearDownBilling();
	}

    /**
     * The null check covers free templates, where setupBilling never ran; clearing the field makes
     * a second call do nothing.
     */
    private void tearDownBilling(){
        if (mBillingHelper != null){
            mBillingHelper.dispose();
        }
        mBillingHelper = null;		
    }
	
	@Override
	public void onBackPressed() {
		//プログレスバー表示中だったら実行しない
		if(findViewById(R.id.progressBar).getVisibility() == View.GONE){
			super.onBackPressed();
		}
	}

	/**
	 * Finishボタン
	 * @param view
	 */
	public void onCloseButtonClicked(View view) {
		finish();
	}

	/**
	 * テンプレート使用ボタン
	 * @param view
	 */
	public void onUseButtonClicked(View view) {
		//テンプレート使用ボタンが押されたとき
		if(!TextUtils.isEmpty(mPrice) &&
				(mInventory == null || !mInventory.hasDetails(mPrice))){		//ビリング初期化で問題が起きている場合はボタン無効化
			// A paid template whose inventory query has not succeeded or lacks this product ends
			// here; testing this first keeps the usability check below from receiving a null
			// inventory.
			Toast.makeText(this, getString(R.string.toast_cannot_use_appbilling), Toast.LENGTH_LONG).show();
		}else if(!TextUtils.isEmpty(mPrice) &&
				(BillingUtil.isUseableTemplate(this, mPrice, mInventory) == false)){		//使用可能ではなかったら購入画面を表示
			// The purchase screen gets the same data this screen received; onActivityResult does
			// not check request code 1 and finishes on any RESULT_OK.
			Intent intent = new Intent(this, TemplateBillingActivity.class);    
			intent.putExtra("title", mTitle);
			intent.putExtra("price", mPrice);
			intent.putExtra("thumbnail", mThumb);
			intent.putExtra("download_url", mDownloadUrl);
			intent.putExtra("view_setting_id", mViewSettingData.getViewSettingDbId());
			intent.putExtra("view_type", mViewType);
			startActivityForResult(intent, 1);
		}else{
			// The progress bar is shown before the dialog. While it is visible, onBackPressed
			// ignores the back key. onApplyFinished hides it again, or cancelling the dialog.
			findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
			// Free templates and paid ones BillingUtil reports usable reach this dialog; Yes
			// resets the settings to the default template before applying, No applies over the
			// current settings.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					findViewById(R.id.progressBar).setVisibility(View.GONE);
				}
			});
			builder.setTitle(R.string.simple_app_name);
			builder.setMessage(R.string.str_reset_design_confirm);
			builder.setNeutralButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					//未使用の画像を削除
					ContentImageUtil.deleteUnusedBackgroundImage(TemplateDetailActivity.this);
					//ViewSettingDataのリセット
					mViewSettingData.loadDefaultTemplate();
					// The reset is saved before ApplyTemplateTask is built, and the task receives
					// only the settings db id, not this object.
					mViewSettingData.saveSettingData();

					////////テンプレートの適用/////////////////
					ApplyTemplateTask applyTemplateTask = new ApplyTemplateTask(
							TemplateDetailActivity.this,
							mViewSettingData.getViewSettingDbId(),
							mViewType,
							mTitle,
							mDownloadUrl,
							new ApplyTemplateTask.OnApplyListener() {
								
								@Override
								public void onApplyFinished(boolean ret) {
									// Hides the progress bar on either outcome, which lets back
									// work again; on failure the screen stays open for another
									// try.
									findViewById(R.id.progressBar).setVisibility(View.GONE);
									if(ret){
										Toast.makeText(TemplateDetailActivity.this, getString(R.string.str_template_use_complete, mTitle), Toast.LENGTH_LONG).show();
										setResult(RESULT_OK);
										finish();
									}else{
										Toast.makeText(TemplateDetailActivity.this, R.string.str_template_download_error, Toast.LENGTH_LONG).show();
									}
								}
							},
							mPrice);		//価格を渡して購入済みリストにも登録
					// saveBuyTemplate is called as soon as execute returns, whatever the apply
					// result turns out to be.
					applyTemplateTask.execute(0);
					//購入済みリストにテンプレートを追加
					BillingUtil.saveBuyTemplate(TemplateDetailActivity.this, mPrice, BillingUtil.isPointUsedTemplate(TemplateDetailActivity.this, mPrice));

					dialog.dismiss();

				}
			});
			builder.setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Dismissed first, then the template is applied without resetting or saving
					// the settings.
					dialog.dismiss();
					
					///////テンプレートの適用/////////////////
					ApplyTemplateTask applyTemplateTask = new ApplyTemplateTask(
							TemplateDetailActivity.this,
							mViewSettingData.getViewSettingDbId(),
							mViewType,
							mTitle,
							mDownloadUrl,
							new ApplyTemplateTask.OnApplyListener() {
								
								@Override
								public void onApplyFinished(boolean ret) {
									// Same completion handling as in the Yes branch.
									findViewById(R.id.progressBar).setVisibility(View.GONE);
									if(ret){
										Toast.makeText(TemplateDetailActivity.this, getString(R.string.str_template_use_complete, mTitle), Toast.LENGTH_LONG).show();
										setResult(RESULT_OK);
										finish();
									}else{
										Toast.makeText(TemplateDetailActivity.this, R.string.str_template_download_error, Toast.LENGTH_LONG).show();
									}
								}
							},
							mPrice);		//価格を渡して購入済みリストにも登録
					// Like the Yes branch, the template is recorded as bought right after the task
					// is started.
					applyTemplateTask.execute(0);
					//購入済みリストにテンプレートを追加
					BillingUtil.saveBuyTemplate(TemplateDetailActivity.this, mPrice, BillingUtil.isPointUsedTemplate(TemplateDetailActivity.this, mPrice));
				}
			});
			builder.create().show();
		}
	}

	/**
	 * Pages are built from mThumb, so the count and contents follow the thumbnail extra.
	 */
	public class ThumbPagerAdapter extends PagerAdapter {
	
		LayoutInflater mInflater;
	
		public ThumbPagerAdapter() {
			mInflater = LayoutInflater.from(TemplateDetailActivity.this);
		}
	
		@Override
		public int getCount() {
	        // The count is fixed at creation; mThumb is set in onCreate before this adapter is
	        // attached.
	        return mThumb.length;
		}
	
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			String thumb = mThumb[position];
			View view = mInflater.inflate(R.layout.template_detail_thumbnail_item, null);
			container.addView(view);
			// Quarter-width padding on each side leaves the image half the window wide, matching
			// the negative half-width page margin.
			view.setPadding(mWindowWidth / 4, 0, mWindowWidth / 4, 0);
			ImageView thumbIv = (ImageView)view.findViewById(R.id.iv_thumb);
			// Each entry is read as a local file path, not a remote URL.
			thumbIv.setImageURI(Uri.fromFile(new File(thumb)));
			return view;
		}
	
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
		        // The inflated view itself is the page key, which is why isViewFromObject compares
		        // by identity.
		        container.removeView((View)object);
		}
	
		@Override
		public boolean isViewFromObject(View view, Object object) {
		        return view == object;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any successful child result, in practice the purchase screen, is passed back to this
		// screen's caller and this screen closes.
		if(resultCode == RESULT_OK){
			setResult(RESULT_OK);
			finish();
		}
	}

}
