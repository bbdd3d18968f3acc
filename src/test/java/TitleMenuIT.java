/*
 * Checks that the title, state 2, waits until a key, here 7, opens the main menu, which lists five
 * items without Continue. The cursor must move down with the down key and 8 and up with 2 and up,
 * wrapping from the first item to the last.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TitleMenuIT {

	/** The title waits for any key; the main menu lists its items without Continue and moves with up/down and 2/8. */
	@Test
	public void titleOpensMainMenuThatMovesWithKeys() throws Exception {
		Phone.start();
		assertTrue(Phone.waitState(12, 40000));
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitState(2, 3000));
		Phone.frames(3);
		assertEquals("still on the title without a key", 2, Phone.num("gameState"));
		Phone.press('7');
		assertTrue("any key opens the main menu", Phone.waitState(3, 3000));

		assertArrayEquals("no Continue before a level is unlocked", new byte[] { 3, 6, 8, 7, 10 },
				Phone.menuItems("menuChoicesMain"));
		assertEquals(0, Phone.num("menuCursor"));
		Phone.press(Phone.DOWN);
		assertEquals(1, Phone.num("menuCursor"));
		Phone.press('8');
		assertEquals(2, Phone.num("menuCursor"));
		Phone.press('2');
		// From cursor 2, the 2 key and one up reach 0, and the second up wraps to 4, the last of
		// the five items.
		Phone.press(Phone.UP);
		Phone.press(Phone.UP);
		assertEquals("up wraps to the last item", 4, Phone.num("menuCursor"));
	}
}
