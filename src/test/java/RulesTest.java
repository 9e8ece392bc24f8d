import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Jobs 12..16 and 22: the item and object rules, played on the shipped early levels 1..9, each
 * completed. Levels are named by their index, as in GameHarness.startLevel.
 */
public class RulesTest {

    static BombCanvas c;

    /** Opens level n (from the pause menu's level list when in play), hint screens off. */
    static void level(int n) {
        BombCanvas.soundFlags[2] = false;
        while (c != null && c.playState == 1 && BombCanvas.gameState == BombCanvas.MODE_PLAY) {
            GameHarness.sleep(5); // a dying hero's play ends first
        }
        GameHarness.playLevel(n);
        c = GameHarness.canvas;
    }

    static void go(int col, int row) {
        GameHarness.chooseSlot(0);
        GameHarness.click(col, row);
        GameHarness.waitAt(col, row);
    }

    /** Walks to the exit (or diamond) of level n and waits until the next level is loaded. */
    static void finish(int n, int col, int row) {
        GameHarness.chooseSlot(0);
        GameHarness.click(col, row);
        GameHarness.waitUntil(() -> c.levelNo == n + 1 && c.levelStates[n] == 2
                && c.playerCol + c.playerRow * 16 != col + row * 16);
        GameHarness.sleep(200);
    }

    /** The slot (1..8) holding the kind. */
    static int slot(int kind) {
        int s = 0;
        while (c.slotCount[s] <= 0 || c.slotKind[s] != kind) s++;
        return s + 1;
    }

    /** Chooses the slot holding the kind and uses it on the cell. */
    static void use(int kind, int col, int row) {
        GameHarness.chooseSlot(slot(kind));
        GameHarness.click(col, row);
    }

    /** Fixture: fills the slots from the first with the kinds, count n each. */
    static void give(int n, int... kinds) {
        for (int s = 0; s < 8; s++) {
            c.slotKind[s] = (byte) (s < kinds.length ? kinds[s] : 0);
            c.slotCount[s] = (byte) (s < kinds.length ? n : 0);
        }
        c.redrawHud = true;
    }

    /** Fixture: puts an object on a cell of the loaded level. */
    static void put(int col, int row, int v) {
        BombCanvas.cells[col + row * 16] = (byte) v;
    }

    static int cell(int col, int row) {
        return BombCanvas.cells[col + row * 16];
    }

    static int beam(int col, int row) {
        return BombCanvas.overlay[col + row * 16];
    }

    /** Flies from the hot place at (col, row) with the air pushing right, lands with kind at toCol. */
    static void fly(int col, int row, int kind, int toCol) {
        GameHarness.chooseSlot(0);
        GameHarness.click(col, row);
        GameHarness.waitUntil(() -> c.playState == 4);
        GameHarness.waitUntil(() -> c.playerCol == toCol && !c.sliding && c.animStep >= 5);
        GameHarness.sleep(300);
        assertEquals(toCol, c.playerCol);
        use(kind, toCol, row - 2);
        GameHarness.waitUntil(() -> c.playState == 5);
        GameHarness.waitUntil(() -> c.playState == 0);
        assertEquals(toCol + row * 16, c.playerCol + c.playerRow * 16);
    }

    /** Job 15 on levels 3 and 6: the hot place launches, air carries over the wall, 7 and 16 land. */
    @Test
    public void hotPlaceLaunchesAndAirCarriesTheHeroOverTheWallToALanding() {
        level(3);
        go(4, 2);
        fly(5, 4, 7, 7);
        assertTrue(c.carrying);
        finish(3, 13, 6);
        level(6);
        go(5, 8);
        go(7, 2);
        use(13, 8, 4);
        assertEquals(10, cell(8, 4));
        fly(9, 4, 16, 11);
        finish(6, 13, 5);
    }

    /** Job 16 on level 4: the trap holds the hero; the fuse, then kind 16, frees him. */
    @Test
    public void trapHoldsTheHeroUntilAFuseOrDestroyFreesHim() {
        level(4);
        go(6, 1);
        c.slotKind[1] = 16;
        c.slotCount[1] = 1;
        for (int kind = 6; kind <= 16; kind += 10) {
            if (kind == 16) go(8, 3);
            GameHarness.chooseSlot(0);
            GameHarness.click(8, 2);
            GameHarness.waitUntil(() -> c.playState == 2 && c.animStep >= 3);
            GameHarness.sleep(600);
            assertEquals(2, c.playState);
            use(kind, 8, 2);
            assertEquals(3, c.playState);
            GameHarness.waitUntil(() -> c.playState == 0);
        }
        finish(4, 7, 4);
    }

    /** Job 14 on level 2: a fuse lights the bomb that clears the door; on level 3 a chain kills. */
    @Test
    public void litBombBlastsAfterItsCountdownClearsItsAreaAndChainsToTheHero() {
        level(2);
        go(3, 3);
        use(6, 6, 4);
        long lit = System.currentTimeMillis();
        assertTrue(cell(6, 4) > 31);
        GameHarness.waitUntil(() -> cell(6, 4) < 32);
        assertTrue(System.currentTimeMillis() - lit > 3000);
        GameHarness.waitUntil(() -> cell(7, 5) == 31);
        finish(2, 10, 8);
        // Level 3, fixture: a fuse and three bombs in a row, each in the next one's blast area.
        give(1, 6);
        put(4, 1, 4);
        put(3, 2, 4);
        put(2, 3, 4);
        use(6, 4, 1);
        GameHarness.waitUntil(() -> cell(3, 2) >= 80);
        assertEquals(0, cell(4, 1));
        GameHarness.waitUntil(() -> cell(2, 3) >= 80);
        assertEquals(0, c.playState);
        GameHarness.waitUntil(() -> c.playState == 1);
        assertEquals(0, cell(2, 3));
    }

    /** Job 22 on level 1: two bombs lit together by the beam vibrate once; vibration off, none. */
    @Test
    public void blastsVibrateOnceADurationAndNotWhenVibrationIsOff() {
        level(1);
        BombCanvas.soundFlags[1] = true;
        put(8, 7, 4);
        put(8, 6, 4);
        put(9, 8, 4);
        give(1, 3);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        java.io.PrintStream old = System.out;
        System.setOut(new java.io.PrintStream(out, true));
        try {
            use(3, 1, 0);
            assertTrue(cell(8, 6) > 31 && cell(8, 7) > 31);
            GameHarness.waitUntil(() -> out.toString().contains("startVibra"));
            BombCanvas.soundFlags[1] = false;
            GameHarness.waitUntil(() -> cell(9, 8) == 0);
            GameHarness.sleep(200);
        } finally {
            System.setOut(old);
            BombCanvas.soundFlags[1] = true;
        }
        assertEquals("DeviceControl.startVibra 50 500\n", out.toString());
    }

    /** Job 13 on levels 1, 5, 9 and 10: beams turn, stop, cross, light, burn; shield or death. */
    @Test
    public void beamsTurnOnMirrorsStopAtWallsCrossLightBombsBurnAirAndKillUnlessShielded() {
        level(1);
        go(3, 3);
        assertEquals(1, beam(8, 5));
        use(3, 8, 6);
        assertEquals(1, cell(8, 6));
        assertEquals(0, beam(8, 5));
        assertEquals(4, beam(8, 6));
        assertEquals(2, beam(0, 6));
        finish(1, 13, 8);
        level(5);
        go(4, 2);
        go(6, 2);
        // Fixture: a gorgulia firing down at a wall and a bomb on the row of the placed gorgulia.
        put(3, 2, 7);
        put(2, 3, 4);
        use(10, 8, 3);
        assertEquals(7, cell(8, 3));
        assertEquals(1, beam(3, 4));
        assertEquals(0, beam(3, 5) + beam(3, 6));
        assertEquals(1, beam(8, 4));
        assertEquals(0, beam(8, 5));
        GameHarness.waitUntil(() -> cell(8, 5) == 31);
        assertEquals(1, beam(8, 9));
        use(1, 8, 3);
        assertEquals(8, cell(8, 3));
        assertEquals(0, beam(8, 4));
        assertEquals(3, beam(3, 3));
        assertTrue(cell(2, 3) > 31);
        assertEquals(2, beam(0, 3));
        finish(5, 12, 8);
        level(9);
        go(6, 1);
        use(7, 6, 1);
        assertTrue(c.carrying);
        go(7, 6);
        assertTrue(!c.carrying);
        finish(9, 15, 8);
        // Level 10: a gorgulia placed beside the hero; walking into its beam unshielded kills.
        give(1, 8);
        use(8, 0, 2);
        assertEquals(2, beam(1, 2));
        GameHarness.chooseSlot(0);
        GameHarness.click(1, 2);
        GameHarness.waitUntil(() -> c.playState == 1);
        assertEquals(1 + 2 * 16, c.playerCol + c.playerRow * 16);
    }

    /** Job 12 on levels 7 and 8: each item kind on its target; used items leave their slots. */
    @Test
    public void itemsTurnPlaceLightShieldDefuseAndDestroyOnTheirTargets() {
        level(7);
        go(3, 2);
        use(16, 8, 4);
        assertEquals(1, c.fxCount);
        assertEquals(0, c.slotCount[0]);
        GameHarness.waitUntil(() -> cell(8, 4) == 31);
        assertEquals(0, beam(8, 5));
        // Placing: refused on the hero's cell and on a wall, done on a free cell; slots close up.
        give(1, 3, 4, 5, 9, 14);
        use(4, 6, 3);
        assertEquals(2, cell(6, 3));
        assertEquals(5, c.slotKind[1]);
        assertEquals(14, c.slotKind[3]);
        assertEquals(0, c.slotCount[4]);
        int[] kinds = {3, 5, 9, 14}, made = {1, 4, 6, 11};
        for (int i = 0; i < 4; i++) {
            use(kinds[i], 3, 2);
            use(kinds[i], 3, 4);
            assertEquals(0, cell(3, 2) + cell(3, 4));
            assertEquals(1, c.slotCount[0]);
            use(kinds[i], 4 + i, i == 2 ? 0 : 1);
            assertEquals(made[i], cell(4 + i, i == 2 ? 0 : 1));
        }
        // Turning: kind 1 forward, kind 2 back, on a mirror, a gorgulia, air and the hero.
        give(4, 1, 2);
        int[][] at = {{4, 1}, {6, 0}, {7, 1}};
        int[][] turned = {{2, 1}, {5, 6}, {10, 11}};
        for (int i = 0; i < 3; i++) {
            use(1, at[i][0], at[i][1]);
            assertEquals(turned[i][0], cell(at[i][0], at[i][1]));
            use(2, at[i][0], at[i][1]);
            assertEquals(turned[i][1], cell(at[i][0], at[i][1]));
        }
        go(2, 2);
        for (int k = 1; k <= 2; k++) {
            GameHarness.chooseSlot(slot(k));
            GameHarness.pointAt(2, 2);
            int s = c.stance;
            GameHarness.press(-5);
            assertEquals((s + (k == 1 ? 1 : 7)) % 8, c.stance);
        }
        // The bomb at (5, 1): lit, defused (and it stays an unlit bomb), quick-lit by kind 16.
        give(1, 6, 7, 16, 7);
        use(6, 5, 1);
        assertTrue(cell(5, 1) > 31);
        use(7, 5, 1);
        assertEquals(4, cell(5, 1));
        GameHarness.sleep(600);
        assertEquals(4, cell(5, 1));
        use(16, 5, 1);
        assertTrue(cell(5, 1) >= 82);
        GameHarness.waitUntil(() -> cell(6, 0) == 31 && cell(4, 1) == 31);
        assertEquals(0, cell(5, 1));
        use(7, 2, 2);
        assertTrue(c.carrying);
        finish(7, 10, 7);
        go(3, 2);
        use(2, 10, 6);
        assertEquals(2, cell(10, 6));
        assertEquals(0, beam(10, 4));
        assertEquals(1, beam(10, 7));
        finish(8, 4, 8);
    }
}
