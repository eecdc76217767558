/*
 * Runs a full-screen MIDP game: the frame loop, queued key input, the active screen, the
 * record-store save, resource, image and MIDI loading, and the localized string table. The
 * constructor fills a SaveState, restores or creates the store, loads strings and opens the intro
 * screen. startLoop then keeps run rescheduled through callSerially, which feeds keys to the
 * current screen and repaints on demand. recordScore and advanceTurn drive each event, and
 * finishStage fills generated results, totals points and ranks them into the tables. Resource
 * names come from the string table, so loadLocaleData must run before any resource load.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Implements Runnable so callSerially can run the frame loop, and PlayerListener so it can track
 * when looping MIDI playback ends.
 */
public class GameCanvas extends FullCanvas implements Runnable, PlayerListener
{
    private final Display display;
    public final Athens game;
    /**
     * Public and static so the size can be read without a canvas reference; the constructor sets
     * both from getWidth and getHeight.
     */
    public static int screenHeight;
    public static int screenWidth;
    /**
     * The current screen and the id setScreen built it from. The id is -1 before the first screen,
     * and pause and showMenu rely on it when they cast screen to a subclass.
     */
    private LayoutBox screen;
    private int screenId = -1;
    /**
     * Holds everything that survives restarts; it is read from and written to record 1 of the
     * athens.dat store.
     */
    public SaveState state;
    public Font smallFont;
    public Font largeFont;
    private Random random = new Random();
    /**
     * Ring buffer of up to 32 queued action codes: keyHead is the oldest slot and keyCount the
     * number waiting. Every access locks the array itself.
     */
    private int[] keyBuffer;
    private int keyHead = 0;
    private int keyCount = 0;
    /**
     * The localized string table filled by loadLocaleData; lookupString, and so every resource
     * name, depends on it.
     */
    private static byte[] stringTable;
    /**
     * Loop control: startLoop sets 1, and run keeps rescheduling only while the value stays below
     * 2. Any value of 2 or more makes the next run quit the game.
     */
    public int stage = 0;
    /**
     * While set, key events are dropped and run neither updates nor repaints.
     */
    private boolean paused = false;
    /**
     * paint draws only when this is set and then clears it, so anything that changes the picture
     * must set it again.
     */
    public boolean needsRepaint = true;
    public boolean repaintPending = false;
    public int menuIndex;
    /**
     * One row per event index 0 to 6, with fifteen anchor values each, which convertValue
     * interpolates between points and raw results. Rows 0 and 4 rise along the row and the others
     * fall.
     */
    private static final int[][] scoreTable = {{9510, 9770, 10040, 10320, 10610, 10920, 11240, 11590, 11960, 12360, 12810, 13320, 13920, 14700, 16410}, {928, 882, 835, 788, 740, 692, 643, 595, 545, 496, 445, 395, 344, 292, 241}, {2463, 2298, 2132, 1967, 1800, 1634, 1467, 1299, 1131, 963, 795, 626, 456, 286, 118}, {255, 244, 234, 224, 214, 204, 193, 183, 172, 161, 151, 140, 129, 118, 106}, {12160, 12730, 13330, 13950, 14610, 15290, 16020, 16790, 17630, 18530, 19530, 20660, 22010, 23760, 27570}, {7845, 7319, 6792, 6264, 5734, 5203, 4671, 4137, 3603, 3066, 2529, 1990, 1450, 909, 372}, {10215, 9531, 8845, 8158, 7470, 6779, 6087, 5393, 4698, 4001, 3302, 2602, 1899, 1196, 497}};
    /**
     * Rows are chosen by a generated entrant's country (0 to 10 from nextRandom(11)) and
     * columns by event index. finishStage adds 40 target points per unit.
     */
    public static final int[][] bonusTable = {{10, 9, 6, 8, 10, 6, 7}, {6, 3, 3, 10, 5, 4, 5}, {5, 5, 8, 6, 6, 10, 8}, {9, 4, 5, 7, 2, 5, 4}, {7, 5, 10, 4, 5, 9, 8}, {4, 2, 1, 6, 4, 3, 4}, {8, 5, 6, 3, 6, 4, 4}, {2, 2, 3, 2, 2, 3, 10}, {3, 4, 3, 4, 3, 4, 3}, {6, 10, 6, 8, 6, 5, 7}, {8, 10, 7, 8, 9, 7, 7}};
    /**
     * Below 100, paint shows the progress bar instead of the screen; 100 is the idle state.
     */
    public int loadProgress = 100;
    private MarqueeLabel loadingLabel;
    private MarqueeLabel leftLabel;
    private MarqueeLabel rightLabel;
    private LayoutBox infoPanel;
    /**
     * Indexed by bit position in localizeText: positions 0 to 9 give digits, then '*', '#', '<'
     * and '>'.
     */
    private static final char[] symbols = {
            '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '*', '#', '<', '>'
    };
    /**
     * Shared scratch space for resource reads, so a resource is cut at 90000 bytes. loadResource
     * and loadResourceInts both fill it from offset 0, so they must not run at the same time.
     */
    private static byte[] buffer = new byte[90000];
    /**
     * resourceCache keys raw resource bytes by name, and imageCache keys decoded images by a
     * packed id. Nothing here ever removes an entry.
     */
    private static Hashtable resourceCache = new Hashtable();
    private static Hashtable imageCache = new Hashtable();
    /**
     * The last rectangle passed to setClipRect; the getClip methods return these instead of asking
     * Graphics.
     */
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    /**
     * MIDI bytes for sound ids 0 to 17, filled by loadSound and dropped by releaseSounds.
     */
    private byte[][] midiData = new byte[18][];
    /**
     * 1 after a successful start; 0 once playback ends, fails or is stopped.
     */
    public int playState = 0;
    /**
     * -1 when no Player is open; otherwise player holds a realized Player for this id.
     */
    public int currentSoundId = -1;
    /**
     * Repeats still expected; -1 means endless, and playerUpdate never decrements it.
     */
    private int loopsLeft = 0;
    private Player player;
    /**
     * Indexed by state.language; the constructor's locale checks assign languages in this same order.
     */
    private static final String[] localeCodes = {
            "en", "es", "fr", "de", "it"
    };

    /**
     * Builds default state and then lets loadState overwrite it, so these values survive only
     * where no save exists. An IOException from any step ends construction early and silently.
     */
    public GameCanvas(Athens game, Display display)
    {
        this.display = display;
        this.game = game;
        screenWidth = this.getWidth();
        screenHeight = getHeight();
        try
        {
            this.keyBuffer = new int[32];
            this.keyHead = 0;
            this.keyCount = 0;
            this.state = new SaveState();
            // These are the MIDP constants for proportional face and plain style, with small (8)
            // or large (16) size.
            this.smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            this.largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
            this.state.gameType = 0;
            this.state.event = -1;
            this.state.roundStarted = false;
            // clearRecords writes into state, so it must run after the SaveState is created.
            this.clearRecords();
            for (int i = 0; i < 4; ++i)
            {
                // Default names "1UP" to "4UP" for the four entrant slots; startRound replaces the
                // slots from playerCount up with looked-up names.
                this.state.names[i] = new StringBuffer().append(Integer.toString(i + 1)).append("UP").toString();
            }
            this.state.languageChosen = false;
            this.state.language = 0;
            try
            {
                // A null locale property makes startsWith throw, and the empty catch then leaves
                // language 0, the same as any unlisted language.
                final String locale = System.getProperty("microedition.locale");
                if (locale.startsWith("es"))
                {
                    this.state.language = 1;
                }
                else if (locale.startsWith("fr"))
                {
                    this.state.language = 2;
                }
                else if (locale.startsWith("de"))
                {
                    this.state.language = 3;
                }
                else if (locale.startsWith("it"))
                {
                    this.state.language = 4;
                }
            }
            catch (Exception ex) {
            }
            this.state.soundOff = false;
            this.state.hintsOff = false;
            // Bit masks read by localizeText: 64 is bit 6 and 16 is bit 4, so '%' becomes '6' and
            // '^' becomes '4'.
            this.state.keyA = 64;
            this.state.keyB = 16;
            this.state.difficulty = 1;
            // A missing store, or a record that does not read to its end, makes loadState return
            // false, and saveState(true) then recreates the store with these defaults as record 1.
            if (!this.loadState()) {
                this.saveState(true);
            }
            // Runs after loadState so a saved language is the one loaded, and before setScreen so
            // the string table is ready for any lookupString call.
            this.loadLocaleData(this.state.language);
            this.setScreen(1);
            return;
        }
        catch (IOException ex) {
            return;
        }
    }

    /**
     * Canvas calls this when the canvas is hidden; pausing here also closes the current MIDI
     * Player.
     */
    public void hideNotify()
    {
        this.pause();
    }

    /**
     * Forces a full redraw, because paint draws nothing unless needsRepaint is set.
     */
    public void showNotify()
    {
        this.resume();
        this.needsRepaint = true;
    }

    /**
     * A second call while already paused does nothing. Only screen id 2 is a GameScreen, so the
     * cast is made only for that id.
     */
    public void pause()
    {
        if (!this.paused)
        {
            this.paused = true;
            if (this.screen != null && this.screenId == 2) {
                ((GameScreen)this.screen).pauseGame();
            }
            this.silence();
        }
    }

    /**
     * Unlike pause, this runs unconditionally; onResume is an empty hook.
     */
    public void resume()
    {
        this.paused = false;
        this.needsRepaint = true;
        this.onResume();
    }

    /**
     * Shows an error alert with a 5000 ms timeout and then blocks the calling thread for the same
     * 5000 ms.
     */
    public final void showMemoryError()
    {
        Alert alert = new Alert("Memory Error");
        alert.setTimeout(5000);
        alert.setString("You must recycle the power on your phone before continuing to play this game.  Please turn the power off, then on, then restart the game.");
        alert.setType(AlertType.ERROR);
        this.display.setCurrent(alert);
        try
        {
            Thread.sleep(5000L);
        }
        catch (InterruptedException ex) {
        }
    }

    /**
     * Returns 0 to bound-1 from the shared Random, or 0 when bound is zero or below. For example,
     * bound 11 gives one of 0 to 10, which is exactly the range of bonusTable rows.
     */
    public int nextRandom(final int bound)
    {
        if (bound > 0) {
            return Math.abs(this.random.nextInt()) % bound;
        }
        return 0;
    }

    /**
     * Returns the canvas height minus the HUD strip once createHud has built it; before that it
     * returns the whole height.
     */
    public final int getPlayAreaHeight()
    {
        if (this.infoPanel != null)
        {
            return this.getHeight() - infoPanel.height;
        }
        return this.getHeight();
    }

    /**
     * The cast keeps only the low 32 bits of the millisecond clock, so the value wraps and may be
     * negative.
     */
    public static final int timeMillis()
    {
        return (int)System.currentTimeMillis();
    }

    /**
     * Accepts null and swallows the IOException from close, so finally blocks can call it on
     * streams that were never opened.
     */
    public static final void closeQuietly(final InputStream inputStream)
    {
        try
        {
            if (inputStream != null) {
                inputStream.close();
            }
        }
        catch (IOException ex) {
        }
    }

    /**
     * Same contract as the InputStream overload: null is accepted and IOException from close is
     * swallowed.
     */
    public static final void closeQuietly(final OutputStream outputStream)
    {
        try
        {
            if (outputStream != null) {
                outputStream.close();
            }
        }
        catch (IOException ex) {
        }
    }

    /**
     * Resets all eight ranking tables (event indexes 0 to 6 plus totals table 7) to five empty
     * rows. A value of 0 marks an empty row for insertScores, and "---" matches what formatValue
     * prints for 0.
     */
    public void clearRecords()
    {
        for (int i = 0; i < 5; ++i)
        {
            for (int j = 0; j <= 7; ++j)
            {
                this.state.recordNames[j][i] = "---";
                this.state.recordValues[j][i] = 0;
                this.state.newRecords[j][i] = false;
            }
        }
    }

    /**
     * Preloads resources 115 to 126 into resourceCache and then chooses a menu: 10 when
     * state.roundStarted or state.gameInProgress is set, otherwise 0 if the languageChosen flag is set and 16 if not.
     */
    public void startGame() throws IOException
    {
        loadResource(115);
        loadResource(116);
        loadResource(117);
        loadResource(118);
        loadResource(119);
        loadResource(120);
        loadResource(121);
        loadResource(122);
        loadResource(123);
        loadResource(124);
        loadResource(125);
        loadResource(126);
        if (!this.state.roundStarted && !this.state.gameInProgress)
        {
            if (!this.state.languageChosen)
            {
                this.showMenu(16);
            }
            else
            {
                this.showMenu(0);
            }
        }
        else
        {
            this.showMenu(10);
        }
    }

    /**
     * Disposes the old screen before building the new one. Ids 0 to 3 map to the screen classes
     * below; any other id leaves screen null, which run, paint and key dispatch all tolerate.
     */
    public void setScreen(final int screenId) throws IOException
    {
        if (this.screen != null)
        {
            this.screen.dispose();
            this.screen = null;
        }
        this.screenId = screenId;
        switch (this.screenId) {
            case 0:
                this.screen = new HighScoreScreen(this);
                break;
            case 1:
                this.screen = new IntroScreen(this);
                break;
            case 2:
                this.screen = new GameScreen(this);
                break;
            case 3:
                this.screen = new ResultScreen(this);
                break;
        }
    }

    /**
     * Switches to screen 0 only when it is not already current, so an open HighScoreScreen object
     * is reused. The cast holds because id 0 always builds a HighScoreScreen.
     */
    public void showMenu(final int menuId) throws IOException
    {
        if (this.screenId != 0) {
            this.setScreen(0);
        }
        ((HighScoreScreen)this.screen).showScreen(menuId);
    }

    /**
     * Clears results only when gameInProgress is false. It empties three attempt slots for each
     * of four entrants and seven events, zeroes totals and attempt counters, and resets the event
     * and current entrant to 0.
     */
    public void resetRound()
    {
        if (!this.state.gameInProgress)
        {
            this.state.event = 0;
            this.state.currentEntrant = 0;
            for (int i = 0; i < 4; ++i)
            {
                for (int j = 0; j < 7; ++j)
                {
                    // The three stores below clear slots 0, 1 and 2 of this entrant's attempt
                    // array for event j.
                    final int[] results = this.state.results[i][j];
                    results[0] = 0;
                    results[1] = 0;
                    results[2] = 0;
                }
                this.state.totalPoints[i] = 0;
                this.state.attempts[i] = 0;
            }
        }
    }

    /**
     * Gives each slot from playerCount up to 3 a random profile 0 to 10 that differs from every
     * earlier slot 0 to i-1, and the name from string 87 plus that profile. With 11 values and at
     * most three earlier slots, a free value always exists. Then it resets the current entrant,
     * sets the event-3 bar to 182, marks the game in progress and shows menu 5.
     */
    public void startRound() throws IOException
    {
        for (int i = this.state.playerCount; i < 4; ++i)
        {
            boolean duplicate;
            do
            {
                duplicate = false;
                this.state.countries[i] = this.nextRandom(11);
                for (int j = 0; j < i; ++j)
                {
                    if (this.state.countries[i] == this.state.countries[j])
                    {
                        duplicate = true;
                    }
                }
            } while (duplicate);
            this.state.names[i] = lookupString(87 + this.state.countries[i]);
        }
        this.state.currentEntrant = 0;
        this.state.barHeight = 182;
        this.state.gameInProgress = true;
        this.showMenu(5);
    }

    /**
     * Passes play on after recordScore has stored an attempt, and returns true when the event
     * ended and finishStage ran. Event 3 uses a rising bar with a failure count per entrant; every
     * other event cycles entrants and counts them in attempts.
     */
    public boolean advanceTurn() throws IOException
    {
        if (this.state.event == 3)
        {
            // Slot 1 holds this attempt and slot 0 the best so far. A new best clears the failure
            // count in attempts; any other attempt except -1 adds one failure.
            if (this.state.results[this.state.currentEntrant][this.state.event][1] > this.state.results[this.state.currentEntrant][this.state.event][0])
            {
                this.state.results[this.state.currentEntrant][this.state.event][0] = this.state.results[this.state.currentEntrant][this.state.event][1];
                this.state.attempts[this.state.currentEntrant] = 0;
            }
            else if (this.state.results[this.state.currentEntrant][this.state.event][1] != -1)
            {
                ++this.state.attempts[this.state.currentEntrant];
            }
            // anySettled records whether any entrant already holds the current bar or has an
            // attempt of -1. The loop goes round the entrants starting after the current one and
            // checking the current one last, and hands the turn to the first who still needs the
            // bar and has fewer than three failures.
            boolean anySettled = false;
            for (int i = 0; i < this.state.playerCount; ++i)
            {
                final int entrant = (this.state.currentEntrant + 1 + i) % this.state.playerCount;
                if (this.state.results[entrant][this.state.event][0] >= this.state.barHeight || this.state.results[entrant][this.state.event][1] == -1)
                {
                    anySettled = true;
                }
                else
                {
                    if (this.state.attempts[entrant] < 3)
                    {
                        this.state.currentEntrant = entrant;
                        return false;
                    }
                    continue;
                }
            }
            // No one can still try and no one holds the bar, so the event ends at this height.
            if (!anySettled)
            {
                this.finishStage();
                return true;
            }
            // Everyone left has settled this height, so the bar rises by 3 and the event ends once
            // it passes 272. Example: 182 becomes 185, while a bar of 270 becomes 273 and ends the
            // event.
            this.state.barHeight += 3;
            if (this.state.barHeight > 272)
            {
                this.finishStage();
                return true;
            }
            // Clears every entrant's pending attempt for the new height, then gives the turn to
            // the first entrant after the current one with fewer than three failures. If none
            // qualifies, the method returns false with the turn unchanged.
            for (int j = 0; j < this.state.playerCount; ++j)
            {
                this.state.results[j][this.state.event][1] = 0;
            }
            for (int k = 0; k < this.state.playerCount; ++k)
            {
                final int entrant = (this.state.currentEntrant + 1 + k) % this.state.playerCount;
                if (this.state.attempts[entrant] < 3)
                {
                    this.state.currentEntrant = entrant;
                    return false;
                }
            }
        }
        else
        {
            // Other events: attempts counts this entrant's attempts, and the turn passes to the
            // next entrant.
            ++this.state.attempts[this.state.currentEntrant];
            if (this.state.currentEntrant < this.state.playerCount - 1)
            {
                ++this.state.currentEntrant;
            }
            else
            {
                // After the last entrant the turn wraps to entrant 0, and the event ends once
                // entrant 0 has used its allowance: one attempt for events 0 and 4, three
                // otherwise. Example: with two entrants in event 1, the sixth call ends the event,
                // when entrant 0's count is 3.
                this.state.currentEntrant = 0;
                int required;
                if (this.state.event != 0 && this.state.event != 4)
                {
                    required = 3;
                }
                else
                {
                    required = 1;
                }
                if (this.state.attempts[this.state.currentEntrant] < required)
                {
                    return false;
                }
                this.finishStage();
                return true;
            }
        }
        return false;
    }

    /**
     * Closes the current event. It generates results for entrants from playerCount up that have
     * none, advances state.event, recomputes every point total, ranks the event (and the totals
     * after the last event) and saves. It then shows menu 11 if any ranking row was inserted, or
     * menu 4 otherwise.
     */
    private void finishStage() throws IOException
    {
        for (int i = this.state.playerCount; i < 4; ++i)
        {
            if (this.state.results[i][this.state.event][0] == 0)
            {
                // Target points are 400, plus 200 per state.difficulty, plus 40 per bonusTable unit for
                // this entrant's profile and event, plus a random 0 to 200; convertValue mode 0
                // turns them into a raw result. Example: difficulty 1, bonus 10 and random 100 give
                // 1100 points.
                int result = convertValue(0, this.state.event, 400 + 200 * this.state.difficulty + GameCanvas.bonusTable[this.state.countries[i]][this.state.event] * 40 + this.nextRandom(201));
                // Event 3 results below the 182 starting bar become 0, and the rest snap down to a
                // bar height reachable in steps of 3. Example: 201 becomes 182 + 6 * 3 = 200.
                if (this.state.event == 3)
                {
                    if (result < 182)
                    {
                        result = 0;
                    }
                    else
                    {
                        result = 182 + (result - 182) / 3 * 3;
                    }
                }
                this.state.results[i][this.state.event][0] = result;
            }
        }
        // The event is counted before the totals are built, so the loop below includes the event
        // just finished.
        ++this.state.event;
        // totalPoints becomes each entrant's sum of best points per event. Each nonzero attempt is
        // turned back into points with convertValue mode 1 and the highest one counts; events 0, 3
        // and 4 have one slot and the rest three.
        for (int j = 0; j < 4; ++j)
        {
            this.state.totalPoints[j] = 0;
            for (int k = 0; k < this.state.event; ++k)
            {
                int best = 0;
                int slots;
                if (k != 0 && k != 4 && k != 3)
                {
                    slots = 3;
                }
                else
                {
                    slots = 1;
                }
                for (int l = 0; l < slots; ++l)
                {
                    if (this.state.results[j][k][l] != 0)
                    {
                        final int points = convertValue(1, k, this.state.results[j][k][l]);
                        if (points > best)
                        {
                            best = points;
                        }
                    }
                }
                this.state.totalPoints[j] += best;
            }
        }
        // Ranks the event just finished, and also totals table 7 once event reaches 7. Only the
        // first call's result chooses the next menu.
        final boolean inserted = this.insertScores(this.state.event - 1);
        if (this.state.event == 7) {
            this.insertScores(this.state.event);
        }
        // Attempt counters and the current entrant are reset for the next event before the state
        // overwrites record 1.
        for (int index = 0; index < 4; ++index) {
            this.state.attempts[index] = 0;
        }
        this.state.currentEntrant = 0;
        this.saveState(false);
        if (inserted)
        {
            this.showMenu(11);
        }
        else
        {
            this.showMenu(4);
        }
    }

    /**
     * Stores the result for the entrant in the event. Event 3 writes slot 1, the pending attempt
     * that advanceTurn compares with the best. Other events write the slot numbered by the
     * attempts used so far, so this must be called before advanceTurn raises attempts[entrant].
     */
    public void recordScore(final int entrant, final int event, final int result)
    {
        if (event == 3) {
            this.state.results[entrant][event][1] = result;
        } else {
            this.state.results[entrant][event][this.state.attempts[entrant]] = result;
        }
    }

    /**
     * Inserts every nonzero result of entrants 0 to playerCount-1 into the five-row ranking table,
     * and returns true if any value went in. Table 7 ranks the totalPoints values; events 0, 3 and 4
     * and table 7 take one value per entrant, the others three.
     */
    private boolean insertScores(final int table)
    {
        boolean inserted = false;
        for (int i = 0; i < this.state.playerCount; ++i)
        {
            int slots;
            switch (table) {
                case 0:
                case 3:
                case 4:
                case 7:
                    slots = 1;
                    break;
                case 1:
                case 2:
                case 5:
                case 6:
                default:
                    slots = 3;
                    break;
            }
            for (int j = 0; j < slots; ++j)
            {
                int result;
                if (table == 7)
                {
                    result = this.state.totalPoints[i];
                }
                else
                {
                    result = this.state.results[i][table][j];
                }
                // Zero means no result and is never ranked, which keeps 0 free as the empty-row
                // marker.
                if (result != 0)
                {
                    // Find the insertion slot: times rank ascending, everything else descending
                    int k = 0;
                    while (k < 5)
                    {
                        if (table == 0 || table == 4)
                        {
                            if ((this.state.recordValues[table][k] > result || this.state.recordValues[table][k] == 0)) {
                                break;
                            }
                        }
                        else
                        {
                            if (this.state.recordValues[table][k] < result || this.state.recordValues[table][k] == 0) {
                                break;
                            }
                        }
                        ++k;
                    }
                    // When a slot is found, rows k to 3 shift down one and row 4 drops off; the
                    // new value is written with flag true and a copy of the entrant's name.
                    // Example: rows 900, 800, 0 and a new 850 in a descending table give k = 1 and
                    // rows 900, 850, 800.
                    if (k < 5)
                    {
                        for (int l = 4; l > k; --l)
                        {
                            this.state.recordValues[table][l] = this.state.recordValues[table][l - 1];
                            this.state.newRecords[table][l] = this.state.newRecords[table][l - 1];
                            this.state.recordNames[table][l] = this.state.recordNames[table][l - 1];
                        }
                        this.state.recordValues[table][k] = result;
                        this.state.newRecords[table][k] = true;
                        this.state.recordNames[table][k] = new String(this.state.names[i]);
                        inserted = true;
                    }
                }
            }
        }
        return inserted;
    }

    // Mode 0 maps points (0..1400) to a raw result, mode 1 maps a raw result back to points
    private static final int convertValue(final int mode, final int event, int value)
    {
        // Points are clamped to 0..1400. Each hundred points steps one column back from column 14,
        // and the remainder interpolates linearly toward the column before it. Example: event 0
        // with 950 points gives column 5 and remainder 50, so (50 * 10610 + 50 * 10920) / 100 =
        // 10765.
        if (mode == 0)
        {
            int clamped;
            if (value <= 0)
            {
                clamped = 0;
            }
            else if (value >= 1400)
            {
                clamped = 1400;
            }
            else
            {
                clamped = value;
            }
            final int column = 14 - clamped / 100;
            final int result = (clamped >= 1400) ? GameCanvas.scoreTable[event][0] : ((clamped % 100 * GameCanvas.scoreTable[event][column - 1] + (100 - clamped % 100) * GameCanvas.scoreTable[event][column]) / 100);
            // Rows 0, 3 and 4 return table units directly; the others go through FixedMath.fromInt
            // and a division by 100.
            if (event == 0 || event == 4 || event == 3) {
                return result;
            }
            return FixedMath.fromInt(result) / 100;
        }
        else
        {
            // Rows 0 and 4 rise, so the search finds the columns i and i+1 that hold the value,
            // and smaller values score more. Example: event 0 with 10000 lies between 9770 and
            // 10040 (i = 1), so (10040 - 10000) * 100 / 270 = 14, plus 1200, gives 1214. Values at
            // or beyond the row's ends return 1400 or 1.
            if (event == 0 || event == 4) {
                if (value <= GameCanvas.scoreTable[event][0])
                {
                    return 1400;
                }
                else if (value >= GameCanvas.scoreTable[event][14])
                {
                    return 1;
                }
                else
                {
                    for (int i = 0; i < 14; ++i)
                    {
                        if (value > GameCanvas.scoreTable[event][i] && value <= GameCanvas.scoreTable[event][i + 1])
                        {
                            final int span = GameCanvas.scoreTable[event][i + 1] - GameCanvas.scoreTable[event][i];
                            return (GameCanvas.scoreTable[event][i + 1] - value) * 100 / span + (13 - i) * 100;
                        }
                    }
                    return 0;
                }
            }
            // Other rows fall, and all but row 3 are first brought to table units with
            // FixedMath.integerPart of the value times 100. Example: event 3 with 200 lies between
            // 204 and 193 (j = 5), so (200 - 193) * 100 / 11 = 63, plus 800, gives 863.
            if (event != 3) {
                value = FixedMath.integerPart(value * 100);
            }
            if (value >= GameCanvas.scoreTable[event][0])
            {
                return 1400;
            }
            else if (value <= GameCanvas.scoreTable[event][14])
            {
                return 1;
            }
            else
            {
                for (int j = 0; j < 14; ++j)
                {
                    if (value < GameCanvas.scoreTable[event][j] && value >= GameCanvas.scoreTable[event][j + 1])
                    {
                        final int span = GameCanvas.scoreTable[event][j] - GameCanvas.scoreTable[event][j + 1];
                        return (value - GameCanvas.scoreTable[event][j + 1]) * 100 / span + (13 - j) * 100;
                    }
                }
                return 0;
            }
        }
    }

    /**
     * Table 7 prints a plain integer, and 0 prints "---". Events 0 and 4 print whole and three
     * decimal digits, so 11080 prints "11.080 s". Other events print two decimals after
     * FixedMath.integerPart of 100 times the value, which event 3 skips, so event 3 value 200
     * prints "2.00 m".
     */
    public static final String formatValue(final int table, int value)
    {
        if (table == 7) {
            return Integer.toString(value);
        }
        if (value == 0) {
            return "---";
        }
        switch (table) {
            case 0:case 4:
            {
                final int seconds = value / 1000;
                final int tenths = value / 100 % 10;
                final int hundredths = value / 10 % 10;
                final int thousandths = value % 10;
                return new String(new StringBuffer().append(Integer.toString(seconds)).append(".").append(tenths).append(hundredths).append(thousandths).append(" s").toString());
            }
            default:
            {
                if (table != 3) {
                    value = FixedMath.integerPart(100 * value);
                }
                final int whole = value / 100;
                final int tenths = value / 10 % 10;
                final int hundredths = value % 10;
                return new String(new StringBuffer().append(Integer.toString(whole)).append(".").append(tenths).append(hundredths).append(" m").toString());
            }
        }
    }

    /**
     * Puts paint into progress mode until setLoadProgress receives 100. It builds the label from
     * string 114, centred horizontally just above the bar, and runs target on a new thread.
     */
    public void startLoading(final Runnable target) {
        this.loadProgress = 0;
        (this.loadingLabel = new MarqueeLabel(this.smallFont, 0, 0, 0, 16777215, 0, 0)).setText(lookupString(114));
        this.loadingLabel.setPosition(this.getWidth() - this.loadingLabel.width >> 1, (this.getPlayAreaHeight() >> 1) - this.loadingLabel.height - 1);
        new Thread(target).start();
        this.needsRepaint = true;
    }

    /**
     * Reaching 100 drops the label and lets paint draw the screen again.
     */
    public void setLoadProgress(final int loadProgress) {
        this.loadProgress = loadProgress;
        this.needsRepaint = true;
        if (this.loadProgress >= 100) {
            this.loadingLabel = null;
        }
    }

    /**
     * Clears the play area and draws a 52 by 8 pixel frame just below the middle. Inside it,
     * loadProgress / 2 pixels of the 50-pixel track are filled and the rest are drawn in a second
     * colour. Example: progress 40 fills 20 pixels and leaves 30.
     */
    public void drawProgress(final Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0,
                this.getWidth(), this.getPlayAreaHeight());
        if (this.loadingLabel != null) {
            this.loadingLabel.paint(graphics);
        }
        int x = this.getWidth() - 52 >> 1;
        int y = (this.getPlayAreaHeight() >> 1) + 1;
        int barHeight = 7;
        graphics.setColor(14406660);
        graphics.drawRect(x, y, 51, barHeight);
        ++x;
        ++y;
        --barHeight;
        final int filled = this.loadProgress >> 1;
        if (filled > 0) {
            graphics.setColor(16056320);
            graphics.fillRect(x, y, filled, barHeight);
        }
        final int restX = x + filled;
        final int remaining = 50 - filled;
        if (remaining > 0) {
            graphics.setColor(5658198);
            graphics.fillRect(restX, y, remaining, barHeight);
        }
    }

    /**
     * Starts the frame loop; each run queues the next one with callSerially, so frames run one at
     * a time.
     */
    public void startLoop() {
        this.stage = 1;
        this.display.callSerially(this);
    }

    /**
     * Runs one frame. When the canvas is shown and not paused, it drains keys and updates the
     * screen, then repaints if needed and reschedules while stage stays below 2. Otherwise, or
     * after any Exception or OutOfMemoryError, the game is told to quit, with crashed set on
     * errors.
     */
    public void run() {
        try {
            if (!this.paused && this.isShown())
            {
                this.processKeys();
                if (this.screen != null) {
                    this.screen.update();
                }
            }
            if (this.stage < 2) {
                if (!this.paused &&
                        this.isShown() &&
                        this.needsRepaint) {
                    this.repaintPending = true;
                    this.repaint();
                }
                this.display.callSerially(this);
            } else {
                this.game.quit();
            }
        } catch (Exception ex) {
            this.game.crashed = true;
            this.game.quit();
        } catch (OutOfMemoryError e) {
            this.game.crashed = true;
            this.game.quit();
        }
    }

    /**
     * Builds the HUD: a panel as wide as the canvas and as tall as one small-font label, pinned to
     * the bottom and holding a left and a right label. Once it exists, getPlayAreaHeight excludes
     * it and paint draws it over the screen.
     */
    public void createHud() {
        (this.infoPanel = new LayoutBox(this)).flags = 1;
        this.infoPanel.fillColor = 16777215;
        (this.leftLabel = new MarqueeLabel(this.smallFont, 0, 0, 0, 0, 0, 0)).setAnchor(9);
        this.leftLabel.setText(null);
        this.infoPanel.addLast(this.leftLabel);
        (this.rightLabel = new MarqueeLabel(this.smallFont, 0, 0, 0, 0, 0, 0)).setAnchor(11);
        this.rightLabel.setText(null);
        this.infoPanel.addLast(this.rightLabel);
        this.infoPanel.setSize(this.getWidth(), this.leftLabel.height);
        this.infoPanel.setPosition(0, this.getHeight() - this.infoPanel.height);
    }

    /**
     * Creates the HUD on first use, then sets both soft-key labels by string id.
     */
    public void setSoftKeys(final int leftStringId, final int rightStringId) {
        if (this.leftLabel == null) {
            this.createHud();
        }
        this.leftLabel.setTextId(leftStringId);
        this.rightLabel.setTextId(rightStringId);
    }

    /**
     * Appends at (keyHead + keyCount) modulo 32, and drops new codes while 32 are waiting.
     * Example: head 30 with count 3 stores the next code in slot 1.
     */
    private void queueKey(final int code) {
        synchronized (this.keyBuffer) {
            if (this.keyCount < 32) {
                this.keyBuffer[(this.keyHead + this.keyCount) % 32] = code;
                ++this.keyCount;
            }
        }
    }

    /**
     * Discards queued codes by zeroing the count. keyHead stays where it was, and new codes are
     * stored relative to it.
     */
    public void clearKeys() {
        synchronized (this.keyBuffer) {
            this.keyCount = 0;
        }
    }

    /**
     * Removes and returns the oldest code, or 0 when empty. Queued codes are never 0, so 0 serves
     * as the end marker for processKeys.
     */
    private int pollKey() {
        synchronized (this.keyBuffer) {
            int code = 0;
            if (this.keyCount > 0) {
                code = this.keyBuffer[this.keyHead];
                --this.keyCount;
                ++this.keyHead;
                if (this.keyHead == 32) {
                    this.keyHead = 0;
                }
            }
            return code;
        }
    }

    private void processKeys() throws IOException
    {
        // Bit 0x1000000 marks a release event
        for (int code = this.pollKey(); code != 0; code = this.pollKey()) {
            // mapKey's highest bit is 0x400000, so the release flag can never clash with an action
            // code, and masking it off restores the press code.
            if ((code & 0x1000000) == 0x0) {
                this.dispatchPress(code);
            }
            else {
                this.dispatchRelease(code & 0xFEFFFFFF);
            }
        }
    }

    /**
     * Called by the platform. Keys that map to 0, or that arrive while paused, are ignored; the
     * rest reach the frame loop through the queue.
     */
    public void keyPressed(final int keyCode) {

        if (paused) {
            return;
        }

        final int actionCode = this.mapKey(keyCode);
        if (actionCode != 0) {
            this.queueKey(actionCode);
        }
    }

    /**
     * Same path as keyPressed, but the code is queued with the release flag set.
     */
    public void keyReleased(final int keyCode) {

        if (paused) {
            return;
        }

        final int actionCode = this.mapKey(keyCode);
        if (actionCode != 0) {
            this.queueKey(actionCode | 0x1000000);
        }
    }

    // First pass maps the raw key code, second pass its game action unless a soft key matched
    private final int mapKey(final int key) {
        int keyCode = key;
        int actionCode = 0;

        // Digit, '*' and '#' keys set bits in the low 12 bits; game actions and soft keys set bits
        // from 0x1000 up, and keys 2, 4, 5, 6 and 8 also set their direction or fire bit directly.
        // Example: key 5 (code 53) gives 0x10020; if its game action is FIRE (8), the second pass
        // adds 0x10000 again, and dispatchPress sends 0x020 and 0x10000.
        for (int i = 0; i < 2; ++i) {
            if (i == 1 && actionCode != 0x400000 && actionCode != 0x200000) {
                keyCode = this.getGameAction(key);
            }
            else if (i != 0) {
                continue;
            }
            switch (keyCode) {
                // -7 and -6 are the FullCanvas soft key codes, and they only count in the first
                // pass. getGameAction never returns a negative value, and the second pass is
                // skipped when a soft key is the whole result.
                case -7: {
                    if (i == 0) {
                        actionCode |= 0x400000;
                        break;
                    }
                    break;
                }
                case -6: {
                    if (i == 0) {
                        actionCode |= 0x200000;
                        break;
                    }
                    break;
                }
                case Canvas.KEY_NUM0: {
                    actionCode |= 0x1;
                    break;
                }
                case Canvas.KEY_NUM1: {
                    actionCode |= 0x2;
                    break;
                }
                case Canvas.KEY_NUM2: {
                    actionCode |= 0x4000;
                    actionCode |= 0x4;
                    break;
                }
                case Canvas.KEY_NUM3: {
                    actionCode |= 0x8;
                    break;
                }
                case Canvas.KEY_NUM4: {
                    actionCode |= 0x1000;
                    actionCode |= 0x10;
                    break;
                }
                case Canvas.KEY_NUM5: {
                    actionCode |= 0x10000;
                    actionCode |= 0x20;
                    break;
                }
                case Canvas.KEY_NUM6: {
                    actionCode |= 0x2000;
                    actionCode |= 0x40;
                    break;
                }
                case Canvas.KEY_NUM7: {
                    actionCode |= 0x80;
                    break;
                }
                case Canvas.KEY_NUM8: {
                    actionCode |= 0x8000;
                    actionCode |= 0x100;
                    break;
                }
                case Canvas.KEY_NUM9: {
                    actionCode |= 0x200;
                    break;
                }
                case Canvas.KEY_POUND: {
                    actionCode |= 0x800;
                    break;
                }
                case Canvas.KEY_STAR: {
                    actionCode |= 0x400;
                    break;
                }
                // These cases match the MIDP game action constants (FIRE 8, UP 1, LEFT 2, RIGHT 5,
                // DOWN 6, GAME_A to GAME_D 9 to 12), which the second pass supplies.
                case Canvas.FIRE: {
                    actionCode |= 0x10000;
                    break;
                }
                case Canvas.GAME_D: {
                    actionCode |= 0x100000;
                    break;
                }
                case Canvas.UP: {
                    actionCode |= 0x4000;
                    break;
                }
                case Canvas.DOWN: {
                    actionCode |= 0x8000;
                    break;
                }
                case Canvas.RIGHT: {
                    actionCode |= 0x2000;
                    break;
                }
                case Canvas.LEFT: {
                    actionCode |= 0x1000;
                    break;
                }
                case Canvas.GAME_A: {
                    actionCode |= 0x20000;
                    break;
                }
                case Canvas.GAME_B: {
                    actionCode |= 0x40000;
                    break;
                }
                case Canvas.GAME_C: {
                    actionCode |= 0x80000;
                    break;
                }
            }
        }
        return actionCode;
    }

    /**
     * Splits the code into the low 12 key bits and the action bits above them, so screens can test
     * either group.
     */
    private void dispatchPress(final int code) throws IOException
    {
        if (this.screen != null) {
            this.screen.handleKeyPress(code & 0xFFF, code & 0xFFFFF000);
        }
    }

    private void dispatchRelease(final int code) throws IOException
    {
        if (this.screen != null) {
            this.screen.handleKeyRelease(code & 0xFFF, code & 0xFFFFF000);
        }
    }

    /**
     * Draws only when needsRepaint is set, then clears it. The clip is reset to the full canvas
     * before the screen paints and again before the HUD, so a clip the screen narrowed cannot cut
     * off the HUD.
     */
    public void paint(final Graphics graphics) {
        if (this.needsRepaint) {
            setClipRect(graphics, 0, 0,
                    this.getWidth(), this.getHeight());
            this.needsRepaint = false;
            if (this.loadProgress < 100) {
                this.drawProgress(graphics);
            }
            else {
                if (this.screen != null) {
                    this.screen.paint(graphics);
                }
                setClipRect(graphics, 0, 0,
                        this.getWidth(), this.getHeight());
                if (this.infoPanel != null) {
                    this.infoPanel.paint(graphics);
                }
            }
        }
    }

    // Replaces '%' and '^' with the key symbols for the configured bit masks
    public final String localizeText(String text) {
        int percentIndex = 0;
        int percentMask = this.state.keyA;
        if (percentMask != 0) {
            // The symbol index is the position of the highest set bit, found by shifting right
            // until 1 remains; the default 64 gives index 6 and '6'. A zero mask leaves the
            // placeholder untouched, and the highest set bit must be at position 13 or lower to
            // stay inside symbols.
            while (percentMask != 1) {
                percentMask >>= 1;
                ++percentIndex;
            }
            text = text.replace('%', symbols[percentIndex]);
        }
        int caretIndex = 0;
        int caretMask = this.state.keyB;
        if (caretMask != 0) {
            while (caretMask != 1) {
                caretMask >>= 1;
                ++caretIndex;
            }
            text = text.replace('^', symbols[caretIndex]);
        }
        return text;
    }

    /**
     * Opens athens.dat without creating it and reads record 1 into state. A missing store or any
     * RecordStoreException returns false, while an IOException from SaveState.load propagates
     * after the store and streams are closed.
     */
    public boolean loadState() throws IOException
    {
        boolean loaded = false;
        ByteArrayInputStream in = null;
        DataInputStream dataInputStream = null;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("athens.dat", false);
            if (store != null) {
                final byte[] data = new byte[store.getRecordSize(1)];
                store.getRecord(1, data, 0);
                in = new ByteArrayInputStream(data);
                dataInputStream = new DataInputStream(in);
                this.state.load(dataInputStream);
                loaded = true;
            }
        }
        catch (RecordStoreException ex) {
        }
        catch (IOException ex) {
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            }
            catch (RecordStoreException ex) {
            }
            closeQuietly(dataInputStream);
            closeQuietly(in);
        }
        return loaded;
    }

    /**
     * With create true, the store is deleted and recreated, so the added record becomes record 1,
     * the first id in a new record store. With create false, the existing record 1 is overwritten,
     * and a missing store makes the open fail. Returns false on any RecordStoreException.
     */
    public boolean saveState(final boolean create) throws IOException
    {
        boolean saved = false;
        RecordStore store = null;
        ByteArrayOutputStream out = null;
        DataOutputStream dataOutputStream = null;
        try {
            if (create) {
                try {
                    RecordStore.deleteRecordStore("athens.dat");
                }
                catch (RecordStoreException ex) {}
            }
            store = RecordStore.openRecordStore("athens.dat", create);
            if (store != null) {
                out = new ByteArrayOutputStream();
                dataOutputStream = new DataOutputStream(out);
                this.state.save(dataOutputStream);
                final byte[] data = out.toByteArray();
                if (create) {
                    store.addRecord(data, 0, data.length);
                }
                else {
                    store.setRecord(1, data, 0, data.length);
                }
                saved = true;
            }
        }
        catch (RecordStoreException ex) {
        }
        finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            }
            catch (RecordStoreException ex) {
            }
            closeQuietly(dataOutputStream);
            closeQuietly(out);
        }
        return saved;
    }

    /**
     * Reads the named resource straight into the shared buffer, bypassing resourceCache, then
     * parses a width and a height short followed by width * height 16-bit pixels. Returns [width,
     * height, pixels...], the same layout that loadIndexedImage builds.
     */
    public static final int[] loadResourceInts(final String path) throws IOException
    {
        InputStream resourceAsStream = null;
        ByteArrayInputStream in = null;
        DataInputStream dataInputStream = null;
        try {
            resourceAsStream = GameCanvas.class.getResourceAsStream(path);
            int offset = 0;
            // Each read is at most 500 bytes and advances offset; the loop stops at end of stream,
            // at any exception, or when the 90000-byte buffer is full.
            for (int remaining = GameCanvas.buffer.length, read = offset; remaining > 0; remaining -= read, offset += read) {
                try {
                    read = resourceAsStream.read(GameCanvas.buffer, offset, Math.min(500, remaining));
                    if (read < 0) {
                        break;
                    }
                    continue;
                }
                catch (Exception ex) {
                    break;
                }
            }
            in = new ByteArrayInputStream(GameCanvas.buffer);
            dataInputStream = new DataInputStream(in);
            final short width = dataInputStream.readShort();
            final short height = dataInputStream.readShort();
            final int[] pixels = new int[2 + width * height];
            pixels[0] = width;
            pixels[1] = height;
            for (int j = 2; j < pixels.length; ++j) {
                // readShort sign-extends, but the masks keep only the low 16 bits, and each nibble
                // is copied into both halves of its byte. Example: 0xF80C becomes 0xFF8800CC.
                pixels[j] = dataInputStream.readShort();
                // Expand 4-bit ARGB (0xARGB) to 8-bit ARGB
                pixels[j] = ((pixels[j] & 0xF000) << 16) + ((pixels[j] & 0xF000) << 12) + ((pixels[j] & 0xF00) << 12) + ((pixels[j] & 0xF00) << 8) + ((pixels[j] & 0xF0) << 8) + ((pixels[j] & 0xF0) << 4) + ((pixels[j] & 0xF) << 4) + (pixels[j] & 0xF);
            }
            return pixels;
        }
        finally {
            closeQuietly(dataInputStream);
            closeQuietly(in);
            closeQuietly(resourceAsStream);
        }
    }

    /**
     * Looks up the resource name as string resourceId and returns its bytes from resourceCache,
     * reading and caching them on first use. The cached array is exactly as long as the bytes
     * read, at most 90000, and every caller gets that same array.
     */
    private static final byte[] loadResource(final int resourceId) throws IOException
    {
        InputStream resourceAsStream = null;
        final String path = lookupString(resourceId);
        byte[] data = null;
        try {
            if ((data = (byte[])GameCanvas.resourceCache.get(path)) == null) {
                resourceAsStream = GameCanvas.class.getResourceAsStream(path);
                int offset = 0;
                // The loop update runs only after continue, so a break leaves offset equal to the
                // number of bytes actually stored.
                for (int remaining = GameCanvas.buffer.length, read = offset; remaining > 0; remaining -= read, offset += read) {
                    try {
                        read = resourceAsStream.read(GameCanvas.buffer, offset, Math.min(500, remaining));
                        if (read < 0) {
                            break;
                        }
                        continue;
                    }
                    catch (Exception ex) {
                        break;
                    }
                }
                data = new byte[offset];
                System.arraycopy(GameCanvas.buffer, 0, data, 0, offset);
                GameCanvas.resourceCache.put(path, data);
            }
        }
        finally {
            closeQuietly(resourceAsStream);
        }
        return data;
    }

    // Resource layout: entry count, end offset, then one start offset per entry
    public static final ByteArrayInputStream openResourceEntry(final int resourceId, final int index) throws IOException {
        DataInputStream dataInputStream = null;
        ByteArrayInputStream in = null;
        ByteArrayInputStream byteArrayInputStream = null;
        int[] offsets = null;
        try {
            final byte[] resource = loadResource(resourceId);
            in = new ByteArrayInputStream(resource);
            dataInputStream = new DataInputStream(in);
            // Offsets are absolute within the resource, and entry k runs up to the next start, or
            // to the end offset for the last entry. Example: count 3, starts 20, 50 and 90, and
            // end 120 make entry 1 bytes 50 to 89; 20 is also the header size 8 + 4 * 3. An index
            // at or past count throws IOException.
            final int count = dataInputStream.readInt();
            if (count <= index) {
                throw new IOException();
            }
            final int end = dataInputStream.readInt();
            offsets = new int[count + 1];
            for (int i = 0; i < count; ++i) {
                offsets[i] = dataInputStream.readInt();
            }
            offsets[count] = end;
            dataInputStream.skipBytes(offsets[index] - (8 + 4 * count));
            // The returned stream is a window over the cached array itself, bounded to this
            // entry's bytes.
            byteArrayInputStream = new ByteArrayInputStream(resource, offsets[index], offsets[index + 1] - offsets[index]);
        }
        finally {
            closeQuietly(dataInputStream);
            closeQuietly(in);
        }
        return byteArrayInputStream;
    }

    /**
     * Uses the same index lookup as openResourceEntry, but copies the entry into a new array of
     * its exact length, read from the stream positioned by skipBytes.
     */
    public static final byte[] readResourceEntry(final int resourceId, final int index) throws IOException {
        DataInputStream dataInputStream = null;
        ByteArrayInputStream in = null;
        byte[] data = null;
        int[] offsets = null;
        try {
            final byte[] resource = loadResource(resourceId);
            in = new ByteArrayInputStream(resource);
            dataInputStream = new DataInputStream(in);
            final int count = dataInputStream.readInt();
            if (count <= index) {
                throw new IOException();
            }
            final int end = dataInputStream.readInt();
            offsets = new int[count + 1];
            for (int i = 0; i < count; ++i) {
                offsets[i] = dataInputStream.readInt();
            }
            offsets[count] = end;
            dataInputStream.skipBytes(offsets[index] - (8 + 4 * count));
            data = new byte[offsets[index + 1] - offsets[index]];
            dataInputStream.read(data);
        }
        finally {
            closeQuietly(dataInputStream);
            closeQuietly(in);
        }
        return data;
    }

    /**
     * Decodes entry index of resource resourceId once and caches it under
     * (resourceId << 5) + index + 1, which stays unique while index is below 32. Example: resource
     * 120, entry 3 uses key 3844.
     */
    public static final Image loadImage(final int resourceId, final int index) throws IOException {
        final Integer key = new Integer((resourceId << 5) + index + 1);
        Image image = (Image)GameCanvas.imageCache.get(key);
        if (image == null) {
            final byte[] data = readResourceEntry(resourceId, index);
            image = Image.createImage(data, 0, data.length);
            GameCanvas.imageCache.put(key, image);
        }
        return image;
    }

    /**
     * Combines image entry index of resource resourceId with palette entry paletteIndex of
     * resource paletteId through buildImage. The key packs index + 1 at the bottom, resourceId
     * shifted by 5, paletteIndex by 13 and paletteId by 18, so it stays unique while index and
     * paletteIndex are below 32 and resourceId is below 256.
     */
    public static final Image loadCompositeImage(final int resourceId, final int index, final int paletteId, final int paletteIndex) throws IOException {
        final Integer key = new Integer((paletteId << 18) + (paletteIndex << 13) + (resourceId << 5) + index + 1);
        Image image = (Image)GameCanvas.imageCache.get(key);
        if (image == null) {
            image = buildImage(readResourceEntry(resourceId, index), readResourceEntry(paletteId, paletteIndex));
            GameCanvas.imageCache.put(key, image);
        }
        return image;
    }

    // Builds an ARGB pixel array from an indexed image and a separate palette entry
    public static final int[] loadIndexedImage(final int resourceId, final int index, final int paletteId, final int paletteIndex) throws IOException {
        DataInputStream dataInputStream = null;
        ByteArrayInputStream in = null;
        int[] palette = null;
        // Palette entry paletteIndex of resource paletteId holds a count and that many 4-bit ARGB
        // shorts, expanded as in loadResourceInts.
        try {
            in = openResourceEntry(paletteId, paletteIndex);
            dataInputStream = new DataInputStream(in);
            final int count = dataInputStream.readShort();
            palette = new int[count];
            for (int i = 0; i < count; ++i) {
                palette[i] = dataInputStream.readShort();
                palette[i] = ((palette[i] & 0xF000) << 16) + ((palette[i] & 0xF000) << 12) + ((palette[i] & 0xF00) << 12) + ((palette[i] & 0xF00) << 8) + ((palette[i] & 0xF0) << 8) + ((palette[i] & 0xF0) << 4) + ((palette[i] & 0xF) << 4) + (palette[i] & 0xF);
            }
        }
        finally {
            closeQuietly(dataInputStream);
            closeQuietly(in);
        }
        ByteArrayInputStream imageIn = null;
        DataInputStream imageDataIn = null;
        int[] pixels = null;
        try {
            // Image entry index of resource resourceId holds width and height shorts, then one
            // palette index byte per pixel. Each byte is read unsigned, adding 256 to negatives,
            // and replaced by its palette colour, so -1 becomes index 255, which must be below the
            // palette count. The result is [width, height, pixels...].
            imageIn = openResourceEntry(resourceId, index);
            final short width = (imageDataIn = new DataInputStream(imageIn)).readShort();
            final short height = imageDataIn.readShort();
            final int size = width * height;
            pixels = new int[2 + size];
            pixels[0] = width;
            pixels[1] = height;
            for (int i = 2; i < 2 + size; ++i) {
                int colorIndex = imageDataIn.readByte();
                if (colorIndex < 0) {
                    colorIndex += 256;
                }
                pixels[i] = palette[colorIndex];
            }
        }
        finally {
            closeQuietly(imageDataIn);
            closeQuietly(imageIn);
        }
        return pixels;
    }

    /**
     * Wraps the PNG bytes in a stream for buildImageStream and closes it afterwards; palette is
     * passed through as the replacement palette chunk.
     */
    public static final Image buildImage(final byte[] data, final byte[] palette) throws IOException {
        DataInputStream dataInputStream = null;
        ByteArrayInputStream in = null;
        try {
            in = new ByteArrayInputStream(data);
            return buildImageStream(dataInputStream = new DataInputStream(in), palette);
        }
        finally {
            closeQuietly(dataInputStream);
            closeQuietly(in);
        }
    }

    // Rebuilds a PNG with the given palette chunk in place of the original PLTE chunks
    public static final Image buildImageStream(final DataInputStream dataInputStream, final byte[] palette) throws IOException {
        ByteArrayOutputStream out = null;
        ByteArrayOutputStream chunkOut = null;
        DataOutputStream dataOutputStream = null;
        byte[] png = null;
        try {
            out = new ByteArrayOutputStream();
            // The first 33 bytes are the PNG signature (8) and the IHDR chunk (25), copied
            // unchanged. The replacement palette follows directly, so it must already carry its
            // length, type and CRC.
            final byte[] header = new byte[33];
            dataInputStream.read(header);
            out.write(header);
            out.write(palette);
            try {
                // Each pass reads one chunk, its length and then length + 8 bytes of type, data
                // and CRC, and rebuilds it whole. Chunks whose type bytes 4 to 7 read PLTE (80,
                // 76, 84, 69) are dropped and all others copied. The only exit is the IOException
                // that readInt throws at the end of the data, which completes the image.
                while (true) {
                    final int length = dataInputStream.readInt();
                    final byte[] chunk = new byte[length + 12 - 4];
                    dataInputStream.read(chunk);
                    chunkOut = new ByteArrayOutputStream(chunk.length + 4);
                    dataOutputStream = new DataOutputStream(chunkOut);
                    dataOutputStream.writeInt(length);
                    chunkOut.write(chunk);
                    final byte[] chunkBytes = chunkOut.toByteArray();
                    if (chunkBytes[4] != 80 || chunkBytes[5] != 76 || chunkBytes[6] != 84 || chunkBytes[7] != 69) {
                        out.write(chunkBytes);
                    }
                }
            }
            catch (IOException ex) {
                png = out.toByteArray();
            }
        }
        finally {
            closeQuietly(dataOutputStream);
            closeQuietly(chunkOut);
            closeQuietly(out);
        }
        return Image.createImage(png, 0, png.length);
    }

    /**
     * Records the requested rectangle, then sets the clip to the fixed 176 by 208 area and
     * intersects the request with it, so drawing never leaves that area. The getters return the
     * recorded request, not the intersection that Graphics holds.
     */
    public static final void setClipRect(final Graphics graphics, final int x, final int y, final int width, final int height) {
        GameCanvas.clipX = x;
        GameCanvas.clipY = y;
        GameCanvas.clipWidth = width;
        GameCanvas.clipHeight = height;
        graphics.setClip(0, 0, 176, 208);
        graphics.clipRect(x, y, width, height);
    }

    /**
     * Ignores graphics and returns the value from the last setClipRect call, as do the three
     * getters below.
     */
    public static final int getClipX(final Graphics graphics) {
        return GameCanvas.clipX;
    }

    public static final int getClipY(final Graphics graphics) {
        return GameCanvas.clipY;
    }

    public static final int getClipWidth(final Graphics graphics) {
        return GameCanvas.clipWidth;
    }

    public static final int getClipHeight(final Graphics graphics) {
        return GameCanvas.clipHeight;
    }

    /**
     * Only endOfMedia matters. With loopsLeft 0, playback counts as over; a positive count is
     * decremented, and -1 (endless) is left alone.
     */
    public void playerUpdate(final Player player, final String event, final Object eventData) {
        if (event == PlayerListener.END_OF_MEDIA) {
            if (this.loopsLeft == 0) {
                this.playState = 0;
            }
            else if (this.loopsLeft > 0) {
                --this.loopsLeft;
            }
        }
    }

    /**
     * Loads entry soundId of resource 123 once per id; ids outside 0 to 17 and ids already loaded
     * are ignored.
     */
    public void loadSound(final int soundId) throws IOException
    {
        if (soundId >= 0 && soundId < 18 && this.midiData[soundId] == null) {
            this.midiData[soundId] = readResourceEntry(123, soundId);
        }
    }

    /**
     * Plays loaded sound soundId, where repeats is the number of extra repeats or -1 for endless;
     * it does nothing when state.soundOff is set, soundId is -1 or the sound is not loaded. A new id
     * closes the open Player and realizes one from the stored MIDI bytes, while the same id rewinds
     * the existing Player. Any failure closes the Player and returns to the no-sound state.
     */
    public void playSound(final int soundId, int repeats) {
        if (!this.state.soundOff && soundId != -1) {
            if (this.midiData[soundId] == null) {
                return;
            }
            if (this.currentSoundId != soundId) {
                if (this.currentSoundId != -1) {
                    this.currentSoundId = -1;
                    this.playState = 0;
                    this.player.close();
                    this.player = null;
                }
                ByteArrayInputStream in = null;
                try {
                    in = new ByteArrayInputStream(this.midiData[soundId]);
                    this.player = Manager.createPlayer(in, "audio/midi");
                    this.player.addPlayerListener(this);
                    this.player.realize();
                    this.currentSoundId = soundId;
                }
                catch (Exception ex) {
                    this.currentSoundId = -1;
                    this.playState = 0;
                    if (this.player != null) {
                        this.player.close();
                        this.player = null;
                    }
                    return;
                } finally {
                    closeQuietly(in);
                }
            }
            else {
                try {
                    this.player.stop();
                    this.player.setMediaTime(0L);
                }
                catch (MediaException ex) {
                }
            }
            try {
                // MMAPI loop counts give total plays, with -1 meaning endless, so extra repeats
                // are raised by one. Example: repeats 0 plays once and repeats 2 plays three
                // times.
                this.loopsLeft = repeats;
                if (repeats != -1) {
                    ++repeats;
                }
                this.player.setLoopCount(repeats);
                this.player.start();
                this.playState = 1;
            }
            catch (MediaException ex) {
                this.currentSoundId = -1;
                this.playState = 0;
                if (this.player != null) {
                    this.player.close();
                    this.player = null;
                }
            }
        }
    }

    public void silence() {
        this.stopPlayer();
    }

    public void onResume() {
    }

    /**
     * Closes the Player only when a sound is current and returns to the no-sound state; exceptions
     * from close are swallowed.
     */
    public void stopPlayer()
    {
        try {
            if (this.currentSoundId != -1) {
                this.player.close();
                this.player = null;
                this.currentSoundId = -1;
                this.playState = 0;
            }
        }
        catch (Exception ex) {
        }
    }

    /**
     * Stops playback and drops every loaded MIDI array, so loadSound must run again before
     * playSound can play an id.
     */
    public void releaseSounds()
    {
        this.stopPlayer();
        for (int i = 0; i < 18; ++i) {
            if (this.midiData[i] != null) {
                this.midiData[i] = null;
            }
        }
    }

    /**
     * Opens "/Z." plus the locale code for seeds 0 to 4 (other seeds fall back to 0), and "/Z" if
     * that resource is missing. The first int is the total size including itself, so 4 is
     * subtracted before the rest is read into stringTable. Any exception is swallowed, which can
     * leave stringTable partly filled or as it was.
     */
    public void loadLocaleData(final int seed) throws IOException
    {
        DataInputStream dataInputStream = null;
        try {
            int localeIndex = seed;
            if (localeIndex < 0 || localeIndex >= 5) {
                localeIndex = 0;
            }
            InputStream resourceAsStream = this.getClass().getResourceAsStream(new StringBuffer().append("/Z.").append(GameCanvas.localeCodes[localeIndex]).toString());
            if (resourceAsStream == null) {
                resourceAsStream = this.getClass().getResourceAsStream("/Z");
            }
            dataInputStream = new DataInputStream(resourceAsStream);
            GameCanvas.stringTable = new byte[dataInputStream.readInt() - 4];
            int offset = 0;
            // Reads in chunks of at most 500 bytes. The loop update runs only after continue, so a
            // break keeps offset at the bytes stored.
            for (int remaining = GameCanvas.stringTable.length, read = 0; remaining > 0; remaining -= read, offset += read) {
                try {
                    read = dataInputStream.read(GameCanvas.stringTable, offset, Math.min(500, remaining));
                    if (read < 0) {
                        break;
                    }
                    continue;
                }
                catch (Exception ex) {
                    break;
                }
            }
        }
        catch (Exception ex) {}
        finally {
            closeQuietly(dataInputStream);
        }
    }

    // String table: 16-bit start offsets followed by the text bytes
    public static final String lookupString(final int index)
    {
        // Entry index starts at the big-endian unsigned 16-bit offset in bytes 2 * index and
        // 2 * index + 1, counted from the start of stringTable. Its length is the next entry's
        // offset minus its own, so entry index + 1's offset must exist. Example: offset bytes
        // 0x01 0x2C then 0x01 0x40 give a 20-byte string at offset 300. Bytes become characters
        // through the platform default encoding.
        return new String(GameCanvas.stringTable, GameCanvas.stringTable[index * 2] << 8 & 0xFF00 | (GameCanvas.stringTable[index * 2 + 1] & 0xFF), ((GameCanvas.stringTable[index * 2 + 2] << 8 & 0xFF00 | (GameCanvas.stringTable[index * 2 + 3] & 0xFF)) - (GameCanvas.stringTable[index * 2] << 8 & 0xFF00 | (GameCanvas.stringTable[index * 2 + 1] & 0xFF))));
    }
}
