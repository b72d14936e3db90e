import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ParallaxTest {
	@Test
	void rowsScrollByTheirFactorsAndARowLayerDrawsOverThem() throws Exception {
		// a 40x30 map of 8-pixel tiles red, green, blue by column; row 3 is shifted by one column
		int[] cells = new int[40 * 30];
		for (int i = 0; i < cells.length; i++)
			cells[i] = (i % 40 + (i / 40 == 3 ? 1 : 0)) % 3;
		TestGame.writeBank("bank7");
		TestGame.resource("ts7.bmp", TestGame.tiles(8, TestGame.RED, TestGame.GREEN, TestGame.BLUE));
		TestGame.resource("m7.bin", TestGame.map(40, 30, 8, cells, null));
		int[] scene = TestGame.code(
				// view mode 4, row factors at 30, row layer (map row 3 over row 5) at 27, camera on cell 25;
				// each frame a green frame on cell 26,2
				63, 30, 4, 63, 113, 30, 0, 63, 114, 0, 27, 0, 63, 62, 25, 0, 34, 26, 0, 2, 0, 25, 1, 17, 5, 16, 0,
				3, 5, 0);
		int[] script = new int[scene.length + 60];
		System.arraycopy(scene, 0, script, 0, scene.length);
		// rows 0 and 3 stay still (factor 0), the others move with the camera (factor 1024)
		for (int row = 0; row < 30; row++)
			script[scene.length + 2 * row + 1] = row == 0 || row == 3 ? 0 : 4;
		TestGame.boot(TestGame.code(63, 16, "bank7", 51, "ts7", 48, "m7", 63, 11, 1), script);
		TestGame.steps(3);
		// Camera on cell 25 gives 25 * 8 = 200, minus 88 = 112.
		assertEquals(112, GameEngine.cameraX);
		// row 0 shows the map from x 72 (column 9), row 1 from x 112 (column 14)
		assertEquals(TestGame.RED, TestGame.pixel(1, 1));
		assertEquals(TestGame.BLUE, TestGame.pixel(1, 9));
		// at row 5 the layer draws row 3 from column 9 over the background from column 14, but not its tile 0
		assertEquals(TestGame.GREEN, TestGame.pixel(1, 41));
		assertEquals(TestGame.BLUE, TestGame.pixel(9, 41));
		assertEquals(TestGame.GREEN, TestGame.pixel(17, 41));
		// the frame at world 212,20 shows at 100,20 over the blue column 26
		assertEquals(TestGame.GREEN, TestGame.pixel(101, 21));
	}
}
