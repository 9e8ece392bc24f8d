import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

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

    /**
     * Holds a key for two game frames (in play, after a key-free frame has let the game act again,
     * and until a frame has seen the key) and lets it go.
     */
    static void press(int key) {
        waitUntil(new Condition() {
            public boolean holds() {
                return BombCanvas.gameState != BombCanvas.MODE_PLAY || BombCanvas.canAct;
            }
        });
        int tick = canvas == null ? 0 : canvas.tick;
        display().keyPressed(key);
        sleep(160);
        waitForFrameAfter(tick);
        display().keyReleased(key);
        int held = canvas == null ? 0 : canvas.tick;
        sleep(90);
        waitForFrameAfter(held);
    }

    /** In play, waits until the game has run a frame since the tick; elsewhere returns at once. */
    static void waitForFrameAfter(final int tick) {
        waitUntil(new Condition() {
            public boolean holds() {
                return BombCanvas.gameState != BombCanvas.MODE_PLAY || canvas.tick != tick;
            }
        });
    }

    /** Holds a key until the condition holds, lets it go and gives the game a key-free frame. */
    static void holdUntil(int key, Condition done) {
        display().keyPressed(key);
        waitUntil(done);
        display().keyReleased(key);
        sleep(150);
    }

    /** Leaves the title for the main menu with a key. */
    static void skipTitle() {
        boot();
        if (BombCanvas.gameState == BombCanvas.MODE_TITLE) press(-5);
        waitUntil(new Condition() {
            public boolean holds() {
                return BombCanvas.gameState == BombCanvas.MODE_MENU;
            }
        });
    }

    /**
     * Presses a key in a menu once the menu takes keys again, holds it until the menu has taken it
     * (a cooldown starts; at most a second for a key the screen ignores) and waits until the menu
     * has finished with it (a later menu frame counts the cooldown down), so a slow frame loses no key.
     */
    static void menuKey(int key) {
        waitUntil(new Condition() {
            public boolean holds() {
                return BombCanvas.gameState == BombCanvas.MODE_MENU && BombCanvas.menu.actionCooldown == 0
                        && BombCanvas.menu.navCooldown == 0;
            }
        });
        DisplayAccess d = display();
        d.keyPressed(key);
        long end = System.currentTimeMillis() + 1000;
        while (BombCanvas.menu.navCooldown == 0 && BombCanvas.menu.actionCooldown == 0
                && System.currentTimeMillis() < end) sleep(2);
        d.keyReleased(key);
        waitUntil(new Condition() {
            public boolean holds() {
                return BombCanvas.gameState != BombCanvas.MODE_MENU || !canvas.running
                        || BombCanvas.menu.navCooldown < 4 && BombCanvas.menu.actionCooldown < 10;
            }
        });
    }

    /** Opens level n from the main menu's level list, opening the level first if it is locked. */
    static void startLevel(int n) {
        skipTitle();
        if (canvas.levelStates[n] == 0) canvas.levelStates[n] = 1;
        menuKey(-5);
        chooseLevel(n);
    }

    /**
     * Moves the game's cursor with the arrow keys until its hotspot is over the cell (within 6 px
     * of the point aimed at; the click takes the cell for offsets -7..8), letting the key go a
     * frame's move before the point.
     */
    static void pointAt(int col, int row) {
        for (int tries = 0; tries < 200; tries++) {
            int dx = col * 16 - 7 - canvas.stageView.pixelX - BombCanvas.cursorX;
            int dy = row * 16 - canvas.stageView.pixelY - BombCanvas.cursorY;
            if (Math.abs(dx) <= 6 && Math.abs(dy) <= 6) return;
            boolean horizontal = Math.abs(dx) > 6;
            int key = horizontal ? (dx > 0 ? -4 : -3) : (dy > 0 ? -2 : -1);
            display().keyPressed(key);
            sleep(80);
            long end = System.currentTimeMillis() + 5000;
            while (System.currentTimeMillis() < end) {
                int d = horizontal
                        ? col * 16 - 7 - canvas.stageView.pixelX - BombCanvas.cursorX
                        : row * 16 - canvas.stageView.pixelY - BombCanvas.cursorY;
                if (Math.abs(d) <= 3 + canvas.moveSpeed || (d > 0) != (key == -4 || key == -2)) break;
                sleep(1);
            }
            display().keyReleased(key);
            sleep(100);
        }
        throw new AssertionError("cursor did not reach " + col + "," + row);
    }

    /** Points at the cell and presses fire: the chosen slot is used there. */
    static void click(int col, int row) {
        pointAt(col, row);
        press(-5);
    }

    /** Chooses slot s (0 the pointer) with the # key. */
    static void chooseSlot(int s) {
        while (canvas.selectedSlot != s) {
            press(35);
            sleep(300);
        }
    }

    /** Waits until the hero rests on the cell. */
    static void waitAt(final int col, final int row) {
        waitUntil(new Condition() {
            public boolean holds() {
                return canvas.playerCol == col && canvas.playerRow == row && !canvas.moving;
            }
        });
    }

    /** Opens level n: from play through the pause menu's level list, else as startLevel does. */
    static void playLevel(int n) {
        boot();
        if (BombCanvas.gameState != BombCanvas.MODE_PLAY) {
            startLevel(n);
            return;
        }
        press(-6);
        waitUntil(new Condition() {
            public boolean holds() {
                return BombCanvas.gameState == BombCanvas.MODE_MENU && BombCanvas.menu.screenId == 4;
            }
        });
        if (canvas.levelStates[n] == 0) canvas.levelStates[n] = 1;
        menuKey(-2);
        menuKey(-5);
        chooseLevel(n);
    }

    /** In the level list that opens, moves to level n and starts it. */
    static void chooseLevel(int n) {
        waitUntil(new Condition() {
            public boolean holds() {
                return BombCanvas.menu.screenId == 5;
            }
        });
        choose(n);
        inPlay();
        sleep(200);
    }

    /** Moves the menu cursor to row i with the arrow keys and presses fire. */
    static void choose(int i) {
        while (BombCanvas.menu.selectedIndex < i) menuKey(-2);
        while (BombCanvas.menu.selectedIndex > i) menuKey(-1);
        menuKey(-5);
    }

    /** Waits until the menu shows screen id, built (a later menu frame has counted its cooldown down). */
    static void waitScreen(final int id) {
        waitUntil(new Condition() {
            public boolean holds() {
                return BombCanvas.gameState == BombCanvas.MODE_MENU && BombCanvas.menu.screenId == id
                        && BombCanvas.menu.actionCooldown < 10;
            }
        });
    }

    /** Waits until the game is in play. */
    static void inPlay() {
        waitUntil(new Condition() {
            public boolean holds() {
                return BombCanvas.gameState == BombCanvas.MODE_PLAY;
            }
        });
    }

    /** The image's pixels, row by row. */
    static int[] pixels(Image img) {
        int[] px = new int[img.getWidth() * img.getHeight()];
        img.getRGB(px, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
        return px;
    }
}
