/**
 * Appends groups of spawned units to an object array, then returns dead ones to the level at
 * random free spots near a point. A shared int context array carries the group's start index,
 * size, stat source, spread and counters between these calls. Helpers start or free per-entry
 * timers, run actions and link objects to spawn-list slots.
 */
public final class LevelSpawner {
    /**
     * Returns a new array with context[5] units appended, and callers must use it. With 4 objects
     * and context[5] = 3, slots 4 to 6 get ids idBase+1 to idBase+3.
     */
    static GameObject[] spawnUnits(int spawnerIndex, GameObject[] objs, int x, int y, int[] context, int idBase) {
        int originalLength = objs.length;
        int[] attrSource = new int[3];
        GameObject[] expanded = new GameObject[originalLength + context[5]];
        System.arraycopy(objs, 0, expanded, 0, originalLength);
        // The first new slot's index is stored in context[16], and scatterUnits starts from there.
        context[16] = originalLength;
        attrSource[0] = context[8];
        attrSource[1] = context[9];
        attrSource[2] = context[10];
        int[] baseAttrs = UnitRules.createUnitStats(attrSource, true);
        // Every spawned unit gets attribute 4 = 7 and attribute 26 = the spawner index.
        baseAttrs[4] = 7;
        baseAttrs[26] = spawnerIndex;
        int idx = originalLength;
        while (idx < originalLength + context[5]) {
            // Each unit gets its own copy of the template array, so changing one unit's attributes
            // does not change another's.
            int[] child = new int[baseAttrs.length];
            System.arraycopy(baseAttrs, 0, child, 0, baseAttrs.length);
            expanded[idx] = new GameObject(idBase + 1, 5, x, y, child);
            idx++;
            idBase++;
        }
        return expanded;
    }

    /**
     * Checks a 3 by 3 grid of points 16 pixels apart around the unit (its fixed-point position
     * shifted down by 14) for blocking flag 256. Returns true only if no point is blocked, the
     * unit does not overlap the player, and isBlockedAt(unit, 0) is false.
     */
    private static boolean isClearOfEnemies(GameObject unit) {
        int leftX = (unit.sprite.x >> 14) - 16;
        int topY = (unit.sprite.y >> 14) - 16;
        int rightX = (unit.sprite.x >> 14) + 16;
        int bottomY = (unit.sprite.y >> 14) + 16;
        boolean insideEnemyZone = false;
        int scanX = leftX;
        while (true) {
            if (scanX > rightX) {
                break;
            }
            boolean enterSearch = false;
            int scanY = topY;
            while (true) {
                if (scanY > bottomY) {
                    break;
                } else if (LevelLogic.isBlocked(scanX, scanY, 256)) {
                    enterSearch = true;
                    break;
                } else {
                    scanY += 16;
                }
            }
            if (enterSearch) {
                insideEnemyZone = true;
                break;
            }
            scanX += 16;
        }
        if (insideEnemyZone || UnitRules.checkRectOverlap(unit, GameCanvas.playerUnit)) {
            return false;
        }
        return !GameObject.isBlockedAt(unit, 0);
    }

    /**
     * When entry[0] is 1, starts a timer lasting entry[1] seconds in ms, plus nextRandom() %
     * entry[2] when entry[2] is positive. Any other value frees the timer and marks slot 7 with
     * -1.
     */
    static void updateTimer(int[] entry) {
        if (entry[0] == 1) {
            entry[7] = LevelLogic.allocTimer();
            entry[8] = entry[1] * 1000;
            if (entry[2] > 0) {
                entry[8] = entry[8] + (LevelLogic.nextRandom() % entry[2]);
                return;
            }
            return;
        }
        if (entry[7] != -1) {
            GameFlow.clearTimer(entry[7]);
            entry[7] = -1;
        }
    }

    static boolean triggerAction(int idx) {
        // Non-instant actions put the player in state 0 first, except when the player is in state
        // 6.
        if (!LevelLogic.isInstantAction(idx) && GameObject.currentState != 6) {
            GameObject.setPlayerState(0, GameCanvas.playerUnit);
        }
        return GameCanvas.startAction(idx, true);
    }

    /**
     * For attribute 7 values 2 and 3, adds one attribute slot and stores in attribute 11 the first
     * spawnList index whose object has the same id. With no match, attribute 11 keeps its value.
     */
    static void linkItemIndex(GameObject obj) {
        if (obj.attributes[7] == 2) {
            obj.growAttributes(1);
            int i = 0;
            while (i < GameCanvas.spawnList.length) {
                if (GameCanvas.spawnList[i] != null && GameCanvas.spawnList[i].id == obj.id) {
                    obj.attributes[11] = i;
                    return;
                }
                i++;
            }
            return;
        }
        if (obj.attributes[7] == 3) {
            obj.growAttributes(1);
            int i2 = 0;
            while (i2 < GameCanvas.spawnList.length) {
                if (GameCanvas.spawnList[i2] != null && GameCanvas.spawnList[i2].id == obj.id) {
                    obj.attributes[11] = i2;
                    return;
                }
                i2++;
            }
        }
    }

    /**
     * Respawns dead units in the group starting at context[16], placing each at a random offset
     * within context[2] by context[3] pixels from (sx, sy), converted to fixed point.
     */
    static void scatterUnits(int[] context, int sx, int sy) {
        int index = context[16];
        int perFrame = context[7];
        int end = context[16] + context[5];
        for (int i = index; i < end; i++) {
            if (UnitRules.isDead(GameCanvas.enemyList[i])) {
                GameObject unit = GameCanvas.enemyList[i];
                int origX = unit.sprite.x;
                int origY = unit.sprite.y;
                unit.sprite.x = (sx << 14) + ((LevelLogic.nextRandom() % context[2]) << 14);
                unit.sprite.y = (sy << 14) + ((LevelLogic.nextRandom() % context[3]) << 14);
                UnitRules.resetPendingAction(unit);
                int attempt = 1;
                boolean conflict = !isClearOfEnemies(unit);
                // Up to 8 random positions are tried in total; a unit with no clear spot is moved
                // back where it was.
                while (attempt < 8 && conflict) {
                    attempt++;
                    unit.sprite.x = (sx << 14) + ((LevelLogic.nextRandom() % context[2]) << 14);
                    unit.sprite.y = (sy << 14) + ((LevelLogic.nextRandom() % context[3]) << 14);
                    UnitRules.resetPendingAction(unit);
                    conflict = !isClearOfEnemies(unit);
                }
                boolean placed = !conflict;
                if (placed) {
                    // Counters 13 and 14 go up only when the change to state 9 succeeds.
                    if (UnitRules.transitionState(9, GameCanvas.enemyList[i])) {
                        GameCanvas.updateTile(GameCanvas.enemyList[i], 0);
                        context[13] = context[13] + 1;
                        context[14] = context[14] + 1;
                        int perFrame2 = perFrame - 1;
                        // Stops once context[7] units are placed in this call, the group count
                        // reaches context[5], or counter 14 reaches context[4].
                        if (perFrame2 <= 0 || context[13] >= context[5] || context[14] >= context[4]) {
                            return;
                        }
                        perFrame = perFrame2;
                    }
                } else {
                    unit.sprite.x = origX;
                    unit.sprite.y = origY;
                }
            }
        }
    }
}
