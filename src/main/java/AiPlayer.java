/**
 * A player of the game. Player 0 is the person; the others are computer players, which send idle
 * workers to gather up to their quotas, train units, and send squads of idle fighters to attack
 * the nearest enemy building (goalX, goalY).
 */
public final class AiPlayer implements GameData {
	/** The squads sent to attack, of every computer player. */
	public static CombatUnit[][] squads = new CombatUnit[0][];

	/**
	 * The player number: the owner value of its units and buildings, and its place in
	 * GameScreen.players.
	 */
	public int index;
	/** 0 while it attacks or may attack, 1 while it only gathers and builds up between attacks. */
	public int state;
	/**
	 * -1 until attack() picks a goal; attack() is the only place that sets it.
	 */
	public int goalX = -1;
	public int goalY = -1;
	/** What it still wants of each resource before it asks for more. */
	public int[] quota = new int[4];
	/** Food, wood, gold, stone in stock. */
	public int[] stock = new int[4];
	public int score;
	public boolean computer;
	private int[] aiLevel;
	private int thinkTime;
	/**
	 * Counted in 50 ms steps, while trainTime counts think rounds, that is seconds.
	 */
	private int attackTime;
	private int trainTime;

	public AiPlayer(int index, boolean computer, int aiRow) {
		this.index = index;
		this.computer = computer;
		aiLevel = AI_LEVELS[aiRow];
		// Hard (the difficulty choice 1) attacks sooner and with more.
		attackTime = aiLevel[0] * 20 * (MathUtil.difficulty == 1 ? 2 : 3) / 3;
		state = 1;
	}

	/** True while a unit of this player in the squad still stands. */
	public boolean controls(CombatUnit[] squad) {
		for (int i = 0; i < squad.length; i++) {
			if (squad[i] != null && squad[i].owner == index && squad[i].isAlive()) {
				return true;
			}
		}
		return false;
	}

	/** Bag item: count units of unitType appear beside this player's first building or unit. */
	public void useItem(int unitType, int count, boolean join) {
		int[] at = GameScreen.homeOf(index);
		for (int i = 0; i < count; i++) {
			CombatUnit u = GameScreen.spawn(unitType, index, at[0], at[1]);
			if (u != null && join && index == 0) {
				u.highlighted = true;
			}
		}
	}

	/** One 50 ms step; a computer player thinks once a second. */
	public void update() {
		if (!computer) {
			return;
		}
		if (attackTime > 0) {
			attackTime--;
		}
		// 1 only while no goal is set and the attack wait still runs.
		state = goalX == -1 && attackTime > 0 ? 1 : 0;
		// 20 steps of 50 ms make the one-second think interval.
		if (++thinkTime < 20) {
			return;
		}
		thinkTime = 0;
		// An all-zero quota is refilled, so gather() always has a ranking to follow.
		if (quota[0] + quota[1] + quota[2] + quota[3] == 0) {
			quota[0] = 120;
			quota[1] = 80;
			quota[2] = 60;
			quota[3] = 20;
		}
		int army = 0;
		CombatUnit[] all = GameScreen.units;
		for (int i = 0; i < all.length; i++) {
			CombatUnit u = all[i];
			if (u == null || u.owner != index || !u.isAlive()) {
				continue;
			}
			if (u.type == 0) {
				if (u.state == 0 && u.target == null) {
					gather(u);
				}
			} else if (u.state == 0 && u.target == null) {
				army++;
			}
		}
		// aiLevel[3] is in think rounds: with 12 it trains every 12 s.
		if (++trainTime >= aiLevel[3]) {
			trainTime = 0;
			train();
		}
		// Idle fighters only. For example, row 0 on difficulty 1 needs 3 + 1 = 4 of them.
		if (goalX == -1 && attackTime == 0 && army >= aiLevel[1] + MathUtil.difficulty) {
			attack();
		}
	}

	/** Sends a worker to the nearest resource of the kind most wanted that can be found. */
	private void gather(CombatUnit u) {
		boolean[] tried = new boolean[4];
		for (int n = 0; n < 4; n++) {
			int best = -1;
			for (int r = 0; r < 4; r++) {
				// Strict > means a tie goes to the lower resource index, so food comes first.
				if (!tried[r] && (best == -1 || quota[r] > quota[best])) {
					best = r;
				}
			}
			tried[best] = true;
			// Mode 2 looks for a reachable resource of type best within 48 rings; when none is
			// found, the next most wanted type is tried.
			int[] tile = MapObject.map.findFreeCell(u.tileX, u.tileY, 2, -1, 48, new int[] {best});
			if (tile != null) {
				u.requestMove(tile[0], tile[1], false);
				return;
			}
		}
	}

	/** Each building that is free trains its unit; workers only up to six. */
	private void train() {
		int workers = 0;
		for (int i = 0; i < GameScreen.units.length; i++) {
			CombatUnit u = GameScreen.units[i];
			if (u != null && u.owner == index && u.type == 0 && u.isAlive()) {
				workers++;
			}
		}
		for (int i = 0; i < GameScreen.objects.size(); i++) {
			MapObject m = (MapObject) GameScreen.objects.elementAt(i);
			// Category 2 is a building. Type 0 trains workers, so it trains only while fewer than
			// six workers live.
			if (m.category == 2 && m.owner == index && (m.type != 0 || workers < 6)) {
				((Building) m).train();
			}
		}
	}

	/** The idle fighters form a squad and go for the enemy building nearest to this player's home. */
	private void attack() {
		int[] home = GameScreen.homeOf(index);
		MapObject goal = null;
		int bestD = Integer.MAX_VALUE;
		for (int i = 0; i < GameScreen.objects.size(); i++) {
			MapObject m = (MapObject) GameScreen.objects.elementAt(i);
			if (m.category != 3 && m.isAlive() && GameScreen.teamOf(m.owner) != GameScreen.teamOf(index)) {
				// Non-buildings get +6, so a unit is chosen over a building only when it is more
				// than 6 tiles nearer. Category 3 (resources) is never a goal.
				int d = Math.abs(m.tileX - home[0]) + Math.abs(m.tileY - home[1]) + (m.category == 2 ? 0 : 6);
				if (d < bestD) {
					bestD = d;
					goal = m;
				}
			}
		}
		if (goal == null) {
			return;
		}
		int n = 0;
		// Sized to hold every unit; the slots after n stay null, and controls() skips them.
		CombatUnit[] squad = new CombatUnit[GameScreen.units.length];
		for (int i = 0; i < GameScreen.units.length; i++) {
			CombatUnit u = GameScreen.units[i];
			if (u != null && u.owner == index && u.type != 0 && u.isAlive() && u.state == 0 && u.target == null) {
				squad[n++] = u;
			}
		}
		// Grown by one squad per attack; the array is shared by all computer players.
		CombatUnit[][] s = new CombatUnit[squads.length + 1][];
		System.arraycopy(squads, 0, s, 0, squads.length);
		s[squads.length] = squad;
		squads = s;
		goalX = goal.tileX;
		goalY = goal.tileY;
		for (int i = 0; i < n; i++) {
			squad[i].requestMove(goalX, goalY, true);
		}
		// For example, aiLevel[2] = 100 gives 2000 steps, that is 100 s to the next attack.
		attackTime = aiLevel[2] * 20;
	}
}
