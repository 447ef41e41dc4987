/*
 * Drives the game's menus, race and pause through the engine's pointer and key entry points, as a
 * player would. Each test starts the app and stops it at once, so its own loop waits; the test
 * then runs frames itself through frame(), which passes 33 to the engine's frame method. A few
 * tests start the app again and wait on frameCounter to see its loop running. Results are read
 * from GameCanvas statics, which carry over from test to test, so the setup first brings the game
 * back to the main menu.
 */
package com.solsatra.android.GAND.GloftDRV5.S800x480;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class GameFlowTest {

    /**
     * The instance GloftDRV5 exposes once started; it is static so the teardown can stop it.
     */
    private static GloftDRV5 app;

    // Started as the launcher does; then stopped, so that its loop waits and each test runs the frames.
    @Before
    public void onTheMainMenu() {
        new GloftDRV5().start();
        app = GloftDRV5.instance;
        app.stop();
        // A previous test may leave a race, a result or the pause menu. The "Main menu" button
        // sits at y 330 on the pause menu and at y 350 elsewhere.
        if (GameCanvas.gameState != GameCanvas.MENU) {
            click(400, GameCanvas.gameState == GameCanvas.PAUSE ? 330 : 350); // "Main menu"
        }
        assertEquals(GameCanvas.MENU, GameCanvas.gameState);
    }

    @After
    public void stopped() {
        // Stops a loop a test started again, so it does not run frames while the next setup works.
        app.stop();
    }

    private static void frame() {
        GloftDRV5.engine.frame(33);
    }

    /**
     * A frame before, between and after, so the press and the release each reach the engine in a
     * frame of their own.
     */
    private static void click(int x, int y) {
        frame();
        GloftDRV5.engine.pointerPressed(x, y);
        frame();
        GloftDRV5.engine.pointerReleased(x, y);
        frame();
    }

    /**
     * Press and release both land before one frame, and the tests show the engine still acts on
     * the key.
     */
    private static void key(int code) {
        GloftDRV5.engine.keyPressed(code);
        GloftDRV5.engine.keyReleased(code);
        frame();
    }

    /**
     * Waits up to 1000 sleeps of 5 ms for the app's own loop to add n to frameCounter. For
     * example, with the counter at 10 and n 3, it waits until the counter reaches 13 and fails if
     * it never does.
     */
    private static void runningFrames(int n) throws InterruptedException {
        int end = GameCanvas.frameCounter + n;
        for (int i = 0; i < 1000 && GameCanvas.frameCounter < end; i++) {
            Thread.sleep(5);
        }
        assertTrue(GameCanvas.frameCounter >= end);
    }

    @Test
    public void theEngineRunsFramesOnTheMainMenu() throws InterruptedException {
        app.start();
        runningFrames(3);
        assertEquals(GameCanvas.MENU, GameCanvas.gameState);
    }

    @Test
    public void stopFreezesTheRaceAndStartLetsItGoOn() throws InterruptedException {
        click(80, 150); // "Level 1"
        app.start();
        runningFrames(2);
        app.stop();
        // Stopping the app during a race takes it to the pause menu.
        assertEquals(GameCanvas.PAUSE, GameCanvas.gameState);
        long time = GameCanvas.playTimeMs;
        int ticks = GameCanvas.tickCount;
        // On the pause menu a frame advances neither the play time nor the ticks.
        frame();
        assertEquals(time, GameCanvas.playTimeMs);
        assertEquals(ticks, GameCanvas.tickCount);
        app.start();
        runningFrames(2);
        // Starting the app again from the pause menu returns the game to the race.
        assertEquals(GameCanvas.RACE, GameCanvas.gameState);
        assertTrue(GameCanvas.playTimeMs > time);
    }

    @Test
    public void aPressAndReleaseOnALevelButtonStartsThatLevel() {
        int level = GameCanvas.lapCounts.length - 1;
        // Level buttons lie five to a row, 160 px apart from x 80, with rows 60 px apart from y
        // 150. Level index 8 gives x 80 + 3*160 = 560 and y 150 + 60 = 210, the "Level 9" click
        // used below.
        click(80 + level % 5 * 160, 150 + level / 5 * 60);
        assertEquals(GameCanvas.RACE, GameCanvas.gameState);
        assertEquals(level, GameCanvas.levelIndex);
    }

    @Test
    public void keysMoveTheFocusAndPressTheButton() {
        frame();
        key(40); // down
        // Before any key there is no focus (-1); the first Down gives a button the focus.
        assertNotEquals(-1, GloftDRV5.engine.focus);
        // Bounded at 30 presses so a focus that never reaches 0 ends in a failed assertion, not a
        // hang.
        for (int i = 0; i < 30 && GloftDRV5.engine.focus != 0; i++) {
            key(38); // up, to the first button, level 1
        }
        key(10); // Enter
        assertEquals(GameCanvas.RACE, GameCanvas.gameState);
        assertEquals(0, GameCanvas.levelIndex);
    }

    @Test
    public void draggingOffAButtonTakesItsFocusAndItsPressAway() {
        boolean on = GameCanvas.soundOn;
        frame();
        GloftDRV5.engine.pointerPressed(230, 430); // "Sound on"
        frame();
        assertNotEquals(-1, GloftDRV5.engine.focus);
        // Dragging off the button takes its focus away (-1), and releasing there leaves the sound
        // setting as it was.
        GloftDRV5.engine.pointerDragged(400, 470);
        frame();
        assertEquals(-1, GloftDRV5.engine.focus);
        GloftDRV5.engine.pointerReleased(400, 470);
        frame();
        assertEquals(on, GameCanvas.soundOn);
    }

    @Test
    public void theSoundButtonSwitchesSoundOn() {
        boolean on = GameCanvas.soundOn;
        click(230, 430);
        assertEquals(!on, GameCanvas.soundOn);
        click(230, 430);
        assertEquals(on, GameCanvas.soundOn);
    }

    @Test
    public void theEndOfARaceShowsTheResultWhoseNextLevelStartsTheNextOne() {
        click(80, 150);
        GameCanvas.queueEvent(69); // as the player's stop sequence ends
        frame();
        assertEquals(GameCanvas.RESULT, GameCanvas.gameState);
        click(400, 290); // "Next level"
        assertEquals(GameCanvas.RACE, GameCanvas.gameState);
        // The modulo gives 0 when there is only one level.
        assertEquals(1 % GameCanvas.lapCounts.length, GameCanvas.levelIndex);
    }

    private static void frames(int n) {
        for (int i = 0; i < n; i++) {
            frame();
        }
    }

    @Test
    public void holdingThePointerOnBrakeHoldsTheBrakeKeyUntilReleased() {
        click(80, 150); // "Level 1": the car speeds up by itself
        // Sixty frames for the car to build up speed before braking.
        frames(60);
        int speed = GameCanvas.player.speed;
        GloftDRV5.engine.pointerPressed(50, 420); // the BRAKE button
        frames(15);
        assertTrue("speed " + speed + " -> " + GameCanvas.player.speed, GameCanvas.player.speed < speed);
        GloftDRV5.engine.pointerReleased(50, 420);
        frames(3);
        // Key 2 is DOWN in the key numbering RaceTest uses.
        assertFalse(GameCanvas.isHeld(2));
    }

    @Test
    public void theNitroMeterFillsWhileDraftingAndNotOnceTheDraftEnds() {
        click(560, 210); // "Level 9", two rivals
        frames(30);
        Actor car = GameCanvas.player, rival = GameCanvas.rivalCars[0];
        // the rival a tile ahead in the player's lane, the same way
        rival.resetOnTrack(car.segmentId, car.segmentTile + 1, 0, 1, car.compassDir);
        // The same lateral place and speed keep the rival a tile ahead, where the player drafts
        // behind it.
        rival.placeOnTrack(car.segmentId, car.segmentTile + 1, 1, 0);
        rival.posY = car.posY;
        rival.speed = car.speed;
        GameCanvas.nitroMeter = 0;
        frames(10);
        assertTrue(GameCanvas.nitroMeter > 0);
        // With both rivals out of play there is nothing left to draft behind.
        rival.inPlay = GameCanvas.rivalCars[1].inPlay = false;
        GameCanvas.nitroMeter = 0;
        frames(30);
        assertEquals(0, GameCanvas.nitroMeter);
    }

    @Test
    public void theMusicStaysOffOnThePauseMenu() throws InterruptedException {
        click(80, 150);
        app.start();
        GloftDRV5.engine.keyPressed(27); // Escape: the pause menu stops the music
        GloftDRV5.engine.keyReleased(27);
        runningFrames(30);
        assertEquals(GameCanvas.PAUSE, GameCanvas.gameState);
        Thread.sleep(200); // the sound worker has played what was queued
        assertEquals(-1, MenuPanel.getChannelSound(0));
    }

    @Test
    public void thePauseMenusResumeGoesBackToTheRace() {
        click(80, 150);
        // Stopping the app brings up the pause menu, where "Resume" is clicked.
        app.stop();
        click(400, 210); // "Resume"
        assertEquals(GameCanvas.RACE, GameCanvas.gameState);
        long time = GameCanvas.playTimeMs;
        frame();
        assertTrue(GameCanvas.playTimeMs > time);
    }

    @Test
    public void resumedWithFireAfterEscapeTheRaceGoesOnAsBefore() {
        click(80, 150);
        frames(30);
        key(27); // Escape: the pause menu
        frames(2);
        assertEquals(GameCanvas.PAUSE, GameCanvas.gameState);
        int nitro = GameCanvas.nitroMeter;
        key(40); // Down: "Resume"
        key(10); // Enter
        frames(5);
        assertEquals(GameCanvas.RACE, GameCanvas.gameState);
        assertTrue(GameCanvas.nitroMeter >= nitro); // fire pressed the button, not the nitro
        assertTrue(GameCanvas.cameraLift <= 0); // the race camera, not the jump camera (BRAKE hidden)
    }
}
