/*
 * Drives the MIDlet on the DEVICE descriptor through Phone and checks three things: the sound
 * player it gets and the Settings page's Lights and Vibration items, which flip ledEnabled and
 * vibrationEnabled one at a time; which DeviceControl lines the metronome prints under each
 * setting; and that VibraSoundPlayer loads a WAV resource unchanged. Every step moves by menu text
 * and then waits for the next page id, so a key or choice never lands on a page still on its way.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.Test;

/**
 * A Nokia Series 40 phone with a small screen (the stand-in's device and classes on the class
 * path): it gets VibraSoundPlayer, and its Settings page has Lights and Vibration.
 */
public class NokiaSeries40Test {
    /**
     * Passing a descriptor makes Phone.toMainMenu skip the platform page, which it walks only when
     * the device is null.
     */
    private static final String DEVICE = "nokia/series40.xml";

    /**
     * Expects the Settings page to be shown. Picking the item opens its choice page, and the wait
     * returns only once Settings is back, so another call can follow at once.
     */
    private static void setting(String item, String choice) {
        Phone.choose(item);
        Phone.choose(choice);
        Phone.waitForPage(DizLoader.SETTINGS);
    }

    /** What the phone's DeviceControl is asked while the metronome runs a few beats. */
    private static String metronomeAsks() {
        // Must start on the Settings page and ends there again, so setting calls can follow. The
        // two star presses start and stop the metronome 2.5 seconds apart.
        Phone.choose("Back");
        Phone.waitForPage(DizLoader.MAIN_MENU);
        Phone.openPractice("Metronome");
        // Only output printed inside the lambda is captured, so nothing printed while opening or
        // leaving the screen counts.
        String asked = Phone.printedWhile(() -> {
            Phone.keys("*");
            Phone.sleep(2500);
            Phone.keys("*");
        });
        Phone.keys(Phone.SOFT_LEFT);
        Phone.waitForPage(DizLoader.MAIN_MENU);
        Phone.choose("Settings");
        Phone.waitForPage(DizLoader.SETTINGS);
        return asked;
    }

    @Test
    public void settingsPageHasLightsAndVibrationThatFlip() {
        sgMIDlet midlet = Phone.toMainMenu(DEVICE);
        assertTrue(Phone.field(midlet, "soundManager") instanceof VibraSoundPlayer);
        assertEquals("MainCanvas2", Phone.current().getClass().getName());
        Phone.choose("Settings");
        Phone.waitForPage(DizLoader.SETTINGS);
        assertEquals(Arrays.asList("Language English", "Platform", "Sound On", "Lights On", "Vibration On", "Back"),
                Phone.items());

        // Turning vibration off must leave ledEnabled as it was, which shows the two items flip
        // separate flags.
        setting("Vibration On", "Off");
        assertTrue(Phone.items().contains("Vibration Off"));
        assertFalse(midlet.vibrationEnabled);
        assertTrue(midlet.ledEnabled);
        setting("Lights On", "Off");
        assertTrue(Phone.items().contains("Lights Off"));
        assertFalse(midlet.ledEnabled);
        setting("Vibration Off", "On");
        assertTrue(midlet.vibrationEnabled);
    }

    @Test
    public void metronomeAsksForLightsAndVibrationOnlyWhereTheyAreOn() {
        Phone.toMainMenu(DEVICE);
        Phone.choose("Settings");
        Phone.waitForPage(DizLoader.SETTINGS);

        setting("Vibration On", "Off");
        String asked = metronomeAsks();
        // The output is passed as the assertion message, so a failure shows every DeviceControl
        // line the phone printed.
        assertTrue(asked, asked.contains("DeviceControl: lights 0 at level 100"));
        assertFalse(asked, asked.contains("vibra on"));

        setting("Lights On", "Off");
        setting("Vibration Off", "On");
        asked = metronomeAsks();
        assertTrue(asked, asked.contains("DeviceControl: vibra on"));
        assertFalse(asked, asked.contains("lights"));
    }

    @Test
    public void aWavClipLoadsByteForByte() throws Exception {
        // 8-bit silence at 44100 Hz: samples of 128, the rate's bytes above 127 as well
        InputStream in = getClass().getResourceAsStream("/silence.wav");
        // The whole resource must come back from one read, or the length check fails before the
        // loader is tried.
        byte[] file = new byte[in.available()];
        assertEquals(file.length, in.read(file));
        // loadResource is private, so it is reached by reflection on a new VibraSoundPlayer.
        Method load = VibraSoundPlayer.class.getDeclaredMethod("loadResource", String.class);
        load.setAccessible(true);
        assertArrayEquals(file, (byte[]) load.invoke(new VibraSoundPlayer(), "/silence.wav"));
    }
}
