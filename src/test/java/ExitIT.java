/*
 * Checks the exit confirmation from the main menu: item 10 opens state 10 with pendingAction 34,
 * the right soft key returns to state 3, and the held left soft key ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.microemu.MIDletBridge;
import org.junit.Test;

public class ExitIT {

	/** Exit asks; No returns to the main menu, Yes ends the MIDlet. */
	@Test
	public void exitAsksThenEnds() throws Exception {
		Phone.toMainMenu();
		Phone.choose("menuChoicesMain", 10);
		assertTrue(Phone.waitState(10, 3000));
		assertEquals(34, Phone.num("pendingAction"));
		Phone.press(Phone.RIGHT_SOFT);
		assertTrue("No returns", Phone.waitState(3, 3000));

		Phone.choose("menuChoicesMain", 10);
		assertTrue(Phone.waitState(10, 3000));
		Phone.hold(Phone.LEFT_SOFT);
		long end = System.currentTimeMillis() + 5000;
		// Polls every 50 ms, for up to five seconds, until MIDletBridge no longer reports the
		// started MIDlet as current.
		while (MIDletBridge.getCurrentMIDlet() == Phone.midlet && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		assertTrue("the MIDlet ended", MIDletBridge.getCurrentMIDlet() != Phone.midlet);
	}
}
