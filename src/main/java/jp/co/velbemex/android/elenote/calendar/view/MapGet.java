/*
 * Turns a free-text address into coordinates with the platform Geocoder and returns the first
 * match only if it has both latitude and longitude; otherwise it returns null.
 */
package jp.co.velbemex.android.elenote.calendar.view;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import jp.co.velbemex.android.elenote.util.LogWriter;

/**
 * 住所から緯度経度を取得する.
 */
public class MapGet {
	private static final String TAG = MapGet.class.getSimpleName();

	private final Context mContext;

	public MapGet(Context context) {
		mContext = context;
	}

	/**
	 * 住所から位置情報を取得
	 * 
	 * @param address 住所
	 * @return 最初に見つかった位置 (緯度・経度), 見つからない・失敗した場合はnull
	 */
	public Address getXYFromAdress(String address) {
		// Blank input or a device with no geocoder service returns null without making any lookup.
		if (address == null || address.trim().length() == 0 || !Geocoder.isPresent()) {
			return null;
		}
		try {
			Geocoder geocoder = new Geocoder(mContext, Locale.getDefault());
			// Asks for a single result, which keeps the lookup to the best match.
			List<Address> list = geocoder.getFromLocationName(address, 1);
			if (list != null && !list.isEmpty() && list.get(0).hasLatitude() && list.get(0).hasLongitude()) {
				return list.get(0);
			}
		} catch (IOException e) {
			// Service and argument failures are logged and end in the null return below.
			LogWriter.e(TAG, "geocoder failed", e);
		} catch (IllegalArgumentException e) {
			LogWriter.e(TAG, "geocoder failed", e);
		}
		return null;
	}
}
