/*
 * Runs the menus, prompts and startup screens as a numbered state machine, and hands states 100
 * and above to GameCore. Each tick reads the keys and per-state timers and works out at most one
 * target state. dispatchState runs the exit work for the old state, resolves targets that jump
 * elsewhere, lets DemoLimits redirect, builds the matching list or text box and sets the soft
 * keys. paint draws whatever the current state shows. Startup walks 2, 3, an optional list (4), 5,
 * a sound prompt, the logo screens 9 to 13 and the splash frames 14 and 17, then reaches the main
 * menu 18. A stack of packed state and row values lets the back key and prompt answers return to
 * an earlier menu at the same row.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameMenu implements GameData
{
    /**
     * Shared text slots. Index 0 holds the pending prompt message and 1 and 2 hold its title and
     * body once it is split at a '|'. Index 3 holds the extra main-menu label loaded in state 5,
     * which tick matches again when that entry is picked.
     */
    public static final String[] slots = new String[7];

    /**
     * Label arrays built by initMenus. tick tells the picked entry apart by comparing its label
     * with the same Strings lookups, so labels within one menu must differ from each other.
     */
    private static String[] pauseMenu;
    private static String[] optionsMenu;
    private static String[] confirmChoices;
    private static String[] scenarioMenu;
    private static String[] difficultyMenu;
    private static String[] gameTypeMenu;
    private static String[] modeMenu;
    private static String[][] shortVariantLists;
    private static String[][] variantLists;
    private static String[] helpMenu;
    private static String[] missionMenu;
    private static String[] debugMenu;

    /**
     * Rebuilt from the GameScreen objective entries on each visit to state 44.
     */
    private static String objectivesText;

    /**
     * Startup begins at state 2. Values of 100 and above belong to GameCore, and currentState is
     * never left at 1 because state 1 is always resolved to a popped state.
     */
    public static int currentState = 2;

    /**
     * Passed as the background to every MenuPanel and TextBox opened here. previousDisplay takes
     * its value at the end of initMenus.
     */
    public static Background display;
    public static Background previousDisplay;

    /**
     * Set when a prompt (30) is answered, true for the second entry of confirmChoices. States 7
     * and 8 copy it into AudioController.soundEnabled.
     */
    private static boolean confirmed;

    // yes/no prompts
    public static int pendingTarget;

    /**
     * State taken when a prompt is answered with the first choice. Leaving state 30 puts it back
     * to 1, so a prompt goes back by default. Case 6 is the only place that sets another value
     * (8).
     */
    public static int fallbackState = 1;
    /**
     * Cleared by most list screens. On the help text (35) it receives AppRuntime.upsellUrl, and
     * state 36 later reads it.
     */
    public static String activeTitle;

    // back navigation: state in the low 16 bits, menu position in the high bits
    private static int[] stateStack = new int[10];
    /**
     * Number of used entries in stateStack. pushState writes at stackDepth and then increments it,
     * and state 1 decrements it before reading. It is reset to 0 at the main menu, at 27, 36 and
     * 38, and on entering any GameCore state, so the ten slots are reused from the bottom.
     */
    private static int stackDepth = 0;

    // logo
    private static int drawX;
    /**
     * Position used by the logo states. tick puts it back to homeX and homeY at the start of every
     * tick, so only state 9 moves the logo away from the centre.
     */
    private static int drawY;
    private static int slideDistance;
    private static int bounceHeight;
    /**
     * Its meaning depends on the state. In 9 it is elapsed time, capped per tick. In 10 it counts
     * expirations of timer 1 and is used as a frame index. In 13 it is elapsed time that sizes the
     * wipe stripes.
     */
    private static int progressTicks;
    private static int homeX;
    private static int homeY;

    /**
     * Loaded in state 5 and drawn by states 11 to 13. It is released when state 13 ends.
     */
    private static Sprite logoSprite;

    // logo, loading
    private static Sprite currentSprite;
    /**
     * Holds whichever array was assigned last: the three logo frames from state 9 or the splash
     * images loaded by initMenus. State 14 walks it with frameIndex and then drops it.
     */
    private static Sprite[] spriteFrames;

    // loading stats
    private static int loadedCount;
    /**
     * loadedCount and totalCount, together with Strings.loadIndex, give the percentage shown while
     * state 12 waits for loading.
     */
    private static int totalCount;
    /**
     * Counts the splash frames already shown. After a frame is shown it equals that frame's index
     * plus one.
     */
    private static int frameIndex;

    /**
     * True when options are opened from the main menu and false when opened from the pause menu.
     * It decides whether buildOptionsMenu adds the reset entry.
     */
    private static boolean showResetEntry = true;

    /**
     * When set while the main menu is current, tick restarts the menu music once and clears the
     * flag.
     */
    public static boolean refreshPending;
    /**
     * Set whenever the pause menu is left. It is consumed only when a prompt answer leads to the
     * main menu, which then resets GameCore.
     */
    private static boolean resetNeeded = false;

    // menu
    private static int menuTop;
    /**
     * The menu area sits below ScreenFrame.header and fills the rest of the screen. It is first
     * computed in state 5, and resizeMenu keeps it in step with the screen size.
     */
    private static int menuWidth;
    private static int menuHeight;

    // text boxes
    public static int textTop;
    /**
     * Text-box area, computed the same way as the menu area.
     */
    public static int textWidth;
    public static int textHeight;

    private static String checkedPrefix;
    private static String uncheckedPrefix;
    private static String emptyText;

    /**
     * Index into GameData.LEVELS of the highest unlocked campaign level. It is raised after a
     * campaign win, stored through AppRuntime.saveState and zeroed by the reset in state 24.
     */
    public static int furthestLevel = 0;
    /**
     * Difficulty chosen when a new campaign was started. Continue Campaign uses it again.
     */
    public static int campaignDifficulty = 0;

    /**
     * When true, a campaign win starts the next level at once (state 100) instead of returning to
     * the main menu.
     */
    private static boolean autoAdvance = false;
    /**
     * When true, the next difficulty pick (46) is also stored as campaignDifficulty.
     */
    private static boolean rememberDifficulty = false;

    // The mode of the list picked in menu 47: menu 49 changes the mode, and a list reached again
    // with the back key picks its level by it.
    private static int listMode;

    /**
     * Moves the front end to newState and leaves currentState set to the state actually reached.
     * Some targets stand for another state: 1 pops the stack, 6 becomes a prompt, 14 steps the
     * splash frames, and 24, 34 and 56 do their work and move on. tick calls it at most once per
     * tick with a nonzero state, and it calls itself again only to resolve a leftover state 1.
     */
    private static void dispatchState(final int newState)
    {
        // A finished game session is reset before any menu change.
        if (GameCore.sessionEnded)
            GameCore.reset();

        // Every move away from the pause menu marks the game for reset, whatever the target. The
        // reset happens only if a later prompt answer leads to the main menu (18).
        if (currentState == 29)
            resetNeeded = true;

        // Row to reselect once the target screen exists. -1 leaves the row the new list starts on.
        int restoredIndex = -1;

        // leaving the current state
        switch (currentState)
        {
            case 23:
                // Settings are stored when the options menu is left, so all the toggles made there
                // are saved together.
                AppRuntime.saveState();
                break;

            case 30:
                // After each prompt the message and target are cleared, so every later prompt must
                // set slots[0] and pendingTarget again. Because fallbackState returns to 1, the
                // first choice pops the stack by default.
                slots[0] = null;
                pendingTarget = 0;
                fallbackState = 1;
                break;
        }

        // Bit set passed to SoftKeys.setLabels. Each screen below picks its own value.
        int softkeys = 0;
        int state = newState;

        switch (state)
        {
            case 1:
                {
                    // pop a saved state and its menu position
                    final int value = stateStack[--stackDepth];

                    // Example: an entry pushed from options (23) at row 2 is 23 | 2 << 16 =
                    // 131095. Here it gives state 23 and restoredIndex 2, so the options menu is
                    // rebuilt below and row 2 is selected at the end.
                    state = value & 0xFFFF;
                    restoredIndex = value >>> 16;
                }
                break;

            // Startup sound question. The second choice leads to 7 and the first to 8, and both
            // copy the answer from confirmed.
            case 6:
                pendingTarget = 7;
                fallbackState = 8;
                slots[0] = Strings.getString(570360282);
                state = 30;
                break;

            case 14:
                // Each dispatch of 14 shows the next frame, and tick dispatches 14 again when
                // timer 0 runs out or fire is pressed. With three frames, the first three
                // dispatches show frames 0 to 2, and the third also plays the sound. The fourth
                // drops the frames and goes on to 17.
                if (frameIndex < spriteFrames.length)
                {
                    currentSprite = spriteFrames[frameIndex];
                    frameIndex ++;

                    if (frameIndex == spriteFrames.length)
                        AudioController.play(184549855, false);
                }
                else
                {
                    spriteFrames = null;
                    frameIndex = 0;
                    currentSprite = null;
                    state = 17;
                }
                break;

            case 24:
                // Deletes both record stores and the campaign progress, then pops back. State 1
                // gets no screen set up below, so the end of this method dispatches 1 again to
                // restore the earlier screen.
                Flags.deleteStore(1);
                Flags.deleteStore(0);
                furthestLevel = 0;
                campaignDifficulty = 0;
                state = 1;
                break;

            case 34:
                // 34 is only a step on the way to the help text 35.
                state = 35;
                break;

            // The session is saved before the confirmation text (57) is shown.
            case 56:
                MathUtil.saveState();
                GameScreen.save();
                state = 57;
                break;
        }

        // 0 means the screen is set up normally, and 1 means DemoLimits has taken over the
        // transition.
        int adaptState = 0;

        if (AppRuntime.sectionEnabled[2])
        {
            // A nonzero answer from DemoLimits.runState replaces the target. If the target becomes
            // the prompt (30), the screen is still set up as usual. Any other redirect skips
            // screen setup, softkeys and repaint in this method.
            adaptState = DemoLimits.runState(state);

            if (adaptState != 0)
            {
                state = adaptState;

                if (adaptState == 30)
                    adaptState = 0;
                else
                    adaptState = 1;
            }
        }

        if (adaptState == 0)
        {
            if (state >= 100)
            {
                // Entering gameplay drops all menu history, so back inside the game cannot pop to
                // an older menu.
                stackDepth = 0;
                GameCore.setState(state);
            }
            else
            {
                switch (state)
                {
                    case 4:
                        // Full-screen list without a title. The chosen row picks the name passed
                        // to Strings.selectFile in tick.
                        MenuPanel.openList(Strings.descriptions, null, display, 0, 0, AppRuntime.screenWidth, AppRuntime.screenHeight);

                        softkeys = 1;
                        break;

                    case 9:
                        {
                            // The first two logo frames are new Sprites made from logoSprite with
                            // the values 60 and 79 and the frame height, and the third is the
                            // whole logo. State 9 shows frame 0, and state 10 steps through all
                            // three.
                            ScreenFrame.clear();

                            final int frameHeight = logoSprite.getHeight();

                            spriteFrames = new Sprite[3];

                            spriteFrames[0] = new Sprite(logoSprite, 0, 60, frameHeight);
                            spriteFrames[1] = new Sprite(logoSprite, 0, 79, frameHeight);
                            spriteFrames[2] = logoSprite;

                            progressTicks = 0;

                            // slideDistance is half of the screen width plus the sprite width, so
                            // AppRuntime.screenWidth - slideDistance is the centred x of the sprite (homeX, up to
                            // rounding). The slide in tick uses this to end exactly at the centre.
                            slideDistance = (AppRuntime.screenWidth + logoSprite.getWidth()) >> 1;
                            // Vertical position that centres the frame. Example: a screen 320 high
                            // and a logo 80 high give 120, which also becomes homeY.
                            bounceHeight = (AppRuntime.screenHeight - frameHeight) / 2;

                            homeX = (AppRuntime.screenWidth - logoSprite.getWidth()) / 2;
                            homeY = bounceHeight;

                            AudioController.play(184549859, false);
                        }
                        break;

                    case 10:
                        progressTicks = 0;

                        drawX = homeX;
                        drawY = homeY;

                        // State 10 counts expirations of timer 1 in progressTicks to pick the next
                        // frame.
                        TimerSet.startDefault();
                        break;

                    case 11:
                        currentSprite = logoSprite;
                        // The full logo is held until timer 1, started with 800, expires or fire
                        // is pressed.
                        TimerSet.start(1, 800);
                        break;

                    case 12:
                        LoadingScreen.show(Strings.getString(570360546), null, null, display, false);
                        // tick treats AppRuntime.threads[0] becoming null as the end of loading
                        // and then moves on to 13.
                        AppRuntime.startRequest(0, null);
                        break;

                    case 13:
                        // The wipe starts from 0, so each stripe starts one row high.
                        progressTicks = 0;

                        ScreenFrame.clear();
                        // Timer 1, started with 1000, ends the wipe unless fire ends it first.
                        TimerSet.start(1, 1000);

                        AudioController.stop();
                        break;

                    case 18:
                        {
                            // The main menu entries depend on the sectionEnabled flags. In section
                            // 2 the slots[3] entry and a different first item are added. The load
                            // entry appears only outside section 2 and only when record store 1
                            // has records. tick matches entries by label, so the order here only
                            // changes what is shown.
                            final Vector items = new Vector(20);

                            if (AppRuntime.sectionEnabled[2])
                                items.addElement(slots[3]);

                            if (AppRuntime.sectionEnabled[2])
                            {
                                items.addElement(Strings.getString(570360493));
                                items.addElement(Strings.getString(570360221));
                            }
                            else
                            {
                                items.addElement(Strings.getString(570360221));
                                items.addElement(Strings.getString(570360341));
                            }

                            if (AppRuntime.sectionEnabled[2] == false && Flags.hasRecords(1))
                                items.addElement(Strings.getString(570360239));

                            if (AppRuntime.sectionEnabled[0])
                                items.addElement(Strings.getString(570360481));

                            items.addElement(Strings.getString(570360324));
                            items.addElement(Strings.getString(570360499));
                            items.addElement(Strings.getString(570360568));

                            if (AppRuntime.sectionEnabled[1])
                                items.addElement(Strings.getString(0));

                            items.addElement(Strings.getString(570360433));

                            MenuPanel.openList(Formatter.toArray(items), Strings.getString(AppRuntime.sectionEnabled[2] ? 570360517 : 570360196), display, 0, menuTop, menuWidth, menuHeight);

                            activeTitle = null;
                            softkeys = 3;

                            // The main menu is the root: history is cleared, so back here opens
                            // the prompt built in tick instead of popping.
                            stackDepth = 0;
                        }
                        break;

                    case 23:
                        buildOptionsMenu();
                        MenuPanel.openList(optionsMenu, Strings.getString(570360324), display, 0, menuTop, menuWidth, menuHeight);

                        softkeys = 4;
                        break;

                    case 25:
                        MenuPanel.openList(helpMenu, Strings.getString(570360499), display, 0, menuTop, menuWidth, menuHeight);

                        softkeys = 4;
                        break;

                    case 26:
                        {
                            // Formatter.replaceArgs fills the about text with six values,
                            // including AppRuntime.version. The sixth value is a fixed tag, empty
                            // unless cheats are on, and cheats also add one more paragraph.
                            String text = Formatter.replaceArgs(Strings.getString(570360556), new String[]
                                {
                                    Strings.getString(570360520), AppRuntime.version,
                                    Strings.getString(570360267), Strings.getString(570360393),
                                    Strings.getString(570360367), (AppRuntime.cheatsEnabled ? "$Name: AOEASIAN_20100226-2147_J $" : "")
                                });

                            if (AppRuntime.cheatsEnabled)
                                text = (new StringBuffer()).append(text).append("\n\n").append(Strings.getString(570360162)).toString();

                            TextBox.show(text, Strings.getString(570360568), display, 0, textTop, textWidth, textHeight);
                        }
                        break;

                    case 27:
                        stackDepth = 0;
                        // Pass-through to gameplay: tick stops the audio and dispatches 100 on the
                        // next tick. lastKeys is cleared here first.
                        SoftKeys.lastKeys = 0;
                        break;

                    case 29:
                        // The game screen is paused only when it exists and its elapsed count is
                        // nonzero.
                        if (GameCore.currentScreen != null && GameCore.currentScreen.elapsed != 0)
                            GameCore.currentScreen.pause();

                        MenuPanel.openList(pauseMenu, Strings.getString(570360365), display, 0, menuTop, menuWidth, menuHeight);

                        softkeys = 3;
                        break;

                    case 30:
                        {
                            // the prompt text may carry a title before a '|'
                            final String message = slots[0];
                            String title = message;
                            String body = null;
                            int separator;

                            // Example: the message "A|B" gives title "A" and body "B". A message
                            // without '|' becomes the whole title with a null body.
                            if (message != null && (separator = message.indexOf('|')) != -1)
                            {
                                title = message.substring(0, separator);
                                body = message.substring(separator + 1);
                            }

                            slots[1] = title;
                            slots[2] = body;

                            MenuPanel.openWithHint(confirmChoices, slots[1], slots[2], display, menuTop, menuWidth, menuHeight);

                            softkeys = 1;
                        }
                        break;

                    case 35:
                        // When wapType is "2", a text without a link is shown. Otherwise '%0s' in
                        // the text is replaced by AppRuntime.upsellUrl. In both texts every '|'
                        // becomes a line break.
                        if (("2").equals(AppRuntime.wapType))
                        {
                            final String text = Formatter.replaceAll(Strings.getString(570360468), "|", "\n");
                            TextBox.show(text, null, display, 0, textTop, textWidth, textHeight);
                        }
                        else
                        {
                            final String text = Formatter.replaceAll(Strings.getString(570360187), "|", "\n");
                            TextBox.show(Formatter.replaceAll(text, "%0s", AppRuntime.upsellUrl), null, display, 0, textTop, textWidth, textHeight);
                        }

                        softkeys = 3;
                        break;

                    case 36:
                    case 38:
                        // Neither state shows a screen. The frame is cleared and history dropped,
                        // and tick moves 36 on to 38 after handing over the link.
                        ScreenFrame.clear();

                        stackDepth = 0;
                        break;

                    case 40:
                        TextBox.show(Strings.getString(570360471), null, display, 0, textTop, textWidth, textHeight);

                        softkeys = 1;
                        break;

                    case 41:
                        {
                            // A profile with furthestLevel 0 sees only the new-campaign entry.
                            final Vector items = new Vector(3);

                            // Continue Campaign goes on from the furthest level reached.
                            if (furthestLevel > 0)
                                items.addElement(Strings.getString(570360562));

                            if (furthestLevel > 0)
                                items.addElement(Strings.getString(570360534));

                            items.addElement(Strings.getString(570360257));

                            MenuPanel.openList(Formatter.toArray(items), Strings.getString(570360221), display, 0, menuTop, menuWidth, menuHeight);

                            activeTitle = null;

                            softkeys = 3;

                            rememberDifficulty = false;
                        }
                        break;

                    case 42:
                        {
                            final Vector items = new Vector(GameData.LEVELS.length);

                            // Only levels up to the furthest unlocked one are listed. With
                            // furthestLevel 2 that is three entries, and the last one is
                            // preselected.
                            for (int i = 0; i < GameData.LEVELS.length && i <= furthestLevel; i ++)
                                items.addElement((new StringBuffer()).append(itemLabel(i)).append(Strings.getString(GameData.LEVELS[i][1])).toString());

                            MenuPanel.openList(Formatter.toArray(items), Strings.getString(570360534), display, 0, menuTop, menuWidth, menuHeight);
                            MenuPanel.selectIndex(furthestLevel);

                            activeTitle = null;
                            softkeys = 3;
                        }
                        break;

                    case 43:
                        MenuPanel.openList(scenarioMenu, Strings.getString(570360452), display, 0, menuTop, menuWidth, menuHeight);

                        activeTitle = null;
                        softkeys = 3;
                        break;

                    case 44:
                        {
                            int i;
                            int objectiveState;
                            // Cleared so that a second visit does not repeat the lines from the
                            // first.
                            objectivesText = "";

                            // GameScreen.getObjectiveState returns -1 after the last entry. Values
                            // other than 0 or 1 add no line but are still counted.
                            for (i = 0; (objectiveState = GameScreen.getObjectiveState(i)) != -1; i ++)
                            {
                                switch (objectiveState)
                                {
                                    case 0:
                                        objectivesText += uncheckedPrefix + GameScreen.getObjectiveName(i) + "\n";
                                        break;

                                    case 1:
                                        objectivesText += checkedPrefix + GameScreen.getObjectiveName(i) + "\n";
                                        break;
                                }
                            }

                            // i counts every entry, so emptyText appears only when GameScreen
                            // reports no entries at all. It does not appear when all entries have
                            // states other than 0 or 1.
                            if (i == 0)
                                objectivesText = emptyText;

                            TextBox.show(objectivesText, Strings.getString(GameData.tabTitleIds[1]), display, 0, textTop, textWidth, textHeight);
                            // This screen uses soft-key value 2 on its own, which is the same bit
                            // that history would add.
                            softkeys = 2;
                        }
                        break;

                    case 46:
                        MenuPanel.openList(difficultyMenu, Strings.getString(570360567), display, 0, menuTop, menuWidth, menuHeight);

                        activeTitle = null;
                        softkeys = 3;
                        break;

                    case 47:
                        MenuPanel.openList(gameTypeMenu, Strings.getString(570360447), display, 0, menuTop, menuWidth, menuHeight);

                        activeTitle = null;
                        softkeys = 3;
                        break;

                    case 48:
                        MenuPanel.openList(modeMenu, Strings.getString(570360199), display, 0, menuTop, menuWidth, menuHeight);

                        activeTitle = null;
                        softkeys = 3;
                        break;

                    case 49:
                        {
                            // entry is the table row that MathUtil.getTable returns for the
                            // current selection. controlMode is the row picked in the control-mode
                            // list 48, which tick stores with setStage.
                            final int[] entry = MathUtil.getTable();
                            final int controlMode = MathUtil.getStage();

                            // Entries of kind 2 get the short setup lists. All others get the
                            // six-entry list for the same control mode.
                            if (entry[2] == 2)
                                MenuPanel.openList(shortVariantLists[controlMode], Strings.getString(570360491), display, 0, menuTop, menuWidth, menuHeight);
                            else
                                MenuPanel.openList(variantLists[controlMode], Strings.getString(570360491), display, 0, menuTop, menuWidth, menuHeight);

                            activeTitle = null;
                            softkeys = 3;
                        }
                        break;

                    case 50:
                        // Help pages 50 to 53 are opened from the help list (25) by label. While
                        // 50 is shown, tick calls GameCore.checkCombo every tick.
                        TextBox.show(Strings.getString(570360526), Strings.getString(570360508), display, 0, textTop, textWidth, textHeight);
                        break;

                    case 51:
                        TextBox.show(Strings.getString(570360564), Strings.getString(570360530), display, 0, textTop, textWidth, textHeight);
                        break;

                    case 52:
                        TextBox.show(Strings.getString(570360242), Strings.getString(570360284), display, 0, textTop, textWidth, textHeight);
                        break;

                    case 53:
                        {
                            // Ten strings joined with blank lines into one scrolling page.
                            final String blurb = (new StringBuffer()).append(Strings.getString(570360487)).append("\n\n")
                                    .append(Strings.getString(570360544)).append("\n\n")
                                    .append(Strings.getString(570360405)).append("\n\n")
                                    .append(Strings.getString(570360234)).append("\n\n")
                                    .append(Strings.getString(570360177)).append("\n\n")
                                    .append(Strings.getString(570360133)).append("\n\n")
                                    .append(Strings.getString(570360535)).append("\n\n")
                                    .append(Strings.getString(570360475)).append("\n\n")
                                    .append(Strings.getString(570360413)).append("\n\n")
                                    .append(Strings.getString(570360314)).toString();
                            TextBox.show(blurb, Strings.getString(570360251), display, 0, textTop, textWidth, textHeight);
                        }
                        break;

                    case 54:
                        MenuPanel.openList(missionMenu, Strings.getString(570360452), display, 0, menuTop, menuWidth, menuHeight);

                        activeTitle = null;
                        softkeys = 3;
                        break;

                    case 55:
                        // Results screen after a game. Its select action in tick decides the next
                        // level or the return to the main menu.
                        TextBox.show(GameScreen.getStats(), Strings.getString(570360445), display, 0, textTop, textWidth, textHeight);

                        softkeys = 1;
                        break;

                    case 57:
                        // Shown after the save done by case 56. Select pops back to the state
                        // pushed before saving, normally the pause menu.
                        TextBox.show(Strings.getString(570360289), null, display, 0, textTop, textWidth, textHeight);

                        softkeys = 1;
                        break;

                    case 58:
                        // Debug list. The options menu only offers it when
                        // AppRuntime.cheatsEnabled is set.
                        MenuPanel.openList(debugMenu, Strings.getString(570360300), display, 0, menuTop, menuWidth, menuHeight);

                        softkeys = 3;
                        break;

                    case 61:
                        // End screen after the last campaign level. Select returns to the main
                        // menu.
                        TextBox.show(Strings.getString(570360172), Strings.getString(570360388), display, 0, textTop, textWidth, textHeight);

                        softkeys = 1;
                        break;
                }

                // Every screen shown while history exists gets bit 0x02 added to its soft keys.
                if (stackDepth > 0)
                    softkeys |= 0x02;

                SoftKeys.setLabels(softkeys);
                AppRuntime.redrawNeeded = true;
            }
        }

        // state is still 1 here only when a step above turned the target into 1, such as the reset
        // in 24 or a DemoLimits answer. Dispatching again pops the saved entry so that a real
        // screen is reached.
        if (state == 1)
            dispatchState(state);
        else
            currentState = state;

        // Restoring the row has to come after the target menu is shown, because MenuPanel.openList
        // builds a new list. Screens that are text boxes have no list, so the saved row is dropped
        // for them.
        if (MenuPanel.isOpen && restoredIndex != -1)
            MenuPanel.selectIndex(restoredIndex);
    }

    /**
     * Advances the front end by dt. It updates the menu, text-box scrolling and loading screen,
     * reads the keys, then derives a next state from back, select and per-state steps. A later
     * assignment overrides an earlier one. A nonzero DemoLimits.update answer, or GameCore.update
     * in a game state, replaces the menu logic for that tick, and the result goes to dispatchState
     * at the end.
     */
    public static void tick(final int dt)
    {
        MenuPanel.update(dt);

        if (TextBox.visible)
        {
            // Key bits 256 and 128 scroll one line up or down, clamped to 0 and lineCount -
            // visibleLines. Example: 12 lines with 5 visible stop at scroll 7.
            if (SoftKeys.isPressed(256))
            {
                TextBox.scroll --;
                TextBox.scroll = Math.max(0, TextBox.scroll);
            }
            else if (SoftKeys.isPressed(128))
            {
                TextBox.scroll ++;
                TextBox.scroll = Math.min(TextBox.scroll, TextBox.lineCount - TextBox.visibleLines);
            }
        }

        LoadingScreen.tick(dt);

        final boolean firePressed = SoftKeys.isPressed(16);
        // Back combines two key codes. Select includes fire (16), so a fire press both selects and
        // skips the logo screens.
        final boolean backPressed = SoftKeys.isPressed(8388608) || SoftKeys.isPressed(2097152);
        final boolean selectPressed = SoftKeys.isPressed(16) || SoftKeys.isPressed(4194304);

        if (currentState == 18 && refreshPending)
        {
            AudioController.stop();
            // The menu music is restarted after a prompt leads to the main menu, after sound
            // toggles, or after a section-2 screen returns here.
            AudioController.play(184549855, false);

            refreshPending = false;
        }

        int state = 0;

        if ((currentState == 29 || currentState == 39) && backPressed)
            state = 102;

        // The help screen goes on to 36 or 38, depending on AppRuntime.wapType. activeTitle carries
        // the link text, and 36 later hands it to AppRuntime.pendingUrl.
        if (currentState == 35 && selectPressed)
        {
            state = (("2").equals(AppRuntime.wapType) ? 36 : 38);
            activeTitle = AppRuntime.upsellUrl;
        }

        // move to center of display
        drawX = homeX;
        drawY = homeY;

        int demoState = 0;

        if (AppRuntime.sectionEnabled[2])
            demoState = DemoLimits.update(dt);

        // An answer from DemoLimits.update overrides every menu and game transition for this tick.
        if (demoState != 0)
        {
            state = demoState;
        }
        else if (currentState >= 100)
        {
            // While a game state is current, only GameCore.update decides the next state, and a
            // zero answer keeps the game running. Menu keys are not handled.
            state = GameCore.update(dt);
        }
        else
        {
            if (backPressed)
            {
                // Back pops when history exists. At the main menu it opens the prompt with target
                // 38, and pushState saves 18 so the first choice (fallbackState 1) returns to it.
                if (stackDepth > 0)
                    state = 1;
                else if (currentState == 18)
                {
                    slots[0] = Strings.getString(570360401);
                    pendingTarget = 38;
                    state = 30;
                    pushState();
                }
                else if (AppRuntime.sectionEnabled[2] && backPressed && (currentState == 32 || currentState == 33))
                {
                    refreshPending = true;
                    state = 18;
                }
            }

            if (selectPressed)
            {
                // Both row and label are read first. Most menus decide by label, while the level,
                // scenario, mission, difficulty and variant lists use the row.
                final int index = MenuPanel.getSelectedIndex();
                final String choice = MenuPanel.getSelectedItem();

                switch (currentState)
                {
                    case 18:
                        // In section 2 the campaign entry only shows DemoLimits.unavailableText
                        // through 32. Otherwise the mode is set twice, to 0 and to
                        // GameData.MODES[0], before the campaign menu 41.
                        if (choice.equals(Strings.getString(570360221)))
                        {
                            if (AppRuntime.sectionEnabled[2])
                            {
                                DemoLimits.pendingText = DemoLimits.unavailableText;
                                state = 32;
                            }
                            else
                            {
                                state = 41;
                                MathUtil.setMode(0);
                                MathUtil.setMode(GameData.MODES[0]);
                            }
                        }
                        else if (choice.equals(Strings.getString(570360341)))
                            state = 47;
                        else if (choice.equals(Strings.getString(0)))
                            state = 20;
                        else if (choice.equals(Strings.getString(570360239)))
                        {
                            // The game starts (27) only when loading succeeds, but autoAdvance is
                            // updated either way.
                            if (MathUtil.loadState())
                                state = 27;

                            // A saved game of the furthest level goes on to the next after a win.
                            autoAdvance = MathUtil.getLevel() >= furthestLevel;
                        }
                        else if (choice.equals(Strings.getString(570360324)))
                        {
                            state = 23;
                            showResetEntry = true;
                        }
                        else if (choice.equals(Strings.getString(570360499)))
                            state = 25;
                        else if (choice.equals(Strings.getString(570360568)))
                            state = 26;
                        else if (choice.equals(Strings.getString(570360481)))
                            state = 34;
                        else if (AppRuntime.sectionEnabled[2] && choice.equals(slots[3]))
                        {
                            DemoLimits.pendingText = DemoLimits.upgradePrompt;
                            state = 32;
                        }
                        else if (AppRuntime.sectionEnabled[2] && choice.equals(Strings.getString(570360493)))
                            state = 47;
                        else
                        {
                            // Any label not matched above opens the same prompt as back on this
                            // menu, with target 38.
                            slots[0] = Strings.getString(570360401);
                            pendingTarget = 38;
                            state = 30;
                        }

                        break;

                    case 23:
                        if (choice.equals(Strings.getString(570360442)))
                        {
                            // Reset asks first. Yes leads to 24, which wipes progress, and the
                            // first choice pops back to options.
                            slots[0] = Strings.getString(570360153);
                            pendingTarget = 24;
                            state = 30;
                            break;
                        }

                        if (choice.equals(Strings.getString(570360300)))
                        {
                            state = 58;
                            break;
                        }

                        // Sound entries are found by label prefix because buildOptionsMenu appends
                        // the on or off text. soundMode 3 has separate music and effects entries,
                        // and other modes have one sound entry.
                        if (AppRuntime.soundsDisabled == false)
                        {
                            if (AppRuntime.soundMode == 3)
                            {
                                if (choice.startsWith(Strings.getString(570360146)))
                                {
                                    toggleSoundChannel(false);
                                    refreshPending = true;
                                }
                                else if (choice.startsWith(Strings.getString(570360360)))
                                {
                                    toggleSoundChannel(true);
                                    refreshPending = true;
                                }
                            }
                            else if (choice.startsWith(Strings.getString(570360146)))
                            {
                                toggleSoundOrVibration(false);
                                refreshPending = true;
                            }
                        }

                        // Calling toggleSoundOrVibration with true toggles vibration.
                        if (choice.startsWith(Strings.getString(570360451)))
                            toggleSoundOrVibration(true);

                        if (choice.startsWith(Strings.getString(570360161)))
                            MathUtil.setStage((MathUtil.getStage() == 0 ? 1 : 0));

                        // The options menu stays open. It is rebuilt to show the new values and
                        // reopened at the same row, and state stays 0 so nothing is pushed or
                        // dispatched.
                        buildOptionsMenu();
                        MenuPanel.openList(optionsMenu, Strings.getString(570360324), display, 0, menuTop, menuWidth, menuHeight);
                        MenuPanel.selectIndex(index);

                        break;

                    case 25:
                        if (choice.equals(Strings.getString(570360508)))
                            state = 50;
                        else if (choice.equals(Strings.getString(570360530)))
                            state = 51;
                        else if (choice.equals(Strings.getString(570360284)))
                            state = 52;
                        else if (choice.equals(Strings.getString(570360251)))
                            state = 53;

                        break;

                    case 29:
                        if (choice.equals(Strings.getString(570360352)))
                        {
                            // This entry asks first. Yes starts state 100, and the first choice
                            // pops back to the pause menu that pushState saves below.
                            slots[0] = Strings.getString(570360559);
                            pendingTarget = 100;
                            state = 30;
                        }
                        else if (choice.equals(Strings.getString(570360141)))
                            state = 44;
                        else if (choice.equals(Strings.getString(570360483)))
                        {
                            // Saving is blocked while GameScreen.saveDisabled is set. If a save already
                            // exists, the player is asked before it is overwritten.
                            if (GameScreen.saveDisabled)
                                state = 40;
                            else if (Flags.hasRecords(1))
                            {
                                slots[0] = Strings.getString(570360399);
                                pendingTarget = 56;
                                state = 30;
                            }
                            else
                                state = 56;
                        }
                        else if (choice.equals(Strings.getString(570360499)))
                            state = 25;
                        else if (choice.equals(Strings.getString(570360324)))
                        {
                            state = 23;
                            showResetEntry = false;
                        }
                        else if (choice.equals(Strings.getString(570360196)))
                        {
                            // This entry also asks first. Yes leads to 18, where the prompt answer
                            // runs the pending GameCore reset.
                            slots[0] = Strings.getString(570360462);
                            pendingTarget = 18;
                            state = 30;
                        }
                        else
                            state = 102;

                        SoftKeys.releaseKeys(-1);
                        break;

                    case 41:
                        if (choice.equals(Strings.getString(570360257)))
                        {
                            // A new game always starts from the first level and its start
                            // position. rememberDifficulty makes the next difficulty choice (46) be
                            // remembered as campaignDifficulty.
                            MathUtil.setLevel(0);

                            // Column 3 of a level row indexes GameData.START_POSITIONS, and its
                            // two values go to setSelection.
                            final int start = GameData.LEVELS[0][3];
                            MathUtil.setSelection(GameData.START_POSITIONS[start][0], GameData.START_POSITIONS[start][1]);

                            state = 46;
                            rememberDifficulty = true;
                            autoAdvance = true;
                        }
                        else if (choice.equals(Strings.getString(570360562)))
                        {
                            // Continue goes straight to the game (27) at the furthest level with
                            // the stored campaign difficulty, without the difficulty menu.
                            MathUtil.setLevel(furthestLevel);
                            MathUtil.setDifficulty(campaignDifficulty);

                            final int start = GameData.LEVELS[furthestLevel][3];
                            MathUtil.setSelection(GameData.START_POSITIONS[start][0], GameData.START_POSITIONS[start][1]);

                            autoAdvance = true;
                            state = 27;
                        }
                        else if (choice.equals(Strings.getString(570360534)))
                            state = 42;

                        break;

                    case 42:
                        {
                            // The row equals the level index because list 42 lists levels 0 to
                            // furthestLevel in order.
                            MathUtil.setLevel(index);

                            final int start = GameData.LEVELS[index][3];
                            MathUtil.setSelection(GameData.START_POSITIONS[start][0], GameData.START_POSITIONS[start][1]);

                            state = 46;
                            // Example: with furthestLevel 3, picking row 1 returns to the main
                            // menu after a win because target 2 is not beyond 3. Picking row 3
                            // starts level 4 directly.
                            autoAdvance = (index >= furthestLevel);
                            rememberDifficulty = false;
                        }
                        break;

                    case 43:
                        MathUtil.setMode(listMode);
                        // The list is only cut at its end, where section 2 has a game limit, so
                        // rows still equal scenario indices.
                        MathUtil.setLevel(index);
                        state = 48;
                        break;

                    case 46:
                        MathUtil.setDifficulty(index);
                        // loaded is cleared before the game starts through 27.
                        MathUtil.loaded = false;

                        if (rememberDifficulty)
                        {
                            // Only a new campaign (from 41) stores the pick. Picks made through
                            // the level list leave campaignDifficulty alone.
                            campaignDifficulty = index;
                            rememberDifficulty = false;
                        }

                        state = 27;
                        break;

                    case 47:
                        if (choice.equals(Strings.getString(570360512)))
                        {
                            MathUtil.setMode(1);
                            state = 43;
                        }
                        else if (AppRuntime.sectionEnabled[2])
                        {
                            DemoLimits.pendingText = DemoLimits.unavailableText;
                            state = 32;
                        }
                        else if (choice.equals(Strings.getString(570360132)))
                        {
                            MathUtil.setMode(2);
                            state = 43;
                        }
                        else if (choice.equals(Strings.getString(570360216)))
                        {
                            MathUtil.setMode(3);
                            state = 54;
                        }
                        else if (choice.equals(Strings.getString(570360513)))
                        {
                            MathUtil.setMode(4);
                            state = 43;
                        }
                        // listMode records the mode after the choice. In section 2 every entry but
                        // the first leaves the mode as it was.
                        listMode = MathUtil.getMode();

                        break;

                    case 48:
                        // The row becomes the stage, which picks the variant list shown by 49.
                        MathUtil.setStage(index);
                        state = 49;
                        break;

                    case 49:
                        // GameData.VARIANTS[stage][row] is stored and GameData.MODES[row] becomes
                        // the mode, so the same row gives the same mode in every stage's list.
                        MathUtil.saveSelection(GameData.VARIANTS[MathUtil.getStage()][index]);
                        MathUtil.setMode(GameData.MODES[index]);

                        state = 46;
                        break;

                    case 54:
                        MathUtil.setMode(listMode);
                        MathUtil.setLevel(index);
                        state = 48;
                        break;

                    case 55:
                        // Only a campaign level (mode 0 from the campaign's list; menu 49 gives
                        // other lists mode 0 too) moves on after a win. Past the last level it
                        // shows the end screen (61).
                        if (MathUtil.getMode() == 0 && GameScreen.contains(GameData.LEVELS_MODE_0, MathUtil.getTable()))
                        {
                            // Example: with five levels, winning level 2 while furthestLevel is 2
                            // gives target 3. It is stored as the new furthestLevel, and with
                            // autoAdvance level 3 starts directly. Winning level 4 gives target 5,
                            // which is not below 5, so the end screen follows.
                            final int target = MathUtil.getLevel() + 1;

                            // The furthest level reached is kept in the settings.
                            if (target < GameData.LEVELS.length && target > furthestLevel)
                            {
                                furthestLevel = target;
                                AppRuntime.saveState();
                            }

                            if (target < GameData.LEVELS.length)
                            {
                                if (autoAdvance)
                                {
                                    MathUtil.setLevel(target);

                                    final int start = GameData.LEVELS[target][3];
                                    MathUtil.setSelection(GameData.START_POSITIONS[start][0], GameData.START_POSITIONS[start][1]);

                                    state = 100;
                                }
                                else
                                    state = 18;
                            }
                            else
                                state = 61;
                        }
                        else
                            state = 18;

                        break;

                    case 58:
                        if (choice.equals(Strings.getString(570360169)))
                            furthestLevel = GameData.LEVELS.length - 1;
                        else if (GameCore.state == 102)
                            state = GameCore.currentScreen.handleDebug(index);

                        break;

                    case 61:
                        state = 18;
                        break;
                }

                // Any menu choice that leads somewhere saves the current state and row, so back
                // returns to the same entry.
                if (state != 0)
                    pushState();

                // Select actions that must not add history, because they run after the push above.
                switch (currentState)
                {
                    case 4:
                        // The chosen name is selected and loading continues in 5.
                        Strings.selectFile(Strings.names[index]);
                        state = 5;
                        break;

                    case 20:
                        state = 18;
                        break;

                    case 30:
                        // confirmChoices holds two labels, and the second one picks pendingTarget.
                        // Any other answer takes fallbackState, normally 1, which pops the stack.
                        state = (choice.equals(Strings.getString(570360334)) ? pendingTarget : fallbackState);

                        // When the answer leads to the main menu, either yes with target 18 or the
                        // first choice with fallback 18, the game reset set up by leaving the
                        // pause menu runs and the music restart is requested.
                        if (((confirmed = choice.equals(Strings.getString(570360334))) && pendingTarget == 18) || (!confirmed && fallbackState == 18))
                        {
                            if (resetNeeded)
                            {
                                resetNeeded = false;
                                GameCore.reset();
                            }

                            refreshPending = true;
                        }
                        break;

                    case 40:
                    case 57:
                        // Info screens 40 and 57 go back to the screen saved before them.
                        state = 1;
                        break;
                }
            }

            // Steps driven by state and timers rather than menu choices. They can override a state
            // picked above.
            switch (currentState)
            {
                case 2:
                    // Set directly without a dispatch, so at least one frame of the "..." screen
                    // can be painted before state 3 does its work on the next tick.
                    currentState = 3;
                    break;

                case 3:
                    Strings.readIndex();
                    AppRuntime.loadSettings(false);
                    // Settings come first so that the layout is sized to the canvas before
                    // ScreenFrame and the saved state are loaded.
                    AppRuntime.onSizeChanged(AppRuntime.canvas.getWidth(), AppRuntime.canvas.getHeight());

                    AppRuntime.collectGarbage();

                    ScreenFrame.init();
                    AppRuntime.loadState();

                    // Without a chosen file index the list 4 is shown first. Otherwise loading
                    // goes straight on in 5.
                    if (Strings.currentFileIndex == -1)
                    {
                        display = new Background(144117610487743228L);
                        state = 4;
                    }
                    else
                        state = 5;

                    break;

                case 5:
                    {
                        Strings.getAllBytes(Strings.getIntArray(622264641));

                        slots[3] = Strings.getString(570360375);

                        if (AppRuntime.sectionEnabled[2])
                        {
                            DemoLimits.loadProperties();
                        }

                        logoSprite = new Sprite(ImageLoader.loadAsset(33555114));

                        Strings.release(33555114);

                        confirmChoices = new String[]{Strings.getString(570360139), Strings.getString(570360334)};

                        SoftKeys.cancelLabel = Strings.getString(570360338).toCharArray();
                        SoftKeys.moreLabel = Strings.getString(570360335).toCharArray();
                        SoftKeys.okLabel = Strings.getString(570360232).toCharArray();
                        SoftKeys.helpLabel = Strings.getString(570360465).toCharArray();
                        SoftKeys.selectLabel = Strings.getString(570360264).toCharArray();

                        display = new Background(144117610487743228L);

                        // Menus and text boxes fill the screen below the header, or all of it when
                        // there is no header.
                        menuTop = ((ScreenFrame.header == null) ? 0 : ScreenFrame.header.getHeight());

                        menuWidth = AppRuntime.screenWidth;
                        menuHeight = AppRuntime.screenHeight - menuTop;

                        textTop = ((ScreenFrame.header == null) ? 0 : ScreenFrame.header.getHeight());

                        textWidth = AppRuntime.screenWidth;
                        textHeight = AppRuntime.screenHeight - textTop;

                        AudioController.preload(184549859);

                        // Without sound the startup sound prompt is skipped.
                        if (AppRuntime.soundsDisabled)
                            state = 9;
                        else
                            state = 6;
                    }
                    break;

                case 7:
                case 8:
                    // soundMode 0 turns music and effects both on. Mode 2 keeps music off and lets
                    // effects follow the answer. Any other mode lets music follow the answer and
                    // keeps effects off.
                    AudioController.soundEnabled = confirmed;
                    state = 9;

                    if (AppRuntime.soundMode == 0)
                    {
                        AppRuntime.effectsOn = true;
                        AppRuntime.musicOn = true;
                    }
                    else if (AppRuntime.soundMode == 2)
                    {
                        AppRuntime.musicOn = false;
                        AppRuntime.effectsOn = AudioController.soundEnabled;
                    }
                    else if ((AppRuntime.soundMode | 0x01) != 0)
                    {
                        AppRuntime.musicOn = AudioController.soundEnabled;
                        AppRuntime.effectsOn = false;
                    }

                    break;

                case 9:
                    // One slow tick advances the slide by at most 200.
                    progressTicks += Math.min(dt, 200);

                    if (firePressed)
                    {
                        // Fire skips the rest of the logo and goes straight to loading.
                        state = 12;
                    }
                    else
                    {
                        if (progressTicks > 1500)
                            state = 10;
                        else
                        {
                            // bounce the logo while it slides in
                            final int phase = progressTicks % 500 - 250;

                            // Example: with bounceHeight 120, progressTicks 0 gives phase -250 and
                            // y 120 (centred), and 250 gives phase 0 and y 0 (top). The logo
                            // therefore bounces between the top and the centre every 500 ticks.
                            drawY = bounceHeight * (phase * phase) / 62500;

                            // The logo slides from the right edge to the centre over 1500 ticks.
                            // At 0 ticks drawX is AppRuntime.screenWidth, and at 1500 it is AppRuntime.screenWidth -
                            // slideDistance, which is the centred position.
                            drawX = AppRuntime.screenWidth - slideDistance + slideDistance * (1500 - progressTicks) / 1500;
                            currentSprite = spriteFrames[0];
                        }
                    }
                    break;

                case 10:
                    if (firePressed)
                        state = 12;
                    else
                    {
                        if (TimerSet.tick(1, dt))
                            progressTicks ++;

                        // progressTicks was reset to 0 when 10 was entered and rises by one per
                        // timer expiry, so frames 0, 1 and 2 are shown and then 11 follows.
                        if (progressTicks < spriteFrames.length)
                            currentSprite = spriteFrames[progressTicks];
                        else
                            state = 11;
                    }
                    break;

                case 11:
                    if (firePressed || TimerSet.tick(1, dt))
                        state = 12;
                    break;

                case 12:
                    // Example: with loadedCount 10 and Strings.loadIndex 20, the progress is 30 *
                    // 100 / 63 = 47. With the sum at 62 it reaches 98, and 100 is set only once
                    // loading has ended.
                    if (AppRuntime.threads[0] == null)
                    {
                        LoadingScreen.progress = 100;

                        state = 13;
                    }
                    else
                        LoadingScreen.progress = ((loadedCount + Strings.loadIndex) * 100) / (totalCount + 1);

                    break;

                case 13:
                    // The wipe grows with elapsed time until timer 1 expires or fire is pressed.
                    // Then the logo is released and the splash frames begin.
                    if (!firePressed && !TimerSet.tick(1, dt))
                        progressTicks += dt;
                    else
                    {
                        logoSprite = null;
                        state = 14;
                    }
                    break;

                case 14:
                case 15:
                    // Each frame waits for timer 0, started with 3000 when none is running.
                    // Setting state to currentState makes the final dispatch show the next frame.
                    if (TimerSet.isRunning())
                    {
                        if (TimerSet.tick(0, dt) || firePressed)
                            state = currentState;
                    }
                    else
                        TimerSet.start(0, 3000);
                    break;

                case 17:
                    state = 18;
                    break;

                case 27:
                    AudioController.stop();
                    state = 100;
                    break;

                case 36:
                    // The link stored by the help text is handed to AppRuntime.pendingUrl, then 38
                    // follows.
                    AppRuntime.pendingUrl = activeTitle;
                    state = 38;
                    break;

                case 50:
                    GameCore.checkCombo();
                    break;
            }
        }

        // At most one transition happens per tick.
        if (state != 0)
            dispatchState(state);
    }

    /**
     * Draws the game for states 100 and above, or the current startup screen, then always adds the
     * menu, the visible text box and the loading screen in that order, so later layers appear on
     * top.
     */
    public static void paint(final Graphics g)
    {
        if (currentState >= 100)
            GameCore.render(g);
        else
            switch (currentState)
            {
                case 2:
                case 3:
                case 5:
                    // clear
                    Painter.clearScreen(g);

                    // solid background
                    Painter.drawBackdrop(g);

                    g.setColor(0x00ffffff);
                    // Placeholder shown while the early startup states load.
                    g.drawString("...", AppRuntime.halfWidth, AppRuntime.halfHeight, (Graphics.TOP | Graphics.HCENTER));
                    break;

                case 9:
                case 10:
                case 11:
                    // The redraw flag is set again during every paint, so the animation keeps
                    // repainting.
                    AppRuntime.redrawNeeded = true;

                    if (currentSprite != null)
                        currentSprite.draw(g, drawX, drawY);
                    break;

                case 12:
                    AppRuntime.redrawNeeded = true;
                    // While loading, the finished logo stays at its centred position.
                    logoSprite.draw(g, homeX, homeY);
                    break;

                case 13:
                    {
                        AppRuntime.redrawNeeded = true;

                        g.setColor(0x000000);

                        // Black stripes are drawn over the logo. Each of ten bands starts at drawY
                        // + height * i / 10. Example: a logo 80 high at 500 ticks gives stripes 6
                        // rows high in 8-row bands, and at about 750 ticks the bands are covered.
                        logoSprite.draw(g, homeX, homeY);

                        // the logo is wiped out in ten growing stripes
                        final int stripeHeight = ((logoSprite.getHeight() * progressTicks) << 2) / 1000 / 10 / 3 + 1;

                        for (int i = 0; i < 10; i ++)
                        {
                            final int lineWidth = logoSprite.getWidth();
                            final int stripeTop = drawY + logoSprite.getHeight() * i / 10;

                            for (int j = 0; j < stripeHeight; j ++)
                                g.drawLine(drawX, stripeTop + j, drawX + lineWidth, stripeTop + j);
                        }
                    }
                    break;

                case 14:
                case 15:
                    // frameIndex is already one past the shown frame, so this colour is used while
                    // spriteFrames[3] is shown.
                    if (frameIndex == 4)
                        g.setColor(0x551100);
                    else
                        g.setColor(0x000000);

                    g.fillRect(0, 0, AppRuntime.screenWidth, AppRuntime.screenHeight);

                    // A sprite taller than the screen is drawn from the top-left corner, and any
                    // other sprite is centred.
                    if (currentSprite.getHeight() > AppRuntime.screenHeight)
                        currentSprite.draw(g, 0, 0, (Graphics.TOP | Graphics.LEFT), 0);
                    else
                        currentSprite.draw(g, AppRuntime.halfWidth, AppRuntime.halfHeight, (Graphics.VCENTER | Graphics.HCENTER), 0);

                    break;
            }

        // paint menu
        MenuPanel.paint(g);

        // text box with scroll arrows
        if (TextBox.visible)
        {
            ScreenFrame.paint(g, true);

            final int lineHeight = TextBox.font.getHeight();
            final int middle = TextBox.width >> 1;
            int top = TextBox.top;

            if (TextBox.title != null)
            {
                TextBox.font.drawString(g, TextBox.title, middle, top, Graphics.TOP | Graphics.HCENTER);

                // Without a footer the title takes a line of its own above the text.
                if (ScreenFrame.footer == null)
                    top += lineHeight;
            }

            // Eight pixels are always kept for the up arrow, so the lines do not shift when it
            // appears.
            int lineY = top + TextBox.titleGap;

            if (TextBox.scroll != 0)
                MathUtil.arrowUp.draw(g, middle, lineY, (Graphics.TOP | Graphics.HCENTER), 0);

            lineY += 8;

            // Row 0 holds the characters, and rows 1 and 2 hold the start and end of each line,
            // stored as chars.
            final char[] chars = TextBox.lines[0];
            final char[] starts = TextBox.lines[1];
            final char[] ends = TextBox.lines[2];

            for (int i = TextBox.scroll; i < TextBox.scroll + TextBox.visibleLines; i ++)
            {
                // The box bounds are passed with each line so drawing stays inside the text box.
                TextBox.font.drawCharsAligned(g, chars, starts[i], ends[i], middle, lineY, TextBox.left, TextBox.top, TextBox.width, TextBox.height, Graphics.TOP | Graphics.HCENTER);
                lineY += lineHeight;
            }

            // Example: 12 lines with 5 visible show the down arrow up to scroll 6 but not at
            // scroll 7, where 7 + 5 equals 12.
            if (TextBox.visibleLines < TextBox.lineCount && (TextBox.scroll + TextBox.visibleLines) != TextBox.lineCount)
                MathUtil.arrowDown.draw(g, middle, lineY, (Graphics.TOP | Graphics.HCENTER), 0);
        }

        LoadingScreen.paint(g);
    }

    /**
     * Packs currentState into the low 16 bits and the selected row above them. Example: pause menu
     * 29 at row 3 becomes 29 | 3 << 16 = 196637.
     */
    private static void pushState()
    {
        stateStack[stackDepth++] = currentState | MenuPanel.getSelectedIndex() << 16;
    }

    /**
     * Flips sound or vibration and keeps the other as it was. With false, soundEnabled becomes
     * !wasSoundOn and playback is stopped or started. With true, vibrationEnabled flips, and
     * switching it on calls AudioController.vibrate.
     */
    private static void toggleSoundOrVibration(boolean vibration)
    {
        final boolean wasSoundOn = AudioController.soundEnabled;
        final boolean wasVibrating = AudioController.vibrationEnabled;

        // false toggles music, true toggles vibration
        AudioController.soundEnabled = (!vibration && !wasSoundOn) | (vibration & true & wasSoundOn);

        AudioController.vibrationEnabled = (vibration && !wasVibrating) | (!vibration & true & wasVibrating);

        // Turning vibration on returns early, and turning it off does nothing more, because the
        // sound steps below run only for false.
        if (vibration && !wasVibrating)
        {
            AudioController.vibrate();
            return;
        }

        if (!vibration)
        {
            if (wasSoundOn)
                AudioController.stop();
            else
                AudioController.play(184549859, false);
        }
    }

    /**
     * Used when soundMode is 3. It flips the chosen channel and clears the other, then sets
     * soundEnabled if either channel is on and plays the sound. Example: music on and effects off,
     * toggling effects, gives music false, effects true and soundEnabled true.
     */
    private static void toggleSoundChannel(final boolean effects)
    {
        // Playback stops first so that the sound only starts again when a channel stays on.
        AudioController.stop();

        AppRuntime.musicOn = (!effects && !AppRuntime.musicOn);

        AppRuntime.effectsOn = (effects && !AppRuntime.effectsOn);

        if (AudioController.soundEnabled = (AppRuntime.musicOn || AppRuntime.effectsOn))
            AudioController.play(184549859, false);
    }

    /**
     * Row number prefix for numbered lists. Row 0 gives "1. ".
     */
    private static String itemLabel(final int i)
    {
        return (new StringBuffer()).append("").append(i + 1).append(". ").toString();
    }

    /**
     * Builds every menu label array that depends on the loaded strings and the section flags, then
     * loads the splash images. loadedCount rises per image for the loading progress.
     */
    public static void initMenus()
    {
        FrameTimer.setDelay(20L);

        final int[] preloadIds = Strings.getIntArray(622264642);
        final int[] splashImageIds = Strings.getIntArray(622264637);

        // Fixed denominator for the progress shown in state 12, together with Strings.loadIndex.
        totalCount = 62;
        loadedCount = 0;

        Strings.getAllBytes(preloadIds);

        final Vector items = new Vector(20);

        items.removeAllElements();
        items.addElement(Strings.getString(570360477));
        items.addElement(Strings.getString(570360247));
        items.addElement(Strings.getString(570360429));
        items.addElement(Strings.getString(570360470));
        items.addElement(Strings.getString(570360185));
        items.addElement(Strings.getString(570360455));
        items.addElement(Strings.getString(570360249));
        items.addElement(Strings.getString(570360211));
        items.addElement(Strings.getString(570360169));
        debugMenu = Formatter.toArray(items);

        // in-game menu
        items.removeAllElements();
        items.addElement(Strings.getString(570360444));
        items.addElement(Strings.getString(570360352));
        items.addElement(Strings.getString(570360141));
        // Outside section 2 the pause menu has seven entries. In section 2 the save entry is left
        // out.
        if (AppRuntime.sectionEnabled[2] == false)
            items.addElement(Strings.getString(570360483));
        items.addElement(Strings.getString(570360324));
        items.addElement(Strings.getString(570360499));
        items.addElement(Strings.getString(570360196));
        pauseMenu = Formatter.toArray(items);

        items.removeAllElements();

        for (int i = 0; i < GameData.SCENARIOS.length; i ++)
        {
            // Example: in section 2 with gameLimit 2 only rows "1." and "2." are listed. A
            // gameLimit of 0 lists all rows.
            if (AppRuntime.sectionEnabled[2] && DemoLimits.gameLimit > 0 && i >= DemoLimits.gameLimit)
                continue;

            items.addElement((new StringBuffer()).append(itemLabel(i)).append(Strings.getString(GameData.SCENARIOS[i][1])).append(" (").append(GameData.SCENARIOS[i][2]).append(")").toString());
        }

        scenarioMenu = Formatter.toArray(items);

        items.removeAllElements();

        for (int i = 0; i < GameData.MISSIONS.length; i ++)
        {
            if (AppRuntime.sectionEnabled[2] && DemoLimits.gameLimit > 0 && i >= DemoLimits.gameLimit)
                continue;

            items.addElement((new StringBuffer()).append(itemLabel(i)).append(Strings.getString(GameData.MISSIONS[i][1])).append(" (").append(GameData.MISSIONS[i][2]).append(")").toString());
        }

        missionMenu = Formatter.toArray(items);

        items.removeAllElements();
        items.addElement(Strings.getString(570360356));
        items.addElement(Strings.getString(570360548));
        // Two entries. The row picked in 46 becomes the difficulty index.
        difficultyMenu = Formatter.toArray(items);

        // game type
        gameTypeMenu = new String[]{Strings.getString(570360512), Strings.getString(570360216), Strings.getString(570360513)};

        // control mode
        if (AppRuntime.sectionEnabled[2])
            modeMenu = new String[]{Strings.getString(570360299), Strings.getString(570360206)};
        else
            modeMenu = new String[]{Strings.getString(570360299), Strings.getString(570360206), Strings.getString(570360538)};

        // game setup, short lists
        shortVariantLists = new String[][]{
                                         {Strings.getString(570360238), Strings.getString(570360503)},
                                         {Strings.getString(570360531), Strings.getString(570360156)},
                                         {Strings.getString(570360380), Strings.getString(570360288)},
                                     };

        // game setup
        variantLists = new String[][]{
                                           {Strings.getString(570360238), Strings.getString(570360503), Strings.getString(570360140), Strings.getString(570360213), Strings.getString(570360438), Strings.getString(570360353)},
                                           {Strings.getString(570360531), Strings.getString(570360156), Strings.getString(570360135), Strings.getString(570360537), Strings.getString(570360325), Strings.getString(570360374)},
                                           {Strings.getString(570360380), Strings.getString(570360288), Strings.getString(570360260), Strings.getString(570360240), Strings.getString(570360248), Strings.getString(570360485)},
                                       };

        items.removeAllElements();
        items.addElement(Strings.getString(570360508));
        items.addElement(Strings.getString(570360530));
        items.addElement(Strings.getString(570360284));
        items.addElement(Strings.getString(570360251));
        // The help list labels match the pages 50 to 53 chosen in tick.
        helpMenu = Formatter.toArray(items);

        // objectives
        checkedPrefix = Strings.getString(570360523);
        // Prefixes put before each objective name by state 44, and the text shown when there are
        // none.
        uncheckedPrefix = Strings.getString(570360450);
        emptyText = Strings.getString(570360379);

        // discardAfterUse is set only while the splash images load.
        Strings.discardAfterUse = true;
        AudioController.preload(184549855);

        spriteFrames = new Sprite[splashImageIds.length];

        for (int i = 0; i < splashImageIds.length; i ++)
        {
            // These images replace whatever spriteFrames held before, and each one counts towards
            // loading progress.
            spriteFrames[i] = new Sprite(ImageLoader.loadAsset(splashImageIds[i]));
            loadedCount ++;
        }
        Strings.discardAfterUse = false;

        // previousDisplay takes the value that display holds at this point.
        previousDisplay = display;
    }

    /**
     * Builds the options labels with their current values appended, which tick matches by prefix.
     * There are one or two sound entries when sound is available, then vibration and the control
     * stage. The reset entry is added only when showResetEntry is set, and the debug entry only
     * with cheats.
     */
    private static void buildOptionsMenu()
    {
        final Vector items = new Vector(4);

        if (AppRuntime.soundsDisabled == false)
        {
            if (AppRuntime.soundMode == 3)
            {
                items.addElement((new StringBuffer()).append(Strings.getString(570360146)).append(" ").append(AppRuntime.musicOn ? Strings.getString(570360453) : Strings.getString(570360392)).toString());
                items.addElement((new StringBuffer()).append(Strings.getString(570360360)).append(" ").append(AppRuntime.effectsOn ? Strings.getString(570360453) : Strings.getString(570360392)).toString());
            }
            else
                items.addElement((new StringBuffer()).append(Strings.getString(570360146)).append(" ").append(AudioController.soundEnabled ? Strings.getString(570360453) : Strings.getString(570360392)).toString());
        }

        items.addElement((new StringBuffer()).append(Strings.getString(570360451)).append(" ").append(AudioController.vibrationEnabled ? Strings.getString(570360453) : Strings.getString(570360392)).toString());

        items.addElement((new StringBuffer()).append(Strings.getString(570360161)).append(" ").append((MathUtil.getStage() == 0) ? Strings.getString(570360271) : Strings.getString(570360183)).toString());

        // Hidden when options are opened from the pause menu.
        if (showResetEntry)
            items.addElement(Strings.getString(570360442));

        if (AppRuntime.cheatsEnabled)
            items.addElement(Strings.getString(570360300));

        optionsMenu = Formatter.toArray(items);
    }

    /**
     * Reopens the menu and lays the visible text box out again with its text and title.
     */
    public static void refresh()
    {
        MenuPanel.reopen();

        if (TextBox.visible)
        {
            final int boxWidth;
            final int boxHeight;

            // A box whose width equals AppRuntime.screenHeight takes the canvas width instead, and
            // the same check is made for its height. Other sizes are kept.
            if (TextBox.width == AppRuntime.screenHeight)
                boxWidth = AppRuntime.canvas.getWidth();
            else
                boxWidth = TextBox.width;

            if (TextBox.height == AppRuntime.screenWidth)
                boxHeight = AppRuntime.canvas.getHeight();
            else
                boxHeight = TextBox.height;

            TextBox.layout(TextBox.text, TextBox.title, TextBox.font, TextBox.left, TextBox.top, boxWidth, boxHeight);
        }
    }

    public static int getMenuWidth()
    {
        return menuWidth;
    }

    public static int getMenuHeight()
    {
        return menuHeight;
    }

    /**
     * Recomputes the menu and text-box sizes from the current screen size. menuTop and textTop
     * keep the values set in state 5.
     */
    public static void resizeMenu()
    {
        menuWidth = AppRuntime.screenWidth;
        menuHeight = AppRuntime.screenHeight - menuTop;

        textWidth = AppRuntime.screenWidth;
        textHeight = AppRuntime.screenHeight - textTop;
    }
}
