import static org.junit.Assert.*;

import java.lang.reflect.*;
import java.util.Vector;
import org.junit.After;
import org.junit.Test;

/** The game session through the program's joins: level 1 of the campaign, started from the title menu. */
public class GameTest {
    @After
    public void tearDown() {
        Emulator.stop();
    }

    /** Title menu, Campaign, New Game, Normal; the loading screen waits for 5. */
    static void startLevel() throws Exception {
        StartupTest.toTitleMenu(null);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("GameMenu", "currentState", 41, 5000);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("GameMenu", "currentState", 46, 5000);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("GameCore", "state", 101, 5000);
        Emulator.waitFor("GameCore", "ready", true, 20000);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("GameCore", "state", 102, 5000);
    }

    static Object get(Object o, String name) throws Exception {
        for (Class<?> c = o.getClass(); ; c = c.getSuperclass())
            try { Field x = c.getDeclaredField(name); x.setAccessible(true); return x.get(o); } catch (NoSuchFieldException e) { }
    }

    static int num(Object o, String name) throws Exception { return ((Integer) get(o, name)).intValue(); }

    /** An instance method by name and argument count, under the MIDlet's monitor like the game loop. */
    static Object run(Object o, String name, Object... args) throws Exception {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass())
            for (Method m : c.getDeclaredMethods())
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    synchronized (Emulator.midlet()) { return m.invoke(o, args); }
                }
        throw new NoSuchMethodException(name);
    }

    /** The first object on the map of this category, type and owner (-1: any type). */
    static Object find(int category, int type, int owner) throws Exception {
        for (Object o : (Vector<?>) Emulator.get("GameScreen", "objects"))
            if (num(o, "category") == category && (type == -1 || num(o, "type") == type) && num(o, "owner") == owner) return o;
        return null;
    }

    static boolean at(Object o, int x, int y) throws Exception { return num(o, "tileX") == x && num(o, "tileY") == y; }

    static Object map() throws Exception { return Emulator.get("GameCore", "currentScreen"); }

    static int stock(int player, int r) throws Exception {
        return ((int[]) get(Array.get(Emulator.get("GameScreen", "players"), player), "stock"))[r];
    }

    @Test
    public void fiveSelectsAGroupAndOrdersItToATile() throws Exception {
        startLevel();
        final Object soldier = find(1, 1, 0);
        Emulator.set("GameScreen", "curX", get(soldier, "tileX"));
        Emulator.set("GameScreen", "curY", get(soldier, "tileY"));
        Emulator.press(Emulator.FIRE);
        assertEquals(Boolean.TRUE, get(soldier, "highlighted"));
        Emulator.set("GameScreen", "curX", 8);
        Emulator.set("GameScreen", "curY", 7);
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.waitFor(() -> num(soldier, "state") == 0 && Math.abs(num(soldier, "tileX") - 8) <= 1 && Math.abs(num(soldier, "tileY") - 7) <= 1, 15000));
        assertTrue(Emulator.waitFor(() -> Emulator.call("GameScreen", "objectAt", 8, 7) != null, 5000));
    }

    @Test
    public void ordersAttackAndGather() throws Exception {
        startLevel();
        final Object enemy = Emulator.call("GameScreen", "spawn", 1, 1, 8, 6);
        // a worker ordered onto an enemy walks there: it has no attack, so the enemy is no target
        final Object worker = find(1, 0, 0);
        run(worker, "requestMove", get(enemy, "tileX"), get(enemy, "tileY"), true);
        assertNull(get(worker, "target"));
        // a worker ordered onto a resource raises the count: berries at (3,2)
        final int food = stock(0, 0);
        run(worker, "requestMove", 3, 2, true);
        assertTrue(Emulator.waitFor(() -> stock(0, 0) > food, 15000));
        assertTrue(num(Emulator.call("GameScreen", "resourceAt", 3, 2), "amount") < 100);
        // a unit ordered onto an enemy strikes it down, and once it has left the map goes back to idle
        final Object soldier = find(1, 1, 0);
        for (Object o : ((Vector<?>) Emulator.get("GameScreen", "objects")).toArray())
            if (num(o, "category") == 1 && num(o, "owner") == 0 && o != soldier) run(o, "remove");
        run(enemy, "damage", null, num(enemy, "health") - 5);
        run(soldier, "requestMove", get(enemy, "tileX"), get(enemy, "tileY"), true);
        assertTrue(Emulator.waitFor(() -> num(enemy, "state") == 3, 15000));
        assertTrue(Emulator.waitFor(() -> num(soldier, "state") == 0, 3000));
    }

    @Test
    public void lastEnemyDyingWinsAndStatsShow() throws Exception {
        startLevel();
        Object last = null;
        for (Object o : ((Vector<?>) Emulator.get("GameScreen", "objects")).toArray())
            if (num(o, "owner") == 1) {
                if (last != null) run(last, "remove");
                last = o;
            }
        assertEquals(102, Emulator.get("GameCore", "state"));
        run(last, "damage", null, 9999);
        Emulator.waitFor("GameMenu", "currentState", 55, 5000);
        assertTrue(String.valueOf(Emulator.call("GameScreen", "getStats")).contains("Enemies destroyed: "));
    }

    @Test
    public void menuResumesTheSameGameAndLosingEndsIt() throws Exception {
        startLevel();
        Object screen = map();
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitFor("GameMenu", "currentState", 29, 5000);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("GameMenu", "currentState", 102, 5000);
        assertSame(screen, map());
        final int t = num(screen, "elapsed");
        assertTrue(Emulator.waitFor(() -> num(map(), "elapsed") > t, 2000));
        for (Object o : ((Vector<?>) Emulator.get("GameScreen", "objects")).toArray())
            if (num(o, "owner") == 0) run(o, "remove");
        Emulator.waitFor("GameMenu", "currentState", 30, 5000);
        assertEquals(103, Emulator.get("GameCore", "state"));
    }

    @Test
    public void rulesPathsCellsRangeRegeneration() throws Exception {
        startLevel();
        final Object m = map();
        // path-finding around the river: each step is a land cell next to the last; it crosses at a ford
        int[] p = (int[]) run(m, "findPath", 3, 7, 16, 7, -1);
        int x = 3, y = 7;
        boolean ford = false;
        for (int k = 0; k < p.length; k += 2) {
            assertTrue(Math.abs(p[k] - x) <= 1 && Math.abs(p[k + 1] - y) <= 1);
            assertEquals(Boolean.TRUE, run(m, "isWalkable", p[k], p[k + 1]));
            ford |= p[k] == 11;
            x = p[k];
            y = p[k + 1];
        }
        assertTrue(ford && x == 16 && y == 7);
        // reservation: a standing unit holds its cell; a free cell is looked for elsewhere
        Object soldier = find(1, 1, 0);
        int sx = num(soldier, "tileX"), sy = num(soldier, "tileY");
        assertEquals(Boolean.TRUE, Emulator.call("GameScreen", "isReserved", 0, sx, sy));
        int[] c = (int[]) run(m, "findFreeCell", sx, sy, 1, -1, 48, null);
        assertTrue(c[0] != sx || c[1] != sy);
        // range: the archer's 3 cells reach a building's footprint
        Object archer = find(1, 2, 0), tc = find(2, 0, 0);
        assertEquals(Boolean.TRUE, Emulator.call("GameScreen", "inRange", archer, tc, 3));
        assertEquals(Boolean.FALSE, Emulator.call("GameScreen", "inRange", archer, find(2, 0, 1), 3));
        // fog: home seen, the enemy's base not
        assertEquals(Boolean.TRUE, Emulator.call("GameScreen", "isVisible", sx, sy));
        assertEquals(Boolean.FALSE, Emulator.call("GameScreen", "isVisible", 16, 16));
        // regeneration: an idle unit heals back 5 at a time
        final Object s = soldier;
        run(s, "damage", null, 10);
        assertEquals(70, num(s, "health"));
        assertTrue(Emulator.waitFor(() -> num(s, "health") == 80, 10000));
        // recovery: a downed hero gets up at half its health
        final Object hero = find(1, 8, 0);
        run(hero, "damage", null, 9999);
        assertEquals(3, num(hero, "state"));
        synchronized (Emulator.midlet()) {
            Field h = hero.getClass().getSuperclass().getDeclaredField("health");
            h.setInt(hero, 72);
        }
        assertTrue(Emulator.waitFor(() -> num(hero, "state") == 0, 5000));
    }

    @Test
    public void computerGathersTrainsAndAttacks() throws Exception {
        startLevel();
        final Object ai = Array.get(Emulator.get("GameScreen", "players"), 1);
        final int wood = stock(1, 1);
        assertTrue(Emulator.waitFor(() -> stock(1, 1) > wood || stock(1, 0) < 100, 15000));
        synchronized (Emulator.midlet()) { Field f = ai.getClass().getDeclaredField("attackTime"); f.setAccessible(true); f.setInt(ai, 1); }
        assertTrue(Emulator.waitFor(() -> num(ai, "goalX") != -1, 15000));
        assertTrue(Emulator.waitFor(() -> Array.getLength(Emulator.get("AiPlayer", "squads")) == 1, 2000));
        // the squad's goal is one of the player's buildings
        assertEquals(0, num(Emulator.call("GameScreen", "objectAt", get(ai, "goalX"), get(ai, "goalY")), "owner"));
    }
}
