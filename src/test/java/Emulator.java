import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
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

    /** Starts the MIDlet and stops its frame loop, so that only the test changes the state. */
    public static GameCanvas startPaused() throws Exception {
        start();
        frames(5);
        canvas.pause();
        return canvas;
    }

    public static GameCanvas start() throws Exception {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--resizableDevice", "176", "208", "--propertiesjad", "Athens.jad", "Athens"});
        midlet = MIDletBridge.getCurrentMIDlet();
        for (int i = 0; i < 200 && (canvas == null || !canvas.isShown()); i++) {
            Thread.sleep(25);
            canvas = (GameCanvas) Display.getDisplay(midlet).getCurrent();
        }
        frames(3);
        return canvas;
    }

    /**
     * Leaves the MIDlet and starts it again in the same emulator, its record store kept; between
     * runs, if given, while the MIDlet is away.
     */
    public static GameCanvas restart(Callable between) throws Exception {
        final MIDletAccess app = MIDletBridge.getMIDletAccess(midlet);
        frame(new Runnable() {
            public void run() {
                try {
                    app.destroyApp(true);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        GameCanvas left = canvas;
        if (between != null) between.call();
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        midlet = MIDletBridge.getCurrentMIDlet();
        for (int t = 0; t < 200 && canvas == left; t++) {
            Thread.sleep(25);
            Object current = Display.getDisplay(midlet).getCurrent();
            if (current instanceof GameCanvas) {
                canvas = (GameCanvas) current;
            }
        }
        return canvas;
    }

    /** The state saved in athens.dat, record 1, read as the program reads it. */
    public static SaveState saved() throws Exception {
        RecordStore store = RecordStore.openRecordStore("athens.dat", false);
        SaveState saved = new SaveState();
        saved.load(new DataInputStream(new ByteArrayInputStream(store.getRecord(1))));
        store.closeRecordStore();
        return saved;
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

    /** Presses and releases a key, then waits until the frame loop has handled it. */
    public static void press(int key) throws Exception {
        canvas.keyPressed(key);
        canvas.keyReleased(key);
        Field queued = GameCanvas.class.getDeclaredField("keyCount");
        queued.setAccessible(true);
        for (int i = 0; i < 100 && queued.getInt(canvas) > 0; i++) frame();
        frame();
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

    /** Starts the MIDlet, skips the intro and picks the first language: the start menu is up. */
    public static GameCanvas toStartMenu() throws Exception {
        GameCanvas canvas = start();
        for (int i = 0; i < 20 && menu() != 16; i++) press(FIRE);
        press(FIRE);
        org.junit.Assert.assertEquals(0, menu());
        return canvas;
    }

    /** Waits for an empty call queued behind the canvas's frame, so that frame has ended. */
    public static void frame() throws Exception {
        frame(null);
    }

    /** Runs r on the program's event thread between two frames, and waits for it. */
    public static void frame(final Runnable r) throws Exception {
        final boolean[] done = new boolean[1];
        Display.getDisplay(midlet).callSerially(new Runnable() {
            public void run() {
                if (r != null) r.run();
                done[0] = true;
            }
        });
        for (int t = 0; t < 5000 && !done[0]; t += 2) Thread.sleep(2);
    }

    /** Waits until a whole frame has run after this call; the frame running now may end first. */
    public static void settle() throws Exception {
        frame();
        frame();
    }

    /** Moves down to a list entry and chooses it. */
    public static void open(int entry) throws Exception {
        for (int i = 0; i < entry; i++) press(DOWN);
        press(FIRE);
    }

    /** The texts of the visible labels on the screen, each followed by '|'. */
    public static String shown() throws Exception {
        return shown((Widget) screen());
    }

    /** The texts of the visible labels inside w, in order, each followed by '|'. */
    public static String shown(Widget w) throws Exception {
        if (w == null || !w.visible) return "";
        if (w instanceof MarqueeLabel) return ((MarqueeLabel) w).text == null ? "" : ((MarqueeLabel) w).text + "|";
        if (w instanceof Label) return ((Label) w).text == null ? "" : ((Label) w).text + "|";
        String s = "";
        if (w instanceof LayoutBox) {
            Field first = LayoutBox.class.getDeclaredField("firstChild");
            first.setAccessible(true);
            for (Widget c = (Widget) first.get(w); c != null; c = c.nextSibling) s += shown(c);
        }
        return s;
    }
}
