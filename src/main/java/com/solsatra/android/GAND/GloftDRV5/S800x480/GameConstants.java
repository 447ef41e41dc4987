package com.solsatra.android.GAND.GloftDRV5.S800x480;

interface GameConstants {
    static int bannerTimer   = 2800;
    static int scrollOffset  = 2048;
    static int currentLevelId = 4096;
    static int buttonIndex   = 204800;

    /**
     * Each toFixed(n)/1000 term divides after converting, so values below 1000 do not truncate to
     * 0 first.
     */
    static int jumpCharge = GameCanvas.toFixed(600) / 1000;
    static int halfUnit = GameCanvas.toFixed(500) / 1000;
    static int cameraY3 = GameCanvas.toFixed(500) / 1000;
    static int cameraY4 = GameCanvas.toFixed(1000) / 1000;
    static int mapOffsetX2 = GameCanvas.toFixed(4000) / 1000;
    static int mapOffsetY = GameCanvas.toFixed(5000) / 1000;
    static int elapsedB = GameCanvas.toFixed(6000) / 1000;
    /**
     * Interface fields are initialized in declaration order, so spawnY is computed here, before
     * the fields below.
     */
    static int spawnY = initSpawnY();

    static int initSpawnY() {
        GameCanvas.toFixed(2000);
        GameCanvas.toFixed(3000);
        return GameCanvas.toFixed(25);
    }

    static int playerX = GameCanvas.toFixed(30);
    static int idleTimeoutLimit = GameCanvas.toFixed(45);
    static int goalValue = GameCanvas.toFixed(1000) / 1000;
    static int goalIcon = GameCanvas.toFixed(1000) / 1000;
    static int hoverIndexA = GameCanvas.toFixed(200) / 1000;
    static int fadeSpeed = GameCanvas.toFixed(100) / 1000;
    static int flashTimer = GameCanvas.toFixed(200) / 1000;
    /**
     * Must stay below the three fields it sums, because interface fields cannot refer forward to
     * fields declared later.
     */
    static int lastScore = (hoverIndexA + fadeSpeed) + flashTimer;
    static int currentStageId = GameCanvas.toFixed(200) / 1000;
    /**
     * Multiplies by 10 before dividing by 36 so the scaling keeps its fraction in integer
     * arithmetic.
     */
    static int bonusStage = GameCanvas.toFixed(120) * 10 / 36;
    static int frameDelta2 = GameCanvas.toFixed(70) * 10 / 36;
    static int animTick = GameCanvas.toFixed(100) * 10 / 36;
    static int animTick2 = GameCanvas.toFixed(45) * 10 / 36;
    static int lineHeight = GameCanvas.toFixed(3000) / 1000;
    /**
     * 7/8 and 5/8 of lineHeight. Both must stay below lineHeight's declaration.
     */
    static int lastFlag = (lineHeight * 7) / 8;
    static int screenOffsetX = (lineHeight * 5) / 8;
    static int navOffsetX = GameCanvas.toFixed(200) / 1000;
    static int wantsBrake = GameCanvas.toFixed(800) / 1000;
    static int minTile = GameCanvas.toFixed(300) / 1000;
    static int cursorOffsetX = GameCanvas.toFixed(200) / 1000;
    static int cursorOffsetY = GameCanvas.toFixed(100) / 1000;
    static int pageWidthBase = GameCanvas.toFixed(400) / 1000;
    static int pauseLevel = GameCanvas.toFixed(250) * 10 / 36;
    static int displayFlag = GameCanvas.toFixed(800) / 1000;
    static int fontSize = GameCanvas.toFixed(300) / 1000;
    static int langIndex = GameCanvas.toFixed(100) / 1000;
    static int profileIndex = GameCanvas.toFixed(750) / 1000;
    static int cursor = GameCanvas.toFixed(150) / 1000;
    static int nextState = GameCanvas.toFixed(400) / 1000;
    static int blinkTimer = GameCanvas.toFixed(1200) / 1000;
    static int lastLevelId = GameCanvas.toFixed(150) * 10 / 36;
    static int defaultTeam = GameCanvas.toFixed(70) * 10 / 36;
    static int currentSpeed = GameCanvas.toFixed(3) * 10 / 36;

    /**
     * Actor timers, in the same time units as dt (toFixed(ms) / 1000). A hit or a crash sets
     * penaltyTimer, which counts down; the crash frames change at CRASH_ANIM_START and CRASH_ANIM_END.
     */
    static int HIT_TIME = GameCanvas.toFixed(1000) / 1000;
    static int CRASH_TIME = GameCanvas.toFixed(1500) / 1000;
    static int CRASH_ANIM_START = GameCanvas.toFixed(1200) / 1000;
    static int CRASH_ANIM_END = GameCanvas.toFixed(400) / 1000;
    /**
     * The scripted sequence: scriptTime is the sum of the stages it runs, so each sum below is
     * the lengths of its stages.
     */
    static int TURN_TIME = GameCanvas.toFixed(500) / 1000;
    static int SPIN_TIME = GameCanvas.toFixed(1000) / 1000;
    static int RECOVER_A = GameCanvas.toFixed(500) / 1000;
    static int RECOVER_B = GameCanvas.toFixed(500) / 1000;
    static int SPIN_SEQUENCE_TIME = SPIN_TIME + RECOVER_A + RECOVER_B;
    static int HOLD_TIME = CRASH_TIME;
    static int FLIGHT_TIME = GameCanvas.toFixed(1000) / 1000;
    static int FLIGHT_STAGE_TIME = FLIGHT_TIME;
    /**
     * Smoke puffs live HOLD_TIME and start every POPUP_INTERVAL; five intervals cover a life, so
     * the five-slot ring never drops a live puff. Their scale grows from smokeMinSize to
     * smokeMaxSize and they rise 50 * age * (age - smokeFade) px, which climbs and then slows.
     */
    static int POPUP_INTERVAL = HOLD_TIME / 5;
    static int smokeLife = HOLD_TIME;
    static int smokeMinSize = GameCanvas.toFixed(500) / 1000;
    static int smokeMaxSize = GameCanvas.toFixed(1500) / 1000;
    static int smokeFade = GameCanvas.toFixed(2000) / 1000;
    /**
     * The window after braking, and its first part in which the engine smokes.
     */
    static int BRAKE_WINDOW = GameCanvas.toFixed(3000) / 1000;
    static int BRAKE_SMOKE_TIME = GameCanvas.toFixed(1000) / 1000;
    static int brakeWindow = BRAKE_WINDOW;
    static int brakeSmokeTime = BRAKE_SMOKE_TIME;
    static int animStraight = GameCanvas.toFixed(200) / 1000;
    static int animSoft = GameCanvas.toFixed(150) / 1000;
    static int animHard = GameCanvas.toFixed(100) / 1000;
    static int BASE_ANIM_RATE = animStraight;
    static int scrapeEffectTime = GameCanvas.toFixed(300) / 1000;
    static int landingEffectTime = GameCanvas.toFixed(500) / 1000;
    static int BREAK_ANIM_TIME = GameCanvas.toFixed(500) / 1000;
    /**
     * Damage bubbles start every DELAY_MIN at an empty meter and every DELAY_MAX at half of it;
     * BUBBLE_LIFE is their life.
     */
    static int DELAY_MIN = GameCanvas.toFixed(100) / 1000;
    static int DELAY_MAX = GameCanvas.toFixed(500) / 1000;
    static int BUBBLE_LIFE = GameCanvas.toFixed(600) / 1000;
    static int FOLLOW_COOLDOWN = GameCanvas.toFixed(2000) / 1000;
    static int BONUS_NEAR = GameCanvas.toFixed(1000) / 1000;
    static int BONUS_MEDIUM = GameCanvas.toFixed(2000) / 1000;
    static int BONUS_FAR = GameCanvas.toFixed(3000) / 1000;
    /**
     * Nitro levels 3, 4 and 5: the boost time and its cost in meter units.
     */
    static int boostActionTime = GameCanvas.toFixed(1000) / 1000;
    static int bonusSmall = GameCanvas.toFixed(2000) / 1000;
    static int bonusMedium = GameCanvas.toFixed(3000) / 1000;
    static int bonusLarge = GameCanvas.toFixed(4000) / 1000;
    static int costSmall = GameCanvas.toFixed(100);
    static int costMedium = GameCanvas.toFixed(200);
    static int costLarge = GameCanvas.toFixed(300);
    /**
     * Traffic speeds, the forced AI speeds of modes 9 and 18, and the U-turn braking (brakeRate
     * per second).
     */
    static int MAX_SPEED = GameCanvas.toFixed(80) * 10 / 36;
    static int MIN_SPEED = GameCanvas.toFixed(40) * 10 / 36;
    static int BRAKE_STEP = GameCanvas.toFixed(4) * 10 / 36;
    static int BONUS_SPEED = GameCanvas.toFixed(80) * 10 / 36;
    static int BONUS_SPEED_ALT = GameCanvas.toFixed(40) * 10 / 36;
    static int brakeMinSpeed = GameCanvas.toFixed(20) * 10 / 36;
    static int brakeRate = GameCanvas.toFixed(40) * 10 / 36;
    /**
     * Flags of the attach points of the car frames 0..9 (5 + lean, and the views drawVehicle
     * picks): 0x02 flame, 0x04 smoke, 0x08 trail, 0x20 brake light, 0x40 mirrored. Each car frame
     * has two points, its rear left and rear right, and the right one is mirrored.
     */
    static int[][] attachFlags = {
        {0x2E, 0x6E}, {0x2E, 0x6E}, {0x2E, 0x6E}, {0x2E, 0x6E}, {0x2E, 0x6E},
        {0x2E, 0x6E}, {0x2E, 0x6E}, {0x2E, 0x6E}, {0x2E, 0x6E}, {0x2E, 0x6E}
    };
}
