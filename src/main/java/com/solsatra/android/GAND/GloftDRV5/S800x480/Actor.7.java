package com.solsatra.android.GAND.GloftDRV5.S800x480;

/**
 * Track actor whose update2 runs one AI state (actionState) per tick, then physics, then a
 * post-physics pass.
 */
final class Actor
  implements GameConstants
{
  static Actor player;
  static int eventMask;
  private static int[] currentFrames;
  private static int[] currentOffsets;
  int localX;
  int posY;
  int lane3;
  int direction;
  int facing;
  int facing2;
  int speed;
  int ammo;
  int bonus;
  int state;
  int state2;
  int actorType;
  int circuitId;
  int dimension;
  int frameIndex;
  boolean active;
  boolean active2;
  boolean blocked;
  boolean flipped;
  int counter = 0;
  int mode;
  int mode2;
  int mode3;
  int mode4;
  int blockTimer = 0;
  int penaltyTimer;
  private int animTable = Timing.finishDelay;
  int frameIndex2 = 1;
  private int bounceTimer = 0;
  int jumpCount;
  public int resetDelay;
  private int hitFlash;
  private int homeX;
  private boolean bonusDone;
  private boolean boostLock;
  private boolean blockedFlag;
  private boolean flagSeen;
  int moveMode;
  int actionState;
  public byte stateCode;
  int horizDisplay;
  int fallVelocity;
  int boostSpeed;
  int cameraX;
  boolean facingLeft;
  boolean hasBoostRight;
  short[] segmentLengths;
  int[] frameIndices;
  private int cachedLane;
  
  /**
   * Per-tick update, with delta as the elapsed time. The active branch picks speed, ammo and
   * moveMode from the actor's position relative to GameCanvas.player. The inactive branch counts
   * down and respawns a car from GameCanvas.cars2 ahead of the player.
   */
  final void update2(int delta)
  {
    if (this.active2)
    {
      // segmentLengths is read at 6 - facing and 6 + facing, so facing must keep both indices
      // inside the array. minY..maxY is the extent around posY.
      int rearLength = this.segmentLengths[(6 + this.facing)];
      int frontLength = this.segmentLengths[(6 - this.facing)];
      int minY = this.posY - rearLength;
      int maxY = this.posY + frontLength;
      int playerGap = GameCanvas.player.angleTo(this);
      boolean wasSeen = GameCanvas.player.flagSeen;
      // flagSeen is set while the player is within 0..6144 of this actor, inside its posY extent,
      // and faster than the scaled threshold. elapsedTime is stamped only on the false-to-true
      // transition.
      if ((playerGap >= 0) && (playerGap <= 6144) && (GameCanvas.player.posY >= minY) && (GameCanvas.player.posY <= maxY) && (GameCanvas.player.speed > GameCanvas.toFixed(2) * 10 / 36))
      {
        GameCanvas.player.flagSeen = true;
        if (!wasSeen) {
          GameCanvas.elapsedTime = GameCanvas.animTick;
        }
      }
      // advanceMenu(9) is called on every tick while this condition holds, not just once.
      if ((rank()) && (GameCanvas.player.lane3 == this.lane3) && (GameCanvas.player.localX > -8)) {
        GameCanvas.advanceMenu(9);
      }
      // Classify this car's position relative to the player
      if (this.actionState != 1)
      {
        int relative;
        if (this.lane3 == GameCanvas.player.lane3)
        {
          relative = packPosition(GameCanvas.player.localX, GameCanvas.player.direction, GameCanvas.entryTileIndex[GameCanvas.levelIndex], GameCanvas.entrySpeedY[GameCanvas.levelIndex]);
          // Only an upper bound is checked, so an actor anywhere behind the player on the same
          // lane also gets bounceTimer 2.
          if (packPosition(this.localX, this.direction, GameCanvas.entryTileIndex[GameCanvas.levelIndex], GameCanvas.entrySpeedY[GameCanvas.levelIndex]) - relative < 2048) {
            this.bounceTimer = 2;
          }
        }
        else
        {
          // Across lanes the angle decides: below -4096 gives 1, within ±4096 gives 2, and
          // anything else gives 0.
          relative = GameCanvas.player.angleTo(this);
          if (relative < -4096) {
            this.bounceTimer = 1;
          } else if (GameCanvas.fixedAbs(relative) <= 4096) {
            this.bounceTimer = 2;
          } else {
            this.bounceTimer = 0;
          }
        }
        // Overrides both branches above for the lane equal to activeMode.
        if (this.lane3 == GameCanvas.activeMode) {
          this.bounceTimer = 0;
        }
        // Only states 0 and 5 are reclassified here; every other state keeps its value.
        if ((this.actionState == 0) || (this.actionState == 5)) {
          if ((this.bounceTimer != 0) && (this.bounceTimer != 1))
          {
            this.actionState = 5;
          }
          else
          {
            if (GameCanvas.gameState2 == 4) {
              this.actionState = 6;
            }
            if ((GameCanvas.gameState2 == 18) && (this.hasBoostRight)) {
              this.actionState = 19;
            } else {
              this.actionState = 0;
            }
          }
        }
      }
      advanceTimer(delta);
      GameCanvas.placeSprite(this);
      // bonus counts down by delta. On the tick it reaches zero or below, moveMode falls back to
      // 2.
      if (this.bonus > 0)
      {
        this.bonus -= (delta);
        if (this.bonus <= 0) {
          this.moveMode = 2;
        }
      }
      if ((this.actionState != 3) && (this.actionState != 4) && (this.actionState != 2))
      {
        if (GameCanvas.gameState2 == 7) {
          this.actionState = 12;
        }
        // The block and mode checks are skipped once counter equals the length of the level's
        // entryAnimFrames.
        if (this.counter != GameCanvas.entryAnimFrames[GameCanvas.levelIndex].length)
        {
          if (this.blockTimer > 0) {
            this.blockTimer -= (delta);
          }
          if (this.blocked) {
            this.actionState = 3;
          }
          if (getMode() <= 0) {
            this.actionState = 3;
          }
        }
      }
      // Raises the step index mode2 while speed passes frameIndices[mode2] minus a margin, never
      // past the last index. The margin is toFixed(1) at index 0 and otherwise 10% of the span
      // from the previous threshold or midpoint. With frameIndices {0,100,200,300} and mode2 at 2,
      // the margin is (200 - 50) * 10 / 100 = 15, so the index rises above 185.
      while ((this.mode2 < this.frameIndices.length - 1) && (this.speed > this.frameIndices[this.mode2] - (this.mode2 == 0 ? GameCanvas.toFixed(1) : (this.frameIndices[this.mode2] - (this.mode2 == 1 ? this.frameIndices[(this.mode2 - 1)] : this.frameIndices[(this.mode2 - 1)] - (this.frameIndices[(this.mode2 - 1)] - this.frameIndices[(this.mode2 - 2)]) / 2)) * 10 / 100))) {
        this.mode2 += 1;
      }
      // Lowers the index only below the midpoint of the two thresholds beneath it, never below 1.
      // With the same table, mode2 at 2 drops below 50. The gap between the raise and drop points
      // keeps a steady speed from toggling the index every tick.
      while ((this.mode2 > 1) && (this.speed < this.frameIndices[(this.mode2 - 1)] - (this.frameIndices[(this.mode2 - 1)] - this.frameIndices[(this.mode2 - 2)]) / 2)) {
        this.mode2 -= 1;
      }
      // The target ammo is recomputed only when moveMode is 2 or more and the actor is not in
      // states 2-4. A nonzero fallVelocity holds it at the current speed.
      if ((this.actionState != 2) && (this.actionState != 3) && (this.actionState != 4) && (this.moveMode >= 2)) {
        if (this.fallVelocity != 0)
        {
          this.ammo = this.speed;
        }
        else
        {
          this.ammo = this.frameIndices[this.mode2];
          if (this.moveMode == 3)
          {
            // moveMode 3 adds 1.5 × cameraX minus the top frameIndices value. With a top value of
            // 300 and cameraX 200: ammo + 300 - 300.
            this.ammo = (this.ammo + this.cameraX + (this.cameraX >> 1) - this.frameIndices[(this.frameIndices.length - 1)]);
            if (this.actionState == 5) {
              this.ammo = (this.ammo + this.cameraX - this.frameIndices[(this.frameIndices.length - 1)]);
            }
          }
          else if (this.moveMode == 4)
          {
            this.ammo = (this.ammo + this.cameraX + (this.cameraX >> 1) - this.frameIndices[(this.frameIndices.length - 1)]);
            if (this.actionState == 5) {
              this.ammo = (this.ammo + this.boostSpeed - this.frameIndices[(this.frameIndices.length - 1)]);
            }
          }
        }
      }
      // Steps scale with delta / 20, so a tick of delta 40 moves twice as far as one of delta 20.
      int fastStep = GameCanvas.fixedMul(GameCanvas.toFixedAngle(5), delta) / 20;
      int slowStep = GameCanvas.fixedMul(GameCanvas.toFixedAngle(1), delta) / 20;
      switch (this.actionState)
      {
      case 1: 
        this.speed = 0;
        this.ammo = 0;
        this.moveMode = 1;
        break;
      case 2: 
        if ((GameCanvas.gameState2 != 9) && (GameCanvas.gameState2 != 4) && (GameCanvas.gameState2 != 18))
        {
          // Counts down with frameDelta, not delta. On expiry the actor is reset and resumes in a
          // state chosen from gameState2 or bounceTimer.
          this.animTable -= GameCanvas.frameDelta;
          if (this.animTable <= 0)
          {
            this.animTable = Timing.finishDelay;
            this.active = false;
            this.penaltyTimer = 0;
            this.blocked = false;
            this.boostLock = false;
            this.blockedFlag = false;
            // Pulls localX back into -7 .. rowHeights+7. With rowHeights 50, anything above 58
            // becomes 57.
            if (this.localX > GameCanvas.rowHeights[this.lane3] + 10 - 2) {
              this.localX = (GameCanvas.rowHeights[this.lane3] + 10 - 3);
            } else if (this.localX < -8) {
              this.localX = -7;
            }
            setDirection(this.facing2);
            if (GameCanvas.gameState2 == 16) {
              this.actionState = 11;
            } else if (GameCanvas.gameState2 == 8) {
              this.actionState = 9;
              if (this.speed < GameCanvas.player.speed) {
                this.speed = GameCanvas.player.speed;
              }
            }
            else if ((this.bounceTimer == 0) || (this.bounceTimer == 1)) {
              this.actionState = 0;
            } else {
              this.actionState = 5;
            }
            useFirstFrameSet();
            this.moveMode = 2;
            this.resetDelay = 60;
            this.blockTimer = 0;
          }
          // posY is zeroed on every tick spent in state 2.
          this.posY = 0;
        }
        else
        {
          // In game states 9, 4 and 18 the actor is switched off instead of recovering. The return
          // skips physics and the second pass.
          this.active2 = false;
          return;
        }
        break;
      case 3: 
        beginAction((this.speed != 0) && (this.facingLeft == GameCanvas.player.facingLeft), true);
        this.actionState = 4;
      // Case 3 falls through into case 4 with no break, so the scripted update set up by
      // beginAction runs in the same tick.
      case 4: 
        if (updateScripted(delta))
        {
          this.actionState = 2;
          if ((GameCanvas.gameState2 == 9) || (GameCanvas.gameState2 == 4) || (GameCanvas.gameState2 == 18))
          {
            this.active2 = false;
            return;
          }
        }
        break;
      case 6: 
      {
        Actor target = GameCanvas.player;
        int gap = angleTo(target);
        int halfLength = target.segmentLengths[12] >> 1;
        // Unary minus binds before the shift, so the window is gap between -2 × halfLength and 0.
        if ((this.facing2 == target.facing2) && (gap < 0) && (gap > -halfLength << 1)) {
          if ((this.posY - this.segmentLengths[6] > GameCanvas.player.posY + GameCanvas.player.segmentLengths[(6 - GameCanvas.player.facing)] + 50) && (this.jumpCount == 0)) {
            this.posY -= 3;
          }
          if ((this.posY + this.segmentLengths[6] < GameCanvas.player.posY - GameCanvas.player.segmentLengths[(6 + GameCanvas.player.facing)] - 50) && (this.jumpCount == 0)) {
            this.posY += 3;
          }
        }
        // Only for the same lane, a moveMode other than 1, and a speed at or above the scaled
        // threshold. The 10 / 36 factor divides by 3.6 after multiplying to keep integer
        // precision.
        if ((this.moveMode != 1) && (this.lane3 == target.lane3) && (this.speed >= GameCanvas.toFixed(20) * 10 / 36))
        {
          int nearLimit = -target.segmentLengths[12] << 1;
          if (gap <= -target.segmentLengths[12] << 2)
          {
            // Far behind: speed drops to 3/4 of the target's and ammo to 1/2. Target speed 400
            // gives 300 and 200.
            this.speed = (target.speed - (target.speed >> 2));
            this.ammo = (target.speed - (target.speed >> 1));
          }
          else if (gap < nearLimit)
          {
            this.ammo = (target.speed + GameCanvas.randomRange(-(GameCanvas.toFixed(8) * 10 / 36), GameCanvas.toFixed(2) * 10 / 36));
          }
          else if (gap < 0)
          {
            if (this.speed < target.speed) {
              this.ammo = (target.speed + GameCanvas.randomRange(-(GameCanvas.toFixed(1) * 10 / 36), GameCanvas.toFixed(10) * 10 / 36));
            }
          }
          else if (gap < -nearLimit)
          {
            this.moveMode = GameCanvas.player.moveMode;
            if (this.moveMode < 5) {
              this.moveMode += 1;
            }
            this.bonus = BONUS_MEDIUM;
            this.ammo = (target.speed + GameCanvas.randomRange(-(GameCanvas.toFixed(5) * 10 / 36), GameCanvas.toFixed(5) * 10 / 36));
          }
          else
          {
            this.moveMode = GameCanvas.player.moveMode;
            if (this.moveMode < 5) {
              this.moveMode += 1;
            }
            this.bonus = BONUS_FAR;
            if (this.speed < target.speed) {
              this.speed = (target.speed + (target.speed >> 2));
            }
            this.ammo = (target.speed + (target.speed >> 1));
          }
        }
        // Checked regardless of lane, and may overwrite the ammo chosen above.
        if (gap > 6144)
        {
          this.moveMode = GameCanvas.player.moveMode;
          if (this.moveMode < 5) {
            this.moveMode += 1;
          }
          this.bonus = BONUS_FAR;
          // In game state 18 an actor with hasBoostRight keeps its ammo unless the reverse angle
          // also exceeds 6144.
          if ((GameCanvas.gameState2 != 18) || (!this.hasBoostRight) || (angleTo(GameCanvas.player) > 6144)) {
            this.ammo = (target.speed + (target.speed >> 1));
          }
        }
        clampSpeed();
        chooseTarget(100);
        break;
      }
      case 5: 
        if ((this.lane3 != GameCanvas.player.lane3) && (GameCanvas.fixedAbs(GameCanvas.player.angleTo(this)) > 8192))
        {
          int playerPos = packPosition(GameCanvas.player.localX, GameCanvas.player.direction, GameCanvas.entryTileIndex[GameCanvas.levelIndex], GameCanvas.entrySpeedY[GameCanvas.levelIndex]);
          int ownPos = packPosition(this.localX, this.direction, GameCanvas.entryTileIndex[GameCanvas.levelIndex], GameCanvas.entrySpeedY[GameCanvas.levelIndex]);
          if ((this.moveMode != 1) && (this.bonus <= 0) && (ownPos - playerPos < 2048))
          {
            this.moveMode = 3;
            this.bonus = GameConstants.BONUS_NEAR;
          }
        }
        else if (this.lane3 == GameCanvas.player.lane3)
        {
          int sameLaneGap = GameCanvas.player.angleTo(this);
          if ((this.facing2 == GameCanvas.player.facing2) && (sameLaneGap > 0) && (sameLaneGap < 4096)) {
            if ((this.posY > GameCanvas.player.posY) && (this.jumpCount == 0)) {
              this.posY -= 20;
            } else if ((this.posY < GameCanvas.player.posY) && (this.jumpCount == 0)) {
              this.posY += 20;
            }
          }
          if ((this.facing2 == GameCanvas.player.facing2) && (sameLaneGap < 0) && (sameLaneGap > -4096))
          {
            if ((this.posY > GameCanvas.player.posY) && (this.posY - GameCanvas.player.posY < GameCanvas.player.segmentLengths[(6 + GameCanvas.player.facing)])) {
              this.posY += 20;
            } else if ((this.posY < GameCanvas.player.posY) && (GameCanvas.player.posY - this.posY < GameCanvas.player.segmentLengths[(6 + GameCanvas.player.facing)])) {
              this.posY -= 20;
            }
            if ((this.moveMode != 1) && (this.bonus <= 0) && (sameLaneGap < 2048))
            {
              this.moveMode = 3;
              this.bonus = (GameConstants.BONUS_NEAR >> 1);
            }
          }
        }
        clampSpeed();
        chooseTarget(100);
        break;
      case 9: 
      {
        Actor target = GameCanvas.player;
        int gap = angleTo(target);
        int halfLength = target.segmentLengths[12] >> 1;
        if ((this.moveMode != 1) && (this.lane3 == target.lane3) && (this.speed >= GameCanvas.toFixed(50) * 10 / 36))
        {
          // localX is compared first, so the gap branches below run only when both localX values
          // are equal.
          if (this.localX > target.localX)
          {
            if (target.speed > 0) {
              this.ammo = (target.speed * 9 / 10);
            }
          }
          else if (this.localX < target.localX)
          {
            if (target.speed > 0)
            {
              this.moveMode = GameCanvas.player.moveMode;
              if (this.moveMode < 5) {
                this.moveMode += 1;
              }
              this.bonus = BONUS_FAR;
              this.ammo = (target.speed + (target.speed >> 2));
              this.moveMode = 3;
            }
          }
          else if (gap >= halfLength) {
            this.speed -= GameCanvas.toFixed(1) * 10 / 36;
          } else if (gap < -(halfLength << 1)) {
            this.speed += GameCanvas.toFixed(1) * 10 / 36;
          } else if (gap == 0) {
            this.speed = target.speed;
          }
        }
        if (gap > 6144)
        {
          this.moveMode = GameCanvas.player.moveMode;
          if (this.moveMode < 5) {
            this.moveMode += 1;
          }
          this.bonus = BONUS_FAR;
          this.ammo = (this.frameIndices[(this.frameIndices.length - 1)] << 1);
          if (this.speed < target.speed) {
            this.speed = target.speed;
          }
        }
        // Floor: while the player is slower than toFixedAngle(60), a slower actor has speed and
        // ammo forced to toFixedAngle(80).
        if ((GameCanvas.player.speed < GameCanvas.toFixedAngle(60)) && (this.speed < GameCanvas.toFixedAngle(80))) {
          this.speed = (this.ammo = GameCanvas.toFixedAngle(80));
        }
        clampSpeed();
        chooseTarget(100);
        break;
      }
      case 10: 
      {
        // With debugMode2 set, state 10 deactivates the actor at once and skips the rest of the
        // tick.
        if (GameCanvas.debugMode2)
        {
          this.active2 = false;
          return;
        }
        int gap = angleTo(GameCanvas.player);
        // Far ahead, posY is nudged 30 per tick toward the player's; more than 2048 behind, the
        // actor is switched off.
        if (gap > 6144)
        {
          if (this.posY > GameCanvas.player.posY + 30) {
            this.posY -= 30;
          }
          if (this.posY < GameCanvas.player.posY - 30) {
            this.posY += 30;
          }
        }
        else if (gap < -2048)
        {
          this.active2 = false;
        }
        clampSpeed();
        break;
      }
      case 11: 
      {
        Actor target = GameCanvas.player;
        int gap = angleTo(target);
        int closeLimit = -target.segmentLengths[12];
        // Far behind, any boost mode above 2 is cancelled and speed drains by toFixedAngle(1) per
        // tick.
        if (gap <= -target.segmentLengths[12] << 2)
        {
          if (this.moveMode > 2)
          {
            this.moveMode = 2;
            this.bonus = 0;
          }
          this.speed -= GameCanvas.toFixedAngle(1);
          this.ammo = this.speed;
        }
        else
        {
          if ((gap <= closeLimit) && (this.speed <= target.speed)) {
            this.speed = (target.speed + (target.speed >> 2));
          }
          this.ammo = (target.ammo + (target.speed >> 1));
        }
        if (target.speed < GameCanvas.toFixedAngle(80)) {
          this.speed = (this.ammo = GameCanvas.toFixedAngle(80));
        }
        clampSpeed();
        chooseTarget(100);
        break;
      }
      case 13: 
      {
        Actor target = GameCanvas.player;
        int gap = angleTo(target);
        int nearLimit = -target.segmentLengths[12] << 1;
        int farLimit = -target.segmentLengths[12] << 2;
        if (gap <= farLimit)
        {
          this.speed = (target.speed - (target.speed >> 2));
          this.ammo = (target.speed - (target.speed >> 1));
        }
        else if (gap < nearLimit)
        {
          this.ammo = (target.speed + GameCanvas.randomRange(-(GameCanvas.toFixed(8) * 10 / 36), GameCanvas.toFixed(2) * 10 / 36));
        }
        else if (gap < 0)
        {
          if (this.speed < target.speed) {
            this.ammo = (target.speed + GameCanvas.randomRange(-(GameCanvas.toFixed(1) * 10 / 36), GameCanvas.toFixed(10) * 10 / 36));
          }
        }
        else if (gap > -farLimit)
        {
          if (this.speed < target.speed) {
            this.speed = (target.speed + (target.speed >> 2));
          }
          this.ammo = (target.speed + (target.speed >> 1));
        }
        if (target.speed < GameCanvas.toFixed(60) * 10 / 36)
        {
          this.speed = (GameCanvas.toFixed(60) * 10 / 36);
          this.ammo = (GameCanvas.toFixed(60) * 10 / 36);
        }
        clampSpeed();
        chooseTarget(100);
        break;
      }
      case 14: 
      {
        int gap = angleTo(GameCanvas.player);
        if ((this.moveMode != 1) && (this.bonus <= 0) && (gap > 0))
        {
          this.moveMode = 3;
          this.bonus = (GameConstants.BONUS_NEAR >> 1);
        }
        if (gap < -GameCanvas.player.segmentLengths[12] << 2) {
          this.actionState = 11;
        }
        clampSpeed();
        chooseTarget(100);
        break;
      }
      case 15: 
        // Eases posY toward homeX by slowStep and clamps so it never overshoots.
        if (this.posY > this.homeX)
        {
          this.posY -= slowStep;
          if (this.posY < this.homeX) {
            this.posY = this.homeX;
          }
        }
        else if (this.posY < this.homeX)
        {
          this.posY += slowStep;
          if (this.posY > this.homeX) {
            this.posY = this.homeX;
          }
        }
        if (this.hitFlash < 20480) {
          this.hitFlash += delta;
        }
        // Leaves for state 14 after 20480 accumulated time or on any penalty. The return skips
        // physics for this tick.
        if ((this.penaltyTimer > 0) || (this.hitFlash >= 20480))
        {
          this.hitFlash = 0;
          this.actionState = 14;
          return;
        }
        this.speed = GameCanvas.player.speed;
        this.ammo = this.speed;
        clampSpeed();
        chooseTarget(100);
        break;
      case 16: 
      {
        // After 20480 accumulated time, the player's current posY becomes homeX for state 15 to
        // ease back to.
        if (this.hitFlash > 20480)
        {
          this.homeX = GameCanvas.player.posY;
          this.actionState = 15;
          this.hitFlash = 0;
          return;
        }
        this.hitFlash += delta;
        // The side target is 75 beside the player on whichever side this actor already is, limited
        // by clampPosY.
        int sideTarget = this.posY > GameCanvas.player.posY ? GameCanvas.player.posY + 75 : GameCanvas.player.posY - 75;
        int clampedTarget = clampPosY(sideTarget);
        if (this.posY > clampedTarget)
        {
          this.posY -= fastStep;
          if (this.posY < clampedTarget) {
            this.posY = clampedTarget;
          }
        }
        else if (this.posY < clampedTarget)
        {
          this.posY += fastStep;
          if (this.posY > clampedTarget) {
            this.posY = clampedTarget;
          }
        }
        this.speed = GameCanvas.player.speed;
        this.ammo = this.speed;
        break;
      }
      case 17: 
      {
        Actor target = GameCanvas.player;
        int gap = angleTo(target);
        if ((this.moveMode != 1) && (this.lane3 == target.lane3) && (this.speed >= GameCanvas.toFixed(20) * 10 / 36))
        {
          int nearLimit = -target.segmentLengths[12] << 1;
          if (gap <= -target.segmentLengths[12] * 14)
          {
            this.speed = (target.speed - (target.speed >> 2));
            this.ammo = (target.speed - (target.speed >> 1));
          }
          else if (gap < nearLimit)
          {
            this.ammo = (target.speed + GameCanvas.randomRange(-(GameCanvas.toFixed(8) * 10 / 36), GameCanvas.toFixed(5) * 10 / 36));
          }
          else if (gap < 0)
          {
            this.ammo = (target.speed + GameCanvas.randomRange(GameCanvas.toFixed(10) * 10 / 36, GameCanvas.toFixed(20) * 10 / 36));
          }
          else if (gap < -nearLimit)
          {
            this.speed = (target.speed + target.speed << 1);
            this.ammo = (target.speed << 1);
          }
          else
          {
            if (this.speed < target.speed) {
              this.speed = (target.speed << 1);
            }
            this.ammo = (target.speed << 2);
          }
        }
        if ((GameCanvas.player.speed < GameCanvas.toFixedAngle(60)) && (this.speed < GameCanvas.toFixedAngle(80))) {
          this.speed = (this.ammo = GameCanvas.toFixedAngle(80));
        }
        clampSpeed();
        chooseTarget(100);
        break;
      }
      case 18: 
        clampSpeed();
        chooseTarget(100);
        break;
      case 19: 
      {
        Actor target = GameCanvas.player;
        int gap = angleTo(target);
        int halfLength = target.segmentLengths[12] >> 1;
        if ((this.facing2 == target.facing2) && (gap < 0) && (gap > -halfLength << 1)) {
          if ((this.posY - this.segmentLengths[6] > GameCanvas.player.posY + GameCanvas.player.segmentLengths[(6 - GameCanvas.player.facing)] + 50) && (this.jumpCount == 0)) {
            this.posY -= 3;
          }
          if ((this.posY + this.segmentLengths[6] < GameCanvas.player.posY - GameCanvas.player.segmentLengths[(6 + GameCanvas.player.facing)] - 50) && (this.jumpCount == 0)) {
            this.posY += 3;
          }
        }
        int nearLimit = -target.segmentLengths[12] << 1;
        if (gap <= -target.segmentLengths[12] * 14)
        {
          this.speed = (target.speed - (target.speed >> 2));
          this.ammo = (target.speed - (target.speed >> 1));
        }
        else if (gap < nearLimit)
        {
          this.ammo = (target.speed + GameCanvas.randomRange(-(GameCanvas.toFixed(1) * 10 / 36), GameCanvas.toFixed(3) * 10 / 36));
        }
        else if (gap < 0)
        {
          this.moveMode = GameCanvas.player.moveMode;
          if (this.moveMode < 5) {
            this.moveMode += 1;
          }
          this.bonus = BONUS_NEAR;
          if (this.speed < target.speed) {
            this.ammo = (target.speed + GameCanvas.randomRange(0, GameCanvas.toFixed(5) * 10 / 36));
          }
        }
        else if (gap < -nearLimit)
        {
          this.moveMode = GameCanvas.player.moveMode;
          if (this.moveMode < 5) {
            this.moveMode += 1;
          }
          this.bonus = BONUS_MEDIUM;
          if (GameCanvas.player.moveMode >= 3)
          {
            this.ammo = this.frameIndices[(this.frameIndices.length - 1)];
            if (this.speed < target.speed) {
              this.speed = (target.speed + GameCanvas.randomRange(GameCanvas.toFixed(2) * 10 / 36, GameCanvas.toFixed(5) * 10 / 36));
            }
          }
          else
          {
            this.ammo = this.cameraX;
            if (this.speed < target.speed) {
              this.speed = (target.speed + GameCanvas.randomRange(GameCanvas.toFixed(1) * 10 / 36, GameCanvas.toFixed(4) * 10 / 36));
            }
          }
        }
        else
        {
          this.moveMode = GameCanvas.player.moveMode;
          if (this.moveMode < 5) {
            this.moveMode += 1;
          }
          this.bonus = BONUS_FAR;
          if (GameCanvas.player.moveMode >= 3)
          {
            this.ammo = (this.frameIndices[(this.frameIndices.length - 3)] + this.frameIndices[(this.frameIndices.length - 2)]);
            if (this.speed < target.speed) {
              this.speed = (target.speed + GameCanvas.randomRange(GameCanvas.toFixed(10) * 10 / 36, GameCanvas.toFixed(20) * 10 / 36));
            }
          }
          else
          {
            this.ammo = (this.frameIndices[(this.frameIndices.length - 2)] << 1);
            if (this.speed < target.speed) {
              this.speed = (target.speed + GameCanvas.randomRange(GameCanvas.toFixed(10) * 10 / 36, GameCanvas.toFixed(20) * 10 / 36));
            }
          }
        }
        if ((GameCanvas.player.speed < GameCanvas.toFixedAngle(60)) && (this.speed < GameCanvas.toFixedAngle(80))) {
          this.speed = (this.ammo = GameCanvas.toFixedAngle(80));
        }
        clampSpeed();
        chooseTarget(100);
        break;
      }
      default: 
      {
        int targetWeight = 100;
        // After recovery, resetDelay is 60, so the weight passed to chooseTarget becomes 100 - 60
        // = 40.
        if (((this.counter == GameCanvas.entryAnimFrames[GameCanvas.levelIndex].length - 1) && (this.frameIndex2 < GameCanvas.goalValue)) || (this.bounceTimer == 0)) {
          targetWeight -= this.resetDelay;
        }
        Actor target = GameCanvas.player;
        int gap = angleTo(target);
        if ((GameCanvas.gameState2 == 4) && (angleTo(GameCanvas.player) > 2048) && (this.moveMode >= 2)) {
          this.ammo = (this.frameIndices[(this.frameIndices.length - 1)] << 1);
        }
        int nearLimit = -target.segmentLengths[12] << 1;
        if (gap <= -target.segmentLengths[12] * 14)
        {
          this.speed = (target.speed - (target.speed >> 2));
          this.ammo = (target.speed - (target.speed >> 1));
        }
        else if (gap < nearLimit)
        {
          this.ammo = (target.speed + GameCanvas.randomRange(-(GameCanvas.toFixed(5) * 10 / 36), GameCanvas.toFixed(5) * 10 / 36));
        }
        else if (gap < 0)
        {
          this.moveMode = GameCanvas.player.moveMode;
          if (this.moveMode < 5) {
            this.moveMode += 1;
          }
          this.bonus = BONUS_NEAR;
          if (this.speed < target.speed) {
            this.ammo = (target.speed + GameCanvas.randomRange(GameCanvas.toFixed(8) * 10 / 36, GameCanvas.toFixed(20) * 10 / 36));
          }
        }
        else if (gap < -nearLimit)
        {
          this.moveMode = GameCanvas.player.moveMode;
          if (this.moveMode < 5) {
            this.moveMode += 1;
          }
          this.bonus = BONUS_MEDIUM;
          if (GameCanvas.player.speed >= this.frameIndices[(this.frameIndices.length - 1)]) {
            this.ammo = this.cameraX;
          } else {
            this.ammo = this.frameIndices[(this.frameIndices.length - 1)];
          }
        }
        else
        {
          this.moveMode = GameCanvas.player.moveMode;
          if (this.moveMode < 5) {
            this.moveMode += 1;
          }
          this.bonus = BONUS_FAR;
          if (GameCanvas.player.speed >= this.frameIndices[(this.frameIndices.length - 1)]) {
            this.ammo = (this.frameIndices[(this.frameIndices.length - 1)] + this.frameIndices[(this.frameIndices.length - 2)]);
          } else {
            this.ammo = (this.frameIndices[(this.frameIndices.length - 1)] << 1);
          }
        }
        // On the activeMode lane, an actor behind the player in frameIndex2 is given ammo below
        // the player's speed.
        if ((this.lane3 == GameCanvas.activeMode) && (this.frameIndex2 < GameCanvas.player.frameIndex2)) {
          this.ammo = (GameCanvas.player.speed - GameCanvas.randomRange(GameCanvas.toFixed(35) * 10 / 36, GameCanvas.toFixed(60) * 10 / 36));
        }
        if ((GameCanvas.player.speed < GameCanvas.toFixedAngle(60)) && (this.speed < GameCanvas.toFixedAngle(80))) {
          this.speed = (this.ammo = GameCanvas.toFixedAngle(80));
        }
        clampSpeed();
        chooseTarget(targetWeight);
      }
      }
      // Applied after the state switch, so in game state 9 this speed overrides whatever the state
      // chose. eventMask is static, shared by all actors and never reset here, so the alternate
      // speed is granted at most 31 times (eventMask 0 to 30).
      if ((GameCanvas.gameState2 == 9) && (!GameCanvas.debugMode2)) {
        if (((GameCanvas.tickCount == 71) || (GameCanvas.tickCount == 73)) && (GameCanvas.gameState == 84) && (eventMask <= 30))
        {
          eventMask += 1;
          this.speed = GameConstants.BONUS_SPEED_ALT;
        }
        else
        {
          this.speed = GameConstants.BONUS_SPEED;
        }
      }
      else if ((GameCanvas.gameState2 == 18) && (this.flipped) && (!GameCanvas.debugMode2)) {
        this.speed = GameConstants.BONUS_SPEED;
      }
      // active2 may have been cleared earlier in this tick (case 10), so physics is skipped for an
      // actor that just went inactive.
      if ((this.active2) && (this.actionState != 1)) {
        updatePhysics(delta);
      }
      // Second pass after physics, so these states react to the positions updatePhysics just
      // produced.
      switch (this.actionState)
      {
      // States 15 and 16 copy the player's track coordinates after physics, so any forward motion
      // physics gave them is discarded and only posY differs from the player.
      case 15: 
      case 16: 
        this.localX = GameCanvas.player.localX;
        this.direction = GameCanvas.player.direction;
        this.cachedLane = GameCanvas.player.cachedLane;
        break;
      case 11: 
      {
        Actor target = GameCanvas.player;
        int gap = angleTo(target);
        // Unlike the first pass, the zone between farLimit and -halfLength leaves speed and ammo
        // unchanged.
        int farLimit = -target.segmentLengths[12] << 2;
        int halfLength = target.segmentLengths[12] >> 1;
        if (gap <= farLimit)
        {
          if (this.moveMode > 2)
          {
            this.moveMode = 2;
            this.bonus = 0;
          }
          this.speed -= GameCanvas.toFixedAngle(1);
          this.ammo = this.speed;
        }
        else if (gap >= -halfLength)
        {
          if (this.speed <= target.speed) {
            this.speed = (target.speed + (target.speed >> 2));
          }
          this.ammo = (target.ammo + (target.speed >> 1));
        }
        if (target.speed < GameCanvas.toFixedAngle(80)) {
          this.speed = (this.ammo = GameCanvas.toFixedAngle(80));
        }
        break;
      }
      case 12: 
        // On frameTick 1 the actor stops. After tick 100 it takes the player's second-to-last
        // frameIndices value, or the third-to-last where the cell test holds.
        if (GameCanvas.frameTick == 1)
        {
          this.speed = 0;
          this.ammo = 0;
        }
        else if (GameCanvas.frameTick > 100)
        {
          this.ammo = (this.speed = GameCanvas.player.frameIndices[(this.frameIndices.length - 2)]);
          // localX is bounds-checked against the row before indexing rowOffsets + localX.
          if ((this.localX >= 0) && (this.localX < GameCanvas.rowHeights[this.lane3]) && ((GameCanvas.frameYsOut[(GameCanvas.rowOffsets[this.lane3] + this.localX)] > 0) || (GameCanvas.fixedAbs(GameCanvas.cellData[(GameCanvas.rowOffsets[this.lane3] + this.localX)]) > 17))) {
            this.ammo = (this.speed = GameCanvas.player.frameIndices[(this.frameIndices.length - 3)]);
          }
        }
        break;
      }
    }
    else if (((GameCanvas.gameState2 == 9) && (!GameCanvas.debugMode2)) || ((GameCanvas.gameState2 == 18) && (this.flipped) && (!GameCanvas.debugMode2)))
    {
      // Runs only while this actor is inactive. The countdown rearms to entryBlendModes * 1000, so
      // a level value of 3 gives 3000 time units between spawns.
      GameCanvas.countJd -= delta;
      if ((GameCanvas.player.localX <= GameCanvas.rowHeights[GameCanvas.player.lane3] - 1) && (GameCanvas.countJd <= 0))
      {
        GameCanvas.countJd = (GameCanvas.entryBlendModes[GameCanvas.levelIndex] * 1000);
        // Equals posY / tileSize + segmentDivisor / 2, apart from rounding. With tileSize 16,
        // segmentDivisor 8 and posY 40: (64 + 40) / 16 = 6.
        int column = (GameCanvas.tileSize * (GameCanvas.segmentDivisor >> 1) + GameCanvas.player.posY) / GameCanvas.tileSize;
        int playerX = GameCanvas.player.localX;
        // Each margin is a 2-bit field of flagData (bits 2-3 and 4-5, so 0 to 3). A negative
        // localX is read as index 0 so the lookup stays inside the row.
        int leftMargin = GameCanvas.flagData[((playerX < 0 ? 0 : playerX) + GameCanvas.rowOffsets[GameCanvas.player.lane3])] >> 2 & 0x3;
        int rightMargin = GameCanvas.flagData[((playerX < 0 ? 0 : playerX) + GameCanvas.rowOffsets[GameCanvas.player.lane3])] >> 4 & 0x3;
        // Keeps the spawn column in leftMargin+1 .. segmentDivisor-rightMargin.
        if (column <= leftMargin) {
          column = leftMargin + 1;
        } else if (column >= GameCanvas.segmentDivisor - rightMargin) {
          column = GameCanvas.segmentDivisor - rightMargin;
        }
        this.facingLeft = (!GameCanvas.player.facingLeft);
        // Opposite of the player's facing2 in a 4-value cycle, e.g. 3 becomes 1 and 0 becomes 2.
        this.facing2 = ((GameCanvas.player.facing2 + 2) % 4);
        this.lane3 = GameCanvas.player.lane3;
        // The spawn point is six entries ahead of the player's localX on the player's lane.
        int spawnX = GameCanvas.player.localX + 6;
        int spawnIndex = GameCanvas.reverseIndex(this.lane3, spawnX);
        // Slot 1 is used only in game state 18 for a flipped actor; every other spawn reuses slot
        // 0.
        int slot = (GameCanvas.gameState2 == 18) && (this.flipped) ? 1 : 0;
        GameCanvas.cars2[slot].spawnAt(this.lane3, spawnIndex, GameCanvas.player.horizDisplay, column, this.facing2);
        GameCanvas.cars2[slot].placeOnTrack(this.lane3, spawnIndex, column, GameCanvas.player.horizDisplay);
      }
    }
  }
  
  /**
   * Two 5-entry buffers, allocated once per class load.
   */
  static
  {
    eventMask = 0;
    currentFrames = new int[5];
    currentOffsets = new int[5];
  }
}
