/*
 * Turns a string secret into an AES key and uses it to encrypt text to uppercase hex and back.
 * encrypt and decrypt need the same secret. Key derivation depends on the Android API level, so a
 * value decrypts only where the same branch of deriveKey runs.
 */
package com.ralderia.module.connectpdf;

import android.os.Build;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtil {

	public static String encrypt(String key, String dataToEncrypt) throws Exception {
		byte[] secretKey = deriveKey(key.getBytes());
		// Conversions between strings and bytes here and in decrypt use the platform default
		// charset, so both directions must run with the same charset.
		byte[] dataByte = dataToEncrypt.getBytes();
		byte[] encryptByte = aesEncrypt(secretKey, dataByte);


		return bytesToHex(encryptByte);
	}

	public static String decrypt(String key, String dataToDecrypt) throws Exception {

		byte[] secretKey = deriveKey(key.getBytes());
		byte[] decryptByte = aesDecrypt(secretKey, hexToBytes(dataToDecrypt));
		String str = new String(decryptByte);
		return str;

	}

	private static byte[] deriveKey(final byte[] seed) throws Exception {
		// From API 24 the key is the 32-byte SHA-256 digest of the seed. Below that, a seeded
		// SHA1PRNG feeds a 256-bit AES key generator.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
			return java.security.MessageDigest.getInstance("SHA-256").digest(seed);
		}
		final KeyGenerator kg = KeyGenerator.getInstance("AES");
		final SecureRandom sr;
		int sdk = android.os.Build.VERSION.SDK_INT;
		if (sdk >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
			sr = SecureRandom.getInstance("SHA1PRNG", "Crypto");
		} else {
			sr = SecureRandom.getInstance("SHA1PRNG");
		}
		sr.setSeed(seed);
		kg.init(256, sr);
		return kg.generateKey().getEncoded();
	}

	private static byte[] aesEncrypt(byte[] key, byte[] src) throws Exception {
		SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
		// Both directions use the provider's default transformation for "AES", so they pair
		// correctly on the same provider.
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
		return cipher.doFinal(src);
	}

	private static byte[] aesDecrypt(byte[] key, byte[] encrypted) throws Exception {
		SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.DECRYPT_MODE, skeySpec);
		return cipher.doFinal(encrypted);
	}

	public static byte[] hexToBytes(String hexStr) {
		// Reads two hex characters per byte; an odd trailing character is ignored, and a non-hex
		// pair throws NumberFormatException. For example, "FF" parses to 255 and byteValue gives
		// -1.
		byte[] bytes = new byte[hexStr.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = Integer.valueOf(hexStr.substring(2 * i, 2 * i + 2), 16).byteValue();
		}
		return bytes;
	}

	public static String bytesToHex(byte[] bytes) {
		// A null array yields an empty string rather than throwing.
		if (bytes == null) {
			return "";
		}
		StringBuffer buf = new StringBuffer(bytes.length * 2);
		for (int i = 0; i < bytes.length; i++) {
			appendHex(buf, bytes[i]);
		}
		return buf.toString();
	}

	private static void appendHex(StringBuffer sb, byte b) {
		String Digital = "0123456789ABCDEF";
		// Emits the high nibble, then the low nibble, in uppercase. Byte -1 gives (b>>4)&0x0f = 15
		// and b&0x0f = 15, so "FF", which hexToBytes maps back to -1.
		sb.append(Digital.charAt((b >> 4) & 0x0f)).append(Digital.charAt(b & 0x0f));
	}
}
