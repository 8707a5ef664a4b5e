/*
 * Lets a component ask about the screen's chat connection and close the screen without knowing the
 * activity's class.
 */
package com.evnerex.wawaji_android.activities.callbacks;

/**
 * What a screen's components may ask of the screen.
 */
public interface ActivityCallback {
    boolean isChatConnected();

    void closeActivity();
}
