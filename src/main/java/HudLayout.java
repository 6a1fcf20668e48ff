/**
 * Holds HUD positions measured in from the right and bottom screen edges, with both centre fields
 * copying the halved screen width from UiConstants.
 */
interface HudLayout {
	public static final int iconRightX = GameCanvas.getScreenWidth() - 26;
	public static final int upperRowY = GameCanvas.getScreenHeight() - 45;
	public static final int lowerRowY = GameCanvas.getScreenHeight() - 15;
	public static final int textRightX = GameCanvas.getScreenWidth() - 25;
	public static final int wideTextRightX = GameCanvas.getScreenWidth() - 40;
	public static final int centerX = UiConstants.xMidOrig;
	public static final int altCenterX = UiConstants.xMidOrig;
}
