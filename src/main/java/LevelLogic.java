/*
 * Static level helpers that work on shared GameCanvas state: tile collision on
 * GameCanvas.maskGrid, pushing object boxes out of blocked tiles, route planning into four shared
 * route slots, a level-loading command interpreter, an action bytecode interpreter, and text
 * layout into line and page tables. Action data is measured by skipActions, copied into
 * GameCanvas.actionCode by parseActions, and started by startAction; when a step needs several
 * frames, advanceAction continues it each frame until it reports completion. runScriptStep runs
 * one command per call, or a whole nested set, and reads resource packs through readRecord.
 * readRecord only moves forward in the open stream, so asking for a lower record index makes the
 * pack be reopened first. Sprite positions are pixels shifted left by 14 bits, and tiles are 16
 * pixels square.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class LevelLogic {

    /*
     * Level logic: tile collision, object movement, route planning, level
     * script commands, object actions and text layout.
     */
    static int getTileAt(int x, int y) {
        // Uses toTileX/toTileY rather than plain division, so negative pixels map to negative
        // tiles and fail the bounds test below instead of folding into tile 0.
        int tileX = toTileX(x);
        int tileY = toTileY(y);
        // Outside the grid the tile reads as mask 2, the same value buildMaskGrid gives tile id
        // 255, so callers treat the map border like that tile.
        short mask = tileX < GameCanvas.maskGrid.length && tileX >= 0 && tileY < GameCanvas.maskGrid[tileX].length && tileY >= 0
                ? GameCanvas.maskGrid[tileX][tileY] : 2;
        GameFlow.resetMap();
        return mask;
    }

    /**
     * Returns the pixel x of the left edge of the tile that holds x; y is not read. Example: x =
     * 37 is in tile 2, so the result is 32, and x = -1 is in tile -1, giving -16.
     */
    static int tileOriginX(int x, int y) {
        int off = 0;
        off += (toTileX(x) << 4);

        GameFlow.resetMap();
        return off;
    }

    /**
     * Same as tileOriginX on the y axis; x is not read. Example: y = 50 is in tile 3, giving 48.
     */
    static int tileOriginY(int x, int y) {
        int off = 0;
        off += (toTileY(y) << 4);

        GameFlow.resetMap();
        return off;
    }

    /**
     * Picks the grid bit an object occupies: type 15 uses attribute 17 (1 gives 16, 2 gives 32,
     * any other value 128), type 17 gives 4096, and every other type gives 128.
     */
    static int getCollisionMask(GameObject object) {
        switch (object.type) {
            case 15:
                if (object.attributes[17] == 1) {
                    return 16;
                } else if (object.attributes[17] == 2) {
                    return 32;
                } else {
                    return 128;
                }
            case 17:
                return 4096;
        }
        return 128;
    }

    /**
     * Moves an object's box out of blocked tiles on up to two axes and returns only bit 0x200000,
     * which is set when a published collision stopped the move. originalX/originalY are the box
     * offsets from the sprite position, and w/h the box size in pixels.
     */
    static int moveObject(GameObject object, int originalX, int originalY, int w, int h, int directions, int tileMask, boolean publish) {
        int newdirections;

        newdirections = 0;
        // Each requested direction is swapped for the opposite value before resolving: 0x1010
        // becomes 1032, 0x408 becomes 4112, 0x4004 becomes 0x102, and 0x102 becomes 0x4004. If
        // both values of an axis are set, the first test wins.
        if ((directions & 0x1010) != 0) {
            newdirections = 1032;
        } else if ((directions & 0x408) != 0) {
            newdirections = 4112;
        }
        if ((directions & 0x4004) != 0) {
            newdirections |= 0x102;
        } else if ((directions & 0x102) != 0) {
            newdirections |= 0x4004;
        }

        int dircount;
        dircount = 0;
        // Counts the axes in play, one for the 0x1418 group and one for the 0x4106 group, so the
        // most dircount can be is 2.
        if ((newdirections & 0x1418) != 0) {
            dircount++;
        }
        if ((newdirections & 0x4106) != 0) {
            dircount++;
        }

        int sumresult;
        sumresult = resolveMove(object, originalX, originalY, w, h, newdirections, tileMask, publish);
        // resolveMove keeps only one axis per pass and returns the bits of the other axis, so a
        // second pass with that result moves along the remaining axis. It is skipped when the
        // first pass already reported a collision.
        if (dircount > 1 && (sumresult & 0x200000) == 0) {
            sumresult = resolveMove(object, originalX, originalY, w, h, sumresult, tileMask, publish);
        }

        return sumresult & 0x200000;
    }

    /**
     * Resolves one pass for both axes, tentatively moving the sprite on each, then keeps the
     * smaller movement and restores the other coordinate. The returned mask has the kept axis's
     * bits cleared, so its remaining bits name the axis still to do.
     */
    private static int resolveMove(GameObject cObj, int originalX, int originalY, int w, int h, int directions, int tileMask, boolean publish) {
        int gridMinX;
        int gridMaxX;
        int minpos;
        int maxpos;
        boolean collided;
        int savedX;
        int savedY;
        int d0;
        int d1;
        int d2;
        savedX = cObj.sprite.x;
        savedY = cObj.sprite.y;
        // Box edges in pixels: sprite position minus offset gives left and top; minpos and maxpos
        // are the inclusive right and bottom edges. Example: sprite at x = 100 px with offset 8
        // and width 16 gives left 92 and right 107.
        gridMinX = (cObj.sprite.x >> 14) - originalX;
        gridMaxX = (cObj.sprite.y >> 14) - originalY;
        minpos = gridMinX + w - 1;
        maxpos = gridMaxX + h - 1;

        // Until an x move is measured, d1 holds the map width in the same shifted units, so an
        // axis that was not asked for looks like a very long move and loses the comparison below.
        d1 = GameCanvas.tileLayers[0].length << 4 << 14;
        if ((directions & 0x1010) != 0) {
            d0 = findFreeEdge(gridMinX, gridMaxX, 4112, tileMask, originalX, originalY, w, h);
            // The collision test runs only when publish is set; it checks the box column at the
            // new right edge over the box height, with side 16, through GameCanvas.testCollision.
            // A hit flags 0x200000 and leaves x unchanged.
            collided = publish && checkCollision(d0 - originalX + w - 1, gridMaxX, h, 0, 16, tileMask);
            if (collided) {
                directions |= 0x200000;
            } else if (d0 != savedX >> 14) {
                cObj.sprite.setX(d0);
                // Distance moved, in shifted units. Example: moving from 100 px to 112 px gives
                // (112 << 14) - (100 << 14) = 196608.
                d1 = (d0 << 14) - savedX;
            } else {
                d1 = 0;
            }

        } else if ((directions & 0x408) != 0) {
            d0 = findFreeEdge(minpos, gridMaxX, 1032, tileMask, originalX, originalY, w, h);
            // For this direction the test uses the new left edge with side 8; the distance below
            // is measured as savedX minus the new x, so it is positive for a move toward smaller
            // x.
            collided = publish && checkCollision(d0 - originalX, gridMaxX, h, 0, 8, tileMask);

            if (collided) {
                directions |= 0x200000;
            } else if (d0 != savedX >> 14) {
                cObj.sprite.setX(d0);
                d1 = savedX - (d0 << 14);
            } else {
                d1 = 0;
            }

        }

        // As with d1, the y distance defaults to the map height in shifted units when no y move is
        // requested.
        d2 = GameCanvas.tileLayers[0][0].length << 4 << 14;
        if ((directions & 0x4004) != 0) {
            d0 = findFreeEdge(gridMinX, gridMaxX, 16388, tileMask, originalX, originalY, w, h);
            // Tests the row at the new bottom edge across the box width with side 4; the 0x102
            // branch below tests the new top edge with side 2.
            collided = publish && checkCollision(gridMinX, d0 - originalY + h - 1, w, 0, 4, tileMask);

            if (collided) {
                directions |= 0x200000;
            } else if (d0 != savedY >> 14) {
                cObj.sprite.setY(d0);
                d2 = (d0 << 14) - savedY;
            } else {
                d2 = 0;
            }

        } else if ((directions & 0x102) != 0) {
            d0 = findFreeEdge(gridMinX, maxpos, 258, tileMask, originalX, originalY, w, h);
            collided = publish && checkCollision(gridMinX, d0 - originalY, w, 0, 2, tileMask);

            if (collided) {
                directions |= 0x200000;
            } else if (d0 != savedY >> 14) {
                cObj.sprite.setY(d0);
                d2 = savedY - (d0 << 14);
            } else {
                d2 = 0;
            }

        }
        // keep the shorter of both moves
        if (d2 >= d1 && d1 >= 0 || d2 < 0) {
            // Reached when the x move is no longer than the y move, or when d2 is negative: the y
            // change is undone, and the x bits are cleared, so the returned mask still carries the
            // y bits for moveObject's second pass. Example: d1 = 49152 (3 px) and d2 = 81920 (5
            // px) keeps x. The collision flag is dropped if x actually changed.
            cObj.sprite.y = savedY;
            directions = directions & ~0x1418;
            if (cObj.sprite.x != savedX) {
                directions = directions & ~0x200000;
            }
        } else {
            // Otherwise the x change is undone and the y bits are cleared, leaving the x bits for
            // the second pass; the collision flag is dropped if y changed.
            cObj.sprite.x = savedX;
            directions = directions & ~0x4106;
            if (cObj.sprite.y != savedY) {
                directions = directions & ~0x200000;
            }
        }

        return directions;
    }

    /**
     * Pushes a box away from blocked tiles along one axis and returns the new sprite coordinate in
     * pixels. For edges 4112 and 1032, the first argument is the x column to sample (left edge for
     * 4112, right edge for 1032) and the second is the box top. For the y edges, the first is the
     * box left and the second is the row to sample. The mask argument is what isBlocked tests. If
     * no sample is blocked, the result equals the current sprite coordinate, so the caller sees no
     * change.
     */
    private static int findFreeEdge(int gridMinX, int distanceX,
            int edge, int moveDirections, int offsetX, int offsetY, int spriteWidth, int spriteHeight) {
        int count = 0;
        int index;
        int step;
        int pos;
        if ((edge & 0x1418) != 0) {
            // Samples the column from the box top down to its bottom. The first step is 15 and
            // later steps are 16, so after the first sample the points sit 15, 31, 47... pixels
            // down. Each blocked sample row is stored in GameCanvas.scratchPos, which must hold as
            // many entries as there are samples.
            int max = distanceX + spriteHeight - 1;
            for (pos = distanceX; pos <= max; pos += step) {
                boolean blocked = isBlocked(gridMinX, pos, moveDirections);
                if (blocked) {
                    GameCanvas.scratchPos[count] = pos;
                    count++;
                }

                step = (pos == distanceX) ? 15 : 16;
            }

            if ((edge & 0x1010) != 0) {
                if (count > 0) {
                    // Scans up to five tile columns (80 px) beyond the sampled column in 16-pixel
                    // steps. The inner loop stops at the first stored row that is free there, so
                    // the scan ends at the first column where any blocked row opens up.
                    int boundary = gridMinX + 16 + 80;
                    boolean found = true;

                    index = 0;
                    for (pos = gridMinX + 16; pos < boundary && found; pos += 16) {
                        for (index = 0; index < count && found; index++) {
                            found = isBlocked(pos, GameCanvas.scratchPos[index], moveDirections);
                        }
                    }

                    // The for-update adds 16 once more before the exit test, so pos - 16 is the
                    // column that stopped the scan, or the last tried column if none opened. The
                    // new x is that tile's left edge plus the offset, which snaps the box left
                    // edge to the tile.
                    return tileOriginX(pos - 16, GameCanvas.scratchPos[index - 1]) + offsetX;
                } else {

                    // No blocked sample: left + offset is the current sprite x, so the position is
                    // unchanged.
                    return (gridMinX - 16) + 16 + offsetX;
                }

            } else if (count > 0) {
                // Mirror case: starts one pixel into the tile left of the sampled right edge (pos
                // = right - 15) and steps 16 pixels left, for at most five tiles.
                int boundary = gridMinX - 16 - 80;
                boolean found = true;

                index = 0;
                for (pos = gridMinX - 15; pos > boundary && found; pos -= 16) {
                    for (index = 0; index < count && found; index++) {
                        found = isBlocked(pos, GameCanvas.scratchPos[index], moveDirections);
                    }
                }

                // pos + 16 undoes the final step. The box right edge is placed at the end of that
                // tile: tile left + 16 - width gives the new left edge, then the offset is added.
                // Example: tile at 64 and width 20 gives 60 + offset.
                return tileOriginX(pos + 16, GameCanvas.scratchPos[index - 1]) + 16 - spriteWidth + offsetX;
            } else {

                // No blocked sample: (right + 1) - width is the current left, so the position is
                // unchanged.
                return (gridMinX + 1) - spriteWidth + offsetX;
            }

        } else if ((edge & 0x4106) != 0) {
            // Y edges sample across the box width at the given row, with the same 15-then-16
            // stepping as the x case.
            int max = gridMinX + spriteWidth - 1;
            for (pos = gridMinX; pos <= max; pos += step) {
                boolean blocked = isBlocked(pos, distanceX, moveDirections);
                if (blocked) {
                    GameCanvas.scratchPos[count] = pos;
                    count++;
                }

                step = (pos == gridMinX) ? 15 : 16;
            }

            if ((edge & 0x4004) != 0) {
                if (count > 0) {
                    int boundary = distanceX + 16 + 80;
                    boolean found = true;

                    index = 0;
                    for (pos = distanceX + 16; pos < boundary && found; pos += 16) {
                        for (index = 0; index < count && found; index++) {
                            found = isBlocked(GameCanvas.scratchPos[index], pos, moveDirections);
                        }
                    }

                    // The new y is the top of the first tile row where a blocked column opened,
                    // plus the offset.
                    return tileOriginY(GameCanvas.scratchPos[index - 1], pos - 16) + offsetY;
                } else {

                    return (distanceX - 16) + 16 + offsetY;
                }

            } else if (count > 0) {
                int boundary = distanceX - 16 - 80;
                boolean found = true;

                index = 0;
                for (pos = distanceX - 15; pos > boundary && found; pos -= 16) {
                    for (index = 0; index < count && found; index++) {
                        found = isBlocked(GameCanvas.scratchPos[index], pos, moveDirections);
                    }
                }

                // The box bottom is aligned to the end of that tile row: tile top + 16 - height,
                // plus the offset.
                return tileOriginY(GameCanvas.scratchPos[index - 1], pos + 16) + 16 - spriteHeight + offsetY;
            } else {

                return (distanceX + 1) - spriteHeight + offsetY;
            }

        }
        // With no edge bits, the first argument is returned unchanged.
        return gridMinX;
    }

    // returns the index of the object of the given type with the given id, or -1
    static int findIndexById(int objType, int cObj) {

        int result;
        GameObject[] objArray;

        // Type 0 short-cuts to index 0 without a search, and a type not listed below leaves
        // objArray null, so the result stays -1.
        result = -1;
        objArray = null;

        switch (objType) {
            case 0:
                return 0;
            case 10:
            case 11:
            case 12:
            case 13:
            case 17:
                objArray = GameCanvas.unitList;
                break;
            case 5:
                objArray = GameCanvas.enemyList;
                break;
            case 15:
                objArray = GameCanvas.doorList;
                break;
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 31:
            case 32:
            case 33:
            case 34:
            case 36:
                objArray = GameCanvas.itemList;
                break;
            case 1:
                objArray = GameCanvas.objectList1;
                break;
            case 69:
                objArray = GameCanvas.cardSlots;
                break;
            case 62:
            case 63:
                objArray = GameCanvas.triggerList;
                break;

        }
        if (objArray != null) {
            // Reads .id from every entry up to the match, so each slot of the chosen list must be
            // non-null. The first match wins when ids repeat.
            for (int i = 0; i < objArray.length; i++) {
                if (objArray[i].id == cObj) {
                    result = i;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Linear search of (key, value) rows that returns the value of the first row whose key equals
     * action, or -1. The loop only stops early while the result is non-negative, so a row holding
     * a negative value does not end the search, and a later matching row can replace it.
     */
    static int lookupPair(int[][] pairs, int action) {
        int result;

        result = -1;
        for (int i = 0; result < 0 && i < pairs.length; i++) {
            if (pairs[i][0] == action) {
                result = pairs[i][1];
            }
        }

        return result;
    }

    /**
     * Loads objects from buff at offset i through GameCanvas.loadObjects and returns the offset it
     * reports; tileGrid is not passed on.
     */
    static int parseScript(byte[] buff, int i, byte[][][] tileGrid, GameObject[] objectList) {
        return GameCanvas.loadObjects(buff, null, i, null, objectList);
    }

    // loads only the objects of type 34 whose attribute 7 is 0
    static int parseScriptObjects(byte[] buff, int i, byte[][][] tileGrid, GameObject[] objectList) {
        // Objects are read in list order, so the matching entries must appear in buff in that same
        // order; each read advances i past that object's data, and i is returned as the next
        // offset.
        for (int j = 0; j < objectList.length; j++) {
            if (objectList[j].type == 34 && objectList[j].attributes[7] == 0) {
                // found an item
                i = GameCanvas.loadObject(buff, null, i, objectList[j]);
            }
        }

        return i;
    }

    /**
     * Number of tile columns times 16; 0 while no tile layer is loaded. The height below uses the
     * length of the first column, so every column is assumed to have the same number of rows.
     */
    static int getMapPixelWidth() {
        int width = 0;

        if (GameCanvas.tileLayers != null && GameCanvas.tileLayers[0] != null) {
            width += GameCanvas.tileLayers[0].length << 4;
        }

        return width;
    }

    static int getMapPixelHeight() {
        int height = 0;

        if (GameCanvas.tileLayers != null && GameCanvas.tileLayers[0] != null) {
            height += GameCanvas.tileLayers[0][0].length << 4;
        }

        return height;
    }

    /**
     * Builds an integer key from an object's pixel position, as row times 64 plus column, with
     * per-type variants. Example for the default case: an object at pixel (32, 48) gives 48 * 64 +
     * 32 = 3104.
     */
    static int getCellIndex(GameObject object) {
        int index;
        if ((object.type == 10 || object.type == 11 || object.type == 13 || object.type == 17) && object.attributes[7] == 1 || object.type == 15 && object.attributes[15] == 1) {
            // For these units and for type 15 flagged in attribute 15, the key is shifted by +320
            // rows and +240 columns. Example: pixel (10, 20) gives (340 << 6) + 250 = 22010.
            index = (((object.sprite.y >> 14) + 320) << 6) + (object.sprite.x >> 14) + 240;
        } else if (object.type == 16 && object.attributes[3] >= 0) {
            // Type 16 uses the position of the unit that attribute 3 indexes in
            // GameCanvas.unitList, plus 1.
            GameObject unit = GameCanvas.unitList[object.attributes[3]];
            index = ((unit.sprite.y >> 14) << 6) + (unit.sprite.x >> 14) + 1;
        } else if (object.type == 302 && object.attributes[3] == 1 || object.type == 63) {
            // This variant multiplies y by 2 instead of 64 and adds attribute 9.
            index = ((object.sprite.y >> 14) << 1) + (object.sprite.x >> 14) + object.attributes[9];
        } else if (object.type == 0) {
            index = ((object.sprite.y >> 14) << 6) + (object.sprite.x >> 14);
        } else {
            index = ((object.sprite.y >> 14) << 6) + (object.sprite.x >> 14);
        }
        return index;
    }

    /**
     * Linear scan of GameCanvas.itemList from currentObj for a type-29 item whose attribute 9
     * equals subSlot; returns its index or -1. Case 147 of runActions resumes the scan from the
     * found index plus one to visit every match.
     */
    static int findGateIndex(int subSlot, int currentObj) {
        int result;

        result = -1;
        while (currentObj < GameCanvas.itemList.length) {
            if (GameCanvas.itemList[currentObj].type == 29
                    && GameCanvas.itemList[currentObj].attributes[9] == subSlot) {
                result = currentObj;
                break;
            }

            currentObj++;
        }

        return result;
    }

    /**
     * First pass over an action block that only counts what parseActions will need.
     * actionCounts[0] counts action headers (code 101), [1] and [2] count them for triggers and
     * for objects, [4] totals the bytes of step code, and [5] counts headers whose first payload
     * byte is 1. It stops before the first byte outside 101..199.
     */
    static int skipActions(byte[] sourceData, int offset, int[] actionCounts, boolean isTrigger) {
        int type;

        boolean done = false;
        while (done == false && offset < sourceData.length) {
            // get type
            type = sourceData[offset++] & 0xff;
            if (type >= 101 && type < 200) {
                if (type == 101) {
                    // Code 101 carries a two-byte id ahead of its size byte.
                    offset += 2;
                }
                int size = sourceData[offset++] & 0xff;
                switch (type) {
                    default:
                        // default case includes custom actions!
                        actionCounts[4] += (size << 1) + 2;
                        // value
                        offset += (size << 1);

                        break;
                    case 101:
                        // trigger
                        actionCounts[0]++;
                        if (isTrigger) {
                            actionCounts[1]++;
                        } else {
                            actionCounts[2]++;
                        }
                        if (sourceData[offset] == 1) {
                            actionCounts[5]++;
                        }

                        // skip
                        offset += size;
                        break;
                }
            } else {
                done = true;
                // Steps back so the returned offset points at the byte that ended the block,
                // leaving it for the next reader.
                offset--;
            }
        }

        return offset;
    }

    /**
     * Second pass over bytes sized by skipActions; actionCounts now serves as write cursors: [0]
     * next action index, [1] and [2] next row in colDefs[1] (triggers) or colDefs[0] (objects),
     * [4] write position in GameCanvas.actionCode, and [5] next flagged slot. The cursors must
     * start where the caller sized the target arrays. Returns the offset of the byte that ended
     * the block.
     */
    static int parseActions(byte[] sourceData, int offset, int[] actionCounts, boolean isTrigger, int[][][] colDefs) {
        int currentType;
        short id;
        int size;

        if (sourceData != null) {
            boolean done = false;
            while (done == false && offset < sourceData.length) {
                // get type
                currentType = sourceData[offset++] & 0xff;

                if (currentType >= 101 && currentType < 200) {
                    id = 0;
                    if (currentType == 101) {
                        // object
                        id = readShort(sourceData, offset);
                        offset += 2;
                    }
                    size = sourceData[offset++] & 0xff;

                    switch (currentType) {
                        default:
                            if (currentType >= 110) {
                                // A step counts toward the action opened by the latest 101 header,
                                // so a step must follow a header; before any header,
                                // actionCounts[0] - 1 is -1.
                                GameCanvas.actionCount[actionCounts[0] - 1]++;
                                // set type
                                GameCanvas.actionCode[actionCounts[4]++] = (byte) currentType;
                                // set size
                                GameCanvas.actionCode[actionCounts[4]++] = (byte) size;
                                // copy value
                                for (int j = 0; j < (size << 1); j++) {
                                    // The step is stored as code, size, then the size
                                    // little-endian shorts. runActions and isInstantAction move to
                                    // the next step with pos + 2 + 2 * size.
                                    GameCanvas.actionCode[actionCounts[4]++] = sourceData[offset];
                                    offset++;
                                }
                            } else {
                                // A code from 102 to 109 ends parsing here, with the offset
                                // already past its size byte.
                                done = true;
                            }
                            break;
                        case 101:
                            // object
                            if (isTrigger) {
                                // Each header maps an id to its action index, in the trigger or
                                // the object table depending on isTrigger.
                                colDefs[1][actionCounts[1]][0] = id;
                                colDefs[1][actionCounts[1]][1] = actionCounts[0];
                                actionCounts[1]++;
                            } else {
                                colDefs[0][actionCounts[2]][0] = id;
                                colDefs[0][actionCounts[2]][1] = actionCounts[0];
                                actionCounts[2]++;
                            }
                            // When the first payload byte is 1, the action index and the second
                            // payload byte are recorded in the next slot of actionTargets and
                            // actionFlags. runScriptStep case 18/5 starts actions through
                            // actionTargets.
                            if (sourceData[offset] == 1) {
                                GameCanvas.actionTargets[actionCounts[5]] = (short) actionCounts[0];
                                // set type
                                GameCanvas.actionFlags[actionCounts[5]] = sourceData[offset + 1];

                                actionCounts[5]++;
                            }
                            // The new action starts at the current write position with no steps;
                            // steps that follow add to actionCount.
                            GameCanvas.actionStart[actionCounts[0]] = actionCounts[4];
                            GameCanvas.actionCount[actionCounts[0]] = 0;

                            actionCounts[0]++;

                            offset += size;
                            break;
                    }
                } else {
                    done = true;
                    offset--;
                }
            }
        }

        return offset;
    }

    /**
     * Fixed table: 0 gives 0, 1 gives 1, 2 gives 15, 3 gives 5, 4 gives 60 and 9 gives 69; any
     * other value gives -1. Results 0, 1, 5, 15 and 69 are type codes that findIndexById accepts.
     */
    static int mapCodeToId(int keyValue) {
        int result = -1;
        switch (keyValue) {
            case 0:
                result = 0;
                break;
            case 1:
                result = 1;
                break;

            case 2:
                result = 15;
                break;
            case 3:
                result = 5;
                break;
            case 4:
                result = 60;
                break;
            case 9:
                result = 69;
                break;
        }

        return result;
    }

    // plans a route over a 7x10 tile window around the start; returns the route slot or -1
    static int planRoute(int startX, int startY, int dir, int targetX, int targetY) {
        int pathCursor = -1;
        // Planning only runs while GameCanvas.routeBudget is positive and fewer than three plans
        // have been made since routeSteps was last reset; otherwise -1 is returned.
        if (GameCanvas.routeBudget > 0 && GameCanvas.routeSteps < 3) {

            // Direction values become planner indices 0 to 3 (258, 16388, 1032, 4112 in order,
            // matching directionIndex); any other value passes through unchanged.
            switch (dir) {

                case 258:
                    dir = 0;
                    break;

                case 1032:
                    dir = 2;
                    break;

                case 4112:
                    dir = 3;
                    break;

                case 16388:
                    dir = 1;
                    break;
            }

            int startRow;
            int endRow;
            int startCol;
            int endCol;
            short[][] maskGrid = GameCanvas.maskGrid;

            // The window is 7 tiles wide and 10 tall, beginning about 60 px left of and 80 px
            // above the start. Example: start (100, 200) gives columns 2 to 8 and rows 7 to 16.
            // Division truncates toward zero, so starts just left of or above the window offset
            // also land on 0.
            startCol = (startX - 60) / 16;
            endCol = startCol + 7;

            // At the far edge of the map the window slides back so it still spans 7 columns. On a
            // map narrower than 7 columns, startCol then clamps to 0 and endCol stays at the map
            // width.
            if (endCol > maskGrid.length) {
                endCol = maskGrid.length;
                startCol = endCol - 7;
            }
            if (startCol < 0) {
                startCol = 0;
            }

            startRow = (startY - 80) / 16;
            endRow = startRow + 10;

            if (endRow > maskGrid[0].length) {
                endRow = maskGrid[0].length;
                startRow = endRow - 10;
            }
            if (startRow < 0) {
                startRow = 0;
            }

            final int maxCols = startCol + 7;
            int maxRows = startRow + 10;

            int index = 0;
            // Fills GameCanvas.scratchMask row by row, cell (col, row) at col + 7 * row. A tile is
            // blocked (1) when its mask has any bit of 0x592, the same mask runActions passes to
            // moveObject.
            for (int row = startRow; row < endRow; row++) {

                for (int col = startCol; col < endCol; col++) {

                    if ((maskGrid[col][row] & 0x592) != 0) {
                        GameCanvas.scratchMask[index] = 1;
                        index++;
                    } else {
                        GameCanvas.scratchMask[index] = 0;
                        index++;
                    }
                }

                // Columns past the map edge are padded as blocked, so each row still holds 7
                // cells.
                for (int col = endCol; col < maxCols; col++) {
                    GameCanvas.scratchMask[index] = 1;
                    index++;
                }
            }
            // Rows past the map bottom are padded the same way, keeping the grid 7 by 10.
            for (int row = endRow; row < maxRows; row++) {
                for (int col = startCol; col < maxCols; col++) {
                    GameCanvas.scratchMask[index] = 1;
                    index++;
                }
            }

            // Start and goal become window-local tiles. A goal outside the window is clamped to
            // the nearest window edge, so the route leads toward it rather than to it.
            int fromX = startX / 16 - startCol;
            int fromY = startY / 16 - startRow;

            int goalX = targetX / 16;
            int goalY = targetY / 16;

            int localX;
            if (goalX < startCol) {
                localX = 0;
            } else if (goalX >= endCol) {
                localX = 6;
            } else {
                localX = goalX - startCol;
            }

            int localY;
            if (goalY < startRow) {
                localY = 0;
            } else if (goalY >= endRow) {
                localY = 9;
            } else {
                localY = goalY - startRow;
            }

            // the goal tile itself is always walkable
            if (GameCanvas.scratchMask[localX + 7 * localY] == 1) {
                GameCanvas.scratchMask[localX + 7 * localY] = 0;
            }

            // Each call that reaches the planner counts against the limit of three plans checked
            // above, whether or not a path is found.
            GameCanvas.pathPlanner.findPath(fromX, fromY, dir, localX, localY);
            GameCanvas.routeSteps++;
            int pathLen = GameCanvas.pathPlanner.getPathLength();
            if (pathLen > 0) {

                // Takes the first of the four route slots whose length is 0; a slot is freed
                // elsewhere by setting its length back to 0.
                for (pathCursor = 0; pathCursor < 4 && GameCanvas.routeLength[pathCursor] > 0; pathCursor++) {
                }

                if (pathCursor < 4) {
                    GameCanvas.routeCursor[pathCursor] = 0;
                    GameCanvas.routeBudget--;

                    int begin = 0;
                    // A slot holds 8 steps. Longer paths keep only planner indices pathLen - 1
                    // down to pathLen - 8. Example: pathLen 11 stores indices 10 to 3.
                    if (pathLen > 8) {
                        begin = pathLen - 8;
                    }
                    GameCanvas.routeLength[pathCursor] = (byte) (pathLen - begin);

                    index = pathCursor << 3;
                    // Steps are stored from the highest planner index down, as absolute tile
                    // coordinates in bytes; routeX/routeY mask them with 0xff when reading.
                    for (int step = pathLen - 1; step >= begin; step--) {
                        GameCanvas.routeTileX[index] = (byte) (startCol + GameCanvas.pathPlanner.getPathX(step));
                        GameCanvas.routeTileY[index] = (byte) (startRow + GameCanvas.pathPlanner.getPathY(step));
                        index++;
                    }
                } else {

                    // All four slots are in use: the budget is zeroed so no further planning
                    // happens until something raises it again.
                    GameCanvas.routeBudget = 0;
                    pathCursor = -1;
                }
            }
        }

        return pathCursor;
    }

    /**
     * Centre pixel of step i of a route: tile times 16 plus 8. Example: tile 5 gives 88.
     */
    private static int routeX(int path, int i) {
        return (((GameCanvas.routeTileX[(path << 3) + i]) & 0xff) << 4) + 8;
    }

    private static int routeY(int path, int i) {
        return (((GameCanvas.routeTileY[(path << 3) + i]) & 0xff) << 4) + 8;
    }

    /**
     * Reads the route's current step, as chosen by GameCanvas.routeCursor, and returns the centre
     * pixel x of that tile.
     */
    static int getWaypointX(int path) {
        int accX = -1;
        int index = GameCanvas.routeCursor[path] & 0xff;
        if (index >= 0) {
            accX = routeX(path, index);
        }
        return accX;
    }

    static int getWaypointY(int path) {
        int accY = -1;
        int index = GameCanvas.routeCursor[path] & 0xff;
        if (index >= 0) {
            accY = routeY(path, index);
        }
        return accY;
    }

    /**
     * Low 16 bits of attribute 8; updateEnemy keeps a separate flag in bit 16 of the same
     * attribute.
     */
    static int getState(GameObject object) {
        return object.attributes[8] & 0xffff;
    }

    /**
     * GameCanvas.blockOffsets gives where a record starts in GameCanvas.blockData; entry infoIndex
     * of that record is returned as an unsigned 16-bit value. getAnimFrameSigned returns the same
     * entry unmasked, so negative offsets keep their sign.
     */
    static int getAnimFrame(int animIndex, int infoIndex) {
        int infoStart = GameCanvas.blockOffsets[animIndex] & 0xffff;
        return GameCanvas.blockData[infoStart + infoIndex] & 0xffff;
    }

    static int getAnimFrameSigned(int animIndex, int infoIndex) {
        int infoStart = GameCanvas.blockOffsets[animIndex] & 0xffff;
        return GameCanvas.blockData[infoStart + infoIndex];
    }

    /**
     * Runs the level-loading command at GameCanvas.commandIndex. Command 14 instead runs all of
     * GameCanvas.levelDefs[set] in one call and then returns to the next outer command. Result
     * bits: 0x1 when the list is already exhausted, 0x2 when waiting for a key in command 18/16,
     * and 0x4 at the midpoint of the list or just before that wait.
     */
    static int runScriptStep() {
        int result;

        int commandCount = GameCanvas.commandList != null ? GameCanvas.commandList.length : 0;
        int currentMode = GameCanvas.currentScreen;

        result = 0;
        if (GameCanvas.commandIndex < commandCount) {
            int numCommands = 1;
            int[][] oldCmds = GameCanvas.commandList;
            int oldIndex = GameCanvas.commandIndex;
            // The outer list and index are saved so they can be restored after the nested set
            // finishes.
            boolean switched = GameCanvas.commandList[GameCanvas.commandIndex][0] == 14;
            if (switched) {
                int cmdSetId = GameCanvas.commandList[GameCanvas.commandIndex][1];
                GameCanvas.commandIndex = 0;
                GameCanvas.commandList = GameCanvas.levelDefs[cmdSetId];
                numCommands = GameCanvas.commandList.length;
            }
            if (numCommands == 1) {
                // Example: with 12 commands, index 6 sets 0x4. These checks only happen in
                // single-command mode.
                if (GameCanvas.commandIndex == GameCanvas.commandList.length >> 1) {
                    result |= 0x4;
                }
                if (GameCanvas.commandIndex + 1 < GameCanvas.commandList.length && GameCanvas.commandList[GameCanvas.commandIndex + 1][0] == 18 && GameCanvas.commandList[GameCanvas.commandIndex + 1][1] == 16) {
                    result |= 0x4;
                }
            }

            for (int c = 0; c < numCommands; c++) {
                int[] command = GameCanvas.commandList[GameCanvas.commandIndex];
                int cellIndex;
                int slot;
                int counter;
                int row;
                int maxFrames;
                int loop;
                switch (command[0]) {
                    default:
                        break;
                    case 0:
                        cellIndex = command[1];
                        loop = command[2];

                        String trackPath = GameCanvas.packNames[0];

                        // readRecord cannot go back in the stream, so the pack is reopened when
                        // another pack is open or when the requested record is not beyond the last
                        // one read.
                        if (GameCanvas.currentTrack != 0
                                || loop <= GameCanvas.lastTrackArg) {
                            GameFlow.openResource("/" + trackPath);
                            GameCanvas.currentTrack = 0;
                        }

                        // Loads text bank cellIndex from record loop of pack 0.
                        GameFlow.loadTextBank(cellIndex, readRecord(loop));
                        GameCanvas.lastTrackArg = loop;
                        break;
                    case 1:
                        int sndIndex = command[1];

                        loop = command[2];
                        if (GameCanvas.currentTrack != sndIndex
                                || loop <= GameCanvas.lastTrackArg) {
                            GameFlow.openResource("/" + GameCanvas.packNames[sndIndex]);
                            GameCanvas.currentTrack = sndIndex;
                        }

                        // Record loop of pack sndIndex becomes the character-to-glyph table that
                        // layoutText reads through Draw.charIndex.
                        Draw.charIndex = readRecord(loop);
                        GameCanvas.lastTrackArg = loop;
                        break;

                    case 2:
                        cellIndex = command[1];
                        slot = command[3];

                        GameFlow.loadResource(cellIndex, slot, command[2], command[4], command[5], GameCanvas.drawSets);
                        // Style 4 is applied to the freshly loaded font set.
                        GameCanvas.drawSets[slot].setStyle(4);
                        break;

                    case 3:
                        // set sprite onto the defined slot
                        Draw.pendingText = null;
                        cellIndex = command[1];
                        slot = command[3];
                        counter = command[2];

                        row = command[4];
                        maxFrames = command[5];

                        if (slot != -1) {
                            GameFlow.loadResource(cellIndex, slot, counter, row, maxFrames, GameCanvas.spriteList);
                            // Resource 4 also opens the pack "/m8_0" as track 9. Counter 0 and 1
                            // pick which HUD index this slot becomes; with counter 1 frame 0 is
                            // given the open animation, any other counter gets the close
                            // animation.
                            if (cellIndex == 4) {
                                GameFlow.openResource("/m8_0");
                                GameCanvas.currentTrack = 9;
                                GameCanvas.lastTrackArg = counter;
                                if (counter == 0) {
                                    GameObject.healthSpriteIndex = slot;
                                }

                                if (counter == 1) {
                                    GameObject.altHudSpriteIndex = slot;
                                }

                                if (counter == 1) {
                                    GameCanvas.spriteList[slot].setFrame(0, GameCanvas.openAnimation);
                                } else {
                                    GameCanvas.spriteList[slot].setFrame(0, GameCanvas.closeAnimation);
                                }
                            }
                        }
                        break;
                    case 4:
                        // set an specific position
                        int positionIndex = command[1];
                        cellIndex = command[2];
                        int x = command[3];
                        int y = command[4];
                        row = command[5];

                        // A parent row of -1 creates an unlinked Position; otherwise the new one
                        // is linked to the position at that index, which must already exist.
                        if (row == -1) {
                            GameCanvas.positionList[positionIndex] = new Position(GameCanvas.spriteList[cellIndex], x, y, null);
                        } else {
                            GameCanvas.positionList[positionIndex] = new Position(GameCanvas.spriteList[cellIndex], x, y, GameCanvas.positionList[row]);
                        }
                        break;
                    case 5:
                        GameFlow.playSound(command[3]);
                        break;
                    case 6:
                        int screen = command[1];
                        row = command[2];
                        // Row -1 shows the screen directly; otherwise GameFlow.setScreen gets the
                        // row. Either way the command list is dropped and the resource closed,
                        // ending this script.
                        if (row != -1) {
                            GameFlow.setScreen(screen, row);
                        } else {
                            GameCanvas.showScreen(screen);
                        }
                        GameCanvas.currentTrack = -1;
                        GameCanvas.commandList = null;
                        GameFlow.closeResource();
                        break;
                    case 7:
                        // set current menu state
                        int menuId = command[1];
                        GameCanvas.openMenu(menuId, true);
                        GameCanvas.currentTrack = -1;
                        GameCanvas.commandList = null;
                        GameFlow.closeResource();
                        break;
                    case 8:
                        GameFlow.runCommands(command[1]);
                        break;

                    case 11:
                        // load level tiles
                        int levelNumber = GameCanvas.ruleBytes[1] & 0xff;
                        GameFlow.openResource("/" + GameCanvas.packNames[17]);
                        GameCanvas.currentTrack = 17;
                        GameCanvas.loadStage = 1;
                        GameCanvas.initialIds[0] = 19;

                        GameCanvas.tileLayers = decompressTiles(readRecord(levelNumber << 1), readRecord((levelNumber << 1) + 1));
                        break;
                    case 12:
                        // generate collision matrix
                        levelNumber = GameCanvas.ruleBytes[0] & 0xff;
                        if (GameCanvas.currentTrack != 18) {
                            GameFlow.openResource("/" + GameCanvas.packNames[18]);
                            GameCanvas.currentTrack = 18;
                        }

                        byte[] levels = readRecord((levelNumber << 1) + 1);
                        GameCanvas.maskGrid = buildMaskGrid(GameCanvas.tileLayers[0], levels);
                        GameFlow.resetMap();

                        // Doors and enemy tiles are added only after the new grid exists, since
                        // both write into GameCanvas.maskGrid.
                        GameFlow.addDoorsToGrid();

                        GameFlow.markEnemyTiles();
                        break;
                    case 15:
                        // load only the frames used by the level objects
                        cellIndex = command[1];
                        slot = command[3];
                        counter = command[2];

                        row = command[4];

                        // The sprite is loaded only if the slot is empty, so a sprite kept from an
                        // earlier level is reused and trimmed below.
                        if (GameCanvas.spriteList[slot] == null) {

                            GameFlow.loadResource(cellIndex, slot, counter, row, 9, GameCanvas.spriteList);
                        }

                        Draw sprite = GameCanvas.spriteList[slot];

                        // Marks, per row and column, each frame that some object in the six level
                        // lists uses.
                        boolean[][] temp = (new boolean[GameCanvas.spriteList[slot].rowCount][GameCanvas.spriteList[slot].colCount]);
                        int effectOffset = counter + 30;
                        GameFlow.markUsedModules(temp, GameCanvas.unitList, effectOffset);
                        GameFlow.markUsedModules(temp, GameCanvas.doorList, effectOffset);
                        GameFlow.markUsedModules(temp, GameCanvas.itemList, effectOffset);
                        GameFlow.markUsedModules(temp, GameCanvas.gateList, effectOffset);
                        GameFlow.markUsedModules(temp, GameCanvas.triggerList, effectOffset);
                        GameFlow.markUsedModules(temp, GameCanvas.zoneList, effectOffset);

                        for (int rowIndex = 0; rowIndex < temp.length; rowIndex++) {
                            sprite.selectRow(rowIndex);
                            for (int colIndex = 0; colIndex < temp[rowIndex].length; colIndex++) {
                                // A used frame without an image gets its image arrays created as
                                // needed and is built through setCell. A loaded frame that no
                                // object uses has its image cleared, and refresh is called once
                                // after all rows are visited.
                                if (temp[rowIndex][colIndex] && (sprite.frameImages == null || sprite.frameImages[rowIndex] == null || sprite.frameImages[rowIndex][colIndex] == null)) {

                                    if (sprite.frameData == null) {
                                        GameFlow.loadResource(cellIndex, slot, counter, rowIndex, 9, GameCanvas.spriteList);
                                    }

                                    // When the image table is first created, every row's flag is
                                    // set to 2.
                                    if (sprite.frameImages == null) {
                                        sprite.frameImages = (new Image[sprite.rowCount][]);
                                        for (int k = 0; k < sprite.rowCount; k++) {
                                            sprite.frameFlags[k] = 2;
                                        }
                                    }

                                    if (sprite.frameImages[rowIndex] == null) {
                                        sprite.frameImages[rowIndex] = (new Image[sprite.colCount]);
                                    }

                                    sprite.setCell(colIndex, rowIndex, 2);
                                } else if (!temp[rowIndex][colIndex] && sprite.frameImages != null && sprite.frameImages[rowIndex] != null
                                        && sprite.frameImages[rowIndex][colIndex] != null) {
                                    // reset
                                    sprite.frameImages[rowIndex][colIndex] = null;
                                }
                            }
                        }

                        sprite.refresh();
                        break;

                    case 18:
                        // methods
                        switch (command[1]) {
                            default:
                                break;

                            case 0:
                                // Fills the 240 by 320 buffer with a solid colour, draws the back
                                // buffer image over it, then plays sound 0.
                                GameCanvas.bufferGraphics.setColor(8404992);
                                GameCanvas.bufferGraphics.fillRect(0, 0, 240, 320);
                                GameCanvas.bufferGraphics.drawImage(GameCanvas.backBufferImage, 0, 0, 0);
                                GameFlow.playSound(0);
                                break;

                            case 1:
                                GameFlow.placePlayer();
                                break;
                            case 2:
                                GameFlow.setupObjects();
                                break;
                            case 3:
                                GameFlow.resetLevel();

                                // force reload of resources on next update
                                GameCanvas.currentTrack = -1;
                                break;

                            case 4:
                                GameFlow.setCameraBounds();
                                // The decrement cancels the increment at the end of the loop, so
                                // this command runs again on the next call.
                                GameCanvas.commandIndex--;
                                break;

                            case 5:
                                // run the pending actions of the current page
                                int savedKeys = GameCanvas.keyBits;
                                // While the pending actions run, the key bits are forced to 2080
                                // (0x820), the same bits the dialog and command 18/16 wait on, so
                                // waits that need those keys pass. Position.ticks is set to 1 and
                                // the real key bits are restored afterwards.
                                GameCanvas.keyBits = 2080;
                                Position.ticks = 1;

                                // Pending ids are grouped 20 per page. Example: pageIndex 2 covers
                                // entries 40 to 59, stopping early at the first -1.
                                int firstItem = 20 * GameCanvas.pageIndex;
                                int lastId = 20 * (GameCanvas.pageIndex + 1);
                                for (int i = firstItem; i < GameCanvas.pendingIdList.length && i < lastId && GameCanvas.pendingIdList[i] > -1; i++) {
                                    short target = GameCanvas.actionTargets[GameCanvas.pendingIdList[i]];
                                    if (target >= 0) {
                                        boolean done = GameCanvas.startAction(target, true);
                                        // Multi-frame steps are driven in a tight loop with
                                        // advanceAction until the action finishes, so all pending
                                        // actions complete within this command.
                                        while (done == false) {
                                            done = advanceAction();
                                        }
                                    }
                                }

                                GameCanvas.keyBits = savedKeys;
                                // Actions still left mean screen 7 is entered with row 1;
                                // otherwise screen 7 is shown and any queued action in
                                // GameCanvas.pendingSound is started once and cleared.
                                if (GameCanvas.actionsLeft > 0) {
                                    GameFlow.setScreen(7, 1);
                                } else {
                                    GameCanvas.showScreen(7);

                                    if (GameCanvas.pendingSound > -1) {
                                        GameCanvas.startAction(GameCanvas.pendingSound, true);
                                        GameCanvas.pendingSound = -1;
                                    }
                                }

                                GameFlow.updateAll(true);
                                GameCanvas.redrawRequested = false;
                                GameFlow.drawScaledScene();
                                break;

                            case 6:
                                if (GameCanvas.reloadPending) {
                                    GameFlow.reloadGame();
                                } else {
                                    GameCanvas.startMenu();
                                }
                                break;

                            case 9:
                                GameFlow.remapIndices();
                                break;
                            case 13:
                                GameFlow.loadLevelSprites();
                                byte id = GameCanvas.slotIndex[60];
                                if (GameCanvas.spriteList[id] != null) {

                                    GameCanvas.spriteList[id].buildModuleImages(0, 0, -1, -1, -1, 2);
                                    GameCanvas.spriteList[id].refresh();
                                    GameCanvas.spriteList[id + 1].refresh();
                                }
                                break;
                            case 14:
                                // Assigns the page's bar value from GameCanvas.pageBarTable and
                                // plays it when positive.
                                if (((GameCanvas.pageBar = GameCanvas.pageBarTable[GameCanvas.pageIndex])) > 0) {
                                    GameFlow.playSound(GameCanvas.pageBar);
                                }
                                GameCanvas.lastTrackArg = 11;
                                break;
                            case 16:
                                // draw back buffer
                                if (GameCanvas.loadingShown) {
                                    GameCanvas.redrawRequested = true;
                                    GameCanvas.cursorVisible = true;
                                    GameFlow.drawBackBuffer(GameCanvas.bufferGraphics);
                                }
                                GameCanvas.loadingShown = false;

                                // Without keys 0x820 this command repeats on the next call,
                                // because the index is decremented. Once pressed, the keys are
                                // cleared and the bar sound is replayed.
                                if ((GameCanvas.keyBits & 0x820) == 0) {
                                    GameCanvas.commandIndex--;
                                } else {
                                    GameFlow.clearKeys(1);
                                    if (GameCanvas.pageBar > 0) {
                                        GameFlow.playSound(GameCanvas.pageBar);
                                    }
                                }
                                result |= 0x2;
                                break;
                            case 18:
                                GameFlow.setupPage(GameCanvas.pageIndex);
                                if (GameCanvas.worldType == 4) {
                                    GameCanvas.playerUnit.attributes[13] = GameCanvas.playerUnit.attributes[19];
                                }

                                break;
                            case 19:
                                GameCanvas.readVersion();
                                break;

                            case 20:
                                // reset stats info
                                GameCanvas.unlockFlags[0] = 0;

                                GameFlow.resetStats();
                                GameCanvas.resetPending = true;
                                GameCanvas.savePending = true;
                                GameFlow.saveGame();

                                break;
                        }

                        break;

                    case 30:
                        try {
                            // If the image cannot be loaded, the exception is ignored and the
                            // previous back buffer stays.
                            GameCanvas.backBufferImage = Image.createImage("/m2");
                        } catch (Exception e) {
                        }
                        break;
                }
                // Moves to the next command. In nested mode this walks the nested set, and its
                // value is replaced when the outer position is restored.
                GameCanvas.commandIndex++;

            }

            // A command changed the screen: the open pack is released and loading is finished.
            if (currentMode != GameCanvas.currentScreen) {

                GameCanvas.currentTrack = -1;

                GameFlow.closeResource();
                GameFlow.finishLoading();
            }

            if (switched) {
                GameCanvas.commandIndex = oldIndex + 1;
                GameCanvas.commandList = oldCmds;
            }
        } else {
            // Past the last command: 0x1 tells the caller loading is complete, and the pack is
            // closed.
            result = 0x1;
            GameCanvas.currentTrack = -1;
            GameFlow.closeResource();
            GameFlow.finishLoading();
        }

        return result;
    }

    /**
     * GameCanvas.cursorStack is used as a ring of 10 entries: the value at the top is returned as
     * 0 to 255 and the top moves down, wrapping from 0 to 9.
     */
    static int popMenuCursor() {
        int out;

        out = GameCanvas.cursorStack[GameCanvas.cursorStackTop] & 0xff;
        if (GameCanvas.cursorStackTop > 0) {
            GameCanvas.cursorStackTop--;
        } else {
            GameCanvas.cursorStackTop = 10 - 1;
        }

        return out;
    }

    /**
     * GameCanvas.cellValues[layer] holds the cumulative end offset of each text, so text k starts
     * where text k - 1 ends, and text 0 starts at 0. Example: ends {5, 12, 20} make text 2 start
     * at 12. Bad layer or index gives -1.
     */
    static int getTextStart(int layer, int counter) {
        if (layer < 0 || layer >= 30
                || GameCanvas.cellTables[layer] == null
                || GameCanvas.cellValues[layer] == null
                || counter < 0 || counter >= GameCanvas.cellValues[layer].length) {
            return -1;
        } else if (counter == 0) {
            return 0;
        } else {
            return GameCanvas.cellValues[layer][counter - 1] & 0xffff;
        }
    }

    /**
     * Length is the text's end offset minus the start from getTextStart. Example: ends {5, 12,
     * 20}, text 1, start 5 gives 7. Invalid input or a negative start gives -1.
     */
    static int getTextLength(int layer, int counter, int total) {
        if (layer < 0 || layer >= 30
                || GameCanvas.cellTables[layer] == null
                || GameCanvas.cellValues[layer] == null
                || counter < 0 || counter >= GameCanvas.cellValues[layer].length || total < 0) {
            return -1;
        } else {
            return (GameCanvas.cellValues[layer][counter] & 0xffff) - total;
        }
    }

    // splits the text into lines and pages; returns the offset where layout stopped
    static int layoutText(Draw[] fonts, Draw font, byte[] text, int
            offset, int len, int width, int limitHeight, int lastPage
    ) {
        // Walks the bytes from offset to offset + len and fills GameCanvas line tables (lineEnds,
        // lineWidths, lineLayer) and page tables (pageStarts, blockFirstLines, pageHeights,
        // pageMaxHeights, pageScriptPos, pageLayer, pageFrame). GameFlow.newLine and newPage
        // advance lineIndex and pageNo. Layout resumes from the current lineIndex, so it can be
        // continued across calls.
        int finish = offset + len;
        // offset, width, font and argument position at the last space
        int pos = 0;
        int x = 0;
        byte cp = 0;
        byte cc = 0;
        // font, palette and argument position at the start of the current line
        byte lcp = GameCanvas.curLayer;
        byte lcc = GameCanvas.curFrame;
        byte layer = GameCanvas.scriptPos;
        int s = 0;
        boolean maxx = false;

        // Height used for lines until a %f code switches to another font.
        int maxHeight = getLineHeight(fonts[GameCanvas.curLayer]);
        // Only a fresh layout seeds the first line and page entries; maxx marks that the next
        // finished line is the first of its page.
        if (GameCanvas.lineIndex == 0) {
            GameCanvas.lineWidths[0] = 0;
            GameCanvas.pageStarts[0] = 0;
            GameCanvas.blockFirstLines[0] = 0;
            GameCanvas.pageLayer[0] = lcp;
            GameCanvas.pageScriptPos[0] = 0;
            GameCanvas.lineLayer[0] = lcp;
            GameCanvas.pageFrame[0] = lcc;
            maxx = true;
        }
        // getCharSize adds one for two-byte characters, so y always lands on the start of a
        // character.
        for (int y = offset; y < finish; y += getCharSize(text, y), y++) {
            int cw;
            if ((cw = readChar(text, y)) > 32) {
                measure: {
                    // '%' starts an inline code: optional digits, then a letter (n number, i
                    // image, f font, p palette, j page break), or a second '%' for a literal
                    // percent.
                    if (cw == '%') {
                        y++;
                        int digit = text[y] & 0xff;
                        // match digits
                        int slots = -1;
                        // A digit count reserves the width of that many '0' glyphs
                        // (Draw.charIndex[48]). Example: "%3n" is measured as three zeros whatever
                        // the argument's value.
                        for (; digit >= '0' && digit <= '9'; digit = text[y] & 0xff) {
                            if (slots < 0) {
                                slots = 0;
                            }

                            slots = slots * 10 + (digit - '0');
                            y++;
                        }

                        for (int te = 0; te < slots; te++) {
                            int c1 = Draw.charIndex[48] & 0xff;
                            int glyph = fonts[GameCanvas.curLayer].glyphIndex[c1] & 0xff;
                            GameCanvas.lineWidths[GameCanvas.lineIndex] += getGlyphWidth(fonts[GameCanvas.curLayer], glyph) - fonts[GameCanvas.curLayer].glyphSpacing[c1] + fonts[GameCanvas.curLayer].glyphSpacing[0];
                        }

                        // %n with no digit count measures the decimal digits of the next script
                        // argument through writeNumber; either way the argument position advances.
                        if ((cw = text[y] & 0xff) == 'n') {
                            if (slots == -1) {
                                int nlen = writeNumber(GameCanvas.scriptArgs[GameCanvas.scriptPos], 10, -1);
                                for (int te = 0; te < nlen; te++) {
                                    int c1 = Draw.charIndex[GameCanvas.digitBuf[te]] & 0xff;
                                    int glyph = fonts[GameCanvas.curLayer].glyphIndex[c1] & 0xff;

                                    GameCanvas.lineWidths[GameCanvas.lineIndex] += getGlyphWidth(fonts[GameCanvas.curLayer], glyph) - fonts[GameCanvas.curLayer].glyphSpacing[c1] + fonts[GameCanvas.curLayer].glyphSpacing[0];
                                }
                            }

                            GameCanvas.scriptPos++;
                            break measure;
                        }
                        if (cw == 'i') {
                            int frame;
                            // %i takes an inline frame number, or else the next script argument.
                            // It is measured by that frame's bounds from font plus one spacing,
                            // when font is given and the frame exists.
                            if (y + 1 < finish && text[y + 1] != '\n' && text[y + 1] >= '0' && text[y + 1] <= '9') {
                                y++;
                                frame = text[y] - '0';
                                while (y + 1 < finish && text[y + 1] != '\n' && text[y + 1] >= '0' && text[y + 1] <= '9') {
                                    y++;
                                    frame = frame * 10 + text[y] - '0';
                                }
                            } else {
                                frame = GameCanvas.scriptArgs[GameCanvas.scriptPos];
                                GameCanvas.scriptPos++;
                            }

                            if (font != null && frame < font.frameRects.length) {
                                int[] rect = getTileBounds(font, frame);
                                GameCanvas.lineWidths[GameCanvas.lineIndex] += rect[2] - rect[0] + fonts[GameCanvas.curLayer].glyphSpacing[0];
                            }

                            break measure;
                        }
                        // %f followed by digits switches font. The line is tagged with that font
                        // when it is taller, and the palette resets to 0. An index beyond the font
                        // array is ignored.
                        if (cw == 'f') {
                            y++;
                            int fontId = text[y] - '0';
                            while (y + 1 < finish && text[y + 1] != '\n' && text[y + 1] >= '0' && text[y + 1] <= '9') {
                                y++;
                                fontId = fontId * 10 + text[y] - '0';
                            }

                            if (fontId < fonts.length) {
                                // maxHeight takes the new font's height even when the line keeps
                                // its taller font.
                                if ((maxHeight = getLineHeight(fonts[fontId])) > getLineHeight(fonts[GameCanvas.lineLayer[GameCanvas.lineIndex]])) {
                                    GameCanvas.lineLayer[GameCanvas.lineIndex] = (byte) fontId;
                                }
                                GameCanvas.curLayer = (byte) fontId;
                                GameCanvas.curFrame = 0;
                            }

                            break measure;
                        }
                        // %p selects a palette row of the current font; values at or above its row
                        // count are ignored.
                        if (cw == 'p') {
                            y++;
                            int palette = text[y] - '0';
                            while (y + 1 < finish && text[y + 1] != '\n' && text[y + 1] >= '0' && text[y + 1] <= '9') {
                                y++;
                                palette = palette * 10 + text[y] - '0';
                            }

                            if (palette < fonts[GameCanvas.curLayer].rowCount) {
                                GameCanvas.curFrame = (byte) palette;
                            }

                            break measure;
                        }
                        if (cw == 'j') {
                            // forced page break
                            y++;
                            // Ends the line at the last recorded space, with that space's width,
                            // font and argument position, and adds the line's height to the page
                            // before starting a new page.
                            GameCanvas.lineEnds[GameCanvas.lineIndex] = y;
                            GameCanvas.lineWidths[GameCanvas.lineIndex] = x;
                            GameCanvas.lineLayer[GameCanvas.lineIndex] = cp;
                            GameCanvas.scriptPos = cc;
                            // fix width
                            GameCanvas.lineWidths[GameCanvas.lineIndex] -= fonts[GameCanvas.curLayer].glyphSpacing[0];
                            if (maxx) {
                                GameCanvas.pageHeights[GameCanvas.pageNo] = fonts[GameCanvas.lineLayer[GameCanvas.lineIndex]].lineHeights[0] & 0xff;
                            } else {
                                GameCanvas.pageHeights[GameCanvas.pageNo] += GameCanvas.lineSpacing + (fonts[GameCanvas.lineLayer[GameCanvas.lineIndex]].lineHeights[0] & 0xff);
                            }

                            // The new page starts one byte after the line end and records the
                            // font, palette and argument position in force, so drawing can resume
                            // there.
                            GameFlow.newPage();
                            GameCanvas.pageStarts[GameCanvas.pageNo] = GameCanvas.lineEnds[GameCanvas.lineIndex] + 1;
                            GameCanvas.blockFirstLines[GameCanvas.pageNo] = GameCanvas.lineIndex + 1;
                            GameCanvas.pageScriptPos[GameCanvas.pageNo] = GameCanvas.scriptPos;
                            GameCanvas.pageLayer[GameCanvas.pageNo] = GameCanvas.curLayer;
                            GameCanvas.pageFrame[GameCanvas.pageNo] = GameCanvas.curFrame;
                            maxx = true;

                            if (y < finish - 1) {
                                GameFlow.newLine();
                                GameCanvas.lineWidths[GameCanvas.lineIndex] = 0;
                                GameCanvas.lineLayer[GameCanvas.lineIndex] = GameCanvas.curLayer;
                                pos = 0;
                            }
                            // Stops once a page beyond lastPage has begun, returning where layout
                            // stopped.
                            if (lastPage < GameCanvas.pageNo) {
                                return y;
                            }

                            lcp = GameCanvas.curLayer;
                            lcc = GameCanvas.curFrame;
                            layer = GameCanvas.scriptPos;
                            break measure;
                        }
                        // "%%" is measured as a plain '%'
                        if (cw != '%') {
                            break measure;
                        }
                    } else {
                        // A backslash followed by 'n' ends the line just like a newline byte.
                        if (cw == '\\' && (text[y + 1] & 0xff) == 'n') {
                            y++;
                            GameCanvas.lineEnds[GameCanvas.lineIndex] = y;
                            s = 1;
                            break measure;
                        }
                        if (cw == '\\') {
                            // skip the escaped character
                            y++;
                            break measure;
                        }
                    }

                    // A plain character, or a "%%" pair, is measured through Draw.charIndex and
                    // the font's glyph index: glyph width, minus that character's spacing entry,
                    // plus the spacing entry at index 0.
                    int c1 = Draw.charIndex[cw] & 0xff;
                    int glyph = fonts[GameCanvas.curLayer].glyphIndex[c1] & 0xff;
                    GameCanvas.lineWidths[GameCanvas.lineIndex] += getGlyphWidth(fonts[GameCanvas.curLayer], glyph) - fonts[GameCanvas.curLayer].glyphSpacing[c1] + fonts[GameCanvas.curLayer].glyphSpacing[0];
                }

                // line exceeds the width? break it at the last space
                if (GameCanvas.lineWidths[GameCanvas.lineIndex] > width && pos > 0) {
                    // Word wrap: the line ends at the last space, and width, font and argument
                    // position roll back to their values there. y jumps back to the space, so the
                    // loop continues with the character after it.
                    GameCanvas.lineEnds[GameCanvas.lineIndex] = pos;
                    GameCanvas.lineWidths[GameCanvas.lineIndex] = x;
                    GameCanvas.lineLayer[GameCanvas.lineIndex] = cp;
                    GameCanvas.scriptPos = cc;
                    y = pos;
                    s = 1;
                }
            } else if (cw == ' ') {
                // Remembers this space as the wrap point, along with the width, font and argument
                // position before it, then adds the space width.
                pos = y;
                x = GameCanvas.lineWidths[GameCanvas.lineIndex];
                cp = GameCanvas.lineLayer[GameCanvas.lineIndex];
                cc = GameCanvas.scriptPos;
                GameCanvas.lineWidths[GameCanvas.lineIndex] += getGlyphWidth(fonts[GameCanvas.curLayer], 0) + fonts[GameCanvas.curLayer].glyphSpacing[0];
            } else if (cw == '\n') {
                GameCanvas.lineEnds[GameCanvas.lineIndex] = y;
                s = 1;
            }

            int clen = getCharSize(text, y);

            // The last character closes the final line at finish.
            if (y + clen == finish - 1) {
                GameCanvas.lineEnds[GameCanvas.lineIndex] = finish;
                s = 1;
            }

            if (s != 0) {
                // remove space
                GameCanvas.lineWidths[GameCanvas.lineIndex] -= fonts[GameCanvas.curLayer].glyphSpacing[0];
                // first line of the page
                if (maxx) {
                    // The first line of a page sets the page height; pageMaxHeights tracks the
                    // widest line width on the page.
                    GameCanvas.pageHeights[GameCanvas.pageNo] = maxHeight;
                    GameCanvas.pageMaxHeights[GameCanvas.pageNo] = GameCanvas.lineWidths[GameCanvas.lineIndex];
                    maxx = false;
                } else {
                    int lineHeight = GameCanvas.lineSpacing + maxHeight;
                    GameCanvas.pageHeights[GameCanvas.pageNo] += lineHeight;
                    // no more room? roll back and create new page BEFORE this line
                    if (GameCanvas.pageHeights[GameCanvas.pageNo] > limitHeight) {
                        // The line that overflowed moves to a new page starting just after the
                        // previous line's end. The page's opening state is restored from lcp, lcc
                        // and layer, which were saved when this line began.
                        GameCanvas.pageHeights[GameCanvas.pageNo] -= lineHeight;
                        GameFlow.newPage();
                        GameCanvas.pageStarts[GameCanvas.pageNo] = GameCanvas.lineEnds[GameCanvas.lineIndex - 1] + 1;
                        GameCanvas.blockFirstLines[GameCanvas.pageNo] = GameCanvas.lineIndex;
                        GameCanvas.pageHeights[GameCanvas.pageNo] = maxHeight;
                        GameCanvas.pageMaxHeights[GameCanvas.pageNo] = GameCanvas.lineWidths[GameCanvas.lineIndex];
                        GameCanvas.pageScriptPos[GameCanvas.pageNo] = layer;
                        GameCanvas.pageLayer[GameCanvas.pageNo] = lcp;
                        GameCanvas.pageFrame[GameCanvas.pageNo] = lcc;
                    } else if (GameCanvas.lineWidths[GameCanvas.lineIndex] > GameCanvas.pageMaxHeights[GameCanvas.pageNo]) {
                        GameCanvas.pageMaxHeights[GameCanvas.pageNo] = GameCanvas.lineWidths[GameCanvas.lineIndex];
                    }
                }

                // if not last line
                if (y + clen < finish - 1) {
                    GameFlow.newLine();
                    GameCanvas.lineWidths[GameCanvas.lineIndex] = 0;
                    GameCanvas.lineLayer[GameCanvas.lineIndex] = GameCanvas.curLayer;

                    pos = 0;
                }
                // return the next line on the page once offset is above page
                if (lastPage < GameCanvas.pageNo) {
                    return y;
                }
                // new start position
                lcp = GameCanvas.curLayer;
                lcc = GameCanvas.curFrame;
                layer = GameCanvas.scriptPos;
                s = 0;
            }
        }

        // Reached when all text fits: a final page entry marks the end, so the page count and last
        // line can be read from it.
        GameFlow.newPage();
        GameCanvas.pageStarts[GameCanvas.pageNo] = finish;
        GameCanvas.blockFirstLines[GameCanvas.pageNo] = GameCanvas.lineIndex + 1;
        return finish;
    }

    static int getGlyphWidth(Draw font, int charIndex) {
        return font.glyphWidths[charIndex] & 0xff;
    }

    static int getLineHeight(Draw font) {
        return font.lineHeights[0] & 0xff;
    }

    // writes the decimal digits of value into the digit buffer; returns the digit count
    static int writeNumber(int value, int base, int digits) {
        // A negative digit count means the number of decimal digits in value, with 0 counted as
        // one digit; a negative value gives 0 digits. The base argument is not read, so output is
        // always decimal.
        if (digits < 0) {
            int rest = value;
            digits = 0;
            while (rest >= 1) {
                rest /= 10;
                digits++;
            }
            if (value == 0) {
                digits = 1;
            }
        }
        // Digits are written from the right into GameCanvas.digitBuf through GameCanvas.hexDigits.
        // Example: 407 gives 3 digits, filling entries 0 to 2 with the characters for 4, 0, 7.
        int i = digits;
        while (i != 0) {
            GameCanvas.digitBuf[i - 1] = GameCanvas.hexDigits[value % 10];
            i--;
            value /= 10;
        }
        return digits;
    }

    // decodes a one or two byte character
    static int readChar(byte[] text, int offset) {
        // A lead byte of the form 110xxxxx starts the UTF-8 two-byte form: its low 5 bits and the
        // next byte's low 6 bits make the code point. Example: 0xC3 0xA9 gives (3 << 6) | 0x29 =
        // 233.
        if ((text[offset] & 0xe0) == 192) {
            return (text[offset] & 0x1f) << 6 | text[offset + 1] & 0x3f;
        }
        return text[offset] & 0xff;
    }

    /**
     * Returns the number of extra bytes in the character at offset: 1 for a two-byte lead, else 0.
     */
    static int getCharSize(byte[] text, int offset) {
        if ((text[offset] & 0xe0) == 192) {
            return 1;
        }
        return 0;
    }

    /**
     * Floor division by 16. For negatives the value is scaled up by 14 bits, divided (truncating
     * toward zero) and shifted back arithmetically, which rounds down. Example: -1 gives tile -1
     * and -17 gives -2. Only |x| below 2^17 survives the shift.
     */
    static int toTileX(int x) {
        if (x >= 0) {
            return x / 16;
        }
        return ((x << 14) / 16) >> 14;
    }

    static int toTileY(int y) {
        if (y >= 0) {
            return y / 16;
        }
        return ((y << 14) / 16) >> 14;
    }

    /**
     * A free timer slot holds -1. The first free slot is stamped with GameCanvas.lastTimeMillis
     * and its index returned; -1 means all slots are taken.
     */
    static int allocTimer() {
        for (int timer = 0; timer < GameCanvas.timerStamps.length; timer++) {
            if (GameCanvas.timerStamps[timer] == -1L) {
                GameCanvas.timerStamps[timer] = GameCanvas.lastTimeMillis;
                return timer;
            }
        }
        return -1;
    }

    static int getTimerElapsed(int timer) {
        int elapsed = 0;
        if (isTimerActive(timer)) {
            if (isTimerPaused(timer)) {
                // A paused timer's stamp is stored as a negative number, so negating it gives the
                // elapsed time that was frozen.
                elapsed = -(int) GameCanvas.timerStamps[timer];
            } else {
                elapsed = (int) (GameCanvas.lastTimeMillis - GameCanvas.timerStamps[timer]);
            }
        }
        return elapsed;
    }

    /**
     * Little-endian: low byte first. Returns the offset after the two bytes.
     */
    static int writeShort(byte[] b, int offset, short value) {
        b[offset] = (byte) value;
        offset++;
        b[offset] = (byte) (value >>> 8);
        offset++;
        return offset;
    }

    static int readInt(byte[] b, int offset) {
        return b[offset] & 0xff | (b[offset + 1] & 0xff) << 8 | (b[offset + 2] & 0xff) << 16 | (b[offset + 3] & 0xff) << 24;
    }

    static int nextRandom() {
        // Linear congruential step on GameCanvas.randomSeed; the upper 16 bits are returned, so
        // results range from 0 to 65535.
        return (GameCanvas.randomSeed = 1664525 * GameCanvas.randomSeed + 1013904223) >>> 16;
    }

    static int abs(int value) {
        if (value > 0) {
            return value;
        }
        return -value;
    }

    /**
     * Squared distance, with no root taken; callers compare it against squared radii.
     */
    static int distanceSquared(int x1, int y1, int x2, int y2) {
        int dx = x1 - x2;
        int dy = y1 - y2;
        return dx * dx + dy * dy;
    }

    // Newton iteration, in 16.16 fixed point when fixed is set
    static int sqrt(int value, boolean fixed) {
        // Newton steps toward the root of n << 16, so for plain input the result is sqrt(value) *
        // 256. Example: value 4 starts at 32770 and after 8 steps goes 16388, 8201, 4116, 2089,
        // 1107, 671, 530, 512. With fixed set the limit is sqrt(value) * 65536, and the final
        // shift by 2 scales it to sqrt(value) * 16384.
        int n = value;
        if (fixed) {
            n = value << 16;
        }
        int root = n + 65536 >> 1;
        int iterations = 8;
        do {
            root = (int) (root + (((long) n << 32) / root >> 16) >> 1);
        } while (--iterations != 0);
        if (fixed) {
            root >>= 2;
        }
        return root;
    }

    static int getArea(Position position) {
        // Reads the counter of the position's current frame through GameCanvas.readCounter.
        return GameCanvas.readCounter(position, position.frameIndex);
    }

    static int[] getTileBounds(Draw sprite, int frame) {
        return GameCanvas.computeFrameBounds(sprite, frame, 0, 0, 0);
    }

    /**
     * row and column are not read; the value comes from the frame selected by frameState[2].
     */
    static int getCurrentFrameValue(Draw sprite, int row, int column) {
        return sprite.frameTops[sprite.frameState[2]];
    }

    /**
     * Folds any angle into 0 to 359 and uses cos(a) = cos(360 - a), so GameCanvas.cosTable needs
     * entries only for 0 to 180. Example: -90 becomes 270, which reads entry 90.
     */
    static int cos(int angle) {
        int a;
        if ((a = angle % 360) < 0) {
            a += 360;
        }
        if (a <= 180) {
            return GameCanvas.cosTable[a];
        }
        return GameCanvas.cosTable[360 - a];
    }

    /**
     * Pairs 258 with 16388 and 1032 with 4112; any other value gives 0.
     */
    static int getOppositeFlag(int dir) {
        int result = 0;
        if (dir == 258) {
            result = 16388;
        } else if (dir == 16388) {
            result = 258;
        } else if (dir == 1032) {
            result = 4112;
        } else if (dir == 4112) {
            result = 1032;
        }
        return result;
    }

    /**
     * Gives 1, 2, 3 for 16388, 1032, 4112, and 0 for 258 and for any unrecognised value.
     */
    static int directionIndex(int dir) {
        int result = 0;
        if (dir == 16388) {
            result = 1;
        } else if (dir == 1032) {
            result = 2;
        } else if (dir == 4112) {
            result = 3;
        }
        return result;
    }

    // reads the given resource block; blocks must be read in ascending order
    static byte[] readRecord(int index) {
        byte[] data = null;
        // Record k spans resourceOffsets[k] to resourceOffsets[k + 1], so valid indices run up to
        // resourceCount - 2. An empty record returns null without moving the cursor.
        if (index >= 0 && index < GameCanvas.resourceCount - 1) {
            int size;
            if ((size = GameCanvas.resourceOffsets[index + 1] - GameCanvas.resourceOffsets[index]) == 0) {
                return null;
            }
            try {
                // Records already passed cannot be read again from this stream; callers reopen the
                // pack for them.
                if (index < GameCanvas.resourceCursor) {
                    return null;
                }
                int skip;
                // Skips the bytes between the current cursor record and the requested one, then
                // reads the whole record and moves the cursor past it.
                if ((skip = GameCanvas.resourceOffsets[index] - GameCanvas.resourceOffsets[GameCanvas.resourceCursor]) > 0) {
                    GameCanvas.resourceStream.skip(skip);
                }
                data = new byte[size];
                new java.io.DataInputStream(GameCanvas.resourceStream).readFully(data);
                GameCanvas.resourceCursor = index + 1;
                // Compressed packs are expanded into GameCanvas.outputBuffer, which is taken as
                // the result and cleared.
                if (GameCanvas.resourcesCompressed) {
                    GameCanvas.decompress(data);
                    data = GameCanvas.outputBuffer;
                    GameCanvas.outputBuffer = null;
                }
            } catch (Exception e) {
            }
            System.gc();
            return data;
        }
        return null;
    }

    static byte[] loadRecord(int recordId) {
        RecordStore store = null;
        byte[] data = null;
        try {
            // Opens record store "a", creating it when absent. MIDP record ids start at 1. Any
            // failure returns null, and the store is closed whenever it was opened.
            store = RecordStore.openRecordStore("a", true);
            data = store.getRecord(recordId);
        } catch (Exception e) {
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
        return data;
    }

    /**
     * Turns the row-major byte list into a single [x][y] layer, with width and height from the
     * first two header bytes. Example: width 3, tile (x 2, y 1) comes from byte 1 * 3 + 2 = 5.
     */
    private static byte[][][] decompressTiles(byte[] tiles, byte[] header) {
        int width = header[0] & 0xff;
        int height = header[1] & 0xff;
        byte[][][] layers = new byte[1][width][height];
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                layers[0][x][y] = tiles[y * width + x];
            }
        }
        return layers;
    }

    /**
     * Creates the sprite if needed, reads its data from record resource only when none is loaded
     * yet, and then builds module images for each row that has no images for its flag (flag bit 2
     * for frame images, bit 4 for mask images).
     */
    static Draw loadSprite(Draw sprite, int slot, int resource, int row, boolean keep) {
        if (sprite == null) {
            sprite = new Draw();
        }
        if (sprite.frameData == null) {
            sprite.load(readRecord(resource), 0);
        }
        for (int r = 0; r < sprite.rowCount; r++) {
            boolean loaded = r < sprite.rowCount && ((sprite.frameFlags[r] & 2) != 0 && sprite.frameImages != null && sprite.frameImages[r] != null
                    || (sprite.frameFlags[r] & 4) != 0 && sprite.maskImages != null && sprite.maskImages[r] != null);
            if (!loaded) {
                sprite.buildModuleImages(r, 0, -1, -1, -1, 2);
            }
        }
        return sprite;
    }

    /**
     * True when a key in keys was released within 300 ms of GameCanvas.lastPressTime. The check
     * needs no input lock and a last press that shares a bit with keys; bits 1 to 19 are tested
     * and the first hit ends the search.
     */
    static boolean checkSequence(int keys, int unused) {
        boolean pressed = false;
        if (GameCanvas.inputLockFrames == 0) {
            long now = System.currentTimeMillis();
            if (GameCanvas.lastPressBits != 0 && (GameCanvas.lastPressBits & keys) != 0) {
                for (int bit = 1; bit < 20 && !pressed; bit++) {
                    if ((keys & 1 << bit) != 0) {
                        pressed = GameCanvas.isKeyReleased(bit) && now - GameCanvas.lastPressTime <= 300;
                    }
                }
            }
        }
        return pressed;
    }

    // returns true when the scroll position wrapped around
    public static boolean updateScroll(boolean useKeys) {
        boolean wrapped = false;
        // Scroll speed per unit of frameDelta in 14-bit fixed point: 491 by default, 1638 with
        // keys in 0x4004 held, and -1638 with keys in 0x102, which runs the scroll backwards.
        int speed = 491;
        if (useKeys && (GameCanvas.keyHeldBits & 0x4004) != 0) {
            speed = 1638;
        } else if (useKeys && (GameCanvas.keyHeldBits & 0x102) != 0) {
            speed = -1638;
        }
        // Falling below scrollMin wraps to 5242880 (320 << 14) and reports the wrap. Going above
        // it while running backwards wraps to scrollMin without reporting.
        if ((GameCanvas.scrollPos = (int) (GameCanvas.scrollPos - speed * GameCanvas.frameDelta)) < GameCanvas.scrollMin) {
            GameCanvas.scrollPos = 5242880;
            wrapped = true;
        } else if (GameCanvas.scrollPos > 5242880 && speed < 0) {
            GameCanvas.scrollPos = GameCanvas.scrollMin;
        }
        return wrapped;
    }

    // true when the tile at the given pixel matches the mask (outside the map counts as matching)
    static boolean isBlocked(int x, int y, int mask) {
        int tileX = toTileX(x);
        int tileY = toTileY(y);
        // unlockFlags[3] == 2 turns every tile passable; otherwise tiles outside the grid count as
        // blocked.
        boolean result = GameCanvas.unlockFlags[3] == 2 ? false
                : tileX < GameCanvas.maskGrid.length && tileX >= 0 && tileY < GameCanvas.maskGrid[tileX].length && tileY >= 0
                ? (GameCanvas.maskGrid[tileX][tileY] & mask) != 0 : true;
        GameFlow.resetMap();
        return result;
    }

    static boolean isInsideGrid(short[][] grid, int x, int y) {
        // Plain division truncates toward zero, so pixels -15 to -1 fall in tile 0 and count as
        // inside, unlike the floor conversion in toTileX.
        int tileX = x / 16;
        int tileY = y / 16;
        return tileX < grid.length && tileX >= 0 && tileY < grid[tileX].length && tileY >= 0;
    }

    static boolean checkCollision(int x, int y, int length, int offset, int side, int mask) {
        return GameCanvas.testCollision(x, y, length, offset, side, mask, false);
    }

    /**
     * Samples the area on a grid: the first step on each axis is min(15, size - 1), at least 1,
     * and later steps are 16. Example: width 40 samples x, x + 15 and x + 31. The search stops at
     * the first blocked sample.
     */
    static boolean isAreaBlocked(int x, int y, int w, int h, int mask) {
        boolean blocked = false;
        int right = x + w;
        int bottom = y + h;
        int posY = y;
        while (posY < bottom && !blocked) {
            int posX = x;
            while (posX < right && !blocked) {
                blocked = isBlocked(posX, posY, mask);
                if (posX == x) {
                    posX += Math.max(1, Math.min(15, w - 1));
                    continue;
                }
                posX += 16;
            }
            if (posY == y) {
                posY += Math.max(1, Math.min(15, h - 1));
                continue;
            }
            posY += 16;
        }
        return blocked;
    }

    static boolean isInTouchZone(int x, int y) {
        boolean inside = false;
        if (GameCanvas.touchZones != null) {
            // GameCanvas.touchZones is a flat list of x, y, width, height quads. The right and
            // bottom edges are excluded by isPointInRect, and the first zone that contains the
            // point ends the search.
            for (int i = 0; i < GameCanvas.touchZones.length; i += 4) {
                short zoneX = GameCanvas.touchZones[i];
                short zoneY = GameCanvas.touchZones[i + 1];
                if (inside = isPointInRect(zoneX, zoneY, zoneX + GameCanvas.touchZones[i + 2], zoneY + GameCanvas.touchZones[i + 3], x, y)) {
                    return inside;
                }
            }
        }
        return inside;
    }

    // true when the action has no steps that take more than one frame
    static boolean isInstantAction(int action) {
        // Steps with code 170 or above need several frames, the same split runActions uses.
        // Example: steps 110, 119, 171 return false at the third step.
        int pos = GameCanvas.actionStart[action];
        int left = GameCanvas.actionCount[action];
        int code = GameCanvas.actionCode[pos] & 0xff;
        while (left > 0) {
            if (code >= 170) {
                return false;
            }
            if (--left > 0) {
                pos += 2 + (GameCanvas.actionCode[pos + 1] << 1);
                code = GameCanvas.actionCode[pos] & 0xff;
            }
        }
        return true;
    }

    /**
     * Points the shared interpreter state at the action's first step and runs it at once; returns
     * true only when it finished in this call.
     */
    static boolean startAction(int action) {
        GameCanvas.currentAction = action;
        GameCanvas.actionPos = GameCanvas.actionStart[action];
        GameCanvas.actionsLeft = GameCanvas.actionCount[action];
        return runActions();
    }

    // executes action steps until one needs several frames; returns true when all steps are done
    private static boolean runActions() {
        // Each step is code, size, then size shorts; args is the offset of the first short.
        // Instant steps (below 170) run in this loop, and the first multi-frame step ends it.
        int code = GameCanvas.actionCode[GameCanvas.actionPos] & 0xff;
        int args = GameCanvas.actionPos + 2;
        boolean finished = false;
        boolean jumped = false;
        // While skipping, steps with visual or timed effects are skipped or resolved at once.
        boolean skipping = GameCanvas.fastForward || GameCanvas.currentScreen == 2;
        while (GameCanvas.actionsLeft > 0 && code < 170) {
            switch (code) {
                case 110:
                    GameFlow.startMovement(readShort(GameCanvas.actionCode, args), readShort(GameCanvas.actionCode, args + 2), readShort(GameCanvas.actionCode, args + 4), readShort(GameCanvas.actionCode, args + 6));
                    break;
                case 111: {
                    // place the player next to the active object
                    short side = readShort(GameCanvas.actionCode, args);
                    short distance = readShort(GameCanvas.actionCode, args + 2);
                    if (GameCanvas.activeObject != null) {
                        // Positions the player beside the active object's tile centre: side 0 is
                        // one tile above with distance tiles of x offset; side 1 adds the door's
                        // height in tiles (type 15, attribute 3); side 2 is one tile left; side 3
                        // adds the door's width in tiles (attribute 2). Example: side 0, distance
                        // 2 gives (x + 40, y - 8).
                        int px = (GameCanvas.activeObject.sprite.x >> 14) + 8;
                        int py = (GameCanvas.activeObject.sprite.y >> 14) + 8;
                        if (side == 0) {
                            px += distance << 4;
                            py -= 16;
                        } else if (side == 1) {
                            px += distance << 4;
                            if (GameCanvas.activeObject.type == 15) {
                                py += GameCanvas.activeObject.attributes[3] << 4;
                            }
                        } else if (side == 2) {
                            px -= 16;
                            py += distance << 4;
                        } else if (side == 3) {
                            if (GameCanvas.activeObject.type == 15) {
                                px += GameCanvas.activeObject.attributes[2] << 4;
                            }
                            py += distance << 4;
                        }
                        GameCanvas.playerUnit.sprite.setPosition(px, py);
                    }
                    break;
                }
                case 112: {
                    short type = readShort(GameCanvas.actionCode, args);
                    short id = readShort(GameCanvas.actionCode, args + 2);
                    short value = readShort(GameCanvas.actionCode, args + 4);
                    GameObject obj;
                    if ((obj = GameCanvas.findObject(type, id)) != null) {
                        // Stores the value in attribute 6 and sets attribute 8 to 1.
                        obj.attributes[6] = value;
                        obj.attributes[8] = 1;
                    }
                    break;
                }
                case 113: {
                    short index = readShort(GameCanvas.actionCode, args);
                    short value = readShort(GameCanvas.actionCode, args + 2);
                    // The attribute written depends on the item type (22 uses 5, 23 uses 3, 26
                    // uses 1); other types are left unchanged.
                    switch (GameCanvas.itemList[index].type) {
                        case 22:
                            GameCanvas.itemList[index].attributes[5] = value;
                            break;
                        case 23:
                            GameCanvas.itemList[index].attributes[3] = value;
                            break;
                        case 26:
                            GameCanvas.itemList[index].attributes[1] = value;
                            break;
                    }
                    break;
                }
                case 114: {
                    short index = readShort(GameCanvas.actionCode, args);
                    short value = readShort(GameCanvas.actionCode, args + 2);
                    // Type 34 items take the value in attribute 3, others in attribute 0; a
                    // type-23 item then has its timer recomputed by LevelSpawner.updateTimer.
                    int attribute = GameCanvas.itemList[index].type == 34 ? 3 : 0;
                    GameCanvas.itemList[index].attributes[attribute] = value;
                    if (GameCanvas.itemList[index].type == 23) {
                        LevelSpawner.updateTimer(GameCanvas.itemList[index].attributes);
                    }
                    break;
                }
                case 115: {
                    short index = readShort(GameCanvas.actionCode, args);
                    short attribute = readShort(GameCanvas.actionCode, args + 2);
                    short value = readShort(GameCanvas.actionCode, args + 4);
                    GameObject obj;
                    if ((obj = GameCanvas.objectList1[index]) != null) {
                        obj.attributes[attribute] = value;
                        // Writing attribute 8 of an object with attribute 11 set also manages its
                        // timer in attribute 18: value 1 allocates one if there is none, any other
                        // value frees it. Both paths set attribute 11 to 1.
                        if (attribute == 8 && obj.attributes[11] != 0) {
                            if (value == 1) {
                                obj.attributes[11] = 1;
                                if (obj.attributes[18] < 0) {
                                    obj.attributes[18] = allocTimer();
                                }
                                break;
                            }
                            obj.attributes[11] = 1;
                            if (obj.attributes[18] >= 0) {
                                GameFlow.clearTimer(obj.attributes[18]);
                                obj.attributes[18] = -1;
                            }
                        }
                    }
                    break;
                }
                case 116: {
                    short index = readShort(GameCanvas.actionCode, args);
                    short attribute = readShort(GameCanvas.actionCode, args + 2);
                    short amount = readShort(GameCanvas.actionCode, args + 4);
                    // Adds to the attribute rather than replacing it; the slot in objectList1 must
                    // be filled.
                    GameCanvas.objectList1[index].attributes[attribute] += amount;
                    break;
                }
                case 118: {
                    // move an object to a tile, a waypoint or beside another object
                    short type = readShort(GameCanvas.actionCode, args);
                    short id = readShort(GameCanvas.actionCode, args + 2);
                    short tileX = readShort(GameCanvas.actionCode, args + 4);
                    short tileY = readShort(GameCanvas.actionCode, args + 6);
                    short targetType = readShort(GameCanvas.actionCode, args + 8);
                    short targetId = readShort(GameCanvas.actionCode, args + 10);
                    short side = readShort(GameCanvas.actionCode, args + 12);
                    boolean linked = readShort(GameCanvas.actionCode, args + 16) == 1;
                    GameObject obj;
                    // Only these types are taken off the collision grid before moving and put back
                    // after; other objects are moved without touching the grid.
                    boolean relocate = (obj = GameCanvas.findObject(type, id)) != null && (obj.type == 15 || obj.type == 10 || obj.type == 11 || obj.type == 12 || obj.type == 13
                            || obj.type == 17 || obj.type == 13 || obj.type == 5);
                    if (obj != null) {
                        if (relocate) {
                            if (obj.type == 5) {
                                GameCanvas.updateTile(obj, 1);
                            } else {
                                GameFlow.removeFromGrid(obj);
                            }
                        }
                        // Target type 4 names a waypoint. A valid target object places this object
                        // on it, shifted one pixel (16384 in shifted units) right for side 1 or
                        // left otherwise. With no target, the object goes to the centre of tile
                        // (tileX, tileY).
                        if (targetType == 4) {
                            short wx = GameCanvas.waypoints[targetId][0];
                            short wy = GameCanvas.waypoints[targetId][1];
                            obj.sprite.setPosition(wx, wy);
                        } else if (targetType >= 0 && targetId >= 0) {
                            GameObject target;
                            if ((target = GameCanvas.findObject(targetType, targetId)) != null) {
                                obj.sprite.x = target.sprite.x;
                                obj.sprite.y = target.sprite.y;
                                if (side == 1) {
                                    obj.sprite.x += 16384;
                                } else {
                                    obj.sprite.x -= 16384;
                                }
                                // A linked door stores its target in attributes 22 and 23; an
                                // unlinked door has both reset to -1.
                                if (linked && obj.type == 15) {
                                    obj.attributes[22] = targetId;
                                    obj.attributes[23] = targetType;
                                }
                            }
                        } else {
                            obj.sprite.setPosition((tileX << 4) + 8, (tileY << 4) + 8);
                        }
                        if (!linked && obj.type == 15) {
                            obj.attributes[22] = -1;
                            obj.attributes[23] = -1;
                        }
                        if (relocate) {
                            if (obj.type == 5) {
                                GameCanvas.updateTile(obj, 0);
                                break;
                            }
                            GameFlow.addToGrid(obj, true);
                            // push effects overlapped by the moved object out of the way
                            GameObject[] effects = GameCanvas.enemyList;
                            int left = obj.sprite.x >> 14;
                            int top = obj.sprite.y >> 14;
                            // Moved object's box in pixels, with width and height from attributes
                            // 2 and 3 in tiles.
                            int right = left + (obj.attributes[2] << 4);
                            int bottom = top + (obj.attributes[3] << 4);
                            for (int e = 0; e < effects.length; e++) {
                                GameObject effect;
                                if ((effect = effects[e]).type == 5 && UnitRules.isActionable(effect)) {
                                    // An enemy's box comes from its animation data: entries 31 and
                                    // 32 give width and height, and entry 30 a vertical offset. It
                                    // is widened to whole tiles before the overlap test.
                                    int effectW = getAnimFrame(GameObject.currentKind = effect.attributes[0], 31);
                                    int effectH = getAnimFrame(GameObject.currentKind, 32);
                                    int effectTop = (effect.sprite.y >> 14) - (effectH >> 1) + getAnimFrameSigned(GameObject.currentKind, 30);
                                    int effectLeft = (effect.sprite.x >> 14) - (effectW >> 1);
                                    if (boxesOverlap(left, top, right, bottom, tileOriginX(effectLeft, effectTop),
                                            tileOriginY(effectLeft, effectTop), tileOriginX(effectLeft + effectW - 1, effectTop) + 16, tileOriginY(effectLeft, effectTop + effectH - 1) + 16)) {
                                        int offsetY = (effectH >> 1) - getAnimFrameSigned(GameObject.currentKind, 30);
                                        int offsetX = effectW >> 1;
                                        // Only enemies now standing on blocked ground are pushed.
                                        // Four probes start one tile away from the enemy's centre
                                        // in each direction.
                                        if (GameObject.isBlockedAt(effect, 0)) {
                                            int savedX = effect.sprite.x;
                                            int savedY = effect.sprite.y;
                                            int centerX = (effect.sprite.x >> 14) - offsetX + (effectW >> 1);
                                            int centerY = (effect.sprite.y >> 14) - offsetY + (effectH >> 1);
                                            int west = centerX - 16;
                                            int east = centerX + 16;
                                            int north = centerY - 16;
                                            int south = centerY + 16;
                                            int dir = 0;
                                            int tried = 0;
                                            // 21790 is 0x102 | 0x4004 | 0x1010 | 0x408, so the
                                            // search ends once every direction is exhausted or a
                                            // direction is chosen.
                                            while (dir == 0 && tried != 21790) {
                                                if ((tried & 0x102) == 0) {
                                                    if (isInsideGrid(GameCanvas.maskGrid, centerX, north)) {
                                                        int tile;
                                                        // A probe tile with none of 0x492 set is free and
                                                        // picks its direction. A tile with bit 0x80 set lets
                                                        // that probe look one tile further. Any other tile,
                                                        // or leaving the grid, exhausts the direction.
                                                        if (((tile = getTileAt(centerX, north)) & 0x492) == 0) {
                                                            dir = 16388;
                                                        } else if ((tile & 0x80) != 0) {
                                                            north -= 16;
                                                        } else {
                                                            tried |= 0x102;
                                                        }
                                                    } else {
                                                        tried |= 0x102;
                                                    }
                                                }
                                                if (dir == 0 && (tried & 0x4004) == 0) {
                                                    if (isInsideGrid(GameCanvas.maskGrid, centerX, south)) {
                                                        int tile;
                                                        if (((tile = getTileAt(centerX, south)) & 0x492) == 0) {
                                                            dir = 258;
                                                        } else if ((tile & 0x80) != 0) {
                                                            south += 16;
                                                        } else {
                                                            tried |= 0x4004;
                                                        }
                                                    } else {
                                                        tried |= 0x4004;
                                                    }
                                                }
                                                if (dir == 0 && (tried & 0x1010) == 0) {
                                                    if (isInsideGrid(GameCanvas.maskGrid, east, centerY)) {
                                                        int tile;
                                                        if (((tile = getTileAt(east, centerY)) & 0x492) == 0) {
                                                            dir = 1032;
                                                        } else if ((tile & 0x80) != 0) {
                                                            east += 16;
                                                        } else {
                                                            tried |= 0x1010;
                                                        }
                                                    } else {
                                                        tried |= 0x1010;
                                                    }
                                                }
                                                if (dir == 0 && (tried & 0x408) == 0) {
                                                    if (isInsideGrid(GameCanvas.maskGrid, west, centerY)) {
                                                        int tile;
                                                        if (((tile = getTileAt(west, centerY)) & 0x492) == 0) {
                                                            dir = 4112;
                                                        } else if ((tile & 0x80) != 0) {
                                                            west -= 16;
                                                        } else {
                                                            tried |= 0x408;
                                                        }
                                                    } else {
                                                        tried |= 0x408;
                                                    }
                                                }
                                                if (dir != 0) {
                                                    GameCanvas.updateTile(effect, 1);
                                                    // The enemy is lifted from the grid, moved with
                                                    // collision mask 1426 (0x592) and no published
                                                    // collisions, then put back. A move that leaves it
                                                    // still blocked (mask 256) is undone, and the
                                                    // direction from GameObject.oppositeDirection is
                                                    // marked tried.
                                                    moveObject(effect, offsetX, offsetY, effectW, effectH, dir, 1426, false);
                                                    if (GameObject.isBlockedAt(effect, 256)) {
                                                        tried |= GameObject.oppositeDirection(dir);
                                                        dir = 0;
                                                        effect.sprite.x = savedX;
                                                        effect.sprite.y = savedY;
                                                    }
                                                    GameCanvas.updateTile(effect, 0);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    break;
                }
                case 119:
                    GameFlow.showMessage(readShort(GameCanvas.actionCode, args), readShort(GameCanvas.actionCode, args + 2), readShort(GameCanvas.actionCode, args + 4));
                    break;
                case 121:
                    // Compares object (type 1, id from args + 12); 122 below compares object (0,
                    // 0). A jump replaces the current action, so the step counter is not touched
                    // for this step.
                    jumped = checkAttribute(1, readShort(GameCanvas.actionCode, args + 12), readShort(GameCanvas.actionCode, args), readShort(GameCanvas.actionCode, args + 2), readShort(GameCanvas.actionCode, args + 4),
                            readShort(GameCanvas.actionCode, args + 6), readShort(GameCanvas.actionCode, args + 8));
                    break;
                case 122:
                    jumped = checkAttribute(0, 0, readShort(GameCanvas.actionCode, args), readShort(GameCanvas.actionCode, args + 2), readShort(GameCanvas.actionCode, args + 4), readShort(GameCanvas.actionCode, args + 6),
                            readShort(GameCanvas.actionCode, args + 8));
                    break;
                case 123: {
                    short attribute = readShort(GameCanvas.actionCode, args);
                    short value = readShort(GameCanvas.actionCode, args + 2);
                    GameCanvas.playerUnit.attributes[attribute] = value;
                    // Attribute 1 of the player needs a refresh through GameFlow.refreshPlayer.
                    if (attribute == 1) {
                        GameFlow.refreshPlayer(GameCanvas.playerUnit);
                    }
                    break;
                }
                case 125: {
                    short id = readShort(GameCanvas.actionCode, args);
                    short attribute = readShort(GameCanvas.actionCode, args + 2);
                    short value = readShort(GameCanvas.actionCode, args + 4);
                    GameObject obj;
                    if ((obj = GameCanvas.findObject(2, id)) != null) {
                        obj.attributes[attribute] = value;
                        // Same timer handling as code 115 for a type-15 object found as type 2,
                        // with attribute 9 set to 1 instead of 11.
                        if (obj.type == 15 && attribute == 8 && obj.attributes[11] != 0) {
                            if (value == 1) {
                                obj.attributes[9] = 1;
                                if (obj.attributes[18] < 0) {
                                    obj.attributes[18] = allocTimer();
                                }
                                break;
                            }
                            obj.attributes[9] = 1;
                            if (obj.attributes[18] >= 0) {
                                GameFlow.clearTimer(obj.attributes[18]);
                                obj.attributes[18] = -1;
                            }
                        }
                    }
                    break;
                }
                case 126:
                    if (GameCanvas.activeObject != null) {
                        GameCanvas.activeObject.attributes[8] = 0;
                    }
                    break;
                case 129: {
                    short attribute = readShort(GameCanvas.actionCode, args);
                    short amount = readShort(GameCanvas.actionCode, args + 2);
                    GameCanvas.playerUnit.attributes[attribute] += amount;
                    break;
                }
                case 135: {
                    short size = readShort(GameCanvas.actionCode, args);
                    // A formation holds at most 10 rings.
                    if (size > 10) {
                        size = 10;
                    }
                    GameCanvas.formationSize[0] = (byte) size;
                    break;
                }
                case 136: {
                    short index = readShort(GameCanvas.actionCode, args);
                    short type = readShort(GameCanvas.actionCode, args + 2);
                    short value = readShort(GameCanvas.actionCode, args + 4);
                    short range = readShort(GameCanvas.actionCode, args + 6);
                    short flags = readShort(GameCanvas.actionCode, args + 8);
                    // Defines ring index of the formation: type, value, range and flags, with its
                    // kill count reset.
                    GameCanvas.hitCounts[0][index] = (byte) type;
                    GameCanvas.killCounts[0][index] = 0;
                    GameCanvas.formationValues[0][index] = value;
                    GameCanvas.formationRanges[0][index] = (byte) range;
                    GameCanvas.formationFlags[0][index] = (byte) flags;
                    break;
                }
                case 137: {
                    int total = 0;
                    // The formation radius is the sum of all ring ranges, stored squared and
                    // plain. Example: ranges 20 and 30 give 50 and 2500. Formation slots are then
                    // cleared and every enemy's slot (attribute 11) is set to -1.
                    int size = GameCanvas.formationSize[0] & 0xff;
                    for (int i = 0; i < size; i++) {
                        total += GameCanvas.formationRanges[0][i] & 0xff;
                    }
                    GameCanvas.formationRadius[0][1] = total * total;
                    GameCanvas.formationRadius[0][2] = total;
                    for (int i = 0; i < GameCanvas.formationSlots.length; i++) {
                        GameCanvas.formationSlots[i] = -1;
                    }
                    GameCanvas.formationCount = 0;
                    for (int i = 0; i < GameCanvas.enemyList.length; i++) {
                        GameCanvas.enemyList[i].attributes[11] = -1;
                    }
                    break;
                }
                case 138: {
                    short mode;
                    UnitRules.updateFlagBits(mode = readShort(GameCanvas.actionCode, args));
                    // 0x7d holds bits 0 and 2 to 6, and 0x38 bits 3 to 5, so a new target is
                    // selected only for modes 0, 2 and 6.
                    if ((0x7d & 1 << mode) != 0 && (1 << mode & 0x38) == 0) {
                        GameObject.selectTarget(GameCanvas.playerUnit, mode, GameObject.selectedIndex);
                    }
                    break;
                }
                case 139:
                    UnitRules.onFlagCleared(readShort(GameCanvas.actionCode, args));
                    break;
                case 140: {
                    // The amount is shifted into the 14-bit scale before being applied; a first
                    // stat at or below 0 puts the player into state 6.
                    Battle.applyStatChange(GameCanvas.playerUnit, readShort(GameCanvas.actionCode, args), readShort(GameCanvas.actionCode, args + 2) << 14);
                    if (Battle.getStat(GameCanvas.playerUnit, 0) <= 0) {
                        GameObject.setPlayerState(6, GameCanvas.playerUnit);
                    }
                    break;
                }
                case 141:
                    GameCanvas.exitRequested = true;
                    break;
                case 145: {
                    short index = readShort(GameCanvas.actionCode, args);
                    short op = readShort(GameCanvas.actionCode, args + 2);
                    if (index >= 0) {
                        GameObject obj = GameCanvas.doorList[index];
                        switch (op) {
                            case 0:
                                GameFlow.removeFromGrid(obj);
                                break;
                            case 1:
                                GameFlow.addToGrid(obj, false);
                                break;
                        }
                    }
                    break;
                }
                case 147: {
                    short group;
                    // A negative group dispatches the behaviour to one object found as type 3.
                    // Otherwise every enemy spawned by a type-29 gate of the group (indices from
                    // attribute 16, count attribute 5) and every listed member of the group
                    // receives it.
                    if ((group = readShort(GameCanvas.actionCode, args + 4)) < 0) {
                        short id = readShort(GameCanvas.actionCode, args);
                        short behaviour = readShort(GameCanvas.actionCode, args + 2);
                        GameObject obj;
                        if ((obj = GameCanvas.findObject(3, id)) != null) {
                            UnitRules.dispatchEvent(obj, behaviour);
                        }
                        break;
                    }
                    short behaviour = readShort(GameCanvas.actionCode, args + 2);
                    for (int gate = findGateIndex(group, 0); gate > -1; gate++, gate = findGateIndex(group, gate)) {
                        GameObject gateObj = GameCanvas.itemList[gate];
                        int first = gateObj.attributes[16];
                        int last = first + gateObj.attributes[5];
                        for (int e = first; e < last; e++) {
                            UnitRules.dispatchEvent(GameCanvas.enemyList[e], behaviour);
                        }
                    }
                    for (int m = 0; m < GameCanvas.groupSizes[group]; m++) {
                        UnitRules.dispatchEvent(GameCanvas.enemyList[GameCanvas.groupMembers[group][m]], behaviour);
                    }
                    break;
                }
                case 149:
                    GameObject.setPlayerState(0, GameCanvas.playerUnit);
                    // A zero flag shows screen 15 and loads the given level next; otherwise menu
                    // 12 opens over a filled background. Either way the interpreter returns true
                    // at once, skipping the step and stack bookkeeping.
                    if (readShort(GameCanvas.actionCode, args + 2) == 0) {
                        GameCanvas.nextLevel = readShort(GameCanvas.actionCode, args);
                        GameCanvas.showScreen(15);
                        GameFlow.playSound(6);
                    } else {
                        GameFlow.fillBackground(GameCanvas.bufferGraphics, 0, 0, 240, 321, 0x340A04, 0, 16, 3);
                        GameCanvas.openMenu(12, true);
                    }
                    return true;
                case 151: {
                    short index = readShort(GameCanvas.actionCode, args);
                    short value = readShort(GameCanvas.actionCode, args + 2);
                    if (index >= 0) {
                        GameObject.setSubAction(GameCanvas.triggerList[index], value);
                    }
                    break;
                }
                case 152:
                    GameObject.setPlayerState(19, GameCanvas.playerUnit);
                    break;
                case 153:
                    GameObject.setPlayerState(readShort(GameCanvas.actionCode, args), GameCanvas.playerUnit);
                    break;
                case 156: {
                    short index = readShort(GameCanvas.actionCode, args);
                    short value = readShort(GameCanvas.actionCode, args + 2);
                    // GameCanvas.itemTable holds 6 entries per item; field 4 is set and the map is
                    // refreshed.
                    GameCanvas.itemTable[index * 6 + 4] = value;
                    GameFlow.refreshMap(GameCanvas.mapState);
                    break;
                }
                case 157: {
                    GameObject obj;
                    // Units are scattered only when not skipping and both counts are below their
                    // limits (attribute 13 below 5, attribute 14 below 4).
                    if (!skipping && ((obj = GameCanvas.itemList[readShort(GameCanvas.actionCode, args)]).attributes[13] < obj.attributes[5] && obj.attributes[14] < obj.attributes[4])) {
                        obj.attributes[0] = 1;
                        LevelSpawner.scatterUnits(obj.attributes, obj.sprite.x >> 14, obj.sprite.y >> 14);
                    }
                    break;
                }
                case 158:
                    GameCanvas.itemList[readShort(GameCanvas.actionCode, args)].attributes[18] = 1;
                    break;
                case 161: {
                    short index = readShort(GameCanvas.actionCode, args);
                    short op = readShort(GameCanvas.actionCode, args + 2);
                    if (index >= 0) {
                        GameObject obj = GameCanvas.triggerList[index];
                        switch (op) {
                            case 0:
                                GameFlow.removeFromGrid(obj);
                                break;
                            case 1:
                                GameFlow.addToGrid(obj, false);
                                break;
                        }
                    }
                    break;
                }
                case 162:
                    GameObject.setPlayerState(6, GameCanvas.playerUnit);
                    break;
                default:
                    break;
            }
            // A jump has already loaded the new action, so the counter and position are left as
            // they are.
            if (!jumped) {
                GameCanvas.actionsLeft--;
                // code 120 calls another action and returns here afterwards
                boolean call = code == 120;
                // The action ran out: with a caller on the stack, the action is finished and the
                // caller resumed; with none, the loop ends and the finish is handled after it.
                if (GameCanvas.actionsLeft <= 0 && !call) {
                    if (GameCanvas.actionStackTop >= 0) {
                        if (!skipping) {
                            GameFlow.finishAction(GameCanvas.currentAction);
                        }
                        GameFlow.popAction();
                    }
                } else {
                    // Next step is at pos + 2 + 2 * size.
                    if (GameCanvas.actionsLeft > 0) {
                        GameCanvas.actionPos += 2 + (GameCanvas.actionCode[GameCanvas.actionPos + 1] << 1);
                    }
                    if (call) {
                        // The return point packs the next step position in the high 32 bits, the
                        // remaining steps in bits 16 to 31 and the action index in the low 16. The
                        // stack holds 10 entries (top 0 to 9); a full stack prints a warning and
                        // the call still goes ahead.
                        if (GameCanvas.actionStackTop < 9) {
                            GameCanvas.actionStackTop++;
                            GameCanvas.actionStack[GameCanvas.actionStackTop] = (long) GameCanvas.actionPos << 32 | (GameCanvas.actionsLeft & 0xffff) << 16 | GameCanvas.currentAction & 0xffff;
                        } else {
                            System.out.println("WARNING: Action stack size GameObjInteractionsDefs.k_ACTIONSSTACK_LEN is too small");
                        }
                        short target;
                        // args still points at this step, so the called action's index is read
                        // from it after the position moved on.
                        GameCanvas.currentAction = target = readShort(GameCanvas.actionCode, args);
                        GameCanvas.actionPos = GameCanvas.actionStart[target];
                        GameCanvas.actionsLeft = GameCanvas.actionCount[target];
                    }
                }
            }
            jumped = false;
            if (GameCanvas.actionsLeft > 0) {
                code = GameCanvas.actionCode[GameCanvas.actionPos] & 0xff;
                args = GameCanvas.actionPos + 2;
            }
        }
        // Steps remain, so the loop stopped on a code of 170 or above, which is set up here and
        // advanced each frame by advanceAction.
        if (GameCanvas.actionsLeft > 0) {
            // start a step that runs over several frames
            switch (code) {
                case 170: {
                    // A flag of 1 passes 0 as the last argument of startMovement, any other value
                    // -1.
                    int wait = readShort(GameCanvas.actionCode, args + 6) == 1 ? 0 : -1;
                    GameFlow.startMovement(readShort(GameCanvas.actionCode, args), readShort(GameCanvas.actionCode, args + 2), readShort(GameCanvas.actionCode, args + 4), wait);
                    break;
                }
                case 171:
                    if (!skipping) {
                        short show = readShort(GameCanvas.actionCode, args + 18);
                        GameCanvas.dialogReady = false;
                        // Show flag 0 sets up nothing, and advanceAction then finishes the step at
                        // once.
                        if (show == 1) {
                            short textId = readShort(GameCanvas.actionCode, args);
                            int textIndex;
                            if ((textIndex = readShort(GameCanvas.actionCode, args + 2)) < 0) {
                                textIndex = GameCanvas.activeObject.attributes[3];
                            }
                            int speakerId = readShort(GameCanvas.actionCode, args + 4);
                            short style = readShort(GameCanvas.actionCode, args + 8);
                            short speakerSlot = readShort(GameCanvas.actionCode, args + 12);
                            int who = speakerId;
                            GameCanvas.speaker = null;
                            // Speaker -1 is the active object. Otherwise a non-negative slot picks
                            // from objectList1, an id differing from the player's attribute 6 is
                            // searched by attribute 4, and a matching id is the player.
                            if (who == -1) {
                                GameCanvas.speaker = GameCanvas.activeObject;
                            } else if (speakerSlot > -1) {
                                GameCanvas.speaker = GameCanvas.objectList1[speakerSlot];
                            } else if (GameCanvas.playerUnit.attributes[6] != who) {
                                for (int i = 0; i < GameCanvas.objectList1.length; i++) {
                                    if (GameCanvas.objectList1[i].attributes[4] == who) {
                                        GameCanvas.speaker = GameCanvas.objectList1[i];
                                        break;
                                    }
                                }
                            } else {
                                GameCanvas.speaker = GameCanvas.playerUnit;
                            }
                            if (GameCanvas.speaker != null) {
                                GameCanvas.positionList[7].setAnim(6);
                            }
                            if (speakerId < 0) {
                                speakerId = GameCanvas.activeObject.attributes[4];
                            }
                            GameCanvas.dialogFlag = readShort(GameCanvas.actionCode, args + 10) == 1;
                            Draw[] fonts = GameCanvas.drawSets;
                            GameCanvas.dialogPage = 0;
                            GameCanvas.dialogTextId = textId;
                            GameCanvas.dialogTextIndex = textIndex;
                            GameCanvas.dialogLines = null;
                            GameCanvas.dialogLine = 0;
                            GameCanvas.dialogSpeakerId = speakerId;
                            GameCanvas.dialogStyle = style;
                            GameCanvas.dialogSpeed = 2;
                            GameCanvas.dialogWaiting = false;
                            GameCanvas.dialogRedraw = true;
                            GameCanvas.dialogTicks = 0;
                            GameCanvas.dialogState = 0;
                            GameCanvas.dialogFlags = 0;
                            // Column 2 of the speaker's row sets the text speed: 1 halves it (2 to
                            // 1), 2 doubles it (to 4), and 3 sets flag 0x10, which advanceAction
                            // uses to delay the dialog by 300 ms on a timer.
                            switch (GameCanvas.speakerTable[GameCanvas.dialogSpeakerId][2]) {
                                case 1:
                                    GameCanvas.dialogSpeed >>= 1;
                                    break;
                                case 2:
                                    GameCanvas.dialogSpeed <<= 1;
                                    break;
                                case 3:
                                    GameCanvas.dialogFlags |= 0x10;
                                    if (GameCanvas.dialogTimer == -1) {
                                        GameCanvas.dialogTimer = allocTimer();
                                    }
                                    break;
                                default:
                                    break;
                            }
                            int portraitHeight = 1 + abs(getCurrentFrameValue(GameCanvas.spriteList[18], 2, 0));
                            GameCanvas.positionList[3].setAnim(1);
                            getTileBounds(GameCanvas.spriteList[0], 1);
                            GameCanvas.dialogBoxHeight = 33;
                            // The box sits above the portrait. Example: portrait height 25 gives y
                            // = 320 - 33 - 20 - 10 - 25 = 232.
                            GameCanvas.positionList[3].setPosition(215, 320 - GameCanvas.dialogBoxHeight - 20 - 10 - portraitHeight);
                            fonts[0].setStyle(4);
                            GameCanvas.dialogVisible = true;
                            GameCanvas.dialogReady = true;
                        }
                    }
                    break;
                case 173:
                    GameFlow.showMessage(readShort(GameCanvas.actionCode, args), readShort(GameCanvas.actionCode, args + 2), readShort(GameCanvas.actionCode, args + 4));
                    break;
                case 174:
                    if (!skipping) {
                        short stat = readShort(GameCanvas.actionCode, args);
                        short amount = readShort(GameCanvas.actionCode, args + 2);
                        // The change is spread over 500 ms: the pending total holds the magnitude
                        // in shifted units and the rate is the signed change per millisecond.
                        // Example: amount 10 gives pending 163840 and rate 327.
                        GameCanvas.statPending[stat] += abs(amount) << 14;
                        GameCanvas.statRate[stat] = (amount << 14) / 500;
                    }
                    break;
                case 176: {
                    short large = readShort(GameCanvas.actionCode, args);
                    short resize = readShort(GameCanvas.actionCode, args + 2);
                    short flag = readShort(GameCanvas.actionCode, args + 4);
                    GameCanvas.bannerLarge = large == 1;
                    GameCanvas.bannerVisible = true;
                    if (flag == 0) {
                        GameCanvas.bannerFlag = false;
                    } else {
                        GameCanvas.bannerFlag = true;
                    }
                    // Resize sets the banner straight to its full height, so the next
                    // advanceAction reaches the limit and finishes.
                    if (resize == 1) {
                        GameCanvas.bannerHeight = GameCanvas.bannerLarge ? 160 : 42;
                    }
                    break;
                }
                case 180:
                    if (!skipping) {
                        // The first wait allocates the timer; later waits restart the existing
                        // one.
                        if (GameCanvas.waitTimer < 0) {
                            GameCanvas.waitTimer = allocTimer();
                            break;
                        }
                        GameFlow.resetTimer(GameCanvas.waitTimer);
                    }
                    break;
                case 184: {
                    // walk the player to a waypoint
                    GameObject player = GameCanvas.playerUnit;
                    short point = readShort(GameCanvas.actionCode, args);
                    short wx = GameCanvas.waypoints[point][0];
                    short wy = GameCanvas.waypoints[point][1];
                    if (skipping) {
                        player.sprite.setPosition(wx, wy);
                        break;
                    }
                    // While the route budget is 0, enemy paths are released one at a time; the
                    // loop re-reads the budget, so it stops once a release raises it.
                    for (int i = 0; GameCanvas.routeBudget == 0 && i < GameCanvas.enemyList.length; i++) {
                        if (GameCanvas.enemyList[i].attributes[34] >= 0) {
                            GameFlow.releasePath(GameCanvas.enemyList[i].attributes[34]);
                            GameCanvas.enemyList[i].attributes[34] = -1;
                        }
                    }
                    // A route is planned from the player's pixel position; if none can be stored,
                    // the player is placed on the waypoint at once.
                    player.attributes[21] = planRoute(player.sprite.x >> 14, player.sprite.y >> 14, GameObject.facingMask, wx, wy);
                    if (player.attributes[21] < 0) {
                        player.sprite.setPosition(wx, wy);
                        break;
                    }
                    GameObject.setPlayerState(1, player);
                    break;
                }
                default:
                    break;
            }
            // Row 1 on the current screen marks actions as still running; row 0 after the last
            // step marks them done.
            GameFlow.setScreen(GameCanvas.currentScreen, 1);
        } else {
            if (!skipping) {
                GameFlow.finishAction(GameCanvas.currentAction);
            }
            GameFlow.setScreen(GameCanvas.currentScreen, 0);
            finished = true;
            GameCanvas.actionsRunning = false;
            if (GameCanvas.endAction == 1) {
                GameFlow.onActionsDone();
            }
        }
        return finished;
    }

    // advances the current multi-frame action step; returns true when all actions are done
    static boolean advanceAction() {
        // Called once per frame while a multi-frame step is current; checks whether that step has
        // finished, and if so moves on through runActions. Returns true only when all actions are
        // done.
        boolean finished = false;
        boolean skipping = GameCanvas.fastForward || GameCanvas.currentScreen == 2;
        int code = GameCanvas.actionCode[GameCanvas.actionPos] & 0xff;
        int args = GameCanvas.actionPos + 2;
        boolean done;
        switch (code) {
            case 170:
                if (!skipping) {
                    short type = readShort(GameCanvas.actionCode, args);
                    short id = readShort(GameCanvas.actionCode, args + 2);
                    GameObject obj = GameCanvas.findObject(type, id);
                    // The step ends once the moved object's sprite reports finished, or the object
                    // no longer exists.
                    done = obj == null || obj.sprite.isFinished();
                } else {
                    done = true;
                }
                break;
            case 171:
                if (readShort(GameCanvas.actionCode, args + 18) != 0) {
                    boolean pagesDone = false;
                    if (GameCanvas.speaker != null) {
                        if (GameCanvas.positionList[7].frame != 6) {
                            GameCanvas.positionList[7].setAnim(6);
                        } else {
                            GameCanvas.positionList[7].update();
                        }
                    }
                    // Dialog state 0 waits for the optional 300 ms delay, state 1 reads keys and
                    // turns pages, and state 2 closes the dialog.
                    switch (GameCanvas.dialogState) {
                        case 0:
                            if ((GameCanvas.dialogFlags & 0x10) != 0) {
                                if (isTimerExpired(GameCanvas.dialogTimer, 300)) {
                                    GameFlow.clearTimer(GameCanvas.dialogTimer);
                                    GameCanvas.dialogTimer = -1;
                                    GameCanvas.dialogState = 1;
                                }
                                break;
                            }
                            GameCanvas.dialogState = 1;
                            break;
                        case 1:
                            // The first press of 0x820 starts the page-turn wait. After 5 more
                            // ticks the next line is shown, or, on the last page, the dialog moves
                            // to state 2.
                            if ((GameCanvas.keyBits & 0x820) != 0) {
                                if (!GameCanvas.dialogWaiting) {
                                    GameCanvas.dialogWaiting = true;
                                    GameFlow.resetTimer(GameCanvas.dialogTimer);
                                } else if (GameCanvas.dialogTicks >= 5) {
                                    GameCanvas.dialogTicks = 0;
                                    if (!GameCanvas.dialogLastPage) {
                                        GameCanvas.dialogLine++;
                                        GameCanvas.dialogWaiting = false;
                                    } else {
                                        GameCanvas.dialogState = 2;
                                        GameCanvas.dialogLine = 0;
                                        GameCanvas.dialogWaiting = false;
                                        GameCanvas.dialogRedraw = true;
                                    }
                                }
                            }
                            if (GameCanvas.dialogWaiting) {
                                GameCanvas.positionList[3].update();
                                GameCanvas.dialogTicks++;
                            }
                            break;
                        case 2:
                            pagesDone = true;
                            break;
                        default:
                            break;
                    }
                    // Skipping closes the dialog at once; closing also clears the speaker and
                    // keys.
                    boolean closed = pagesDone || skipping;
                    if (closed) {
                        GameCanvas.speaker = null;
                        GameCanvas.dialogVisible = false;
                        GameFlow.clearKeys(1);
                    }
                    done = closed;
                    break;
                }
                // no dialog shown: continue as default
            default:
                done = true;
                break;
            case 173:
                if (skipping) {
                    GameFlow.flushDialog();
                }
                // Message states 1 and 4 end the step; skipping flushes the message first.
                done = GameCanvas.messageState == 1 || GameCanvas.messageState == 4;
                break;
            case 174:
                if (!skipping) {
                    boolean stopped = false;
                    for (int stat = 0; stat < 3; stat++) {
                        if (GameCanvas.statPending[stat] > 0) {
                            int frame = (int) GameCanvas.frameDelta;
                            // The per-frame step is rate times frameDelta. A stat stops when
                            // applyStatChange reports true or its pending amount runs out. The
                            // step ends as soon as any stat stops.
                            GameCanvas.statStep = GameCanvas.statRate[stat] * frame;
                            if (Battle.applyStatChange(GameCanvas.playerUnit, stat, GameCanvas.statStep)) {
                                stopped = true;
                                GameCanvas.statPending[stat] = 0;
                                GameCanvas.statRate[stat] = 0;
                            } else {
                                GameCanvas.statPending[stat] -= abs(GameCanvas.statStep);
                                if (GameCanvas.statPending[stat] < 0) {
                                    GameCanvas.statPending[stat] = 0;
                                    stopped = true;
                                    GameCanvas.statRate[stat] = 0;
                                }
                            }
                        }
                    }
                    done = stopped;
                } else {
                    done = true;
                }
                break;
            case 176: {
                int limit = 42;
                if (GameCanvas.bannerLarge) {
                    limit = 160;
                }
                // Grows by 5 pixels per frame up to 42, or 160 when large; 177 below shrinks by 5
                // to 0 and then hides the banner.
                if ((GameCanvas.bannerHeight += 5) >= limit) {
                    GameCanvas.bannerHeight = limit;
                    done = true;
                } else {
                    done = false;
                }
                break;
            }
            case 177:
                if ((GameCanvas.bannerHeight -= 5) <= 0) {
                    GameCanvas.bannerHeight = 0;
                    GameCanvas.bannerVisible = false;
                    done = true;
                } else {
                    done = false;
                }
                break;
            case 180:
                if (!skipping) {
                    short delay = readShort(GameCanvas.actionCode, args);
                    boolean expired;
                    // The wait ends when the timer has run for the step's delay, and the timer
                    // slot is then freed.
                    if (expired = isTimerExpired(GameCanvas.waitTimer, delay)) {
                        GameFlow.clearTimer(GameCanvas.waitTimer);
                        GameCanvas.waitTimer = -1;
                    }
                    done = expired;
                } else {
                    done = true;
                }
                break;
            case 184:
                if (!skipping) {
                    GameObject player = GameCanvas.playerUnit;
                    boolean arrived = false;
                    int path;
                    if ((path = player.attributes[21]) >= 0) {
                        int wx = getWaypointX(path) / 16;
                        int wy = getWaypointY(path) / 16;
                        int px = player.sprite.x >> 14;
                        int py = player.sprite.y >> 14;
                        // Arrival is checked tile by tile: once the player stands on the
                        // waypoint's tile, the cursor advances, and after the last waypoint the
                        // path slot is released.
                        if (wx == px / 16 && wy == py / 16) {
                            if (arrived = advanceWaypoint(path)) {
                                GameFlow.releasePath(path);
                                player.attributes[21] = -1;
                            } else {
                                // face a waypoint a few steps ahead
                                int next;
                                // Looks 4 steps ahead, clamped to the last step, and sets the
                                // facing from the signs of the offset, so the player turns toward
                                // where the route is going rather than the next tile. The
                                // animation is refreshed only if the facing changed.
                                if ((next = (GameCanvas.routeCursor[path] & 0xff) + 4) >= (GameCanvas.routeLength[path] & 0xff)) {
                                    next = (GameCanvas.routeLength[path] & 0xff) - 1;
                                }
                                int dx = routeX(path, next) - px;
                                int dy = routeY(path, next) - py;
                                int dir = 0;
                                if (dy < 0) {
                                    dir = 258;
                                } else if (dy > 0) {
                                    dir = 16388;
                                }
                                if (dx < 0) {
                                    dir |= 0x408;
                                } else if (dx > 0) {
                                    dir |= 0x1010;
                                }
                                int facing = GameObject.facingMask;
                                Battle.setDirection(dir);
                                if (facing != GameObject.facingMask) {
                                    GameObject.updatePlayerAnim(player.sprite, -1);
                                }
                            }
                        }
                        if (!arrived) {
                            // Steering stores the velocity in attributes 22 and 23, which the
                            // movement below scales by 150 * frameDelta / 1000.
                            GameFlow.steerTowards(player, getWaypointX(path) << 14, getWaypointY(path) << 14, 22, 23, 0);
                        }
                    } else {
                        arrived = true;
                    }
                    if (!arrived) {
                        int frame = (int) GameCanvas.frameDelta;
                        int stepX = player.attributes[22] * 150 * frame / 1000;
                        int stepY = player.attributes[23] * 150 * frame / 1000;
                        player.sprite.x += stepX;
                        player.sprite.y += stepY;
                    } else {
                        GameObject.setPlayerState(0, player);
                    }
                    done = arrived;
                } else {
                    done = true;
                }
                break;
        }
        if (done) {
            // More steps remain: move to the next one and run instant steps until the next
            // multi-frame step or the end.
            if (--GameCanvas.actionsLeft > 0) {
                if (GameCanvas.actionsLeft > 0) {
                    GameCanvas.actionPos += 2 + (GameCanvas.actionCode[GameCanvas.actionPos + 1] << 1);
                }
                finished = runActions();
            } else {
                if (!skipping) {
                    GameFlow.finishAction(GameCanvas.currentAction);
                }
                // A caller on the action stack is resumed; otherwise the interpreter stops and the
                // screen is marked idle.
                if (GameCanvas.actionStackTop >= 0) {
                    GameFlow.popAction();
                    finished = runActions();
                } else {
                    GameFlow.setScreen(GameCanvas.currentScreen, 0);
                    finished = true;
                    GameCanvas.actionsRunning = false;
                }
            }
        }
        if (finished && GameCanvas.endAction == 1) {
            GameFlow.onActionsDone();
        }
        return finished;
    }

    // compares an object attribute and jumps to the given action when the result matches the mode
    static boolean checkAttribute(int type, int id, int attribute, int op, int value, int mode, int action) {
        boolean jumped = false;
        boolean match = false;
        GameObject obj = GameCanvas.findObject(type, id);
        // Ops 0 to 3 test ==, !=, < and >; any other op never matches. The object must exist,
        // since its attribute is read directly.
        int current = obj.attributes[attribute];
        switch (op) {
            case 0:
                match = current == value;
                break;
            case 1:
                match = current != value;
                break;
            case 2:
                match = current < value;
                break;
            case 3:
                match = current > value;
                break;
            default:
                break;
        }
        // Mode 0 jumps on a match and mode 1 on a mismatch; other modes and a negative action
        // never jump. The jump replaces the current action and pushes no return point, unlike code
        // 120.
        if (action >= 0 && (mode == 0 && match || mode == 1 && !match)) {
            GameCanvas.currentAction = action;
            GameCanvas.actionPos = GameCanvas.actionStart[action];
            GameCanvas.actionsLeft = GameCanvas.actionCount[action];
            jumped = true;
        }
        return jumped;
    }

    // returns true when the last waypoint of the route was reached
    static boolean advanceWaypoint(int path) {
        // Moves the route cursor; passing the last stored step resets it to 0 and returns true.
        GameCanvas.routeCursor[path]++;
        if ((GameCanvas.routeCursor[path] & 0xff) >= (GameCanvas.routeLength[path] & 0xff)) {
            GameCanvas.routeCursor[path] = 0;
            return true;
        }
        return false;
    }

    /**
     * Per-frame movement for a type-5 enemy; other types return true unchanged. Inside range with
     * a clear line it keeps its formation ring, otherwise it follows a planned route. Any move
     * that ends blocked or touching the player is undone, then one of four side steps is tried.
     * Returns false when the enemy has no route after the out-of-range branch.
     */
    static boolean updateEnemy(int mode, GameObject enemy) {
        boolean moving = true;
        if (enemy.type != 5) {
            return true;
        }
        int savedX = enemy.sprite.x;
        int savedY = enemy.sprite.y;
        GameObject player = GameCanvas.playerUnit;
        // Squared pixel distance; isWithinRange compares it against the formation radius plus 16
        // pixels.
        int dist = distanceSquared(player.sprite.x >> 14, player.sprite.y >> 14, enemy.sprite.x >> 14, enemy.sprite.y >> 14);
        if (UnitRules.hasClearLine(enemy, player) && isWithinRange(0, dist, 16)) {
            if (enemy.attributes[11] != -1) {
                GameFlow.joinFormation(0, enemy, player);
                // In state 2, with the player still where attributes 12 and 13 recorded, the enemy
                // keeps circling.
                if (getState(enemy) == 2 && player.sprite.x == enemy.attributes[12] && player.sprite.y == enemy.attributes[13]) {
                    GameFlow.circle(enemy, player.sprite.x, player.sprite.y, enemy.attributes[20], dist);
                } else {
                    // keep the enemy inside its formation ring
                    int slot = enemy.attributes[11];
                    // Ring k lies between the sum of ranges 0 to k - 1 and that sum plus range k.
                    // Example: ranges 20, 30 and slot 1 give inner 20 and outer 50, so 400 <= dist
                    // < 2500 circles the player.
                    int inner = 0;
                    if (slot > 0) {
                        for (int i = 0; i < slot; i++) {
                            inner += GameCanvas.formationRanges[0][i] & 0xff;
                        }
                    }
                    int outer = inner + (GameCanvas.formationRanges[0][slot] & 0xff);
                    int innerSq = inner * inner;
                    int outerSq = outer * outer;
                    if (dist >= innerSq) {
                        if (dist < outerSq) {
                            GameFlow.setMovement(enemy, 2);
                            // Half the time the circling direction in attribute 20 is flipped.
                            if (nextRandom() % 2 > 0) {
                                enemy.attributes[20] = -enemy.attributes[20];
                            }
                            GameFlow.circle(enemy, player.sprite.x, player.sprite.y, enemy.attributes[20], dist);
                        } else {
                            GameFlow.setMovement(enemy, 1);
                            GameFlow.approach(enemy, player.sprite.x, player.sprite.y, 0);
                        }
                    } else {
                        GameFlow.setMovement(enemy, 1);
                        GameFlow.approach(enemy, player.sprite.x, player.sprite.y, 1);
                    }
                }
            } else {
                GameFlow.joinFormation(0, enemy, player);
                // Still without a slot after trying to join: any route is dropped, and the enemy
                // approaches only when within the plain formation radius.
                if (enemy.attributes[11] == -1) {
                    boolean close = isWithinRange(0, dist, 0);
                    GameFlow.releasePath(enemy.attributes[34]);
                    enemy.attributes[34] = -1;
                    if (close) {
                        GameFlow.approach(enemy, player.sprite.x, player.sprite.y, 1);
                    }
                }
            }
        } else {
            // Out of range or line of sight blocked, so the enemy gives up its ring before
            // routing.
            if (enemy.attributes[11] != -1) {
                GameFlow.leaveFormation(0, enemy.attributes[11], enemy);
            }
            int targetX = player.sprite.x;
            int targetY = player.sprite.y;
            int path;
            if ((path = enemy.attributes[34]) < 0) {
                // Without a route the enemy first heads to the player, then plans toward a point
                // offset from the player.
                GameFlow.headTowards(enemy, targetX, targetY, 1);
                int half = GameCanvas.formationRadius[0][2] >> 1;
                int aheadX = targetX + enemy.attributes[9] * half;
                int aheadY = targetY + enemy.attributes[10] * half;
                int originX = targetX;
                // randomly aim to one side of the player
                switch (nextRandom() % 3) {
                    // Cases 0 and 1 shift the goal perpendicular to the enemy velocity (attributes
                    // 9 and 10), scaled by half the formation radius, to one side or the other;
                    // case 2 aims at the player.
                    case 0:
                        targetX += aheadY - targetY;
                        targetY -= aheadX - originX;
                        break;
                    case 1:
                        targetX -= aheadY - targetY;
                        targetY += aheadX - originX;
                        break;
                    default:
                        break;
                }
                enemy.attributes[34] = planRoute(enemy.sprite.x >> 14, enemy.sprite.y >> 14, enemy.attributes[6], targetX >> 14, targetY >> 14);
            } else {
                boolean arrived = false;
                int wx = getWaypointX(path) / 16;
                int wy = getWaypointY(path) / 16;
                // Reaching the last waypoint's tile releases the route; until then the enemy heads
                // for the current waypoint at the speed in animation entry 20.
                if (wx == (enemy.sprite.x >> 14) / 16 && wy == (enemy.sprite.y >> 14) / 16 && (arrived = advanceWaypoint(path))) {
                    GameFlow.releasePath(path);
                    enemy.attributes[34] = -1;
                }
                if (!arrived) {
                    GameFlow.headTowards(enemy, getWaypointX(path) << 14, getWaypointY(path) << 14, 0);
                    GameFlow.setSpeed(enemy, getAnimFrame(enemy.attributes[0], 20));
                }
            }
            // Planning can fail, and then the enemy reports it is not moving.
            if (enemy.attributes[34] < 0) {
                moving = false;
            }
        }
        // A blocked position or contact with the player undoes this frame's move and drops the
        // route.
        boolean blocked = GameObject.isBlockedAt(enemy, 0);
        boolean touching = GameObject.touches(enemy, player);
        if (blocked || touching) {
            enemy.sprite.x = savedX;
            enemy.sprite.y = savedY;
            GameFlow.releasePath(enemy.attributes[34]);
            enemy.attributes[34] = -1;
            if (getState(enemy) != 2) {
                // try the four directions, starting with the current heading
                int start = 0;
                int vx = enemy.attributes[9];
                int vy = enemy.attributes[10];
                // The first side tried is 0 (negative y) when horizontal speed dominates or both
                // are zero, and 2 (positive x) when vertical speed dominates. From there the order
                // wraps: 0 -y, 1 +y, 2 +x, 3 -x.
                if (abs(vx) >= abs(vy)) {
                    if (vx != 0) {
                        start = 0;
                    }
                } else if (vy != 0) {
                    start = 2;
                }
                int frame = (int) GameCanvas.frameDelta;
                int stepX = 0;
                int stepY = 0;
                // Step length is the animation speed, in shifted units, times frameDelta / 1000.
                // The first side that is free and not touching the player is kept; if none is, the
                // enemy stays put.
                int speed = getAnimFrame(enemy.attributes[0], 20) << 14;
                for (int side = start; side < start + 4; side++) {
                    stepX = stepY = 0;
                    switch (side % 4) {
                        case 0:
                            stepY = -(speed * frame / 1000);
                            break;
                        case 1:
                            stepY = speed * frame / 1000;
                            break;
                        case 2:
                            stepX = speed * frame / 1000;
                            break;
                        case 3:
                            stepX = -(speed * frame / 1000);
                            break;
                        default:
                            break;
                    }
                    enemy.sprite.x += stepX;
                    enemy.sprite.y += stepY;
                    if (!GameObject.isBlockedAt(enemy, 0) && !GameObject.touches(enemy, player)) {
                        break;
                    }
                    enemy.sprite.x = savedX;
                    enemy.sprite.y = savedY;
                }
            } else {
                // A circling enemy that hits something reverses its circling direction instead.
                enemy.attributes[20] = -enemy.attributes[20];
            }
        }
        // face the player
        int dx = player.sprite.x - enemy.sprite.x;
        int dy = player.sprite.y - enemy.sprite.y;
        // The facing uses the dominant axis of the offset to the player: 258 or 16388 vertically,
        // 1032 or 4112 horizontally; ties count as horizontal.
        if (abs(dx) < abs(dy)) {
            if (dy < 0) {
                enemy.attributes[6] = 258;
            } else {
                enemy.attributes[6] = 16388;
            }
        } else if (dx < 0) {
            enemy.attributes[6] = 1032;
        } else {
            enemy.attributes[6] = 4112;
        }
        GameObject.updateEnemyAnim(enemy, -1);
        // flag & ~0xffff is 65536, so only bit 16 of attribute 8 is cleared, leaving the state
        // read by getState intact.
        int flag = 65536;
        enemy.attributes[8] &= ~(flag & ~0xffff);
        return moving;
    }

    private static boolean isWithinRange(int group, int distanceSq, int margin) {
        // Squared comparison against (radius + margin). Example: radius 50, margin 16 accepts
        // squared distances up to 4356.
        int range = GameCanvas.formationRadius[group][2] + margin;
        if (distanceSq <= range * range) {
            return true;
        }
        return false;
    }

    // saved progress exists (kept in recordBytes by GameFlow.saveProgress and reloadGame)
    static boolean hasSavedProgress() {
        return GameCanvas.recordBytes != null;
    }

    static boolean isFlagSet(int flag) {
        return GameCanvas.levelFlags[flag];
    }

    static boolean isLocked() {
        if (GameCanvas.lockState == 1) {
            return true;
        }
        return false;
    }

    static boolean toggleSound() {
        // Acts only on menu 7, item 3 or menu 1, item 5. The item's text becomes 67 when muted and
        // 68 when unmuted; 68 resumes the last music, and 67 plays sound 1. Returns true when
        // handled.
        if (GameCanvas.menuState == 7 && GameCanvas.menuCursorPos == 3 || GameCanvas.menuState == 1 && GameCanvas.menuCursorPos == 5) {
            GameCanvas.soundMuted = !GameCanvas.soundMuted;
            GameCanvas.menuItems[GameCanvas.menuCursorPos] = 67 + (GameCanvas.soundMuted ? 0 : 1);
            if (GameCanvas.menuItems[GameCanvas.menuCursorPos] == 68) {
                GameFlow.resumeMusic(GameCanvas.lastSoundId);
            } else {
                GameFlow.playSound(1);
            }
            GameCanvas.redrawRequested = true;
            return true;
        }
        return false;
    }

    static boolean drawLayers(Graphics g, Draw[] fonts, Draw subfont, int bank, int textId, int font,
            int x, int y, int width, int height, int block, int align
    ) {
        // restart the layout when another text is drawn
        if (bank != GameCanvas.cacheKey1 || textId != GameCanvas.cacheKey2) {
            GameCanvas.pageNo = 0;
            GameCanvas.lineIndex = 0;
            GameCanvas.cacheKey1 = bank;
            GameCanvas.cacheKey2 = textId;
            GameCanvas.curLayer = (byte) font;
            GameCanvas.lineSpacing = fonts[font].getLineSpacing();
            GameCanvas.curFrame = 0;
            GameCanvas.scriptPos = 0;
        }
        // Start and length come from the cumulative offsets; an invalid bank or text id makes both
        // -1, which drawTextBlock receives unchanged.
        int start = getTextStart(bank, textId);
        int length = getTextLength(bank, textId, start);
        return GameCanvas.drawTextBlock(g, fonts, subfont, GameCanvas.cellTables[bank], start, length, x, y, width, height, block, align);
    }

    static boolean isTimerActive(int timer) {
        if (timer < 0 || timer >= GameCanvas.timerStamps.length || GameCanvas.timerStamps[timer] == -1L) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * A timer that is not active counts as expired. A running timer that expires is restamped to
     * now, so repeated checks fire every time ms; a paused timer never expires.
     */
    static boolean isTimerExpired(int timer, int time) {
        if (!isTimerActive(timer)) {
            return true;
        } else if (!isTimerPaused(timer)
                && GameCanvas.lastTimeMillis >= GameCanvas.timerStamps[timer] + time) {
            GameCanvas.timerStamps[timer] = GameCanvas.lastTimeMillis;
            return true;
        }

        return false;
    }

    static boolean isTimerPaused(int timer) {
        // Stamps below -2 mark a paused timer; -1 marks a free slot.
        if (isTimerActive(timer) && GameCanvas.timerStamps[timer] < -2L) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Edges are inclusive, so boxes that only touch count as overlapping.
     */
    static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return y2 + h2 >= y1 && y1 + h1 >= y2
                && x2 + w2 >= x1 && x1 + w1 >= x2;
    }

    static boolean boxesOverlap(int left1, int top1, int right1, int bottom1, int left2, int top2, int right2, int bottom2) {
        return bottom2 >= top1
                && bottom1 >= top2
                && right2 >= left1 && right1 >= left2;
    }

    /**
     * Left and top edges are inside; right and bottom edges are outside.
     */
    static boolean isPointInRect(int x1, int y1, int x2, int y2, int x, int y) {
        return y >= y1
                && y2 > y
                && x >= x1 && x2 > x;
    }

    /**
     * Applies the same inclusive overlap test as boxesOverlap.
     */
    static boolean rectWithin(int left1, int top1, int right1, int bottom1, int left2, int top2, int right2, int bottom2) {
        return bottom2 >= top1
                && bottom1 >= top2
                && right2 >= left1 && right1 >= left2;
    }

    static boolean isEntityOnScreen(Position entity) {
        if (entity != null && entity.sprite != null && entity.sprite.rowCount > 0) {
            int[] obsBbox = entity.getBounds();
            // The entity's bounds are tested against the 240 by 320 view at the camera position in
            // pixels.
            return rectsOverlap(obsBbox[0], obsBbox[1], obsBbox[2] - obsBbox[0], obsBbox[3] - obsBbox[1], GameCanvas.cameraPosX >> 14, GameCanvas.cameraPosY >> 14, 240, 320);
        }

        return false;
    }

    // converts tile ids into collision masks
    private static short[][] buildMaskGrid(byte[][] tileGrid, byte[] maskMapping) {

        short[][] maskGrid = new short[tileGrid.length][tileGrid[0].length];
        int c;
        for (int x = 0; x < tileGrid.length; x++) {
            for (int y = 0; y < tileGrid[x].length; y++) {

                // Tile id 255 becomes mask 2, the value getTileAt reports outside the map. Other
                // ids look up maskMapping and translate its codes to single bits: 0 gives 1, 4
                // gives 4, 6 gives 8, 8 gives 32, 10 gives 16, 12 gives 2, 14 gives 64, and any
                // other code gives 1.
                c = tileGrid[x][y] & 0xff;
                if (c == 255) {
                    maskGrid[x][y] = 2;
                } else {

                    switch (maskMapping[c]) {
                        case 0:
                            maskGrid[x][y] = 1;
                            break;
                        case 4:
                            maskGrid[x][y] = 4;
                            break;

                        case 6:
                            maskGrid[x][y] = 8;
                            break;
                        case 8:
                            maskGrid[x][y] = 32;
                            break;
                        case 10:
                            maskGrid[x][y] = 16;
                            break;
                        case 12:
                            maskGrid[x][y] = 2;
                            break;
                        case 14:
                            maskGrid[x][y] = 64;
                            break;

                        default:
                            maskGrid[x][y] = 1;
                            break;
                    }
                }
            }
        }

        return maskGrid;
    }

    /**
     * Little-endian signed short: low byte first. Example: bytes 0xFE 0xFF give -2.
     */
    static short readShort(byte[] b, int offset) {
        return (short) ((b[offset] & 0xff) | ((b[offset + 1] & 0xff) << 8));
    }
}
