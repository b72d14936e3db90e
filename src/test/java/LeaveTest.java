/*
 * Checks two ways a script ends the game: a bare quit clears CGame.running after one step, and a
 * text line handed over as a URL reaches the emulator's message listener before the loop stops.
 */
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.microemu.app.ui.Message;

class LeaveTest {
	@Test
	void quitStopsTheLoopAndAUrlIsHandedToTheDeviceBeforeExit() throws Exception {
		TestGame.boot(TestGame.code(63, 24));
		TestGame.steps(1);
		assertFalse(CGame.running);

		List<String> shown = new CopyOnWriteArrayList<>();
		// The listener is added before the second boot so the URL message is caught.
		Message.addListener((level, title, text, error) -> shown.add(text));
		TestGame.writeBank("bank14");
		TestGame.resource("t14.txt", TestGame.text("http://example.org/|"));
		TestGame.boot(TestGame.code(63, 16, "bank14", 63, 11, 1),
				TestGame.code(63, 124, "t14", 63, 240, 126, 2, 17));
		TestGame.steps(2);
		assertFalse(CGame.running);
		assertTrue(shown.toString().contains("http://example.org/"), shown.toString());
	}
}
