/*
 * Keeps the point total in shared preferences under "mpt_total" as AES-encrypted, Base64-encoded
 * text. saveTotalPoint encrypts with protectStr and then encodes; getTotalPoint decodes and then
 * decrypts with decriptStr. Both sides must therefore use the same KEY_BYTE, cipher transformation
 * and Base64 flags.
 */
package jp.co.velbemex.android.elenote.calendarview.custom.billing;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import jp.co.velbemex.android.elenote.calendarview.custom.util.CustomPreferenceUtil;
import jp.co.velbemex.android.elenote.util.LogWriter;

public class SecretClipUtil {

	/**
	 * The one key for both directions; AES takes 16, 24 or 32 bytes, and any other length makes
	 * both methods hit InvalidKeyException and return null.
	 */
	public static byte[]	KEY_BYTE	= "YOUR_AES_KEY_16B".getBytes();

	/**
	 * Encrypts the string's default-charset bytes and returns null on any of the listed crypto
	 * exceptions.
	 */
	public static byte[] protectStr(String base) {
		LogWriter.d("SecretClipUtil", "protectStr KEY_BYTE=" + KEY_BYTE.length);
		SecretKeySpec key = new SecretKeySpec(KEY_BYTE, "AES");
		Cipher cipher;
		try {
			cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.ENCRYPT_MODE, key);
			return cipher.doFinal(base.getBytes());
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		}
		return null;

	}

	/**
	 * Returns null on any listed exception, for example a BadPaddingException when the bytes were
	 * not produced with the same key and transformation.
	 */
	public static String decriptStr(byte[] encryptBase) {

		SecretKeySpec key = new SecretKeySpec(KEY_BYTE, "AES");
		Cipher cipher;
		try {
			cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.DECRYPT_MODE, key);
			byte[] decryptStr = cipher.doFinal(encryptBase);
			return new String(decryptStr);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		}
		return null;

	}

	public static String getTotalPoint(Context context) {
		SharedPreferences pref = CustomPreferenceUtil.getSharedPreferences(context);
		String pointS = pref.getString("mpt_total", null);

		if (pointS != null) {

			// These flags match saveTotalPoint; malformed Base64 throws IllegalArgumentException,
			// which is not caught here.
			byte[] decodeByte = Base64.decode(pointS, Base64.URL_SAFE | Base64.NO_WRAP);
			String s = decriptStr(decodeByte);
			if (s != null) {
				return s;
			}
		}

		// "0" covers both a total that was never saved and one that fails to decrypt.
		return "0";
	}

	public static void saveTotalPoint(Context context, int point) {
		SharedPreferences pref = CustomPreferenceUtil.getSharedPreferences(context);
		String encodeStr = Base64.encodeToString(protectStr(Integer.toString(point)), Base64.URL_SAFE | Base64.NO_WRAP);
		// commit writes synchronously, so the new total is stored before this method returns.
		pref.edit().putString("mpt_total", encodeStr).commit();

	}

}
