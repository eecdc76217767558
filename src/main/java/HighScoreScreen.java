/*
 * Builds and runs a family of menu screens inside one container, each chosen by an integer screen
 * id. showScreen clears the previous screen's widgets from rootGroup, sets the header text, and
 * calls the builder for the new id. handleKeyPress sends each key event to the handler for the
 * current id, and most handlers move to another screen by calling showScreen again. All screens
 * read and write the shared SaveState held in gameState. selectedIndex is reused by every screen
 * with a different meaning: a list row, an option row or a page index. update drives the blinking
 * cursor and the timed character commit of the text-entry screen, and paint draws that cursor over
 * the children.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class HighScoreScreen extends LayoutBox
{
	/**
	 * Stays -1 until the first showScreen call; handleKeyPress, update and paint all branch on it,
	 * so it must be set before the builders run.
	 */
	public int screenId = -1;

	/**
	 * showScreen passes headerIds[screen] to the header for every id except 11 and 12, so the
	 * array needs an entry for every screen id that can be shown.
	 */
	private static final int[] headerIds =
	{
		3, 56, 9, 16, 17, 0, 15, 19, 11, 20, 108, 0, 0, 0, 13, 0, 102, 0
	};

	private SaveState gameState;
	/**
	 * Holds the row chosen by addItem/selectItem on list screens, the option row 0-6 on screen 9,
	 * or the page 0-7 on screen 11. Setting it to -1 makes the next selectOption or
	 * showRecordsPage call take effect.
	 */
	private int selectedIndex = 0;
	private int focusRow;
	/**
	 * contentHeight, contentTop and headerY are fixed once by the constructor and later used to
	 * place rootGroup on every screen.
	 */
	private int contentHeight;
	private int contentTop;
	private int headerY;
	private PagedTextBox dialog;
	private LayoutBox rootGroup;
	private MarqueeLabel headerItem;
	/**
	 * Created with room for 8 labels on the first addItem; itemCount is the number actually
	 * filled.
	 */
	private MarqueeLabel[] items;
	private int itemCount;
	private MarqueeLabel countryLabel;
	private MarqueeLabel anyKeyLabel;
	private FrameSprite flagSprite;
	/**
	 * Static, so it is loaded once on the first standings screen and then shared by every later
	 * build and instance.
	 */
	private static Image smallFlagImage;
	private MarqueeLabel pageTitle;
	private MarqueeLabel[] slotLabels;
	private MarqueeLabel[] slotValues;
	private LayoutBox slotGroup;
	private String[] slotNames;
	private int[] soundEnabledFlag;
	private String enteredText;
	private MarqueeLabel textItem;
	private int lastBlinkTime;
	private int lastKeyTime;
	/**
	 * Key bits of the multi-tap key whose character is still being cycled, or -1 when nothing is
	 * pending.
	 */
	private int pendingKey;
	/**
	 * Pixel offset of the text cursor inside textItem, always recomputed from cursorPos with
	 * substringWidth.
	 */
	private int cursorX;
	private int cursorPos;
	private int repeatCount;
	private boolean cursorVisible = false;
	private MarqueeLabel playerLabel;
	private LayoutBox nextEventGroup;

	/**
	 * String ids for the six start-screen items; their order must match the selectedIndex cases in
	 * handleStartKey.
	 */
	private static final int[] startMenuIds =
	{
		5, 4, 20, 12, 13, 11
	};

	/**
	 * Two-item list on screen 10; handleConfirmKey treats index 0 as one choice and any other
	 * index as the reset path.
	 */
	private static final int[] confirmIds =
	{
		109, 110
	};

	/**
	 * Four-item list used when event is below 7; handleGameMenuKey's four-case branch relies on
	 * this order.
	 */
	private static final int[] menuIds =
	{
		18, 19, 20, 10
	};

	/**
	 * Three-item list used when event is 7 or more, matching handleGameMenuKey's three-case
	 * branch.
	 */
	private static final int[] shortMenuIds =
	{
		18, 20, 10
	};

	private static final int[] trainingMenuIds =
	{
		18, 19, 20, 21
	};

	/**
	 * Added straight to this container instead of rootGroup, so rootGroup.clearChildren does not
	 * remove it and showScreen has to remove it itself.
	 */
	private FrameSprite titleSprite;
	/**
	 * Screen 9 runs in three exclusive modes: waiting for a key to assign (inputActive), the
	 * confirm picker (pickerActive), or normal row browsing when both are false.
	 */
	private boolean inputActive;
	private boolean pickerActive;
	/**
	 * True when yesLabel, not noLabel, is the picker's highlighted choice; confirming while it
	 * is true clears the board.
	 */
	private boolean yesHighlighted;
	private LayoutBox optionsGroup;
	private MarqueeLabel keyALabel;
	private MarqueeLabel keyBLabel;
	private MarqueeLabel keyAValue;
	private MarqueeLabel keyBValue;
	private MarqueeLabel difficultyLabel;
	private MarqueeLabel difficultyValue;
	private MarqueeLabel soundLabel;
	private MarqueeLabel soundValue;
	private MarqueeLabel hintsLabel;
	private MarqueeLabel hintsValue;
	private MarqueeLabel languageItem;
	private MarqueeLabel clearRecordsItem;
	private LayoutBox pickerGroup;
	private MarqueeLabel yesLabel;
	private MarqueeLabel noLabel;
	private MarqueeLabel pressKeyLabel;
	/**
	 * Number of selectable rows on screen 9, used to wrap the up and down movement; it must match
	 * the highest case in selectOption plus one.
	 */
	private int optionCount;
	/**
	 * Four entry indices reordered by the standings and results screens; handleStandingsKey later
	 * reads sortOrder[3] from the last standings build.
	 */
	private int[] sortOrder;

	// Multi-tap characters for the keys 0-9 and the space key
	private static final char[][] charTable =
	{
		{
			'0'
		},
		{
			'1', '.', '@', '?', '!', '-', ',', '&', ':', '\''
		},
		{
			'A', 'B', 'C', '2'
		},
		{
			'D', 'E', 'F', '3'
		},
		{
			'G', 'H', 'I', '4'
		},
		{
			'J', 'K', 'L', '5'
		},
		{
			'M', 'N', 'O', '6'
		},
		{
			'P', 'Q', 'R', 'S', '7'
		},
		{
			'T', 'U', 'V', '8'
		},
		{
			'W', 'X', 'Y', 'Z', '9'
		},
		{
			' '
		}
	};

	public HighScoreScreen(GameCanvas canvas) throws IOException
	{
		super(canvas);
		this.sortOrder = new int[4];
		// The container fills the screen width and the canvas's play-area height, and every later
		// coordinate is measured within that box.
		this.setSize(GameCanvas.screenWidth, super.canvas.getPlayAreaHeight());
		this.gameState = super.canvas.state;
		FrameSprite lowerBar = new FrameSprite(GameCanvas.loadImage(115, 3));
		this.addFirst(lowerBar);
		FrameSprite upperBar = new FrameSprite(GameCanvas.loadImage(115, 4));
		this.addFirst(upperBar);
		// Leaves the space between the two separator images, clamped below to 110 and above to
		// height minus 2.
		this.contentHeight = this.height - lowerBar.height - upperBar.height;

		if (this.contentHeight < 110)
		{
			this.contentHeight = 110;
		}

		if (this.contentHeight > this.height - 2)
		{
			this.contentHeight = this.height - 2;
		}

		// lowerY is the y of the lower separator. If that would leave a gap under it, it is pushed
		// down so it touches the bottom edge.
		int lowerY = this.contentHeight + 1;

		if (lowerY + lowerBar.height < this.height)
		{
			lowerY = this.height - lowerBar.height;
		}

		// upperBar sits contentHeight plus its own height above lowerY, so contentTop equals lowerY
		// minus contentHeight. Example: height 200 and both separators 10 high give contentHeight
		// 180, lowerY = 190, upperY = 0 and contentTop = 10, so content runs from y 10 to y 190.
		int upperY = lowerY - this.contentHeight - upperBar.height;
		this.contentTop = upperY + upperBar.height;
		upperBar.setPosition(0, upperY);
		lowerBar.setPosition(0, lowerY);
		upperBar.setAnchor(2);
		lowerBar.setAnchor(2);
		// The header and the lists start 3 pixels below the upper separator.
		this.headerY = this.contentTop + 3;
		this.headerItem = this.newItem(0);
		this.headerItem.style |= 8;
		this.headerItem.setPosition(0, this.headerY);
		this.headerItem.setAnchor(2);
		// The header text stays empty until showScreen sets it for the first screen.
		this.headerItem.setText(null);
		this.headerItem.setSize(super.width - 4, this.headerItem.height);
		this.addFirst(this.headerItem);
		// Holds every per-screen widget; showScreen empties it before each builder runs.
		this.rootGroup = new LayoutBox(super.canvas);
		this.rootGroup.layout = 1;
		this.addFirst(this.rootGroup);
		super.canvas.needsRepaint = true;
	}

	/**
	 * Three label variants that differ in the fifth argument, and for 2 also in the last one. The
	 * default variant uses 15637760, the value selection code writes back on deselected labels,
	 * and variant 2 uses 16776960, the value written on selected ones.
	 */
	public MarqueeLabel newItem(int variant)
	{
		switch (variant)
		{
			case 0:
			{
				return new MarqueeLabel(super.canvas.smallFont, 0, 0, 0, 5110272, 10446848, 0);
			}
			case 2:
			{
				return new MarqueeLabel(super.canvas.smallFont, 0, 0, 0, 16776960, 10446848, 2);
			}
			default:
			{
				return new MarqueeLabel(super.canvas.smallFont, 0, 0, 0, 15637760, 10446848, 0);
			}
		}
	}

	/**
	 * After this call headerItem and rootGroup are null, so showScreen must not be called on the
	 * instance again.
	 */
	public void dispose()
	{
		super.canvas.releaseSounds();
		this.clearFields();
		this.headerItem = null;
		this.items = null;
		this.rootGroup = null;
		this.clearChildren();
	}

	/**
	 * Drops every reference held by a single screen so a handler cannot reach widgets of the
	 * previous one. items, itemCount, headerItem, rootGroup and titleSprite are handled by the
	 * callers.
	 */
	private void clearFields()
	{
		this.slotLabels = null;
		this.nextEventGroup = null;
		this.dialog = null;
		this.slotValues = null;
		this.soundEnabledFlag = null;
		this.slotNames = null;
		this.keyALabel = null;
		this.keyBLabel = null;
		this.pressKeyLabel = null;
		this.keyAValue = null;
		this.keyBValue = null;
		this.countryLabel = null;
		this.difficultyLabel = null;
		this.difficultyValue = null;
		this.pageTitle = null;
		this.textItem = null;
		this.flagSprite = null;
		this.optionsGroup = null;
		this.anyKeyLabel = null;
		this.noLabel = null;
		this.pickerGroup = null;
		this.languageItem = null;
		this.clearRecordsItem = null;
		this.slotGroup = null;
		this.soundLabel = null;
		this.soundValue = null;
		this.playerLabel = null;
		this.hintsLabel = null;
		this.hintsValue = null;
		this.yesLabel = null;
	}

	public void showScreen(int screen) throws IOException
	{
		switch (screen)
		{
			case 11:
			{
				if (this.gameState.gameType == 0)
				{
					this.headerItem.setTextIdQuietly(7);
				}
				else
				{
					this.headerItem.setTextIdQuietly(6);
				}
			}
			break;
			case 12:
			{
				// Event 7 or more uses id 30; lower events map directly, for example event 3
				// gives id 25.
				if (this.gameState.event >= 7)
				{
					this.headerItem.setTextIdQuietly(30);
				}
				else
				{
					this.headerItem.setTextIdQuietly(22 + this.gameState.event);
				}
			}
			break;
			default:
			{
				this.headerItem.setTextIdQuietly(headerIds[screen]);
			}
		}

		if (screen == 0)
		{
			this.headerItem.visible = false;
		}
		else
		{
			this.headerItem.visible = true;
		}

		// rootGroup starts just under the header, overlapping it by 3 pixels. Its height ends it at
		// contentTop + contentHeight. Example: contentTop 10, contentHeight 180, headerY 13 and
		// header height 12 give y 22 and height 168, which ends at 190.
		this.rootGroup.setPosition(0, this.headerY + this.headerItem.height - 3);
		this.rootGroup.setSize(super.width, this.contentTop + this.contentHeight - this.headerY - this.headerItem.height + 3);

		if (this.titleSprite != null)
		{
			this.removeChild(this.titleSprite);
			this.titleSprite = null;
		}

		// Clears the fields before the builders recreate them; resetting items, itemCount and
		// selectedIndex makes the first label added by addItem the selected one again.
		this.clearFields();
		this.rootGroup.clearChildren();
		this.rootGroup.setGap(0);
		this.items = null;
		this.itemCount = 0;
		this.selectedIndex = 0;
		// Set before the builders because showMessage chooses its text by screenId.
		this.screenId = screen;

		switch (screen)
		{
			case 0:
			{
				this.buildStartScreen();
			}
			break;
			case 1:
			{
				this.buildPlayersScreen();
			}
			break;
			case 2:
			{
				this.buildCountryScreen();
			}
			break;
			case 3:
			{
				this.buildTrainingScreen();
			}
			break;
			case 4:
			{
				this.buildResultsScreen();
			}
			break;
			case 5:
			{
				this.buildStandingsScreen();
			}
			break;
			case 6:
			{
				this.buildNameEditScreen();
			}
			break;
			case 7:
			case 8:
			{
				this.showMessage();
			}
			break;
			case 9:
			{
				this.buildOptionsScreen();
			}
			break;
			case 10:
			{
				// Screen 10 is a plain two-item list, so its keys go through handleConfirmKey and
				// then handleDefaultKey for movement.
				super.canvas.setSoftKeys(112, -1);
				this.addItemsFromIds(confirmIds);
			}
			break;
			case 11:
			{
				this.buildRecordsScreen();
			}
			break;
			case 12:
			{
				// Training gets the four trainingMenuIds. Otherwise event picks the three- or
				// four-item list, and handleGameMenuKey must branch the same way.
				if (this.gameState.gameType == 1)
				{
					super.canvas.setSoftKeys(112, 111);
					this.addItemsFromIds(trainingMenuIds);
				}
				else
				{
					super.canvas.setSoftKeys(112, 18);

					if (this.gameState.event >= 7)
					{
						this.addItemsFromIds(shortMenuIds);
					}
					else
					{
						this.addItemsFromIds(menuIds);
					}
				}
			}
			break;
			case 16:
			{
				this.buildLanguageScreen();
			}
			break;
		}

		// Called after every switch so the new screen starts with the canvas key state cleared.
		super.canvas.clearKeys();
		super.canvas.needsRepaint = true;
	}

	private void buildStartScreen() throws IOException
	{
		super.canvas.setSoftKeys(112, 14);
		super.canvas.loadSound(0);

		// Starts sound 0 with argument -1 unless it is already the current sound with playState 1,
		// so re-entering the start screen does not restart it.
		if (super.canvas.currentSoundId != 0 || super.canvas.playState != 1)
		{
			super.canvas.playSound(0, -1);
		}

		this.titleSprite = new FrameSprite(GameCanvas.loadImage(115, 2));
		this.titleSprite.setPosition(0, this.contentTop + 1);
		this.titleSprite.setAnchor(2);
		this.addFirst(this.titleSprite);

		// Overrides the position showScreen gave rootGroup so the list starts under the title
		// instead of under the hidden header, and still ends at contentTop + contentHeight.
		this.rootGroup.setPosition(0, this.headerY + this.titleSprite.height);
		this.rootGroup.setSize(super.width,
			this.contentTop + this.contentHeight - this.headerY - this.titleSprite.height);
		this.addItemsFromIds(startMenuIds);

		// Returning to the start screen always resets gameType, roundStarted and gameInProgress, which the other
		// screens use to decide where to go next.
		this.gameState.gameType = 0;
		this.gameState.roundStarted = false;
		this.gameState.gameInProgress = false;
	}

	/**
	 * Builds a vertical list with each label overlapping the next by 3 pixels; handleDefaultKey
	 * moves through it and the screen's own handler reads selectedIndex.
	 */
	private void addItemsFromIds(int[] ids)
	{
		this.rootGroup.layout = 1;
		this.rootGroup.setGap(-3);

		for (int i = 0; i < ids.length; ++i)
		{
			this.addItem(GameCanvas.lookupString(ids[i]));
		}
	}

	/**
	 * Builds seven selectable rows in the order selectOption and handleOptionsKey number them: key
	 * A, key B, the difficulty option, the sound toggle, the hints toggle, then two single-label rows. It
	 * also builds a hidden pressKeyLabel shown while waiting for a key and a hidden confirm picker.
	 */
	private void buildOptionsScreen()
	{
		this.rootGroup.layout = 0;
		this.inputActive = false;
		this.pickerActive = false;
		this.yesHighlighted = false;

		this.optionsGroup = new LayoutBox(super.canvas);
		this.optionsGroup.layout = 1;
		this.optionsGroup.setSize(super.width - 4, 0);
		this.rootGroup.addFirst(this.optionsGroup);
		this.optionsGroup.setAnchor(2);
		this.optionsGroup.setGap(-3);

		LayoutBox keyARow = new LayoutBox(super.canvas);
		keyARow.setSize(super.width - 4, 0);
		keyARow.setAnchor(2);
		this.optionsGroup.addLast(keyARow);

		this.keyALabel = this.newItem(1);
		this.keyALabel.setAnchor(9);
		keyARow.addLast(this.keyALabel);
		this.keyALabel.setText(GameCanvas.lookupString(51) + " A:");

		this.keyAValue = this.newItem(1);
		this.keyAValue.setAnchor(11);
		keyARow.addLast(this.keyAValue);
		// The value text comes from localizeText on a marker string, and it is refreshed the same
		// way when a new key is assigned.
		this.keyAValue.setText(super.canvas.localizeText("%"));
		keyARow.pack();

		LayoutBox keyBRow = new LayoutBox(super.canvas);
		keyBRow.setSize(super.width - 4, 0);
		keyBRow.setAnchor(2);
		this.optionsGroup.addLast(keyBRow);

		this.keyBLabel = this.newItem(1);
		this.keyBLabel.setAnchor(9);
		keyBRow.addLast(this.keyBLabel);
		this.keyBLabel.setText(GameCanvas.lookupString(51) + " B:");

		this.keyBValue = this.newItem(1);
		this.keyBValue.setAnchor(11);
		keyBRow.addLast(this.keyBValue);
		this.keyBValue.setText(super.canvas.localizeText("^"));
		keyBRow.pack();

		LayoutBox difficultyRow = new LayoutBox(super.canvas);
		difficultyRow.setSize(super.width - 4, 0);
		difficultyRow.setAnchor(2);
		this.optionsGroup.addLast(difficultyRow);

		this.difficultyLabel = this.newItem(1);
		this.difficultyLabel.setAnchor(9);
		difficultyRow.addLast(this.difficultyLabel);
		this.difficultyLabel.setTextId(72);

		this.difficultyValue = this.newItem(1);
		this.difficultyValue.setAnchor(11);
		difficultyRow.addLast(this.difficultyValue);
		// gameState.difficulty cycles 0 to 2 in handleOptionsKey, so ids 73 to 75 are shown here.
		this.difficultyValue.setTextId(73 + this.gameState.difficulty);
		difficultyRow.pack();

		LayoutBox soundRow = new LayoutBox(super.canvas);
		soundRow.setSize(super.width - 4, 0);
		soundRow.setAnchor(2);
		this.optionsGroup.addLast(soundRow);

		this.soundLabel = this.newItem(1);
		this.soundLabel.setAnchor(9);
		soundRow.addLast(this.soundLabel);
		this.soundLabel.setTextId(47);

		this.soundValue = this.newItem(1);
		this.soundValue.setAnchor(11);
		soundRow.addLast(this.soundValue);

		// A set flag shows id 50 and a clear flag shows id 49; handleOptionsKey keeps the same
		// mapping when toggling.
		if (this.gameState.soundOff)
		{
			this.soundValue.setTextId(50);
		}
		else
		{
			this.soundValue.setTextId(49);
		}

		soundRow.pack();

		LayoutBox hintsRow = new LayoutBox(super.canvas);
		hintsRow.setSize(super.width - 4, 0);
		hintsRow.setAnchor(2);
		this.optionsGroup.addLast(hintsRow);

		this.hintsLabel = this.newItem(1);
		this.hintsLabel.setAnchor(9);
		hintsRow.addLast(this.hintsLabel);
		this.hintsLabel.setTextId(53);

		this.hintsValue = this.newItem(1);
		this.hintsValue.setAnchor(11);
		hintsRow.addLast(this.hintsValue);

		if (this.gameState.hintsOff)
		{
			this.hintsValue.setTextId(50);
		}
		else
		{
			this.hintsValue.setTextId(49);
		}

		hintsRow.pack();

		this.languageItem = this.newItem(1);
		this.languageItem.setAnchor(1);
		this.optionsGroup.addLast(this.languageItem);
		this.languageItem.setSize(super.width - 4, this.languageItem.height);
		this.languageItem.setTextIdQuietly(102);

		this.clearRecordsItem = this.newItem(1);
		this.clearRecordsItem.setAnchor(1);
		this.optionsGroup.addLast(this.clearRecordsItem);
		this.clearRecordsItem.setSize(super.width - 4, this.clearRecordsItem.height);
		this.clearRecordsItem.setTextIdQuietly(48);

		this.optionCount = 7;

		this.optionsGroup.pack();

		this.pressKeyLabel = this.newItem(1);
		this.pressKeyLabel.setAnchor(10);
		this.rootGroup.addFirst(this.pressKeyLabel);
		this.pressKeyLabel.setTextId(52);
		this.pressKeyLabel.visible = false;

		this.pickerGroup = new LayoutBox(super.canvas);
		this.pickerGroup.layout = 1;
		this.rootGroup.addFirst(this.pickerGroup);
		this.pickerGroup.setAnchor(10);
		this.pickerGroup.setGap(-3);
		this.pickerGroup.visible = false;

		MarqueeLabel pickerHint = this.newItem(1);
		pickerHint.setAnchor(2);
		this.pickerGroup.addLast(pickerHint);
		pickerHint.setTextId(54);

		LayoutBox pickerRow = new LayoutBox(super.canvas);
		pickerRow.setSize(72, 0);
		pickerRow.setAnchor(2);
		this.pickerGroup.addLast(pickerRow);

		this.yesLabel = this.newItem(1);
		this.yesLabel.setAnchor(9);
		pickerRow.addLast(this.yesLabel);
		this.yesLabel.setTextId(70);

		// Variant 2 makes noLabel start in the highlighted colour, which matches yesHighlighted
		// being false when the picker opens.
		this.noLabel = this.newItem(2);
		this.noLabel.setAnchor(11);
		pickerRow.addLast(this.noLabel);
		this.noLabel.setTextId(71);
		pickerRow.pack();

		this.pickerGroup.pack();
		// selectOption returns early when asked for the current row, so -1 is set first to force
		// row 0 to be painted as selected.
		this.selectedIndex = -1;
		this.selectOption(0);
		super.canvas.setSoftKeys(112, 111);
		super.canvas.needsRepaint = true;
	}

	/**
	 * Repaints the previous row with the normal colour and style 0, then the new row with 16776960
	 * and style 10. Indexes outside 0-6, including the initial -1, fall through both switches
	 * without effect.
	 */
	private void selectOption(int row)
	{
		if (row == this.selectedIndex)
		{
			return;
		}

		switch (this.selectedIndex)
		{
			case 0:
			{
				this.keyALabel.color = this.keyAValue.color = 15637760;
				this.keyALabel.style = this.keyAValue.style = 0;
			}
			break;
			case 1:
			{
				this.keyBLabel.color = this.keyBValue.color = 15637760;
				this.keyBLabel.style = this.keyBValue.style = 0;
			}
			break;
			case 2:
			{
				this.difficultyLabel.color = this.difficultyValue.color = 15637760;
				this.difficultyLabel.style = this.difficultyValue.style = 0;
			}
			break;
			case 3:
			{
				this.soundLabel.color = this.soundValue.color = 15637760;
				this.soundLabel.style = this.soundValue.style = 0;
			}
			break;
			case 4:
			{
				this.hintsLabel.color = this.hintsValue.color = 15637760;
				this.hintsLabel.style = this.hintsValue.style = 0;
			}
			break;
			case 5:
			{
				this.languageItem.color = 15637760;
				this.languageItem.style = 0;
			}
			break;
			case 6:
			{
				this.clearRecordsItem.color = 15637760;
				this.clearRecordsItem.style = 0;
			}
		}

		switch (row)
		{
			case 0:
			{
				this.keyALabel.color = this.keyAValue.color = 16776960;
				this.keyALabel.style = this.keyAValue.style = 10;
			}
			break;
			case 1:
			{
				this.keyBLabel.color = this.keyBValue.color = 16776960;
				this.keyBLabel.style = this.keyBValue.style = 10;
			}
			break;
			case 2:
			{
				this.difficultyLabel.color = this.difficultyValue.color = 16776960;
				this.difficultyLabel.style = this.difficultyValue.style = 10;
			}
			break;
			case 3:
			{
				this.soundLabel.color = this.soundValue.color = 16776960;
				this.soundLabel.style = this.soundValue.style = 10;
			}
			break;
			case 4:
			{
				this.hintsLabel.color = this.hintsValue.color = 16776960;
				this.hintsLabel.style = this.hintsValue.style = 10;
			}
			break;
			case 5:
			{
				this.languageItem.color = 16776960;
				this.languageItem.style = 10;
			}
			break;
			case 6:
			{
				this.clearRecordsItem.color = 16776960;
				this.clearRecordsItem.style = 10;
			}
		}

		// Recorded only after both rows are repainted, because the first switch needs the old
		// index.
		this.selectedIndex = row;
	}

	private void buildPlayersScreen()
	{
		this.rootGroup.layout = 1;
		this.rootGroup.setGap(-3);

		for (int i = 0; i < 4; ++i)
		{
			// Builds "1 " plus string 57 for the first item and the number plus string 58 for the
			// rest. handlePlayersKey stores the chosen index plus one, so 1 to 4, into playerCount.
			this.addItem(Integer.toString(i + 1) + " "
				+ GameCanvas.lookupString((i == 0) ? 57 : 58));
		}

		super.canvas.setSoftKeys(112, 111);
	}

	/**
	 * Shows the country of entry currentEntrant as a frame of the flag image between two
	 * arrows, its text id 76 + value, and string 57 with currentEntrant + 1 at the bottom.
	 * handleCountryKey changes the value through setCountry.
	 */
	private void buildCountryScreen() throws IOException
	{
		this.rootGroup.layout = 0;

		LayoutBox countryGroup = new LayoutBox(super.canvas);
		countryGroup.layout = 1;
		countryGroup.setAnchor(10);
		countryGroup.setGap(3);
		this.rootGroup.addFirst(countryGroup);

		LayoutBox flagRow = new LayoutBox(super.canvas);
		flagRow.layout = 2;
		flagRow.setAnchor(2);
		flagRow.setGap(8);
		countryGroup.addLast(flagRow);

		Image arrowImage = GameCanvas.loadImage(115, 1);
		FrameSprite arrowLeft = new FrameSprite(arrowImage, 5, 7);
		arrowLeft.setAnchor(8);
		flagRow.addLast(arrowLeft);

		LayoutBox flagFrame = new LayoutBox(super.canvas);
		flagFrame.setAnchor(8);
		flagFrame.borderColor = 15637760;
		flagFrame.flags = 2;

		FrameSprite arrowRight = new FrameSprite(arrowImage, 5, 7);
		arrowRight.setFrame(1);
		arrowRight.setAnchor(8);

		Image flagImage = GameCanvas.loadImage(122, 13);
		this.flagSprite = new FrameSprite(flagImage, flagImage.getWidth(), 36);
		this.flagSprite.setAnchor(10);
		// handleCountryKey keeps countries between 0 and 10, so the flag image is given frame
		// indexes in that range.
		this.flagSprite.setFrame(this.gameState.countries[this.gameState.currentEntrant]);
		flagFrame.addFirst(this.flagSprite);
		flagFrame.pack();
		flagRow.addLast(flagFrame);
		flagRow.addLast(arrowRight);
		flagRow.pack();

		this.countryLabel = this.newItem(2);
		this.countryLabel.setAnchor(2);
		countryGroup.addLast(this.countryLabel);
		this.countryLabel.setTextId(76 + this.gameState.countries[this.gameState.currentEntrant]);
		countryGroup.pack();

		MarqueeLabel playerLabel = this.newItem(1);
		playerLabel.setAnchor(14);
		this.rootGroup.addFirst(playerLabel);
		playerLabel
			.setText(GameCanvas.lookupString(57) + " " + Integer.toString(this.gameState.currentEntrant + 1));
		super.canvas.setSoftKeys(112, 111);
	}

	/**
	 * Lists ids 22 to 28; handleTrainingKey copies the chosen index into gameState.event, so event
	 * is 0 to 6 after this screen.
	 */
	private void buildTrainingScreen()
	{
		this.rootGroup.layout = 1;
		this.rootGroup.setGap(-3);

		for (int i = 0; i < 7; ++i)
		{
			this.addItem(GameCanvas.lookupString(22 + i));
		}

		this.gameState.gameType = 1;
		this.gameState.roundStarted = false;
		super.canvas.setSoftKeys(112, 111);
	}

	/**
	 * Lists ids 103 to 107; handleLanguageKey stores the chosen index in gameState.language and
	 * reloads locale data when it changes. The right soft key is -1 while languageChosen is false, and
	 * handleLanguageKey ignores 4194304 in that case.
	 */
	private void buildLanguageScreen()
	{
		this.rootGroup.layout = 1;
		this.rootGroup.setGap(-3);

		for (int i = 0; i < 5; ++i)
		{
			this.addItem(GameCanvas.lookupString(103 + i));
		}

		if (this.gameState.languageChosen)
		{
			super.canvas.setSoftKeys(112, 111);
		}
		else
		{
			super.canvas.setSoftKeys(112, -1);
		}
	}

	private void showMessage() throws IOException
	{
		this.rootGroup.layout = 0;
		String text;

		// Screen 8 joins four strings with the MIDlet-Version property from the application
		// descriptor. Screen 7 shows string 38 with gameType 0 and string 31 + event otherwise.
		if (this.screenId == 8)
		{
			text = GameCanvas.lookupString(98) + ", " + GameCanvas.lookupString(99) + " "
				+ super.canvas.game.getAppProperty("MIDlet-Version")
				+ GameCanvas.lookupString(100) + GameCanvas.lookupString(101);
		}
		else if (this.gameState.gameType == 0)
		{
			text = GameCanvas.lookupString(38);
		}
		else
		{
			text = GameCanvas.lookupString(31 + this.gameState.event);
		}

		this.dialog = new PagedTextBox(super.canvas);
		// The popup takes rootGroup's size, so it relies on showScreen having sized rootGroup
		// before this builder runs.
		this.dialog.setSize(this.rootGroup.width, this.rootGroup.height);
		this.dialog.loadText(super.canvas.localizeText(text), 2, 0, 15637760);
		this.rootGroup.addFirst(this.dialog);
		super.canvas.setSoftKeys(-1, 111);
	}

	private void buildNameEditScreen()
	{
		this.rootGroup.layout = 0;
		// Edits a copy of the stored name; names is only written back when handleTextKey
		// confirms.
		this.enteredText = new String(this.gameState.names[this.gameState.currentEntrant]);
		this.textItem = this.newItem(1);
		this.textItem.setAnchor(10);
		this.textItem.setText(this.enteredText);
		this.rootGroup.addFirst(this.textItem);
		this.playerLabel = this.newItem(1);
		this.playerLabel.setAnchor(14);
		this.playerLabel.style |= 8;
		this.playerLabel.setSize(super.width - 4, this.playerLabel.height);
		this.rootGroup.addFirst(this.playerLabel);
		// lastKeyTime and pendingKey both start at -1, so updateBlink does not commit
		// anything until a character key is pressed.
		this.lastBlinkTime = -1;
		this.lastKeyTime = -1;
		this.pendingKey = -1;
		this.cursorX = 0;
		this.cursorPos = 0;
		this.repeatCount = 0;
		super.canvas.setSoftKeys(112, 111);
		this.playerLabel.setTextQuietly(GameCanvas.lookupString(57) + " "
			+ Integer.toString(this.gameState.currentEntrant + 1));
	}

	private void buildStandingsScreen() throws IOException
	{
		this.rootGroup.layout = 0;
		super.canvas.loadSound(1);

		if (super.canvas.currentSoundId != 1 || super.canvas.playState != 1)
		{
			super.canvas.playSound(1, -1);
		}

		LayoutBox centerGroup = new LayoutBox(super.canvas);
		centerGroup.layout = 1;
		this.rootGroup.addFirst(centerGroup);
		centerGroup.setAnchor(2);
		centerGroup.setGap(-3);

		for (int i = 0; i < 4; ++i)
		{
			this.sortOrder[i] = i;
		}

		int count = 4;

		// Orders the four indexes by totalPoints from highest to lowest. Example: points {5, 9, 2,
		// 9} end as order [1, 3, 0, 2], points 9, 9, 5, 2, and tied entries keep the lower index
		// first.
		for (int i = 0; i < count - 1; ++i)
		{
			for (int j = i + 1; j < count; ++j)
			{
				if (this.gameState.totalPoints[this.sortOrder[i]] < this.gameState.totalPoints[this.sortOrder[j]])
				{
					// XOR swap of two different array cells; j is always greater than i, so the
					// cell is never swapped with itself and zeroed.
					this.sortOrder[i] ^= this.sortOrder[j];
					this.sortOrder[j] ^= this.sortOrder[i];
					this.sortOrder[i] ^= this.sortOrder[j];
				}
			}
		}

		if (HighScoreScreen.smallFlagImage == null)
		{
			HighScoreScreen.smallFlagImage = GameCanvas.loadImage(122, 12);
		}

		for (int i = 0; i < count; ++i)
		{
			LayoutBox row = new LayoutBox(super.canvas);
			row.setSize(116, 0);
			row.setAnchor(2);
			centerGroup.addLast(row);

			LayoutBox nameGroup = new LayoutBox(super.canvas);
			nameGroup.layout = 2;
			nameGroup.setAnchor(9);
			nameGroup.setGap(2);
			row.addLast(nameGroup);

			FrameSprite flag = new FrameSprite(HighScoreScreen.smallFlagImage, HighScoreScreen.smallFlagImage.getWidth(),
				9);
			flag.setAnchor(8);
			nameGroup.addLast(flag);
			flag.setFrame(this.gameState.countries[this.sortOrder[i]]);

			MarqueeLabel nameLabel;
			// Entries whose index is below playerCount use variant 2, so the entries taking part
			// stand out from the rest.
			if (this.sortOrder[i] < this.gameState.playerCount)
			{
				nameLabel = this.newItem(2);
			}
			else
			{
				nameLabel = this.newItem(1);
			}

			nameLabel.setAnchor(8);
			nameGroup.addLast(nameLabel);
			nameLabel.setText(this.gameState.names[this.sortOrder[i]]);

			MarqueeLabel pointsLabel;
			if (this.sortOrder[i] < this.gameState.playerCount)
			{
				pointsLabel = this.newItem(2);
			}
			else
			{
				pointsLabel = this.newItem(1);
			}

			pointsLabel.setAnchor(11);
			row.addLast(pointsLabel);
			pointsLabel.setText(Integer.toString(this.gameState.totalPoints[this.sortOrder[i]]));
			row.pack();
		}

		centerGroup.pack();

		// The footer is left out only when event is 7 or more, playerCount is at most 1 and entry
		// 0 sorted last. handleStandingsKey tests the same values to choose its next screen.
		if (this.gameState.event < 7 || this.sortOrder[3] != 0 || this.gameState.playerCount > 1)
		{
			this.nextEventGroup = new LayoutBox(super.canvas);
			this.nextEventGroup.layout = 1;
			this.rootGroup.addFirst(this.nextEventGroup);
			this.nextEventGroup.setAnchor(14);
			this.nextEventGroup.setGap(-3);

			MarqueeLabel nextEventHeading = this.newItem(0);
			nextEventHeading.setAnchor(2);
			this.nextEventGroup.addLast(nextEventHeading);
			nextEventHeading.setTextId(55);

			MarqueeLabel nextEventLabel = this.newItem(2);
			nextEventLabel.setAnchor(2);
			this.nextEventGroup.addLast(nextEventLabel);

			if (this.gameState.event >= 7)
			{
				nextEventLabel.setTextId(29);
			}
			else
			{
				nextEventLabel.setTextId(22 + this.gameState.event);
			}

			this.nextEventGroup.pack();
		}

		super.canvas.setSoftKeys(112, 113);
	}

	private void buildRecordsScreen() throws IOException
	{
		this.rootGroup.layout = 0;

		// In a competition sound 4 is played once if any of the five flags on page event - 1 is set.
		// That indexing requires event to be at least 1 on this path.
		if (this.gameState.gameType == 2)
		{
			super.canvas.setSoftKeys(112, 113);

			for (int i = 0; i < 5; ++i)
			{
				if (this.gameState.newRecords[this.gameState.event - 1][i])
				{
					super.canvas.loadSound(4);
					super.canvas.playSound(4, 0);
					break;
				}
			}
		}
		else
		{
			super.canvas.setSoftKeys(-1, 111);
		}

		this.selectedIndex = -1;
		this.focusRow = -1;

		LayoutBox recordsGroup = new LayoutBox(super.canvas);
		recordsGroup.layout = 1;
		recordsGroup.setAnchor(2);
		recordsGroup.setGap(-3);
		this.rootGroup.addLast(recordsGroup);

		LayoutBox titleRow = new LayoutBox(super.canvas);
		titleRow.layout = 2;
		titleRow.setAnchor(2);
		titleRow.setGap(3);
		recordsGroup.addLast(titleRow);

		Image arrowImage = null;

		// gameType 0 lets the user flip through pages, so only then are arrows placed around the page
		// title.
		if (this.gameState.gameType == 0)
		{
			arrowImage = GameCanvas.loadImage(115, 1);
			FrameSprite arrowLeft = new FrameSprite(arrowImage, 5, 7);
			arrowLeft.setAnchor(8);
			titleRow.addLast(arrowLeft);
		}

		this.pageTitle = this.newItem(2);
		this.pageTitle.setAnchor(8);
		titleRow.addLast(this.pageTitle);
		this.pageTitle.setTextId(30);

		if (this.gameState.gameType == 0)
		{
			FrameSprite arrowRight = new FrameSprite(arrowImage, 5, 7);
			arrowRight.setFrame(1);
			arrowRight.setAnchor(8);
			titleRow.addLast(arrowRight);
		}

		titleRow.pack();
		this.slotGroup = new LayoutBox(super.canvas);
		this.slotGroup.layout = 1;
		this.slotGroup.setAnchor(2);
		this.slotGroup.setGap(-3);
		recordsGroup.addLast(this.slotGroup);

		// Five rows are built, so every recordValues row passed to showRecordsPage may have at most
		// five entries.
		int rowCount = 5;
		this.slotLabels = new MarqueeLabel[rowCount];
		this.slotValues = new MarqueeLabel[rowCount];

		for (int i = 0; i < rowCount; ++i)
		{
			LayoutBox row = new LayoutBox(super.canvas);
			row.setSize(116, 0);
			row.setAnchor(2);
			this.slotGroup.addLast(row);

			this.slotLabels[i] = this.newItem(1);
			this.slotLabels[i].setAnchor(9);
			row.addLast(this.slotLabels[i]);
			this.slotLabels[i].setText(null);

			this.slotValues[i] = this.newItem(1);
			this.slotValues[i].setAnchor(11);
			row.addLast(this.slotValues[i]);
			row.pack();
		}

		this.slotGroup.pack();

		// With gameType 0 browsing starts on page 7; otherwise the page for the current event is shown
		// along with string 2 at the bottom.
		if (this.gameState.gameType == 0)
		{
			this.showRecordsPage(7);
		}
		else
		{
			this.showRecordsPage(this.gameState.event - 1);
			MarqueeLabel pressAnyKey = this.newItem(2);
			pressAnyKey.setAnchor(14);
			this.rootGroup.addFirst(pressAnyKey);
			pressAnyKey.setText(GameCanvas.lookupString(2));
		}
	}

	/**
	 * Shows a page: title id 30 for page 7 and 22 + page otherwise, then one label/value row per
	 * cell with values from formatValue. Flagged cells get the highlight and their flag is
	 * cleared, so each highlight appears only on the first showing.
	 */
	private void showRecordsPage(int page)
	{
		if (page == this.selectedIndex)
		{
			return;
		}

		int headerStringId;
		if (page == 7)
		{
			headerStringId = 30;
		}
		else
		{
			headerStringId = 22 + page;
		}

		this.pageTitle.setTextId(headerStringId);
		// The title text changes width, so its row is laid out again to keep the arrows beside it.
		this.pageTitle.parent.pack();
		int[] values = this.gameState.recordValues[page];
		String[] names = this.gameState.recordNames[page];

		for (int j = 0; j < values.length; ++j)
		{
			if (this.gameState.newRecords[page][j])
			{
				this.slotLabels[j].color = this.slotValues[j].color = 16776960;
				this.slotLabels[j].style = this.slotValues[j].style = 2;
				this.gameState.newRecords[page][j] = false;
			}
			else
			{
				this.slotLabels[j].color = this.slotValues[j].color = 15637760;
				this.slotLabels[j].style = this.slotValues[j].style = 0;
			}

			this.slotLabels[j].setText(names[j]);
			this.slotValues[j].setText(GameCanvas.formatValue(page, values[j]));
		}

		this.selectedIndex = page;
		super.canvas.needsRepaint = true;
	}

	private void buildResultsScreen() throws IOException
	{
		this.rootGroup.layout = 0;
		super.canvas.setSoftKeys(112, 113);
		super.canvas.loadSound(1);

		if (super.canvas.currentSoundId != 1 || super.canvas.playState != 1)
		{
			super.canvas.playSound(1, -1);
		}

		LayoutBox centerGroup = new LayoutBox(super.canvas);
		centerGroup.layout = 1;
		centerGroup.setAnchor(6);
		centerGroup.setGap(-3);
		this.rootGroup.addFirst(centerGroup);

		MarqueeLabel eventLabel = this.newItem(2);
		eventLabel.setAnchor(2);
		centerGroup.addLast(eventLabel);
		// Uses the same id rule as the training list, shifted by one because event here is one
		// higher than the page index.
		eventLabel.setTextId(22 + this.gameState.event - 1);

		for (int i = 0; i < 4; ++i)
		{
			this.sortOrder[i] = i;
		}

		int[] sortValues = new int[4];
		int count = 4;

		for (int i = 0; i < count; ++i)
		{
			// Each entry's value starts with its first tile value on page event - 1. Except on
			// pages 0, 3 and 4, a larger nonzero second or third value replaces it.
			sortValues[i] = this.gameState.results[i][this.gameState.event - 1][0];

			if (this.gameState.event - 1 != 0 && this.gameState.event - 1 != 4
				&& this.gameState.event - 1 != 3)
			{
				for (int j = 1; j < 3; ++j)
				{
					if (this.gameState.results[i][this.gameState.event - 1][j] != 0
						&& sortValues[i] < this.gameState.results[i][this.gameState.event - 1][j])
					{
						sortValues[i] = this.gameState.results[i][this.gameState.event - 1][j];
					}
				}
			}
		}

		// Pages other than 0 and 4 sort from high to low. Pages 0 and 4 sort from low to high and
		// move zeros to the end. Example: values {0, 7, 3, 5} on page 0 end as order [2, 3, 1, 0],
		// showing 3, 5, 7, 0.
		for (int i = 0; i < count - 1; ++i)
		{
			for (int j = i + 1; j < count; ++j)
			{
				if (this.gameState.event - 1 != 0 && this.gameState.event - 1 != 4)
				{
					if (sortValues[this.sortOrder[i]] < sortValues[this.sortOrder[j]])
					{
						this.sortOrder[i] ^= this.sortOrder[j];
						this.sortOrder[j] ^= this.sortOrder[i];
						this.sortOrder[i] ^= this.sortOrder[j];
					}
				}
				else if (sortValues[this.sortOrder[i]] > sortValues[this.sortOrder[j]] && sortValues[this.sortOrder[j]] != 0
					|| sortValues[this.sortOrder[i]] == 0)
				{
					this.sortOrder[i] ^= this.sortOrder[j];
					this.sortOrder[j] ^= this.sortOrder[i];
					this.sortOrder[i] ^= this.sortOrder[j];
				}
			}
		}

		for (int i = 0; i < count; ++i)
		{
			LayoutBox row = new LayoutBox(super.canvas);
			row.setSize(116, 0);
			row.setAnchor(2);
			centerGroup.addLast(row);

			MarqueeLabel nameLabel;
			if (this.sortOrder[i] < this.gameState.playerCount)
			{
				nameLabel = this.newItem(2);
			}
			else
			{
				nameLabel = this.newItem(1);
			}

			nameLabel.setAnchor(9);
			row.addLast(nameLabel);
			nameLabel.setText(this.gameState.names[this.sortOrder[i]]);

			MarqueeLabel scoreLabel;
			if (this.sortOrder[i] < this.gameState.playerCount)
			{
				scoreLabel = this.newItem(2);
			}
			else
			{
				scoreLabel = this.newItem(1);
			}

			scoreLabel.setAnchor(11);
			row.addLast(scoreLabel);
			scoreLabel.setText(GameCanvas.formatValue(this.gameState.event - 1, sortValues[this.sortOrder[i]]));
			row.pack();
		}

		this.anyKeyLabel = this.newItem(2);
		this.anyKeyLabel.setAnchor(14);
		this.rootGroup.addFirst(this.anyKeyLabel);
		this.anyKeyLabel.setText(GameCanvas.lookupString(2));
	}

	/**
	 * Only screen 6 has timed behaviour; a repaint is requested on every tick for every screen.
	 */
	public void update() throws IOException
	{
		switch (this.screenId)
		{
			case 6:
			{
				this.updateBlink();
			}
		}

		super.canvas.needsRepaint = true;
	}

	private void updateBlink() throws IOException
	{
		int currentTime = GameCanvas.timeMillis();

		if (this.lastBlinkTime == -1)
		{
			this.lastBlinkTime = currentTime;
		}

		// The cursor flips between shown and hidden once more than 500 ms have passed since the
		// last flip.
		if (currentTime - this.lastBlinkTime > 500)
		{
			this.cursorVisible = !this.cursorVisible;
			this.lastBlinkTime = currentTime;
		}

		// More than a second without a key commits the pending multi-tap character by moving past
		// it. Example: a letter typed at position 0 at time 1000 moves cursorPos to 1 after time
		// 2000. The cursor never moves beyond position 7 or the text length.
		if (currentTime - this.lastKeyTime > 1000 && this.pendingKey != -1)
		{
			if (this.cursorPos < 7 && this.cursorPos < this.enteredText.length())
			{
				++this.cursorPos;
			}

			this.pendingKey = -1;
			this.cursorX = super.canvas.smallFont.substringWidth(this.enteredText, 0, this.cursorPos);
			super.canvas.needsRepaint = true;
		}
	}

	/**
	 * Screen ids without a case here, such as 13 to 15, only get list movement from
	 * handleDefaultKey.
	 */
	public void handleKeyPress(int key, int action) throws IOException
	{
		switch (this.screenId)
		{
			case 0:
			{
				this.handleStartKey(key, action);
			}
			break;
			case 1:
			{
				this.handlePlayersKey(key, action);
			}
			break;
			case 2:
			{
				this.handleCountryKey(key, action);
			}
			break;
			case 3:
			{
				this.handleTrainingKey(key, action);
			}
			break;
			case 4:
			{
				this.handleResultsKey(key, action);
			}
			break;
			case 5:
			{
				this.handleStandingsKey(key, action);
			}
			break;
			case 6:
			{
				this.handleTextKey(key, action);
			}
			break;
			case 7:
			case 8:
			{
				this.handleMessageKey(key, action);
			}
			break;
			case 9:
			{
				this.handleOptionsKey(key, action);
			}
			break;
			case 10:
			{
				this.handleConfirmKey(key, action);
			}
			break;
			case 11:
			{
				this.handleRecordsKey(key, action);
			}
			break;
			case 12:
			{
				this.handleGameMenuKey(key, action);
			}
			break;
			case 16:
			{
				this.handleLanguageKey(key, action);
			}
			break;
			default:
			{
				this.handleDefaultKey(key, action);
			}
		}
	}

	private void handleStartKey(int key, int actionId) throws IOException
	{
		switch (actionId)
		{
			// 65536 and 2097152 act the same way throughout this class: both trigger the current
			// item.
			case 65536:
			case 2097152:
			{
				switch (this.selectedIndex)
				{
					case 0:
					{
						// Index 0 sets gameType 2 and resets the round before the count choice on
						// screen 1. Index 1 sets gameType 1 before the training list. The other indexes
						// open screens 9, 7, 11 and 8.
						this.gameState.gameType = 2;
						this.gameState.gameInProgress = false;
						super.canvas.resetRound();
						this.showScreen(1);
					}
					break;
					case 1:
					{
						this.gameState.gameType = 1;
						this.showScreen(3);
					}
					break;
					case 2:
					{
						this.showScreen(9);
					}
					break;
					case 3:
					{
						this.showScreen(7);
					}
					break;
					case 4:
					{
						this.showScreen(11);
					}
					break;
					case 5:
					{
						this.showScreen(8);
					}
				}
			}
			break;
			case 4194304:
			{
				super.canvas.stage = 2;
			}
			break;
			default:
			{
				this.handleDefaultKey(key, actionId);
			}
		}
	}

	private void handleOptionsKey(int key, int actionId) throws IOException
	{
		if (this.inputActive)
		{
			boolean keyAssigned = false;

			// When no key bits arrive, an action between 4096 and 8192 is used as the key to
			// assign.
			if (key == 0 && actionId >= 4096 && actionId <= 8192)
			{
				key = actionId;
			}

			if (key >= 1 && key <= 8192)
			{
				if (this.selectedIndex == 0)
				{
					// A key is accepted for key A only if key B does not already hold it, and for
					// key B only if key A does not, so the two never share a key. A refused key
					// leaves the screen waiting.
					if (this.gameState.keyB != key)
					{
						this.gameState.keyA = key;
						this.keyAValue.setText(super.canvas.localizeText("%"));
						keyAssigned = true;
					}
				}
				else if (this.gameState.keyA != key)
				{
					this.gameState.keyB = key;
					this.keyBValue.setText(super.canvas.localizeText("^"));
					keyAssigned = true;
				}
			}

			// Assigning a key or pressing 4194304 leaves the waiting mode and brings the row list
			// back.
			if (keyAssigned || actionId == 4194304)
			{
				this.optionsGroup.visible = true;
				this.pressKeyLabel.visible = false;
				this.inputActive = false;
				super.canvas.setSoftKeys(112, 111);
				super.canvas.needsRepaint = true;
			}
		}
		else if (this.pickerActive)
		{
			switch (actionId)
			{
				case 4096:
				{
					if (!this.yesHighlighted)
					{
						this.yesHighlighted = true;
						this.yesLabel.color = 16776960;
						this.yesLabel.style = 2;
						this.noLabel.color = 15637760;
						this.noLabel.style = 0;
						super.canvas.needsRepaint = true;
					}
					return;
				}
				case 8192:
				{
					if (this.yesHighlighted)
					{
						this.yesHighlighted = false;
						this.yesLabel.color = 15637760;
						this.yesLabel.style = 0;
						this.noLabel.color = 16776960;
						this.noLabel.style = 2;
						super.canvas.needsRepaint = true;
					}
					return;
				}
				// Confirming clears the board and saves only when yesLabel is highlighted.
				// Confirming on noLabel, or 4194304, just closes the picker, and any other
				// action leaves it open through the returns above.
				case 65536:
				case 2097152:
				{
					if (this.yesHighlighted)
					{
						super.canvas.clearRecords();
						super.canvas.saveState(false);
					}
				}
				break;
				case 4194304:
				{
					break;
				}
				default:
				{
					return;
				}
			}

			this.pickerActive = false;
			this.optionsGroup.visible = true;
			this.pickerGroup.visible = false;
			super.canvas.needsRepaint = true;
		}
		else
		{
			switch (actionId)
			{
				case 16384:
				{
					// Moving up from row 0 wraps to the last row and moving down from the last row
					// wraps to 0. A -1 index goes to row 0 in both directions.
					if (this.selectedIndex == -1)
					{
						this.selectOption(0);
					}
					else if (this.selectedIndex == 0)
					{
						this.selectOption(this.optionCount - 1);
					}
					else
					{
						this.selectOption(this.selectedIndex - 1);
					}

					super.canvas.needsRepaint = true;
					break;
				}
				case 32768:
				{
					if (this.selectedIndex == -1)
					{
						this.selectOption(0);
					}
					else if (this.selectedIndex == this.optionCount - 1)
					{
						this.selectOption(0);
					}
					else
					{
						this.selectOption(this.selectedIndex + 1);
					}

					super.canvas.needsRepaint = true;
					break;
				}
				case 65536:
				case 2097152:
				{
					switch (this.selectedIndex)
					{
						case 0:
						{
							this.optionsGroup.visible = false;
							this.pressKeyLabel.visible = true;
							this.inputActive = true;
							super.canvas.setSoftKeys(-1, 111);
						}
						break;
						case 1:
						{
							this.optionsGroup.visible = false;
							this.pressKeyLabel.visible = true;
							this.inputActive = true;
							super.canvas.setSoftKeys(-1, 111);
						}
						break;
						case 2:
						{
							// Cycles the difficulty 0, 1, 2, 0 and shows text id 73 + difficulty.
							this.gameState.difficulty = (this.gameState.difficulty + 1) % 3;
							this.difficultyValue.setTextId(73 + this.gameState.difficulty);
						}
						break;
						case 3:
						{
							// Setting soundOff also stops the canvas player straight away.
							this.gameState.soundOff = !this.gameState.soundOff;

							if (this.gameState.soundOff)
							{
								super.canvas.stopPlayer();
								this.soundValue.setTextId(50);
							}
							else
							{
								this.soundValue.setTextId(49);
							}
						}
						break;
						case 4:
						{
							this.gameState.hintsOff = !this.gameState.hintsOff;

							if (this.gameState.hintsOff)
							{
								this.hintsValue.setTextId(50);
							}
							else
							{
								this.hintsValue.setTextId(49);
							}
						}
						break;
						case 5:
						{
							this.showScreen(16);
							break;
						}
						case 6:
						{
							this.optionsGroup.visible = false;
							this.pickerGroup.visible = true;
							this.pickerActive = true;
						}
						break;
					}

					super.canvas.needsRepaint = true;
					break;
				}
				// Leaves to the start screen with gameType 0, otherwise to the screen 12 menu.
				case 4194304:
				{
					if (this.gameState.gameType == 0)
					{
						this.showScreen(0);
					}
					else
					{
						this.showScreen(12);
					}
				}
				break;
			}
		}
	}

	private void handlePlayersKey(int key, int actionId) throws IOException
	{
		switch (actionId)
		{
			case 65536:
			case 2097152:
			{
				// Items are numbered from 0, so the count stored is 1 to 4, and the name of entry
				// currentEntrant is edited next.
				this.gameState.playerCount = this.selectedIndex + 1;
				this.showScreen(6);
			}
			break;
			case 4194304:
			{
				this.showScreen(0);
			}
			break;
			default:
			{
				this.handleDefaultKey(key, actionId);
			}
		}
	}

	private void handleLanguageKey(int key, int actionId) throws IOException
	{
		switch (actionId)
		{
			case 65536:
			case 2097152:
			{
				// The locale is reloaded only when the choice differs from the stored language.
				if (this.gameState.language != this.selectedIndex)
				{
					this.gameState.language = this.selectedIndex;
					super.canvas.loadLocaleData(this.gameState.language);
				}

				// On the first visit languageChosen is still false, so choosing sets it and goes to the
				// start screen; later visits return to screen 9.
				if (this.gameState.languageChosen)
				{
					this.showScreen(9);
				}
				else
				{
					this.gameState.languageChosen = true;
					this.showScreen(0);
				}
			}
			break;
			case 4194304:
			{
				if (this.gameState.languageChosen)
				{
					this.showScreen(9);
				}
			}
			break;
			default:
			{
				this.handleDefaultKey(key, actionId);
			}
		}
	}

	private void handleCountryKey(int key, int actionId) throws IOException
	{
		int country;

		switch (actionId)
		{
			// 4096 steps the value down and 8192 steps it up, each wrapping between 0 and 10.
			case 4096:
			{
				if (this.gameState.countries[this.gameState.currentEntrant] > 0)
				{
					country = this.gameState.countries[this.gameState.currentEntrant] - 1;
				}
				else
				{
					country = 10;
				}

				this.setCountry(country);
				super.canvas.needsRepaint = true;
				break;
			}
			case 8192:
			{
				if (this.gameState.countries[this.gameState.currentEntrant] < 10)
				{
					country = this.gameState.countries[this.gameState.currentEntrant] + 1;
				}
				else
				{
					country = 0;
				}

				this.setCountry(country);
				super.canvas.needsRepaint = true;
				break;
			}
			case 65536:
			case 2097152:
			{
				// Moves on to the next entry's name until the last of playerCount entries has been
				// set, then starts the round. Example: with playerCount 3, currentEntrant goes 0, 1, 2
				// and then startRound is called.
				if (this.gameState.currentEntrant < this.gameState.playerCount - 1)
				{
					++this.gameState.currentEntrant;
					this.showScreen(6);
				}
				else
				{
					super.canvas.startRound();
				}
			}
			break;
			case 4194304:
			{
				this.showScreen(6);
				break;
			}
		}
	}

	/**
	 * Ignores the current value; otherwise it stores the new one and updates both the text id and
	 * the flag frame so they stay in step.
	 */
	private void setCountry(int country)
	{
		if (country == this.gameState.countries[this.gameState.currentEntrant])
		{
			return;
		}

		this.gameState.countries[this.gameState.currentEntrant] = country;
		this.countryLabel.setTextId(76 + country);
		this.flagSprite.setFrame(country);
	}

	private void handleTextKey(int keyBits, int actionId) throws IOException
	{
		// Every key, even one that types nothing, pushes back the one-second commit in
		// updateBlink.
		this.lastKeyTime = GameCanvas.timeMillis();
		int maxChars = 8;
		int charRow;

		// Maps a single key bit to a charTable row, for example 16 to row 4 and 2048 to the last
		// row; any other value, including several bits together, means no character.
		switch (keyBits)
		{
			case 1:
			{
				charRow = 0;
				break;
			}
			case 2:
			{
				charRow = 1;
				break;
			}
			case 4:
			{
				charRow = 2;
				break;
			}
			case 8:
			{
				charRow = 3;
				break;
			}
			case 16:
			{
				charRow = 4;
				break;
			}
			case 32:
			{
				charRow = 5;
				break;
			}
			case 64:
			{
				charRow = 6;
				break;
			}
			case 128:
			{
				charRow = 7;
				break;
			}
			case 256:
			{
				charRow = 8;
				break;
			}
			case 512:
			{
				charRow = 9;
				break;
			}
			case 2048:
			{
				charRow = 10;
				break;
			}
			default:
			{
				charRow = -1;
			}
		}

		if (charRow == -1)
		{
			switch (actionId)
			{
				// Moving the cursor ends any pending multi-tap cycle, so the next key press types
				// a new character instead of cycling.
				case 4096:
				{
					this.pendingKey = -1;

					if (this.cursorPos > 0)
					{
						--this.cursorPos;
						this.cursorX = super.canvas.smallFont.substringWidth(this.enteredText, 0, this.cursorPos);
						super.canvas.needsRepaint = true;
					}
					break;
				}
				case 8192:
				{
					this.pendingKey = -1;

					if (this.cursorPos < this.enteredText.length())
					{
						++this.cursorPos;
						this.cursorX = super.canvas.smallFont.substringWidth(this.enteredText, 0, this.cursorPos);
						super.canvas.needsRepaint = true;
					}
					break;
				}
				case 65536:
				case 2097152:
				{
					// An empty name is replaced by the entry number followed by "UP", for example
					// "2UP" for currentEntrant 1, before it is stored.
					if (this.enteredText == null || this.enteredText.length() == 0)
					{
						this.enteredText = Integer.toString(this.gameState.currentEntrant + 1) + "UP";
					}

					this.gameState.names[this.gameState.currentEntrant] = new String(this.enteredText);
					this.showScreen(2);
					break;
				}
				case 4194304:
				{
					this.pendingKey = -1;

					// 4194304 on an empty name leaves instead of deleting: back to the previous
					// entry's country screen, or to screen 1 from the first entry.
					if (this.enteredText.length() <= 0)
					{
						if (this.gameState.currentEntrant > 0)
						{
							--this.gameState.currentEntrant;
							this.showScreen(2);
						}
						else
						{
							this.showScreen(1);
						}

						break;
					}

					// Deletes the character before the cursor, or at position 0 the first
					// character.
					if (this.cursorPos > 0)
					{
						this.enteredText = this.enteredText.substring(0, this.cursorPos - 1)
							+ this.enteredText.substring(this.cursorPos, this.enteredText.length());
						--this.cursorPos;
					}
					else
					{
						this.enteredText = this.enteredText.substring(1, this.enteredText.length());
					}

					this.textItem.setText(this.enteredText);
					this.cursorX = super.canvas.smallFont.substringWidth(this.enteredText, 0, this.cursorPos);
					super.canvas.needsRepaint = true;
					break;
				}
			}
		}
		else
		{
			// maxChars caps the name at 8 characters; a key pressed with the cursor at 8 does
			// nothing.
			if (this.cursorPos < maxChars)
			{
				// The same key while pending, no pending key, or the last position keeps the
				// cursor in place and cycles or restarts. A different key while one is pending
				// commits the old character by moving one place on.
				if (this.cursorPos == maxChars - 1 || this.pendingKey == -1
					|| this.pendingKey == keyBits)
				{
					if (keyBits != this.pendingKey)
					{
						this.repeatCount = 0;
					}
					else
					{
						++this.repeatCount;
					}
				}
				else
				{
					++this.cursorPos;
					this.repeatCount = 0;
				}

				// Picks the row's character with wrap. Example: key bit 4 pressed five times
				// quickly gives repeatCount 0 to 4 and shows A, B, C, 2, then A again.
				char ch = charTable[charRow][this.repeatCount % charTable[charRow].length];

				// At the end of the text the character is appended; inside the text it overwrites
				// the character at cursorPos.
				if (this.enteredText.length() == this.cursorPos)
				{
					this.enteredText += new Character(ch).toString();
				}
				else
				{
					char[] chars = this.enteredText.toCharArray();
					chars[this.cursorPos] = ch;
					this.enteredText = new String(chars);
				}

				this.pendingKey = keyBits;
				this.textItem.setText(this.enteredText);
				this.cursorX = super.canvas.smallFont.substringWidth(this.enteredText, 0, this.cursorPos);
				super.canvas.needsRepaint = true;
			}
		}
	}

	private void handleTrainingKey(int key, int actionId) throws IOException
	{
		switch (actionId)
		{
			case 65536:
			case 2097152:
			{
				// event takes the chosen index 0 to 6, which then picks the screen 12 menu
				// and its header.
				this.gameState.event = this.selectedIndex;
				this.showScreen(12);
			}
			break;
			case 4194304:
			{
				this.showScreen(0);
			}
			break;
			default:
			{
				this.handleDefaultKey(key, actionId);
			}
		}
	}

	private void handleGameMenuKey(int key, int actionId) throws IOException
	{
		switch (actionId)
		{
			case 65536:
			case 2097152:
			{
				// Must branch on event exactly as showScreen does for id 12, because the item
				// indexes mean different things in the three- and four-item lists.
				if (this.gameState.event >= 7)
				{
					switch (this.selectedIndex)
					{
						case 0:
						{
							// The first item goes to canvas screen 2 in training or when no screen
							// is recorded in menuIndex. Otherwise it returns to the screen that
							// opened this menu.
							if (this.gameState.gameType == 1 || super.canvas.menuIndex < 0)
							{
								super.canvas.setScreen(2);
							}
							else
							{
								this.showScreen(super.canvas.menuIndex);
							}
						}
						break;
						case 1:
						{
							this.showScreen(9);
						}
						break;
						case 2:
						{
							if (this.gameState.gameType == 1)
							{
								this.showScreen(3);
							}
							else
							{
								this.showScreen(0);
							}
						}
					}
				}
				else
				{
					switch (this.selectedIndex)
					{
						case 0:
						{
							if (this.gameState.gameType == 1 || super.canvas.menuIndex < 0)
							{
								super.canvas.setScreen(2);
							}
							else
							{
								this.showScreen(super.canvas.menuIndex);
							}
						}
						break;
						case 1:
						{
							this.showScreen(7);
						}
						break;
						case 2:
						{
							this.showScreen(9);
						}
						break;
						case 3:
						{
							if (this.gameState.gameType == 1)
							{
								this.showScreen(3);
							}
							else
							{
								this.showScreen(0);
							}
						}
					}
				}
			}
			break;
			// In training the state is saved before returning to the training list; otherwise this
			// behaves like the first menu item.
			case 4194304:
			{
				if (this.gameState.gameType == 1)
				{
					super.canvas.saveState(false);
					this.showScreen(3);
				}
				else
				{
					if (super.canvas.menuIndex < 0)
					{
						super.canvas.setScreen(2);
					}
					else
					{
						this.showScreen(super.canvas.menuIndex);
					}
				}
			}
			break;
			default:
			{
				this.handleDefaultKey(key, actionId);
			}
		}
	}

	private void handleConfirmKey(int key, int actionId) throws IOException
	{
		switch (actionId)
		{
			case 65536:
			case 2097152:
			{
				// The first item goes to canvas screen 2 once roundStarted is set, otherwise to the
				// standings screen. The other item resets gameType, roundStarted and gameInProgress and saves before
				// returning to the start screen.
				if (this.selectedIndex == 0)
				{
					if (this.gameState.roundStarted)
					{
						super.canvas.setScreen(2);
					}
					else
					{
						this.showScreen(5);
					}
				}
				else
				{
					this.gameState.gameType = 0;
					this.gameState.roundStarted = false;
					this.gameState.gameInProgress = false;
					super.canvas.saveState(false);
					this.showScreen(0);
				}
			}
			break;
			default:
			{
				this.handleDefaultKey(key, actionId);
			}
		}
	}

	private void handleMessageKey(int key, int actionId) throws IOException
	{
		switch (actionId)
		{
			// 16384 and 32768 scroll the popup text; only 4194304 leaves.
			case 16384:
			{
				this.dialog.prevPage();
				super.canvas.needsRepaint = true;
				break;
			}
			case 32768:
			{
				this.dialog.nextPage();
				super.canvas.needsRepaint = true;
				break;
			}
			case 4194304:
			{
				if (this.gameState.gameType == 0 || this.screenId == 8)
				{
					this.showScreen(0);
				}
				else
				{
					this.showScreen(12);
				}
			}
			break;
		}
	}

	private void handleStandingsKey(int key, int actionId) throws IOException
	{
		if (actionId == 4194304)
		{
			// Records this screen in menuIndex so the screen 12 menu can return here.
			super.canvas.menuIndex = this.screenId;
			this.showScreen(12);
		}
		else
		{
			if (this.gameState.event >= 7)
			{
				// Reads sortOrder as left by buildStandingsScreen, so it must run while that
				// screen's order is still current.
				if (this.gameState.playerCount > 1 || this.sortOrder[3] != 0)
				{
					super.canvas.setScreen(3);
				}
				else
				{
					this.gameState.gameType = 0;
					this.gameState.roundStarted = false;
					this.gameState.gameInProgress = false;
					super.canvas.saveState(false);
					this.showScreen(11);
				}
			}
			else
			{
				super.canvas.setScreen(2);
			}
		}
	}

	private void handleResultsKey(int key, int actionId) throws IOException
	{
		if (actionId == 4194304)
		{
			super.canvas.menuIndex = this.screenId;
			super.canvas.showMenu(12);
		}
		else
		{
			boolean newOverallRecord = false;

			// Checks whether any of the five flags on page 7 is set. With event 7, event becomes
			// 8 and screen 11 shows page 7 through showRecordsPage, which then clears those
			// flags.
			for (int j = 0; j < 5; ++j)
			{
				if (this.gameState.newRecords[7][j])
				{
					newOverallRecord = true;
				}
			}

			if (newOverallRecord && this.gameState.event == 7)
			{
				++this.gameState.event;
				this.showScreen(11);
			}
			else
			{
				this.showScreen(5);
			}
		}
	}

	private void handleRecordsKey(int key, int actionId) throws IOException
	{
		// Outside gameType 0, any action except 4194304 moves on: page 7 opens the standings screen
		// and every other page opens the results screen.
		if (this.gameState.gameType != 0)
		{
			if (actionId == 4194304)
			{
				super.canvas.menuIndex = this.screenId;
				super.canvas.showMenu(12);
			}
			else
			{
				if (this.selectedIndex == 7)
				{
					this.showScreen(5);
				}
				else
				{
					this.showScreen(4);
				}
			}
		}
		else
		{
			switch (actionId)
			{
				case 4096:
				{
					int page;

					// Steps through pages 0 to 7 with wrap, for example back from 0 to 7 and
					// forward from 7 to 0.
					if (this.selectedIndex == 0)
					{
						page = 7;
					}
					else
					{
						page = this.selectedIndex - 1;
					}

					this.showRecordsPage(page);
					super.canvas.needsRepaint = true;
					break;
				}
				case 8192:
				{
					int page;

					if (this.selectedIndex == 7)
					{
						page = 0;
					}
					else
					{
						page = this.selectedIndex + 1;
					}

					this.showRecordsPage(page);
					super.canvas.needsRepaint = true;
					break;
				}
				case 4194304:
				{
					if (this.gameState.gameType == 0)
					{
						this.showScreen(0);
					}
					break;
				}
			}
		}
	}

	/**
	 * Moves through an addItem list with wrap. Example: itemCount 6 and selectedIndex 0 give (6 +
	 * 0 - 1) % 6 = 5 going up. Lists with one item ignore the keys.
	 */
	private void handleDefaultKey(int key, int actionId)
	{
		switch (actionId)
		{
			case 16384:
			{
				if (this.itemCount > 1)
				{
					this.selectItem((this.itemCount + this.selectedIndex - 1) % this.itemCount);
					super.canvas.needsRepaint = true;
				}
				break;
			}
			case 32768:
			{
				if (this.itemCount > 1)
				{
					this.selectItem((this.selectedIndex + 1) % this.itemCount);
					super.canvas.needsRepaint = true;
				}
				break;
			}
		}
	}

	/**
	 * The array holds 8 labels and the longest list built here has 7. The first label gets variant
	 * 2 plus style bit 8 and becomes selected; later ones use variant 1.
	 */
	private void addItem(String content)
	{
		if (this.items == null)
		{
			this.items = new MarqueeLabel[8];
		}

		MarqueeLabel label;

		if (this.itemCount == 0)
		{
			label = this.newItem(2);
			label.style |= 8;
			this.selectedIndex = 0;
		}
		else
		{
			label = this.newItem(1);
		}

		label.setAnchor(2);
		this.rootGroup.addLast(label);
		label.setText(content);
		label.setSize(super.width - 4, label.height);
		this.items[this.itemCount++] = label;
	}

	private void selectItem(int index)
	{
		// Clamps index to the filled range; the modulo results from handleDefaultKey are already
		// inside it.
		if (index <= 0)
		{
			index = 0;
		}
		else if (index >= this.itemCount - 1)
		{
			index = this.itemCount - 1;
		}

		if (index == this.selectedIndex)
		{
			return;
		}

		// Only the old and new labels change, so exactly one label shows the selected colour and
		// style 10 at a time.
		this.items[this.selectedIndex].color = 15637760;
		this.items[this.selectedIndex].style = 0;
		this.items[index].color = 16776960;
		this.items[index].style = 10;
		this.selectedIndex = index;
	}

	public void paint(Graphics g)
	{
		// Colour 0 is black in MIDP's RGB form, so each frame starts from a cleared background
		// before the children draw.
		g.setColor(0);
		g.fillRect(0, 0, super.width, this.height);
		super.paint(g);

		// The text cursor is a vertical line as tall as textItem, drawn in its colour at cursorX
		// pixels from its left edge, and only while cursorVisible is true.
		if (this.screenId == 6 && this.cursorVisible)
		{
			g.setColor(this.textItem.color);
			g.drawLine(this.textItem.getAbsoluteX() + this.cursorX, this.textItem.getAbsoluteY(),
				this.textItem.getAbsoluteX() + this.cursorX, this.textItem.getAbsoluteY()
					+ this.textItem.height);
		}
	}
}
