/*
 * Drives a menu that chooses an item from groups of rows and columns, and learns weights for a
 * computer-side pick. loadImages loads art, lays out slot rectangles, reads grouping and rule
 * data, and either restores learned weights from save record 18 or builds default weights. tick
 * runs a phase machine: phase 0 makes a weighted random first selection, phase 1 waits for
 * pickRandomItem input, and phases 2 and 3 slide the tiles sideways or vertically before
 * advanceAnimation commits the move. draw renders from that shared static state. applyScore
 * adjusts weights after a result, and resetState2 writes them back in the order loadImages reads
 * them.
 */
package unnamed;

import java.io.DataInputStream;

/*
[MENU/UI CLASS]
- This class handles the item selection menu and the item picking for the game
*/
public final class LevelMenu
{
	// UI Stuff
	private static int unitWidth;
	private static int unitHeight;
	private static int optionSpacing;
	private static int itemSpacing;
	/**
	 * Twice a margin of 2% of the display width, so a 240 px wide display gives 2 * 4 = 8. It is
	 * computed when the class is initialised, so Display2.display must exist before this class is
	 * first touched.
	 */
	private static int textMargin = 2 * (2 * Display2.display.getWidth() / 100);
	private static int hoverTextX;
	/**
	 * Width and height of the inner box that item diagrams are clipped and clamped to; both are
	 * set in loadImages.
	 */
	private static int width2;
	private static int itemSz2;
	/**
	 * Row and column of the first selection made in tick phase 0, or -1 until then. draw shows the
	 * hint while the cursor sits here, and input bit 0x20000 jumps back here.
	 */
	private static int m_SelectionHelper;
	private static int m_SelectionHelper2;
	private static Bitmap level_problemOverlay;
	private static MutableString hintText;
	private static boolean cursor_scrollingAnimation_enabled = false;
	/**
	 * Text ids of the row labels; the offense and defense lists share their last id. The one-entry
	 * list is used in viewMode 1, and clampSelection and pickItemForCode test for it by identity.
	 */
	private static int[] menuItems_offense = { 157, 158, 159, 160 };
	private static int[] menuItems_defense = { 161, 162, 163, 160 };
	private static int[] MENUITEMS_DODGE_USERS = { 164 };
	/**
	 * Indexed by a 3-bit value; each row holds two (dx, dy) pairs, and a script code draws two
	 * short strokes from the pen position to those offsets.
	 */
	static byte[][] menuByteUsage = new byte[8][4];
	/**
	 * Holds (x, y) offset pairs for arrow regions 8 to 11, relative to the top-left of the centre
	 * tile; loadImages reads it, so it must be filled before then.
	 */
	static int[] menuByteUsage_indexY;
	private static int posX = 0;
	private static int posY = 0;
	private static BitmapFont headerFont = null;
	private static BitmapFont interiorFont = null;
	private static BitmapFont tabletwoFont = null;
	private static BitmapFont subtitleFont = null;
	private static Flags[] garageItems;
	private static int[] menuItems_itemGroups;
	private static int[][] menuItems_gearRefId;
	private static int menuItems_selectedRow;
	private static int menuItems_selectedColumn;
	private static int cursor_minX;
	private static int cursor_maxX;
	/**
	 * Region 0 is the anchor at (posX, posY), 1 to 4 are the labels of rows 0 to 3, 5 to 7 are the
	 * centre, left and right tiles, and 8 to 11 are the arrows drawn above, below, left and right
	 * of the centre tile.
	 */
	private static Rect[] componentSlotRegions = new Rect[12];
	private static boolean[] componentSlotRegionVisibility = new boolean[12];
	/**
	 * 0 means a first selection is still needed, 1 means idle and waiting for input, 2 means
	 * sliding sideways, and 3 means sliding vertically.
	 */
	private static int menuPhaseIndex = 0;
	/**
	 * Counts the ticks spent in the current phase; tick resets it whenever the phase changes.
	 */
	private static int m_extraTmpHelper = 0;
	private static boolean isLoading = false;
	private static boolean cursor_scrollingAnimation_up = false;  // Up key
	private static boolean cursor_scrollingAnimation_down = false;  // Down key
	private static boolean cursor_scrollingAnimation_xLeft = false;  // Left key
	private static boolean cursor_scrollingAnimation_xRight = false;  // Right Key
	private static Graphics2 graphics2 = null;
	/**
	 * Slide speed per tick in 1/256 pixel, with the fraction carried in scrollRemainder so
	 * rounding never loses distance.
	 */
	private static int scrollSpeed;
	private static int scrollRemainder;
	private static int lastMode = 0;
	
	// graphics resource
	private static Bitmap bgImg = null;
	private static Bitmap cornerBGImg = null;
	private static Bitmap[] crossHairImg1 = new Bitmap[4];
	private static Bitmap dotImg = null;
	private static Bitmap crossHairImg2 = null;
	private static Bitmap speechBubbleImg = null;
	private static Bitmap tabletwoImage = null;
	
	/**
	 * Clamped x and y of each of the eleven diagram nodes, kept across the passes of
	 * drawDefenseComponentSelection.
	 */
	private static int[] baseItemComponentLocations = new int[11];
	private static int[] cursor_minX2 = new int[11];
	/**
	 * Situation vector that rollIndex compares against rule rows; odd slots hold values, and slot
	 * 4 holds a substitute operand.
	 */
	private static byte[] menuByteUsage_Fuzzy = new byte[8];
	/**
	 * Rules of the currently loaded stage, each 8 bytes made of four (operator, operand) pairs.
	 */
	private static byte[][] weatherMap_AutoRain;
	/**
	 * One threshold byte per loaded rule, indexed by global rule index minus nestedIfIndex.
	 */
	private static byte[] weatherValues;
	/**
	 * Per stage (six in all), the byte offset into stream 98 and the rule count; both are filled
	 * outside this class.
	 */
	static int[] ruleOffsets = new int[6];
	static int[] ruleCounts = new int[6];
	/**
	 * Holds the 4-bit nibble of the one stage whose rules are loaded.
	 */
	private static int loadedMask;
	/**
	 * Global index of the first rule of the loaded stage, equal to the sum of the counts of all
	 * earlier stages.
	 */
	private static int nestedIfIndex;
	/**
	 * Rule index behind the last offense pick; -1 when the fallback item was used, which makes
	 * applyScore skip, and 280 for the special case rollIndex returns.
	 */
	private static int potIndex;
	private static int defenseGearIndex;
	private static int[] carIds;
	private static int[][] componentSlotSelections;
	private static int[] candidateIndices;
	private static int[] gearItemPropertiesPools;
	private static int[][] garageItems_selectionOptions;
	private static int pickedCol;
	/**
	 * Maps each global rule index to a 1-based row of menuItems_gearGroupings.
	 */
	private static short[] weatherWindowMap = new short[281];
	/**
	 * Aliases of RaceEngine arrays of (id, weight) pairs, so any weight written here changes those
	 * arrays too.
	 */
	private static int[] offenseWeights;
	/**
	 * Each row holds up to four 3-byte entries: a flag mask the item must fully contain, a minimum
	 * value (compared with the rule threshold and used as minimum level), and a weight.
	 */
	private static byte[][] menuItems_gearGroupings;
	private static int potRows;
	private static int potSlot;
	/**
	 * Offset of the last offense pick's pair inside offenseWeights; applyScore changes the weight
	 * at savedIndex + 1.
	 */
	private static int savedIndex;
	private static int[] storedWeights;
	private static int[] defenseWeights;
	private static int defenseRow;
	private static int DefenseGearRandomIndex;
	/**
	 * When set, the next loadImages restores weights from the save record and then clears this
	 * flag.
	 */
	static boolean restoreSaved = false;
	/**
	 * Item whose flagBits equal 8; when several match, the last one scanned wins.
	 */
	private static Flags fallbackItem;

	/**
	 * Drops every image and text reference; loadImages must run again before draw can be used.
	 */
	static final void releaseImages()
	{
		bgImg = null;
		cornerBGImg = null;
		
		for(int i = 0; i < crossHairImg1.length; i++)
		{
			crossHairImg1[i] = null;
		}
		
		dotImg = null;
		crossHairImg2 = null;
		speechBubbleImg = null;
		tabletwoImage = null;
		level_problemOverlay = null;
		hintText = null;
	}

	static final void loadImages()
	{
		RaceEngine.closeTip();
		// Makes the next draw load background tile 197 once.
		cursor_scrollingAnimation_enabled = true;
		bgImg = Assets.loadImage(171);
		cornerBGImg = Assets.loadImage(172);
		Bitmap image = Assets.loadImage(173);
		// The crosshair strip is cut into four equal-width frames, so a 64 px strip gives four 16
		// px frames.
		int i = image.image.getWidth() / crossHairImg1.length;
		int k = image.image.getHeight();
		for(int l = 0; l < crossHairImg1.length; l++)
			crossHairImg1[l] = Assets.cropImage(image, l * i, 0, i, k);

		dotImg = Assets.loadImage(174);
		crossHairImg2 = Assets.loadImage(175);
		speechBubbleImg = Assets.loadImage(176);
		tabletwoImage = Assets.loadImage(GameFlow.teamIdsAlt[Config.userTeam]);
		unitWidth = bgImg.image.getWidth();
		unitHeight = bgImg.image.getHeight();
		// Text box width is the tile width minus the margin on both sides.
		hoverTextX = unitWidth - (textMargin << 1);
		Display2.display.getWidth();
		Display2.display.getHeight();
		// With a 100 px tile and a 240 px display: 2 * 240 / 100 = 4, times 3 is 12, so 100 - 12 -
		// 12 = 76.
		width2 = unitWidth - 12 - 2 * Display2.display.getWidth() / 100 * 3;
		// With an 80 px tile and a 320 px display: 1% is 3, shifted to 12, so 80 - 24 - 12 = 44.
		itemSz2 = unitHeight - 12 - 12 - (1 * Display2.display.getHeight() / 100 << 2);
		headerFont = Ui.fonts[0];
		interiorFont = Ui.fonts[2];
		tabletwoFont = Ui.fonts[6];
		subtitleFont = Ui.fonts[1];
		// One label row is the header font height plus 2% of the display height, and one tile step
		// is the tile width plus 8% of the display width.
		optionSpacing = headerFont.getHeight() + (1 * Display2.display.getHeight() / 100 << 1);
		itemSpacing = unitWidth + (2 * Display2.display.getWidth() / 100 << 2);
		Rect rect = new Rect();
		int j = 0;
		// Centres the tile plus three label rows vertically in the space below the header, and
		// centres the tile horizontally in the camera view.
		posY = (100 * Display2.display.getHeight() / 100 - Layout.headerHeight - unitHeight - optionSpacing * 3) / 2;
		posX = (Camera.view.width - unitWidth) / 2;
		// Label regions start as empty rectangles at the origin; layoutTiles gives them positions
		// later.
		rect.set(j, j, j, j);
		for(int i1 = 3; i1 >= 0; i1--)
		{
			componentSlotRegions[i1 + 1] = new Rect();
			componentSlotRegions[i1 + 1].copyFrom(rect);
			componentSlotRegionVisibility[i1 + 1] = true;
		}

		rect.set(posX, posY, j, j);
		componentSlotRegions[0] = new Rect();
		componentSlotRegions[0].copyFrom(rect);
		componentSlotRegionVisibility[0] = true;
		// The three tile regions take the full background image size.
		rect.set(j, j, unitWidth, unitHeight);
		for(int j1 = 2; j1 >= 0; j1--)
		{
			componentSlotRegions[j1 + 5] = new Rect();
			componentSlotRegions[j1 + 5].copyFrom(rect);
			componentSlotRegionVisibility[j1 + 5] = true;
		}

		for(int k1 = 3; k1 >= 0; k1--)
		{
			componentSlotRegions[k1 + 8] = new Rect();
			componentSlotRegions[k1 + 8].move(menuByteUsage_indexY[k1 << 1], menuByteUsage_indexY[(k1 << 1) + 1], true);
			componentSlotRegionVisibility[k1 + 8] = true;
		}

		// Weights live in RaceEngine arrays, so later writes here also change RaceEngine's data.
		offenseWeights = RaceEngine.sideIds;
		defenseWeights = RaceEngine.sideRoute;
		try
		{
			// Stream 99 starts with 281 threshold bytes (rollIndex reads them) followed by 281 row
			// numbers, read here as unsigned values.
			DataInputStream datainputstream = Assets.openStream(99);
			datainputstream.skipBytes(281);
			for(int l1 = 0; l1 < 281; l1++)
				weatherWindowMap[l1] = (short) datainputstream.readUnsignedByte();

			datainputstream.close();
			datainputstream = Assets.openStream(100);
			int i2;
			// The first byte is the row count; each row is a byte with its entry count followed by
			// three bytes per entry, read into a 12-byte row.
			menuItems_gearGroupings = new byte[i2 = datainputstream.readUnsignedByte()][12];
			for(int i3 = 0; i3 != i2; i3++)
			{
				int k3 = datainputstream.readUnsignedByte();
				datainputstream.read(menuItems_gearGroupings[i3], 0, k3 * 3);
				if(k3 < 4)
				{
					for(int j4 = k3 * 3; j4 < 4; j4 += 3)
					{
						menuItems_gearGroupings[i3][j4] = -1;
						menuItems_gearGroupings[i3][j4 + 1] = 0;
						menuItems_gearGroupings[i3][j4 + 2] = 0;
					}

				}
			}

			datainputstream.close();
		}
		catch(Exception exception)
		{
			// A read failure is only printed; loading goes on with whatever arrays were filled.
			exception.printStackTrace();
		}
		
		carIds = RaceEngine.routeIds;
		// One row per entry across all four groups in order, and one column per route;
		// pickItemForCode walks carIds.length columns of a row.
		garageItems_selectionOptions = new int[RaceEngine.entryCount][RaceEngine.routeCount];
		int j2;
		if(!restoreSaved)
			j2 = 0;
		else
		{
			// Restore the learned weights from the saved record
			storedWeights = new int[offenseWeights.length / 2 + defenseWeights.length / 2];
			Config.recordBuffer = Config.saveData;
			// Loads record 18 into the save buffer and reads from position 0; each value is masked
			// to 0 to 255 and read in the order resetState2 writes it.
			Assets.loadRecord(18, Config.recordBuffer, 0);
			Config.recordPos = 0;
			for(int l2 = 0; l2 < storedWeights.length; l2++)
				storedWeights[l2] = 0xff & Config.uniqueVals();

			for(int j3 = 0; j3 < garageItems_selectionOptions.length; j3++)
			{
				int ai[] = garageItems_selectionOptions[j3];
				for(int l3 = 0; l3 < ai.length; l3++)
					ai[l3] = 0xff & Config.uniqueVals();

			}

			componentSlotSelections = new int[4][];
			for(int i4 = 0; i4 < componentSlotSelections.length; i4++)
			{
				componentSlotSelections[i4] = new int[RaceEngine.groups[i4].length];
				int ai1[] = componentSlotSelections[i4];
				for(int k4 = 0; k4 < ai1.length; k4++)
					componentSlotSelections[i4][k4] = 0xff & Config.uniqueVals();

			}

			// A one-time flag, so a later loadImages without a new request builds defaults.
			restoreSaved = false;
			j2 = 1;
		}

		if(j2 == 0)
		{
			// Build the default weights
			int j4 = 0;
			// Every item starts with selection weight 1. Items with flagBits -1 leave their option
			// row all zero. Otherwise a route part gets 20 when its flags overlap the item's and,
			// if the item has bit 2 or 4, a level of 6 or more needs part bit 4 and a lower level
			// needs part bit 2.
			componentSlotSelections = new int[4][];
			for(int l4 = 0; l4 != 4; l4++)
			{
				int ai5[] = RaceEngine.groups[l4];

				componentSlotSelections[l4] = new int[ai5.length];
				for(int l = 0; l != ai5.length; l++)
				{
					// j4 runs across all four groups, so option rows follow the order of the
					// groups.
					int ai3[] = garageItems_selectionOptions[j4];  

					Flags np;
					if((np = RaceEngine.itemTable[ai5[l]]).flagBits != -1)
						for(int i1 = 0; i1 != carIds.length; i1++)
						{
							Flags gearItem;
							if((gearItem = RaceEngine.partRoutes[RaceEngine.indexOfCarId(carIds[i1])]).flagBits != -1 && 
								(gearItem.flagBits & np.flagBits) != 0 && ((np.flagBits & 6) == 0 || 
								np.level >= 6 && (gearItem.flagBits & 4) != 0 ||
									np.level < 6 && (gearItem.flagBits & 2) != 0))
								ai3[i1] = 20;
						}

					if(np.flagBits == 8)
						fallbackItem = np;
					j4++;
					componentSlotSelections[l4][l] = 1;
				}

			}

			// Pair p takes its weight from itemTable[p]: bit 1 gives 100, else bit 4 gives 10,
			// else bit 2 gives 100, otherwise 50. For example, flagBits 6 lacks bit 1 but has bit
			// 4, so it gets 10.
			for(int i5 = 0; i5 < offenseWeights.length;)
			{
				if((RaceEngine.itemTable[i5 / 2].flagBits & 1) != 0)
					offenseWeights[i5 + 1] = 100;
				else
				if((RaceEngine.itemTable[i5 / 2].flagBits & 4) != 0)
					offenseWeights[i5 + 1] = 10;
				else
				if((RaceEngine.itemTable[i5 / 2].flagBits & 2) != 0)
					offenseWeights[i5 + 1] = 100;
				else
					offenseWeights[i5 + 1] = 50;
				i5 += 2;
			}

			for(int j5 = 0; j5 < defenseWeights.length;)
			{
				if((RaceEngine.itemTable[j5 / 2].flagBits & 1) != 0)
					defenseWeights[j5 + 1] = 100;
				else
				if((RaceEngine.itemTable[j5 / 2].flagBits & 4) != 0)
					defenseWeights[j5 + 1] = 10;
				else
				if((RaceEngine.itemTable[j5 / 2].flagBits & 2) != 0)
					defenseWeights[j5 + 1] = 100;
				else
					defenseWeights[j5 + 1] = 50;
				j5 += 2;
			}

		} else
		{
			// The first half of the stored values go to the offense weights and the rest to the
			// defense weights.
			int k1 = 0;
			for(int l1 = 0; k1 < offenseWeights.length; l1++)
			{
				offenseWeights[k1 + 1] = storedWeights[l1];
				k1 += 2;
			}

			int i2 = 0;
			for(int l2 = offenseWeights.length / 2; i2 < defenseWeights.length; l2++)
			{
				defenseWeights[i2 + 1] = storedWeights[l2];
				i2 += 2;
			}

			// fallbackItem is not saved, so it is found again by scanning for flagBits 8.
			for(int k2 = 0; k2 < RaceEngine.itemTable.length; k2++)
				if(RaceEngine.itemTable[k2].flagBits == 8)
					fallbackItem = RaceEngine.itemTable[k2];

		}
		// Scratch space for pickItemForCode: (id, weight) pairs and one candidate row per entry.
		gearItemPropertiesPools = new int[RaceEngine.entryCount << 1];
		candidateIndices = new int[RaceEngine.entryCount];
		hintText = null;
		
		// Stays -1 until tick phase 0 records the first selection, so no hint shows before then.
		m_SelectionHelper = -1; 
		m_SelectionHelper2 = -1;	 
		
		level_problemOverlay = Assets.loadImage(177);
		hintText = Assets.getText(321);
	}

	/**
	 * Renders the header, tiles, labels, arrows and the selected item's diagram. graphics2 is held
	 * only during this call and cleared at the end, because the diagram helpers draw through it.
	 */
	static final void draw(Graphics2 staticGraphics, boolean animationCycle)
	{
		// garageItems and the selection only exist after tick phase 0, so nothing is drawn before
		// then.
		if(menuPhaseIndex == 0)
		{
			return;
		}
		
		graphics2 = staticGraphics;
		Camera.view.setWindow(graphics2);
		// Offsets the speech bubble so it is vertically centred against the team image when that
		// image is taller.
		int i = 0;
		if(tabletwoImage.image.getHeight() > speechBubbleImg.image.getHeight())
			i = (tabletwoImage.image.getHeight() - speechBubbleImg.image.getHeight()) / 2;
		
		if(cursor_scrollingAnimation_enabled)
		{
			Assets.backgroundTile = Assets.loadImage(197);
			cursor_scrollingAnimation_enabled = false;
		}
		
		// Background tiles repeated horizontally across the screen
		int tileWidth = Assets.backgroundTile.image.getWidth();
		int tileHeight = Assets.backgroundTile.image.getHeight();
		// Number of tiles is the ceiling of width / tileWidth, so a 240 px display with 64 px
		// tiles gives 3 with remainder 48, hence 4 tiles.
		int l2 = 100 * Display2.display.getWidth() / 100 % tileWidth == 0 ? 100 * Display2.display.getWidth() / 100 / tileWidth
				: 100 * Display2.display.getWidth() / 100 / tileWidth + 1;
		if(100 * Display2.display.getHeight() / 100 % tileHeight == 0)
			Display2.display.getHeight();
		else
			Display2.display.getHeight();
		
		for(int j2 = 0; j2 < l2; j2++)
			staticGraphics.drawImage(Assets.backgroundTile, j2 * tileWidth, 0, 20);

		graphics2.drawImage(speechBubbleImg, 50 * Display2.display.getWidth() / 100, i, 17);

		int headerImgWith = speechBubbleImg.image.getWidth();
		// Holds an x position: the bubble's left edge plus 150, where one marker per
		// Config.timeouts is drawn 20 px apart.
		int totalHeaderHeight = 50 * Display2.display.getWidth() / 100 - headerImgWith / 2 + 150 ;
		int verticalLineOffset = i + speechBubbleImg.image.getHeight() / 2;
		for(int k3 = 0; k3 < Config.timeouts; k3++)
			graphics2.drawImage(crossHairImg2, totalHeaderHeight + k3 * 20 , verticalLineOffset, 36);

		MutableString s = Assets.getText(165); 
		// The label ends 2% of the width left of the first marker, and the dot sits a further dot
		// width plus 2% to the left.
		int l4 = totalHeaderHeight - (headerFont.measure(s) + 2 * Display2.display.getWidth() / 100);
		Ui.drawTextAt(graphics2, subtitleFont, 0xffffff, s, l4, verticalLineOffset, 36);
		
		int i5 = l4 - (dotImg.image.getWidth() + 2 * Display2.display.getWidth() / 100 ); 
		graphics2.drawImage(dotImg, i5, verticalLineOffset, 36);
		
		graphics2.drawImage(tabletwoImage, 50 * Display2.display.getWidth() / 100 - headerImgWith / 2 + 2 * Display2.display.getWidth() / 100, i + speechBubbleImg.image.getHeight() / 2, 6);
		
		//Draw blank canvas
		for(int k4 = 2; k4 >= 0; k4--)
			if(componentSlotRegionVisibility[k4 + 5])
			{
				// Tiles are drawn only while visible; the left and right tiles are positioned but
				// are seen only as they slide through the window.
				graphics2.drawImage(bgImg, componentSlotRegions[k4 + 5].left, componentSlotRegions[k4 + 5].top, 20);
			}

		Camera.restore(graphics2);
		
		// Scroll arrows around the selected slot
		if(!animationCycle)
		{
			// Arrows are skipped on animation-cycle frames; each is a sub-rectangle of cornerBGImg
			// placed around tile 5, and resetAnimation hides them while a slide runs.
			if(componentSlotRegionVisibility[8])
				graphics2.drawRegion(cornerBGImg, 6, 0, 11, 6, 0, componentSlotRegions[5].left + unitWidth / 2,
						componentSlotRegions[5].top + 1 * Display2.display.getHeight() / 100 + 6 + headerFont.getHeight() / 2 + 1 * Display2.display.getHeight() / 100, 17);
			
			if(componentSlotRegionVisibility[9])
				graphics2.drawRegion(cornerBGImg, 6, 5, 11, 6, 0, componentSlotRegions[5].left + unitWidth / 2, componentSlotRegions[5].bottom, 33);
			
			if(componentSlotRegionVisibility[10])
				graphics2.drawRegion(cornerBGImg, 0, 0, 6, 11, 0, componentSlotRegions[5].left, componentSlotRegions[5].top + unitHeight / 2, 6);
			
			if(componentSlotRegionVisibility[11])
				graphics2.drawRegion(cornerBGImg, 17, 0, 6, 11, 0, componentSlotRegions[5].right, componentSlotRegions[5].top + unitHeight / 2, 10);
		}

		Camera.view.setWindow(graphics2);
		
		// The selected row's label is drawn inside the centre tile; the other labels appear in
		// their own regions only while idle in phase 1 and not on animation-cycle frames.
		int i6 = componentSlotRegions[5].left + textMargin;
		Rect worker2 = Assets.workRect;
		for(int k5 = menuItems_itemGroups.length - 1; k5 >= 0; k5--)
			if(k5 == menuItems_selectedRow)
			{
				worker2.set(i6, componentSlotRegions[5].top + 1 * Display2.display.getHeight() / 100, hoverTextX, 12);
				Ui.drawTextId(graphics2, headerFont, 0xffffff, menuItems_itemGroups[k5], worker2, 6);
			}else
			if(menuPhaseIndex == 1 && !animationCycle)
			{
				worker2.set(i6, componentSlotRegions[k5 + 1].top, hoverTextX, 12);
				Ui.drawTextId(graphics2, headerFont, 0xffffff, menuItems_itemGroups[k5], worker2, 6);
			}
		// A row with no group has no item to name, so the icon text is skipped.
		if(menuItems_gearRefId[menuItems_selectedRow] != null)
		{
			Flags item = garageItems[menuItems_gearRefId[menuItems_selectedRow][menuItems_selectedColumn]];
			Ui.drawTextIdAt(graphics2, interiorFont, 0xffff00, item.iconID, 50 * Display2.display.getWidth() / 100 + headerImgWith / 2 - 2 * Display2.display.getWidth() / 100, verticalLineOffset + speechBubbleImg.image.getHeight() / 4, 10);
		}
		
		// During a sideways slide the row label is also drawn in the tile that is sliding in.
		if(menuPhaseIndex == 2)
		{
			int j5;
			if(cursor_scrollingAnimation_xLeft)
			{
				j5 = componentSlotRegions[6].left + textMargin;
				if(menuItems_selectedColumn != cursor_minX)
				{
				}
			} else
			{
				j5 = componentSlotRegions[7].left + textMargin;
			}
			
			worker2.set(j5, componentSlotRegions[5].top, hoverTextX, 12);
			Ui.drawTextId(graphics2, interiorFont, 0xffff00, menuItems_itemGroups[menuItems_selectedRow], worker2, 6);
		}
		
		// The diagram centre sits itemSz2 / 2 above the tile's bottom inset; the clip keeps the
		// diagram inside the inner box.
		int j6 = componentSlotRegions[5].left + componentSlotRegions[5].width / 2;
		int k6 = componentSlotRegions[5].bottom - 6 - itemSz2 / 2;
		graphics2.setClip(j6 - width2 / 2, k6 - itemSz2 / 2, width2 + 1, itemSz2 + 1);
		
		// keyType 0 uses the offense diagram and keyType 1 or 2 the defense diagram; any other
		// type draws no diagram.
		Flags np = garageItems[menuItems_gearRefId[menuItems_selectedRow][menuItems_selectedColumn]]; 
		if(np.keyType == 0)
			drawOffenseComponentSelection(np, j6, k6);
		else
		if(np.keyType == 1 || np.keyType == 2)
			drawDefenseComponentSelection(np, j6, k6);
		
		// While scrolling sideways, also draw the item that slides in
		if(menuPhaseIndex == 2)
		{
			// The incoming neighbour wraps: sliding left from the first column shows the last, and
			// sliding right from the last shows the first.
			Flags np2;
			if(cursor_scrollingAnimation_xLeft)
			{
				if(menuItems_selectedColumn == cursor_minX)
					np2 = garageItems[menuItems_gearRefId[menuItems_selectedRow][cursor_maxX]];
				else
					np2 = garageItems[menuItems_gearRefId[menuItems_selectedRow][menuItems_selectedColumn - 1]];
				j6 = componentSlotRegions[6].left + componentSlotRegions[6].width / 2;
				k6 = componentSlotRegions[6].bottom - 6 - itemSz2 / 2;
				graphics2.setClip(j6 - width2 / 2, k6 - itemSz2 / 2, width2 + 1, itemSz2 + 1);
			} else
			{
				if(menuItems_selectedColumn == cursor_maxX)
					np2 = garageItems[menuItems_gearRefId[menuItems_selectedRow][cursor_minX]];
				else
					np2 = garageItems[menuItems_gearRefId[menuItems_selectedRow][menuItems_selectedColumn + 1]];
				j6 = componentSlotRegions[7].left + componentSlotRegions[7].width / 2;
				k6 = componentSlotRegions[7].bottom - 6 - itemSz2 / 2;
				graphics2.setClip(j6 - width2 / 2, k6 - itemSz2 / 2, width2 + 1, itemSz2 + 1);
			}
			if(np2.keyType == 0)
				drawOffenseComponentSelection(np2, j6, k6);
			else
			if(np2.keyType == 1 || np2.keyType == 2)
				drawDefenseComponentSelection(np2, j6, k6);
		}
		
		// Hint shown while the initial selection is still active
		if(m_SelectionHelper == menuItems_selectedRow && m_SelectionHelper2 == menuItems_selectedColumn)
		{
			// The overlay and a black strip as wide as the text plus two margins are drawn just
			// above Camera.screenY.
			Camera.view.setWindow(graphics2);
			int rowY = tabletwoFont.getHeight() + 1 * Display2.display.getHeight() / 100;
			graphics2.drawImage(level_problemOverlay, 100 * Display2.display.getWidth() / 100, Camera.screenY, 40);
			graphics2.setColor(0);
			graphics2.fillRect(0, Camera.screenY - rowY, tabletwoFont.measure(hintText) + (2 * Display2.display.getWidth() / 100 << 1), rowY);
			Ui.drawTextAt(graphics2, tabletwoFont, 0x00FF00, hintText, 2 * Display2.display.getWidth() / 100, Camera.screenY - rowY / 2, 6);
		}
		graphics2 = null;
	}

	/**
	 * Handles one input code per call, and only while idle in phase 1 and not confirmed.
	 */
	static final void pickRandomItem(int i)
	{
		// While the HUD flashes, any input only resets it.
		if(Hud.flashing)
		{
			Hud.resetState();
			return;
		}
		if(isLoading || menuPhaseIndex != 1)
			return;
		// Outside viewMode 1, bit 0x20000 returns the cursor to the first selection and re-lays
		// the tiles at once.
		if(Config.viewMode != 1 && (i & 0x20000) != 0)
		{
			menuItems_selectedRow = m_SelectionHelper;
			menuItems_selectedColumn = m_SelectionHelper2;
			layoutTiles();
			return;
		}
		
		// Input encoding
		if((i & 0x1010) != 0)
		{
			isLoading = true;
			return;
		}
		// Matches exact values, so codes with other bits combined fall to default and do nothing.
		switch(i)
		{
			case 1: // '\001'
			case 512: 
				// Vertical moves stop at the first and last rows; sideways moves wrap, so they
				// need no bound check.
				if(menuItems_selectedRow == 0)
					return;
				cursor_scrollingAnimation_up = true;
				break;

			case 2: // '\002'
			case 32768:
				if(menuItems_selectedRow == menuItems_itemGroups.length - 1)
					return;
				cursor_scrollingAnimation_down = true;
				break;

			case 4: // '\004'
			case 2048:
				cursor_scrollingAnimation_xLeft = true;
				break;

			case 8: // '\b'
			case 8192:
				cursor_scrollingAnimation_xRight = true;
				break;

			default:
				break;
		}
		// Animation 
		if(cursor_scrollingAnimation_up || cursor_scrollingAnimation_down)
		{
			// Half a row per tick in 1/256 units: optionSpacing 20 gives 5120 / 2 = 2560, which is
			// 10 px per tick, so the two ticks of phase 3 cover exactly one row.
			scrollSpeed = (optionSpacing << 8) / 2;
			if(cursor_scrollingAnimation_up)
				scrollSpeed = -scrollSpeed;
			menuPhaseIndex = 3;
			resetAnimation();
		} else
		if(cursor_scrollingAnimation_xLeft || cursor_scrollingAnimation_xRight)
		{
			// A quarter of a tile step per tick, moved over the four ticks of phase 2; moving
			// right slides the tiles left.
			scrollSpeed = (itemSpacing << 8) / 4;
			if(cursor_scrollingAnimation_xRight)
				scrollSpeed = -scrollSpeed;
			// A one-column row has nothing to slide to, so no animation starts.
			if(cursor_minX == cursor_maxX)
				return;
			menuPhaseIndex = 2;
			resetAnimation();
		}
	}

	/**
	 * Advances the menu one frame and returns true once the choice has been confirmed.
	 */
	static final boolean tick()
	{
		if(isLoading)
			return true;
		
		int phase = menuPhaseIndex;
		switch(menuPhaseIndex)
		{
		case 0: // '\0'
			// k: the selection is fixed and needs no random fallback
			int k = 0;
			menuItems_selectedRow = -1;
			menuItems_selectedColumn = -1;
			if(Config.team == 0)
			{
				garageItems = RaceEngine.itemTable;
				menuItems_gearRefId = RaceEngine.groups;
				menuItems_itemGroups = menuItems_offense;
				
				// Finds the row and column whose item id matches the pick; if several match, the
				// last one wins.
				Flags part = pickItemFor(false);
				for(int i = 0; i < 4; i++)
				{
					int ai[] = RaceEngine.groups[i];
					for(int l = 0; l < ai.length; l++)
					{
						if(garageItems[menuItems_gearRefId[i][l]].id == part.id)
						{
							menuItems_selectedRow = i;
							menuItems_selectedColumn = l;
						}
					}

				}

			} else
			if(Config.viewMode == 1)
			{
				garageItems = RaceEngine.partRoutes;
				menuItems_gearRefId = RaceEngine.routeSteps;
				menuItems_itemGroups = MENUITEMS_DODGE_USERS;
				menuItems_selectedRow = 0;
				k = 1;
			} else
			{
				garageItems = RaceEngine.partRoutes;
				menuItems_gearRefId = RaceEngine.partGroups;
				menuItems_itemGroups = menuItems_defense;
				// The chosen defense play drives the weights below, and pointsTable ends up
				// holding running sums in row order.
				FootballGame.defensePlay = pickItemForCode(0);
				int j1 = 0;
				boolean flag2 = Config.centerY - Config.offset <= 576;
				if(FootballGame.defensePlay.flagBits != -1)
				{
					for(int l1 = 0; l1 < 4; l1++)
					{
						int ai1[] = RaceEngine.partGroups[l1];
						for(int k2 = 0; k2 < ai1.length; k2++)
						{
							Flags np2 = garageItems[menuItems_gearRefId[l1][k2]];
							RaceEngine.pointsTable[l1][k2] = 0;
							// The first entry gets a base weight of 10 or -6 depending on the
							// field test; each entry gets 1 more for a flag overlap and 5 more
							// when the level rule also holds, as in loadImages.
							if(l1 == 0 && k2 == 0)
								if(flag2)
									RaceEngine.pointsTable[l1][k2] = 10;
								else
									RaceEngine.pointsTable[l1][k2] = -6;
							if(np2.flagBits != -1 && (np2.flagBits & FootballGame.defensePlay.flagBits) != 0)
							{
								RaceEngine.pointsTable[l1][k2]++;
								if((FootballGame.defensePlay.flagBits & 6) == 0 || FootballGame.defensePlay.level >= 6 && 
								(np2.flagBits & 4) != 0 || FootballGame.defensePlay.level < 6 && (np2.flagBits & 2) != 0)
									RaceEngine.pointsTable[l1][k2] += 5;
							}
							j1 += RaceEngine.pointsTable[l1][k2];
							RaceEngine.pointsTable[l1][k2] = j1;
						}

					}

				}
				// Picks the first entry whose running sum reaches the roll; weights 10, 0 and 6
				// give sums 10, 10 and 16, so a roll of 11 picks the third entry.
				int roll = RaceEngine.randomRange(1, j1);
				for(int l = 0; l < 4; l++)
				{
					int ai2[] = RaceEngine.partGroups[l];
					for(int i3 = 0; i3 < ai2.length; i3++)
						if(roll <= RaceEngine.pointsTable[l][i3])
						{
							menuItems_selectedRow = l;
							menuItems_selectedColumn = i3;
							// Setting both counters past their bounds leaves both loops at once.
							l = 4;
							i3 = ai2.length;
						}

				}
			}
			// With no match, the row becomes random from 0 to 2 before the third down and 3 from
			// then on.
			if(k == 0 && (menuItems_selectedRow == -1 || menuItems_selectedColumn == -1))
				if(Config.downCount < 3)
					menuItems_selectedRow = RaceEngine.randomRange(0, 2);
				else
					menuItems_selectedRow = 3;
			m_SelectionHelper = menuItems_selectedRow;
			m_SelectionHelper2 = menuItems_selectedColumn;
			// clampSelection must run before layoutTiles, which reads the column range for arrow
			// visibility.
			clampSelection();
			layoutTiles();
			menuPhaseIndex = 1;
			if(k == 0 && (menuItems_selectedRow == -1 || menuItems_selectedColumn == -1))
				menuItems_selectedColumn = RaceEngine.randomRange(cursor_minX, cursor_maxX);
			break;

		case 2: // '\002'
			if(m_extraTmpHelper >= 4)
			{
				advanceAnimation();
				break;
			}
			// Fixed-point step: a speed of 5760 moves 22 px and keeps 128, then 23 px with 0 left,
			// so four ticks move exactly 90 px.
			int k1 = (scrollRemainder += scrollSpeed) / 256;
			scrollRemainder -= k1 << 8;
			if(k1 != 0)
				slideTiles(k1, 0);
			break;

		case 3: // '\003'
			if(m_extraTmpHelper >= 2)
			{
				advanceAnimation();
				break;
			}
			int l2 = (scrollRemainder += scrollSpeed) / 256;
			scrollRemainder -= l2 << 8;
			if(l2 != 0)
				slideTiles(0, l2);
			break;

		default:
			break;
		}
		// The counter restarts whenever the phase changed in this tick.
		if(menuPhaseIndex == phase)
			m_extraTmpHelper++;
		else
			m_extraTmpHelper = 0;
		return isLoading;
	}

	/**
	 * Places the centre tile at posY plus one row step per selected row, with the side tiles one
	 * tile step left and right. Rows above the selection stack down from posY, rows below start at
	 * the tile's bottom, and the selected row's label region is parked one step above posY.
	 */
	private static final void layoutTiles()
	{
		int i = 0;
		int j = posY + menuItems_selectedRow * optionSpacing;
		componentSlotRegions[6].move(posX - itemSpacing, j, true);
		componentSlotRegions[5].move(posX, j, true);
		componentSlotRegions[7].move(posX + itemSpacing, j, true);
		int k = componentSlotRegions[5].top + unitHeight;
		switch(menuItems_selectedRow)
		{
		case 0: // '\0'
			componentSlotRegions[1].move(posX, posY - optionSpacing, true);
			componentSlotRegions[2].move(posX, k, true);
			componentSlotRegions[3].move(posX, k + optionSpacing, true);
			componentSlotRegions[4].move(posX, k + 2 * optionSpacing, true);
			break;

		case 1: // '\001'
			componentSlotRegions[1].move(posX, posY, true);
			componentSlotRegions[2].move(posX, posY - optionSpacing, true);
			componentSlotRegions[3].move(posX, k, true);
			componentSlotRegions[4].move(posX, k + optionSpacing, true);
			break;

		case 2: // '\002'
			componentSlotRegions[1].move(posX, posY, true);
			componentSlotRegions[2].move(posX, posY + optionSpacing, true);
			componentSlotRegions[3].move(posX, posY - optionSpacing, true);
			componentSlotRegions[4].move(posX, k, true);
			break;

		case 3: // '\003'
			componentSlotRegions[1].move(posX, posY, true);
			componentSlotRegions[2].move(posX, posY + optionSpacing, true);
			componentSlotRegions[3].move(posX, posY + 2 * optionSpacing, true);
			componentSlotRegions[4].move(posX, posY - optionSpacing, true);
			break;

		default:
			break;
		}
		// Hides the selected row's label and any label beyond the number of rows.
		for(int l = 3; l >= 0; l--)
			if(l == menuItems_selectedRow || l > menuItems_itemGroups.length - 1)
				componentSlotRegionVisibility[l + 1] = false;
			else
				componentSlotRegionVisibility[l + 1] = true;

		// Hides the up arrow on the first row, the down arrow on the last row, and both side
		// arrows when the row has one column; any other arrow is moved relative to the centre
		// tile.
		for(int i1 = 3; i1 >= 0; i1--)
			if(i1 == 0 && menuItems_selectedRow == 0)
				componentSlotRegionVisibility[8] = false;
			else
			if(i1 == 1 && menuItems_selectedRow == menuItems_itemGroups.length - 1)
				componentSlotRegionVisibility[9] = false;
			else
			if(i1 > 1 && cursor_minX == cursor_maxX)
				componentSlotRegionVisibility[i1 + 8] = false;
			else
			{
				componentSlotRegions[i1 + 8].move(componentSlotRegions[5].left + menuByteUsage_indexY[i1 << 1], componentSlotRegions[5].top + menuByteUsage_indexY[(i1 << 1) + 1], true);
				componentSlotRegionVisibility[i1 + 8] = true;
			}

		// Region 0 is shown only when there is more than one row.
		if(menuItems_itemGroups.length == 1)
			componentSlotRegionVisibility[0] = false;
		else
			componentSlotRegionVisibility[0] = true;
	}

	/**
	 * Hides labels and arrows so only the tiles move during a slide, and restarts the tick counter
	 * and the carried fraction.
	 */
	private static final void resetAnimation()
	{
		m_extraTmpHelper = 0;
		scrollRemainder = 0;
		componentSlotRegionVisibility[0] = false;
		for(int i = 3; i >= 0; i--)
		{
			componentSlotRegionVisibility[i + 8] = false;
			componentSlotRegionVisibility[i + 1] = false;
		}

	}

	/**
	 * Commits a slide: a vertical move changes the row and recomputes its column range, which may
	 * reset the column, and a sideways move wraps between cursor_minX and cursor_maxX.
	 */
	private static final void advanceAnimation()
	{
		if(cursor_scrollingAnimation_up || cursor_scrollingAnimation_down)
		{
			menuItems_selectedRow += cursor_scrollingAnimation_up ? -1 : 1;
			clampSelection();
		}
		if(cursor_scrollingAnimation_xLeft)
		{
			if(menuItems_selectedColumn == cursor_minX)
				menuItems_selectedColumn = cursor_maxX;
			else
				menuItems_selectedColumn--;
		} else
		if(cursor_scrollingAnimation_xRight)
		{
			if(menuItems_selectedColumn == cursor_maxX)
				menuItems_selectedColumn = cursor_minX;
			else
				menuItems_selectedColumn++;
		}
		// Snaps all regions to exact positions, discarding the slide offsets, then clears the
		// direction flags and returns to idle.
		layoutTiles();
		cursor_scrollingAnimation_xLeft = false;
		cursor_scrollingAnimation_xRight = false;
		cursor_scrollingAnimation_down = false;
		cursor_scrollingAnimation_up = false;
		menuPhaseIndex = 1;
	}

	/**
	 * Shifts the three tiles by (i, j) pixels; labels and arrows stay hidden while they move.
	 */
	private static final void slideTiles(int i, int j)
	{
		for(int k = 2; k >= 0; k--)
			componentSlotRegions[k + 5].move(i, j, false);

	}

	static final Flags currentItem()
	{
		// Valid only after tick phase 0 has set garageItems and a row and column in range.
		return garageItems[menuItems_gearRefId[menuItems_selectedRow][menuItems_selectedColumn]];
	}
	
	//Menu Reset
	static final void releaseState()
	{
		// Phase 0 makes the next tick build a new selection.
		isLoading = false;
		menuPhaseIndex = 0;
		Config.clearSeed();
		
		//Resets the cursor when the mode changes
		if(lastMode != Config.team)
		{
			// The cursor returns to the top-left only when the team value differs from the last
			// call.
			lastMode = Config.team;
			menuItems_selectedRow = 0;
			menuItems_selectedColumn = 0;
		}
		if(Config.viewMode == 2 || Config.downCount == 3)
			menuItems_selectedRow = 3;
	}

	/**
	 * Draws a 7x7 black square with a 5x5 square of colour k at (i, j), then restores the previous
	 * colour.
	 */
	private static final void drawCursorDot(int i, int j, int k)
	{
		int l = graphics2.graphics.getColor();
		graphics2.setColor(0);
		graphics2.fillRect(i - 3, j - 3, 7, 7);
		graphics2.setColor(k);
		graphics2.fillRect(i - 2, j - 2, 5, 5);
		graphics2.setColor(l);
	}
	
	/**
	 * Places the item's eleven nodes at 5/4 of their stored offsets from (j, k), so column 16
	 * lands 20 px right, and clamps each into the inner box. It then follows each node's script
	 * from RaceEngine.scriptsB to draw its path, and draws up to four crosshair frames last so
	 * they sit on top of the lines.
	 */
	private static final void drawOffenseComponentSelection(Flags np, int j, int k)
	{
		int cursorXL 	= j - width2 / 2 + 3;
		int cursorXR 	= j + width2 / 2 - 2;
		int cursorYUP  	= k - itemSz2 / 2 + 3;
		int cursorYDOWN = k + itemSz2 / 2 - 2;
		
		int b1x = -1;
		int b1y = -1; 
		int b2x = -1; 
		int b2y = -1;
		int b3x = -1; 
		int b3y = -1;
		int b4x = -1; 
		int b4y = -1;
		
		for(int iteratorNode = 0; iteratorNode < 11; iteratorNode++) 
		{
			int instructionOffsetX = np.itemDefs[iteratorNode].column * 5 / 4;
			int instructionOffsetY = np.itemDefs[iteratorNode].row * 5 / 4;
			int drawPassResultX = 0;
			int drawPassResultY = 0;
			int positionX = instructionOffsetX + j;
			int positionY = instructionOffsetY + k;
			// The shift that brings a node back inside the box: a node 5 px left of cursorXL gets
			// drawPassResultX = 5.
			if(positionX < cursorXL)
				drawPassResultX = cursorXL - positionX;
			if(positionX > cursorXR)
				drawPassResultX = cursorXR - positionX;
			if(positionY < cursorYUP)
				drawPassResultY = cursorYUP - positionY;
			if(positionY > cursorYDOWN)
				drawPassResultY = cursorYDOWN - positionY;
			
			//Keeps flagged nodes above the bottom edge of the window
			if((np.itemDefs[iteratorNode].flags & 0x2000) != 0 && positionY + drawPassResultY > cursorYDOWN - 4)
				drawPassResultY += (cursorYDOWN - 4) - (positionY + drawPassResultY);
			
			int j2 = graphics2.graphics.getColor();
			
			// Flagged nodes get a crosshair instead of a dot
			if((np.itemDefs[iteratorNode].flags & 0x8000) != 0)
			{
				b1x = positionX + drawPassResultX;
				b1y = positionY + drawPassResultY;
			} 
			else if((np.itemDefs[iteratorNode].flags & 0x10000) != 0)
			{
				b2x = positionX + drawPassResultX;
				b2y = positionY + drawPassResultY;
			} 
			else if((np.itemDefs[iteratorNode].flags & 0x20000) != 0)
			{
				b3x = positionX + drawPassResultX;
				b3y = positionY + drawPassResultY;
			} 
			else if((np.itemDefs[iteratorNode].flags & 0x40000) != 0)
			{
				b4x = positionX + drawPassResultX;
				b4y = positionY + drawPassResultY;
			}
			else
			{
				drawCursorDot(positionX + drawPassResultX, positionY + drawPassResultY, 0xffffff);
			}
			
			graphics2.setColor(j2);
			// Skips to the first of five codes, so the script must contain one of them; only code
			// 4101 leads to drawing, and the value after it picks the style.
			int ai[] = RaceEngine.scriptsB[np.itemDefs[iteratorNode].initialState];
			int i3;
			
			for(i3 = 0; ai[i3] != 4109 && ai[i3] != 4100 && ai[i3] != 4118 && ai[i3] != 4101 && ai[i3] != 4111; i3++)
				;
			
			if(ai[i3] == 4101)
			{
				i3++;
				switch(ai[i3])
				{
				// Style 3 starts 1 px above the node: 4112 moves the pen without drawing (a
				// positive first value moves down), 4110 draws a segment (a positive first value
				// goes up), 4141 sets the colour from the next value, and 4109, 4104, 4103 or 4105
				// draw a short end mark and stop.
				case 3: // '\003'
				{
					boolean flag3 = false;
					int pX = positionX + drawPassResultX;
					int pY = positionY + drawPassResultY - 1;
					while(!flag3)
					{
						if(ai[i3] == 4109 || ai[i3] == 4104)
						{
							graphics2.drawLine(pX, pY, pX, pY - 1);
							graphics2.drawLine(pX - 1, pY - 2, pX + 1, pY - 2);
							flag3 = true;
						} 
						else if(ai[i3] == 4103)
						{
							graphics2.drawLine(pX, pY, pX - 2, pY - 2);
							graphics2.drawLine(pX - 3, pY - 1, pX - 1, pY - 3);
							flag3 = true;
						} 
						else if(ai[i3] == 4105)
						{
							graphics2.drawLine(pX, pY, pX + 2, pY - 2);
							graphics2.drawLine(pX + 1, pY - 3, pX + 3, pY - 1);
							flag3 = true;
						} 
						else if(ai[i3] == 4112)
						{
							pY += ai[i3 + 1] * 5 / 4;
							pX += ai[i3 + 2] * 5 / 4;
							i3 += 3;
						} 
						else if(ai[i3] == 4110)
						{
							int nextY = pY - ai[i3 + 1] * 5 / 4;
							int nextX = pX + ai[i3 + 2] * 5 / 4;
							i3 += 3;
							graphics2.drawLine(pX, pY, nextX, nextY);
							pX = nextX;
							pY = nextY;
						} 
						else if(ai[i3] == 4113)
						{
							i3++;
						}
						else if(ai[i3] == 4141)
						{
							i3++;
							setPenColor(ai[i3]);
							i3++;
						} 
						else
						{
							i3++;
						}
					}
					break;
				}

				// Styles 5 and 8 start 2 px right and 3 px up from the node and end with no mark
				// at 4100, 4118, 4109 or 4111; code 4117 draws two strokes taken from
				// menuByteUsage.
				case 5: // '\005'
				case 8: // '\b'
				{
					boolean flag4 = false;
					int pX = positionX + (drawPassResultX + 2);
					int pY = positionY + (drawPassResultY - 3);
					while(!flag4)
					{
						if(ai[i3] == 4100 || ai[i3] == 4118 || ai[i3] == 4109 || ai[i3] == 4111)
						{
							flag4 = true;
						} 
						else if(ai[i3] == 4110)
						{
							int nextY = pY - ai[i3 + 1] * 5 / 4;
							int nextX = pX + ai[i3 + 2] * 5 / 4;
							i3 += 3;
							graphics2.drawLine(pX, pY, nextX, nextY);
							pX = nextX;
							pY = nextY;
						} 
						else if(ai[i3] == 4112)
						{
							pY += ai[i3 + 1] * 5 / 4;
							pX += ai[i3 + 2] * 5 / 4;
							i3 += 3;
						} 
						else if(ai[i3] == 4117)
						{
							int i6 = ai[i3 + 1] & 7;
							graphics2.drawLine(pX, pY, pX + menuByteUsage[i6][0], pY + menuByteUsage[i6][1]);
							graphics2.drawLine(pX, pY, pX + menuByteUsage[i6][2], pY + menuByteUsage[i6][3]);
							i3 += 2;
						} 
						else if(ai[i3] == 4141)
						{
							i3++;
							setPenColor(ai[i3]);
							i3++;
						} 
						else
						{
							i3++;
						}
					}
					break;
				}

				default:
					break;
				}
			}
		}

		// -1 marks a crosshair that was never set, so a node placed exactly at -1 would also be
		// skipped.
		if(b1x != -1 && b1y != -1) {
			graphics2.drawImage(crossHairImg1[0], b1x, b1y, 3);
		}
		if(b2x != -1 && b2y != -1) {
			graphics2.drawImage(crossHairImg1[1], b2x, b2y, 3);
		}
		if(b3x != -1 && b3y != -1) {
			graphics2.drawImage(crossHairImg1[2], b3x, b3y, 3);
		}
		if(b4x != -1 && b4y != -1) {
			graphics2.drawImage(crossHairImg1[3], b4x, b4y, 3);
		}
	}

	/**
	 * Places nodes at 4/5 of their stored offsets from (j, originY), with the row inverted so
	 * larger rows go up; column 20 lands 16 px right. Three passes follow: markers from
	 * RaceEngine.routeIndexes, then path lines, then dots on top.
	 */
	private static final void drawDefenseComponentSelection(Flags np, int j, int k)
	{
		int leftBodyX 	= j - width2 / 2 + 3;
		int rightBodyX 	= j + width2 / 2 - 3;
		int backBodyY 	= k - itemSz2 / 2 + 2;
		int frontBodyY 	= k + itemSz2 / 2 - 2;
		// The diagram origin sits one sixth of the inner height below its centre.
		int originY 	= k + itemSz2 / 6;
		
		for(int i1 = 0; i1 < 11; i1++)
		{
			int widthX = (np.itemDefs[i1].column << 2) / 5;
			int topY = -((np.itemDefs[i1].row << 2) / 5);
			int clampLeftRightX = 0;
			int clampUpDownY = 0;
			int shape = 0;
			int floor = 0;
			int centerX = widthX + j;
			int centerY = topY + originY;
			if(centerX < leftBodyX)
				clampLeftRightX = leftBodyX - centerX;
			if(centerX > rightBodyX)
				clampLeftRightX = rightBodyX - centerX;
			
			if(centerY < backBodyY)
				clampUpDownY = backBodyY - centerY;
			// Below the lower bound, keyType 2 snaps the node back to the origin line instead of
			// the bound.
			if(centerY > frontBodyY)
			{
				if(np.keyType != 2)
				{
					clampUpDownY = frontBodyY - centerY;
				}else
				{
					clampUpDownY = originY - centerY;
				}
			}
			baseItemComponentLocations[i1] = centerX + clampLeftRightX;
			cursor_minX2[i1] = centerY + clampUpDownY;
		}

		// Grey shadow markers
		for(int i2 = 0; i2 < 11; i2++)
		{
			int y3 = 0;
			int ai1[] = RaceEngine.routeIndexes[np.itemDefs[i2].initialState];
			int k3 = 0;
			while(k3 == 0)
				switch(ai1[y3])
				{
				case 4100:
				case 4109:
				case 4118:
					k3 = 1;
					break;

				// Markers are placed relative to a line two thirds down the inner box. Only the
				// first 4114 or 4115 code of each script is drawn, as an 18x14 or a 24x20 rounded
				// box.
				case 4114:
				{
					int markX = j + (ai1[y3 + 2] << 2) / 5;
					int markY = originY - itemSz2 / 2 + (itemSz2 << 1) / 3 - (ai1[y3 + 1] << 2) / 5;
					graphics2.setColor(11184810);
					graphics2.fillRoundRect(markX - 9, markY - 7, 18, 14, 4, 4);
					k3 = 1;
					break;
				}

				case 4115:
				{
					int markX = j + (ai1[y3 + 2] << 2) / 5;
					int markY = originY - itemSz2 / 2 + (itemSz2 << 1) / 3 - (ai1[y3 + 1] << 2) / 5;
					graphics2.setColor(11184810);
					graphics2.fillRoundRect(markX - 12, markY - 10, 24, 20, 5, 5);
					k3 = 1;
					break;
				}

				default:
					y3++;
					break;
				}
		}

		for(int i2 = 0; i2 < 11; i2++)
		{
			int x2 = baseItemComponentLocations[i2];
			// Paths start 4 px below the node; for keyType 2, segments restart 4 px above it.
			int y2 = cursor_minX2[i2] + 4;
			int y3 = 0;
			int ai1[] = RaceEngine.routeIndexes[np.itemDefs[i2].initialState];
			int k3 = 0;
			while(k3 == 0)
			{
				switch(ai1[y3])
				{
				case 4100:
				case 4109:
				case 4118:
					k3 = 1;
					// continue skips the shared y3++ below, so each case advances y3 by its own
					// width.
					continue;

				case 4110:
				{
					if(np.keyType == 2)
						y2 = cursor_minX2[i2] - 4;
					int nextX = x2 + (ai1[y3 + 2] << 2) / 5;
					int nextY = y2 - (ai1[y3 + 1] << 2) / 5;
					y3 += 3;
					graphics2.drawLine(x2, y2, nextX, nextY);
					x2 = nextX;
					y2 = nextY;
					continue;
				}

				case 4114:
				case 4115:
				case 4116:
				{
					int l3 = j + (ai1[y3 + 2] << 2) / 5;
					int k5 = originY - itemSz2 / 2 + (itemSz2 << 1) / 3 - (ai1[y3 + 1] << 2) / 5;
					y3 += 3;
					// When the target marker lies above the pen, the start moves to 4 px above the
					// node and the target is raised 4 px.
					if(y2 > k5)
					{
						y2 = cursor_minX2[i2] - 4;
						k5 -= 4;
					}
					graphics2.drawLine(x2, y2, l3, k5);
					x2 = l3;
					y2 = k5;
					continue;
				}

				case 4117:
				{
					int i4 = ai1[y3 + 1] & 7;
					graphics2.drawLine(x2, y2, x2 + menuByteUsage[i4][0], y2 + menuByteUsage[i4][1]);
					graphics2.drawLine(x2, y2, x2 + menuByteUsage[i4][2], y2 + menuByteUsage[i4][3]);
					y3 += 2;
					continue;
				}

				// The shared increment below also steps past the colour value, so code and value
				// are consumed together.
				case 4141:
					y3++;
					setPenColor(ai1[y3]);
					break;

				default:
					break;
				}
				y3++;
			}

		}

		for(int l1 = 0; l1 < 11; l1++)
			drawCursorDot(baseItemComponentLocations[l1], cursor_minX2[l1], 0xffffff);

	}

	/**
	 * Maps palette codes 249 to 251 and 253 to 255 to fixed RGB values; any other code, 252
	 * included, gets the default.
	 */
	private static final void setPenColor(int i)
	{
		int j;
		switch(i)
		{
		case 249: 
			j = 9208837;
			break;

		case 250: 
			j = 37133;
			break;

		case 251: 
			j = 13290186;
			break;

		case 253: 
			j = 65280;
			break;

		case 254: 
			j = 2571383;
			break;

		case 255: 
			j = 16744512;
			break;

		default:
			j = 16776960;
			break;
		}
		graphics2.setColor(j);
	}
	
	/**
	 * Needs a valid selected row, since it indexes that row's group.
	 */
	private static final void clampSelection()
	{
		/*Sets the column range for the selected row.*/
		cursor_minX = 0;
		cursor_maxX = menuItems_gearRefId[menuItems_selectedRow].length - 1;
		// Row 3 is limited by game state: in viewMode 2 it is columns 4 to 5 (starting at 4) or 0
		// to 1 (starting at 0) depending on team; otherwise it is up to column 5, with a start
		// column chosen by team and the sign of centerY on the third down.
		if(menuItems_selectedRow == 3)
		{
			if(Config.viewMode == 2)
			{
				if(Config.team != 0)
				{
					cursor_minX = 4;
					cursor_maxX = 5;
					menuItems_selectedColumn = 4;
				} else
				{
					cursor_maxX = 1;
					menuItems_selectedColumn = 0;
				}
			} else
			{
				cursor_maxX = 5;
				if(Config.downCount == 3)
					if(Config.team == 0)
					{
						if(Config.centerY >= 0)
							menuItems_selectedColumn = 2;
						else
							menuItems_selectedColumn = 0;
					} else
					if(Config.centerY < 0)
						menuItems_selectedColumn = 5;
					else
						menuItems_selectedColumn = 0;
			}
		}
		// In this case the one-row list is limited to its first three columns.
		if(menuItems_itemGroups == MENUITEMS_DODGE_USERS && Config.centerY == 8640)
			cursor_maxX = 2;
		// An out-of-range column snaps to the minimum: column -1 becomes 0, and column 7 with a
		// maximum of 5 becomes cursor_minX.
		if(menuItems_selectedColumn > cursor_maxX || menuItems_selectedColumn < cursor_minX)
			menuItems_selectedColumn = cursor_minX;
	}

	static final Flags pickItemBase()
	{
		// Uses the second route end when isPlayerAhead holds, otherwise the first.
		return RaceEngine.itemTable[RaceEngine.routeEnds[0][isPlayerAhead() ? 1 : 0]];
	}

	private static final boolean isPlayerAhead()
	{
		// True only after the second quarter, with under 120000 ms left on the round and gameType
		// not 5, when scores[0] is strictly higher; a tie gives false.
		if(Config.quarter > 2 && Config.roundMs < 120000 && 
			RaceEngine.gameType != 5)
		{
			if(Config.scores[0] > Config.scores[1])
				return true;
			else
				return false;
		} else
		{
			return false;
		}
	}
	
	static final Flags pickItemForCode(int i)
	{
		// In viewMode 1 the pick comes straight from routeSteps row 0: one of the first three
		// entries at random, or entry 3 when isPlayerAhead holds (unless the one-row list meets
		// centerY 8640).
		if(Config.viewMode == 1)
		{
			if(Config.team == 1)
				return RaceEngine.itemTable[RaceEngine.routeEnds[0][RaceEngine.isOnlineOwner() ? 1 : 0]];
			if(menuItems_itemGroups == MENUITEMS_DODGE_USERS && Config.centerY == 8640)
				return RaceEngine.partRoutes[RaceEngine.routeSteps[0][RaceEngine.randomByte() % 3]];
			else
				return RaceEngine.partRoutes[RaceEngine.routeSteps[0][isPlayerAhead() ? 3 : RaceEngine.randomByte() % 3]]; 
		}
		if(Config.team == 1)
			return pickItemFor(true);
		
		// Collect the items of the wanted category with their weights
		int k = 0;
		int t = 0;
		int count = 0;
		int column = 0;
		for(int i1 = 0; i1 != 4; i1++)
		{
			int ai1[] = RaceEngine.groups[i1]; 
			for(int l = 0; l != ai1.length; l++)
			{
				int propIntValue = RaceEngine.itemTable[ai1[l]].id;  
				if(propIntValue == i)
				{
					int k1 = componentSlotSelections[i1][l];
					k += k1;
					candidateIndices[count] = column; 
					gearItemPropertiesPools[t] = RaceEngine.itemTable[ai1[l]].id;
					gearItemPropertiesPools[t + 1] = k1;
					t += 2;
					count++;
				}
				column++;
			}

		}
		
		// The first running sum to reach the roll wins: weights 3 and 5 give sums 3 and 8, so a
		// roll of 5 picks the second.
		int weightedSelection = RaceEngine.randomRange(0, k);
		int rightStickMap = 0;
		int SWChoice = -1;
		int iterator = 0;
		int VBoxIterator = 0;
		while(iterator != t) 
		{
			rightStickMap += gearItemPropertiesPools[iterator + 1];
			if(weightedSelection <= rightStickMap)
			{
				SWChoice = candidateIndices[VBoxIterator];
				break;
			}
			iterator += 2;
			VBoxIterator++;
		}
		// With no candidate or no hit, option row 0 is used.
		if(SWChoice == -1)
			SWChoice = 0;
		int ai2[] = garageItems_selectionOptions[SWChoice];
		int leftStickChoice = 0;
		// Column 0 can only win when this field test holds; in that case its weight is counted
		// twice in the total but once in the running sum, and a roll past the sum falls to the
		// defaults below.
		boolean leftStickMap = Config.centerY - Config.offset <= 576;
		if(leftStickMap)
			leftStickChoice = ai2[0];
		for(int j2 = 0; j2 != carIds.length; j2++)
			leftStickChoice += ai2[j2];

		int l2 = RaceEngine.randomRange(0, leftStickChoice);
		int k3 = 0;
		for(int j2 = 0; j2 != carIds.length; j2++)
		{
			if(ai2[j2] != 0 && (leftStickMap || j2 != 0))
			{
				k3 += ai2[j2];
				if(l2 <= k3)
				{
					pickedCol = j2;
					return lookupItem(carIds[j2], false);
				}
			}
		}
		// If no column's running sum reaches the roll, id 0 is looked up and pickedCol is 0.
		pickedCol = 0;
		return lookupItem(0, false);
	}

	private static final Flags pickItemFor(boolean offense)
	{
		// On the fourth down, a score margin outside the listed values gives the fallback item,
		// and the index of this side is set to -1.
		if(Config.downCount == 4)
		{
			int i;
			if(offense)
				i = Config.scores[0] - Config.scores[1];
			else
				i = Config.scores[1] - Config.scores[0];
			if(i != 2 && i != 5 && i != 10 && i != 16 && i != 17 && i != 18 && i != -1 && i != -4 && i != -5
					&& i != -11 && i != -12 && i != -19)
			{
				if(offense)
					potIndex = -1;
				else
					defenseGearIndex = -1;
				return lookupItem(fallbackItem.id, true);
			}
		}
		byte[] entries;
		if(offense)
		{
			// The matched rule's grouping row (1-based in the table) supplies up to four entries;
			// the threshold j is that rule's value, or 1 for rule 280.
			potIndex = rollIndex(offense);
			potRows = weatherWindowMap[potIndex] - 1;
			entries = menuItems_gearGroupings[potRows];
		} else
		{
			defenseGearIndex = rollIndex(offense);
			defenseRow = weatherWindowMap[defenseGearIndex] - 1;
			entries = menuItems_gearGroupings[defenseRow];
		}
		byte j;
		if(offense)
		{
			if(potIndex == 280)
				j = 1;
			else
				j = weatherValues[potIndex - nestedIfIndex];
		} else
		if(defenseGearIndex == 280)
			j = 1;
		else
			j = weatherValues[defenseGearIndex - nestedIfIndex];
		if(offense)
			potSlot = -1;
		else
			DefenseGearRandomIndex = -1;
		// l: mask of the excluded slots
		int l = 0;
		int i1 = -1;
		while(l != 1023 && i1 == -1)
		{
			int k = 0;
			int propIntValue = 0;
			int j2 = 0;
			int l2 = 0;
			// Slots whose second byte is below j, or already in l, are added to the mask; the
			// remaining weights are summed.
			while(j2 != 4)
			{
				if(entries[l2 + 1] >= j && (l & 1 << j2) == 0)
					propIntValue += entries[l2 + 2];
				else
					l |= 1 << j2;
				j2++;
				l2 += 3;
			}
			
			int weightedSelection = RaceEngine.randomRange(0, propIntValue);
			int slot = 0;
			int i3 = 0;
			while(slot != 4)
			{
				if((l & 1 << slot) == 0)
				{
					// A zero-weight entry ends the scan, leaving the slot unset so it falls back
					// to offset 0 below.
					if(entries[i3 + 2] == 0)
						break;
					if(entries[i3 + 1] >= j)
					{
						k += entries[i3 + 2];
						if(weightedSelection <= k)
						{
							// The slot is stored as a byte offset into the row (0, 3, 6 or 9), not
							// a slot number.
							if(offense)
								potSlot = i3;
							else
								DefenseGearRandomIndex = i3;
							break;
						}
					}
				}
				slot++;
				i3 += 3;
			}

			if(offense)
			{
				if(potSlot == -1)
					potSlot = 0;
			} else
			if(DefenseGearRandomIndex == -1)
				DefenseGearRandomIndex = 0;
			int ai1[];
			byte i4;
			byte k4;
			if(offense)
			{
				ai1 = offenseWeights;
				byte[] entry = menuItems_gearGroupings[potRows];
				i4 = entry[potSlot];
				k4 = entry[potSlot + 1];
			} else
			{
				ai1 = defenseWeights;
				byte[] entry = menuItems_gearGroupings[defenseRow];
				i4 = entry[DefenseGearRandomIndex];
				k4 = entry[DefenseGearRandomIndex + 1];
			}
			int l4 = 0;
			Flags np2 = RaceEngine.itemTable[0];
			// The first pair takes part only when item 0 holds the mask bits, the field test holds
			// and it is the second or third down; otherwise sampling starts at pair offset 2.
			boolean flag1 = (np2.flagBits & i4) == i4;
			boolean flag2 = flag1 && Config.centerY - Config.offset <= 576;
			if(flag2 && Config.downCount != 2 && Config.downCount != 3)
				flag2 = false;
			if(flag2)
				l4 = ai1[1];
			for(int i5 = 0; i5 != ai1.length; i5 += 2)
			{
				Flags npGarItem = RaceEngine.itemTable[RaceEngine.indexOfPartId(ai1[i5])];
				// An item qualifies when its flags contain every bit of i4 and its level is at
				// least k4.
				if((npGarItem.flagBits & i4) == i4 && npGarItem.level >= k4)
					l4 += ai1[i5 + 1];
			}

			int picked;
			// No qualifying weight marks this slot excluded and triggers another round; note that
			// slot is 4 here if the slot scan ran off the end.
			if(l4 == 0)
			{
				picked = -1;
			} else
			{
				int j5 = RaceEngine.randomRange(0, l4);
				int l5 = 0;
				boolean found = false;
				// If no running sum reaches the roll, the first pair's id is used and savedIndex
				// becomes 0.
				picked = ai1[0];
				for(int k5 = flag2 ? 0 : 2; k5 != ai1.length; k5 += 2)
				{
					Flags npGarItem2 = RaceEngine.itemTable[RaceEngine.indexOfPartId(ai1[k5])];
					if((npGarItem2.flagBits & i4) == i4 && npGarItem2.level >= k4)
					{
						l5 += ai1[k5 + 1];
						if(j5 <= l5)
						{
							if(offense)
								savedIndex = k5;
							picked = ai1[k5];
							found = true;
							break;
						}
					}
				}

				if(!found && offense)
					savedIndex = 0;
			}
			i1 = picked;
			if(picked == -1)
				l |= 1 << slot;
		}

		if(i1 == -1)
			i1 = 0;
		return lookupItem(i1, true);
	}

	private static final Flags lookupItem(int i, boolean flag1)
	{
		// true looks up by part id in itemTable; false looks up by car id in partRoutes.
		if(flag1)
			return RaceEngine.itemTable[RaceEngine.indexOfPartId(i)];
		else
			return RaceEngine.partRoutes[RaceEngine.indexOfCarId(i)];
	}

	/**
	 * Returns the global index of the first rule of the current stage whose conditions all hold,
	 * or the stage's first rule if none do.
	 */
	private static final int rollIndex(boolean offense)
	{
		menuByteUsage_Fuzzy[0] = 4;
		if(offense)
			menuByteUsage_Fuzzy[1] = (byte)(Config.scores[0] - Config.scores[1]);
		else
			menuByteUsage_Fuzzy[1] = (byte)(Config.scores[1] - Config.scores[0]);
		menuByteUsage_Fuzzy[2] = 4;
		menuByteUsage_Fuzzy[3] = (byte)Config.downCount;
		menuByteUsage_Fuzzy[4] = (byte)(40 + League.rosters[Config.team][44].cost);
		// Equals 50 + centerY / 288, so centerY 2880 gives 60; slot 7 is centerY / 288 - offset /
		// 288.
		menuByteUsage_Fuzzy[5] = (byte)-(-50 - Config.centerY / 288);
		menuByteUsage_Fuzzy[6] = 4;
		menuByteUsage_Fuzzy[7] = (byte)-(Config.offset / 288 - Config.centerY / 288);
		int i;
		// Stage from quarter and roundMs: for example, quarter 3 with 50000 ms gives stage 4.
		if(Config.quarter == 0 || Config.quarter == 1 && Config.roundMs > 120000)
			i = 0;
		else
		if(Config.quarter == 1)
			i = 1;
		else
		if(Config.quarter == 2)
			i = 2;
		else
		if(Config.roundMs > 120000)
			i = 3;
		else
		if(Config.roundMs > 20000)
			i = 4;
		else
			i = 5;
		// Each stage owns a 4-bit nibble, so stage 4 gives 0xF0000; loadedMask keeps only the
		// loaded stage's nibble.
		int j = 15 << (i << 2);
		// Load the rule table of this game stage if it is not loaded yet
		if((loadedMask & j) == 0)
		{
			// Rules are read from stream 98 at the stage's offset, and thresholds from stream 99
			// at the stage's first global index. A failure is ignored, and the arrays were set to
			// null just before.
			loadedMask = j;
			weatherMap_AutoRain = null;
			weatherValues = null;
			Display2.sync();
			try
			{
				DataInputStream datainputstream = Assets.openStream(98);
				datainputstream.skipBytes(ruleOffsets[i]);
				nestedIfIndex = 0;
				for(int l = 0; l < i; l++)
					nestedIfIndex += ruleCounts[l];

				int i1;
				weatherMap_AutoRain = new byte[i1 = ruleCounts[i]][8];
				for(int k1 = 0; k1 < i1; k1++)
					datainputstream.read(weatherMap_AutoRain[k1], 0, 8);

				datainputstream.close();
				datainputstream = Assets.openStream(99);
				datainputstream.skipBytes(nestedIfIndex);
				weatherValues = new byte[i1];
				datainputstream.read(weatherValues, 0, i1);
				datainputstream.close();
			}
			catch(Exception exception) { }
		}
		// On the fourth down, 280 is returned after loading and no rule is checked.
		if(menuByteUsage_Fuzzy[3] == 4)
			return 280;
		for(int j1 = 0; j1 < weatherMap_AutoRain.length; j1++)
		{
			byte abyte0[] = weatherMap_AutoRain[j1];
			byte byte0 = 0;
			byte byte1 = 0;
			byte byte2 = 0;
			boolean flag1 = true;
			// Pairs compare as follows: bytes 0 and 1 with the score margin, byte 3 with the down
			// (which must be equal), bytes 4 and 5 with slot 5 (operand -1 means use slot 4), and
			// bytes 6 and 7 with slot 7.
			for(int i2 = 0; i2 < 4; i2++)
			{
				if(i2 == 0)
				{
					byte0 = menuByteUsage_Fuzzy[1];
					byte1 = abyte0[1];
					byte2 = abyte0[0];
				} else
					if(i2 == 1)
					{
						if(menuByteUsage_Fuzzy[3] != abyte0[3])
						{
							flag1 = false;
							break;
						}
						continue;
					} else
						if(i2 == 2)
						{
							byte0 = menuByteUsage_Fuzzy[5];
							byte1 = abyte0[5] == -1 ? menuByteUsage_Fuzzy[4] : abyte0[5];
							byte2 = abyte0[4];
						} else
							if(i2 == 3)
							{
								byte0 = menuByteUsage_Fuzzy[7];
								byte1 = abyte0[7];
								byte2 = abyte0[6];
							}
				// Operator 1 needs value > operand, 2 needs <, 4 needs ==, 5 needs >= and 6 needs
				// <=; any other operator places no constraint. For example, operator 1 with
				// operand 3 and a margin of 7 passes.
				switch(byte2)
				{
				case 1: // '\001'
					if(byte0 <= byte1)
						flag1 = false;
					break;

				case 2: // '\002'
					if(byte0 >= byte1)
						flag1 = false;
					break;

				case 4: // '\004'
					if(byte0 != byte1)
						flag1 = false;
					break;

				case 5: // '\005'
					if(byte0 < byte1)
						flag1 = false;
					break;

				case 6: // '\006'
					if(byte0 > byte1)
						flag1 = false;
					break;

				default:
					break;
				}
				if(!flag1)
					break;
			}

			if(flag1)
				return j1 + nestedIfIndex;
		}

		return 0 + nestedIfIndex;
	}

	/**
	 * Reinforces the last pick from a result i, taken in units of 288. Only the side given by
	 * RaceEngine.savedTeam is updated.
	 */
	static final void applyScore(int i)
	{
		int j = i / 288;
		if(RaceEngine.savedTeam == 1)
		{
			if(potIndex == -1)
				return;
			boolean flag1 = false;
			if(potIndex != 280)
			{
				// Success means reaching the play's level, action 4, or lineDist within offset;
				// for rule 280 only action 4 counts. A failure at or above the rule's threshold
				// leaves the weight unchanged.
				flag1 = j >= FootballGame.defensePlay.level;
				if(RaceEngine.currentAction == 4 || RaceEngine.lineDist <= Config.offset)
					flag1 = true;
				if(!flag1 && j >= weatherValues[potIndex - nestedIfIndex])
					return;
			} else
			if(RaceEngine.currentAction == 4)
				flag1 = true;
			// Success adds 8 up to 255 (so 250 becomes 255), and failure takes 10 down to at least
			// 1 (so 7 becomes 1).
			if(flag1)
				offenseWeights[savedIndex + 1] = Math.min(offenseWeights[savedIndex + 1] + 8, 255);
			else
			if(offenseWeights[savedIndex + 1] - 10 <= 0)
				offenseWeights[savedIndex + 1] = 1;
			else
				offenseWeights[savedIndex + 1] -= 10;
		}
		if(RaceEngine.savedTeam == 0)
		{
			Flags np2 = FootballGame.offensePlay;
			int i1 = RaceEngine.indexOfPartId(np2.id);
			int l;
			int i2 = 0;
			int j2 = 0;
			boolean flag2 = false;
			// Finds the offense play in the groups and counts i2 as its position across all
			// groups, which is its option row; the play must be present in a group.
			for(l = 0; l < 4; l++)
			{
				int ai2[] = RaceEngine.groups[l];
				for(j2 = 0; j2 < ai2.length; j2++)
				{
					if(i1 == ai2[j2])
					{
						flag2 = true;
						break;
					}
					i2++;
				}

				if(flag2)
					break;
			}

			int j3 = i2;
			// Using a play raises its selection weight by 2, capped at 255.
			componentSlotSelections[l][j2] += 2;
			if(componentSlotSelections[l][j2] > 255)
				componentSlotSelections[l][j2] = 255;
			boolean flag3 = false;
			if(np2.level <= j)
				flag3 = true;
			if(!flag3 && (RaceEngine.currentAction == 4 || RaceEngine.lineDist <= Config.offset))
				flag3 = true;
			int ai5[] = garageItems_selectionOptions[j3];
			// Zero-weight options stay zero; here success lowers the weight by 10 down to 1, and
			// failure raises it by 8 up to 255.
			if(ai5[pickedCol] != 0)
				if(!flag3)
					ai5[pickedCol] = Math.min(ai5[pickedCol] + 8, 255);
				else
				if(ai5[pickedCol] <= 10)
					ai5[pickedCol] = 1;
				else
					ai5[pickedCol] -= 10;
		}
	}

	/**
	 * Fills Config.saveData from position 0 with only the weights, in the order loadImages
	 * restores them; it does nothing before loadImages has set the weight arrays.
	 */
	static final void resetState2()
	{
		if(offenseWeights == null)
			return;
		if(defenseWeights == null)
			return;
		// Write the learned weights to the save record
		Config.recordBuffer = Config.saveData;
		Config.recordPos = 0;
		for(int i = 0; i < offenseWeights.length; i += 2)
		{
			Config.writeValue(offenseWeights[i + 1]);
		}

		for(int j = 0; j < defenseWeights.length; j += 2)
		{
			Config.writeValue(defenseWeights[j + 1]);
		}

		for(int k = 0; k < garageItems_selectionOptions.length; k++)
		{
			int ai[] = garageItems_selectionOptions[k];
			for(int l = 0; l < ai.length; l++)
				Config.writeValue(ai[l]);

		}

		for(int i1 = 0; i1 < componentSlotSelections.length; i1++)
		{
			int ai1[] = componentSlotSelections[i1];
			for(int j1 = 0; j1 < ai1.length; j1++)
			{
				Config.writeValue(ai1[j1]);
			}

		}

	}

}
