package com.solsatra.android.GAND.GloftDRV5.S800x480;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * Each mission mode (one level each, levels/1.bin) to each end its rules give it, driven through
 * updateRace with the keys held in the engine's key state: a lap of the race loop, turning left at
 * every node. missionFailed false is a success, true a failure or the end of mode 8's loops.
 */
public class MissionTest {

    static final int NONE = 0, UP = 1, DOWN = 2, LEFT = 3, RIGHT = 4;

    @Before
    public void keys() {
        GameCanvas.keyStates = new byte[15];
        GameCanvas.clearKeys();
    }

    // The driver: keeps to the middle of the road, or beside the car ahead (lateral), and turns left
    // at the nodes (turnAt tiles past the segment's end); a careful one (cap km/h) brakes above cap
    // and before the nodes (to nodeKmh) and taps nitro.
    static int cap, lateral, turnAt = 7, nodeKmh = 80;

    static void steer() {
        Actor car = GameCanvas.player;
        GameCanvas.keyFlags &= ~(1 << LEFT | 1 << RIGHT | (cap > 0 ? 1 << DOWN : 0));
        int base = 512 - 512 * car.compassDir, end = GameCanvas.segmentTileCounts[car.segmentId];
        int target = car.localX >= end + turnAt ? base + 512
                : base + Math.max(-90, Math.min(90, (car.posY - lateral) / 8));
        int d = GameCanvas.normalizeAngle(target - GameCanvas.viewAngle);
        if (d > 6 || d < -6) {
            RaceTest.hold(d > 0 ? LEFT : RIGHT);
        }
        int kmh = car.speed * 36 / 10 >> 12;
        if (cap > 0) {
            GameCanvas.keyStates[UP] = (byte) (GameCanvas.frameTick % 25 == 0 ? 1 : 0);
            if (kmh > cap || car.localX > end - 4 && kmh > nodeKmh) {
                RaceTest.hold(DOWN);
            }
        }
    }

    // Races level until its result is decided (resultDecided), then returns missionFailed; key NONE
    // drives with no key at all.
    static boolean race(int level, Runnable change, int key) {
        RaceTest.start(level);
        GameCanvas.clearKeys();
        change.run();
        if (key != NONE) {
            RaceTest.hold(key);
        }
        for (int i = 0; i < 9000 && !GameCanvas.resultDecided; i++) {
            if (key != NONE) {
                steer();
            }
            RaceTest.drive(1);
        }
        cap = lateral = 0;
        turnAt = 7;
        nodeKmh = 80;
        assertTrue("decided", GameCanvas.resultDecided);
        return GameCanvas.missionFailed;
    }

    static boolean race(int level, Runnable change) {
        return race(level, change, UP);
    }

    static final Runnable AS_IS = () -> {
    };

    static void won(int level, Runnable change, int goal) {
        assertEquals("level " + level, false, race(level, change));
        assertEquals(goal, GameCanvas.goalValue);
    }

    static void lost(int level, Runnable change) {
        assertEquals("level " + level, true, race(level, change));
        assertEquals(4, GameCanvas.goalValue);
    }

    // With no key at all the car drives on to a dead end and stands there.
    static boolean idle(int level) {
        return race(level, AS_IS, NONE);
    }

    // Mode 2, the time trial: a medal, and a passed race keeps the level's best time.
    @Test
    public void timeTrialFailsWhenTheTimeRunsOutOrGivesAMedalAndKeepsTheBestTime() {
        GameCanvas.loadLevels();
        GameCanvas.bestTimes[0] = 0;
        assertEquals(true, race(0, () -> GameCanvas.timerMs = 1000));
        assertEquals(0, GameCanvas.bestTimes[0]); // a failed race sets none
        won(0, AS_IS, 1);
        assertTrue(GameCanvas.raceTimeMs < 70000);
        assertEquals(2, GameCanvas.missionMode);
        assertEquals(GameCanvas.raceTimeMs, GameCanvas.bestTimes[0]);
        GameCanvas.bestTimes[0] = 1;
        won(0, AS_IS, 1);
        assertEquals(1, GameCanvas.bestTimes[0]); // a slower pass keeps the record
        cap = 80; // slower than silver: bronze up to the time limit
        won(0, AS_IS, 3);
        assertTrue(GameCanvas.raceTimeMs > 120000);
    }

    @Test
    public void pickupMissionCountsTheScorePickups() {
        cap = 200;
        assertEquals(false, race(1, () -> lateral = -400)); // kept left, over the pickups on that side
        // medals at 4, 3 and 2 pickups (medalThresholds)
        int count = GameCanvas.collectedCount;
        assertTrue(count >= 2);
        assertEquals(count >= 4 ? 1 : count >= 3 ? 2 : 3, GameCanvas.goalValue);
        assertEquals(true, idle(1)); // one pickup when the clock runs out
        assertEquals(1, GameCanvas.collectedCount);
    }

    @Test
    public void smashMissionCountsTheCratesAndTheSmashLimitFails() {
        cap = 200;
        won(2, AS_IS, 1);
        assertEquals(5, GameCanvas.smashCount);
        assertEquals(true, idle(2)); // two smashed, fewer than 3, when the clock runs out
        // mode 19: the two ramps on the route count too; 4 smashes are allowed, a fifth is one too many
        won(12, () -> lateral = -580, 1); // kept to the left: two smashed
        assertEquals(2, GameCanvas.smashCount);
        assertEquals(true, race(12, AS_IS)); // in the middle
        assertEquals(5, GameCanvas.smashCount);
    }

    @Test
    public void jumpMissionsJudgeTheLengthOrTheCount() {
        assertEquals(true, race(3, AS_IS)); // mode 6: without nitro the jump is too short
        cap = 300; // with nitro: 23 or more
        won(3, AS_IS, 1);
        assertTrue(GameCanvas.jumpMeters >= 23);
        won(13, AS_IS, 1); // three jumps, in the second lap
        assertEquals(3, GameCanvas.rampJumps);
        assertTrue("landed after " + GameCanvas.lastJumpLength, GameCanvas.lastJumpLength > 0 && GameCanvas.player.altitude == 0);
        assertEquals(true, idle(13)); // two jumps, then the clock runs out
    }

    @Test
    public void tailAndKeepUpMissionsFailWhenTheCarGetsAway() {
        lost(4, AS_IS); // mode 7: the target car gets more than 70 ahead
        assertTrue(GameCanvas.targetGap > 70);
        won(9, AS_IS, 2); // mode 16: kept within 90 to the finish
        assertEquals(true, race(9, AS_IS, DOWN));
    }

    @Test
    public void theKnockOutEndsInThePlaceThePlayerIsOutIn() {
        // mode 8: of the cars still in, the one whose lap's end makes their count is out, in that place
        cap = 110;
        assertEquals(true, race(5, AS_IS)); // the player first, of three
        assertEquals(3, GameCanvas.goalValue);
        cap = 200;
        race(5, AS_IS); // a rival first, then the player of two
        assertEquals(2, GameCanvas.goalValue);
        cap = 150;
        race(5, AS_IS); // both rivals first
        assertEquals(1, GameCanvas.goalValue);
        assertEquals(true, idle(5)); // the clock runs out
        assertEquals(4, GameCanvas.goalValue);
    }

    @Test
    public void healthMissionsEndWithTheHealth() {
        won(6, AS_IS, 1); // mode 9: at the finish with health left
        assertTrue(GameCanvas.player.carHealth > 0);
        assertEquals(true, idle(6)); // the clock runs out
        // mode 18, the duel: the rival rammed until it is wrecked, or driven past to the finish
        RaceTest.start(11);
        Actor car = GameCanvas.player, rival = GameCanvas.rivalCars[0];
        cap = 300;
        for (int i = 0; i < 3000 && !GameCanvas.resultDecided; i++) {
            lateral = rival.segmentId == car.segmentId ? rival.posY : 0;
            steer();
            RaceTest.drive(1);
        }
        assertEquals(false, GameCanvas.missionFailed);
        assertTrue(rival.carHealth <= 0);
        cap = lateral = 0;
        lost(11, AS_IS);
        assertTrue(GameCanvas.rivalCars[0].carHealth > 0);
    }

    @Test
    public void hitsTensionSpeedAndTimeBudgets() {
        cap = 150; // mode 10: a careful lap keeps under 6 hits, a fast one reaches them
        won(7, AS_IS, 1);
        assertTrue(GameCanvas.hitCount < 6);
        cap = 300;
        lost(7, AS_IS);
        assertEquals(6, GameCanvas.hitCount);
        lost(10, () -> GameCanvas.setTension(99)); // mode 17: the meter fills
        won(10, () -> GameCanvas.hasTraffic = false, 1);
        won(14, AS_IS, 1); // mode 21: 150 km/h held for 25 s in all
        assertTrue(GameCanvas.fastTimeMs >= 25000);
        assertEquals(true, idle(14)); // held for less, then the clock runs out
        won(15, AS_IS, 1); // mode 22: the budget lasts the lap
        lost(15, () -> GameCanvas.slowTimeLeft = 100);
    }

    @Test
    public void racesEndInTheirPlace() {
        cap = 200;
        assertEquals(false, race(8, AS_IS)); // mode 11: 1st or 2nd
        assertTrue(GameCanvas.goalValue <= 2);
        assertEquals(true, idle(8)); // the clock runs out
        lost(16, AS_IS); // mode 23: a hit (the first node's edge, turned into too fast) fails it while 1st
        assertEquals(1, GameCanvas.player.racePlace);
        cap = 180; // slowed for the nodes and turned where the side road opens: the finish with no hit
        turnAt = 9;
        nodeKmh = 50;
        won(16, AS_IS, 1);
        assertEquals(GameCanvas.checkpointSegments[16].length, GameCanvas.player.checkpointsPassed);
    }

    @Test
    public void installedUpgradesChangeTheCarsStats() {
        RaceTest.start(0);
        Actor car = GameCanvas.player;
        // levels/2.bin installs the engine at level 1 (+10% top speed) and the gearbox at level 0
        // (+5% handling, accelerations 10% shorter); the nitro tank is not installed
        assertEquals(GameCanvas.kmhToSpeed(260) * 110 / 100, car.gearTopSpeeds[5]);
        assertEquals(GameCanvas.kmhToSpeed(290) * 110 / 100, car.smallNitroSpeed);
        assertEquals(315, car.carSpecs[15]);
        assertEquals(4000 * 90 / 100, car.gearAccelTimes[1]);
        assertEquals(GameCanvas.toFixed(300), car.nitroCapacity);
        int plain = car.timeTo100Kmh(0);
        GameCanvas.upgradeLevels[2] = 3; // the nitro tank at level 2: +150 and brakes +30%
        RaceTest.start(0);
        assertEquals(GameCanvas.toFixed(450), GameCanvas.player.nitroCapacity);
        assertEquals(GameCanvas.kmhToSpeed(90) * 130 / 100, GameCanvas.player.brakeDecel);
        assertEquals(plain, GameCanvas.player.timeTo100Kmh(0));
        assertTrue(plain > GameCanvas.player.timeTo100Kmh(20));
        GameCanvas.upgradeLevels[2] = 0;
    }
}
