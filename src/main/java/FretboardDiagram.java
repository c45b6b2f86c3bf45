import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Chord shapes and scale patterns on a six-string guitar in standard tuning, and the diagram that
 * shows them. Notes are numbered as in the players' tables: 1 = A ... 12 = G#, octaves 1 to 6,
 * each starting at A. Strings are numbered 6 (low E) to 1 (high E); string 0 is no string.
 */
class FretboardDiagram {
    /** Open strings in semitones above note 1 of octave 1, by string number. */
    private static final int[] OPEN = { 0, 31, 26, 22, 17, 12, 7 };

    /** Chord types 1..22 as semitones above the root, plainest first. */
    private static final byte[][] CHORDS = {
            { 0, 4, 7 }, { 0, 3, 7 }, { 0, 4, 7, 10 }, { 0, 4, 7, 11 }, { 0, 3, 7, 10 },
            { 0, 2, 7 }, { 0, 5, 7 }, { 0, 3, 6 }, { 0, 4, 8 }, { 0, 4, 7, 9 }, { 0, 3, 7, 9 },
            { 0, 2, 4, 7 }, { 0, 4, 7, 10, 2 }, { 0, 3, 7, 10, 2 }, { 0, 4, 7, 11, 2 },
            { 0, 5, 7, 10 }, { 0, 3, 6, 10 }, { 0, 3, 6, 9 }, { 0, 4, 8, 10 }, { 0, 4, 7, 10, 1 },
            { 0, 7, 10, 2, 5 }, { 0, 4, 10, 2, 9 } };

    /** Scales 1..7 as semitones above the root; the five-note scale 5 takes two notes a string. */
    private static final byte[][] SCALES = {
            { 0, 2, 4, 5, 7, 9, 11 }, { 0, 2, 3, 5, 7, 8, 10 }, { 0, 2, 3, 5, 7, 8, 11 },
            { 0, 2, 3, 5, 7, 9, 11 }, { 0, 3, 5, 7, 10 }, { 0, 2, 3, 5, 7, 9, 10 },
            { 0, 2, 4, 5, 7, 9, 10 } };

    /**
     * Indexed by semitones above the root, 0 to 11; display mode 3 labels each mark with one of
     * these.
     */
    private static final String[] DEGREES = { "1", "b2", "2", "b3", "3", "4", "b5", "5", "b6", "6", "b7", "7" };

    private int x, y, width, rowHeight, rows, strings;
    private int boardColor, fretColor, nutColor, stringColor, markColor, playedColor;
    /**
     * Hidden until setVisible(true); render draws nothing before that.
     */
    private boolean visible = false;
    private int tabMode = 0;
    private byte mode = 1;

    /** Fret of the root of a chord shape on its lowest string: shape 1 on string 6, 2 on 5, 3 on 4. */
    private static int rootFret(int noteIndex, int rootString) {
        // Java's % keeps the sign of a negative left side, so 12 is added before the second % to
        // land in 0..11. A (1) on string 6: (0 - 7) % 12 = -7, then 5, fret 5.
        return ((noteIndex - 1 - OPEN[rootString]) % 12 + 12) % 12;
    }

    /**
     * Frets of a chord shape by string, -1 where the string is not played. From the root string
     * up, each string takes a chord tone within four frets of the root, a tone not yet sounded
     * first, else the lowest.
     */
    private static int[] chordShape(int pattern, int noteIndex, int level) {
        // Index 0 stands for no string and always stays -1.
        int[] frets = { -1, -1, -1, -1, -1, -1, -1 };
        // Level counts from 1; 0 or above 22 throws ArrayIndexOutOfBoundsException.
        byte[] chord = CHORDS[level - 1];
        int rootString = 7 - pattern;
        int low = rootFret(noteIndex, rootString);
        int rootAbs = OPEN[rootString] + low;
        // Bit n stands for the tone n semitones above the root; bit 0 is set because the root
        // string already sounds it.
        int sounded = 1;
        frets[rootString] = low;
        for (int s = rootString - 1; s >= 1; s--) {
            boolean fresh = false;
            // A four-fret window from the root's fret: with A at fret 5, frets 5 to 8.
            for (int f = low; f <= low + 3; f++) {
                // Strings above the root string are tuned higher and f never drops below low, so
                // the difference is never negative and one % suffices.
                int interval = (OPEN[s] + f - rootAbs) % 12;
                boolean tone = false;
                for (int i = 0; i < chord.length; i++)
                    tone |= chord[i] == interval;
                boolean unsounded = (sounded & (1 << interval)) == 0;
                // The first chord tone found is kept; a higher fret replaces it only with a tone
                // not yet sounded, and only while the held tone is a repeat.
                if (tone && (frets[s] < 0 || (unsounded && !fresh))) {
                    frets[s] = f;
                    fresh = unsounded;
                }
            }
            // A string with no chord tone in its window stays -1 and adds nothing. A major, shape
            // 1: string 5 takes fret 7, E, setting bit 7.
            if (frets[s] >= 0)
                sounded |= 1 << ((OPEN[s] + frets[s] - rootAbs) % 12);
        }
        return frets;
    }

    /** Pitch of a chord tone in semitones above note 1 of octave 1, -1 where there is none. */
    private static int chordPitch(int pattern, int noteIndex, int level, int step) {
        if (step < 1 || step > 6)
            return -1;
        // Every call rebuilds the whole shape to read one string.
        int fret = chordShape(pattern, noteIndex, level)[step];
        return fret < 0 ? -1 : OPEN[step] + fret;
    }

    /**
     * Pitch of a scale note, -1 where there is none. The scale climbs from its root on string 6,
     * three notes a string, or two for a five-note scale; subStep is the note's place on the string.
     */
    private static int scalePitch(int noteIndex, int level, int step, int subStep) {
        byte[] scale = SCALES[level - 1];
        // Only scale 5 has fewer than seven notes, so only it gets two places a string.
        int perString = scale.length < 7 ? 2 : 3;
        if (step < 1 || step > 6 || subStep < 1 || subStep > perString)
            return -1;
        // k counts scale notes from the root at string 6, place 1. A major, string 1, place 3: k =
        // 17, two octaves plus scale[3] = 5, pitch 7 + 5 + 24 + 5 = 41.
        int k = (6 - step) * perString + subStep - 1;
        return OPEN[6] + rootFret(noteIndex, 6) + 12 * (k / scale.length) + scale[k % scale.length];
    }

    static int fretInOctave(int pattern, int noteIndex, int level, int step) {
        int pitch = chordPitch(pattern, noteIndex, level, step);
        // Pitches are never negative here, so a note is 1 to 12, and 0 means none.
        return pitch < 0 ? 0 : pitch % 12 + 1;
    }

    static int octaveOfFret(int pattern, int noteIndex, int level, int step) {
        int pitch = chordPitch(pattern, noteIndex, level, step);
        return pitch < 0 ? 0 : pitch / 12 + 1;
    }

    static int noteInOctave(int noteIndex, int level, int step, int subStep) {
        int pitch = scalePitch(noteIndex, level, step, subStep);
        return pitch < 0 ? 0 : pitch % 12 + 1;
    }

    static int noteOctave(int noteIndex, int level, int step, int subStep) {
        int pitch = scalePitch(noteIndex, level, step, subStep);
        return pitch < 0 ? 0 : pitch / 12 + 1;
    }

    void setGeometry(int x, int y, int width, int rowHeight, int rows, int strings) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.rowHeight = rowHeight;
        this.rows = rows;
        this.strings = strings;
    }

    void setColors(int board, int frets, int nut, int strings, int marks, int played) {
        boardColor = board;
        fretColor = frets;
        nutColor = nut;
        stringColor = strings;
        markColor = marks;
        playedColor = played;
    }

    void setVisible(boolean visible) {
        this.visible = visible;
    }

    /** 0 shows chord shapes, 1 scales. */
    void setTabMode(int tabMode) {
        this.tabMode = tabMode;
    }

    /**
     * Display mode 1 to 4: plain marks, fret numbers, degrees, played note only. 0 moves to the
     * next mode, any other value sets it.
     */
    byte cycleMode(byte next) {
        // Any nonzero value is stored as it is, even outside 1 to 4.
        if (next != 0)
            mode = next;
        else
            mode = (byte) (mode >= 4 ? 1 : mode + 1);
        return mode;
    }

    /** Draws the board with the shape marked and the note at step and subStep as played. */
    void render(Graphics g, int pattern, int noteIndex, int level, int step, int subStep) {
        if (!visible)
            return;
        // One note a string for a chord, up to three for a scale; place 3 of the five-note scale
        // is -1 and skipped below.
        int places = tabMode == 0 ? 1 : 3;
        int[][] pitches = new int[7][places];
        // Open strings never lower min, so the window starts at the lowest fretted note.
        int min = 99, max = 0;
        for (int s = 1; s <= 6; s++)
            for (int p = 0; p < places; p++) {
                int pitch = tabMode == 0 ? chordPitch(pattern, noteIndex, level, s)
                        : scalePitch(noteIndex, level, s, p + 1);
                pitches[s][p] = pitch;
                // Meaningless for pitch -1; both tests below check the pitch first.
                int fret = pitch - OPEN[s];
                if (pitch >= 0 && fret > 0 && fret < min)
                    min = fret;
                if (pitch >= 0 && fret > max)
                    max = fret;
            }
        // Root pitch for the degree labels: the shape's root string, or string 6 for scales.
        int rootAbs = tabMode == 0 ? OPEN[7 - pattern] + rootFret(noteIndex, 7 - pattern)
                : OPEN[6] + rootFret(noteIndex, 6);
        // the window of frets that holds the shape; it starts at the nut when the shape fits there
        int first = max <= rows ? 1 : min;
        // the outer strings sit a mark's radius inside the board
        int radius = Math.max(2, Math.min(width / (strings - 1), rowHeight) / 2 - 1);
        int left = x + radius;
        // strings must be at least 2. Width 160, rowHeight 20, 6 strings: radius min(32, 20) / 2 -
        // 1 = 9, gap (160 - 18) / 5 = 28.
        int gap = (width - 2 * radius) / (strings - 1);
        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        g.setFont(font);

        g.setColor(boardColor);
        g.fillRect(x, y, width, rows * rowHeight);
        g.setColor(fretColor);
        for (int r = 1; r <= rows; r++)
            g.drawLine(x, y + r * rowHeight, x + width, y + r * rowHeight);
        // At the nut a thick bar tops the board; higher up, the first fret's number stands right
        // of the board.
        if (first == 1) {
            g.setColor(nutColor);
            g.fillRect(x, y - 1, width + 1, 3);
        } else
            g.drawString(String.valueOf(first), x + width + 1, y + rowHeight / 2 - font.getHeight() / 2,
                    Graphics.TOP | Graphics.LEFT);
        g.setColor(stringColor);
        for (int i = 0; i < strings; i++)
            g.drawLine(left + i * gap, y, left + i * gap, y + rows * rowHeight);

        for (int s = 1; s <= 6; s++)
            for (int p = 0; p < places; p++) {
                if (pitches[s][p] < 0)
                    continue;
                // A chord string holds one note, so subStep counts only for scales.
                boolean played = s == step && (tabMode == 0 || p + 1 == subStep);
                if (mode == 4 && !played)
                    continue;
                int fret = pitches[s][p] - OPEN[s];
                // String 6 is always drawn at the left, string 1 at left + 5 * gap.
                int cx = left + (6 - s) * gap;
                // Open strings sit on the board's top edge; fret first is centred in row 0.
                int cy = fret == 0 ? y : y + (fret - first) * rowHeight + rowHeight / 2;
                g.setColor(played ? playedColor : markColor);
                g.fillArc(cx - radius, cy - radius, radius * 2, radius * 2, 0, 360);
                String label = null;
                if (mode == 2)
                    label = String.valueOf(fret);
                else if (mode == 3)
                    label = DEGREES[(pitches[s][p] - rootAbs + 24) % 12];
                if (label != null) {
                    g.setColor(0xFFFFFF);
                    g.drawString(label, cx, cy - font.getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
                }
            }
    }
}
