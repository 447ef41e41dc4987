package com.solsatra.android.GAND.GloftDRV5.S800x480;

/**
 * Ramp and break-effect values read by Actor.moveAndCollide, in the units of Timing: speeds are
 * toFixed(km/h) * 10 / 36 and times toFixed(ms) / 1000.
 */
interface TimingConstants
{
  /** A ramp launches at full strength from this speed on, below it in proportion; a divisor. */
  static final int speedThreshold = GameCanvas.toFixed(140) * 10 / 36;
  /** Start of Actor.breakTimeLeft; render() plays the break animation over BREAK_ANIM_TIME. */
  static final int effectDuration = GameConstants.BREAK_ANIM_TIME;
}
