import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * How to play, About and an event's help open as paged texts, '$' breaking lines and '%'
 * and '^' shown as keys A and B; up and down page them.
 */
public class HelpTest {

    @Test(timeout = 60000)
    public void textsShowPagedWithKeysInPlace() throws Exception {
        Emulator.toStartMenu();
        Emulator.open(3);
        assertEquals(7, Emulator.menu());
        // How to play runs over two pages; the second starts on the first one's last line.
        String help = keys(38) + " Help ";
        String first = Emulator.shown().replace('|', ' ');
        assertTrue(first, help.startsWith(first.substring(0, first.length() - 6)));
        PagedTextBox box = (PagedTextBox) field(HighScoreScreen.class, "dialog").get(Emulator.screen());
        Field page = field(PagedTextBox.class, "page");
        Emulator.press(Emulator.DOWN);
        assertEquals(1, page.getInt(box));
        // A '$' with no space after it, and a last word wider than the box, end their text too.
        PagedTextBox loose = new PagedTextBox(Emulator.canvas);
        loose.setSize(box.width, box.height);
        loose.loadText("One$Two", 2, 0, 0);
        assertEquals("One|Two|", Emulator.shown(loose));
        String wide = "Decathlon-decathlon-decathlon-decathlon-decathlon";
        loose.loadText("One " + wide + " ", 2, 0, 0);
        assertEquals("One|" + wide + "|", Emulator.shown(loose));
        String second = Emulator.shown().replace('|', ' ');
        assertTrue(second, help.endsWith(second));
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

    /** String id as the box shows it: '$' as line breaks, the key marks as keys 6 and 4. */
    private static String keys(int id) {
        return GameCanvas.lookupString(id).replace('%', '6').replace('^', '4').replace('$', ' ');
    }

    /** The box shows string id line by line under the header Help. */
    private static void assertText(int id) throws Exception {
        assertEquals(keys(id) + " Help ", Emulator.shown().replace('|', ' '));
    }

    private static Field field(Class type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
