/*
 * Actors of one level: per-actor rows and per-type tables are read from the GameScreen stream and
 * turned into Actor objects. On each update pass the code picks which actors are active, runs each
 * one's type-specific behavior, and moves it against the 8-pixel tile map. loadTypeData must run
 * before loadActors, because loadActors reads typeDepth. typeBoxes and GameScreen.resources must
 * be ready before reloadLevel, which first restores every actor from its row and then calls
 * initState. updateActors rebuilds activeActors and targetActors, and thinkActive then runs them
 * with the hero last. Every position is held both as pixels (posX/posY) and as 8-bit fixed point
 * (fixedX/fixedY), and boxes are short[4] arrays of left, top, right, bottom.
 */
import javax.microedition.lcdui.Graphics;

public class Actor {

	// ======================================================================
	// Level actor registry
	// ======================================================================

	public static int actorCount;
	/**
	 * Always five more than actorCount; reloadLevel fills the extra slots with plain, deactivated
	 * spare actors.
	 */
	public static int slotCount;

	/**
	 * Indexed by each actor's index field; params entries that refer to other actors are indexes
	 * into this array.
	 */
	public static Actor[] actors;
	/**
	 * One raw row per loaded actor, filled by readParams: 0 flags, 1 variant, 2 and 3 position,
	 * and 4 to 7 box offsets when flag 0x20 is clear. reloadLevel sets it to null once the rows
	 * are consumed.
	 */
	public static short[][] actorParams;

	/**
	 * Rebuilt from empty by each updateActors call; only the first activeCount entries are
	 * current.
	 */
	public static Actor[] activeActors;
	public static int activeCount;

	/**
	 * Those active actors whose type has bit 1 set in typeFlags, filled alongside activeActors by
	 * addActive.
	 */
	public static Actor[] targetActors;
	public static int targetCount;

	// ======================================================================
	// Type metadata
	// ======================================================================

	public static byte[] typeFlags;
	/**
	 * Per-type index into GameScreen.resources; initState treats -1 as a type with no frames.
	 */
	public static byte[] typeFrameSet;
	/**
	 * Per-type draw depth, copied into each actor's depth; sortByDepth puts larger values first.
	 */
	public static byte[] typeDepth;
	/**
	 * Per-type default box offsets, used when an actor's flag 0x20 is set or when setType finds no
	 * boxOffsets yet.
	 */
	public static short[][] typeBoxes;
	public static int typeCount;

	// ======================================================================
	// Singletons
	// ======================================================================

	public static Player hero;
	/**
	 * While this actor is grounded, moveAndCollide skips the horizontal push-back for it.
	 */
	public static Actor focusActor;

	// ======================================================================
	// Per-instance state
	// ======================================================================

	public int index;
	/**
	 * Selects the behavior branch in runBehavior, initState, activateTrigger, stop and
	 * onTriggered, and indexes every type table.
	 */
	public int type;
	/**
	 * Bits seen in this class: 1 mirrored facing, 2 hidden from isOnScreen, 8 drawn by render,
	 * 0x10 animation reached its end, 0x20 use the type box, 0x40 stay in the pass off screen,
	 * 0x80 keep motion across one variant change, 0x100 camera lock with no prerequisites, 0x200
	 * draw overlay, 0x1000 finished, 0x2000 skip one collision pass, 0x4000 no terrain collision,
	 * 0x8000 and 0x10000 valid body and attack boxes.
	 */
	public int flags;
	/**
	 * Type 3 uses -1 to mean the camera bound still has to be set and 1 once it is set; initState
	 * resets it to 0.
	 */
	public int moveState;
	/**
	 * Animation index within the frame set; doors, items, switches and triggers also branch on it.
	 */
	public int variant;
	public int previousVariant;
	public int posX;
	/**
	 * posX shifted left by 8, so 256 units make one pixel; posX 10 is fixedX 2560.
	 */
	public int fixedX;
	public int posY;
	public int fixedY;
	public int depth;
	/**
	 * World rectangle built from posX/posY and boxOffsets; it is rebuilt right before each use
	 * because the position may have changed.
	 */
	public short[] hitBox = new short[4];
	/**
	 * Offsets relative to the position; when mirrored, left is posX - offsets[2] and right is posX
	 * - offsets[0].
	 */
	public short[] boxOffsets;
	/**
	 * Per-actor values whose meaning depends on type, often indexes into actors where -1 means
	 * none.
	 */
	public short[] params;
	/**
	 * 1 and 3 are waiting states that activateTrigger may raise to 2, 2 is active, and 4 is
	 * finished; updateActors only stops a state-4 actor.
	 */
	public int state;
	/**
	 * Fixed-point units per tick; moveAndCollide caps the two components at 2304 and 2432, which
	 * is 9 and 9.5 pixels.
	 */
	public int velX;
	public int velY;
	public int accelX;
	public int accelY;
	public int health;
	public int attackDamage;
	/**
	 * World rectangle of the current animation frame, written by updateBounds and read by the tile
	 * and overlap tests.
	 */
	public short[] bounds = new short[4];
	/**
	 * Allocated only for the hero, type-11 actors and spare slots; updateAttackBox does nothing
	 * while it is null.
	 */
	public short[] attackBox;

	/**
	 * Layout after sampleTiles: 0 below centre, 1 to 3 front top/middle/bottom, 4 to 6 back
	 * top/middle/bottom, 7 above, 8 centre. The array is shared, so it only holds the values of
	 * the actor sampled last.
	 */
	public static byte[] tileNeighbors = new byte[9];

	// ======================================================================
	// Animation state
	// ======================================================================

	public Object[] frameSet;
	public int linkIndex;
	/**
	 * Type-10 countdown. initState sets -1, which updateDelay never arms; activateTrigger sets 0,
	 * which lets it arm.
	 */
	public int pauseTimer;

	// ======================================================================
	// Saved state buffer
	// ======================================================================

	public short[] savedState = new short[10];

	/**
	 * Shared temporary box for stepWithOffsets, so it is overwritten on every call.
	 */
	public static short[] scratchBox = new short[4];

	// ======================================================================
	// Terrain collision flags
	// ======================================================================

	public boolean frontClear;
	public boolean grounded;
	public boolean headClear;
	/**
	 * These sensors are computed only in the hero's updateCollision and hold the hero's last
	 * result.
	 */
	public static boolean ledgeAhead;
	public static boolean ledgeCovered;
	public static boolean lowLedgeAhead;
	public static boolean ropeAbove;
	public static boolean ropeTopAbove;
	public static boolean faceAhead;
	public static boolean offRope;
	public static boolean ropeAtCenter;
	/**
	 * When true, moveAndCollide does not snap a falling actor onto ground below it.
	 */
	public static boolean canClimb;
	public static boolean pendingFlag;
	public static boolean lockFlag;
	public static int drainDamage;
	/**
	 * Pixel y at which the hero would hang on the detected ledge; set together with ledgeAhead or
	 * lowLedgeAhead.
	 */
	public static int ledgeHangY;
	/**
	 * Centre row (4 pixels into its tile) of the tile containing the hero's top edge, set when the
	 * ledge is covered.
	 */
	public static int ledgeRowY;

	// ======================================================================
	// Behavior-specific state
	// ======================================================================

	public int pendingDamage;

	// Type 4 (respawner)
	public Actor anchor;
	/**
	 * Respawns left; updateRespawner counts it down.
	 */
	public int anchorCount;
	public int anchorX;
	public int anchorY;

	// Current animation frame and tick
	public int frameIndex;
	/**
	 * Ticks spent on the current frame. A negative value makes render use the non-ticking draw
	 * paths and makes advanceFrame do nothing.
	 */
	public int frameTick;

	// Type 1 (carried item): index of the carrying actor
	public int carrierIndex;

	// ======================================================================
	// Level loading and the update pass
	// ======================================================================

	public static void loadActors() throws Exception {
		// Stream layout: actor count, one skipped short, then for each actor a type short and its
		// readParams data, then one more skipped short.
		actorCount = GameScreen.readShortValue();
		slotCount = actorCount + 5;

		GameScreen.readShortValue();
		actorParams = new short[slotCount][];
		actors = new Actor[slotCount];
		// At most 50 actors can be active and 10 of them targets per update. addActive does no
		// bounds check, so more throws.
		activeActors = new Actor[50];
		targetActors = new Actor[10];

		// Type 0 creates the single Player and stores it in hero, and type 11 creates a Walker;
		// both get an attack box, while all other types get a plain Actor.
		for (int i = 0; i < actorCount; i++) {
			short actorType = GameScreen.readShortValue();
			Actor a;
			if (actorType == 0) {
				hero = new Player();
				hero.attackBox = new short[4];
				a = hero;
			} else if (actorType == 11) {
				a = new Walker();
				a.attackBox = new short[4];
			} else {
				a = new Actor();
			}
			actors[i] = a;
			a.index = i;
			a.type = actorType;
			a.readParams();
			a.depth = typeDepth[a.type];
		}
		GameScreen.readShortValue();
	}

	public static void unloadLevel() {
		// Clears every reference the registry holds so the level's objects become unreachable
		// before collectGarbage runs.
		typeBoxes = null;

		for (int i = 0; i < slotCount; i++) {
			if (actors != null) actors[i] = null;
		}
		actors = null;

		if (activeActors != null) {
			for (int i = 0; i < activeActors.length; i++) activeActors[i] = null;
		}
		if (targetActors != null) {
			for (int i = 0; i < targetActors.length; i++) targetActors[i] = null;
		}
		activeActors = null;
		targetActors = null;
		hero = null;
		focusActor = null;

		slotCount = 0;
		actorCount = 0;
		activeCount = 0;
		targetCount = 0;
		Player.nearbyTarget = null;
		Player.heldBy = null;
		Player.bounceSource = null;
		Player.attackerA = null;
		Player.attackerB = null;
		GameScreen.collectGarbage();
	}

	/**
	 * Walks the slots from highest to lowest, so activeActors ends up in descending index order.
	 * Every slot must hold an actor, so this can only run after reloadLevel.
	 */
	public static void updateActors(int camY) {
		activeCount = 0;
		targetCount = 0;
		for (int i = slotCount - 1; i >= 0; i--) {
			Actor a = actors[i];
			// Finished actors are never activated but still get stop(), which releases types 1 and
			// 3.
			if (a.state == 4) {
				a.stop();
				continue;
			}
			// Bits 0x40 and 0x04 keep an actor in the pass even off screen; any other actor must
			// overlap the view. Actors that don't qualify are stopped rather than skipped.
			if ((a.flags & 0x44) != 0 || a.isOnScreen()) {
				if (a.activateTrigger()) {
					addActive(a);
				}
			} else {
				a.stop();
			}
		}
	}

	/**
	 * A byte count followed by three byte arrays of that length, in the order frame set, depth,
	 * flags.
	 */
	public static void loadTypeData() throws Exception {
		typeCount = GameScreen.readByteValue();
		typeFrameSet = new byte[typeCount];
		typeDepth = new byte[typeCount];
		typeFlags = new byte[typeCount];

		GameScreen.readFully(typeFrameSet);
		GameScreen.readFully(typeDepth);
		GameScreen.readFully(typeFlags);
	}

	/**
	 * The hero thinks after all other active actors and runs even when updateActors did not add
	 * it.
	 */
	public static void thinkActive(boolean isSpecialState, boolean firstFrame) {
		for (int i = 0; i < activeCount; i++) {
			Actor a = activeActors[i];
			if (a != hero) {
				a.think();
			}
		}
		hero.think();
	}

	public final void think() {
		runBehavior();
	}

	/**
	 * Quicksort over arr[lo..hi], both ends inclusive, in descending depth. Elements equal in
	 * depth are not swapped, though the indexes still move past them. Trace for depths [1,3,2]:
	 * the pivot is 3, the first swap gives [3,1,2], and the recursion on [1,2] gives [3,2,1].
	 */
	public static void sortByDepth(Actor[] arr, int lo, int hi) {
		int i = lo;
		int j = hi;
		int pivot = arr[(lo + hi) >> 1].depth;
		while (true) {
			while (arr[i].depth > pivot && i < hi) i++;
			while (arr[j].depth < pivot && j > lo) j--;
			// Once i and j have crossed, the left part lo..j and the right part i..hi are sorted
			// recursively.
			if (i <= j) {
				if (arr[i].depth != arr[j].depth) {
					Actor tmp = arr[i]; arr[i] = arr[j]; arr[j] = tmp;
				}
				i++;
				j--;
			}
			if (i > j) break;
		}
		if (lo < j) sortByDepth(arr, lo, j);
		if (hi > i) sortByDepth(arr, i, hi);
	}

	/**
	 * The three passes must stay separate: every actor's position has to be loaded before any
	 * initState, because type 4's attachAnchor copies another actor's position.
	 */
	public static void reloadLevel() {
		for (int i = 0; i < actorCount; i++) {
			Actor a = actors[i];
			a.loadFromData();
		}
		actorParams = null;
		GameScreen.collectGarbage();

		// Spares are type 0 with that type's default box. initState(false) runs after deactivate,
		// so each spare ends with state 1.
		for (int i = actorCount; i < slotCount; i++) {
			Actor a = new Actor();
			actors[i] = a;
			a.index = i;
			a.setType(0);
			a.deactivate();
			a.initState(false);
			a.attackBox = new short[4];
		}

		for (int i = 0; i < actorCount; i++) {
			Actor a = actors[i];
			a.initState(false);
		}
	}

	// ======================================================================
	// Actor registry accessors
	// ======================================================================

	public static void addActive(Actor a) {
		// Appends with no bounds check and also records the actor as a target when bit 1 of its
		// type's flags is set.
		activeActors[activeCount++] = a;
		boolean isTarget = (typeFlags[a.type] & 1) != 0;
		if (isTarget) {
			targetActors[targetCount++] = a;
		}
	}

	/**
	 * Only the spare slots from actorCount up are finished; loaded actors are left untouched.
	 */
	public static void deactivateExtra() {
		for (int i = actorCount; i < slotCount; i++) {
			actors[i].deactivate();
		}
	}

	// ======================================================================
	// Internal actor methods
	// ======================================================================

	public final void readParams() throws Exception {
		// Both counts are signed bytes, so only 0 to 127 work; a negative count makes the array
		// creation throw. rowLength shorts go to actorParams and then paramCount shorts go to
		// params.
		byte rowLength = GameScreen.readByteValue();
		byte paramCount = GameScreen.readByteValue();

		actorParams[index] = new short[rowLength];
		for (int i = 0; i < rowLength; i++) {
			actorParams[index][i] = GameScreen.readShortValue();
		}

		params = new short[paramCount];
		for (int i = 0; i < paramCount; i++) {
			params[i] = GameScreen.readShortValue();
		}
	}

	/**
	 * Resets flags to bit 8 alone, clearing every other bit. Existing boxOffsets are kept, and
	 * only a missing one falls back to the type default.
	 */
	public final void setType(int actorType) {
		flags = 0;
		flags |= 8;
		type = actorType;
		frameSet = GameScreen.resources[typeFrameSet[type]];
		depth = typeDepth[type];
		pauseTimer = 0;
		health = 1;

		if (boxOffsets == null) {
			boxOffsets = typeBoxes[type];
		}

		hitBox[1] = (short) (posY + boxOffsets[1]);
		hitBox[3] = (short) (posY + boxOffsets[3]);

		if ((flags & 1) == 0) {
			hitBox[0] = (short) (posX + boxOffsets[0]);
			hitBox[2] = (short) (posX + boxOffsets[2]);
		} else {
			hitBox[0] = (short) (posX - boxOffsets[2]);
			hitBox[2] = (short) (posX - boxOffsets[0]);
		}
	}

	/**
	 * Refreshes hitBox as a side effect, which activateTrigger for type 3 relies on. Trace with
	 * offsets {-4,-16,10,0} and posX 100: unmirrored x is 96..110, mirrored x is 90..104.
	 */
	public final boolean isOnScreen() {
		hitBox[1] = (short) (posY + boxOffsets[1]);
		hitBox[3] = (short) (posY + boxOffsets[3]);

		if ((flags & 1) == 0) {
			hitBox[0] = (short) (posX + boxOffsets[0]);
			hitBox[2] = (short) (posX + boxOffsets[2]);
		} else {
			hitBox[0] = (short) (posX - boxOffsets[2]);
			hitBox[2] = (short) (posX - boxOffsets[0]);
		}

		if ((flags & 2) != 0) return false;
		return rectsOverlap(GameScreen.viewRect, hitBox);
	}

	/**
	 * Returns whether the actor joins the active list this pass. State 2 always stays, 1 and 3 go
	 * through the type checks below, and success moves the actor to state 2.
	 */
	public final boolean activateTrigger() {
		boolean result = true;

		if (state == 4) {
			return false;
		}
		if (state == 2) {
			return true;
		}
		if (state != 1 && state != 3) {
			return false;
		}

		// Setting 0x40 keeps these types in later passes even when they leave the view.
		if (type == 4 || type == 5) {
			flags |= 0x40;
		} else if (type == 1) {
			// With params[4] equal to 1 the item activates only while the hero overlaps its box;
			// in both branches params[3] names the carrying actor.
			if (params[4] == 1) {
				hitBox[1] = (short) (posY + boxOffsets[1]);
				hitBox[3] = (short) (posY + boxOffsets[3]);

				if ((flags & 1) == 0) {
					hitBox[0] = (short) (posX + boxOffsets[0]);
					hitBox[2] = (short) (posX + boxOffsets[2]);
				} else {
					hitBox[0] = (short) (posX - boxOffsets[2]);
					hitBox[2] = (short) (posX - boxOffsets[0]);
				}

				if (!hero.overlaps(hitBox, true)) {
					result = false;
				} else {
					carrierIndex = params[3];
				}
			} else {
				carrierIndex = params[3];
			}
		} else if (type == 3) {
			// Marks the camera bound as unset so that updateCameraLock sets it on its next run.
			moveState = -1;
			if (!hero.overlaps(hitBox, true)) {
				result = false;
			}
		} else if (type == 6) {
			result = tryEnter();
		} else if (type == 10) {
			pauseTimer = 0;
		} else if (type == 11 && variant == 5) {
			if (hero.fallbackTarget == this) {
				hero.fallbackTarget = null;
			}
			state = 4;
			flags |= 0x1000;
			flags &= 0xFFFFFFBF;
			result = false;
		}

		if (result) {
			state = 2;
		}
		return result;
	}

	/**
	 * Only types 1 and 3 react. A type-1 actor falls back to waiting without a carrier, and an
	 * active type 3 releases the camera bound.
	 */
	public final void stop() {
		if (type == 1) {
			state = 3;
			carrierIndex = -1;
			return;
		}
		if (type == 3) {
			if (state == 2) {
				if ((flags & 0x100) != 0) {
					flags |= 0x1000;
				}
				GameScreen.setCameraBound(-1, -1, variant);
				state = 3;
				if (moveState != -1) {
					moveState = -1;
				}
			}
		}
	}

	/**
	 * Types without a branch here do nothing; the method is not final, so subclasses can replace
	 * the dispatch.
	 */
	public void runBehavior() {
		if (type == 2) {
			advanceFrame(true);
		} else if (type == 1) {
			updateCarried();
		} else if (type == 3) {
			updateCameraLock();
		} else if (type == 4) {
			updateRespawner();
		} else if (type == 5) {
			checkGroupActivate();
		} else if (type == 6) {
			updateDoor();
		} else if (type == 7) {
			updateItem();
		} else if (type == 10) {
			updateDelay();
		}
	}

	/**
	 * Screen y is offset by 24 and the clip starts at y 24, so actors never draw into the top
	 * 24-pixel band.
	 */
	public void render(Graphics g, int camX, int camY) {
		if ((flags & 8) == 0) return;
		if (GameScreen.hasShownHint && type == 1) return;

		int px = posX - camX;
		int py = posY + 24 - camY;

		if (frameSet != null) {
			// A ticking frame draws one explicit frame of the variant; otherwise a non-negative
			// variant plays through drawAnimation, and failing that a bare frameIndex is drawn.
			g.setClip(0, 24, GameScreen.SCREEN_W, GameScreen.SCREEN_H);
			boolean flip = (flags & 1) != 0;
			if (frameTick >= 0) {
				GameScreen.drawXY(frameSet, g, variant, frameIndex, px, py, flip ? 1 : 0, 0, 0);
			} else if (variant >= 0) {
				GameScreen.drawAnimation(frameSet, variant, px, py, flip ? 1 : 0);
			} else if (frameIndex >= 0) {
				GameScreen.drawFrame(frameSet, g, frameIndex, px, py, flip ? 1 : 0, 0, 0);
			}
		}

		if ((flags & 0x200) != 0) {
			renderOverlay(g, camX, camY - 24);
		}
	}

	/**
	 * With preserveState true, state, velocities and health survive; restoreState uses this.
	 * Timers, damage, several flag bits and moveState are reset in every case.
	 */
	public void initState(boolean preserveState) {
		depth = typeDepth[type];

		// For types with a frame set, setVariant(variant) keeps the variant but restarts its
		// animation from frame 0; the hero's frames are also cached.
		if (typeFrameSet[type] != -1) {
			frameSet = GameScreen.resources[typeFrameSet[type]];
			if (type == 0) {
				GameScreen.cacheFrames(frameSet);
			}
			setVariant(variant);
		}

		if (!preserveState) {
			state = 1;
			velX = 0;
			velY = 0;
			accelX = 0;
			accelY = 0;
			health = 0;
		}

		pauseTimer = -1;
		attackDamage = 1;
		flags &= 0xFFFFFBFF;
		flags &= 0xFFFFEFFF;
		flags &= 0xFFFFFDFF;
		linkIndex = -1;
		moveState = 0;

		pendingDamage = 0;
		if (type == 1) {
			resetSwitch(preserveState);
			// Types 1, 3, 4 and 5 get 0x4000, so updateCollision skips terrain sampling for them.
			flags |= 0x4000;
		} else if (type == 3) {
			updateIdleFlag();
			flags |= 0x4000;
		} else if (type == 4) {
			attachAnchor();
			flags |= 0x4000;
		} else if (type == 5) {
			flags |= 0x4000;
		} else if (type == 7) {
			loadHealth();
		}
	}

	/**
	 * In this class only pendingDamage and bit 0x400 are cleared; subclasses can override the
	 * method.
	 */
	public void respawn(int newX, int newY) {
		pendingDamage = 0;
		flags &= 0xFFFFFBFF;
	}

	/**
	 * Called by a type-5 trigger on its targets. After the type-specific reaction, activateTrigger
	 * runs so the target can become active at once.
	 */
	public final void onTriggered() {
		if (type == 11) {
			respawn(posX, posY);
		} else if (type == 1) {
			updateSwitch();
		} else if (type == 4) {
			initState(false);
		} else if (type == 6) {
			triggerTransition();
		} else if (type == 7) {
			wakeUp();
		} else if (type == 9) {
			// Type 9 in variant 5 is made visible to isOnScreen by clearing bit 2; every other
			// variant is marked finished.
			if (variant == 5) {
				flags &= 0xFFFFFFFD;
			} else {
				flags |= 0x1000;
			}
		}
		activateTrigger();
	}

	public void renderOverlay(Graphics g, int camX, int camY) {
	}

	/**
	 * The row must hold at least 4 values, and 8 when flag 0x20 is clear. setPosition also
	 * rebuilds the fixed-point copies.
	 */
	public final void loadFromData() {
		flags = actorParams[index][0];
		variant = actorParams[index][1];
		posX = actorParams[index][2];
		posY = actorParams[index][3];
		setPosition(posX, posY);

		if ((flags & 0x20) != 0) {
			boxOffsets = typeBoxes[type];
		} else {
			boxOffsets = new short[4];
			boxOffsets[0] = actorParams[index][4];
			boxOffsets[1] = actorParams[index][5];
			boxOffsets[2] = actorParams[index][6];
			boxOffsets[3] = actorParams[index][7];
		}
	}

	public void saveState() {
		savedState[0] = (short) variant;
		savedState[1] = (short) previousVariant;
		// flags is split into two 16-bit halves because savedState holds shorts.
		savedState[2] = (short)((flags >> 16) & 0xFFFF);
		savedState[3] = (short)(flags & 0xFFFF);
		savedState[4] = (short) posX;
		savedState[5] = (short) posY;
		savedState[6] = (short) health;
		savedState[7] = (short) state;
	}

	public void restoreState() {
		variant = savedState[0];
		previousVariant = savedState[1];
		// The low half is masked to undo sign extension. Trace for flags 0x18008: the halves are 1
		// and -32760, and 0x10000 | 0x8008 gives 0x18008 back.
		flags = (savedState[2] << 16) & 0xFFFF0000 | (savedState[3] & 0xFFFF);
		posX = savedState[4];
		posY = savedState[5];
		setPosition(posX, posY);
		health = savedState[6];
		state = savedState[7];

		// An actor saved while active returns to waiting, so activateTrigger runs its entry checks
		// again.
		if (state == 2) {
			state = 1;
		}
		// A non-negative checkpoint[0] indexes the actor the hero is moved onto.
		if (this == hero && GameScreen.checkpoint[0] != -1) {
			Actor src = actors[GameScreen.checkpoint[0]];
			variant = 0;
			setPosition(src.posX, src.posY);
		}
		// Keeps the restored state and health while rebuilding frames and the type setup.
		initState(true);
	}

	/**
	 * Clears the end-of-animation bit. Bit 0x80 is one-shot: it keeps velocity and acceleration
	 * across exactly one variant change and is then cleared.
	 */
	public void setVariant(int v) {
		previousVariant = variant;
		variant = v;
		flags &= 0xFFFFFFEF;

		if ((flags & 0x80) == 0) {
			accelY = 0;
			accelX = 0;
			velY = 0;
			velX = 0;
		} else {
			flags &= 0xFFFFFF7F;
		}

		frameIndex = 0;
		frameTick = 0;
	}

	/**
	 * Performs the same state changes as setVariant.
	 */
	public void setVariantWithOffset(int v, int offset) {
		previousVariant = variant;
		variant = v;
		flags &= 0xFFFFFFEF;

		if ((flags & 0x80) == 0) {
			accelY = 0;
			accelX = 0;
			velY = 0;
			velX = 0;
		} else {
			flags &= 0xFFFFFF7F;
		}

		frameIndex = 0;
		frameTick = 0;
	}

	// ======================================================================
	// Drawing helpers
	// ======================================================================

	public static void drawHealthBar(Graphics g, int x, int y, int healthPercent, int highlightColor) {
		// Scales the percentage to the 18 interior pixels, so 50 gives 9. Values above 100 draw
		// past the frame, and 150 gives 27.
		int fillWidth = (healthPercent * 18) / 100;
		g.setColor(173);
		g.fillRect(x, y, 20, 3);
		g.setColor(6052956);
		g.fillRect(x + 1, y + 1, 18, 1);
		g.setColor(highlightColor);
		g.fillRect(x + 1, y + 1, fillWidth, 1);
	}

	// ======================================================================
	// Collision and physics helpers
	// ======================================================================

	public final void stepWithOffsets(int newVariant, int xIndex, int yIndex) {
		// Keeps one box coordinate fixed in the world across a variant change: it adds the old
		// frame's value, switches variant, then subtracts the new frame's value. Trace: posX 100,
		// old left 10, new left 4 gives 110 and then 106, so the left edge stays at 110. An index
		// of -1 leaves that axis alone.
		if (GameScreen.getFrameBounds(frameSet, scratchBox, variant, (flags & 0x10) != 0 && frameIndex == 0 ? (((byte[]) frameSet[10])[variant] & 0xFF) - 1 : frameIndex, (flags & 1) != 0, 0)) {
			if (xIndex != -1) posX += scratchBox[xIndex];
			if (yIndex != -1) posY += scratchBox[yIndex];
			setVariant(newVariant);
			GameScreen.getFrameBounds(frameSet, scratchBox, variant, (flags & 0x10) != 0 && frameIndex == 0 ? (((byte[]) frameSet[10])[variant] & 0xFF) - 1 : frameIndex, (flags & 1) != 0, 0);
			if (xIndex != -1) posX -= scratchBox[xIndex];
			if (yIndex != -1) posY -= scratchBox[yIndex];
			setPosition(posX, posY);
		} else {
			setVariant(newVariant);
		}
	}

	/**
	 * Moves the bottom edge onto the last pixel row of its 8-pixel tile.
	 */
	public final void alignToGrid() {
		updateBounds();
		// Trace for a bottom of 21: 16 + 8 - 1 - 21 = 2, so the actor moves down 2 pixels to
		// bottom 23; a bottom of 23 gives 0.
		int alignedY = (((bounds[3] / 8) * 8) + 8 - 1) - bounds[3];
		setFixedPosition(fixedX, fixedY + (alignedY << 8));
	}

	/**
	 * Durations come from frameSet[12] at five bytes per frame, starting at the variant's offset
	 * in frameSet[11]; frameSet[10] holds frame counts per variant.
	 */
	public final void advanceFrame(boolean loop) {
		if (frameSet == null || frameTick < 0) return;
		int maxTicks = ((byte[]) frameSet[12])[(((short[]) frameSet[11])[variant] + frameIndex) * 5 + 1] & 0xFF;
		// A duration of 0 makes the frame advance on every tick and stop on the last frame even
		// when looping was requested.
		if (maxTicks == 0) loop = false;
		frameTick++;
		// With a duration of 3 the frame advances on the third call. At the end bit 0x10 is set,
		// and the animation either wraps to frame 0 or stays on its last frame.
		if (maxTicks <= frameTick) {
			frameTick = 0;
			frameIndex++;
			int frameCount = ((byte[]) frameSet[10])[variant] & 0xFF;
			if (frameIndex >= frameCount) {
				flags |= 0x10;
				if (loop) {
					frameIndex = 0;
				} else {
					frameIndex--;
				}
			}
		}
	}

	/**
	 * Turns the current frame's box into world coordinates in bounds.
	 */
	public final void updateBounds() {
		if (frameSet == null) return;

		int frame = frameIndex;
		// Once the end bit is set, frame 0 means a looped animation has just wrapped, so the last
		// frame's box is used instead.
		if ((flags & 0x10) != 0 && frameIndex == 0) {
			frame = (((byte[]) frameSet[10])[variant] & 0xFF) - 1;
		}

		boolean valid = GameScreen.getFrameBounds(frameSet, bounds, variant, frame, (flags & 1) != 0, 0);
		// Without a frame box the offsets are zeroed, so bounds collapses to the point posX, posY;
		// moveAndCollide checks for that point.
		if (!valid) {
			for (int i = 0; i < 4; i++) bounds[i] = 0;
		}

		if (valid) {
			flags |= 0x8000;
		} else {
			flags &= 0xFFFF7FFF;
		}

		bounds[0] += posX;
		bounds[2] += posX;
		bounds[3] += posY;
		bounds[1] += posY;
	}

	/**
	 * Same frame choice as updateBounds but with box kind 1. An invalid result is not zeroed, so
	 * bit 0x10000 is the way to tell whether the box holds a real value.
	 */
	public final void updateAttackBox() {
		if (frameSet == null || attackBox == null) return;

		int frame = frameIndex;
		if ((flags & 0x10) != 0 && frameIndex == 0) {
			frame = (((byte[]) frameSet[10])[variant] & 0xFF) - 1;
		}

		boolean valid = GameScreen.getFrameBounds(frameSet, attackBox, variant, frame, (flags & 1) != 0, 1);
		if (valid) {
			flags |= 0x10000;
		} else {
			flags &= 0xFFFEFFFF;
		}

		attackBox[0] += posX;
		attackBox[2] += posX;
		attackBox[3] += posY;
		attackBox[1] += posY;
	}

	// ======================================================================
	// Tile sampling
	// ======================================================================

	public final void sampleTiles() {
		// Resyncs pixels from the fixed-point position, but reads bounds as left by the last
		// updateBounds. Every sample is one pixel outside the box.
		posX = fixedX >> 8;
		posY = fixedY >> 8;

		int left = bounds[0];
		int right = bounds[2];
		int bottom = bounds[3];
		int top = bounds[1];
		int midY = (bottom + top) >> 1;

		// Unmirrored, the hero's front is to the right; for every other type the front is to the
		// right only when mirrored.
		boolean frontOnRight = (type == 0 && (flags & 1) == 0) || (type != 0 && (flags & 1) != 0);
		int frontX = frontOnRight ? right + 1 : left - 1;
		int backX = frontOnRight ? left - 1 : right + 1;

		tileNeighbors[1] = GameScreen.tileAt(frontX, top);
		tileNeighbors[3] = GameScreen.tileAt(frontX, bottom);
		tileNeighbors[2] = GameScreen.tileAt(frontX, midY);

		tileNeighbors[4] = GameScreen.tileAt(backX, top);
		tileNeighbors[6] = GameScreen.tileAt(backX, bottom);
		tileNeighbors[5] = GameScreen.tileAt(backX, midY);

		// The vertical samples are taken on the column posX, so they follow the origin rather than
		// the box edges.
		tileNeighbors[0] = GameScreen.tileAt(posX, bottom + 1);
		tileNeighbors[7] = GameScreen.tileAt(posX, top - 1);
		tileNeighbors[8] = GameScreen.tileAt(posX, midY);
	}

	public static boolean isBackClear() {
		byte a = tileNeighbors[4];
		byte b = tileNeighbors[5];
		byte c = tileNeighbors[6];
		return GameScreen.isPassable(a) && GameScreen.isPassable(b) && GameScreen.isPassable(c);
	}

	// ======================================================================
	// Terrain collision detection
	// ======================================================================

	public final void updateCollision() {
		// Bounds and the attack box are refreshed even for actors that skip the terrain checks.
		updateBounds();
		updateAttackBox();

		if ((flags & 0x4000) != 0) return;

		// Bit 0x2000 skips exactly one pass and clears itself.
		if ((flags & 0x2000) != 0) {
			flags &= 0xFFFFDFFF;
			return;
		}

		sampleTiles();
		boolean faceLeft = (flags & 1) != 0;

		byte frontA, frontMid, frontC;
		// Picks the column the actor is moving toward. With no horizontal speed that is the front
		// column, and the hero moving against its facing uses the back column.
		if (type == 0) {
			if ((faceLeft && velX > 0) || (!faceLeft && velX < 0)) {
				frontA = tileNeighbors[4]; frontMid = tileNeighbors[5]; frontC = tileNeighbors[6];
			} else {
				frontA = tileNeighbors[1]; frontMid = tileNeighbors[2]; frontC = tileNeighbors[3];
			}
		} else {
			if ((!faceLeft && velX <= 0) || (faceLeft && velX >= 0)) {
				frontA = tileNeighbors[1]; frontMid = tileNeighbors[2]; frontC = tileNeighbors[3];
			} else {
				frontA = tileNeighbors[4]; frontMid = tileNeighbors[5]; frontC = tileNeighbors[6];
			}
		}

		if (type == 7) {
			// Type 7 samples only the top point of its leading column.
			frontClear = GameScreen.isPassable(frontA);
		} else {
			frontClear = GameScreen.isPassable(frontA) && GameScreen.isPassable(frontMid) && GameScreen.isPassable(frontC);
		}

		grounded = GameScreen.isGround(tileNeighbors[0]);
		headClear = GameScreen.isPassable(tileNeighbors[7]);

		if (this == hero) {
			// Sensors of the hero alone
			boolean checkSource = hero.frontClear && Player.bounceSource != null;
			if (checkSource) {
				Player.bounceSource.updateBounds();
				// While the hero is held by this source, its top edge is lowered by one pixel for
				// the test and restored afterwards, so a hero merely touching that top edge is not
				// counted as inside it.
				if (Player.bounceSource == Player.heldBy) {
					Player.bounceSource.bounds[1]++;
				}
				if (rectsOverlap(Player.bounceSource.bounds, hero.bounds)) {
					if (hero.velX != 0) {
						hero.separateFrom(Player.bounceSource);
					}
					hero.velX = 0;
					Player.nearEnemy = true;
				}
				if (Player.bounceSource == Player.heldBy) {
					Player.bounceSource.bounds[1]--;
				}
			}

			ledgeAhead = false;
			ledgeCovered = false;
			lowLedgeAhead = false;

			int top = bounds[1];
			int left = bounds[0];
			int right = bounds[2];

			// A ledge needs tile 9 at the front top and tile -1 at a point 24 pixels below the
			// top, one pixel inside the rear edge. Tile 0 there instead gives a low ledge.
			int frontX = (flags & 1) == 0 ? right + 1 : left - 1;
			byte tileFront = tileNeighbors[1];
			byte tileTail = GameScreen.tileAt((flags & 1) != 0 ? left + 1 : right - 1, top + 24);

			if (tileFront == 9 && tileTail == -1) {
				ledgeAhead = true;
				// Trace: posY 100 and top 70 give 100 - 6 + 4 = 98.
				ledgeHangY = posY - top % 8 + 4;
				byte tileMid = GameScreen.tileAt(frontX, top - 8);
				if (tileMid != -1) {
					ledgeCovered = true;
					ledgeRowY = top - top % 8 + 4;
				}
			}

			if (tileFront == 9 && tileTail == 0) {
				lowLedgeAhead = true;
				ledgeHangY = posY - top % 8 + 4;
			}

			if (!ledgeAhead) {
				// In variant 5 with no tile 9 at or below the front top, the hero switches to
				// variant 3 with a downward acceleration of 640 (2.5 pixels per tick).
				if (variant == 5 && GameScreen.tileAt(frontX, top + 4) != 9 && tileFront != 9) {
					setVariantWithOffset(3, 3);
					accelY = 640;
				}
				// Also looks 8 and 16 pixels past the front edge and stops at the first ledge
				// found.
				for (int checkOffset = 1; checkOffset < 3; checkOffset++) {
					int checkX;
					if ((flags & 1) != 0) {
						checkX = left - checkOffset * 8;
					} else {
						checkX = right + checkOffset * 8;
					}
					byte checkTile = GameScreen.tileAt(checkX, top);
					byte aboveCheck = GameScreen.tileAt(checkX, top - 8);
					if (checkTile == 9 && tileTail == -1) {
						ledgeAhead = true;
						ledgeHangY = posY - top % 8 + 4;
						if (aboveCheck != -1) {
							ledgeCovered = true;
							ledgeRowY = top - top % 8 + 4;
						}
						break;
					}
				}
			}

			// Rope and face sensors compare raw tile values in the sampled neighbourhood.
			ropeAbove = tileNeighbors[7] == 5;
			ropeTopAbove = tileNeighbors[7] == 8;
			offRope = tileNeighbors[5] != 5 && tileNeighbors[7] != 5;
			ropeAtCenter = tileNeighbors[8] == 5;
			faceAhead = tileNeighbors[1] == 7;
		}
	}

	// ======================================================================
	// Position, movement and response
	// ======================================================================

	public void moveAndCollide() {
		// Acceleration is added before the clamp, so one tick can never exceed the cap.
		velX += accelX;
		velY += accelY;

		int maxSpeedX = 2304;
		int maxSpeedY = 2432;
		int absVelX = Math.abs(velX);
		int absVelY = Math.abs(velY);

		if (absVelX > maxSpeedX) {
			velX = velX > 0 ? maxSpeedX : -maxSpeedX;
		}
		if (absVelY > maxSpeedY) {
			velY = velY > 0 ? maxSpeedY : -maxSpeedY;
		}

		// The actor moves first, and collision is then judged at the new position.
		setFixedPosition(fixedX + velX, fixedY + velY);
		updateCollision();

		if (velX > 0) {
			// Right push-back snaps the right edge to the last pixel before the blocking tile.
			// Trace: right edge 37 gives 38 % 8 = 6, so posX drops 6 and the right edge becomes
			// 31. Past the layer width, the right edge is placed on that width instead. Other
			// actors are also stopped by a blocked back column.
			if ((!frontClear || (this != hero && !isBackClear())) && (focusActor != this || !grounded)) {
				int rightEdge = bounds[2] + 1;
				if (rightEdge > GameScreen.layerPixelWidths[2]) {
					int distanceFromRight = bounds[2] - posX;
					posX = GameScreen.layerPixelWidths[2] - distanceFromRight;
				} else {
					posX -= rightEdge % 8;
				}
			}
		} else if (velX < 0 && (!frontClear || (this != hero && !isBackClear())) && (focusActor != this || !grounded)) {
			// Trace: left edge 34 gives a probe at 33 and a shift of 8 - 1 - 1 = 6, so the left
			// edge becomes 40, just past the tile at 32..39. A negative probe puts the left edge
			// at 0.
			int leftEdge = bounds[0] - 1;
			if (leftEdge < 0) {
				posX -= bounds[0];
			} else {
				posX += 8 - leftEdge % 8 - 1;
			}
		}

		// Landing trace: bottom 45 gives a probe at 46 and 46 % 8 = 6, so the bottom becomes 39,
		// just above the ground tile at 40..47.
		if (velY > 0) {
			if (grounded && !canClimb) {
				int bottomEdge = bounds[3] + 1;
				if (bottomEdge > GameScreen.layerPixelHeights[2]) {
					int distanceFromBottom = bounds[3] - posY;
					posY = GameScreen.layerPixelHeights[2] - distanceFromBottom;
				} else {
					posY -= bottomEdge % 8;
				}
			}
		} else if (velY < 0) {
			// Ceiling trace: top 33 gives a shift of 8 - 1 = 7, so the top becomes 40, just below
			// the blocking tile at 32..39.
			if (!headClear) {
				int topEdge = bounds[1];
				if (topEdge < 0) {
					posY -= bounds[1];
				} else {
					posY += 8 - topEdge % 8;
				}
			} else if (grounded) {
				int bottomEdge = bounds[3] + 1;
				if (bottomEdge > GameScreen.layerPixelHeights[2]) {
					int distanceFromBottom = bounds[3] - posY;
					posY = GameScreen.layerPixelHeights[2] - distanceFromBottom;
				} else {
					posY -= bottomEdge % 8;
				}
			}
		}

		boolean settled = false;
		if (velX == 0 && velY == 0) {
			// At rest, the code measures how far the bottom sits inside ground; up to 20 pixels is
			// lifted out, and anything deeper instead triggers the horizontal push-out.
			int snapY = scanUntilBlocked(posX, posX, bounds[3], 2);
			if (snapY <= 20) {
				posY -= snapY;
			} else {
				settled = true;
			}
		}

		// Runs only when bounds did not collapse to a point. From the left edge the scan goes
		// rightward and from the right edge leftward; if one result is zero the other is used,
		// otherwise the smaller. Shifts over 48 pixels are ignored.
		if (velY != 0 || settled) {
			updateBounds();
			if (bounds[1] != posY || bounds[3] != posY || bounds[0] != posX || bounds[2] != posX) {
				int leftShift = scanPassable(bounds[1], bounds[3], bounds[0], 1);
				int rightShift = scanPassable(bounds[1], bounds[3], bounds[2], 0);
				int totalShift = 0;

				if (leftShift == 0) {
					totalShift = rightShift;
				} else if (rightShift == 0) {
					totalShift = leftShift;
				} else {
					totalShift = Math.abs(leftShift) < Math.abs(rightShift) ? leftShift : rightShift;
				}

				if (Math.abs(totalShift) <= 48) {
					posX += totalShift;
				}
			}
		}

		// Rebuilding fixed point from pixels drops any sub-pixel fraction gathered this tick.
		setPosition(posX, posY);
	}

	/**
	 * Edges are inclusive, so boxes that only touch count as overlapping; a right edge of 10
	 * overlaps a left edge of 10.
	 */
	public static final boolean rectsOverlap(short[] a, short[] b) {
		if (a[2] < b[0]) return false;
		if (a[0] > b[2]) return false;
		if (a[3] < b[1]) return false;
		if (a[1] > b[3]) return false;
		return true;
	}

	/**
	 * All four edges are inclusive.
	 */
	public static boolean rectContainsPoint(short[] rect, int x, int y) {
		return rect[0] <= x && rect[2] >= x && rect[1] <= y && rect[3] >= y;
	}

	/**
	 * Axis 0 scans from the leading box edge, axis 1 from the origin column. Code 65 looks for
	 * tile 9 and 66 for tile 5; any other code finds nothing, so the shift is 0.
	 */
	public final void slideAlong(boolean forward, int tileType, int axis) {
		updateBounds();
		int edgeX = 0;
		if (axis == 0) {
			edgeX = forward ? bounds[2] : bounds[0];
		} else if (axis == 1) {
			edgeX = fixedX >> 8;
		}
		int shift = scanForTile(bounds[1], bounds[3], edgeX, forward, tileType, axis);
		fixedX += shift << 8;
		setFixedPosition(fixedX, fixedY);
		updateCollision();
	}

	// ======================================================================
	// Position setters
	// ======================================================================

	public final void setPosition(int x, int y) {
		posX = x;
		posY = y;
		// The fraction is reset to zero, so this discards sub-pixel motion.
		fixedX = posX << 8;
		fixedY = posY << 8;
	}

	public final void setFixedPosition(int fx, int fy) {
		fixedX = fx;
		fixedY = fy;
		// The arithmetic shift rounds down, so -1 stays -1 rather than 0.
		posX = fixedX >> 8;
		posY = fixedY >> 8;
	}

	// ======================================================================
	// Movement scan helpers
	// ======================================================================

	public static int scanForTile(int startY, int endY, int startX, boolean forward, int tileType, int axis) {
		// Checks one column every 8 pixels from startY to endY. If the tile is not found, the
		// column moves and the scan repeats, with at most 10 moves. The result is the column
		// offset, or 0 when nothing matched.
		int y = startY;
		int x = startX;
		boolean found = false;
		boolean done = false;
		int dist = 0;
		int iter = 0;

		while (!done) {
			while (true) {
				if (y > endY) break;
				byte tile = GameScreen.tileAt(x, y);
				if (tileType == 65) {
					found = tile == 9;
				} else if (tileType == 66) {
					found = tile == 5;
				}
				if (found) break;
				y += 8;
			}

			// Axis 0 moves to the next tile boundary: x 13 goes to 16 forward or 7 backward. Axis
			// 1 moves to the centre of the neighbouring tile: x 13 goes to 20 forward or 4
			// backward.
			if (!found && iter < 10) {
				if (axis == 0) {
					if (forward) {
						dist = 8 - x % 8;
					} else {
						dist = -(x % 8 + 1);
					}
				} else if (axis == 1) {
					if (forward) {
						dist = 4 - (x % 8) + 8;
					} else {
						dist = 4 - (x % 8) - 8;
					}
				}
				x += dist;
				y = startY;
			} else {
				done = true;
			}
			iter++;
		}

		if (found) {
			return x - startX;
		}
		return 0;
	}

	/**
	 * Direction 1 moves right and anything else moves left. A column is clear only if every sample
	 * from startY to endY is passable. Up to five moves are made, and the offset reached is
	 * returned even if the last column checked is still blocked.
	 */
	public static int scanPassable(int startY, int endY, int startX, int direction) {
		boolean forward = (direction == 1);
		int y = startY;
		int x = startX;
		boolean done = false;
		int offset = 0;
		int iter = 0;

		while (!done) {
			while (true) {
				if (y > endY) {
					offset = 0;
					break;
				}
				byte tile = GameScreen.tileAt(x, y);
				if (GameScreen.isPassable(tile)) {
					y += 8;
					continue;
				}
				if (!forward) {
					offset = x % 8 + 1;
				} else {
					offset = 8 - x % 8;
				}
				break;
			}

			if (offset != 0 && iter < 5) {
				x += forward ? offset : -offset;
			} else {
				done = true;
			}
			offset = 0;
			iter++;
		}

		return x - startX;
	}

	// Sums the vertical shifts needed until the row from startX to endX is clear
	public static int scanUntilBlocked(int startX, int endX, int startY, int direction) {
		// Only one row is sampled, every 8 pixels from startX to endX. Direction 2 treats ground
		// as blocked and climbs to the last row of the tile above (bottom 45 moves up 6 to 39);
		// other directions treat impassable tiles as blocked and step down to the next tile.
		int totalShift = 0;
		boolean downward = (direction == 2);
		int y = startY;
		int x = startX;
		boolean done = false;
		int offset = 0;
		int iter = 0;

		while (!done) {
			while (x <= endX) {
				byte tile = GameScreen.tileAt(x, y);
				boolean clear;
				if (downward) {
					clear = !GameScreen.isGround(tile);
				} else {
					clear = GameScreen.isPassable(tile);
				}
				if (clear) {
					x += 8;
					continue;
				}
				if (downward) {
					offset = y % 8 + 1;
				} else {
					offset = 8 - y % 8;
				}
				break;
			}

			if (offset != 0 && iter < 5) {
				y += downward ? -offset : offset;
			} else {
				done = true;
			}
			totalShift += offset;
			offset = 0;
			iter++;
		}

		return totalShift;
	}

	// ======================================================================
	// Behavior: Actor.type 3 (camera lock)
	// ======================================================================

	public final void updateCameraLock() {
		// With bit 0x100, which is set when no prerequisites are listed, the lock holds while the
		// hero overlaps the box and is released otherwise. Otherwise it waits for every listed
		// actor to be finished and then ends for good.
		if ((flags & 0x100) != 0) {
			if (!hero.overlaps(hitBox, true)) {
				state = 3;
				flags &= 0xFFFFFFBF;
				GameScreen.setCameraBound(-1, -1, variant);
				return;
			}
			GameScreen.setCameraBound(fixedX >> 8, fixedY >> 8, variant);
			flags &= 0xFFFFEFFF;
			return;
		}

		short param0 = params[0];
		short param1 = params[1];
		short param2 = params[2];

		boolean allDone = true;

		// A -1 slot counts as satisfied.
		if (param0 != -1) {
			Actor a = actors[param0];
			allDone = allDone && (a.flags & 0x1000) != 0;
		}
		if (param1 != -1) {
			Actor a = actors[param1];
			allDone = allDone && (a.flags & 0x1000) != 0;
		}
		if (param2 != -1) {
			Actor a = actors[param2];
			allDone = allDone && (a.flags & 0x1000) != 0;
		}

		if (allDone) {
			flags |= 0x1000;
			state = 4;
			flags &= 0xFFFFFFBF;
			GameScreen.setCameraBound(-1, -1, variant);
			if (moveState != -1) {
				moveState = -1;
			}
		} else if (moveState == -1) {
			GameScreen.setCameraBound(posX, posY, variant);
			moveState = 1;
		}
	}

	public final void updateIdleFlag() {
		// Called from initState, so the mode is fixed when the actor is initialised.
		short param0 = params[0];
		short param1 = params[1];
		short param2 = params[2];

		boolean allNone = param0 == -1 && param1 == -1 && param2 == -1;

		if (allNone) {
			flags |= 0x100;
		} else {
			flags &= 0xFFFFFEFF;
		}
	}

	// ======================================================================
	// Behavior: Actor.type 1 (carried item)
	// ======================================================================

	public final void updateCarried() {
		// Acts only while active. params[2] equal to 1 makes the animation loop.
		if (state == 2) {
			advanceFrame(params[2] == 1);

			if (type == 1 && carrierIndex != -1) {
				// The item follows its carrier, placed 70 pixels above the carrier's posY.
				posX = actors[carrierIndex].posX;
				posY = actors[carrierIndex].posY - 70;
			}

			if (type == 1 && params[4] == 1) {
				hitBox[1] = (short) (posY + boxOffsets[1]);
				hitBox[3] = (short) (posY + boxOffsets[3]);

				if ((flags & 1) == 0) {
					hitBox[0] = (short) (posX + boxOffsets[0]);
					hitBox[2] = (short) (posX + boxOffsets[2]);
				} else {
					hitBox[0] = (short) (posX - boxOffsets[2]);
					hitBox[2] = (short) (posX - boxOffsets[0]);
				}

				if (!hero.overlaps(hitBox, true)) {
					state = 3;
				}
			}
		}
	}

	// ======================================================================
	// Behavior: Actor.type 1 (switch)
	// ======================================================================

	public final void resetSwitch(boolean preserveState) {
		// A restored switch keeps its saved variant; otherwise it starts at params[0].
		if (preserveState) return;
		int def = params[0];
		setVariantWithOffset(def, def);
	}

	public final void updateSwitch() {
		// Toggles between params[0] and params[1], and any other variant goes to params[0]. With
		// params {2,5}: 2 becomes 5, 5 becomes 2, and 7 becomes 2.
		int newVar = params[0];
		if (variant == params[0]) {
			newVar = params[1];
		}
		setVariantWithOffset(newVar, newVar);
	}

	// ======================================================================
	// Behavior: Actor.type 6 (door)
	// ======================================================================

	public final void updateDoor() {
		// Variants 4, 5 and 6 test overlap with false as the second argument, and variant 1 with
		// true; other variants never transition.
		if (variant == 4) {
			if (hero.overlaps(hitBox, false)) {
				triggerTransition();
			}
		} else if (variant == 5 || variant == 6) {
			if (hero.overlaps(hitBox, false)) {
				triggerTransition();
			}
		} else if (variant == 1) {
			if (hero.overlaps(hitBox, true)) {
				triggerTransition();
			}
		}
	}

	public final boolean tryEnter() {
		// Only variants 1, 4, 5 and 6 activate, and these also get 0x40 so they stay in the update
		// pass off screen.
		if (variant == 4) {
			flags |= 0x40;
		} else if (variant == 5 || variant == 6) {
			flags |= 0x40;
		} else if (variant == 1) {
			flags |= 0x40;
		} else {
			return false;
		}
		return true;
	}

	// ======================================================================
	// Behavior: Actor.type 6 (level transition)
	// ======================================================================

	public final void triggerTransition() {
		// No transition starts while subState is 5, while the hero has no health, or while the
		// hero is falling too far.
		if (GameScreen.subState == 5) return;
		if (hero != null && hero.health <= 0) return;
		if (hero != null && hero.isFallingTooFar()) return;

		if (variant == 4) {
			GameScreen.onLevelComplete();
			GameScreen.subState = 7;
			GameScreen.fadeLevel = 0;
			GameScreen.startFade();
			flags |= 0x1000;
			state = 4;
			flags &= 0xFFFFFFBF;
			return;
		}

		if (variant == 5) {
			GameScreen.subState = 5;
			GameScreen.startFade();
			flags |= 0x1000;
			state = 4;
			flags &= 0xFFFFFFBF;
			return;
		}

		if (variant == 1) {
			GameScreen.messageFrames = 10;
			flags |= 0x1000;
			state = 4;
			flags &= 0xFFFFFFBF;
			GameScreen.saveCheckpoint(index);
		}
	}

	// ======================================================================
	// Behavior: Actor.type 4 (respawner)
	// ======================================================================

	public final void updateRespawner() {
		// While respawns remain, the anchor is sent back to its recorded start and run once each
		// time it is waiting or finished; with anchorCount 2 it returns twice. Once none remain,
		// the respawner finishes when the anchor does.
		if (anchorCount > 0) {
			if (anchor.state == 4 || anchor.state == 3 || anchor.state == 1) {
				anchor.respawn(anchorX, anchorY);
				anchor.runBehavior();
				anchorCount--;
				return;
			}
		} else {
			if (anchor.state == 4) {
				flags |= 0x1000;
				flags &= 0xFFFFFFBF;
				state = 4;
				return;
			}
		}
	}

	public final void attachAnchor() {
		// The start position is copied at init time, so it is the anchor's position right after
		// loading or restoring.
		anchor = null;
		anchorCount = params[0];
		short paramIdx = params[1];
		anchor = actors[paramIdx];
		anchorX = anchor.posX;
		anchorY = anchor.posY;
	}

	// ======================================================================
	// Behavior: Actor.type 5 (proximity trigger)
	// ======================================================================

	public final void checkGroupActivate() {
		// params[0] and params[1] name actors that must be finished first, with -1 for none.
		// Variant 1 also needs a key from a mask chosen by facing. The trigger fires once, then
		// finishes itself.
		short req0 = params[0];
		short req1 = params[1];

		boolean group0Ok = req0 == -1;
		if (!group0Ok) {
			Actor a = actors[req0];
			group0Ok = (a.flags & 0x1000) != 0;
		}

		boolean group1Ok = req1 == -1;
		if (!group1Ok) {
			Actor a = actors[req1];
			group1Ok = (a.flags & 0x1000) != 0;
		}

		boolean inputOk = true;
		if (variant == 1) {
			int dirKeys = (flags & 1) != 0 ? 262672 : 193;
			inputOk = (GameScreen.keysPressed & dirKeys) != 0;
		}

		if (group0Ok && group1Ok && inputOk) {
			hitBox[1] = (short) (posY + boxOffsets[1]);
			hitBox[3] = (short) (posY + boxOffsets[3]);

			if ((flags & 1) == 0) {
				hitBox[0] = (short) (posX + boxOffsets[0]);
				hitBox[2] = (short) (posX + boxOffsets[2]);
			} else {
				hitBox[0] = (short) (posX - boxOffsets[2]);
				hitBox[2] = (short) (posX - boxOffsets[0]);
			}

			if (rectsOverlap(hero.bounds, hitBox)) {
				// Targets fire in the order params[2], params[3], params[4]; -1 entries are
				// skipped.
				int[] targets = {params[2], params[3], params[4]};

				for (int i = 0; i < 3; i++) {
					if (targets[i] != -1) {
						Actor a = actors[targets[i]];
						a.onTriggered();
					}
				}

				flags |= 0x1000;
				state = 4;
				flags &= 0xFFFFFFBF;
			}
		}
	}

	public final void deactivate() {
		// Clears the keep-updating bit as well, so the actor also drops out of the off-screen
		// pass.
		flags &= 0xFFFFFFBF;
		state = 4;
	}

	// ======================================================================
	// Behavior: Actor.type 7 (item)
	// ======================================================================

	public final void updateItem() {
		// Variant 0 flies toward a point 15 pixels above the hero. Inside distance 30 its velocity
		// is re-aimed at speed 2304; beyond that it keeps drifting at its last velocity.
		if (variant == 0) {
			int diffX = hero.posX - posX;
			int diffY = hero.posY - 15 - posY;
			int dist = GameScreen.approxDistance(diffX, diffY);
			if (dist <= 0) dist = 1;

			if (dist != 0) {
				if (dist <= 30) {
					// If approxDistance returns 20 for diffX 20, diffY 0, then velX = 20 * 2304 /
					// 20 = 2304 and velY = 0.
					velX = diffX * 2304 / dist;
					velY = diffY * 2304 / dist;
				}
				setFixedPosition(fixedX + velX, fixedY + velY);
			}
			tryPickup();
		} else if (variant == 1) {
			// Variant 1 is the pickup animation; the item finishes when that animation reaches its
			// end.
			if ((flags & 0x10) != 0) {
				state = 4;
				flags |= 0x1000;
				flags &= 0xFFFFFFBF;
			}
		} else if (variant == 2) {
			// With variant 2, variant - 2 is 0, so overlapping the hero restores it to maxHealth.
			updateBounds();
			if ((flags & 0x1000) == 0 && hero.overlaps(bounds, true)) {
				state = 4;
				flags |= 0x1000;
				if (variant - 2 == 1) {
					hero.health += hero.maxHealth >> 1;
				} else if (variant - 2 == 0) {
					hero.health = hero.maxHealth;
				}
				if (hero.health > hero.maxHealth) {
					hero.health = hero.maxHealth;
				}
			}
		}
		advanceFrame(true);
	}

	public final boolean tryPickup() {
		// Bit 0x1000 blocks a second pickup. A pickup switches to variant 1 and adds one to
		// displayScore.
		updateBounds();
		if ((flags & 0x1000) == 0 && hero.overlaps(bounds, true)) {
			GameScreen.playSound(-1);
			setVariantWithOffset(1, 1);
			GameScreen.displayScore++;
			return true;
		}
		return false;
	}

	public final void loadHealth() {
		// Defaults to 10 when the actor has no params.
		if (params == null) {
			health = 10;
		} else {
			health = params[0];
		}
	}

	// ======================================================================
	// Behavior: Actor.type 7 (wake up) and type 10 (delay zone)
	// ======================================================================

	public final void wakeUp() {
		// Makes the actor visible to isOnScreen, active and no longer finished; variants 0 and 1
		// restart at variant 0.
		flags &= 0xFFFFFFFD;
		state = 2;
		flags &= 0xFFFFEFFF;

		if (variant == 0 || variant == 1) {
			setVariantWithOffset(0, 0);
		}
	}

	public final void updateDelay() {
		// Only the hero's origin point is tested against the zone.
		hitBox[1] = (short) (posY + boxOffsets[1]);
		hitBox[3] = (short) (posY + boxOffsets[3]);

		if ((flags & 1) == 0) {
			hitBox[0] = (short) (posX + boxOffsets[0]);
			hitBox[2] = (short) (posX + boxOffsets[2]);
		} else {
			hitBox[0] = (short) (posX - boxOffsets[2]);
			hitBox[2] = (short) (posX - boxOffsets[0]);
		}

		if (rectContainsPoint(hitBox, hero.posX, hero.posY)) {
			int delay = params[0] == 0 ? params[1] : params[2];

			// Arms only from 0: params[0] equal to 0 arms at once with params[1], otherwise it
			// arms with params[2] and only while the hero is moving. It counts down on every run
			// and can re-arm after reaching 0.
			if (pauseTimer == 0) {
				boolean condOk = params[0] == 0 || hero.velX != 0 || hero.velY != 0;
				if (condOk) {
					pauseTimer = delay;
				}
			}
		}

		if (pauseTimer > 0) {
			pauseTimer--;
		}
	}

}
