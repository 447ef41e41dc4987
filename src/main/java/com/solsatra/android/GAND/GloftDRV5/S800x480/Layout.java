/*
 * Holds layout offsets and sizes as package-private static ints that other classes read. Nothing
 * here computes or changes them. Because they are not final, any class in the package can reassign
 * them at run time, and later reads see the new value. Most are negative, so they shift positions
 * left or up from a reference point rather than setting absolute places.
 */
package com.solsatra.android.GAND.GloftDRV5.S800x480;

final class Layout 
{
	static int originY = -150;
	
	static int playerCarDy = 5 ;
	 
	static int pitch = 20;
	
	static int offsetDown = -15;
	
	static int screenWidth = 653;
	static int centerX = 320;
	static int offsetLeft = - 130;
	 
	static int padding = 20;
	static int gapLarge = 15;
	static int halfSize = 50;
	static int originX = -100;
	static int extentY = 100;
	static int depth = 3;
	
	static int shiftBack = -18;
	static int shiftDown = -13;
	static int sizeLarge = 35;
	static int sizeMedium = 28;
	static int sizeSmall = 15;
	static int sizeTiny = 12;
	static int limitHi = 100;
	static int biasL = -12;
	static int biasM = -20;
	static int steerArrowsDy = -20;
	static int brakeButtonDy = -30;
	static int heightZ = 14;
	static int heightH = 14;
	static int heightI = 10;
	static int heightN = 7;
	static int stepD = 10;
	static int stepL = 10;
	static int stepM = -10;
	static int stepO = 10;
	static int stepP = -10;
	static int stepQ = 10;
	static int stepW = 5;
	/**
	 * leftEdge and leftLimit start equal at -160, while rightLimit at -50 lies 30 past rightEdge
	 * at -80.
	 */
	static int leftEdge = -160;
	static int leftLimit = -160;
	static int rightEdge = -80;
	static int rightLimit = -50;
	
	/**
	 * farEdge and nearEdge bound a span of 320, from -80 up to 240.
	 */
	static int farEdge = 240;
	static int nearEdge = -80;
	
	/**
	 * knobOffset, at 70, is one of the few positive offsets here.
	 */
	static int knobOffset = 70;
	
	static int countA = 10;
	static int verticalOffset = -135;
	static int startOffset = -100;
	static int endOffset = -50;
	static int endOffsetB = -40;
	
	static int lengthN = 40;
	static int lengthBa = -30;
	static int lengthBc = 25;
	static int lengthBd = 6;
	static int lengthBe = 8;
	static int tiltBu = -10;
	static int tiltBw = -10;
	static int tiltBx = 10;
	
	static int thicknessB = 4;
	static int thicknessF = 2;
	static int thicknessI = 2;
	static int healthBarDy = 10;
	
	static int driftT = -3;
	static int driftU = -6;
	static int healthBarDx = -6;
	static int recoilF = 12;
	static int recoilG = 44;
	static int yOffset = 5;
	
}
