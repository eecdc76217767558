import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Event 2 (shot put): 6 builds the power, then 4 the height, the shot flies and the
 * distance is recorded for the entrant; the turn passes to the second person.
 */
public class Event2Test {

    @Test
    public void throwRecordsADistance() throws Exception {
        GameCanvas canvas = NewGameTest.event(2);
        SaveState s = canvas.state;
        NewGameTest.key(Emulator.FIRE);
        for (int i = 0; i < 2000 && s.phase < 12; i++) {
            NewGameTest.key(s.phase < 10 ? '6' : '4');
        }
        NewGameTest.waitFrame(15, 8000);
        assertTrue(s.results[0][2][0] > 0);
        NewGameTest.key(Emulator.FIRE);
        assertEquals(1, s.currentEntrant);
        assertEquals(1, s.attempts[0]);
    }
}
