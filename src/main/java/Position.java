/*
 * Places a Draw sprite in fixed point with 14 fractional bits and steps its animation. The setters
 * shift pixel values left by 14 and toScreenX and toScreenY shift them back, so setX(3) stores
 * 49152 and maps back to 3. draw adds the offsets of the whole parent chain before converting.
 * counter picks the drawing mode: zero or more draws an animated frame, and a negative value draws
 * the whole animation if frame is set, otherwise frame frameIndex.
 */
import javax.microedition.lcdui.Graphics;

final class Position {
  int x, y;
  Draw sprite;
  int frame, frameIndex, counter;
  private int[] bounds;
  private boolean finished;
  private int repeatCount;
  private Position parent;
  static int timeAccumulator;
  private int direction, lastFrame;
  static int ticks;

  Position() { }

  Position(Draw sprite, int x, int y, Position parent) {
    this.x = x << 14;
    this.y = y << 14;
    this.sprite = sprite;
    bounds = new int[4];
    this.parent = parent;
    finished = false;
  }

  /**
   * Plays sequence n forward and loops without end. lastFrame stays -1 until a sprite exists.
   */
  final void setAnim(int n) {
    frame = n;
    frameIndex = 0;
    counter = 0;
    repeatCount = -1;
    finished = false;
    direction = 1;
    lastFrame = -1;
    if (sprite != null)
      lastFrame = sprite.getFrameCount(frame) - 1;
  }

  final void setFrameAndRepeat(int n, int repeat) {
    setAnim(n);
    repeatCount = repeat;
  }

  final void setSprite(Draw sprite) {
    this.sprite = sprite;
    // Fills lastFrame only if it was left unset. Playing backward starts at the last frame and
    // ends at frame 0.
    if (counter >= 0 && lastFrame < 0) {
      if (direction == 1) {
        lastFrame = this.sprite.getFrameCount(frame) - 1;
      } else {
        lastFrame = 0;
        frameIndex = this.sprite.getFrameCount(frame) - 1;
      }
    }
  }

  final boolean isFinished() {
    // Reading a finished state also moves frameIndex to the last frame, which overrides the wrap
    // to 0 that update made.
    if (finished)
      frameIndex = sprite.getFrameCount(frame) - 1;
    return finished;
  }

  // Advances the animation by ticks ticks.
  // Keeps a counter and changes frames after a threshold is reached.
  // Each frame from an animation sequence has a specific display time.
  final void update() {
    finished = false;
    if (sprite == null)
      return;
    if (counter < 0)   // not animating
      return;
    for (int n = 0; n < ticks; n++) {
      final int delay = sprite.getFrameTime(frame, frameIndex);
      // A frame time of 0 holds the current frame.
      if (delay == 0)
        return;
      counter++;
      if (delay <= counter) {
        counter = 0;
        frameIndex += direction;
        boolean loopFinished = false;
        if (direction == 1) {
          if (frameIndex > lastFrame) {
            // repeatCount -1 loops forever, a positive count wraps and is decremented, and 0 stops
            // on the last frame, so a repeat of 2 plays three times. With frame times 2 and 3 and
            // one step per call, the index moves after 2 calls and passes the end 3 calls later.
            if (repeatCount == -1 || repeatCount > 0) {
              loopFinished = true;
              frameIndex = 0;
            } else {
              frameIndex = sprite.getFrameCount(frame) - 1;
            }
            finished = true;
          }
        } else {
          if (frameIndex < lastFrame) {
            finished = true;
            if (repeatCount == -1 || repeatCount > 0) {
              loopFinished = true;
              frameIndex = sprite.getFrameCount(frame) - 1;
            } else {
              frameIndex = 0;
            }
          }
        }
        if (loopFinished && repeatCount != -1)
          repeatCount--;
      }
    }
  }

  /**
   * Uses only this Position's own x and y, without the parent offsets that draw adds.
   */
  final int[] getBounds() {
    int posX = x;
    int posY = y;
    posX = toScreenX(posX + 0);
    posY = toScreenY(posY + 0);
    if (bounds == null)
      bounds = new int[4];
    if (sprite != null) {
      if (counter >= 0) {
        sprite.getAnimFrameRect(bounds, frame, frameIndex, posX, posY, 0);
      } else if (frame >= 0) {
        sprite.getAnimRect(bounds, frame, posX, posY, 0);
      } else if (frameIndex >= 0) {
        sprite.getFrameRect(bounds, frameIndex, posX, posY, 0);
      }
    }
    return bounds;
  }

  static int toScreenX(int x) {
    return x >> 14;
  }

  static int toScreenY(int y) {
    return y >> 14;
  }

  protected final void draw(Graphics g) {
    if (sprite == null)
      return;
    int posX = x;
    int posY = y;
    Position p = parent;
    while (p != null) {
      posX += p.x;
      posY += p.y;
      p = p.parent;
    }
    posX = toScreenX(posX + 0);
    posY = toScreenY(posY + 0);
    Draw.setGraphics(g);
    if (counter >= 0) {
      sprite.paintAnimFrame(frame, frameIndex, posX, posY, 0);
    } else if (frame >= 0) {
      sprite.paintAnim(frame, posX, posY, 0);
    } else if (frameIndex >= 0) {
      sprite.paintFrame(frameIndex, posX, posY, 0);
    }
  }

  /**
   * Sums the frame times of the current sequence in ticks, so 2 and 3 give 5.
   */
  final int getTotalDuration() {
    final int n = sprite.getFrameCount(frame);
    int total = 0;
    for (int i = 0; i < n; i++)
      total += sprite.getFrameTime(frame, i);
    return total;
  }

  final void setX(int i) {
    x = i << 14;
  }

  final void setY(int i) {
    y = i << 14;
  }

  final void setPosition(int x, int y) {
    this.x = x << 14;
    this.y = y << 14;
  }
}
