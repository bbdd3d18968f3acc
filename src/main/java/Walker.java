import javax.microedition.lcdui.Graphics;

/**
 * An enemy that charges, attacks and pounces at the hero.
 */
public final class Walker extends Actor
{
    // Sensing state -- recomputed in updateSensors()
    public boolean inRange;        // Close enough to attack and vertically level with the hero
    public boolean canSee;         // Hero overlaps this enemy's hit box and is vertically level
    public boolean farEnough;      // Hero is at least gapLimit away
    public boolean groundAhead;    // The three cells under the feet ahead are floor
    public boolean floorBehind;    // Floor behind while standing on solid ground

    public int laneIndex;          // Index passed to the hero's linked position lookups
    public int gapLimit;           // Minimum gap before charging
    public int attackRange;        // Gap at or below which the hero is in attack range
    public int timer;              // Reset on init
    public int idleCount;          // Frames seen in state 0 without being far enough to charge
    public int cooldown;           // Frames to wait in state 1 before acting

    public boolean heroOnRight;    // Hero is on the right of this enemy
    public int gapDist;            // Horizontal pixel gap to the hero

    public static int lastTotal;   // Last target frame scheduled by any walker

    /**
     * Sets flag 0x200 and, for type 11, initializes the AI fields.
     *
     * @param immediate - passed to the base initializer
     */
    public final void initState(boolean immediate)
    {
        super.initState(immediate);
        flags |= 0x200;
        if (type == 11)
            initAi();
    }

    /**
     * Resets the enemy and places it at the given position.
     * For type 11, restores full health and variant 0.
     *
     * @param newX - new horizontal position
     * @param newY - new vertical position
     */
    public final void respawn(int newX, int newY)
    {
        super.respawn(newX, newY);
        if (type == 11)
        {
            // Health is restored to its full value, params[0].
            health = params[0];
            variant = 0;
        }
        // Clears 0x1000, which the removal paths in decide() set, before the walker is reused.
        flags &= 0xffffefff;
        state = 2;
        setVariantWithOffset(variant, variant);
        flags &= 0xfffffffd;
        setPosition(newX, newY);
    }

    /**
     * Core AI update — called every frame to process this enemy's behavior.
     * Advances the animation, skips the rest while flag 0x400 is set,
     * runs the AI and handles movement/collision.
     */
    public final void runBehavior()
    {
        advanceFrame(true);
        // While flag 0x400 is set, only the animation advances.
        if ((flags & 0x400) != 0)
            return;
        updateCollision();
        if (type == 11)
            decide();
        moveAndCollide();
    }

    /**
     * Applies movement and collision detection for this enemy.
     * Only type 11 moves; it stops horizontally when there is no solid ground underneath.
     */
    public final void moveAndCollide()
    {
        boolean overrideXSpeed = false;
        if (type == 11)
        {
            applyPhysics();
            overrideXSpeed = true;
        }
        // Only type 11 sets this, so other types never reach the base movement.
        if (overrideXSpeed)
        {
            // Stop horizontal movement in the facing direction when there is no solid ground
            if (!GameScreen.isGround(Actor.tileNeighbors[6]) &&
                    (((flags & 0x1) != 0 && velX < 0) || ((flags & 0x1) == 0 && velX > 0)))
                velX = 0;
            super.moveAndCollide();
        }
    }

    /**
     * Keeps the walker within the current camera bounds.
     * If it overflows a bound, it is pushed back and its horizontal speed is cleared.
     */
    private void clampToBounds()
    {
        int newX = posX;
        int rightBound = GameScreen.maxCameraX + GameScreen.SCREEN_W;
        int leftBound = GameScreen.minCameraX;
        if (bounds[2] >= rightBound)
        {
            // Keeps the offset from posX to the right edge. E.g. posX 500, edge 520, bound 510:
            // newX 490.
            newX = rightBound - (bounds[2] - posX);
            velX = 0;
        }
        // Checked last, so when both bounds are passed the left one decides newX.
        if (bounds[0] <= leftBound)
        {
            // E.g. posX 30, left edge 10, bound 20: newX 40, putting the left edge on the bound.
            newX = posX - bounds[0] + leftBound;
            velX = 0;
        }
        setPosition(newX, posY);
    }

    /**
     * Applies damage to this enemy. For type 11, plays a hit sound if still alive.
     *
     * @param amount - damage points to subtract
     */
    private void loseHealth(int amount)
    {
        health -= amount;
        if (type == 11 && health > 0)
            GameScreen.playSound(-1);
    }

    /**
     * Renders an indicator above the enemy.
     * For type 11, shows a health bar, skipped in variant 5.
     *
     * @param g   - the graphics context
     * @param scX - horizontal scroll offset of the screen
     * @param scY - vertical scroll offset of the screen
     */
    public final void renderOverlay(Graphics g, int scX, int scY)
    {
        int percent = 1;
        int screenX = posX - scX;
        int screenY = bounds[1] - scY;
        int color = 0;
        if (type == 11)
        {
            // Integer percent, e.g. health 30 of 120 gives 25; health 1 of 120 gives 0 and hides
            // the bar.
            percent = health * 100 / params[0];
            screenX -= 14;
            screenY -= 7;
            color = 0xffff00;
            if (variant == 5)
                return;
        }
        // Negative health clamps to 0, which hides the bar below. Other types keep 1 and draw at
        // 1%.
        if (percent < 0)
            percent = 0;
        if (percent == 0)
            return;
            
        Actor.drawHealthBar(g, screenX, screenY, percent, color);
    }

    /**
     * Updates AI sensing information: distance, overlap with the hero and the tiles around.
     * Sets the {@link #inRange}, {@link #canSee}, {@link #farEnough}, {@link #groundAhead},
     * and {@link #floorBehind} states based on current positions.
     */
    private void updateSensors()
    {
        // Inclusive on both ends, so touching edges count as level.
        boolean verticalOverlap = bounds[1] <= Actor.hero.bounds[3] && bounds[3] >= Actor.hero.bounds[1];
        inRange = gapDist <= attackRange && verticalOverlap;
        canSee = Actor.hero.overlaps(hitBox, false) && verticalOverlap;
        farEnough = gapDist >= gapLimit;
        int bottom = bounds[3] + 1;
        short nearX;
        short farX;
        int offset;
        if ((flags & 0x1) != 0)
        {
            nearX = bounds[2];
            farX = bounds[0];
            offset = 8;
        }
        else
        {
            nearX = bounds[0];
            farX = bounds[2];
            offset = -8;
        }
        int stepX;
        byte groundA = GameScreen.tileAt(nearX, bottom);
        // Probes foot-level tiles at the leading edge and 8 and 16 pixels beyond it, in the
        // direction flag 0x1 selects.
        byte groundB = GameScreen.tileAt(stepX = nearX + offset, bottom);
        byte groundC = GameScreen.tileAt(stepX += offset, bottom);
        byte wallA = GameScreen.tileAt(farX, bottom);
        groundAhead = GameScreen.isGround(groundA) && GameScreen.isGround(groundB) && GameScreen.isGround(groundC);
        // Uses the trailing edge, the side opposite the probes above.
        floorBehind = GameScreen.isGround(wallA) && GameScreen.isGround(Actor.tileNeighbors[6]);
    }

    /**
     * Calculates the distance and side of the hero.
     * Sets {@link #gapDist} and {@link #heroOnRight}.
     */
    private void computeGap()
    {
        int dx = fixedX - Actor.hero.getLinkedX(laneIndex);
        heroOnRight = false;
        short[] hb = Actor.hero.getLinkedBounds(laneIndex);
        if (dx > 0)
        {
            // Hero on the left. The gap goes negative when the boxes overlap.
            gapDist = bounds[0] - hb[2];
            return;
        }
        if (dx < 0)
        {
            heroOnRight = true;
            gapDist = hb[0] - bounds[2];
            return;
        }
        // Same linked x: gap 0 and heroOnRight stays false.
        gapDist = 0;
    }

    /**
     * Sums the hero's damage against this enemy and the damage queued on it.
     *
     * @return total damage to apply
     */
    private int measureDamage()
    {
        return Actor.hero.getDamageFor(this) + pendingDamage;
    }

    /**
     * Applies gravity and the variant-specific horizontal movement.
     */
    private void applyPhysics()
    {
        updateSensors();
        if (variant == 2)
        {
            velY = 0;
            // Added every frame while charging, so speed builds up in the facing direction.
            velX += (flags & 1) != 0 ? 1792 : -1792;
        }
        else if (variant == 4)
        {
            velX = 0;
            if (Player.nearEnemy)
            {
                int gap = (flags & 0x800) != 0
                        ? Actor.hero.bounds[2] - bounds[0]
                        : bounds[2] - Actor.hero.bounds[0];
                // Converts the pixel overlap to the 8-bit fixed-point speed, e.g. 3 pixels gives
                // 768.
                int hvx = gap << 8;
                if (hvx > 0)
                    velX = (flags & 0x800) != 0 ? hvx : -hvx;
            }
            // Knockback is cancelled unless floorBehind holds.
            if (!floorBehind)
                velX = 0;
        }        
        else if (variant == 10)
        {
            // Pounce keeps the accelY set at launch and skips the gravity block below.
            clampToBounds();
            return;
        }
        else
        {
            velX = 0;
            velY = 0;
            accelX = 0;
            accelY = 0;
        }
        if (!grounded)
            accelY = 640;
        else
            velY = 0;
        clampToBounds();
    }

    /**
     * Core AI decision-making for the walker enemy.
     * Variants: 0=idle, 1=wait after attack, 2=charge, 3=attack, 4=hurt, 5=dying,
     * 7=back to idle, 9=pounce start, 10=pounce leap.
     */
    private void decide()
    {
        computeGap();
        // velY >> 8 turns the 8-bit fixed-point speed into pixels (1280 gives 5), so this fires
        // when the next step would pass layer 2's bottom.
        if ((params[3] == 1 && GameScreen.viewRect[3] + 16 < bounds[1])
                || bounds[1] + (velY >> 8) >= GameScreen.layerPixelHeights[2])
        {
            state = 4;
            flags |= 0x1000;
            flags &= 0xffffffbf;
            return;
        }
        int damage = measureDamage();
        // Cleared right after reading, so the queued damage is added only once.
        pendingDamage = 0;
        updateSensors();
        // Hurt and dying walkers take no further damage until they leave those variants.
        if (damage > 0 && variant != 4 && variant != 5)
        {
            loseHealth(damage);
            if (health > 0)
                setVariantWithOffset(4, 4);
            else
            {
                GameScreen.playSound(0);
                setVariantWithOffset(5, 5);
            }
        }
        // Reset outside idle, so idleCount counts consecutive idle frames only.
        if (variant != 0)
            idleCount = 0;
        if (variant == 0)
        {
            if (canSee)
            {
                if (inRange)
                {
                    if (heroOnRight)
                        flags |= 1;
                    else
                        flags &= 0xfffffffe;
                    setVariantWithOffset(3, 3);
                }
                else if (params[3] == 1)
                    setVariant(9);
                else if (farEnough)
                {
                    if (groundAhead)
                    {
                        if (heroOnRight)
                            flags |= 1;
                        else
                            flags &= 0xfffffffe;
                        setVariantWithOffset(2, 2);
                    }
                }
                else
                {
                    ++idleCount;
                    // Close but not in range: the fourth such frame in a row starts a charge if
                    // the ground is open.
                    if (idleCount > 3 && groundAhead)
                    {
                        if (heroOnRight)
                            flags |= 1;
                        else
                            flags &= 0xfffffffe;
                        setVariantWithOffset(2, 2);
                    }
                }
            }
        }
        else if (variant == 2)
        {
            if (canSee)
            {
                if (inRange)
                {
                    if (heroOnRight)
                        flags |= 1;
                    else
                        flags &= 0xfffffffe;
                    setVariantWithOffset(3, 3);
                }
            }
            else
                setVariantWithOffset(0, 0);
            // Runs after the canSee branch, so missing ground also cancels a switch to attack made
            // just above.
            if (!groundAhead)
            {
                setVariantWithOffset(0, 0);
                return;
            }
        }
        else if (variant == 9)
        {
            if ((flags & 0x10) != 0)
            {
                setVariant(10);
                // Leap goes in the flag 0x1 direction with the same speed upward.
                velX = (flags & 1) != 0 ? 5120 : -5120;
                accelY = 768;
                velY = -5120;
            }
        }
        else if (variant == 10)
        {
            if (Actor.hero.overlapsAttack(this))
                Actor.hero.takeDamage(attackDamage);
            if (grounded)
            {
                if (heroOnRight)
                    flags |= 1;
                else
                    flags &= 0xfffffffe;
                setVariant(0);
            }
        }
        else if (variant == 3)
        {
            if ((flags & 0x10) != 0)
            {
                setVariantWithOffset(1, 1);
                int stateBase = GameScreen.frameCounter;
                int swingTime = GameScreen.randomRange(1, 3);
                int target = stateBase + swingTime;
                int count = 0;
                for (int i = 0; i < Actor.targetCount; ++i)
                    if (Actor.targetActors[i].type == 11)
                        ++count;
                // With a single type 11 target actor, the raw random wait is used and lastTotal
                // is left untouched.
                if (count == 1)
                    cooldown = swingTime;
                else
                {
                    // Keep walkers from ending their waits within 10 frames of each other
                    if (target - lastTotal < 10)
                    {
                        int pause = GameScreen.randomRange(8, 25);
                        target = lastTotal + swingTime + pause;
                        swingTime = target - stateBase;
                    }
                    // Static and shared by every walker, so each scheduled wait shifts where the
                    // next walker's can end.
                    lastTotal = target;
                    cooldown = swingTime;
                }
            }
            else
            {
                if (heroOnRight)
                    flags |= 1;
                else
                    flags &= 0xfffffffe;
                if (Actor.hero.overlapsAttack(this))
                    Actor.hero.takeDamage(attackDamage);
            }
        }
        else if (variant == 1)
        {
            // Decremented before the test, so a cooldown of N acts on the (N+1)th frame in variant
            // 1.
            --cooldown;
            if (cooldown < 0)
            {
                if (!inRange)
                {
                    if (canSee && farEnough && groundAhead)
                    {
                        if (params[3] == 1)
                            setVariant(9);
                        else
                        {
                            if (heroOnRight)
                                flags |= 1;
                            else
                                flags &= 0xfffffffe;
                            setVariantWithOffset(2, 2);
                        }
                    }
                    else
                        setVariantWithOffset(0, 0);
                }
                else
                {
                    if (heroOnRight)
                        flags |= 1;
                    else
                        flags &= 0xfffffffe;
                    setVariantWithOffset(3, 3);
                }
            }
        }
        else if (variant == 4)
        {
            if ((flags & 0x10) != 0)
            {
                if (heroOnRight)
                    flags |= 1;
                else
                    flags &= 0xfffffffe;
                setVariantWithOffset(0, 0);
            }
        }
        else if (variant == 7)
        {
            // Drops the hero's reference before this walker leaves play.
            if (Actor.hero.fallbackTarget == this)
                Actor.hero.fallbackTarget = null;
            if ((flags & 0x10) != 0)
                setVariantWithOffset(0, 0);
        }
        else if (variant == 5)
        {
            if (Actor.hero.fallbackTarget == this)
                Actor.hero.fallbackTarget = null;
            if ((flags & 0x10) != 0)
            {
                // Same removal as the fall-out case at the top of decide().
                state = 4;
                flags |= 0x1000;
                flags &= 0xffffffbf;
            }
        }
    }

    /**
     * Initializes the AI fields from the params.
     * Sets health, laneIndex, gap limit, jump range, etc.
     */
    private void initAi()
    {
        health = params[0];
        laneIndex = params[1];
        idleCount = 0;
        // One above attackRange, so farEnough (gap >= 17) and inRange (gap <= 16) never hold together.
        gapLimit = 17;
        attackRange = 16;
        timer = 0;
        attackDamage = 7;
    }
}
