// Stand-in for Nokia's UI API, which no registry serves: a Canvas shown full screen, nothing more.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{
    protected FullCanvas()
    {
        this.setFullScreenMode(true);
    }
}
