package com.solsatra.android.GAND.GloftDRV5.S800x480;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import runtime.core.ui.Image;

/**
 * The road view's projection, on the view drawRace builds from the player's place.
 */
public class RoadViewTest {

    // drawRace draws the effects that earlier races left too
    @Before
    public void race() {
        GameCanvas.loadSprites();
        GameCanvas.keyStates = new byte[15];
        GameCanvas.clearKeys();
        GameCanvas.gameState = GameCanvas.RACE;
    }

    @Test
    public void aPointFartherAheadIsDrawnHigherAndSmallerAndOneBehindTheCameraNotAtAll() {
        GameCanvas.levelIndex = 0;
        GameCanvas.startRace();
        // the player's own car stays undrawn: its tutorial hints need the engine's renderer
        GameCanvas.playerVisible = false;
        GameCanvas.drawRace(Image.createImage(800, 480).getGraphics());
        int lateral = GameCanvas.player.posY;
        int[] near = new int[4], far = new int[4], behind = new int[4];
        GameCanvas.project(2 * 2048, lateral, 0, near);
        GameCanvas.project(8 * 2048, lateral, 0, far);
        GameCanvas.project(-3 * 2048, lateral, 0, behind);
        assertTrue("y " + near[1] + " -> " + far[1], far[1] < near[1]);
        assertTrue("zoom " + near[3] + " -> " + far[3], 0 < far[3] && far[3] < near[3]);
        assertEquals(0, behind[3]);
    }

    // Level 1 with keypad 1 tapped at the first junction: on the road past it the strips cross the
    // near plane on more than two edges.
    @Test
    public void level1DrawnEachFrameAfterAJunctionTurn() {
        RaceTest.start(0);
        GameCanvas.playerVisible = false;
        runtime.core.ui.Graphics g = Image.createImage(800, 480).getGraphics();
        for (int i = 0; i < 1300; i++) {
            if (i == 630) {
                RaceTest.hold(7);
            } else if (i == 634) {
                GameCanvas.clearKeys();
            }
            RaceTest.drive(1);
            GameCanvas.drawRace(g);
        }
    }
}
