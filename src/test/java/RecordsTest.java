/*
 * Seeds two record rows in the live state, pages through the record tables with the left and right
 * keys, then clears every record from Options and checks the live state, the saved copy and the
 * redrawn page.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;



import org.junit.Test;

/**
 * The records screen shows the eight tables page by page; Options' "Clear records" with
 * its Yes empties them and saves.
 */
public class RecordsTest {

    @Test
    public void tablesPageByPageThenCleared() throws Exception {
        GameCanvas canvas = Emulator.toStartMenu();
        // Rows as finishStage leaves them: the 100 metres in ms, the totals in points.
        canvas.state.recordValues[0][0] = 11080;
        canvas.state.recordNames[0][0] = "ANNA";
        canvas.state.recordValues[7][0] = 1234;
        canvas.state.recordNames[7][0] = "BOB";
        // Start menu entry 4 opens the records screen, menu 11.
        Emulator.open(4);
        assertEquals(11, Emulator.menu());
        // The first page is table 7; its empty rows read --- with 0 points.
        assertPage("Overall|BOB|1234|---|0|");
        Emulator.press(Emulator.RIGHT);
        // Right steps to table 0, where 11080 ms reads as 11.080 s.
        assertPage("100 Metres|ANNA|11.080 s|---|---|");
        Emulator.press(Emulator.LEFT);
        // One step left of 100 Metres is Overall, so the second step reaches Javelin.
        Emulator.press(Emulator.LEFT);
        assertPage("Javelin|---|---|");
        Emulator.press(Emulator.RIGHT_SOFT);

        Emulator.open(2);
        // Options entry 6 is Clear records.
        Emulator.open(6);
        assertPage("Clear all records?|Yes|No|");
        // Left moves the choice onto Yes before Fire confirms it.
        Emulator.press(Emulator.LEFT);
        Emulator.press(Emulator.FIRE);
        assertEquals(9, Emulator.menu());
        SaveState saved = Emulator.saved();
        // All eight tables of five rows must be emptied.
        for (int table = 0; table < 8; table++) {
            for (int row = 0; row < 5; row++) {
                assertEquals(0, saved.recordValues[table][row]);
                assertEquals("---", saved.recordNames[table][row]);
                assertEquals(0, canvas.state.recordValues[table][row]);
            }
        }
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.open(4);
        Emulator.press(Emulator.RIGHT);
        assertPage("100 Metres|---|---|");
    }

    private static void assertPage(String start) throws Exception {
        String shown = Emulator.shown();
        assertTrue(shown, shown.startsWith(start));
    }
}
