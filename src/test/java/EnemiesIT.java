import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EnemiesIT {

	static final int CHARGER = 8, POUNCER = 9;

	/**
	 * The charger sees the hero and charges but stops at the pit; in the arena the camera is held,
	 * enemies strike and are hurt and beaten by the hero's blows, the pouncer leaps, the respawner
	 * brings the charger back once, each wait after a strike ends at the frame it scheduled, and
	 * beating them frees the camera.
	 */
	@Test
	public void enemiesChargeStrikeDieAndFreeTheCamera() throws Exception {
		Phone.toMainMenu();
		Phone.newGame();
		Phone.walkTo(546);
		boolean charged = false;
		for (int i = 0; i < 20; i++) {
			Phone.frames(1);
			charged |= Phone.actor(CHARGER, "variant") == 2;
		}
		assertTrue("sees the hero and charges", charged);
		assertTrue("toward the hero", Phone.actor(CHARGER, "posX") < 680);
		assertTrue("stops before the pit", Phone.actor(CHARGER, "posX") > 592);
		assertEquals(159, Phone.actor(CHARGER, "posY"));

		Phone.walkTo(640);
		assertEquals("the lock holds the left camera bound", 600, Phone.num("minCameraX"));
		assertTrue("enemies draw their health bars", (Phone.actor(CHARGER, "flags") & 0x200) != 0);

		boolean hurt = false, leapt = false;
		for (int i = 0; i < 200 && Phone.actor(CHARGER, "state") != 4; i++) {
			if (Phone.hero("variant") < 2) {
				Phone.hold(Phone.FIRE);
				Phone.release(Phone.FIRE);
			}
			Phone.frames(1);
			hurt |= Phone.actor(CHARGER, "variant") == 4;
			leapt |= Phone.actor(POUNCER, "variant") == 10;
		}
		assertTrue("hurt by a blow", hurt);
		assertEquals("beaten", 4, Phone.actor(CHARGER, "state"));
		assertTrue("the enemies struck", Phone.hero("health") < 72);
		assertEquals("the health bar shows it", Phone.hero("health"), Phone.num("lastDrawnHealth"));
		Phone.frames(2);
		assertEquals("the respawner brings it back", 2, Phone.actor(CHARGER, "state"));
		assertEquals(30, Phone.actor(CHARGER, "health"));
		assertEquals("still held", 600, Phone.num("minCameraX"));

		int[] last = { 0, 0 };
		int waits = 0;
		for (int i = 0; i < 60 && waits < 2; i++) {
			Phone.frames(1);
			int[] now = { Phone.actor(CHARGER, "variant"), Phone.actor(POUNCER, "variant") };
			boolean[] ended = { last[0] == 3 && now[0] == 1, last[1] == 3 && now[1] == 1 };
			if (ended[0] != ended[1]) {
				int end = Phone.num("frameCounter") + Phone.actor(ended[0] ? CHARGER : POUNCER, "cooldown");
				assertEquals("the wait after a strike ends at the frame it scheduled", ((Number) Phone.get("Walker", "lastTotal")).intValue(), end);
				waits++;
			}
			last = now;
		}
		assertEquals("strikes are followed by waits", 2, waits);

		assertTrue(Phone.fight(CHARGER));
		assertTrue(Phone.fight(POUNCER));
		assertTrue("the pouncer leapt", leapt);
		Phone.frames(2);
		assertEquals("the camera is free again", 0, Phone.num("minCameraX"));
		assertEquals(4, Phone.actor(CHARGER, "state"));
	}
}
