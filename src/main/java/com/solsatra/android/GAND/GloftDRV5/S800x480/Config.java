package com.solsatra.android.GAND.GloftDRV5.S800x480;

final class Config 
{
	// Put in GameCanvas.cursorX4 when a boost starts, as braking and a boost's end put
	// Timing.turnDelay there.
	static int startX = Timing.turnDelay;
}
