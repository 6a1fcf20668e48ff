/*
 * Runs the game's frame loop on a MIDP Canvas. run() works on its own thread and calls repaint and
 * serviceRepaints at a fixed interval, and each paint() is one whole frame: it snapshots the key
 * masks that keyPressed and keyReleased filled, derives timing ticks and tap and hold bits, runs
 * the update step for currentScreen (loading, menus, play, results, options) and then draws that
 * screen. Almost all state is static and shared with GameFlow, LevelLogic, GameObject and the
 * other classes, so they and paint read and write the same fields. hideNotify and stopAudio
 * suspend the loop, while showNotify and resumeGame reset the clocks and input and let the next
 * paint restore the screen. The helpers cover tile masks and collision probes, camera setup, paged
 * text with a typing cursor, sprite-slot assignment, depth sorting, debug overlays and an LZMA
 * decoder that fills outputBuffer.
 */
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable
{
	private static GameCanvas instance;

	/**
	 * Wall-clock time of the previous paint. frameDelta is the gap to it, capped at 250 ms, and
	 * feeds the 100 ms tick counter and the debug FPS readout.
	 */
	static long            lastTimeMillis;
	static long            frameDelta;

	static int []          versionDigits = new int[3];
	/**
	 * Key state derived once per paint. keyBits holds the action bits pressed since the previous
	 * frame. keyHeldBits adds the keys still held and modifierBits. keyTapBits repeats the held
	 * bits once a key has been held over 300 ms. doubleTapBits is set when the same key is pressed
	 * again within 300 ms.
	 */
	static int             keyBits;
	static int             keyHeldBits;
	static int             keyTapBits;
	static int             doubleTapBits;
	/**
	 * Bits and time of the latest press; the double-tap and long-hold tests in paint compare
	 * against them.
	 */
	static int             lastPressBits;
	static long            lastPressTime;

	/**
	 * Number of frames during which keyPressed, keyReleased and keyRepeated drop events. paint
	 * counts it down by one per frame.
	 */
	static int             inputLockFrames;
	static int             modifierBits;
	/**
	 * Set by paint whenever any key is released during the frame.
	 */
	static boolean         pendingKeyPress = true;
	private static int []  keyCodeMap = new int[5];
	private static boolean spareFlag  = false;
	/**
	 * Read from the HAS-BLOOD application property by the two-argument constructor. When it is
	 * set, pressing fire on the title screen swaps the first two image sets of sprite 36.
	 */
	static boolean         bloodEnabled;
	static int []          soundIds  = new int[5];

	static Graphics        currentGraphics;

	/**
	 * Screen id that paint switches on twice per frame, once to update and once to draw;
	 * subScreen, menuState and menuPhase refine it.
	 */
	static int             currentScreen;
	static int             screenFlagA;
	static int             subScreen;
	static int             screenFlagB;
	/**
	 * Set by menu and help code to ask for a redraw. Screen 11 draws only while it is set and then
	 * clears it.
	 */
	static boolean         redrawRequested;

	/**
	 * Counts elapsed 100 ms ticks. Blinking labels test animTick % 8 < 4, so they show for four
	 * ticks out of eight.
	 */
	static int             animTick;
	static boolean         paused            = false;
	/**
	 * Loaded sprite sets indexed by slot. loadObject passes over occupied entries when it hands
	 * out new slot numbers, up to slot 61.
	 */
	static Draw []         spriteList        = new Draw[62];
	static Draw []         drawSets          = new Draw[4];

	static Position []     positionList      = new Position[26];
	static short []        shortBuffer  = new short[10];

	static int             menuTimer;
	static boolean         startPending      = false;
	static int             currentHealth     = -1;
	static int             lastIndex         = -1;
	static boolean         exitRequested     = false;
	static int             maxHealth         = -1;
	public static boolean  gameOver          = false;
	public static boolean  hasBackKey        = false;
	public static boolean  showHint          = false;
	public static boolean  flashScreen       = false;
	public static boolean  hintDisabled      = false;
	public static int      hintFrames;
	static Image           spriteSheet;
	static int []          keyMasks          = new int[] {
		65536, 128, 512, 8192, 32768
	};
	static int             statusA;
	static int             statusB           = 0;
	static int             statusC;
	static int             statusD;
	static Draw []         menuDrawables     = null;
	static int             menuCount;
	static Draw            menuDraw          = null;
	static int             menuIndex;
	static boolean         menuFlag          = false;
	static int             menuFocus;
	static int             menuSelect;
	static GameObject      focusedObject       = null;
	static int             focusIndex        = -1;
	static boolean         focusFlag         = false;
	static int             defaultMode       = 2;
	static boolean         hideFlag          = false;
	static boolean         toggleFlag        = false;
	static int             viewOffsetX;
	static int             viewOffsetY;
	static boolean         ready             = false;
	static int             arrowCount;
	static int []          arrowX            = new int[3];
	static int []          arrowY            = new int[3];
	static int             arrowIndex;
	static int             lastSkin          = -1;
	static int []          spawnCounts       = new int[8];
	static boolean         chainFlag         = false;
	static boolean         chainFlag2        = false;
	static boolean         showCounter       = true;
	static int             stageProgress;
	static int             pendingFrames     = 0;
	static int             helpPage;
	static int             lastListIndex;
	static boolean         listWrap;
	static int             listHoldCount;
	static int             listOffset;
	static int             listTimer;
	static byte []         scoreCounts;
	static int             pendingCount;
	static int             pendingTotal;
	static short [][]      pathTable;
	static GameObject      leaderObject;
	static int []          slotCounts        = new int[10];
	static GameObject []   sceneObjects;
	static GameObject []   weaponSlots;
	static GameObject []   doorList;
	static GameObject []   bonusObjects;
	static GameObject []   objectList1;
	static GameObject []   enemyList;
	static GameObject []   triggerList;
	static GameObject []   hitTargets;
	static GameObject []   extraObjects;
	static GameObject []   cardSlots;
	static int [][]        objectParams;
	static GameObject []   itemList;
	static GameObject      playerUnit;
	static GameObject []   unitList;
	static GameObject []   markerObjects;
	static byte [][][]     tileLayers;
	static short [][]      maskGrid;                // map grid flags
	static byte []         ruleBytes;
	static byte []         levelBytes;
	static byte []         mapBytes;
	static int [][]        mapTable;
	static int             pendingChoice;
	static int             nextLevel;
	static int             finalChoice;
	static int             levelStage;
	static int             lastScript        = -1;
	static int [][][]      scriptTable       = null;
	static int             scriptIndex;
	static byte []         unlockFlags       = new byte[7];
	static byte []         bestScores        = new byte[5];
	static int []          scoreBuffer       = new int[50];
	static int             objectTotal;
	static int             objectCount;
	/**
	 * Drawable objects of the current frame, of which objectCount are in use; quickSort orders
	 * them by depth.
	 */
	static GameObject []   objects           = new GameObject[110];
	static int             enemyCount;
	static int             enemyTotal;
	static GameObject []   enemies           = new GameObject[40];
	static int             itemCount;
	static GameObject []   items             = new GameObject[15];
	static GameObject []   projectiles       = new GameObject[20];
	static int             effectCount;
	static GameObject []   effects           = new GameObject[20];
	static int             allyCount;
	static GameObject []   allies            = new GameObject[60];
	static int             cameraMinX;
	static int             cameraMinY;
	static int             cameraMaxX;
	static int             cameraMaxY;
	/**
	 * Camera position in the 18.14 fixed point used for every world coordinate here. Shifting
	 * right by 14 gives pixels for drawing and culling.
	 */
	static int             cameraPosX;
	static int             cameraPosY;
	static int             cameraSpeedX;
	static int             cameraSpeedY;
	/**
	 * setCamera stores the followed object here, together with the fixed-point offset of its
	 * centre, cameraMode and a reset cameraStep.
	 */
	static GameObject      cameraTarget      = null;
	static int             cameraOffsetX;
	static int             cameraOffsetY;
	static int             cameraStep;
	static int             cameraMode;
	static int             prevCamX;
	static int             prevCamY;
	static int             cameraShakeX;
	static int             cameraShakeY;
	static int []          spawnSlots        = new int[4];
	static int             spawnTimer;
	static int             spawnIndex;
	static int             spawnLimit;
	static int             pendingLevel      = -1;
	static int             dragX;
	static int             dragY;
	static int             dragTime;
	static short []        itemTable;
	static short []        itemValues;
	/**
	 * Six entries written by lockCamera: left, top, width, height, mode and level id.
	 */
	static short []        cameraLock;
	static boolean         cameraLocked;
	static byte [][]       textData;
	static byte []         textBytes;
	static int             textCount;
	static short [][]      textOffsets;
	private static int     debugMode         = -1;
	private static int     flagsBits;
	static byte []         actionCode;
	static int []          scriptArgs        = new int[10];
	static byte []         actionFlags;
	static long []         actionStack;
	static int             eventCount;
	static int             actionPos;
	static int             eventTimer;
	static int             eventState;
	static GameObject      activeObject;
	static boolean         actionsRunning;
	static int             eventDelay;
	static boolean         fastForward      = false;
	static int             targetTimer;
	static int             selectedRow       = -1;
	static int             selectedCol       = -1;
	static boolean         soundEnabled      = true;
	static byte []         aiStates;
	static byte []         aiTargets;
	static byte []         aiTimers;
	static byte []         aiModes;
	static byte []         aiFlags;
	static int             aiCount;
	static int             aiIndex;
	static GameData        gameData;
	static byte []         formationSize;
	static byte [][]       hitCounts;
	static byte [][]       killCounts;
	static short [][]      formationValues;
	static byte [][]       formationRanges;
	static byte [][]       formationFlags;
	static int [][]        formationRadius;
	static byte []         formationSlots;
	static int             formationCount;
	static short []        unitValues;
	static byte []         unitFlags;
	static byte []         textBuffer        = new byte[100];
	static byte []         recordData;
	static byte []         recordBytes;
	static byte []         settingsData;
	static int             startIndex;
	static boolean         firstRun          = true;
	static byte []         nameBuffer        = new byte[5];
	static byte []         saveBuffer        = new byte[20];
	static byte []         codeBuffer        = new byte[4];
	static int             codeIndex;
	static short []        animOffsets;
	static short []        animLengths;
	static short [][][]    spriteShapes;
	static short [][][]    attackShapes;
	static short [][]      shapeTable;
	static short [][]      baseOffset;
	static short [][][]    hitShapes;
	static short [][]      slotOffsets;
	static short [][]      unitSizes;
	static short [][]      unitSpeeds;
	static short [][][]    unitFrames;
	static int []          unitColors;
	static short [][]      waypoints;
	static Image           backBufferImage;
	static Graphics        bufferGraphics;
	static final String [] packNames         = new String[] {
		"t0", "m0", "m1", "m2_1", "m3_0", "m4_0", "m5_0", "m6_0", "m7_0", "m8_0",
		"m8_1", "m8_2", "m8_3", "m8_4", "m8_5", "m8_6", "m9_0", "m10", "m11", "m12",
		"m13", "m14_0", "m14_1", "m15", "m16_1", "m16_2", "m17"
	};
	/**
	 * Command lists that setupLevel installs and openScreen picks by index. Each row starts with a
	 * command code, and setupLevel measures a list by the position of its first {18, 16} row.
	 */
	static final int [][][] levelDefs        = new int[][][] {
		{
			new int[] { 3, 1, 0, 14, -1, 2 }, new int[] { 4, 0, 14, 120, 160, -1 }, new int[] { 3, 1, 1, 15, -1, 2 },
			new int[] { 4, 1, 15, 120, 160, -1 }, new int[] { 6, 1, 3 }
		}, {
			new int[] { 0, 4, 3 }, new int[] { 0, 2, 2 }, new int[] { 2, 2, 1, 0, 0, 9 }, new int[] { 1, 2, 0 },
			new int[] { 3, 21, 3, 18, -1, 2 }, new int[] { 3, 21, 1, 3, -1, 2 }, new int[] { 3, 26, 0, 0, -1, 2 },
			new int[] { 3, 26, 2, 2, -1, 2 }, new int[] { 0, 1, 0 }, new int[] { 0, 0, 1 }, new int[] { 6, 3, 0 }
		}, {
			new int[] { 8, 17 }
		}, {
			new int[] { 3, 26, 3, 5, -1, 2 }, new int[] { 18, 19 }, new int[] { 18, 12 }, new int[] { 0, 3, 4 },
			new int[] { 0, 5, 5 }, new int[] { 0, 6, 6 }, new int[] { 30, 0, 0, 0, 0, 2 }, new int[] { 3, 21, 2, 23, -1, 2 },
			new int[] { 3, 21, 4, 36, 0, 2 }, new int[] { 14, 11 }, new int[] { 18, 3 }, new int[] { 14, 12 },
			new int[] { 14, 14 }, new int[] { 18, 0 }, new int[] { 6, 3, 1 }
		}, {
			new int[] { 8, 10 }, new int[] { 2, 2, 1, 0, 0, 9 }, new int[] { 30, 0, 0, 0, 0, 2 },
			new int[] { 3, 26, 2, 2, -1, 2 }, new int[] { 14, 12 }, new int[] { 18, 15 }, new int[] { 18, 6 },
			new int[] { 3, 1, 1, 15, -1, 2 }, new int[] { 4, 1, 15, 120, 160, -1 }
		}, {
			new int[] { 30, -1, -1, 0, -1, -1 }, new int[] { 3, -1, -1, 2, -1, -1 }, new int[] { 5, -1, -1, 0, -1, -1 },
			new int[] { 2, -1, -1, 0, -1, -1 }, new int[] { 3, -1, -1, 15, -1, -1 }, new int[] { 4, 1, -1, -1, -1, -1 }
		}, {
			new int[] { 18, 18 }, new int[] { 8, 5 }, new int[] { 11, -1, -1 }, new int[] { 12, -1, -1 },
			new int[] { 13, 20, -1 }, new int[] { 18, 14 }, new int[] { 18, 10 }, new int[] { 18, 9 }, new int[] { 18, 4 }
		}, {
			new int[] { 0, 8, 7 }, new int[] { 18, 1 }, new int[] { 18, 11 }, new int[] { 18, 16 }, new int[] { 18, 2 },
			new int[] { 18, 15 }, new int[] { 18, 5 }
		}, {
			new int[] { 18, 18 }, new int[] { 13, 20, -1 }, new int[] { 18, 10 }, new int[] { 18, 9 }, new int[] { 18, 4 }
		}, {
			new int[] { 18, 1 }, new int[] { 18, 16 }, new int[] { 18, 2 }, new int[] { 18, 5 }
		}, {
			new int[] { 3, -1, -1, 19, -1, -1 }, new int[] { 5, 0, 9, 9, 0, 0 }
		}, {
			new int[] { 4, 2, 5, 0, 0, -1 }, new int[] { 4, 3, 5, 0, 0, -1 }, new int[] { 4, 6, 17, 0, 0, -1 },
			new int[] { 4, 7, 17, 0, 0, -1 }, new int[] { 4, 12, 3, 0, 0, -1 }, new int[] { 4, 15, 17, 0, 0, -1 },
			new int[] { 4, 24, 6, 0, 0, -1 }, new int[] { 4, 25, 8, 0, 0, -1 }
		}, {
			new int[] { 5, 0, 0, 0, 1, 0 }
		},
		new int[0][],
		{
			new int[] { 5, 0, 1, 1, 0, 0 }, new int[] { 5, 0, 4, 4, 0, 0 }, new int[] { 5, 0, 5, 5, 0, 7 },
			new int[] { 5, 0, 8, 8, 1, 15 }, new int[] { 5, 0, 6, 6, 0, 0 }
		},
		new int[0][],
		{
			new int[] { 0, 1, 0 }, new int[] { 0, 0, 1 }
		}, {
			new int[] { 3, -1, -1, 14, -1, -1 }, new int[] { 4, 0, -1, -1, -1, -1 }
		}, {
			new int[] { 8, 10 }, new int[] { 2, 2, 1, 0, 0, 9 }, new int[] { 3, 21, 1, 3, -1, 2 },
			new int[] { 3, 21, 4, 36, 0, 2 }, new int[] { 3, 26, 2, 2, -1, 2 }, new int[] { 14, 12 }, new int[] { 14, 14 },
			new int[] { 18, 15 }, new int[] { 18, 6 }, new int[] { 3, 1, 1, 15, -1, 2 }, new int[] { 4, 1, 15, 120, 160, -1 }
		}, {
			new int[] { 8, 10 }, new int[] { 2, 2, 1, 0, 0, 9 }, new int[] { 3, 26, 2, 2, -1, 2 }, new int[] { 14, 12 },
			new int[] { 18, 15 }, new int[] { 18, 20 }, new int[] { 18, 6 }, new int[] { 3, 1, 1, 15, -1, 2 },
			new int[] { 4, 1, 15, 120, 160, -1 }
		}
	};
	static int             currentTrack;
	static int             lastTrackArg;
	static int             commandIndex;
	static int             scrollOffset;
	static int             scrollScale;
	static boolean         loadingShown      = true;
	static boolean         cursorVisible     = true;
	static int [][]        commandList;
	static byte []         keyCodeMapA       = new byte[] {
		67, 0, 66, 0, 68, 0, 58, 0, 69, 0, 59, 0, 70, 0, 62, 0, 71, 0, 60, 0, 72,
		0, 61, 0, 73, 0, 64, 0, 74, 0, 63, 0, 75, 0, 65, 0
	};
	static byte []         keyCodeMapB       = new byte[] {
		8, 0, 0, 0, 9, 0, 10, 0, 11, 0, 12, 0, 13, 0, 14, 0, 23, 0, 28, 0, 24, 0,
		29, 0, 25, 0, 30, 0, 26, 0, 31, 0, 27, 0, 32, 0, 33, 0, 37, 0, 34, 0, 38,
		0, 35, 0, 39, 0, 36, 0, 40, 0, 98, 0, 99, 0, 100, 0, 101, 0, 102, 0, 103,
		0, 104, 0, 105, 0
	};

	static int             menuCursor;

	static final int []    specialIds        = new int[] {
		1, 3, 4, 12, 15, 16
	};
	static int [][]        spawnRules        = new int[][] {
		new int[] { 0, -1, -1, 2, 10, 3, 30, 4, 89, 5, 6, 7, 1, -1 },
		new int[] { 0, -1, 99, 8, 97, 67, 5, 9, 7, 1, 0 },
		new int[] { 0, 7, 14, 11, 12, 1, 0 },
		new int[] { 0, 7, 14, 11, 12, 1, 0 },
		new int[] { 0, 9, 13, 11, 12, 1, 0 },
		new int[] { 0, -1, 15, 11, 12, 1, -1 },
		new int[] { 0, 18, 19, 11, 12, 1, 0 },
		new int[] { 0, 4, 4, 67, 18, 1, 0 },
		new int[] { 0, -1, 27, 28, 29, 1, -1 },
		new int[] { 0, 30, -1, 31, 32, 33, 34, 35, 1, 0 },
		new int[] { 0, -1, -1, 40, 41, 42, 43, 44, 1, 0 },
		new int[] { 0, 31, 36, 11, 12, 1, -1 },
		new int[] { 0, 31, 37, 11, 12, 1, -1 },
		new int[] { 0, 55, -1, 56, 58, 60, 61, 62, 63, 65, 1, 0 },
		new int[] { 0, 3, 78, 11, 12, 1, 0 },
		new int[] { 0, 4, -1, 67, 1, 0 },
		new int[] { 0, 97, 98, 11, 12, 1, 0 }
	};
	public static int []   menuItems;
	static int             menuState;
	static int             menuCursorPos;
	static int             menuScroll;
	static int             menuPhase;
	static int             menuTimerAcc;
	static int             menuFlagY;
	static boolean         blinkDisabled     = false;
	static boolean         endingSeen        = false;
	static byte []         slotIndex         = new byte[62];
	static byte []         cursorStack       = new byte[10];
	static int             pendingSlot       = -1;
	// per menu: {rows, titleOffset, -, textX, textY, textWidth, rowHeight}
	static int [][]        screenLayouts     = new int[][] {
		new int[] { 5, -1, 101, 20, 80, 200, 20 },
		new int[] { 5, -40, 119, 20, 75, 200, 20 },
		new int[] { 3, 40, 160, 20, 110, 200, 20 },
		new int[] { 3, 40, 160, 20, 110, 200, 20 },
		new int[] { 3, 40, 160, 20, 110, 200, 20 },
		new int[] { 3, 40, 160, 20, 110, 200, 20 },
		new int[] { 5, 47, 121, 10, 125, 220, 24 },
		new int[] { 2, -1, 149, 28, 90, 200, 20 },
		new int[] { 3, 40, 160, 20, 110, 200, 20 },
		new int[] { 5, 30, 89, 20, 65, 200, 20 },
		new int[] { 5, 30, 89, 20, 65, 200, 20 },
		new int[] { 3, 40, 160, 20, 110, 200, 20 },
		new int[] { 3, 40, 160, 20, 110, 200, 20 },
		new int[] { 6, -1, 109, 20, 59, 200, 20 },
		new int[] { 5, 47, 121, 10, 125, 220, 24 },
		new int[] { 1, -1, 101, 0, 51, 170, 20 },
		new int[] { 3, 40, 160, 20, 110, 200, 20 }
	};
	static int []          layoutCache;
	static int             layoutX;
	static int             layoutY;
	static InputStream     resourceStream;
	static boolean         streamOpen;
	static final byte []   eventBuffer       = new byte[1];

	static int             audioChannels     = 3;
	static RecordStore     recordStore       = null;
	static Player          musicPlayer;
	static boolean         soundMuted;
	static int []          soundLengths;
	static InputStream []  streams;

	static byte [][]       spriteData;
	static boolean         returnFromPause;
	static int             lastSoundId;
	static String []       menuLabels;
	static boolean         soundDirty;
	static int             unitCount;
	static byte [][]       cellTables          = new byte[30][];
	static short [][]      cellValues         = new short[30][];
	static int             tileCount;
	static int             tileIndex;
	static byte            curLayer;
	static byte            textAlign;
	static byte            scriptPos;
	static int             lineSpacing;
	static int []          lineEnds          = new int[100];
	static int []          lineWidths        = new int[100];
	static byte []         lineLayer       = new byte[100];
	static int             lineIndex;
	static int []          pageStarts         = new int[10];
	static int []          blockFirstLines   = new int[10];
	static int []          pageHeights      = new int[10];
	static int []          blockTops         = new int[10];
	static byte []         pageScriptPos       = new byte[10];
	static byte []         pageLayer      = new byte[10];
	static byte []         pageFrame     = new byte[10];
	static byte            pageNo;
	static int []          pageMaxHeights       = new int[10];
	static byte []         blockFlags        = new byte[10];
	static final byte []   hexDigits         = new byte[] {
		48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 97, 98, 99, 100, 101, 102
	};
	private static int     textCursorX;
	private static int     textCursorTime;
	static int             textLength;
	static byte []         tempBuffer        = new byte[1];
	static int             canvasColumns     = 240;
	static int             canvasRows        = 320;
	static int             canvasOffsetX;
	static int             canvasOffsetY;
	static int             cachedIndex       = -1;
	/**
	 * One timestamp per timer slot; clearTimers marks all 115 of them as empty with -1.
	 */
	static long []         timerStamps            = new long[115];
	static int             randomSeed         = (int) System.currentTimeMillis();
	private static int []  lastRect          = new int[4];
	private static byte [] lastRectBytes     = new byte[4];
	static int []          rectBuffer        = new int[4];
	static short []        frameOrder        = null;

	// level action interpreter (LevelLogic.startAction/advanceAction)
	static int []          actionStart;
	static int []          actionCount;
	static short []        actionTargets;
	static int             actionStackTop    = -1;
	static int             actionsLeft;
	static int             currentAction;
	static int             endAction;
	static int []          pendingIdList;
	static int             pendingSound      = -1;
	static int             pageIndex;
	static int             pageBar;
	static int []          pageBarTable;
	static GameObject      speaker;
	static int [][]        speakerTable;
	static int             dialogPage;
	static int             dialogLine;
	static int             dialogTextId;
	static int             dialogTextIndex;
	static int []          dialogLines;
	static int             dialogSpeakerId;
	static int             dialogStyle;
	static int             dialogSpeed;
	static boolean         dialogWaiting;
	static boolean         dialogRedraw;
	static boolean         dialogVisible;
	static boolean         dialogReady;
	static boolean         dialogFlag;
	static boolean         dialogLastPage;
	static int             dialogTicks;
	static int             dialogState;
	static int             dialogFlags;
	static int             dialogTimer       = -1;
	static int             dialogBoxHeight;
	static int             messageState;
	static boolean         bannerLarge;
	static boolean         bannerVisible;
	static boolean         bannerFlag;
	static int             bannerHeight;
	static int             waitTimer         = -1;
	static int []          statPending       = new int[3];
	static int []          statRate          = new int[3];
	static int             statStep;
	static int             mapState;
	static int             lockState;
	static int [][]        groupMembers;
	static int []          groupSizes;

	// level loading (LevelLogic.runScriptStep)
	static byte []         headerBytes;
	static int []          initialIds        = new int[1];
	static int             loadStage;
	static int             worldType;
	static boolean         reloadPending;
	static boolean         resetPending;
	static boolean         savePending;
	static int             openAnimation;
	static int             closeAnimation;
	static GameObject []   gateList;
	static GameObject []   zoneList;
	static GameObject []   spawnList;
	static short []        touchZones;
	static short []        blockData;
	static short []        blockOffsets;
	static short [][]      zoneRects;
	static short [][]      spriteBounds;
	static short [][][]    collisionBoxes;
	static short [][][]    stateTable;
	static short [][][]    hitTable;

	// resource packs (GameFlow.openResource, LevelLogic.readRecord)
	static int             resourceCount;
	static int []          resourceOffsets;
	static int             resourceCursor;
	static boolean         resourcesCompressed;
	static short []        resourceTable     = new short[0];

	// text layout
	static byte            curFrame;
	static int             cacheKey1         = -1;
	static int             cacheKey2         = -1;
	static byte []         digitBuf          = new byte[11];
	static int             scrollPos;
	static int             scrollMin;
	static int             cursorStackTop;
	static int []          cosTable          = new int[181];

	// routes (LevelLogic.planRoute)
	static PathFinder      pathPlanner;
	static byte []         scratchMask       = new byte[70];
	static int []          scratchPos        = new int[32];
	static byte []         routeTileX        = new byte[32];
	static byte []         routeTileY        = new byte[32];
	static byte []         routeCursor       = new byte[4];
	static byte []         routeLength       = new byte[4];
	static int             routeBudget       = 4;
	static int             routeSteps;

	static boolean         inputReady        = true;
	static int             keysReleased;
	static boolean         idleFlag;

	// level state read by the objects
	static int             currentLevel;
	static int             levelId;
	static int []          levelIds          = new int[6];
	static int             nextState;
	static int             transitionType;
	static boolean         transitionDone;
	static int             activeZone        = -1;
	static int             encounterValue;
	static boolean         bossDefeated;
	static boolean         finalKill;
	static int             alarm;
	static GameObject []   alarms;
	static int             alarmIndex        = -1;
	static boolean         cutscene;
	static int             musicId;
	static boolean []      levelFlags        = new boolean[32];

	// sets or clears a progress flag of the level (LevelLogic.isFlagSet reads it)
	static void setFlag(int flag, boolean value) {
		levelFlags[flag] = value;
	}

	static {
		String[] deviceModels = {"W890", "K850", "K800", "K790", "W580", "W760", "W980"};
		int[][] headerRects = {{0, 0, 0, 0, 160, 12}, {0, 0, 0, 0, 160, 8}};
		short[] textRanges = {0, 3, 0, 5, 6, 18, 19, 27, 28, 34, 35, 45, 46, 52, 53, 62, 63, 71, 72, 84, 85, 92, 93, 98, 99,
				103, 104, 107, 108, 119};
		byte[][] layerSets = {{4, 6, 7}, {1, 2, 3}, {1, 2, 4}, {1, 3, 4}, {0}, {0}, {4, 6, 7}, {4, 5, 6, 7}};
	}

	/**
	 * Graphics of the paint call in progress. drawProgressBar draws through it, so it is only
	 * meaningful during paint.
	 */
	private static Graphics screenGraphics = null;
	static boolean          suspended;
	/**
	 * Below zero means stopped. startThread refuses to start a second loop, and run exits and
	 * destroys the MIDlet once the value turns negative, which also happens when paint catches an
	 * exception.
	 */
	private static int      runState;
	private static long     frameStartTime;
	private static Display  display;
	/**
	 * Re-entry guard for paint. It is true from construction until run starts, so paint calls that
	 * arrive before the loop begins do nothing.
	 */
	private static boolean  painting;
	private static MIDlet   midlet;
	/**
	 * Target frame period in milliseconds that run's sleep aims for.
	 */
	private static int      frameIntervalMs = 40;
	private long            lastFrameTime;
	private Image           backImage = null;
	private Graphics        backGraphics = null;
	/**
	 * frameMs is the gap between two paints, clamped to 0..1000; accumulatedMs and frameCount sum
	 * these gaps and frames.
	 */
	private static int      frameMs;
	private static long     lastFrameStamp;
	private static int      accumulatedMs;
	private static int      frameCount;
	/**
	 * keyPressed and keyReleased OR bits into pressedMask, releasedMask and heldMask from the
	 * event thread. paint copies them into the last* fields and clears the pressed and released
	 * masks, so each press is seen by exactly one frame.
	 */
	private static int      lastPressedMask;
	private static int      lastReleasedMask;
	private static int      lastHeldMask;
	private static int      heldMask;
	private static int      pressedMask;
	private static int      releasedMask;
	private static int      invalidIndex = -9999;
	/**
	 * Key code to action bit number. mapKeyCode looks in keyToAction first and then in keyToCode.
	 */
	private static Hashtable keyToAction;
	private static Hashtable keyToCode;
	private static int      cacheLimit = 256;
	private static Random   random;

	// lzma
	private static int      tableSize = 256;
	private static int      dataSize  = 804;
	private static byte [][] levelCache;
	private static byte []  compressedData;
	private static int      compressedLength;
	private static int      inputPos;
	/**
	 * Range coder state for decompress: rangeValue is the current interval width and codeValue the
	 * position inside it, both kept in longs below 2^32.
	 */
	private static long     rangeValue;
	private static long     codeValue;
	/**
	 * Holds the result of the latest decompress call, sized from the stream header.
	 */
	static byte []          outputBuffer;
	/**
	 * Adaptive 11-bit probabilities where 1024 means one half. decompress allocates the table and
	 * drops it when it ends.
	 */
	private static short [] probs;

	/**
	 * Used when no MIDlet or Display is passed in: both are taken from the MIDlet's static
	 * instance. Unlike the other constructor it leaves instance and bloodEnabled unset.
	 */
	GameCanvas()
	{
		super();
		// runState -1 leaves startThread free to start the loop, and painting true blocks paint
		// until run begins.
		runState = -1;
		painting = true;
		midlet = GloftIMRT.instance;
		display = Display.getDisplay(GloftIMRT.instance);
		bindDisplay();
		initKeyMap();
		// Both frame clocks start now, so the first paint does not see a huge gap.
		lastFrameStamp = System.currentTimeMillis();
		lastFrameTime = lastFrameStamp;
	}

	GameCanvas(Object midletObject, Object displayObject)
	{
		super();
		runState = -1;
		painting = true;
		midlet = (MIDlet) midletObject;
		display = (Display) displayObject;
		bindDisplay();
		initKeyMap();
		lastFrameStamp = System.currentTimeMillis();
		lastFrameTime = lastFrameStamp;
		// readVersion hands this instance to Config.init, so this constructor has to run before
		// it.
		instance = this;
		bloodEnabled = false;
		// Without the property blood stays off. Otherwise it is on only when the trimmed value
		// equals "0".
		String appProperty = GloftIMRT.instance.getAppProperty("HAS-BLOOD");
		if (appProperty != null) {
			bloodEnabled = appProperty.trim().equals("0");
		}
	}

	/**
	 * Called when the canvas is hidden. It sets paused so the next paint restores the screen,
	 * pauses the game and the Config screen, stops the last sound and then all audio; stopAudio
	 * also sets suspended, which stops painting.
	 */
	public final void hideNotify()
	{
		paused = true;
		GameFlow.pauseGame();
		if (currentScreen == 19) Config.setPaused(true);
		GameFlow.stopSound(lastSoundId);
		stopAudio();
		System.gc();
	}

	/**
	 * Called when the canvas returns. It sets menuPhase so that menus on screen 4 take input
	 * again, restores saved menu state, and then resumes timing and input.
	 */
	public final void showNotify() {
		// Example: subScreen 8 first gets phase 4 here, then the next check sets 3, so phase 3
		// wins for it.
		if (currentScreen == 4)
			if (subScreen >= 2 && subScreen <= 6 || subScreen == 14 || subScreen == 8) menuPhase = 4;

		if (currentScreen == 4 && subScreen == 8) menuPhase = 3;

		// This test does not check currentScreen, so subScreen 5 restores menu state 0 on any
		// screen.
		if (subScreen == 5) GameFlow.restoreMenuState(0);
		if (currentScreen == 4 && subScreen == 16) GameFlow.restoreMenuState(1);

		if (currentScreen == 19) Config.setPaused(false);

		resumeGame();
		// Restarts sound 0 once after a pause, and only when sprite slot 2 is loaded.
		if (returnFromPause && spriteList[2] != null) {
			GameFlow.playSound(0);
			returnFromPause = false;
		}
		System.gc();
	}

	/**
	 * Runs on the event thread and only records bits, which paint reads at the start of the next
	 * frame. A code found in neither key table maps to bit 0, and paint's scan, which starts at
	 * bit 1, ignores it.
	 */
	protected final void keyPressed(int keycode) {
		if (inputLockFrames > 0) {
			return;
		}
		int bitV = 1 << mapKeyCode(keycode);
		pressedMask |= bitV;
		heldMask    |= bitV;
		if (LevelLogic.abs(keycode) == -7) {
			modifierBits |= 0x80000;
		}
	}

	/**
	 * Clears the held bit but records the release. A press and a release that both fall between
	 * two frames therefore still reach paint through pressedMask.
	 */
	protected final void keyReleased(int keycode) {
		if (inputLockFrames > 0) {
			return;
		}
		int bitV = 1 << mapKeyCode(keycode);
		releasedMask |= bitV;
		heldMask &= ~bitV;
		if (LevelLogic.abs(keycode) == -7) {
			modifierBits &= ~0x80000;
		}
	}

	/**
	 * Repeats are dropped during the input lock; otherwise the Canvas default handles them, and no
	 * bit is set for them here.
	 */
	protected final void keyRepeated(int keycode)
	{
		if (inputLockFrames > 0) {
			return;
		}
		super.keyRepeated(keycode);
	}

	static void showScreen(int screen) {
		GameFlow.setScreen(screen, 0);
	}

	/**
	 * Parses MIDlet-Version by reading every second character as a digit, which fits versions with
	 * single-digit parts: "1.2.3" gives 1, 2 and 3. It then sets up Config for a 240x320 screen
	 * and fixes the five sound ids.
	 */
	static void readVersion() {
		String s = GloftIMRT.instance.getAppProperty("MIDlet-Version");
		for (int i2 = 0; i2 < s.length(); i2 += 2) {
			if ((i2 >> 1) < versionDigits.length) {
				versionDigits[i2 >> 1] = s.charAt(i2) - 48;
			}
		}
		Config.init(GloftIMRT.instance, instance, 240, 320);
		soundIds[0] = 9;
		soundIds[1] = 10;
		soundIds[2] = 11;
		soundIds[3] = 9;
		soundIds[4] = 13;
	}

	static int getScreenWidth() {
		return canvasColumns;
	}

	static int getScreenHeight() {
		return canvasRows;
	}

	/**
	 * Converts pixels to the 18.14 fixed point used for positions: 3 becomes 49152, and >> 14
	 * turns it back into 3.
	 */
	static int toFixed(int value) {
		return value << 14;
	}

	/**
	 * Plays sound 0 and opens menu 0 without a saved cursor (-1).
	 */
	static void startMenu() {
		GameFlow.playSound(0);
		GameFlow.showMenu(0, true, -1);
	}

	/**
	 * Draws a bar at x 32: a black track w pixels wide and 5 high, a fill nx + 1 wide, and a
	 * one-pixel outline with a stepped right end. b picks one of two colour pairs. It draws
	 * through screenGraphics, so it only works inside paint.
	 */
	static void drawProgressBar(int x2, int y, int nx, int ny, int w, boolean b) {
		int color1 = 12344868;
		int color2 = 10230308;
		if (!b) {
			color1 = 134992;
			color2 = 284324;
		}
		screenGraphics.setColor(0);
		Draw.fillRect(screenGraphics, 32, y, w, 5);
		Draw.fillRect(screenGraphics, w + 32, y + 1, 1, 3);
		screenGraphics.setColor(color2);
		Draw.fillRect(screenGraphics, 32, y, nx + 1, 5);
		screenGraphics.setColor(color1);
		Draw.fillRect(screenGraphics, 31, y - 1, w + 1, 1);
		Draw.fillRect(screenGraphics, w + 32, y, 1, 1);
		Draw.fillRect(screenGraphics, w + 32 + 1, y + 1, 1, 3);
		Draw.fillRect(screenGraphics, w + 32, y + 4, 1, 1);
		Draw.fillRect(screenGraphics, 31, y + 5, w + 1, 1);
	}

	// mode 0 marks the object's tiles as blocked, mode 1 clears them
	static void updateTile(GameObject object, int mode) {
		if (object == null || object.type != 5) return;
		// Only type 5 objects are handled. Marking also sets GameObject.currentKind and skips
		// objects whose attributes[4] is 5 or 6 or that UnitRules.isActionable rejects; clearing
		// does no such checks.
		if (mode != 1) {
			GameObject.currentKind = object.attributes[0];
			if (object.attributes[4] == 5 || object.attributes[4] == 6 || !UnitRules.isActionable(object)) return;
		}
		int kind = object.attributes[0];
		int width = LevelLogic.getAnimFrame(kind, 31);
		int height = LevelLogic.getAnimFrame(kind, 32);
		// The footprint in pixels comes from the animation table: width and height from entries 31
		// and 32, centred on the sprite, with the signed entry 30 moving it vertically.
		int top = (object.sprite.y >> 14) - (height >> 1) + LevelLogic.getAnimFrameSigned(kind, 30);
		int left = (object.sprite.x >> 14) - (width >> 1);
		int remainingY = height - 1;
		int row = top;
		// Walks the footprint in 16-pixel steps. When less than a tile is left, it steps by the
		// remainder so that the far edge pixel gets its cell. Example: width 40 probes left, +16,
		// +32 and +39, and the loop ends with remainingX at -16.
		while (remainingY > -16) {
			int col = left;
			int remainingX = width - 1;
			while (remainingX > -16) {
				int gx = col / 16;
				int gy = row / 16;
				// Cells outside the grid are skipped, so a footprint that crosses the map edge
				// only touches cells inside it.
				if (gx < maskGrid.length && gx >= 0 && gy < maskGrid[gx].length && gy >= 0) {
					switch (mode) {
						case 0:
							// Bit 0x100 marks a cell as blocked by an object, and drawTiles gives
							// this bit priority in its colour choice.
							maskGrid[gx][gy] |= 0x100;
							break;
						case 1:
							maskGrid[gx][gy] &= ~0x100;
							break;
						default:
							break;
					}
				}
				if (remainingX > 0 && remainingX < 16) {
					col += remainingX;
					remainingX = 0;
					continue;
				}
				col += 16;
				remainingX -= 16;
			}
			if (remainingY > 0 && remainingY < 16) {
				row += remainingY;
				remainingY = 0;
				continue;
			}
			row += 16;
			remainingY -= 16;
		}
	}

	/**
	 * Probes tiles along a segment with LevelLogic.isBlocked. Path types with a bit of 0x4106 walk
	 * x from ox on row oy + offset; those with a bit of 0x1418 walk y on column ox + offset.
	 * 0x4106 wins when both match, and neither gives false. With requireAll the result is true
	 * only if every probe is blocked; without it, true as soon as one probe is.
	 */
	static boolean testCollision(int ox, int oy, int length, int offset, int pathType, int pathId, boolean requireAll) {
		if ((pathType & 0x4106) != 0) {
			int pos = ox;
			while (pos < ox + length) {
				boolean blocked = LevelLogic.isBlocked(pos, oy + offset, pathId);
				if (requireAll) {
					if (!blocked) return false;
				} else if (blocked) {
					return true;
				}
				// Probes ox, ox + 15, ox + 31 and so on; for length 40 that is ox, +15 and +31.
				// With length 0 nothing is probed and requireAll is returned.
				if (pos == ox) {
					pos += 15;
					continue;
				}
				pos += 16;
			}
			return requireAll;
		}
		if ((pathType & 0x1418) != 0) {
			int pos = oy;
			while (pos < oy + length) {
				boolean blocked = LevelLogic.isBlocked(ox + offset, pos, pathId);
				if (requireAll) {
					if (!blocked) return false;
				} else if (blocked) {
					return true;
				}
				if (pos == oy) {
					pos += 15;
					continue;
				}
				pos += 16;
			}
			return requireAll;
		}
		return false;
	}

	/**
	 * Rewrites the 16-bit id stored at offset + 2 * index in data into a table index. Type 60 goes
	 * through LevelLogic.lookupPair. Type 64 searches itemTable rows of six shorts for the id in
	 * column 5 and stores the row, for example 2 for a match at i 12, or -1. Other types use
	 * LevelLogic.findIndexById. A negative index or a stored id of zero or below leaves data as it
	 * was.
	 */
	static void remapIndex(int[][] table, int index, byte[] data, int offset, int type) {
		short id;
		if (index >= 0 && (id = LevelLogic.readShort(data, offset + (index << 1))) > 0) {
			int mapped;
			if (type == 60) {
				mapped = LevelLogic.lookupPair(table, id);
			} else if (type == 64) {
				int found = -1;
				for (int i = 0; i < itemTable.length; i += 6) {
					if (itemTable[i + 5] == id) {
						found = i / 6;
						break;
					}
				}
				mapped = found;
			} else {
				mapped = LevelLogic.findIndexById(type, id);
			}
			LevelLogic.writeShort(data, offset + (index << 1), (short) mapped);
		}
	}

	/**
	 * Gives every object in list a sprite slot through loadObject, passing the next free slot
	 * number from call to call and returning it.
	 */
	static int loadObjects(byte[] slots, byte[] unused, int next, byte[][][] layers, GameObject[] list) {
		for (int i = 0; i < list.length; ++i)
			next = loadObject(slots, unused, next, list[i]);
		return next;
	}

	/**
	 * Maps an object to a key in slots. If that key has no slot yet, meaning a negative entry, it
	 * stores next there and moves next past occupied spriteList entries, stopping at 61, so slots
	 * must start out negative. Type 5 objects use key 0 or 1, depending on whether attributes[0]
	 * is below 3. Other objects use (kind - 4) * 30 + attributes[1], so kind 5 with variant 2
	 * gives 32. Kinds 8 and 26 get nothing, and kind 6 of type 0 takes keys 60 and 61.
	 */
	static int loadObject(byte[] slots, byte[] unused, int next, GameObject object) {
		int index;
		if (object.type == 5) {
			index = object.attributes[0] < 3 ? 0 : 1;
		} else {
			if (object.attributes[0] == 8) {
				return next;
			}
			if (object.attributes[0] == 26) {
				return next;
			}
			if (object.attributes[0] == 6 && object.type == 0) {
				for (int i = 0; i < 2; i++) {
					if (i >= 0 && slots[60 + i] < 0) {
						slots[60 + i] = (byte) next++;
						while (next < 61 && spriteList[next] != null) next++;
					}
				}
				return next;
			}
			index = (object.attributes[0] - 4) * 30 + object.attributes[1];
		}
		if (slots[index] < 0) {
			slots[index] = (byte) next++;
			while (next < 61 && spriteList[next] != null) next++;
		}
		return next;
	}

	// sorts objects by depth
	static void quickSort(int low, int high) {
		// Hoare partition around the depth of the middle element, in ascending order. The left
		// part recurses while the right part loops, so the recursion only goes down one side. It
		// needs valid indices low <= high and no null objects in that range.
		while (true) {
			int i = low;
			int j = high;
			int p = objects[(low + high) >> 1].depth;

			while (true) {
				if (i < high && objects[i].depth < p) {
					++i;
					continue;
				}
				while (j > low && objects[j].depth > p) {
					--j;
				}
				if (i <= j) {
					GameObject object = objects[i];
					objects[i] = objects[j];
					objects[j] = object;
					++i;
					--j;
				}
				if (i >= j) {
					if (low < j) {
						quickSort(low, j);
					}
					if (high > i) {
						low = i;
						break;
					}
					return;
				}
			}
		}
	}

	/**
	 * Draws the portrait box at the bottom left and the health bar. The fill is clipped to
	 * currentHealth * width / maxHealth, with the width taken from GameObject.barHeights: a bar of
	 * 60 with 30 of 120 health shows 15 pixels. maxHealth has to be non-zero here.
	 */
	static void drawHud(Graphics g) {
		g.setColor(0);
		Draw.fillRoundRect(g, 5, 281, 25, 25);
		Draw.setClip(g, 6, 282, 23, 23);
		// A selectedIndex above 1 draws frame 34 of the alternative HUD sprite; otherwise frame 63
		// of the health sprite is drawn.
		if (GameObject.selectedIndex > 1) {
			spriteList[GameObject.altHudSpriteIndex].drawFrame(g, 34, 5, 281, 0);
		} else {
			spriteList[GameObject.healthSpriteIndex].drawFrame(g, 63, 5, 281, 0);
		}
		Draw.setClip(g, 0, 0, 240, 320);

		g.setColor(0);
		Draw.fillRect(g, 40, 300, GameObject.barHeights[GameObject.selectedIndex], 6);
		Draw.setClip(g, 40, 300, currentHealth * GameObject.barHeights[GameObject.selectedIndex] / maxHealth, 6);
		g.setColor(16711680);
		Draw.fillRect(g, 41, 301, GameObject.barHeights[GameObject.selectedIndex] - 2, 4);
		Draw.setClip(g, 0, 0, 240, 320);
	}

	static void focusOn(GameObject target, int mode) {
		setCamera(target, mode, 0, 0);
	}

	/**
	 * Starts a camera move to target. It keeps the old position in prevCamX and prevCamY, resets
	 * cameraStep and stores in fixed point the offset between the target's origin and its centre.
	 * A type 0 target uses the negated slotOffsets of the selected index. Other targets use their
	 * sprite bounds: x 100 with bounds 80..110 gives 100 - 80 - 15 = 5, stored as 81920. A null
	 * target changes nothing.
	 */
	static void setCamera(GameObject target, int mode, int ox, int oy) {
		if (target == null) return;
		cameraTarget = target;
		cameraMode = mode;
		cameraStep = 0;
		prevCamX = cameraPosX;
		prevCamY = cameraPosY;
		if (cameraTarget != null) {
			if (cameraTarget.type == 0) {
				cameraOffsetX = -slotOffsets[GameObject.selectedIndex][0] << 14;
				cameraOffsetY = -slotOffsets[GameObject.selectedIndex][1] << 14;
			} else {
				int[] bd = cameraTarget.sprite.getBounds();
				cameraOffsetX = (cameraTarget.sprite.x >> 14) - bd[0] - (bd[2] - bd[0] >> 1) << 14;
				cameraOffsetY = (cameraTarget.sprite.y >> 14) - bd[1] - (bd[3] - bd[1] >> 1) << 14;
			}
		}
		// GameFlow.setCameraMode(0) runs on every call with a non-null target.
		GameFlow.setCameraMode(0);
	}

	/**
	 * Only mode 1 does anything. It sets cameraLocked, copies the rectangle, mode and level id
	 * into cameraLock, and then restarts the camera move with mode 1000 unless the screen is 2.
	 * Nothing happens while unlockFlags[3] is 2, the flag that options items 58 and 59 toggle.
	 */
	static void lockCamera(int left, int top, int width, int height, int mode, int levelId, boolean b) {
		if (unlockFlags[3] == 2) return;
		if (mode == 1) {
			cameraLocked = true;
			cameraLock[0] = (short) left;
			cameraLock[1] = (short) top;
			cameraLock[2] = (short) width;
			cameraLock[3] = (short) height;
			cameraLock[4] = (short) mode;
			cameraLock[5] = (short) levelId;
			if (currentScreen != 2)
				setCamera(cameraTarget, 1000, 0, 0);
		}
	}

	/**
	 * Converts a fixed-point world position to screen pixels by subtracting the camera before the
	 * shift, then draws an 11-pixel cross.
	 */
	private static void drawCross(Graphics g, Position value, int acolor) {
		int x = value.x - cameraPosX >> 14;
		int y = value.y - cameraPosY >> 14;
		g.setColor(acolor);
		Draw.drawLine(g, x - 5, y, x + 5, y);
		Draw.drawLine(g, x, y - 5, x, y + 5);
	}

	/**
	 * Outlines each area rectangle of every hit target whose sprite is on screen. getRect returns
	 * the shared lastRect, which is used before the next call refills it.
	 */
	private static void drawBounds(Graphics g) {
		for (int i = 0; i < hitTargets.length; ++i) {
			if (LevelLogic.isEntityOnScreen(hitTargets[i].sprite)) {
				GameObject object = hitTargets[i];
				int amt = LevelLogic.getArea(object.sprite);
				for (int ary = 0; ary < amt; ++ary) {
					int[] bound = getRect(object.sprite, ary, true);
					g.drawRect((object.sprite.x - cameraPosX >> 14) + bound[0],
							(object.sprite.y - cameraPosY >> 14) + bound[1],
							bound[2], bound[3]);
				}
			}
		}
	}

	/**
	 * Outlines in screen space each grid cell, within the 240x320 view plus one tile, that has any
	 * of the collision-mask, 8, 0x800 or 0x2000 bits. The colour follows the first matching flag
	 * in the chain, so a cell with 0x100 set shows that colour whatever else it holds.
	 */
	private static void drawTiles(Graphics g) {
		int fl = GameObject.collisionMask | 8 | 0x800 | 0x2000;
		int camX = cameraPosX >> 14;
		int camY = cameraPosY >> 14;
		for (int i = LevelLogic.toTileX(camX); i < LevelLogic.toTileX(camX + 240 + 16); i++) {
			for (int z = LevelLogic.toTileY(camY); z < LevelLogic.toTileY(camY + 320 + 16); z++) {
				// z is checked against the length of column 0, so the grid is taken to be
				// rectangular.
				if (i < maskGrid.length && z < maskGrid[0].length && (maskGrid[i][z] & fl) != 0) {
					short flags = maskGrid[i][z];
					g.setColor((flags & 0x100) != 0 ? 16744512
							: (flags & 2) != 0 ? 16711680
							: (flags & 4) != 0 ? 65280
							: (flags & 0x80) != 0 ? 255
							: (flags & 0x400) != 0 ? 65535
							: (flags & 0x800) != 0 ? 65408
							: (flags & 0x40) != 0 ? 16711935
							: (flags & 8) != 0 ? 14334469
							: (flags & 0x2000) != 0 ? 14331904
							: (flags & 0x1000) != 0 ? 8421504
							: (flags & 0x20) != 0 ? 2162464 : 0);
					g.drawRect((i << 4) - camX, (z << 4) - camY, 16, 16);
				}
			}
		}
	}

	/**
	 * Draws the player's formation rings with their kill and hit counts and labels each type 5
	 * enemy. The radii add up: ranges 20 and 30 give circles of radius 20 and 50 around the
	 * player. Anchor 33 (HCENTER | BOTTOM) puts a label above its point, and 17 (HCENTER | TOP)
	 * below it.
	 */
	private static void drawDebugInfo(Graphics g, boolean b) {
		int off_x = cameraPosX >> 14;
		int off_y = cameraPosY >> 14;

		int sx = playerUnit.sprite.x >> 14;
		int sy = playerUnit.sprite.y >> 14;

		int lvl = formationSize[0] & 0xff;
		int r = 0;

		Font f = Font.getFont(0, 0, 8);
		g.setFont(f);
		g.setColor(33023);
		int height = (f.getHeight() << 1) / 3;
		int h = height + 2;

		for (int i = 0; i < lvl; i++) {
			r += formationRanges[0][i] & 0xff;
			g.setColor(33023);
			g.drawArc(sx - r - off_x, sy - r - off_y, r << 1, r << 1, 0, 360);
			String str = new StringBuffer().append("R").append(i).append(":").append(killCounts[0][i] & 0xff)
					.append("/").append(hitCounts[0][i] & 0xff).toString();
			int j = 2 + f.stringWidth(str);
			Draw.fillRect(g, sx - off_x - (j >> 1), sy - r - off_y - height - 1, j, h);
			g.setColor(16777215);
			g.drawString(str, sx - off_x, sy - r - off_y, 33);
		}
		drawCross(g, playerUnit.sprite, 16777215);
		String voidLabel = "VOID";
		for (int i = 0; i < enemyCount; i++) {
			GameObject enemy = enemies[i];
			if (enemy.type == 5) {
				drawCross(g, enemy.sprite, 16777215);

				int x = enemy.sprite.x >> 14;
				int y = enemy.sprite.y >> 14;
				g.setColor(1197193);
				String prefix = new StringBuffer().append("L").append(enemy.attributes[3]).append(">").toString();
				String str;
				// attributes[11] of -1 shows VOID instead of an R number.
				if (enemy.attributes[11] == -1) {
					str = new StringBuffer().append(prefix).append(voidLabel).toString();
				} else {
					str = new StringBuffer().append(prefix).append("R").append(enemy.attributes[11]).toString();
				}
				int j = 2 + f.stringWidth(str);
				Draw.fillRect(g, x - off_x - (j >> 1), y - off_y + 2, j, h);
				g.setColor(16777215);
				g.drawString(str, x - off_x, y - off_y + 2, 17);
			}
		}
	}

	/**
	 * Clears fastForward and targetTimer before it delegates to LevelLogic.startAction, so a new
	 * action never starts in fast-forward.
	 */
	static boolean startAction(int index, boolean refresh) {
		fastForward = false;
		targetTimer = 0;
		return LevelLogic.startAction(index);
	}

	/**
	 * Category 0 is always the player and ignores index. Categories 1, 2, 3, 7 and 9 index
	 * objectList1, doorList, enemyList, weaponSlots and cardSlots, and any other category returns
	 * null.
	 */
	static GameObject findObject(int category, int index) {
		GameObject u = null;
		if (category == 0) u = playerUnit;
		else {
			switch (category) {
			case 1:
				u = objectList1[index];
				break;
			case 2:
				u = doorList[index];
				break;
			case 3:
				u = enemyList[index];
				break;
			case 7:
				u = weaponSlots[index];
				break;
			case 9:
				u = cardSlots[index];
				break;
			default:
				break;
			}
		}
		return u;
	}

	/**
	 * Marks each waypoint with a cross. Waypoints hold pixels, so they are shifted into fixed
	 * point before the fixed-point camera is subtracted.
	 */
	private static void drawPaths(Graphics g) {
		for (int i = 0; i < waypoints.length; ++i) {
			int xPX = waypoints[i][0] << 14;
			int yPX = waypoints[i][1] << 14;
			int x = xPX - cameraPosX >> 14;
			int y = yPX - cameraPosY >> 14;
			g.setColor(65535);
			Draw.drawLine(g, x - 5, y, x + 5, y);
			Draw.drawLine(g, x, y - 5, x, y + 5);
		}
	}

	/**
	 * Installs command list levelDefs[script] as a menu-bound load, with rows 0 and 50 whatever is
	 * passed.
	 */
	static void openScreen(int script, boolean isForMenu, int rowA, int rowB) {
		setupLevel(levelDefs[script], true, 0, 50);
	}

	/**
	 * Installs a command list for the loading screen, resets its cursor and track state, and
	 * derives the progress scale from the list.
	 */
	static void setupLevel(int[][] script, boolean isForMenu, int rowA, int rowB) {
		loadingShown = true;
		cursorVisible = false;
		commandList = script;
		commandIndex = 0;
		currentTrack = -1;
		lastTrackArg = -1;

		// totalScript is one less than the index of the first {18, 16} row, or one less than the
		// list length if there is no such row; a list of a single row counts as 1. levelDefs[6]
		// has nine rows and no such row, which gives 8.
		int totalScript = 1;
		if (commandList.length > 1) {
			for (totalScript = 0; totalScript < commandList.length
					&& (commandList[totalScript][0] != 18 || commandList[totalScript][1] != 16); totalScript++) {}
			totalScript--;
		}
		// Stretches the count so that the part rowA..rowB of 100 maps onto the script. With 8
		// steps, rowA 0 and rowB 50 the scale is 8 * 100 / 50 = 16 and the offset 0. A span of 100
		// or more uses the count as it is.
		if (rowB - rowA < 100) {
			scrollScale = totalScript * 100 / (100 - (rowB - rowA));
			scrollOffset = rowA * scrollScale / 100;
		} else {
			scrollScale = totalScript;
			scrollOffset = 0;
		}
		if (isForMenu) {
			// nextLevel 99 is reset to 0 and the back buffer refilled before the switch to screen
			// 2, where paint runs the script steps.
			if (nextLevel == 99) {
				nextLevel = 0;
				GameFlow.fillBackground(bufferGraphics, 0, 0, 240, 321, 3410436, 0, 16, 3);
			}
			GameFlow.setScreen(2, 0);
		}
	}

	static void openMenu(int type, boolean reset) {
		GameFlow.showMenu(type, true, -1);
	}

	// copies the ids, dropping -2 entries after the three header values
	static void filterIds(int[] ids)
	{
		int valid = ids.length;
		for (int i = 0; i < ids.length; i++) {
			if (ids[i] == -2) {
				valid--;
			}
		}

		// The result becomes menuItems. Entry 0 selects the text set and entry 2 the title text,
		// or -1 for none. Rows run from index 3 to length - 3, and the last two entries are the
		// soft-key items.
		menuItems = new int[valid];

		int out = 0;
		for (int i = 0; i < ids.length; i++) {
			if (i < 3 || ids[i] != -2) {
				menuItems[out] = ids[i];
				out++;
			}
		}
	}

	/**
	 * Draws page block of a laid-out text and returns whether it is the last page. When block is
	 * not before pageNo, LevelLogic.layoutText runs again from the start of page pageNo.
	 */
	static boolean drawTextBlock(Graphics g, Draw[] fonts, Draw font, byte[] text, int offset, int length, int x, int y,
			int width, int height, int block, int align)
	{
		int oldClipY = g.getClipY();
		int oldClipH = g.getClipHeight();
		int origX = x;

		Draw.resetClip(g);

		if (block >= pageNo) {
			int start = pageNo == 0 ? offset : lineEnds[blockFirstLines[pageNo]] + 1;
			LevelLogic.layoutText(fonts, font, text, start, pageNo == 0 ? length : offset + length - start, width, height, block);
		}

		// Vertical placement: bit 0x10 keeps y, bit 0x20 puts the page at the bottom, and
		// otherwise the page is centred. Height 100 with a page 60 high adds 20.
		if ((align & 0x10) == 0) {
			if ((align & 0x20) != 0) {
				y += height - pageHeights[block];
			} else {
				y += height - pageHeights[block] >> 1;
			}
		}

		// scriptPos and curLayer are switched to the state saved for this page and restored before
		// returning, so callers keep their own values.
		byte savedScriptPos = scriptPos;
		scriptPos = pageScriptPos[block];
		byte savedLayerB = curLayer;
		curLayer = pageLayer[block];

		int lastLine = blockFirstLines[block + 1];
		for (int line = blockFirstLines[block]; line < lastLine; line++) {
			// Horizontal alignment per line: bit 8 right-aligns, bit 1 centres, and otherwise x
			// stays where it is.
			if ((align & 8) != 0)
				x = origX + width - lineWidths[line];
			else if ((align & 1) != 0)
				x = origX + (width - lineWidths[line] >> 1);

			// Each line starts one character after the previous line's end, skipping the character
			// at that end.
			int start = line == 0 ? offset : lineEnds[line - 1] + 1;
			int lineHeight = LevelLogic.getLineHeight(fonts[lineLayer[line]]);

			// Only on subScreen 1 are lines outside the saved clip skipped. Adding the difference
			// between the line's font height and curLayer's font height lines up fonts of
			// different sizes.
			if (subScreen != 1 || y + (lineHeight - LevelLogic.getLineHeight(fonts[curLayer])) >= oldClipY && y <= oldClipY + oldClipH) {
				GameFlow.drawTextRange(g, fonts, font, text, start, lineEnds[line] - start, x, y + (lineHeight - LevelLogic.getLineHeight(fonts[curLayer])));
			}

			if (line < lastLine - 1) {
				y += lineSpacing + lineHeight;
			}
		}
		scriptPos = savedScriptPos;
		curLayer = savedLayerB;
		// True when the next page starts exactly at the end of the text.
		return pageStarts[block + 1] == offset + length;
	}

	/**
	 * Draws one short text at x, y, anchored by align. If any of bits 1, 2, 8 or 0x20 is set, the
	 * text is laid out in a 240x320 box to measure it. Bit 8 then moves x left by the full width
	 * and bit 1 by half of it; bit 0x20 moves y up by a line height and bit 2 by half of one.
	 */
	static void drawBlockPart(Graphics g, Draw[] fonts, Draw font, byte[] text, int offset, int length, int x, int y, int align) {
		Draw.resetClip(g);
		if ((align & 0x2b) != 0) {
			LevelLogic.layoutText(fonts, font, text, offset, length, 240, 320, 0);
			scriptPos = 0;

			if ((align & 8) != 0) x -= lineWidths[lineIndex];
			else if ((align & 1) != 0) x -= lineWidths[lineIndex] >> 1;

			if ((align & 0x20) != 0) y -= LevelLogic.getLineHeight(fonts[curLayer]);
			else if ((align & 2) != 0) y -= LevelLogic.getLineHeight(fonts[curLayer]) >> 1;
		}
		GameFlow.drawTextRange(g, fonts, font, text, offset, length, x, y);
	}

	// draws a text block revealed up to the typing cursor; returns 2 when fully shown, |1 at text end
	static int drawBlockWithCursor(Graphics g, Draw[] fonts, Draw font, byte[] text, int offset, int length, int x, int y,
			int width, int height, int block, int align, int speed, int mode) {
		int retFlags = 0;
		int start = pageNo == 0 ? offset : lineEnds[blockFirstLines[pageNo]] + 1;
		int origX = x, origY = y;
		Draw.resetClip(g);
		if (block >= pageNo) {
			LevelLogic.layoutText(fonts, font, text, start, pageNo == 0 ? length : offset + length - start, width, height, block);
		}
		int lastLine = blockFirstLines[block + 1];
		// Mode bits: 1 restarts the cursor, 2 jumps it to the end of the block, 4 lifts the text
		// as it grows, and 8 reveals whole lines instead of characters. In character mode speed is
		// characters per call; in line mode it is animTicks per line.
		if ((mode & 1) != 0) {
			// In character mode the cursor starts speed characters in: start 0 and speed 2 show
			// two characters on the first call and four on the next.
			if ((mode & 8) != 0) textCursorX = blockFirstLines[block];
			else textCursorX = start + speed;
		}
		if ((mode & 2) != 0) {
			if ((mode & 8) != 0) textCursorX = lastLine;
			else textCursorX = lineEnds[lastLine - 1];
		}
		int lineY = y + (height - pageHeights[block] >> 1);
		// Starts from the middle of the page box and moves up by one line height for each line
		// already reached, but never above the centred top. Revealed text therefore grows upward
		// from the middle until the page fills.
		if ((mode & 4) != 0) {
			int scrolledY = origY + ((height - pageHeights[block] >> 1) + (pageHeights[block] >> 1));
			for (int line = blockFirstLines[block]; line < blockFirstLines[block + 1]; line++) {
				int lineStart = line == 0 ? offset : lineEnds[line - 1] + 1;
				if ((mode & 8) != 0 ? textCursorX < line : textCursorX < lineStart) {
					break;
				}
				scrolledY -= lineSpacing + LevelLogic.getLineHeight(fonts[lineLayer[line]]);
			}
			if (scrolledY > lineY) lineY = scrolledY;
		}
		byte savedScriptPos = scriptPos;
		scriptPos = pageScriptPos[block];
		byte savedLayerB = curLayer;
		curLayer = pageLayer[block];
		// The page's saved palette is applied to its font before drawing.
		fonts[curLayer].setPalette(pageFrame[block]);

		for (int line = blockFirstLines[block]; line < lastLine; line++) {
			if ((align & 8) != 0) x = origX + width - lineWidths[line];
			else if ((align & 1) != 0) x = origX + (width - lineWidths[line] >> 1);

			int lineStart = line == 0 ? offset : lineEnds[line - 1] + 1;
			int count;
			if ((mode & 8) != 0) {
				if (textCursorX < line) break;
				count = lineEnds[line] - lineStart;
			} else {
				if (textCursorX < lineStart) break;
				count = textCursorX - lineStart;
				if (count > lineEnds[line] - lineStart) count = lineEnds[line] - lineStart;
			}

			GameFlow.drawTextRange(g, fonts, font, text, lineStart, count, x, lineY + (LevelLogic.getLineHeight(fonts[lineLayer[line]]) - LevelLogic.getLineHeight(fonts[curLayer])));

			if (line < lastLine - 1) lineY += lineSpacing + LevelLogic.getLineHeight(fonts[lineLayer[line]]);
		}
		// Line mode advances one line once speed animTicks have passed. If animTick is behind the
		// stored time, the stored time is reset to it instead.
		if ((mode & 8) != 0) {
			if (textCursorTime > animTick) textCursorTime = animTick;
			else if (animTick - textCursorTime >= speed) {
				textCursorX++;
				textCursorTime = animTick;
			}
			if (textCursorX >= lastLine) {
				textCursorX = lastLine;
				retFlags = 2;
			}
		} else {
			// Character mode advances speed characters per call and stops at the block's last line
			// end, where it reports 2.
			textCursorX += speed;
			if (textCursorX >= lineEnds[lastLine - 1]) {
				textCursorX = lineEnds[lastLine - 1];
				retFlags = 2;
			}
		}
		scriptPos = savedScriptPos;
		curLayer = savedLayerB;

		if (pageStarts[block + 1] == offset + length) retFlags |= 1;

		return retFlags;
	}

	/**
	 * Copies the first text of table 1 out of cellTables[1] into a new array of that text's
	 * length; param1 and param2 do not change what is copied.
	 */
	static byte[] loadAsset(int param1, int param2) {
		int first = LevelLogic.getTextStart(1, 0);
		int size = LevelLogic.getTextLength(1, 0, first);
		byte[] buffer = new byte[size];
		int j = 0;
		for (int i = first; i < first + size; ++i, ++j) {
			buffer[j] = cellTables[1][i];
		}
		return buffer;
	}

	/**
	 * -1 marks a timer slot as empty.
	 */
	static void clearTimers()
	{
		for (int idx = 0; idx < timerStamps.length; ++idx)
			timerStamps[idx] = -1L;
	}

	/**
	 * Tests a pixel rectangle against the 240x320 view at the camera's pixel position.
	 */
	static boolean isAreaVisible(int x, int y, int w, int h) {
		return LevelLogic.rectsOverlap(x, y, w, h, cameraPosX >> 14, cameraPosY >> 14, 240, 320);
	}

	/**
	 * Rectangle count for index in the current frame. An animated position, with counter and frame
	 * both non-negative, asks the animation frame; a plain frame index asks the frame; a position
	 * with no sprite or frame gives 0.
	 */
	static int readCounter(Position value, int index) {
		if (value.sprite == null)
			return 0;
		if (value.counter >= 0 && value.frame >= 0)
			return value.sprite.getAnimRectCount(value.frame, index);
		if (value.frameIndex >= 0)
			return value.sprite.getFrameRectCount(index);
		return 0;
	}

	/**
	 * Fills and returns the shared lastRect, so the result holds only until the next call. Frame
	 * rectangles come as bytes: x and y are signed while width and height are read unsigned, so
	 * sizes up to 255 work. A null sprite returns null, and when neither the animation nor the
	 * frame case applies, lastRect keeps what the previous call left in it.
	 */
	static int[] getRect(Position value, int index, boolean use) {
		if (value.sprite == null)
			return null;
		if (value.counter >= 0 && value.frame >= 0)
			value.sprite.getAnimRect(value.frame, value.frameIndex, index, true, lastRect);
		else if (value.frameIndex >= 0)
		{
			lastRectBytes = value.sprite.getFrameRect(value.frameIndex, index);
			lastRect[0] = lastRectBytes[0];
			lastRect[1] = lastRectBytes[1];
			lastRect[2] = lastRectBytes[2] & 0xFF;
			lastRect[3] = lastRectBytes[3] & 0xFF;
		}
		return lastRect;
	}

	/**
	 * Zeroes and returns the shared rectBuffer, which holds the frame's bounds at the origin when
	 * draw is given and stays all zero when it is null.
	 */
	static int[] computeFrameBounds(Draw draw, int frame, int x, int y, int flags)
	{
		for (int i = 0; i < 4; i++) rectBuffer[i] = 0;
		if (draw != null) {
			draw.getFrameBounds(rectBuffer, frame, 0, 0, 0);
		}
		return rectBuffer;
	}

	/**
	 * Sets used[m] for each module that the frame draws. A module id has ten bits: the id byte
	 * plus the top two flag bits moved up, so id 0x12 with flag 0x40 gives 0x112. With remap >= 0
	 * and a remap table present, the id is translated first. Nothing is marked when used is
	 * shorter than moduleCount.
	 */
	static void markGlyphs(boolean[] used, Draw draw, int frame, int remap) {
		if (draw == null || used.length < draw.moduleCount) return;
		int startIdx = draw.frameModuleStart[frame] & 0xffff;
		int endIdx = startIdx + (draw.frameModuleCount[frame] & 0xff);
		for (int i = startIdx; i < endIdx; i++) {
			int module = (draw.frameModuleIds[i] & 0xff) | (draw.frameModuleFlags[i] & 0xc0) << 2;
			if (remap > -1 && draw.moduleRemap[remap] != null) {
				module = draw.moduleRemap[remap][module];
			}
			used[module] = true;
		}
	}

	/**
	 * Runs markGlyphs for every frame of animation anim, building ten-bit frame ids the same way.
	 */
	static void markGlyphsAll(boolean[] used, Draw draw, int anim, int remap) {
		if (draw == null || used.length < draw.moduleCount) return;
		int startIdx = draw.animFrameStart[anim] & 0xffff;
		int endIdx = startIdx + (draw.animFrameCount[anim] & 0xff);
		for (int i = startIdx; i < endIdx; i++) {
			markGlyphs(used, draw, (draw.animFrameIds[i] & 0xff) | (draw.animFrameFlags[i] & 0xc0) << 2, remap);
		}
	}

	/**
	 * Starts the game thread only once, since a non-negative runState means it is already running.
	 * The Random is seeded from the clock on every start.
	 */
	protected final void startThread()
	{
		if (runState >= 0)
			return;
		long seed = System.currentTimeMillis();
		if (random == null)
			random = new Random(seed);
		else
			random.setSeed(seed);
		runState = 0;
		new Thread(this).start();
	}

	/**
	 * Sets suspended first, so run idles and paint returns at once, then stops and releases all
	 * audio. Any exception is swallowed.
	 */
	protected static void stopAudio()
	{
		suspended = true;
		try
		{
			Audio.stopAll();
			Audio.releaseAll();
			return;
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Acts only after a suspension. It resets every frame clock to now so the pause is not counted
	 * as frame time, makes the canvas current again, requests a repaint and drops keys pressed
	 * while the canvas was hidden.
	 */
	protected final void resumeGame()
	{
		if (suspended)
		{
			long l = System.currentTimeMillis();
			frameStartTime = l;
			lastFrameStamp = l;
			lastFrameTime = l;
			suspended = false;
			bindDisplay();
			repaint();
			clearInput();
		}
	}

	public final void sizeChanged(int w, int h)
	{
	}

	/**
	 * setCurrent is skipped when this canvas is already shown; full-screen mode is set on every
	 * call.
	 */
	private void bindDisplay()
	{
		if (display.getCurrent() != this)
			display.setCurrent(this);
		setFullScreenMode(true);
	}

	/**
	 * Builds the two key tables. The keypad codes 48 to 57, 35 and 42 (the Canvas constants for 0
	 * to 9, # and *) and the codes -6 and -7 go to action bits in keyToAction, and codes -1 to -5
	 * go in keyToCode. Bits 1 to 5 are shared, so key 50 and code -1 both set bit 1.
	 */
	private static void initKeyMap()
	{
		keyToCode = new Hashtable();
		keyToAction = new Hashtable();

		keyToAction.put(new Integer(48), new Integer(6));
		keyToAction.put(new Integer(49), new Integer(7));
		keyToAction.put(new Integer(50), new Integer(1));
		keyToAction.put(new Integer(51), new Integer(9));
		keyToAction.put(new Integer(52), new Integer(3));
		keyToAction.put(new Integer(53), new Integer(5));
		keyToAction.put(new Integer(54), new Integer(4));
		keyToAction.put(new Integer(55), new Integer(13));
		keyToAction.put(new Integer(56), new Integer(2));
		keyToAction.put(new Integer(57), new Integer(15));
		keyToAction.put(new Integer(35), new Integer(17));
		keyToAction.put(new Integer(42), new Integer(16));
		keyToAction.put(new Integer(-6), new Integer(18));
		keyToAction.put(new Integer(-7), new Integer(19));

		keyToCode.put(new Integer(-5), new Integer(5));
		keyToCode.put(new Integer(-1), new Integer(1));
		keyToCode.put(new Integer(-2), new Integer(2));
		keyToCode.put(new Integer(-3), new Integer(3));
		keyToCode.put(new Integer(-4), new Integer(4));
	}

	/**
	 * Ends run's loop after the current frame; run then frees the level cache and destroys the
	 * MIDlet.
	 */
	protected static void stopRunning()
	{
		runState = -1;
	}

	public final void run()
	{
		try
		{
			// the constructor made this canvas current already: MicroEmulator answers a second
			// setCurrent of the same canvas with a late hideNotify that would suspend the game
			painting = false;
			// Each pass paints one frame synchronously and sleeps for the rest of frameIntervalMs.
			// lastFrameTime was taken after the previous sleep, so a frame that took 15 ms sleeps
			// 25 ms and one that took 50 ms sleeps 1 ms.
			while (runState >= 0)
			{
				if (suspended)
				{
					// While suspended the loop polls every millisecond, and keeping lastFrameTime
					// no later than now guards against the clock going backwards.
					lastFrameTime = Math.min(lastFrameTime, System.currentTimeMillis());
					try
					{
						Thread.sleep(1L);
					} catch (Exception e) {}
				} else
				{
					repaint();
					serviceRepaints();
					long l = System.currentTimeMillis();
					lastFrameTime = Math.min(lastFrameTime, l);
					try
					{
						// try to sleep thread to match fixed framerate (40ms is 25FPS)
						Thread.sleep(Math.max(1L, frameIntervalMs - (l - lastFrameTime)));
					}
					catch (Exception e) {}
					lastFrameTime = System.currentTimeMillis();
				}
			}
		} catch (Exception e) {
			// Any exception ends the loop the same way stopRunning does.
			runState = -1;
		}
		// Once the loop ends the level cache is dropped and the MIDlet destroyed, so stopping the
		// thread quits the application.
		levelCache = null;
		System.gc();
		midlet.notifyDestroyed();
	}

	/**
	 * One whole frame: the input snapshot, timing, the update switch on currentScreen and then the
	 * draw switch.
	 */
	public final void paint(Graphics g)
	{
		// painting also keeps a second call out while a frame is running.
		if (suspended || painting)
			return;
		painting = true;
		// Copies the event-thread masks and clears pressed and released, so presses that arrive
		// during this frame count for the next one.
		lastPressedMask = pressedMask;
		lastReleasedMask = releasedMask;
		lastHeldMask = heldMask;
		pressedMask = 0;
		releasedMask = 0;
		frameStartTime = System.currentTimeMillis();
		// frameMs is clamped to 0..1000 so jumps of the clock stay bounded.
		frameMs = (int) (frameStartTime - lastFrameStamp);
		if (frameMs < 0)
			frameMs = 0;
		if (frameMs > 1000)
			frameMs = 1000;
		lastFrameStamp = frameStartTime;
		accumulatedMs += frameMs;
		frameCount++;
		try
		{
			screenGraphics = g;

			long lt = System.currentTimeMillis();
			frameDelta = lt - lastTimeMillis;
			// frameDelta is capped at 250 ms. Since the carry is below 100, a frame after a stall
			// yields at most three 100 ms ticks.
			if (frameDelta > 250L) {
				frameDelta = 250L;
			}
			lastTimeMillis = lt;
			int deltaMs = (int) frameDelta;

			// whole 100 ms steps elapsed since the last frame
			Position.timeAccumulator += deltaMs;
			Position.ticks = 0;
			// Example: 30 ms carried over plus a 250 ms frame gives 280, so ticks is 2 and 80 ms
			// carry over.
			while (Position.timeAccumulator >= 100) {
				Position.timeAccumulator -= 100;
				Position.ticks++;
			}

			keyHeldBits = 0;
			keyBits = 0;
			// Only bits 1 to 19 are taken; bit 0, where unmapped keys land, is dropped.
			for (int k = 1; k < 20; k++) {
				if ((lastHeldMask & (1 << k)) != 0) {
					keyHeldBits |= (1 << k);
				}
				if ((lastPressedMask & (1 << k)) != 0) {
					keyBits |= (1 << k);
				}
			}
			// Held bits also include this frame's presses and modifierBits.
			keyHeldBits |= keyBits | modifierBits;

			if (keyHeldBits != 0) {
				long nowTime = System.currentTimeMillis();
				// A press of the same key as the previous press, within 300 ms of it, counts as a
				// double tap.
				if (keyBits != 0 && (keyBits & lastPressBits) != 0 && nowTime - lastPressTime <= 300L) {
					doubleTapBits = keyBits;
				} else {
					doubleTapBits = 0;
				}
				if (keyBits != 0) {
					lastPressTime = nowTime;
					lastPressBits = keyBits;
				}
				// keyTapBits reports the held keys once they have been held over 300 ms since the
				// last press, and is zero otherwise.
				if ((keyHeldBits & lastPressBits) != 0 && nowTime - lastPressTime > 300L) {
					keyTapBits = keyHeldBits;
				} else {
					keyTapBits = 0;
				}
			} else {
				doubleTapBits = 0;
				keyTapBits = 0;
			}

			if (inputLockFrames > 0) {
				inputLockFrames--;
			}

			// releasedKey is the lowest released bit, and any release sets pendingKeyPress.
			int releasedKey = -1;
			if (lastReleasedMask != 0) {
				for (int mask = 0; mask < 20; mask++) {
					if ((lastReleasedMask & (1 << mask)) != 0) {
						releasedKey = mask;
						break;
					}
				}
			}

			if (releasedKey != -1) {
				pendingKeyPress = true;
			}

			Draw.resetClip(currentGraphics = screenGraphics);

			// paused was set by hideNotify. The first frame afterwards resets the pause state and
			// restores the screen: screen 7 reopens menu 1, screens 4 and 10 keep their own state,
			// and GameFlow restores any other screen.
			if (paused) {
				paused = false;
				GameFlow.setPauseState(0);
				redrawRequested = true;

				switch (currentScreen) {
				case 4:
					break;

				case 7:
					GameFlow.showMenu(1, true, -1);
					break;

				case 10:
					break;

				default:
					GameFlow.restoreScreen();
					break;
				}
			}

			switch (currentScreen) {
			// Screen 0 clears all timers once and moves on to screen 1 at stage 1.
			case 0:
				clearTimers();
				GameFlow.setScreen(1, 1);
				break;

			case 1:
				GameFlow.updateLoading();
				break;

			case 2:
				{
					// Runs loader steps for up to one second per frame, and a step result with any
					// of its low three bits set ends the burst early. The for-update runs before
					// the first check of a result, so at least one step runs per frame.
					long started = System.currentTimeMillis();
					int elapsed = 0;
					for (int step = 0; (step & 7) == 0 && elapsed < 1000; step = LevelLogic.runScriptStep(),
							elapsed = (int) (System.currentTimeMillis() - started)) {}
					break;
				}

			case 3:
				switch (subScreen) {
				case 0:
					GameFlow.setClearColor(0);
					GameFlow.showMenu(5, true, -1);
					break;

				case 1:
					// Fire on the title screen (mask 0x820, which includes bit 5) loads progress
					// and opens the main menu. With bloodEnabled, the first two image sets of
					// sprite 36 and their counts are swapped first.
					if ((keyBits & 0x820) != 0) {
						if (bloodEnabled) {
							Draw menuWidget = spriteList[36];
							Image[] imgmk = menuWidget.imageSets[0];
							int count = menuWidget.imageCounts[0];
							menuWidget.imageSets[0] = menuWidget.imageSets[1];
							menuWidget.imageCounts[0] = menuWidget.imageCounts[1];
							menuWidget.imageSets[1] = imgmk;
							menuWidget.imageCounts[1] = count;
						}
						GameFlow.loadProgress();
						scoreCounts = new byte[2];
						startMenu();
					}
					break;

				default:
					break;
				}
				break;

			case 4:
				// menuState 8 also updates the play screen under the menu.
				if (menuState == 8) {
					GameFlow.updatePlayScreen();
				}

				switch (menuPhase) {
				// Phase 0 waits, adding 20 per tick, until menuTimerAcc reaches zero, and then
				// enables input.
				case 0:
					menuTimerAcc += 20 * Position.ticks;
					if (menuTimerAcc >= 0) {
						menuTimerAcc = 0;
						menuPhase = 1;
					}
					break;

				// 3 and 4 are set by showNotify after an interruption: the menu takes input again
				case 3:
				case 4:
				case 1:
					{
						int[] itemList = menuItems;

						// Moving up skips entries of -1 or below and wraps from the first row
						// (index 3) to the last (length - 3), scrolling so that the last row sits
						// at the bottom. Example: 5 visible rows and cursor 5 give scroll 5 - 4 -
						// 3 = -2, which is clamped to 0.
						if ((keyBits & 0x102) != 0) {
							// In menuState 7 the cursor does not move without saved progress.
							if (menuState == 7 && !LevelLogic.hasSavedProgress()) {
								break;
							}
							do {
								if (--menuCursorPos < 3) {
									menuCursorPos = itemList.length - 3;
									menuScroll = menuCursorPos - (screenLayouts[menuState][0] - 1) - 3;
								} else if (menuCursorPos < menuScroll + 3) {
									menuScroll = menuCursorPos - 3;
								}
							} while (itemList[menuCursorPos] <= -1);

							if (menuScroll < 0) {
								menuScroll = 0;
							}
							redrawRequested = true;
						} else if ((keyBits & 0x4004) != 0) {
							if (menuState == 7 && !LevelLogic.hasSavedProgress()) {
								break;
							}
							do {
								// Moving down wraps past length - 3 back to index 3 with scroll 0,
								// and scrolls by one when the cursor leaves the bottom row.
								if (++menuCursorPos > itemList.length - 3) {
									menuCursorPos = 3;
									menuScroll = 0;
								} else if (menuScroll + 3 < menuCursorPos - (screenLayouts[menuState][0] - 1)) {
									menuScroll++;
								}
							} while (itemList[menuCursorPos] <= -1);
							redrawRequested = true;
						} else if ((keyBits & 0x40000) != 0) {
							if (itemList[itemList.length - 2] > -1) {
								GameFlow.onSoftKey(itemList[itemList.length - 2]);
							}
						} else if ((keyBits & 0x80000) != 0) {
							if (itemList[itemList.length - 1] > -1) {
								GameFlow.onSoftKey(itemList[itemList.length - 1]);
							}
						} else if ((keyBits & 0x820) != 0) {
							if (!LevelLogic.toggleSound()) {
								menuPhase = 2;
							}
						} else if ((keyBits & 0x408) != 0) {
							LevelLogic.toggleSound();
						} else if ((keyBits & 0x1010) != 0) {
							LevelLogic.toggleSound();
						}

						// Menu 0 also passes every key to GameFlow.handleMenuKeys.
						if (menuState == 0 && keyBits != 0) {
							GameFlow.handleMenuKeys(keyBits);
						}
						break;
					}

				// Phase 2 runs the selected item's action, chosen by menuState and item id; most
				// actions play sound 1 first.
				case 2:
					{
						int dialogSel = menuItems[menuCursorPos];

						switch (menuState) {
						case 0:
						case 1:
						case 7:
							switch (dialogSel) {
							case 1:
								redrawRequested = true;
								break;

							case 2:
								GameFlow.playSound(1);
								endingSeen = true;
								GameFlow.resetProgress();
								GameFlow.stopSound(0);
								pendingChoice = 0;
								menuCursor = 0;
								GameFlow.startGame(0);
								redrawRequested = true;
								break;

							// Item 3 asks for confirmation through menu 14 only when saved
							// progress exists; otherwise it starts the game at once.
							case 3:
								GameFlow.playSound(1);
								if (LevelLogic.hasSavedProgress()) {
									GameFlow.showMenu(14, true, -1);
								} else {
									GameFlow.resetProgress();
									GameFlow.stopSound(0);
									pendingChoice = 0;
									menuCursor = 0;
									GameFlow.startGame(0);
								}
								redrawRequested = true;
								break;

							case 4:
								if (menuState == 1) {
									GameFlow.playSound(1);
									GameFlow.showMenu(15, true, -1);
									break;
								}
								GameFlow.playSound(1);
								GameFlow.showMenu(7, true, -1);
								break;

							case 5:
								GameFlow.playSound(1);
								GameFlow.showInfoScreen(0);
								break;

							case 6:
								GameFlow.playSound(1);
								GameFlow.showInfoScreen(1);
								break;

							case 7:
								switch (menuState) {
								case 0:
									GameFlow.playSound(1);
									GameFlow.showMenu(2, true, -1);
									break;

								case 1:
									GameFlow.playSound(1);
									GameFlow.showMenu(3, true, -1);
									break;

								default:
									break;
								}
								redrawRequested = true;
								break;

							// Item 8 resumes. It replays sound 9 + ruleBytes[14] if soundDirty is
							// set, saves when leaving menu 1, and on screen 12 also clears the
							// play state and renders the scene into the back buffer before
							// unpausing.
							case 8:
								GameFlow.playSound(1);
								if (soundDirty) {
									GameFlow.playSound(9 + ruleBytes[14]);
									soundDirty = false;
								}
								if (menuState == 1) {
									GameFlow.saveProgress();
								}
								GameFlow.clearMenu();
								if (currentScreen == 12) {
									playerUnit.attributes[11] = 1;
									chainFlag = true;
									GameFlow.clearPlayState();
									SceneRenderer.render(bufferGraphics);
								}
								GameFlow.setPauseState(1);
								break;

							case 9:
								GameFlow.playSound(1);
								if (menuState == 1) {
									GameFlow.showMenu(4, true, -1);
								}
								GameFlow.fillBackground(bufferGraphics, 0, 0, 240, 321, 3410436, 0, 16, 3);
								redrawRequested = true;
								break;

							case 10:
								GameFlow.playSound(1);
								GameFlow.startGame(1);
								break;

							case 18:
								GameFlow.playSound(1);
								GameFlow.showMenu(6, true, -1);
								break;

							case 30:
								GameFlow.playSound(1);
								GameFlow.showMenu(9, true, -1);
								break;

							case 71:
								GameFlow.showInfoScreen(2);
								break;

							// Items 89 to 91 are save slots, and the slot number is the cursor's
							// row because rows start at index 3.
							case 89:
							case 90:
							case 91:
								GameFlow.playSound(1);
								pendingSlot = menuCursorPos - 3;
								GameFlow.stopSound(lastSoundId);
								GameFlow.loadSlot();
								break;

							case 97:
								GameFlow.playSound(1);
								if (menuState == 1) {
									GameFlow.showMenu(16, true, -1);
								}
								redrawRequested = true;
								break;

							default:
								break;
							}
							break;

						case 2:
						case 3:
							switch (dialogSel) {
							case 11:
								GameFlow.playSound(1);
								GameFlow.setScreen(99, 0);
								break;

							case 12:
								GameFlow.playSound(1);
								GameFlow.onSoftKey(0);
								break;

							default:
								break;
							}
							break;

						case 4:
							switch (dialogSel) {
							case 11:
								GameFlow.playSound(1);
								GameFlow.quitToMenu(true);
								break;

							case 12:
								GameFlow.playSound(1);
								GameFlow.onSoftKey(0);
								break;

							default:
								break;
							}
							break;

						case 5:
							switch (dialogSel) {
							case 11:
								if (musicPlayer != null) {
									GameFlow.playSound(1);
								}
								soundMuted = false;
								break;

							case 12:
								if (musicPlayer != null) {
									GameFlow.playSound(1);
								}
								soundMuted = true;
								break;

							default:
								break;
							}
							GameFlow.fillBackground(bufferGraphics, 0, 0, 240, 321, 3410436, 0, 16, 3);
							GameFlow.setScreen(1, 6);
							break;

						// After this dialog the menu underneath (subScreen) is reopened at its
						// saved cursor. Item 11 also clears unlock flag 0, resets progress and
						// reopens that menu at cursor 0.
						case 6:
							{
								switch (dialogSel) {
								case 11:
									GameFlow.playSound(1);
									unlockFlags[0] = 0;
									GameFlow.resetProgress();
									break;

								case 12:
									GameFlow.playSound(1);
									break;

								default:
									break;
								}
								GameFlow.clearMenu();
								GameFlow.setPauseState(0);
								int event = LevelLogic.popMenuCursor();
								if (dialogSel == 11) {
									event = 0;
								}
								GameFlow.showMenu(subScreen, false, event);
								redrawRequested = true;
								break;
							}

						// Items 28 and 29 close the menu and put the player into sub-state 6 or 7.
						case 8:
							GameObject.mapMode = false;
							currentHealth = -1;
							GameObject.targetIndex = -1;

							switch (dialogSel) {
							case 28:
								GameFlow.clearMenu();
								GameObject.setSubState(6, playerUnit, true);
								GameFlow.setClearColor(0);
								break;

							case 29:
								GameFlow.clearMenu();
								GameObject.setSubState(7, playerUnit, true);
								GameFlow.setClearColor(0);
								break;

							default:
								break;
							}
							break;

						// Menu 9 picks a level. Item ids start at 31, so item 33 sets
						// pendingChoice to 2.
						case 9:
							GameFlow.playSound(1);
							GameFlow.stopSound(0);
							pendingChoice = dialogSel - 31;
							menuCursor = 0;
							GameFlow.resetLevelStats();
							firstRun = false;
							GameFlow.loadLevelData();
							GameFlow.startGame(2);
							break;

						case 11:
							switch (dialogSel) {
							case 11:
								GameFlow.loadLevel(13);
								break;

							case 12:
								GameFlow.loadLevel(nextLevel);
								break;

							default:
								break;
							}
							break;

						case 12:
							switch (dialogSel) {
							// Item 11 turns the pending selection bits 0x40, 0x80 and 0x100 into
							// 8, 0x10 and 0x20 before it loads the next level.
							case 11:
								if ((GameObject.selectionMask & 0x40) != 0) {
									GameObject.selectionMask = (GameObject.selectionMask & ~0x40) | 8;
								}
								if ((GameObject.selectionMask & 0x80) != 0) {
									GameObject.selectionMask = (GameObject.selectionMask & ~0x80) | 0x10;
								}
								if ((GameObject.selectionMask & 0x100) != 0) {
									GameObject.selectionMask = (GameObject.selectionMask & ~0x100) | 0x20;
								}
								GameFlow.loadLevel(nextLevel);
								break;

							case 12:
								GameFlow.saveProgress();
								GameFlow.clearMenu();
								GameFlow.setPauseState(1);
								break;

							default:
								break;
							}
							break;

						// Each toggle pair flips an unlockFlags entry between 0 and 2 and swaps
						// the row to the other id of its pair; the lower id is shown while the
						// flag is 2.
						case 13:
							menuPhase = 1;

							switch (dialogSel) {
							case 56:
							case 57:
								if (unlockFlags[2] == 2) {
									unlockFlags[2] = 0;
								} else {
									unlockFlags[2] = 2;
								}
								menuItems[menuCursorPos] = 56 + (unlockFlags[2] == 2 ? 0 : 1);
								redrawRequested = true;
								break;

							case 58:
							case 59:
								if (unlockFlags[3] == 2) {
									unlockFlags[3] = 0;
								} else {
									unlockFlags[3] = 2;
								}
								menuItems[menuCursorPos] = 58 + (unlockFlags[3] == 2 ? 0 : 1);
								redrawRequested = true;
								break;

							case 60:
								unlockFlags[5] = 2;
								break;

							// Item 61 sets flag 4 and refreshes three flag groups through
							// UnitRules.
							case 61:
								unlockFlags[4] = 2;
								for (int flag = 0; flag < 3; flag++) {
									UnitRules.updateFlagBits(flag);
								}
								UnitRules.onFlagCleared(2);
								break;

							case 63:
							case 64:
								if (unlockFlags[0] == 2) {
									unlockFlags[0] = 0;
								} else {
									unlockFlags[0] = 2;
								}
								menuItems[menuCursorPos] = 63 + (unlockFlags[0] == 2 ? 0 : 1);
								redrawRequested = true;
								break;

							case 65:
							case 66:
								if (unlockFlags[1] == 2) {
									unlockFlags[1] = 0;
								} else {
									unlockFlags[1] = 2;
								}
								menuItems[menuCursorPos] = 65 + (unlockFlags[1] == 2 ? 0 : 1);
								redrawRequested = true;
								break;

							default:
								break;
							}
							break;

						case 14:
							switch (dialogSel) {
							case 11:
								GameFlow.playSound(1);
								GameFlow.resetProgress();
								GameFlow.stopSound(0);
								pendingChoice = 0;
								menuCursor = 0;
								GameFlow.startGame(0);
								break;

							case 12:
								GameFlow.playSound(1);
								GameFlow.onSoftKey(0);
								break;

							default:
								break;
							}
							break;

						case 15:
							switch (dialogSel) {
							case 11:
								GameFlow.playSound(1);
								GameFlow.resetProgress();
								pendingChoice = 0;
								menuCursor = 0;
								GameFlow.startGame(0);
								break;

							case 12:
								GameFlow.playSound(1);
								GameFlow.onSoftKey(0);
								break;

							default:
								break;
							}
							break;

						case 16:
							switch (dialogSel) {
							case 11:
								GameFlow.playSound(1);
								GameFlow.quitToMenu(true);
								menuCursor = 0;
								GameFlow.startGame(0);
								break;

							case 12:
								GameFlow.playSound(1);
								GameFlow.onSoftKey(0);
								break;

							default:
								break;
							}
							break;

						default:
							break;
						}
						break;
					}

				default:
					break;
				}
				break;

			case 5:
				// pendingChoice 99 means there is no level intro to build. Otherwise the level
				// number and two text blocks for level pendingChoice are drawn into the back
				// buffer, and the loading script starts: list 8 when finalChoice is 4, list 6
				// otherwise. setupLevel moves to screen 2, so this runs once per choice.
				if (pendingChoice != 99) {
					int level = pendingChoice;
					GameFlow.setClearColor(0);
					Graphics gc = bufferGraphics;
					GameFlow.fillBackground(gc, 0, 0, 240, 321, 3410436, 0, 16, 3);

					drawSets[0].setPalette(2);
					GameFlow.setTextParam(0, level + 1);
					GameFlow.drawText(gc, drawSets, drawSets[0], 0, 93, 0, 120, 20, 3);

					drawSets[0].setPalette(2);
					LevelLogic.drawLayers(gc, drawSets, null, 3, level + 0, 0, 0, 40, 240, 40, 0, 3);

					drawSets[0].setPalette(0);
					LevelLogic.drawLayers(gc, drawSets, null, 3, level + 5, 0, 0, 30, 240, 295, 0, 3);

					redrawRequested = true;

					if (finalChoice != 4) {
						openScreen(6, true, 0, 50);
					} else {
						openScreen(8, true, 0, 50);
					}
				}
				GameFlow.updateLevelIntro();
				break;

			case 6:
				GameFlow.updateIntro();
				break;

			case 7:
				GameFlow.updateGame(false);
				break;

			case 10:
				{
					int savedKeys = keyBits;

					// On these screens bit 18 also counts as fire for this frame, and keyBits is
					// restored at the end.
					if ((keyBits & 0x40000) != 0) {
						keyBits |= 0x820;
					}
					switch (subScreen) {
					case 0:
						// Help pages wrap: after lastListIndex comes page 0, and before page 0
						// comes lastListIndex.
						if ((keyBits & 0x1010) != 0) {
							if (lastListIndex > helpPage) {
								helpPage++;
							} else {
								helpPage = 0;
							}
							listHoldCount = 0;
						} else if ((keyBits & 0x408) != 0) {
							if (helpPage > 0) {
								helpPage--;
							} else {
								helpPage = lastListIndex;
							}
							listHoldCount = 0;
						} else {
							if ((keyBits & 0x1010) == 0) {
								break;
							}
							if (listWrap) {
								if (lastListIndex > helpPage) {
									helpPage++;
								} else {
									helpPage = 0;
								}
								listHoldCount = 0;
							} else {
								listHoldCount++;
							}
						}
						redrawRequested = true;
						break;

					case 1:
						LevelLogic.updateScroll(true);
						break;

					default:
						break;
					}

					// When the platform offers a back key, subScreen 1 leaves through bit 18.
					// Otherwise bit 19 goes back, as does bit 17 on subScreen 0 in menuState 1,
					// and menuState 1 clears the play state first.
					if (subScreen == 1 && hasBackKey && Config.isBackAvailable()) {
						if ((keyBits & 0x40000) != 0) {
							GameFlow.onSoftKey(1);
						}
					} else if ((keyBits & 0x80000) != 0 || (keyBits & 0x20000) != 0 && subScreen == 0 && menuState == 1) {
						switch (menuState) {
						case 1:
							GameFlow.clearPlayState();
							break;

						default:
							break;
						}
						GameFlow.onSoftKey(0);
					}

					keyBits = savedKeys;
					break;
				}

			case 11:
				switch (subScreen) {
				case 0:
					// When the scroll finishes, the screen restarts at stage 1.
					if (LevelLogic.updateScroll(false)) {
						GameFlow.setScreen(currentScreen, 1);
					}
					break;

				default:
					break;
				}
				break;

			case 12:
				GameFlow.updatePlayScreen();
				break;

			case 13:
				{
					int elapsed = -1;
					// Screen 13 waits until the pending timer shows 750 elapsed, then cancels it
					// and shows result screen 15 with sound 6. Without a pending timer the elapsed
					// value stays -1 and the screen keeps waiting.
					if (GameObject.pendingTimer >= 0) {
						elapsed = LevelLogic.getTimerElapsed(GameObject.pendingTimer);
					}
					if (elapsed >= 750) {
						UnitRules.cancelPendingTimer();
						GameFlow.setClearColor(0);
						GameFlow.setScreen(15, 0);
						GameFlow.playSound(6);
					}
					break;
				}

			case 15:
				if ((keyBits & 0x820) != 0) {
					// Fire on the result screen loads nextLevel; 99 sets gameOver and returns to
					// the menu instead.
					if (nextLevel == 99) {
						gameOver = true;
						GameFlow.quitToMenu(true);
						break;
					}
					GameFlow.setClearColor(0);
					GameFlow.loadLevel(nextLevel);
				}
				break;

			case 16:
				switch (subScreen) {
				case 1:
					if ((keyBits & 0x820) != 0) {
						// Completion percent is the two found counts over pendingCount, capped at
						// 100, and 0 when pendingCount is 0. For example 12 + 6 of 24 gives 75.
						int total = (scoreCounts[0] & 0xff) + (scoreCounts[1] & 0xff);
						int percent = 0;
						if (pendingCount > 0) {
							percent = total * 100 / pendingCount;
							if (percent > 100) {
								percent = 100;
							}
						}
						recordData = LevelLogic.loadRecord(1);

						// Record 1 keeps the five best percents in bytes 5 to 9. They are read
						// first so the comparison uses the stored values.
						if (recordData != null) {
							int pos = 0;
							pos++;
							pos++;
							pos++;
							pos++;
							pos++;
							for (int n = 0; n < 5; n++) {
								bestScores[n] = recordData[pos];
								pos++;
							}
						}
						// Only a better percent for this level is stored and saved; it fits a byte
						// because it is at most 100.
						if (percent > bestScores[pendingChoice]) {
							bestScores[pendingChoice] = (byte) percent;
							if (recordData != null) {
								int pos = 0;
								pos++;
								pos++;
								pos++;
								pos++;
								pos++;
								for (int n = 0; n < 5; n++) {
									recordData[pos] = bestScores[n];
									pos++;
								}
								GameFlow.saveRecord(1, recordData);
							}
						}
						// After the last level (99) the ending runs. A first completion sets
						// screen 17, later ones call GameFlow.updateEnding directly, and flag 0 is
						// set to 2 in both cases.
						if (nextLevel == 99) {
							if (unlockFlags[0] == 2) {
								GameFlow.updateEnding();
							} else {
								GameFlow.setClearColor(0);
								GameFlow.setScreen(17, 0);
							}
							unlockFlags[0] = 2;
							startIndex = 0;
							GameFlow.drawEnding();
						} else {
							GameFlow.loadLevel(nextLevel);
						}
					}
					break;

				default:
					break;
				}
				break;

			case 17:
				GameFlow.updateEnding();
				break;

			case 19:
				{
					// Maps key bits to Config commands 21, 32, 23, 24, 26 and 25, with bit 18 and
					// fire both giving 25. When Config.handleKey returns true, the screen size is
					// set and screen 18 opens.
					int cmd = 0;

					if ((keyBits & 0x102) != 0) {
						cmd = 21;
					} else if ((keyBits & 0x4004) != 0) {
						cmd = 32;
					} else if ((keyBits & 0x408) != 0) {
						cmd = 23;
					} else if ((keyBits & 0x1010) != 0) {
						cmd = 24;
					} else if ((keyBits & 0x80000) != 0) {
						cmd = 26;
					} else if ((keyBits & 0x820) != 0) {
						cmd = 25;
					} else if ((keyBits & 0x40000) != 0) {
						cmd = 25;
					}

					if (Config.handleKey(cmd)) {
						GameFlow.setScreenSize(240, 320);
						GameFlow.setClearColor(0);
						GameFlow.changeScreen(18, true);
					}
					break;
				}

			case 20:
				// Fire leaves screen 20 for the Config screen 19 and sets startPending.
				if ((keyBits & 0x820) != 0) {
					startPending = true;
					GameFlow.changeScreen(19, true);
				}
				break;

			case 99:
				GloftIMRT.instance.destroyApp(true);
				break;

			default:
				break;
			}

			// animTick advances by whole ticks after the update, so blink phases follow elapsed
			// time rather than the frame count.
			animTick += Position.ticks;
			Graphics gx = currentGraphics;

			switch (currentScreen) {
			case 0:
				GameFlow.drawSplash(gx);
				GameFlow.setClearColor(16777215);
				break;

			case 1:
				GameFlow.drawLoading(gx);
				break;

			case 2:
				GameFlow.drawBackground(gx);
				if (loadingShown) {
					GameFlow.drawLoadProgress(gx);
					break;
				}
				// The prompt blinks four ticks on and four off, and only once loadingShown is
				// false.
				if (cursorVisible && animTick % 8 < 4) {
					drawSets[0].setPalette(0);
					GameFlow.drawText(gx, drawSets, drawSets[0], 1, 3, 0, 120, 306, 3);
				}
				break;

			case 3:
				// Screen 3 draws only on subScreen 1.
				if (currentScreen == 3 && subScreen != 1) {
					break;
				}
				GameFlow.drawBackground(gx);
				if (animTick % 8 < 4) {
					drawSets[0].setPalette(0);
					LevelLogic.drawLayers(gx, drawSets, null, 1, 1, 0, 0, 220, 240, 30, 0, 3);
				}
				break;

			case 4:
				if (menuState == 0 && gameOver) {
					GameFlow.showInfoScreen(1);
				} else {
					int[] itemsMenu = menuItems;

					// These menu states are drawn over a black fill; the others get the normal
					// background.
					if (menuState != 5 && menuState != 1 && menuState != 3 && menuState != 4 && menuState != 16 && menuState != 8) {
						GameFlow.drawBackground(gx);
					} else {
						gx.setColor(0);
						Draw.fillRect(gx, 0, 0, 240, 320);
					}

					// Row height comes from tile 5 of sprite set 0, and the frame is centred
					// vertically, with menu 0 pushed down by 25. Five rows of 20 give y = (25 +
					// 320 - 100) >> 1 = 122.
					int rows = screenLayouts[menuState][0];
					int[] bounds = LevelLogic.getTileBounds(spriteList[0], 5);
					int rowHeight = bounds[3] - bounds[1] - 1;
					int extra = rowHeight * 0;
					int shift = 0;
					if (menuState == 0) {
						shift = extra + 25;
					} else if (menuState == 9) {
						shift = 0;
					} else if (menuState == 1) {
						shift = 0;
					}
					GameFlow.drawMenuFrame(gx, 120, shift + 320 - rows * rowHeight >> 1, rows, rowHeight);

					int textX = screenLayouts[menuState][3];
					int textY = screenLayouts[menuState][4] + extra / 2;
					int textWidth = screenLayouts[menuState][5];
					int lineHeight = screenLayouts[menuState][6];
					int titleOffset = screenLayouts[menuState][1];
					// Entry 2 is the title text; menus 14 and 6 give it three lines and the others
					// two.
					if (itemsMenu[2] > -1) {
						drawSets[0].setPalette(0);
						LevelLogic.drawLayers(gx, drawSets, null, itemsMenu[0], itemsMenu[2], 0, textX, titleOffset + 64, textWidth,
								lineHeight * (menuState != 14 && menuState != 6 ? 2 : 3), 0, 3);
					}

					int visibleCount = 0;
					int first = 3 + menuScroll;
					// Leading -2 entries are skipped by bumping menuScroll, and the new value
					// remains for later frames.
					while (itemsMenu[3 + menuScroll] == -2) {
						menuScroll++;
						first = 3 + menuScroll;
					}

					int index = first;
					// Each row draws the next item. Once index reaches a -3 entry or the first
					// soft-key slot it stops advancing, so the remaining rows draw nothing. Other
					// negative entries advance index but take no row position, since y follows
					// visibleCount.
					for (int row = 0; row < rows; row++) {
						if (itemsMenu[index] != -3 && index != itemsMenu.length - 2) {
							if (itemsMenu[index] > -1) {
								visibleCount++;
								if (index == menuCursorPos) {
									// The cursor sits half a row below the text top: layout 0
									// (textY 80, rows of 20) puts the first visible item's cursor
									// at 80 + 2 * 20 + 10 = 130.
									spriteList[0].drawFrame(gx, 13, 120, textY + (visibleCount + 1) * lineHeight + lineHeight / 2, 0);
								}
								// Items 89 to 91 use palette 1 and blink a marker; item 18 is
								// dimmed with palette 2 when there is no saved progress.
								if (itemsMenu[index] >= 89 && itemsMenu[index] <= 91) {
									drawSets[0].setPalette(1);
									LevelLogic.drawLayers(gx, drawSets, null, itemsMenu[0], itemsMenu[index], 0, textX,
											textY + (visibleCount + 1) * lineHeight, textWidth, lineHeight, 0, 3);
								} else {
									if (menuItems[index] == 18 && !LevelLogic.hasSavedProgress()) {
										drawSets[0].setPalette(2);
									} else {
										drawSets[0].setPalette(0);
									}
									LevelLogic.drawLayers(gx, drawSets, null, itemsMenu[0], itemsMenu[index], 0, textX,
											textY + (visibleCount + 1) * lineHeight, textWidth, lineHeight, 0, 3);
								}
								if (!blinkDisabled && itemsMenu[index] >= 89 && itemsMenu[index] <= 91 && animTick % 8 < 4) {
									spriteList[2].drawModule(gx, 5, 185, textY + (visibleCount + 1) * lineHeight + 4, 0);
								}
							}
							index++;
						}
					}

					// The soft-key items at length - 1 and length - 2 are drawn with anchors 8 and
					// 4 when they are not negative.
					if (itemsMenu[itemsMenu.length - 1] > -1) {
						GameFlow.drawSoftKey(gx, itemsMenu[itemsMenu.length - 1], 8);
					}
					if (itemsMenu[itemsMenu.length - 2] > -1) {
						GameFlow.drawSoftKey(gx, itemsMenu[itemsMenu.length - 2], 4);
					}
				}

				if (menuState == 8) {
					GameFlow.drawPlayScreen(gx);
				}
				break;

			case 5:
			case 6:
				GameFlow.drawBackground(gx);
				break;

			case 7:
				{
					if (subScreen == 1) {
						int code = actionCode[actionPos] & 0xff;
						if (code == 171 || code == 178) {
							LevelLogic.getTileBounds(spriteList[0], 1);
						}
					}

					if (GameObject.mapMode) {
						GameFlow.drawScrollBackground(gx);
					} else {
						// tiles the parallax background image over the screen
						byte parallaxX = ruleBytes[6];
						byte parallaxY = ruleBytes[7];
						// The scroll is the camera's pixel position scaled by ruleBytes 6 and 7 as
						// percents, and the image is drawn up to four times around the wrap point.
						// Example: camera x 500, factor 50 and width 200 give offset 50, a first
						// strip 150 wide and a second strip 90 wide at x 150.
						int scrollX = (cameraPosX >> 14) * parallaxX / 100;
						int scrollY = (cameraPosY >> 14) * parallaxY / 100;
						int width = backBufferImage.getWidth();
						int height = backBufferImage.getHeight();
						int offsetX = scrollX % width;
						int offsetY = scrollY % height;
						int firstWidth = width - offsetX > canvasColumns ? canvasColumns : width - offsetX;
						int restWidth = canvasColumns - firstWidth;
						int firstHeight = height - offsetY > canvasRows ? canvasRows : height - offsetY;
						int restHeight = canvasRows - firstHeight;
						// Each piece is clipped to the intersection of its area with the clip on
						// entry, and that clip is restored afterwards.
						int clipX = gx.getClipX();
						int clipY = gx.getClipY();
						int clipWidth = gx.getClipWidth();
						int clipHeight = gx.getClipHeight();
						Draw.setClip(gx, 0, 0, firstWidth, firstHeight);
						Draw.clipRect(gx, clipX, clipY, clipWidth, clipHeight);
						Draw.drawImage(gx, backBufferImage, 0 - offsetX, 0 - offsetY, 20);
						if (restWidth > 0) {
							Draw.setClip(gx, clipX, clipY, clipWidth, clipHeight);
							Draw.clipRect(gx, firstWidth + 0, 0, restWidth, firstHeight);
							Draw.drawImage(gx, backBufferImage, firstWidth + 0, 0 - offsetY, 20);
						}
						if (restHeight > 0) {
							Draw.setClip(gx, clipX, clipY, clipWidth, clipHeight);
							Draw.clipRect(gx, 0, firstHeight + 0, firstWidth, restHeight);
							Draw.drawImage(gx, backBufferImage, 0 - offsetX, firstHeight + 0, 20);
							if (restWidth > 0) {
								Draw.setClip(gx, clipX, clipY, clipWidth, clipHeight);
								Draw.clipRect(gx, firstWidth + 0, firstHeight + 0, restWidth, restHeight);
								Draw.drawImage(gx, backBufferImage, firstWidth + 0, firstHeight + 0, 20);
							}
						}
						Draw.setClip(gx, clipX, clipY, clipWidth, clipHeight);
					}

					// With GameObject.mapMode set, all objects draw (on screen 12, type 0 objects
					// only when attributes[11] is 0), followed by the HUD unless chainFlag is set;
					// otherwise GameFlow.drawMap draws instead.
					if (GameObject.mapMode) {
						for (int n = 0; n < objectCount; n++) {
							if (currentScreen == 12) {
								if (objects[n].type != 0 || objects[n].attributes[11] == 0) {
									objects[n].draw(gx, true);
								}
							} else {
								objects[n].draw(gx, true);
							}
						}
						if (!chainFlag) {
							GameFlow.drawHudOverlay(gx);
						}
					} else {
						GameFlow.drawMap(gx);
					}

					if (currentScreen == 7) {
						GameFlow.drawSoftKey(gx, 2, 4);
						// The counter text shows on subScreen 1 once stageProgress reaches 42, and
						// the font's palette is restored afterwards.
						if (stageProgress >= 42 && subScreen == 1 && showCounter) {
							int palette = drawSets[0].getPalette();
							drawSets[0].setPalette(0);
							GameFlow.drawText(gx, drawSets, null, 6, 15, 0, 238, 316, 40);
							drawSets[0].setPalette(palette);
						}
					}

					// Debug overlay, active while unlockFlags[1] is 2. Bit 17 toggles the FPS
					// readout kept in the top bit of flagsBits, and bit 16 cycles debugMode from 0
					// to 4.
					if (unlockFlags[1] == 2) {
						int camX = cameraPosX >> 14;
						int camY = cameraPosY >> 14;

						if ((keyBits & 0x20000) != 0) {
							if ((flagsBits & 0x80000000) != 0) {
								flagsBits &= 0x7fffffff;
							} else {
								flagsBits |= 0x80000000;
							}
						}

						if ((flagsBits & 0x80000000) != 0) {
							gx.setColor(0);
							Draw.fillRect(gx, 0, 0, 100, 20);
							gx.setColor(16711680);
							// FPS comes from the capped frameDelta: 40 ms shows 25.
							gx.drawString(new StringBuffer().append("FPS: ").append(1000 / Math.max(1, (int) frameDelta)).toString(), 0, 0, 0);
						}
						// debugMode starts at -1, and -1 & 0xff is 255, so nothing is drawn until
						// the first press sets 0. Mode 4 also draws nothing.
						if ((keyBits & 0x10000) != 0 && ++debugMode > 4) {
							debugMode = 0;
						}
						switch (debugMode & 0xff) {
						case 0:
							drawTiles(gx);
							drawBounds(gx);
							drawPaths(gx);
							break;

						// Mode 1 shows a 240x320 rectangle around the player, offset by the camera
						// offset, and crosshairs at the screen centre.
						case 1:
							drawTiles(gx);
							GameObject.drawPlayerHitbox(gx, camX, camY, playerUnit, -1, 255, true);
							gx.setColor(16711680);
							gx.drawRect((playerUnit.sprite.x >> 14) - 120 - (cameraPosX + cameraOffsetX >> 14),
									(playerUnit.sprite.y >> 14) - 160 - (cameraPosY + cameraOffsetY >> 14), 240, 320);
							gx.setColor(255, 0, 0);
							Draw.drawLine(gx, 120, 0, 120, 320);
							Draw.drawLine(gx, 0, 160, 240, 160);
							break;

						// Mode 2 outlines the player's area rectangles and, for each type 5
						// object, its first shape, its hitbox and a cross.
						case 2:
							{
								drawTiles(gx);
								GameObject.drawPlayerHitbox(gx, camX, camY, playerUnit, 0, 255, false);
								GameObject.drawPlayerHitbox(gx, camX, camY, playerUnit, 1, 128, true);
								gx.setColor(16777215);
								int area = LevelLogic.getArea(playerUnit.sprite);
								for (int n = 0; n < area; n++) {
									int[] bound = getRect(playerUnit.sprite, n, true);
									gx.drawRect(Position.toScreenX(playerUnit.sprite.x) - camX + bound[0],
											Position.toScreenY(playerUnit.sprite.y) - camY + bound[1], bound[2], bound[3]);
								}
								for (int n = 0; n < objectCount; n++) {
									if (objects[n] != null && objects[n].type == 5) {
										int kind = objects[n].attributes[0];
										gx.setColor(16777215);
										gx.drawRect(Position.toScreenX(objects[n].sprite.x) - camX + spriteShapes[kind][0][0],
												Position.toScreenY(objects[n].sprite.y) - camY + spriteShapes[kind][0][1],
												spriteShapes[kind][0][2], spriteShapes[kind][0][3]);
										GameObject.drawEnemyHitbox(gx, camX, camY, objects[n], 65280);
										drawCross(gx, objects[n].sprite, 0);
									}
								}
								break;
							}

						case 3:
							drawDebugInfo(gx, false);
							break;

						default:
							break;
						}
					}
					// A flash request shows the hint text for 30 frames, and showHint is only set
					// when hints are not disabled.
					if (flashScreen) {
						hintFrames = 30;
						if (!hintDisabled) {
							showHint = true;
						}
						flashScreen = false;
					}
					if (hintFrames > 0) {
						GameFlow.drawText(gx, drawSets, drawSets[0], 6, 26, 0, 5, 45, 20);
						hintFrames--;
					}
					break;
				}

			case 10:
				switch (subScreen) {
				case 0:
					GameFlow.drawHelpPage(gx);
					break;

				case 1:
					GameFlow.drawTextPage(gx);
					if (redrawRequested) {
						redrawRequested = false;
					}
					break;

				case 2:
					{
						gx.setColor(7472413);
						Draw.fillRect(gx, 0, 0, 240, 320);
						int[] tileBounds = LevelLogic.getTileBounds(spriteList[0], 5);
						int rowHeight = tileBounds[3] - tileBounds[1];
						GameFlow.drawMenuFrame(gx, 0, 320 - rowHeight * 6 >> 1, 6, rowHeight);
						drawSets[0].setPalette(0);
						LevelLogic.drawLayers(gx, drawSets, null, 0, 71, 0, 0, 0, 240, 60, 0, 3);
						break;
					}

				default:
					break;
				}

				// When the platform offers a back key, its soft key replaces the other one.
				if (hasBackKey && Config.isBackAvailable()) {
					GameFlow.drawSoftKey(gx, 1, 4);
					break;
				}
				GameFlow.drawSoftKey(gx, 0, 8);
				break;

			case 11:
				// Screen 11 draws only when asked and then clears the request, so a static page is
				// not redrawn every frame.
				if (redrawRequested) {
					GameFlow.drawBackground(gx);
					switch (subScreen) {
					case 0:
						GameFlow.drawTextPage(gx);
						break;

					default:
						break;
					}
					redrawRequested = false;
				}
				break;

			case 12:
				GameFlow.drawPlayScreen(gx);
				break;

			case 13:
				GameFlow.drawBackground(gx);
				break;

			case 15:
				GameFlow.drawResultScreen(gx);
				break;

			case 16:
				GameFlow.drawBackground(gx);
				switch (subScreen) {
				case 1:
					if (animTick % 8 < 4) {
						LevelLogic.drawLayers(gx, drawSets, null, 1, 3, 0, 0, 290, 240, 30, 0, 3);
					}
					break;

				default:
					break;
				}
				break;

			case 17:
				GameFlow.drawBackground(gx);
				break;

			case 19:
				Config.draw(gx);
				break;

			case 20:
				GameFlow.drawBackground(gx);
				if (animTick % 8 < 4) {
					LevelLogic.drawLayers(gx, drawSets, null, 1, 3, 0, 0, 290, 240, 30, 0, 3);
				}
				break;

			default:
				break;
			}

		} catch (Exception e) {
			// An exception on any screen stops the loop, and run then destroys the MIDlet.
			runState = -1;
		}
		// Cleared last so the next repaint can enter.
		painting = false;
	}

	/**
	 * Returns the action bit number for a key code, looking in keyToAction first; unknown codes
	 * give 0.
	 */
	private static byte mapKeyCode(int keyCode) {
		Integer key = new Integer(keyCode);
		Integer action;

		if ((action = (Integer) keyToAction.get(key)) != null) {
			return action.byteValue();
		}
		if ((action = (Integer) keyToCode.get(key)) != null) {
			return action.byteValue();
		}
		return 0;
	}

	/**
	 * Drops all pending and snapshotted key bits.
	 */
	public static void clearInput()
	{
		lastPressedMask = 0;
		lastReleasedMask = 0;
		lastHeldMask = 0;
		heldMask = 0;
		pressedMask = 0;
		releasedMask = 0;
	}

	/**
	 * Tests the release snapshot taken by the latest paint, that is, releases that happened before
	 * that frame began.
	 */
	public static boolean isKeyReleased(int index)
	{
		if ((lastReleasedMask & 1 << index) != 0)
			return true;
		return false;
	}

	/**
	 * Next compressed byte; past the end it returns 255.
	 */
	private static int readByte()
	{
		if (inputPos == compressedLength)
			return 255;
		return compressedData[inputPos++] & 0xFF;
	}

	/**
	 * Decodes one bit with the adaptive probability probs[index], out of 2048. The interval splits
	 * at (range >> 11) * p. Below the split the bit is 0 and p rises by a 32nd of its gap to 2048;
	 * otherwise the bit is 1 and p drops by a 32nd of itself. When the range falls under 2^24 one
	 * byte is shifted in. Example: p 1024 splits the range in half, and after a 0 it becomes 1056.
	 */
	private static int decodeBit(int index)
	{
		long l = (rangeValue >> 11) * probs[index];
		if (codeValue < l)
		{
			rangeValue = l;
			probs[index] += 2048 - probs[index] >> 5;
			if (rangeValue < 16777216L)
			{
				codeValue = codeValue << 8 | readByte();
				rangeValue <<= 8;
			}
			return 0;
		}
		rangeValue -= l;
		codeValue -= l;
		probs[index] -= probs[index] >> 5;
		if (rangeValue < 16777216L)
		{
			codeValue = codeValue << 8 | readByte();
			rangeValue <<= 8;
		}
		return 1;
	}

	/**
	 * Decodes cnt bits, most significant first, through a bit tree rooted at index + 1. The node
	 * number collects the bits behind a leading 1, which is removed at the end, so cnt 3 gives 0
	 * to 7.
	 */
	private static int decodeBits(int index, int cnt)
	{
		int i = 1;
		for (int j = cnt; j > 0; j--)
			i = (i << 1) + decodeBit(index + i);
		return i - (1 << cnt);
	}

	/**
	 * Length coder at base index. A first choice bit of 0 gives 0..7 from a 3-bit tree per
	 * posState (eight entries each from index + 2). A second choice bit of 0 gives 8..15 from the
	 * trees at index + 130, and otherwise 16..271 comes from an 8-bit tree at index + 258. Callers
	 * add 2, so match lengths run from 2 to 273.
	 */
	private static int decodeLength(int index, int posState)
	{
		if (decodeBit(index) == 0)
			return decodeBits(index + 2 + (posState << 3), 3);
		if (decodeBit(index + 1) == 0)
			return 8 + decodeBits(index + 130 + (posState << 3), 3);
		return 16 + decodeBits(index + 258, 8);
	}

	// bit tree decoded least significant bit first
	private static int decodeReverse(int index, int numBits)
	{
		// node walks the tree as in decodeBits while each bit lands at position i of result: bits
		// 1, 0, 1 give 0b101 = 5.
		int node = 1;
		int result = 0;
		for (int i = 0; i < numBits; i++)
		{
			int bit = decodeBit(index + node);
			node = (node << 1) + bit;
			result |= bit << i;
		}
		return result;
	}

	// LZMA stream: 13 byte header (properties, unpacked size) followed by range coded data
	public static void decompress(byte[] data)
	{
		byte[] header = new byte[13];
		byte[] srcData = new byte[data.length - 13];
		System.arraycopy(data, 0, header, 0, 13);
		System.arraycopy(data, 13, srcData, 0, srcData.length);
		int[] propsArray = new int[5];
		for (int i = 0; i < 5; i++)
			propsArray[i] = header[i] & 0xFF;
		int outSize = 0;
		// Only the low four bytes of the little-endian size field are read.
		for (int i = 0; i < 4; i++)
			outSize += (header[i + 5] & 0xFF) << (i << 3);

		// The properties byte packs (pb * 5 + lp) * 9 + lc. The value 93 gives pb 2, lp 0 and lc
		// 3, and then 1846 + (768 << 3) = 7990 probabilities.
		int props = propsArray[0];
		int posBits = props / 45;
		int rest = props % 45;
		int literalPosBits = rest / 9;
		int literalContextBits = rest % 9;
		// The probability layout follows the LZMA format: 0 match flags per state and posState,
		// 192 to 228 repeat flags, 240 rep0-long flags, 432 distance slots, 688 special distance
		// bits, 802 align bits, 818 match lengths, 1332 repeat lengths, and from 1846 onward 768
		// literal coders per context.
		int probCount = 1846 + (768 << literalContextBits + literalPosBits);
		outputBuffer = new byte[outSize];
		probs = new short[probCount];
		int probBytes = probCount << 1;
		int needed = 1846 + (768 << literalContextBits + literalPosBits);
		short[] probTable = probs;
		int state = 0;
		boolean afterMatch = false;
		int prevByte = 0;
		int rep0 = 1;
		int rep1 = 1;
		int rep2 = 1;
		int rep3 = 1;
		int outPos = 0;
		int posMask = (1 << posBits) - 1;
		int literalPosMask = (1 << literalPosBits) - 1;
		if (probBytes >= needed << 1)
		{
			// Every probability starts at 1024, one half; the coder starts with a full 32-bit
			// range and the first five bytes as code.
			for (int i = 0; i < needed; i++)
				probTable[i] = 1024;

			compressedData = srcData;
			compressedLength = srcData.length;
			inputPos = 0;
			codeValue = 0L;
			rangeValue = 4294967295L;
			for (int i = 0; i < 5; i++)
				codeValue = codeValue << 8 | readByte();

			while (outPos < outSize)
			{
				// For each output position, a match flag of 0 means a literal; otherwise a match
				// or a repeat of a recent distance follows.
				int posState = outPos & posMask;
				if (decodeBit(0 + (state << 4) + posState) == 0)
				{
					// The literal coder is chosen by the low lp bits of the position and the top
					// lc bits of the previous byte: with lc 3 and lp 0, a previous byte of 0xE5
					// picks coder 7.
					int literalBase = 1846 + 768 * (((outPos & literalPosMask) << literalContextBits)
							+ ((prevByte & 0xff) >> 8 - literalContextBits));
					// Literal state update: states 0..3 go to 0, states 4..9 drop by 3, and states
					// 10 and 11 drop by 6.
					if (state < 4)
						state = 0;
					else if (state < 10)
						state -= 3;
					else
						state -= 6;
					// Right after a match the literal is decoded against the byte at distance
					// rep0, using the matched-literal probabilities up to the first bit that
					// differs and the plain ones after it.
					if (afterMatch)
					{
						byte matchByte = outputBuffer[outPos - rep0];
						int symbol = 1;
						do
						{
							int matchBit = matchByte >> 7 & 1;
							matchByte <<= 1;
							int bit = decodeBit(literalBase + (matchBit + 1 << 8) + symbol);
							symbol = symbol << 1 | bit;
							if (matchBit != bit)
							{
								for (; symbol < 256; symbol = symbol << 1 | decodeBit(literalBase + symbol)) {}
								break;
							}
						} while (symbol < 256);
						prevByte = symbol & 0xff;
						afterMatch = false;
					} else
					{
						int symbol = 1;
						while ((symbol = symbol << 1 | decodeBit(literalBase + symbol)) < 256) {}
						prevByte = symbol & 0xff;
					}
					outputBuffer[outPos++] = (byte) prevByte;
					continue;
				}
				// Every non-literal sets afterMatch, so the next literal is decoded against the
				// match byte.
				afterMatch = true;
				int length;
				if (decodeBit(state + 192) == 1)
				{
					if (decodeBit(state + 204) == 0)
					{
						// A rep0-long flag of 0 is a short repeat: one byte is copied from
						// distance rep0.
						if (decodeBit(240 + (state << 4) + posState) == 0)
						{
							state = state < 7 ? 9 : 11;
							prevByte = outputBuffer[outPos - rep0] & 0xff;
							outputBuffer[outPos++] = (byte) prevByte;
							continue;
						}
					} else
					{
						// Repeats 1 to 3 move the chosen distance to the front and shift the newer
						// ones back, keeping the four most recent distances.
						int distance;
						if (decodeBit(state + 216) == 0)
						{
							distance = rep1;
						} else
						{
							if (decodeBit(state + 228) == 0)
							{
								distance = rep2;
							} else
							{
								distance = rep3;
								rep3 = rep2;
							}
							rep2 = rep1;
						}
						rep1 = rep0;
						rep0 = distance;
					}
					// Repeat lengths use the coder at 1332, and new matches use the one at 818.
					length = decodeLength(1332, posState);
					state = state < 7 ? 8 : 11;
				} else
				{
					// A new match pushes the older distances back before it decodes its own.
					rep3 = rep2;
					rep2 = rep1;
					rep1 = rep0;
					state = state < 7 ? 7 : 10;
					length = decodeLength(818, posState);
					// The distance slot comes from one of four 6-bit trees chosen by length; match
					// lengths of 5 and up share the last tree.
					int posSlot = decodeBits(432 + ((length < 4 ? length : 3) << 6), 6);
					if (posSlot >= 4)
					{
						// Slots 4 and up carry (slot >> 1) - 1 extra bits below a base of 2 or 3
						// shifted by that count: slot 9 has 3 extra bits over base 24.
						int directBits = (posSlot >> 1) - 1;
						int base = (2 | posSlot & 1) << directBits;
						if (posSlot < 14)
						{
							rep0 = base + decodeReverse(base + 688 - posSlot - 1, directBits);
						} else
						{
							// Slots 14 and up read all but the last four extra bits at a fixed
							// probability of one half straight from the range coder, and the low
							// four through the align tree at 802.
							int count = directBits - 4;
							long range = rangeValue;
							long code = codeValue;
							int bits = 0;
							for (int i = count; i > 0; i--)
							{
								range >>= 1;
								bits <<= 1;
								if (code >= range)
								{
									code -= range;
									bits |= 1;
								}
								if (range < 16777216L)
								{
									range <<= 8;
									code = code << 8 | readByte();
								}
							}
							rangeValue = range;
							codeValue = code;
							rep0 = base + (bits << 4) + decodeReverse(802, 4);
						}
					} else
					{
						// Slots 0 to 3 are the distance itself.
						rep0 = posSlot;
					}
					// Distances are stored plus one because the copy reads outPos - rep0: slot 2
					// copies from three bytes back.
					rep0++;
				}
				// Copies length + 2 bytes one at a time, so overlapping copies repeat recent
				// output, and the copy stops at outSize.
				length += 2;
				do
				{
					prevByte = outputBuffer[outPos - rep0] & 0xff;
					outputBuffer[outPos++] = (byte) prevByte;
				} while (--length > 0 && outPos < outSize);
			}
		}

		// Only outputBuffer is kept; the probability table and the input reference are dropped.
		probs = null;
		compressedData = null;
		System.gc();
	}

	static final void collectGarbage() {
		System.gc();
	}
}
