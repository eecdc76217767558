/*
 * Connects the MIDlet lifecycle to one GameCanvas. The first startApp builds the canvas, starts
 * its loop and shows it, and every start then resumes it. Pause stops the canvas and saves its
 * state. Destroy sets screen -1, saves, then tells the platform. IOExceptions from saving are
 * swallowed so that shutdown still goes ahead.
 */
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet entry point; owns the single GameCanvas and forwards lifecycle events to it.
 */
public class Athens extends MIDlet {

    private Display display;
    private GameCanvas canvas;
    public boolean crashed;

    public void startApp() {
        if (display == null) {
            display = Display.getDisplay(this);
            canvas = new GameCanvas(this, display);
            canvas.startLoop();
            display.setCurrent(canvas);
        }
        if (canvas != null) canvas.resume();
    }

    public void pauseApp() {
        if (canvas != null) {
            canvas.pause();
            try {
                canvas.saveState(false);
            } catch (IOException ie) {
            }
        }
    }

    public void destroyApp(boolean unconditional) {
        if (canvas != null) {
            try {
                canvas.setScreen(-1);
                canvas.saveState(false);
            } catch (IOException ie) {
            }
        }
        notifyDestroyed();
    }

    public void quit() {
        destroyApp(false);
    }
}
