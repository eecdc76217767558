/*
 * Runs the game's menu screens inside one LayoutBox. showScreen(int) sets the header, throws away
 * the previous screen's widgets and calls one builder that fills the child box menu.
 * handleKeyPress sends each key to a handler chosen by screenId, and update() animates the
 * blinking prompt and the name cursor. All screens read and write the SaveState held in gameState:
 * game type, event, players, names, countries, points, records and options. Widget fields are
 * created by a builder and dropped by clearFields, so a handler may only use fields that the
 * current screen's builder set. Screen changes are mostly further showScreen calls, with some
 * handed back to the canvas through setScreen, showMenu or startRound.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Its permanent children are headerItem and the box menu. Everything else lives inside menu and is
 * rebuilt on each showScreen call.
 */
public class GameMenuScreen extends LayoutBox {

    /**
     * Header string id for each screen number, read by showScreen's default case. Screens 4, 11
     * and 12 compute their header instead, so their entries here are not read. The array has 20
     * entries, so a screen number outside 0..19 that reaches the default case throws
     * ArrayIndexOutOfBoundsException.
     */
    private static final int titleIds[] = {
        // 0       1       2       3       4       5       6       7       8       9
        3,      47,     9,      16,     -1,     0,      15,     19,     11,     20,
        91,     0,      0,      0,      13,     0,      0,      0,      20,     20
    };
    /**
     * Stays -1 until the first showScreen call. It is set before the builder runs, because
     * buildOptions, buildMessage and the key handlers branch on it.
     */
    public int screenId;
    /**
     * Meaning depends on the screen: the highlighted item index on list screens, the highlighted
     * row on screens 18 and 19, and the shown record page on screen 11. Setting it to -1 makes the
     * next selectItem or selectLevel call redraw, because both return early when the index is
     * unchanged.
     */
    private int selection;
    private int focusRow;
    private SaveState gameState;
    /**
     * Copied from height once at construction, so later size changes are not picked up by the
     * layout sums in showScreen.
     */
    private int screenHeight;
    private int topY;
    /**
     * Three pixels below topY, so with topY 0 the header starts at y 3.
     */
    private int contentTop;
    private PagedTextBox infoPanel;
    private LayoutBox menu;
    private Label headerItem;
    /**
     * Labels of the current list in the order they were added. addMenuItem allocates 8 slots, so a
     * list can hold at most 8 items, and only the first itemCount slots are valid.
     */
    private Label menuItems[];
    private int itemCount;
    private Label countryLabel;
    private Label promptLabel;
    private FrameSprite flagSprite;
    private Label spareLabel;
    private Label rowNames[];
    private Label rowValues[];
    private LayoutBox rowsContainer;
    private String slotNames[];
    private int slotScores[];
    /**
     * Name being edited on screen 6. It is copied from and back to gameState.names, so edits reach
     * the save state only on the storing action. At most 8 characters can be typed.
     */
    private String nameBuffer;
    private Label nameLabel;
    /**
     * Time of the last cursor toggle. It is -1 until the first tickNameCursor call after
     * buildNameEditor.
     */
    private int blinkStart;
    /**
     * Updated on every key press on screen 6, so any key delays the one-second commit in
     * tickNameCursor.
     */
    private int lastKeyTime;
    /**
     * Letter key of the character still being cycled, or -1 when no character is pending.
     * Navigation keys and the commit set it to -1, so the next letter starts a fresh cycle at the
     * cursor.
     */
    private int lastKeyCode;
    /**
     * Pixel offset of the cursor from nameLabel's left edge, measured as the small-font width of
     * the first cursorPos characters.
     */
    private int cursorX;
    /**
     * Character index of the cursor in nameBuffer, from 0 to the buffer length.
     */
    private int cursorPos;
    /**
     * How many extra presses of the same key have been made. Taken modulo the length of the key's
     * letterTable row, it picks the character.
     */
    private int tapCount;
    /**
     * String ids for screen 0. Their order matches handleStartKey: items 0 to 4 lead to screens 1,
     * 3, 9, 7 and 11.
     */
    private static final int mainMenuItems[] = {
        5, 4, 20, 12, 13
    };
    /**
     * Two items for screen 10. handleConfirmKey treats item 0 as continue and item 1 as ending the
     * game.
     */
    private static final int confirmMenuItems[] = {
        92, 93
    };
    /**
     * Four-item pause list for events below 4. Items 0 to 3 match the second branch of
     * handlePauseKey: resume, screen 7, screen 9, quit.
     */
    private static final int levelMenuItems[] = {
        18, 19, 20, 10
    };
    /**
     * Three-item pause list for event 4 or more. It matches the first branch of handlePauseKey:
     * resume, screen 9, quit.
     */
    private static final int shortMenuItems[] = {
        18, 20, 10
    };
    /**
     * Pause list shown when gameType is 1. handlePauseKey picks its item meanings by event, not by
     * gameType.
     */
    private static final int modeMenuItems[] = {
        18, 19, 20, 21
    };
    private FrameSprite pendingIcon;
    /**
     * True while screen 18 waits for a key to bind. handleOptionsKey then takes the next key as
     * the binding for row 0 or row 1.
     */
    private boolean inputActive;
    /**
     * True while the yes/no picker of screen 19 replaces the options panel.
     */
    private boolean pickerActive;
    /**
     * Which picker choice is highlighted. It is reset to false only by buildOptions, so reopening
     * the picker without rebuilding keeps the previous highlight.
     */
    private boolean yesHighlighted;
    /**
     * Holds the rows of screen 18 or 19. It is hidden while key capture or the picker is shown.
     */
    private LayoutBox optionsPanel;
    private Label labelA;
    private Label labelB;
    private Label valueA;
    private Label valueB;
    private Label difficultyLabel;
    private Label difficultyValue;
    private Label soundLabel;
    private Label soundValue;
    private Label hintsLabel;
    private Label hintsValue;
    private Label clearLabel;
    private Label aboutLabel;
    private LayoutBox pickerGroup;
    private Label yesLabel;
    private Label noLabel;
    private Label pressKeyLabel;
    private int rowCount;
    /**
     * Inside this class it is cleared only in the constructor, so once buildBlinkPrompt sets it
     * the prompt stops blinking for the rest of this object's life.
     */
    public boolean blinkStopped;
	/**
	 * Player indexes 0..3 in rank order, rebuilt by buildScoreList and buildStatsScreen. It has
	 * four slots to match the fixed four-player loops.
	 */
	private int sortOrder[];
	// characters cycled through by repeated presses of each numeric key
	private static final char letterTable[][] = {
		{'0'},
		{'1', '.', '@', '?', '!', '-', ',', '&', ':', '\''},
		{'A', 'B', 'C', '2'},
		{'D', 'E', 'F', '3'},
		{'G', 'H', 'I', '4'},
		{'J', 'K', 'L', '5'},
		{'M', 'N', 'O', '6'},
		{'P', 'Q', 'R', 'S', '7'},
		{'T', 'U', 'V', '8'},
		{'W', 'X', 'Y', 'Z', '9'},
		{' '}
	};

    /**
     * Sizes the screen to the canvas play area and adds the two permanent children: headerItem
     * first, then menu. Nothing is built until showScreen runs, so screenId stays -1 until then.
     */
    public GameMenuScreen(GameCanvas canvas)
        throws IOException {
			super(canvas);
			blinkStopped = false;
			screenId = -1;
			selection = 0;
			sortOrder = new int[4];
			setSize(GameCanvas.screenWidth, super.canvas.getPlayAreaHeight());
			// gameState refers to the same SaveState object as canvas.state, so every change made
			// here is seen by the canvas.
			gameState = super.canvas.state;
			screenHeight = super.height;
			topY = 0;
			contentTop = topY + 3;
			headerItem = createItem(0);
			headerItem.style |= 8;
			headerItem.setPosition(0, contentTop);
			headerItem.setAnchor(2);
			headerItem.setTextAndLayout(null);
			// The header spans the screen width less 4 and keeps the height computed by
			// setTextAndLayout(null).
			headerItem.setSize(super.width - 4, headerItem.height);
			addFirst(headerItem);
			menu = new LayoutBox(super.canvas);
			menu.layout = 1;
			addFirst(menu);
			super.canvas.needsRepaint = true;
		}

    /**
     * Makes a small-font label. Variant 0 gets colour 0x4dfa00, variant 2 gets 0xffff00 with last
     * argument 2, and any other variant (1 is used throughout) gets the normal 0xee9d00. All three
     * share 0x9f6800 as the second colour.
     */
    public Label createItem(int variant) {
			switch(variant) {
				case 0:
					return new Label(super.canvas.smallFont, 0, 0, 0, 0x4dfa00, 0x9f6800, 0);

				case 2:
					return new Label(super.canvas.smallFont, 0, 0, 0, 0xffff00, 0x9f6800, 2);
			}
			return new Label(super.canvas.smallFont, 0, 0, 0, 0xee9d00, 0x9f6800, 0);
		}

    /**
     * Releases the canvas sounds, drops the widget references and removes all children. Afterwards
     * headerItem and menu are null, so showScreen cannot be called on this object again.
     */
    public void dispose() {
			super.canvas.releaseSounds();
			clearFields();
			headerItem = null;
			menuItems = null;
			menu = null;
			clearChildren();
		}

    /**
     * Nulls the per-screen widget fields so the previous screen's labels can be collected. It
     * leaves menuItems, headerItem and menu alone; showScreen and dispose handle those.
     */
    private void clearFields() {
			rowNames = null;
			hintContainer = null;
			rowValues = null;
			slotScores = null;
			slotNames = null;
			labelA = null;
			labelB = null;
			pressKeyLabel = null;
			valueA = null;
			valueB = null;
			countryLabel = null;
			difficultyLabel = null;
			difficultyValue = null;
			spareLabel = null;
			flagSprite = null;
			optionsPanel = null;
			promptLabel = null;
			nameLabel = null;
			noLabel = null;
			pickerGroup = null;
			clearLabel = null;
			rowsContainer = null;
			soundLabel = null;
			soundValue = null;
			playerLabel = null;
			infoPanel = null;
			hintsLabel = null;
			hintsValue = null;
			yesLabel = null;
		}

    private LayoutBox hintContainer;
    /**
     * The player-number line shown by the name editor.
     */
    private Label playerLabel;

    /**
     * Switches to a screen: sets the header, places menu below it, removes the old content, resets
     * the list state and runs the screen's builder. The header is chosen before screenId changes,
     * so the header cases read gameState as it is at call time. Screens 13 to 16 have no builder
     * and get only the header and an empty menu.
     */
    public void showScreen(int screen)
        throws IOException {
			switch(screen) {
				case 11:
					// gameType 0 uses string id 7 and any other type uses 6.
					if(gameState.gameType == 0) {
						headerItem.setTextById(7);
					} else {
						headerItem.setTextById(6);
					}
					break;

				case 12:
					// Events 0 to 3 map to ids 22 to 25, so event 2 gives 24. Event 4 or more uses
					// 27.
					if(gameState.event >= 4) {
						headerItem.setTextById(27);
					} else {
						headerItem.setTextById(22 + gameState.event);
					}
					break;

				case 4:
					// This case uses stage - 1, so it needs gameState.event >= 1.
					headerItem.setTextById(22 + gameState.event - 1);
					break;

				default:
					headerItem.setTextById(titleIds[screen]);
					break;
			}
			// The header is hidden on the main menu and the blink prompt but still counts in the
			// menu placement below. buildMainMenu then moves menu up to contentTop itself.
			if(screen == 0 || screen == 17) {
				headerItem.visible = false;
			} else {
				headerItem.visible = true;
			}
			// Menu starts 3 pixels above the header's bottom and is 3 pixels taller, so it ends
			// exactly at topY + screenHeight. For example, contentTop 3 and header height 12 give
			// y 12 and height screenHeight - 12.
			menu.setPosition(0, contentTop + headerItem.height - 3);
			menu.setSize(super.width, topY + screenHeight - contentTop - headerItem.height - -3);
			// Any icon left from the previous screen is detached before the fields are cleared,
			// so it is not painted again.
			if(pendingIcon != null) {
				removeChild(pendingIcon);
				pendingIcon = null;
			}
			// Fields are cleared and menu emptied before the builder runs. itemCount and selection
			// go back to 0 so addMenuItem starts a fresh list at index 0.
			clearFields();
			menu.clearChildren();
			menu.setGap(0);
			menuItems = null;
			itemCount = 0;
			selection = 0;
			// Set before the builders because buildOptions and buildMessage branch on screenId.
			screenId = screen;
			switch(screenId) {
				default:
					break;

				case 0:
					buildMainMenu();
					break;

				case 1:
					buildPlayerCountMenu();
					break;

				case 2:
					buildCountryScreen();
					break;

				case 3:
					buildEventMenu();
					break;

				case 9:
					buildOptionsMenu();
					break;

				case 5:
					buildScoreList();
					break;

				case 11:
					buildRecordsScreen();
					break;

				case 7:
				case 8:
					buildMessage();
					break;

				case 18:
				case 19:
					buildOptions();
					break;

				case 10:
					super.canvas.setSoftKeys(95, -1);
					addItems(confirmMenuItems);
					break;

				case 4:
					buildStatsScreen();
					break;

				case 6:
					buildNameEditor();
					break;

				case 17:
					buildBlinkPrompt();
					break;

				case 12:
					// In gameType 1 the pause list gets soft key 94 and modeMenuItems. Other types
					// get soft key 18 and the three- or four-item list chosen by event.
					if(gameState.gameType == 1) {
						super.canvas.setSoftKeys(95, 94);
						addItems(modeMenuItems);
					} else {
						super.canvas.setSoftKeys(95, 18);
						if(gameState.event >= 4) {
							addItems(shortMenuItems);
						} else {
							addItems(levelMenuItems);
						}
					}
					break;
			}
			super.canvas.needsRepaint = true;
		}

    /**
     * Main menu. Sound 0 is started with argument -1 unless it is already current with playState
     * 1, so coming back to the menu does not restart it. The method also lists the five items and
     * resets gameType to 0 and both round flags.
     */
    private void buildMainMenu()
        throws IOException {
			super.canvas.setSoftKeys(95, 14);
			super.canvas.loadSound(0);
			if(super.canvas.currentSoundId != 0 || super.canvas.playState != 1) {
				super.canvas.playSound(0, -1);
			}
			int topOffset = 0;
			menu.setPosition(0, contentTop + topOffset);
			// With no visible header, menu spans from contentTop to 3 pixels past topY +
			// screenHeight - contentTop; with topY 0 and contentTop 3 that is height screenHeight.
			menu.setSize(super.width, topY + screenHeight - contentTop - topOffset - -3);
			addItems(mainMenuItems);
			gameState.gameType = 0;
			gameState.roundStarted = false;
			gameState.gameInProgress = false;
		}

    /**
     * Looks up each string id and appends it as a list item. The first id becomes the highlighted
     * entry through addMenuItem.
     */
    private void addItems(int ids[]) {
			menu.layout = 1;
			menu.setGap(-3);
			for(int i = 0; i < ids.length; i++) {
				addMenuItem(GameCanvas.lookupString(ids[i]));
			}
		}

    /**
     * Screen 9 lists two entries. handleOptionsKey maps item 0 to screen 18 and item 1 to screen
     * 19.
     */
    private void buildOptionsMenu() {
			menu.layout = 1;
			menu.setGap(-3);
			addMenuItem(GameCanvas.lookupString(50));
			addMenuItem(GameCanvas.lookupString(51));
			super.canvas.setSoftKeys(95, 94);
		}

    /**
     * Builds screen 18 (two key bindings and difficulty) or screen 19 (sound, hints, clear
     * records, about). Each two-part row is a label plus its value, followed by the hidden capture
     * prompt and yes/no picker. All three mode flags are reset, so the screen opens in plain row
     * navigation.
     */
    private void buildOptions() {
			Label pickerHint;
			menu.layout = 0;
			inputActive = false;
			pickerActive = false;
			yesHighlighted = false;
			optionsPanel = new LayoutBox(super.canvas);
			optionsPanel.layout = 1;
			optionsPanel.setSize(super.width - 4, 0);
			menu.addFirst(optionsPanel);
			optionsPanel.setAnchor(2);
			optionsPanel.setGap(-3);
			if(screenId == 18) {
				LayoutBox row = new LayoutBox(super.canvas);
				row.setSize(super.width - 4, 0);
				row.setAnchor(2);
				optionsPanel.addLast(row);
				labelA = createItem(1);
				labelA.setAnchor(9);
				row.addLast(labelA);
				labelA.setTextAndLayout((new StringBuffer()).append(GameCanvas.lookupString(42)).append(" A:").toString());
				valueA = createItem(1);
				valueA.setAnchor(11);
				row.addLast(valueA);
				valueA.setTextAndLayout(super.canvas.localizeText("%"));
				row.pack();
				row = new LayoutBox(super.canvas);
				row.setSize(super.width - 4, 0);
				row.setAnchor(2);
				optionsPanel.addLast(row);
				labelB = createItem(1);
				labelB.setAnchor(9);
				row.addLast(labelB);
				labelB.setTextAndLayout((new StringBuffer()).append(GameCanvas.lookupString(42)).append(" B:").toString());
				valueB = createItem(1);
				valueB.setAnchor(11);
				row.addLast(valueB);
				valueB.setTextAndLayout(super.canvas.localizeText("^"));
				row.pack();
				row = new LayoutBox(super.canvas);
				row.setSize(super.width - 4, 0);
				row.setAnchor(2);
				optionsPanel.addLast(row);
				difficultyLabel = createItem(1);
				difficultyLabel.setAnchor(9);
				row.addLast(difficultyLabel);
				difficultyLabel.setTextAndLayoutById(61);
				difficultyValue = createItem(1);
				difficultyValue.setAnchor(11);
				row.addLast(difficultyValue);
				// Difficulty cycles through 0..2 in handleOptionsKey, so the value text is id 62,
				// 63 or 64.
				difficultyValue.setTextAndLayoutById(62 + gameState.difficulty);
				row.pack();
				// rowCount sets the wrap bound for vertical navigation. Screen 18 has 3 rows and
				// screen 19 has 4, which include the clear and about labels.
				rowCount = 3;
			} else
			if(screenId == 19) {
				LayoutBox row = new LayoutBox(super.canvas);
				row.setSize(super.width - 4, 0);
				row.setAnchor(2);
				optionsPanel.addLast(row);
				soundLabel = createItem(1);
				soundLabel.setAnchor(9);
				row.addLast(soundLabel);
				soundLabel.setTextAndLayoutById(38);
				soundValue = createItem(1);
				soundValue.setAnchor(11);
				row.addLast(soundValue);
				// Off shows id 41 and on shows id 40. The hints row below uses the same pair.
				if(gameState.soundOff) {
					soundValue.setTextAndLayoutById(41);
				} else {
					soundValue.setTextAndLayoutById(40);
				}
				row.pack();
				row = new LayoutBox(super.canvas);
				row.setSize(super.width - 4, 0);
				row.setAnchor(2);
				optionsPanel.addLast(row);
				hintsLabel = createItem(1);
				hintsLabel.setAnchor(9);
				row.addLast(hintsLabel);
				hintsLabel.setTextAndLayoutById(44);
				hintsValue = createItem(1);
				hintsValue.setAnchor(11);
				row.addLast(hintsValue);
				if(gameState.hintsOff) {
					hintsValue.setTextAndLayoutById(41);
				} else {
					hintsValue.setTextAndLayoutById(40);
				}
				row.pack();
				clearLabel = createItem(1);
				clearLabel.setAnchor(1);
				optionsPanel.addLast(clearLabel);
				clearLabel.setSize(super.width - 4, clearLabel.height);
				clearLabel.setTextById(39);
				rowCount = 4;
				aboutLabel = createItem(1);
				aboutLabel.setAnchor(1);
				optionsPanel.addLast(aboutLabel);
				// The about row takes its height from clearLabel, so both rows are the
				// same height.
				aboutLabel.setSize(super.width - 4, clearLabel.height);
				aboutLabel.setTextById(11);
			}
			optionsPanel.pack();
			// pressKeyLabel and pickerGroup are built hidden. handleOptionsKey shows them in
			// place of optionsPanel while a rebind or reset is pending.
			pressKeyLabel = createItem(1);
			menu.addFirst(pressKeyLabel);
			pressKeyLabel.setTextAndLayoutById(43);
			pressKeyLabel.width = 90;
			pressKeyLabel.style |= 8;
			pressKeyLabel.setAnchor(10);
			pressKeyLabel.visible = false;
			pickerGroup = new LayoutBox(super.canvas);
			pickerGroup.layout = 1;
			menu.addFirst(pickerGroup);
			pickerGroup.setAnchor(10);
			pickerGroup.setGap(-3);
			pickerGroup.visible = false;
			pickerHint = createItem(1);
			pickerHint.setAnchor(2);
			pickerGroup.addLast(pickerHint);
			pickerHint.setTextAndLayoutById(45);
			LayoutBox pickerRow = new LayoutBox(super.canvas);
			pickerRow.setSize(72, 0);
			pickerRow.setAnchor(2);
			pickerGroup.addLast(pickerRow);
			yesLabel = createItem(1);
			yesLabel.setAnchor(9);
			pickerRow.addLast(yesLabel);
			yesLabel.setTextAndLayoutById(59);
			// The picker opens with "no" in variant 2 colours and "yes" in normal colours,
			// matching yesHighlighted being false.
			noLabel = createItem(2);
			noLabel.setAnchor(11);
			pickerRow.addLast(noLabel);
			noLabel.setTextAndLayoutById(60);
			pickerRow.pack();
			pickerGroup.pack();
			// showScreen has already set selection to 0. Setting it to -1 keeps selectItem(0) from
			// returning early, so row 0 really gets highlighted.
			selection = -1;
			selectItem(0);
			super.canvas.setSoftKeys(95, 94);
			super.canvas.needsRepaint = true;
		}

    /**
     * Moves the highlight on screens 18 and 19. It first restores the old row to 0xee9d00 with
     * style 0, then paints the new row 0xffff00 with style 10. An old selection of -1 matches no
     * case, so only the new row changes. A row outside the screen's range changes nothing visible,
     * but it is still stored in selection.
     */
    private void selectItem(int row) {
			if(row == selection) {
				return;
			}
			if(screenId == 18) {
				switch(selection) {
					case 0:
						labelA.color = valueA.color = 0xee9d00;
						labelA.style = valueA.style = 0;
						break;

					case 1:
						labelB.color = valueB.color = 0xee9d00;
						labelB.style = valueB.style = 0;
						break;

					case 2:
						difficultyLabel.color = difficultyValue.color = 0xee9d00;
						difficultyLabel.style = difficultyValue.style = 0;
						break;
				}
			} else
			if(screenId == 19) {
				switch(selection) {
					case 0:
						soundLabel.color = soundValue.color = 0xee9d00;
						soundLabel.style = soundValue.style = 0;
						break;

					case 1:
						hintsLabel.color = hintsValue.color = 0xee9d00;
						hintsLabel.style = hintsValue.style = 0;
						break;

					case 2:
						clearLabel.color = 0xee9d00;
						clearLabel.style = 0;
						break;

					case 3:
						aboutLabel.color = 0xee9d00;
						aboutLabel.style = 0;
						break;
				}
			}
			if(screenId == 18) {
				switch(row) {
					case 0:
						labelA.color = valueA.color = 0xffff00;
						labelA.style = valueA.style = 10;
						break;

					case 1:
						labelB.color = valueB.color = 0xffff00;
						labelB.style = valueB.style = 10;
						break;

					case 2:
						difficultyLabel.color = difficultyValue.color = 0xffff00;
						difficultyLabel.style = difficultyValue.style = 10;
						break;
				}
			} else
			if(screenId == 19) {
				switch(row) {
					case 0:
						soundLabel.color = soundValue.color = 0xffff00;
						soundLabel.style = soundValue.style = 10;
						break;

					case 1:
						hintsLabel.color = hintsValue.color = 0xffff00;
						hintsLabel.style = hintsValue.style = 10;
						break;

					case 2:
						clearLabel.color = 0xffff00;
						clearLabel.style = 10;
						break;

					case 3:
						aboutLabel.color = 0xffff00;
						aboutLabel.style = 10;
						break;
				}
			}
			selection = row;
		}

    /**
     * Screen 17 shows image 98/2 centred vertically and the prompt label; update() blinks the
     * prompt through toggleBlink.
     */
    private void buildBlinkPrompt()
        throws IOException {
			menu.layout = 0;
			FrameSprite titleSprite = new FrameSprite(GameCanvas.loadImage(98, 2));
			// The shift halves the free height: screenHeight 160 and sprite height 40 give 60.
			// Subtracting menu.posY turns the screen y into a y inside menu.
			titleSprite.setPosition(0, topY + (screenHeight - titleSprite.height >> 1) - menu.posY);
			titleSprite.setAnchor(2);
			menu.addFirst(titleSprite);
			promptLabel = createItem(2);
			promptLabel.setAnchor(14);
			promptLabel.style |= 8;
			menu.addFirst(promptLabel);
			promptLabel.setSize(super.width - 4, promptLabel.height);
			promptLabel.setTextAndLayoutById(2);
			// If the prompt text is wider than the screen, blinkStopped is set right away and the
			// blinking is turned off.
			if(promptLabel.textWidth > super.width - 2) {
				blinkStopped = true;
			}
			super.canvas.setSoftKeys(95, 14);
		}

    /**
     * Builds four items "1 …" to "4 …", using string 48 after 1 and 49 after the others.
     * handlePlayerCountKey turns the chosen index into playerCount = index + 1.
     */
    private void buildPlayerCountMenu() {
			menu.layout = 1;
			menu.setGap(-3);
			for(int i = 0; i < 4; i++) {
				addMenuItem((new StringBuffer()).append(Integer.toString(i + 1)).append(" ").append(GameCanvas.lookupString(i != 0 ? 49 : 48)).toString());
			}
			super.canvas.setSoftKeys(95, 94);
		}

    /**
     * Shows the current entrant's flag between two arrow sprites, with the country name below and
     * a player-number footer. The flag frame and the name id both come from
     * gameState.countries[currentEntrant], and setCountry keeps them in step.
     */
    private void buildCountryScreen()
        throws IOException {
			menu.layout = 0;
			LayoutBox column = new LayoutBox(super.canvas);
			column.layout = 1;
			column.setAnchor(6);
			column.setGap(3);
			menu.addFirst(column);
			LayoutBox flagRow = new LayoutBox(super.canvas);
			flagRow.layout = 2;
			flagRow.setAnchor(2);
			flagRow.setGap(8);
			column.addLast(flagRow);
			Image arrowImage = GameCanvas.loadImage(98, 1);
			FrameSprite arrowLeft = new FrameSprite(arrowImage, 5, 7);
			arrowLeft.setAnchor(8);
			flagRow.addLast(arrowLeft);
			LayoutBox flagBox = new LayoutBox(super.canvas);
			flagBox.setAnchor(8);
			flagBox.borderColor = 0xee9d00;
			flagBox.flags = 2;
			FrameSprite arrowRight = new FrameSprite(arrowImage, 5, 7);
			// Both arrows share one image. The right arrow uses frame 1 and the left keeps frame
			// 0.
			arrowRight.setFrame(1);
			arrowRight.setAnchor(8);
			Image flagImage = GameCanvas.loadImage(105, 11);
			flagSprite = new FrameSprite(flagImage, flagImage.getWidth(), 18);
			flagSprite.setAnchor(10);
			flagSprite.setFrame(gameState.countries[gameState.currentEntrant]);
			flagBox.addFirst(flagSprite);
			flagBox.pack();
			flagRow.addLast(flagBox);
			flagRow.addLast(arrowRight);
			flagRow.pack();
			countryLabel = createItem(2);
			countryLabel.setAnchor(2);
			column.addLast(countryLabel);
			countryLabel.setTextAndLayoutById(65 + gameState.countries[gameState.currentEntrant]);
			column.pack();
			Label footer = createItem(1);
			footer.setAnchor(14);
			menu.addFirst(footer);
			// The footer reads string 48 followed by the 1-based entrant number, so entrant 0
			// shows 1.
			footer.setTextAndLayout((new StringBuffer()).append(GameCanvas.lookupString(48)).append(" ").append(Integer.toString(gameState.currentEntrant + 1)).toString());
			super.canvas.setSoftKeys(95, 94);
		}

    /**
     * Lists events 0 to 3 with ids 22 to 25. handleEventKey stores the chosen index as
     * gameState.event, and gameType is set to 1 here while the list is shown.
     */
    private void buildEventMenu() {
			menu.layout = 1;
			menu.setGap(-3);
			for(int i = 0; i < 4; i++) {
				addMenuItem(GameCanvas.lookupString(22 + i));
			}
			gameState.gameType = 1;
			gameState.roundStarted = false;
			super.canvas.setSoftKeys(95, 94);
		}

    /**
     * Screen 8 joins several strings with the MIDlet-Version application property. Screen 7 shows
     * id 32 for gameType 0, or 28 + event otherwise. The text fills a PagedTextBox as big as menu,
     * and handleMessageKey pages through it.
     */
    private void buildMessage()
        throws IOException {
			menu.layout = 0;
			String text;
			if(screenId == 8) {
				text = (new StringBuffer()).append(GameCanvas.lookupString(87)).append(", ").append(GameCanvas.lookupString(88)).append(" ").append(super.canvas.game.getAppProperty("MIDlet-Version")).append(GameCanvas.lookupString(89)).append(GameCanvas.lookupString(90)).toString();
			} else
			if(gameState.gameType == 0) {
				text = GameCanvas.lookupString(32);
			} else {
				text = GameCanvas.lookupString(28 + gameState.event);
			}
			infoPanel = new PagedTextBox(super.canvas);
			infoPanel.setSize(menu.width, menu.height);
			infoPanel.loadText(super.canvas.localizeText(text), 2, 0, 0xee9d00);
			menu.addFirst(infoPanel);
			super.canvas.setSoftKeys(-1, 94);
		}

    /**
     * Copies the entrant's stored name so edits stay local until stored. Resets the timing and
     * cursor state: cursor at index 0, offset 0, no pending key. The cursor starts at the front
     * even when the name is not empty.
     */
    private void buildNameEditor() {
			menu.layout = 0;
			nameBuffer = new String(gameState.names[gameState.currentEntrant]);
			nameLabel = createItem(1);
			nameLabel.setAnchor(10);
			nameLabel.setTextAndLayout(nameBuffer);
			menu.addFirst(nameLabel);
			playerLabel = createItem(1);
			playerLabel.setAnchor(14);
			playerLabel.style |= 8;
			playerLabel.setSize(super.width - 4, playerLabel.height);
			menu.addFirst(playerLabel);
			blinkStart = -1;
			lastKeyTime = -1;
			lastKeyCode = -1;
			cursorX = 0;
			cursorPos = 0;
			tapCount = 0;
			super.canvas.setSoftKeys(95, 94);
			playerLabel.setText((new StringBuffer()).append(GameCanvas.lookupString(48)).append(" ").append(Integer.toString(gameState.currentEntrant + 1)).toString());
		}

    /**
     * Screen 5 ranks all four slots by totalPoints, highest first, and lists name and points.
     * Slots below playerCount are drawn with variant 2 and the rest with variant 1. Sound 1 starts
     * unless it is already current with playState 1.
     */
    private void buildScoreList()
        throws IOException {
			menu.layout = 0;
			super.canvas.loadSound(1);
			if(super.canvas.currentSoundId != 1 || super.canvas.playState != 1) {
				super.canvas.playSound(1, -1);
			}
			LayoutBox list = new LayoutBox(super.canvas);
			list.layout = 1;
			menu.addFirst(list);
			list.setAnchor(2);
			list.setGap(-3);
			for(int i = 0; i < 4; i++) {
				sortOrder[i] = i;
			}

			// sort player indexes by descending score (xor swap)
			int count = 4;
			// Each pass k pulls the largest remaining total to position k. For example, points {5,
			// 9, 9, 2} give the order 1, 2, 0, 3.
			for(int k = 0; k < count - 1; k++) {
				for(int j = k + 1; j < count; j++) {
					if(gameState.totalPoints[sortOrder[k]] < gameState.totalPoints[sortOrder[j]]) {
						// The xor swap works only because k and j are always different indexes.
						// If they ever pointed to the same slot, the swap would set the entry to
						// zero.
						sortOrder[k] ^= sortOrder[j];
						sortOrder[j] ^= sortOrder[k];
						sortOrder[k] ^= sortOrder[j];
					}
				}
			}

			GameCanvas.loadImage(105, 12);
			for(int rank = 0; rank < count; rank++) {
				LayoutBox row = new LayoutBox(super.canvas);
				row.setSize(95, 0);
				row.setAnchor(2);
				list.addLast(row);
				LayoutBox nameGroup = new LayoutBox(super.canvas);
				nameGroup.layout = 2;
				nameGroup.setAnchor(9);
				nameGroup.setGap(2);
				row.addLast(nameGroup);
				Label nameCell;
				// Slot indexes below playerCount are the active players, so their row uses the
				// variant 2 colours.
				if(sortOrder[rank] < gameState.playerCount) {
					nameCell = createItem(2);
					
				} else {
					nameCell = createItem(1);
					
				}
				nameCell.setAnchor(8);
				nameGroup.addLast(nameCell);
				nameCell.setTextAndLayout(gameState.names[sortOrder[rank]]);
				Label pointsCell;
				if(sortOrder[rank] < gameState.playerCount) {
					pointsCell = createItem(2);
					
				} else {
					pointsCell = createItem(1);
					
				}
				pointsCell.setAnchor(11);
				row.addLast(pointsCell);
				pointsCell.setTextAndLayout(Integer.toString(gameState.totalPoints[sortOrder[rank]]));
				row.pack();
			}

			list.pack();
			if(gameState.event < 4) {
				hintContainer = new LayoutBox(super.canvas);
				hintContainer.layout = 1;
				menu.addFirst(hintContainer);
				hintContainer.setAnchor(14);
				hintContainer.setGap(-3);
				hintContainer.pack();
			}
			super.canvas.setSoftKeys(95, 96);
		}

    /**
     * Screen 11 shows five name/value rows filled in by selectLevel. With gameType 2, sound 4
     * plays once if the current event has any new record among its five slots. The soft keys
     * differ between gameType 2 and the other types.
     */
    private void buildRecordsScreen()
        throws IOException {
			menu.layout = 0;
			if(gameState.gameType == 2) {
				super.canvas.setSoftKeys(95, 96);
				// The loop stops at the first new record, so the sound is started at most once. It
				// reads page event - 1, so event must be at least 1 here.
				for(int i = 0; i < 5; i++) {
					if(!gameState.newRecords[gameState.event - 1][i]) {
						continue;
					}
					super.canvas.loadSound(4);
					super.canvas.playSound(4, 0);
					break;
				}

			} else {
				super.canvas.setSoftKeys(-1, 94);
			}
			// Set to -1 so the selectLevel call below cannot return early.
			selection = -1;
			focusRow = -1;
			LayoutBox list = new LayoutBox(super.canvas);
			list.layout = 1;
			list.setAnchor(2);
			list.setGap(-3);
			menu.addLast(list);
			rowsContainer = new LayoutBox(super.canvas);
			rowsContainer.layout = 1;
			rowsContainer.setAnchor(2);
			rowsContainer.setGap(-3);
			list.addLast(rowsContainer);
			int count = 5;
			rowNames = new Label[count];
			rowValues = new Label[count];
			for(int k = 0; k < count; k++) {
				LayoutBox row = new LayoutBox(super.canvas);
				row.setSize(95, 0);
				row.setAnchor(2);
				rowsContainer.addLast(row);
				rowNames[k] = createItem(1);
				rowNames[k].setAnchor(9);
				row.addLast(rowNames[k]);
				rowNames[k].setTextAndLayout(null);
				rowValues[k] = createItem(1);
				rowValues[k].setAnchor(11);
				row.addLast(rowValues[k]);
				row.pack();
			}

			rowsContainer.pack();
			// With gameType 0 the list opens on index 4, the last stage. Otherwise it opens on the
			// current stage, which needs stage >= 1.
			if(gameState.gameType == 0) {
				selectLevel(4);
			} else {
				selectLevel(gameState.event - 1);
			}
		}

    /**
     * Shows record page page (0..4) in the first four rows. The header follows the page only with
     * gameType 0, using 22 + page or 27 for page 4. New records are drawn in 0xffff00 with style 2
     * and their flag is then cleared, so each stands out only the first time its page is shown.
     */
    private void selectLevel(int page) {
			if(page == selection) {
				return;
			}
			int titleId;
			if(page == 4) {
				titleId = 27;
			} else {
				titleId = 22 + page;
			}
			if(gameState.gameType == 0) {
				headerItem.setTextById(titleId);
			}
			int values[] = gameState.recordValues[page];
			String labels[] = gameState.recordNames[page];
			for(int k = 0; k < 4; k++) {
				if(gameState.newRecords[page][k]) {
					rowNames[k].color = 0xffff00;
					rowNames[k].style = 2;
					rowValues[k].color = 0xffff00;
					rowValues[k].style = 2;
					gameState.newRecords[page][k] = false;
				} else {
					rowNames[k].color = 0xee9d00;
					rowNames[k].style = 0;
					rowValues[k].color = 0xee9d00;
					rowValues[k].style = 0;
				}
				rowNames[k].setTextAndLayout(labels[k]);
				// formatValue takes the page as well as the value, so each event's records can be
				// formatted its own way.
				rowValues[k].setTextAndLayout(GameCanvas.formatValue(page, values[k]));
			}

			selection = page;
			super.canvas.needsRepaint = true;
		}

    /**
     * Screen 4 lists each player's result for event index event - 1, ranked. For indexes other
     * than 0 and 2, the result is the largest non-zero value among columns 0 to 2. For 0 and 2,
     * only column 0 is used. Sound 1 starts unless it is already current with playState 1.
     */
    private void buildStatsScreen()
        throws IOException {
			menu.layout = 0;
			super.canvas.setSoftKeys(95, 96);
			super.canvas.loadSound(1);
			if(super.canvas.currentSoundId != 1 || super.canvas.playState != 1) {
				super.canvas.playSound(1, -1);
			}
			LayoutBox list = new LayoutBox(super.canvas);
			list.layout = 1;
			list.setAnchor(6);
			list.setGap(-3);
			menu.addFirst(list);
			for(int i = 0; i < 4; i++) {
				sortOrder[i] = i;
			}

			int results[] = new int[4];
			int count = 4;
			for(int k = 0; k < count; k++) {
				results[k] = gameState.results[k][gameState.event - 1][0];
				if(gameState.event - 1 == 0 || gameState.event - 1 == 2) {
					continue;
				}
				for(int column = 1; column < 3; column++) {
					if(gameState.results[k][gameState.event - 1][column] != 0 && results[k] < gameState.results[k][gameState.event - 1][column]) {
						results[k] = gameState.results[k][gameState.event - 1][column];
					}
				}

			}

			// stages 0 and 2 rank ascending with zero last, the others descending
			for(int k = 0; k < count - 1; k++) {
				for(int j = k + 1; j < count; j++) {
					if(gameState.event - 1 != 0 && gameState.event - 1 != 2) {
						if(results[sortOrder[k]] < results[sortOrder[j]]) {
							sortOrder[k] ^= sortOrder[j];
							sortOrder[j] ^= sortOrder[k];
							sortOrder[k] ^= sortOrder[j];
						}
					} else
					if(results[sortOrder[k]] > results[sortOrder[j]] && results[sortOrder[j]] != 0 || results[sortOrder[k]] == 0) {
						sortOrder[k] ^= sortOrder[j];
						sortOrder[j] ^= sortOrder[k];
						sortOrder[k] ^= sortOrder[j];
					}
				}

			}

			for(int rank = 0; rank < count; rank++) {
				LayoutBox row = new LayoutBox(super.canvas);
				row.setSize(95, 0);
				row.setAnchor(2);
				list.addLast(row);
				Label nameCell;
				if(sortOrder[rank] < gameState.playerCount) {
					nameCell = createItem(2);
					
				} else {
					nameCell = createItem(1);
					
				}
				nameCell.setAnchor(9);
				row.addLast(nameCell);
				nameCell.setTextAndLayout(gameState.names[sortOrder[rank]]);
				Label resultCell;
				if(sortOrder[rank] < gameState.playerCount) {
					resultCell = createItem(2);
					
				} else {
					resultCell = createItem(1);
					
				}
				resultCell.setAnchor(11);
				row.addLast(resultCell);
				resultCell.setTextAndLayout(GameCanvas.formatValue(gameState.event - 1, results[sortOrder[rank]]));
				row.pack();
			}
		}

    /**
     * Called each tick. Only screens 17 and 6 animate, but a repaint is requested on every call
     * whatever the screen.
     */
    public void update()
        throws IOException {
			switch(screenId) {
				default:
					break;

				case 17:
					toggleBlink();
					break;

				case 6:
					tickNameCursor();
					break;
			}
			super.canvas.needsRepaint = true;
		}

    private void toggleBlink() {
			if(blinkStopped) {
				return;
			}
			// The prompt blinks with a 1000 ms period and stays visible for 500 ms of it. It is not
			// blinked once blinkStopped has been set.
			boolean shown = (GameCanvas.timeMillis() / 500 & 1) != 0;
			if(shown != promptLabel.visible) {
				promptLabel.visible = shown;
			}
		}

    /**
     * Toggles cursorVisible every 500 ms. After one second without keys it commits the pending
     * letter by moving the cursor past it.
     */
    private void tickNameCursor()
        throws IOException {
			int currentTime = GameCanvas.timeMillis();
			if(blinkStart == -1) {
				blinkStart = currentTime;
			}
			if(currentTime - blinkStart > 500) {
				cursorVisible = !cursorVisible;
				blinkStart = currentTime;
			}
			// after a second without key presses the pending character is committed
			if(currentTime - lastKeyTime > 1000 && lastKeyCode != -1) {
				// At index 7 the cursor stays put, so later key presses keep replacing the eighth
				// character instead of adding a ninth.
				if(cursorPos < 7 && cursorPos < nameBuffer.length()) {
					cursorPos++;
				}
				lastKeyCode = -1;
				cursorX = super.canvas.smallFont.substringWidth(nameBuffer, 0, cursorPos);
				super.canvas.needsRepaint = true;
			}
		}

    /**
     * Toggled by tickNameCursor and read by paint.
     */
    private boolean cursorVisible;

    /**
     * Routes a key code and an action code to the handler for screenId. Screens with no handler of
     * their own, such as 13 to 16, only get list scrolling.
     */
    public void handleKeyPress(int key, int action)
        throws IOException {
			switch(screenId) {
				case 6:
					handleTextKey(key, action);
					break;

				case 12:
					handlePauseKey(key, action);
					break;

				case 3:
					handleEventKey(key, action);
					break;

				case 2:
					handleCountryKey(key, action);
					break;

				case 10:
					handleConfirmKey(key, action);
					break;

				case 0:
					handleStartKey(key, action);
					break;

				case 17:
					handlePromptKey(key, action);
					break;

				case 1:
					handlePlayerCountKey(key, action);
					break;

				case 5:
					handleScoreKey(key, action);
					break;

				case 4:
					handleEndKey(key, action);
					break;

				case 11:
					handleRecordsKey(key, action);
					break;

				case 9:
				case 18:
				case 19:
					handleOptionsKey(key, action);
					break;

				case 7:
				case 8:
					handleMessageKey(key, action);
					break;

				default:
					handleScroll(key, action);
					break;
			}
		}

    /**
     * On the blink prompt, action 4194304 sets canvas.stage to 2, and any other action starts the
     * game.
     */
    private void handlePromptKey(int key, int actionId)
        throws IOException {
			switch(actionId) {
				default:
					super.canvas.startGame();
					break;

				case 4194304:
					super.canvas.stage = 2;
					break;
			}
		}

    /**
     * Main menu. Actions 65536 and 2097152 act on the highlighted item. Item 0 sets gameType 2,
     * clears gameInProgress and resets the round before the player-count screen. Item 1 sets
     * gameType 1 and opens the event list.
     */
    private void handleStartKey(int key, int actionId)
        throws IOException {
			switch(actionId) {
				case 65536:
				case 2097152:
					switch(selection) {
						case 0:
							gameState.gameType = 2;
							gameState.gameInProgress = false;
							super.canvas.resetRound();
							showScreen(1);
							break;

						case 1:
							gameState.gameType = 1;
							showScreen(3);
							break;

						case 2:
							showScreen(9);
							break;

						case 3:
							showScreen(7);
							break;

						case 4:
							showScreen(11);
							break;
					}
					break;

				case 4194304:
					super.canvas.stage = 2;
					break;

				default:
					handleScroll(key, actionId);
					break;
			}
		}

    /**
     * Serves screens 9, 18 and 19. Screen 9 is a plain list. On 18 and 19 a key goes to exactly
     * one of three modes, checked in order: key capture, the reset picker, then row navigation.
     */
    private void handleOptionsKey(int key, int actionId)
        throws IOException {
			if(screenId == 9) {
				switch(actionId) {
					case 65536:
					case 2097152:
						switch(selection) {
							case 0:
								showScreen(18);
								break;

							case 1:
								showScreen(19);
								break;
						}
						break;

					case 4194304:
						// Leaving options goes to the main menu for gameType 0 and to the pause
						// list otherwise.
						if(gameState.gameType == 0) {
							showScreen(0);
						} else {
							showScreen(12);
						}
						break;

					default:
						handleScroll(key, actionId);
						break;
				}
				return;
			}
			if(inputActive) {
				boolean actionTaken = false;
				// Only the single-bit key codes 1..2048 can be assigned. A key already bound to
				// the other action is ignored, which keeps key A and key B distinct.
				if(key >= 1 && key <= 2048) {
					if(selection == 0) {
						if(gameState.keyB != key) {
							gameState.keyA = key;
							valueA.setTextAndLayout(super.canvas.localizeText("%"));
							actionTaken = true;
						}
					} else
					if(gameState.keyA != key) {
						gameState.keyB = key;
						valueB.setTextAndLayout(super.canvas.localizeText("^"));
						actionTaken = true;
					}
				}
				// Action 0x400000 (4194304) also closes capture, leaving the binding as it was.
				if(actionTaken || actionId == 0x400000) {
					optionsPanel.visible = true;
					pressKeyLabel.visible = false;
					inputActive = false;
					super.canvas.setSoftKeys(95, 94);
					super.canvas.needsRepaint = true;
				}
			} else
			if(pickerActive) {
				switch(actionId) {
					case 4096:
						// yesHighlighted records which of the two choices is highlighted. Only a
						// true value makes the confirm key reset the records and save.
						if(!yesHighlighted) {
							yesHighlighted = true;
							yesLabel.color = 0xffff00;
							yesLabel.style = 2;
							noLabel.color = 0xee9d00;
							noLabel.style = 0;
							super.canvas.needsRepaint = true;
						}
						return;

					case 8192:
						if(yesHighlighted) {
							yesHighlighted = false;
							yesLabel.color = 0xee9d00;
							yesLabel.style = 0;
							noLabel.color = 0xffff00;
							noLabel.style = 2;
							super.canvas.needsRepaint = true;
						}
						return;

					case 65536:
					case 2097152:
						if(yesHighlighted) {
							super.canvas.clearRecords();
							super.canvas.saveState(false);
						}
						break;

					case 4194304:
						break;

					default:
						return;
				}
				// Both confirm and back fall through to here to close the picker group. Other keys
				// have already returned, so the panel stays open for them.
				pickerActive = false;
				optionsPanel.visible = true;
				pickerGroup.visible = false;
				super.canvas.needsRepaint = true;
			} else {
				// Rows wrap at both ends. With rowCount 4, stepping back from row 0 reaches row 3
				// and stepping forward from row 3 reaches row 0.
				switch(actionId) {
					case 16384:
						if(selection == -1) {
							selectItem(0);
						} else
						if(selection == 0) {
							selectItem(rowCount - 1);
						} else {
							selectItem(selection - 1);
						}
						super.canvas.needsRepaint = true;
						break;

					case 32768:
						if(selection == -1) {
							selectItem(0);
						} else
						if(selection == rowCount - 1) {
							selectItem(0);
						} else {
							selectItem(selection + 1);
						}
						super.canvas.needsRepaint = true;
						break;

					case 65536:
					case 2097152:
						if(screenId == 18) {
							switch(selection) {
								case 0:
									optionsPanel.visible = false;
									pressKeyLabel.visible = true;
									inputActive = true;
									super.canvas.setSoftKeys(-1, 94);
									break;

								case 1:
									optionsPanel.visible = false;
									pressKeyLabel.visible = true;
									inputActive = true;
									super.canvas.setSoftKeys(-1, 94);
									break;

								case 2:
									// Cycles 0 → 1 → 2 → 0.
									gameState.difficulty = (gameState.difficulty + 1) % 3;
									difficultyValue.setTextAndLayoutById(62 + gameState.difficulty);
									break;
							}
						} else
						if(screenId == 19) {
							switch(selection) {
								case 0:
									gameState.soundOff = !gameState.soundOff;
									if(gameState.soundOff) {
										// Turning sound off stops the player at once. Turning it
										// back on only changes the text here.
										super.canvas.stopPlayer();
										soundValue.setTextAndLayoutById(41);
									} else {
										soundValue.setTextAndLayoutById(40);
									}
									break;

								case 1:
									gameState.hintsOff = !gameState.hintsOff;
									if(gameState.hintsOff) {
										hintsValue.setTextAndLayoutById(41);
									} else {
										hintsValue.setTextAndLayoutById(40);
									}
									break;

								case 2:
									optionsPanel.visible = false;
									pickerGroup.visible = true;
									pickerActive = true;
									break;

								case 3:
									// Screen 8's back action returns to screen 19.
									showScreen(8);
									break;
							}
						}
						super.canvas.needsRepaint = true;
						break;

					case 4194304:
						showScreen(9);
						return;
				}
			}
		}

    /**
     * Stores playerCount as selection + 1 (1 to 4), then opens the name editor for currentEntrant.
     */
    private void handlePlayerCountKey(int key, int actionId)
        throws IOException {
			switch(actionId) {
				default:
					handleScroll(key, actionId);
					break;

				case 65536:
				case 2097152:
					gameState.playerCount = selection + 1;
					showScreen(6);
					break;

				case 4194304:
					showScreen(0);
					break;
			}
		}

    /**
     * Action 4096 moves to the previous country and 8192 to the next. Action 4194304 goes back to
     * the name editor for the same entrant.
     */
    private void handleCountryKey(int key, int actionId)
        throws IOException {
			switch(actionId) {
				case 65536:
				case 2097152:
					// Each player in turn goes through the name editor and then this country screen.
					// Confirming on the last player starts the game.
					if(gameState.currentEntrant < gameState.playerCount - 1) {
						gameState.currentEntrant++;
						showScreen(6);
					} else {
						super.canvas.startRound();
					}
					break;

				case 4096:
					int country;
					// The country index wraps within 0..10 in both directions, which gives 11 frames
					// and text ids 65..75.
					if(gameState.countries[gameState.currentEntrant] > 0) {
						country = gameState.countries[gameState.currentEntrant] - 1;
					} else {
						country = 10;
					}
					setCountry(country);
					super.canvas.needsRepaint = true;
					break;

				case 8192:
					if(gameState.countries[gameState.currentEntrant] < 10) {
						country = gameState.countries[gameState.currentEntrant] + 1;
					} else {
						country = 0;
					}
					setCountry(country);
					super.canvas.needsRepaint = true;
					break;

				case 4194304:
					showScreen(6);
					break;
			}
		}

    private void setCountry(int country) {
			// Re-selecting the same country is skipped, so the label and frame are not laid out
			// again.
			if(country == gameState.countries[gameState.currentEntrant]) {
				return;
			}
			gameState.countries[gameState.currentEntrant] = country;
			countryLabel.setTextAndLayoutById(65 + country);
			flagSprite.setFrame(country);
		}

    /**
     * Multi-tap name entry. A letter key writes the character for its tap count at cursorPos,
     * appending or overwriting. Other keys act by action code: 4194304 deletes or goes back, 4096
     * and 8192 move the cursor, and 65536 or 2097152 stores the name and opens the country screen.
     */
    private void handleTextKey(int keyBits, int actionId)
        throws IOException {
			lastKeyTime = GameCanvas.timeMillis();
			int charRow = -1;
			int maxChars = 8;
			// Key codes 1 through 512 are single bits and map to rows 0..9 of letterTable, and
			// 2048 maps to row 10. Any other code leaves charRow at -1 and is handled as navigation
			// below.
			switch(keyBits) {
				case 1:
					charRow = 0;
					break;

				case 2:
					charRow = 1;
					break;

				case 4:
					charRow = 2;
					break;

				case 8:
					charRow = 3;
					break;

				case 16:
					charRow = 4;
					break;

				case 32:
					charRow = 5;
					break;

				case 64:
					charRow = 6;
					break;

				case 128:
					charRow = 7;
					break;

				case 256:
					charRow = 8;
					break;

				case 512:
					charRow = 9;
					break;

				case 2048:
					charRow = 10;
					break;
			}
			if(charRow == -1) {
				switch(actionId) {
					case 4194304: 
						// With text, this deletes the character before the cursor, or the first
						// character when the cursor is at 0: "ABC" with cursor 2 becomes "AC" with
						// cursor 1. With empty text it goes back to the previous entrant's country
						// screen, or to the player-count screen for entrant 0.
						lastKeyCode = -1;
						if(nameBuffer.length() > 0) {
							if(cursorPos > 0) {
								nameBuffer = (new StringBuffer()).append(nameBuffer.substring(0, cursorPos - 1)).append(nameBuffer.substring(cursorPos, nameBuffer.length())).toString();
								cursorPos--;
							} else {
								nameBuffer = nameBuffer.substring(1, nameBuffer.length());
							}
							nameLabel.setTextAndLayout(nameBuffer);
							cursorX = super.canvas.smallFont.substringWidth(nameBuffer, 0, cursorPos);
							super.canvas.needsRepaint = true;
						} else if(gameState.currentEntrant > 0) {
							gameState.currentEntrant--;
							showScreen(2);
						} else {
							showScreen(1);
						}
						break;

					case 4096:
						lastKeyCode = -1;
						if(cursorPos > 0) {
							cursorPos--;
							cursorX = super.canvas.smallFont.substringWidth(nameBuffer, 0, cursorPos);
							super.canvas.needsRepaint = true;
						}
						break;

					case 8192:
						lastKeyCode = -1;
						if(cursorPos < nameBuffer.length()) {
							cursorPos++;
							cursorX = super.canvas.smallFont.substringWidth(nameBuffer, 0, cursorPos);
							super.canvas.needsRepaint = true;
						}
						break;

					case 65536:
					case 2097152:
						// An empty name becomes the 1-based entrant number plus "UP", so entrant 1
						// gets "2UP".
						if(nameBuffer == null || nameBuffer.length() == 0) {
							nameBuffer = (new StringBuffer()).append(Integer.toString(gameState.currentEntrant + 1)).append("UP").toString();
						}
						gameState.names[gameState.currentEntrant] = new String(nameBuffer);
						showScreen(2);
						break;
				}
			} else
			if(cursorPos < maxChars) {
				char typed;
				// a different key advances the cursor; the same key cycles its characters
				if(cursorPos == maxChars - 1 || lastKeyCode == -1 || lastKeyCode == keyBits) {
					if(keyBits != lastKeyCode) {
						tapCount = 0;
					} else {
						tapCount++;
					}
				} else {
					cursorPos++;
					tapCount = 0;
				}
				// The tap count wraps by row length. On row 2 ('A', 'B', 'C', '2'), tapCount 4
				// gives 'A' again.
				typed = letterTable[charRow][tapCount % letterTable[charRow].length];
				// A cursor at the end appends; anywhere else the character at the cursor is
				// overwritten.
				if(nameBuffer.length() == cursorPos) {
					nameBuffer = (new StringBuffer()).append(nameBuffer).append((new Character(typed)).toString()).toString();
				} else {
					char chars[] = nameBuffer.toCharArray();
					chars[cursorPos] = typed;
					nameBuffer = new String(chars);
				}
				lastKeyCode = keyBits;
				nameLabel.setTextAndLayout(nameBuffer);
				cursorX = super.canvas.smallFont.substringWidth(nameBuffer, 0, cursorPos);
				super.canvas.needsRepaint = true;
			}
		}

    /**
     * The chosen index (0 to 3) becomes gameState.event, then the pause list for that event opens.
     */
    private void handleEventKey(int key, int actionId)
        throws IOException {
			switch(actionId) {
				default:
					handleScroll(key, actionId);
					break;

				case 65536:
				case 2097152:
					gameState.event = selection;
					showScreen(12);
					break;

				case 4194304:
					showScreen(0);
					break;
			}
		}

    /**
     * Screen 12. What each item index does depends on event: event 4 or more uses the three-item
     * meanings, lower events the four-item meanings. Resume returns to the screen saved in
     * canvas.menuIndex, or calls canvas.setScreen(2) in gameType 1 or when menuIndex is negative.
     */
    private void handlePauseKey(int key, int actionId)
        throws IOException {
			switch(actionId) {
				case 65536:
				case 2097152:
					if(gameState.event >= 4) {
						switch(selection) {
							case 0:
								// menuIndex is used only outside training and only when it is
								// non-negative. Otherwise the game state is resumed.
								if(gameState.gameType != 1 && super.canvas.menuIndex >= 0) {
									showScreen(super.canvas.menuIndex);
								} else {
									super.canvas.setScreen(2);
								}
								break;

							case 1:
								showScreen(9);
								break;

							case 2:
								if(gameState.gameType == 1) {
									showScreen(3);
								} else {
									showScreen(0);
								}
								break;
						}
					} else {
						switch(selection) {
							case 0:
								if(gameState.gameType != 1 && super.canvas.menuIndex >= 0) {
									showScreen(super.canvas.menuIndex);
								} else {
									super.canvas.setScreen(2);
								}
								break;

							case 1:
								showScreen(7);
								break;

							case 2:
								showScreen(9);
								break;

							case 3:
								if(gameState.gameType == 1) {
									showScreen(3);
								} else {
									showScreen(0);
								}
								break;
						}
						break;
					}
					break;

				// Action 4194304 in gameType 1 saves and returns to the event list. In other types
				// it resumes like item 0.
				case 4194304:
					if(gameState.gameType == 1) {
						super.canvas.saveState(false);
						showScreen(3);
					} else {
						if(super.canvas.menuIndex < 0) {
							super.canvas.setScreen(2);
							break;
						}
						showScreen(super.canvas.menuIndex);
					}
					break;

				default:
					handleScroll(key, actionId);
					break;
			}
		}

    /**
     * Screen 10. Item 0 calls canvas.setScreen(2) if the round has started, or else shows the
     * score list. Item 1 resets gameType and both flags, saves and returns to the main menu. Other
     * actions only scroll.
     */
    private void handleConfirmKey(int key, int actionId)
        throws IOException {
			switch(actionId) {
				default:
					handleScroll(key, actionId);
					break;

				case 65536:
				case 2097152:
					if(selection == 0) {
						if(gameState.roundStarted) {
							super.canvas.setScreen(2);
						} else {
							showScreen(5);
						}
					} else {
						gameState.gameType = 0;
						gameState.roundStarted = false;
						gameState.gameInProgress = false;
						super.canvas.saveState(false);
						showScreen(0);
					}
					break;
			}
		}

    /**
     * Action 0x400000 stores screen 5 in menuIndex so resuming from the pause list comes back
     * here. Any other action moves on: with event 4 or more it ends the game, saves and shows
     * records; otherwise it calls canvas.setScreen(2).
     */
    private void handleScoreKey(int key, int actionId)
        throws IOException {
			if(actionId == 0x400000) {
				super.canvas.menuIndex = screenId;
				showScreen(12);
				return;
			}
			if(gameState.event >= 4) {
				gameState.gameType = 0;
				gameState.roundStarted = false;
				gameState.gameInProgress = false;
				super.canvas.saveState(false);
				showScreen(11);
			} else {
				super.canvas.setScreen(2);
			}
		}

    /**
     * Action 0x400000 opens the pause list through the canvas and stores screen 4 for resuming.
     * Other actions show the records only when event is 4 and page 4 has a new record, and show
     * the score list otherwise.
     */
    private void handleEndKey(int key, int actionId)
        throws IOException {
			if(actionId == 0x400000) {
				super.canvas.menuIndex = screenId;
				super.canvas.showMenu(12);
				return;
			}
			boolean anyNewRecord = false;
			// Checks all five flags of page 4 without stopping early.
			for(int k = 0; k < 5; k++) {
				if(gameState.newRecords[4][k]) {
					anyNewRecord = true;
				}
			}

			if(anyNewRecord && gameState.event == 4) {
				// event goes to 5 before showScreen(11), so buildRecordsScreen reads page event -
				// 1 = 4, the page just checked.
				gameState.event++;
				showScreen(11);
			} else {
				showScreen(5);
			}
		}

    private void handleRecordsKey(int key, int actionId)
        throws IOException {
			// Outside gameType 0 this screen only advances. Left and right browse the stages only
			// with gameType 0.
			if(gameState.gameType != 0) {
				if(actionId == 0x400000) {
					super.canvas.menuIndex = screenId;
					super.canvas.showMenu(12);
				} else
				if(selection == 4) {
					showScreen(5);
				} else {
					showScreen(4);
				}
				return;
			}
			switch(actionId) {
				// Browsing wraps: going left from page 0 reaches 4, and going right from page 4
				// reaches 0.
				case 4096:
					if(gameState.gameType == 0) {
						int page;
						if(selection == 0) {
							page = 4;
						} else {
							page = selection - 1;
						}
						selectLevel(page);
						super.canvas.needsRepaint = true;
					}
					break;

				case 8192:
					if(gameState.gameType == 0) {
						int page;
						if(selection == 4) {
							page = 0;
						} else {
							page = selection + 1;
						}
						selectLevel(page);
						super.canvas.needsRepaint = true;
					}
					break;

				case 4194304:
					if(gameState.gameType == 0) {
						showScreen(0);
					}
					break;
			}
		}

    /**
     * Moves through the list for 16384 (previous) and 32768 (next), wrapping at both ends. Lists
     * of 0 or 1 items never move. Adding itemCount keeps the left operand non-negative: itemCount
     * 5 with selection 0 gives (5 + 0 - 1) % 5 = 4.
     */
    private void handleScroll(int key, int actionId) {
			switch(actionId) {
				case 16384:
					if(itemCount > 1) {
						moveSelection((itemCount + selection - 1) % itemCount);
						super.canvas.needsRepaint = true;
					}
					break;

				case 32768:
					if(itemCount > 1) {
						moveSelection((selection + 1) % itemCount);
						super.canvas.needsRepaint = true;
					}
					break;
			}
		}

    /**
     * Pages the info text with 32768 and 16384.
     */
    private void handleMessageKey(int key, int actionId)
        throws IOException {
			switch(actionId) {
				case 32768:
					infoPanel.nextPage();
					super.canvas.needsRepaint = true;
					break;

				case 16384:
					infoPanel.prevPage();
					super.canvas.needsRepaint = true;
					break;

				case 4194304:
					// The version screen 8 always returns to options screen 19. The help message
					// returns to the main menu with gameType 0 and to the pause menu otherwise.
					if(gameState.gameType == 0 || screenId == 8) {
						if(screenId == 8) {
							showScreen(19);
						} else {
							showScreen(0);
						}
					} else {
						showScreen(12);
					}
					break;
			}
		}

    /**
     * Clamps index to 0..itemCount-1 and then swaps the highlight. The old label gets 0xee9d00
     * with style 0, and the new one gets 0xffff00 with style 10. This replaces the variant 2 style
     * that addMenuItem gave the first item.
     */
    private void moveSelection(int index) {
			if(index <= 0) {
				index = 0;
			} else
			if(index >= itemCount - 1) {
				index = itemCount - 1;
			}
			if(index == selection) {
				return;
			}
			menuItems[selection].color = 0xee9d00;
			menuItems[selection].style = 0;
			menuItems[index].color = 0xffff00;
			menuItems[index].style = 10;
			selection = index;
		}

    /**
     * Appends a full-width label to menu and menuItems. The first item of a list is made with
     * variant 2 and sets selection to 0, so each list opens with its first entry highlighted.
     */
    private void addMenuItem(String text) {
			Label label;
			if(menuItems == null) {
				menuItems = new Label[8];
			}
			if(itemCount == 0) {
				label = createItem(2);
				label.style |= 8;
				selection = 0;
			} else {
				label = createItem(1);
			}
			label.setAnchor(2);
			menu.addLast(label);
			label.setTextAndLayout(text);
			label.setSize(super.width - 4, label.height);
			menuItems[itemCount] = label;
			itemCount++;
		}

    /**
     * Fills the area with colour 0 and paints the children. On screen 6, while cursorVisible is
     * true, it then draws the cursor as a vertical line as tall as nameLabel, cursorX pixels from
     * its left edge.
     */
    public void paint(Graphics g) {
			g.setColor(0);
			g.fillRect(0, 0, super.width, super.height);
			super.paint(g);
			if(screenId == 6 && cursorVisible) {
				g.setColor(nameLabel.color);
				g.drawLine(nameLabel.getAbsoluteX() + cursorX, nameLabel.getAbsoluteY(), nameLabel.getAbsoluteX() + cursorX, nameLabel.getAbsoluteY() + nameLabel.height);
			}
		}
}
