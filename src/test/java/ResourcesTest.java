import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 24: both player frame sets load; job 21: one sound at a time by priority, none while sound is off. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ResourcesTest {

    @Test
    public void a_bothPlayerFrameSetsLoadAndTheSecondIsRecoloured() {
        BombCanvas c = GameHarness.boot();
        int[] counts = {7, 7, 7, 7, 7, 7, 7, 7, 5, 7, 9, 7};
        for (int i = 0; i < 12; i++) {
            for (int set = 0; set < 2; set++) {
                Image img = c.frames[set][i];
                assertNotNull("set " + set + " stance " + i, img);
                assertEquals("width of stance " + i, c.stanceWidth[i] * counts[i], img.getWidth());
                assertEquals(34, img.getHeight());
            }
            assertFalse("stance " + i, Arrays.equals(GameHarness.pixels(c.frames[0][i]), GameHarness.pixels(c.frames[1][i])));
        }
    }

    static Object field(String name) {
        try {
            Field f = SoundManager.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(BombCanvas.sound);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Requests sound i and waits until the game thread's playRequested has taken the request. */
    static void request(int i) {
        BombCanvas.sound.request(i);
        GameHarness.waitUntil(() -> (Integer) field("requestedIndex") == -1);
    }

    static void assertPlaying(int index, int priority) {
        assertEquals(index, field("currentIndex"));
        assertEquals(priority, field("playingPriority"));
    }

    @Test
    public void b_higherPriorityReplacesTheSoundEqualOrLowerDoesNotAndNothingPlaysWhileOff() {
        GameHarness.boot();
        Player[] players = (Player[]) field("players");
        // The title music (0, priority 4) plays first; 1 (equal) and 6 (lower) do not replace it.
        GameHarness.waitUntil(() -> (Integer) field("currentIndex") == 0);
        assertPlaying(0, 4);
        request(1);
        request(6);
        assertPlaying(0, 4);
        assertTrue(players[1].getState() != Player.STARTED && players[6].getState() != Player.STARTED);
        // Sound off: a request is dropped.
        BombCanvas.soundFlags[0] = false;
        request(2);
        BombCanvas.soundFlags[0] = true;
        assertPlaying(0, 4);
        assertTrue(players[2].getState() != Player.STARTED);
        // Once the title music ends, 2 plays, and 6 (higher) replaces it.
        GameHarness.waitUntil(() -> (Integer) field("playingPriority") == 0);
        request(2);
        assertPlaying(2, 2);
        request(6);
        assertPlaying(6, 3);
        assertEquals(Player.STARTED, players[6].getState());
        assertTrue(players[2].getState() != Player.STARTED);
        // The end of the replaced sound 2 (it runs on under the emulator) leaves 6's priority.
        GameHarness.waitUntil(() -> players[2].getState() == Player.CLOSED);
        GameHarness.sleep(50);
        assertPlaying(6, 3);
    }
}
