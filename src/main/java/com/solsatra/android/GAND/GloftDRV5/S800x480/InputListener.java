package com.solsatra.android.GAND.GloftDRV5.S800x480;

/**
 * Each callback gets the pointer position and a direction value.
 */
interface InputListener {
    int getScreen();

    int getButtonValue();

    void onButtonFocus(int x, int y, int direction);

    void onButtonLostFocus(int x, int y, int direction);

    void onButtonReleased(int x, int y, int direction);

    void onButtonDragged(int x, int y, int direction);
}
