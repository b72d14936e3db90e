import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class CameraTest {
	@Test
	void cameraFollowsAnActorWithinItsLimitsAndScrollsInOnlyNewColumns() throws Exception {
		SceneTest.writeScene();
		TestGame.boot(SceneTest.LOAD_SCENE, TestGame.code(
				// right limit at cell 30; an actor at cell 25,12 that the camera follows each frame
				63, 62, 0, 0, 63, 58, 30, 34, 25, 0, 12, 0, 63, 15, 17, 5, 12, 0));
		TestGame.steps(2);
		// Cell 10,5 is changed only after it is already on screen.
		GameEngine.mapDataBytes[10 + 5 * 40] = 1;
		TestGame.steps(80);
		// the camera eases towards the limit and stops short of it by less than a pixel
		assertEquals(240 - 88 << 7, GameEngine.cameraTargetX);
		assertEquals(63, GameEngine.cameraX);
		assertEquals(0, GameEngine.cameraY);
		// cell 29,5 scrolled in and is drawn; cell 10,5 was on screen and keeps its old green
		assertEquals(TestGame.BLUE, TestGame.pixel(29 * 8 - 63, 41));
		assertEquals(TestGame.GREEN, TestGame.pixel(10 * 8 - 63, 41));
	}
}
