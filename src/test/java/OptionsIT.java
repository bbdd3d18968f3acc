/*
 * Opens Options, state 16, and checks that item 11 flips GameScreen.soundEnabled and that the
 * reset item 18 asks first with pendingAction 19. No keeps levelsUnlocked at the 2 set beforehand.
 * Yes shows a notice, sets levelsUnlocked to 0 and writes 0 as the first byte of record 1 in
 * bw_save, after which Continue is no longer first in the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class OptionsIT {

	/** Options toggles the sound and resets the saved progress after asking; Back returns. */
	@Test
	public void soundToggleAndResetProgress() throws Exception {
		Phone.toMainMenu();
		Phone.choose("menuChoicesMain", 6);
		assertTrue(Phone.waitState(16, 3000));

		boolean sound = ((Boolean) Phone.get("GameScreen", "soundEnabled")).booleanValue();
		Phone.choose("menuChoicesOptions", 11);
		assertEquals(!sound, ((Boolean) Phone.get("GameScreen", "soundEnabled")).booleanValue());

		// The field is set directly so there is progress to reset without playing a level.
		Phone.set("GameScreen", "levelsUnlocked", Integer.valueOf(2));
		Phone.choose("menuChoicesOptions", 18);
		assertTrue("asks first", Phone.waitState(10, 3000));
		assertEquals(19, Phone.num("pendingAction"));
		Phone.press(Phone.RIGHT_SOFT);
		assertTrue("No goes back", Phone.waitState(16, 3000));
		assertEquals(2, Phone.num("levelsUnlocked"));

		Phone.choose("menuChoicesOptions", 18);
		assertTrue(Phone.waitState(10, 3000));
		Phone.press(Phone.LEFT_SOFT);
		assertTrue("the notice", Phone.waitState(19, 3000));
		assertEquals(0, Phone.num("levelsUnlocked"));
		RecordStore save = RecordStore.openRecordStore("bw_save", false);
		assertEquals("the save holds no unlocked level", 0, save.getRecord(1)[0]);
		save.closeRecordStore();

		Phone.press(Phone.RIGHT_SOFT);
		assertTrue(Phone.waitState(16, 3000));
		Phone.press(Phone.RIGHT_SOFT);
		assertTrue("Back returns to the main menu", Phone.waitState(3, 3000));
		assertFalse(Phone.menuItems("menuChoicesMain")[0] == 5);
	}
}
