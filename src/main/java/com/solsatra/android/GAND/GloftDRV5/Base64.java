package com.solsatra.android.GAND.GloftDRV5;

/**
 * StringCipher's Base64 text: the standard alphabet with padding (RFC 4648), through the JDK's.
 */
final class Base64 {
	static String encode(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	static byte[] decode(String s) {
		return java.util.Base64.getDecoder().decode(s);
	}
}
