import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import org.junit.Test;

/** Job 23: the texts follow microedition.locale: "ru" gives Russian, another locale English. */
public class LocaleTest {

    @Test
    public void russianLocaleGivesRussianTextsAndAnotherGivesEnglish() throws Exception {
        System.setProperty("microedition.locale", "ru");
        GameHarness.skipTitle();
        MenuScreen m = BombCanvas.menu;
        assertEquals("Уровень ", BombCanvas.texts[3]);
        assertEquals("Выбор", BombCanvas.texts[0]);
        assertEquals("Меню", m.labels[0]);
        assertEquals("Играть", m.labels[1]);
        assertEquals("Выход", m.labels[5]);

        // Read again for "de", which sr.ini lacks; the menu rebuilds its labels on the next screen change.
        System.setProperty("microedition.locale", "de");
        Method load = BombCanvas.class.getDeclaredMethod("loadStrings");
        load.setAccessible(true);
        load.invoke(GameHarness.canvas);
        assertEquals("Level ", BombCanvas.texts[3]);
        GameHarness.choose(1);
        GameHarness.waitScreen(1);
        assertEquals("Settings", m.labels[0]);
        assertEquals("Sound: on", m.labels[1]);
    }
}
