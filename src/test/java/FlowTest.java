import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 10, 11 and 17..20 played with keys: pickups, slots, finishing, death, pause, interruption. */
public class FlowTest {

    /** Waits for the condition while the hero walks on, each cell within the harness's limit. */
    static void walkUntil(final GameHarness.Condition done) {
        final BombCanvas c = GameHarness.canvas;
        while (!done.holds()) {
            final int at = c.playerCol + c.playerRow * 16;
            GameHarness.waitUntil(new GameHarness.Condition() {
                public boolean holds() {
                    return done.holds() || c.playerCol + c.playerRow * 16 != at;
                }
            });
        }
    }

    /** Job 10: items fill slots, nine at most; the first of a hint category shows its hint once. */
    @Test
    public void pickupsFillSlotsAndTheFirstOfACategoryShowsItsHint() {
        GameHarness.playLevel(1);
        BombCanvas c = GameHarness.canvas;
        BombCanvas.cells[4 + 3 * 16] = 17; // fixture: a second mirror item (kind 3) after level 1's
        BombCanvas.cells[5 + 3 * 16] = 18; // and the other mirror (kind 4), the same hint category
        GameHarness.click(3, 3);
        GameHarness.waitScreen(7);
        assertEquals(3, c.slotKind[0]);
        assertEquals(1, c.slotCount[0]);
        assertEquals(0, BombCanvas.cells[3 + 3 * 16]);
        GameHarness.menuKey(-7);
        GameHarness.inPlay();
        c.slotCount[0] = 9;
        GameHarness.click(5, 3);
        GameHarness.waitAt(5, 3);
        assertEquals(BombCanvas.MODE_PLAY, BombCanvas.gameState);
        assertEquals(0, BombCanvas.cells[4 + 3 * 16]);
        assertEquals(9, c.slotCount[0]);
        assertEquals(4, c.slotKind[1]);
        assertEquals(1, c.slotCount[1]);
    }

    /** Job 11: # and 9 step forward, * and 7 back, both wrapping; a click on the panel picks. */
    @Test
    public void hashStarAndAPanelClickChooseSlots() {
        GameHarness.playLevel(0);
        final BombCanvas c = GameHarness.canvas;
        c.slotKind[0] = 1; // fixture: two filled slots
        c.slotCount[0] = 2;
        c.slotKind[1] = 5;
        c.slotCount[1] = 1;
        int[] keys = {35, 57, 35, 55, 42, 42, 35};
        int[] want = {1, 2, 0, 2, 1, 0, 1};
        for (int i = 0; i < keys.length; i++) {
            GameHarness.press(keys[i]);
            assertEquals("key " + keys[i], want[i], c.selectedSlot);
            GameHarness.sleep(250);
        }
        GameHarness.holdUntil(-2, new GameHarness.Condition() {
            public boolean holds() {
                return BombCanvas.cursorY > 160;
            }
        });
        GameHarness.press(-5); // on the empty slot 4
        assertEquals(0, c.selectedSlot);
        GameHarness.holdUntil(-3, new GameHarness.Condition() {
            public boolean holds() {
                return BombCanvas.cursorX < 50;
            }
        });
        GameHarness.press(-5);
        assertEquals(2, c.selectedSlot);
    }

    /** Job 17: the diamond behind level 9's mirror and level 50's exit finish, save and move on. */
    @Test
    public void theDiamondAndTheExitFinishLevelsAndTheLastShowsTheEnd() throws Exception {
        GameHarness.playLevel(8);
        final BombCanvas c = GameHarness.canvas;
        GameHarness.click(3, 2); // the turn-back item, the first of its hint category here
        GameHarness.waitScreen(6);
        GameHarness.menuKey(-7);
        GameHarness.inPlay();
        GameHarness.chooseSlot(1);
        GameHarness.click(10, 6);
        assertEquals(2, BombCanvas.cells[10 + 6 * 16]);
        assertEquals(0, BombCanvas.overlay[10 + 4 * 16]);
        GameHarness.click(4, 8);
        walkUntil(new GameHarness.Condition() {
            public boolean holds() {
                return c.levelNo == 9 && c.playerRow == 1;
            }
        });
        GameHarness.sleep(200);
        assertEquals(2, c.levelStates[8]);
        RecordStore rs = RecordStore.openRecordStore("Fleep", false);
        assertEquals(2, rs.getRecord(1)[8]);
        rs.closeRecordStore();
        assertEquals(46, BombCanvas.terrain[15 + 8 * 16]);
        assertEquals(1, c.playerCol);

        c.levelNo = 49; // fixture: the pause menu's restart then loads the last level
        GameHarness.press(-6);
        GameHarness.waitScreen(4);
        GameHarness.menuKey(-5);
        GameHarness.inPlay();
        GameHarness.sleep(200);
        GameHarness.click(15, 6);
        walkUntil(new GameHarness.Condition() {
            public boolean holds() {
                return BombCanvas.gameState == BombCanvas.MODE_MENU && BombCanvas.menu.screenId == 14;
            }
        });
        assertEquals(2, c.levelStates[49]);
        GameHarness.menuKey(-7);
        GameHarness.waitScreen(0);
    }

    /** Job 18: the hero dies in level 1's beam, the screen fades and the main menu returns. */
    @Test
    public void walkingIntoTheBeamKillsTheHeroAndTheMainMenuReturns() {
        GameHarness.playLevel(0);
        final BombCanvas c = GameHarness.canvas;
        GameHarness.click(1, 8);
        walkUntil(new GameHarness.Condition() {
            public boolean holds() {
                return c.playState == 1;
            }
        });
        assertEquals(8, c.playerRow);
        assertEquals(10, c.stance);
        GameHarness.waitUntil(new GameHarness.Condition() {
            public boolean holds() {
                return BombCanvas.gameState == BombCanvas.MODE_END;
            }
        });
        assertTrue(c.animStep > 3);
        GameHarness.waitScreen(0);
    }

    /**
     * Job 19: a soft key pauses; back continues as it was; settings returns here; restart reloads,
     * and a restart while the hero dies leaves the new level in play.
     */
    @Test
    public void aSoftKeyPausesBackContinuesAndRestartReloads() {
        GameHarness.playLevel(0);
        final BombCanvas c = GameHarness.canvas;
        GameHarness.click(2, 3);
        GameHarness.waitAt(2, 3);
        GameHarness.press(-6);
        GameHarness.waitScreen(4);
        GameHarness.menuKey(-2);
        GameHarness.menuKey(-2);
        GameHarness.menuKey(-5);
        GameHarness.waitScreen(1);
        GameHarness.menuKey(-7);
        GameHarness.waitScreen(4);
        GameHarness.menuKey(-7);
        GameHarness.inPlay();
        assertEquals(2, c.playerCol);
        GameHarness.sleep(100);
        GameHarness.press(-7);
        GameHarness.waitScreen(4);
        GameHarness.menuKey(-5);
        GameHarness.inPlay();
        assertEquals(1, c.playerCol);
        assertEquals(3, c.playerRow);
        GameHarness.sleep(100);
        GameHarness.click(3, 8);
        walkUntil(new GameHarness.Condition() {
            public boolean holds() {
                return c.pauseTimer > 0;
            }
        });
        GameHarness.press(-7);
        GameHarness.waitScreen(4);
        GameHarness.menuKey(-5);
        GameHarness.inPlay();
        GameHarness.sleep(2000);
        assertEquals(BombCanvas.MODE_PLAY, BombCanvas.gameState);
        assertEquals(0, c.playState);
        assertEquals(1, c.playerCol);
        assertEquals(3, c.playerRow);
    }

    /** Job 20: pauseApp then startApp, or hideNotify then showNotify, bring up the pause menu. */
    @Test
    public void anInterruptionInPlayBringsUpThePauseMenu() throws Exception {
        GameHarness.playLevel(0);
        BombCanvas c = GameHarness.canvas;
        MIDletBridge.getMIDletAccess().pauseApp();
        GameHarness.sleep(100);
        int tick = c.tick;
        GameHarness.sleep(300);
        assertEquals(tick, c.tick);
        MIDletBridge.getMIDletAccess().startApp();
        GameHarness.waitScreen(4);
        GameHarness.menuKey(-7);
        GameHarness.inPlay();
        GameHarness.display().setCurrent(new Form("call"));
        GameHarness.waitUntil(new GameHarness.Condition() {
            public boolean holds() {
                return BombCanvas.paused;
            }
        });
        GameHarness.display().setCurrent(c);
        GameHarness.waitScreen(4);
        GameHarness.menuKey(-7);
        GameHarness.inPlay();
    }
}
