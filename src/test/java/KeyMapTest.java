import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * Key mapping: mapKey turns each key into its bits (digits, '*' and '#' in the low twelve, the
 * game actions and soft keys above), and the queue hands a press to the screen's handleKeyPress
 * and the same bits, flagged as a release, to handleKeyRelease.
 */
public class KeyMapTest {

    private static final StringBuffer log = new StringBuffer();

    /** A screen that writes down what the canvas hands it. */
    private static class Spy extends LayoutBox {
        Spy(GameCanvas canvas) {
            super(canvas);
        }

        public void handleKeyPress(int key, int action) {
            log.append("P" + Integer.toHexString(key) + "/" + Integer.toHexString(action) + " ");
        }

        public void handleKeyRelease(int key, int action) {
            log.append("R" + Integer.toHexString(key) + "/" + Integer.toHexString(action) + " ");
        }
    }

    @Test
    public void keysReachTheScreenAsTheirBitsPressedAndReleased() throws Exception {
        GameCanvas canvas = Emulator.start();
        Emulator.frames(5);
        Field screen = GameCanvas.class.getDeclaredField("screen");
        screen.setAccessible(true);
        screen.set(canvas, new Spy(canvas));
        // Each key and what the screen should get: key bits / action bits (hex). On this phone
        // '1', '3', '7' and '9' are also GAME_A to GAME_D, '2', '4', '6', '8' and '5' the directions
        // and FIRE, so the second pass adds those actions.
        int[] keys = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '*', '#',
            Emulator.UP, Emulator.DOWN, Emulator.LEFT, Emulator.RIGHT, Emulator.FIRE,
            Emulator.LEFT_SOFT, Emulator.RIGHT_SOFT};
        String[] bits = {"1/0", "2/20000", "4/4000", "8/40000", "10/1000", "20/10000", "40/2000",
            "80/80000", "100/8000", "200/100000", "400/0", "800/0",
            "0/4000", "0/8000", "0/1000", "0/2000", "0/10000", "0/200000", "0/400000"};
        StringBuffer expected = new StringBuffer();
        for (int i = 0; i < keys.length; i++) {
            Emulator.press(keys[i]);
            expected.append("P" + bits[i] + " R" + bits[i] + " ");
        }
        // Keys that arrive while the canvas is paused are dropped.
        canvas.pause();
        Emulator.press('5');
        canvas.resume();
        Emulator.frames(2);
        assertEquals(expected.toString(), log.toString());
    }
}
