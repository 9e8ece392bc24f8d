import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** Job 1: start, lights, title picture and music, then the main menu over the waves. */
public class StartTest {

    @Test
    public void titleEndsOnAKeyAndOpensTheMainMenu() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream old = System.out;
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
        assertNotNull(canvas.stageView.waveImage);
        assertEquals(176, canvas.stageView.waveImage.getWidth());

        GameHarness.press(-5);
        GameHarness.waitUntil(new GameHarness.Condition() {
            public boolean holds() {
                return BombCanvas.gameState == 2;
            }
        });
        assertEquals(0, BombCanvas.menu.screenId);
        assertEquals(208, canvas.stageView.waveImage.getHeight());
    }
}
