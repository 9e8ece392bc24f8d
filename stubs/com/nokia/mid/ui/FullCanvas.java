// Stand-in for the Nokia UI full-screen canvas, which no registry serves: a plain MIDP Canvas
// with nothing added.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
}
