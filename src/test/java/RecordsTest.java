import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * Job 7: the records screen shows the eight tables page by page; Options' "Clear records" with
 * its Yes empties them and saves.
 */
public class RecordsTest {

    @Test
    public void tablesPageByPageThenCleared() throws Exception {
        GameCanvas canvas = StartMenuTest.toStartMenu();
        // Rows as finishStage leaves them: the 100 metres in ms, the totals in points.
        canvas.state.cellValues[0][0] = 11080;
        canvas.state.cellLabels[0][0] = "ANNA";
        canvas.state.cellValues[7][0] = 1234;
        canvas.state.cellLabels[7][0] = "BOB";
        StartMenuTest.open(4);
        assertEquals(11, Emulator.menu());
        assertPage("Overall|BOB|1234|---|0|");
        StartMenuTest.key(Emulator.RIGHT);
        assertPage("100 Metres|ANNA|11.080 s|---|---|");
        StartMenuTest.key(Emulator.LEFT);
        StartMenuTest.key(Emulator.LEFT);
        assertPage("Javelin|---|---|");
        StartMenuTest.key(Emulator.RIGHT_SOFT);

        StartMenuTest.open(2);
        StartMenuTest.open(6);
        assertPage("Clear all records?|Yes|No|");
        StartMenuTest.key(Emulator.LEFT);
        StartMenuTest.key(Emulator.FIRE);
        assertEquals(9, Emulator.menu());
        RecordStore store = RecordStore.openRecordStore("athens.dat", false);
        SaveState saved = new SaveState();
        saved.load(new DataInputStream(new ByteArrayInputStream(store.getRecord(1))));
        store.closeRecordStore();
        for (int table = 0; table < 8; table++) {
            for (int row = 0; row < 5; row++) {
                assertEquals(0, saved.cellValues[table][row]);
                assertEquals("---", saved.cellLabels[table][row]);
                assertEquals(0, canvas.state.cellValues[table][row]);
            }
        }
        StartMenuTest.key(Emulator.RIGHT_SOFT);
        StartMenuTest.open(4);
        StartMenuTest.key(Emulator.RIGHT);
        assertPage("100 Metres|---|---|");
    }

    private static void assertPage(String start) throws Exception {
        String shown = StartMenuTest.shown();
        assertTrue(shown, shown.startsWith(start));
    }
}
