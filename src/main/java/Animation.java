/*
 * Loads a frame table and a set of text renderers for a named resource pair, then draws frames
 * from a sprite sheet at positions shifted into the current view. The constructor reads the .anm
 * stream as a frame count, five shorts per frame, a renderer count byte and one short per
 * renderer. reset publishes this instance's renderers to GameEngine.fonts. The sheet is static, so
 * every instance draws from the sheet loaded last.
 */
import java.io.IOException;
import java.io.InputStream;

final class Animation {
	static boolean screenRelative;
	private static Sprite graphics;
	// x offset, y offset, width, height and SPRT segment of each frame
	private short[] frames;
	private TextRenderer[] fonts;

	Animation(String name, boolean keep) throws IOException {
		// With keep set, an already loaded sheet is reused; with none loaded yet, it is loaded
		// either way.
		if (!keep || graphics == null) {
			graphics = Sprite.loadSprite("/" + name + ".spr", true);
		}
		InputStream in = GameEngine.openResource("/" + name + ".anm");
		frames = new short[GameEngine.readShort(in) * 5];
		for (int i = 0; i < frames.length; i++) {
			frames[i] = (short) GameEngine.readShort(in);
		}
		fonts = new TextRenderer[in.read()];
		for (int i = 0; i < fonts.length; i++) {
			fonts[i] = new TextRenderer(this, GameEngine.readShort(in));
		}
		in.close();
		reset();
	}

	final void reset() {
		GameEngine.fonts = fonts;
	}

	final int getOffsetX(int frame) {
		return frames[frame * 5];
	}

	final int getOffsetY(int frame) {
		return frames[frame * 5 + 1];
	}

	final int getWidth(int frame) {
		return frames[frame * 5 + 2];
	}

	final int getHeight(int frame) {
		return frames[frame * 5 + 3];
	}

	final void drawAnimation(ScreenBuffer screen, int frame, int x, int y, boolean flip) {
		int i = frame * 5;
		if (screenRelative) {
			screen.setClip(0, 0, GameEngine.viewWidth, GameEngine.viewHeight);
		} else {
			screen.setClip(GameEngine.offsetLeft, GameEngine.offsetTop, GameEngine.clipWidth, GameEngine.clipHeight);
			x += GameEngine.offsetLeft;
			y += GameEngine.offsetTop;
		}
		// When flipped, the x offset is subtracted instead of added, mirroring the frame about x;
		// the fifth short picks the sheet segment.
		graphics.drawFrame(screen, flip ? x - frames[i] : x + frames[i], y + frames[i + 1], frames[i + 4],
				flip ? 1 : 0, false);
	}

	/**
	 * True only when the w by h box overlaps the clip on both axes; a box whose right edge x + w
	 * equals clipLeft does not count.
	 */
	static boolean isOnScreen(ScreenBuffer screen, int x, int y, int w, int h) {
		return x < screen.clipRight && x + w > screen.clipLeft && y < screen.clipBottom && y + h > screen.clipTop;
	}
}
