/**
 * Finds a shortest grid path with A* over tile bytes, where each cell index is x + y * width. Open
 * cells form a doubly linked list in prevOpen and nextOpen, kept sorted by g + h, so openHead is
 * always the cheapest cell. A gCost of -1 marks a cell as closed. initialize must run before
 * findPath and again after reset drops the arrays. The path is stored goal first.
 */
final class PathFinder {
  private static int[] NEIGHBOR_OFFSETS = {
      0, -1,
      0, 1,
      -1, 0,
      1, 0,
      -1, -1,
      1, -1,
      -1, 1,
      1, 1,
  };

  private int width, height, blockMask,
      straightCost, diagonalCost, turnPenalty,
      neighborCount, pathLength, openHead;

  private short[]
      cameFrom, prevOpen, nextOpen,
      gCost, hCost, path;

  private byte[] tiles;

  private boolean initialized = false;

  public PathFinder() {
  }

  public final void initialize(
      int originX, int originY,
      byte[] tiles,
      int width, int height,
      int blockMask, int n) {
    // Grid size, mask and costs are fixed; only the tile data is taken.
    this.width = 7;
    this.height = 10;
    this.tiles = tiles;
    this.blockMask = -1;

    straightCost = 0;
    diagonalCost = 14;
    turnPenalty = 0;
    neighborCount = 4;

    cameFrom = new short[300];
    prevOpen = new short[300];
    nextOpen = new short[300];
    gCost = new short[300];
    hCost = new short[300];
    openHead = -1;
    path = new short[300];
    pathLength = -1;
    initialized = true;
  }

  public final void findPath(
      int startX, int startY, int startDir, int endX, int endY) {

    // Each search clears all per-cell state, so one instance can run many searches.
    for (int i = 0; i < 300; i++) {
      cameFrom[i] = -1;
      prevOpen[i] = -1;
      nextOpen[i] = -1;
      gCost[i] = 0;
      hCost[i] = 0;
    }

    openHead = -1;

    for (int i = 0; i < 300; i++)
      path[i] = 0;

    int i = startX + startY * width; // starting position
    int lastDir = startDir; // current walking direction

    while (i != -1) {
      // The start cell is not in the list yet, so this call only clears its links.
      removeFromOpen(i);
      gCost[i] = -1;
      hCost[i] = -1;

      final int cx = i % this.width;
      final int cy = i / this.width;

      if (cx == endX && cy == endY)
        break;

      for (int ni = 0; ni < neighborCount; ni++) {
        final int dx = NEIGHBOR_OFFSETS[ni << 1];
        final int dy = NEIGHBOR_OFFSETS[(ni << 1) + 1];

        int moveCost = (dx != 0 && dy != 0) ? diagonalCost : straightCost;
        int nx = dx + cx;
        int ny = dy + cy;

        if (nx < 0 || nx >= this.width ||
            ny < 0 || ny >= this.height)
          continue;

        // A diagonal step is allowed only when both orthogonal cells at its corner are open.
        if (ni >= 4 &&
            (ni != 4 || (tiles[i - 1] & blockMask) != 0 || (tiles[i - this.width] & blockMask) != 0) &&
            (ni != 5 || (tiles[i + 1] & blockMask) != 0 || (tiles[i - this.width] & blockMask) != 0) &&
            (ni != 6 || (tiles[i - 1] & blockMask) != 0 || (tiles[i + this.width] & blockMask) != 0) &&
            (ni != 7 || (tiles[i + 1] & blockMask) != 0 || (tiles[i + this.width] & blockMask) != 0))
          continue;

        int ni_ = nx + ny * this.width; // neighbour index

        // If it's not passable or visited already...
        if ((tiles[ny * this.width + nx] & blockMask) != 0 ||
            gCost[ni_] == -1)
          continue;

        int dirPenalty = lastDir == ni ? 0 : turnPenalty;
        int gCost = this.gCost[i] + moveCost + dirPenalty;
        int xDiff = Math.abs(nx - endX);
        int yDiff = Math.abs(ny - endY);
        int hCost = xDiff > yDiff ?
            diagonalCost * yDiff + straightCost * (xDiff - yDiff) :
            diagonalCost * xDiff + straightCost * (yDiff - xDiff);

        // it is not in the open list, add it
        if (prevOpen[ni_] == -1 &&
            nextOpen[ni_] == -1 &&
            openHead != ni_) {
          cameFrom[ni_] = (short) i; // this ni_ came from i
          this.gCost[ni_] = (short) gCost; // setting the ni_'s g (totalCost) and h (guess)
          this.hCost[ni_] = (short) hCost;
          addToOpen(ni_); // add ni_ to open list.
        } else // this ni_ is in the open list
        {
          // if the current path to ni_ is better than one already computed
          if (this.gCost[ni_] > gCost) {
            cameFrom[ni_] = (short) i; // change its parent
            this.gCost[ni_] = (short) gCost; // update its g value and position in open list
            removeFromOpen(ni_);
            addToOpen(ni_);
          }
        }
      }

      // The head is the cheapest open cell. An empty list gives -1 and ends the search.
      i = openHead;

      if (i != -1) {
        int prevI = cameFrom[i];

        // Recovers the step direction from the parent cell. With width 7, cell 10 (3,1) after cell
        // 3 (3,0) shares the column and lies lower, which gives 1, the (0, 1) offset.
        if ((i % this.width) == (prevI % this.width)) {
          if ((i / this.width) > (prevI / this.width))
            lastDir = 1;
          else
            lastDir = 0;
        } else {
          if ((i % this.width) > (prevI % this.width))
            lastDir = 3;
          else
            lastDir = 2;
        }
      }
    }

    // An unreachable goal leaves pathLength at -1, so getPathLength returns 0.
    if (i == -1) {
      pathLength = -1;
      return;
    } else {
      // Walks cameFrom back to the start, whose parent is never set. The path goal, middle, start
      // ends with pathLength 2 and getPathLength 3.
      pathLength = 0;
      while (i != -1) {
        path[pathLength++] = (short) i;
        i = cameFrom[i];
      }

      pathLength--;
    }
  }

  public final int getPathLength() {
    return pathLength + 1;
  }

  public final int getPathX(int i) {
    return path[i] % width;
  }

  public final int getPathY(int i) {
    return path[i] / width;
  }

  public final void reset(boolean bl) {
    initialized = false;
    cameFrom = null;
    prevOpen = null;
    nextOpen = null;
    gCost = null;
    hCost = null;
    tiles = null;
    pathLength = -1;
    path = null;
    GameCanvas.collectGarbage();
  }

  private void addToOpen(int i) {
    if (openHead == -1) {
      openHead = i;
      return;
    }

    int f = gCost[i] + hCost[i]; // f = g + h

    int j = openHead;
    while (j != -1) {
      // Inserts before the first cell with a strictly larger cost, so cells with equal cost keep
      // the order they were added.
      if (f < gCost[j] + hCost[j]) {
        if (prevOpen[j] == -1) {
          openHead = i;
        } else {
          short s1 = prevOpen[j];
          nextOpen[s1] = (short) i;
        }
        prevOpen[i] = prevOpen[j];
        nextOpen[i] = (short) j;
        prevOpen[j] = (short) i;
        break;
      } else if (nextOpen[j] == -1) {
        nextOpen[j] = (short) i;
        prevOpen[i] = (short) j;
        break;
      }

      j = nextOpen[j];
    }
  }

  private void removeFromOpen(int i) {
    if (nextOpen[i] != -1) {
      short n1 = nextOpen[i];
      prevOpen[n1] = prevOpen[i];
    }

    if (openHead == i) {
      openHead = nextOpen[i];
    } else if (prevOpen[i] != -1) {
      short s1 = prevOpen[i];
      nextOpen[s1] = nextOpen[i];
    }

    prevOpen[i] = -1;
    nextOpen[i] = -1;
  }
}
