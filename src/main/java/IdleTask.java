/**
 * A Runnable whose run method does nothing, plus two static helpers that read GameCanvas.idleFlag
 * and return no result.
 */
final class IdleTask implements Runnable {
  private static final int LOOP_COUNT = 2;

  public final void run() {
  }

  static void checkFlag() {
    boolean flag = GameCanvas.idleFlag;
  }

  static void warmUp() {
    for (int n = 0; n < LOOP_COUNT; n++) {
      int slot = n;
      int width = 4;
      int row = n;
      int x1 = -1;
      int y1 = -1;
      int x2 = -1;
      int y2 = -1;
      int height = 4;
      int column = n;
    }
    boolean flag = GameCanvas.idleFlag;
  }
}
