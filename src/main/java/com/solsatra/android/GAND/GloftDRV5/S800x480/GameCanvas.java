package com.solsatra.android.GAND.GloftDRV5.S800x480;

import java.util.Random;

import runtime.core.ui.Canvas;
import runtime.core.ui.Display;
import runtime.core.ui.Graphics;

/**
 * The engine: screen, game loop, input and the state every Actor reads. Fixed point is 12 bits
 * (4096 = 1.0), angles are 2048 units a turn, speeds are toFixed(km/h) * 10 / 36 and time runs at
 * 4096 units a second. It does not implement GameConstants: its goalValue is its own field, not that
 * constant.
 */
public class GameCanvas extends Canvas implements Runnable, InputListener {

    // application state and screens
    static boolean shutdown;
    static int gameState, missionMode, levelIndex, raceLevelIndex, storyStep, activeIndex, tickCount;
    static boolean inStage, raceFinished, isEnded, isMenuOpen, pauseEnabled, pausedFlag, isLoading, blinkOn2;
    static Object currentMenu;

    // sound
    static boolean soundOn, musicOn;
    static int musicRequestSkips, throttledMusicId, throttledMusicSkips;

    // data stream read by readByte, and the last chunk's type
    static byte[] stream;
    static int streamPos, loadedType;

    // drawing
    static Graphics graphics;
    static Sprite[] sprites;
    static GameCanvas renderer;
    static boolean playerVisible;
    static int cursorIndex, focalLength, frameCounter;
    static long dragStartTime;

    // keys
    static byte[] keyStates;
    static int keyFlags, keyRepeat, queuedMessage, steerInput, analogSteer, autoSteerDirection;
    static boolean analogSteerOn, nitroAllowed, brakeAllowed;

    // time
    static int frameTime, frameDelta, frameDeltaMs, frameScale, frameTick;
    static long playTimeMs, timerMs, gapTimer, slowTimeLeft, lastDriftFill, lastTopSpeedFill, lastDraftFill;
    static int raceTimeMs, fastTimeMs;

    // cars
    static Actor player, chaserCar;
    static Actor[] trafficCars, rivalCars;
    static int enemyCount, targetRivalNumber, rivalSpawnTimer, trafficSpawnTimer, recoverTime;
    static boolean hasChaser, hasTraffic, spawnOncoming, atTopSpeed, parallelTrafficStops;

    // track: per segment, per tile (flat, from segmentTileStarts[segment]) and per node
    static short[] segmentTileCounts;
    static int[] segmentTileStarts;
    static byte[] tileCurves, tileSlopes, tileEdgeFlags, segmentNodeA, segmentNodeB;
    static boolean[] segmentReversed;
    static int[][] circuitNeighbors;
    static short[][] mapTiles, objectLateralOffsets, objectElevations;
    static short[][][] collisionA, backgroundSprites;
    static byte[][] segmentCodes;
    static short[][] entryDataA, kindSpans;
    static int[] kindPassFlags, entryWeights, kindHeights, kindBreakAnims;
    static int laneWidth, halfWidth, firstLaneCenter, playerLaneMask, playerLaneCount, laneCount, gridStart, gridSpacing;
    static int currentNode, playerNodeAhead, nextCheckpointSegment, nextCheckpointTile, frameRow, curveOffset, slopeOffset, cellCount;
    static boolean isFocused, pendingNodeSwitch, flagSeen, routeFinished;

    // camera and view
    static int viewAngle, targetViewAngle, roadCurve, cameraX, cameraAngle;
    static int cameraOrientation, cameraLift, roadAxisAngle, roadRelativeHeading, cameraHeading, loadStep, jumpDistance, lockedPosition, jumpStartPos;
    static boolean straightView, onRoad, needsRedraw, turning, cameraLocked, cameraFollow, cornerFlag, firstFrame;
    // Actor: the sideways hand-over at a node is done (until the next node switch)
    static boolean handOverDone;
    static int uTurnStep, uTurnDirection, fadeLevel;
    static boolean uTurnRequested, fadingIn, driftingLeft, driftingRight;

    // per level
    static int[] actorBaseIds, maxPassPlaces, actorStates, timeLimits, cellTypes, trafficCounts, missionTargets;
    static int[] rivalMaxHealth, respawnDelays, minSpeeds, checkpointTimeBonus, nextCheckpointSegments, nextCheckpointTiles;
    static int[] lapCounts, startHealths, secondFrameSet, damageByType, upgradeLevels;
    static int[][] checkpointSegments, checkpointTiles, carDrawInfo;
    static short[][] medalThresholds;
    static int[][][] upgradeTable;

    // mission result, score and HUD
    static boolean resultDecided, missionFailed, isMuted, hintVisible, showArrow, hasPendingAction, segmentScored;
    static boolean isBusy, isEnabled, showJump;
    static int goalValue, goalIcon, bonusStage, tensionLevel, lapFinishers, rivalsLeft, targetGap, hpCopy;
    static int collectedCount, smashCount, jumpMeters, rampJumps, hitCount, enemyHits, tensionEvents, nitroRewards;
    static int activeFlag, comboCount, blockMask, bonusPoints, expectedJumpDistance, effectValue, nitroMeter;
    static int accum, cursorX4, jumpTextLeft, spawnX, lastJumpLength, longCounter, cameraY3, flashTimer;
    static int popupAge, popupX, popupY, gainTextAge, gainTextX, gainTextY;

    private static final Random random = new Random();

    // Screens (gameState); Actor's setPending(RECOVER, RACE) passes through RECOVER back to the race.
    static final int MENU = 10, PAUSE = 20, RESULT = 30, RECOVER = 83, RACE = 84;
    // Button types; a PLAY button's value is its level, and a button's id is its place on the screen.
    // BRAKE is the race screen's brake button, which holds the brake key (game key 2).
    private static final int PLAY = 1, SOUND = 2, MUSIC = 3, QUIT = 4, RESUME = 5, RETRY = 6, NEXT = 7, TO_MENU = 8, BRAKE = 9;
    private static final String[] RESULTS = { "Finished", "Gold", "Silver", "Bronze", "Failed" };
    private static final int FRAME_MS = 33, MUSIC_ID = 0;

    private final GloftDRV5 app;
    private final SelectionTracker tracker = new SelectionTracker(this);
    private final int[] buttonX = new int[64], buttonY = new int[64], bounds = new int[4];
    private Sprite ui;
    private MenuPanel panel;
    int focus = -1;
    private int buttonCount, pointerX, pointerY, pointerMode, keysDown, keysUp, shown;
    private volatile boolean suspended;
    private boolean resumeRace;
    private static int resumeState, queuedEvent, overlayTime, released;

    public GameCanvas(GloftDRV5 app, Display display) {
        renderer = this;
        this.app = app;
        keyStates = new byte[15];
        soundOn = musicOn = true;
        gameState = MENU;
        display.setCurrent(this);
    }

    /**
     * Loads the sprites and sounds, then starts the engine thread on the main menu.
     */
    void startEngine() {
        loadSprites();
        loadLevels();
        selectSource("ui");
        try {
            ui = Sprite.load(loadChunk(0), "/ui/0.png");
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        panel = new MenuPanel(ui, 80);
        panel.setAnimation(0, 0);
        SoundEffects.initChannels();
        for (int id = 0; id < 29; id++) {
            MenuPanel.loadSound("sounds", id);
        }
        // The first music request plays at once, and no sound is held back as a repeat.
        musicRequestSkips = 6;
        throttledMusicId = -1;
        new Thread(this).start();
    }

    // After pauseGame(): a race it paused goes on, and the music comes back with the next frames.
    synchronized void resumeGame() {
        if (resumeRace && gameState == PAUSE) {
            gameState = resumeState;
        }
        resumeRace = suspended = false;
    }

    // The app is stopped: a race is frozen behind the pause menu, the sound stops and no frame runs
    // until resumeGame().
    synchronized void pauseGame() {
        suspended = true;
        resumeRace = racing();
        pause();
        serviceRepaints();
    }

    private static void pause() {
        if (racing()) {
            resumeState = gameState;
            gameState = PAUSE;
        }
        SoundEffects.stopChannelSound(0);
        SoundEffects.stopChannelSound(1);
    }

    static boolean racing() {
        return gameState == RACE || gameState == RECOVER;
    }

    public void run() {
        long last = System.currentTimeMillis();
        while (!shutdown) {
            long now = System.currentTimeMillis();
            if (!suspended) {
                frame((int) (now - last));
            }
            last = now;
            try {
                Thread.sleep(Math.max(1, FRAME_MS - (System.currentTimeMillis() - now)));
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * One frame of ms milliseconds (at most 100): the keys and the pointer, the screen's buttons,
     * the race (only while racing, so a pause freezes its clock and cars), the music, the paint.
     */
    synchronized void frame(int ms) {
        ms = Math.max(1, Math.min(ms, 100));
        frameCounter++;
        // keyStates[key]: 1 newly pressed, 2 held; a key released last frame is let go now.
        keyFlags = keyFlags & ~released | keysDown;
        released = keysUp;
        for (int k = 1; k < 15; k++) {
            keyStates[k] = (byte) ((keysDown >> k & 1) != 0 ? 1 : (keyFlags >> k & 1) * 2);
        }
        keysDown = keysUp = 0;
        if (pointerMode != 0) {
            tracker.setCursor(pointerX, pointerY, pointerMode);
            pointerMode = 0;
        }
        // A new screen starts without focus; on a menu, up/left and down/right move the focus and
        // fire presses the focused button.
        if (gameState != shown) {
            shown = gameState;
            focus = -1;
        }
        int move = keyStates[2] == 1 || keyStates[4] == 1 ? 1 : keyStates[1] == 1 || keyStates[3] == 1 ? -1 : 0;
        if (!racing() && buttonCount > 0 && move != 0) {
            focus = focus < 0 ? 0 : (focus + move + buttonCount) % buttonCount;
            tracker.setCursor(buttonX[focus], buttonY[focus], 3);
        } else if (!racing() && focus >= 0 && keyStates[5] == 1) {
            tracker.setCursor(buttonX[focus], buttonY[focus], 2);
        }
        tracker.update();
        if (racing()) {
            int dt = (ms * 4096 + 500) / 1000;
            frameTime = ms;
            playTimeMs += ms;
            tickCount++;
            frameTick++;
            overlayTime -= dt;
            queuedMessage = 0;
            if (SoundEffects.cooldown > 0) {
                SoundEffects.cooldown--;
            }
            updateRace(dt);
            if (gameState == RECOVER && (recoverTime -= dt) <= 0) {
                gameState = RACE;
            }
            // Event 54 is also queued when the result is decided, as the player's stop sequence
            // begins (stopStep 1); the race ends when it is queued again at its end.
            if (queuedEvent != 0 && (player == null || player.stopStep != 1)) {
                gameState = RESULT;
            }
            queuedEvent = 0;
            if (pausedFlag) {
                pausedFlag = false;
                pause();
            }
        }
        panel.advance(ms);
        if (!suspended && gameState != PAUSE) {
            SoundEffects.playEffect(MUSIC_ID, 0, 0);
        }
        serviceRepaints();
    }

    private void beginRace(int level) {
        clearKeys();
        levelIndex = level;
        tickCount = frameTick = queuedEvent = 0;
        pausedFlag = false;
        gameState = RACE;
        startRace();
    }

    protected void paint(Graphics g) {
        graphics = g;
        buttonCount = 0;
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        if (gameState == MENU) {
            panel.paint();
            text(g, "Main menu", 400, 35);
            for (int i = 0; i < lapCounts.length; i++) {
                button(g, "Level " + (i + 1), 80 + i % 5 * 160, 150 + i / 5 * 60, PLAY, i);
            }
            button(g, soundOn ? "Sound on" : "Sound off", 230, 430, SOUND, 0);
            button(g, musicOn ? "Music on" : "Music off", 400, 430, MUSIC, 0);
            button(g, "Quit", 570, 430, QUIT, 0);
            return;
        }
        drawRace(g);
        if (racing()) {
            // the BRAKE button that Actor draws at the bottom left
            sprites[40].getFrameRect(bounds, 31, 48, 420, 0);
            tracker.addBox(bounds[0], bounds[1], bounds[2] - bounds[0], bounds[3] - bounds[1], BRAKE, 0, 0, false);
        }
        if (gameState == PAUSE || gameState == RESULT) {
            g.setColor(0x102040);
            g.fillRect(250, 90, 300, 320);
        }
        if (gameState == PAUSE) {
            text(g, "Paused", 400, 130);
            button(g, "Resume", 400, 210, RESUME, 0);
            button(g, "Restart", 400, 270, RETRY, 0);
            button(g, "Main menu", 400, 330, TO_MENU, 0);
        } else if (gameState == RESULT) {
            // Some failures (modes 5, 6, 19, 20, 21) leave goalValue the place and set only missionFailed;
            // mode 8 knocks the last of the rivalsLeft + 1 cars still in out at each lap's end, and
            // the player's knock-out ends it with missionFailed set and goalValue that place.
            text(g, RESULTS[missionFailed && missionMode != 8 ? 4 : Math.max(0, Math.min(goalValue, 4))], 400, 120);
            text(g, "Time " + raceTimeMs / 100 / 10.0 + " s   Score " + scores[4], 400, 160);
            text(g, bestTimes[levelIndex] > 0 ? "Best " + bestTimes[levelIndex] / 100 / 10.0 + " s" : "", 400, 190);
            button(g, "Retry", 400, 230, RETRY, 0);
            button(g, "Next level", 400, 290, NEXT, 0);
            button(g, "Main menu", 400, 350, TO_MENU, 0);
        }
    }

    private static void text(Graphics g, String s, int x, int y) {
        g.setColor(0xFFFFFF);
        g.drawString(s, x, y, Graphics.HCENTER | Graphics.VCENTER);
    }

    // A button centred on x, y, registered with the tracker; its id is its place on the screen.
    private void button(Graphics g, String word, int x, int y, int type, int value) {
        tracker.drawItem(g, ui, 0, 1, x, y, type, value, buttonCount, false);
        text(g, word, x, y);
        buttonX[buttonCount] = x;
        buttonY[buttonCount++] = y;
    }

    public int getScreen() {
        return gameState;
    }

    // One set of buttons on each screen.
    public int getButtonValue() {
        return 0;
    }

    // The pointer pressed or dragged onto BRAKE holds the brake key; dragged off or released, it lets go.
    public void onButtonFocus(int type, int value, int id) {
        if (type == BRAKE) {
            keysDown |= 1 << 2;
        } else {
            focus = id;
        }
    }

    public void onButtonLostFocus(int type, int value, int id) {
        if (type == BRAKE) {
            keysUp |= 1 << 2;
        } else if (focus == id) {
            focus = -1;
        }
    }

    public void onButtonReleased(int type, int value, int id) {
        switch (type) {
            case PLAY:
                beginRace(value);
                break;
            case SOUND:
                soundOn = !soundOn;
                SoundEffects.stopChannelSound(1);
                break;
            case MUSIC:
                musicOn = !musicOn;
                SoundEffects.stopChannelSound(0);
                break;
            case QUIT:
                shutdown = true;
                SoundEffects.releaseChannels();
                app.notifyDestroyed();
                break;
            case RESUME:
                // Fire pressed Resume, not the nitro; the camera Actor locked as the pause began goes free.
                clearKeys();
                cameraLocked = false;
                gameState = resumeState;
                break;
            case RETRY:
                beginRace(levelIndex);
                break;
            case NEXT:
                beginRace((levelIndex + 1) % lapCounts.length);
                break;
            case TO_MENU:
                SoundEffects.stopChannelSound(1);
                gameState = MENU;
                break;
            case BRAKE:
                keysUp |= 1 << 2;
                break;
        }
    }

    public void onButtonDragged(int type, int value, int id) {
    }

    // Keyboard: arrows are keys 1..4, Enter and Space 5, Escape 6 (soft key), digits 1..8 keys 7..14.
    private static int gameKey(int code) {
        switch (code) {
            case 38:
                return 1;
            case 40:
                return 2;
            case 37:
                return 3;
            case 39:
                return 4;
            case 10:
            case 32:
                return 5;
            case 27:
                return 6;
        }
        return code >= '1' && code <= '8' ? code - '1' + 7 : 0;
    }

    protected synchronized void keyPressed(int keyCode) {
        keysDown |= 1 << gameKey(keyCode) & ~1;
    }

    protected synchronized void keyReleased(int keyCode) {
        keysUp |= 1 << gameKey(keyCode) & ~1;
    }

    protected synchronized void pointerPressed(int x, int y) {
        pointer(x, y, 1);
    }

    protected synchronized void pointerDragged(int x, int y) {
        pointer(x, y, 3);
    }

    protected synchronized void pointerReleased(int x, int y) {
        pointer(x, y, 2);
    }

    // The next frame gives the tracker the last pointer event: 1 press, 3 drag, 2 release.
    private void pointer(int x, int y, int mode) {
        pointerX = x;
        pointerY = y;
        pointerMode = mode;
    }

    // ---------------------------------------------------------------- numbers

    static int toFixed(int v) {
        return v << 12;
    }

    /**
     * Floors: -1 gives -1, not 0.
     */
    static int fixedToInt(int v) {
        return v >> 12;
    }

    static int fixedMul(int a, int b) {
        return (int) ((long) a * b >> 12);
    }

    static int fixedDiv(int a, int b) {
        return (int) (((long) a << 12) / b);
    }

    static int fixedAbs(int v) {
        return v < 0 ? -v : v;
    }

    static int negate(int v) {
        return -v;
    }

    static int minInt(int a, int b) {
        return a < b ? a : b;
    }

    static int maxInt(int a, int b) {
        return a > b ? a : b;
    }

    static int nextRandom() {
        return random.nextInt();
    }

    /**
     * low up to high - 1; low when the range is empty.
     */
    static int randomRange(int low, int high) {
        return high > low ? low + random.nextInt(high - low) : low;
    }

    // km/h to speed units: 50 km/h gives 56888.
    static int kmhToSpeed(int kmh) {
        return toFixed(kmh) * 10 / 36;
    }

    /**
     * A crash jump's vertical speed, in the units of a ramp's toFixed(height) launch: gravity takes
     * 2200 a second and a landing faster than 900 bounces.
     */
    static int scaleSpeed(int v) {
        return toFixed(v);
    }

    // Speed units to km/h, rounded, so that 56888 gives 50 and -56888 gives -50.
    static int toKmh(int speed) {
        return fixedToInt(speed * 36 / 10 + 2048);
    }

    // ---------------------------------------------------------------- angles (2048 a turn)

    /**
     * Q12. Also the lateral share of a step at a heading relative to the road: 0 straight ahead,
     * and odd, so the callers mirror it by negating the angle.
     */
    static int sin(int angle) {
        return (int) Math.round(StrictMath.sin(angle * Math.PI / 1024) * 4096);
    }

    /**
     * Q12. Also the share of a step along the road: 4096 straight ahead.
     */
    static int cos(int angle) {
        return (int) Math.round(StrictMath.cos(angle * Math.PI / 1024) * 4096);
    }

    /**
     * Into -1023..1024, the windows the callers test.
     */
    static int normalizeAngle(int angle) {
        angle %= 2048;
        if (angle > 1024) {
            angle -= 2048;
        } else if (angle <= -1024) {
            angle += 2048;
        }
        return angle;
    }

    /**
     * The place within a tile (0..2048) seen from the tile's other end.
     */
    static int reverseSubTile(int d) {
        return 2048 - d;
    }

    static int reverseIndex(int segment, int x) {
        return segmentTileCounts[segment] - 1 - x;
    }

    // ---------------------------------------------------------------- bytes (little-endian)

    static byte readByte() {
        return stream[streamPos++];
    }

    static int readShort(byte[] b, int off) {
        return (short) (b[off] & 255 | b[off + 1] << 8);
    }

    static int readInt(byte[] b, int off) {
        return b[off] & 255 | (b[off + 1] & 255) << 8 | (b[off + 2] & 255) << 16 | b[off + 3] << 24;
    }

    static void writeShort(byte[] b, int off, int v) {
        b[off] = (byte) v;
        b[off + 1] = (byte) (v >> 8);
    }

    static void writeInt(byte[] b, int off, int v) {
        writeShort(b, off, v);
        writeShort(b, off + 2, v >> 16);
    }

    // ---------------------------------------------------------------- race (start, frame, view)

    /**
     * Loads the sprites into sprites[] and Actor's sprites: chunk i of the pack "sprites" is sprite
     * i, its image /sprites/i.png. Car models (carDrawInfo[m][1]): 11 the player's car, 12 rivals,
     * 13 truck, 14 the chaser, 15 and 16 traffic; 9 wreck, 10 shadow, 20 track objects (frame =
     * object id), 26 break animations (animation = kindBreakAnims), 40 hints and touch controls, 41
     * markers over the cars, 42 effects. The menus' buttons and panel are the pack "ui".
     */
    static void loadSprites() {
        selectSource("sprites");
        sprites = new Sprite[43];
        for (int i = 0; i < sprites.length; i++) {
            byte[] b = loadChunk(i);
            if (b != null) {
                try {
                    sprites[i] = Sprite.load(b, "/sprites/" + i + ".png");
                } catch (java.io.IOException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        Actor.headSprite = sprites[41];
        Actor.bodySprite = sprites[11];
        Actor.effectSprite = sprites[42];
    }

    // Loads level levelIndex and places the cars on it.
    static void startRace() {
        loadLevels();
        int[] info = levelInfo[levelIndex];
        missionMode = info[0];
        raceLevelIndex = levelIndex;
        targetRivalNumber = info[18];
        rivalsLeft = info[19];
        hasChaser = (info[20] & 1) != 0;
        hasTraffic = (info[20] & 2) != 0;
        parallelTrafficStops = (info[20] & 4) != 0;
        missionFailed = resultDecided = raceFinished = inStage = isEnded = isMenuOpen = isMuted = false;
        cameraLocked = handOverDone = pendingNodeSwitch = driftingLeft = driftingRight = isLoading = atTopSpeed = showJump = false;
        nitroAllowed = brakeAllowed = pauseEnabled = true;
        activeIndex = lockedPosition = bonusStage = -1;
        goalValue = 1;
        tensionLevel = nitroMeter = curveOffset = slopeOffset = roadAxisAngle = tensionEvents = jumpTextLeft = 0;
        Actor.chaserSpawnTime = Actor.puffSpawnTimer = 0;
        rivalSpawnTimer = respawnDelays[levelIndex] * 1000;
        // Counts down from the time limit, or up from 0; mode 22's budget drains from slowTimeLeft.
        timerMs = timeLimits[levelIndex] * 1000L;
        slowTimeLeft = missionTargets[levelIndex] * 1000L;
        // The nitro meter starts full (Actor.updateNitroMeter).
        nitroRewards = 1;
        resetCounters();
        nextCheckpointSegment = nextCheckpointSegments[levelIndex] = checkpointSegments[levelIndex][0];
        nextCheckpointTile = nextCheckpointTiles[levelIndex] = checkpointTiles[levelIndex][0];

        player = Actor.lastRivalContact = newCar(0, info[21], null);
        player.resetOnTrack(info[23], info[24], 1024, 1, info[25]);
        player.placeOnTrack(info[23], info[24], 1, 0);
        if (player.towardNodeB) {
            player.mirror();
        }
        for (int k = 0; k < upgradeLevels.length; k++) {
            player.applyUpgrade(k);
        }
        // The rivals (car types 1..4) on the grid ahead, beside the player; route: levels/1.bin.
        enemyCount = info[12];
        rivalCars = new Actor[maxInt(2, enemyCount)];
        for (int i = 0; i < enemyCount; i++) {
            Actor c = rivalCars[i] = newCar(1, info[22] + i % 4, levelRoutes[levelIndex]);
            int tile = info[24] + (player.towardNodeB ? -1 - i : 1 + i), slot = (i & 1) == 0 ? 2 : 0;
            c.order = i + 1;
            c.hasBoostRight = i == 0 && (info[20] & 8) != 0;
            c.flipped = i == 1 && (info[20] & 16) != 0;
            c.resetOnTrack(info[23], tile, 1024, slot, info[25]);
            c.placeOnTrack(info[23], tile, slot, 0);
        }
        // The traffic (types 6, 7) and the chaser (5) wait to be spawned near the player.
        trafficCars = new Actor[trafficCounts[levelIndex]];
        for (int i = 0; i < trafficCars.length; i++) {
            trafficCars[i] = newCar(2, 6 + i % 2, new int[] { 5 });
        }
        chaserCar = hasChaser ? newCar(3, 5, new int[] { 5 }) : null;
        viewBase = viewAngle = 512 - 512 * player.compassDir;
        roadRelativeHeading = 0;
        playerNodeAhead = player.nextNode;
        buildNode(player.nextNode, true);
        updatePathing();
        resetView();
    }

    // A car of the given type (levels/2.bin) in the given Actor mode: 0 the player, 1 a rival, 2 traffic, 3 the chaser.
    static Actor newCar(int mode, int type, int[] route) {
        Actor a = new Actor(mode);
        int[] c = carTypes[type];
        int gears = c[30], k = 31 + 2 * gears;
        a.carModel = type;
        a.routeExits = route;
        a.carSpecs = new short[28];
        for (int i = 0; i < 28; i++) {
            a.carSpecs[i] = (short) c[2 + i];
        }
        a.gearTopSpeeds = new int[gears];
        a.gearAccelTimes = new int[gears];
        for (int i = 0; i < gears; i++) {
            a.gearTopSpeeds[i] = kmhToSpeed(c[31 + i]);
            a.gearAccelTimes[i] = c[31 + gears + i] * 100;
        }
        a.brakeDecel = kmhToSpeed(c[k]);
        a.accelRate = toFixed(c[k + 1]);
        a.reverseSpeed = -kmhToSpeed(c[k + 2]);
        a.smallNitroSpeed = kmhToSpeed(c[k + 3]);
        a.mediumNitroSpeed = kmhToSpeed(c[k + 4]);
        a.largeNitroSpeed = kmhToSpeed(c[k + 5]);
        a.nitroCapacity = toFixed(c[k + 6]);
        return a;
    }

    // Checkpoints passed; a rival counts its laps from 0, the player from 1.
    private static int progress(Actor a) {
        return (a.mode == 0 ? a.loopCount - 1 : a.loopCount) * checkpointSegments[levelIndex].length + a.checkpointsPassed;
    }

    private static boolean isAhead(Actor a, Actor b) {
        int gap = b.trackDistanceTo(a);
        return progress(a) > progress(b) || progress(a) == progress(b) && gap > 0 && gap != Integer.MAX_VALUE;
    }

    // One race frame of dt time units (4096 a second): the cars, the rules, then the camera.
    // frameDeltaMs is in milliseconds, rounded so that the race clocks keep wall time; frameScale
    // 4096 a frame at 30 a second.
    static void updateRace(int dt) {
        frameDelta = dt;
        frameDeltaMs = (dt * 1000 + 2048) >> 12;
        frameScale = dt * 30;
        int prevHeading = player.bodyHeading, prevUTurnStep = uTurnStep;
        boolean handedOver = handOverDone;
        player.update(dt);
        // keypad 7 (key 13) asks for a U-turn where Actor.updateUTurn can start it: the screen fades
        // out, the car turns, it fades in
        if (isHeld(13) && uTurnStep < 0 && player.canStartUTurn()) {
            uTurnRequested = fadingIn = true;
        }
        player.updateUTurn(dt);
        player.moveAndCollide();
        // The cars set player.inSlipstream again in each frame the player drafts behind one; a draft
        // that goes on keeps the time the meter was last filled from (lastDraftFill).
        boolean drafting = player.inSlipstream;
        long filled = lastDraftFill;
        player.inSlipstream = false;
        for (int i = 0; i < enemyCount; i++) {
            Actor c = rivalCars[i];
            c.updateRival(dt);
            if (c.inPlay) {
                c.updatePenalty(dt);
                c.advanceSequence();
                c.moveAndCollide();
                c.collide(player, false);
                for (int j = i + 1; j < enemyCount; j++) {
                    c.collide(rivalCars[j], false);
                }
            }
        }
        for (Actor c : trafficCars) {
            c.updateTraffic(dt);
            if (c.inPlay) {
                c.moveAndCollide();
                c.collide(player, false);
            }
        }
        if (chaserCar != null) {
            chaserCar.updateChaser(dt);
            if (chaserCar.inPlay) {
                chaserCar.collide(player, false);
            }
        }
        if (drafting && player.inSlipstream) {
            lastDraftFill = filled;
        }
        Actor.updateNitroMeter();
        if (missionMode == 17) {
            Actor.playStageEvents();
        } else {
            Actor.applyEventTension();
        }
        // Places (racePlace); goalValue is the player's until the result is decided.
        for (int i = -1; i < enemyCount; i++) {
            Actor a = i < 0 ? player : rivalCars[i];
            a.racePlace = 1;
            for (int j = -1; j < enemyCount; j++) {
                Actor b = j < 0 ? player : rivalCars[j];
                if (b != a && b.inPlay && isAhead(b, a)) {
                    a.racePlace++;
                }
            }
        }
        if (!resultDecided) {
            goalValue = player.racePlace;
        }
        // The camera members: the player's heading against its road (roadRelativeHeading, roadAxisAngle the road's
        // axis) and over the network (viewAngle, 0 = side 1). The hand-over at a node (handOverDone
        // set) and any other change of a quarter turn or more in one frame turn the road under the
        // car, not the car; a hand-over in the frame of a slide along the node's end (270 the other
        // way) changes less. The U-turn's frames turn the car, and its end sets the base from the
        // new facing and the guide from the node now ahead.
        int turn = player.bodyHeading - prevHeading;
        if (prevUTurnStep >= 0 && uTurnStep < 0) {
            viewBase = 512 - 512 * player.compassDir;
            updatePathing();
        } else if (prevUTurnStep < 0 && uTurnStep < 0 && handOverDone && !handedOver) {
            viewBase -= turn > 0 ? 512 : -512;
        } else if (prevUTurnStep < 0 && uTurnStep < 0 && (turn >= 384 || turn <= -384)) {
            viewBase -= (turn + (turn > 0 ? 256 : -256)) / 512 * 512;
        }
        viewAngle = normalizeAngle(viewBase + player.bodyHeading);
        roadRelativeHeading = player.bodyHeading - roadAxisAngle;
        playerNodeAhead = player.nextNode;
    }

    // The road view with the cars, then the HUD.
    static void drawRace(Graphics g) {
        graphics = g;
        g.setClip(0, 0, 800, 480);
        buildView();
        // sky, far hills that turn with the camera, and the ground up to the horizon, which the camera
        // tilted with the slope under the car moves
        int horizon = horizonY + viewSlope[minInt(BEHIND, viewCount - 1)] * SLOPE_H * FOCAL / 2048;
        g.setColor(0x78B4E8);
        g.fillRect(0, 0, 800, horizon);
        g.setColor(0x4E7A48);
        int turn = (viewAngle + cameraHeading - player.bodyHeading) * 3200 / 2048;
        for (int i = 0; i < 8; i++) {
            int hillX = ((i * 400 + turn) % 3200 + 3200) % 3200 - 400;
            g.fillTriangle(hillX - 180, horizon, hillX, horizon - 40 - i % 3 * 20, hillX + 180, horizon);
        }
        g.setColor(0x2E8B3E);
        g.fillRect(0, horizon, 800, 480 - horizon);
        // the road, farther tiles first: grass, crossing roads, the road, kerbs and lane marks
        for (int k = viewCount - 1; k >= 0; k--) {
            boolean light = (viewTile[k] & 1) == 0;
            int left = viewLeft[k], right = viewRight[k], kind = viewKind[k];
            fillStrip(g, k, -GROUND, GROUND, light ? 0x3FA34D : 0x2E8B3E, 0);
            if ((kind & 4) != 0) {
                fillStrip(g, k, -GROUND, 0, 0x787878, 64);
            }
            if ((kind & 8) != 0) {
                fillStrip(g, k, 0, GROUND, 0x787878, 64);
            }
            fillStrip(g, k, left, right, (kind & 2) != 0 ? 0xF0D000 : (kind & 1) == 0 ? 0x787878 : light ? 0x707070 : 0x686868, 64);
            if ((kind & 1) != 0) {
                fillStrip(g, k, left - laneWidth / 4, left, light ? 0xF0F0F0 : 0xD02020, 64);
                fillStrip(g, k, right, right + laneWidth / 4, light ? 0xF0F0F0 : 0xD02020, 64);
                for (int lane = 1; light && lane < laneCount; lane++) {
                    int m = lane * laneWidth - halfWidth;
                    if (m > left && m < right) {
                        fillStrip(g, k, m - laneWidth / 24, m + laneWidth / 24, 0xF0F0F0, 0);
                    }
                }
            }
        }
        // the objects beside and on the road and the cars, farther first
        itemCount = 0;
        for (int k = 0; k < viewCount; k++) {
            int seg = viewSeg[k], x = viewTile[k], tileCount = segmentTileCounts[seg];
            boolean reversed = (viewKind[k] & 16) != 0;
            if (x >= -10 && x < tileCount + 10) {
                int v = mapTiles[seg][x + 10];
                if ((v & 0xF000) == 0x3000 && (v & 0x7FF) != 0) {
                    short[] span = kindSpans[v & 0x7FF];
                    int l = objectLateralOffsets[seg][x + 10] + (span == null ? 0 : (span[0] + span[span.length - 1]) / 2);
                    addObject(k, ((v & 0x800) != 0) != reversed ? -l : l, objectElevations[seg][x + 10], v & 0x7FF);
                }
            }
            for (int j = 0; x >= 0 && x < tileCount && j < backgroundSprites[seg][reversed ? tileCount - 1 - x : x].length; j++) {
                int v = backgroundSprites[seg][reversed ? tileCount - 1 - x : x][j];
                short[] span = kindSpans[v & 0x7FF];
                boolean onLeft = ((v & 0x800) != 0) != reversed;
                int l = (span == null ? 0 : (span[0] + span[span.length - 1]) / 2) + (onLeft ? -viewLeft[k] : viewRight[k]);
                addObject(k, onLeft ? -l : l, 0, v & 0x7FF);
            }
        }
        addCar(player);
        for (int i = 0; rivalCars != null && i < enemyCount; i++) {
            addCar(rivalCars[i]);
        }
        for (int i = 0; trafficCars != null && i < trafficCars.length; i++) {
            addCar(trafficCars[i]);
        }
        addCar(chaserCar);
        for (int i = 1; i < itemCount; i++) {
            for (int j = i; j > 0 && itemZ[order[j - 1]] < itemZ[order[j]]; j--) {
                int t = order[j];
                order[j] = order[j - 1];
                order[j - 1] = t;
            }
        }
        for (int i = 0; i < itemCount; i++) {
            int o = order[i];
            g.setClip(0, 0, 800, itemClip[o]);
            if (itemCar[o] != null) {
                itemCar[o].render();
            } else {
                drawObject(g, itemCode[o], itemX[o], itemY[o], itemZoom[o]);
            }
        }
        g.setClip(0, 0, 800, 480);
        // the U-turn fade darkens the picture line by line, black at 30
        g.setColor(0);
        for (int y = 0; fadeLevel > 0 && y < 480; y += 6) {
            g.fillRect(0, y, 800, fadeLevel / 5);
        }
        drawHud(g);
    }

    // ---------------------------------------------------------------- road view

    // The camera: focal length FOCAL px, horizon at y HORIZON. It sits cameraBack behind the player's
    // car and half that above the road (world units, those of posY: 2048 a tile length), so the road
    // under the car, 2 * halfWidth, is 500 px wide at y 390. The view runs from BEHIND tiles behind the
    // player's tile to VIEW tiles in all. Heights: SLOPE_H a tile per unit of slope, LIFT_H per unit of
    // altitude.
    static final int FOCAL = 400, HORIZON = 190, NEAR = 256, BEHIND = 3, VIEW = 64, GROUND = 61440;
    static final int SLOPE_H = 32, LIFT_H = 4, OBJECT_SPRITE = 20;
    private static int cameraBack, cameraAlong, cameraAcross, cameraUp, cameraSin, cameraCos, horizonY, viewCount, hudFlash;
    private static int pointAlong, pointAcross, pointUp, projectedX, projectedY, projectedDepth, pointTile;
    // HUD: the message queued (115, 121..124) and its age, popup 1's text, the checkpoint and lap it was for
    private static int message, messageTime, shownCounter, shownLap;
    private static String popup;
    // per tile boundary: the road's centre (along, right, up), its heading's sine and cosine, and the
    // highest screen y of the road between it and the car (nearer hill crests hide what lies beyond)
    private static final int[] viewAlong = new int[VIEW + 1], viewAcross = new int[VIEW + 1], viewUp = new int[VIEW + 1];
    private static final int[] viewSin = new int[VIEW + 1], viewCos = new int[VIEW + 1], viewClip = new int[VIEW + 1];
    // per tile: segment, tile in the travel direction (-10..L+9), road edges, bend, slope, and kind:
    // 1 road (else in a node), 2 the next checkpoint, 4/8 a crossing road on the left/right,
    // 16 the segment's data runs against the travel direction
    private static final int[] viewSeg = new int[VIEW], viewTile = new int[VIEW], viewLeft = new int[VIEW];
    private static final int[] viewRight = new int[VIEW], viewCurve = new int[VIEW], viewSlope = new int[VIEW];
    private static final int[] viewKind = new int[VIEW];
    // what drawRace draws over the road, sorted by depth
    private static final int ITEMS = 160;
    private static final int[] itemZ = new int[ITEMS], itemX = new int[ITEMS], itemY = new int[ITEMS];
    private static final int[] itemZoom = new int[ITEMS], itemCode = new int[ITEMS], itemClip = new int[ITEMS];
    private static final int[] order = new int[ITEMS];
    private static final Actor[] itemCar = new Actor[ITEMS];
    private static int itemCount;
    // fillStrip's corners seen from the camera, and on the screen
    private static final int[] stripX = new int[4], stripY = new int[4], stripZ = new int[4], stripPolygonX = new int[8], stripPolygonY = new int[8];

    // The road from BEHIND tiles behind the player on, straight on through each node, and the camera.
    private static void buildView() {
        Actor p = player;
        int seg = p.segmentId, x = p.localX - BEHIND, side = p.compassDir, n = 0;
        boolean back = p.towardNodeB;
        int node = back ? segmentNodeB[seg] : segmentNodeA[seg];
        // tiles of a node that the crossing road covers, on each side of the node's middle
        int crossingTiles = (halfWidth + 2047) >> 11;
        int[] checkSeg = checkpointSegments[levelIndex], checkTile = checkpointTiles[levelIndex];
        for (; n < VIEW; n++, x++) {
            int tileCount = segmentTileCounts[seg];
            if (x >= tileCount + 10) {
                int next = getAheadSegment(node, side);
                if (next != 255 && next != seg) {
                    x -= tileCount + 20;
                    back = segmentNodeA[next] == node;
                    seg = next;
                    node = back ? segmentNodeB[seg] : segmentNodeA[seg];
                    tileCount = segmentTileCounts[seg];
                } else if (x >= tileCount + 10 + crossingTiles && n > BEHIND) { // the car can overrun a dead end
                    break;
                }
            }
            boolean reversed = back != (segmentReversed != null && segmentReversed[seg]);
            int kind = reversed ? 16 : 0, left = -halfWidth, right = halfWidth;
            viewCurve[n] = viewSlope[n] = 0;
            if (x >= 0 && x < tileCount) {
                int i = segmentTileStarts[seg] + (reversed ? tileCount - 1 - x : x), flags = tileEdgeFlags[i];
                viewCurve[n] = reversed ? -tileCurves[i] : tileCurves[i];
                viewSlope[n] = reversed ? -tileSlopes[i] : tileSlopes[i];
                left += ((reversed ? flags >> 4 : flags >> 2) & 3) * laneWidth;
                right -= ((reversed ? flags >> 2 : flags >> 4) & 3) * laneWidth;
                kind |= 1;
                if (p.checkpointsPassed < checkSeg.length && checkSeg[p.checkpointsPassed] == seg && checkTile[p.checkpointsPassed] == (back ? tileCount - 1 - x : x)) {
                    kind |= 2;
                }
            } else if (x < crossingTiles - 10 || x >= tileCount + 10 - crossingTiles) {
                int end = x >= 0 ? node : back ? segmentNodeA[seg] : segmentNodeB[seg];
                kind |= (getLeftSegment(end, side) != 255 ? 4 : 0) | (getRightSegment(end, side) != 255 ? 8 : 0);
            }
            viewSeg[n] = seg;
            viewTile[n] = x;
            viewLeft[n] = left;
            viewRight[n] = right;
            viewKind[n] = kind;
        }
        viewCount = n;
        // the boundaries; heights are taken against the slope under the car, so the camera tilts with it
        int along = 0, across = 0, up = 0, heading = 0, carHeading = 0;
        for (int k = 0; k <= n; k++) {
            viewAlong[k] = along;
            viewAcross[k] = across;
            viewUp[k] = up;
            viewSin[k] = sin(heading);
            viewCos[k] = cos(heading);
            if (k == BEHIND && k < n) {
                carHeading = heading + (viewCurve[k] * p.subTilePos >> 11);
            }
            if (k < n) {
                along += viewCos[k] >> 1;
                across -= viewSin[k] >> 1;
                up += (viewSlope[k] - viewSlope[minInt(BEHIND, n - 1)]) * SLOPE_H;
                heading += viewCurve[k];
            }
        }
        // The camera turns with cameraHeading, which Actor eases to the car's heading, and circles the
        // car so that it stays in the middle; the jump camera (cameraLift up to 30) lifts, pulls back and
        // looks down so that the car stays at y 390.
        cameraBack = halfWidth * 8 / 5;
        focalLength = 850 * FOCAL / cameraBack;
        int lift = maxInt(cameraLift, 0), distance = cameraBack + cameraBack * lift / 60, high = (cameraBack >> 1) + cameraBack * lift / 60;
        horizonY = HORIZON + shakeY + 200 - high * FOCAL / distance;
        cameraSin = sin(carHeading + cameraHeading - roadAxisAngle);
        cameraCos = cos(carHeading + cameraHeading - roadAxisAngle);
        cameraAlong = cameraAcross = cameraUp = 0;
        if (n > BEHIND) {
            viewPoint((BEHIND << 11) + p.subTilePos, p.posY);
            cameraAlong = pointAlong - (distance * cameraCos >> 12);
            cameraAcross = pointAcross + (distance * cameraSin >> 12);
            cameraUp = pointUp + high;
        }
        int clip = 480;
        for (int k = 0; k <= n; k++) {
            if (k > BEHIND && toScreen(viewAlong[k], viewAcross[k], viewUp[k])) {
                clip = minInt(clip, projectedY);
            }
            viewClip[k] = clip;
        }
    }

    // The world point s along the view (2048 a tile, from its first boundary) and l right of the road's
    // middle, into pointAlong, pointAcross, pointUp (along, right, up); pointTile its tile.
    private static void viewPoint(int s, int l) {
        int k = s >> 11, t = s & 2047;
        pointAlong = viewAlong[k] + ((viewAlong[k + 1] - viewAlong[k]) * t >> 11) + (l * viewSin[k] >> 12);
        pointAcross = viewAcross[k] + ((viewAcross[k + 1] - viewAcross[k]) * t >> 11) + (l * viewCos[k] >> 12);
        pointUp = viewUp[k] + ((viewUp[k + 1] - viewUp[k]) * t >> 11);
        pointTile = k;
    }

    // A world point to the screen (projectedX, projectedY) at depth projectedDepth; false when it is
    // not in front of the camera.
    private static boolean toScreen(int f, int r, int y) {
        long deltaAlong = f - cameraAlong, deltaAcross = r - cameraAcross;
        projectedDepth = (int) (deltaAlong * cameraCos - deltaAcross * cameraSin >> 12);
        if (projectedDepth < NEAR) {
            return false;
        }
        projectedX = 400 + shakeX + (int) ((deltaAlong * cameraSin + deltaAcross * cameraCos >> 12) * FOCAL / projectedDepth);
        projectedY = horizonY - (int) ((long) (y - cameraUp) * FOCAL / projectedDepth);
        return true;
    }

    // The strip of tile k from lateralFrom to lateralTo right of the middle, cut at the camera's near
    // plane. It reaches reach units into the farther strip, drawn before, and its triangles' shared edge
    // is drawn too, so no seam is left between them.
    private static void fillStrip(Graphics g, int k, int lateralFrom, int lateralTo, int rgb, int reach) {
        int[] cornerX = stripX, cornerY = stripY, cornerZ = stripZ, polygonX = stripPolygonX, polygonY = stripPolygonY;
        for (int c = 0; c < 4; c++) {
            int b = k + (c >> 1), l = c == 1 || c == 2 ? lateralTo : lateralFrom;
            long deltaAlong = viewAlong[b] + (l * viewSin[b] + (c >> 1) * viewCos[b] * reach >> 12) - cameraAlong;
            long deltaAcross = viewAcross[b] + (l * viewCos[b] - (c >> 1) * viewSin[b] * reach >> 12) - cameraAcross;
            cornerZ[c] = (int) (deltaAlong * cameraCos - deltaAcross * cameraSin >> 12);
            cornerX[c] = (int) (deltaAlong * cameraSin + deltaAcross * cameraCos >> 12);
            cornerY[c] = viewUp[b] - cameraUp;
        }
        int m = 0;
        for (int c = 0; c < 4; c++) {
            int d = (c + 1) & 3;
            if (cornerZ[c] >= NEAR) {
                polygonX[m] = 400 + shakeX + (int) ((long) cornerX[c] * FOCAL / cornerZ[c]);
                polygonY[m++] = horizonY - (int) ((long) cornerY[c] * FOCAL / cornerZ[c]);
            }
            if (cornerZ[c] >= NEAR != cornerZ[d] >= NEAR) {
                long t = ((long) (NEAR - cornerZ[c]) << 12) / (cornerZ[d] - cornerZ[c]);
                polygonX[m] = 400 + shakeX + (int) ((cornerX[c] + ((cornerX[d] - cornerX[c]) * t >> 12)) * FOCAL / NEAR);
                polygonY[m++] = horizonY - (int) ((cornerY[c] + ((cornerY[d] - cornerY[c]) * t >> 12)) * FOCAL / NEAR);
            }
        }
        g.setColor(rgb);
        for (int i = 2; i < m; i++) {
            g.fillTriangle(polygonX[0], polygonY[0], polygonX[i - 1], polygonY[i - 1], polygonX[i], polygonY[i]);
            if (i > 2) {
                g.drawLine(polygonX[0], polygonY[0], polygonX[i - 1], polygonY[i - 1]);
            }
        }
    }

    private static void addCar(Actor a) {
        if (a != null && (a == player || a.inPlay) && itemCount < ITEMS) {
            placeSprite(a);
            if (a.screenZoom > 0) {
                itemCar[itemCount] = a;
                addItem(viewClip[pointTile]);
            }
        }
    }

    // An object on tile k, l right of the middle, height up.
    private static void addObject(int k, int l, int up, int code) {
        viewPoint((k << 11) + 1024, l);
        if (itemCount < ITEMS && toScreen(pointAlong, pointAcross, pointUp + up * LIFT_H)) {
            itemCar[itemCount] = null;
            itemCode[itemCount] = code;
            addItem(viewClip[k]);
        }
    }

    private static void addItem(int clip) {
        itemZ[itemCount] = projectedDepth;
        itemX[itemCount] = projectedX;
        itemY[itemCount] = projectedY;
        itemZoom[itemCount] = (int) (((long) cameraBack << 12) / projectedDepth);
        itemClip[itemCount] = clip;
        order[itemCount] = itemCount++;
    }

    // A race starts: no U-turn, fade, jump camera lift, popup or flash; the camera behind the car.
    static void resetView() {
        uTurnStep = -1;
        uTurnRequested = fadingIn = false;
        fadeLevel = hudFlash = message = 0;
        cameraLift = -1;
        clearPopups();
        popup = null;
        shownCounter = player.checkpointsPassed;
        shownLap = player.loopCount;
        playerVisible = true;
        resetCamera();
    }

    // The HUD: time, laps and checkpoints, place, speed, the nitro and tension meters and the car's
    // state, the messages of queueHudMessage (115, 121..124), of showHint and of a jump, and the red flash of
    // damage.
    private static void drawHud(Graphics g) {
        Actor p = player;
        long tenths = timerMs / 100;
        hudText(g, "TIME " + tenths / 600 + ":" + tenths / 100 % 6 + tenths / 10 % 10 + "." + tenths % 10, 12, 8, 0xFFFFFF, 0);
        int checks = checkpointSegments[levelIndex].length, laps = lapCounts[levelIndex];
        if (checks > 0) {
            hudText(g, (laps > 1 ? "LAP " + minInt(p.loopCount, laps) + "/" + laps + "   " : "") + "CHECKPOINT "
                    + minInt(p.checkpointsPassed, checks) + "/" + checks, 12, 36, 0xFFFFFF, 0);
        }
        String mission = missionText(levelIndex);
        if (mission != null) {
            hudText(g, mission, 12, 64, 0xFFFFFF, 0);
        }
        if (enemyCount > 0) {
            hudText(g, "PLACE " + p.racePlace + "/" + (enemyCount + 1), 788, 8, 0xFFFFFF, Graphics.RIGHT);
        }
        hudText(g, toKmh(p.speed) + " km/h", 12, 444, 0xFFFFFF, 0);
        hudBar(g, 160, 444, "NITRO", p.nitroCapacity > 0 ? nitroMeter * 100 / p.nitroCapacity : 0, 0x30A0FF);
        hudBar(g, 470, 444, "CAR", p.carHealth, p.carHealth > 66 ? 0x40E040 : p.carHealth > 33 ? 0xF0E000 : 0xF03030);
        // The tension meter where it counts: the chaser comes at 100, mode 17 fails there.
        if (hasChaser || missionMode == 17) {
            hudBar(g, 470, 36, "TENSION", tensionLevel, 0xF07020);
        }
        // The way to leave the node ahead by toward the next checkpoint, as the car faces, from the
        // middle of the segment on, where the player's car has updatePathing look at that node.
        if (showArrow && uTurnStep < 0 && p.localX >= segmentTileCounts[p.segmentId] >> 1) {
            int way = (guideSide - p.compassDir + 4) % 4;
            int pointX = way == 1 ? 1 : way == 3 ? -1 : 0, pointY = way == 0 ? -1 : way == 2 ? 1 : 0;
            g.setColor(0xFFD000);
            g.fillTriangle(400 + 24 * pointX, 44 + 24 * pointY,
                    400 - 12 * pointX - 18 * pointY, 44 - 12 * pointY + 18 * pointX, 400 - 12 * pointX + 18 * pointY, 44 - 12 * pointY - 18 * pointX);
            hudText(g, new String[] {"AHEAD", "TURN RIGHT", "U-TURN", "TURN LEFT"}[way], 400, 72, 0xFFD000, Graphics.HCENTER);
        }
        if (queuedMessage == 115 || queuedMessage >= 121 && queuedMessage <= 124) {
            message = queuedMessage;
            messageTime = 0;
        }
        if (message != 0 && (messageTime += frameDelta) < 8192) {
            hudText(g, message == 115 ? "RIVAL WRECKED" : new String[] {"NITRO", "BONUS", "REPAIRED", "TENSION RESET", "U-TURN"}[message - 121], 400, 110, 0x80E0FF, Graphics.HCENTER);
        }
        if (showJump) {
            hudText(g, jumpTextLeft > 0 ? "JUMP " + lastJumpLength + " m" : "JUMP!", 400, 140, 0xFFD000, Graphics.HCENTER);
        }
        g.setColor(0xF02020);
        for (int i = 0; i < hudFlash >> 8; i++) {
            g.drawRect(i, i, 799 - 2 * i, 479 - 2 * i);
        }
    }

    // What decides the mission against its limit, for the modes that have one: the gap to the
    // target car (7 fails at 0 or above 70 for a while, 16 at 90 or above), the knock-out (8: of
    // the rivalsLeft + 1 cars still in, the last through a lap's end, lapFinishers counting them, is
    // out, while a rival is left), hits, pickups (4) and smashes (5) against the fewest that pass (row
    // 2 of medalThresholds), smashes against 19's limit, the jump length or count, the time held above
    // the speed (21) and the time left below the speed (22).
    private static String missionText(int level) {
        switch (missionMode) {
            case 4:
                return "PICKUPS " + collectedCount + "/" + medalThresholds[2][level];
            case 5:
                return "SMASHED " + smashCount + "/" + medalThresholds[2][level];
            case 6:
                return "JUMP " + jumpMeters + "/" + missionTargets[level] + " m";
            case 7:
                return "GAP " + targetGap + "/70";
            case 8:
                return resultDecided || rivalsLeft <= 0 ? null : "LAST OF " + (rivalsLeft + 1) + " OUT  THROUGH " + lapFinishers;
            case 10:
                return "HITS " + hitCount + "/" + missionTargets[level];
            case 16:
                return "GAP " + targetGap + "/90";
            case 19:
                return "SMASHED " + smashCount + "/" + missionTargets[level];
            case 20:
                return "JUMPS " + rampJumps + "/" + missionTargets[level];
            case 21:
                return "ABOVE " + medalThresholds[2][level] + " km/h " + fastTimeMs / 100 / 10.0 + "/" + missionTargets[level] + " s";
            case 22:
                return slowTimeLeft / 100 / 10.0 + "/" + missionTargets[level] + " s LEFT BELOW " + minSpeeds[level] + " km/h";
        }
        return null;
    }

    private static void hudText(Graphics g, String s, int x, int y, int rgb, int anchor) {
        g.setColor(0);
        g.drawString(s, x + 2, y + 2, anchor);
        g.setColor(rgb);
        g.drawString(s, x, y, anchor);
    }

    // A labelled meter on the bottom line, percent full.
    private static void hudBar(Graphics g, int x, int y, String label, int percent, int rgb) {
        hudText(g, label, x, y, 0xFFFFFF, 0);
        g.setColor(0);
        g.fillRect(x + 100, y + 6, 160, 16);
        g.setColor(rgb);
        g.fillRect(x + 100, y + 6, maxInt(0, minInt(percent, 100)) * 160 / 100, 16);
        g.setColor(0xFFFFFF);
        g.drawRect(x + 100, y + 6, 160, 16);
    }

    // Track object id (frame id of the objects' sprite) at zoom (Q12), its anchor at x, y; a plain box
    // where that sprite is missing.
    private static void drawObject(Graphics g, int id, int x, int y, int zoom) {
        if (sprites != null && sprites[OBJECT_SPRITE] != null) {
            sprites[OBJECT_SPRITE].drawFrameScaled(g, id, x, y, 0, fixedToInt(zoom * 100));
            return;
        }
        int w = fixedToInt(zoom * 40);
        g.setColor(id == 6 ? 0x2080FF : id == 7 ? 0xFFD000 : id == 8 ? 0x20E040 : id == 12 ? 0xE02020 : 0xA06030);
        g.fillRect(x - w / 2, y - w, w, w);
    }

    // ---------------------------------------------------------------- resources

    // A pack is a folder of resources; chunk i of pack p is the file /p/i.bin, /p/i.wav or /p/i.png,
    // and its extension is its type.
    private static final String[] CHUNK_TYPES = { "bin", "wav", "png" };
    private static String source;

    static void selectSource(String file) {
        source = file;
    }

    /**
     * Reads chunk index of the selected pack, sets loadedType and makes it the stream that readByte
     * reads; null where the pack has no such chunk.
     */
    static byte[] loadChunk(int index) {
        for (int type = 0; type < CHUNK_TYPES.length; type++) {
            try (java.io.InputStream in = GameCanvas.class.getResourceAsStream(
                    "/" + source + "/" + index + "." + CHUNK_TYPES[type])) {
                if (in != null) {
                    loadedType = type;
                    stream = in.readAllBytes();
                    streamPos = 0;
                    return stream;
                }
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return null;
    }

    static String mimeType(int type) {
        return type == 1 ? "audio/x-wav" : type == 2 ? "image/png" : "application/octet-stream";
    }

    // The JVM's collector frees what the sound players let go.
    static void freeMemory() {
    }

    // ---------------------------------------------------------------- track

    /*
     * The pack "levels", little-endian (u8, s8, u16, s16).
     * 0.bin, the road network: u8 segments, u8 nodes, u16 laneWidth, u16 halfWidth, u8 lanes
     *   (laneCount), u8 playerLaneMask (the lanes of the player's way, as bits);
     *   each segment: u8 node B (tile -10 end), u8 node A (tile L+9 end), u8 tiles L, u8 flags
     *     (1 closed, 2 no spawning), u8 runs, runs x (u8 tiles, s8 tileCurves, s8 tileSlopes,
     *     u8 flags: bits 0-5 tileEdgeFlags, 6 a hole, 7 no shadow);
     *   each node: 4 x u8 circuitNeighbors (255 none), u8 flags (bit s side s closed, 4 + s a wall);
     *   u8 object kinds, each: u8 kindBreakAnims, u16 kindHeights, u8 kindPassFlags, u8 entryDataA
     *     type, u16 entryDataA flags, u8 span pairs, pairs x (s16 low, s16 high) (kindSpans);
     *   u8 objects, each: u8 segment, s8 tile, u8 kind (+128 mirrored), s16 objectLateralOffsets, s16 objectElevations;
     *   u8 roadside sprites, each: u8 segment, u8 tile, u8 kind (+128 mirrored).
     * 1.bin, the levels: u8 count, each: the LEVEL fields (b u8, s u16) missionMode, laps, time limit
     *   (timeLimits), checkpointTimeBonus, minSpeeds, 3 x medalThresholds, maxPassPlaces, missionTargets,
     *   actorBaseIds, traffic cars, rivals, respawnDelays, actorStates, startHealths,
     *   secondFrameSet, rivalMaxHealth, targetRivalNumber, rivalsLeft, flags (1 chaser, 2 traffic,
     *   4 parallelTrafficStops, 8 rival 0 hasBoostRight, 16 rival 1 flipped), player's car, rivals' car, start
     *   segment, tile, side; then u8 checkpoints, each u8 segment, u8 tile; u8 route, route exits.
     * 2.bin, the cars: u8 count, each: u8 sprite, u8 alternative crash frames, 28 x s16
     *   carSpecs, u8 gears, gears x u16 top km/h, gears x u16 gearAccelTimes / 100, u16 brakes
     *   km/h a second, u16 accelRate, u16 reverse km/h, 3 x u16 nitro 3/4/5 km/h, u16 nitro tank;
     *   then 12 x u8 damageByType, u8 upgrade slots, u8 upgrade levels, slots x levels x 9 u8
     *   upgradeTable, slots x u8 upgradeLevels.
     */
    private static final String LEVEL = "bbsbbsssbsbbbbbbbbbbbbbbbb";
    static int[][] levelInfo, levelRoutes, carTypes;
    static byte[] nodeFlags, segmentFlags;
    // The view's heading base (see updateRace) and the exit that leads to the next checkpoint.
    static int viewBase, guideSide;
    static int[] scores = new int[9];

    private static int readUnsignedByte() {
        return SoundEffects.readUnsignedByte();
    }

    private static int readSignedShort() {
        return (short) SoundEffects.readUnsignedShort();
    }

    // The level table and the cars are read once, the network at each race (a race changes it).
    static void loadLevels() {
        selectSource("levels");
        if (levelInfo == null) {
            loadChunk(1);
            int n = readUnsignedByte();
            levelInfo = new int[n][];
            levelRoutes = new int[n][];
            checkpointSegments = new int[n][];
            checkpointTiles = new int[n][];
            medalThresholds = new short[3][n];
            int[][] columns = new int[18][n];
            for (int i = 0; i < n; i++) {
                int[] l = levelInfo[i] = new int[LEVEL.length()];
                for (int k = 0; k < l.length; k++) {
                    l[k] = LEVEL.charAt(k) == 's' ? readSignedShort() & 0xFFFF : readUnsignedByte();
                    if (k < 18) {
                        columns[k][i] = l[k];
                    }
                }
                for (int k = 0; k < 3; k++) {
                    medalThresholds[k][i] = (short) l[5 + k];
                }
                int checkpoints = readUnsignedByte();
                checkpointSegments[i] = new int[checkpoints];
                checkpointTiles[i] = new int[checkpoints];
                for (int k = 0; k < checkpoints; k++) {
                    checkpointSegments[i][k] = readUnsignedByte();
                    checkpointTiles[i][k] = readUnsignedByte();
                }
                levelRoutes[i] = new int[readUnsignedByte()];
                for (int k = 0; k < levelRoutes[i].length; k++) {
                    levelRoutes[i][k] = readUnsignedByte();
                }
            }
            lapCounts = columns[1];
            timeLimits = columns[2];
            checkpointTimeBonus = columns[3];
            minSpeeds = columns[4];
            maxPassPlaces = columns[8];
            missionTargets = columns[9];
            actorBaseIds = columns[10];
            trafficCounts = columns[11];
            respawnDelays = columns[13];
            actorStates = columns[14];
            startHealths = columns[15];
            secondFrameSet = columns[16];
            rivalMaxHealth = columns[17];
            nextCheckpointSegments = new int[n];
            nextCheckpointTiles = new int[n];
            cellTypes = new int[n];
            bestTimes = new int[n];

            loadChunk(2);
            carTypes = new int[readUnsignedByte()][];
            carDrawInfo = new int[carTypes.length][6];
            for (int t = 0; t < carTypes.length; t++) {
                int[] c = new int[31];
                for (int k = 0; k < 30; k++) {
                    c[k] = k < 2 ? readUnsignedByte() : readSignedShort();
                }
                c[30] = readUnsignedByte();
                c = java.util.Arrays.copyOf(c, 38 + c[30] * 2);
                for (int k = 31; k < c.length; k++) {
                    c[k] = readSignedShort() & 0xFFFF;
                }
                carTypes[t] = c;
                carDrawInfo[t][1] = c[0];
                carDrawInfo[t][5] = c[1];
            }
            damageByType = new int[12];
            for (int k = 0; k < 12; k++) {
                damageByType[k] = readUnsignedByte();
            }
            upgradeTable = new int[readUnsignedByte()][readUnsignedByte()][9];
            for (int[][] slot : upgradeTable) {
                for (int[] entry : slot) {
                    for (int k = 0; k < 9; k++) {
                        entry[k] = readUnsignedByte();
                    }
                }
            }
            upgradeLevels = new int[upgradeTable.length];
            for (int k = 0; k < upgradeLevels.length; k++) {
                upgradeLevels[k] = readUnsignedByte();
            }
        }

        loadChunk(0);
        int segments = readUnsignedByte(), nodes = readUnsignedByte();
        laneWidth = readSignedShort();
        halfWidth = readSignedShort();
        laneCount = readUnsignedByte();
        playerLaneMask = readUnsignedByte();
        playerLaneCount = Integer.bitCount(playerLaneMask);
        gridStart = firstLaneCenter = laneWidth / 2 - halfWidth;
        gridSpacing = laneWidth;
        segmentTileCounts = new short[segments];
        segmentTileStarts = new int[segments];
        segmentNodeA = new byte[segments];
        segmentNodeB = new byte[segments];
        segmentFlags = new byte[segments];
        segmentReversed = new boolean[segments];
        mapTiles = new short[segments][];
        objectLateralOffsets = new short[segments][];
        objectElevations = new short[segments][];
        collisionA = new short[segments][][];
        backgroundSprites = new short[segments][][];
        segmentCodes = new byte[segments][];
        byte[] curve = new byte[4096], slope = new byte[4096], flags = new byte[4096];
        int total = 0;
        for (int s = 0; s < segments; s++) {
            segmentNodeB[s] = (byte) readUnsignedByte();
            segmentNodeA[s] = (byte) readUnsignedByte();
            int length = segmentTileCounts[s] = (short) readUnsignedByte();
            segmentFlags[s] = readByte();
            segmentTileStarts[s] = total;
            mapTiles[s] = new short[length + 20];
            objectLateralOffsets[s] = new short[length + 20];
            objectElevations[s] = new short[length + 20];
            collisionA[s] = new short[length][0];
            backgroundSprites[s] = new short[length][0];
            segmentCodes[s] = new byte[length];
            for (int runs = readUnsignedByte(), x = 0; runs > 0; runs--) {
                int count = readUnsignedByte();
                byte c = readByte(), y = readByte(), f = readByte();
                for (; count > 0; count--, x++, total++) {
                    curve[total] = c;
                    slope[total] = y;
                    flags[total] = (byte) (f & 0x3F);
                    segmentCodes[s][x] = (byte) (f >> 4 & 0xC);
                }
            }
        }
        tileCurves = java.util.Arrays.copyOf(curve, total);
        tileSlopes = java.util.Arrays.copyOf(slope, total);
        tileEdgeFlags = java.util.Arrays.copyOf(flags, total);
        circuitNeighbors = new int[nodes][4];
        nodeFlags = new byte[nodes];
        for (int n = 0; n < nodes; n++) {
            for (int side = 0; side < 4; side++) {
                circuitNeighbors[n][side] = readUnsignedByte();
            }
            nodeFlags[n] = readByte();
        }
        int kinds = readUnsignedByte();
        kindBreakAnims = new int[kinds];
        kindHeights = new int[kinds];
        kindPassFlags = new int[kinds];
        entryWeights = new int[kinds];
        entryDataA = new short[kinds][11];
        kindSpans = new short[kinds][];
        for (int id = 0; id < kinds; id++) {
            kindBreakAnims[id] = readUnsignedByte();
            kindHeights[id] = readSignedShort() & 0xFFFF;
            kindPassFlags[id] = readUnsignedByte();
            entryWeights[id] = 1;
            entryDataA[id][0] = (short) readUnsignedByte();
            entryDataA[id][1] = (short) readSignedShort();
            int pairs = readUnsignedByte();
            if (pairs > 0) {
                kindSpans[id] = new short[pairs * 2];
                for (int k = 0; k < pairs * 2; k++) {
                    kindSpans[id][k] = (short) readSignedShort();
                }
            }
        }
        for (int objects = readUnsignedByte(); objects > 0; objects--) {
            int s = readUnsignedByte(), x = readByte() + 10, id = readUnsignedByte();
            mapTiles[s][x] = (short) (0x3000 | id & 0x7F | (id & 0x80) << 4);
            objectLateralOffsets[s][x] = (short) readSignedShort();
            objectElevations[s][x] = (short) readSignedShort();
        }
        for (int sprites = readUnsignedByte(); sprites > 0; sprites--) {
            int s = readUnsignedByte(), x = readUnsignedByte(), id = readUnsignedByte();
            short[] old = backgroundSprites[s][x];
            backgroundSprites[s][x] = java.util.Arrays.copyOf(old, old.length + 1);
            backgroundSprites[s][x][old.length] = (short) (0x3000 | id & 0x7F | (id & 0x80) << 4);
        }
    }

    static boolean isExitBlocked(int node, int exit) {
        return (nodeFlags[node] >> exit & 1) != 0;
    }

    // A closed side that is a wall: resting against it damages the car.
    static boolean isEdgeSolid(int node, int exit) {
        return (nodeFlags[node] >> exit + 4 & 1) != 0;
    }

    // No road (255) is closed too, so that chooseRandomExit never takes it.
    static boolean isRoadClosed(int segment) {
        return segment == 255 || (segmentFlags[segment] & 1) != 0;
    }

    // No shadow here; segmentCodes bit 3 (data flag bit 7), kept by Actor.mirror.
    static boolean hasNoShadow(int segment, int x) {
        return x >= 0 && x < segmentTileCounts[segment] && (segmentCodes[segment][x] & 8) != 0;
    }

    // True where the road has a hole (segmentCodes bit 2, data flag bit 6): a car sinks there and
    // does not land.
    static boolean hasHole(int segment, int x) {
        return x >= 0 && x < segmentTileCounts[segment] && (segmentCodes[segment][x] & 4) != 0;
    }

    // No car is spawned on this segment.
    static boolean isSpawnBlocked(int segment) {
        return (segmentFlags[segment] & 2) != 0;
    }

    // The segment on the left of a car heading side `side` at the node, 255 none.
    static int getLeftSegment(int node, int side) {
        return circuitNeighbors[node][(side + 3) % 4];
    }

    // The segment on the right.
    static int getRightSegment(int node, int side) {
        return circuitNeighbors[node][(side + 1) % 4];
    }

    // The segment straight ahead.
    static int getAheadSegment(int node, int side) {
        return circuitNeighbors[node][side];
    }

    // The side the player heads to now, from viewAngle: 0 is +512, 1 is 0, 2 is -512, 3 is 1024.
    static int getQuadrant() {
        return viewAngle > 256 && viewAngle <= 768 ? 0 : viewAngle > -256 && viewAngle <= 256 ? 1
                : viewAngle > -768 && viewAngle <= -256 ? 2 : 3;
    }

    // The length of a chain of segments with their nodes (10 tiles at each end).
    static int routeLength(int[] segments) {
        int sum = 0;
        for (int k = 0; segments != null && k < segments.length; k++) {
            sum += segmentTileCounts[segments[k]] + 20;
        }
        return sum;
    }

    // The node at the other end of segment s from node n.
    private static int otherEnd(int s, int n) {
        return segmentNodeA[s] == n ? segmentNodeB[s] : segmentNodeA[s];
    }

    // Shortest distances (routeLength) from a node to every node; via[n] is the last segment.
    private static int[] distances(int from, int[] via) {
        int n = circuitNeighbors.length;
        int[] cost = new int[n];
        boolean[] done = new boolean[n];
        java.util.Arrays.fill(cost, Integer.MAX_VALUE);
        cost[from] = 0;
        for (int u = from; u >= 0; ) {
            done[u] = true;
            for (int side = 0; side < 4; side++) {
                int s = circuitNeighbors[u][side];
                if (s != 255 && cost[u] + segmentTileCounts[s] + 20 < cost[otherEnd(s, u)]) {
                    cost[otherEnd(s, u)] = cost[u] + segmentTileCounts[s] + 20;
                    via[otherEnd(s, u)] = s;
                }
            }
            u = -1;
            for (int k = 0; k < n; k++) {
                if (!done[k] && cost[k] != Integer.MAX_VALUE && (u < 0 || cost[k] < cost[u])) {
                    u = k;
                }
            }
        }
        return cost;
    }

    // The segments of the shortest way between two nodes, listed from the lower node number to the
    // higher (buildRoute walks it backwards when it starts at the higher); null when none.
    static int[] shortestRoute(int fromNode, int toNode) {
        int a = minInt(fromNode, toNode), b = maxInt(fromNode, toNode);
        int[] via = new int[circuitNeighbors.length];
        if (a == b || distances(a, via)[b] == Integer.MAX_VALUE) {
            return null;
        }
        int count = 0;
        for (int n = b; n != a; n = otherEnd(via[n], n)) {
            count++;
        }
        int[] path = new int[count];
        for (int n = b; n != a; n = otherEnd(via[n], n)) {
            path[--count] = via[n];
        }
        return path;
    }

    // The road is drawn from the player's segment and tile by drawRace; the track keeps no cache, so
    // resetRoad, buildRoad and buildCumulative have nothing to do.
    static void resetRoad() {
    }

    static void buildRoad() {
    }

    // node is the one whose exits the junction turns read; the segment end ahead is in reach again.
    static void buildNode(int node, boolean ahead) {
        currentNode = node;
        isLoading = false;
    }

    static void buildCumulative(int segment) {
    }

    // guideSide: the side to leave the node ahead by, on the shortest way to the next checkpoint;
    // showArrow whether the way takes that node.
    static void updatePathing() {
        int node = player.nextNode, best = Integer.MAX_VALUE;
        int[] via = new int[circuitNeighbors.length];
        int[] fromB = distances(segmentNodeB[nextCheckpointSegment], via), fromA = distances(segmentNodeA[nextCheckpointSegment], via);
        for (int side = 0; side < 4; side++) {
            int s = circuitNeighbors[node][side];
            if (s != 255 && !isExitBlocked(node, side)) {
                int far = otherEnd(s, node);
                int cost = s == nextCheckpointSegment ? 0 : segmentTileCounts[s] + minInt(fromA[far], fromB[far]);
                if (cost < best) {
                    best = cost;
                    guideSide = side;
                }
            }
        }
        // a checkpoint still ahead on the player's own segment needs no turn at the node
        int tile = player.towardNodeB ? reverseIndex(nextCheckpointSegment, nextCheckpointTile) : nextCheckpointTile;
        showArrow = nextCheckpointSegment != player.segmentId || tile < player.localX;
    }

    // The camera straight behind the player's car (the start, the end of a U-turn).
    static void resetCamera() {
        cameraHeading = loadStep = player.bodyHeading;
    }

    // The player's physics step: a checkpoint or a lap passed starts popup 1; the damage flash fades.
    static void updateHudPopup() {
        if (player.checkpointsPassed != shownCounter || player.loopCount != shownLap) {
            popup = player.loopCount != shownLap ? "LAP " + player.loopCount : "CHECKPOINT";
            popupAge = 0;
            shownCounter = player.checkpointsPassed;
            shownLap = player.loopCount;
        }
        hudFlash = maxInt(0, hudFlash - frameDelta);
    }

    // The jump camera starts: the text popups go.
    static void clearPopups() {
        popupAge = gainTextAge = 4000;
        message = 0;
    }

    // ---------------------------------------------------------------- keys

    // keyFlags holds bit 1 << key of each held key, released those let go in this frame.
    static boolean isHeld(int key) {
        return (keyFlags >> key & 1) != 0;
    }

    static boolean isReleased(int key) {
        return (released >> key & 1) != 0;
    }

    // The key counts as up until it is pressed again.
    static void clearKeyState(int key) {
        keyFlags &= ~(1 << key);
        released &= ~(1 << key);
        keyStates[key] = 0;
    }

    static void clearKeys() {
        keyFlags = released = 0;
        java.util.Arrays.fill(keyStates, (byte) 0);
    }

    // A HUD message (115, 121..124), kept for the frame in which it is queued.
    static void queueHudMessage(int id) {
        queuedMessage = id;
    }

    // ---------------------------------------------------------------- game flow, score, HUD

    // 54 or 69: the race ends on the result screen (frame()).
    static void queueEvent(int event) {
        queuedEvent = event;
    }

    // (83, 84): state 83 lasts recoverTime time units, then the race goes on; (89, 69): the race ends.
    static void setPending(int first, int next) {
        if (next == RACE) {
            gameState = first;
        } else {
            queueEvent(next);
        }
    }

    // Per level, the shortest race time (raceTimeMs, ms) of a passed race; 0 = not passed yet.
    static int[] bestTimes;

    // The race is passed (the player's stop sequence starts): the level's best time is kept.
    static void recordBestTime(boolean passed) {
        if (passed && (bestTimes[levelIndex] == 0 || raceTimeMs < bestTimes[levelIndex])) {
            bestTimes[levelIndex] = raceTimeMs;
        }
    }

    // Actor calls it as a scripted drive (scriptedDrive 1) stops; nothing here starts such a drive.
    static void updateEndSequence() {
    }

    // The mission counters, zeroed at the start and when a scripted drive (scriptedDrive 1) ends.
    static void resetCounters() {
        java.util.Arrays.fill(scores, 0);
        raceTimeMs = fastTimeMs = smashCount = jumpMeters = rampJumps = hitCount = enemyHits = collectedCount = lapFinishers = 0;
        gapTimer = 0;
    }

    static boolean isOverlayDone() {
        return overlayTime <= 0;
    }

    // The chase's end (a hit in mode 23, the chaser's arrival): bonusStage 0, so Actor calls it once
    // and in mode 23 the car no longer accelerates; there it fails the race, whatever the place.
    static void startEndSequence() {
        bonusStage = 0;
        if (missionMode == 23 && !resultDecided) {
            goalIcon = goalValue;
            goalValue = 4;
            resultDecided = missionFailed = true;
        }
    }

    // Actor calls it at tutorial steps 3, 7 and 9; this game has no tutorial, so nothing happens.
    static void advanceTutorial(int step) {
    }

    // Hint 4, the only one, follows the player's U-turn: the HUD's message slot says so.
    static void showHint(int hint) {
        message = 125;
        messageTime = 0;
    }

    // The player's damage overlay, half a second of race time.
    static void showOverlay() {
        overlayTime = 2048;
    }

    // The tension meter (tensionLevel, 0..100): the chaser comes at 100, mode 17 fails there.
    static void addTension(int amount) {
        tensionLevel = minInt(100, tensionLevel + amount);
    }

    static void setTension(int value) {
        tensionLevel = value;
    }

    // scores[kind]: 0 jump lengths (also jumpMeters, mode 6), 1..3 nitro boosts of level 3..5,
    // 4 score pickups (also collectedCount, mode 4), 5 time, 6 distance in sub-tiles, 7
    // drifts, 8 health repaired.
    static void addScore(int kind, int amount) {
        scores[kind] += amount;
        if (kind == 0) {
            jumpMeters += amount;
        } else if (kind == 4) {
            collectedCount += amount;
        }
    }

    // The car's state dropped: the HUD flashes red for half a second.
    static void startDamageFlash(boolean flash) {
        if (flash) {
            hudFlash = 2048;
        }
    }

    // The flash, 255 as it starts down to 0.
    static int getFlashTimer() {
        return hudFlash * 255 / 2048;
    }

    // Popup 1, the checkpoint or lap passed, rising for 4000 time units (popupAge is its age) from
    // where the player's car set it (popupX, popupY).
    static void drawCheckpointPopup() {
        popupAge += frameDelta;
        if (popup != null) {
            hudText(graphics, popup, popupX, popupY - popupAge / 100, 0xFFD000, Graphics.HCENTER);
        }
    }

    // The time a checkpoint gave, rising for 4000 time units (gainTextAge is its age) from
    // where the player's car set it (gainTextX, gainTextY).
    static void drawGainText() {
        gainTextAge += frameDelta;
        String s = "+" + checkpointTimeBonus[levelIndex] + " s";
        graphics.setColor(0);
        graphics.drawString(s, gainTextX + 1, gainTextY + 1 - gainTextAge / 100, Graphics.HCENTER | Graphics.BOTTOM);
        graphics.setColor(0x40FF40);
        graphics.drawString(s, gainTextX, gainTextY - gainTextAge / 100, Graphics.HCENTER | Graphics.BOTTOM);
    }

    // Moves and draws the particles, one race frame on, and the shake of startShake.
    static void drawParticles() {
        int[] out = new int[4];
        for (int i = 0; i < particles.length; i++) {
            int[] p = particles[i];
            if (p == null || (p[8] -= frameDelta) <= 0) {
                particles[i] = null;
                continue;
            }
            // speeds in speed units, moved as the cars move (Actor.updatePhysics); gravity in g
            p[1] += fixedMul(p[5], frameDelta) * 3 / 100;
            p[2] += fixedMul(p[4], frameDelta) * 3 / 100;
            p[3] = maxInt(0, p[3] + fixedMul(p[6], frameDelta) * 3 / 100);
            p[6] -= fixedMul(p[7] * 10, frameDelta);
            if (p[0] == player.segmentId) {
                project(p[1] - (player.localX << 11) - player.subTilePos, p[2], p[3], out);
                drawActorSprite(Actor.effectSprite, p[9], out[3], out[0], out[1], 0, 0);
            }
        }
        shakeTime = maxInt(0, shakeTime - frameDelta);
        shakeX = shakeTime > 0 ? randomRange(-shake, shake + 1) : 0;
        shakeY = shakeTime > 0 ? randomRange(-shake, shake + 1) : 0;
    }

    // Shakes the view for duration ms by strength pixels. a and b pick the phone's shake and
    // vibration; a PC has only the view's.
    static void startShake(int duration, int a, int b, int strength) {
        shakeTime = duration * 4096 / 1000;
        shake = strength;
    }

    // ---------------------------------------------------------------- drawing

    // particles: segment, place along it (2048 a tile, the player's way), lateral, height, speeds
    // lateral, forward and up, gravity, life left, frame of the effect sprite
    private static final int[][] particles = new int[32][];
    private static int nextParticle, shakeTime, shake;
    static int shakeX, shakeY;

    /**
     * out = x, y, the road's y under the point, and scale (4096 at the player) of a point along
     * track units ahead of the player, lateral (the player's posY frame) and height above the road,
     * on the road the view drew last (drawRace). A point the view does not show (behind the camera,
     * past its end or on a road it does not run) gets scale 0, off the screen.
     */
    static void project(int along, int lateral, int height, int[] out) {
        long s = (long) along + (BEHIND << 11) + player.subTilePos;
        out[0] = out[1] = out[2] = -1000;
        out[3] = 0;
        if (s >= 0 && s < (long) viewCount << 11) {
            viewPoint((int) s, lateral);
            if (toScreen(pointAlong, pointAcross, pointUp)) {
                out[0] = projectedX;
                out[2] = projectedY;
                out[1] = projectedY - (int) ((long) height * LIFT_H * FOCAL / projectedDepth);
                out[3] = (int) (((long) cameraBack << 12) / projectedDepth);
            }
        }
    }

    // Screen place (screenX, screenY), road y under it (roadScreenY, the shadow's) and zoom
    // (screenZoom, 4096 at the player) of a car, seen from behind the player; posY is one lateral
    // frame for every car.
    static void placeSprite(Actor a) {
        int[] out = new int[4];
        project(player.trackDistanceTo(a), a.posY, a.altitude, out);
        a.screenX = out[0];
        a.screenY = out[1];
        a.roadScreenY = out[2];
        a.screenZoom = out[3];
    }

    // The collector takes the shape data the actor let go.
    static void releaseShapes() {
    }

    // setFlagBit, resetChannels and clearFlagBits frame a MenuPanel's paint for its pendingSound,
    // which stays -1: nothing to do.
    static void setFlagBit() {
    }

    static void clearFlagBits() {
    }

    static void resetChannels(int sound) {
    }

    // The colour of fillWithDrawColor.
    static void setDrawColor(int rgb) {
        graphics.setColor(rgb);
    }

    static void fillWithDrawColor(int x, int y, int w, int h) {
        graphics.fillRect(x, y, w, h);
    }

    static void fillRect(Graphics g, int x, int y, int w, int h) {
        g.fillRect(x, y, w, h);
    }

    static void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3) {
        g.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    // Frame id of the effect sprite (3 smoke, 6 brake light, 21..25 flame) at scale (4096 its
    // size), flipped by flags, in palette variant (1 lit brake light or nitro 4 flame, 2 nitro 5).
    static void drawEffect(int id, int scale, int x, int y, int flags, int variant) {
        drawActorSprite(Actor.effectSprite, id, scale, x, y, flags, variant);
        Actor.effectSprite.setPalette(0);
    }

    // Animation id of the effect sprite at the step that frame reaches out of duration, the last
    // step from there on; scale 4096 draws it at its size.
    static void drawAnimation(int id, int scale, int x, int y, int frame, int duration) {
        Sprite s = Actor.effectSprite;
        int step = minInt(frame * s.frameCount(id) / duration, s.frameCount(id) - 1);
        drawActorSprite(s, s.frameId(id, step), scale, x, y, 0, 0);
    }

    static void drawActorSprite(Sprite s, int frame, int scale, int x, int y, int flags, int palette) {
        s.setPalette(palette);
        s.drawFrameScaled(graphics, frame, x, y, flags, fixedToInt(scale * 100));
    }

    // A damage smoke bubble (frame 3 or 4) that rises for life time units; b, the same, is unused.
    static void pushSmokeParticle(int segment, int x, int lateral, int subTile, int height, int life, int frame, int b) {
        pushAnimatedParticle(segment, x, lateral, subTile, height, 0, 0, toFixed(2), 0, frame, life, 0, 0, false);
    }

    // A particle at tile x + subTile of segment: speeds in speed units, gravity in g (4096 = 1 g),
    // life in time units, frame of the effect sprite. spin, kind and last are not drawn.
    static void pushAnimatedParticle(int segment, int x, int lateral, int subTile, int height, int velocityLateral, int velocityForward,
            int velocityUp, int gravity, int frame, int life, int spin, int kind, boolean last) {
        particles[nextParticle] = new int[] { segment, (x << 11) + subTile, lateral, height, velocityLateral, velocityForward, velocityUp, gravity, life, frame };
        nextParticle = (nextParticle + 1) % particles.length;
    }

    // The runtime's Graphics draws opaque: the hint frames are see-through in their image instead.
    void beginBlend(int a, int b, int c, int d) {
    }

    // frameA at (x + p, y + r), and with flag frameB at (x + q, y): the steering arrows side by
    // side, the brake button's face over its rim.
    void drawFramePair(Graphics g, Sprite s, int frameA, int frameB, int x, int y, int p, int q, int r, boolean flag) {
        s.paintFrame(g, frameA, x + p, y + r, 0);
        if (flag) {
            s.paintFrame(g, frameB, x + q, y, 0);
        }
    }

    void endBlend() {
    }
}
