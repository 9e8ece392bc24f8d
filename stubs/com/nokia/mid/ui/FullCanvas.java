// Stand-in for the Nokia UI full-screen canvas, which no registry serves: the full-screen canvas
// FullCn with nothing added.
package com.nokia.mid.ui;

import com.hellomoto.fullscreen.FullCn;

public abstract class FullCanvas extends FullCn {
}
