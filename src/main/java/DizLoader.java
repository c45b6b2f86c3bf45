import java.io.InputStream;

/**
 * Loads one section of numbered text lines from "/diz" plus the lowercased location plus ".txt".
 */
class DizLoader {
    private static short ignored = 0;
    /**
     * The indexes are assigned in order from 0, so INDEX_COUNT is 107. Inserting a constant shifts
     * every later value.
     */
    static final short INDEX_0 = ignored++;
    static final short INDEX_1 = ignored++;
    static final short INDEX_2 = ignored++;
    static final short INDEX_3 = ignored++;
    static final short INDEX_4 = ignored++;
    static final short INDEX_5 = ignored++;
    static final short INDEX_6 = ignored++;
    static final short INDEX_7 = ignored++;
    static final short INDEX_8 = ignored++;
    static final short INDEX_9 = ignored++;
    static final short INDEX_10 = ignored++;
    static final short INDEX_11 = ignored++;
    static final short INDEX_12 = ignored++;
    static final short INDEX_13 = ignored++;
    static final short INDEX_14 = ignored++;
    static final short INDEX_15 = ignored++;
    static final short INDEX_16 = ignored++;
    static final short INDEX_17 = ignored++;
    static final short INDEX_18 = ignored++;
    static final short INDEX_19 = ignored++;
    static final short INDEX_20 = ignored++;
    static final short INDEX_21 = ignored++;
    static final short INDEX_22 = ignored++;
    static final short INDEX_23 = ignored++;
    static final short INDEX_24 = ignored++;
    static final short INDEX_25 = ignored++;
    static final short INDEX_26 = ignored++;
    static final short INDEX_27 = ignored++;
    static final short INDEX_28 = ignored++;
    static final short INDEX_29 = ignored++;
    static final short INDEX_30 = ignored++;
    static final short INDEX_31 = ignored++;
    static final short INDEX_32 = ignored++;
    static final short INDEX_33 = ignored++;
    static final short INDEX_34 = ignored++;
    static final short INDEX_35 = ignored++;
    static final short INDEX_36 = ignored++;
    static final short INDEX_37 = ignored++;
    static final short INDEX_38 = ignored++;
    static final short INDEX_39 = ignored++;
    static final short INDEX_40 = ignored++;
    static final short INDEX_41 = ignored++;
    static final short INDEX_42 = ignored++;
    static final short INDEX_43 = ignored++;
    static final short INDEX_44 = ignored++;
    static final short INDEX_45 = ignored++;
    static final short INDEX_46 = ignored++;
    static final short INDEX_47 = ignored++;
    static final short INDEX_48 = ignored++;
    static final short INDEX_49 = ignored++;
    static final short INDEX_50 = ignored++;
    static final short INDEX_51 = ignored++;
    static final short INDEX_52 = ignored++;
    static final short INDEX_53 = ignored++;
    static final short INDEX_54 = ignored++;
    static final short INDEX_55 = ignored++;
    static final short INDEX_56 = ignored++;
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
    static final short INDEX_69 = ignored++;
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
    static final short INDEX_91 = ignored++;
    static final short INDEX_92 = ignored++;
    static final short INDEX_93 = ignored++;
    static final short INDEX_94 = ignored++;
    static final short INDEX_95 = ignored++;
    static final short INDEX_96 = ignored++;
    static final short INDEX_97 = ignored++;
    static final short INDEX_98 = ignored++;
    static final short INDEX_99 = ignored++;
    static final short INDEX_100 = ignored++;
    static final short INDEX_101 = ignored++;
    static final short INDEX_102 = ignored++;
    static final short INDEX_103 = ignored++;
    static final short INDEX_104 = ignored++;
    static final short INDEX_105 = ignored++;
    static final short INDEX_106 = ignored++;
    static final short INDEX_COUNT = ignored;

    private String[] entries;
    private static DizLoader instance = null;

    DizLoader(String location, String locale) {
        this.entries = readEntries(location);
    }

    private String[] readEntries(String location) {
        String[] result = new String[INDEX_COUNT];
        InputStream in;
        StringBuffer buffer = null;
        int ch = 0;
        int index = 0;
        buffer = new StringBuffer(150);
        try {
            // "DE" reads "/dizde.txt" and the section between "[DIZ:DE]" and "[ENDDIZ:DE]".
            String fileName = "/diz" + location.toLowerCase() + ".txt";
            in = getClass().getResourceAsStream(fileName);
            if (in != null) {
                boolean headerReached = false;
                while (((ch = in.read()) != -1) && (index >= 0)) {
                    // Inside the section each non-empty line fills the next index. Blank lines are
                    // skipped and CR characters are dropped.
                    if (headerReached && ch == 10) {
                        if (buffer.length() > 0) {
                            result[index] = new String(buffer.toString());
                            buffer.delete(0, buffer.length());
                            index++;
                        }
                        continue;
                    } else if (ch != 13)
                        buffer.append((char) ch);
                    // Before the header, each line is discarded at its line feed unless it exactly
                    // matches the header.
                    if (!headerReached) {
                        if (buffer.toString().equals("[DIZ:" + location.toUpperCase() + "]")) {
                            headerReached = true;
                            buffer.delete(0, buffer.length());
                        } else if (ch == 10)
                            buffer.delete(0, buffer.length());
                        continue;
                    }
                    // Setting index to -1 ends the read loop, either at the end marker or once all
                    // slots are filled.
                    if (buffer.toString().equals("[ENDDIZ:" + location.toUpperCase() + "]")
                            || index >= INDEX_COUNT) {
                        index = -1;
                    }
                }
                in.close();
                // The last slot always holds the location and overwrites any text line read into
                // it.
                result[INDEX_106] = location;
            }
        } catch (java.io.IOException e) {
        }
        in = null;
        buffer = null;
        System.gc();
        // Slots with no matching line stay null; if the file is missing, only the location slot is
        // null as well.
        return result;
    }

    String getEntry(int id) {
        // Ids outside the array throw instead of returning null.
        if (id >= 0 && id < this.entries.length)
            return this.entries[id];
        else
            throw new IllegalArgumentException("id=" + id + " is out of bounds. max=" + this.entries.length);
    }
}
