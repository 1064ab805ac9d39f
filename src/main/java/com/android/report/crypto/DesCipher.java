/*
 * Encrypts strings with DES and writes the ciphertext as lowercase hex; decrypt reverses both
 * steps. The constructor derives one key from the given string, or the default when null, and
 * initializes an encrypt and a decrypt Cipher that every later call reuses. Any exception, in
 * setup or per call, is swallowed, and encrypt or decrypt then returns null.
 */
package com.android.report.crypto;

import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class DesCipher {

	public DesCipher() {
		this(defaultKey);
	}

	public DesCipher(String key) {
		String k = key;
		if (key == null)
			k = defaultKey;
		try {
			// String.getBytes() uses the platform default charset, so the key bytes depend on that
			// charset.
			Key sk = createKey(k.getBytes());
			encryptCipher = Cipher.getInstance("DES");
			encryptCipher.init(Cipher.ENCRYPT_MODE, sk);
			decryptCipher = Cipher.getInstance("DES");
			decryptCipher.init(Cipher.DECRYPT_MODE, sk);
		} catch (Exception e) {
		}
	}

	private byte[] encryptBytes(byte[] bytes) {
		byte[] retBytes = null;
		try {
			retBytes = encryptCipher.doFinal(bytes);
		} catch (Exception e) {
		}
		return retBytes;
	}

	private byte[] decryptBytes(byte[] bytes) {
		byte[] retBytes = null;
		try {
			retBytes = decryptCipher.doFinal(bytes);
		} catch (Exception e) {
		}
		return retBytes;
	}

	/** 取前 8 个字节作为 DES 密钥，不足的部分补 0 */
	private static Key createKey(byte[] key) {
		byte keyBytes[] = new byte[8];
		for (int i = 0; i < key.length && i < keyBytes.length; i++)
			keyBytes[i] = key[i];

		return new SecretKeySpec(keyBytes, "DES");
	}

	public final String encrypt(String str) {
		String ret = null;
		if (str != null) {
			byte[] bytes = encryptBytes(str.getBytes());
			if (bytes != null) {
				int len = bytes.length;
				StringBuilder sb = new StringBuilder(len << 1);
				for (int i = 0; i < len; i++) {
					int bt = bytes[i];
					// bt is sign-extended, so the high nibble is masked after the shift. For
					// example, byte 0xA3 is int -93; (-93 >> 4) & 0xf = 10 gives 'a', and -93 &
					// 0xf = 3 gives '3'.
					sb.append(hexDigits[bt >> 4 & 0xf]);
					sb.append(hexDigits[bt & 0xf]);
				}

				ret = sb.toString();
			}
		}
		return ret;
	}

	public final String decrypt(String str) {
		String ret = null;
		byte[] bytes = null;
		if (str != null) {
			int len = str.length();
			// Expects an even-length hex string as produced by encrypt. Each pair becomes one
			// byte: "a3" parses to 163 and the cast stores -93.
			bytes = new byte[len >> 1];
			int i = 0;
			do {
				if (i >= len)
					break;
				char char1 = str.charAt(i);
				char char2 = str.charAt(i + 1);
				bytes[i >> 1] = (byte) Integer.parseInt((new String(new char[] { char1, char2 })), 16);
				i += 2;
			} while (true);
		}
		if (bytes == null)
			return ret;
		bytes = decryptBytes(bytes);
		if (bytes != null)
			ret = new String(bytes);
		return ret;
	}

	private static final char hexDigits[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd',
			'e', 'f' };
	private static String defaultKey = "PLACEHOLDER_KEY";
	private Cipher encryptCipher;
	private Cipher decryptCipher;

}
