import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A new game for two people, their names typed by multi-tap, a country, then the generated
 * entrants and the first event. The static helpers serve the event tests too.
 */
public class NewGameTest {

    @Test
    public void twoNamedPeopleAndGeneratedEntrantsReachTheFirstEvent() throws Exception {
        GameCanvas canvas = newGame();
        SaveState s = canvas.state;
        assertEquals(2, s.playerCount);
        assertEquals("ABE", s.names[0]);
        assertEquals("GO", s.names[1]);
        assertEquals(1, s.countries[0]);
        for (int i = 2; i < 4; i++) {
            assertEquals(GameCanvas.lookupString(87 + s.countries[i]), s.names[i]);
        }
        assertNotEquals(s.names[2], s.names[3]);
        key(Emulator.FIRE);
        Emulator.waitScreen(GameScreen.class, 5000);
        assertTrue(Emulator.screen() instanceof GameScreen);
        assertEquals(0, s.event);
        assertEquals(0, s.currentEntrant);
    }

    /** Starts the program and sets up two people; returns at the standings shown before event 0. */
    static GameCanvas newGame() throws Exception {
        GameCanvas canvas = Emulator.start();
        for (int i = 0; i < 100 && Emulator.menu() != 16; i++) key(Emulator.FIRE);
        go(Emulator.FIRE, 0);              // English: the start menu
        go(Emulator.FIRE, 1);              // New game: how many people
        key(Emulator.DOWN);
        go(Emulator.FIRE, 6);              // two: the first name, "1UP" to clear
        for (int i = 0; i < 3; i++) key(Emulator.RIGHT_SOFT);
        key('2');                          // A
        Field pending = HighScoreScreen.class.getDeclaredField("pendingKey");
        pending.setAccessible(true);
        for (int t = 0; t < 5000 && pending.getInt(Emulator.screen()) != -1; t += 20) {
            Thread.sleep(20);                  // a pause of a second commits it
        }
        tap('2', 2);                       // B
        tap('3', 2);                       // E, another key commits B
        go(Emulator.FIRE, 2);              // the country
        key(Emulator.RIGHT);
        go(Emulator.FIRE, 6);
        for (int i = 0; i < 3; i++) key(Emulator.RIGHT_SOFT);
        tap('4', 1);                       // G
        tap('6', 3);                       // O
        go(Emulator.FIRE, 2);
        go(Emulator.FIRE, 5);              // the generated entrants fill slots 2 and 3
        return canvas;
    }

    /** A new game that starts at event ev (as a resumed game would); its hint popup is closed. */
    static GameCanvas event(int ev) throws Exception {
        GameCanvas canvas = newGame();
        canvas.state.event = ev;
        key(Emulator.FIRE);
        Emulator.waitScreen(GameScreen.class, 5000);
        Emulator.settle();
        assertEquals(Boolean.TRUE, field("popupVisible"));
        key(Emulator.FIRE);
        assertEquals(Boolean.FALSE, field("popupVisible"));
        return canvas;
    }

    static void key(int code) throws Exception {
        Emulator.canvas.keyPressed(code);
        Emulator.canvas.keyReleased(code);
        Emulator.settle();
    }

    /** Presses a key n times in a row, well within the second that would commit a letter. */
    static void tap(int code, int n) throws Exception {
        for (int i = 0; i < n; i++) {
            Emulator.canvas.keyPressed(code);
            Emulator.canvas.keyReleased(code);
        }
        Emulator.settle();
    }

    /** Presses a key that opens menu id; a screen clears the keys it gets while it is built. */
    static void go(int code, int id) throws Exception {
        key(code);
        Emulator.waitMenu(id, 5000);
        Emulator.settle();
        assertEquals(id, Emulator.menu());
    }

    static Object field(String name) throws Exception {
        Field f = GameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(Emulator.screen());
    }

    static boolean paused() throws Exception {
        return ((Boolean) field("paused")).booleanValue();
    }

    /** The first entrant figure's distance along the course. */
    static int pos() throws Exception {
        return ((PetView[]) field("figures"))[0].motion.getPos(0);
    }

    /** Frames pass until the event reaches phase frame, at most ms milliseconds. */
    static void waitFrame(int frame, int ms) throws Exception {
        for (int t = 0; t < ms && Emulator.canvas.state.phase != frame; t += 20) Thread.sleep(20);
        Emulator.settle();
        assertEquals(frame, Emulator.canvas.state.phase);
        assertFalse(Emulator.canvas.game.crashed);
    }
}
