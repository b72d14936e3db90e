import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Display;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

// Sets up MicroEmulator's device and memory record store the way its headless launcher does,
// writes game data made by a test onto the class path and starts the engine as CGame.startApp does.
final class TestGame {
	private static boolean emulatorReady;

	static void resource(String name, byte[] data) throws Exception {
		// Files go into the directory TestGame was loaded from, which is on the class path. This
		// only works when test classes sit in a directory, not a jar.
		File dir = new File(TestGame.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
			out.write(data);
		}
	}

	// allscripts1.bin: a 2-byte header, a 3-byte offset per script, then length, a spare byte and the code
	static byte[] scripts(int[]... scripts) {
		int size = 2 + 3 * scripts.length;
		for (int[] s : scripts)
			size += 3 + s.length;
		byte[] out = new byte[size];
		// The count is one byte, so there can be at most 255 scripts; out[1] stays 0.
		out[0] = (byte) scripts.length;
		int pos = 2 + 3 * scripts.length;
		for (int i = 0; i < scripts.length; i++) {
			// Offsets count from the end of the 2-byte header. For one 5-byte script, size is 13
			// and the offset is 5 - 2 = 3.
			int offset = pos - 2;
			out[2 + 3 * i] = (byte) offset;
			out[3 + 3 * i] = (byte) (offset >> 8);
			out[4 + 3 * i] = (byte) (offset >> 16);
			out[pos++] = (byte) scripts[i].length;
			out[pos++] = (byte) (scripts[i].length >> 8);
			// The spare byte is left 0.
			pos++;
			for (int b : scripts[i])
				out[pos++] = (byte) b;
		}
		return out;
	}

	static int[] code(Object... parts) {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		for (Object part : parts) {
			if (part instanceof String) {
				// Each char keeps only its low byte, and a zero byte ends the string.
				for (char c : ((String) part).toCharArray())
					out.write(c);
				out.write(0);
			} else
				out.write((Integer) part);
		}
		int[] result = new int[out.size()];
		for (int i = 0; i < result.length; i++)
			result[i] = out.toByteArray()[i];
		return result;
	}

	static byte[] bytes(int... values) {
		byte[] out = new byte[values.length];
		for (int i = 0; i < values.length; i++)
			out[i] = (byte) values[i];
		return out;
	}

	// SPRT graphics: one segment per {width, height, palette index}, every row one literal run
	static byte[] sprite(int[] palette, int[]... segments) {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		java.io.ByteArrayOutputStream data = new java.io.ByteArrayOutputStream();
		out.write('S'); out.write('P'); out.write('R'); out.write('T'); out.write(0);
		short16(out, palette.length);
		for (int c : palette) {
			out.write(c >> 16); out.write(c >> 8); out.write(c);
		}
		short16(out, segments.length);
		int rows = 0;
		for (int[] s : segments) {
			short16(out, rows); short16(out, 0); out.write(s[0]);
			rows += s[1];
		}
		// A closing entry holds the total row count, so each segment spans from its own starting
		// row to the next entry's.
		short16(out, rows); short16(out, 0); out.write(0);
		for (int[] s : segments) {
			for (int r = 0; r < s[1]; r++) {
				// There is one 16-bit offset per row into the pixel data, so the data must stay
				// under 64 KB.
				short16(out, data.size());
				// 64 marks a literal run, so a width must stay below 64 to keep clear of that bit.
				data.write(64 | s[0]);
				for (int c = 0; c < s[0]; c++)
					data.write(s[2]);
			}
		}
		out.write(data.size()); out.write(data.size() >> 8); out.write(data.size() >> 16);
		out.write(data.toByteArray(), 0, data.size());
		return out.toByteArray();
	}

	// animation bank: frames of {x, y, width, height, segment}, then the font start frames
	static byte[] bank(int frameCount, int[][] frames, int... fonts) {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		short16(out, frameCount);
		for (int i = 0; i < frameCount; i++) {
			// Frames not given, or given as null, are empty with segment -1, written as 0xffff.
			int[] f = i < frames.length && frames[i] != null ? frames[i] : new int[] { 0, 0, 0, 0, -1 };
			for (int v : f)
				short16(out, v);
		}
		out.write(fonts.length);
		for (int f : fonts)
			short16(out, f);
		return out.toByteArray();
	}

	static byte[] text(String... strings) {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		short16(out, strings.length);
		int offset = 0;
		for (String s : strings) {
			short16(out, offset);
			offset += s.length();
		}
		short16(out, offset);
		for (String s : strings)
			for (char c : s.toCharArray())
				out.write(c);
		return out.toByteArray();
	}

	// 8-bit BMP whose pixel at x, y is the palette index pixels[y * width + x]
	static byte[] bmp(int width, int height, int[] palette, int[] pixels) {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		// Rows are padded to a multiple of four bytes, so a width of 5 gives a stride of 8 and
		// writes three zero bytes after each row.
		int stride = width + 3 & ~3;
		// Width and height are one byte each, so both must be under 256.
		int[] header = { 'B', 'M', 0, 0, 0, 0, 0, 0, 0, 0, 54, 4, 0, 0, 40, 0, 0, 0, width, 0, 0, 0, height, 0, 0, 0, 1,
				0, 8, 0 };
		for (int b : header)
			out.write(b);
		for (int i = 0; i < 16; i++)
			out.write(0);
		short16(out, palette.length);
		for (int i = 0; i < 6; i++)
			out.write(0);
		for (int c : palette) {
			// Palette entries are stored blue, green, red, then a zero byte.
			out.write(c); out.write(c >> 8); out.write(c >> 16); out.write(0);
		}
		// BMP rows are stored bottom-up, so the last row of pixels is written first.
		for (int y = height - 1; y >= 0; y--)
			for (int x = 0; x < stride; x++)
				out.write(x < width ? pixels[y * width + x] : 0);
		return out.toByteArray();
	}

	// tile map .bin with one byte a cell; flags, if given, are the collision bytes
	static byte[] map(int width, int height, int tileSize, int[] cells, int[] flags) {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		// Width, height and tile size are one byte each.
		out.write(width); out.write(height); out.write(tileSize); out.write(tileSize); out.write(1);
		for (int c : cells)
			out.write(c);
		out.write(flags != null ? 1 : 0);
		if (flags != null)
			for (int f : flags)
				out.write(f);
		return out.toByteArray();
	}

	// a row of size x size tiles, tile i filled with palette entry i
	static byte[] tiles(int size, int... palette) {
		int[] pixels = new int[size * palette.length * size];
		for (int i = 0; i < pixels.length; i++)
			pixels[i] = i % (size * palette.length) / size;
		return bmp(size * palette.length, size, palette, pixels);
	}

	private static void short16(java.io.ByteArrayOutputStream out, int v) {
		// Writes the low 16 bits, little-endian.
		out.write(v);
		out.write(v >> 8);
	}

	static final int RED = 0xff0000;
	static final int GREEN = 0x00ff00;
	static final int BLUE = 0x0000ff;

	// frame 0: a 2x2 red square one pixel left of and two above the actor; frames 1 and 2: 4x4 green
	// and blue squares at the actor; font 0 starts at frame 3, its '0' and 'A' (frames 19 and 36) 3x4 blue blocks
	static void writeBank(String name) throws Exception {
		// Glyph frames follow 3 + character - 32, so '0' (48) is frame 19 and 'A' (65) is frame
		// 36. Frames past 36 are written empty.
		int[][] frames = new int[37][];
		frames[0] = new int[] { -1, -2, 2, 2, 0 };
		frames[1] = new int[] { 0, 0, 4, 4, 1 };
		frames[2] = new int[] { 0, 0, 4, 4, 2 };
		frames[19] = frames[36] = new int[] { 0, -2, 3, 4, 3 };
		resource(name + ".spr", sprite(new int[] { RED, GREEN, BLUE }, new int[] { 2, 2, 0 }, new int[] { 4, 4, 1 },
				new int[] { 4, 4, 2 }, new int[] { 3, 4, 2 }));
		resource(name + ".anm", bank(3 + 448, frames, 3));
	}

	static void startEmulator() throws Exception {
		// The emulator is set up once per JVM, and later boots reuse it.
		if (emulatorReady)
			return;
		Headless headless = new Headless();
		// Headless keeps its Common in a private field, so it is reached by reflection.
		Field field = Headless.class.getDeclaredField("emulator");
		field.setAccessible(true);
		Common common = (Common) field.get(headless);
		// "--rms memory" keeps record stores in memory.
		common.initParams(new ArrayList<>(Arrays.asList("--rms", "memory")),
				new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
				J2SEDevice.class);
		emulatorReady = true;
	}

	// what CGame.startApp does, but the test runs the loop steps itself
	static void boot(int[]... scripts) throws Exception {
		startEmulator();
		resource("allscripts1.bin", scripts(scripts));
		CGame.midlet = new CGame();
		CGame.playerListener = CGame.midlet;
		CGame.canvas = new GameState();
		Display.getDisplay(CGame.midlet).setCurrent(CGame.canvas);
		GameEngine.viewWidth = CGame.canvas.getWidth();
		GameEngine.viewHeight = CGame.canvas.getHeight();
		SoundPlayer.channelCount = 8;
		CGame.running = true;
		// This runs last, after the scripts file, canvas, view size and sound channels are in
		// place.
		ScriptActor.initialize();
	}

	static void steps(int count) {
		for (int i = 0; i < count; i++)
			GameState.advance(true);
	}

	static int pixel(int x, int y) {
		// Alpha is dropped so results compare equal to the RGB constants.
		return GameState.screen.pixels[y * GameState.screen.width + x] & 0xffffff;
	}

	static int variable(int index) throws Exception {
		Field field = ScriptActor.class.getDeclaredField("variables");
		field.setAccessible(true);
		return ((int[]) field.get(null))[index];
	}

	static void press(int keyCode) {
		CGame.canvas.keyPressed(keyCode);
	}

	static void release(int keyCode) {
		CGame.canvas.keyReleased(keyCode);
	}
}
