/*
 * Starts the jar without the menu helpers and follows gameState through the start-up screens: 1,
 * 11, 26, 4 and then the sound question, 12. By then loading must be at 100 percent and the font
 * and HUD sprite set. Down then fire at the question must reach the title, state 2, with sound
 * enabled.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartIT {

	/** The jar opens headless, GameScreen paints and runs the start-up screens up to the sound question. */
	@Test
	public void startShowsLogosLoadingAndSoundQuestion() throws Exception {
		Phone.start();
		assertNotNull("MIDlet did not start", Phone.screen);
		assertNotNull("GameScreen paints", Phone.get("GameScreen", "g"));

		assertTrue("logo screens", Phone.waitState(1, 5000));
		assertTrue("intro texts", Phone.waitState(11, 15000));
		assertNotNull("font", Phone.get("GameScreen", "font"));
		assertTrue("publisher screen", Phone.waitState(26, 8000));
		assertTrue("loading", Phone.waitState(4, 8000));
		assertTrue("sound question", Phone.waitState(12, 15000));
		assertEquals(100, Phone.num("progressPercent"));
		assertNotNull("HUD sprite", Phone.get("GameScreen", "hudSprite"));

		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertTrue("title screen", Phone.waitState(2, 3000));
		assertTrue(((Boolean) Phone.get("GameScreen", "soundEnabled")).booleanValue());
	}
}
