import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** The start job: from a fresh start through the device profile, splash and language pages to the main menu. */
public class StartTest {

    @Test
    public void freshStartWalksToTheMainMenuInTheChosenLanguage() {
        sgMIDlet midlet = Phone.start();
        // MicroEmulator's platform is unknown to the MIDlet: it asks for the device profile
        Phone.waitForPage(DizLoader.PLATFORM);
        // The first item is "Menu", then 11 profiles.
        assertEquals("Menu", Phone.items().get(0));
        assertEquals(12, Phone.items().size());
        assertTrue(Phone.items().containsAll(Arrays.asList("Default/midp1/Nokia", "Moto v980")));

        Phone.choose("S.E. s-k700/500-508");
        SplashScreen splash = Phone.waitForSplash(0);
        // The first 5 takes the splash to stage 4, and the second leaves it.
        Phone.keys("5");
        assertEquals(4, splash.getStage());
        Phone.keys("5");

        Phone.waitForPage(DizLoader.LANGUAGE);
        assertEquals(Arrays.asList("Menu", "Italian", "English"), Phone.items());
        Phone.choose("Italian");

        Phone.waitForPage(DizLoader.MAIN_MENU);
        assertEquals(Arrays.asList("Aiuto", "Impostazioni", "Metronomo", "Note", "Accordi", "Scale", "Intro",
                "Registrazione", "Esci"), Phone.items());
        // This platformId is kept after the S.E. s-k700/500-508 choice.
        assertEquals(202, Phone.field(midlet, "platformId"));
    }
}
