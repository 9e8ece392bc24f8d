// Stand-in for the Motorola full-screen canvas, which no registry serves: a plain MIDP Canvas
// that hands the host's key events to the KEYPRESSED / KEYRELEASED methods its subclasses write.
package com.hellomoto.fullscreen;

import javax.microedition.lcdui.Canvas;

public abstract class FullCn extends Canvas {

    protected void keyPressed(int keyCode) {
        KEYPRESSED(keyCode);
    }

    protected void keyReleased(int keyCode) {
        KEYRELEASED(keyCode);
    }

    protected void KEYPRESSED(int keyCode) {
    }

    protected void KEYRELEASED(int keyCode) {
    }
}
