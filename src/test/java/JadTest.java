import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.util.*;
import javax.microedition.media.Player;
import org.junit.After;
import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

/** Each JAD-driven path, started with a JAD that sets its Glu-* properties. */
public class JadTest {
    /** URLs the MIDlet handed to MicroEmulator's platformRequest. */
    static final List<String> urls = Collections.synchronizedList(new ArrayList<String>());
    static {
        Message.addListener((level, title, text, e) -> {
            if (text != null && text.contains("URL: ")) urls.add(text.substring(text.indexOf("URL: ") + 5));
        });
    }

    @After
    public void tearDown() { Emulator.stop(); rotate(176, 220); }

    static Map<String, String> jad(String... kv) {
        Map<String, String> m = new HashMap<String, String>();
        m.put("Glu-Locale", "en");
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }

    static final String[] TRIAL = {"Glu-No-Sounds", "true", "Glu-Demo-Enabled", "true", "Glu-Demo-Play-Limit", "1",
            "Glu-Demo-Game-Limit", "1", "Glu-Demo-URL", "http://localhost/buy", "Glu-Wap-Type", "2", "Glu-PlatReq-Mode", "2"};

    static String[] with(String[] a, String... b) {
        String[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    /** From a start (or restart), answers the sound question (Yes if sound) and skips to the title menu. */
    static void toTitle(boolean sound) throws Exception {
        if (sound) {
            Emulator.waitFor("GameMenu", "currentState", 30, 10000);
            MenuTest.choose(1);
        }
        Emulator.waitFor("GameMenu", "currentState", 9, 10000);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("GameMenu", "currentState", 14, 10000);
        while (state() != 18) Emulator.press(Emulator.FIRE);
    }

    static int state() throws Exception { return ((Integer) Emulator.get("GameMenu", "currentState")).intValue(); }

    static Object text() throws Exception { return Emulator.get("TextBox", "text"); }

    /** Title menu, Play Demo, first game type, map, controls, setup, difficulty: the demo's start (27). */
    static void playDemo() throws Exception {
        MenuTest.choose(1);
        Emulator.waitFor("GameMenu", "currentState", 47, 5000);
        MenuTest.choose(0);
        Emulator.waitFor("GameMenu", "currentState", 43, 5000);
        assertEquals(1, ((String[]) Emulator.get("GameMenu", "scenarioMenu")).length); // cut to the game limit
        for (int s : new int[] {48, 49, 46}) {
            MenuTest.choose(0);
            Emulator.waitFor("GameMenu", "currentState", s, 5000);
        }
        MenuTest.choose(0);
    }

    /** Waits until the loading screen is done, then 5 plays (GameCore 102). */
    static void startGame() throws Exception {
        Emulator.waitFor("GameCore", "ready", true, 30000);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("GameCore", "state", 102, 5000);
    }

    static void rotate(int w, int h) {
        J2SEDeviceDisplay d = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
        d.setDisplayRectangle(new Rectangle(0, 0, w, h));
        d.setDisplayPaintable(new Rectangle(0, 0, w, h));
        if (Emulator.running()) Emulator.display().sizeChanged();
    }

    @Test
    public void trialSpendsPlaysThenShowsExpiredTextAndOpensUpgradeLink() throws Exception {
        StartupTest.toTitleMenu(jad(with(TRIAL, "Glu-Demo-Time-Limit", "90000", "Glu-Demo-Play-Exp", "No plays left.")));
        assertEquals("Buy Full Game", MenuTest.item());
        playDemo();
        Emulator.waitFor("GameMenu", "currentState", 31, 5000);
        assertTrue(String.valueOf(text()).contains("Plays left: 0\nSeconds left: 90"));
        assertEquals(0, ((byte[]) Emulator.call("Flags", "readRecord", 2, 1))[0]);
        // The next session finds no plays left: the expired text, then 5 opens the link and ends.
        Emulator.restart();
        toTitle(false);
        playDemo();
        Emulator.waitFor("GameMenu", "currentState", 32, 5000);
        assertEquals("No plays left.", text());
        urls.clear();
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.waitFor(() -> !Emulator.running(), 5000));
        assertEquals(Arrays.asList("http://localhost/buy"), urls);
    }

    @Test
    public void trialTimeLimitEndsTheGameWithItsPrompt() throws Exception {
        StartupTest.toTitleMenu(jad(with(TRIAL, "Glu-Demo-Time-Limit", "1500")));
        playDemo();
        Emulator.waitFor("GameMenu", "currentState", 31, 5000);
        Emulator.press(Emulator.FIRE);
        startGame();
        Emulator.waitFor("GameMenu", "currentState", 32, 10000);
        assertEquals(Emulator.get("DemoLimits", "timeExpiredPrompt"), text());
    }

    @Test
    public void upsellEntryShowsItsPageAndOpensTheLink() throws Exception {
        StartupTest.toTitleMenu(jad("Glu-No-Sounds", "true", "Glu-Upsell-Enabled", "true",
                "Glu-Upsell-URL", "http://localhost/more", "Glu-Wap-Type", "2", "Glu-PlatReq-Mode", "1"));
        MenuTest.choose(2);
        Emulator.waitFor("GameMenu", "currentState", 35, 5000);
        assertTrue(String.valueOf(text()).startsWith("Get more great games!"));
        urls.clear();
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.waitFor(() -> !Emulator.running(), 5000));
        assertEquals(Arrays.asList("http://localhost/more"), urls);
    }

    @Test
    public void wrongShapeShowsTheNoticeAndPausesRightShapeGoesOn() throws Exception {
        StartupTest.toTitleMenu(jad("Glu-No-Sounds", "true", "Glu-Screen-Mode", "portrait"));
        rotate(220, 176); // turned to landscape: the notice (white on black), keys dropped, the game paused
        Emulator.waitFor(() -> Emulator.get("AppRuntime", "wrappedLines") != null, 5000);
        Emulator.sleep(300);
        BufferedImage s = Emulator.screen();
        assertEquals(0, s.getRGB(2, 2) & 0xffffff);
        assertTrue(Emulator.waitFor(() -> { for (int i = 0; i < 176 * 176; i++) if ((s.getRGB(i % 176, i / 176) & 0xffffff) == 0xffffff) return true; return false; }, 10));
        assertEquals(Boolean.TRUE, Emulator.get("GameCore", "pauseRequested"));
        Emulator.press(Emulator.DOWN);
        assertEquals("Campaign", MenuTest.item());
        rotate(176, 220); // back to portrait, the menu goes on
        Emulator.press(Emulator.DOWN);
        assertEquals("Skirmish", MenuTest.item());
        // a screen narrower than a word of the notice still shows it
        Emulator.set("AppRuntime", "wrappedLines", null);
        rotate(30, 20);
        Emulator.waitFor(() -> Emulator.get("AppRuntime", "wrappedLines") != null, 5000);
        assertNotNull(Emulator.get("AppRuntime", "wrappedLines"));
    }

    @Test
    public void doublePixelDrawsTheHalfScreenScaledByTwo() throws Exception {
        StartupTest.toTitleMenu(jad("Glu-No-Sounds", "true", "Glu-Double-Buffer", "true", "Glu-Double-Pixel", "true"));
        assertEquals(88, Emulator.get("AppRuntime", "screenWidth"));
        assertEquals(110, Emulator.get("AppRuntime", "screenHeight"));
        assertTrue(Emulator.waitFor(() -> {
            synchronized (Emulator.midlet()) {
                BufferedImage b = (BufferedImage) ((J2SEMutableImage) Emulator.get("AppRuntime", "bufferImage")).getImage();
                BufferedImage s = Emulator.screen();
                for (int y = 0; y < 220; y++)
                    for (int x = 0; x < 176; x++)
                        if (((s.getRGB(x, y) ^ b.getRGB(x / 2, y / 2)) & 0xffffff) != 0) return false;
                return true;
            }
        }, 5000));
    }

    @Test
    public void keysFollowTheJad() throws Exception {
        StartupTest.toTitleMenu(jad("Glu-No-Sounds", "true", "Glu-Translate-Table", "35 53", "Glu-Softkey-Reverse", "true",
                "Glu-Left-Key-Code", "42", "Glu-Key-Released-Not-Work", "true", "Glu-Handle-C6620-Key-Pressed", "true"));
        Emulator.press(Emulator.POUND); // # is translated to 5
        Emulator.waitFor("GameMenu", "currentState", 41, 5000);
        Emulator.press(Emulator.SOFT_LEFT); // -6 is no soft key now
        assertEquals(41, state());
        Emulator.press(Emulator.STAR); // the left key (42), reversed: back
        Emulator.waitFor("GameMenu", "currentState", 18, 5000);
        // No release comes: the C6620 setting frees held keys after 200 ms, the other one releases after 1 s.
        Emulator.keyDown(Emulator.DOWN);
        Emulator.sleep(100);
        assertTrue(((Integer) Emulator.get("SoftKeys", "heldKeys")).intValue() != 0);
        Emulator.waitFor("SoftKeys", "heldKeys", 0, 1000);
        assertEquals(Emulator.DOWN, Emulator.get("SoftKeys", "pendingReleaseKey"));
        Emulator.waitFor("SoftKeys", "pendingReleaseKey", 0, 2000);
    }

    static int playerState(int id) throws Exception {
        Player p = (Player) ((Map<?, ?>) Emulator.get("AudioController", "players")).get(Integer.valueOf(id));
        return p == null ? -1 : p.getState();
    }

    @Test
    public void soundOnPlaysTitleMusicEffectsAndGameTrack() throws Exception {
        Emulator.start(jad("Glu-Game-Sound", "mutex", "Glu-Sound-Volume-Init", "50"));
        toTitle(true);
        assertEquals(Player.STARTED, playerState(184549855));
        assertEquals(50, Emulator.get("AudioController", "volume"));
        // a play before any player was made makes one
        Emulator.set("AudioController", "players", null);
        Emulator.call("AudioController", "play", 184549859, false);
        assertEquals(Player.STARTED, playerState(184549859));
        MenuTest.choose(2); // Options: music and effects rows in mode 3
        Emulator.waitFor("GameMenu", "currentState", 23, 5000);
        assertEquals("Effects Off", ((String[]) Emulator.get("GameMenu", "optionsMenu"))[1]);
        MenuTest.choose(1);
        Emulator.waitFor("AppRuntime", "effectsOn", true, 5000);
        assertEquals(Player.STARTED, playerState(184549859));
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitFor("GameMenu", "currentState", 18, 5000);
        Emulator.press(Emulator.UP, Emulator.UP);
        MenuTest.choose(0);
        Emulator.waitFor("GameMenu", "currentState", 41, 5000);
        MenuTest.choose(0);
        Emulator.waitFor("GameMenu", "currentState", 46, 5000);
        MenuTest.choose(0);
        startGame();
        int track = ((Integer) Emulator.get("GameCore", "soundId")).intValue();
        assertEquals(Player.STARTED, playerState(track));
        // Restart Level from the in-game menu plays the new track alone.
        SessionTest.menu();
        SessionTest.pick("Restart Level");
        SessionTest.await(30);
        SessionTest.pick("Yes");
        startGame();
        track = ((Integer) Emulator.get("GameCore", "soundId")).intValue();
        for (int id = 184549632; id <= 184549634; id++) assertEquals(id == track, playerState(id) == Player.STARTED);
        // A pause stops it.
        Emulator.call("AppRuntime", "pause", false);
        Emulator.waitFor("GameMenu", "currentState", 29, 5000);
        assertTrue(playerState(track) != Player.STARTED);
    }

    @Test
    public void soundOffPlaysNothing() throws Exception {
        StartupTest.toTitleMenu(jad("Glu-No-Sounds", "true"));
        assertNull(Emulator.get("AudioController", "players"));
        assertNull(Emulator.get("AudioController", "currentPlayer"));
        MenuTest.choose(2);
        Emulator.waitFor("GameMenu", "currentState", 23, 5000);
        assertTrue(String.valueOf(MenuTest.item()).startsWith("Vibration"));
        StartupTest.toTitleMenu(jad()); // sound answered No: players made, none started
        for (Object p : ((Map<?, ?>) Emulator.get("AudioController", "players")).values())
            assertTrue(((Player) p).getState() != Player.STARTED);
    }

    @Test
    public void soundCpetModesPlayThroughFreshPlayers() throws Exception {
        Emulator.start(jad("Glu-Sound-No-Cache-CPET", "true"));
        toTitle(true);
        assertNull(Emulator.get("AudioController", "players"));
        Player music = (Player) Emulator.get("AudioController", "currentPlayer");
        assertEquals(Player.STARTED, music.getState());
        // the next sound takes the one player's place: the last one is closed
        Emulator.call("AudioController", "play", 184549859, false);
        assertEquals(Player.CLOSED, music.getState());
        Emulator.start(jad("Glu-Sound-CPET", "true"));
        toTitle(true);
        assertEquals(Player.STARTED, playerState(184549855));
    }
}
