package com.solsatra.android.GAND.GloftDRV5.S800x480;

final class Animations 
{
	// Start of Actor's recoveryTimer countdown, which placeOnTrack starts and updateRival restarts
	// at Timing.wreckRespawnDelay.
	static int wreckDelayStart = Timing.wreckRespawnDelay;
}
