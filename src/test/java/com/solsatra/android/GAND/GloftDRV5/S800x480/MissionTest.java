package com.solsatra.android.GAND.GloftDRV5.S800x480;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * Each mission mode (one level each, levels/1.bin) to each end its rules give it, driven through
 * updateRace with the keys held in the engine's key state: a lap of the race loop, turning left at
 * every node. finishFlag false is a success, true a failure or the end of mode 8's loops.
 */
public class MissionTest {

    static final int UP = 1, DOWN = 2, LEFT = 3, RIGHT = 4;

    @Before
    public void keys() {
        GameCanvas.dataBuffer1 = new byte[15];
        GameCanvas.clearKeys();
    }

    // The driver: keeps to the middle of the road and turns left at the nodes.
    static void steer() {
        Actor car = GameCanvas.player;
        GameCanvas.keyFlags &= ~(1 << LEFT | 1 << RIGHT);
        int base = 512 - 512 * car.facing2;
        int target = car.localX >= GameCanvas.rowHeights[car.lane3] + 7 ? base + 512
                : base + Math.max(-90, Math.min(90, car.posY / 8));
        int d = GameCanvas.normalizeAngle(target - GameCanvas.viewAngle);
        if (d > 6 || d < -6) {
            RaceTest.hold(d > 0 ? LEFT : RIGHT);
        }
    }

    // Races level until its result is decided (debugMode2), then returns finishFlag.
    static boolean race(int level, Runnable change, int key) {
        RaceTest.start(level);
        change.run();
        RaceTest.hold(key);
        for (int i = 0; i < 6000 && !GameCanvas.debugMode2; i++) {
            steer();
            RaceTest.drive(1);
        }
        assertTrue("decided", GameCanvas.debugMode2);
        return GameCanvas.finishFlag;
    }

    static boolean race(int level, Runnable change) {
        return race(level, change, UP);
    }

    static final Runnable AS_IS = () -> {
    };

    // Takes the objects of the given kinds off the track.
    static Runnable without(int... ids) {
        return () -> {
            for (short[] row : GameCanvas.mapTiles) {
                for (int x = 0; x < row.length; x++) {
                    for (int id : ids) {
                        row[x] = (row[x] & 0x7FF) == id ? 0 : row[x];
                    }
                }
            }
        };
    }

    // Ramps (10), crates (11) and oil (12) all count as smashed in modes 5 and 19.
    static final Runnable NOTHING_TO_SMASH = without(10, 11, 12);

    static void won(int level, Runnable change, int goal) {
        assertEquals("level " + level, false, race(level, change));
        assertEquals(goal, GameCanvas.goalValue);
    }

    static void lost(int level, Runnable change) {
        assertEquals("level " + level, true, race(level, change));
        assertEquals(4, GameCanvas.goalValue);
    }

    // Mode 2, the time trial: a medal, and a passed race keeps the level's best time.
    @Test
    public void timeTrialFailsWhenTheTimeRunsOutOrGivesAMedalAndKeepsTheBestTime() {
        GameCanvas.bestTimes[0] = 0;
        assertEquals(true, race(0, () -> GameCanvas.bestTime = 1000));
        assertEquals(0, GameCanvas.bestTimes[0]); // a failed race sets none
        won(0, AS_IS, 1);
        assertTrue(GameCanvas.shotCount < 70000);
        assertEquals(2, GameCanvas.gameState2);
        assertEquals(GameCanvas.shotCount, GameCanvas.bestTimes[0]);
        GameCanvas.bestTimes[0] = 1;
        won(0, AS_IS, 1);
        assertEquals(1, GameCanvas.bestTimes[0]); // a slower pass keeps the record
    }

    @Test
    public void pickupMissionCountsTheScorePickups() {
        assertEquals(false, race(1, AS_IS));
        // medals at 4, 3 and 1 pickups (entryStatTable)
        int count = GameCanvas.collectedCount;
        assertTrue(count >= 1);
        assertEquals(count >= 4 ? 1 : count >= 3 ? 2 : 3, GameCanvas.goalValue);
        lost(1, without(7));
    }

    @Test
    public void smashMissionCountsTheCratesAndTheSmashLimitFails() {
        won(2, AS_IS, 1);
        assertEquals(5, GameCanvas.elapsedB);
        assertEquals(true, race(2, NOTHING_TO_SMASH));
        assertEquals(true, race(12, AS_IS)); // mode 19: the third smash is one too many
        assertEquals(false, race(12, NOTHING_TO_SMASH));
    }

    @Test
    public void jumpMissionsJudgeTheLengthOrTheCount() {
        won(3, AS_IS, 1);
        assertTrue(GameCanvas.dcCount >= 10);
        assertEquals(true, race(3, () -> GameCanvas.entrySoundFlags[3] = 1000));
        GameCanvas.entrySoundFlags[3] = 10;
        won(13, AS_IS, 1);
        assertEquals(2, GameCanvas.bestScore); // the route's ramps started two jumps
        assertTrue("landed after " + GameCanvas.distanceB, GameCanvas.distanceB > 0 && GameCanvas.player.fallVelocity == 0);
        assertEquals(true, race(13, () -> GameCanvas.bestTime = 1000));
    }

    @Test
    public void tailAndKeepUpMissionsFailWhenTheCarGetsAway() {
        lost(4, AS_IS); // mode 7: the target car gets more than 70 ahead
        assertTrue(GameCanvas.distanceTravelled > 70);
        won(9, AS_IS, 2); // mode 16: kept within 90 to the finish
        assertEquals(true, race(9, AS_IS, DOWN));
    }

    @Test
    public void loopsEndAfterTheirCount() {
        assertEquals(true, race(5, AS_IS));
        // curSegment + 1 loops, one fewer for each rival that has done its loops first
        assertEquals(GameCanvas.curSegment + 1, GameCanvas.goalValue);
        assertEquals(2, GameCanvas.player.loopCount);
    }

    @Test
    public void healthMissionsEndWithTheHealth() {
        lost(6, () -> GameCanvas.player.frameIndex = 1); // mode 9
        won(6, () -> {
            without(8).run();
            GameCanvas.player.frameIndex = 10000;
        }, 1);
        lost(11, () -> GameCanvas.player.frameIndex = 1); // mode 18: the duel
        won(11, () -> GameCanvas.cars2[0].frameIndex = 0, 1); // the rival wrecked
    }

    @Test
    public void hitsTensionSpeedAndTimeBudgets() {
        lost(7, () -> GameCanvas.entrySoundFlags[7] = 1); // mode 10: the first hit is one too many
        GameCanvas.entrySoundFlags[7] = 6;
        lost(10, () -> GameCanvas.setTension(99)); // mode 17: the meter fills
        won(10, () -> GameCanvas.flagJb = false, 1);
        won(14, AS_IS, 1); // mode 21: 100 km/h held for 4 s
        assertTrue(GameCanvas.lastFrameTime2 >= 4000);
        assertEquals(true, race(14, () -> GameCanvas.entrySoundFlags[14] = 1000));
        GameCanvas.entrySoundFlags[14] = 4;
        won(15, AS_IS, 1); // mode 22: the budget lasts the lap
        lost(15, () -> GameCanvas.lapTime = 100);
    }

    @Test
    public void racesEndInTheirPlace() {
        assertEquals(false, race(8, AS_IS)); // mode 11
        assertTrue(GameCanvas.goalValue <= 3);
        assertEquals(true, race(16, AS_IS)); // mode 23: last of three, one place too low
        GameCanvas.actorTypes[16] = 3;
        won(16, () -> { // a hit ends it, in its place: a rival coming head-on in the player's lane
            Actor car = GameCanvas.player, rival = GameCanvas.cars2[0];
            rival.resetOnTrack(car.lane3, car.exitIndex + 3, 0, 1, (car.facing2 + 2) % 4);
            rival.placeOnTrack(car.lane3, car.exitIndex + 3, 1, 0);
            rival.posY = car.posY;
        }, 3);
        assertTrue(GameCanvas.shotCount < 5000);
        GameCanvas.actorTypes[16] = 2;
    }

    @Test
    public void installedUpgradesChangeTheCarsStats() {
        RaceTest.start(0);
        Actor car = GameCanvas.player;
        // levels/2.bin installs the engine at level 1 (+10% top speed) and the gearbox at level 0
        // (+5% handling, accelerations 10% shorter); the nitro tank is not installed
        assertEquals(GameCanvas.toFixedAngle(260) * 110 / 100, car.frameIndices[5]);
        assertEquals(GameCanvas.toFixedAngle(290) * 110 / 100, car.cameraX);
        assertEquals(315, car.segmentLengths[15]);
        assertEquals(4000 * 90 / 100, car.attackRanges[1]);
        assertEquals(GameCanvas.toFixed(300), car.bonusA);
        int plain = car.computeTierTotal(0);
        GameCanvas.trackIndices[2] = 3; // the nitro tank at level 2: +150 and brakes +30%
        RaceTest.start(0);
        assertEquals(GameCanvas.toFixed(450), GameCanvas.player.bonusA);
        assertEquals(GameCanvas.toFixedAngle(90) * 130 / 100, GameCanvas.player.acceleration);
        assertEquals(plain, GameCanvas.player.computeTierTotal(0));
        assertTrue(plain > GameCanvas.player.computeTierTotal(20));
        GameCanvas.trackIndices[2] = 0;
    }
}
