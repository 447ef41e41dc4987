/*
 * Application entry point: the first start builds the static GameCanvas on this app's Display and
 * starts its engine, then every start resumes the game and stop pauses it.
 */
package com.solsatra.android.GAND.GloftDRV5.S800x480;

import runtime.core.app.AppBase;
import runtime.core.ui.Display;

public class GloftDRV5 extends AppBase {


    static GloftDRV5 instance;
    static GameCanvas engine = null;


    public GloftDRV5() {
        instance = this;
    }

    @Override
    public final void start() {

        if (engine == null) {
            engine = new GameCanvas(this, Display.getDisplay(this));
            engine.startEngine();
        }
        engine.resumeGame();
    }

    @Override
    public final void stop() {
        engine.pauseGame();
    }
}
