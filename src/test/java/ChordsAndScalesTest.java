import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Practice screens 3 and 4: chord arpeggios and scales on the fretboard, on a plain MIDP 2.0 phone. */
public class ChordsAndScalesTest {

    @Test
    public void chordsPlayTheArpeggioStringByStringFromTheLowString() {
        sgMIDlet midlet = Phone.toMainMenu();
        RecordingTonePlayer player = RecordingTonePlayer.install();
        Phone.openPractice("Chords");
        Phone.keys("*");
        // Six strings and the first note of the next round.
        player.waitForSounds(7);
        // The second star stops playback, so the recorded list stops growing.
        Phone.keys("*");
        // A major, shape 1: A E A C# E A on strings 6 to 1, then round again; tempo 50
        assertEquals(Arrays.asList("note 1 2 510", "note 8 2 510", "note 1 3 510", "note 5 3 510", "note 8 3 510",
                "note 1 4 510", "note 1 2 510"), player.sounds().subList(0, 7));

        // A# minor in shape 2, a step faster
        Phone.keys(Phone.DOWN, Phone.RIGHT);
        Phone.keys("31");
        // Cleared so subList(0, 7) holds only the new chord's round.
        player.sounds.clear();
        Phone.keys("*");
        // A silent string sounds as note 0, octave 0, the value fretInOctave and octaveOfFret
        // return for none.
        player.waitForSounds(7);
        Phone.keys("*");
        // the start asks for string 6, which shape 2 leaves silent; the round skips it
        assertEquals(Arrays.asList("note 0 0 520", "note 2 2 520", "note 9 2 520", "note 2 3 520", "note 5 3 520",
                "note 9 3 520", "note 2 2 520"), player.sounds().subList(0, 7));

        Phone.keys("#");
        Phone.command("Main menu");
        Phone.waitForPage(DizLoader.MAIN_MENU);
        // The tempo and subdivision set on the screen are kept after the return to the main menu.
        assertEquals(51, midlet.practiceTempo);
        assertEquals(4, midlet.subdivision);
    }

    @Test
    public void theTrialStopsAtTheThirdChordType() {
        Phone.toMainMenu();
        RhythmCanvas screen = Phone.openPractice("Chords");
        Phone.keys(Phone.RIGHT, Phone.RIGHT);
        assertEquals(3, Phone.field(screen, "level"));
        Phone.keys(Phone.RIGHT);
        Phone.waitForAlert(Phone.entry(DizLoader.TRIAL_NOTICE));
        // The level stays at 3 once the notice is shown.
        assertEquals(3, Phone.field(screen, "level"));
    }

    @Test
    public void scalesWalkUpFromStringSixAndBackDown() {
        sgMIDlet midlet = Phone.toMainMenu();
        midlet.practiceTempo = 20;
        RecordingTonePlayer player = RecordingTonePlayer.install();
        Phone.openPractice("Scales");
        Phone.keys("*");
        // Eighteen notes up, then three back down from the top.
        player.waitForSounds(21);
        Phone.keys("*");
        List<Integer> pitches = new ArrayList<Integer>();
        for (String sound : player.sounds().subList(0, 21)) {
            String[] parts = sound.split(" ");
            assertEquals(sound, "210", parts[3]);
            // Note and octave to semitones above note 1 of octave 1: note 1 octave 2 is 12.
            pitches.add((Integer.parseInt(parts[2]) - 1) * 12 + Integer.parseInt(parts[1]) - 1);
        }
        // A major from the low E string's fifth fret, three notes a string, then back down from the top
        assertEquals(Arrays.asList(12, 14, 16, 17, 19, 21, 23, 24, 26, 28, 29, 31, 33, 35, 36, 38, 40, 41, 40, 38, 36),
                pitches);
    }
}
