/*
 * Checks the hero's moves in a new game by reading Actor fields frame by frame. A jump must rise
 * over ten pixels and land at the same y. Walking must move cameraX and update the HUD's score and
 * health. The 4 key and right must flip the facing bit, and fire then 5 must chain variants 14, 15
 * and 16. A jump set near the map's top must stop at y 22.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MovesIT {

	/** The hero walks, turns, jumps and lands, attacks and chains the combo; the camera follows; the HUD shows health and score; a jump stops at the map's top. */
	@Test
	public void walkTurnJumpAttackAndCombo() throws Exception {
		Phone.toMainMenu();
		Phone.newGame();
		int ground = Phone.hero("posY");
		Phone.hold(Phone.UP);
		Phone.frames(1);
		Phone.release(Phone.UP);
		assertEquals("jumps", 2, Phone.hero("variant"));
		int top = ground;
		for (int i = 0; i < 20 && Phone.hero("variant") != 0; i++) {
			Phone.frames(1);
			top = Math.min(top, Phone.hero("posY"));
		}
		assertTrue("rises", top < ground - 10);
		assertEquals("lands", ground, Phone.hero("posY"));

		Phone.walkTo(150);
		assertTrue("the camera follows", Phone.num("cameraX") > 40);
		assertTrue("coins collected on the way", Phone.num("displayScore") >= 1);
		assertEquals("the HUD shows the score", Phone.num("displayScore"), Phone.num("lastShownScore"));
		assertEquals("the HUD shows the health", Phone.hero("health"), Phone.num("lastDrawnHealth"));

		Phone.frames(3);
		// The character '4' equals MIDP's KEY_NUM4 code, so the keypad digit turns the hero as the
		// left key does.
		Phone.press('4');
		assertEquals("turned left", 1, Phone.hero("flags") & 1);
		Phone.press(Phone.RIGHT);
		assertEquals("turned right", 0, Phone.hero("flags") & 1);

		boolean[] seen = new boolean[17];
		Phone.hold(Phone.FIRE);
		Phone.release(Phone.FIRE);
		for (int i = 0; i < 20; i++) {
			Phone.frames(1);
			int variant = Phone.hero("variant");
			seen[variant] = true;
			// seen is indexed by variant and sized for variants up to 16; tapping 5 during blows
			// 14 and 15 is what leads on to the next blow.
			if (variant == 14 || variant == 15) {
				Phone.hold('5');
				Phone.release('5');
			}
		}
		assertTrue("attacks", seen[14]);
		assertTrue("second blow", seen[15]);
		assertTrue("third blow", seen[16]);
		assertEquals("back to idle", 0, Phone.hero("variant"));

		Phone.hold(Phone.LEFT);
		Phone.hold(Phone.UP);
		Phone.frames(1);
		Phone.release(Phone.UP);
		Phone.release(Phone.LEFT);
		// The hero is moved by reflection to 12,24 right after the jump starts, so the rising jump
		// meets the map's top within one frame.
		Phone.call(Phone.hero(), "setPosition", 12, 24);
		Phone.frames(1);
		assertEquals("a jump under the wall's top stops with the head at the map's top", 22, Phone.hero("posY"));
	}
}
