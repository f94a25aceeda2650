// Stand-in for the Nokia UI API's full-screen canvas, which no registry serves:
// a MIDP Canvas that switches itself to full-screen mode.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
  protected FullCanvas() {
    setFullScreenMode(true);
  }
}
