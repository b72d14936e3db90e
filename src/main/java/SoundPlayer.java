/*
 * Plays the game's sounds through MMAPI players configured by shared static fields. The
 * constructor reads the slot table for the current channelCount from /s.map and, unless flag 128
 * is set, builds one realized Player per slot. play maps a sound index to a slot and, depending on
 * the flag bits, stops, releases or keeps the current player. It then starts the slot through
 * playTrack, either directly or on a PlayThread, and stop, stopAll and release act on the same
 * player state.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {
    /**
     * Only 1, 2, 4 and 8 select a table in /s.map; with 0, play ignores every request.
     */
    public static int channelCount;
    /**
     * Passed to Player.setLoopCount on each start; MMAPI treats -1 as looping forever.
     */
    public static int loopCount = 1;
    /**
     * Bit set read by the constructor and play: 2 prefetch at construction, 4 start on a thread, 8
     * keep a started sound, 16 prefetch on the first play of a slot, 32 deallocate on a slot
     * change, 64 stop first, 128 create one player per play.
     */
    public static int flags;
    /**
     * True while a PlayThread start is pending; play drops every request until playTrack clears
     * it.
     */
    private static boolean busy = false;
    /**
     * Slot recorded by stop; playTrack skips a slot equal to it.
     */
    private static int lastIndex = -1;
    private Player[] players;
    private Player currentPlayer;
    /**
     * channel index -> resource id of the sound file
     */
    private byte[] soundIds = new byte[8];
    /**
     * sound type table: sound id -> sound type id
     */
    private byte[] typeTable;
    private String mimeType = "0";
    private int playingIndex = -1;
    /**
     * Slot last prefetched under flag 16, so a slot is prefetched again only after another slot
     * has been chosen.
     */
    private int preparedIndex = -1;
    public static int volume = 100;
    /**
     * channel index -> player list index
     */
    private byte[] indexMap = new byte[8];

    public SoundPlayer() {
        int skipBefore;
        int skipAfter;
        // The file holds four 16-byte tables, one per channel count, followed by a count byte and
        // the type table. Each step down the list skips 16 more bytes; for example, channelCount 4
        // skips 32, reads 16, then skips 16 to reach the count at offset 64.
        switch (channelCount) {
        case 1:
            skipBefore = 0;
            skipAfter = 48;
            break;
        case 2:
            skipBefore = 16;
            skipAfter = 32;
            break;
        case 4:
            skipBefore = 32;
            skipAfter = 16;
            break;
        case 8:
            skipBefore = 48;
            skipAfter = 0;
            break;
        default:
            // Without a table, players stays null and setVolume is not called.
            return;
        }
        try {
            InputStream stream = GameEngine.openResource("/s.map");
            stream.skip(skipBefore);
            for (int k = 0; k < 8; k++) {
                soundIds[k] = (byte) stream.read();
            }
            for (int k = 0; k < 8; k++) {
                indexMap[k] = (byte) stream.read();
            }
            stream.skip(skipAfter);
            byte count = (byte) stream.read();
            typeTable = new byte[count];
            for (int k = 0; k < count; k++) {
                typeTable[k] = (byte) stream.read();
            }
            stream.close();
        } catch (Exception ex) {
            return;
        }
        if ((flags & 128) == 0) {
            players = new Player[channelCount];
            for (int k = 0; k < channelCount; k++) {
                byte soundId;
                // An id of -1 marks an empty slot that gets no player.
                if ((soundId = soundIds[k]) != -1) {
                    this.selectMimeType(k);
                    try {
                        // Sound files are named by their decimal id, so id 5 loads "/5".
                        InputStream stream = GameEngine.openResource("/" + soundId);
                        this.players[k] = Manager.createPlayer(stream, this.mimeType);
                        this.players[k].realize();
                        this.players[k].addPlayerListener(CGame.playerListener);
                        if ((flags & 2) != 0) {
                            this.players[k].prefetch();
                        }
                    } catch (Exception ex) {
                        continue;
                    }
                }
            }
        }
        // Resets the shared volume to 100 whenever an instance is built with a valid channel
        // count.
        this.setVolume(100);
    }

    /**
     * Selects the MIME type for the sound in the given slot.
     * @param i sound slot
     */
    private void selectMimeType(int i) {
        // The type is looked up by the slot's sound id; types 4, 5 and unlisted ones keep the
        // previous mimeType, which starts as "0".
        switch (typeTable[soundIds[i]]) {
        case 3:
            this.mimeType = "audio/x-tone";
        case 4:
        case 5:
            return;
        case 6:
            this.mimeType = "audio/midi";
            return;
        case 7:
            this.mimeType = "audio/x-wav";
            return;
        case 8:
            this.mimeType = "audio/mpeg";
            return;
        case 9:
            this.mimeType = "audio/amr";
            return;
        }
    }

    /**
     * Start playing a sound
     * @param index sound index
     */
    public final void play(int index) {
        // If no channels available,
        if (channelCount == 0) {
            return;
        }
        // If a sound is still being started,
        if (SoundPlayer.busy) {
            return;
        }
        // If index < 0, stop the sound.
        if (index < 0) {
            // If any sound is playing, stop it.
            if (this.playingIndex >= 0) {
                this.stop(1);
            }
            return;
        }
        byte mapped;
        // If the sound index is beyond range,
        if ((mapped = this.indexMap[index]) < 0 || mapped >= channelCount) {
            return;
        }
        // If the player isn't ready, return.
        if ((flags & 128) == 0 && (this.players == null || this.players[mapped] == null)) {
            return;
        }
        // The loop body runs at most once, because every path breaks or returns, so break simply
        // leaves the preemption checks.
        while (true) {
            // If another sound is playing.
            if (currentPlayer != null || this.playingIndex >= 0) {
                // 8 => Don't interrupt a sound that is still playing.
                if ((flags & 8) != 0 && currentPlayer.getState() == Player.STARTED) {
                    return;
                }
                // 128 => 1 player only.
                if ((flags & 128) != 0) {
                    // Closes the current player before the requested sound gets its own.
                    try {
                        // In single-player mode the old player is closed, because playTrack will
                        // create a fresh one.
                        if (this.currentPlayer != null) {
                            this.currentPlayer.close();
                            this.currentPlayer = null;
                            this.playingIndex = -1;
                            break;
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        break;
                    }
                    break;
                }
                if (flags >= 32) {
                    // 64 => Stop the current sound first.
                    if ((flags & 64) != 0) {
                        this.stop(1);
                    }
                    // 32 => Release the current player when a different sound is requested.
                    if ((flags & 32) != 0 && this.preparedIndex != mapped) {
                        try {
                            if (this.currentPlayer != null) {
                                this.currentPlayer.deallocate();
                            }
                            this.playingIndex = -1;
                        } catch (Exception ex) {
                        }
                        break;
                    }
                }
            }
            break;
        }
        // Cleared so that the skip test in playTrack does not block a sound that stop recorded
        // earlier.
        SoundPlayer.lastIndex = -1;
        if ((flags & 4) == 0) {
            this.playTrack(mapped);
            return;
        }
        // Set before the thread starts, so requests arriving in the meantime are dropped.
        SoundPlayer.busy = true;
        new PlayThread(mapped, this).start();
    }

    public final void playTrack(int index) {
        if (SoundPlayer.lastIndex == index) {
            return;
        }
        try {
            if ((flags & 128) != 0) {
                this.selectMimeType(index);
                this.currentPlayer = Manager.createPlayer(GameEngine.openResource("/" + this.soundIds[index]), this.mimeType);
                this.currentPlayer.realize();
                this.currentPlayer.addPlayerListener(CGame.playerListener);
            } else {
                this.currentPlayer = this.players[index];
            }
            if ((flags & 16) != 0 && this.preparedIndex != index) {
                this.currentPlayer.prefetch();
                this.preparedIndex = index;
            }
            VolumeControl control;
            // The clamped shared volume is applied at every start; a volume change does not reach
            // a sound that is already playing.
            if ((control = (VolumeControl) this.currentPlayer.getControl("VolumeControl")) != null) {
                control.setLevel(SoundPlayer.volume);
            }
            this.currentPlayer.setLoopCount(SoundPlayer.loopCount);
            try {
                // Rewinds a reused player so that it replays from the start.
                this.currentPlayer.setMediaTime(0L);
            } catch (Exception ex) {
                // Ignored if the player doesn't support setMediaTime().
            }
            this.currentPlayer.start();
            this.playingIndex = index;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Reached both on success and after a caught exception, so a failed start still unblocks
        // play.
        SoundPlayer.busy = false;
    }

    public final void stop(int index) {
        try {
            // Remembering the stopped slot makes playTrack skip restarting it unless play clears
            // the mark.
            SoundPlayer.lastIndex = this.playingIndex;
            try {
                this.currentPlayer.stop();
            } catch (Exception ex) {
            }
            this.playingIndex = -1;
            return;
        } catch (Exception ex) {
            return;
        }
    }

    public final void stopAll() {
        try {
            // Only the prebuilt players are stopped; when players is null, the exception is caught
            // and nothing is stopped.
            for (int i = 0; i < SoundPlayer.channelCount; i++) {
                if (this.players[i] != null) {
                    this.players[i].stop();
                }
            }
            return;
        } catch (Exception ex) {
            return;
        }
    }

    public final void setVolume(int v) {
        SoundPlayer.volume = v;
        // Clamps to 0..100; for example, 150 becomes 100 and -5 becomes 0.
        if (v > 100) {
            SoundPlayer.volume = 100;
            return;
        }
        if (SoundPlayer.volume < 0) {
            SoundPlayer.volume = 0;
        }
    }

    public final void release() {
        // In single-player mode, the current player is the only one to close.
        if (this.players == null) {
            if (this.currentPlayer != null) {
                this.currentPlayer.close();
            }
            return;
        }
        for (int i = 0; i < this.players.length; i++) {
            if (this.players[i] != null) {
                this.players[i].close();
                this.players[i] = null;
            }
        }
    }
}
