import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the built MIDlet jar in MicroEmulator without a display, as a phone would, and reads the
 * game's state. The MIDlet's classes live in the emulator's own class loader, so they are reached
 * by name.
 */
final class Phone {

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	static MIDlet midlet;

	static Object screen;

	private Phone() {
	}

	/** Opens the jar, with the emulator's options before it, and waits until the new GameScreen paints. */
	static void start(String... options) throws Exception {
		String[] args = new String[options.length + 1];
		System.arraycopy(options, 0, args, 0, options.length);
		args[options.length] = System.getProperty("midlet.jar");
		MIDlet old = midlet;
		screen = null;
		Headless.main(args);
		long end = System.currentTimeMillis() + 20000;
		while ((screen == null || get("GameScreen", "g") == null) && System.currentTimeMillis() < end) {
			Thread.sleep(50);
			midlet = MIDletBridge.getCurrentMIDlet();
			if (midlet != null && midlet != old && midlet.getClass().getName().equals("GloftBEOW")) {
				screen = get("GloftBEOW", "gameScreen");
			}
		}
	}

	static Class<?> type(String name) throws Exception {
		return midlet.getClass().getClassLoader().loadClass(name);
	}

	static Object get(String className, String field) throws Exception {
		return type(className).getField(field).get(null);
	}

	static Object get(Object target, String field) throws Exception {
		return target.getClass().getField(field).get(target);
	}

	static void set(String className, String field, Object value) throws Exception {
		type(className).getField(field).set(null, value);
	}

	static int num(String field) throws Exception {
		return ((Number) get("GameScreen", field)).intValue();
	}

	static String text(int index) throws Exception {
		return ((String[]) get("GameScreen", "strings"))[index];
	}

	static Object call(Object target, String method, Object... args) throws Exception {
		Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
		for (Method m : c.getMethods()) {
			if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
				return m.invoke(target instanceof Class ? null : target, args);
			}
		}
		throw new NoSuchMethodException(method);
	}

	/**
	 * Waits for the given number of paints (each paint takes a new DirectGraphics first), then for
	 * the last one to finish its update, well before the next one starts.
	 */
	static void frames(int count) throws Exception {
		long end = System.currentTimeMillis() + 2000L * count + 2000;
		Object last = get("GameScreen", "directGraphics");
		while (count > 0 && System.currentTimeMillis() < end) {
			Thread.sleep(2);
			Object now = get("GameScreen", "directGraphics");
			if (now != last) {
				last = now;
				count--;
			}
		}
		Thread.sleep(30);
	}

	static void hold(int key) throws Exception {
		call(screen, "keyPressed", key);
	}

	static void release(int key) throws Exception {
		call(screen, "keyReleased", key);
	}

	/** Taps a key: down for two frames, then up for one. */
	static void press(int key) throws Exception {
		hold(key);
		frames(2);
		release(key);
		frames(1);
	}

	/** Waits until the static int field of GameScreen has the value; false on time-out. */
	static boolean waitFor(String field, int value, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (num(field) != value) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(20);
		}
		return true;
	}

	static boolean waitState(int state, long millis) throws Exception {
		return waitFor("gameState", state, millis);
	}

	/** Starts the game, answers the sound question and opens the main menu. */
	static void toMainMenu(String... options) throws Exception {
		start(options);
		if (!waitState(12, 40000)) {
			throw new AssertionError("no sound question, state " + num("gameState"));
		}
		for (int i = 0; i < 6 && num("gameState") != 3; i++) {
			press(FIRE);
		}
		if (num("gameState") != 3) {
			throw new AssertionError("no main menu, state " + num("gameState"));
		}
	}

	/** The menu items on screen, as string indices. */
	static byte[] menuItems(String full) throws Exception {
		byte[] filtered = (byte[]) get("GameScreen", "menuChoicesFiltered");
		return filtered != null ? filtered : (byte[]) get("GameScreen", full);
	}

	/** Moves the cursor down to the item and chooses it with fire. */
	static void choose(String list, int item) throws Exception {
		for (int i = 0; i < 10 && menuItems(list)[num("menuCursor")] != item; i++) {
			press(DOWN);
		}
		press(FIRE);
	}

	static Object hero() throws Exception {
		return get("Actor", "hero");
	}

	static int hero(String field) throws Exception {
		return ((Number) get(hero(), field)).intValue();
	}

	static int actor(int index, String field) throws Exception {
		return ((Number) get(((Object[]) get("Actor", "actors"))[index], field)).intValue();
	}

	/** From the main menu: New game, then waits for play. */
	static void newGame() throws Exception {
		choose("menuChoicesMain", 3);
		if (num("gameState") == 10) {
			press(LEFT_SOFT);
		}
		if (!waitState(7, 20000)) {
			throw new AssertionError("no play, state " + num("gameState"));
		}
		frames(2);
	}

	/**
	 * Walks until the hero's x reaches x, as a player would: jumps when stuck on the ground at a step
	 * or at the edge of a gap, and climbs a ledge it has grabbed. Fails when x is not reached in time.
	 */
	static void walkTo(int x) throws Exception {
		int key = x > hero("posX") ? RIGHT : LEFT;
		hold(key);
		int last = hero("posX");
		int stuck = 0;
		for (int i = 0; i < 300; i++) {
			frames(1);
			int now = hero("posX");
			if (key == RIGHT ? now >= x : now <= x) {
				release(key);
				return;
			}
			Object ahead = call(type("GameScreen"), "tileAt", now + (key == RIGHT ? 12 : -12), hero("posY") + 1);
			boolean gap = ((Number) ahead).intValue() == -1;
			stuck = now == last && hero("variant") < 2 ? stuck + 1 : 0;
			last = now;
			if (hero("variant") == 5 || (gap || stuck > 2) && hero("variant") < 2) {
				press(UP);
				stuck = 0;
			}
		}
		release(key);
		throw new AssertionError("walking to " + x + ": at " + hero("posX") + "," + hero("posY") + " variant "
				+ hero("variant") + ", health " + hero("health") + ", state " + num("gameState") + "/" + num("subState"));
	}

	/** Waits up to the given number of frames for the hero's variant; false if it never came. */
	static boolean waitVariant(int variant, int frames) throws Exception {
		for (int i = 0; i < frames && hero("variant") != variant; i++) {
			frames(1);
		}
		return hero("variant") == variant;
	}

	/** Attacks with fire whenever the hero can, until the actor is beaten (state 4); false on time-out. */
	static boolean fight(int index) throws Exception {
		for (int i = 0; i < 200 && actor(index, "state") != 4; i++) {
			if (hero("variant") < 2) {
				hold(FIRE);
				release(FIRE);
			}
			frames(1);
		}
		return actor(index, "state") == 4;
	}
}
