/*
 * Plays practice screen 1 through a recording tone player and checks the order, spacing and number
 * of recorded sounds. Other tests set the MIDlet's stored values near their bounds, press keys and
 * check the values kept on leaving, the pause that Settings brings, the loading screen's text and
 * the trial's beat limit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Practice screen 1, the metronome, on a plain MIDP 2.0 phone. */
public class MetronomeTest {

    /**
     * 80 BPM is 60000 / 80 = 750 ms a beat, so sounds 1 and 5 are four beats, 3000 ms, apart
     * within 150 ms. After the second star, 1200 ms, more than a beat, must bring no new sound.
     */
    @Test
    public void starPlaysTacOnBeatOneAndTicOnTheOthersAtTheTempo() {
        Phone.toMainMenu();
        RecordingTonePlayer player = RecordingTonePlayer.install();
        Phone.openPractice("Metronome");
        Phone.keys("*");
        player.waitForSounds(6);
        Phone.keys("*");
        int heard = player.sounds.size();

        // 80 BPM, 4 beats a bar: the first tick moves to beat 2
        assertEquals(Arrays.asList("tic 880", "tic 880", "tic 880", "tac 1760", "tic 880"),
                player.sounds().subList(0, 5));
        long fourBeats = player.times.get(5) - player.times.get(1);
        assertTrue("four beats in " + fourBeats + " ms", Math.abs(fourBeats - 4 * 750) < 150);
        Phone.sleep(1200);
        assertEquals(heard, player.sounds.size());
    }

    /**
     * Each value starts next to a bound and the keys push it against that bound, so the expected
     * values are where the keys stop: 250 BPM, 10 beats, tic 1, tac 13288, volume 128, and later
     * 10 BPM, 1 beat, volume 0.
     */
    @Test
    public void keysChangeTheValuesWithinTheirBoundsAndMainMenuKeepsThem() {
        sgMIDlet midlet = Phone.toMainMenu();
        // values next to the upper bounds, as an earlier visit left them in the settings
        midlet.metronomeBpm = 249;
        midlet.metronomeBeats = 9;
        midlet.ticFrequency = 2;
        midlet.tacFrequency = 13287;
        midlet.volume = 127;
        RhythmCanvas screen = Phone.openPractice("Metronome");
        Phone.keys(Phone.RIGHT, Phone.RIGHT, Phone.UP, Phone.UP);
        Phone.keys("77335555");
        Phone.command("Main menu");
        Phone.waitForPage(DizLoader.MAIN_MENU);
        assertEquals(250, midlet.metronomeBpm);
        assertEquals(10, midlet.metronomeBeats);
        assertEquals(1, midlet.ticFrequency);
        assertEquals(13288, midlet.tacFrequency);
        assertEquals(128, midlet.volume);

        screen = Phone.openPractice("Metronome");
        assertEquals(250, Phone.field(screen, "bpm"));
        // Reopening the screen reads the stored 250 BPM and derives the beat length by integer
        // division, 60000 / 250 = 240 ms.
        assertEquals(60000 / 250, Phone.field(screen, "beatMs"));
        Phone.command("Main menu");
        Phone.waitForPage(DizLoader.MAIN_MENU);

        midlet.metronomeBpm = 11;
        midlet.metronomeBeats = 2;
        midlet.volume = 1;
        screen = Phone.openPractice("Metronome");
        Phone.keys(Phone.LEFT, Phone.LEFT, Phone.DOWN, Phone.DOWN);
        Phone.keys("00");
        // # switches between the click (2) and the beep (3) of a player that has both
        Feedback sound = (Feedback) Phone.field(screen, "sound");
        assertEquals(2, sound.getState());
        Phone.keys("#");
        assertEquals(3, sound.getState());
        Phone.keys("#");
        assertEquals(2, sound.getState());
        Phone.command("Main menu");
        Phone.waitForPage(DizLoader.MAIN_MENU);
        assertEquals(10, midlet.metronomeBpm);
        assertEquals(1, midlet.metronomeBeats);
        assertEquals(0, midlet.volume);
    }

    /**
     * Settings pauses the MIDlet and swaps the commands to Continue and Main menu; RIGHT still
     * raises the tempo from 80 to 81 there, and Continue unpauses and restores the commands.
     */
    @Test
    public void settingsPausesWithTheKeyHelpAndContinueResumes() {
        sgMIDlet midlet = Phone.toMainMenu();
        RhythmCanvas screen = Phone.openPractice("Metronome");
        Phone.command("Settings");
        assertTrue(midlet.isPaused);
        assertEquals(Arrays.asList("Continue", "Main menu"), Phone.commandLabels(Phone.current()));
        // the setting keys still work on the key help
        Phone.keys(Phone.RIGHT);
        assertEquals(81, Phone.field(screen, "bpm"));
        Phone.command("Continue");
        assertFalse(midlet.isPaused);
        assertEquals(Arrays.asList("Settings", "Main menu"), Phone.commandLabels(Phone.current()));
    }

    /**
     * Forces the busy state and counts pixels in the top 20 rows that differ from the background
     * colour; any such pixel is taken as drawn text.
     */
    @Test
    public void theLoadingScreenShowsItsText() {
        Phone.toMainMenu();
        RhythmCanvas screen = Phone.openPractice("Metronome");
        // busy, as while a mode's layout is built, and painted as the phone paints it
        Phone.setField(screen, "state", (byte) 2);
        Image shot = Image.createImage(screen.canvas.getWidth(), screen.canvas.getHeight());
        screen.paint(shot.getGraphics());
        int[] top = new int[shot.getWidth() * 20];
        shot.getRGB(top, 0, shot.getWidth(), 0, 0, shot.getWidth(), 20);
        int text = 0;
        for (int rgb : top)
            if ((rgb & 0xFFFFFF) != 0x006699)
                text++;
        assertTrue("pixels unlike the background: " + text, text > 0);
    }

    /**
     * At 250 BPM a beat is 240 ms, so the limit comes quickly; the count is 79 when the notice
     * shows and must still be 79 half a second later.
     */
    @Test
    public void theTrialVersionStopsAfterEightyBeatsWithTheNotice() {
        sgMIDlet midlet = Phone.toMainMenu();
        midlet.metronomeBpm = 250;
        RecordingTonePlayer player = RecordingTonePlayer.install();
        Phone.openPractice("Metronome");
        Phone.keys("*");
        Phone.waitForAlert(Phone.entry(DizLoader.TRIAL_NOTICE));
        assertEquals(79, player.sounds.size());
        Phone.sleep(500);
        assertEquals(79, player.sounds.size());
    }
}
