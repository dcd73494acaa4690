/*
 * encrypt and decrypt share one key setup in cipher, so text encrypted with a seed comes back only
 * through decrypt with that same seed. Output from encrypt is the exact layout decrypt splits
 * apart.
 */
package com.renlatec.android.payment.sdk.tools;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128 in CBC mode, keyed from the SHA-256 of the seed. The random IV is stored in front of
 * the cipher text, and the whole is Base64.
 */
public class SimpleCrypto {

	public static String encrypt(String seed, String cleartext) throws Exception {
		byte[] iv = new byte[16];
		// A fresh IV on each call, so encrypting the same text twice gives different output.
		new SecureRandom().nextBytes(iv);
		byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, seed, iv).doFinal(cleartext.getBytes("UTF-8"));
		byte[] out = Arrays.copyOf(iv, iv.length + encrypted.length);
		System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
		return Base64.encodeToString(out, Base64.NO_WRAP);
	}

	public static String decrypt(String seed, String encrypted) throws Exception {
		byte[] data = Base64.decode(encrypted, Base64.NO_WRAP);
		// The first 16 bytes are the IV, and everything from offset 16 on is the cipher text.
		byte[] clear = cipher(Cipher.DECRYPT_MODE, seed, Arrays.copyOf(data, 16)).doFinal(data, 16, data.length - 16);
		return new String(clear, "UTF-8");
	}

	private static Cipher cipher(int mode, String seed, byte[] iv) throws Exception {
		// The first 16 of the digest's 32 bytes become the key, which is why the cipher is
		// AES-128.
		byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(seed.getBytes("UTF-8")), 16);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		return cipher;
	}
}
