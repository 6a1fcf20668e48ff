final class GameActor implements GameConfig, LevelData {

    /**
     * Direction the actor faces, 0 or 1; updateFlags turns 0 into a set bit 0 of flags and 1 into
     * a cleared bit 0, and other values leave the bit alone.
     */
    int facing = 1;
    int health;
    int maxHealth;
    /**
     * Current state of the per-kind state machine; the player changes it through setState, enemies
     * through setStateAndAnim, and spawners assign it directly.
     */
    int state;
    /**
     * Forward link in the list named by listIndex; updateAll and reinsertMoved read it before a
     * step that may unlink the actor, because unlink clears it.
     */
    GameActor nextActor;
    private GameActor prevActor;
    /**
     * Record id from a[1]; findById matches on it, sortKey uses it modulo 50 as a tie-breaker, and
     * computeBox uses its negation to build a box for frames with no box data.
     */
    private int uniqueId;
    /**
     * A dormant actor is skipped by player and enemy updates, not drawn, not hit by chooseTarget
     * and not counted by isPathBlocked; messages 20 and 21 toggle it.
     */
    boolean dormant = false;
    /**
     * Paused actors keep animating but skip their logic; messages 22 and 23 toggle it, and arena
     * entry clears it for the enemies of that arena.
     */
    boolean paused = false;
    boolean animFrozen = false;
    private int moveTimer = 0;
    /**
     * Behaviour selector; -1 marks the actor for removal, which happens when updateAll next
     * reaches it and unlinks it.
     */
    int kind;
    /**
     * Positions are fixed-point with 8 fractional bits, as every ">> 8" to pixels shows; 256 units
     * are one pixel, so 7680 is 30 pixels.
     */
    int posX;
    int posY;
    /**
     * Highest-weighted part of sortKey, so it decides list order before y does; most kinds get 10
     * + a[8], kind 3 gets -1 so it sorts first, and message 25 overwrites it.
     */
    private int spawnDelay;
    /**
     * Pixel position on screen, refreshed by updateScreenPos from the fixed-point position minus
     * the map scroll offset.
     */
    int screenX;
    int screenY;
    /**
     * Position recorded at the last reinsertMoved; starting at -1 makes the first pass treat the
     * actor as moved.
     */
    private int lastX = -1;
    private int lastY = -1;
    /**
     * Bit field: bit 0 mirrors facing, the low four bits are copied to the animator, 0x1000
     * enables a trigger, 0x2000 makes it disable itself after firing, and 0x4000 marks it as
     * already fired while its target stays inside.
     */
    int flags;
    /**
     * Per-kind parameter array whose size and slot meaning depend on kind, set in setupFromData
     * and, for enemies, completed from a stat record in initSprite.
     */
    int props[];
    /**
     * Two flags used by players and enemies; [1] draws frame 65 of actor sprite 0 above the actor,
     * and for enemies [0] means a shot is in flight at props[5], props[6].
     */
    boolean boolFlags[];
    /**
     * Rectangle as [left, top, right, bottom] in fixed-point units, used by triggers and regions
     * for containment tests and grown lazily by getBounds for others.
     */
    int bounds[];

    public Animator animator;
    /**
     * Index of the sprite slot, or -1 for none; the 0x10000000 bit makes isOnScreen and drawAll
     * treat the actor as visible, and the low 28 bits pick the slot.
     */
    int spriteIndex = -1;
    private int frameStart = 0;
    /**
     * Animation sequence the animator starts with, taken from a[6].
     */
    private int animId = 0;
    /**
     * Enemy behaviour variant from a[5], clamped to 0 or 1; variant 1 keeps a distance and shoots,
     * variant 0 closes in and attacks in contact.
     */
    int variant = 0;

    /**
     * Set for a kind 5 record with a[9] == 0; such an actor animates but never runs the input and
     * movement block.
     */
    private boolean passive = false;

    /**
     * Set while the player is in a hurt, boost-toggle or counter-recoil state and cleared when
     * setState enters state 0.
     */
    static boolean attacking = false;
    static boolean alertMode = false;
    /**
     * Selects the shield behaviour: -1 disables the shield, and 0 makes the shield end heal the
     * player by 35; it also indexes patrolSeq for the shield damage dealt to enemies.
     */
    static int mode = -1;

    private static AnimatedSprite effectSprites[] = null;
    private static boolean effectLoaded[] = null;
    private static boolean effectReady[] = null;

    static AnimatedSprite actorSprites[] = null;
    static boolean actorLoaded[] = null;
    static boolean actorReady[] = null;

    /**
     * Counts remaining updateAll calls of hit stop; onFrameEnd sets it to 5 when attack sequence 4
     * plays, and moveToward halves its step while it is positive.
     */
    static int hitStopTimer = 0;
    static int speedScale = 1;
    static int idCounter = 1;
    /**
     * Per-kind scratch values: for the player [0] is an extra x push in pixels, [2] the previous x
     * and [3]/[4] the held directions; for enemies [0]/[1] are velocities, [2] a timer, [3]/[4]
     * hit counters, [5] recovery frames and [6] the spawner id; for spawners [0] is the live count
     * and [1] a timer.
     */
    private int stateVars[];
    /**
     * Heads of the three actor lists; a null head means an empty list.
     */
    static GameActor actorLists[] = new GameActor[3];
    private int listIndex = -1;
    /**
     * Alternates between 0 and 1 on each player draw while boosting, choosing the frame of the
     * boost overlay.
     */
    private static int flickerFrame = 0;
    /**
     * While true, the kind 3 HUD icon jumps up by 6 pixels on every odd coins value.
     */
    private static boolean shaking = false;
    /**
     * Milliseconds the charge key has been held while idle; reaching 1000 starts the charge states
     * 37 to 39.
     */
    private static int chargeTime;
    /**
     * Last player position that was walkable during frames 1 or 2 of the walk cycle, restored when
     * walking pushes the player into an enemy.
     */
    private static int safeX;
    private static int safeY;
    /**
     * State waiting to be applied by chooseDirection, or -1 for none; queueState fills it when the
     * player is not idle.
     */
    private static int pendingState;
    /**
     * Direction indices 0 to 3 into dirX and dirY; 0 and 1 form the vertical pair and 2 and 3 the
     * horizontal pair, with 3 giving facing 1 and 2 giving facing 0.
     */
    private static int primaryDir;
    private static int lastDir;
    private static int secondaryDir;
    private static int queuedDir;
    /**
     * Player velocity in fixed-point units; the per-frame move is velocity * 6 * frameDelta >> 10.
     */
    private static int velX;
    private static int velY;
    /**
     * After a hit, further hits of 100 or less are ignored until hitCooldown, in frame time, runs
     * out from 500.
     */
    private static boolean recentlyHit = false;
    private static int hitCooldown;
    static GameActor lastTarget;
    /**
     * Row of GameCanvas.animFrames whose slot 4 gives hitDamage; -1 outside the attack states.
     */
    private static int weaponIndex;
    static boolean boosting;
    private static boolean shieldUp;
    private static int hitDamage;
    /**
     * Set when an attack key is pressed during an attack; at the end of the attack animation it
     * chains 63 and 64 instead of returning to idle.
     */
    private static boolean hintShown = false;
    /**
     * Shield stun time left in state 125, started at 3000 by setState(124).
     */
    private static int stunTime;
    /**
     * Single pickup shared by all enemies: position, type (1 heals, 2 adds a continue) and sprite
     * frame; a new kill replaces any pickup still flying.
     */
    private static int effectX = 0;
    private static int effectY = 0;
    private static int effectType = 0;
    private static int effectFrame = 0;
    private static boolean effectActive = false;
    /**
     * Cleared at the start of each enemy update and set when the death animation ends;
     * setStateAndAnim(4) reads it for type 3 enemies.
     */
    private boolean attackDone;
    /**
     * For enemies, marks them as dying so the last-of-group checks ignore them; for spawners,
     * marks the total as used up so state 0 no longer restarts them.
     */
    private boolean finished;

    /**
     * Countdown in frame time; the enemy and player updates subtract frameDelta from it.
     */
    private int cooldown;

    GameActor() {
        animator = null;
    }

    /**
     * Fills the actor from the record before inserting it, because addToList places it by sortKey,
     * which needs spawnDelay, posY and uniqueId already set.
     */
    public static GameActor createActor(int initData[]) {
        GameActor a;
        (a = new GameActor()).setupFromData(initData);
        if (a.kind == 7)
            addToList(a, 1);
        else
            addToList(a, 0);
        return a;
    }

    /**
     * Must run before setupFromData, which marks slots in actorLoaded and effectLoaded; six actor
     * slots cover spriteIndex 0 for the player, 1 + a[13] for enemies and 5 for kind 9.
     */
    public static void initArrays() {
        effectSprites = new AnimatedSprite[2];
        effectLoaded = new boolean[2];
        effectReady = new boolean[2];
        actorSprites = new AnimatedSprite[6];
        actorLoaded = new boolean[6];
        actorReady = new boolean[6];
    }

    /**
     * The slot is marked ready once the sprite is created, so drawAll can draw kind 1 actors from
     * it.
     */
    public static void loadEffect(int idx) {
        effectSprites[idx] = GameCanvas.createSprite(idx, 3, false);
        effectReady[idx] = true;
    }

    public static void loadActor(int idx) {
        actorSprites[idx] = new AnimatedSprite();
        actorSprites[idx].load(GameCanvas.readBlock(idx), 0);
        // The && binds tighter than ||, so slots 0 and 1 get the box reset in every chapter, slot
        // 2 only in chapters 0 and 3, slot 3 only in chapter 2 and slot 4 only in chapter 5.
        if (idx == 0 || idx == 1 || idx == 2 && (GameCanvas.currentChapter == 0 || GameCanvas.currentChapter == 3) || idx == 3 && GameCanvas.currentChapter == 2 || idx == 4 && GameCanvas.currentChapter == 5)
            actorSprites[idx].setBox(0, 0, -1, -1);
        actorReady[idx] = true;
    }

    /**
     * Releases and clears each slot, then drops the loaded and ready arrays, so initArrays has to
     * run again before any further setupFromData that uses a sprite.
     */
    public static void releaseSprites() {
        if (actorSprites != null) {
            for (int i = 0; i < 6; i++) {
                if (actorSprites[i] != null)
                    actorSprites[i].release();
                actorSprites[i] = null;
            }
        }

        actorLoaded = null;
        actorReady = null;
        if (effectSprites != null) {
            for (int i = 0; i < 2; i++) {
                if (effectSprites[i] != null)
                    effectSprites[i].release();
                effectSprites[i] = null;
            }
        }

        effectLoaded = null;
        effectReady = null;
    }

    public final void resetState() {
        state = 0;
    }

    /**
     * Collision box in pixels, used by isPathBlocked; kinds 5 and 6 get a fixed 16 by 8 pixel box
     * around their feet.
     */
    private int[] getCollisionBox() {
        return computeBox(posX >> 8, posY >> 8, 1);
    }

    /**
     * Body box from the current sprite frame, used as the target area for attacks.
     */
    private int[] getBodyBox() {
        return computeBox(posX >> 8, posY >> 8, 0);
    }

    /**
     * Attack box from the current sprite frame; chooseTarget only uses it when it has positive
     * width and height.
     */
    private int[] getAttackBox() {
        return computeBox(posX >> 8, posY >> 8, 2);
    }

    /**
     * Returns [left, top, right, bottom] in pixels around (x, y); a collision box for a kind other
     * than 5 or 6 stays all zeros and so collapses to the point (x, y).
     */
    private int[] computeBox(int x, int y, int type) {
        int box[] = new int[4];
        if (type == 1) {
            switch (kind) {
            case 5: // '\005'
                box[0] = -8;
                box[1] = -4;
                box[2] = 8;
                box[3] = 4;
                break;

            case 6: // '\006'
                box[0] = -8;
                box[1] = -4;
                box[2] = 8;
                box[3] = 4;
                break;
            }
        } else if (animator != null) {
            // The sprite fills box as x, y, width, height relative to the actor for the current
            // frame and sequence, and flags lets it mirror the box.
            animator.getSprite().computeBox(animator.getFrame(), animator.getSeq(), type, box, flags);
            // A frame with no box gets left and width of -uniqueId; after the conversion below, id
            // 7 gives left -7 and right -14, a reversed box that fails chooseTarget's width test.
            if (box[2] + box[3] <= 0) {
                box[0] = -uniqueId;
                box[2] = -uniqueId;
            }
            // Converts width and height into right and bottom edges before the offset to (x, y) is
            // added.
            box[2] = box[0] + box[2];
            box[3] = box[1] + box[3];
        }
        box[0] += x;
        box[1] += y;
        box[2] += x;
        box[3] += y;
        return box;
    }

    /**
     * Called before each animation change so the sprite is drawn the way the actor faces.
     */
    private void updateFlags() {
        if (facing == 1)
            flags &= -2;
        else if (facing == 0)
            flags |= 1;
        if (animator != null)
            animator.spriteFlags = flags & 0xf;
    }

    /**
     * The 0x4000 bit makes a trigger fire once per entry; the in-area test in updateAll clears it
     * when the target leaves, so the next entry fires again.
     */
    private void activateTrigger() {
        if ((flags & 0x4000) != 0)
            return;
        flags |= 0x4000;
        // With 0x2000 set, firing also clears the enable bit 0x1000, so the trigger is off until
        // message 11 turns it on again.
        if ((flags & 0x2000) != 0)
            flags &= -4097;
        switch (props[0]) {
        // Type 0 triggers are blocking areas for isWalkable; they fire nothing and clear the fired
        // bit at once.
        case 0: // '\0'
            flags &= -16385;
            return;

        case 1: // '\001'
            // props[5] > 0 names an actor to forward the message to; otherwise props[6] to
            // props[9] go to the global event handler.
            if (props[5] <= 0)
                GameCanvas.handleEvent(props[6], props[7], props[8], props[9]);
            else
                GameCanvas.forwardToEntity(props[5], props[6], props[7]);
            break;

        default:
            return;
        }
    }

    /**
     * Covers all three lists, so stat records in list 2 also get initSprite, and must follow
     * loadActor because enemies and the player build their animators from actorSprites.
     */
    static void initAll() {
        for (int i = 0; i < 3; i++) {
            GameActor a = actorLists[i];
            while (a != null) {
                a.initSprite();
                a = a.nextActor;
            }
        }
    }

    /**
     * Runs once per frame; list 2 holds stat records and is skipped, and the next link is saved
     * before each actor is processed because unlink clears it and spawners insert new enemies
     * mid-pass.
     */
    static void updateAll() {
        for (int i = 0; i < 3; i++) {
            if (i == 2)
                continue;
            GameActor a0 = actorLists[i];
            while (a0 != null) {
                GameActor _nextActor = a0.nextActor;
                int x = a0.posX >> 8;
                int y = a0.posY >> 8;
                int cx = GameCanvas.cameraTarget.posX >> 8;
                int cy = GameCanvas.cameraTarget.posY >> 8;
                // Culls actors away from the camera unless the camera x is 0 or the kind is 5, 4
                // or 6; at camera pixel x 500 the kept window is x 426 to 638 and y from 40 above
                // to 168 below the camera, and the kind 38 clause uses (cx - 128) >> 1 because
                // shift binds looser than minus.
                if (a0.kind != 5 && GameCanvas.cameraTarget.posX >> 8 != 0 && a0.kind != 4 && a0.kind != 6 && (x <= cx - 64 - 10 || x >= cx + 128 + 10 || y <= cy - 40 || y >= cy + 128 + 40) && (a0.kind != 38 || x <= cx - 128 >> 1 || x >= cx + 128)) {
                    a0 = _nextActor;
                    continue;
                }
                GameActor e = a0;
                switch (a0.kind) {
                // One-shot animation actors: they play their animation and switch to kind -1 when
                // it finishes, so a later pass unlinks them.
                case -4: 
                    if (!e.animFrozen)
                        e.animator.advance(GameCanvas.frameDelta);
                    if (e.animator.isFinished())
                        e.kind = -1;
                    break;

                case -1: 
                    e.unlink();
                    break;

                case 4: // '\004'
                    // Triggers run only when unpaused and enabled; blocking triggers (props[0] ==
                    // 0) also run off screen so their areas keep following their linked actor.
                    if (!e.paused && (e.flags & 0x1000) != 0 && (e.isOnScreen() || e.props[0] == 0)) {
                        int px = 0;
                        int py = 0;
                        GameActor linkto;
                        // props[13] links the trigger to an actor; the area is recentred on it, so
                        // with props[1] = 40 pixels the left edge is the actor x minus 20 << 8
                        // units.
                        if ((linkto = findById(e.props[13])) != null) {
                            e.posX = linkto.posX - (e.props[1] >> 1 << 8);
                            e.posY = linkto.posY - (e.props[2] >> 1 << 8);
                            if (e.props[11] > 0) {
                                // a trigger's outline is its bounds rectangle: both corners move
                                int poly[] = e.bounds;
                                // The shift is the distance from the old top-left corner to the
                                // new position.
                                int _tmpX = e.posX - poly[0];
                                int _tmpY = e.posY - poly[1];
                                for (int z = 0; z < poly.length; z += 2) {
                                    poly[z] += _tmpX;
                                    poly[z + 1] += _tmpY;
                                }

                            } else {
                                e.bounds[0] = linkto.posX - (e.props[1] >> 1 << 8);
                                e.bounds[1] = linkto.posY - (e.props[2] >> 1 << 8);
                                e.bounds[2] = linkto.posX + (e.props[1] >> 1 << 8);
                                e.bounds[3] = linkto.posY + (e.props[2] >> 1 << 8);
                            }
                        }
                        // props[4] > 0 names the actor to watch; otherwise the trigger watches the
                        // player.
                        if (e.props[4] > 0) {
                            GameActor trg;
                            if ((trg = findById(e.props[4])) != null) {
                                px = trg.posX;
                                py = trg.posY;
                            }
                        } else {
                            px = GameCanvas.cinematicPlayer.posX;
                            py = GameCanvas.cinematicPlayer.posY;
                        }
                        // Leaving the area clears the fired bit so that re-entry can fire again.
                        if (e.props[11] > 0) {
                            if (!pointInPolygon(px, py, outline(e.bounds))) {
                                e.flags &= -16385;
                                break;
                            }
                        } else
                        if (px < e.bounds[0] || px > e.bounds[2] || py < e.bounds[1] || py > e.bounds[3]) {
                            e.flags &= -16385;
                            break;
                        }
                        // Nothing fires in game modes 1 and 2, or while the player is dead unless
                        // the trigger watches another actor.
                        if (GameCanvas.gameMode != 2 && GameCanvas.gameMode != 1 && (e.props[4] > 0 || GameCanvas.cinematicPlayer.health > 0))
                            e.activateTrigger();
                    }
                    break;

                // Player update: movement and input run only outside game modes 1, 2, 3 and 5 and
                // when the player is neither paused nor passive.
                case 5: { // '\005'
                    if (!e.animFrozen)
                        e.animator.advance(GameCanvas.frameDelta);
                    if (!e.paused && !e.passive && GameCanvas.gameMode != 1 && GameCanvas.gameMode != 5 && GameCanvas.gameMode != 2 && GameCanvas.gameMode != 3) {
                        // Accumulates the time spent in active play.
                        GameCanvas.counters[0] += GameCanvas.frameDelta;
                        // The position counts as safe only on walk frames 1 and 2 and only while
                        // walkable; isPathBlocked failures below restore it.
                        if (e.state == 11 && e.isWalkable(e.posX, e.posY) && (e.animator.getFrame() == 1 || e.animator.getFrame() == 2)) {
                            safeX = e.posX;
                            safeY = e.posY;
                        }
                        if (e.dormant || e.paused)
                            break;
                        // Only counts down while non-negative, so it stops just below zero.
                        if (e.cooldown >= 0)
                            e.cooldown -= GameCanvas.frameDelta;
                        if (recentlyHit && (hitCooldown -= GameCanvas.frameDelta) <= 0)
                            recentlyHit = false;
                        // With no active arena, the first region in list 1 whose bounds strictly
                        // contain the player becomes the arena and its x range becomes the level
                        // bounds.
                        if (GameCanvas.followTargetId == -1) {
                            label1: {
                                GameActor e1 = e;
                                GameActor e2 = actorLists[1];
                                do {
                                    if (e2 == null)
                                        break label1;
                                    if (e1.posX > e2.bounds[0] && e1.posX < e2.bounds[2] && e1.posY > e2.bounds[1] && e1.posY < e2.bounds[3])
                                        break;
                                    e2 = e2.nextActor;
                                } while (true);
                                GameCanvas.followTargetId = e2.uniqueId;
                                // The left edge of the region is moved left by scrollStep before
                                // it becomes the left level bound.
                                e2.bounds[0] -= scrollStep;
                                GameCanvas.levelLeftBound = e2.bounds[0];
                                GameCanvas.levelRightBound = e2.bounds[2];
                            }
                            // Runs once, on the frame the arena is found: it wakes the living
                            // enemies whose props[22] names this arena, resets them to state 0 and
                            // holds their attacks for 2000 with cooldown.
                            if (GameCanvas.followTargetId != -1) {
                                GameActor e1;
                                for (e1 = actorLists[0]; e1 != null; e1 = e1.nextActor) {
                                    if (e1.kind != 6 && e1.kind != 38)
                                        continue;
                                    if (e1.kind == 6) {
                                        if (e1.health <= 0)
                                            continue;
                                        if (e1.props[22] == GameCanvas.followTargetId) {
                                            e1.paused = false;
                                            e1.state = 0;
                                            e1.cooldown = 2000;
                                        }
                                    }
                                }

                            }
                        }
                        // Sampled before movement and the state switch, so states react to the
                        // animation that finished during this frame's advance.
                        boolean stopping = e.animator.isFinished();
                        // Keeps the x before this frame's move.
                        e.stateVars[2] = e.posX;
                        // The walkability test uses the raw velocity as a look-ahead, while the
                        // actual step is scaled; velX 2304 with frameDelta 50 moves 2304 * 6 * 50
                        // >> 10 = 675 units, about 2.6 pixels.
                        if (e.isWalkable(e.posX + velX, e.posY + velY)) {
                            e.posX += (velX * 6 * GameCanvas.frameDelta) >> 10;
                            e.posY += (velY * 6 * GameCanvas.frameDelta) >> 10;
                            // The extra push in stateVars[0] is in pixels, hence the << 8 before
                            // scaling by frame time.
                            e.posX += ((e.stateVars[0] << 8) * GameCanvas.frameDelta) >> 10;
                        }
                        // Walking into an enemy's collision box snaps the player back to the last
                        // safe position.
                        if (e.state == 11 && e.isPathBlocked(e.posX, e.posY)) {
                            e.posX = safeX;
                            e.posY = safeY;
                        }
                        // fullscreenFlag decides which level edge is enforced; an actor on that
                        // edge is put back one pixel (256 units) inside.
                        if (e.posX <= GameCanvas.levelLeftBound && GameCanvas.fullscreenFlag)
                            e.posX = GameCanvas.levelLeftBound + 256;
                        else
                        if (e.posX >= GameCanvas.levelRightBound && !GameCanvas.fullscreenFlag)
                            e.posX = GameCanvas.levelRightBound - 256;
                        switch (e.state) {
                        // Death: once the death animation ends the player stops, enters state 40
                        // and asks GameCanvas for state 20 with follow-up state 3 and track 14.
                        case 2: // '\002'
                            if (stopping) {
                                // An exception from the sound stop or the 100 ms sleep on the game
                                // thread leaves the switch before the transition, so the same step
                                // is tried again next frame.
                                try {
                                    GameCanvas.stopSoundChannel(0);
                                    Thread.sleep(100L);
                                }
                                catch (Exception e11) {
                                    break;
                                }
                                GameActor e3 = e;
                                velX = 0;
                                velY = 0;
                                e3.stateVars[0] = 0;
                                if (e3.state != 2)
                                    e3.moveTimer = 0;
                                e.setState(40);
                                GameCanvas.currentTrack = 14;
                                GameCanvas.nextState = 3;
                                GameCanvas.requestState(20);
                            }
                            break;

                        // Hurt, boost on, boost off and counter recoil share one exit: each
                        // returns to idle when its animation ends, and only state 4 shows the icon
                        // above the player.
                        case 4: // '\004'
                        case 122: 
                        case 123: 
                        case 127: 
                            attacking = true;
                            if (e.state == 4)
                                e.boolFlags[1] = true;
                            if (stopping) {
                                e.boolFlags[1] = false;
                                e.setState(0);
                            }
                            break;

                        // Walking reads the direction keys each frame through chooseDirection.
                        case 11: // '\013'
                            e.chooseDirection(0, 11);
                            break;

                        // setState(0) runs first, and the fall-through then still tests stopping,
                        // so a finished animation goes straight on to state 36.
                        case 115: // 's'
                            GameCanvas.playSound(1, 28, false);
                            e.setState(0);
                            // fall through

                        case 35: // '#'
                            // Knockback: state 35 ends the screen shake and moves to 36, which
                            // returns to idle when its animation ends.
                            if (stopping) {
                                shaking = false;
                                e.setState(36);
                            }
                            break;

                        case 36: // '$'
                            if (stopping)
                                e.setState(0);
                            break;

                        // Charge start: releasing key mask 16416 cancels it back to idle, and
                        // holding it through the animation moves to state 38.
                        case 37: // '%'
                            if (!GameCanvas.isActionKeyDown(16416)) {
                                chargeTime = 0;
                                e.setState(0);
                            } else
                            if (e.animator.isFinished())
                                e.setState(38);
                            break;

                        case 38: // '&'
                            if (e.animator.isFinished()) {
                                chargeTime = 0;
                                e.setState(39);
                            }
                            break;

                        // Holding the charge releases into the charged attack 121 once the key is
                        // let go.
                        case 39: // '\''
                            if (!GameCanvas.isActionKeyDown(16416))
                                e.setState(121);
                            break;

                        case 40: // '('
                            break;

                        // Attack states test for hits each frame, then onFrameEnd decides whether
                        // the combo goes on.
                        case 111: // 'o'
                        case 63: // '?'
                        case 64: // '@'
                            e.chooseTarget(true, true);
                            e.onFrameEnd(stopping);
                            break;

                        // Attacks while stepping toward the map origin: y snaps to 0 within 8
                        // pixels (2048) and x within 11 pixels (2816), otherwise the velocity
                        // becomes stepSpeed toward 0 on that axis.
                        case 108: // 'l'
                            e.chooseTarget(true, true);
                            if ((0 - e.posY < 0 ? -(0 - e.posY) : 0 - e.posY) < 2048) {
                                velY = 0;
                                e.posY = 0;
                            } else {
                                velY = stepSpeed * (e.posY < 0 ? 1 : -1);
                            }
                            if ((0 - e.posX < 0 ? -(0 - e.posX) : 0 - e.posX) < 2816) {
                                velX = 0;
                                e.posX = 0;
                            } else {
                                velX = stepSpeed * (e.posX < 0 ? 1 : -1);
                            }
                            e.onFrameEnd(stopping);
                            break;

                        // The charged attack hits each frame until its animation ends.
                        case 121: 
                            if (e.animator.isFinished())
                                e.setState(0);
                            e.chooseTarget(true, true);
                            break;

                        // Shield start empties the energy in props[0]; while the player is in 124
                        // or 125, enemies stand still with their shots cancelled.
                        case 124: 
                            e.props[0] = 0;
                            if (stopping)
                                e.setState(125);
                            break;

                        // stunTime starts at 3000 in setState(124) and counts down by frame time
                        // before the shield end state begins.
                        case 125: 
                            if ((stunTime -= GameCanvas.frameDelta) <= 0) {
                                stunTime = 0;
                                e.setState(126);
                            }
                            break;

                        // Shield end lowers the shield and, in mode 0, heals 35 up to maxHealth;
                        // meanwhile each enemy takes patrolSeq[mode] damage on its own update.
                        case 126: 
                            if (stopping) {
                                shieldUp = false;
                                if (mode == 0) {
                                    e.health += 35;
                                    if (e.health > e.maxHealth)
                                        e.health = e.maxHealth;
                                }
                                e.setState(0);
                            }
                            break;

                        // Idle and unlisted states: holding key mask 16416 with button 1 down
                        // builds chargeTime, so with frameDelta 50 the charge starts after 20
                        // frames.
                        default:
                            e.stateVars[0] = 0;
                            if (!GameCanvas.isActionKeyDown(16416)) {
                                chargeTime = 0;
                            } else
                            if (GameCanvas.isActionKeyDown(16416) && GameCanvas.buttonStates[1])
                                chargeTime += GameCanvas.frameDelta;
                            if (chargeTime >= 1000) {
                                e.setState(37);
                            } else
                                e.chooseDirection(0, 11);
                            break;
                        }
                        // autoSave is true only when the player ends the frame idle, walking or in
                        // attack states 63 or 64.
                        GameCanvas.autoSave = false;
                        switch (e.state) {
                        case 0: // '\0'
                        case 11: // '\013'
                        case 63: // '?'
                        case 64: // '@'
                            GameCanvas.autoSave = true;
                            break;
                        }
                        e.updateScreenPos();
                    }
                    break;
                }

                // Enemy update: animation always advances, but movement and logic stop while
                // paused or dormant.
                case 6: { // '\006'
                    if (!e.animFrozen)
                        e.animator.advance(GameCanvas.frameDelta);
                    if (e.paused || e.dormant)
                        break;
                    e.attackDone = false;
                    // The old position lets blocked moves be undone one axis at a time.
                    int tempX = e.posX;
                    int tempY = e.posY;
                    // Collision undo only applies when the enemy started from a walkable spot, so
                    // an enemy already inside an obstacle can move out.
                    boolean col = true;
                    if (!e.isWalkable(tempX, tempY))
                        col = false;
                    boolean stopping = e.animator.isFinished();
                    // Velocities are in fixed-point units per 1024 of frame time; a velocity of
                    // 768 with frameDelta 50 moves 37 units.
                    e.posX += (e.stateVars[0] * GameCanvas.frameDelta) >> 10;
                    e.posY += (e.stateVars[1] * GameCanvas.frameDelta) >> 10;
                    e.cooldown -= GameCanvas.frameDelta;
                    // While chasing inside the active arena, a move into a blocked spot is undone
                    // per axis, so the enemy can still slide along the free axis.
                    if (e.state == 1 && col && e.state != 3 && GameCanvas.followTargetId != -1 && e.posX > GameCanvas.levelLeftBound && e.posX < GameCanvas.levelRightBound && (!e.isWalkable(e.posX, e.posY) || e.isPathBlocked(e.posX, e.posY))) {
                        if (!e.isWalkable(e.posX, tempY) || e.isPathBlocked(e.posX, tempY))
                            e.posX = tempX;
                        if (!e.isWalkable(tempX, e.posY) || e.isPathBlocked(tempX, e.posY))
                            e.posY = tempY;
                    }
                    // The player's shield states freeze enemies: 124 and 125 stop them and cancel
                    // shots, and 126 hits each of them with style 1 every frame.
                    if (GameCanvas.cinematicPlayer.state == 125 || GameCanvas.cinematicPlayer.state == 124) {
                        e.boolFlags[1] = false;
                        e.stopMoving();
                        e.setStateAndAnim(0);
                        e.boolFlags[0] = false;
                    } else
                    if (GameCanvas.cinematicPlayer.state == 126) {
                        // applyHit ignores enemies in states 9 and 10, so after the first shield
                        // hit an enemy takes no further shield damage while it staggers.
                        e.applyHit(LevelData.patrolSeq[mode], 1, false);
                        if (e.health > 0) {
                            lastTarget = e;
                            e.setStateAndAnim(9);
                        }
                    }
                    // Types 2 and 3 start a special move when recovery reaches exactly 1, or while
                    // recovering within 30 pixels (7680) of an arena edge; type 3 enters 25 and
                    // type 2 enters 22.
                    if ((e.props[2] == 3 || e.props[2] == 2) && (e.stateVars[5] == 1 || e.stateVars[5] > 0 && (e.posX > GameCanvas.levelRightBound - 7680 || e.posX < GameCanvas.levelLeftBound + 7680))) {
                        if (e.props[2] == 3)
                            e.setStateAndAnim(25);
                        else
                            e.setStateAndAnim(22);
                        e.stateVars[5] = 0;
                    }
                    switch (e.state) {
                    // Idle returns to chasing unless a shot is still in flight.
                    case 0: // '\0'
                        alertMode = false;
                        if (!e.boolFlags[0])
                            e.setStateAndAnim(1);
                        break;

                    // Chase: act 3 moves toward larger x and act 2 toward smaller x; setFacing
                    // turns act into facing, and props[27] is the speed from the stat record.
                    case 1: { // '\001'
                        e.clampToLevel();
                        int act = -1;
                        // Variant 0 of sprite 1, like other sprites, closes in until within 31
                        // pixels (7936) horizontally, then stops and faces the player.
                        if (e.spriteIndex == 1) {
                            if (e.variant == 0) {
                                if (e.posX < GameCanvas.cinematicPlayer.posX - 7936) {
                                    act = 3;
                                    e.stateVars[0] = e.props[27];
                                } else
                                if (e.posX > GameCanvas.cinematicPlayer.posX + 7936) {
                                    act = 2;
                                    e.stateVars[0] = -e.props[27];
                                } else {
                                    if (e.posX < GameCanvas.cinematicPlayer.posX)
                                        act = 3;
                                    if (e.posX > GameCanvas.cinematicPlayer.posX)
                                        act = 2;
                                    e.stateVars[0] = 0;
                                }
                            } else
                            if (e.variant == 1) {
                                // Variant 1 keeps a horizontal gap of 30 to 60 pixels: beyond 60
                                // it moves toward the player, within 30 it moves away, and inside
                                // the band it stops and faces the player.
                                if (e.posX >= GameCanvas.cinematicPlayer.posX - 15360 && (e.posX >= GameCanvas.cinematicPlayer.posX + 7680 || e.posX <= GameCanvas.cinematicPlayer.posX)) {
                                    if (e.posX <= GameCanvas.cinematicPlayer.posX + 15360 && (e.posX <= GameCanvas.cinematicPlayer.posX - 7680 || e.posX >= GameCanvas.cinematicPlayer.posX)) {
                                        if (e.posX < GameCanvas.cinematicPlayer.posX + 7680 && e.posX > GameCanvas.cinematicPlayer.posX) {
                                            act = 3;
                                            e.stateVars[0] = -e.props[27];
                                        } else
                                        if (e.posX > GameCanvas.cinematicPlayer.posX - 7680 && e.posX < GameCanvas.cinematicPlayer.posX) {
                                            act = 2;
                                            e.stateVars[0] = e.props[27];
                                        } else {
                                            if (e.posX < GameCanvas.cinematicPlayer.posX)
                                                act = 3;
                                            if (e.posX > GameCanvas.cinematicPlayer.posX)
                                                act = 2;
                                            e.stateVars[0] = 0;
                                        }
                                    } else {
                                        act = 2;
                                        e.stateVars[0] = -e.props[27];
                                    }
                                } else {
                                    act = 3;
                                    e.stateVars[0] = e.props[27];
                                }
                            }
                        } else
                        if (e.posX < GameCanvas.cinematicPlayer.posX - 7936) {
                            act = 3;
                            e.stateVars[0] = e.props[27];
                        } else
                        if (e.posX > GameCanvas.cinematicPlayer.posX + 7936) {
                            act = 2;
                            e.stateVars[0] = -e.props[27];
                        } else {
                            if (e.posX < GameCanvas.cinematicPlayer.posX)
                                act = 3;
                            if (e.posX > GameCanvas.cinematicPlayer.posX)
                                act = 2;
                            e.stateVars[0] = 0;
                        }
                        // While recovery frames remain the enemy moves away from the player, and
                        // it stops when within props[27] of an arena edge.
                        if (e.stateVars[5] > 0) {
                            e.stateVars[5]--;
                            if (e.posX < GameCanvas.cinematicPlayer.posX)
                                e.stateVars[0] = -e.props[27];
                            else
                                e.stateVars[0] = e.props[27];
                            if (e.posX < GameCanvas.levelLeftBound + e.props[27] || e.posX > GameCanvas.levelRightBound - e.props[27])
                                e.stateVars[0] = 0;
                        }
                        e.setFacing(act);
                        // Vertical chase starts once the enemy is 11 pixels (2816) or more above
                        // or below the player.
                        if (e.posY - GameCanvas.cinematicPlayer.posY >= 2816)
                            e.stateVars[1] = -e.props[27];
                        else
                        if (GameCanvas.cinematicPlayer.posY - e.posY >= 2816)
                            e.stateVars[1] = e.props[27];
                        else
                            e.stateVars[1] = 0;
                        // With no motion on either axis the enemy goes to state 5, which picks an
                        // attack.
                        if (e.stateVars[1] == 0 && e.stateVars[0] == 0)
                            e.setStateAndAnim(5);
                        else
                            e.setAnim(1, -1);
                        break;
                    }

                    // Hurt: counts finished hurt animations in stateVars[3]; past
                    // attackIntervals[type] the counter resets and recovery frames are granted.
                    case 2: { // '\002'
                        alertMode = true;
                        e.boolFlags[1] = true;
                        boolean stopping2 = e.animator.isFinished();
                        e.stopMoving();
                        // stateVars[2] keeps accumulating frame time here, so after 400 the enemy
                        // leaves the hurt state even if the animation is still running.
                        e.stateVars[2] += GameCanvas.frameDelta;
                        if (stopping2)
                            e.stateVars[3]++;
                        if (e.stateVars[3] > attackIntervals[e.props[2]]) {
                            e.boolFlags[1] = false;
                            e.stateVars[3] = 0;
                            e.stateVars[5] = pauseRecovery[e.props[2]];
                            break;
                        }
                        if (stopping2 || e.stateVars[2] > 400) {
                            e.stateVars[2] = 0;
                            e.boolFlags[1] = false;
                            e.setStateAndAnim(0);
                            e.cooldown = 400;
                        }
                        break;
                    }

                    // Dying: decides whether this enemy was the last of its arena group
                    // (props[22]) and of its event group (props[23]), counting spawners of the
                    // same groups as still alive.
                    case 3: { // '\003'
                        e.stopMoving();
                        GameActor e3 = e;
                        boolean ok1 = true;
                        boolean ok2 = true;
                        GameActor e2;
                        label2: {
                            e2 = actorLists[0];
                            do {
                                if (e2 == null)
                                    break label2;
                                // Dying enemies are already marked finished, so they do not keep
                                // others from being last.
                                if ((e2.kind == 6 || e2.kind == 38) && !e2.finished && e2 != e3) {
                                    if (e3.kind == 6) {
                                        if (e2.kind == 6 && e2.props[22] == e3.props[22] || e2.kind == 38 && e2.props[0] == e3.props[22])
                                            ok1 = false;
                                        if (e2.kind == 6 && e2.props[23] == e3.props[23] || e2.kind == 38 && e2.props[10] == e3.props[23])
                                            ok2 = false;
                                    }
                                }
                                e2 = e2.nextActor;
                            } while (true);
                        }
                        label3: {
                            if (e3.kind == 6) {
                                // The last enemy of the active arena removes the arena region,
                                // firing its event unless its id is -1 or 65535, and clears
                                // followTargetId.
                                if (ok1 && e3.props[22] != 65535 && GameCanvas.followTargetId != -1) {
                                    e2 = findInList(GameCanvas.followTargetId, 1);
                                    if (e2 != null) {
                                        if (e2.props[0] != -1 && e2.props[0] != 65535)
                                            GameCanvas.handleEvent(100, e2.props[1], e2.props[0], -1);
                                        e2.unlink();
                                    }
                                    GameCanvas.followTargetId = -1;
                                }
                                // The last enemy of an event group fires event 100 with props[28]
                                // and the group id, unless the group is -1 or 65535.
                                if (!ok2 || e3.props[23] == -1 || e3.props[23] == 65535) 
                                    break label3;
                                GameCanvas.handleEvent(100, e3.props[28], e3.props[23], -1);
                            }
                        }
                        e3.finished = true;
                        if (stopping)
                            e.setStateAndAnim(4);
                        break;
                    }

                    // Death animation end: updates the spawner, awards experience, removes the
                    // enemy and may drop a pickup.
                    case 4: { // '\004'
                        if (stopping) {
                            GameActor gen;
                            // stateVars[6] starts at -1847 for enemies from records, which the > 0
                            // test skips, so only spawned enemies report back.
                            if (e.stateVars[6] > 0 && (gen = findById(e.stateVars[6])) != null) {
                                // The spawner's live count drops; with no live enemies and no
                                // spawns left it goes to state 4 and unlinks, otherwise props[20]
                                // and props[21] open the next wave.
                                gen.stateVars[0]--;
                                if (gen.stateVars[0] <= 0 && gen.props[13] <= 0) {
                                    gen.state = 4;
                                } else {
                                    gen.props[20] = 1;
                                    gen.props[21] = 1;
                                }
                            }
                            e.attackDone = true;
                            // props[32] experience goes to the player's props[3], and checkLevelUp
                            // converts it into ranks.
                            int exp = e.props[32];
                            GameCanvas.cinematicPlayer.props[3] += exp;
                            checkLevelUp();
                            e.kind = -1;
                            // The pickup starts 8 pixels (2048) behind the enemy's facing and 8
                            // pixels up.
                            int dropX = e.posX;
                            if (e.facing == 1)
                                dropX -= 2048;
                            else
                                dropX += 2048;
                            int dropY = e.posY - 2048;
                            effectX = dropX;
                            effectY = dropY;
                            effectActive = true;
                            // A roll up to 40 drops a continue (type 2, frame 1), a roll up to 60
                            // drops health (type 1, frame 0), and a higher roll drops nothing.
                            int roll = GameCanvas.randomRange(0, 100);
                            if (roll <= 40) {
                                effectType = 2;
                                effectFrame = 1;
                            } else if (roll <= 60) {
                                effectType = 1;
                                effectFrame = 0;
                            } else {
                                effectType = 0;
                                effectActive = false;
                            }
                            // Kill counter.
                            GameCanvas.counters[1]++;
                        }
                        break;
                    }

                    // Attack choice: variant 1 shoots (state 8); variant 0 attacks in contact
                    // (state 6) for types 0 to 3, and any other type stays in state 5.
                    case 5: // '\005'
                        e.clampToLevel();
                        if (e.variant == 1) {
                            e.setStateAndAnim(8);
                        } else {
                            switch (e.props[2]) {
                            case 0: // '\0'
                                e.setStateAndAnim(6);
                                break;

                            case 1: // '\001'
                                e.setStateAndAnim(6);
                                break;

                            case 2: // '\002'
                                e.setStateAndAnim(6);
                                break;

                            case 3: // '\003'
                                e.setStateAndAnim(6);
                                break;
                            }
                        }
                        break;

                    // Contact attack: the enemy returns to chasing when the player is more than 60
                    // pixels (15360) away, or for variant 1 of sprite 1 outside 30 to 90 pixels.
                    case 6: { // '\006'
                        if (e.spriteIndex == 1) {
                            if (e.variant == 0) {
                                if (distanceApprox(e.posX, e.posY, GameCanvas.cinematicPlayer.posX, GameCanvas.cinematicPlayer.posY) > 15360)
                                    e.setStateAndAnim(1);
                            } else if (e.variant == 1 && (distanceApprox(e.posX, e.posY, GameCanvas.cinematicPlayer.posX, GameCanvas.cinematicPlayer.posY) > 23040 || distanceApprox(e.posX, e.posY, GameCanvas.cinematicPlayer.posX, GameCanvas.cinematicPlayer.posY) < 7680)) {
                                e.setStateAndAnim(1);
                            }
                        } else if (distanceApprox(e.posX, e.posY, GameCanvas.cinematicPlayer.posX, GameCanvas.cinematicPlayer.posY) > 15360) {
                            e.setStateAndAnim(1);
                        }
                        boolean stopping2 = e.animator.isFinished();
                        // Each frame the attack box overlaps the player's body deals props[8]
                        // damage, doubled when props[26] is 2 or 3, subject to takeDamage's
                        // guards.
                        if (overlaps(e.getAttackBox(), GameCanvas.cinematicPlayer.getBodyBox())) {
                            e.takeDamage(e.props[8] * (e.props[26] != 2 && e.props[26] != 3 ? 1 : 2), 0, false);
                            e.stateVars[4]++;
                            // Past attackIntervals2[type] contacts the enemy starts recovery
                            // frames, which make the chase state move it away.
                            if (e.stateVars[4] > attackIntervals2[e.props[2]]) {
                                e.stateVars[4] = 0;
                                e.stateVars[5] = pauseRecovery[e.props[2]];
                            }
                        }
                        if (stopping2)
                            e.setStateAndAnim(1);
                        break;
                    }

                    // The shot starts at the enemy's position when the shooting animation ends,
                    // and only if no shot is already in flight.
                    case 8: // '\b'
                        if (stopping && !e.boolFlags[0]) {
                            e.props[5] = e.posX;
                            e.props[6] = e.posY;
                            e.boolFlags[0] = true;
                            e.setStateAndAnim(0);
                        }
                        break;

                    // Stagger: ends with one more hit count, state 10 and animation 8.
                    case 9: // '\t'
                        alertMode = true;
                        e.stopMoving();
                        if (e.animator.isFinished()) {
                            e.stateVars[3]++;
                            e.setStateAndAnim(10);
                            e.setAnim(8, 1);
                        }
                        break;

                    case 10: // '\n'
                        if (e.animator.isFinished())
                            e.setStateAndAnim(0);
                        break;

                    // Type 2 special move: state 22 winds up and state 23 deals the effect.
                    case 22: // '\026'
                        e.stopMoving();
                        if (stopping)
                            e.setStateAndAnim(23);
                        break;

                    case 23: // '\027'
                        if (stopping) {
                            // The player is hit for 5 with knockback, and the screen shakes, only
                            // if the enemy faces the player and is on screen between x 0 and 128.
                            if ((e.facing == 1 && e.posX < GameCanvas.cinematicPlayer.posX || e.facing == 0 && e.posX > GameCanvas.cinematicPlayer.posX) && e.screenX < 128 && e.screenX > 0) {
                                shaking = true;
                                e.takeDamage(5, 0, true);
                            }
                            e.setStateAndAnim(0);
                        }
                        break;

                    // Type 3 special move: a chase at the fixed patrol speed that lasts until
                    // patrol finds the enemy at rest and switches to state 5.
                    case 25: // '\031'
                        e.stopMoving();
                        if (stopping) {
                            e.patrol();
                            e.setStateAndAnim(26);
                        }
                        break;

                    case 26: // '\032'
                        e.clampToLevel();
                        e.patrol();
                        break;

                    // After a counter the enemy recovers for pauseRecovery[type] frames, then
                    // chases.
                    case 71: // 'G'
                        if (e.animator.isFinished()) {
                            e.stateVars[5] = pauseRecovery[e.props[2]];
                            e.setStateAndAnim(1);
                        }
                        break;
                    }
                    // A shot moves 1300 units, about 5 pixels, per update toward the enemy's
                    // facing, regardless of frame time.
                    if (e.boolFlags[0]) {
                        if (e.facing == 1)
                            e.props[5] += 1300;
                        else
                            e.props[5] -= 1300;
                        int hitoffsetx;
                        if (e.facing == 0)
                            hitoffsetx = 25;
                        else
                            hitoffsetx = -25;
                        // The hit point is the shot's screen position shifted 25 pixels toward the
                        // shot's travel and 8 pixels down, matching the draw position in drawAll.
                        int p[] = {
                            GameCanvas.fromFixed(e.props[5]) - Animator.getOffsetX() - hitoffsetx, GameCanvas.fromFixed(e.props[6]) - Animator.getOffsetY() + 28 - 20
                        };
                        // The player's body box is built at screen coordinates so it is compared
                        // with the shot point in the same space.
                        int hb[] = GameCanvas.cinematicPlayer.computeBox(GameCanvas.cinematicPlayer.screenX, GameCanvas.cinematicPlayer.screenY, 0);
                        if (containsPoint(p[0], p[1], hb)) {
                            GameCanvas.cinematicPlayer.setState(4);
                            e.boolFlags[0] = false;
                            // This hit subtracts props[9] from health directly, so takeDamage's
                            // shield and hit cooldown checks do not apply, and a hit still clears
                            // the shot.
                            GameCanvas.cinematicPlayer.health -= e.props[9];
                            if (GameCanvas.cinematicPlayer.health <= 0)
                                GameCanvas.cinematicPlayer.setState(2);
                        }
                    }
                    break;
                }

                // Kind 9 actors only animate; their facing is read back from flag bit 0, and the
                // player's facing is recorded in lastFacing when the player is one of them.
                case 9: // '\t'
                    if (!e.animFrozen)
                        e.animator.advance(GameCanvas.frameDelta);
                    e.facing = (e.flags & 1) != 0 ? 0 : 1;
                    if (e == GameCanvas.cinematicPlayer)
                        GameCanvas.lastFacing = GameCanvas.cinematicPlayer.facing;
                    if (e.animator != null)
                        e.animator.spriteFlags = e.flags & 0xf;
                    e.updateFlags();
                    break;

                // Spawner: 0 waits for its arena, 1 waits for room, 3 sizes a wave, 2 spawns one
                // enemy per update, and 4 removes the spawner.
                case 38: // '&'
                    if (!e.paused) {
                        switch (e.state) {
                        // The spawner starts once followTargetId equals the arena id in props[0],
                        // unless its total is used up.
                        case 0: // '\0'
                            if (!e.finished && e.props[0] == GameCanvas.followTargetId)
                                e.state = 1;
                            break;

                        case 1: // '\001'
                            // Room means no cap (props[1] == -1) or a live count that stays within
                            // props[1] after a whole wave of props[8]; with props[20] == 1 a kill
                            // must also have set props[21].
                            if ((e.props[1] == -1 || e.stateVars[0] < e.props[1] && e.stateVars[0] + e.props[8] <= e.props[1]) && (e.props[20] == 0 || e.props[20] == 1 && e.props[21] == 1))
                                e.state = 3;
                            break;

                        // Each pass spawns one enemy, so a wave of 3 spawns over three consecutive
                        // updates.
                        case 2: { // '\002'
                            e.stateVars[1] -= GameCanvas.frameDelta;
                            // The spawn record uses the setupFromData layout for kind 6: slot 10
                            // stays 0, giving type 0 with stat record 8; slot 13 stays 0, giving
                            // sprite slot 1; slots 7 and 9 make it awake and unpaused.
                            int params[] = new int[18];
                            e.stateVars[0]++;
                            params[0] = 6;
                            params[1] = GameCanvas.nextSpawnId++;
                            params[4] = 18;
                            params[7] = 1;
                            params[8] = 0;
                            params[9] = 1;
                            // Slots 11, 12, 14 and 17 become the enemy's arena group, event group,
                            // event parameter and experience.
                            params[11] = e.props[0];
                            params[12] = e.props[10];
                            params[14] = e.props[15];
                            params[17] = e.props[16];
                            params[5] = 0;

                            // A roll of 0 sends the new enemy straight into the chase; the others
                            // start idle.
                            int temp = GameCanvas.randomRange(0, 4);

                            int xoffset = GameCanvas.cameraTarget.posX >> 8;
                            int side;
                            // spawn just outside the screen edge away from the player
                            if (GameCanvas.cinematicPlayer.screenX > 64) {
                                // When the player is in the right half of the 128-pixel view the
                                // enemy appears 20 pixels left of the camera and faces 1,
                                // otherwise 20 pixels right of the view and faces 0.
                                side = 1;
                                params[2] = xoffset - 20;
                            } else {
                                side = 0;
                                params[2] = xoffset + 128 + 20;
                            }
                            // props[12] and props[11] were ordered low to high in setupFromData,
                            // so the random y lies between them.
                            params[3] = GameCanvas.randomRange(e.props[12], e.props[11] + 1);
                            params[6] = 0;

                            // The enemy joins list 0 during this pass and can be reached later in
                            // the same pass if it sorts after the spawner.
                            GameActor newActor = createActor(params);
                            // Links the enemy to this spawner so its death reduces stateVars[0].
                            newActor.stateVars[6] = e.uniqueId;
                            newActor.facing = side;
                            newActor.initSprite();
                            newActor.props[22] = GameCanvas.followTargetId;
                            switch (temp) {
                            default:
                                break;

                            case 0: // '\0'
                                newActor.setStateAndAnim(1);
                                break;
                            }
                            // props[13] counts spawns left in total and props[14] spawns left in
                            // this wave; with props[2] = 5 and props[8] = 2 the waves are 2, 2 and
                            // 1.
                            e.props[13]--;
                            e.props[14]--;
                            e.stateVars[1] = e.props[9];
                            if (e.props[14] <= 0) {
                                e.state = 1;
                                if (e.props[13] <= 0) {
                                    e.finished = true;
                                    e.state = 0;
                                }
                            }
                            break;
                        }

                        // Wave start: the wave size is props[8] capped by what is left in total,
                        // and a pending kill signal in props[21] is used up.
                        case 3: // '\003'
                            e.state = 2;
                            e.props[14] = e.props[8];
                            if (e.props[14] > e.props[13])
                                e.props[14] = e.props[13];
                            e.stateVars[1] = e.props[9];
                            if (e.props[20] == 1 && e.props[21] == 1)
                                e.props[21] = 0;
                            break;

                        // Set by the death of the last enemy once nothing is left to spawn.
                        case 4: // '\004'
                            e.unlink();
                            break;
                        }
                    }
                    break;

                default:
                    break;
                }
                // Screen positions are refreshed after the state logic so drawAll uses this
                // frame's positions.
                if (e.kind == 5 || e.kind == 6 || e.kind == 1 || e.kind == 9)
                    e.updateScreenPos();
                a0 = _nextActor;
            }
        }

        // Hit stop runs down by one for each updateAll call.
        if (hitStopTimer > 0)
            hitStopTimer--;
    }

    /**
     * Only list 0 is drawn, and only kinds 1, 3, 5, 6 and 9; the outer loop does nothing for lists
     * 1 and 2.
     */
    static void drawAll() {
        for (int i = 0; i < 3; i++) {
            if (i == 0) {
                GameActor a = actorLists[0];
                while (a != null) {
                    if (a.kind != 5 && a.kind != 6 && a.kind != 9 && a.kind != 3 && a.kind != 1) {
                        a = a.nextActor;
                        continue;
                    }
                    int x = a.posX >> 8;
                    int y = a.posY >> 8;
                    int cx = GameCanvas.cameraTarget.posX >> 8;
                    int cy = GameCanvas.cameraTarget.posY >> 8;
                    // Uses the same camera window as updateAll; the player is kept whenever
                    // nearness is tested, and enemies are also kept while their screen x lies
                    // between -100 and 228.
                    boolean near = a.kind == 5 || GameCanvas.cameraTarget.posX >> 8 == 0 || x > cx - 64 - 10 && x < cx + 128 + 10 && y > cy - 40 && y < cy + 128 + 40 || a.kind == 38 && x > cx - 128 >> 1 && x < cx + 128 || a.kind == 6 && a.screenX < 228 && a.screenX > -100;
                    if (near) {
                        // Visible means awake and either carrying the 0x10000000 sprite bit or
                        // within 120 pixels of the area bounded by GameCanvas.mapHeight across and
                        // GameCanvas.coinCount down.
                        boolean inView = !a.dormant && (a.spriteIndex == 0x10000000 || !(a.screenY + 120 < 0 || a.screenY - 120 > GameCanvas.coinCount || a.screenX + 120 < 0 || a.screenX - 120 > GameCanvas.mapHeight));
                        if (inView || a.kind == 3) {
                            GameActor e = a;
                            switch (e.kind) {
                            // Effects draw a fixed frame of their effect sprite.
                            case 1: // '\001'
                                effectSprites[e.spriteIndex].drawFrame(GameCanvas.graphics, e.frameStart, e.screenX, e.screenY, 0, 0, 0);
                                break;

                            // The HUD marker draws even when not in view; during shield stun
                            // (player state 125) it clears the lower screen instead.
                            case 3: { // '\003'
                                int _off = 0;
                                if (shaking)
                                    _off = (GameCanvas.coins % 2) * 6;
                                if (GameCanvas.cinematicPlayer.state == 125) {
                                    GameCanvas.clearLowerScreen();
                                    break;
                                }
                                Animator.drawHudIcon(GameCanvas.graphics, 0, 28 - _off, 1);
                                break;
                            }

                            // Player: body, boost overlay, optional key hint arrows, status icon
                            // and a frame of sprite 6 drawn 4 pixels below.
                            case 5: // '\005'
                                e.animator.spriteFlags = e.flags;
                                e.animator.setPosition(e.screenX, e.screenY);
                                e.animator.draw();
                                // The boost overlay alternates frames 0 and 1 on successive draws.
                                if (boosting) {
                                    GameCanvas.sprites[6].drawAnimated(GameCanvas.graphics, 0, flickerFrame, e.screenX, e.screenY + 4, 0, 0, 0);
                                    if (flickerFrame == 0)
                                        flickerFrame++;
                                    else
                                        flickerFrame = 0;
                                }
                                // The hints blink with bit 512 of the millisecond clock, so they
                                // switch on and off about every half second.
                                if (GameCanvas.cheatEnabled && (System.currentTimeMillis() & 512L) != 0L) {
                                    // key hint arrows around the player
                                    int c = 14505984;
                                    // Each arrow is a filled triangle placed around the player
                                    // with the matching keypad digit drawn beside it.
                                    int _scx = e.screenX;
                                    int _scy = e.screenY;
                                    int tx = _scx;
                                    int ty = _scy - 47;
                                    GameCanvas.setDrawColor(c);
                                    GameCanvas.fillTriangle(tx, ty, tx - 6, ty + 6, tx + 6, ty + 6);
                                    GameCanvas.sprites[3].drawText(GameCanvas.graphics, "2", tx + 1, ty + 10, 3);
                                    tx = _scx + 15;
                                    ty = _scy - 32;
                                    GameCanvas.setDrawColor(c);
                                    GameCanvas.fillTriangle(tx + 6, ty - 6, tx + 6, ty, tx, ty - 6);
                                    GameCanvas.sprites[3].drawText(GameCanvas.graphics, "3", tx, ty, 3);
                                    tx = _scx;
                                    ty = _scy + 10;
                                    GameCanvas.setDrawColor(c);
                                    GameCanvas.fillTriangle(tx, ty + 6, tx - 6, ty, tx + 6, ty);
                                    GameCanvas.sprites[3].drawText(GameCanvas.graphics, "8", tx + 1, ty - 7, 3);
                                    tx = _scx + 15;
                                    ty = _scy + 5;
                                    GameCanvas.setDrawColor(c);
                                    GameCanvas.fillTriangle(tx, ty, tx + 6, ty, tx + 6, ty - 6);
                                    GameCanvas.sprites[3].drawText(GameCanvas.graphics, "9", tx - 2, ty - 7, 3);
                                    tx = _scx - 30;
                                    ty = _scy - 15;
                                    GameCanvas.setDrawColor(c);
                                    GameCanvas.fillTriangle(tx, ty, tx + 6, ty - 6, tx + 6, ty + 6);
                                    GameCanvas.sprites[3].drawText(GameCanvas.graphics, "4", tx + 14, ty - 2, 3);
                                    tx = _scx - 15;
                                    ty = _scy - 32;
                                    GameCanvas.setDrawColor(c);
                                    GameCanvas.fillTriangle(tx - 6, ty - 6, tx - 6, ty, tx, ty - 6);
                                    GameCanvas.sprites[3].drawText(GameCanvas.graphics, "1", tx, ty, 3);
                                    tx = _scx + 25;
                                    ty = _scy - 15;
                                    GameCanvas.setDrawColor(c);
                                    GameCanvas.fillTriangle(tx, ty + 6, tx, ty - 6, tx + 6, ty);
                                    GameCanvas.sprites[3].drawText(GameCanvas.graphics, "6", tx - 5, ty - 2, 3);
                                    tx = _scx - 15;
                                    ty = _scy + 5;
                                    GameCanvas.setDrawColor(c);
                                    GameCanvas.fillTriangle(tx, ty, tx - 6, ty, tx - 6, ty - 6);
                                    GameCanvas.sprites[3].drawText(GameCanvas.graphics, "7", tx + 2, ty - 7, 3);
                                }
                                // Frame 65 of actor sprite 0 appears 5 pixels to the side the
                                // player faces, mirrored for facing 1.
                                if (e.boolFlags[1]) {
                                    if (e.facing == 0)
                                        actorSprites[0].draw(GameCanvas.graphics, 65, e.screenX - 5, e.screenY - 15, 0);
                                    else
                                        actorSprites[0].draw(GameCanvas.graphics, 65, e.screenX + 5, e.screenY - 15, 1);
                                }
                                GameCanvas.sprites[6].drawFrame(GameCanvas.graphics, 0, e.screenX, e.screenY + 4, 0, 0, 0);
                                break;

                            // Enemy: shot, body, status icon and the frame of sprite 6 below it.
                            case 6: // '\006'
                                // Sprite slot 1 holds both variants, so its frame is switched to
                                // the enemy's variant before drawing.
                                if (e.spriteIndex == 1)
                                    actorSprites[e.spriteIndex].setFrame(e.variant);
                                e.animator.spriteFlags = e.flags;
                                if (e.boolFlags[0]) {
                                    int _tmpX = GameCanvas.fromFixed(e.props[5]) - Animator.getOffsetX();
                                    int _tmpY = (GameCanvas.fromFixed(e.props[6]) - Animator.getOffsetY() + 28) - 20;
                                    int flip = 0;
                                    if (e.facing == 0)
                                        flip = 1;
                                    actorSprites[e.spriteIndex].draw(GameCanvas.graphics, 24, _tmpX, _tmpY, flip);
                                    // A shot drawn outside -100 to 228 pixels is cleared, ending
                                    // it without a hit.
                                    if (_tmpX > 228 || _tmpX < -100)
                                        e.boolFlags[0] = false;
                                }
                                e.animator.setPosition(e.screenX, e.screenY);
                                e.animator.draw();
                                if (e.boolFlags[1]) {
                                    if (e.facing == 0)
                                        actorSprites[0].draw(GameCanvas.graphics, 65, e.screenX - 5, e.screenY - 15, 0);
                                    else
                                        actorSprites[0].draw(GameCanvas.graphics, 65, e.screenX + 5, e.screenY - 15, 1);
                                }
                                GameCanvas.sprites[6].drawFrame(GameCanvas.graphics, 0, e.screenX, e.screenY + 4, 0, 0, 0);
                                break;

                            case 9: // '\t'
                                e.animator.setPosition(e.screenX, e.screenY);
                                e.animator.draw();
                                break;
                            }
                        }
                    }
                    a = a.nextActor;
                }

            }
        }
    }

    /**
     * Empties lists 0 and 1 by unlinking the head until it is null; list 2 is kept.
     */
    static void removeAll() {
        for (int i = 0; i < 3; i++) {
            if (i == 2)
                continue;
            for (int ii = i; actorLists[ii] != null; actorLists[ii].unlink());
        }

    }

    /**
     * Insertion keeps the list in ascending sortKey order, and a new actor goes before existing
     * ones with an equal key.
     */
    static void addToList(GameActor e, int idx) {
        e.listIndex = idx;
        GameActor b = null;
        GameActor a;
        for (a = actorLists[idx]; a != null && e.sortKey() > a.sortKey(); a = a.nextActor)
            b = a;

        e.prevActor = b;
        e.nextActor = a;
        if (b == null)
            actorLists[idx] = e;
        else
            b.nextActor = e;
        if (a != null)
            a.prevActor = e;
    }

    /**
     * Searches lists 0, 1 and 2 in that order and returns the first actor with the id, or null.
     */
    static GameActor findById(int id) {
        for (int i = 0; i < 3; i++) {
            GameActor a;
            if ((a = findInList(id, i)) == null)
                continue;
            return a;
        }

        return null;
    }

    private static GameActor findInList(int id, int idx) {
        GameActor a = actorLists[idx];
        do {
            if (a == null)
                break;
            if (a.uniqueId == id)
                return a;
            a = a.nextActor;
        } while (true);
        return null;
    }

    /**
     * Restores list 0's order after movement: on-screen actors whose position changed since the
     * last call (except kind 3) are unlinked, chained, then reinserted by sortKey.
     */
    static void reinsertMoved(int i) {
        GameActor t = actorLists[0];
        GameActor a = null;
        GameActor _nextActor;
        while (t != null) {
            _nextActor = t.nextActor;
            if (!t.isOnScreen()) {
                t = _nextActor;
                continue;
            }
            // Comparing with lastX and lastY means unmoved actors keep their place, and the
            // snapshot is updated before reinsertion.
            if ((t.lastX != t.posX || t.lastY != t.posY) && t.kind != 3) {
                t.lastX = t.posX;
                t.lastY = t.posY;
                // unlink clears nextActor, which is then reused to chain the detached actors in
                // reverse order.
                t.unlink();
                if (a == null) {
                    a = t;
                } else {
                    t.nextActor = a;
                    a = t;
                }
            }
            t = _nextActor;
        }
        // The next link is read before addToList rewrites it.
        for (t = a; t != null; t = _nextActor) {
            _nextActor = t.nextActor;
            addToList(t, 0);
        }

    }

    /**
     * Uses listIndex to update the right head when the actor is first, then resets listIndex and
     * the links so the actor can be inserted again.
     */
    private void unlink() {
        if (prevActor != null)
            prevActor.nextActor = nextActor;
        else
            actorLists[listIndex] = nextActor;
        if (nextActor != null)
            nextActor.prevActor = prevActor;
        listIndex = -1;
        nextActor = null;
        prevActor = null;
    }

    /**
     * Record layout: a[0] kind, a[1] id, a[2] and a[3] pixel position, and kind-specific fields
     * from a[4] on.
     */
    public final void setupFromData(int a[]) {
        kind = a[0];
        posX = GameCanvas.toFixed(a[2]);
        posY = GameCanvas.toFixed(a[3]);
        spriteIndex = -1;
        uniqueId = a[1];
        // Unknown kinds become -1, so updateAll removes them when it next processes them.
        switch (kind) {
        case 1: // '\001'
            spriteIndex = a[5];
            frameStart = a[6];
            spawnDelay = 10 + a[8];
            break;

        case 3: // '\003'
            spawnDelay = -1;
            break;

        // Trigger: a[4] says how many values follow from a[5]; props[1] and props[2] give the
        // area's pixel size, props[3] the flag bits and props[0] the trigger type.
        case 4: // '\004'
            int count;
            if ((count = a[4]) > 0) {
                props = new int[15];
                for (int n = 0; n < count; n++)
                    props[n] = a[n + 5];
            }
            spawnDelay = 0;
            // Bits of props[3] land at 0x1000 upward: bit 0 enables, bit 1 makes the trigger turn
            // itself off, bit 2 marks it fired.
            flags |= props[3] << 12;
            if (bounds == null)
                bounds = new int[4];
            bounds[0] = a[2] << 8;
            bounds[1] = a[3] << 8;
            // The addition binds before the shift, so a trigger at pixel x 100 with width 40 gets
            // a right edge of 140 << 8.
            bounds[2] = a[2] + props[1] << 8;
            bounds[3] = a[3] + props[2] << 8;
            // The link id starts at -20, which findById only matches if some actor has that id.
            props[13] = -20;
            break;

        // Arena region: a pixel size from a[5] and a[6], and the event id and parameter fired when
        // its last enemy dies.
        case 7: // '\007'
            int _dx = a[5];
            int _dy = a[6];
            bounds = new int[4];
            bounds[0] = posX;
            bounds[1] = posY;
            bounds[2] = posX + (_dx << 8);
            bounds[3] = posY + (_dy << 8);
            props = new int[4];
            props[0] = a[7];
            props[1] = a[8];
            break;

        // Player record: a[9] == 0 makes a passive actor that never becomes cinematicPlayer;
        // otherwise health comes from the saved level.
        case 5: // '\005'
            spriteIndex = 0;
            shaking = false;
            boosting = false;
            shieldUp = false;
            spawnDelay = 10 + a[8];
            if (a[7] == 0)
                dormant = true;
            animId = a[6];
            props = new int[4];
            boolFlags = new boolean[2];
            boolFlags[0] = false;
            GameCanvas.continues = 0;
            if (a[9] == 0) {
                passive = true;
                paused = true;
            } else {
                maxHealth = health = LevelData.chapterHealth[GameCanvas.savedLevel - 1];
                // props[1] holds the energy maximum of 100000, the same value chargeUp caps
                // props[0] at.
                props[1] = 0x186a0;
                if (GameCanvas.currentChapter == 0)
                    mode = -1;
                if (GameCanvas.currentChapter == 1)
                    mode = 0;
                props[0] = 0;
                if (GameCanvas.savedLevel < 2)
                    props[0] = 0;
                GameCanvas.cinematicPlayer = this;
            }
            // Experience and rank are loaded into the current cinematicPlayer, which for a passive
            // record is the actor already stored there.
            GameCanvas.cinematicPlayer.props[3] = GameCanvas.mode;
            GameCanvas.cinematicPlayer.props[2] = GameCanvas.savedLevel;
            GameCanvas.updateFlags();
            GameCanvas.markUnlockedUpTo(GameCanvas.cinematicPlayer.props[2]);
            break;

        // Spawner: props[0] arena id, props[1] live cap, props[2] total count, props[8] wave size,
        // props[10] event group, props[11] and props[12] y range, props[15] event parameter,
        // props[16] experience, props[20] wave gating.
        case 38: // '&'
            paused = false;
            props = new int[22];
            props[0] = a[5];
            props[1] = a[6];
            props[2] = a[7];
            props[3] = a[8];
            props[16] = a[19];
            props[4] = a[9];
            props[17] = a[20];
            props[5] = a[10];
            props[18] = a[21];
            props[6] = a[11];
            props[7] = a[12];
            props[8] = a[13];

            // props[9] is the per-spawn interval, the total a[14] divided by the wave size, and 0
            // when the wave size is not positive.
            props[9] = props[8] <= 0 ? 0 : a[14] / props[8];

            props[10] = a[15];
            props[12] = a[17];
            props[11] = a[16];
            props[13] = props[2];
            props[15] = a[18];
            // Fields 22 and 23 are optional and default to 0 for shorter records.
            if (a.length - 1 >= 22)
                props[19] = a[22];
            else
                props[19] = 0;
            props[20] = a.length - 1 >= 23 ? a[23] : 0;
            props[21] = 0;
            // Orders the y range so randomRange gets the low bound first.
            if (props[12] > props[11]) {
                int _t = props[11];
                props[11] = props[12];
                props[12] = _t;
            }
            props[14] = props[8];
            state = 0;
            break;

        // Enemy: props[2] is the type, props[22] and props[23] the arena and event groups,
        // props[28] the event parameter and props[32] the experience on death.
        case 6: // '\006'
            spriteIndex = 1 + a[13];
            boolFlags = new boolean[2];
            spawnDelay = 10 + a[8];
            if (a[7] == 0)
                dormant = true;
            animId = a[6];
            variant = a[5];
            if (variant >= 2)
                variant = 1;
            props = new int[33];
            paused = a[9] == 0;
            props[22] = a[11];
            props[23] = a[12];
            props[15] = -1;
            props[2] = a[10];
            props[28] = a[14];
            props[32] = a[17];
            // The type picks which stat record in list 2 initSprite copies from; any other type
            // gets -1.
            switch (props[2]) {
            case 0: // '\0'
                props[25] = 8;
                break;

            case 1: // '\001'
                props[25] = 9;
                break;

            case 2: // '\002'
                props[25] = 3;
                break;

            case 3: // '\003'
                props[25] = 11;
                break;

            default:
                props[25] = -1;
                break;
            }

            props[17] = 100;
            props[29] = a[15];
            props[30] = a[16];
            state = 0;
            break;

        case 9: // '\t'
            spriteIndex = 5;
            spawnDelay = 10 + a[8];
            break;

        case 15: // '\017'
            props = new int[14];
            props[0] = a[5];
            props[1] = a[6];
            props[2] = a[7];
            props[3] = a[8];
            props[4] = a[9];
            props[5] = a[10];
            props[6] = a[11];
            props[7] = a[12];
            props[8] = a[13];
            props[9] = a[14];
            props[10] = a[15];
            props[11] = a[16];
            props[12] = a[17];
            props[13] = a[18];
            break;

        default:
            kind = -1;
            break;
        }
        // Allocates the scratch array each kind uses; -1847 in an enemy's stateVars[6] stands for
        // no spawner, since only ids above 0 are looked up.
        switch (kind) {
        case 38: // '&'
            stateVars = new int[2];
            stateVars[0] = 0;
            stateVars[1] = 0;
            break;

        case 6: // '\006'
            stateVars = new int[7];
            stateVars[6] = -1847;
            break;

        case 5: // '\005'
            stateVars = new int[5];
            break;
        }
        // Marks the sprite slot this actor needs, with the 0x10000000 bit masked off; kinds other
        // than 5 and 6 only mark effect slots 0 and 1.
        if (spriteIndex > -1)
            if (kind == 5 || kind == 6)
                actorLoaded[spriteIndex & 0xfffffff] = true;
            else if ((spriteIndex & 0xfffffff) < 2)
                effectLoaded[spriteIndex & 0xfffffff] = true;
    }

    /**
     * Needs loadActor to have filled the slot; it leaves an existing animator untouched, so
     * calling it twice only redoes the stats and bounds.
     */
    private void initSprite() {
        switch (kind) {
        case 5: // '\005'
            if (animator == null) {
                animator = new Animator(actorSprites[spriteIndex], screenX, screenY);
                animator.setAnim(animId, -1);
            }
            getBounds();
            break;

        // The HUD marker resets the arena on setup, so no arena is active until the player enters
        // one.
        case 3: // '\003'
            GameCanvas.followTargetId = -1;
            break;

        case 6: // '\006'
            if (animator == null) {
                animator = new Animator(actorSprites[spriteIndex], screenX, screenY);
                animator.setAnim(animId, -1);
            }
            // Copies combat stats from the list 2 record named by props[25]; that record must
            // exist, since its props are read without a null check.
            GameActor stats = findInList(props[25], 2);
            props[3] = posX >= GameCanvas.cinematicPlayer.screenX ? 0 : facing;
            props[4] = stats.props[0];
            props[7] = stats.props[1];
            props[8] = stats.props[2];
            props[9] = stats.props[3];
            props[10] = stats.props[4];
            // The + binds before <<, so a stat of 10 gives (10 + 6) << 8 = 4096.
            props[11] = stats.props[5] + 6 << 8;
            props[12] = stats.props[6] << 8;
            props[13] = 0;
            // Speed from the stat record, in fixed-point units per 1024 of frame time.
            props[27] = stats.props[8] << 8;
            maxHealth = health = props[7];
            setAnim(animId, -1);
            getBounds();
            state = 0;
            cooldown = 500;
            break;

        case 9: // '\t'
            if (animator == null) {
                animator = new Animator(actorSprites[spriteIndex], screenX, screenY);
                animator.setAnim(animId, -1);
            }
            break;

        default:
            break;
        }
    }

    /**
     * Approximates Euclidean distance as the larger delta plus the smaller squared * 110 / 256 /
     * larger; dx 3000 and dy 4000 give 4000 + 966 = 4966, against 5000 exactly.
     */
    private static int distanceApprox(int x1, int y1, int x2, int y2) {
        int dx = x1 - x2;
        int dy = y1 - y2;
        if (dx < 0)
            dx = -dx;
        if (dy < 0)
            dy = -dy;
        if (dy >= dx) {
            if (dy == 0)
                return 0;
            // The long product keeps dx * dx * 110 from overflowing int for large deltas.
            return dy + (int) ((long) dx * dx * 110 / dy >> 8);
        }
        if (dx == 0)
            return 0;
        return dx + (int) ((long) dy * dy * 110 / dx >> 8);
    }

    /**
     * Steps toward (tx, ty) by at most spd * frameDelta >> 10 per axis, so a diagonal move covers
     * more ground than a straight one.
     */
    public final void moveToward(int tx, int ty, int spd) {
        int dx = tx - posX;
        int dy = ty - posY;
        // During hit stop the frame time is halved before scaling, slowing the move.
        int _sd = (spd * (GameCanvas.frameDelta >> (hitStopTimer > 0 ? 1 : 0))) >> 10;
        if (GameCanvas.absValue(dx) > _sd)
            dx = (dx < 0 ? -1 : 1) * _sd;
        if (GameCanvas.absValue(dy) > _sd)
            dy = (dy < 0 ? -1 : 1) * _sd;
        posX += dx;
        posY += dy;
    }

    /**
     * Edges are inclusive, so boxes that only touch count as overlapping.
     */
    private static boolean overlaps(int a[], int b[]) {
        if (a[0] <= b[2])
            if (a[2] >= b[0])
                if (a[1] <= b[3])
                    if (a[3] >= b[1])
                        return true;
                    else
                        return false;
                else
                    return false;
            else
                return false;
        else
            return false;
    }

    /**
     * Inclusive on all four edges.
     */
    private static boolean containsPoint(int px, int py, int bounds[]) {
        if (px >= bounds[0])
            if (px <= bounds[2])
                if (py >= bounds[1])
                    if (py <= bounds[3])
                        return true;
                    else
                        return false;
                else
                    return false;
            else
                return false;
        else
            return false;
    }

    /**
     * The 28-pixel y offset matches the offsets used for shots and pickups.
     */
    public final void updateScreenPos() {
        screenX = GameCanvas.fromFixed(posX) - Animator.getOffsetX();
        screenY = GameCanvas.fromFixed(posY) - Animator.getOffsetY() + 28;
    }

    /**
     * spawnDelay << 20 outweighs pixel y << 10, which outweighs uniqueId % 50; spawnDelay 10, y
     * 100 and id 57 give 10485760 + 102400 + 7.
     */
    private int sortKey() {
        return (spawnDelay << 20) + (GameCanvas.fromFixed(posY) << 10) + uniqueId % 50;
    }

    /**
     * Tests only the anchor point against the screen area, not the sprite's extent.
     */
    private boolean isOnScreen() {
        if (spriteIndex == 0x10000000)
            return true;
        if (screenY < 0 || screenY > GameCanvas.coinCount || screenX < 0 || screenX > GameCanvas.mapHeight)
            return false;
        return true;
    }

    private int[] getBounds() {
        if (bounds == null)
            bounds = new int[4];
        return bounds;
    }

    /**
     * Treats poly as a convex polygon of fixed-point corner pairs and reports inside when the
     * point is on the non-negative side of every edge; points on an edge count as inside.
     */
    private static boolean pointInPolygon(int px, int py, int poly[]) {
        px >>= 8;
        py >>= 8;
        for (int i = 0; i < poly.length; i += 2) {
            int ax = poly[i] >> 8;
            int ay = poly[i + 1] >> 8;
            int bx = poly[(i + 2) % poly.length] >> 8;
            int by = poly[(i + 3) % poly.length] >> 8;
            // For the top edge from outline, the cross product reduces to (py - top) * width, so a
            // point above the top edge gives a negative value and fails.
            if ((py - ay) * (bx - ax) - (by - ay) * (px - ax) < 0)
                return false;
        }

        return true;
    }

    /** The corners of a bounds rectangle, in the winding that pointInPolygon needs. */
    private static int[] outline(int bounds[]) {
        return new int[] {bounds[0], bounds[1], bounds[2], bounds[1], bounds[2], bounds[3], bounds[0], bounds[3]};
    }

    /**
     * Triggers handle messages 10 to 12 and return; every other message, and every kind, falls
     * through to the common switch.
     */
    public final void onMessage(int type, int param) {
        if (kind == 4)
            switch (type) {
            // Clears the fired bit first so activateTrigger fires even if the target is still
            // inside.
            case 10: // '\n'
                flags &= -16385;
                activateTrigger();
                return;

            case 11: // '\013'
                flags |= 0x1000;
                flags &= -16385;
                return;

            case 12: // '\f'
                flags &= -4097;
                return;
            }
        switch (type) {
        case 21: // '\025'
            dormant = true;
            break;

        case 22: // '\026'
            paused = true;
            break;

        case 26: // '\032'
            break;

        case 23: // '\027'
            paused = false;
            break;

        case 20: // '\024'
            dormant = false;
            break;

        case 24: // '\030'
            kind = -1;
            break;

        // Changes only the stored sort weight; the list position changes when the actor is
        // reinserted.
        case 25: // '\031'
            spawnDelay = param;
            break;
        }
    }

    /**
     * Reports whether this actor's collision box overlaps that of another awake, on-screen enemy
     * in list 0 that is not in its death state.
     */
    private boolean isPathBlocked(int x, int y) {
        GameActor a = actorLists[0];
        while (a != null) {
            boolean chk;
            switch (a.kind) {
            case 6: // '\006'
                // Enemies with props[30] == 1 fall through to the default and do not block.
                if (a.props[30] != 1) {
                    chk = a.state != 4;
                    break;
                }
                // fall through

            default:
                chk = false;
                break;
            }
            if (chk && a != this && !a.dormant && a.isOnScreen()) {
                if (overlaps(getCollisionBox(), a.getCollisionBox()))
                    return true;
            }
            a = a.nextActor;
        }
        return false;
    }

    /**
     * Restores the left-edge rule, clears the level's left bound and last hit enemy, and wakes the
     * player.
     */
    static void resetLevelState() {
        GameCanvas.fullscreenFlag = true;
        GameCanvas.levelLeftBound = 0;
        lastTarget = null;
        GameCanvas.cinematicPlayer.dormant = false;
    }

    public static boolean isMovingEnemy(int type) {
        switch (type) {
        case 6: // '\006'
            return true;

        default:
            return false;
        }
    }

    /**
     * Called on an enemy but damages the player; the enemy's position only decides which way a
     * killed player faces.
     */
    private void takeDamage(int amount, int p, boolean knockback) {
        GameActor e = this;
        if (amount <= 0)
            return;
        if (shieldUp)
            return;
        // No damage while the player is dying, dead, in knockback or already hurt.
        switch (GameCanvas.cinematicPlayer.state) {
        case 2: // '\002'
        case 35: // '#'
        case 36: // '$'
        case 40: // '('
            return;

        case 4: // '\004'
            return;
        }
        // During the hit cooldown only hits above 100 get through.
        if (recentlyHit && amount <= 100)
            return;
        GameCanvas.cinematicPlayer.moveTimer = GameCanvas.cinematicPlayer.moveTimer;
        GameCanvas.cinematicPlayer.health -= amount;
        recentlyHit = true;
        hitCooldown = 500;
        if (GameCanvas.cinematicPlayer.health <= 0) {
            GameCanvas.cinematicPlayer.health = 0;
            // A killed player faces toward the attacker: an attacker on the left gives facing 0.
            if (e.posX < GameCanvas.cinematicPlayer.posX)
                GameCanvas.cinematicPlayer.facing = 0;
            else
                GameCanvas.cinematicPlayer.facing = 1;
            GameCanvas.cinematicPlayer.setState(2);
            return;
        }
        // Knockback hits use the 35 and 36 sequence; plain hits use hurt state 4.
        if (knockback)
            GameCanvas.cinematicPlayer.setState(35);
        else
            GameCanvas.cinematicPlayer.setState(4);
    }

    /**
     * Player state change: picks the animation and whether it repeats, sets attack damage for
     * attack states, and clears velocity for every state except 11, 60 and 108.
     */
    public final void setState(int st) {
        state = st;
        int anim = -1;
        boolean loop = false;
        // Reset on each call, so hitDamage is only recalculated on entry to 63, 64 or 111.
        weaponIndex = -1;
        switch (state) {
        case 0: // '\0'
            attacking = false;
            anim = 1;
            break;

        case 40: // '('
            anim = 12;
            break;

        // Hurt sets cooldown to 999999.
        case 4: // '\004'
            anim = 13;
            loop = true;
            cooldown = 0xf423f;
            GameCanvas.playSound(1, 8, false);
            break;

        case 11: // '\013'
            anim = 2;
            break;

        case 2: // '\002'
            anim = 11;
            loop = true;
            boosting = false;
            shaking = false;
            break;

        case 35: // '#'
            anim = 14;
            loop = true;
            break;

        case 36: // '$'
            anim = 15;
            loop = true;
            break;

        case 37: // '%'
            anim = 7;
            loop = true;
            break;

        case 38: // '&'
            anim = 8;
            loop = true;
            break;

        case 39: // '\''
            anim = 9;
            loop = false;
            break;

        case 63: // '?'
            anim = 3;
            loop = true;
            weaponIndex = 0;
            break;

        case 64: // '@'
            anim = 4;
            loop = true;
            weaponIndex = 1;
            break;

        case 111: // 'o'
            anim = 0;
            loop = true;
            weaponIndex = 0;
            break;

        case 121: 
            GameCanvas.playSound(1, 27, false);
            anim = 10;
            loop = true;
            break;

        case 122: 
            anim = 17;
            loop = true;
            break;

        case 123: 
            anim = 18;
            loop = true;
            break;

        // Shield start hides the status icon and starts the 3000 stun timer.
        case 124: 
            boolFlags[1] = false;
            stunTime = 3000;
            anim = 19;
            loop = true;
            break;

        case 125: 
            anim = 21;
            break;

        case 126: 
            anim = 20;
            loop = true;
            break;

        case 127: 
            anim = 22;
            loop = true;
            break;
        }
        // Attack damage comes from column 4 of the weapon's animFrames row, plus the boost bonus
        // while boosting.
        if (weaponIndex != -1) {
            hitDamage = GameCanvas.animFrames[weaponIndex][4];
            if (boosting)
                updateBoost(true, false);
        }
        switch (state) {
        case 60: // '<'
        case 108: // 'l'
        case 11: // '\013'
            break;

        default:
            velX = 0;
            velY = 0;
            break;
        }
        // Repeating animations pass 1 to setAnim and the others pass -1, and flags are refreshed
        // first so the facing applies.
        if (anim != -1)
            if (loop) {
                updateFlags();
                animator.setAnim(anim, 1);
            } else {
                updateFlags();
                animator.setAnim(anim, -1);
            }
    }

    /**
     * Idle applies the new state at once; any other state stores it for chooseDirection to apply
     * at the end of the frame.
     */
    private void queueState(int st) {
        if (state == 0) {
            setState(st);
            pendingState = -1;
        } else {
            pendingState = st;
        }
    }

    /**
     * Sets the direction and state, queues them again, and derives the velocity from dirX and
     * dirY.
     */
    private void setDirectionAndState(int dir, int st) {
        setPrimaryDir(dir);
        setState(st);
        queuedDir = dir;
        queueState(st);
        // Only walking (state 11) moves; other states get speed 0.
        int baseSpeed = 0;
        if (st == 11)
            baseSpeed = 2304;
        // A diagonal scales each axis by 0.71, so 2304 becomes 1635 and the combined speed stays
        // close to the straight one.
        if (secondaryDir != -1)
            baseSpeed = (baseSpeed * 71) / 100;
        velX = dirX[primaryDir] * baseSpeed;
        velY = dirY[primaryDir] * baseSpeed;
        if (secondaryDir != -1) {
            velX += dirX[secondaryDir] * baseSpeed;
            velY += dirY[secondaryDir] * baseSpeed;
        }
        // While boosting the velocity grows by 30 percent; 1635 becomes 2125.
        if (boosting)
            updateBoost(false, true);
    }

    /**
     * Tests a fixed-point point for movement: level bounds (player only), blocking triggers, the
     * map's vertical range and, during an arena, the arena rectangle.
     */
    private boolean isWalkable(int x, int y) {
        // Only the edge chosen by fullscreenFlag applies, and only to the player.
        if ((x < GameCanvas.levelLeftBound && GameCanvas.fullscreenFlag || x > GameCanvas.levelRightBound && !GameCanvas.fullscreenFlag) && kind == 5)
            return false;
        GameActor a = actorLists[0];
        while (a != null) {
            // Enabled type 0 triggers block their area, tested as an outline when props[11] > 0
            // and as a rectangle otherwise.
            if (a.kind == 4 && a.props[0] == 0 && (a.flags & 0x1000) != 0) {
                if (a.props[11] > 0) {
                    if (pointInPolygon(x, y, outline(a.bounds)))
                        return false;
                } else if (containsPoint(x, y, a.bounds))
                    return false;
            }
            a = a.nextActor;
        }
        if (y < 0)
            return false;
        // The * binds before <<, so the lower limit is (rows * 9) pixels in fixed point.
        if (y >= Animator.getMapRows() * 9 << 8)
            return false;
        // Inside an arena the player's x must stay 9 pixels (2304) inside the region's left and
        // right edges and y within its top and bottom.
        if (GameCanvas.followTargetId != -1 && kind == 5) {
            GameActor t = findInList(GameCanvas.followTargetId, 1);
            if (t != null) {
                if (x - 2304 < t.bounds[0])
                    return false;
                if (y < t.bounds[1])
                    return false;
                if (x + 2304 > t.bounds[2])
                    return false;
                if (y > t.bounds[3])
                    return false;
            }
        }
        return true;
    }

    /**
     * Facing follows the horizontal direction of either the primary or the secondary direction,
     * and direction 2 wins when both are horizontal.
     */
    private void setPrimaryDir(int dir) {
        primaryDir = dir;
        if (dir == 3 || secondaryDir == 3)
            facing = 1;
        if (primaryDir == 2 || secondaryDir == 2)
            facing = 0;
    }

    /**
     * A key matching the current primary direction goes to stateVars[3]; any other goes to
     * stateVars[4], and later keys overwrite earlier ones.
     */
    private void addDirection(int dir) {
        if (dir == primaryDir)
            stateVars[3] = dir;
        else
            stateVars[4] = dir;
    }

    /**
     * Hits every awake enemy whose body box overlaps this actor's attack box and returns whether
     * any was hit; the parameters are not read.
     */
    private boolean chooseTarget(boolean isPlayer, boolean byDistance) {
        int myAtk[] = getAttackBox();
        boolean hit = false;
        // A frame without an attack box fails this test, so no hit is possible.
        if (myAtk[2] - myAtk[0] > 0 && myAtk[3] - myAtk[1] > 0) {
            int ip = 0;
            GameActor a = actorLists[0];
            while (a != null) {
                boolean seek;
                switch (a.kind) {
                case 6: // '\006'
                    seek = a != this && !a.dormant;
                    break;

                default:
                    seek = false;
                    break;
                }
                if (!seek) {
                    a = a.nextActor;
                    continue;
                }
                // Only enemies with screen x from -50 to 178 and within 25 pixels (6400)
                // vertically are tested.
                if (a.screenX >= -50 && a.screenX <= 178) {
                    if ((posY - a.posY < 0 ? -(posY - a.posY) : posY - a.posY) > 6400) {
                        a = a.nextActor;
                        continue;
                    }
                } else {
                    a = a.nextActor;
                    continue;
                }
                if (overlaps(myAtk, a.getBodyBox())) {
                    // Hits during the charged attack use style 1, which rules out counters and
                    // staggers type 0 enemies.
                    if (GameCanvas.cinematicPlayer.state == 121)
                        ip = 1;
                    a.applyHit(hitDamage, ip, true);
                    lastTarget = a;
                    hit = true;
                }
                a = a.nextActor;
            }
        }
        if (hit)
            return true;
        return false;
    }

    /**
     * Reads the direction keys, updates directions, velocity and state, starts attacks, shield or
     * boost from released keys, then blocks movement into unwalkable spots; the parameters are not
     * read.
     */
    private void chooseDirection(int sfx, int st) {
        GameActor e = this;
        stateVars[3] = -1;
        e.stateVars[4] = -1;
        // Straight keys come first; a diagonal key then adds a vertical and a horizontal
        // direction, checked in the order 2, 8, 128, 512.
        for (int i = 0; i < 4; i++)
            if (GameCanvas.isActionKeyDown(LevelData.keyMask[i]))
                e.addDirection(i);

        if (GameCanvas.isActionKeyDown(2)) {
            e.addDirection(0);
            e.addDirection(2);
        } else if (GameCanvas.isActionKeyDown(8)) {
            e.addDirection(0);
            e.addDirection(3);
        } else if (GameCanvas.isActionKeyDown(128)) {
            e.addDirection(1);
            e.addDirection(2);
        } else if (GameCanvas.isActionKeyDown(512)) {
            e.addDirection(1);
            e.addDirection(3);
        }
        int oldPmDir = primaryDir;
        // With the primary direction no longer held, a single other direction becomes primary; an
        // idle player only turns, since state 0 gets speed 0, and a moving one keeps walking.
        if (e.stateVars[3] == -1) {
            if (e.stateVars[4] == -1) {
                e.queueState(0);
            } else {
                secondaryDir = -1;
                if (e.state == 0)
                    e.setDirectionAndState(e.stateVars[4], 0);
                else
                    e.setDirectionAndState(e.stateVars[4], 11);
            }
        } else {
            // With the primary still held, the other key becomes secondary, unless it is the
            // opposite direction, which cancels the diagonal.
            secondaryDir = e.stateVars[4];
            if (primaryDir == 3 && secondaryDir == 2 || primaryDir == 2 && secondaryDir == 3 || primaryDir == 0 && secondaryDir == 1 || primaryDir == 1 && secondaryDir == 0)
                secondaryDir = -1;
            e.setDirectionAndState(e.stateVars[3], 11);
        }
        if (e.state == 0) {
            velX = 0;
            velY = 0;
        }
        if (primaryDir != oldPmDir)
            lastDir = oldPmDir;
        if (secondaryDir != -1)
            lastDir = secondaryDir;
        // Attack keys act only from idle or walking; 5 or 11 starts attack 63, and 6 raises the
        // shield when energy is full and mode allows, otherwise toggles boost.
        if (state == 0 || state == 11) {
            int atk = GameCanvas.findReleasedKey();
            if (atk == 5 || atk == 11) {
                setState(63);
            } else if (atk == 6)
                if (GameCanvas.cinematicPlayer.props[0] == 0x186a0 && !shieldUp && mode != -1) {
                    shieldUp = true;
                    GameCanvas.cinematicPlayer.setState(124);
                } else if (!boosting && GameCanvas.cinematicPlayer.props[0] > 0) {
                    boosting = true;
                    GameCanvas.cinematicPlayer.setState(122);
                } else if (boosting) {
                    boosting = false;
                    GameCanvas.cinematicPlayer.setState(123);
                }
            // Non-walking states stop here, skipping the wall probing below.
            if (state != 11)
                return;
        }
        // Walking probes 9 pixels ahead; other states probe at distance 0.
        int k = 0;
        switch (state) {
        case 11: // '\013'
            k = 9;
            break;
        }
        int tx0 = posX + dirX[primaryDir] * (k << 8);
        int ty0 = posY + dirY[primaryDir] * (k << 8);
        int tx1 = tx0;
        int ty1 = ty0;
        boolean cx = isWalkable(tx0, ty0);
        // If the player already stands somewhere unwalkable, the forward probe is treated as free
        // so the player can move out.
        if (!isWalkable(posX, posY))
            cx = true;
        boolean cx0 = cx;
        boolean cy0 = cx;
        // A diagonal also probes the secondary step alone and the combined step.
        if (secondaryDir != -1) {
            int tempx0, tempy0, tempx1, tempy1;
            tempx0 = posX + dirX[secondaryDir] * (k << 8);
            tempy0 = posY + dirY[secondaryDir] * (k << 8);
            tempx1 = tx1 + dirX[secondaryDir] * (k << 8);
            tempy1 = ty1 + dirY[secondaryDir] * (k << 8);
            cx0 = isWalkable(tempx0, tempy0);
            cy0 = isWalkable(tempx1, tempy1);
        }
        // A blocked probe zeroes the velocity on that direction's axis: directions 0 and 1 clear
        // velY, and 2 and 3 clear velX.
        if (!(cx && cx0 && cy0)) {
            if (!cx)
                if (primaryDir <= 1)
                    velY = 0;
                else
                    velX = 0;
            if (secondaryDir != -1)
                if (secondaryDir <= 1)
                    velY = 0;
                else
                    velX = 0;
            if (!cx) {
                // primaryDir ^ 1 is the opposite direction and primaryDir ^ 2 a perpendicular one
                // (0 and 2, 1 and 3), so an unset or opposite lastDir becomes a sidestep.
                if (lastDir == -1 || lastDir == (primaryDir ^ 1))
                    lastDir = primaryDir ^ 2;
                // The sidestep probe covers half the forward distance, 9 << 7 = 1152 units, about
                // 4.5 pixels.
                int lx = k * dirX[lastDir] << (8 - 1);
                int ly = k * dirY[lastDir] << (8 - 1);
                // If the sidestep is blocked too, a random direction perpendicular to the primary
                // one is picked.
                if (!isWalkable(posX + lx, posY + ly))
                    if (primaryDir == 2 || primaryDir == 3)
                        lastDir = 0 + GameCanvas.randomRange(0, 2);
                    else
                        lastDir = 2 + GameCanvas.randomRange(0, 2);
            }
        }
        // Queued direction and state are applied last, so this setState decides the final velocity
        // for the frame.
        if (queuedDir != -1)
            setPrimaryDir(queuedDir);
        if (pendingState == -1)
            setState(0);
        else
            setState(pendingState);
        pendingState = -1;
        queuedDir = -1;
    }

    /**
     * Runs every attack frame: starts hit stop on sequence 4, records attack key presses, and at
     * the end of the animation chains or returns to idle.
     */
    private void onFrameEnd(boolean finished) {
        int seq = animator.getSeq();
        // Hit stop is set only when it is not already running, so it lasts 5 updates from its
        // start.
        if (seq == 4 && hitStopTimer == 0)
            hitStopTimer = 5;
        if (GameCanvas.isKeyJustPressed(5) || GameCanvas.isKeyJustPressed(11))
            hintShown = true;
        if (finished)
            if (hintShown) {
                hintShown = false;
                // A press during 63 chains into 64 and one during 64 back into 63; a press during
                // 111 ends in no state change.
                switch (state) {
                case 63: // '?'
                    setState(64);
                    break;

                case 64: // '@'
                    setState(63);
                    break;
                }
            } else {
                setState(0);
            }
    }

    /**
     * Adds 10000 energy when coins is a multiple of 40 and the shield is down, capped at 100000,
     * so filling from empty takes 10 such steps.
     */
    public final void chargeUp() {
        if (GameCanvas.coins % 40 > 0)
            return;
        if (shieldUp)
            return;
        props[0] += 10000;
        if (props[0] >= 0x186a0)
            props[0] = 0x186a0;
    }

    /**
     * boostChanged adds the boost damage bonus; momentumChanged raises velocity by 30 percent and
     * returns; otherwise it drains energy.
     */
    public final void updateBoost(boolean boostChanged, boolean momentumChanged) {
        if (boostChanged)
            hitDamage += GameCanvas.animFrames[30][4];
        if (momentumChanged) {
            velX += (3 * velX) / 10;
            velY += (3 * velY) / 10;
            return;
        }
        // Drains 10000 when coins is a multiple of 20; from 25000 the drains give 15000, then
        // 5000, at which point energy is zeroed, boost ends and state 123 starts.
        if (GameCanvas.coins % 20 > 0) {
            return;
        } else {
            props[0] -= 10000;
            if (props[0] - 10000 < 0) {
                props[0] = 0;
                boosting = false;
                setState(123);
            }
            return;
        }
    }

    /**
     * Moves the dropped pickup 1200 units (about 4.7 pixels) per call toward a point 18 pixels
     * (4608) above the player, applies it on arrival and draws it.
     */
    static void updateEffect() {
        if (!effectActive)
            return;
        if (effectX > GameCanvas.cinematicPlayer.posX)
            effectX -= 1200;
        else
            effectX += 1200;
        if (effectY > GameCanvas.cinematicPlayer.posY - 4608)
            effectY -= 1200;
        else
            effectY += 1200;
        // Arrival means within 8 pixels horizontally and within 18 pixels above or below the
        // player's position.
        if (effectX <= GameCanvas.cinematicPlayer.posX + 2048 && effectX >= GameCanvas.cinematicPlayer.posX - 2048 && effectY <= GameCanvas.cinematicPlayer.posY - -4608 && effectY >= GameCanvas.cinematicPlayer.posY - 4608) {
            effectActive = false;
            switch (effectType) {
            case 1: // '\001'
                // Health pickups add 20 up to maxHealth; continue pickups add a continue, play a
                // sound and flag a bonus.
                GameCanvas.cinematicPlayer.health += 20;
                if (GameCanvas.cinematicPlayer.health > GameCanvas.cinematicPlayer.maxHealth)
                    GameCanvas.cinematicPlayer.health = GameCanvas.cinematicPlayer.maxHealth;
                break;

            case 2: // '\002'
                GameCanvas.continues++;
                GameCanvas.playSound(1, 20, false);
                GameCanvas.counters[2] = GameCanvas.continues;
                GameCanvas.hasBonus = true;
                break;
            }
            effectType = 0;
        }
        // The pickup is drawn on the arrival frame too, in the same screen space as actors.
        int _tmpX = GameCanvas.fromFixed(effectX) - Animator.getOffsetX();
        int _tmpY = GameCanvas.fromFixed(effectY) - Animator.getOffsetY() + 28;
        GameCanvas.sprites[15].draw(GameCanvas.graphics, effectFrame, _tmpX, _tmpY, 0);
    }

    public static void resetLevel() {
        GameCanvas.mode = 0;
        GameCanvas.savedLevel = 1;
        GameCanvas.updateFlags();
    }

    /**
     * Turns experience in props[3] into ranks in props[2], clamped to 1 to 7; each threshold
     * passed costs its amount and raises the rank.
     */
    private static void checkLevelUp() {
        if (GameCanvas.cinematicPlayer.props[2] < 1)
            GameCanvas.cinematicPlayer.props[2] = 1;
        if (GameCanvas.cinematicPlayer.props[2] > 7)
            GameCanvas.cinematicPlayer.props[2] = 7;
        // The loop repeats while experience still covers the next threshold; with 250 experience
        // and a first threshold of 100, experience drops to 150 and rank 2 is then tested.
        if (GameCanvas.cinematicPlayer.props[3] >= LevelData.rankThresholds[GameCanvas.cinematicPlayer.props[2] - 1])
            while (GameCanvas.cinematicPlayer.props[3] >= LevelData.rankThresholds[GameCanvas.cinematicPlayer.props[2] - 1] && GameCanvas.cinematicPlayer.props[2] != 7) {
                GameCanvas.cinematicPlayer.props[3] -= LevelData.rankThresholds[GameCanvas.cinematicPlayer.props[2] - 1];
                GameCanvas.cursorIndex = 2;
                // Each rank up shows message 137 + old rank - 1, opens the menu, fully heals to
                // the new rank's health and unlocks up to that rank.
                GameCanvas.showMessage(137 + (GameCanvas.cinematicPlayer.props[2] - 1));
                GameCanvas.menuOpen = true;
                GameCanvas.cinematicPlayer.props[2]++;
                GameCanvas.hasBonus = true;
                GameCanvas.cinematicPlayer.maxHealth = GameCanvas.cinematicPlayer.health = LevelData.chapterHealth[GameCanvas.cinematicPlayer.props[2] - 1];
                GameCanvas.markUnlockedUpTo(GameCanvas.cinematicPlayer.props[2]);
            }
    }

    /**
     * Writes the player's experience and rank back to GameCanvas.mode and savedLevel, the same
     * fields setupFromData loads them from.
     */
    public static void syncProgress() {
        checkLevelUp();
        GameCanvas.mode = GameCanvas.cinematicPlayer.props[3];
        GameCanvas.savedLevel = GameCanvas.cinematicPlayer.props[2];
    }

    /**
     * Enemy side of a hit: hurt, dying, dead, staggering, countering and special-move states
     * ignore it.
     */
    private void applyHit(int amount, int style, boolean landed) {
        if (state == 3 || state == 4 || state == 2)
            return;
        if (state == 9 || state == 10 || state == 71 || state == 26 || state == 25)
            return;
        boolean crit = false;
        if (props[2] != 0) {
            switch (props[2]) {
            case 3: // '\003'
            case 2: // '\002'
                // Types 2 and 3 may counter a non-charged hit at random when the player is not
                // boosting, not in states 121 or 126, and faces differently from the enemy.
                if (style != 1 && GameCanvas.randomRange(0, 3) % 2 == 0)
                    if (!boosting && GameCanvas.cinematicPlayer.state != 121 && GameCanvas.cinematicPlayer.state != 126 && GameCanvas.cinematicPlayer.facing != facing)
                        crit = true;
                break;

            default:
                crit = false;
                break;
            }
        }
        GameCanvas.playSound(1, 27, false);
        // A killed enemy goes to state 3; channel 0 is stopped first when it is busy and
        // keyRepeatCount is 27, and failures there are ignored.
        if (!crit) {
            health -= amount;
            if (health <= 0) {
                try {
                    if (Animator.isSoundBusy(0) && GameCanvas.keyRepeatCount == 27)
                        GameCanvas.stopSoundChannel(0);
                }
                catch (Exception _ex) { }
                GameCanvas.playSound(1, 13, false);
                setStateAndAnim(3);
            } else if (style == 1) {
                // A style 1 hit staggers type 0 enemies and puts the others in hurt state 2.
                if (props[2] == 0) {
                    setStateAndAnim(9);
                } else {
                    setStateAndAnim(2);
                }
            } else if (props[2] == 0 && stateVars[3] == 3) {
                // A type 0 enemy also staggers once its hurt counter in stateVars[3] is exactly 3.
                setStateAndAnim(9);
            } else {
                setStateAndAnim(2);
            }
        } else {
            // A counter sends the enemy to state 71 and the player to recoil state 127.
            GameCanvas.playSound(1, 28, false);
            setStateAndAnim(71);
            GameCanvas.cinematicPlayer.setState(127);
        }
    }

    /**
     * Direction 3 faces 1 and 2 faces 0, but an enemy within 30 pixels on the far side of the
     * player is turned back toward it; -1 leaves facing unchanged.
     */
    private void setFacing(int dir) {
        if (dir == 3)
            facing = 1;
        if (dir == 2)
            facing = 0;
        if (posX < GameCanvas.cinematicPlayer.posX + 7680 && posX > GameCanvas.cinematicPlayer.posX && dir == 3)
            facing = 0;
        if (posX > GameCanvas.cinematicPlayer.posX - 7680 && posX < GameCanvas.cinematicPlayer.posX && dir == 2)
            facing = 1;
        props[3] = dir;
    }

    /**
     * Like chase, but at a fixed 25600 units per 1024 of frame time with animation 9, and no
     * horizontal motion within 31 pixels of the player.
     */
    private void patrol() {
        int act = -1;
        if (posX < GameCanvas.cinematicPlayer.posX - 7936) {
            act = 3;
            stateVars[0] = 25600;
        } else if (posX > GameCanvas.cinematicPlayer.posX + 7936) {
            act = 2;
            stateVars[0] = -25600;
        } else {
            stateVars[0] = 0;
        }
        // Recovery frames override the fixed speed: the enemy moves away from the player at
        // props[27] and stops near an arena edge.
        if (stateVars[5] > 0) {
            stateVars[5]--;
            if (posX < GameCanvas.cinematicPlayer.posX)
                stateVars[0] = -props[27];
            else
                stateVars[0] = props[27];
            if (posX < GameCanvas.levelLeftBound + props[27] || posX > GameCanvas.levelRightBound - props[27])
                stateVars[0] = 0;
        }
        setFacing(act);
        if (posY - GameCanvas.cinematicPlayer.posY >= 2816)
            stateVars[1] = -props[27];
        else if (GameCanvas.cinematicPlayer.posY - posY >= 2816)
            stateVars[1] = props[27];
        else
            stateVars[1] = 0;
        // Once neither axis moves, the enemy goes to state 5, which ends the special move.
        if (stateVars[1] == 0 && stateVars[0] == 0)
            setStateAndAnim(5);
        else
            setAnim(9, -1);
    }

    /**
     * Refreshes flags first so the new animation uses the current facing.
     */
    private void setAnim(int seq, int s) {
        updateFlags();
        animator.setAnim(seq, s);
    }

    /**
     * During an arena, an enemy outside the level bounds is held at most 30 pixels (7680) beyond
     * them and gets facing 0, a cleared props[21] and a 3000 cooldown; returns whether it was
     * outside.
     */
    private boolean clampToLevel() {
        if (GameCanvas.followTargetId != -1 && (posX < GameCanvas.levelLeftBound || posX > GameCanvas.levelRightBound)) {
            if (posX > GameCanvas.levelRightBound + 7680)
                posX = GameCanvas.levelRightBound + 7680;
            else if (posX < GameCanvas.levelLeftBound - 7680)
                posX = GameCanvas.levelLeftBound - 7680;
            facing = 0;
            props[21] = 0;
            cooldown = 3000;
            return true;
        }
        return false;
    }

    /**
     * Enemy state change: sets the state and picks the animation from the state and, where it
     * varies, the type in props[2].
     */
    private void setStateAndAnim(int st) {
        state = st;
        switch (st) {
        case 0: // '\0'
            setAnim(0, -1);
            break;

        case 1: // '\001'
            setAnim(1, -1);
            break;

        case 2: // '\002'
            switch (props[2]) {
            case 0: // '\0'
                setAnim(4, 1);
                break;

            case 1: // '\001'
                setAnim(4, 1);
                break;

            case 2: // '\002'
                setAnim(6, 1);
                attackDone = false;
                break;

            case 3: // '\003'
                setAnim(11, 1);
                attackDone = false;
                break;
            }
            break;

        case 3: // '\003'
            setAnim(5, 1);
            break;

        // Type 3 enemies pass 1 to setAnim for the death animation only when their death is
        // already complete; the other types use animation 7.
        case 4: // '\004'
            if (props[2] == 3) {
                if (attackDone)
                    setAnim(12, 1);
                else
                    setAnim(12, -1);
            } else {
                setAnim(7, 1);
                attackDone = false;
            }
            break;

        case 6: // '\006'
            switch (props[2]) {
            case 0: // '\0'
                setAnim(2, 1);
                break;

            case 1: // '\001'
                // Type 1 picks animation 3 when frameDelta is odd and falls through to animation 2
                // when it is even.
                if (GameCanvas.frameDelta % 2 != 0) {
                    setAnim(3, 1);
                    break;
                }
                // fall through

            case 3: // '\003'
                setAnim(2, 1);
                break;

            case 2: // '\002'
                setAnim(2, 1);
                break;
            }
            break;

        case 8: // '\b'
            setAnim(3, 1);
            break;

        case 9: // '\t'
            switch (props[2]) {
            case 0: // '\0'
                setAnim(5, 1);
                break;

            case 1: // '\001'
                setAnim(7, 1);
                break;

            case 2: // '\002'
                setAnim(7, 1);
                break;

            case 3: // '\003'
                setAnim(6, 1);
                break;
            }
            break;

        case 22: // '\026'
            setAnim(4, 1);
            break;

        case 23: // '\027'
            setAnim(5, 1);
            break;

        case 25: // '\031'
            setAnim(7, 1);
            break;

        // Types 0 and 1 set no new animation for the counter state.
        case 71: // 'G'
            if (props[2] == 3)
                setAnim(10, 1);
            else if (props[2] == 2)
                setAnim(9, 1);
            attackDone = false;
            break;
        }
    }

    /**
     * Zeroes both enemy velocities, so the next update's move adds nothing.
     */
    private void stopMoving() {
        stateVars[0] = 0;
        stateVars[1] = 0;
    }

}
