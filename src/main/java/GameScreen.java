import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game session: the map, its players and objects, the cursor, the rules of a frame, and the
 * drawing. GameCore runs load(0..23) once per program run and update(0..17) for each level, then
 * process(dt) and paint(g) every frame. The simulation runs in steps of 50 ms.
 * Keys: arrows move the cursor (and the view); 5 on a unit of mine selects it and its group (again:
 * that unit alone), on a building of mine trains its unit, elsewhere orders the selection there
 * (move, attack, gather); 0 selects all my fighters; * finds an idle villager; # opens the bag;
 * the right soft key opens the in-game menu (29).
 */
public final class GameScreen implements GameData {
	/** Half the width and half the height of a tile's diamond on screen. */
	public static int isoScaleX = 16;
	/**
	 * Half of isoScaleX, which gives a 2:1 diamond.
	 */
	public static int isoScaleY = 8;
	/** The campaign level (the row of heroNames). */
	public static int level;
	/** Every unit; removed ones leave null. */
	public static CombatUnit[] units = new CombatUnit[0];
	/** Every unit, building and resource on the map. */
	public static Vector objects = new Vector();
	public static AiPlayer[] players = new AiPlayer[0];
	public static AiPlayer player;
	/**
	 * Units per player, compared with POPULATION by canApply.
	 */
	public static int[] unitCount = new int[4];
	public static int[] activeUnits = new int[4];
	public static int[] unitsByType = new int[16];
	public static int unitsTrained;
	public static int unitsLost;
	public static int enemiesKilled;
	public static int gathered;
	public static int[][] upgradeLevels = new int[4][5];
	public static int[][] playerTechs = new int[4][4];
	/** What the player last ordered an attack on, while it stands. */
	public static MapObject pendingAttack;
	public static int remainingUses;
	public static boolean saveDisabled;
	public static Sprite[] itemIcons;
	public static Sprite separator;
	public static int iconSize = 20;
	public static int iconStep = 20;
	public static boolean fastBuild;

	private static int mapW, mapH;
	private static byte[] terrain;
	/** The building or resource on each cell. */
	private static MapObject[] cells;
	/**
	 * Cells a standing unit holds. The layer argument of setReserved and isReserved is not used.
	 */
	private static boolean[] reserved;
	/**
	 * How many sight sources cover each cell; seen stays true once a cell has been covered.
	 */
	private static short[] vis;
	private static boolean[] seen;
	private static boolean revealed;
	private static int[] factions = new int[3];
	private static int[] teams = new int[3];
	private static int[][] corners;
	private static int mapIndex, bagLevel, timeLimit, nextId;
	/**
	 * stepTime keeps the milliseconds not yet spent on 50 ms steps; orderTime counts steps.
	 */
	private static int camX, camY, curX, curY, orderTime, stepTime, checkTime, nextUnit;
	private static boolean bagOpen, showFps, showMemory, restored;
	private static int frames, fps, fpsTime;
	private static ClockDisplay clock = new ClockDisplay();
	private static MapObject[] drawList = new MapObject[64];
	private static int[] drawKeys = new int[64];
	private static Font small = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	/** Play time in ms. */
	public int elapsed;

	public GameScreen() {
		// Must run before any spawn or path search, which reach the map through MapObject.map.
		MapObject.map = this;
	}

	// -----------------------------------------------------------------------------------------
	// Loading

	/** What every level shares, loaded once per program run. */
	public void load(int step) {
		switch (step) {
		case 0:
			CombatUnit.initFrames();
			break;
		case 1:
			BagScreen.init(this);
			break;
		case 2:
			Effect.slots = new Effect[6];
			for (int i = 0; i < Effect.slots.length; i++) {
				Effect.slots[i] = new Effect();
			}
			Effect.font = GameMenu.display;
			ClockDisplay.textRenderer = GameMenu.display;
			break;
		case 3:
			itemIcons = MathUtil.splitSprite(new Sprite(Strings.getBytes(571212058)), itemTypes.length);
			separator = new Sprite(Strings.getBytes(571212059));
			iconSize = itemIcons[0].getHeight();
			iconStep = itemIcons[0].getWidth();
			break;
		default:
			// the unit animation sets, so no level waits for them
			if (step - 4 < spriteIds.length * 5) {
				int set = spriteIds[(step - 4) / 5][new int[] {0, 1, 2, 3, 8}[(step - 4) % 5]];
				Grid.loadSet(set, 0);
			}
			break;
		}
	}

	/** The chosen level (MathUtil mode, level, selection, savedSelection) or the saved session. */
	public void update(int step) {
		switch (step) {
		case 0:
			clear();
			setUp();
			break;
		case 1:
			// a saved session is read once; a restart or the next level starts afresh
			restored = MathUtil.loaded && loadSession();
			MathUtil.loaded = false;
			if (!restored) {
				// With resources; loadSession builds the terrain only and re-adds the saved
				// resources.
				buildMap(true);
			}
			break;
		case 2:
			if (!restored) {
				for (int p = 0; p < players.length; p++) {
					placeBase(p);
				}
				// the units a level starts with were not trained
				unitsTrained = 0;
			}
			break;
		case 3:
			if (!restored) {
				int[] home = homeOf(0);
				curX = home[0];
				curY = home[1];
				if (timeLimit > 0) {
					clock.start(timeLimit * 1000);
				}
				BagScreen.open(bagLevel, Math.min(2, bagLevel + 1));
			}
			// Also after a restore, where the cursor comes from the save.
			centreCamera();
			break;
		}
	}

	/** Reads the level's table rows: map, players and their sides, time limit, bag. */
	private static void setUp() {
		int mode = MathUtil.mode;
		int[] table = MathUtil.getTable();
		int lv = MathUtil.level;
		int[] row;
		int n = 2;
		int[] sides = {0, 1, -1};
		// Wraps, so any level number picks a LEVELS row.
		level = lv % LEVELS.length;
		// The list the level was chosen from (MathUtil.setLevel's table) gives the map and the
		// setups; the mode of the setup chosen in 49 (MODES) may change the rules.
		if (contains(LEVELS_MODE_3, table)) {
			row = MISSIONS[lv % MISSIONS.length];
			timeLimit = row[3];
			// Every branch reduces row to {map, setup, enemy setup, AI row}.
			row = new int[] {row[0], row[4], row[5], row[6]};
		} else if (contains(LEVELS_DEFAULT, table)) {
			row = SCENARIOS[lv % SCENARIOS.length];
			timeLimit = 0;
			row = new int[] {row[0], row[3], row[4], row[5]};
			// Clamped to at least 2 and at most the scenario's limit. For example, a saved count
			// of 1 gives 2.
			n = Math.max(2, Math.min(MathUtil.savedPlayerCount, SCENARIOS[lv % SCENARIOS.length][2]));
		} else {
			row = LEVELS[level];
			timeLimit = row[2];
			row = new int[] {row[0], row[4], row[5], row[6]};
		}
		// Campaign levels always keep the default sides {0, 1, -1}.
		if (table != null && !contains(LEVELS_MODE_0, table) && MathUtil.savedPlayerCount >= 2) {
			sides = MathUtil.savedSelection;
		}
		if (mode == 2 || mode == 4) {
			// deathmatch: rich starts on both sides; hero battle: heroes and a few fighters
			row[1] = row[2] = mode == 2 ? 4 : 5;
		}
		bagLevel = table == null ? 0 : table[1] % bagItemIds.length;
		mapIndex = row[0];
		players = new AiPlayer[n];
		for (int p = 0; p < n; p++) {
			// A missing third side (-1) becomes faction 1; sides map onto the two factions.
			factions[p] = sides[p] == -1 ? 1 : sides[p] % 2;
			// Player 0 is always team 0, and any player of its faction is its ally.
			teams[p] = p == 0 || factions[p] == factions[0] ? 0 : 1;
			players[p] = new AiPlayer(p, p != 0, row[3]);
			int[] s = SETUPS[p == 0 ? row[1] : row[2]];
			// Columns 9 to 12 of the setup row: food, wood, gold, stone.
			System.arraycopy(s, 9, players[p].stock, 0, 4);
		}
		player = players[0];
		// each player on its own corner: the selection's two, the third on the one left
		playerCorner[0] = MathUtil.selection[0] % 3;
		playerCorner[1] = MathUtil.selection[1] % 3;
		if (playerCorner[1] == playerCorner[0]) {
			playerCorner[1] = (playerCorner[0] + 1) % 3;
		}
		playerCorner[2] = 3 - playerCorner[0] - playerCorner[1];
		remainingUses = bagUses[bagLevel];
		saveDisabled = mode == 4;
		// Kept for placeBase, which runs in step 2.
		setupRows = row;
	}

	private static int[] setupRows;

	/** True when row is one of rows (which list a level came from). */
	public static boolean contains(int[][] rows, int[] row) {
		for (int i = 0; i < rows.length; i++) {
			if (rows[i] == row) {
				return true;
			}
		}
		return false;
	}
	private static int[] playerCorner = new int[3];

	/** Terrain, and with resources the map's resources. */
	private static void buildMap(boolean withResources) {
		String[] rows = MAPS[mapIndex % MAPS.length];
		mapH = rows.length;
		mapW = rows[0].length();
		terrain = new byte[mapW * mapH];
		cells = new MapObject[mapW * mapH];
		reserved = new boolean[mapW * mapH];
		vis = new short[mapW * mapH];
		seen = new boolean[mapW * mapH];
		corners = new int[3][2];
		for (int y = 0; y < mapH; y++) {
			for (int x = 0; x < mapW; x++) {
				// A short row counts as grass beyond its end.
				char c = x < rows[y].length() ? rows[y].charAt(x) : '.';
				// Any letter other than ~, ^ and = is grass under it; trees, gold and the like
				// block through their Resource in cells.
				terrain[y * mapW + x] = (byte) (c == '~' ? 1 : c == '^' ? 2 : c == '=' ? 3 : 0);
				if (c >= '1' && c <= '3') {
					// A map without a base digit leaves that corner at (0, 0).
					corners[c - '1'][0] = x;
					corners[c - '1'][1] = y;
				}
				for (int r = 0; withResources && r < RESOURCES.length; r++) {
					if (RESOURCES[r][0] == c) {
						addObject(new Resource(RESOURCES[r][1], RESOURCES[r][2], RESOURCES[r][3]), x, y);
					}
				}
			}
		}
	}

	/** Player p's buildings and units at its start corner, as its setup row says. */
	private static void placeBase(int p) {
		int[] s = SETUPS[p == 0 ? setupRows[1] : setupRows[2]];
		int corner = playerCorner[p];
		int cx = corners[corner][0];
		int cy = corners[corner][1];
		// Buildings step 3 tiles from the corner towards the middle. For example, a corner at x =
		// 3 on a 20-wide map steps +3.
		int sx = cx < mapW / 2 ? 3 : -3;
		int sy = cy < mapH / 2 ? 3 : -3;
		// Spot b goes with building b: the town centre on the corner, the others beside it and
		// diagonally from it.
		int[][] spots = {{cx, cy}, {cx + sx, cy}, {cx, cy + sy}, {cx + sx, cy + sy}};
		for (int b = 0; b < 4; b++) {
			if (s[b] > 0) {
				int[] at = findArea(spots[b][0], spots[b][1], BUILDINGS[b][0]);
				if (at != null) {
					Building bd = new Building(b, p);
					addObject(bd, at[0], at[1]);
					if (p == 0) {
						// (at + 1) is the middle of the 2x2 footprint; Building.remove takes the
						// sight back from the same point.
						updateVisibility(at[0] + 1, at[1] + 1, bd.sight(), true);
					}
				}
			}
		}
		int[] types = {0, 1, 2, 3, 8};
		for (int t = 0; t < 5; t++) {
			for (int i = 0; i < s[4 + t]; i++) {
				spawn(types[t], p, cx, cy);
			}
		}
	}

	/** A free size x size area near (x, y) for a building, or null. */
	private static int[] findArea(int x, int y, int size) {
		// Squares of radius 0 to 4. Within a radius the first fit in row order wins, not the
		// nearest one.
		for (int r = 0; r < 5; r++) {
			for (int j = y - r; j <= y + r; j++) {
				for (int i = x - r; i <= x + r; i++) {
					boolean ok = true;
					for (int k = 0; k < size * size && ok; k++) {
						// k % size and k / size walk every cell of the footprint.
						ok = staticWalkable(i + k % size, j + k / size) && !isReserved(0, i + k % size, j + k / size);
					}
					if (ok) {
						return new int[] {i, j};
					}
				}
			}
		}
		return null;
	}

	private static void addObject(MapObject m, int x, int y) {
		// Ids are unique within a session; saved targets are found by id.
		m.id = nextId++;
		m.setTile(x, y);
		objects.addElement(m);
		for (int k = 0; k < m.size * m.size; k++) {
			// Every footprint cell points to the object, so paths and objectAt see all of it.
			cells[(y + k / m.size) * mapW + x + k % m.size] = m;
		}
	}

	/** A new unit of player owner on a free cell near (x, y); null if there is no room. */
	public static CombatUnit spawn(int type, int owner, int x, int y) {
		int[] cell = MapObject.map.findFreeCell(x, y, 1, owner, 8, null);
		// Null both when no free cell lies within 8 rings and when the owner is at POPULATION.
		if (cell == null || !canApply(owner, 1, POPULATION)) {
			return null;
		}
		CombatUnit u = CombatUnit.create(type, owner);
		if (u != null) {
			addUnit(u);
			u.placeAt(cell[0], cell[1]);
		}
		return u;
	}

	private static void addUnit(CombatUnit u) {
		u.id = nextId++;
		int i = 0;
		// The first empty slot is reused; the array grows 16 slots at a time.
		while (i < units.length && units[i] != null) {
			i++;
		}
		if (i == units.length) {
			CombatUnit[] a = new CombatUnit[units.length + 16];
			System.arraycopy(units, 0, a, 0, units.length);
			units = a;
		}
		units[i] = u;
		objects.addElement(u);
	}

	/** The first building of player p, or its first unit, or the middle of the map. */
	public static int[] homeOf(int p) {
		// Pass 2 looks for buildings, then pass 1 for units.
		for (int pass = 2; pass > 0; pass--) {
			for (int i = 0; i < objects.size(); i++) {
				MapObject m = (MapObject) objects.elementAt(i);
				if (m.owner == p && m.category == pass && m.isAlive()) {
					return new int[] {m.tileX, m.tileY};
				}
			}
		}
		return new int[] {mapW / 2, mapH / 2};
	}

	/**
	 * Ends a session so the next can be set up: the map's objects go. The counters, the players'
	 * scores and the play time stay for the results page until the next level is set up.
	 */
	public static void start() {
		// A new array, so the old session's units are no longer stepped or drawn.
		units = new CombatUnit[0];
		objects.removeAllElements();
		AiPlayer.squads = new CombatUnit[0][];
		pendingAttack = null;
		revealed = fastBuild = bagOpen = false;
		clock.visible = false;
		if (Effect.slots != null) {
			for (int i = 0; i < Effect.slots.length; i++) {
				Effect.slots[i].inUse = false;
			}
		}
	}

	/** A new level starts from nothing. */
	private static void clear() {
		start();
		unitCount = new int[4];
		activeUnits = new int[4];
		unitsByType = new int[16];
		unitsTrained = unitsLost = enemiesKilled = gathered = 0;
		upgradeLevels = new int[4][5];
		playerTechs = new int[4][4];
		nextId = 0;
		// a key combination entered before this level does not finish it
		GameCore.finished = false;
		if (GameCore.currentScreen != null) {
			GameCore.currentScreen.elapsed = 0;
		}
	}

	/** Play begins or resumes: the loading screen and menus close, the right soft key opens the menu. */
	public static void dispose() {
		ScreenFrame.clear();
		SoftKeys.setLabels(bagOpen ? 2 : 8);
	}

	/** The in-game menu opens: held keys are let go, so nothing moves on by itself on return. */
	public void pause() {
		SoftKeys.releaseKeys(-1);
		// Time spent in the menu gives no catch-up steps.
		stepTime = 0;
	}

	// -----------------------------------------------------------------------------------------
	// A frame

	public int process(int dt) {
		elapsed += dt;
		// the soft keys' own bits (key 5 shares a bit of the left soft key's 20971520)
		if (SoftKeys.isPressed(4194304) || SoftKeys.isPressed(8388608)) {
			if (!bagOpen) {
				// 29 opens the in-game menu; with the bag open, the soft key only closes the bag.
				return 29;
			}
			bagOpen = false;
			dispose();
			return 0;
		}
		if (bagOpen) {
			BagScreen.update();
			return 0;
		}
		// # opens the bag, and only while uses remain.
		if (SoftKeys.isPressed(1024) && remainingUses > 0) {
			bagOpen = true;
			dispose();
			return 0;
		}
		handleKeys();
		// Fixed 50 ms steps. For example, dt 120 gives 2 steps and carries 20 ms.
		for (stepTime += dt; stepTime >= 50; stepTime -= 50) {
			step();
		}
		stepTime = Math.min(stepTime, 200);
		for (int i = 0; i < Effect.slots.length; i++) {
			Effect e = Effect.slots[i];
			// age is in ms, so a message lasts 2.5 s.
			if (e.inUse && (e.age += dt) > 2500) {
				e.inUse = false;
			}
		}
		if (clock.visible) {
			clock.addTime(-dt);
		}
		frames++;
		// fps is the frame count of the last whole second.
		if ((fpsTime += dt) >= 1000) {
			fps = frames;
			frames = fpsTime = 0;
		}
		// 104 is the win (the first debug entry) and 103 the loss.
		if (GameCore.finished) {
			GameCore.finished = false;
			GameCore.setState(104);
		} else if ((checkTime += dt) >= 500) {
			checkTime = 0;
			if (left(false) == 0) {
				GameCore.setState(104);
			} else if (left(true) == 0 || (clock.visible && clock.remaining <= 0)) {
				GameCore.setState(103);
			}
		}
		return 0;
	}

	/** Units and buildings still standing: of player 0 (mine), or of all its enemies. */
	private static int left(boolean mine) {
		int n = 0;
		for (int i = 0; i < objects.size(); i++) {
			MapObject m = (MapObject) objects.elementAt(i);
			// Resources never count, and allies count on neither side.
			if (m.category != 3 && m.isAlive() && (mine ? m.owner == 0 : teamOf(m.owner) != teamOf(0))) {
				n++;
			}
		}
		return n;
	}

	private static void step() {
		for (int i = 0; i < units.length; i++) {
			if (units[i] != null) {
				// Units step first, then buildings, then the players' thinking.
				units[i].update(50);
			}
		}
		// Backwards, so units a building spawns, which are appended to objects, are not stepped in
		// this loop.
		for (int i = objects.size() - 1; i >= 0; i--) {
			MapObject m = (MapObject) objects.elementAt(i);
			if (m.category == 2) {
				((Building) m).update();
			}
		}
		for (int i = 0; i < players.length; i++) {
			players[i].update();
		}
		if (pendingAttack != null && !pendingAttack.isAlive()) {
			pendingAttack = null;
		}
		// 10 steps make 0.5 s of green cursor after an order.
		if (orderTime > 0) {
			orderTime--;
		}
	}

	private void handleKeys() {
		int dx = 0;
		int dy = 0;
		// One direction per frame, with up first.
		if (SoftKeys.startRepeat(256)) {
			dy = -1;
		} else if (SoftKeys.startRepeat(128)) {
			dy = 1;
		} else if (SoftKeys.startRepeat(64)) {
			dx = -1;
		} else if (SoftKeys.startRepeat(32)) {
			dx = 1;
		}
		if (dx != 0 || dy != 0) {
			// Standard controls move the cursor along the screen, the others along the map's axes.
			if (MathUtil.stage == 0) {
				// Rotates the step onto the map's axes: up (0, -1) becomes (-1, -1), and right (1,
				// 0) becomes (1, -1).
				int t = dx;
				dx = dx + dy;
				dy = dy - t;
			}
			curX = Math.max(0, Math.min(mapW - 1, curX + dx));
			curY = Math.max(0, Math.min(mapH - 1, curY + dy));
			followCursor();
		}
		if (SoftKeys.isPressed(16)) {
			select();
		} else if (SoftKeys.isPressed(1048576)) {
			// 0: all my fighters
			clearSelection();
			for (int i = 0; i < units.length; i++) {
				CombatUnit u = units[i];
				if (u != null && u.owner == 0 && u.type != 0 && u.isAlive()) {
					u.highlighted = true;
				}
			}
		} else if (SoftKeys.isPressed(512)) {
			// *: the cursor goes to the next idle worker, or else to the next of my units
			for (int n = 0; n < units.length * 2; n++) {
				// Two passes: the first only accepts idle workers, the second any unit of mine.
				// With no units the loop does not run, so the modulo never divides by zero.
				int k = (nextUnit + n) % units.length;
				CombatUnit u = units[k];
				if (u != null && u.owner == 0 && u.isAlive() && (u.isIdleWorker() || n >= units.length)) {
					curX = u.tileX;
					curY = u.tileY;
					nextUnit = k + 1;
					followCursor();
					break;
				}
			}
		}
	}

	/** 5: my unit is chosen with its group; my building trains; elsewhere the chosen units go. */
	private void select() {
		MapObject m = objectAt(curX, curY);
		if (m != null && m.category == 1 && m.owner == 0) {
			// A second 5 on a unit already chosen keeps that unit alone.
			boolean single = m.highlighted;
			clearSelection();
			m.highlighted = true;
			if (!single) {
				((CombatUnit) m).joinGroup(false);
			}
			for (int i = 0; i < units.length; i++) {
				if (units[i] != null) {
					units[i].grouped = false;
				}
			}
			return;
		}
		if (m != null && m.category == 2 && m.owner == 0) {
			Building b = (Building) m;
			int t = BUILDINGS[b.type][2];
			String name = Strings.getString(unitNames[b.faction][t]);
			if (b.train()) {
				showMessageAt(Formatter.replaceArgs(Strings.getString(570361375), new String[] {name}), curX, curY);
			} else {
				// The message follows why train refused: busy first, then money (room left), then
				// population.
				showMessageAt(Strings.getString(b.training != -1 ? 570361381 : canApply(0, 1, POPULATION) ? 570361374 : 570361377), curX, curY);
			}
			return;
		}
		// Keeps the units of one order on different cells.
		boolean[] taken = new boolean[mapW * mapH];
		for (int i = 0; i < units.length; i++) {
			CombatUnit u = units[i];
			if (u == null || !u.highlighted || !u.isAlive()) {
				continue;
			}
			orderTime = 10;
			if (m != null) {
				// Only a non-allied building or unit becomes the attack mark, never a resource.
				if (!m.isAlliedWith(0) && m.category != 3) {
					pendingAttack = m;
				}
				u.requestMove(curX, curY, true);
			} else {
				// each unit of a group gets its own free cell around the spot
				int[] c = findCell(curX, curY, 3, taken, null);
				if (c == null) {
					// When there is no free cell within 3 rings, the unit heads for the cursor
					// cell itself.
					c = new int[] {curX, curY};
				}
				taken[c[1] * mapW + c[0]] = true;
				u.requestMove(c[0], c[1], true);
			}
		}
	}

	private static void followCursor() {
		int sx = MathUtil.isoX(curX, curY) - camX;
		int sy = MathUtil.isoY(curX, curY) - camY;
		int w = AppRuntime.screenWidth;
		int h = AppRuntime.screenHeight;
		// Keeps the cursor 32 px from the sides, 40 px below the top bar and 56 px above the
		// bottom bars.
		if (sx < 32) {
			camX -= 32 - sx;
		} else if (sx > w - 32) {
			camX += sx - w + 32;
		}
		if (sy < 40) {
			camY -= 40 - sy;
		} else if (sy > h - 56) {
			camY += sy - h + 56;
		}
	}

	private static void centreCamera() {
		camX = MathUtil.isoX(curX, curY) - AppRuntime.halfWidth;
		camY = MathUtil.isoY(curX, curY) - AppRuntime.halfHeight;
	}

	/** Debug menu (58) entries: win, lose, resources, reveal, heal, fast build, fps, memory. */
	public int handleDebug(int i) {
		// no game to act on (it was quit)
		if (objects.isEmpty()) {
			return 0;
		}
		switch (i) {
		case 0:
			return 104;
		case 1:
			return 103;
		case 2:
			for (int r = 0; r < 4; r++) {
				player.stock[r] += 500;
			}
			break;
		case 3:
			revealed = !revealed;
			break;
		case 4:
			for (int k = 0; k < units.length; k++) {
				if (units[k] != null && units[k].owner == 0 && units[k].isAlive()) {
					units[k].health = units[k].getFullHealth();
				}
			}
			break;
		case 5:
			fastBuild = !fastBuild;
			break;
		case 6:
			showFps = !showFps;
			break;
		case 7:
			showMemory = !showMemory;
			break;
		}
		return 102;
	}

	// -----------------------------------------------------------------------------------------
	// Drawing

	public void paint(Graphics g) {
		if (bagOpen) {
			BagScreen.paint(g);
			return;
		}
		int w = AppRuntime.screenWidth;
		int h = AppRuntime.screenHeight;
		g.setColor(0);
		g.fillRect(0, 0, w, h);
		for (int y = 0; y < mapH; y++) {
			for (int x = 0; x < mapW; x++) {
				int sx = MathUtil.isoX(x, y) - camX;
				int sy = MathUtil.isoY(x, y) - camY;
				int i = y * mapW + x;
				// Off-screen cells and cells never seen are skipped.
				if (sx < -isoScaleX || sx > w + isoScaleX || sy < -2 * isoScaleY || sy > h || !(seen[i] || revealed)) {
					continue;
				}
				// Grass alternates two greens in a checkerboard.
				int c = terrain[i] == 1 ? 0x2A5AA8 : terrain[i] == 2 ? 0x706658 : terrain[i] == 3 ? 0x9A8A5A : ((x + y) & 1) == 0 ? 0x4C8C30 : 0x468628;
				if (!isVisible(x, y)) {
					// Seen but not now visible: each colour channel is halved.
					c = (c >> 1) & 0x7F7F7F;
				}
				g.setColor(c);
				g.fillTriangle(sx, sy, sx + isoScaleX, sy + isoScaleY, sx, sy + 2 * isoScaleY);
				g.fillTriangle(sx, sy, sx - isoScaleX, sy + isoScaleY, sx, sy + 2 * isoScaleY);
				if (terrain[i] == 2) {
					g.setColor((c >> 1) & 0x7F7F7F);
					g.fillTriangle(sx, sy - 6, sx - 10, sy + isoScaleY + 2, sx + 10, sy + isoScaleY + 2);
				}
			}
		}
		// objects, back to front
		int n = 0;
		for (int i = 0; i < objects.size(); i++) {
			MapObject m = (MapObject) objects.elementAt(i);
			int key;
			if (m.category == 1) {
				MathUtil.toScreenCoords(m.posX, m.posY, m.screenPos);
				m.screenPos[0] -= camX;
				m.screenPos[1] -= camY;
				key = (m.posX + m.posY) >> 8;
			} else {
				// Buildings and resources are drawn only on seen cells; units are always sorted
				// in.
				if (!(seen[m.tileY * mapW + m.tileX] || revealed)) {
					continue;
				}
				key = (m.tileX + m.tileY + m.size) * 48;
			}
			if (n == drawList.length) {
				MapObject[] a = new MapObject[n * 2];
				int[] b = new int[n * 2];
				System.arraycopy(drawList, 0, a, 0, n);
				System.arraycopy(drawKeys, 0, b, 0, n);
				drawList = a;
				drawKeys = b;
			}
			int j = n++;
			// An insertion sort in which equal keys keep their order in objects.
			while (j > 0 && drawKeys[j - 1] > key) {
				drawList[j] = drawList[j - 1];
				drawKeys[j] = drawKeys[j - 1];
				j--;
			}
			drawList[j] = m;
			drawKeys[j] = key;
		}
		for (int i = 0; i < n; i++) {
			MapObject m = drawList[i];
			// Clears the slot so the list holds no removed objects.
			drawList[i] = null;
			if (m.category == 1) {
				((CombatUnit) m).draw(g);
			} else if (m.category == 2) {
				((Building) m).draw(g, camX, camY);
			} else {
				((Resource) m).draw(g, MathUtil.isoX(m.tileX, m.tileY) - camX, MathUtil.isoY(m.tileX, m.tileY) + isoScaleY + 3 - camY);
			}
		}
		// the cursor
		int sx = MathUtil.isoX(curX, curY) - camX;
		int sy = MathUtil.isoY(curX, curY) - camY;
		MapObject m = objectAt(curX, curY);
		// Green just after an order, white for nothing or a resource, yellow for an ally, red for
		// an enemy.
		g.setColor(orderTime > 0 ? 0x40FF40 : m == null || m.category == 3 ? 0xFFFFFF : m.isAlliedWith(0) ? 0xFFFF40 : 0xFF4040);
		g.drawLine(sx, sy, sx + isoScaleX, sy + isoScaleY);
		g.drawLine(sx + isoScaleX, sy + isoScaleY, sx, sy + 2 * isoScaleY);
		g.drawLine(sx, sy + 2 * isoScaleY, sx - isoScaleX, sy + isoScaleY);
		g.drawLine(sx - isoScaleX, sy + isoScaleY, sx, sy);
		// floating messages rise from their tiles
		g.setFont(small);
		for (int i = 0; i < Effect.slots.length; i++) {
			Effect e = Effect.slots[i];
			if (e.inUse) {
				// Keeps the text within 2 px of the screen's edges.
				int ex = Math.max(2 + (Effect.font.stringWidth(e.text) >> 1), Math.min(w - 2 - (Effect.font.stringWidth(e.text) >> 1), MathUtil.isoX(e.tile[0], e.tile[1]) - camX));
				// Rises 1 px per 100 ms, but not above y 16, under the top bar.
				int ey = Math.max(16, MathUtil.isoY(e.tile[0], e.tile[1]) - camY - 20 - e.age / 100);
				g.setColor(0);
				g.drawString(e.text, ex + 1, ey + 1, Graphics.TOP | Graphics.HCENTER);
				Effect.font.drawString(g, e.text, ex, ey, Graphics.TOP | Graphics.HCENTER);
			}
		}
		paintHud(g, m);
	}

	private static void paintHud(Graphics g, MapObject m) {
		int w = AppRuntime.screenWidth;
		int h = AppRuntime.screenHeight;
		int fh = small.getHeight();
		g.setFont(small);
		g.setColor(0x202020);
		g.fillRect(0, 0, w, fh + 2);
		int[] colors = {0xE04040, 0x9A6A30, 0xF0D020, 0xB0B0B0};
		for (int r = 0; r < 4; r++) {
			// the clock's place is the middle (ClockDisplay draws from halfWidth)
			int x = r < 2 ? 2 + r * 38 : w - 62 + (r - 2) * 32;
			g.setColor(colors[r]);
			g.fillRect(x, 4, 6, 6);
			g.setColor(0xFFFFFF);
			g.drawString(String.valueOf(player.stock[r]), x + 8, 1, Graphics.TOP | Graphics.LEFT);
		}
		clock.render(g);
		// what is under the cursor, or the selection
		String text = null;
		// A unit is described only where it can be seen; buildings and resources always are.
		if (m != null && (isVisible(curX, curY) || m.category != 1)) {
			text = m.category == 1 ? ((CombatUnit) m).getName() : m.category == 2 ? Strings.getString(buildingNames[m.type]) : Strings.getString(570361382 + ((Resource) m).resourceType);
			text += m.category == 3 ? " " + ((Resource) m).amount : " " + m.health + "/" + m.maxHealth();
		} else {
			int sel = 0;
			for (int i = 0; i < units.length; i++) {
				if (units[i] != null && units[i].highlighted) {
					sel++;
				}
			}
			text = Formatter.replaceArgs(Strings.getString(570361386), new String[] {String.valueOf(sel), String.valueOf(unitCount[0]), String.valueOf(POPULATION)});
		}
		if (showFps || showMemory) {
			text = (showFps ? fps + "fps " : "") + (showMemory ? Runtime.getRuntime().freeMemory() / 1024 + "K" : "");
		}
		// Just above the soft-key bar.
		int y = h - SoftKeys.getBarHeight() - fh - 2;
		g.setColor(0x202020);
		g.fillRect(0, y, w, fh + 2);
		g.setColor(0xFFFFFF);
		g.drawString(text, 2, y + 1, Graphics.TOP | Graphics.LEFT);
	}

	/** The backdrop behind the bag. */
	public static void paintFrame(Graphics g) {
		Painter.drawBackdrop(g);
		g.setColor(0xC08040);
		g.drawRect(1, 1, AppRuntime.screenWidth - 3, AppRuntime.screenHeight - 3);
	}

	public static int ownerColor(int owner) {
		return owner == 0 ? 0x3070F0 : teamOf(owner) == teamOf(0) ? 0x30C0C0 : owner == 1 ? 0xE03030 : 0xE08020;
	}

	// -----------------------------------------------------------------------------------------
	// Cells, paths and visibility

	private static boolean staticWalkable(int x, int y) {
		// terrain 0 grass and 3 ford are land; 1 water and 2 rock are not
		return x >= 0 && y >= 0 && x < mapW && y < mapH && (terrain[y * mapW + x] == 0 || terrain[y * mapW + x] == 3) && cells[y * mapW + x] == null;
	}

	/** Inside the map, on land, with no building or resource on it. */
	public boolean isWalkable(int x, int y) {
		return staticWalkable(x, y);
	}

	/** A unit may step there (units pass each other; only standing ones hold a cell). */
	public boolean canEnter(int x, int y) {
		// Reservations are not checked, so moving units may pass standing ones.
		return staticWalkable(x, y);
	}

	/** A unit stands there (the cell is reserved). */
	public boolean isOccupied(int x, int y) {
		return isReserved(0, x, y);
	}

	/** The map changed (a resource was used up or changed its look): the cells are rebuilt. */
	public void invalidate() {
		// Units are skipped; only buildings and resources hold cells.
		for (int i = 0; i < cells.length; i++) {
			cells[i] = null;
		}
		for (int i = 0; i < objects.size(); i++) {
			MapObject m = (MapObject) objects.elementAt(i);
			for (int k = 0; m.category != 1 && k < m.size * m.size; k++) {
				cells[(m.tileY + k / m.size) * mapW + m.tileX + k % m.size] = m;
			}
		}
	}

	public static void removeObject(MapObject m) {
		objects.removeElement(m);
		// Any enemy object removed scores for player 0, whoever destroyed it.
		if (m.category != 3 && teamOf(m.owner) != teamOf(0)) {
			addScore(0, m.category == 1 ? unitStats[m.faction][m.type][8] : BUILDINGS[m.type][4]);
		}
		for (int i = 0; i < cells.length; i++) {
			if (cells[i] == m) {
				cells[i] = null;
			}
		}
		for (int i = 0; i < units.length; i++) {
			if (units[i] == m) {
				units[i] = null;
			} else if (units[i] != null && units[i].target == m) {
				units[i].clearTarget();
			}
		}
		if (pendingAttack == m) {
			pendingAttack = null;
		}
	}

	/**
	 * A* over the 8 neighbours (no cutting of blocked corners) from (fx, fy) to (tx, ty): the
	 * cells to walk, as x, y pairs after the start. When the goal cannot be reached, the path
	 * leads to the reachable cell nearest to it; null if there is none but the start. limit, when
	 * positive, bounds the cells looked at.
	 */
	public int[] findPath(int fx, int fy, int tx, int ty, int limit) {
		if (fx < 0 || fy < 0 || fx >= mapW || fy >= mapH) {
			return null;
		}
		int size = mapW * mapH;
		int[] cost = new int[size];
		int[] from = new int[size];
		// A cell is pushed only when a neighbour closes and lowers its cost, so each is pushed at
		// most 8 times.
		int[] open = new int[size * 8];
		boolean[] closed = new boolean[size];
		for (int i = 0; i < size; i++) {
			cost[i] = Integer.MAX_VALUE;
		}
		int start = fy * mapW + fx;
		int goal = tx >= 0 && ty >= 0 && tx < mapW && ty < mapH ? ty * mapW + tx : -1;
		cost[start] = 0;
		from[start] = -1;
		open[0] = start;
		int openN = 1;
		int best = start;
		int bestH = heuristic(fx, fy, tx, ty);
		int looked = 0;
		// Stale pops count towards limit too.
		while (openN > 0 && (limit <= 0 || looked++ < limit)) {
			int k = 0;
			// A linear scan for the lowest cost plus estimate.
			for (int i = 1; i < openN; i++) {
				int a = open[i];
				int b = open[k];
				if (cost[a] + heuristic(a % mapW, a / mapW, tx, ty) < cost[b] + heuristic(b % mapW, b / mapW, tx, ty)) {
					k = i;
				}
			}
			int c = open[k];
			open[k] = open[--openN];
			// A cell pushed more than once is handled only once.
			if (closed[c]) {
				continue;
			}
			closed[c] = true;
			int cx = c % mapW;
			int cy = c / mapW;
			int hh = heuristic(cx, cy, tx, ty);
			// The closest cell by estimate gives a path towards an unreachable goal.
			if (hh < bestH) {
				bestH = hh;
				best = c;
			}
			if (c == goal) {
				break;
			}
			for (int d = 0; d < 9; d++) {
				int nx = cx + d % 3 - 1;
				int ny = cy + d / 3 - 1;
				int ni = ny * mapW + nx;
				// d 4 is the cell itself. staticWalkable checks the bounds before closed[ni] is
				// read.
				if (d == 4 || !staticWalkable(nx, ny) || closed[ni]) {
					continue;
				}
				boolean diagonal = nx != cx && ny != cy;
				// No diagonal between two blocked side cells.
				if (diagonal && (!staticWalkable(nx, cy) || !staticWalkable(cx, ny))) {
					continue;
				}
				// 14 is about 10 times the square root of 2.
				int nc = cost[c] + (diagonal ? 14 : 10);
				if (nc < cost[ni]) {
					cost[ni] = nc;
					from[ni] = c;
					open[openN++] = ni;
				}
			}
		}
		if (best == start) {
			// The start as goal gives its own cell; otherwise nothing could be reached.
			return start == goal ? new int[] {fx, fy} : null;
		}
		int n = 0;
		for (int c = best; c != start; c = from[c]) {
			n++;
		}
		int[] path = new int[n * 2];
		for (int c = best; c != start; c = from[c]) {
			// Filled from the end, so the pairs run from the start outwards.
			path[--n * 2] = c % mapW;
			path[n * 2 + 1] = c / mapW;
		}
		return path;
	}

	private static int heuristic(int x, int y, int tx, int ty) {
		int dx = Math.abs(x - tx);
		int dy = Math.abs(y - ty);
		// Octile distance. For example, dx 3 and dy 1 give 34: 2 straight steps (20) and 1
		// diagonal (14).
		return 10 * Math.max(dx, dy) + 4 * Math.min(dx, dy);
	}

	/**
	 * The nearest cell to (x, y) within range rings: mode 0 one a unit may enter, mode 1 one no
	 * unit stands on either, mode 2 one with a resource of a type in types that a worker can
	 * stand beside. null when there is none.
	 */
	public int[] findFreeCell(int x, int y, int mode, int owner, int range, int[] types) {
		// Modes 0 and 1 become the tags -1 and -2 that cellMatches reads; owner is not used. Range
		// is capped at mapW + mapH.
		return findCell(x, y, Math.min(range, mapW + mapH), null, mode == 2 ? types : new int[] {-1 - mode});
	}

	private static int[] findCell(int x, int y, int range, boolean[] taken, int[] types) {
		for (int r = 0; r <= range; r++) {
			int best = -1;
			int bestD = Integer.MAX_VALUE;
			for (int j = y - r; j <= y + r; j++) {
				for (int i = x - r; i <= x + r; i++) {
					// Only the ring at distance r; within the ring, the smallest squared distance
					// wins.
					if ((Math.abs(i - x) != r && Math.abs(j - y) != r) || i < 0 || j < 0 || i >= mapW || j >= mapH) {
						continue;
					}
					int d = (i - x) * (i - x) + (j - y) * (j - y);
					if (d < bestD && cellMatches(i, j, taken, types)) {
						bestD = d;
						best = j * mapW + i;
					}
				}
			}
			if (best != -1) {
				return new int[] {best % mapW, best / mapW};
			}
		}
		return null;
	}

	private static boolean cellMatches(int i, int j, boolean[] taken, int[] types) {
		// null (from select) and -2 both want a land cell that no unit holds; taken adds the cells
		// already given out.
		if (types == null || types[0] == -2) {
			return staticWalkable(i, j) && !reserved[j * mapW + i] && (taken == null || !taken[j * mapW + i]);
		}
		if (types[0] == -1) {
			return staticWalkable(i, j);
		}
		MapObject m = cells[j * mapW + i];
		// A removed resource stays in cells until invalidate, so it is skipped here.
		if (!(m instanceof Resource) || m.removed || ((Resource) m).resourceType != types[0]) {
			return false;
		}
		// Any land neighbour will do; the cell itself holds the resource, so it never counts.
		for (int k = 0; k < 9; k++) {
			if (staticWalkable(i + k % 3 - 1, j + k / 3 - 1)) {
				return true;
			}
		}
		return false;
	}

	/** The cell beside building b nearest to unit u; with free, one no unit stands on. */
	public int[] approachTile(CombatUnit u, Building b, boolean free) {
		int best = -1;
		int bestD = Integer.MAX_VALUE;
		for (int j = b.tileY - 1; j <= b.tileY + b.size; j++) {
			for (int i = b.tileX - 1; i <= b.tileX + b.size; i++) {
				// The unit's own last cell counts as free even though it is reserved.
				if (staticWalkable(i, j) && (!free || !reserved[j * mapW + i] || (i == u.lastCell[0] && j == u.lastCell[1]))) {
					int d = Math.abs(i - u.tileX) + Math.abs(j - u.tileY);
					if (d < bestD) {
						bestD = d;
						best = j * mapW + i;
					}
				}
			}
		}
		// With free, no cell gives null; without it, the building's corner.
		return best == -1 ? (free ? null : new int[] {b.tileX, b.tileY}) : new int[] {best % mapW, best / mapW};
	}

	public static int factionOf(int player) {
		// Negative players read as faction 0 and team -1; others wrap at 3.
		return player < 0 ? 0 : factions[player % 3];
	}

	public static int teamOf(int player) {
		return player < 0 ? -1 : teams[player % 3];
	}

	/** Counts sight on (on) or off around (x, y) in a square of radius; cells seen once stay known. */
	public static void updateVisibility(int x, int y, int radius, boolean on) {
		for (int j = y - radius; j <= y + radius; j++) {
			for (int i = x - radius; i <= x + radius; i++) {
				// The + 1 rounds the circle out. For example, radius 3 takes offset (3, 1), where
				// 10 <= 10.
				if (i >= 0 && j >= 0 && i < mapW && j < mapH && (i - x) * (i - x) + (j - y) * (j - y) <= radius * radius + 1) {
					// A count, so overlapping sight stays until every source is taken back; each
					// on needs an off at the same point.
					vis[j * mapW + i] += on ? 1 : -1;
					seen[j * mapW + i] = true;
				}
			}
		}
	}

	public static boolean isVisible(int x, int y) {
		return revealed || (x >= 0 && y >= 0 && x < mapW && y < mapH && vis[y * mapW + x] > 0);
	}

	public static void setReserved(int layer, int x, int y, boolean on) {
		if (x >= 0 && y >= 0 && x < mapW && y < mapH) {
			reserved[y * mapW + x] = on;
		}
	}

	public static boolean isReserved(int layer, int x, int y) {
		return x >= 0 && y >= 0 && x < mapW && y < mapH && reserved[y * mapW + x];
	}

	/** 0 south, then clockwise to 7 south-east, as the move looks on screen. */
	public static int directionTo(int fx, int fy, int tx, int ty) {
		// sx and sy are the move on screen up to scale. For example, tile step (1, 0) gives sx 1
		// and sy 1, which is 7, south-east.
		int sx = (tx - fx) - (ty - fy);
		int sy = (tx - fx) + (ty - fy);
		// When one axis is more than twice the other, the direction is straight along it.
		if (Math.abs(sx) > 2 * Math.abs(sy)) {
			return sx < 0 ? 2 : 6;
		}
		if (Math.abs(sy) > 2 * Math.abs(sx)) {
			return sy < 0 ? 4 : 0;
		}
		return sx < 0 ? (sy > 0 ? 1 : 3) : (sy < 0 ? 5 : 7);
	}

	/** b within range cells of a (a building's whole footprint counts). */
	public static boolean inRange(MapObject a, MapObject b, int range) {
		// Chebyshev distance from a's tile to b's nearest footprint cell; a's own size is ignored.
		int dx = Math.max(0, Math.max(b.tileX - a.tileX, a.tileX - (b.tileX + b.size - 1)));
		int dy = Math.max(0, Math.max(b.tileY - a.tileY, a.tileY - (b.tileY + b.size - 1)));
		return Math.max(dx, dy) <= range;
	}

	/** A standing unit on the cell, else the building or resource there, else null. */
	public static MapObject objectAt(int x, int y) {
		for (int i = 0; i < units.length; i++) {
			CombatUnit u = units[i];
			if (u != null && u.tileX == x && u.tileY == y && u.isAlive()) {
				return u;
			}
		}
		return x >= 0 && y >= 0 && x < mapW && y < mapH ? cells[y * mapW + x] : null;
	}

	public static Resource resourceAt(int x, int y) {
		MapObject m = x >= 0 && y >= 0 && x < mapW && y < mapH ? cells[y * mapW + x] : null;
		return m instanceof Resource && !m.removed ? (Resource) m : null;
	}

	/** A message rising from a cell for a moment (Effect slots). */
	public static void showMessageAt(String text, int x, int y) {
		Effect.acquire(text, x, y);
	}

	public static void addResource(int player, int type, int amount) {
		if (type >= 0 && player >= 0 && player < players.length) {
			// Gathering also raises the score.
			players[player].stock[type] += amount;
			addScore(player, amount);
			if (player == 0) {
				gathered += amount;
			}
		}
	}

	public static void addScore(int player, int amount) {
		if (player >= 0 && player < players.length) {
			players[player].score += amount;
		}
	}

	public static void clearSelection() {
		for (int i = 0; i < units.length; i++) {
			if (units[i] != null && units[i].owner == 0) {
				units[i].highlighted = false;
			}
		}
	}

	// -----------------------------------------------------------------------------------------
	// Bag, objectives, results

	public static String getItemName(int item, int level) {
		return Strings.getString(itemTypes[item][0]);
	}

	/** A bag item of resources: amount of resource type joins the stock. */
	public static void applyItem(int player, int type, int amount) {
		addResource(player, type, amount);
	}

	/** True when amount more population still fits under limit. */
	public static boolean canApply(int player, int amount, int limit) {
		return unitCount[player] + amount <= limit;
	}

	/** After a bag item is used, play goes on so its effect is seen. */
	public static void refresh() {
		bagOpen = false;
		dispose();
	}

	/** Objective i: 0 open, 1 done, 2 not on this level, -1 past the last. */
	public static int getObjectiveState(int i) {
		// No session is set up.
		if (players.length == 0) {
			return -1;
		}
		switch (i) {
		case 0:
			return left(false) == 0 ? 1 : 0;
		case 1:
			return left(true) > 0 ? 1 : 0;
		case 2:
			return timeLimit > 0 ? 0 : 2;
		case 3:
			return gathered >= 300 ? 1 : 0;
		}
		return -1;
	}

	public static String getObjectiveName(int i) {
		return Strings.getString(570361388 + i);
	}

	public static String getStats() {
		int s = GameCore.currentScreen == null ? 0 : GameCore.currentScreen.elapsed / 1000;
		// For example, 125 s shows as 2:05.
		return Formatter.replaceArgs(Strings.getString(570361387), new String[] {
			s / 60 + ":" + (s % 60 < 10 ? "0" : "") + s % 60, String.valueOf(players.length > 0 ? player.score : 0),
			String.valueOf(unitsTrained), String.valueOf(unitsLost), String.valueOf(enemiesKilled)});
	}

	// -----------------------------------------------------------------------------------------
	// Save and load (record 2 of store 1, beside MathUtil's configuration in record 1)

	/** Writes the session: counters, players, resources, buildings, units (CombatUnit.save), bag, clock. */
	public static void save() {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			// The order must match loadSession field for field.
			dos.writeInt(GameCore.currentScreen.elapsed);
			dos.writeInt(nextId);
			int[] ints = {curX, curY, remainingUses, unitsTrained, unitsLost, enemiesKilled, gathered};
			MathUtil.writeIntArray(dos, ints);
			for (int p = 0; p < players.length; p++) {
				MathUtil.writeIntArray(dos, players[p].stock);
				dos.writeInt(players[p].score);
			}
			dos.writeInt(objects.size());
			for (int i = 0; i < objects.size(); i++) {
				MapObject m = (MapObject) objects.elementAt(i);
				// Written as bytes: readByte gives back values from -128 to 127, so an owner or
				// training of -1 survives.
				dos.writeByte(m.category);
				dos.writeByte(m.type);
				dos.writeByte(m.owner);
				dos.writeByte(m.tileX);
				dos.writeByte(m.tileY);
				if (m.category == 1) {
					((CombatUnit) m).save(dos);
				} else {
					// The id is saved so targets can be found again by id.
					dos.writeInt(m.id);
					dos.writeInt(m.health);
					if (m.category == 3) {
						dos.writeByte(((Resource) m).resourceType);
						dos.writeInt(((Resource) m).amount);
						dos.writeByte(((Resource) m).usedLook);
					} else {
						dos.writeByte(((Building) m).training);
						dos.writeInt(((Building) m).trainTime);
					}
				}
			}
			BagScreen.save(dos);
			clock.save(dos);
			Flags.writeRecord(1, 2, bos.toByteArray());
		} catch (IOException e) {
		}
	}

	/** Reads what save wrote, onto the map of the saved level; false when there is no session. */
	private static boolean loadSession() {
		byte[] data = Flags.readRecord(1, 2);
		if (data == null) {
			return false;
		}
		try {
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
			// Terrain only; the resources come from the save.
			buildMap(false);
			GameCore.currentScreen.elapsed = dis.readInt();
			int savedNextId = dis.readInt();
			int[] ints = MathUtil.readIntArray(dis);
			for (int p = 0; p < players.length; p++) {
				// One entry per player that setUp made, so the saved level must have the same
				// player count.
				players[p].stock = MathUtil.readIntArray(dis);
				players[p].score = dis.readInt();
			}
			for (int n = dis.readInt(); n > 0; n--) {
				int category = dis.readByte();
				int type = dis.readByte();
				int owner = dis.readByte();
				int x = dis.readByte();
				int y = dis.readByte();
				if (category == 1) {
					CombatUnit u = CombatUnit.create(type, owner);
					addUnit(u);
					u.setTile(x, y);
					u.load(dis);
					// A unit saved dead does not count as active.
					if (!u.isAlive()) {
						activeUnits[owner]--;
					}
					int px = u.posX, py = u.posY;
					u.tileX = -1;
					u.placeAt(x, y);
					// placeAt centres the unit; it goes back to where it was saved in its tile
					u.moveBy(px - u.posX, py - u.posY);
				} else {
					int id = dis.readInt();
					int health = dis.readInt();
					MapObject m;
					if (category == 3) {
						// Read in save order: resource type, then amount.
						m = new Resource(type, dis.readByte(), dis.readInt());
						((Resource) m).usedLook = dis.readByte();
					} else {
						Building b = new Building(type, owner);
						b.training = dis.readByte();
						b.trainTime = dis.readInt();
						m = b;
						if (owner == 0) {
							updateVisibility(x + 1, y + 1, b.sight(), true);
						}
					}
					addObject(m, x, y);
					// After addObject, which has given it a new id.
					m.id = id;
					m.health = health;
				}
			}
			// targets by id, once every object is back
			for (int i = 0; i < units.length; i++) {
				for (int k = 0; units[i] != null && units[i].savedTarget != -1 && k < objects.size(); k++) {
					if (((MapObject) objects.elementAt(k)).id == units[i].savedTarget) {
						units[i].target = (MapObject) objects.elementAt(k);
					}
				}
			}
			BagScreen.open(bagLevel, Math.min(2, bagLevel + 1));
			BagScreen.load(dis);
			clock.load(dis);
			// Last, since addObject and addUnit raised nextId while loading.
			nextId = savedNextId;
			curX = ints[0];
			curY = ints[1];
			remainingUses = ints[2];
			unitsTrained = ints[3];
			unitsLost = ints[4];
			enemiesKilled = ints[5];
			gathered = ints[6];
			return true;
		} catch (Exception e) {
			// Any read failure sets the level up afresh, and the false return makes update build a
			// new map.
			clear();
			setUp();
			return false;
		}
	}
}
