/*
 * Boots a script that loads a bank and a two-line text, draws an actor frame and a line of text,
 * then checks pixels of both and the measured string sizes.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class AnimationTest {
	@Test
	void sceneBankDrawsActorFramesAndMeasuresAndDrawsText() throws Exception {
		TestGame.writeBank("bank1");
		TestGame.resource("t1.txt", TestGame.text("AA|", "A|A|"));
		TestGame.boot(TestGame.code(63, 16, "bank1", 63, 11, 1),
				TestGame.code(63, 124, "t1", 63, 62, 0, 0,
						18, 40, 50, 0, 25, 0,
						18, 60, 50, 0, 27, 2, 0, 0, 17, 5, 9, 0));
		TestGame.steps(3);
		// Red at 39,48 and 40,49 but white at 41,49 bound the frame drawn for the actor placed at
		// 40,50.
		assertEquals(TestGame.RED, TestGame.pixel(39, 48));
		assertEquals(TestGame.RED, TestGame.pixel(40, 49));
		assertEquals(0xffffff, TestGame.pixel(41, 49));
		assertEquals(5, GameEngine.getStringWidth(0));
		assertEquals(10, GameEngine.getStringHeight(1));
		// "AA" from x 60: glyphs at 60 and 62, 4 rows from the line's top
		assertEquals(TestGame.BLUE, TestGame.pixel(60, 50));
		assertEquals(TestGame.BLUE, TestGame.pixel(64, 53));
		assertEquals(0xffffff, TestGame.pixel(65, 50));
		assertEquals(0xffffff, TestGame.pixel(60, 54));
	}
}
