/*
 * Runs a mobile race game's full-screen canvas: it owns the current scene, the saved state,
 * sounds, the string table and packed resources. Construction sets defaults, loads or creates the
 * save record, reads the string table and shows the splash scene. A `callSerially` loop started by
 * `startLoop` updates and repaints the scene until `loadStage` reaches 2. Key events become bit
 * masks that go to the scene. Round logic fills in computer entries, converts raw results to
 * points through `scoreTable`, totals them, updates the five-place record tables and saves.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class Assets
extends FullCanvas
implements Runnable,
SoundListener {
    private final Display display;
    public final Athens app;
    /**
     * Static and set by the constructor, so they hold the size of the most recently built canvas.
     */
    public static int screenHeight;
    public static int screenWidth;
    private LayoutBox screen;
    /**
     * -1 until `setScene` runs, so `pause` and `gotoPhase` never match a scene before one exists.
     */
    private int screenId = -1;
    public SaveData state;
    public Font smallFont;
    public Font largeFont;
    private Random random = new Random();
    private static byte[] stringData;
    /**
     * The loop in `run` keeps rescheduling itself while this is below 2; any value of 2 or more
     * makes the next pass quit the application.
     */
    public int loadStage = 0;
    private boolean paused = false;
    public boolean needsRepaint = true;
    public boolean frameReady = false;
    public int pendingAction;
    /**
     * Four rows of 15 raw-result breakpoints. Rows 0 and 2 ascend and rows 1 and 3 descend. Index
     * 0 is the breakpoint for 1400 points and index 14 for the bottom of the scale, so
     * `convertValue` interpolates between neighbours in 100-point steps.
     */
    private static final int[][] scoreTable;
    /**
     * Eleven rows, one per slot id drawn by `pickCards` (0..10), each with seven columns;
     * `finishStage` reads the column equal to the current `event`.
     */
    public static final int[][] weightTable;
    /**
     * 100 or more means no loading screen; `paint` shows the progress bar only while this is below
     * 100.
     */
    public int loadProgress = 100;
    private Label loadingLabel;
    private Label leftLabel;
    private Label rightLabel;
    private LayoutBox infoPanel;
    private Image bottomLeftImage;
    private Image bottomRightImage;
    private static final char[] symbols;
    /**
     * Cached sound bytes, one per entry 0..5 of resource 106; `loadSound` fills them and
     * `releaseSounds` clears them.
     */
    private byte[][] soundData = new byte[6][];
    /**
     * 1 while a sound was started by `playSound`; reset to 0 by the stop event or `stopSound`.
     */
    public int soundState = 0;
    public int currentSound = -1;
    private Sound sound = null;

    static {
        // Reading row 0: a raw value of 9770 is the breakpoint for 1300 points (index 1), and 9510
        // is the one for 1400 points.
        scoreTable = new int[][]{{9510, 9770, 10040, 10320, 10610, 10920, 11240, 11590, 11960, 12360, 12810, 13320, 13920, 14700, 16410}, {928, 882, 835, 788, 740, 692, 643, 595, 545, 496, 445, 395, 344, 292, 241}, {12160, 12730, 13330, 13950, 14610, 15290, 16020, 16790, 17630, 18530, 19530, 20660, 22010, 23760, 27570}, {10215, 9531, 8845, 8158, 7470, 6779, 6087, 5393, 4698, 4001, 3302, 2602, 1899, 1196, 497}};
        weightTable = new int[][]{{10, 9, 6, 8, 10, 6, 7}, {6, 3, 3, 10, 5, 4, 5}, {5, 5, 8, 6, 6, 10, 8}, {9, 4, 5, 7, 2, 5, 4}, {7, 5, 10, 4, 5, 9, 8}, {4, 2, 1, 6, 4, 3, 4}, {8, 5, 6, 3, 6, 4, 4}, {2, 2, 3, 2, 2, 3, 10}, {3, 4, 3, 4, 3, 4, 3}, {6, 10, 6, 8, 6, 5, 7}, {8, 10, 7, 8, 9, 7, 7}};
        // Character codes for '0' to '9', then '*' and '#'. `replacePlaceholders` indexes this
        // with a power-of-two exponent, so indices 0..11 are usable.
        char[] chars = new char[12];
        chars[0] = 48;
        chars[1] = 49;
        chars[2] = 50;
        chars[3] = 51;
        chars[4] = 52;
        chars[5] = 53;
        chars[6] = 54;
        chars[7] = 55;
        chars[8] = 56;
        chars[9] = 57;
        chars[10] = 42;
        chars[11] = 35;
        symbols = chars;
    }

    public Assets(Athens game, Display display) {
        this.display = display;
        this.app = game;
        screenWidth = this.getWidth();
        screenHeight = this.getHeight();
        try {
            this.state = new SaveData();
            this.smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            this.largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
            // These defaults only last if no save exists; `loadState` below overwrites them from
            // record 1 when the store is present.
            this.state.seed = 0;
            this.state.event = -1;
            this.state.paused = false;
            this.resetRecords();
            int i = 0;
            while (i < 4) {
                // Default slot names are "1UP" to "4UP", later replaced by `pickCards` for the
                // computer slots.
                this.state.slotNames[i] = new StringBuffer().append(Integer.toString(i + 1)).append("UP").toString();
                ++i;
            }
            this.state.muted = false;
            this.state.flagB = false;
            this.state.keyA = 64;
            this.state.keyB = 16;
            this.state.difficulty = 1;
            // On a first run the store is missing, so `saveState(true)` creates it with the
            // defaults just set.
            if (!this.loadState()) {
                this.saveState(true);
            }
            this.loadStringTable();
            this.setScene(1);
            return;
        }
        catch (IOException e) {
            // An IOException leaves construction half done: no string table and no scene are set
            // up.
            return;
        }
    }

    public void hideNotify() {
        this.pause();
    }

    public void showNotify() {
        this.resume();
        this.needsRepaint = true;
    }

    /**
     * The `paused` guard makes repeated hide events harmless. Only a race scene gets its own pause
     * call, and the sound is always stopped.
     */
    public void pause() {
        if (!this.paused) {
            this.paused = true;
            if (this.screen != null && this.screenId == 2) {
                ((RaceScreen)this.screen).pause();
            }
            this.stopAudio();
        }
    }

    public void resume() {
        this.paused = false;
        this.needsRepaint = true;
        this.onResume();
    }

    /**
     * Reduces a random int to the range below `bound`; a non-positive bound gives 0 without
     * touching the generator.
     */
    public int randomInt(int bound) {
        if (bound > 0) {
            return Math.abs(this.random.nextInt()) % bound;
        }
        return 0;
    }

    public final int getScreenHeight() {
        return this.getHeight();
    }

    public static final int timeMillis() {
        // The cast keeps only the low 32 bits of the millisecond clock, so only differences
        // between nearby readings are meaningful.
        return (int)System.currentTimeMillis();
    }

    /**
     * Clears all five record tables (rows 0..4, one per event plus the totals row) to the empty
     * marker "---" with value 0. `insertScores` treats 0 as an unused place.
     */
    public void resetRecords() {
        int col = 0;
        while (col < 5) {
            int row = 0;
            while (row <= 4) {
                this.state.cellLabels[row][col] = "---";
                this.state.cellValues[row][col] = 0;
                this.state.cellFlags[row][col] = false;
                ++row;
            }
            ++col;
        }
    }

    public void openMainMenu() throws IOException {
        // Goes to phase 10 when a saved game is pending (`paused` or `gameStarted` set), otherwise to
        // phase 0.
        if (this.state.paused || this.state.gameStarted) {
            this.gotoPhase(10);
        } else {
            this.gotoPhase(0);
        }
    }

    public void setScene(int screenId) throws IOException {
        // The old scene is released before the new one is built, so only one scene's resources are
        // held at a time. An id other than 0, 1 or 2 leaves `screen` null.
        if (this.screen != null) {
            this.screen.onRelease();
            this.screen = null;
        }
        this.screenId = screenId;
        switch (screenId) {
            case 0: {
                this.screen = new GameMenuScreen(this);
                break;
            }
            case 1: {
                this.screen = new SplashScreen(this);
                break;
            }
            case 2: {
                this.screen = new RaceScreen(this);
            }
        }
    }

    public void gotoPhase(int screen) throws IOException {
        // Builds the menu scene first if another scene is showing, because `showScreen` exists
        // only on `GameMenuScreen`.
        if (this.screenId != 0) {
            this.setScene(0);
        }
        ((GameMenuScreen)this.screen).showScreen(screen);
    }

    public void resetGame() {
        // Does nothing while `gameStarted` is set. Otherwise it zeroes every slot's grid of 4 rows ×
        // 3 attempts, its total and its attempt counter, and restarts at row 0 with slot 0.
        if (!this.state.gameStarted) {
            this.state.event = 0;
            this.state.currentSlot = 0;
            int player = 0;
            while (player < 4) {
                int row = 0;
                while (row < 4) {
                    int col = 0;
                    while (col < 3) {
                        this.state.slotGrid[player][row][col] = 0;
                        ++col;
                    }
                    ++row;
                }
                this.state.slotTotals[player] = 0;
                this.state.slotAttempts[player] = 0;
                ++player;
            }
        }
    }

    public void pickCards() throws IOException {
        // Only slots from `humanCount` up to 3 are drawn; lower slots keep their names. Each draw
        // is repeated until it differs from every earlier slot. Eleven ids for at most four slots
        // means a free id always exists.
        int slot = this.state.humanCount;
        while (slot < 4) {
            int duplicate;
            do {
                duplicate = 0;
                this.state.slotIds[slot] = this.randomInt(11);
                int other = 0;
                while (other < slot) {
                    if (this.state.slotIds[slot] == this.state.slotIds[other]) {
                        duplicate = 1;
                    }
                    ++other;
                }
            } while (duplicate != 0);
            // String entries 76..86 hold the name for slot ids 0..10.
            this.state.slotNames[slot] = Assets.getString(76 + this.state.slotIds[slot]);
            ++slot;
        }
        this.state.currentSlot = 0;
        this.state.gameStarted = true;
        // Marks the game as started, which makes `openMainMenu` and `resetGame` treat it as in
        // progress.
        this.gotoPhase(5);
    }

    public boolean advanceTurn() throws IOException {
        // `slotAttempts` counts attempts per slot, and `currentSlot` is the slot whose turn it is.
        // Play rotates through slots 0..humanCount-1, one attempt each.
        ++this.state.slotAttempts[this.state.currentSlot];
        if (this.state.currentSlot < this.state.humanCount - 1) {
            ++this.state.currentSlot;
            return false;
        }
        this.state.currentSlot = 0;
        // Rows 0 and 2 allow one attempt and rows 1 and 3 allow three. The round ends once slot 0
        // has used its quota after the rotation wraps; `true` tells the caller that `finishStage`
        // has moved to the next screen.
        int required = this.state.event != 0 && this.state.event != 2 ? 3 : 1;
        if (this.state.slotAttempts[this.state.currentSlot] >= required) {
            this.finishStage();
            return true;
        }
        return false;
    }

    private void finishStage() throws IOException {
        // Computer slots with no result yet get a generated one. The point score is 400 +
        // 200·difficulty + 40·weight + 0..200, which is then turned into a raw result by
        // `convertValue` mode 0. Example: difficulty 1 and weight 10 give 1000..1200 points.
        int slot = this.state.humanCount;
        while (slot < 4) {
            if (this.state.slotGrid[slot][this.state.event][0] == 0) {
                this.state.slotGrid[slot][this.state.event][0] = Assets.convertValue(0, this.state.event, 400 + 200 * this.state.difficulty + weightTable[this.state.slotIds[slot]][this.state.event] * 40 + this.randomInt(201));
            }
            ++slot;
        }
        // After the increment `event` counts completed rows. The totals below sum every
        // completed row.
        ++this.state.event;
        int player = 0;
        while (player < 4) {
            this.state.slotTotals[player] = 0;
            int row = 0;
            while (row < this.state.event) {
                int best = 0;
                // Each row scores its best attempt. Raw results are turned back into points (mode
                // 1) so that timed and measured rows compare on one scale. Empty cells (0) are
                // skipped.
                int cells = row == 0 || row == 2 ? 1 : 3;
                int col = 0;
                while (col < cells) {
                    if (this.state.slotGrid[player][row][col] != 0) {
                        int converted = Assets.convertValue(1, row, this.state.slotGrid[player][row][col]);
                        if (converted > best) {
                            best = converted;
                        }
                    }
                    ++col;
                }
                this.state.slotTotals[player] += best;
                ++row;
            }
            ++player;
        }
        // The finished row's table is checked, then the totals table (mode 4) after the fourth
        // row. Only the first call decides whether the record screen (phase 11) or phase 4
        // follows.
        boolean updated = this.insertScores(this.state.event - 1);
        if (this.state.event == 4) {
            this.insertScores(this.state.event);
        }
        int i = 0;
        // Attempt counters and the turn pointer restart for the next row before the state is
        // saved.
        while (i < 4) {
            this.state.slotAttempts[i] = 0;
            ++i;
        }
        this.state.currentSlot = 0;
        this.saveState(false);
        if (updated) {
            this.gotoPhase(11);
        } else {
            this.gotoPhase(4);
        }
    }

    public void setEntry(int slot, int row, int value) {
        // The column is the slot's current attempt count, so call this before `advanceTurn`
        // increments it.
        this.state.slotGrid[slot][row][this.state.slotAttempts[slot]] = value;
    }

    /**
     * Inserts qualifying results into the five-place table for `mode`. Rows 0 and 2 rank ascending
     * (smaller raw value is better); rows 1, 3 and totals rank descending. Only slots below
     * `humanCount` are entered. Example: `cellValues[0]` = {9800, 10000, 0, 0, 0} and score 9900
     * stops at pos 1, so 10000 shifts to place 2 and 9900 takes place 1.
     */
    private boolean insertScores(int mode) {
        boolean updated = false;
        int player = 0;
        while (player < this.state.humanCount) {
            int limit;
            switch (mode) {
                case 0: 
                case 2: 
                case 4: {
                    limit = 1;
                    break;
                }
                default: {
                    limit = 3;
                }
            }
            int k = 0;
            while (k < limit) {
                // Mode 4 is the totals table and reads the summed points instead of a grid cell.
                int score = mode == 4 ? this.state.slotTotals[player] : this.state.slotGrid[player][mode][k];
                if (score != 0) {
                    int pos = 0;
                    // The `!= 0` test stops the scan at the first empty place, so a new score
                    // fills empty places before any comparison with zeros.
                    while (pos < 5 && (mode == 0 || mode == 2 ? this.state.cellValues[mode][pos] <= score && this.state.cellValues[mode][pos] != 0 : this.state.cellValues[mode][pos] >= score && this.state.cellValues[mode][pos] != 0)) {
                        ++pos;
                    }
                    if (pos < 5) {
                        int shift = 4;
                        // Shifting from the bottom up drops place 4 and keeps the label, value and
                        // flag of each place together.
                        while (shift > pos) {
                            this.state.cellValues[mode][shift] = this.state.cellValues[mode][shift - 1];
                            this.state.cellFlags[mode][shift] = this.state.cellFlags[mode][shift - 1];
                            this.state.cellLabels[mode][shift] = this.state.cellLabels[mode][shift - 1];
                            --shift;
                        }
                        this.state.cellValues[mode][pos] = score;
                        // The flag marks entries added in this game; `resetRecords` clears it.
                        this.state.cellFlags[mode][pos] = true;
                        this.state.cellLabels[mode][pos] = new String(this.state.slotNames[player]);
                        updated = true;
                    }
                }
                ++k;
            }
            ++player;
        }
        return updated;
    }

    /**
     * Mode 0 turns points (0..1400) into a raw result and any other mode does the reverse, both by
     * linear interpolation in `scoreTable[row]`. Example, mode 0 row 0 with 1350 points: index
     * 1, fraction 50, result (50·9510 + 50·9770)/100 = 9640. Example, mode 1 row 0 with 9640: it
     * falls between 9510 and 9770 at i = 0, giving (9770−9640)·100/260 + 1300 = 1350.
     */
    private static final int convertValue(int mode, int row, int value) {
        if (mode == 0) {
            // Points are clamped to 0..1400 so that `index` stays within 0..14.
            int clamped = value <= 0 ? 0 : (value >= 1400 ? 1400 : value);
            int index = 14 - clamped / 100;
            // At 1400 points the top breakpoint (index 0) is returned directly. This also avoids
            // reading index -1 when `index` is 0.
            int result = clamped >= 1400 ? Assets.scoreTable[row][0] : (clamped % 100 * Assets.scoreTable[row][index - 1] + (100 - clamped % 100) * Assets.scoreTable[row][index]) / 100;
            if (row != 0 && row != 2) {
                result = FixedMath.fromInt(result) / 100;
            }
            return result;
        }
        if (row == 0 || row == 2) {
            // Rows 0 and 2 ascend, so values at or below the first breakpoint score the maximum of
            // 1400, and values at or beyond the last score 1.
            if (value <= Assets.scoreTable[row][0]) {
                return 1400;
            }
            if (value >= Assets.scoreTable[row][14]) {
                return 1;
            }
            int i = 0;
            while (i < 14) {
                if (value > Assets.scoreTable[row][i] && value <= Assets.scoreTable[row][i + 1]) {
                    int span = Assets.scoreTable[row][i + 1] - Assets.scoreTable[row][i];
                    return (Assets.scoreTable[row][i + 1] - value) * 100 / span + (13 - i) * 100;
                }
                ++i;
            }
        } else {
            // Rows 1 and 3 are compared after the `FixedMath` conversion, and their thresholds
            // descend, so the bounds tests are mirrored.
            int fixed = FixedMath.integerPart(value * 100);
            if (fixed >= Assets.scoreTable[row][0]) {
                return 1400;
            }
            if (fixed <= Assets.scoreTable[row][14]) {
                return 1;
            }
            int i = 0;
            while (i < 14) {
                if (fixed < Assets.scoreTable[row][i] && fixed >= Assets.scoreTable[row][i + 1]) {
                    int span = Assets.scoreTable[row][i] - Assets.scoreTable[row][i + 1];
                    return (fixed - Assets.scoreTable[row][i + 1]) * 100 / span + (13 - i) * 100;
                }
                ++i;
            }
        }
        return 0;
    }

    /**
     * Mode 4 is a plain points total. Rows 0 and 2 print thousandths as seconds, so 9905 gives
     * "9.905 s". The other rows print two decimals with " m" after the `FixedMath` conversion. A 0
     * value prints the empty marker.
     */
    public static final String formatValue(int mode, int value) {
        if (mode == 4) {
            return Integer.toString(value);
        }
        if (value == 0) {
            return "---";
        }
        if (mode == 0 || mode == 2) {
            int thousands = value / 1000;
            int hundreds = value / 100 % 10;
            int tens = value / 10 % 10;
            int ones = value % 10;
            return new String(new StringBuffer().append(Integer.toString(thousands)).append(".").append(hundreds).append(tens).append(ones).append(" s").toString());
        }
        int fixed = FixedMath.integerPart(100 * value);
        int whole = fixed / 100;
        int tenths = fixed / 10 % 10;
        int hundredths = fixed % 10;
        return new String(new StringBuffer().append(Integer.toString(whole)).append(".").append(tenths).append(hundredths).append(" m").toString());
    }

    public void startLoading(Runnable target) {
        this.loadProgress = 0;
        this.loadingLabel = new Label(this.smallFont, 0, 0, 0, 0xFFFFFF, 0, 0);
        this.loadingLabel.setTextAndLayout(Assets.getString(97));
        // Centres the label horizontally and places its bottom one pixel above the bar that
        // `drawLoading` draws at the vertical centre.
        this.loadingLabel.setPosition(this.getWidth() - this.loadingLabel.width >> 1, (this.getScreenHeight() >> 1) - this.loadingLabel.height - 1);
        // The loader runs on its own thread and reports back through `setLoadProgress`. The
        // repaint flag is set so that the next loop pass shows the loading screen.
        new Thread(target).start();
        this.needsRepaint = true;
    }

    public void setLoadProgress(int loadProgress) {
        this.loadProgress = loadProgress;
        this.needsRepaint = true;
        // Reaching 100 drops the label and makes `paint` switch back to the scene.
        if (this.loadProgress >= 100) {
            this.loadingLabel = null;
        }
    }

    public void drawLoading(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, this.getWidth(), this.getScreenHeight());
        if (this.loadingLabel != null) {
            this.loadingLabel.paint(graphics);
        }
        // The outline spans 52 pixels with a 50-pixel interior, so half the progress fills it.
        // Example: progress 40 gives 20 red pixels followed by 30 grey.
        int x = this.getWidth() - 52 >> 1;
        int y = (this.getScreenHeight() >> 1) + 1;
        int barWidth = 51;
        int barHeight = 7;
        graphics.setColor(0xDBD404);
        graphics.drawRect(x, y, barWidth, barHeight);
        ++x;
        ++y;
        --barHeight;
        int filled = this.loadProgress >> 1;
        if (filled > 0) {
            graphics.setColor(0xF50000);
            graphics.fillRect(x, y, filled, barHeight);
        }
        int rest = x + filled;
        int remaining = 50 - filled;
        if (remaining > 0) {
            graphics.setColor(0x565656);
            graphics.fillRect(rest, y, remaining, barHeight);
        }
    }

    public void startLoop() {
        this.loadStage = 1;
        // Schedules `run` on the UI thread; `run` keeps re-queuing itself, which forms the game
        // loop.
        this.display.callSerially(this);
    }

    public void run() {
        try {
            // Scene updates are skipped while paused or hidden, but the loop keeps rescheduling so
            // it resumes without a new `startLoop`.
            if (!this.paused && this.isShown() && this.screen != null) {
                this.screen.onLoad();
            }
            if (this.loadStage < 2) {
                if (!this.paused && this.isShown() && this.needsRepaint) {
                    this.frameReady = true;
                    this.repaint();
                }
                this.display.callSerially(this);
            } else {
                this.app.quit();
            }
            return;
        }
        catch (Exception e) {
        }
        catch (OutOfMemoryError e) {
        }
        this.app.quit();
    }

    public void initUi() {
        // Builds a white bottom bar as wide as the screen and as tall as one small-font line, with
        // the two labels added to it. Entries 7 and 6 of resource 98 are its corner images. An
        // image load failure is ignored and leaves that image null.
        this.infoPanel = new LayoutBox(this);
        this.infoPanel.flags = 1;
        this.infoPanel.fillColor = 0xFFFFFF;
        this.leftLabel = new Label(this.smallFont, 0, 0, 0, 0, 0, 0);
        this.leftLabel.setAnchor(9);
        this.leftLabel.setTextAndLayout(null);
        this.infoPanel.addFirst(this.leftLabel);
        this.rightLabel = new Label(this.smallFont, 0, 0, 0, 0, 0, 0);
        this.rightLabel.setAnchor(11);
        this.rightLabel.setTextAndLayout(null);
        this.infoPanel.addFirst(this.rightLabel);
        this.infoPanel.setSize(this.getWidth(), this.leftLabel.height);
        this.infoPanel.setPosition(0, this.getHeight() - this.infoPanel.height);
        try {
            this.bottomLeftImage = Assets.loadImage(98, 7);
            this.bottomRightImage = Assets.loadImage(98, 6);
        }
        catch (Exception exception) {
        }
    }

    public void setSoftKeys(int leftStringId, int rightStringId) {
        // Creates the bar lazily on first use, so scenes that never set labels do not load its
        // images.
        if (this.leftLabel == null) {
            this.initUi();
        }
        this.leftLabel.setTextAndLayoutById(leftStringId);
        this.rightLabel.setTextAndLayoutById(rightStringId);
    }

    public void keyPressed(int keyCode) {
        if (this.paused) {
            return;
        }
        // Key events are dropped while paused. Unmapped keys give mask 0 and reach no scene; an
        // exception from the scene quits the application.
        int mask = this.mapKey(keyCode);
        if (mask != 0) {
            try {
                this.dispatchPress(mask);
            }
            catch (Exception e) {
                this.app.quit();
            }
        }
    }

    public void keyReleased(int keyCode) {
        if (this.paused) {
            return;
        }
        int mask = this.mapKey(keyCode);
        if (mask != 0) {
            try {
                this.dispatchRelease(mask);
            }
            catch (Exception e) {
                this.app.quit();
            }
        }
    }

    // First pass maps the raw key code, second pass its game action unless a soft key or fire was already seen.
    private final int mapKey(int key) {
        int action = key;
        int mask = 0;
        int pass = 0;
        while (pass < 2) {
            // Digits and star/pound set the low 12 bits and everything else sets higher bits.
            if (pass == 1 && mask != 0x400000 && mask != 0x200000 && (mask & 0x10000) == 0) {
                action = this.getGameAction(key);
            } else if (pass != 0) {
                ++pass;
                continue;
            }
            switch (action) {
                case -7: {
                    // Soft keys only count from the raw key code on pass 0; a game action that
                    // happens to equal -6 or -7 adds nothing.
                    if (pass != 0) break;
                    mask |= 0x400000;
                    break;
                }
                case -6: {
                    if (pass != 0) break;
                    mask |= 0x200000;
                    break;
                }
                case Canvas.LEFT: {
                    mask |= 0x1000;
                    break;
                }
                case Canvas.RIGHT: {
                    mask |= 0x2000;
                    break;
                }
                case Canvas.UP: {
                    mask |= 0x4000;
                    break;
                }
                case Canvas.DOWN: {
                    mask |= 0x8000;
                    break;
                }
                case Canvas.FIRE: {
                    mask |= 0x10000;
                    break;
                }
                case Canvas.GAME_A: {
                    mask |= 0x20000;
                    break;
                }
                case Canvas.GAME_B: {
                    mask |= 0x40000;
                    break;
                }
                case Canvas.GAME_C: {
                    mask |= 0x80000;
                    break;
                }
                case Canvas.GAME_D: {
                    mask |= 0x100000;
                    break;
                }
                case Canvas.KEY_NUM1: {
                    mask |= 2;
                    break;
                }
                case Canvas.KEY_NUM3: {
                    mask |= 8;
                    break;
                }
                case Canvas.KEY_NUM7: {
                    mask |= 0x80;
                    break;
                }
                case Canvas.KEY_NUM9: {
                    mask |= 0x200;
                    break;
                }
                case Canvas.KEY_STAR: {
                    mask |= 0x400;
                    break;
                }
                case Canvas.KEY_NUM0: {
                    mask |= 1;
                    break;
                }
                case Canvas.KEY_POUND: {
                    mask |= 0x800;
                    break;
                }
                case Canvas.KEY_NUM2: {
                    // Keys 2, 4, 6 and 8 also set the matching direction bit, and key 5 sets fire.
                    // A phone without a separate keypad therefore still steers, and with fire set
                    // the second pass is skipped. Example: key '2' gives 0x4004, and if its game
                    // action is up the second pass adds the 0x4000 that is already set.
                    mask |= 0x4004;
                    break;
                }
                case Canvas.KEY_NUM6: {
                    mask |= 0x2040;
                    break;
                }
                case Canvas.KEY_NUM4: {
                    mask |= 0x1010;
                    break;
                }
                case Canvas.KEY_NUM8: {
                    mask |= 0x8100;
                    break;
                }
                case Canvas.KEY_NUM5: {
                    mask |= 0x10020;
                }
            }
            ++pass;
        }
        return mask;
    }

    private void dispatchPress(int mask) throws IOException {
        if (this.screen != null) {
            // The scene receives the keypad bits and the direction/fire/soft bits as two separate
            // masks.
            this.screen.onPress(mask & 0xFFF, mask & 0xFFFFF000);
        }
    }

    private void dispatchRelease(int mask) throws IOException {
        if (this.screen != null) {
            this.screen.onDrag(mask & 0xFFF, mask & 0xFFFFF000);
        }
    }

    public void paint(Graphics graphics) {
        // Frames are drawn only on request. The flag is cleared before drawing so that a request
        // made during painting is not lost.
        if (this.needsRepaint) {
            this.needsRepaint = false;
            if (this.loadProgress < 100) {
                this.drawLoading(graphics);
            } else {
                if (this.screen != null) {
                    this.screen.paint(graphics);
                }
                graphics.setClip(0, 0, this.getWidth(), this.getHeight());
                if (this.infoPanel != null) {
                    try {
                        graphics.setClip(0, 0, this.getWidth(), this.getHeight());
                        // Each corner image appears only while its label has text.
                        if (this.leftLabel.text != null) {
                            graphics.drawImage(this.bottomLeftImage, 0, this.getHeight(), Graphics.BOTTOM | Graphics.LEFT);
                        }
                        if (this.rightLabel.text != null) {
                            graphics.drawImage(this.bottomRightImage, this.getWidth(), this.getHeight(), Graphics.BOTTOM | Graphics.RIGHT);
                        }
                    }
                    catch (Exception exception) {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Takes the base-2 exponent of `keyA` and `keyB` and substitutes the matching character
     * for '%' and '^'. With the defaults 64 and 16 this gives '6' and '4'. A zero value leaves its
     * placeholder untouched. Values must be powers of two below 4096 to stay inside `symbols`.
     */
    public final String replacePlaceholders(String text) {
        int shiftA = 0;
        int maskA = this.state.keyA;
        if (maskA != 0) {
            while (maskA != 1) {
                maskA >>= 1;
                ++shiftA;
            }
            text = text.replace('%', symbols[shiftA]);
        }
        int shiftB = 0;
        int maskB = this.state.keyB;
        if (maskB != 0) {
            while (maskB != 1) {
                maskB >>= 1;
                ++shiftB;
            }
            text = text.replace('^', symbols[shiftB]);
        }
        return text;
    }

    public boolean loadState() throws IOException {
        boolean loaded = false;
        ByteArrayInputStream byteStream = null;
        DataInputStream dataStream = null;
        RecordStore store = null;
        try {
            // Opening without create throws when no store exists. That is caught below and
            // reported as false, which makes the constructor write a fresh store.
            store = RecordStore.openRecordStore("athens.dat", false);
            if (store != null) {
                // The whole state lives in record 1, and `saveState` writes it there.
                byte[] data = new byte[store.getRecordSize(1)];
                store.getRecord(1, data, 0);
                byteStream = new ByteArrayInputStream(data);
                dataStream = new DataInputStream(byteStream);
                this.state.read(dataStream);
                loaded = true;
            }
            return loaded;
        }
        catch (RecordStoreException e) {
            return loaded;
        }
        catch (IOException e) {
            return loaded;
        }
        finally {
            try {
                // The store is closed on every path, including after a failed read.
                if (store != null) {
                    store.closeRecordStore();
                }
            }
            catch (RecordStoreException recordStoreException) {
            }
        }
    }

    public boolean saveState(boolean create) throws IOException {
        boolean saved = false;
        RecordStore store = null;
        ByteArrayOutputStream byteStream = null;
        DataOutputStream dataStream = null;
        try {
            byte[] data;
            // Create mode first removes any existing store, so the added record is the first in a
            // new store and gets id 1, which `loadState` and later saves rely on.
            if (create) {
                try {
                    RecordStore.deleteRecordStore("athens.dat");
                }
                catch (RecordStoreException deleteException) {
                }
            }
            store = RecordStore.openRecordStore("athens.dat", create);
            if (store != null) {
                byteStream = new ByteArrayOutputStream();
                dataStream = new DataOutputStream(byteStream);
                this.state.write(dataStream);
                data = byteStream.toByteArray();
                if (create) {
                    store.addRecord(data, 0, data.length);
                } else {
                    store.setRecord(1, data, 0, data.length);
                }
                saved = true;
            }
            return saved;
        }
        catch (RecordStoreException e) {
            return saved;
        }
        finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            }
            catch (RecordStoreException recordStoreException) {
            }
        }
    }

    // Reads entry `index` from a packed resource: count, total size, offset table, then the entries.
    public static final byte[] readResource(int resourceId, int index) throws IOException {
        InputStream stream = null;
        DataInputStream dataIn = null;
        byte[] data = null;
        String path = Assets.getString(resourceId);
        // The resource path itself comes from the string table, so `loadStringTable` must have run
        // first.
        stream = path.getClass().getResourceAsStream(path);
        dataIn = new DataInputStream(stream);
        int count = dataIn.readInt();
        if (index >= count) {
            throw new IOException();
        }
        int totalSize = dataIn.readInt();
        int[] offsets = new int[count + 1];
        int i = 0;
        while (i < count) {
            offsets[i] = dataIn.readInt();
            ++i;
        }
        offsets[count] = totalSize;
        dataIn.skipBytes(offsets[index] - (8 + 4 * count));
        data = new byte[offsets[index + 1] - offsets[index]];
        dataIn.readFully(data);
        dataIn.close();
        return data;
    }

    public static final Image loadImage(int resourceId, int index) throws IOException {
        byte[] data = Assets.readResource(resourceId, index);
        return Image.createImage(data, 0, data.length);
    }

    public static final Image createRecoloredImage(byte[] data, byte[] palette) throws IOException {
        InputStream stream = null;
        DataInputStream dataIn = null;
        stream = new ByteArrayInputStream(data);
        dataIn = new DataInputStream(stream);
        return Assets.readRecoloredImage(dataIn, palette);
    }

    // Rebuilds a PNG: keeps the 33-byte header, inserts the given palette, and copies every chunk except PLTE until the input ends.
    public static final Image readRecoloredImage(DataInputStream input, byte[] palette) throws IOException {
        ByteArrayOutputStream output = null;
        byte[] data = null;
        output = new ByteArrayOutputStream();
        data = new byte[33];
        input.read(data);
        output.write(data);
        output.write(palette);
        try {
            while (true) {
                ByteArrayOutputStream innerStream = null;
                int chunkSize = input.readInt();
                // The length field has been read, so what remains of the chunk is type (4), data
                // and CRC (4).
                byte[] chunk = new byte[chunkSize + 12 - 4];
                input.read(chunk);
                innerStream = new ByteArrayOutputStream(chunk.length + 4);
                new DataOutputStream(innerStream).writeInt(chunkSize);
                innerStream.write(chunk);
                byte[] chunkBytes = innerStream.toByteArray();
                if (chunkBytes[4] == 80 && chunkBytes[5] == 76 && chunkBytes[6] == 84 && chunkBytes[7] == 69) continue;
                output.write(chunkBytes);
            }
        }
        catch (IOException e) {
            // The loop has no other exit: the end-of-stream exception from `readInt` ends it, and
            // only then is the rebuilt PNG decoded.
            data = output.toByteArray();
            return Image.createImage(data, 0, data.length);
        }
    }

    public void soundStateChanged(Sound changedSound, int eventType) {
        // Only events from the sound currently held are considered, so a stop event from a sound
        // already released does not clear the flag.
        if (changedSound == this.sound && eventType == 1) {
            this.soundState = 0;
        }
    }

    public void loadSound(int index) throws IOException {
        // Indices outside 0..5 are ignored, and sounds that are already cached are not read again.
        if (index < 0 || index >= 6 || this.soundData[index] != null) {
            return;
        }
        this.soundData[index] = Assets.readResource(106, index);
    }

    public void playSound(int soundIndex, int loopCount) {
        // A set `muted` mutes all playback, and index -1 means no sound.
        if (this.state.muted || soundIndex == -1) {
            return;
        }
        try {
            if (this.soundData[soundIndex] != null) {
                // The current Sound object is reused when the same index plays again; otherwise
                // the old one is stopped and released first, so only one is held at a time.
                if (this.currentSound != soundIndex) {
                    if (this.sound != null) {
                        this.sound.stop();
                        this.sound.release();
                        this.sound = null;
                        this.currentSound = -1;
                    }
                    this.sound = new Sound(this.soundData[soundIndex], 1);
                    this.sound.init(this.soundData[soundIndex], 1);
                    this.sound.setSoundListener(this);
                    this.currentSound = soundIndex;
                }
                // The loop count is passed one higher, so a `loopCount` of 0 requests 1.
                this.sound.play(loopCount + 1);
                this.soundState = 1;
            }
        }
        catch (Exception exception) {
        }
    }

    /**
     * `pause` goes through here, so stopping on hide also frees the player.
     */
    public void stopAudio() {
        this.stopSound();
    }

    public void onResume() {
    }

    public void stopSound() {
        try {
            if (this.sound != null) {
                this.sound.stop();
                this.sound.release();
                this.sound = null;
                this.currentSound = -1;
                this.soundState = 0;
            }
        }
        catch (Exception exception) {
        }
    }

    public void releaseSounds() {
        // Stops playback and then drops all cached sound bytes, so later `playSound` calls do
        // nothing until `loadSound` reloads them.
        this.stopSound();
        int i = 0;
        while (i < 6) {
            this.soundData[i] = null;
            ++i;
        }
    }

    public void loadStringTable() throws IOException {
        InputStream stream = null;
        DataInputStream dataIn = null;
        try {
            stream = this.getClass().getResourceAsStream("/Z");
            dataIn = new DataInputStream(stream);
            // The first int is the table's total length including itself, so 4 is subtracted for
            // the bytes that remain. A failure here is swallowed and leaves `stringData` as it
            // was.
            stringData = new byte[dataIn.readInt() - 4];
            dataIn.readFully(stringData);
            return;
        }
        catch (Exception exception) {
            return;
        }
    }

    // The table starts with 16-bit big-endian offsets; entry `index` spans from its offset to the next one.
    public static final String getString(int index) {
        // Entry `index` reads its start from bytes 2·index and 2·index+1 and its end from the next
        // pair. Example: index 3 uses bytes 6–7 and 8–9. The bytes between are decoded with the
        // platform default charset.
        int start = stringData[index * 2] << 8 & 0xFF00 | stringData[index * 2 + 1] & 0xFF;
        int end = stringData[index * 2 + 2] << 8 & 0xFF00 | stringData[index * 2 + 3] & 0xFF;
        return new String(stringData, start, end - start);
    }
}
