import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;



import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Each start menu entry opens its screen and Back returns; Exit saves athens.dat and ends
 * the MIDlet.
 */
public class StartMenuTest {

    @Test
    public void entriesOpenTheirScreensAndExitSavesAndEnds() throws Exception {
        GameCanvas canvas = Emulator.toStartMenu();
        // New game, Training, Options, How to play, Records, About
        int[] opens = {1, 3, 9, 7, 11, 8};
        for (int i = 0; i < opens.length; i++) {
            Emulator.open(i);
            assertEquals("entry " + i, opens[i], Emulator.menu());
            Emulator.press(Emulator.RIGHT_SOFT);
            assertEquals(0, Emulator.menu());
        }
        // A marker, and languageChosen set by the language choice, stand only in memory until Exit.
        canvas.state.names[0] = "LEFT";
        canvas.keyPressed(Emulator.RIGHT_SOFT);
        canvas.keyReleased(Emulator.RIGHT_SOFT);
        for (int t = 0; t < 5000 && MIDletBridge.getCurrentMIDlet() == Emulator.midlet; t += 20) {
            Thread.sleep(20);
        }
        assertTrue(MIDletBridge.getCurrentMIDlet() != Emulator.midlet);
        assertFalse(((Athens) Emulator.midlet).crashed);
        SaveState saved = Emulator.saved();
        assertEquals("LEFT", saved.names[0]);
        assertTrue(saved.languageChosen);
    }
}
