package com.solsatra.android.GAND.GloftDRV5.S800x480;

import java.util.Random;

import runtime.core.ui.Canvas;
import runtime.core.ui.Display;
import runtime.core.ui.Graphics;

/**
 * The engine: screen, game loop, input and the state every Actor reads. Fixed point is 12 bits
 * (4096 = 1.0), angles are 2048 units a turn, speeds are toFixed(km/h) * 10 / 36 and time runs at
 * 4096 units a second. It does not implement GameConstants: fields such as fadeSpeed, goalValue
 * and jumpCharge are its own, not those constants.
 */
public class GameCanvas extends Canvas implements Runnable, InputListener {

    // application state and screens
    static boolean shutdown;
    static int gameState, gameState2, levelIndex, currentLevel2, storyStep, activeIndex, tickCount;
    static boolean inStage, raceFinished, isEnded, isMenuOpen, pauseEnabled, pausedFlag, isLoading, blinkOn2;
    static Object currentMenu;

    // sound
    static boolean soundOn, musicOn;
    static int accelX, hoverIndexA, fadeSpeed;

    // data stream read by readByte, and the last chunk's type
    static byte[] stream;
    static int streamPos, loadedType;

    // drawing
    static Graphics graphics;
    static Sprite[] sprites;
    static GameCanvas renderer;
    static boolean flagIz;
    static int cursorIndex, focalLength, frameCounter;
    static long dragStartTime;

    // keys
    static byte[] dataBuffer1;
    static int keyFlags, keyRepeat, queuedKey, steerInput, lastScore, autoSteerDirection;
    static boolean extraOption, toggleA, toggleC;

    // time
    static int frameTime, frameDelta, frameDelta2, frameScale, frameTick;
    static long animTick, bestTime, timeLong, lapTime, startTime, startTime2, elapsedTime;
    static int shotCount, lastFrameTime2;

    // cars
    static Actor player, bonusObject;
    static Actor[] cars, cars2;
    static int enemyCount, collisionSide, countJd, counterJc, cursorRow;
    static boolean bossActive, flagJb, spawnOncoming, mirrored, mirrored2;

    // track: per segment, per tile (flat, from rowOffsets[segment]) and per node
    static short[] rowHeights;
    static int[] rowOffsets;
    static byte[] cellData, frameYsOut, flagData, edgeIndexA, edgeIndexB;
    static boolean[] flagTable2;
    static int[][] circuitNeighbors;
    static short[][] mapTiles, mapFlagsB, mapFlagsC;
    static short[][][] collisionA, backgroundSprites;
    static byte[][] segmentCodes;
    static short[][] entryDataA, entryDataB;
    static int[] offsetsImg, entryWeights, entryOffsets2, entryKinds;
    static int tileSize, halfWidth, offsetE, dirIndex, bitCount, segmentDivisor, gridStart, gridSpacing;
    static int currentNode, circuitId, activeMode, cameraShiftY, frameRow, curveOffset, slopeOffset, cellCount;
    static boolean isFocused, pendingNodeSwitch, flagSeen, routeFinished;

    // camera and view
    static int viewAngle, targetViewAngle, roadCurve, cameraX, cameraYaw, cameraAngle;
    static int cameraOrientation, cameraZ2, offsetX, angle, emitterTrack, loadStep, delayA, lockedPosition, mapOffsetX;
    static boolean straightView, onRoad, needsRedraw, turning, cameraLocked, cameraFollow, cornerFlag, firstFrame;
    static int uTurnStep, uTurnDirection, fadeLevel;
    static boolean uTurnRequested, fadingIn, emitterActive, dirty2;

    // per level
    static int[] actorBaseIds, actorTypes, actorStates, bonusTimes, cellTypes, carCount, entrySoundFlags;
    static int[] entryAttackPower, entryBlendModes, entryHeights, entryPriority, entryTileIndex, entrySpeedY;
    static int[] levelCounts, firstFrameSet, secondFrameSet, playerScores, trackIndices;
    static int[][] entryAnimFrames, entryAnimFramesSigned, actionTable;
    static short[][] entryStatTable;
    static int[][][] levelGrid;

    // mission result, score and HUD
    static boolean debugMode2, finishFlag, isMuted, hintVisible, showArrow, hasPendingAction, segmentScored;
    static boolean isBusy, isEnabled, isReady;
    static int goalValue, goalIcon, bonusStage, jumpCharge, nodeCount2, curSegment, distanceTravelled, hpCopy;
    static int collectedCount, elapsedB, dcCount, bestScore, hitCount, enemyHits, lastStep, rewardFlags;
    static int activeFlag, comboCount, blockMask, bonusPoints, bonusPending, effectValue, panelHeightA;
    static int accum, cursorX4, aiCount, spawnX, distanceB, longCounter, cameraY3, flashTimer;
    static int cameraY4, mapOffsetX2, mapOffsetY, idleTimeoutLimit, spawnY, playerX;

    private static final Random random = new Random();

    public GameCanvas(GloftDRV5 app, Display display) {
        renderer = this;
    }

    void start2() {
    }

    void resumeGame() {
    }

    void pauseGame() {
    }

    public void run() {
    }

    protected void paint(Graphics g) {
    }

    public int getScreen() {
        return 0;
    }

    public int getButtonValue() {
        return 0;
    }

    public void onButtonFocus(int type, int value, int id) {
    }

    public void onButtonLostFocus(int type, int value, int id) {
    }

    public void onButtonReleased(int type, int value, int id) {
    }

    public void onButtonDragged(int type, int value, int id) {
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
     * lo up to hi - 1; lo when the range is empty.
     */
    static int randomRange(int lo, int hi) {
        return hi > lo ? lo + random.nextInt(hi - lo) : lo;
    }

    // km/h to speed units: 50 km/h gives 56888.
    static int toFixedAngle(int kmh) {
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
    static int mirrorAngle(int d) {
        return 2048 - d;
    }

    static int reverseIndex(int segment, int x) {
        return rowHeights[segment] - 1 - x;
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

    // Loads the sprites into sprites[] and Actor's sprites.
    static void loadSprites() {
    }

    // Loads level levelIndex and places the cars on it.
    static void startRace() {
    }

    // One race frame of dt time units (4096 a second): the cars, the rules, then the camera.
    static void updateRace(int dt) {
    }

    // The road view with the cars, then the HUD.
    static void drawRace(Graphics g) {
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
                return null;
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

    static boolean isExitBlocked(int node, int exit) {
        return false;
    }

    static boolean isEdgeSolid(int node, int exit) {
        return false;
    }

    static boolean isRoadClosed(int segment) {
        return false;
    }

    static boolean isHidden(int segment, int x) {
        return false;
    }

    static boolean hasGround(int segment, int x) {
        return false;
    }

    static boolean isSolid(int segment) {
        return false;
    }

    static int getExitLane(int node, int side) {
        return 0;
    }

    static int getWrappedCorner(int node, int side) {
        return 0;
    }

    static int getCorner(int node, int side) {
        return 0;
    }

    static int getQuadrant() {
        return 0;
    }

    static int sumItemWeights(int[] segments) {
        return 0;
    }

    static int[] getEdgeSet(int fromNode, int toNode) {
        return null;
    }

    static void resetRoad() {
    }

    static void buildRoad() {
    }

    static void buildNode(int node, boolean ahead) {
    }

    static void buildCumulative(int segment) {
    }

    static void updatePathing() {
    }

    static void resetCamera() {
    }

    static void updateCamera2() {
    }

    static void resetStrings() {
    }

    // ---------------------------------------------------------------- keys

    static boolean isHeld(int key) {
        return false;
    }

    static boolean isReleased(int key) {
        return false;
    }

    static void clearKeyState(int key) {
    }

    static void clearKeys() {
    }

    static void queueKey(int id) {
    }

    // ---------------------------------------------------------------- game flow, score, HUD

    static void queueEvent(int event) {
    }

    static void setPending(int first, int next) {
    }

    static void updateState(boolean passed) {
    }

    static void updateEndSequence() {
    }

    static void resetCounters() {
    }

    static boolean isOverlayDone() {
        return false;
    }

    static void startEndSequence() {
    }

    static void advanceMenu(int step) {
    }

    static void showHint(int hint) {
    }

    static void showOverlay() {
    }

    static void addTension(int amount) {
    }

    static void setTension(int value) {
    }

    static void addScore(int kind, int amount) {
    }

    static void setFullRedraw(boolean flash) {
    }

    static int getFlashTimer() {
        return 0;
    }

    static void drawHud2() {
    }

    static void drawGainText() {
    }

    static void drawSlots() {
    }

    static void queueEffect(int duration, int a, int b, int strength) {
    }

    // ---------------------------------------------------------------- drawing

    static void placeSprite(Actor a) {
    }

    static void releaseShapes() {
    }

    static void setFlagBit() {
    }

    static void clearFlagBits() {
    }

    static void resetChannels(int sound) {
    }

    static void setDrawColor(int rgb) {
    }

    static void clipAndFill(int x, int y, int w, int h) {
    }

    static void fillRect(Graphics g, int x, int y, int w, int h) {
    }

    static void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3) {
    }

    static void drawEffect(int id, int scale, int x, int y, int flags, int variant) {
    }

    static void drawAnimation(int id, int scale, int x, int y, int frame, int duration) {
    }

    static void drawActorSprite(Sprite s, int frame, int scale, int x, int y, int flags, int palette) {
    }

    static void drawScaledSprite(int segment, int x, int lateral, int subTile, int height, int a, int frame, int b) {
    }

    static void pushAnimatedParticle(int segment, int x, int lateral, int subTile, int height, int vLateral, int vForward,
            int vUp, int life, int frame, int p11, int p12, int kind, boolean last) {
    }

    void beginBlend(int a, int b, int c, int d) {
    }

    void drawFramePair(Graphics g, Sprite s, int frameA, int frameB, int x, int y, int p, int q, int r, boolean flag) {
    }

    void endBlend() {
    }
}
