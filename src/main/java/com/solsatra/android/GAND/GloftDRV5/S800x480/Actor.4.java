package com.solsatra.android.GAND.GloftDRV5.S800x480;

/**
 * Updated and drawn once per frame. Static fields are shared by all instances, and mode 0 takes
 * the player paths.
 */
final class Actor implements GameConstants {
    private static int dropTimer;
    private static int dashCooldown;
    private static int animSpeedOffset;
    private static int effectIndex;
    private static int attackPower;
    private static int effectY;
    static int bonusLives;
    static int effectTicks;
    private static int spawnCounter = 0;
    static Sprite effectSprite = null;

    // Identity and type
    int lane;
    int posLane;
    int state;
    int frameIndex;
    public byte actionState;
    int aiTicks = 0;
    int mode;

    // Visual / rendering
    private int animFrame;
    int screenX;
    int screenY;
    int actorType;
    int displayScale = 1;
    boolean hidden = false;

    // Lifecycle
    boolean isDead;
    boolean active;
    boolean blocked;
    boolean active2;
    boolean facingLeft;
    boolean exitChosen;

    // Effect state
    private int effectId;
    private int effectFrame;
    private int effectType;
    private int pendingPriority;
    private boolean hasEffect;

    // Position
    int lane3;
    int facing2;
    int direction2;
    int localX;
    int currentLane;
    int posY;
    int posContext;
    int direction;
    private int rowOffset;
    int horizDisplay;
    int exitIndex;
    private int lastMappedX;
    int lastTargetTile;
    int facing;
    short[] segmentLengths;

    // Lateral offsets
    int distanceToTarget;
    int distanceA;
    int exitLimitC;
    int limitAngle;
    private int chargeTime;
    private boolean recenterLocked;

    // Movement
    int moveMode;
    int speed;
    int ammo;
    int acceleration;
    int accelRate;
    int mode2;
    int[] frameIndices;
    int[] attackRanges;
    private int cornerRow;
    int fallVelocity;
    private int peakVelocity;
    private int hitDamage;
    private int jumpTimer;

    // Edge checks
    int collisionSide;
    private int edgeOverlap;
    private boolean isGrounded;
    private boolean inFront;

    // Scripted sequence
    private int directionSign;
    private int scriptTime;
    private int hurtTimer;
    private int faceDir;
    private boolean bonusPending;
    private boolean bonusDone;
    private boolean isHeld;
    private boolean isSpecial;
    private boolean boostLock;
    private boolean blockedFlag;
    private boolean flagSeen;

    int penaltyTimer;
    private int lastDirection = 0;

    private void updateEffectTimer(int dt) {
        // hp equals getMeterPercent(). At 50 or less bubbles are emitted: frame 3 above 30, frame
        // 4 at 30 or below.
        int hp = getMeterPercent() * 100 / 100;
        if (hp <= 50) {
            if (jumpTimer > 0) {
                jumpTimer -= dt;
            }
            if (jumpTimer <= 0) {
                int by = fallVelocity + 100;
                int fi;
                if (hp > 30) {
                    fi = 3;
                } else {
                    fi = 4;
                }
                GameCanvas.drawScaledSprite(lane3, localX,
                        (posY - chargeTime) + GameCanvas.randomRange(-20, 21),
                        direction + ((segmentLengths[12] * 3) / 4),
                        by, GameConstants.BUBBLE_FRAME, fi, GameConstants.BUBBLE_FRAME);
                // The delay grows with the meter. range*pct*100/5000 is range*pct/50, so a meter
                // of 0 gives DELAY_MIN and 50 gives DELAY_MAX. Multiplying before dividing keeps
                // small ranges from truncating to zero.
                jumpTimer = GameConstants.DELAY_MIN + ((GameConstants.DELAY_MAX - GameConstants.DELAY_MIN) * getMeterPercent() * 100 / 5000);
            }
        }
    }

    /**
     * effectType receives the lane argument and is passed after effectFrame when the overlay is
     * drawn. Clearing hasEffect lets the overlay draw.
     */
    private void queueAction(int actionId, int lane, int priority) {
        // A queued effect stays unless the new priority number is lower; equal priority does not
        // replace it. effectId -1 means nothing is queued.
        if (effectId != -1 && pendingPriority <= priority) {
            return;
        }
        effectId = actionId;
        effectFrame = 0;
        effectType = lane;
        bonusPending = false;
        pendingPriority = priority;
        hasEffect = false;
    }

    private void updatePhysics(int dt) {
        // Ease the lateral offsets back towards zero
        if (mode != 0 && speed > 0 && ammo != 0 && distanceA != 0 && !recenterLocked) {
            if (distanceA > 0) {
                shiftPosition(-2);
                // An odd value can overshoot zero. The overshoot is taken back out of exitLimitC
                // and the other two are zeroed. With distanceA 1, all three drop by 2, distanceA
                // becomes -1, exitLimitC gets 1 back, and its net change is -1.
                if (distanceA < 0) {
                    exitLimitC -= distanceA;
                    distanceA = 0;
                    limitAngle = 0;
                }
            }
            if (distanceA < 0) {
                shiftPosition(2);
                if (distanceA > 0) {
                    exitLimitC -= distanceA;
                    distanceA = 0;
                    limitAngle = 0;
                }
            }
        }
        // Saves the previous frame's position; the mirrored display values below read it.
        posContext = posY;
        rowOffset = direction;
        currentLane = localX;

        if (moveMode == 1) {
            if (speed > ammo) {
                speed -= GameCanvas.fixedToInt(acceleration * dt);
            }
            if (mode != 0 && speed < 0) {
                speed = 0;
            }
            if (speed < ammo) {
                int accel = accelRate;
                speed += GameCanvas.fixedToInt(GameCanvas.minInt(GameCanvas.maxInt(GameCanvas.fixedMul(dt, accel), 0), 4096) * (ammo - speed));
            }
        } else if (!active || ammo < speed) {
            int accel = accelRate;
            if (ammo >= speed && speed >= 0 && mode != 2 && mode != 3) {
                if (mode2 > 0) {
                    int prevBase = frameIndices[mode2 - 1];
                    int fullRange = ammo - prevBase;
                    int center = prevBase + (fullRange / 2);
                    int gap;
                    if (mode2 == 0) {
                        gap = GameCanvas.toFixed(1);
                    } else {
                        // With frameIndices {100, 200, 300} and mode2 2: segRange = 300 - (200 -
                        // 50) = 150, so gap = 15. With mode2 1 the span is frameIndices[1] -
                        // frameIndices[0].
                        int segRange = frameIndices[mode2] -
                                (mode2 == 1 ? frameIndices[mode2 - 1] :
                                        frameIndices[mode2 - 1] - (frameIndices[mode2 - 1] - frameIndices[mode2 - 2]) / 2);
                        gap = segRange * 10 / 100;
                    }
                    // Within gap of the target, closes in smoothly; further below, it follows the
                    // band curve.
                    if (speed >= ammo - gap) {
                        speed += GameCanvas.fixedToInt(GameCanvas.minInt(GameCanvas.maxInt(GameCanvas.fixedMul(dt, accel), 0), 4096) * (ammo - speed));
                    } else {
                        int range = attackRanges[mode2];
                        // Shorten the range by a quarter on cells with a negative value
                        if (mode == 0 && localX >= 0 && localX < GameCanvas.rowHeights[lane3]) {
                            if (GameCanvas.frameYsOut[GameCanvas.rowOffsets[lane3] + localX] < 0) {
                                // Takes a quarter off the divisor, for example 400 to 300, so
                                // acceleration rises by a third.
                                range -= range >> 2;
                            }
                        }
                        // The player stops accelerating in gameState2 23 once finishFlag is set or
                        // a bonus stage is active.
                        if (mode != 0 || GameCanvas.gameState2 != 23 || (!GameCanvas.finishFlag && GameCanvas.bonusStage == -1)) {
                            // The gain is largest at the band centre and falls off toward either
                            // end. Dividing by range means a smaller range accelerates harder.
                            speed += (fullRange - GameCanvas.fixedAbs(speed - center)) * dt / range;
                        }
                    }
                }
            } else {
                // Default: approach the target speed
                speed += GameCanvas.fixedToInt(GameCanvas.minInt(GameCanvas.maxInt(GameCanvas.fixedMul(dt, accel), 0), 4096) * (ammo - speed));
            }
        }
        // Distance covered this frame
        cornerRow = GameCanvas.fixedMul(speed, dt) / 20;
        // Removes twice a fifth and keeps about 60%: 100 becomes 100 - 40 = 60, and 7 becomes 7 -
        // 2 = 5.
        cornerRow -= (cornerRow / 5) << 1;

        // Lateral move
        if (localX < GameCanvas.rowHeights[lane3] && localX >= 0) {
            if (GameCanvas.activeIndex >= 0) {
                if (fallVelocity == 0) {
                    // With activeIndex >= 0, the cell angle from cellData is ignored. Airborne
                    // actors get half the lateral step.
                    posY += GameCanvas.fixedToInt(cornerRow * GameCanvas.fixedCos(-distanceToTarget));
                } else {
                    posY += GameCanvas.fixedToInt((cornerRow >> 1) * GameCanvas.fixedCos(-distanceToTarget));
                }
            } else if (mode != 0 || penaltyTimer <= 0) {
                if (mode != 0 || fallVelocity != 0 || !GameCanvas.emitterActive && !GameCanvas.dirty2) {
                    if (fallVelocity == 0) {
                        posY += GameCanvas.fixedToInt(cornerRow * GameCanvas.fixedCos(-distanceToTarget + GameCanvas.cellData[GameCanvas.rowOffsets[lane3] + localX]));
                    } else {
                        posY += GameCanvas.fixedToInt((cornerRow >> 1) * GameCanvas.fixedCos(-distanceToTarget + GameCanvas.cellData[GameCanvas.rowOffsets[lane3] + localX]));
                    }
                } else {
                    // When emitterActive or dirty2 is set for the player, the lateral step is
                    // doubled and the cell angle ignored.
                    posY += GameCanvas.fixedToInt(cornerRow * GameCanvas.fixedCos(-distanceToTarget)) << 1;
                }
            }
            // A negative fallVelocity halts along-track travel on the segment; off the segment,
            // travel continues regardless.
            if (fallVelocity >= 0) {
                moveAlongTrack(cornerRow);
            }
        } else {
            // Off the segment
            if (mode != 0 || penaltyTimer <= 0) {
                // Off the segment, an actor facing differently from the player uses the opposite
                // angle sign.
                if (facing2 != GameCanvas.player.facing2 && (localX >= 0 || lane3 == GameCanvas.player.lane3)) {
                    if (fallVelocity == 0) {
                        posY += GameCanvas.fixedToInt(cornerRow * GameCanvas.fixedCos(distanceToTarget));
                    } else {
                        posY += GameCanvas.fixedToInt((cornerRow >> 1) * GameCanvas.fixedCos(distanceToTarget));
                    }
                } else if (mode != 0 || !hidden) {
                    if (fallVelocity == 0) {
                        posY += GameCanvas.fixedToInt(cornerRow * GameCanvas.fixedCos(-distanceToTarget));
                    } else {
                        posY += GameCanvas.fixedToInt((cornerRow >> 1) * GameCanvas.fixedCos(-distanceToTarget));
                    }
                }
            }
            moveAlongTrack(cornerRow);
        }

        isGrounded = false;

        // Vertical motion
        if (fallVelocity <= 0) {
            // Only mode 0 sinks here. Other actors at or below zero keep their height.
            if (GameCanvas.hasGround(lane3, localX) && mode == 0) {
                fallVelocity += GameCanvas.fixedToInt(GameCanvas.fixedToInt(hitDamage) * dt);
                hitDamage -= dt * 2200; // gravity accel
                // Re-issued every frame while below -2000, not only once.
                if (fallVelocity < -2000) {
                    GameCanvas.cursorRow = Timing.slipDelay;
                    GameCanvas.setPending(83, 84);
                }
            }
        } else {
            // Airborne
            fallVelocity += GameCanvas.fixedToInt(GameCanvas.fixedToInt(hitDamage) * dt);
            if (fallVelocity > peakVelocity) {
                peakVelocity = fallVelocity;
            }
            hitDamage -= dt * 2200; // gravity accel
            if (fallVelocity <= 0 && (mode != 0 || !GameCanvas.hasGround(lane3, localX))) {
                isGrounded = true;
                // Bounces only on a hard landing, with hitDamage below -3686400. A blocked, moving
                // actor keeps a quarter, any other a third: -4000000 becomes 1000000 or 1333333.
                // fallVelocity 1 keeps it in the airborne branch next frame.
                if (blocked && speed > 0 && hitDamage < -3686400) {
                    hitDamage = -hitDamage >> 2;
                    fallVelocity = 1;
                } else if (hitDamage < -3686400) {
                    hitDamage = -(hitDamage / 3);
                    fallVelocity = 1;
                } else {
                    hitDamage = 0;
                    fallVelocity = 0;
                }
            }
        }
        // Side boundary check: side 1 = left, 2 = right; overlap 1 = partly out, 2 = fully out
        edgeOverlap = 0;
        collisionSide = 0;
        // facing indexes segmentLengths around 6, so it must stay within -6..6.
        int leftBound = posY - segmentLengths[facing + 6];
        int rightBound = posY + segmentLengths[6 - facing];
        int maxSide = getLeftEdge();
        if (leftBound < maxSide) {
            collisionSide = 1;
            if (rightBound < maxSide) {
                edgeOverlap = 2;
            } else {
                edgeOverlap = 1;
            }
        }
        int minSide = getRightEdge();
        // Tested after the left side, so when both sides are exceeded, side 2 and its overlap win.
        if (rightBound > minSide) {
            collisionSide = 2;
            if (leftBound > minSide) {
                edgeOverlap = 2;
            } else {
                edgeOverlap = 1;
            }
        }

        if (mode == 0) {
            chargeTime = distanceA - GameCanvas.offsetX;
            distanceToTarget = limitAngle - GameCanvas.offsetX;
        } else {
            chargeTime = distanceA;
            distanceToTarget = limitAngle;
        }

        // Display values for the player
        if (mode == 0) {
            GameCanvas.updateCamera2();
            if (facingLeft) {
                horizDisplay = GameCanvas.mirrorAngle(direction);
                exitIndex = GameCanvas.reverseIndex(lane3, localX);
                lastMappedX = GameCanvas.mirrorAngle(rowOffset);
                lastTargetTile = GameCanvas.reverseIndex(lane3, currentLane);
            } else {
                horizDisplay = direction;
                exitIndex = localX;
                lastMappedX = rowOffset;
                lastTargetTile = currentLane;
            }
        }

        // Counter restarts when off target speed, below the top gear, or past its limit
        if (mode == 0 && (GameCanvas.fixedToInt(speed) != GameCanvas.fixedToInt(ammo)
                || mode2 != frameIndices.length - 1
                || (spawnCounter += dt) > GameCanvas.toFixed(3000) / 1000)) {
            spawnCounter = 0;
        }
    }

    /** Shifts the three lateral offsets by delta. */
    private void shiftPosition(int delta) {
        distanceA += delta;
        exitLimitC += delta;
        limitAngle += delta;
    }

    /** Scripted sequence step. Returns true when it is complete. */
    private boolean updateScripted(int dt) {
        // Returns false without acting while directionSign is 0 or less. posY is kept within 300
        // of the edges during the sequence.
        if (directionSign > 0) {
            if (posY > getRightEdge() + 300) {
                posY = getRightEdge() + 300;
            } else if (posY < getLeftEdge() - 300) {
                posY = getLeftEdge() - 300;
            }

            switch (directionSign) {
                case 1:
                    int dist = GameCanvas.player.angleTo(this);
                    new StringBuffer().append("dist ").append(dist).append(" GAME_SEGMENT_LENGTH 2048");
                    // Near the player (-512..1024), runs slightly faster with the player's speed
                    // as target. Beyond 2048 it brakes toward 0. Otherwise it matches the player.
                    if (dist > -512 && dist < 1024) {
                        speed = GameCanvas.player.speed + GameCanvas.toFixed(10) * 10 / 36;
                        ammo = GameCanvas.player.speed;
                    } else if (dist > 2048) {
                        speed = GameCanvas.player.speed - GameCanvas.toFixed(50) * 10 / 36;
                        ammo = 0;
                        acceleration = GameCanvas.toFixed(20) * 10 / 36;
                    } else {
                        speed = GameCanvas.player.speed;
                        ammo = speed;
                    }
                    if (mode != 1 && facingLeft != GameCanvas.player.facingLeft) {
                        syncDirection();
                    }
                    // Cases 2 and 3 apply the opposite shifts. One pass through 1, 2 and 3 leaves
                    // distanceA and limitAngle unchanged and exitLimitC 256*faceDir higher. Case 1
                    // repeats every frame until bonusDone or isHeld is set.
                    exitLimitC += faceDir * -256;
                    distanceA += faceDir * -128;
                    limitAngle += faceDir * -128;
                    startEffect(5, TURN_TIME, true, 2, 2, 0);
                    // bonusDone is checked first and breaks, so isHeld is ignored when both are
                    // set.
                    if (bonusDone) {
                        directionSign = 2;
                        // hurtTimer is a deadline on scriptTime, which counts down by dt each
                        // step. Each stage fires once scriptTime drops below it.
                        hurtTimer = scriptTime - SPIN_TIME;
                        break;
                    }
                    if (isHeld) {
                        directionSign = 5;
                        boostLock = true;
                        hurtTimer = scriptTime - CRASH_TIME;
                    }
                    break;
                case 2:
                    if (scriptTime < hurtTimer) {
                        hurtTimer -= RECOVER_A;
                        directionSign = 3;
                        exitLimitC += faceDir * 256;
                    }
                    break;
                case 3:
                    if (scriptTime < hurtTimer) {
                        hurtTimer -= RECOVER_B;
                        directionSign = 4;
                        exitLimitC += faceDir * 256;
                        distanceA += faceDir * 128;
                        limitAngle += faceDir * 128;
                    }
                    break;
                case 4:
                    if (scriptTime < hurtTimer) {
                        if (isHeld) {
                            hurtTimer -= CRASH_TIME;
                            directionSign = 5;
                            boostLock = true;
                            break;
                        }
                        if (isSpecial) {
                            setEdgeLimit(PIT_TIME);
                            hurtTimer -= PIT_TIME;
                            directionSign = 6;
                            break;
                        }
                        finishRide();
                        return true;
                    }
                    break;
                case 5:
                    if (scriptTime < hurtTimer) {
                        blockedFlag = true;
                        boostLock = false;
                        ammo = 0;
                        acceleration = GameCanvas.toFixed(40) * 10 / 36;
                        if (isSpecial) {
                            hurtTimer -= PIT_TIME;
                            directionSign = 6;
                            setEdgeLimit(PIT_TIME);
                            break;
                        }
                        finishRide();
                        return true;
                    }
                    break;
                case 6:
                    if (scriptTime < hurtTimer) {
                        finishRide();
                        return true;
                    }
                    break;
                default:
                    break;
            }
            // Decremented after the switch, so a stage entered this frame is first tested next
            // frame.
            scriptTime -= dt;
        }
        return false;
    }

    /** Adds to the panel value from elapsed timers and pending flag bits. */
    static void updateScore() {
        long animTick = GameCanvas.animTick;

        // Time-based advances
        if ((GameCanvas.emitterActive || GameCanvas.dirty2) && animTick - GameCanvas.startTime >= 100L) {
            // Adds 3 per 100 ticks, then startTime jumps to now so the remainder is dropped: 150
            // ticks gives 450/100 = 4, not 4.5.
            GameCanvas.panelHeightA += GameCanvas.toFixed((int) ((animTick - GameCanvas.startTime) * 3L / 100L));
            GameCanvas.startTime = animTick;
        }
        if (GameCanvas.mirrored && animTick - GameCanvas.startTime2 >= 66L) {
            GameCanvas.panelHeightA += GameCanvas.toFixed((int) ((animTick - GameCanvas.startTime2) * 3L / 66L));
            GameCanvas.startTime2 = animTick;
        }
        if (GameCanvas.player.flagSeen && animTick - GameCanvas.elapsedTime >= 66L) {
            GameCanvas.panelHeightA += GameCanvas.toFixed((int) (20L * (animTick - GameCanvas.elapsedTime) / 66L));
            GameCanvas.elapsedTime = animTick;
        }

        // Flag-based additions
        if ((GameCanvas.panelHeightB & 8) != 0) {
            GameCanvas.panelHeightA += GameCanvas.toFixed(50);
            GameCanvas.panelHeightB &= ~8;
        }
        if ((GameCanvas.panelHeightB & 16) != 0) {
            GameCanvas.panelHeightA += GameCanvas.toFixed(75);
            GameCanvas.panelHeightB &= ~16;
        }
        if ((GameCanvas.panelHeightB & 32) != 0) {
            GameCanvas.panelHeightA += GameCanvas.toFixed(10);
            GameCanvas.panelHeightB &= ~32;
        }
        if ((GameCanvas.panelHeightB & 64) != 0) {
            GameCanvas.panelHeightA += GameCanvas.toFixed(100);
            GameCanvas.panelHeightB &= ~64;
        }
        // Flag 1 sets the panel to bonusA. Flags 2 and 4 below may still add to it, but the cap at
        // the end brings it back to bonusA.
        if ((GameCanvas.panelHeightB & 1) != 0) {
            GameCanvas.panelHeightA = GameCanvas.player.bonusA;
            GameCanvas.panelHeightB &= ~1;
        }
        if ((GameCanvas.panelHeightB & 2) != 0) {
            GameCanvas.panelHeightA += GameCanvas.toFixed(50);
            GameCanvas.panelHeightB &= ~2;
        }
        if ((GameCanvas.panelHeightB & 4) != 0) {
            GameCanvas.panelHeightA += GameCanvas.toFixed(25);
            GameCanvas.panelHeightB &= ~4;
        }

        // Cap at player.bonusA
        if (GameCanvas.panelHeightA > GameCanvas.player.bonusA) {
            GameCanvas.panelHeightA = GameCanvas.player.bonusA;
        }
    }

    /** Main per-frame state machine; respawns the actor while it is inactive. */
    final void updateState(int dt) {
        if (active2) {
            GameCanvas.placeSprite(this);

            // active is a one-shot trigger: it selects state 3 when blocked, otherwise 2, and is
            // then cleared.
            if (active) {
                if (blocked) {
                    state = 3;
                } else {
                    state = 2;
                }
                active = false;
            }

            advanceTimer(dt);

            switch (state) {
                case 1:
                    // Acts only in cells rowHeights+5 to rowHeights+8, past the end of the
                    // segment.
                    if (localX >= GameCanvas.rowHeights[lane3] + 5
                            && localX <= (GameCanvas.rowHeights[lane3] + 10) - 2) {
                        // With mirrored2 the actor brakes when its facing2 equals the player's or
                        // is opposite to it; without it, when perpendicular. Other facings get a
                        // target of at least MAX_SPEED.
                        if ((GameCanvas.mirrored2
                                && (facing2 == (GameCanvas.player.facing2 % 4)
                                    || facing2 == ((GameCanvas.player.facing2 + 2) % 4)))
                                || (!GameCanvas.mirrored2
                                    && (facing2 == ((GameCanvas.player.facing2 + 1) % 4)
                                        || facing2 == ((GameCanvas.player.facing2 + 3) % 4)))) {
                            speed -= GameConstants.BRAKE_STEP;
                            // Stops outright near zero or on the last cell, rowHeights+8.
                            if (speed <= GameConstants.BRAKE_STEP || localX == (GameCanvas.rowHeights[lane3] + 10) - 2) {
                                speed = 0;
                            }
                            ammo = speed;
                        } else if (ammo < GameConstants.MAX_SPEED) {
                            ammo = GameConstants.MAX_SPEED;
                        }
                        // Keeps posY inside the edges by twice segmentLengths[6].
                        int offs = segmentLengths[6] << 1;
                        if (posY > getRightEdge() - offs) {
                            posY = getRightEdge() - offs;
                        } else if (posY < getLeftEdge() + offs) {
                            posY = offs + getLeftEdge();
                        }
                    }
                    applyMotion();
                    break;

                case 2:
                    if (speed > 0) {
                        // Steer towards a point past the edge away from the player
                        int offset = GameCanvas.player.posY - posY < 0 ? getRightEdge() + 300 : getLeftEdge() - 300;
                        int delta = offset - posY;
                        int clampedDt = dt << 2;
                        // The step scales with the distance to the target and with dt; the dt*4
                        // factor is clamped to 0..4096.
                        int smoothDt = GameCanvas.minInt(GameCanvas.maxInt(clampedDt, 0), 4096);
                        int yDelta = GameCanvas.fixedToInt(delta * smoothDt);
                        int jStep = GameCanvas.fixedToInt(yDelta * dt);
                        posY += jStep;

                        // Lower the target speed
                        if (ammo >= GameConstants.BRAKE_STEP) {
                            ammo -= GameConstants.BRAKE_STEP;
                        } else {
                            ammo = 0;
                        }
                        applyMotion();
                    }
                    break;

                case 3:
                    beginAction(false, false);
                    state = 4;
                    // Fall through to case 4

                case 4:
                    boolean slideDone = updateScripted(dt);
                    if (slideDone) {
                        state = 5;
                    }
                    break;

                case 5:
                    // Deactivates only when hitDamage is exactly 0, which a landing without a
                    // bounce sets.
                    if (hitDamage == 0) {
                        active2 = false;
                    }
                    break;

                default:
                    break;
            }

            // Runs for every active actor after the state step, including the frame in which case
            // 5 deactivates it.
            updatePhysics(dt);

            int angleFromPlayer = GameCanvas.player.angleTo(this);
            // Mode 2 actors are dropped once they are more than 27124 from the player in either
            // direction.
            if (mode == 2 && (angleFromPlayer < -27124 || angleFromPlayer > 27124)) {
                active2 = false;
            }

            if (GameCanvas.bonusObject != null && GameCanvas.bonusObject.active2
                    && (GameCanvas.bonusObject.facingLeft != GameCanvas.player.facingLeft
                        || GameCanvas.bonusObject.lane3 == GameCanvas.player.lane3
                            && GameCanvas.bonusObject.localX >= GameCanvas.player.localX)) {
                collide(GameCanvas.bonusObject, false);
            }

            // Checks enemies only while this actor is between the player's segmentLengths[12] and
            // 26624 from the player.
            if (angleFromPlayer >= GameCanvas.player.segmentLengths[12] && angleFromPlayer <= 26624) {
                for (int i = 0; i < GameCanvas.enemyCount; i++) {
                    if (GameCanvas.cars2[i] != null) {
                        collide(GameCanvas.cars2[i], false);
                    }
                }
            }

            // Flag the player when it is close to this actor and within its width
            if (state < 3) {
                short halfW = segmentLengths[6];
                short halfL = segmentLengths[6];
                int leftBound = posY - halfW;
                int rightBound = halfL + posY;
                int overtakeAngle = GameCanvas.player.angleTo(this);
                boolean playerWasBefore = GameCanvas.player.flagSeen;
                if (overtakeAngle >= 0 && overtakeAngle <= 6144
                        && GameCanvas.player.posY >= leftBound
                        && GameCanvas.player.posY <= rightBound
                        && GameCanvas.player.speed > GameCanvas.toFixed(2) * 10 / 36) {
                    GameCanvas.player.flagSeen = true;
                    // elapsedTime is set only on the first sighting, so updateScore counts from
                    // then. flagSeen is never cleared here.
                    if (!playerWasBefore) {
                        GameCanvas.elapsedTime = GameCanvas.animTick;
                    }
                }
            }
        } else {
            // Inactive: respawn near the player once the timer runs out
            if (GameCanvas.flagJb) {
                GameCanvas.counterJc -= dt;
                if (GameCanvas.counterJc > 0) {
                    return;
                }
                GameCanvas.counterJc = Timing.pauseDelay;
                boolean wasHidden = GameCanvas.isHidden;
                GameCanvas.isHidden = !GameCanvas.isHidden;
                if (!GameCanvas.isSolid(GameCanvas.player.lane3)) {
                    int row = GameCanvas.actionTable[lane][1];
                    try {
                        if (row == 15) {
                            aiTicks = GameCanvas.randomRange(2, GameCanvas.sprites[row].index - 5);
                        } else if (row == 16) {
                            aiTicks = GameCanvas.randomRange(1, GameCanvas.sprites[row].index - 3);
                        } else {
                            aiTicks = GameCanvas.randomRange(0, GameCanvas.sprites[row].index - 3);
                        }
                    } catch (Exception ex) {
                    }
                    lane3 = GameCanvas.player.lane3;
                    if (!wasHidden) {
                        facing2 = GameCanvas.player.facing2;
                    } else {
                        facing2 = (GameCanvas.player.facing2 + 2) % 4;
                    }
                    exitIndex = GameCanvas.player.exitIndex;
                    if (GameCanvas.player.facingLeft) {
                        // Places the actor eight cells from the player, on the side given by
                        // facingLeft.
                        exitIndex -= 8;
                    } else {
                        exitIndex += 8;
                    }
                    horizDisplay = GameCanvas.player.horizDisplay;

                    // Near the end of the player's segment: move to a connected one
                    if (GameCanvas.player.localX >= GameCanvas.rowHeights[GameCanvas.player.lane3] - 10 + 3
                            && GameCanvas.player.localX <= GameCanvas.rowHeights[GameCanvas.player.lane3] + 10 + 1) {
                        // At rowHeights+7 or beyond, this attempt is skipped. The timer has
                        // already been reset.
                        if (GameCanvas.player.localX >= GameCanvas.rowHeights[GameCanvas.player.lane3] + 7) {
                            return;
                        }

                        // Pick a neighbour at random
                        int startDir = GameCanvas.randomRange(0, 4);
                        // Makes up to four tries from a random start, skipping the player's lane,
                        // 255 and blocked exits. Meeting any 255 slot ends the attempt.
                        for (int i = 0; i < 4; i++) {
                            lane3 = GameCanvas.circuitNeighbors[GameCanvas.player.direction2][startDir];
                            if (lane3 != GameCanvas.player.lane3 && lane3 != 255
                                    && !GameCanvas.isExitBlocked(GameCanvas.player.direction2, startDir)) {
                                break;
                            }
                            startDir++;
                            startDir %= 4;
                            if (lane3 == 255) {
                                return;
                            }
                        }
                        // Enters at -5 when the segment's edgeIndexB matches the player's
                        // direction2, otherwise five cells before rowHeights+10. enterDir is
                        // opposite the exit direction.
                        if (GameCanvas.edgeIndexB[lane3] == GameCanvas.player.direction2) {
                            exitIndex = -5;
                        } else {
                            exitIndex = (GameCanvas.rowHeights[lane3] + 10) - 5;
                        }
                        startDir += 2;
                        int enterDir = startDir % 4;
                        setLaneFacing(enterDir);
                    }
                    spawnAt(lane3, exitIndex, horizDisplay, 2, facing2);

                    // segRange must be positive or the division throws. raw equal to segRange
                    // gives MIN_SPEED; segRange 4 with raw 1 gives MAX - (MAX-MIN)/4. wasHidden
                    // swaps in the complementary range and inverts the bits of dirIdx.
                    int segRange = wasHidden ? GameCanvas.segmentDivisor - GameCanvas.bitCount : GameCanvas.bitCount;
                    int dirIdx = wasHidden ? ~GameCanvas.dirIndex : GameCanvas.dirIndex;
                    int rawSpeed = GameCanvas.randomRange(1, segRange + 1);
                    speed = GameConstants.MAX_SPEED - (GameConstants.MAX_SPEED - GameConstants.MIN_SPEED) * rawSpeed / segRange;
                    ammo = speed;
                    displayScale = findBitIndex(dirIdx, rawSpeed, localX);
                    lastDirection = -1;
                    int baseY = GameCanvas.offsetE;
                    // displayScale selects a tile slot counted from offsetE.
                    posY = displayScale * GameCanvas.tileSize + baseY;
                    posContext = posY;
                    state = 1;
                    segmentLengths[1] = 100;
                    active2 = true;
                    frameIndex = 40;
                }
            }
        }
    }

    /** Render actor to screen. */
    final void render() {
        int drawMode = 0;
        switch (mode) {
            case 0:
                if (GameCanvas.flagIz) {
                    int sx = screenX;
                    int sy = screenY;
                    int dy = actorType;
                    // Holds the start time here; after drawing it becomes the elapsed
                    // milliseconds.
                    GameCanvas.dragStartTime = System.currentTimeMillis();
                    if (effectTicks > 0) {
                        drawClippedSprite(GameCanvas.sprites[effectIndex], attackPower, effectY + sx, sy,
                                GameConstants.BE_TIME - effectTicks, GameConstants.BE_TIME);
                    }
                    int drawY = sy + animSpeedOffset;

                    if (blocked) {
                        boolean directDraw = true;
                        int fi = 0;
                        // Above BONUS_HI and at or below BONUS_LO, fixed frames are drawn. In
                        // between, effectSprite is clipped with progress BONUS_HI - penaltyTimer
                        // out of BONUS_HI - BONUS_LO. The sign of posY picks between each pair of
                        // frames.
                        if (penaltyTimer > GameConstants.BONUS_HI) {
                            if (posY < 0) {
                                animFrame = 2;
                                fi = 1;
                            } else {
                                fi = 9;
                                animFrame = 10;
                            }
                        } else if (penaltyTimer > GameConstants.BONUS_LO) {
                            if (posY < 0) {
                                fi = GameCanvas.actionTable[lane][5] == 1 ? 17 : 0;
                                animFrame = 2;
                            } else {
                                fi = GameCanvas.actionTable[lane][5] == 1 ? 18 : 2;
                                animFrame = 10;
                            }
                            directDraw = false;
                        } else {
                            if (posY < 0) {
                                animFrame = 12;
                                fi = 17;
                            } else {
                                fi = 16;
                                animFrame = 13;
                            }
                        }
                        if (directDraw) {
                            if (mode == 0) {
                                drawBody(sx, drawY, fi, 4096);
                            } else if (mode == 3) {
                                drawVehicle(sx, drawY, 4096);
                            } else {
                                int di = 0;
                                if (fi == 17 || fi == 16) di = 2;
                                if (fi == 17 || fi == 9) di |= 1;
                                int row = GameCanvas.actionTable[lane][1];
                                GameCanvas.drawActorSprite(GameCanvas.sprites[row], 5, 4096, sx, drawY, di, aiTicks);
                            }
                        } else {
                            drawClippedSprite(effectSprite, fi, sx, drawY,
                                    GameConstants.BONUS_HI - penaltyTimer, GameConstants.BONUS_HI - GameConstants.BONUS_LO);
                        }
                    } else {
                        int fi = 5 + facing;
                        int nitroFlag = 1;
                        if (GameCanvas.activeIndex < 0
                                && actionState != 3
                                && moveMode != 1
                                && !GameCanvas.emitterActive
                                && !GameCanvas.dirty2) {
                            nitroFlag = 0;
                        }
                        // Trail effects need a speed above 20 whole units and at least one of the
                        // conditions above.
                        nitroFlag = nitroFlag & (GameCanvas.fixedToInt(speed) > 20 ? 1 : 0);
                        if (fallVelocity == 0 && nitroFlag != 0) {
                            drawEffects(8, fi);
                        }
                        drawBody(sx, drawY, fi, dy);
                        if (moveMode == 1 || moveMode == 0) {
                            if (GameCanvas.cursorIndex == 0) {
                                drawEffects(32, fi);
                            }
                        }
                        if (fallVelocity == 0) {
                            int limit;
                            if (localX >= 0 && localX < GameCanvas.rowHeights[lane3]) {
                                limit = 7;
                            } else {
                                limit = 2;
                            }
                            // limit is 7 on the segment and 2 off it. dropTimer and dashCooldown
                            // are static and shared by all actors.
                            if ((dropTimer > limit && (hasDropAhead() || canStepLeft())
                                    || dashCooldown > limit && (hasRiseAhead() || canStepRight())
                                    || (facing <= -3 || facing >= 3)
                                        && (localX <= -7
                                            || localX >= GameCanvas.rowHeights[lane3] + 7
                                            || GameCanvas.activeIndex >= 0
                                            || actionState != 0 && actionState != 0)
                                    || GameCanvas.emitterActive
                                    || GameCanvas.dirty2)
                                    && !GameCanvas.debugMode2) {
                                int pi = GameCanvas.frameDelta;
                                int pc = GameConstants.HOLD_TIME;
                                if (facing != 0 || bonusLives > GameConstants.MAX_HOLD - GameConstants.HOLD_STEP) {
                                    drawMode = 1;
                                }
                                drawBodyFlag(pi, pc, drawMode != 0);
                                // drawMode 1 only reaches drawBodyFlag. It is replaced by 4 here,
                                // so once this branch runs, drawEffects below always gets 4, plus
                                // 2 and 128.
                                drawMode = 4;
                            }
                        }
                        int pd = drawMode;
                        if (moveMode > 2) {
                            pd |= 2;
                        }
                        drawEffects(pd | 128, fi);
                    }

                    // Queued effect overlay
                    int eiX = sx - facing * 17;
                    if (effectId != 15 || fallVelocity <= 50) {
                        if (effectId >= 0 && !hasEffect) {
                            drawClippedSprite(effectSprite, effectId,
                                    eiX, drawY, effectFrame, effectType);
                        }
                    }
                    GameCanvas.dragStartTime = System.currentTimeMillis() - GameCanvas.dragStartTime;
                }
                GameCanvas.drawSlots();
                break;

            case 1:
                drawLabel(screenX, screenY, actorType);
                break;

            case 2:
                drawVehicle(screenX, screenY, actorType);
                break;

            case 3:
                // Temporarily takes mode 1 and cars2[0]'s lane and aiTicks so drawLabel uses them,
                // then restores all three. posLane is overwritten as scratch. cars2[0] must not be
                // null here.
                if (GameCanvas.gameState2 == 9 || GameCanvas.gameState2 == 18) {
                    // Draw as mode 1 with the first car's lane and ticks
                    mode = 1;
                    posLane = lane;
                    int savedAiTicks2 = aiTicks;
                    lane = GameCanvas.cars2[0].lane;
                    aiTicks = GameCanvas.cars2[0].aiTicks;
                    drawLabel(screenX, screenY, actorType);
                    aiTicks = savedAiTicks2;
                    lane = posLane;
                    mode = 3;
                } else {
                    int ax = screenX;
                    int ay = screenY;
                    int ai = actorType;
                    drawVehicle(ax, ay, ai);
                    if (state != 7) {
                        // The bar is scaled so a meter of 60 gives 100: 30 gives 50.
                        drawProgressBar(ax, ay, getMeterPercent() * 100 / 60, ai);
                    }
                }
                break;

            default:
                break;
        }
    }
}
