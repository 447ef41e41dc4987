package com.solsatra.android.GAND.GloftDRV5.S800x480;

/**
 * One car. The static fields (lean, hold counters, stateTimer, invertValue, warpMode, boostCount)
 * are shared by every instance.
 */
final class Actor implements GameConstants {
    static boolean sharedFlag;
    static boolean leanLocked;
    private static int invertValue;
    private static int leftHoldFrames;
    private static int rightHoldFrames;
    private static int leanMin;
    private static int leanMid;
    private static int animSpeedOffset;
    private static int animRate;
    private static int stateTimer;
    private static int leanHigh;
    private static int leanMax;
    static int auxTimer;
    static int bonusLives;
    static int boostCount;
    static Actor player;
    private static boolean warpMode;
    private static int lean;
    private static int[] modeTable = {0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 0, 0, 0, 1, 1, 2, 3};
    public static boolean startSoundPending = false;
    private static int[] slotValues = new int[5];
    private static int[] slotCounts = new int[5];
    private static int[] slotTargets = new int[5];
    private static int[] slotSpeeds = new int[5];
    private static boolean[] blockedEdges = new boolean[4];
    int typeId;
    int state;
    int rank;
    int frameIndex;
    int progress;
    int stage;
    int animLength;
    boolean visible;
    int cameraX;
    int boostSpeed;
    boolean blocked;
    boolean active2;
    boolean boosting;
    private int steerVelocity;
    private int steerState;
    private int steerDirection;
    private int steerInput;
    int attackStage;
    int moveMode;
    int speed;
    private int chosenRegion;
    private int peakVelocity;
    int targetSpeed;
    int facing;
    boolean ready;
    boolean stopped;
    int startOffset;
    int endOffset;
    private int grip;
    private int previousFacing;
    public byte actionState;
    int localX;
    int posY;
    short[] segmentLengths;
    int previousPosY;
    int direction;
    int horizDisplay;
    int segmentStart;
    int distanceA;
    int distanceB;
    private int exhaustType;
    private int lastEvent;
    int distanceToTarget;
    int exitIndex;
    int[] checkpoints;
    private boolean hasInput;
    int fallVelocity;
    int[] frameIndices;
    private boolean hasPassed;
    private boolean hasCrossed;
    int activeFrameIndex;
    int bestLap;
    int lastLap;
    int lapStart;
    int finishPosition;
    int racePosition;
    int collisionSide;
    public int hitCount;
    private boolean isGrounded;
    private boolean finished;
    private boolean retired;
    int bonus;
    int boostStock;
    public int activeFlag;
    private boolean lapCompleted;
    private boolean driftActive;
    private boolean skipped;
    int lane3;
    int x;
    int facing2;
    int direction2;
    int counter = 0;
    int loopCount = 0;
    int scoreBonus = 0;
    int penalty = 0;
    int lives = 1;
    int scale = 1;
    boolean reversed = false;
    public boolean enabled = true;
    private int pathLength = 0;
    private int[] historyBuffer = new int[100];
    int mode;

    /**
     * Per-frame update in this order: result and finish checks, input and steering, gears and
     * target speed, updatePhysics, camera, then edge collisions on the moved posY. dT drives the
     * countdowns, while most movement is scaled by Game.frameScale.
     */
    final void update(int dT) {
        // Whichever actor updates first in state 84 clears the flag, so only that actor's typeId
        // decides whether effect 21 plays.
        if (Game.gameState == 84 && startSoundPending) {
            if (this.typeId == 9 || this.typeId == 8 || this.typeId == 3) {
                SoundEffects.playEffect(21, 1, 1);
            }
            startSoundPending = false;
        }

        // This repeats every frame while bestTime is below 10000 in the listed modes; a bestTime
        // of 65535 is excluded.
        if (!Game.inStage && Game.bestTime != 65535L && Game.levelFlags[Game.levelIndex] != 0 && (Game.gameState2 == 19 || Game.gameState2 == 20 || Game.gameState2 == 4
                || Game.gameState2 == 5 || Game.gameState2 == 2 || Game.gameState2 == 17 || Game.gameState2 == 22 || Game.gameState2 == 10 || Game.gameState2 == 23)
                && Game.bestTime < 10000L) {
            SoundEffects.playEffect(15, 1, 2);
        }

        // activeFlag 1 runs its own stop sequence, with longer timed steps (200) and higher speed
        // thresholds (20, 10) than the one further down.
        if (!Game.debugMode2 && this.activeFlag == 1 && Game.bonusStage >= 0) {
            if (Actor.reachedGoal() && !Game.debugMode2) {
                Game.bonusStage = -1;
                Game.goalIcon = Game.goalValue;
                Game.debugMode2 = true;
                Game.finishFlag = true;
                Game.isMuted = true;
                Game.queueEvent(54);
            } else {
                if (Game.bestTime > 0L) {
                    Game.bestTime -= Game.frameDelta2;
                }
                if (Game.bonusStage == 0) {
                    if (this.actionState != 0) {
                        if (this.speed > 0) {
                            this.moveMode = 1;
                            this.targetSpeed = 0;
                            this.bonus = 0;
                        } else {
                            this.speed = 0;
                            this.targetSpeed = 0;
                            this.bonus = 0;
                        }
                        // stateTimer is static and shared; this path advances it before the
                        // checks.
                        stateTimer += dT;
                        switch (this.actionState) {
                            case 1:
                                if (stateTimer > Game.toFixed(200) / 1000) {
                                    stateTimer = 0;
                                    this.actionState = 2;
                                }
                                break;
                            case 2:
                                if (stateTimer > Game.toFixed(200) / 1000) {
                                    stateTimer = 0;
                                    this.actionState = 3;
                                }
                                break;
                            case 3:
                                // * 10 / 36 divides a threshold by 3.6, so 36 becomes 10 in the
                                // same units.
                                if (this.speed <= Game.toFixed(20) * 10 / 36) {
                                    this.actionState = 4;
                                }
                                break;
                            case 4:
                                if (this.speed <= Game.toFixed(10) * 10 / 36) {
                                    stateTimer = 0;
                                    this.actionState = 5;
                                }
                                break;
                            case 5:
                                if (this.speed <= 0) {
                                    stateTimer = 0;
                                    // cameraZ2 reaches -1 only after its ramp has come back down,
                                    // so the car waits here.
                                    if (Game.cameraZ2 == -1) {
                                        this.actionState = 6;
                                    }
                                }
                                break;
                            case 6:
                                if (this.speed <= 0) {
                                    this.actionState = 0;
                                    Game.bonusStage = 2;
                                    if (this.lastEvent == 15 || this.lastEvent == 4 || this.lastEvent == 5) {
                                        resetTimer();
                                    }
                                    Game.resetCounters();
                                }
                                break;
                            default:
                                break;
                        }
                    }
                } else if (Game.bonusStage > 0) {
                    this.speed = 0;
                    this.targetSpeed = 0;
                    this.bonus = 0;
                    Game.updateEndSequence();
                }
            }
        }
        // -1 marks the countdown as finished, distinct from one that just reached 0.
        if (boostCount > 0) {
            boostCount -= dT;
        } else {
            boostCount = -1;
        }
        boolean leftSolid = false;
        this.driftActive = false;
        boolean leftBlocked;
        boolean rightBlocked;
        if (this.activeFlag != 1) {
            this.previousFacing = this.facing;

            advanceTimer(dT);

            if (this.speed <= 0) {
                Game.advanceMenu(3);
            }
            if (Actor.reachedGoal() && !Game.debugMode2) {
                Game.goalIcon = Game.goalValue;
                Game.debugMode2 = true;
                if (Game.gameState2 == 22 && Game.lapTime > 0L) {
                    Game.finishFlag = false;
                } else {
                    Game.finishFlag = true;
                    Game.isMuted = true;
                }
                Game.queueEvent(54);
            } else if (!Game.debugMode2 && !Game.inStage) {
                // Levels with a flag other than 0 or 65535 count bestTime down; the rest count it
                // up. It never goes below 0.
                if (Game.levelFlags[Game.levelIndex] != 0 && Game.levelFlags[Game.levelIndex] != 65535) {
                    if (Game.bestTime > 0L) {
                        Game.bestTime -= Game.frameDelta2;
                    }
                } else {
                    Game.bestTime += Game.frameDelta2;
                }
                if (Game.bestTime < 0L) {
                    Game.bestTime = 0L;
                }

                Game.shotCount += Game.frameDelta2;
                Game.addScore(5, Game.frameDelta2);

                if (Game.gameState2 != 7 && Game.gameState2 != 16) {
                    if (Game.gameState2 == 9) {
                        if (Game.player.frameIndex <= 0) {
                            Game.finishFlag = true;
                            Game.debugMode2 = true;
                            Game.goalIcon = Game.goalValue;
                            Game.goalValue = 4;
                        }
                    } else if (Game.gameState2 == 18) {
                        if (Game.player.frameIndex <= 0) {
                            Game.finishFlag = true;
                            Game.debugMode2 = true;
                            Game.goalIcon = Game.goalValue;
                            Game.goalValue = 4;
                        }
                        if (Game.cars2[0].frameIndex <= 0) {
                            Game.finishFlag = false;
                            Game.debugMode2 = true;
                            Game.goalIcon = Game.goalValue;
                            Game.goalValue = 1;
                        }
                    } else if (Game.gameState2 == 17) {
                        // The flag is in thousands of frameDelta2 units here.
                        if (Game.shotCount > Game.levelFlags[Game.levelIndex] * 1000) {
                            Game.finishFlag = true;
                            Game.debugMode2 = true;
                            Game.goalValue = 4;
                            Game.goalIcon = 4;
                            Game.isMuted = true;
                        }
                        if (Game.jumpCharge == 100) {
                            Game.finishFlag = true;
                            Game.debugMode2 = true;
                            Game.goalValue = 4;
                            Game.goalIcon = 4;
                        }
                    } else if (Game.gameState2 == 21) {
                        short objectiveSpeed = Game.entryStatTable[2][Game.levelIndex];
                        int actualSpeed = Game.fixedAbs(Game.toSpeedUnits(this.speed));

                        // Time accrues only in mode 0 at or above the level's target speed.
                        if (Game.lastFrameTime2 >= Game.entrySoundFlags[Game.levelIndex] * 1000) {
                            Game.finishFlag = false;
                            Game.debugMode2 = true;
                        } else if (this.mode == 0 && actualSpeed >= objectiveSpeed) {
                            Game.lastFrameTime2 += Game.frameDelta2;
                        }
                    } else if (!Game.debugMode2 && Game.gameState2 == 22) {
                        if (Game.lapTime <= 0L) {
                            Game.finishFlag = true;
                            Game.debugMode2 = true;
                            Game.goalValue = 4;
                            Game.goalIcon = 4;
                        }
                        // lapTime drains only while below the level's speed; going fast enough
                        // stops it.
                        if (Game.fixedAbs(Game.toSpeedUnits(this.speed)) < Game.entryHeights[Game.levelIndex]) {
                            Game.lapTime -= Game.frameDelta2;
                        }
                    }
                } else {
                    // Distance along the track between the player and the last car
                    Game.hpCopy = Game.distanceTravelled;
                    Actor cPlayer = Game.player;
                    // collisionSide is one-based here; 0 would index cars2[-1].
                    Actor cEnemy = Game.cars2[Game.collisionSide - 1];

                    Actor.awardFlags(cPlayer, cEnemy);

                    int subDistance = 0;
                    int lPlayerY; /* remaining length of the player's segment */
                    int lPlayerX;
                    // Entries 0 and 3 in historyBuffer mark the opposite direction of travel. The
                    // first and last path entries therefore decide whether the player's and the
                    // enemy's rows are measured from one end or the other. pathLength must be at
                    // least 1 here.
                    if (cPlayer.historyBuffer[0] != 0 && cPlayer.historyBuffer[0] != 3) {
                        lPlayerY = Game.rowHeights[cPlayer.lane3] + 10 - cPlayer.exitIndex;
                        lPlayerX = cPlayer.horizDisplay;
                    } else {
                        lPlayerY = cPlayer.exitIndex + 10;
                        lPlayerX = 2048 - cPlayer.horizDisplay;
                    }
                    int rEnemyY; /* covered length of the enemy's segment */
                    int rEnemyX;
                    if (cPlayer.historyBuffer[cPlayer.pathLength - 1] != 0 && cPlayer.historyBuffer[cPlayer.pathLength - 1] != 3) {
                        rEnemyY = cEnemy.exitIndex + 10;
                        rEnemyX = 2048 - cEnemy.horizDisplay;
                    } else {
                        rEnemyY = Game.rowHeights[cEnemy.lane3] + 10 - cEnemy.exitIndex;
                        rEnemyX = cEnemy.horizDisplay;
                    }
                    if (cPlayer.lane3 == cEnemy.lane3) {
                        // Rows are 2048 sub-units long, hence the shift by 11. exitIndex 5 at
                        // horizDisplay 1000 against exitIndex 2 at 500 gives 3*2048+500 = 6644.
                        subDistance = ((cPlayer.exitIndex - cEnemy.exitIndex) << 11) + cPlayer.horizDisplay - cEnemy.horizDisplay;
                    } else {
                        boolean start = false;

                        // Only the entries between the first and last are walked. Rows before the
                        // player's row add nothing, and rows after it add their full length. The
                        // enemy's row adds only its covered part.
                        for (int i = 1; i < cPlayer.pathLength - 1; i++) {
                            int id = cPlayer.historyBuffer[i];
                            if (id == cPlayer.lane3) {
                                start = true;
                                subDistance = (lPlayerY << 11) - lPlayerX;
                            } else if (start) {
                                if (id == cEnemy.lane3) {
                                    subDistance += (rEnemyY << 11) - rEnemyX;
                                } else {
                                    subDistance += (Game.rowHeights[id] + 10) << 11;
                                }
                            }
                        }
                    }

                    // Each row is worth ten display units: 6644*10 >> 11 = 32.
                    Game.distanceTravelled = Game.fixedAbs(Game.fixedAbs(subDistance) * 10 >> 11);

                    // Mode 7 fails when the gap reaches 0 or has stayed above 70 for mediumDelay.
                    // Any frame at 70 or less restarts that timer.
                    if (Game.gameState2 == 7) {
                        if (Game.distanceTravelled > 70) {
                            Game.timeLong += Game.frameDelta2;
                        } else if (Game.distanceTravelled <= 70) {
                            Game.timeLong = 0L;
                        }
                        if (Game.distanceTravelled <= 0) {
                            Game.finishFlag = true;
                            Game.debugMode2 = true;
                            Game.goalIcon = Game.goalValue;
                            Game.goalValue = 4;
                        }
                        if (Game.timeLong >= Timing.mediumDelay) {
                            Game.finishFlag = true;
                            Game.debugMode2 = true;
                            Game.goalIcon = Game.goalValue;
                            Game.goalValue = 4;
                        }
                    } else if (Game.gameState2 == 16) {
                        if (Game.distanceTravelled >= 90) {
                            Game.timeLong += Game.frameDelta2;
                        } else {
                            Game.timeLong = 0L;
                        }
                        if (Game.timeLong >= Timing.longDelay) {
                            Game.finishFlag = true;
                            Game.debugMode2 = true;
                            Game.goalIcon = Game.goalValue;
                            Game.goalValue = 4;
                        }
                    }
                    if (Game.fixedAbs(Game.hpCopy - Game.distanceTravelled) >= 2) {
                    }
                }
            }

            if (Game.gameState2 == 16 || Game.gameState2 == 18) {
                Actor.isLevelWon();
            }
            if (this.atSegmentEnd() && !Game.debugMode2) {
                Game.segmentScored = true;
                this.counter++;
                // Once every entry is used, they restart if loops remain. Mode 11 does not count
                // loops, and mode 8 finishes after curSegment+1 passes.
                if (Game.player.counter >= Game.entryAnimFramesSigned[Game.levelIndex].length) {
                    if (this.loopCount < Game.levelCounts[Game.levelIndex] && Game.levelCounts[Game.levelIndex] > 1) {
                        this.counter = 0;
                        if (Game.gameState2 != 11) {
                            this.loopCount++;
                            if (Game.gameState2 == 8 && ++Game.nodeCount2 == Game.curSegment + 1 && !Game.debugMode2) {
                                Game.nodeCount2 = 0;
                                Game.goalIcon = Game.goalValue = Game.curSegment + 1;
                                Game.debugMode2 = true;
                                Game.finishFlag = true;
                            }
                        }
                    }
                    if ((Game.gameState2 == 9 || Game.gameState2 == 18) && Game.player.frameIndex > 0) {
                        Game.goalValue = 1;
                    }
                }
                // The next entry's mode and shift are also written back to the level tables, and
                // timed levels gain entryPriority*1000.
                if (this.counter < Game.entryAnimFrames[Game.levelIndex].length) {
                    Game.activeMode = Game.entryAnimFrames[Game.levelIndex][Game.player.counter];
                    Game.cameraShiftY = Game.entryAnimFramesSigned[Game.levelIndex][Game.player.counter];
                    Game.frameRow = 0;
                    Game.entryTileIndex[Game.levelIndex] = Game.activeMode;
                    Game.entrySpeedY[Game.levelIndex] = Game.cameraShiftY;
                    Game.updatePathing();
                    if (Game.levelFlags[Game.levelIndex] > 0) {
                        Game.bestTime += Game.entryPriority[Game.levelIndex] * 1000;
                        Game.idleTimeoutLimit = 0;
                        Game.spawnY = 0;
                        Game.playerX = 0;
                    }
                } else {
                    if (Game.gameState2 != 4 && Game.gameState2 != 6
                            && (Game.levelCounts[Game.levelIndex] <= 1 || Game.levelCounts[Game.levelIndex] > 1 && this.loopCount >= Game.levelCounts[Game.levelIndex])) {
                        Game.goalIcon = Game.goalValue;
                        Game.debugMode2 = true;
                        Game.finishFlag = Actor.isLevelWon();
                    }
                    if (Game.gameState2 == 4 || Game.gameState2 == 5) {
                        Game.goalIcon = Game.goalValue;
                        Game.debugMode2 = true;
                        Game.finishFlag = Actor.isLevelWon();
                    }
                    if (Game.gameState2 == 16 && Game.cars2[0] != null && Game.cars2[0].active2 && Game.cars2[0].state == 13) {
                        Game.goalValue = 4;
                        Game.goalIcon = 4;
                        Game.debugMode2 = true;
                        Game.finishFlag = true;
                    }
                }
            }
            // Once a result is set and no state is active, the stop sequence begins; a loss also
            // calls updateState here.
            if (Game.activeIndex < 0 && this.actionState == 0 && Game.debugMode2) {
                stateTimer = 0;
                this.actionState = 1;
                this.steerState = 3;
                if (!Game.finishFlag) {
                    Game.updateState(true);
                    Game.segmentScored = false;
                }
            }
            // The other stop sequence, with shorter steps (100) and lower thresholds (10, 5).
            // distanceA moves 32 per frame toward offsetX without overshooting.
            if (this.actionState != 0 && this.activeFlag != 1) {
                boolean nextLevel = false;
                this.counter = Game.entryAnimFrames[Game.levelIndex].length;
                warpMode = true;

                if (this.speed > 0) {
                    this.moveMode = 1;
                    this.targetSpeed = 0;
                    this.bonus = 0;
                    if (Game.player.distanceA > Game.offsetX) {
                        Game.player.distanceA -= 32;

                        if (Game.player.distanceA < Game.offsetX) {
                            Game.player.distanceA = Game.offsetX;
                        }
                    } else if (Game.player.distanceA < Game.offsetX) {
                        Game.player.distanceA += 32;

                        if (Game.player.distanceA > Game.offsetX) {
                            Game.player.distanceA = Game.offsetX;
                        }
                    }
                } else {
                    this.speed = 0;
                    this.targetSpeed = 0;
                    this.bonus = 0;
                }

                switch (this.actionState) {
                    case 1:
                        if (stateTimer > Game.toFixed(100) / 1000) {
                            stateTimer = 0;
                            this.actionState = 2;
                        }
                        break;
                    case 2:
                        if (stateTimer > Game.toFixed(100) / 1000) {
                            stateTimer = 0;
                            this.actionState = 3;
                        }
                        break;
                    case 3:
                        if (this.speed <= Game.toFixed(10) * 10 / 36) {
                            this.actionState = 4;
                        }
                        break;
                    case 4:
                        if (this.speed <= Game.toFixed(5) * 10 / 36) {
                            stateTimer = 0;
                            this.actionState = 5;
                        }
                        break;
                    case 5:
                        if (this.speed <= 0) {
                            stateTimer = 0;
                            if (Game.cameraZ2 == -1) {
                                this.actionState = 6;
                                nextLevel = true;
                            }
                        }
                        break;
                    case 6:
                        if (this.speed <= 0 && Game.isOverlayDone()) {
                            nextLevel = true;
                        }
                        break;
                    default:
                        break;
                }
                // Here the timer advances after the checks. A frame that passes state 5 has just
                // zeroed it, so the 500 delay can pass then only on that frame's dT alone.
                // Otherwise the exit waits in state 6 until isOverlayDone.
                stateTimer += dT;
                if (this.speed <= 0 && nextLevel && stateTimer > Game.toFixed(500) / 1000) {
                    this.bonus = 0;
                    stateTimer = 0;
                    this.targetSpeed = 0;
                    this.hasInput = false;

                    // With a result, event 54 is queued. Otherwise setPending(89, 69) runs when
                    // actorStates is 1, and event 69 is queued in every other case.
                    if (Game.finishFlag) {
                        Game.queueEvent(54);
                    } else if (Game.actorStates[Game.levelIndex] == 1) {
                        Game.setPending(89, 69);
                    } else {
                        Game.queueEvent(69);
                    }
                }
                rightBlocked = true;
                leftBlocked = true;
            } else {
                rightBlocked = false;
                leftBlocked = false;
            }
        } else {
            rightBlocked = false;
            leftBlocked = false;
        }
        boolean onGround = this.fallVelocity == 0;
        byte primary = Game.dataBuffer1[5];
        byte secondary = Game.dataBuffer1[1];
        // A zero entry falls back to the alternate slot. Boost counts if either resolved slot
        // holds 1.
        byte primaryKey = primary == 0 ? Game.dataBuffer1[11] : primary;
        boolean boostPressed = (secondary == 0 ? Game.dataBuffer1[8] : secondary) == 1 || primaryKey == 1;
        // During a stage, or for activeFlag 1, held keys are consumed so they do not fire later.
        // Keys 5 and 11 survive while bonusStage is positive.
        if (Game.inStage || this.activeFlag == 1) {
            if (Game.bonusStage <= 0) {
                if (Game.isHeld(5)) {
                    Game.clearKeyState(5);
                }
                if (Game.isHeld(11)) {
                    Game.clearKeyState(11);
                }
            }
            if (Game.isHeld(3)) {
                Game.clearKeyState(3);
            }
            if (Game.isHeld(10)) {
                Game.clearKeyState(10);
            }
            if (Game.isHeld(4)) {
                Game.clearKeyState(4);
            }
            if (Game.isHeld(12)) {
                Game.clearKeyState(12);
            }
            if (Game.isHeld(1)) {
                Game.clearKeyState(1);
            }
            if (Game.isHeld(8)) {
                Game.clearKeyState(8);
            }
            if (Game.isHeld(2)) {
                Game.clearKeyState(2);
            }
            if (Game.isHeld(14)) {
                Game.clearKeyState(14);
            }
            boostPressed = false;
        }
        boolean rightSolid;
        if (!this.blocked && this.actionState == 0) {
            this.hasInput = false;
            int accel = 0;
            short gripLoss = 0;
            if (this.hasPassed) {
                this.releaseSteering();
            }
            if (Game.isReleased(6) && Game.activeIndex < 0 && this.fallVelocity == 0 && !Game.emitterActive && !Game.dirty2 && Game.pauseEnabled && 1 != Game.bonusStage && 2 != Game.bonusStage) {
                if (!Game.isMenuOpen && Game.gameState2 == 11) {
                    Game.isMenuOpen = true;
                }
                Game.pausedFlag = true;
                Game.cameraLocked = true;
            }
            // Reversing swaps the keys. The autoSteerDirection clause is joined by || after the
            // whole key chain, so with activeIndex 2 or 3 it steers even while airborne or paused.
            if (((this.isLeftHeld() || Game.isHeld(7)) && this.speed >= 0 || (this.isRightHeld() || Game.isHeld(9)) && this.speed < 0) && this.fallVelocity == 0 && Game.activeIndex < 0
                    && !Game.pausedFlag || Game.autoSteerDirection == -1 && (Game.activeIndex == 2 || Game.activeIndex == 3)) {
                // Pressing against a small opposite drift (velocity between -20 and 0 while
                // steerState is 1) only clears the input instead of reversing direction.
                if (this.steerState == 1 && this.steerDirection == -1 && this.steerVelocity > -20 && this.steerVelocity < 0) {
                    this.steerInput = 0;
                } else {
                    // A change of direction restarts the accumulated input, so hold time counts
                    // from the new side.
                    if (this.steerDirection != 1) {
                        this.steerInput = 0;
                    }
                    this.steerDirection = 1;
                    this.steerInput += Game.frameScale;

                    // In states 2 and 3 input accumulates twice as fast.
                    if (Game.activeIndex == 2 || Game.activeIndex == 3) {
                        this.steerInput += Game.frameScale;
                    }

                    this.hasInput = true;
                }
            }

            if (((this.isRightHeld() || Game.isHeld(9)) && this.speed >= 0 || (this.isLeftHeld() || Game.isHeld(7)) && this.speed < 0) && this.fallVelocity == 0 && Game.activeIndex < 0
                    && !Game.pausedFlag || Game.autoSteerDirection == 1 && (Game.activeIndex == 2 || Game.activeIndex == 3)) {
                if (this.steerState == 1 && this.steerDirection == 1 && this.steerVelocity < 20 && this.steerVelocity > 0) {
                    this.steerInput = 0;
                } else {
                    if (this.steerDirection != -1) {
                        this.steerInput = 0;
                    }
                    this.steerDirection = -1;
                    this.steerInput += Game.frameScale;

                    if (Game.activeIndex == 2 || Game.activeIndex == 3) {
                        this.steerInput += Game.frameScale;
                    }

                    this.hasInput = true;
                }
            }
            // While drifting off the segment, keep steering toward the drift side
            if (!this.hasInput && this.fallVelocity == 0 && (this.localX < 0 || this.localX >= Game.rowHeights[this.lane3]) && (Game.emitterActive || Game.dirty2)) {
                // With no input while outside the row, steering keeps toward the lane-change side.
                // emitterActive picks one side and dirty2 the other, swapped when reversing. Input
                // grows at double the normal rate.
                if (Game.emitterActive && this.speed >= 0 || Game.dirty2 && this.speed < 0) {
                    if (this.steerDirection != 1) {
                        this.steerInput = 0;
                    }
                    this.steerDirection = 1;
                } else if (Game.dirty2 && this.speed >= 0 || Game.emitterActive && this.speed < 0) {
                    if (this.steerDirection != -1) {
                        this.steerInput = 0;
                    }
                    this.steerDirection = -1;
                }
                this.steerInput += Game.frameScale << 1;
                this.hasInput = true;
            }
            // The held input picks the response. None resets steerState. At or above
            // segmentLengths[24] it is the strong turn (state 3), and anything between is state 2.
            int input = Game.fixedToInt(this.steerInput);
            if (input == 0) {
                this.steerState = 0;
            } else if (input >= this.segmentLengths[24]) {
                accel = this.segmentLengths[16] / 10;
                gripLoss = this.segmentLengths[21];
                this.steerState = 3;
            } else {
                int baseAccel = this.segmentLengths[15] / 60;
                gripLoss = this.segmentLengths[20];
                // Within 8 of either end of the row, the medium turn gets 5/7 of its acceleration:
                // baseAccel 70 becomes 50.
                accel = this.localX >= -8 && this.localX < Game.rowHeights[this.lane3] + 8 ? baseAccel * 5 / 7 : baseAccel;
                this.steerState = 2;
            }
            // accel + (accel << 2) is five times accel.
            int accelStep = Game.activeIndex > 0 ? accel + (accel << 2) : accel;
            // Grip falls linearly with the share of top speed: 100 at a standstill and gripLoss at
            // top speed. The last frameIndices entry serves as top speed and must not be zero.
            // With gripLoss 40 at half of top speed: 100 - 60% of 50 = 70.
            this.grip = 100 - Game.fixedToInt(Game.toFixed(100 - gripLoss) / 100 * Game.fixedToInt(Game.toFixed(100) / Game.fixedAbs(this.frameIndices[this.frameIndices.length - 1]) * Game.fixedAbs(this.speed)));
            this.steerVelocity += Game.fixedToInt(accelStep * Game.frameScale / 100 * this.grip) * this.steerDirection;
            short maxSteer = this.segmentLengths[18];
            // Steering speed may reach 1.5 times segmentLengths[18]: a value of 40 allows ±60.
            int steerLimit = maxSteer + (maxSteer >> 1);
            if (this.steerVelocity > steerLimit) {
                this.steerVelocity = steerLimit;
            } else if (this.steerVelocity < -steerLimit) {
                this.steerVelocity = -steerLimit;
            }
            this.distanceA += Game.fixedToInt(this.steerVelocity * Game.frameScale / 100 * this.grip);
            this.distanceB += Game.fixedToInt(this.steerVelocity * Game.frameScale / 100 * this.grip);
            // +3 rather than -1 keeps the side index in 0..3, since Java's % keeps the sign of a
            // negative left operand. facing2 0 gives left side 3 and right side 1.
            int leftSide = (this.facing2 + 3) % 4;
            int rightSide = (this.facing2 + 1) % 4;
            boolean offRoad;
            // offRoad is false only when moving forward and one of two holds. Either activeIndex
            // >= 0, or the car is at least 9 past the row end, a neighbour exists on the side
            // chosenRegion selects (left when negative, right otherwise, with 255 meaning none)
            // and isFocused is off. Everywhere else both sides are clamped.
            if ((this.localX >= Game.rowHeights[this.lane3] + 9 && (this.chosenRegion < 0 || Game.circuitNeighbors[Game.circuitId][leftSide] != 255)
                    && (this.chosenRegion >= 0 || Game.circuitNeighbors[Game.circuitId][rightSide] != 255) && !Game.isFocused || Game.activeIndex >= 0) && this.speed >= 0) {
                offRoad = false;
            } else {
                offRoad = true;
            }
            warpMode = offRoad;
            if (offRoad) {
                leftBlocked = true;
                rightBlocked = true;
                rightSolid = false;
            } else if (Game.activeIndex < 0) {
                if (Game.isEdgeBlocked(Game.circuitId, leftSide)) {
                    leftBlocked = true;
                }
                if (Game.isEdgeBlocked(Game.circuitId, rightSide)) {
                    rightBlocked = true;
                }
                leftSolid = Game.isEdgeSolid(Game.circuitId, leftSide);
                rightSolid = Game.isEdgeSolid(Game.circuitId, rightSide);
            } else {
                rightSolid = false;
            }
            if (warpMode || rightBlocked || leftBlocked) {
                // Allowed offset from offsetX is 95 near the row and 170 further out (70 and 110
                // in modes 3 and up). The same limit applies to distanceA, distanceB and
                // distanceToTarget so none of them passes a blocked edge.
                int limit = (this.localX >= -7 && this.localX < Game.rowHeights[this.lane3] + 7) ? ((this.moveMode >= 3) ? 70 : 95) : ((this.moveMode >= 3) ? 110 : 170);
                if (this.distanceA - Game.offsetX > limit && leftBlocked) {
                    this.distanceA = Game.offsetX + limit;
                } else if (this.distanceA - Game.offsetX < -limit && rightBlocked) {
                    this.distanceA = -limit + Game.offsetX;
                }
                if (this.distanceB - Game.offsetX > limit && leftBlocked) {
                    this.distanceB = Game.offsetX + limit;
                } else if (this.distanceB - Game.offsetX < -limit && rightBlocked) {
                    this.distanceB = -limit + Game.offsetX;
                }
                if (this.distanceToTarget - Game.offsetX > limit && leftBlocked) {
                    this.distanceToTarget = limit + Game.offsetX;
                } else if (this.distanceToTarget - Game.offsetX < -limit && rightBlocked) {
                    this.distanceToTarget = -limit + Game.offsetX;
                }
            }
            // Without input, steering velocity decays by segmentLengths[17] scaled by frameScale
            // each frame. Anything within one step of zero snaps to rest, so it cannot swing
            // around zero.
            if (!this.hasInput) {
                int decel = Game.fixedToInt(this.segmentLengths[17] * Game.frameScale);
                if (this.steerVelocity >= decel) {
                    this.steerDirection = 1;
                    this.steerVelocity -= decel;
                }
                if (this.steerVelocity <= -decel) {
                    this.steerDirection = -1;
                    this.steerVelocity += decel;
                }
                if (this.steerVelocity < decel && this.steerVelocity > -decel) {
                    this.steerVelocity = 0;
                    this.steerDirection = 0;
                    this.steerState = 0;
                }
            }
            if (Game.activeIndex < 0) {
                // distanceToTarget trails distanceA by at most follow per frame. Every frame it
                // still has to chase costs speed, so sustained hard steering slows the car. Within
                // one step it snaps.
                int gap = this.distanceToTarget - this.distanceA;
                int follow = Game.fixedToInt(this.segmentLengths[26] * Game.frameScale / 100 * this.grip);

                if (gap >= follow) {
                    this.distanceToTarget -= follow;
                    this.speed -= Game.fixedToInt(this.segmentLengths[25] * Game.frameScale);
                }
                if (gap <= -follow) {
                    this.distanceToTarget += follow;
                    this.speed -= Game.fixedToInt(this.segmentLengths[25] * Game.frameScale);
                }
                if (gap > -follow && gap < follow) {
                    this.distanceToTarget = this.distanceA;
                }
            }
            // Within the row, a lane change needs more than 12 held frames; outside it more than 3
            // are enough. Keys 7 and 9 start one at once.
            int holdThreshold = 3;
            if (this.localX >= 0 && this.localX < Game.rowHeights[this.lane3]) {
                holdThreshold = 12;
            }

            if (this.hasPassed && (Game.emitterActive || Game.dirty2)) {
                this.releaseSteering();
            } else if (Game.activeIndex < 0 && !Game.pausedFlag) {
                // A left change starts only when a drop ahead or a left step is possible and none
                // is running. If one is running and neither move is possible any more, it is
                // cancelled and the car recentred on offsetX.
                if (!this.hasDropAhead() && !this.canStepLeft() || Game.emitterActive) {
                    if (!this.hasDropAhead() && !this.canStepLeft() && Game.emitterActive) {
                        this.releaseSteering();
                        this.distanceA = Game.offsetX;
                        this.distanceToTarget = Game.offsetX;
                        this.steerInput = 0;
                    }
                } else if (Game.isHeld(7) || leftHoldFrames > holdThreshold) {
                    this.steerState = 3;
                    Game.emitterActive = true;
                    Game.startTime = Game.animTick;
                    SoundEffects.playEffect(18, 1, 1);
                }

                if (!this.hasRiseAhead() && !this.canStepRight() || Game.dirty2) {
                    if (!this.hasRiseAhead() && !this.canStepRight() && Game.dirty2) {
                        this.releaseSteering();
                        this.distanceA = Game.offsetX;
                        this.distanceToTarget = Game.offsetX;
                        this.steerInput = 0;
                    }
                } else if (Game.isHeld(9) || rightHoldFrames > holdThreshold) {
                    this.steerState = 3;
                    Game.dirty2 = true;
                    Game.startTime = Game.animTick;
                    SoundEffects.playEffect(18, 1, 1);
                }
            }

            if (Game.emitterActive || Game.dirty2) {
                // -999 marks invertValue as unset. It is seeded from facing, then moves one step
                // per frame toward -4 for emitterActive or 4 for dirty2.
                if (invertValue == -999) {
                    invertValue = this.facing;
                }
                int leanTarget = (Game.emitterActive ? -1 : 1) << 2;
                if (invertValue < leanTarget) {
                    invertValue++;
                }
                if (invertValue > leanTarget) {
                    invertValue--;
                }
                if (!this.canStepLeft() && !this.canStepRight()) {
                    // With no step possible on either side, distanceA and distanceToTarget are
                    // pinned 32 from offsetX toward the change side, plus this frame's steering
                    // movement.
                    int push = (Game.emitterActive ? 1 : -1) << 5;
                    this.distanceA = Game.offsetX + Game.fixedToInt(this.steerVelocity * Game.frameScale / 100 * this.grip) + push;
                    this.distanceToTarget = push + (Game.offsetX + Game.fixedToInt(this.steerVelocity * Game.frameScale / 100 * this.grip));
                }
            }
            // The brake branch runs only while key 2 or 14 is held, toggleC is on, the game is not
            // paused and activeIndex < 0. Otherwise the boost keys are checked.
            if (!Game.isHeld(2) && !Game.isHeld(14) || Game.activeIndex >= 0 || Game.pausedFlag || !Game.toggleC) {
                if (boostPressed && this.activeFrameIndex != 0 && Game.activeIndex < 0 && Game.toggleA) {
                    // Boost escalation, each step needing panelHeightA > 0: mode 3 becomes 4,
                    // modes 4 and 5 become 5, and anything else becomes 3 once bonus has run out.
                    // Gear 0 never boosts.
                    if (this.moveMode != 4 && this.moveMode != 5 || Game.panelHeightA <= 0) {
                        if (this.moveMode == 3 && Game.panelHeightA > 0) {
                            this.setCarType(4);
                            Game.addScore(2, 1);
                        } else if (this.bonus <= 0 && Game.panelHeightA > 0) {
                            this.setCarType(3);
                            Game.addScore(1, 1);
                        }
                    } else {
                        this.setCarType(5);
                        Game.addScore(3, 1);
                    }
                } else if (this.bonus <= 0) {
                    this.moveMode = 2;
                    int fallState = this.fallVelocity;
                }
            } else {
                // Braking
                if (this.moveMode != 1 && this.moveMode != 0) {
                    // Braking out of a driving mode opens the bonusLives window. Leaving mode 3 or
                    // above also drops the remaining bonus and sets bit 0x4000 in comboCount.
                    bonusLives = GameConstants.boostWindow;
                    if (this.moveMode > 2) {
                        this.bonus = 0;
                        Game.comboCount |= 0x4000;
                    }
                    if (Game.player.actionState == 0) {
                        SoundEffects.playEffect(14, 1, 1);
                    }
                    this.moveMode = 1;
                    this.targetSpeed = 0;
                    Game.cursorX4 = Timing.turnDelay;
                }
                int exitLimit = Game.rowHeights[this.lane3] + 10 - 1;
                boolean[] edges = blockedEdges;
                for (int i = 0; i < 4; i++) {
                    edges[i] = false;
                    if (Game.isEdgeBlocked(Game.circuitId, i)) {
                        edges[i] = true;
                    }
                }
                // Counts the sides that have a neighbour and are not blocked; one or none means a
                // dead end.
                int side = 0;
                int openSides = 0;
                do {
                    if (Game.circuitNeighbors[Game.circuitId][side] != 255 && !edges[side]) {
                        openSides++;
                    }
                } while (++side < 4);
                // At a standstill, mode 0 is allowed only between -10 and exitLimit (rowHeight +
                // 9), both exclusive, or at a dead end. Elsewhere the car is held at zero in mode
                // 1.
                if (this.speed <= 0 && this.moveMode != 0) {
                    if (this.localX < exitLimit && this.localX > -10 || openSides <= 1) {
                        this.moveMode = 0;
                    } else {
                        this.speed = 0;
                        this.moveMode = 1;
                    }
                }
                if (this.speed <= 0 && this.moveMode == 0 && (this.localX >= exitLimit || this.localX <= -10) && openSides > 1) {
                    this.speed = 0;
                    this.moveMode = 1;
                }
            }
        } else {
            rightSolid = false;
        }
        // bonus is a countdown in dT units; on expiry the car returns to mode 2.
        if (this.bonus > 0) {
            this.bonus -= dT;
            if (this.bonus <= 0) {
                this.bonus = 0;
                this.moveMode = 2;
                Game.cursorX4 = Timing.turnDelay;
            }
        }
        updateState2(dT);
        // Shift gears up or down according to speed
        while (this.activeFrameIndex < this.frameIndices.length - 1 && this.speed > this.frameIndices[this.activeFrameIndex] - (this.activeFrameIndex == 0 ? Game.toFixed(1)
                : (this.frameIndices[this.activeFrameIndex] - (this.activeFrameIndex == 1 ? this.frameIndices[this.activeFrameIndex - 1] : this.frameIndices[this.activeFrameIndex - 1] - (this.frameIndices[this.activeFrameIndex - 1] - this.frameIndices[this.activeFrameIndex - 2]) / 2)) * 10 / 100)) {
            // Upshift while speed passes the current gear's top (frameIndices[g]) minus 10% of
            // that gear's band. The band is toFixed(1) for gear 0, f[1]-f[0] for gear 1, and above
            // that f[g] minus the midpoint between f[g-2] and f[g-1]. With f = {100, 200, 300},
            // gear 1 shifts up above 190 and gear 2 (band 300-150 = 150) above 285. The last index
            // is never passed.
            this.activeFrameIndex++;
        }
        // Downshift uses 43% of the lower gear's band, leaving a gap against the 10% upshift so
        // the gear does not flip every frame. With f = {100, 200, 300} in gear 2, the drop to gear
        // 1 comes below 200-43 = 157, while climbing back needs more than 190. The loop stops at
        // index 1, so this never selects gear 0.
        while (this.activeFrameIndex > 1 && this.speed < this.frameIndices[this.activeFrameIndex - 1] - (this.activeFrameIndex - 1 == 0 ? Game.toFixed(1)
                : (this.frameIndices[this.activeFrameIndex - 1] - (this.activeFrameIndex - 1 == 1 ? this.frameIndices[this.activeFrameIndex - 1 - 1] : this.frameIndices[this.activeFrameIndex - 1 - 1] - (this.frameIndices[this.activeFrameIndex - 1 - 1] - this.frameIndices[this.activeFrameIndex - 1 - 2]) / 2))
                * 43 / 100)) {
            this.activeFrameIndex--;
        }
        if (!onGround) {
            this.targetSpeed = this.speed;
        } else if (this.moveMode >= 2) {
            this.targetSpeed = this.frameIndices[this.activeFrameIndex];
            // On rows with a positive rowOffsets value the target is capped at the fifth gear
            // entry, so frameIndices needs at least five entries.
            if (this.localX >= 0 && this.localX < Game.rowHeights[this.lane3] && Game.rowOffsets[Game.rowStarts[this.lane3] + this.localX] > 0 && this.targetSpeed > this.frameIndices[4]) {
                this.targetSpeed = this.frameIndices[4];
            }

            if (this.driftActive || this.localX >= 0 && this.localX < Game.rowHeights[this.lane3] && Game.rowOffsets[Game.rowStarts[this.lane3] + this.localX] < 0) {
                // Adding boostSpeed minus top speed shifts the target by their difference, so only
                // in top gear does it equal boostSpeed exactly. Modes 3, 4 and 5 do the same with
                // cameraX, boostSpeed and attackStage.
                this.targetSpeed = this.targetSpeed + this.boostSpeed - this.frameIndices[this.frameIndices.length - 1];
            }

            if (this.moveMode == 3) {
                this.targetSpeed = this.targetSpeed + this.cameraX - this.frameIndices[this.frameIndices.length - 1];
            }

            if (this.moveMode == 4) {
                this.targetSpeed = this.targetSpeed + this.boostSpeed - this.frameIndices[this.frameIndices.length - 1];
            }

            if (this.moveMode == 5) {
                this.targetSpeed = this.targetSpeed + this.attackStage - this.frameIndices[this.frameIndices.length - 1];
            }
        } else if (this.moveMode == 1) {
            this.targetSpeed = 0;
        } else {
            this.targetSpeed = this.animLength;
        }

        // Within the last three positions before rowHeight+10, above the 90 threshold, a lane
        // change into an existing corner forces the target to the 110 threshold.
        if (!this.blocked && this.actionState == 0 && this.localX > Game.rowHeights[this.lane3] + 10 - 4 && this.localX < Game.rowHeights[this.lane3] + 10
                && ((this.isLeftHeld() && this.speed >= 0 || this.isRightHeld() && this.speed < 0) && Game.getCornerRaw(Game.player.direction2, Game.player.facing2) != 255
                || (this.isRightHeld() && this.speed >= 0 || this.isLeftHeld() && this.speed < 0) && Game.getWrappedCorner(Game.player.direction2, Game.player.facing2) != 255)
                && this.moveMode != 0 && this.moveMode != 1 && (Game.emitterActive || Game.dirty2) && this.speed > Game.toFixed(90) * 10 / 36) {
            this.targetSpeed = Game.toFixed(110) * 10 / 36;
        }

        if (this.moveMode > 1 && this.speed == 0) {
            bonusLives = GameConstants.boostWindow;
        }

        // bonusLives ends early once the car is braking or idle below the 50 threshold.
        if (bonusLives > 0) {
            bonusLives -= dT;
            if (this.moveMode < 2 && this.speed < Game.toFixed(50) * 10 / 36) {
                bonusLives = 0;
            }
        }

        updatePhysics(dT);

        // Lean limits grow with speed through speedStep = speed / Timing.speedLimit. At speedStep
        // 0 lean runs between 2 and 12, at speedStep 3 between 5 and 15. Steering against the
        // current lean moves 4 per frame instead of 3.
        int leanStep = 3;
        int speedStep = this.speed / Timing.speedLimit;
        leanMin = speedStep + 2;
        leanMid = speedStep + 6;
        leanHigh = speedStep + 8;
        leanMax = speedStep + 12;

        if (Game.activeIndex < 0 && !Game.pausedFlag) {
            if (lean > 0) {
                if (this.isRightHeld()) {
                    leanStep = 4;
                }
            } else if (lean < 0 && this.isLeftHeld()) {
                leanStep = 4;
            }
            if (this.isLeftHeld()) {
                rightHoldFrames = 0;
                leftHoldFrames++;

                // Holding left raises lean to leanMax, and if the row slope there is below 3 the
                // lean locks. After that, further holding eases it back to leanMin. Releasing both
                // keys unlocks it and decays lean by 3 per frame. The index is range-checked
                // before rowSlopes is read.
                if (!leanLocked) {
                    if ((lean = leanStep + lean) > leanMax) {
                        lean = leanMax;
                        if (Game.rowStarts[this.lane3] + this.localX >= 0 && Game.rowStarts[this.lane3] + this.localX < Game.rowSlopes.length && Game.rowSlopes[Game.rowStarts[this.lane3] + this.localX] < 3) {
                            leanLocked = true;
                        }
                    }
                } else if ((lean -= leanStep) < leanMin) {
                    lean = leanMin;
                }
            } else if (this.isRightHeld()) {
                leftHoldFrames = 0;
                rightHoldFrames++;

                if (!leanLocked) {
                    if ((lean -= leanStep) < -leanMax) {
                        lean = -leanMax;
                        if (Game.rowStarts[this.lane3] + this.localX >= 0 && Game.rowStarts[this.lane3] + this.localX < Game.rowSlopes.length && Game.rowSlopes[Game.rowStarts[this.lane3] + this.localX] > -3) {
                            leanLocked = true;
                        }
                    }
                } else if ((lean = leanStep + lean) > -leanMin) {
                    lean = -leanMin;
                }
            } else {
                leanLocked = false;
                if (lean > 0) {
                    lean -= 3;
                } else if (lean < 0) {
                    lean += 3;
                }
                leftHoldFrames = 0;
                rightHoldFrames = 0;
            }
        }

        boolean grounded = this.fallVelocity == 0;

        if (this.speed > 0 && grounded) {
            int effect;
            if (this.exhaustType == 2) {
                effect = 9;
                this.queueAction(effect, GameConstants.effectKeyA, 10);
            } else if (this.exhaustType == 1) {
                effect = this.collisionSide == 1 ? 7 : 8;
                this.queueAction(effect, GameConstants.effectKeyA, 10);
            }
            // startTime2 is stamped only on the frame speed first equals top speed exactly, not on
            // every frame spent there.
            boolean wasMirrored = Game.mirrored;

            if (this.speed == this.frameIndices[this.frameIndices.length - 1]) {
                Game.mirrored = true;
            } else {
                Game.mirrored = false;
            }

            if (!wasMirrored && Game.mirrored) {
                Game.startTime2 = Game.animTick;
            }
        }
        if (this.isGrounded) {
            // Landing strength is toFixed(peakVelocity) / 300, capped at 4096 before scaling by 6.
            int impact = Game.toFixed(this.peakVelocity) / 300;
            Game.queueEffect(500, 1, 1, Game.fixedToInt((impact > 4096 ? 4096 : impact) * 6));
            SoundEffects.playEffect(24, 1, 1);
            this.queueAction(6, GameConstants.effectKeyB, 8);
        }
        // += keeps any overshoot below zero, so the next interval is shortened by it. The interval
        // depends on |facing|: 0, 1, or more.
        if (this.speed > 0 && (animRate -= dT) <= 0) {
            animSpeedOffset = Game.randomRange(-1, 2);

            if (this.facing == 0) {
                animRate += GameConstants.animStraight;
            } else if (Game.fixedAbs(this.facing) == 1) {
                animRate += GameConstants.animSoft;
            } else {
                animRate += GameConstants.animHard;
            }
        }
        if (grounded && this.previousFacing == 0) {
            resetBuffers();
        }
        if (grounded) {
            // The engine runs boosted while turning or during the first boostMargin of a fresh
            // bonusLives window.
            updateEngine(dT, GameConstants.engineLevel, this.facing != 0 || bonusLives > GameConstants.boostWindow - GameConstants.boostMargin);
        } else {
            resetBuffers();
        }
        updateEffectTimer(dT);
        if (Game.activeIndex < 0) {
            if (Game.isEnded) {
                // This is the same 2048-per-row position as the distance code; lockedPosition -1
                // means not locked.
                Game.delayA = Game.lockedPosition != -1 ? Game.lockedPosition - Game.mapOffsetX : (Game.player.localX << 11) + Game.player.direction - Game.mapOffsetX;

                if (Game.bonusPending < Game.delayA * 3) {
                    Game.resetStrings();
                    Game.cameraFollow = true;
                    Game.cameraLocked = true;
                    Game.cameraZ2 = 0;
                    Game.cornerFlag = true;
                    Game.bonusPoints = Timing.brakeDelay;
                }
            }
            if (Game.cameraLocked || Game.isReady && Game.aiCount == 0) {
                Game.delayA = Game.lockedPosition != -1 ? Game.lockedPosition - Game.mapOffsetX : (Game.player.localX << 11) + Game.player.direction - Game.mapOffsetX;
            }
            if (Game.cameraLocked) {
                Game.isEnded = false;
                if (this.isGrounded) {
                    Game.cameraFollow = false;
                    Game.cameraLocked = false;
                    Game.bonusPoints = 0;
                    Game.cornerFlag = false;
                } else if (Game.cameraZ2 < 30) {
                    Game.cameraZ2 += 6;
                }
            } else if (Game.cameraZ2 > 0) {
                // cameraZ2 moves in steps of 6 and stops rising at 30. From 30 it goes down 24,
                // 18, 12, 6, 0, then once to -1 with firstFrame set. -1 is the resting value both
                // stop sequences wait for before leaving state 5.
                Game.cameraZ2 -= 6;
            } else if (Game.cameraZ2 == 0) {
                Game.cameraZ2--;
                Game.firstFrame = true;
            }
            if (this.isGrounded && Game.bonusPending != 0) {
                if (Game.delayA > 0) {
                    // Ten display units per row, as in the distance code: 4096 gives 20. The
                    // spawnX update below divides instead of shifting, which rounds negative
                    // values toward zero.
                    Game.addScore(0, Game.distanceB = Game.delayA * 10 >> 11);
                    if (Game.isEnabled) {
                        Game.longCounter += Game.cameraY3;
                        Game.isEnabled = false;
                    }
                    if (Game.gameState2 == 6) {
                        Game.debugMode2 = true;
                        Game.finishFlag = Actor.isLevelWon();
                        Game.distanceB = 0;
                    }
                    if (Game.gameState2 == 20 && Game.bestScore >= Game.entrySoundFlags[Game.levelIndex]) {
                        Game.debugMode2 = true;
                        Game.finishFlag = false;
                    }
                }
                Game.spawnX += Game.fixedAbs(Game.delayA * 10 / 2048);

                if (Game.bonusPending > 5000) {
                    Game.aiCount = Timing.alternateDelay;
                } else {
                    Game.aiCount = Timing.blinkDelay;
                }
                Game.bonusPending = 0;
            }
            // aiCount counts down by frameDelta and clears isReady once negative. A countdown that
            // lands exactly on 0 skips this block and leaves isReady set.
            if (Game.isReady && Game.aiCount != 0) {
                if (Game.aiCount < 0) {
                    Game.isReady = false;
                    Game.aiCount = 0;
                } else {
                    Game.aiCount -= Game.frameDelta;
                }
            }
        }
        // Collisions with the road edges
        if (warpMode || leftBlocked || rightBlocked || Game.activeIndex >= 0) {
            // Crossing an edge this frame (previousPosY still inside) is damage type 11 or 10.
            // Resting against a solid edge is 2 or 1. Either way posY is put back inside by
            // segmentLengths[6 - facing], so 6 - facing must be a valid index.
            if (this.posY >= this.getRightEdge() && (rightBlocked || Game.activeIndex >= 0)) {
                if (this.previousPosY < this.getRightEdge()) {
                    this.takeDamage(11, this.speed, false);
                } else if (Game.activeIndex < 0 && rightSolid) {
                    this.takeDamage(2, this.speed, false);
                }
                this.posY = this.getRightEdge() - this.segmentLengths[6 - this.facing];
            } else if (this.posY <= this.getLeftEdge() && (leftBlocked || Game.activeIndex >= 0)) {
                if (this.previousPosY > this.getLeftEdge()) {
                    this.takeDamage(10, this.speed, false);
                } else if (Game.activeIndex < 0 && leftSolid) {
                    this.takeDamage(1, this.speed, false);
                }
                this.posY = this.getLeftEdge() + this.segmentLengths[6 - this.facing];
            }
        }

        int camDelta = this.distanceA - Game.emitterTrack;
        // The camera track closes on distanceA. camStep is one unit in the gap's direction plus a
        // frameScale-weighted share of gap / segmentLengths[27], which must be non-zero. With a
        // gap of 0, camStep is 1 and the first branch adds nothing, so the track rests instead of
        // stepping past.
        int camStep = (camDelta >= 0 ? 1 : -1) + (camDelta / this.segmentLengths[27] * Game.frameScale >> 12);

        if (camDelta > -camStep && camDelta < camStep) {
            // Inside the step range, the track moves by the frameScale fraction of the gap instead
            // of a whole step. The >> 12 treats frameScale as a share of 4096.
            Game.emitterTrack += Game.frameScale * camDelta >> 12;
            Game.loadStep += camDelta * Game.frameScale >> 12;
        } else {
            Game.emitterTrack += camStep;
            Game.loadStep = camStep + Game.loadStep;
        }

        if (!Game.isLoading) {
            // Faster cars trigger isLoading earlier: 4 before rowHeight+10 above the 90 threshold,
            // 3 before above 55, and 2 before at 55 or less. Only the exact position counts.
            if (this.localX == Game.rowHeights[this.lane3] + 10 - 4 && this.speed > Game.toFixed(90) * 10 / 36) {
                Game.isLoading = true;
            } else if (this.localX == Game.rowHeights[this.lane3] + 10 - 3 && this.speed > Game.toFixed(55) * 10 / 36) {
                Game.isLoading = true;
            } else if (this.localX == Game.rowHeights[this.lane3] + 10 - 2 && this.speed <= Game.toFixed(55) * 10 / 36) {
                Game.isLoading = true;
            }
        }
        updateLean();
        if (!Game.isMenuOpen && Game.gameState2 == 11) {
            Game.blinkOn2 = true;
        }
    }
}
