package com.solsatra.android.GAND.GloftDRV5.S800x480;

/**
 * Each callback gets the button's type, value and id.
 */
interface InputListener {
    int getScreen();

    int getButtonValue();

    void onButtonFocus(int type, int value, int id);

    void onButtonLostFocus(int type, int value, int id);

    void onButtonReleased(int type, int value, int id);

    void onButtonDragged(int type, int value, int id);
}
