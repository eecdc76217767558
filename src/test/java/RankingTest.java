import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Ranking into the records tables: when an event closes, every result of the people goes into
 * that event's five-row table (recordValues, recordNames, newRecords) at its row, lower rows moving
 * down; after the last event the totals go into table 7. Times rank smallest first, the rest
 * largest first. The Results list of an event orders its entrants the same way, with no result last.
 */
public class RankingTest {

    private static GameCanvas canvas;
    private static SaveState s;

    @BeforeClass
    public static void start() throws Exception {
        canvas = Emulator.startPaused();
        s = canvas.state;
    }

    /** One person, ANN, with no results and empty tables, then the table rows given. */
    private static void round(int table, int[] values) {
        s.gameInProgress = false;
        canvas.resetRound();
        canvas.clearRecords();
        s.playerCount = 1;
        s.names[0] = "ANN";
        for (int i = 0; i < values.length; i++) {
            s.recordValues[table][i] = values[i];
            s.recordNames[table][i] = "R" + i;
        }
    }

    /** Closes event target as the last turn does, and returns the menu it shows. */
    private static int finish(int target) throws Exception {
        s.event = target;
        Method m = GameCanvas.class.getDeclaredMethod("finishStage", new Class[0]);
        m.setAccessible(true);
        m.invoke(canvas, new Object[0]);
        return Emulator.menu();
    }

    private static int metres(int cm) {
        return FixedMath.fromInt(cm) / 100;
    }

    @Test
    public void rankingResultsGoInTheirRowsAndPushLowerRowsDown() throws Exception {
        // Event 1, distances: of ANN's three attempts 6.50 m ranks third, 3.00 m not at all.
        round(1, new int[] {metres(800), metres(700), metres(600), metres(500), metres(400)});
        s.results[0][1][0] = metres(300);
        s.results[0][1][1] = metres(650);
        assertEquals(11, finish(1));
        assertArrayEquals(new int[] {metres(800), metres(700), metres(650), metres(600), metres(500)}, s.recordValues[1]);
        assertArrayEquals(new String[] {"R0", "R1", "ANN", "R2", "R3"}, s.recordNames[1]);
        assertArrayEquals(new boolean[] {false, false, true, false, false}, s.newRecords[1]);
        // Event 0, times: 9.700 s goes before the slower 9.800 s; an empty row takes a result.
        round(0, new int[] {9600, 9800});
        s.results[0][0][0] = 9700;
        assertEquals(11, finish(0));
        assertArrayEquals(new int[] {9600, 9700, 9800, 0, 0}, s.recordValues[0]);
        assertEquals("ANN", s.recordNames[0][1]);
    }

    @Test
    public void resultBelowAFullTableLeavesIt() throws Exception {
        int[] rows = {240, 230, 220, 210, 200};
        round(3, rows);
        s.results[0][3][0] = 191;
        assertEquals(4, finish(3));
        assertArrayEquals(rows, s.recordValues[3]);
        assertEquals("R4", s.recordNames[3][4]);
    }

    @Test
    public void totalsOfTheLastEventRankInTableSeven() throws Exception {
        round(7, new int[] {3000, 2500});
        // 10.920 s (900 points), 2.04 m (900) and the best of 70 m (931) and 80 m (1077).
        s.results[0][0][0] = 10920;
        s.results[0][3][0] = 204;
        s.results[0][6][0] = FixedMath.fromInt(70);
        s.results[0][6][1] = FixedMath.fromInt(80);
        finish(6);
        assertEquals(7, s.event);
        assertEquals(2877, s.totalPoints[0]);
        assertArrayEquals(new int[] {3000, 2877, 2500, 0, 0}, s.recordValues[7]);
        assertEquals("ANN", s.recordNames[7][1]);
    }

    @Test
    public void resultsListOfATimedEventPutsNoResultLast() throws Exception {
        round(0, new int[0]);
        int[] times = {13217, 0, 10954, 10523};
        for (int i = 0; i < 4; i++) {
            s.names[i] = "E" + i;
            s.results[i][0][0] = times[i];
        }
        s.event = 1;
        canvas.showMenu(4);
        String shown = Emulator.shown();
        assertTrue(shown, shown.indexOf("E3|") < shown.indexOf("E2|"));
        assertTrue(shown, shown.indexOf("E2|") < shown.indexOf("E0|"));
        assertTrue(shown, shown.indexOf("E0|") < shown.indexOf("E1|"));
    }
}
