import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet Athens in MicroEmulator, headless and in this process, as the README's start
 * command does in a window, and presses keys on its canvas as a user would.
 */
public class Emulator {

    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;

    public static MIDlet midlet;
    public static GameCanvas canvas;

    public static GameCanvas start() throws Exception {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Athens"});
        midlet = MIDletBridge.getCurrentMIDlet();
        for (int i = 0; i < 200 && (canvas == null || !canvas.isShown()); i++) {
            Thread.sleep(25);
            canvas = (GameCanvas) Display.getDisplay(midlet).getCurrent();
        }
        frames(3);
        return canvas;
    }

    /** The screen GameCanvas shows now (its private field, read as a test may). */
    public static Object screen() throws Exception {
        Field f = GameCanvas.class.getDeclaredField("screen");
        f.setAccessible(true);
        return f.get(canvas);
    }

    /** The menu id HighScoreScreen shows, or -1 when another screen is up. */
    public static int menu() throws Exception {
        Object s = screen();
        return s instanceof HighScoreScreen ? ((HighScoreScreen) s).screenId : -1;
    }

    public static void press(int key) throws Exception {
        canvas.keyPressed(key);
        canvas.keyReleased(key);
        frames(3);
    }

    public static void hold(int key, int ms) throws Exception {
        canvas.keyPressed(key);
        Thread.sleep(ms);
        canvas.keyReleased(key);
        frames(3);
    }

    public static void frames(int n) throws Exception {
        Thread.sleep(40 * n);
    }

    public static void waitMenu(int id, int ms) throws Exception {
        for (int t = 0; t < ms && menu() != id; t += 20) Thread.sleep(20);
    }

    public static void waitScreen(Class type, int ms) throws Exception {
        for (int t = 0; t < ms && !(type.isInstance(screen()) && canvas.loadProgress >= 100); t += 20) {
            Thread.sleep(20);
        }
    }
}
