import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Text marks: localizeText puts the key chosen for key A (keyA) in place of '%' and the one for
 * key B (keyB) in place of '^'; a choice is a key bit, and the symbol is its bit position.
 */
public class TextMarksTest {

    @Test
    public void marksShowTheChosenKeys() throws Exception {
        GameCanvas canvas = Emulator.start();
        // A first run keeps the defaults: keys 6 and 4.
        assertEquals("Press 6, then 4. 6!", canvas.localizeText("Press %, then ^. %!"));
        // '#' is bit 11; an action chosen instead of a key (RIGHT, 0x2000) is bit 13, '>'.
        canvas.state.keyA = 0x800;
        canvas.state.keyB = 0x2000;
        assertEquals("# and >", canvas.localizeText("% and ^"));
        // Key '0' is bit 0; no key chosen leaves the mark.
        canvas.state.keyA = 1;
        canvas.state.keyB = 0;
        assertEquals("0 and ^", canvas.localizeText("% and ^"));
    }
}
