/**
 * Runs soundPlayer.playTrack(index) on its own thread, off the caller's thread.
 */
final class PlayThread extends Thread {
	private int index;
	private SoundPlayer soundPlayer;

	PlayThread(int index, SoundPlayer soundPlayer) {
		this.index = index;
		this.soundPlayer = soundPlayer;
	}

	public void run() {
		soundPlayer.playTrack(index);
	}
}
