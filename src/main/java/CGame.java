/*
 * Starts the game once: it stores itself and a new GameState canvas in static fields, shows the
 * canvas, hands its size to GameEngine, sets SoundPlayer options and ScriptActor up, then runs the
 * canvas on a new thread. destroyApp clears running and releases any sound player.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class CGame extends MIDlet implements PlayerListener {
	public static CGame midlet;
	public static GameState canvas;
	public static boolean running;
	public static SoundPlayer soundPlayer;
	public static boolean soundEnabled = true;
	public static PlayerListener playerListener;

	protected void startApp() {
		// startApp is called again on resume after pauseApp, and this return keeps a single canvas
		// and a single game thread.
		if (midlet != null) {
			return;
		}
		midlet = this;
		playerListener = this;
		canvas = new GameState();
		Display.getDisplay(this).setCurrent(canvas);
		GameEngine.viewWidth = canvas.getWidth();
		GameEngine.viewHeight = canvas.getHeight();
		// MicroEmulator's MMAPI holds a player for each of eight sounds and plays them at once
		SoundPlayer.channelCount = 8;
		SoundPlayer.flags = 0;
		running = true;
		GameState.startTime = System.currentTimeMillis();
		ScriptActor.initialize();
		new Thread(canvas).start();
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		running = false;
		if (soundPlayer != null) {
			soundPlayer.release();
		}
	}

	// the game waits on no player event
	public void playerUpdate(Player player, String event, Object eventData) {
	}
}
