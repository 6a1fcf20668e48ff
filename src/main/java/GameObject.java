/*
 * Models one game entity, identified by an id and a numeric type, with a Position for its location
 * and animation and an int attribute array whose slot meanings depend on the type. update()
 * dispatches on the type: the player (0), enemies (5) driven by a state in attributes[4] and a
 * sub-state in attributes[5], zone, timer and counter triggers (22 to 36) that fire LevelSpawner
 * actions, counter feeders (62, 63) and timed effects (302). draw() and drawOverlay() render
 * between GameFlow.beginDraw and endDraw. Static fields hold the single player's state, facing and
 * animation choice, alarm and camera locks, and an eight-slot projectile pool. Positions are fixed
 * point, so a shift right by 14 gives pixels.
 */
import javax.microedition.lcdui.Graphics;

final class GameObject
{
  /**
   * Holds position, animation and Draw; dispose() sets it to null, and the draw methods then
   * return early.
   */
  Position sprite;
  int id;
  int type;
  int depth;
  /**
   * Per-type slots. For enemies, slot 0 is the kind, 4 the state, 5 the sub-state, 6 the facing
   * code and 30 the row into hitTable.
   */
  int[] attributes;
  /**
   * Becomes 1 in triggerAlarm; while it is 1, every actionable enemy not in state 2 is activated
   * on each update, and type 29 zones stop spawning.
   */
  static int alarmState = 0;
  /**
   * Eight projectiles of three ints each (x, y, direction), so slot i starts at i*3; y equal to -1
   * marks a free slot.
   */
  static int[] projectileData = new int[24];
  /**
   * Live projectile count; both projectile methods return at once when it is zero, and each freed
   * slot decrements it.
   */
  static int projectileCount;
  /**
   * Row into GameCanvas.slotOffsets and stateTable for the player; set by selectTarget.
   */
  static int selectedIndex = -1;
  static int[] barHeights = { 150, 170, 190, 190 };

  static Position[] sprites;

  static final int[] speedTable = { 2, 3, 5 };
  static final int[] barWidths = { 150, 150, 150, 150 };
  /**
   * Indexed by selectTarget's mode, plus 3 when selectionMask bit 3 is set; the chosen value goes
   * into the player's attributes[2].
   */
  static final int[] frameTable = { 1, 1, 1, 1, 1, 1, 1, 5, 4, 6, 4, 4, 4, 4 };

  static final int[] moveCosts = { 1, 1, 1, 1, 1, 1, 1 };
  /**
   * Player state; change it only through setPlayerState so the exit and entry actions run and the
   * animation is refreshed.
   */
  static int currentState = 0;
  /**
   * Player sub-state; updatePlayerAnim reads it for states 6, 7 and 13, and entering state 6 sets
   * it to 90.
   */
  static int prevState = -1;
  /**
   * One of the four direction codes 258, 1032, 16388 and 4112, paired by oppositeDirection; it
   * picks the player animation base and the rotation of hit boxes.
   */
  static int facingMask = 16388;
  static int moveDirection = 16388;
  static int moveSpeed;
  static int deceleration;
  static boolean facingLeft = false;

  static int pendingTimer = -1;
  /**
   * The player sprite only advances while this is true, and each player update sets it back to
   * true.
   */
  static boolean firstTurn = true;

  static int anchorX;
  static int anchorY;
  static int phase;
  static int currentKind;
  /**
   * Size of the probe box used by isAreaBlocked; the approach state (12) also uses it to decide
   * whether a blocked enemy is close enough to its destination.
   */
  static int hitWidth = 8;
  static int hitHeight = 8;
  static int offsetX;
  static int offsetY;
  static boolean collided = false;
  static int targetingMode = 2;
  static int targetA = -1;
  /**
   * Column into stateTable for the player's attack animation; leaving state 7 finishes the attack
   * only when it is not -1.
   */
  static int targetB = -1;
  /**
   * Bits 0 to 2 allow slots in selectTarget's search; bit 3 shifts the frameTable index by 3.
   */
  static int selectionMask;
  /**
   * updatePlayerAnim picks index 1 by default and index 0 for states 6, 14 and most of 13.
   */
  static Draw[] skins = new Draw[2];
  static byte[] flags = new byte[] { 0, 0, 0 };
  static boolean locked = false;
  static int comboStep;
  static int collisionMask = 1426;
  static int zoneIndex = -1;
  static int spawnCount;
  static int damageTimer;
  static int savedFacing = 16388;
  /**
   * Type 22 triggers fire only while this is negative.
   */
  static int triggerCooldown = -1;
  /**
   * Once set, triggerAlarm ignores further calls and updateProjectiles frees every projectile.
   */
  static boolean alarmRaised = false;
  /**
   * Allocated on first use and reset on each alarm.
   */
  static int alertTimer = -1;
  static int holdTimer = -1;
  static int stepTimer = -1;
  /**
   * Grid of rows; isOccupied scans the row given by an object's attributes[12].
   */
  static GameObject[][] occupancy;
  static int gridSize;
  static GameObject[][] reserveGrid;
  static int healthSpriteIndex;
  static int altHudSpriteIndex = 1;
  static int[] counters = new int[4];
  /**
   * zoneLocked is set by type 29 zones and cleared when a spawner group finishes. While it is set,
   * bosses do not lock the camera. bossLocked keeps zones from locking the camera.
   */
  public static boolean zoneLocked = false;
  public static boolean bossLocked = false;
  static int kindIndex;
  static int targetIndex = -1;
  static boolean mapMode = false;
  static int[] slotLoaded = new int[7];
  static boolean suspended = false;

  GameObject()
  {
  }

  /**
   * Types below 10 start their animation at once: the player with animation 0, the others with
   * attributes[5]. Types 10 to 21 either start with attributes[5] or, when attributes[4] is not
   * negative, preset that frame and leave the start to the sprite. Type 23 prepares its countdown.
   * Every other type gets no animation setup here.
   */
  public GameObject(int objectId, int objectType, int x, int y, int[] objectAttributes)
  {
    this.id = objectId;
    this.type = objectType;
    this.attributes = objectAttributes;
    this.sprite = new Position(null, x, y, null);

    if (this.type < 10) {
      if (this.type == 0)
        this.sprite.setAnim(0);
      else {
        this.sprite.setAnim(this.attributes[5]);
      }
      return;
    }if (this.type < 22) {
      if ((this.type != 64) && (this.type != 65))
      {
        if (this.attributes[4] >= 0)
        {
          // defer the animation start until the sprite is first updated
          this.sprite.frameIndex = -1;
          this.sprite.counter = -1;
          this.sprite.frame = this.attributes[4];
        }
        else
          this.sprite.setAnim(this.attributes[5]);
      }
    }
    else if (this.type == 23) {
      // Type 23 timers are read later in update against data[8], so timer slot 7 must be reset
      // before the first update.
      LevelSpawner.updateTimer(this.attributes);
      GameFlow.resetTimer(this.attributes[7]);
    }
  }

  /**
   * With releaseFrame false the Draw is only unlinked, not released. The attribute array is
   * dropped as well, so the object must not be updated afterwards.
   */
  final void dispose(boolean releaseFrame)
  {
    if (this.sprite != null)
    {
      if (this.sprite.sprite != null)
      {
        if (releaseFrame) {
          this.sprite.sprite.release();
        }
        this.sprite.sprite = null;
      }

      this.sprite = null;
    }

    this.attributes = null;
  }

  final void setSkin(Draw skin)
  {
    if ((this.sprite != null) && (skin != null))
      this.sprite.setSprite(skin);
  }

  /**
   * Existing slots keep their values and new ones start at zero; for example, a 20-slot array
   * grown by 4 gives slots 20 to 23 set to 0.
   */
  final void growAttributes(int extra)
  {
    int[] grown = new int[this.attributes.length + extra];
    System.arraycopy(this.attributes, 0, grown, 0, this.attributes.length);
    this.attributes = grown;
  }

  /**
   * Cases that return skip the trailing sprite.update(). Only types 1, 15 and types with no case
   * of their own reach it, so every other type advances its animation itself or not at all.
   */
  final void update()
  {
    switch (this.type)
    {
    case 0:
      if (firstTurn) {
        this.sprite.update();
      }
      firstTurn = true;
      return;
    case 15:
    {
      // Type 15 follows the object found through slots 23 and 22. It leaves the grid before its
      // position changes and rejoins afterwards, so grid lookups always match its position.
      if (this.attributes[22] > -1 && this.attributes[23] > -1)
      {
        GameObject anchor = GameCanvas.findObject(this.attributes[23], this.attributes[22]);
        if (anchor != null)
        {
          GameFlow.removeFromGrid(this);
          this.sprite.x = anchor.sprite.x;
          this.sprite.y = anchor.sprite.y;
          GameFlow.addToGrid(this, false);
        }
      }
    }
    // falls through to the timer handling shared with type 1
    case 1:
    {
      // With slot 8 set to 1 the object cycles through sub-states. Sub-state 2 becomes 3 once
      // screen 7 shows with no input lock, and a timer starts in slot 18. Sub-state 3 returns to 1
      // when that timer passes the delay slot times 1000. Type 1 keeps its state and delay in
      // slots 11 and 12, type 15 in slots 9 and 10.
      if (this.attributes[8] == 1)
      {
        int stateSlot;
        int delaySlot;
        if (this.type == 1) {
          stateSlot = 11;
          delaySlot = 12;
        } else {
          if (this.type != 15) {
            break;
          }
          stateSlot = 9;
          delaySlot = 10;
        }
        if (this.attributes[stateSlot] == 3)
        {
          if (LevelLogic.isTimerExpired(this.attributes[18], this.attributes[delaySlot] * 1000))
          {
            this.attributes[stateSlot] = 1;
            GameFlow.clearTimer(this.attributes[18]);
            this.attributes[18] = -1;
          }
        }
        else if (this.attributes[stateSlot] == 2 && GameCanvas.currentScreen == 7 && GameCanvas.inputLockFrames == 0)
        {
          this.attributes[stateSlot] = 3;
          // An existing timer is reused; only a missing one is allocated.
          if (this.attributes[18] >= 0)
            GameFlow.resetTimer(this.attributes[18]);
          else
            this.attributes[18] = LevelLogic.allocTimer();
        }
      }
      break;
    }
    case 5:
    {
      GameObject[] targets = GameCanvas.objects;
      int targetCount = GameCanvas.objectCount;
      this.sprite.update();
      currentKind = this.attributes[0];
      // Cleared at the start of every enemy update, so a true value set by a dying kind-4 boss
      // lasts only until the next enemy updates.
      GameCanvas.finalKill = false;
      // Boss kinds 3 and 4 lock the camera around themselves and the player, except on the level
      // in levelIds[5], inside a locked zone, or when the encounter value is zero or less.
      if (currentKind == 3 || currentKind == 4)
      {
        GameCanvas.encounterValue = this.attributes[27];
        if (GameCanvas.levelIds[5] != GameCanvas.levelId && !zoneLocked && GameCanvas.encounterValue > 0)
        {
          bossLocked = true;
          int selfX = this.sprite.x >> 14;
          int playerX = GameCanvas.playerUnit.sprite.x >> 14;
          int width;
          int left;
          // Spans from 26 px left of the player to 40 px right of the boss, then centres a 240 px
          // view on it. For example, boss at 300 and player at 200 give width 114 and left
          // 200-26+57-120 = 111; the width then rises to 240.
          if (playerX < selfX) {
            width = selfX + 40 - playerX - 26;
            left = playerX - 26 + (width >> 1) - 120;
          } else if (selfX < playerX) {
            width = playerX + 26 - selfX - 40;
            left = selfX - 40 + (width >> 1) - 120;
          } else {
            width = 240;
            left = playerX - 120;
          }
          if (width < 240) {
            width = 240;
          }
          int top = GameCanvas.cameraPosY >> 14;
          if (currentKind == 4) {
            width += 320;
          }
          // Kind 4 widens the locked area by another 320 px; the height is always 640.
          GameCanvas.lockCamera(left, top, width, 640, 1, GameCanvas.levelId, true);
        }
      }
      // updateTile is called with 1 before the state handling and with 0 after it, so both calls
      // bracket any movement made here.
      if (UnitRules.isActionable(this))
      {
        if (alarmState == 1 && this.attributes[4] != 2) {
          UnitRules.activateUnit(this, false);
        }
        GameCanvas.updateTile(this, 1);
        int kind = this.attributes[0];
        boolean altKind = false;
        if (kind == 2) {
          altKind = true;
        }
        switch (this.attributes[4])
        {
        case 0:
        {
          // Retargeting may change the state, so the sub-state logic below runs only if the unit
          // is still in state 0.
          boolean found = UnitRules.tryRetargetUnit(this, targets, targetCount, altKind);
          if (this.attributes[4] == 0)
          {
            switch (this.attributes[5])
            {
            // With a target, the unit goes to sub-state 1 when updateEnemy(0) agrees, unless it is
            // kind 2 with attack row 1. Without a target it does the same only when it is not
            // fully inside the view: 425984 is 26 px and 3932160 is 240 px in fixed point.
            case 0:
              if (found) {
                if (LevelLogic.updateEnemy(0, this) && (!altKind || this.attributes[30] != 1)) {
                  this.attributes[5] = 1;
                  updateEnemyAnim(this, -1);
                }
                break;
              }
              // stays idle while on screen
              if ((this.sprite.x + 425984 <= GameCanvas.cameraPosX + 3932160
                  && this.sprite.x - 425984 >= GameCanvas.cameraPosX && this.sprite.y - 425984 >= GameCanvas.cameraPosY
                  && this.sprite.y + 425984 <= GameCanvas.cameraPosY + 3932160)
                  || !LevelLogic.updateEnemy(0, this) || (altKind && this.attributes[30] == 1)) {
                break;
              }
              this.attributes[5] = 1;
              updateEnemyAnim(this, -1);
              break;
            case 1:
              if (!LevelLogic.updateEnemy(0, this)) {
                this.attributes[5] = 0;
                updateEnemyAnim(this, -1);
              }
              break;
            default:
              break;
            }
          }
          break;
        }
        case 1:
        {
          boolean done = false;
          currentKind = this.attributes[0];
          // Column 4 of the unit's hitTable row is the attack kind and column 6 the reaction
          // passed on to the hit.
          short attackKind = GameCanvas.hitTable[currentKind][this.attributes[30]][4];
          short reaction = GameCanvas.hitTable[currentKind][this.attributes[30]][6];
          switch (attackKind)
          {
          // Kind 9 applies its hit once, when the animation ends; every other kind applies it on
          // each update until the animation ends. Both then go to state 6.
          case 9:
            if (this.sprite.isFinished()) {
              Tables.updateAttack(this, targets, 9, reaction, targetCount);
              done = true;
            }
            break;
          default:
            Tables.updateAttack(this, targets, 0, reaction, targetCount);
            if (this.sprite.isFinished()) {
              done = true;
            }
            break;
          }
          if (done) {
            UnitRules.transitionState(6, this);
          }
          break;
        }
        case 3:
        case 15:
        {
          int oldX = this.sprite.x;
          int oldY = this.sprite.y;
          // The move ends only when tryMoveTo returns false and the animation has finished. State
          // 3 then goes to 7 and state 15 to 4, the destination in slots 12 and 13 is cleared, and
          // the speed is reloaded from animation entry 20.
          GameFlow.moveAlong(this, this.attributes[20]);
          if (!UnitRules.tryMoveTo(this, oldX, oldY) && this.sprite.isFinished())
          {
            if (this.attributes[4] == 3)
              UnitRules.transitionState(7, this);
            else
              UnitRules.transitionState(4, this);
            this.attributes[12] = -1;
            this.attributes[13] = -1;
            this.attributes[20] = LevelLogic.getAnimFrame(this.attributes[0], 20);
          }
          break;
        }
        case 4:
          if (this.sprite.isFinished()) {
            UnitRules.transitionState(7, this);
          }
          // Animation entry 35 equal to 0 lets kinds retarget while in this state.
          if (LevelLogic.getAnimFrame(kind, 35) == 0) {
            UnitRules.tryRetargetUnit(this, targets, targetCount, altKind);
          }
          break;
        case 5:
        {
          int deadKind = this.attributes[0];
          // The dying work runs once the death animation ends; afterwards the sub-state (2) or
          // state (7) changes, so it does not repeat.
          if (this.sprite.isFinished())
          {
            if (this.attributes[11] != -1) {
              GameFlow.leaveFormation(0, this.attributes[11], this);
            }
            // A unit spawned by a group in itemList decrements the group's slot 13 and increments
            // slot 15. When slot 15 reaches slot 4, the group's flag in slot 11 is set (the player
            // first drops to state 0 if it was unset), the player enters state 19, and the zone
            // and camera are released.
            if (this.attributes[26] > -1)
            {
              GameObject group = GameCanvas.itemList[this.attributes[26]];
              group.attributes[13]--;
              group.attributes[15]++;
              if (group.attributes[15] >= group.attributes[4])
              {
                int[] groupAttributes = group.attributes;
                if (groupAttributes[11] >= 0) {
                  if (!LevelLogic.isFlagSet(groupAttributes[11])) {
                    setPlayerState(0, GameCanvas.playerUnit);
                  }
                  GameCanvas.setFlag(groupAttributes[11], true);
                }
                setPlayerState(19, GameCanvas.playerUnit);
                zoneLocked = false;
                GameFlow.unlockCamera();
              }
              this.attributes[4] = 7;
              this.attributes[5] = -1;
            } else {
              this.attributes[5] = 2;
            }
            // Kills are counted per kind divided by 3, so kind 7 counts in slot 2; the low byte
            // stops at 255.
            int killSlot = this.attributes[0] / 3;
            int kills = GameCanvas.scoreCounts[killSlot] & 0xff;
            if (kills < 255) {
              GameCanvas.scoreCounts[killSlot]++;
            }
            // Grouped units have just moved to state 7, so only a boss that was not spawned by a
            // group can set bossDefeated.
            if ((deadKind == 3 || deadKind == 4) && this.attributes[4] == 5 && this.attributes[5] == 2) {
              GameCanvas.bossDefeated = true;
              if (deadKind == 4) {
                GameCanvas.finalKill = true;
              }
            }
            UnitRules.releaseTimers(this);
          }
          break;
        }
        case 6:
          // Two animations play in turn, sub-state 0 then 1, before the unit moves to state 7.
          switch (this.attributes[5])
          {
          case 0:
            if (this.sprite.isFinished()) {
              this.attributes[5] = 1;
              updateEnemyAnim(this, -1);
            }
            break;
          case 1:
            if (this.sprite.isFinished()) {
              UnitRules.transitionState(7, this);
            }
            break;
          default:
            break;
          }
          break;
        case 8:
          if (this.sprite.isFinished()) {
            UnitRules.transitionState(7, this);
          }
          break;
        case 9:
          if (this.sprite.isFinished()) {
            UnitRules.transitionState(7, this);
          }
          break;
        case 11:
          if (this.attributes[5] == 0)
          {
            // Falls 140 px per 1000 units of frameDelta (2293760 is 140 px in fixed point). For
            // example, a frameDelta of 100 gives 14 px, applied as steps of 8 px and then 6 px.
            int frameTime = (int) GameCanvas.frameDelta;
            int oldX = this.sprite.x;
            int oldY = this.sprite.y;
            int remaining = frameTime * 2293760 / 1000;
            boolean landed = false;
            // fall in steps of at most one tile until something is hit
            while (remaining > 0 && !landed)
            {
              // 131072 is 8 px, so the ground check below cannot be skipped over within one step.
              int move = remaining > 131072 ? 131072 : remaining;
              this.sprite.y += move;
              currentKind = this.attributes[0];
              int width = LevelLogic.getAnimFrame(currentKind, 33);
              int height = LevelLogic.getAnimFrame(currentKind, 34);
              int left = (this.sprite.x >> 14) - (width >> 1);
              int bottom = this.sprite.y >> 14;
              int top = bottom - height;
              boolean falling;
              // Contact from testCollision lands the unit. When only checkCollision reports
              // contact, it lands if one bottom corner is unblocked and the strip from that side
              // to the tile edge collides in direction 1032 or 4112.
              if (GameCanvas.testCollision(left, bottom, width, 0, 16388, 1162, true)) {
                falling = false;
              } else {
                falling = true;
                if (LevelLogic.checkCollision(left, bottom, width, 0, 16388, 1162)) {
                  if (!LevelLogic.isBlocked(left, bottom, 1162) && LevelLogic.checkCollision(left, top, height,
                      LevelLogic.tileOriginX(left + 16 - 1, bottom) - 16 - left, 1032, 1162)) {
                    falling = false;
                  } else if (!LevelLogic.isBlocked(left + width - 1, bottom, 1162) && LevelLogic.checkCollision(left + width, top, height,
                      16 - (left + width - (LevelLogic.tileOriginX(left + width - 16, bottom) + 16)) - 1, 4112, 1162)) {
                    falling = false;
                  }
                }
              }
              landed = !falling;
              remaining -= move;
            }
            if (landed) {
              // Landing undoes the whole fall for this frame, earlier steps included, and switches
              // to state 4.
              this.sprite.x = oldX;
              this.sprite.y = oldY;
              UnitRules.transitionState(4, this);
            }
          }
          break;
        case 12:
        {
          GameObject target;
          switch (this.attributes[32])
          {
          case 0:
            target = GameCanvas.playerUnit;
            break;
          default:
            target = null;
            break;
          }
          // The approach bits match the direction codes: 258 (0x102) and 16388 (0x4004) keep the
          // unit's own Y, so it lines up horizontally. 1032 (0x408) and 4112 (0x1010) keep its own
          // X and aim at the target's Y plus half the attack reach.
          int approach = this.attributes[29];
          int targetX = target.sprite.x >> 14;
          int targetY = target.sprite.y >> 14;
          currentKind = this.attributes[0];
          short[] box = GameCanvas.hitTable[currentKind][this.attributes[30]];
          short reach = 0;
          // Only attack kinds 9 and 10 contribute a reach, taken from column 3.
          if (box[4] == 9 || box[4] == 10) {
            reach = box[3];
          }
          int destX = targetX;
          int destY = targetY;
          if ((approach & 0x102) != 0) {
            destY = this.sprite.y >> 14;
          } else if ((approach & 0x4004) != 0) {
            destY = this.sprite.y >> 14;
          }
          if ((approach & 0x408) != 0) {
            destX = this.sprite.x >> 14;
            destY = targetY + (reach >> 1);
          } else if ((approach & 0x1010) != 0) {
            destX = this.sprite.x >> 14;
            destY = targetY + (reach >> 1);
          }
          this.attributes[12] = destX;
          this.attributes[13] = destY;
          GameFlow.steerTowards(this, destX << 14, destY << 14, 9, 10, 0);
          int frameTime = (int) GameCanvas.frameDelta;
          int speedFactor = this.attributes[20];
          // Per-update step is velocity (slots 9 and 10) times speed (slot 20) times frameDelta
          // divided by 1000, still in fixed point.
          int stepX = this.attributes[9] * speedFactor * frameTime / 1000;
          int stepY = this.attributes[10] * speedFactor * frameTime / 1000;
          int oldX = this.sprite.x;
          int oldY = this.sprite.y;
          int distX = this.attributes[12] - (oldX >> 14);
          int distY = this.attributes[13] - (oldY >> 14);
          // The addition binds before the shift, so this is the pixel position after the step.
          int nextX = this.sprite.x + stepX >> 14;
          int nextY = this.sprite.y + stepY >> 14;
          int nextDistX = this.attributes[12] - nextX;
          int nextDistY = this.attributes[13] - nextY;
          currentKind = this.attributes[0];
          // stop on an axis once the destination would be passed
          if (distX * nextDistX <= 0) {
            // For example, distX 10 and nextDistX -2 give -20, so the X velocity is zeroed and X
            // is not moved; a distance of 0 also stops the axis.
            this.attributes[9] = 0;
          } else {
            this.sprite.x += stepX;
          }
          if (distY * nextDistY <= 0) {
            this.attributes[10] = 0;
          } else {
            this.sprite.y += stepY;
          }
          boolean closeEnough = false;
          // A blocked step is undone. If the target is still at least hitWidth and hitHeight away
          // on both axes, the unit gives up and goes to state 7; otherwise it counts as arrived.
          boolean blocked = isBlockedAt(this, 0);
          if (blocked) {
            this.sprite.x = oldX;
            this.sprite.y = oldY;
            if (LevelLogic.abs(nextDistX) >= hitWidth && LevelLogic.abs(nextDistY) >= hitHeight) {
              UnitRules.resetUnitFlags(this);
              UnitRules.transitionState(7, this);
            } else {
              closeEnough = true;
            }
          }
          if (!closeEnough && (blocked || this.attributes[9] != 0 || this.attributes[10] != 0))
          {
            // Facing follows the larger velocity component, then an attack is picked. A planned
            // action that differs from the current sub-state sends the unit to state 5.
            if (LevelLogic.abs(this.attributes[9]) > LevelLogic.abs(this.attributes[10])) {
              if (nextX < this.attributes[12]) {
                this.attributes[6] = 4112;
              } else {
                this.attributes[6] = 1032;
              }
            } else if (nextY < this.attributes[13]) {
              this.attributes[6] = 16388;
            } else {
              this.attributes[6] = 258;
            }
            UnitRules.pickWeightedAttack(this, targets, targetCount);
            short plannedAction = GameCanvas.hitTable[currentKind][this.attributes[30]][4];
            int currentAction = this.attributes[5];
            if (plannedAction != -1 && plannedAction != currentAction) {
              UnitRules.resetUnitFlags(this);
              UnitRules.transitionState(5, this);
            }
          }
          else
          {
            UnitRules.resetUnitFlags(this);
            // Arrival writes the current sub-state into the hitTable entry for this kind and row;
            // that table is shared by every unit of the kind.
            GameCanvas.hitTable[currentKind][this.attributes[30]][4] = (short) this.attributes[5];
            UnitRules.transitionState(5, this);
          }
          updateEnemyAnim(this, -1);
          break;
        }
        default:
          break;
        }
        GameCanvas.updateTile(this, 0);
      }
      return;
    }
    case 22:
    case 23:
    case 24:
    case 25:
    case 26:
    case 29:
    case 30:
    case 31:
    case 32:
    case 33:
    case 36:
    {
      int[] data = this.attributes;
      int posX = this.sprite.x >> 14;
      int posY = this.sprite.y >> 14;
      // Slot 0 equal to 1 marks an active trigger; the player probe is a 16 by 16 box centred on
      // the player.
      if (data[0] == 1)
      {
        switch (this.type)
        {
        case 22:
        {
          boolean inside = LevelLogic.rectsOverlap((GameCanvas.playerUnit.sprite.x >> 14) - 8,
              (GameCanvas.playerUnit.sprite.y >> 14) - 8, 16, 16, posX, posY, data[2], data[3]);
          boolean wasOutside = data[1] == 0;
          // Fires only when the player enters, not while staying inside. Slot 4 above 0 counts the
          // remaining uses and deactivates the trigger at 0; a value of 0 or less allows unlimited
          // uses.
          if (triggerCooldown < 0 && wasOutside && inside) {
            LevelSpawner.triggerAction(data[5]);
            if (data[4] > 0) {
              data[4]--;
              if (data[4] == 0) {
                data[0] = 0;
              }
            }
          }
          data[1] = inside ? 1 : 0;
          // With slot 7 set to 1, slot 12 toggles between 0 and 1 each time timer slot 11 passes
          // 120.
          if (data[0] == 1 && data[7] == 1 && LevelLogic.isTimerExpired(data[11], 120)) {
            GameFlow.resetTimer(data[11]);
            data[12] = data[12] == 0 ? 1 : 0;
          }
          return;
        }
        case 23:
          // One-shot countdown: once timer slot 7 passes slot 8 and input is not locked, the
          // trigger deactivates and fires action slot 3 if that slot is not negative.
          if (GameCanvas.inputLockFrames == 0 && LevelLogic.isTimerExpired(data[7], data[8])) {
            data[0] = 0;
            LevelSpawner.updateTimer(data);
            if (data[3] >= 0) {
              LevelSpawner.triggerAction(data[3]);
              return;
            }
          }
          return;
        case 24:
        {
          boolean inside = LevelLogic.rectsOverlap((GameCanvas.playerUnit.sprite.x >> 14) - 8,
              (GameCanvas.playerUnit.sprite.y >> 14) - 8, 16, 16, posX + data[5], posY + data[6], data[7], data[8]);
          boolean wasOutside = data[1] == 0;
          // On entry the next level comes from slot 4. With a transition in slot 12, the
          // transition runs (type 2 if slot 14 is not negative, else 1). Otherwise the player
          // stops, and with slot 14 negative the game saves and moves to screen 15, or ends when
          // the level is 99.
          if (wasOutside && inside) {
            GameCanvas.nextLevel = data[4];
            if (data[12] >= 0) {
              GameCanvas.transitionType = data[14] >= 0 ? 2 : 1;
              GameCanvas.transitionDone = false;
              GameFlow.startTransition(data[12]);
            } else {
              setPlayerState(0, GameCanvas.playerUnit);
              if (data[14] < 0) {
                int level = GameCanvas.nextLevel;
                if (level != 99) {
                  GameCanvas.currentLevel = level;
                  GameCanvas.nextState = 15;
                  if (LevelLogic.hasSavedProgress()) {
                    GameFlow.saveGame(false, false);
                  } else {
                    GameFlow.saveGame(true, false);
                  }
                } else {
                  GameFlow.endGame();
                }
                GameCanvas.showScreen(15);
                GameFlow.setSubScreen(6);
              }
            }
          }
          data[1] = inside ? 1 : 0;
          return;
        }
        case 26:
          // Nothing here clears slot 0, so the action fires on every update while input is free
          // and the optional condition (slot 3 equal to 1) holds.
          if (data[0] == 1 && GameCanvas.inputLockFrames == 0) {
            boolean ready = true;
            if (data[3] == 1) {
              ready = LevelLogic.checkAttribute(0, -1, data[4], data[5], data[6], 0, data[1]);
            }
            if (ready) {
              LevelSpawner.triggerAction(data[1]);
              return;
            }
          }
          return;
        case 29:
        {
          int playerLeft = (GameCanvas.playerUnit.sprite.x >> 14) - 8;
          boolean inside = LevelLogic.rectsOverlap(playerLeft, (GameCanvas.playerUnit.sprite.y >> 14) - 8, 16, 16, posX, posY,
              data[2], data[3]);
          boolean wasOutside = data[1] == 0;
          // Locks once the player's centre reaches the middle of the zone's first 240 px and the
          // spawn total is below its limit. For example, posX 100 and playerLeft 212 give 112 >=
          // 112.
          if (inside && playerLeft - posX >= posX + 240 - (playerLeft + 16) && data[14] < data[4]) {
            zoneLocked = true;
          }
          if (inside && zoneLocked && !bossLocked) {
            if (data[2] <= 240) {
              GameCanvas.lockCamera(posX, GameCanvas.cameraPosY >> 14, 240, 320, 1, GameCanvas.levelId, true);
            } else {
              GameCanvas.lockCamera(posX, GameCanvas.cameraPosY >> 14, data[2], 320, 1, GameCanvas.levelId, true);
            }
          }
          // Spawning needs the player to have been inside since the previous update of a locked
          // zone, or slot 18 set to 1, plus both counters below their limits, no alarm, and the
          // spawn timer in slot 17 past slot 6.
          if ((!wasOutside && inside && zoneLocked || data[18] == 1) && data[13] < data[5] && data[14] < data[4]
              && alarmState == 0) {
            if (LevelLogic.isTimerExpired(data[17], data[6])) {
              LevelSpawner.scatterUnits(data, posX, posY);
              return;
            }
          }
          return;
        }
        case 30:
          // Slot 5 becomes 1 on the first overlap, so the frame change and the save happen once
          // per checkpoint.
          if (data[5] != 1) {
            GameObject player = GameCanvas.playerUnit;
            boolean inside = player != null
                ? LevelLogic.rectsOverlap((player.sprite.x >> 14) - 8, (player.sprite.y >> 14) - 8, 16, 16,
                    posX, posY, data[2], data[3]) : false;
            if (inside) {
              data[5] = 1;
              GameCanvas.objectList1[data[4]].sprite.setFrameAndRepeat(data[7], 0);
              if (LevelLogic.hasSavedProgress()) {
                GameFlow.saveGame(false, false);
              } else {
                GameFlow.saveGame(true, false);
              }
              return;
            }
          }
          return;
        case 31:
        {
          boolean inside = LevelLogic.rectsOverlap((GameCanvas.playerUnit.sprite.x >> 14) - 8,
              (GameCanvas.playerUnit.sprite.y >> 14) - 8, 16, 16, posX, posY, data[2], data[3]);
          boolean wasOutside = data[1] == 0;
          // Entry fires slot 5 and exit fires slot 7; each of these edges uses up one count from
          // slot 4 when it is positive.
          if (wasOutside && inside) {
            LevelSpawner.triggerAction(data[5]);
          } else if (!wasOutside && !inside) {
            LevelSpawner.triggerAction(data[7]);
          }
          if ((wasOutside && inside || !wasOutside && !inside) && data[4] > 0) {
            data[4]--;
            if (data[4] == 0) {
              data[0] = 0;
            }
          }
          data[1] = inside ? 1 : 0;
          return;
        }
        case 32:
        {
          int group = data[3];
          boolean complete;
          // Only mode 0 can complete. It requires every gate spawner of the group to have its slot
          // 15 at or above slot 4, and every listed member to be dead; a group with no gates and
          // no members completes at once.
          check: switch (data[4])
          {
          case 0:
            for (int index = LevelLogic.findGateIndex(group, 0); index > -1; index = LevelLogic.findGateIndex(group, index + 1)) {
              GameObject spawner = GameCanvas.itemList[index];
              if (spawner.attributes[15] < spawner.attributes[4]) {
                complete = false;
                break check;
              }
            }
            for (int member = 0; member < GameCanvas.groupSizes[group]; member++) {
              if (!UnitRules.isDead(GameCanvas.enemies[GameCanvas.groupMembers[group][member]])) {
                complete = false;
                break check;
              }
            }
            complete = true;
            break;
          default:
            complete = false;
            break;
          }
          if (complete) {
            LevelSpawner.triggerAction(data[1]);
            data[0] = 0;
          }
          return;
        }
        case 33:
          // Slot 10 holds the matches counted by type 62 and 63 objects since this counter's
          // previous update. Reaching slot 6 fires slot 1 once and latches slot 11; dropping below
          // fires slot 8 and clears the latch. Slot 7 set to 1 makes the first firing final.
          if (data[11] == 0) {
            if (data[10] >= data[6]) {
              if (data[1] >= 0) {
                LevelSpawner.triggerAction(data[1]);
              }
              if (data[7] == 1) {
                data[0] = 0;
              }
              data[11] = 1;
            }
          } else if (data[10] < data[6]) {
            if (data[8] >= 0) {
              LevelSpawner.triggerAction(data[8]);
            }
            data[11] = 0;
          }
          data[10] = 0;
          break;
        default:
          break;
        }
      }
      return;
    }
    case 34:
    {
      int[] data = this.attributes;
      int posX = this.sprite.x >> 14;
      int posY = this.sprite.y >> 14;
      // Sets the active zone from slot 11 while the zone is enabled (slot 3 equal to 1, slot 7
      // equal to 2) and the player overlaps its slot 4 by slot 5 rectangle.
      if (data[3] == 1 && data[7] == 2 && LevelLogic.rectsOverlap((GameCanvas.playerUnit.sprite.x >> 14) - 8,
          (GameCanvas.playerUnit.sprite.y >> 14) - 8, 16, 16, posX, posY, data[4], data[5])) {
        GameCanvas.activeZone = data[11];
      }
      return;
    }
    case 62:
    case 63:
    {
      this.sprite.update();
      int counterIndex = this.attributes[5];
      // Feeds a type 33 counter in itemList when its own slot (the counter's slot 3) equals the
      // counter's value in slot 5. Mode 1 also requires slot 17 to differ from that value. For
      // example, counter slot 3 = 6 and value 2 count this object when its slot 6 holds 2.
      if (counterIndex >= 0)
      {
        GameObject counter = GameCanvas.itemList[counterIndex];
        if (counter.type == 33 && counter.attributes[0] == 1)
        {
          int mode = counter.attributes[4];
          int slot = counter.attributes[3];
          int value = counter.attributes[5];
          boolean matches = false;
          switch (mode)
          {
          case 0:
            matches = this.attributes[slot] == value;
            break;
          case 1:
            matches = this.attributes[slot] == value && this.attributes[17] != value;
            break;
          default:
            break;
          }
          if (matches) {
            counter.attributes[10]++;
          }
        }
      }
      return;
    }
    case 302:
      // Deactivates once off screen. While the start delay timer in slot 1 runs, the animation is
      // held. The lifetime timer in slot 5 ends the effect once it passes slot 4. deactivate
      // clears slot 5, so the second check is skipped after an off-screen removal.
      if (this.attributes[0] == 1)
      {
        if (!LevelLogic.isEntityOnScreen(this.sprite)) {
          deactivate(this);
        } else if (this.attributes[1] >= 0) {
          if (LevelLogic.isTimerExpired(this.attributes[1], this.attributes[2])) {
            GameFlow.clearTimer(this.attributes[1]);
            this.attributes[1] = -1;
          }
        } else {
          this.sprite.update();
        }
        if (this.attributes[5] >= 0) {
          if (LevelLogic.isTimerExpired(this.attributes[5], this.attributes[4])) {
            deactivate(this);
          }
        }
      }
      return;
    default:
      break;
    }

    this.sprite.update();
  }

  /**
   * Types 301 and 303 are still drawn without a Draw.
   */
  final void draw(Graphics graphics, boolean flag)
  {
    if ((this.sprite == null) || ((this.sprite.sprite == null) && (this.type != 301) && (this.type != 303))) return;

    GameFlow.beginDraw(this.sprite, this.type, true, this.attributes);

    if ((this.type == 0) || (this.type == 1) || (((this.type == 5) && (UnitRules.isActionable(this)))))
    {
      // Frame 0 of spriteList[23] is drawn 14 px left and 5 px up: under the player unless
      // currentState is 9, 10 or 25 (the bits of 0x2000600), under enemies not in state 5, and
      // under every type 1 object.
      if (((this.type == 0) && ((0x2000600 & 1 << currentState) == 0)) || ((this.type == 5) && (this.attributes[4] != 5)) || (this.type == 1))
      {
        GameCanvas.spriteList[23].drawFrame(graphics, 0, (this.sprite.x >> 14) - 14, (this.sprite.y >> 14) - 5, 0);
      }

    }
    else if ((this.type != 5) && (this.sprite != null) && (this.sprite.sprite != null))
    {
      this.sprite.sprite.setPalette(0);
    }

    switch (this.type)
    {
    case 0:
      Battle.drawUnit(this, graphics);
      break;
    case 5:
      UnitRules.renderUnit(this, graphics);
      break;
    case 1:
      if (this.attributes[2] != 0) this.sprite.sprite.setVariant(0);
      this.sprite.draw(graphics);
      break;
    case 12:
      UnitRules.drawPath(graphics, this.sprite, this.attributes);
      break;
    case 61:
      Tables.draw(graphics, this.sprite);
      break;
    case 302:
      Tables.updateAndDraw(graphics, this.sprite, this.attributes);
      break;
    default:
      this.sprite.draw(graphics);
    }

    GameFlow.endDraw(this.sprite, this.type, true, this.attributes);
  }

  /**
   * Only the player and enemies draw anything here; other types just pass through beginDraw and
   * endDraw.
   */
  final void drawOverlay(Graphics graphics, boolean flag)
  {
    if ((this.sprite == null) || ((this.sprite.sprite == null) && (this.type != 301) && (this.type != 303))) return;

    GameFlow.beginDraw(this.sprite, this.type, true, this.attributes);

    switch (this.type)
    {
    case 0:
      Battle.drawUnit(this, graphics);
      break;
    case 5:
      UnitRules.renderUnit(this, graphics);
      break;
    }

    GameFlow.endDraw(this.sprite, this.type, true, this.attributes);
  }

  /**
   * Rotates row 0 of the kind's hitTable entry by the enemy's facing; columns 0 and 1 are the
   * offsets and 2 and 3 the depth and span. For example, facing 16388 with span 20 gives a box
   * from centreX-10, 20 wide and depth high. A 32 px square marks the centre.
   */
  static void drawEnemyHitbox(Graphics graphics, int viewX, int viewY, GameObject enemy, int color)
  {
    int boxY = 0; int boxX = 0; int boxW = 0; int boxH = 0;
    int shiftX = GameCanvas.baseOffset[enemy.attributes[0]][0];
    int shiftY = GameCanvas.baseOffset[enemy.attributes[0]][1];

    int centerX = (enemy.sprite.x >> 14) + shiftX;
    int centerY = (enemy.sprite.y >> 14) + shiftY;
    int depth = GameCanvas.hitTable[enemy.attributes[0]][0][2];
    int span = GameCanvas.hitTable[enemy.attributes[0]][0][3];
    int boxLeft = GameCanvas.hitTable[enemy.attributes[0]][0][0];
    int boxTop = GameCanvas.hitTable[enemy.attributes[0]][0][1];

    switch (enemy.attributes[6])
    {
    case 258:
      boxX = centerX - (span >> 1);
      boxY = centerY + shiftX - boxLeft - depth;
      boxW = span;
      boxH = depth;
      break;
    case 1032:
      boxX = centerX + shiftX - boxLeft - depth;
      boxY = (enemy.sprite.y >> 14) + boxTop;
      boxW = depth;
      boxH = span;
      break;
    case 16388:
      boxX = centerX - (span >> 1);
      boxY = centerY - shiftX + boxLeft;
      boxW = span;
      boxH = depth;
      break;
    case 4112:
      boxX = (enemy.sprite.x >> 14) + boxLeft;
      boxY = (enemy.sprite.y >> 14) + boxTop;
      boxW = depth;
      boxH = span;
    }

    graphics.setColor(color);
    graphics.drawRect(boxX - viewX, boxY - viewY, boxW, boxH);

    graphics.setColor(color);
    graphics.drawRect(centerX - viewX - 16, centerY - viewY - 16, 32, 32);
  }

  /**
   * Starts at 0 for facings 258 and 1032 and at 1 for 16388 and 4112, then adds a per-state
   * offset. For example, an attack with row 2 facing 4112 gives 1+19+4 = 24, and attack kind 9
   * gives 31. The animation is only switched when it changes and exists in the Draw.
   */
  static void updateEnemyAnim(GameObject enemy, int hint)
  {
    int anim = 0;

    switch (enemy.attributes[6])
    {
    case 258:
    case 1032:
      anim = 0;
      break;
    case 16388:
    case 4112:
      anim = 1;
    }

    switch (enemy.attributes[4])
    {
    case 0:
      switch (enemy.attributes[5])
      {
      case 1:
        anim += 5;
      }
      break;
    case 1:
      currentKind = enemy.attributes[0];
      if (GameCanvas.hitTable[currentKind][enemy.attributes[30]][4] == 9)
        anim += 19 + 11;
      else {
        anim += 19 + enemy.attributes[30] * 2;
      }
      break;
    case 3:
    case 4:
      anim += 7;
      break;
    case 5:
      // Sub-state 3 keeps the current animation and sub-state 1 uses 4; any other sub-state uses
      // the base plus 15.
      if (enemy.attributes[5] == 3)
        anim = enemy.sprite.frame;
      else if (enemy.attributes[5] == 1)
        anim = 4;
      else
        anim += 5 + 10;
      break;
    case 6:
      switch (enemy.attributes[5])
      {
      case 0:
        anim += 9;
        break;
      case 1:
        anim += 11;
      }

      break;
    case 8:
      anim = 13;
      break;
    case 11:
      anim += 11 + 6;
      break;
    case 12:
      anim += 5;
    }

    if ((anim != enemy.sprite.frame) && ((enemy.sprite.sprite == null) || (anim < enemy.sprite.sprite.animCount)))
      enemy.sprite.setAnim(anim);
  }

  /**
   * The box comes from animation entries 31 (width), 32 (height) and 30 (vertical offset) around
   * the sprite. For example, left 0 and width 40 probe columns 0, 16, 32 and 39.
   */
  static boolean isBlockedAt(GameObject enemy, int ignoreMask)
  {
    currentKind = enemy.attributes[0];
    int centerY = enemy.sprite.y >> 14;
    int width = LevelLogic.getAnimFrame(currentKind, 31);
    int height = LevelLogic.getAnimFrame(currentKind, 32);

    int top = centerY - (height >> 1) + LevelLogic.getAnimFrameSigned(currentKind, 30);
    int left = (enemy.sprite.x >> 14) - (width >> 1);
    boolean blocked = false;
    // Bits set in ignoreMask are removed from the blocking mask.
    int mask = 0x592 & ~ignoreMask;
    int right = left + width;
    int bottom = top + height;
    // probe one point per tile, always including the last row and column
    int row = top;
    while ((row < bottom) && (!blocked)) {
      int col = left;
      while ((col < right) && (!blocked)) {
        blocked = LevelLogic.isBlocked(col, row, mask);

        if ((col + 16 >= right) && (col < right - 1))
          col = right - 1; else {
          col += 16;
        }
      }

      if ((row + 16 >= bottom) && (row < bottom - 1))
        row = bottom - 1; else
        row += 16;
    }

    return blocked;
  }

  static void selectTarget(GameObject player, int mode, int target)
  {
    // selectedIndex takes the mode only on level 0. The search then takes the first of the next
    // two slots (modulo 3) whose selectionMask bit is set; slot 2 is always skipped because of the
    // constant 4. For example, mode 0 with mask 0b011 picks slot 1.
    selectedIndex = GameCanvas.currentLevel == 0 ? mode : 0;
    targetA = target;
    int next = -1;

    for (int i = mode + 1; (i < mode + 3) && (next == -1); ++i) {
      if (((selectionMask & 1 << i % 3) == 0) || ((4 & 1 << i % 3) != 0) || ((0x40 & 1 << i % 3) != 0))
        continue;
      next = i % 3;
    }

    targetA = next;

    // A missing player, or mode -1, ends the call after targetA is chosen.
    if ((player == null) || ((player.sprite) == null) || (mode == -1))
      return;
    updatePlayerAnim(player.sprite, -1);

    if ((selectionMask & 0x8) != 0) mode += 3;
    player.attributes[2] = frameTable[mode];

    UnitRules.loadSpriteTable();
  }

  /**
   * Uses the global selectedIndex and facingMask rather than anything stored on the player. A
   * negative boxIndex skips the box, and showBody draws a red 32 px square at the centre.
   */
  public static void drawPlayerHitbox(Graphics graphics, int viewX, int viewY, GameObject player, int boxIndex, int color, boolean showBody)
  {
    int boxX = 0; int boxY = 0; int boxW = 0; int boxH = 0;
    int shiftX = GameCanvas.slotOffsets[selectedIndex][0];
    int shiftY = GameCanvas.slotOffsets[selectedIndex][1];

    int centerX = (player.sprite.x >> 14) + shiftX;
    int centerY = (player.sprite.y >> 14) + shiftY;
    if (boxIndex >= 0)
    {
      int depth = GameCanvas.stateTable[selectedIndex][boxIndex][2];
      int span = GameCanvas.stateTable[selectedIndex][boxIndex][3];
      int boxLeft = GameCanvas.stateTable[selectedIndex][boxIndex][0];
      int boxTop = GameCanvas.stateTable[selectedIndex][boxIndex][1];

      switch (facingMask)
      {
      case 258:
        boxX = centerX - (span >> 1);
        boxY = centerY + shiftX - boxLeft - depth;
        boxW = span;
        boxH = depth;
        break;
      case 1032:
        boxX = centerX + shiftX - boxLeft - depth;
        boxY = (player.sprite.y >> 14) + boxTop;
        boxW = depth;
        boxH = span;
        break;
      case 16388:
        boxX = centerX - (span >> 1);
        boxY = centerY - shiftX + boxLeft;
        boxW = span;
        boxH = depth;
        break;
      case 4112:
        boxX = (player.sprite.x >> 14) + boxLeft;
        boxY = (player.sprite.y >> 14) + boxTop;
        boxW = depth;
        boxH = span;
      }

      graphics.setColor(color);
      graphics.drawRect(boxX - viewX, boxY - viewY, boxW, boxH);
    }

    if (showBody)
    {
      graphics.setColor(16711680);
      graphics.drawRect(centerX - viewX - 16, centerY - viewY - 16, 32, 32);
    }
  }

  /**
   * True when there is a clear line between the two and the first can face the second in mode 0 or
   * mode 1 with the player's facing.
   */
  static boolean touches(GameObject first, GameObject second)
  {
    if ((UnitRules.hasClearLine(first, second)) &&
      ((UnitRules.canFace(first, second, 0, facingMask)) || (UnitRules.canFace(first, second, 1, facingMask))))
      return true;

    return false;
  }

  static void triggerAlarm(GameObject source, int level)
  {
    if (currentState == 23) {
      return;
    }
    // Ignored while the player is in state 23, after an alarm, for levels other than 0 and 1, and
    // when the source's slots 15 and 18 differ.
    if ((alarmRaised) || ((3 & 1 << level) == 0) || (source.attributes[15] != source.attributes[18]))
      return;
    alarmRaised = true;
    if (alertTimer == -1) alertTimer = LevelLogic.allocTimer();
    GameFlow.resetTimer(alertTimer);
    for (int i = 0; i < GameCanvas.enemies.length; ++i) {
      UnitRules.activateUnit(GameCanvas.enemies[i], false);
    }
    alarmState = 1;
    GameCanvas.alarm = 1;
    if ((GameCanvas.alarms != null) && (GameCanvas.alarmIndex != -1))
      GameCanvas.alarms[GameCanvas.alarmIndex].sprite.setAnim(3);
  }

  static void attack(GameObject attacker, GameObject[] targets, int count)
  {
    attackWithShake(attacker, targets, count, false, false, -1);
  }

  /**
   * An explicit shakeLevel of 0 or more wins over the shake flag, which uses level 4.
   */
  static void attackWithShake(GameObject attacker, GameObject[] targets, int count, boolean shake, boolean heavy, int shakeLevel)
  {
    UnitRules.tryActionWithFallback(attacker, targets, count, heavy);
    if (shakeLevel >= 0)
      UnitRules.shake(shakeLevel);
    else if (shake)
      UnitRules.shake(4);
    Battle.startAttack(attacker);
  }

  /**
   * Does nothing when the state is unchanged. Leaving state 1 for 2, or 2 for 3, keeps the motion,
   * so a chain from 1 through 2 to 3 continues; other exits reset it. prevState keeps its value
   * except on entering state 6, which sets it to 90.
   */
  static void setPlayerState(int state, GameObject player)
  {
    int savedSubState = prevState;

    if (currentState != state)
    {
      switch (currentState)
      {
      case 1:
        if (state != 2)
        {
          Battle.resetMotion();
          UnitRules.endCharge();
        }break;
      case 2:
        if (state != 3)
        {
          Battle.resetMotion();
        }break;
      case 3:
        Battle.resetMotion();
        break;
      case 7:
        if (targetB != -1)
          UnitRules.finishAttack(player, GameCanvas.objects, GameCanvas.objectCount, true);
        Battle.resetMotion();
        break;
      case 13:
        savedFacing = facingMask;
        Battle.resetMotion();
        break;
      case 18:
        Battle.resetMotion();
      }
      int previous = currentState;
      currentState = state;
      prevState = savedSubState;
      switch (currentState)
      {
      case 1:
        // Entering state 1 from state 3 keeps the earlier anchor; any other entry records the
        // current position.
        if (previous == 3) {
          Battle.applyPhaseSpeed();
        }else {
          Battle.applyPhaseSpeed();
          anchorX = player.sprite.x;
          anchorY = player.sprite.y;
        }break;
      case 7:
        Battle.startFirstStep();
        break;
      case 14:
        phase = 0;
        Battle.applyPhaseSpeed();
        break;
      case 2:
        UnitRules.resetCombo();
        break;
      case 6:
        prevState = 90;
        GameCanvas.playerUnit.attributes[11] = 1;
        GameFlow.showEvent(12, 0);
        GameCanvas.cutscene = true;
        GameFlow.stopSound(GameCanvas.lastSoundId);
        UnitRules.resetCombo();
        GameFlow.playSound(GameCanvas.musicId);
        GameFlow.setSubScreen(5);
        break;
      case 23:
      case 19:
      case 0:
        Battle.resetMotion(); break;
      }

      updatePlayerAnim(player.sprite, -1);
    }
  }

  /**
   * Only the sub-state changes; the flag is not read.
   */
  static void setSubState(int subState, GameObject player, boolean flag)
  {
    prevState = subState;
    updatePlayerAnim(player.sprite, -1);
  }

  /**
   * The base is 2 or 3 from the facing, then a state offset is added; for example, state 2 facing
   * 4112 gives 11. The skin chosen depends on the state, and setAnim runs only if the animation or
   * skin changed and the animation exists.
   */
  static void updatePlayerAnim(Position playerSprite, int hint)
  {
    int useSecondSkin = 1;
    int anim = 3;

    switch (facingMask)
    {
    case 258:
    case 16388:
      anim = facingLeft ? 2 : 3;
      break;
    case 1032:
      anim = 2;
      break;
    case 4112:
      anim = 3;
    }

    Draw oldFrame = playerSprite.sprite;
    switch (currentState)
    {
    case 23:
      anim = anim % 2 + 64;
      break;
    case 19:
      anim += 60;
      break;
    case 1:
      anim += 4;
      break;
    case 2:
      anim += 8;
      break;
    case 3:
      anim += 12;
      break;
    case 6:
      useSecondSkin = 0;
      switch (prevState)
      {
      case 1:
        anim = 12 + anim % 2;
      }

      break;
    case 13:
      useSecondSkin = 0;
      anim = anim % 2;
      switch (prevState)
      {
      case 0:
        anim += 6;
        break;
      case 2:
        anim += 6; break;
      case 3:
        useSecondSkin = 1;
        anim += 64; break;
      }

      break;
    case 14:
      useSecondSkin = 0;
      anim = anim % 2 + 6;
      break;
    case 7:
      int stage = 0;
      int slot = 11;

      // count the filled slots up to the current sub-state
      for (int m = 0; m < prevState; ++slot)
      {
        if (GameCanvas.stateTable[selectedIndex][targetB][slot] > -1)
          ++stage;
        ++m;
      }

      if (targetB == 0) {
        switch (comboStep)
        {
        case 0:
          anim = 20 + (stage << 1) + anim % 2;
          break;
        case 1:
          anim = 26 + (stage << 1) + anim % 2;
          break;
        case 2:
          anim = 32 + (stage << 1) + anim % 2;
          break;
        default:
          anim = 20 + (stage << 1) + anim % 2;
        }

      }
      else if (targetB == 4) {
        anim = 38 + (stage << 1) + anim % 2;
      }
      else if (targetB == 1) {
        // Column 1 uses four animations per stage and the full base, so stage 1 facing 4112 gives
        // 40+4+3 = 47.
        anim = 40 + (stage << 2) + anim;
      }
      else if (targetB == 2) {
        anim = 52 + (stage << 1) + anim % 2;
      }
      else if (targetB == 3) {
        anim = 58 + (stage << 1) + anim % 2;
      }
      else if (targetB == 5) {
        anim = 54 + (stage << 1) + anim % 2;
      }
      else {
        anim += stage << 2;
      }
    }

    if (useSecondSkin != 0)
      playerSprite.sprite = skins[1];
    else {
      playerSprite.sprite = skins[0];
    }

    if ((anim == playerSprite.frame) && (oldFrame == playerSprite.sprite))
      return;
    if ((playerSprite.sprite == null) || (anim < playerSprite.sprite.animCount))
      playerSprite.setAnim(anim);
  }

  static boolean isAreaBlocked(GameObject object, int mask)
  {
    // The probe box is offset by offsetX and offsetY and sized hitWidth by hitHeight, in pixels.
    return LevelLogic.isAreaBlocked((object.sprite.x >> 14) - offsetX, (object.sprite.y >> 14) - offsetY, hitWidth, hitHeight, mask);
  }

  /**
   * Codes other than the four directions are returned unchanged.
   */
  static int oppositeDirection(int direction)
  {
    switch (direction)
    {
    case 1032:
      return 4112;
    case 4112:
      return 1032;
    case 16388:
      return 258;
    case 258:
      return 16388; }

    return direction;
  }

  /**
   * True when any cell in the object's row is non-null.
   */
  public static boolean isOccupied(GameObject object)
  {
    int row = object.attributes[12];
    for (int j = occupancy[object.attributes[12]].length - 1; j >= 0; --j) {
      if (occupancy[row][j] != null) return true;
    }

    return false;
  }

  public static void updateProjectiles()
  {
    if (alarmRaised)
    {
      for (int j = 0; j < 8; ++j) {
        int base = j * 3;
        if (projectileData[(base + 1)] == -1) continue; projectileData[(base + 1)] = -1; --projectileCount;
      }

      return;
    }

    if (projectileCount == 0) {
      return;
    }

    // each entry holds x, y and direction
    for (int i = 0; i < 8; ++i) {
      int base = i * 3;
      if (projectileData[(base + 1)] == -1)
        continue;
      // Only projectiles within 240 px horizontally of the player stay live; the rest are freed.
      if ((projectileData[base] >= GameCanvas.playerUnit.sprite.x - 240 * 16384) && (projectileData[base] <= GameCanvas.playerUnit.sprite.x + 240 * 16384))
      {
        int[] bounds = Tables.getBounds(GameCanvas.playerUnit);
        // The hit box is 49 by 5 px, placed 17 px along the direction and 42 px above the
        // projectile's y.
        if (LevelLogic.rectsOverlap((projectileData[base] >> 14) + 17 * projectileData[(base + 2)], (projectileData[(base + 1)] >> 14) - 42, 49, 5, bounds[0], bounds[1], bounds[2], bounds[3]))
        {
          // Both branches give 4112 for direction 1 and 1032 otherwise, whatever facingMask is.
          int hitDirection = 1032;
          if (facingMask == 4112) {
            if (projectileData[(base + 2)] == 1) hitDirection = 4112;
          }
          else if (projectileData[(base + 2)] == 1) hitDirection = 4112;
          Battle.hitPlayer(GameCanvas.playerUnit, null, 12, hitDirection, 0, 2);

          projectileData[(base + 1)] = -1; --projectileCount;
        } else {
          // A miss moves the projectile 40 px (655360 in fixed point) along its direction on each
          // update.
          projectileData[base] += projectileData[(base + 2)] * 655360;
        }
      }

      else
      {
        projectileData[(base + 1)] = -1; --projectileCount;
      }

    }

  }

  public static void drawProjectiles(Graphics graphics)
  {
    if (projectileCount == 0) {
      return;
    }

    for (int i = 0; i < 8; ++i) {
      int base = i * 3;
      if (projectileData[(base + 1)] == -1) continue;

      int screenX = projectileData[base] - GameCanvas.cameraPosX;
      // The camera's y is truncated to whole pixels before the subtraction.
      int screenY = projectileData[(base + 1)] - (GameCanvas.cameraPosY >> 14 << 14);
      // Direction -1 draws the frame with flag 1.
      GameCanvas.spriteList[healthSpriteIndex].drawFrame(graphics, 62, screenX >> 14, screenY >> 14, projectileData[(base + 2)] == -1 ? 1 : 0);
    }
  }

  static void checkHits(GameObject attacker, Position hitSprite, GameObject[] targets, int hitKind, int reaction, int count, boolean flag)
  {
    // Each hit rectangle of hitSprite is tested against every target: enemies that are available,
    // the player, and type 62 objects.
    int boxCount = LevelLogic.getArea(hitSprite);

    for (int i = 0; i < boxCount; ++i) {
      int[] box = GameCanvas.getRect(hitSprite, i, true);
      int boxX = (hitSprite.x >> 14) + box[0];
      int boxY = (hitSprite.y >> 14) + box[1];
      int boxW = box[2];
      int boxH = box[3];

      for (int t = 0; t < count; ++t) {
        if ((targets[t] == null) || (((targets[t].type != 5) || (!UnitRules.isAvailable(targets[t]))) && (targets[t].type != 0) && (targets[t].type != 62)))
          continue;
        int[] bounds = Tables.getBounds(targets[t]);
        if (LevelLogic.rectsOverlap(boxX, boxY, boxW, boxH, bounds[0], bounds[1], bounds[2], bounds[3]))
        {
          Position attackerSprite = attacker.sprite;
          Position targetSprite = targets[t].sprite;
          int attackerX = attackerSprite.x >> 14;
          // Walks the tiles between attacker and target at the target's row. For example, attacker
          // at 100 and target at 140 give steps 3, so tiles 7 and 8 are checked; any tile with bit
          // 0x2 blocks the hit.
          int distance = attackerX - (targetSprite.x >> 14);
          int step = 16;
          int deltaY = attackerSprite.y - targetSprite.y;
          boolean wallBetween = false;
          if (distance < 0) { step = -16; distance = -distance; }
          int steps = distance / 16;
          if (distance % 16 != 0) steps++;

          // walk the tiles between attacker and target looking for a wall
          for (int s = 1; s < steps; ++s) {
            int tileX = (attackerX - step * s - 1) / 16;
            int tileY = (attackerSprite.y - deltaY >> 14) / 16;
            if ((tileX < GameCanvas.maskGrid.length) && (tileX >= 0) && (tileY < GameCanvas.maskGrid[tileX].length) && (tileY >= 0)
                && ((GameCanvas.maskGrid[tileX][tileY] & 0x2) != 0)) {
              wallBetween = true;
              break;
            }
          }

          if (!wallBetween) {
            GameObject target = targets[t];
            // A player attacker uses the global facing; any other attacker uses its slot 6.
            int facing = attacker.type == 0 ? facingMask : attacker.attributes[6];
            if (target.type == 0) {
              Battle.hitPlayer(target, attacker, Tables.getStat(attacker, hitKind), facing, hitKind, reaction);
            } else if (target.type == 5) {
              UnitRules.applyHit(target, Tables.getStat(attacker, hitKind), attacker, hitKind, reaction, facing);
            }
          }

        }

      }

    }
  }

  /**
   * The Draw is unlinked, not released. Both timers are cleared and set to -1, so the timer checks
   * in update skip them afterwards.
   */
  static void deactivate(GameObject object)
  {
    object.attributes[0] = 0;
    object.sprite.sprite = null;
    object.attributes[3] = 0;

    if (object.attributes[1] >= 0) {
      GameFlow.clearTimer(object.attributes[1]);
      object.attributes[1] = -1;
    }

    if (object.attributes[5] >= 0) {
      GameFlow.clearTimer(object.attributes[5]);
      object.attributes[5] = -1;
    }

    if (object.attributes[10] >= 0) {
      object.attributes[10] = -1;
    }
  }

  static void setSubAction(GameObject object, int action)
  {
    object.attributes[5] = action;
  }
}
