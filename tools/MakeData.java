import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Writes the game's data files into src/main/resources, in the formats that GameScreen and Actor
 * read. Every picture and sound is a blank placeholder: flat single-colour blocks. Run by hand from
 * the project folder: java tools/MakeData.java
 */
public class MakeData {

	static final String OUT = "src/main/resources/";

	// one ARGB4444 palette shared by every sprite
	static final int BLACK = 0, WHITE = 1, RED = 2, GREEN = 3, BLUE = 4, YELLOW = 5, GREY = 6, BROWN = 7,
			ORANGE = 8, CYAN = 9, MAGENTA = 10, DARK_GREY = 11, DARK_GREEN = 12, NAVY = 13, DARK_RED = 14, PINK = 15;

	static final int[] PALETTE = { 0xF000, 0xFFFF, 0xFF00, 0xF0F0, 0xF00F, 0xFFF0, 0xF888, 0xF840, 0xFF80, 0xF0FF,
			0xFF0F, 0xF444, 0xF080, 0xF008, 0xF800, 0xFFCC };

	public static void main(String[] args) throws IOException {
		writeStrings();
		writeFont();
		writeSounds();
		writePicture("logo.png", 64, 32, 0x3060C0);
		writePicture("lg1.png", 80, 24, 0x202020);
		writePicture("lg2.png", 80, 24, 0xC02020);
		writePicture("ubi.png", 48, 48, 0x2040A0);
		writePicture("splash.png", 112, 64, 0x206030);
		writeTypes();
		writeSharedSprites();
		writeLevelSprites();
		writeLevels();
	}

	// ------------------------------------------------------------------
	// strings (/t): a table count, the end offset of each table, then each table: a count and
	// that many UTF strings
	// ------------------------------------------------------------------

	static void writeStrings() throws IOException {
		String[] s = new String[50];
		for (int i = 0; i < s.length; i++) {
			s[i] = "";
		}
		s[3] = "New game";
		s[4] = "Start a new game? Saved progress will be lost.";
		s[5] = "Continue";
		s[6] = "Options";
		s[7] = "About";
		s[8] = "Help";
		s[10] = "Exit";
		s[11] = "Sound: ";
		s[12] = "Resume";
		s[13] = "Main menu";
		s[14] = "Restart";
		s[15] = "Restart the level?";
		s[17] = "Game over";
		s[18] = "Reset progress";
		s[19] = "Erase all saved progress?";
		s[20] = "Progress erased.";
		s[21] = "Select";
		s[22] = "Back";
		s[23] = "Yes";
		s[24] = "OK";
		s[25] = "No";
		s[26] = "Menu";
		s[29] = "A game for your phone";
		s[30] = "Long ago a hero went out to fight the beasts of the north.";
		s[31] = "Enable sound?";
		s[32] = "Side-scrolling action|Version XXXX|AAAA||Walk, jump, climb and fight your way to the exit of each level.";
		s[33] = "Loading";
		s[34] = "Exit the game?";
		s[35] = "Quit to the main menu?";
		s[36] = "Press any key";
		s[37] = "Left and right (4, 6): walk.|Up (2): jump, grab a ledge or a rope, climb.|Down (8): drop.|"
				+ "Fire (5): attack, press again for a combo.|Left soft key: game menu.";
		s[38] = "You died. Try again?";
		s[40] = "Level";
		s[41] = "The forest. Beat the beasts and find the exit.";
		s[42] = "The cave. Reach the exit.";
		s[47] = "Checkpoint";
		s[48] = "You won! The beasts are beaten.";
		s[49] = "Now they are back, and he must stop them again.";

		ByteArrayOutputStream table = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(table);
		out.writeShort(s.length);
		for (int i = 0; i < s.length; i++) {
			out.writeUTF(s[i]);
		}
		writeFile("t", offsetTable(new byte[][] { table.toByteArray() }));
	}

	// ------------------------------------------------------------------
	// font (/f): unsigned short length - 1, then one sprite block whose frame n is glyph n
	// ------------------------------------------------------------------

	static void writeFont() throws IOException {
		Sprite font = new Sprite();
		int block = font.module(4, 6, WHITE);
		// glyph 0 is the space: a gap with no piece; glyphs 1-63 are ASCII 33-95, lower case folds
		// onto upper case
		font.frame(new int[0][], new int[][] { { 0, 0, 3, 6 } });
		for (int glyph = 1; glyph < 64; glyph++) {
			font.frame(new int[][] { { block, 0, 0, 0 } }, new int[][] { { 0, 0, 4, 6 } });
		}
		byte[] data = font.toBytes();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(data.length - 1);
		out.write(data);
		writeFile("f", bytes.toByteArray());
	}

	// ------------------------------------------------------------------
	// sounds (/sou): an offset table and seven silent tone blocks, ids 0..6
	// ------------------------------------------------------------------

	static void writeSounds() throws IOException {
		byte[][] sounds = new byte[7][];
		for (int i = 0; i < sounds.length; i++) {
			sounds[i] = new byte[] { 2, 0, 0, 0 };
		}
		writeFile("sou", offsetTable(sounds));
	}

	static void writePicture(String name, int width, int height, int rgb) throws IOException {
		writeFile(name, png(width, height, new int[] { rgb }));
	}

	/** A PNG of equally wide bands of flat colour, side by side. */
	static byte[] png(int width, int height, int[] colours) throws IOException {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				image.setRGB(x, y, colours[x * colours.length / width]);
			}
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(image, "png", bytes);
		return bytes.toByteArray();
	}

	// ------------------------------------------------------------------
	// /c: entry counts, the levels' types and /ib masks, the actor type tables and three unused
	// tables of shorts
	// ------------------------------------------------------------------

	// actor types 0..11: hero, switch, decoration, camera lock, respawner, trigger, door, item,
	// (unused), block, delay zone, enemy
	static final byte[] TYPE_FRAME_SET = { 0, 5, 6, -1, -1, -1, 4, 2, -1, 5, -1, 1 };
	static final byte[] TYPE_DEPTH = { 3, 7, 9, 0, 0, 0, 8, 6, 0, 7, 0, 4 };
	static final byte[] TYPE_FLAGS = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1 };

	static final int FILE_ENTRY_START = 6;
	static final int TOTAL_ENTRIES = 7;
	static final long[] LEVEL_MASKS = { 1L << 6, 0L };

	static void writeTypes() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(TOTAL_ENTRIES);
		out.writeByte(FILE_ENTRY_START);
		out.writeByte(LEVEL_MASKS.length);
		for (int i = 0; i < LEVEL_MASKS.length; i++) {
			out.writeByte(0);
		}
		for (int i = 0; i < LEVEL_MASKS.length; i++) {
			out.writeLong(LEVEL_MASKS[i]);
		}
		out.writeByte(TYPE_FRAME_SET.length);
		out.write(TYPE_FRAME_SET);
		out.write(TYPE_DEPTH);
		out.write(TYPE_FLAGS);
		for (int i = 0; i < 33 + 65 + 65; i++) {
			out.writeShort(0);
		}
		writeFile("c", bytes.toByteArray());
	}

	// ------------------------------------------------------------------
	// /ia: the sprites loaded at start-up, entries 0..FILE_ENTRY_START-1
	// ------------------------------------------------------------------

	static void writeSharedSprites() throws IOException {
		writeFile("ia", offsetTable(new byte[][] { hero().toBytes(), enemy().toBytes(), items().toBytes(),
				hud().toBytes(), doors().toBytes(), blocks().toBytes() }));
	}

	/** Entry 0, the hero: rectangle 0 the body (23 rows, -22 to the feet at 0), rectangle 1 the blow. */
	static Sprite hero() {
		Sprite s = new Sprite();
		int body = s.module(12, 23, BLUE);
		int hurt = s.module(12, 23, RED);
		int dead = s.module(12, 23, DARK_RED);
		int blow = s.module(14, 6, YELLOW);
		int[] box = { -6, -22, 12, 22 };
		int[] blowBox = { 6, -18, 16, 10 };
		int stand = s.frame(new int[][] { { body, -6, -22, 0 } }, new int[][] { box });
		int strike = s.frame(new int[][] { { body, -6, -22, 0 }, { blow, 6, -16, 0 } }, new int[][] { box, blowBox });
		int hit = s.frame(new int[][] { { hurt, -6, -22, 0 } }, new int[][] { box });
		int down = s.frame(new int[][] { { dead, -6, -22, 0 } }, new int[][] { box });
		// durations: 1 advances every update; the transitions end (bit 0x10) after their last frame
		s.anim(new int[][] { { stand, 1 } }); // 0 idle
		s.anim(new int[][] { { stand, 2 }, { stand, 2 } }); // 1 walk
		s.anim(new int[][] { { stand, 1 }, { stand, 1 } }); // 2 jump take-off
		s.anim(new int[][] { { stand, 1 } }); // 3 in the air
		s.anim(new int[][] { { stand, 1 }, { stand, 1 } }); // 4 landing
		s.anim(new int[][] { { stand, 1 } }); // 5 hanging from a ledge
		s.anim(new int[][] { { stand, 1 }, { stand, 1 } }); // 6 grabbing a ledge
		s.anim(new int[][] { { stand, 1 }, { stand, 1 }, { stand, 1 } }); // 7 climbing onto a ledge
		s.anim(new int[][] { { stand, 1 }, { stand, 1 } }); // 8 grabbing a rope
		s.anim(new int[][] { { stand, 1 } }); // 9 on the rope
		s.anim(new int[][] { { stand, 1 } }); // 10 climbing the rope
		s.anim(new int[][] { { stand, 1 }, { stand, 1 }, { stand, 1 } }); // 11 over the rope top
		s.anim(new int[][] { { hit, 1 }, { hit, 1 } }); // 12 head bump
		s.anim(new int[][] { { hit, 1 } }); // 13 falling after the bump
		s.anim(new int[][] { { stand, 1 }, { strike, 1 }, { strike, 1 } }); // 14 first blow
		s.anim(new int[][] { { stand, 1 }, { strike, 1 }, { strike, 1 } }); // 15 second blow
		s.anim(new int[][] { { stand, 1 }, { stand, 1 }, { strike, 1 }, { strike, 1 } }); // 16 third blow
		s.anim(new int[][] { { hit, 1 }, { hit, 1 }, { hit, 1 } }); // 17 hurt
		s.anim(new int[][] { { hit, 1 }, { hit, 1 } }); // 18 knocked back
		s.anim(new int[][] { { stand, 1 }, { stand, 1 } }); // 19 rope grab in the air
		s.anim(new int[][] { { stand, 1 } }); // 20
		s.anim(new int[][] { { down, 1 } }); // 21 falling to death
		s.anim(new int[][] { { down, 2 }, { down, 2 }, { down, 2 }, { down, 2 } }); // 22 dying
		return s;
	}

	/** Entry 1, the enemy: faces left unflipped; rectangle 0 the body, rectangle 1 the blow. */
	static Sprite enemy() {
		Sprite s = new Sprite();
		int body = s.module(12, 20, GREEN);
		int hurt = s.module(12, 20, ORANGE);
		int blow = s.module(12, 6, MAGENTA);
		int[] box = { -6, -20, 12, 20 };
		int[] blowBox = { -23, -16, 17, 10 };
		int stand = s.frame(new int[][] { { body, -6, -20, 0 } }, new int[][] { box });
		int strike = s.frame(new int[][] { { body, -6, -20, 0 }, { blow, -18, -14, 0 } }, new int[][] { box, blowBox });
		int hit = s.frame(new int[][] { { hurt, -6, -20, 0 } }, new int[][] { box });
		s.anim(new int[][] { { stand, 1 } }); // 0 idle
		s.anim(new int[][] { { stand, 1 } }); // 1 waiting after a blow
		s.anim(new int[][] { { stand, 1 }, { stand, 1 } }); // 2 charge
		s.anim(new int[][] { { stand, 2 }, { strike, 1 }, { strike, 1 }, { stand, 1 } }); // 3 attack
		s.anim(new int[][] { { hit, 1 }, { hit, 1 }, { hit, 1 } }); // 4 hurt
		s.anim(new int[][] { { hit, 2 }, { hit, 2 }, { hit, 2 }, { hit, 2 } }); // 5 dying
		s.anim(new int[][] { { stand, 1 } }); // 6
		s.anim(new int[][] { { stand, 1 }, { stand, 1 } }); // 7 back to idle
		s.anim(new int[][] { { stand, 1 } }); // 8
		s.anim(new int[][] { { stand, 2 }, { stand, 2 }, { stand, 2 } }); // 9 crouch before the pounce
		s.anim(new int[][] { { strike, 1 } }); // 10 pounce
		return s;
	}

	/** Entry 2, type 7: 0 coin, 1 the coin being collected, 2 health. */
	static Sprite items() {
		Sprite s = new Sprite();
		int coin = s.module(6, 6, YELLOW);
		int spark = s.module(4, 4, WHITE);
		int health = s.module(8, 8, PINK);
		int coinUp = s.frame(new int[][] { { coin, -3, -6, 0 } }, new int[][] { { -3, -6, 6, 6 } });
		int coinDown = s.frame(new int[][] { { coin, -3, -5, 0 } }, new int[][] { { -3, -6, 6, 6 } });
		int sparkLow = s.frame(new int[][] { { spark, -2, -6, 0 } }, new int[0][]);
		int sparkHigh = s.frame(new int[][] { { spark, -2, -12, 0 } }, new int[0][]);
		int heart = s.frame(new int[][] { { health, -4, -8, 0 } }, new int[][] { { -4, -8, 8, 8 } });
		s.anim(new int[][] { { coinUp, 3 }, { coinDown, 3 } });
		s.anim(new int[][] { { sparkLow, 1 }, { sparkHigh, 1 }, { sparkHigh, 1 } });
		s.anim(new int[][] { { heart, 1 } });
		return s;
	}

	/** Entry 3, the HUD: 0 the strip, 1 the down arrow (frames 0-1) and the menu icon (4), 2 the up arrow, 3 the score icon. */
	static Sprite hud() {
		Sprite s = new Sprite();
		int strip = s.module(32, 24, DARK_GREY);
		int arrow = s.module(8, 4, WHITE);
		int icon = s.module(6, 6, WHITE);
		int coin = s.module(5, 5, YELLOW);
		int none = s.frame(new int[0][], new int[0][]);
		int bar = s.frame(new int[][] { { strip, 0, 0, 0 }, { strip, 32, 0, 0 }, { strip, 64, 0, 0 }, { strip, 96, 0, 0 } },
				new int[0][]);
		int arrowFrame = s.frame(new int[][] { { arrow, -4, 0, 0 } }, new int[0][]);
		int iconFrame = s.frame(new int[][] { { icon, 0, 0, 0 } }, new int[0][]);
		int coinFrame = s.frame(new int[][] { { coin, 0, -5, 0 } }, new int[0][]);
		s.anim(new int[][] { { bar, 1 } });
		s.anim(new int[][] { { arrowFrame, 1 }, { none, 1 }, { none, 1 }, { none, 1 }, { iconFrame, 1 } });
		s.anim(new int[][] { { arrowFrame, 1 }, { none, 1 } });
		s.anim(new int[][] { { coinFrame, 1 } });
		return s;
	}

	/** Entry 4, type 6: 1 checkpoint, 4 level exit, 5 death zone (the others unused). */
	static Sprite doors() {
		Sprite s = new Sprite();
		int pole = s.module(2, 16, WHITE);
		int flag = s.module(6, 4, GREEN);
		int door = s.module(12, 20, BROWN);
		int spikes = s.module(16, 4, RED);
		int none = s.frame(new int[0][], new int[0][]);
		int checkpoint = s.frame(new int[][] { { pole, -1, -16, 0 }, { flag, 1, -16, 0 } }, new int[0][]);
		int exit = s.frame(new int[][] { { door, -6, -20, 0 } }, new int[0][]);
		int danger = s.frame(new int[][] { { spikes, -8, -4, 0 } }, new int[0][]);
		s.anim(new int[][] { { none, 1 } });
		s.anim(new int[][] { { checkpoint, 1 } });
		s.anim(new int[][] { { none, 1 } });
		s.anim(new int[][] { { none, 1 } });
		s.anim(new int[][] { { exit, 1 } });
		s.anim(new int[][] { { danger, 1 } });
		return s;
	}

	/** Entry 5, types 1 and 9: one 8x8 block per variant 0..5. */
	static Sprite blocks() {
		Sprite s = new Sprite();
		int[] colours = { GREY, GREEN, RED, CYAN, MAGENTA, YELLOW };
		for (int i = 0; i < colours.length; i++) {
			int block = s.module(8, 8, colours[i]);
			s.anim(new int[][] { { s.frame(new int[][] { { block, -4, -8, 0 } }, new int[][] { { -4, -8, 8, 8 } }), 1 } });
		}
		return s;
	}

	// ------------------------------------------------------------------
	// /ib: the level-only sprites, entries FILE_ENTRY_START..TOTAL_ENTRIES-1
	// ------------------------------------------------------------------

	static void writeLevelSprites() throws IOException {
		// entry 6, type 2: a flickering torch
		Sprite torch = new Sprite();
		int low = torch.module(4, 8, ORANGE);
		int high = torch.module(4, 10, YELLOW);
		int a = torch.frame(new int[][] { { low, -2, -8, 0 } }, new int[0][]);
		int b = torch.frame(new int[][] { { high, -2, -10, 0 } }, new int[0][]);
		torch.anim(new int[][] { { a, 3 }, { b, 3 } });
		writeFile("ib", offsetTable(new byte[][] { torch.toBytes() }));
	}

	// ------------------------------------------------------------------
	// levels: /m0 and /m1 (map layers), /l (tile images) and /s (actors)
	// ------------------------------------------------------------------

	// collision codes of layer 2
	static final byte AIR = -1, SOLID = 0, ROPE = 5, FACE = 7, ROPE_TOP = 8, LEDGE = 9;

	// foreground tiles of tile image 1, by collision code
	static final int GROUND_TILE = 0, GRASS_TILE = 1, ROPE_TILE = 2, ROPE_TOP_TILE = 3, LEDGE_TILE = 4, FACE_TILE = 5;

	static void writeLevels() throws IOException {
		// tile image 0: the backgrounds (sky, cave); tile image 1: the foreground by collision code
		writeFile("l", offsetTable(new byte[][] { tiles(new int[] { 0x203060, 0x302820 }),
				tiles(new int[] { 0x805020, 0x208020, 0xD0B040, 0x603010, 0x30A030, 0x909090 }) }));

		byte[][] level0 = map(110, 34);
		fill(level0, 0, 20, 109, 33, SOLID); // the floor
		fill(level0, 0, 0, 1, 33, SOLID); // walls at both ends
		fill(level0, 108, 0, 109, 33, SOLID);
		fill(level0, 12, 19, 14, 19, SOLID); // a step to jump onto
		fill(level0, 16, 12, 28, 12, SOLID); // the upper floor ...
		fill(level0, 20, 13, 24, 19, ROPE); // ... reached by a wide rope, climbed over where its top is
		fill(level0, 21, 12, 23, 12, ROPE_TOP);
		fill(level0, 38, 16, 43, 19, SOLID); // a block whose corner is grabbed from a jump
		fill(level0, 38, 16, 38, 16, LEDGE);
		fill(level0, 57, 20, 59, 21, AIR); // a trench with the death zone
		fill(level0, 62, 12, 65, 16, SOLID); // an overhang to walk under; its face bumps the head
		fill(level0, 62, 12, 62, 16, FACE);
		fill(level0, 70, 20, 73, 32, AIR); // a pit too deep to survive, before the enemies' arena
		writeMap("m0", level0, 0);

		byte[][] level1 = map(40, 16);
		fill(level1, 0, 12, 39, 15, SOLID);
		fill(level1, 0, 0, 1, 15, SOLID);
		fill(level1, 38, 0, 39, 15, SOLID);
		fill(level1, 18, 11, 19, 11, SOLID);
		writeMap("m1", level1, 1);

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// the default boxes (left, top, right, bottom around the position) of types 0..11, taken
		// by actors with flag 0x20
		short[][] boxes = { { -6, -22, 6, 0 }, { -4, -8, 4, 0 }, { -2, -10, 2, 0 }, { 0, 0, 0, 0 }, { -8, -24, 8, 0 },
				{ -8, -24, 8, 0 }, { -6, -20, 6, 0 }, { -3, -6, 3, 0 }, { 0, 0, 0, 0 }, { -4, -8, 4, 0 },
				{ -8, -24, 8, 0 }, { -128, -40, 128, 8 } };
		for (int i = 0; i < boxes.length; i++) {
			for (int j = 0; j < 4; j++) {
				out.writeShort(boxes[i][j]);
			}
		}
		out.write(offsetTable(new byte[][] { level0Actors(), level1Actors() }));
		writeFile("s", bytes.toByteArray());
	}

	// actor flags: 1 mirrored, 2 hidden, 8 drawn, 0x20 takes its type's box
	static final int MIRROR = 1, HIDDEN = 2, DRAWN = 8, TYPE_BOX = 0x20;

	static byte[] level0Actors() throws IOException {
		Level l = new Level();
		l.actor(0, DRAWN | TYPE_BOX, 0, 36, 159, null, new int[0]); // 0 the hero
		l.actor(7, DRAWN | TYPE_BOX, 0, 76, 150, null, new int[] { 1 }); // 1 coin
		l.actor(7, DRAWN | TYPE_BOX, 0, 108, 140, null, new int[] { 1 }); // 2 coin over the step
		l.actor(7, DRAWN | TYPE_BOX, 2, 800, 159, null, new int[] { 1 }); // 3 health
		l.actor(7, DRAWN | TYPE_BOX, 0, 212, 90, null, new int[] { 1 }); // 4 coin on the upper floor
		l.actor(7, DRAWN | HIDDEN | TYPE_BOX, 0, 412, 150, null, new int[] { 1 }); // 5 coin the trigger reveals
		l.actor(6, DRAWN, 1, 340, 127, new int[] { -8, -24, 8, 0 }, new int[0]); // 6 checkpoint
		// 7 camera lock: holds the left camera bound at its x until actors 8 and 9 are beaten
		l.actor(3, 0, 0, 600, 159, new int[] { 0, -64, 160, 8 }, new int[] { 8, 9, -1 });
		// 8 an enemy that charges and 9 one that pounces (params: health, lane, unused, pounces)
		l.actor(11, DRAWN | TYPE_BOX, 0, 680, 159, null, new int[] { 30, 0, 0, 0 });
		l.actor(11, DRAWN | TYPE_BOX, 0, 760, 159, null, new int[] { 30, 0, 0, 1 });
		// 10 respawner: brings actor 8 back once
		l.actor(4, 0, 0, 680, 159, new int[] { -8, -24, 8, 0 }, new int[] { 1, 8 });
		l.actor(6, DRAWN, 5, 468, 175, new int[] { -11, -14, 11, 0 }, new int[0]); // 11 death zone
		// 12 trigger: reveals coin 5, flips switch 13 and shows block 14
		l.actor(5, 0, 0, 396, 159, new int[] { -8, -24, 8, 0 }, new int[] { -1, -1, 5, 13, 14 });
		l.actor(1, DRAWN | TYPE_BOX, 1, 404, 128, null, new int[] { 1, 2, 1, -1, 0 }); // 13 switch
		l.actor(9, DRAWN | HIDDEN | TYPE_BOX, 5, 420, 128, null, new int[0]); // 14 hidden block
		l.actor(2, DRAWN | TYPE_BOX, 0, 388, 150, null, new int[0]); // 15 torch
		l.actor(10, 0, 0, 436, 159, new int[] { -8, -24, 8, 0 }, new int[] { 0, 20, 0 }); // 16 delay zone
		l.actor(6, DRAWN, 4, 852, 159, new int[] { -6, -20, 6, 0 }, new int[0]); // 17 level exit
		l.actor(2, DRAWN | TYPE_BOX, 0, 52, 150, null, new int[0]); // 18 torch
		return l.toBytes();
	}

	static byte[] level1Actors() throws IOException {
		Level l = new Level();
		l.actor(0, DRAWN | TYPE_BOX, 0, 36, 95, null, new int[0]); // the hero
		l.actor(7, DRAWN | TYPE_BOX, 0, 100, 86, null, new int[] { 1 }); // a coin
		l.actor(6, DRAWN, 4, 276, 95, new int[] { -6, -20, 6, 0 }, new int[0]); // the exit
		return l.toBytes();
	}

	/** A level record of /s: skipped header values, the actors, a closing short and bytes. */
	static class Level {
		ByteArrayOutputStream actors = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(actors);
		int count;

		/** box: the left, top, right and bottom offsets, or null with TYPE_BOX. */
		void actor(int type, int flags, int variant, int x, int y, int[] box, int[] params) throws IOException {
			out.writeShort(type);
			out.writeByte(box == null ? 4 : 8);
			out.writeByte(params.length);
			out.writeShort(flags);
			out.writeShort(variant);
			out.writeShort(x);
			out.writeShort(y);
			for (int i = 0; box != null && i < 4; i++) {
				out.writeShort(box[i]);
			}
			for (int i = 0; i < params.length; i++) {
				out.writeShort(params[i]);
			}
			count++;
		}

		byte[] toBytes() throws IOException {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream record = new DataOutputStream(bytes);
			record.writeInt(0);
			record.writeShort(0);
			record.writeShort(0);
			record.writeShort(count);
			record.writeShort(0);
			record.write(actors.toByteArray());
			record.writeShort(0);
			record.writeByte(0);
			record.writeByte(-1); // no string table of its own
			return bytes.toByteArray();
		}
	}

	static byte[][] map(int width, int height) {
		byte[][] cells = new byte[height][width];
		fill(cells, 0, 0, width - 1, height - 1, AIR);
		return cells;
	}

	static void fill(byte[][] cells, int x0, int y0, int x1, int y1, byte code) {
		for (int y = y0; y <= y1; y++) {
			for (int x = x0; x <= x1; x++) {
				cells[y][x] = code;
			}
		}
	}

	/**
	 * Three layers of the same size: 0 the background (tile image 0), 1 the foreground (tile image
	 * 1) drawn from the collision codes, 2 the collision layer, which is never drawn.
	 */
	static void writeMap(String name, byte[][] collision, int background) throws IOException {
		int height = collision.length;
		int width = collision[0].length;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(3);
		for (int layer = 0; layer < 3; layer++) {
			out.writeByte(layer < 2 ? layer : -1);
			out.writeShort(width);
			out.writeShort(height);
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					byte code = collision[y][x];
					if (layer == 0) {
						out.writeByte(background);
					} else if (layer == 2) {
						out.writeByte(code);
					} else if (code == SOLID) {
						out.writeByte(y > 0 && collision[y - 1][x] == AIR ? GRASS_TILE : GROUND_TILE);
					} else if (code == ROPE) {
						out.writeByte(ROPE_TILE);
					} else if (code == ROPE_TOP) {
						out.writeByte(ROPE_TOP_TILE);
					} else if (code == LEDGE) {
						out.writeByte(LEDGE_TILE);
					} else if (code == FACE) {
						out.writeByte(FACE_TILE);
					} else {
						out.writeByte(-1);
					}
				}
			}
		}
		writeFile(name, bytes.toByteArray());
	}

	/** A PNG row of flat-colour 8x8 tiles. */
	static byte[] tiles(int[] colours) throws IOException {
		return png(colours.length * 8, 8, colours);
	}

	// ------------------------------------------------------------------
	// file helpers
	// ------------------------------------------------------------------

	/** readOffsets' layout: a count, the end offset of each entry, then the entries. */
	static byte[] offsetTable(byte[][] entries) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(entries.length);
		int end = 0;
		for (int i = 0; i < entries.length; i++) {
			end += entries[i].length;
			out.writeInt(end);
		}
		for (int i = 0; i < entries.length; i++) {
			out.write(entries[i]);
		}
		return bytes.toByteArray();
	}

	static void writeFile(String name, byte[] data) throws IOException {
		FileOutputStream out = new FileOutputStream(OUT + name);
		out.write(data);
		out.close();
	}

	/**
	 * A sprite block as loadBlock reads it (little-endian): modules of one colour each, frames of
	 * pieces and rectangles, animations of frames.
	 */
	static class Sprite {
		List<int[]> modules = new ArrayList<int[]>();
		List<int[]> pieces = new ArrayList<int[]>();
		List<int[]> rects = new ArrayList<int[]>();
		List<int[]> frames = new ArrayList<int[]>();
		List<int[]> animFrames = new ArrayList<int[]>();
		List<int[]> anims = new ArrayList<int[]>();

		int module(int width, int height, int colour) {
			modules.add(new int[] { width, height, colour });
			return modules.size() - 1;
		}

		/** pieces: module, x, y, flip bits; rects: x, y, width, height. Returns the frame id. */
		int frame(int[][] framePieces, int[][] frameRects) {
			frames.add(new int[] { framePieces.length, pieces.size(), frameRects.length });
			for (int i = 0; i < framePieces.length; i++) {
				pieces.add(framePieces[i]);
			}
			for (int i = 0; i < frameRects.length; i++) {
				rects.add(frameRects[i]);
			}
			return frames.size() - 1;
		}

		/** Each entry: frame id and duration in updates (0 plays once and holds). */
		void anim(int[][] entries) {
			anims.add(new int[] { entries.length, animFrames.size() });
			for (int i = 0; i < entries.length; i++) {
				animFrames.add(new int[] { entries[i][0], entries[i][1], 0, 0, 0 });
			}
		}

		byte[] toBytes() {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(1); // raw 16-bit palettes
			out.write(0);
			out.write(0);
			int flags = 0x100 | 0x8000 | 0x10000; // frames, rectangles, animations
			short16(out, flags);
			short16(out, flags >> 16);
			short16(out, modules.size());
			for (int i = 0; i < modules.size(); i++) {
				out.write(modules.get(i)[0]);
				out.write(modules.get(i)[1]);
			}
			short16(out, pieces.size());
			for (int i = 0; i < pieces.size(); i++) {
				int[] p = pieces.get(i);
				out.write(p[0] & 0xFF);
				out.write(p[1]);
				out.write(p[2]);
				out.write(p[3] | (p[0] >> 8) << 6);
			}
			short16(out, rects.size());
			for (int i = 0; i < rects.size(); i++) {
				for (int j = 0; j < 4; j++) {
					out.write(rects.get(i)[j]);
				}
			}
			short16(out, frames.size());
			for (int i = 0; i < frames.size(); i++) {
				out.write(frames.get(i)[0]);
				short16(out, frames.get(i)[1]);
				out.write(frames.get(i)[2]);
			}
			short16(out, animFrames.size());
			for (int i = 0; i < animFrames.size(); i++) {
				for (int j = 0; j < 5; j++) {
					out.write(animFrames.get(i)[j]);
				}
			}
			short16(out, anims.size());
			for (int i = 0; i < anims.size(); i++) {
				out.write(anims.get(i)[0]);
				short16(out, anims.get(i)[1]);
			}
			short16(out, 17476); // 4444 palettes
			out.write(1);
			out.write(PALETTE.length);
			for (int i = 0; i < PALETTE.length; i++) {
				short16(out, PALETTE[i]);
			}
			short16(out, 25840); // run-length pixels: 4 bits colour, 4 bits run length - 1
			for (int i = 0; i < modules.size(); i++) {
				int[] m = modules.get(i);
				int left = m[0] * m[1];
				if (left > 800) {
					throw new IllegalArgumentException("a module holds at most 800 pixels");
				}
				ByteArrayOutputStream runs = new ByteArrayOutputStream();
				while (left > 0) {
					int run = left > 16 ? 16 : left;
					runs.write((run - 1) << 4 | m[2]);
					left -= run;
				}
				short16(out, runs.size());
				out.write(runs.toByteArray(), 0, runs.size());
			}
			return out.toByteArray();
		}

		static void short16(ByteArrayOutputStream out, int value) {
			out.write(value & 0xFF);
			out.write(value >> 8 & 0xFF);
		}
	}
}
