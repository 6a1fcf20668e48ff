/*
 * Runs the player's movement and combat: it turns input flags into a facing mask, sets speed and
 * anchor from the movement phase, starts attacks with an optional finisher target, and resolves
 * incoming hits with blocking, a damage cooldown and knockback. The state lives in static
 * GameObject fields (phase, facingMask, moveDirection, prevState, moveSpeed, timers), so these
 * methods share it and must run in order. setDirection resets phase and the anchor, which is why
 * moveUnit saves phase around it. Positions, speeds and the health-like stat use fixed point with
 * 14 fractional bits. applyStatChange and getStat map selectors to attributes in the same way.
 */
import javax.microedition.lcdui.Graphics;

public final class Battle {
    /**
     * Projectiles are drawn first so the unit's sprite is painted over them.
     */
    static void drawUnit(GameObject unit, Graphics g) {
        GameObject.drawProjectiles(g);
        unit.sprite.draw(g);
    }

    /**
     * Adds delta to the stat chosen by the selector, then clamps it to the range from 0 to its
     * cap, and returns true only when clamping happened. Selector 0 uses attribute 13 capped by 17
     * and selector 2 uses 15 capped by 18. Any other selector changes nothing and returns false.
     */
    static boolean applyStatChange(GameObject unit, int statSelector, int delta) {
        if (delta == 0) {
            return false;
        }

        int attrIndex = -1;
        int maxAttr = 0;
        switch (statSelector) {
            case 0:
                attrIndex = 13;
                maxAttr = 17;
                // When this unlock flag is 2, the change is zeroed after the early return, so the
                // stat is still clamped to its cap but not moved.
                if (GameCanvas.unlockFlags[2] == 2) {
                    delta = 0;
                }
                break;
            case 2:
                attrIndex = 15;
                maxAttr = 18;
                break;
        }

        boolean clamped = false;
        if (attrIndex >= 0) {
            unit.attributes[attrIndex] += delta;
            // Example: stat 3 with delta -5 gives -2, which is stored as 0 and reported as
            // clamped.
            if (unit.attributes[attrIndex] < 0) {
                unit.attributes[attrIndex] = 0;
                clamped = true;
            } else if (unit.attributes[attrIndex] > unit.attributes[maxAttr]) {
                clamped = true;
                unit.attributes[attrIndex] = unit.attributes[maxAttr];
            }
        }
        return clamped;
    }

    /**
     * Looks for a finisher target only when exactly one object occupies the unit's row (attribute
     * 12 indexes occupancy). It then enters attack state 7, or restarts the step if already in it,
     * and finally recomputes move speed for the chosen move.
     */
    static void startAttack(GameObject unit) {
        int occupiedCount = 0;
        int y = unit.attributes[12];
        for (int x = GameObject.occupancy[unit.attributes[12]].length - 1; x >= 0; x--) {
            if (GameObject.occupancy[y][x] != null) {
                occupiedCount++;
            }
        }

        GameObject candidate = null;
        if (occupiedCount == 1) {
            y = unit.attributes[12];
            for (int x = GameObject.occupancy[unit.attributes[12]].length - 1; x >= 0; x--) {
                GameObject other = GameObject.occupancy[y][x];
                if (other != null && other.type == 5) {
                    boolean eligible = false;
                    // A target qualifies when attribute 27 is positive, attribute 4 is not 6, 5 or
                    // 11, computeRange finds a range, and the larger of the column-5 table values
                    // for the current move and for that range reaches attribute 27.
                    if (other.attributes[27] > 0 && other.attributes[4] != 6 && other.attributes[4] != 5 && other.attributes[4] != 11) {
                        int range = UnitRules.computeRange(other);
                        if (range >= 0) {
                            short moveDamage = GameCanvas.stateTable[GameObject.selectedIndex][GameObject.targetB][5];
                            short finisherDamage = GameCanvas.stateTable[GameObject.selectedIndex][range][5];
                            // Example: values 8 and 12 give 12, so a target whose attribute 27 is
                            // 10 qualifies and one with 13 does not.
                            short chosen = moveDamage >= finisherDamage ? moveDamage : finisherDamage;
                            eligible = chosen >= other.attributes[27];
                        }
                    }
                    if (eligible) {
                        candidate = other;
                        break;
                    }
                }
            }
        }

        int range;
        // computeRange is called again here because the range found in the loop above is local to
        // that loop.
        if (candidate != null && (range = UnitRules.computeRange(candidate)) >= 0) {
            // Sets bit 1024 and clears bit 0 of the target's flags word before the phase is set
            // from its range.
            candidate.attributes[21] |= 1024;
            candidate.attributes[21] &= -2;
            UnitRules.setPhase(range);
        }

        // setPlayerState enters state 7; when already attacking, the step is restarted directly
        // and the animation refreshed instead.
        if (GameObject.currentState != 7) {
            GameObject.setPlayerState(7, unit);
        } else {
            startFirstStep();
            GameObject.updatePlayerAnim(unit.sprite, -1);
        }
        updateMoveSpeed(unit);
    }

    /**
     * Moves with the current phase. setDirection zeroes phase, so it is saved and restored first,
     * and then speed and an anchor offset in the facing direction are derived from it.
     */
    static void moveUnit(GameObject unit, int direction) {
        int savedPhase = GameObject.phase;
        setDirection(direction);
        GameObject.phase = savedPhase;
        GameObject.moveSpeed = GameObject.barHeights[GameObject.phase] << 14;

        int stepDelta = 0;
        if (GameObject.phase > 0) {
            // The speed-table entry for the previous phase is shifted 18 bits in all: into 14-bit
            // fixed point, then times 16.
            stepDelta = GameObject.speedTable[GameObject.phase - 1] << 14 << 4;
        }

        // Only the four single-direction masks move the anchor; combined masks keep the anchor
        // that setDirection placed on the sprite.
        switch (GameObject.facingMask) {
            case 258:
                GameObject.anchorX = GameCanvas.playerUnit.sprite.x;
                GameObject.anchorY = GameCanvas.playerUnit.sprite.y + stepDelta;
                break;
            case 1032:
                GameObject.anchorX = GameCanvas.playerUnit.sprite.x + stepDelta;
                GameObject.anchorY = GameCanvas.playerUnit.sprite.y;
                break;
            case 4112:
                GameObject.anchorX = GameCanvas.playerUnit.sprite.x - stepDelta;
                GameObject.anchorY = GameCanvas.playerUnit.sprite.y;
                break;
            case 16388:
                GameObject.anchorX = GameCanvas.playerUnit.sprite.x;
                GameObject.anchorY = GameCanvas.playerUnit.sprite.y - stepDelta;
                break;
        }

        // Phases 0 and 1 use state 1 and phase 2 and above use state 2. If state 2 is already
        // active, only its animation is refreshed.
        if (GameObject.phase >= 2) {
            if (GameObject.currentState != 2) {
                GameObject.setPlayerState(2, unit);
            } else {
                GameObject.updatePlayerAnim(unit.sprite, -1);
            }
        } else {
            GameObject.setPlayerState(1, unit);
        }
    }

    /**
     * prevState comes from findNearbySlot(-1) and selects a column from 11 on in the current
     * move's table row. A value of 2 there needs the step timer, which is reset if one is
     * allocated (index above -1) and allocated otherwise.
     */
    static void startFirstStep() {
        GameObject.locked = false;
        GameObject.prevState = UnitRules.findNearbySlot(-1);
        if (GameCanvas.stateTable[GameObject.selectedIndex][GameObject.targetB][11 + GameObject.prevState] == 2) {
            if (GameObject.stepTimer > -1) {
                GameFlow.resetTimer(GameObject.stepTimer);
            } else {
                GameObject.stepTimer = LevelLogic.allocTimer();
            }
        }
    }

    /**
     * The frames of the two skins form one id range. Ids below skin 0's frame count use skin 0,
     * and higher ones index skin 1 after that count is subtracted. With 10 frames in skin 0, id 12
     * shows frame 2 of skin 1.
     */
    static void pointAtItem(GameObject unit, int itemId, int mode) {
        int sheetWidth = GameObject.skins[0].frames.length;
        if (itemId < sheetWidth) {
            unit.sprite.sprite = GameObject.skins[0];
        } else {
            unit.sprite.sprite = GameObject.skins[1];
            itemId -= sheetWidth;
        }
        unit.sprite.setFrameAndRepeat(itemId, mode);
    }

    /**
     * Maps input flags to a facing mask. Each combined mask joins one vertical and one horizontal
     * mask: 1290 = 258|1032, 4370 = 258|4112, 17420 = 16388|1032 and 20500 = 16388|4112.
     */
    static int toDirection(int flags) {
        int resultMask = 0;
        // These four flags take priority and map straight to a combined mask.
        if ((flags & 512) != 0) {
            resultMask = 4370;
        } else if ((flags & 128) != 0) {
            resultMask = 1290;
        } else if ((flags & 8192) != 0) {
            resultMask = 17420;
        } else if ((flags & 32768) != 0) {
            resultMask = 20500;
        } else {
            // Without them, a vertical mask is picked first (258 before 16388) and a horizontal
            // one is then ORed in.
            if ((flags & 258) != 0) {
                resultMask = 258;
            } else if ((flags & 16388) != 0) {
                resultMask = 16388;
            }
            if ((flags & 1032) != 0) {
                // If the player's area is blocked for 64 or for 8, horizontal input becomes the
                // combined mask with 258 or 16388 and replaces any vertical choice. For example,
                // flags 1032 with area 64 blocked give 1290.
                if (GameObject.isAreaBlocked(GameCanvas.playerUnit, 64)) {
                    resultMask = 1290;
                } else if (GameObject.isAreaBlocked(GameCanvas.playerUnit, 8)) {
                    resultMask = 17420;
                } else {
                    resultMask |= 1032;
                }
            } else if ((flags & 4112) != 0) {
                if (GameObject.isAreaBlocked(GameCanvas.playerUnit, 64)) {
                    resultMask = 20500;
                } else if (GameObject.isAreaBlocked(GameCanvas.playerUnit, 8)) {
                    resultMask = 4370;
                } else {
                    resultMask |= 4112;
                }
            }
        }
        return resultMask;
    }

    /**
     * Resets phase to 0, anchors on the player's sprite and records the direction. A combined mask
     * changes the facing only when it shares no bit with the current one; reapplyDirection then
     * faces the opposite way. A single mask becomes the facing directly.
     */
    static void setDirection(int direction) {
        GameObject.phase = 0;
        GameObject.anchorX = GameCanvas.playerUnit.sprite.x;
        GameObject.anchorY = GameCanvas.playerUnit.sprite.y;
        if (direction == 1290 || direction == 4370 || direction == 17420 || direction == 20500) {
            if ((GameObject.facingMask & direction) == 0) {
                reapplyDirection();
            }
        } else {
            GameObject.facingMask = direction;
        }
        // This is set after reapplyDirection, so the requested direction is kept rather than the
        // opposite one written by the nested call.
        GameObject.moveDirection = direction;
        // Directions containing 1032 set facingLeft and those containing 4112 clear it. The pure
        // vertical masks 258 and 16388 leave it unchanged.
        if (direction != 1032 && GameObject.moveDirection != 1290 && GameObject.moveDirection != 17420) {
            if (GameObject.moveDirection == 4112 || GameObject.moveDirection == 4370 || GameObject.moveDirection == 20500) {
                GameObject.facingLeft = false;
            }
        } else {
            GameObject.facingLeft = true;
        }
    }

    static void applyPhaseSpeed() {
        // The phase's bar height converted to 14-bit fixed point.
        GameObject.moveSpeed = GameObject.barHeights[GameObject.phase] << 14;
    }

    static void resetMotion() {
        GameObject.phase = 0;
        GameObject.moveSpeed = 0;
        GameObject.deceleration = 0;
    }

    /**
     * Uses the same selector mapping as applyStatChange; any other index returns 0.
     */
    static int getStat(GameObject unit, int index) {
        int val = 0;
        switch (index) {
            case 0:
                val = unit.attributes[13];
                break;
            case 2:
                val = unit.attributes[15];
                break;
        }
        return val;
    }

    /**
     * prevState 0 draws list entry 25, prevState 1 draws the player unit, and any other value
     * draws nothing.
     */
    static void drawScene(Graphics g) {
        switch (GameObject.prevState) {
            case 0:
            case 1:
                if (GameObject.prevState == 0) {
                    GameCanvas.positionList[25].draw(g);
                    return;
                } else {
                    GameCanvas.playerUnit.draw(g, true);
                    return;
                }
        }
    }

    /**
     * Applies a hit unless damageTimer shows one within the last 1000 ms. A hit from the side
     * opposite the facing, taken in a guarding state, is blocked. A blocked hit with reaction 1
     * still recoils but deals zero damage, and any other blocked hit stops there.
     */
    static void hitPlayer(GameObject player, GameObject attacker, int damage, int direction, int hitKind, int reaction) {
        boolean vulnerable = true;
        if (LevelLogic.getTimerElapsed(GameObject.damageTimer) <= 1000) {
            vulnerable = false;
        }
        if ((GameObject.selectionMask & 32) != 0) {
            // An integer 20% cut: damage 37 loses 7 and becomes 30.
            damage -= (damage * 20) / 100;
        }
        if (vulnerable) {
            boolean blocked = false;
            boolean guardRecoil = false;
            if (direction == LevelLogic.getOppositeFlag(GameObject.facingMask)) {
                // The bit at position currentState in this constant marks the states in which a
                // frontal hit is blocked.
                if (((1 << GameObject.currentState) & 9199625) != 0) {
                    blocked = true;
                    GameFlow.playSound(14);
                    if (GameObject.currentState == 0 || GameObject.currentState == 3) {
                        GameObject.setPlayerState(23, GameCanvas.playerUnit);
                    }
                    if (reaction == 1) {
                        guardRecoil = true;
                        damage = 0;
                    }
                }
            }
            if (!blocked || guardRecoil) {
                GameObject.savedFacing = GameObject.facingMask;
                GameObject.spawnCount = 0;
                // Only the states listed here take damage. In any other state a hit that gets
                // through changes only savedFacing and spawnCount.
                switch (GameObject.currentState) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 7:
                    case 11:
                    case 19:
                    case 20:
                    case 23:
                    case 24:
                    case 26:
                        // The stat is held in 14-bit fixed point, so damage is shifted before it
                        // is subtracted; damage 3 subtracts 49152.
                        applyStatChange(player, 0, -damage << 14);
                        // A damaging hit in state 26, or a stat at or below zero, sends the player
                        // to state 6. Otherwise the reaction decides: 1 gives prevState 3 if
                        // blocked and 0 if not, 2 gives 1, 3 enters state 26 and restarts
                        // damageTimer, and any other value gives 2.
                        if (GameObject.currentState == 26 && damage > 0) {
                            GameObject.setPlayerState(6, player);
                        } else if (getStat(player, 0) <= 0) {
                            GameObject.setPlayerState(6, player);
                        } else if (reaction == 1) {
                            if (blocked) {
                                GameObject.prevState = 3;
                            } else {
                                GameObject.prevState = 0;
                            }
                        } else if (reaction == 2) {
                            GameObject.prevState = 1;
                            GameObject.spawnCount = 0;
                        } else if (reaction == 3) {
                            GameObject.setPlayerState(26, player);
                            GameFlow.resetTimer(GameObject.damageTimer);
                        } else {
                            GameObject.prevState = 2;
                        }
                        // Skipped when the player has just entered state 6 or 26.
                        if (GameObject.currentState != 6 && GameObject.currentState != 26) {
                            GameObject[] objects = GameCanvas.objects;
                            int total = GameCanvas.objectCount;
                            if (attacker != null && attacker.type == 5) {
                                int facing = GameObject.facingMask;
                                int orient = UnitRules.computeFacing(player, attacker);
                                int turnTo = 0;
                                // only turn from one axis group of directions to the other
                                if (facing != orient) {
                                    // 5144 is 1032|4112 and 16646 is 258|16388, the horizontal and
                                    // the vertical groups.
                                    if ((facing & 5144) != 0) {
                                        if ((orient & 16646) != 0) {
                                            turnTo = orient;
                                        }
                                    } else if ((facing & 16646) != 0 && (orient & 5144) != 0) {
                                        turnTo = orient;
                                    }
                                }
                                // The turn also needs canFace in mode 0 or 1, and no available
                                // type-5 object may be touching the player.
                                if (turnTo != 0 && (UnitRules.canFace(player, attacker, 0, orient) || UnitRules.canFace(player, attacker, 1, orient))) {
                                    boolean nearbyUnitTargetable = false;
                                    for (int i = 0; i < total; i++) {
                                        if (objects[i].type == 5 && UnitRules.isAvailable(objects[i]) && GameObject.touches(player, objects[i])) {
                                            nearbyUnitTargetable = true;
                                            break;
                                        }
                                    }
                                    if (!nearbyUnitTargetable) {
                                        setDirection(orient);
                                        GameObject.updatePlayerAnim(player.sprite, -1);
                                    }
                                }
                            }
                            GameObject.setPlayerState(13, player);
                            // Mask 11 holds bits 0, 1 and 3, so prevState 0, 1 or 3 gets a
                            // knockback speed that covers 37 units over the sprite's duration, in
                            // the direction of the hit.
                            if (((1 << GameObject.prevState) & 11) != 0) {
                                GameObject.moveSpeed = (37 << 14) / ((player.sprite.getTotalDuration() * 1000) / 10) * 1000;
                                GameObject.savedFacing = direction;
                            }
                            // Restarting damageTimer opens the 1000 ms window checked at the top.
                            GameFlow.resetTimer(GameObject.damageTimer);
                        }
                        // Sound 4 plays only for damage that leaves the player alive.
                        if (damage > 0 && getStat(player, 0) > 0) {
                            GameFlow.playSound(4);
                        }
                        break;
                }
            }
        }
    }

    /**
     * When column 11 + prevState of the current move row is 1, speed and deceleration are set so
     * that the distance in column 14 is covered over the sprite's total duration. That column is
     * offset by comboStep when column 10 is positive. Otherwise both are zero.
     */
    static void updateMoveSpeed(GameObject unit) {
        if (GameCanvas.stateTable[GameObject.selectedIndex][GameObject.targetB][11 + GameObject.prevState] == 1) {
            int idx = 0;
            if (GameCanvas.stateTable[GameObject.selectedIndex][GameObject.targetB][10] > 0) {
                idx = GameObject.comboStep;
            }
            int tiles = GameCanvas.stateTable[GameObject.selectedIndex][GameObject.targetB][14 + idx];
            int spriteSpeed = unit.sprite.getTotalDuration() * 1000;
            // Example: distance 2 and duration 5 give 32768 / 500 = 65, times 1000 = 65000.
            // Deceleration divides by 500 squared, which truncates to 0 here.
            GameObject.moveSpeed = ((tiles << 14) / (spriteSpeed / 10)) * 1000;
            GameObject.deceleration = ((tiles << 14) / ((spriteSpeed / 10) * (spriteSpeed / 10))) * 1000;
            return;
        }
        GameObject.moveSpeed = 0;
        GameObject.deceleration = 0;
    }

    /**
     * Turns to the opposite of the current facing through setDirection, which also resets phase
     * and anchor.
     */
    static void reapplyDirection() {
        setDirection(GameObject.oppositeDirection(GameObject.facingMask));
    }
}
