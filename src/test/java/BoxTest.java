import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class BoxTest {
	@Test
	void filledAndOutlinedBoxesTintsAndLayerValue() throws Exception {
		TestGame.boot(TestGame.code(63, 11, 1), TestGame.code(
				// each frame: no tint; a blue 16x16 box at 10,10 and a red outline at 40,10; tint 50/50 and a
				// black box at 70,10; blue channel untinted and a black box at 100,10; layer value 3
				63, 62, 0, 0, 36, 100, 0, 32, 0, 0, -1, 18, 10, 10, 0, 33, 0, 0, 64, 0, 64, 0, 0, 0, 0, 0,
				32, -1, 0, 0, 18, 40, 10, 0, 33, 1, 0, 64, 0, 64, 0, 0, 0, 0, 0,
				36, 50, 50, 32, 0, 0, 0, 18, 70, 10, 0, 33, 0, 0, 64, 0, 64, 0, 0, 0, 0, 0,
				63, 153, 2, 100, 0, 18, 100, 10, 0, 33, 0, 0, 64, 0, 64, 0, 0, 0, 0, 0, 63, 105, 3, 17, 5, 4, 0));
		TestGame.steps(2);
		assertEquals(TestGame.BLUE, TestGame.pixel(10, 10));
		assertEquals(TestGame.BLUE, TestGame.pixel(25, 25));
		// A 16x16 box at 10,10 covers pixels 10-25.
		assertEquals(0xffffff, TestGame.pixel(26, 26));
		assertEquals(TestGame.RED, TestGame.pixel(40, 17));
		assertEquals(TestGame.RED, TestGame.pixel(55, 25));
		// 47,17 lies inside the outline and keeps the white background.
		assertEquals(0xffffff, TestGame.pixel(47, 17));
		// Black tinted 50/50 over white gives 255 * 50 / 100 = 127 in each channel.
		assertEquals(0x7f7f7f, TestGame.pixel(75, 15));
		// With blue excluded from the tint, the blue channel takes the box's 0 and the other
		// channels stay at 127.
		assertEquals(0x7f7f00, TestGame.pixel(105, 15));
		assertEquals(3, GameState.screen.layerValue);
	}
}
