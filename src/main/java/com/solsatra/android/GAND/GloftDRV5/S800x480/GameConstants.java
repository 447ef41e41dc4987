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
    static int jumpCharge = Game.toFixed(600) / 1000;
    static int halfUnit = Game.toFixed(500) / 1000;
    static int cameraY3 = Game.toFixed(500) / 1000;
    static int cameraY4 = Game.toFixed(1000) / 1000;
    static int mapOffsetX2 = Game.toFixed(4000) / 1000;
    static int mapOffsetY = Game.toFixed(5000) / 1000;
    static int elapsedB = Game.toFixed(6000) / 1000;
    /**
     * Interface fields are initialized in declaration order, so spawnY is computed here, before
     * the fields below.
     */
    static int spawnY = initSpawnY();

    static int initSpawnY() {
        Game.toFixed(2000);
        Game.toFixed(3000);
        return Game.toFixed(25);
    }

    static int playerX = Game.toFixed(30);
    static int idleTimeoutLimit = Game.toFixed(45);
    static int goalValue = Game.toFixed(1000) / 1000;
    static int goalIcon = Game.toFixed(1000) / 1000;
    static int hoverIndexA = Game.toFixed(200) / 1000;
    static int fadeSpeed = Game.toFixed(100) / 1000;
    static int flashTimer = Game.toFixed(200) / 1000;
    /**
     * Must stay below the three fields it sums, because interface fields cannot refer forward to
     * fields declared later.
     */
    static int lastScore = (hoverIndexA + fadeSpeed) + flashTimer;
    static int currentStageId = Game.toFixed(200) / 1000;
    /**
     * Multiplies by 10 before dividing by 36 so the scaling keeps its fraction in integer
     * arithmetic.
     */
    static int bonusStage = Game.toFixed(120) * 10 / 36;
    static int frameDelta2 = Game.toFixed(70) * 10 / 36;
    static int animTick = Game.toFixed(100) * 10 / 36;
    static int animTick2 = Game.toFixed(45) * 10 / 36;
    static int lineHeight = Game.toFixed(3000) / 1000;
    /**
     * 7/8 and 5/8 of lineHeight. Both must stay below lineHeight's declaration.
     */
    static int lastFlag = (lineHeight * 7) / 8;
    static int screenOffsetX = (lineHeight * 5) / 8;
    static int navOffsetX = Game.toFixed(200) / 1000;
    static int wantsBrake = Game.toFixed(800) / 1000;
    static int minTile = Game.toFixed(300) / 1000;
    static int cursorOffsetX = Game.toFixed(200) / 1000;
    static int cursorOffsetY = Game.toFixed(100) / 1000;
    static int pageWidthBase = Game.toFixed(400) / 1000;
    static int pauseLevel = Game.toFixed(250) * 10 / 36;
    static int displayFlag = Game.toFixed(800) / 1000;
    static int fontSize = Game.toFixed(300) / 1000;
    static int langIndex = Game.toFixed(100) / 1000;
    static int profileIndex = Game.toFixed(750) / 1000;
    static int cursor = Game.toFixed(150) / 1000;
    static int nextState = Game.toFixed(400) / 1000;
    static int blinkTimer = Game.toFixed(1200) / 1000;
    static int lastLevelId = Game.toFixed(150) * 10 / 36;
    static int defaultTeam = Game.toFixed(70) * 10 / 36;
    static int currentSpeed = Game.toFixed(3) * 10 / 36;
}
