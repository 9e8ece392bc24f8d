import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Job 5: settings toggles, progress reset, saving on leaving, and reading back on the next start. */
public class SettingsTest {

    @Test
    public void togglesShowOnOffResetOpensFourLevelsAndLeavingSavesForTheNextStart() throws Exception {
        GameHarness.skipTitle();
        BombCanvas c = GameHarness.canvas;
        MenuScreen m = BombCanvas.menu;
        byte[] states = new byte[50];
        for (int i = 0; i < 10; i++) states[i] = c.levelStates[i] = 2;
        GameHarness.choose(1);
        GameHarness.waitScreen(1);
        // Sound, vibration and hints each flip their flag and show texts[5] (off), the cursor staying put.
        for (int i = 0; i < 3; i++) {
            assertTrue(m.labels[i + 1], m.labels[i + 1].endsWith(BombCanvas.texts[4]));
            GameHarness.choose(i);
            assertEquals(false, BombCanvas.soundFlags[i]);
            assertTrue(m.labels[i + 1], m.labels[i + 1].endsWith(BombCanvas.texts[5]));
            assertEquals(i, m.selectedIndex);
        }
        GameHarness.choose(2);
        assertEquals(true, BombCanvas.soundFlags[2]);
        assertTrue(m.labels[3], m.labels[3].endsWith(BombCanvas.texts[4]));
        GameHarness.menuKey(-7);
        GameHarness.waitScreen(0);
        RecordStore rs = RecordStore.openRecordStore("Fleep", false);
        assertArrayEquals(states, rs.getRecord(1));
        assertArrayEquals(new byte[] {0, 0, 1}, rs.getRecord(2));
        rs.closeRecordStore();

        // Reset progress leaves four open levels (no title code); not saved until the screen is left.
        GameHarness.choose(1);
        GameHarness.waitScreen(1);
        GameHarness.choose(3);
        for (int i = 0; i < 50; i++) assertEquals("level " + i, i < 4 ? 1 : 0, c.levelStates[i]);

        // The next start (as Fleep.startApp builds it) reads back what was saved.
        BombCanvas.soundFlags = new boolean[] {true, true, true};
        BombCanvas next = new BombCanvas(c.midlet);
        assertArrayEquals(states, next.levelStates);
        assertEquals(false, BombCanvas.soundFlags[0]);
        assertEquals(false, BombCanvas.soundFlags[1]);
        assertEquals(true, BombCanvas.soundFlags[2]);
    }
}
