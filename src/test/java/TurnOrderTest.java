import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Turn order: after each stored attempt advanceTurn hands the turn on (currentEntrant) and counts
 * them in attempts; an event ends once entrant 0 has used its allowance. Event 3 keeps
 * each entrant's best and failures, and raises the bar (barHeight) by 3 once everyone still in
 * has cleared or passed it; three failures put an entrant out.
 */
public class TurnOrderTest {

    private static GameCanvas canvas;
    private static SaveState s;

    @BeforeClass
    public static void start() throws Exception {
        canvas = Emulator.startPaused();
        s = canvas.state;
    }

    /** A new round of two people and two generated entrants, as the new-game menu starts it. */
    private static void newRound() throws Exception {
        s.gameInProgress = false;
        canvas.resetRound();
        s.playerCount = 2;
        canvas.startRound();
        assertEquals(0, s.currentEntrant);
        assertEquals(182, s.barHeight);
    }

    /** The entrant whose turn it is stores result r; returns whether the event ended. */
    private static boolean attempt(int r) throws Exception {
        canvas.recordScore(s.currentEntrant, s.event, r);
        return canvas.advanceTurn();
    }

    @Test
    public void entrantsTakeTurnsUntilEachHasUsedItsAttempts() throws Exception {
        newRound();
        // Event 0: one attempt each.
        assertEquals(false, attempt(11000));
        assertEquals(1, s.currentEntrant);
        assertEquals(true, attempt(12000));
        assertEquals(1, s.event);
        // Event 1: three attempts each, in turn; every attempt goes in its own slot.
        for (int i = 0; i < 5; i++) {
            assertEquals(i % 2, s.currentEntrant);
            assertEquals(i / 2, s.attempts[i % 2]);
            assertEquals(false, attempt(FixedMath.fromInt(10 + i)));
        }
        assertEquals(true, attempt(FixedMath.fromInt(15)));
        assertEquals(2, s.event);
        assertArrayEquals(new int[] {FixedMath.fromInt(10), FixedMath.fromInt(12), FixedMath.fromInt(14)}, s.results[0][1]);
        assertArrayEquals(new int[] {FixedMath.fromInt(11), FixedMath.fromInt(13), FixedMath.fromInt(15)}, s.results[1][1]);
        assertEquals(0, s.attempts[0]);
        assertEquals(0, s.currentEntrant);
    }

    @Test
    public void barRisesOnceEveryoneStillInHasClearedIt() throws Exception {
        newRound();
        s.event = 3;
        // Each step: result of the entrant whose turn it is (the bar, 0 for a failure, -1 for a
        // pass), then whose turn it is and the bar.
        int[][] steps = {
            {182, 1, 182},  // 0 clears; 1 still needs the bar
            {0, 1, 182},    // 1 fails and tries again
            {182, 0, 185},  // 1 clears: everyone has, the bar rises, and 0 starts
            {0, 1, 185},    // 0 fails once
            {-1, 0, 185},   // 1 passes
            {0, 0, 185},    // 0 fails twice
            {0, 1, 188},    // 0 fails three times and is out; 1 passed, so the bar rises
            {0, 1, 188},    // 1 fails, and only 1 is still in
            {0, 1, 188},
        };
        for (int i = 0; i < steps.length; i++) {
            assertEquals("step " + i, false, attempt(steps[i][0]));
            assertEquals("turn after step " + i, steps[i][1], s.currentEntrant);
            assertEquals("bar after step " + i, steps[i][2], s.barHeight);
        }
        assertEquals(3, s.attempts[0]);
        // The third failure of 1 leaves no one in: the event ends with both bests at 182.
        assertEquals(true, attempt(0));
        assertEquals(4, s.event);
        assertEquals(182, s.results[0][3][0]);
        assertEquals(182, s.results[1][3][0]);
    }
}
