/**
 * Exposes the screen width and height under short names for implementing classes.
 */
interface ScreenSize {

	public static final int displayW = GameCanvas.getScreenWidth();

	public static final int displayH = GameCanvas.getScreenHeight();
}
