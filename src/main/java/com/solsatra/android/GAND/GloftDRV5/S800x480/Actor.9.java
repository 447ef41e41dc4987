package com.solsatra.android.GAND.GloftDRV5.S800x480;

final class Actor implements TimingConstants {

    boolean view3d;
    private static int attackPower;
    private static int effectIndex;
    private static int effectY;
    static int effectTicks;
    int aiTicks;
    int acceleration;
    int boostSpeed;
    int cameraX;
    int currentLane;
    private int dodgeTimer;
    int displayScale;
    int distanceA;
    int distanceB;
    int facing;
    private int hitDamage;
    int lane2;
    int lane3;
    int mode;
    int posY;
    short[] segmentLengths;
    int speed;
    int localX;
    int boundsMax;
    int[] attackRanges;
    int bonusB;
    int direction;
    int fallVelocity;
    int[] frameIndices;
    int bonusA;
    int y;
    int z;

    Actor() {
        this.aiTicks = 0;
        this.displayScale = 1;
    }

    public final void applyItemBonus(int slotIdx) {
        // A track index of 0 means no item, so the level is the index minus 1. Bonuses accumulate,
        // and calling this twice applies them twice.
        if (GameCanvas.trackIndices[slotIdx] > 0) {
            int lvl = GameCanvas.trackIndices[slotIdx] - 1;
            this.bonusA += GameCanvas.toFixed(GameCanvas.levelGrid[slotIdx][lvl][3]);
            this.bonusB += GameCanvas.levelGrid[slotIdx][lvl][8];
            // Percent boost: a value of 20 turns 300 into 360. Integer division truncates.
            this.acceleration = ((GameCanvas.levelGrid[slotIdx][lvl][6] + 100) * this.acceleration) / 100;
            this.segmentLengths[14] = (short) (((GameCanvas.levelGrid[slotIdx][lvl][4] + 100) * this.segmentLengths[14]) / 100);
            this.segmentLengths[15] = (short) (((GameCanvas.levelGrid[slotIdx][lvl][4] + 100) * this.segmentLengths[15]) / 100);
            this.segmentLengths[16] = (short) (((GameCanvas.levelGrid[slotIdx][lvl][4] + 100) * this.segmentLengths[16]) / 100);
            for (int i = 0; i < this.attackRanges.length; i++) {
                int[] iArr = this.attackRanges;
                // Ranges shrink by the percent. A value of 25 turns 80 into 60.
                iArr[i] = (iArr[i] * (100 - GameCanvas.levelGrid[slotIdx][lvl][5])) / 100;
            }
            this.frameIndices[this.frameIndices.length - 1] = ((GameCanvas.levelGrid[slotIdx][lvl][7] + 100) * this.frameIndices[this.frameIndices.length - 1]) / 100;
            this.cameraX = ((GameCanvas.levelGrid[slotIdx][lvl][7] + 100) * this.cameraX) / 100;
            this.boostSpeed = ((GameCanvas.levelGrid[slotIdx][lvl][7] + 100) * this.boostSpeed) / 100;
        }
    }

    /**
     * The drift is measured against the lane offset. When the car is between lanes, one lane width
     * (2048) is taken off first.
     */
    final void advanceDrift(int numerator, int denominator) {
        int drift = this.dodgeTimer;
        if (this.currentLane != this.localX) {
            drift -= 2048;
        }
        // The three distances shift together. With direction 3000, drift 1000 and a ratio of 1/2,
        // each one grows by 1000.
        int adjust = ((this.direction - drift) * numerator) / denominator;
        this.distanceA += adjust;
        this.distanceB += adjust;
        this.boundsMax += adjust;
    }

    final void moveAndCollide() {
        // facing offsets the index from 6, so 6 + facing and 6 - facing must both stay inside
        // segmentLengths.
        short topOffset = this.segmentLengths[this.facing + 6];
        short bottomOffset = this.segmentLengths[6 - this.facing];
        int carTop = this.posY - topOffset;
        int carBottom = this.posY + bottomOffset;
        int posLane = this.currentLane;
        int targetLane = this.localX;
        // collide with the roadside sprites of the current segment
        if (this.mode == 0 && posLane >= 0 && posLane < GameCanvas.levelLimits[this.lane3]) {
            for (int j = 0; j < GameCanvas.backgroundSprites[this.lane3][posLane].length; j++) {
                short spriteID = GameCanvas.backgroundSprites[this.lane3][posLane][j];
                // The bounds are recomputed for every sprite because an earlier sprite in this
                // loop may already have pushed posY.
                short segTopOffset = this.segmentLengths[this.facing + 6];
                short segBottomOffset = this.segmentLengths[6 - this.facing];
                int segTop = this.posY - segTopOffset;
                int segBottom = this.posY + segBottomOffset;
                // A high nibble of 0x3000 marks a collidable entry. The low 11 bits index the
                // entry tables, and bit 0x800 mirrors it to the other side.
                if ((0xf000 & spriteID) == 12288) {
                    int trackId = spriteID & 0x7ff;
                    int trackFlip = spriteID & 0x800;
                    short[] pts = GameCanvas.entryDataB[trackId];
                    if (pts != null) {
                        // Bits 2-3 and 4-5 of the flag byte pick the row shift for the plain and
                        // mirrored sides.
                        int trackRow = (GameCanvas.flagData[GameCanvas.rowOffsets[this.lane3] + posLane] >> 2) & 3;
                        int trackRow2 = (GameCanvas.flagData[GameCanvas.rowOffsets[this.lane3] + posLane] >> 4) & 3;
                        int trackOff1 = GameCanvas.halfWidth - (trackRow * GameCanvas.tileSize);
                        int trackOff2 = GameCanvas.halfWidth - (trackRow2 * GameCanvas.tileSize);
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
                            int trackX = pts[k];
                            int trackY = pts[k + 1];
                            if (!isFinishLine) {
                                if (trackFlip != 0) {
                                    trackX += trackOff1;
                                    trackY += trackOff1;
                                } else {
                                    trackX += trackOff2;
                                    trackY += trackOff2;
                                }
                            }
                            int edgeLow;
                            // A mirrored entry negates and swaps its two edges, so edgeLow stays
                            // the lower bound.
                            if (trackFlip != 0) {
                                edgeLow = -trackY;
                                trackY = -trackX;
                            } else {
                                edgeLow = trackX;
                            }
                            int top = trackY - segTop;
                            int bottom = segBottom - edgeLow;
                            // Both values positive means the car overlaps the sprite. A top
                            // overlap under 100 always snaps to the top side. Otherwise the car
                            // snaps to whichever side has the smaller overlap.
                            if (top > 0 && bottom > 0) {
                                if (top < 100) {
                                    this.posY = trackY + segTopOffset;
                                    this.lane2 = this.posY;
                                    takeDamage(1, this.speed, false);
                                } else if (bottom >= 100 && top < bottom) {
                                    this.posY = trackY + segTopOffset;
                                    this.lane2 = this.posY;
                                    takeDamage(1, this.speed, false);
                                } else {
                                    this.posY = edgeLow - segBottomOffset;
                                    this.lane2 = this.posY;
                                    takeDamage(2, this.speed, false);
                                }
                            }
                        }
                    }
                }
            }
        }
        if (this.view3d) {
            // In the 3D view lanes are counted from the other end. With levelLimits 50, lane 3
            // becomes 46.
            posLane = GameCanvas.levelLimits[this.lane3] - posLane - 1;
            targetLane = GameCanvas.levelLimits[this.lane3] - this.localX - 1;
        }
        // walk the map tiles from the current segment to the target one
        boolean shouldCheck = true;
        while (shouldCheck) {
            boolean wasLastMove;
            if (posLane < targetLane) {
                posLane++;
                wasLastMove = true;
            } else if (posLane > targetLane) {
                posLane--;
                wasLastMove = true;
            } else {
                wasLastMove = false;
            }
            if (posLane == targetLane) {
                shouldCheck = false;
            }
            // mapTiles has 10 padding slots on each side, so valid lanes run from -10 to
            // levelLimits + 9.
            if (posLane < GameCanvas.levelLimits[this.lane3] + 10 && posLane >= -10) {
                short tile = GameCanvas.mapTiles[this.lane3][posLane + 10];
                // Values 12288 and 14336 are id 0, plain and mirrored, and never collide.
                if ((0xf000 & tile) == 12288 && tile != 12288 && tile != 14336) {
                    int id = tile & 0x7ff;
                    short[] pts2 = GameCanvas.entryDataB[id];
                    if (pts2 != null) {
                        int mirrored = tile & 0x800;
                        int ptLen2 = pts2.length;
                        short x1 = GameCanvas.mapFlagsB[this.lane3][posLane + 10];
                        short y1 = GameCanvas.mapFlagsC[this.lane3][posLane + 10];
                        for (int m = 0; m < ptLen2; m += 2) {
                            int px = pts2[m] + x1;
                            int py = pts2[m + 1] + x1;
                            int low;
                            if (mirrored == 0 && ((posLane >= 0 && posLane < GameCanvas.levelLimits[this.lane3]) || !this.view3d)) {
                                low = px;
                            } else {
                                low = -py;
                                py = -px;
                            }
                            if (py - carTop > 0 && carBottom - low > 0) {
                                boolean hitTile = false;
                                int entryOff = GameCanvas.entryOffsets2[id];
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
                                    int eDmg = GameCanvas.entryOffsets2[id] / 10;
                                    // Below the threshold, damage scales linearly with speed.
                                    // Modes other than 0 and 3 get a floor of 105 / 3.6. At or
                                    // above the threshold, damage is the full value, or 1.5 times
                                    // it for those modes.
                                    if (eSpeed < TimingConstants.speedThreshold) {
                                        if (this.mode != 0 && this.mode != 3 && eSpeed < ((GameCanvas.toFixed(105) * 10) / 36)) {
                                            this.hitDamage = GameCanvas.toFixed(((GameCanvas.toFixed(105) * 10) / 36) * eDmg / TimingConstants.speedThreshold);
                                        } else {
                                            this.hitDamage = GameCanvas.toFixed(eSpeed * eDmg / TimingConstants.speedThreshold);
                                        }
                                    } else if (this.mode != 0 && this.mode != 3) {
                                        this.hitDamage = (GameCanvas.toFixed(eDmg) * 3) / 2;
                                    } else {
                                        this.hitDamage = GameCanvas.toFixed(eDmg);
                                    }
                                    this.fallVelocity = 1;
                                    if (this.mode == 0) {
                                        SoundEffects.playEffect(22, 1, 1);
                                        GameCanvas.bonusPending = GameCanvas.fixedMul(this.speed, this.hitDamage / 1100) / 20;
                                        if (GameCanvas.bonusPending > 5000) {
                                            GameCanvas.isBusy = true;
                                        }
                                        if (GameCanvas.bonusPending != 0) {
                                            GameCanvas.isEnabled = true;
                                        }
                                        GameCanvas.isReady = true;
                                        // Each lane is 2048 units wide, so lane 4 with direction
                                        // 300 gives 8492.
                                        GameCanvas.mapOffsetX = (this.localX << 11) + this.direction;
                                        GameCanvas.lockedPosition = -1;
                                        if (GameCanvas.gameState2 == 20 && this.mode == 0) {
                                            GameCanvas.bestScore++;
                                        }
                                    }
                                    hitTile = true;
                                } else if (GameCanvas.entryOffsets2[id] / 10 + y1 >= this.fallVelocity && y1 <= this.fallVelocity + this.segmentLengths[13]) {
                                    // Each pair is the same id with and without the mirror bit.
                                    // Pickups are consumed by zeroing the tile, and only in mode
                                    // 0.
                                    if (tile == 12294 || tile == 14342) {
                                        if (this.mode == 0) {
                                            GameCanvas.eventMask |= 2;
                                            GameCanvas.mapTiles[this.lane3][posLane + 10] = 0;
                                            SoundEffects.playEffect(22, 1, 1);
                                            GameCanvas.queueKey(121);
                                        }
                                    } else if (tile == 12295 || tile == 14343) {
                                        if (this.mode == 0) {
                                            GameCanvas.addScore(4, 1);
                                            GameCanvas.mapTiles[this.lane3][posLane + 10] = 0;
                                            SoundEffects.playEffect(22, 1, 1);
                                            GameCanvas.queueKey(122);
                                        }
                                    } else if (tile == 12296 || tile == 14344) {
                                        if (this.mode == 0) {
                                            setThrottle(100);
                                            GameCanvas.mapTiles[this.lane3][posLane + 10] = 0;
                                            SoundEffects.playEffect(22, 1, 1);
                                            GameCanvas.queueKey(123);
                                        }
                                    } else if (tile == 12300 || tile == 14348) {
                                        if (this.mode == 0 && (wasLastMove || this.direction <= 200)) {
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
                                        GameCanvas.mapTiles[this.lane3][posLane + 10] = 0;
                                        SoundEffects.playEffect(22, 1, 1);
                                        GameCanvas.queueKey(124);
                                    }
                                }
                                if (hitTile) {
                                    // Kind 255 leaves the tile in place after a hit. Every other
                                    // kind is removed.
                                    if (GameCanvas.entryKinds[id] != 255) {
                                        GameCanvas.mapTiles[this.lane3][posLane + 10] = 0;
                                        if (this.mode == 0) {
                                            effectIndex = 26;
                                            attackPower = GameCanvas.entryKinds[id];
                                            effectTicks = TimingConstants.effectDuration;
                                            effectY = (((low + py) / 2) - this.posY) * GameCanvas.focalLength / 850;
                                            GameCanvas.eventMask |= 32;
                                            GameCanvas.activeFlag |= 8;
                                        }
                                    }
                                    if (this.mode == 0 && (GameCanvas.gameState2 == 5 || GameCanvas.gameState2 == 19)) {
                                        GameCanvas.elapsedB++;
                                        GameCanvas.flashTimer = 2000;
                                        if (GameCanvas.gameState2 == 19 && GameCanvas.elapsedB > GameCanvas.entrySoundFlags[GameCanvas.levelIndex]) {
                                            GameCanvas.finishFlag = true;
                                            GameCanvas.debugMode2 = true;
                                        }
                                    }
                                }
                            } else if (GameCanvas.gameState2 == 6 && this.mode == 0 && (tile == 12297 || tile == 14345)) {
                                int entryOff2 = GameCanvas.entryOffsets2[id];
                                if (this.view3d) {
                                    entryOff2 >>= 1;
                                }
                                if ((entryOff2 & 1) == 1 && this.speed > 0 && GameCanvas.activeIndex < 0 && wasLastMove) {
                                    GameCanvas.debugMode2 = true;
                                    GameCanvas.finishFlag = isFinishedRace();
                                    GameCanvas.dcCount = 0;
                                }
                            }
                        }
                    }
                }
            }
        }
        // For modes other than 0, posY is clamped to the road edges. The clamp uses the offsets
        // captured before the collision passes.
        if (this.mode != 0 && this.localX < GameCanvas.levelLimits[this.lane3] + 9) {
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
     * Sums attackRanges, each cut by i percent, over the tiers whose frameIndices lie below 100 /
     * 3.6. The tier that crosses this threshold adds a proportional share. frameIndices[0] must
     * lie below the threshold, and neighbouring entries must differ.
     */
    final int computeTierTotal(int i) {
        int total = 0;
        int tier = 0;
        while (tier < this.frameIndices.length) {
            if (this.frameIndices[tier] < (GameCanvas.toFixed(100) * 10) / 36) {
                total += (this.attackRanges[tier] * (100 - i)) / 100;
                tier++;
                continue;
            }
            // interpolate inside the tier that crosses the threshold
            int scaled = ((this.attackRanges[tier] * (100 - i)) / 100) * ((GameCanvas.toFixed(100) * 10) / 36 - this.frameIndices[tier - 1]);
            total += scaled / (this.frameIndices[tier] - this.frameIndices[tier - 1]);
            break;
        }
        return GameCanvas.fixedToInt(total * 1000);
    }
}
