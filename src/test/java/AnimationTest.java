import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class AnimationTest {
	static final int RED = 0xff0000;
	static final int BLUE = 0x0000ff;

	// frame 0: a 2x2 red square one pixel left of and two above the actor; font 0 starts at frame 1,
	// its 'A' (frame 34) a 3x4 blue block
	static void writeBank(String name) throws Exception {
		int[][] frames = new int[35][];
		frames[0] = new int[] { -1, -2, 2, 2, 0 };
		frames[34] = new int[] { 0, -2, 3, 4, 1 };
		TestGame.resource(name + ".spr", TestGame.sprite(new int[] { RED, BLUE }, new int[] { 2, 2, 0 },
				new int[] { 3, 4, 1 }));
		TestGame.resource(name + ".anm", TestGame.bank(1 + 448, frames, 1));
	}

	@Test
	void sceneBankDrawsActorFramesAndMeasuresAndDrawsText() throws Exception {
		writeBank("bank1");
		TestGame.resource("t1.txt", TestGame.text("AA|", "A|A|"));
		TestGame.boot(TestGame.code(63, 16, "bank1", 63, 11, 1),
				TestGame.code(63, 124, "t1", 63, 62, 0, 0,
						18, 40, 50, 0, 25, 0,
						18, 60, 50, 0, 27, 2, 0, 0, 17, 5, 9, 0));
		TestGame.steps(3);
		assertEquals(RED, TestGame.pixel(39, 48));
		assertEquals(RED, TestGame.pixel(40, 49));
		assertEquals(0xffffff, TestGame.pixel(41, 49));
		assertEquals(5, GameEngine.getStringWidth(0));
		assertEquals(10, GameEngine.getStringHeight(1));
		// "AA" from x 60: glyphs at 60 and 62, 4 rows from the line's top
		assertEquals(BLUE, TestGame.pixel(60, 50));
		assertEquals(BLUE, TestGame.pixel(64, 53));
		assertEquals(0xffffff, TestGame.pixel(65, 50));
		assertEquals(0xffffff, TestGame.pixel(60, 54));
	}
}
