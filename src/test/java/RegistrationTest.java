/*
 * Walks the Registration page from the main menu and checks each outcome. These are an account
 * code shown and kept in the record store across a restart, a refused unlock code, a CD key
 * refused on the phone for its length, a key sent to RegistrationServer and refused, and a
 * connection error when nothing listens. Tests that use the server send System.out into printed
 * before it starts, so the request lines it prints can be asserted on. They also point the JVM's
 * HTTP proxy at it, and stopServer restores System.out and stops any server after each test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

import com.sun.net.httpserver.HttpServer;

/**
 * The Registration page of the trial version, the only one a run here can be: the licence check
 * refuses every unlock code, and the registration server's stand-in refuses every CD key.
 */
public class RegistrationTest {
    /**
     * Stays null in tests that start no server, so stopServer then only restores System.out.
     */
    private HttpServer server;
    private final PrintStream out = System.out;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    @After
    public void stopServer() {
        System.setOut(out);
        if (server != null)
            server.stop(0);
    }

    /** The stand-in server on a free loopback port, reached as the MIDlet's proxy. */
    private void serverOnLoopback() throws IOException {
        // Redirected before the server starts, so every request line it prints lands in printed.
        System.setOut(new PrintStream(printed, true));
        // Port 0 lets the system pick a free port, and the port actually used is read back from
        // the server's address.
        server = RegistrationServer.start(0);
        proxyAt(server.getAddress().getPort());
    }

    /**
     * Sets JVM-wide proxy properties, so the MIDlet's HTTP request reaches this loopback port
     * while its URL stays unchanged.
     */
    private static void proxyAt(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    /**
     * Works from the main menu or from the Registration page. It picks the item, waits for the
     * item's Form and writes the text into every TextField on it.
     */
    private static void openForm(String item, String text) {
        if (Phone.page() == DizLoader.MAIN_MENU)
            Phone.choose("Registration");
        Phone.waitForPage(DizLoader.REGISTRATION);
        Phone.choose(item);
        Phone.waitFor(item + " form", () -> Phone.current() instanceof Form);
        Form form = (Form) Phone.current();
        for (int i = 0; i < form.size(); i++)
            if (form.get(i) instanceof TextField)
                ((TextField) form.get(i)).setString(text);
    }

    /**
     * Reads the menu's page id even while an alert covers it, where Phone.page() would give -1
     * because the menu's canvas is not current.
     */
    private static short pageBehind() {
        return ((MenuScreen) Phone.field(Phone.midlet(), "menuScreen")).getPageId();
    }

    @Test
    public void showCodeGivesTheAccountCodeKeptAcrossStarts() {
        sgMIDlet midlet = Phone.toMainMenu();
        String code = (String) Phone.field(midlet, "accountCode");
        assertTrue(code, code.matches("[0-9a-z]{8}"));
        Phone.choose("Registration");
        Phone.waitForPage(DizLoader.REGISTRATION);
        assertEquals(Arrays.asList("Show code", "Register", "CD key", "Back"), Phone.items());
        Phone.choose("Show code");
        Phone.waitFor("the code", () -> Phone.current() instanceof Alert
                && ((Alert) Phone.current()).getString().startsWith("Account code: " + code));

        // Restarting without freshStorage keeps the record stores. The test expects the main menu
        // straight away, and the same account code after it.
        Phone.start(false, null);
        Phone.waitForPage(DizLoader.MAIN_MENU);
        assertTrue(Arrays.asList(MIDletBridge.getRecordStoreManager().listRecordStores()).contains("amxb_gmt12_app"));
        Phone.choose("Registration");
        Phone.waitForPage(DizLoader.REGISTRATION);
        Phone.choose("Show code");
        Phone.waitFor("the same code", () -> Phone.current() instanceof Alert
                && ((Alert) Phone.current()).getString().startsWith("Account code: " + code));
    }

    @Test
    public void registerRefusesTheUnlockCodeAndBackReturns() {
        sgMIDlet midlet = Phone.toMainMenu();
        openForm("Register", "abcdefghijk");
        Phone.command("OK");
        Phone.waitForAlert("Registration: FAILED!!");
        assertTrue(midlet.isTrial);
        Phone.command("OK");
        Phone.waitForPage(DizLoader.REGISTRATION);

        openForm("Register", "");
        Phone.command("Back");
        Phone.waitForPage(DizLoader.REGISTRATION);
    }

    @Test
    public void aCdKeyOfAnyOtherLengthIsInvalidAndNothingIsSent() throws IOException {
        serverOnLoopback();
        Phone.toMainMenu();
        openForm("CD key", "abcdefgh1234567");
        Phone.command("OK");
        Phone.waitForAlert("Invalid key: it has 16 characters");
        // Gives any request time to reach the server before checking that none was printed.
        Phone.sleep(1000);
        assertFalse(printed.toString(), printed.toString().contains("registration request"));
    }

    @Test
    public void aCdKeyIsSentAndTheServersRefusalShownOverTheMainMenu() throws IOException {
        serverOnLoopback();
        sgMIDlet midlet = Phone.toMainMenu();
        openForm("CD key", "abcdefgh12345678");
        Phone.command("OK");
        Phone.waitForAlert("ERROR: WRONG CD KEY");
        Phone.waitFor("the main menu behind the alert", () -> pageBehind() == DizLoader.MAIN_MENU);
        // The account code and the 16-character key both travel as query parameters of one GET.
        assertTrue(printed.toString(), printed.toString().contains("registration request: GET "
                + "http://www.regserver.example/reg/srv/msg_rg.asp?a=100&c=" + Phone.field(midlet, "accountCode")
                + "&k=abcdefgh12345678&v=1.2&ap=MusicPractice&d=MicroEmulator-2.0"));
        assertTrue(midlet.isTrial);
    }

    @Test
    public void withNoServerTheConnectionErrorIsShownOverTheMainMenu() throws IOException {
        int closedPort;
        // Binding to port 0 and then closing the socket leaves a port with no listener, so the
        // proxy connection fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        proxyAt(closedPort);
        Phone.toMainMenu();
        openForm("CD key", "abcdefgh12345678");
        Phone.command("OK");
        Phone.waitForAlert("Connection error");
        Phone.waitFor("the main menu behind the alert", () -> pageBehind() == DizLoader.MAIN_MENU);
    }
}
