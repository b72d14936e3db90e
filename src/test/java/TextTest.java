import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class TextTest {
	@Test
	void stringTableOperationsAndAlignedTextAndNumbers() throws Exception {
		// Resources are written before boot so they exist when the scripts load them.
		TestGame.writeBank("bank4");
		// Each entry ends with '|', which getString leaves off: a copy of "AA|" reads back as
		// "AA".
		TestGame.resource("t4.txt", TestGame.text("AA|", "A|", "........|", "A\u00ac5AA|", "........|",
				"........|", "AA AA AA AA AA|", "................|", "A^|",
				"AAAAAAAAAA|", "............|"));
		TestGame.boot(TestGame.code(63, 16, "bank4", 63, 11, 1), TestGame.code(
				63, 124, "t4", 63, 62, 0, 0,
				// s2 = "42", joined with s1; v0 = its length; s4 = copy of s0; s5 cleared, v1 = its length
				63, 142, 4, 42, 63, 13, 4, 3, 63, 177, 0, 4, 63, 80, 6, 2, 63, 79, 7, 63, 177, 1, 7,
				// v2, v3 = width of s3 (wider spacing after its first letter), v4 its height, in 1/64 cells;
				// s6 wrapped into s7 at one cell (16 pixels), v5 = lines; s9, one long word, wrapped into s10
				63, 83, 2, 5, 63, 17, 5, 3, 4, 63, 147, 1, 9, 8, 1, 21, 5, 63, 147, 1, 12, 11, 1,
				// each frame: 0 as three digits at 10,100; s0 centred on 88,60; s8 with 0 right-aligned at 150,150
				18, 10, 100, 0, 63, 32, 0, 3, 1, 0, 0, 18, 88, 60, 0, 27, 2, 1, 0, 18, -26, -70, 10,
				63, 31, 10, 0, 2, 0, 17, 5, 55, 0));
		TestGame.steps(3);
		assertEquals("42A", GameEngine.getString(2));
		assertEquals(3, TestGame.variable(0));
		assertEquals("AA", GameEngine.getString(4));
		assertEquals(0, TestGame.variable(1));
		// 36/64 of a 16-pixel cell is 9 pixels wide, and a height of 20 is 5 pixels.
		assertEquals(36, TestGame.variable(2));
		assertEquals(36, TestGame.variable(3));
		assertEquals(20, TestGame.variable(4));
		assertEquals("AA AA AA AA|AA", GameEngine.getString(7));
		assertEquals(2, TestGame.variable(5));
		// the forced break keeps every letter
		assertEquals("AAAAAAAAA|A", GameEngine.getString(10));
		// Each pair of checks pins an edge: a blue pixel inside the text and a white one just past
		// it.
		assertEquals(TestGame.BLUE, TestGame.pixel(10, 103));
		assertEquals(TestGame.BLUE, TestGame.pixel(16, 100));
		assertEquals(0xffffff, TestGame.pixel(17, 100));
		assertEquals(TestGame.BLUE, TestGame.pixel(86, 60));
		assertEquals(TestGame.BLUE, TestGame.pixel(90, 63));
		assertEquals(0xffffff, TestGame.pixel(85, 60));
		assertEquals(TestGame.BLUE, TestGame.pixel(147, 150));
		assertEquals(TestGame.BLUE, TestGame.pixel(151, 150));
		assertEquals(0xffffff, TestGame.pixel(146, 150));
	}
}
