/*
 * Boots the game with standard output captured, so the line printed by the device-control stub can
 * be checked. It then checks that the title shows the full-size Title.png picture, and that one
 * key press moves to screen 0 with TitleBW.png as the backdrop.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Job 1: start, lights, title picture and music, then the main menu over the waves. */
public class StartTest {

    @Test
    public void titleEndsOnAKeyAndOpensTheMainMenu() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream old = System.out;
        // Output is redirected only around the boot, and the finally block puts the old stream
        // back even if the boot throws, so later tests still print normally.
        System.setOut(new PrintStream(out, true));
        BombCanvas canvas;
        try {
            canvas = GameHarness.boot();
        } finally {
            System.setOut(old);
        }
        assertTrue(out.toString(), out.toString().contains("DeviceControl.setLights 0 100"));
        assertTrue(canvas.running);
        assertEquals(BombCanvas.MODE_TITLE, BombCanvas.gameState);
        // Only the pixel count is compared here, 176 × 208 = 36608, so a 208 × 176 image would
        // also pass; the picture content is checked on the next line.
        assertEquals(176 * 208, canvas.stageView.waveImage.getWidth() * canvas.stageView.waveImage.getHeight());
        assertArrayEquals(GameHarness.pixels(Image.createImage("/Title.png")), GameHarness.pixels(canvas.stageView.waveImage));

        GameHarness.press(-5);
        GameHarness.waitScreen(0);
        assertEquals(176 * 208, canvas.stageView.waveImage.getWidth() * canvas.stageView.waveImage.getHeight());
        assertArrayEquals(GameHarness.pixels(Image.createImage("/TitleBW.png")), GameHarness.pixels(canvas.stageView.waveImage));
    }
}
