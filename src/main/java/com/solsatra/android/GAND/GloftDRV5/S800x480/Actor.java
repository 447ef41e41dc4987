package com.solsatra.android.GAND.GloftDRV5.S800x480;

/**
 * Each actor is a racer keyed by mode; the statics below hold state shared by every instance.
 */
final class Actor implements GameConstants {
    static boolean paused;
    static boolean debugDraw;
    private static int frameCounter;
    private static int boundLeft;
    private static int boundRight;
    private static int boundTop;
    private static int boundBottom;
    private static int cameraOffsetX;
    private static int cameraOffsetY;
    private static int cameraTargetX;
    private static int cameraTargetY;
    private static int cameraSpeed;
    private static int cameraZoom;
    private static int cameraShake;
    private static int shakeTimer;
    private static int shakePower;
    static int spawnX;
    static int spawnY;
    static int spawnLane;
    static Actor lastRivalContact;
    private static boolean initialized;
    private static int globalTick;
    private static int instanceCount = 0;
    static Sprite headSprite = null;
    static Sprite bodySprite = null;
    static Sprite effectSprite = null;
    private static int[] FRAME_KINDS = { 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 0, 0, 0, 1, 1, 2, 3 };
    /**
     * Rows 11 to 15 are null, and only rows 4, 5 and 6 have entries at indices 9 and 10, so a
     * lookup must check the row before indexing.
     */
    private static int[][] AMODE = {
            { 13, 13, 12, 8, 2, 2, 32, 32, 16 },
            { 13, 13, 12, 8, 2, 2, 32, 32, 16 },
            { 5, 5, 4, 0, 2, 2, 32, 32, 16 },
            { 5, 5, 4, 0, 2, 2, 32, 32, 16 },
            { 5, 5, 4, 0, 2, 2, 32, 32, 16, 128, 192 },
            { 77, 13, 0, 0, 2, 2, 32, 32, 16, 128, 192 },
            { 69, 69, 0, 4, 2, 2, 32, 32, 16, 128, 192 },
            { 69, 69, 0, 4, 2, 2, 32, 32, 16 },
            { 69, 69, 0, 4, 2, 2, 32, 32, 16 },
            { 77, 77, 8, 12, 2, 2, 32, 32, 16 },
            { 77, 77, 8, 12, 2, 2, 32, 32, 16 },
            null, null, null, null, null,
            { 13, 0, 12, 0, 2, 2, 32, 32, 16 },
            { 13, 0, 12, 0, 2, 2, 32, 32, 16 },
            { 0, 77, 0, 12, 2, 2, 32, 32, 16 },
            { 0, 77, 0, 12, 2, 2, 32, 32, 16 }
    };
    static int altSpeedGrants = 0;
    public static boolean anchorReached = false;
    static boolean soundOn = false;
    private static int[] SAT = new int[5];
    private static int[] SLO = new int[5];
    private static int[] MINV = new int[5];
    private static int[] MAXV = new int[5];
    private static int motionPointer = 0;
    private static int motionCount = 0;
    private static boolean[] N_A = new boolean[4];
    int carModel;
    int savedPosY;
    int state;
    int speedScale;
    int carHealth;
    int crashShadowFrame;
    int brakeDecel;
    int accelAnim;
    boolean isDead;
    int smallNitroSpeed;
    int cellCode;
    private int verticalSpeed;
    boolean inPlay;
    boolean crashed;
    boolean hasEffect;
    boolean towardNodeB;
    private int comboLevel;
    private int playerProximity;
    private int prevSubTilePos;
    private int stageDeadline;
    private int cachedLane;
    private int resetB;
    int cameraMode;
    int moveMode;
    int speed;
    private int routeStepInit;
    private int routeEndSegment;
    private int routeEndTile;
    private int routeEndPosY;
    int phase;
    private int routeEndSubTilePos;
    int leanFrame;
    boolean drawOverChase;
    boolean isBoss;
    int anchorX;
    int anchorY;
    public int targetChanceCut;
    private int variant;
    private int turnTimer;
    private int turnSpeed;
    public byte stopStep;
    int localX;
    int screenX;
    int screenY;
    int posY;
    short[] carSpecs;
    int flags;
    boolean isPaired;
    boolean isVisible;
    int subTilePos;
    int figure;
    int spriteId;
    int bodyHeading;
    int ownerX;
    private int driftTimer;
    private int driftSpeed;
    private int effectScale;
    private int effectId;
    private int effectFrame;
    private int effectLength;
    private int pendingPriority;
    private int scriptStep;
    private int scriptTime;
    private int slideTimer;
    private int sideOfPlayer;
    int currentGear;
    int trackX;
    int trackY;
    private int boostTimer;
    private int boostLevel;
    private int smokeTimer;
    private int jumpHeight;
    int[] pathX;
    int[] pathY;
    private boolean pathDone;
    public int[] records;
    int altitude;
    int[] pathZ;
    private boolean isBraking;
    private boolean isSteering;
    int lapCount;
    int checkpoint;
    int nextCheckpoint;
    int rank;
    int lastRank;
    int raceTime;
    int bestLap;
    int penaltyTimer;
    public int score;
    private boolean isFinished;
    private boolean isStarted;
    private boolean effectLoops;
    private boolean scriptSpins;
    private boolean scriptCrashes;
    int laneTarget;
    int nitroTimeLeft;
    int nitroCount;
    int nitroTimer;
    public int points;
    private boolean scriptLaunches;
    private boolean isSpinning;
    private boolean isFlipped;
    private boolean isCrashed;
    private boolean isRespawning;
    private int effectOffset;
    int segmentId;
    int worldX;
    int compassDir;
    int nextNode;
    int touchCount = 0;
    int touchTimer = 0;
    int touchFlash = 0;
    int blockTimer = 0;
    private int baseValue = GameValues.startValue;
    private int dodgeTile = 0;
    private Actor targetUnit = null;
    private int targetAction = -1;
    int scaleFactor = 1;
    int laneSlot = 1;
    boolean isActive = false;
    public boolean isEnabled = true;
    private int frameTimer = 0;
    private int effectTimer = 0;
    /**
     * Each instance allocates its own 100-entry history buffer.
     */
    private int[] history = new int[100];
    int mode;

    Actor(int mode) {
        // The cast keeps only the low byte, so a mode outside -128..127 wraps; 200 becomes -56.
        this.mode = (byte) mode;
    }

    /**
     * True only when faster than kmhToSpeed(80), grounded, and the cell at localX exceeds 17.
     * The row bounds are tested before tileCurves is read, so an out-of-row localX never indexes a
     * neighbouring row.
     */
    private boolean hasSharpLeftBend() {
        return this.speed > GameCanvas.kmhToSpeed(80) && this.altitude == 0 && this.localX >= 0
                && this.localX < GameCanvas.segmentTileCounts[this.segmentId]
                && GameCanvas.tileCurves[GameCanvas.segmentTileStarts[this.segmentId] + this.localX] > 17;
    }

    /**
     * Mirror of hasSharpLeftBend for cells below -17.
     */
    private boolean hasSharpRightBend() {
        return this.speed > GameCanvas.kmhToSpeed(80) && this.altitude == 0 && this.localX >= 0
                && this.localX < GameCanvas.segmentTileCounts[this.segmentId]
                && GameCanvas.tileCurves[GameCanvas.segmentTileStarts[this.segmentId] + this.localX] < (-17);
    }

    /**
     * Tests the player's nextNode against the facing one step back; adding 3 before the modulo
     * keeps the index in 0..3 (compassDir 0 gives 3). localX must lie more than 6 past the row end.
     */
    private boolean canStepLeft() {
        return this.speed > GameCanvas.kmhToSpeed(70) && this.altitude == 0
                && !GameCanvas.isExitBlocked(GameCanvas.player.nextNode, (GameCanvas.player.compassDir + 3) % 4)
                && this.localX > GameCanvas.segmentTileCounts[this.segmentId] + 10 - 4;
    }

    /**
     * Same as canStepLeft with the facing one step forward, wrapping 3 to 0.
     */
    private boolean canStepRight() {
        return this.speed > GameCanvas.kmhToSpeed(70) && this.altitude == 0
                && !GameCanvas.isExitBlocked(GameCanvas.player.nextNode, (GameCanvas.player.compassDir + 1) % 4)
                && this.localX > GameCanvas.segmentTileCounts[this.segmentId] + 10 - 4;
    }

    /** Turns pending stage event bits into tension and clears them. */
    static void applyEventTension() {
        // Each bit adds its tension and is cleared at once, so a later call cannot count it again.
        // Bit 0x20 is left set here; only playStageEvents consumes it.
        if ((GameCanvas.tensionEvents & 2) != 0) {
            GameCanvas.addTension(25);
            GameCanvas.tensionEvents &= ~2;
        }
        if ((GameCanvas.tensionEvents & 4) != 0) {
            GameCanvas.addTension(35);
            GameCanvas.tensionEvents &= ~4;
        }
        if ((GameCanvas.tensionEvents & 8) != 0) {
            GameCanvas.addTension(10);
            GameCanvas.tensionEvents &= ~8;
        }
        if ((GameCanvas.tensionEvents & 0x10) != 0) {
            GameCanvas.addTension(50);
            GameCanvas.tensionEvents &= ~0x10;
        }
    }

    /** Returns the side (0 or 1) to move to for the obstacle on the given row, or -1 if none. */
    private int chooseTileAction(int lx) {
        // Mirroring lets both facings test the same tiles; lx 0 becomes segmentTileCounts[segmentId] - 1.
        if (this.towardNodeB) {
            lx = GameCanvas.segmentTileCounts[this.segmentId] - 1 - lx;
        }
        final short ownLeft = this.carSpecs[this.leanFrame + 6];
        final short ownRight = this.carSpecs[6 - this.leanFrame];
        // The actor spans posY minus one half-width to posY plus the other. leanFrame picks the
        // carSpecs entries, so leanFrame+6 and 6-leanFrame must stay inside the array.
        final int leftEdge = this.posY - ownLeft;
        final int rightEdge = this.posY + ownRight;
        // mapTiles rows carry 10 padding cells before row position 0, hence the +10 index; lx -10
        // reads index 0.
        if (lx >= GameCanvas.segmentTileCounts[this.segmentId] + 10 || lx < -10) {
            return -1;
        }
        final int tile = GameCanvas.mapTiles[this.segmentId][lx + 10];
        // Only tiles whose top four bits are 0x3000 count, minus the two exact values 0x3000 and
        // 0x3800. The low 11 bits index the span table and bit 0x800 marks a mirrored tile.
        if ((tile & 0xF000) != 12288 || tile == 12288 || tile == 14336) {
            return -1;
        }
        final int entry = tile & 0x7FF;
        final short[] spans = GameCanvas.kindSpans[entry];
        if (spans == null) {
            return -1;
        }
        final int mirrored = tile & 0x800;
        final int length = spans.length;
        final short base = GameCanvas.objectLateralOffsets[this.segmentId][lx + 10];
        // Spans come as start/end pairs offset by the cell's base; the first span overlapping the
        // actor decides the result.
        for (int i = 0; i < length; i += 2) {
            final int spanStart = spans[i] + base;
            final int spanEnd = spans[i + 1] + base;
            boolean narrow = false;
            boolean wide = false;
            // Spans wider than 2.5 tiles give side 1 and wider than 1.5 tiles give side 0;
            // narrower ones pick a side from the larger overlap and whether this actor faces like
            // the player.
            if (GameCanvas.fixedAbs(spanEnd - spanStart) > GameCanvas.laneWidth * 5 / 2) {
                wide = true;
            } else if (GameCanvas.fixedAbs(spanEnd - spanStart) > GameCanvas.laneWidth * 3 / 2) {
                narrow = true;
            }
            int left;
            int right;
            // Negating a mirrored span swaps its ends so left stays the lower bound.
            if (mirrored != 0) {
                left = -spanEnd;
                right = -spanStart;
            } else {
                left = spanStart;
                right = spanEnd;
            }
            final int overlapLeft = right - leftEdge;
            final int overlapRight = rightEdge - left;
            // Both overlaps positive means span and actor intersect; airborne actors never react.
            if (overlapLeft > 0 && overlapRight > 0 && this.altitude == 0) {
                int tileFlags = GameCanvas.kindPassFlags[entry];
                // Facing left reads bit 1 instead of bit 0; a set bit ignores the obstacle while
                // speed is positive.
                if (this.towardNodeB) {
                    tileFlags >>= 1;
                }
                if ((tileFlags & 0x1) == 0x1 && this.speed > 0) {
                    return -1;
                }
                return wide ? 1 : (narrow ? 0 : ((overlapLeft > overlapRight && this.towardNodeB == GameCanvas.player.towardNodeB) || (overlapLeft < overlapRight && this.towardNodeB != GameCanvas.player.towardNodeB) ? 0 : 1));
            }
        }
        return -1;
    }

    static void playStageEvents() {
        // Same bits as applyEventTension plus 0x20, but only in missionMode 17; in other states the
        // bits stay set.
        if (GameCanvas.missionMode == 17) {
            if ((GameCanvas.tensionEvents & 2) != 0x0) {
                GameCanvas.addTension(25);
                GameCanvas.tensionEvents &= ~2;
            }
            if ((GameCanvas.tensionEvents & 4) != 0x0) {
                GameCanvas.addTension(35);
                GameCanvas.tensionEvents &= ~4;
            }
            if ((GameCanvas.tensionEvents & 8) != 0x0) {
                GameCanvas.addTension(10);
                GameCanvas.tensionEvents &= ~8;
            }
            if ((GameCanvas.tensionEvents & 16) != 0x0) {
                GameCanvas.addTension(50);
                GameCanvas.tensionEvents &= ~16;
            }
            if ((GameCanvas.tensionEvents & 32) != 0x0) {
                GameCanvas.addTension(25);
                GameCanvas.tensionEvents &= ~32;
            }
        }
    }

    /**
     * Keeps the carSpecs[6] half-width inside the row edges. If the edges are too close, px
     * below minX still yields minX and anything else yields maxX.
     */
    private int clampWithinBounds(final int px) {
        int x = 0;
        final short mw = this.carSpecs[6];
        final int minX = this.getLeftEdge() + mw;
        final int maxX = this.getRightEdge() - mw;
        if (px < minX) {
            x = minX;
        } else if (px > maxX) {
            x = maxX;
        } else {
            x = px;
        }
        return x;
    }

    private void takeDamage(int damageType, final int dmg, boolean reduceHealth) {
        // A crashed actor or one with penaltyTimer left ignores every hit; each case below sets
        // penaltyTimer again, which is what stops repeated damage.
        if (!this.crashed && this.penaltyTimer <= 0) {
            if (this == GameCanvas.player) {
                GameCanvas.showOverlay();
                GameCanvas.hasPendingAction = true;
            }
            // These states still apply movement and effects but skip the throttle loss.
            if (GameCanvas.missionMode == 16 || GameCanvas.missionMode == 7 || (GameCanvas.missionMode == 5 && damageType == 9) || GameCanvas.missionMode == 10) {
                reduceHealth = false;
            }
            if (reduceHealth) {
                final boolean special = (damageType == 1) || (damageType == 2) || (damageType == 10) || (damageType == 11);
                int loss;
                if (special) {
                    loss = GameCanvas.damageByType[damageType];
                } else {
                    // Other types lose four thirds of the table value, e.g. 30 becomes 40; the
                    // player loses half in states 9 and 18, and the loss is never below 1.
                    loss = (GameCanvas.damageByType[damageType] << 2) / 3;
                }
                if (this.mode == 0 && (GameCanvas.missionMode == 9 || GameCanvas.missionMode == 18)) {
                    loss /= 2;
                }
                if (loss <= 0) {
                    loss = 1;
                }
                if (!this.isDead) {
                    if (this.mode != 1 || (GameCanvas.missionMode != 7 && GameCanvas.missionMode != 3)) {
                        this.setHealth(this.getHealth() - loss);
                    }
                    // With carHealth not positive the hit becomes a full crash (case 0).
                    if (this.carHealth <= 0) {
                        damageType = 0;
                    }
                }
            }
            this.inPlay = true;
            // Cleared here so only case 0 leaves the actor crashed.
            this.crashed = false;
            // Setting resultDecided at the threshold stops the count from rising on later hits.
            if (!GameCanvas.resultDecided && this.mode == 0 && GameCanvas.missionMode == 10) {
                final int hitCount = GameCanvas.hitCount + 1;
                GameCanvas.hitCount = hitCount;
                if (hitCount >= GameCanvas.missionTargets[GameCanvas.levelIndex]) {
                    GameCanvas.missionFailed = true;
                    GameCanvas.resultDecided = true;
                    GameCanvas.goalValue = 4;
                    GameCanvas.goalIcon = 4;
                }
            }
            // Sound failures are swallowed so they never interrupt applying the hit.
            try {
                if (this.mode == 0) {
                    if ((GameCanvas.actorBaseIds[GameCanvas.levelIndex] == 23) && (GameCanvas.bonusStage < 0) && (!GameCanvas.resultDecided)) {
                        GameCanvas.startEndSequence();
                        SoundEffects.playEffect(26, 1, 1);
                    } else {
                        SoundEffects.playEffect((damageType == 10 || damageType == 11) ? 17 : 16, 1, 1);
                    }
                }
            } catch (final Exception ex) {
            }
            // Only a mode 1 boss in states 16 or 18 resists the speed cuts of cases 6, 8 and 9.
            final boolean canStun = (this.mode != 1) || !this.isBoss || ((GameCanvas.missionMode != 16) && (GameCanvas.missionMode != 18));
            switch (damageType) {
                case 0:
                    this.crashed = true;
                    this.penaltyTimer = GameConstants.CRASH_TIME;
                    // A fall starts only from the ground, and never in gameState 88 on stage 45.
                    if (this.altitude == 0 && (GameCanvas.gameState != 88 || GameCanvas.storyStep != 45)) {
                        this.verticalSpeed = GameCanvas.scaleSpeed(GameCanvas.randomRange(600, 1000));
                        this.altitude = 1;
                    }
                    this.nitroTimeLeft = 0;
                    this.moveMode = 2;
                    if (this.mode == 0) {
                        GameCanvas.effectValue = GameValues.crashEffect;
                        GameCanvas.startShake(1000, 1, 1, 5);
                        try {
                            SoundEffects.playEffect(17, 1, 1);
                        } catch (final Exception ex2) {
                        }
                    } else {
                        this.setHealth(0);
                    }
                    break;
                case 1:
                case 10:
                    if (this.mode == 0) {
                        this.queueAction(4, GameConstants.HIT_TIME / 2, 9);
                        GameCanvas.startShake(500, 1, 0, 3);
                        // The player is pushed only while localX lies inside the row margins;
                        // types 10 and 11 push even outside them.
                        if (this.localX > -8 && this.localX < GameCanvas.segmentTileCounts[this.segmentId] + 10 - 2) {
                            this.bodyHeading = GameCanvas.roadAxisAngle;
                            this.resetB = 0;
                            this.shiftPosition(-20);
                        } else if (damageType == 10) {
                            this.shiftPosition(-20);
                        }
                    } else if (this.posY + 10 < this.getRightEdge()) {
                        if (this.mode == 3) {
                            if (this.bodyHeading > -107) {
                                this.shiftPosition(-32);
                            }
                        } else if (this.bodyHeading > -107) {
                            this.shiftPosition(-64);
                        }
                        this.posY += 10;
                    }
                    this.penaltyTimer = GameConstants.HIT_TIME;
                    break;
                case 2:
                case 11:
                    if (this.mode == 0) {
                        this.queueAction(5, GameConstants.HIT_TIME / 2, 9);
                        GameCanvas.startShake(500, 1, 0, 3);
                        if (this.localX > -8 && this.localX < GameCanvas.segmentTileCounts[this.segmentId] + 10 - 2) {
                            this.bodyHeading = GameCanvas.roadAxisAngle;
                            this.resetB = 0;
                            this.shiftPosition(20);
                        } else if (damageType == 11) {
                            this.shiftPosition(20);
                        }
                    } else if (this.posY - 10 > this.getLeftEdge()) {
                        if (this.mode == 3) {
                            if (this.bodyHeading < 107) {
                                this.shiftPosition(32);
                            }
                        } else if (this.bodyHeading < 107) {
                            this.shiftPosition(64);
                        }
                        this.posY -= 10;
                    }
                    this.penaltyTimer = GameConstants.HIT_TIME;
                    break;
                case 3:
                    if (this.mode == 0) {
                        GameCanvas.startShake(400, 1, 0, 3);
                    }
                    // Speed rises by a sixth of dmg; dmg 60 adds 10.
                    this.speed = this.speed + (dmg / 6);
                    this.penaltyTimer = GameConstants.HIT_TIME;
                    break;
                case 6:
                    if (this.mode == 0) {
                        GameCanvas.startShake(500, 1, 0, 3);
                    } else if (canStun) {
                        // Multiplying before dividing keeps precision: speed 300 becomes 250 here,
                        // 200 in case 8 and 180 in case 9.
                        this.speed = this.speed * 5 / 6;
                    }
                    this.penaltyTimer = GameConstants.HIT_TIME;
                    break;
                case 8:
                    if (this.mode == 0) {
                        GameCanvas.startShake(800, 1, 1, 5);
                    }
                    if (canStun) {
                        this.speed = this.speed * 2 / 3;
                    }
                    this.penaltyTimer = GameConstants.HIT_TIME;
                    break;
                case 9:
                    if (this.mode == 0) {
                        GameCanvas.startShake(800, 1, 0, 5);
                    }
                    if (canStun) {
                        this.speed = this.speed * 3 / 5;
                    }
                    this.penaltyTimer = GameConstants.HIT_TIME;
                    break;
                default:
                    this.penaltyTimer = GameConstants.HIT_TIME;
                    break;
            }
        }
    }

    /** Queues an action unless one with a lower priority value is already pending. */
    private void queueAction(final int pendingAction, final int actionDuration, final boolean actionFlag, final int pendingPriority, final int actionParam, final int actionSpeed) {
        // A lower priority value wins; an equal one does not replace the pending action. Replacing
        // always restarts effectFrame at 0.
        if (this.effectId == -1 || this.pendingPriority > pendingPriority) {
            this.effectId = pendingAction;
            this.effectFrame = 0;
            this.effectLength = actionDuration;
            this.effectLoops = actionFlag;
            this.pendingPriority = pendingPriority;
            this.hasEffect = true;
            this.effectScale = actionParam;
            this.effectOffset = actionSpeed;
        }
    }

    private static void awardFlags(final Actor first, final Actor second) {
        // Fires only while penaltyTimer still equals the HIT_TIME that takeDamage sets. Mode 1
        // outranks mode 3, which outranks mode 2.
        if (!GameCanvas.resultDecided && GameCanvas.missionMode == 17) {
            if ((first.mode == 0 && first.penaltyTimer == GameConstants.HIT_TIME) || (second.mode == 0 && second.penaltyTimer == GameConstants.HIT_TIME)) {
                if (first.mode == 1 || second.mode == 1) {
                    GameCanvas.tensionEvents |= 0x4;
                } else if (first.mode == 3 || second.mode == 3) {
                    GameCanvas.tensionEvents |= 0x10;
                } else if (first.mode == 2 || second.mode == 2) {
                    GameCanvas.tensionEvents |= 0x2;
                }
            }
        }
    }

    private void beginAction(final boolean stopping, final boolean flying) {
        int special = 0;
        // Mode 2 raises tensionEvents bit 2 like other modes but earns no reward bit.
        if (this.blockTimer > 0) {
            if (this.mode == 1) {
                GameCanvas.nitroRewards |= 16;
                GameCanvas.tensionEvents |= 4;
            } else if (this.mode == 3) {
                GameCanvas.nitroRewards |= 64;
                GameCanvas.tensionEvents |= 16;
            } else {
                if (this.mode != 2) {
                    GameCanvas.nitroRewards |= 8;
                }
                GameCanvas.tensionEvents |= 2;
            }
        }
        if (this.blockTimer > 0 && this.mode == 1) {
            GameCanvas.queueHudMessage(115);
            if (GameCanvas.missionMode == 4) {
                GameCanvas.enemyHits = GameCanvas.enemyHits + 1;
            }
            special = 1;
        }
        this.scriptSpins = stopping;
        // scriptCrashes is always true, so HOLD_TIME is always part of scriptTime.
        this.scriptCrashes = true;
        this.scriptLaunches = flying;
        this.scriptTime = 0;
        if (this.scriptSpins) {
            this.scriptTime += GameConstants.SPIN_SEQUENCE_TIME;
        }
        if (this.scriptCrashes) {
            this.scriptTime += GameConstants.HOLD_TIME;
        }
        if (this.scriptLaunches) {
            this.scriptTime += GameConstants.FLIGHT_STAGE_TIME;
        }
        if (GameCanvas.queuedMessage == 115 || (special != 0 && !GameCanvas.isEnded)) {
            GameCanvas.cameraLocked = true;
            GameCanvas.cameraLift = 0;
            GameCanvas.cornerFlag = true;
            // bonusPoints is twice scriptTime.
            GameCanvas.bonusPoints = this.scriptTime << 1;
        }
        // -1 when posY is below the player's; ties give 1.
        if (this.posY < GameCanvas.player.posY) {
            this.sideOfPlayer = -1;
        } else {
            this.sideOfPlayer = 1;
        }
        this.scriptStep = 1;
        // Leaves the actor crashed, so takeDamage ignores hits until this is cleared.
        this.crashed = true;
    }

    /** Draws the frame matching progress out of total; returns true once the last frame is reached. */
    private static boolean drawAnimProgress(final Sprite sprite, final int anim, final int x, final int y, final int progress, final int total) {
        boolean ovf = false;
        final int frameCount = sprite.frameCount(anim);
        // total must be nonzero. Progress 5 of 10 with 8 frames draws frame 4. The flag turns true
        // only once progress reaches total; at 9 the last frame 7 is drawn and false returned.
        int frame = progress * frameCount / total;
        if (frame > frameCount - 1) {
            frame = frameCount - 1;
            ovf = true;
        }
        sprite.paint(GameCanvas.graphics, anim, frame, x, y, 0);
        return ovf;
    }

    private int getLeftEdge() {
        // localX is clamped to 0..segmentTileCounts-1 so tileEdgeFlags is read inside this row.
        final int row = this.localX < 0 ? 0 : this.localX;
        final int lx = this.localX > GameCanvas.segmentTileCounts[this.segmentId] - 1 ? GameCanvas.segmentTileCounts[this.segmentId] - 1 : row;
        // Bits 2-3 give the left inset in tiles; 2 yields 2*laneWidth - halfWidth.
        final int e = (GameCanvas.tileEdgeFlags[lx + GameCanvas.segmentTileStarts[this.segmentId]] >> 2) & 0x3;
        return e * GameCanvas.laneWidth - GameCanvas.halfWidth;
    }

    private void chooseTarget(final int chance) {
        boolean explore = false;
        int sameSide = 0;
        // The remainder can be negative, hence fixedAbs; a chance of 99 or more never skips at
        // random.
        final boolean skipByChance = GameCanvas.fixedAbs(GameCanvas.nextRandom() % 100) > chance;
        final boolean busy = (this.mode == 1 && (this.state == 3 || this.state == 4)) || (this.mode == 2 && (this.state == 3 || this.state == 4 || this.state == 2));
        explore = (skipByChance) || busy;
        if (!explore) {
            // The lateral step is half the chance, raised to the full chance once a target side is
            // found.
            int step = chance * 50 / 100;
            this.targetAction = -1;
            final Actor playerCar = GameCanvas.player;
            int chosenAction = -1;
            // The player counts only when ahead in the same row and facing with overlapping
            // extents; the side then follows from the sign of the player's posY.
            if (this.segmentId == playerCar.segmentId && this.towardNodeB == playerCar.towardNodeB && (this.localX < playerCar.localX || (this.localX == playerCar.localX && this.subTilePos < playerCar.subTilePos))) {
                final short ownLeft = this.carSpecs[this.leanFrame + 6];
                final short ownRight = this.carSpecs[6 - this.leanFrame];
                final short playerLeft = playerCar.carSpecs[playerCar.leanFrame + 6];
                final short playerRight = playerCar.carSpecs[6 - playerCar.leanFrame];
                chosenAction = (this.posY - ownLeft <= playerCar.posY + playerRight && this.posY + ownRight >= playerCar.posY - playerLeft) ? ((playerCar.posY <= 0) ? 1 : 0) : -1;
            }
            int distance;
            if (chosenAction != -1 && (distance = GameCanvas.fixedAbs(this.trackDistanceTo(GameCanvas.player))) < Integer.MAX_VALUE) {
                this.targetUnit = GameCanvas.player;
            } else {
                distance = Integer.MAX_VALUE;
                chosenAction = -1;
            }
            // The nearest candidate by trackDistanceTo wins. Mode 3 ignores the bonus object, as does any
            // mode while there is none; enemies sharing speedScale and this actor are skipped.
            if (this.mode != 3 && GameCanvas.chaserCar != null) {
                final int cz = this.dodgeSide(GameCanvas.chaserCar);
                if (cz != -1) {
                    final int dist = GameCanvas.fixedAbs(this.trackDistanceTo(GameCanvas.chaserCar));
                    if (dist < distance) {
                        chosenAction = cz;
                        this.targetUnit = GameCanvas.chaserCar;
                        distance = dist;
                    }
                }
            }
            for (int iz = 0; iz < GameCanvas.enemyCount; ++iz) {
                final Actor rival = GameCanvas.rivalCars[iz];
                if (rival != null && rival.speedScale != this.speedScale) {
                    final int rivalSide = this.dodgeSide(rival);
                    if (rivalSide != -1) {
                        final int rivalDistance = GameCanvas.fixedAbs(this.trackDistanceTo(rival));
                        if (rivalDistance < distance) {
                            chosenAction = rivalSide;
                            this.targetUnit = rival;
                            distance = rivalDistance;
                        }
                    }
                }
            }
            for (int iz = 0; iz < GameCanvas.trafficCounts[GameCanvas.levelIndex]; ++iz) {
                final Actor trafficCar = GameCanvas.trafficCars[iz];
                if (trafficCar != null && trafficCar != this) {
                    final int trafficSide = this.dodgeSide(trafficCar);
                    if (trafficSide != -1) {
                        final int trafficDistance = GameCanvas.fixedAbs(this.trackDistanceTo(trafficCar));
                        if (trafficDistance < distance) {
                            chosenAction = trafficSide;
                            this.targetUnit = trafficCar;
                            distance = trafficDistance;
                        }
                    }
                }
            }
            // A near non-player target gets chosenAction 2, which neither side branch below moves
            // for.
            if (distance < 100 && this.targetUnit != GameCanvas.player) {
                chosenAction = 2;
            }
            if (chosenAction != -1) {
                this.targetAction = chosenAction;
                this.dodgeTile = this.localX;
                step = chance * 100 / 100;
            } else if (this.targetUnit != null) {
                if (this.localX <= this.targetUnit.localX && (this.localX != this.targetUnit.localX || this.subTilePos <= this.targetUnit.subTilePos + 100)) {
                    this.targetAction = 3;
                    this.dodgeTile = -1;
                    chosenAction = 3;
                } else {
                    this.targetUnit = null;
                }
            }
            int here = -1;
            if (this.localX > 0 && this.localX < GameCanvas.segmentTileCounts[this.segmentId]) {
                here = this.chooseTileAction(this.localX);
            }
            if (this.targetUnit != null && this.targetUnit.towardNodeB == this.towardNodeB && this.mode != 1) {
                sameSide = 1;
            }
            // dodgeTile holds the obstacle row being avoided; until it is reached the dodge
            // continues. An obstacle exactly one row ahead uses a fixed step of 75.
            if (this.localX < this.dodgeTile && here == -1 && chosenAction == -1) {
                this.targetAction = this.chooseTileAction(this.dodgeTile);
                if (this.dodgeTile == this.localX + 1) {
                    step = 75;
                }
                if (this.targetAction == -1) {
                    this.targetAction = 3;
                }
            } else if (this.localX > this.dodgeTile || (this.localX == 0 && chosenAction == -1) || sameSide == 0) {
                int next = -1;
                if (this.localX + 1 > 0 && this.localX < GameCanvas.segmentTileCounts[this.segmentId]) {
                    next = this.chooseTileAction(this.localX + 1);
                }
                int afterNext = -1;
                if (this.localX + 2 > 0 && this.localX + 2 < GameCanvas.segmentTileCounts[this.segmentId]) {
                    afterNext = this.chooseTileAction(this.localX + 2);
                }
                // Otherwise look up to two rows ahead; the nearest obstacle wins.
                if (here != -1) {
                    this.targetAction = here;
                    this.dodgeTile = this.localX;
                } else if (next != -1) {
                    this.targetAction = next;
                    this.dodgeTile = this.localX + 1;
                    step = 75;
                } else if (afterNext != -1) {
                    this.targetAction = afterNext;
                    this.dodgeTile = this.localX + 2;
                } else {
                    this.targetAction = -1;
                }
            }
            // missionMode 4 moves a third as far.
            if (GameCanvas.missionMode == 4) {
                step /= 3;
            }
            if (this.targetAction == 0) {
                if (this.towardNodeB == GameCanvas.player.towardNodeB) {
                    this.posY -= step;
                } else {
                    this.posY += step;
                }
                // The range runs from firstLaneCenter + laneWidth/10 to its negative, so it is non-empty
                // only when firstLaneCenter is at most -laneWidth/10.
                if (this.posY < GameCanvas.firstLaneCenter + GameCanvas.laneWidth / 10) {
                    this.posY = GameCanvas.firstLaneCenter + GameCanvas.laneWidth / 10;
                } else if (this.posY > -GameCanvas.firstLaneCenter - GameCanvas.laneWidth / 10) {
                    this.posY = -GameCanvas.firstLaneCenter - GameCanvas.laneWidth / 10;
                }
            } else if (this.targetAction == 1) {
                if (this.towardNodeB == GameCanvas.player.towardNodeB) {
                    this.posY += step;
                } else {
                    this.posY -= step;
                }
                if (this.posY < GameCanvas.firstLaneCenter + GameCanvas.laneWidth / 10) {
                    this.posY = GameCanvas.firstLaneCenter + GameCanvas.laneWidth / 10;
                } else if (this.posY > -GameCanvas.firstLaneCenter - GameCanvas.laneWidth / 10) {
                    this.posY = -GameCanvas.firstLaneCenter - GameCanvas.laneWidth / 10;
                }
            } else if (this.targetAction != 3 && this.localX >= 0 && this.localX < GameCanvas.segmentTileCounts[this.segmentId]) {
                // With no side chosen, posY drifts by 10 toward the band of the playerLaneMask slot,
                // inverted when facing opposite the player.
                final int slot = this.findBitIndex(this.towardNodeB != GameCanvas.player.towardNodeB ? ~GameCanvas.playerLaneMask : GameCanvas.playerLaneMask, this.laneSlot, this.localX);
                if (this.posY < GameCanvas.firstLaneCenter + -GameCanvas.firstLaneCenter / 2 * slot + GameCanvas.laneWidth / 4 + GameCanvas.laneWidth / 8 * (slot % 2)) {
                    this.posY += 10;
                } else if (this.posY > GameCanvas.firstLaneCenter + -GameCanvas.firstLaneCenter / 2 * slot + GameCanvas.laneWidth / 3 + GameCanvas.laneWidth / 8 * (slot % 2)) {
                    this.posY -= 10;
                }
            }
            if (this.targetAction == -1) {
                this.dodgeTile = -1;
            }
        }
    }

    static void resetBuffers() {
        // Only SAT is zeroed; SLO, MINV and MAXV keep their contents.
        for (int i = 0; i < 5; ++i) {
            Actor.SAT[i] = 0;
        }
        Actor.motionPointer = 0;
        Actor.motionCount = 0;
    }

    private int getRightEdge() {
        final int row = this.localX < 0 ? 0 : this.localX;
        final int lx = this.localX > GameCanvas.segmentTileCounts[this.segmentId] - 1 ? GameCanvas.segmentTileCounts[this.segmentId] - 1 : row;
        // Bits 4-5 give the right inset in tiles, measured in from halfWidth.
        final int e = (GameCanvas.tileEdgeFlags[lx + GameCanvas.segmentTileStarts[this.segmentId]] >> 4) & 0x3;
        return GameCanvas.halfWidth - e * GameCanvas.laneWidth;
    }

    private static int leanTarget;
    private static int leanSoft;
    private static int segmentIndex;
    private static int leanHard;
    private static int lowGear;
    private static boolean slowMode;
    private static int pushForce;
    static boolean tipShown = false;
    private static int[] puffLife = new int[5];
    private static int[] puffLifetime = new int[5];
    private static int[] puffX = new int[5];
    private static int[] puffY = new int[5];
    static int puffSpawnTimer = 0;
    private static int nextPuffSlot = 0;
    int accelRate;
    boolean active;
    private int chosenExit;
    private int steerFlag;
    private int steerValue;
    private int steerHeld;
    private int bodyAngle;
    int targetSpeed;
    private int auxCounter;
    int prevLocalX;
    int prevPosY;
    int distanceB;
    int travelHeading;
    int segmentTile;
    public int[] routeExits;
    boolean exitChosen;
    int roadScreenY;
    private boolean boostLock;
    private boolean noContact;
    int checkpointsPassed = 0;
    int scaleStep = 1;
    private int routeStep = 0;
    private int pathLength = 0;
    private int[] routePath = new int[100];

    /**
     * Six particles are emitted from the actor's point, mirrored into the player's frame when the
     * two face different ways. The first four come in pairs with opposite sideways speeds, the
     * fifth has none, and the last is offset by pX from posY with fixed values.
     */
    private void spawnExhaust(int v) {
        // In mode 3, during missionMode 9 or 18, the sprite comes from rivalCars[0]'s carModel.
        int source = mode == 3 && (GameCanvas.missionMode == 9 || GameCanvas.missionMode == 18) ? GameCanvas.rivalCars[0].carModel : carModel;
        int spriteIndex = GameCanvas.carDrawInfo[source][1];
        // Exceptions from the sprite lookup or queueAction are dropped, so the particles are still
        // emitted.
        try {
            queueAction(0, v, false, 0, 3, -(GameCanvas.sprites[spriteIndex].getFrameWidth(5) >> 1));
        } catch (Exception e) {
        }
        short s = carSpecs[12];
        int h = s >> 1;
        // leanFrame + 6 indexes 2 to 10 while leanFrame stays within plus or minus 4.
        short pX = carSpecs[leanFrame + 6];
        int pZ = GameCanvas.toFixed(3000) / 1000;
        int pW = localX;
        int pH = subTilePos;
        int pA = posY;
        // mirror the position when the player drives the other way
        if (towardNodeB != GameCanvas.player.towardNodeB) {
            pW = GameCanvas.reverseIndex(segmentId, localX);
            pH = GameCanvas.reverseSubTile(subTilePos);
            pA = GameCanvas.negate(posY);
        }
        GameCanvas.pushAnimatedParticle(segmentId, pW, pA, pH + h, altitude + 150,
                GameCanvas.toFixed(GameCanvas.randomRange(35, 55)) * 10 / 36, speed,
                GameCanvas.toFixed(GameCanvas.randomRange(35, 55)) * 10 / 36, pZ,
                GameCanvas.randomRange(1, 4), GameCanvas.toFixed(600) / 1000,
                GameCanvas.toFixed(GameCanvas.randomRange(35, 55)) * 10 / 36, 2, false);
        GameCanvas.pushAnimatedParticle(segmentId, pW, pA, pH + h, altitude + 150,
                -(GameCanvas.toFixed(GameCanvas.randomRange(35, 55)) * 10 / 36), speed,
                GameCanvas.toFixed(GameCanvas.randomRange(35, 55)) * 10 / 36, pZ,
                GameCanvas.randomRange(1, 4), GameCanvas.toFixed(600) / 1000,
                GameCanvas.toFixed(GameCanvas.randomRange(35, 55)) * 10 / 36, 2, false);
        GameCanvas.pushAnimatedParticle(segmentId, pW, pA, pH + h, altitude + 150,
                GameCanvas.toFixed(GameCanvas.randomRange(20, 30)) * 10 / 36,
                speed - GameCanvas.toFixed(GameCanvas.randomRange(20, 30)) * 10 / 36,
                GameCanvas.toFixed(GameCanvas.randomRange(35, 55)) * 10 / 36, pZ,
                GameCanvas.randomRange(1, 4), GameCanvas.toFixed(600) / 1000,
                GameCanvas.toFixed(GameCanvas.randomRange(35, 55)) * 10 / 36, 2, false);
        GameCanvas.pushAnimatedParticle(segmentId, pW, pA, pH + h, altitude + 150,
                -(GameCanvas.toFixed(GameCanvas.randomRange(20, 30)) * 10 / 36),
                speed - GameCanvas.toFixed(GameCanvas.randomRange(20, 30)) * 10 / 36,
                GameCanvas.toFixed(GameCanvas.randomRange(35, 55)) * 10 / 36, pZ,
                GameCanvas.randomRange(1, 4), GameCanvas.toFixed(600) / 1000,
                GameCanvas.toFixed(GameCanvas.randomRange(35, 55)) * 10 / 36, 2, false);
        GameCanvas.pushAnimatedParticle(segmentId, pW, pA, pH + h, altitude + 150, 0,
                speed - GameCanvas.toFixed(GameCanvas.randomRange(35, 55)) * 10 / 36,
                GameCanvas.toFixed(GameCanvas.randomRange(35, 55)) * 10 / 36, pZ,
                GameCanvas.randomRange(1, 4), GameCanvas.toFixed(600) / 1000,
                GameCanvas.toFixed(GameCanvas.randomRange(35, 55)) * 10 / 36, 2, false);
        GameCanvas.pushAnimatedParticle(segmentId, pW, pA - pX, pH + s, altitude + 50,
                -(GameCanvas.toFixed(10) * 10 / 36), speed, GameCanvas.toFixed(75) * 10 / 36,
                GameCanvas.toFixed(4000) / 1000, 4, GameCanvas.toFixed(400) / 1000,
                GameCanvas.toFixed(100) * 10 / 36, 1, true);
    }

    /**
     * With analogSteerOn on and neither right key (4 or 12) held, a negative analogSteer also
     * counts as steering left. An analogSteer of zero leaves only keys 3 and 10.
     */
    private static boolean isSteerLeftRequested() {
        return GameCanvas.analogSteerOn && !GameCanvas.isHeld(4) && !GameCanvas.isHeld(12) && GameCanvas.analogSteer < 0
                || GameCanvas.isHeld(3) || GameCanvas.isHeld(10);
    }

    /**
     * newFacing is taken as is when it is one of the segment's two exits. When the exits sum to an
     * even number, any other heading is ignored. Otherwise, a heading opposite one exit becomes
     * the other exit.
     */
    private void setDirection(int newFacing) {
        int exitA = getOrientationExit(GameCanvas.segmentNodeA[segmentId], segmentId);
        int exitB = getOrientationExit(GameCanvas.segmentNodeB[segmentId], segmentId);
        if (newFacing == exitA) {
            compassDir = newFacing;
        } else if (newFacing == exitB) {
            compassDir = newFacing;
        } else if ((exitB + exitA) % 2 == 0) {
            return;
        }
        if ((newFacing + 2) % 4 == exitA) {
            compassDir = exitB;
        } else if ((newFacing + 2) % 4 == exitB) {
            compassDir = exitA;
        }
        // Headings 0 and 3 count as facing left, and facing left follows the B edge.
        if (compassDir != 0 && compassDir != 3) {
            towardNodeB = false;
        } else {
            towardNodeB = true;
        }
        if (towardNodeB) {
            nextNode = GameCanvas.segmentNodeB[segmentId];
        } else {
            nextNode = GameCanvas.segmentNodeA[segmentId];
        }
        if (mode == 0) {
            GameCanvas.playerNodeAhead = nextNode;
        }
        setTargetAngle(compassDir);
        bodyHeading = 0;
        travelHeading = 0;
    }

    private void advanceEffectTimer(int dt) {
        if ( effectId >= 0 ) {
            effectFrame += dt;
            // An effect runs while effectFrame is at most effectLength and ends only once it passes
            // it.
            if ( effectFrame <= effectLength ) return;
            // looping effects wrap around, others end here
            if ( effectLoops ) {
                // The overshoot is kept: effectLength 10, effectFrame 8 and dt 5 give 3, not 0.
                effectFrame -= effectLength;
                return;
            }
            // A finished effect is cleared before advanceTutorial(7) is called.
            resetEffect();
            GameCanvas.advanceTutorial( 7 );
        }
    }

    /**
     * This mirrors isSteerLeftRequested: a positive analogSteer counts when keys 3 and 10 are up.
     * analogSteer can never trigger both at once.
     */
    private static boolean isSteerRightRequested() {
        return GameCanvas.analogSteerOn && !GameCanvas.isHeld(3) && !GameCanvas.isHeld(10) && GameCanvas.analogSteer > 0
                || GameCanvas.isHeld(4) || GameCanvas.isHeld(12);
    }

    private void resetEffect() {
        effectId = -1;
        effectFrame = 0;
        pendingPriority = 100;
    }

    private void updateSegmentEntry() {
        // From segmentTileCounts + 6 on, a scripted exit that differs from compassDir switches to moveMode 1
        // with a fixed targetSpeed value. This is skipped in missionMode 16 or once an exit is chosen.
        if (localX >= GameCanvas.segmentTileCounts[segmentId] + 10 - 4 && routeExits[routeStep] < 5 && routeExits[routeStep] != compassDir
                && !exitChosen && GameCanvas.missionMode != 16) {
            moveMode = 1;
            targetSpeed = GameCanvas.toFixed(130) * 10 / 36;
            nitroTimeLeft = 0;
        }
        // The exit is chosen in the window from segmentTileCounts + 7 to segmentTileCounts + 10 inclusive.
        if (localX >= GameCanvas.segmentTileCounts[segmentId] + 10 - 3 && localX <= GameCanvas.segmentTileCounts[segmentId] + 10) {
            // choose the exit once when reaching the end of the segment
            if (!exitChosen) {
                // routeExits entries below 5 are scripted exits read in turn. An entry of 4 wraps to
                // the first entry, so routeStep ends at 1.
                if (routeExits[routeStep] < 5) {
                    chosenExit = routeExits[routeStep];
                    if (chosenExit == 4) {
                        routeStep = 0;
                        chosenExit = routeExits[routeStep];
                    }
                    routeStep++;
                } else {
                    // Otherwise a free exit is searched for. On -1 the actor turns round and the
                    // rest of this update is skipped.
                    chosenExit = chooseRandomExit(nextNode, segmentId);
                    if (chosenExit == -1) {
                        reverseDirection();
                        return;
                    }
                }
                // This is posY / laneWidth + 1; for example, posY 20 with laneWidth 16 gives 2.
                segmentIndex = (posY + GameCanvas.laneWidth) / GameCanvas.laneWidth;
                exitChosen = true;
            }
            // While the chosen exit lies to one side, bodyAngle is driven toward -512 or +512 and
            // held there once reached.
            if (isRightTurn(compassDir, chosenExit)) {
                if (bodyAngle > -512) {
                    advanceDrift(-512, 8192);
                } else {
                    bodyAngle = -512;
                }
            } else if (isLeftTurn(compassDir, chosenExit)) {
                if (bodyAngle < 512) {
                    advanceDrift(512, 8192);
                } else {
                    bodyAngle = 512;
                }
            }
        } else if (localX < 0) {
            // Just past the start of a segment, a bodyHeading beyond 16 either way is steered back
            // toward zero. Within 16 it is moved into distanceB and cleared, switching to moveMode
            // 2.
            if (bodyHeading < 0) {
                if (bodyHeading < -16) {
                    advanceDrift(512, 6144);
                } else {
                    distanceB -= bodyHeading;
                    bodyHeading = 0;
                    travelHeading = 0;
                    moveMode = 2;
                }
            }
            if (bodyHeading > 0) {
                if (bodyHeading > 16) {
                    advanceDrift(-512, 6144);
                } else {
                    distanceB -= bodyHeading;
                    bodyHeading = 0;
                    travelHeading = 0;
                    moveMode = 2;
                }
            }
            // Clearing exitChosen lets the next segment end pick a new exit.
            exitChosen = false;
        }
    }

    private boolean isAtNextCheckpoint() {
        return GameCanvas.nextCheckpointSegment == segmentId && segmentTile == GameCanvas.nextCheckpointTile;
    }

    /**
     * This runs only when the level has a positive timeLimits entry, timerMs is not positive and
     * missionMode is not 18. It returns true whenever those hold, whichever branch ran. goalValue
     * 1, 2 or 3 follows the first met of medalThresholds rows 0, 1 and 2; 4 is set when none
     * applies.
     */
    private static boolean updateGoals() {
        boolean result = false;
        if (GameCanvas.timeLimits[GameCanvas.levelIndex] > 0 && GameCanvas.timerMs <= 0L && GameCanvas.missionMode != 18) {
            if (GameCanvas.missionMode == 2) {
                // raceTimeMs ranks lower-is-better against table values times 1000, so a table
                // value of 45 means below 45000. Rows 0 and 1 use a strict test and row 2 allows
                // equality.
                if (GameCanvas.cellTypes[GameCanvas.raceLevelIndex] == 0 && GameCanvas.resultDecided
                        && GameCanvas.raceTimeMs <= GameCanvas.medalThresholds[2][GameCanvas.levelIndex] * 1000) {
                    GameCanvas.goalValue = 3;
                    if (GameCanvas.raceTimeMs < GameCanvas.medalThresholds[0][GameCanvas.levelIndex] * 1000) {
                        GameCanvas.goalValue = 1;
                    } else if (GameCanvas.raceTimeMs < GameCanvas.medalThresholds[1][GameCanvas.levelIndex] * 1000) {
                        GameCanvas.goalValue = 2;
                    }
                    GameCanvas.missionFailed = false;
                    GameCanvas.resultDecided = true;
                    GameCanvas.goalIcon = GameCanvas.goalValue;
                } else if (GameCanvas.raceTimeMs > GameCanvas.timeLimits[GameCanvas.levelIndex] * 1000) {
                    GameCanvas.missionFailed = true;
                    GameCanvas.resultDecided = true;
                    GameCanvas.goalValue = 4;
                    GameCanvas.goalIcon = 4;
                    GameCanvas.isMuted = true;
                }
            } else if (GameCanvas.missionMode == 4 && GameCanvas.collectedCount >= GameCanvas.medalThresholds[2][GameCanvas.levelIndex]) {
                // collectedCount here, and smashCount below, rank higher-is-better using >=.
                GameCanvas.goalValue = 3;
                if (GameCanvas.collectedCount >= GameCanvas.medalThresholds[0][GameCanvas.levelIndex]) {
                    GameCanvas.goalValue = 1;
                } else if (GameCanvas.collectedCount >= GameCanvas.medalThresholds[1][GameCanvas.levelIndex]) {
                    GameCanvas.goalValue = 2;
                }
                GameCanvas.missionFailed = false;
                GameCanvas.resultDecided = true;
                GameCanvas.goalIcon = GameCanvas.goalValue;
            } else if (GameCanvas.missionMode == 5 && GameCanvas.smashCount >= GameCanvas.medalThresholds[2][GameCanvas.levelIndex]) {
                GameCanvas.goalValue = 3;
                if (GameCanvas.smashCount >= GameCanvas.medalThresholds[0][GameCanvas.levelIndex]) {
                    GameCanvas.goalValue = 1;
                } else if (GameCanvas.smashCount >= GameCanvas.medalThresholds[1][GameCanvas.levelIndex]) {
                    GameCanvas.goalValue = 2;
                }
                GameCanvas.missionFailed = false;
                GameCanvas.resultDecided = true;
                GameCanvas.goalIcon = GameCanvas.goalValue;
            } else if (GameCanvas.missionMode == 19) {
                GameCanvas.missionFailed = true;
                GameCanvas.resultDecided = true;
                GameCanvas.goalIcon = GameCanvas.goalValue;
                GameCanvas.isMuted = true;
            } else if (GameCanvas.missionMode == 20) {
                if (GameCanvas.rampJumps >= GameCanvas.missionTargets[GameCanvas.levelIndex]) {
                    GameCanvas.missionFailed = false;
                    GameCanvas.resultDecided = true;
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
     * When missionFailed is already set this returns true at once. Otherwise it returns false only
     * when the final goalValue is within maxPassPlaces for the level, or in missionMode 18 while
     * rivalCars[0].state is 2 or its health 0. Every early exit returns true.
     */
    static boolean checkFinish() {
        boolean result = true;
        if (!GameCanvas.missionFailed) {
            if (GameCanvas.missionMode == 4) {
                if (GameCanvas.collectedCount < GameCanvas.medalThresholds[2][GameCanvas.levelIndex]) {
                    GameCanvas.goalIcon = 4;
                    GameCanvas.goalValue = 4;
                    return result;
                }
                GameCanvas.goalValue = 3;
                if (GameCanvas.collectedCount >= GameCanvas.medalThresholds[0][GameCanvas.levelIndex]) {
                    GameCanvas.goalValue = 1;
                } else if (GameCanvas.collectedCount >= GameCanvas.medalThresholds[1][GameCanvas.levelIndex]) {
                    GameCanvas.goalValue = 2;
                }
                GameCanvas.goalIcon = GameCanvas.goalValue;
            } else if (GameCanvas.missionMode == 5) {
                // In state 5, falling short of row 2 ends the run at once with the current
                // goalValue.
                if (GameCanvas.smashCount < GameCanvas.medalThresholds[2][GameCanvas.levelIndex]) {
                    GameCanvas.goalIcon = GameCanvas.goalValue;
                    GameCanvas.resultDecided = true;
                    GameCanvas.missionFailed = true;
                    return result;
                }
            } else if (GameCanvas.missionMode == 2 && GameCanvas.timeLimits[GameCanvas.levelIndex] > 0) {
                if (GameCanvas.cellTypes[GameCanvas.raceLevelIndex] == 0 && GameCanvas.resultDecided
                        && GameCanvas.raceTimeMs <= GameCanvas.medalThresholds[2][GameCanvas.levelIndex] * 1000) {
                    GameCanvas.goalValue = 3;
                    if (GameCanvas.raceTimeMs < GameCanvas.medalThresholds[0][GameCanvas.levelIndex] * 1000) {
                        GameCanvas.goalValue = 1;
                    } else if (GameCanvas.raceTimeMs < GameCanvas.medalThresholds[1][GameCanvas.levelIndex] * 1000) {
                        GameCanvas.goalValue = 2;
                    }
                    GameCanvas.missionFailed = false;
                    GameCanvas.goalIcon = GameCanvas.goalValue;
                } else if (GameCanvas.raceTimeMs > GameCanvas.timeLimits[GameCanvas.levelIndex] * 1000) {
                    GameCanvas.missionFailed = true;
                    GameCanvas.resultDecided = true;
                    GameCanvas.goalValue = 4;
                    GameCanvas.goalIcon = 4;
                    GameCanvas.isMuted = true;
                    return result;
                }
            } else {
                if (GameCanvas.missionMode == 18) {
                    // the rival is not wrecked: neither in state 2 nor (this frame) out of health
                    if (GameCanvas.rivalCars[0].state != 2 && GameCanvas.rivalCars[0].carHealth > 0) {
                        GameCanvas.goalIcon = GameCanvas.goalValue;
                        GameCanvas.goalValue = 4;
                        return result;
                    }
                    return false;
                }
                if (GameCanvas.missionMode == 7) {
                    if (GameCanvas.gapTimer >= Timing.tailGapTimeout) {
                        GameCanvas.missionFailed = true;
                        GameCanvas.resultDecided = true;
                        GameCanvas.goalIcon = GameCanvas.goalValue;
                        GameCanvas.goalValue = 4;
                        return result;
                    }
                } else if (GameCanvas.missionMode == 16) {
                    if (GameCanvas.gapTimer >= Timing.chaseGapTimeout) {
                        GameCanvas.missionFailed = true;
                        GameCanvas.resultDecided = true;
                        GameCanvas.goalIcon = GameCanvas.goalValue;
                        GameCanvas.goalValue = 4;
                        return result;
                    }
                } else if (GameCanvas.missionMode == 17) {
                    if (GameCanvas.raceTimeMs > GameCanvas.timeLimits[GameCanvas.levelIndex] * 1000) {
                        GameCanvas.missionFailed = true;
                        GameCanvas.resultDecided = true;
                        GameCanvas.goalValue = 4;
                        GameCanvas.goalIcon = 4;
                        GameCanvas.isMuted = true;
                        return result;
                    }
                    if (GameCanvas.tensionLevel == 100) {
                        GameCanvas.missionFailed = true;
                        GameCanvas.resultDecided = true;
                        GameCanvas.goalValue = 4;
                        GameCanvas.goalIcon = 4;
                        return result;
                    }
                } else if (GameCanvas.missionMode == 6) {
                    // A jumpMeters of zero returns here even when the table value is zero.
                    if (GameCanvas.jumpMeters < GameCanvas.missionTargets[GameCanvas.levelIndex] || GameCanvas.jumpMeters == 0) {
                        return result;
                    }
                } else if (GameCanvas.missionMode == 20) {
                    if (GameCanvas.rampJumps < GameCanvas.missionTargets[GameCanvas.levelIndex] || !GameCanvas.resultDecided) {
                        return result;
                    }
                    GameCanvas.missionFailed = false;
                } else if (GameCanvas.missionMode == 21) {
                    return result;
                }
            }
            // A goalValue above the level's maxPassPlaces value is moved to the icon and replaced by
            // 4.
            if (GameCanvas.goalValue > GameCanvas.maxPassPlaces[GameCanvas.levelIndex]) {
                GameCanvas.goalIcon = GameCanvas.goalValue;
                GameCanvas.goalValue = 4;
            } else {
                result = false;
            }
        }
        return result;
    }

    private void drawOnTrack(int x, int y, int frame, int scale) {
        // The body sprite and palette come from the player's carModel and paletteIndex, not this actor's.
        int spriteIndex = GameCanvas.carDrawInfo[GameCanvas.player.carModel][1];
        Sprite spr = GameCanvas.sprites[spriteIndex];
        if (!GameCanvas.hasNoShadow(segmentId, localX)) {
            int shadowX = screenX;
            int shadowY = roadScreenY + Layout.playerCarDy;
            // The shadow is drawn only in mode 0, while the point is not hidden and getFlashTimer
            // is below 127. A crashed actor uses crashShadowFrame instead of the lean frame, leanFrame + 6.
            if (mode == 0 && GameCanvas.getFlashTimer() < 127) {
                int drawnFrame = crashed ? crashShadowFrame : leanFrame + 6;
                GameCanvas.sprites[10].paintFrame(GameCanvas.graphics, drawnFrame, shadowX, shadowY, 0);
            }
        }
        spr.setPalette(GameCanvas.player.paletteIndex);
        if (GameCanvas.gameState == 72) {
            frame = 5;
        }
        // Scales below 4096 are drawn scaled. At 4096 and above the frame is drawn unscaled, so it
        // is never enlarged.
        if (scale < 4096) {
            spr.drawFrameScaled(GameCanvas.graphics, frame, x, y + Layout.playerCarDy, 0, GameCanvas.fixedToInt(scale * 100));
        } else {
            spr.paintFrame(GameCanvas.graphics, frame, x, y + Layout.playerCarDy, 0);
        }
        if (GameCanvas.gameState == GameCanvas.RACE && GameCanvas.activeIndex == -1) {
            if (GameCanvas.hintVisible && GameCanvas.cameraLift <= 0) {
                GameCanvas.renderer.beginBlend(5, 5, 5, 2);
                GameCanvas.renderer.drawFramePair(GameCanvas.graphics, GameCanvas.sprites[40], 28, 29, 200, Layout.steerArrowsDy + 460, 0, 48, 0, true);
                GameCanvas.renderer.endBlend();
            }
            if (GameCanvas.cameraLift <= 0 && GameCanvas.currentMenu == null) {
                GameCanvas.renderer.beginBlend(15, 0, 0, 0);
                GameCanvas.renderer.drawFramePair(GameCanvas.graphics, GameCanvas.sprites[40], 30, 31, 50, Layout.brakeButtonDy + 450, 2, -2, 2, true);
                GameCanvas.renderer.endBlend();
            }
        }
        if (GameCanvas.popupAge < 4000) {
            // The anchor is taken from this frame's position only while popupAge is zero, then
            // kept.
            if (GameCanvas.popupAge == 0) {
                GameCanvas.popupX = x - 20;
                GameCanvas.popupY = y - 40;
            }
            GameCanvas.drawCheckpointPopup();
        }
        if (GameCanvas.gainTextAge < 4000) {
            // The same applies here: the pair is set only while gainTextY is zero.
            if (GameCanvas.gainTextY == 0) {
                GameCanvas.gainTextX = x - 20;
                GameCanvas.gainTextY = y - 40;
            }
            GameCanvas.drawGainText();
        }
    }

    /**
     * Popups use a five-slot ring held in static arrays shared by every Actor. Each slot counts
     * down by elapsed. While spawn is true, puffSpawnTimer counts down to the next popup, and slots
     * are reused in turn, so a sixth popup replaces the oldest.
     */
    private void updateSmokePuffs(int elapsed, int duration, boolean spawn) {
        for (int i = 0; i < 5; i++) {
            if (puffLife[i] > 0) {
                puffLife[i] -= elapsed;
            }
        }
        if (spawn) {
            if (puffSpawnTimer > 0) {
                puffSpawnTimer -= elapsed;
            }
            if (puffSpawnTimer <= 0) {
                puffLife[nextPuffSlot] = duration;
                puffLifetime[nextPuffSlot] = duration;
                puffSpawnTimer = GameConstants.POPUP_INTERVAL;
                puffX[nextPuffSlot] = screenX + GameCanvas.randomRange(-1, 2);
                puffY[nextPuffSlot] = screenY;
                nextPuffSlot = (nextPuffSlot + 1) % 5;
            }
        }
    }

    // Fills the actor's path with the cheapest chain of segments leading to the target's segment.
    private static void buildRoute(Actor actor, Actor target) {
        // A target segment of 255 or below zero leaves the path and pathLength untouched.
        if (target.segmentId != 255 && target.segmentId >= 0) {
            int fromLane = actor.segmentId;
            int exit = actor.segmentTile;
            int length = GameCanvas.segmentTileCounts[fromLane] + 20;
            int toLane = target.segmentId;
            int targetExit = target.segmentTile;
            int targetLength = GameCanvas.segmentTileCounts[toLane] + 20;
            if (fromLane == toLane) {
                // On the same segment, the position is flipped when facing left so it is measured
                // from the same end as targetExit. For example, segmentTileCounts 40 and exit 5 give 34.
                if ((actor.towardNodeB ? GameCanvas.segmentTileCounts[fromLane] - 1 - exit : exit) < targetExit) {
                    actor.routePath[0] = getOrientationExit(GameCanvas.segmentNodeB[fromLane], fromLane);
                } else {
                    actor.routePath[0] = getOrientationExit(GameCanvas.segmentNodeA[fromLane], fromLane);
                }
                actor.routePath[1] = fromLane;
                actor.routePath[2] = actor.routePath[0];
                actor.pathLength = 3;
            } else {
                byte edgeB = GameCanvas.segmentNodeB[fromLane];
                byte edgeA = GameCanvas.segmentNodeA[fromLane];
                byte targetEdgeB = GameCanvas.segmentNodeB[toLane];
                byte targetEdgeA = GameCanvas.segmentNodeA[toLane];
                // Start exits are turned by two of four, so 3 becomes 1 and 2 becomes 0.
                int startB = (getOrientationExit(edgeB, fromLane) + 2) % 4;
                int startA = (getOrientationExit(edgeA, fromLane) + 2) % 4;
                int endB = getOrientationExit(targetEdgeB, toLane);
                int endA = getOrientationExit(targetEdgeA, toLane);
                int[] routeBB = GameCanvas.shortestRoute(edgeB, targetEdgeB);
                int[] routeBA = GameCanvas.shortestRoute(edgeB, targetEdgeA);
                int[] routeAB = GameCanvas.shortestRoute(edgeA, targetEdgeB);
                int[] routeAA = GameCanvas.shortestRoute(edgeA, targetEdgeA);
                // Costs add the distance to the chosen end of each segment to the weights of the
                // segments between. With segmentTileCounts 50 and exit 5, the B side costs 15 and the A
                // side costs restA = 69 - 15 = 54; together they make the padded length 69.
                exit += 10;
                length--;
                int restA = length - exit;
                // The target segment is costed the same way: targetExit + 10 toward its B edge,
                // and the rest of its padded length toward its A edge.
                int targetFromB = targetExit + 10;
                int targetFromA = targetLength - 1 - targetFromB;
                int costBB = GameCanvas.routeLength(routeBB) + exit + targetFromB;
                int costBA = exit + GameCanvas.routeLength(routeBA) + targetFromA;
                int costAB = targetFromB + (GameCanvas.routeLength(routeAB) + restA);
                int costAA = GameCanvas.routeLength(routeAA) + restA + targetFromA;
                // reversed means the edge list from shortestRoute is walked from its end. That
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
                actor.routePath[0] = startA;
                actor.routePath[1] = fromLane;
                int count = 2;
                // An entry equal to the one just written is skipped, so no segment is listed twice
                // in a row. The 100-entry buffer fits up to 96 route entries besides the four
                // fixed slots.
                if (routeAA != null) {
                    if (reversed != 0) {
                        for (int j = routeAA.length - 1; j >= 0; j--) {
                            if (actor.routePath[count - 1] != routeAA[j]) {
                                actor.routePath[count++] = routeAA[j];
                            }
                        }
                    } else {
                        for (int j = 0; j < routeAA.length; j++) {
                            if (actor.routePath[count - 1] != routeAA[j]) {
                                actor.routePath[count++] = routeAA[j];
                            }
                        }
                    }
                }
                actor.routePath[count++] = toLane;
                actor.routePath[count] = endA;
                actor.pathLength = count + 1;
            }
        }
    }

    private void resetMovement() {
        scriptStep = 0;
        scriptTime = -1;
        // cornerFlag and cameraLocked are cleared only while isEnded is false.
        if ( GameCanvas.cornerFlag && !GameCanvas.isEnded ) {
            GameCanvas.cornerFlag = false;
            GameCanvas.cameraLocked = false;
        }
        speed = 0;
        targetSpeed = 0;
        brakeDecel = GameCanvas.toFixed( 40 ) * 10 / 36;
        resetEffect();
    }

    private void copyFromPlayer() {
        // This copies only when the player's localX lies between -8 and segmentTileCounts + 8 inclusive.
        if (GameCanvas.player.localX > -9 && GameCanvas.player.localX < GameCanvas.segmentTileCounts[GameCanvas.player.segmentId] + 10 - 1) {
            segmentId = GameCanvas.player.segmentId;
            compassDir = GameCanvas.player.compassDir;
            nextNode = compassDir != 0 && compassDir != 3 ? GameCanvas.segmentNodeA[segmentId] : GameCanvas.segmentNodeB[segmentId];
            subTilePos = GameCanvas.player.subTilePos;
            prevSubTilePos = subTilePos;
            posY = 0;
            prevPosY = posY;
            speed = GameCanvas.player.speed;
            targetSpeed = speed;
            int newLane = segmentId;
            int newFacing = compassDir;
            auxCounter = 0;
            altitude = 0;
            active = false;
            penaltyTimer = 0;
            crashed = false;
            boostLock = false;
            noContact = false;
            exitChosen = false;
            // setDirection sets towardNodeB, so nextNode is recomputed from it afterwards.
            setDirection(newFacing);
            brakeDecel = GameCanvas.toFixed(45);
            accelRate = SoundEffects.scaleUp(90);
            nextNode = towardNodeB ? GameCanvas.segmentNodeB[newLane] : GameCanvas.segmentNodeA[newLane];
            localX = GameCanvas.player.localX;
            // The position is shifted by -1500 along the track from the player's point, and
            // prevLocalX then records the shifted localX.
            moveAlongTrack(-1500);
            prevLocalX = localX;
            state = 2;
        }
    }

    private void updateSteering() {
        int impulse = 0;
        if (GameCanvas.resultDecided) {
            // With resultDecided on, the lean is forced to -4 unless missionFailed is set and
            // fixedAbs(speed) is below 10. The sound plays only once while tipShown stays true.
            if (!GameCanvas.missionFailed || GameCanvas.fixedAbs(speed) >= 10) {
                if (!tipShown) {
                    tipShown = true;
                    SoundEffects.playEffect(18, 1, 1);
                }
                leanFrame = -4;
            }
        } else {
            if (stopStep > 0 && stopStep < 7) {
                // stopStep 1 to 3 is used as the lean itself; 4 gives 2, 5 gives 1 and 6 gives
                // 0.
                impulse = stopStep > 3 ? 6 - stopStep : stopStep;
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
                if (impulse < leanFrame) {
                    impulse = leanFrame - 1;
                } else if (impulse > leanFrame) {
                    impulse = leanFrame + 1;
                }
            }
            if (impulse != 0) {
                int cap = 4;
                // In activeIndex 2, with the absolute pushForce equal to lowGear, any nonzero
                // impulse snaps to the full lean of 4 or -4.
                if (GameCanvas.activeIndex == 2 && GameCanvas.fixedAbs(pushForce) == lowGear) {
                    leanFrame = impulse > 0 ? 4 : -4;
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
                    leanFrame = cap;
                }
            } else {
                leanFrame = impulse;
            }
            // A leanTarget of -999 means none. Otherwise leanFrame follows leanTarget, which steps
            // one per call toward the computed lean and is cleared once they meet. While
            // driftingLeft or driftingRight is set, leanTarget is held.
            if (leanTarget != -999) {
                if (!GameCanvas.driftingLeft && !GameCanvas.driftingRight) {
                    if (leanTarget == leanFrame) {
                        leanTarget = -999;
                    } else {
                        if (leanTarget > leanFrame) {
                            leanTarget--;
                        } else {
                            leanTarget++;
                        }
                        leanFrame = leanTarget;
                    }
                } else {
                    leanFrame = leanTarget;
                }
            }
        }
    }

    private int getHealth() {
        int i = carHealth;
        if ( mode == 1 ) {
            if ( GameCanvas.missionMode == 3 ) {
                i = 100;
            }
        }
        return i;
    }

    private void endDrift() {
        // Either flag set clears both, and mode 0 scores addScore(7, 1) once for the pair.
        if ( GameCanvas.driftingLeft || GameCanvas.driftingRight ) {
            GameCanvas.driftingLeft = false;
            GameCanvas.driftingRight = false;
            if ( mode == 0 ) {
                GameCanvas.addScore( 7, 1 );
            }
        }
    }

    private void reverseDirection() {
        // compassDir turns to its opposite, so 1 becomes 3. localX and subTilePos are then mirrored to
        // match.
        compassDir = ( compassDir + 2 ) % 4;
        towardNodeB = !towardNodeB;
        byte[] edges;
        if ( towardNodeB ) {
            edges = GameCanvas.segmentNodeB;
        } else {
            edges = GameCanvas.segmentNodeA;
        }
        nextNode = edges[segmentId];
        localX = GameCanvas.reverseIndex( segmentId, localX );
        subTilePos = GameCanvas.reverseSubTile( subTilePos );
        // distanceB moves by 1024 across zero, so -300 becomes 724 and 300 becomes -724.
        if ( distanceB < 0 ) {
            distanceB += 1024;
        } else {
            distanceB -= 1024;
        }
    }
    /**
     * turnRate, uTurnTime, uTurnSteer and uTurnSteerLimit are static and shared by every Actor.
     */
    private static int turnRate;
    private static int uTurnTime;
    private static int uTurnSteerLimit;
    private static int uTurnSteer;
    int behavior;
    int progress;
    private int brakeTimer;
    private int steerMode;
    private int skidTimer;
    private int pathIndex;
    int order;
    boolean flipped;
    boolean hasBoostRight;
    int lateralRatio;
    int targetAngle;
    int lastNode;
    private boolean braking;
    int placeIndex;
    int collisionTimer;
    private boolean airborne;
    public int controlType;
    private boolean wrecked;
    private boolean mirrored;
    int counter2 = 1;
    boolean hidden = false;

    // Picks the exit at the end of the current segment and steers towards it.
    private void steerThroughIntersection() {
        if (targetSpeed != 0) {
            int segment = this.segmentId;
            int segmentPos = this.localX;
            // The exit is decided on either of two adjacent positions, so a single frame that
            // skips one of them still triggers it. exitChosen keeps the choice to once per pass.
            if (segmentPos == GameCanvas.segmentTileCounts[segment] + 10 || segmentPos == GameCanvas.segmentTileCounts[segment] + 10 - 1) {
                if (!exitChosen) {
                    // In mode 1 the actor follows the route in routeExits. Only values below 5 are
                    // taken, and 4 marks the end, which wraps back to step 0.
                    if (mode == 1 && routeExits != null && routeExits[routeStep] < 5) {
                        chosenExit = routeExits[routeStep];
                        if (chosenExit == 4) {
                            routeStep = 0;
                            chosenExit = routeExits[routeStep];
                        }
                        routeStep++;
                    } else if (mode == 3 && behavior != 1) {
                        // The actor chases the player by picking whichever neighbouring road the
                        // player is on.
                        if (GameCanvas.getLeftSegment(nextNode, compassDir) == GameCanvas.player.segmentId) {
                            chosenExit = (compassDir + 3) % 4;
                        } else if (GameCanvas.getRightSegment(nextNode, compassDir) == GameCanvas.player.segmentId) {
                            chosenExit = (compassDir + 1) % 4;
                        } else {
                            if (GameCanvas.getAheadSegment(nextNode, compassDir) != GameCanvas.player.segmentId) {
                                // The player's road is not reachable from here, so no exit is
                                // fixed and the check runs again next frame. Returning also skips
                                // moveAlongTrack(100) for this frame, as the dead-end return does.
                                return;
                            }
                            chosenExit = compassDir;
                        }
                    } else {
                        chosenExit = chooseRandomExit(nextNode, this.segmentId);
                        if (chosenExit == -1) {
                            reverseDirection();
                            return;
                        }
                    }
                    // turnRate is static, so every Actor shares it and the last actor to pick an
                    // exit sets it. With frameTime 50, posY 60 gives 110 / 50 = 2, and posY
                    // -80 gives -30 / 50 = 0, which is raised to 1.
                    turnRate = (posY + GameCanvas.frameTime) / GameCanvas.frameTime;
                    if (turnRate <= 0) {
                        turnRate = 1;
                    } else if (turnRate > 2) {
                        turnRate = 2;
                    }
                    exitChosen = true;
                }
                // An exit of (compassDir + 1) % 4, as picked for a road on the right, steers to
                // -512 at frameTime per step. An exit of (compassDir + 3) % 4 steers to +512 at 3
                // or 4 times frameTime, depending on turnRate. Going straight matches neither and
                // leaves bodyAngle alone.
                if (isRightTurn(compassDir, chosenExit)) {
                    if (bodyAngle > -512) {
                        advanceDrift(-512, GameCanvas.frameTime);
                    } else {
                        bodyAngle = -512;
                    }
                } else if (isLeftTurn(compassDir, chosenExit)) {
                    if (bodyAngle < 512) {
                        advanceDrift(512, GameCanvas.frameTime * (5 - turnRate));
                    } else {
                        bodyAngle = 512;
                    }
                }
            } else if (this.localX < 0) {
                // The actor has entered a new segment, so clear the choice and the accumulated
                // heading for the next intersection.
                exitChosen = false;
                bodyHeading = 0;
                travelHeading = 0;
            }
            moveAlongTrack(100);
        }
    }

    private void drawAttachments(int mask, int pose) {
        Sprite sprite = GameCanvas.sprites[GameCanvas.carDrawInfo[carModel][1]];
        if (pose < attachFlags.length && attachFlags[pose] != null) {
            int[] points = sprite.getAttachPoints(pose);
            // No attachment effects are drawn in game states 45, 46, 47 and 49.
            if (points != null && GameCanvas.gameState != 45 && GameCanvas.gameState != 46 && GameCanvas.gameState != 47 && GameCanvas.gameState != 49) {
                for (int p = 0; p < attachFlags[pose].length; p++) {
                    // Attach points are stored as x,y pairs, so point p sits at 2p and 2p+1.
                    int pointX = points[p << 1];
                    int pointY = points[(p << 1) + 1];
                    int pointFlags = attachFlags[pose][p];
                    boolean mirroredPoint = (pointFlags & 0x40) != 0;
                    int active = pointFlags & mask;
                    // smoke puffs
                    if ((active & 4) != 0) {
                        for (int puff = 0; puff < 5; puff++) {
                            if (puffLife[puff] > 0) {
                                // age is the fixed-point share of the puff's life already used. It
                                // grows from 0 as puffLife counts down from puffLifetime. With a
                                // limit of 20 and 5 left, it is toFixed(15) / 20.
                                int age = GameCanvas.toFixed(puffLifetime[puff] - puffLife[puff]) / puffLifetime[puff];
                                int size = GameConstants.smokeMinSize
                                        + GameCanvas.fixedToInt((GameConstants.smokeMaxSize - GameConstants.smokeMinSize) * age * GameCanvas.fixedToInt(Math.abs(GameCanvas.sin(bodyAngle - GameCanvas.cameraAngle)) * 3 + 4096));
                                // The rise is a parabola in age, shaped by smokeFade, so puffs
                                // climb and then slow.
                                int rise = -GameCanvas.fixedToInt(-GameCanvas.fixedMul(GameCanvas.fixedDiv(GameCanvas.fixedMul(age, age - GameConstants.smokeFade), 4096), 204800));
                                GameCanvas.drawEffect(3, size, (GameCanvas.uTurnStep < 0 ? GameCanvas.sin(GameCanvas.cameraAngle) * rise / GameCanvas.cos(GameCanvas.cameraAngle) : 0) + (puffX[puff] + pointX),
                                        rise + (puffY[puff] + pointY) + 8, 0, 0);
                            }
                        }
                    }
                    // boost flames
                    if ((active & 2) != 0) {
                        int variant = 0;
                        if (moveMode == 4) {
                            variant = 1;
                        } else if (moveMode == 5) {
                            variant = 2;
                        }
                        GameCanvas.drawEffect(GameCanvas.frameCounter % 5 + 21, scale, screenX + pointX, screenY + pointY + Layout.yOffset, 0, variant);
                    }
                    // speed trails
                    if ((active & 8) != 0 && GameCanvas.toKmh(speed) >= 50) {
                        int spread;
                        if (leanFrame != 0) {
                            // While leaning, the trail fans out by the attach point plus steering
                            // input. pointX 16 with steerInput 0 gives 128 >> 6 = 2. Otherwise the
                            // trail fans 8 px outward on the point's side.
                            spread = (pointX << 3) + (GameCanvas.steerInput << 1) >> 6;
                        } else if (pointX > 0) {
                            spread = 8;
                        } else {
                            spread = -8;
                        }
                        GameCanvas.graphics.setColor(3092266);
                        int baseX = screenX + pointX;
                        int baseY = screenY + pointY;
                        // Both triangles reach y 480, the bottom edge of this 800x480 layout.
                        GameCanvas.fillTriangle(GameCanvas.graphics, baseX - 3, baseY, baseX + 3, baseY, baseX - 5 + spread, 480);
                        GameCanvas.fillTriangle(GameCanvas.graphics, baseX - 5 + spread, 480, baseX + 3, baseY, baseX + 5 + spread, 480);
                    }
                    // brake lights
                    if ((active & 0x20) != 0) {
                        if (moveMode == 0) {
                            GameCanvas.drawEffect(6, GameCanvas.toFixed(1), screenX + pointX, screenY + pointY + Layout.yOffset, mirroredPoint ? 1 : 0, 1);
                        } else {
                            GameCanvas.drawEffect(6, GameCanvas.toFixed(1), screenX + pointX, screenY + pointY + Layout.yOffset, mirroredPoint ? 1 : 0, 0);
                        }
                    }
                }
            }
        }
    }

    private boolean overlapsLaterally(Actor other) {
        // Extents are indexed by leanFrame + 6 and 6 - leanFrame, so lean must stay within -6..6 and
        // carSpecs needs at least 13 entries.
        short ownLeft = carSpecs[leanFrame + 6];
        short ownRight = carSpecs[6 - leanFrame];
        short otherLeft = other.carSpecs[other.leanFrame + 6];
        short otherRight = other.carSpecs[6 - other.leanFrame];
        int ownPos = this.posY;
        int otherPos = other.posY;
        // Equal posY always overlaps. Otherwise the side further right overlaps when its left
        // edge passes the other's right edge, or when it has the lower order. The mirrored rule
        // applies for the left side.
        return ownPos == otherPos || ownPos > otherPos && (order < other.order || ownPos - ownLeft < otherRight + otherPos)
                || ownPos < otherPos && (order > other.order || ownPos + ownRight > otherPos - otherLeft);
    }

    private int dodgeSide(Actor actor) {
        int result = 0;
        if (collide(actor, true)) {
            // The result is 1 when this actor is further along posY and faces the player's way
            // (towardNodeB), or less far and faces against it. It is 0 otherwise, and -1 when
            // collide refuses.
            if (posY > actor.posY ? towardNodeB == GameCanvas.player.towardNodeB : towardNodeB != GameCanvas.player.towardNodeB) {
                result = 1;
            }
        } else {
            result = -1;
        }
        return result;
    }

    static boolean isReversedExit(int node, int road) {
        boolean reversed = false;
        int exit = 0;
        int neighbor;
        boolean flagged;
        do {
            neighbor = GameCanvas.circuitNeighbors[node][exit];
            // Entries above 128, other than 255, hold a flagged road stored as 254 minus its
            // number. For example, 250 is road 4 flagged. The result is false when the road is not
            // connected.
            if (neighbor > 128 && neighbor != 255) {
                neighbor = 254 - neighbor;
                flagged = true;
            } else {
                flagged = false;
            }
        } while (++exit < 4 && neighbor != road);
        if (neighbor == road) {
            reversed = flagged;
        } else {
            new StringBuffer("ERROR getOrientationExit: intersection(").append(node)
                    .append(") is not connected to the circuit(").append(road).append(")");
        }
        return reversed;
    }

    static boolean isLeftTurn(int orientation, int exit) {
        // True when exit is one below orientation, modulo 4, for values 0..3. For example, (2, 1) and (0, 3).
        return orientation - exit == 1 || orientation - exit == -3;
    }

    // Draws a small health bar sized by the zoom factor.
    private static void drawProgressBar(int x, int y, int percent, int zoom) {
        int size = 100;
        // The bar scales with zoom and is clamped to 20..100. Zoom 1500 gives 50, and zoom 300
        // gives 10, which is raised to 20.
        int scaled = zoom * 100 / 3000;
        if (scaled <= 100) {
            if (scaled < 20) {
                size = 20;
            } else {
                size = scaled;
            }
        }
        GameCanvas.setDrawColor(0);
        GameCanvas.fillWithDrawColor(x - size * 10 / 100, y - size * 35 / 100, size * 40 / 100, (size << 3) / 100 + 1);
        GameCanvas.graphics.setColor(16777215);
        GameCanvas.fillRect(GameCanvas.graphics, x - size * 10 / 100 - 1, y - size * 35 / 100, size * 40 / 100 + 1, (size << 3) / 100 + 1);
        // Above 66 percent the bar is green, above 33 it is yellow, and below that it is red.
        if (percent > 66) {
            GameCanvas.setDrawColor(65280);
        } else if (percent > 33) {
            GameCanvas.setDrawColor(16776960);
        } else {
            GameCanvas.setDrawColor(16711680);
        }
        GameCanvas.fillWithDrawColor(x - size * 10 / 100, y - size * 35 / 100 + 1, size * 40 / 100 * percent / 100, (size << 3) / 100);
    }

    private static boolean isRightTurn(int orientation, int exit) {
        // True when exit is one above orientation, modulo 4. For example, (1, 2) and (3, 0).
        return orientation - exit == -1 || orientation - exit == 3;
    }

    static int getOrientationExit(int node, int road) {
        int exit = 0;
        int neighbor;
        do {
            neighbor = GameCanvas.circuitNeighbors[node][exit];
        } while (++exit < 4 && neighbor != road);
        if (neighbor == road) {
            // The loop has already incremented past the match, so step back. The result is 0 to 3,
            // or -1 when the node does not touch the road. Entries are compared as stored, without
            // the flag decoding of isReversedExit.
            exit--;
        } else {
            new StringBuffer("ERROR getOrientationExit: intersection(").append(node)
                    .append(") is not connected to the circuit(").append(road).append(")");
            exit = -1;
        }
        return exit;
    }

    // Packs a segment difference and a position difference into one comparable value.
    private static int packPosition(int tile, int subTile, int baseTile, int baseSubTile) {
        // The segment difference is shifted by 11 so it outranks the position difference, as long
        // as that stays within ±1024. A segment difference of 1 with a position difference of 5
        // gives 2053.
        return (tile - baseTile << 11) + subTile - baseSubTile;
    }

    private void setTargetAngle(int value) {
        // Exits 0..3 map to quarter-turn steps of 512. Any other value leaves targetAngle
        // unchanged.
        switch (value) {
            case 0:
                targetAngle = 512;
                break;
            case 1:
                targetAngle = 0;
                break;
            case 2:
                targetAngle = -512;
                break;
            case 3:
                targetAngle = -1024;
                break;
            default:
                break;
        }
    }

    private void drawLabel(int x, int y, int zoom) {
        drawVehicle(x, y, zoom);
        // Overhead markers are drawn only while the race is running and behavior is neither 2 nor
        // 4.
        if (behavior != 2 && behavior != 4 && !GameCanvas.raceFinished && GameCanvas.missionMode != 2) {
            if (GameCanvas.missionMode != 4 && (GameCanvas.missionMode != 18 || !hasBoostRight)) {
                if (isBoss) {
                    headSprite.paintFrame(GameCanvas.graphics, 39, x - 1, y - 10 - zoom / 100, 0);
                } else if (GameCanvas.missionMode != 9 && (GameCanvas.missionMode != 18 || !flipped)) {
                    if (GameCanvas.missionMode != 7 && GameCanvas.missionMode != 16 && GameCanvas.gameState != 88) {
                        int length = GameCanvas.checkpointSegments[GameCanvas.levelIndex].length;
                        if (checkpointsPassed < length) {
                            // The head animation starts from frame 77 or 32, depending on distance
                            // from the player, offset by counter2.
                            int firstFrame = GameCanvas.fixedAbs(GameCanvas.player.trackDistanceTo(this)) > 4096 ? 77 : 32;
                            headSprite.paintFrame(GameCanvas.graphics, firstFrame + counter2 - 1, x - 1, y - 10 - zoom / 100, 0);
                        }
                    } else {
                        headSprite.paintFrame(GameCanvas.graphics, 38, x - 1, y - 10 - zoom / 100, 0);
                    }
                } else {
                    headSprite.paintFrame(GameCanvas.graphics, 41, x - 1, y - 10 - zoom / 100, 0);
                }
            } else {
                // In these states a progress bar of getHealth over the entry's attack power
                // replaces the head marker.
                int maxPower = GameCanvas.rivalMaxHealth[GameCanvas.levelIndex];
                drawProgressBar(Layout.healthBarDx + x, y - zoom / 100 + Layout.healthBarDy, getHealth() * 100 / maxPower, zoom);
                if (isBoss) {
                    headSprite.paintFrame(GameCanvas.graphics, 39, x - 1, y - 15 - zoom / 100, 0);
                }
            }
        }
    }

    // Returns a random open exit of the node other than the one leading back, or -1.
    private int chooseRandomExit(int node, int fromSegment) {
        int exit = -1;
        boolean found = false;
        // No exit is offered when the exit behind the actor is blocked. Otherwise the search
        // starts at a random exit and walks the four exits once. It skips the road it came from,
        // blocked exits and closed roads.
        if (!GameCanvas.isExitBlocked(node, (compassDir + 2) % 4)) {
            int candidate = GameCanvas.randomRange(0, 4);
            for (int tries = 0; tries < 4; tries++) {
                int road = GameCanvas.circuitNeighbors[node][candidate];
                if (fromSegment != road && !GameCanvas.isExitBlocked(node, candidate) && !GameCanvas.isRoadClosed(road)) {
                    found = true;
                    break;
                }
                candidate++;
                candidate %= 4;
            }
            if (found) {
                exit = candidate;
            }
        }
        return exit;
    }

    // The player's U-turn can start here (GameCanvas.updateRace accepts keypad 7 only then).
    boolean canStartUTurn() {
        return (localX < GameCanvas.segmentTileCounts[this.segmentId] + 10 - 2 || hidden) && collisionTimer <= 0;
    }

    void updateUTurn(int elapsed) {
        // Finishing the race stops a U-turn in progress and starts the fade out.
        if (GameCanvas.raceFinished && GameCanvas.uTurnStep > 0) {
            GameCanvas.uTurnStep = -1;
            GameCanvas.fadingIn = false;
        }
        // A pending U-turn starts only clear of the exit trigger positions, or while hidden, and
        // with no collision timer running. Otherwise it stays requested.
        if (GameCanvas.uTurnRequested && canStartUTurn()) {
            GameCanvas.uTurnStep = 0;
            GameCanvas.uTurnRequested = false;
        }
        if (GameCanvas.uTurnStep >= 0) {
            GameCanvas.clearKeys();
            if (speed > GameConstants.brakeMinSpeed) {
                speed -= GameCanvas.fixedToInt(GameConstants.brakeRate * elapsed);
            }
            braking = false;
            GameCanvas.keyFlags &= ~0x800;
            GameCanvas.keyRepeat = 0;
            switch (GameCanvas.uTurnStep) {
                case -1:
                    moveMode = 2;
                    targetSpeed = 0;
                    speed = 0;
                    nitroTimeLeft = 0;
                    break;
                case 0:
                    {
                        SoundEffects.playEffect(25, 1, 1);
                        GameCanvas.slopeOffset = 0;
                        GameCanvas.viewAngle -= GameCanvas.curveOffset;
                        GameCanvas.targetViewAngle -= GameCanvas.curveOffset;
                        // The road heading is folded into every angle so the road can be rebuilt
                        // from heading 0 without the view jumping.
                        bodyHeading -= GameCanvas.curveOffset;
                        travelHeading -= GameCanvas.curveOffset;
                        GameCanvas.curveOffset = 0;
                        GameCanvas.roadCurve = 0;
                        GameCanvas.cameraX = GameCanvas.fixedToInt(GameCanvas.sin(localX >= 0 && localX < GameCanvas.segmentTileCounts[this.segmentId]
                                ? GameCanvas.slopeOffset + (GameCanvas.tileSlopes[GameCanvas.segmentTileStarts[this.segmentId] + localX] * lateralRatio >> 11) : GameCanvas.slopeOffset) << 11);
                        if (localX >= -8 && localX <= GameCanvas.segmentTileCounts[this.segmentId]) {
                            GameCanvas.resetRoad();
                            GameCanvas.buildRoad();
                            GameCanvas.straightView = true;
                            GameCanvas.onRoad = true;
                        } else {
                            GameCanvas.straightView = GameCanvas.cameraOrientation == 1 || GameCanvas.cameraOrientation == 3;
                            GameCanvas.onRoad = false;
                        }
                        // The turn goes against the side of the road the actor is on: positive
                        // posY turns with direction -1.
                        if (posY > 0) {
                            GameCanvas.uTurnDirection = -1;
                        } else {
                            GameCanvas.uTurnDirection = 1;
                        }
                        uTurnTime = uTurnSteer = 0;
                        // The car's own steering stops: at a standstill a turn held before never decays.
                        steerVelocity = steerDirection = 0;
                        uTurnSteerLimit = carSpecs[18];
                        GameCanvas.uTurnStep++;
                        break;
                    }
                case 1:
                    steerMode = 3;
                    GameCanvas.uTurnStep++;
                    break;
                case 2:
                    moveMode = 2;
                    targetSpeed = 0;
                    speed = 0;
                    steerMode = 3;
                    // Step 2 ends once bodyAngle has swung a quarter turn, ±512, past the turn
                    // direction. Then the actor is flipped onto the reversed segment in a single
                    // frame.
                    if (GameCanvas.uTurnDirection == -1 && bodyAngle >= 512 || GameCanvas.uTurnDirection == 1 && bodyAngle <= -512) {
                        resetMovement();
                        mirror();
                        towardNodeB = !towardNodeB;
                        nextNode = towardNodeB ? GameCanvas.segmentNodeB[this.segmentId] : GameCanvas.segmentNodeA[this.segmentId];
                        // lateralRatio is mirrored in 2048 so the lateral place stays the same
                        // after reversing. For example, 512 becomes 1536.
                        lateralRatio = 2048 - lateralRatio;
                        if (localX >= 0 && localX < GameCanvas.segmentTileCounts[this.segmentId]) {
                            // On the road the index is mirrored so the same spot is kept from the
                            // other end. With length 100, position 10 becomes 89.
                            localX = GameCanvas.segmentTileCounts[this.segmentId] - 1 - localX;
                        } else {
                            // Off the road the position is mirrored around the road end. With
                            // segmentTileCounts 100, localX -3 becomes 102 and 105 becomes -6, so a
                            // point before the start maps past the end and the reverse.
                            localX = -(localX - GameCanvas.segmentTileCounts[this.segmentId]) - 1;
                        }
                        // the tiles between the old and the mirrored place are not driven over
                        prevLocalX = localX;
                        if (localX >= -8 && localX <= GameCanvas.segmentTileCounts[this.segmentId]) {
                            GameCanvas.resetRoad();
                            if (localX >= 0) {
                                GameCanvas.currentNode = towardNodeB ? GameCanvas.segmentNodeA[this.segmentId] : GameCanvas.segmentNodeB[this.segmentId];
                            }
                            GameCanvas.buildRoad();
                            GameCanvas.straightView = true;
                            GameCanvas.onRoad = true;
                        } else {
                            GameCanvas.resetRoad();
                            GameCanvas.buildNode(GameCanvas.currentNode, false);
                            GameCanvas.straightView = GameCanvas.cameraOrientation == 1 || GameCanvas.cameraOrientation == 3;
                            GameCanvas.onRoad = false;
                        }
                        posY = -posY;
                        GameCanvas.viewAngle = GameCanvas.normalizeAngle(GameCanvas.viewAngle + 1024);
                        compassDir = (compassDir + 2) % 4;
                        GameCanvas.cameraOrientation = (GameCanvas.cameraOrientation + 2) % 4;
                        bodyHeading = GameCanvas.normalizeAngle(bodyHeading + 1024);
                        speed = 0;
                        GameCanvas.slopeOffset = 0;
                        GameCanvas.cameraX = GameCanvas.fixedToInt(GameCanvas.sin(localX >= 0 && localX < GameCanvas.segmentTileCounts[this.segmentId]
                                ? GameCanvas.slopeOffset + (GameCanvas.tileSlopes[GameCanvas.segmentTileStarts[this.segmentId] + localX] * lateralRatio >> 11) : GameCanvas.slopeOffset) << 11);
                        GameCanvas.uTurnStep++;
                        break;
                    }
                    // Until then the lateral place moves 40 per frame and uTurnSteer moves 3 per
                    // frame, up to uTurnSteerLimit.
                    if (GameCanvas.uTurnDirection == -1) {
                        if ((uTurnSteer += 3) > uTurnSteerLimit) {
                            uTurnSteer = uTurnSteerLimit;
                        }
                        posY -= 40;
                        break;
                    }
                    if (GameCanvas.uTurnDirection == 1) {
                        if ((uTurnSteer -= 3) < -uTurnSteerLimit) {
                            uTurnSteer = -uTurnSteerLimit;
                        }
                        posY += 40;
                    }
                    break;
                case 3:
                    // Step 3 returns posY by 40 per frame until bodyAngle crosses 0. It then
                    // moves to step 4, where nothing more happens until the fade ends.
                    if (GameCanvas.uTurnDirection == -1 && bodyAngle >= 0 || GameCanvas.uTurnDirection == 1 && bodyAngle <= 0) {
                        GameCanvas.fadingIn = false;
                        brakeTimer = 0;
                        skidTimer = 0;
                        bodyHeading = 0;
                        GameCanvas.uTurnStep++;
                        GameCanvas.resetCamera();
                        break;
                    }
                    if (GameCanvas.uTurnDirection == -1) {
                        posY += 40;
                        break;
                    }
                    if (GameCanvas.uTurnDirection == 1) {
                        posY -= 40;
                    }
                    break;
                default:
                    break;
            }
            // steerMode 3: steps 2 and 3 swing the car by uTurnSteer a frame
            if (GameCanvas.uTurnStep == 2 || GameCanvas.uTurnStep == 3) {
                bodyHeading += uTurnSteer;
            }
        }
        if (GameCanvas.uTurnStep >= 0 || GameCanvas.uTurnRequested) {
            uTurnTime += elapsed;
            // fadeLevel moves in steps of 6, up to 30 and back to 0, so a full fade out takes 5
            // frames. Reaching 0 while not fading in ends the U-turn.
            if (GameCanvas.fadingIn) {
                if (GameCanvas.fadeLevel < 30) {
                    GameCanvas.fadeLevel += 6;
                }
            } else if (GameCanvas.fadeLevel > 0) {
                GameCanvas.fadeLevel -= 6;
            } else if (GameCanvas.fadeLevel <= 0) {
                // fade finished: settle on the reversed road
                GameCanvas.needsRedraw = true;
                GameCanvas.curveOffset = 0;
                GameCanvas.slopeOffset = 0;
                GameCanvas.roadCurve = 0;
                GameCanvas.uTurnStep = -1;
                GameCanvas.turning = false;
                // The new orientation is the side opposite the exit of the node ahead that leads
                // into the current segment. The same post-increment correction as getOrientationExit applies.
                byte nodeAhead = towardNodeB ? GameCanvas.segmentNodeB[this.segmentId] : GameCanvas.segmentNodeA[this.segmentId];
                int exit = 0;
                int road;
                do {
                    road = GameCanvas.circuitNeighbors[nodeAhead][exit];
                } while (++exit < 4 && road != this.segmentId);
                if (road == this.segmentId) {
                    compassDir = (exit + 1) % 4;
                } else {
                    compassDir = (compassDir + 2) % 4;
                    new StringBuffer("ERROR U-TURN: new player _orientation ").append(compassDir);
                }
                new StringBuffer("U-TURN END new orientation ").append(compassDir);
                // The view counts as straight when viewAngle is within 256 of 0 or of ±1024.
                GameCanvas.straightView = GameCanvas.viewAngle > -256 && GameCanvas.viewAngle <= 256 || GameCanvas.viewAngle > -1280 && GameCanvas.viewAngle <= -768
                        || GameCanvas.viewAngle > 768 && GameCanvas.viewAngle <= 1280;
                if (localX >= 0 && localX < GameCanvas.segmentTileCounts[this.segmentId]) {
                    int offset = 0;
                    int angle = 0;
                    // Heading and offset are summed over the steps already driven, and all view
                    // angles are shifted by the change, so the picture stays where it was.
                    for (int step = 0; step < localX; step++) {
                        angle += GameCanvas.tileCurves[GameCanvas.segmentTileStarts[this.segmentId] + step];
                        offset += GameCanvas.tileSlopes[GameCanvas.segmentTileStarts[this.segmentId] + step];
                    }
                    GameCanvas.viewAngle = GameCanvas.normalizeAngle(GameCanvas.viewAngle - (GameCanvas.curveOffset - angle));
                    GameCanvas.targetViewAngle = GameCanvas.normalizeAngle(GameCanvas.targetViewAngle - (GameCanvas.curveOffset - angle));
                    bodyHeading = GameCanvas.normalizeAngle(bodyHeading - (GameCanvas.curveOffset - angle));
                    travelHeading = GameCanvas.normalizeAngle(travelHeading - (GameCanvas.curveOffset - angle));
                    GameCanvas.curveOffset = angle;
                    GameCanvas.slopeOffset = offset;
                    byte nodeBehind = towardNodeB ? GameCanvas.segmentNodeA[this.segmentId] : GameCanvas.segmentNodeB[this.segmentId];
                    GameCanvas.resetRoad();
                    GameCanvas.buildNode(nodeBehind, true);
                    GameCanvas.onRoad = false;
                } else {
                    // At position -1 the road is rebuilt from the node this segment starts from,
                    // in travel direction. Elsewhere off the road it is rebuilt from currentNode.
                    int startNode = localX == -1 ? towardNodeB ? GameCanvas.segmentNodeA[this.segmentId] : GameCanvas.segmentNodeB[this.segmentId] : GameCanvas.currentNode;
                    GameCanvas.resetRoad();
                    GameCanvas.buildNode(startNode, false);
                    GameCanvas.onRoad = false;
                }
                GameCanvas.showArrow = false;
                // on the segment the node ahead becomes currentNode again (moveAlongTrack)
                GameCanvas.pendingNodeSwitch = true;
                if (controlType == 0) {
                    GameCanvas.showHint(4);
                }
            }
        }
    }

    private void drawVehicle(int x, int y, int zoom) {
        int spriteId = GameCanvas.carDrawInfo[carModel][1];
        int frame = 5;
        int angle = GameCanvas.normalizeAngle(targetAngle - GameCanvas.viewAngle);
        // on the player's road the view angle leans with the lateral gap
        if (compassDir == GameCanvas.player.compassDir || compassDir == (GameCanvas.player.compassDir + 2) % 4) {
            int gap = GameCanvas.player.posY - posY;
            int distance = GameCanvas.fixedAbs(GameCanvas.player.trackDistanceTo(this));
            if (distance > 1) {
                // Actors sharing the player's road axis turn their view angle by 90 or 260,
                // depending on how steep the lateral gap is relative to the distance.
                int slope = GameCanvas.toFixed(gap) / distance;
                if (slope > 722 && slope < 15286) {
                    angle -= 90;
                }
                if (slope >= 15286) {
                    angle -= 260;
                }
                if (slope < -722 && slope > -15286) {
                    angle += 90;
                }
                if (slope <= -15286) {
                    angle += 260;
                }
            }
            angle = GameCanvas.normalizeAngle(angle);
        }
        // Only frames 5, 2, 1, 8 and 9 have attach points. Every other frame leaves pointSet at -1
        // and draws no flames or lights.
        int pointSet = -1;
        if (angle >= -95 && angle < 95) {
            pointSet = 5;
            frame = 5;
        } else if (angle >= 95 && angle < 255) {
            pointSet = 4;
            frame = 2;
        } else if (compassDir == GameCanvas.player.compassDir && angle >= 255 && angle < 595 || angle >= 255 && angle < 425) {
            pointSet = 1;
            frame = 1;
        } else if (angle >= 425 && angle < 595) {
            frame = 0;
        } else if (angle >= 595 && angle < 760) {
            frame = 11;
        } else if (angle >= 760 && angle < 850) {
            frame = 12;
        } else if (angle >= 850 && angle <= 1180 || angle >= -1180 && angle <= -850) {
            frame = 13;
        } else if (angle > -255 && angle < -95) {
            pointSet = 6;
            frame = 8;
        } else if (angle > -425 && angle <= -255) {
            pointSet = 9;
            frame = 9;
        } else if (angle > -595 && angle <= -425) {
            frame = 10;
        } else if (angle > -760 && angle <= -595) {
            frame = 15;
        } else if (angle > -850 && angle <= -760) {
            frame = 14;
        }
        // In mode 1, story step 45 forces frame 13 and disables attachments.
        if (mode == 1 && GameCanvas.gameState == 88 && GameCanvas.storyStep == 45) {
            frame = 13;
            pointSet = -1;
        }
        int flags;
        // mirrored takes precedence over wrecked. A wrecked actor always draws frame 0 of sprite
        // 9.
        if (mirrored) {
            flags = 2;
        } else if (wrecked) {
            spriteId = 9;
            frame = 0;
            if (angle < -100) {
                flags = 1;
                frame = 0;
                spriteId = 9;
            } else {
                flags = 0;
            }
        } else {
            flags = 0;
        }
        // Per-frame flags from FRAME_KINDS are added only when the vehicle's own sprite is drawn.
        int drawFlags = spriteId == GameCanvas.carDrawInfo[carModel][1] ? flags | FRAME_KINDS[frame] : flags;
        try {
            GameCanvas.sprites[spriteId].drawFrameScaled(GameCanvas.graphics, frame, x, y, drawFlags, GameCanvas.fixedToInt(zoom * 100));
        } catch (Exception e) {}
        if (mode != 3 && (moveMode == 3 || moveMode == 1) && pointSet != -1 && pointSet >= 0 && pointSet < attachFlags.length && attachFlags[pointSet] != null) {
            for (int p = 0; p < attachFlags[pointSet].length; p++) {
                int pointFlags = attachFlags[pointSet][p];
                int playerSpriteId = GameCanvas.carDrawInfo[GameCanvas.player.carModel][1];
                int[] points = GameCanvas.sprites[playerSpriteId].getAttachPoints(pointSet);
                if (points != null) {
                    int pointX = points[p << 1];
                    int pointY = points[(p << 1) + 1];
                    int variant = 0;
                    if (moveMode == 4) {
                        variant = 1;
                    } else if (moveMode == 5) {
                        variant = 2;
                    }
                    if (moveMode == 3 && (pointFlags & 2) != 0) {
                        GameCanvas.drawEffect(GameCanvas.frameCounter % 5 + 21, zoom, x + GameCanvas.fixedToInt(pointX * zoom), y + GameCanvas.fixedToInt(pointY * zoom), 0, variant);
                    }
                    if (moveMode == 1 && (pointFlags & 0x20) != 0) {
                        GameCanvas.drawEffect(6, zoom, x + GameCanvas.fixedToInt(pointX * zoom), y + GameCanvas.fixedToInt(pointY * zoom), 0, 0);
                    }
                }
            }
        }
        if (effectId >= 0 && hasEffect) {
            GameCanvas.drawAnimation(effectId, effectScale * zoom, x, y + effectOffset * zoom / (effectScale * 4096), effectFrame, effectLength);
        }
    }

    private void startNitro(int scanDir) {
        if (this == GameCanvas.player && GameCanvas.missionMode == 17) {
            GameCanvas.tensionEvents |= 0x20;
        }
        SoundEffects.playEffect(13, 1, 1);
        this.moveMode = scanDir;
        GameCanvas.cursorX4 = Config.startX;
        // Any moveMode queues the action and plays the sound, but only 3, 4 and 5 charge the meter.
        queueAction(15, GameConstants.boostActionTime, 7);
        if (this.moveMode == 3) {
            GameCanvas.accum = 250;
            GameCanvas.startShake(1000, 0, 1, 3);
            if (GameCanvas.nitroMeter >= GameConstants.costSmall) {
                nitroTimeLeft = GameConstants.bonusSmall;
            } else {
                // When the meter is below the cost, the nitroTimeLeft is scaled to what is left. A nitroTimeLeft
                // of 100, a meter of 3 units and a cost of 4 give 75.
                nitroTimeLeft = GameConstants.bonusSmall * GameCanvas.fixedToInt(GameCanvas.nitroMeter) / GameCanvas.fixedToInt(GameConstants.costSmall);
            }
            GameCanvas.nitroMeter -= GameConstants.costSmall;
        } else if (this.moveMode == 4) {
            GameCanvas.accum = 200;
            GameCanvas.startShake(1000, 0, 1, 4);
            if (GameCanvas.nitroMeter >= GameConstants.costMedium) {
                nitroTimeLeft = GameConstants.bonusMedium;
            } else {
                nitroTimeLeft = GameConstants.bonusMedium * GameCanvas.fixedToInt(GameCanvas.nitroMeter) / GameCanvas.fixedToInt(GameConstants.costMedium);
            }
            GameCanvas.nitroMeter -= GameConstants.costMedium;
        } else if (this.moveMode == 5) {
            GameCanvas.accum = 200;
            GameCanvas.startShake(1000, 0, 1, 4);
            if (GameCanvas.nitroMeter >= GameConstants.costLarge) {
                nitroTimeLeft = GameConstants.bonusLarge;
            } else {
                nitroTimeLeft = GameConstants.bonusLarge * GameCanvas.fixedToInt(GameCanvas.nitroMeter) / GameCanvas.fixedToInt(GameConstants.costLarge);
            }
            GameCanvas.nitroMeter -= GameConstants.costLarge;
        }
        // The cost is always charged in full, so the meter is clamped back to 0.
        if (GameCanvas.nitroMeter < 0) {
            GameCanvas.nitroMeter = 0;
        }
    }
    private static int leftHoldFrames;
    private static int rightHoldFrames;
    private static int jitterY;
    private static int breakSprite;
    private static int breakAnim;
    private static int breakOffsetX;
    static int brakeWindowLeft;
    static int breakTimeLeft;
    private static int spawnCounter = 0;
    int savedCarModel;
    int paletteIndex = 0;
    int screenZoom;
    int segmentSubTilePos;
    private int prevSegmentSubTilePos;
    int prevSegmentTile;

    // Lateral offsets
    int travelAngle;
    private boolean recenterLocked;
    int[] gearTopSpeeds;
    int[] gearAccelTimes;
    private int stepDistance;
    private int peakAltitude;

    // Edge checks
    int collisionSide;
    private int edgeOverlap;
    private boolean justLanded;
    private boolean partnerIsPlayer;
    boolean inSlipstream;

    private void emitDamageSmoke(int dt) {
        // hp equals getHealth(). At 50 or less bubbles are emitted: frame 3 above 30, frame
        // 4 at 30 or below.
        int hp = getHealth() * 100 / 100;
        if (hp <= 50) {
            if (smokeTimer > 0) {
                smokeTimer -= dt;
            }
            if (smokeTimer <= 0) {
                int by = altitude + 100;
                int fi;
                if (hp > 30) {
                    fi = 3;
                } else {
                    fi = 4;
                }
                GameCanvas.pushSmokeParticle(segmentId, localX,
                        (posY - bodyAngle) + GameCanvas.randomRange(-20, 21),
                        subTilePos + ((carSpecs[12] * 3) / 4),
                        by, GameConstants.BUBBLE_LIFE, fi, GameConstants.BUBBLE_LIFE);
                // The delay grows with the meter. range*pct*100/5000 is range*pct/50, so a meter
                // of 0 gives DELAY_MIN and 50 gives DELAY_MAX. Multiplying before dividing keeps
                // small ranges from truncating to zero.
                smokeTimer = GameConstants.DELAY_MIN + ((GameConstants.DELAY_MAX - GameConstants.DELAY_MIN) * getHealth() * 100 / 5000);
            }
        }
    }

    /**
     * effectLength receives the duration argument and is passed after effectFrame when the overlay is
     * drawn. Clearing hasEffect lets the overlay draw.
     */
    private void queueAction(int actionId, int duration, int priority) {
        // A queued effect stays unless the new priority number is lower; equal priority does not
        // replace it. effectId -1 means nothing is queued.
        if (effectId != -1 && pendingPriority <= priority) {
            return;
        }
        effectId = actionId;
        effectFrame = 0;
        effectLength = duration;
        effectLoops = false;
        pendingPriority = priority;
        hasEffect = false;
    }

    private void updatePhysics(int dt) {
        // Ease the lateral offsets back towards zero
        if (mode != 0 && speed > 0 && targetSpeed != 0 && bodyHeading != 0 && !recenterLocked) {
            if (bodyHeading > 0) {
                shiftPosition(-2);
                // An odd value can overshoot zero. The overshoot is taken back out of distanceB
                // and the other two are zeroed. With bodyHeading 1, all three drop by 2, bodyHeading
                // becomes -1, distanceB gets 1 back, and its net change is -1.
                if (bodyHeading < 0) {
                    distanceB -= bodyHeading;
                    bodyHeading = 0;
                    travelHeading = 0;
                }
            }
            if (bodyHeading < 0) {
                shiftPosition(2);
                if (bodyHeading > 0) {
                    distanceB -= bodyHeading;
                    bodyHeading = 0;
                    travelHeading = 0;
                }
            }
        }
        // Saves the previous frame's position; the mirrored display values below read it.
        prevPosY = posY;
        prevSubTilePos = subTilePos;
        prevLocalX = localX;

        if (moveMode == 1) {
            if (speed > targetSpeed) {
                speed -= GameCanvas.fixedToInt(brakeDecel * dt);
            }
            if (mode != 0 && speed < 0) {
                speed = 0;
            }
            if (speed < targetSpeed) {
                speed += GameCanvas.fixedToInt(GameCanvas.minInt(GameCanvas.maxInt(GameCanvas.fixedMul(dt, accelRate), 0), 4096) * (targetSpeed - speed));
            }
        } else if (!active || targetSpeed < speed) {
            int accel = accelRate;
            if (targetSpeed >= speed && speed >= 0 && mode != 2 && mode != 3) {
                if (currentGear > 0) {
                    int prevBase = gearTopSpeeds[currentGear - 1];
                    int fullRange = targetSpeed - prevBase;
                    int center = prevBase + (fullRange / 2);
                    int gap;
                    if (currentGear == 0) {
                        gap = GameCanvas.toFixed(1);
                    } else {
                        // With gearTopSpeeds {100, 200, 300} and currentGear 2: segRange = 300 - (200 -
                        // 50) = 150, so gap = 15. With currentGear 1 the span is gearTopSpeeds[1] -
                        // gearTopSpeeds[0].
                        int segRange = gearTopSpeeds[currentGear] -
                                (currentGear == 1 ? gearTopSpeeds[currentGear - 1] :
                                        gearTopSpeeds[currentGear - 1] - (gearTopSpeeds[currentGear - 1] - gearTopSpeeds[currentGear - 2]) / 2);
                        gap = segRange * 10 / 100;
                    }
                    // Within gap of the target, closes in smoothly; further below, it follows the
                    // band curve.
                    if (speed >= targetSpeed - gap) {
                        speed += GameCanvas.fixedToInt(GameCanvas.minInt(GameCanvas.maxInt(GameCanvas.fixedMul(dt, accel), 0), 4096) * (targetSpeed - speed));
                    } else {
                        int range = gearAccelTimes[currentGear];
                        // Shorten the range by a quarter on cells with a negative value
                        if (mode == 0 && localX >= 0 && localX < GameCanvas.segmentTileCounts[segmentId]) {
                            if (GameCanvas.tileSlopes[GameCanvas.segmentTileStarts[segmentId] + localX] < 0) {
                                // Takes a quarter off the divisor, for example 400 to 300, so
                                // acceleration rises by a third.
                                range -= range >> 2;
                            }
                        }
                        // The player stops accelerating in missionMode 23 once missionFailed is set or
                        // a bonus stage is active.
                        if (mode != 0 || GameCanvas.missionMode != 23 || (!GameCanvas.missionFailed && GameCanvas.bonusStage == -1)) {
                            // The gain is largest at the band centre and falls off toward either
                            // end. Dividing by range means a smaller range accelerates harder.
                            speed += (fullRange - GameCanvas.fixedAbs(speed - center)) * dt / range;
                        }
                    }
                }
            } else {
                // Default: approach the target speed
                speed += GameCanvas.fixedToInt(GameCanvas.minInt(GameCanvas.maxInt(GameCanvas.fixedMul(dt, accel), 0), 4096) * (targetSpeed - speed));
            }
        }
        // Distance covered this frame
        stepDistance = GameCanvas.fixedMul(speed, dt) / 20;
        // Removes twice a fifth and keeps about 60%: 100 becomes 100 - 40 = 60, and 7 becomes 7 -
        // 2 = 5.
        stepDistance -= (stepDistance / 5) << 1;

        // Lateral move
        if (localX < GameCanvas.segmentTileCounts[segmentId] && localX >= 0) {
            if (GameCanvas.activeIndex >= 0) {
                if (altitude == 0) {
                    // With activeIndex >= 0, the cell angle from tileCurves is ignored. Airborne
                    // actors get half the lateral step.
                    posY += GameCanvas.fixedToInt(stepDistance * GameCanvas.sin(-travelAngle));
                } else {
                    posY += GameCanvas.fixedToInt((stepDistance >> 1) * GameCanvas.sin(-travelAngle));
                }
            } else if (mode != 0 || penaltyTimer <= 0) {
                if (mode != 0 || altitude != 0 || !GameCanvas.driftingLeft && !GameCanvas.driftingRight) {
                    if (altitude == 0) {
                        posY += GameCanvas.fixedToInt(stepDistance * GameCanvas.sin(-travelAngle + GameCanvas.tileCurves[GameCanvas.segmentTileStarts[segmentId] + localX]));
                    } else {
                        posY += GameCanvas.fixedToInt((stepDistance >> 1) * GameCanvas.sin(-travelAngle + GameCanvas.tileCurves[GameCanvas.segmentTileStarts[segmentId] + localX]));
                    }
                } else {
                    // When driftingLeft or driftingRight is set for the player, the lateral step is
                    // doubled and the cell angle ignored.
                    posY += GameCanvas.fixedToInt(stepDistance * GameCanvas.sin(-travelAngle)) << 1;
                }
            }
            // A negative altitude halts along-track travel on the segment; off the segment,
            // travel continues regardless.
            if (altitude >= 0) {
                moveAlongTrack(stepDistance);
            }
        } else {
            // Off the segment
            if (mode != 0 || penaltyTimer <= 0) {
                // Off the segment, an actor facing differently from the player uses the opposite
                // angle sign.
                if (compassDir != GameCanvas.player.compassDir && (localX >= 0 || segmentId == GameCanvas.player.segmentId)) {
                    if (altitude == 0) {
                        posY += GameCanvas.fixedToInt(stepDistance * GameCanvas.sin(travelAngle));
                    } else {
                        posY += GameCanvas.fixedToInt((stepDistance >> 1) * GameCanvas.sin(travelAngle));
                    }
                } else if (mode != 0 || !hidden) {
                    if (altitude == 0) {
                        posY += GameCanvas.fixedToInt(stepDistance * GameCanvas.sin(-travelAngle));
                    } else {
                        posY += GameCanvas.fixedToInt((stepDistance >> 1) * GameCanvas.sin(-travelAngle));
                    }
                }
            }
            moveAlongTrack(stepDistance);
        }

        justLanded = false;

        // Vertical motion
        if (altitude <= 0) {
            // Only mode 0 sinks here. Other actors at or below zero keep their height.
            if (GameCanvas.hasHole(segmentId, localX) && mode == 0) {
                altitude += GameCanvas.fixedToInt(GameCanvas.fixedToInt(verticalSpeed) * dt);
                verticalSpeed -= dt * 2200; // gravity accel
                // Re-issued every frame while below -2000, not only once.
                if (altitude < -2000) {
                    GameCanvas.recoverTime = Timing.recoverDelay;
                    GameCanvas.setPending(GameCanvas.RECOVER, GameCanvas.RACE);
                }
            }
        } else {
            // Airborne
            altitude += GameCanvas.fixedToInt(GameCanvas.fixedToInt(verticalSpeed) * dt);
            if (altitude > peakAltitude) {
                peakAltitude = altitude;
            }
            verticalSpeed -= dt * 2200; // gravity accel
            if (altitude <= 0 && (mode != 0 || !GameCanvas.hasHole(segmentId, localX))) {
                justLanded = true;
                // Bounces only on a hard landing, with verticalSpeed below -3686400. A crashed, moving
                // actor keeps a quarter, any other a third: -4000000 becomes 1000000 or 1333333.
                // altitude 1 keeps it in the airborne branch next frame.
                if (crashed && speed > 0 && verticalSpeed < -3686400) {
                    verticalSpeed = -verticalSpeed >> 2;
                    altitude = 1;
                } else if (verticalSpeed < -3686400) {
                    verticalSpeed = -(verticalSpeed / 3);
                    altitude = 1;
                } else {
                    verticalSpeed = 0;
                    altitude = 0;
                }
            }
        }
        // Side boundary check: side 1 = left, 2 = right; overlap 1 = partly out, 2 = fully out
        edgeOverlap = 0;
        collisionSide = 0;
        // leanFrame indexes carSpecs around 6, so it must stay within -6..6.
        int leftBound = posY - carSpecs[leanFrame + 6];
        int rightBound = posY + carSpecs[6 - leanFrame];
        int leftEdge = getLeftEdge();
        if (leftBound < leftEdge) {
            collisionSide = 1;
            if (rightBound < leftEdge) {
                edgeOverlap = 2;
            } else {
                edgeOverlap = 1;
            }
        }
        int rightEdge = getRightEdge();
        // Tested after the left side, so when both sides are exceeded, side 2 and its overlap win.
        if (rightBound > rightEdge) {
            collisionSide = 2;
            if (leftBound > rightEdge) {
                edgeOverlap = 2;
            } else {
                edgeOverlap = 1;
            }
        }

        if (mode == 0) {
            bodyAngle = bodyHeading - GameCanvas.roadAxisAngle;
            travelAngle = travelHeading - GameCanvas.roadAxisAngle;
        } else {
            bodyAngle = bodyHeading;
            travelAngle = travelHeading;
        }

        // Display values for the player
        if (mode == 0) {
            GameCanvas.updateHudPopup();
            if (towardNodeB) {
                segmentSubTilePos = GameCanvas.reverseSubTile(subTilePos);
                segmentTile = GameCanvas.reverseIndex(segmentId, localX);
                prevSegmentSubTilePos = GameCanvas.reverseSubTile(prevSubTilePos);
                prevSegmentTile = GameCanvas.reverseIndex(segmentId, prevLocalX);
            } else {
                segmentSubTilePos = subTilePos;
                segmentTile = localX;
                prevSegmentSubTilePos = prevSubTilePos;
                prevSegmentTile = prevLocalX;
            }
        }

        // Counter restarts when off target speed, below the top gear, or past its limit
        if (mode == 0 && (GameCanvas.fixedToInt(speed) != GameCanvas.fixedToInt(targetSpeed)
                || currentGear != gearTopSpeeds.length - 1
                || (spawnCounter += dt) > GameCanvas.toFixed(3000) / 1000)) {
            spawnCounter = 0;
        }
    }

    /** Launches the actor so that it stays airborne for time (gravity takes 2200 a unit). */
    private void launchAirborne(int time) {
        verticalSpeed = time * 1100;
        altitude = 1;
    }

    /** Shifts the three lateral offsets by delta. */
    private void shiftPosition(int delta) {
        bodyHeading += delta;
        distanceB += delta;
        travelHeading += delta;
    }

    /** Scripted sequence step. Returns true when it is complete. */
    private boolean updateScripted(int dt) {
        // Returns false without acting while scriptStep is 0 or less. posY is kept within 300
        // of the edges during the sequence.
        if (scriptStep > 0) {
            if (posY > getRightEdge() + 300) {
                posY = getRightEdge() + 300;
            } else if (posY < getLeftEdge() - 300) {
                posY = getLeftEdge() - 300;
            }

            switch (scriptStep) {
                case 1:
                    int dist = GameCanvas.player.trackDistanceTo(this);
                    new StringBuffer().append("dist ").append(dist).append(" GAME_SEGMENT_LENGTH 2048");
                    // Near the player (-512..1024), runs slightly faster with the player's speed
                    // as target. Beyond 2048 it brakes toward 0. Otherwise it matches the player.
                    if (dist > -512 && dist < 1024) {
                        speed = GameCanvas.player.speed + GameCanvas.toFixed(10) * 10 / 36;
                        targetSpeed = GameCanvas.player.speed;
                    } else if (dist > 2048) {
                        speed = GameCanvas.player.speed - GameCanvas.toFixed(50) * 10 / 36;
                        targetSpeed = 0;
                        brakeDecel = GameCanvas.toFixed(20) * 10 / 36;
                    } else {
                        speed = GameCanvas.player.speed;
                        targetSpeed = speed;
                    }
                    if (mode != 1 && towardNodeB != GameCanvas.player.towardNodeB) {
                        reverseDirection();
                    }
                    // Cases 2 and 3 apply the opposite shifts. One pass through 1, 2 and 3 leaves
                    // bodyHeading and travelHeading unchanged and distanceB 256*sideOfPlayer higher. Case 1
                    // repeats every frame until scriptSpins or scriptCrashes is set.
                    distanceB += sideOfPlayer * -256;
                    bodyHeading += sideOfPlayer * -128;
                    travelHeading += sideOfPlayer * -128;
                    queueAction(5, TURN_TIME, true, 2, 2, 0);
                    // scriptSpins is checked first and breaks, so scriptCrashes is ignored when both are
                    // set.
                    if (scriptSpins) {
                        scriptStep = 2;
                        // stageDeadline is a deadline on scriptTime, which counts down by dt each
                        // step. Each stage fires once scriptTime drops below it.
                        stageDeadline = scriptTime - SPIN_TIME;
                        break;
                    }
                    if (scriptCrashes) {
                        scriptStep = 5;
                        boostLock = true;
                        stageDeadline = scriptTime - CRASH_TIME;
                    }
                    break;
                case 2:
                    if (scriptTime < stageDeadline) {
                        stageDeadline -= RECOVER_A;
                        scriptStep = 3;
                        distanceB += sideOfPlayer * 256;
                    }
                    break;
                case 3:
                    if (scriptTime < stageDeadline) {
                        stageDeadline -= RECOVER_B;
                        scriptStep = 4;
                        distanceB += sideOfPlayer * 256;
                        bodyHeading += sideOfPlayer * 128;
                        travelHeading += sideOfPlayer * 128;
                    }
                    break;
                case 4:
                    if (scriptTime < stageDeadline) {
                        if (scriptCrashes) {
                            stageDeadline -= CRASH_TIME;
                            scriptStep = 5;
                            boostLock = true;
                            break;
                        }
                        if (scriptLaunches) {
                            launchAirborne(FLIGHT_TIME);
                            stageDeadline -= FLIGHT_TIME;
                            scriptStep = 6;
                            break;
                        }
                        resetMovement();
                        return true;
                    }
                    break;
                case 5:
                    if (scriptTime < stageDeadline) {
                        noContact = true;
                        boostLock = false;
                        targetSpeed = 0;
                        brakeDecel = GameCanvas.toFixed(40) * 10 / 36;
                        if (scriptLaunches) {
                            stageDeadline -= FLIGHT_TIME;
                            scriptStep = 6;
                            launchAirborne(FLIGHT_TIME);
                            break;
                        }
                        resetMovement();
                        return true;
                    }
                    break;
                case 6:
                    if (scriptTime < stageDeadline) {
                        resetMovement();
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
    static void updateNitroMeter() {
        long animTick = GameCanvas.playTimeMs;

        // Time-based advances
        if ((GameCanvas.driftingLeft || GameCanvas.driftingRight) && animTick - GameCanvas.lastDriftFill >= 100L) {
            // Adds 3 per 100 ticks, then lastDriftFill jumps to now so the remainder is dropped: 150
            // ticks gives 450/100 = 4, not 4.5.
            GameCanvas.nitroMeter += GameCanvas.toFixed((int) ((animTick - GameCanvas.lastDriftFill) * 3L / 100L));
            GameCanvas.lastDriftFill = animTick;
        }
        if (GameCanvas.atTopSpeed && animTick - GameCanvas.lastTopSpeedFill >= 66L) {
            GameCanvas.nitroMeter += GameCanvas.toFixed((int) ((animTick - GameCanvas.lastTopSpeedFill) * 3L / 66L));
            GameCanvas.lastTopSpeedFill = animTick;
        }
        if (GameCanvas.player.inSlipstream && animTick - GameCanvas.lastDraftFill >= 66L) {
            GameCanvas.nitroMeter += GameCanvas.toFixed((int) (20L * (animTick - GameCanvas.lastDraftFill) / 66L));
            GameCanvas.lastDraftFill = animTick;
        }

        // Flag-based additions
        if ((GameCanvas.nitroRewards & 8) != 0) {
            GameCanvas.nitroMeter += GameCanvas.toFixed(50);
            GameCanvas.nitroRewards &= ~8;
        }
        if ((GameCanvas.nitroRewards & 16) != 0) {
            GameCanvas.nitroMeter += GameCanvas.toFixed(75);
            GameCanvas.nitroRewards &= ~16;
        }
        if ((GameCanvas.nitroRewards & 32) != 0) {
            GameCanvas.nitroMeter += GameCanvas.toFixed(10);
            GameCanvas.nitroRewards &= ~32;
        }
        if ((GameCanvas.nitroRewards & 64) != 0) {
            GameCanvas.nitroMeter += GameCanvas.toFixed(100);
            GameCanvas.nitroRewards &= ~64;
        }
        // Flag 1 sets the panel to nitroCapacity. Flags 2 and 4 below may still add to it, but the cap at
        // the end brings it back to nitroCapacity.
        if ((GameCanvas.nitroRewards & 1) != 0) {
            GameCanvas.nitroMeter = GameCanvas.player.nitroCapacity;
            GameCanvas.nitroRewards &= ~1;
        }
        if ((GameCanvas.nitroRewards & 2) != 0) {
            GameCanvas.nitroMeter += GameCanvas.toFixed(50);
            GameCanvas.nitroRewards &= ~2;
        }
        if ((GameCanvas.nitroRewards & 4) != 0) {
            GameCanvas.nitroMeter += GameCanvas.toFixed(25);
            GameCanvas.nitroRewards &= ~4;
        }

        // Cap at player.nitroCapacity
        if (GameCanvas.nitroMeter > GameCanvas.player.nitroCapacity) {
            GameCanvas.nitroMeter = GameCanvas.player.nitroCapacity;
        }
    }

    /** Main per-frame state machine; respawns the actor while it is inactive. */
    final void updateTraffic(int dt) {
        if (inPlay) {
            GameCanvas.placeSprite(this);

            // active is a one-shot trigger: it selects state 3 when crashed, otherwise 2, and is
            // then cleared.
            if (active) {
                if (crashed) {
                    state = 3;
                } else {
                    state = 2;
                }
                active = false;
            }

            advanceEffectTimer(dt);

            switch (state) {
                case 1:
                    // Acts only in cells segmentTileCounts+5 to segmentTileCounts+8, past the end of the
                    // segment.
                    if (localX >= GameCanvas.segmentTileCounts[segmentId] + 5
                            && localX <= (GameCanvas.segmentTileCounts[segmentId] + 10) - 2) {
                        // With parallelTrafficStops the actor brakes when its compassDir equals the player's or
                        // is opposite to it; without it, when perpendicular. Other facings get a
                        // target of at least MAX_SPEED.
                        if ((GameCanvas.parallelTrafficStops
                                && (compassDir == (GameCanvas.player.compassDir % 4)
                                    || compassDir == ((GameCanvas.player.compassDir + 2) % 4)))
                                || (!GameCanvas.parallelTrafficStops
                                    && (compassDir == ((GameCanvas.player.compassDir + 1) % 4)
                                        || compassDir == ((GameCanvas.player.compassDir + 3) % 4)))) {
                            speed -= GameConstants.BRAKE_STEP;
                            // Stops outright near zero or on the last cell, segmentTileCounts+8.
                            if (speed <= GameConstants.BRAKE_STEP || localX == (GameCanvas.segmentTileCounts[segmentId] + 10) - 2) {
                                speed = 0;
                            }
                            targetSpeed = speed;
                        } else if (targetSpeed < GameConstants.MAX_SPEED) {
                            targetSpeed = GameConstants.MAX_SPEED;
                        }
                        // Keeps posY inside the edges by twice carSpecs[6].
                        int offs = carSpecs[6] << 1;
                        if (posY > getRightEdge() - offs) {
                            posY = getRightEdge() - offs;
                        } else if (posY < getLeftEdge() + offs) {
                            posY = offs + getLeftEdge();
                        }
                    }
                    updateSegmentEntry();
                    break;

                case 2:
                    if (speed > 0) {
                        // Steer towards a point past the edge away from the player
                        int offset = GameCanvas.player.posY - posY < 0 ? getRightEdge() + 300 : getLeftEdge() - 300;
                        int delta = offset - posY;
                        int dtTimes4 = dt << 2;
                        // The step scales with the distance to the target and with dt; the dt*4
                        // factor is clamped to 0..4096.
                        int smoothDt = GameCanvas.minInt(GameCanvas.maxInt(dtTimes4, 0), 4096);
                        int yDelta = GameCanvas.fixedToInt(delta * smoothDt);
                        posY += GameCanvas.fixedToInt(yDelta * dt);

                        // Lower the target speed
                        if (targetSpeed >= GameConstants.BRAKE_STEP) {
                            targetSpeed -= GameConstants.BRAKE_STEP;
                        } else {
                            targetSpeed = 0;
                        }
                        updateSegmentEntry();
                    }
                    break;

                case 3:
                    beginAction(false, false);
                    state = 4;
                    // Fall through to case 4

                case 4:
                    if (updateScripted(dt)) {
                        state = 5;
                    }
                    break;

                case 5:
                    // Deactivates only when verticalSpeed is exactly 0, which a landing without a
                    // bounce sets.
                    if (verticalSpeed == 0) {
                        inPlay = false;
                    }
                    break;

                default:
                    break;
            }

            // Runs for every active actor after the state step, including the frame in which case
            // 5 deactivates it.
            updatePhysics(dt);

            int angleFromPlayer = GameCanvas.player.trackDistanceTo(this);
            // Mode 2 actors are dropped once they are more than 27124 from the player in either
            // direction.
            if (mode == 2 && (angleFromPlayer < -27124 || angleFromPlayer > 27124)) {
                inPlay = false;
            }

            if (GameCanvas.chaserCar != null && GameCanvas.chaserCar.inPlay
                    && (GameCanvas.chaserCar.towardNodeB != GameCanvas.player.towardNodeB
                        || GameCanvas.chaserCar.segmentId == GameCanvas.player.segmentId
                            && GameCanvas.chaserCar.localX >= GameCanvas.player.localX)) {
                collide(GameCanvas.chaserCar, false);
            }

            // Checks enemies only while this actor is between the player's carSpecs[12] and
            // 26624 from the player.
            if (angleFromPlayer >= GameCanvas.player.carSpecs[12] && angleFromPlayer <= 26624) {
                for (int i = 0; i < GameCanvas.enemyCount; i++) {
                    if (GameCanvas.rivalCars[i] != null) {
                        collide(GameCanvas.rivalCars[i], false);
                    }
                }
            }

            // Flag the player when it is close to this actor and within its width
            if (state < 3) {
                short halfW = carSpecs[6];
                short halfL = carSpecs[6];
                int leftBound = posY - halfW;
                int rightBound = halfL + posY;
                int overtakeAngle = GameCanvas.player.trackDistanceTo(this);
                boolean playerWasBefore = GameCanvas.player.inSlipstream;
                if (overtakeAngle >= 0 && overtakeAngle <= 6144
                        && GameCanvas.player.posY >= leftBound
                        && GameCanvas.player.posY <= rightBound
                        && GameCanvas.player.speed > GameCanvas.toFixed(2) * 10 / 36) {
                    GameCanvas.player.inSlipstream = true;
                    // lastDraftFill is set only on the first sighting, so updateNitroMeter counts from
                    // then. inSlipstream is never cleared here.
                    if (!playerWasBefore) {
                        GameCanvas.lastDraftFill = GameCanvas.playTimeMs;
                    }
                }
            }
        } else {
            // Inactive: respawn near the player once the timer runs out
            if (GameCanvas.hasTraffic) {
                GameCanvas.trafficSpawnTimer -= dt;
                if (GameCanvas.trafficSpawnTimer > 0) {
                    return;
                }
                GameCanvas.trafficSpawnTimer = Timing.trafficSpawnDelay;
                boolean oncoming = GameCanvas.spawnOncoming;
                GameCanvas.spawnOncoming = !GameCanvas.spawnOncoming;
                if (!GameCanvas.isSpawnBlocked(GameCanvas.player.segmentId)) {
                    int spriteIndex = GameCanvas.carDrawInfo[carModel][1];
                    try {
                        if (spriteIndex == 15) {
                            paletteIndex = GameCanvas.randomRange(2, GameCanvas.sprites[spriteIndex].paletteCount - 5);
                        } else if (spriteIndex == 16) {
                            paletteIndex = GameCanvas.randomRange(1, GameCanvas.sprites[spriteIndex].paletteCount - 3);
                        } else {
                            paletteIndex = GameCanvas.randomRange(0, GameCanvas.sprites[spriteIndex].paletteCount - 3);
                        }
                    } catch (Exception ex) {
                    }
                    segmentId = GameCanvas.player.segmentId;
                    if (!oncoming) {
                        compassDir = GameCanvas.player.compassDir;
                    } else {
                        compassDir = (GameCanvas.player.compassDir + 2) % 4;
                    }
                    segmentTile = GameCanvas.player.segmentTile;
                    if (GameCanvas.player.towardNodeB) {
                        // Places the actor eight cells from the player, on the side given by
                        // towardNodeB.
                        segmentTile -= 8;
                    } else {
                        segmentTile += 8;
                    }
                    segmentSubTilePos = GameCanvas.player.segmentSubTilePos;

                    // Near the end of the player's segment: move to a connected one
                    if (GameCanvas.player.localX >= GameCanvas.segmentTileCounts[GameCanvas.player.segmentId] - 10 + 3
                            && GameCanvas.player.localX <= GameCanvas.segmentTileCounts[GameCanvas.player.segmentId] + 10 + 1) {
                        // At segmentTileCounts+7 or beyond, this attempt is skipped. The timer has
                        // already been reset.
                        if (GameCanvas.player.localX >= GameCanvas.segmentTileCounts[GameCanvas.player.segmentId] + 7) {
                            return;
                        }

                        // Pick a neighbour at random
                        int startDir = GameCanvas.randomRange(0, 4);
                        // Makes up to four tries from a random start, skipping the player's lane,
                        // 255 and blocked exits. Meeting any 255 slot ends the attempt.
                        for (int i = 0; i < 4; i++) {
                            segmentId = GameCanvas.circuitNeighbors[GameCanvas.player.nextNode][startDir];
                            if (segmentId != GameCanvas.player.segmentId && segmentId != 255
                                    && !GameCanvas.isExitBlocked(GameCanvas.player.nextNode, startDir)) {
                                break;
                            }
                            startDir++;
                            startDir %= 4;
                            if (segmentId == 255) {
                                return;
                            }
                        }
                        // Enters at -5 when the segment's segmentNodeB matches the player's
                        // nextNode, otherwise five cells before segmentTileCounts+10. enterDir is
                        // opposite the exit direction.
                        if (GameCanvas.segmentNodeB[segmentId] == GameCanvas.player.nextNode) {
                            segmentTile = -5;
                        } else {
                            segmentTile = (GameCanvas.segmentTileCounts[segmentId] + 10) - 5;
                        }
                        startDir += 2;
                        int enterDir = startDir % 4;
                        setDirection(enterDir);
                    }
                    resetOnTrack(segmentId, segmentTile, segmentSubTilePos, 2, compassDir);

                    // segRange must be positive or the division throws. raw equal to segRange
                    // gives MIN_SPEED; segRange 4 with raw 1 gives MAX - (MAX-MIN)/4. oncoming
                    // swaps in the complementary range and inverts the bits of dirIdx.
                    int segRange = oncoming ? GameCanvas.laneCount - GameCanvas.playerLaneCount : GameCanvas.playerLaneCount;
                    int dirIdx = oncoming ? ~GameCanvas.playerLaneMask : GameCanvas.playerLaneMask;
                    int rawSpeed = GameCanvas.randomRange(1, segRange + 1);
                    speed = GameConstants.MAX_SPEED - (GameConstants.MAX_SPEED - GameConstants.MIN_SPEED) * rawSpeed / segRange;
                    targetSpeed = speed;
                    laneSlot = findBitIndex(dirIdx, rawSpeed, localX);
                    dodgeTile = -1;
                    // laneSlot selects a tile slot counted from firstLaneCenter.
                    posY = laneSlot * GameCanvas.laneWidth + GameCanvas.firstLaneCenter;
                    prevPosY = posY;
                    state = 1;
                    carSpecs[1] = 100;
                    inPlay = true;
                    carHealth = 40;
                }
            }
        }
    }

    /** Render actor to screen. */
    final void render() {
        int drawMode = 0;
        switch (mode) {
            case 0:
                if (GameCanvas.playerVisible) {
                    int sx = screenX;
                    int sy = screenY;
                    int zoom = screenZoom;
                    // Holds the start time here; after drawing it becomes the elapsed
                    // milliseconds.
                    GameCanvas.dragStartTime = System.currentTimeMillis();
                    if (breakTimeLeft > 0) {
                        drawAnimProgress(GameCanvas.sprites[breakSprite], breakAnim, breakOffsetX + sx, sy,
                                GameConstants.BREAK_ANIM_TIME - breakTimeLeft, GameConstants.BREAK_ANIM_TIME);
                    }
                    int drawY = sy + jitterY;

                    if (crashed) {
                        boolean directDraw = true;
                        int fi = 0;
                        // Above CRASH_ANIM_START and at or below CRASH_ANIM_END, fixed frames are drawn. In
                        // between, effectSprite is clipped with progress CRASH_ANIM_START - penaltyTimer
                        // out of CRASH_ANIM_START - CRASH_ANIM_END. The sign of posY picks between each pair of
                        // frames.
                        if (penaltyTimer > GameConstants.CRASH_ANIM_START) {
                            if (posY < 0) {
                                crashShadowFrame = 2;
                                fi = 1;
                            } else {
                                fi = 9;
                                crashShadowFrame = 10;
                            }
                        } else if (penaltyTimer > GameConstants.CRASH_ANIM_END) {
                            if (posY < 0) {
                                fi = GameCanvas.carDrawInfo[carModel][5] == 1 ? 17 : 0;
                                crashShadowFrame = 2;
                            } else {
                                fi = GameCanvas.carDrawInfo[carModel][5] == 1 ? 18 : 2;
                                crashShadowFrame = 10;
                            }
                            directDraw = false;
                        } else {
                            if (posY < 0) {
                                crashShadowFrame = 12;
                                fi = 17;
                            } else {
                                fi = 16;
                                crashShadowFrame = 13;
                            }
                        }
                        if (directDraw) {
                            if (mode == 0) {
                                drawOnTrack(sx, drawY, fi, 4096);
                            } else if (mode == 3) {
                                drawVehicle(sx, drawY, 4096);
                            } else {
                                int di = 0;
                                if (fi == 17 || fi == 16) di = 2;
                                if (fi == 17 || fi == 9) di |= 1;
                                GameCanvas.drawActorSprite(GameCanvas.sprites[GameCanvas.carDrawInfo[carModel][1]], 5, 4096, sx, drawY, di, paletteIndex);
                            }
                        } else {
                            drawAnimProgress(effectSprite, fi, sx, drawY,
                                    GameConstants.CRASH_ANIM_START - penaltyTimer, GameConstants.CRASH_ANIM_START - GameConstants.CRASH_ANIM_END);
                        }
                    } else {
                        int fi = 5 + leanFrame;
                        int nitroFlag = 1;
                        if (GameCanvas.activeIndex < 0
                                && stopStep != 3
                                && moveMode != 1
                                && !GameCanvas.driftingLeft
                                && !GameCanvas.driftingRight) {
                            nitroFlag = 0;
                        }
                        // Trail effects need a speed above 20 whole units and at least one of the
                        // conditions above.
                        nitroFlag = nitroFlag & (GameCanvas.fixedToInt(speed) > 20 ? 1 : 0);
                        if (altitude == 0 && nitroFlag != 0) {
                            drawAttachments(8, fi);
                        }
                        drawOnTrack(sx, drawY, fi, zoom);
                        if (moveMode == 1 || moveMode == 0) {
                            if (GameCanvas.cursorIndex == 0) {
                                drawAttachments(32, fi);
                            }
                        }
                        if (altitude == 0) {
                            int limit;
                            if (localX >= 0 && localX < GameCanvas.segmentTileCounts[segmentId]) {
                                limit = 7;
                            } else {
                                limit = 2;
                            }
                            // limit is 7 on the segment and 2 off it. leftHoldFrames and rightHoldFrames
                            // are static and shared by all actors.
                            if ((leftHoldFrames > limit && (hasSharpLeftBend() || canStepLeft())
                                    || rightHoldFrames > limit && (hasSharpRightBend() || canStepRight())
                                    || (leanFrame <= -3 || leanFrame >= 3)
                                        && (localX <= -7
                                            || localX >= GameCanvas.segmentTileCounts[segmentId] + 7
                                            || GameCanvas.activeIndex >= 0
                                            || stopStep != 0 && stopStep != 0)
                                    || GameCanvas.driftingLeft
                                    || GameCanvas.driftingRight)
                                    && !GameCanvas.resultDecided) {
                                if (leanFrame != 0 || brakeWindowLeft > GameConstants.BRAKE_WINDOW - GameConstants.BRAKE_SMOKE_TIME) {
                                    drawMode = 1;
                                }
                                updateSmokePuffs(GameCanvas.frameDelta, GameConstants.HOLD_TIME, drawMode != 0);
                                // drawMode 1 only reaches updateSmokePuffs. It is replaced by 4 here,
                                // so once this branch runs, drawAttachments below always gets 4, plus
                                // 2 and 128.
                                drawMode = 4;
                            }
                        }
                        int pd = drawMode;
                        if (moveMode > 2) {
                            pd |= 2;
                        }
                        drawAttachments(pd | 128, fi);
                    }

                    // Queued effect overlay
                    if (effectId != 15 || altitude <= 50) {
                        if (effectId >= 0 && !hasEffect) {
                            drawAnimProgress(effectSprite, effectId,
                                    sx - leanFrame * 17, drawY, effectFrame, effectLength);
                        }
                    }
                    GameCanvas.dragStartTime = System.currentTimeMillis() - GameCanvas.dragStartTime;
                }
                GameCanvas.drawParticles();
                break;

            case 1:
                drawLabel(screenX, screenY, screenZoom);
                break;

            case 2:
                drawVehicle(screenX, screenY, screenZoom);
                break;

            case 3:
                // Temporarily takes mode 1 and rivalCars[0]'s carModel and paletteIndex so drawLabel uses them,
                // then restores all three. savedCarModel is overwritten as scratch. rivalCars[0] must not be
                // null here.
                if (GameCanvas.missionMode == 9 || GameCanvas.missionMode == 18) {
                    // Draw as mode 1 with the first car's carModel and ticks
                    mode = 1;
                    savedCarModel = carModel;
                    int savedAiTicks = paletteIndex;
                    carModel = GameCanvas.rivalCars[0].carModel;
                    paletteIndex = GameCanvas.rivalCars[0].paletteIndex;
                    drawLabel(screenX, screenY, screenZoom);
                    paletteIndex = savedAiTicks;
                    carModel = savedCarModel;
                    mode = 3;
                } else {
                    int ax = screenX;
                    int ay = screenY;
                    int ai = screenZoom;
                    drawVehicle(ax, ay, ai);
                    if (state != 7) {
                        // The bar is scaled so a meter of 60 gives 100: 30 gives 50.
                        drawProgressBar(ax, ay, getHealth() * 100 / 60, ai);
                    }
                }
                break;

            default:
                break;
        }
    }
	static boolean isBlocked;
	private static int jitterTimer;
	// shared scratch buffer: which of the four exits of the current node are closed
	private static boolean[] blockedSides = new boolean[4];
	int carType;
	int steering;
	int lateralOffset;
	int prevLateralOffset;
	int heading;
	private int deathTimer;
	int routeDistance;
	int[] frameOffsets;
	private boolean hasInput;
	private boolean boundaryReached;
	int circuitId;
	int finishTime;
	public int scriptedDrive;
	private boolean pendingTurn;
	private boolean routeEndTowardNodeB;
	int loopCount = 0;
	boolean hitWall = false;

	/**
	 * Moves the actor along its segment by amount scaled with the sine of the track angle.
	 * Position is localX whole tiles plus subTilePos sub-units, and tiles -10 to segmentTileCounts + 10
	 * are in range. It then resolves walls, node changes and exits to neighbouring segments.
	 */
	final void moveAlongTrack(int amount) {
		if (GameCanvas.activeIndex < 0) {
			int delta;
			if (localX >= 0 && localX < GameCanvas.segmentTileCounts[segmentId] && GameCanvas.activeIndex < 0) {
				delta = GameCanvas.fixedToInt(GameCanvas.cos(-travelAngle + GameCanvas.tileCurves[GameCanvas.segmentTileStarts[segmentId] + localX]) * amount);
			} else {
				delta = GameCanvas.fixedToInt(GameCanvas.cos(-travelAngle) * amount);
			}

			// A step that would go below zero is refused once localX is -9 or less, the start of
			// the rear overhang.
			if (subTilePos + delta >= 0 || localX - 1 >= -10) {
				subTilePos += delta;
				if (mode == 0) {
					GameCanvas.addScore(6, GameCanvas.fixedAbs(delta));
				}

				// 2048 sub-units make one track tile
				while (subTilePos >= 2048) {
					if (mode == 0 && localX >= 0 && localX < GameCanvas.segmentTileCounts[segmentId]) {
						if (GameCanvas.activeIndex < 0) {
							GameCanvas.curveOffset += GameCanvas.tileCurves[GameCanvas.segmentTileStarts[segmentId] + localX];
						}

						GameCanvas.slopeOffset += GameCanvas.tileSlopes[GameCanvas.segmentTileStarts[segmentId] + localX];
					}

					subTilePos -= 2048;
					++ localX;
				}

				while (subTilePos < 0) {
					// Backing past tile -10 returns at once, skipping all the boundary handling
					// below.
					if (localX - 1 < -10) {
						return;
					}

					subTilePos += 2048;
					-- localX;
					if (mode == 0 && localX >= 0 && localX < GameCanvas.segmentTileCounts[segmentId]) {
						if (GameCanvas.activeIndex < 0) {
							GameCanvas.curveOffset -= GameCanvas.tileCurves[GameCanvas.segmentTileStarts[segmentId] + localX];
						}

						GameCanvas.slopeOffset -= GameCanvas.tileSlopes[GameCanvas.segmentTileStarts[segmentId] + localX];
					}
				}

				hitWall = false;
				int exit = getOrientationExit(nextNode, segmentId);
				// The exit side is counted from the far end of the node once past tile 0. For
				// example, exit 3 beyond the end gives (2 + 3) % 4 = 1.
				int side = ((localX < 0 ? 0 : 2) + exit) % 4;
				int angle;
				if (mode == 0) {
					if (GameCanvas.activeIndex >= 0) {
						--side;
						angle = side * -512;
					} else {
						angle = GameCanvas.viewAngle;
					}
				} else
				{
					// Each facing maps to the centre of a 512-wide window: 0 gives 512, 1 gives 0,
					// 2 gives -512 and 3 gives -1024. The range tests below pick the side from
					// these windows.
					angle = 512 - (compassDir << 9);
				}

				boolean[] sides = Actor.blockedSides;
				for (int s = 0; s < 4; ++ s) {
					sides[s] = false;
					if (GameCanvas.isExitBlocked(nextNode, s)) {
						sides[s] = true;
					}
				}

				int leftSide = (compassDir + 3) % 4;
				int rightSide = (compassDir + 1) % 4;
				// Moving forward into the last overhang tile toward a side with no neighbour (255)
				// or a closed exit. The actor is then clamped, slid onto a free left or right
				// exit, or stopped against the wall.
				if (speed >= 0 && localX > GameCanvas.segmentTileCounts[segmentId] + 10 - 1 && ((GameCanvas.circuitNeighbors[nextNode][0] == 255 || sides[0]) && angle > 256 && angle <= 768
						|| (GameCanvas.circuitNeighbors[nextNode][1] == 255 || sides[1]) && angle > -256 && angle <= 256
						|| (GameCanvas.circuitNeighbors[nextNode][2] == 255 || sides[2]) && angle > -768 && angle <= -256
						|| (GameCanvas.circuitNeighbors[nextNode][3] == 255 || sides[3]) && (angle > -1280 && angle <= -768 || angle > 768 && angle <= 1280))) {
					if (localX > GameCanvas.segmentTileCounts[segmentId] + 10) {
						subTilePos = 1536;
						// This sets localX to exactly segmentTileCounts[segmentId] + 10, the furthest
						// allowed tile.
						localX -= localX - (GameCanvas.segmentTileCounts[segmentId] + 10);
						prevLocalX = localX;
						if (mode == 0 && GameCanvas.circuitNeighbors[nextNode][leftSide] != 255 && !sides[leftSide] && GameCanvas.roadRelativeHeading > 60 && GameCanvas.roadRelativeHeading < 270) {
							bodyHeading += 270;
							travelHeading += 270;
							GameCanvas.roadRelativeHeading += 270;
						} else if (mode == 0 && GameCanvas.circuitNeighbors[nextNode][rightSide] != 255 && !sides[rightSide] && GameCanvas.roadRelativeHeading < -60 && GameCanvas.roadRelativeHeading > -270) {
							bodyHeading -= 270;
							travelHeading -= 270;
							GameCanvas.roadRelativeHeading -= 270;
						} else {
							hitWall = true;
							speed = 0;
						}
					} else if (subTilePos > 1536) {
						subTilePos = 1536;
						if (exitChosen && mode != 0) {
							-- localX;
							prevLocalX = localX;
						}

						if (mode == 0 && GameCanvas.circuitNeighbors[nextNode][leftSide] != 255 && !sides[leftSide] && GameCanvas.roadRelativeHeading > 60 && GameCanvas.roadRelativeHeading < 270) {
							bodyHeading += 270;
							travelHeading += 270;
							GameCanvas.roadRelativeHeading += 270;
						} else if (mode == 0 && GameCanvas.circuitNeighbors[nextNode][rightSide] != 255 && !sides[rightSide] && GameCanvas.roadRelativeHeading < -60 && GameCanvas.roadRelativeHeading > -270) {
							bodyHeading -= 270;
							travelHeading -= 270;
							GameCanvas.roadRelativeHeading -= 270;
						} else {
							hitWall = true;
							speed = 0;
						}
					}
				}

				if (speed < 0 && (localX < -10 || localX == GameCanvas.segmentTileCounts[segmentId] + 10 - 1 || localX == GameCanvas.segmentTileCounts[segmentId] + 10 - 2) && (angle > 256
						&& angle <= 768 && (GameCanvas.circuitNeighbors[GameCanvas.currentNode][2] == 255 || sides[2])
						|| angle > -256 && angle <= 256 && (GameCanvas.circuitNeighbors[GameCanvas.currentNode][3] == 255 || sides[3])
						|| angle > -768 && angle <= -256 && (GameCanvas.circuitNeighbors[GameCanvas.currentNode][0] == 255 || sides[0])
						|| (angle > -1280 && angle <= -768 || angle > 768 && angle <= 1280) && (GameCanvas.circuitNeighbors[GameCanvas.currentNode][1] == 255 || sides[1]))) {
					if (localX < -11) {
						// This sets localX to -11.
						localX -= localX + 11;
						prevLocalX = localX;
						subTilePos = 512;
						speed = 0;
					} else if (localX == GameCanvas.segmentTileCounts[segmentId] + 10 - 2) {
						++ localX;
						prevLocalX = localX;
						subTilePos = 512;
						speed = 0;
					} else if (subTilePos < 512) {
						subTilePos = 512;
						speed = 0;
					}
				}

				if (mode == 0 && GameCanvas.activeIndex < 0) {
					if (boundaryReached && prevLocalX != localX && localX >= -6 && localX < GameCanvas.segmentTileCounts[segmentId] + 6) {
						boundaryReached = false;
					}

					// Runs as the actor reaches the middle tile of its segment while localX
					// differs from prevLocalX.
					if (prevLocalX != localX && localX == GameCanvas.segmentTileCounts[segmentId] >> 1) {
						GameCanvas.updatePathing();
					}

					if (localX >= 0 && localX < GameCanvas.segmentTileCounts[segmentId]) {
						if (localX > 0 && GameCanvas.pendingNodeSwitch) {
							byte node;
							if (towardNodeB) {
								node = GameCanvas.segmentNodeB[segmentId];
							} else {
								node = GameCanvas.segmentNodeA[segmentId];
							}

							if (GameCanvas.currentNode != node) {
								GameCanvas.resetRoad();
								GameCanvas.buildNode(node, true);
								// Angles tracked against the old node are rebased by the curve
								// accumulated so far. curveOffset must be zeroed only after all of
								// them are adjusted.
								GameCanvas.cameraHeading = GameCanvas.normalizeAngle(GameCanvas.cameraHeading - GameCanvas.curveOffset);
								GameCanvas.loadStep = GameCanvas.normalizeAngle(GameCanvas.loadStep - GameCanvas.curveOffset);
								bodyHeading = GameCanvas.normalizeAngle(bodyHeading - GameCanvas.curveOffset);
								travelHeading = GameCanvas.normalizeAngle(travelHeading - GameCanvas.curveOffset);
								GameCanvas.curveOffset = 0;
								GameCanvas.handOverDone = false;
								GameCanvas.pendingNodeSwitch = false;
							}
						}
					} else {
						int endTile = GameCanvas.segmentTileCounts[segmentId] + 10;
						if (!GameCanvas.handOverDone) {
							if (GameCanvas.roadRelativeHeading > 256) {
								bodyHeading -= 512;
								travelHeading -= 512;
								GameCanvas.cameraHeading -= 512;
								// Shift binds looser than minus, so this is (localX - base) * 2048
								// + subTilePos: the distance past the end in sub-units. With localX
								// one past endTile and subTilePos 300 it is 2348. It is swapped
								// into posY while the old lateral offset becomes the
								// along-track position.
								int overflow = (localX - (localX < 0 ? -10 : endTile) << 11) + subTilePos;
								int carry = -this.posY;
								localX = (localX < 0 ? -10 : endTile) + carry / 2048;
								// Java remainder keeps the sign of carry, so a negative carry
								// leaves subTilePos negative; the loop below moves it back into
								// 0..2047 by borrowing tiles.
								subTilePos = carry % 2048;

								while (subTilePos < 0) {
									subTilePos += 2048;
									-- localX;
								}

								prevLocalX = localX;
								this.posY = overflow;
								GameCanvas.handOverDone = true;
								boundaryReached = true;
								endDrift();
								GameCanvas.comboCount &= ~0x800;
								GameCanvas.blockMask = 0;
							} else if (GameCanvas.roadRelativeHeading < -256) {
								bodyHeading += 512;
								travelHeading += 512;
								GameCanvas.cameraHeading += 512;
								int overflow = -((localX - (localX < 0 ? -10 : endTile) << 11) + subTilePos);
								int carry = this.posY;
								localX = (localX < 0 ? -10 : endTile) + carry / 2048;
								subTilePos = carry % 2048;

								while (subTilePos < 0) {
									subTilePos += 2048;
									-- localX;
								}

								prevLocalX = localX;
								this.posY = overflow;
								GameCanvas.handOverDone = true;
								boundaryReached = true;
								endDrift();
								GameCanvas.comboCount &= ~0x800;
								GameCanvas.blockMask = 0;
							}
						}

						int exitSide;
						if (localX > GameCanvas.segmentTileCounts[segmentId] + 11) {
							localX = -8;
							prevLocalX = -9;
							exitSide = 0;
						} else if (localX <= -11) {
							if (GameCanvas.viewAngle > 256 && GameCanvas.viewAngle <= 768) {
								exitSide = 2;
								towardNodeB = true;
							} else if (GameCanvas.viewAngle > -256 && GameCanvas.viewAngle <= 256) {
								exitSide = 3;
								towardNodeB = false;
							} else if (GameCanvas.viewAngle > -768 && GameCanvas.viewAngle <= -256) {
								towardNodeB = false;
								exitSide = 0;
							} else if (GameCanvas.viewAngle > -1280 && GameCanvas.viewAngle <= -768 || GameCanvas.viewAngle > 768 && GameCanvas.viewAngle <= 1280) {
								towardNodeB = true;
								exitSide = 1;
							} else {
								exitSide = 0;
							}

							if (GameCanvas.circuitNeighbors[GameCanvas.currentNode][exitSide] != 255) {
								compassDir = (exitSide + 2) % 4;
								int nextSegment = GameCanvas.circuitNeighbors[GameCanvas.currentNode][exitSide];
								if (nextSegment != segmentId) {
									segmentId = nextSegment;
									boundaryReached = true;
									endDrift();
									if (localX < 0) {
										// Rebases onto the new segment, where the two ends are
										// count + 20 tiles apart because of the 10-tile overhang
										// on each side. With localX -11 and a count of 50 this
										// gives 59.
										localX = GameCanvas.segmentTileCounts[segmentId] + 20 + localX;
										if (speed > 0) {
											prevLocalX = localX - 1;
										} else {
											prevLocalX = localX + 1;
										}
									}

									GameCanvas.resetRoad();
									GameCanvas.buildNode(GameCanvas.currentNode, false);
								}
							}
						} else {
							exitSide = 0;
						}

						if (localX < 0) {
							if (speed < 0) {
								byte node;
								if (towardNodeB) {
									node = GameCanvas.segmentNodeA[segmentId];
								} else {
									node = GameCanvas.segmentNodeB[segmentId];
								}

								if (node != GameCanvas.currentNode) {
									GameCanvas.cellCount = 0;
									GameCanvas.resetRoad();
									GameCanvas.buildNode(node, false);
								}
							}

							if (GameCanvas.viewAngle > 256 && GameCanvas.viewAngle <= 768) {
								towardNodeB = true;
								exitSide = 0;
							} else if (GameCanvas.viewAngle > -256 && GameCanvas.viewAngle <= 256) {
								towardNodeB = false;
								exitSide = 1;
							} else if (GameCanvas.viewAngle > -768 && GameCanvas.viewAngle <= -256) {
								exitSide = 2;
								towardNodeB = false;
							} else if (GameCanvas.viewAngle > -1280 && GameCanvas.viewAngle <= -768 || GameCanvas.viewAngle > 768 && GameCanvas.viewAngle <= 1280) {
								exitSide = 3;
								towardNodeB = true;
							}

							if (GameCanvas.circuitNeighbors[GameCanvas.currentNode][exitSide] != 255) {
								GameCanvas.pendingNodeSwitch = true;
								compassDir = exitSide;
								int nextSegment = GameCanvas.circuitNeighbors[GameCanvas.currentNode][exitSide];
								if (nextSegment != segmentId) {
									segmentId = nextSegment;
									boundaryReached = true;
									endDrift();
									if (towardNodeB != GameCanvas.segmentReversed[segmentId]) {
										mirror();
									}

									GameCanvas.buildCumulative(segmentId);
									GameCanvas.resetRoad();
									GameCanvas.buildNode(GameCanvas.currentNode, false);
								}
							}
						}
					}
				}

				int endTile = GameCanvas.segmentTileCounts[segmentId] + 10;
				if (localX >= GameCanvas.segmentTileCounts[segmentId] && exitChosen) {
					int switched;
					if (localX > endTile && chosenExit == compassDir) {
						// Keeps only the fraction within the tile. The whole tiles are recomputed
						// from posY below.
						subTilePos %= 2048;
						if (chosenExit != GameCanvas.player.compassDir && chosenExit != (GameCanvas.player.compassDir + 2) % 4) {
							this.posY = -this.posY;
						}
						switched = 1;
					} else {
						switched = 0;
					}

					if (chosenExit == (compassDir + 3) % 4 && (this.posY < -2048 && compassDir == GameCanvas.player.compassDir || this.posY > 2048 && compassDir != GameCanvas.player.compassDir)) {
						bodyHeading -= 512;
						travelHeading -= 512;
						int overflow = (localX - endTile << 11) + subTilePos;
						int carry = -this.posY;
						localX = carry / 2048 + endTile;
						subTilePos = GameCanvas.fixedAbs(carry % 2048);
						this.posY = overflow;
						if (chosenExit == (GameCanvas.player.compassDir + 2) % 4) {
							this.posY = -this.posY;
						}

						switched = 1;
					}

					if (chosenExit == (compassDir + 1) % 4 && (this.posY > 2048 && compassDir == GameCanvas.player.compassDir || this.posY < -2048 && compassDir != GameCanvas.player.compassDir)) {
						bodyHeading += 512;
						travelHeading += 512;
						int overflow = -((localX - endTile << 11) + subTilePos);
						int carry = this.posY;
						localX = endTile + carry / 2048;
						subTilePos = GameCanvas.fixedAbs(carry % 2048);
						this.posY = overflow;
						if (chosenExit == (GameCanvas.player.compassDir + 2) % 4) {
							this.posY = -this.posY;
						}

						switched = 1;
					}

					if (switched != 0 && GameCanvas.circuitNeighbors[nextNode][chosenExit] != 255) {
						compassDir = chosenExit;
						if (compassDir != 1 && compassDir != 2) {
							towardNodeB = true;
						} else {
							towardNodeB = false;
						}

						segmentId = GameCanvas.circuitNeighbors[nextNode][chosenExit];
						exitChosen = false;
						if (mode != 1) {
							setTargetAngle(compassDir);
						}

						localX = -9;
						prevLocalX = localX - 1;
					}
				} else if (localX == 0) {
					nextNode = towardNodeB ? GameCanvas.segmentNodeB[segmentId] : GameCanvas.segmentNodeA[segmentId];
				}

				if (towardNodeB) {
					segmentSubTilePos = GameCanvas.reverseSubTile(subTilePos);
					segmentTile = GameCanvas.reverseIndex(segmentId, localX);
					prevSegmentSubTilePos = GameCanvas.reverseSubTile(prevSubTilePos);
					prevSegmentTile = GameCanvas.reverseIndex(segmentId, prevLocalX);
				} else {
					segmentSubTilePos = subTilePos;
					segmentTile = localX;
					prevSegmentSubTilePos = prevSubTilePos;
					prevSegmentTile = prevLocalX;
				}

				if (frameOffsets != null && frameOffsets.length > 0) {
					// The route index advances only one step, and only when the actor has entered
					// the next listed segment.
					if (segmentId != frameOffsets[ownerX] && ownerX < frameOffsets.length - 1 && segmentId == frameOffsets[ownerX + 1]) {
						++ ownerX;
					}

					for (int n = ownerX; n < frameOffsets.length; ++ n) {
						int seg = frameOffsets[n];
						if (n == ownerX) {
							// Distance left to the end of the route. For example, 40 tiles with
							// the actor at tile 15 gives 35. A following segment of 30 tiles adds
							// 30 + 20, giving 85.
							routeDistance = GameCanvas.segmentTileCounts[seg] + 10 - localX;
						} else {
							routeDistance = GameCanvas.segmentTileCounts[seg] + 20 + routeDistance;
						}
					}
				}
			}
		}
	}

	/**
	 * Halves the gap between posY and routeEndPosY on each call. For example, 0 toward 1000 gives
	 * 500, then 750. Returns true only when the actor stops on the target tile facing routeEndTowardNodeB.
	 * routeEndSegment is the target segment and routeEndTile the target tile.
	 */
	public final boolean checkRouteEnd() {
		if (posY != routeEndPosY)
		{
			posY += (routeEndPosY - posY) >> 1;
		}
		if (segmentId == routeEndSegment)
		{
			if (localX == routeEndTile)
			{
				posY = routeEndPosY;
				subTilePos = routeEndSubTilePos;
				if (towardNodeB == routeEndTowardNodeB && GameCanvas.activeIndex < 0)
				{
					targetSpeed = 0;
					speed = 0;
					return true;
				}
				if (GameCanvas.activeIndex < 0)
				{
					GameCanvas.flagSeen = true;
					GameCanvas.routeFinished = true;
					// From here on the target tile is measured from the other end of the segment.
					routeEndTile = GameCanvas.reverseIndex(routeEndSegment, routeEndTile);
				}
			} else
			if (localX > routeEndTile && GameCanvas.activeIndex < 0)
			{
				// The actor cannot pass the target tile on the target segment.
				localX = routeEndTile;
			}
		} else
		if (localX == GameCanvas.segmentTileCounts[segmentId] + 10 - 1)
		{
			int exit = getOrientationExit(this.nextNode, routeEndSegment);
			if (exit == (compassDir + 3) % 4)
			{
				// 257 is just over the 256 threshold that moveAlongTrack tests on GameCanvas.roadRelativeHeading. This
				// triggers the sideways hand-over at the end of the segment.
				GameCanvas.roadRelativeHeading = 257;
			} else
			if (exit == (compassDir + 1) % 4)
			{
				GameCanvas.roadRelativeHeading = -257;
			}
		}
		return false;
	}

	final void resetHealth() {
		carHealth = GameCanvas.startHealths[GameCanvas.levelIndex];
	}

	final void useSecondFrameSet() {
		carHealth = GameCanvas.secondFrameSet[GameCanvas.levelIndex];
	}

	/**
	 * Checkpoints must be hit in order, each by segment and tile. After the last one, checkpointsPassed
	 * wraps to 0 and loopCount rises, but only for levels with more than one lap.
	 */
	final void advanceSequence() {
		if (!GameCanvas.resultDecided) {
			int length = GameCanvas.checkpointSegments[GameCanvas.levelIndex].length;
			if (GameCanvas.player.checkpointsPassed < length) {
				// An actor that completed all checkpoints while the player has not is switched to
				// moveMode 1. targetSpeed is set to 100, or to 0 when speed is under 300.
				if (checkpointsPassed >= length) {
					if (GameCanvas.missionMode != 9 && GameCanvas.missionMode != 18) {
						moveMode = 1;
						targetSpeed = 100;
						finishTime = 0;
						if (speed < 300) {
							targetSpeed = 0;
						}
					}
				} else if (segmentId == GameCanvas.checkpointSegments[GameCanvas.levelIndex][checkpointsPassed] && segmentTile == GameCanvas.checkpointTiles[GameCanvas.levelIndex][checkpointsPassed]) {
					++ checkpointsPassed;
					if (checkpointsPassed >= GameCanvas.checkpointTiles[GameCanvas.levelIndex].length && loopCount < GameCanvas.lapCounts[GameCanvas.levelIndex]) {
						if (GameCanvas.lapCounts[GameCanvas.levelIndex] > 1) {
							checkpointsPassed = 0;
							++ loopCount;
							if (GameCanvas.missionMode == 8) {
								++ GameCanvas.lapFinishers;
								if (GameCanvas.lapFinishers == GameCanvas.rivalsLeft + 1) {
									if (!GameCanvas.resultDecided) {
										inPlay = false;
										-- GameCanvas.rivalsLeft;
										GameCanvas.lapFinishers = 0;
									}
								}
							}
						}
					}
				}
			}

		}
	}

	final void takeDamage(int kind, int value) {
		// kind is not passed on; 0 is always sent instead.
		takeDamage(0, value, true);
	}

	/**
	 * A negative segment only resets checkpointsPassed and stores the segment. Otherwise the actor starts
	 * half a tile in (offset + 1024 of 2048), with grid row slot setting posY. carSpecs
	 * must already hold at least two entries.
	 */
	final void placeOnTrack(int segment, int segmentTile, int slot, int offset) {
		checkpointsPassed = 0;
		this.segmentId = segment;
		if (segment >= 0) {
			int start = offset + 1024;
			this.segmentTile = segmentTile;
			segmentSubTilePos = start;
			if (towardNodeB) {
				subTilePos = start;
				// Facing left, the tile index is counted from the other end of the segment.
				localX = GameCanvas.reverseIndex(this.segmentId, segmentTile);
			} else {
				localX = segmentTile;
				subTilePos = start;
			}
			altitude = 0;
			prevLocalX = localX;
			prevSubTilePos = subTilePos;
			playerProximity = 0;
			if (GameCanvas.missionMode == 4) {
				state = 6;
			} else if (GameCanvas.missionMode == 9) {
				state = 10;
			} else if (GameCanvas.missionMode == 16) {
				state = 11;
			} else if (GameCanvas.missionMode == 18) {
				if (flipped) {
					state = 10;
				} else if (hasBoostRight) {
					// the duel's rival takes updateRival's state 19 for it (11 runs away out of reach)
					state = 19;
				}
			} else {
				if (playerProximity != 0 && playerProximity != 1) {
					state = 5;
				} else {
					state = 0;
				}
			}
			posY = GameCanvas.gridStart + GameCanvas.gridSpacing * slot;
			inPlay = true;
			speed = 0;
			targetSpeed = 0;
			currentGear = 0;
			resetHealth();
			carSpecs[1] = 100;
			recoveryTimer = Animations.wreckDelayStart;
		}
	}

	/**
	 * Resets all per-run state for grid slot slot. Facing is set before segmentTile so that the
	 * reversed tile lookup below uses the new towardNodeB.
	 */
	final void resetOnTrack(int segment, int segmentTile, int segmentSubTilePos, int slot, int facingDir) {
		inSlipstream = false;
		posY = GameCanvas.gridStart + GameCanvas.gridSpacing * slot;
		circuitId = slot;
		savedPosY = posY;
		this.segmentId = segment;
		if (mode != 1) {
			loopCount = 1;
		}
		setDirection(facingDir);
		boundaryReached = false;
		this.segmentTile = segmentTile;
		this.segmentSubTilePos = segmentSubTilePos;
		prevSegmentSubTilePos = this.segmentSubTilePos;
		prevSegmentTile = this.segmentTile;
		if (towardNodeB) {
			localX = GameCanvas.reverseIndex(this.segmentId, this.segmentTile);
			subTilePos = this.segmentSubTilePos;
		} else {
			localX = segmentTile;
			subTilePos = this.segmentSubTilePos;
		}
		prevSubTilePos = subTilePos;
		prevLocalX = localX;
		hasInput = false;
		bodyAngle = 0;
		travelAngle = 0;
		bodyHeading = 0;
		travelHeading = 0;
		altitude = 0;
		verticalSpeed = 0;
		speed = 0;
		cachedLane = 0;
		moveMode = 2;
		targetSpeed = 0;
		active = false;
		penaltyTimer = 0;
		crashed = false;
		leanFrame = 0;
		deathTimer = leanFrame;
		if (mode == 0) {
			jitterY = 0;
			jitterTimer = GameConstants.BASE_ANIM_RATE;
			currentGear = 0;
			inPlay = true;
		} else
		if (mode == 2) {
			brakeDecel = GameCanvas.toFixed(35);
			accelRate = SoundEffects.scaleUp(80);
		}
		state = -1;
		comboLevel = 0;
		exitChosen = false;
		routeStep = 0;
		boostLock = false;
		noContact = false;
		smokeTimer = 0;
		resetEffect();
		leanTarget = -999;
		blockTimer = 0;
	}

	/**
	 * Sets the target for checkRouteEnd. The starting speed equals the given targetSpeed value.
	 */
	public final void setRoute(int routeEndSegment, int routeEndTile, int routeEndPosY, int routeEndSubTilePos, boolean routeEndTowardNodeB, int targetSpeed) {
		scriptedDrive = 1;
		this.routeEndSegment = routeEndSegment;
		this.routeEndTile = routeEndTile;
		this.routeEndPosY = routeEndPosY;
		this.routeEndSubTilePos = routeEndSubTilePos;
		this.routeEndTowardNodeB = routeEndTowardNodeB;
		this.targetSpeed = targetSpeed;
		speed = targetSpeed;
		moveMode = 2;
	}


    public final void clearRoute() {
        scriptedDrive = 0;
    }
    static boolean isJumping;
    private int cooldown;
    private int blockTimer2;
    static int chaserSpawnTime;

    // Tests this actor against another one and applies the collision effects.
    // With probeOnly set, only reports whether the two overlap.
    final boolean collide(Actor b, boolean probeOnly) {
        int ownAlong;
        // No contact if either actor has noContact set, or if b is inactive and is not a mode 0 actor.
        if (noContact || b.noContact
                || !b.inPlay && b.mode != 0) {
            return false;
        }

        partnerIsPlayer = false;
        b.partnerIsPlayer = false;
        if (b.mode == 0) {
            partnerIsPlayer = true;
        }

        // When a mode 1 actor touches a mode 0 actor, the static lastRivalContact field is pointed at this
        // actor. The exception is when it already is this actor and GameCanvas.player still has a
        // penalty running.
        if (mode == 1 && partnerIsPlayer) {
            if (this == lastRivalContact && GameCanvas.player.penaltyTimer > 0) {
                return false;
            }
            lastRivalContact = this;
        }

        boolean isRival = mode == 1;
        boolean isTraffic = mode == 2;
        boolean isChaser = mode == 3;
        // Third argument to this actor's takeDamage. True for mode 2 and 3, and for mode 1 only
        // against a mode 0 actor.
        boolean reduceOwnHealth = isChaser
                || isTraffic
                || (isRival && partnerIsPlayer);

        boolean otherIsTraffic = b.mode == 2;
        boolean otherIsChaser = b.mode == 3;
        boolean reduceOtherHealth = otherIsChaser
                || otherIsTraffic
                || (partnerIsPlayer
                && (isChaser || GameCanvas.missionMode == 9 || GameCanvas.missionMode == 18));

        // b's reduceOtherHealth is also raised when touching a mode 0 actor in missionMode 1.
        reduceOtherHealth = partnerIsPlayer && GameCanvas.missionMode == 1 || reduceOtherHealth;

        // A height gap of more than 100 means one actor is above the other, so they cannot touch.
        if (GameCanvas.fixedAbs(altitude - b.altitude) > 100) {
            return false;
        }

        // Actors on different lanes can only meet in a junction. Both must share nextNode and
        // both must be at least 8 tiles past their lane's segmentTileCounts.
        if (b.segmentId != segmentId && !probeOnly) {
            if (nextNode != b.nextNode || localX < GameCanvas.segmentTileCounts[segmentId] + 8
                    || b.localX < GameCanvas.segmentTileCounts[b.segmentId] + 8) {
                return false;
            }
            ownAlong = 0;
            int ownAcross = 0;

            // Extents ahead of and behind the centre, picked by leanFrame, plus the length
            // carSpecs[12]. The branches below swap these when the lane enters the junction
            // crosswise.
            int minimumDistanceX = carSpecs[leanFrame + 6];
            int maximumDistanceX = carSpecs[6 - leanFrame];
            int maximumDistanceY = carSpecs[12];

            if (segmentId == GameCanvas.player.segmentId) {
                int quadrant = GameCanvas.getQuadrant();
                if (!(mode == 0 && compassDir != quadrant)) {
                    // Tiles past the lane end are scaled by 2048 and subTilePos is added as the
                    // fraction. For example, segmentTileCounts 20 and localX 29 give (30 - 29) * -2048 +
                    // subTilePos.
                    ownAlong = (GameCanvas.segmentTileCounts[segmentId] + 10 - localX) * -2048
                            + subTilePos;
                    ownAcross = posY;
                } else if (quadrant == (compassDir + 1) % 4) {
                    ownAlong = -posY - carSpecs[6 - leanFrame];
                    ownAcross = (GameCanvas.segmentTileCounts[segmentId] + 10 - localX) * 2048
                            + subTilePos;
                    minimumDistanceX = 0;
                    maximumDistanceX = carSpecs[12];
                    maximumDistanceY = carSpecs[leanFrame + 6] + carSpecs[6 - leanFrame];
                } else if (quadrant == (compassDir + 3) % 4) {
                    ownAlong = posY - carSpecs[leanFrame + 6];
                    ownAcross = (GameCanvas.segmentTileCounts[segmentId] + 10 - localX) * -2048
                            - subTilePos;
                    minimumDistanceX = carSpecs[12];
                    maximumDistanceX = 0;
                    maximumDistanceY = carSpecs[leanFrame + 6] + carSpecs[6 - leanFrame];
                }
            }

            if (GameCanvas.getLeftSegment(GameCanvas.player.nextNode,
                    GameCanvas.player.compassDir) == segmentId) {
                ownAlong = posY - carSpecs[6 - leanFrame];
                ownAcross = (GameCanvas.segmentTileCounts[segmentId] + 10 - localX) * -2048
                        + subTilePos;
                minimumDistanceX = 0;
                maximumDistanceX = carSpecs[12];
                maximumDistanceY = carSpecs[leanFrame + 6] + carSpecs[6 - leanFrame];
            }

            if (GameCanvas.getRightSegment(GameCanvas.player.nextNode,
                    GameCanvas.player.compassDir) == segmentId) {
                ownAlong = -posY - carSpecs[leanFrame + 6];
                ownAcross = (GameCanvas.segmentTileCounts[segmentId] + 10 - localX) * 2048
                        - subTilePos;
                minimumDistanceX = carSpecs[12];
                maximumDistanceX = 0;
                maximumDistanceY = carSpecs[leanFrame + 6] + carSpecs[6 - leanFrame];
            }

            if (GameCanvas.getAheadSegment(GameCanvas.player.nextNode,
                    GameCanvas.player.compassDir) == segmentId) {
                ownAlong = (GameCanvas.segmentTileCounts[segmentId] + 10 - localX) * 2048
                        - subTilePos;
                ownAcross = posY;
            }

            int otherAlong = 0;
            int otherAcross = 0;
            int otherMinimumDistanceX = b.carSpecs[b.leanFrame + 6];
            int otherMaximumDistanceX = b.carSpecs[6 - b.leanFrame];
            int otherMaximumDistanceY = b.carSpecs[12];

            if (b.segmentId == GameCanvas.player.segmentId) {
                int quadrant = GameCanvas.getQuadrant();
                if (!(b.mode == 0 && b.compassDir != quadrant)) {
                    otherAlong = (GameCanvas.segmentTileCounts[b.segmentId] + 10 - b.localX) * -2048
                            + b.subTilePos;
                    otherAcross = b.posY;
                } else if (quadrant == (b.compassDir + 1) % 4) {
                    otherAlong = -b.posY - b.carSpecs[6 - b.leanFrame];
                    otherAcross = (GameCanvas.segmentTileCounts[b.segmentId] + 10 - b.localX) * 2048
                            + b.subTilePos;
                    otherMinimumDistanceX = 0;
                    otherMaximumDistanceX = b.carSpecs[12];
                    otherMaximumDistanceY = b.carSpecs[b.leanFrame + 6] + b.carSpecs[6 - b.leanFrame];
                } else if (quadrant == (b.compassDir + 3) % 4) {
                    otherAlong = b.posY - b.carSpecs[b.leanFrame + 6];
                    otherAcross = (GameCanvas.segmentTileCounts[b.segmentId] + 10 - b.localX) * -2048
                            - b.subTilePos;
                    otherMinimumDistanceX = b.carSpecs[12];
                    otherMaximumDistanceX = 0;
                    otherMaximumDistanceY = b.carSpecs[b.leanFrame + 6] + b.carSpecs[6 - b.leanFrame];
                }
            }

            if (GameCanvas.getLeftSegment(GameCanvas.player.nextNode,
                    GameCanvas.player.compassDir) == b.segmentId) {
                otherAlong = b.posY - b.carSpecs[6 - b.leanFrame];
                otherAcross = (GameCanvas.segmentTileCounts[b.segmentId] + 10 - b.localX) * -2048
                        + b.subTilePos;
                otherMinimumDistanceX = 0;
                otherMaximumDistanceX = b.carSpecs[12];
                otherMaximumDistanceY = b.carSpecs[b.leanFrame + 6] + b.carSpecs[6 - b.leanFrame];
            }

            if (GameCanvas.getRightSegment(GameCanvas.player.nextNode,
                    GameCanvas.player.compassDir) == b.segmentId) {
                otherAlong = -b.posY - b.carSpecs[b.leanFrame + 6];
                otherAcross = (GameCanvas.segmentTileCounts[b.segmentId] + 10 - b.localX) * 2048
                        - b.subTilePos;
                otherMinimumDistanceX = b.carSpecs[12];
                otherMaximumDistanceX = 0;
                otherMaximumDistanceY = b.carSpecs[b.leanFrame + 6] + b.carSpecs[6 - b.leanFrame];
            }

            if (GameCanvas.getAheadSegment(GameCanvas.player.nextNode,
                    GameCanvas.player.compassDir) == b.segmentId) {
                otherAlong = (GameCanvas.segmentTileCounts[b.segmentId] + 10 - b.localX) * 2048
                        - b.subTilePos;
                otherAcross = b.posY;
            }

            // Along the first axis, the spans [ownAlong, ownAlong + maximumDistanceY) and
            // [otherAlong, otherAlong + otherMaximumDistanceY) are disjoint, so there is no hit.
            if ((ownAlong < otherAlong || ownAlong - otherMaximumDistanceY >= otherAlong)
                    && (ownAlong >= otherAlong || ownAlong + maximumDistanceY <= otherAlong)) {
                return false;
            }

            // Combined speed scaled by carSpecs[1] as a percentage. For example, speeds 3000
            // and 2000 with 50 give 2500. Both actors take the same type 6 hit.
            int damage = (b.speed + speed) * carSpecs[1] / 100;

            // Cross axis overlap. This actor sits at or before b and reaches into b's rear extent.
            if (ownAcross <= otherAcross && ownAcross + maximumDistanceX > otherAcross - otherMinimumDistanceX) {
                b.takeDamage(6, damage, true);
                takeDamage(6, damage, true);
                return true;
            }
            if (ownAcross > otherAcross && otherAcross + otherMaximumDistanceX > ownAcross - minimumDistanceX) {
                b.takeDamage(6, damage, true);
                takeDamage(6, damage, true);
                return true;
            }
            return false;
        }


        // On a shared lane, only actors in the same or an adjacent segment are tested, unless probeOnly
        // is set.
        if (b.segmentId == segmentId && (probeOnly || GameCanvas.fixedAbs(segmentTile - b.segmentTile) <= 1)) {
            int ownLength = carSpecs[12];
            int otherLength = b.carSpecs[12];
            // Signed track distance from b to this actor.
            int reference = b.trackDistanceTo(this);
            int leadingDirection = Actor.packPosition(b.prevSegmentTile, b.prevSegmentSubTilePos,
                    prevSegmentTile, prevSegmentSubTilePos);

            leadingDirection = b.towardNodeB ? -leadingDirection : leadingDirection;

            int previousGap = -leadingDirection;

            // Probe mode only counts an actor within 6144 on the side matching the relative
            // heading. Everything else is ignored.
            if (probeOnly && ((reference > 0 || reference < -6144) && compassDir == b.compassDir || (reference < 0 || reference > 6144) && compassDir != b.compassDir)) {
                return false;
            }
            if (probeOnly && (reference < 0 && compassDir == b.compassDir || reference > 0 && compassDir != b.compassDir)) {
                // Moves the distance 6144 toward zero so the overlap tests below see it as close.
                reference = reference < 0 ? reference + 6144 : reference - 6144;
            }


            int speedDifference = GameCanvas.fixedAbs(b.speed - speed);
            if (previousGap >= 0 && previousGap - otherLength < 0 && reference - otherLength < 0) {
                if (overlapsLaterally(b)) {
                    if (!probeOnly) {
                        // The side of the hit depends on the lateral order of savedPosY. Each actor is
                        // hurt by the other's carSpecs[1] times the speed difference. For
                        // example, 80 with a difference of 1000 gives 800.
                        if (savedPosY < b.savedPosY) {
                            b.takeDamage(1, (carSpecs[1] * speedDifference) / 100, reduceOtherHealth);
                            takeDamage(2, (b.carSpecs[1] * speedDifference) / 100, reduceOwnHealth);
                        } else {
                            b.takeDamage(2, (carSpecs[1] * speedDifference) / 100, reduceOtherHealth);
                            takeDamage(1, (b.carSpecs[1] * speedDifference) / 100, reduceOwnHealth);
                        }
                        awardFlags(this, b);
                        finish:
                        {
                            // In missionMode 7, the first player contact with a mode 0 actor ends
                            // the run. Setting resultDecided keeps this from firing twice. goalIcon
                            // keeps the old goalValue before it becomes 4.
                            if (GameCanvas.missionMode == 7 && !GameCanvas.resultDecided && partnerIsPlayer && isRival) {
                                GameCanvas.missionFailed = true;
                                GameCanvas.resultDecided = true;
                                GameCanvas.goalIcon = GameCanvas.goalValue;
                                GameCanvas.goalValue = 4;
                            }
                        }
                    }
                    return true;
                }
            } else if (previousGap >= 0 && reference - otherLength < 0 && overlapsLaterally(b)) {
                if (!probeOnly) {
                    // Opposite facing means a head-on hit. It uses the combined speed instead of
                    // the difference and type 8 for both actors.
                    if (compassDir == (b.compassDir + 2) % 4) {
                        int combinedSpeed = b.speed + speed;
                        // The argument is the overlap depth past b's length.
                        separateAlongTrack(otherLength - reference);
                        b.takeDamage(8, (carSpecs[1] * combinedSpeed) / 100, reduceOtherHealth);
                        takeDamage(8, (combinedSpeed * b.carSpecs[1]) / 100, reduceOwnHealth);
                        awardFlags(this, b);
                        return true;
                    }
                    separateAlongTrack(otherLength - reference);
                    b.takeDamage(6, (carSpecs[1] * speedDifference) / 100, reduceOtherHealth);
                    takeDamage(3, (b.carSpecs[1] * speedDifference) / 100, reduceOwnHealth);
                    awardFlags(this, b);
                    finish:
                    {
                        if (GameCanvas.missionMode == 7 && !GameCanvas.resultDecided && partnerIsPlayer && isRival) {
                            GameCanvas.missionFailed = true;
                            GameCanvas.resultDecided = true;
                            GameCanvas.goalIcon = GameCanvas.goalValue;
                            GameCanvas.goalValue = 4;
                        }
                    }
                }
                return true;
            }
            if (previousGap <= 0 && previousGap > -ownLength && reference > -ownLength) {
                if (overlapsLaterally(b)) {
                    if (!probeOnly) {
                        if (savedPosY < b.savedPosY) {
                            b.takeDamage(1, (carSpecs[1] * speedDifference) / 100, reduceOtherHealth);
                            takeDamage(2, (b.carSpecs[1] * speedDifference) / 100, reduceOwnHealth);
                        } else {
                            b.takeDamage(2, (carSpecs[1] * speedDifference) / 100, reduceOtherHealth);
                            takeDamage(1, (b.carSpecs[1] * speedDifference) / 100, reduceOwnHealth);
                        }
                        awardFlags(this, b);
                        finish:
                        {
                            if (GameCanvas.missionMode == 7 && !GameCanvas.resultDecided && partnerIsPlayer && isRival) {
                                GameCanvas.missionFailed = true;
                                GameCanvas.resultDecided = true;
                                GameCanvas.goalIcon = GameCanvas.goalValue;
                                GameCanvas.goalValue = 4;
                            }
                        }
                    }
                    return true;
                }
            } else if (previousGap <= 0 && reference > -ownLength && overlapsLaterally(b)) {
                if (!probeOnly) {
                    separateAlongTrack(-reference - ownLength);
                    b.takeDamage(3, (carSpecs[1] * speedDifference) / 100, reduceOtherHealth);
                    takeDamage(6, (b.carSpecs[1] * speedDifference) / 100, reduceOwnHealth);
                    awardFlags(this, b);
                    finish:
                    {
                        if (GameCanvas.missionMode == 7 && !GameCanvas.resultDecided && partnerIsPlayer && isRival) {
                            GameCanvas.missionFailed = true;
                            GameCanvas.resultDecided = true;
                            GameCanvas.goalIcon = GameCanvas.goalValue;
                            GameCanvas.goalValue = 4;
                        }
                    }
                }
                return true;
            }
            // No contact, so the front marker does not stay set for the next test.
            partnerIsPlayer = false;
        }
        return false;
    }

    /** Moves this actor along the track by the overlap depth, so that the two cars part. */
    private void separateAlongTrack(int depth) {
        moveAlongTrack(depth);
    }

    final void clearShape() {
        carSpecs = null;
        GameCanvas.releaseShapes();
    }

    final void setHealth(int value) {
        // Ignored while an action runs or while GameCanvas.activeIndex is set. Mode 4 never
        // changes carHealth.
        if (stopStep <= 0 && GameCanvas.activeIndex < 0) {
            if (mode == 0) {
                int current = carHealth * 100 / 100;
                int target = value * 100 / 100;
                // Lowering carHealth in mode 0 scores the negative difference. For example, going
                // from 60 to 40 calls addScore(8, -20).
                if (target < current) {
                    GameCanvas.addScore(8, target - current);
                }
                GameCanvas.startDamageFlash(value < carHealth);
            }
            if (mode != 4) {
                carHealth = value;
            }
        }
    }

    final void updatePenalty(int dt) {
        if (GameCanvas.activeIndex < 0) {
            if (crashed) {
                // The timer counts down by dt and is clamped at 0. Reaching 0 clears active.
                if (penaltyTimer > dt) {
                    penaltyTimer -= dt;
                } else {
                    penaltyTimer = 0;
                    active = false;
                }
                if (mode == 0) {
                    // Speed is eased toward zero by a factor of 3i/2, clamped to 0..4096. For
                    // example, dt = 10 gives 15.
                    speed += GameCanvas.fixedToInt(GameCanvas.minInt(GameCanvas.maxInt((dt * 3) >> 1, 0), 4096) * (0 - speed));
                    // Only fires for a mode 0 actor on the ground, outside a stage, with no
                    // penalty left, below speed 11377, and while resultDecided is off.
                    if (!GameCanvas.inStage && speed < 11377 && altitude == 0 && penaltyTimer == 0 && !GameCanvas.resultDecided) {
                        GameCanvas.recoverTime = Timing.recoverDelay;
                        GameCanvas.setPending(GameCanvas.RECOVER, GameCanvas.RACE);
                    }
                }
                // More than 2048 behind the player ends the crashed state. A value of
                // Integer.MAX_VALUE, meaning the lanes do not meet, never passes this test.
                if (GameCanvas.player.trackDistanceTo(this) < -2048) {
                    active = false;
                    crashed = false;
                }
            } else if (penaltyTimer > 0) {
                penaltyTimer -= dt;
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
        short count = GameCanvas.segmentTileCounts[segmentId];
        short[] tempLengths = new short[count];
        short[] tempOpponentX = new short[count];
        short[] tempA = new short[count];
        short[][] tempCollisionA = new short[count][];
        short[][] tempBackgroundSprites = new short[count][];
        short[] tempSegmentCodes = new short[count];
        GameCanvas.segmentReversed[segmentId] = !GameCanvas.segmentReversed[segmentId];
        for (int i = 0; i < count; i++) {
            tempLengths[i] = GameCanvas.tileCurves[GameCanvas.segmentTileStarts[segmentId] + i];
            tempOpponentX[i] = GameCanvas.tileSlopes[GameCanvas.segmentTileStarts[segmentId] + i];
            tempA[i] = GameCanvas.tileEdgeFlags[GameCanvas.segmentTileStarts[segmentId] + i];
            tempCollisionA[i] = new short[GameCanvas.collisionA[segmentId][i].length];
            System.arraycopy(GameCanvas.collisionA[segmentId][i], 0, tempCollisionA[i], 0, tempCollisionA[i].length);
            tempBackgroundSprites[i] = new short[GameCanvas.backgroundSprites[segmentId][i].length];
            System.arraycopy(GameCanvas.backgroundSprites[segmentId][i], 0, tempBackgroundSprites[i], 0, tempBackgroundSprites[i].length);
            tempSegmentCodes[i] = GameCanvas.segmentCodes[segmentId][i];
        }
        // mapTiles holds 10 leading entries before the lane's tiles, matching the margin of 10
        // used in positions elsewhere.
        for (int j = 10; j < count + 10; j++) {
            GameCanvas.mapTiles[segmentId][j] ^= 0x800;
        }
        for (int k = 0; k < count; k++) {
            // Offsets flip sign because the lane now runs the other way.
            GameCanvas.tileCurves[GameCanvas.segmentTileStarts[segmentId] + k] = (byte) -tempLengths[count - k - 1];
            GameCanvas.tileSlopes[GameCanvas.segmentTileStarts[segmentId] + k] = (byte) -tempOpponentX[count - k - 1];
            short code = tempA[count - k - 1];
            int side = code & 3;
            if (side == 1) {
                side = 2;
            } else if (side == 2) {
                side = 1;
            }
            // Side code 1 swaps with 2, and the 2-bit fields at bits 2-3 and 4-5 trade places. For
            // example, 0x19 becomes 0x26.
            GameCanvas.tileEdgeFlags[GameCanvas.segmentTileStarts[segmentId] + k] = (byte) (side | ((code & 0xc) << 2 | (code & 0x30) >> 2));
            GameCanvas.collisionA[segmentId][k] = new short[tempCollisionA[count - k - 1].length];
            for (int l = 0; l < tempCollisionA[count - k - 1].length; l++) {
                // Bit 0x800 is toggled on every collision and sprite entry of the segment.
                GameCanvas.collisionA[segmentId][k][l] = (short) (tempCollisionA[count - k - 1][l] ^ 0x800);
            }
            GameCanvas.backgroundSprites[segmentId][k] = new short[tempBackgroundSprites[count - k - 1].length];
            for (int m = 0; m < tempBackgroundSprites[count - k - 1].length; m++) {
                GameCanvas.backgroundSprites[segmentId][k][m] = (short) (tempBackgroundSprites[count - k - 1][m] ^ 0x800);
            }
            short segmentCode = tempSegmentCodes[count - k - 1];
            GameCanvas.segmentCodes[segmentId][k] = (byte) (segmentCode & 0xfc | (segmentCode & 1) << 1 | (segmentCode & 2) >> 1);
        }
    }

    // Picks a bit position in the segment mask, keeping clear of the blocked edge slots.
    final int findBitIndex(int mask, int remaining, int tile) {
        // The clamped index is used only to read edge widths. The branch below still tests the raw
        // tile.
        int index = tile < 0 ? 0 : tile;
        if (tile > GameCanvas.segmentTileCounts[segmentId] - 1) {
            index = GameCanvas.segmentTileCounts[segmentId] - 1;
        }
        // Edge widths are the number of bit slots blocked at each end. For example, with
        // laneCount 5 and both edges 1, only bits 1..3 qualify.
        int leftEdge = GameCanvas.tileEdgeFlags[GameCanvas.segmentTileStarts[segmentId] + index] >> 2 & 3;
        int rightEdge = GameCanvas.tileEdgeFlags[index + GameCanvas.segmentTileStarts[segmentId]] >> 4 & 3;
        int maxEdge = leftEdge > rightEdge ? leftEdge : rightEdge;
        if (tile >= 0 && tile < GameCanvas.segmentTileCounts[segmentId]) {
            for (int bit = 0; bit < GameCanvas.laneCount; bit++) {
                // Bits of mask are read from the top down. Each set bit counts down remaining, and the first
                // qualifying bit after remaining reaches 0 is returned.
                if ((mask >> GameCanvas.laneCount - bit - 1 & 1) == 1) {
                    remaining--;
                }
                if (remaining <= 0 && bit > leftEdge - 1 && bit < GameCanvas.laneCount - rightEdge) {
                    return bit;
                }
            }
            // Fallback is the first set bit outside the edges. The result is -1 when there is
            // none.
            for (int pos = 0; pos < GameCanvas.laneCount; pos++) {
                if ((mask >> GameCanvas.laneCount - pos - 1 & 1) == 1 && pos > leftEdge - 1 && pos < GameCanvas.laneCount - rightEdge) {
                    return pos;
                }
            }
            return -1;
        } else {
            // Outside the lane, a random slot is picked instead. It is biased one way when this
            // actor shares the player's lane and facing.
            if (segmentId == GameCanvas.player.segmentId && compassDir == GameCanvas.player.compassDir) {
                return GameCanvas.randomRange(2, 4 - maxEdge);
            } else {
                return GameCanvas.randomRange(maxEdge, 2);
            }
        }
    }

    // Signed track distance to another actor; Integer.MAX_VALUE when their lanes do not meet.
    final int trackDistanceTo(Actor b) {
        byte joint = -1;
        int distance = 0;

        if (this.segmentId == b.segmentId) {
            distance = Actor.packPosition(segmentTile, segmentSubTilePos, b.segmentTile, b.segmentSubTilePos);
            // Sign follows the lane direction and is then inverted, so a positive result means
            // this actor is behind b.
            distance = towardNodeB ? -distance : distance;
            distance = -distance;
        } else {
            // Finds a node shared by both lanes. segmentNodeA and segmentNodeB are the two end nodes.
            if (GameCanvas.segmentNodeB[b.segmentId] == GameCanvas.segmentNodeB[this.segmentId] || GameCanvas.segmentNodeB[b.segmentId] == GameCanvas.segmentNodeA[this.segmentId]) {
                joint = GameCanvas.segmentNodeB[b.segmentId];
            } else if (GameCanvas.segmentNodeA[b.segmentId] == GameCanvas.segmentNodeA[this.segmentId] || GameCanvas.segmentNodeA[b.segmentId] == GameCanvas.segmentNodeB[this.segmentId]) {
                joint = GameCanvas.segmentNodeA[b.segmentId];
            }
            if (joint != -1) {
                int ownToJoint = 0;
                int otherToJoint = 0;
                if (joint == GameCanvas.segmentNodeB[this.segmentId]) {
                    // Distance from this actor to the lane end at the node, measured from -10 or
                    // to segmentTileCounts + 10 because of the 10-tile margin.
                    ownToJoint = Actor.packPosition(-10, 0, segmentTile, segmentSubTilePos);
                } else if (joint == GameCanvas.segmentNodeA[this.segmentId]) {
                    ownToJoint = Actor.packPosition(segmentTile, segmentSubTilePos, GameCanvas.segmentTileCounts[this.segmentId] + 10, 0);
                }
                if (joint == GameCanvas.segmentNodeB[b.segmentId]) {
                    otherToJoint = Actor.packPosition(-10, 0, b.segmentTile, b.segmentSubTilePos);
                } else if (joint == GameCanvas.segmentNodeA[b.segmentId]) {
                    otherToJoint = Actor.packPosition(b.segmentTile, b.segmentSubTilePos, GameCanvas.segmentTileCounts[b.segmentId] + 10, 0);
                }
                if (GameCanvas.circuitNeighbors[joint][(compassDir + 2) % 4] == this.segmentId) {
                    // Positive when this lane lies behind this actor's facing at the node. An
                    // actor still in the margin slots -11 and -12 subtracts its part instead.
                    if (segmentTile != -11 && segmentTile != -12) {
                        distance = GameCanvas.fixedAbs(ownToJoint) + GameCanvas.fixedAbs(otherToJoint);
                    } else {
                        distance = GameCanvas.fixedAbs(otherToJoint) - GameCanvas.fixedAbs(ownToJoint);
                    }
                } else {
                    distance = -GameCanvas.fixedAbs(ownToJoint) - GameCanvas.fixedAbs(otherToJoint);
                }
            } else {
                // Integer.MAX_VALUE when the lanes share no node. Range checks against 6144 or
                // -2048 then fail.
                distance = Integer.MAX_VALUE;
            }
        }
        return distance;
    }


    final void updateChaser(int time) {
        // Without a boss, the companion is switched off on every tick.
        if (!GameCanvas.hasChaser) {
            inPlay = false;
            isJumping = false;
        }
        if (!inPlay) {
            if (GameCanvas.hasChaser && GameCanvas.tensionLevel >= 100) {
                int spawnDelay = GameCanvas.missionMode != 9 && GameCanvas.missionMode != 18
                        ? 61440
                        : GameCanvas.respawnDelays[GameCanvas.levelIndex] * 1000;
                // The shared chaserSpawnTime collects time until the delay passes. The delay is 61440,
                // or respawnDelays * 1000 in missionMode 9 and 18.
                if (Actor.chaserSpawnTime >= spawnDelay) {
                    // A spawn needs the player inside the lane interior. The timer resets whenever
                    // this check passes, even when a solid lane stops the spawn.
                    if (GameCanvas.player.localX > -9 && GameCanvas.player.localX < GameCanvas.segmentTileCounts[GameCanvas.player.segmentId] + 10 - 1) {
                        if (!GameCanvas.isSpawnBlocked(GameCanvas.player.segmentId)) {
                            copyFromPlayer();
                            inPlay = true;
                            paletteIndex = 0;
                            carHealth = 60;
                            carSpecs[1] = 100;
                            Actor.isJumping = true;
                            GameCanvas.startEndSequence();
                        }
                        Actor.chaserSpawnTime = 0;
                    }
                } else {
                    Actor.chaserSpawnTime += time;
                }
            }
        } else {
            Actor playerCar = GameCanvas.player;
            int targetY = 0;
            Actor.chaserSpawnTime = 0;
            if (segmentId != GameCanvas.player.segmentId) {
                copyFromPlayer();
            }
            // After this check, state is 3 when tensionLevel has dropped, 5 once the cooldown is
            // over, and otherwise unchanged.
            if (getHealth() > 0 || state == 5 || state == 6 || state == 7) {
                if (GameCanvas.tensionLevel < 100) {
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
                        targetY = posY > playerCar.posY ? playerCar.posY + 300 : playerCar.posY - 300;
                    } else {
                        targetY = posY > playerCar.posY ? playerCar.posY + 350 : playerCar.posY - 350;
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
                    speed = playerCar.speed;
                    targetSpeed = speed;
                    updatePhysics(time);
                    localX = playerCar.localX;
                    subTilePos = playerCar.subTilePos;
                    cachedLane = playerCar.cachedLane;
                    break;
                case 3:
                    // Brakes each tick. Stopping deactivates the companion.
                    speed -= GameCanvas.kmhToSpeed(20);
                    updatePhysics(time);
                    if (speed < 0) {
                        speed = 0;
                        inPlay = false;
                    }
                    break;
                case 5:
                    // Falls through on purpose, so the end sequence advances on the same tick it
                    // starts.
                    beginAction(true, true);
                    state = 6;
                case 6:
                    if (updateScripted(time)) {
                        state = 7;
                        Actor.isJumping = false;
                        inPlay = false;
                    }
                    updatePhysics(time);
                    break;
                case 7:
                    if (verticalSpeed == 0) {
                        inPlay = false;
                    }
                    break;
                default:
                    break;
            }
            if (state < 4) {
                short halfWidthLeft = carSpecs[6];
                short halfWidthRight = carSpecs[6];
                int leftBound = posY - halfWidthLeft;
                int rightBound = halfWidthRight + posY;
                int playerDistance = GameCanvas.player.trackDistanceTo(this);
                boolean wasSeen = GameCanvas.player.inSlipstream;
                // This local shadows the static player field and reads GameCanvas.player instead.
                Actor player = GameCanvas.player;
                // The player is seen when up to 6144 ahead, inside this actor's ±carSpecs[6]
                // span, and above the speed threshold. lastDraftFill is stamped only on the first
                // sighting.
                if (playerDistance >= 0 && playerDistance <= 6144 && player.posY >= leftBound && player.posY <= rightBound && player.speed > GameCanvas.toFixed(2) * 10 / 36) {
                    player.inSlipstream = true;
                    if (!wasSeen) {
                        GameCanvas.lastDraftFill = GameCanvas.playTimeMs;
                    }
                }
            }
        }
    }
  int dimension;
  int mode3;
  int mode4;
  private int recoveryTimer = Timing.wreckRespawnDelay;
  int racePlace = 1;
  int jumpCount;
  private int alongsideTime;
  private int targetPosY;
  public byte stateCode;
  int mediumNitroSpeed;
  
  /** True while this car is placed ahead of the player in the race. */
  private boolean isAheadOfPlayer()
  {
    return this.racePlace < GameCanvas.player.racePlace;
  }
  
  /**
   * Per-tick update, with delta as the elapsed time. The active branch picks speed, targetSpeed and
   * moveMode from the actor's position relative to GameCanvas.player. The inactive branch counts
   * down and respawns a car from GameCanvas.rivalCars ahead of the player.
   */
  final void updateRival(int delta)
  {
    if (this.inPlay)
    {
      // carSpecs is read at 6 - leanFrame and 6 + leanFrame, so leanFrame must keep both indices
      // inside the array. minY..maxY is the extent around posY.
      int rearLength = this.carSpecs[(6 + this.leanFrame)];
      int frontLength = this.carSpecs[(6 - this.leanFrame)];
      int minY = this.posY - rearLength;
      int maxY = this.posY + frontLength;
      int playerGap = GameCanvas.player.trackDistanceTo(this);
      boolean wasSeen = GameCanvas.player.inSlipstream;
      // inSlipstream is set while the player is within 0..6144 of this actor, inside its posY extent,
      // and faster than the scaled threshold. lastDraftFill is stamped only on the false-to-true
      // transition.
      if ((playerGap >= 0) && (playerGap <= 6144) && (GameCanvas.player.posY >= minY) && (GameCanvas.player.posY <= maxY) && (GameCanvas.player.speed > GameCanvas.toFixed(2) * 10 / 36))
      {
        GameCanvas.player.inSlipstream = true;
        if (!wasSeen) {
          GameCanvas.lastDraftFill = GameCanvas.playTimeMs;
        }
      }
      // advanceTutorial(9) is called on every tick while this condition holds, not just once.
      if ((isAheadOfPlayer()) && (GameCanvas.player.segmentId == this.segmentId) && (GameCanvas.player.localX > -8)) {
        GameCanvas.advanceTutorial(9);
      }
      // Classify this car's position relative to the player
      if (this.state != 1)
      {
        int relative;
        if (this.segmentId == GameCanvas.player.segmentId)
        {
          relative = packPosition(GameCanvas.player.localX, GameCanvas.player.subTilePos, GameCanvas.nextCheckpointSegments[GameCanvas.levelIndex], GameCanvas.nextCheckpointTiles[GameCanvas.levelIndex]);
          // Only an upper bound is checked, so an actor anywhere behind the player on the same
          // lane also gets playerProximity 2.
          if (packPosition(this.localX, this.subTilePos, GameCanvas.nextCheckpointSegments[GameCanvas.levelIndex], GameCanvas.nextCheckpointTiles[GameCanvas.levelIndex]) - relative < 2048) {
            this.playerProximity = 2;
          }
        }
        else
        {
          // Across lanes the angle decides: below -4096 gives 1, within ±4096 gives 2, and
          // anything else gives 0.
          relative = GameCanvas.player.trackDistanceTo(this);
          if (relative < -4096) {
            this.playerProximity = 1;
          } else if (GameCanvas.fixedAbs(relative) <= 4096) {
            this.playerProximity = 2;
          } else {
            this.playerProximity = 0;
          }
        }
        // Overrides both branches above for the lane equal to nextCheckpointSegment.
        if (this.segmentId == GameCanvas.nextCheckpointSegment) {
          this.playerProximity = 0;
        }
        // Only states 0 and 5 are reclassified here; every other state keeps its value.
        if ((this.state == 0) || (this.state == 5)) {
          if ((this.playerProximity != 0) && (this.playerProximity != 1))
          {
            this.state = 5;
          }
          else
          {
            if (GameCanvas.missionMode == 4) {
              this.state = 6;
            } else if ((GameCanvas.missionMode == 18) && (this.hasBoostRight)) {
              this.state = 19;
            } else {
              this.state = 0;
            }
          }
        }
      }
      advanceEffectTimer(delta);
      GameCanvas.placeSprite(this);
      // nitroTimeLeft counts down by delta. On the tick it reaches zero or below, moveMode falls back to
      // 2.
      if (this.nitroTimeLeft > 0)
      {
        this.nitroTimeLeft -= (delta);
        if (this.nitroTimeLeft <= 0) {
          this.moveMode = 2;
        }
      }
      if ((this.state != 3) && (this.state != 4) && (this.state != 2))
      {
        if (GameCanvas.missionMode == 7) {
          this.state = 12;
        }
        // The block and mode checks are skipped once checkpointsPassed equals the length of the level's
        // checkpointSegments.
        if (this.checkpointsPassed != GameCanvas.checkpointSegments[GameCanvas.levelIndex].length)
        {
          if (this.blockTimer > 0) {
            this.blockTimer -= (delta);
          }
          if (this.crashed) {
            this.state = 3;
          }
          if (getHealth() <= 0) {
            this.state = 3;
          }
        }
      }
      // Raises the step index currentGear while speed passes gearTopSpeeds[currentGear] minus a margin, never
      // past the last index. The margin is toFixed(1) at index 0 and otherwise 10% of the span
      // from the previous threshold or midpoint. With gearTopSpeeds {0,100,200,300} and currentGear at 2,
      // the margin is (200 - 50) * 10 / 100 = 15, so the index rises above 185.
      while ((this.currentGear < this.gearTopSpeeds.length - 1) && (this.speed > this.gearTopSpeeds[this.currentGear] - (this.currentGear == 0 ? GameCanvas.toFixed(1) : (this.gearTopSpeeds[this.currentGear] - (this.currentGear == 1 ? this.gearTopSpeeds[(this.currentGear - 1)] : this.gearTopSpeeds[(this.currentGear - 1)] - (this.gearTopSpeeds[(this.currentGear - 1)] - this.gearTopSpeeds[(this.currentGear - 2)]) / 2)) * 10 / 100))) {
        this.currentGear += 1;
      }
      // Lowers the index only below the midpoint of the two thresholds beneath it, never below 1.
      // With the same table, currentGear at 2 drops below 50. The gap between the raise and drop points
      // keeps a steady speed from toggling the index every tick.
      while ((this.currentGear > 1) && (this.speed < this.gearTopSpeeds[(this.currentGear - 1)] - (this.gearTopSpeeds[(this.currentGear - 1)] - this.gearTopSpeeds[(this.currentGear - 2)]) / 2)) {
        this.currentGear -= 1;
      }
      // targetSpeed is recomputed only when moveMode is 2 or more and the actor is not in
      // states 2-4. A nonzero altitude holds it at the current speed.
      if ((this.state != 2) && (this.state != 3) && (this.state != 4) && (this.moveMode >= 2)) {
        if (this.altitude != 0)
        {
          this.targetSpeed = this.speed;
        }
        else
        {
          this.targetSpeed = this.gearTopSpeeds[this.currentGear];
          if (this.moveMode == 3)
          {
            // moveMode 3 adds 1.5 × smallNitroSpeed minus the top gearTopSpeeds value. With a top value of
            // 300 and smallNitroSpeed 200: targetSpeed + 300 - 300.
            this.targetSpeed = (this.targetSpeed + this.smallNitroSpeed + (this.smallNitroSpeed >> 1) - this.gearTopSpeeds[(this.gearTopSpeeds.length - 1)]);
            if (this.state == 5) {
              this.targetSpeed = (this.targetSpeed + this.smallNitroSpeed - this.gearTopSpeeds[(this.gearTopSpeeds.length - 1)]);
            }
          }
          else if (this.moveMode == 4)
          {
            this.targetSpeed = (this.targetSpeed + this.smallNitroSpeed + (this.smallNitroSpeed >> 1) - this.gearTopSpeeds[(this.gearTopSpeeds.length - 1)]);
            if (this.state == 5) {
              this.targetSpeed = (this.targetSpeed + this.mediumNitroSpeed - this.gearTopSpeeds[(this.gearTopSpeeds.length - 1)]);
            }
          }
        }
      }
      // Steps scale with delta / 20, so a tick of delta 40 moves twice as far as one of delta 20.
      int fastStep = GameCanvas.fixedMul(GameCanvas.kmhToSpeed(5), delta) / 20;
      int slowStep = GameCanvas.fixedMul(GameCanvas.kmhToSpeed(1), delta) / 20;
      switch (this.state)
      {
      case 1: 
        this.speed = 0;
        this.targetSpeed = 0;
        this.moveMode = 1;
        break;
      case 2: 
        if ((GameCanvas.missionMode != 9) && (GameCanvas.missionMode != 4) && (GameCanvas.missionMode != 18))
        {
          // Counts down with frameDelta, not delta. On expiry the actor is reset and resumes in a
          // state chosen from missionMode or playerProximity.
          this.recoveryTimer -= GameCanvas.frameDelta;
          if (this.recoveryTimer <= 0)
          {
            this.recoveryTimer = Timing.wreckRespawnDelay;
            this.active = false;
            this.penaltyTimer = 0;
            this.crashed = false;
            this.boostLock = false;
            this.noContact = false;
            // Pulls localX back into -7 .. segmentTileCounts+7. With segmentTileCounts 50, anything above 58
            // becomes 57.
            if (this.localX > GameCanvas.segmentTileCounts[this.segmentId] + 10 - 2) {
              this.localX = (GameCanvas.segmentTileCounts[this.segmentId] + 10 - 3);
            } else if (this.localX < -8) {
              this.localX = -7;
            }
            setDirection(this.compassDir);
            if (GameCanvas.missionMode == 16) {
              this.state = 11;
            } else if (GameCanvas.missionMode == 8) {
              this.state = 9;
              if (this.speed < GameCanvas.player.speed) {
                this.speed = GameCanvas.player.speed;
              }
            }
            else if ((this.playerProximity == 0) || (this.playerProximity == 1)) {
              this.state = 0;
            } else {
              this.state = 5;
            }
            resetHealth();
            this.moveMode = 2;
            this.targetChanceCut = 60;
            this.blockTimer = 0;
          }
          // posY is zeroed on every tick spent in state 2.
          this.posY = 0;
        }
        else
        {
          // In game states 9, 4 and 18 the actor is switched off instead of recovering. The return
          // skips physics and the second pass.
          this.inPlay = false;
          return;
        }
        break;
      case 3: 
        beginAction((this.speed != 0) && (this.towardNodeB == GameCanvas.player.towardNodeB), true);
        this.state = 4;
      // Case 3 falls through into case 4 with no break, so the scripted update set up by
      // beginAction runs in the same tick.
      case 4: 
        if (updateScripted(delta))
        {
          this.state = 2;
          if ((GameCanvas.missionMode == 9) || (GameCanvas.missionMode == 4) || (GameCanvas.missionMode == 18))
          {
            this.inPlay = false;
            return;
          }
        }
        break;
      case 6: 
      {
        Actor target = GameCanvas.player;
        int gap = trackDistanceTo(target);
        int halfLength = target.carSpecs[12] >> 1;
        // Unary minus binds before the shift, so the window is gap between -2 × halfLength and 0.
        if ((this.compassDir == target.compassDir) && (gap < 0) && (gap > -halfLength << 1)) {
          if ((this.posY - this.carSpecs[6] > GameCanvas.player.posY + GameCanvas.player.carSpecs[(6 - GameCanvas.player.leanFrame)] + 50) && (this.jumpCount == 0)) {
            this.posY -= 3;
          }
          if ((this.posY + this.carSpecs[6] < GameCanvas.player.posY - GameCanvas.player.carSpecs[(6 + GameCanvas.player.leanFrame)] - 50) && (this.jumpCount == 0)) {
            this.posY += 3;
          }
        }
        // Only for the same lane, a moveMode other than 1, and a speed at or above the scaled
        // threshold. The 10 / 36 factor divides by 3.6 after multiplying to keep integer
        // precision.
        if ((this.moveMode != 1) && (this.segmentId == target.segmentId) && (this.speed >= GameCanvas.toFixed(20) * 10 / 36))
        {
          int nearLimit = -target.carSpecs[12] << 1;
          if (gap <= -target.carSpecs[12] << 2)
          {
            // Far behind: speed drops to 3/4 of the target's and targetSpeed to 1/2. Target speed 400
            // gives 300 and 200.
            this.speed = (target.speed - (target.speed >> 2));
            this.targetSpeed = (target.speed - (target.speed >> 1));
          }
          else if (gap < nearLimit)
          {
            this.targetSpeed = (target.speed + GameCanvas.randomRange(-(GameCanvas.toFixed(8) * 10 / 36), GameCanvas.toFixed(2) * 10 / 36));
          }
          else if (gap < 0)
          {
            if (this.speed < target.speed) {
              this.targetSpeed = (target.speed + GameCanvas.randomRange(-(GameCanvas.toFixed(1) * 10 / 36), GameCanvas.toFixed(10) * 10 / 36));
            }
          }
          else if (gap < -nearLimit)
          {
            this.moveMode = GameCanvas.player.moveMode;
            if (this.moveMode < 5) {
              this.moveMode += 1;
            }
            this.nitroTimeLeft = BONUS_MEDIUM;
            this.targetSpeed = (target.speed + GameCanvas.randomRange(-(GameCanvas.toFixed(5) * 10 / 36), GameCanvas.toFixed(5) * 10 / 36));
          }
          else
          {
            this.moveMode = GameCanvas.player.moveMode;
            if (this.moveMode < 5) {
              this.moveMode += 1;
            }
            this.nitroTimeLeft = BONUS_FAR;
            if (this.speed < target.speed) {
              this.speed = (target.speed + (target.speed >> 2));
            }
            this.targetSpeed = (target.speed + (target.speed >> 1));
          }
        }
        // Checked regardless of lane, and may overwrite the targetSpeed chosen above.
        if (gap > 6144)
        {
          this.moveMode = GameCanvas.player.moveMode;
          if (this.moveMode < 5) {
            this.moveMode += 1;
          }
          this.nitroTimeLeft = BONUS_FAR;
          // In game state 18 an actor with hasBoostRight keeps its targetSpeed unless the reverse angle
          // also exceeds 6144.
          if ((GameCanvas.missionMode != 18) || (!this.hasBoostRight) || (GameCanvas.player.trackDistanceTo(this) > 6144)) {
            this.targetSpeed = (target.speed + (target.speed >> 1));
          }
        }
        updateSegmentEntry();
        chooseTarget(100);
        break;
      }
      case 5: 
        if ((this.segmentId != GameCanvas.player.segmentId) && (GameCanvas.fixedAbs(GameCanvas.player.trackDistanceTo(this)) > 8192))
        {
          int playerPos = packPosition(GameCanvas.player.localX, GameCanvas.player.subTilePos, GameCanvas.nextCheckpointSegments[GameCanvas.levelIndex], GameCanvas.nextCheckpointTiles[GameCanvas.levelIndex]);
          int ownPos = packPosition(this.localX, this.subTilePos, GameCanvas.nextCheckpointSegments[GameCanvas.levelIndex], GameCanvas.nextCheckpointTiles[GameCanvas.levelIndex]);
          if ((this.moveMode != 1) && (this.nitroTimeLeft <= 0) && (ownPos - playerPos < 2048))
          {
            this.moveMode = 3;
            this.nitroTimeLeft = GameConstants.BONUS_NEAR;
          }
        }
        else if (this.segmentId == GameCanvas.player.segmentId)
        {
          int sameLaneGap = GameCanvas.player.trackDistanceTo(this);
          if ((this.compassDir == GameCanvas.player.compassDir) && (sameLaneGap > 0) && (sameLaneGap < 4096)) {
            if ((this.posY > GameCanvas.player.posY) && (this.jumpCount == 0)) {
              this.posY -= 20;
            } else if ((this.posY < GameCanvas.player.posY) && (this.jumpCount == 0)) {
              this.posY += 20;
            }
          }
          if ((this.compassDir == GameCanvas.player.compassDir) && (sameLaneGap < 0) && (sameLaneGap > -4096))
          {
            if ((this.posY > GameCanvas.player.posY) && (this.posY - GameCanvas.player.posY < GameCanvas.player.carSpecs[(6 + GameCanvas.player.leanFrame)])) {
              this.posY += 20;
            } else if ((this.posY < GameCanvas.player.posY) && (GameCanvas.player.posY - this.posY < GameCanvas.player.carSpecs[(6 + GameCanvas.player.leanFrame)])) {
              this.posY -= 20;
            }
            if ((this.moveMode != 1) && (this.nitroTimeLeft <= 0) && (sameLaneGap < 2048))
            {
              this.moveMode = 3;
              this.nitroTimeLeft = (GameConstants.BONUS_NEAR >> 1);
            }
          }
        }
        updateSegmentEntry();
        chooseTarget(100);
        break;
      case 9: 
      {
        Actor target = GameCanvas.player;
        int gap = trackDistanceTo(target);
        int halfLength = target.carSpecs[12] >> 1;
        if ((this.moveMode != 1) && (this.segmentId == target.segmentId) && (this.speed >= GameCanvas.toFixed(50) * 10 / 36))
        {
          // localX is compared first, so the gap branches below run only when both localX values
          // are equal.
          if (this.localX > target.localX)
          {
            if (target.speed > 0) {
              this.targetSpeed = (target.speed * 9 / 10);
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
              this.nitroTimeLeft = BONUS_FAR;
              this.targetSpeed = (target.speed + (target.speed >> 2));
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
          this.nitroTimeLeft = BONUS_FAR;
          this.targetSpeed = (this.gearTopSpeeds[(this.gearTopSpeeds.length - 1)] << 1);
          if (this.speed < target.speed) {
            this.speed = target.speed;
          }
        }
        // Floor: while the player is slower than kmhToSpeed(60), a slower actor has speed and
        // targetSpeed forced to kmhToSpeed(80).
        if ((GameCanvas.player.speed < GameCanvas.kmhToSpeed(60)) && (this.speed < GameCanvas.kmhToSpeed(80))) {
          this.speed = (this.targetSpeed = GameCanvas.kmhToSpeed(80));
        }
        updateSegmentEntry();
        chooseTarget(100);
        break;
      }
      case 10: 
      {
        // With resultDecided set, state 10 deactivates the actor at once and skips the rest of the
        // tick.
        if (GameCanvas.resultDecided)
        {
          this.inPlay = false;
          return;
        }
        int gap = trackDistanceTo(GameCanvas.player);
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
          this.inPlay = false;
        }
        updateSegmentEntry();
        break;
      }
      case 11: 
      {
        Actor target = GameCanvas.player;
        int gap = trackDistanceTo(target);
        int closeLimit = -target.carSpecs[12];
        // Far behind, any boost mode above 2 is cancelled and speed drains by kmhToSpeed(1) per
        // tick.
        if (gap <= -target.carSpecs[12] << 2)
        {
          if (this.moveMode > 2)
          {
            this.moveMode = 2;
            this.nitroTimeLeft = 0;
          }
          this.speed -= GameCanvas.kmhToSpeed(1);
          this.targetSpeed = this.speed;
        }
        else
        {
          if ((gap <= closeLimit) && (this.speed <= target.speed)) {
            this.speed = (target.speed + (target.speed >> 2));
          }
          this.targetSpeed = (target.targetSpeed + (target.speed >> 1));
        }
        if (target.speed < GameCanvas.kmhToSpeed(80)) {
          this.speed = (this.targetSpeed = GameCanvas.kmhToSpeed(80));
        }
        updateSegmentEntry();
        chooseTarget(100);
        break;
      }
      case 13: 
      {
        Actor target = GameCanvas.player;
        int gap = trackDistanceTo(target);
        int nearLimit = -target.carSpecs[12] << 1;
        int farLimit = -target.carSpecs[12] << 2;
        if (gap <= farLimit)
        {
          this.speed = (target.speed - (target.speed >> 2));
          this.targetSpeed = (target.speed - (target.speed >> 1));
        }
        else if (gap < nearLimit)
        {
          this.targetSpeed = (target.speed + GameCanvas.randomRange(-(GameCanvas.toFixed(8) * 10 / 36), GameCanvas.toFixed(2) * 10 / 36));
        }
        else if (gap < 0)
        {
          if (this.speed < target.speed) {
            this.targetSpeed = (target.speed + GameCanvas.randomRange(-(GameCanvas.toFixed(1) * 10 / 36), GameCanvas.toFixed(10) * 10 / 36));
          }
        }
        else if (gap > -farLimit)
        {
          if (this.speed < target.speed) {
            this.speed = (target.speed + (target.speed >> 2));
          }
          this.targetSpeed = (target.speed + (target.speed >> 1));
        }
        if (target.speed < GameCanvas.toFixed(60) * 10 / 36)
        {
          this.speed = (GameCanvas.toFixed(60) * 10 / 36);
          this.targetSpeed = (GameCanvas.toFixed(60) * 10 / 36);
        }
        updateSegmentEntry();
        chooseTarget(100);
        break;
      }
      case 14: 
      {
        int gap = trackDistanceTo(GameCanvas.player);
        if ((this.moveMode != 1) && (this.nitroTimeLeft <= 0) && (gap > 0))
        {
          this.moveMode = 3;
          this.nitroTimeLeft = (GameConstants.BONUS_NEAR >> 1);
        }
        if (gap < -GameCanvas.player.carSpecs[12] << 2) {
          this.state = 11;
        }
        updateSegmentEntry();
        chooseTarget(100);
        break;
      }
      case 15: 
        // Eases posY toward targetPosY by slowStep and clamps so it never overshoots.
        if (this.posY > this.targetPosY)
        {
          this.posY -= slowStep;
          if (this.posY < this.targetPosY) {
            this.posY = this.targetPosY;
          }
        }
        else if (this.posY < this.targetPosY)
        {
          this.posY += slowStep;
          if (this.posY > this.targetPosY) {
            this.posY = this.targetPosY;
          }
        }
        if (this.alongsideTime < 20480) {
          this.alongsideTime += delta;
        }
        // Leaves for state 14 after 20480 accumulated time or on any penalty. The return skips
        // physics for this tick.
        if ((this.penaltyTimer > 0) || (this.alongsideTime >= 20480))
        {
          this.alongsideTime = 0;
          this.state = 14;
          return;
        }
        this.speed = GameCanvas.player.speed;
        this.targetSpeed = this.speed;
        updateSegmentEntry();
        chooseTarget(100);
        break;
      case 16: 
      {
        // After 20480 accumulated time, the player's current posY becomes targetPosY for state 15 to
        // ease back to.
        if (this.alongsideTime > 20480)
        {
          this.targetPosY = GameCanvas.player.posY;
          this.state = 15;
          this.alongsideTime = 0;
          return;
        }
        this.alongsideTime += delta;
        // The side target is 75 beside the player on whichever side this actor already is, limited
        // by clampWithinBounds.
        int sideTarget = this.posY > GameCanvas.player.posY ? GameCanvas.player.posY + 75 : GameCanvas.player.posY - 75;
        int clampedTarget = clampWithinBounds(sideTarget);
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
        this.targetSpeed = this.speed;
        break;
      }
      case 17: 
      {
        Actor target = GameCanvas.player;
        int gap = trackDistanceTo(target);
        if ((this.moveMode != 1) && (this.segmentId == target.segmentId) && (this.speed >= GameCanvas.toFixed(20) * 10 / 36))
        {
          int nearLimit = -target.carSpecs[12] << 1;
          if (gap <= -target.carSpecs[12] * 14)
          {
            this.speed = (target.speed - (target.speed >> 2));
            this.targetSpeed = (target.speed - (target.speed >> 1));
          }
          else if (gap < nearLimit)
          {
            this.targetSpeed = (target.speed + GameCanvas.randomRange(-(GameCanvas.toFixed(8) * 10 / 36), GameCanvas.toFixed(5) * 10 / 36));
          }
          else if (gap < 0)
          {
            this.targetSpeed = (target.speed + GameCanvas.randomRange(GameCanvas.toFixed(10) * 10 / 36, GameCanvas.toFixed(20) * 10 / 36));
          }
          else if (gap < -nearLimit)
          {
            this.speed = (target.speed + (target.speed << 1));
            this.targetSpeed = (target.speed << 1);
          }
          else
          {
            if (this.speed < target.speed) {
              this.speed = (target.speed << 1);
            }
            this.targetSpeed = (target.speed << 2);
          }
        }
        if ((GameCanvas.player.speed < GameCanvas.kmhToSpeed(60)) && (this.speed < GameCanvas.kmhToSpeed(80))) {
          this.speed = (this.targetSpeed = GameCanvas.kmhToSpeed(80));
        }
        updateSegmentEntry();
        chooseTarget(100);
        break;
      }
      case 18: 
        updateSegmentEntry();
        chooseTarget(100);
        break;
      case 19: 
      {
        Actor target = GameCanvas.player;
        int gap = trackDistanceTo(target);
        int halfLength = target.carSpecs[12] >> 1;
        if ((this.compassDir == target.compassDir) && (gap < 0) && (gap > -halfLength << 1)) {
          if ((this.posY - this.carSpecs[6] > GameCanvas.player.posY + GameCanvas.player.carSpecs[(6 - GameCanvas.player.leanFrame)] + 50) && (this.jumpCount == 0)) {
            this.posY -= 3;
          }
          if ((this.posY + this.carSpecs[6] < GameCanvas.player.posY - GameCanvas.player.carSpecs[(6 + GameCanvas.player.leanFrame)] - 50) && (this.jumpCount == 0)) {
            this.posY += 3;
          }
        }
        int nearLimit = -target.carSpecs[12] << 1;
        if (gap <= -target.carSpecs[12] * 14)
        {
          this.speed = (target.speed - (target.speed >> 2));
          this.targetSpeed = (target.speed - (target.speed >> 1));
        }
        else if (gap < nearLimit)
        {
          this.targetSpeed = (target.speed + GameCanvas.randomRange(-(GameCanvas.toFixed(1) * 10 / 36), GameCanvas.toFixed(3) * 10 / 36));
        }
        else if (gap < 0)
        {
          this.moveMode = GameCanvas.player.moveMode;
          if (this.moveMode < 5) {
            this.moveMode += 1;
          }
          this.nitroTimeLeft = BONUS_NEAR;
          if (this.speed < target.speed) {
            this.targetSpeed = (target.speed + GameCanvas.randomRange(0, GameCanvas.toFixed(5) * 10 / 36));
          }
        }
        else if (gap < -nearLimit)
        {
          this.moveMode = GameCanvas.player.moveMode;
          if (this.moveMode < 5) {
            this.moveMode += 1;
          }
          this.nitroTimeLeft = BONUS_MEDIUM;
          if (GameCanvas.player.moveMode >= 3)
          {
            this.targetSpeed = this.gearTopSpeeds[(this.gearTopSpeeds.length - 1)];
            if (this.speed < target.speed) {
              this.speed = (target.speed + GameCanvas.randomRange(GameCanvas.toFixed(2) * 10 / 36, GameCanvas.toFixed(5) * 10 / 36));
            }
          }
          else
          {
            this.targetSpeed = this.smallNitroSpeed;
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
          this.nitroTimeLeft = BONUS_FAR;
          if (GameCanvas.player.moveMode >= 3)
          {
            this.targetSpeed = (this.gearTopSpeeds[(this.gearTopSpeeds.length - 3)] + this.gearTopSpeeds[(this.gearTopSpeeds.length - 2)]);
            if (this.speed < target.speed) {
              this.speed = (target.speed + GameCanvas.randomRange(GameCanvas.toFixed(10) * 10 / 36, GameCanvas.toFixed(20) * 10 / 36));
            }
          }
          else
          {
            this.targetSpeed = (this.gearTopSpeeds[(this.gearTopSpeeds.length - 2)] << 1);
            if (this.speed < target.speed) {
              this.speed = (target.speed + GameCanvas.randomRange(GameCanvas.toFixed(10) * 10 / 36, GameCanvas.toFixed(20) * 10 / 36));
            }
          }
        }
        if ((GameCanvas.player.speed < GameCanvas.kmhToSpeed(60)) && (this.speed < GameCanvas.kmhToSpeed(80))) {
          this.speed = (this.targetSpeed = GameCanvas.kmhToSpeed(80));
        }
        updateSegmentEntry();
        chooseTarget(100);
        break;
      }
      default: 
      {
        int targetWeight = 100;
        // After recovery, targetChanceCut is 60, so the weight passed to chooseTarget becomes 100 - 60
        // = 40.
        if (((this.checkpointsPassed == GameCanvas.checkpointSegments[GameCanvas.levelIndex].length - 1) && (this.racePlace < GameCanvas.goalValue)) || (this.playerProximity == 0)) {
          targetWeight -= this.targetChanceCut;
        }
        Actor target = GameCanvas.player;
        int gap = trackDistanceTo(target);
        if ((GameCanvas.missionMode == 4) && (trackDistanceTo(GameCanvas.player) > 2048) && (this.moveMode >= 2)) {
          this.targetSpeed = (this.gearTopSpeeds[(this.gearTopSpeeds.length - 1)] << 1);
        }
        int nearLimit = -target.carSpecs[12] << 1;
        if (gap <= -target.carSpecs[12] * 14)
        {
          this.speed = (target.speed - (target.speed >> 2));
          this.targetSpeed = (target.speed - (target.speed >> 1));
        }
        else if (gap < nearLimit)
        {
          this.targetSpeed = (target.speed + GameCanvas.randomRange(-(GameCanvas.toFixed(5) * 10 / 36), GameCanvas.toFixed(5) * 10 / 36));
        }
        else if (gap < 0)
        {
          this.moveMode = GameCanvas.player.moveMode;
          if (this.moveMode < 5) {
            this.moveMode += 1;
          }
          this.nitroTimeLeft = BONUS_NEAR;
          if (this.speed < target.speed) {
            this.targetSpeed = (target.speed + GameCanvas.randomRange(GameCanvas.toFixed(8) * 10 / 36, GameCanvas.toFixed(20) * 10 / 36));
          }
        }
        else if (gap < -nearLimit)
        {
          this.moveMode = GameCanvas.player.moveMode;
          if (this.moveMode < 5) {
            this.moveMode += 1;
          }
          this.nitroTimeLeft = BONUS_MEDIUM;
          if (GameCanvas.player.speed >= this.gearTopSpeeds[(this.gearTopSpeeds.length - 1)]) {
            this.targetSpeed = this.smallNitroSpeed;
          } else {
            this.targetSpeed = this.gearTopSpeeds[(this.gearTopSpeeds.length - 1)];
          }
        }
        else
        {
          this.moveMode = GameCanvas.player.moveMode;
          if (this.moveMode < 5) {
            this.moveMode += 1;
          }
          this.nitroTimeLeft = BONUS_FAR;
          if (GameCanvas.player.speed >= this.gearTopSpeeds[(this.gearTopSpeeds.length - 1)]) {
            this.targetSpeed = (this.gearTopSpeeds[(this.gearTopSpeeds.length - 1)] + this.gearTopSpeeds[(this.gearTopSpeeds.length - 2)]);
          } else {
            this.targetSpeed = (this.gearTopSpeeds[(this.gearTopSpeeds.length - 1)] << 1);
          }
        }
        // On the nextCheckpointSegment lane, an actor behind the player in racePlace is given targetSpeed below
        // the player's speed.
        if ((this.segmentId == GameCanvas.nextCheckpointSegment) && (this.racePlace < GameCanvas.player.racePlace)) {
          this.targetSpeed = (GameCanvas.player.speed - GameCanvas.randomRange(GameCanvas.toFixed(35) * 10 / 36, GameCanvas.toFixed(60) * 10 / 36));
        }
        if ((GameCanvas.player.speed < GameCanvas.kmhToSpeed(60)) && (this.speed < GameCanvas.kmhToSpeed(80))) {
          this.speed = (this.targetSpeed = GameCanvas.kmhToSpeed(80));
        }
        updateSegmentEntry();
        chooseTarget(targetWeight);
      }
      }
      // Applied after the state switch, so in game state 9 this speed overrides whatever the state
      // chose. altSpeedGrants is static, shared by all actors and never reset here, so the alternate
      // speed is granted at most 31 times (altSpeedGrants 0 to 30).
      if ((GameCanvas.missionMode == 9) && (!GameCanvas.resultDecided)) {
        if (((GameCanvas.tickCount == 71) || (GameCanvas.tickCount == 73)) && (GameCanvas.gameState == GameCanvas.RACE) && (altSpeedGrants <= 30))
        {
          altSpeedGrants += 1;
          this.speed = GameConstants.BONUS_SPEED_ALT;
        }
        else
        {
          this.speed = GameConstants.BONUS_SPEED;
        }
      }
      else if ((GameCanvas.missionMode == 18) && (this.flipped) && (!GameCanvas.resultDecided)) {
        this.speed = GameConstants.BONUS_SPEED;
      }
      // inPlay may have been cleared earlier in this tick (case 10), so physics is skipped for an
      // actor that just went inactive.
      if ((this.inPlay) && (this.state != 1)) {
        updatePhysics(delta);
      }
      // Second pass after physics, so these states react to the positions updatePhysics just
      // produced.
      switch (this.state)
      {
      // States 15 and 16 copy the player's track coordinates after physics, so any forward motion
      // physics gave them is discarded and only posY differs from the player.
      case 15: 
      case 16: 
        this.localX = GameCanvas.player.localX;
        this.subTilePos = GameCanvas.player.subTilePos;
        this.cachedLane = GameCanvas.player.cachedLane;
        break;
      case 11: 
      {
        Actor target = GameCanvas.player;
        int gap = trackDistanceTo(target);
        // Unlike the first pass, the zone between farLimit and -halfLength leaves speed and targetSpeed
        // unchanged.
        int farLimit = -target.carSpecs[12] << 2;
        int halfLength = target.carSpecs[12] >> 1;
        if (gap <= farLimit)
        {
          if (this.moveMode > 2)
          {
            this.moveMode = 2;
            this.nitroTimeLeft = 0;
          }
          this.speed -= GameCanvas.kmhToSpeed(1);
          this.targetSpeed = this.speed;
        }
        else if (gap >= -halfLength)
        {
          if (this.speed <= target.speed) {
            this.speed = (target.speed + (target.speed >> 2));
          }
          this.targetSpeed = (target.targetSpeed + (target.speed >> 1));
        }
        if (target.speed < GameCanvas.kmhToSpeed(80)) {
          this.speed = (this.targetSpeed = GameCanvas.kmhToSpeed(80));
        }
        break;
      }
      case 12: 
        // On frameTick 1 the actor stops. After tick 100 it takes the player's second-to-last
        // gearTopSpeeds value, or the third-to-last where the cell test holds.
        if (GameCanvas.frameTick == 1)
        {
          this.speed = 0;
          this.targetSpeed = 0;
        }
        else if (GameCanvas.frameTick > 100)
        {
          this.targetSpeed = (this.speed = GameCanvas.player.gearTopSpeeds[(GameCanvas.player.gearTopSpeeds.length - 2)]);
          // localX is bounds-checked against the row before indexing segmentTileStarts + localX.
          if ((this.localX >= 0) && (this.localX < GameCanvas.segmentTileCounts[this.segmentId]) && ((GameCanvas.tileSlopes[(GameCanvas.segmentTileStarts[this.segmentId] + this.localX)] > 0) || (GameCanvas.fixedAbs(GameCanvas.tileCurves[(GameCanvas.segmentTileStarts[this.segmentId] + this.localX)]) > 17))) {
            this.targetSpeed = (this.speed = GameCanvas.player.gearTopSpeeds[(GameCanvas.player.gearTopSpeeds.length - 3)]);
          }
        }
        break;
      }
    }
    else if (((GameCanvas.missionMode == 9) && (!GameCanvas.resultDecided)) || ((GameCanvas.missionMode == 18) && (this.flipped) && (!GameCanvas.resultDecided)))
    {
      // Runs only while this actor is inactive. The countdown rearms to respawnDelays * 1000, so
      // a level value of 3 gives 3000 time units between spawns.
      GameCanvas.rivalSpawnTimer -= delta;
      if ((GameCanvas.player.localX <= GameCanvas.segmentTileCounts[GameCanvas.player.segmentId] - 1) && (GameCanvas.rivalSpawnTimer <= 0))
      {
        GameCanvas.rivalSpawnTimer = (GameCanvas.respawnDelays[GameCanvas.levelIndex] * 1000);
        // Equals posY / laneWidth + laneCount / 2, apart from rounding. With laneWidth 16,
        // laneCount 8 and posY 40: (64 + 40) / 16 = 6.
        int column = (GameCanvas.laneWidth * (GameCanvas.laneCount >> 1) + GameCanvas.player.posY) / GameCanvas.laneWidth;
        int playerX = GameCanvas.player.localX;
        // Each margin is a 2-bit field of tileEdgeFlags (bits 2-3 and 4-5, so 0 to 3). A negative
        // localX is read as index 0 so the lookup stays inside the row.
        int leftMargin = GameCanvas.tileEdgeFlags[((playerX < 0 ? 0 : playerX) + GameCanvas.segmentTileStarts[GameCanvas.player.segmentId])] >> 2 & 0x3;
        int rightMargin = GameCanvas.tileEdgeFlags[((playerX < 0 ? 0 : playerX) + GameCanvas.segmentTileStarts[GameCanvas.player.segmentId])] >> 4 & 0x3;
        // Keeps the spawn column in leftMargin+1 .. laneCount-rightMargin.
        if (column <= leftMargin) {
          column = leftMargin + 1;
        } else if (column >= GameCanvas.laneCount - rightMargin) {
          column = GameCanvas.laneCount - rightMargin;
        }
        this.towardNodeB = (!GameCanvas.player.towardNodeB);
        // Opposite of the player's compassDir in a 4-value cycle, e.g. 3 becomes 1 and 0 becomes 2.
        this.compassDir = ((GameCanvas.player.compassDir + 2) % 4);
        this.segmentId = GameCanvas.player.segmentId;
        // The spawn point is six entries ahead of the player's localX on the player's lane.
        int spawnTile = GameCanvas.player.localX + 6;
        int spawnIndex = GameCanvas.reverseIndex(this.segmentId, spawnTile);
        // Slot 1 is used only in game state 18 for a flipped actor; every other spawn reuses slot
        // 0.
        int slot = (GameCanvas.missionMode == 18) && (this.flipped) ? 1 : 0;
        GameCanvas.rivalCars[slot].resetOnTrack(this.segmentId, spawnIndex, GameCanvas.player.segmentSubTilePos, column, this.compassDir);
        GameCanvas.rivalCars[slot].placeOnTrack(this.segmentId, spawnIndex, column, GameCanvas.player.segmentSubTilePos);
      }
    }
  }
    static boolean sharedFlag;
    static boolean leanLocked;
    private static int leanMin;
    private static int leanMid;
    private static int stateTimer;
    private static int leanHigh;
    private static int leanMax;
    static int auxTimer;
    static int boostCount;
    private static boolean bothEdgesClosed;
    private static int lean;
    public static boolean startSoundPending = false;
    private static int[] slotValues = new int[5];
    private static int[] slotCounts = new int[5];
    private static int[] slotTargets = new int[5];
    private static int[] slotSpeeds = new int[5];
    private static boolean[] blockedEdges = new boolean[4];
    int typeId;
    int stage;
    int reverseSpeed;
    boolean visible;
    boolean boosting;
    private int steerVelocity;
    private int steerState;
    private int steerDirection;
    private int steerInput;
    int largeNitroSpeed;
    private int steerSide;
    boolean ready;
    boolean stopped;
    int startOffset;
    int endOffset;
    private int grip;
    private int previousLeanFrame;
    int segmentStart;
    int[] checkpoints;
    private boolean hasPassed;
    private boolean hasCrossed;
    int lastLap;
    int lapStart;
    int finishPosition;
    int racePosition;
    public int hitCount;
    private boolean finished;
    private boolean retired;
    int boostStock;
    private boolean lapCompleted;
    private boolean driftActive;
    private boolean skipped;
    int x;
    int scoreBonus = 0;
    int penalty = 0;
    int lives = 1;
    int scale = 1;
    boolean reversed = false;
    public boolean enabled = true;

    /**
     * Per-frame update in this order: result and finish checks, input and steering, gears and
     * target speed, updatePhysics, camera, then edge collisions on the moved posY. dT drives the
     * countdowns, while most movement is scaled by GameCanvas.frameScale.
     */
    final void update(int dT) {
        // Whichever actor updates first in state 84 clears the flag, so only that actor's typeId
        // decides whether effect 21 plays.
        if (GameCanvas.gameState == GameCanvas.RACE && startSoundPending) {
            if (this.typeId == 9 || this.typeId == 8 || this.typeId == 3) {
                SoundEffects.playEffect(21, 1, 1);
            }
            startSoundPending = false;
        }

        // This repeats every frame while timerMs is below 10000 in the listed modes; a timerMs
        // of 65535 is excluded.
        if (!GameCanvas.inStage && GameCanvas.timerMs != 65535L && GameCanvas.timeLimits[GameCanvas.levelIndex] != 0 && (GameCanvas.missionMode == 19 || GameCanvas.missionMode == 20 || GameCanvas.missionMode == 4
                || GameCanvas.missionMode == 5 || GameCanvas.missionMode == 2 || GameCanvas.missionMode == 17 || GameCanvas.missionMode == 22 || GameCanvas.missionMode == 10 || GameCanvas.missionMode == 23)
                && GameCanvas.timerMs < 10000L) {
            SoundEffects.playEffect(15, 1, 2);
        }

        // scriptedDrive 1 runs its own stop sequence, with longer timed steps (200) and higher speed
        // thresholds (20, 10) than the one further down.
        if (!GameCanvas.resultDecided && this.scriptedDrive == 1 && GameCanvas.bonusStage >= 0) {
            if (Actor.updateGoals() && !GameCanvas.resultDecided) {
                GameCanvas.bonusStage = -1;
                GameCanvas.goalIcon = GameCanvas.goalValue;
                GameCanvas.resultDecided = true;
                GameCanvas.missionFailed = true;
                GameCanvas.isMuted = true;
                GameCanvas.queueEvent(54);
            } else {
                if (GameCanvas.timerMs > 0L) {
                    GameCanvas.timerMs -= GameCanvas.frameDeltaMs;
                }
                if (GameCanvas.bonusStage == 0) {
                    if (this.stopStep != 0) {
                        if (this.speed > 0) {
                            this.moveMode = 1;
                            this.targetSpeed = 0;
                            this.nitroTimeLeft = 0;
                        } else {
                            this.speed = 0;
                            this.targetSpeed = 0;
                            this.nitroTimeLeft = 0;
                        }
                        // stateTimer is static and shared; this path advances it before the
                        // checks.
                        stateTimer += dT;
                        switch (this.stopStep) {
                            case 1:
                                if (stateTimer > GameCanvas.toFixed(200) / 1000) {
                                    stateTimer = 0;
                                    this.stopStep = 2;
                                }
                                break;
                            case 2:
                                if (stateTimer > GameCanvas.toFixed(200) / 1000) {
                                    stateTimer = 0;
                                    this.stopStep = 3;
                                }
                                break;
                            case 3:
                                // * 10 / 36 divides a threshold by 3.6, so 36 becomes 10 in the
                                // same units.
                                if (this.speed <= GameCanvas.toFixed(20) * 10 / 36) {
                                    this.stopStep = 4;
                                }
                                break;
                            case 4:
                                if (this.speed <= GameCanvas.toFixed(10) * 10 / 36) {
                                    stateTimer = 0;
                                    this.stopStep = 5;
                                }
                                break;
                            case 5:
                                if (this.speed <= 0) {
                                    stateTimer = 0;
                                    // cameraLift reaches -1 only after its ramp has come back down,
                                    // so the car waits here.
                                    if (GameCanvas.cameraLift == -1) {
                                        this.stopStep = 6;
                                    }
                                }
                                break;
                            case 6:
                                if (this.speed <= 0) {
                                    this.stopStep = 0;
                                    GameCanvas.bonusStage = 2;
                                    if (this.effectId == 15 || this.effectId == 4 || this.effectId == 5) {
                                        resetEffect();
                                    }
                                    GameCanvas.resetCounters();
                                }
                                break;
                            default:
                                break;
                        }
                    }
                } else if (GameCanvas.bonusStage > 0) {
                    this.speed = 0;
                    this.targetSpeed = 0;
                    this.nitroTimeLeft = 0;
                    GameCanvas.updateEndSequence();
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
        if (this.scriptedDrive != 1) {
            this.previousLeanFrame = this.leanFrame;

            advanceEffectTimer(dT);

            if (this.speed <= 0) {
                GameCanvas.advanceTutorial(3);
            }
            if (Actor.updateGoals() && !GameCanvas.resultDecided) {
                GameCanvas.goalIcon = GameCanvas.goalValue;
                GameCanvas.resultDecided = true;
                if (GameCanvas.missionMode == 22 && GameCanvas.slowTimeLeft > 0L) {
                    GameCanvas.missionFailed = false;
                } else {
                    GameCanvas.missionFailed = true;
                    GameCanvas.isMuted = true;
                }
                GameCanvas.queueEvent(54);
            } else if (!GameCanvas.resultDecided && !GameCanvas.inStage) {
                // Levels with a flag other than 0 or 65535 count timerMs down; the rest count it
                // up. It never goes below 0.
                if (GameCanvas.timeLimits[GameCanvas.levelIndex] != 0 && GameCanvas.timeLimits[GameCanvas.levelIndex] != 65535) {
                    if (GameCanvas.timerMs > 0L) {
                        GameCanvas.timerMs -= GameCanvas.frameDeltaMs;
                    }
                } else {
                    GameCanvas.timerMs += GameCanvas.frameDeltaMs;
                }
                if (GameCanvas.timerMs < 0L) {
                    GameCanvas.timerMs = 0L;
                }

                GameCanvas.raceTimeMs += GameCanvas.frameDeltaMs;
                GameCanvas.addScore(5, GameCanvas.frameDeltaMs);

                if (GameCanvas.missionMode != 7 && GameCanvas.missionMode != 16) {
                    if (GameCanvas.missionMode == 9) {
                        if (GameCanvas.player.carHealth <= 0) {
                            GameCanvas.missionFailed = true;
                            GameCanvas.resultDecided = true;
                            GameCanvas.goalIcon = GameCanvas.goalValue;
                            GameCanvas.goalValue = 4;
                        }
                    } else if (GameCanvas.missionMode == 18) {
                        if (GameCanvas.player.carHealth <= 0) {
                            GameCanvas.missionFailed = true;
                            GameCanvas.resultDecided = true;
                            GameCanvas.goalIcon = GameCanvas.goalValue;
                            GameCanvas.goalValue = 4;
                        }
                        if (GameCanvas.rivalCars[0].carHealth <= 0) {
                            GameCanvas.missionFailed = false;
                            GameCanvas.resultDecided = true;
                            GameCanvas.goalIcon = GameCanvas.goalValue;
                            GameCanvas.goalValue = 1;
                        }
                    } else if (GameCanvas.missionMode == 17) {
                        // The flag is in thousands of frameDeltaMs units here.
                        if (GameCanvas.raceTimeMs > GameCanvas.timeLimits[GameCanvas.levelIndex] * 1000) {
                            GameCanvas.missionFailed = true;
                            GameCanvas.resultDecided = true;
                            GameCanvas.goalValue = 4;
                            GameCanvas.goalIcon = 4;
                            GameCanvas.isMuted = true;
                        }
                        if (GameCanvas.tensionLevel == 100) {
                            GameCanvas.missionFailed = true;
                            GameCanvas.resultDecided = true;
                            GameCanvas.goalValue = 4;
                            GameCanvas.goalIcon = 4;
                        }
                    } else if (GameCanvas.missionMode == 21) {
                        short objectiveSpeed = GameCanvas.medalThresholds[2][GameCanvas.levelIndex];
                        int actualSpeed = GameCanvas.fixedAbs(GameCanvas.toKmh(this.speed));

                        // Time accrues only in mode 0 at or above the level's target speed.
                        if (GameCanvas.fastTimeMs >= GameCanvas.missionTargets[GameCanvas.levelIndex] * 1000) {
                            GameCanvas.missionFailed = false;
                            GameCanvas.resultDecided = true;
                        } else if (this.mode == 0 && actualSpeed >= objectiveSpeed) {
                            GameCanvas.fastTimeMs += GameCanvas.frameDeltaMs;
                        }
                    } else if (!GameCanvas.resultDecided && GameCanvas.missionMode == 22) {
                        if (GameCanvas.slowTimeLeft <= 0L) {
                            GameCanvas.missionFailed = true;
                            GameCanvas.resultDecided = true;
                            GameCanvas.goalValue = 4;
                            GameCanvas.goalIcon = 4;
                        }
                        // slowTimeLeft drains only while below the level's speed; going fast enough
                        // stops it.
                        if (GameCanvas.fixedAbs(GameCanvas.toKmh(this.speed)) < GameCanvas.minSpeeds[GameCanvas.levelIndex]) {
                            GameCanvas.slowTimeLeft -= GameCanvas.frameDeltaMs;
                        }
                    }
                } else {
                    // Distance along the track between the player and the last car
                    GameCanvas.hpCopy = GameCanvas.targetGap;
                    Actor playerCar = GameCanvas.player;
                    // targetRivalNumber is one-based here; 0 would index rivalCars[-1].
                    Actor rival = GameCanvas.rivalCars[GameCanvas.targetRivalNumber - 1];

                    Actor.buildRoute(playerCar, rival);

                    int subDistance = 0;
                    int lPlayerY; /* remaining length of the player's segment */
                    int lPlayerX;
                    // Entries 0 and 3 in routePath mark the opposite direction of travel. The
                    // first and last path entries therefore decide whether the player's and the
                    // enemy's rows are measured from one end or the other. pathLength must be at
                    // least 1 here.
                    if (playerCar.routePath[0] != 0 && playerCar.routePath[0] != 3) {
                        lPlayerY = GameCanvas.segmentTileCounts[playerCar.segmentId] + 10 - playerCar.segmentTile;
                        lPlayerX = playerCar.segmentSubTilePos;
                    } else {
                        lPlayerY = playerCar.segmentTile + 10;
                        lPlayerX = 2048 - playerCar.segmentSubTilePos;
                    }
                    int rEnemyY; /* covered length of the enemy's segment */
                    int rEnemyX;
                    if (playerCar.routePath[playerCar.pathLength - 1] != 0 && playerCar.routePath[playerCar.pathLength - 1] != 3) {
                        rEnemyY = rival.segmentTile + 10;
                        rEnemyX = 2048 - rival.segmentSubTilePos;
                    } else {
                        rEnemyY = GameCanvas.segmentTileCounts[rival.segmentId] + 10 - rival.segmentTile;
                        rEnemyX = rival.segmentSubTilePos;
                    }
                    if (playerCar.segmentId == rival.segmentId) {
                        // Rows are 2048 sub-units long, hence the shift by 11. segmentTile 5 at
                        // segmentSubTilePos 1000 against segmentTile 2 at 500 gives 3*2048+500 = 6644.
                        subDistance = ((playerCar.segmentTile - rival.segmentTile) << 11) + playerCar.segmentSubTilePos - rival.segmentSubTilePos;
                    } else {
                        boolean start = false;

                        // Only the entries between the first and last are walked. Rows before the
                        // player's row add nothing, and rows after it add their full length. The
                        // enemy's row adds only its covered part.
                        for (int i = 1; i < playerCar.pathLength - 1; i++) {
                            int id = playerCar.routePath[i];
                            if (id == playerCar.segmentId) {
                                start = true;
                                subDistance = (lPlayerY << 11) - lPlayerX;
                            } else if (start) {
                                if (id == rival.segmentId) {
                                    subDistance += (rEnemyY << 11) - rEnemyX;
                                } else {
                                    subDistance += (GameCanvas.segmentTileCounts[id] + 10) << 11;
                                }
                            }
                        }
                    }

                    // Each row is worth ten display units: 6644*10 >> 11 = 32.
                    GameCanvas.targetGap = GameCanvas.fixedAbs(GameCanvas.fixedAbs(subDistance) * 10 >> 11);

                    // Mode 7 fails when the gap reaches 0 or has stayed above 70 for tailGapTimeout.
                    // Any frame at 70 or less restarts that timer.
                    if (GameCanvas.missionMode == 7) {
                        if (GameCanvas.targetGap > 70) {
                            GameCanvas.gapTimer += GameCanvas.frameDelta;
                        } else if (GameCanvas.targetGap <= 70) {
                            GameCanvas.gapTimer = 0L;
                        }
                        if (GameCanvas.targetGap <= 0) {
                            GameCanvas.missionFailed = true;
                            GameCanvas.resultDecided = true;
                            GameCanvas.goalIcon = GameCanvas.goalValue;
                            GameCanvas.goalValue = 4;
                        }
                        if (GameCanvas.gapTimer >= Timing.tailGapTimeout) {
                            GameCanvas.missionFailed = true;
                            GameCanvas.resultDecided = true;
                            GameCanvas.goalIcon = GameCanvas.goalValue;
                            GameCanvas.goalValue = 4;
                        }
                    } else if (GameCanvas.missionMode == 16) {
                        if (GameCanvas.targetGap >= 90) {
                            GameCanvas.gapTimer += GameCanvas.frameDelta;
                        } else {
                            GameCanvas.gapTimer = 0L;
                        }
                        if (GameCanvas.gapTimer >= Timing.chaseGapTimeout) {
                            GameCanvas.missionFailed = true;
                            GameCanvas.resultDecided = true;
                            GameCanvas.goalIcon = GameCanvas.goalValue;
                            GameCanvas.goalValue = 4;
                        }
                    }
                    if (GameCanvas.fixedAbs(GameCanvas.hpCopy - GameCanvas.targetGap) >= 2) {
                    }
                }
            }

            if (GameCanvas.missionMode == 16 || GameCanvas.missionMode == 18) {
                Actor.checkFinish();
            }
            if (this.isAtNextCheckpoint() && !GameCanvas.resultDecided) {
                GameCanvas.segmentScored = true;
                this.checkpointsPassed++;
                // Once every entry is used, they restart if loops remain. Mode 11 does not count
                // loops, and mode 8 finishes after rivalsLeft+1 passes.
                if (GameCanvas.player.checkpointsPassed >= GameCanvas.checkpointTiles[GameCanvas.levelIndex].length) {
                    if (this.loopCount < GameCanvas.lapCounts[GameCanvas.levelIndex] && GameCanvas.lapCounts[GameCanvas.levelIndex] > 1) {
                        this.checkpointsPassed = 0;
                        if (GameCanvas.missionMode != 11) {
                            this.loopCount++;
                            if (GameCanvas.missionMode == 8 && ++GameCanvas.lapFinishers == GameCanvas.rivalsLeft + 1 && !GameCanvas.resultDecided) {
                                GameCanvas.lapFinishers = 0;
                                GameCanvas.goalIcon = GameCanvas.goalValue = GameCanvas.rivalsLeft + 1;
                                GameCanvas.resultDecided = true;
                                GameCanvas.missionFailed = true;
                            }
                        }
                    }
                    if ((GameCanvas.missionMode == 9 || GameCanvas.missionMode == 18) && GameCanvas.player.carHealth > 0) {
                        GameCanvas.goalValue = 1;
                    }
                }
                // The next entry's mode and shift are also written back to the level tables, and
                // timed levels gain checkpointTimeBonus*1000.
                if (this.checkpointsPassed < GameCanvas.checkpointSegments[GameCanvas.levelIndex].length) {
                    GameCanvas.nextCheckpointSegment = GameCanvas.checkpointSegments[GameCanvas.levelIndex][GameCanvas.player.checkpointsPassed];
                    GameCanvas.nextCheckpointTile = GameCanvas.checkpointTiles[GameCanvas.levelIndex][GameCanvas.player.checkpointsPassed];
                    GameCanvas.frameRow = 0;
                    GameCanvas.nextCheckpointSegments[GameCanvas.levelIndex] = GameCanvas.nextCheckpointSegment;
                    GameCanvas.nextCheckpointTiles[GameCanvas.levelIndex] = GameCanvas.nextCheckpointTile;
                    GameCanvas.updatePathing();
                    if (GameCanvas.timeLimits[GameCanvas.levelIndex] > 0) {
                        GameCanvas.timerMs += GameCanvas.checkpointTimeBonus[GameCanvas.levelIndex] * 1000;
                        GameCanvas.gainTextAge = 0;
                        GameCanvas.gainTextX = 0;
                        GameCanvas.gainTextY = 0;
                    }
                } else {
                    if (GameCanvas.missionMode != 4 && GameCanvas.missionMode != 6
                            && (GameCanvas.lapCounts[GameCanvas.levelIndex] <= 1 || GameCanvas.lapCounts[GameCanvas.levelIndex] > 1 && this.loopCount >= GameCanvas.lapCounts[GameCanvas.levelIndex])) {
                        GameCanvas.goalIcon = GameCanvas.goalValue;
                        GameCanvas.resultDecided = true;
                        GameCanvas.missionFailed = Actor.checkFinish();
                    }
                    if (GameCanvas.missionMode == 4 || GameCanvas.missionMode == 5) {
                        GameCanvas.goalIcon = GameCanvas.goalValue;
                        GameCanvas.resultDecided = true;
                        GameCanvas.missionFailed = Actor.checkFinish();
                    }
                    if (GameCanvas.missionMode == 16 && GameCanvas.rivalCars[0] != null && GameCanvas.rivalCars[0].inPlay && GameCanvas.rivalCars[0].state == 13) {
                        GameCanvas.goalValue = 4;
                        GameCanvas.goalIcon = 4;
                        GameCanvas.resultDecided = true;
                        GameCanvas.missionFailed = true;
                    }
                }
            }
            // Once a result is set and no state is active, the stop sequence begins; a pass also
            // calls recordBestTime here.
            if (GameCanvas.activeIndex < 0 && this.stopStep == 0 && GameCanvas.resultDecided) {
                stateTimer = 0;
                this.stopStep = 1;
                this.steerState = 3;
                if (!GameCanvas.missionFailed) {
                    GameCanvas.recordBestTime(true);
                    GameCanvas.segmentScored = false;
                }
            }
            // The other stop sequence, with shorter steps (100) and lower thresholds (10, 5).
            // bodyHeading moves 32 per frame toward roadAxisAngle without overshooting.
            if (this.stopStep != 0 && this.scriptedDrive != 1) {
                boolean nextLevel = false;
                this.checkpointsPassed = GameCanvas.checkpointSegments[GameCanvas.levelIndex].length;
                bothEdgesClosed = true;

                if (this.speed > 0) {
                    this.moveMode = 1;
                    this.targetSpeed = 0;
                    this.nitroTimeLeft = 0;
                    if (GameCanvas.player.bodyHeading > GameCanvas.roadAxisAngle) {
                        GameCanvas.player.bodyHeading -= 32;

                        if (GameCanvas.player.bodyHeading < GameCanvas.roadAxisAngle) {
                            GameCanvas.player.bodyHeading = GameCanvas.roadAxisAngle;
                        }
                    } else if (GameCanvas.player.bodyHeading < GameCanvas.roadAxisAngle) {
                        GameCanvas.player.bodyHeading += 32;

                        if (GameCanvas.player.bodyHeading > GameCanvas.roadAxisAngle) {
                            GameCanvas.player.bodyHeading = GameCanvas.roadAxisAngle;
                        }
                    }
                } else {
                    this.speed = 0;
                    this.targetSpeed = 0;
                    this.nitroTimeLeft = 0;
                }

                switch (this.stopStep) {
                    case 1:
                        if (stateTimer > GameCanvas.toFixed(100) / 1000) {
                            stateTimer = 0;
                            this.stopStep = 2;
                        }
                        break;
                    case 2:
                        if (stateTimer > GameCanvas.toFixed(100) / 1000) {
                            stateTimer = 0;
                            this.stopStep = 3;
                        }
                        break;
                    case 3:
                        if (this.speed <= GameCanvas.toFixed(10) * 10 / 36) {
                            this.stopStep = 4;
                        }
                        break;
                    case 4:
                        if (this.speed <= GameCanvas.toFixed(5) * 10 / 36) {
                            stateTimer = 0;
                            this.stopStep = 5;
                        }
                        break;
                    case 5:
                        if (this.speed <= 0) {
                            stateTimer = 0;
                            if (GameCanvas.cameraLift == -1) {
                                this.stopStep = 6;
                                nextLevel = true;
                            }
                        }
                        break;
                    case 6:
                        if (this.speed <= 0 && GameCanvas.isOverlayDone()) {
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
                if (this.speed <= 0 && nextLevel && stateTimer > GameCanvas.toFixed(500) / 1000) {
                    this.nitroTimeLeft = 0;
                    stateTimer = 0;
                    this.targetSpeed = 0;
                    this.hasInput = false;

                    // With a result, event 54 is queued. Otherwise setPending(89, 69) runs when
                    // actorStates is 1, and event 69 is queued in every other case.
                    if (GameCanvas.missionFailed) {
                        GameCanvas.queueEvent(54);
                    } else if (GameCanvas.actorStates[GameCanvas.levelIndex] == 1) {
                        GameCanvas.setPending(89, 69);
                    } else {
                        GameCanvas.queueEvent(69);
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
        boolean onGround = this.altitude == 0;
        byte primary = GameCanvas.keyStates[5];
        byte secondary = GameCanvas.keyStates[1];
        // A zero entry falls back to the alternate slot. Boost counts if either resolved slot
        // holds 1.
        byte primaryKey = primary == 0 ? GameCanvas.keyStates[11] : primary;
        boolean boostPressed = (secondary == 0 ? GameCanvas.keyStates[8] : secondary) == 1 || primaryKey == 1;
        // During a stage, or for scriptedDrive 1, held keys are consumed so they do not fire later.
        // Keys 5 and 11 survive while bonusStage is positive.
        if (GameCanvas.inStage || this.scriptedDrive == 1) {
            if (GameCanvas.bonusStage <= 0) {
                if (GameCanvas.isHeld(5)) {
                    GameCanvas.clearKeyState(5);
                }
                if (GameCanvas.isHeld(11)) {
                    GameCanvas.clearKeyState(11);
                }
            }
            if (GameCanvas.isHeld(3)) {
                GameCanvas.clearKeyState(3);
            }
            if (GameCanvas.isHeld(10)) {
                GameCanvas.clearKeyState(10);
            }
            if (GameCanvas.isHeld(4)) {
                GameCanvas.clearKeyState(4);
            }
            if (GameCanvas.isHeld(12)) {
                GameCanvas.clearKeyState(12);
            }
            if (GameCanvas.isHeld(1)) {
                GameCanvas.clearKeyState(1);
            }
            if (GameCanvas.isHeld(8)) {
                GameCanvas.clearKeyState(8);
            }
            if (GameCanvas.isHeld(2)) {
                GameCanvas.clearKeyState(2);
            }
            if (GameCanvas.isHeld(14)) {
                GameCanvas.clearKeyState(14);
            }
            boostPressed = false;
        }
        boolean rightSolid;
        if (!this.crashed && this.stopStep == 0) {
            this.hasInput = false;
            int accel = 0;
            short gripLoss = 0;
            if (this.hasPassed) {
                this.endDrift();
            }
            if (GameCanvas.isReleased(6) && GameCanvas.activeIndex < 0 && this.altitude == 0 && !GameCanvas.driftingLeft && !GameCanvas.driftingRight && GameCanvas.pauseEnabled && 1 != GameCanvas.bonusStage && 2 != GameCanvas.bonusStage) {
                if (!GameCanvas.isMenuOpen && GameCanvas.missionMode == 11) {
                    GameCanvas.isMenuOpen = true;
                }
                GameCanvas.pausedFlag = true;
                GameCanvas.cameraLocked = true;
            }
            // Reversing swaps the keys. The autoSteerDirection clause is joined by || after the
            // whole key chain, so with activeIndex 2 or 3 it steers even while airborne or paused.
            if (((this.isSteerLeftRequested() || GameCanvas.isHeld(7)) && this.speed >= 0 || (this.isSteerRightRequested() || GameCanvas.isHeld(9)) && this.speed < 0) && this.altitude == 0 && GameCanvas.activeIndex < 0
                    && !GameCanvas.pausedFlag || GameCanvas.autoSteerDirection == -1 && (GameCanvas.activeIndex == 2 || GameCanvas.activeIndex == 3)) {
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
                    this.steerInput += GameCanvas.frameScale;

                    // In states 2 and 3 input accumulates twice as fast.
                    if (GameCanvas.activeIndex == 2 || GameCanvas.activeIndex == 3) {
                        this.steerInput += GameCanvas.frameScale;
                    }

                    this.hasInput = true;
                }
            }

            if (((this.isSteerRightRequested() || GameCanvas.isHeld(9)) && this.speed >= 0 || (this.isSteerLeftRequested() || GameCanvas.isHeld(7)) && this.speed < 0) && this.altitude == 0 && GameCanvas.activeIndex < 0
                    && !GameCanvas.pausedFlag || GameCanvas.autoSteerDirection == 1 && (GameCanvas.activeIndex == 2 || GameCanvas.activeIndex == 3)) {
                if (this.steerState == 1 && this.steerDirection == 1 && this.steerVelocity < 20 && this.steerVelocity > 0) {
                    this.steerInput = 0;
                } else {
                    if (this.steerDirection != -1) {
                        this.steerInput = 0;
                    }
                    this.steerDirection = -1;
                    this.steerInput += GameCanvas.frameScale;

                    if (GameCanvas.activeIndex == 2 || GameCanvas.activeIndex == 3) {
                        this.steerInput += GameCanvas.frameScale;
                    }

                    this.hasInput = true;
                }
            }
            // While drifting off the segment, keep steering toward the drift side
            if (!this.hasInput && this.altitude == 0 && (this.localX < 0 || this.localX >= GameCanvas.segmentTileCounts[this.segmentId]) && (GameCanvas.driftingLeft || GameCanvas.driftingRight)) {
                // With no input while outside the row, steering keeps toward the lane-change side.
                // driftingLeft picks one side and driftingRight the other, swapped when reversing. Input
                // grows at double the normal rate.
                if (GameCanvas.driftingLeft && this.speed >= 0 || GameCanvas.driftingRight && this.speed < 0) {
                    if (this.steerDirection != 1) {
                        this.steerInput = 0;
                    }
                    this.steerDirection = 1;
                } else if (GameCanvas.driftingRight && this.speed >= 0 || GameCanvas.driftingLeft && this.speed < 0) {
                    if (this.steerDirection != -1) {
                        this.steerInput = 0;
                    }
                    this.steerDirection = -1;
                }
                this.steerInput += GameCanvas.frameScale << 1;
                this.hasInput = true;
            }
            // The held input picks the response. None resets steerState. At or above
            // carSpecs[24] it is the strong turn (state 3), and anything between is state 2.
            int input = GameCanvas.fixedToInt(this.steerInput);
            if (input == 0) {
                this.steerState = 0;
            } else if (input >= this.carSpecs[24]) {
                accel = this.carSpecs[16] / 10;
                gripLoss = this.carSpecs[21];
                this.steerState = 3;
            } else {
                int baseAccel = this.carSpecs[15] / 60;
                gripLoss = this.carSpecs[20];
                // Within 8 of either end of the row, the medium turn gets 5/7 of its acceleration:
                // baseAccel 70 becomes 50.
                accel = this.localX >= -8 && this.localX < GameCanvas.segmentTileCounts[this.segmentId] + 8 ? baseAccel * 5 / 7 : baseAccel;
                this.steerState = 2;
            }
            // accel + (accel << 2) is five times accel.
            int accelStep = GameCanvas.activeIndex > 0 ? accel + (accel << 2) : accel;
            // Grip falls linearly with the share of top speed: 100 at a standstill and gripLoss at
            // top speed. The last gearTopSpeeds entry serves as top speed and must not be zero.
            // With gripLoss 40 at half of top speed: 100 - 60% of 50 = 70.
            this.grip = 100 - GameCanvas.fixedToInt(GameCanvas.toFixed(100 - gripLoss) / 100 * GameCanvas.fixedToInt(GameCanvas.toFixed(100) / GameCanvas.fixedAbs(this.gearTopSpeeds[this.gearTopSpeeds.length - 1]) * GameCanvas.fixedAbs(this.speed)));
            this.steerVelocity += GameCanvas.fixedToInt(accelStep * GameCanvas.frameScale / 100 * this.grip) * this.steerDirection;
            short maxSteer = this.carSpecs[18];
            // Steering speed may reach 1.5 times carSpecs[18]: a value of 40 allows ±60.
            int steerLimit = maxSteer + (maxSteer >> 1);
            if (this.steerVelocity > steerLimit) {
                this.steerVelocity = steerLimit;
            } else if (this.steerVelocity < -steerLimit) {
                this.steerVelocity = -steerLimit;
            }
            this.bodyHeading += GameCanvas.fixedToInt(this.steerVelocity * GameCanvas.frameScale / 100 * this.grip);
            this.distanceB += GameCanvas.fixedToInt(this.steerVelocity * GameCanvas.frameScale / 100 * this.grip);
            // +3 rather than -1 keeps the side index in 0..3, since Java's % keeps the sign of a
            // negative left operand. compassDir 0 gives left side 3 and right side 1.
            int leftSide = (this.compassDir + 3) % 4;
            int rightSide = (this.compassDir + 1) % 4;
            boolean offRoad;
            // offRoad is false only when moving forward and one of two holds. Either activeIndex
            // >= 0, or the car is at least 9 past the row end, a neighbour exists on the side
            // steerSide selects (right when negative, left otherwise, with 255 meaning none)
            // and isFocused is off. Everywhere else both sides are clamped. steerSide is the
            // side steered to: steerDirection, 1 left, -1 right.
            this.steerSide = this.steerDirection;
            if ((this.localX >= GameCanvas.segmentTileCounts[this.segmentId] + 9 && (this.steerSide < 0 || GameCanvas.circuitNeighbors[GameCanvas.playerNodeAhead][leftSide] != 255)
                    && (this.steerSide >= 0 || GameCanvas.circuitNeighbors[GameCanvas.playerNodeAhead][rightSide] != 255) && !GameCanvas.isFocused || GameCanvas.activeIndex >= 0) && this.speed >= 0) {
                offRoad = false;
            } else {
                offRoad = true;
            }
            bothEdgesClosed = offRoad;
            if (offRoad) {
                leftBlocked = true;
                rightBlocked = true;
                rightSolid = false;
            } else if (GameCanvas.activeIndex < 0) {
                if (GameCanvas.isExitBlocked(GameCanvas.playerNodeAhead, leftSide)) {
                    leftBlocked = true;
                }
                if (GameCanvas.isExitBlocked(GameCanvas.playerNodeAhead, rightSide)) {
                    rightBlocked = true;
                }
                leftSolid = GameCanvas.isEdgeSolid(GameCanvas.playerNodeAhead, leftSide);
                rightSolid = GameCanvas.isEdgeSolid(GameCanvas.playerNodeAhead, rightSide);
            } else {
                rightSolid = false;
            }
            if ((bothEdgesClosed || rightBlocked || leftBlocked) && GameCanvas.uTurnStep < 0) {
                // Allowed offset from roadAxisAngle is 95 near the row and 170 further out (70 and 110
                // in modes 3 and up). The same limit applies to bodyHeading, distanceB and
                // travelHeading so none of them passes a blocked edge.
                int limit = (this.localX >= -7 && this.localX < GameCanvas.segmentTileCounts[this.segmentId] + 7) ? ((this.moveMode >= 3) ? 70 : 95) : ((this.moveMode >= 3) ? 110 : 170);
                if (this.bodyHeading - GameCanvas.roadAxisAngle > limit && leftBlocked) {
                    this.bodyHeading = GameCanvas.roadAxisAngle + limit;
                } else if (this.bodyHeading - GameCanvas.roadAxisAngle < -limit && rightBlocked) {
                    this.bodyHeading = -limit + GameCanvas.roadAxisAngle;
                }
                if (this.distanceB - GameCanvas.roadAxisAngle > limit && leftBlocked) {
                    this.distanceB = GameCanvas.roadAxisAngle + limit;
                } else if (this.distanceB - GameCanvas.roadAxisAngle < -limit && rightBlocked) {
                    this.distanceB = -limit + GameCanvas.roadAxisAngle;
                }
                if (this.travelHeading - GameCanvas.roadAxisAngle > limit && leftBlocked) {
                    this.travelHeading = limit + GameCanvas.roadAxisAngle;
                } else if (this.travelHeading - GameCanvas.roadAxisAngle < -limit && rightBlocked) {
                    this.travelHeading = -limit + GameCanvas.roadAxisAngle;
                }
            }
            // Without input, steering velocity decays by carSpecs[17] scaled by frameScale
            // each frame. Anything within one step of zero snaps to rest, so it cannot swing
            // around zero.
            if (!this.hasInput) {
                int decel = GameCanvas.fixedToInt(this.carSpecs[17] * GameCanvas.frameScale);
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
            if (GameCanvas.activeIndex < 0) {
                // travelHeading trails bodyHeading by at most follow per frame. Every frame it
                // still has to chase costs speed, so sustained hard steering slows the car. Within
                // one step it snaps.
                int gap = this.travelHeading - this.bodyHeading;
                int follow = GameCanvas.fixedToInt(this.carSpecs[26] * GameCanvas.frameScale / 100 * this.grip);

                if (gap >= follow) {
                    this.travelHeading -= follow;
                    this.speed -= GameCanvas.fixedToInt(this.carSpecs[25] * GameCanvas.frameScale);
                }
                if (gap <= -follow) {
                    this.travelHeading += follow;
                    this.speed -= GameCanvas.fixedToInt(this.carSpecs[25] * GameCanvas.frameScale);
                }
                if (gap > -follow && gap < follow) {
                    this.travelHeading = this.bodyHeading;
                }
            }
            // Within the row, a drift needs more than 12 held frames; outside it more than 3
            // are enough. Keys 7 and 9 start one at once.
            int holdThreshold = 3;
            if (this.localX >= 0 && this.localX < GameCanvas.segmentTileCounts[this.segmentId]) {
                holdThreshold = 12;
            }

            if (this.hasPassed && (GameCanvas.driftingLeft || GameCanvas.driftingRight)) {
                this.endDrift();
            } else if (GameCanvas.activeIndex < 0 && !GameCanvas.pausedFlag) {
                // A left drift starts only when a sharp left bend or a left step is possible and none
                // is running. If one is running and neither move is possible any more, it is
                // cancelled and the car recentred on roadAxisAngle.
                if (!this.hasSharpLeftBend() && !this.canStepLeft() || GameCanvas.driftingLeft) {
                    if (!this.hasSharpLeftBend() && !this.canStepLeft() && GameCanvas.driftingLeft) {
                        this.endDrift();
                        this.bodyHeading = GameCanvas.roadAxisAngle;
                        this.travelHeading = GameCanvas.roadAxisAngle;
                        this.steerInput = 0;
                    }
                } else if (GameCanvas.isHeld(7) || leftHoldFrames > holdThreshold) {
                    this.steerState = 3;
                    GameCanvas.driftingLeft = true;
                    GameCanvas.lastDriftFill = GameCanvas.playTimeMs;
                    SoundEffects.playEffect(18, 1, 1);
                }

                if (!this.hasSharpRightBend() && !this.canStepRight() || GameCanvas.driftingRight) {
                    if (!this.hasSharpRightBend() && !this.canStepRight() && GameCanvas.driftingRight) {
                        this.endDrift();
                        this.bodyHeading = GameCanvas.roadAxisAngle;
                        this.travelHeading = GameCanvas.roadAxisAngle;
                        this.steerInput = 0;
                    }
                } else if (GameCanvas.isHeld(9) || rightHoldFrames > holdThreshold) {
                    this.steerState = 3;
                    GameCanvas.driftingRight = true;
                    GameCanvas.lastDriftFill = GameCanvas.playTimeMs;
                    SoundEffects.playEffect(18, 1, 1);
                }
            }

            if (GameCanvas.driftingLeft || GameCanvas.driftingRight) {
                // -999 marks leanTarget as unset. It is seeded from leanFrame, then moves one step
                // per frame toward -4 for driftingLeft or 4 for driftingRight.
                if (leanTarget == -999) {
                    leanTarget = this.leanFrame;
                }
                int leanGoal = (GameCanvas.driftingLeft ? -1 : 1) << 2;
                if (leanTarget < leanGoal) {
                    leanTarget++;
                }
                if (leanTarget > leanGoal) {
                    leanTarget--;
                }
                if (!this.canStepLeft() && !this.canStepRight()) {
                    // With no step possible on either side, bodyHeading and travelHeading are
                    // pinned 32 from roadAxisAngle toward the change side, plus this frame's steering
                    // movement.
                    int push = (GameCanvas.driftingLeft ? 1 : -1) << 5;
                    this.bodyHeading = GameCanvas.roadAxisAngle + GameCanvas.fixedToInt(this.steerVelocity * GameCanvas.frameScale / 100 * this.grip) + push;
                    this.travelHeading = push + (GameCanvas.roadAxisAngle + GameCanvas.fixedToInt(this.steerVelocity * GameCanvas.frameScale / 100 * this.grip));
                }
            }
            // The brake branch runs only while key 2 or 14 is held, brakeAllowed is on, the game is not
            // paused and activeIndex < 0. Otherwise the boost keys are checked.
            if (!GameCanvas.isHeld(2) && !GameCanvas.isHeld(14) || GameCanvas.activeIndex >= 0 || GameCanvas.pausedFlag || !GameCanvas.brakeAllowed) {
                if (boostPressed && this.currentGear != 0 && GameCanvas.activeIndex < 0 && GameCanvas.nitroAllowed) {
                    // Boost escalation, each step needing nitroMeter > 0: mode 3 becomes 4,
                    // modes 4 and 5 become 5, and anything else becomes 3 once nitroTimeLeft has run out.
                    // Gear 0 never boosts.
                    if (this.moveMode != 4 && this.moveMode != 5 || GameCanvas.nitroMeter <= 0) {
                        if (this.moveMode == 3 && GameCanvas.nitroMeter > 0) {
                            this.startNitro(4);
                            GameCanvas.addScore(2, 1);
                        } else if (this.nitroTimeLeft <= 0 && GameCanvas.nitroMeter > 0) {
                            this.startNitro(3);
                            GameCanvas.addScore(1, 1);
                        }
                    } else {
                        this.startNitro(5);
                        GameCanvas.addScore(3, 1);
                    }
                } else if (this.nitroTimeLeft <= 0) {
                    this.moveMode = 2;
                }
            } else {
                // Braking
                if (this.moveMode != 1 && this.moveMode != 0) {
                    // Braking out of a driving mode opens the brakeWindowLeft window. Leaving mode 3 or
                    // above also drops the remaining nitroTimeLeft and sets bit 0x4000 in comboCount.
                    brakeWindowLeft = GameConstants.brakeWindow;
                    if (this.moveMode > 2) {
                        this.nitroTimeLeft = 0;
                        GameCanvas.comboCount |= 0x4000;
                    }
                    if (GameCanvas.player.stopStep == 0) {
                        SoundEffects.playEffect(14, 1, 1);
                    }
                    this.moveMode = 1;
                    this.targetSpeed = 0;
                    GameCanvas.cursorX4 = Timing.turnDelay;
                }
                int exitLimit = GameCanvas.segmentTileCounts[this.segmentId] + 10 - 1;
                boolean[] edges = blockedEdges;
                for (int i = 0; i < 4; i++) {
                    edges[i] = false;
                    if (GameCanvas.isExitBlocked(GameCanvas.playerNodeAhead, i)) {
                        edges[i] = true;
                    }
                }
                // Counts the sides that have a neighbour and are not blocked; one or none means a
                // dead end.
                int side = 0;
                int openSides = 0;
                do {
                    if (GameCanvas.circuitNeighbors[GameCanvas.playerNodeAhead][side] != 255 && !edges[side]) {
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
        // nitroTimeLeft is a countdown in dT units; on expiry the car returns to mode 2.
        if (this.nitroTimeLeft > 0) {
            this.nitroTimeLeft -= dT;
            if (this.nitroTimeLeft <= 0) {
                this.nitroTimeLeft = 0;
                this.moveMode = 2;
                GameCanvas.cursorX4 = Timing.turnDelay;
            }
        }
        updatePenalty(dT);
        // Shift gears up or down according to speed
        while (this.currentGear < this.gearTopSpeeds.length - 1 && this.speed > this.gearTopSpeeds[this.currentGear] - (this.currentGear == 0 ? GameCanvas.toFixed(1)
                : (this.gearTopSpeeds[this.currentGear] - (this.currentGear == 1 ? this.gearTopSpeeds[this.currentGear - 1] : this.gearTopSpeeds[this.currentGear - 1] - (this.gearTopSpeeds[this.currentGear - 1] - this.gearTopSpeeds[this.currentGear - 2]) / 2)) * 10 / 100)) {
            // Upshift while speed passes the current gear's top (gearTopSpeeds[g]) minus 10% of
            // that gear's band. The band is toFixed(1) for gear 0, f[1]-f[0] for gear 1, and above
            // that f[g] minus the midpoint between f[g-2] and f[g-1]. With f = {100, 200, 300},
            // gear 1 shifts up above 190 and gear 2 (band 300-150 = 150) above 285. The last index
            // is never passed.
            this.currentGear++;
        }
        // Downshift uses 43% of the lower gear's band, leaving a gap against the 10% upshift so
        // the gear does not flip every frame. With f = {100, 200, 300} in gear 2, the drop to gear
        // 1 comes below 200-43 = 157, while climbing back needs more than 190. The loop stops at
        // index 1, so this never selects gear 0.
        while (this.currentGear > 1 && this.speed < this.gearTopSpeeds[this.currentGear - 1] - (this.currentGear - 1 == 0 ? GameCanvas.toFixed(1)
                : (this.gearTopSpeeds[this.currentGear - 1] - (this.currentGear - 1 == 1 ? this.gearTopSpeeds[this.currentGear - 1 - 1] : this.gearTopSpeeds[this.currentGear - 1 - 1] - (this.gearTopSpeeds[this.currentGear - 1 - 1] - this.gearTopSpeeds[this.currentGear - 1 - 2]) / 2))
                * 43 / 100)) {
            this.currentGear--;
        }
        if (!onGround) {
            this.targetSpeed = this.speed;
        } else if (this.moveMode >= 2) {
            this.targetSpeed = this.gearTopSpeeds[this.currentGear];
            // On rows with a positive segmentTileStarts value the target is capped at the fifth gear
            // entry, so gearTopSpeeds needs at least five entries.
            if (this.localX >= 0 && this.localX < GameCanvas.segmentTileCounts[this.segmentId] && GameCanvas.tileSlopes[GameCanvas.segmentTileStarts[this.segmentId] + this.localX] > 0 && this.targetSpeed > this.gearTopSpeeds[4]) {
                this.targetSpeed = this.gearTopSpeeds[4];
            }

            if (this.driftActive || this.localX >= 0 && this.localX < GameCanvas.segmentTileCounts[this.segmentId] && GameCanvas.tileSlopes[GameCanvas.segmentTileStarts[this.segmentId] + this.localX] < 0) {
                // Adding mediumNitroSpeed minus top speed shifts the target by their difference, so only
                // in top gear does it equal mediumNitroSpeed exactly. Modes 3, 4 and 5 do the same with
                // smallNitroSpeed, mediumNitroSpeed and largeNitroSpeed.
                this.targetSpeed = this.targetSpeed + this.mediumNitroSpeed - this.gearTopSpeeds[this.gearTopSpeeds.length - 1];
            }

            if (this.moveMode == 3) {
                this.targetSpeed = this.targetSpeed + this.smallNitroSpeed - this.gearTopSpeeds[this.gearTopSpeeds.length - 1];
            }

            if (this.moveMode == 4) {
                this.targetSpeed = this.targetSpeed + this.mediumNitroSpeed - this.gearTopSpeeds[this.gearTopSpeeds.length - 1];
            }

            if (this.moveMode == 5) {
                this.targetSpeed = this.targetSpeed + this.largeNitroSpeed - this.gearTopSpeeds[this.gearTopSpeeds.length - 1];
            }
        } else if (this.moveMode == 1) {
            this.targetSpeed = 0;
        } else {
            this.targetSpeed = this.reverseSpeed;
        }

        // Within the last three positions before rowHeight+10, above the 90 threshold, a lane
        // change into an existing corner forces the target to the 110 threshold.
        if (!this.crashed && this.stopStep == 0 && this.localX > GameCanvas.segmentTileCounts[this.segmentId] + 10 - 4 && this.localX < GameCanvas.segmentTileCounts[this.segmentId] + 10
                && ((this.isSteerLeftRequested() && this.speed >= 0 || this.isSteerRightRequested() && this.speed < 0) && GameCanvas.getLeftSegment(GameCanvas.player.nextNode, GameCanvas.player.compassDir) != 255
                || (this.isSteerRightRequested() && this.speed >= 0 || this.isSteerLeftRequested() && this.speed < 0) && GameCanvas.getRightSegment(GameCanvas.player.nextNode, GameCanvas.player.compassDir) != 255)
                && this.moveMode != 0 && this.moveMode != 1 && (GameCanvas.driftingLeft || GameCanvas.driftingRight) && this.speed > GameCanvas.toFixed(90) * 10 / 36) {
            this.targetSpeed = GameCanvas.toFixed(110) * 10 / 36;
        }

        if (this.moveMode > 1 && this.speed == 0) {
            brakeWindowLeft = GameConstants.brakeWindow;
        }

        // brakeWindowLeft ends early once the car is braking or idle below the 50 threshold.
        if (brakeWindowLeft > 0) {
            brakeWindowLeft -= dT;
            if (this.moveMode < 2 && this.speed < GameCanvas.toFixed(50) * 10 / 36) {
                brakeWindowLeft = 0;
            }
        }

        updatePhysics(dT);

        // Lean limits grow with speed through speedStep = speed / Timing.leanSpeedStep. At speedStep
        // 0 lean runs between 2 and 12, at speedStep 3 between 5 and 15. Steering against the
        // current lean moves 4 per frame instead of 3.
        int leanStep = 3;
        int speedStep = this.speed / Timing.leanSpeedStep;
        leanMin = speedStep + 2;
        leanMid = speedStep + 6;
        leanHigh = speedStep + 8;
        leanMax = speedStep + 12;

        if (GameCanvas.activeIndex < 0 && !GameCanvas.pausedFlag) {
            if (lean > 0) {
                if (this.isSteerRightRequested()) {
                    leanStep = 4;
                }
            } else if (lean < 0 && this.isSteerLeftRequested()) {
                leanStep = 4;
            }
            if (this.isSteerLeftRequested()) {
                rightHoldFrames = 0;
                leftHoldFrames++;

                // Holding left raises lean to leanMax, and if the row slope there is below 3 the
                // lean locks. After that, further holding eases it back to leanMin. Releasing both
                // keys unlocks it and decays lean by 3 per frame. The index is range-checked
                // before tileCurves is read.
                if (!leanLocked) {
                    if ((lean = leanStep + lean) > leanMax) {
                        lean = leanMax;
                        if (GameCanvas.segmentTileStarts[this.segmentId] + this.localX >= 0 && GameCanvas.segmentTileStarts[this.segmentId] + this.localX < GameCanvas.tileCurves.length && GameCanvas.tileCurves[GameCanvas.segmentTileStarts[this.segmentId] + this.localX] < 3) {
                            leanLocked = true;
                        }
                    }
                } else if ((lean -= leanStep) < leanMin) {
                    lean = leanMin;
                }
            } else if (this.isSteerRightRequested()) {
                leftHoldFrames = 0;
                rightHoldFrames++;

                if (!leanLocked) {
                    if ((lean -= leanStep) < -leanMax) {
                        lean = -leanMax;
                        if (GameCanvas.segmentTileStarts[this.segmentId] + this.localX >= 0 && GameCanvas.segmentTileStarts[this.segmentId] + this.localX < GameCanvas.tileCurves.length && GameCanvas.tileCurves[GameCanvas.segmentTileStarts[this.segmentId] + this.localX] > -3) {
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

        boolean grounded = this.altitude == 0;

        if (this.speed > 0 && grounded) {
            if (this.edgeOverlap == 2) {
                this.queueAction(9, GameConstants.scrapeEffectTime, 10);
            } else if (this.edgeOverlap == 1) {
                this.queueAction(this.collisionSide == 1 ? 7 : 8, GameConstants.scrapeEffectTime, 10);
            }
            // lastTopSpeedFill is stamped only on the frame speed first equals top speed exactly, not on
            // every frame spent there.
            boolean wasMirrored = GameCanvas.atTopSpeed;

            if (this.speed == this.gearTopSpeeds[this.gearTopSpeeds.length - 1]) {
                GameCanvas.atTopSpeed = true;
            } else {
                GameCanvas.atTopSpeed = false;
            }

            if (!wasMirrored && GameCanvas.atTopSpeed) {
                GameCanvas.lastTopSpeedFill = GameCanvas.playTimeMs;
            }
        }
        if (this.justLanded) {
            // Landing strength is toFixed(peakAltitude) / 300, capped at 4096 before scaling by 6.
            int impact = GameCanvas.toFixed(this.peakAltitude) / 300;
            GameCanvas.startShake(500, 1, 1, GameCanvas.fixedToInt((impact > 4096 ? 4096 : impact) * 6));
            SoundEffects.playEffect(24, 1, 1);
            this.queueAction(6, GameConstants.landingEffectTime, 8);
        }
        // += keeps any overshoot below zero, so the next interval is shortened by it. The interval
        // depends on |leanFrame|: 0, 1, or more.
        if (this.speed > 0 && (jitterTimer -= dT) <= 0) {
            jitterY = GameCanvas.randomRange(-1, 2);

            if (this.leanFrame == 0) {
                jitterTimer += GameConstants.animStraight;
            } else if (GameCanvas.fixedAbs(this.leanFrame) == 1) {
                jitterTimer += GameConstants.animSoft;
            } else {
                jitterTimer += GameConstants.animHard;
            }
        }
        if (grounded && this.previousLeanFrame == 0) {
            resetBuffers();
        }
        if (grounded) {
            // The engine runs boosted while turning or during the first brakeSmokeTime of a fresh
            // brakeWindowLeft window.
            updateSmokePuffs(dT, GameConstants.smokeLife, this.leanFrame != 0 || brakeWindowLeft > GameConstants.brakeWindow - GameConstants.brakeSmokeTime);
        } else {
            resetBuffers();
        }
        emitDamageSmoke(dT);
        if (GameCanvas.activeIndex < 0) {
            if (GameCanvas.isEnded) {
                // This is the same 2048-per-row position as the distance code; lockedPosition -1
                // means not locked.
                GameCanvas.jumpDistance = GameCanvas.lockedPosition != -1 ? GameCanvas.lockedPosition - GameCanvas.jumpStartPos : (GameCanvas.player.localX << 11) + GameCanvas.player.subTilePos - GameCanvas.jumpStartPos;

                if (GameCanvas.expectedJumpDistance < GameCanvas.jumpDistance * 3) {
                    GameCanvas.clearPopups();
                    GameCanvas.cameraFollow = true;
                    GameCanvas.cameraLocked = true;
                    GameCanvas.cameraLift = 0;
                    GameCanvas.cornerFlag = true;
                    GameCanvas.bonusPoints = Timing.brakeDelay;
                }
            }
            if (GameCanvas.cameraLocked || GameCanvas.showJump && GameCanvas.jumpTextLeft == 0) {
                GameCanvas.jumpDistance = GameCanvas.lockedPosition != -1 ? GameCanvas.lockedPosition - GameCanvas.jumpStartPos : (GameCanvas.player.localX << 11) + GameCanvas.player.subTilePos - GameCanvas.jumpStartPos;
            }
            if (GameCanvas.cameraLocked) {
                GameCanvas.isEnded = false;
                if (this.justLanded) {
                    GameCanvas.cameraFollow = false;
                    GameCanvas.cameraLocked = false;
                    GameCanvas.bonusPoints = 0;
                    GameCanvas.cornerFlag = false;
                } else if (GameCanvas.cameraLift < 30) {
                    GameCanvas.cameraLift += 6;
                }
            } else if (GameCanvas.cameraLift > 0) {
                // cameraLift moves in steps of 6 and stops rising at 30. From 30 it goes down 24,
                // 18, 12, 6, 0, then once to -1 with firstFrame set. -1 is the resting value both
                // stop sequences wait for before leaving state 5.
                GameCanvas.cameraLift -= 6;
            } else if (GameCanvas.cameraLift == 0) {
                GameCanvas.cameraLift--;
                GameCanvas.firstFrame = true;
            }
            if (this.justLanded && GameCanvas.expectedJumpDistance != 0) {
                if (GameCanvas.jumpDistance > 0) {
                    // Ten display units per row, as in the distance code: 4096 gives 20. The
                    // spawnX update below divides instead of shifting, which rounds negative
                    // values toward zero.
                    GameCanvas.addScore(0, GameCanvas.lastJumpLength = GameCanvas.jumpDistance * 10 >> 11);
                    if (GameCanvas.isEnabled) {
                        GameCanvas.longCounter += GameCanvas.cameraY3;
                        GameCanvas.isEnabled = false;
                    }
                    if (GameCanvas.missionMode == 6) {
                        GameCanvas.resultDecided = true;
                        GameCanvas.missionFailed = Actor.checkFinish();
                        GameCanvas.lastJumpLength = 0;
                    }
                    if (GameCanvas.missionMode == 20 && GameCanvas.rampJumps >= GameCanvas.missionTargets[GameCanvas.levelIndex]) {
                        GameCanvas.resultDecided = true;
                        GameCanvas.missionFailed = false;
                    }
                }
                GameCanvas.spawnX += GameCanvas.fixedAbs(GameCanvas.jumpDistance * 10 / 2048);

                if (GameCanvas.expectedJumpDistance > 5000) {
                    GameCanvas.jumpTextLeft = Timing.longJumpTextTime;
                } else {
                    GameCanvas.jumpTextLeft = Timing.shortJumpTextTime;
                }
                GameCanvas.expectedJumpDistance = 0;
            }
            // jumpTextLeft counts down by frameDelta and clears showJump once negative. It stops at -1
            // rather than 0, which is the jump in the air.
            if (GameCanvas.showJump && GameCanvas.jumpTextLeft != 0) {
                if (GameCanvas.jumpTextLeft < 0) {
                    GameCanvas.showJump = false;
                    GameCanvas.jumpTextLeft = 0;
                } else {
                    GameCanvas.jumpTextLeft = GameCanvas.jumpTextLeft > GameCanvas.frameDelta ? GameCanvas.jumpTextLeft - GameCanvas.frameDelta : -1;
                }
            }
        }
        // Collisions with the road edges
        if (bothEdgesClosed || leftBlocked || rightBlocked || GameCanvas.activeIndex >= 0) {
            // Crossing an edge this frame (prevPosY still inside) is damage type 11 or 10.
            // Resting against a solid edge is 2 or 1. Either way posY is put back inside by that
            // side's half extent, carSpecs[6 - leanFrame] or [leanFrame + 6], both valid indices.
            if (this.posY >= this.getRightEdge() && (rightBlocked || GameCanvas.activeIndex >= 0)) {
                if (this.prevPosY < this.getRightEdge()) {
                    this.takeDamage(11, this.speed, false);
                } else if (GameCanvas.activeIndex < 0 && rightSolid) {
                    this.takeDamage(2, this.speed, false);
                }
                this.posY = this.getRightEdge() - this.carSpecs[6 - this.leanFrame];
            } else if (this.posY <= this.getLeftEdge() && (leftBlocked || GameCanvas.activeIndex >= 0)) {
                if (this.prevPosY > this.getLeftEdge()) {
                    this.takeDamage(10, this.speed, false);
                } else if (GameCanvas.activeIndex < 0 && leftSolid) {
                    this.takeDamage(1, this.speed, false);
                }
                this.posY = this.getLeftEdge() + this.carSpecs[this.leanFrame + 6];
            }
        }

        int camDelta = this.bodyHeading - GameCanvas.cameraHeading;
        // The camera track closes on bodyHeading. camStep is one unit in the gap's direction plus a
        // frameScale-weighted share of gap / carSpecs[27], which must be non-zero. With a
        // gap of 0, camStep is 1 and the first branch adds nothing, so the track rests instead of
        // stepping past.
        int camStep = (camDelta >= 0 ? 1 : -1) + (camDelta / this.carSpecs[27] * GameCanvas.frameScale >> 12);

        if (camDelta > -camStep && camDelta < camStep) {
            // Inside the step range, the track moves by the frameScale fraction of the gap instead
            // of a whole step. The >> 12 treats frameScale as a share of 4096.
            GameCanvas.cameraHeading += GameCanvas.frameScale * camDelta >> 12;
            GameCanvas.loadStep += camDelta * GameCanvas.frameScale >> 12;
        } else {
            GameCanvas.cameraHeading += camStep;
            GameCanvas.loadStep = camStep + GameCanvas.loadStep;
        }

        if (!GameCanvas.isLoading) {
            // Faster cars trigger isLoading earlier: 4 before rowHeight+10 above the 90 threshold,
            // 3 before above 55, and 2 before at 55 or less. Only the exact position counts.
            if (this.localX == GameCanvas.segmentTileCounts[this.segmentId] + 10 - 4 && this.speed > GameCanvas.toFixed(90) * 10 / 36) {
                GameCanvas.isLoading = true;
            } else if (this.localX == GameCanvas.segmentTileCounts[this.segmentId] + 10 - 3 && this.speed > GameCanvas.toFixed(55) * 10 / 36) {
                GameCanvas.isLoading = true;
            } else if (this.localX == GameCanvas.segmentTileCounts[this.segmentId] + 10 - 2 && this.speed <= GameCanvas.toFixed(55) * 10 / 36) {
                GameCanvas.isLoading = true;
            }
        }
        updateSteering();
        if (!GameCanvas.isMenuOpen && GameCanvas.missionMode == 11) {
            GameCanvas.blinkOn2 = true;
        }
    }

    boolean view3d;
    int bonusB;
    int nitroCapacity;
    int y;
    int z;

    Actor() {
        this.paletteIndex = 0;
        this.laneSlot = 1;
    }

    public final void applyUpgrade(int slotIdx) {
        // A track index of 0 means no item, so the level is the index minus 1. Bonuses accumulate,
        // and calling this twice applies them twice.
        if (GameCanvas.upgradeLevels[slotIdx] > 0) {
            int lvl = GameCanvas.upgradeLevels[slotIdx] - 1;
            this.nitroCapacity += GameCanvas.toFixed(GameCanvas.upgradeTable[slotIdx][lvl][3]);
            this.bonusB += GameCanvas.upgradeTable[slotIdx][lvl][8];
            // Percent boost: a value of 20 turns 300 into 360. Integer division truncates.
            this.brakeDecel = ((GameCanvas.upgradeTable[slotIdx][lvl][6] + 100) * this.brakeDecel) / 100;
            this.carSpecs[14] = (short) (((GameCanvas.upgradeTable[slotIdx][lvl][4] + 100) * this.carSpecs[14]) / 100);
            this.carSpecs[15] = (short) (((GameCanvas.upgradeTable[slotIdx][lvl][4] + 100) * this.carSpecs[15]) / 100);
            this.carSpecs[16] = (short) (((GameCanvas.upgradeTable[slotIdx][lvl][4] + 100) * this.carSpecs[16]) / 100);
            for (int i = 0; i < this.gearAccelTimes.length; i++) {
                // Ranges shrink by the percent. A value of 25 turns 80 into 60.
                this.gearAccelTimes[i] = (this.gearAccelTimes[i] * (100 - GameCanvas.upgradeTable[slotIdx][lvl][5])) / 100;
            }
            this.gearTopSpeeds[this.gearTopSpeeds.length - 1] = ((GameCanvas.upgradeTable[slotIdx][lvl][7] + 100) * this.gearTopSpeeds[this.gearTopSpeeds.length - 1]) / 100;
            this.smallNitroSpeed = ((GameCanvas.upgradeTable[slotIdx][lvl][7] + 100) * this.smallNitroSpeed) / 100;
            this.mediumNitroSpeed = ((GameCanvas.upgradeTable[slotIdx][lvl][7] + 100) * this.mediumNitroSpeed) / 100;
        }
    }

    /**
     * The drift is measured against the lane offset. When the car is between lanes, one lane width
     * (2048) is taken off first.
     */
    final void advanceDrift(int numerator, int denominator) {
        int drift = this.prevSubTilePos;
        if (this.prevLocalX != this.localX) {
            drift -= 2048;
        }
        // The three distances shift together. With subTilePos 3000, drift 1000 and a ratio of 1/2,
        // each one grows by 1000.
        int adjust = ((this.subTilePos - drift) * numerator) / denominator;
        this.bodyHeading += adjust;
        this.distanceB += adjust;
        this.travelHeading += adjust;
    }

    final void moveAndCollide() {
        // leanFrame offsets the index from 6, so 6 + leanFrame and 6 - leanFrame must both stay inside
        // carSpecs.
        short topOffset = this.carSpecs[this.leanFrame + 6];
        short bottomOffset = this.carSpecs[6 - this.leanFrame];
        int carTop = this.posY - topOffset;
        int carBottom = this.posY + bottomOffset;
        int scanTile = this.prevLocalX;
        int targetLane = this.localX;
        // collide with the roadside sprites of the current segment
        if (this.mode == 0 && scanTile >= 0 && scanTile < GameCanvas.segmentTileCounts[this.segmentId]) {
            for (int j = 0; j < GameCanvas.backgroundSprites[this.segmentId][scanTile].length; j++) {
                short spriteID = GameCanvas.backgroundSprites[this.segmentId][scanTile][j];
                // The bounds are recomputed for every sprite because an earlier sprite in this
                // loop may already have pushed posY.
                short segTopOffset = this.carSpecs[this.leanFrame + 6];
                short segBottomOffset = this.carSpecs[6 - this.leanFrame];
                int segTop = this.posY - segTopOffset;
                int segBottom = this.posY + segBottomOffset;
                // A high nibble of 0x3000 marks a collidable entry. The low 11 bits index the
                // entry tables, and bit 0x800 mirrors it to the other side.
                if ((0xf000 & spriteID) == 12288) {
                    int trackId = spriteID & 0x7ff;
                    int trackFlip = spriteID & 0x800;
                    short[] pts = GameCanvas.kindSpans[trackId];
                    if (pts != null) {
                        // Bits 2-3 of the flag byte give the row shift of the left side, where
                        // mirrored entries stand, and bits 4-5 that of the right side.
                        int leftInset = (GameCanvas.tileEdgeFlags[GameCanvas.segmentTileStarts[this.segmentId] + scanTile] >> 2) & 3;
                        int rightInset = (GameCanvas.tileEdgeFlags[GameCanvas.segmentTileStarts[this.segmentId] + scanTile] >> 4) & 3;
                        int leftOffset = GameCanvas.halfWidth - (leftInset * GameCanvas.laneWidth);
                        int rightOffset = GameCanvas.halfWidth - (rightInset * GameCanvas.laneWidth);
                        int ptLen = pts.length;
                        // only the first entry of type 2 decides
                        boolean isFinishLine = false;
                        // Only the first entry of type 2 decides. When it has bit 0x2000 set, the
                        // points are used without the row offset.
                        for (int fi = 0; fi < GameCanvas.entryWeights[trackId]; fi++) {
                            if (GameCanvas.entryDataA[trackId][fi * 11] == 2) {
                                isFinishLine = (GameCanvas.entryDataA[trackId][(fi * 11) + 1] & 0x2000) != 0;
                                break;
                            }
                        }
                        for (int k = 0; k < ptLen; k += 2) {
                            int spanStart = pts[k];
                            int spanEnd = pts[k + 1];
                            if (!isFinishLine) {
                                if (trackFlip != 0) {
                                    spanStart += leftOffset;
                                    spanEnd += leftOffset;
                                } else {
                                    spanStart += rightOffset;
                                    spanEnd += rightOffset;
                                }
                            }
                            int edgeLow;
                            // A mirrored entry negates and swaps its two edges, so edgeLow stays
                            // the lower bound.
                            if (trackFlip != 0) {
                                edgeLow = -spanEnd;
                                spanEnd = -spanStart;
                            } else {
                                edgeLow = spanStart;
                            }
                            int top = spanEnd - segTop;
                            int bottom = segBottom - edgeLow;
                            // Both values positive means the car overlaps the sprite. A top
                            // overlap under 100 always snaps to the top side. Otherwise the car
                            // snaps to whichever side has the smaller overlap.
                            if (top > 0 && bottom > 0) {
                                if (top < 100) {
                                    this.posY = spanEnd + segTopOffset;
                                    this.savedPosY = this.posY;
                                    takeDamage(1, this.speed, false);
                                } else if (bottom >= 100 && top < bottom) {
                                    this.posY = spanEnd + segTopOffset;
                                    this.savedPosY = this.posY;
                                    takeDamage(1, this.speed, false);
                                } else {
                                    this.posY = edgeLow - segBottomOffset;
                                    this.savedPosY = this.posY;
                                    takeDamage(2, this.speed, false);
                                }
                            }
                        }
                    }
                }
            }
        }
        if (this.view3d) {
            // In the 3D view lanes are counted from the other end. With segmentTileCounts 50, lane 3
            // becomes 46.
            scanTile = GameCanvas.segmentTileCounts[this.segmentId] - scanTile - 1;
            targetLane = GameCanvas.segmentTileCounts[this.segmentId] - this.localX - 1;
        }
        // walk the map tiles from the current segment to the target one
        boolean shouldCheck = true;
        while (shouldCheck) {
            boolean wasLastMove;
            if (scanTile < targetLane) {
                scanTile++;
                wasLastMove = true;
            } else if (scanTile > targetLane) {
                scanTile--;
                wasLastMove = true;
            } else {
                wasLastMove = false;
            }
            if (scanTile == targetLane) {
                shouldCheck = false;
            }
            // mapTiles has 10 padding slots on each side, so valid lanes run from -10 to
            // segmentTileCounts + 9.
            if (scanTile < GameCanvas.segmentTileCounts[this.segmentId] + 10 && scanTile >= -10) {
                short tile = GameCanvas.mapTiles[this.segmentId][scanTile + 10];
                // Values 12288 and 14336 are id 0, plain and mirrored, and never collide.
                if ((0xf000 & tile) == 12288 && tile != 12288 && tile != 14336) {
                    int id = tile & 0x7ff;
                    short[] tileSpans = GameCanvas.kindSpans[id];
                    if (tileSpans != null) {
                        int mirrored = tile & 0x800;
                        int tileSpanLength = tileSpans.length;
                        short baseLateral = GameCanvas.objectLateralOffsets[this.segmentId][scanTile + 10];
                        short baseHeight = GameCanvas.objectElevations[this.segmentId][scanTile + 10];
                        for (int m = 0; m < tileSpanLength; m += 2) {
                            int px = tileSpans[m] + baseLateral;
                            int py = tileSpans[m + 1] + baseLateral;
                            int low;
                            if (mirrored == 0 && ((scanTile >= 0 && scanTile < GameCanvas.segmentTileCounts[this.segmentId]) || !this.view3d)) {
                                low = px;
                            } else {
                                low = -py;
                                py = -px;
                            }
                            if (py - carTop > 0 && carBottom - low > 0) {
                                boolean hitTile = false;
                                int entryOff = GameCanvas.kindHeights[id];
                                if (this.view3d) {
                                    // In the 3D view, bit 1 of the entry flags is tested instead
                                    // of bit 0. The damage below still uses the unshifted value.
                                    entryOff >>= 1;
                                }
                                if ((entryOff & 1) == 1 && this.speed > 0 && GameCanvas.activeIndex < 0 && wasLastMove) {
                                    // Multiplying by 10/36 divides by 3.6, so 140 becomes about
                                    // 38.9 in the same fixed units. Only mode 0 uses its own
                                    // speed.
                                    int eSpeed = (GameCanvas.toFixed(140) * 10) / 36;
                                    if (this.mode == 0) {
                                        eSpeed = this.speed;
                                    }
                                    int eDmg = GameCanvas.kindHeights[id] / 10;
                                    // Below the threshold, damage scales linearly with speed.
                                    // Modes other than 0 and 3 get a floor of 105 / 3.6. At or
                                    // above the threshold, damage is the full value, or 1.5 times
                                    // it for those modes.
                                    if (eSpeed < TimingConstants.speedThreshold) {
                                        if (this.mode != 0 && this.mode != 3 && eSpeed < ((GameCanvas.toFixed(105) * 10) / 36)) {
                                            this.verticalSpeed = GameCanvas.toFixed(((GameCanvas.toFixed(105) * 10) / 36) * eDmg / TimingConstants.speedThreshold);
                                        } else {
                                            this.verticalSpeed = GameCanvas.toFixed(eSpeed * eDmg / TimingConstants.speedThreshold);
                                        }
                                    } else if (this.mode != 0 && this.mode != 3) {
                                        this.verticalSpeed = (GameCanvas.toFixed(eDmg) * 3) / 2;
                                    } else {
                                        this.verticalSpeed = GameCanvas.toFixed(eDmg);
                                    }
                                    this.altitude = 1;
                                    if (this.mode == 0) {
                                        SoundEffects.playEffect(22, 1, 1);
                                        GameCanvas.expectedJumpDistance = GameCanvas.fixedMul(this.speed, this.verticalSpeed / 1100) / 20;
                                        if (GameCanvas.expectedJumpDistance > 5000) {
                                            GameCanvas.isBusy = true;
                                        }
                                        if (GameCanvas.expectedJumpDistance != 0) {
                                            GameCanvas.isEnabled = true;
                                        }
                                        GameCanvas.showJump = true;
                                        // Each lane is 2048 units wide, so lane 4 with subTilePos
                                        // 300 gives 8492.
                                        GameCanvas.jumpStartPos = (this.localX << 11) + this.subTilePos;
                                        GameCanvas.lockedPosition = -1;
                                        if (GameCanvas.missionMode == 20 && this.mode == 0) {
                                            GameCanvas.rampJumps++;
                                        }
                                    }
                                    hitTile = true;
                                } else if (GameCanvas.kindHeights[id] / 10 + baseHeight >= this.altitude && baseHeight <= this.altitude + this.carSpecs[13]) {
                                    // Each pair is the same id with and without the mirror bit.
                                    // Pickups are consumed by zeroing the tile, and only in mode
                                    // 0.
                                    if (tile == 12294 || tile == 14342) {
                                        if (this.mode == 0) {
                                            GameCanvas.nitroRewards |= 2;
                                            GameCanvas.mapTiles[this.segmentId][scanTile + 10] = 0;
                                            SoundEffects.playEffect(22, 1, 1);
                                            GameCanvas.queueHudMessage(121);
                                        }
                                    } else if (tile == 12295 || tile == 14343) {
                                        if (this.mode == 0) {
                                            GameCanvas.addScore(4, 1);
                                            GameCanvas.mapTiles[this.segmentId][scanTile + 10] = 0;
                                            SoundEffects.playEffect(22, 1, 1);
                                            GameCanvas.queueHudMessage(122);
                                        }
                                    } else if (tile == 12296 || tile == 14344) {
                                        if (this.mode == 0) {
                                            setHealth(100);
                                            GameCanvas.mapTiles[this.segmentId][scanTile + 10] = 0;
                                            SoundEffects.playEffect(22, 1, 1);
                                            GameCanvas.queueHudMessage(123);
                                        }
                                    } else if (tile == 12300 || tile == 14348) {
                                        if (this.mode == 0 && (wasLastMove || this.subTilePos <= 200)) {
                                            hitTile = true;
                                            SoundEffects.playEffect(17, 1, 1);
                                            takeDamage(9, this.speed, true);
                                        }
                                    } else if (tile != 12301 && tile != 14349) {
                                        if (wasLastMove) {
                                            hitTile = true;
                                            if (this.mode == 2) {
                                                takeDamage(0, this.speed, true);
                                            }
                                        }
                                    } else if (this.mode == 0) {
                                        GameCanvas.setTension(0);
                                        GameCanvas.mapTiles[this.segmentId][scanTile + 10] = 0;
                                        SoundEffects.playEffect(22, 1, 1);
                                        GameCanvas.queueHudMessage(124);
                                    }
                                }
                                if (hitTile) {
                                    // Kind 255 leaves the tile in place after a hit. Every other
                                    // kind is removed.
                                    if (GameCanvas.kindBreakAnims[id] != 255) {
                                        GameCanvas.mapTiles[this.segmentId][scanTile + 10] = 0;
                                        if (this.mode == 0) {
                                            breakSprite = 26;
                                            breakAnim = GameCanvas.kindBreakAnims[id];
                                            breakTimeLeft = TimingConstants.effectDuration;
                                            breakOffsetX = (((low + py) / 2) - this.posY) * GameCanvas.focalLength / 850;
                                            GameCanvas.nitroRewards |= 32;
                                            GameCanvas.activeFlag |= 8;
                                        }
                                    }
                                    if (this.mode == 0 && (GameCanvas.missionMode == 5 || GameCanvas.missionMode == 19)) {
                                        GameCanvas.smashCount++;
                                        GameCanvas.flashTimer = 2000;
                                        if (GameCanvas.missionMode == 19 && GameCanvas.smashCount > GameCanvas.missionTargets[GameCanvas.levelIndex]) {
                                            GameCanvas.missionFailed = true;
                                            GameCanvas.resultDecided = true;
                                        }
                                    }
                                }
                            } else if (GameCanvas.missionMode == 6 && this.mode == 0 && (tile == 12297 || tile == 14345)) {
                                int gateEntryOff = GameCanvas.kindHeights[id];
                                if (this.view3d) {
                                    gateEntryOff >>= 1;
                                }
                                if ((gateEntryOff & 1) == 1 && this.speed > 0 && GameCanvas.activeIndex < 0 && wasLastMove) {
                                    GameCanvas.resultDecided = true;
                                    GameCanvas.missionFailed = checkFinish();
                                    GameCanvas.jumpMeters = 0;
                                }
                            }
                        }
                    }
                }
            }
        }
        // For modes other than 0, posY is clamped to the road edges. The clamp uses the offsets
        // captured before the collision passes.
        if (this.mode != 0 && this.localX < GameCanvas.segmentTileCounts[this.segmentId] + 9) {
            if (this.posY > getRightEdge() - bottomOffset) {
                this.posY = getRightEdge() - bottomOffset;
                takeDamage(2, this.speed, false);
            } else if (this.posY < getLeftEdge() + topOffset) {
                this.posY = getLeftEdge() + topOffset;
                takeDamage(1, this.speed, false);
            }
        }
    }

    /**
     * Sums gearAccelTimes, each cut by percent per cent, over the tiers whose gearTopSpeeds lie below 100 /
     * 3.6. The tier that crosses this threshold adds a proportional share. gearTopSpeeds[0] must
     * lie below the threshold, and neighbouring entries must differ.
     */
    final int timeTo100Kmh(int percent) {
        int total = 0;
        int tier = 0;
        while (tier < this.gearTopSpeeds.length) {
            if (this.gearTopSpeeds[tier] < (GameCanvas.toFixed(100) * 10) / 36) {
                total += (this.gearAccelTimes[tier] * (100 - percent)) / 100;
                tier++;
                continue;
            }
            // interpolate inside the tier that crosses the threshold
            int scaled = ((this.gearAccelTimes[tier] * (100 - percent)) / 100) * ((GameCanvas.toFixed(100) * 10) / 36 - this.gearTopSpeeds[tier - 1]);
            total += scaled / (this.gearTopSpeeds[tier] - this.gearTopSpeeds[tier - 1]);
            break;
        }
        return GameCanvas.fixedToInt(total * 1000);
    }
}
