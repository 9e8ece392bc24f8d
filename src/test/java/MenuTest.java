import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 3, 6 and 4: main menu keys and screens, help and about texts, the level list (last: it starts play). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    /** Paints the menu alone and returns the widths of what shows in the left and right soft-key corners. */
    static int[] softKeyWidths() {
        int[] px = new int[176 * 208];
        boolean drawn = false;
        // The game thread may be painting the menu at the same time; this paint is then skipped and tried again.
        for (int n = 0; n < 20 && !drawn; n++) {
            Image img = Image.createImage(176, 208);
            BombCanvas.menu.paint(img.getGraphics());
            img.getRGB(px, 0, 176, 0, 0, 176, 208);
            for (int p : px) drawn |= (p & 0xffffff) != 0xffffff;
        }
        int[] min = {999, 999}, max = {-1, -1};
        for (int i = 176 * 195; i < px.length; i++) {
            int x = i % 176, side = x < 88 ? 0 : 1;
            if ((px[i] & 0xffffff) != 0xffffff) {
                min[side] = Math.min(min[side], x);
                max[side] = Math.max(max[side], x);
            }
        }
        return new int[] {Math.max(-1, max[0] - min[0]), Math.max(-1, max[1] - min[1])};
    }

    /** Asserts which labels show: a label is texts[0] (left) or texts[1] (right) plus its one-pixel shadow. */
    static void assertSoftKeys(boolean left, boolean right) {
        int[] w = softKeyWidths();
        assertEquals(left ? MenuScreen.defaultFont.stringWidth(BombCanvas.texts[0]) : -1, w[0], 2);
        assertEquals(right ? MenuScreen.defaultFont.stringWidth(BombCanvas.texts[1]) : -1, w[1], 2);
    }

    @Test
    public void a_keysMoveTheSelectionAndOpenEachScreenAndBackReturns() {
        GameHarness.skipTitle();
        MenuScreen m = BombCanvas.menu;
        assertEquals(0, m.screenId);
        assertEquals(5, m.itemCount);
        assertSoftKeys(true, false);
        // 8 and down move down, 2 and up move up; the ends hold.
        int[] keys = {56, -2, -2, -2, -2, 50, -1, -1, -1, -1};
        int[] rows = {1, 2, 3, 4, 4, 3, 2, 1, 0, 0};
        for (int k = 0; k < keys.length; k++) {
            GameHarness.menuKey(keys[k]);
            assertEquals("after key " + k, rows[k], m.selectedIndex);
        }
        GameHarness.menuKey(-7);
        assertEquals(0, m.screenId);
        // Play opens the level list (5); the rows 1..3 open the screens 1..3; 5, fire and the left soft key select.
        int[] select = {53, -5, -6, -5};
        int[] screens = {5, 1, 2, 3};
        for (int i = 0; i < 4; i++) {
            while (m.selectedIndex < i) GameHarness.menuKey(-2);
            GameHarness.menuKey(select[i]);
            GameHarness.waitScreen(screens[i]);
            assertSoftKeys(i < 2, true);
            GameHarness.menuKey(-7);
            GameHarness.waitScreen(0);
            assertEquals(0, m.selectedIndex);
        }
    }

    @Test
    public void b_helpWrapsAndScrollsOneRowPerPressAndAboutEndsWithTheVersion() throws Exception {
        GameHarness.skipTitle();
        MenuScreen m = BombCanvas.menu;
        GameHarness.choose(2);
        GameHarness.waitScreen(2);
        assertEquals(2, m.layoutMode);
        for (int i = 1; i <= m.itemCount; i++) {
            assertTrue(m.labels[i], m.labels[i].length() > 0 && m.labels[i].indexOf('&') < 0);
            assertTrue(m.labels[i], MenuScreen.defaultFont.stringWidth(m.labels[i]) <= 176);
        }
        int scroll = 0, presses = 0;
        while (m.selectedIndex < m.itemCount - 1) {
            GameHarness.menuKey(-2);
            scroll -= 10;
            presses++;
            assertEquals(scroll, m.targetScrollY);
        }
        assertTrue(presses > 1);
        // The last row is in view, and a further press scrolls no more.
        assertTrue(67 + 10 * (m.itemCount - 1) + scroll <= 192);
        GameHarness.menuKey(-2);
        assertEquals(scroll, m.targetScrollY);
        GameHarness.menuKey(-1);
        assertEquals(scroll + 10, m.targetScrollY);
        GameHarness.menuKey(-7);
        GameHarness.waitScreen(0);

        GameHarness.choose(3);
        GameHarness.waitScreen(3);
        String jad = new String(Files.readAllBytes(Paths.get("target/Fleep.jad")), "UTF-8");
        String version = jad.replaceAll("(?s).*MIDlet-Version: *([^\r\n]*).*", "$1");
        assertEquals("1.0.0", version);
        assertTrue(m.labels[m.itemCount], m.labels[m.itemCount].endsWith(" " + version));
        assertEquals(null, m.labels[m.itemCount + 1]);
        GameHarness.menuKey(-7);
        GameHarness.waitScreen(0);
    }

    @Test
    public void c_levelListOpensFourLevelsAfterTheDoneOnesAndStartsOnlyOpenOnes() {
        GameHarness.skipTitle();
        BombCanvas c = GameHarness.canvas;
        MenuScreen m = BombCanvas.menu;
        for (int i = 0; i < 50; i++) c.levelStates[i] = (byte) (i < 2 ? 2 : 0);
        GameHarness.choose(0);
        GameHarness.waitScreen(5);
        assertEquals(50, m.itemCount);
        for (int i = 0; i < 50; i++) assertEquals("level " + i, i < 2 ? 2 : i < 6 ? 1 : 0, c.levelStates[i]);
        // The cursor sits on the first open level after the done ones, scrolled two rows.
        assertEquals(2, m.selectedIndex);
        assertEquals(-30, m.targetScrollY);
        while (m.selectedIndex < 6) GameHarness.menuKey(-2);
        GameHarness.menuKey(-5);
        GameHarness.sleep(150);
        assertEquals(BombCanvas.MODE_MENU, BombCanvas.gameState);
        assertEquals(5, m.screenId);
        GameHarness.menuKey(-1);
        GameHarness.menuKey(-5);
        GameHarness.waitUntil(() -> BombCanvas.gameState == BombCanvas.MODE_PLAY);
        assertEquals(5, c.levelNo);
    }
}
