/*
 * Starts a new game from the main menu and checks the level screen, state 6, with index 0. It then
 * checks play, with subState 1, the hero at x 36 with health 72, and one unlocked level. Leaving
 * through the game menu's item 13 and its confirmation must put Continue, item 5, first in the
 * main menu. New game must then ask with pendingAction 4 before loading again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameIT {

	/** New game shows the level screen and starts play; over saved progress it asks first. */
	@Test
	public void newGameLoadsLevelAndAsksOverProgress() throws Exception {
		Phone.toMainMenu();
		Phone.choose("menuChoicesMain", 3);
		assertTrue("the level screen", Phone.waitState(6, 3000));
		assertEquals(0, Phone.num("selectedIndex"));
		// Loading the level can take longer than the menu steps, hence the twenty-second wait for
		// play.
		assertTrue(Phone.waitState(7, 20000));
		assertEquals(1, Phone.num("subState"));
		assertEquals("the save unlocks the first level", 1, Phone.num("levelsUnlocked"));
		assertEquals(36, Phone.hero("posX"));
		assertEquals(72, Phone.hero("health"));
		assertNotNull("the level's mask loads its sprite from /ib", ((Object[][]) Phone.get("GameScreen", "resources"))[6]);

		Phone.press(Phone.LEFT_SOFT);
		assertTrue("the game menu", Phone.waitState(8, 3000));
		Phone.choose("menuChoicesPause", 13);
		assertTrue(Phone.waitState(10, 3000));
		Phone.press(Phone.LEFT_SOFT);
		assertTrue("back at the main menu", Phone.waitState(3, 10000));
		assertEquals("Continue appears", 5, Phone.menuItems("menuChoicesMain")[0]);

		Phone.choose("menuChoicesMain", 3);
		assertTrue("asks over saved progress", Phone.waitState(10, 3000));
		assertEquals(4, Phone.num("pendingAction"));
		Phone.press(Phone.LEFT_SOFT);
		assertTrue(Phone.waitState(6, 3000));
		assertTrue(Phone.waitState(7, 20000));
	}
}
