import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DeathIT {

	/** The deep fall, the enemies and the death zone each end in the try-again question; Yes restarts at the checkpoint with its score, No returns to the main menu. */
	@Test
	public void deathsAskToTryAgain() throws Exception {
		Phone.toMainMenu();
		Phone.newGame();
		Phone.walkTo(540);
		int saved = Phone.num("savedScore");
		assertTrue("a coin after the checkpoint", Phone.num("displayScore") > saved);
		Phone.hold(Phone.RIGHT);
		Phone.frames(4);
		Phone.release(Phone.RIGHT);
		assertTrue("the deep fall kills", Phone.waitState(9, 15000));
		Phone.press(Phone.LEFT_SOFT);
		assertTrue(Phone.waitFor("subState", 1, 3000));
		assertEquals("restarts at the checkpoint", 340, Phone.hero("posX"));
		assertEquals(127, Phone.hero("posY"));
		assertEquals("with the score it saved", saved, Phone.num("displayScore"));
		assertEquals(72, Phone.hero("health"));

		Phone.walkTo(600);
		assertTrue("the enemies kill", Phone.waitState(9, 60000));
		Phone.press(Phone.LEFT_SOFT);
		assertTrue(Phone.waitFor("subState", 1, 3000));
		assertEquals(340, Phone.hero("posX"));

		Phone.walkTo(440);
		Phone.hold(Phone.RIGHT);
		Phone.frames(3);
		Phone.release(Phone.RIGHT);
		assertTrue("the death zone kills", Phone.waitState(9, 15000));
		Phone.press(Phone.RIGHT_SOFT);
		assertTrue("No returns to the main menu", Phone.waitState(3, 15000));
	}
}
