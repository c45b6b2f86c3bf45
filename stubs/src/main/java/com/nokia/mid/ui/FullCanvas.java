/*
 * Device stand-in for the Nokia UI API (com.nokia.mid.ui), which no registry serves.
 * A FullCanvas is a Canvas that takes the whole screen; its soft keys reach keyPressed as raw
 * key codes. Only what the MIDlet uses is here.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    /**
     * Unlike Nokia's FullCanvas, addCommand here does not throw.
     */
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
