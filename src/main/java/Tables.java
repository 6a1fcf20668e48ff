/*
 * Game rule helpers for GameObject records: they turn input into a unit's action or facing,
 * compute collision boxes, collect targets inside a rectangle, read stats from the player and
 * enemy tables, and queue projectiles. Results are written to static GameObject arrays
 * (counters, occupancy, projectileData), so every getBounds call returns the same array and the
 * next call overwrites it.
 */
import javax.microedition.lcdui.Graphics;

public final class Tables {

  /**
   * With direction 0 the unit acts only when LevelLogic.checkSequence succeeds or key bit 0x40 is
   * pressed while input is ready. Any other value is a direction.
   */
  static void handleInput(GameObject actor, GameObject[] all, int count, int direction) {
    Battle.toDirection(GameCanvas.keyHeldBits & 0xf79e);

    boolean moving = true;

    if (direction == 0) {
      if (LevelLogic.checkSequence(2080, 300)) {
        if (GameCanvas.focusedObject == null) {
          UnitRules.tryActionWithFallback(actor, all, count, false);
          Battle.startAttack(actor);
        } else if (GameCanvas.focusedObject.type == 61) {
          GameFlow.playSound(8);
          GameObject target = GameCanvas.focusedObject;
          // An active type-61 object can be used once: clearing attributes[8] makes isActive
          // false. Its animation then restarts at attributes[7] and loops without end, because
          // Position never counts down a repeat of -1.
          if (isActive(target)) {
            GameCanvas.playerUnit.attributes[13] = GameCanvas.playerUnit.attributes[17];
            target.attributes[8] = 0;
            target.sprite.setFrameAndRepeat(target.attributes[7], -1);
          }
        } else {
          GameCanvas.startAction(GameCanvas.focusedObject.attributes[6], true);
        }
      } else if ((GameCanvas.keyBits & 0x40) != 0 && GameCanvas.inputReady) {
        GameObject.triggerAlarm(actor, GameObject.selectedIndex);
      } else {
        moving = false;
      }
    } else if (GameObject.facingMask != direction) {
      Battle.setDirection(direction);
      GameObject.updatePlayerAnim(actor.sprite, -1);
    }

    if (moving && direction != 0)
      GameObject.setPlayerState(1, actor);
  }

  static void draw(Graphics g, Position pos) {
    pos.draw(g);
  }

  /**
   * Converts the sprite position from fixed point (14 fractional bits) to pixels and adds the box
   * offset. Type 0 picks its box by attributes[4] and type 5 by attributes[0]. Type 62 uses
   * attributes[2] and [3] times 16 as width and height, so 3 gives 48. Any other type gets the
   * array unchanged from the previous call.
   */
  public static int[] getBounds(GameObject obj) {
    if (obj.type == 0) {
      GameObject.counters[0] = (obj.sprite.x >> 14) +
          GameCanvas.collisionBoxes[obj.attributes[4]][0][0];
      GameObject.counters[1] = (obj.sprite.y >> 14) +
          GameCanvas.collisionBoxes[obj.attributes[4]][0][1];
      GameObject.counters[2] = GameCanvas.collisionBoxes[obj.attributes[4]][0][2];
      GameObject.counters[3] = GameCanvas.collisionBoxes[obj.attributes[4]][0][3];
    } else if (obj.type == 5) {
      GameObject.counters[0] = (obj.sprite.x >> 14) +
          GameCanvas.collisionBoxes[obj.attributes[0]][0][0];
      GameObject.counters[1] = (obj.sprite.y >> 14) +
          GameCanvas.collisionBoxes[obj.attributes[0]][0][1];
      GameObject.counters[2] = GameCanvas.collisionBoxes[obj.attributes[0]][0][2];
      GameObject.counters[3] = GameCanvas.collisionBoxes[obj.attributes[0]][0][3];
    } else if (obj.type == 62) {
      GameObject.counters[0] = obj.sprite.x >> 14;
      GameObject.counters[1] = obj.sprite.y >> 14;
      GameObject.counters[2] = obj.attributes[2] << 4;
      GameObject.counters[3] = obj.attributes[3] << 4;
    }

    return GameObject.counters;
  }

  public static boolean checkArea(
      GameObject actor, GameObject[] world, int count,
      int x, int y, int w, int h, boolean commit) {
    boolean anyFound = false;

    // Only available type-5 units and type-0 and type-62 objects are considered.
    for (int i = 0; i < count; i++) {
      if (world[i] == null ||
          ((world[i].type != 5 || !UnitRules.isAvailable(world[i])) &&
              world[i].type != 0 && world[i].type != 62))
        continue;

      int[] r = getBounds(world[i]);
      if (!LevelLogic.rectsOverlap(x, y, w, h, r[0], r[1], r[2], r[3]))
        continue;

      // Without commit, the first overlapping object with a clear line returns true at once and
      // nothing is recorded. If no object qualifies, the method returns false.
      if (!commit) {
        // Just check LOS
        if (UnitRules.hasClearLine(actor, world[i]))
          return true;
      } else {
        // Record the target in the actor's group slots
        boolean marked;

        if (world[i].type == 5 && world[i].attributes[7] == 1) {
          marked = false;
        } else {
          int aiGroup = actor.attributes[12];
          int firstEmpty = -1;
          // Scans from the last slot down, so the highest free slot of the actor's group fills
          // first. When every slot is taken, the target is not stored but still counts as found.
          int j = GameObject.occupancy[aiGroup].length - 1;
          while (j >= 0) {
            if (GameObject.occupancy[aiGroup][j] == null) {
              firstEmpty = j;
              break;
            }
            j--;
          }
          if (firstEmpty >= 0) {
            GameObject.occupancy[actor.attributes[12]][firstEmpty] = world[i];
          }
          marked = true;
        }

        if (marked) {
          anyFound = true;
          if (world[i].type == 5)
            UnitRules.activateUnit(world[i], true);
        }
      }
    }

    return anyFound;
  }

  /**
   * For the player, index 0 grows with GameObject.comboStep: a base of 10, comboStep 2 and a step entry
   * of 3 give 16. For other objects it also sets GameObject.currentKind.
   */
  public static int getStat(GameObject obj, int index) {
    if (obj.type == 0) {
      int ans = GameCanvas.stateTable[GameObject.selectedIndex][index][5];
      if (index == 0) {
        ans += GameObject.comboStep *
            GameCanvas.stateTable[GameObject.selectedIndex][index][9];
      }

      return ans;
    } else {
      GameObject.currentKind = obj.attributes[0];
      return GameCanvas.hitTable[GameObject.currentKind][obj.attributes[30]][5];
    }
  }

  static boolean isActive(GameObject gameObject) {
    return gameObject.attributes[8] != 0;
  }

  static void updateAndDraw(Graphics g, Position pos, int[] table) {
    // Draws only when table[0] is 1 and table[1] is negative. A palette or variant of -1 keeps the
    // sprite's current one.
    if (table[0] != 1 || table[1] >= 0)
      return;

    if (table[8] > -1)
      pos.sprite.setPalette(table[8]);
    if (table[7] > -1)
      pos.sprite.setVariant(table[7]);

    pos.draw(g);
  }

  static GameObject[] createUnitArray() {
    final int n = 15;

    GameObject[] units = new GameObject[n];
    for (int i = 0; i < n; i++) {
      int[] params = new int[11];
      params[0] = 0;
      params[1] = -1;
      params[5] = -1;
      params[3] = 0;
      units[i] = new GameObject(-1, 302, 0, 0, params);
    }

    return units;
  }

  public static void updateAttack(
      GameObject actor, GameObject[] all, int hitKind, int reaction, int count) {
    switch (hitKind) {
      case 9:
        // Action 9 stores at most 8 records of three ints each in projectileData: sprite x, sprite
        // y, then 1 or -1 chosen by attributes[6]. Any later requests are dropped.
        if (GameObject.projectileCount < 8) {
          int p = GameObject.projectileCount * 3;
          GameObject.projectileCount++;
          GameObject.projectileData[p + 0] = actor.sprite.x;
          GameObject.projectileData[p + 1] = actor.sprite.y;
          if (actor.attributes[6] == 4112)
            GameObject.projectileData[p + 2] = 1;
          else
            GameObject.projectileData[p + 2] = -1;
        }
        break;
      default:
        boolean wideRange = true;
        GameObject.checkHits(
            actor, actor.sprite, all, hitKind, reaction, count, wideRange);
    }
  }
}
