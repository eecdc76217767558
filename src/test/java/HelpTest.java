import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * Job 9: How to play, About and an event's help open as paged texts, '$' breaking lines and '%'
 * and '^' shown as keys A and B; up and down page them.
 */
public class HelpTest {

    @Test
    public void textsShowPagedWithKeysInPlace() throws Exception {
        GameCanvas canvas = Emulator.toStartMenu();
        Emulator.open(3);
        assertEquals(7, Emulator.menu());
        assertText(38);
        PagedTextBox box = (PagedTextBox) field(HighScoreScreen.class, "dialog").get(Emulator.screen());
        Field page = field(PagedTextBox.class, "page");
        Emulator.press(Emulator.DOWN);
        assertEquals(0, page.getInt(box));
        // No English text passes one page: the same text twice in the open box has two.
        String twice = canvas.localizeText(GameCanvas.lookupString(38) + "$" + GameCanvas.lookupString(38));
        box.loadText(twice, 2, 0, 15637760);
        Emulator.press(Emulator.DOWN);
        assertEquals(1, page.getInt(box));
        Emulator.press(Emulator.DOWN);
        assertEquals(1, page.getInt(box));
        Emulator.press(Emulator.UP);
        assertEquals(0, page.getInt(box));
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(0, Emulator.menu());

        Emulator.open(5);
        assertEquals(8, Emulator.menu());
        String about = Emulator.shown().replace('|', ' ');
        assertTrue(about, about.startsWith("Athens, version 1.0"));
        assertTrue(about, about.endsWith("  Pictures and sounds are placeholders. About "));
        Emulator.press(Emulator.RIGHT_SOFT);

        // Training, Long Jump, then Help in the event's menu.
        Emulator.open(1);
        Emulator.open(1);
        assertEquals(12, Emulator.menu());
        Emulator.open(1);
        assertEquals(7, Emulator.menu());
        assertText(32);
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(12, Emulator.menu());
    }

    /** The box shows string id line by line, '$' as line breaks, under the header Help. */
    private static void assertText(int id) throws Exception {
        String text = GameCanvas.lookupString(id).replace('%', '6').replace('^', '4').replace('$', ' ');
        assertEquals(text + " Help ", Emulator.shown().replace('|', ' '));
    }

    private static Field field(Class type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
