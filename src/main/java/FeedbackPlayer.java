/*
 * Drives sound, light and vibration feedback on a Nokia handset through the Nokia Sound and
 * DeviceControl APIs, replacing the silent Feedback defaults. Notes become small tone buffers in
 * buildTone, are cached in a 4 by 12 Sound grid indexed by octave and note, and are played by
 * playTone; column and row remember the last note so stopAll, resetAll and isSoundPlaying can
 * reach it. While state is 2, playTic and playTac play WAV effects loaded once from resources;
 * after an effect fails, state drops to 1 and they map the frequency to a note through
 * playFrequency instead. Gain and loop count are shared settings applied at each play.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

import java.io.InputStream;

class FeedbackPlayer extends Feedback {
    private volatile boolean enabled = true;
    /**
     * Tone cache indexed [octave - 1][key - 1]; entries are built lazily by playTone or all at
     * once by initSounds, and dropped by releaseSounds whenever the tempo changes.
     */
    private Sound[][] sounds = null;
    /**
     * Priority of the note last started; playTone refuses to replay a cached note with a lower
     * priority, and a failure resets it to 0 so nothing stays blocked.
     */
    private volatile int playPriority = 0;
    /**
     * Indexed [note][octave]. Each value is about double the one to its left, and each row sits a
     * step above the one before, so row 11 of one column leads into row 0 of the next (416 then
     * 440).
     */
    private static final int[][] FREQUENCIES = new int[][]{
        {220, 440, 880, 1760, 3520, 7040},
        {233, 466, 932, 1865, 3729, 7458},
        {247, 494, 988, 1976, 3951, 7902},
        {262, 523, 1047, 2093, 4186, 8372},
        {277, 554, 1109, 2217, 4434, 8870},
        {294, 587, 1175, 2349, 4698, 9396},
        {311, 622, 1245, 2489, 4978, 9956},
        {330, 659, 1319, 2637, 5274, 10548},
        {349, 698, 1397, 2794, 5588, 11176},
        {370, 740, 1480, 2960, 5920, 11840},
        {392, 784, 1568, 3136, 6272, 12544},
        {416, 831, 1661, 3322, 6644, 13288}};

    /**
     * Ascending tempo thresholds that buildTone scans; the index where a tempo first falls below a
     * limit selects an entry of TEMPO_CODES.
     */
    private static final int[] TEMPO_LIMITS = new int[]{
        60, 70, 80, 90, 100, 120, 130, 150,
        170, 190, 210, 240, 270, 300, 340, 380,
        430, 480, 540, 600, 670, 760, 850, 950,
        1070, 1200, 1350, 1510, 1700, 1900, 2140, 2400};

    /**
     * Paired index by index with TEMPO_LIMITS, so faster tempos get smaller codes.
     */
    private static final byte[] TEMPO_CODES = new byte[]{
        (byte) 62, (byte) 60, (byte) 58, (byte) 56, (byte) 54,
        (byte) 52, (byte) 50, (byte) 48, (byte) 46, (byte) 44,
        (byte) 42, (byte) 40, (byte) 38, (byte) 36, (byte) 34,
        (byte) 32, (byte) 30, (byte) 28, (byte) 26, (byte) 24,
        (byte) 22, (byte) 20, (byte) 18, (byte) 16, (byte) 14,
        (byte) 12, (byte) 10, (byte) 8, (byte) 6, (byte) 4,
        (byte) 2, (byte) 0};

    /**
     * Indexed by key - 1; buildTone writes the entry straight after the note code in each tone
     * buffer.
     */
    private static final byte[] NOTE_CODES = new byte[]{
        (byte) 72, (byte) 104, (byte) 136, (byte) 40, (byte) 72,
        (byte) 104, (byte) 136, (byte) 168, (byte) 200, (byte) 232,
        (byte) 8, (byte) 40};

    /**
     * High hex digit of the note code, indexed by octave 0 to 3; higher octaves are clamped to the
     * last entry.
     */
    private static final String[] OCTAVE_DIGITS = new String[]{
        "8", "9", "a", "b"};

    /**
     * Low hex digit of the note code, indexed by key - 1.
     */
    private static final String[] NOTE_DIGITS = new String[]{
        "3", "3", "3", "2", "2", "2",
        "2", "2", "2", "2", "3", "3"};

    /**
     * Frequency last handled by playFrequency or passed to an effect; when a request repeats it,
     * playFrequency reuses column and row without searching.
     */
    private int lastFrequency = 0;
	/**
	 * One-based key and octave of the last note played; 0 means no note yet, which is why every
	 * stop and playing check tests both for > 0 before indexing.
	 */
	private int column = 0, row = 0;
    /**
     * One-based effect slot last used: 1 for tic, 2 for tac, 0 before any effect.
     */
    private int effectSlot = 0;
    /**
     * Tempo used for the cached tones; a different tempo in buildTone recomputes tempoCode and
     * releases every cached sound.
     */
    private int lastParam = 0;
    /**
     * Stored level that playTone and playEffect turn into 2 * level - 1 before setGain, so the
     * default 128 becomes 255.
     */
    private int gainLevel = 128;
    private int loopCount = 1;
    /**
     * Tempo byte written into every tone buffer; it keeps its last value when a tempo matches no
     * threshold.
     */
    private byte tempoCode = 0;
    private Sound[] effects = null;     // 2 channels: 0=tic, 1=tac
	private byte[] ticData;
	private byte[] tacData;
	
    /**
     * Only state 2 lets playTic and playTac use the sampled effects; any other value falls back to
     * synthesized tones through playFrequency.
     */
    private int state = 0;              // 0=unchecked, 1=failed, 2=ready
    /**
     * When false, vibrate returns before touching the device.
     */
    private boolean vibration = true;
    
	FeedbackPlayer() {
        sounds = new Sound[4][12];
        effects = new Sound[2];
        // A fresh player has state 0, so this moves it straight to 2 and the first tic or tac uses
        // the WAV effects.
        isReady();
	}

    boolean isReady() {
        // Only the unchecked state is promoted; a failed state of 1 stays failed and keeps this
        // returning false.
        if (this.state == 0) {
            this.state = 2;
        }

        return this.state >= 2;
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
        // Only the note at column and row is stopped, along with vibration; effect sounds are left
        // to finish.
        if (this.column > 0 && this.row > 0
                && sounds[this.row - 1][this.column - 1] != null) {
            sounds[this.row - 1][this.column - 1].stop();
        }
        DeviceControl.stopVibra();
    }

    void resetAll() {
        // Unlike stopAll, this also sets enabled back to true before stopping the last note and
        // vibration.
        this.setEnabled(true);

        if (this.column > 0 && this.row > 0
                && sounds[this.row - 1][this.column - 1] != null) {
            sounds[this.row - 1][this.column - 1].stop();
        }

        DeviceControl.stopVibra();
    }

    void disable() {
        this.setEnabled(false);
    }

    public boolean isSoundPlaying() {
        // The last note is checked first; otherwise the answer comes from the effect slot most
        // recently used.
        if (this.column > 0 && this.row > 0
                && sounds[this.row - 1][this.column - 1] != null
                && sounds[this.row - 1][this.column - 1].getState() == Sound.SOUND_PLAYING) {
            return true;
        }

        return this.effectSlot > 0 && this.effects[this.effectSlot - 1] != null
                && this.effects[this.effectSlot - 1].getState() == Sound.SOUND_PLAYING;
    }

    private void releaseSounds() {
        // Stops and drops all 48 tones so the next play rebuilds them with the current tempoCode.
        for (int i = 0; i < 4; ++i) {
            for (int j = 0; j < 12; ++j) {
                if (sounds[i][j] != null) {
                    sounds[i][j].stop();
                    sounds[i][j] = null;
                }
            }
        }
    }

    public boolean initSounds(long param, boolean force) {
        int octave = 0;
        int note = 0;
        // Unless forced, an unchanged tempo skips the rebuild and returns false.
        if (!force && param == this.lastParam) {
            return false;
        } else {
            try {
                for (octave = 0; octave < 4; ++octave) {
                    for (note = 0; note < 12; ++note) {
                        if (sounds[octave][note] != null) {
                            sounds[octave][note].stop();
                            sounds[octave][note] = null;
                        }
                        
                        // On the first pass with a new tempo, buildTone itself releases every
                        // cached sound, so the stop above matters when force rebuilds at the same
                        // tempo.
                        byte[] buffer = buildTone(note + 1, octave + 1, param);
                        sounds[octave][note] = new Sound(buffer, Sound.FORMAT_TONE);
                        sounds[octave][note].init(buffer, Sound.FORMAT_TONE);
                    }
                }
            } catch (Exception e) {
                // Any failure ends the rebuild at that note and returns false; tones built before
                // it stay cached.
                return false;
            }

            return true;
        }
    }

    /**
     * Builds a tone buffer for a given note.
     * 
     * @param key note number, starting at 1
     * @param row octave, starting at 1
     * @param param tempo value
     * @return the tone data
     */
    private byte[] buildTone(int key, int row, long param) {
        // Each cached Sound holds a buffer built with the old tempoCode, so a new tempo
        // invalidates all of them.
        if (this.lastParam != param) {
            this.lastParam = (int) param;
            this.releaseSounds();

            int index;
            // A tempo of 2400 or more matches no threshold and keeps the previous tempoCode.
            // Example: a tempo of 65 stops at index 1 (70) and takes TEMPO_CODES[0] = 62; 50 stops
            // at index 0 and also takes 62.
            for (index = 0; index < 32; ++index) {
                if (param < TEMPO_LIMITS[index]) {
                    if (index > 0) {
                        this.tempoCode = TEMPO_CODES[index - 1];
                    } else {
                        this.tempoCode = TEMPO_CODES[index];
                    }
                    break;
                }
            }
        }
        // Octaves are one-based on entry; anything above the fourth reuses the highest digit.
        int octave = row - 1;
		if (octave > 3) {
			octave = 3;
		}
		// Two hex digits form the code; the leading zeros do not change the value. Example: key 1
		// in octave 1 gives "8" + "3", parsed as 0x83 = 131, stored as the byte -125.
		byte noteCode = (byte) Integer.parseInt("000000" + OCTAVE_DIGITS[octave] + NOTE_DIGITS[key - 1], 16);
		byte noteByte = NOTE_CODES[key - 1];
		
		// Fixed bytes surround the three computed values: tempo code, note code and the NOTE_CODES
		// entry.
		return new byte[] { 2, 74, 58, 64, 4, 0, 7, tempoCode, noteCode, noteByte, 0 };
    }

    /**
     * Plays a tone, unless a tone with a higher priority was played before.
     * 
     * @param priority priority of the tone
     * @param data tone data
     * @param key note number, starting at 1
     * @param row octave, starting at 1
     */
    private void playTone(int priority, byte[] data, int key, int row) {
        if (this.canPlay()) {
            try {
                // Gain mapping example: 128 becomes 255, 1 stays 1, and 0 stays 0 because only
                // positive levels are doubled.
                int gain = this.gainLevel;
                if (gain > 0) {
                    gain = 2 * gain - 1;
                }

                // Stop any existing note
                if (this.column > 0 && this.row > 0
                        && sounds[this.row - 1][this.column - 1] != null) {
                    sounds[this.row - 1][this.column - 1].stop();
                }

                // The first play of an uncached note builds its Sound and plays whatever the
                // priority; a cached note replays only when the priority is at least the last one.
                if (this.sounds[row - 1][key - 1] == null) {
                	this.sounds[row - 1][key - 1] = new Sound(data, Sound.FORMAT_TONE);
                	this.sounds[row - 1][key - 1].init(data, Sound.FORMAT_TONE);
                	this.sounds[row - 1][key - 1].setGain(gain);
                	this.sounds[row - 1][key - 1].play(loopCount);
                	// column and row change only when a note actually starts, so a refused note
                	// leaves the previous one as the current note.
                	this.playPriority = priority;
                	this.column = key;
                    this.row = row;
                } else if (priority >= this.playPriority) {
                    this.sounds[row - 1][key - 1].setGain(gain);
                    this.sounds[row - 1][key - 1].play(loopCount);
                    this.playPriority = priority;
                	this.column = key;
                    this.row = row;
                }

                
            } catch (Exception e) {
                // Clearing the priority after a failure lets the next note play.
                this.playPriority = 0;
            }
        }
    }

    /**
     * Plays a one-shot WAV in slot 1 or 2, creating the Sound on first use and reusing it after
     * that.
     */
    void playEffect(int effect, byte[] data) {
        try {
            if (this.effects[effect - 1] == null) {
                this.effects[effect - 1] = new Sound(data, Sound.FORMAT_WAV);
                this.effects[effect - 1].init(data, Sound.FORMAT_WAV);
            }

            int gain = this.gainLevel;
            if (gain > 0) {
                gain = 2 * gain - 1;
            }

            this.effects[effect - 1].setGain(gain);
            // A still-playing effect is stopped first so a repeated tic or tac restarts from the
            // beginning.
            if (this.effects[effect - 1].getState() == Sound.SOUND_PLAYING) {
                this.effects[effect - 1].stop();
            }

            this.effects[effect - 1].play(1);
        } catch (Exception e) {
            this.playPriority = 0;
            // A failure moves the player to state 1, and from then on tic and tac use synthesized
            // notes. lastFrequency names the effect's frequency, not a note that playFrequency found,
            // so it is cleared and playFrequency searches for that frequency.
            this.state = 1;
            this.lastFrequency = 0;
        }
    }

    public int getState() {
        return this.state;
    }

    public void setState(int state) {
        // Changes apply only while the player is ready; once state is 1 it can no longer be
        // changed here, and isReady never restores it either.
        if (this.state > 1) {
            this.state = state;
        }

    }

    public int getLastFrequency(){
    	return lastFrequency;
    }

    /**
     * Stored only; the new level takes effect at the next tone or effect.
     */
    public void setGain(int gain) {
        this.gainLevel = gain;
    }

    public void setLoopCount(int count) {
        this.loopCount = count;
    }

    void playNote(int key, int row, long param) {
        // Keys or octaves of 0 or below are ignored, which also covers the case where
        // playFrequency has not set column and row.
        if (key > 0 && row > 0) {
            // 2399 is below the last TEMPO_LIMITS entry of 2400, so capping here guarantees
            // buildTone finds a tempo code.
            if (param > 2399L) {
                param = 2399L;
            }

            byte[] tone = buildTone(key, row, param);
            playTone(3, tone, key, row);
        }
    }

    void playTac(int frequency) {
        // The WAV is loaded on the first tac and kept; in any state other than 2 the frequency is
        // played as a synthesized note.
        if (this.state == 2) {
            this.lastFrequency = frequency;
            this.effectSlot = 2;

            if (this.tacData == null) {
            	this.tacData = loadResource("/tac.wav");
            }

            this.playEffect(effectSlot, this.tacData);
        } else {
            playFrequency(frequency);
        }
    }

    void playTic(int frequency) {
        // Same flow as playTac, with the tic WAV in slot 1.
        if (this.state == 2) {
            this.lastFrequency = frequency;
            this.effectSlot = 1;

            if (this.ticData == null) {
            	this.ticData = loadResource("/tic.wav");
            }

            this.playEffect(effectSlot, this.ticData);
        } else {
            playFrequency(frequency);
        }
    }

    void playFrequency(int frequency) {
        // Repeating the same frequency reuses the cached column and row and skips the search.
        if (frequency != this.lastFrequency) {
        	int note = this.column;
            int found = 0;
			int octave;
            // find the first table entry at or above the requested frequency
            for(octave=0; octave<6; octave++) {
            	for(note=0; note<12; note++) {
            		// Scans octave by octave so the lowest octave that reaches the frequency is chosen.
            		// If no entry is large enough, the loops end with note 12 and octave 6, and
            		// the clamp below brings the octave down to 4.
            		if(frequency<=FREQUENCIES[note][octave]) {
            			found=frequency;
            			break;
            		}
            	}
            	if(found>0) break;
            }
            // Because the table rows start at 220 Hz, the notes from index 3 upward belong to the
            // next tone octave. Example: 523 Hz fails in column 0, matches row 3 of column 1,
            // bumps the octave to 2, and after the increments plays key 4 in octave 3; 440 Hz
            // matches row 0 of column 1 and plays key 1 in octave 2.
            if(note>=3){
            	octave++;
            }
            note++;
            octave++;
            if(octave>4) {
            	octave=4;
            }
            this.lastFrequency = frequency;
            this.column = note;
            this.row = octave;
        }
        // Synthesized tics and tacs always play at tempo 200.
        this.playNote(this.column, this.row, 200L);
    }

    void setLights(boolean on) {
        try {
            // Lights are driven at level 100 for on and 0 for off; device errors are ignored.
            if (on) {
                DeviceControl.setLights(0, 100);
            } else {
                DeviceControl.setLights(0, 0);
            }
        } catch (Exception e) {
            ;
        }

    }

    boolean hasLights() {
        return true;
    }

    boolean hasVibration() {
        return true;
    }

    void setVibration(boolean on) {
        this.vibration = on;
    }

    void vibrateShort() {
        // Short and long pulses differ only in the frequency and the milliseconds passed to
        // startVibra.
        this.vibrate(50, 50L);
    }

    void vibrateLong() {
        this.vibrate(100, 100L);
    }

    void vibrate(int frequency, long duration) {
        if (!this.vibration) {
            return;
        }
        try {
            DeviceControl.startVibra(frequency, duration);
        } catch (Exception e) {
            ;
        }

    }

    /**
     * Reads one byte at a time into a StringBuffer, storing each as a char from 0 to 255, then
     * narrows each char back to a byte. An OutOfMemoryError during reading keeps the bytes read so
     * far. A missing resource yields a null stream, whose read throws, so the method returns null.
     */
    private byte[] loadResource(String path) {
        try {
            byte[] data;
            try {
                InputStream stream = this.getClass().getResourceAsStream(path);

                StringBuffer buffer = new StringBuffer();
                byte[] single = new byte[1];

                try {
                    while (stream.read(single) != -1) {
                        buffer.append((char) (single[0] & 0xFF));
                    }
                } catch (OutOfMemoryError e) {
                    System.out.println("loadFile(out of mememory "
                            + e.getMessage() + ")");
                }

                stream.close();
                data = new byte[buffer.length()];

                for (int i = 0; i < data.length; ++i) {
                    data[i] = (byte) buffer.charAt(i);
                }
            } finally {
                // Garbage collection is requested whether or not the load succeeds.
                System.gc();
            }

            return data;
        } catch (Exception e) {
            return null;
        }
    }
}
