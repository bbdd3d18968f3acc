/*
 * Starts a new game and opens the in-game menu with the left soft key, then checks its six
 * entries. Resume returns to play, and the sound toggle, Help and Back work. No in both
 * confirmations stays in the menu, and Restart puts the hero back at x 36. Finally the canvas is
 * hidden behind a Form and shown again, which must open the game menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class GameMenuIT {

	/** The left soft key opens the game menu: Resume, Restart, Main menu, Sound, Help and Exit; hiding the MIDlet opens it too. */
	@Test
	public void gameMenuItemsAndHiding() throws Exception {
		Phone.toMainMenu();
		Phone.newGame();
		Phone.walkTo(90);

		Phone.press(Phone.LEFT_SOFT);
		assertTrue(Phone.waitState(8, 3000));
		// menuItems prefers menuChoicesFiltered when GameScreen has one, so this counts what is on
		// screen.
		byte[] items = Phone.menuItems("menuChoicesPause");
		assertEquals(6, items.length);
		Phone.choose("menuChoicesPause", 12);
		assertTrue("Resume", Phone.waitState(7, 3000));
		assertEquals(1, Phone.num("subState"));

		Phone.press(Phone.LEFT_SOFT);
		assertTrue(Phone.waitState(8, 3000));
		Phone.choose("menuChoicesPause", 11);
		assertTrue("Sound on", ((Boolean) Phone.get("GameScreen", "soundEnabled")).booleanValue());
		Phone.choose("menuChoicesPause", 8);
		assertTrue("Help", Phone.waitState(17, 3000));
		Phone.press(Phone.RIGHT_SOFT);
		assertTrue(Phone.waitState(8, 3000));
		Phone.choose("menuChoicesPause", 13);
		assertTrue(Phone.waitState(10, 3000));
		assertEquals(35, Phone.num("pendingAction"));
		Phone.press(Phone.RIGHT_SOFT);
		assertTrue("No stays in the game", Phone.waitState(8, 3000));
		Phone.choose("menuChoicesPause", 10);
		assertTrue(Phone.waitState(10, 3000));
		assertEquals(34, Phone.num("pendingAction"));
		Phone.press(Phone.RIGHT_SOFT);
		assertTrue(Phone.waitState(8, 3000));

		Phone.choose("menuChoicesPause", 14);
		assertTrue(Phone.waitState(10, 3000));
		assertEquals(15, Phone.num("pendingAction"));
		Phone.press(Phone.LEFT_SOFT);
		assertTrue(Phone.waitState(7, 3000));
		// Three frames let the restarted level place the hero before its x is read.
		Phone.frames(3);
		assertEquals("Restart goes back to the level's start", 36, Phone.hero("posX"));

		Display display = Display.getDisplay(Phone.midlet);
		display.setCurrent(new Form("call"));
		// Half a second with another Displayable current gives the MIDlet time to react to being
		// hidden before the canvas comes back.
		Thread.sleep(500);
		display.setCurrent((Canvas) Phone.screen);
		assertTrue("back from hiding: the game menu", Phone.waitState(8, 3000));
	}
}
