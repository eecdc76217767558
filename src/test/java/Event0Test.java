import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Event 0 (100 metres): after GO the keys 6 and 4 run; the times of the person and of the
 * generated entrant in the other lane are recorded and the turn passes on. The right soft key
 * opens the game menu mid-run: Resume carries on the same run, Main menu quits.
 */
public class Event0Test {

    @Test
    public void runRecordsTimesAndTheGameMenuPausesResumesAndQuits() throws Exception {
        GameCanvas canvas = NewGameTest.event(0);
        SaveState s = canvas.state;
        assertTrue(NewGameTest.paused());
        NewGameTest.key(Emulator.FIRE);
        for (int t = 0; t < 9000 && s.phase < 4; t += 20) Thread.sleep(20);
        for (int i = 0; i < 20; i++) run();
        assertEquals(5, s.phase);
        int before = NewGameTest.pos();

        NewGameTest.go(Emulator.RIGHT_SOFT, 12);
        NewGameTest.key(Emulator.FIRE);                 // Resume
        Emulator.waitScreen(GameScreen.class, 5000);
        Emulator.settle();
        assertTrue(NewGameTest.paused());
        assertEquals(5, s.phase);
        assertTrue(NewGameTest.pos() >= before);
        NewGameTest.key(Emulator.FIRE);
        assertFalse(NewGameTest.paused());

        for (int i = 0; i < 2000 && s.phase != 16; i++) run();
        NewGameTest.waitFrame(16, 1000);
        assertTrue(s.results[0][0][0] > 5000 && s.results[0][0][0] < 30000);
        assertTrue(s.results[2][0][0] > 5000);
        NewGameTest.key(Emulator.FIRE);
        assertEquals(1, s.attempts[0]);
        assertEquals(1, s.currentEntrant);

        NewGameTest.go(Emulator.RIGHT_SOFT, 12);
        for (int i = 0; i < 3; i++) NewGameTest.key(Emulator.DOWN);
        NewGameTest.go(Emulator.FIRE, 0);               // Main menu
    }

    private static void run() throws Exception {
        NewGameTest.key('6');
        NewGameTest.key('4');
    }
}
