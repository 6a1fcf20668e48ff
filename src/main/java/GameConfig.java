/**
 * Shared game constants: several delays and limits converted through GameCanvas.toFixed, three
 * four-entry unit arrays indexed alike, and a twelve-entry flag array, all visible to every
 * implementing class.
 */
interface GameConfig
{
  static final int maxFrames = GameCanvas.toFixed(120);
  static final int minOffset = -GameCanvas.toFixed(30);
  static final int alertDelay = GameCanvas.toFixed(80);
  static final int pauseDelay = GameCanvas.toFixed(24);
  static final int tickDelay = GameCanvas.toFixed(8);
  static final int[] unitSizes = { 8, 10, 20, 20 };
  static final int[] unitSteps = { 2, 2, 1, 4 };
  static final int[] unitCounts = { 4, 4, 2, 2 };
  static final int recoverDelay = GameCanvas.toFixed(23);
  /**
   * flags is not final, so its twelve entries are mutable state shared by every user of this
   * interface.
   */
  static boolean[] flags = { false, false, false, false, false, false, false, false, false, false, false, false };
    /**
     * init runs once during interface initialisation, and ready is always true because init
     * returns nothing else.
     */
    static boolean ready = init();

    static boolean init()
    {
        int[] keys = { 2, 3, 4, 5, 6, 7, 8, 9, 10, 11 };
        int[] values = {
                -1, 5000, 10000, 25, 50, 0, 5000, 10000, 25, 50, 0, 2500, 5000, 50, 100,
                0, 2500, 5000, 50, 100, 1, 2500, 5000, 50, 100, 2, 1000, 2000, 50, 100,
                4, 1000, 2000, 50, 100, 6, 1000, 2000, 50, 100, 8, 1000, 2000, 50, 100,
                10, 2500, 5000, 50, 100, 11, 2500, 5000, 50, 100
        };

        return true;
    }
}
