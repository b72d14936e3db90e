import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.Test;

class InsetTest {
	@Test
	void insetsClipTheMapAndAColumnTableRepeatsAColumn() throws Exception {
		SceneTest.writeScene();
		TestGame.boot(SceneTest.LOAD_SCENE, TestGame.code(
				// insets of one tile on each side and a green frame on cell 3,2; next frame a table of 22 columns
				// that all show column 5; next frame an inset of one tile on the right only, taken on the next step
				63, 62, 0, 0, 63, 157, 64, 64, 64, 64, 34, 3, 0, 2, 0, 25, 1, 17, 63, 228, 22, 34, 0, 17, 63, 158, 0,
				0, 64, 0, 17, 5, 30, 0,
				5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5));
		TestGame.steps(2);
		// 160 is the full width of 176 less two 8 pixel insets. The 168 below leaves only the
		// right inset.
		assertEquals(160, GameEngine.clipWidth);
		// This is the map's 320 pixels in 1/128 pixels, minus half the clip width: 160 << 6 equals
		// 80 << 7.
		assertEquals((40 * 8 << 7) - (160 << 6), GameEngine.cameraLimitRight);
		// the camera keeps its centre, so the clipped view starts at world 8,8 drawn at screen 8,8
		assertEquals(8, GameEngine.cameraX);
		assertEquals(TestGame.GREEN, TestGame.pixel(9, 9));
		assertEquals(TestGame.BLUE, TestGame.pixel(17, 9));
		assertNotEquals(TestGame.RED, TestGame.pixel(1, 9));
		// the frame sits at its cell's centre (world 28,20), not one inset up and left of it
		assertEquals(TestGame.GREEN, TestGame.pixel(29, 21));
		TestGame.steps(1);
		// Every table entry shows column 5, and column 5 holds tile 1 + 5 % 3, which is blue.
		assertEquals(TestGame.BLUE, TestGame.pixel(9, 9));
		assertEquals(TestGame.BLUE, TestGame.pixel(17, 9));
		// The right-only inset is set on one step and takes effect on the next.
		TestGame.steps(2);
		assertEquals(0, GameEngine.offsetLeft);
		assertEquals(8, GameEngine.offsetRight);
		assertEquals(168, GameEngine.clipWidth);
	}
}
