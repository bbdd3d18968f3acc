/*
 * Runs the player-controlled actor's per-tick logic on top of Actor. runBehavior reads key state
 * into press flags, applies queued and draining damage, then dispatches on the current variant to
 * a handler that switches variants. moveAndCollide then sets velocities for that variant in
 * updateMotion, moves through the superclass, clamps the result to the camera range and pushes the
 * player out of blocking actors. Finally the camera target is set. Static fields such as
 * attackerA, attackerB, turnTimer and the aim offsets are shared with other code. They are reset
 * in initState, and runBehavior clears the attackers at the end of each tick.
 */
import javax.microedition.lcdui.Graphics;

public final class Player extends Actor
{
    /**
     * Seven slots are allocated, but saveState writes only slot 0 (maxHealth, cast to short) and
     * restoreState reads only that slot back.
     */
    public short[] savedValues;
    public boolean gapAhead; // tile lookup just below the leading edge returned -1
    public boolean aboutToLand; // solid tile just below the feet while moving down
    public boolean pressLeft;
    public boolean pressRight;
    public boolean pressUpLeft;
    public boolean pressUpRight;
    public boolean holdUpLeft;
    public boolean holdUpRight;
    public boolean pressUp;
    public boolean pressDown;
    public boolean pressAttack;
    /**
     * Every setVariantWithOffset call overwrites this with its offset argument. queueState sets it
     * to the next attack variant when attack is pressed, and switches to it once flag 0x10 is set.
     * Entering 14 through setVariantWithOffset(14, 0) leaves it at 0, so without another press the
     * combo ends in variant 0.
     */
    public static int pendingAction;
    public static int aimOffsetX; // added to the camera target while climbing onto a ledge
    public static int aimOffsetY;
    public static Actor nearbyTarget;
    /**
     * When non-null, landing, walking, idle and fall checks treat the player as standing, just
     * like grounded.
     */
    public static Actor heldBy;
    public static Actor attackerA; // actors that dealt damage this tick
    public static Actor attackerB;
    /**
     * Set when a hit reaction ends after variant 9 or 10. While it is set, variant 9 ignores
     * movement input and slides down at velY 864.
     */
    public static boolean knockedBack;
    /**
     * Decremented each variant-9 tick while knockedBack is set, and knockedBack clears when it
     * drops below zero. Starting from 2 it goes to 1, then 0, then -1, so the slide lasts three
     * ticks unless the player lands first.
     */
    public static int bounceCount;
    public static Actor bounceSource;
    /**
     * Downward movement is summed in fixed units while in variant 3 and reset when entering
     * variant 2 or 3. Above 0x5000, landing kills the hero and updateHealth skips damage.
     */
    public int fallDistance;
    /**
     * Holds fixedY from the previous airborne tick, so that only the positive change per tick is
     * added to fallDistance.
     */
    public int lastFixedY;
    /**
     * While this is non-null, canCollide returns false and the player is not pushed out of other
     * actors.
     */
    public static Walker ridingObject;
    /**
     * Set to 30 on each turn. aimCamera blends the horizontal lead while it is positive.
     */
    public static int turnTimer;
    public static int lastOffsetX;
    /**
     * Countdown used by non-lockFlag drain damage. It is reset to 20 after each drain hit, so
     * continuous drain applies once every 21 ticks.
     */
    public int damageTick;
    public Actor fallbackTarget; // secondary hit target
    public int maxHealth; // the hero's maximum health, kept from level to level
    /**
     * Recomputed by updateDashAttack each attack tick. When set, the forward push in updateMotion
     * stops.
     */
    public static boolean nearEnemy;
    /**
     * While false, runBehavior calls advanceFrame(true) on each tick. initState clears it.
     */
    public static boolean initialized;
    /**
     * Set to 10 after a hit the player survives, and decremented once per runBehavior. While it is
     * positive, updateHealth applies no damage and takeDamage plays no sound.
     */
    public static int invulnerableTimer;

    public Player()
    {
        savedValues = new short[7];
    }

    /**
     * The static fields are shared by every Player, so they are reset here along with the
     * per-instance state before the position is aligned.
     */
    public final void initState(boolean full)
    {
        super.initState(full);
        attackDamage = 10;
        nearbyTarget = null;
        heldBy = null;
        attackerA = null;
        attackerB = null;
        bounceSource = null;
        initialized = false;
        invulnerableTimer = 0;
        turnTimer = 0;
        alignToGrid();
    }

    public final void saveState()
    {
        super.saveState();
        savedValues[0] = (short)maxHealth;
    }

    public final void restoreState()
    {
        super.restoreState();
        maxHealth = savedValues[0];
        // health is taken from maxHealth, and the aim offsets are cleared so the camera target is not
        // displaced after a restore.
        health = maxHealth;
        aimOffsetX = 0;
        aimOffsetY = 0;
    }

    // Queues damage for the next update; plays a sound when not invulnerable.
    public final void takeDamage(int amount)
    {
        // A dead player ignores further damage, and no sound plays.
        if (health <= 0)
            return;

        if (invulnerableTimer <= 0)
            GameScreen.playSound(1);

        // The damage is only summed here. updateHealth applies it on the next tick, or drops it if
        // the player is invulnerable then.
        pendingDamage += amount;
    }

    /**
     * The order of steps matters. updateCollision refreshes the neighbour flags before gapAhead
     * and aboutToLand read them. readInput runs before updateHealth and the variant handlers.
     * moveAndCollide runs after the handler, so velocities for a variant chosen this tick already
     * apply in the same tick.
     */
    public final void runBehavior()
    {
        if (!initialized)
            advanceFrame(true);

        if (invulnerableTimer > 0)
            invulnerableTimer--;

        updateCollision();

        // When the camera has a lower limit and the player's top is below the view bottom, the
        // hero dies at once. subState 5 and the fade are the same ones the end of variant 22 uses.
        if (GameScreen.maxCameraY != -1 && GameScreen.viewRect[3] < bounds[1])
        {
            hero.health = 0;
            hero.flags &= ~8;
            GameScreen.subState = 5;
            GameScreen.startFade();
            return;
        }

        // With flag 0x400 set, input, damage, state changes and movement are all skipped, and only
        // the camera follows.
        if ((flags & 0x400) != 0)
        {
            aimCamera();
            return;
        }

        short edgeX;
        int dir;
        // Bit 1 of flags means facing left: left input sets it and gives negative velX. The probe
        // therefore uses the left edge and steps one pixel left.
        if ((flags & 1) != 0)
        {
            edgeX = bounds[0];
            dir = -1;
        }
        else
        {
            edgeX = bounds[2];
            dir = 1;
        }

        // The probe looks one pixel beyond the leading edge and one pixel below the feet.
        gapAhead = GameScreen.tileAt(edgeX + dir, bounds[3] + 1) == -1;
        // The probe looks three pixels below the feet at the centre column, and only counts while
        // the player is moving down.
        aboutToLand = GameScreen.isGround(GameScreen.tileAt(posX, bounds[3] + 1 + 2)) && velY > 0;
        readInput();
        updateHealth();

        // Variants not listed here, such as 20, get no handler but are still moved and have the
        // camera aimed.
        switch (variant)
        {
        case 2:
        case 3:
        case 4:
            updateJump();
            break;

        case 1:
            updateWalk();
            break;

        case 0:
            updateIdle();
            break;

        case 17:
        case 18:
        case 21:
        case 22:
            updateDowned();
            break;

        case 12:
        case 13:
            updateHeadBump();
            break;

        case 14:
        case 15:
        case 16:
            updateDashAttack();
            break;

        case 8:
        case 9:
        case 10:
        case 11:
        case 19:
            updateRope();
            break;

        case 5:
        case 6:
        case 7:
            updateLedge();
            break;
        }

        moveAndCollide();
        aimCamera();
        // The attackers are cleared after use, so the next updateHealth sees only attackers
        // recorded since this tick ended.
        attackerB = null;
        attackerA = null;
    }

    /**
     * A fall deeper than 0x5000 fixed units, or dropping below the view, blocks rope and ledge
     * catches and face-ahead bumps.
     */
    public final boolean isFallingTooFar()
    {
        if (fallDistance > 0x5000)
            return true;

        if (GameScreen.maxCameraY != -1 && GameScreen.viewRect[3] < bounds[1])
            return true;

        return false;
    }

    /**
     * Moves the player sideways so that its edge sits one pixel outside the actor's bounds. If the
     * actor's right edge is 100 and the player's left edge is posX - 6, posX becomes 101 + 6 =
     * 107. When both have the same fixedX, the side is opposite to velX, or from facing when the
     * player is still. The move is undone if any of neighbour tiles 1 to 3 is impassable.
     */
    public final void separateFrom(Actor actor)
    {
        int origX = posX;
        int dir;
        if (fixedX == actor.fixedX)
        {
            if (velX > 0)
                dir = -1;
            else
            if (velX < 0)
                dir = 1;
            else
            if ((flags & 1) != 0)
                dir = 1;
            else
                dir = -1;
        }
        else
        if (fixedX > actor.fixedX)
            dir = 1;
        else
            dir = -1;

        if (dir == 1)
            setPosition((actor.bounds[2] + 1) - (bounds[0] - posX), posY);
        else
            setPosition((actor.bounds[0] - 1) - (bounds[2] - posX), posY);

        // Bounds and tile neighbours must be refreshed at the new position before the passability
        // test reads them.
        updateBounds();
        sampleTiles();

        byte tile1 = tileNeighbors[1];
        byte tile2 = tileNeighbors[2];
        byte tile3 = tileNeighbors[3];

        // Only posX is reverted, and posY is never changed by this method.
        if (!GameScreen.isPassable(tile1) || !GameScreen.isPassable(tile2) || !GameScreen.isPassable(tile3))
            setPosition(origX, posY);
    }

    /**
     * Sets velX and velY from the variant before the superclass moves the actor. Variants not
     * listed keep whatever velocities their handler or a previous tick left.
     */
    private void updateMotion()
    {
        if (variant == 1) // walking: no vertical speed
        {
            velY = 0;
        }
        else if (variant == 3) // airborne: track the distance fallen
        {
            // Air steering replaces velX outright instead of accelerating, so reversing in the air
            // is instant.
            if (pressLeft || holdUpLeft)
                velX = -1408;

            if (pressRight || holdUpRight)
                velX = 1408;

            int dy = 0;

            // Only downward movement is counted. Rising does not reduce the total.
            if (fixedY - lastFixedY > 0)
                dy += fixedY - lastFixedY;

            fallDistance += dy;
            lastFixedY = fixedY;
        }
        else if (variant == 2) // jump take-off
        {
            if (canClimb)
                velY = -1536;
            else
                velY = -1920;

            // Held direction input wins. Otherwise the jump goes in the facing direction, so a
            // jump always has horizontal speed.
            if (pressLeft || holdUpLeft)
                velX = -1408;
            else if (pressRight || holdUpRight)
                velX = 1408;
            else
                if ((flags & 1) != 0)
                    velX = -1408;
                else
                    velX = 1408;
        }
        else if (variant == 17) // hit reaction: stop moving once we land
        {
            if (grounded || heldBy != null)
                velX = 0;
            else
            {
                accelY = 256;

                // After variant 13 the hit reaction drops straight down with no horizontal drift.
                if (previousVariant == 13)
                    velX = 0;
            }

            if (canClimb)
            {
                accelY = 0;
                velY = 0;
            }
        }
        else if (variant == 14) // attack step: push forward only during the first frames
        {
            // The three attack steps differ only in push speed (1536, 2112, 1920) and length: two
            // frames here, three in variant 16. The push stops at a blocked front or a gap.
            if (frameIndex < 2 && !nearEnemy)
            {
                if (frontClear && !gapAhead)
                {
                    if ((flags & 1) != 0)
                        velX = -1536;
                    else
                        velX = 1536;
                }
                else
                    velX = 0;

                velY = 0;
            }
            else
            {
                velX = 0;
                velY = 0;
            }
        }
        else if (variant == 15) // attack step: push forward only during the first frames
        {
            if (frameIndex < 2 && !nearEnemy)
            {
                if (frontClear && !gapAhead)
                {
                    if ((flags & 1) != 0)
                        velX = -2112;
                    else
                        velX = 2112;
                }
                else
                    velX = 0;

                velY = 0;
            }
            else
            {
                velX = 0;
                velY = 0;
            }
        }
        else if (variant == 16) // attack step: push forward only during the first frames
        {
            if (frameIndex < 3 && !nearEnemy)
            {
                if (frontClear && !gapAhead)
                {
                    if ((flags & 1) != 0)
                        velX = -1920;
                    else
                        velX = 1920;
                }
                else
                    velX = 0;

                velY = 0;
            }
            else
            {
                velX = 0;
                velY = 0;
            }
        }

        // With canClimb set, velY gains 256 every tick. In variant 0 it is first zeroed, so an
        // idle player moves at exactly 256 each tick.
        if (canClimb)
        {
            if (variant == 0)
                velY = 0;

            velY += 256;
        }

        // The division truncates toward zero, so -1408 becomes -704 and 1 becomes 0.
        if (pendingFlag)
            velX /= 2;
    }

    /**
     * Wraps the superclass move with velocity setup before it, and camera clamping and actor
     * push-out after it.
     */
    public final void moveAndCollide()
    {
        updateMotion();

        int startX = posX;
        int startY = posY;

        super.moveAndCollide();

        // If a diagonal airborne move (hero in variant 3) left the position unchanged, posX is
        // nudged 8 pixels in the direction of velX to free the player.
        if (startX == posX && startY == posY && velY != 0 && velX != 0 && hero.variant == 3)
        {
            if (velX > 0)
                posX += 8;
            else
                posX -= 8;

            setPosition(posX, posY);
        }

        updateCollision();
        int newX = posX;
        int newY = posY;
        // Clamps the player to the camera range. With a right limit of 320 and bounds[2] - posX =
        // 6, posX becomes 314.
        int rightLimit = GameScreen.maxCameraX + GameScreen.SCREEN_W;
        int leftLimit = GameScreen.minCameraX;
        int topLimit = GameScreen.minCameraY;

        if (bounds[2] > rightLimit)
            newX = rightLimit - (bounds[2] - posX);

        // The left clamp is applied after the right one, so it wins when both apply.
        if (bounds[0] < leftLimit)
            newX = posX - bounds[0] + leftLimit;

        // The top limit is enforced only in variant 10.
        if (bounds[1] < topLimit && variant == 10)
            newY = posY - bounds[1] + topLimit;

        setPosition(newX, newY);

        if (canCollide())
        {
            int dir;
            // The arithmetic shift rounds down. velX -200 gives -1, but velX 200 gives 0, and then
            // the facing direction is used instead.
            if ((dir = velX >> 8) == 0)
                if ((flags & 1) != 0)
                    dir = -1;
                else
                    dir = 1;

            Actor collider;
            if ((collider = findCollider(dir, 0)) != null)
                separateFrom(collider);
        }
    }

    /**
     * No push-out happens while riding, in variants 5, 6, 7, 12, 13 or 17, in variant 3 with a
     * blocked front, or when the back is not clear.
     */
    private boolean canCollide()
    {
        if (ridingObject != null || variant == 6 || variant == 7 || variant == 5 || variant == 12 || variant == 13 || !frontClear && variant == 3 || variant == 17 || !isBackClear())
            return false;

        return true;
    }

    /**
     * Widens each candidate's bounds by dx and dy on the matching side, tests overlap with the
     * player, and restores them with updateBounds. Only living type-11 actors that have flag
     * 0x8000 and are not in variant 10 are tested, and the first match is returned.
     */
    private Actor findCollider(int dx, int dy)
    {
        updateBounds();

        for (int i = 0; i < targetCount; i++)
        {
            Actor other;

            if ((other = targetActors[i]).health <= 0 || other.type != 11 || other.type == 11 && other.variant == 10 || (other.flags & 0x8000) == 0)
                continue;

            if (dx > 0)
                other.bounds[2] += dx;
            else
                other.bounds[0] += dx;

            if (dy > 0)
                other.bounds[3] += dy;
            else
                other.bounds[1] += dy;

            if (rectsOverlap(super.bounds, other.bounds))
            {
                // The widened bounds are restored before returning as well as on a miss, so no
                // candidate keeps the enlarged rectangle.
                other.updateBounds();
                return other;
            }

            other.updateBounds();
        }

        return null;
    }

    /**
     * Besides switching variant, this records extra in pendingAction for queueState and restarts
     * fall tracking when entering 2 or 3. On take-off it also applies the facing from held input.
     */
    public final void setVariantWithOffset(int newVariant, int extra)
    {
        pendingAction = extra;
        super.setVariantWithOffset(newVariant, extra);

        if (newVariant == 3 || newVariant == 2)
        {
            fallDistance = 0;
            lastFixedY = fixedY;
        }

        // This checks the variant after the superclass call, not newVariant.
        if (variant == 2)
        {
            if (pressLeft || holdUpLeft)
                flags |= 1;

            if (pressRight || holdUpRight)
                flags &= ~1;
        }
    }

    public final void setVariant(int newVariant)
    {
        // Passing -1 also sets pendingAction to -1.
        setVariantWithOffset(newVariant, -1);
    }

    public final boolean overlapsAttack(Actor actor)
    {
        // An actor's attackBox counts only while its flag 0x10000 is set.
        if ((actor.flags & 0x10000) != 0 && rectsOverlap(super.bounds, actor.attackBox))
            return true;

        return false;
    }

    /**
     * The fixed position read before drawing is put back afterwards with setFixedPosition, so the
     * simulation continues from it.
     */
    public final void render(Graphics graphics, int drawX, int drawY)
    {
        int fx = fixedX;
        int fy = fixedY;

        super.render(graphics, drawX, drawY);
        setFixedPosition(fx, fy);
    }

    private void readInput()
    {
        // Left, right and down accept pressed or held keys. Up, up-left, up-right and attack
        // accept only newly pressed keys. holdUpLeft and holdUpRight read the held state of
        // the same bits as pressUpLeft and pressUpRight.
        pressLeft = (GameScreen.keysPressed & 0x104) != 0 || (GameScreen.keysHeld & 0x104) != 0;
        pressRight = (GameScreen.keysPressed & 0x408) != 0 || (GameScreen.keysHeld & 0x408) != 0;
        pressUp = (GameScreen.keysPressed & 0xe1) != 0;
        pressDown = (GameScreen.keysPressed & 0x1002) != 0 || (GameScreen.keysHeld & 0x1002) != 0;
        pressUpLeft = (GameScreen.keysPressed & 0x20) != 0;
        pressUpRight = (GameScreen.keysPressed & 0x80) != 0;
        holdUpLeft = (GameScreen.keysHeld & 0x20) != 0;
        holdUpRight = (GameScreen.keysHeld & 0x80) != 0;
        pressAttack = (GameScreen.keysPressed & 0x40200) != 0;
    }

    /**
     * By default the camera aims 5 pixels ahead of the facing direction and 25 above. In variants
     * 12 and 13 it aims at the position itself. A non-zero aim offset replaces the horizontal
     * lead, adds to the vertical one and skips the turn blend.
     */
    public final void aimCamera()
    {
        if (health <= 0)
            return;

        GameScreen game = GloftBEOW.gameScreen;

        int topX = 5;
        int topY = -25;

        if ((flags & 1) != 0)
            topX = -5;

        if (variant == 13 || variant == 12)
        {
            topX = 0;
            topY = 0;
        }

        if (aimOffsetX == 0 && aimOffsetY == 0)
        {
            // Eases the camera target from the last offset to the new one during a turn. Going from -5 to
            // 5 with turnTimer 15 gives -5 + 10 * 15 / 30 = 0.
            if (turnTimer > 0)
                topX = lastOffsetX + (topX - lastOffsetX) * (30 - turnTimer) / 30;

            game.setCameraTarget(posX + topX, posY + topY);
        }
        else
        {
            game.setCameraTarget(posX + aimOffsetX, posY + topY + aimOffsetY);
        }

        // The timer drops by 5 per call, and only outside variants 0 and 9. A 30-tick turn
        // therefore takes six calls there.
        if (turnTimer > 0 && variant != 0 && variant != 9)
        {
            turnTimer -= 5;
            // The stored value is the blended one, so the next call blends from this point rather
            // than from the old side.
            lastOffsetX = topX;
        }
    }

    /**
     * Runs the attack chain 14, 15, 16 and back to 0. nearEnemy is set when the nearest target
     * within 70 by 16 overlaps the player. Each step falls if the ground is gone, and otherwise
     * queues the next step.
     */
    private void updateDashAttack()
    {
        nearEnemy = false;
        int nearest;

        if(variant == 14 || variant == 15 || variant == 16)
        {
            if((nearest = findNearest(70, 16)) != -1)
                if(rectsOverlap(targetActors[nearest].bounds, bounds))
                    nearEnemy = true;
        }
        switch(variant)
        {
        case 14:
            if(!fallIfNoGround())
            {
                queueState(15, 0);
                return;
            }
            break;

        case 15:
            if(!fallIfNoGround())
            {
                queueState(16, 0);
                return;
            }
            break;

        case 16:
            if(!fallIfNoGround())
                if((flags & 0x10) != 0)
                    setVariantWithOffset(0, 0);
            break;
        }
    }

    /**
     * Once the animation ends (flag 0x10), this switches to pendingAction. Before that, pressing
     * attack stores next. In variant 14, pressing attack sets pendingAction to 15, and the
     * animation end then enters 15 with offset 0.
     */
    private void queueState(int next, int offset)
    {
        if((flags & 0x10) != 0)
            setVariantWithOffset(pendingAction, offset);
        else 
            if(pressAttack)
                pendingAction = next;
    }

    private void updateRope()
    {
        // Unlike readInput's pressUp and pressDown, these accept either pressed or held keys. The
        // down mask 0x3802 is wider than pressDown's.
        int btnUp = (
                (GameScreen.keysPressed & 0xe1) == 0 && 
                (GameScreen.keysHeld & 0xe1) == 0 ? 
                        0 : 1);
        int btnUpLeft =    (((GameScreen.keysPressed & 0x20)  == 0 && (GameScreen.keysHeld & 0x20) == 0) ? 0 : 1);
        int btnUpRight =    ((GameScreen.keysPressed & 0x80)  == 0 && (GameScreen.keysHeld & 0x80) == 0) ? 0 : 1;
        int btnDown=((GameScreen.keysPressed & 0x3802) == 0 && (GameScreen.keysHeld & 0x3802) == 0) ? 0 : 1;
        int btnDownLeft=  ((GameScreen.keysPressed & 0x800)          == 0 && (GameScreen.keysHeld & 0x800) == 0) ? 0 : 1;
        int btnDownRight=  ((GameScreen.keysPressed & 0x2000)        == 0 && (GameScreen.keysHeld & 0x2000) == 0) ? 0 : 1;

        switch(variant)
        {
        case 10:
            // In variant 10 several checks can each switch the variant on the same tick, so the
            // last one that fires wins. A grounded player always ends in variant 0.
            if(offRope)
            {
                setVariantWithOffset(3, 3);
                accelY = 640;
                return;
            }
            // With no movement input, the player returns to variant 9.
            if(pressLeft || pressRight|| btnUp != 0|| btnDown != 0)
            {
            } else
            {
                setVariantWithOffset(9, 9);
            }
            if(!ropeAbove && btnUp != 0)
            {
                setVariantWithOffset(9, 9);
            }
            if(!ropeAbove)
                if(ropeTopAbove)
                {
                    setVariantWithOffset(11, 11);
                } else
                if(!ropeAtCenter)
                {
                    setVariantWithOffset(3, 3);
                    accelY = 640;
                }
            if(grounded)
                setVariantWithOffset(0, 0);
            break;

        case 8:
            // When the animation ends, the facing-left bit is cleared before the hold in variant 9
            // begins.
            if((flags & 0x10) != 0)
            {
                flags &= ~1;
                setVariantWithOffset(9, 9);
                knockedBack = false;
            }
            break;

        case 9:
            if(!ropeAbove)
            {
                setVariantWithOffset(3, 3);
                accelY = 640;
                knockedBack = false;
            }
            // During knockback, input is ignored until bounceCount runs out or the player lands.
            if(knockedBack)
            {
                if(--bounceCount < 0)
                    knockedBack = false;
                if(grounded)
                {
                    setVariantWithOffset(0, 0);
                    knockedBack = false;
                }
            } else
            {
                if(pressLeft || pressRight || btnDown != 0)
                    setVariantWithOffset(10, 11);
                if(btnUp != 0 && ropeAbove)
                    setVariantWithOffset(10, 11);
            }
            break;

        case 19:
            if((flags & 0x10) != 0)
            {
                flags &= ~1;
                setVariant(9);
                knockedBack = false;
            }
            break;

        case 11:
            // Finishing variant 11 lifts the player by 0x1e80 fixed units and hands over to idle.
            if((flags & 0x10) != 0)
            {
                flags &= ~1;
                setFixedPosition(fixedX, fixedY - 0x1e80);
                setVariantWithOffset(0, 0);
            }
            break;
        }
        // Turning on the rope starts the same 30-tick camera blend used when idle.
        if(variant == 9|| variant == 10)
        {
            if(pressLeft)
            {
                flags |= 1;
                turnTimer = 30;
            }
            if(pressRight)
            {
                flags &= ~1;
                turnTimer = 30;
            }
        }
        if(variant == 10)
        {
            // Velocities are zeroed each tick, so the player moves only while a key is held. Up
            // and down return early, and diagonal keys add horizontal speed of 768.
            velY = 0;
            velX = 0;
            if(pressLeft || btnUpLeft != 0|| btnDownLeft != 0)
                velX = -768;
            else
            if(pressRight || btnUpRight != 0|| btnDownRight !=0)
                velX = 768;
            if(btnUp != 0)
            {
                velY = -864;
                return;
            }
            if(btnDown != 0)
            {
                velY = 864;
                return;
            }
        } else
        if(variant == 9 && knockedBack)
            velY = 864;
    }

    /**
     * Handles variants 5, 6 and 7. Variant 5 climbs with up or drops with down. Variant 6 becomes
     * 5 when its animation ends. Variant 7 shifts the camera target and then moves the player onto
     * the ledge.
     */
    private void updateLedge()
    {
        if(variant == 5)
        {
            if(pressUp)
                setVariantWithOffset(7, 0);
            if(pressDown)
            {
                setVariantWithOffset(3, 0);
                accelY = 640;
                // updateJump decrements pauseTimer before testing it, and allows a ledge catch in
                // variant 3 only below zero. From 2, that happens on the third airborne tick, so
                // the player does not re-catch the ledge just dropped from.
                pauseTimer = 2;
            }
        } else
        if(variant == 6)
        {
            if((flags & 0x10) != 0)
                setVariantWithOffset(5, 5);
        } else
        if(variant == 7)
        {
            // The camera target moves 10 pixels forward and 10 up each tick. After 4 ticks facing
            // right the offset is (40, -40).
            aimOffsetX += (flags & 1) != 0 ? -10 : 10;
            aimOffsetY -= 10;
            if((flags & 0x10) != 0)
            {
                aimOffsetX = 0;
                aimOffsetY = 0;
                // The final jump of 0x1a00 forward and 0x1e80 up replaces the camera offset, which
                // is cleared first.
                if((flags & 1) != 0)
                    setFixedPosition(fixedX - 0x1a00, fixedY - 0x1e80);
                else
                    setFixedPosition(fixedX + 0x1a00, fixedY - 0x1e80);
                setVariantWithOffset(0, 0);
            }
        }
    }

    /**
     * Handles variants 2, 3 and 4: take-off, airborne and landing. Rope catches are tried first,
     * and ledge catches, head bumps and fatal landings are checked in that order in variant 3.
     */
    private void updateJump()
    {
        pauseTimer--;
        // After a switch to 19, the following variant tests no longer match, so nothing else runs
        // this tick.
        if(ropeAbove && !isFallingTooFar())
        {
            slideAlong((flags & 1) == 0, 66, 1);
            setVariantWithOffset(19, 11);
        }
        if(variant == 2)
        {
            // No catch is made when the previous variant was 5. With ledgeCovered set, the player
            // is only snapped to ledgeRowY + 28 and keeps jumping.
            if(ledgeAhead && previousVariant != 5)
            {
                slideAlong((flags & 1) == 0, 65, 0);
                if(ledgeCovered)
                    setPosition(posX, ledgeRowY + 28);
                else
                {
                    setVariantWithOffset(6, 7);
                    setPosition(posX, ledgeHangY);
                }
            } else
            {
                if(pressLeft || holdUpLeft)
                    flags |= 1;
                if(pressRight || holdUpRight)
                    flags &= ~1;
            }
            // At the end of the take-off animation, flag 0x80 is set and the player falls under
            // 640 gravity.
            if((flags & 0x10) != 0)
            {
                flags |= 0x80;
                setVariantWithOffset(3, 4);
                accelY = 640;
                return;
            }
        } else
        if(variant == 3)
        {
            // Reversing in the air flips facing and refreshes collision, so the ledge probes that
            // follow look on the new side.
            if((pressLeft || holdUpLeft) && (flags & 1) == 0 || (pressRight || holdUpRight) && (flags & 1) != 0)
            {
                if((flags & 1) == 0)
                    flags |= 1;
                else
                    flags &= ~1;
                updateCollision();
            }
            if(ledgeAhead && !isFallingTooFar() && heldBy == null)
            {
                slideAlong((flags & 1) == 0, 65, 0);
                // If slideAlong leaves ledgeAhead false, nothing else runs this tick.
                if(!ledgeAhead)
                    return;
                if(pauseTimer < 0)
                    if(ledgeCovered)
                        setPosition(posX, ledgeRowY + 28);
                    else
                    {
                        setVariantWithOffset(6, 7);
                        setPosition(posX, ledgeHangY);
                    }
            } else
            {
                if(pressLeft || holdUpLeft)
                    flags |= 1;
                if(pressRight || holdUpRight)
                    flags &= ~1;
            }
            if(lowLedgeAhead)
                setVariantWithOffset(7, 0);
            if(faceAhead && !grounded && !isFallingTooFar())
                setVariantWithOffset(12, 13);
            // Landing kills the hero when fallDistance exceeds 0x5000, and the same test is
            // repeated below for the grounded case.
            if(aboutToLand && !grounded && variant != 6)
            {
                if(fallDistance > 0x5000)
                {
                    health = 0;
                    setVariant(22);
                } else
                {
                    setVariantWithOffset(4, 0);
                    accelY = 640;
                }
            }
            if(grounded || heldBy != null)
            {
                if(fallDistance > 0x5000)
                {
                    health = 0;
                    setVariant(22);
                    return;
                }
                stepWithOffsets(4, -1, 3);
            }
        } else
        if(variant == 4)
        {
            // Once on the ground, all motion stops. Direction input or the end of the animation
            // returns the player to idle.
            if(grounded || heldBy != null)
            {
                accelY = 0;
                velX = 0;
                velY = 0;
                if(pressLeft || pressRight)
                    setVariant(0);
            }
            if((flags & 0x10) != 0)
                setVariant(0);
        }
    }

    /**
     * Walking needs ground. Releasing or reversing the direction returns to idle, where the turn
     * is handled. Up catches a low ledge or jumps, and attack starts the combo. The attack switch
     * runs last, so it overrides the others.
     */
    private void updateWalk()
    {
        if(!grounded && heldBy == null)
        {
            setVariantWithOffset(3, 3);
            accelY = 640;
            return;
        }
        if(variant == 1)
        {
            if(!(pressLeft || pressRight) || pressRight && (flags & 1) != 0 || pressLeft && (flags & 1) == 0)
                setVariant(0);
            if(pressUp || pressUpLeft || pressUpRight)
                if(lowLedgeAhead)
                {
                    setVariantWithOffset(6, 7);
                    setPosition(posX, ledgeHangY);
                } else
                {
                    // The step offset is 2 when facing right and 0 when facing left.
                    stepWithOffsets(2, (flags & 1) == 0 ? 2 : 0, -1);
                }
            if(pressAttack)
            {
                setVariantWithOffset(14, 0);
                return;
            }
        }
    }

    /**
     * When the animation of 12 ends, the player enters 13 moving down at 1728. Variant 13 falls on
     * once the face is clear, or goes idle on landing.
     */
    private void updateHeadBump()
    {
        if(variant == 12)
        {
            if((flags & 0x10) != 0)
            {
                setVariantWithOffset(13, 13);
                velY = 1728;
            }
        } else
        if(variant == 13)
        {
            if(!faceAhead && !grounded)
            {
                setVariantWithOffset(3, 3);
                velY = 1920;
                return;
            }
            if(grounded || heldBy != null)
                setVariantWithOffset(0, 0);
        }
    }

    /**
     * Returns true after switching to a fall, so callers can skip their ground-only logic.
     */
    private boolean fallIfNoGround()
    {
        if(!grounded && heldBy == null)
        {
            setVariantWithOffset(3, 3);
            accelY = 640;
            return true;
        }
        return false;
    }

    /**
     * Pressing toward the facing direction starts a walk at ±1664. Pressing away only turns and
     * starts the camera blend, so walking begins on a later tick.
     */
    private void updateIdle()
    {
        if(fallIfNoGround())
            return;
        if(variant == 0)
        {
            if(pressLeft && (flags & 1) != 0 || pressRight && (flags & 1) == 0)
            {
                setVariantWithOffset(1, 1);
                velX = (flags & 1) != 0 ? -1664 : 1664;
                accelX = 0;
                accelY = 0;
            } else
            if(pressLeft || pressRight)
            {
                if((flags & 1) == 0)
                    flags |= 1;
                else
                    flags &= ~1;
                turnTimer = 30;
            }
            if(pressUp || pressUpLeft || pressUpRight)
                if(ropeAbove)
                    setVariantWithOffset(8, 8);
                else
                    stepWithOffsets(2, (flags & 1) != 0 ? 0 : 2, -1);
            if(pressAttack)
            {
                // Before the attack starts, the player turns toward the nearest target within 70
                // by 16.
                faceNearby(70, 16);
                setVariantWithOffset(14, 0);
            }
        }
    }

    private void updateDowned()
    {
        if(variant == 17) // hit reaction
        {
            // When the hit animation ends after a rope variant, the player returns to variant 9
            // with a three-tick knockback. Otherwise it goes idle, or falls if there is no ground.
            if((flags & 0x10) != 0)
                if(previousVariant == 10 || previousVariant == 9)
                {
                    knockedBack = true;
                    bounceCount = 2;
                    setVariantWithOffset(9, 9);
                } else
                if(grounded || heldBy != null)
                {
                    setVariantWithOffset(0, 0);
                } else
                {
                    setVariantWithOffset(3, 3);
                    accelY = 640;
                    return;
                }
        } else
        if(variant == 18)
        {
            if((flags & 0x10) != 0)
                setVariantWithOffset(0, 0);
        } else
        if(variant == 21)
        {
            // A hero that died in the air switches to 22 on landing, or just before, when
            // aboutToLand is set.
            if(grounded || heldBy != null || aboutToLand)
                setVariant(22);
        } else
        if(variant == 22 && (flags & 0x10) != 0)
        {
            velX = 0;
            velY = 0;
            accelX = 0;
            accelY = 0;
            GameScreen.subState = 5;
            GameScreen.startFade();
        }
    }

    /**
     * Also sets the other actor's flag 0x800 when the player is to its left. The player's own
     * attackBox is checked first, then that of fallbackTarget. fallbackTarget is never tested
     * against itself.
     */
    public final int getDamageFor(Actor other)
    {
        if (posX - other.posX < 0)
            other.flags |= 0x800;
        else
            other.flags &= ~0x800;

        if ((flags & 0x10000) != 0 && rectsOverlap(other.bounds, attackBox))
        {
            switch (variant)
            {
            // In these variants, types with typeFlags bit 1 take no damage from the attackBox
            // overlap.
            case 0:
            case 1:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 19:
                if ((typeFlags[other.type] & 1) != 0)
                    return 0;
                break;
            }

            return attackDamage;
        }

        if (fallbackTarget != null && fallbackTarget != other && (fallbackTarget.flags & 0x10000) != 0 && rectsOverlap(other.bounds, fallbackTarget.attackBox))
            return fallbackTarget.attackDamage;
        else
            return 0;
    }

    private void updateHealth()
    {
        boolean hit = false;

        // No damage is taken in variants 17 or 22, or while invulnerable.
        if (variant != 17 && variant != 22 && invulnerableTimer <= 0)
        {
            if (fallDistance > 0x5000)
                return;

            if (pendingDamage > 0)
            {
                // A hit cancels the ledge-climb camera offset.
                aimOffsetX = 0;
                aimOffsetY = 0;
                health -= pendingDamage;
                hit = true;
            }

            if (drainDamage > 0)
            {
                // With lockFlag set, the drain applies every tick. Otherwise it applies every 21
                // ticks through damageTick.
                if (lockFlag)
                {
                    health -= drainDamage;
                    hit = true;
                }
                else if (--damageTick < 0)
                {
                    damageTick = 20;
                    health -= drainDamage;
                    hit = true;
                }
            }
        }

        // pendingDamage is cleared on every tick that reaches this line. Damage queued while
        // invulnerable, or while in variant 17 or 22, is therefore dropped rather than held over.
        // The early return on a long fall skips this line, so during such a fall queued damage is
        // kept.
        pendingDamage = 0;

        if (hit)
        {
            int nextState = 0;

            // A survived hit grants 10 ticks of invulnerability. It leads to variant 18 when an
            // attacker was recorded, otherwise to 17. A fatal hit leads to 22 on the ground or 21
            // in the air.
            if (health > 0)
            {
                invulnerableTimer = 10;

                if (attackerA != null || attackerB != null)
                    nextState = 18;
                else
                    nextState = 17;
            }
            else if (grounded)
                nextState = 22;
            else
                nextState = 21;

            if (nextState > 0)
            {
                setVariant(nextState);

                // The variant is checked after setVariant. The knockback pushes away from the
                // recorded attacker at 768.
                if (variant == 18)
                {
                    Actor actor = attackerA != null ? attackerA : attackerB;
                    velX = actor.fixedX > fixedX ? -768 : 768;
                }
                else if (variant == 21)
                    accelY = 640;
            }
        }
    }

    public final int getLinkedX(int which)
    {
        int index;

        // A which of 0 uses linkIndex directly; any other value uses the chain end from
        // carrierIndex. When that gives -1, the player's own value is used.
        if ((index = which == 0 ? linkIndex : findRoot(carrierIndex)) == -1)
            return fixedX;
        else
            return actors[index].fixedX;
    }

    public final short[] getLinkedBounds(int which)
    {
        int index;

        // Uses the same index rule as getLinkedX. The array itself is returned, so callers that
        // change it change that actor's bounds.
        if ((index = which == 0 ? linkIndex : findRoot(carrierIndex)) == -1)
            return bounds;
        else
            return actors[index].bounds;
    }

    public final boolean overlaps(short[] rect, boolean useLocal)
    {
        if (rect == null)
            return false;

        // With useLocal set, or with no linkIndex, the player's own bounds are compared.
        if (linkIndex != -1 && !useLocal)
            return rectsOverlap(rect, actors[linkIndex].bounds);
        else
            return rectsOverlap(rect, bounds);
    }

    /**
     * Turns to face the nearest target within range. Returns false only when a target is found and
     * lies below the player (greater posY).
     */
    private boolean faceNearby(int maxDx, int maxDy)
    {
        int index;

        if ((index = findNearest(maxDx, maxDy)) != -1)
        {
            boolean targetLeft = (targetActors[index].posX < posX);
            boolean facingLeft = ((flags & 1) != 0);

                if (targetLeft ^ facingLeft)
                {
                    if ((flags & 1) == 0)
                        flags |= 1;
                    else
                        flags &= ~1;
                }

                if (targetActors[index].posY > posY)
                    return false;
        }

        return true;
    }

    /**
     * Only types with typeFlags bit 1 are considered. The vertical distance must be at most maxDy
     * and the horizontal distance strictly less than maxDx. maxDx shrinks to each match, so
     * targets at 50 and then 30 pick the one at 30. A later target also at 30 is not chosen, so
     * ties keep the earlier index.
     */
    private int findNearest(int maxDx, int maxDy)
    {
        boolean found = false;
        int      nearest = 0;
        int      absX = 0;
        int      absY = 0;

        for (int i = 0; i < targetCount; i++)
        {
            Actor tmp = targetActors[i];

            if ((typeFlags[tmp.type] & 1) != 0)
            {
                absY = Math.abs(posY - tmp.posY);

                if (absY <= maxDy)
                {
                    absX = Math.abs(posX - tmp.posX);

                    if (absX < maxDx)
                    {
                        found   = true;
                        nearest = i;
                        maxDx   = absX;
                    }
                }
            }
        }

        if (found)
            return nearest;
        else
            return -1;
    }

    /**
     * Follows linkIndex links to the last actor in the chain. Returns -1 only when the start index
     * is -1.
     */
    private static int findRoot(int index)
    {
        while(index != -1)
        {
            if(actors[index].linkIndex == -1)
                return index;
            index = actors[index].linkIndex;
        }
        return -1;
    }

}
