/*
 * Tests the note trainer screen through Phone, mostly with RecordingTonePlayer put in as the
 * MIDlet's sound player before the screen opens, so each note is kept as a "note row column
 * duration" string. The tests check the notes the digit keys play, how arrow keys change duration
 * and note, the star key's loop, the trial's answer to the pound key, and that tempo and octave
 * survive a trip to the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** Practice screen 2, the note trainer, on a plain MIDP 2.0 phone; the trial version has the guitar view only. */
public class NoteTrainerTest {

    @Test
    public void guitarKeysPlayTheOpenStringsAtTheOctaveAndTempo() {
        Phone.toMainMenu();
        RecordingTonePlayer player = RecordingTonePlayer.install();
        Phone.openPractice("Note trainer");
        Phone.keys("123456");
        // E A D G B E as (note, octave) of the players' tables, each for tempo 50 x 10 ms
        assertEquals(Arrays.asList("note 8 1 500", "note 1 2 500", "note 6 2 500", "note 11 2 500", "note 3 3 500",
                "note 8 3 500"), player.sounds());

        // One UP takes tempo 50 to 51, so the note lasts 51 x 10 = 510 ms. RIGHT moves key 2 from
        // note 1 2 to note 1 3.
        Phone.keys(Phone.UP, Phone.RIGHT);
        Phone.keys("2");
        assertEquals("note 1 3 510", player.sounds().get(6));
        // Two DOWNs take tempo 51 to 49, giving 490 ms. Two LEFTs move key 6 from note 8 3 to note
        // 8 2.
        Phone.keys(Phone.DOWN, Phone.DOWN, Phone.LEFT, Phone.LEFT);
        Phone.keys("6");
        assertEquals("note 8 2 490", player.sounds().get(7));
    }

    @Test
    public void loopRepeatsTheNoteUntilStarTurnsItOff() {
        Phone.toMainMenu();
        RecordingTonePlayer player = RecordingTonePlayer.install();
        RhythmCanvas screen = Phone.openPractice("Note trainer");
        Phone.keys("*");
        assertTrue(screen.loop);
        Phone.keys("1");
        // At least three sounds from a single key press show that the note repeats.
        player.waitForSounds(3);
        Phone.keys("*");
        // The count is taken after the second star has settled, and it must not grow over the next
        // 1.2 seconds.
        int heard = player.sounds.size();
        Phone.sleep(1200);
        assertEquals(heard, player.sounds.size());
        for (String sound : player.sounds())
            assertEquals("note 8 1 500", sound);
    }

    @Test
    public void keyHelpTogglesLoopAndTheTrialRefusesThePianoView() {
        Phone.toMainMenu();
        RhythmCanvas screen = Phone.openPractice("Note trainer");
        Phone.command("Settings");
        Phone.keys("*");
        assertTrue(screen.loop);
        Phone.keys("#");
        // The alert text comes from the MIDlet's own string table, so the check holds whatever the
        // language.
        Phone.waitForAlert(Phone.entry(DizLoader.TRIAL_NOTICE));
        assertEquals(1, Phone.field(screen, "viewMode"));
    }

    @Test
    public void mainMenuKeepsTempoAndOctaveForTheNextVisit() {
        sgMIDlet midlet = Phone.toMainMenu();
        Phone.openPractice("Note trainer");
        Phone.command("Settings");
        Phone.keys(Phone.RIGHT, Phone.RIGHT, Phone.UP);
        Phone.command("Main menu");
        Phone.waitForPage(DizLoader.MAIN_MENU);
        // These values live on the MIDlet, not on the screen, so the next opening reads them back:
        // key 2 then lasts 52 x 10 = 520 ms.
        assertEquals(52, midlet.practiceTempo);
        assertEquals(3, midlet.noteOctave);

        RecordingTonePlayer player = RecordingTonePlayer.install();
        Phone.openPractice("Note trainer");
        Phone.keys("2");
        assertEquals(Arrays.asList("note 1 3 520"), player.sounds());
    }
}
