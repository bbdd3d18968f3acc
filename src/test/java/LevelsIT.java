/*
 * Plays through both levels with file-backed record stores, first deleting the emulator's
 * directory in the home folder so no earlier save is read. Finishing level 1 must set
 * levelsUnlocked to 2 and write it as the first byte of record 1 in bw_save. Level 2's exit then
 * leads through the complete text and the credits to the main menu. After the MIDlet is exited and
 * started again, Continue's level select must keep the progress and load the chosen level.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class LevelsIT {

	/**
	 * The exit finishes level 1: the next level is unlocked and saved, the fade runs and level 2
	 * loads; its exit ends the game with the complete text and the credits. After closing and
	 * reopening, Continue's level select moves between the unlocked levels and loads the chosen one.
	 */
	@Test
	public void exitsUnlockSaveAndContinue() throws Exception {
		File home = new File(System.getProperty("user.home"));
		deleteAll(new File(home, ".microemulator"));
		Phone.toMainMenu("--rms", "file");
		Phone.newGame();
		Phone.walkTo(620);
		// Actor 8 is fought twice because the respawner brings it back once after its first
		// defeat.
		assertTrue(Phone.fight(8));
		assertTrue(Phone.fight(8));
		assertTrue(Phone.fight(9));
		Phone.walkTo(830);
		Phone.hold(Phone.RIGHT);
		assertTrue("the exit starts the fade", Phone.waitFor("subState", 7, 3000));
		Phone.release(Phone.RIGHT);
		assertEquals("the next level is unlocked", 2, Phone.num("levelsUnlocked"));
		RecordStore save = RecordStore.openRecordStore("bw_save", false);
		assertEquals("and saved", 2, save.getRecord(1)[0]);
		save.closeRecordStore();
		assertTrue("level 2 loads", Phone.waitState(6, 10000));
		assertTrue(Phone.waitState(7, 20000));
		assertEquals(1, Phone.num("selectedIndex"));
		assertNull("level 2's mask leaves the /ib sprite out", ((Object[][]) Phone.get("GameScreen", "resources"))[6]);

		Phone.walkTo(260);
		Phone.hold(Phone.RIGHT);
		assertTrue("the last exit completes the game", Phone.waitState(23, 20000));
		Phone.release(Phone.RIGHT);
		Phone.press(Phone.LEFT_SOFT);
		assertTrue("the credits", Phone.waitState(18, 3000));
		Phone.press(Phone.LEFT_SOFT);
		assertTrue("then the main menu", Phone.waitState(3, 3000));

		Phone.choose("menuChoicesMain", 10);
		Phone.press(Phone.LEFT_SOFT);
		// A fresh start with the same options reads the progress back from the saved record store.
		Phone.toMainMenu("--rms", "file");
		assertEquals("progress survives reopening", 2, Phone.num("levelsUnlocked"));
		Phone.choose("menuChoicesMain", 5);
		assertTrue("the level select", Phone.waitState(5, 3000));
		assertEquals(1, Phone.num("selectedIndex"));
		Phone.press(Phone.DOWN);
		assertEquals(0, Phone.num("selectedIndex"));
		Phone.press(Phone.UP);
		Phone.press(Phone.UP);
		// Two ups from index 0 land on 0 again, so the cursor wraps within the two unlocked
		// levels.
		assertEquals("wraps inside the unlocked levels", 0, Phone.num("selectedIndex"));
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitState(6, 3000));
		assertTrue(Phone.waitState(7, 20000));
		assertEquals("the chosen level", 1, Phone.num("selectedIndex"));
	}

	/**
	 * Deletes children before their directory, since File.delete removes only empty directories; a
	 * plain file or missing path gives null from listFiles and skips the loop.
	 */
	static void deleteAll(File file) {
		File[] files = file.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			deleteAll(files[i]);
		}
		file.delete();
	}
}
