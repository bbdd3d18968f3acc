/*
 * Runs a fixed-size canvas game as a frame-driven state machine. A worker thread asks for a
 * repaint about every 110 ms, and paint reads the keys and then dispatches on gameState to a
 * loader, a menu or the play routine. Loading is split into resumable steps (loadStep and the
 * *Phase counters), so each frame does one small piece and a progress screen can be drawn in
 * between. All state sits in static fields shared by the methods, and every reader goes through
 * the single stream that openStream sets. Resources are Object arrays with numbered slots that
 * loadBlock fills and drawFrame and drawTile draw, while the map is drawn into a wrapping
 * off-screen buffer that drawBackground copies to the screen.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * run only requests repaints, and paint does all game logic inside serviceRepaints. keyPressed and
 * keyReleased arrive from the event thread and only touch the key bit fields.
 */
public final class GameScreen extends FullCanvas implements Runnable {

	/**
	 * The whole screen is 128x128. The play view below the 24-pixel HUD strip is 104 pixels tall,
	 * which is where the 104 in the camera and background code comes from.
	 */
	static final int SCREEN_W = 128;

	static final int SCREEN_H = 128;

	// decode buffer for a single module
	public static short[] shortBuf = new short[800];

	// size of the last measured text
	public static int textW, textH, wrappedTextH;

	/**
	 * When these are at least 0, measureText and drawText handle only the characters from
	 * textStart up to textEnd. layoutText sets them for each line and puts both back to -1
	 * afterwards.
	 */
	public static int textStart = -1, textEnd = -1;

	/**
	 * This is the value paint switches on. Change it only through setGameState, which also handles
	 * redraw flags, sounds and the filtered menu.
	 */
	public static int gameState = 0;

	/**
	 * setGameState records the state that was left here. Back keys return to it, and drawMessage
	 * and drawAbout choose their text and footer from it.
	 */
	public static int prevGameState = -1;

	/**
	 * Chooses what drawState does while gameState is 7: 1 plays, 2 respawns, 5 runs the death
	 * fade, 7 and 8 run the exit fade, 3 unloads before the next level, and 6 unloads before the
	 * main menu.
	 */
	public static int subState;

	// font used for all texts
	public static Object[] font;

	public static Graphics g;

	public static DirectGraphics directGraphics;

	/**
	 * This field has several uses. scrollText keeps its scroll speed here in 1/256 pixel units,
	 * and drawGameOver uses it as the right end of its wipe.
	 */
	public static int cameraOffset;

	// the chosen level
	public static int selectedIndex;

	/**
	 * run checks this once per frame and calls exitApp when it is set.
	 */
	public static boolean exitRequested;

	/**
	 * Set by pauseGame and cleared by resumeGame. While it is set, paint draws nothing.
	 */
	public static boolean paused;

	/**
	 * Holds one slot array per resource entry. Entries below fileEntryStart come from /ia and stay
	 * loaded. Entries from fileEntryStart up to totalEntries come from /ib for each level and are
	 * freed by unloadLevelProgressive.
	 */
	public static Object[][] resources;

	public static byte[] slotTypes;

	/**
	 * This is the number of levels read from /c. The level arrays hold 14 entries, and the save
	 * data stores 14 entries.
	 */
	public static int levelCount;

	public static int totalEntries;

	public static int fileEntryStart;

	/**
	 * levelMasks holds one long per level. Bit e is set when resource entry e is needed by that
	 * level, so only entries below 64 can be chosen.
	 */
	public static long[] levelMasks;

	/**
	 * drawFade uses this as the width of its black columns. drawState counts it up every frame
	 * during the death and exit fades.
	 */
	public static int fadeLevel;

	/**
	 * When set, drawHUD redraws the static HUD frame. Entering states 7, 8 or 9, and finishing a
	 * level load, set it.
	 */
	public static boolean needsRedraw;

	/**
	 * This is the step counter for loadFontProgressive and loadResourcesProgressive. resetLoadStep
	 * sets it to 1, so both loaders start at step 1.
	 */
	public static int loadStep;

	public static int frameCounter;

	/**
	 * This timer has several uses. It is a frame counter on the logo and intro screens, the scroll
	 * offset in pixels in scrollText, and the left end of the game-over wipe.
	 */
	public static int dialogTimer;

	public static Image logoImage;

	/**
	 * Each *Phase field counts the steps of one progressive loader. Its start method sets it to 1,
	 * and the loader then advances it one step per call until it returns true.
	 */
	public static int unloadPhase;

	public static int initLevelPhase;

	public static int transitionPhase;

	public static int levelDataPhase;

	public static int mapPhase;

	public static int tilePhase;

	public static int actorPhase;

	/**
	 * While this is set during play, drawActors covers the view with white after drawing the
	 * background and before the actors.
	 */
	public static boolean hasShownHint;

	/**
	 * Holds the string index of the question shown by drawConfirm. The same value tells
	 * drawConfirm which action to run on yes.
	 */
	public static int pendingAction = -1;

	/**
	 * Each menu entry is a string index. drawMenuItems shows strings[entry], and selectOption
	 * switches on the same value.
	 */
	public static final byte[] menuChoicesSound = {25, 23};

	public static final byte[] menuChoicesPause = {12, 14, 13, 11, 8, 10};

	public static final byte[] menuChoicesMain = {5, 3, 6, 8, 7, 10};

	public static final byte[] menuChoicesOptions = {11, 18};

	/**
	 * removeByte fills this with a menu list that has one item removed. drawMainMenu and
	 * drawInGameMenu use it instead of their full list until setGameState clears it.
	 */
	public static byte[] menuChoicesFiltered;

	/**
	 * Index of the highlighted row in the current menu list. moveSelection wraps it.
	 */
	public static int menuCursor;

	/**
	 * Remembers the main-menu row while the options menu is open. Backing out of options restores
	 * it.
	 */
	public static int savedCursor;

	/**
	 * Color of the top and bottom rows of the health bar. hpBarColor colors the two middle rows.
	 */
	public static int hpBarBorderColor;

	public static int hpBarColor = 16776977;

	// HUD sprite
	public static Object[] hudSprite;

	/**
	 * Frame of HUD animation 0 that drawHUD draws as the static HUD background.
	 */
	public static int cursorBase;

	/**
	 * A value of -1 never equals a real health or score, so drawHUD is forced to redraw the bar
	 * and the score on the next frame.
	 */
	public static int lastDrawnHealth = -1;

	public static int lastShownScore = -1;

	/**
	 * The score shown in the HUD. restoreState puts savedScore back into it when a checkpoint is
	 * restored.
	 */
	public static int displayScore;

	public static int savedScore;

	/**
	 * While this is above 0, drawHUD draws the strings[47] message box and counts it down by one
	 * each frame.
	 */
	public static int messageFrames;

	public static Random random = new Random();

	/**
	 * loadTables fills these three tables from /c, in the order delays, volumes, pitches.
	 */
	public static short[] soundDelays = new short[33];

	public static short[] soundVolumes = new short[65];

	public static short[] soundPitches = new short[65];

	/**
	 * The number of levels that can be chosen. Level select wraps between 0 and levelsUnlocked-1,
	 * and 0 hides the continue entry.
	 */
	public static int levelsUnlocked;

	/**
	 * These three per-level tables are saved by writeState. levelMaxHealth[i] is the hero's
	 * maximum health when level i+1 starts.
	 */
	public static short[] levelMaxHealth = new short[14];

	public static short[] levelEvents = new short[14];

	public static short[] levelTimes = new short[14];

	/**
	 * saveCheckpoint stores its actorIndex argument here.
	 */
	public static short[] checkpoint = new short[1];

	public static boolean checkpointSaved = false;

	/**
	 * keysState collects the raw key bits from events. updateInput copies it into keysHeld and
	 * works out keysPressed, the bits that are new this frame.
	 */
	public static int keysHeld;

	public static int keysPressed;

	public static int keysState;

	public static int keysReleasedMask;

	/**
	 * The one shared input stream. openStream closes the previous one, and every read* helper
	 * reads from this stream.
	 */
	public static DataInputStream dataInputStream;

	/**
	 * Shown as a percentage on loading screens. scrollText also uses it as the scroll position in
	 * 1/256 pixel units.
	 */
	public static int progressPercent;

	/**
	 * Counts progress inside a loader step. loadActorsProgressive also uses it to hold the string
	 * table index.
	 */
	public static int loadIndex;

	public static int loadCount;

	/**
	 * Offsets set by readOffsets. Entry i spans resourceOffsets[i] to resourceOffsets[i+1],
	 * counted from the end of the table. openStream resets this to null.
	 */
	public static int[] resourceOffsets;

	/**
	 * Holds string table 0 from /t. Menu items, prompts and footers index into it.
	 */
	public static String[] strings;

	/**
	 * World pixel position of the top-left corner of the play view.
	 */
	public static int cameraX;

	public static int cameraY;

	/**
	 * Limits set by setCameraBound. updateCamera clamps the camera to these limits before clamping
	 * it to the layer 2 size.
	 */
	public static int minCameraX;

	public static int maxCameraX;

	public static int minCameraY;

	public static int maxCameraY;

	/**
	 * Holds the view rectangle in world pixels as left, top, right, bottom. updateCamera refreshes
	 * it after each move.
	 */
	public static short[] viewRect = new short[4];

	/**
	 * The point the camera tries to center. The view center is (64, 52) in a 128x104 view, so
	 * these defaults give camera position (0, 0).
	 */
	public int cameraTargetX = 64;

	public int cameraTargetY = 52;

	/**
	 * When 0, updateCamera moves three quarters of the remaining distance each frame. Any other
	 * value divides the distance by this value instead.
	 */
	public static int cameraSmoothing;

	/**
	 * When false, drawBackground fills the view with black instead of copying the map buffer.
	 */
	public static boolean mapBufferReady;

	/**
	 * When set, the next scrollMapBuffer call redraws every visible cell and then clears this
	 * flag.
	 */
	public static boolean cameraDirty;

	/**
	 * Range of map cells currently drawn in the background buffer. scrollMapBuffer compares it
	 * with the new camera range and draws only the cells that came into view.
	 */
	public static int tileStartX;

	public static int tileEndX;

	public static int tileStartY;

	public static int tileEndY;

	// size of the wrapping background buffer
	public static int mapBufferW;

	public static int mapBufferH;

	/**
	 * The off-screen map buffer. start creates it before the first paint, loadFontProgressive
	 * draws the splash image into it, and drawTitle shows it.
	 */
	public static Image mapImage;

	public static Graphics mapGraphics;

	public static DirectGraphics mapDirect;

	/**
	 * Number of map layers. drawCells draws all but the last layer, and tileAt and the camera
	 * limits read layer 2.
	 */
	public static int layerCount;

	public static int[] layerWidths;

	public static int[] layerHeights;

	public static int[] layerPixelWidths;

	public static int[] layerPixelHeights;

	/**
	 * One byte per 8x8 cell, stored row by row. Each cell is a tile id with flip bits, or -1 for
	 * empty.
	 */
	public static byte[][] tileLayers;

	// tiles per row of each layer's tile image
	public static int[] tilesPerRow;

	/**
	 * For each layer, the index of the tile image it uses, as read from the map file.
	 */
	public static int[] layerTileImage;

	/**
	 * Indexed by layer, not by image number. loadTilesProgressive stores each image at the first
	 * layer that uses it.
	 */
	public static Image[] tileImages;

	/**
	 * Chosen on the sound prompt and toggled by menu item 11. While it is false, playSound does
	 * nothing.
	 */
	public static boolean soundEnabled;

	/**
	 * Tone sounds built by loadSounds, one for each entry of /sou.
	 */
	public static Sound[] sounds;

	/**
	 * Id of the sound started last, or -1. stopSound sets it back to -1.
	 */
	public static int currentSound = -1;

	/**
	 * Start time of currentSound. playSound compares the elapsed time with Timing.soundDurations
	 * to decide whether the sound is still playing.
	 */
	public static long soundStartTime;

	/**
	 * A music id (3 or higher) that was stopped when a menu opened or the app was hidden. It is
	 * played again on resume, and -1 means none.
	 */
	public static int resumeSound = -1;

	/**
	 * Allocates a resource slot array. The packed value holds the default palette, the slot count and the sizes of
	 * the int, boolean and short header arrays.
	 */
	private static Object[] buildArrays(long layout) {
		// The packed value has these bit fields: bits 0-12 hold the first int, bits 13-24 the slot
		// count, bits 25-34 the int array length, bits 35-48 the boolean array length, and bits
		// 49-62 the short array length. loadBlock expects ints in slot 0, booleans in slot 1 and
		// shorts in slot 2, so all three lengths must be nonzero.
		int slot = 0;
		int defaultValue = (int) (layout & 0x1fffL);
		int slotCount;
		// A slot count of zero gives no arrays at all, so the method returns null.
		if ((slotCount = (int) (layout >> 13 & 0xfffL)) <= 0) {
			return null;
		}

		Object[] data = new Object[slotCount];

		int intCount;
		if ((intCount = (int) (layout >> 25 & 0x3ffL)) > 0) {
			data[0] = new int[intCount];
			if (defaultValue >= 0) {
				((int[]) data[0])[0] = defaultValue;
			}
			slot++;
		}
		int booleanCount;
		if ((booleanCount = (int) (layout >> 35 & 0x3fffL)) > 0) {
			data[slot++] = new boolean[booleanCount];
		}
		int shortCount;
		if ((shortCount = (int) (layout >> 49 & 0x3fffL)) > 0) {
			data[slot] = new short[shortCount];
		}
		return data;
	}

	/**
	 * Creates default empty resource data structure.
	 */
	private static Object[] createDefaultArrays() {
		// Every resource and the font start from this layout. loadBlock then fills slots 3 to 16,
		// cacheFrames fills slot 18, and the text code reads int entries 9 and 10, which are
		// cleared here.
		Object[] data = buildArrays(563053401890817L);
		((int[]) data[0])[9] = 0;
		((int[]) data[0])[10] = 0;
		return data;
	}

	/**
	 * Loads a resource block from a byte array.
	 * 
	 * @param data
	 *            data structure to populate
	 * @param pData
	 *            source byte array containing resource binary data
	 * @param ofs
	 *            starting offset in pData
	 * @param defaultPalette
	 *            palette that is expanded to 32-bit colors
	 * @param flags
	 *            bit flags controlling loading behavior
	 */
	private static void loadBlock(Object[] data, byte[] pData, int ofs, int defaultPalette, int flags) {
		// Slot layout: 0 int header (0 module count, 2 palette count, 3 current palette, 4 and 5
		// run-length mask and shift, 6 format flags, 9 line spacing, 10 char spacing). 1 booleans
		// (0 raw palette, 1 alpha, 2 wide pieces). 2 shorts (0 pixel format). 3 and 4 module
		// sizes. 5 to 9 frame and rect tables. 10 to 12 animations. 14 palettes. 15 and 16 packed
		// pixels with offsets. 18 decoded cache. All multibyte values are little-endian.
		try {
			int k, l;

			// Collecting first leaves as much free heap as possible for the arrays allocated
			// below.
			collectGarbage();

			((boolean[]) data[1])[0] = false;
			// Flag bit 2 means the block starts with a byte that turns on raw palette mode. Flag
			// bit 8 forces raw mode. All callers shown pass 6 (bits 2 and 4).
			if ((flags & 2) != 0) {
				((boolean[]) data[1])[0] = (pData[ofs++] & 0xFF) == 1;
			}
			if ((flags & 8) != 0) {
				((boolean[]) data[1])[0] = true;
			}
			// Two header bytes are stepped over without being read.
			ofs++;
			ofs++;

			// read flags
			int flags2 = (pData[ofs++] & 0xFF) + ((pData[ofs++] & 0xFF) << 8) + ((pData[ofs++] & 0xFF) << 16)
					+ ((pData[ofs++] & 0xFF) << 24);
			((int[]) data[0])[6] = flags2;

			((boolean[]) data[1])[2] = (flags2 & 0x400) != 0;

			// read number of modules
			((int[]) data[0])[0] = (pData[ofs++] & 0xFF) + ((pData[ofs++] & 0xFF) << 8);

			// module widths and heights
			if (((int[]) data[0])[0] > 0) {
				// Module i is an image of width slot3[i] by height slot4[i], each read as 0 to
				// 255.
				data[3] = new byte[((int[]) data[0])[0]];
				data[4] = new byte[((int[]) data[0])[0]];
				for (k = 0; k < ((int[]) data[0])[0]; k++) {
					((byte[]) data[3])[k] = pData[ofs++];
					((byte[]) data[4])[k] = pData[ofs++];
				}
			}

			// Format flag 0x100 marks frame data. A frame is a list of pieces, and each piece
			// places a module or a nested frame.
			if ((flags2 & 0x100) != 0) {
				// frame pieces
				if ((k = (pData[ofs++] & 0xFF) + ((pData[ofs++] & 0xFF) << 8)) > 0) {
					if (((boolean[]) data[1])[2]) {
						// Wide pieces (format flag 0x400) take 6 bytes each: module, 16-bit x,
						// 16-bit y, flags. Compact pieces take 4 bytes: module, signed x, signed
						// y, flags.
						data[9] = new byte[k * 6];
					} else {
						data[9] = new byte[k << 2];
					}
					System.arraycopy(pData, ofs, (byte[]) data[9], 0, ((byte[]) data[9]).length);
					ofs += ((byte[]) data[9]).length;
				}
				// Format flag 0x8000 adds collision rectangles, 4 bytes each: signed x, signed y,
				// width, height.
				if ((flags2 & 0x8000) != 0) {
					k = (short) ((pData[ofs++] & 0xFF) + ((pData[ofs++] & 0xFF) << 8)) << 2;
					data[8] = new byte[k];
					for (l = 0; l < k; l++) {
						((byte[]) data[8])[l] = pData[ofs++];
					}
				}

				if ((k = (pData[ofs++] & 0xFF) + ((pData[ofs++] & 0xFF) << 8)) > 0) {
					data[5] = new byte[k];
					data[6] = new short[k];
					// Slot 7 keeps a running total, so frame f owns rects slot7[f] up to
					// slot7[f+1]. With rect counts 2, 0, 3 it becomes 0, 2, 2, 5.
					short rectTotal = 0;
					if ((flags2 & 0x8000) != 0) {
						data[7] = new short[k + 1];
						((short[]) data[7])[0] = 0;
					}
					for (l = 0; l < k; l++) {
						((byte[]) data[5])[l] = pData[ofs++];
						((short[]) data[6])[l] = (short) ((pData[ofs++] & 0xFF) + ((pData[ofs++] & 0xFF) << 8));
						if ((flags2 & 0x8000) != 0) {
							rectTotal += pData[ofs++];
							((short[]) data[7])[l + 1] = rectTotal;
						}
					}
				}
			}

			// Format flag 0x10000 marks animations. Slot 12 holds 5-byte frame records (frame id,
			// unused, x offset, y offset, flip). Slot 10 holds the frame count of each animation
			// and slot 11 the index of its first frame.
			if ((flags2 & 0x10000) != 0) {
				// animation frames
				if ((k = (pData[ofs++] & 0xFF) + ((pData[ofs++] & 0xFF) << 8)) > 0) {
					data[12] = new byte[k * 5];
					System.arraycopy(pData, ofs, (byte[]) data[12], 0, ((byte[]) data[12]).length);
					ofs += ((byte[]) data[12]).length;
				}
				if ((k = (pData[ofs++] & 0xFF) + ((pData[ofs++] & 0xFF) << 8)) > 0) {
					data[10] = new byte[k];
					data[11] = new short[k];
					for (l = 0; l < k; l++) {
						((byte[]) data[10])[l] = pData[ofs++];
						((short[]) data[11])[l] = (short) ((pData[ofs++] & 0xFF) + ((pData[ofs++] & 0xFF) << 8));
					}
				}
			}
			// no module data
			if (((int[]) data[0])[0] <= 0) {
				// Blocks without modules, such as frame-only data, end here with no palettes or
				// pixels.
				collectGarbage();
				return;
			}

			short paletteStorageType = (short) ((pData[ofs++] & 0xFF) + ((pData[ofs++] & 0xFF) << 8));

			((int[]) data[0])[2] = pData[ofs++] & 0xFF;
			int paletteSize;
			// A stored size of 0 stands for 256 colors, since one byte cannot hold 256.
			if ((paletteSize = pData[ofs++] & 0xFF) == 0) {
				paletteSize = 256;
			}

			data[14] = new int[((int[]) data[0])[2]][];
			for (k = 0; k < ((int[]) data[0])[2]; k++) {
				((int[][]) data[14])[k] = new int[paletteSize];

				// Palettes are filled only for this storage type. For any other type the arrays
				// stay all zero.
				if (paletteStorageType == 17476) {
					for (l = 0; l < paletteSize; l++) {
						int temp = (pData[ofs++] & 0xFF) + ((pData[ofs++] & 0xFF) << 8);

						// any color that is not fully opaque needs transparency
						if ((temp & 0xF000) != 0xF000) {
							((boolean[]) data[1])[1] = true;
						}

						// Raw mode keeps each 16-bit value as it is. Otherwise the palette
						// numbered defaultPalette is expanded by repeating each nibble, so 0xF8C4
						// becomes 0xFF88CC44. Flag bit 4 keeps the other palettes raw.
						if (((boolean[]) data[1])[0]) {
							((int[][]) data[14])[k][l] = temp & 0xFFFF;
						} else if (k == defaultPalette) {
							// expand ARGB4444 to ARGB8888
							((int[][]) data[14])[k][l] = (temp & 0xF000) << 16 | (temp & 0xF000) << 12
									| (temp & 0x0F00) << 12 | (temp & 0x0F00) << 8 | (temp & 0x00F0) << 8
									| (temp & 0x00F0) << 4 | (temp & 0x000F) << 4 | temp & 0x000F;
						} else if ((flags & 0x4) != 0) {
							((int[][]) data[14])[k][l] = temp & 0xFFFF;
						} else {
							((int[][]) data[14])[k] = null;
						}
					}
				}
			}

			((short[]) data[2])[0] = (short) ((pData[ofs++] & 0xFF) + ((pData[ofs++] & 0xFF) << 8));

			// Each packed byte holds a color index in its low bits and a repeat count in its high
			// bits. For 16 colors the loop gives mask 15 and shift 4, so 0x35 means color 5 drawn
			// 4 times. For 256 colors the shift is 8, so every byte is a single pixel.
			if (((short[]) data[2])[0] == 25840) {
				// run-length format: mask and shift for the color index bits
				k = paletteSize - 1;
				((int[]) data[0])[4] = 1;
				((int[]) data[0])[5] = 0;
				while (k != 0) {
					k >>= 1;
					((int[]) data[0])[4] <<= 1;
					((int[]) data[0])[5]++;
				}
				((int[]) data[0])[4]--;
			}

			// unpack pixel data
			if (((int[]) data[0])[0] > 0) {
				// The first pass only reads the length prefixes to find each module's offset and
				// the total size. The second pass copies the bytes into one array without their
				// prefixes.
				data[16] = new int[((int[]) data[0])[0]];
				int currentOfs = 0;
				int start = ofs;
				for (k = 0; k < ((int[]) data[0])[0]; k++) {
					// Lengths are 16-bit little-endian. Bytes 0x10 0x00 mean a 16-byte module, and
					// the next prefix starts 16 bytes later.
					short len = (short) ((pData[start++] & 0xFF) + ((pData[start++] & 0xFF) << 8));
					((int[]) data[16])[k] = currentOfs;
					start += len;
					currentOfs += len;
				}
				data[15] = new byte[currentOfs];
				for (k = 0; k < ((int[]) data[0])[0]; k++) {
					short len = (short) ((pData[ofs++] & 0xFF) + ((pData[ofs++] & 0xFF) << 8));
					System.arraycopy(pData, ofs, (byte[]) data[15], ((int[]) data[16])[k], len);
					ofs += len;
				}
			}

			((int[]) data[0])[1] = -1;

			// Unless raw mode or flag bit 4 keeps them, the packed pixels are freed here, and
			// getPixels then returns null for this resource.
			if (!((boolean[]) data[1])[0] && (flags & 0x4) == 0) {
				clearCaches(data);
			}

			collectGarbage();
			return;
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Clears the packed pixel data and its offsets to free memory.
	 */
	private static void clearCaches(Object[] data) {
		data[15] = null;
		data[16] = null;
		collectGarbage();
	}

	/**
	 * Decodes all modules into a per-module pixel cache and drops the packed data.
	 */
	public static void cacheFrames(Object[] img) {
		// Decodes each module once, using the palette selected in header entry 3 at the time of
		// the call. Later palette changes do not affect the cache. It only runs while slot 18 is
		// empty.
		if (((int[]) img[0])[0] != 0 && img[18] == null) {
			img[18] = new short[((int[]) img[0])[0]][];
			for (int i = 0; i < ((int[]) img[0])[0]; i++) {
				if (img[15] == null || img[16] == null) {
					return;
				}
				int width = ((byte[]) img[3])[i] & 0xFF;
				int height = ((byte[]) img[4])[i] & 0xFF;
				((short[][]) img[18])[i] = new short[width * height];
				int[] palette;
				if ((palette = ((int[][]) img[14])[((int[]) img[0])[3]]) == null) {
					return;
				}
				byte[] data = (byte[]) img[15];
				int pos = ((int[]) img[16])[i];
				int n = 0;
				int len = width * height;
				// Only the run-length format is decoded. A byte with repeat count r writes r+1
				// pixels, as the post-decrement loop below shows.
				if (((short[]) img[2])[0] == 25840) {
					while (n < len) {
						int temp = data[pos++] & 0xFF;
						int color = palette[temp & ((int[]) img[0])[4]];
						int run = temp >> ((int[]) img[0])[5];
						while (run-- >= 0) {
							((short[][]) img[18])[i][n++] = (short) color;
						}
					}
				}
			}
			// After decoding, drawTile reads the per-module cache, so the packed form is no longer
			// needed.
			img[15] = null;
			img[16] = null;
			return;
		}
	}

	/**
	 * Keeps slots 0 to 2, the header arrays, and frees everything loaded or decoded from them.
	 */
	private static void releaseArrays(Object[] data) {
		data[14] = null;
		data[15] = null;
		data[16] = null;
		data[17] = null;
		data[3] = null;
		data[4] = null;
		data[5] = null;
		data[6] = null;
		data[7] = null;
		data[8] = null;
		data[9] = null;
		data[10] = null;
		data[11] = null;
		data[12] = null;
		data[13] = null;
		data[18] = null;
		collectGarbage();
	}

	/**
	 * Writes the bounding box of one rectangle of an animation frame into bbox.
	 * 
	 * @return false if there is no such rectangle or it is empty
	 */
	public static boolean getFrameBounds(Object[] pData, short[] bbox, int anim, int frame, boolean flip,
			int rectIndex) {
		// Needs the rect tables (slots 7 and 8), which exist only when format flag 0x8000 was set
		// at load time.
		if (pData[8] == null) {
			return false;
		}
		// Animation anim begins at frame record slot11[anim]. Each frame record is 5 bytes long.
		int offset = (((short[]) pData[11])[anim] + frame) * 5;
		int frameId = ((byte[]) pData[12])[offset] & 0xFF;
		// rectIndex must be below the number of rects the frame owns, which is the difference of
		// two running totals in slot 7.
		if (((short[]) pData[7])[frameId + 1] - ((short[]) pData[7])[frameId] < rectIndex + 1) {
			return false;
		}
		int pos = (((short[]) pData[7])[frameId] + rectIndex) << 2;
		byte rectX = ((byte[]) pData[8])[pos++];
		byte rectY = ((byte[]) pData[8])[pos++];
		int width = ((byte[]) pData[8])[pos++] & 0xFF;
		int height = ((byte[]) pData[8])[pos] & 0xFF;
		byte frameX = ((byte[]) pData[12])[offset + 2];
		byte frameY = ((byte[]) pData[12])[offset + 3];
		int x = rectX + frameX;
		int y = rectY + frameY;

		// When flipped, the box is mirrored around x = 0. A rect at x -4 with width 10 and frame
		// offset 2 spans -2 to 8, and flipped it spans -8 to 2.
		if (!flip) {
			bbox[0] = (short) x;
			bbox[2] = (short) (x + width);
			bbox[1] = (short) y;
			bbox[3] = (short) (y + height);
		} else {
			bbox[0] = (short) -(x + width);
			bbox[2] = (short) -x;
			bbox[1] = (short) y;
			bbox[3] = (short) (y + height);
		}
		// The box is written to bbox even when it has zero size. The false return only marks it as
		// empty.
		if (width == 0 && height == 0) {
			return false;
		}
		return true;
	}

	/** Draws one frame of an animation. */
	public static void drawXY(Object[] theImg, Graphics graphics, int anim, int frame, int x, int y, int flip,
			int arg1, int arg2) {
		// Adds the frame record's x offset, or subtracts it when flip bit 1 is set. It also XORs
		// the record's flip bits into the caller's flip before drawing the frame.
		int offset = (((short[]) theImg[11])[anim] + frame) * 5;
		drawFrame(theImg, graphics, ((byte[]) theImg[12])[offset] & 0xFF,
				(flip & 1) != 0 ? x - ((byte[]) theImg[12])[offset + 2] : x + ((byte[]) theImg[12])[offset + 2],
				y + ((byte[]) theImg[12])[offset + 3], flip ^ ((byte[]) theImg[12])[offset + 4] & 0xF, arg1, arg2);
	}

	/** Draws the first frame of an animation with the current Graphics. */
	public static void drawAnimation(Object[] theImg, int anim, int x, int y, int flip) {
		// Uses frame 0 of the animation and the Graphics set by the current paint call.
		drawXY(theImg, g, anim, 0, x, y, flip, 0, 0);
	}

	/** Draws a frame composed of modules and nested frames. */
	public static void drawFrame(Object[] theImg, Graphics graphics, int index, int x, int y, int flip, int arg1,
			int arg2) {
		// Slot 5 holds the piece count of each frame and slot 6 the index of its first piece.
		// Pieces are drawn in order, so later pieces cover earlier ones.
		int size = ((byte[]) theImg[5])[index] & 0xFF;
		for (int i = 0; i < size; i++) {
			int pieceY = y;
			int pieceX = x;
			int piece;
			int pieceFlags;

			// Slot 1 entry 2 (wide pieces) decides both the record size and where the flags byte
			// sits.
			if (((boolean[]) theImg[1])[2]) {
				piece = (((short[]) theImg[6])[index] + i) * 6;
				pieceFlags = ((byte[]) theImg[9])[piece + 5] & 0xFF;
			} else {
				piece = (((short[]) theImg[6])[index] + i) << 2;
				pieceFlags = ((byte[]) theImg[9])[piece + 3] & 0xFF;
			}
			// Flag bits 6 and 7 become bits 8 and 9 of the module number, so up to 1024 modules
			// can be addressed. Byte 5 with flags 0x40 selects module 261.
			int module = (((byte[]) theImg[9])[piece] & 0xFF) | (pieceFlags & 0xC0) << 2;

			if (((boolean[]) theImg[1])[2]) {
				if ((flip & 1) != 0) {
					pieceX = x - ((((byte[]) theImg[9])[piece + 1] & 0xFF) + (((byte[]) theImg[9])[piece + 2] << 8));
				} else {
					pieceX = x + ((((byte[]) theImg[9])[piece + 1] & 0xFF) + (((byte[]) theImg[9])[piece + 2] << 8));
				}

				if ((flip & 2) != 0) {
					pieceY = y - ((((byte[]) theImg[9])[piece + 3] & 0xFF) + (((byte[]) theImg[9])[piece + 4] << 8));
				} else {
					pieceY = y + ((((byte[]) theImg[9])[piece + 3] & 0xFF) + (((byte[]) theImg[9])[piece + 4] << 8));
				}
			} else {
				if ((flip & 1) != 0) {
					pieceX = x - ((byte[]) theImg[9])[piece + 1];
				} else {
					pieceX = x + ((byte[]) theImg[9])[piece + 1];
				}

				if ((flip & 2) != 0) {
					pieceY = y - ((byte[]) theImg[9])[piece + 2];
				} else {
					pieceY = y + ((byte[]) theImg[9])[piece + 2];
				}
			}

			// Flag 0x10 makes the number a frame index instead. The frame is drawn recursively at
			// the piece position with the combined flip bits.
			if ((pieceFlags & 0x10) != 0) {
				// piece is a nested frame
				drawFrame(theImg, graphics, module, pieceX, pieceY, flip ^ pieceFlags & 0xF, arg1, arg2);
			} else {
				// When mirrored, the piece offset points at the far edge of the module.
				// Subtracting the module's size moves the draw point back to its top-left corner.
				if ((flip & 1) != 0) {
					pieceX -= ((byte[]) theImg[3])[module] & 0xFF;
				}
				if ((flip & 2) != 0) {
					pieceY -= ((byte[]) theImg[4])[module] & 0xFF;
				}
				drawTile(theImg, module, pieceX, pieceY, flip ^ pieceFlags & 0xF);
			}
		}
	}

	/** Draws a single module, from the cache if present or decoded on the fly. */
	public static void drawTile(Object[] theImg, int module, int x, int y, int flip) {
		// Draws with the 4444 pixel format. The alpha flag from slot 1 entry 1 decides whether
		// transparency is honored.
		int width = ((byte[]) theImg[3])[module] & 0xFF;
		int height = ((byte[]) theImg[4])[module] & 0xFF;
		if (width >= 0 && height >= 0) {
			// 8192 and 16384 are the horizontal and vertical flip values of DirectGraphics.
			int transformMode = ((flip & 1) != 0 ? 8192 : 0) + ((flip & 2) != 0 ? 16384 : 0);
			// Without a cache, every draw decodes the module again into the shared shortBuf.
			// Modules drawn this way must have at most 800 pixels, for example 28x28.
			if (theImg[18] == null) {
				short[] data;
				if ((data = getPixels(theImg, module)) == null) {
					return;
				}
				directGraphics.drawPixels(data, ((boolean[]) theImg[1])[1], 0, width, x, y, width, height,
						transformMode, 4444);
				return;
			}
			directGraphics.drawPixels(((short[][]) theImg[18])[module], ((boolean[]) theImg[1])[1], 0, width, x, y,
					width, height, transformMode, 4444);
			return;
		}
	}

	/**
	 * Decodes the run-length pixel data of a module into shortBuf.
	 * 
	 * @return shortBuf with decoded pixels, or null if the data is not available
	 */
	private static short[] getPixels(Object[] pImages, int index) {
		// Works only while the packed pixels and their offsets are still loaded, that is, before
		// clearCaches or cacheFrames frees them.
		if (pImages[15] != null && pImages[16] != null) {
			int width = ((byte[]) pImages[3])[index] & 0xFF;
			int height = ((byte[]) pImages[4])[index] & 0xFF;
			// The result is shortBuf itself, so the next call overwrites it. drawTile draws each
			// module before decoding the next one.
			short[] p = shortBuf;
			int[] palette;
			if ((palette = ((int[][]) pImages[14])[((int[]) pImages[0])[3]]) == null) {
				return null;
			}
			byte[] data = (byte[]) pImages[15];
			int pos = ((int[]) pImages[16])[index];
			int i = 0;
			int len = width * height;
			if (((short[]) pImages[2])[0] == 25840) {
				while (i < len) {
					int temp = data[pos++] & 0xFF;
					int thisColor = palette[temp & ((int[]) pImages[0])[4]];
					int j = temp >> ((int[]) pImages[0])[5];
					while (j-- >= 0) {
						p[i++] = (short) thisColor;
					}
				}
			}
			return p;
		}
		return null;
	}

	/**
	 * measureText, drawText and layoutText add this amount between lines.
	 */
	private static void setLineSpacing(Object[] data, int amount) {
		((int[]) data[0])[9] = amount;
	}

	private static void setCharSpacing(Object[] data, int amount) {
		((int[]) data[0])[10] = amount;
	}

	/** Measures text dimensions into textW and textH. */
	private static void measureText(Object[] img, String s) {
		// Uses the font's rect table: byte 0 of a glyph's first rect is its x offset, byte 2 its
		// width and byte 3 its height. Each glyph advances the pen by char spacing plus width plus
		// x offset.
		int ch, i, w = 0;
		textW = 0;

		// slot7[0] is always 0, so this reads the first rect in the table. Its height sets the
		// line height and its width sets the space width.
		textH = ((byte[]) img[8])[(((short[]) img[7])[0] << 2) + 3] & 0xFF;

		// When textStart and textEnd are set, only that substring is measured. layoutText uses this for
		// single lines.
		i = textStart >= 0 ? textStart : 0;
		int len = textEnd >= 0 ? textEnd : s.length();
		for (; i < len; i++) {
			if ((ch = s.charAt(i)) == ' ') {
				w += ((int[]) img[0])[10] + (((byte[]) img[8])[(((short[]) img[7])[0] << 2) + 2] & 0xFF);
			} else if (ch == '|') {
				if (w > textW) {
					textW = w;
				}
				w = 0;
				// '|' starts a new line. It adds the line spacing plus one line height, and the
				// width is kept as the widest line.
				textH += ((int[]) img[0])[9] + (((byte[]) img[8])[(((short[]) img[7])[0] << 2) + 3] & 0xFF);
			} else if (ch == '^') {
				// '^' and the digit after it only change the palette, so neither adds width.
				i++;
			} else {
				ch = mapGlyph(ch);
				w += ((int[]) img[0])[10] + (((byte[]) img[8])[(((short[]) img[7])[ch] << 2) + 2] & 0xFF)
						+ ((byte[]) img[8])[((short[]) img[7])[ch] << 2];
			}
		}
		if (w > textW) {
			textW = w;
		}
	}

	/** Maps a character to its glyph index in the font. */
	private static int mapGlyph(int ch) {
		// Folds text to the font's glyph order. Lower case maps to upper case, and printable ASCII
		// starts at 0: 'a' and 'A' both give 33. Cyrillic starts at 98, so 1072 gives 98. Latin-1
		// letters from 191 start at 65, so 224 gives 66.
		if (ch == 161) {
			ch = 64;
		} else if (ch == 174) {
			ch = 130;
		} else if (ch >= 1040) {
			// cyrillic
			if (ch >= 1072 && ch <= 1103) {
				ch -= 32;
			}
			ch = ch - 1040 + 98;
		} else if (ch >= 191) {
			// latin-1 accented letters
			if (ch >= 224 && ch <= 255) {
				ch -= 32;
			}
			ch = ch - 191 + 65;
		} else if (ch > 32) {
			if (ch >= 'a' && ch <= 'z') {
				ch -= 32;
			}
			ch -= 32;
		}
		return ch;
	}

	/**
	 * Draws a text; '|' breaks the line, '^' followed by a digit selects the palette.
	 */
	private static void drawText(Object[] img, Graphics graphics, String s, int x, int y, int align) {
		int ch, i, j;
		// Moves y up by the y offset of the first piece in the table, so glyph tops land on the
		// given y.
		y -= ((byte[]) img[9])[2];

		// The text is measured only when the alignment needs its size. LEFT and TOP text is drawn
		// straight from x and y.
		if ((align & (Graphics.RIGHT | Graphics.HCENTER | Graphics.VCENTER | Graphics.BOTTOM)) != 0) {
			measureText(img, s);
			if ((align & Graphics.RIGHT) != 0) {
				x -= textW;
			} else if ((align & Graphics.HCENTER) != 0) {
				x -= textW >> 1;
			}
			if ((align & Graphics.BOTTOM) != 0) {
				y -= textH;
			} else if ((align & Graphics.VCENTER) != 0) {
				y -= textH >> 1;
			}
		}

		int penX = x;
		// Remembers the palette so that '^' changes inside this text do not carry over to the next
		// call.
		i = ((int[]) img[0])[3];

		j = textStart >= 0 ? textStart : 0;
		final int length = textEnd >= 0 ? textEnd : s.length();

		for (; j < length; j++) {
			if ((ch = s.charAt(j)) == ' ') {
				penX += ((int[]) img[0])[10] + (((byte[]) img[8])[(((short[]) img[7])[0] << 2) + 2] & 0xFF);
			} else if (ch == '|') {
				penX = x;
				y += ((int[]) img[0])[9] + (((byte[]) img[8])[(((short[]) img[7])[0] << 2) + 3] & 0xFF);
			} else if (ch == '^') {
				// '^' must be followed by a digit, which becomes the palette index for the rest of
				// the text.
				j++;
				((int[]) img[0])[3] = s.charAt(j) - '0';
			} else {
				ch = mapGlyph(ch);

				drawFrame(img, graphics, ch, penX, y, 0, 0, 0);
				penX += ((int[]) img[0])[10] + (((byte[]) img[8])[(((short[]) img[7])[ch] << 2) + 2] & 0xFF)
						+ ((byte[]) img[8])[((short[]) img[7])[ch] << 2];
			}
		}

		((int[]) img[0])[3] = i;
	}

	/**
	 * Wraps text to the given width and, if mode is 0, draws the visible lines.
	 * 
	 * @return total height of the wrapped text
	 */
	private static int layoutText(Object[] img, Graphics graphics, String s, int x, int y, int width, int align,
			int mode) {
		// Wraps the text into lines no wider than width and records each line's end in
		// lastSpacePos. With mode 0 it then draws each line through drawText, using textStart and
		// textEnd.
		int ch, i, j;
		int w, lines, lastSpaceW = 0;

		lines = 0;
		j = s.length();
		// Holds at most 150 line breaks.
		final int[] lastSpacePos = new int[150];

		w = 0;

		for (i = 0; i < j; i++) {
			if ((ch = s.charAt(i)) == ' ') {
				// The break for the current line is the last space seen. lastSpaceW is the line
				// width up to that space.
				lastSpaceW = w;
				lastSpacePos[lines] = i;
				w += ((int[]) img[0])[10] + (((byte[]) img[8])[(((short[]) img[7])[0] << 2) + 2] & 0xFF);
			} else if (ch == '|') {
				w = 0;
				lastSpaceW = 0;
				lastSpacePos[lines++] = i;
			} else if (ch == '^') {
				i++;
			} else {
				ch = mapGlyph(ch);
				// When a glyph pushes the line past width, the line breaks at the last space. With
				// width 30, 6-pixel glyphs, 4-pixel spaces and no spacing, "AB CDE FG" breaks at E
				// (34 > 30) and at F, giving the lines AB, CDE and FG.
				if ((w += ((int[]) img[0])[10] + (((byte[]) img[8])[(((short[]) img[7])[ch] << 2) + 2] & 0xFF)
						+ ((byte[]) img[8])[((short[]) img[7])[ch] << 2]) > width) {
					// The next line starts with the width already placed after the break, for
					// example 34 - 12 = 22 for " CDE".
					w = w - lastSpaceW - ((int[]) img[0])[10];
					lastSpaceW = 0;
					lines++;
				}
			}
		}
		// The end of the string closes the last line, so lines counts every line.
		lastSpacePos[lines++] = j;

		int lineH = ((int[]) img[0])[9] + (((byte[]) img[8])[(((short[]) img[7])[0] << 2) + 3] & 0xFF);
		int total;
		// No spacing follows the last line. Three lines with height 7 and spacing 2 give 9 * 3 - 2
		// = 25, which is also stored for scrollText.
		wrappedTextH = total = lineH * lines - ((int[]) img[0])[9];
		if (mode == 0) {
			if ((align & Graphics.VCENTER) != 0) {
				y -= total >> 1;
			} else if ((align & Graphics.BOTTOM) != 0) {
				y -= total;
			}
			for (j = 0; j < lines; j++) {
				// Each line starts just after its break character, so the space or '|' is never
				// drawn.
				textStart = j > 0 ? lastSpacePos[j - 1] + 1 : 0;
				textEnd = lastSpacePos[j];
				int lineY;
				// Lines entirely above or below the screen are skipped.
				if ((lineY = y + j * lineH) + lineH > 0 && lineY < SCREEN_H) {
					// Mask 0xD keeps only the horizontal alignment bits. Vertical alignment was
					// already applied to y above, so each line is drawn top-aligned.
					drawText(img, graphics, s, x, lineY, align & 0xD | Graphics.TOP);
				}
			}
			// Resetting both fields makes later text calls work on whole strings again.
			textStart = -1;
			textEnd = -1;
		}
		return total;
	}

	private static void drawWrapped(Object[] img, Graphics graphics, String s, int x, int y, int width, int align) {
		layoutText(img, graphics, s, x, y, width, align, 0);
	}

	/////////////////////
	// Other
	/////////////////////
	public static void collectGarbage() {
		// Asks the VM to collect garbage. Loaders call it between large allocations.
		System.gc();
	}

	/** Loads image from path; null on failure. */
	private static Image loadImage(String path) {
		try {
			// Any failure, such as a missing resource, gives null.
			return Image.createImage(path);
		} catch (Exception e) {
			return null;
		}
	}

	private static void resetLoadStep() {
		loadStep = 1;
	}

	/**
	 * Does one step per call and returns true once at step 7. Steps 1 to 5 read /c, open /ia and
	 * read its offsets. Step 6 loads one resident resource per call.
	 */
	private boolean loadResourcesProgressive() {
		boolean done = false;
		try {
			if (loadStep == 1) {
				progressPercent = 10;
				loadStep = 2;
			} else if (loadStep == 2) {
				// /c begins with three counts, then one slot type byte per level, then one
				// resource mask per level. Actor type data and the three sound tables follow,
				// which is why the calls below must stay in this order.
				openStream(new DataInputStream("".getClass().getResourceAsStream("/c")));

				totalEntries = readByteValue();
				fileEntryStart = readByteValue();
				levelCount = readByteValue();

				slotTypes = new byte[levelCount];
				levelMasks = new long[levelCount];
				readFully(slotTypes);

				for (int i1 = 0; i1 < levelCount; i1++) {
					levelMasks[i1] = readLongValue();
				}

				Actor.loadTypeData();
				seedRandom();

				loadTables();

				// Closes /c before /ia is opened in a later step.
				openStream(null);

				loadStep = 3;
				progressPercent = 20;

			} else if (loadStep == 3) {
				loadStep = 4;
				progressPercent = 30;
			} else if (loadStep == 4) {
				// Allocates a slot for every entry, including the per-level ones that
				// loadLevelDataProgressive fills later.
				openStream(new DataInputStream("".getClass().getResourceAsStream("/ia")));
				resources = new Object[totalEntries][];
				loadStep = 5;
				progressPercent = 40;
			} else if (loadStep == 5) {
				readOffsets();

				loadStep = 6;
				progressPercent = 50;
				loadIndex = 0;
			} else if (loadStep == 6) {
				int i = loadIndex;
				// Loads one entry per frame. With fileEntryStart 4 the progress reads 62, 75, 87
				// and then 100.
				if (loadIndex < fileEntryStart) {
					loadResource(i, resourceOffsets[i + 1] - resourceOffsets[i]);
					loadIndex++;
					progressPercent = 50 + 50 * loadIndex / fileEntryStart;
				} else {
					loadStep = 7;
					progressPercent = 100;
				}
			} else if (loadStep == 7) {
				done = true;
				// Resource 3 must be among the resident entries, because it becomes the HUD and
				// arrow sprite.
				loadMenuSprites();
			}
		} catch (Exception e) {
		}
		return done;
	}

	/**
	 * Runs during the logo screen, one step per frame. It opens /f, draws the splash into
	 * mapImage, loads the font, reads the save record and sets character spacing.
	 */
	private static boolean loadFontProgressive() {
		boolean done = false;
		try {
			switch (loadStep) {
			case 0:
				loadStep++;
				break;
			case 1:
				openStream(new DataInputStream("".getClass().getResourceAsStream("/f")));
				loadStep++;
				break;
			case 2:
				loadStep++;
				break;
			case 3:
				mapGraphics.setColor(0);
				// mapImage must already exist, so start has to run before the first paint.
				mapGraphics.fillRect(0, 0, mapImage.getWidth(), mapImage.getHeight());
				mapGraphics.drawImage(loadImage("/splash.png"), mapImage.getWidth() / 2, 20,
						Graphics.HCENTER | Graphics.TOP);
				loadStep++;
				break;
			case 4:
				if (font == null) {
					font = createDefaultArrays();
					// The font block's size prefix is one less than its byte length.
					byte[] array = new byte[readUShort() + 1];
					readFully(array);
					// Uses flags 6 like loadResource: the block begins with the raw palette byte,
					// and its packed pixels are kept so getPixels can decode glyphs with any '^'
					// palette.
					loadBlock(font, array, 0, 1, 6);
					setLineSpacing(font, 2);
				}
				loadStep++;
				break;
			case 5:
				loadStep++;
				break;
			case 6:
				openStream(null);
				// Reads the saved progress, or creates the record when none exists.
				saveGame(false);
				loadStep++;
				break;
			case 7:
				setCharSpacing(font, 1);
				loadStep++;
				break;
			case 8:
				loadStep++;
				break;
			case 9:
				done = true;
				break;
			default:
				break;
			}
		} catch (Exception e) {
		}
		return done;
	}

	private static void loadStrings() {
		// String table 0 has to be loaded before any screen draws text.
		strings = readStrings(0);
		patchVersion();
		collectGarbage();
	}

	private static Object[] loadResource(int index, int size) throws Exception {
		// Each entry's size comes from the offset table, and the stream must be positioned at the
		// start of that entry.
		resources[index] = null;
		resources[index] = createDefaultArrays();
		byte[] data = new byte[size];
		readFully(data);
		loadBlock(resources[index], data, 0, 1, 6);
		collectGarbage();
		return resources[index];
	}

	public final void run() {
		// Confirming exit (pending action 34) sets exitRequested.
		while (!exitRequested) {
			// Aims for one frame every 110 ms. A 45 ms paint sleeps 65 ms. An overrun sleeps 1 ms,
			// and so does a clock that went backwards.
			long t1 = System.currentTimeMillis();
			repaint();
			serviceRepaints();
			long t2;
			long sleepTime;
			if ((sleepTime = (t2 = System.currentTimeMillis()) < t1 ? 1L : 110L - (t2 - t1)) < 1L) {
				sleepTime = 1L;
			}
			try {
				Thread.sleep(sleepTime);
			} catch (Exception exception) {
			}

			frameCounter++;
		}
		// Ends the application through the GloftBEOW instance.
		exitApp();
	}

	private static void exitApp() {
		GloftBEOW.instance.notifyDestroyed();
	}

	/**
	 * The state flow at startup is 0 → 1 logos → 11 texts → 26 logo → 4 loading → 12 sound prompt
	 * → 2 title → 3 main menu. Every state clears the pressed keys at the end.
	 */
	public final void paint(Graphics graphics) {
		if (paused) {
			return;
		}
		g = graphics;
		// Each frame gets new Graphics and DirectGraphics objects, and the static draw helpers use
		// them.
		directGraphics = DirectUtils.getDirectGraphics(g);
		// Key edges are computed once per frame, before any state reads keysPressed.
		updateInput();
		try {
			switch (gameState) {
			case 0:
				// Strings and sounds must be loaded before anything draws text or plays a sound.
				loadStrings();
				loadSounds();
				logoImage = loadImage("/logo.png");
				resetLoadStep();
				setGameState(1);
				break;
			case 1: // logos
				dialogTimer++;
				// Leaves only when the font loader has finished and at least 70 frames have
				// passed. The first 30 frames show /logo.png on black, then /lg1.png and, from
				// frame 40, /lg2.png on white.
				if (loadFontProgressive() && dialogTimer >= 70) {
					dialogTimer = 0;
					logoImage = null;
					setGameState(11);
					break;
				}
				if (dialogTimer < 30) {
					fillScreen(0);
					graphics.drawImage(logoImage, SCREEN_W - logoImage.getWidth() >> 1,
							SCREEN_H - logoImage.getHeight() >> 1, 0);
					break;
				}
				if (dialogTimer == 30) {
					logoImage = loadImage("/lg1.png");
				} else if (dialogTimer == 40) {
					logoImage = loadImage("/lg2.png");
				}
				fillScreen(0xFFFFFF);
				graphics.drawImage(logoImage, SCREEN_W - logoImage.getWidth() >> 1,
						SCREEN_H - logoImage.getHeight() >> 1, 0);
				break;
			case 2:
				drawTitle();
				break;
			case 3:
				drawMainMenu();
				break;
			case 4:
				// Loads the resident resources while showing their progress, then goes to the
				// sound prompt.
				if (loadResourcesProgressive()) {
					menuCursor = 0;
					setGameState(12);
					break;
				}
				drawProgress(progressPercent);
				break;
			case 5:
				drawLevelSelect();
				break;
			case 6: // level loading
				// updateTransition returns 101 once every load phase has finished. The level then
				// starts in sub-state 1 with sound 4.
				if (updateTransition(selectedIndex) > 100) {
					setGameState(7);
					playSound(4);
					subState = 1;
					dialogTimer = 0;
					progressPercent = 0;
					break;
				}
				drawProgress(progressPercent);
				// Shows the 1-based level number and the level's own text, strings[41 + level].
				drawText(font, g, new StringBuffer().append(strings[40]).append(" ").append(selectedIndex + 1)
						.toString(), 64, 35, Graphics.HCENTER | Graphics.TOP);
				drawWrapped(font, g, strings[41 + selectedIndex], 64, 45, SCREEN_W, Graphics.HCENTER | Graphics.TOP);
				break;
			case 7:
				drawState(graphics);
				break;
			case 8:
				drawInGameMenu();
				break;
			case 9:
				drawRetryPrompt();
				break;
			case 10:
				drawConfirm(graphics);
				break;
			case 11:
				// Shows strings[30] for 15 frames and then strings[49], moving on after about 30
				// frames.
				if (dialogTimer++ > 30) {
					dialogTimer = 0;
					logoImage = loadImage("/ubi.png");
					setGameState(26);
					break;
				}
				fillScreen(0);
				if (dialogTimer < 15) {
					drawWrapped(font, graphics, strings[30], 64, 64, SCREEN_W, Graphics.VCENTER | Graphics.HCENTER);
					break;
				}
				drawWrapped(font, graphics, strings[49], 64, 64, SCREEN_W, Graphics.VCENTER | Graphics.HCENTER);
				break;
			// Row 0 sets sound on and row 1 sets it off.
			case 12: // sound on/off
				fillScreen(0);
				drawText(font, graphics, strings[31], 64, 49, Graphics.HCENTER | Graphics.BOTTOM);
				drawMenuItems(menuChoicesSound);
				moveSelection(menuChoicesSound.length);
				drawFooter(strings[21], null);
				// 0x50200 is the left soft key, fire or '5', as mapped by keyToMask.
				if ((keysPressed & 0x50200) != 0) {
					soundEnabled = menuChoicesSound[menuCursor] == 23;
					menuCursor = 0;
					setGameState(2);
				}
				break;
			case 13:
				// A pass-through state: it plays sound 3 and goes to the main menu, for example
				// after the game-complete credits.
				playSound(3);
				setGameState(3);
				break;
			case 16:
				drawOptionsMenu();
				break;
			case 17:
				drawHelp();
				break;
			case 18:
				drawAbout();
				break;
			case 19:
				drawMessage();
				break;
			case 20:
				drawGameOver();
				break;
			case 23:
				drawGameComplete();
				break;
			case 26:
				// Shows /ubi.png with strings[29] for about 20 frames, then starts the resource
				// loader.
				if (dialogTimer++ > 20) {
					dialogTimer = 0;
					logoImage = null;
					resetLoadStep();
					setGameState(4);
					break;
				}
				fillScreen(0);
				graphics.drawImage(logoImage, 64, 60, Graphics.HCENTER | Graphics.TOP);
				drawWrapped(font, graphics, strings[29], 64, 5, 123, Graphics.HCENTER | Graphics.TOP);
				break;
			default:
				// An unknown state reaches the catch below and prints its stack trace, and the key
				// state is still cleared.
				throw new Exception(new StringBuffer().append("Illegal Game State: ").append(gameState).toString());
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// Applies releases that arrived before their press was seen, after this frame has had the
		// chance to react to the press.
		clearPressed();
	}

	private static void setGameState(int state) {
		// prevGameState is set even when the state does not change, so re-entering a state loses
		// the earlier previous state.
		prevGameState = gameState;
		gameState = state;
		if (gameState == 3) {
			if (prevGameState == 7) {
				menuCursor = 0;
			}
		} else if (gameState == 8) {
			menuCursor = 0;
			needsRedraw = true;
		} else if (gameState != 6 && (gameState == 7 || gameState == 9)) {
			needsRedraw = true;
		}
		if (gameState == 2) {
			playSound(3);
		}
		// Sound 6, played by onLevelComplete, is kept when entering state 4 or 6, so it runs on
		// into the next level's loading screen.
		if ((gameState == 4 || gameState == 6) && currentSound != 6) {
			stopSound(currentSound);
		}
		// Music (ids 3 and up) is remembered in resumeSound so it can be resumed when the menu
		// closes.
		if (gameState == 8 && currentSound >= 0) {
			if (currentSound >= 3) {
				resumeSound = currentSound;
			}
			stopSound(currentSound);
		}
		// removeByte caches the filtered menu in menuChoicesFiltered, and the menus prefer it over
		// their full lists. It must be cleared when a menu is left, or the next menu shows the
		// wrong items.
		if (prevGameState == 3 || prevGameState == 8) {
			menuChoicesFiltered = null;
		}
	}

	/**
	 * The map buffer is created before the thread starts, because the first frames draw into it.
	 */
	public final void start() {
		progressPercent = 0;
		paused = false;
		exitRequested = false;
		// Marks the background buffer as usable, so drawBackground copies it instead of filling
		// black.
		mapBufferReady = true;
		initMapBuffer();
		new Thread(this).start();
	}

	public static void startUnloadLevel() {
		unloadPhase = 1;
	}

	/**
	 * Releases level media step by step. Returns true when complete.
	 */
	private boolean unloadLevelProgressive() {
		boolean done = false;
		// Frees per-level data over several frames: the level resources, then the map, the tile
		// images and the actors, and finally a pause for collection.
		if (unloadPhase == 1) {
			unloadPhase = 2;
		} else if (unloadPhase == 2) {
			// Only entries from fileEntryStart up are per-level. Resident entries such as the font
			// and HUD stay loaded.
			for (int i1 = fileEntryStart; i1 < totalEntries; i1++) {
				if (resources[i1] != null) {
					releaseArrays(resources[i1]);
					resources[i1] = null;
					collectGarbage();
				}
			}
			unloadPhase = 3;
		} else if (unloadPhase == 3) {
			unloadTiles();
			unloadPhase = 4;
		} else if (unloadPhase == 4) {
			tileImages = null;
			unloadPhase = 5;
		} else if (unloadPhase == 5) {
			Actor.unloadLevel();
			unloadPhase = 6;
		} else if (unloadPhase == 6) {
			// Blocks this frame for 200 ms so the collector can reclaim the freed level data.
			collectGarbage();
			Thread.yield();
			try {
				Thread.sleep(200L);
			} catch (InterruptedException e) {
			}
			unloadPhase = 7;
		} else if (unloadPhase == 7) {
			// Stays at phase 7, so every later call returns true until startUnloadLevel sets phase
			// 1 again.
			done = true;
		}
		return done;
	}

	private static void startInitLevel() {
		initLevelPhase = 1;
	}

	/**
	 * Performs level initialization steps. Returns true when complete.
	 */
	private boolean initLevelProgressive() {
		boolean done = false;

		// Runs last in a level load, because the camera bounds need the map's layer sizes and the
		// actors need their loaded data.
		if (initLevelPhase == 1) {
			hasShownHint = false;
			initLevelPhase = 2;
		} else if (initLevelPhase == 2) {
			Actor.reloadLevel();
			Actor.hero.maxHealth = 72;
			// maxHealth is the hero's maximum health, carried over from the value saved for the
			// previous level. Zero or less falls back to 72.
			if (selectedIndex > 0) {
				Actor.hero.maxHealth = levelMaxHealth[selectedIndex - 1];
			}
			if (Actor.hero.maxHealth <= 0) {
				Actor.hero.maxHealth = 72;
			}

			displayScore = 0;
			savedScore = 0;
			Actor.hero.health = Actor.hero.maxHealth;
			// Takes a starting checkpoint right away, so a restart before any other checkpoint
			// returns to the level's initial state.
			saveCheckpoint(-1);
			restoreState();
			loadIndex = 0;
			initLevelPhase = 3;
		} else if (initLevelPhase == 3) {
			cameraDirty = true;
			setCameraBound(-1, -1, BOUND_MIN_X);
			setCameraBound(-1, -1, BOUND_MAX_X);
			setCameraBound(-1, -1, BOUND_MIN_Y);
			setCameraBound(-1, -1, BOUND_MAX_Y);

			Actor.hero.aimCamera();
			updateCamera(false);

			// Two update and think passes settle the actors around the camera before the first
			// frame is drawn.
			Actor.updateActors(cameraY);
			Actor.thinkActive(false, false);
			Actor.updateActors(cameraY);
			Actor.thinkActive(false, false);
			initLevelPhase = 4;
		} else if (initLevelPhase == 4) {
			done = true;
		}
		return done;
	}

	private void drawFade() {
		drawActors(g);
		g.setColor(0);
		g.setClip(0, 0, SCREEN_W, SCREEN_H);
		// Draws 15 columns 9 pixels apart, each fadeLevel pixels wide. At 9 they touch and cover
		// all 128 pixels, and above 9 one fill covers the screen.
		if (fadeLevel <= 9) {
			for (int x = 0; x < 15; x++) {
				g.fillRect(x * 9, 0, fadeLevel, SCREEN_H);
			}
		} else {
			g.fillRect(0, 0, SCREEN_W, SCREEN_H);
		}
	}

	/** Unlocks the next level and stores the hero's maximum health for it. */
	public static void onLevelComplete() {
		playSound(6);
		int nextLevel;
		// The next level is clamped to the last one. With 14 levels, finishing level 13 keeps
		// levelsUnlocked at 14, and drawState then shows the game-complete screen.
		if ((nextLevel = selectedIndex + 1) >= levelCount) {
			nextLevel = levelCount - 1;
		}
		if (levelsUnlocked < nextLevel + 1) {
			levelsUnlocked = nextLevel + 1;
		}
		// The next level reads this value in initLevelProgressive as its starting maximum health.
		levelMaxHealth[selectedIndex] = (short) Actor.hero.maxHealth;
		// Progress is written at once, so a finished level stays unlocked even if the application
		// ends before the next save.
		saveGame(true);
	}

	private static void playMenuSound() {
		playSound(5);
	}

	private static void startLevel() {
		// Starts a level load. The unloader runs first, and updateTransition then runs one step
		// per frame.
		transitionPhase = 1;
		startUnloadLevel();
		progressPercent = 0;
	}

	/**
	 * Updates level transition progress. Executes one step at a time. Returns current progress percentage.
	 */
	private int updateTransition(int level) {
		try {
			// Phase order: 1 unload, 2 level resources, 3 map, 5 actors, 4 tiles, 6 init, 7 done.
			// Progress jumps to 15, 35, 55, 70, 87 and 100 at each handover and rises by 1 for
			// every frame in between.
			if (transitionPhase == 1) {
				if (unloadLevelProgressive()) {
					transitionPhase = 2;
					startLoadLevelData();
					progressPercent = 15;
				}
				progressPercent++;
			} else if (transitionPhase == 2) {
				if (loadLevelDataProgressive(level)) {
					startLoadMap();
					transitionPhase = 3;
					progressPercent = 35;
				} else {
					progressPercent++;
				}
			} else if (transitionPhase == 3) {
				if (loadMapProgressive(level)) {
					transitionPhase = 5;
					startLoadActors();
					progressPercent = 55;
				} else {
					progressPercent++;
				}
			} else if (transitionPhase == 5) {
				if (loadActorsProgressive(level)) {
					transitionPhase = 4;
					startLoadTiles();
					progressPercent = 70;
				} else {
					progressPercent++;
				}
			} else if (transitionPhase == 4) {
				if (loadTilesProgressive(level)) {
					transitionPhase = 6;
					startInitLevel();
					progressPercent = 87;
				} else {
					progressPercent++;
				}
			} else if (transitionPhase == 6) {
				if (initLevelProgressive()) {
					transitionPhase = 7;
					needsRedraw = true;
					progressPercent = 100;
				} else {
					progressPercent++;
				}
			} else if (transitionPhase == 7) {
				// Only the state after the last phase returns more than 100, which is what state 6
				// waits for.
				progressPercent = 101;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return progressPercent;
	}

	private static void startLoadLevelData() {
		levelDataPhase = 1;
	}

	/**
	 * Loads the resource entries that the level needs.
	 */
	private boolean loadLevelDataProgressive(int level) throws Exception {
		boolean done = false;

		// Reads /ib, the per-level resource file. Its entry 0 is resource entry fileEntryStart.
		if (levelDataPhase == 1) {
			openStream(new DataInputStream("".getClass().getResourceAsStream("/ib")));
			levelDataPhase = 2;
		} else if (levelDataPhase == 2) {
			readOffsets();
			loadIndex = 0;
			levelDataPhase = 3;
		} else if (levelDataPhase == 3) {
			int entry;
			if ((entry = loadIndex + fileEntryStart) < totalEntries) {
				int size = resourceOffsets[loadIndex + 1] - resourceOffsets[loadIndex];
				// Entries the level does not use are read past with skipBytes, so the stream stays
				// in step with the offset table. With mask bits 4 and 6 set and fileEntryStart 4,
				// the first and third entries are loaded.
				if ((levelMasks[level] & 1L << entry) != 0L) {
					loadResource(entry, size);
				} else {
					skipBytes(size);
				}
				loadIndex++;
			} else {
				levelDataPhase = 4;
			}
		} else if (levelDataPhase == 4) {
			openStream(null);
			done = true;
		}

		return done;
	}

	private static void startLoadMap() {
		mapPhase = 1;
	}

	/**
	 * Loads the map layers. Returns true when complete.
	 */
	private static boolean loadMapProgressive(int level) throws Exception {
		boolean done = false;

		// Map file /m<level> holds the layer count, then for each layer: tile image index, width,
		// height, and width times height cell bytes.
		if (mapPhase == 1) {
			openStream(new DataInputStream("".getClass()
					.getResourceAsStream(new StringBuffer().append("/m").append(level).toString())));
			mapPhase = 2;
		} else if (mapPhase == 2) {
			mapPhase = 3;
		} else if (mapPhase == 3) {
			layerCount = readByteValue();
			layerWidths = new int[layerCount];
			layerHeights = new int[layerCount];
			layerPixelWidths = new int[layerCount];
			layerPixelHeights = new int[layerCount];
			tileLayers = new byte[layerCount][];
			tilesPerRow = new int[layerCount];
			layerTileImage = new int[layerCount];
			mapPhase = 4;
			loadIndex = 0;
		} else if (mapPhase == 4) {
			int i;
			if ((i = loadIndex) < layerCount) {
				layerTileImage[i] = readByteValue();
				layerWidths[i] = readShortValue();
				layerHeights[i] = readShortValue();
				// Cells are 8x8 pixels, so a 40-cell layer is 320 pixels wide.
				layerPixelWidths[i] = layerWidths[i] * 8;
				layerPixelHeights[i] = layerHeights[i] * 8;
				tileLayers[i] = new byte[layerWidths[i] * layerHeights[i]];
				readFully(tileLayers[i]);
				loadIndex++;
			} else {
				mapPhase = 5;
			}
		} else if (mapPhase == 5) {
			openStream(null);
			done = true;
		}
		return done;
	}

	private static void startLoadTiles() {
		tilePhase = 1;
	}

	/** Returns the layer that uses the given tile image, or -1. */
	private static int findLayerOfTileImage(int image) {
		// Linear search. When several layers share an image, only the lowest-numbered one is
		// returned.
		int l = layerTileImage.length;
		for (int i = 0; i < l; i++) {
			if (layerTileImage[i] == image) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Loads the tile images of the map layers. Returns true when complete.
	 */
	private boolean loadTilesProgressive(int level) throws Exception {
		boolean done = false;

		// /l holds one image per entry. Only images that some layer uses are created, and the
		// others are read past.
		if (tilePhase == 1) {
			openStream(new DataInputStream("".getClass().getResourceAsStream("/l")));
			tilePhase = 2;
		} else if (tilePhase == 2) {
			readOffsets();
			tilePhase = 3;
		} else if (tilePhase == 3) {
			tileImages = new Image[layerCount];
			loadIndex = 0;
			tilePhase = 4;
		} else if (tilePhase == 4) {
			int i;
			if ((i = loadIndex) < loadCount) {
				// Tile image i goes to the first layer whose tile image is i. Images that no layer
				// uses are skipped.
				int layer = findLayerOfTileImage(i);
				int size = resourceOffsets[i + 1] - resourceOffsets[i];
				if (layer != -1) {
					byte[] array = new byte[size];
					readFully(array);
					tileImages[layer] = Image.createImage(array, 0, size);
					// tilesPerRow holds the tiles per row of the tile image, which drawCell needs to
					// find a tile.
					tilesPerRow[layer] = tileImages[layer].getWidth() / 8;
				} else {
					skipBytes(size);
				}
				loadIndex++;
			} else {
				tilePhase = 5;
			}
		} else if (tilePhase == 5) {
			openStream(null);
			done = true;
		}
		return done;
	}

	private static void startLoadActors() {
		actorPhase = 1;
	}

	/**
	 * Loads the actor type boxes and the level's actor data. Returns true when complete.
	 */
	private boolean loadActorsProgressive(int level) throws Exception {
		boolean done = false;

		// /s holds the type boxes for all types first, then an offset table and one actor block
		// per level.
		if (actorPhase == 1) {
			openStream(new DataInputStream("".getClass().getResourceAsStream("/s")));
			actorPhase = 2;
		} else if (actorPhase == 2) {
			// Each actor type gets four shorts read from /s.
			Actor.typeBoxes = new short[Actor.typeCount][];
			for (int i = 0; i < Actor.typeCount; i++) {
				Actor.typeBoxes[i] = new short[4];
				for (int j = 0; j < 4; j++) {
					Actor.typeBoxes[i][j] = readShortValue();
				}
			}
			actorPhase = 3;
		} else if (actorPhase == 3) {
			readOffsets();
			// Moves to this level's block. The offsets count from the end of the offset table.
			skipBytes(resourceOffsets[level]);
			actorPhase = 4;
		} else if (actorPhase == 4) {
			// One int and two shorts at the start of the level block are read and not used.
			readIntValue();
			readShortValue();
			readShortValue();
			actorPhase = 5;
		} else if (actorPhase == 5) {
			Actor.loadActors();
			actorPhase = 6;
		} else if (actorPhase == 6) {
			readByteValue();
			actorPhase = 7;
			// The block ends with an unused byte and then a string table index. Closing /s here
			// has to happen before readStrings opens /t.
			loadIndex = readByteValue();
			openStream(null);
		} else if (actorPhase == 7) {
			// A negative index means the level has no string table.
			if (loadIndex >= 0) {
				readStrings(loadIndex);
			}
			actorPhase = 8;
		} else if (actorPhase == 8) {
			actorPhase = 9;
		} else if (actorPhase == 9) {
			done = true;
		}

		return done;
	}

	/**
	 * Renders the background and the depth-sorted actors.
	 */
	private void drawActors(Graphics g) {
		// Copies the background for the current camera position, then draws every active actor,
		// sorted by depth each frame, on top of it.
		g.setClip(0, 0, SCREEN_W, SCREEN_H);

		int x = cameraX;
		int y = cameraY;

		// cameraDirty makes the buffer redraw all visible cells after a snap or a level load.
		scrollMapBuffer(x, y, cameraDirty);
		drawBackground(g, x, y);
		if (hasShownHint && gameState == 7) {
			g.setClip(0, 0, SCREEN_W, SCREEN_H);
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, SCREEN_W, SCREEN_H);
		}

		g.setClip(0, 0, SCREEN_W, SCREEN_H);
		if (Actor.activeCount <= 0) {
			return;
		}

		Actor.sortByDepth(Actor.activeActors, 0, Actor.activeCount - 1);

		for (int j = 0; j < Actor.activeCount; j++) {
			Actor.activeActors[j].render(g, cameraX, cameraY);
		}
	}

	private void drawPlaying(Graphics g) {
		// The left soft key opens the pause menu. Sound 4 is forgotten if its time is up, so the
		// pause menu does not store it for resuming.
		if ((keysPressed & 0x10000) != 0) {
			if (System.currentTimeMillis() - soundStartTime > Timing.soundDurations[4]) {
				currentSound = -1;
			}
			setGameState(8);
			return;
		}
		Actor.updateActors(cameraY);
		Actor.thinkActive(false, false);
		// While the hero has flag 0x400, set by startFade, the camera snaps to its target instead
		// of following.
		if ((Actor.hero.flags & 0x400) != 0) {
			updateCamera(false);
		} else {
			updateCamera(true);
		}
		drawActors(g);
		drawHUD(g);
		if (gameState == 7) {
			// Frame 4 of HUD animation 1 is drawn at the top right during normal play.
			drawXY(hudSprite, g, 1, 4, 122, 0, 0, 0, 0);
		}
	}

	/**
	 * Main state dispatcher for playing/paused/transition/game over states.
	 */
	private void drawState(Graphics g) {
		// Sub-state 2 restarts from the last checkpoint. 7 and 8 lead to 3, which unloads and
		// moves on to the next level. 5 fades into the retry prompt. 6 unloads back to the main
		// menu.
		if (subState == 1) {
			drawPlaying(g);
		} else if (subState == 2) {
			// Clears hero state that the checkpoint does not cover, then restores the actors and
			// snaps the camera before play resumes.
			resetPlayer();
			restoreState();
			cameraDirty = true;
			Actor.hero.aimCamera();
			updateCamera(false);
			Actor.updateActors(cameraY);
			Actor.thinkActive(false, false);
			subState = 1;
		} else if (subState == 7) {
			// The exit fade runs for 11 frames before the level is unloaded.
			if (++fadeLevel > 11) {
				subState = 8;
				dialogTimer = 0;
				cameraOffset = 0;
				fadeLevel = 0;
			} else {
				drawFade();
			}
		} else if (subState == 8) {
			subState = 3;
		} else if (subState == 3) {
			if (unloadLevelProgressive()) {
				// After the last level the game-complete screen is shown. Otherwise the next level
				// starts loading.
				selectedIndex++;
				if (selectedIndex >= levelCount) {
					setGameState(23);
				} else {
					startLevel();
					setGameState(6);
				}
			}
		} else if (subState == 5) {
			// The death fade keeps the game running underneath for 15 frames, then plays sound 5
			// and shows the retry prompt.
			if (++fadeLevel > 15) {
				fadeLevel = 0;
				playMenuSound();
				setGameState(9);
			} else {
				drawPlaying(g);
			}
		} else if (subState == 6) {
			// 7 is the number of unload phases, so the bar reads 14, 28 and so on up to 100.
			if (unloadLevelProgressive()) {
				playSound(3);
				setGameState(3);
			} else {
				// 7 is the number of release phases in unloadLevelProgressive.
				drawProgress(unloadPhase * 100 / 7);
			}
		}
	}

	/**
	 * Enters sub-state 5 (death) or 7 (level exit): the fade counts up from 0, and the hero is frozen
	 * (flag 0x400) so that it does not enter the sub-state again while the fade runs.
	 */
	public static void startFade() {
		fadeLevel = 0;
		Actor.hero.flags |= 0x400;
	}

	private static void resetPlayer() {
		// The hero's fall distance, riding object and message timer are not part of a checkpoint,
		// so they are cleared here.
		hasShownHint = false;
		Actor.hero.fallDistance = 0;
		Player.ridingObject = null;
		messageFrames = 0;
	}

	/** Scrolls text with up/down keys. Returns true when the text has scrolled past its end. */
	private static boolean scrollText() {
		// Position and speed are in 1/256 pixels. With no key held the speed settles at 256, which
		// is 1 pixel per frame. Holding up or down changes it by 256 per frame, up to -2048 or
		// 2048 (8 pixels per frame).
		progressPercent += cameraOffset;
		dialogTimer = progressPercent >> 8;
		// Scrolling back stops at the start: a negative position sets the speed to 0.
		if ((keysHeld & 0x41) != 0) {
			if (cameraOffset > -2048) {
				cameraOffset -= 256;
			}
			if (dialogTimer < 0) {
				cameraOffset = 0;
			}
		} else if (cameraOffset < 256) {
			cameraOffset += 256;
		}
		if ((keysHeld & 0x1002) != 0) {
			if (cameraOffset < 2048) {
				cameraOffset += 256;
			}
		} else if (cameraOffset > 256) {
			cameraOffset -= 256;
		}

		// The limit uses wrappedTextH from the previous frame's layoutText call, because the text
		// is laid out after this check.
		if (dialogTimer > wrappedTextH + SCREEN_H - 30) {
			return true;
		}
		return false;
	}

	private static void drawTitle() {
		// mapImage still holds the splash drawn by loadFontProgressive, since no level has drawn
		// into it yet.
		fillScreen(0);
		g.drawImage(mapImage, 64, 64, Graphics.HCENTER | Graphics.VCENTER);
		if (frameCounter % 10 < 5) {
			drawText(font, g, strings[36], 64, 118, Graphics.HCENTER | Graphics.BOTTOM);
		}

		// Any newly pressed key opens the main menu.
		if (anyKeyPressed()) {
			setGameState(3);
		}
	}

	private static void clearScreen() {
		fillScreen(0);
	}

	private void drawMainMenu() {
		clearScreen();
		// The continue entry (5) is removed when no level is unlocked.
		byte[] items = menuChoicesFiltered == null ? menuChoicesMain : menuChoicesFiltered;
		if (menuChoicesFiltered == null && levelsUnlocked == 0) {
			items = removeByte(items, 5);
		}
		drawMenuItems(items);
		moveSelection(items.length);
		// A confirm key selects the highlighted row. The other keys only move the cursor.
		selectOption(items[menuCursor]);
		drawFooter(strings[21], null);
	}

	private void drawOptionsMenu() {
		clearScreen();
		drawFooter(strings[21], strings[22]);
		drawMenuItems(menuChoicesOptions);
		moveSelection(menuChoicesOptions.length);
		selectOption(menuChoicesOptions[menuCursor]);

		// The right soft key goes back to the main menu at the row that opened the options.
		if ((keysPressed & 0x20000) != 0) {
			menuCursor = savedCursor;
			setGameState(3);
		}
	}

	/** Renders a help text. */
	private void drawMessage() {
		clearScreen();
		int textIndex = -1;
		// Only the reset-progress entry of the options menu has a message. The cursor still points
		// at that entry when drawConfirm switches here.
		if (prevGameState == 16 && menuChoicesOptions[menuCursor] == 18) {
			textIndex = 20;
		}
		if (textIndex >= 0) {
			drawWrapped(font, g, strings[textIndex], 64, 64, SCREEN_W, Graphics.VCENTER | Graphics.HCENTER);
		}
		drawFooter(null, strings[22]);
		if ((keysPressed & 0x20000) != 0) {
			setGameState(prevGameState);
			savedCursor = 0;
		}
	}

	/** Renders a scrolling text. */
	private void drawHelp() {
		clearScreen();
		// When the text has scrolled past its end, it starts again from the bottom.
		if (scrollText()) {
			dialogTimer = 0;
			progressPercent = 0;
		}

		g.setClip(0, 15, SCREEN_W, 98);
		// The clip limits the text to rows 15 to 112. The text starts at the bottom of that area
		// and moves up as the offset grows.
		drawWrapped(font, g, strings[37], 64, 113 - dialogTimer, 108, Graphics.HCENTER | Graphics.TOP);
		g.setClip(0, 0, SCREEN_W, SCREEN_H);

		drawFooter(null, strings[22]);
		if ((keysPressed & 0x20000) != 0) {
			dialogTimer = 0;
			setGameState(prevGameState);
		}
		drawFooter(null, strings[22]);
	}

	/** Renders a scrolling text. */
	private void drawAbout() {
		clearScreen();
		if (scrollText()) {
			dialogTimer = 0;
			progressPercent = 0;
		}

		g.setClip(0, 15, SCREEN_W, 98);
		drawWrapped(font, g, strings[32], 64, 113 - dialogTimer, 120, Graphics.HCENTER | Graphics.TOP);
		g.setClip(0, 0, SCREEN_W, SCREEN_H);

		// When reached from the game-complete screen, only the left soft key is offered, and it
		// leads to the main menu through state 13.
		if (prevGameState == 23) {
			drawFooter(strings[26], null);
			if ((keysPressed & 0x10000) != 0) {
				setGameState(13);
				return;
			}
		} else {
			drawFooter(null, strings[22]);
			if ((keysPressed & 0x20000) != 0) {
				dialogTimer = 0;
				setGameState(3);
			}
		}
	}

	private void drawLevelSelect() {
		// Moves through the unlocked levels and wraps. With 3 unlocked, going up from 0 gives 2.
		if ((keysPressed & 0x41) != 0) {
			selectedIndex--;
		}
		if ((keysPressed & 0x1002) != 0) {
			selectedIndex++;
		}
		if (selectedIndex < 0) {
			selectedIndex = levelsUnlocked - 1;
		}
		if (selectedIndex >= levelsUnlocked) {
			selectedIndex = 0;
		}

		// Confirming starts loading the chosen level, and the right soft key goes back to the main
		// menu.
		if ((keysPressed & 0x50200) != 0) {
			startLevel();
			setGameState(6);
		} else if ((keysPressed & 0x20000) != 0) {
			setGameState(3);
		}

		clearScreen();
		drawText(font, g, new StringBuffer().append(strings[40]).append(" ").append(selectedIndex + 1)
				.toString(), 64, 59, Graphics.HCENTER | Graphics.TOP);

		// The arrows show only when there is more than one level to choose from. They alternate
		// between two frames on each frame.
		if (levelsUnlocked > 1) {
			drawXY(hudSprite, g, 2, frameCounter % 2, 64, 40, 0, 0, 0);
			drawXY(hudSprite, g, 1, frameCounter % 2, 64, 82, 0, 0, 0);
		}

		drawFooter(strings[21], strings[22]);
	}

	private static void drawRetryPrompt() {
		// The left soft key restarts from the checkpoint, and the right soft key unloads the level
		// and returns to the main menu.
		if ((keysPressed & 0x10000) != 0) {
			stopSound(currentSound);
			setGameState(7);
			subState = 2;
			return;
		}
		if ((keysPressed & 0x20000) != 0) {
			stopSound(currentSound);
			setGameState(7);
			subState = 6;
			startUnloadLevel();
			return;
		}
		fillScreen(0);
		drawWrapped(font, g, strings[38], 64, 64, SCREEN_W, Graphics.VCENTER | Graphics.HCENTER);
		drawFooter(strings[23], strings[25]);
	}

	/**
	 * Draws the game over screen with a wipe effect.
	 */
	private static void drawGameOver() {
		fillScreen(0);
		drawWrapped(font, g, strings[17], 64, 64, SCREEN_W, Graphics.VCENTER | Graphics.HCENTER);

		// Fills the columns from dialogTimer to cameraOffset, moving 2 pixels per frame. The
		// footer and key handling start only after the wipe has finished.
		if (dialogTimer < cameraOffset) {
			g.fillRect(dialogTimer, 0, cameraOffset - dialogTimer + 1, SCREEN_H);
			dialogTimer += 2;
			return;
		}
		drawFooter(strings[24], null);
		if ((keysPressed & 0x10000) != 0) {
			dialogTimer = 0;
			cameraOffset = 0;
			setGameState(7);
			subState = 6;
			startUnloadLevel();
			stopSound(currentSound);
		}
	}

	private static void drawGameComplete() {
		fillScreen(0);
		// Confirming shows the scrolling credits (state 18), which then lead to the main menu.
		drawWrapped(font, g, strings[48], 64, 64, SCREEN_W, Graphics.VCENTER | Graphics.HCENTER);

		drawFooter(strings[24], null);
		if ((keysPressed & 0x10000) != 0) {
			dialogTimer = 0;
			progressPercent = 0;
			setGameState(18);
		}
	}

	private static void drawInGameMenu() {
		fillScreen(0);
		// Item 14 is removed unless play is running with a living hero.
		byte[] items = menuChoicesFiltered == null ? menuChoicesPause : menuChoicesFiltered;
		if (menuChoicesFiltered == null && (subState != 1 || Actor.hero.health <= 0)) {
			items = removeByte(items, 14);
		}
		drawMenuItems(items);
		moveSelection(items.length);
		selectOption(items[menuCursor]);
		drawFooter(strings[21], null);
	}

	/**
	 * Draws a yes/no confirmation for the pending action.
	 */
	private void drawConfirm(Graphics g) {
		clearScreen();

		// The question is strings[pendingAction]. Yes is the left soft key and no is the right
		// soft key, which returns to the previous state.
		drawWrapped(font, g, strings[pendingAction], 64, 64, SCREEN_W, Graphics.VCENTER | Graphics.HCENTER);
		drawFooter(strings[23], strings[25]);
		if ((keysPressed & 0x10000) != 0) {
			// 34 exits, 35 unloads to the main menu, 4 starts a new game from level 0, 15 restarts
			// from the checkpoint, and 19 resets progress.
			if (pendingAction == 34) {
				// exit the application
				exitRequested = true;
				return;
			}
			if (pendingAction == 35) {
				resetPlayer();
				resumeSound = -1;
				stopSound(currentSound);
				setGameState(7);
				subState = 6;
				startUnloadLevel();
				return;
			}
			if (pendingAction == 4) {
				// new game over existing progress
				startLevel();
				resetStats();
				levelsUnlocked = 1;
				saveGame(true);
				selectedIndex = 0;
				startLevel();
				menuCursor = 0;
				setGameState(6);
				return;
			}
			if (pendingAction == 15) {
				setGameState(7);
				subState = 2;
				return;
			}
			// The result goes to state 19 with prevGameState forced to 16, so drawMessage shows
			// strings[20] and its back key returns to the options menu.
			if (pendingAction == 19) {
				resetStats();
				saveGame(true);
				setGameState(19);
				prevGameState = 16;
				return;
			}
		} else if ((keysPressed & 0x20000) != 0) {
			setGameState(prevGameState);
		}
	}

	/**
	 * Called when the canvas is hidden. The game pauses and input is dropped.
	 */
	public final void hideNotify() {
		pauseGame();
	}

	private static void pauseGame() {
		// Music (3 or higher) is remembered for resuming, and any sound is stopped.
		if (currentSound >= 0) {
			if (currentSound >= 3) {
				resumeSound = currentSound;
			}
			stopSound(currentSound);
		}
		if (gameState == 12) {
			menuCursor = 0;
		}
		paused = true;
		clearInput();

		collectGarbage();
	}

	public final void showNotify() {
		resumeGame();
	}

	private static void resumeGame() {
		// A level in play reopens as the pause menu. The unload sub-states go on unpaused.
		// Elsewhere, remembered music plays again, except in the pause menu, the confirm dialog,
		// or help opened from the pause menu.
		if (gameState == 7 && subState != 6 && subState != 3 && subState != 9 && subState != 8) {
			setGameState(8);
		} else if (gameState != 8 && gameState != 10 && resumeSound >= 0
				&& (gameState != 17 || prevGameState != 8)) {
			playSound(resumeSound);
			resumeSound = -1;
		}

		paused = false;
		collectGarbage();
	}

	private static void fillScreen(int color) {
		// Resets the clip first, so a clip left by an earlier draw cannot limit the fill.
		g.setClip(0, 0, SCREEN_W, SCREEN_H);
		g.setColor(color);
		g.fillRect(0, 0, SCREEN_W, SCREEN_H);
	}

	private static void drawFooter(String lower, String right) {
		// The left label is drawn bottom-left and the right label bottom-right, 2 pixels in from
		// each edge.
		if (lower != null) {
			drawText(font, g, lower, 2, SCREEN_H - 1, Graphics.BOTTOM | Graphics.LEFT);
		}
		if (right != null) {
			drawText(font, g, right, SCREEN_W - 2, SCREEN_H - 1, Graphics.BOTTOM | Graphics.RIGHT);
		}
	}

	private static byte[] removeByte(byte[] src, int val) {
		int w = 0;
		// The result is one shorter than src, so val must occur in src. It is also stored in
		// menuChoicesFiltered, which the menus use from then on.
		menuChoicesFiltered = new byte[src.length - 1];
		// Skips the first match. Removing 5 from {5, 3, 6, 8, 7, 10} gives {3, 6, 8, 7, 10}.
		for (int r = 0; r < src.length;) {
			if (src[r] == val) {
				r++;
			}
			if (r < src.length) {
				menuChoicesFiltered[w] = src[r];
			}
			r++;
			w++;
		}
		return menuChoicesFiltered;
	}

	/** Draws a vertical list of menu items with the current selection highlighted. */
	private static void drawMenuItems(byte[] menuList) {
		int i = 0, y, l = menuList.length;
		while (i < l) {
			// Centers the list in 10-pixel rows. Six items start at (128 - 60) / 2 = 34 and end at
			// row 84.
			y = (SCREEN_H - l * 10) / 2 + i * 10;

			String menuText = strings[menuList[i]];
			// Item 11 adds strings[23] or strings[25] after its label, depending on soundEnabled.
			if (menuList[i] == 11) {
				menuText = new StringBuffer().append(menuText).append(strings[soundEnabled ? 23 : 25]).toString();
			}
			if (menuCursor == i) {
				drawText(font, g, new StringBuffer().append("> ").append(menuText).append(" <").toString(), 64,
						y, Graphics.HCENTER | Graphics.TOP);
			} else {
				drawText(font, g, menuText, 64, y, Graphics.HCENTER | Graphics.TOP);
			}
			i++;
		}
	}

	/**
	 * Key -1 or '2' moves up and key -2 or '8' moves down, wrapping at both ends. The result tells
	 * whether the cursor moved.
	 */
	private static boolean moveSelection(int itemCount) {
		if ((keysPressed & 0x41) != 0) {
			menuCursor--;
			if (menuCursor < 0) {
				menuCursor = itemCount - 1;
			}
			return true;
		}
		if ((keysPressed & 0x1002) != 0) {
			menuCursor++;
			if (menuCursor >= itemCount) {
				menuCursor = 0;
			}
			return true;
		}
		return false;
	}

	private static void selectOption(int item) {
		// Runs the highlighted item when the left soft key, fire or '5' is pressed.
		if ((keysPressed & 0x50200) != 0) {
			switch (item) {
			case 3: // new game
				// With existing progress, a new game asks for confirmation first.
				if (levelsUnlocked > 0) {
					pendingAction = 4;
					setGameState(10);
					return;
				}
				menuCursor = 0;
				resetStats();
				levelsUnlocked = 1;
				saveGame(true);
				selectedIndex = 0;
				startLevel();
				setGameState(6);
				menuChoicesFiltered = null;
				return;
			case 5: // continue
				// Continue opens level select at the highest unlocked level.
				selectedIndex = levelsUnlocked - 1;
				setGameState(5);
				return;
			case 6:
				// Saves the main-menu row so drawOptionsMenu can restore it on back.
				savedCursor = menuCursor;
				menuCursor = 0;
				setGameState(16);
				return;
			case 7:
				dialogTimer = 0;
				progressPercent = 0;
				setGameState(18);
				return;
			case 8:
				dialogTimer = 0;
				progressPercent = 0;
				setGameState(17);
				return;
			case 10: // exit
				pendingAction = 34;
				setGameState(10);
				return;
			case 11: // sound toggle
				// Turning sound on plays sound 3 in the options menu and sound 2 anywhere else.
				soundEnabled = !soundEnabled;
				if (!soundEnabled) {
					stopSound(currentSound);
					return;
				}
				if (gameState == 16) {
					playSound(3);
					return;
				}
				playSound(2);
				return;
			case 12: // resume
				// Music stopped by opening the pause menu starts again. Clearing input keeps the
				// confirm key from acting in the game.
				if (resumeSound >= 0) {
					playSound(resumeSound);
					resumeSound = -1;
				}
				hasShownHint = false;
				setGameState(7);
				clearInput();
				return;
			case 13:
				pendingAction = 35;
				setGameState(10);
				return;
			case 14:
				resumeSound = -1;
				hasShownHint = false;
				pendingAction = 15;
				setGameState(10);
				return;
			case 18:
				pendingAction = 19;
				setGameState(10);
				break;
			default:
				break;
			}
		}
	}

	/** Draws the loading screen with a percentage. */
	private static void drawProgress(int percent) {
		// Clears the whole screen and shows strings[33] with the percentage below it.
		g.setClip(0, 0, SCREEN_W, SCREEN_H);
		g.setColor(0);
		g.fillRect(0, 0, SCREEN_W, SCREEN_H);
		drawText(font, g, strings[33], 64, 68, Graphics.HCENTER | Graphics.TOP);
		drawText(font, g, new StringBuffer().append(percent).append("%").toString(), 64, 88,
				Graphics.HCENTER | Graphics.TOP);
	}

	/////////////////////
	// Sprite
	/////////////////////
	private static void loadMenuSprites() {
		// Resource 3 is the sprite used for the HUD and the level-select arrows.
		hudSprite = resources[3];
	}

	private static void drawHUD(Graphics g) {
		if (hudSprite == null) {
			return;
		}

		// The static frame and the score are redrawn only when needsRedraw is set. The bar and the
		// score are redrawn when they change.
		if (needsRedraw) {
			// draw static elements
			g.setClip(0, 0, SCREEN_W, SCREEN_H);
			drawXY(hudSprite, g, 0, cursorBase, 0, 0, 0, 0, 0);
			needsRedraw = false;
			lastDrawnHealth = -1;
			drawXY(hudSprite, g, 3, 0, 97, 10, 0, 0, 0);
			drawText(font, g, Integer.toString(displayScore), 118, 7, Graphics.TOP | Graphics.RIGHT);
			lastShownScore = -1;
		}

		if (messageFrames > 0) {
			// message box over the play field
			savedScore = displayScore;
			measureText(font, strings[47]);
			int boxW = textW + 2;
			int boxH = textH + 2;
			// The box is centered and ends at y 118. Short vertical lines on each side round its
			// corners.
			int boxX = 64 - (boxW >> 1);
			int boxY = 118 - boxH;
			GameScreen.g.setColor(0);
			GameScreen.g.fillRect(boxX - 1, boxY - 1, boxW, boxH);
			GameScreen.g.drawLine(boxX - 2, boxY, boxX - 2, boxY + boxH - 3);
			GameScreen.g.drawLine(boxX - 3, boxY + 2, boxX - 3, boxY + boxH - 5);
			GameScreen.g.drawLine(boxX - 1 + boxW, boxY, boxX - 1 + boxW, boxY + boxH - 3);
			GameScreen.g.drawLine(boxX + boxW, boxY + 2, boxX + boxW, boxY + boxH - 5);
			messageFrames--;
			drawText(font, g, strings[47], 64, 118, Graphics.HCENTER | Graphics.BOTTOM);
		}

		// When neither health nor score has changed since the last draw, what is on screen is
		// still current.
		if (lastDrawnHealth == Actor.hero.health && lastShownScore == displayScore) {
			return;
		}

		// The bar is half the maximum health wide, and the fill is proportional. For example,
		// maximum 72 and health 18 give a 36 px bar with 9 px filled. maxHealth must be positive,
		// which initLevelProgressive ensures.
		int width = Actor.hero.maxHealth / 2;
		int health = Actor.hero.health < 0 ? 0 : Actor.hero.health;
		int fillWidth = health * width / Actor.hero.maxHealth;

		// clear score background
		g.setClip(0, 0, SCREEN_W, SCREEN_H);
		g.setColor(0);
		g.fillRect(104, 3, 16, 11);

		drawText(font, g, Integer.toString(displayScore), 118, 7, Graphics.TOP | Graphics.RIGHT);
		lastShownScore = displayScore;

		// Clears the full bar area in black before the border and fill rows are drawn again.
		for (int i = 0; i < 4; i++) {
			g.setColor(0);
			g.drawLine(28 - i, 4 + i, 28 - i + width, 4 + i);
		}

		// health bar
		for (int i = 0; i < 4; i++) {
			// Each row i starts i pixels further left, so the bar slants. Rows 1 and 2 show the
			// fill and rows 0 and 3 the border.
			if (i >= 1 && i < 3) {
				g.setColor(hpBarColor);
				if (health > 0) {
					g.drawLine(28 - i, 4 + i, 28 - i + fillWidth, 4 + i);
				}
			} else {
				g.setColor(hpBarBorderColor);
				g.drawLine(28 - i, 4 + i, 28 - i + width, 4 + i);
			}
		}

		lastDrawnHealth = Actor.hero.health;
	}

	private static void seedRandom() {
		// Seeded once from the clock, while /c is being loaded.
		random.setSeed(System.currentTimeMillis());
	}

	/** Returns random integer in range [min, max] inclusive. */
	public static int randomRange(int min, int max) {
		// The result is an inclusive range. randomRange(1, 6) gives abs(n) % 6 + 1, which is 1 to
		// 6.
		return Math.abs(random.nextInt()) % (max - min + 1) + min;
	}

	private static void loadTables() throws Exception {
		int i, l;

		// Reads 33 + 65 + 65 shorts from the /c stream, which must be positioned just after the
		// actor type data.
		i = 0;
		l = soundDelays.length;
		while (i < l) {
			soundDelays[i] = readShortValue();
			i++;
		}

		i = 0;
		l = soundVolumes.length;
		while (i < l) {
			soundVolumes[i] = readShortValue();
			i++;
		}

		i = 0;
		l = soundPitches.length;
		while (i < l) {
			soundPitches[i] = readShortValue();
			i++;
		}
	}

	/** Reads a 16-bit big-endian short from byte array. */
	private static short readShort(byte[] data, int index) {
		// High byte first: {0x01, 0x2C} gives 300.
		return (short) ((data[index] & 0xFF) << 8 | data[index + 1] & 0xFF);
	}

	/** Writes a 16-bit short to byte array in big-endian format. */
	private static void writeShort(byte[] data, int index, short value) {
		data[index + 1] = (byte) (value & 0xFF);
		data[index] = (byte) (value >> 8 & 0xFF);
	}

	/**
	 * Resets all level progress to defaults.
	 */
	private static void resetStats() {
		// Sets the 14 per-level entries to their defaults: maximum health 72, events 0, times 0.
		levelsUnlocked = 0;
		for (int i = 0; i < 14; i++) {
			levelMaxHealth[i] = 72;
			levelEvents[i] = 0;
			levelTimes[i] = 0;
		}
	}

	/**
	 * Serializes game state into byte array for save.
	 */
	private static void writeState(byte[] d) {
		// Layout: byte 0 holds levelsUnlocked, bytes 1-28 the maximum healths, 29-56 the events
		// and 57-84 the times. The rest of the 143-byte record stays zero.
		int i = 0;
		i++;
		d[0] = (byte) levelsUnlocked;
		for (int i2 = 0; i2 < 14; i2++) {
			writeShort(d, i, levelMaxHealth[i2]);
			i += 2;
		}
		for (int i2 = 0; i2 < 14; i2++) {
			writeShort(d, i, levelEvents[i2]);
			i += 2;
		}
		for (int i2 = 0; i2 < 14; i2++) {
			writeShort(d, i, levelTimes[i2]);
			i += 2;
		}
	}

	/**
	 * Deserializes game state from byte array.
	 */
	private static void readState(byte[] d) {
		int i = 0;
		i++;
		// d[0] is read as a signed byte, matching the cast in writeState.
		levelsUnlocked = d[0];
		for (int i2 = 0; i2 < 14; i2++) {
			levelMaxHealth[i2] = readShort(d, i);
			i += 2;
		}
		for (int i2 = 0; i2 < 14; i2++) {
			levelEvents[i2] = readShort(d, i);
			i += 2;
		}
		for (int i2 = 0; i2 < 14; i2++) {
			levelTimes[i2] = readShort(d, i);
			i += 2;
		}
	}

	/** Writes the save record if level is true, otherwise reads it (creating it when missing). */
	private static void saveGame(boolean write) {
		// Uses record 1 of a record store that is created if missing. When nothing is stored, a
		// read resets the stats and a default record is written; a write stores the current stats.
		byte[] record = new byte[143];

		try {
			RecordStore gameStore;
			if ((gameStore = RecordStore.openRecordStore("bw_save", true)).getNumRecords() <= 0) {
				if (!write) {
					resetStats();
				}
				writeState(record);
				gameStore.addRecord(record, 0, 143);
			} else if (write) {
				writeState(record);
				gameStore.setRecord(1, record, 0, 143);
			} else {
				// Reads the whole record into the 143-byte buffer.
				gameStore.getRecord(1, record, 0);
				readState(record);
			}
			gameStore.closeRecordStore();
			return;
		} catch (Exception e) {
			return;
		}
	}

	public static void saveCheckpoint(int actorIndex) {
		// Every actor is snapshotted, and checkpointSaved allows restoreState to run.
		checkpoint[0] = (short) actorIndex;
		for (int i = 0; i < Actor.actorCount; i++) {
			if (Actor.actors[i] != null) {
				Actor.actors[i].saveState();
			}
		}
		checkpointSaved = true;
	}

	private static void restoreState() {
		// Nothing is restored until saveCheckpoint has run at least once.
		if (!checkpointSaved) {
			return;
		}

		setCameraBound(-1, -1, BOUND_MIN_X);
		setCameraBound(-1, -1, BOUND_MAX_X);
		setCameraBound(-1, -1, BOUND_MIN_Y);
		setCameraBound(-1, -1, BOUND_MAX_Y);
		// Camera bounds go back to the map edges, and extra actors are deactivated before each
		// actor restores its saved state.
		Actor.deactivateExtra();

		for (int i = 0; i < Actor.actorCount; i++) {
			if (Actor.actors[i] != null) {
				Actor.actors[i].restoreState();
			}
		}

		// The score goes back to the value it had at the checkpoint.
		displayScore = savedScore;
		collectGarbage();
	}

	/////////////////////
	// Input
	/////////////////////

	/** Calculates newly pressed keys. */
	private static void updateInput() {
		// Bits that are set now but were not held last frame count as pressed. Holding '5' gives
		// 0x200 on the first frame and 0 after that.
		keysPressed = ~keysHeld & keysState;
		keysHeld = keysState;
	}

	/** Applies releases that happened before the press was seen. */
	private static void clearPressed() {
		// Releases that were put off by keyReleased take effect only after the frame that saw the
		// press.
		if (keysReleasedMask != 0) {
			keysState &= ~keysReleasedMask;
		}
		keysReleasedMask = 0;
	}

	/** Clears all input state flags. */
	private static void clearInput() {
		// Dropping the held bits as well keeps a key held across a pause from acting as new input.
		keysHeld = 0;
		keysState = 0;
	}

	private static boolean anyKeyPressed() {
		if (keysPressed != 0) {
			return true;
		}
		return false;
	}

	public final void keyPressed(int keyCode) {
		int key = keyToMask(keyCode);
		// Called from the event thread. It only sets the key's bit, and paint reads it on the next
		// frame.
		keysState |= key;
	}

	public final void keyReleased(int keyCode) {
		int key = keyToMask(keyCode);
		// If paint has not yet seen the press, the release is put off. A quick tap between two
		// frames still gives one frame of keysPressed.
		if ((keysHeld & key) != 0) {
			keysState &= ~key;
			return;
		}
		keysReleasedMask |= key;
	}

	/** Maps key codes to game input bit masks. */
	private static int keyToMask(int keyCode) {
		// The masks are combined in groups: 0x41 is key -1 or '2', 0x1002 is key -2 or '8', and
		// 0x50200 is left soft, fire or '5'.
		switch (keyCode) {
		case -7: // right soft key
			return 131072;
		case -6: // left soft key
			return 65536;
		case -5: // fire
			return 262144;
		case -4:
			return 8;
		case -3:
			return 4;
		case -2:
			return 2;
		case -1:
			return 1;
		case 35: // #
			return 32768;
		case 42: // *
			return 16384;
		case 48:
			return 16;
		case 49:
			return 32;
		case 50:
			return 64;
		case 51:
			return 128;
		case 52:
			return 256;
		case 53:
			return 512;
		case 54:
			return 1024;
		case 55:
			return 2048;
		case 56:
			return 4096;
		case 57:
			return 8192;
		default:
			return 0;
		}
	}

	/////////////////////
	// File
	/////////////////////

	/**
	 * Sets the current data stream, closing any previous one.
	 */
	private static void openStream(DataInputStream stream) throws Exception {
		// Closing a stream also drops its offset table. Any code that needs the offsets afterwards
		// must keep its own reference, as loadSounds does.
		if (dataInputStream != null) {
			resourceOffsets = null;
			dataInputStream.close();
		}
		dataInputStream = stream;
		collectGarbage();
	}

	/**
	 * Reads the resource offset table from the current stream.
	 */
	private static void readOffsets() throws Exception {
		loadIndex = 0;
		// The table is a short count followed by that many int end offsets. A count of 3 with 10,
		// 25, 40 gives offsets 0, 10, 25, 40, and entry 1 is 15 bytes long.
		loadCount = readShortValue();
		resourceOffsets = new int[loadCount + 1];
		resourceOffsets[0] = 0;

		for (int i = 1; i < loadCount + 1; i++) {
			resourceOffsets[i] = readIntValue();
		}
	}

	/**
	 * Skips n bytes in the current stream.
	 */
	private static void skipBytes(long n) throws Exception {
		// Reads and throws away one byte at a time.
		while (n-- > 0L) {
			dataInputStream.readByte();
		}
	}

	/**
	 * Reads a single byte from the stream.
	 */
	public static byte readByteValue() throws Exception {
		return dataInputStream.readByte();
	}

	/**
	 * Reads into buffer from the stream.
	 */
	public static void readFully(byte[] buffer) throws Exception {
		dataInputStream.readFully(buffer);
	}

	/**
	 * Reads a signed short (16-bit) from the stream.
	 */
	public static short readShortValue() throws Exception {
		return dataInputStream.readShort();
	}

	/**
	 * Reads an unsigned short from the current stream.
	 */
	private static int readUShort() throws Exception {
		return dataInputStream.readUnsignedShort();
	}

	/**
	 * Reads a signed int (32-bit) from the stream.
	 */
	private static int readIntValue() throws Exception {
		return dataInputStream.readInt();
	}

	/**
	 * Reads a signed long (64-bit) from the stream.
	 */
	private static long readLongValue() throws Exception {
		return dataInputStream.readLong();
	}

	/**
	 * Reads a table of UTF strings from the text resource file.
	 */
	private static String[] readStrings(int table) {
		String[] returnText = null;
		try {
			// Opens /t, which replaces and closes any stream that is open. Callers must have
			// finished with their own stream before calling this.
			openStream(new DataInputStream("".getClass().getResourceAsStream("/t")));
			readOffsets();
			skipBytes(resourceOffsets[table]);
			short count;
			returnText = new String[count = readShortValue()];
			for (int j = 0; j < count; j++) {
				returnText[j] = dataInputStream.readUTF();
			}
			openStream(null);
		} catch (Exception e) {
		}
		return returnText;
	}

	/**
	 * Replaces "XXXX" in strings[32] with the app version and removes a "|AAAA" marker.
	 */
	private static void patchVersion() {
		String appVersion;
		try {
			// The version comes from the application descriptor property, with "1.0.0" as the
			// fallback, so "XXXX" becomes "1.0.0" when the property cannot be read.
			appVersion = GloftBEOW.instance.getAppProperty("MIDlet-Version");
		} catch (Exception ex) {
			appVersion = "1.0.0";
		}
		String about;
		int markerOffset;
		// With no "XXXX" marker, about is still strings[32], so the "|AAAA" removal works on the
		// original text.
		if ((markerOffset = (about = strings[32]).indexOf("XXXX")) >= 0) {
			about = new StringBuffer().append(about.substring(0, markerOffset)).append(appVersion)
					.append(about.substring(markerOffset + 4)).toString();
			strings[32] = about;
		}

		try {
			if ((markerOffset = about.indexOf("|AAAA")) >= 0) {
				strings[32] = new StringBuffer().append(about.substring(0, markerOffset))
						.append(about.substring(markerOffset + 5)).toString();
			}
			return;
		} catch (Exception ex) {
			return;
		}
	}

	////////////////////
	// Game
	////////////////////

	/**
	 * Sets one of the four camera boundary limits; -1 means the map edge.
	 */
	public static void setCameraBound(int x, int y, int type) {
		// BOUND_MIN_X and BOUND_MIN_Y take the coordinate as it is. The maximums take the far edge
		// of the allowed area and subtract the view size.
		if (type == BOUND_MIN_X) {
			minCameraX = x == -1 ? 0 : x;
			return;
		}
		if (type == BOUND_MAX_X) {
			// A right edge at x gives a camera limit of x - 128, so the view ends exactly at x.
			maxCameraX = x == -1 ? layerPixelWidths[2] : x - SCREEN_W;
			return;
		}
		if (type == BOUND_MIN_Y) {
			minCameraY = y == -1 ? 0 : y;
			return;
		}
		if (type == BOUND_MAX_Y) {
			// The view is 104 pixels tall, so a bottom edge at y gives a camera limit of y - 104.
			maxCameraY = y == -1 ? layerPixelHeights[2] : y - 104;
		}
	}

	public final void setCameraTarget(int x, int y) {
		// Only stores the target. The next updateCamera call moves the camera toward it.
		cameraTargetX = x;
		cameraTargetY = y;
	}

	/**
	 * Moves the camera towards the camera target, optionally smoothed, within the camera and map bounds.
	 */
	private void updateCamera(boolean follow) {
		int targetX;
		// The camera target is the view center (64, 52 of 128x104). It is clamped to the camera
		// bounds and then kept strictly inside layer 2.
		if ((targetX = cameraTargetX - 64) < minCameraX) {
			targetX = minCameraX;
		}
		if (targetX > maxCameraX) {
			targetX = maxCameraX;
		}
		if (targetX < 0) {
			targetX = 0;
		}
		// With layer 2 at 320 pixels wide, the limit is 192 and the camera stops at x 191.
		int limitX = layerPixelWidths[2] - SCREEN_W;
		if (targetX >= limitX) {
			targetX = limitX - 1;
		}

		int targetY;
		if ((targetY = cameraTargetY - 52) < minCameraY) {
			targetY = minCameraY;
		}
		if (targetY > maxCameraY) {
			targetY = maxCameraY;
		}
		int limitY = layerPixelHeights[2] - 104;
		if (targetY >= limitY) {
			targetY = limitY - 1;
		}

		if (follow) {
			int stepX = targetX - cameraX;
			int stepY = targetY - cameraY;
			int absX = stepX >= 0 ? stepX : -stepX;
			int absY = stepY >= 0 ? stepY : -stepY;

			// limit camera speed along the main axis
			if (absX > absY) {
				if (absX > 30) {
					int slope = (stepY << 8) / stepX;
					stepY = (stepX = stepX > 0 ? 30 : -30) * slope >> 8;
				}
			} else if (absX < absY && absY > 30) {
				int slope = (stepX << 8) / stepY;
				stepX = (stepY = stepY > 0 ? 30 : -30) * slope >> 8;
			}
			// The default moves three quarters of the step, so (30, 7) moves the camera by (22,
			// 5).
			if (cameraSmoothing != 0) {
				cameraX += stepX / cameraSmoothing;
				cameraY += stepY / cameraSmoothing;
			} else {
				cameraX += stepX * 3 / 4;
				// do not move the camera up while the hero is in states 2 to 4
				if (stepY < 0 && Actor.hero != null
						&& (Actor.hero.state == 2 || Actor.hero.state == 3 || Actor.hero.state == 4)) {
					cameraY += 0;
				} else {
					cameraY += stepY * 3 / 4;
				}
			}

		} else {
			cameraX = targetX;
			cameraY = targetY;
			// After a snap the camera target is re-centered, so the next follow starts with no
			// pending movement.
			cameraTargetX = targetX + 64;
			cameraTargetY = targetY + 52;
		}
		// Stored as shorts, so world coordinates must stay within the short range.
		viewRect[0] = (short) cameraX;
		viewRect[1] = (short) cameraY;
		viewRect[2] = (short) (cameraX + SCREEN_W);
		viewRect[3] = (short) (cameraY + 104);
	}

	public static final int BOUND_MIN_X = 0;

	public static final int BOUND_MAX_X = 1;

	public static final int BOUND_MIN_Y = 2;

	public static final int BOUND_MAX_Y = 3;

	////////////////////
	// Map
	////////////////////
	private static void unloadTiles() {
		// Frees all map data. Any later drawCells or tileAt call needs a newly loaded map.
		layerWidths = null;
		layerHeights = null;
		layerPixelWidths = null;
		layerPixelHeights = null;
		tileLayers = null;
		tilesPerRow = null;
		layerTileImage = null;
		if (tileImages != null) {
			for (int i = 0; i < tileImages.length; i++) {
				if (tileImages[i] != null) {
					tileImages[i] = null;
				}
			}
			tileImages = null;
			collectGarbage();
		}
		collectGarbage();
	}

	private static void initMapBuffer() {
		// Allocates the buffer once, at start. Levels draw cells into it and never reallocate it.
		mapBufferH = 120;
		// 144 x 120 is 18 by 15 cells, exactly the range scrollMapBuffer draws (start to start+17 and
		// start+14, inclusive). Changing one needs the other to match.
		mapBufferW = 144;

		mapImage = Image.createImage(mapBufferW, mapBufferH);
		mapGraphics = mapImage.getGraphics();
		mapDirect = DirectUtils.getDirectGraphics(mapGraphics);
	}

	/** Redraws the tile columns and rows that came into view since the last call. */
	private void scrollMapBuffer(int x, int y, boolean full) {
		int startX;
		// The visible cells are columns startX to startX+17 and rows startY to startY+14, one more
		// than the view needs, so partly visible cells are covered.
		int endX = (startX = x / 8) + 16 + 1;
		int startY;
		int endY = (startY = y / 8) + 13 + 1;
		// A full redraw also records the new range, so the checks below find nothing left to do.
		if (full) {
			drawCells(startX, startY, endX, endY);
			tileStartX = startX;
			tileStartY = startY;
			tileEndX = endX;
			tileEndY = endY;
			cameraDirty = false;
		}
		// Only the cells that came into view are drawn. Moving from startX 5 to 6 draws column 23,
		// which lands at buffer x 184 % 144 = 40 and overwrites column 5's cells.
		if (tileStartX != startX) {
			int from;
			int to;
			if (tileStartX < startX) {
				from = tileEndX + 1;
				to = endX;
			} else {
				from = startX;
				to = tileStartX - 1;
			}
			drawCells(from, startY, to, endY);
			tileStartX = startX;
			tileEndX = endX;
		}
		// The end row is checked as well as the start row, so a change in the range also triggers
		// a redraw of the rows that came into view.
		if (tileStartY != startY || tileEndY != endY) {
			int from;
			int to;
			if (tileStartY < startY) {
				from = tileEndY + 1;
				to = endY;
			} else {
				from = startY;
				to = tileStartY - 1;
			}
			drawCells(startX, from, endX, to);
			tileStartY = startY;
			tileEndY = endY;
		}
	}

	/** Copies the wrapping background buffer to the screen. */
	private static void drawBackground(Graphics g, int x, int y) {
		// World pixel (x, y) is stored at (x % 144, y % 120) in the buffer. The view is copied in
		// one to four pieces, depending on whether it crosses the buffer's right or bottom edge.
		if (!mapBufferReady) {
			g.setColor(0);
			g.setClip(0, 24, SCREEN_W, 104);
			g.fillRect(0, 24, SCREEN_W, 104);
			return;
		}
		// At x 100 the view runs to 228 % 144 = 84, so it wraps: buffer columns 100-143 fill
		// screen x 0-43, and columns 0-83 fill screen x 44 onwards.
		final int srcX = x % mapBufferW;
		final int srcY = y % mapBufferH;
		final int endX = (x + SCREEN_W) % mapBufferW;
		final int endY = (y + 104) % mapBufferH;

		if (endX > srcX) {
			if (endY > srcY) {
				g.setClip(0, 24, SCREEN_W, 104);
				g.drawImage(mapImage, 0 - srcX, 24 - srcY, Graphics.TOP | Graphics.LEFT);
				return;
			}
			// top
			g.setClip(0, 24, SCREEN_W, 104 - endY);
			g.drawImage(mapImage, 0 - srcX, 24 - srcY, Graphics.TOP | Graphics.LEFT);
			// bottom
			g.setClip(0, SCREEN_H - endY, SCREEN_W, endY);
			g.drawImage(mapImage, 0 - srcX, SCREEN_H - endY, Graphics.TOP | Graphics.LEFT);
			return;
		}
		if (endY > srcY) {
			// left
			g.setClip(0, 24, SCREEN_W - endX, 104);
			g.drawImage(mapImage, 0 - srcX, 24 - srcY, Graphics.TOP | Graphics.LEFT);
			// right
			g.setClip(SCREEN_W - endX, 24, endX, 104);
			g.drawImage(mapImage, SCREEN_W - endX, 24 - srcY, Graphics.TOP | Graphics.LEFT);
			return;
		}
		// top left
		g.setClip(0, 24, SCREEN_W - endX, 104 - endY);
		g.drawImage(mapImage, 0 - srcX, 24 - srcY, Graphics.TOP | Graphics.LEFT);
		// bottom left
		g.setClip(0, SCREEN_H - endY, SCREEN_W - endX, endY);
		g.drawImage(mapImage, 0 - srcX, SCREEN_H - endY, Graphics.TOP | Graphics.LEFT);
		// top right
		g.setClip(SCREEN_W - endX, 24, endX, 104 - endY);
		g.drawImage(mapImage, SCREEN_W - endX, 24 - srcY, Graphics.TOP | Graphics.LEFT);
		// bottom right
		g.setClip(SCREEN_W - endX, SCREEN_H - endY, endX, endY);
		g.drawImage(mapImage, SCREEN_W - endX, SCREEN_H - endY, Graphics.TOP | Graphics.LEFT);
	}

	/** Draws a range of map cells into the background buffer. */
	private static void drawCells(int startX, int startY, int endX, int endY) {
		// Clamps the range to the map and draws each cell of every layer except the last, lowest
		// layer first, at its wrapped buffer position.
		if (startX < 0) {
			startX = 0;
		}
		if (startY < 0) {
			startY = 0;
		}
		if (endX >= layerWidths[0]) {
			endX = layerWidths[0] - 1;
		}
		if (endY >= layerHeights[0]) {
			endY = layerHeights[0] - 1;
		}
		// The last layer is not drawn here. Layers below it are drawn in order, so later layers
		// cover earlier ones.
		int endLayer = layerCount - 1;
		if (endX >= layerWidths[1]) {
			endX = layerWidths[1] - 1;
		}
		if (endY >= layerHeights[1]) {
			endY = layerHeights[1] - 1;
		}
		// Rows and columns wrap just like the buffer addresses in drawBackground.
		int curY = startY * 8 % mapBufferH;

		for (int ty = startY; ty <= endY; ty++) {
			int curX = startX * 8 % mapBufferW;
			for (int tx = startX; tx <= endX; tx++) {
				for (int i = 0; i < endLayer; i++) {
					int index = layerWidths[i] * ty + tx;
					drawCell(mapGraphics, i, index, curX, curY);
				}

				curX += 8;
				if (curX >= mapBufferW) {
					curX -= mapBufferW;
				}
			}

			curY += 8;
			if (curY >= mapBufferH) {
				curY -= mapBufferH;
			}
		}
	}

	/** Draws one 8x8 map cell; the top bits of the cell byte select the flip. */
	private static void drawCell(Graphics g, int layer, int index, int screenPosX, int screenPosY) {
		byte tile;
		// Cell value -1 means empty, and the buffer keeps what was there.
		if ((tile = tileLayers[layer][index]) == -1) {
			return;
		}
		int bits = tile & 0xFF;
		int flip = 0;
		if ((bits & 0x80) != 0) {
			flip = 1;
		}
		if ((bits & 0x40) != 0) {
			flip |= 2;
		}
		// The low 6 bits select one of 64 tiles. Byte 0x85 with 4 tiles per row is tile 5, flipped
		// horizontally, from source (8, 8).
		int tileId = bits & 0x3F;
		int tileSrcX = tileId % tilesPerRow[layer] * 8;
		int tileSrcY = tileId / tilesPerRow[layer] * 8;
		g.setClip(screenPosX, screenPosY, 8, 8);
		int transform = 0;
		int drawX = -tileSrcX + screenPosX;
		int drawY = -tileSrcY + screenPosY;
		if ((flip & 1) != 0) {
			transform = 8192;
			// A flip mirrors the whole tile image, so the source offset is measured from the far
			// edge. With a 32-pixel image and source x 8, drawing at screen x - 16 puts the tile
			// at screen x.
			drawX = tileSrcX + 8 - tileImages[layer].getWidth() + screenPosX;
		}
		if ((flip & 2) != 0) {
			transform += 16384;
			drawY = tileSrcY + 8 - tileImages[layer].getHeight() + screenPosY;
		}
		mapDirect.drawImage(tileImages[layer], drawX, drawY, Graphics.TOP | Graphics.LEFT, transform);
	}

	/** Returns the cell of layer 2 at a pixel position: 12 outside horizontally, -1 outside vertically. */
	public static byte tileAt(int x, int y) {
		// Reads collision from layer 2. Positions beyond the left or right edge count as cell 12,
		// which isGround treats as ground, and positions above or below count as empty cell -1.
		int tileX = x / 8;
		int tileY = y / 8;
		int mapW = layerWidths[2];
		int mapH = layerHeights[2];
		byte tileIndex;

		if (tileX >= 0 && tileX < mapW) {
			if (tileY >= 0 && tileY < mapH) {
				tileIndex = tileLayers[2][mapW * tileY + tileX];
			} else {
				tileIndex = -1;
			}
		} else {
			tileIndex = 12;
		}

		return tileIndex;
	}

	/** Air (-1) and rope (5) can be moved through. */
	public static boolean isPassable(byte tile) {
		// Any other value, including those outside the map to the left or right, counts as ground.
		return tile == -1 || tile == 5;
	}

	/** Every cell that is not passable is ground: solid, wall, ledge corner, rope top and face. */
	public static boolean isGround(byte tile) {
		return !isPassable(tile);
	}

	public static final boolean isConfirmKey(int key) {
		return key == -1 || key == 5 || key == 8;
	}

	public static final boolean isBackKey(int key) {
		return key == 0 || key == 8 || key == 9;
	}

	////////////////////
	// Math
	////////////////////

	/** Approximates the length of the vector (dInt, iLoc) without a square root. */
	public static int approxDistance(int dx, int dy) {
		int ax;
		int ay;
		int min;
		// Equals max + 3/8 * min, using shifts. (3, 4) gives 7 - 1 = 6 against a true length of 5,
		// and (10, 10) gives 20 - 5 - 2 + 1 = 14.
		ax = dx >= 0 ? dx : -dx;
		ay = dy >= 0 ? dy : -dy;
		min = ax > ay ? ay : ax;
		return ax + ay - (min >> 1) - (min >> 2) + (min >> 3);
	}

	////////////////////
	// Sound
	////////////////////

	private static void loadSounds() {
		// Reads all of /sou into one buffer, closes the stream, and then cuts the buffer into one
		// tone-format Sound per offset entry.
		sounds = null;
		collectGarbage();
		try {
			openStream(new DataInputStream("".getClass().getResourceAsStream("/sou")));
			readOffsets();
			byte[] tempData = new byte[resourceOffsets[loadCount]];
			// keep the offsets, closing the stream drops them
			int[] offsets = resourceOffsets;
			sounds = new Sound[loadCount];
			readFully(tempData);
			openStream(null);
			collectGarbage();
			for (int i = 0; i < loadCount; i++) {
				int size;
				byte[] soundData = new byte[size = offsets[i + 1] - offsets[i]];
				System.arraycopy(tempData, offsets[i], soundData, 0, size);
				sounds[i] = new Sound(soundData, Sound.FORMAT_TONE);
			}
			collectGarbage();
			return;
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Plays a sound; sounds below 3 do not interrupt a more important sound that is still playing.
	 */
	public static void playSound(int soundID) {
		// Sound ids 3 and up all rank as 3. A lower id does not cut off a sound of higher rank
		// while that sound's duration has not yet run out.
		if (soundEnabled && soundID >= 0) {
			if (sounds[soundID] == null) {
				return;
			}
			// With sound 5 still running, playSound(1) is skipped, since rank 3 is above 1.
			// playSound(2) over sound 1 plays, and with nothing playing (-1) any sound plays.
			if (soundID < 3 && (currentSound >= 3 ? 3 : currentSound) > soundID
					&& System.currentTimeMillis() - soundStartTime < Timing.soundDurations[currentSound]) {
				return;
			}
			if (currentSound >= 0) {
				stopSound(currentSound);
			}
			currentSound = soundID;
			try {
				// Plays once. A failed start leaves currentSound set but soundStartTime unchanged.
				sounds[soundID].play(1);
				soundStartTime = System.currentTimeMillis();
				return;
			} catch (Exception e) {
				return;
			}
		}
	}

	private static void stopSound(int soundID) {
		// Clears currentSound whichever id is stopped. Callers pass currentSound.
		if (sounds != null && soundID >= 0 && sounds[soundID] != null) {
			sounds[soundID].stop();
			currentSound = -1;
		}
	}
}
