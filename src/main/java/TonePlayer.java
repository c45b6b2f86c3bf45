/*
 * Plays the app's sounds through the MMAPI Manager and Player classes. Notes and raw frequencies
 * play as generated tones. The tic and tac clicks play as WAV resources when the device lists
 * protocols for audio/x-wav. Notes are addressed by a row for the semitone (1 to 12) and a column
 * for the octave (1 to 6) in a frequency table, and playFrequency maps a frequency to the nearest
 * note at or above it. supportLevel, probed in the constructor, picks WAV or tone clicks, and a
 * failed WAV play lowers it to 0 so later clicks fall back to tones.
 */
import java.io.InputStream;

class TonePlayer extends Feedback {
    private volatile boolean enabled = true;

    private volatile int priority = 0;
    private boolean muted = false;

    /**
     * Each column doubles the one before. Row r, column c is the pitch playTone sends as note 56 +
     * r + 12 * (c - 1), so row 1, column 1 is note 57 at 220 Hz.
     */
    private static final int[][] NOTE_FREQUENCIES = { { 220, 440, 880, 1760, 3520, 7040 },
            { 233, 466, 932, 1865, 3729, 7458 }, { 247, 494, 988, 1976, 3951, 7902 },
            { 262, 523, 1047, 2093, 4186, 8372 }, { 277, 554, 1109, 2217, 4434, 8870 },
            { 294, 587, 1175, 2349, 4698, 9396 }, { 311, 622, 1245, 2489, 4978, 9956 },
            { 330, 659, 1319, 2637, 5274, 10548 }, { 349, 698, 1397, 2794, 5588, 11176 },
            { 370, 740, 1480, 2960, 5920, 11840 }, { 392, 784, 1568, 3136, 6272, 12544 },
            { 416, 831, 1661, 3322, 6644, 13288 } };

    /**
     * Last frequency and the note it maps to; playFrequency reuses the note when the same
     * frequency comes again.
     */
    private int frequency = 220;
    private int noteRow = 1;
    private int noteColumn = 1;
    /**
     * 1-based index of the WAV player last started, or 0 before any; isSoundPlaying checks that
     * player.
     */
    private int currentSlot = 0;
    /**
     * Level from 0 to 100, passed to playTone and to each VolumeControl.
     */
    private int volume = 100;
    private int loopCount = 1;
    /**
     * Time in ms until which a tone counts as playing, since Manager.playTone gives no player to
     * query.
     */
    private long busyUntil = 0;

    /**
     * Two lazily created WAV players, slot 1 for tic and slot 2 for tac, with their volume
     * controls at the same index.
     */
    private javax.microedition.media.Player players[] = null;
    private javax.microedition.media.control.VolumeControl volumeControls[] = null;

    /**
     * 0 means not probed, 1 means probed without WAV, and 2 means WAV clicks are used; setState
     * can lower it.
     */
    private int supportLevel = 0;

    TonePlayer() {
        this.players = new javax.microedition.media.Player[2];
        this.volumeControls = new javax.microedition.media.control.VolumeControl[2];
        detectSupport();
    }

    /**
     * Probes only at level 0, so it runs once unless a failed WAV play resets the level; an
     * exception leaves the level at 1.
     */
    boolean detectSupport() {
        if (this.supportLevel == 0) {
            this.supportLevel = 1;
            try {
                String supportedProtocols[] = javax.microedition.media.Manager.getSupportedProtocols("audio/x-wav");
                if (supportedProtocols != null)
                    this.supportLevel = 2;
            } catch (Exception e) {
            }
        }
        return this.supportLevel >= 2;
    }

    boolean canPlay() {
        return true;
    }

    boolean isMuted() {
        return false;
    }

    boolean isActive() {
        return false;
    }

    private synchronized void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    void stopAll() {
    }

    void resetAll() {
        setEnabled(true);
    }

    void disable() {
        setEnabled(false);
    }

    /**
     * A tone counts as playing until its busy window ends. After that the window is cleared, and
     * the answer comes from the last started WAV player's state.
     */
    public boolean isSoundPlaying() {
        if (System.currentTimeMillis() < this.busyUntil)
            return true;
        else
            this.busyUntil = 0;
        if (this.currentSlot > 0 && this.players[this.currentSlot - 1] != null
                && (this.players[this.currentSlot - 1]).getState() == javax.microedition.media.Player.STARTED)
            return true;
        else
            return false;
    }

    private void setBusyUntil(long duration) {
        this.busyUntil = System.currentTimeMillis() + duration;
    }

    /**
     * Example: row 4, column 2 gives 4 + 12 + 56 = 72, listed as 523 Hz. The busy window covers
     * the full duration, while the tone itself is 50 ms shorter. Failures only reset priority.
     */
    private void playTone(int mode, int row, int column, int duration) {
        if (canPlay()) {
            try {
                int note = row;
                if (column > 1)
                    note += (column - 1) * 12;
                note += 56;
                setBusyUntil(duration);
                javax.microedition.media.Manager.playTone(note, duration - 50, this.volume);
            } catch (javax.microedition.media.MediaException e) {
                this.priority = 0;
            } catch (Exception e) {
                this.priority = 0;
            }
        }
    }

    /**
     * Slot is 1-based. The first call for a slot creates, realizes and prefetches its player and
     * applies the volume, and later calls just restart it. A failure closes and drops that player
     * and sets supportLevel to 0, so later clicks play as tones.
     */
    void playWav(int slot, String path) {
        InputStream in = null;
        try {
            if (this.players[slot - 1] == null) {
                in = getClass().getResourceAsStream(path);
                this.players[slot - 1] = javax.microedition.media.Manager.createPlayer(in, "audio/x-wav");
                in = null;
                this.players[slot - 1].realize();
                this.players[slot - 1].prefetch();
                this.volumeControls[slot - 1] = (javax.microedition.media.control.VolumeControl) this.players[slot - 1]
                        .getControl("VolumeControl");
                if (this.volumeControls[slot - 1] != null)
                    this.volumeControls[slot - 1].setLevel(this.volume);
            }
            this.players[slot - 1].start();
        } catch (Exception ex) {
            this.priority = 0;
            this.supportLevel = 0;
            // The failed player is closed, which releases its stream; a stream that no player took
            // is closed here.
            if (this.players[slot - 1] != null) {
                this.players[slot - 1].close();
                this.players[slot - 1] = null;
            }
            try {
                if (in != null)
                    in.close();
            } catch (java.io.IOException e) {
            }
        }
    }

    public int getState() {
        return this.supportLevel;
    }

    /**
     * Accepted only while the level is above 1, so once it is 1 or less, further calls are
     * ignored.
     */
    public void setState(int value) {
        if (this.supportLevel > 1)
            this.supportLevel = value;
    }

    public int getLastFrequency() {
        return this.frequency;
    }

    /**
     * Values above 100 become 100. With WAV playback the level also goes to players already
     * created, and new ones get it in playWav.
     */
    public void setGain(int value) {
        if (value > 100)
            this.volume = 100;
        else
            this.volume = value;
        if (this.supportLevel == 2)
            for (int i = 0; i < this.volumeControls.length; i++) {
                if (this.volumeControls[i] != null)
                    this.volumeControls[i].setLevel(this.volume);
            }
    }

    public void setLoopCount(int count) {
        this.loopCount = count;
    }

    /**
     * Plays only when both are positive. Row must be 1 to 12 and column 1 to 6, or the table
     * lookup after the tone throws.
     */
    public void playNote(int row, int column, long duration) {
        if (row > 0 && column > 0) {
            playTone(1, row, column, (int) duration);
            this.frequency = NOTE_FREQUENCIES[row - 1][column - 1];
            this.noteRow = row;
            this.noteColumn = column;
        }
    }

    /**
     * A new frequency is rounded up to the first table entry at or above it, searching each octave
     * column in turn. For example, 300 Hz first fits 311 Hz, at row 7, column 1. The raw frequency
     * is stored, and every call, a repeat included, plays a 200 ms tone.
     */
    public void playFrequency(int freq) {
        if (freq != this.frequency) {
            int row = this.noteRow;
            int column = this.noteColumn;
            int candidate = 0;
            int j = 0;
            while (j < 6) {
                for (row = 0; row < 12; row++) {
                    if (freq <= NOTE_FREQUENCIES[row][j]) {
                        candidate = freq;
                        break;
                    }
                }
                if (candidate > 0)
                    break;
                j++;
            }
            this.frequency = freq;
            this.noteRow = row + 1;
            this.noteColumn = j + 1;
        }
        playTone(1, this.noteRow, this.noteColumn, 200);
    }

    /**
     * With WAV support, plays tac.wav on slot 2 and records the frequency; otherwise plays freq as
     * a tone.
     */
    void playTac(int freq) {
        if (this.supportLevel == 2) {
            this.frequency = freq;
            this.currentSlot = 2;
            playWav(this.currentSlot, "/tac.wav");
        } else
            playFrequency(freq);
    }

    /**
     * With WAV support, plays tic.wav on slot 1 and records the frequency; otherwise plays freq as
     * a tone.
     */
    void playTic(int freq) {
        if (this.supportLevel == 2) {
            this.frequency = freq;
            this.currentSlot = 1;
            playWav(this.currentSlot, "/tic.wav");
        } else
            playFrequency(freq);
    }
}
