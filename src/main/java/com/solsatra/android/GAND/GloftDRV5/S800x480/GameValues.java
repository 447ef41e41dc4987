package com.solsatra.android.GAND.GloftDRV5.S800x480;

/**
 * Start values read by the Actor code.
 */
final class GameValues 
{
	// Every new Actor's baseValue.
	static int startValue = 0;
	// GameCanvas.effectValue on a player crash: the crash effect lasts 1 s, as its startShake.
	static int crashEffect = GameCanvas.toFixed(1000) / 1000;
}
