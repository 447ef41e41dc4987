/*
 * Holds timing and speed constants as interface fields, which are implicitly public, static and
 * final. Each delay is GameCanvas.toFixed of a whole count divided by 1000, worked out when the
 * interface is first initialized. The speeds and limits come from static methods that return fixed
 * literals.
 */
package com.solsatra.android.GAND.GloftDRV5.S800x480;

interface Timing 
{
  static final int shortDelay = GameCanvas.toFixed(1500) / 1000;
  /**
   * These two are computed in int and only then widened to long.
   */
  static final long chaseGapTimeout = GameCanvas.toFixed(5000) / 1000;
  static final long tailGapTimeout = GameCanvas.toFixed(3000) / 1000;
  static final int baseSpeed = initBaseSpeed();
  static int initBaseSpeed()
  {
	  return 100;
  }
  /**
   * speedA and speedB share the value 66.
   */
  static final int speedA = initSpeedA();
  static int initSpeedA()
  {
	  return 66;
  }
  static final int speedB = initSpeedB();
  static int initSpeedB()
  {
	  return 66;
  }
  static final int limitC = initLimitC();
  static int initLimitC()
  {
	  return 61440;
  }
  static final int limitD = initLimitD();
  static int initLimitD()
  {
	  return 20480;
  }
  /**
   * Multiplying by 10 before dividing by 36 leaves a single truncation at the end.
   */
  static final int leanSpeedStep = (GameCanvas.toFixed( 50)) * 10 / 36;
  static final int turnDelay = GameCanvas.toFixed(1500) / 1000;
  static final int brakeDelay = GameCanvas.toFixed(2000) / 1000;
  static final int recoverDelay = GameCanvas.toFixed(200) / 1000;
  static final int trafficSpawnDelay = GameCanvas.toFixed(5000) / 1000;
  static final int resetDelay = GameCanvas.toFixed(2000) / 1000;
  static final int shortJumpTextTime = GameCanvas.toFixed(500) / 1000;
  /**
   * Shares resetDelay's value instead of computing its own.
   */
  static final int longJumpTextTime = resetDelay;
  static final int wreckRespawnDelay = GameCanvas.toFixed(2000) / 1000;
}
