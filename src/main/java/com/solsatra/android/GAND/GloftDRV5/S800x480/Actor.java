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
    static Actor player;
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
    static int eventMask = 0;
    public static boolean anchorReached = false;
    static boolean soundOn = false;
    private static int[] SAT = new int[5];
    private static int[] SLO = new int[5];
    private static int[] MINV = new int[5];
    private static int[] MAXV = new int[5];
    private static int motionPointer = 0;
    private static int motionCount = 0;
    private static boolean[] N_A = new boolean[4];
    int lane;
    int lane2;
    int state2;
    int speedScale;
    int frameIndex;
    int animFrame;
    int acceleration;
    int accelAnim;
    boolean isDead;
    int cameraX;
    int cellCode;
    private int hitDamage;
    boolean active2;
    boolean blocked;
    boolean hasEffect;
    boolean facingLeft;
    private int comboLevel;
    private int bounceTimer;
    private int dodgeTimer;
    private int hurtTimer;
    private int cachedLane;
    private int resetB;
    int cameraMode;
    int moveMode;
    int speed;
    private int routeStepInit;
    private int idleTimer;
    private int patrolTimer;
    private int rollTimer;
    int phase;
    private int landTimer;
    int facing;
    boolean drawOverChase;
    boolean isBoss;
    int anchorX;
    int anchorY;
    private int resetDelay;
    private int variant;
    private int turnTimer;
    private int turnSpeed;
    public byte actionState;
    int localX;
    int screenX;
    int screenY;
    int posY;
    short[] segmentLengths;
    int flags;
    boolean isPaired;
    boolean isVisible;
    int direction;
    int figure;
    int spriteId;
    int distanceA;
    int ownerX;
    private int fallSpeed;
    private int driftTimer;
    private int driftSpeed;
    private int actionParam;
    private int pendingAction;
    private int actionProgress;
    private int actionDuration;
    private int pendingPriority;
    private int directionSign;
    private int scriptTime;
    private int slideTimer;
    private int faceDir;
    int mode2;
    int trackX;
    int trackY;
    private int boostTimer;
    private int boostLevel;
    private int jumpTimer;
    private int jumpHeight;
    int[] pathX;
    int[] pathY;
    private boolean pathDone;
    public int[] records;
    int fallVelocity;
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
    private boolean actionFlag;
    private boolean bonusDone;
    private boolean isHeld;
    int laneTarget;
    int bonus;
    int nitroCount;
    int nitroTimer;
    public int points;
    private boolean isSpecial;
    private boolean isSpinning;
    private boolean isFlipped;
    private boolean isCrashed;
    private boolean isRespawning;
    private boolean actionQueued;
    private int actionSpeed;
    int lane3;
    int worldX;
    int facing2;
    int direction2;
    int touchCount = 0;
    int touchTimer = 0;
    int touchFlash = 0;
    int blockTimer = 0;
    private int baseValue = GameValues.startValue;
    private int lastDirection = 0;
    private Actor targetUnit = null;
    private int targetAction = -1;
    int scaleFactor = 1;
    int displayScale = 1;
    boolean isActive = false;
    public boolean isEnabled = true;
    private int frameTimer = 0;
    private int effectTimer = 0;
    private int effectFrame = 0;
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
     * True only when faster than toFixedAngle(80), grounded, and the cell at localX exceeds 17.
     * The row bounds are tested before cellData is read, so an out-of-row localX never indexes a
     * neighbouring row.
     */
    private boolean hasDropAhead() {
        return this.speed > GameCanvas.toFixedAngle(80) && this.fallVelocity == 0 && this.localX >= 0
                && this.localX < GameCanvas.rowHeights[this.lane3]
                && GameCanvas.cellData[GameCanvas.rowOffsets[this.lane3] + this.localX] > 17;
    }

    /**
     * Mirror of hasDropAhead for cells below -17.
     */
    private boolean hasRiseAhead() {
        return this.speed > GameCanvas.toFixedAngle(80) && this.fallVelocity == 0 && this.localX >= 0
                && this.localX < GameCanvas.rowHeights[this.lane3]
                && GameCanvas.cellData[GameCanvas.rowOffsets[this.lane3] + this.localX] < (-17);
    }

    /**
     * Tests the player's direction2 against the facing one step back; adding 3 before the modulo
     * keeps the index in 0..3 (facing2 0 gives 3). localX must lie more than 6 past the row end.
     */
    private boolean canStepLeft() {
        return this.speed > GameCanvas.toFixedAngle(70) && this.fallVelocity == 0
                && !GameCanvas.isBlocked(GameCanvas.player.direction2, (GameCanvas.player.facing2 + 3) % 4)
                && this.localX > GameCanvas.rowHeights[this.lane3] + 10 - 4;
    }

    /**
     * Same as canStepLeft with the facing one step forward, wrapping 3 to 0.
     */
    private boolean canStepRight() {
        return this.speed > GameCanvas.toFixedAngle(70) && this.fallVelocity == 0
                && !GameCanvas.isBlocked(GameCanvas.player.direction2, (GameCanvas.player.facing2 + 1) % 4)
                && this.localX > GameCanvas.rowHeights[this.lane3] + 10 - 4;
    }

    /** Turns pending stage event bits into tension and clears them. */
    static void applyEventTension() {
        // Each bit adds its tension and is cleared at once, so a later call cannot count it again.
        // Bit 0x20 is left set here; only playStageEvents consumes it.
        if ((GameCanvas.lastStep & 2) != 0) {
            GameCanvas.addTension(25);
            GameCanvas.lastStep &= ~2;
        }
        if ((GameCanvas.lastStep & 4) != 0) {
            GameCanvas.addTension(35);
            GameCanvas.lastStep &= ~4;
        }
        if ((GameCanvas.lastStep & 8) != 0) {
            GameCanvas.addTension(10);
            GameCanvas.lastStep &= ~8;
        }
        if ((GameCanvas.lastStep & 0x10) != 0) {
            GameCanvas.addTension(50);
            GameCanvas.lastStep &= ~0x10;
        }
    }

    /** Returns the side (0 or 1) to move to for the obstacle on the given row, or -1 if none. */
    private int chooseTileAction(int lx) {
        // Mirroring lets both facings test the same tiles; lx 0 becomes rowHeights[lane3].
        if (this.facingLeft) {
            lx = GameCanvas.rowHeights[this.lane3] - lx;
        }
        final short mw1 = this.segmentLengths[this.facing + 6];
        final short mw2 = this.segmentLengths[6 - this.facing];
        // The actor spans posY minus one half-width to posY plus the other. facing picks the
        // segmentLengths entries, so facing+6 and 6-facing must stay inside the array.
        final int leftEdge = this.posY - mw1;
        final int rightEdge = this.posY + mw2;
        // mapTiles rows carry 10 padding cells before row position 0, hence the +10 index; lx -10
        // reads index 0.
        if (lx >= GameCanvas.rowHeights[this.lane3] + 10 || lx < -10) {
            return -1;
        }
        final int tile = GameCanvas.mapTiles[this.lane3][lx + 10];
        // Only tiles whose top four bits are 0x3000 count, minus the two exact values 0x3000 and
        // 0x3800. The low 11 bits index the span table and bit 0x800 marks a mirrored tile.
        if ((tile & 0xF000) != 12288 || tile == 12288 || tile == 14336) {
            return -1;
        }
        final int entry = tile & 0x7FF;
        final short[] spans = GameCanvas.entryDataB[entry];
        if (spans == null) {
            return -1;
        }
        final int mirrored = tile & 0x800;
        final int length = spans.length;
        final short base = GameCanvas.mapFlagsB[this.lane3][lx + 10];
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
            if (GameCanvas.fixedAbs(spanEnd - spanStart) > GameCanvas.tileSize * 5 / 2) {
                wide = true;
            } else if (GameCanvas.fixedAbs(spanEnd - spanStart) > GameCanvas.tileSize * 3 / 2) {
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
            if (overlapLeft > 0 && overlapRight > 0 && this.fallVelocity == 0) {
                int tileFlags = GameCanvas.offsetsImg[entry];
                // Facing left reads bit 1 instead of bit 0; a set bit ignores the obstacle while
                // speed is positive.
                if (this.facingLeft) {
                    tileFlags >>= 1;
                }
                if ((tileFlags & 0x1) == 0x1 && this.speed > 0) {
                    return -1;
                }
                return wide ? 1 : (narrow ? 0 : ((overlapLeft > overlapRight && this.facingLeft == GameCanvas.player.facingLeft) || (overlapLeft < overlapRight && this.facingLeft != GameCanvas.player.facingLeft) ? 0 : 1));
            }
        }
        return -1;
    }

    static void playStageEvents() {
        // Same bits as applyEventTension plus 0x20, but only in gameState2 17; in other states the
        // bits stay set.
        if (GameCanvas.gameState2 == 17) {
            if ((GameCanvas.lastStep & 2) != 0x0) {
                GameCanvas.addTension(25);
                GameCanvas.lastStep &= ~2;
            }
            if ((GameCanvas.lastStep & 4) != 0x0) {
                GameCanvas.addTension(35);
                GameCanvas.lastStep &= ~4;
            }
            if ((GameCanvas.lastStep & 8) != 0x0) {
                GameCanvas.addTension(10);
                GameCanvas.lastStep &= ~8;
            }
            if ((GameCanvas.lastStep & 16) != 0x0) {
                GameCanvas.addTension(50);
                GameCanvas.lastStep &= ~16;
            }
            if ((GameCanvas.lastStep & 32) != 0x0) {
                GameCanvas.addTension(25);
                GameCanvas.lastStep &= ~32;
            }
        }
    }

    /**
     * Keeps the segmentLengths[6] half-width inside the row edges. If the edges are too close, px
     * below minX still yields minX and anything else yields maxX.
     */
    private int clampWithinBounds(final int px) {
        int x = 0;
        final short mw = this.segmentLengths[6];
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

    private void takeDamage(int damageType, final int dmg, boolean calleBack) {
        // A blocked actor or one with penaltyTimer left ignores every hit; each case below sets
        // penaltyTimer again, which is what stops repeated damage.
        if (!this.blocked && this.penaltyTimer <= 0) {
            if (this == GameCanvas.player) {
                GameCanvas.showOverlay();
                GameCanvas.hasPendingAction = true;
            }
            // These states still apply movement and effects but skip the throttle loss.
            if (GameCanvas.gameState2 == 16 || GameCanvas.gameState2 == 7 || (GameCanvas.gameState2 == 5 && damageType == 9) || GameCanvas.gameState2 == 10) {
                calleBack = false;
            }
            if (calleBack) {
                final boolean special = (damageType == 1) || (damageType == 2) || (damageType == 10) || (damageType == 11);
                int loss;
                if (special) {
                    loss = GameCanvas.playerScores[damageType];
                } else {
                    // Other types lose four thirds of the table value, e.g. 30 becomes 40; the
                    // player loses half in states 9 and 18, and the loss is never below 1.
                    loss = (GameCanvas.playerScores[damageType] << 2) / 3;
                }
                if (this.mode == 0 && (GameCanvas.gameState2 == 9 || GameCanvas.gameState2 == 18)) {
                    loss /= 2;
                }
                if (loss <= 0) {
                    loss = 1;
                }
                if (!this.isDead) {
                    if (this.mode != 1 || (GameCanvas.gameState2 != 7 && GameCanvas.gameState2 != 3)) {
                        this.setThrottle(this.currentThrottle() - loss);
                    }
                    // With frameIndex not positive the hit becomes a full crash (case 0).
                    if (this.frameIndex <= 0) {
                        damageType = 0;
                    }
                }
            }
            this.active2 = true;
            // Cleared here so only case 0 leaves the actor blocked.
            this.blocked = false;
            // Setting debugMode2 at the threshold stops the count from rising on later hits.
            if (!GameCanvas.debugMode2 && this.mode == 0 && GameCanvas.gameState2 == 10) {
                final int hitCount = GameCanvas.hitCount + 1;
                GameCanvas.hitCount = hitCount;
                if (hitCount >= GameCanvas.entrySoundFlags[GameCanvas.levelIndex]) {
                    GameCanvas.finishFlag = true;
                    GameCanvas.debugMode2 = true;
                    GameCanvas.goalValue = 4;
                    GameCanvas.goalIcon = 4;
                }
            }
            // Sound failures are swallowed so they never interrupt applying the hit.
            try {
                if (this.mode == 0) {
                    if ((GameCanvas.actorBaseIds[GameCanvas.levelIndex] == 23) && (GameCanvas.bonusStage < 0) && (!GameCanvas.debugMode2)) {
                        GameCanvas.startEndSequence();
                        SoundEffects.playEffect(26, 1, 1);
                    } else {
                        SoundEffects.playEffect((damageType == 10 || damageType == 11) ? 17 : 16, 1, 1);
                    }
                }
            } catch (final Exception ex) {
            }
            // Only a mode 1 boss in states 16 or 18 resists the speed cuts of cases 6, 8 and 9.
            final boolean canStun = (this.mode != 1) || !this.isBoss || ((GameCanvas.gameState2 != 16) && (GameCanvas.gameState2 != 18));
            switch (damageType) {
                case 0:
                    this.blocked = true;
                    this.penaltyTimer = GameConstants.CRASH_TIME;
                    // A fall starts only from the ground, and never in gameState 88 on stage 45.
                    if (this.fallVelocity == 0 && (GameCanvas.gameState != 88 || GameCanvas.currentStageId != 45)) {
                        this.fallSpeed = GameCanvas.scaleSpeed(GameCanvas.randomRange(600, 1000));
                        this.fallVelocity = 1;
                    }
                    this.bonus = 0;
                    this.moveMode = 2;
                    if (this.mode == 0) {
                        GameCanvas.effectValue = GameValues.crashEffect;
                        GameCanvas.queueEffect(1000, 1, 1, 5);
                        try {
                            SoundEffects.playEffect(17, 1, 1);
                        } catch (final Exception ex2) {
                        }
                    } else {
                        this.setThrottle(0);
                    }
                    break;
                case 1:
                case 10:
                    if (this.mode == 0) {
                        this.requestAction(4, GameConstants.HIT_TIME / 2, 9);
                        GameCanvas.queueEffect(500, 1, 0, 3);
                        // The player is pushed only while localX lies inside the row margins;
                        // types 10 and 11 push even outside them.
                        if (this.localX > -8 && this.localX < GameCanvas.rowHeights[this.lane3] + 10 - 2) {
                            this.distanceA = GameCanvas.offsetX;
                            this.resetB = 0;
                            this.shiftPosition(-20);
                        } else if (damageType == 10) {
                            this.shiftPosition(-20);
                        }
                    } else if (this.posY + 10 < this.getRightEdge()) {
                        if (this.mode == 3) {
                            if (this.distanceA > -107) {
                                this.shiftPosition(-32);
                            }
                        } else if (this.distanceA > -107) {
                            this.shiftPosition(-64);
                        }
                        this.posY += 10;
                    }
                    this.penaltyTimer = GameConstants.HIT_TIME;
                    break;
                case 2:
                case 11:
                    if (this.mode == 0) {
                        this.requestAction(5, GameConstants.HIT_TIME / 2, 9);
                        GameCanvas.queueEffect(500, 1, 0, 3);
                        if (this.localX > -8 && this.localX < GameCanvas.rowHeights[this.lane3] + 10 - 2) {
                            this.distanceA = GameCanvas.offsetX;
                            this.resetB = 0;
                            this.shiftPosition(20);
                        } else if (damageType == 11) {
                            this.shiftPosition(20);
                        }
                    } else if (this.posY - 10 > this.getLeftEdge()) {
                        if (this.mode == 3) {
                            if (this.distanceA < 107) {
                                this.shiftPosition(32);
                            }
                        } else if (this.distanceA < 107) {
                            this.shiftPosition(64);
                        }
                        this.posY -= 10;
                    }
                    this.penaltyTimer = GameConstants.HIT_TIME;
                    break;
                case 3:
                    if (this.mode == 0) {
                        GameCanvas.queueEffect(400, 1, 0, 3);
                    }
                    // Speed rises by a sixth of dmg; dmg 60 adds 10.
                    this.speed = this.speed + (dmg / 6);
                    this.penaltyTimer = GameConstants.HIT_TIME;
                    break;
                case 6:
                    if (this.mode == 0) {
                        GameCanvas.queueEffect(500, 1, 0, 3);
                    } else if (canStun) {
                        // Multiplying before dividing keeps precision: speed 300 becomes 250 here,
                        // 200 in case 8 and 180 in case 9.
                        this.speed = this.speed * 5 / 6;
                    }
                    this.penaltyTimer = GameConstants.HIT_TIME;
                    break;
                case 8:
                    if (this.mode == 0) {
                        GameCanvas.queueEffect(800, 1, 1, 5);
                    }
                    if (canStun) {
                        this.speed = this.speed * 2 / 3;
                    }
                    this.penaltyTimer = GameConstants.HIT_TIME;
                    break;
                case 9:
                    if (this.mode == 0) {
                        GameCanvas.queueEffect(800, 1, 0, 5);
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
        // always restarts actionProgress at 0.
        if (this.pendingAction == -1 || this.pendingPriority > pendingPriority) {
            this.pendingAction = pendingAction;
            this.actionProgress = 0;
            this.actionDuration = actionDuration;
            this.actionFlag = actionFlag;
            this.pendingPriority = pendingPriority;
            this.actionQueued = true;
            this.actionParam = actionParam;
            this.actionSpeed = actionSpeed;
        }
    }

    private static void awardFlags(final Actor actor, final Actor actor2) {
        // Fires only while penaltyTimer still equals the HIT_TIME that takeDamage sets. Mode 1
        // outranks mode 3, which outranks mode 2.
        if (!GameCanvas.debugMode2 && GameCanvas.gameState2 == 17) {
            if ((actor.mode == 0 && actor.penaltyTimer == GameConstants.HIT_TIME) || (actor2.mode == 0 && actor2.penaltyTimer == GameConstants.HIT_TIME)) {
                if (actor.mode == 1 || actor2.mode == 1) {
                    GameCanvas.lastStep |= 0x4;
                } else if (actor.mode == 3 || actor2.mode == 3) {
                    GameCanvas.lastStep |= 0x10;
                } else if (actor.mode == 2 || actor2.mode == 2) {
                    GameCanvas.lastStep |= 0x2;
                }
            }
        }
    }

    private void beginAction(final boolean stopping, final boolean flying) {
        int special = 0;
        // Mode 2 raises lastStep bit 2 like other modes but earns no reward bit.
        if (this.blockTimer > 0) {
            if (this.mode == 1) {
                GameCanvas.rewardFlags |= 16;
                GameCanvas.lastStep |= 4;
            } else if (this.mode == 3) {
                GameCanvas.rewardFlags |= 64;
                GameCanvas.lastStep |= 16;
            } else {
                if (this.mode != 2) {
                    GameCanvas.rewardFlags |= 8;
                }
                GameCanvas.lastStep |= 2;
            }
        }
        if (this.blockTimer > 0 && this.mode == 1) {
            GameCanvas.queueKey(115);
            if (GameCanvas.gameState2 == 4) {
                GameCanvas.enemyHits = GameCanvas.enemyHits + 1;
            }
            special = 1;
        }
        this.bonusDone = stopping;
        // isHeld is always true, so HOLD_TIME is always part of scriptTime.
        this.isHeld = true;
        this.isSpecial = flying;
        this.scriptTime = 0;
        if (this.bonusDone) {
            this.scriptTime += GameConstants.BONUS_TIME;
        }
        if (this.isHeld) {
            this.scriptTime += GameConstants.HOLD_TIME;
        }
        if (this.isSpecial) {
            this.scriptTime += GameConstants.SPECIAL_TIME;
        }
        if (GameCanvas.queuedKey == 115 || (special != 0 && !GameCanvas.isEnded)) {
            GameCanvas.cameraLocked = true;
            GameCanvas.cameraZ2 = 0;
            GameCanvas.cornerFlag = true;
            // bonusPoints is twice scriptTime.
            GameCanvas.bonusPoints = this.scriptTime << 1;
        }
        // -1 when posY is below the player's; ties give 1.
        if (this.posY < GameCanvas.player.posY) {
            this.faceDir = -1;
        } else {
            this.faceDir = 1;
        }
        this.directionSign = 1;
        // Leaves the actor blocked, so takeDamage ignores hits until this is cleared.
        this.blocked = true;
    }

    /** Draws the frame matching progress out of total; returns true once the last frame is reached. */
    private static boolean drawClippedSprite(final Sprite sprite, final int anim, final int x, final int y, final int progress, final int total) {
        boolean ovf = false;
        final int frameCount = sprite.getFrameCount(anim);
        // total must be nonzero. Progress 5 of 10 with 8 frames draws frame 4. The flag turns true
        // only once progress reaches total; at 9 the last frame 7 is drawn and false returned.
        int frame = progress * frameCount / total;
        if (frame > frameCount - 1) {
            frame = frameCount - 1;
            ovf = true;
        }
        sprite.drawFrame(GameCanvas.graphics, anim, frame, x, y);
        return ovf;
    }

    private int getLeftEdge() {
        // localX is clamped to 0..rowHeights-1 so flagData is read inside this row.
        final int row = this.localX < 0 ? 0 : this.localX;
        final int lx = this.localX > GameCanvas.rowHeights[this.lane3] - 1 ? GameCanvas.rowHeights[this.lane3] - 1 : row;
        // Bits 2-3 give the left inset in tiles; 2 yields 2*tileSize - halfWidth.
        final int e = (GameCanvas.flagData[lx + GameCanvas.rowOffsets[this.lane3]] >> 2) & 0x3;
        return e * GameCanvas.tileSize - GameCanvas.halfWidth;
    }

    private void chooseTarget(final int chance) {
        boolean explore = false;
        int sameSide = 0;
        // The remainder can be negative, hence fixedAbs; a chance of 99 or more never skips at
        // random.
        final boolean nms = GameCanvas.fixedAbs(GameCanvas.nextRandom() % 100) > chance;
        final boolean busy = (this.mode == 1 && (this.state2 == 3 || this.state2 == 4)) || (this.mode == 2 && (this.state2 == 3 || this.state2 == 4 || this.state2 == 2));
        explore = (nms) || busy;
        if (!explore) {
            // The lateral step is half the chance, raised to the full chance once a target side is
            // found.
            int step = chance * 50 / 100;
            this.targetAction = -1;
            final Actor playerCar = GameCanvas.player;
            int direction = -1;
            // The player counts only when ahead in the same row and facing with overlapping
            // extents; the side then follows from the sign of the player's posY.
            if (this.lane3 == playerCar.lane3 && this.facingLeft == playerCar.facingLeft && (this.localX < playerCar.localX || (this.localX == playerCar.localX && this.direction < playerCar.direction))) {
                final short mw10 = this.segmentLengths[this.facing + 6];
                final short mw11 = this.segmentLengths[6 - this.facing];
                final short mw12 = playerCar.segmentLengths[playerCar.facing + 6];
                final short mw13 = playerCar.segmentLengths[6 - playerCar.facing];
                direction = (this.posY - mw10 <= playerCar.posY + mw13 && this.posY + mw11 >= playerCar.posY - mw12) ? ((playerCar.posY <= 0) ? 1 : 0) : -1;
            }
            int distance;
            if (direction != -1 && (distance = GameCanvas.fixedAbs(this.angleTo(GameCanvas.player))) < Integer.MAX_VALUE) {
                this.targetUnit = GameCanvas.player;
            } else {
                distance = Integer.MAX_VALUE;
                direction = -1;
            }
            // The nearest candidate by angleTo wins. Mode 3 ignores the bonus object; enemies
            // sharing speedScale and this actor itself are skipped.
            if (this.mode != 3) {
                final int cz = this.compareRank(GameCanvas.bonusObject);
                if (cz != -1) {
                    final int dist = GameCanvas.fixedAbs(this.angleTo(GameCanvas.bonusObject));
                    if (dist < distance) {
                        direction = cz;
                        this.targetUnit = GameCanvas.bonusObject;
                        distance = dist;
                    }
                }
            }
            for (int iz = 0; iz < GameCanvas.enemyCount; ++iz) {
                final Actor carCar2 = GameCanvas.cars2[iz];
                if (carCar2 != null && carCar2.speedScale != this.speedScale) {
                    final int cz2 = this.compareRank(carCar2);
                    if (cz2 != -1) {
                        final int dist2 = GameCanvas.fixedAbs(this.angleTo(carCar2));
                        if (dist2 < distance) {
                            direction = cz2;
                            this.targetUnit = carCar2;
                            distance = dist2;
                        }
                    }
                }
            }
            for (int iz = 0; iz < GameCanvas.carCount[GameCanvas.levelIndex]; ++iz) {
                final Actor carCar3 = GameCanvas.cars[iz];
                if (carCar3 != null && carCar3 != this) {
                    final int cz3 = this.compareRank(carCar3);
                    if (cz3 != -1) {
                        final int dist3 = GameCanvas.fixedAbs(this.angleTo(carCar3));
                        if (dist3 < distance) {
                            direction = cz3;
                            this.targetUnit = carCar3;
                            distance = dist3;
                        }
                    }
                }
            }
            // A near non-player target gets direction 2, which neither side branch below moves
            // for.
            if (distance < 100 && this.targetUnit != GameCanvas.player) {
                direction = 2;
            }
            if (direction != -1) {
                this.targetAction = direction;
                this.lastDirection = this.localX;
                step = chance * 100 / 100;
            } else if (this.targetUnit != null) {
                if (this.localX <= this.targetUnit.localX && (this.localX != this.targetUnit.localX || this.direction <= this.targetUnit.direction + 100)) {
                    this.targetAction = 3;
                    this.lastDirection = -1;
                    direction = 3;
                } else {
                    this.targetUnit = null;
                }
            }
            int here = -1;
            if (this.localX > 0 && this.localX < GameCanvas.rowHeights[this.lane3]) {
                here = this.chooseTileAction(this.localX);
            }
            if (this.targetUnit != null && this.targetUnit.facingLeft == this.facingLeft && this.mode != 1) {
                sameSide = 1;
            }
            // lastDirection holds the obstacle row being avoided; until it is reached the dodge
            // continues. An obstacle exactly one row ahead uses a fixed step of 75.
            if (this.localX < this.lastDirection && here == -1 && direction == -1) {
                this.targetAction = this.chooseTileAction(this.lastDirection);
                if (this.lastDirection == this.localX + 1) {
                    step = 75;
                }
                if (this.targetAction == -1) {
                    this.targetAction = 3;
                }
            } else if (this.localX > this.lastDirection || (this.localX == 0 && direction == -1) || sameSide == 0) {
                int next = -1;
                if (this.localX + 1 > 0 && this.localX < GameCanvas.rowHeights[this.lane3]) {
                    next = this.chooseTileAction(this.localX + 1);
                }
                int afterNext = -1;
                if (this.localX + 2 > 0 && this.localX + 2 < GameCanvas.rowHeights[this.lane3]) {
                    afterNext = this.chooseTileAction(this.localX + 2);
                }
                // Otherwise look up to two rows ahead; the nearest obstacle wins.
                if (here != -1) {
                    this.targetAction = here;
                    this.lastDirection = this.localX;
                } else if (next != -1) {
                    this.targetAction = next;
                    this.lastDirection = this.localX + 1;
                    step = 75;
                } else if (afterNext != -1) {
                    this.targetAction = afterNext;
                    this.lastDirection = this.localX + 2;
                } else {
                    this.targetAction = -1;
                }
            }
            // gameState2 4 moves a third as far.
            if (GameCanvas.gameState2 == 4) {
                step /= 3;
            }
            if (this.targetAction == 0) {
                if (this.facingLeft == GameCanvas.player.facingLeft) {
                    this.posY -= step;
                } else {
                    this.posY += step;
                }
                // The range runs from offsetE + tileSize/10 to its negative, so it is non-empty
                // only when offsetE is at most -tileSize/10.
                if (this.posY < GameCanvas.offsetE + GameCanvas.tileSize / 10) {
                    this.posY = GameCanvas.offsetE + GameCanvas.tileSize / 10;
                } else if (this.posY > -GameCanvas.offsetE - GameCanvas.tileSize / 10) {
                    this.posY = -GameCanvas.offsetE - GameCanvas.tileSize / 10;
                }
            } else if (this.targetAction == 1) {
                if (this.facingLeft == GameCanvas.player.facingLeft) {
                    this.posY += step;
                } else {
                    this.posY -= step;
                }
                if (this.posY < GameCanvas.offsetE + GameCanvas.tileSize / 10) {
                    this.posY = GameCanvas.offsetE + GameCanvas.tileSize / 10;
                } else if (this.posY > -GameCanvas.offsetE - GameCanvas.tileSize / 10) {
                    this.posY = -GameCanvas.offsetE - GameCanvas.tileSize / 10;
                }
            } else if (this.targetAction != 3 && this.localX >= 0 && this.localX < GameCanvas.rowHeights[this.lane3]) {
                // With no side chosen, posY drifts by 10 toward the band of the laneMask slot,
                // inverted when facing opposite the player.
                final int slot = this.findBitIndex(this.facingLeft != GameCanvas.player.facingLeft ? ~GameCanvas.laneMask : GameCanvas.laneMask, this.displayScale, this.localX);
                if (this.posY < GameCanvas.offsetE + -GameCanvas.offsetE / 2 * slot + GameCanvas.tileSize / 4 + GameCanvas.tileSize / 8 * (slot % 2)) {
                    this.posY += 10;
                } else if (this.posY > GameCanvas.offsetE + -GameCanvas.offsetE / 2 * slot + GameCanvas.tileSize / 3 + GameCanvas.tileSize / 8 * (slot % 2)) {
                    this.posY -= 10;
                }
            }
            if (this.targetAction == -1) {
                this.lastDirection = -1;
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
        final int lx = this.localX > GameCanvas.rowHeights[this.lane3] - 1 ? GameCanvas.rowHeights[this.lane3] - 1 : row;
        // Bits 4-5 give the right inset in tiles, measured in from halfWidth.
        final int e = (GameCanvas.flagData[lx + GameCanvas.rowOffsets[this.lane3]] >> 4) & 0x3;
        return GameCanvas.halfWidth - e * GameCanvas.tileSize;
    }

}
