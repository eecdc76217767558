import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Job 2: each start menu entry opens its screen and Back returns; Exit saves athens.dat and ends
 * the MIDlet. Its static helpers drive the menus for the other menu jobs' tests too.
 */
public class StartMenuTest {

    @Test
    public void entriesOpenTheirScreensAndExitSavesAndEnds() throws Exception {
        GameCanvas canvas = toStartMenu();
        // New game, Training, Options, How to play, Records, About
        int[] opens = {1, 3, 9, 7, 11, 8};
        for (int i = 0; i < opens.length; i++) {
            open(i);
            assertEquals("entry " + i, opens[i], Emulator.menu());
            key(Emulator.RIGHT_SOFT);
            assertEquals(0, Emulator.menu());
        }
        // A marker, and hidden set by the language choice, stand only in memory until Exit.
        canvas.state.levelNames[0] = "LEFT";
        canvas.keyPressed(Emulator.RIGHT_SOFT);
        canvas.keyReleased(Emulator.RIGHT_SOFT);
        for (int t = 0; t < 5000 && MIDletBridge.getCurrentMIDlet() == Emulator.midlet; t += 20) {
            Thread.sleep(20);
        }
        assertTrue(MIDletBridge.getCurrentMIDlet() != Emulator.midlet);
        assertFalse(((Athens) Emulator.midlet).crashed);
        RecordStore store = RecordStore.openRecordStore("athens.dat", false);
        SaveState saved = new SaveState();
        saved.load(new DataInputStream(new ByteArrayInputStream(store.getRecord(1))));
        store.closeRecordStore();
        assertEquals("LEFT", saved.levelNames[0]);
        assertTrue(saved.hidden);
    }

    /** Starts the MIDlet, skips the intro and picks the first language: the start menu is up. */
    static GameCanvas toStartMenu() throws Exception {
        GameCanvas canvas = Emulator.start();
        for (int i = 0; i < 20 && Emulator.menu() != 16; i++) key(Emulator.FIRE);
        key(Emulator.FIRE);
        assertEquals(0, Emulator.menu());
        return canvas;
    }

    /** Presses and releases a key, then waits until the frame loop has handled it. */
    static void key(int code) throws Exception {
        Emulator.canvas.keyPressed(code);
        Emulator.canvas.keyReleased(code);
        Field queued = GameCanvas.class.getDeclaredField("keyCount");
        queued.setAccessible(true);
        for (int i = 0; i < 100 && queued.getInt(Emulator.canvas) > 0; i++) frame();
        frame();
    }

    /** Waits for an empty call queued behind the canvas's frame, so that frame has ended. */
    static void frame() throws Exception {
        final boolean[] done = new boolean[1];
        Display.getDisplay(Emulator.midlet).callSerially(new Runnable() {
            public void run() {
                done[0] = true;
            }
        });
        for (int t = 0; t < 5000 && !done[0]; t += 5) Thread.sleep(5);
    }

    /** Moves down to a list entry and chooses it. */
    static void open(int entry) throws Exception {
        for (int i = 0; i < entry; i++) key(Emulator.DOWN);
        key(Emulator.FIRE);
    }

    /** The texts of the visible labels on the screen, each followed by '|'. */
    static String shown() throws Exception {
        StringBuffer sb = new StringBuffer();
        collect((Widget) Emulator.screen(), sb);
        return sb.toString();
    }

    private static void collect(Widget w, StringBuffer sb) throws Exception {
        if (!w.visible) return;
        if (w instanceof MarqueeLabel) sb.append(((MarqueeLabel) w).text).append('|');
        if (w instanceof Label) sb.append(((Label) w).text).append('|');
        if (w instanceof LayoutBox) {
            Field first = LayoutBox.class.getDeclaredField("firstChild");
            first.setAccessible(true);
            for (Widget c = (Widget) first.get(w); c != null; c = c.nextSibling) collect(c, sb);
        }
    }
}
