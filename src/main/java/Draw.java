/*
 * A module / frame / animation sprite, also used as a bitmap font.
 *
 * Modules are rectangles of a palette sheet (a PNG). A frame is a list of modules placed at offsets
 * from the frame's anchor, each one mirrored or not, plus a list of small rectangles (hit boxes).
 * An animation is a list of frames, each one with an offset, mirror flags and a time in Position
 * ticks (100 ms; 0 holds the frame). Every palette has its own sheet with the same layout; the images
 * of palette row r are cut per module into frameImages[r][module] (imageSets is the same array).
 *
 * Record read by load(byte[] data, int offset). All numbers are little-endian like
 * LevelLogic.readShort; u = unsigned, s = signed, the digits are bits:
 *
 *   u16 moduleCount
 *     moduleCount x { u16 x, u16 y, u16 w, u16 h }         rectangle of the module in every sheet
 *   u16 frameCount
 *     frameCount x { u8 n, u8 r,
 *                    n x { u8 module bits 0-7, u8 flags, s16 dx, s16 dy },
 *                    r x { s8 x, s8 y, u8 w, u8 h } }       frame-modules, then the frame's rectangles
 *   u16 animCount
 *     animCount x { u8 n,
 *                   n x { u8 frame bits 0-7, u8 flags, u8 time, s16 dx, s16 dy } }
 *   u8  remapCount
 *     remapCount x moduleCount x u16                       moduleRemap[variant][module] -> module
 *   u8  paletteCount
 *     paletteCount x { u32 length, length bytes of PNG }   the sheet of the palette (length 0 = blank)
 *   u8  fontFlag                                           0 = plain sprite, 1 = font tables follow:
 *     u8 lineHeight, s8 lineSpacing,
 *     u16 slotCount, slotCount x u8 glyphIndex, slotCount x s8 glyphSpacing,
 *     u16 glyphCount, glyphCount x u8 glyphWidths
 *
 * flags (frame-modules and anim-frames, also the flags argument of every draw call): bit 0 mirrors
 * on the X axis, bit 1 on the Y axis; in the record, bits 6-7 hold bits 8-9 of the module or frame
 * id (ids up to 1023). A mirrored part is placed at x - dx - w (y - dy - h), so a frame mirrors
 * around its anchor. A module is drawn with its top-left corner at the given point.
 *
 * Font: character code -> slot through the static charIndex (a 256-byte record of its own), then
 * slot -> glyph through glyphIndex; glyph g is module g (glyph 0 is the space). The advance of a
 * character is glyphWidths[glyph] - glyphSpacing[slot] + glyphSpacing[0]; lineHeights[0] is the
 * line height and getLineSpacing() the extra space between lines.
 *
 * frameState: [0] palette, [1] variant (moduleRemap row, -1 = none), [2] current frame (set by
 * setFrame and drawFrame), [3] style, [4] current animation. frameTops[f] is the top edge of frame
 * f (its smallest y), so 1 + |frameTops[frameState[2]]| is the height above the anchor.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

final class Draw {
	// char code -> font slot (record of command 1)
	static byte []         charIndex;
	// cleared before a sprite load; nothing else reads it
	static Object          pendingText;
	// target of paintAnimFrame / paintAnim / paintFrame
	static Graphics        graphics;

	private static final int [] TRANSFORMS = new int[] {
		Sprite.TRANS_NONE, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_ROT180
	};

	// modules
	int                    moduleCount;
	short []               moduleX;
	short []               moduleY;
	short []               moduleW;
	short []               moduleH;
	int [][]               moduleRemap;

	// frames
	int                    frameCount;
	short []               frameModuleStart;
	byte []                frameModuleCount;
	byte []                frameModuleIds;
	byte []                frameModuleFlags;
	short []               frameModuleX;
	short []               frameModuleY;
	byte [][]              frameRects;
	int []                 frameTops;

	// animations
	int                    animCount;
	short []               animFrameStart;
	byte []                animFrameCount;
	byte []                frames;
	byte []                animFrameIds;
	byte []                animFrameFlags;
	byte []                animFrameTimes;
	short []               animFrameX;
	short []               animFrameY;

	// palettes (rows) and their module images (cols)
	int                    rowCount;
	int                    colCount;
	byte []                frameFlags;
	Image [][]             frameImages;
	Image [][]             imageSets;
	int []                 imageCounts;
	Image [][]             maskImages;
	byte []                frameData;
	int []                 sheetOffsets;
	int []                 sheetLengths;
	Image []               sheets;
	int                    selectedRow;
	int []                 frameState        = new int[] { 0, -1, 0, 0, -1 };

	// font tables
	byte []                glyphIndex;
	byte []                glyphSpacing;
	byte []                glyphWidths;
	byte []                lineHeights       = new byte[1];
	int                    lineSpacing;

	Draw() {
	}

	// ---- static Graphics helpers

	static void setGraphics(Graphics g) {
		graphics = g;
	}

	static void fillRect(Graphics g, int x, int y, int w, int h) {
		g.fillRect(x, y, w, h);
	}

	static void fillRoundRect(Graphics g, int x, int y, int w, int h) {
		g.fillRoundRect(x, y, w, h, 8, 8);
	}

	static void setClip(Graphics g, int x, int y, int w, int h) {
		g.setClip(x, y, w, h);
	}

	// intersects the current clip with the rectangle
	static void clipRect(Graphics g, int x, int y, int w, int h) {
		g.clipRect(x, y, w, h);
	}

	static void resetClip(Graphics g) {
		g.setClip(0, 0, 240, 320);
	}

	static void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
		g.drawLine(x1, y1, x2, y2);
	}

	static void drawImage(Graphics g, Image img, int x, int y, int anchor) {
		if (img != null) {
			g.drawImage(img, x, y, anchor);
		}
	}

	// ---- loading

	private static int u8(byte[] d, int p) {
		return d[p] & 0xff;
	}

	private static int u16(byte[] d, int p) {
		return (d[p] & 0xff) | (d[p + 1] & 0xff) << 8;
	}

	private static int s16(byte[] d, int p) {
		return (short) ((d[p] & 0xff) | (d[p + 1] & 0xff) << 8);
	}

	private static int u32(byte[] d, int p) {
		return (d[p] & 0xff) | (d[p + 1] & 0xff) << 8 | (d[p + 2] & 0xff) << 16 | (d[p + 3] & 0xff) << 24;
	}

	// parses a record (format at the top); images already built are kept when the layout matches
	void load(byte[] data, int offset) {
		int oldRows = rowCount;
		int oldCols = colCount;
		int p = offset;
		if (data == null) {
			data = new byte[9];
			p = 0;
		}

		moduleCount = u16(data, p);
		p += 2;
		moduleX = new short[moduleCount];
		moduleY = new short[moduleCount];
		moduleW = new short[moduleCount];
		moduleH = new short[moduleCount];
		for (int i = 0; i < moduleCount; i++) {
			moduleX[i] = (short) u16(data, p);
			moduleY[i] = (short) u16(data, p + 2);
			moduleW[i] = (short) u16(data, p + 4);
			moduleH[i] = (short) u16(data, p + 6);
			p += 8;
		}

		frameCount = u16(data, p);
		p += 2;
		frameModuleStart = new short[frameCount];
		frameModuleCount = new byte[frameCount];
		frameRects = new byte[frameCount][];
		int total = 0;
		int q = p;
		for (int i = 0; i < frameCount; i++) {
			int n = u8(data, q);
			int r = u8(data, q + 1);
			total += n;
			q += 2 + n * 6 + r * 4;
		}
		frameModuleIds = new byte[total];
		frameModuleFlags = new byte[total];
		frameModuleX = new short[total];
		frameModuleY = new short[total];
		total = 0;
		for (int i = 0; i < frameCount; i++) {
			int n = u8(data, p);
			int r = u8(data, p + 1);
			p += 2;
			frameModuleStart[i] = (short) total;
			frameModuleCount[i] = (byte) n;
			for (int j = 0; j < n; j++) {
				frameModuleIds[total] = data[p];
				frameModuleFlags[total] = data[p + 1];
				frameModuleX[total] = (short) s16(data, p + 2);
				frameModuleY[total] = (short) s16(data, p + 4);
				total++;
				p += 6;
			}
			frameRects[i] = new byte[r * 4];
			System.arraycopy(data, p, frameRects[i], 0, r * 4);
			p += r * 4;
		}

		animCount = u16(data, p);
		p += 2;
		animFrameStart = new short[animCount];
		animFrameCount = new byte[animCount];
		frames = animFrameCount;
		total = 0;
		q = p;
		for (int i = 0; i < animCount; i++) {
			int n = u8(data, q);
			total += n;
			q += 1 + n * 7;
		}
		animFrameIds = new byte[total];
		animFrameFlags = new byte[total];
		animFrameTimes = new byte[total];
		animFrameX = new short[total];
		animFrameY = new short[total];
		total = 0;
		for (int i = 0; i < animCount; i++) {
			int n = u8(data, p);
			p++;
			animFrameStart[i] = (short) total;
			animFrameCount[i] = (byte) n;
			for (int j = 0; j < n; j++) {
				animFrameIds[total] = data[p];
				animFrameFlags[total] = data[p + 1];
				animFrameTimes[total] = data[p + 2];
				animFrameX[total] = (short) s16(data, p + 3);
				animFrameY[total] = (short) s16(data, p + 5);
				total++;
				p += 7;
			}
		}

		int remaps = u8(data, p);
		p++;
		moduleRemap = new int[remaps][];
		for (int i = 0; i < remaps; i++) {
			moduleRemap[i] = new int[moduleCount];
			for (int j = 0; j < moduleCount; j++) {
				moduleRemap[i][j] = u16(data, p);
				p += 2;
			}
		}

		rowCount = u8(data, p);
		p++;
		sheetOffsets = new int[rowCount];
		sheetLengths = new int[rowCount];
		for (int i = 0; i < rowCount; i++) {
			sheetLengths[i] = u32(data, p);
			sheetOffsets[i] = p + 4;
			p += 4 + sheetLengths[i];
		}
		colCount = moduleCount;
		sheets = new Image[rowCount];

		glyphIndex = null;
		glyphSpacing = null;
		glyphWidths = null;
		lineHeights = new byte[1];
		lineSpacing = 0;
		if (p < data.length && u8(data, p) == 1) {
			p++;
			lineHeights[0] = data[p];
			lineSpacing = data[p + 1];
			p += 2;
			int slots = u16(data, p);
			p += 2;
			glyphIndex = new byte[slots];
			glyphSpacing = new byte[slots];
			System.arraycopy(data, p, glyphIndex, 0, slots);
			p += slots;
			System.arraycopy(data, p, glyphSpacing, 0, slots);
			p += slots;
			int glyphs = u16(data, p);
			p += 2;
			glyphWidths = new byte[glyphs];
			System.arraycopy(data, p, glyphWidths, 0, glyphs);
		}

		// top edge of every frame
		frameTops = new int[frameCount > 0 ? frameCount : 1];
		int[] box = new int[4];
		for (int i = 0; i < frameCount; i++) {
			getFrameBounds(box, i, 0, 0, 0);
			frameTops[i] = box[1];
		}
		if (frameState[2] >= frameTops.length) {
			frameState[2] = 0;
		}

		// a reload after refresh() keeps the images that were built
		if (frameImages == null || oldRows != rowCount || oldCols != colCount || frameImages.length != rowCount) {
			frameImages = new Image[rowCount][];
			imageCounts = new int[rowCount];
			frameFlags = new byte[rowCount];
		}
		if (frameFlags == null || frameFlags.length != rowCount) {
			frameFlags = new byte[rowCount];
		}
		if (imageCounts == null || imageCounts.length != rowCount) {
			imageCounts = new int[rowCount];
		}
		imageSets = frameImages;
		maskImages = null;
		frameData = data;
	}

	// frees the images and the record
	void release() {
		frameImages = null;
		imageSets = null;
		maskImages = null;
		sheets = new Image[rowCount];
		imageCounts = new int[rowCount];
		frameFlags = new byte[rowCount];
		frameData = null;
	}

	// ---- palette rows and their images

	// frameImages is the real field; imageSets follows it
	private void sync() {
		if (imageSets != frameImages) {
			imageSets = frameImages;
		}
		if (imageCounts == null || imageCounts.length != rowCount) {
			imageCounts = new int[rowCount];
		}
	}

	private Image sheet(int row) {
		if (row < 0 || row >= rowCount) {
			return null;
		}
		if (sheets == null || sheets.length != rowCount) {
			sheets = new Image[rowCount];
		}
		if (sheets[row] == null && frameData != null && sheetLengths[row] > 0) {
			try {
				sheets[row] = Image.createImage(frameData, sheetOffsets[row], sheetLengths[row]);
			} catch (Exception e) {
			}
		}
		return sheets[row];
	}

	// cuts module m out of the sheet of row
	private Image cut(int row, int m) {
		if (m < 0 || m >= moduleCount) {
			return null;
		}
		int w = moduleW[m] & 0xffff;
		int h = moduleH[m] & 0xffff;
		Image s = sheet(row);
		if (s == null || w == 0 || h == 0) {
			return null;
		}
		int x = moduleX[m] & 0xffff;
		int y = moduleY[m] & 0xffff;
		if (x + w > s.getWidth() || y + h > s.getHeight()) {
			return null;
		}
		try {
			return Image.createImage(s, x, y, w, h, Sprite.TRANS_NONE);
		} catch (Exception e) {
			return null;
		}
	}

	private void countImages(int row) {
		int n = 0;
		if (frameImages != null && frameImages[row] != null) {
			for (int i = 0; i < frameImages[row].length; i++) {
				if (frameImages[row][i] != null) {
					n++;
				}
			}
		}
		imageCounts[row] = n;
	}

	// row whose sheet the next setCell calls cut from; other decoded sheets are dropped
	void selectRow(int row) {
		selectedRow = row;
		if (sheets != null) {
			for (int i = 0; i < sheets.length; i++) {
				if (i != row) {
					sheets[i] = null;
				}
			}
		}
	}

	// builds (flag != 0) or frees (flag 0) the image of module col in palette row
	void setCell(int col, int row, int flag) {
		if (row < 0 || row >= rowCount || col < 0 || col >= colCount) {
			return;
		}
		imageRow(row);
		if (flag == 0) {
			frameImages[row][col] = null;
		} else {
			if (frameImages[row][col] == null) {
				frameImages[row][col] = cut(row, col);
			}
			frameFlags[row] |= 2;
		}
		countImages(row);
	}

	// the images of palette row `row`, made on first use
	private void imageRow(int row) {
		if (frameImages == null) {
			frameImages = new Image[rowCount][];
		}
		sync();
		if (frameImages[row] == null) {
			frameImages[row] = new Image[colCount];
		}
	}

	/*
	 * Builds the images of modules first..last (last -1 = the last module) of palette row, cut from
	 * the sheet of palette source (-1 = row itself); cell c takes module moduleRemap[remap][c] when
	 * remap > -1. mode is the frameFlags bit to set: 2 images (4, masks, also builds images).
	 */
	void buildModuleImages(int row, int first, int last, int source, int remap, int mode) {
		if (row < 0 || row >= rowCount) {
			return;
		}
		imageRow(row);
		if (first < 0) {
			first = 0;
		}
		if (last < 0 || last >= colCount) {
			last = colCount - 1;
		}
		int src = source < 0 || source >= rowCount ? row : source;
		int[] map = remap > -1 && moduleRemap != null && remap < moduleRemap.length ? moduleRemap[remap] : null;
		for (int c = first; c <= last; c++) {
			frameImages[row][c] = cut(src, map != null ? map[c] : c);
		}
		frameFlags[row] |= 2;
		if (sheets != null) {
			sheets[src] = null;
		}
		countImages(row);
	}

	// ends a series of setCell calls: drops the decoded sheets and the record (load it again for more cells)
	void refresh() {
		sync();
		if (sheets != null) {
			for (int i = 0; i < sheets.length; i++) {
				sheets[i] = null;
			}
		}
		for (int r = 0; r < rowCount; r++) {
			countImages(r);
		}
		frameData = null;
	}

	void setPalette(int palette) {
		frameState[0] = palette;
	}

	int getPalette() {
		return frameState[0];
	}

	// moduleRemap row used when drawing (-1 = none)
	void setVariant(int variant) {
		frameState[1] = variant;
	}

	void setStyle(int style) {
		frameState[3] = style;
	}

	int getLineSpacing() {
		return lineSpacing;
	}

	// current frame (frameTops index) and current animation
	void setFrame(int frame, int anim) {
		frameState[2] = frameTops != null && frame >= 0 && frame < frameTops.length ? frame : 0;
		frameState[4] = anim;
	}

	// ---- drawing

	private int remap(int m) {
		int v = frameState[1];
		if (moduleRemap != null && v >= 0 && v < moduleRemap.length && moduleRemap[v] != null && m < moduleRemap[v].length) {
			return moduleRemap[v][m];
		}
		return m;
	}

	// image of module m in the current palette, built on demand while the record is loaded
	private Image image(int m) {
		if (m < 0 || m >= colCount || rowCount == 0) {
			return null;
		}
		int row = frameState[0];
		if (row < 0 || row >= rowCount) {
			row = 0;
		}
		if (frameImages != null && frameImages[row] != null && frameImages[row][m] != null) {
			return frameImages[row][m];
		}
		if (frameData != null) {
			setCell(m, row, 2);
			return frameImages[row][m];
		}
		if (row != 0 && frameImages != null && frameImages[0] != null) {
			return frameImages[0][m];
		}
		return null;
	}

	private void drawCell(Graphics g, int m, int x, int y, int flags) {
		Image img = image(m);
		if (img == null) {
			return;
		}
		int t = TRANSFORMS[flags & 3];
		if (t == Sprite.TRANS_NONE) {
			g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
		} else {
			g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), t, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	// module with its top-left corner at x, y
	void drawModule(Graphics g, int module, int x, int y, int flags) {
		if (g == null || module < 0 || module >= moduleCount) {
			return;
		}
		drawCell(g, remap(module), x, y, flags);
	}

	void drawFrame(Graphics g, int frame, int x, int y, int flags) {
		if (g == null || frame < 0 || frame >= frameCount) {
			return;
		}
		frameState[2] = frame;
		int start = frameModuleStart[frame] & 0xffff;
		int end = start + (frameModuleCount[frame] & 0xff);
		for (int i = start; i < end; i++) {
			int mf = frameModuleFlags[i];
			int m = (frameModuleIds[i] & 0xff) | (mf & 0xc0) << 2;
			if (m >= moduleCount) {
				continue;
			}
			m = remap(m);
			if (m < 0 || m >= moduleCount) {
				continue;
			}
			int px = (flags & 1) != 0 ? x - frameModuleX[i] - (moduleW[m] & 0xffff) : x + frameModuleX[i];
			int py = (flags & 2) != 0 ? y - frameModuleY[i] - (moduleH[m] & 0xffff) : y + frameModuleY[i];
			drawCell(g, m, px, py, flags ^ mf);
		}
	}

	private int animIndex(int anim, int aframe) {
		if (anim < 0 || anim >= animCount || aframe < 0 || aframe >= (animFrameCount[anim] & 0xff)) {
			return -1;
		}
		return (animFrameStart[anim] & 0xffff) + aframe;
	}

	private int animFrame(int i) {
		return (animFrameIds[i] & 0xff) | (animFrameFlags[i] & 0xc0) << 2;
	}

	void paintAnimFrame(int anim, int aframe, int x, int y, int flags) {
		int i = animIndex(anim, aframe);
		if (i < 0 || graphics == null) {
			return;
		}
		int px = (flags & 1) != 0 ? x - animFrameX[i] : x + animFrameX[i];
		int py = (flags & 2) != 0 ? y - animFrameY[i] : y + animFrameY[i];
		drawFrame(graphics, animFrame(i), px, py, flags ^ animFrameFlags[i]);
	}

	// every frame of the animation
	void paintAnim(int anim, int x, int y, int flags) {
		int n = getFrameCount(anim);
		for (int i = 0; i < n; i++) {
			paintAnimFrame(anim, i, x, y, flags);
		}
	}

	void paintFrame(int frame, int x, int y, int flags) {
		drawFrame(graphics, frame, x, y, flags);
	}

	// number of frames of the animation
	int getFrameCount(int anim) {
		if (anim < 0 || anim >= animCount) {
			return 0;
		}
		return animFrameCount[anim] & 0xff;
	}

	// ticks of an animation frame, 0 = hold
	int getFrameTime(int anim, int aframe) {
		int i = animIndex(anim, aframe);
		return i < 0 ? 0 : animFrameTimes[i] & 0xff;
	}

	// ---- geometry

	// out = left, top, right, bottom of the frame's modules
	void getFrameBounds(int[] out, int frame, int x, int y, int flags) {
		out[0] = out[2] = x;
		out[1] = out[3] = y;
		if (frame < 0 || frame >= frameCount) {
			return;
		}
		boolean first = true;
		int start = frameModuleStart[frame] & 0xffff;
		int end = start + (frameModuleCount[frame] & 0xff);
		for (int i = start; i < end; i++) {
			int m = (frameModuleIds[i] & 0xff) | (frameModuleFlags[i] & 0xc0) << 2;
			if (m >= moduleCount) {
				continue;
			}
			int w = moduleW[m] & 0xffff;
			int h = moduleH[m] & 0xffff;
			int px = (flags & 1) != 0 ? x - frameModuleX[i] - w : x + frameModuleX[i];
			int py = (flags & 2) != 0 ? y - frameModuleY[i] - h : y + frameModuleY[i];
			if (first || px < out[0]) out[0] = px;
			if (first || py < out[1]) out[1] = py;
			if (first || px + w > out[2]) out[2] = px + w;
			if (first || py + h > out[3]) out[3] = py + h;
			first = false;
		}
	}

	// same as getFrameBounds
	void getFrameRect(int[] out, int frame, int x, int y, int flags) {
		getFrameBounds(out, frame, x, y, flags);
	}

	// bounds (left, top, right, bottom) of one animation frame
	void getAnimFrameRect(int[] out, int anim, int aframe, int x, int y, int flags) {
		int i = animIndex(anim, aframe);
		if (i < 0) {
			out[0] = out[2] = x;
			out[1] = out[3] = y;
			return;
		}
		int px = (flags & 1) != 0 ? x - animFrameX[i] : x + animFrameX[i];
		int py = (flags & 2) != 0 ? y - animFrameY[i] : y + animFrameY[i];
		getFrameBounds(out, animFrame(i), px, py, flags ^ animFrameFlags[i]);
	}

	// bounds (left, top, right, bottom) of all frames of an animation
	void getAnimRect(int[] out, int anim, int x, int y, int flags) {
		int n = getFrameCount(anim);
		int[] box = new int[4];
		out[0] = out[2] = x;
		out[1] = out[3] = y;
		for (int i = 0; i < n; i++) {
			getAnimFrameRect(box, anim, i, x, y, flags);
			if (i == 0 || box[0] < out[0]) out[0] = box[0];
			if (i == 0 || box[1] < out[1]) out[1] = box[1];
			if (i == 0 || box[2] > out[2]) out[2] = box[2];
			if (i == 0 || box[3] > out[3]) out[3] = box[3];
		}
	}

	// number of rectangles of a frame
	int getFrameRectCount(int frame) {
		if (frame < 0 || frame >= frameCount) {
			return 0;
		}
		return frameRects[frame].length >> 2;
	}

	// number of rectangles of the frame shown at an animation frame
	int getAnimRectCount(int anim, int aframe) {
		int i = animIndex(anim, aframe);
		return i < 0 ? 0 : getFrameRectCount(animFrame(i));
	}

	// rectangle of a frame: x, y (signed), w, h (read & 0xff)
	byte[] getFrameRect(int frame, int rect) {
		byte[] out = new byte[4];
		if (rect >= 0 && rect < getFrameRectCount(frame)) {
			System.arraycopy(frameRects[frame], rect << 2, out, 0, 4);
		}
		return out;
	}

	/*
	 * out = x, y, w, h of a rectangle of the frame shown at an animation frame. With offset, the
	 * animation frame's offset and mirror flags are applied.
	 */
	void getAnimRect(int anim, int aframe, int rect, boolean offset, int[] out) {
		out[0] = out[1] = out[2] = out[3] = 0;
		int i = animIndex(anim, aframe);
		if (i < 0) {
			return;
		}
		byte[] r = getFrameRect(animFrame(i), rect);
		int x = r[0];
		int y = r[1];
		int w = r[2] & 0xff;
		int h = r[3] & 0xff;
		if (offset) {
			if ((animFrameFlags[i] & 1) != 0) {
				x = -x - w;
			}
			if ((animFrameFlags[i] & 2) != 0) {
				y = -y - h;
			}
			x += animFrameX[i];
			y += animFrameY[i];
		}
		out[0] = x;
		out[1] = y;
		out[2] = w;
		out[3] = h;
	}
}
