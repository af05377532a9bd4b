import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.Map;
import org.junit.After;
import org.junit.Test;

/** The real MIDlet starts under MicroEmulator and runs its start-up to the title menu. */
public class StartupTest {
    @After
    public void tearDown() {
        Emulator.stop();
    }

    @Test
    public void languageListAndSoundQuestionLeadToTitleMenu() throws Exception {
        Emulator.start(null);
        // Without Glu-Locale the language list comes first, then the sound question (No, Yes).
        Emulator.waitFor("GameMenu", "currentState", 4, 10000);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("GameMenu", "currentState", 30, 10000);
        // Down moves from No to Yes before Fire, which is why sound is asserted on below.
        Emulator.press(Emulator.DOWN, Emulator.FIRE);
        Emulator.waitFor("GameMenu", "currentState", 9, 5000);
        assertEquals(Boolean.TRUE, Emulator.get("AudioController", "soundEnabled"));
        // The logo, the loading percentage, the wipe and the splash frames run by themselves.
        Emulator.waitFor("GameMenu", "currentState", 12, 10000);
        Emulator.waitFor("GameMenu", "currentState", 18, 30000);
        assertEquals("Campaign", Emulator.call("MenuPanel", "getSelectedItem"));
    }

    /** A JAD with a language and no sounds skips both questions. */
    static void toTitleMenu(Map<String, String> jad) throws Exception {
        // A null JAD becomes an empty map so the locale can be put; a caller's map is changed in
        // place.
        if (jad == null) jad = new HashMap<String, String>();
        jad.put("Glu-Locale", "en");
        Emulator.start(jad);
        // The sound question is answered with its first choice unless the JAD sets Glu-No-Sounds
        // to exactly "true".
        if (!"true".equals(jad.get("Glu-No-Sounds"))) {
            Emulator.waitFor("GameMenu", "currentState", 30, 10000);
            Emulator.press(Emulator.FIRE);
        }
        Emulator.waitFor("GameMenu", "currentState", 9, 10000);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("GameMenu", "currentState", 14, 10000);
        while (((Integer) Emulator.get("GameMenu", "currentState")).intValue() != 18) Emulator.press(Emulator.FIRE);
    }
}
