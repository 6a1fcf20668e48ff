import javax.microedition.lcdui.Graphics;

final class GameFlow
{
	static void addToGrid(GameObject p0, boolean p1) {
	}
	static void applyEffects(boolean[][] p0, GameObject[] p1, int p2) {
	}
	static void applyPendingTiles() {
	}
	static void applyTileFlags() {
	}
	static void buildLayout() {
	}
	static void changeScreen(int p0, boolean p1) {
	}
	static void clearCounter(int p0) {
	}
	static void clearMenu() {
	}
	static void clearPlayState() {
	}
	static void clearTimer(int p0) {
	}
	static void closeResource() {
	}
	static void copySpriteState() {
	}
	static void drawBackBuffer(Graphics p0) {
	}
	static void drawBackground(Graphics p0) {
	}
	static void drawHudOverlay(Graphics p0) {
	}
	static void drawLevelList(Graphics p0) {
	}
	static void drawLoadProgress(Graphics p0) {
	}
	static void drawLoading(Graphics p0) {
	}
	static void drawMap(Graphics p0) {
	}
	static void drawMenuFrame(Graphics p0, int p1, int p2, int p3, int p4) {
	}
	static void drawPlayScreen(Graphics p0) {
	}
	static void drawResultScreen(Graphics p0) {
	}
	static void drawScaledScene() {
	}
	static void drawScrollBackground(Graphics p0) {
	}
	static void drawSoftKey(Graphics p0, int p1, int p2) {
	}
	static void drawSplash(Graphics p0) {
	}
	static void drawText(Graphics p0, Draw[] p1, Draw p2, int p3, int p4, int p5, int p6, int p7, int p8) {
	}
	static void drawTextPage(Graphics p0) {
	}
	static void drawTextRange(Draw[] p0, Draw p1, byte[] p2, int p3, int p4, int p5, int p6) {
	}
	static void faceTarget(int p0, GameObject p1, GameObject p2) {
	}
	static void fillBackground(Graphics p0, int p1, int p2, int p3, int p4, int p5, int p6, int p7, int p8) {
	}
	static void finishAction(int p0) {
	}
	static void finishLoading() {
	}
	static void finishStage() {
	}
	static void flushDialog() {
	}
	static void handleMenuKeys(int p0) {
	}
	static void headTowards(GameObject p0, int p1, int p2, int p3) {
	}
	static void leaveFormation(int p0, int p1, GameObject p2) {
	}
	static void loadBackground(int p0, byte[] p1) {
	}
	static void loadLevel() {
	}
	static void loadLevel(int p0) {
	}
	static void loadLevelData() {
	}
	static void loadResource(int p0, int p1, int p2, int p3, int p4, Draw[] p5) {
	}
	static void loadSlot() {
	}
	static void newLine() {
	}
	static void newPage() {
	}
	static void onActionsDone() {
	}
	static void onSoftKey(int p0) {
	}
	static void openResource(String p0) {
	}
	static void pauseGame() {
	}
	static void playSound(int p0) {
	}
	static void playTune(int p0) {
	}
	static void popAction() {
	}
	static void pushKeyState(int p0, int p1) {
	}
	static void quitToMenu(boolean p0) {
	}
	static void refreshMap(int p0) {
	}
	static void refreshPlayer(GameObject p0) {
	}
	static void releasePath(int p0) {
	}
	static void releaseTimer(int p0) {
	}
	static void reloadGame() {
	}
	static void remapIndices() {
	}
	static void removeFromGrid(GameObject p0) {
	}
	static void resetEnding() {
	}
	static void resetLevel() {
	}
	static void resetLevelStats() {
	}
	static void resetMap() {
	}
	static void resetProgress() {
	}
	static void resetState(int p0) {
	}
	static void resetStats() {
	}
	static void resetTimer(int p0) {
	}
	static void restartTimer(int p0) {
	}
	static void restoreMenuState(int p0) {
	}
	static void restoreScreen() {
	}
	static void resumeMusic(int p0) {
	}
	static void runCommands(int p0) {
	}
	static void saveGame() {
	}
	static void saveProgress() {
	}
	static void saveRecord(int p0, byte[] p1) {
	}
	static void setAnimation(GameObject p0, int p1) {
	}
	static void setCameraMode(int p0) {
	}
	static void setClearColor(int p0) {
	}
	static void setPauseState(int p0) {
	}
	static void setScreen(int p0, int p1) {
	}
	static void setScreenSize(int p0, int p1) {
	}
	static void setSpeed(GameObject p0, int p1) {
	}
	static void setTextParam(int p0, int p1) {
	}
	static void setupObjects() {
	}
	static void setupPage(int p0) {
	}
	static void showInfoScreen(int p0) {
	}
	static void showMenu(int p0, boolean p1, int p2) {
	}
	static void showMessage(int p0, int p1, int p2) {
	}
	static void startGame(int p0) {
	}
	static void startMovement(int p0, int p1, int p2, int p3) {
	}
	static void startTitle() {
	}
	static void steerTowards(GameObject p0, int p1, int p2, int p3, int p4, int p5) {
	}
	static void stopSound(int p0) {
	}
	static void updateAll(boolean p0) {
	}
	static void updateCameraOffset(boolean p0) {
	}
	static void updateEnding() {
	}
	static void updateGame(boolean p0) {
	}
	static void updateIntro() {
	}
	static void updateLevelIntro() {
	}
	static void updateLoading() {
	}
	static void updatePlayScreen() {
	}

}
