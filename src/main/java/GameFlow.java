/*
 * The game's flow: screens and menus, loading scripts and resource packs, text drawing, sound,
 * saved progress and the per-frame level update.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

final class GameFlow
{
	// the off-screen picture that bufferGraphics draws into
	private static Image   screenBuffer;
	private static int     clearColor;
	// parents of the open menus: screen and sub-screen, pushed by showMenu
	private static int []  parentScreens = new int[10];
	private static int []  parentSubs    = new int[10];
	private static int     parentCount;

	static {
		screenBuffer = Image.createImage(240, 321);
		GameCanvas.bufferGraphics = screenBuffer.getGraphics();
		// no sprite-slot key owns a slot before the first level (loadLevelSprites gives them back)
		for (int i = 0; i < GameCanvas.slotIndex.length; i++) {
			GameCanvas.slotIndex[i] = -1;
		}
	}

	// ---- screens

	static void setScreen(int screen, int sub) {
		GameCanvas.currentScreen = screen;
		GameCanvas.subScreen = sub;
		GameCanvas.redrawRequested = true;
	}

	// screen 18 is where the Config module hands control back: the main menu
	static void changeScreen(int screen, boolean reset) {
		if (screen == 18) {
			parentCount = 0;
			showMenu(0, false, -1);
		} else {
			setScreen(screen, 0);
		}
	}

	static void setScreenSize(int width, int height) {
		GameCanvas.canvasColumns = width;
		GameCanvas.canvasRows = height;
	}

	static void setClearColor(int rgb) {
		clearColor = rgb;
	}

	// boot loading (screen 1): sub-screen 1, 3 and 6 run levelDefs[0], [1] and [3]
	static void updateLoading() {
		if (GameCanvas.commandList == null) {
			GameCanvas.setupLevel(GameCanvas.levelDefs[GameCanvas.subScreen >> 1], false, 0, 100);
		}
		long started = System.currentTimeMillis();
		int screen = GameCanvas.currentScreen;
		int sub = GameCanvas.subScreen;
		for (int step = 0; (step & 7) == 0 && GameCanvas.currentScreen == screen && GameCanvas.subScreen == sub
				&& System.currentTimeMillis() - started < 1000; step = LevelLogic.runScriptStep()) {}
	}

	static void drawSplash(Graphics g) {
		g.setColor(clearColor);
		Draw.fillRect(g, 0, 0, 240, 320);
	}

	static void drawLoading(Graphics g) {
		drawSplash(g);
		for (int i = 0; i < 2; i++) {
			if (GameCanvas.positionList[i] != null) {
				GameCanvas.positionList[i].draw(g);
			}
		}
		drawLoadProgress(g);
	}

	static void drawLoadProgress(Graphics g) {
		int done = GameCanvas.scrollScale > 0 ? (GameCanvas.commandIndex + GameCanvas.scrollOffset) * 176 / GameCanvas.scrollScale : 176;
		GameCanvas.drawProgressBar(32, 300, done > 176 ? 176 : done, 5, 176, true);
	}

	static void drawBackground(Graphics g) {
		g.drawImage(screenBuffer, 0, 0, 20);
	}

	// paints the plain dark background into the given picture
	static void fillBackground(Graphics g, int x, int y, int w, int h, int rgb, int a, int b, int c) {
		g.setColor(rgb);
		g.fillRect(x, y, w, h);
		GameCanvas.redrawRequested = true;
	}

	// ---- resource packs: u8 flags (1 = LZMA records), u16 count, count+1 u32 offsets, data

	static void openResource(String name) {
		closeResource();
		try {
			InputStream in = GameCanvas.class.getResourceAsStream(name);
			int flags = in.read();
			int count = in.read() | in.read() << 8;
			GameCanvas.resourceOffsets = new int[count + 1];
			for (int i = 0; i <= count; i++) {
				GameCanvas.resourceOffsets[i] = in.read() | in.read() << 8 | in.read() << 16 | in.read() << 24;
			}
			GameCanvas.resourceCount = count + 1;
			GameCanvas.resourceCursor = 0;
			GameCanvas.resourcesCompressed = (flags & 1) != 0;
			GameCanvas.resourceStream = in;
		} catch (Exception e) {
			GameCanvas.resourceCount = 0;
		}
	}

	static void closeResource() {
		if (GameCanvas.resourceStream != null) {
			try {
				GameCanvas.resourceStream.close();
			} catch (Exception e) {
			}
			GameCanvas.resourceStream = null;
		}
		GameCanvas.resourceCount = 0;
	}

	// loads record `record` of pack `pack` into list[slot]
	static void loadResource(int pack, int slot, int record, int row, int flags, Draw[] list) {
		if (GameCanvas.currentTrack != pack || record <= GameCanvas.lastTrackArg) {
			openResource("/" + GameCanvas.packNames[pack]);
			GameCanvas.currentTrack = pack;
		}
		list[slot] = LevelLogic.loadSprite(list[slot], slot, record, row, true);
		GameCanvas.lastTrackArg = record;
	}

	// ---- text: a bank is u16 count, count u16 end offsets, then the text

	static void loadTextBank(int bank, byte[] data) {
		if (data == null) {
			GameCanvas.cellTables[bank] = null;
			GameCanvas.cellValues[bank] = null;
			return;
		}
		int count = data[0] & 0xff | (data[1] & 0xff) << 8;
		short[] ends = new short[count];
		for (int i = 0; i < count; i++) {
			ends[i] = (short) (data[2 + 2 * i] & 0xff | (data[3 + 2 * i] & 0xff) << 8);
		}
		int start = 2 + 2 * count;
		byte[] text = new byte[data.length - start];
		System.arraycopy(data, start, text, 0, text.length);
		GameCanvas.cellTables[bank] = text;
		GameCanvas.cellValues[bank] = ends;
		GameCanvas.cacheKey1 = -1;
	}

	static void setTextParam(int index, int value) {
		GameCanvas.scriptArgs[index] = value;
	}

	static void newPage() {
		if (GameCanvas.pageNo < 9) {
			GameCanvas.pageNo++;
		}
	}

	static void newLine() {
		if (GameCanvas.lineIndex < 99) {
			GameCanvas.lineIndex++;
		}
	}

	// draws `count` bytes of `text` from `start` on g with the current font, top-left at (x, y); the
	// escapes are the ones LevelLogic.layoutText measures
	static void drawTextRange(Graphics g, Draw[] fonts, Draw inline, byte[] text, int start, int count, int x, int y) {
		int end = start + count;
		for (int i = start; i < end; i++) {
			Draw font = fonts[GameCanvas.curLayer];
			int c = LevelLogic.readChar(text, i);
			i += LevelLogic.getCharSize(text, i);
			if (c == '%') {
				int width = -1;
				while (++i < end && text[i] >= '0' && text[i] <= '9') {
					width = (width < 0 ? 0 : width * 10) + text[i] - '0';
				}
				c = i < end ? text[i] : 0;
				if (c != '%') {
					int value = -1;
					while (i + 1 < end && text[i + 1] >= '0' && text[i + 1] <= '9') {
						value = (value < 0 ? 0 : value * 10) + text[++i] - '0';
					}
					if (c == 'n') {
						int digits = LevelLogic.writeNumber(GameCanvas.scriptArgs[GameCanvas.scriptPos++], 10, width);
						for (int k = 0; k < digits; k++) {
							x = drawGlyph(g, font, GameCanvas.digitBuf[k], x, y);
						}
					} else if (c == 'i') {
						if (value < 0) {
							value = GameCanvas.scriptArgs[GameCanvas.scriptPos++];
						}
						if (inline != null && value < inline.frameRects.length) {
							int[] bounds = LevelLogic.getTileBounds(inline, value);
							int left = bounds[0];
							int right = bounds[2];
							inline.drawFrame(g, value, x - left, y, 0);
							x += right - left + font.glyphSpacing[0];
						}
					} else if (c == 'f' && value >= 0 && value < fonts.length) {
						GameCanvas.curLayer = (byte) value;
					} else if (c == 'p' && value >= 0) {
						font.setPalette(value);
					}
					continue;
				}
			} else if (c == '\\') {
				i++;
				continue;
			} else if (c == ' ') {
				x += LevelLogic.getGlyphWidth(font, 0) + font.glyphSpacing[0];
				continue;
			} else if (c < 32) {
				continue;
			}
			x = drawGlyph(g, font, c, x, y);
		}
	}

	private static int drawGlyph(Graphics g, Draw font, int code, int x, int y) {
		int slot = Draw.charIndex[code & 0xff] & 0xff;
		int glyph = font.glyphIndex[slot] & 0xff;
		font.drawModule(g, glyph, x, y, 0);
		return x + LevelLogic.getGlyphWidth(font, glyph) - font.glyphSpacing[slot] + font.glyphSpacing[0];
	}

	// one string of a text bank at an anchor point
	static void drawText(Graphics g, Draw[] fonts, Draw inline, int bank, int id, int font, int x, int y, int anchor) {
		int start = LevelLogic.getTextStart(bank, id);
		int length = LevelLogic.getTextLength(bank, id, start);
		if (start < 0 || length <= 0) {
			return;
		}
		GameCanvas.pageNo = 0;
		GameCanvas.lineIndex = 0;
		GameCanvas.cacheKey1 = -1;
		GameCanvas.curLayer = (byte) font;
		GameCanvas.curFrame = 0;
		GameCanvas.scriptPos = 0;
		GameCanvas.lineSpacing = fonts[font].getLineSpacing();
		GameCanvas.drawBlockPart(g, fonts, inline, GameCanvas.cellTables[bank], start, length, x, y, anchor);
	}

	// ---- sound: record id of /3; 0 is the title music (MidiPlayer), 9 and up the level music

	private static int effectChannel = 1;

	static void playSound(int id) {
		// the music asked for is kept while muted: turning the sound on plays it (resumeMusic)
		if (id == 0 || id >= 9) {
			Audio.stopMusic();
			GameCanvas.lastSoundId = id;
		}
		if (GameCanvas.soundMuted) {
			Audio.stopAll();
			return;
		}
		if (id == 0) {
			MidiPlayer.playTitleMusic();
		} else {
			if (GameCanvas.streams == null) {
				GameCanvas.streams = new InputStream[50];
				GameCanvas.soundLengths = new int[50];
			}
			if (GameCanvas.streams[id] == null) {
				openResource("/3");
				byte[] data = LevelLogic.readRecord(id);
				if (data == null) {
					return;
				}
				GameCanvas.streams[id] = new ByteArrayInputStream(data);
				GameCanvas.soundLengths[id] = data.length;
			}
			if (id >= 9) {
				Audio.play(0, GameCanvas.streams[id], true);
			} else {
				Audio.play(effectChannel, GameCanvas.streams[id], false);
				effectChannel = 3 - effectChannel;
			}
		}
		// the pack a loading script reads is opened again on its next command
		GameCanvas.currentTrack = -1;
	}

	static void stopSound(int id) {
		if (id == GameCanvas.lastSoundId) {
			Audio.stopMusic();
		}
	}

	static void resumeMusic(int id) {
		playSound(id);
	}

	// the host hides the game: the music comes back with showNotify (menus) or Resume (play)
	static void pauseGame() {
		if (GameCanvas.currentScreen == 7 || GameCanvas.currentScreen == 12) {
			GameCanvas.soundDirty = true;
		} else {
			GameCanvas.returnFromPause = GameCanvas.musicPlayer != null;
		}
	}

	// ---- starting a chapter. Its level is record `chapter` of pack m12: u8 header length, the header
	// (ruleBytes: [0] tile-type table, [1] map, [2], [3] start tile of the player, [4] the chapter that
	// follows or 99, [6], [7] parallax percent, [14] music), u16 object count, objects {u8 type, s16 id,
	// s16 x, s16 y, u8 n, n s16 attributes}, then the action section

	private static int [][][] actionPairs;

	// mode 0 new game or restart, 1 continue, 2 the chapter in pendingChoice
	static void startGame(int mode) {
		if (mode == 1) {
			GameCanvas.pendingChoice = GameCanvas.recordBytes != null ? GameCanvas.recordBytes[0] : 0;
		}
		if (mode != 2) {
			loadLevelData();
		}
		GameCanvas.finalChoice = 0;
		GameCanvas.scoreCounts = new byte[2];
		setScreen(5, 0);
	}

	// the chapter `level` starts (the one that follows a finished level, or the same again); a
	// chapter finished through the result screen (15) or the level-end question (menu 12, screen 4)
	// first shows its score (screen 16)
	static void loadLevel(int level) {
		if ((GameCanvas.currentScreen == 15 || GameCanvas.currentScreen == 4) && level != GameCanvas.pendingChoice) {
			fillBackground(GameCanvas.bufferGraphics, 0, 0, 240, 321, 0x340A04, 0, 16, 3);
			GameCanvas.drawSets[0].setPalette(0);
			setTextParam(0, (GameCanvas.scoreCounts[0] & 0xff) + (GameCanvas.scoreCounts[1] & 0xff));
			setTextParam(1, GameCanvas.pendingCount);
			LevelLogic.drawLayers(GameCanvas.bufferGraphics, GameCanvas.drawSets, null, 5, 3, 0, 0, 120, 240, 40, 0, 3);
			setScreen(16, 1);
			return;
		}
		GameCanvas.pendingChoice = level;
		loadLevelData();
		startGame(2);
	}

	static void updateLevelIntro() {
		GameCanvas.redrawRequested = true;
	}

	// screen 6: the chapter card waits for 5, then the level loads
	static void updateIntro() {
		if ((GameCanvas.keyBits & 0x820) != 0) {
			GameCanvas.openScreen(6, true, 0, 50);
		}
	}

	static void resetLevelStats() {
		GameCanvas.scoreCounts = new byte[2];
		GameCanvas.pendingCount = 0;
	}

	// reads the level of the chapter: header, objects in their lists, actions
	static void loadLevelData() {
		if (GameCanvas.blockData == null) {
			openResource("/" + GameCanvas.packNames[20]);
			byte[] kinds = LevelLogic.readRecord(0);
			int count = kinds[0] & 0xff | (kinds[1] & 0xff) << 8;
			GameCanvas.blockOffsets = new short[count];
			GameCanvas.blockData = new short[(kinds.length - 2) / 2];
			for (int k = 0, pos = 2, n = 0; k < count; k++) {
				int values = kinds[pos++] & 0xff;
				GameCanvas.blockOffsets[k] = (short) n;
				for (int i = 0; i < values; i++, pos += 2) {
					GameCanvas.blockData[n++] = LevelLogic.readShort(kinds, pos);
				}
			}
		}
		if (GameCanvas.stateTable == null) {
			GameCanvas.collisionBoxes = readTable(1);
			GameCanvas.stateTable = readTable(2);
			GameCanvas.hitTable = readTable(3);
			GameCanvas.spriteShapes = readTable(4);
			GameCanvas.spriteBounds = firstRows(readTable(5));
			GameCanvas.baseOffset = firstRows(readTable(6));
			GameCanvas.slotOffsets = firstRows(readTable(7));
			GameCanvas.zoneRects = new short[0][];
		}
		openResource("/" + GameCanvas.packNames[19]);
		byte[] data = LevelLogic.readRecord(GameCanvas.pendingChoice);
		closeResource();
		GameCanvas.currentTrack = -1;
		GameCanvas.levelBytes = data;
		GameCanvas.ruleBytes = new byte[data[0]];
		System.arraycopy(data, 1, GameCanvas.ruleBytes, 0, data[0]);
		GameCanvas.pendingCount = 0;
		int pos = loadObjects(data, 1 + data[0]);
		int[] counts = new int[6];
		int end = LevelLogic.skipActions(data, pos, counts, false) + 1;
		// after the action section's 0 byte: u8 n, n x {s16 x, s16 y} waypoints in pixels (steps 118, 184)
		GameCanvas.waypoints = new short[end < data.length ? data[end] & 0xff : 0][];
		for (int i = 0; i < GameCanvas.waypoints.length; i++) {
			GameCanvas.waypoints[i] = new short[] { LevelLogic.readShort(data, end + 1 + 4 * i), LevelLogic.readShort(data, end + 3 + 4 * i) };
		}
		GameCanvas.actionCode = new byte[counts[4]];
		GameCanvas.actionStart = new int[counts[0]];
		GameCanvas.actionCount = new int[counts[0]];
		GameCanvas.actionTargets = new short[counts[5]];
		GameCanvas.actionFlags = new byte[counts[5]];
		actionPairs = new int[][][] { new int[counts[2]][2], new int[counts[1]][2] };
		LevelLogic.parseActions(data, pos, new int[6], false, actionPairs);
		GameCanvas.actionStackTop = -1;
		GameCanvas.actionStack = new long[10];
		GameCanvas.messageState = 0;
		messageTimer = -1;
		GameCanvas.bannerHeight = 0;
		GameCanvas.bannerVisible = false;
		GameCanvas.pageIndex = 0;
		// the speakers of the dialogs type at the plain speed
		GameCanvas.speakerTable = new int[8][3];
	}

	// record r of pack m13: u8 d1, u8 d2, u8 d3, d1 d2 d3 s16 values
	private static short[][][] readTable(int record) {
		byte[] data = LevelLogic.readRecord(record);
		short[][][] table = new short[data[0]][data[1]][data[2]];
		for (int i = 0, pos = 3; i < data[0]; i++) {
			for (int j = 0; j < data[1]; j++) {
				for (int k = 0; k < data[2]; k++, pos += 2) {
					table[i][j][k] = LevelLogic.readShort(data, pos);
				}
			}
		}
		return table;
	}

	private static short[][] firstRows(short[][][] table) {
		short[][] rows = new short[table.length][];
		for (int i = 0; i < rows.length; i++) {
			rows[i] = table[i][0];
		}
		return rows;
	}

	// makes the level's objects from the record; returns the offset after them
	private static int loadObjects(byte[] data, int pos) {
		int count = data[pos] & 0xff | (data[pos + 1] & 0xff) << 8;
		GameObject[] all = new GameObject[count];
		int[] sizes = new int[70];
		pos += 2;
		for (int i = 0; i < count; i++) {
			int type = data[pos] & 0xff;
			int n = data[pos + 7] & 0xff;
			int[] attributes = new int[n];
			for (int a = 0; a < attributes.length; a++) {
				attributes[a] = LevelLogic.readShort(data, pos + 8 + 2 * a);
			}
			if (type == 5) {
				attributes = UnitRules.createUnitStats(attributes, true);
			} else if (type == 0) {
				// health and gauge are whole points in the record, 14-bit fixed point in play
				for (int a = 13; a < 20; a++) {
					attributes[a] <<= a == 13 || a == 15 || a >= 17 ? 14 : 0;
				}
			}
			all[i] = new GameObject(LevelLogic.readShort(data, pos + 1), type, LevelLogic.readShort(data, pos + 3),
					LevelLogic.readShort(data, pos + 5), attributes);
			sizes[listOf(type)]++;
			pos += 8 + 2 * n;
		}
		GameObject[][] lists = new GameObject[70][];
		for (int l = 0; l < lists.length; l++) {
			lists[l] = new GameObject[sizes[l]];
			sizes[l] = 0;
		}
		GameCanvas.objectCount = 0;
		for (int i = 0; i < count; i++) {
			int l = listOf(all[i].type);
			lists[l][sizes[l]++] = all[i];
			if (all[i].type == 0) {
				GameCanvas.playerUnit = all[i];
			}
			if (GameCanvas.objectCount < GameCanvas.objects.length) {
				GameCanvas.objects[GameCanvas.objectCount++] = all[i];
			}
		}
		// a spawner (type 29) brings a pool of [5] waiting enemies (state 7) after the level's own
		for (int i = 0; i < lists[22].length; i++) {
			GameObject spawner = lists[22][i];
			if (spawner.type == 29) {
				lists[5] = LevelSpawner.spawnUnits(i, lists[5], spawner.sprite.x >> 14, spawner.sprite.y >> 14, spawner.attributes, lists[5].length);
				for (int e = spawner.attributes[16]; e < lists[5].length && GameCanvas.objectCount < GameCanvas.objects.length; e++) {
					GameCanvas.objects[GameCanvas.objectCount++] = lists[5][e];
				}
			}
		}
		GameCanvas.objectList1 = lists[1];
		GameCanvas.enemyList = lists[5];
		GameCanvas.unitList = lists[10];
		GameCanvas.doorList = lists[15];
		GameCanvas.itemList = lists[22];
		GameCanvas.triggerList = lists[62];
		GameCanvas.cardSlots = lists[69];
		GameCanvas.gateList = lists[0];
		GameCanvas.zoneList = lists[0];
		// the debug views outline every object and cross every waypoint
		GameCanvas.hitTargets = all;
		GameCanvas.cameraLock = new short[6];
		GameCanvas.enemies = lists[5];
		GameCanvas.pendingCount = lists[5].length;
		GameCanvas.enemyCount = lists[5].length;
		return pos;
	}

	// the list an object type belongs to (LevelLogic.findIndexById)
	private static int listOf(int type) {
		switch (type) {
		case 10:
		case 11:
		case 12:
		case 13:
		case 17:
			return 10;
		case 62:
		case 63:
			return 62;
		case 1:
		case 5:
		case 15:
		case 69:
			return type;
		default:
			return type >= 22 && type <= 36 ? 22 : 0;
		}
	}

	// the actions to run when page `page` of the level starts, and its tune
	static void setupPage(int page) {
		GameCanvas.pendingIdList = new int[20 * (page + 1)];
		int n = 20 * page;
		for (int i = 0; i < GameCanvas.pendingIdList.length; i++) {
			GameCanvas.pendingIdList[i] = -1;
		}
		for (int i = 0; i < GameCanvas.actionFlags.length && n < GameCanvas.pendingIdList.length; i++) {
			if (GameCanvas.actionFlags[i] == page) {
				GameCanvas.pendingIdList[n++] = i;
			}
		}
		GameCanvas.pageBarTable = new int[page + 1];
		GameCanvas.pageBarTable[page] = 9 + GameCanvas.ruleBytes[14];
	}

	// runs command set `set` inline; an argument of -1 takes the value the first complete command for
	// the same slot (sprites, fonts) or position has in the command tables
	static void runCommands(int set) {
		int[][] list = GameCanvas.commandList;
		int index = GameCanvas.commandIndex;
		int[][] commands = GameCanvas.levelDefs[set];
		for (int c = 0; c < commands.length && GameCanvas.commandList != null; c++) {
			int[] command = complete(commands[c]);
			if (command != null) {
				runCommand(command);
				GameCanvas.commandList = list;
			}
		}
		GameCanvas.commandIndex = index;
	}

	private static void runCommand(int[] command) {
		GameCanvas.commandList = new int[][] { command };
		GameCanvas.commandIndex = 0;
		LevelLogic.runScriptStep();
	}

	private static int[] complete(int[] command) {
		int key = command[0] == 4 ? 1 : 3;
		boolean open = false;
		for (int i = 1; i < command.length; i++) {
			open |= command[i] == -1 && i != key;
		}
		if (!open || command[0] != 2 && command[0] != 3 && command[0] != 4) {
			return command;
		}
		for (int s = 0; s < GameCanvas.levelDefs.length; s++) {
			for (int c = 0; c < GameCanvas.levelDefs[s].length; c++) {
				int[] full = GameCanvas.levelDefs[s][c];
				if (full[0] == command[0] && full.length > key && full[key] == command[key] && full[1] != -1 && full[2] != -1) {
					return full;
				}
			}
		}
		return null;
	}

	// rewrites the object and action ids in the action arguments into list indices
	static void remapIndices() {
		byte[] code = GameCanvas.actionCode;
		for (int pos = 0; pos < code.length; pos += 2 + (code[pos + 1] << 1)) {
			int args = pos + 2;
			switch (code[pos] & 0xff) {
			case 120:
				GameCanvas.remapIndex(actionPairs[0], 0, code, args, 60);
				break;
			case 112:
			case 118:
			case 170:
				GameCanvas.remapIndex(null, 1, code, args, LevelLogic.mapCodeToId(LevelLogic.readShort(code, args)));
				break;
			case 125:
				GameCanvas.remapIndex(null, 0, code, args, 15);
				break;
			case 147:
				GameCanvas.remapIndex(null, 0, code, args, 5);
				break;
			default:
				break;
			}
		}
	}

	// the camera's bounds on the map; done in one step
	static void setCameraBounds() {
		GameCanvas.cameraMinX = 0;
		GameCanvas.cameraMinY = 0;
		GameCanvas.cameraMaxX = LevelLogic.getMapPixelWidth() - 240 << 14;
		GameCanvas.cameraMaxY = LevelLogic.getMapPixelHeight() - 320 << 14;
		GameCanvas.commandIndex++;
	}

	// a loading script ended: the level's first stage goes on with its second
	static void finishLoading() {
		GameCanvas.redrawRequested = true;
		if (GameCanvas.commandList == GameCanvas.levelDefs[6] || GameCanvas.commandList == GameCanvas.levelDefs[8]) {
			GameCanvas.setupLevel(GameCanvas.levelDefs[GameCanvas.commandList == GameCanvas.levelDefs[6] ? 7 : 9], false, 50, 100);
		}
	}

	// the objects of the level take their places: draw list, player, sprites, map occupancy
	static void placePlayer() {
		GameObject player = GameCanvas.playerUnit;
		player.sprite.setPosition((GameCanvas.ruleBytes[2] << 4) + 8, (GameCanvas.ruleBytes[3] << 4) + 15);
		byte[] slot = GameCanvas.pendingSlot >= 0 ? loadSlotData() : null;
		if (slot != null && slot[0] == GameCanvas.pendingChoice) {
			player.sprite.setPosition((slot[1] << 4) + 8, (slot[2] << 4) + 15);
			player.attributes[13] = (slot[3] & 0xff) << 24 | (slot[4] & 0xff) << 16 | (slot[5] & 0xff) << 8 | slot[6] & 0xff;
		}
		GameCanvas.pendingSlot = -1;
		GameCanvas.pendingLevel = GameCanvas.pendingChoice;
		GameCanvas.currentLevel = 0;
		GameObject.currentState = 0;
		GameObject.prevState = -1;
		GameObject.targetB = -1;
		GameObject.locked = false;
		GameObject.stepTimer = -1;
	}

	private static int damageTimer = -1;

	static void setupObjects() {
		// the chapter that follows (99: the last), kept after the loading screen's reset of 99
		GameCanvas.nextLevel = GameCanvas.ruleBytes[4];
		// the HUD portraits: command 3 on pack 4 keeps their slots in GameObject
		int[][] list = GameCanvas.commandList;
		int index = GameCanvas.commandIndex;
		runCommand(new int[] { 3, 4, 0, 38, -1, 2 });
		runCommand(new int[] { 3, 4, 1, 39, -1, 2 });
		GameCanvas.commandList = list;
		GameCanvas.commandIndex = index;
		loadLevelSprites();
		for (int i = 0; i < GameCanvas.objectCount; i++) {
			GameObject object = GameCanvas.objects[i];
			int slot = object.type == 5 ? object.attributes[0] < 3 ? 0 : 1 : object.type == 0 ? 60 : (object.attributes[0] - 4) * 30 + object.attributes[1];
			if (object.type >= 22) {
				continue;
			}
			if (slot >= 0 && slot < 62 && GameCanvas.slotIndex[slot] >= 0) {
				object.setSkin(GameCanvas.spriteList[GameCanvas.slotIndex[slot]]);
			}
		}
		GameObject.skins[0] = GameCanvas.spriteList[GameCanvas.slotIndex[60]];
		GameObject.skins[1] = GameCanvas.spriteList[GameCanvas.slotIndex[61]];
		GameObject.selectTarget(GameCanvas.playerUnit, 2, -1);
		GameObject.occupancy = new GameObject[1][8];
		GameObject.reserveGrid = new GameObject[1][8];
		GameObject.sprites = new Position[4];
		for (int i = 0; i < GameObject.sprites.length; i++) {
			GameObject.sprites[i] = new Position(GameCanvas.spriteList[5], 0, 0, null);
			GameObject.sprites[i].counter = -1;
		}
		// no formation rings until an action (135-137) sets them
		GameCanvas.formationSize = new byte[1];
		GameCanvas.formationRanges = new byte[1][10];
		GameCanvas.formationValues = new short[1][10];
		GameCanvas.formationFlags = new byte[1][10];
		GameCanvas.hitCounts = new byte[1][10];
		GameCanvas.killCounts = new byte[1][10];
		GameCanvas.formationRadius = new int[1][3];
		GameCanvas.formationSlots = new byte[10];
		// enemies plan their routes on the 7 x 10 tile window that LevelLogic.planRoute copies
		GameCanvas.pathPlanner = new PathFinder();
		GameCanvas.pathPlanner.initialize(0, 0, GameCanvas.scratchMask, 7, 10, -1, 0);
		GameCanvas.routeBudget = 4;
		// the second after a hit in which the player takes no more damage (Battle.hitPlayer)
		// runs on a timer of its own
		if (damageTimer < 0) {
			damageTimer = LevelLogic.allocTimer();
		}
		GameObject.damageTimer = damageTimer;
		resetTimer(damageTimer);
		GameCanvas.setCamera(GameCanvas.playerUnit, 0, 0, 0);
		// reaching a chapter is progress
		saveProgress();
	}

	// gives each object kind a sprite slot (GameCanvas.loadObject) and loads the sprites of pack m15
	static void loadLevelSprites() {
		// the sprites of the level before give their slots back
		for (int i = 0; i < GameCanvas.slotIndex.length; i++) {
			if (GameCanvas.slotIndex[i] >= 0) {
				GameCanvas.spriteList[GameCanvas.slotIndex[i]] = null;
			}
			GameCanvas.slotIndex[i] = -1;
		}
		int next = 0;
		while (next < 61 && GameCanvas.spriteList[next] != null) {
			next++;
		}
		// the player, props, enemies, doors and characters have sprites; triggers and zones none
		next = LevelLogic.parseScript(GameCanvas.slotIndex, next, null, new GameObject[] { GameCanvas.playerUnit });
		next = LevelLogic.parseScript(GameCanvas.slotIndex, next, null, GameCanvas.objectList1);
		next = LevelLogic.parseScript(GameCanvas.slotIndex, next, null, GameCanvas.enemyList);
		next = LevelLogic.parseScript(GameCanvas.slotIndex, next, null, GameCanvas.doorList);
		LevelLogic.parseScript(GameCanvas.slotIndex, next, null, GameCanvas.unitList);
		for (int key = 0; key < 62; key++) {
			if (GameCanvas.slotIndex[key] >= 0) {
				loadResource(23, GameCanvas.slotIndex[key], key, 0, 2, GameCanvas.spriteList);
			}
		}
		GameCanvas.currentTrack = -1;
	}

	// marks in used[row][module] the modules of the sprite frames that the objects show
	static void markUsedModules(boolean[][] used, GameObject[] list, int offset) {
		for (int i = 0; i < list.length; i++) {
			Draw sprite = list[i].sprite.sprite;
			if (sprite != null && list[i].sprite.frame >= 0 && list[i].sprite.frame < sprite.animCount) {
				GameCanvas.markGlyphsAll(used[sprite.getPalette() % used.length], sprite, list[i].sprite.frame, -1);
			}
		}
	}

	// the doors and walls that the objects stand for go into the fresh collision grid
	static void addDoorsToGrid() {
		for (int i = 0; i < GameCanvas.doorList.length; i++) {
			addToGrid(GameCanvas.doorList[i], true);
		}
	}

	// the enemies mark the cells they stand on
	static void markEnemyTiles() {
		for (int i = 0; i < GameCanvas.enemyList.length; i++) {
			GameCanvas.updateTile(GameCanvas.enemyList[i], 0);
		}
	}

	private static boolean mapChanged = true;

	static void resetMap() {
		mapChanged = true;
	}

	// the object's tiles take its collision mask (the flag plays no part in the grid)
	static void addToGrid(GameObject object, boolean flag) {
		markGrid(object, true);
	}

	static void removeFromGrid(GameObject object) {
		markGrid(object, false);
	}

	// stamps (or clears) the object's collision bits on the tiles it covers
	private static void markGrid(GameObject object, boolean add) {
		int mask = LevelLogic.getCollisionMask(object);
		int x = LevelLogic.toTileX(object.sprite.x >> 14);
		int y = LevelLogic.toTileY(object.sprite.y >> 14);
		int w = object.type == 15 && object.attributes[2] > 0 ? object.attributes[2] : 1;
		int h = object.type == 15 && object.attributes[3] > 0 ? object.attributes[3] : 1;
		for (int i = x; i < x + w; i++) {
			for (int j = y; j < y + h; j++) {
				if (i >= 0 && i < GameCanvas.maskGrid.length && j >= 0 && j < GameCanvas.maskGrid[i].length) {
					GameCanvas.maskGrid[i][j] = (short) (add ? GameCanvas.maskGrid[i][j] | mask : GameCanvas.maskGrid[i][j] & ~mask);
				}
			}
		}
		mapChanged = true;
	}

	static void resetLevel() {
		GameCanvas.cameraPosX = 0;
		GameCanvas.cameraPosY = 0;
		GameCanvas.chainFlag = false;
		GameCanvas.pendingSound = -1;
	}

	// the loading screen keeps its picture until play starts
	static void drawBackBuffer(Graphics g) {
		GameCanvas.redrawRequested = true;
	}

	static void drawScaledScene() {
		GameCanvas.redrawRequested = true;
	}

	static void updateAll(boolean start) {
		for (int i = 0; i < GameCanvas.objectCount; i++) {
			GameCanvas.objects[i].sprite.update();
		}
	}

	// ---- how enemies move (LevelLogic.updateEnemy); [9], [10] hold their heading as a vector of
	// length 1 << 14, [20] their speed in pixels a second (its sign is the way they circle), [8]
	// their movement (1 to or from the player, 2 round it), [11] their formation ring or -1,
	// [12], [13] where the player stood while they circled it, [34] their route or -1

	static void steerTowards(GameObject object, int x, int y, int attributeX, int attributeY, int mode) {
		int dx = x - object.sprite.x >> 14;
		int dy = y - object.sprite.y >> 14;
		// LevelLogic.sqrt(n, false) is the root with 8 fraction bits
		int length = LevelLogic.sqrt(dx * dx + dy * dy, false);
		object.attributes[attributeX] = length == 0 ? 0 : (int) (((long) dx << 22) / length);
		object.attributes[attributeY] = length == 0 ? 0 : (int) (((long) dy << 22) / length);
	}

	// turns the heading to the point; mode 0 also takes this frame's step (along a route)
	static void headTowards(GameObject enemy, int x, int y, int mode) {
		steerTowards(enemy, x, y, 9, 10, mode);
		if (mode == 0) {
			moveAlong(enemy, LevelLogic.abs(enemy.attributes[20]));
		}
	}

	// towards the point, or away from it when `away` is 1
	static void approach(GameObject enemy, int x, int y, int away) {
		aimAt(enemy, x, y, away);
		moveAlong(enemy, LevelLogic.abs(enemy.attributes[20]));
	}

	// circles the point, the way the sign of `speed` says, at the distance it has
	static void circle(GameObject enemy, int x, int y, int speed, int distance) {
		enemy.attributes[12] = x;
		enemy.attributes[13] = y;
		// `distance` (its square in whole pixels) is too coarse to hold: the radius in 1/64 pixels
		int radius = distanceTo(enemy, x, y);
		headTowards(enemy, x, y, 1);
		int heading = enemy.attributes[9];
		enemy.attributes[9] = speed < 0 ? enemy.attributes[10] : -enemy.attributes[10];
		enemy.attributes[10] = speed < 0 ? -heading : heading;
		moveAlong(enemy, LevelLogic.abs(speed));
		// a step along the tangent leaves the circle: back onto it
		int length = distanceTo(enemy, x, y);
		if (length > 0) {
			enemy.sprite.x = x + (int) ((long) (enemy.sprite.x - x) * radius / length);
			enemy.sprite.y = y + (int) ((long) (enemy.sprite.y - y) * radius / length);
		}
	}

	// from the object to the point, in 1/64 pixels with 8 fraction bits
	private static int distanceTo(GameObject object, int x, int y) {
		int dx = object.sprite.x - x >> 8;
		int dy = object.sprite.y - y >> 8;
		return LevelLogic.sqrt(dx * dx + dy * dy, false);
	}

	// one frame along the heading; the caller undoes a step into a wall
	static void moveAlong(GameObject object, int speed) {
		object.sprite.x += object.attributes[9] * speed * (int) GameCanvas.frameDelta / 1000;
		object.sprite.y += object.attributes[10] * speed * (int) GameCanvas.frameDelta / 1000;
	}

	// the enemy's movement: 1 to or from the player, 2 round it (LevelLogic.getState)
	static void setMovement(GameObject enemy, int movement) {
		enemy.attributes[8] = enemy.attributes[8] & ~0xffff | movement;
	}

	static void setSpeed(GameObject enemy, int speed) {
		enemy.attributes[20] = speed;
	}

	// an enemy near the player takes a place in the innermost formation ring with room, or moves
	// in to one inside its own; ring r holds hitCounts[r] enemies (action 136), killCounts[r]
	// counts them
	static void joinFormation(int group, GameObject enemy, GameObject target) {
		int ring = enemy.attributes[11];
		int rings = ring < 0 ? GameCanvas.formationSize[group] & 0xff : ring;
		for (int r = 0; r < rings; r++) {
			if (GameCanvas.killCounts[group][r] < GameCanvas.hitCounts[group][r]) {
				if (ring >= 0) {
					leaveFormation(group, ring, enemy);
				}
				GameCanvas.killCounts[group][r]++;
				enemy.attributes[11] = r;
				return;
			}
		}
	}

	// the enemy gives up its place in the formation ring and stops circling
	static void leaveFormation(int group, int slot, GameObject enemy) {
		if (slot >= 0 && GameCanvas.killCounts[group][slot] > 0) {
			GameCanvas.killCounts[group][slot]--;
		}
		enemy.attributes[11] = -1;
		setMovement(enemy, 0);
	}

	// a planned route's slot is free again
	static void releasePath(int path) {
		if (path >= 0 && GameCanvas.routeLength[path] != 0) {
			GameCanvas.routeLength[path] = 0;
			GameCanvas.routeCursor[path] = 0;
			GameCanvas.routeBudget++;
		}
	}

	// a dead enemy's route (UnitRules.releaseTimers)
	static void releaseRoute(int path) {
		releasePath(path);
	}

	// the heading to the point, or away from it when `away` is 1 (a hard hit throws the enemy back
	// from its attacker, UnitRules.applyHit)
	static void aimAt(GameObject enemy, int x, int y, int away) {
		headTowards(enemy, x, y, 1);
		if (away == 1) {
			enemy.attributes[9] = -enemy.attributes[9];
			enemy.attributes[10] = -enemy.attributes[10];
		}
	}

	// where the blow came from, kept while the enemy flies back (state 15 clears it)
	static void setBlowOrigin(GameObject enemy, int x, int y, int distance) {
		enemy.attributes[12] = x;
		enemy.attributes[13] = y;
	}

	// a boss fight's camera lock (GameCanvas.lockCamera) is over
	static void unlockCamera() {
		GameCanvas.cameraLocked = false;
		GameCanvas.setCamera(GameCanvas.playerUnit, 0, 0, 0);
	}

	// the exit of the last chapter leads to the end
	static void endGame() {
		GameCanvas.nextLevel = 99;
	}

	// a level exit with a transition goes straight to its chapter
	static void startTransition(int chapter) {
		GameCanvas.transitionDone = true;
		loadLevel(chapter);
	}

	// an event line of text bank 5 over play, for `time` ms
	static void showEvent(int id, int time) {
		showMessage(5, id, time > 0 ? time : 1000);
	}

	// the sub-screen of the screen just set
	static void setSubScreen(int sub) {
		GameCanvas.subScreen = sub;
	}

	// ---- drawing the level

	// the map's walls and terrain over the background, then the objects back to front, then the HUD
	static void drawMap(Graphics g) {
		int camX = GameCanvas.cameraPosX >> 14;
		int camY = GameCanvas.cameraPosY >> 14;
		short[][] grid = GameCanvas.maskGrid;
		for (int x = camX >> 4; grid != null && x <= camX + 240 >> 4 && x < grid.length; x++) {
			for (int y = camY >> 4; x >= 0 && y <= camY + 320 >> 4 && y < grid[x].length; y++) {
				if (y >= 0 && (grid[x][y] & 0x7e) != 0) {
					g.setColor((grid[x][y] & 2) != 0 ? 0x5A4A3A : 0x2A3A4A);
					Draw.fillRect(g, (x << 4) - camX, (y << 4) - camY, 16, 16);
				}
			}
		}
		for (int i = 0; i < GameCanvas.objectCount; i++) {
			GameCanvas.objects[i].depth = GameCanvas.objects[i].sprite.y;
		}
		if (GameCanvas.objectCount > 1) {
			GameCanvas.quickSort(0, GameCanvas.objectCount - 1);
		}
		for (int i = 0; i < GameCanvas.objectCount; i++) {
			GameCanvas.objects[i].draw(g, true);
		}
		drawHudOverlay(g);
	}

	// objects are placed in level pixels: drawing them moves the view by the camera
	static void beginDraw(Position position, int type, boolean world, int[] attributes) {
		GameCanvas.currentGraphics.translate(-(GameCanvas.cameraPosX >> 14), -(GameCanvas.cameraPosY >> 14));
	}

	static void endDraw(Position position, int type, boolean world, int[] attributes) {
		GameCanvas.currentGraphics.translate(GameCanvas.cameraPosX >> 14, GameCanvas.cameraPosY >> 14);
	}

	static void drawHudOverlay(Graphics g) {
		GameCanvas.drawHud(g);
		// the letterbox of steps 176 / 177: a black bar of bannerHeight at the top and the bottom
		if (GameCanvas.bannerHeight > 0) {
			g.setColor(0);
			Draw.fillRect(g, 0, 0, 240, GameCanvas.bannerHeight);
			Draw.fillRect(g, 0, 320 - GameCanvas.bannerHeight, 240, GameCanvas.bannerHeight);
		}
		if (GameCanvas.dialogVisible) {
			drawDialog(g);
		}
		if (GameCanvas.messageState == 2) {
			drawMessage(g);
		}
	}

	// the message of steps 119 / 173: one string across the middle of the screen
	private static void drawMessage(Graphics g) {
		g.setColor(0);
		Draw.fillRect(g, 0, 144, 240, 32);
		GameCanvas.drawSets[0].setPalette(0);
		drawText(g, GameCanvas.drawSets, null, messageBank, messageId, 0, 120, 152, 3);
	}

	// the dialog of action 171: page dialogLine of its text, typed dialogSpeed characters a frame,
	// the whole page once 5 was pressed
	private static void drawDialog(Graphics g) {
		int top = 320 - GameCanvas.dialogBoxHeight - 20;
		g.setColor(0);
		Draw.fillRect(g, 0, top, 240, GameCanvas.dialogBoxHeight + 20);
		if (GameCanvas.speaker != null) {
			GameCanvas.positionList[3].draw(g);
		}
		int mode = GameCanvas.dialogWaiting ? 2 : 0;
		// other text drawn since the last frame (the soft key) took the shared layout: the dialog
		// is laid out from its start every frame
		GameCanvas.pageNo = 0;
		GameCanvas.lineIndex = 0;
		GameCanvas.cacheKey1 = -1;
		GameCanvas.curLayer = 0;
		GameCanvas.curFrame = 0;
		GameCanvas.scriptPos = 0;
		GameCanvas.lineSpacing = GameCanvas.drawSets[0].getLineSpacing();
		// a new dialog types from its start; a later page goes on from the end of the page before
		if (GameCanvas.dialogRedraw) {
			GameCanvas.dialogRedraw = false;
			mode |= 1;
		}
		int bank = GameCanvas.dialogTextId;
		int start = LevelLogic.getTextStart(bank, GameCanvas.dialogTextIndex);
		int length = LevelLogic.getTextLength(bank, GameCanvas.dialogTextIndex, start);
		GameCanvas.drawSets[0].setPalette(0);
		int shown = GameCanvas.drawBlockWithCursor(g, GameCanvas.drawSets, null, GameCanvas.cellTables[bank], start, length, 8, top + 4,
				224, GameCanvas.dialogBoxHeight + 12, GameCanvas.dialogLine, 0, GameCanvas.dialogSpeed, mode);
		GameCanvas.dialogLastPage = (shown & 1) != 0;
	}

	// ---- saved progress: record store "a"; record 1 holds the chapter reached, whether the game
	// was finished, three spare bytes and the best percent of chapters 0-4

	static void saveRecord(int id, byte[] data) {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("a", true);
			while (store.getNextRecordID() <= id) {
				store.addRecord(null, 0, 0);
			}
			store.setRecord(id, data, 0, data.length);
		} catch (Exception e) {
		} finally {
			if (store != null) {
				try {
					store.closeRecordStore();
				} catch (Exception e) {
				}
			}
		}
		if (id == 1) {
			GameCanvas.recordBytes = data.length > 0 ? data : null;
		}
	}

	static void saveProgress() {
		byte[] record = new byte[10];
		if (GameCanvas.recordBytes != null) {
			System.arraycopy(GameCanvas.recordBytes, 0, record, 0, 10);
		}
		if (GameCanvas.pendingChoice > record[0] && GameCanvas.pendingChoice < 5) {
			record[0] = (byte) GameCanvas.pendingChoice;
		}
		record[1] = GameCanvas.unlockFlags[0];
		for (int i = 0; i < 5; i++) {
			if (GameCanvas.bestScores[i] > record[5 + i]) {
				record[5 + i] = GameCanvas.bestScores[i];
			}
		}
		saveRecord(1, record);
	}

	// forgets the progress and the saved game
	static void resetProgress() {
		for (int i = 0; i < 5; i++) {
			GameCanvas.bestScores[i] = 0;
		}
		saveRecord(1, new byte[0]);
		saveRecord(2, new byte[0]);
	}

	// the saved game (record 2): chapter, the player's tile x and y, its health
	static byte[] loadSlotData() {
		return LevelLogic.loadRecord(2);
	}

	static void saveGame() {
		GameObject player = GameCanvas.playerUnit;
		int health = player.attributes[13];
		saveRecord(2, new byte[] { (byte) GameCanvas.pendingChoice, (byte) ((player.sprite.x >> 14) >> 4),
				(byte) ((player.sprite.y >> 14) >> 4), (byte) (health >> 24), (byte) (health >> 16), (byte) (health >> 8), (byte) health });
	}

	// a checkpoint or a level exit: the progress and the game are saved
	static void saveGame(boolean first, boolean quiet) {
		saveProgress();
		saveGame();
	}

	// the saved game starts again where it was saved
	static void loadSlot() {
		byte[] slot = loadSlotData();
		if (slot != null) {
			GameCanvas.pendingChoice = slot[0];
			loadLevelData();
			startGame(2);
		}
	}

	static void reloadGame() {
		loadSlot();
	}

	static void resetStats() {
		resetLevelStats();
	}

	// ---- timers: a paused timer holds -(elapsed) below -2 (LevelLogic.isTimerPaused)

	static void resetTimer(int timer) {
		if (timer >= 0) {
			GameCanvas.timerStamps[timer] = GameCanvas.lastTimeMillis;
		}
	}

	static void clearTimer(int timer) {
		if (timer >= 0) {
			GameCanvas.timerStamps[timer] = -1L;
		}
	}

	// 0 holds every running timer, 1 lets them run on from where they stood
	static void setPauseState(int state) {
		for (int t = 0; t < GameCanvas.timerStamps.length; t++) {
			long stamp = GameCanvas.timerStamps[t];
			if (state == 0 && stamp >= 0) {
				GameCanvas.timerStamps[t] = -Math.max(3, GameCanvas.lastTimeMillis - stamp);
			} else if (state == 1 && stamp < -2) {
				GameCanvas.timerStamps[t] = GameCanvas.lastTimeMillis + stamp;
			}
		}
	}

	static void restoreScreen() {
		GameCanvas.redrawRequested = true;
	}

	// ---- actions

	// steps 110 and 170: the object plays an animation, once (repeat 0) or for ever (-1)
	static void startMovement(int category, int id, int animation, int repeat) {
		GameObject object = GameCanvas.findObject(category, id);
		if (object != null) {
			object.sprite.setFrameAndRepeat(animation, repeat);
		}
	}

	static void finishAction(int action) {
		GameCanvas.redrawRequested = true;
	}

	// back to the action that called the finished one (step 120)
	static void popAction() {
		long entry = GameCanvas.actionStack[GameCanvas.actionStackTop--];
		GameCanvas.actionPos = (int) (entry >>> 32);
		GameCanvas.actionsLeft = (int) (entry >> 16) & 0xffff;
		GameCanvas.currentAction = (int) entry & 0xffff;
	}

	static void onActionsDone() {
		GameCanvas.endAction = 0;
	}

	// the key that closed a dialog or a loading wait is not also taken by play
	static void clearKeys(int frames) {
		GameCanvas.keyBits = 0;
		GameCanvas.lastPressBits = 0;
		GameCanvas.inputLockFrames = frames;
	}

	// ---- play

	// one frame of play: the player (or the running action), every object, the camera
	static void updateGame(boolean loading) {
		if ((GameCanvas.keyBits & 0x40000) != 0) {
			// the music stops as when the host hides the game; Resume plays it again
			pauseGame();
			stopSound(GameCanvas.lastSoundId);
			setPauseState(0);
			showMenu(1, true, -1);
			return;
		}
		GameCanvas.routeSteps = 0;
		updateMessage();
		if (GameCanvas.subScreen == 1) {
			LevelLogic.advanceAction();
		} else {
			// key 5 uses the prop or item the player stands at (Tables.handleInput)
			GameObject player = GameCanvas.playerUnit;
			GameCanvas.focusedObject = null;
			for (int i = 0; i < GameCanvas.objectCount; i++) {
				GameObject near = GameCanvas.objects[i];
				if ((near.type == 1 || near.type == 61) && LevelLogic.rectsOverlap((player.sprite.x >> 14) - 8,
						(player.sprite.y >> 14) - 8, 16, 16, (near.sprite.x >> 14) - 12, (near.sprite.y >> 14) - 12, 24, 24)) {
					GameCanvas.focusedObject = near;
				}
			}
			UnitRules.updatePlayer();
		}
		for (int i = 0; i < GameCanvas.objectCount && GameCanvas.currentScreen == 7; i++) {
			GameCanvas.objects[i].update();
		}
		updateCameraOffset(false);
	}

	// the camera follows its target inside the map; a shake moves it a few pixels for a while
	static void updateCameraOffset(boolean snap) {
		GameObject target = GameCanvas.cameraTarget;
		if (target == null) {
			return;
		}
		int x = target.sprite.x + GameCanvas.cameraOffsetX - (120 << 14);
		int y = target.sprite.y + GameCanvas.cameraOffsetY - (160 << 14);
		if (GameCanvas.cameraMode == 1000) {
			// a fight's camera lock (GameCanvas.lockCamera) keeps the view over cameraLock's columns
			x = Math.max(GameCanvas.cameraLock[0] << 14, Math.min(GameCanvas.cameraLock[0] + GameCanvas.cameraLock[2] - 240 << 14, x));
		}
		GameCanvas.cameraPosX = Math.max(GameCanvas.cameraMinX, Math.min(GameCanvas.cameraMaxX, x));
		GameCanvas.cameraPosY = Math.max(GameCanvas.cameraMinY, Math.min(GameCanvas.cameraMaxY, y));
		if (GameCanvas.cameraShakeX > 0) {
			GameCanvas.cameraPosX += (GameCanvas.animTick & 1) == 0 ? GameCanvas.cameraShakeX << 14 : -GameCanvas.cameraShakeX << 14;
			GameCanvas.cameraShakeX--;
		}
	}

	static void setCameraMode(int mode) {
		updateCameraOffset(true);
	}

	// the death animation has played: the level failed; screen 13 waits, then the result (15)
	// offers the chapter again
	static void finishStage() {
		UnitRules.restartPendingTimer();
		GameCanvas.nextLevel = GameCanvas.pendingChoice;
		setScreen(13, 0);
	}

	// the dying player over the death menu: its animation goes on
	static void updatePlayScreen() {
		GameCanvas.playerUnit.sprite.update();
	}

	static void drawPlayScreen(Graphics g) {
		GameCanvas.playerUnit.draw(g, true);
	}

	// the ending (screen 17) waits for 5; then, or at once when the game was finished before, the
	// main menu shows the credits
	static void updateEnding() {
		if (GameCanvas.currentScreen != 17 || (GameCanvas.keyBits & 0x820) != 0) {
			GameCanvas.gameOver = true;
			quitToMenu(true);
		}
	}

	static void drawEnding() {
		fillBackground(GameCanvas.bufferGraphics, 0, 0, 240, 321, 0x340A04, 0, 16, 3);
		GameCanvas.drawSets[0].setPalette(0);
		LevelLogic.drawLayers(GameCanvas.bufferGraphics, GameCanvas.drawSets, null, 5, 4, 0, 0, 100, 240, 80, 0, 3);
	}

	// screen 15: the level is over, 5 goes on
	static void drawResultScreen(Graphics g) {
		g.setColor(0);
		Draw.fillRect(g, 0, 0, 240, 320);
		GameCanvas.drawSets[0].setPalette(0);
		LevelLogic.drawLayers(g, GameCanvas.drawSets, null, 5, 5, 0, 0, 100, 240, 40, 0, 3);
		if (GameCanvas.animTick % 8 < 4) {
			LevelLogic.drawLayers(g, GameCanvas.drawSets, null, 1, 3, 0, 0, 290, 240, 30, 0, 3);
		}
	}

	static void clearPlayState() {
		GameCanvas.clearInput();
		GameCanvas.redrawRequested = true;
	}

	// leaves the level for the main menu; `save` keeps the progress made
	static void quitToMenu(boolean save) {
		Audio.stopAll();
		if (save) {
			saveProgress();
		}
		clearPlayState();
		GameCanvas.setupLevel(GameCanvas.levelDefs[4], true, 0, 100);
	}

	// ---- menus

	// opens menu `id`; `push` keeps the screen it came from and its cursor to go back to
	static void showMenu(int id, boolean push, int cursor) {
		if (id == 0) {
			parentCount = 0;
		} else if (push && parentCount < parentScreens.length) {
			parentScreens[parentCount] = GameCanvas.currentScreen;
			parentSubs[parentCount++] = GameCanvas.subScreen;
			GameCanvas.cursorStackTop = (GameCanvas.cursorStackTop + 1) % GameCanvas.cursorStack.length;
			GameCanvas.cursorStack[GameCanvas.cursorStackTop] = (byte) (GameCanvas.currentScreen == 4 ? GameCanvas.menuCursorPos - 3 : 0);
		}
		int[] ids = new int[GameCanvas.spawnRules[id].length];
		System.arraycopy(GameCanvas.spawnRules[id], 0, ids, 0, ids.length);
		boolean saved = LevelLogic.hasSavedProgress();
		for (int i = 3; i < ids.length - 2; i++) {
			switch (ids[i]) {
			case 2:
				if (saved) ids[i] = -2;
				break;
			case 3:
			case 10:
				if (!saved) ids[i] = -2;
				break;
			case 89:
				if (loadSlotData() == null) ids[i] = -2;
				break;
			case 67:
				ids[i] = GameCanvas.soundMuted ? 67 : 68;
				break;
			case 56:
			case 58:
				ids[i] += GameCanvas.unlockFlags[ids[i] == 56 ? 2 : 3] == 2 ? 0 : 1;
				break;
			case 63:
			case 65:
				ids[i] += GameCanvas.unlockFlags[ids[i] == 63 ? 0 : 1] == 2 ? 0 : 1;
				break;
			default:
				break;
			}
		}
		GameCanvas.filterIds(ids);
		setScreen(4, id);
		GameCanvas.menuState = id;
		int[] items = GameCanvas.menuItems;
		int pos = cursor >= 0 ? cursor + 3 : 3;
		if (pos > items.length - 3) {
			pos = 3;
		}
		while (items[pos] <= -1 && pos < items.length - 3) {
			pos++;
		}
		GameCanvas.menuCursorPos = pos;
		int rows = GameCanvas.screenLayouts[id][0];
		GameCanvas.menuScroll = pos - 3 >= rows ? pos - 3 - rows + 1 : 0;
		GameCanvas.menuPhase = 0;
		GameCanvas.menuTimerAcc = -40;
	}

	// closes the open menu and goes back to the screen it was opened from
	static void clearMenu() {
		if (parentCount > 0) {
			parentCount--;
			GameCanvas.currentScreen = parentScreens[parentCount];
			GameCanvas.subScreen = parentSubs[parentCount];
			if (GameCanvas.currentScreen == 4) {
				GameCanvas.menuState = GameCanvas.subScreen;
			}
		}
		GameCanvas.redrawRequested = true;
	}

	// soft key labels: 1 = select, 0 = back
	static void onSoftKey(int label) {
		if (label == 1) {
			if (GameCanvas.currentScreen == 4 && !LevelLogic.toggleSound()) {
				GameCanvas.menuPhase = 2;
			}
			return;
		}
		if (GameCanvas.currentScreen == 10) {
			showMenu(GameCanvas.menuState, false, LevelLogic.popMenuCursor());
			return;
		}
		int menu = GameCanvas.menuState;
		clearMenu();
		if (GameCanvas.currentScreen == 4) {
			showMenu(GameCanvas.subScreen, false, LevelLogic.popMenuCursor());
		} else {
			LevelLogic.popMenuCursor();
			if (menu == 1 || menu == 8 || menu == 12) {
				setPauseState(1);
			}
		}
	}

	static void restoreMenuState(int which) {
		showMenu(GameCanvas.subScreen, false, GameCanvas.menuCursorPos - 3);
	}

	// '*' 1 3 7 9 typed in the main menu opens the hidden menu 13
	static void handleMenuKeys(int keys) {
		if ((keys & GameCanvas.keyMasks[GameCanvas.codeIndex]) != 0) {
			GameCanvas.codeIndex++;
		} else {
			GameCanvas.codeIndex = (keys & GameCanvas.keyMasks[0]) != 0 ? 1 : 0;
		}
		if (GameCanvas.codeIndex == GameCanvas.keyMasks.length) {
			GameCanvas.codeIndex = 0;
			showMenu(13, true, -1);
		}
	}

	static void loadProgress() {
		GameCanvas.recordBytes = LevelLogic.loadRecord(1);
	}

	// info screens: 0 help pages, 1 about text that scrolls, 2 a single page
	static void showInfoScreen(int page) {
		if (GameCanvas.currentScreen == 4) {
			GameCanvas.cursorStackTop = (GameCanvas.cursorStackTop + 1) % GameCanvas.cursorStack.length;
			GameCanvas.cursorStack[GameCanvas.cursorStackTop] = (byte) (GameCanvas.menuCursorPos - 3);
		}
		GameCanvas.gameOver = false;
		GameCanvas.helpPage = 0;
		GameCanvas.lastListIndex = GameCanvas.cellValues[2] != null ? GameCanvas.cellValues[2].length - 1 : 0;
		GameCanvas.scrollPos = 5242880;
		GameCanvas.scrollMin = 0;
		GameCanvas.cacheKey1 = -1;
		setScreen(10, page);
	}

	static void drawMenuFrame(Graphics g, int x, int y, int rows, int rowHeight) {
		for (int i = 0; i < rows; i++) {
			GameCanvas.spriteList[0].drawFrame(g, 5, x, y + i * rowHeight, 0);
		}
	}

	// soft key labels are strings 10 + label of text bank 1; anchor 4 = left, 8 = right
	static void drawSoftKey(Graphics g, int label, int anchor) {
		GameCanvas.drawSets[0].setPalette(0);
		drawText(g, GameCanvas.drawSets, null, 1, 10 + label, 0, anchor == 4 ? 2 : 238, 318, anchor | 32);
	}

	// a help page: string helpPage of text bank 2
	static void drawHelpPage(Graphics g) {
		g.setColor(0x340A04);
		Draw.fillRect(g, 0, 0, 240, 320);
		GameCanvas.drawSets[0].setPalette(0);
		LevelLogic.drawLayers(g, GameCanvas.drawSets, null, 2, GameCanvas.helpPage, 0, 10, 20, 220, 270, 0, 1 | 16);
	}

	// the about text (string 0 of text bank 4) scrolling up from the bottom
	static void drawTextPage(Graphics g) {
		g.setColor(0x340A04);
		Draw.fillRect(g, 0, 0, 240, 320);
		GameCanvas.drawSets[0].setPalette(0);
		LevelLogic.drawLayers(g, GameCanvas.drawSets, null, 4, 0, 0, 10, GameCanvas.scrollPos >> 14, 220, 3000, 0, 1 | 16);
		GameCanvas.scrollMin = -GameCanvas.pageHeights[0] << 14;
	}

	// ---- the rest of the level's state

	// the background of the map view (GameObject.mapMode): the back buffer
	static void drawScrollBackground(Graphics g) {
		drawBackground(g);
	}

	// step 173 skipped: the message goes at once
	static void flushDialog() {
		clearTimer(messageTimer);
		messageTimer = -1;
		GameCanvas.messageState = 4;
	}

	// a map marker changed (step 156): the map is drawn anew
	static void refreshMap(int state) {
		resetMap();
	}

	// the player's attribute changed (step 123): its animation is chosen again
	static void refreshPlayer(GameObject player) {
		GameObject.updatePlayerAnim(player.sprite, -1);
	}

	// ---- messages (steps 119 and 173): string `id` of text bank `bank` over play for `time` ms.
	// messageState 2 while it shows, 1 once its time is up, 4 when it was flushed (0 = none yet)

	private static int messageBank;
	private static int messageId;
	private static int messageTime;
	private static int messageTimer = -1;

	static void showMessage(int bank, int id, int time) {
		messageBank = bank;
		messageId = id;
		messageTime = time;
		clearTimer(messageTimer);
		messageTimer = LevelLogic.allocTimer();
		GameCanvas.messageState = 2;
	}

	// each frame of play: the shown message ends when its time is up
	private static void updateMessage() {
		if (GameCanvas.messageState == 2 && LevelLogic.isTimerExpired(messageTimer, messageTime)) {
			clearTimer(messageTimer);
			messageTimer = -1;
			GameCanvas.messageState = 1;
		}
	}

}
