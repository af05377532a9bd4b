import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.Map;
import org.junit.After;
import org.junit.Test;

/** The packed resource data reads back through Strings and ImageLoader as the game reads it. */
public class ResourceTest {
    @After
    public void tearDown() {
        Emulator.stop();
    }

    /**
     * Big-endian 32-bit read. The & 255 stops negative bytes from sign-extending, so
     * 0x89,0x50,0x4E,0x47 gives 0x89504E47.
     */
    static int be32(byte[] b, int at) {
        return (b[at] & 255) << 24 | (b[at + 1] & 255) << 16 | (b[at + 2] & 255) << 8 | (b[at + 3] & 255);
    }

    @Test
    public void eachKindReadsBack() throws Exception {
        // The JAD attributes set the locale to English and turn sounds off before the MIDlet
        // starts.
        Map<String, String> jad = new HashMap<String, String>();
        jad.put("Glu-Locale", "en");
        jad.put("Glu-No-Sounds", "true");
        Emulator.start(jad);
        Emulator.waitFor("GameMenu", "currentState", 9, 10000);
        // The index lists the one language and the JAD's locale selected it.
        assertEquals("English", ((String[]) Emulator.get("Strings", "descriptions"))[0]);
        assertEquals(0, Emulator.get("Strings", "currentFileIndex"));
        assertEquals("Campaign", Emulator.call("Strings", "getString", 570360221));
        assertEquals("Exit|Do you really want to exit the game?", Emulator.call("Strings", "getString", 570360401));
        // Id 0 names no string and reads back as null.
        assertNull(Emulator.call("Strings", "getString", 0));
        // The logo is a PNG wide enough for the 60 and 79 pixel slices.
        byte[] logo = (byte[]) Emulator.call("ImageLoader", "loadAsset", 33555114);
        assertEquals(0x89504E47, be32(logo, 0));
        // PNG bytes 16 to 19 hold the image width from IHDR, so this requires at least 79 pixels.
        assertTrue(be32(logo, 16) >= 79);
        // The splash list holds image ids that load.
        int[] splash = (int[]) Emulator.call("Strings", "getIntArray", 622264637);
        assertTrue(splash.length >= 1);
        for (int i = 0; i < splash.length; i++)
            assertEquals(0x89504E47, be32((byte[]) Emulator.call("ImageLoader", "loadAsset", splash[i]), 0));
        // Grid's header and an animation set load, with the module images of the set decoded.
        Emulator.call("Grid", "loadHeader");
        Emulator.call("Grid", "loadSet", 0, 0);
        assertTrue(((byte[][]) Emulator.get("Grid", "moduleCounts"))[0].length > 0);
        int decoded = 0;
        for (Object sprite : (Object[]) Emulator.get("Grid", "sprites"))
            if (sprite != null && !(Boolean) sprite.getClass().getMethod("isPaletted").invoke(sprite)) decoded++;
        assertTrue(decoded > 0);
        // A set that cannot be read is not kept as loaded; a sprite past the first section is its section's entry.
        Emulator.call("Grid", "loadSet", 10, 0);
        assertFalse(((boolean[]) Emulator.get("Grid", "loaded"))[10]);
        short[] header = (short[]) Emulator.get("Grid", "sectionSizes");
        // With a first section of 100 entries, sprite 130 is entry 30 of section 1. The section
        // number goes in above bit 16, giving 571409215 + 65536 + 30.
        header[0] = 100;
        header[1] = 139;
        assertEquals(571409215 + (1 << 16) + 30, Emulator.call("Grid", "spriteResourceId", 130));
        // Sounds are MIDI files.
        assertEquals(0x4D546864, be32((byte[]) Emulator.call("Strings", "getBytes", 184549855), 0));
    }

    @Test(timeout = 10000)
    public void anArgumentHoldingItsOwnPlaceholderIsPutInOnce() {
        // A replacement containing a placeholder must not be substituted again. The timeout stops
        // a loop that keeps expanding it.
        assertEquals("a %0s and %1s", Formatter.replaceArgs("a %0s and %1s", new String[] {"%0s", "%1s"}));
    }
}
