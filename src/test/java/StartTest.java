import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 1: Athens starts the canvas, the intro runs its stages and a key skips ahead, then the
 * first menu comes up.
 */
public class StartTest {

    @Test
    public void introStagesThenFirstMenu() throws Exception {
        GameCanvas canvas = Emulator.start();
        assertTrue(Emulator.screen() instanceof IntroScreen);
        IntroScreen intro = (IntroScreen) Emulator.screen();
        Emulator.press(Emulator.FIRE);
        assertEquals(1, intro.stage);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        assertEquals(3, intro.stage);
        Emulator.press(Emulator.FIRE);
        // A first run has no save: the language list comes first.
        Emulator.waitMenu(16, 3000);
        assertEquals(16, Emulator.menu());
        assertEquals(1, canvas.stage);
    }
}
