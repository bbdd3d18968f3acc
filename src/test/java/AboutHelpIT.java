/*
 * Drives the main menu's About and Help screens through the Phone helpers and checks three things.
 * The about text must carry the version. dialogTimer must advance by itself, and more than twice
 * as fast while down is held. The right soft key must return to the main menu, state 3, with
 * dialogTimer reset to 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AboutHelpIT {

	/** About shows the jar's version and scrolls, faster with down; Help scrolls; Back returns from both. */
	@Test
	public void aboutAndHelpScrollAndReturn() throws Exception {
		Phone.toMainMenu();
		String about = Phone.text(32);
		assertTrue(about, about.indexOf("Version 1.0.0|") >= 0);
		assertFalse(about, about.indexOf("XXXX") >= 0 || about.indexOf("AAAA") >= 0);

		Phone.choose("menuChoicesMain", 7);
		assertTrue(Phone.waitState(18, 3000));
		int start = Phone.num("dialogTimer");
		Phone.frames(5);
		int slow = Phone.num("dialogTimer") - start;
		assertTrue("scrolls by itself", slow > 0);
		Phone.hold(Phone.DOWN);
		// Eight frames let the held key take effect before the fast rate is measured over the same
		// five frames as the slow one.
		Phone.frames(8);
		start = Phone.num("dialogTimer");
		Phone.frames(5);
		assertTrue("faster with down", Phone.num("dialogTimer") - start > slow * 2);
		Phone.release(Phone.DOWN);
		Phone.press(Phone.RIGHT_SOFT);
		assertTrue(Phone.waitState(3, 3000));

		Phone.choose("menuChoicesMain", 8);
		assertTrue(Phone.waitState(17, 3000));
		Phone.frames(5);
		assertTrue(Phone.num("dialogTimer") > 0);
		Phone.press(Phone.RIGHT_SOFT);
		assertTrue(Phone.waitState(3, 3000));
		assertEquals(0, Phone.num("dialogTimer"));
	}
}
