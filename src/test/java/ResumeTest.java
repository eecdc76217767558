import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * A game for two players is hidden when the first player's turn has passed; hiding saves
 * it to athens.dat. The program is then left, and started again in the same emulator: it offers
 * to continue the pending game, and continuing brings back the event at the second player's turn,
 * whose round then goes on.
 */
public class ResumeTest {

    @Test
    public void hiddenGameResumesAtTheTurn() throws Exception {
        Event4Test.start();
        Event4Test.newGame(2);
        // The first player false-starts twice and the turn passes to the second.
        for (int t = 0; t < 600 && Event4Test.canvas.state.currentEntrant == 0; t++) {
            Event4Test.tap(Emulator.screen() instanceof GameScreen && Event4Test.canvas.loadProgress >= 100
                && !Event4Test.is(Emulator.screen(), "popupVisible") && !Event4Test.is(Emulator.screen(), "paused")
                ? '6' : Emulator.FIRE);
            Thread.sleep(50);
        }
        assertTrue(Emulator.screen() instanceof GameScreen);

        Emulator.frame(new Runnable() {
            public void run() {
                MIDletBridge.getMIDletAccess(Emulator.midlet).pauseApp();
            }
        });
        SaveState saved = Emulator.saved();
        assertEquals(0, saved.event);
        assertEquals(1, saved.currentEntrant);
        assertEquals(1, saved.attempts[0]);
        assertTrue(saved.gameInProgress && saved.roundStarted);

        // Leaving, then a new start of the program.
        Emulator.restart(null);
        Event4Test.canvas = Emulator.canvas;
        for (int i = 0; i < 50 && !(Emulator.screen() instanceof HighScoreScreen); i++) {
            Event4Test.tap(Emulator.FIRE);
            Thread.sleep(100);
        }
        assertEquals(10, Emulator.menu());
        assertTrue(Emulator.shown((Widget) Emulator.screen()).startsWith("Continue|Abandon|"));

        Event4Test.tap(Emulator.FIRE);
        Emulator.waitScreen(GameScreen.class, 10000);
        SaveState s = Event4Test.canvas.state;
        assertEquals(0, s.event);
        assertEquals(1, s.currentEntrant);
        assertEquals(1, s.attempts[0]);
        assertEquals("2UP", s.names[1]);
        // The round goes on from where it was left.
        assertTrue(Emulator.shown((Widget) Emulator.screen()).indexOf("Paused|") >= 0);
        Event4Test.tap(Emulator.FIRE);
        for (int t = 0; t < 100 && s.phase == 1; t++) {
            Thread.sleep(50);
        }
        assertEquals(2, s.phase);
    }
}
