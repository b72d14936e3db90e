import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ActorTest {
	@Test
	void spawnRemoveCollideDepthOrderAndActiveArea() throws Exception {
		TestGame.writeBank("bank2");
		TestGame.boot(TestGame.code(63, 16, "bank2", 63, 11, 1), TestGame.code(
				// spawn green (depth 2) and blue (depth 1) at 20,20; spawn X and remove it at once;
				// two actors far off the screen, the second with an active area of 100 cells (step 1 loads the scene)
				63, 62, 0, 0, 49, 2, 30, 0, 49, 1, 48, 0, 53, 58, 0, 63, 36, 5, 63, 27, 53, 61, 0, 53, 74, 0,
				17, 5, 26, 0,
				// green: frame 1, collide (v1 = target, v2 = result); blue: frame 2
				18, 20, 20, 0, 25, 1, 63, 12, -1, 63, 36, 1, 21, 2, 17, 5, 34, 0,
				18, 20, 20, 0, 25, 2, 17, 5, 52, 0,
				// X counts v30; the far ones count v20 and v21 each frame they run
				11, 30, 50,
				34, 60, 0, 0, 0, 25, 0, 11, 20, 17, 5, 66, 0,
				63, 4, 100, 34, 60, 0, 0, 0, 25, 0, 11, 21, 17, 5, 82, 0));
		// Step 1 loads the scene, so the actors run on the two steps after it.
		TestGame.steps(3);
		assertEquals(TestGame.GREEN, TestGame.pixel(21, 21));
		assertEquals(2, TestGame.variable(1));
		assertEquals(1, TestGame.variable(2));
		assertEquals(3, TestGame.variable(5));
		// X is removed in the frame that spawned it, so its code never runs.
		assertEquals(0, TestGame.variable(30));
		// Over those two frames, the far actor without an active area ran once. The one with 100
		// cells ran on both.
		assertEquals(1, TestGame.variable(20));
		assertEquals(2, TestGame.variable(21));
	}
}
