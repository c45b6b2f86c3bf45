/*
 * Drives the menus with key presses and menu choices from the main menu, then checks the item
 * labels shown, the page reached and fields of the MIDlet. It covers the sound, language and
 * platform settings, help paging, the intro, quitting, and settings kept across a restart. Help
 * tests write a name into the language entry of the string table to make help read a different
 * text file, and they poll until help has finished loading before reading its fields.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The menu jobs on a plain MIDP 2.0 phone, each reached from the main menu with keys. */
public class MenuTest {

    /**
     * The sound page lists only the opposite of the current value plus Back; choosing Off returns
     * to settings with the label flipped and soundEnabled false, while Back leaves the value as it
     * was.
     */
    @Test
    public void soundPageFlipsTheSettingAndBackReturns() {
        sgMIDlet midlet = Phone.toMainMenu();
        Phone.choose("Settings");
        Phone.waitForPage(DizLoader.SETTINGS);
        // a 176x220 screen is not small: no lights or vibration, which this phone's player lacks anyway
        assertEquals(Arrays.asList("Language English", "Platform", "Sound On", "Back"), Phone.items());

        Phone.choose("Sound On");
        Phone.waitForPage(DizLoader.SOUND);
        assertEquals(Arrays.asList("Off", "Back"), Phone.items());
        Phone.choose("Off");
        Phone.waitForPage(DizLoader.SETTINGS);
        assertTrue(Phone.items().contains("Sound Off"));
        assertFalse(midlet.soundEnabled);

        Phone.choose("Sound Off");
        Phone.waitForPage(DizLoader.SOUND);
        Phone.choose("Back");
        Phone.waitForPage(DizLoader.SETTINGS);
        assertFalse(midlet.soundEnabled);
        Phone.choose("Back");
        Phone.waitForPage(DizLoader.MAIN_MENU);
    }

    /**
     * After Italian is chosen the settings items, languageCode and the Back command's label all
     * come out in Italian; Impostazioni and Inglese are then the Italian labels that lead back to
     * English.
     */
    @Test
    public void languageSwitchReloadsTheTextsAndCommands() {
        sgMIDlet midlet = Phone.toMainMenu();
        Phone.choose("Settings");
        Phone.waitForPage(DizLoader.SETTINGS);
        Phone.choose("Language English");
        Phone.waitForPage(DizLoader.LANGUAGE);
        assertEquals(Arrays.asList("Italian", "Back"), Phone.items());
        Phone.choose("Italian");

        Phone.waitForPage(DizLoader.SETTINGS);
        assertEquals(Arrays.asList("Lingua Italiano", "Piattaforma", "Suono Attivo", "Indietro"), Phone.items());
        assertEquals("Ita", midlet.languageCode);
        // the soft-key command drawn at the bottom is rebuilt in the new language
        assertEquals("Indietro", Phone.menu().getCommand(Command.BACK).getLabel());
        Phone.choose("Indietro");
        Phone.waitForPage(DizLoader.MAIN_MENU);
        assertTrue(Phone.items().contains("Metronomo"));

        Phone.choose("Impostazioni");
        Phone.choose("Lingua Italiano");
        Phone.waitForPage(DizLoader.LANGUAGE);
        Phone.choose("Inglese");
        Phone.waitForPage(DizLoader.SETTINGS);
        assertEquals("Language English", Phone.items().get(0));
    }

    /**
     * The platform page has 11 profiles with the first selected on a fresh start; after a choice,
     * reopening the page selects that profile, here index 5.
     */
    @Test
    public void platformPageAppliesTheChosenProfile() {
        sgMIDlet midlet = Phone.toMainMenu();
        assertFalse(midlet.isFlipPhone);
        Phone.choose("Settings");
        Phone.choose("Platform");
        Phone.waitForPage(DizLoader.PLATFORM);
        assertEquals(11, Phone.items().size());
        assertEquals(0, Phone.menu().getSelectedIndex());

        Phone.choose("S.E. p9xx FLIP OPEN");
        Phone.waitForPage(DizLoader.SETTINGS);
        // The flip profile stores 206, marks the phone as a flip and anchors soft-key labels left;
        // Moto v980 clears the flip flag, sets specialDevice and centres the labels.
        assertEquals(206, Phone.field(midlet, "platformId"));
        assertTrue(midlet.isFlipPhone);
        assertEquals(Graphics.LEFT, midlet.softLabelAnchor);

        Phone.choose("Platform");
        Phone.waitForPage(DizLoader.PLATFORM);
        assertEquals(5, Phone.menu().getSelectedIndex());
        Phone.choose("Moto v980");
        Phone.waitForPage(DizLoader.SETTINGS);
        assertFalse(midlet.isFlipPhone);
        assertTrue(midlet.specialDevice);
        assertEquals(Graphics.HCENTER, midlet.softLabelAnchor);
    }

    /** Opens Help from the main menu and waits until its pages are read. */
    private static SplashScreen openHelp() {
        Phone.choose("Help");
        final SplashScreen help = Phone.waitForSplash(3);
        Phone.waitFor("help pages", () -> !(Boolean) Phone.field(help, "loading"));
        return help;
    }

    /** Points Help at /hlp<name>.txt, the file a language of that name has. */
    private static void helpFile(String name) {
        // Writes straight into the string table's entries array, so it must run before openHelp to
        // affect which file help reads.
        DizLoader strings = (DizLoader) Phone.field(Phone.midlet(), "strings");
        ((String[]) Phone.field(strings, "entries"))[DizLoader.ENTRY_LANGUAGE] = name;
    }

    /**
     * Page numbers start at 1; RIGHT and DOWN go forward, UP and LEFT go back, so 1 to 3, then
     * three steps back reach 2, 1 and wrap to the last page, and DOWN from the last wraps to 1.
     * Key 5 leaves help with currentScreen cleared.
     */
    @Test
    public void helpPagesTurnBothWaysWrapAndKeyFiveReturns() {
        sgMIDlet midlet = Phone.toMainMenu();
        SplashScreen help = openHelp();
        int count = (Integer) Phone.field(help, "pageCount");
        assertTrue("pages: " + count, count >= 7);
        assertEquals(1, Phone.field(help, "pageIndex"));

        Phone.keys(Phone.RIGHT, Phone.DOWN);
        assertEquals(3, Phone.field(help, "pageIndex"));
        Phone.keys(Phone.UP, Phone.LEFT, Phone.LEFT);
        assertEquals(count, Phone.field(help, "pageIndex"));
        Phone.keys(Phone.DOWN);
        assertEquals(1, Phone.field(help, "pageIndex"));

        Phone.keys("5");
        Phone.waitForPage(DizLoader.MAIN_MENU);
        assertEquals(null, Phone.field(midlet, "currentScreen"));
    }

    /**
     * With no help file there are zero pages; painting and turning a page must still work and key
     * 5 must still return.
     */
    @Test
    public void helpWithoutItsFileHasNoPageYetPaintsTurnsAndReturns() {
        Phone.toMainMenu();
        helpFile("none");
        SplashScreen help = openHelp();
        assertEquals(0, Phone.field(help, "pageCount"));
        Graphics g = Image.createImage(176, 220).getGraphics();
        help.paintScreen(g);
        Phone.keys(Phone.LEFT);
        help.paintScreen(g);
        Phone.keys("5");
        Phone.waitForPage(DizLoader.MAIN_MENU);
    }

    /**
     * The gap file's blank line becomes a label with null text, and the title after it, label 3,
     * keeps the bottom-centred anchor.
     */
    @Test
    public void aBlankHelpLineIsAGapAndTheTitleAfterItKeepsItsStyle() {
        Phone.toMainMenu();
        helpFile("gap");
        LabelList page = (LabelList) ((Vector<?>) Phone.field(openHelp(), "pages")).elementAt(0);
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < page.getLabelCount(); i++)
            texts.add(page.getLabelText(i));
        assertEquals(Arrays.asList("Help", "First line.", null, "After the gap", "Last line."), texts);
        TextLabel title = (TextLabel) ((Vector<?>) Phone.field(page, "labels")).elementAt(3);
        assertEquals(Graphics.BOTTOM | Graphics.HCENTER, title.anchor);
    }

    /**
     * The first key 5 moves the intro to stage 4 and the second returns to the main menu.
     */
    @Test
    public void introReplaysTheSplashScreens() {
        Phone.toMainMenu();
        Phone.choose("Intro");
        SplashScreen intro = Phone.waitForSplash(0);
        Phone.keys("5");
        assertEquals(4, intro.getStage());
        Phone.keys("5");
        Phone.waitForPage(DizLoader.MAIN_MENU);
    }

    /**
     * Back on the quit page cancels; confirming ends the MIDlet, polled until the bridge's current
     * MIDlet is no longer sgMIDlet, and the settings record store exists afterwards.
     */
    @Test
    public void quitAsksFirstAndQuitEndsTheMidlet() {
        Phone.toMainMenu();
        Phone.choose("Quit");
        Phone.waitForPage(DizLoader.EXIT);
        assertEquals(Arrays.asList("Quit", "Back"), Phone.items());
        Phone.choose("Back");
        Phone.waitForPage(DizLoader.MAIN_MENU);

        Phone.choose("Quit");
        Phone.waitForPage(DizLoader.EXIT);
        Phone.choose("Quit");
        Phone.waitFor("the MIDlet to end", new Callable<Boolean>() {
            public Boolean call() {
                return !(MIDletBridge.getCurrentMIDlet() instanceof sgMIDlet);
            }
        });
        assertTrue(Arrays.asList(MIDletBridge.getRecordStoreManager().listRecordStores()).contains("mxb_gmt12_set"));
    }

    /**
     * Changes profile, sound and language, quits, then starts again and expects all three
     * restored, including the Nec profile's id 207 and left-anchored soft labels.
     */
    @Test
    public void settingsAreKeptBetweenStarts() {
        Phone.toMainMenu();
        Phone.choose("Settings");
        Phone.choose("Platform");
        Phone.waitForPage(DizLoader.PLATFORM);
        Phone.choose("Nec");
        Phone.waitForPage(DizLoader.SETTINGS);
        Phone.choose("Sound On");
        Phone.waitForPage(DizLoader.SOUND);
        Phone.choose("Off");
        Phone.waitForPage(DizLoader.SETTINGS);
        Phone.choose("Language English");
        Phone.waitForPage(DizLoader.LANGUAGE);
        Phone.choose("Italian");
        Phone.waitForPage(DizLoader.SETTINGS);
        Phone.choose("Indietro");
        Phone.waitForPage(DizLoader.MAIN_MENU);
        Phone.choose("Esci");
        Phone.waitForPage(DizLoader.EXIT);
        Phone.choose("Esci");

        sgMIDlet midlet = Phone.start(false, null);
        // straight to the main menu: no profile, splash or language pages
        Phone.waitForPage(DizLoader.MAIN_MENU);
        assertEquals("Ita", midlet.languageCode);
        assertFalse(midlet.soundEnabled);
        assertEquals(207, Phone.field(midlet, "platformId"));
        assertEquals(Graphics.LEFT, midlet.softLabelAnchor);
        assertTrue(Phone.items().contains("Metronomo"));
    }
}
