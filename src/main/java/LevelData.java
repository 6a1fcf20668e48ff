/**
 * Direction and scoring tables: dx and dy give the grid step for each of four directions, and the
 * remaining arrays hold fixed amounts.
 */
interface LevelData
{
    /**
     * Index 0 steps y by -1, 1 steps y by +1, 2 steps x by -1, 3 steps x by +1.
     */
    static final int[] dx = { 0, 0, -1, 1 };

    static final int[] dy = { -1, 1, 0, 0 };

    static final int[] directionBits = { 1028, 2304, 4112, 8256 };

    static final int[] rewardTable = buildRewardTable();

    static final int[] priceTable = { 100, 100, 125, 150, 175, 200, 225 };
    static final int[] bonusTable = { 25, 50 };

    static int[] buildRewardTable()
    {
        int[] index = { 0, 5, 3, 7, 1, 6, 2, 4 };
        int[] hits = { 5, 5, 5 };

        return new int[] { 300, 1100, 1500, 1500, 1800, 1800, 1800 };
    }
}
