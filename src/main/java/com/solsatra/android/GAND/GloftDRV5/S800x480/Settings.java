/*
 * Holds one package-wide switch that is public, static and mutable, and starts true.
 */
package com.solsatra.android.GAND.GloftDRV5.S800x480;

final class Settings {
	
	public static boolean enabled = true;
}
