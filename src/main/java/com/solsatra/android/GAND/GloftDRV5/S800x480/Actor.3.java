package com.solsatra.android.GAND.GloftDRV5.S800x480;

final class Actor implements GameConstants {
    /**
     * turnRate, uTurnTime, uTurnSteer and uTurnSteerLimit are static and shared by every Actor.
     */
    private static int turnRate;
    private static int uTurnTime;
    private static int uTurnSteerLimit;
    static Actor player;
    private static int uTurnSteer;
    static Sprite headSprite = null;
    private static int[] frameKinds = {0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 0, 0, 0, 1, 1, 2, 3};
    /**
     * These are five smoke puff slots, indexed together by puff number. A slot is drawn only while
     * its frameBonus is above 0.
     */
    private static int[] frameBonus = new int[5];
    private static int[] frameLimits = new int[5];
    private static int[] currentFrames = new int[5];
    private static int[] currentOffsets = new int[5];
    int model;
    int behavior;
    int progress;
    boolean direction2;
    private int nextExit;
    private int brakeTimer;
    private int steerMode;
    private int skidTimer;
    int scanDir;
    int velocity;
    private int steerAngle;
    int throttle;
    int lean;
    boolean isBoss;
    private int pathIndex;
    int segmentPos;
    int facing2;
    short[] segmentLengths;
    int order;
    boolean flipped;
    boolean hasBoostRight;
    int lateralRatio;
    int heading;
    int targetAngle;
    private int effectScale;
    private int effectId;
    private int effectFrame;
    private int effectType;
    int prevHeading;
    int lastNode;
    public int[] frameIds;
    private boolean braking;
    private boolean exitChosen;
    int screenX;
    int screenY;
    int scale;
    int placeIndex;
    int collisionTimer;
    private boolean airborne;
    int bonus;
    public int controlType;
    private boolean wrecked;
    private boolean mirrored;
    private boolean hasEffect;
    private int effectOffset;
    int segment;
    int orientation;
    int node;
    int counter = 0;
    int counter2 = 1;
    boolean hidden = false;
    private int routeStep = 0;
    private int[] historyBuffer = new int[100];
    int mode;

    // Picks the exit at the end of the current segment and steers towards it.
    private void steerThroughIntersection() {
        if (throttle != 0) {
            int segment = this.segment;
            int segmentPos = this.segmentPos;
            // The exit is decided on either of two adjacent positions, so a single frame that
            // skips one of them still triggers it. exitChosen keeps the choice to once per pass.
            if (segmentPos == GameCanvas.roadLength[segment] + 10 || segmentPos == GameCanvas.roadLength[segment] + 10 - 1) {
                if (!exitChosen) {
                    // In mode 1 the actor follows the route in frameIds. Only values below 5 are
                    // taken, and 4 marks the end, which wraps back to step 0.
                    if (mode == 1 && frameIds != null && frameIds[routeStep] < 5) {
                        nextExit = frameIds[routeStep];
                        if (nextExit == 4) {
                            routeStep = 0;
                            nextExit = frameIds[routeStep];
                        }
                        routeStep++;
                    } else if (mode == 3 && behavior != 1) {
                        // The actor chases the player by picking whichever neighbouring road the
                        // player is on.
                        if (GameCanvas.roadOnLeft(node, orientation) == GameCanvas.player.segment) {
                            nextExit = (orientation + 3) % 4;
                        } else if (GameCanvas.roadOnRight(node, orientation) == GameCanvas.player.segment) {
                            nextExit = (orientation + 1) % 4;
                        } else {
                            if (GameCanvas.roadAhead(node, orientation) != GameCanvas.player.segment) {
                                // The player's road is not reachable from here, so no exit is
                                // fixed and the check runs again next frame. Returning also skips
                                // advance(100) for this frame, as the dead-end return does.
                                return;
                            }
                            nextExit = orientation;
                        }
                    } else {
                        nextExit = chooseRandomExit(node, this.segment);
                        if (nextExit == -1) {
                            handleDeadEnd();
                            return;
                        }
                    }
                    // turnRate is static, so every Actor shares it and the last actor to pick an
                    // exit sets it. With frameTime 50, facing2 60 gives 110 / 50 = 2, and facing2
                    // -80 gives -30 / 50 = 0, which is raised to 1.
                    turnRate = (facing2 + GameCanvas.frameTime) / GameCanvas.frameTime;
                    if (turnRate <= 0) {
                        turnRate = 1;
                    } else if (turnRate > 2) {
                        turnRate = 2;
                    }
                    exitChosen = true;
                }
                // An exit of (orientation + 1) % 4, as picked for a road on the right, steers to
                // -512 at frameTime per step. An exit of (orientation + 3) % 4 steers to +512 at 3
                // or 4 times frameTime, depending on turnRate. Going straight matches neither and
                // leaves steerAngle alone.
                if (isPreviousExit(orientation, nextExit)) {
                    if (steerAngle > -512) {
                        steerTowards(-512, GameCanvas.frameTime);
                    } else {
                        steerAngle = -512;
                    }
                } else if (isNextExit(orientation, nextExit)) {
                    if (steerAngle < 512) {
                        steerTowards(512, GameCanvas.frameTime * (5 - turnRate));
                    } else {
                        steerAngle = 512;
                    }
                }
            } else if (this.segmentPos < 0) {
                // The actor has entered a new segment, so clear the choice and the accumulated
                // heading for the next intersection.
                exitChosen = false;
                heading = 0;
                prevHeading = 0;
            }
            advance(100);
        }
    }

    private void drawAttachments(int mask, int pose) {
        int spriteId = GameCanvas.vehicleTable[model][1];
        Sprite sprite = GameCanvas.sprites[spriteId];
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
                            if (frameBonus[puff] > 0) {
                                // age is the fixed-point share of the puff's life already used. It
                                // grows from 0 as frameBonus counts down from frameLimits. With a
                                // limit of 20 and 5 left, it is toFixed(15) / 20.
                                int age = GameCanvas.toFixed(frameLimits[puff] - frameBonus[puff]) / frameLimits[puff];
                                int size = GameConstants.smokeMinSize
                                        + GameCanvas.fixedToInt((GameConstants.smokeMaxSize - GameConstants.smokeMinSize) * age * GameCanvas.fixedToInt(Math.abs(GameCanvas.sin(steerAngle - GameCanvas.cameraAngle)) * 3 + 4096));
                                // The rise is a parabola in age, shaped by smokeFade, so puffs
                                // climb and then slow.
                                int rise = -GameCanvas.fixedToInt(-GameCanvas.fixedMul(GameCanvas.fixedDiv(GameCanvas.fixedMul(age, age - GameConstants.smokeFade), 4096), 204800));
                                GameCanvas.drawEffect(3, size, (GameCanvas.uTurnStep < 0 ? GameCanvas.sin(GameCanvas.cameraAngle) * rise / GameCanvas.cos(GameCanvas.cameraAngle) : 0) + (currentFrames[puff] + pointX),
                                        rise + (currentOffsets[puff] + pointY) + 8, 0, 0);
                            }
                        }
                    }
                    // boost flames
                    if ((active & 2) != 0) {
                        int variant = 0;
                        if (scanDir == 4) {
                            variant = 1;
                        } else if (scanDir == 5) {
                            variant = 2;
                        }
                        GameCanvas.drawEffect(GameCanvas.frameCounter % 5 + 21, scale, screenX + pointX, screenY + pointY + ScreenOffsets.yOffset, 0, variant);
                    }
                    // speed trails
                    if ((active & 8) != 0 && GameCanvas.toKmh(velocity) >= 50) {
                        int spread;
                        if (lean != 0) {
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
                        if (scanDir == 0) {
                            GameCanvas.drawEffect(6, GameCanvas.toFixed(1), screenX + pointX, screenY + pointY + ScreenOffsets.yOffset, mirroredPoint ? 1 : 0, 1);
                        } else {
                            GameCanvas.drawEffect(6, GameCanvas.toFixed(1), screenX + pointX, screenY + pointY + ScreenOffsets.yOffset, mirroredPoint ? 1 : 0, 0);
                        }
                    }
                }
            }
        }
    }

    private boolean overlapsLaterally(Actor other) {
        // Extents are indexed by lean + 6 and 6 - lean, so lean must stay within -6..6 and
        // segmentLengths needs at least 13 entries.
        short ownLeft = segmentLengths[lean + 6];
        short ownRight = segmentLengths[6 - lean];
        short otherLeft = other.segmentLengths[other.lean + 6];
        short otherRight = other.segmentLengths[6 - other.lean];
        int ownFacing = this.facing2;
        int otherFacing = other.facing2;
        // Equal facing2 always overlaps. Otherwise the side further right overlaps when its left
        // edge passes the other's right edge, or when it has the lower order. The mirrored rule
        // applies for the left side.
        return ownFacing == otherFacing || ownFacing > otherFacing && (order < other.order || ownFacing - ownLeft < otherRight + otherFacing)
                || ownFacing < otherFacing && (order > other.order || ownFacing + ownRight > otherFacing - otherLeft);
    }

    private int compareRank(Actor actor) {
        int result = 0;
        if (beginAction(actor, true)) {
            // The result is 1 when this actor is further along facing2 and moves in the player's
            // direction2, or less far and moves against it. It is 0 otherwise, and -1 when
            // beginAction refuses.
            if (facing2 > actor.facing2 ? direction2 == GameCanvas.player.direction2 : direction2 != GameCanvas.player.direction2) {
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

    static boolean isNextExit(int n, int n2) {
        // True when n2 is one below n, modulo 4, for values 0..3. For example, (2, 1) and (0, 3).
        return n - n2 == 1 || n - n2 == -3;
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
        GameCanvas.clipAndFill(x - size * 10 / 100, y - size * 35 / 100, size * 40 / 100, (size << 3) / 100 + 1);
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
        GameCanvas.clipAndFill(x - size * 10 / 100, y - size * 35 / 100 + 1, size * 40 / 100 * percent / 100, (size << 3) / 100);
    }

    private static boolean isPreviousExit(int n, int n2) {
        // True when n2 is one above n, modulo 4. For example, (1, 2) and (3, 0).
        return n - n2 == -1 || n - n2 == 3;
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
    private static int packPosition(int localX, int screenX, int lane2, int cameraX) {
        // The segment difference is shifted by 11 so it outranks the position difference, as long
        // as that stays within ±1024. A segment difference of 1 with a position difference of 5
        // gives 2053.
        return (localX - lane2 << 11) + screenX - cameraX;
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
        if (behavior != 2 && behavior != 4 && !GameCanvas.raceFinished && GameCanvas.gameState2 != 2) {
            if (GameCanvas.gameState2 != 4 && (GameCanvas.gameState2 != 18 || !hasBoostRight)) {
                if (isBoss) {
                    headSprite.drawFrame(GameCanvas.graphics, 39, x - 1, y - 10 - zoom / 100, 0);
                } else if (GameCanvas.gameState2 != 9 && (GameCanvas.gameState2 != 18 || !flipped)) {
                    if (GameCanvas.gameState2 != 7 && GameCanvas.gameState2 != 16 && GameCanvas.gameState != 88) {
                        int length = GameCanvas.entryAnimFrames[GameCanvas.key].length;
                        if (counter < length) {
                            // The head animation starts from frame 77 or 32, depending on distance
                            // from the player, offset by counter2.
                            int firstFrame = GameCanvas.toDistance(GameCanvas.player.angleTo(this)) > 4096 ? 77 : 32;
                            headSprite.drawFrame(GameCanvas.graphics, firstFrame + counter2 - 1, x - 1, y - 10 - zoom / 100, 0);
                        }
                    } else {
                        headSprite.drawFrame(GameCanvas.graphics, 38, x - 1, y - 10 - zoom / 100, 0);
                    }
                } else {
                    headSprite.drawFrame(GameCanvas.graphics, 41, x - 1, y - 10 - zoom / 100, 0);
                }
            } else {
                // In these states a progress bar of elapsedTicks over the entry's attack power
                // replaces the head marker.
                int maxPower = GameCanvas.entryAttackPower[GameCanvas.key];
                drawProgressBar(ScreenOffsets.recoil + x, y - zoom / 100 + ScreenOffsets.thicknessO, elapsedTicks() * 100 / maxPower, zoom);
                if (isBoss) {
                    headSprite.drawFrame(GameCanvas.graphics, 39, x - 1, y - 15 - zoom / 100, 0);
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
        if (!GameCanvas.isExitBlocked(node, (orientation + 2) % 4)) {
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

    private void updateUTurn(int elapsed) {
        // Finishing the race stops a U-turn in progress and starts the fade out.
        if (GameCanvas.raceFinished && GameCanvas.uTurnStep > 0) {
            GameCanvas.uTurnStep = -1;
            GameCanvas.fadingIn = false;
        }
        // A pending U-turn starts only clear of the exit trigger positions, or while hidden, and
        // with no collision timer running. Otherwise it stays requested.
        if (GameCanvas.uTurnRequested && (segmentPos < GameCanvas.roadLength[this.segment] + 10 - 2 || hidden) && collisionTimer <= 0) {
            GameCanvas.uTurnStep = 0;
            GameCanvas.uTurnRequested = false;
        }
        if (GameCanvas.uTurnStep >= 0) {
            GameCanvas.clearKeys();
            if (velocity > GameConstants.brakeMinSpeed) {
                velocity -= GameCanvas.fixedToInt(GameConstants.brakeRate * elapsed);
            }
            braking = false;
            GameCanvas.keyFlags &= ~0x800;
            GameCanvas.keyRepeat = 0;
            switch (GameCanvas.uTurnStep) {
                case -1:
                    scanDir = 2;
                    throttle = 0;
                    velocity = 0;
                    bonus = 0;
                    break;
                case 0:
                    {
                        SoundEffects.playEffect(25, 1, 1);
                        GameCanvas.roadOffset = 0;
                        GameCanvas.viewAngle -= GameCanvas.roadHeading;
                        GameCanvas.targetViewAngle -= GameCanvas.roadHeading;
                        // The road heading is folded into every angle so the road can be rebuilt
                        // from heading 0 without the view jumping.
                        heading -= GameCanvas.roadHeading;
                        prevHeading -= GameCanvas.roadHeading;
                        GameCanvas.roadHeading = 0;
                        GameCanvas.roadCurve = 0;
                        GameCanvas.cameraX = GameCanvas.fixedToInt(GameCanvas.sin(segmentPos >= 0 && segmentPos < GameCanvas.roadLength[this.segment]
                                ? GameCanvas.roadOffset + (GameCanvas.roadOffsets[GameCanvas.roadStart[this.segment] + segmentPos] * lateralRatio >> 11) : GameCanvas.roadOffset) << 11);
                        if (segmentPos >= -8 && segmentPos <= GameCanvas.roadLength[this.segment]) {
                            GameCanvas.resetRoad();
                            GameCanvas.buildRoad();
                            GameCanvas.straightView = true;
                            GameCanvas.onRoad = true;
                        } else {
                            GameCanvas.straightView = GameCanvas.cameraOrientation == 1 || GameCanvas.cameraOrientation == 3;
                            GameCanvas.onRoad = false;
                        }
                        // The turn goes against the side of the road the actor is on: positive
                        // facing2 turns with direction -1.
                        if (facing2 > 0) {
                            GameCanvas.uTurnDirection = -1;
                        } else {
                            GameCanvas.uTurnDirection = 1;
                        }
                        uTurnTime = 0;
                        GameCanvas.uTurnStep++;
                        break;
                    }
                case 1:
                    steerMode = 3;
                    GameCanvas.uTurnStep++;
                    break;
                case 2:
                    scanDir = 2;
                    throttle = 0;
                    velocity = 0;
                    steerMode = 3;
                    // Step 2 ends once steerAngle has swung a quarter turn, ±512, past the turn
                    // direction. Then the actor is flipped onto the reversed segment in a single
                    // frame.
                    if (GameCanvas.uTurnDirection == -1 && steerAngle >= 512 || GameCanvas.uTurnDirection == 1 && steerAngle <= -512) {
                        resetMotion();
                        GameCanvas.reverseSegment(this.segment);
                        direction2 = !direction2;
                        // lateralRatio is mirrored in 2048 so the lateral place stays the same
                        // after reversing. For example, 512 becomes 1536.
                        lateralRatio = 2048 - lateralRatio;
                        if (segmentPos >= 0 && segmentPos < GameCanvas.roadLength[this.segment]) {
                            // On the road the index is mirrored so the same spot is kept from the
                            // other end. With length 100, position 10 becomes 89.
                            segmentPos = GameCanvas.roadLength[this.segment] - 1 - segmentPos;
                        } else {
                            // Off the road the position is mirrored around the road end. With
                            // roadLength 100, segmentPos -3 becomes 102 and 105 becomes -6, so a
                            // point before the start maps past the end and the reverse.
                            segmentPos = -(segmentPos - GameCanvas.roadLength[this.segment]) - 1;
                        }
                        if (segmentPos >= -8 && segmentPos <= GameCanvas.roadLength[this.segment]) {
                            GameCanvas.resetRoad();
                            if (segmentPos >= 0) {
                                GameCanvas.currentNode = direction2 ? GameCanvas.roadEndNode[this.segment] : GameCanvas.roadStartNode[this.segment];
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
                        facing2 = -facing2;
                        GameCanvas.viewAngle = GameCanvas.normalizeAngle(GameCanvas.viewAngle + 1024);
                        orientation = (orientation + 2) % 4;
                        GameCanvas.cameraOrientation = (GameCanvas.cameraOrientation + 2) % 4;
                        heading = GameCanvas.normalizeAngle(heading + 1024);
                        velocity = 0;
                        GameCanvas.roadOffset = 0;
                        GameCanvas.cameraX = GameCanvas.fixedToInt(GameCanvas.sin(segmentPos >= 0 && segmentPos < GameCanvas.roadLength[this.segment]
                                ? GameCanvas.roadOffset + (GameCanvas.roadOffsets[GameCanvas.roadStart[this.segment] + segmentPos] * lateralRatio >> 11) : GameCanvas.roadOffset) << 11);
                        GameCanvas.uTurnStep++;
                        break;
                    }
                    // Until then the lateral place moves 40 per frame and uTurnSteer moves 3 per
                    // frame, up to uTurnSteerLimit.
                    if (GameCanvas.uTurnDirection == -1) {
                        if ((uTurnSteer += 3) > uTurnSteerLimit) {
                            uTurnSteer = uTurnSteerLimit;
                        }
                        facing2 -= 40;
                        break;
                    }
                    if (GameCanvas.uTurnDirection == 1) {
                        if ((uTurnSteer -= 3) < -uTurnSteerLimit) {
                            uTurnSteer = -uTurnSteerLimit;
                        }
                        facing2 += 40;
                    }
                    break;
                case 3:
                    // Step 3 returns facing2 by 40 per frame until steerAngle crosses 0. It then
                    // moves to step 4, where nothing more happens until the fade ends.
                    if (GameCanvas.uTurnDirection == -1 && steerAngle >= 0 || GameCanvas.uTurnDirection == 1 && steerAngle <= 0) {
                        GameCanvas.fadingIn = false;
                        brakeTimer = 0;
                        skidTimer = 0;
                        heading = 0;
                        GameCanvas.uTurnStep++;
                        GameCanvas.resetCamera();
                        break;
                    }
                    if (GameCanvas.uTurnDirection == -1) {
                        facing2 += 40;
                        break;
                    }
                    if (GameCanvas.uTurnDirection == 1) {
                        facing2 -= 40;
                    }
                    break;
                default:
                    break;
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
                GameCanvas.roadHeading = 0;
                GameCanvas.roadOffset = 0;
                GameCanvas.roadCurve = 0;
                GameCanvas.uTurnStep = -1;
                GameCanvas.turning = false;
                // The new orientation is the exit of the node ahead that leads into the current
                // segment. The same post-increment correction as getOrientationExit applies.
                byte nodeAhead = direction2 ? GameCanvas.roadStartNode[this.segment] : GameCanvas.roadEndNode[this.segment];
                int exit = 0;
                int road;
                do {
                    road = GameCanvas.circuitNeighbors[nodeAhead][exit];
                } while (++exit < 4 && road != this.segment);
                if (road == this.segment) {
                    orientation = exit - 1;
                } else {
                    orientation = (orientation + 2) % 4;
                    new StringBuffer("ERROR U-TURN: new player _orientation ").append(orientation);
                }
                new StringBuffer("U-TURN END new orientation ").append(orientation);
                // The view counts as straight when cameraYaw is within 256 of 0 or of ±1024.
                GameCanvas.straightView = GameCanvas.cameraYaw > -256 && GameCanvas.cameraYaw <= 256 || GameCanvas.cameraYaw > -1280 && GameCanvas.cameraYaw <= -768
                        || GameCanvas.cameraYaw > 768 && GameCanvas.cameraYaw <= 1280;
                if (segmentPos >= 0 && segmentPos < GameCanvas.roadLength[this.segment]) {
                    int offset = 0;
                    int angle = 0;
                    // Heading and offset are summed over the steps already driven, and all view
                    // angles are shifted by the change, so the picture stays where it was.
                    for (int step = 0; step < segmentPos; step++) {
                        angle += GameCanvas.roadAngles[GameCanvas.roadStart[this.segment] + step];
                        offset += GameCanvas.roadOffsets[GameCanvas.roadStart[this.segment] + step];
                    }
                    GameCanvas.viewAngle = GameCanvas.normalizeAngle(GameCanvas.viewAngle - (GameCanvas.roadHeading - angle));
                    GameCanvas.targetViewAngle = GameCanvas.normalizeAngle(GameCanvas.targetViewAngle - (GameCanvas.roadHeading - angle));
                    heading = GameCanvas.normalizeAngle(heading - (GameCanvas.roadHeading - angle));
                    prevHeading = GameCanvas.normalizeAngle(prevHeading - (GameCanvas.roadHeading - angle));
                    GameCanvas.roadHeading = angle;
                    GameCanvas.roadOffset = offset;
                    byte nodeBehind = direction2 ? GameCanvas.roadEndNode[this.segment] : GameCanvas.roadStartNode[this.segment];
                    GameCanvas.resetRoad();
                    GameCanvas.buildNode(nodeBehind, true);
                    GameCanvas.onRoad = false;
                } else {
                    int currentNode = GameCanvas.currentNode;
                    // At position -1 the road is rebuilt from the node this segment starts from,
                    // in travel direction. Elsewhere off the road it is rebuilt from currentNode.
                    int startNode = segmentPos == -1 ? direction2 ? GameCanvas.roadStartNode[this.segment] : GameCanvas.roadEndNode[this.segment] : currentNode;
                    GameCanvas.resetRoad();
                    GameCanvas.buildNode(startNode, false);
                    GameCanvas.onRoad = false;
                }
                GameCanvas.showArrow = false;
                if (controlType == 0) {
                    GameCanvas.showHint(4);
                }
            }
        }
    }

    private void drawVehicle(int x, int y, int zoom) {
        int spriteId = GameCanvas.vehicleTable[model][1];
        int frame = 5;
        int angle = GameCanvas.normalizeAngle(targetAngle - GameCanvas.cameraYaw);
        // on the player's road the view angle leans with the lateral gap
        if (orientation == GameCanvas.player.orientation || orientation == (GameCanvas.player.orientation + 2) % 4) {
            int gap = GameCanvas.player.facing2 - facing2;
            int distance = GameCanvas.toDistance(GameCanvas.player.angleTo(this));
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
        } else if (orientation == GameCanvas.player.orientation && angle >= 255 && angle < 595 || angle >= 255 && angle < 425) {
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
        // Per-frame flags from frameKinds are added only when the vehicle's own sprite is drawn.
        int drawFlags = spriteId == GameCanvas.vehicleTable[model][1] ? flags | frameKinds[frame] : flags;
        try {
            GameCanvas.sprites[spriteId].drawFrameScaled(GameCanvas.graphics, frame, x, y, drawFlags, GameCanvas.fixedToInt(zoom * 100));
        } catch (Exception e) {}
        if (mode != 3 && (scanDir == 3 || scanDir == 1) && pointSet != -1 && pointSet >= 0 && pointSet < attachFlags.length && attachFlags[pointSet] != null) {
            for (int p = 0; p < attachFlags[pointSet].length; p++) {
                int pointFlags = attachFlags[pointSet][p];
                int playerSpriteId = GameCanvas.vehicleTable[GameCanvas.player.model][1];
                int[] points = GameCanvas.sprites[playerSpriteId].getAttachPoints(pointSet);
                if (points != null) {
                    int pointX = points[p << 1];
                    int pointY = points[(p << 1) + 1];
                    int variant = 0;
                    if (scanDir == 4) {
                        variant = 1;
                    } else if (scanDir == 5) {
                        variant = 2;
                    }
                    if (scanDir == 3 && (pointFlags & 2) != 0) {
                        GameCanvas.drawEffect(GameCanvas.frameCounter % 5 + 21, zoom, x + GameCanvas.fixedToInt(pointX * zoom), y + GameCanvas.fixedToInt(pointY * zoom), 0, variant);
                    }
                    if (scanDir == 1 && (pointFlags & 0x20) != 0) {
                        GameCanvas.drawEffect(6, zoom, x + GameCanvas.fixedToInt(pointX * zoom), y + GameCanvas.fixedToInt(pointY * zoom), 0, 0);
                    }
                }
            }
        }
        if (effectId >= 0 && hasEffect) {
            GameCanvas.drawAnimation(effectId, effectScale * zoom, x, y + effectOffset * zoom / (effectScale * 4096), effectFrame, effectType);
        }
    }

    private void setCarType(int scanDir) {
        if (this == GameCanvas.player && GameCanvas.gameState2 == 17) {
            GameCanvas.lastStep |= 0x20;
        }
        SoundEffects.playEffect(13, 1, 1);
        this.scanDir = scanDir;
        GameCanvas.cursorX4 = Config.startX;
        // Any scanDir queues the action and plays the sound, but only 3, 4 and 5 charge the meter.
        queueAction(15, GameConstants.boostActionTime, 7);
        if (this.scanDir == 3) {
            GameCanvas.accum = 250;
            GameCanvas.queueEffect(1000, 0, 1, 3);
            if (GameCanvas.panelHeightA >= GameConstants.costSmall) {
                bonus = GameConstants.bonusSmall;
            } else {
                // When the meter is below the cost, the bonus is scaled to what is left. A bonus
                // of 100, a meter of 3 units and a cost of 4 give 75.
                bonus = GameConstants.bonusSmall * GameCanvas.fixedToInt(GameCanvas.panelHeightA) / GameCanvas.fixedToInt(GameConstants.costSmall);
            }
            GameCanvas.panelHeightA -= GameConstants.costSmall;
        } else if (this.scanDir == 4) {
            GameCanvas.accum = 200;
            GameCanvas.queueEffect(1000, 0, 1, 4);
            if (GameCanvas.panelHeightA >= GameConstants.costMedium) {
                bonus = GameConstants.bonusMedium;
            } else {
                bonus = GameConstants.bonusMedium * GameCanvas.fixedToInt(GameCanvas.panelHeightA) / GameCanvas.fixedToInt(GameConstants.costMedium);
            }
            GameCanvas.panelHeightA -= GameConstants.costMedium;
        } else if (this.scanDir == 5) {
            GameCanvas.accum = 200;
            GameCanvas.queueEffect(1000, 0, 1, 4);
            if (GameCanvas.panelHeightA >= GameConstants.costLarge) {
                bonus = GameConstants.bonusLarge;
            } else {
                bonus = GameConstants.bonusLarge * GameCanvas.fixedToInt(GameCanvas.panelHeightA) / GameCanvas.fixedToInt(GameConstants.costLarge);
            }
            GameCanvas.panelHeightA -= GameConstants.costLarge;
        }
        // The cost is always charged in full, so the meter is clamped back to 0.
        if (GameCanvas.panelHeightA < 0) {
            GameCanvas.panelHeightA = 0;
        }
    }
}
