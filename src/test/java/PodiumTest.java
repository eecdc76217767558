import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * After the last event of a game for one player, the totals go into the overall table and
 * are shown, then the standings lead to the podium, which names third, second and first place
 * by their totals and leaves for the records.
 */
public class PodiumTest {

    @Test
    public void totalsPodiumThenRecords() throws Exception {
        Event4Test.start();
        Event4Test.newGame(1);
        Event4Test.toEvent(6);
        Event4Test.playEvent();
        SaveState s = Event4Test.canvas.state;
        assertEquals(7, s.event);
        String total = "1UP|" + s.totalPoints[0] + "|";
        assertEquals(s.totalPoints[0], s.recordValues[7][0]);

        // Javelin records, javelin results, the overall records, the standings, the podium.
        String seen = "";
        for (int i = 0; i < 6 && !(Emulator.screen() instanceof ResultScreen); i++) {
            seen += Emulator.menu() + ":" + Emulator.shown((Widget) Emulator.screen());
            Event4Test.tap(Emulator.FIRE);
        }
        assertTrue(seen.startsWith("11:"));
        assertTrue(seen.indexOf("Javelin|1UP|" + GameCanvas.formatValue(6, s.recordValues[6][0])) >= 0);
        assertTrue(seen.indexOf("Overall|" + total) >= 0);
        assertTrue(seen.indexOf("Medal ceremony|") >= 0);
        assertTrue(Emulator.screen() instanceof ResultScreen);

        int[] order = {0, 1, 2, 3};
        for (int i = 0; i < 4; i++) {
            for (int j = i + 1; j < 4; j++) {
                if (s.totalPoints[order[j]] > s.totalPoints[order[i]]) {
                    int k = order[i];
                    order[i] = order[j];
                    order[j] = k;
                }
            }
        }
        final ResultScreen podium = (ResultScreen) Emulator.screen();
        final String[] places = new String[3];
        for (int t = 0; t < 400 && places[2] == null; t++) {
            // Read between two frames: each place shows its caption and name together.
            Emulator.frame(new Runnable() {
                public void run() {
                    try {
                        int phase = ((Integer) Event4Test.get(podium, "phase")).intValue();
                        if (phase >= 0 && phase < 3 && ((Widget) Event4Test.get(podium, "nameRow")).visible) {
                            places[phase] = Emulator.shown(podium);
                        }
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            });
            Thread.sleep(50);
        }
        assertEquals("Bronze|" + s.names[order[2]] + "|", places[0]);
        assertEquals("Silver|" + s.names[order[1]] + "|", places[1]);
        assertEquals("Gold|" + s.names[order[0]] + "|", places[2]);

        // A key leaves for the records, browsed from the overall table; the game is saved as
        // no longer pending.
        Event4Test.tap(Emulator.FIRE);
        assertEquals(11, Emulator.menu());
        assertTrue(Emulator.shown((Widget) Emulator.screen()).indexOf("Overall|" + total) >= 0);
        SaveState saved = Emulator.saved();
        assertEquals(0, saved.gameType);
        assertTrue(!saved.gameInProgress && !saved.roundStarted);
        assertEquals(s.totalPoints[0], saved.recordValues[7][0]);
    }
}
