package com.solsatra.android.GAND.GloftDRV5;

import android.os.Build;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts and decrypts strings with an AES key derived from a key string. Every failure is
 * printed and swallowed, so callers see null instead of an exception.
 */
public final class StringCipher {
	private String key = null;
	private Cipher encryptCipher;
	private Cipher decryptCipher;
	private SecretKeySpec secretKey;

	public StringCipher(String key) {
		this.key = key;

		try {
			// getBytes() uses the platform default charset, so the derived key depends on it for
			// non-ASCII keys.
			byte[] encKey = this.key.getBytes();

			// get the generator for a symmetric (AES) encryption key
			KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");

			// the random number generator, we use an implementation with SHA-1
			// and
			// initialize it with our symmetric key
			SecureRandom random = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) ? SecureRandom.getInstance("SHA1PRNG", "Crypto") : SecureRandom.getInstance("SHA1PRNG");
			// Seeding before the generator produces any output makes the generated AES key follow
			// from the key string.
			random.setSeed(encKey);

			// get the keyGenerator to generate the symmetric key with the given
			// bitkey-size
			keyGenerator.init(128, random);
			// A 128-bit key gives 16 encoded bytes.
			byte[] keyBytes = keyGenerator.generateKey().getEncoded();
			this.secretKey = new SecretKeySpec(keyBytes, "AES");

			// Plain "AES" takes the provider's default mode and padding; both ciphers use the same
			// string so they match.
			this.encryptCipher = Cipher.getInstance("AES");
			this.encryptCipher.init(Cipher.ENCRYPT_MODE, this.secretKey);

			this.decryptCipher = Cipher.getInstance("AES");
			this.decryptCipher.init(Cipher.DECRYPT_MODE, this.secretKey);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null when encryption fails or the input is null.
	 */
	public final String encrypt(String toEncrypt) {
		String result = null;

		try {
			result = Base64.encode(this.encryptCipher.doFinal(toEncrypt.getBytes()));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Returns null on bad Base64, a different key or bad padding.
	 */
	public final String decrypt(String encryptedStr) {
		String result = null;

		try {
			// decode with base64 to get bytes
			byte[] dec = Base64.decode(encryptedStr);
			byte[] decrypted = this.decryptCipher.doFinal(dec);

			result = new String(decrypted);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
}
