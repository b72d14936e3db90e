import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class SceneTest {
	static final int CYAN = 0x00ffff;
	static final int YELLOW = 0xffff00;

	// a 40x30 map of 8-pixel tiles: cell c,r holds tile 1 + c % 3 (red, green, blue after the one
	// overlay tile) and collision flag c; the second layer, all tile 0, is cyan
	static void writeScene() throws Exception {
		int[] cells = new int[40 * 30];
		int[] flags = new int[40 * 30];
		for (int i = 0; i < cells.length; i++) {
			// i % 40 is the column, so the tile depends only on the column.
			cells[i] = 1 + i % 40 % 3;
			flags[i] = i % 40;
		}
		// Cell 0,0 holds tile 0, and the pixel checked at 3,3 shows the cyan second layer.
		cells[0] = 0;
		TestGame.writeBank("bank6");
		TestGame.resource("ts6.bmp", TestGame.tiles(8, TestGame.RED, TestGame.GREEN, TestGame.BLUE));
		TestGame.resource("ov6.bmp", TestGame.tiles(8, YELLOW));
		TestGame.resource("l6.bmp", TestGame.tiles(8, CYAN));
		TestGame.resource("m6.bin", TestGame.map(40, 30, 8, cells, flags));
		TestGame.resource("m6b.bin", TestGame.map(40, 30, 8, new int[40 * 30], null));
	}

	static final int[] LOAD_SCENE = TestGame.code(63, 16, "bank6", 51, "ts6", 48, "m6", 63, 0, "ov6", 54, "l6",
			55, "m6b", 63, 11, 1);

	@Test
	void sceneLoadsItsLayersAndReadsAndWritesTilesAndFlags() throws Exception {
		writeScene();
		TestGame.boot(LOAD_SCENE, TestGame.code(
				// camera at the top left; at cell 4,2 read its flag into v0; flag of 6,2 = 99; tile of 4,2 = 1
				63, 62, 0, 0, 34, 4, 0, 2, 0, 44, 0, 0, -1, 5, 21, 0, 63, 88, 6, 2, 99, 63, 78, 1, 17, 5, 24, 0));
		TestGame.steps(3);
		assertEquals(CYAN, TestGame.pixel(3, 3));
		// Pixel x 9 is in column 1 (green), 23 in column 2 (blue), and 24 in column 3 (red).
		assertEquals(TestGame.GREEN, TestGame.pixel(9, 1));
		assertEquals(TestGame.BLUE, TestGame.pixel(23, 7));
		assertEquals(TestGame.RED, TestGame.pixel(24, 0));
		// The flag of a cell equals its column, so cell 4,2 reads 4.
		assertEquals(4, TestGame.variable(0));
		assertEquals(99, GameEngine.collisionMap[6 + 2 * 40]);
		// Cell 4,2 was tile 1 + 4 % 3 = 2 (green) and now holds tile 1 (red).
		assertEquals(TestGame.RED, TestGame.pixel(36, 20));
	}
}
