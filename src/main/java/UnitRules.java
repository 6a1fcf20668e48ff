/*
 * Runs the per-unit rules of the game: a state machine kept in each unit's `attributes` array, hit
 * and damage handling, the player's per-frame update (movement, collision, attack steps and
 * key-driven state changes), attack-area geometry for four facing masks, weighted enemy attack
 * choice, pooled effect sprites and selection flag bits. Positions are fixed point with 14
 * fractional bits, so `>> 14` gives pixels and `<< 14` turns pixels back into positions. The
 * facing masks 258, 16388, 1032 and 4112 move a position toward negative y, positive y, negative x
 * and positive x, and are OR-ed together for diagonals. Most methods read or write shared static
 * fields of `GameObject` and `GameCanvas` (selected slot, attack phase `targetB`, `facingMask`,
 * lock flag, timers), so the order in which they are called matters. Every path through
 * `transitionState` ends by refreshing the unit's animation.
 */
import javax.microedition.lcdui.Graphics;

public final class UnitRules {
   /**
    * A unit can act unless it is in state 7, in state 13, or in state 5 with substate 2; this is
    * `isDead` with state 13 also excluded.
    */
   static boolean isActionable(GameObject unit) {
      return !(unit.attributes[4] == 5 && unit.attributes[5] == 2 || unit.attributes[4] == 7 || unit.attributes[4] == 13);
   }

   /**
    * Tries attack slot 0 of the selected table row, unless told to skip it, then slot 1 when stat
    * 2 is non-negative, and sets the phase to the slot that hit. On a miss the phase still drops
    * to 0 and false is returned, and since `setPhase` also clears `GameObject.locked`, any call
    * here resets the lock.
    */
   private static boolean resolveTarget(GameObject unit, GameObject[] units, int unitCount, boolean skipPrimary) {
      boolean resolved = false;
      boolean hasSecondary = Battle.getStat(unit, 2) >= 0;
      if(!skipPrimary && checkAttackArea(unit, units, unitCount, 0)) {
         setPhase(0);
         resolved = true;
      } else if(hasSecondary && checkAttackArea(unit, units, unitCount, 1)) {
         setPhase(1);
         resolved = true;
      } else {
         setPhase(0);
      }

      return resolved;
   }

   static boolean isAvailable(GameObject unit) {
      // Also rejects state 5 at every substate, so a unit in state 5 is never a target even before
      // it reaches substate 2.
      return isActionable(unit) && unit.attributes[4] != 5;
   }

   /**
    * Returns the next attack step after `current` whose column (11 + step) in the current phase's
    * row is above -1, or -1 when none is left. For example, with `current` 0 it checks step 1 in
    * column 12 and then step 2 in column 13. With `current` -1 it starts at step 0 in column 11,
    * and with `current` 2 it returns -1 without reading the table.
    */
   static int findNearbySlot(int current) {
      int slot = current + 1;
      int found = -1;

      // `column` runs in step with `slot` and stays 11 ahead of it, and the loop ends after step 2
      // or at the first match.
      for(int column = slot + 11; slot <= 2 && found == -1; ++column) {
         if(GameCanvas.stateTable[GameObject.selectedIndex][GameObject.targetB][column] > -1) {
            found = slot;
         }

         ++slot;
      }

      return found;
   }

   /**
    * Draws the unit's sprite and, while `attributes[31]` holds an effect slot, draws that pooled
    * effect sprite over it and advances it. When the effect finishes, the slot's counter goes to
    * -1 so `allocateEffectSlot` can reuse it, and `attributes[31]` goes to -1 so the next hit can
    * take a new slot.
    */
   static void renderUnit(GameObject unit, Graphics graphics) {
      // Kinds 2 and 4 use variant 0 and every other kind uses -1.
      unit.sprite.sprite.setVariant(unit.attributes[0] == 2?0:(unit.attributes[0] == 4?0:-1));
      unit.sprite.draw(graphics);
      if(unit.attributes[31] > -1) {
         int[] stats = unit.attributes;
         int effect = unit.attributes[31];
         int baseX = unit.sprite.x;
         int baseY = unit.sprite.y;
         int result;
         if(effect > -1) {
            short left = GameCanvas.spriteBounds[unit.attributes[0]][0];
            short top = GameCanvas.spriteBounds[unit.attributes[0]][1];
            short width = GameCanvas.spriteBounds[unit.attributes[0]][2];
            short height = GameCanvas.spriteBounds[unit.attributes[0]][3];
            // Shift binds looser than `+`, so the pixel sum is converted as a whole. For example,
            // a left of -8 and a width of 16 place the effect at the sprite's x plus 0 pixels, and
            // a top of -20 and a height of 10 place it 25 pixels above the sprite's y.
            GameObject.sprites[effect].x = baseX + (left + LevelLogic.abs(width >> 1) << 14);
            GameObject.sprites[effect].y = baseY + (top - LevelLogic.abs(height >> 1) << 14);
            GameObject.sprites[effect].draw(graphics);
            if(GameObject.sprites[effect].isFinished()) {
               GameObject.sprites[effect].counter = -1;
               result = -1;
            } else {
               GameObject.sprites[effect].update();
               result = effect;
            }
         } else {
            result = effect;
         }

         stats[31] = result;
      }
   }

   /**
    * Puts back the facing saved in slot 29 (saved there by event 14 of `transitionState`), then
    * clears the group links in slots 12 and 13 and the saved facing.
    */
   static void resetUnitFlags(GameObject unit) {
      unit.attributes[6] = unit.attributes[29];
      unit.attributes[12] = -1;
      unit.attributes[13] = -1;
      unit.attributes[29] = 0;
   }

   /**
    * Undoes what `applyHit` did to the flag word: clears hit bits 2 and 4 so the unit can be hit
    * again and sets bit 1 back. Event 1 changes state only for a unit in state 2, which returns to
    * state 0.
    */
   static void clearHitFlags(GameObject unit) {
      unit.attributes[21] &= ~2;
      unit.attributes[21] &= ~4;
      unit.attributes[21] |= 1;
      unit.attributes[7] = 0;
      transitionState(1, unit);
   }

   /**
    * `matchesDirection` compares against the shared `facingMask`, so the mask is swapped in for
    * the probe and restored afterwards, and the caller's facing is kept whatever the result.
    */
   private static boolean tryAnyTarget(GameObject unit, int facing, GameObject[] units, int unitCount) {
      int savedFacing = GameObject.facingMask;
      GameObject.facingMask = facing;
      boolean found = false;

      // The loop has no body: the condition stops at the first unit of type 5 that matches the
      // probed facing, and `found` is assigned inside that condition. Null entries and other types
      // are skipped.
      for(int index = 0; index < unitCount && (units[index] == null || units[index].type != 5 || !(found = matchesDirection(unit, units[index]))); ++index) {
         ;
      }

      GameObject.facingMask = savedFacing;
      return found;
   }

   /**
    * Ends one attack. It releases every unit held in the unit's group row (slot 12) of
    * `occupancy`, clearing hit flags on type-5 units, empties the matching `reserveGrid` row,
    * stops the step timer, then either chains into a follow-up attack or ends the attack phase.
    */
   static void finishAttack(GameObject unit, GameObject[] units, int unitCount, boolean cancelled) {
      // Slot 12 must hold a valid group index here; a -1 left by `resetUnitFlags` or
      // `createUnitStats` would fail the array lookup.
      for(int index = GameObject.occupancy[unit.attributes[12]].length - 1; index >= 0; --index) {
         if(GameObject.occupancy[unit.attributes[12]][index] != null) {
            if(GameObject.occupancy[unit.attributes[12]][index].type == 5) {
               clearHitFlags(GameObject.occupancy[unit.attributes[12]][index]);
            }

            GameObject.occupancy[unit.attributes[12]][index] = null;
         }
      }

      for(int index = GameObject.reserveGrid[unit.attributes[12]].length - 1; index >= 0; --index) {
         GameObject.reserveGrid[unit.attributes[12]][index] = null;
      }

      GameFlow.updateCameraOffset(true);
      GameFlow.clearTimer(GameObject.stepTimer);
      GameObject.stepTimer = -1;
      // Only phase 0 advances the combo counter, which cycles 0, 1, 2, 0.
      if(GameObject.targetB == 0) {
         ++GameObject.comboStep;
         GameObject.comboStep %= 3;
      }

      // A follow-up runs only when the attack was not cancelled and the player locked a next input
      // during it. Otherwise the phase goes to -1, which the attack-state handling in
      // `updatePlayer` turns into a return to state 0.
      if(!cancelled && GameObject.targetB == 0 && GameObject.locked) {
         GameObject.attackWithShake(unit, units, unitCount, false, false, -1);
      } else if(!cancelled && GameObject.targetB == 5 && GameObject.locked) {
         Battle.reapplyDirection();
         GameObject.attack(unit, units, unitCount);
      } else if(GameCanvas.stateTable[GameObject.selectedIndex][1][12] == 2 && !cancelled && GameObject.targetB == 1 && GameObject.locked) {
         cancelAndRetreat(unit, units, unitCount);
      } else if(!cancelled && GameObject.locked) {
         GameObject.attack(unit, units, unitCount);
      } else {
         setPhase(-1);
      }
   }

   /**
    * Clears the four timer slots and the route slot, and stores -1 in each so later checks of `>=
    * 0` read them as empty.
    */
   static void releaseTimers(GameObject unit) {
      GameFlow.clearTimer(unit.attributes[18]);
      unit.attributes[18] = -1;
      GameFlow.clearTimer(unit.attributes[19]);
      unit.attributes[19] = -1;
      GameFlow.clearTimer(unit.attributes[25]);
      unit.attributes[25] = -1;
      GameFlow.clearTimer(unit.attributes[33]);
      unit.attributes[33] = -1;
      GameFlow.releaseRoute(unit.attributes[34]);
      unit.attributes[34] = -1;
   }

   /**
    * Applies one hit to `unit`. It publishes the unit's kind and maximum health to the shared
    * fields first, and the current health at the end, so a display reads the last unit hit. Only
    * units in states 0, 1, 2 and 14 take damage.
    */
   static void applyHit(GameObject unit, int damage, GameObject attacker, int hitKind, int reaction, int direction) {
      GameObject.kindIndex = (GameObject.currentKind = unit.attributes[0]) - 1;
      // Maximum health is `attributes[2]` scaled by the kind's percentage in row 10; for example
      // 200 at 50 percent gives 100.
      GameCanvas.maxHealth = unit.attributes[2] * LevelLogic.getAnimFrame(GameObject.currentKind, 10) / 100;
      // A unit never hits itself. The shared kind and maximum health are already updated, but
      // `currentHealth` is left unchanged.
      if(unit == attacker) {
         return;
      }

      switch(unit.attributes[4]) {
      case 0:
      case 1:
      case 2:
      case 14:
         int hitFlag;
         // Hit kinds 0, 1 and 5 share flag 2 and all other kinds use flag 4, so a unit takes at
         // most one hit of each group until `clearHitFlags` or `resetMoveFlags` clears the bit.
         switch(hitKind) {
         case 0:
         case 1:
         case 5:
            hitFlag = 2;
            break;
         default:
            hitFlag = 4;
            break;
         }

         if((unit.attributes[21] & hitFlag) == 0) {
            unit.attributes[21] |= hitFlag;
            unit.attributes[21] &= ~1;
            unit.attributes[27] -= damage;
            if(attacker != null && attacker.type == 0) {
               // A player attacker (type 0) gains a tenth of the damage in stat 2, in fixed point;
               // damage 35 adds `3 << 14`.
               Battle.applyStatChange(GameCanvas.playerUnit, 2, damage / 10 << 14);
            }

            // A unit in state 14 has no health left after any hit that lands, so it always takes
            // the defeat branch below.
            if(unit.attributes[4] == 14 && unit.attributes[27] > 0) {
               unit.attributes[27] = 0;
            }

            GameObject.currentKind = unit.attributes[0];
            if(unit.attributes[27] > 0) {
               // Slot 24 adds up the damage taken inside the stagger window read from row 15 for
               // the kind. Once that total passes the threshold in slot 23, the unit staggers with
               // event 8 and the total and window restart. For example, with a threshold of 50,
               // hits of 30 and then 25 inside one window give 30 and then 55, and the second hit
               // staggers.
               unit.attributes[24] += damage;
               int staggerWindow = LevelLogic.getAnimFrame(unit.attributes[0], 15);
               boolean expired = LevelLogic.isTimerExpired(unit.attributes[25], staggerWindow);
               // The threshold test comes before the expiry reset, so an expired window never
               // staggers. That hit starts a new total equal to its own damage.
               if(unit.attributes[23] > 0 && !expired && unit.attributes[24] > unit.attributes[23]) {
                  transitionState(8, unit);
                  unit.attributes[24] = 0;
                  GameFlow.resetTimer(unit.attributes[25]);
                  // This `break` leaves the outer state switch, so the health publish at the end
                  // still runs.
                  break;
               }

               if(expired) {
                  unit.attributes[24] = damage;
               }

               // Reaction 2 staggers at once whenever the kind has a threshold, and it turns the
               // unit to the opposite of the hit direction.
               if(reaction == 2 && unit.attributes[23] > 0) {
                  unit.attributes[6] = LevelLogic.getOppositeFlag(direction);
                  transitionState(8, unit);
                  unit.attributes[24] = 0;
                  GameFlow.resetTimer(unit.attributes[25]);
                  break;
               }

               // An ordinary hit sends event 2, and only a unit without an active effect gets a
               // new effect slot; `allocateEffectSlot` may return -1 when the pool is full.
               transitionState(2, unit);
               if(unit.attributes[31] < 0) {
                  unit.attributes[31] = allocateEffectSlot(unit.attributes[6]);
               }
               break;
            }

            // Health reached zero. With flag 1024 set and a known attacker the unit enters state
            // 15, aimed from the attacker's position; otherwise event 4 starts the dying state.
            if((unit.attributes[21] & 1024) != 0) {
               if(attacker != null) {
                  transitionState(17, unit);
                  GameFlow.aimAt(unit, attacker.sprite.x, attacker.sprite.y, 1);
                  int distance = LevelLogic.distanceSquared(attacker.sprite.x >> 14, attacker.sprite.y >> 14, unit.sprite.x >> 14, unit.sprite.y >> 14);
                  GameFlow.setBlowOrigin(unit, attacker.sprite.x, attacker.sprite.y, distance);
                  int duration = unit.sprite.getTotalDuration() * 1000 / 10;
                  // 655360 is 40 pixels in fixed point. For example, a total duration of 20 gives
                  // `duration` 2000, then 655360 / 2000 = 327, times 1000 = 327000, shifted down
                  // 14 = 19.
                  unit.attributes[20] = 655360 / duration * 1000 >> 14;
               }
            } else {
               transitionState(4, unit);
            }

            if(unit.attributes[31] < 0) {
               unit.attributes[31] = allocateEffectSlot(unit.attributes[6]);
            }
         }
         break;
      default:
         break;
      }

      GameCanvas.currentHealth = unit.attributes[27];
   }

   /**
    * Source bits 3, 4 and 5 each set one of the selection bits 64, 128 or 256; for example bit 4
    * gives 16 and sets 128. Of the other bits, only 0, 2 and 6 reach the second branch, where they
    * set their own bit and pass it on to `applyFlagEffects`. Bit 1 and bits above 6 change
    * nothing.
    */
   static void updateFlagBits(int bit) {
      if((0x38 & 1 << bit) != 0) {
         if((1 << bit & 8) != 0) {
            GameObject.selectionMask |= 64;
         }

         if((1 << bit & 16) != 0) {
            GameObject.selectionMask |= 128;
         }

         if((1 << bit & 32) != 0) {
            GameObject.selectionMask |= 256;
         }
      } else if((0x7d & 1 << bit) != 0) {
         GameObject.selectionMask |= 1 << bit;
         applyFlagEffects(bit);
      }
   }

   /**
    * Event 0 becomes state event 7 and event 10 becomes state event 11; other events are ignored.
    */
   static void dispatchEvent(GameObject unit, int event) {
      switch(event) {
      case 0:
         transitionState(7, unit);
         return;
      case 10:
         transitionState(11, unit);
         return;
      default:
      }
   }

   /**
    * Tests line of sight from `from` to `to` in pixels by sampling blocked cells every 8 pixels
    * along the longer axis with mask 1170. It returns true when no sample is blocked.
    */
   static boolean hasClearLine(GameObject from, GameObject to) {
      int x1 = from.sprite.x >> 14;
      int y1 = from.sprite.y >> 14;
      int x2 = to.sprite.x >> 14;
      int y2 = to.sprite.y >> 14;
      int dx = x2 - x1;
      int dy = y2 - y1;
      int absDx = LevelLogic.abs(dx);
      int absDy = LevelLogic.abs(dy);
      int intercept = 0;
      boolean blocked;
      // Points less than 8 pixels apart on both axes count as visible without sampling.
      if(absDx < 8 && absDy < 8) {
         blocked = false;
      } else {
         boolean hit = false;
         // The y axis is walked when it is the longer one, or when `dx` is 0 so that x cannot be
         // used as the step variable. Both deltas cannot be 0 here because of the short-range test
         // above.
         if(absDx < absDy && absDy != 0 || absDx == 0) {
            // walk along the y axis
            if(dy < 0) {
               x1 = x2;
               dx = -dx;
               int swap = y1;
               y1 = y2;
               y2 = swap;
               dy = -dy;
            }

            // A zero `dx` means a vertical line, so `stepX` stays at the start column and no
            // division by `dx` happens.
            if(dx != 0) {
               intercept = y1 - dy * x1 / dx;
            }

            int stepX = x1;

            // The update clause first samples the current point and then advances, so the start
            // point is sampled first. The loop ends once it passes the far end or meets a blocked
            // sample.
            for(int stepY = y1; stepY <= y2 && !hit; hit = LevelLogic.isBlocked(stepX, stepY, 1170), stepY += 8) {
               if(dx != 0) {
                  stepX = (stepY - intercept) * dx / dy;
               }
            }
         } else {
            // walk along the x axis
            if(dx < 0) {
               int swap = x1;
               x1 = x2;
               x2 = swap;
               dx = -dx;
               y1 = y2;
               dy = -dy;
            }

            // `offset` is the integer y intercept of the line. For example, from (0, 0) to (40, 0)
            // the offset is 0 and the loop samples x = 0, 8, 16, 24, 32 and 40 at y = 0.
            int offset = y1 - dy * x1 / dx;

            for(int stepX = x1; stepX <= x2 && !hit; hit = LevelLogic.isBlocked(stepX, dy * stepX / dx + offset, 1170), stepX += 8) {
               ;
            }
         }

         blocked = hit;
      }

      return !blocked;
   }

   static boolean isDead(GameObject unit) {
      return unit.attributes[4] == 7 || unit.attributes[4] == 5 && unit.attributes[5] == 2;
   }

   /**
    * Returns true when the unit's current pixel is blocked for mask 8, and in that case sends
    * event 4 (which starts dying in most states). Otherwise, when `isBlockedAt` reports a hit, the
    * unit goes back to `(x, y)`, which `updatePlayer` passes as the position before the carry.
    */
   static boolean tryMoveTo(GameObject unit, int x, int y) {
      boolean blocked = LevelLogic.isBlocked(unit.sprite.x >> 14, unit.sprite.y >> 14, 8);
      if(blocked) {
         transitionState(4, unit);
      } else if(GameObject.isBlockedAt(unit, 0)) {
         unit.sprite.x = x;
         unit.sprite.y = y;
      }

      return blocked;
   }

   /**
    * Builds the hit box of attack slot `slot` for the selected table row, turned to the shared
    * `facingMask`, and asks `Tables.checkArea` whether any unit stands in it. Columns 0 to 3 of
    * the row are read as forward, side, depth and span. For example, a sprite at pixel (100, 100)
    * with offsets (0, -8), forward 4, depth 20 and span 16, facing 258, gives a box at left 92 and
    * top 68 that is 16 wide and 20 high. A facing other than the four single masks leaves a
    * zero-size box at 0, 0.
    */
   private static boolean checkAttackArea(GameObject unit, GameObject[] units, int unitCount, int slot) {
      int left = 0;
      int top = 0;
      short width = 0;
      short height = 0;
      short offsetX = GameCanvas.slotOffsets[GameObject.selectedIndex][0];
      int centerX = (unit.sprite.x >> 14) + offsetX;
      int centerY = (unit.sprite.y >> 14) + GameCanvas.slotOffsets[GameObject.selectedIndex][1];
      short depth = GameCanvas.stateTable[GameObject.selectedIndex][slot][2];
      short span = GameCanvas.stateTable[GameObject.selectedIndex][slot][3];
      short forward = GameCanvas.stateTable[GameObject.selectedIndex][slot][0];
      short side = GameCanvas.stateTable[GameObject.selectedIndex][slot][1];
      switch(GameObject.facingMask) {
      case 258:
         left = centerX - (span >> 1);
         top = centerY + offsetX - forward - depth;
         width = span;
         height = depth;
         break;
      case 1032:
         left = centerX + offsetX - forward - depth;
         top = (unit.sprite.y >> 14) + side;
         width = depth;
         height = span;
         break;
      case 4112:
         left = (unit.sprite.x >> 14) + forward;
         top = (unit.sprite.y >> 14) + side;
         width = depth;
         height = span;
         break;
      case 16388:
         left = centerX - (span >> 1);
         top = centerY - offsetX + forward;
         width = span;
         height = depth;
         break;
      default:
         break;
      }

      return Tables.checkArea(unit, units, unitCount, left, top, width, height, true);
   }

   /**
    * Runs one frame of the player in this order: projectiles, attack steps, movement with
    * collision, per-state speed decay, zone lookup, key handling per state, and carrying grouped
    * units. The return value is always false.
    */
   static boolean updatePlayer() {
      GameObject.updateProjectiles();
      GameObject player = GameCanvas.playerUnit;
      GameObject[] units = GameCanvas.objects;
      int unitCount = GameCanvas.objectCount;
      switch(GameObject.currentState) {
      // Only the attack state (7) advances attack steps. `Tables.updateAttack` runs every frame
      // before the step-end test.
      case 7:
         int phase = GameObject.targetB;
         short attackKind;
         if(phase == 0 && GameObject.currentState == 24) {
            attackKind = 2;
         } else {
            attackKind = GameCanvas.stateTable[GameObject.selectedIndex][phase][6];
         }

         Tables.updateAttack(player, units, phase, attackKind, unitCount);
         boolean stepDone = false;
         // A step whose column (11 + step) holds 2 is timed and ends after more than 400 on the
         // step timer; any other step ends when the sprite's animation finishes.
         if(GameCanvas.stateTable[GameObject.selectedIndex][GameObject.targetB][11 + GameObject.prevState] == 2) {
            if(LevelLogic.getTimerElapsed(GameObject.stepTimer) > 400) {
               Battle.setDirection(GameObject.facingMask);
               stepDone = true;
            }
         } else if(player.sprite.isFinished()) {
            stepDone = true;
         }

         if(stepDone) {
            // Moves to the next valid step. A timed step restarts the shared step timer, or takes
            // a new one when none is held.
            GameObject.prevState = findNearbySlot(GameObject.prevState);
            if(GameCanvas.stateTable[GameObject.selectedIndex][GameObject.targetB][11 + GameObject.prevState] == 2) {
               if(GameObject.stepTimer > -1) {
                  GameFlow.resetTimer(GameObject.stepTimer);
               } else {
                  GameObject.stepTimer = LevelLogic.allocTimer();
               }
            }

            // Another step plays unless there is none left, or the player has locked a follow-up
            // and the step is 2. In those cases `finishAttack` ends the attack and may chain the
            // next one.
            if(GameObject.prevState >= 0 && (!GameObject.locked || GameObject.prevState != 2)) {
               GameObject.updatePlayerAnim(player.sprite, -1);
               Battle.updateMoveSpeed(player);
               break;
            }

            finishAttack(player, units, unitCount, false);
         }
         break;
      default:
         break;
      }

      // While suspended the frame ends here, after attack steps but before any movement or key
      // handling.
      if(GameObject.suspended) {
         return false;
      }

      GameObject mover = GameCanvas.playerUnit;
      GameObject[] moverUnits = GameCanvas.objects;
      int moverCount = GameCanvas.objectCount;
      Position position = mover.sprite;
      int speed = GameObject.moveSpeed;
      int direction = GameObject.facingMask;
      // Walking and related states steer by `moveDirection`, state 13 by the saved facing, and
      // state 20 with a negative speed moves backward by turning the direction around.
      if(GameObject.currentState == 0 || GameObject.currentState == 1 || GameObject.currentState == 2 || GameObject.currentState == 19 || GameObject.currentState == 23 || GameObject.currentState == 3) {
         direction = GameObject.moveDirection;
      }

      if(GameObject.currentState == 13) {
         direction = GameObject.savedFacing;
      }

      if(GameObject.currentState == 20 && speed < 0) {
         speed = -speed;
         direction = LevelLogic.getOppositeFlag(direction);
      }

      int startX = position.x;
      int startY = position.y;
      int frameTime = (int)GameCanvas.frameDelta;
      // While the player already overlaps an area of type 256, that bit leaves the collision mask
      // so the player can move out of it; it comes back once the player is clear.
      if(GameObject.isAreaBlocked(GameCanvas.playerUnit, 256)) {
         GameObject.collisionMask &= ~256;
      } else if((GameObject.collisionMask & 256) == 0) {
         GameObject.collisionMask |= 256;
      }

      GameObject.collided = false;
      if(speed != 0) {
         int step;
         // move in chunks of at most eight pixels so collisions are not skipped
         for(int remaining = speed * frameTime / 1000; remaining > 0; remaining -= step) {
            step = remaining > 131072 ? 131072 : remaining;
            int movedDirection = 0;
            int delta = step;
            // The four diagonal masks (258 or 16388 combined with 1032 or 4112) scale each axis by
            // 724/1024, about 0.707, so moving diagonally covers about the same distance as moving
            // straight.
            if(direction == 1290 || direction == 4370 || direction == 17420 || direction == 20500) {
               delta = step * 724 >> 10;
            }

            if((direction & 258) != 0) {
               position.y -= delta;
               movedDirection = 258;
            } else if((direction & 16388) != 0) {
               position.y += delta;
               movedDirection = 16388;
            }

            if((direction & 1032) != 0) {
               int newX = position.x - delta;
               // During a zone or boss lock, a horizontal move is kept only while the new pixel x
               // stays more than 26 inside the locked camera span (`cameraLock[0]` to
               // `cameraLock[0] + cameraLock[2]`). The direction bit is still recorded for the
               // push-out.
               if(!GameObject.zoneLocked && !GameObject.bossLocked || (newX >> 14) - 26 > GameCanvas.cameraLock[0]) {
                  position.x = newX;
               }

               movedDirection |= 1032;
            } else if((direction & 4112) != 0) {
               int newX = position.x + delta;
               if(!GameObject.zoneLocked && !GameObject.bossLocked || (newX >> 14) + 26 < GameCanvas.cameraLock[0] + GameCanvas.cameraLock[2]) {
                  position.x = newX;
               }

               movedDirection |= 4112;
            }

            GameObject current = GameCanvas.playerUnit;
            // After each pass the hitbox is tested against the mask. State 14 ignores collisions,
            // and state 6 records a collision without being pushed out.
            if(LevelLogic.isAreaBlocked((current.sprite.x >> 14) - GameObject.offsetX, (current.sprite.y >> 14) - GameObject.offsetY, GameObject.hitWidth, GameObject.hitHeight, GameObject.collisionMask) && GameObject.currentState != 14) {
               GameObject.collided = true;
               if(GameObject.currentState != 6) {
                  LevelLogic.moveObject(GameCanvas.playerUnit, GameObject.offsetX, GameObject.offsetY, GameObject.hitWidth, GameObject.hitHeight, movedDirection, GameObject.collisionMask, false);
               }
            }
         }
      }

      int elapsed = (int)GameCanvas.frameDelta;
      switch(GameObject.currentState) {
      case 1:
      case 2:
         // Walking steps up one speed phase, up to 3, once the distance from the anchor on either
         // axis, divided by 16, reaches `speedTable[phase]` pixels. At phase 2 a state-1 walk
         // becomes state 2.
         if(GameObject.phase < 3 && (LevelLogic.abs(GameObject.anchorX - mover.sprite.x) / 16 >= GameObject.speedTable[GameObject.phase] << 14 || LevelLogic.abs(GameObject.anchorY - mover.sprite.y) / 16 >= GameObject.speedTable[GameObject.phase] << 14)) {
            ++GameObject.phase;
            Battle.applyPhaseSpeed();
            if(GameObject.currentState == 1 && GameObject.phase == 2) {
               GameObject.setPlayerState(2, mover);
            }
         }
         break;
      case 3:
         // State 3 slows by 320 pixels per 1000 time units, floored at 0, and drops one bar phase
         // when the speed falls below that phase's bar height.
         if((GameObject.moveSpeed -= 5242880 * elapsed / 1000) < 0) {
            GameObject.moveSpeed = 0;
         }

         if(GameObject.barHeights[GameObject.phase] << 14 > GameObject.moveSpeed && GameObject.phase > 0) {
            --GameObject.phase;
         }
         break;
      case 7:
         if((GameObject.moveSpeed -= GameObject.deceleration * elapsed / 1000) <= 0) {
            GameObject.moveSpeed = 0;
         }
         break;
      case 13:
         // State 13 slows down only when the previous step is 0, 1 or 3 (mask 0xb).
         if((0xb & 1 << GameObject.prevState) != 0 && (GameObject.moveSpeed -= 4194304 * elapsed / 1000) < 0) {
            GameObject.moveSpeed = 0;
         }
         break;
      default:
         break;
      }

      int inputDirection = Battle.toDirection(GameCanvas.keyHeldBits & 0xf79e);
      Battle.toDirection(GameCanvas.keyBits & 0xf79e);
      // The tile probe sits one pixel back when facing 4112 or 16388, and is used only to check
      // tile flag 0x200.
      int probeX = mover.sprite.x >> 14;
      int probeY = mover.sprite.y >> 14;
      switch(GameObject.facingMask) {
      case 4112:
         --probeX;
         break;
      case 16388:
         --probeY;
         break;
      default:
         break;
      }

      int column = LevelLogic.toTileX(probeX);
      int row = LevelLogic.toTileY(probeY);
      if(column >= 0 && column < GameCanvas.maskGrid.length && row >= 0 && row < GameCanvas.maskGrid[0].length && (GameCanvas.maskGrid[column][row] & 0x200) != 0) {
         // The zone is looked up only once while the player stays on flagged tiles. The first zone
         // rectangle that contains the player ends the search and counts only if its right edge is
         // beyond pixel 16; leaving flagged tiles clears the zone.
         if(GameObject.zoneIndex < 0) {
            Position zonePosition = mover.sprite;
            int found = -1;

            for(int zone = 0; zone < GameCanvas.zoneRects.length; ++zone) {
               short left = GameCanvas.zoneRects[zone][0];
               short top = GameCanvas.zoneRects[zone][1];
               if(LevelLogic.isPointInRect(left, top, left + GameCanvas.zoneRects[zone][2], top + GameCanvas.zoneRects[zone][3], zonePosition.x >> 14, zonePosition.y >> 14)) {
                  if(left + GameCanvas.zoneRects[zone][2] > 16) {
                     found = zone;
                  }
                  break;
               }
            }

            GameObject.zoneIndex = found;
         }
      } else {
         GameObject.zoneIndex = -1;
      }

      switch(GameObject.currentState) {
      case 0:
         Tables.handleInput(mover, moverUnits, moverCount, inputDirection);
         break;
      case 1:
         // Walking with no direction held returns to idle, and a new direction turns the player
         // and refreshes the animation.
         if(inputDirection == 0) {
            GameObject.setPlayerState(0, mover);
         } else if(GameObject.moveDirection != inputDirection) {
            Battle.setDirection(inputDirection);
            GameObject.updatePlayerAnim(mover.sprite, -1);
         }

         // A collision while walking moves the speed-phase anchor to the current spot, so phase
         // distance is measured again from there.
         if(GameObject.collided) {
            GameObject.anchorX = mover.sprite.x;
            GameObject.anchorY = mover.sprite.y;
            int left = (mover.sprite.x >> 14) - GameObject.offsetX;
            int top = (mover.sprite.y >> 14) - GameObject.offsetY;
            int right = left + GameObject.hitWidth;
            int bottom = top + GameObject.hitHeight;
            // slide around corners when only one side is blocked
            switch(GameObject.moveDirection) {
            // Moving toward negative y with only the left leading corner blocked adds 4112 and
            // slides right; with only the right corner blocked it adds 1032. When both or neither
            // are blocked the direction is left as it is.
            case 258: {
               boolean firstBlocked = LevelLogic.isBlocked(left, top - 1, GameObject.collisionMask);
               boolean secondBlocked = LevelLogic.isBlocked(right - 1, top - 1, GameObject.collisionMask);
               if(firstBlocked && !secondBlocked) {
                  GameObject.moveDirection |= 4112;
                  break;
               }

               if(secondBlocked && !firstBlocked) {
                  GameObject.moveDirection |= 1032;
               }
               break;
            }
            case 1032: {
               boolean firstBlocked = LevelLogic.isBlocked(left - 1, top, GameObject.collisionMask);
               boolean secondBlocked = LevelLogic.isBlocked(left - 1, bottom - 1, GameObject.collisionMask);
               if(firstBlocked && !secondBlocked) {
                  GameObject.moveDirection |= 16388;
                  break;
               }

               if(secondBlocked && !firstBlocked) {
                  GameObject.moveDirection |= 258;
               }
               break;
            }
            case 4112: {
               boolean firstBlocked = LevelLogic.isBlocked(right, top, GameObject.collisionMask);
               boolean secondBlocked = LevelLogic.isBlocked(right, bottom - 1, GameObject.collisionMask);
               if(firstBlocked && !secondBlocked) {
                  GameObject.moveDirection |= 16388;
                  break;
               }

               if(secondBlocked && !firstBlocked) {
                  GameObject.moveDirection |= 258;
               }
               break;
            }
            case 16388: {
               boolean firstBlocked = LevelLogic.isBlocked(left, bottom, GameObject.collisionMask);
               boolean secondBlocked = LevelLogic.isBlocked(right - 1, bottom, GameObject.collisionMask);
               if(firstBlocked && !secondBlocked) {
                  GameObject.moveDirection |= 4112;
                  break;
               }

               if(secondBlocked && !firstBlocked) {
                  GameObject.moveDirection |= 1032;
               }
               break;
            }
            default:
               break;
            }
         }
         break;
      case 2:
         if(inputDirection != 0) {
            Battle.moveUnit(mover, inputDirection);
            break;
         }

         GameObject.setPlayerState(0, mover);
         break;
      case 7:
         // Phase -1, set when `finishAttack` ends without a follow-up, returns the player to idle.
         if(GameObject.targetB == -1) {
            GameObject.setPlayerState(0, mover);
            break;
         }

         // Phase 1 steps 1 and 2 treat keys 0x820 as a charge. Releasing on a timed step attacks
         // with mode 3. Holding while locked for more than 300 on the hold timer retreats. The
         // first press locks and starts the hold timer or restarts the existing one.
         if(GameObject.targetB == 1 && (GameObject.locked || (GameCanvas.keysReleased & 0x820) != 0 || (GameCanvas.keyBits & 0x820) != 0) && (GameObject.prevState == 1 || GameObject.prevState == 2)) {
            if(GameCanvas.stateTable[GameObject.selectedIndex][GameObject.targetB][11 + GameObject.prevState] == 2 && (GameCanvas.keysReleased & 0x820) != 0) {
               GameFlow.clearTimer(GameObject.holdTimer);
               GameObject.holdTimer = -1;
               GameObject.attackWithShake(mover, moverUnits, moverCount, false, true, 3);
               break;
            }

            if(GameCanvas.stateTable[GameObject.selectedIndex][GameObject.targetB][11 + GameObject.prevState] == 2 && GameObject.locked && LevelLogic.getTimerElapsed(GameObject.holdTimer) > 300) {
               cancelAndRetreat(mover, moverUnits, moverCount);
               break;
            }

            if(!GameObject.locked && (GameCanvas.keyBits & 0x820) != 0) {
               GameObject.locked = true;
               if(GameObject.holdTimer < 0) {
                  GameObject.holdTimer = LevelLogic.allocTimer();
                  break;
               }

               GameFlow.resetTimer(GameObject.holdTimer);
            }
            break;
         }

         // During the first two combo steps of phase 0, a press locks the next blow for
         // `finishAttack` to chain.
         if(GameObject.targetB == 0 && !GameObject.locked && GameObject.comboStep < 2) {
            if((GameCanvas.keyBits & 0x820) != 0) {
               GameObject.locked = true;
            }
            break;
         }

         // On the last step, or in phase 5, a press locks a follow-up; without one, a held
         // direction in mask 0x1418 cancels into walking in that direction.
         if(!GameObject.locked && (GameObject.prevState == 2 || GameObject.targetB == 5)) {
            if((GameCanvas.keyBits & 0x820) != 0) {
               GameObject.locked = true;
               break;
            }

            if((GameCanvas.keyHeldBits & 0x1418) != 0) {
               Battle.setDirection(Battle.toDirection(GameCanvas.keyHeldBits & 0x1418));
               GameObject.updatePlayerAnim(mover.sprite, -1);
               GameObject.setPlayerState(1, mover);
            }
         }
         break;
      case 13:
         if(mover.sprite.isFinished()) {
            // State 13 returns to idle when its animation ends only for previous steps 0 to 3.
            if(GameObject.prevState == 0 || GameObject.prevState == 1 || GameObject.prevState == 2 || GameObject.prevState == 3) {
               GameObject.setPlayerState(0, mover);
            }
         }
         break;
      case 14:
         // State 14 moves toward the anchor; once the player passes it along the facing, the
         // position snaps to the anchor and the player goes idle. For example, facing 258 with the
         // anchor at pixel y 50 and the player at 49 gives 1, so it snaps.
         switch(GameObject.facingMask) {
         case 258:
            if((GameObject.anchorY >> 14) - (mover.sprite.y >> 14) > 0) {
               mover.sprite.y = GameObject.anchorY;
               GameObject.setPlayerState(0, mover);
            }
            break;
         case 1032:
            if((GameObject.anchorX >> 14) - (mover.sprite.x >> 14) > 0) {
               mover.sprite.x = GameObject.anchorX;
               GameObject.setPlayerState(0, mover);
            }
            break;
         case 4112:
            if((mover.sprite.x >> 14) - (GameObject.anchorX >> 14) > 0) {
               mover.sprite.x = GameObject.anchorX;
               GameObject.setPlayerState(0, mover);
            }
            break;
         case 16388:
            if((mover.sprite.y >> 14) - (GameObject.anchorY >> 14) > 0) {
               mover.sprite.y = GameObject.anchorY;
               GameObject.setPlayerState(0, mover);
            }
            break;
         default:
            break;
         }
         break;
      case 19:
         Tables.handleInput(mover, moverUnits, moverCount, inputDirection);
         // `handleInput` may already have changed state, so the state is checked again before
         // ending it on a finished animation.
         if(GameObject.currentState == 19 && mover.sprite.isFinished()) {
            GameObject.setPlayerState(0, mover);
         }
         break;
      case 23:
         Tables.handleInput(mover, moverUnits, moverCount, inputDirection);
         if(GameObject.currentState == 23 && mover.sprite.isFinished()) {
            GameObject.setPlayerState(0, mover);
         }
         break;
      default:
         int heldDirection = Battle.toDirection(GameCanvas.keyHeldBits & 0xf79e);
         switch(GameObject.currentState) {
         case 3:
            // State 3 goes idle on a collision, steers while a direction is held, attacks on 0x820
            // held, and goes idle once its speed reaches 0.
            if(GameObject.collided) {
               GameObject.setPlayerState(0, mover);
               break;
            }

            if(heldDirection != 0) {
               Battle.moveUnit(mover, heldDirection);
               break;
            }

            if((GameCanvas.keyHeldBits & 0x820) != 0) {
               GameObject.attackWithShake(mover, moverUnits, moverCount, true, false, -1);
               break;
            }

            if(GameObject.moveSpeed == 0) {
               GameObject.setPlayerState(0, mover);
            }
            break;
         case 6:
            // When the state-6 animation ends, the stage finishes and menu 8 opens.
            if(mover.sprite.isFinished()) {
               GameFlow.finishStage();
               GameCanvas.openMenu(8, true);
            }
            break;
         default:
            break;
         }
         break;
      }

      if(GameObject.currentState == 7) {
         // carry the units standing on the mover along with it
         int movedX = position.x - startX;
         int movedY = position.y - startY;
         int group = mover.attributes[12];

         for(int index = GameObject.reserveGrid[group].length - 1; index >= 0; --index) {
            GameObject carried;
            // Units in states 5 and 6 are not carried. Each carried unit leaves its tile record
            // before moving and is written back after, and `tryMoveTo` puts it back at its old
            // spot when the new one is blocked.
            if(GameObject.reserveGrid[group][index] != null && (carried = GameObject.reserveGrid[group][index]).attributes[4] != 5 && carried.attributes[4] != 6) {
               int oldX = carried.sprite.x;
               int oldY = carried.sprite.y;
               GameCanvas.updateTile(carried, 1);
               carried.sprite.x += movedX;
               carried.sprite.y += movedY;
               tryMoveTo(carried, oldX, oldY);
               GameCanvas.updateTile(carried, 0);
            }
         }
      }

      return false;
   }

   /**
    * Sets up a unit's runtime slots from its kind tables. With `copy` it works on a new array 32
    * slots longer than `source`; without it, `source` is reset in place, which is how
    * `transitionState` revives a unit. Slot 0 must already hold the kind.
    */
   static int[] createUnitStats(int[] source, boolean copy) {
      GameObject.currentKind = source[0];
      int[] stats = source;
      if(copy) {
         stats = new int[source.length + 32];
         System.arraycopy(source, 0, stats, 0, source.length);
      }

      // Health is `attributes[2]` times the row-10 percentage / 100, so 200 at 50 gives 100. Slots
      // 22 and 23 take their percentages (rows 11 and 14) of that health; 30 percent of 100 gives
      // a stagger threshold of 30.
      stats[27] = stats[2] * LevelLogic.getAnimFrame(GameObject.currentKind, 10) / 100;
      stats[11] = -1;
      stats[8] = 0;
      stats[12] = -1;
      stats[13] = -1;
      stats[15] = 0;
      stats[3] = LevelLogic.getAnimFrame(GameObject.currentKind, 25);
      // Row 25 is floored at 1, so slot 3 is never below 1.
      if(stats[3] < 1) {
         stats[3] = 1;
      }

      // Slots 18 and 25 each get a new timer, and slot 19 starts empty, so the alternating timers
      // of `tryRetargetUnit` start on slot 18.
      stats[18] = LevelLogic.allocTimer();
      stats[19] = -1;
      stats[25] = LevelLogic.allocTimer();
      stats[20] = LevelLogic.getAnimFrame(GameObject.currentKind, 20);
      stats[21] = 0;
      stats[21] |= 1;
      stats[22] = stats[27] * LevelLogic.getAnimFrame(GameObject.currentKind, 11) / 100;
      stats[23] = stats[27] * LevelLogic.getAnimFrame(GameObject.currentKind, 14) / 100;
      stats[24] = 0;
      stats[6] = 1032;
      // Slot 28 is 2 when the kind has a non-negative row 13 entry, else 1.
      stats[28] = 1;
      if(LevelLogic.getAnimFrame(GameObject.currentKind, 13) >= 0) {
         ++stats[28];
      }

      stats[29] = 0;
      stats[30] = 0;
      stats[31] = -1;
      stats[33] = -1;
      stats[34] = -1;
      // Slot 26 is set to -1 only for a new copy; a unit revived in place keeps its slot 26.
      if(copy) {
         stats[26] = -1;
      }

      return stats;
   }

   /**
    * Sets state 5 substate 0. A unit facing 16388 turns to 1032 or 4112 at random, so a dying unit
    * never keeps that facing; a unit facing 258 keeps it.
    */
   private static void enterDyingState(GameObject unit) {
      unit.attributes[4] = 5;
      unit.attributes[5] = 0;
      if(unit.attributes[6] == 16388) {
         if(LevelLogic.nextRandom() % 2 == 0) {
            unit.attributes[6] = 1032;
         } else {
            unit.attributes[6] = 4112;
         }
      }

   }

   /**
    * Moves a unit between states (slot 4, with substate in slot 5) according to `event`. Each
    * state case that ends in `break handled` skips the shared event switch below. States 3 and 4
    * use a plain `break`, so they also run the shared switch. Returns true only when event 9
    * revives a unit, and every path refreshes the unit's animation at the end.
    */
   static boolean transitionState(int event, GameObject unit) {
      boolean restored = false;
      handled: {
         switch(unit.attributes[4]) {
         case 0:
            switch(event) {
            case 0:
               unit.attributes[4] = 2;
               unit.attributes[5] = 0;
               break;
            case 2:
               unit.attributes[4] = 4;
               break;
            case 3:
               unit.attributes[4] = 3;
               break;
            case 4:
               enterDyingState(unit);
               break;
            case 5:
               enterWaitState(unit);
               break;
            case 8:
               unit.attributes[4] = 6;
               unit.attributes[5] = 0;
               break;
            case 10:
               unit.attributes[4] = 9;
               break;
            case 11:
               unit.attributes[4] = 10;
               break;
            case 12:
            case 13:
               unit.attributes[4] = 11;
               if(event == 12) {
                  unit.attributes[5] = 0;
               } else {
                  unit.attributes[5] = 1;
               }

               unit.attributes[20] = LevelLogic.getAnimFrame(unit.attributes[0], 20);
               break;
            case 14: {
               GameObject.currentKind = unit.attributes[0];
               // Event 14 takes the substate from column 4 of the hit option chosen in slot 30 by
               // `pickWeightedAttack`, and saves the facing in slot 29 for `resetUnitFlags`.
               short hitState = GameCanvas.hitTable[GameObject.currentKind][unit.attributes[30]][4];
               unit.attributes[5] = hitState;
               unit.attributes[4] = 12;
               unit.attributes[20] = LevelLogic.getAnimFrame(GameObject.currentKind, 20);
               unit.attributes[29] = unit.attributes[6];
               break;
            }
            case 17:
               unit.attributes[4] = 15;
               break;
            default:
               break;
            }
            break handled;
         case 1: {
            boolean changed = false;
            switch(event) {
            case 0:
               unit.attributes[4] = 2;
               unit.attributes[5] = 0;
               changed = true;
               break;
            case 2:
               // A waiting unit (state 1) enters states 4 or 3 on events 2 and 3 only if row 35 of
               // its kind is 1; otherwise only its movement flags are reset.
               GameObject.currentKind = unit.attributes[0];
               if(LevelLogic.getAnimFrame(GameObject.currentKind, 35) == 1) {
                  unit.attributes[4] = 4;
               } else {
                  resetMoveFlags(unit);
               }

               changed = true;
               break;
            case 3:
               GameObject.currentKind = unit.attributes[0];
               if(LevelLogic.getAnimFrame(GameObject.currentKind, 35) == 1) {
                  unit.attributes[4] = 3;
               } else {
                  resetMoveFlags(unit);
               }

               changed = true;
               break;
            case 4:
               enterDyingState(unit);
               changed = true;
               break;
            case 6:
               unit.attributes[4] = 0;
               unit.attributes[5] = 0;
               changed = true;
               break;
            case 8:
               unit.attributes[4] = 6;
               unit.attributes[5] = 0;
               changed = true;
               break;
            case 10:
               unit.attributes[4] = 9;
               changed = true;
               break;
            case 11:
               unit.attributes[4] = 10;
               changed = true;
               break;
            case 12:
            case 13:
               unit.attributes[4] = 11;
               if(event == 12) {
                  unit.attributes[5] = 0;
               } else {
                  unit.attributes[5] = 1;
               }

               unit.attributes[20] = LevelLogic.getAnimFrame(unit.attributes[0], 20);
               changed = true;
               break;
            case 17:
               unit.attributes[4] = 15;
               changed = true;
               break;
            default:
               break;
            }

            if(changed) {
               GameObject.currentKind = unit.attributes[0];
            }
            break handled;
         }
         case 2:
            switch(event) {
            case 1:
               unit.attributes[4] = 0;
               unit.attributes[5] = 0;
               break;
            case 2:
               unit.attributes[4] = 4;
               break;
            case 3:
               unit.attributes[4] = 3;
               break;
            case 4:
               enterDyingState(unit);
               break;
            case 8:
               unit.attributes[4] = 6;
               unit.attributes[5] = 0;
               break;
            case 10:
               unit.attributes[4] = 9;
               break;
            case 11:
               unit.attributes[4] = 10;
               break;
            case 12:
            case 13:
               unit.attributes[4] = 11;
               if(event == 12) {
                  unit.attributes[5] = 0;
               } else {
                  unit.attributes[5] = 1;
               }

               unit.attributes[20] = LevelLogic.getAnimFrame(unit.attributes[0], 20);
               break;
            case 15:
               // The unit leaves its tile record before entering state 13.
               GameCanvas.updateTile(unit, 1);
               unit.attributes[4] = 13;
               break;
            case 17:
               unit.attributes[4] = 15;
               break;
            default:
               break;
            }
            break handled;
         case 3:
            GameObject.currentKind = unit.attributes[0];
            switch(event) {
            case 0:
               unit.attributes[4] = 2;
               unit.attributes[5] = 0;
               resetMoveFlags(unit);
               unit.attributes[20] = LevelLogic.getAnimFrame(GameObject.currentKind, 20);
               break;
            case 4:
               enterDyingState(unit);
               resetMoveFlags(unit);
               unit.attributes[20] = LevelLogic.getAnimFrame(GameObject.currentKind, 20);
               break;
            case 12:
            case 13:
               unit.attributes[4] = 11;
               if(event == 12) {
                  unit.attributes[5] = 0;
               } else {
                  unit.attributes[5] = 1;
               }

               unit.attributes[20] = LevelLogic.getAnimFrame(unit.attributes[0], 20);
               resetMoveFlags(unit);
               break;
            default:
               break;
            }
            break;
         case 4:
            break;
         case 5:
            switch(event) {
            case 9:
               // Revival from state 5 needs substate 2. It reinitialises the slots in place and
               // enters state 8.
               if(unit.attributes[5] == 2) {
                  unit.attributes = createUnitStats(unit.attributes, false);
                  unit.attributes[4] = 8;
                  restored = true;
               }
               break;
            default:
               break;
            }
            break handled;
         case 6:
            switch(event) {
            case 7:
               // Slot 7, set by `activateUnit`, decides between idle (0) and state 2.
               if(unit.attributes[7] == 0) {
                  unit.attributes[4] = 0;
                  unit.attributes[5] = 0;
               } else {
                  unit.attributes[4] = 2;
               }

               resetMoveFlags(unit);
               break;
            default:
               break;
            }
            break handled;
         case 7:
            switch(event) {
            case 9:
               // A unit in state 7 is revived whatever its substate.
               unit.attributes = createUnitStats(unit.attributes, false);
               unit.attributes[4] = 8;
               restored = true;
               break;
            default:
               break;
            }
            break handled;
         case 8:
         case 9:
         case 10:
            switch(event) {
            case 7:
               unit.attributes[4] = 0;
               unit.attributes[5] = 0;
               break;
            default:
               break;
            }
            break handled;
         case 11:
            switch(event) {
            case 4:
               enterDyingState(unit);
               break;
            case 7:
               unit.attributes[4] = 0;
               unit.attributes[5] = 0;
               break;
            case 12:
               unit.attributes[5] = 0;
               break;
            default:
               break;
            }
            break handled;
         case 12:
            switch(event) {
            case 5:
               enterWaitState(unit);
               break;
            case 7:
               unit.attributes[4] = 0;
               unit.attributes[5] = 0;
               break;
            default:
               break;
            }
            break handled;
         case 13:
            switch(event) {
            case 4:
               enterDyingState(unit);
               break;
            default:
               break;
            }
            break handled;
         case 15:
            switch(event) {
            case 4:
               enterDyingState(unit);
               resetMoveFlags(unit);
               unit.attributes[20] = LevelLogic.getAnimFrame(unit.attributes[0], 20);
               break;
            default:
               break;
            }
            break handled;
         default:
            break handled;
         }

         // states 3 and 4 also go through the shared transitions
         switch(event) {
         case 0:
            unit.attributes[4] = 2;
            unit.attributes[5] = 0;
            resetMoveFlags(unit);
            break;
         case 7:
            // Shared with state 6: returns to idle when slot 7 is 0, otherwise to state 2.
            if(unit.attributes[7] == 0) {
               unit.attributes[4] = 0;
               unit.attributes[5] = 0;
            } else {
               unit.attributes[4] = 2;
            }

            resetMoveFlags(unit);
            break;
         case 8:
            unit.attributes[4] = 6;
            unit.attributes[5] = 0;
            resetMoveFlags(unit);
            break;
         case 12:
         case 13:
            unit.attributes[4] = 11;
            if(event == 12) {
               unit.attributes[5] = 0;
            } else {
               unit.attributes[5] = 1;
            }

            unit.attributes[20] = LevelLogic.getAnimFrame(unit.attributes[0], 20);
            resetMoveFlags(unit);
            break;
         default:
            break;
         }
      }

      GameObject.updateEnemyAnim(unit, -1);
      return restored;
   }

   /**
    * Finds an attack for the player, first in the current facing, then through `reapplyDirection`
    * with special slot 5, then in the two facings across the current one. A perpendicular facing
    * is kept only when it resolves an attack; otherwise the saved facing is put back.
    */
   static boolean tryActionWithFallback(GameObject unit, GameObject[] units, int unitCount, boolean skipPrimary) {
      int savedFacing = GameObject.facingMask;
      int newFacing = 0;
      boolean targetAhead = tryAnyTarget(unit, GameObject.facingMask, units, unitCount);
      boolean resolved = resolveTarget(unit, units, unitCount, skipPrimary);
      // Returns at once only when a target lies in the facing and `resolveTarget` found an area.
      if(targetAhead && resolved) {
         return resolved;
      }

      Battle.reapplyDirection();
      boolean targetAheadAgain = tryAnyTarget(unit, GameObject.facingMask, units, unitCount);
      Battle.reapplyDirection();
      boolean special = false;
      // A special attack in slot 5 starts right away but returns the earlier `resolveTarget`
      // result.
      if(targetAheadAgain && (special = checkAttackArea(unit, units, unitCount, 5))) {
         setPhase(5);
         Battle.startAttack(unit);
      }

      if(targetAheadAgain && special) {
         return resolved;
      }

      // Facings along x (1032 or 4112) probe 258 and then 16388; facings along y probe 4112 and
      // then 1032.
      if((GameObject.facingMask & 5144) != 0) {
         if(tryAnyTarget(unit, 258, units, unitCount)) {
            newFacing = 258;
         } else if(tryAnyTarget(unit, 16388, units, unitCount)) {
            newFacing = 16388;
         }
      } else if((GameObject.facingMask & 16646) != 0) {
         if(tryAnyTarget(unit, 4112, units, unitCount)) {
            newFacing = 4112;
         } else if(tryAnyTarget(unit, 1032, units, unitCount)) {
            newFacing = 1032;
         }
      }

      if(newFacing != 0) {
         GameObject.facingMask = newFacing;
         if(resolved = resolveTarget(unit, units, unitCount, skipPrimary)) {
            Battle.setDirection(newFacing);
            GameObject.updatePlayerAnim(unit.sprite, -1);
         } else {
            GameObject.facingMask = savedFacing;
         }
      }

      return resolved;
   }

   /**
    * Builds the unit's area from rows 31 and 32 (width and height) and row 30 (a signed y offset),
    * snapped to tile origins with 16 added on the right and bottom, and tests it against a box at
    * the target's position. That box uses the shared `GameObject` offset and hitbox size, not
    * values read from `target`.
    */
   static boolean checkRectOverlap(GameObject unit, GameObject target) {
      GameObject.currentKind = unit.attributes[0];
      int centerY = unit.sprite.y >> 14;
      int width = LevelLogic.getAnimFrame(GameObject.currentKind, 31);
      int height = LevelLogic.getAnimFrame(GameObject.currentKind, 32);
      int top = centerY - (height >> 1);
      int rowY = top + LevelLogic.getAnimFrameSigned(GameObject.currentKind, 30);
      int left = (unit.sprite.x >> 14) - (width >> 1);
      int areaLeft = LevelLogic.tileOriginX(left, rowY);
      int areaTop = LevelLogic.tileOriginY(left, rowY);
      int areaRight = LevelLogic.tileOriginX(left + width - 1, rowY) + 16;
      int areaBottom = LevelLogic.tileOriginY(left, rowY + height - 1) + 16;
      int targetLeft = (target.sprite.x >> 14) - GameObject.offsetX;
      int targetTop = (target.sprite.y >> 14) - GameObject.offsetY;
      return LevelLogic.boxesOverlap(areaLeft, areaTop, areaRight, areaBottom, targetLeft, targetTop, targetLeft + GameObject.hitWidth, targetTop + GameObject.hitHeight);
   }

   /**
    * Draws the sprite at its own x and then repeatedly further right until x passes 240, then puts
    * the original x back. For example, x 10 with a spacing of 33 draws at 10, 42, 74 and so on.
    * Slot 11 must be more than one pixel for the loop to advance.
    */
   static void drawPath(Graphics graphics, Position position, int[] stats) {
      position.draw(graphics);
      int startX = position.x >> 14;
      int spacing = stats[11] >> 14;
      int savedX = position.x;

      for(int drawX = startX + spacing - 1; drawX <= 240; drawX = (position.x >> 14) + spacing - 1) {
         position.setX(drawX);
         position.draw(graphics);
      }

      position.x = savedX;
   }

   /**
    * Tests each hit option of the unit's kind against its own facing (slot 6), then picks one
    * reachable option at random, weighted by column 8, and stores its index in slot 30. Returns
    * false when no option with weight is reachable.
    */
   static boolean pickWeightedAttack(GameObject unit, GameObject[] units, int unitCount) {
      byte reachable = 0;
      int totalWeight = 0;
      int kind = unit.attributes[0];

      for(int option = 0; option < GameCanvas.hitTable[kind].length; ++option) {
         int left = 0;
         int top = 0;
         short width = 0;
         short height = 0;
         int unitKind = unit.attributes[0];
         short offsetX = GameCanvas.baseOffset[unitKind][0];
         int centerX = (unit.sprite.x >> 14) + offsetX;
         int centerY = (unit.sprite.y >> 14) + GameCanvas.baseOffset[unitKind][1];
         short depth = GameCanvas.hitTable[unitKind][option][2];
         short span = GameCanvas.hitTable[unitKind][option][3];
         short forward = GameCanvas.hitTable[unitKind][option][0];
         short side = GameCanvas.hitTable[unitKind][option][1];
         switch(unit.attributes[6]) {
         case 258:
            left = centerX - (span >> 1);
            top = centerY + offsetX - forward - depth;
            width = span;
            height = depth;
            break;
         case 1032:
            left = centerX + offsetX - forward - depth;
            top = (unit.sprite.y >> 14) + side;
            width = depth;
            height = span;
            break;
         case 4112:
            left = (unit.sprite.x >> 14) + forward;
            top = (unit.sprite.y >> 14) + side;
            width = depth;
            height = span;
            break;
         case 16388:
            left = centerX - (span >> 1);
            top = centerY - offsetX + forward;
            width = span;
            height = depth;
            break;
         default:
            break;
         }

         if(Tables.checkArea(unit, units, unitCount, left, top, width, height, false)) {
            // The reachable set is a byte mask, so only options 0 to 7 can be recorded, which
            // matches the eight options the pick loop scans.
            reachable |= 1 << option;
            totalWeight += GameCanvas.hitTable[kind][option][8];
         }
      }

      if(totalWeight != 0) {
         // The roll runs from 0 to the total inclusive, and the first reachable option whose
         // running weight reaches it wins. For example, options 0 (weight 3) and 2 (weight 5) give
         // rolls 0 to 3 for option 0 and 4 to 8 for option 2.
         int roll = LevelLogic.nextRandom() % (totalWeight + 1);
         int accumulated = 0;

         for(int option = 0; option < 8; ++option) {
            if((reachable & 1 << option) != 0) {
               if(GameCanvas.hitTable[kind][option][8] + accumulated >= roll) {
                  unit.attributes[30] = option;
                  return true;
               }

               accumulated += GameCanvas.hitTable[kind][option][8];
            }
         }
      }

      return false;
   }

   static void cancelPendingTimer() {
      if(GameObject.pendingTimer >= 0) {
         GameFlow.clearTimer(GameObject.pendingTimer);
         GameObject.pendingTimer = -1;
      }

   }

   static boolean matchesDirection(GameObject unit, GameObject target) {
      // True only for a target that can act, is not in state 5, and lies in the shared facing as
      // divided by `computeFacing`.
      return isAvailable(target)?(GameObject.facingMask == computeFacing(unit, target)):false;
   }

   /**
    * Ends a charge hold and attacks with mode 2, while a release attacks with mode 3.
    */
   static void cancelAndRetreat(GameObject unit, GameObject[] units, int unitCount) {
      GameFlow.clearTimer(GameObject.holdTimer);
      GameObject.holdTimer = -1;
      GameObject.attackWithShake(unit, units, unitCount, false, true, 2);
   }

   /**
    * Sets slot 7 to 1, so a later event 7 returns to state 2 rather than idle, and sends event 0.
    * With `conditional`, this happens only for kinds whose row 35 is 1.
    */
   static void activateUnit(GameObject unit, boolean conditional) {
      if(LevelLogic.getAnimFrame(GameObject.currentKind = unit.attributes[0], 35) == 1 || !conditional) {
         unit.attributes[7] = 1;
         transitionState(0, unit);
      }

   }

   /**
    * Gives the facing mask of the quarter, between the two diagonals through the unit's offset
    * origin, that holds the target. A type-5 target is measured from the centre of its first
    * shape. For example, from origin (0, 0) a target at (10, 2) gives 4112 and one at (2, 10)
    * gives 16388. Points on a diagonal go to the side with the greater or equal y.
    */
   static int computeFacing(GameObject unit, GameObject target) {
      int offsetX = GameCanvas.slotOffsets[GameObject.selectedIndex][0] << 14;
      int offsetY = GameCanvas.slotOffsets[GameObject.selectedIndex][1] << 14;
      int originX = unit.sprite.x + offsetX;
      int originY = unit.sprite.y + offsetY;
      int targetX = target.sprite.x;
      int targetY = target.sprite.y;
      if(target.type == 5) {
         int centerX = GameCanvas.spriteShapes[target.attributes[0]][0][0] + (GameCanvas.spriteShapes[target.attributes[0]][0][2] >> 1) << 14;
         int centerY = GameCanvas.spriteShapes[target.attributes[0]][0][1] + (GameCanvas.spriteShapes[target.attributes[0]][0][3] >> 1) << 14;
         targetX += centerX;
         targetY += centerY;
      }

      // split the plane along both diagonals through the origin
      int difference = originY - originX;
      int sum = originY + originX;
      if(targetY >= targetX + difference) {
         return targetY >= -targetX + sum?16388:1032;
      } else {
         return targetY >= -targetX + sum?4112:258;
      }
   }

   /**
    * Writes the unit back to its tile record unless it is dead, then clears its route slot and the
    * shared alarm state.
    */
   static void resetPendingAction(GameObject unit) {
      if(!isDead(unit)) {
         GameCanvas.updateTile(unit, 0);
      }

      unit.attributes[34] = -1;
      GameObject.alarmState = 0;
   }

   /**
    * Takes the first pooled effect sprite with a negative counter and starts it on a frame picked
    * from `direction`, or returns -1 when all are busy. The base frame is 0 or 4 at random, plus 1
    * for 258, 0 for 16388, 3 for 1032 and 2 for 4112. Bit 258 is checked first, so the diagonal
    * 1290 also gets +1.
    */
   static int allocateEffectSlot(int direction) {
      int slot = -1;

      for(int index = 0; index < GameObject.sprites.length; ++index) {
         if(GameObject.sprites[index].counter < 0) {
            slot = index;
            break;
         }
      }

      if(slot > -1) {
         int frame = LevelLogic.nextRandom() % 2 << 2;
         if((direction & 258) != 0) {
            ++frame;
         } else if((direction & 16388) == 0) {
            if((direction & 1032) != 0) {
               frame += 3;
            } else if((direction & 4112) != 0) {
               frame += 2;
            }
         }

         GameObject.sprites[slot].setFrameAndRepeat(frame, 0);
      }

      return slot;
   }

   /**
    * Switching into phase 1 from another phase clears keys. Every call unlocks the follow-up, and
    * any phase other than -1 plays sound 1 when the player is occupied.
    */
   static void setPhase(int phase) {
      if(phase != 0 && phase == 1 && GameObject.targetB != 1) {
         GameFlow.clearKeys(0);
      }

      GameObject.locked = false;
      GameObject.targetB = phase;
      if(phase != -1 && GameObject.isOccupied(GameCanvas.playerUnit)) {
         GameFlow.playSound(1);
      }

   }

   /**
    * Builds the same rotated slot box as `checkAttackArea`, but for an explicit `facing`, and
    * tests it against the target's bounds from `Tables.getBounds`. A target that cannot act, or is
    * in state 5, never overlaps.
    */
   static boolean canFace(GameObject unit, GameObject target, int slot, int facing) {
      if(isAvailable(target)) {
         int left = 0;
         int top = 0;
         short width = 0;
         short height = 0;
         short offsetX = GameCanvas.slotOffsets[GameObject.selectedIndex][0];
         int centerX = (unit.sprite.x >> 14) + offsetX;
         int centerY = (unit.sprite.y >> 14) + GameCanvas.slotOffsets[GameObject.selectedIndex][1];
         short depth = GameCanvas.stateTable[GameObject.selectedIndex][slot][2];
         short span = GameCanvas.stateTable[GameObject.selectedIndex][slot][3];
         short forward = GameCanvas.stateTable[GameObject.selectedIndex][slot][0];
         short side = GameCanvas.stateTable[GameObject.selectedIndex][slot][1];
         switch(facing) {
         case 258:
            left = centerX - (span >> 1);
            top = centerY + offsetX - forward - depth;
            width = span;
            height = depth;
            break;
         case 1032:
            left = centerX + offsetX - forward - depth;
            top = (unit.sprite.y >> 14) + side;
            width = depth;
            height = span;
            break;
         case 4112:
            left = (unit.sprite.x >> 14) + forward;
            top = (unit.sprite.y >> 14) + side;
            width = depth;
            height = span;
            break;
         case 16388:
            left = centerX - (span >> 1);
            top = centerY - offsetX + forward;
            width = span;
            height = depth;
            break;
         default:
            break;
         }

         int[] bounds = Tables.getBounds(target);
         if(LevelLogic.rectsOverlap(left, top, width, height, bounds[0], bounds[1], bounds[2], bounds[3])) {
            return true;
         }
      }

      return false;
   }

   /**
    * Clears a selection bit. Unless it is bit 3, a selection using that bit moves on: a cleared
    * primary is replaced by `targetA`, or by -1 in both places when there is none, and a cleared
    * `targetA` leaves the primary alone. When bits 0 to 6 are all clear, bit 2 is set again and
    * selected, and the player goes idle.
    */
   static void onFlagCleared(int bit) {
      GameObject.selectionMask &= ~(1 << bit);
      if(bit != 3) {
         int selected = GameObject.selectedIndex;
         int other = GameObject.targetA;
         if(GameObject.selectedIndex == bit) {
            if(GameObject.targetA != -1) {
               GameObject.selectTarget(GameCanvas.playerUnit, GameObject.targetA, -1);
            } else {
               GameObject.selectTarget(GameCanvas.playerUnit, -1, other);
            }
         } else if(GameObject.targetA == bit) {
            GameObject.selectTarget(GameCanvas.playerUnit, selected, -1);
         }
      }

      if((GameObject.selectionMask & 127) == 0) {
         updateFlagBits(2);
         GameObject.selectTarget(GameCanvas.playerUnit, 2, GameObject.selectedIndex);
         GameObject.setPlayerState(0, GameCanvas.playerUnit);
      }
   }

   private static void enterWaitState(GameObject unit) {
      unit.attributes[4] = 1;
      unit.attributes[5] = 1;
      GameObject.currentKind = unit.attributes[0];
   }

   static void applyFlagEffects(int bit) {
      // A non-negative bit acts only on that bit, and the effects below run only for a negative
      // bit, which re-applies them from the whole selection mask.
      int mask = bit >= 0?1 << bit:GameObject.selectionMask;
      if(bit < 0) {
         if((mask & 8) != 0 && GameCanvas.playerUnit != null) {
            // Bit 3 takes slot 2 from `frameTable` at the selected index plus 3, and bit 5 sets
            // slot 3 to 2.
            GameCanvas.playerUnit.attributes[2] = GameObject.frameTable[GameObject.selectedIndex + 3];
         }

         if((mask & 32) != 0 && GameCanvas.playerUnit != null) {
            GameCanvas.playerUnit.attributes[3] = 2;
         }
      }

   }

   private static void resetMoveFlags(GameObject unit) {
      // When flag 8 or 16 is set, the whole flag word resets to just bit 1, which also clears the
      // hit bits 2 and 4 set by `applyHit`.
      if((unit.attributes[21] & 8) != 0 || (unit.attributes[21] & 16) != 0 || (unit.attributes[21] & 8) != 0) {
         unit.attributes[21] = 0;
         unit.attributes[21] |= 1;
      }

   }

   /**
    * Reads signed row 36 for the unit's kind, and updates the shared current kind as it does so.
    */
   static int computeRange(GameObject unit) {
      int kind = unit.attributes[0];
      GameObject.currentKind = kind;
      return LevelLogic.getAnimFrameSigned(kind, 36);
   }

   /**
    * Restarts the shared pending timer, or takes a new one when none is held.
    */
   static void restartPendingTimer() {
      if(GameObject.pendingTimer >= 0) {
         GameFlow.resetTimer(GameObject.pendingTimer);
      } else {
         GameObject.pendingTimer = LevelLogic.allocTimer();
      }

   }

   /**
    * Returns true for a unit off screen, or one whose timer ran out with no reachable attack. A
    * single timer handle moves between slot 18 (waiting the row-22 delay) and slot 19 (waiting the
    * row-21 delay), and the empty slot holds -1.
    */
   static boolean tryRetargetUnit(GameObject unit, GameObject[] units, int unitCount, boolean unused) {
      boolean waiting = false;
      if(!LevelLogic.isEntityOnScreen(unit.sprite)) {
         return true;
      } else {
         int timer;
         if((timer = unit.attributes[18]) >= 0) {
            if(LevelLogic.isTimerExpired(timer, LevelLogic.getAnimFrame(unit.attributes[0], 22))) {
               // A reachable attack after the slot-18 wait restarts the timer and moves it to slot
               // 19. With none reachable the timer is not restarted, so the check repeats on each
               // call.
               if(pickWeightedAttack(unit, units, unitCount)) {
                  GameFlow.resetTimer(timer);
                  unit.attributes[18] = -1;
                  unit.attributes[19] = timer;
               } else {
                  waiting = true;
               }
            }
         } else {
            timer = unit.attributes[19];
            if(LevelLogic.isTimerExpired(timer, LevelLogic.getAnimFrame(unit.attributes[0], 21))) {
               if(pickWeightedAttack(unit, units, unitCount)) {
                  // After the slot-19 wait the unit turns toward the player's x, enters its wait
                  // state through event 5, and the timer moves back to slot 18. The timer restarts
                  // whether or not an attack was found.
                  unit.attributes[6] = unit.sprite.x > GameCanvas.playerUnit.sprite.x?1032:4112;
                  transitionState(5, unit);
                  unit.attributes[18] = timer;
                  unit.attributes[19] = -1;
               } else {
                  waiting = true;
               }

               GameFlow.resetTimer(timer);
            }
         }

         return waiting;
      }
   }

   static void loadSpriteTable() {
      // Skin 1 comes from the entry at 60 plus the selected slot's `moveCosts` value, and skin 0
      // from entry 60. A negative entry leaves that skin unchanged, but the slot is marked loaded
      // either way.
      int index = 0 + GameObject.moveCosts[GameObject.selectedIndex] + 60;
      byte entry;
      if((entry = GameCanvas.slotIndex[index]) >= 0) {
         GameObject.skins[1] = GameCanvas.spriteList[entry];
      }

      GameObject.slotLoaded[GameObject.selectedIndex] = 1;
      if((entry = GameCanvas.slotIndex[60]) >= 0) {
         GameObject.skins[0] = GameCanvas.spriteList[entry];
      }

   }

   // a hit shakes the camera by `level` pixels until the camera update settles it
   static void shake(int level) {
      GameCanvas.cameraShakeX = level;
      GameCanvas.cameraShakeY = level;
   }

   // the attack combo starts again from its first blow
   static void resetCombo() {
      GameObject.comboStep = 0;
   }

   // leaving the walk ends the hold that charges an attack
   static void endCharge() {
      // -1 means no hold timer, so calling this twice is harmless.
      if(GameObject.holdTimer != -1) {
         GameFlow.clearTimer(GameObject.holdTimer);
         GameObject.holdTimer = -1;
      }
   }
}
