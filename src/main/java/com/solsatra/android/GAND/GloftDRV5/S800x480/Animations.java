package com.solsatra.android.GAND.GloftDRV5.S800x480;

final class Animations 
{
	// Start of Actor's recoveryTimer countdown, which Actor.7 starts and restarts at Timing.finishDelay.
	static int hammerAnim = Timing.finishDelay;
}
