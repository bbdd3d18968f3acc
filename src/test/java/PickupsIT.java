/*
 * Checks the level's pickups by reading actors at the indices named by the constants. Coin 1 must
 * leave x 76 as it is taken and score 1. The checkpoint near x 345 must show a message, become the
 * restart point and save the score. At x 400 the trigger reveals the hidden coin, flips the switch
 * and shows the block. After the fight, x 800 takes the health pickup and refills health to 72.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PickupsIT {

	static final int COIN = 1, HEALTH = 3, HIDDEN_COIN = 5, CHECKPOINT = 6, SWITCH = 13, BLOCK = 14;

	/** Coins fly to the hero and score; the checkpoint shows its message and becomes the restart point; the trigger reveals and flips; health refills. */
	@Test
	public void coinsCheckpointTriggerAndHealth() throws Exception {
		Phone.toMainMenu();
		Phone.newGame();
		Phone.hold(Phone.RIGHT);
		boolean flew = false;
		// The loop ends once the coin's variant leaves 0 or after twenty frames; any frame with
		// its x other than 76 counts as flying.
		for (int i = 0; i < 20 && Phone.actor(COIN, "variant") == 0; i++) {
			Phone.frames(1);
			flew |= Phone.actor(COIN, "posX") != 76;
		}
		Phone.release(Phone.RIGHT);
		assertTrue("the coin flies to the hero", flew);
		assertEquals("and scores", 1, Phone.num("displayScore"));

		Phone.walkTo(345);
		assertTrue("the checkpoint message", Phone.num("messageFrames") > 0);
		assertEquals("the restart point", CHECKPOINT, ((short[]) Phone.get("GameScreen", "checkpoint"))[0]);
		int score = Phone.num("displayScore");
		assertEquals("the score it keeps", score, Phone.num("savedScore"));

		assertEquals(2, Phone.actor(HIDDEN_COIN, "flags") & 2);
		Phone.walkTo(400);
		Phone.frames(6);
		assertEquals("the trigger reveals the coin", 0, Phone.actor(HIDDEN_COIN, "flags") & 2);
		assertEquals("which is collected", score + 1, Phone.num("displayScore"));
		assertEquals("the switch flips", 2, Phone.actor(SWITCH, "variant"));
		assertEquals("the block shows", 0, Phone.actor(BLOCK, "flags") & 2);

		Phone.walkTo(620);
		// Actor 8 is fought twice, as the respawner brings it back once.
		assertTrue(Phone.fight(8));
		assertTrue(Phone.fight(8));
		assertTrue(Phone.fight(9));
		assertTrue("hurt in the fight", Phone.hero("health") < 72);
		Phone.walkTo(800);
		Phone.frames(2);
		assertEquals("the health pickup is taken", 4, Phone.actor(HEALTH, "state"));
		assertEquals("health refills", 72, Phone.hero("health"));
	}
}
