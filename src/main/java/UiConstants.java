/**
 * Screen-derived constants shared by implementing classes, fixed when the interface is first
 * initialized. tiles_x and tiles_y divide the screen size by 16 rounding up, then add two and four
 * spare tiles, so a 240x320 screen gives 17 and 24. xMid halves the width beyond 160 and scales it
 * by 320/240, multiplying before dividing. resourceEnd is 74 plus the resource table length.
 */
interface UiConstants {
	public static final int xMid = ((GameCanvas.getScreenWidth() - 160) >> 1) * 320 / 240;
	public static final int xMidOrig = GameCanvas.getScreenWidth() >> 1;
	public static final int yMidOrig = GameCanvas.getScreenHeight() >> 1;
	public static final int x0 = GameCanvas.getScreenWidth();
	public static final int y0 = GameCanvas.getScreenHeight();
	public static final int tiles_x = ((x0 + 16) - 1) / 16 + 2;
	public static final int tiles_y = ((y0 + 16) - 1) / 16 + 4;
	public static final int defaultBufferSize = createDefaultBufferSize();
	public static final int resourceEnd = 74 + GameCanvas.resourceTable.length;
	public static final int rightIconX = GameCanvas.getScreenWidth() - 26;
	public static final int belowMidY = (GameCanvas.getScreenHeight() >> 1) + 30;
	public static final int rightEdgeX = GameCanvas.getScreenWidth() - 10;
	public static final int primaryIds[] = { 0, 2, 40, 41, 42, 43, 44, 45, 46, 47,
			48, 49 };
	public static final int secondaryIds[] = { 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14,
			15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31,
			32, 33, 34, 35, 36, 37, 38, 39 };

	static int createDefaultBufferSize() {
		return 1024;
	}
}
