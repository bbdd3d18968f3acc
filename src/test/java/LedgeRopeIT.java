/*
 * Walks to x 176 in a new game and checks the hero's variants through the rope and ledge moves. Up
 * grabs the rope, up and down climb it, and its top leads onto the floor at y 95. After walking
 * off that floor, right with up grabs the block's ledge, down drops back to y 159, and up climbs
 * onto the block at y 127.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LedgeRopeIT {

	/** Up at the rope grabs it, up and down climb, its top leads to the upper floor; a jump grabs the ledge, down drops, up climbs onto it. */
	@Test
	public void ropeAndLedge() throws Exception {
		Phone.toMainMenu();
		Phone.newGame();
		Phone.walkTo(176);
		Phone.frames(2);
		Phone.press(Phone.UP);
		assertTrue("grabs the rope", Phone.waitVariant(9, 5));
		Phone.hold(Phone.UP);
		Phone.frames(4);
		Phone.release(Phone.UP);
		int high = Phone.hero("posY");
		assertTrue("climbs up", high < 150);
		Phone.hold(Phone.DOWN);
		Phone.frames(2);
		Phone.release(Phone.DOWN);
		assertTrue("climbs down", Phone.hero("posY") > high);
		Phone.hold(Phone.UP);
		// Up stays held through the whole wait of up to twenty frames, so climbing continues until
		// variant 11 shows.
		boolean over = Phone.waitVariant(11, 20);
		Phone.release(Phone.UP);
		assertTrue("over the top", over);
		assertTrue(Phone.waitVariant(0, 10));
		assertEquals("on the upper floor", 95, Phone.hero("posY"));

		Phone.hold(Phone.RIGHT);
		// Right is held until the hero's y leaves 95, that is until it steps off the upper floor,
		// or until forty frames pass.
		for (int i = 0; i < 40 && Phone.hero("posY") == 95; i++) {
			Phone.frames(1);
		}
		Phone.release(Phone.RIGHT);
		assertTrue("lands below", Phone.waitVariant(0, 20));
		Phone.hold(Phone.RIGHT);
		Phone.frames(10);
		Phone.release(Phone.RIGHT);
		assertEquals("stopped at the block", 159, Phone.hero("posY"));
		// Right is held only across the up tap, so the jump carries toward the block far enough to
		// reach its ledge.
		Phone.hold(Phone.RIGHT);
		Phone.press(Phone.UP);
		Phone.release(Phone.RIGHT);
		assertTrue("grabs the ledge", Phone.waitVariant(5, 15));
		Phone.frames(2);
		Phone.press(Phone.DOWN);
		assertTrue("drops", Phone.waitVariant(0, 15));
		assertEquals(159, Phone.hero("posY"));

		Phone.hold(Phone.RIGHT);
		Phone.press(Phone.UP);
		Phone.release(Phone.RIGHT);
		assertTrue(Phone.waitVariant(5, 15));
		Phone.frames(2);
		Phone.press(Phone.UP);
		assertTrue("climbs up", Phone.waitVariant(7, 5));
		Phone.frames(10);
		assertEquals("on the block", 127, Phone.hero("posY"));
	}
}
