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
		out[0] = (byte) scripts.length;
		int pos = 2 + 3 * scripts.length;
		for (int i = 0; i < scripts.length; i++) {
			int offset = pos - 2;
			out[2 + 3 * i] = (byte) offset;
			out[3 + 3 * i] = (byte) (offset >> 8);
			out[4 + 3 * i] = (byte) (offset >> 16);
			out[pos++] = (byte) scripts[i].length;
			out[pos++] = (byte) (scripts[i].length >> 8);
			pos++;
			for (int b : scripts[i])
				out[pos++] = (byte) b;
		}
		return out;
	}

	static void startEmulator() throws Exception {
		if (emulatorReady)
			return;
		Headless headless = new Headless();
		Field field = Headless.class.getDeclaredField("emulator");
		field.setAccessible(true);
		Common common = (Common) field.get(headless);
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
		ScriptActor.initialize();
	}

	static void steps(int count) {
		for (int i = 0; i < count; i++)
			GameState.advance(true);
	}

	static int pixel(int x, int y) {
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
