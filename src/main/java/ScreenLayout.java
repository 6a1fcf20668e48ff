// Edges of a centered 266x135 frame; the corner fields repeat the edge values.
interface ScreenLayout {
	/**
	 * Halving the screen width gives the centre, which matches the frame centre to within one
	 * pixel.
	 */
	public static final int	xMidOrig = GameCanvas.getScreenWidth() >> 1;
	public static final int y0 = (GameCanvas.getScreenHeight() - 135) >> 1;
	/**
	 * A 320x240 screen gives x0 27 and x1 293, and y0 52 and y1 187; the shift halves each sum,
	 * dropping any odd pixel.
	 */
	public static final int x0 = (GameCanvas.getScreenWidth() - 266) >> 1;
	public static final int topLeftY = y0;
	public static final int x1 = (GameCanvas.getScreenWidth() + 266) >> 1;
	public static final int topRightY = y0;
	public static final int y1 = (GameCanvas.getScreenHeight() + 135) >> 1;
	public static final int bottomLeftX = x0;
	public static final int bottomLeftY = y1;
	public static final int bottomRightX = x1;
	public static final int bottomRightY = y1;
	public static final int midLeftX = x0;
	public static final int yMidOrig = GameCanvas.getScreenHeight() >> 1;
	public static final int midRightX = x1;
}
