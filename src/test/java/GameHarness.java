import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Boots the MIDlet Fleep in-process through the emulator's headless mode (system class loader,
 * memory RMS) and drives it the way the emulator does, through the display's key events.
 */
public class GameHarness {

    public interface Condition {
        boolean holds();
    }

    static BombCanvas canvas;

    /** Starts the MIDlet once per test JVM and waits until the title has loaded its resources. */
    static synchronized BombCanvas boot() {
        if (canvas == null) {
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                    "--propertiesjad", "target/Fleep.jad", "Fleep"});
            waitUntil(new Condition() {
                public boolean holds() {
                    return current() instanceof BombCanvas && ((BombCanvas) current()).titleLoaded;
                }
            });
            canvas = (BombCanvas) current();
        }
        return canvas;
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Displayable current() {
        if (MIDletBridge.getMIDletAccess() == null || display() == null) return null;
        return display().getCurrent();
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static void waitUntil(Condition c) {
        long end = System.currentTimeMillis() + 20000;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            sleep(5);
        }
    }

    /** Holds a key for two game frames and lets it go. */
    static void press(int key) {
        display().keyPressed(key);
        sleep(160);
        display().keyReleased(key);
        sleep(90);
    }

    /** Leaves the title for the main menu with a key. */
    static void skipTitle() {
        boot();
        if (BombCanvas.gameState == BombCanvas.MODE_TITLE) press(-5);
        waitUntil(new Condition() {
            public boolean holds() {
                return BombCanvas.gameState == 2;
            }
        });
    }

    /** Presses a key in a menu once the menu takes keys again. */
    static void menuKey(int key) {
        waitUntil(new Condition() {
            public boolean holds() {
                return BombCanvas.gameState == 2 && BombCanvas.menu.actionCooldown == 0
                        && BombCanvas.menu.navCooldown == 0;
            }
        });
        press(key);
    }
}
