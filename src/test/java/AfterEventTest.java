import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * After the first event of a game for one player, the player's time goes into the empty
 * 100 m records table and is shown highlighted, then the event's results, then the standings with
 * each entrant's points from the results, best first.
 */
public class AfterEventTest {

    /** 100 m times in ms worth 1400, 1300, ... 0 points; points run linearly in between. */
    private static final int[] METRES = {9510, 9770, 10040, 10320, 10610, 10920, 11240, 11590,
        11960, 12360, 12810, 13320, 13920, 14700, 16410};

    @Test
    public void recordsResultsAndStandings() throws Exception {
        Event4Test.start();
        Event4Test.newGame(1);
        // Slower steps give a time inside the table rather than beyond its best end.
        Event4Test.pace = 120;
        Event4Test.toEvent(0);
        Event4Test.playEvent();
        SaveState s = Event4Test.canvas.state;
        int time = s.results[0][0][0];
        String shown = GameCanvas.formatValue(0, time);

        // The records table, page 100 m, with the new row highlighted once.
        assertEquals(11, Emulator.menu());
        HighScoreScreen menu = (HighScoreScreen) Emulator.screen();
        assertTrue(Emulator.shown(menu).indexOf("100 Metres|1UP|" + shown + "|") >= 0);
        assertEquals(0xFFFF00, ((MarqueeLabel[]) Event4Test.get(menu, "slotLabels"))[0].color);
        assertEquals(time, s.recordValues[0][0]);
        assertEquals("1UP", s.recordNames[0][0]);
        assertFalse(s.newRecords[0][0]);
        assertEquals(0, s.recordValues[0][1]);

        Event4Test.tap(Emulator.FIRE);
        assertEquals(4, Emulator.menu());
        assertTrue(Emulator.shown(menu).indexOf("1UP|" + shown + "|") >= 0);

        // Standings: the player's points come from the time; every entrant has points.
        Event4Test.tap(Emulator.FIRE);
        assertEquals(5, Emulator.menu());
        assertEquals(points(time), s.totalPoints[0]);
        int[] order = {0, 1, 2, 3};
        for (int i = 0; i < 4; i++) {
            assertTrue(s.totalPoints[i] > 0);
            for (int j = i + 1; j < 4; j++) {
                if (s.totalPoints[order[j]] > s.totalPoints[order[i]]) {
                    int k = order[i];
                    order[i] = order[j];
                    order[j] = k;
                }
            }
        }
        String rows = "";
        for (int i = 0; i < 4; i++) {
            rows += s.names[order[i]] + "|" + s.totalPoints[order[i]] + "|";
        }
        assertTrue(Emulator.shown(menu).indexOf(rows) >= 0);
        assertTrue(Emulator.shown(menu).indexOf("Next event:|Long Jump|") >= 0);
    }

    private static int points(int time) {
        if (time <= METRES[0]) {
            return 1400;
        }
        if (time >= METRES[14]) {
            return 1;
        }
        int i = 0;
        while (time > METRES[i + 1]) {
            i++;
        }
        return (METRES[i + 1] - time) * 100 / (METRES[i + 1] - METRES[i]) + (13 - i) * 100;
    }
}
