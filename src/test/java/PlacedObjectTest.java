import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class PlacedObjectTest {
	@Test
	void placedFramesDrawInDepthOrderAndAreRemovedByCell() throws Exception {
		TestGame.writeBank("bank13");
		TestGame.boot(TestGame.code(63, 16, "bank13", 63, 11, 1), TestGame.code(
				// spawn A at depth 5; A places blue frames at 20,20 (depth 1) and 40,20 (depth 9) and draws
				// green at both each frame; frame 4: remove the object in cell 2,1 (v0 = count); frame 5:
				// remove the one in the cell probed at 20,20 (v2 = count)
				63, 62, 0, 0, 49, 5, 12, 0, 17, 5, 8, 0,
				18, 20, 20, 0, 63, 125, 2, 1, 18, 40, 20, 0, 63, 125, 2, 9,
				18, 20, 20, 0, 25, 1, 18, 40, 20, 0, 25, 1, 17, 18, 20, 20, 0, 25, 1, 18, 40, 20, 0, 25, 1, 17,
				63, 126, 2, 1, 21, 0, 18, 20, 20, 0, 25, 1, 18, 40, 20, 0, 25, 1, 17,
				18, 20, 20, 0, 44, 0, 0, -1, 5, 63, 149, 21, 2, 18, 20, 20, 0, 25, 1, 18, 40, 20, 0, 25, 1, 17,
				18, 20, 20, 0, 25, 1, 18, 40, 20, 0, 25, 1, 17, 5, 99, 0));
		TestGame.steps(3);
		// A at depth 5 draws over the depth 1 frame at 20,20.
		assertEquals(TestGame.GREEN, TestGame.pixel(21, 21));
		// The depth 9 frame at 40,20 covers A's green.
		assertEquals(TestGame.BLUE, TestGame.pixel(41, 21));
		TestGame.steps(1);
		assertEquals(1, TestGame.variable(0));
		// With the object in cell 2,1 gone, A's green shows at 40,20, so that object was the depth
		// 9 frame.
		assertEquals(TestGame.GREEN, TestGame.pixel(41, 21));
		TestGame.steps(1);
		// The second removal, by the probed cell, also finds exactly one object.
		assertEquals(1, TestGame.variable(2));
	}
}
