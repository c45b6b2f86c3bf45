/*
 * Loads one language's text table from a bundled resource into a string array indexed by the short
 * constants below, and hands entries out by index. The constructor calls readEntries once. That
 * call opens "/diz" plus the lowercased location plus ".txt" and skips everything up to a
 * "[DIZ:LOCATION]" header line. It stores each later non-empty line in the next slot and stops at
 * "[ENDDIZ:LOCATION]", at end of stream or when the table is full. getEntry then reads the filled
 * array, and slots the file never reached stay null.
 */
import java.io.InputStream;

class DizLoader {
    /**
     * Counter for the constants below: each initializer takes its current value and then bumps it,
     * so values run 0, 1, 2 and on in declaration order, with APP_NAME at 0 and ENTRY_LANGUAGE at
     * 106. Inserting, removing or moving a declaration renumbers every constant after it and
     * changes which stored line each one reads.
     */
    private static short ignored = 0;
    static final short APP_NAME = ignored++;
    static final short SETTINGS = ignored++;
    static final short MAIN_MENU = ignored++;
    static final short MENU = ignored++;
    static final short CONTINUE = ignored++;
    static final short EXIT = ignored++;
    static final short QUIT = ignored++;
    static final short OK = ignored++;
    static final short BACK = ignored++;
    static final short WAIT = ignored++;
    static final short COVER = ignored++;
    static final short MODE_1 = ignored++;
    static final short MODE_2 = ignored++;
    static final short MODE_3 = ignored++;
    static final short MODE_4 = ignored++;
    static final short INTRO = ignored++;
    static final short REGISTRATION = ignored++;
    static final short LANGUAGE = ignored++;
    static final short PLATFORM = ignored++;
    static final short SOUND = ignored++;
    static final short LIGHTS = ignored++;
    static final short VIBRATION = ignored++;
    static final short ON = ignored++;
    static final short OFF = ignored++;
    static final short ITALIAN = ignored++;
    static final short ENGLISH = ignored++;
    static final short SHOW_CODE = ignored++;
    static final short REGISTER = ignored++;
    static final short CD_KEY = ignored++;
    static final short ACCOUNT_CODE = ignored++;
    static final short UNLOCK_CODE = ignored++;
    static final short KEY_FIELD = ignored++;
    static final short KEY_INFO = ignored++;
    static final short FAILED = ignored++;
    static final short CONNECTING = ignored++;
    static final short INVALID_KEY = ignored++;
    static final short CONNECTION_ERROR = ignored++;
    static final short TRIAL = ignored++;
    static final short TRIAL_NOTICE = ignored++;
    static final short WAIT_MESSAGE = ignored++;
    static final short LOADING_TEXT = ignored++;
    static final short ENTRY_LOADING = ignored++;
    static final short MENU_LABEL = ignored++;
    static final short LEFT_SOFTKEY_LABEL = ignored++;
    static final short RIGHT_SOFTKEY_LABEL = ignored++;
    static final short BPM_LABEL = ignored++;
    static final short BEATS_LABEL = ignored++;
    static final short TEMPO_LABEL = ignored++;
    static final short OCTAVE_LABEL = ignored++;
    static final short VIEW_LABEL = ignored++;
    static final short GUITAR_LABEL = ignored++;
    static final short PIANO_LABEL = ignored++;
    static final short NOTE_LABEL = ignored++;
    static final short RHYTHM_LABEL = ignored++;
    static final short VARIANT_LABEL = ignored++;
    static final short SUBDIVISION_LABEL = ignored++;
    static final short NOTE_NAMES = ignored++;
    /**
     * Each INDEX_n constant ends up with value n, so the number in its name is the entry's
     * position among the stored lines, counted from 0.
     */
    static final short INDEX_57 = ignored++;
    static final short INDEX_58 = ignored++;
    static final short INDEX_59 = ignored++;
    static final short INDEX_60 = ignored++;
    static final short INDEX_61 = ignored++;
    static final short INDEX_62 = ignored++;
    static final short INDEX_63 = ignored++;
    static final short INDEX_64 = ignored++;
    static final short INDEX_65 = ignored++;
    static final short INDEX_66 = ignored++;
    static final short INDEX_67 = ignored++;
    static final short INDEX_68 = ignored++;
    static final short RHYTHM_NAMES = ignored++;
    static final short INDEX_70 = ignored++;
    static final short INDEX_71 = ignored++;
    static final short INDEX_72 = ignored++;
    static final short INDEX_73 = ignored++;
    static final short INDEX_74 = ignored++;
    static final short INDEX_75 = ignored++;
    static final short INDEX_76 = ignored++;
    static final short INDEX_77 = ignored++;
    static final short INDEX_78 = ignored++;
    static final short INDEX_79 = ignored++;
    static final short INDEX_80 = ignored++;
    static final short INDEX_81 = ignored++;
    static final short INDEX_82 = ignored++;
    static final short INDEX_83 = ignored++;
    static final short INDEX_84 = ignored++;
    static final short INDEX_85 = ignored++;
    static final short INDEX_86 = ignored++;
    static final short INDEX_87 = ignored++;
    static final short INDEX_88 = ignored++;
    static final short INDEX_89 = ignored++;
    static final short INDEX_90 = ignored++;
    static final short VARIANT_NAMES = ignored++;
    static final short INDEX_92 = ignored++;
    static final short INDEX_93 = ignored++;
    static final short INDEX_94 = ignored++;
    static final short INDEX_95 = ignored++;
    static final short INDEX_96 = ignored++;
    static final short INDEX_97 = ignored++;
    static final short SUBDIVISION_NAMES = ignored++;
    static final short INDEX_99 = ignored++;
    static final short INDEX_100 = ignored++;
    static final short INDEX_101 = ignored++;
    static final short INDEX_102 = ignored++;
    static final short INDEX_103 = ignored++;
    static final short INDEX_104 = ignored++;
    static final short INDEX_105 = ignored++;
    /**
     * Last counted slot, 106. After a successful read it is overwritten with the location string,
     * so whatever line the file puts in this position is replaced.
     */
    static final short ENTRY_LANGUAGE = ignored++;
    /**
     * Read after the final increment, so it equals the number of constants, 107, and sizes the
     * entry array.
     */
    static final short INDEX_COUNT = ignored;

    /**
     * Filled once by the constructor and always INDEX_COUNT long.
     */
    private String[] entries;
    private static DizLoader instance = null;

    /**
     * Reads the whole table at construction, so there is no separate load step; a missing resource
     * still yields an object whose entries are all null.
     */
    DizLoader(String location, String locale) {
        this.entries = readEntries(location);
    }

    private String[] readEntries(String location) {
        // Slots with no matching line stay null; if the resource is missing, the array comes back
        // all null, without even the language slot.
        String[] result = new String[INDEX_COUNT];
        InputStream in;
        StringBuffer buffer = null;
        int ch = 0;
        int index = 0;
        buffer = new StringBuffer(150);
        try {
            // For location "en" this opens "/dizen.txt" and expects the markers "[DIZ:EN]" and
            // "[ENDDIZ:EN]"; the name is lowercased and the markers uppercased, so the case of the
            // location passed in doesn't matter.
            String fileName = "/diz" + location.toLowerCase() + ".txt";
            in = getClass().getResourceAsStream(fileName);
            if (in != null) {
                boolean headerReached = false;
                // Setting index to -1 ends the loop early. Each byte read becomes one char, so the
                // file is treated as one byte per character.
                while (((ch = in.read()) != -1) && (index >= 0)) {
                    // After the header, a line feed ends an entry. Empty lines, including the one
                    // that ends the header line itself, take no slot, so blank lines don't shift
                    // indexes.
                    if (headerReached && ch == 10) {
                        if (buffer.length() > 0) {
                            result[index] = new String(buffer.toString());
                            buffer.delete(0, buffer.length());
                            index++;
                        }
                        continue;
                    } else if (ch != 13)
                        buffer.append((char) ch);
                    // Before the header, the buffer is compared after every char and cleared on
                    // each line feed, so only a line starting with exactly the header text
                    // matches, and the match fires on its closing bracket before the line feed
                    // arrives.
                    if (!headerReached) {
                        if (buffer.toString().equals("[DIZ:" + location.toUpperCase() + "]")) {
                            headerReached = true;
                            buffer.delete(0, buffer.length());
                        } else if (ch == 10)
                            buffer.delete(0, buffer.length());
                        continue;
                    }
                    // Checked after each appended char, so the end marker is caught as it fills
                    // the buffer and is never stored. Once all 107 slots are full, the next
                    // non-line-feed char stops the read before any write past the array.
                    if (buffer.toString().equals("[ENDDIZ:" + location.toUpperCase() + "]")
                            || index >= INDEX_COUNT) {
                        index = -1;
                    }
                }
                in.close();
                // Set only when the resource was found and reading finished without an
                // IOException.
                result[ENTRY_LANGUAGE] = location;
            }
        } catch (java.io.IOException e) {
        }
        in = null;
        buffer = null;
        System.gc();
        return result;
    }

    /**
     * Returns null for a slot the file didn't fill; an id outside 0 to INDEX_COUNT - 1 throws
     * IllegalArgumentException instead.
     */
    String getEntry(int id) {
        if (id >= 0 && id < this.entries.length)
            return this.entries[id];
        else
            throw new IllegalArgumentException("id=" + id + " is out of bounds. max=" + this.entries.length);
    }
}
