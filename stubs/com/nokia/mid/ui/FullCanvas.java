package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the Nokia UI API's FullCanvas, which Nokia phones supply and no registry serves: a
 * Canvas that puts itself into MIDP 2.0 full-screen mode, so it gets the whole screen and the soft
 * keys reach keyPressed as -6 and -7.
 */
public abstract class FullCanvas extends Canvas {

  protected FullCanvas() {
    // Unlike Nokia's FullCanvas, this stub leaves addCommand unrefused.
    setFullScreenMode(true);
  }
}
