/*
 * Sends key events through the canvas and reads script counters, checking that a press released
 * before the next step still counts and that a held key counts on each step it stays down.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.jupiter.api.Test;

class KeyTest {
	@Test
	void pressesAreConsumedHeldKeysRepeatAndSwitchesClear() throws Exception {
		TestGame.boot(TestGame.code(
				// FIRE pressed: v0++; DOWN held: v1++; '2' pressed: call v2++; '4' held: call v3++; '5' went down: v4++
				19, 8, 26, 0, 47, 6, 32, 0, 63, 54, 50, 38, 0, 63, 82, 52, 41, 0, 46, 53, 44, 0, 17, 5, 0, 0,
				11, 0, 17, 5, 0, 0, 11, 1, 17, 5, 0, 0, 11, 2, 15, 11, 3, 15, 11, 4, 17, 5, 0, 0));
		TestGame.steps(1);
		int fire = CGame.canvas.getKeyCode(Canvas.FIRE);
		TestGame.press(fire);
		TestGame.release(fire);
		// Press and release both land between steps; pressed keeps its 1 after release, so the
		// script still sees FIRE.
		TestGame.steps(2);
		assertEquals(1, TestGame.variable(0));
		int down = CGame.canvas.getKeyCode(Canvas.DOWN);
		TestGame.press(down);
		TestGame.steps(2);
		TestGame.release(down);
		TestGame.steps(1);
		assertEquals(2, TestGame.variable(1));
		TestGame.press(Canvas.KEY_NUM2);
		TestGame.release(Canvas.KEY_NUM2);
		TestGame.steps(2);
		assertEquals(1, TestGame.variable(2));
		TestGame.press(Canvas.KEY_NUM4);
		TestGame.steps(2);
		TestGame.release(Canvas.KEY_NUM4);
		TestGame.steps(1);
		assertEquals(2, TestGame.variable(3));
		// '5' is never released, yet the went-down check counts it once over two steps.
		TestGame.press(Canvas.KEY_NUM5);
		TestGame.steps(2);
		assertEquals(1, TestGame.variable(4));
	}
}
