/*
 * A row-major RGB pixel array, index row * width + x, with a clip rectangle that bounds every fill
 * and copy. setClip clamps the rectangle to the buffer, and fillRect and drawBuffer clamp their
 * own rectangle to the clip. Fills blend through Sprite while tinting is on; copies never blend.
 */
import javax.microedition.lcdui.Image;

final class ScreenBuffer {
	public int[] pixels;
	public int width;
	private int height;
	public int clipLeft;
	public int clipTop;
	public int clipRight;
	public int clipBottom;
	public int fillColor;
	// per-pixel layer values, written with layerValue by sprites and pictures once allocated
	public byte[] layers;
	public byte layerValue;
	public boolean layerUsed;
	public Image cachedImage;

	ScreenBuffer(int width, int height) {
		this.width = width;
		this.height = height;
		pixels = new int[width * height];
		setClip(0, 0, width, height);
	}

	/**
	 * Near edges are clamped to 0 and far edges to the size; e.g. setClip(6, 0, 4, 8) on an 8-wide
	 * buffer gives clipLeft 6, clipRight 8.
	 */
	final void setClip(int x, int y, int w, int h) {
		clipLeft = x < 0 ? 0 : x;
		clipTop = y < 0 ? 0 : y;
		clipRight = x + w > width ? width : x + w;
		clipBottom = y + h > height ? height : y + h;
	}

	final void setColor(int red, int green, int blue) {
		// Components are not masked, so each must be 0-255 or it spills into its neighbour.
		fillColor = red << 16 | green << 8 | blue;
	}

	final void fillRect(int x, int y, int w, int h) {
		int left = x < clipLeft ? clipLeft : x;
		int right = x + w > clipRight ? clipRight : x + w;
		int top = y < clipTop ? clipTop : y;
		int bottom = y + h > clipBottom ? clipBottom : y + h;
		for (int row = top; row < bottom; row++) {
			for (int p = row * width + left; p < row * width + right; p++) {
				pixels[p] = Sprite.tinted ? Sprite.blendColors(fillColor, pixels[p]) : fillColor;
			}
		}
	}

	/**
	 * Each clipped row copies from source offset (row - y) * source.width + left - x; e.g. drawn
	 * at 5,-1, screen row 0 reads source row 1. The left < right test skips empty spans, for which
	 * arraycopy would get a negative length.
	 */
	final void drawBuffer(ScreenBuffer source, int x, int y) {
		int left = x < clipLeft ? clipLeft : x;
		int right = x + source.width > clipRight ? clipRight : x + source.width;
		int top = y < clipTop ? clipTop : y;
		int bottom = y + source.height > clipBottom ? clipBottom : y + source.height;
		for (int row = top; row < bottom && left < right; row++) {
			System.arraycopy(source.pixels, (row - y) * source.width + left - x, pixels, row * width + left, right - left);
		}
	}

	// frame interval in milliseconds
	final void setTimer(int interval) {
		// The interval lives on GameState, so it sets the main loop's pace, not anything of this
		// buffer.
		GameState.frameInterval = interval;
	}
}
