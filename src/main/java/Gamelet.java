import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Gamelet extends MIDlet
{
    static Gamelet instance;
    private GameCanvas canvas;

    public Gamelet()
    {
        instance = this;
    }

    protected final void startApp()
    {
        // startApp comes again when the MIDlet resumes: the canvas and its loop are made once
        if (this.canvas == null)
        {
            this.canvas = new GameCanvas();
            new Thread(this.canvas).start();
        }

        Display.getDisplay(this).setCurrent(this.canvas);
    }

    protected final void pauseApp()
    {
        GameScreen.setPendingState(6);
    }

    protected final void destroyApp(boolean unconditional)
    {
        GameCanvas.stop();
    }
}
