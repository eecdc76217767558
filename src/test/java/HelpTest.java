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
        GameCanvas canvas = StartMenuTest.toStartMenu();
        StartMenuTest.open(3);
        assertEquals(7, Emulator.menu());
        assertText(38);
        PagedTextBox box = (PagedTextBox) field(HighScoreScreen.class, "dialog").get(Emulator.screen());
        Field page = field(PagedTextBox.class, "page");
        StartMenuTest.key(Emulator.DOWN);
        assertEquals(0, page.getInt(box));
        // No English text passes one page: the same text twice in the open box has two.
        String twice = canvas.localizeText(GameCanvas.lookupString(38) + "$" + GameCanvas.lookupString(38));
        box.loadText(twice, 2, 0, 15637760);
        StartMenuTest.key(Emulator.DOWN);
        assertEquals(1, page.getInt(box));
        StartMenuTest.key(Emulator.DOWN);
        assertEquals(1, page.getInt(box));
        StartMenuTest.key(Emulator.UP);
        assertEquals(0, page.getInt(box));
        StartMenuTest.key(Emulator.RIGHT_SOFT);
        assertEquals(0, Emulator.menu());

        StartMenuTest.open(5);
        assertEquals(8, Emulator.menu());
        String about = StartMenuTest.shown().replace('|', ' ');
        assertTrue(about, about.startsWith("Athens, version "));
        assertTrue(about, about.endsWith("  Pictures and sounds are placeholders. About "));
        StartMenuTest.key(Emulator.RIGHT_SOFT);

        // Training, Long Jump, then Help in the event's menu.
        StartMenuTest.open(1);
        StartMenuTest.open(1);
        assertEquals(12, Emulator.menu());
        StartMenuTest.open(1);
        assertEquals(7, Emulator.menu());
        assertText(32);
        StartMenuTest.key(Emulator.RIGHT_SOFT);
        assertEquals(12, Emulator.menu());
    }

    /** The box shows string id line by line, '$' as line breaks, under the header Help. */
    private static void assertText(int id) throws Exception {
        String text = GameCanvas.lookupString(id).replace('%', '6').replace('^', '4').replace('$', ' ');
        assertEquals(text + " Help ", StartMenuTest.shown().replace('|', ' '));
    }

    private static Field field(Class type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
