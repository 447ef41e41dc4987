package com.solsatra.android.GAND.GloftDRV5.S800x480;

/**
 * Vehicle on the lane network. One instance is the companion driven by update(). The static fields
 * isJumping and healthValue are shared by every instance.
 */
final class Actor implements GameConstants {

    public int activeFlag;

    public final void resetPause() {
        activeFlag = 0;
    }

    boolean active;
    boolean blocked;
    boolean active2;
    boolean facingLeft;
    boolean hasBoostRight;
    int posLane;
    int lane2;
    int lane3;
    int exitIndex;
    int segmentOffset;
    int facing;
    int facing2;
    int speed;
    int direction;
    int direction2;
    int localX;
    int posY;
    int horizDisplay;
    int fallVelocity;
    private int hitDamage;
    int ammo;
    short[] segmentLengths;
    public byte actionState;
    int state;
    int mode;
    private int cachedLane;
    static Actor player;
    int frameIndex;
    int lastTargetTile;
    private int lastMappedX;
    int circuitId;
    static boolean isJumping;
    private int cooldown;
    private int blockTimer2;
    int aiTicks = 0;
    int actorType;
    int penaltyTimer;
    private boolean bonusPending;
    private boolean flagSeen;
    static int healthValue;
    int cameraX;
    private boolean inFront;
    private boolean blockedFlag;
    private boolean bonusDone;

    // Tests this actor against another one and applies the collision effects.
    // With flag set, only reports whether the two overlap.
    final boolean collide(Actor b, boolean flag) {
        int distance1;
        // No contact if either actor is blocked, or if b is inactive and is not a mode 0 actor.
        if (blockedFlag || b.blockedFlag
                || !b.active2 && b.mode != 0) {
            return false;
        }

        inFront = false;
        b.inFront = false;
        if (b.mode == 0) {
            inFront = true;
        }

        // When a mode 1 actor touches a mode 0 actor, the static player field is pointed at this
        // actor. The exception is when it already is this actor and GameCanvas.player still has a
        // penalty running.
        if (mode == 1 && inFront) {
            if (this == player && GameCanvas.player.penaltyTimer > 0) {
                return false;
            }
            player = this;
        }

        boolean collectableFlag1 = mode == 1;
        boolean collectableFlag2 = mode == 2;
        boolean collectableFlag3 = mode == 3;
        // Third argument to this actor's takeDamage. True for mode 2 and 3, and for mode 1 only
        // against a mode 0 actor.
        boolean flag6 = collectableFlag3
                || collectableFlag2
                || (collectableFlag1 && inFront);

        boolean collectableFlag4 = b.mode == 2;
        boolean collectableFlag5 = b.mode == 3;
        boolean flag7 = collectableFlag5
                || collectableFlag4
                || (inFront
                && (collectableFlag3 || GameCanvas.gameState2 == 9 || GameCanvas.gameState2 == 18));

        // b's flag is also raised when touching a mode 0 actor in gameState2 1.
        flag7 = inFront && GameCanvas.gameState2 == 1 || flag7;

        // A height gap of more than 100 means one actor is above the other, so they cannot touch.
        if (GameCanvas.abs(fallVelocity - b.fallVelocity) > 100) {
            return false;
        }

        // Actors on different lanes can only meet in a junction. Both must share direction2 and
        // both must be at least 8 tiles past their lane's rowHeights.
        if (b.lane3 != lane3 && !flag) {
            if (direction2 != b.direction2 || localX < GameCanvas.rowHeights[lane3] + 8
                    || b.localX < GameCanvas.rowHeights[b.lane3] + 8) {
                return false;
            }
            distance1 = 0;
            int distance2 = 0;

            // Extents ahead of and behind the centre, picked by facing, plus the length
            // segmentLengths[12]. The branches below swap these when the lane enters the junction
            // crosswise.
            int minimumDistanceX = segmentLengths[facing + 6];
            int maximumDistanceX = segmentLengths[6 - facing];
            int maximumDistanceY = segmentLengths[12];

            if (lane3 == GameCanvas.player.lane3) {
                int quadrant = GameCanvas.getQuadrant();
                if (!(mode == 0 && facing2 != quadrant)) {
                    // Tiles past the lane end are scaled by 2048 and direction is added as the
                    // fraction. For example, rowHeights 20 and localX 29 give (30 - 29) * -2048 +
                    // direction.
                    distance1 = (GameCanvas.rowHeights[lane3] + 10 - localX) * -2048
                            + direction;
                    distance2 = posY;
                } else if (quadrant == (facing2 + 1) % 4) {
                    distance1 = -posY - segmentLengths[6 - facing];
                    distance2 = (GameCanvas.rowHeights[lane3] + 10 - localX) * 2048
                            + direction;
                    minimumDistanceX = 0;
                    maximumDistanceX = segmentLengths[12];
                    maximumDistanceY = segmentLengths[facing + 6] + segmentLengths[6 - facing];
                } else if (quadrant == (facing2 + 3) % 4) {
                    distance1 = posY - segmentLengths[facing + 6];
                    distance2 = (GameCanvas.rowHeights[lane3] + 10 - localX) * -2048
                            - direction;
                    minimumDistanceX = segmentLengths[12];
                    maximumDistanceX = 0;
                    maximumDistanceY = segmentLengths[facing + 6] + segmentLengths[6 - facing];
                }
            }

            if (GameCanvas.getExitLane(GameCanvas.player.direction2,
                    GameCanvas.player.facing2) == lane3) {
                distance1 = posY - segmentLengths[6 - facing];
                distance2 = (GameCanvas.rowHeights[lane3] + 10 - localX) * -2048
                        + direction;
                minimumDistanceX = 0;
                maximumDistanceX = segmentLengths[12];
                maximumDistanceY = segmentLengths[facing + 6] + segmentLengths[6 - facing];
            }

            if (GameCanvas.getWrappedCorner(GameCanvas.player.direction2,
                    GameCanvas.player.facing2) == lane3) {
                distance1 = -posY - segmentLengths[facing + 6];
                distance2 = (GameCanvas.rowHeights[lane3] + 10 - localX) * 2048
                        - direction;
                minimumDistanceX = segmentLengths[12];
                maximumDistanceX = 0;
                maximumDistanceY = segmentLengths[facing + 6] + segmentLengths[6 - facing];
            }

            if (GameCanvas.getCorner(GameCanvas.player.direction2,
                    GameCanvas.player.facing2) == lane3) {
                distance1 = (GameCanvas.rowHeights[lane3] + 10 - localX) * 2048
                        - direction;
                distance2 = posY;
            }

            int distance3 = 0;
            int distance4 = 0;
            int minimumDistanceX2 = b.segmentLengths[b.facing + 6];
            int maximumDistanceX2 = b.segmentLengths[6 - b.facing];
            int maximumDistanceY2 = b.segmentLengths[12];

            if (b.lane3 == GameCanvas.player.lane3) {
                int quadrant = GameCanvas.getQuadrant();
                if (!(b.mode == 0 && b.facing2 != quadrant)) {
                    distance3 = (GameCanvas.rowHeights[b.lane3] + 10 - b.localX) * -2048
                            + b.direction;
                    distance4 = b.posY;
                } else if (quadrant == (b.facing2 + 1) % 4) {
                    distance3 = -b.posY - b.segmentLengths[6 - b.facing];
                    distance4 = (GameCanvas.rowHeights[b.lane3] + 10 - b.localX) * 2048
                            + b.direction;
                    minimumDistanceX2 = 0;
                    maximumDistanceX2 = b.segmentLengths[12];
                    maximumDistanceY2 = b.segmentLengths[b.facing + 6] + b.segmentLengths[6 - b.facing];
                } else if (quadrant == (b.facing2 + 3) % 4) {
                    distance3 = b.posY - b.segmentLengths[b.facing + 6];
                    distance4 = (GameCanvas.rowHeights[b.lane3] + 10 - b.localX) * -2048
                            - b.direction;
                    minimumDistanceX2 = b.segmentLengths[12];
                    maximumDistanceX2 = 0;
                    maximumDistanceY2 = b.segmentLengths[b.facing + 6] + b.segmentLengths[6 - b.facing];
                }
            }

            if (GameCanvas.getExitLane(GameCanvas.player.direction2,
                    GameCanvas.player.facing2) == b.lane3) {
                distance3 = b.posY - b.segmentLengths[6 - b.facing];
                distance4 = (GameCanvas.rowHeights[b.lane3] + 10 - b.localX) * -2048
                        + b.direction;
                minimumDistanceX2 = 0;
                maximumDistanceX2 = b.segmentLengths[12];
                maximumDistanceY2 = b.segmentLengths[b.facing + 6] + b.segmentLengths[6 - b.facing];
            }

            if (GameCanvas.getWrappedCorner(GameCanvas.player.direction2,
                    GameCanvas.player.facing2) == b.lane3) {
                distance3 = -b.posY - b.segmentLengths[b.facing + 6];
                distance4 = (GameCanvas.rowHeights[b.lane3] + 10 - b.localX) * 2048
                        - b.direction;
                minimumDistanceX2 = b.segmentLengths[12];
                maximumDistanceX2 = 0;
                maximumDistanceY2 = b.segmentLengths[b.facing + 6] + b.segmentLengths[6 - b.facing];
            }

            if (GameCanvas.getCorner(GameCanvas.player.direction2,
                    GameCanvas.player.facing2) == b.lane3) {
                distance3 = (GameCanvas.rowHeights[b.lane3] + 10 - b.localX) * 2048
                        - b.direction;
                distance4 = b.posY;
            }

            // Along the first axis, the spans [distance1, distance1 + maximumDistanceY) and
            // [distance3, distance3 + maximumDistanceY2) are disjoint, so there is no hit.
            if ((distance1 < distance3 || distance1 - maximumDistanceY2 >= distance3)
                    && (distance1 >= distance3 || distance1 + maximumDistanceY <= distance3)) {
                return false;
            }

            // Combined speed scaled by segmentLengths[1] as a percentage. For example, speeds 3000
            // and 2000 with 50 give 2500. Both actors take the same type 6 hit.
            int damage = (b.speed + speed) * segmentLengths[1] / 100;

            // Cross axis overlap. This actor sits at or before b and reaches into b's rear extent.
            if (distance2 <= distance4 && distance2 + maximumDistanceX > distance4 - minimumDistanceX2) {
                b.takeDamage(6, damage, true);
                takeDamage(6, damage, true);
                return true;
            }
            if (distance2 > distance4 && distance4 + maximumDistanceX2 > distance2 - minimumDistanceX) {
                b.takeDamage(6, damage, true);
                takeDamage(6, damage, true);
                return true;
            }
            return false;
        }


        // On a shared lane, only actors in the same or an adjacent segment are tested, unless flag
        // is set.
        if (b.lane3 == lane3 && (flag || GameCanvas.abs(exitIndex - b.exitIndex) <= 1)) {
            int boostDistance = segmentLengths[12];
            int boostDistance2 = b.segmentLengths[12];
            // Signed track distance from b to this actor.
            int reference = b.angleTo(this);
            boolean state2 = b.facingLeft;
            int leadingDirection = Actor.packPosition(b.lastTargetTile, b.lastMappedX,
                    lastTargetTile, lastMappedX);

            leadingDirection = state2 ? -leadingDirection : leadingDirection;

            int distance8 = -leadingDirection;

            // Probe mode only counts an actor within 6144 on the side matching the relative
            // heading. Everything else is ignored.
            if (flag && ((reference > 0 || reference < -6144) && facing2 == b.facing2 || (reference < 0 || reference > 6144) && facing2 != b.facing2)) {
                return false;
            }
            if (flag && (reference < 0 && facing2 == b.facing2 || reference > 0 && facing2 != b.facing2)) {
                // Moves the distance 6144 toward zero so the overlap tests below see it as close.
                reference = reference < 0 ? reference + 6144 : reference - 6144;
            }


            int speedDifference = GameCanvas.abs(b.speed - speed);
            if (distance8 >= 0 && distance8 - boostDistance2 < 0 && reference - boostDistance2 < 0) {
                if (overtakes(b)) {
                    if (!flag) {
                        // The side of the hit depends on the lateral order of lane2. Each actor is
                        // hurt by the other's segmentLengths[1] times the speed difference. For
                        // example, 80 with a difference of 1000 gives 800.
                        if (lane2 < b.lane2) {
                            b.takeDamage(1, (segmentLengths[1] * speedDifference) / 100, flag7);
                            takeDamage(2, (b.segmentLengths[1] * speedDifference) / 100, flag6);
                        } else {
                            b.takeDamage(2, (segmentLengths[1] * speedDifference) / 100, flag7);
                            takeDamage(1, (b.segmentLengths[1] * speedDifference) / 100, flag6);
                        }
                        awardFlags(this, b);
                        finish:
                        {
                            // In gameState2 7, the first player contact with a mode 0 actor ends
                            // the run. Setting debugMode2 keeps this from firing twice. goalIcon
                            // keeps the old goalValue before it becomes 4.
                            if (GameCanvas.gameState2 == 7 && !GameCanvas.debugMode2 && inFront && collectableFlag1) {
                                GameCanvas.finishFlag = true;
                                GameCanvas.debugMode2 = true;
                                GameCanvas.goalIcon = GameCanvas.goalValue;
                                GameCanvas.goalValue = 4;
                            }
                        }
                    }
                    return true;
                }
            } else if (distance8 >= 0 && reference - boostDistance2 < 0 && overtakes(b)) {
                if (!flag) {
                    // Opposite facing means a head-on hit. It uses the combined speed instead of
                    // the difference and type 8 for both actors.
                    if (facing2 == (b.facing2 + 2) % 4) {
                        int combinedSpeed = b.speed + speed;
                        // The argument is the overlap depth past b's length.
                        clearHiddenFlagShift(boostDistance2 - reference);
                        b.takeDamage(8, (segmentLengths[1] * combinedSpeed) / 100, flag7);
                        takeDamage(8, (combinedSpeed * b.segmentLengths[1]) / 100, flag6);
                        awardFlags(this, b);
                        return true;
                    }
                    clearHiddenFlagShift(boostDistance2 - reference);
                    b.takeDamage(6, (segmentLengths[1] * speedDifference) / 100, flag7);
                    takeDamage(3, (b.segmentLengths[1] * speedDifference) / 100, flag6);
                    awardFlags(this, b);
                    finish:
                    {
                        if (GameCanvas.gameState2 == 7 && !GameCanvas.debugMode2 && inFront && collectableFlag1) {
                            GameCanvas.finishFlag = true;
                            GameCanvas.debugMode2 = true;
                            GameCanvas.goalIcon = GameCanvas.goalValue;
                            GameCanvas.goalValue = 4;
                        }
                    }
                }
                return true;
            }
            if (distance8 <= 0 && distance8 > -boostDistance && reference > -boostDistance) {
                if (overtakes(b)) {
                    if (!flag) {
                        if (lane2 < b.lane2) {
                            b.takeDamage(1, (segmentLengths[1] * speedDifference) / 100, flag7);
                            takeDamage(2, (b.segmentLengths[1] * speedDifference) / 100, flag6);
                        } else {
                            b.takeDamage(2, (segmentLengths[1] * speedDifference) / 100, flag7);
                            takeDamage(1, (b.segmentLengths[1] * speedDifference) / 100, flag6);
                        }
                        awardFlags(this, b);
                        finish:
                        {
                            if (GameCanvas.gameState2 == 7 && !GameCanvas.debugMode2 && inFront && collectableFlag1) {
                                GameCanvas.finishFlag = true;
                                GameCanvas.debugMode2 = true;
                                GameCanvas.goalIcon = GameCanvas.goalValue;
                                GameCanvas.goalValue = 4;
                            }
                        }
                    }
                    return true;
                }
            } else if (distance8 <= 0 && reference > -boostDistance && overtakes(b)) {
                if (!flag) {
                    clearHiddenFlagShift(-reference - boostDistance);
                    b.takeDamage(3, (segmentLengths[1] * speedDifference) / 100, flag7);
                    takeDamage(6, (b.segmentLengths[1] * speedDifference) / 100, flag6);
                    awardFlags(this, b);
                    finish:
                    {
                        if (GameCanvas.gameState2 == 7 && !GameCanvas.debugMode2 && inFront && collectableFlag1) {
                            GameCanvas.finishFlag = true;
                            GameCanvas.debugMode2 = true;
                            GameCanvas.goalIcon = GameCanvas.goalValue;
                            GameCanvas.goalValue = 4;
                        }
                    }
                }
                return true;
            }
            // No contact, so the front marker does not stay set for the next test.
            inFront = false;
        }
        return false;
    }

    final void clearShape() {
        segmentLengths = null;
        GameCanvas.releaseShapes();
    }

    final void setThrottle(int value) {
        // Ignored while an action runs or while GameCanvas.activeIndex is set. Mode 4 never
        // changes frameIndex.
        if (actionState <= 0 && GameCanvas.activeIndex < 0) {
            if (mode == 0) {
                int current = frameIndex * 100 / 100;
                int target = value * 100 / 100;
                // Lowering frameIndex in mode 0 scores the negative difference. For example, going
                // from 60 to 40 calls addScore(8, -20).
                if (target < current) {
                    GameCanvas.addScore(8, target - current);
                }
                GameCanvas.setFullRedraw(value < frameIndex);
            }
            if (mode != 4) {
                frameIndex = value;
            }
        }
    }

    final void decayBoost(int i) {
        if (GameCanvas.activeIndex < 0) {
            if (blocked) {
                // The timer counts down by i and is clamped at 0. Reaching 0 clears active.
                if (penaltyTimer > i) {
                    penaltyTimer -= i;
                } else {
                    penaltyTimer = 0;
                    active = false;
                }
                if (mode == 0) {
                    // Speed is eased toward zero by a factor of 3i/2, clamped to 0..4096. For
                    // example, i = 10 gives 15.
                    speed += GameCanvas.fixedToInt(GameCanvas.minInt(GameCanvas.maxInt((i * 3) >> 1, 0), 4096) * (0 - speed));
                    // Only fires for a mode 0 actor on the ground, outside a stage, with no
                    // penalty left, below speed 11377, and while debugMode2 is off.
                    if (!GameCanvas.inStage && speed < 11377 && fallVelocity == 0 && penaltyTimer == 0 && !GameCanvas.debugMode2) {
                        GameCanvas.cursorRow = Timing.slipDelay;
                        GameCanvas.setPending(83, 84);
                    }
                }
                // More than 2048 behind the player ends the blocked state. A value of
                // Integer.MAX_VALUE, meaning the lanes do not meet, never passes this test.
                if (GameCanvas.player.angleTo(this) < -2048) {
                    active = false;
                    blocked = false;
                }
            } else if (penaltyTimer > 0) {
                penaltyTimer -= i;
                if (penaltyTimer <= 0) {
                    active = false;
                    if (mode != 0) {
                        // On expiry, only non-mode-0 actors reset blockTimer2.
                        blockTimer2 = 0;
                    }
                }
            }
        }
    }

    // Reverses the segment data of the current lane so it runs the other way.
    final void mirror() {
        short count = GameCanvas.rowHeights[lane3];
        short[] tempLengths = new short[count];
        short[] tempOpponentX = new short[count];
        short[] tempA = new short[count];
        short[][] tempCollisionA = new short[count][];
        short[][] tempBackgroundSprites = new short[count][];
        short[] tempSegmentCodes = new short[count];
        GameCanvas.flagTable2[lane3] = !GameCanvas.flagTable2[lane3];
        for (int i = 0; i < count; i++) {
            tempLengths[i] = (short) GameCanvas.cellData[GameCanvas.rowOffsets[lane3] + i];
            tempOpponentX[i] = (short) GameCanvas.frameYsOut[GameCanvas.rowOffsets[lane3] + i];
            tempA[i] = (short) GameCanvas.flagData[GameCanvas.rowOffsets[lane3] + i];
            tempCollisionA[i] = new short[GameCanvas.collisionA[lane3][i].length];
            System.arraycopy(GameCanvas.collisionA[lane3][i], 0, tempCollisionA[i], 0, tempCollisionA[i].length);
            tempBackgroundSprites[i] = new short[GameCanvas.backgroundSprites[lane3][i].length];
            System.arraycopy(GameCanvas.backgroundSprites[lane3][i], 0, tempBackgroundSprites[i], 0, tempBackgroundSprites[i].length);
            tempSegmentCodes[i] = (short) GameCanvas.segmentCodes[lane3][i];
        }
        // mapTiles holds 10 leading entries before the lane's tiles, matching the margin of 10
        // used in positions elsewhere.
        for (int j = 10; j < count + 10; j++) {
            GameCanvas.mapTiles[lane3][j] ^= 0x800;
        }
        for (int k = 0; k < count; k++) {
            // Offsets flip sign because the lane now runs the other way.
            GameCanvas.cellData[GameCanvas.rowOffsets[lane3] + k] = (byte) -tempLengths[count - k - 1];
            GameCanvas.frameYsOut[GameCanvas.rowOffsets[lane3] + k] = (byte) -tempOpponentX[count - k - 1];
            short code = tempA[count - k - 1];
            int side = code & 3;
            if (side == 1) {
                side = 2;
            } else if (side == 2) {
                side = 1;
            }
            // Side code 1 swaps with 2, and the 2-bit fields at bits 2-3 and 4-5 trade places. For
            // example, 0x19 becomes 0x26.
            GameCanvas.flagData[GameCanvas.rowOffsets[lane3] + k] = (byte) (side | ((code & 0xc) << 2 | (code & 0x30) >> 2));
            GameCanvas.collisionA[lane3][k] = new short[tempCollisionA[count - k - 1].length];
            for (int l = 0; l < tempCollisionA[count - k - 1].length; l++) {
                // Bit 0x800 is toggled on every collision and sprite entry of the segment.
                GameCanvas.collisionA[lane3][k][l] = (short) (tempCollisionA[count - k - 1][l] ^ 0x800);
            }
            GameCanvas.backgroundSprites[lane3][k] = new short[tempBackgroundSprites[count - k - 1].length];
            for (int i2 = 0; i2 < tempBackgroundSprites[count - k - 1].length; i2++) {
                GameCanvas.backgroundSprites[lane3][k][i2] = (short) (tempBackgroundSprites[count - k - 1][i2] ^ 0x800);
            }
            short segmentCode = tempSegmentCodes[count - k - 1];
            GameCanvas.segmentCodes[lane3][k] = (byte) (segmentCode & 0xfc | (segmentCode & 1) << 1 | (segmentCode & 2) >> 1);
            GameCanvas.segmentCodes[lane3][k] = (byte) segmentCode;
        }
    }

    // Picks a bit position in the segment mask, keeping clear of the blocked edge slots.
    final int findBitIndex(int i, int j, int k) {
        int l = 0;
        // The clamped index is used only to read edge widths. The branch below still tests the raw
        // k.
        int index = k < 0 ? 0 : k;
        if (k > GameCanvas.rowHeights[lane3] - 1) {
            index = GameCanvas.rowHeights[lane3] - 1;
        }
        // Edge widths are the number of bit slots blocked at each end. For example, with
        // segmentDivisor 5 and both edges 1, only bits 1..3 qualify.
        int leftEdge = GameCanvas.flagData[GameCanvas.rowOffsets[lane3] + index] >> 2 & 3;
        int rightEdge = GameCanvas.flagData[index + GameCanvas.rowOffsets[lane3]] >> 4 & 3;
        int maxEdge = leftEdge > rightEdge ? leftEdge : rightEdge;
        if (k >= 0 && k < GameCanvas.rowHeights[lane3]) {
            for (int bit = 0; bit < GameCanvas.segmentDivisor; bit++) {
                // Bits of i are read from the top down. Each set bit counts down j, and the first
                // qualifying bit after j reaches 0 is returned.
                if ((i >> GameCanvas.segmentDivisor - bit - 1 & 1) == 1) {
                    j--;
                }
                if (j <= 0 && bit > leftEdge - 1 && bit < GameCanvas.segmentDivisor - rightEdge) {
                    return bit;
                }
            }
            // Fallback is the first set bit outside the edges. The result is -1 when there is
            // none.
            for (int pos = 0; pos < GameCanvas.segmentDivisor; pos++) {
                if ((i >> GameCanvas.segmentDivisor - pos - 1 & 1) == 1 && pos > leftEdge - 1 && pos < GameCanvas.segmentDivisor - rightEdge) {
                    return pos;
                }
            }
            return -1;
        } else {
            // Outside the lane, a random slot is picked instead. It is biased one way when this
            // actor shares the player's lane and facing.
            if (lane3 == GameCanvas.player.lane3 && facing2 == GameCanvas.player.facing2) {
                l = GameCanvas.randomRange(2, 4 - maxEdge);
            } else {
                l = GameCanvas.randomRange(maxEdge, 2);
            }
            return l;
        }
    }

    // Signed track distance to another actor; Integer.MAX_VALUE when their lanes do not meet.
    final int angleTo(Actor b) {
        byte joint = -1;
        int distance12 = 0;

        if (this.lane3 == b.lane3) {
            distance12 = Actor.packPosition(exitIndex, segmentOffset, b.exitIndex, b.segmentOffset);
            // Sign follows the lane direction and is then inverted, so a positive result means
            // this actor is behind b.
            distance12 = facingLeft ? -distance12 : distance12;
            distance12 = -distance12;
        } else {
            // Finds a node shared by both lanes. edgeIndexA and edgeIndexB are the two end nodes.
            if (GameCanvas.edgeIndexB[b.lane3] == GameCanvas.edgeIndexB[this.lane3] || GameCanvas.edgeIndexB[b.lane3] == GameCanvas.edgeIndexA[this.lane3]) {
                joint = GameCanvas.edgeIndexB[b.lane3];
            } else if (GameCanvas.edgeIndexA[b.lane3] == GameCanvas.edgeIndexA[this.lane3] || GameCanvas.edgeIndexA[b.lane3] == GameCanvas.edgeIndexB[this.lane3]) {
                joint = GameCanvas.edgeIndexA[b.lane3];
            }
            if (joint != -1) {
                int distance13 = 0;
                int distance14 = 0;
                if (joint == GameCanvas.edgeIndexB[this.lane3]) {
                    // Distance from this actor to the lane end at the node, measured from -10 or
                    // to rowHeights + 10 because of the 10-tile margin.
                    distance13 = Actor.packPosition(-10, 0, exitIndex, segmentOffset);
                } else if (joint == GameCanvas.edgeIndexA[this.lane3]) {
                    distance13 = Actor.packPosition(exitIndex, segmentOffset, GameCanvas.rowHeights[this.lane3] + 10, 0);
                }
                if (joint == GameCanvas.edgeIndexB[b.lane3]) {
                    distance14 = Actor.packPosition(-10, 0, b.exitIndex, b.segmentOffset);
                } else if (joint == GameCanvas.edgeIndexA[b.lane3]) {
                    distance14 = Actor.packPosition(b.exitIndex, b.segmentOffset, GameCanvas.rowHeights[b.lane3] + 10, 0);
                }
                if (GameCanvas.circuitNeighbors[joint][(facing2 + 2) % 4] == this.lane3) {
                    // Positive when this lane lies behind this actor's facing at the node. An
                    // actor still in the margin slots -11 and -12 subtracts its part instead.
                    if (exitIndex != -11 && exitIndex != -12) {
                        distance12 = GameCanvas.abs(distance13) + GameCanvas.abs(distance14);
                    } else {
                        distance12 = GameCanvas.abs(distance14) - GameCanvas.abs(distance13);
                    }
                } else {
                    distance12 = -GameCanvas.abs(distance13) - GameCanvas.abs(distance14);
                }
            } else {
                // Integer.MAX_VALUE when the lanes share no node. Range checks against 6144 or
                // -2048 then fail.
                distance12 = Integer.MAX_VALUE;
            }
        }
        return distance12;
    }


    final void update(int time) {
        // Without a boss, the companion is switched off on every tick.
        if (!GameCanvas.bossActive) {
            active2 = false;
            isJumping = false;
        }
        if (!active2) {
            if (GameCanvas.bossActive && GameCanvas.jumpCharge >= 100) {
                int spawnDelay = GameCanvas.gameState2 != 9 && GameCanvas.gameState2 != 18
                        ? 61440
                        : GameCanvas.entryBlendModes[GameCanvas.levelIndex] * 1000;
                // The shared healthValue collects time until the delay passes. The delay is 61440,
                // or entryBlendModes * 1000 in gameState2 9 and 18.
                if (Actor.healthValue >= spawnDelay) {
                    // A spawn needs the player inside the lane interior. The timer resets whenever
                    // this check passes, even when a solid lane stops the spawn.
                    if (GameCanvas.player.localX > -9 && GameCanvas.player.localX < GameCanvas.rowHeights[GameCanvas.player.lane3] + 10 - 1) {
                        if (!GameCanvas.isSolid(GameCanvas.player.lane3)) {
                            clearTarget();
                            active2 = true;
                            aiTicks = 0;
                            frameIndex = 60;
                            segmentLengths[1] = 100;
                            Actor.isJumping = true;
                            startEndSequence();
                        }
                        Actor.healthValue = 0;
                    }
                } else {
                    Actor.healthValue += time;
                }
            }
        } else {
            Actor gs = GameCanvas.player;
            int targetY = 0;
            Actor.healthValue = 0;
            if (lane3 != GameCanvas.player.lane3) {
                clearTarget();
            }
            // After this check, state is 3 when jumpCharge has dropped, 5 once the cooldown is
            // over, and otherwise unchanged.
            if (getCooldownLeft() > 0 || state == 5 || state == 6 || state == 7) {
                if (GameCanvas.jumpCharge < 100) {
                    Actor.isJumping = false;
                    state = 3;
                }
            } else {
                Actor.isJumping = false;
                state = 5;
            }
            switch (state) {
                case 2:
                    if (cooldown < 0) {
                        // Targets a point 300, or 350 while the cooldown runs, beside the player
                        // on the side this actor is already on.
                        targetY = posY > gs.posY ? gs.posY + 300 : gs.posY - 300;
                    } else {
                        targetY = posY > gs.posY ? gs.posY + 350 : gs.posY - 350;
                        cooldown -= time;
                    }
                    if (penaltyTimer <= 0) {
                        targetY = clampWithinBounds(targetY);
                        // Moves one unit per tick toward the target without overshooting. It holds
                        // still while a penalty runs.
                        if (posY > targetY) {
                            posY--;
                            if (posY < targetY) {
                                posY = targetY;
                            }
                        } else if (posY < targetY) {
                            posY++;
                            if (posY > targetY) {
                                posY = targetY;
                            }
                        }
                    }
                    if (penaltyTimer > 0) {
                        cooldown = GameConstants.FOLLOW_COOLDOWN;
                    }
                    speed = gs.speed;
                    ammo = speed;
                    updatePhysics(time);
                    localX = gs.localX;
                    direction = gs.direction;
                    cachedLane = gs.cachedLane;
                    break;
                case 3:
                    // Brakes each tick. Stopping deactivates the companion.
                    speed -= GameCanvas.toFixedAngle(20);
                    updatePhysics(time);
                    if (speed < 0) {
                        speed = 0;
                        active2 = false;
                    }
                    break;
                case 5:
                    // Falls through on purpose, so the end sequence advances on the same tick it
                    // starts.
                    beginAction(true, true);
                    state = 6;
                case 6:
                    if (advanceEndSequence(time)) {
                        state = 7;
                        Actor.isJumping = false;
                        active2 = false;
                    }
                    updatePhysics(time);
                    break;
                case 7:
                    if (hitDamage == 0) {
                        active2 = false;
                    }
                    break;
                default:
                    break;
            }
            if (state < 4) {
                short halfWidthLeft = segmentLengths[6];
                short halfWidthRight = segmentLengths[6];
                int leftBound = posY - halfWidthLeft;
                int rightBound = halfWidthRight + posY;
                int playerDistance = GameCanvas.player.angleTo(this);
                boolean wasSeen = GameCanvas.player.flagSeen;
                // This local shadows the static player field and reads GameCanvas.player instead.
                Actor player = GameCanvas.player;
                // The player is seen when up to 6144 ahead, inside this actor's ±segmentLengths[6]
                // span, and above the speed threshold. elapsedTime is stamped only on the first
                // sighting.
                if (playerDistance >= 0 && playerDistance <= 6144 && player.posY >= leftBound && player.posY <= rightBound && player.speed > GameCanvas.toFixed(2) * 10 / 36) {
                    player.flagSeen = true;
                    if (!wasSeen) {
                        GameCanvas.elapsedTime = GameCanvas.animTick;
                    }
                }
            }
        }
    }
}
