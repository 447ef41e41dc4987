package com.solsatra.android.GAND.GloftDRV5.S800x480;

/**
 * Static fields, such as the lean thresholds, pushForce and the popup ring, are shared by every
 * Actor.
 */
final class Actor implements GameConstants {
    private static int leanTarget;
    private static int leanSoft;
    private static int segmentIndex;
    private static int leanHard;
    private static int lowGear;
    private static boolean slowMode;
    private static int pushForce;
    static boolean tipShown = false;
    private static int[] frameBonus = new int[5];
    private static int[] frameLimits = new int[5];
    private static int[] currentFrames = new int[5];
    private static int[] currentOffsets = new int[5];
    private static int bufferIndex = 0;
    private static int bufferCount = 0;
    int lane;
    int state;
    int frameIndex;
    int accelRate;
    int acceleration;
    boolean active;
    boolean blocked;
    boolean facingLeft;
    private int airTime;
    private int steerFlag;
    private int steerValue;
    private int steerHeld;
    int moveMode;
    int speed;
    private int chargeTime;
    private int prevDirection;
    int ammo;
    private int animFrame;
    int facing;
    private int auxCounter;
    public byte actionState;
    int localX;
    int currentLane;
    int posY;
    short[] segmentLengths;
    int prevPosY;
    int direction;
    int distanceA;
    int distanceB;
    private int effectId;
    private int effectFrame;
    private int effectType;
    private int pendingPriority;
    private int directionSign;
    private int scriptTime;
    int boundsMax;
    int exitIndex;
    public int[] frameIds;
    int fallVelocity;
    private boolean exitChosen;
    int screenX;
    int screenY;
    int frameTick;
    int penaltyTimer;
    private boolean bonusPending;
    int bonus;
    private boolean boostLock;
    private boolean blockedFlag;
    int lane3;
    int facing2;
    int direction2;
    int counter = 0;
    int scaleStep = 1;
    private int routeStep = 0;
    private int pathLength = 0;
    private int[] historyBuffer = new int[100];
    int mode;

    /**
     * Six particles are emitted from the actor's point, mirrored into the player's frame when the
     * two face different ways. The first four come in pairs with opposite sideways speeds, the
     * fifth has none, and the last is offset by pX from posY with fixed values.
     */
    private void spawnExhaust(int v) {
        int i = lane;
        // In mode 3, during gameState2 9 or 18, the sprite comes from cars2[0]'s lane.
        int source = mode == 3 && (GameCanvas.gameState2 == 9 || GameCanvas.gameState2 == 18) ? GameCanvas.cars2[0].lane : i;
        int spriteIndex = GameCanvas.actionTable[source][1];
        // Exceptions from the sprite lookup or startEffect are dropped, so the particles are still
        // emitted.
        try {
            startEffect(0, v, false, 0, 3, -(GameCanvas.sprites[spriteIndex].getFrameWidth(5) >> 1));
        } catch (Exception e) {
        }
        short s = segmentLengths[12];
        int h = s >> 1;
        // facing + 6 indexes 2 to 10 while facing stays within plus or minus 4.
        short pX = segmentLengths[facing + 6];
        int pZ = GameCanvas.toFixed(3000) / 1000;
        int pW = localX;
        int pH = direction;
        int pA = posY;
        // mirror the position when the player drives the other way
        if (facingLeft != GameCanvas.player.facingLeft) {
            pW = GameCanvas.reverseIndex(lane3, localX);
            pH = GameCanvas.mirrorAngle(direction);
            pA = GameCanvas.negate(posY);
        }
        GameCanvas.pushAnimatedParticle(lane3, pW, pA, pH + h, fallVelocity + 150,
                GameCanvas.toFixed(GameCanvas.randomRange(35, 55)) * 10 / 36, speed,
                GameCanvas.toFixed(GameCanvas.randomRange(35, 55)) * 10 / 36, pZ,
                GameCanvas.randomRange(1, 4), GameCanvas.toFixed(600) / 1000,
                GameCanvas.toFixed(GameCanvas.randomRange(35, 55)) * 10 / 36, 2, false);
        GameCanvas.pushAnimatedParticle(lane3, pW, pA, pH + h, fallVelocity + 150,
                -(GameCanvas.toFixed(GameCanvas.randomRange(35, 55)) * 10 / 36), speed,
                GameCanvas.toFixed(GameCanvas.randomRange(35, 55)) * 10 / 36, pZ,
                GameCanvas.randomRange(1, 4), GameCanvas.toFixed(600) / 1000,
                GameCanvas.toFixed(GameCanvas.randomRange(35, 55)) * 10 / 36, 2, false);
        GameCanvas.pushAnimatedParticle(lane3, pW, pA, pH + h, fallVelocity + 150,
                GameCanvas.toFixed(GameCanvas.randomRange(20, 30)) * 10 / 36,
                speed - GameCanvas.toFixed(GameCanvas.randomRange(20, 30)) * 10 / 36,
                GameCanvas.toFixed(GameCanvas.randomRange(35, 55)) * 10 / 36, pZ,
                GameCanvas.randomRange(1, 4), GameCanvas.toFixed(600) / 1000,
                GameCanvas.toFixed(GameCanvas.randomRange(35, 55)) * 10 / 36, 2, false);
        GameCanvas.pushAnimatedParticle(lane3, pW, pA, pH + h, fallVelocity + 150,
                -(GameCanvas.toFixed(GameCanvas.randomRange(20, 30)) * 10 / 36),
                speed - GameCanvas.toFixed(GameCanvas.randomRange(20, 30)) * 10 / 36,
                GameCanvas.toFixed(GameCanvas.randomRange(35, 55)) * 10 / 36, pZ,
                GameCanvas.randomRange(1, 4), GameCanvas.toFixed(600) / 1000,
                GameCanvas.toFixed(GameCanvas.randomRange(35, 55)) * 10 / 36, 2, false);
        GameCanvas.pushAnimatedParticle(lane3, pW, pA, pH + h, fallVelocity + 150, 0,
                speed - GameCanvas.toFixed(GameCanvas.randomRange(35, 55)) * 10 / 36,
                GameCanvas.toFixed(GameCanvas.randomRange(35, 55)) * 10 / 36, pZ,
                GameCanvas.randomRange(1, 4), GameCanvas.toFixed(600) / 1000,
                GameCanvas.toFixed(GameCanvas.randomRange(35, 55)) * 10 / 36, 2, false);
        GameCanvas.pushAnimatedParticle(lane3, pW, pA - pX, pH + s, fallVelocity + 50,
                -(GameCanvas.toFixed(10) * 10 / 36), speed, GameCanvas.toFixed(75) * 10 / 36,
                GameCanvas.toFixed(4000) / 1000, 4, GameCanvas.toFixed(400) / 1000,
                GameCanvas.toFixed(100) * 10 / 36, 1, true);
    }

    /**
     * With extraOption on and neither accelerate key (4 or 12) held, a negative lastScore also
     * counts as braking. A lastScore of zero leaves only keys 3 and 10.
     */
    private static boolean isBrakeRequested() {
        boolean b = GameCanvas.isHeld(3) || GameCanvas.isHeld(10);
        return GameCanvas.extraOption && !GameCanvas.isHeld(4) && !GameCanvas.isHeld(12) && GameCanvas.lastScore < 0 ? true : b;
    }

    /**
     * newFacing is taken as is when it is one of the segment's two exits. When the exits sum to an
     * even number, any other heading is ignored. Otherwise, a heading opposite one exit becomes
     * the other exit.
     */
    private void setDirection(int newFacing) {
        int exitA = getExitIndex(GameCanvas.edgeIndexA[lane3], lane3);
        int exitB = getExitIndex(GameCanvas.edgeIndexB[lane3], lane3);
        if (newFacing == exitA) {
            facing2 = newFacing;
        } else if (newFacing == exitB) {
            facing2 = newFacing;
        } else if ((exitB + exitA) % 2 == 0) {
            return;
        }
        if ((newFacing + 2) % 4 == exitA) {
            facing2 = exitB;
        } else if ((newFacing + 2) % 4 == exitB) {
            facing2 = exitA;
        }
        // Headings 0 and 3 count as facing left, and facing left follows the B edge.
        if (facing2 != 0 && facing2 != 3) {
            facingLeft = false;
        } else {
            facingLeft = true;
        }
        if (facingLeft) {
            direction2 = GameCanvas.edgeIndexB[lane3];
        } else {
            direction2 = GameCanvas.edgeIndexA[lane3];
        }
        if (mode == 0) {
            GameCanvas.circuitId = direction2;
        }
        setTargetAngle(facing2);
        distanceA = 0;
        boundsMax = 0;
    }

    private void advanceEffectTimer(int v) {
        if ( effectId >= 0 ) {
            effectFrame += v;
            // An effect runs while effectFrame is at most effectType and ends only once it passes
            // it.
            if ( effectFrame <= effectType ) return;
            // looping effects wrap around, others end here
            if ( bonusPending ) {
                // The overshoot is kept: effectType 10, effectFrame 8 and v 5 give 3, not 0.
                effectFrame -= effectType;
                return;
            }
            // A finished effect is cleared before advanceMenu(7) is called.
            resetEffect();
            GameCanvas.advanceMenu( 7 );
        }
    }

    /**
     * This mirrors isBrakeRequested: a positive lastScore counts when keys 3 and 10 are up.
     * lastScore can never trigger both at once.
     */
    private static boolean isAccelRequested() {
        boolean b = GameCanvas.isHeld(4) || GameCanvas.isHeld(12);
        return GameCanvas.extraOption && !GameCanvas.isHeld(3) && !GameCanvas.isHeld(10) && GameCanvas.lastScore > 0 ? true : b;
    }

    private void resetEffect() {
        effectId = -1;
        effectFrame = 0;
        pendingPriority = 100;
    }

    private void updateSegmentEntry() {
        // From rowHeights + 6 on, a scripted exit that differs from facing2 switches to moveMode 1
        // with a fixed ammo value. This is skipped in gameState2 16 or once an exit is chosen.
        if (localX >= GameCanvas.rowHeights[lane3] + 10 - 4 && frameIds[routeStep] < 5 && frameIds[routeStep] != facing2
                && !exitChosen && GameCanvas.gameState2 != 16) {
            moveMode = 1;
            ammo = GameCanvas.toFixed(130) * 10 / 36;
            bonus = 0;
        }
        // The exit is chosen in the window from rowHeights + 7 to rowHeights + 10 inclusive.
        if (localX >= GameCanvas.rowHeights[lane3] + 10 - 3 && localX <= GameCanvas.rowHeights[lane3] + 10) {
            // choose the exit once when reaching the end of the segment
            if (!exitChosen) {
                // frameIds entries below 5 are scripted exits read in turn. An entry of 4 wraps to
                // the first entry, so routeStep ends at 1.
                if (frameIds[routeStep] < 5) {
                    airTime = frameIds[routeStep];
                    if (airTime == 4) {
                        routeStep = 0;
                        airTime = frameIds[routeStep];
                    }
                    routeStep++;
                } else {
                    // Otherwise a free exit is searched for. On -1 the actor turns round and the
                    // rest of this update is skipped.
                    airTime = findFreeExit(direction2, lane3);
                    if (airTime == -1) {
                        reverseDirection();
                        return;
                    }
                }
                // This is posY / tileSize + 1; for example, posY 20 with tileSize 16 gives 2.
                segmentIndex = (posY + GameCanvas.tileSize) / GameCanvas.tileSize;
                exitChosen = true;
            }
            // While the chosen exit lies to one side, chargeTime is driven toward -512 or +512 and
            // held there once reached.
            if (isPreviousExit(facing2, airTime)) {
                if (chargeTime > -512) {
                    advanceDrift(-512, 8192);
                } else {
                    chargeTime = -512;
                }
            } else if (isNextExit(facing2, airTime)) {
                if (chargeTime < 512) {
                    advanceDrift(512, 8192);
                } else {
                    chargeTime = 512;
                }
            }
        } else if (localX < 0) {
            // Just past the start of a segment, a distanceA beyond 16 either way is steered back
            // toward zero. Within 16 it is moved into distanceB and cleared, switching to moveMode
            // 2.
            if (distanceA < 0) {
                if (distanceA < -16) {
                    advanceDrift(512, 6144);
                } else {
                    distanceB -= distanceA;
                    distanceA = 0;
                    boundsMax = 0;
                    moveMode = 2;
                }
            }
            if (distanceA > 0) {
                if (distanceA > 16) {
                    advanceDrift(-512, 6144);
                } else {
                    distanceB -= distanceA;
                    distanceA = 0;
                    boundsMax = 0;
                    moveMode = 2;
                }
            }
            // Clearing exitChosen lets the next segment end pick a new exit.
            exitChosen = false;
        }
    }

    private boolean isAtHome() {
        return GameCanvas.activeMode == lane3 && exitIndex == GameCanvas.cameraShiftY;
    }

    /**
     * This runs only when the level has a positive bonusTimes entry, bestTime is not positive and
     * gameState2 is not 18. It returns true whenever those hold, whichever branch ran. goalValue
     * 1, 2 or 3 follows the first met of entryStatTable rows 0, 1 and 2; 4 is set when none
     * applies.
     */
    private static boolean updateGoals() {
        boolean result = false;
        if (GameCanvas.bonusTimes[GameCanvas.levelIndex] > 0 && GameCanvas.bestTime <= 0L && GameCanvas.gameState2 != 18) {
            if (GameCanvas.gameState2 == 2) {
                // shotCount ranks lower-is-better against table values times 1000, so a table
                // value of 45 means below 45000. Rows 0 and 1 use a strict test and row 2 allows
                // equality.
                if (GameCanvas.cellTypes[GameCanvas.currentLevel2] == 0 && GameCanvas.debugMode2
                        && GameCanvas.shotCount <= GameCanvas.entryStatTable[2][GameCanvas.levelIndex] * 1000) {
                    GameCanvas.goalValue = 3;
                    if (GameCanvas.shotCount < GameCanvas.entryStatTable[0][GameCanvas.levelIndex] * 1000) {
                        GameCanvas.goalValue = 1;
                    } else if (GameCanvas.shotCount < GameCanvas.entryStatTable[1][GameCanvas.levelIndex] * 1000) {
                        GameCanvas.goalValue = 2;
                    }
                    GameCanvas.finishFlag = false;
                    GameCanvas.debugMode2 = true;
                    GameCanvas.goalIcon = GameCanvas.goalValue;
                } else if (GameCanvas.shotCount > GameCanvas.bonusTimes[GameCanvas.levelIndex] * 1000) {
                    GameCanvas.finishFlag = true;
                    GameCanvas.debugMode2 = true;
                    GameCanvas.goalValue = 4;
                    GameCanvas.goalIcon = 4;
                    GameCanvas.isMuted = true;
                }
            } else if (GameCanvas.gameState2 == 4 && GameCanvas.collectedCount >= GameCanvas.entryStatTable[2][GameCanvas.levelIndex]) {
                // collectedCount here, and elapsedB below, rank higher-is-better using >=.
                GameCanvas.goalValue = 3;
                if (GameCanvas.collectedCount >= GameCanvas.entryStatTable[0][GameCanvas.levelIndex]) {
                    GameCanvas.goalValue = 1;
                } else if (GameCanvas.collectedCount >= GameCanvas.entryStatTable[1][GameCanvas.levelIndex]) {
                    GameCanvas.goalValue = 2;
                }
                GameCanvas.finishFlag = false;
                GameCanvas.debugMode2 = true;
                GameCanvas.goalIcon = GameCanvas.goalValue;
            } else if (GameCanvas.gameState2 == 5 && GameCanvas.elapsedB >= GameCanvas.entryStatTable[2][GameCanvas.levelIndex]) {
                GameCanvas.goalValue = 3;
                if (GameCanvas.elapsedB >= GameCanvas.entryStatTable[0][GameCanvas.levelIndex]) {
                    GameCanvas.goalValue = 1;
                } else if (GameCanvas.elapsedB >= GameCanvas.entryStatTable[1][GameCanvas.levelIndex]) {
                    GameCanvas.goalValue = 2;
                }
                GameCanvas.finishFlag = false;
                GameCanvas.debugMode2 = true;
                GameCanvas.goalIcon = GameCanvas.goalValue;
            } else if (GameCanvas.gameState2 == 19) {
                GameCanvas.finishFlag = true;
                GameCanvas.debugMode2 = true;
                GameCanvas.goalIcon = GameCanvas.goalValue;
                GameCanvas.isMuted = true;
            } else if (GameCanvas.gameState2 == 20) {
                if (GameCanvas.bestScore >= GameCanvas.entrySoundFlags[GameCanvas.levelIndex]) {
                    GameCanvas.finishFlag = false;
                    GameCanvas.debugMode2 = true;
                    GameCanvas.goalValue = 1;
                    GameCanvas.goalIcon = 1;
                }
            } else {
                // goalIcon takes the old goalValue before it is overwritten with 4.
                GameCanvas.goalIcon = GameCanvas.goalValue;
                GameCanvas.goalValue = 4;
            }
            result = true;
        }
        return result;
    }

    /**
     * When finishFlag is already set this returns true at once. Otherwise it returns false only
     * when the final goalValue is within actorTypes for the level, or in gameState2 18 while
     * cars2[0].state is 2. Every early exit returns true.
     */
    private static boolean checkFinish() {
        boolean result = true;
        if (!GameCanvas.finishFlag) {
            if (GameCanvas.gameState2 == 4) {
                if (GameCanvas.collectedCount < GameCanvas.entryStatTable[2][GameCanvas.levelIndex]) {
                    GameCanvas.goalIcon = 4;
                    GameCanvas.goalValue = 4;
                    return result;
                }
                GameCanvas.goalValue = 3;
                if (GameCanvas.collectedCount >= GameCanvas.entryStatTable[0][GameCanvas.levelIndex]) {
                    GameCanvas.goalValue = 1;
                } else if (GameCanvas.collectedCount >= GameCanvas.entryStatTable[1][GameCanvas.levelIndex]) {
                    GameCanvas.goalValue = 2;
                }
                GameCanvas.goalIcon = GameCanvas.goalValue;
            } else if (GameCanvas.gameState2 == 5) {
                // In state 5, falling short of row 2 ends the run at once with the current
                // goalValue.
                if (GameCanvas.elapsedB < GameCanvas.entryStatTable[2][GameCanvas.levelIndex]) {
                    GameCanvas.goalIcon = GameCanvas.goalValue;
                    GameCanvas.debugMode2 = true;
                    GameCanvas.finishFlag = true;
                    return result;
                }
            } else if (GameCanvas.gameState2 == 2 && GameCanvas.bonusTimes[GameCanvas.levelIndex] > 0) {
                if (GameCanvas.cellTypes[GameCanvas.currentLevel2] == 0 && GameCanvas.debugMode2
                        && GameCanvas.shotCount <= GameCanvas.entryStatTable[2][GameCanvas.levelIndex] * 1000) {
                    GameCanvas.goalValue = 3;
                    if (GameCanvas.shotCount < GameCanvas.entryStatTable[0][GameCanvas.levelIndex] * 1000) {
                        GameCanvas.goalValue = 1;
                    } else if (GameCanvas.shotCount < GameCanvas.entryStatTable[1][GameCanvas.levelIndex] * 1000) {
                        GameCanvas.goalValue = 2;
                    }
                    GameCanvas.finishFlag = false;
                    GameCanvas.goalIcon = GameCanvas.goalValue;
                } else if (GameCanvas.shotCount > GameCanvas.bonusTimes[GameCanvas.levelIndex] * 1000) {
                    GameCanvas.finishFlag = true;
                    GameCanvas.debugMode2 = true;
                    GameCanvas.goalValue = 4;
                    GameCanvas.goalIcon = 4;
                    GameCanvas.isMuted = true;
                    return result;
                }
            } else {
                if (GameCanvas.gameState2 == 18) {
                    if (GameCanvas.cars2[0].state != 2) {
                        GameCanvas.goalIcon = GameCanvas.goalValue;
                        GameCanvas.goalValue = 4;
                        return result;
                    }
                    return false;
                }
                if (GameCanvas.gameState2 == 7) {
                    if (GameCanvas.timeLong >= Timing.mediumDelay) {
                        GameCanvas.finishFlag = true;
                        GameCanvas.debugMode2 = true;
                        GameCanvas.goalIcon = GameCanvas.goalValue;
                        GameCanvas.goalValue = 4;
                        return result;
                    }
                } else if (GameCanvas.gameState2 == 16) {
                    if (GameCanvas.timeLong >= Timing.longDelay) {
                        GameCanvas.finishFlag = true;
                        GameCanvas.debugMode2 = true;
                        GameCanvas.goalIcon = GameCanvas.goalValue;
                        GameCanvas.goalValue = 4;
                        return result;
                    }
                } else if (GameCanvas.gameState2 == 17) {
                    if (GameCanvas.shotCount > GameCanvas.bonusTimes[GameCanvas.levelIndex] * 1000) {
                        GameCanvas.finishFlag = true;
                        GameCanvas.debugMode2 = true;
                        GameCanvas.goalValue = 4;
                        GameCanvas.goalIcon = 4;
                        GameCanvas.isMuted = true;
                        return result;
                    }
                    if (GameCanvas.jumpCharge == 100) {
                        GameCanvas.finishFlag = true;
                        GameCanvas.debugMode2 = true;
                        GameCanvas.goalValue = 4;
                        GameCanvas.goalIcon = 4;
                        return result;
                    }
                } else if (GameCanvas.gameState2 == 6) {
                    // A dcCount of zero returns here even when the table value is zero.
                    if (GameCanvas.dcCount < GameCanvas.entrySoundFlags[GameCanvas.levelIndex] || GameCanvas.dcCount == 0) {
                        return result;
                    }
                } else if (GameCanvas.gameState2 == 20) {
                    if (GameCanvas.bestScore < GameCanvas.entrySoundFlags[GameCanvas.levelIndex] || !GameCanvas.debugMode2) {
                        return result;
                    }
                    GameCanvas.finishFlag = false;
                } else if (GameCanvas.gameState2 == 21) {
                    return result;
                }
            }
            // A goalValue above the level's actorTypes value is moved to the icon and replaced by
            // 4.
            if (GameCanvas.goalValue > GameCanvas.actorTypes[GameCanvas.levelIndex]) {
                GameCanvas.goalIcon = GameCanvas.goalValue;
                GameCanvas.goalValue = 4;
            } else {
                result = false;
            }
        }
        return result;
    }

    private void drawOnTrack(int x, int y, int frame, int scale) {
        // The body sprite and palette come from the player's lane and aiTicks, not this actor's.
        int spriteIndex = GameCanvas.actionTable[GameCanvas.player.lane][1];
        Sprite spr = GameCanvas.sprites[spriteIndex];
        if (!GameCanvas.isHidden(lane3, localX)) {
            int shadowX = screenX;
            int shadowY = frameTick + Layout.spacing;
            // The shadow is drawn only in mode 0, while the point is not hidden and getFlashTimer
            // is below 127. A blocked actor uses animFrame instead of the lean frame facing + 6.
            if (mode == 0 && GameCanvas.getFlashTimer() < 127) {
                int shadowFrame = facing + 6;
                int drawnFrame = blocked ? animFrame : shadowFrame;
                GameCanvas.sprites[10].drawFrame(GameCanvas.graphics, drawnFrame, shadowX, shadowY, 0);
            }
        }
        spr.setPalette(GameCanvas.player.aiTicks);
        if (GameCanvas.gameState == 72) {
            frame = 5;
        }
        // Scales below 4096 are drawn scaled. At 4096 and above the frame is drawn unscaled, so it
        // is never enlarged.
        if (scale < 4096) {
            spr.drawFrameScaled(GameCanvas.graphics, frame, x, y + Layout.spacing, 0, GameCanvas.fixedToInt(scale * 100));
        } else {
            spr.drawFrame(GameCanvas.graphics, frame, x, y + Layout.spacing, 0);
        }
        if (GameCanvas.gameState == 84 && GameCanvas.activeIndex == -1) {
            if (GameCanvas.hintVisible && GameCanvas.cameraZ2 <= 0) {
                GameCanvas.renderer.beginBlend(5, 5, 5, 2);
                GameCanvas.renderer.drawFramePair(GameCanvas.graphics, GameCanvas.sprites[40], 28, 29, 200, Layout.biasN + 460, 0, 48, 0, true);
                GameCanvas.renderer.endBlend();
            }
            if (GameCanvas.cameraZ2 <= 0 && GameCanvas.currentMenu == null) {
                GameCanvas.renderer.beginBlend(15, 0, 0, 0);
                GameCanvas.renderer.drawFramePair(GameCanvas.graphics, GameCanvas.sprites[40], 30, 31, 50, Layout.biasO + 450, 2, -2, 2, true);
                GameCanvas.renderer.endBlend();
            }
        }
        if (GameCanvas.cameraY4 < 4000) {
            // The anchor is taken from this frame's position only while cameraY4 is zero, then
            // kept.
            if (GameCanvas.cameraY4 == 0) {
                GameCanvas.mapOffsetX2 = x - 20;
                GameCanvas.mapOffsetY = y - 40;
            }
            GameCanvas.drawHud2();
        }
        if (GameCanvas.idleTimeoutLimit < 4000) {
            // The same applies here: the pair is set only while playerX is zero.
            if (GameCanvas.playerX == 0) {
                GameCanvas.spawnY = x - 20;
                GameCanvas.playerX = y - 40;
            }
            GameCanvas.drawGainText();
        }
    }

    /**
     * Popups use a five-slot ring held in static arrays shared by every Actor. Each slot counts
     * down by elapsed. While spawn is true, bufferIndex counts down to the next popup, and slots
     * are reused in turn, so a sixth popup replaces the oldest.
     */
    private void updatePopups(int elapsed, int duration, boolean spawn) {
        for (int i = 0; i < 5; i++) {
            if (frameBonus[i] > 0) {
                frameBonus[i] -= elapsed;
            }
        }
        if (spawn) {
            if (bufferIndex > 0) {
                bufferIndex -= elapsed;
            }
            if (bufferIndex <= 0) {
                frameBonus[bufferCount] = duration;
                frameLimits[bufferCount] = duration;
                bufferIndex = GameConstants.POPUP_INTERVAL;
                currentFrames[bufferCount] = screenX + GameCanvas.randomRange(-1, 2);
                currentOffsets[bufferCount] = screenY;
                bufferCount = (bufferCount + 1) % 5;
            }
        }
    }

    // Fills the actor's path with the cheapest chain of segments leading to the target's segment.
    private static void buildRoute(Actor actor, Actor target) {
        // A target segment of 255 or below zero leaves the path and pathLength untouched.
        if (target.lane3 != 255 && target.lane3 >= 0) {
            int fromLane = actor.lane3;
            int exit = actor.exitIndex;
            int length = GameCanvas.rowHeights[fromLane] + 20;
            int toLane = target.lane3;
            int targetExit = target.exitIndex;
            int targetLength = GameCanvas.rowHeights[toLane] + 20;
            if (fromLane == toLane) {
                // On the same segment, the position is flipped when facing left so it is measured
                // from the same end as targetExit. For example, rowHeights 40 and exit 5 give 34.
                if ((actor.facingLeft ? GameCanvas.rowHeights[fromLane] - 1 - exit : exit) < targetExit) {
                    actor.historyBuffer[0] = getExitIndex(GameCanvas.edgeIndexB[fromLane], fromLane);
                } else {
                    actor.historyBuffer[0] = getExitIndex(GameCanvas.edgeIndexA[fromLane], fromLane);
                }
                actor.historyBuffer[1] = fromLane;
                actor.historyBuffer[2] = actor.historyBuffer[0];
                actor.pathLength = 3;
            } else {
                byte edgeB = GameCanvas.edgeIndexB[fromLane];
                byte edgeA = GameCanvas.edgeIndexA[fromLane];
                byte targetEdgeB = GameCanvas.edgeIndexB[toLane];
                byte targetEdgeA = GameCanvas.edgeIndexA[toLane];
                // Start exits are turned by two of four, so 3 becomes 1 and 2 becomes 0.
                int startB = (getExitIndex(edgeB, fromLane) + 2) % 4;
                int startA = (getExitIndex(edgeA, fromLane) + 2) % 4;
                int endB = getExitIndex(targetEdgeB, toLane);
                int endA = getExitIndex(targetEdgeA, toLane);
                int[] routeBB = GameCanvas.getEdgeSet(edgeB, targetEdgeB);
                int[] routeBA = GameCanvas.getEdgeSet(edgeB, targetEdgeA);
                int[] routeAB = GameCanvas.getEdgeSet(edgeA, targetEdgeB);
                int[] routeAA = GameCanvas.getEdgeSet(edgeA, targetEdgeA);
                // Costs add the distance to the chosen end of each segment to the weights of the
                // segments between. With rowHeights 50 and exit 5, the B side costs 15 and the A
                // side costs restA = 69 - 15 = 54; together they make the padded length 69.
                exit += 10;
                length--;
                int restA = length - exit;
                // The target segment is costed the same way: targetExit + 10 toward its B edge,
                // and the rest of its padded length toward its A edge.
                int targetFromB = targetExit + 10;
                int targetFromA = targetLength - 1 - targetFromB;
                int costBB = GameCanvas.sumItemWeights(routeBB) + exit + targetFromB;
                int costBA = exit + GameCanvas.sumItemWeights(routeBA) + targetFromA;
                int costAB = targetFromB + (GameCanvas.sumItemWeights(routeAB) + restA);
                int costAA = GameCanvas.sumItemWeights(routeAA) + restA + targetFromA;
                // reversed means the edge list from getEdgeSet is walked from its end. That
                // happens when the starting edge index is greater than the target's.
                int reversed = edgeB > targetEdgeB ? 1 : 0;
                // After the first test, routeBA, costBA and bestEnd hold the cheaper of BB and BA.
                // A tie keeps BB because the test is strict.
                int bestEnd;
                // keep the cheapest of the four combinations
                if (costBB > costBA) {
                    reversed = edgeB > targetEdgeA ? 1 : 0;
                    bestEnd = endA;
                } else {
                    routeBA = routeBB;
                    costBA = costBB;
                    bestEnd = endB;
                }
                // Each step folds the winner so far into the next slot. At the end, startA, endA,
                // routeAA and reversed describe the single cheapest route, and earlier candidates
                // win ties.
                if (costBA > costAB) {
                    reversed = edgeA > targetEdgeB ? 1 : 0;
                    startB = startA;
                } else {
                    endB = bestEnd;
                    routeAB = routeBA;
                    costAB = costBA;
                }
                if (costAB > costAA) {
                    reversed = edgeA > targetEdgeA ? 1 : 0;
                } else {
                    endA = endB;
                    startA = startB;
                    routeAA = routeAB;
                }
                // The path is laid out as exit, start segment, segments between, target segment,
                // exit. pathLength counts every entry.
                actor.historyBuffer[0] = startA;
                actor.historyBuffer[1] = fromLane;
                int count = 2;
                // An entry equal to the one just written is skipped, so no segment is listed twice
                // in a row. The 100-entry buffer fits up to 96 route entries besides the four
                // fixed slots.
                if (routeAA != null) {
                    if (reversed != 0) {
                        for (int j = routeAA.length - 1; j >= 0; j--) {
                            if (actor.historyBuffer[count - 1] != routeAA[j]) {
                                actor.historyBuffer[count++] = routeAA[j];
                            }
                        }
                    } else {
                        for (int j = 0; j < routeAA.length; j++) {
                            if (actor.historyBuffer[count - 1] != routeAA[j]) {
                                actor.historyBuffer[count++] = routeAA[j];
                            }
                        }
                    }
                }
                actor.historyBuffer[count++] = toLane;
                actor.historyBuffer[count] = endA;
                actor.pathLength = count + 1;
            }
        }
    }

    private void resetMovement() {
        directionSign = 0;
        scriptTime = -1;
        // cornerFlag and cameraLocked are cleared only while isEnded is false.
        if ( GameCanvas.cornerFlag && !GameCanvas.isEnded ) {
            GameCanvas.cornerFlag = false;
            GameCanvas.cameraLocked = false;
        }
        speed = 0;
        ammo = 0;
        acceleration = GameCanvas.toFixed( 40 ) * 10 / 36;
        resetEffect();
    }

    private void copyFromPlayer() {
        // This copies only when the player's localX lies between -8 and rowHeights + 8 inclusive.
        if (GameCanvas.player.localX > -9 && GameCanvas.player.localX < GameCanvas.rowHeights[GameCanvas.player.lane3] + 10 - 1) {
            lane3 = GameCanvas.player.lane3;
            facing2 = GameCanvas.player.facing2;
            direction2 = facing2 != 0 && facing2 != 3 ? GameCanvas.edgeIndexA[lane3] : GameCanvas.edgeIndexB[lane3];
            direction = GameCanvas.player.direction;
            prevDirection = direction;
            posY = 0;
            prevPosY = posY;
            speed = GameCanvas.player.speed;
            ammo = speed;
            int newLane = lane3;
            int newFacing = facing2;
            auxCounter = 0;
            fallVelocity = 0;
            active = false;
            penaltyTimer = 0;
            blocked = false;
            boostLock = false;
            blockedFlag = false;
            exitChosen = false;
            // setDirection sets facingLeft, so direction2 is recomputed from it afterwards.
            setDirection(newFacing);
            acceleration = GameCanvas.toFixed(45);
            accelRate = SoundEffects.scaleUp(90);
            direction2 = facingLeft ? GameCanvas.edgeIndexB[newLane] : GameCanvas.edgeIndexA[newLane];
            localX = GameCanvas.player.localX;
            // The position is shifted by -1500 along the track from the player's point, and
            // currentLane then records the shifted localX.
            moveAlongTrack(-1500);
            currentLane = localX;
            state = 2;
        }
    }

    private void updateSteering() {
        int impulse = 0;
        if (GameCanvas.debugMode2) {
            // With debugMode2 on, the lean is forced to -4 unless finishFlag is set and
            // toDistance(speed) is below 10. The sound plays only once while tipShown stays true.
            if (!GameCanvas.finishFlag || GameCanvas.toDistance(speed) >= 10) {
                if (!tipShown) {
                    tipShown = true;
                    SoundEffects.playEffect(18, 1, 1);
                }
                facing = -4;
            }
        } else {
            if (actionState > 0 && actionState < 7) {
                // actionState 1 to 3 is used as the lean itself; 4 gives 2, 5 gives 1 and 6 gives
                // 0.
                impulse = actionState > 3 ? 6 - actionState : actionState;
            } else {
                if (steerFlag != 0) {
                    if (steerHeld != 0) {
                        impulse = steerValue;
                    }
                    impulse = -impulse * 1;
                }
                // pushForce is static, so this sign flip is stored and seen by every actor.
                if (speed < 0) {
                    pushForce = -pushForce;
                }
                // A push past leanHard shifts the lean by two, past leanSoft by one. A negative
                // push leans positive.
                if (pushForce <= -leanHard) {
                    impulse += 2;
                } else if (pushForce <= -leanSoft) {
                    impulse++;
                } else if (pushForce >= leanHard) {
                    impulse -= 2;
                } else if (pushForce >= leanSoft) {
                    impulse--;
                }
                // move at most one step away from the current lean
                if (impulse < facing) {
                    impulse = facing - 1;
                } else if (impulse > facing) {
                    impulse = facing + 1;
                }
            }
            if (impulse != 0) {
                int cap = 4;
                // In activeIndex 2, with the absolute pushForce equal to lowGear, any nonzero
                // impulse snaps to the full lean of 4 or -4.
                if (GameCanvas.activeIndex == 2 && GameCanvas.fixedAbs(pushForce) == lowGear) {
                    facing = impulse > 0 ? 4 : -4;
                } else {
                    // The lean is clamped to plus or minus 4. In slowMode the limit is 3, or 2
                    // when moveMode is 3 or more.
                    if (slowMode) {
                        if (moveMode >= 3) {
                            cap = 2;
                        } else {
                            cap = 3;
                        }
                    }
                    if (impulse < cap) {
                        if (impulse <= -cap) {
                            cap = -cap;
                        } else {
                            cap = impulse;
                        }
                    }
                    facing = cap;
                }
            } else {
                facing = impulse;
            }
            // A leanTarget of -999 means none. Otherwise facing follows leanTarget, which steps
            // one per call toward the computed lean and is cleared once they meet. While
            // emitterActive or dirty2 is set, leanTarget is held.
            if (leanTarget != -999) {
                if (!GameCanvas.emitterActive && !GameCanvas.dirty2) {
                    if (leanTarget == facing) {
                        leanTarget = -999;
                    } else {
                        if (leanTarget > facing) {
                            leanTarget--;
                        } else {
                            leanTarget++;
                        }
                        facing = leanTarget;
                    }
                } else {
                    facing = leanTarget;
                }
            }
        }
    }

    private int getCurrentFrame() {
        int i = frameIndex;
        if ( mode == 1 ) {
            if ( GameCanvas.gameState2 == 3 ) {
                i = 100;
            }
        }
        return i;
    }

    private void clearPendingFlags() {
        // Either flag set clears both, and mode 0 scores addScore(7, 1) once for the pair.
        if ( GameCanvas.emitterActive || GameCanvas.dirty2 ) {
            GameCanvas.emitterActive = false;
            GameCanvas.dirty2 = false;
            if ( mode == 0 ) {
                GameCanvas.addScore( 7, 1 );
            }
        }
    }

    private void reverseDirection() {
        // facing2 turns to its opposite, so 1 becomes 3. localX and direction are then mirrored to
        // match.
        facing2 = ( facing2 + 2 ) % 4;
        facingLeft = !facingLeft;
        byte[] edges;
        if ( facingLeft ) {
            edges = GameCanvas.edgeIndexB;
        } else {
            edges = GameCanvas.edgeIndexA;
        }
        direction2 = edges[lane3];
        localX = GameCanvas.reverseIndex( lane3, localX );
        direction = GameCanvas.mirrorAngle( direction );
        // distanceB moves by 1024 across zero, so -300 becomes 724 and 300 becomes -724.
        if ( distanceB < 0 ) {
            distanceB += 1024;
        } else {
            distanceB -= 1024;
        }
    }
}
