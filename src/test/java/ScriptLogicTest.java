import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ScriptLogicTest {
	@Test
	void arithmeticBranchesTablesCallsAndLocals() throws Exception {
		TestGame.boot(TestGame.code(
				// v0 = ((7 + 5) * 3 / 4 % 4 << 4 | 3) ^ 1; local 0 = 5 + v0; skip v1 = 99 when local 0 < 30
				0, 0, 7, 10, 0, 5, 23, 0, 3, 24, 0, 4, 63, 97, 0, 4, 30, 0, 4, 63, 69, 0, 3, 63, 166, 0, 1,
				0, 60, 5, 74, 60, 0, 14, 60, 30, 1, 1, 4, 0, 1, 99,
				// jump table on 2 over 1..3 sets v2 = 22; keyed table on 7 sets v3 = 7
				37, 2, 1, 0, 3, 0, 26, 0, 8, 0, 14, 0, 20, 0, 0, 2, 11, 5, 77, 0, 0, 2, 22, 5, 77, 0, 0, 2, 33,
				5, 77, 0, 0, 2, 44, 63, 20, 7, 2, 0, 5, 0, 14, 0, 7, 0, 20, 0, 0, 3, 1, 5, 105, 0, 0, 3, 5, 5,
				105, 0, 0, 3, 7,
				// call a routine that sets v11 = 77; write and read the data table; sqrt 100; random % 3
				7, 151, 0, 38, 100, 155, 0, 1, 29, 4, 155, 0, 1, 39, 120, 155, 0, 1, 28, 5, 155, 0, 1,
				63, 66, 6, 159, 0, 0, 63, 51, 100, 10, 21, 7, 63, 9, 8, 3,
				// spawn a child, set its local 0 to 42 and end; the child copies it and its parent id
				53, 163, 0, 0, 128, 42, 50, 0, 11, 77, 15, 0, 0, 0, 0, 4, 3, 2, 1, 64, 9, 60, 63, 131, 10, 50));
		TestGame.steps(1);
		// (7 + 5) * 3 / 4 = 9; 9 % 4 = 1; 1 << 4 = 16; 16 | 3 = 19; 19 ^ 1 = 18.
		assertEquals(18, TestGame.variable(0));
		// local 0 is 5 + 18 = 23, which is below 30, so the write of 99 is skipped.
		assertEquals(0, TestGame.variable(1));
		assertEquals(22, TestGame.variable(2));
		assertEquals(7, TestGame.variable(3));
		assertEquals(77, TestGame.variable(11));
		assertEquals(100, TestGame.variable(4));
		assertEquals(120, TestGame.variable(5));
		// The bytes 4, 3, 2, 1 read back low byte first as 0x01020304.
		assertEquals(0x01020304, TestGame.variable(6));
		assertEquals(10, TestGame.variable(7));
		assertTrue(TestGame.variable(8) >= 0 && TestGame.variable(8) < 3);
		assertEquals(42, TestGame.variable(9));
		// The parent id is 0.
		assertEquals(0, TestGame.variable(10));
	}
}
