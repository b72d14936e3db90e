/*
 * Inside the loading screen, saves a data slot to the record store, overwrites it, loads it back,
 * and checks both result flags, the restored value and the stored byte.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.Test;

class SaveTest {
	@Test
	void saveDataGoesToTheRecordStoreAndComesBack() throws Exception {
		TestGame.boot(TestGame.code(
				// with the loading screen: slot 3 = 7, save (v1 = result); slot 3 = 9; load (v2 = result); v0 = slot 3
				63, 225, 63, 2, 7, 3, 63, 38, 21, 1, 63, 2, 9, 3, 63, 225, 63, 39, 21, 2, 63, 3, 0, 3, 50));
		TestGame.steps(1);
		assertEquals(1, TestGame.variable(1));
		assertEquals(1, TestGame.variable(2));
		assertEquals(7, TestGame.variable(0));
		// Slot 3's saved value sits at byte 6 of record 1.
		assertEquals(7, RecordStore.openRecordStore("Elocom", false).getRecord(1)[6]);
		// Ending the loading screen leaves progress at 95 and clears the loading flag.
		assertEquals(95, GameEngine.loadingProgress);
		assertFalse(GameEngine.loading);
	}
}
