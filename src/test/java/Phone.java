import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Runs sgMIDlet in MicroEmulator in this JVM, headless, and works it the way the phone does: key
 * presses and commands go through the emulator's display to the MIDlet's own canvases.
 */
final class Phone {
    /**
     * Negative raw key codes for the arrows and soft keys. Digits, * and # go as their characters.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    /**
     * These are the characters' codes, as MIDP's KEY_STAR and KEY_POUND are.
     */
    static final int STAR = '*', POUND = '#';

    /**
     * The emulator boots once per JVM. A device given after the first start is ignored, and the
     * first device stays.
     */
    private static boolean booted = false;

    private Phone() {
    }

    /** Starts the MIDlet on MicroEmulator's default phone or the given device descriptor. */
    static sgMIDlet start(boolean freshStorage, String device) {
        if (!booted) {
            List<String> args = new ArrayList<String>();
            // One class loader for the test and the MIDlet, so the casts to the MIDlet's classes
            // hold.
            args.add("--usesystemclassloader");
            // Record stores live in memory, so a fresh start can delete them all.
            args.add("--rms");
            args.add("memory");
            if (device != null) {
                args.add("--device");
                args.add(device);
            }
            args.add("sgMIDlet");
            Headless.main(args.toArray(new String[0]));
            booted = true;
        } else {
            // the phone closes the running MIDlet, then starts it again
            if (MIDletBridge.getCurrentMIDlet() instanceof sgMIDlet)
                MIDletBridge.notifyDestroyed();
            // freshStorage false keeps the record stores, so a restart sees what the last run
            // saved.
            if (freshStorage)
                ((MemoryRecordStoreManager) MIDletBridge.getRecordStoreManager()).deleteStores();
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        return midlet();
    }

    static sgMIDlet start() {
        return start(true, null);
    }

    static sgMIDlet toMainMenu() {
        return toMainMenu(null);
    }

    /**
     * A fresh start walked as a new user does: the device profile where the phone is unknown, the
     * splash screens, English, the main menu.
     */
    static sgMIDlet toMainMenu(String device) {
        sgMIDlet midlet = start(true, device);
        // Only a phone without a descriptor is asked for its device profile.
        if (device == null) {
            waitForPage(DizLoader.PLATFORM);
            choose("Default/midp1/Nokia");
        }
        waitForSplash(0);
        // The first 5 takes the splash to stage 4, and the second leaves it.
        keys("55");
        waitForPage(DizLoader.LANGUAGE);
        choose("English");
        waitForPage(DizLoader.MAIN_MENU);
        return midlet;
    }

    static SplashScreen waitForSplash(final int stage) {
        waitFor("splash screen at stage " + stage, new Callable<Boolean>() {
            public Boolean call() {
                SplashScreen splash = (SplashScreen) field(midlet(), "currentScreen");
                // Stage 0 alone is not enough: the splash's canvas must also be the screen shown.
                return splash != null && current() == splash.canvas && splash.getStage() == stage;
            }
        });
        return (SplashScreen) field(midlet(), "currentScreen");
    }

    static sgMIDlet midlet() {
        return (sgMIDlet) MIDletBridge.getCurrentMIDlet();
    }

    static Displayable current() {
        return Display.getDisplay(midlet()).getCurrent();
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Waits until the MIDlet's event thread has handled everything queued so far. */
    static void settle() {
        // callSerially runs after the events already queued. The wait ends silently after 5 s,
        // even if they are not done.
        final CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(new Runnable() {
            public void run() {
                done.countDown();
            }
        });
        try {
            done.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Presses and releases keys, each held long enough for the practice screens' frame loop. */
    static void keys(int... codes) {
        for (int code : codes) {
            display().keyPressed(code);
            // A key held 150 ms is seen by a frame loop. The 60 ms gap keeps two presses of one
            // key apart.
            sleep(150);
            display().keyReleased(code);
            settle();
            sleep(60);
        }
    }

    /** Presses the digit and symbol keys named in the text, e.g. "5" or "*". */
    static void keys(String text) {
        // Each character is sent as its own code, which matches the key code only for digits, *
        // and #.
        for (int i = 0; i < text.length(); i++)
            keys((int) text.charAt(i));
    }

    /** Invokes the command with this label on the screen shown, as a soft key with it does. */
    static void command(final String label) {
        // The screen is taken before queuing, so the command goes to the screen shown at call
        // time.
        final Displayable shown = current();
        final Command c = commandOf(shown, label);
        if (c == null)
            throw new AssertionError("no command " + label + " on " + shown + ", has " + commandLabels(shown));
        // Run on the event thread, as a soft key press would be.
        Display.getDisplay(midlet()).callSerially(new Runnable() {
            public void run() {
                display().commandAction(c, shown);
            }
        });
        settle();
    }

    static Command commandOf(Displayable d, String label) {
        for (Object o : commands(d))
            if (((Command) o).getLabel().equals(label))
                return (Command) o;
        return null;
    }

    static List<String> commandLabels(Displayable d) {
        List<String> labels = new ArrayList<String>();
        for (Object o : commands(d))
            labels.add(((Command) o).getLabel());
        return labels;
    }

    private static Vector<?> commands(Displayable d) {
        try {
            // getCommands is not public MIDP, so reflection reaches it on the implementation's
            // Displayable. Without it, every command lookup throws.
            Method m = Displayable.class.getDeclaredMethod("getCommands");
            m.setAccessible(true);
            return (Vector<?>) m.invoke(d);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The menu page the MIDlet shows, or null while another screen is shown. */
    static MenuScreen menu() {
        MenuScreen m = (MenuScreen) field(midlet(), "menuScreen");
        // menuScreen stays set while an alert or canvas is shown, so it counts only when its
        // canvas is current.
        return m != null && current() == m.canvas ? m : null;
    }

    static int page() {
        MenuScreen m = menu();
        // Gives -1 while no menu is shown.
        return m == null ? -1 : m.getPageId();
    }

    static List<String> items() {
        List<String> texts = new ArrayList<String>();
        // Only while a menu is shown. Otherwise field() is given null and throws.
        for (Object item : (Vector<?>) field(menu(), "items"))
            texts.add(((CodedText) item).getText());
        return texts;
    }

    /** Moves the menu's selection onto the item with this text, by down key presses, and picks it. */
    static void choose(String text) {
        // the page with the item may still be on its way after the last key or command
        waitFor("item " + text + " on a menu page", () -> menu() != null && items().contains(text));
        int index = items().indexOf(text);
        // Only Down is pressed, once per step, until the selection lands on the item.
        while (menu().getSelectedIndex() != index)
            keys(DOWN);
        // 5 is the select key on these pages, as on the splash.
        keys('5');
    }

    /** Opens a practice screen from the main menu and waits until it is laid out, stopped. */
    static RhythmCanvas openPractice(String item) {
        choose(item);
        waitFor(item, () -> {
            Object player = field(midlet(), "player");
            // State 3 is read as laid out and stopped.
            return player != null && (Byte) field(player, "state") == 3;
        });
        return (RhythmCanvas) field(midlet(), "player");
    }

    static String entry(short slot) {
        return ((DizLoader) field(midlet(), "strings")).getEntry(slot);
    }

    static void waitFor(String what, Callable<Boolean> condition) {
        // Polled every 20 ms for at most 30 s.
        long end = System.currentTimeMillis() + 30000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end)
                    throw new AssertionError("timed out waiting for " + what);
                sleep(20);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void waitForAlert(final String text) {
        waitFor("alert " + text, () -> current() instanceof Alert && text.equals(((Alert) current()).getString()));
    }

    /** What the phone prints while the keys are pressed: the Nokia stand-in's DeviceControl lines. */
    static String printedWhile(Runnable keys) {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // System.out is swapped for the whole JVM, so lines printed by any thread in the window
        // are caught. The finally block puts it back even if the keys throw.
        System.setOut(new PrintStream(printed, true));
        try {
            keys.run();
        } finally {
            System.setOut(out);
        }
        return printed.toString();
    }

    static void waitForPage(final short pageId) {
        waitFor("menu page " + pageId, new Callable<Boolean>() {
            public Boolean call() {
                return page() == pageId;
            }
        });
    }

    static Object field(Object owner, String name) {
        try {
            // Only fields declared by the owner's own class are found. One from a superclass
            // throws.
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void setField(Object owner, String name, Object value) {
        try {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            f.set(owner, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
