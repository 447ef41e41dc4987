package com.solsatra.android.GAND.GloftDRV5.S800x480;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * The race through the engine's own frame: startRace, then updateRace with keys held in the
 * engine's key state (keyFlags bit 1 << key, keyStates[key] 2 = held).
 */
public class RaceTest {

    static final int UP = 1, DOWN = 2, LEFT = 3, RIGHT = 4, FRAME = 136;

    @Before
    public void menu() {
        GameCanvas.keyStates = new byte[15];
        GameCanvas.clearKeys();
        GameCanvas.gameState = GameCanvas.RACE;
    }

    // The level from its start, with the engine's random numbers from a fixed seed.
    static void start(int level) {
        try {
            java.lang.reflect.Field random = GameCanvas.class.getDeclaredField("random");
            random.setAccessible(true);
            ((java.util.Random) random.get(null)).setSeed(level);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        GameCanvas.levelIndex = level;
        GameCanvas.frameTick = 0;
        GameCanvas.startRace();
    }

    static void hold(int key) {
        GameCanvas.keyFlags |= 1 << key;
        GameCanvas.keyStates[key] = 2;
    }

    static void drive(int frames) {
        for (int i = 0; i < frames; i++) {
            GameCanvas.frameTick++;
            GameCanvas.updateRace(FRAME);
        }
    }

    // Drives to tile L + tile of segment 6 (in the node past its end), holds the turn key until the
    // car is handed over to the crossing road, then drives off segment 6.
    static void turnOffSegment6(int tile, int key) {
        Actor car = GameCanvas.player;
        hold(UP);
        for (int i = 0; i < 2000 && car.localX < GameCanvas.segmentTileCounts[6] + tile; i++) {
            drive(1);
        }
        hold(key);
        for (int i = 0; i < 100 && !GameCanvas.handOverDone; i++) {
            drive(1);
        }
        GameCanvas.clearKeys();
        hold(UP);
        for (int i = 0; i < 300 && (car.segmentId == 6 || car.localX < 0); i++) {
            drive(1);
        }
    }

    // An object of the track (levels/0.bin ids) on the player's segment, tiles ahead, in its way.
    static void putAhead(int id, int tiles) {
        Actor car = GameCanvas.player;
        GameCanvas.mapTiles[car.segmentId][car.localX + tiles + 10] = (short) (0x3000 | id);
        GameCanvas.objectLateralOffsets[car.segmentId][car.localX + tiles + 10] = (short) car.posY;
    }

    @Test
    public void upHeldTheCarGainsSpeedAlongItsSegmentAndLeftHeldItMovesAcrossTheRoad() {
        start(0);
        Actor car = GameCanvas.player;
        assertEquals(0, car.speed);
        int segment = car.segmentId, tile = car.localX;
        hold(UP);
        drive(40);
        assertTrue("speed " + car.speed, car.speed > GameCanvas.kmhToSpeed(30));
        assertEquals(segment, car.segmentId);
        assertTrue("tile " + car.localX, car.localX > tile);
        int lateral = car.posY;
        hold(LEFT);
        drive(15);
        assertTrue("posY " + lateral + " -> " + car.posY, car.posY < lateral - 100);
        assertEquals(6, car.segmentId);
    }

    @Test
    public void aTurnKeyAtAJunctionTakesTheCarOntoTheCrossingSegment() {
        start(0);
        Actor car = GameCanvas.player;
        // southward on segment 6 towards node 3: straight on is segment 7, on the left segment 2
        assertEquals(2, car.compassDir);
        assertEquals(3, car.nextNode);
        // past the last tile into the node, left until the car is handed over to the crossing road
        turnOffSegment6(9, LEFT);
        assertEquals(2, car.segmentId);
        assertEquals(1, car.compassDir);
        assertFalse(car.towardNodeB);
        assertEquals(4, car.nextNode);
        drive(30);
        assertEquals(2, car.segmentId);
        assertEquals(4, GameCanvas.currentNode);
        assertTrue(GameCanvas.cameraLift <= 0); // the camera is not left lifted after the turn
    }

    @Test
    public void aUTurnTurnsTheCarRoundOnItsSegmentAndARightTurnTakesItOn() {
        start(0);
        Actor car = GameCanvas.player;
        hold(UP);
        drive(150); // at speed: the swing back ends in the frame after the flip
        hold(13); // keypad 7
        drive(90);
        assertEquals(6, car.segmentId);
        assertEquals(0, car.compassDir); // now northward, towards node 0
        assertTrue(car.towardNodeB);
        assertEquals(0, GameCanvas.fadeLevel);
        assertEquals(512, GameCanvas.viewAngle); // the view faces north too
        // node 0 has no road ahead nor on the left: right onto segment 0 (east)
        turnOffSegment6(4, RIGHT);
        assertEquals(0, car.segmentId);
        assertEquals(1, car.compassDir);
    }

    @Test
    public void aHandOverInTheFrameOfASlideAlongTheNodesEndTurnsTheViewToo() {
        // Level 3, keypad 1 tapped every quarter second and right every two: at the third node the car
        // reaches the node's end before it has turned, slides along it and is handed over at once
        start(2);
        Actor car = GameCanvas.player;
        for (int i = 0; i < 1200; i++) {
            GameCanvas.clearKeys();
            if (i % 8 == 0) {
                hold(7);
            }
            if (i % 60 == 30) {
                hold(RIGHT);
            }
            drive(1);
        }
        assertEquals(0, car.segmentId); // off the node onto the crossing road, westward
        assertEquals(GameCanvas.normalizeAngle(512 - 512 * car.compassDir + car.bodyHeading), GameCanvas.viewAngle);
    }

    @Test
    public void aStrongTurnLetGoAtAStandstillComesToRest() {
        // Level 8, braking into node 3 with keypad 1 held for half a second: the car stops in the
        // node and its heading with it (the push of the strong turn is less than the steering's decay)
        start(7);
        Actor car = GameCanvas.player;
        for (int i = 0; i < 2000 && car.localX < GameCanvas.segmentTileCounts[6] + 9; i++) {
            drive(1);
        }
        hold(DOWN);
        drive(10);
        hold(7);
        drive(15);
        GameCanvas.clearKeys();
        hold(DOWN);
        drive(60);
        int heading = car.bodyHeading;
        drive(30);
        assertEquals(0, car.speed);
        assertEquals(heading, car.bodyHeading);
    }

    @Test
    public void aUTurnAskedForWhereItCannotStartLeavesTheScreenLit() {
        start(0);
        Actor car = GameCanvas.player;
        hold(UP);
        for (int i = 0; i < 2000 && car.localX < GameCanvas.segmentTileCounts[6] + 8; i++) {
            drive(1);
        }
        hold(13); // keypad 7, at the node's exit trigger
        drive(1);
        GameCanvas.clearKeys();
        hold(UP);
        drive(30);
        assertEquals(0, GameCanvas.fadeLevel);
    }

    @Test
    public void aUTurnAfterATurnHeldThroughANodeEnds() {
        start(0);
        turnOffSegment6(9, LEFT); // left held until the hand-over, so the car still steers
        drive(60);
        hold(13);
        drive(150);
        assertEquals(3, GameCanvas.player.compassDir); // now westward
        assertEquals(0, GameCanvas.fadeLevel);
    }

    @Test
    public void rivalsOvertakeAndKeepNearThePlayer() {
        start(8);
        Actor car = GameCanvas.player;
        assertEquals(2, GameCanvas.enemyCount);
        hold(UP);
        drive(1);
        assertEquals(3, GameCanvas.goalValue); // the rivals start ahead
        boolean[] places = new boolean[4];
        for (int i = 0; i < 250; i++) {
            drive(1);
            places[car.racePlace] = true;
            for (int k = 0; k < 2; k++) {
                Actor rival = GameCanvas.rivalCars[k];
                assertTrue(rival.inPlay);
                assertTrue("rival " + k + " at " + car.trackDistanceTo(rival), Math.abs(car.trackDistanceTo(rival)) < 8 * 2048);
            }
        }
        assertTrue(places[1] || places[2]);
        assertTrue(car.speed > GameCanvas.kmhToSpeed(150));
    }

    @Test
    public void carsMeetingHeadOnLoseSpeedAndHealth() {
        start(6); // mode 9: the player's health counts against the other cars too
        Actor car = GameCanvas.player, rival = GameCanvas.rivalCars[0];
        hold(UP);
        drive(90);
        // the rival coming the other way, two tiles ahead in the player's lane
        rival.resetOnTrack(car.segmentId, car.segmentTile + 2, 0, 1, (car.compassDir + 2) % 4);
        rival.placeOnTrack(car.segmentId, car.segmentTile + 2, 1, 0);
        rival.posY = car.posY;
        int speed = 0, rivalSpeed = 0, health = car.carHealth, rivalHealth = rival.carHealth;
        for (int i = 0; i < 30 && car.carHealth == health; i++) {
            speed = car.speed;
            rivalSpeed = rival.speed;
            drive(1);
        }
        assertTrue("health " + health + " -> " + car.carHealth, car.carHealth < health);
        assertTrue(rival.carHealth < rivalHealth);
        // a head-on hit takes a third of both speeds
        assertTrue("speed " + speed + " -> " + car.speed, car.speed < speed * 3 / 4);
        assertTrue("speed " + rivalSpeed + " -> " + rival.speed, rival.speed < rivalSpeed * 3 / 4);
    }

    @Test
    public void pickupsFillTheNitroMeterAndRepair() {
        start(0);
        Actor car = GameCanvas.player;
        drive(1);
        assertEquals(car.nitroCapacity, GameCanvas.nitroMeter); // a full meter at the start
        GameCanvas.nitroMeter = 0;
        car.carHealth = 40;
        putAhead(6, 1);
        putAhead(8, 2);
        hold(UP);
        drive(60);
        assertEquals(GameCanvas.toFixed(50), GameCanvas.nitroMeter);
        assertEquals(100, car.carHealth);
        assertEquals(0, GameCanvas.mapTiles[6][4 + 1 + 10]);
    }

    @Test
    public void theChaserComesWhenTheTensionMeterIsFull() {
        start(8);
        assertTrue(GameCanvas.hasChaser);
        Actor chaser = GameCanvas.chaserCar;
        hold(UP);
        drive(100);
        assertFalse(chaser.inPlay);
        GameCanvas.addTension(100);
        for (int i = 0; i < 600 && !chaser.inPlay; i++) {
            drive(1);
        }
        assertTrue(chaser.inPlay);
        assertEquals(GameCanvas.player.segmentId, chaser.segmentId);
    }
}
