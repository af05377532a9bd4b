/*
 * Drives one game session through numbered states. setState(100) picks a sound and then either
 * switches to 105 when the demo limit is reached or shows a loading screen in state 101. runLoader
 * performs the 44 loading steps while ready and progress feed that screen, and update enters 102
 * once loading is done and soft key 16 is pressed. In 102 the current GameScreen is processed and
 * painted, and states 103 to 105 return result codes to the caller. checkCombo follows a separate
 * eight-key sequence that sets finished.
 */
import javax.microedition.lcdui.Graphics;

public final class GameCore implements GameData {
    public static boolean sessionEnded;
    public static boolean pauseRequested;
    public static int state;
    public static GameScreen currentScreen;
    private static int soundId;

    /**
     * Step to resume from on the next setState(100). It only advances during the first 26 steps,
     * so after a full load it is 26 and a later load skips straight to the 18 update steps.
     */
    private static int nextStep = 0;
    private static int step = 0;

    private static boolean ready = false;

    private static int[] messageIds = {
            570360487, 570360544, 570360405, 570360234,
            570360177, 570360133, 570360535, 570360475,
            570360413, 570360314
    };

    public static boolean finished = false;

    private static final int[] comboKeys = {
            2048, 16384, 8192, 262144,
            16384, 65536, 131072, 8192
    };
    private static int comboIndex = 0;

    /**
     * Only state 102 draws anything here.
     */
    public static void render(Graphics g) {
        switch (state) {
            case 102:
                Painter.clearScreen(g);
                currentScreen.paint(g);
                break;
        }
    }

    public static void reset() {
        sessionEnded = false;
        GameScreen.start();
        AppRuntime.collectGarbage();
    }

    public static void runLoader() {
        while (true) {
            // The assignment also stores the result in ready, which update checks before leaving
            // state 101. ready turns true once all 44 steps, 0 to 43, have run.
            if (ready = step > 43) {
                return;
            }
            Thread.yield();
            // Step 0 collects garbage, step 1 reads the Grid header and creates the screen, and
            // steps 2 to 25 pass 0 to 23 to load. Steps 26 to 43 pass 0 to 17 to the screen's
            // update.
            if (step < 26) {
                switch (step) {
                    case 0:
                        AppRuntime.collectGarbage();
                        break;
                    case 1:
                        Grid.loadHeader();
                        currentScreen = new GameScreen();
                        break;
                    default:
                        currentScreen.load(step - 2);
                        break;
                }
                nextStep = step + 1;
            } else {
                currentScreen.update(step - 26);
            }
            step++;
            // After the last of the 44 steps this gives 44 * 100 / 44 = 100.
            LoadingScreen.progress = step * 100 / 44;
        }
    }

    public static void setState(int s) {
        pauseRequested = false;
        state = s;
        switch (s) {
            case 100:
                // Kept in soundId because state 102 plays this sound looping.
                soundId = 184549632 + MathUtil.random(2);
                AudioController.preload(soundId);
                SoftKeys.setLabels(0);
                // When the play limit is reached no loading starts and the state becomes 105,
                // which update answers with 33.
                if (DemoLimits.isPlayLimitReached()) {
                    DemoLimits.currentText = DemoLimits.playExpiredText;
                    state = 105;
                } else {
                    LoadingScreen.show(Strings.getString(570360546), Strings.getString(messageIds[FrameTimer.randomInt(messageIds.length - 1)]), Strings.getString(570360182), GameMenu.display, true);
                    LoadingScreen.visible = true;
                    LoadingScreen.progress = 0;
                    state = 101;
                    // Resumes from nextStep, so a second session starts at step 26 and only
                    // repeats the update steps.
                    step = nextStep;
                    AppRuntime.startRequest(4, null);
                }
                break;
            case 102:
                ScreenFrame.init();
                // The sound chosen in state 100 replaces any current audio and loops.
                if (AudioController.soundEnabled) {
                    AudioController.stop();
                    AudioController.play(soundId, true);
                }
                GameScreen.dispose();
                break;
        }
    }

    public static int update(int dt) {
        // A pause request outside the loading state stops all audio and returns 29.
        if (pauseRequested && state != 101) {
            AudioController.stop();
            return 29;
        }
        int result = 0;
        switch (state) {
            case 101:
                // Leaving the loading state needs both a finished loader and soft key 16.
                if (ready && SoftKeys.isPressed(16)) {
                    setState(102);
                }
                break;
            case 102:
                result = currentScreen.process(dt);
                break;
            // Ends the session and prepares menu slot 0, target 100 and fallback 18 for GameMenu
            // before returning 30.
            case 103:
                ScreenFrame.init();
                sessionEnded = true;
                GameMenu.refreshPending = true;
                GameMenu.slots[0] = Strings.getString(570360569);
                GameMenu.pendingTarget = 100;
                GameMenu.fallbackState = 18;
                result = 30;
                break;
            case 104:
                ScreenFrame.init();
                sessionEnded = true;
                GameMenu.refreshPending = true;
                result = 55;
                break;
            case 105:
                result = 33;
                break;
        }
        return result;
    }

    public static final void checkCombo() {
        // Only frames with some key down move the sequence, so idle frames keep the progress made
        // so far.
        if (AppRuntime.cheatsEnabled && SoftKeys.lastKeys != 0) {
            if (SoftKeys.isPressed(comboKeys[comboIndex])) {
                if (++comboIndex >= comboKeys.length) {
                    comboIndex = 0;
                    finished = true;
                    AudioController.play(184549859, false);
                }
            } else {
                // A wrong key restarts the sequence, but it counts as the first step if it is the
                // first key. After three correct keys, pressing 2048 leaves comboIndex at 1.
                comboIndex = SoftKeys.isPressed(comboKeys[0]) ? 1 : 0;
            }
        }
    }
}
