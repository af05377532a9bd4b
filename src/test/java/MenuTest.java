/*
 * Drives the title menu with simulated key presses and checks each screen by waiting on
 * GameMenu.currentState codes and by reading menu, text box and setting fields through Emulator.
 * Each test starts from StartupTest.toTitleMenu, and tearDown stops the emulator afterwards. The
 * choose helper counts rows down from the current selection, so every call depends on where the
 * previous screen left the selection. The options test restarts the emulator to check that its
 * settings come back from storage. The help test ends by drawing with the menu font into an
 * off-screen image and checking where pixels were lit.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.After;
import org.microemu.device.j2se.J2SEMutableImage;
import org.junit.Test;

/** The title menu's own screens: Options, Help, About, Exit and the back soft key. */
public class MenuTest {
    /**
     * JUnit runs this after every test, failed ones included, so a running emulator is never
     * carried into the next test.
     */
    @After
    public void tearDown() {
        Emulator.stop();
    }

    /**
     * Counts from the current selection, not from the top, so choose(0) fires whatever row is
     * selected and choose(2) lands two rows further down.
     */
    static void choose(int downs) {
        for (int i = 0; i < downs; i++) Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
    }

    /**
     * Returns the selected row's label through a reflective call, for comparison with the expected
     * text.
     */
    static Object item() throws Exception {
        return Emulator.call("MenuPanel", "getSelectedItem");
    }

    @Test
    public void optionsToggleAndSurviveRestart() throws Exception {
        StartupTest.toTitleMenu(null);
        choose(2);
        Emulator.waitFor("GameMenu", "currentState", 23, 5000);
        assertEquals("Sound Off", item());
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("AudioController", "soundEnabled", true, 5000);
        assertEquals("Sound On", item());
        choose(1);
        Emulator.waitFor("AudioController", "vibrationEnabled", false, 5000);
        choose(1);
        Emulator.waitFor("MathUtil", "stage", 1, 5000);
        // Each toggle leaves the selection on its own row, so the three choose calls above step
        // through consecutive rows.
        assertEquals("Controls Alternate", item());
        // Back leaves the options and saves them in the record store.
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitFor("GameMenu", "currentState", 18, 5000);
        // Restart keeps the record stores, so the asserts below only pass if the options were
        // written before and read back on startup.
        Emulator.restart();
        Emulator.waitFor("GameMenu", "currentState", 30, 10000);
        assertEquals(1, Emulator.get("MathUtil", "stage"));
        assertEquals(Boolean.TRUE, Emulator.get("AudioController", "soundEnabled"));
    }

    @Test
    public void resetAsksThenDeletesTheSaves() throws Exception {
        StartupTest.toTitleMenu(null);
        choose(2);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitFor("GameMenu", "currentState", 18, 5000);
        // Opening options and backing out is enough to create record store 0, which the reset must
        // then remove.
        assertEquals(true, Emulator.call("Flags", "hasRecords", 0));
        choose(0);
        Emulator.waitFor("GameMenu", "currentState", 23, 5000);
        // The fourth options row opens a question in state 30 whose slots[1] names it; the second
        // answer row removes record store 0.
        choose(3);
        Emulator.waitFor("GameMenu", "currentState", 30, 5000);
        // The null check turns a missing slots array into a failed assertion rather than a
        // NullPointerException.
        assertEquals("Reset", Emulator.get("GameMenu", "slots") == null ? null : ((String[]) Emulator.get("GameMenu", "slots"))[1]);
        choose(1);
        Emulator.waitFor("GameMenu", "currentState", 23, 5000);
        assertEquals(false, Emulator.call("Flags", "hasRecords", 0));
    }

    @Test
    public void helpPagesScrollAndBackReturns() throws Exception {
        StartupTest.toTitleMenu(null);
        choose(3);
        Emulator.waitFor("GameMenu", "currentState", 25, 5000);
        // After a help page closes, the help list stays on that page's row, so the UP presses at
        // the end of each pass return to the top before choose(page) counts again.
        for (int page = 0; page < 4; page++) {
            choose(page);
            Emulator.waitFor("GameMenu", "currentState", 50 + page, 5000);
            assertEquals(true, Emulator.get("TextBox", "visible"));
            int lines = ((Integer) Emulator.get("TextBox", "lineCount")).intValue();
            // Scrolling is only checked when the page has more lines than fit; two UP presses from
            // scroll 1 must still end at 0.
            if (lines > ((Integer) Emulator.get("TextBox", "visibleLines")).intValue()) {
                Emulator.press(Emulator.DOWN);
                Emulator.waitFor("TextBox", "scroll", 1, 3000);
                Emulator.press(Emulator.UP, Emulator.UP);
                Emulator.waitFor("TextBox", "scroll", 0, 3000);
            }
            Emulator.press(Emulator.SOFT_RIGHT);
            Emulator.waitFor("GameMenu", "currentState", 25, 5000);
            for (int i = 0; i < page; i++) Emulator.press(Emulator.UP);
        }
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitFor("GameMenu", "currentState", 18, 5000);
        // the menus' font: a wrapped line's width leaves out the word moved on, text keeps to its box and its row
        Object font = Emulator.get("GameMenu", "display");
        // One pixel wider than "aaaa b" lets "aaaa b" fit on a line but not "aaaa bbbb", so
        // wrapLines has to break after "aaaa", whose width the assert reads from wrap[3][0].
        int w = ((Integer) GameTest.run(font, "charsWidth", "aaaa b".toCharArray())).intValue() + 1;
        char[][] wrap = (char[][]) GameTest.run(font, "wrapLines", "aaaa bbbb", w);
        assertEquals(GameTest.run(font, "charsWidth", "aaaa".toCharArray()), Integer.valueOf(wrap[3][0]));
        // The image is filled black first, so any pixel that is not black was drawn by the two
        // font calls.
        Image image = Image.createImage(40, 40);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 40, 40);
        GameTest.run(font, "drawStringInBox", g, "WWWW", 20, 0, 10, 40);
        GameTest.run(font, "drawText", g, new StringBuffer("W"), 20, 30);
        // The J2SE mutable image is backed by a BufferedImage, which gives per-pixel RGB reads.
        BufferedImage b = (BufferedImage) ((J2SEMutableImage) image).getImage();
        int inBox = 0, onRow = 0;
        for (int y = 0; y < 40; y++)
            for (int x = 0; x < 40; x++)
                if ((b.getRGB(x, y) & 0xffffff) != 0) {
                    // The message gives the stray pixel's coordinates; the box text must stay
                    // within x<10, y<20 and the drawText output at x>=15, y>=20.
                    assertTrue(x + "," + y, x < 10 && y < 20 || x >= 15 && y >= 20);
                    if (y < 20) inBox++; else onRow++;
                }
        assertTrue(inBox > 0 && onRow > 0);
    }

    @Test
    public void aboutShowsTheVersion() throws Exception {
        StartupTest.toTitleMenu(null);
        choose(4);
        Emulator.waitFor("GameMenu", "currentState", 26, 5000);
        assertTrue(String.valueOf(Emulator.get("TextBox", "text")).contains("1.0.0"));
    }

    @Test
    public void exitAsksNoReturnsYesEnds() throws Exception {
        StartupTest.toTitleMenu(null);
        choose(5);
        Emulator.waitFor("GameMenu", "currentState", 30, 5000);
        // Firing the first answer of the exit question returns to the title menu while the MIDlet
        // keeps running.
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("GameMenu", "currentState", 18, 5000);
        assertTrue(Emulator.running());
        // Back on the title menu, the row that was chosen is selected again.
        assertEquals("Exit", item());
        choose(0);
        Emulator.waitFor("GameMenu", "currentState", 30, 5000);
        choose(1);
        // The predicate form of waitFor returns whether the emulator stopped within five seconds.
        assertTrue(Emulator.waitFor(() -> !Emulator.running(), 5000));
    }
}
