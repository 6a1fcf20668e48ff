/*
 * Builds the game's resource files from the plain text sources in src/packs/.
 *
 *   java tools/PackWriter.java <srcdir> <outdir>
 *
 * Every <srcdir>/NAME.txt becomes <outdir>/NAME (the game opens it as "/NAME"). No dependencies; it
 * uses java.awt only to draw the font glyphs (headless). The output is deterministic: no dates,
 * files in name order, PNGs written by the small encoder below.
 *
 * Pack layout (read by GameFlow.openResource / LevelLogic.readRecord), little-endian:
 *   u8 flags (bit 0 = records are LZMA-compressed; always 0 here), u16 n = number of records,
 *   (n+1) x u32 offsets relative to the first data byte (offset[0] = 0), then the data.
 *   Record i = bytes [offset[i], offset[i+1]); a record of size 0 reads as null.
 *
 * Source syntax (one directive a line, '#' starts a comment line, blank lines are ignored):
 *   output pack | raw           default pack; raw writes the bytes of the only record as the file
 *   record N TYPE [args]        records in ascending order; skipped numbers become empty records
 * Single-line types:
 *   empty                       size 0 (reads as null)
 *   png WxH [transparent|#RRGGBB]   a flat PNG
 *   file PATH                   the bytes of a file (PATH relative to <srcdir>)
 *   bytes HEX HEX ...           raw bytes
 * Block types (lines up to "end"):
 *   text      lines "ID: string" in ascending ID order; missing IDs are empty strings.
 *             "\n" in a string becomes a newline byte, "\\" a backslash. Stored as UTF-8:
 *             u16 count, count x u16 end offsets, then the text bytes.
 *   charmap   "chars ascii" or "chars LIST" (slot 0 = space, then the listed characters, in order),
 *             "extra LIST" adds characters, "fallback C" (default '?'), "size N" (default 256).
 *             The record is N bytes: character code -> font slot.
 *   font      same "chars"/"extra" lines as the charmap it goes with, "size PX" (java.awt font
 *             size), "family NAME", "bold", "height PX" (line height), "tracking N",
 *             "linespacing N", and one "palette #RRGGBB" per palette (the glyph colour).
 *             Written as a Draw sprite with font tables: glyph g = module g = frame g, glyph 0 = space.
 *   sprite    Draw sprite (format in src/main/java/Draw.java):
 *               module ID: X Y W H [#RRGGBB]      rectangle in the sheet
 *               module ID: W H [#RRGGBB]          placed automatically right of the previous ones
 *               modules A-B: W H [#RRGGBB]        several automatic modules of one size
 *               frame ID: PART, PART ... [; rect X Y W H ; rect ...]
 *                          PART = MODULE DX DY [mx|my|mxy]   (an empty list is an empty frame)
 *               frames A-B: ...                   the same content for frames A..B
 *               anim ID: STEP, STEP ...           STEP = FRAME TIME [DX DY] [mx|my|mxy]
 *               anims A-B: ...                    (a range may take a stride: "anims 20-58/2: ..."
 *                                                  sets 20, 22 .. 58; works for every plural key)
 *               remap ID: M0 M1 ...              module remap table (one entry per module)
 *               palette [transparent|#RRGGBB|file PATH]
 *                          one per palette (none = one palette). The placeholder sheet fills each
 *                          module rectangle with the module's colour, else the palette colour, else
 *                          leaves it transparent.
 *   midi      "tempo BPM", "program N", "velocity N", "notes TOKEN ..." (TOKEN = C4/8, F#5/4.,
 *             Bb3/2, r/8 = rest): a type-0 MIDI file.
 *   bytes     lines "hex 0a ff ..", "u8/s8/u16/s16/u32/s32 v ..", "ascii TEXT"; other lines = hex.
 *   map       a tile map (LevelLogic.decompressTiles). Writes TWO records: N = the tile ids, W*H bytes
 *             row-major (tiles[y*W+x]), and N+1 = {W, H}; the next record number must be > N+1.
 *               tile C ID        legend: character C stands for tile id ID (0..255). Several
 *                                characters may share an id (e.g. markers that are floor).
 *               ROW              any other line: one map row of legend characters. All rows have
 *                                the same length W (<= 255); H = number of rows (<= 255). '#' cannot
 *                                be a legend character (it starts a comment line).
 *   table     per-kind value table (LevelLogic.getAnimFrame): u16 kinds, then per kind
 *             u8 n, n x s16. Every kind gets the same n (highest index set in any kind, + 1).
 *               field I NAME     names value index I (kind lines may then say NAME=V)
 *               kind K: TOKENS   kind K (kinds in order 0, 1, 2 ..); TOKENS (space separated):
 *                                V = the next index, I=V or NAME=V = that index; unset values are 0
 *   shorts3 D1 D2 D3
 *             a 3-dimensional table of shorts (GameFlow.loadLevelData reads it into short[D1][D2][D3]):
 *             u8 D1, u8 D2, u8 D3 (each 1..255), then D1*D2*D3 s16 in [i][j][k] order (k fastest).
 *               I J: V V ..      row [I][J]: exactly D3 values (-32768..32767). I and J may be
 *                                ranges A-B or A-B/STEP (the same values for every row in the
 *                                range). Every row is set exactly once; lines may come in any order.
 *   level     a level record (read by GameFlow's level loader):
 *               u8 H (16), H header bytes;
 *               u16 objects, per object: u8 type, s16 id, s16 x, s16 y, u8 n, n x s16 attributes;
 *               the action section (LevelLogic.skipActions / parseActions), ended by a 0 byte:
 *                 per action: u8 101, s16 id, u8 S, S payload bytes ({1, page} for an action that
 *                 starts with a page, else {0}); then per step: u8 code, u8 n, n x s16 args.
 *             Lines:
 *               header tiles T | map L | start X Y | next C | parallax X Y | music M | byte I V
 *                                header bytes [0] | [1] | [2] [3] | [4] | [6] [7] | [14] | [I]
 *                                (unset bytes are 0)
 *               object NAME TYPE X Y: TOKENS
 *                                one object; TOKENS are its attributes as in "table" (V, I=V).
 *                                The id is written by the writer: 1, 2, 3 .. in the order of the
 *                                objects of the same list (LevelLogic.findIndexById: 0 player,
 *                                1 objectList1, 5 enemyList, 15 doorList, 10-13/17 unitList,
 *                                22-26/31-34/36 itemList, 62/63 triggerList, 69 markerList).
 *                                The player (type 0) must be the first object, and the only one.
 *               action NAME ID [page P]
 *                                an action with header id ID (0..32767); "page P" makes it a target
 *                                entry that starts on page P. The step lines that follow belong to it.
 *               step CODE ARGS.. one step: CODE 110..199, up to 127 s16 args.
 *               waypoint N X Y   waypoint N (0, 1 .. in order) at pixel X Y (steps 118, 184); written
 *                                after the action section's 0 byte: u8 n, n x {s16 X, s16 Y}.
 *             A value or argument "@NAME" is the id of the object or action called NAME (names are
 *             shared by objects and actions; forward references are allowed).
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class PackWriter {

	public static void main(String[] args) throws Exception {
		if (args.length != 2) {
			System.err.println("usage: java tools/PackWriter.java <srcdir> <outdir>");
			System.exit(2);
		}
		System.setProperty("java.awt.headless", "true");
		File src = new File(args[0]);
		File out = new File(args[1]);
		File[] files = src.listFiles((d, n) -> n.endsWith(".txt"));
		if (files == null) {
			throw new IOException("no such directory: " + src);
		}
		Arrays.sort(files);
		out.mkdirs();
		for (File f : files) {
			String name = f.getName().substring(0, f.getName().length() - 4);
			Source s = new Source(f, src);
			byte[] data = s.build();
			try (FileOutputStream o = new FileOutputStream(new File(out, name))) {
				o.write(data);
			}
			System.out.println("PackWriter: /" + name + " " + data.length + " bytes" + s.summary());
		}
	}

	static class Fail extends RuntimeException {
		Fail(String m) {
			super(m);
		}
	}

	// ---------------------------------------------------------------- one source file

	static class Source {
		final File file;
		final File dir;
		boolean raw;
		final TreeMap<Integer, byte[]> records = new TreeMap<>();
		int lineNo;

		Source(File file, File dir) {
			this.file = file;
			this.dir = dir;
		}

		Fail fail(String m) {
			return new Fail(file.getName() + ":" + lineNo + ": " + m);
		}

		String summary() {
			StringBuilder b = new StringBuilder();
			for (Map.Entry<Integer, byte[]> e : records.entrySet()) {
				b.append(b.length() == 0 ? " (" : ", ").append(e.getKey()).append(':').append(e.getValue().length);
			}
			return b.length() == 0 ? "" : b.append(')').toString();
		}

		byte[] build() throws IOException {
			List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
			int last = -1;
			for (int i = 0; i < lines.size(); i++) {
				lineNo = i + 1;
				String line = lines.get(i).trim();
				if (line.isEmpty() || line.startsWith("#")) {
					continue;
				}
				String[] w = line.split("\\s+");
				if (w[0].equals("output")) {
					if (w.length != 2 || !(w[1].equals("pack") || w[1].equals("raw"))) {
						throw fail("output pack | raw");
					}
					raw = w[1].equals("raw");
					continue;
				}
				if (!w[0].equals("record") || w.length < 3) {
					throw fail("expected: record N TYPE");
				}
				int n = num(w[1]);
				if (n <= last) {
					throw fail("record " + n + " is not after record " + last);
				}
				last = n;
				String type = w[2];
				String[] parts = line.split("\\s+", 4);
				String rest = parts.length > 3 ? parts[3].trim() : "";
				byte[] data;
				if (type.equals("empty")) {
					data = new byte[0];
				} else if (type.equals("png")) {
					data = flatPng(rest);
				} else if (type.equals("file")) {
					data = Files.readAllBytes(new File(dir, rest).toPath());
				} else if (type.equals("bytes") && !rest.isEmpty()) {
					ByteArrayOutputStream b = new ByteArrayOutputStream();
					hex(b, rest.split("\\s+"), 0);
					data = b.toByteArray();
				} else {
					List<String> body = new ArrayList<>();
					List<Integer> nos = new ArrayList<>();
					int j = i + 1;
					for (; j < lines.size(); j++) {
						String l = lines.get(j).trim();
						if (l.equals("end")) {
							break;
						}
						body.add(lines.get(j));
						nos.add(j + 1);
					}
					if (j == lines.size()) {
						throw fail("record " + n + ": no \"end\"");
					}
					i = j;
					if (type.equals("map")) {
						byte[][] map = map(clean(body, nos), cleanNos(body, nos));
						records.put(n, map[0]);
						records.put(n + 1, map[1]);
						last = n + 1;
						continue;
					}
					data = type.equals("shorts3") ? shorts3(rest, clean(body, nos), cleanNos(body, nos))
							: block(type, body, nos);
				}
				records.put(n, data);
			}
			if (raw) {
				if (records.size() != 1) {
					lineNo = 0;
					throw fail("output raw needs exactly one record");
				}
				return records.firstEntry().getValue();
			}
			return pack();
		}

		byte[] pack() {
			int n = records.isEmpty() ? 0 : records.lastKey() + 1;
			Out o = new Out();
			o.u8(0);
			o.u16(n);
			int off = 0;
			o.u32(0);
			for (int i = 0; i < n; i++) {
				byte[] r = records.get(i);
				off += r == null ? 0 : r.length;
				o.u32(off);
			}
			for (int i = 0; i < n; i++) {
				byte[] r = records.get(i);
				if (r != null) {
					o.bytes(r);
				}
			}
			return o.toByteArray();
		}

		// the non-blank, non-comment lines of a block, trimmed
		static List<String> clean(List<String> body, List<Integer> nos) {
			List<String> items = new ArrayList<>();
			for (int k = 0; k < body.size(); k++) {
				String l = body.get(k).trim();
				if (!l.isEmpty() && !l.startsWith("#")) {
					items.add(l);
				}
			}
			return items;
		}

		static List<Integer> cleanNos(List<String> body, List<Integer> nos) {
			List<Integer> itemNos = new ArrayList<>();
			for (int k = 0; k < body.size(); k++) {
				String l = body.get(k).trim();
				if (!l.isEmpty() && !l.startsWith("#")) {
					itemNos.add(nos.get(k));
				}
			}
			return itemNos;
		}

		byte[] block(String type, List<String> body, List<Integer> nos) {
			List<String> items = clean(body, nos);
			List<Integer> itemNos = cleanNos(body, nos);
			switch (type) {
			case "table":
				return table(items, itemNos);
			case "level":
				return level(items, itemNos);
			case "text":
				return text(items, itemNos);
			case "charmap":
				return charmap(items, itemNos);
			case "font":
				return font(items, itemNos);
			case "sprite":
				return sprite(items, itemNos);
			case "midi":
				return midi(items, itemNos);
			case "bytes":
				return bytes(items, itemNos);
			default:
				throw fail("unknown record type " + type);
			}
		}

		// ------------------------------------------------------------ text bank

		byte[] text(List<String> items, List<Integer> nos) {
			TreeMap<Integer, String> strings = new TreeMap<>();
			int last = -1;
			for (int k = 0; k < items.size(); k++) {
				lineNo = nos.get(k);
				String l = items.get(k);
				int c = l.indexOf(':');
				if (c < 0) {
					throw fail("expected ID: text");
				}
				int id = num(l.substring(0, c).trim());
				if (id <= last) {
					throw fail("string " + id + " is not after string " + last);
				}
				last = id;
				strings.put(id, unescape(l.substring(c + 1).trim()));
			}
			int count = last + 1;
			ByteArrayOutputStream text = new ByteArrayOutputStream();
			int[] ends = new int[count];
			for (int id = 0; id < count; id++) {
				String s = strings.get(id);
				if (s != null) {
					for (int p = 0; p < s.length(); p++) {
						char ch = s.charAt(p);
						if (ch < 0x80) {
							text.write(ch);
						} else if (ch < 0x800) {
							text.write(0xc0 | ch >> 6);
							text.write(0x80 | ch & 0x3f);
						} else {
							throw fail("string " + id + ": character U+" + Integer.toHexString(ch) + " needs 3 UTF-8 bytes (the game reads 2 at most)");
						}
					}
				}
				ends[id] = text.size();
			}
			if (text.size() > 0xffff) {
				throw fail("text bank larger than 65535 bytes");
			}
			Out o = new Out();
			o.u16(count);
			for (int id = 0; id < count; id++) {
				o.u16(ends[id]);
			}
			o.bytes(text.toByteArray());
			return o.toByteArray();
		}

		String unescape(String s) {
			StringBuilder b = new StringBuilder();
			for (int p = 0; p < s.length(); p++) {
				char ch = s.charAt(p);
				if (ch == '\\' && p + 1 < s.length() && s.charAt(p + 1) == 'n') {
					b.append('\n');
					p++;
				} else if (ch == '\\' && p + 1 < s.length() && s.charAt(p + 1) == '\\') {
					b.append('\\');
					p++;
				} else {
					b.append(ch);
				}
			}
			return b.toString();
		}

		// ------------------------------------------------------------ characters

		// slot 0 is the space; the listed characters follow
		String chars(List<String> items, List<Integer> nos) {
			StringBuilder b = new StringBuilder(" ");
			boolean seen = false;
			for (int k = 0; k < items.size(); k++) {
				lineNo = nos.get(k);
				String l = items.get(k);
				if (l.startsWith("chars ") || l.startsWith("extra ")) {
					String list = l.substring(6);
					if (l.startsWith("chars ")) {
						seen = true;
					}
					if (list.equals("ascii")) {
						for (char ch = 33; ch < 127; ch++) {
							b.append(ch);
						}
					} else {
						b.append(list);
					}
				}
			}
			if (!seen) {
				throw fail("no \"chars\" line");
			}
			for (int p = 1; p < b.length(); p++) {
				if (b.indexOf(String.valueOf(b.charAt(p))) != p) {
					throw fail("character '" + b.charAt(p) + "' listed twice");
				}
			}
			if (b.length() > 256) {
				throw fail("more than 256 slots");
			}
			return b.toString();
		}

		String option(List<String> items, List<Integer> nos, String key, String def) {
			for (int k = 0; k < items.size(); k++) {
				String l = items.get(k);
				if (l.equals(key) || l.startsWith(key + " ")) {
					lineNo = nos.get(k);
					return l.length() == key.length() ? "" : l.substring(key.length() + 1).trim();
				}
			}
			return def;
		}

		byte[] charmap(List<String> items, List<Integer> nos) {
			String cs = chars(items, nos);
			int size = num(option(items, nos, "size", "256"));
			String fb = option(items, nos, "fallback", "?");
			int fallback = Math.max(0, cs.indexOf(fb.isEmpty() ? " " : fb.substring(0, 1)));
			byte[] map = new byte[size];
			Arrays.fill(map, (byte) fallback);
			for (int slot = 0; slot < cs.length(); slot++) {
				char ch = cs.charAt(slot);
				if (ch >= size) {
					throw fail("character U+" + Integer.toHexString(ch) + " is past the map size " + size);
				}
				map[ch] = (byte) slot;
			}
			return map;
		}

		// ------------------------------------------------------------ font

		byte[] font(List<String> items, List<Integer> nos) {
			String cs = chars(items, nos);
			int px = num(option(items, nos, "size", "11"));
			String family = option(items, nos, "family", Font.DIALOG);
			boolean bold = option(items, nos, "bold", null) != null;
			int tracking = num(option(items, nos, "tracking", "1"));
			int spacing = num(option(items, nos, "linespacing", "2"));
			List<Integer> colours = new ArrayList<>();
			for (int k = 0; k < items.size(); k++) {
				String l = items.get(k);
				if (l.startsWith("palette")) {
					lineNo = nos.get(k);
					colours.add(colour(l.substring(7).trim()));
				}
			}
			if (colours.isEmpty()) {
				throw fail("a font needs at least one palette");
			}

			int n = cs.length();
			int[] widths = new int[n];
			int[] xs = new int[n];
			List<byte[]> sheets = new ArrayList<>();
			int height;
			try {
				height = awtGlyphs(cs, family, bold, px, option(items, nos, "height", null), colours, widths, xs, sheets);
			} catch (Throwable t) {
				// no usable java.awt font on this machine: boxes of the right size keep the game working
				System.err.println("PackWriter: warning: " + file.getName() + ": java.awt font unavailable (" + t + "), glyphs drawn as boxes");
				height = num(option(items, nos, "height", "14"));
				sheets.clear();
				boxGlyphs(cs, height, colours, widths, xs, sheets);
			}
			check(height, 1, 255);

			SpriteData s = new SpriteData();
			for (int g = 0; g < n; g++) {
				s.modules.put(g, new int[] { xs[g], 0, widths[g], height, -1 });
				s.frames.put(g, new int[][] { { g, 0, 0, 0 } });
				s.frameRects.put(g, new int[0][]);
			}
			s.anims.put(0, new int[][] { { 0, 0, 0, 0, 0 } });
			s.sheets.addAll(sheets);
			Out o = new Out();
			s.write(o, this);
			o.u8(1);
			o.u8(height);
			o.u8(spacing);
			o.u16(n);
			for (int slot = 0; slot < n; slot++) {
				o.u8(slot);
			}
			for (int slot = 0; slot < n; slot++) {
				o.u8(slot == 0 ? tracking : 0);
			}
			o.u16(n);
			for (int g = 0; g < n; g++) {
				o.u8(widths[g]);
			}
			return o.toByteArray();
		}

		// draws the glyphs with java.awt (no antialiasing); returns the line height
		int awtGlyphs(String cs, String family, boolean bold, int px, String heightOption, List<Integer> colours, int[] widths, int[] xs,
				List<byte[]> sheets) {
			Font f = new Font(family, bold ? Font.BOLD : Font.PLAIN, px);
			BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
			Graphics2D pg = probe.createGraphics();
			pg.setFont(f);
			FontMetrics fm = pg.getFontMetrics();
			int height = heightOption != null ? num(heightOption) : fm.getAscent() + fm.getDescent();
			int baseline = (height - fm.getAscent() - fm.getDescent()) / 2 + fm.getAscent();
			int sheetW = 0;
			for (int g = 0; g < cs.length(); g++) {
				widths[g] = Math.max(1, Math.min(255, fm.charWidth(cs.charAt(g))));
				xs[g] = sheetW;
				sheetW += widths[g];
			}
			pg.dispose();
			for (int c : colours) {
				BufferedImage img = new BufferedImage(sheetW, height, BufferedImage.TYPE_INT_ARGB);
				Graphics2D g2 = img.createGraphics();
				g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
				g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
				g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
				g2.setFont(f);
				g2.setColor(new Color(c, false));
				for (int g = 1; g < cs.length(); g++) {
					g2.setClip(xs[g], 0, widths[g], height);
					g2.drawString(String.valueOf(cs.charAt(g)), xs[g], baseline);
				}
				g2.dispose();
				sheets.add(png(img));
			}
			return height;
		}

		// fallback glyphs: a hollow box a character
		void boxGlyphs(String cs, int height, List<Integer> colours, int[] widths, int[] xs, List<byte[]> sheets) {
			int sheetW = 0;
			for (int g = 0; g < cs.length(); g++) {
				widths[g] = g == 0 ? 4 : 6;
				xs[g] = sheetW;
				sheetW += widths[g];
			}
			for (int c : colours) {
				int[] argb = new int[sheetW * height];
				for (int g = 1; g < cs.length(); g++) {
					for (int y = 2; y < height - 2; y++) {
						for (int x = xs[g]; x < xs[g] + 5; x++) {
							if (y == 2 || y == height - 3 || x == xs[g] || x == xs[g] + 4) {
								argb[y * sheetW + x] = 0xff000000 | c;
							}
						}
					}
				}
				sheets.add(png(sheetW, height, argb));
			}
		}

		// ------------------------------------------------------------ sprite

		static final class SpriteData {
			// id -> {x, y, w, h, rgb or -1}; x = -1 means "place automatically"
			final TreeMap<Integer, int[]> modules = new TreeMap<>();
			// id -> parts {module, dx, dy, flags}
			final TreeMap<Integer, int[][]> frames = new TreeMap<>();
			final TreeMap<Integer, int[][]> frameRects = new TreeMap<>();
			// id -> steps {frame, time, dx, dy, flags}
			final TreeMap<Integer, int[][]> anims = new TreeMap<>();
			final TreeMap<Integer, int[]> remaps = new TreeMap<>();
			final List<byte[]> sheets = new ArrayList<>();

			int count(TreeMap<Integer, ?> m) {
				return m.isEmpty() ? 0 : m.lastKey() + 1;
			}

			void write(Out o, Source src) {
				int mc = count(modules);
				o.u16(mc);
				for (int i = 0; i < mc; i++) {
					int[] m = modules.get(i);
					if (m == null) {
						m = new int[] { 0, 0, 0, 0, -1 };
					}
					o.u16(m[0]);
					o.u16(m[1]);
					o.u16(m[2]);
					o.u16(m[3]);
				}
				int fc = count(frames);
				o.u16(fc);
				for (int i = 0; i < fc; i++) {
					int[][] parts = frames.get(i);
					int[][] rects = frameRects.get(i);
					if (parts == null) {
						parts = new int[0][];
					}
					if (rects == null) {
						rects = new int[0][];
					}
					o.u8(parts.length);
					o.u8(rects.length);
					for (int[] p : parts) {
						if (p[0] >= mc) {
							throw src.fail("frame " + i + " uses module " + p[0] + ", there are " + mc);
						}
						o.u8(p[0] & 0xff);
						o.u8(p[3] & 3 | (p[0] >> 8 & 3) << 6);
						o.u16(p[1]);
						o.u16(p[2]);
					}
					for (int[] r : rects) {
						o.u8(r[0]);
						o.u8(r[1]);
						o.u8(r[2]);
						o.u8(r[3]);
					}
				}
				int ac = count(anims);
				o.u16(ac);
				for (int i = 0; i < ac; i++) {
					int[][] steps = anims.get(i);
					if (steps == null) {
						steps = new int[0][];
					}
					o.u8(steps.length);
					for (int[] s : steps) {
						if (s[0] >= fc) {
							throw src.fail("anim " + i + " uses frame " + s[0] + ", there are " + fc);
						}
						o.u8(s[0] & 0xff);
						o.u8(s[4] & 3 | (s[0] >> 8 & 3) << 6);
						o.u8(s[1]);
						o.u16(s[2]);
						o.u16(s[3]);
					}
				}
				int rc = count(remaps);
				o.u8(rc);
				for (int i = 0; i < rc; i++) {
					int[] r = remaps.get(i);
					for (int j = 0; j < mc; j++) {
						o.u16(r != null && j < r.length ? r[j] : j);
					}
				}
				o.u8(sheets.size());
				for (byte[] png : sheets) {
					o.u32(png.length);
					o.bytes(png);
				}
			}
		}

		byte[] sprite(List<String> items, List<Integer> nos) {
			SpriteData s = new SpriteData();
			List<String> palettes = new ArrayList<>();
			for (int k = 0; k < items.size(); k++) {
				lineNo = nos.get(k);
				String l = items.get(k);
				if (l.startsWith("palette")) {
					palettes.add(l.substring(7).trim());
					continue;
				}
				int c = l.indexOf(':');
				if (c < 0) {
					throw fail("expected KEY ID: ...");
				}
				String[] head = l.substring(0, c).trim().split("\\s+");
				String body = l.substring(c + 1).trim();
				if (head.length != 2) {
					throw fail("expected KEY ID: ...");
				}
				int[] range = range(head[1]);
				boolean multi = head[0].endsWith("s");
				if (multi != (range[0] != range[1] || head[1].indexOf('-') > 0)) {
					throw fail("use \"" + head[0] + "\" with " + (multi ? "a range A-B" : "one id"));
				}
				String key = multi ? head[0].substring(0, head[0].length() - 1) : head[0];
				for (int id = range[0]; id <= range[1]; id += range[2]) {
					TreeMap<Integer, ?> target;
					switch (key) {
					case "module":
						target = s.modules;
						break;
					case "frame":
						target = s.frames;
						break;
					case "anim":
						target = s.anims;
						break;
					case "remap":
						target = s.remaps;
						break;
					default:
						throw fail("unknown sprite line " + head[0]);
					}
					if (target.containsKey(id)) {
						throw fail(key + " " + id + " defined twice");
					}
					if (id > 1023) {
						throw fail(key + " id " + id + " > 1023");
					}
					switch (key) {
					case "module":
						s.modules.put(id, module(body));
						break;
					case "frame":
						frame(s, id, body);
						break;
					case "anim":
						s.anims.put(id, anim(body));
						break;
					default:
						s.remaps.put(id, ints(body.split("\\s+")));
						break;
					}
				}
			}
			// automatic placement, left to right on row 0 after the explicit rectangles
			int cursor = 0;
			for (int[] m : s.modules.values()) {
				if (m[0] >= 0) {
					cursor = Math.max(cursor, m[0] + m[2]);
				}
			}
			int sheetW = 1;
			int sheetH = 1;
			for (int[] m : s.modules.values()) {
				if (m[0] < 0) {
					m[0] = cursor;
					m[1] = 0;
					cursor += m[2];
				}
				sheetW = Math.max(sheetW, m[0] + m[2]);
				sheetH = Math.max(sheetH, m[1] + m[3]);
			}
			if (palettes.isEmpty()) {
				palettes.add("");
			}
			for (String p : palettes) {
				if (p.startsWith("file ")) {
					try {
						s.sheets.add(Files.readAllBytes(new File(dir, p.substring(5).trim()).toPath()));
					} catch (IOException e) {
						throw fail(e.toString());
					}
					continue;
				}
				int fill = p.isEmpty() || p.equals("transparent") ? -1 : colour(p);
				int[] argb = new int[sheetW * sheetH];
				for (int[] m : s.modules.values()) {
					int rgb = m[4] >= 0 ? m[4] : fill;
					if (rgb < 0) {
						continue;
					}
					for (int y = m[1]; y < m[1] + m[3]; y++) {
						for (int x = m[0]; x < m[0] + m[2]; x++) {
							argb[y * sheetW + x] = 0xff000000 | rgb;
						}
					}
				}
				s.sheets.add(png(sheetW, sheetH, argb));
			}
			if (s.sheets.size() > 255) {
				throw fail("more than 255 palettes");
			}
			Out o = new Out();
			s.write(o, this);
			o.u8(0);
			return o.toByteArray();
		}

		int[] module(String body) {
			String[] w = body.split("\\s+");
			int rgb = -1;
			int n = w.length;
			if (n > 0 && w[n - 1].startsWith("#")) {
				rgb = colour(w[n - 1]);
				n--;
			}
			int[] v = ints(Arrays.copyOf(w, n));
			if (n == 4) {
				return new int[] { check(v[0], 0, 65535), check(v[1], 0, 65535), check(v[2], 0, 65535), check(v[3], 0, 65535), rgb };
			}
			if (n == 2) {
				return new int[] { -1, 0, check(v[0], 0, 65535), check(v[1], 0, 65535), rgb };
			}
			throw fail("module: X Y W H or W H, then an optional #RRGGBB");
		}

		void frame(SpriteData s, int id, String body) {
			String[] parts = body.split(";");
			List<int[]> fm = new ArrayList<>();
			List<int[]> rects = new ArrayList<>();
			for (int i = 0; i < parts.length; i++) {
				String p = parts[i].trim();
				if (p.isEmpty()) {
					continue;
				}
				if (p.startsWith("rect")) {
					int[] r = ints(p.substring(4).trim().split("\\s+"));
					if (r.length != 4) {
						throw fail("rect X Y W H");
					}
					rects.add(new int[] { check(r[0], -128, 127), check(r[1], -128, 127), check(r[2], 0, 255), check(r[3], 0, 255) });
					continue;
				}
				if (i > 0) {
					throw fail("modules come before the rects");
				}
				for (String part : p.split(",")) {
					String[] w = part.trim().split("\\s+");
					int flags = 0;
					int n = w.length;
					if (n == 4) {
						flags = flip(w[3]);
						n = 3;
					}
					if (n != 3) {
						throw fail("frame part: MODULE DX DY [mx|my|mxy]");
					}
					int[] v = ints(Arrays.copyOf(w, 3));
					fm.add(new int[] { check(v[0], 0, 1023), check(v[1], -32768, 32767), check(v[2], -32768, 32767), flags });
				}
			}
			if (fm.size() > 255 || rects.size() > 255) {
				throw fail("at most 255 modules and 255 rects a frame");
			}
			s.frames.put(id, fm.toArray(new int[0][]));
			s.frameRects.put(id, rects.toArray(new int[0][]));
		}

		int[][] anim(String body) {
			List<int[]> steps = new ArrayList<>();
			if (!body.isEmpty()) {
				for (String step : body.split(",")) {
					String[] w = step.trim().split("\\s+");
					int flags = 0;
					int n = w.length;
					if (n == 3 || n == 5) {
						flags = flip(w[n - 1]);
						n--;
					}
					if (n != 2 && n != 4) {
						throw fail("anim step: FRAME TIME [DX DY] [mx|my|mxy]");
					}
					int[] v = ints(Arrays.copyOf(w, n));
					steps.add(new int[] { check(v[0], 0, 1023), check(v[1], 0, 255), n == 4 ? check(v[2], -32768, 32767) : 0,
							n == 4 ? check(v[3], -32768, 32767) : 0, flags });
				}
			}
			if (steps.size() > 255) {
				throw fail("at most 255 steps an anim");
			}
			return steps.toArray(new int[0][]);
		}

		int flip(String w) {
			switch (w) {
			case "mx":
				return 1;
			case "my":
				return 2;
			case "mxy":
				return 3;
			default:
				throw fail("flip is mx, my or mxy, not " + w);
			}
		}

		// ------------------------------------------------------------ midi

		byte[] midi(List<String> items, List<Integer> nos) {
			int tempo = num(option(items, nos, "tempo", "120"));
			int program = num(option(items, nos, "program", "0"));
			int velocity = num(option(items, nos, "velocity", "96"));
			final int ppq = 96;
			Out t = new Out();
			// tempo, program
			vlq(t, 0);
			t.u8(0xff);
			t.u8(0x51);
			t.u8(3);
			int us = 60000000 / Math.max(1, tempo);
			t.u8(us >> 16 & 0xff);
			t.u8(us >> 8 & 0xff);
			t.u8(us & 0xff);
			vlq(t, 0);
			t.u8(0xc0);
			t.u8(check(program, 0, 127));
			int pending = 0;
			for (int k = 0; k < items.size(); k++) {
				String l = items.get(k);
				if (!l.startsWith("notes ")) {
					continue;
				}
				lineNo = nos.get(k);
				for (String tok : l.substring(6).trim().split("\\s+")) {
					int slash = tok.indexOf('/');
					if (slash < 0) {
						throw fail("note: NAME/LENGTH, e.g. C4/8 or r/4");
					}
					String len = tok.substring(slash + 1);
					boolean dot = len.endsWith(".");
					int div = num(dot ? len.substring(0, len.length() - 1) : len);
					int ticks = ppq * 4 / div;
					if (dot) {
						ticks += ticks / 2;
					}
					String name = tok.substring(0, slash);
					if (name.equals("r")) {
						pending += ticks;
						continue;
					}
					int key = noteNumber(name);
					vlq(t, pending);
					t.u8(0x90);
					t.u8(key);
					t.u8(check(velocity, 1, 127));
					vlq(t, ticks);
					t.u8(0x80);
					t.u8(key);
					t.u8(0);
					pending = 0;
				}
			}
			vlq(t, pending);
			t.u8(0xff);
			t.u8(0x2f);
			t.u8(0);
			byte[] track = t.toByteArray();
			Out o = new Out();
			o.ascii("MThd");
			o.be32(6);
			o.be16(0);
			o.be16(1);
			o.be16(ppq);
			o.ascii("MTrk");
			o.be32(track.length);
			o.bytes(track);
			return o.toByteArray();
		}

		int noteNumber(String name) {
			int base = "C D EF G A B".indexOf(Character.toUpperCase(name.charAt(0)));
			if (base < 0) {
				throw fail("bad note " + name);
			}
			int p = 1;
			if (p < name.length() && name.charAt(p) == '#') {
				base++;
				p++;
			} else if (p < name.length() && name.charAt(p) == 'b') {
				base--;
				p++;
			}
			int octave = num(name.substring(p));
			return check((octave + 1) * 12 + base, 0, 127);
		}

		static void vlq(Out o, int v) {
			int buf = v & 0x7f;
			while ((v >>= 7) > 0) {
				buf <<= 8;
				buf |= 0x80 | v & 0x7f;
			}
			while (true) {
				o.u8(buf & 0xff);
				if ((buf & 0x80) != 0) {
					buf >>= 8;
				} else {
					break;
				}
			}
		}

		// ------------------------------------------------------------ tile map

		// {tiles (W*H bytes, row-major), {W, H}}
		byte[][] map(List<String> items, List<Integer> nos) {
			int[] legend = new int[65536];
			Arrays.fill(legend, -1);
			List<String> rows = new ArrayList<>();
			for (int k = 0; k < items.size(); k++) {
				lineNo = nos.get(k);
				String l = items.get(k);
				String[] w = l.split("\\s+");
				if (w[0].equals("tile")) {
					if (w.length != 3 || w[1].length() != 1) {
						throw fail("tile C ID (C = one character)");
					}
					char c = w[1].charAt(0);
					if (c == '#') {
						throw fail("'#' cannot be a map character (it starts a comment)");
					}
					if (legend[c] >= 0) {
						throw fail("map character '" + c + "' defined twice");
					}
					legend[c] = check(num(w[2]), 0, 255);
					continue;
				}
				rows.add(l);
			}
			if (rows.isEmpty()) {
				throw fail("a map needs rows");
			}
			int width = rows.get(0).length();
			int height = rows.size();
			check(width, 1, 255);
			check(height, 1, 255);
			byte[] tiles = new byte[width * height];
			int r = 0;
			for (int k = 0; k < items.size(); k++) {
				String l = items.get(k);
				if (l.startsWith("tile ")) {
					continue;
				}
				lineNo = nos.get(k);
				if (l.length() != width) {
					throw fail("map row is " + l.length() + " characters, the first row is " + width);
				}
				for (int x = 0; x < width; x++) {
					char c = l.charAt(x);
					if (legend[c] < 0) {
						throw fail("map character '" + c + "' has no \"tile\" line");
					}
					tiles[r * width + x] = (byte) legend[c];
				}
				r++;
			}
			return new byte[][] { tiles, new byte[] { (byte) width, (byte) height } };
		}

		// ------------------------------------------------------------ value tokens

		/*
		 * TOKENS of a table kind or a level object: "V" (the next index), "I=V" or "NAME=V" (NAME from
		 * names). Values stay strings (a level resolves "@NAME" later). Returns index -> value.
		 */
		TreeMap<Integer, String> tokens(String body, Map<String, Integer> names) {
			TreeMap<Integer, String> out = new TreeMap<>();
			int next = 0;
			if (body.trim().isEmpty()) {
				return out;
			}
			for (String t : body.trim().split("\\s+")) {
				int eq = t.indexOf('=');
				int index = next;
				String value = t;
				if (eq >= 0) {
					String key = t.substring(0, eq);
					value = t.substring(eq + 1);
					if (names != null && names.containsKey(key)) {
						index = names.get(key);
					} else if (!key.isEmpty() && (Character.isDigit(key.charAt(0)))) {
						index = check(num(key), 0, 254);
					} else {
						throw fail("unknown index name " + key);
					}
				}
				if (out.containsKey(index)) {
					throw fail("index " + index + " set twice");
				}
				check(index, 0, 254);
				out.put(index, value);
				next = index + 1;
			}
			return out;
		}

		// ------------------------------------------------------------ per-kind table

		byte[] table(List<String> items, List<Integer> nos) {
			Map<String, Integer> names = new TreeMap<>();
			List<TreeMap<Integer, String>> kinds = new ArrayList<>();
			List<Integer> kindNos = new ArrayList<>();
			for (int k = 0; k < items.size(); k++) {
				lineNo = nos.get(k);
				String l = items.get(k);
				if (l.startsWith("field ")) {
					String[] w = l.split("\\s+");
					if (w.length != 3) {
						throw fail("field I NAME");
					}
					if (names.containsKey(w[2])) {
						throw fail("field name " + w[2] + " used twice");
					}
					names.put(w[2], check(num(w[1]), 0, 254));
					continue;
				}
				int c = l.indexOf(':');
				String[] head = (c < 0 ? l : l.substring(0, c)).trim().split("\\s+");
				if (c < 0 || head.length != 2 || !head[0].equals("kind")) {
					throw fail("expected: field I NAME, or kind K: TOKENS");
				}
				if (num(head[1]) != kinds.size()) {
					throw fail("kind " + head[1] + " is not kind " + kinds.size() + " (kinds go 0, 1, 2 ..)");
				}
				kinds.add(tokens(l.substring(c + 1), names));
				kindNos.add(lineNo);
			}
			int n = 0;
			for (TreeMap<Integer, String> kind : kinds) {
				if (!kind.isEmpty()) {
					n = Math.max(n, kind.lastKey() + 1);
				}
			}
			Out o = new Out();
			o.u16(kinds.size());
			for (int k = 0; k < kinds.size(); k++) {
				lineNo = kindNos.get(k);
				o.u8(n);
				for (int i = 0; i < n; i++) {
					String v = kinds.get(k).get(i);
					o.u16(v == null ? 0 : check(num(v), -32768, 32767));
				}
			}
			return o.toByteArray();
		}

		// ------------------------------------------------------------ 3-dimensional short table

		byte[] shorts3(String dims, List<String> items, List<Integer> nos) {
			String[] d = dims.isEmpty() ? new String[0] : dims.split("\\s+");
			if (d.length != 3) {
				throw fail("record N shorts3 D1 D2 D3");
			}
			int d1 = check(num(d[0]), 1, 255);
			int d2 = check(num(d[1]), 1, 255);
			int d3 = check(num(d[2]), 1, 255);
			int recordLine = lineNo;
			int[][][] v = new int[d1][d2][];
			for (int k = 0; k < items.size(); k++) {
				lineNo = nos.get(k);
				String l = items.get(k);
				int c = l.indexOf(':');
				String[] head = (c < 0 ? l : l.substring(0, c)).trim().split("\\s+");
				if (c < 0 || head.length != 2) {
					throw fail("expected: I J: V V ..");
				}
				int[] is = rowRange(head[0], d1 - 1);
				int[] js = rowRange(head[1], d2 - 1);
				String body = l.substring(c + 1).trim();
				String[] w = body.isEmpty() ? new String[0] : body.split("\\s+");
				if (w.length != d3) {
					throw fail(w.length + " values, expected " + d3);
				}
				int[] row = new int[d3];
				for (int x = 0; x < d3; x++) {
					row[x] = check(num(w[x]), -32768, 32767);
				}
				for (int i = is[0]; i <= is[1]; i += is[2]) {
					for (int j = js[0]; j <= js[1]; j += js[2]) {
						if (v[i][j] != null) {
							throw fail("row " + i + " " + j + " set twice");
						}
						v[i][j] = row;
					}
				}
			}
			Out o = new Out();
			o.u8(d1);
			o.u8(d2);
			o.u8(d3);
			for (int i = 0; i < d1; i++) {
				for (int j = 0; j < d2; j++) {
					if (v[i][j] == null) {
						lineNo = recordLine;
						throw fail("row " + i + " " + j + " is not set");
					}
					for (int x = 0; x < d3; x++) {
						o.u16(v[i][j][x]);
					}
				}
			}
			return o.toByteArray();
		}

		// "A", "A-B" or "A-B/STEP" within 0..max -> {first, last, step}
		int[] rowRange(String s, int max) {
			int[] r = range(s);
			check(r[0], 0, max);
			check(r[1], 0, max);
			return r;
		}

		// ------------------------------------------------------------ level

		// list of an object type, as LevelLogic.findIndexById sees it (29 and 61 as GameFlow.listOf puts them)
		String listOf(int type) {
			switch (type) {
			case 0:
				return "player";
			case 1:
				return "objectList1";
			case 5:
				return "enemyList";
			case 15:
				return "doorList";
			case 10:
			case 11:
			case 12:
			case 13:
			case 17:
				return "unitList";
			case 22:
			case 23:
			case 24:
			case 25:
			case 26:
			case 29:
			case 31:
			case 32:
			case 33:
			case 34:
			case 36:
				return "itemList";
			case 62:
			case 63:
				return "triggerList";
			case 69:
				return "markerList";
			case 61:
				return "list0";
			default:
				throw fail("object type " + type + " has no list in LevelLogic.findIndexById");
			}
		}

		static final class LevelObject {
			String name;
			int type, id, x, y, line;
			TreeMap<Integer, String> attributes;
		}

		static final class LevelAction {
			String name;
			int id, page = -1, line;
			List<int[]> stepCodes = new ArrayList<>();   // {code, line}
			List<String[]> stepArgs = new ArrayList<>();
		}

		byte[] level(List<String> items, List<Integer> nos) {
			int[] header = new int[16];
			List<LevelObject> objects = new ArrayList<>();
			List<LevelAction> actions = new ArrayList<>();
			List<int[]> waypoints = new ArrayList<>();
			Map<String, Integer> ids = new TreeMap<>();
			Map<String, Integer> perList = new TreeMap<>();
			for (int k = 0; k < items.size(); k++) {
				lineNo = nos.get(k);
				String l = items.get(k);
				String[] w = l.split("\\s+");
				switch (w[0]) {
				case "header": {
					int[] at;
					switch (w.length > 1 ? w[1] : "") {
					case "tiles":
						at = new int[] { 0 };
						break;
					case "map":
						at = new int[] { 1 };
						break;
					case "start":
						at = new int[] { 2, 3 };
						break;
					case "next":
						at = new int[] { 4 };
						break;
					case "parallax":
						at = new int[] { 6, 7 };
						break;
					case "music":
						at = new int[] { 14 };
						break;
					case "byte":
						if (w.length != 4) {
							throw fail("header byte I V");
						}
						at = new int[] { check(num(w[2]), 0, 15) };
						w = new String[] { w[0], w[1], w[3] };
						break;
					default:
						throw fail("header tiles T | map L | start X Y | next C | parallax X Y | music M | byte I V");
					}
					if (w.length != 2 + at.length) {
						throw fail("header " + w[1] + " takes " + at.length + " value(s)");
					}
					for (int i = 0; i < at.length; i++) {
						header[at[i]] = check(num(w[2 + i]), 0, 255);
					}
					break;
				}
				case "object": {
					int c = l.indexOf(':');
					String[] head = (c < 0 ? l : l.substring(0, c)).trim().split("\\s+");
					if (c < 0 || head.length != 5) {
						throw fail("object NAME TYPE X Y: ATTRIBUTES");
					}
					LevelObject o = new LevelObject();
					o.name = head[1];
					o.type = check(num(head[2]), 0, 255);
					o.x = check(num(head[3]), -32768, 32767);
					o.y = check(num(head[4]), -32768, 32767);
					o.line = lineNo;
					o.attributes = tokens(l.substring(c + 1), null);
					if (!o.attributes.isEmpty() && o.attributes.lastKey() > 254) {
						throw fail("at most 255 attributes");
					}
					if ((o.type == 0) != objects.isEmpty()) {
						throw fail("the player (type 0) is the first object, and the only one");
					}
					String list = listOf(o.type);
					int id = perList.getOrDefault(list, 0) + 1;
					perList.put(list, id);
					o.id = id;
					if (ids.put(o.name, id) != null) {
						throw fail("name " + o.name + " used twice");
					}
					objects.add(o);
					break;
				}
				case "action": {
					if (w.length != 3 && !(w.length == 5 && w[3].equals("page"))) {
						throw fail("action NAME ID [page P]");
					}
					LevelAction a = new LevelAction();
					a.name = w[1];
					a.id = check(num(w[2]), 0, 32767);
					a.page = w.length == 5 ? check(num(w[4]), 0, 255) : -1;
					a.line = lineNo;
					for (LevelAction b : actions) {
						if (b.id == a.id) {
							throw fail("action id " + a.id + " used twice");
						}
					}
					if (ids.put(a.name, a.id) != null) {
						throw fail("name " + a.name + " used twice");
					}
					actions.add(a);
					break;
				}
				case "waypoint": {
					if (w.length != 4 || num(w[1]) != waypoints.size() || waypoints.size() == 255) {
						throw fail("waypoint N X Y: N = 0, 1, 2 .. in order, at most 255");
					}
					waypoints.add(new int[] { check(num(w[2]), -32768, 32767), check(num(w[3]), -32768, 32767) });
					break;
				}
				case "step": {
					if (actions.isEmpty()) {
						throw fail("a step belongs to the action line above it");
					}
					if (w.length < 2) {
						throw fail("step CODE ARGS..");
					}
					int code = num(w[1]);
					if (code < 110 || code > 199) {
						throw fail("step codes are 110..199 (101 is the action header; 102..109 do not parse)");
					}
					if (w.length - 2 > 127) {
						throw fail("at most 127 args a step");
					}
					LevelAction a = actions.get(actions.size() - 1);
					a.stepCodes.add(new int[] { code, lineNo });
					a.stepArgs.add(Arrays.copyOfRange(w, 2, w.length));
					break;
				}
				default:
					throw fail("expected header, object, action, step or waypoint");
				}
			}
			if (objects.isEmpty()) {
				lineNo = nos.isEmpty() ? lineNo : nos.get(0);
				throw fail("a level needs the player object");
			}

			Out o = new Out();
			o.u8(header.length);
			for (int b : header) {
				o.u8(b);
			}
			o.u16(objects.size());
			for (LevelObject ob : objects) {
				lineNo = ob.line;
				o.u8(ob.type);
				o.u16(ob.id);
				o.u16(ob.x);
				o.u16(ob.y);
				int n = ob.attributes.isEmpty() ? 0 : ob.attributes.lastKey() + 1;
				o.u8(n);
				for (int i = 0; i < n; i++) {
					String v = ob.attributes.get(i);
					o.u16(v == null ? 0 : value(v, ids));
				}
			}
			for (LevelAction a : actions) {
				lineNo = a.line;
				if (a.stepCodes.isEmpty()) {
					throw fail("action " + a.name + " has no step");
				}
				o.u8(101);
				o.u16(a.id);
				if (a.page >= 0) {
					o.u8(2);
					o.u8(1);
					o.u8(a.page);
				} else {
					o.u8(1);
					o.u8(0);
				}
				for (int s = 0; s < a.stepCodes.size(); s++) {
					lineNo = a.stepCodes.get(s)[1];
					String[] args = a.stepArgs.get(s);
					o.u8(a.stepCodes.get(s)[0]);
					o.u8(args.length);
					for (String v : args) {
						o.u16(value(v, ids));
					}
				}
			}
			o.u8(0);
			if (!waypoints.isEmpty()) {
				o.u8(waypoints.size());
				for (int[] p : waypoints) {
					o.u16(p[0]);
					o.u16(p[1]);
				}
			}
			return o.toByteArray();
		}

		// a number, or @NAME = the id of an object or action
		int value(String v, Map<String, Integer> ids) {
			if (v.startsWith("@")) {
				Integer id = ids.get(v.substring(1));
				if (id == null) {
					throw fail("no object or action called " + v.substring(1));
				}
				return id;
			}
			return check(num(v), -32768, 32767);
		}

		// ------------------------------------------------------------ raw bytes

		byte[] bytes(List<String> items, List<Integer> nos) {
			Out o = new Out();
			for (int k = 0; k < items.size(); k++) {
				lineNo = nos.get(k);
				String l = items.get(k);
				String[] w = l.split("\\s+");
				switch (w[0]) {
				case "ascii":
					o.bytes(l.substring(5).trim().getBytes(StandardCharsets.ISO_8859_1));
					break;
				case "hex":
					hex(o.buf, w, 1);
					break;
				case "u8":
				case "s8":
					for (int i = 1; i < w.length; i++) {
						o.u8(check(num(w[i]), w[0].equals("u8") ? 0 : -128, w[0].equals("u8") ? 255 : 127));
					}
					break;
				case "u16":
				case "s16":
					for (int i = 1; i < w.length; i++) {
						o.u16(check(num(w[i]), w[0].equals("u16") ? 0 : -32768, w[0].equals("u16") ? 65535 : 32767));
					}
					break;
				case "u32":
				case "s32":
					for (int i = 1; i < w.length; i++) {
						o.u32((int) Long.parseLong(w[i]));
					}
					break;
				default:
					hex(o.buf, w, 0);
				}
			}
			return o.toByteArray();
		}

		void hex(ByteArrayOutputStream b, String[] w, int from) {
			for (int i = from; i < w.length; i++) {
				try {
					b.write(check(Integer.parseInt(w[i], 16), 0, 255));
				} catch (NumberFormatException e) {
					throw fail("not a hex byte: " + w[i]);
				}
			}
		}

		// ------------------------------------------------------------ helpers

		byte[] flatPng(String spec) {
			String[] w = spec.split("\\s+");
			int x = w[0].indexOf('x');
			if (x < 0) {
				throw fail("png WxH [transparent|#RRGGBB]");
			}
			int width = check(num(w[0].substring(0, x)), 1, 4096);
			int height = check(num(w[0].substring(x + 1)), 1, 4096);
			int rgb = w.length > 1 && !w[1].equals("transparent") ? colour(w[1]) : -1;
			int[] argb = new int[width * height];
			if (rgb >= 0) {
				Arrays.fill(argb, 0xff000000 | rgb);
			}
			return png(width, height, argb);
		}

		int colour(String s) {
			if (!s.startsWith("#") || s.length() != 7) {
				throw fail("colour is #RRGGBB, not " + s);
			}
			try {
				return Integer.parseInt(s.substring(1), 16);
			} catch (NumberFormatException e) {
				throw fail("colour is #RRGGBB, not " + s);
			}
		}

		// "A", "A-B" or "A-B/STEP" -> {first, last, step}
		int[] range(String s) {
			int d = s.indexOf('-', 1);
			if (d < 0) {
				int v = num(s);
				return new int[] { v, v, 1 };
			}
			int step = 1;
			int slash = s.indexOf('/', d);
			if (slash > 0) {
				step = check(num(s.substring(slash + 1)), 1, 1024);
				s = s.substring(0, slash);
			}
			int a = num(s.substring(0, d));
			int b = num(s.substring(d + 1));
			if (b < a) {
				throw fail("bad range " + s);
			}
			return new int[] { a, b, step };
		}

		int[] ints(String[] w) {
			int[] v = new int[w.length];
			for (int i = 0; i < w.length; i++) {
				v[i] = num(w[i]);
			}
			return v;
		}

		int num(String s) {
			try {
				return Integer.parseInt(s.trim());
			} catch (NumberFormatException e) {
				throw fail("not a number: " + s);
			}
		}

		int check(int v, int lo, int hi) {
			if (v < lo || v > hi) {
				throw fail(v + " is outside " + lo + ".." + hi);
			}
			return v;
		}
	}

	// ---------------------------------------------------------------- output helpers

	static final class Out {
		final ByteArrayOutputStream buf = new ByteArrayOutputStream();

		void u8(int v) {
			buf.write(v & 0xff);
		}

		void u16(int v) {
			u8(v);
			u8(v >> 8);
		}

		void u32(int v) {
			u16(v);
			u16(v >> 16);
		}

		void be16(int v) {
			u8(v >> 8);
			u8(v);
		}

		void be32(int v) {
			be16(v >> 16);
			be16(v);
		}

		void bytes(byte[] b) {
			buf.write(b, 0, b.length);
		}

		void ascii(String s) {
			bytes(s.getBytes(StandardCharsets.ISO_8859_1));
		}

		byte[] toByteArray() {
			return buf.toByteArray();
		}
	}

	static byte[] png(BufferedImage img) {
		int w = img.getWidth();
		int h = img.getHeight();
		return png(w, h, img.getRGB(0, 0, w, h, null, 0, w));
	}

	// 8-bit RGBA PNG, filter 0 on every row
	static byte[] png(int w, int h, int[] argb) {
		byte[] raw = new byte[h * (1 + w * 4)];
		int p = 0;
		for (int y = 0; y < h; y++) {
			raw[p++] = 0;
			for (int x = 0; x < w; x++) {
				int c = argb[y * w + x];
				if ((c >>> 24) == 0) {
					c = 0;
				}
				raw[p++] = (byte) (c >> 16);
				raw[p++] = (byte) (c >> 8);
				raw[p++] = (byte) c;
				raw[p++] = (byte) (c >>> 24);
			}
		}
		Deflater d = new Deflater(9);
		d.setInput(raw);
		d.finish();
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		byte[] tmp = new byte[8192];
		while (!d.finished()) {
			int n = d.deflate(tmp);
			z.write(tmp, 0, n);
		}
		d.end();
		Out o = new Out();
		o.bytes(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		Out ihdr = new Out();
		ihdr.be32(w);
		ihdr.be32(h);
		ihdr.u8(8);
		ihdr.u8(6);
		ihdr.u8(0);
		ihdr.u8(0);
		ihdr.u8(0);
		chunk(o, "IHDR", ihdr.toByteArray());
		chunk(o, "IDAT", z.toByteArray());
		chunk(o, "IEND", new byte[0]);
		return o.toByteArray();
	}

	static void chunk(Out o, String type, byte[] data) {
		o.be32(data.length);
		byte[] t = type.getBytes(StandardCharsets.ISO_8859_1);
		o.bytes(t);
		o.bytes(data);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		o.be32((int) crc.getValue());
	}
}
