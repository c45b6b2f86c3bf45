/*
 * Checks FretboardDiagram's static note lookups against music rules worked out here on their own,
 * and checks that render draws marks only while the diagram is visible. The helpers turn table
 * notes (1 to 12, octaves from 1) into plain semitone counts and intervals, so answers are
 * compared as numbers and not against the diagram's own tables. Chord tests sweep all twelve
 * roots, the three shapes and the chord types; scale tests check the three-notes-a-string layout
 * of seven-note scales and the two-notes-a-string layout of scale 5. The render test paints into
 * off-screen images and counts pixels of each colour.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The chord and scale rules of practice modes 3 and 4, and the diagram that shows them. */
public class FretboardDiagramTest {
    /** The trial's chord types, 1 to 3: major, minor, seventh, as semitones above the root. */
    private static final int[][] CHORDS = { { 0, 4, 7 }, { 0, 3, 7 }, { 0, 4, 7, 10 } };

    /**
     * Adds 12 between the two modulos because Java's % keeps the dividend's sign: root 10 and note
     * 2 give -8 % 12 = -8, then (-8 + 12) % 12 = 4, a major third.
     */
    private static int interval(int root, int note) {
        return ((note - root) % 12 + 12) % 12;
    }

    /** Semitones above note 1 of octave 1 of the players' tables. */
    private static int pitch(int note, int octave) {
        // The inverse of the diagram's pitch % 12 + 1 and pitch / 12 + 1: note 1 of octave 2 gives
        // 12, and note 12 of octave 1 gives 11.
        return (octave - 1) * 12 + note - 1;
    }

    private static boolean contains(int[] tones, int tone) {
        for (int t : tones)
            if (t == tone)
                return true;
        return false;
    }

    /**
     * For each root, trial chord type and shape, the root string must sound the root itself, each
     * sounded string must be a chord tone, and the distinct intervals heard must be as many as the
     * chord has, so no tone is left out.
     */
    @Test
    public void chordsSoundOnlyTheirTonesAllOfThemWithTheRootOnTheShapesLowestString() {
        for (int root = 1; root <= 12; root++)
            for (int level = 1; level <= 3; level++)
                for (int pattern = 1; pattern <= 3; pattern++) {
                    int rootString = 7 - pattern;
                    String chord = "root " + root + " level " + level + " shape " + pattern;
                    assertEquals(chord, root, FretboardDiagram.fretInOctave(pattern, root, level, rootString));
                    Set<Integer> heard = new HashSet<Integer>();
                    // Walks from the root string toward string 1; a 0 marks an unplayed string and
                    // is skipped rather than counted as a tone.
                    for (int step = rootString; step >= 1; step--) {
                        int note = FretboardDiagram.fretInOctave(pattern, root, level, step);
                        if (note == 0)
                            continue;
                        assertTrue(chord + " string " + step, contains(CHORDS[level - 1], interval(root, note)));
                        heard.add(interval(root, note));
                    }
                    // Each interval in the set was already checked to be a chord tone, so an equal
                    // count means every tone sounded at least once.
                    assertEquals(chord, CHORDS[level - 1].length, heard.size());
                }
    }

    /**
     * Shape 2 starts on string 5 and shape 3 on string 4, so the strings below them stay silent;
     * step 0 names no string in either the chord or the scale lookup.
     */
    @Test
    public void stringsBelowTheShapeAndStepZeroAreNotPlayed() {
        for (int root = 1; root <= 12; root++) {
            assertEquals(0, FretboardDiagram.fretInOctave(2, root, 1, 6));
            assertEquals(0, FretboardDiagram.octaveOfFret(2, root, 1, 6));
            assertEquals(0, FretboardDiagram.fretInOctave(3, root, 2, 6));
            assertEquals(0, FretboardDiagram.fretInOctave(3, root, 2, 5));
            assertEquals(0, FretboardDiagram.fretInOctave(1, root, 3, 0));
            assertEquals(0, FretboardDiagram.octaveOfFret(1, root, 3, 0));
            assertEquals(0, FretboardDiagram.noteInOctave(root, 1, 0, 1));
            assertEquals(0, FretboardDiagram.noteOctave(root, 1, 0, 3));
        }
    }

    /**
     * The 18 expected intervals are 6 strings by 3 places of the major scale over two and a half
     * octaves; k counts places from string 6 upward, so string 5 place 1 is k = 3, interval 5,
     * pitch 17.
     */
    @Test
    public void aSevenNoteScaleClimbsFromItsRootOnStringSixThreeNotesAString() {
        int[] major = { 0, 2, 4, 5, 7, 9, 11, 12, 14, 16, 17, 19, 21, 23, 24, 26, 28, 29 };
        int k = 0;
        for (int step = 6; step >= 1; step--)
            for (int place = 1; place <= 3; place++, k++) {
                int note = FretboardDiagram.noteInOctave(1, 1, step, place);
                int octave = FretboardDiagram.noteOctave(1, 1, step, place);
                // A on the low E string's fifth fret is (1, 2) in the tables
                assertEquals("string " + step + " place " + place, 12 + major[k], pitch(note, octave));
            }
    }

    /**
     * Scale 5 has the intervals listed here; on every string the third place must be empty and the
     * first two must be scale tones, whatever the root.
     */
    @Test
    public void theFiveNoteScaleHoldsTwoNotesAStringTheTopStringToo() {
        int[] pentatonic = { 0, 3, 5, 7, 10 };
        for (int root = 1; root <= 12; root++)
            for (int step = 1; step <= 6; step++) {
                assertEquals(0, FretboardDiagram.noteInOctave(root, 5, step, 3));
                for (int place = 1; place <= 2; place++) {
                    int note = FretboardDiagram.noteInOctave(root, 5, step, place);
                    assertTrue(contains(pentatonic, interval(root, note)));
                }
            }
        // Only level 5 has two notes a string, so string 1 place 3 is empty for it alone and
        // filled for the six seven-note scales.
        for (int level = 1; level <= 7; level++)
            assertEquals(level == 5, FretboardDiagram.noteInOctave(4, level, 1, 3) == 0);
    }

    /**
     * Every one of the 22 chord types must sound on at least three strings in each shape, and
     * every note of chords and scales must land in octaves 1 to 6 of the players' tables.
     */
    @Test
    public void everyChordAndScaleHasNotesAndStaysWithinTheTablesOctaves() {
        for (int root = 1; root <= 12; root++) {
            for (int level = 1; level <= 22; level++)
                for (int pattern = 1; pattern <= 3; pattern++) {
                    int notes = 0;
                    for (int step = 1; step <= 6; step++)
                        if (FretboardDiagram.fretInOctave(pattern, root, level, step) > 0) {
                            notes++;
                            int octave = FretboardDiagram.octaveOfFret(pattern, root, level, step);
                            assertTrue(octave >= 1 && octave <= 6);
                        }
                    assertTrue(notes >= 3);
                }
            // Place 1 is checked for presence and place 2 for its octave; place 2 exists on every
            // string for all seven scales.
            for (int level = 1; level <= 7; level++)
                for (int step = 1; step <= 6; step++) {
                    assertTrue(FretboardDiagram.noteInOctave(root, level, step, 1) > 0);
                    int octave = FretboardDiagram.noteOctave(root, level, step, 2);
                    assertTrue(octave >= 1 && octave <= 6);
                }
        }
    }

    /**
     * A non-zero argument sets the mode and is returned; 0 moves on from the current mode, so 4
     * goes to 1.
     */
    @Test
    public void displayModeMovesOnFromZeroWrappingAfterFourAndOtherValuesSetIt() {
        FretboardDiagram diagram = new FretboardDiagram();
        assertEquals(3, diagram.cycleMode((byte) 3));
        assertEquals(4, diagram.cycleMode((byte) 0));
        assertEquals(1, diagram.cycleMode((byte) 0));
        assertEquals(2, diagram.cycleMode((byte) 2));
    }

    /**
     * getRGB fills the array row by row with alpha in the top byte; masking it off compares colour
     * only.
     */
    private static int count(Image image, int rgb) {
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        int n = 0;
        for (int p : pixels)
            if ((p & 0xffffff) == rgb)
                n++;
        return n;
    }

    /**
     * Board colour, blue marks and red for the played note are told apart by pixel counts; step 6
     * in chord tab mode makes the shape's string 6 note the played one.
     */
    @Test
    public void renderMarksTheShapeAndThePlayedNoteOnlyWhileVisible() {
        Phone.start();
        FretboardDiagram diagram = new FretboardDiagram();
        diagram.setGeometry(2, 16, 160, 20, 7, 6);
        diagram.setColors(0xCC9933, 0, 0, 0x999999, 0xff, 0xff0000);
        diagram.setTabMode(0);
        diagram.cycleMode((byte) 1);

        // A mutable image starts all white, so a full white count shows render drew nothing while
        // hidden.
        Image hidden = Image.createImage(176, 180);
        diagram.render(hidden.getGraphics(), 1, 1, 1, 6, 0);
        assertEquals(176 * 180, count(hidden, 0xffffff));

        diagram.setVisible(true);
        Image stopped = Image.createImage(176, 180);
        // Step 0 matches no string, so every mark is blue and none is red.
        diagram.render(stopped.getGraphics(), 1, 1, 1, 0, 0);
        assertTrue(count(stopped, 0xCC9933) > 0);
        assertTrue(count(stopped, 0x0000ff) > 0);
        assertEquals(0, count(stopped, 0xff0000));

        Image playing = Image.createImage(176, 180);
        diagram.render(playing.getGraphics(), 1, 1, 1, 6, 0);
        assertTrue(count(playing, 0xff0000) > 0);
        // The string 6 mark is now red, which takes its blue pixels away from the count.
        assertTrue(count(playing, 0x0000ff) < count(stopped, 0x0000ff));

        // Mode 4 skips every mark but the played one, leaving no blue at all.
        diagram.cycleMode((byte) 4);
        Image playedOnly = Image.createImage(176, 180);
        diagram.render(playedOnly.getGraphics(), 1, 1, 1, 6, 0);
        assertTrue(count(playedOnly, 0xff0000) > 0);
        assertEquals(0, count(playedOnly, 0x0000ff));
    }
}
