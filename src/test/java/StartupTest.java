import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.Map;
import org.junit.After;
import org.junit.Test;

/** Smoke test: the real MIDlet starts under MicroEmulator and reaches the title menu. */
public class StartupTest {
    @After
    public void tearDown() {
        Emulator.stop();
    }

    @Test
    public void reachesTitleMenu() throws Exception {
        // A fixed language and no sound skip the two startup questions (states 4 and 6), so the
        // logo, loading and splash screens run through to the title menu without a key.
        Map<String, String> jad = new HashMap<String, String>();
        jad.put("Glu-Locale", "en");
        jad.put("Glu-No-Sounds", "true");
        long t0 = System.currentTimeMillis();
        Emulator.start(jad);
        Emulator.waitFor("GameMenu", "currentState", 18, 30000);
        System.out.println("title menu after " + (System.currentTimeMillis() - t0) + " ms");
        assertTrue(Emulator.running());
        assertNotNull(Emulator.screen());
    }
}
