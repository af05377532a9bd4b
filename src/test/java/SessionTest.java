/*
 * Plays whole sessions through the title and in-game menus with simulated keys, and reads and
 * writes game fields reflectively through Emulator and GameTest. Shared helpers build each test:
 * pick walks down to a labelled row, await blocks on a GameMenu state, play waits for loading and
 * fires into GameCore state 102, and win and lose force a level's outcome. snapshot flattens
 * objects, stock, clock and bag into one string, so a game continued after a save and restart can
 * be compared with the game that was saved. Tests begin from GameTest.startLevel or
 * StartupTest.toTitleMenu, and tearDown stops the emulator after each one.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.*;
import org.junit.After;
import org.junit.Test;

/** Around a game, through the menus: in-game menu, save and continue, results, progress, modes, bag, debug. */
public class SessionTest {
    @After
    public void tearDown() {
        Emulator.stop();
    }

    static int state() throws Exception { return ((Integer) Emulator.get("GameMenu", "currentState")).intValue(); }

    /** The menu row shown as selected (read from fields: repeated reflective calls fail under the MIDlet loader). */
    static String row() throws Exception {
        // A row can hold several texts; itemOffsets[s] picks the one on show, so a toggled row is
        // matched by its current text.
        String[][] items = (String[][]) Emulator.get("MenuPanel", "items");
        int s = ((Integer) Emulator.get("MenuPanel", "selected")).intValue();
        return items[s][((int[]) Emulator.get("MenuPanel", "itemOffsets"))[s]];
    }

    static String rows() throws Exception { return Arrays.deepToString((Object[]) Emulator.get("MenuPanel", "items")); }

    /** Moves down to the row with this text and chooses it. */
    static void pick(String label) throws Exception {
        // The search only moves down and stops after 12 presses; the assert then reports the row
        // it reached instead of looping forever.
        for (int i = 0; i < 12 && !label.equals(row()); i++) Emulator.press(Emulator.DOWN);
        assertEquals(label, row());
        Emulator.press(Emulator.FIRE);
    }

    static void await(int s) throws Exception { Emulator.waitFor("GameMenu", "currentState", s, 5000); }

    /** The loading screen waits for 5; play begins. */
    static void play() throws Exception {
        // Loading can be slow, hence the 20 second wait for ready before the fire press that
        // starts play.
        Emulator.waitFor("GameCore", "ready", true, 20000);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("GameCore", "state", 102, 5000);
    }

    /** The emulator starts again with its record stores, to the title menu. */
    static void restart() throws Exception {
        Emulator.restart();
        Emulator.waitFor("GameMenu", "currentState", 30, 10000);
        // From state 30 the first fire leads to 9 and the next to 14; fire is then pressed until
        // the title menu (18) appears, however many screens lie between.
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("GameMenu", "currentState", 9, 10000);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("GameMenu", "currentState", 14, 10000);
        while (state() != 18) Emulator.press(Emulator.FIRE);
    }

    static void menu() throws Exception {
        Emulator.press(Emulator.SOFT_RIGHT);
        await(29);
    }

    /**
     * The write happens while holding the MIDlet's monitor, so it is serialised with any code that
     * synchronises on the MIDlet.
     */
    static void set(Object o, String name, Object v) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        synchronized (Emulator.midlet()) { f.set(o, v); }
    }

    /**
     * Every object whose owner is above 0 is removed except the last one found, which then takes
     * 9999 damage with no attacker; the level then reaches its result state 55.
     */
    static void win() throws Exception {
        Object last = null;
        for (Object o : ((Vector<?>) Emulator.get("GameScreen", "objects")).toArray())
            if (GameTest.num(o, "owner") > 0) {
                if (last != null) GameTest.run(last, "remove");
                last = o;
            }
        // If no object has an owner above 0, last is still null here.
        GameTest.run(last, "damage", null, 9999);
        await(55);
    }

    /** The clock runs out. */
    static void lose() throws Exception {
        Object clock = Emulator.get("GameScreen", "clock");
        set(clock, "remaining", 0);
        set(clock, "visible", true);
        // With the clock at zero and shown, the game reaches state 30, where callers answer the
        // retry question with pick.
        await(30);
    }

    /**
     * The string covers each object's id, category, type, owner, tile and health, plus position,
     * state and target id for category 1. It then adds player 0's stock, the elapsed time, the
     * remaining bag uses and the bag's item ids. A target is written as "-" or "t" plus its id.
     */
    static String snapshot() throws Exception {
        StringBuilder b = new StringBuilder();
        for (Object o : ((Vector<?>) Emulator.get("GameScreen", "objects")).toArray()) {
            for (String f : new String[] {"id", "category", "type", "owner", "tileX", "tileY", "health"}) b.append(GameTest.num(o, f)).append(',');
            if (GameTest.num(o, "category") == 1) {
                b.append(GameTest.num(o, "posX")).append(',').append(GameTest.num(o, "posY")).append(',');
                Object t = GameTest.get(o, "target");
                b.append(GameTest.num(o, "state")).append(t == null ? "-" : "t" + GameTest.num(t, "id"));
            }
            b.append(';');
        }
        return b + " " + Arrays.toString((int[]) GameTest.get(((Object[]) Emulator.get("GameScreen", "players"))[0], "stock"))
                + GameTest.num(GameTest.map(), "elapsed") + " " + Emulator.get("GameScreen", "remainingUses")
                + Arrays.deepToString((int[][]) Emulator.get("BagScreen", "itemIds"));
    }

    @Test
    public void inGameMenuObjectivesSaveAndSaveDisabled() throws Exception {
        GameTest.startLevel();
        menu();
        pick("Objectives");
        await(44);
        assertTrue(String.valueOf(Emulator.get("TextBox", "text")).startsWith("[ ] Destroy every enemy unit and building\n[x] Keep"));
        Emulator.press(Emulator.SOFT_RIGHT);
        await(29);
        pick("Save Game");
        await(57);
        // The first save writes record store 1 without asking; the second save asks to overwrite
        // (state 30, question text in slots[2]).
        assertEquals(true, Emulator.call("Flags", "hasRecords", 1));
        Emulator.press(Emulator.FIRE);
        await(29);
        pick("Save Game");
        await(30);
        assertEquals("Overwrite the saved game?", ((String[]) Emulator.get("GameMenu", "slots"))[2]);
        pick("Yes");
        await(57);
        Emulator.press(Emulator.FIRE);
        await(29);
        // With saving disabled, Save Game leads to state 40 instead, and fire returns to the menu.
        Emulator.set("GameScreen", "saveDisabled", true);
        pick("Save Game");
        await(40);
        Emulator.press(Emulator.FIRE);
        await(29);
        // a row above the shown ones, chosen from the bottom of the menu, comes into view
        Emulator.call("MenuPanel", "selectIndex", 6);
        Emulator.call("MenuPanel", "selectIndex", 1);
        assertTrue(((Integer) Emulator.get("MenuPanel", "firstVisible")).intValue() <= 1);
        // a saved record cut short is not a saved game
        Emulator.call("Flags", "writeRecord", 1, 1, new byte[] {0, 0, 0, 0, 0});
        // A record of five zero bytes in store 1 must make loadState return false.
        assertEquals(false, Emulator.call("MathUtil", "loadState"));
    }

    @Test
    public void helpOptionsPauseRestartAndQuit() throws Exception {
        GameTest.startLevel();
        menu();
        pick("Help");
        await(25);
        Emulator.press(Emulator.SOFT_RIGHT);
        await(29);
        pick("Options");
        await(23);
        // The in-game options screen leaves out the Reset row that the title options show.
        assertFalse(rows().contains("Reset"));
        Emulator.press(Emulator.SOFT_RIGHT);
        await(29);
        pick("Resume");
        Emulator.waitFor("GameCore", "state", 102, 5000);
        // the MIDlet is paused during play (hideNotify, pauseApp): the in-game menu opens
        Emulator.access.pauseApp();
        Emulator.access.startApp();
        await(29);
        // The second of play adds to elapsed, so elapsed under 1000 after the restart shows that
        // the level's clock started again.
        Emulator.sleep(1000);
        Object screen = GameTest.map();
        pick("Restart Level");
        await(30);
        pick("Yes");
        play();
        assertTrue(GameTest.num(screen, "elapsed") < 1000);
        menu();
        pick("Main Menu");
        await(30);
        pick("Yes");
        await(18);
        // Main Menu empties the object list, and with no save made in this test the title menu
        // offers no Continue row.
        assertEquals(0, ((Vector<?>) Emulator.get("GameScreen", "objects")).size());
        assertTrue(rows().contains("Continue") == false);
    }

    @Test
    public void saveThenContinueAfterRestartResumesTheGame() throws Exception {
        GameTest.startLevel();
        final Object soldier = GameTest.find(1, 1, 0);
        final Object enemy = Emulator.call("GameScreen", "spawn", 1, 1, 8, 6);
        GameTest.run(soldier, "requestMove", GameTest.get(enemy, "tileX"), GameTest.get(enemy, "tileY"), true);
        // Walking the soldier onto the spawned enemy's tile must bring the enemy's health below
        // 85, which proves an attack has begun.
        assertTrue(Emulator.waitFor(() -> GameTest.num(enemy, "health") < 85, 15000));
        // POUND opens the bag and FIRE uses its first item, so the saved state includes a bag use.
        Emulator.press(Emulator.POUND, Emulator.FIRE);
        // a walking unit holds no cell, after loading too
        GameTest.run(GameTest.find(1, 0, 0), "requestMove", 16, 7, true);
        menu();
        String before = snapshot();
        // The snapshot must show an object targeting the enemy, so target links are part of what
        // the save must restore.
        assertTrue(before.contains("t" + GameTest.num(enemy, "id") + ";"));
        pick("Save Game");
        await(57);
        restart();
        pick("Continue");
        Emulator.waitFor("GameCore", "ready", true, 20000);
        // Equal strings mean every field that snapshot records was restored from the save.
        assertEquals(before, snapshot());
        Object walker = GameTest.find(1, 0, 0);
        assertEquals(1, GameTest.num(walker, "state"));
        // State 1 is the walking state here, and isReserved on its tile must be false.
        assertEquals(false, Emulator.call("GameScreen", "isReserved", 0, GameTest.get(walker, "tileX"), GameTest.get(walker, "tileY")));
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("GameCore", "state", 102, 5000);
        // a saved game of the furthest level goes on to the next after a win
        win();
        Emulator.press(Emulator.FIRE);
        play();
        // After the win, play continues on level 1, the one after the saved level.
        assertEquals(1, Emulator.get("MathUtil", "level"));
    }

    @Test
    public void winsUnlockLevelsTheEndPageAndLossRetry() throws Exception {
        GameTest.startLevel();
        win();
        // The results text counts units trained, which is 0 because nothing was trained.
        assertTrue(String.valueOf(Emulator.get("TextBox", "text")).contains("Units trained: 0"));
        Emulator.press(Emulator.FIRE);
        play();
        assertEquals(1, Emulator.get("MathUtil", "level"));
        lose();
        pick("Yes");
        play();
        // Choosing Yes retries the level with a time limit of 480.
        assertEquals(480, Emulator.get("GameScreen", "timeLimit"));
        lose();
        pick("No");
        await(18);
        // the furthest level is kept after a restart
        restart();
        // furthestLevel is read from storage after the restart, and Campaign now offers Continue
        // Campaign and lists the first two levels.
        assertEquals(1, Emulator.get("GameMenu", "furthestLevel"));
        pick("Campaign");
        await(41);
        assertEquals("[[Continue Campaign], [Choose Level], [New Game]]", rows());
        pick("Choose Level");
        await(42);
        assertEquals("[[1. The Border Village], [2. Night Raid]]", rows());
        Emulator.press(Emulator.SOFT_RIGHT);
        await(41);
        pick("Continue Campaign");
        play();
        win();
        Emulator.press(Emulator.FIRE);
        // Winning the second listed level leads to state 61 before the title menu, rather than
        // straight into another level.
        await(61);
        Emulator.press(Emulator.FIRE);
        await(18);
    }

    /** Skirmish, a game type, a map, control mode, setup and difficulty, by their rows. */
    static void skirmish(String type, int map, int control, int setup, String difficulty) throws Exception {
        // Passing a null type skips the mode choice and starts on whatever map screen is showing.
        if (type != null) {
            pick("Skirmish");
            await(47);
            pick(type);
            await(type.equals("Missions") ? 54 : 43);
        }
        for (int n : new int[] {map, control, setup}) {
            int s = state();
            for (int i = 0; i < n; i++) Emulator.press(Emulator.DOWN);
            Emulator.press(Emulator.FIRE);
            // The next state follows from the current one: 43 or 54 goes to 48, 48 to 49 and 49 to
            // 46. So map, control and setup end on the difficulty screen.
            await(s == 48 ? 49 : s == 49 ? 46 : 48);
        }
        // A null difficulty stops on the difficulty screen without starting play.
        if (difficulty == null) return;
        pick(difficulty);
        play();
    }

    /**
     * Reads the attackTime of player 1, the first player after the human.
     */
    static int attackTime() throws Exception { return GameTest.num(((Object[]) Emulator.get("GameScreen", "players"))[1], "attackTime"); }

    @Test
    public void modesLeadToTheirGames() throws Exception {
        StartupTest.toTitleMenu(null);
        // Supremacy on the second map, alternate controls, setup 3 (three players), hard: the computer attacks sooner
        skirmish("Supremacy", 1, 1, 2, "Hard");
        assertEquals(3, ((Object[]) Emulator.get("GameScreen", "players")).length);
        assertEquals(1, Emulator.get("GameScreen", "mapIndex"));
        assertEquals(1, Emulator.get("MathUtil", "stage"));
        // 70*20*2/3 is 933, the bound Hard must meet or beat.
        assertTrue(attackTime() <= 70 * 20 * 2 / 3);
        menu();
        pick("Main Menu");
        pick("Yes");
        await(18);
        // Hero Battle's setup 5: no saving
        skirmish("Hero Battle", 0, 0, 4, "Normal");
        // On Normal the attack time must exceed 100*20*2/3, which is 1333.
        assertTrue(attackTime() > 100 * 20 * 2 / 3);
        assertEquals(true, Emulator.get("GameScreen", "saveDisabled"));
        menu();
        pick("Main Menu");
        pick("Yes");
        await(18);
        // a mission with setup 1 (mode 0), picked again after setup 2 was seen, keeps its clock when continued, and a win ends at the title
        skirmish("Missions", 0, 0, 1, null);
        // Three backs return from difficulty through setup (49) and control (48) to the mission
        // list (54).
        for (int s : new int[] {49, 48, 54}) {
            Emulator.press(Emulator.SOFT_RIGHT);
            await(s);
        }
        skirmish(null, 0, 0, 0, "Normal");
        // The second mission start has a time limit of 360, and that limit must be the same after
        // the save is continued.
        assertEquals(360, Emulator.get("GameScreen", "timeLimit"));
        menu();
        pick("Save Game");
        await(57);
        Emulator.press(Emulator.FIRE);
        await(29);
        pick("Main Menu");
        pick("Yes");
        await(18);
        pick("Continue");
        play();
        assertEquals(360, Emulator.get("GameScreen", "timeLimit"));
        win();
        Emulator.press(Emulator.FIRE);
        await(18);
        // A mission win leaves furthestLevel at 0, so missions do not unlock campaign levels.
        assertEquals(0, Emulator.get("GameMenu", "furthestLevel"));
    }

    @Test
    public void bagOpensUsesAnItemShowsWhyNotAndCloses() throws Exception {
        GameTest.startLevel();
        // unitCount is the game's own array, so the later write to count[0] changes the game's
        // unit count directly.
        int[] count = (int[]) Emulator.get("GameScreen", "unitCount");
        int units = count[0];
        Emulator.press(Emulator.POUND);
        assertEquals(true, Emulator.get("GameScreen", "bagOpen"));
        assertEquals("2 x Villagers", ((String[][]) Emulator.get("BagScreen", "itemNames"))[0][0]);
        Emulator.press(Emulator.FIRE);
        assertEquals(false, Emulator.get("GameScreen", "bagOpen"));
        // The first bag item adds two units, closes the bag and leaves 2 uses.
        assertEquals(units + 2, count[0]);
        assertEquals(2, Emulator.get("GameScreen", "remainingUses"));
        // food: the second group's first item
        Emulator.press(Emulator.POUND, Emulator.DOWN, Emulator.FIRE);
        // The food item raises player 0's first stock to 250 and uses up one more use.
        assertEquals(250, GameTest.stock(0, 0));
        assertEquals(1, Emulator.get("GameScreen", "remainingUses"));
        // no room for more units: the reason shows and nothing is spent
        count[0] = 35;
        Emulator.press(Emulator.POUND, Emulator.UP, Emulator.RIGHT);
        // UP returns to the first group and RIGHT selects its next item, which cannot be used with
        // 35 units.
        assertEquals("Cannot be used now.", Emulator.get("BagScreen", "statusMessage"));
        // the white text stands on a bar of another colour: no row of the screen is all white
        java.awt.image.BufferedImage shot = Emulator.screen();
        for (int y = 0; y < shot.getHeight(); y++) {
            int x = 0;
            while (x < shot.getWidth() && (shot.getRGB(x, y) & 0xFFFFFF) == 0xFFFFFF) x++;
            assertTrue("row " + y + " all white", x < shot.getWidth());
        }
        Emulator.press(Emulator.FIRE);
        // Firing the refused item leaves the remaining uses unchanged.
        assertEquals(1, Emulator.get("GameScreen", "remainingUses"));
        Emulator.press(Emulator.SOFT_RIGHT);
        // a group shorter than the row: right past its last item and left past its first wrap within it
        for (int[][] level : (int[][][]) Emulator.get("GameData", "bagItemIds")) level[1] = new int[] {4, 5};
        Emulator.call("BagScreen", "open", 0, 1);
        Emulator.press(Emulator.POUND, Emulator.DOWN, Emulator.RIGHT, Emulator.RIGHT);
        // From offset 0, the second RIGHT passes the last of the two items and wraps back to 0.
        assertEquals(0, Emulator.get("BagScreen", "itemOffset"));
        Emulator.press(Emulator.LEFT);
        assertEquals(1, Emulator.get("BagScreen", "itemOffset"));
        // The scroll position of group 1 stays 0 while the selection wraps.
        assertEquals(0, ((int[]) Emulator.get("BagScreen", "scrollPositions"))[1]);
        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals(false, Emulator.get("GameScreen", "bagOpen"));
        assertEquals(102, Emulator.get("GameCore", "state"));
    }

    @Test
    public void debugMenuActsOnTheGameAndTheComboFinishesIt() throws Exception {
        Map<String, String> jad = new HashMap<String, String>();
        jad.put("Glu-Cheats-Enable", "true");
        StartupTest.toTitleMenu(jad);
        pick("Campaign");
        await(41);
        pick("New Game");
        await(46);
        pick("Normal");
        play();
        menu();
        pick("Options");
        await(23);
        pick("Debug");
        await(58);
        pick("Add Resources");
        Emulator.waitFor("GameCore", "state", 102, 5000);
        // Add Resources returns to play and sets player 0's first stock to 650.
        assertEquals(650, GameTest.stock(0, 0));
        menu();
        pick("Help");
        await(25);
        pick("How to Play");
        await(50);
        // These keys are typed on the How to Play page; once back in the game, Resume leads
        // straight to the win state 55.
        Emulator.press('9', '6', '7', '2', '6', '4', '3', '7');
        Emulator.press(Emulator.SOFT_RIGHT, Emulator.SOFT_RIGHT);
        await(29);
        pick("Resume");
        await(55);
        Emulator.press(Emulator.FIRE);
        play();
        menu();
        pick("Main Menu");
        pick("Yes");
        await(18);
        // with no game running the game's entries do nothing; the last unlocks every level
        pick("Options");
        await(23);
        pick("Debug");
        await(58);
        pick("Win Level");
        Emulator.sleep(300);
        // Win Level on the title menu leaves the debug screen (58) unchanged after 300 ms.
        assertEquals(58, state());
        pick("Unlock All Levels");
        // Unlock All Levels sets furthestLevel to 1, the last of the two campaign levels listed.
        assertEquals(1, Emulator.get("GameMenu", "furthestLevel"));
    }
}
