/*
 * Runs the whole in-game scene for seven minigame modes, chosen by gameState.event. The
 * constructor hands the screen to canvas.startLoading, so run builds the layout, images and panels
 * while reporting load progress. Until that progress reaches 100, update, paint and the key
 * handlers do nothing. After that, update, handleKeyPress and handleKeyRelease each dispatch by mode to
 * tick, route or handle methods, and paint dispatches to a per-mode painter. All round state lives
 * in the shared SaveState: phase is the round's current phase, phaseStart is the time that phase began, lastUpdate
 * is the time of the last figure update, and roundStarted tells a resumed round from a fresh one.
 * setPhase is the only path that changes phase; it runs the mode's enter method and then refreshes
 * the hint label.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main game screen
 * Draws the figures, runs the round logic and lays out each mode's GUI
 */
public class GameScreen extends LayoutBox implements Runnable {
    // Number of parts per mode
    private static final int[] partCounts = {
        14, 11, 35, 11, 35, 48, 49
    };

    // Part indices (assigned per mode)
    private int pieceStart;
    /**
     * Each index field is an offset into parts, assigned by loadParts for the current event only.
     * Fields a mode does not assign keep whatever value they had, so a layout, tick or paint
     * method may only read the indices its own mode sets.
     */
    private int tickStartA;
    /**
     * In modes 2 and 5 this is tickStartA + cellCount, so the two digit rows sit in one contiguous
     * block of 2 × cellCount animations.
     */
    private int tickStartB;
    /**
     * Used only in mode 6: three extra digit parts, one for each of cells 9 to 11, which need a
     * leading digit.
     */
    private int tickStartC;
    private int groundStart;
    private int bandIndex;
    private int ridgeIndex;
    private int poleIndex;
    private int signIndex;
    private int edgeIndex;
    private int postIndex;
    private int gateIndex;
    private int endIndex;
    private int shadowIndex;
    private int flagIndex;
    private int trackIndex;
    private int tipIndex;
    private int lampIndex;
    private int beaconIndex;
    private int coinIndex;
    private int pinIndex;
    private int shieldIndex;
    private int bridgeIndex;
    private int tailIndex;
    private int stripIndex;
    /**
     * Only mode 5 assigns coinStart (two parts) and coinTail (three parts); layoutThrow places
     * both groups right to left.
     */
    private int coinStart;
    private int coinTail;
    private int crateStart;
    /**
     * In mode 4 this starts twenty grid parts, ten per lane, indexed gridStart + lane × 10 + slot.
     * In mode 0 it equals the array length, so no part lies behind it.
     */
    private int gridStart;

    // The shared game state
    private SaveState gameState;
    // Clock base for elapsedTicks
    private int clockBase = -1;
    // Whether paused (starts true: a key press starts play)
    private boolean paused = true;
    // Info panel, centred, shown while paused
    private LayoutBox infoPanel;
    // Choice panel (mode 3, a competition)
    private LayoutBox choicePanel;
    // Scene parts, in paint order
    private FrameSprite[] parts;
    // Distant background image
    private Image background;
    // Ground strip image
    private Image ground;
    // Road edge strip image
    private Image roadEdge;
    // Sky strip
    private Image sky;
    // Hill strip
    private Image hill;
    // Cloud strip
    private Image cloudStrip;
    // Tiled background image (modes 2 and 5)
    private Image tileImage;
    // Motion model for the power build-up and the flight
    private FlickScroller scene;
    // Left choice label
    private MarqueeLabel leftLabel;
    // Right choice label
    private MarqueeLabel rightLabel;
    // Hint label (prompt, result or delay)
    private MarqueeLabel hintLabel;
    // Status label (mode 3 delay)
    private MarqueeLabel statusLabel;
    // Popup (the mode's description at round start)
    private PagedTextBox popup;
    // Whether the popup is shown
    private boolean popupVisible = false;
    // Which bars are shown (0 horizontal, 1 vertical)
    private boolean[] barVisible = new boolean[2];
    // Bar fill levels, 0 to 68
    private int[] barLevel = new int[2];
    // Score panel (the run time, modes 0 and 4)
    private LayoutBox scorePanel;
    /**
     * Index 0 is the ones digit. buildScorePanel adds the digits highest first, so index 4 ends up
     * leftmost on screen.
     */
    private FrameSprite[] scoreDigits;
    // Angle readout panel in degrees (modes 5 and 6)
    private LayoutBox anglePanel;
    /**
     * Index 0 is the ones digit and index 1 the tens digit, matching showAngleValue.
     */
    private FrameSprite[] angleDigits;
    /**
     * Holds the last value shown, so showAngleValue can skip changing frames when the value has
     * not changed. It starts at 0 because new digit animations already show 0.
     */
    private int angleShown;
    /**
     * Holds the last value passed to showScoreValue, used the same way to avoid redundant frame
     * changes.
     */
    private int scoreShown;
    // Horizontal scroll
    private int scrollX;
    // Start x of the figures
    private int figureBaseX;
    /**
     * The screen row the figure stands on when its vertical motion is zero. Vertical motion is
     * subtracted from this value, so a higher figure gets a smaller y.
     */
    private int figureBaseY;
    // Largest scroll
    private int scrollMax;
    // Track length in pixels
    private int trackLength;
    // Finish distance in motion units
    private int finishDistance;
    // Layer y positions
    private int roadEdgeY;
    /**
     * Top of the ground strip, set so the strip's bottom meets the screen bottom. The roadEdge and
     * cloud layers are stacked upward from here.
     */
    private int groundY;
    /**
     * Set by loadBackdrop for modes 0, 3 and 4, and by the race and track layouts from the distant
     * background image. It anchors the dunes, the rail strip and the gate parts.
     */
    private int horizonY;
    // X of the take-off mark
    private int markerX;
    /**
     * The sky strip is placed so its bottom sits 25 px above the top of the ground strip.
     */
    private int skyY;
    /**
     * The hill strip is placed so its bottom sits on roadEdgeY, the top of the roadEdge strip.
     */
    private int hillY;
    // Cloud strip scroll offset
    private int cloudOffset;
    /**
     * Only assigned when roadEdgeY is below the screen top, which is also the only case in which
     * cloudStrip gets loaded.
     */
    private int cloudY;
    // Road band position
    private int capX;
    /**
     * setRoadCap stores y minus the middle tile's height here, so the given y becomes the bottom
     * edge of the road band.
     */
    private int capY;
    // Horizontal step per row of the stepped bands
    private int lowerBandStep;
    // Horizontal offset of the stepped bands
    private int lowerBandOffset;
    /**
     * Horizontal and vertical ends of the two white line pairs that paintThrow draws from the ramp
     * part. rampDy2 is always the negative of rampDy1, so one pair rises and the other falls by
     * the same amount.
     */
    private int rampDx1;
    private int rampDx2;
    private int rampDy1;
    private int rampDy2;
    // Whether the left choice is highlighted
    private boolean leftHighlighted = false;
    // Figures (player and opponent)
    private PetView[] figures = new PetView[2];
    // Hint icon (mode 3, training)
    public FrameSprite hintIcon;

    // Part images per mode: {resource id, index}
    private static final int[][][] partImageIds = {
        {{116, 5}, {116, 2}, {116, 4}, {117, 3}, {116, 1}, {117, 7}},
        {{116, 5}, {116, 3}, {116, 4}, {118, 2}, {117, 6}, {116, 1}, {118, 3}},
        {{116, 5}, {119, 1}, {119, 2}, {116, 3}, {116, 4}, {124, 8}, {119, 5}, {124, 9}, {124, 10}},
        {{116, 5}, {119, 1}, {116, 3}, {116, 4}, {116, 1}, {125, 7}, {125, 8}, {125, 6}},
        {{116, 5}, {116, 2}, {116, 4}, {117, 3}, {116, 1}, {117, 7}, {120, 8}},
        {{116, 5}, {119, 1}, {119, 2}, {116, 3}, {116, 4}, {124, 4}, {119, 5}, {124, 5}, {124, 6}, {124, 7}},
        {{116, 5}, {119, 1}, {119, 2}, {116, 3}, {116, 4}, {117, 5}, {117, 6}, {116, 1}}
    };

    // Road band pieces
    public Image leftCap;
    /**
     * Repeated ten times between leftCap and rightCap by paintRoadBand.
     */
    public Image midTile;
    public Image rightCap;
    /**
     * Loaded only for modes 0 and 4 and tiled at horizonY by paintDuneStrip.
     */
    private Image dune;
    /**
     * Loaded only for mode 3; paintRepeatingStrip draws it with rail directly below.
     */
    private Image horizon;
    /**
     * Shared by mode 3's repeating strip and by the stepped bands of modes 2 and 5, which both
     * load it.
     */
    private Image rail;
    /**
     * Loaded for modes 2 and 5. Its width, minus one, sets lowerBandStep for the stepped bands in
     * paintThrow.
     */
    private Image lowerBand;

    /**
     * Loads the resources and starts the round
     */
    public void run() {
        // All loading sits in one try, so any exception or OutOfMemoryError marks the game as
        // failed and aborts it, instead of leaving a half-built screen.
        try {
            // Reset the round state for a fresh round
            if (!gameState.roundStarted) {
                gameState.elapsed = 0;
                gameState.lastUpdate = -1;
                gameState.phaseStart = -1;
                gameState.signalDelay = 0;
                gameState.phase = -1;
                gameState.foul = false;
                gameState.lastPush = -1;
                gameState.timer = -1;
                gameState.throwStart = -1;
                gameState.keyHeld = false;
                gameState.takeOffPos = 0;
                gameState.landingPos = 0;

                // Per-mode start values
                switch (gameState.event) {
                    case 1:
                        gameState.power = 262144;
                        break;
                    case 2:
                        gameState.power = 131072;
                        gameState.lift = 131072;
                        break;
                    case 3:
                        gameState.lift = 242483;
                        gameState.barKnocked = false;
                        // In training jumpHeight starts at 182, the lowest value the up and down keys
                        // in routeKeyHighJump can reach. In a competition it comes from barHeight.
                        if (gameState.gameType == 1) {
                            gameState.jumpHeight = 182;
                            break;
                        }
                        gameState.jumpHeight = gameState.barHeight;
                        break;
                    case 5:
                        gameState.power = 524288;
                        gameState.angle = 11439;
                        break;
                    case 6:
                        gameState.power = 655360;
                        break;
                    default:
                        break;
                }

                // hurdlesLeft counts the hurdles left per lane in mode 4, starting at ten.
                // hurdleHitTimes[lane][slot] holds the time of each hurdle hit, with -1 meaning an empty
                // slot. handleRunState fills the slots in order as the counts drop.
                gameState.hurdlesLeft[0] = 10;
                gameState.hurdlesLeft[1] = 10;
                for (int i = 0; i < 10; i++) {
                    gameState.hurdleHitTimes[0][i] = -1;
                    gameState.hurdleHitTimes[1][i] = -1;
                }
            }

            // Whether to show the popup
            boolean showPopup = !gameState.hintsOff && !gameState.roundStarted;

            // Progress values only grow, from 5 here through the layout's own steps (16 to 76) up
            // to 100 at the end. The other methods treat anything below 100 as still loading.
            canvas.setLoadProgress(5);

            // Modes 0 and 4 share one layout, as do modes 2 and 5. Every layout must create parts,
            // the figures and hintLabel, because later steps use them in every mode.
            switch (gameState.event) {
                case 0:
                case 4:
                    layoutRun();
                    break;
                case 1:
                    layoutLongJump();
                    break;
                case 2:
                case 5:
                    layoutThrow();
                    break;
                case 3:
                    layoutHighJump();
                    break;
                case 6:
                    layoutJavelin();
                    break;
                default:
                    break;
            }

            // These three sound ids are the only ones playSound uses later on this screen.
            canvas.loadSound(2);
            canvas.setLoadProgress(82);
            canvas.loadSound(3);
            canvas.setLoadProgress(84);
            canvas.loadSound(5);
            canvas.setLoadProgress(86);

            // Clear buffered keys
            canvas.clearKeys();

            // Built after the layout, while paused is still true, so the info panel starts out
            // visible.
            buildInfoPanel();
            canvas.setLoadProgress(90);

            // Popup with the mode's description
            if (showPopup) {
                // Each mode has its own description string, at id 39 plus event (39 to 45).
                String text = canvas.localizeText(GameCanvas.lookupString(39 + gameState.event));
                popup = new PagedTextBox(canvas);
                popup.setAnchor(10);
                popup.flags = 7;
                popup.fillColor = 0x458727;
                popup.borderColor = 0xCFA911;
                popup.gap = 0;
                popup.setSize(width - 10, 0);

                popup.loadText(text, 1, 1, 0xFFFFFF);

                // While popupVisible is set, startRound does not unpause, and handleKeyPress uses the next
                // press only to hide the popup.
                addFirst(popup);
                popupVisible = true;
            }
            canvas.setLoadProgress(96);

            // Mode 3 has its own start routine, because its round can open in phase 0 with a
            // selection menu or jump height adjustment.
            if (gameState.event == 3) {
                startHighJumpRound();
            } else {
                startRound();
            }

            // Seeds the cloud offset from the restored elapsed time, so the clouds don't jump on
            // the first update. update then advances it as ticks >> 9, one pixel every 512 ms.
            cloudOffset = elapsedTicks() >> 9;
        } catch (Exception e) {
            // Both failure paths do the same thing: flag the game as failed and abort it.
            canvas.game.crashed = true;
            canvas.game.quit();
        } catch (OutOfMemoryError er) {
            canvas.game.crashed = true;
            canvas.game.quit();
        }

        // Reached after a failure as well, so loading always ends and the gated methods stop
        // waiting.
        canvas.setLoadProgress(100);
    }

    /**
     * Constructor
     */
    public GameScreen(GameCanvas canvas) {
        // The size has to be set before startLoading, because run lays everything out from width
        // and height.
        super(canvas);
        // The screen fills the play area
        setSize(GameCanvas.screenWidth, canvas.getPlayAreaHeight());

        // Captured before loading starts, because run reads and writes gameState right away.
        gameState = canvas.state;

        // Start loading on its own thread
        canvas.startLoading(this);
    }

    /**
     * Releases the resources
     */
    public void dispose() {
        // Drops every image, part and widget reference. Call it only when the screen is being
        // discarded: paint and update would then find null arrays.
        canvas.releaseSounds();

        parts = null;
        cloudStrip = null;
        sky = null;
        hill = null;
        leftCap = null;
        midTile = null;
        rightCap = null;
        dune = null;
        horizon = null;
        rail = null;
        lowerBand = null;
        tileImage = null;
        statusLabel = null;
        background = null;
        ground = null;
        roadEdge = null;
        scene = null;
        leftLabel = null;
        rightLabel = null;
        hintLabel = null;
        popup = null;
        anglePanel = null;
        angleDigits = null;
        scorePanel = null;
        scoreDigits = null;
        figures = null;

        clearChildren();
    }

    // ========== Layout for modes 0 and 4 (100 m, hurdles) ==========
    private void layoutRun() throws IOException {
        // Loaded first, because it sets horizonY, which the gate parts below are placed on.
        loadBackdrop();
        canvas.setLoadProgress(20);

        loadParts();
        canvas.setLoadProgress(40);

        // scrollMax = trackLength - halfWidth + startX lets the view scroll until the track end
        // reaches the middle of the screen. In mode 0, startX equals halfWidth, so scrollMax is
        // exactly trackLength, 1600.
        int halfWidth = width >> 1;
        int startX;

        // Mode 0 starts the figures in the middle of the screen; mode 4 starts them 34 px from the
        // left edge. In both, finishDistance is trackLength × 4096 (1600 × 4096 = 6553600), the
        // same scale handleRunState uses, where position × 16 through FixedMath.integerPart gives
        // pixels.
        if (gameState.event == 0) {
            startX = halfWidth;
            trackLength = 1600;
            finishDistance = 6553600;
        } else {
            startX = 34;
            trackLength = 1760;
            finishDistance = 7208960;
        }

        // Set up both figures with their crates and shadows
        for (int i = 0; i < 2; i++) {
            setupFigure(i);
            canvas.setLoadProgress(50 + i * 10);

            figures[i].setPosition(startX + i * -8, height - 14 + i * -12);

            // The crate is placed at the figure's front offset minus 2 px, with its bottom on the
            // figure's y.
            parts[crateStart + i].setPosition(
                figures[i].posX + figures[i].getSpriteLeft() - 2,
                figures[i].posY - parts[crateStart + i].height
            );

            // Shadow
            parts[shadowIndex + i].setPosition(
                figures[i].posX - parts[shadowIndex + i].width,
                figures[i].posY - parts[shadowIndex + i].height
            );
        }

        scrollX = 0;
        figureBaseX = startX;
        figureBaseY = height - 14;
        scrollMax = trackLength - halfWidth + startX;

        // The gate sits just left of the start and its copy, endIndex, sits one trackLength
        // further on. The pole's right edge meets the end of the track.
        int xBase = startX;
        int poleX = xBase + trackLength - parts[poleIndex].width;
        int gateX = xBase - parts[gateIndex].width;
        int endX = gateX + trackLength;
        int bandY = height - 38 - parts[bandIndex].height;
        int poleY = height - 38 - parts[poleIndex].height;

        int rows;

        // Mode 4 places ten grid parts per lane, 146 px apart, the first 211 px past the start.
        // The 211 is 219 - 8; the 219 and 146 match the motion targets enterRunState and
        // handleRunState give the figures (219 × 4096 and 146 × 4096). rows must equal the ground
        // piece count loadParts creates: 7 in mode 4, 6 in mode 0.
        if (gameState.event == 4) {
            int gridY = figureBaseY - parts[gridStart].height;

            for (int i = 0; i < 2; i++) {
                int j = 0;
                int gridX = startX + 219 - 8;

                while (j < 10) {
                    parts[gridStart + i * 10 + j].setPosition(gridX + i * -8, gridY + i * -12);
                    j++;
                    gridX += 146;
                }
            }
            rows = 7;
        } else {
            rows = 6;
        }

        parts[gateIndex].setPosition(gateX, horizonY);
        parts[endIndex].setPosition(endX, horizonY);
        parts[bandIndex].setPosition(xBase, bandY);
        parts[poleIndex].setPosition(poleX, poleY);

        int sx = startX;
        int ry = height - 42 - parts[groundStart].height;
        // Spreads the ground pieces so the first starts at startX and the last ends at startX +
        // trackLength. With trackLength 1600, six rows and 100 px pieces: step = (1600 - 600) / 5
        // + 100 = 300, giving x offsets 0 to 1500, the last ending at 1600.
        int step = (trackLength - rows * parts[groundStart].width) / (rows - 1) + parts[groundStart].width;

        for (int row = 0; row < rows; row++) {
            parts[groundStart + row].setPosition(sx, ry);
            sx += step;
        }

        canvas.setLoadProgress(60);

        // Slot 0 is the horizontal bar drawn by paintBar; it starts empty.
        barVisible[0] = true;
        barLevel[0] = 0;
        buildScorePanel();

        canvas.setLoadProgress(70);

        // A resumed round redraws its hint at once. A fresh round hides it until setPhase calls
        // updateHint.
        addHintLabel();

        if (gameState.roundStarted) {
            updateHint();
        } else {
            hintLabel.visible = false;
        }
    }

    // ========== Layout for mode 1 (long jump) ==========
    private void layoutLongJump() throws IOException {
        loadBackdrop();
        canvas.setLoadProgress(16);

        // Distant background
        background = GameCanvas.loadImage(117, 4);
        canvas.setLoadProgress(24);

        horizonY = height - background.getHeight() - 22;

        loadParts();
        canvas.setLoadProgress(40);

        setupFigure(0);
        canvas.setLoadProgress(60);

        // Shifts the figure left by its front offset. The same startX anchors every part below, so
        // the whole course moves along with it.
        int startX = -figures[0].getSpriteLeft();
        // scrollMax uses 664, 24 px more than the 640 px track, and three quarters of the width.
        // paintLongJump uses the same 664 as the point after which scrolling continues past scrollMax
        // in flight.
        int viewWidth = width * 3 >> 2;

        figureBaseX = startX;
        figureBaseY = height - 24;

        figures[0].setPosition(figureBaseX, figureBaseY);

        // Shadow
        parts[shadowIndex].setPosition(
            figureBaseX - parts[shadowIndex].width,
            figureBaseY - parts[shadowIndex].height
        );

        scrollX = 0;
        trackLength = 640;
        // Equals trackLength × 4096 (640 × 4096). Positions past this distance count as
        // overstepping in handleLongJumpState and routeKeyLongJump.
        finishDistance = 2621440;

        scrollMax = 664 - viewWidth + startX;

        // The ridge part's right edge meets the track end; updateMarkerAt picks its frames once
        // gameState.timer is set.
        parts[ridgeIndex].setPosition(startX + trackLength - parts[ridgeIndex].width, height - 30 - parts[ridgeIndex].height);

        parts[postIndex].setPosition(startX + trackLength - parts[postIndex].width, horizonY);

        parts[tailIndex].setPosition(startX + trackLength + 81, height - 12 - parts[tailIndex].height);

        // The sign stands 65 px past the track end, with a pole on each side 4 px away. The tail
        // reuses the sign image 16 px further on.
        int flagX = startX + trackLength + 65;
        parts[signIndex].setPosition(flagX, height - 36 - parts[signIndex].height);

        int flagY = height - 36 - parts[poleIndex].height;
        parts[poleIndex].setPosition(flagX - parts[poleIndex].width - 4, flagY);
        parts[poleIndex + 1].setPosition(flagX + parts[signIndex].width + 4, flagY);

        int sx = startX;
        int sy = height - 34 - parts[groundStart].height;
        // The same even spread as in layoutRun with three pieces: step = (640 - 3w) / 2 + w, so
        // the last piece ends at the track end.
        int step = (trackLength - 3 * parts[groundStart].width) / (3 - 1) + parts[groundStart].width;

        for (int i = 0; i < 3; i++) {
            parts[groundStart + i].setPosition(sx, sy);
            sx += step;
        }

        canvas.setLoadProgress(64);

        // The road band starts 16 px past the track end with its bottom 17 px above the screen
        // bottom. paintLongJump stops tiling the distant background 10 px into it.
        setRoadCap(startX + trackLength + 16, height - 17);
        canvas.setLoadProgress(74);

        // When resuming in phase 15, show the landing flag
        if (gameState.roundStarted && gameState.phase == 15) {
            parts[flagIndex].setPosition(
                figureBaseX + FixedMath.integerPart(gameState.landingPos * 16),
                figureBaseY - parts[flagIndex].height + 1
            );
            parts[flagIndex].visible = true;
        } else {
            parts[flagIndex].visible = false;
        }

        barVisible[0] = true;
        barLevel[0] = 0;

        addHintLabel();

        if (gameState.roundStarted) {
            updateHint();
        } else {
            hintLabel.visible = false;
        }
    }

    // ========== Layout for mode 6 (javelin) ==========
    private void layoutJavelin() throws IOException {
        loadBackdrop();
        canvas.setLoadProgress(16);

        background = GameCanvas.loadImage(117, 4);
        canvas.setLoadProgress(24);

        horizonY = height - background.getHeight() - 22;

        loadParts();
        canvas.setLoadProgress(40);

        setupFigure(0);
        canvas.setLoadProgress(60);

        // The figure starts 6 px further right than its front offset alone would put it.
        int startX = -figures[0].getSpriteLeft() + 6;
        int halfWidth = width >> 1;

        figureBaseX = startX;
        figureBaseY = height - 24;

        figures[0].setPosition(figureBaseX, figureBaseY);

        // Shadow
        parts[shadowIndex].setPosition(
            figureBaseX - parts[shadowIndex].width,
            figureBaseY - parts[shadowIndex].height
        );

        scrollX = 0;
        trackLength = 784;
        finishDistance = 3211264;
        scrollMax = trackLength - halfWidth + startX;

        int ridgeX = startX + trackLength - parts[ridgeIndex].width;
        int ridgeY = height - 30 - parts[ridgeIndex].height;
        parts[ridgeIndex].setPosition(ridgeX, ridgeY);

        // This post stands 480 px from the start, not at the track end like the ridge part.
        int postX = startX + 480 - parts[postIndex].width;
        parts[postIndex].setPosition(postX, horizonY);

        int sx = startX;
        int sy = height - 34 - parts[groundStart].height;
        int step = (trackLength - 3 * parts[groundStart].width) / 2 + parts[groundStart].width;

        for (int i = 0; i < 3; i++) {
            parts[groundStart + i].setPosition(sx, sy);
            sx += step;
        }

        // Distance cells
        int cellX = startX + trackLength + 160 - 8;
        int cellY = height - 17 - parts[pieceStart].height;

        for (int i = 0; i < 12; i++) {
            int px = cellX;
            parts[pieceStart + i].setPosition(px, cellY);

            int ax = px + (parts[pieceStart + i].width - 4);

            if (i >= 9) {
                parts[tickStartC + (i - 9)].setPosition(ax, cellY + 4);
                parts[tickStartC + (i - 9)].setFrame(1);
                ax += parts[tickStartC + (i - 9)].width - 4;
            }

            parts[tickStartA + i].setPosition(ax, cellY + 4);
            parts[tickStartA + i].setFrame((i + 1) % 10);

            int bx = ax + (parts[tickStartA + i].width - 4);
            parts[tickStartB + i].setPosition(bx, cellY + 4);

            cellX += 160;
        }

        // paintJavelin stops tiling the distant background at this part's x, 5 px past the track
        // end.
        int edgeX = startX + trackLength + 5 - parts[edgeIndex].width;
        parts[edgeIndex].setPosition(edgeX, horizonY);

        // Three poles, 480 px apart, starting 472 px past the track end and standing 4 px above
        // the top of the cells.
        int poleX = startX + trackLength + 480 - 8;
        int poleY = cellY - 4 - parts[poleIndex].height;

        for (int i = 0; i < 3; i++) {
            parts[poleIndex + i].setPosition(poleX, poleY);
            poleX += 480;
        }

        canvas.setLoadProgress(64);

        // Set before the FlickScroller is built from sceneMotion, so the initialized flag matches whether this
        // round is being resumed.
        gameState.sceneMotion.initialized = gameState.roundStarted;
        scene = new FlickScroller(gameState.sceneMotion, true);
        scene.setRadius(81920);

        barVisible[0] = true;
        barLevel[0] = 0;

        buildAnglePanel();
        // The angle readout is only restored when resuming in phase 7 (angle hold) without an
        // overstep.
        anglePanel.visible = gameState.roundStarted && gameState.phase == 7 && !gameState.foul;

        canvas.setLoadProgress(72);

        addHintLabel();

        if (gameState.roundStarted) {
            updateHint();
        } else {
            hintLabel.visible = false;
        }
    }

    // ========== Layout for modes 2 and 5 (shot put, discus) ==========
    private void layoutThrow() throws IOException {
        loadSkyStrip();
        canvas.setLoadProgress(20);

        loadParts();
        canvas.setLoadProgress(40);

        setupFigure(0);
        canvas.setLoadProgress(60);

        // Pole offsets (x from startX, y from mid-height)
        int[][] upper = {
            {85, -2},
            {205, -5},
            {375, -23}
        };

        int[][] lower = {
            {300, -14},
            {470, -32},
            {640, -50}
        };

        // Per-mode geometry. finishDistance is still trackLength × 4096 (9 × 4096 = 36864, 20 ×
        // 4096 = 81920), but trackLength is tiny here and mostly shifts the distance cells.
        int figureDx, figureDy, trackDx, trackDy, groundX, groundDy, bridgeX, bridgeDy, cellStep, ridgeDx, ridgeDy, cellCount;
        int[][] offsets;

        if (gameState.event == 2) {
            figureDx = 10;
            figureDy = 26;
            trackDx = -26;
            trackDy = 37;
            groundX = 52;
            groundDy = -6;
            bridgeX = 93;
            bridgeDy = 54;
            cellStep = 32;
            ridgeDx = -4;
            ridgeDy = -10;
            lowerBandOffset = 16;
            trackLength = 9;
            finishDistance = 36864;
            rampDx1 = 595;
            rampDx2 = 595;
            rampDy1 = 63;
            rampDy2 = -63;
            cellCount = 8;
            offsets = upper;
        } else {
            figureDx = 18;
            figureDy = 26;
            trackDx = -14;
            trackDy = 38;
            groundX = 71;
            groundDy = -15;
            bridgeX = 126;
            bridgeDy = 67;
            cellStep = 80;
            ridgeDx = 4;
            ridgeDy = -19;
            lowerBandOffset = 16;
            trackLength = 20;
            finishDistance = 81920;
            rampDx1 = 1020;
            rampDx2 = 1020;
            rampDy1 = 108;
            rampDy2 = -108;
            cellCount = 11;
            offsets = lower;
        }

        int startX = -figures[0].getSpriteLeft() + figureDx;
        int halfWidth = width >> 1;
        int halfHeight = height >> 1;

        figureBaseX = startX;
        figureBaseY = halfHeight + figureDy;

        figures[0].setPosition(figureBaseX, figureBaseY);

        scrollX = 0;

        parts[trackIndex].setPosition(startX + trackDx, halfHeight + trackDy - parts[trackIndex].height);

        parts[groundStart].setPosition(groundX, halfHeight + groundDy - parts[groundStart].height);

        parts[bridgeIndex].setPosition(bridgeX, halfHeight + bridgeDy - parts[bridgeIndex].height);

        // Distance cells
        int cellX = startX + trackLength - 8;

        // The first cell is 5 spacings out in mode 2 (5 × 32 = 160 px) and 6 in mode 5 (6 × 80 =
        // 480 px), measured from startX + trackLength - 8.
        if (gameState.event == 2) {
            cellX += 5 * cellStep;
        } else {
            cellX += 6 * cellStep;
        }

        int cellY = halfHeight + 33 - parts[pieceStart].height;

        for (int i = 0; i < cellCount; i++) {
            int px = cellX;
            parts[pieceStart + i].setPosition(px, cellY);

            int ax = px + (parts[pieceStart + i].width - 4);
            parts[tickStartA + i].setPosition(ax, cellY + 4);

            int bx = ax + (parts[tickStartA + i].width - 4);
            parts[tickStartB + i].setPosition(bx, cellY + 4);

            // In mode 2 the labels read 10, 12, …, 24: cell 6 gives tens frame 6 / 5 + 1 = 2 and
            // ones frame 6 % 5 × 2 = 2. In mode 5 they read 30, 35, …, 80: cell 3 gives (3 >> 1) +
            // 3 = 4 and 5 × (3 & 1) = 5.
            if (gameState.event == 2) {
                parts[tickStartA + i].setFrame(i / 5 + 1);
                parts[tickStartB + i].setFrame(i % 5 << 1);
            } else {
                parts[tickStartA + i].setFrame((i >> 1) + 3);
                parts[tickStartB + i].setFrame(5 * (i & 1));
            }

            cellX += cellStep;
        }

        // The lamp and tip anchors are set to their bottom rows, while the strip's anchor is fixed
        // at (2, 3). This is because updateThrowFlight and the landing code position them from
        // figureBaseY and the scene position.
        parts[stripIndex].anchorX = 2;
        parts[stripIndex].anchorY = 3;
        parts[lampIndex].anchorX = 2;
        parts[lampIndex].anchorY = parts[lampIndex].height - 1;
        parts[tipIndex].anchorX = 2;
        parts[tipIndex].anchorY = parts[tipIndex].height - 1;

        // The three poles
        for (int i = 0; i < 3; i++) {
            parts[poleIndex + i].setPosition(startX + offsets[i][0] - parts[poleIndex].width, halfHeight + offsets[i][1] - parts[poleIndex].height);
        }

        // Mode 5 only. Two coins run leftward from startX + 6 and three from startX + 62, each
        // placed flush against the left edge of the one before it.
        if (gameState.event == 5) {
            int lx = startX + 6 - parts[coinStart].width;
            int ly = halfHeight - 15 - parts[coinStart].height;

            for (int i = 0; i < 2; i++) {
                parts[coinStart + i].setPosition(lx, ly);
                lx -= parts[coinStart + i].width;
            }

            int tx = startX + 62 - parts[coinTail].width;
            int ty = halfHeight + 69 - parts[coinTail].height;

            for (int i = 0; i < 3; i++) {
                parts[coinTail + i].setPosition(tx, ty);
                tx -= parts[coinTail + i].width;
            }
        }

        parts[ridgeIndex].setPosition(startX + ridgeDx - parts[ridgeIndex].width, halfHeight + ridgeDy - parts[ridgeIndex].height);

        canvas.setLoadProgress(64);

        // Loads lowerBand and rail for the stepped bands paintThrow draws; lowerBandStep is
        // derived from lowerBand there.
        loadBandImages();

        canvas.setLoadProgress(72);

        gameState.sceneMotion.initialized = gameState.roundStarted;
        scene = new FlickScroller(gameState.sceneMotion, false);

        barVisible[0] = true;
        barLevel[0] = 0;

        // Mode 2 uses both bars, with the vertical slot 1 restored only from phase 10 on. Mode 5
        // uses only slot 0, visible from phase 10, with the angle panel for phase 9.
        if (gameState.event == 2) {
            barVisible[1] = gameState.roundStarted && gameState.phase >= 10;
            barLevel[1] = 0;
        } else {
            buildAnglePanel();
            anglePanel.visible = gameState.roundStarted && gameState.phase == 9;
            barVisible[0] = gameState.roundStarted && gameState.phase >= 10;
        }

        canvas.setLoadProgress(76);

        // The strip and lamp belong to the flight phases (phase 12 and later). The tip marks the
        // landing spot and is shown only in phase 15, at the same landingPos-based x the landing code
        // uses.
        boolean showStrip = gameState.roundStarted && gameState.phase >= 12;
        parts[stripIndex].visible = showStrip;
        parts[lampIndex].visible = showStrip;

        boolean showTip = gameState.roundStarted && gameState.phase == 15;
        parts[tipIndex].visible = showTip;

        if (showTip) {
            parts[tipIndex].setPosition(figureBaseX + FixedMath.integerPart(gameState.landingPos * 16), figureBaseY);
        }

        addHintLabel();

        if (gameState.roundStarted) {
            updateHint();
        } else {
            hintLabel.visible = false;
        }
    }

    // ========== Layout for mode 3 (high jump) ==========
    private void layoutHighJump() throws IOException {
        loadBackdrop();
        canvas.setLoadProgress(20);

        loadParts();
        canvas.setLoadProgress(40);

        setupFigure(0);
        canvas.setLoadProgress(60);

        int startX = -figures[0].getSpriteLeft() + 6;
        int halfWidth = width >> 1;

        figureBaseX = startX;
        figureBaseY = height - 30;

        figures[0].setPosition(figureBaseX, figureBaseY);

        // Shadow
        parts[shadowIndex].setPosition(
            figureBaseX - parts[shadowIndex].width,
            figureBaseY - parts[shadowIndex].height
        );

        scrollX = 0;
        trackLength = 320;
        // Unlike the other modes, this finishDistance is not trackLength × 4096; it is the x
        // target refreshHighJump and refreshJumpHeight give both the figure and the scene.
        finishDistance = 1317200;
        scrollMax = trackLength - halfWidth + startX;

        int rx = startX + trackLength - parts[ridgeIndex].width;
        parts[ridgeIndex].setPosition(rx, height - 36 - parts[ridgeIndex].height);

        rx += 60;
        parts[poleIndex].setPosition(rx, height - 36 - parts[poleIndex].height);

        parts[pieceStart].setPosition(startX + 242, height - 30);

        parts[pieceStart + 1].setPosition(startX + 272, height - 30);

        parts[coinIndex].setPosition(startX + trackLength - 7, figureBaseY - 15);

        // The pin rises jumpHeight × 16 / 100 px above the figure's base. At the 182 lower limit that is
        // 29 px; at 272 it is 43 px. refreshJumpHeight and refreshHighJump use the same formula when jumpHeight
        // changes.
        parts[pinIndex].setPosition(startX + trackLength - 1, figureBaseY - 1 - gameState.jumpHeight * 16 / 100);

        int qx = startX + trackLength - 8;
        int qy = figureBaseY - parts[beaconIndex].height;
        parts[beaconIndex].setPosition(qx, qy);

        qx += 14;
        qy += 21;
        parts[shieldIndex].setPosition(qx, qy);

        int sx = startX;
        int sy = height - 40 - parts[groundStart].height;
        // With two pieces the step is trackLength - w, so the second piece ends at the track end.
        int step = (trackLength - 2 * parts[groundStart].width) / (2 - 1) + parts[groundStart].width;

        for (int i = 0; i < 2; i++) {
            parts[groundStart + i].setPosition(sx, sy);
            sx += step;
        }

        // initialized is set before the FlickScroller reads sceneMotion. The scene is limited on axis 0 to
        // 0…2621440 and on axis 1 to ±2621440 before its axis 1 state is set.
        gameState.sceneMotion.initialized = gameState.roundStarted;
        scene = new FlickScroller(gameState.sceneMotion, false);
        scene.setBounds(0, 0, 2621440);
        scene.setBounds(1, -2621440, 2621440);
        scene.setTarget(1, 61440, 0);

        canvas.setLoadProgress(64);

        barVisible[1] = gameState.roundStarted && gameState.phase >= 8;
        barLevel[1] = 0;
        addHintLabel();
        canvas.setLoadProgress(72);

        // The status label shows in the top-left corner the same formatted jumpHeight as hintLabel,
        // whenever hintLabel is hidden (updateHint case 3).
        statusLabel = new MarqueeLabel(canvas.smallFont, 0, 0, 0, 0xFFFFFF, 0, 2);
        statusLabel.setPosition(3, 0);
        statusLabel.setAnchor(12);
        addFirst(statusLabel);

        if (gameState.roundStarted) {
            updateHint();
        } else {
            hintLabel.visible = false;
            statusLabel.visible = false;
        }

        // The left choice starts highlighted when the entrant's best result plus 3 equals barHeight.
        // refreshHint and endRound recompute the same expression.
        leftHighlighted = gameState.results[gameState.currentEntrant][gameState.event][0] + 3 == gameState.barHeight;
        // Runs after addHintLabel, because positionHintIcon places the icon from hintLabel's
        // geometry.
        refreshHint();
    }

    // Starts or resumes a round (all modes but 3)
    private void startRound() {
        // A fresh round enters phase 1 with time 0 and roundStarted is then set, so a later resume
        // takes the other branch. In training, with no popup, it unpauses at once; otherwise it
        // waits for a key press in handleKeyPress.
        if (!gameState.roundStarted) {
            gameState.lastUpdate = 0;
            setPhase(1, 0);
            gameState.roundStarted = true;

            if (gameState.gameType == 1 && !popupVisible) {
                resumeGame();
            }
        } else {
            // A resumed round replays the figure update with the last saved update time, so the figure
            // and parts are placed from the restored motion.
            handleFigureState(gameState.lastUpdate);
        }

        canvas.setSoftKeys(-1, 113);
    }

    // Starts or resumes a round (mode 3)
    private void startHighJumpRound() {
        // The game is unpaused before the phase is entered because enterHighJumpState case 1 calls
        // pauseGame in a competition. That call only takes effect once paused is false and phase is no
        // longer 0, so the round starts paused with the info panel shown.
        if (!gameState.roundStarted) {
            gameState.lastUpdate = 0;
            resumeGame();
            gameState.roundStarted = true;

            // Training always opens in phase 0 for jump height adjustment. In a competition, phase 0 with its
            // choice panel appears only when the entrant has no failed attempts and barHeight is below 245;
            // otherwise play starts at phase 1.
            if (gameState.gameType == 1) {
                setPhase(0, 0);
            } else if (gameState.attempts[gameState.currentEntrant] == 0 && gameState.barHeight < 245) {
                setPhase(0, 0);
            } else {
                setPhase(1, 0);
            }
        } else {
            handleFigureState(gameState.lastUpdate);

            // Resuming into phase 0 unpauses at once, because that menu must accept keys.
            if (gameState.phase == 0) {
                resumeGame();
                canvas.setSoftKeys(112, 113);
            }
        }
    }

    // ========== Hint icon (training) or choice panel (a competition) ==========
    private void refreshHint() throws IOException {
        // In training the icon is created once and later calls return early. It is visible only in
        // phase 0, and setPhase shows it again whenever phase 0 is re-entered.
        if (gameState.gameType == 1) {
            if (hintIcon != null) {
                return;
            }

            hintIcon = new FrameSprite(GameCanvas.loadImage(125, 10));
            addLast(hintIcon);
            hintIcon.visible = gameState.phase == 0;
            positionHintIcon();
        } else {
            // The choice panel is rebuilt from scratch on each call. The previous panel and its
            // labels are removed first, so only one stays attached.
            if (choicePanel != null) {
                removeChild(choicePanel);
                choicePanel = null;
                leftLabel = null;
                rightLabel = null;
            }

            choicePanel = new LayoutBox(canvas);
            choicePanel.fillColor = 0x458727;
            choicePanel.borderColor = 0xCFA911;
            choicePanel.gap = 0;
            choicePanel.flags = 7;
            choicePanel.layout = 1;
            choicePanel.setAnchor(10);
            choicePanel.setGap(-3);
            addFirst(choicePanel);

            String[] lines = new String[2];
            lines[0] = gameState.names[gameState.currentEntrant];
            lines[1] = GameCanvas.lookupString(59);

            for (int i = 0; i < 2; i++) {
                MarqueeLabel label = new MarqueeLabel(canvas.smallFont, 0, 0, 0, 0xFFFFFF, 0, 1);
                label.setAnchor(2);
                choicePanel.addLast(label);
                label.setText(lines[i]);
            }

            LayoutBox row = new LayoutBox(canvas);
            row.setSize(72, 0);
            row.setAnchor(2);
            choicePanel.addLast(row);

            // Recomputed here so the highlight matches the current level after endRound moves on.
            leftHighlighted = gameState.results[gameState.currentEntrant][gameState.event][0] + 3 == gameState.barHeight;

            MarqueeLabel highlighted = new MarqueeLabel(canvas.smallFont, 0, 0, 0, 0xFFFF00, 0xEE9200, 2);
            MarqueeLabel normal = new MarqueeLabel(canvas.smallFont, 0, 0, 0, 0xFFFFFF, 0, 1);

            // The two label objects are made once with the highlighted and plain styles and then
            // assigned by side. updateChoicePanel later restyles them in place when the choice changes.
            if (leftHighlighted) {
                leftLabel = highlighted;
                rightLabel = normal;
            } else {
                leftLabel = normal;
                rightLabel = highlighted;
            }

            leftLabel.setAnchor(9);
            row.addLast(leftLabel);
            leftLabel.setTextId(70);

            rightLabel.setAnchor(11);
            row.addLast(rightLabel);
            rightLabel.setTextId(71);

            row.pack();
            choicePanel.pack();
            // Shown only in phase 0 of a competition, the same condition updateChoicePanel uses.
            choicePanel.visible = gameState.phase == 0 && gameState.gameType == 2;
        }
    }

    // ========== Creates the parts for the mode ==========
    private void loadParts() throws IOException {
        // Each partImageIds entry is loaded once, and several parts share the same Image. Array
        // order is paint order, because paintGround and paintHighJump walk parts from index 0. The
        // number of parts created must not exceed partCounts for the mode: for example, mode 0
        // makes 6 ground parts plus 8 others, exactly 14.
        int index = 0;
        parts = new FrameSprite[partCounts[gameState.event]];

        Image[] images = new Image[partImageIds[gameState.event].length];
        for (int i = 0; i < partImageIds[gameState.event].length; i++) {
            images[i] = GameCanvas.loadImage(partImageIds[gameState.event][i][0], partImageIds[gameState.event][i][1]);
        }

        switch (gameState.event) {
            case 0:
            case 4: {
                int groundCount = gameState.event == 0 ? 6 : 7;

                groundStart = index;
                for (int i = 0; i < groundCount; i++) {
                    parts[index++] = new FrameSprite(images[0]);
                }

                bandIndex = index;
                // The three-argument form cuts the image into frames of the given height: 35 px
                // for the band, later 32 for the ridge, 11 for digits and 21 for grid parts.
                parts[index++] = new FrameSprite(images[1], images[1].getWidth(), 35);
                poleIndex = index;
                parts[index++] = new FrameSprite(images[2]);
                gateIndex = index;
                parts[index++] = new FrameSprite(images[3]);
                endIndex = index;
                parts[index++] = new FrameSprite(images[3]);
                // Two consecutive shadows, addressed as shadowIndex + lane in layoutRun and
                // handleRunState.
                shadowIndex = index;
                parts[index++] = new FrameSprite(images[4]);
                parts[index++] = new FrameSprite(images[4]);

                crateStart = index;
                parts[index++] = new FrameSprite(images[5]);
                parts[index++] = new FrameSprite(images[5]);

                // Set even in mode 0, where no grid parts follow.
                gridStart = index;
                if (gameState.event == 4) {
                    for (int i = 0; i < 20; i++) {
                        parts[index++] = new FrameSprite(images[6], images[6].getWidth(), 21);
                    }
                }
                break;
            }
            case 1:
                groundStart = index;
                for (int i = 0; i < 3; i++) {
                    parts[index++] = new FrameSprite(images[0]);
                }
                ridgeIndex = index;
                parts[index++] = new FrameSprite(images[1], images[1].getWidth(), 32);
                poleIndex = index;
                parts[index++] = new FrameSprite(images[2]);
                parts[index++] = new FrameSprite(images[2]);
                signIndex = index;
                parts[index++] = new FrameSprite(images[3]);
                postIndex = index;
                parts[index++] = new FrameSprite(images[4]);
                shadowIndex = index;
                parts[index++] = new FrameSprite(images[5]);
                flagIndex = index;
                parts[index++] = new FrameSprite(images[6]);
                tailIndex = index;
                // The tail reuses the sign's image.
                parts[index++] = new FrameSprite(images[3]);
                break;
            case 2:
            case 5: {
                int cellCount = gameState.event == 2 ? 8 : 11;

                pieceStart = index;
                for (int i = 0; i < cellCount; i++) {
                    parts[index++] = new FrameSprite(images[1]);
                }

                // One loop creates both digit rows. The first cellCount parts form row A and the
                // next cellCount form row B.
                tickStartA = index;
                tickStartB = index + cellCount;
                for (int i = 0; i < cellCount << 1; i++) {
                    parts[index++] = new FrameSprite(images[2], images[2].getWidth(), 11);
                }

                groundStart = index;
                parts[index++] = new FrameSprite(images[0]);
                ridgeIndex = index;
                parts[index++] = new FrameSprite(images[3], images[3].getWidth(), 32);
                poleIndex = index;
                parts[index++] = new FrameSprite(images[4]);
                parts[index++] = new FrameSprite(images[4]);
                parts[index++] = new FrameSprite(images[4]);

                trackIndex = index;
                parts[index++] = new FrameSprite(images[5]);
                tipIndex = index;
                parts[index++] = new FrameSprite(images[6]);
                lampIndex = index;
                parts[index++] = new FrameSprite(images[7]);

                bridgeIndex = index;
                parts[index++] = new FrameSprite(images[0]);
                // stripIndex is set before the branch, so it points to the strip part in both
                // modes. In mode 5 that part uses 4 px frames, and the coins come after it.
                stripIndex = index;

                if (gameState.event == 5) {
                    parts[index++] = new FrameSprite(images[8], images[8].getWidth(), 4);
                    coinStart = index;
                    for (int i = 0; i < 2; i++) {
                        parts[index++] = new FrameSprite(images[9]);
                    }
                    coinTail = index;
                    for (int i = 0; i < 3; i++) {
                        parts[index++] = new FrameSprite(images[9]);
                    }
                    break;
                }
                parts[index++] = new FrameSprite(images[8]);
                break;
            }
            case 3:
                groundStart = index;
                for (int i = 0; i < 2; i++) {
                    parts[index++] = new FrameSprite(images[0]);
                }
                pieceStart = index;
                parts[index++] = new FrameSprite(images[1]);
                parts[index++] = new FrameSprite(images[1]);
                ridgeIndex = index;
                parts[index++] = new FrameSprite(images[2], images[2].getWidth(), 32);
                poleIndex = index;
                parts[index++] = new FrameSprite(images[3]);
                shadowIndex = index;
                parts[index++] = new FrameSprite(images[4]);
                beaconIndex = index;
                parts[index++] = new FrameSprite(images[5]);
                coinIndex = index;
                parts[index++] = new FrameSprite(images[6]);
                pinIndex = index;
                parts[index++] = new FrameSprite(images[7]);
                // The shield reuses images[5], the beacon's image. It comes last, which paintHighJump
                // relies on when it splits drawing around the figure.
                shieldIndex = index;
                parts[index++] = new FrameSprite(images[5]);
                break;
            case 6:
                pieceStart = index;
                for (int i = 0; i < 12; i++) {
                    parts[index++] = new FrameSprite(images[1]);
                }
                tickStartA = index;
                tickStartB = tickStartA + 12;
                tickStartC = tickStartB + 12;
                // 27 digit parts: 12 for row A, 12 for row B and 3 for tickStartC.
                for (int i = 0; i < 27; i++) {
                    parts[index++] = new FrameSprite(images[2], images[2].getWidth(), 11);
                }
                groundStart = index;
                for (int i = 0; i < 3; i++) {
                    parts[index++] = new FrameSprite(images[0]);
                }
                ridgeIndex = index;
                parts[index++] = new FrameSprite(images[3], images[3].getWidth(), 32);
                poleIndex = index;
                parts[index++] = new FrameSprite(images[4]);
                parts[index++] = new FrameSprite(images[4]);
                parts[index++] = new FrameSprite(images[4]);
                edgeIndex = index;
                parts[index++] = new FrameSprite(images[5]);
                postIndex = index;
                parts[index++] = new FrameSprite(images[6]);
                shadowIndex = index;
                parts[index++] = new FrameSprite(images[7]);
                break;
            default:
                break;
        }
    }

    // ========== Sets up a figure ==========
    private void setupFigure(int index) throws IOException {
        // Skins are chosen only for a fresh round. A resumed round keeps the saved skin, but its
        // PetView is still rebuilt.
        AnimState figure = gameState.lanes[index];
        figure.kind = gameState.event;

        if (!gameState.roundStarted) {
            if (index != 0) {
                // In a competition, while playerCount + currentEntrant stays below 4, the opponent takes its
                // skin from countries at that sum. Otherwise it draws random skins from
                // canvas.nextRandom(11) until none matches a figure with a lower index.
                int slot = gameState.playerCount + gameState.currentEntrant;

                if (slot < 4 && gameState.gameType == 2) {
                    gameState.lanes[index].country = gameState.countries[slot];
                } else {
                    // Pick a random skin that differs from the earlier figures'
                    boolean found;
                    do {
                        found = false;
                        gameState.lanes[index].country = canvas.nextRandom(11);

                        for (int i = 0; i < index; i++) {
                            if (gameState.lanes[index].country == gameState.lanes[i].country) {
                                found = true;
                            }
                        }
                    } while (found);
                }
            } else if (gameState.gameType == 2) {
                figure.country = gameState.countries[gameState.currentEntrant];
            } else {
                figure.country = 0;
            }

            figure.initialized = false;
        }

        // A new PetView is built on every call, so endRound can call this again to change a figure's
        // look between levels.
        figures[index] = null;
        figures[index] = new PetView(canvas, figure);

        // Only a fresh opponent gets a level, read from bonusTable by its skin and the mode.
        if (index != 0 && !gameState.roundStarted) {
            figures[index].setLevel(GameCanvas.bonusTable[gameState.lanes[index].country][gameState.event]);
        }
    }

    // ========== Loads the road band images and sets the band's position ==========
    private void setRoadCap(int x, int y) throws IOException {
        GameCanvas.loadImage(117, 0);
        leftCap = GameCanvas.loadImage(118, 4);
        rightCap = GameCanvas.loadImage(118, 6);
        midTile = GameCanvas.loadImage(118, 5);

        // capY puts the bottom of the road band at the given y.
        capX = x;
        capY = y - midTile.getHeight();
    }

    // ========== Loads the backdrop layers ==========
    private void loadBackdrop() throws IOException {
        // The strips stack upward: ground at the bottom, roadEdge directly above it (its top is
        // roadEdgeY), the hill ending at roadEdgeY, and the sky ending 25 px above the ground strip.
        Image img = GameCanvas.loadImage(117, 0);
        groundY = height - img.getHeight();
        ground = img;

        // Modes 0 and 4 put the dunes 12 px above the bottom. Mode 3 puts its horizon strip 38 px
        // above the bottom, with the rail strip beneath it.
        if (gameState.event == 0 || gameState.event == 4) {
            dune = GameCanvas.loadImage(117, 2);
            horizonY = height - dune.getHeight() - 12;
        } else if (gameState.event == 3) {
            horizon = GameCanvas.loadImage(125, 9);
            rail = GameCanvas.loadImage(119, 3);
            horizonY = height - 38;
        }

        img = GameCanvas.loadImage(117, 1);
        roadEdgeY = groundY - img.getHeight();
        roadEdge = img;

        // The clouds and the blue fill above them are only used when roadEdge leaves room above
        // it. Otherwise cloudStrip stays null, and update and paintBackdrop skip cloud work.
        if (roadEdgeY > 0) {
            cloudStrip = GameCanvas.loadImage(117, 10);
            cloudY = roadEdgeY - cloudStrip.getHeight();
        }

        sky = GameCanvas.loadImage(117, 8);
        skyY = groundY - sky.getHeight() - 25;

        hill = GameCanvas.loadImage(117, 9);
        hillY = roadEdgeY - hill.getHeight();
    }

    private void loadSkyStrip() throws IOException {
        tileImage = GameCanvas.loadImage(119, 0);
    }

    // ========== Loads the stepped band images ==========
    private void loadBandImages() throws IOException {
        lowerBand = GameCanvas.loadImage(119, 4);
        rail = GameCanvas.loadImage(119, 3);
        // Each band one row higher is shifted left by one pixel less than a band's width, so
        // neighbouring bands overlap by 1 px.
        lowerBandStep = lowerBand.getWidth() - 1;
    }

    // ========== Info panel ==========
    private void buildInfoPanel() {
        // Up to three lines. In a fresh competition round: the entrant's name, plus an attempt line (string 60
        // + attempts) for every mode except 0 and 4. In training or a started round: string 1.
        // String 2 is always last. Null entries are skipped, so the panel shrinks to fit.
        String[] lines = new String[3];

        if (!gameState.roundStarted) {
            if (gameState.gameType == 1) {
                lines[0] = GameCanvas.lookupString(1);
            } else {
                lines[0] = gameState.names[gameState.currentEntrant];

                if (gameState.event != 0 && gameState.event != 4) {
                    lines[1] = GameCanvas.lookupString(60 + gameState.attempts[gameState.currentEntrant]);
                }
            }
        } else {
            lines[0] = GameCanvas.lookupString(1);
        }

        lines[2] = GameCanvas.lookupString(2);

        // Rebuilt on every call, for example after endRound changes level, so the old panel is
        // removed first.
        if (infoPanel != null) {
            removeChild(infoPanel);
            infoPanel = null;
        }

        infoPanel = new LayoutBox(canvas);
        infoPanel.fillColor = 0x458727;
        infoPanel.borderColor = 0xCFA911;
        infoPanel.gap = 0;
        infoPanel.flags = 7;
        infoPanel.layout = 1;
        infoPanel.setGap(-3);
        addFirst(infoPanel);

        for (int i = 0; i < 3; i++) {
            if (lines[i] != null) {
                MarqueeLabel label = new MarqueeLabel(canvas.smallFont, 0, 0, 0, 0xFFFFFF, 0, 9);
                label.setAnchor(2);
                infoPanel.addLast(label);
                label.setText(lines[i]);

                // Labels are capped 14 px narrower than the screen, leaving room for the panel's
                // inset and border.
                if (label.width > width - 14) {
                    label.setSize(width - 14, label.height);
                }
            }
        }

        infoPanel.pack();
        infoPanel.setSize(infoPanel.width + 4, infoPanel.height);
        infoPanel.setAnchor(10);
        // The panel is shown only while paused. pauseGame and resumeGame switch it on and off as the
        // game pauses and resumes.
        infoPanel.visible = paused;
    }

    // ========== Sets a bar's fill (fixed-point ratio scaled to 0..68) ==========
    private void setBarLevel(int slot, int value) {
        // Scales a fraction into 0..68 bar pixels. Adding 0xFFFF, one less than 65536, rounds
        // partial steps up and leaves exact steps alone: a ratio of 32768 gives 32768 × 68 = 34 ×
        // 65536, which stays 34. Negative ratios clamp to 0, and ratios past 65536 clamp to 68.
        value = value * 68 + 0xFFFF;
        value = FixedMath.integerPart(value);

        if (value <= 0) {
            value = 0;
        } else if (value >= 68) {
            value = 68;
        }

        barLevel[slot] = value;
    }

    // ========== Angle readout panel (degrees) ==========
    private void buildAnglePanel() throws IOException {
        anglePanel = new LayoutBox(canvas);
        anglePanel.layout = 2;
        angleShown = 0;

        // The digit strip is cut into 15 px frames. Frames 0 to 9 are digits; frames 10, 11 and 12
        // serve as the separator and unit symbols in the two panels.
        int imgHeight = 15;
        Image img = GameCanvas.loadImage(116, 6);

        angleDigits = new FrameSprite[2];
        angleDigits[0] = new FrameSprite(img, img.getWidth(), imgHeight);
        angleDigits[1] = new FrameSprite(img, img.getWidth(), imgHeight);

        FrameSprite unit = new FrameSprite(img, img.getWidth(), imgHeight);
        unit.setFrame(12);

        FrameSprite icon = new FrameSprite(GameCanvas.loadImage(116, 0));
        // The expression parses as (15 - icon.height) >> 1, which centres the icon vertically
        // against the 15 px digits.
        icon.setPosition(0, imgHeight - icon.height >> 1);
        anglePanel.addLast(icon);

        // The tens digit is added before the ones digit so the number reads left to right.
        anglePanel.addLast(angleDigits[1]);
        anglePanel.addLast(angleDigits[0]);
        anglePanel.addLast(unit);

        anglePanel.pack();
        // Parses as (width - panel width) >> 1, which centres the panel horizontally 2 px below
        // the top.
        anglePanel.setPosition(width - anglePanel.width >> 1, 2);
    }

    // ========== Shows the angle readout value ==========
    private void showAngleValue(int value) {
        if (angleShown == value) {
            return;
        }

        angleShown = value;
        // Designed for 0 to 99. For example, 70 shows tens frame 7 and ones frame 0.
        angleDigits[0].setFrame(angleShown % 10);
        angleDigits[1].setFrame(angleShown / 10);
    }

    // ========== Score panel (run time) ==========
    private void buildScorePanel() throws IOException {
        scorePanel = new LayoutBox(canvas);
        scorePanel.layout = 2;
        scoreShown = 0;

        int imgHeight = 15;
        Image img = GameCanvas.loadImage(116, 6);

        scoreDigits = new FrameSprite[5];
        for (int i = 0; i < 5; i++) {
            scoreDigits[i] = new FrameSprite(img, img.getWidth(), imgHeight);
        }

        FrameSprite comma = new FrameSprite(img, img.getWidth(), imgHeight);
        comma.setFrame(10);

        FrameSprite unit = new FrameSprite(img, img.getWidth(), imgHeight);
        unit.setFrame(11);

        // Added from highest digit to lowest, with the separator after the thousands, so 1234
        // reads 01,234 followed by the unit frame.
        scorePanel.addLast(scoreDigits[4]);
        scorePanel.addLast(scoreDigits[3]);
        scorePanel.addLast(comma);
        scorePanel.addLast(scoreDigits[2]);
        scorePanel.addLast(scoreDigits[1]);
        scorePanel.addLast(scoreDigits[0]);
        scorePanel.addLast(unit);

        scorePanel.pack();
        scorePanel.setPosition(width - scorePanel.width >> 1, 2);
    }

    // ========== Shows the score digits ==========
    private void showScoreValue(int value) {
        // Skips work when the value is unchanged.
        if (scoreShown == value) {
            return;
        }

        scoreShown = value;
        int divisor = 1;

        // Picks each digit with divisor 1, 10, …, 10000: for 1234, digit 2 is 1234 % 1000 / 100 =
        // 2. Only the low five digits are shown.
        for (int i = 0; i < 5; i++) {
            scoreDigits[i].setFrame(scoreShown % (divisor * 10) / divisor);
            divisor *= 10;
        }
    }

    private void paintScorePanel(Graphics g) {
        if (scorePanel.visible) {
            scorePanel.paint(g);
        }
    }

    private void paintAnglePanel(Graphics g) {
        if (anglePanel.visible) {
            anglePanel.paint(g);
        }
    }

    // ========== Draws a bar (0 = horizontal, 1 = vertical) ==========
    private void paintBar(Graphics g, int index) {
        // Slot 1 is a vertical bar at the left edge, ending 18 px above the bottom. Slot 0 is a
        // horizontal bar, centred 1 px above the bottom. drawRect covers w + 1 by h + 1 pixels, so
        // after the 1 px inset the fill area is 68 px long, matching the 0..68 range of
        // barLevel.
        if (barVisible[index]) {
            int w, h, x, y;

            if (index == 1) {
                x = 1;
                y = (height - 70) - 18;
                w = 6;
                h = 69;
            } else {
                x = (width - 70) >> 1;
                y = (height - 7) - 1;
                w = 69;
                h = 6;
            }

            g.setColor(0xDBD404);
            g.drawRect(x, y, w, h);

            // The vertical bar fills from the bottom up: the upper 68 - level pixels are grey and
            // the lower level pixels red. At level 17 that is 51 grey over 17 red.
            if (index == 1) {
                x++;
                y++;
                w--;
                h = 68 - barLevel[index];

                if (h > 0) {
                    g.setColor(0x565656);
                    g.fillRect(x, y, w, h);
                }

                y += h;
                h = barLevel[index];

                if (h > 0) {
                    g.setColor(0xF50000);
                    g.fillRect(x, y, w, h);
                }
            } else {
                // The horizontal bar fills from the left: level pixels of red, then grey for the
                // rest of the 68.
                x++;
                y++;
                h--;

                w = barLevel[index];

                if (w > 0) {
                    g.setColor(0xF50000);
                    g.fillRect(x, y, w, h);
                }

                x += w;
                w = 68 - barLevel[index];

                if (w > 0) {
                    g.setColor(0x565656);
                    g.fillRect(x, y, w, h);
                }
            }
        }
    }

    private void addHintLabel() {
        // Created fresh by every layout. Its width of width - 4 is what positionHintIcon uses to
        // find where the centred text ends.
        hintLabel = new MarqueeLabel(canvas.largeFont, 0, 0, width - 4, 0xEE9D00, 0, 10);
        hintLabel.setAnchor(2);
        addFirst(hintLabel);
    }

    // ========== Updates the choice panel's highlight ==========
    private void updateChoicePanel() {
        // Restyles the labels refreshHint built without rebuilding them. Does nothing outside mode
        // 3, where no panel exists.
        if (choicePanel == null) {
            return;
        }

        boolean showPanel = gameState.phase == 0 && gameState.gameType == 2;
        choicePanel.visible = showPanel;

        if (showPanel) {
            if (leftHighlighted) {
                leftLabel.color = 0xFFFF00;
                leftLabel.outlineColor = 0xEE9200;
                leftLabel.style = 2;
                rightLabel.color = 0xFFFFFF;
                rightLabel.outlineColor = 0;
                rightLabel.style = 1;
            } else {
                rightLabel.color = 0xFFFF00;
                rightLabel.outlineColor = 0xEE9200;
                rightLabel.style = 2;
                leftLabel.color = 0xFFFFFF;
                leftLabel.outlineColor = 0;
                leftLabel.style = 1;
            }
        }
    }

    // ========== Updates the hint label ==========
    private void updateHint() {
        switch (gameState.event) {
            case 0:
            case 4: {
                // Modes 0 and 4 show text 66 (67 in phase 2, red 69 in phase 3, green 68 in phase
                // 4) until phase 5, then switch to the score digits. While paused in phase 1 the
                // text stays hidden; pauseGame and resumeGame toggle it in the same way.
                boolean showHint = gameState.phase < 5;
                hintLabel.visible = showHint && (!paused || gameState.phase > 1);
                scorePanel.visible = !showHint;

                if (showHint) {
                    int textId = 66;
                    int color = 0xEE9D00;

                    switch (gameState.phase) {
                        case 2:
                            textId = 67;
                            break;
                        case 3:
                            color = 0xFF1E00;
                            textId = 69;
                            break;
                        case 4:
                            color = 0x30E200;
                            textId = 68;
                            break;
                        default:
                            break;
                    }

                    hintLabel.color = color;
                    hintLabel.setTextIdQuietly(textId);
                }
                break;
            }
            case 1:
            case 2:
            case 5:
            case 6: {
                // Modes 1, 2, 5 and 6 show a result in phase 6 or from phase 13 on. An overstep
                // (foul) shows red text 69; otherwise the distance past finishDistance is
                // shown, floored at 0. For example, in mode 1, landingPos 2686976 gives 65536 to
                // format.
                boolean showLabel = gameState.phase == 6 || gameState.phase >= 13;
                hintLabel.visible = showLabel;

                if (showLabel) {
                    if (gameState.foul) {
                        hintLabel.color = 0xFF1E00;
                        hintLabel.setTextIdQuietly(69);
                        break;
                    }

                    hintLabel.color = 0xEE9D00;
                    int diff = gameState.landingPos - finishDistance;

                    if (diff < 0) {
                        diff = 0;
                    }

                    hintLabel.setTextQuietly(GameCanvas.formatValue(gameState.event, diff));
                }
                break;
            }
            case 3: {
                // Mode 3 shows jumpHeight in hintLabel during phase 0 and in statusLabel at all
                // other times. Both always get the same text.
                boolean showTimer = gameState.phase == 0;
                hintLabel.visible = showTimer;
                statusLabel.visible = !showTimer;

                String text = GameCanvas.formatValue(gameState.event, gameState.jumpHeight);
                hintLabel.setTextQuietly(text);
                statusLabel.setText(text);
                break;
            }
            default:
                break;
        }
    }

    // ========== Main loop (update) ==========
    public void update() throws IOException {
        // Both checks come before any timing, so nothing advances while loading. needsRepaint is
        // set first, so the screen still repaints while paused.
        if (canvas.loadProgress < 100) {
            return;
        }

        canvas.needsRepaint = true;

        if (paused) {
            return;
        }

        int ticks = elapsedTicks();

        // Clouds only drift while unpaused, because the paused return above skips this step.
        if (cloudStrip != null) {
            cloudOffset = ticks >> 9;
        }

        switch (gameState.event) {
            case 0:
            case 4:
                tickRun(ticks);
                break;
            case 1:
                tickLongJump(ticks);
                break;
            case 2:
            case 5:
                tickThrow(ticks);
                break;
            case 3:
                tickHighJump(ticks);
                break;
            case 6:
                tickJavelin(ticks);
                break;
            default:
                break;
        }
    }

    private void tickRun(int now) throws IOException {
        // dt is the time since the current phase began, because setPhase stores its time in phaseStart.
        int dt = now - gameState.phaseStart;

        switch (gameState.phase) {
            // Phases 1 and 2 each last signalDelay ms, 3000 plus nextRandom(501) minus 250, before
            // moving on to the next signal.
            case 1:
                if (dt > gameState.signalDelay) {
                    setPhase(2, now);
                }
                break;
            case 2:
                if (dt > gameState.signalDelay) {
                    setPhase(4, now);
                }
                break;
            // Phase 3 is entered when a lane key is pressed in phase 2. After 3 s a second such
            // event in a competition records 0 and ends the round. The first only sets foul and
            // restarts from phase 1. Before 3 s have passed, control falls through so the figures
            // keep moving.
            case 3:
                if (dt > 3000) {
                    if (gameState.foul && gameState.gameType == 2) {
                        canvas.recordScore(gameState.currentEntrant, gameState.event, 0);
                        endRound(now);
                        return;
                    }
                    gameState.foul = true;
                    setPhase(1, now);
                    break;
                }
                // Under 3 s, keep updating the figures
            case 4:
            case 5:
            case 14:
            case 16:
                handleFigureState(now);
                break;
            default:
                break;
        }

        // Recomputed because a setPhase call above may have reset phaseStart.
        dt = now - gameState.phaseStart;

        // Phase 16 closes the round on its own after 3 s; a confirm key in routeKeySprint or
        // routeKeyHurdles can close it sooner.
        if (gameState.phase == 16 && dt > 3000) {
            endRound(now);
        }
    }

    private void tickLongJump(int now) throws IOException {
        switch (gameState.phase) {
            case 5:
            case 6:
            case 11:
            case 15:
                handleFigureState(now);
                break;
            default:
                break;
        }

        int dt = now - gameState.phaseStart;

        // Phase 6 (overstep) and phase 15 (landing) both end the round after 3 s unless confirmed
        // sooner.
        if ((gameState.phase == 15 || gameState.phase == 6) && dt > 3000) {
            endRound(now);
        }
    }

    private void tickJavelin(int now) throws IOException {
        switch (gameState.phase) {
            case 5:
            case 7:
            case 12:
            case 15:
                handleFigureState(now);
                break;
            default:
                break;
        }

        int dt = now - gameState.phaseStart;

        if (gameState.phase == 15 && dt > 3000) {
            endRound(now);
        }
    }

    private void tickThrow(int now) throws IOException {
        switch (gameState.phase) {
            case 9:
            case 10:
            case 12:
            case 13:
            case 15:
                handleFigureState(now);
                break;
            default:
                break;
        }

        int dt = now - gameState.phaseStart;

        if (gameState.phase == 15 && dt > 3000) {
            endRound(now);
        }
    }

    private void tickHighJump(int now) throws IOException {
        switch (gameState.phase) {
            case 5:
            case 8:
            case 11:
            case 15:
                handleFigureState(now);
                break;
            default:
                break;
        }

        int dt = now - gameState.phaseStart;

        // In a competition the score is recorded first: 0 after a hit, otherwise jumpHeight.
        // routeKeyHighJump records in the same way when phase 15 is confirmed by key.
        if (gameState.phase == 15 && dt > 3000) {
            if (gameState.gameType == 2) {
                canvas.recordScore(gameState.currentEntrant, gameState.event, gameState.foul ? 0 : gameState.jumpHeight);
            }
            endRound(now);
        }
    }

    // ========== Key pressed ==========
    public void handleKeyPress(int key, int action) throws IOException {
        if (canvas.loadProgress < 100) {
            return;
        }

        // Checked before the popup and pause state, so this action always opens menu 12.
        if (action == 4194304) {
            canvas.menuIndex = -1;
            canvas.showMenu(12);
        } else if (popupVisible) {
            if (popup != null) {
                popupVisible = false;
                popup.visible = false;
            }
        } else if (paused) {
            resumeGame();
        } else {
            int ticks = elapsedTicks();

            // A bare action code between 4096 and 8192 with key 0 is treated as the key, so those
            // codes can match keyA or keyB.
            if (key == 0 && action >= 4096 && action <= 8192) {
                key = action;
            }

            switch (gameState.event) {
                case 0:
                    routeKeySprint(ticks, key, action);
                    break;
                case 1:
                    // In mode 1 a keyB press also clears buffered keys before being handled, so
                    // presses queued during the run-up are dropped.
                    if (key == gameState.keyB) {
                        canvas.clearKeys();
                    }
                    routeKeyLongJump(ticks, key, action);
                    break;
                case 2:
                    routeKeyShotPut(ticks, key, action);
                    break;
                case 3:
                    routeKeyHighJump(ticks, key, action);
                    break;
                case 4:
                    routeKeyHurdles(ticks, key, action);
                    break;
                case 5:
                    routeKeyDiscus(ticks, key, action);
                    break;
                case 6:
                    routeKeyJavelin(ticks, key, action);
                    break;
                default:
                    break;
            }
        }
    }

    private void routeKeySprint(int now, int key, int action) throws IOException {
        // In mode 0 the two keys choose lane 1 or lane 2; handleLaneKey decides what the phase
        // allows.
        if (key == gameState.keyA) {
            handleLaneKey(now, 1);
        } else if (key == gameState.keyB) {
            handleLaneKey(now, 2);
        } else {
            switch (action) {
                case 0x10000:
                case 0x200000:
                    if (gameState.phase == 16) {
                        endRound(now);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private void routeKeyHurdles(int now, int key, int action) throws IOException {
        if (key == gameState.keyA) {
            // Mode 4 uses keyA for lane 0, and keyB for a boost that only works in phase 5.
            handleLaneKey(now, 0);
        } else if (key == gameState.keyB) {
            if (gameState.phase == 5) {
                figures[0].startSpecial(now);
            }
        } else {
            switch (action) {
                case 0x10000:
                case 0x200000:
                    if (gameState.phase == 16) {
                        endRound(now);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private void routeKeyLongJump(int now, int key, int action) throws IOException {
        int pos = figures[0].motion.getPos(0);

        // Each press before phase 6 and before the 2719744 limit pushes the figure and records the
        // time in lastPush. The first press also moves phase 1 to 5.
        if (key == gameState.keyA) {
            if (gameState.phase < 6 && pos < 2719744) {
                if (gameState.phase == 1) {
                    setPhase(5, now);
                }

                figures[0].setTargetSpeed(now, 0);
                gameState.lastPush = now;
            }
        } else if (key == gameState.keyB) {
            // The take-off window runs from 2228224 to 2719744, that is 544 × 4096 to 664 × 4096
            // next to the 640 × 4096 finish. ratio shrinks with the time since the last push: 125
            // ms later gives 375 / 500, stored as 49152. 500 ms or more gives 0.
            if (pos >= 2228224 && pos < 2719744 && gameState.phase == 5) {
                // The sooner after the last push, the stronger the take-off
                int ratio = FixedMath.div(FixedMath.fromInt(500 - (now - gameState.lastPush)), FixedMath.fromInt(500));

                if (ratio <= 0) {
                    ratio = 0;
                } else if (ratio >= 65536) {
                    ratio = 65536;
                }

                setPhase(11, now);
                // Stores the take-off position. Taking off past finishDistance counts as an
                // overstep. markerX keeps the take-off x for the mark paintLongJump draws.
                gameState.takeOffPos = figures[0].motion.getPos(0);
                figures[0].startSequence(now, ratio);

                if (gameState.takeOffPos > finishDistance) {
                    gameState.foul = true;
                }

                markerX = figures[0].posX;

                if (gameState.timer == -1) {
                    gameState.timer = now;
                }

                // Repositions the figure and shadow at once instead of waiting for the next update.
                scrollX = FixedMath.integerPart(figures[0].motion.getPos(0) * 16);
                figures[0].setPosition(figureBaseX + scrollX, figureBaseY - FixedMath.integerPart(figures[0].motion.getPos(1) * 16));
                parts[shadowIndex].setPosition(figures[0].posX - parts[shadowIndex].width, parts[shadowIndex].posY);
            }
        } else {
            switch (action) {
                case 0x10000:
                case 0x200000:
                    if (gameState.phase == 15 || gameState.phase == 6) {
                        endRound(now);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private void routeKeyJavelin(int now, int key, int action) throws IOException {
        int pos = figures[0].motion.getPos(0);

        if (key == gameState.keyA) {
            // Before phase 7 and below 2097152 (512 × 4096), each press raises scene axis 0 by a
            // share of its remaining gap to the maximum. The first press also starts the run in
            // phase 5.
            if (gameState.phase < 7 && pos < 2097152) {
                if (gameState.phase == 1) {
                    setPhase(5, now);
                    figures[0].setTargetSpeed(now, 0);
                }

                scene.nudge(0, FixedMath.mul(scene.getMaxBound(0) - scene.getVelocity(0), 6554));
            }
        } else if (key == gameState.keyB) {
            // The hold can only start between 1638400 and 2097152 (400 × 4096 to 512 × 4096).
            // gameState.keyHeld marks the key as held. throwStart
            // records when the hold began, for the angle.
            if (pos >= 1638400 && pos < 2097152 && gameState.phase == 5 && !gameState.keyHeld) {
                gameState.keyHeld = true;
                gameState.throwStart = now;
                startDrop(now);
            }
        } else {
            switch (action) {
                case 0x10000:
                case 0x200000:
                    if (gameState.phase == 15) {
                        endRound(now);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private void routeKeyShotPut(int now, int key, int action) throws IOException {
        if (key == gameState.keyA) {
            // Before phase 10, each press raises axis 0 by a share of its remaining gap. The first
            // press also launches the figure and starts phase 9 with its time in throwStart.
            if (gameState.phase < 10) {
                if (gameState.phase == 1) {
                    figures[0].startSpin(now);
                    setPhase(9, now);
                    gameState.throwStart = now;
                }

                scene.nudge(0, FixedMath.mul(scene.getMaxBound(0) - scene.getVelocity(0), 10923));
            } else if (gameState.phase == 12 && now - gameState.phaseStart < 500) {
                figures[0].addProgress(3277);
            }
        } else if (key == gameState.keyB) {
            // In phase 10 the second key raises axis 1 in the same way, filling the vertical bar.
            if (gameState.phase == 10) {
                scene.nudge(1, FixedMath.mul(scene.getMaxBound(1) - scene.getVelocity(1), 10923));
            } else if (gameState.phase == 12 && now - gameState.phaseStart < 500) {
                figures[0].addProgress(3277);
            }
        } else {
            switch (action) {
                case 0x10000:
                case 0x200000:
                    if (gameState.phase == 15) {
                        endRound(now);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private void routeKeyDiscus(int now, int key, int action) throws IOException {
        if (key == gameState.keyA) {
            // Mode 5 reverses mode 2's roles: keyA raises axis 0 in phase 10, and keyB
            // starts the angle hold from phase 1.
            if (gameState.phase == 10) {
                scene.nudge(0, FixedMath.mul(scene.getMaxBound(0) - scene.getVelocity(0), 10923));
            } else if (gameState.phase == 12 && now - gameState.phaseStart < 500) {
                figures[0].addProgress(3277);
            }
        } else if (key == gameState.keyB) {
            if (gameState.phase == 1) {
                // Marks the key as held and notes when, so handleThrowState and handleReleaseDiscus
                // can compute the angle.
                gameState.keyHeld = true;
                gameState.throwStart = now;
                figures[0].startDrop(now);
                setPhase(9, now);
            }
        } else {
            switch (action) {
                case 0x10000:
                case 0x200000:
                    if (gameState.phase == 15) {
                        endRound(now);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private void routeKeyHighJump(int now, int key, int action) throws IOException {
        if (key == gameState.keyA) {
            if (gameState.phase == 1) {
                figures[0].setTargetSpeed(now, 0);
                setPhase(5, now);
            } else if (gameState.phase == 8) {
                figures[0].applyDrag(now);
            }
        } else if (key == gameState.keyB) {
            // Take-off needs position 884736 or more in phase 5. The argument shrinks as the figure
            // nears 1264845: at 884736 it is 380109 × 1000 / 1600 = 237568.
            if (figures[0].motion.getPos(0) >= 884736 && gameState.phase == 5) {
                figures[0].startDive(now, (1264845 - figures[0].motion.getPos(0)) * 1000 / 1600);
                setPhase(8, now);
            }
        } else {
            switch (action) {
                case 4096:
                case 8192:
                    if (gameState.phase == 0 && gameState.gameType == 2) {
                        // Left and right only switch the choice while the phase 0 panel is shown
                        // in a competition.
                        leftHighlighted = action == 4096;
                        updateChoicePanel();
                    }
                    break;
                case 16384:
                    if (gameState.phase == 0 && gameState.gameType == 1) {
                        // Up and down move jumpHeight in steps of 3 between 182 and 272. Starting from
                        // 182, thirty steps land exactly on 272.
                        if (gameState.jumpHeight < 272) {
                            gameState.jumpHeight += 3;
                        }

                        refreshJumpHeight();
                    }
                    break;
                case 32768:
                    if (gameState.phase == 0 && gameState.gameType == 1) {
                        if (gameState.jumpHeight > 182) {
                            gameState.jumpHeight -= 3;
                        }

                        refreshJumpHeight();
                    }
                    break;
                case 0x10000:
                case 0x200000:
                    // In phase 0, confirming with the left choice (or in training) starts play. The
                    // right choice records -1 and ends the round unplayed.
                    if (gameState.phase == 0) {
                        if (leftHighlighted || gameState.gameType == 1) {
                            setPhase(1, now);
                        } else {
                            canvas.recordScore(gameState.currentEntrant, gameState.event, -1);
                            endRound(now);
                        }
                    } else if (gameState.phase == 15) {
                        if (gameState.gameType == 2) {
                            canvas.recordScore(gameState.currentEntrant, gameState.event, gameState.foul ? 0 : gameState.jumpHeight);
                        }

                        endRound(now);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private void refreshJumpHeight() {
        // Moves the scene target and the pin to match the new jumpHeight. A jumpHeight of 200 raises the pin
        // 32 px, and the scene's y becomes FixedMath.fromInt(200) / 100.
        scene.setPosition(finishDistance, FixedMath.fromInt(gameState.jumpHeight) / 100);
        parts[pinIndex].setPosition(figureBaseX + trackLength - 1, figureBaseY - 1 - gameState.jumpHeight * 16 / 100);
        updateHint();
    }

    // ========== Key released ==========
    public void handleKeyRelease(int key, int action) {
        // Only modes 5 and 6 react to a release, which is when a held angle gets fixed.
        if (canvas.loadProgress < 100) {
            return;
        }

        if (paused) {
            return;
        }

        int ticks = elapsedTicks();

        if (key == 0 && action >= 4096 && action <= 8192) {
            key = action;
        }

        switch (gameState.event) {
            case 5:
                handleReleaseDiscus(ticks, key, action);
                break;
            case 6:
                handleReleaseJavelin(ticks, key, action);
                break;
            default:
                break;
        }
    }

    // On release, the hold time sets the angle
    private void handleReleaseJavelin(int now, int key, int action) {
        // The angle grows from 22877 by 57191 per 1600 ms of holding, capped at 80068, the value
        // reached at exactly 1600 ms. With the degree conversion used for the readout, that is 20°
        // rising to 70°: an 800 ms hold gives 51472, shown as 45.
        if (key == gameState.keyB && gameState.keyHeld && gameState.phase == 7) {
            gameState.keyHeld = false;
            gameState.angle = 22877 + 57191 * (now - gameState.throwStart) / 1600;

            if (gameState.angle > 80068) {
                gameState.angle = 80068;
            }
        }
    }

    private void handleReleaseDiscus(int now, int key, int action) {
        // Same as mode 6, but from 11439 (10°) capped at 68630 (60°), again reached after 1600 ms.
        // handleThrowState updates the value while the key is held, and the release freezes it.
        if (key == gameState.keyB && gameState.keyHeld && gameState.phase == 9) {
            gameState.keyHeld = false;
            gameState.angle = 11439 + 57191 * (now - gameState.throwStart) / 1600;

            if (gameState.angle > 68630) {
                gameState.angle = 68630;
            }
        }
    }

    private void handleLaneKey(int now, int lane) {
        // A press in phase 2 leads to phase 3 and one in phase 4 to phase 5. In phase 5 the press
        // just pushes. The phase changes before setTargetSpeed, so the push happens under the new phase.
        switch (gameState.phase) {
            case 2:
            case 4:
            case 5:
                if (gameState.phase == 2) {
                    setPhase(3, now);
                } else if (gameState.phase == 4) {
                    setPhase(5, now);
                }

                figures[0].setTargetSpeed(now, lane);
                break;
            default:
                break;
        }
    }

    // ========== Pause / resume ==========
    public void pauseGame() {
        // Phase 0 is never paused, so the mode 3 menu stays usable.
        if (!paused && gameState.phase != 0) {
            paused = true;

            if (infoPanel != null) {
                infoPanel.visible = true;
            }

            if ((gameState.event == 0 || gameState.event == 4) && hintLabel != null && gameState.phase == 1) {
                hintLabel.visible = false;
            }
        }
    }

    public void resumeGame() {
        if (paused) {
            // Rebases the clock so elapsedTicks continues from the saved elapsed time. If 5000 ms
            // had passed and timeMillis is now 90000, clockBase becomes 85000, and the next
            // reading starts at 5000.
            clockBase = GameCanvas.timeMillis() - gameState.elapsed;
            paused = false;

            if (infoPanel != null) {
                infoPanel.visible = false;
            }

            if ((gameState.event == 0 || gameState.event == 4) && hintLabel != null && gameState.phase == 1) {
                hintLabel.visible = true;
            }
        }
    }

    // ========== Ends a round ==========
    private void endRound(int now) throws IOException {
        // roundStarted is cleared first because setupFigure only picks new skins when it is false. It is
        // set back to true once the next round is prepared.
        gameState.roundStarted = false;

        // In training the same mode restarts: phase 0 for mode 3, phase 1 for the others. It is then
        // paused until a key press.
        if (gameState.gameType == 1) {
            if (gameState.event == 3) {
                setPhase(0, now);
            } else {
                setPhase(1, now);
            }

            canvas.clearKeys();
            pauseGame();
            gameState.roundStarted = true;
            gameState.foul = false;
        } else {
            int lastRow = gameState.currentEntrant;

            // When advanceTurn returns true, nothing is prepared here. Otherwise the next level is
            // set up on this screen.
            if (!canvas.advanceTurn()) {
                gameState.foul = false;

                // Figures are rebuilt only when the level changed. The player figure is rebuilt only if
                // its skin differs; in modes 0 and 4 the opponent is always redrawn.
                if (lastRow != gameState.currentEntrant) {
                    if (gameState.countries[lastRow] != gameState.countries[gameState.currentEntrant]) {
                        setupFigure(0);
                    }

                    if (gameState.event == 0 || gameState.event == 4) {
                        setupFigure(1);
                    }
                }

                buildInfoPanel();

                if (gameState.event == 3) {
                    refreshHint();

                    if (gameState.attempts[gameState.currentEntrant] == 0 && gameState.barHeight < 245) {
                        // phase is forced to -1 because a round skipped from phase 0 arrives here
                        // still in phase 0, and setPhase would otherwise skip re-entering it.
                        gameState.phase = -1;
                        leftHighlighted = gameState.results[gameState.currentEntrant][gameState.event][0] + 3 == gameState.barHeight;
                        setPhase(0, now);
                    } else {
                        setPhase(1, now);
                    }
                } else {
                    setPhase(1, now);
                }

                gameState.roundStarted = true;
                canvas.clearKeys();
                pauseGame();
            }
        }

        // State is saved after every round end, whichever branch ran.
        canvas.saveState(false);
    }

    // ========== Elapsed play time ==========
    private int elapsedTicks() {
        // elapsed stores the play time. It only moves while unpaused, so a pause freezes
        // it and a saved game resumes from it.
        if (!paused) {
            gameState.elapsed = GameCanvas.timeMillis() - clockBase;
        }

        return gameState.elapsed;
    }

    // ========== Changes the phase ==========
    private void setPhase(int phase, int now) {
        // Re-entering the current phase does nothing, so enter actions such as sounds and scene
        // resets run only once per change.
        if (gameState.phase == phase) {
            return;
        }

        // phase is set before the enter method runs, so the enter methods switch on
        // gameState.phase.
        gameState.phase = phase;

        switch (gameState.event) {
            case 0:
            case 4:
                enterRunState(phase, now);
                break;
            case 1:
                enterLongJumpState(phase, now);
                break;
            case 2:
            case 5:
                enterThrowState(phase, now);
                break;
            case 3:
                enterHighJumpState(phase, now);
                break;
            case 6:
                enterJavelinState(phase, now);
                break;
            default:
                break;
        }

        // Runs after the enter method so the hint reflects the new phase and values it just set.
        updateHint();

        if (gameState.phase == 0 && gameState.gameType == 1) {
            positionHintIcon();
            hintIcon.visible = true;
        }

        // Set last, so every tick method measures the phase's age from this time.
        gameState.phaseStart = now;
    }

    private void enterRunState(int phase, int now) {
        switch (gameState.phase) {
            case 1:
                for (int i = 0; i < 2; i++) {
                    figures[i].restart(now);
                    figures[i].setIdle(now);

                    if (gameState.event == 0) {
                        // Mode 0 sends both figures to the finish. Mode 4 sends them to the first
                        // grid spot, 219 × 4096, and resets the ten attempts and miss slots per
                        // lane.
                        figures[i].motion.setTarget(0, finishDistance, 0);
                    } else {
                        figures[i].motion.setTarget(0, 897024, 0);
                        gameState.hurdlesLeft[i] = 10;

                        for (int j = 0; j < 10; j++) {
                            gameState.hurdleHitTimes[i][j] = -1;
                        }
                    }
                }

                parts[bandIndex].setFrame(0);
                setBarLevel(0, 0);
                showScoreValue(0);
                scrollX = 0;
                // Called once at once so the figures, shadows and bars are placed for the new run
                // before the first tick.
                handleFigureState(now);
                gameState.signalDelay = 3000 + canvas.nextRandom(501) - 250;
                break;
            case 2:
                figures[0].wake(now);
                figures[1].wake(now);
                figures[0].tick(now);
                figures[1].tick(now);
                gameState.signalDelay = 3000 + canvas.nextRandom(501) - 250;
                break;
            case 3:
                canvas.playSound(2, 0);
                break;
            case 4:
                canvas.playSound(3, 0);
                figures[0].restart(now);
                figures[1].restart(now);
                // Phase 4 stops both figures and starts the opponent's action 2 and the band's second
                // frame. handleRunState sends the player off 2 s later if no key is pressed.
                figures[1].setMode(2, now);
                parts[bandIndex].setFrame(1);
                break;
            case 16:
                if (gameState.gameType == 2) {
                    // In a competition each figure's result from getCrossTime(0) is recorded. The opponent's
                    // result goes to slot playerCount + currentEntrant while that stays below 4, the
                    // same slot setupFigure reads its skin from.
                    canvas.recordScore(gameState.currentEntrant, gameState.event, figures[0].motion.getCrossTime(0));
                    int slot = gameState.playerCount + gameState.currentEntrant;

                    if (slot < 4) {
                        canvas.recordScore(slot, gameState.event, figures[1].motion.getCrossTime(0));
                    }
                }
                break;
            default:
                break;
        }
    }

    private void enterLongJumpState(int phase, int now) {
        switch (gameState.phase) {
            case 1:
                // Restarts the run: bar, flag, ridge frame, timer and scroll go back to their
                // start values. power returns to 262144, the empty end of the bar in
                // handleLongJumpState.
                figures[0].restart(now);
                figures[0].wake(now);
                setBarLevel(0, 0);
                parts[flagIndex].visible = false;
                parts[ridgeIndex].setFrame(0);
                gameState.timer = -1;
                scrollX = 0;
                gameState.power = 262144;
                gameState.takeOffPos = 0;
                gameState.landingPos = 0;
                gameState.foul = false;
                handleFigureState(now);
                break;
            case 6:
                // Phase 6 is reached by running past 2719744. Sound 2 plays only when the run also
                // passed the finish.
                if (gameState.foul) {
                    canvas.playSound(2, 0);
                }
                break;
            case 15:
                if (gameState.foul) {
                    canvas.playSound(2, 0);
                } else {
                    canvas.playSound(5, 0);
                }

                // The flag goes where landingPos, the landing x, maps to pixels. In a competition the
                // distance past the finish is recorded, or 0 after an overstep.
                parts[flagIndex].setPosition(figureBaseX + FixedMath.integerPart(gameState.landingPos * 16), figureBaseY - parts[flagIndex].height + 1);
                parts[flagIndex].visible = true;

                if (gameState.gameType == 2) {
                    int distance = gameState.landingPos - finishDistance;

                    if (distance < 0) {
                        distance = 0;
                    }

                    canvas.recordScore(gameState.currentEntrant, gameState.event, gameState.foul ? 0 : distance);
                }
                break;
            default:
                break;
        }
    }

    private void enterJavelinState(int phase, int now) {
        switch (gameState.phase) {
            case 1:
                figures[0].restart(now);
                figures[0].wake(now);
                scene.clearCrossTimes();
                scene.setTime(0);
                scene.setVelocity(0, 0);
                // Axis 0 is limited to 655360…2293760. handleJavelinState maps the same span
                // (1638400 wide) onto the bar. angle restarts at 22877, the 20° lower end of the
                // hold.
                scene.setBounds(0, 655360, 2293760);
                scene.setBounds(1, 0, 0);
                scene.setAccel(-229376, 0);
                setBarLevel(0, 0);
                parts[ridgeIndex].setFrame(0);
                gameState.timer = -1;
                scrollX = 0;
                gameState.power = 655360;
                gameState.angle = 22877;
                gameState.takeOffPos = 0;
                gameState.landingPos = 0;
                gameState.foul = false;
                gameState.lastUpdate = now;
                handleFigureState(now);
                break;
            case 5:
                gameState.lastUpdate = now;
                break;
            case 7:
                // The readout shows 20 as the hold begins, matching the starting angle of 22877.
                showAngleValue(20);
                anglePanel.visible = true;
                break;
            case 12: {
                // Starts the flight: the scene begins at the figure's take-off point plus its frame
                // offset, scaled × 4096 from pixels. setAngle takes the held angle. The launch
                // speed is set by handleJavelinState right after this phase change.
                scene.clearCrossTimes();
                scene.setTime(0);
                scene.setVelocity(0, 0);
                scene.setAccel(0, -642253);
                scene.setBounds(0, -2621440, 2621440);
                scene.setBounds(1, -2621440, 2621440);
                scene.setTarget(1, 0, 2);

                int[] point = figures[0].getFrameOffsets();
                scene.setPosition(figures[0].getTargetPosition() + point[0] * 4096, -point[1] * 4096);
                scene.setAngle(gameState.angle);
                gameState.lastUpdate = now;
                anglePanel.visible = false;
                break;
            }
            case 15:
                if (gameState.foul) {
                    canvas.playSound(2, 0);
                } else {
                    canvas.playSound(5, 0);
                }

                // Landing freezes the scene by clearing the velocity and the acceleration and
                // collapsing both axis limits to 0.
                scene.setVelocity(0, 0);
                scene.setAccel(0, 0);
                scene.setBounds(0, 0, 0);
                scene.setBounds(1, 0, 0);

                if (gameState.gameType == 2) {
                    canvas.recordScore(gameState.currentEntrant, gameState.event, gameState.foul ? 0 : gameState.landingPos - finishDistance);
                }
                break;
            default:
                break;
        }
    }

    private void enterThrowState(int phase, int now) {
        switch (gameState.phase) {
            case 1:
                figures[0].restart(now);
                figures[0].wake(now);
                scene.clearCrossTimes();
                scene.setTime(0);
                scene.setVelocity(0, 0);

                // Mode 2 limits both axes to 131072…819200, the 688128-wide span its two bars map.
                // Mode 5 uses only axis 0, 524288…1900544 (1376256 wide), and hides its bar until
                // phase 10.
                if (gameState.event == 2) {
                    scene.setBounds(0, 131072, 819200);
                    scene.setBounds(1, 131072, 819200);
                    scene.setAccel(-163840, 0);
                    setBarLevel(1, 0);
                    barVisible[1] = false;
                    gameState.power = 131072;
                    gameState.lift = 131072;
                } else {
                    scene.setBounds(0, 524288, 1900544);
                    scene.setBounds(1, 0, 0);
                    scene.setAccel(-229376, 0);
                    barVisible[0] = false;
                    gameState.power = 524288;
                    gameState.angle = 11439;
                }

                setBarLevel(0, 0);
                parts[stripIndex].visible = false;
                parts[lampIndex].visible = false;
                parts[tipIndex].visible = false;
                parts[ridgeIndex].setFrame(0);
                gameState.timer = -1;
                scrollX = 0;
                gameState.landingPos = 0;
                gameState.foul = false;
                gameState.lastUpdate = now;
                handleFigureState(now);
                break;
            case 9:
                // Mode 5 shows 10 as the hold begins, matching the starting angle of 11439.
                if (gameState.event == 5) {
                    showAngleValue(10);
                    anglePanel.visible = true;
                }
                break;
            case 10:
                // Mode 2 moves on to filling the vertical bar. Mode 5 swaps the angle readout
                // for the horizontal bar.
                if (gameState.event == 2) {
                    barVisible[1] = true;
                    scene.setAccel(0, -163840);
                    break;
                }
                barVisible[0] = true;
                anglePanel.visible = false;
                break;
            case 12:
                // Starts the flight from the figure's position, lifted by 147456. Mode 5 also adds
                // 16384 horizontally. Both axes are then opened to ±2621440.
                scene.clearCrossTimes();
                scene.setTime(0);
                scene.setAccel(0, -642253);
                scene.setTarget(1, 0, 2);

                if (gameState.event == 2) {
                    scene.setPosition(figures[0].motion.getPos(0), figures[0].motion.getPos(1) + 147456);
                    scene.setBounds(0, -2621440, 2621440);
                    scene.setBounds(1, -2621440, 2621440);
                } else {
                    scene.setPosition(figures[0].motion.getPos(0) + 16384, figures[0].motion.getPos(1) + 147456);
                    scene.setBounds(0, -2621440, 2621440);
                    scene.setBounds(1, -2621440, 2621440);
                }

                parts[stripIndex].visible = true;
                parts[lampIndex].visible = true;
                updateThrowFlight(now);
                gameState.lastUpdate = now;
                break;
            case 13:
                if (gameState.foul) {
                    canvas.playSound(2, 0);
                } else {
                    canvas.playSound(5, 0);
                }

                // Phase 13 follows the first contact. The scene is reset before the second contact
                // ends the flight in phase 15.
                scene.clearCrossTimes();
                break;
            case 15:
                scene.setVelocity(0, 0);
                scene.setAccel(0, 0);
                scene.setBounds(0, 0, 0);
                scene.setBounds(1, 0, 0);

                if (gameState.event == 5) {
                    parts[stripIndex].setFrame(0);
                }

                if (gameState.gameType == 2) {
                    canvas.recordScore(gameState.currentEntrant, gameState.event, gameState.foul ? 0 : gameState.landingPos - finishDistance);
                }
                break;
            default:
                break;
        }
    }

    private void enterHighJumpState(int phase, int now) {
        switch (gameState.phase) {
            case 0:
                // Both menu and play entry reload jumpHeight from barHeight in a competition, so a level's
                // value replaces any earlier one.
                if (gameState.gameType == 2) {
                    gameState.jumpHeight = gameState.barHeight;
                }

                refreshHighJump(now);
                // The menu view scrolls to the far end, where the pin and jumpHeight are shown.
                scrollX = scrollMax;
                updateChoicePanel();
                canvas.setSoftKeys(112, 111);
                break;
            case 1:
                if (gameState.gameType == 2) {
                    gameState.jumpHeight = gameState.barHeight;
                }

                refreshHighJump(now);
                scrollX = 0;
                gameState.lift = 242483;
                updateChoicePanel();

                // In a competition play begins paused behind the info panel. In training the icon from the
                // menu is hidden.
                if (gameState.gameType == 2) {
                    pauseGame();
                } else {
                    hintIcon.visible = false;
                }

                canvas.setSoftKeys(-1, 111);
                break;
            case 8:
                markerX = figures[0].posX;
                barVisible[1] = true;
                break;
            case 15:
                // Phase 15 with no contact point from the figure's motion plays sound 2 and counts as
                // a hit, the same flag that hit detection in handleHighJumpState sets.
                if (figures[0].motion.getCrossTime(0) == -1) {
                    canvas.playSound(2, 0);
                    gameState.foul = true;
                }

                if (gameState.timer == -1) {
                    gameState.timer = now;
                }
                break;
            default:
                break;
        }
    }

    // Places the hint icon right of the hint text
    private void positionHintIcon() {
        if (hintIcon == null) {
            return;
        }

        // With centred text, the text ends at x + (width + textWidth) >> 1. The icon sits 2 px
        // past that, its bottom 3 px above the label's. For width 236 and textWidth 100 that is x
        // + 170.
        hintIcon.setPosition(hintLabel.posX + (hintLabel.width + hintLabel.textWidth >> 1) + 2, hintLabel.posY + hintLabel.height - hintIcon.height - 3);
    }

    /**
     * Shared setup for mode 3's menu and play phases. It puts the figure and the scene back at
     * finishDistance and moves the pin to match the current jumpHeight.
     */
    private void refreshHighJump(int now) {
        figures[0].restart(now);
        figures[0].wake(now);
        figures[0].motion.setTarget(0, finishDistance, 0);

        scene.clearCrossTimes();
        scene.setTime(0);
        scene.setVelocity(0, 0);
        scene.setAccel(0, 0);
        scene.setPosition(finishDistance, FixedMath.fromInt(gameState.jumpHeight) / 100);

        parts[pinIndex].setPosition(figureBaseX + trackLength - 1, figureBaseY - 1 - gameState.jumpHeight * 16 / 100);

        setBarLevel(1, 0);
        barVisible[1] = false;
        parts[ridgeIndex].setFrame(0);
        gameState.timer = -1;
        gameState.barKnocked = false;
        gameState.foul = false;

        handleFigureState(now);
    }

    // ========== Updates the figures by mode ==========
    private void handleFigureState(int now) {
        switch (gameState.event) {
            case 0:
            case 4:
                handleRunState(now);
                break;
            case 1:
                handleLongJumpState(now);
                break;
            case 2:
            case 5:
                handleThrowState(now);
                break;
            case 3:
                handleHighJumpState(now);
                break;
            case 6:
                handleJavelinState(now);
                break;
            default:
                break;
        }
    }

    private void handleRunState(int now) {
        // Phase 4 starts the player automatically 2 s in, if no key did.
        if (gameState.phase == 4 && now - gameState.phaseStart > 2000) {
            setPhase(5, now);
            figures[0].setTargetSpeed(now, 0);
        }

        boolean allFinished = true;

        for (int i = 0; i < 2; i++) {
            // Each figure follows the player's position scaled × 100, then advances. Its x is its own
            // motion in pixels plus the lane offset.
            figures[i].updateBehavior(now, FixedMath.integerPart(figures[0].motion.getPos(0) * 100));
            figures[i].tick(now);

            int dx = FixedMath.integerPart(figures[i].motion.getPos(0) * 16) + i * -8;
            figures[i].setPosition(figureBaseX + dx, figureBaseY + i * -12);
            parts[shadowIndex + i].setPosition(figures[i].posX - parts[shadowIndex + i].width, parts[shadowIndex + i].posY);

            if (gameState.event == 4) {
                if (gameState.hurdlesLeft[i] > 0) {
                    // When a figure reaches its current grid spot, getCrossTime gives a time. Outside
                    // the figure's window that counts as a miss and is recorded in the next slot. The
                    // figure's target then moves 146 × 4096 further, or to the finish when no
                    // attempts remain.
                    int crossTime = figures[i].motion.getCrossTime(0);

                    if (crossTime != -1) {
                        int[] point = figures[i].motion.getCrossPos(0);

                        if (!figures[i].isInWindow(crossTime)) {
                            gameState.hurdleHitTimes[i][10 - gameState.hurdlesLeft[i]] = crossTime;
                            figures[i].nudge(now);

                            if (point[1] == 0 && gameState.phase == 5) {
                                figures[i].startSpecial(now);
                            }
                        }

                        gameState.hurdlesLeft[i]--;

                        if (gameState.hurdlesLeft[i] > 0) {
                            figures[i].motion.setTarget(0, point[0] + 598016, 0);
                        } else {
                            figures[i].motion.setTarget(0, finishDistance, 0);
                        }

                        figures[i].motion.clearCrossTimes();
                    }
                }

                for (int j = 0; j < 10; j++) {
                    int idx = gridStart + i * 10 + j;

                    if (gameState.hurdleHitTimes[i][j] != -1) {
                        // Each missed grid part plays its frames over 400 ms after the recorded
                        // time. For example, 200 ms later it shows frame span / 2.
                        parts[idx].setFrame(parts[idx].frameCount * (figures[i].motion.getTime() - gameState.hurdleHitTimes[i][j]) / 400);
                    } else {
                        parts[idx].setFrame(0);
                    }
                }
            }

            // allFinished stays true only if every figure has reached finishDistance. Only then does
            // phase 16 begin.
            if (figures[i].motion.getPos(0) < finishDistance && allFinished) {
                allFinished = false;
            }

            if (i == 0) {
                scrollX = dx;

                // The player reaching the finish enters phase 14 once; the phase then stays at 14
                // or above.
                if (figures[i].motion.getPos(0) >= finishDistance && gameState.phase < 14) {
                    setPhase(14, now);
                }
            }
        }

        int min = figures[0].motion.getMinBound(0);
        int max = figures[0].motion.getMaxBound(0);

        // Equal bounds would make the division below divide by zero, so the bar is simply emptied.
        if (min == max) {
            setBarLevel(0, 0);
        } else {
            setBarLevel(0, FixedMath.div(figures[0].motion.getVelocity(0) - min, max - min));
        }

        // From phase 4 on, the digits show the time at the current contact point when there is
        // one, otherwise the motion's running time.
        if (gameState.phase >= 4) {
            int crossTime = figures[0].motion.getCrossTime(0);

            if (crossTime != -1) {
                showScoreValue(crossTime);
            } else {
                showScoreValue(figures[0].motion.getTime());
            }
        } else {
            showScoreValue(0);
        }

        if (allFinished && gameState.phase != 16) {
            setPhase(16, now);
        }

        gameState.lastUpdate = now;
    }

    private void handleLongJumpState(int now) {
        gameState.lastUpdate = now;

        figures[0].tick(now);

        scrollX = FixedMath.integerPart(figures[0].motion.getPos(0) * 16);

        figures[0].setPosition(figureBaseX + scrollX, figureBaseY - FixedMath.integerPart(figures[0].motion.getPos(1) * 16));
        parts[shadowIndex].setPosition(figures[0].posX - parts[shadowIndex].width, parts[shadowIndex].posY);

        // A landing on axis 1 during phase 11 stores the landing x minus 65536 in landingPos and ends
        // the jump in phase 15.
        if (gameState.phase == 11 && figures[0].motion.getPos(1) == 0) {
            int[] point = figures[0].motion.getCrossPos(1);
            gameState.landingPos = point[0] - 65536;
            setPhase(15, now);
        } else if (gameState.phase < 6) {
            gameState.power = figures[0].motion.getVelocity(0);

            // Passing finishDistance before take-off counts as an overstep. It starts the marker
            // timer, and passing 2719744 stops the run in phase 6.
            if (figures[0].motion.getPos(0) > finishDistance && !gameState.foul) {
                if (gameState.timer == -1) {
                    gameState.timer = now;
                }

                gameState.foul = true;
            }

            if (figures[0].motion.getPos(0) > 2719744) {
                setPhase(6, now);
            }
        }

        // power runs from 262144, so the bar maps 262144…786432 onto 0..68.
        setBarLevel(0, FixedMath.div(gameState.power - 262144, 524288));
        updateMarkerAt(now);
    }

    private void handleJavelinState(int now) {
        // dt is the time since the last update, which advances the scene. lastUpdate is then updated so
        // the next call measures from now.
        int dt = now - gameState.lastUpdate;
        gameState.lastUpdate = now;

        figures[0].tick(now);

        int offset = FixedMath.integerPart(figures[0].motion.getPos(0) * 16);
        figures[0].setPosition(figureBaseX + offset, figureBaseY);
        parts[shadowIndex].setPosition(figures[0].posX - parts[shadowIndex].width, parts[shadowIndex].posY);

        if (gameState.phase < 12) {
            scrollX = offset;

            if (gameState.phase == 7) {
                // While the key is still held the angle keeps rising with hold time. Once the figure
                // passes its target position the flight starts, with power split by cos
                // and sin of the angle.
                if (gameState.keyHeld) {
                    gameState.angle = 22877 + 57191 * (now - gameState.throwStart) / 1600;

                    if (gameState.angle > 80068) {
                        gameState.angle = 80068;
                    }
                }

                if (figures[0].motion.getPos(0) > figures[0].getTargetPosition()) {
                    setPhase(12, now);

                    scene.nudge(0, FixedMath.mul(gameState.power, FixedMath.cos(gameState.angle)));
                    scene.nudge(1, FixedMath.mul(gameState.power, FixedMath.sin(gameState.angle)));
                }

                // Show the angle in degrees (converted from radians)
                showAngleValue(FixedMath.integerPart(FixedMath.mul(3754936, gameState.angle)));
            } else if (figures[0].motion.getPos(0) > 2097152) {
                startDrop(now);
            } else {
                // Before the hold, the scene's axis 0 value is what the key presses raise, and it
                // drives the bar.
                scene.step(dt);
                gameState.power = scene.getVelocity(0);
            }
        } else if (gameState.phase == 12) {
            scene.step(dt);

            // On touchdown, the scene is moved by the contact point's offset from its base. landingPos
            // gets the landing x, and the flight ends.
            if (scene.getCrossTime(1) != -1) {
                int[] point = scene.getCrossPos(1);
                scene.setAngle(scene.getHeading(1));
                scene.setPosition(point[0] + scene.getPos(0) - scene.getLastPos(0), point[1] + scene.getPos(1) - scene.getLastPos(1));

                gameState.landingPos = point[0];
                setPhase(15, now);
                updateHint();
            }

            scrollX = FixedMath.integerPart(scene.getPos(0) * 16);
        }

        // The marker timer starts either at an overstep or 500 ms into the flight.
        if (figures[0].motion.getPos(0) > finishDistance && !gameState.foul) {
            gameState.foul = true;

            if (gameState.timer == -1) {
                gameState.timer = now;
            }
        } else if (gameState.phase == 12 && now - gameState.phaseStart > 500 && gameState.timer == -1) {
            gameState.timer = now;
        }

        setBarLevel(0, FixedMath.div(gameState.power - 655360, 1638400));
        updateMarkerAt(now);
    }

    private void handleThrowState(int now) {
        int dt = now - gameState.lastUpdate;
        gameState.lastUpdate = now;

        if (gameState.phase >= 1) {
            // The scene advances from phase 1 on, since key presses raise its values throughout.
            // From phase 12 the strip and lamp follow it.
            scene.step(dt);

            if (gameState.phase >= 12) {
                updateThrowFlight(now);
            }
        }

        figures[0].tick(now);

        int offset = FixedMath.integerPart(figures[0].motion.getPos(0) * 16);
        figures[0].setPosition(figureBaseX + offset, figureBaseY);

        // Measured from throwStart, which is set when phase 9 begins. Mode 2's phase 10 therefore ends
        // 2900 ms after launch, 1500 ms after it began.
        int elapsed = now - gameState.throwStart;

        if (gameState.phase == 9) {
            if (gameState.event == 2) {
                gameState.power = scene.getVelocity(0);

                if (elapsed >= 1400) {
                    setPhase(10, now);
                }
            } else {
                // In mode 5 the hold angle rises until release. At 1600 ms it reaches exactly the
                // cap of 68630, and phase 10 begins then regardless.
                if (gameState.keyHeld) {
                    gameState.angle = 11439 + 57191 * elapsed / 1600;

                    if (gameState.angle > 68630) {
                        gameState.angle = 68630;
                    }
                }

                if (elapsed >= 1600) {
                    setPhase(10, now);
                }

                showAngleValue(FixedMath.integerPart(FixedMath.mul(3754936, gameState.angle)));
            }
        } else if (gameState.phase == 10) {
            if (gameState.event == 2) {
                gameState.lift = scene.getVelocity(1);

                if (elapsed >= 2900) {
                    setPhase(12, now);
                }
            } else {
                gameState.power = scene.getVelocity(0);

                // Mode 5 launches 4000 ms after throwStart, with power split by cos and sin of
                // the angle.
                if (elapsed >= 4000) {
                    setPhase(12, now);
                    scene.setVelocity(0, 0);
                    scene.nudge(0, FixedMath.mul(gameState.power, FixedMath.cos(gameState.angle)));
                    scene.nudge(1, FixedMath.mul(gameState.power, FixedMath.sin(gameState.angle)));
                }
            }
        } else if (gameState.phase == 12) {
            // First contact moves the scene to the contact point and sets its velocity from the
            // velocity saved at the axis 1 crossing, scaled by 19661 and -13107. landingPos takes the x,
            // and the tip marks it.
            if (scene.getCrossTime(1) != -1) {
                int[] point = scene.getCrossPos(1);
                scene.setPosition(point[0], point[1]);
                int[] crossVelocity = gameState.sceneMotion.crossVelocity[1];
                scene.setVelocity(FixedMath.mul(19661, crossVelocity[0]), FixedMath.mul(-13107, crossVelocity[1]));

                gameState.landingPos = point[0];
                setPhase(13, now);
                updateThrowFlight(now);
                parts[tipIndex].visible = true;
                parts[tipIndex].setPosition(figureBaseX + FixedMath.integerPart(gameState.landingPos * 16), figureBaseY);
                updateHint();
            }
        } else if (gameState.phase == 13 && scene.getCrossTime(1) != -1) {
            int[] point = scene.getCrossPos(1);
            scene.setPosition(point[0], point[1]);
            setPhase(15, now);
            updateThrowFlight(now);
        }

        if (gameState.event == 2) {
            // Mode 2 fills two bars from 131072 over 688128. Mode 5 fills one from 524288 over
            // 1376256, the same spans enterThrowState limits the axes to.
            setBarLevel(0, FixedMath.div(gameState.power - 131072, 688128));
            setBarLevel(1, FixedMath.div(gameState.lift - 131072, 688128));
        } else {
            setBarLevel(0, FixedMath.div(gameState.power - 524288, 1376256));
        }

        if (figures[0].motion.getPos(0) > finishDistance && !gameState.foul) {
            gameState.foul = true;

            if (gameState.timer == -1) {
                gameState.timer = now;
            }
        } else if (gameState.phase == 12 && now - gameState.phaseStart > 500 && gameState.timer == -1) {
            gameState.timer = now;
        }

        updateMarkerAt(now);
    }

    private void handleHighJumpState(int now) {
        int dt = now - gameState.lastUpdate;
        gameState.lastUpdate = now;

        figures[0].tick(now);

        if (gameState.phase == 8) {
            // In phase 8 the vertical bar follows the figure's vertical motion; figure mode 8 moves the
            // round to phase 11.
            gameState.lift = figures[0].motion.getVelocity(1);

            if (figures[0].getMode() == 8) {
                setPhase(11, now);
            }
        }

        scrollX = FixedMath.integerPart(figures[0].motion.getPos(0) * 16);
        // The figure is drawn from its dive offsets plus its travelled distance. The shadow tracks
        // it.
        int[] offsets = figures[0].getDiveOffsets(now);
        offsets[0] += figureBaseX + scrollX;
        offsets[1] += figureBaseY;

        figures[0].setPosition(offsets[0], offsets[1]);
        parts[shadowIndex].setPosition(figures[0].posX - parts[shadowIndex].width, figures[0].posY - parts[shadowIndex].height);

        if (gameState.phase == 0) {
            scrollX = scrollMax;
        }

        int crossTime = figures[0].motion.getCrossTime(0);

        // At the contact point, a hit is a vertical value at or below the bar height derived from
        // jumpHeight, plus 6554. If not, the swing offset at that moment is added and the test
        // repeated.
        if (crossTime != -1) {
            int[] point = figures[0].motion.getCrossPos(0);
            int barHeight = FixedMath.fromInt(gameState.jumpHeight) / 100;

            if (point[1] <= barHeight + 6554) {
                gameState.foul = true;
            } else {
                int swing = figures[0].getSwingOffset(now - figures[0].motion.getTime() + crossTime);

                if (point[1] + swing <= barHeight + 6554) {
                    gameState.foul = true;
                }
            }

            // The first hit plays sound 2 once, guarded by barKnocked, and hands the figure's speed to
            // the scene. Upward vertical speed is dropped first, so the pin is knocked along
            // instead of up.
            if (gameState.foul && !gameState.barKnocked) {
                canvas.playSound(2, 0);
                gameState.barKnocked = true;

                scene.nudge(0, figures[0].motion.getVelocity(0));
                scene.nudge(1, 0 < figures[0].motion.getVelocity(1) ? 0 : figures[0].motion.getVelocity(1));
                scene.setAccel(0, -642253);
            }
        }

        if (gameState.phase >= 11) {
            offsets[1] -= FixedMath.integerPart(figures[0].motion.getPos(1) * 16);
            figures[0].setPosition(offsets[0], offsets[1]);

            // A contact in phase 11 while still rising resets the motion for another bounce.
            // Otherwise the round lands in phase 15.
            if (gameState.phase == 11 && figures[0].motion.getCrossTime(1) != -1) {
                if (figures[0].motion.getVelocity(1) > 0) {
                    figures[0].motion.clearCrossTimes();
                } else {
                    setPhase(15, now);
                }
            }

            scene.step(dt);

            // Once the scene has any speed it carries the pin: each contact moves it and restarts
            // its downward acceleration, and the pin is drawn at the scene's pixel position.
            if (scene.getVelocity(0) != 0 || scene.getVelocity(1) != 0) {
                if (scene.getCrossTime(1) != -1) {
                    int[] point = scene.getCrossPos(1);
                    scene.setPosition(point[0], point[1]);
                    scene.setVelocity(0, 0);
                    scene.setAccel(0, -642253);
                }

                parts[pinIndex].setPosition(figureBaseX + FixedMath.integerPart(scene.getPos(0) * 16), figureBaseY - 1 - FixedMath.integerPart(scene.getPos(1) * 16));
            }
        } else if (gameState.phase == 5 && figures[0].motion.getPos(0) >= 1133772) {
            figures[0].startDive(now, (1264845 - figures[0].motion.getPos(0)) * 1000 / 1600);
            setPhase(8, now);
            handleFigureState(now);
        }

        // lift runs from 242483, the value phase 1 sets, so the bar maps 242483…416154.
        setBarLevel(1, FixedMath.div(gameState.lift - 242483, 173671));
        updateMarkerAt(now);
    }

    // ========== Updates the ridge part's marker frame ==========
    private void updateMarkerAt(int now) {
        if (gameState.timer != -1) {
            // The marker frame steps every 100 ms up to 2: 150 ms gives 3 × 150 / 300 = 1. An
            // overstep adds 2 to any non-zero step, picking frames 3 and 4.
            int step = 3 * (now - gameState.timer) / 300;

            if (step > 2) {
                step = 2;
            }

            if (gameState.foul && step != 0) {
                step += 2;
            }

            parts[ridgeIndex].setFrame(step);
        }
    }

    private void startDrop(int now) {
        figures[0].startFinale(now);
        setPhase(7, now);
    }

    private void updateThrowFlight(int now) {
        // The view follows the scene only past finishDistance, converted to pixels and floored at
        // 0.
        scrollX = FixedMath.integerPart((scene.getPos(0) - finishDistance) * 16);
        scrollX = 0 < scrollX ? scrollX : 0;

        parts[stripIndex].setPosition(figureBaseX + FixedMath.integerPart(scene.getPos(0) * 16), figureBaseY - FixedMath.integerPart(scene.getPos(1) * 16));
        parts[lampIndex].setPosition(parts[stripIndex].posX, figureBaseY);

        if (gameState.event == 5 && gameState.phase >= 12 && gameState.phase <= 13) {
            // In mode 5 the strip cycles through its frames every 100 ms during phases 12 and 13.
            parts[stripIndex].setFrame(now / 100 % parts[stripIndex].frameCount);
        }
    }

    // ========== Main paint ==========
    public void paint(Graphics g) {
        // Each painter draws the scene; super.paint then draws the LayoutBox's own contents on
        // top.
        if (canvas.loadProgress < 100) {
            return;
        }

        switch (gameState.event) {
            case 0:
            case 4:
                paintRun(g);
                break;
            case 1:
                paintLongJump(g);
                break;
            case 2:
            case 5:
                paintThrow(g);
                break;
            case 3:
                paintHighJump(g);
                break;
            case 6:
                paintJavelin(g);
                break;
            default:
                break;
        }

        super.paint(g);
    }

    private void paintRun(Graphics g) {
        int scroll = scrollX;

        // Phase 3 holds the view at the start; otherwise scrolling stops at scrollMax.
        if (gameState.phase == 3) {
            scroll = 0;
        } else if (scroll > scrollMax) {
            scroll = scrollMax;
        }

        paintBackdrop(g, scroll);
        paintGround(g, scroll);
        paintFigures(g, scroll, 2);
        paintScorePanel(g);
        paintBar(g, 0);
    }

    private void paintLongJump(Graphics g) {
        int scroll = scrollX;

        // After take-off, scrolling past 664 continues on from scrollMax instead of jumping. With
        // scrollMax 500, scroll 665 gives 665 - (664 - 500) = 501.
        if (scroll > 664 && gameState.phase >= 11) {
            scroll -= 664 - scrollMax;
        } else if (scroll > scrollMax) {
            scroll = scrollMax;
        }

        paintBackdrop(g, scroll);

        // In Java, -scroll % width is 0 or negative, so the first tile starts at or left of the
        // screen edge. Tiling stops 10 px into the road band.
        int bgX = -scroll % background.getWidth();

        while (bgX < width) {
            if (scroll + bgX >= capX + 10) {
                break;
            }

            g.drawImage(background, bgX, horizonY, Graphics.TOP | Graphics.LEFT);
            bgX += background.getWidth();
        }

        paintRoadBand(g, capX - scroll, capY);
        paintGround(g, scroll);
        paintFigures(g, scroll, 1);

        if (gameState.phase >= 11) {
            g.setColor(0x5F411A);
            g.fillRect(markerX - 4 - scroll, figureBaseY - 1, 4, 2);
        }

        paintBar(g, 0);
    }

    private void paintJavelin(Graphics g) {
        int scroll = scrollX;

        // The same continuation as paintLongJump, using trackLength as the threshold. The distant
        // background stops at the edge part.
        if (scroll > trackLength && gameState.phase >= 12) {
            scroll -= trackLength - scrollMax;
        } else if (scroll > scrollMax) {
            scroll = scrollMax;
        }

        paintBackdrop(g, scroll);

        int bgX = -scroll % background.getWidth();

        while (bgX < width) {
            if (scroll + bgX >= parts[edgeIndex].posX) {
                break;
            }

            g.drawImage(background, bgX, horizonY, Graphics.TOP | Graphics.LEFT);
            bgX += background.getWidth();
        }

        paintGround(g, scroll);
        paintFigures(g, scroll, 1);

        int figureX = figures[0].posX;
        int angle;
        int px;
        int py;

        // Before the flight the pole's angle comes from the figure's step duration, or the held angle
        // when that is -1. During flight both angle and position come from the scene.
        if (gameState.phase < 12) {
            int[] offsets = figures[0].getFrameOffsets();
            int ox = offsets[0];
            int oy = offsets[1];
            angle = figures[0].getStepDuration();

            if (angle == -1) {
                angle = gameState.angle;
            }

            px = ox + (figureX - scroll);
            py = oy + figureBaseY;
        } else {
            angle = scene.getAngle();
            px = figureBaseX + FixedMath.integerPart(scene.getPos(0) * 16) - scroll;
            py = figureBaseY - FixedMath.integerPart(scene.getPos(1) * 16);
        }

        // Draw the pole at its angle, and its projection on the ground
        int dx = FixedMath.integerPart(20 * FixedMath.cos(angle));
        int dy = -FixedMath.integerPart(20 * FixedMath.sin(angle));

        g.setColor(0x3C6000);
        g.drawLine(px - dx, figureBaseY, px + dx, figureBaseY);
        g.setColor(0xE0E1BB);
        g.drawLine(px - dx, py - dy, px + dx, py + dy);

        paintAnglePanel(g);
        paintBar(g, 0);
    }

    private void paintThrow(Graphics g) {
        int scroll = scrollX;
        int tileX;

        // The tile image covers the whole screen and scrolls horizontally only.
        tileX = -scroll % tileImage.getWidth();

        while (tileX < width) {
            int y = 0;

            while (y < height) {
                g.drawImage(tileImage, tileX, y, Graphics.TOP | Graphics.LEFT);
                y += tileImage.getHeight();
            }

            tileX += tileImage.getWidth();
        }

        // Draw the stepped bands row by row, upward
        int bandRight = figureBaseX + trackLength + lowerBandOffset + lowerBandStep * (height - figureBaseY) / lowerBand.getHeight();
        int shift = -scroll;
        int y = height - lowerBand.getHeight();

        while (y > -lowerBand.getHeight() && shift + bandRight > 0) {
            int bandX = bandRight - lowerBand.getWidth();
            g.drawImage(lowerBand, bandX + shift, y, Graphics.TOP | Graphics.LEFT);

            int x = bandX - rail.getWidth();

            while (x + shift > -rail.getWidth()) {
                g.drawImage(rail, x + shift, y, Graphics.TOP | Graphics.LEFT);
                x -= rail.getWidth();
            }

            y -= lowerBand.getHeight();
            shift -= lowerBandStep;
        }

        // Two pairs of 2 px lines fan out from the ramp part's ramp point, one rising by rampDy1
        // and one falling by the same amount.
        int rampX = parts[trackIndex].getAbsoluteX() - scroll;
        int rampY = parts[trackIndex].getAbsoluteY();

        g.setColor(0xF3ECDC);
        g.drawLine(rampX, rampY - 1, rampX + rampDx1, rampY - 1 - rampDy1);
        g.drawLine(rampX, rampY - 2, rampX + rampDx1, rampY - 2 - rampDy1);
        g.drawLine(rampX, rampY, rampX + rampDx2, rampY - rampDy2);
        g.drawLine(rampX, rampY + 1, rampX + rampDx2, rampY + 1 - rampDy2);

        paintGround(g, scroll);
        paintFigures(g, scroll, 1);

        if (gameState.event == 5) {
            paintAnglePanel(g);
        }

        paintBar(g, 0);

        if (gameState.event == 2) {
            paintBar(g, 1);
        }
    }

    private void paintHighJump(Graphics g) {
        int scroll = scrollX;

        if (scroll > scrollMax) {
            scroll = scrollMax;
        }

        paintBackdrop(g, scroll);

        // Index of the part before which the figure is drawn
        int splitIndex;

        // Parses as (phase other than 15 and not past the finish) or already hit. In that case the
        // figure is drawn after every part except the last (the shield), so only the shield covers
        // it. Otherwise the figure is drawn before the pin, and the pin and shield cover it.
        if (gameState.phase != 15 && figures[0].motion.getPos(0) <= finishDistance || gameState.barKnocked) {
            splitIndex = shieldIndex;
        } else {
            splitIndex = pinIndex;
        }

        int i = 0;

        for (; i < splitIndex; i++) {
            if (parts[i] != null && parts[i].visible) {
                parts[i].paintAt(g, -scroll, 0);
            }
        }

        paintFigures(g, scroll, 1);

        for (; i < parts.length; i++) {
            if (parts[i] != null && parts[i].visible) {
                parts[i].paintAt(g, -scroll, 0);
            }
        }

        if (gameState.phase >= 8) {
            g.setColor(0x5F411A);
            g.fillRect(markerX - 4 - scroll, figureBaseY - 1, 4, 2);
        }

        paintBar(g, 1);
    }

    private void paintGround(Graphics g, int scroll) {
        // Parts are drawn in array order, so loadParts' order sets the layering. Null slots are
        // skipped.
        for (int i = 0; i < parts.length; i++) {
            if (parts[i] != null && parts[i].visible) {
                parts[i].paintAt(g, -scroll, 0);
            }
        }
    }

    private void paintFigures(Graphics g, int scroll, int count) {
        // Drawn from the last figure to the first, so the player's figure ends up on top.
        for (int i = count - 1; i >= 0; i--) {
            figures[i].paintAt(g, -scroll, 0);
        }
    }

    private void paintRoadBand(Graphics g, int x, int y) {
        g.drawImage(leftCap, x, y, Graphics.TOP | Graphics.LEFT);
        x += leftCap.getWidth();

        // The band always has ten middle tiles, so its length is set by the images, not the track.
        for (int i = 0; i < 10; i++) {
            g.drawImage(midTile, x, y, Graphics.TOP | Graphics.LEFT);
            x += midTile.getWidth();
        }

        g.drawImage(rightCap, x, y, Graphics.TOP | Graphics.LEFT);
    }

    private void paintDuneStrip(Graphics g, int scroll, int y) {
        // -scroll % width is 0 or negative in Java. For scroll 130 and a 64 px tile it is -2, so
        // tiles cover the screen from the left edge.
        int x = -scroll % dune.getWidth();

        while (x < width) {
            g.drawImage(dune, x, y, Graphics.TOP | Graphics.LEFT);
            x += dune.getWidth();
        }
    }

    private void paintRepeatingStrip(Graphics g, int scroll, int y) {
        int x;

        x = -scroll % horizon.getWidth();

        while (x < width) {
            g.drawImage(horizon, x, y, Graphics.TOP | Graphics.LEFT);
            x += horizon.getWidth();
        }

        // The rail strip is tiled directly below the horizon strip, scrolling at the same speed.
        y += horizon.getHeight();
        x = -scroll % rail.getWidth();

        while (x < width) {
            g.drawImage(rail, x, y, Graphics.TOP | Graphics.LEFT);
            x += rail.getWidth();
        }
    }

    // ========== Backdrop paint (far layers scroll at a quarter speed) ==========
    private void paintBackdrop(Graphics g, int scroll) {
        // Ground, dunes and the mode 3 strip scroll at full speed. Road edge, sky and hills use a
        // quarter, and the clouds move with time instead of scroll.
        int farScroll = scroll >> 2;

        if (cloudStrip != null) {
            if (roadEdgeY > 0) {
                g.setColor(0x6090F0);
                g.fillRect(0, 0, width, roadEdgeY);
            }

            int x = -(cloudOffset % cloudStrip.getWidth());

            while (x < width) {
                g.drawImage(cloudStrip, x, cloudY, Graphics.TOP | Graphics.LEFT);
                x += cloudStrip.getWidth();
            }
        }

        int groundX = -scroll % ground.getWidth();

        while (groundX < width) {
            g.drawImage(ground, groundX, groundY, Graphics.TOP | Graphics.LEFT);
            groundX += ground.getWidth();
        }

        if (gameState.event == 0 || gameState.event == 4) {
            paintDuneStrip(g, scroll, horizonY);
        } else if (gameState.event == 3) {
            paintRepeatingStrip(g, scroll, horizonY);
        }

        int edgeX = -farScroll % roadEdge.getWidth();

        while (edgeX < width) {
            g.drawImage(roadEdge, edgeX, roadEdgeY, Graphics.TOP | Graphics.LEFT);
            edgeX += roadEdge.getWidth();
        }

        // The sky and hill strips repeat every 256 px. Masking with 0xFF keeps the start within
        // one period: farScroll 300 gives -44.
        int skyX = -(farScroll & 0xFF);

        while (skyX < width) {
            g.drawImage(sky, skyX, skyY, Graphics.TOP | Graphics.LEFT);
            skyX += 256;
        }

        // The hill is drawn twice, shifted 85 and 170 px within the same 256 px period. The mask
        // applies to farScroll plus the shift.
        int hillX = -(farScroll + 85 & 0xFF);

        while (hillX < width) {
            g.drawImage(hill, hillX, hillY, Graphics.TOP | Graphics.LEFT);
            hillX += 256;
        }

        int hillX2 = -(farScroll + 170 & 0xFF);

        while (hillX2 < width) {
            g.drawImage(hill, hillX2, hillY, Graphics.TOP | Graphics.LEFT);
            hillX2 += 256;
        }
    }
}
