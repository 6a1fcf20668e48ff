/**
 * Holds one coordinate, a row 59 pixels above the screen bottom.
 */
interface StatusBarLayout {
	public static final int barY = GameCanvas.getScreenHeight()- 59;
}
