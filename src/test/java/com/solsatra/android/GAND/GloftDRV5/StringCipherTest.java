/*
 * Checks that StringCipher decrypts what it encrypted under the same key, and that decrypting
 * under another key or decrypting text that is not Base64 gives null rather than throwing. Before
 * each test, the stub provider named Crypto is registered.
 */
package com.solsatra.android.GAND.GloftDRV5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import java.security.Security;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import runtime.security.CryptoProvider;

@RunWith(RobolectricTestRunner.class)
public class StringCipherTest {
	@Before
	public void installCrypto() {
		// Runs before every test. Security.addProvider returns -1 and changes nothing when a
		// provider of that name is already installed, so the repeated calls are harmless.
		Security.addProvider(new CryptoProvider());
	}

	@Test
	public void decryptsWhatAnotherCipherWithTheSameKeyEncrypted() {
		String text = new StringCipher("race key").encrypt("best lap 1:23.456");
		assertNotEquals("best lap 1:23.456", text);
		// A fresh instance decrypts the text, so the key string alone must be enough to recover
		// it.
		assertEquals("best lap 1:23.456", new StringCipher("race key").decrypt(text));
	}

	@Test
	public void wrongKeyGivesNull() {
		String text = new StringCipher("race key").encrypt("best lap 1:23.456");
		assertNull(new StringCipher("other key").decrypt(text));
	}

	@Test
	public void badBase64GivesNull() {
		// The space and the '!' are not Base64 characters.
		assertNull(new StringCipher("race key").decrypt("not base64!"));
	}
}
