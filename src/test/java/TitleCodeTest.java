/*
 * Holds the title code keys and then resets progress, which should open every level; after that it
 * picks Exit and checks that the MIDlet is gone. Name ordering puts the exit test last, because
 * after it no MIDlet is left for a later boot.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Job 2: the title code opens all levels on a progress reset; job 7 (last: it ends the game): Exit ends the MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleCodeTest {

    @Test
    public void a_hashStarZeroOnTheTitleThenResetOpensAllLevels() {
        final BombCanvas c = GameHarness.boot();
        // The keys 35, 42 and 48 are the character codes of '#', '*' and '0'. Each key is held
        // until its flag is set, so the sequence goes in order.
        GameHarness.holdUntil(35, () -> c.sawCodeA);
        GameHarness.holdUntil(42, () -> c.sawCodeB);
        GameHarness.holdUntil(48, () -> c.sawCodeC);
        // Entering the code does not leave the title screen.
        assertEquals(BombCanvas.MODE_TITLE, BombCanvas.gameState);
        GameHarness.skipTitle();
        GameHarness.choose(1);
        GameHarness.waitScreen(1);
        GameHarness.choose(3);
        // With the code entered, reset marks all 50 levels as 2, not just the first four.
        for (int i = 0; i < 50; i++) assertEquals("level " + i, 2, c.levelStates[i]);
        GameHarness.menuKey(-7);
        GameHarness.waitScreen(0);
    }

    @Test
    public void b_exitInTheMainMenuEndsTheMidlet() {
        GameHarness.skipTitle();
        assertEquals(0, BombCanvas.menu.screenId);
        assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Fleep);
        GameHarness.choose(4);
        // The game thread has left BombCanvas.run.
        GameHarness.waitUntil(() -> Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                .noneMatch(e -> e.getClassName().equals("BombCanvas") && e.getMethodName().equals("run")));
        assertFalse(GameHarness.canvas.running);
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof Fleep);
        assertFalse(GameHarness.current() instanceof BombCanvas);
    }
}
