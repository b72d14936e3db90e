import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class FrameTest {
	@Test
	void placeMoveAnimateBoundsAndSensors() throws Exception {
		TestGame.writeBank("bank3");
		TestGame.boot(TestGame.code(63, 16, "bank3", 63, 11, 1), TestGame.code(
				63, 62, 0, 0, 53, 17, 0, 53, 61, 0, 53, 83, 0, 17, 5, 13, 0,
				// M: cell 2,3; v0 = x in 1/64 cells; move 1 cell right and up; v1, v2 = cell; to 4,2 cells;
				// v3 = x; bounds one cell around it; next frame v5, v6 = collision with A
				34, 2, 0, 3, 0, 63, 28, 0, 9, 64, -64, 63, 33, 1, 63, 34, 2, 35, 0, 1, 128, 0, 63, 28, 3,
				63, 154, -64, -64, 64, 64, 17, 63, 12, -1, 21, 5, 63, 36, 6, 17, 5, 57, 0,
				// A at 56,40 steps frames 1 and 2, one a frame; v7 = the step shown
				34, 3, 0, 2, 0, 43, 1, 2, 1, 1, 1, 63, 67, 1, 2, 1, 0, 21, 7, 5, 66, 0,
				// S far away but with sensors on the first cell: counts v20 each frame
				63, 4, -2, 34, 60, 0, 0, 0, 25, 0, 63, 74, 0, 1, 0, 1, 11, 20, 17, 5, 99, 0));
		TestGame.steps(2);
		// 160 / 64 = 2.5, which is the centre of cell 2.
		assertEquals(160, TestGame.variable(0));
		// Moving one cell right and up from 2,3 gives cell 3,2.
		assertEquals(3, TestGame.variable(1));
		assertEquals(2, TestGame.variable(2));
		// 256 is 4 * 64, with no added half cell, unlike the 160 above.
		assertEquals(256, TestGame.variable(3));
		assertEquals(TestGame.GREEN, TestGame.pixel(57, 41));
		TestGame.steps(1);
		// A shows a different frame on each step, so the colour at 57,41 alternates.
		assertEquals(TestGame.BLUE, TestGame.pixel(57, 41));
		assertEquals(0, TestGame.variable(7));
		TestGame.steps(1);
		assertEquals(TestGame.GREEN, TestGame.pixel(57, 41));
		assertEquals(1, TestGame.variable(7));
		assertEquals(1, TestGame.variable(5));
		assertEquals(2, TestGame.variable(6));
		// S keeps counting every frame even though it is far off the screen.
		assertEquals(3, TestGame.variable(20));
	}
}
