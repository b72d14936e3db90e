import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class SettingsTest {
	@Test
	void iniLinesResourceCheckAndGmgPair() throws Exception {
		TestGame.writeBank("bank12");
		TestGame.resource("t12.txt", TestGame.text("..........|", "..........|"));
		TestGame.resource("ini", "zero\nt\nHello\n42\nhttp://b\n".getBytes("ISO-8859-1"));
		TestGame.resource("gmg", "t\nhttp://a\n".getBytes("ISO-8859-1"));
		TestGame.boot(TestGame.code(63, 16, "bank12", 63, 11, 1), TestGame.code(63, 124, "t12",
				// v0 = number on ini line 3; s0 = ini line 2, v1 its length; v2, v3 = /ini and /nothere exist;
				// s1 = the /gmg value, v4 = whether it was set
				63, 194, 0, 21, 0, 63, 194, 1, 2, 2, 21, 1, 63, 194, 2, "ini", 21, 2, 63, 194, 2, "nothere", 21, 3,
				63, 239, 3, 21, 4, 50));
		TestGame.steps(2);
		assertEquals(42, TestGame.variable(0));
		assertEquals("Hello", GameEngine.getString(0));
		assertEquals(5, TestGame.variable(1));
		assertEquals(1, TestGame.variable(2));
		// A resource that is missing reads as 0.
		assertEquals(0, TestGame.variable(3));
		// The value is the second line of /gmg.
		assertEquals("http://a", GameEngine.getString(1));
		assertEquals(1, TestGame.variable(4));
	}
}
