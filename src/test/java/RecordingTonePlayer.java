import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The plain phone's sound player (TonePlayer), recording each sound a practice screen asks of it. */
class RecordingTonePlayer extends TonePlayer {
    /**
     * Synchronized, because screens play from their own threads while the test reads.
     */
    final List<String> sounds = Collections.synchronizedList(new ArrayList<String>());
    final List<Long> times = Collections.synchronizedList(new ArrayList<Long>());

    /** Puts the recorder in place of the MIDlet's sound player before a practice screen opens. */
    static RecordingTonePlayer install() {
        RecordingTonePlayer player = new RecordingTonePlayer();
        Phone.setField(Phone.midlet(), "soundManager", player);
        return player;
    }

    private void record(String sound) {
        // Both adds happen under one lock, so times and sounds stay the same length and pair up.
        synchronized (sounds) {
            times.add(System.currentTimeMillis());
            sounds.add(sound);
        }
    }

    public void playNote(int row, int column, long duration) {
        record("note " + row + " " + column + " " + duration);
        // The sound still goes to the phone's player after it is recorded.
        super.playNote(row, column, duration);
    }

    void playTic(int freq) {
        record("tic " + freq);
        super.playTic(freq);
    }

    void playTac(int freq) {
        record("tac " + freq);
        super.playTac(freq);
    }

    void waitForSounds(final int count) {
        Phone.waitFor(count + " sounds", () -> sounds.size() >= count);
    }

    List<String> sounds() {
        synchronized (sounds) {
            // The copy is taken under the lock, so the caller iterates with no adds in between.
            return new ArrayList<String>(sounds);
        }
    }
}
