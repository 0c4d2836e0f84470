/*
 * Static helpers that decide what the user may use, based on the billing inventory, two preference
 * stores and a buy_template table of per-template unlocks. Each table row is keyed by price_id,
 * with is_point_use set to 1 for a point spend and 0 for a purchase. A purchase counts only while
 * the inventory still holds it in purchase state 0. chkLicense removes purchase rows whose
 * purchase no longer qualifies and resets each view setting that used such a price_id to the
 * default template. Every database helper here opens and closes its own connection.
 */
package jp.co.velbemex.android.elenote.calendarview.custom.billing;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import jp.co.velbemex.android.elenote.billingutil.Inventory;
import jp.co.velbemex.android.elenote.calendarview.custom.R;
import jp.co.velbemex.android.elenote.calendarview.custom.container.ViewSettingData;
import jp.co.velbemex.android.elenote.calendarview.custom.database.CustomDBHelper;
import jp.co.velbemex.android.elenote.calendarview.custom.util.CustomPreferenceUtil;
import jp.co.velbemex.android.elenote.util.EleNotePackageUtil;
import jp.co.velbemex.android.elenote.util.LogWriter;

public class BillingUtil {

    /**
     * Shared billing-unavailable toast, used for launch failures and failed purchases.
     */
    public static void showErrorToast(Context context) {
        Toast.makeText(context, context.getString(R.string.toast_cannot_use_appbilling), Toast.LENGTH_LONG).show();
    }

    /**
     * プレミアムユーザ(課金ユーザ)の場合にtrue
     * @param context
     */
    public static boolean isPremiumUser(Context context) {
        SharedPreferences elenotePref = EleNotePackageUtil.getEleNotePreference(context);
        SharedPreferences customPref = CustomPreferenceUtil.getSharedPreferences(context);

        // The user counts as premium if either the EleNote license flag or the is_premium flag is
        // true.
        return (elenotePref.getBoolean("license", false) || customPref.getBoolean("is_premium", false));
    }

    /**
     * 背景設定が使用可能の場合にTRUE
     * @param context
     * @param inventory Inventory
     * @return boolean
     */
    public static boolean isBackgroundSettingUsable(Context context, Inventory inventory) {
        SharedPreferences pref = CustomPreferenceUtil.getSharedPreferences(context);
        // The background feature is usable if the background SKU is owned according to the
        // inventory, or if points were spent on it. The inventory must be non-null because
        // isPurchased dereferences it.
        return (isPurchased(inventory, "func.inapps.backimage")
                || pref.getBoolean("is_background_activate_by_point", false));
    }

    /**
     * 購入、又はポイント消費したテンプレートを保存する.
     * @param context
     * @param priceId StringpriceId
     * @param isPointUse boolean ポイントを使用するかどうか
     */
    public static void saveBuyTemplate(Context context, String priceId, boolean isPointUse) {
        CustomDBHelper mySQLiteOpenHelper = new CustomDBHelper(context);
        SQLiteDatabase db = mySQLiteOpenHelper.getWritableDatabase();

        // Deleting first keeps at most one row per price_id, so a later save replaces whether that
        // template was unlocked by points or by purchase.
        db.delete("buy_template", "price_id=?", new String[]{priceId});
        ContentValues cv = new ContentValues();
        cv.put("price_id", priceId);
        cv.put("is_point_use", (isPointUse ? 1 : 0));
        db.insert("buy_template", null, cv);
        db.close();
    }

    /**
     * テンプレートが利用可能かどうかを返す.
     * <li>購入済み</li>
     * <li>ポイントで解除</li>
     * のいずれかに該当すれば、利用可能と判断する.
     * @param context
     * @param priceId String
     * @param inventory Inventory
     * @return boolean
     */
    public static boolean isUseableTemplate(Context context, String priceId, Inventory inventory) {
        CustomDBHelper mySQLiteOpenHelper = new CustomDBHelper(context);
        SQLiteDatabase db = mySQLiteOpenHelper.getReadableDatabase();

        // The purchase check runs first. A stored row with is_point_use 1 can only turn false into
        // true, and a purchase row (0) adds nothing.
        boolean ret = isPurchased(inventory, priceId);

        Cursor cursor = db.query("buy_template", null, "price_id=?", new String[]{priceId}, null, null, null);

        // Only the first matching row is read, which is enough because saveBuyTemplate keeps one
        // row per price_id.
        if (cursor.moveToNext()) {
            int idx = cursor.getColumnIndex("is_point_use");
            boolean isPointUse = (cursor.getInt(idx) == 1);
            if (isPointUse) {
                ret = true;
            }
        }

        cursor.close();
        db.close();

        return ret;
    }

    /**
     * ポイントを使用して購入されたテンプレートかどうか
     *
     * @param context
     * @param priceId String
     * @return boolean
     */
    public static boolean isPointUsedTemplate(Context context, String priceId) {
        CustomDBHelper mySQLiteOpenHelper = new CustomDBHelper(context);
        SQLiteDatabase db = mySQLiteOpenHelper.getReadableDatabase();

        boolean isPointUsed = false;

        Cursor cursor = db.query("buy_template", null, "price_id=?", new String[]{priceId}, null, null, null);

        // If there is no row, the result stays false.
        if (cursor.moveToNext()) {
            int idx = cursor.getColumnIndex("is_point_use");
            isPointUsed = (cursor.getInt(idx) == 1);
        }

        cursor.close();
        db.close();

        return isPointUsed;
    }

    /**
     * 指定のアイテムが購入済みかどうかを返す.
     * @param inventory Inventory
     * @param priceId String
     * @return boolean
     */
    public static boolean isPurchased(Inventory inventory, String priceId) {
        if (inventory.hasPurchase(priceId)) {
            LogWriter.d("BillingUtil", "isPurchased = " + inventory.getPurchase(priceId).getPurchaseState());
            // Only purchase state 0 counts as owned; any other state, or no purchase at all,
            // returns false.
            if (inventory.getPurchase(priceId).getPurchaseState() == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * ライセンスをチェックし、無効なライセンスを解除する.
     *
     * @param context
     * @param inventory Inventory
     */
    public static void chkLicense(Context context, Inventory inventory) {
        CustomDBHelper mySQLiteOpenHelper = new CustomDBHelper(context);
        SQLiteDatabase db = mySQLiteOpenHelper.getWritableDatabase();

        // Only purchase rows are checked, so point unlocks are never revoked here.
        Cursor cursor = db.query("buy_template", null, "is_point_use=0", null, null, null, null);

        List<String> canceledPriceId = new ArrayList<String>();

        while (cursor.moveToNext()) {
            int idx = cursor.getColumnIndex("price_id");
            String targetPriceId = cursor.getString(idx);
            // Example: with rows for A and B and only A owned in the inventory, A is kept, while B
            // is deleted and added to the canceled list.
            if (!BillingUtil.isPurchased(inventory, targetPriceId)) {
                canceledPriceId.add(targetPriceId);

                // テンプレートの課金が無効の場合は、そのテンプレート情報を削除
                db.delete("buy_template", "price_id=? and is_point_use=0", new String[]{targetPriceId});
            }
        }
        cursor.close();

        LogWriter.d("BillingUtil", "chkLicense canceledPriceId=" + canceledPriceId.toString());

        // 有効でないpriceIdを使用しているテンプレートを、default設定に戻す
        List<Long> resetViewSettingId = new ArrayList<Long>();
        if (!canceledPriceId.isEmpty()) {
            // 無効になった priceId の数だけプレースホルダを並べる
            StringBuilder placeholders = new StringBuilder();
            for (int i = 0; i < canceledPriceId.size(); i++) {
                placeholders.append(i == 0 ? "?" : ",?");
            }
            Cursor c2 = db.query("view_settings", null, "price_id IN (" + placeholders + ")",
                    canceledPriceId.toArray(new String[]{}), null, null, null, null);

            while (c2.moveToNext()) {
                int idx = c2.getColumnIndex("_id");
                long viewSettingId = c2.getLong(idx);
                resetViewSettingId.add(viewSettingId);
            }
            c2.close();
        }
        db.close();

        // Each affected view setting is reloaded, switched to the default template and saved,
        // after the database above has been closed.
        for (int i = 0; i < resetViewSettingId.size(); i++) {
            ViewSettingData vsd = ViewSettingData.getInstanceFromViewSettingId(context, resetViewSettingId.get(i), 0);
            LogWriter.d("BillingUtil", "chkLicense reset viewSettingDataPriceId=" + vsd.getPriceId());
            vsd.loadDefaultTemplate();
            vsd.saveSettingData();
        }
    }
}
