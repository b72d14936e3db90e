import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class RedrawTest {
	@Test
	void areaRedrawDrawsAFlippedTileCutByTheViewsBottomEdge() throws Exception {
		// tile 1: four red rows over four blue rows; every cell shows it flipped upside down
		int[] pixels = new int[16 * 8];
		for (int i = 0; i < pixels.length; i++)
			pixels[i] = i % 16 < 8 ? 0 : i < 64 ? 1 : 2;
		int[] cells = new int[40 * 30];
		// 128 is the flip bit the script comment refers to, added to tile 1.
		Arrays.fill(cells, 128 | 1);
		TestGame.writeBank("bank8");
		TestGame.resource("ts8.bmp", TestGame.bmp(16, 8, new int[] { 0, TestGame.RED, TestGame.BLUE }, pixels));
		TestGame.resource("m8.bin", TestGame.map(40, 30, 8, cells, null));
		TestGame.boot(TestGame.code(63, 16, "bank8", 51, "ts8", 48, "m8", 63, 11, 1), TestGame.code(
				// camera 2 pixels down, so map row 27 spans screen rows 214-221; each frame a green box at the
				// bottom left, then the map redrawn over it
				63, 62, 0, 14, 18, 0, -8, 8, 32, 0, -1, 0, 33, 0, 0, 128, 0, 128, 0, 0, 0, 0, 0, 63, 37, 17, 5, 4, 0));
		TestGame.steps(2);
		assertEquals(2, GameEngine.cameraY);
		// Row 27 begins at 27 * 8 - 2 = 214. Flipped, its blue rows fill 214-217 and red starts at
		// 218.
		assertEquals(TestGame.BLUE, TestGame.pixel(1, 217));
		assertEquals(TestGame.RED, TestGame.pixel(1, 218));
		assertEquals(TestGame.RED, TestGame.pixel(9, 219));
	}
}
