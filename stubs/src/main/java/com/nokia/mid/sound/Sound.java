/*
 * Device stand-in for the Nokia sound API (com.nokia.mid.sound), which no registry serves.
 * A Sound keeps its state: it is playing while its time lasts, else stopped. A plain tone is
 * handed on to MMAPI (Manager.playTone); WAV data takes its time from its header; ringing-tone
 * data, which this stand-in does not parse, counts as one note of TONE_DATA_MS.
 */
package com.nokia.mid.sound;

import javax.microedition.media.Manager;

public class Sound {

    public static final int FORMAT_TONE = 1;
    public static final int FORMAT_WAV = 5;
    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;

    private static final long TONE_DATA_MS = 250;

    private int frequency;
    private long duration;
    private int gain = 255;
    private long endTime = 0;

    public Sound(int freq, long duration) {
        init(freq, duration);
    }

    public Sound(byte[] data, int type) {
        init(data, type);
    }

    public static int[] getSupportedFormats() {
        return new int[] { FORMAT_TONE, FORMAT_WAV };
    }

    public void init(int freq, long duration) {
        this.frequency = freq;
        this.duration = duration;
    }

    public void init(byte[] data, int type) {
        this.frequency = 0;
        this.duration = TONE_DATA_MS;
        // WAV data is only timed here, never played, unlike the Nokia API, which plays it.
        if (type == FORMAT_WAV && data.length > 44) {
            // bytes 28..31 hold the byte rate; the samples follow the 44-byte header
            int byteRate = (data[28] & 0xff) | (data[29] & 0xff) << 8 | (data[30] & 0xff) << 16 | (data[31] & 0xff) << 24;
            if (byteRate > 0)
                this.duration = (data.length - 44) * 1000L / byteRate;
        }
    }

    public void setGain(int gain) {
        this.gain = gain;
    }

    /** loop 0 plays until stop. */
    public void play(int loop) {
        // A negative loop gives a past end time here, while Nokia's Sound throws
        // IllegalArgumentException.
        endTime = loop == 0 ? Long.MAX_VALUE : System.currentTimeMillis() + duration * loop;
        if (frequency > 0) {
            int note = (int) Math.round(69 + 12 * Math.log(frequency / 440.0) / Math.log(2));
            try {
                Manager.playTone(note, (int) duration, gain * 100 / 255);
            } catch (Exception e) {
                // no sound device here: the state still runs its time
            }
        }
    }

    public void stop() {
        endTime = 0;
    }

    public int getState() {
        return System.currentTimeMillis() < endTime ? SOUND_PLAYING : SOUND_STOPPED;
    }
}
