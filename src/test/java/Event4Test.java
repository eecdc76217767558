import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * Event 4 (110m hurdles): a full game for one player is played through events 0 to 3,
 * then the hurdles are run from the keys: the hint shows the event, the signals come up, and the
 * player's time and the time of the entrant in the other lane are recorded after one attempt.
 *
 * The static methods drive the program as a player would and are shared by the other game tests.
 */
public class Event4Test {

    static GameCanvas canvas;
    /** What the hint label showed in each phase of the event last played. */
    static String[] hints = new String[17];
    /** Per attempt: the result the hint showed, and the info panel shown before the attempt. */
    static String[] results = new String[3];
    static String[] panels = new String[3];
    /** Milliseconds between the run-up key presses. */
    static int pace = 30;

    @Test
    public void hurdlesRunToATime() throws Exception {
        start();
        newGame(1);
        toEvent(4);
        assertEquals("110M HURDLES", popupLine());
        playEvent();
        assertEquals("On your marks", hints[1]);
        assertEquals("Set", hints[2]);
        assertEquals("Go!", hints[4]);
        SaveState s = canvas.state;
        // One attempt each: the event is over after it, with the times of both lanes recorded.
        assertEquals(5, s.event);
        assertTrue(s.results[0][4][0] > 10000);
        assertTrue(s.results[1][4][0] > 10000);
    }

    /**
     * A full game for one player up to throwing event ev, whose hint shows name, then its three
     * throws: the panel before each names the attempt, and each distance (or a foul) is shown and
     * recorded.
     */
    static void threeThrows(int ev, String name) throws Exception {
        start();
        newGame(1);
        toEvent(ev);
        assertEquals(name, popupLine());
        playEvent();
        SaveState s = canvas.state;
        assertEquals(ev + 1, s.event);
        int best = 0;
        for (int i = 0; i < 3; i++) {
            assertTrue(panels[i].indexOf(GameCanvas.lookupString(60 + i)) >= 0);
            // The hint shows each throw as it is recorded: its distance, or a foul.
            int t = s.results[0][ev][i];
            assertEquals(t == 0 ? "Foul!" : GameCanvas.formatValue(ev, t), results[i]);
            best = Math.max(best, t);
        }
        assertTrue(best > 0);
    }

    /** Starts the program and skips the intro up to the first menu. */
    static void start() throws Exception {
        canvas = Emulator.start();
        for (int i = 0; i < 50 && !(Emulator.screen() instanceof HighScoreScreen); i++) {
            tap(Emulator.FIRE);
            Thread.sleep(100);
        }
    }

    /** From the language list of a first run: a new game with its players, up to the standings. */
    static void newGame(int players) throws Exception {
        tap(Emulator.FIRE);
        tap(Emulator.FIRE);
        assertEquals(1, Emulator.menu());
        for (int i = 1; i < players; i++) {
            tap(Emulator.DOWN);
        }
        tap(Emulator.FIRE);
        for (int i = 0; i < players; i++) {
            tap(Emulator.FIRE);
            tap(Emulator.FIRE);
        }
        assertEquals(5, Emulator.menu());
    }

    /** Plays on until event n is loaded and shows its hint. */
    static void toEvent(int n) throws Exception {
        int target = canvas.state.event;
        long end = System.currentTimeMillis() + 120000;
        while (!(canvas.state.event == n && Emulator.screen() instanceof GameScreen
                && canvas.loadProgress >= 100)) {
            if (canvas.state.event != target) {
                target = canvas.state.event;
                end = System.currentTimeMillis() + 120000;
            }
            act(end);
        }
    }

    /** Plays the current event until it is over. */
    static void playEvent() throws Exception {
        int target = canvas.state.event;
        hints = new String[17];
        results = new String[3];
        panels = new String[3];
        long end = System.currentTimeMillis() + 90000;
        while (canvas.state.event == target) {
            act(end);
        }
    }

    /** One move of a player: confirm a menu, leave the hint or pause, or play the phase. */
    private static void act(long end) throws Exception {
        if (System.currentTimeMillis() > end) {
            fail("no progress: event " + canvas.state.event + " phase " + canvas.state.phase);
        }
        Object screen = Emulator.screen();
        if (!(screen instanceof GameScreen) || canvas.loadProgress < 100) {
            tap(Emulator.FIRE);
            Thread.sleep(20);
            return;
        }
        // What the screen shows is read between two frames, so that it is all of one frame.
        final Object game = screen;
        final Exception[] failed = new Exception[1];
        Emulator.frame(new Runnable() {
            public void run() {
                try {
                    observe(game);
                } catch (Exception e) {
                    failed[0] = e;
                }
            }
        });
        if (failed[0] != null) {
            throw failed[0];
        }
        SaveState s = canvas.state;
        int f = frame;
        if (f == -1) {
            return;
        }
        if (popup || paused) {
            tap(Emulator.FIRE);
            return;
        }
        switch (s.event) {
            case 0:
                if (f == 16) {
                    tap(Emulator.FIRE);
                } else if (f == 4 || f == 5) {
                    // The two keys in turn.
                    run('6');
                    run('4');
                }
                break;
            case 1:
                if (f == 6 || f == 15) {
                    tap(Emulator.FIRE);
                } else if (f < 6 && pos >= 2330000) {
                    run('6');
                    tap('4');
                } else if (f < 6) {
                    run('6');
                }
                break;
            case 2:
                if (f == 15) {
                    tap(Emulator.FIRE);
                } else if (f < 10) {
                    run('6');
                } else if (f == 10) {
                    run('4');
                }
                break;
            case 3:
                if (f == 0) {
                    if (!left) {
                        tap(Emulator.LEFT);
                    }
                    tap(Emulator.FIRE);
                } else if (f == 15) {
                    tap(Emulator.FIRE);
                } else if (f == 1 || f == 8) {
                    run('6');
                } else if (f == 5 && pos >= 900000) {
                    tap('4');
                }
                break;
            case 4:
                if (f == 16) {
                    tap(Emulator.FIRE);
                } else if (f == 4 || f == 5) {
                    // A jump started about 350 ms before the next hurdle clears it.
                    if (f == 5 && jump) {
                        tap('4');
                    }
                    run('6');
                }
                break;
            case 5:
                if (f == 15) {
                    tap(Emulator.FIRE);
                } else if (f == 1) {
                    canvas.keyPressed('4');
                    Emulator.frame();
                } else if (f == 9 && s.keyHeld && s.elapsed - s.throwStart > 700) {
                    canvas.keyReleased('4');
                    Emulator.frame();
                } else if (f == 10) {
                    run('6');
                }
                break;
            case 6:
                if (f == 15) {
                    tap(Emulator.FIRE);
                } else if (f == 7 && s.keyHeld && s.elapsed - s.throwStart > 700) {
                    canvas.keyReleased('4');
                    Emulator.frame();
                } else if (f < 7 && pos >= 1400000) {
                    // Pressed again and again from before the line's window on, without running
                    // on: the first press inside the window starts the hold.
                    canvas.keyPressed('4');
                    Emulator.frame();
                } else if (f < 7) {
                    run('6');
                }
                break;
        }
        Thread.sleep(5);
    }

    private static int frame;
    private static int pos;
    private static boolean jump;
    private static boolean popup;
    private static boolean paused;
    private static boolean left;

    private static void observe(Object screen) throws Exception {
        SaveState s = canvas.state;
        frame = Emulator.screen() == screen ? s.phase : -1;
        if (frame == -1) {
            return;
        }
        int attempt = s.attempts[s.currentEntrant];
        MarqueeLabel hint = (MarqueeLabel) get(screen, "hintLabel");
        if (hint.visible) {
            hints[frame] = hint.text;
            if (frame == 15 && attempt < 3) {
                results[attempt] = hint.text;
            }
        }
        popup = is(screen, "popupVisible");
        paused = is(screen, "paused");
        if (paused && !popup && attempt < 3) {
            panels[attempt] = Emulator.shown((Widget) get(screen, "infoPanel"));
        }
        left = is(screen, "leftHighlighted");
        FlickScroller motion = ((PetView[]) get(screen, "figures"))[0].motion;
        pos = motion.getPos(0);
        // For the hurdles: the next hurdle is less than 350 ms ahead.
        int ahead = motion.getTarget(0) - pos;
        jump = ahead > 0 && ahead < motion.getVelocity(0) * 35 / 100;
    }

    private static void run(int key) throws Exception {
        tap(key);
        Thread.sleep(pace);
    }

    /** Presses and lets go of a key, and waits until the program has handled it. */
    static void tap(int key) throws Exception {
        canvas.keyPressed(key);
        canvas.keyReleased(key);
        Emulator.settle();
    }

    /** The first line of the hint shown as an event starts. */
    static String popupLine() throws Exception {
        Object screen = Emulator.screen();
        assertTrue(is(screen, "popupVisible"));
        return ((String[]) get(get(screen, "popup"), "lines"))[0];
    }

    static Object get(Object o, String name) throws Exception {
        for (Class c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    static boolean is(Object o, String name) throws Exception {
        return ((Boolean) get(o, name)).booleanValue();
    }
}
