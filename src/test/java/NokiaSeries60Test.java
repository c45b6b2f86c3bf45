import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A Nokia Series 60 phone that detectPlatform marks isNokia (the stand-in's device and classes on
 * the class path): it gets FeedbackPlayer on MainCanvas2, whose soft keys carry the commands.
 */
public class NokiaSeries60Test {

    @Test
    public void startsWithFeedbackPlayerAndItsMetronomeVibrates() {
        // With a device descriptor no platform page comes first, so the splash is awaited straight
        // away at stage 0.
        sgMIDlet midlet = Phone.start(true, "nokia/series60.xml");
        SplashScreen splash = Phone.waitForSplash(0);
        assertTrue(midlet.isNokia);
        assertTrue(Phone.field(midlet, "soundManager") instanceof FeedbackPlayer);
        assertEquals("MainCanvas2", Phone.current().getClass().getName());
        // the right soft key carries the Next command
        Phone.keys(Phone.SOFT_RIGHT);
        // One press of Next takes the splash from stage 0 to stage 4, and a second press leaves
        // it.
        assertEquals(4, splash.getStage());
        Phone.keys(Phone.SOFT_RIGHT);
        Phone.waitForPage(DizLoader.LANGUAGE);
        Phone.choose("English");
        Phone.waitForPage(DizLoader.MAIN_MENU);

        Phone.openPractice("Metronome");
        // Two seconds of metronome are enough for at least one vibra line.
        String asked = Phone.printedWhile(() -> {
            Phone.keys("*");
            Phone.sleep(2000);
            Phone.keys("*");
        });
        assertTrue(asked, asked.contains("DeviceControl: vibra on"));
        // the left soft key carries Main menu
        Phone.keys(Phone.SOFT_LEFT);
        Phone.waitForPage(DizLoader.MAIN_MENU);
    }
}
