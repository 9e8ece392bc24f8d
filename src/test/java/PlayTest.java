import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

/** Jobs 8 and 9: a level loads and scrolls; a click walks the hero around a wall and a beam; a tile set loads. */
public class PlayTest {

    @Test
    public void levelLoadsAndTheHeroWalksAroundTheWallAvoidingTheBeam() {
        GameHarness.startLevel(0);
        final BombCanvas c = GameHarness.canvas;
        assertEquals(46, BombCanvas.terrain[14 + 3 * 16]);
        assertEquals(47, BombCanvas.terrain[7 + 2 * 16]);
        assertEquals(5, BombCanvas.cells[0 + 8 * 16]);
        assertEquals(2, BombCanvas.overlay[3 + 8 * 16]);
        assertEquals(1, c.playerCol);
        assertEquals(3, c.playerRow);
        // The hero starts at the left edge: the view scrolled left as far as it goes, within map column 0.
        assertEquals(0, c.stageView.cellX);
        int viewX = c.stageView.pixelX;
        GameHarness.click(11, 4);
        assertTrue(c.stageView.pixelX > viewX);
        final boolean[] inBeam = new boolean[1];
        final boolean[] onRowZero = new boolean[1];
        GameHarness.waitUntil(new GameHarness.Condition() {
            public boolean holds() {
                if (c.playerRow == 8) inBeam[0] = true;
                if (c.playerRow == 0) onRowZero[0] = true;
                return c.playerCol == 11 && c.playerRow == 4 && !c.moving;
            }
        });
        assertTrue(onRowZero[0]);
        assertTrue(!inBeam[0]);
        assertEquals(0, c.playState);
    }

    @Test
    public void aTileWhosePaletteIndexIsAbove127TakesThatPalettesColours() throws Exception {
        GameHarness.boot();
        // 16 colours, 1 palette (a map that is not fixed reads 256), one 8x8 tile, map 32x20; then
        // the palettes, the tile's pixels (all colour 0) and its palette index 200.
        byte[] tbg = new byte[10 + 256 * 32 + 32 + 1];
        System.arraycopy(new byte[] {16, 1, 1, 0, 8, 8, 32, 0, 20, 0}, 0, tbg, 0, 10);
        tbg[10 + 200 * 32 + 1] = 0x0F;
        tbg[tbg.length - 1] = (byte) 200;
        Files.write(Paths.get("target/test-classes/Palettes.tbg"), tbg);
        TileBackground t = new TileBackground();
        t.loadTiles("/Palettes", false);
        // Colour 0 of palette 200 is 0xF00, drawn as red 240.
        assertEquals(0xF00000, GameHarness.pixels(t.tileSheet)[0] & 0xFFFFFF);
    }
}
