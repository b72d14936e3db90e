/*
 * Drives ScreenBuffer directly: a fill bounded by the clip, a copy cut by the buffer's edges, and
 * a fill blended while tinted.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ScreenBufferTest {
	@Test
	void fillsAndCopiesInsideTheClipAndBlendsWhileTinted() {
		ScreenBuffer screen = new ScreenBuffer(8, 8);
		screen.setClip(2, 2, 4, 4);
		screen.setColor(255, 0, 0);
		screen.fillRect(0, 0, 8, 8);
		assertEquals(0xff0000, screen.pixels[2 * 8 + 2]);
		assertEquals(0xff0000, screen.pixels[5 * 8 + 5]);
		assertEquals(0, screen.pixels[1 * 8 + 2]);
		assertEquals(0, screen.pixels[2 * 8 + 6]);

		ScreenBuffer tiles = new ScreenBuffer(4, 4);
		tiles.setColor(0, 0, 255);
		tiles.fillRect(0, 0, 4, 4);
		screen.setClip(0, 0, 8, 8);
		// The 4x4 source at 5,-1 loses its top row and right column, so rows 0-2 turn blue in
		// columns 5-7 and row 3 keeps its 0.
		screen.drawBuffer(tiles, 5, -1);
		assertEquals(0x0000ff, screen.pixels[0 * 8 + 5]);
		assertEquals(0x0000ff, screen.pixels[2 * 8 + 7]);
		assertEquals(0, screen.pixels[3 * 8 + 7]);
		assertEquals(0xff0000, screen.pixels[2 * 8 + 4]);

		Sprite.setTint(50, 50);
		screen.setColor(0, 0, 254);
		screen.fillRect(2, 2, 1, 1);
		// Tint is reset at once so later code runs untinted; the 50/50 blend of 0x0000fe over red
		// gives 0x7f007f.
		Sprite.setTint(100, 0);
		assertEquals(0x7f007f, screen.pixels[2 * 8 + 2]);
	}
}
