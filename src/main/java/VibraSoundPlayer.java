/*
 * Plays sounds with the com.nokia.mid Sound class and drives vibration and the backlight through
 * DeviceControl. Notes, and clicks without WAV support, play on one shared tone Sound, which a
 * lower-priority request can't interrupt. Tic and tac clicks play from WAV bytes read once from
 * resources, with one Sound per slot. supportLevel, probed in the constructor, chooses between WAV
 * and tone clicks, and a failed WAV play sets it to 0 so later clicks use tones.
 */
import java.io.InputStream;

class VibraSoundPlayer extends Feedback {
    private volatile boolean enabled = true;

    /**
     * The single tone Sound; a new object replaces it whenever a tone is asked for while none is
     * playing.
     */
    private com.nokia.mid.sound.Sound sound = null;
    /**
     * Priority of the tone now playing; a playing tone is replaced only by a request of equal or
     * higher priority.
     */
    private volatile int priority = 0;

    private static final int[][] NOTE_FREQUENCIES = { { 220, 440, 880, 1760, 3520, 7040 },
            { 233, 466, 932, 1865, 3729, 7458 }, { 247, 494, 988, 1976, 3951, 7902 },
            { 262, 523, 1047, 2093, 4186, 8372 }, { 277, 554, 1109, 2217, 4434, 8870 },
            { 294, 587, 1175, 2349, 4698, 9396 }, { 311, 622, 1245, 2489, 4978, 9956 },
            { 330, 659, 1319, 2637, 5274, 10548 }, { 349, 698, 1397, 2794, 5588, 11176 },
            { 370, 740, 1480, 2960, 5920, 11840 }, { 392, 784, 1568, 3136, 6272, 12544 },
            { 416, 831, 1661, 3322, 6644, 13288 } };

    private int frequency = 0;
    private int noteRow = 0;
    private int noteColumn = 0;
    private int currentSlot = 0;
    /**
     * Stored level, mapped at play time to gain 2v - 1, so the default 128 gives 255, 1 gives 1
     * and 0 stays 0.
     */
    private int volume = 128;
    private int loopCount = 1;
    
    /**
     * One WAV Sound per click slot, with index 0 for tic and index 1 for tac.
     */
    private com.nokia.mid.sound.Sound sounds[] = null;
    
    /**
     * Click WAV bytes, loaded on first use and kept for later plays.
     */
    private byte[] ticData;
	private byte[] tacData;
    /**
     * 0 means not probed, 1 means probed without WAV, and 2 means FORMAT_WAV is supported.
     */
    private int supportLevel = 0;
    private boolean vibration = true;

    VibraSoundPlayer() {
        this.sounds = new com.nokia.mid.sound.Sound[2];
        detectSupport();
    }

    /**
     * Reaches 2 only if FORMAT_WAV is among the listed formats; probing runs only at level 0.
     */
    boolean detectSupport() {
        if (this.supportLevel == 0) {
            this.supportLevel = 1;
            try {
                int formats[] = com.nokia.mid.sound.Sound.getSupportedFormats();
                for (int i = 0; i < formats.length; i++) {
                    if (formats[i] == com.nokia.mid.sound.Sound.FORMAT_WAV)
                        this.supportLevel = 2;
                }
            } catch (Exception e) {
            }
        }
        return this.supportLevel >= 2;
    }

    boolean canPlay() {
        return true;
    }

    boolean isMuted() {
        return true;
    }

    boolean isActive() {
        return true;
    }

    private synchronized void setEnabled(boolean value) {
        this.enabled = value;
    }

    /**
     * Stops the tone Sound and vibration; slot click sounds keep playing.
     */
    void stopAll() {
        if (this.sound != null)
            this.sound.stop();
        com.nokia.mid.ui.DeviceControl.stopVibra();
    }

    /**
     * Same as stopAll, but it also re-enables the player first.
     */
    void resetAll() {
        setEnabled(true);
        if (this.sound != null)
            this.sound.stop();
        com.nokia.mid.ui.DeviceControl.stopVibra();
    }

    void disable() {
        setEnabled(false);
    }

    public boolean isSoundPlaying() {
        if (this.sound != null) {
            if (this.sound.getState() == com.nokia.mid.sound.Sound.SOUND_PLAYING)
                return true;
            else
                return false;
        } else
            return false;
    }

    /**
     * The frequency is recorded even when the request is dropped. If a tone is playing, a request
     * below its priority is ignored; otherwise the tone is stopped and re-initialised. With
     * nothing playing, a new Sound is made. Both paths set gain and loop count and record the
     * priority, and an exception resets priority to 0 so the next request wins.
     */
    private void playSound(int priority, int frequency, long duration) {
        if (canPlay()) {
            try {
                this.frequency = frequency;
                int gain = this.volume;
                if (gain > 0)
                    gain = gain * 2 - 1;
                if (this.sound != null
                        && (this.sound.getState() == com.nokia.mid.sound.Sound.SOUND_PLAYING)) {
                    if (priority >= this.priority) {
                        this.sound.stop();
                        this.sound.init(frequency, duration);
                        this.sound.setGain(gain);
                        this.sound.play(this.loopCount);
                        this.priority = priority;
                    }
                } else {
                  this.sound = new com.nokia.mid.sound.Sound(frequency, duration);
                    this.sound.init(frequency, duration);
                    this.sound.setGain(gain);
                    this.sound.play(this.loopCount);
                    this.priority = priority;
                }
            } catch (Exception e) {
                this.priority = 0;
            }
        }
    }

    /**
     * The slot's Sound is built from data only on first use, so later data for that slot is
     * ignored. Gain is refreshed on each call, and a playing click is stopped and restarted once.
     * A failure sets supportLevel to 0 so clicks fall back to tones.
     */
    void playSlotSound(int slot, byte[] data) {
        try {
            if (this.sounds[slot - 1] == null) {
                this.sounds[slot - 1] = new com.nokia.mid.sound.Sound(data,
                        com.nokia.mid.sound.Sound.FORMAT_WAV);
                this.sounds[slot - 1].init(data, com.nokia.mid.sound.Sound.FORMAT_WAV);
            }
            int gain = this.volume;
            if (gain > 0)
                gain = gain * 2 - 1;
            this.sounds[slot - 1].setGain(gain);
            if (this.sounds[slot - 1].getState() == com.nokia.mid.sound.Sound.SOUND_PLAYING)
                this.sounds[slot - 1].stop();
            this.sounds[slot - 1].play(1);
        } catch (Exception ex) {
            this.priority = 0;
            this.supportLevel = 0;
        }
    }

    public int getState() {
        return this.supportLevel;
    }

    /**
     * Accepted only while the level is above 1.
     */
    public void setState(int value) {
        if (this.supportLevel > 1)
            this.supportLevel = value;
    }

    public int getLastFrequency() {
        return this.frequency;
    }

    /**
     * Not clamped here; the value takes effect on the next play.
     */
    public void setGain(int value) {
            this.volume = value;
    }

    public void setLoopCount(int count) {
        this.loopCount = count;
    }

    /**
     * Row 1 to 12 and column 1 to 6 index the table; non-positive values play nothing but are
     * still stored.
     */
    void playNote(int row, int column, long duration) {
        if (row > 0 && column > 0) {
            playSound(1, NOTE_FREQUENCIES[row - 1][column - 1], duration);
        }
        this.noteRow = row;
        this.noteColumn = column;
    }

    /**
     * With WAV support, loads tac.wav once and plays it on slot 2; otherwise plays a 200 ms tone
     * at frequency.
     */
    void playTac(int frequency) {
        if (this.supportLevel == 2) {
            this.frequency = frequency;
            this.currentSlot = 2;
            if (this.tacData == null)
				this.tacData = loadResource("/tac.wav");
            playSlotSound(this.currentSlot, this.tacData);
        } else
            playSound(1, frequency, 200);
    }

    /**
     * With WAV support, loads tic.wav once and plays it on slot 1; otherwise plays a 200 ms tone
     * at frequency.
     */
    void playTic(int frequency) {
        if (this.supportLevel == 2) {
            this.frequency = frequency;
            this.currentSlot = 1;
            if (this.ticData == null)
				this.ticData = loadResource("/tic.wav");
            playSlotSound(this.currentSlot, this.ticData);
        } else
            playSound(1, frequency, 200);
    }
    
	/**
	 * Intensity 50 for 50 ms.
	 */
	void vibrateShort() {
		vibrate(50, 50);
	}

	/**
	 * Intensity 100 for 100 ms.
	 */
	void vibrateLong() {
		vibrate(100, 100);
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

	/**
	 * Does nothing while vibration is off; device errors are swallowed.
	 */
	void vibrate(int intensity, long duration) {
		if (!this.vibration)
			return;
		try {
			com.nokia.mid.ui.DeviceControl.startVibra(intensity, duration);
		} catch (Exception ex) {
		}
	}

	/**
	 * Sets light 0 to level 100 or 0; errors are swallowed.
	 */
	void setLights(boolean enabled) {
		try {
			if (enabled)
				com.nokia.mid.ui.DeviceControl.setLights(0, 100);
			else
				com.nokia.mid.ui.DeviceControl.setLights(0, 0);
		} catch (Exception ex) {
		}
	}
	
	/**
	 * Reads the resource a byte at a time into a StringBuffer, masking each byte to 0 to 255 so
	 * the cast back restores it, then copies the chars into a byte array. An OutOfMemoryError
	 * while reading ends the read early, and the bytes read so far are returned. Any other
	 * exception, such as from a missing resource's null stream, returns null.
	 */
	private byte[] loadResource(String path) {
		try {
			InputStream in = getClass().getResourceAsStream(path);
			StringBuffer out = new StringBuffer();
			byte[] b = new byte[1];
			try {
				while (in.read(b) != -1)
					out.append((char) (b[0] & 0xFF));
			} catch (OutOfMemoryError ex) { }
			in.close();
			byte[] result = new byte[out.length()];
			for (int index = 0; index < result.length; index++)
				result[index] = (byte) out.charAt(index);
			System.gc();
			return result;
		} catch (Exception ex) {
			System.gc();
			return null;
		}
	}	
}
