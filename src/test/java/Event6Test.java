import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 4, event 6 (javelin): a full game for one player is played up to the javelin, which is thrown
 * three times from the keys: the hint shows the event, the panel before each throw names the
 * attempt, and each throw's distance (or a foul) is shown and recorded for the player.
 */
public class Event6Test {

    @Test
    public void threeThrowsEachRecorded() throws Exception {
        Event4Test.start();
        Event4Test.newGame(1);
        Event4Test.toEvent(6);
        assertEquals("JAVELIN", Event4Test.popupLine());
        Event4Test.playEvent();
        SaveState s = Event4Test.canvas.state;
        assertEquals(7, s.target);
        int best = 0;
        for (int i = 0; i < 3; i++) {
            assertTrue(Event4Test.panels[i].indexOf(GameCanvas.lookupString(60 + i)) >= 0);
            // The hint shows each throw as it is recorded: its distance, or a foul.
            int t = s.levelTiles[0][6][i];
            assertEquals(t == 0 ? "Foul!" : GameCanvas.formatValue(6, t), Event4Test.results[i]);
            best = Math.max(best, t);
        }
        assertTrue(best > 0);
    }
}
