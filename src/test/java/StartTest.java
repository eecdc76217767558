import java.util.concurrent.Callable;

import javax.microedition.rms.RecordStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Athens starts the canvas, the intro runs its stages and a key skips ahead, then the
 * first menu comes up; a save that does not read whole is written again.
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

        // A record cut short, as a broken save leaves it, counts as no save: the next start
        // shows the intro again and writes the record whole.
        Emulator.restart(new Callable() {
            public Object call() throws Exception {
                RecordStore store = RecordStore.openRecordStore("athens.dat", false);
                byte[] whole = store.getRecord(1);
                store.setRecord(1, whole, 0, whole.length / 2);
                store.closeRecordStore();
                return null;
            }
        });
        assertTrue(Emulator.screen() instanceof IntroScreen);
        Emulator.saved();
    }
}
