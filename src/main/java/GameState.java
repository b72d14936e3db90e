/*
 * Runs the game on a full-screen canvas: run calls advance once per frameInterval milliseconds
 * until CGame.running clears, then destroys the MIDlet. Each advance moves the camera and scroll,
 * draws the layers into the shared ScreenBuffer and repaints. paint shows either a loading bar or
 * the buffer's pixels, copied through a cached image. Key events fill three 129-entry tables
 * indexed by game action and by key code.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameState extends Canvas implements Runnable {
	public static boolean ready;
	public static ScreenBuffer screen;
	public static int frameCounter;
	// indexed by game action (UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE 8, GAME_A-D 9-12) and by key codes 1-127
	public static byte[] pressed = new byte[129];
	/**
	 * Frame count at the latest press of each entry, reset to 0 on release.
	 */
	public static int[] pressedAt = new int[129];
	/**
	 * 1 while the key is down; release clears this but leaves pressed set.
	 */
	public static byte[] held = new byte[129];
	public static long startTime;
	public static long nextTick;
	// the play mode handed to scripts; 0 is the only one
	public static int mode;
	static int frameInterval = 50;

	GameState() {
		setFullScreenMode(true);
	}

	public static void advance(boolean runActors) {
		if (runActors) {
			if (GameEngine.offsetDirty) {
				GameEngine.updateCamera();
			}
			GameEngine.updateScroll();
			// updateScroll may stop the game, and returning then skips drawing that frame.
			if (!CGame.running) {
				return;
			}
		}
		GameEngine.drawLayers(screen);
		CGame.canvas.repaint();
		// serviceRepaints waits for paint, so the next frame's drawing cannot overwrite the buffer
		// while it is being copied.
		CGame.canvas.serviceRepaints();
	}

	public void run() {
		nextTick = System.currentTimeMillis();
		while (CGame.running) {
			advance(true);
			// Deadlines step by frameInterval from the first tick rather than from now, so a late
			// frame is followed by shorter waits; while behind, wait stays at or below zero and
			// frames run without sleeping.
			long wait = nextTick - System.currentTimeMillis();
			if (wait > 0) {
				try {
					Thread.sleep(wait);
				} catch (InterruptedException e) {
				}
			}
			nextTick += frameInterval;
		}
		CGame.midlet.destroyApp(true);
		CGame.midlet.notifyDestroyed();
	}

	protected void paint(Graphics g) {
		if (GameEngine.loading) {
			int w = getWidth();
			int h = getHeight();
			g.setColor(0);
			g.fillRect(0, 0, w, h);
			g.setColor(0xffffff);
			g.drawRect(w / 8, h / 2 - 4, w * 3 / 4, 8);
			// The fill is three quarters of the width scaled by the percentage; e.g. width 240 at
			// 50 gives 180 * 50 / 100 = 90 pixels.
			g.fillRect(w / 8, h / 2 - 4, w * 3 / 4 * GameEngine.loadingProgress / 100, 8);
		} else if (ready && screen != null) {
			// ScreenBuffer keeps its height private, so it is derived from the pixel count.
			int h = screen.pixels.length / screen.width;
			if (screen.cachedImage == null) {
				screen.cachedImage = Image.createImage(screen.width, h);
			}
			screen.cachedImage.getGraphics().drawRGB(screen.pixels, 0, screen.width, 0, 0, screen.width, h, false);
			g.drawImage(screen.cachedImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
	}

	protected void keyPressed(int keyCode) {
		setKey(keyCode, true);
	}

	protected void keyReleased(int keyCode) {
		setKey(keyCode, false);
	}

	private void setKey(int keyCode, boolean down) {
		int action = getGameAction(keyCode);
		if (action > 0) {
			setKeyIndex(action, down);
		}
		// Codes 1-127 index the tables directly, so a key with a game action sets two entries, and
		// a code can share a slot with an action number.
		if (keyCode > 0 && keyCode < 128) {
			setKeyIndex(keyCode, down);
		}
	}

	private static void setKeyIndex(int i, boolean down) {
		if (down) {
			pressed[i] = 1;
			held[i] = 1;
			pressedAt[i] = frameCounter;
		} else {
			held[i] = 0;
			pressedAt[i] = 0;
		}
	}
}
