import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Event 3 (high jump): each entrant chooses to jump the bar or to pass. A knocked bar
 * counts a failure; a clearance records the height and clears the failures; once everyone has
 * settled the height, the bar rises by 3.
 */
public class Event3Test {

    @Test
    public void failurePassClearanceAndRisingBar() throws Exception {
        GameCanvas canvas = NewGameTest.event(3);
        SaveState s = canvas.state;
        jump();
        NewGameTest.key('6');                           // a run-up with no take-off or lift
        NewGameTest.waitFrame(15, 10000);
        NewGameTest.key(Emulator.FIRE);
        assertEquals(1, s.attempts[0]);
        assertEquals(1, s.currentEntrant);

        assertEquals(0, s.phase);
        NewGameTest.key(Emulator.FIRE);                 // No: the second person passes
        assertEquals(0, s.currentEntrant);
        assertEquals(182, s.barHeight);

        jump();
        for (int i = 0; i < 2000 && s.phase < 11; i++) {
            NewGameTest.key(s.phase == 5 && NewGameTest.pos() >= 1100000 ? '4' : '6');
        }
        NewGameTest.waitFrame(15, 5000);
        NewGameTest.key(Emulator.FIRE);
        assertEquals(182, s.results[0][3][0]);
        assertEquals(0, s.attempts[0]);
        assertEquals(185, s.barHeight);
        assertEquals(1, s.currentEntrant);
    }

    /** Jump this height? Yes, then the key that starts the attempt. */
    private static void jump() throws Exception {
        if (Emulator.canvas.state.phase == 0) {
            NewGameTest.key(Emulator.LEFT);
            NewGameTest.key(Emulator.FIRE);
        }
        NewGameTest.key(Emulator.FIRE);
    }
}
