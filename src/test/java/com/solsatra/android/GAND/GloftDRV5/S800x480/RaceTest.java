package com.solsatra.android.GAND.GloftDRV5.S800x480;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * The race through the engine's own frame: startRace, then updateRace with keys held in the
 * engine's key state (keyFlags bit 1 << key, dataBuffer1[key] 2 = held).
 */
public class RaceTest {

    static final int UP = 1, LEFT = 3, FRAME = 136;

    @Before
    public void menu() {
        GameCanvas.dataBuffer1 = new byte[15];
        GameCanvas.clearKeys();
        GameCanvas.gameState = GameCanvas.RACE;
    }

    static void start(int level) {
        GameCanvas.levelIndex = level;
        GameCanvas.startRace();
    }

    static void hold(int key) {
        GameCanvas.keyFlags |= 1 << key;
        GameCanvas.dataBuffer1[key] = 2;
    }

    static void drive(int frames) {
        for (int i = 0; i < frames; i++) {
            GameCanvas.updateRace(FRAME);
        }
    }

    @Test
    public void upHeldTheCarGainsSpeedAndMovesAlongItsSegment() {
        start(0);
        Actor car = GameCanvas.player;
        assertEquals(0, car.speed);
        int segment = car.lane3, tile = car.localX;
        hold(UP);
        drive(60);
        assertTrue("speed " + car.speed, car.speed > GameCanvas.toFixedAngle(30));
        assertEquals(segment, car.lane3);
        assertTrue("tile " + car.localX, car.localX > tile);
    }

    @Test
    public void leftHeldTheCarMovesAcrossTheRoad() {
        start(0);
        Actor car = GameCanvas.player;
        hold(UP);
        drive(40);
        int lateral = car.posY;
        hold(LEFT);
        drive(15);
        assertTrue("posY " + lateral + " -> " + car.posY, car.posY < lateral - 100);
        assertEquals(6, car.lane3);
    }

    @Test
    public void aTurnKeyAtAJunctionTakesTheCarOntoTheCrossingSegment() {
        start(0);
        Actor car = GameCanvas.player;
        // southward on segment 6 towards node 3: straight on is segment 7, on the left segment 2
        assertEquals(2, car.facing2);
        assertEquals(3, car.direction2);
        hold(UP);
        for (int i = 0; i < 2000 && car.localX < GameCanvas.rowHeights[6] + 9; i++) {
            drive(1);
        }
        // past the last tile into the node, left until the car is handed over to the crossing road
        hold(LEFT);
        for (int i = 0; i < 100 && !GameCanvas.cameraLocked; i++) {
            drive(1);
        }
        GameCanvas.clearKeys();
        hold(UP);
        for (int i = 0; i < 300 && (car.lane3 == 6 || car.localX < 0); i++) {
            drive(1);
        }
        assertEquals(2, car.lane3);
        assertEquals(1, car.facing2);
        assertFalse(car.facingLeft);
        assertEquals(4, car.direction2);
        drive(30);
        assertEquals(2, car.lane3);
        assertEquals(4, GameCanvas.currentNode);
    }
}
