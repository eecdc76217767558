import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Event 1 (long jump): 6 runs up, 4 takes off before the board and the distance past the
 * board is recorded in the entrant's attempt slot; running through the board is a foul that
 * records nothing. Turns alternate between the two people.
 */
public class Event1Test {

    @Test
    public void jumpRecordsADistanceAndRunningThroughIsAFoul() throws Exception {
        GameCanvas canvas = NewGameTest.event(1);
        SaveState s = canvas.state;
        NewGameTest.key(Emulator.FIRE);
        for (int i = 0; i < 2000 && s.phase < 6; i++) {
            NewGameTest.key(NewGameTest.pos() < 2450000 ? '6' : '4');
        }
        NewGameTest.waitFrame(15, 5000);
        assertTrue(s.results[0][1][0] > 0);
        NewGameTest.key(Emulator.FIRE);
        assertEquals(1, s.currentEntrant);

        NewGameTest.key(Emulator.FIRE);
        for (int i = 0; i < 2000 && s.phase < 6; i++) NewGameTest.key('6');
        assertEquals(6, s.phase);
        assertTrue(s.foul);
        NewGameTest.key(Emulator.FIRE);
        assertEquals(0, s.results[1][1][0]);
        assertEquals(0, s.currentEntrant);
        assertEquals(1, s.attempts[0]);
        assertEquals(1, s.attempts[1]);
    }
}
