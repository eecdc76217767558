import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.Test;

/**
 * Options sets keys A and B, difficulty, sound (the menu MIDI stops and stays off) and
 * hints, and its language list reloads the string table (English /Z stands in for the others).
 */
public class SettingsTest {

    @Test
    public void optionsChangeSettingsSoundAndLanguage() throws Exception {
        GameCanvas canvas = Emulator.toStartMenu();
        assertMenuMusic(canvas);
        Emulator.open(2);
        assertOptions("Key A:|6|Key B:|4|Difficulty|Normal|Sound|On|Hints|On|");
        Emulator.open(0);
        Emulator.press('1');
        // Key B refuses key A's key and waits for another.
        Emulator.open(1);
        Emulator.press('1');
        Emulator.press('3');
        // Difficulty, sound and hints, each chosen once.
        Emulator.open(1);
        Emulator.open(1);
        Emulator.open(1);
        assertOptions("Key A:|1|Key B:|3|Difficulty|Hard|Sound|Off|Hints|Off|");
        assertEquals(2, canvas.state.keyA);
        assertEquals(8, canvas.state.keyB);
        assertEquals(2, canvas.state.difficulty);
        assertTrue(canvas.state.soundOff && canvas.state.hintsOff);
        assertEquals(-1, canvas.currentSoundId);
        assertNull(player(canvas));

        Field table = GameCanvas.class.getDeclaredField("stringTable");
        table.setAccessible(true);
        Object english = table.get(null);
        Emulator.open(1);
        assertEquals(16, Emulator.menu());
        Emulator.open(3);
        assertEquals(9, Emulator.menu());
        assertEquals(3, canvas.state.language);
        assertTrue(table.get(null) != english);
        assertOptions("Key A:|1|");

        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(0, Emulator.menu());
        assertEquals(-1, canvas.currentSoundId);
        Emulator.open(2);
        Emulator.open(3);
        Emulator.press(Emulator.RIGHT_SOFT);
        assertMenuMusic(canvas);
    }

    /** Sound 0 loops through an MMAPI MIDI player while the start menu is up. */
    private static void assertMenuMusic(GameCanvas canvas) throws Exception {
        assertEquals(0, canvas.currentSoundId);
        assertEquals(1, canvas.playState);
        assertEquals(Player.STARTED, player(canvas).getState());
    }

    private static Player player(GameCanvas canvas) throws Exception {
        Field f = GameCanvas.class.getDeclaredField("player");
        f.setAccessible(true);
        return (Player) f.get(canvas);
    }

    private static void assertOptions(String start) throws Exception {
        String shown = Emulator.shown();
        assertTrue(shown, shown.startsWith(start));
        assertTrue(shown, shown.endsWith("Language|Clear records|Options|"));
    }
}
