/*
 * Starts the game MIDlet in the emulator with the boot scripts from the main resources, waits for
 * the middle pixel to turn red, presses FIRE and waits for green.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;

class StartTest {
	// the boot data's own script: a red box in the middle that turns green on FIRE
	@Test
	void midletStartsTheBootScriptAndAKeyChangesTheScreen() throws Exception {
		TestGame.startEmulator();
		TestGame.resource("allscripts1.bin", readBootScripts());
		CGame game = new CGame();
		MIDletBridge.getMIDletAccess(game).startApp();
		int x = GameEngine.viewWidth / 2;
		int y = GameEngine.viewHeight / 2;
		waitFor(x, y, 0xff0000);
		CGame.canvas.keyPressed(CGame.canvas.getKeyCode(Canvas.FIRE));
		waitFor(x, y, 0x00ff00);
		// Clearing running lets the game thread leave its loop and destroy the MIDlet.
		CGame.running = false;
	}

	private static byte[] readBootScripts() throws Exception {
		return java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("src/main/resources/allscripts1.bin"));
	}

	/**
	 * Polls every 20 ms for up to 250 tries, about five seconds, then asserts so a timeout reports
	 * the colour found.
	 */
	private static void waitFor(int x, int y, int color) throws InterruptedException {
		for (int i = 0; i < 250 && (GameState.screen == null || TestGame.pixel(x, y) != color); i++)
			Thread.sleep(20);
		assertEquals(color, TestGame.pixel(x, y));
	}
}
