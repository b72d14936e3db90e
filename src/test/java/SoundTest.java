import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.Test;

class SoundTest {
	@Test
	void soundMapPlayersStartLoopStopAndMute() throws Exception {
		// s.map: eight channels hold sound ids 0-7 (-1 past the first two), track t plays on channel t;
		// sound 0 and 1 are WAV (type 7)
		byte[] map = new byte[48 + 16 + 1 + 2];
		for (int k = 0; k < 8; k++) {
			map[48 + k] = (byte) (k < 2 ? k : -1);
			map[56 + k] = (byte) k;
		}
		map[64] = 2;
		map[65] = map[66] = 7;
		TestGame.resource("s.map", map);
		AudioFormat format = new AudioFormat(8000, 8, 1, true, false);
		ByteArrayOutputStream wav = new ByteArrayOutputStream();
		// This is one second of 8-bit mono silence at 8000 Hz.
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[8000]), format, 8000),
				AudioFileFormat.Type.WAVE, wav);
		TestGame.resource("0", wav.toByteArray());
		TestGame.resource("1", wav.toByteArray());
		TestGame.boot(TestGame.code(
				// play track 1 once; next frame mute; next frame sound on and play it again, looping, each frame
				63, 172, 0, 63, 5, 1, 17, 63, 41, 0, 17, 63, 41, 1, 63, 172, 3, 63, 5, 1, 17, 5, 17, 0));
		TestGame.steps(1);
		// The two WAV sounds give one clip each.
		assertEquals(2, NullSoundCard.clips.size());
		// A loop count of 1 plays the track once.
		assertEquals(1, SoundPlayer.loopCount);
		assertTrue(NullSoundCard.clips.get(1).isRunning());
		assertFalse(NullSoundCard.clips.get(0).isRunning());
		TestGame.steps(1);
		assertFalse(CGame.soundEnabled);
		// Muting stops the running clip.
		assertFalse(NullSoundCard.clips.get(1).isRunning());
		TestGame.steps(1);
		assertTrue(NullSoundCard.clips.get(1).isRunning());
		// A loop count of -1 repeats without end.
		assertEquals(-1, SoundPlayer.loopCount);
		// one player at a time (flag 128): each frame's request for the same track closes the last frame's player
		int made = NullSoundCard.clips.size();
		SoundPlayer.flags = 128;
		// Clearing the player makes the next request create a new one under flag 128.
		CGame.soundPlayer = null;
		TestGame.steps(2);
		// Two steps create two new clips, and the first is closed when the second opens.
		assertEquals(made + 2, NullSoundCard.clips.size());
		assertFalse(NullSoundCard.clips.get(made).isOpen());
		assertTrue(NullSoundCard.clips.get(made + 1).isRunning());
	}
}
