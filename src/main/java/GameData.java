/**
 * The game's constant tables. String ids from 570361344 on are the game's own texts
 * (src/main/data/strings-game.txt).
 */
public interface GameData {
	/**
	 * Campaign levels: map, name, time limit in seconds (0 none), start position (START_POSITIONS
	 * row), the player's setup, the enemy's setup (SETUPS rows), AI row (AI_LEVELS).
	 */
	int[][] LEVELS = {
		{0, 570361344, 0, 0, 1, 2, 0},
		{1, 570361345, 480, 1, 1, 3, 1},
	};

	/** Scenarios (modes 1, 2 and 4): map, name, most players, setup, enemy setup, AI row. */
	int[][] SCENARIOS = {
		{0, 570361346, 3, 0, 0, 1},
		{1, 570361347, 3, 0, 0, 2},
	};

	/** Missions (mode 3): map, name, players, time limit in seconds, setup, enemy setup, AI row. */
	int[][] MISSIONS = {
		{0, 570361348, 2, 360, 6, 2, 2},
		{1, 570361349, 2, 0, 5, 3, 1},
	};

	/** The game mode of each row of the variant list. */
	int[] MODES = {0, 1, 2, 3, 4, 4};

	/** Start positions: the player's base corner and the first enemy's (map corners 0 to 2). */
	int[][] START_POSITIONS = {
		{0, 1},
		{0, 2},
		{1, 0},
	};

	/**
	 * Per control mode and variant: the sides (factions) of the three players, -1 where there is
	 * no third. Players on player 0's side are its allies.
	 */
	int[][][] VARIANTS = {
		{{0, 1, -1}, {1, 0, -1}, {0, 1, 1}, {1, 0, 0}, {0, 0, 1}, {1, 1, 0}},
		{{0, 1, -1}, {1, 0, -1}, {0, 1, 1}, {1, 0, 0}, {0, 0, 1}, {1, 1, 0}},
		{{0, 1, -1}, {1, 0, -1}, {0, 1, 1}, {1, 0, 0}, {0, 0, 1}, {1, 1, 0}},
	};

	/** Level tables per mode (MathUtil.setLevel): map, bag level, kind (2 gives the short help list). */
	int[][] LEVELS_MODE_0 = {
		{0, 0, 2},
		{1, 1, 2},
	};

	/**
	 * setUp tells the lists apart by reference (contains uses ==), so a level chosen from this
	 * array uses MISSIONS; kind 1.
	 */
	int[][] LEVELS_MODE_3 = {
		{0, 1, 1},
		{1, 2, 1},
	};

	/**
	 * A level chosen from this array uses SCENARIOS and a chosen player count; any other table
	 * uses LEVELS.
	 */
	int[][] LEVELS_DEFAULT = {
		{0, 0, 1},
		{1, 1, 1},
	};

	/** Bag group titles; entry 1 also titles the objectives page. */
	int[] tabTitleIds = {570361350, 570361351, 570361352};

	/**
	 * Maps, one string per row: '.' grass, '~' water, '^' rock, '=' ford (walkable), 'T' tree,
	 * 'P' pine, 'B' berries, 'G' gold, 'S' stone, '1' to '3' the base corners 0 to 2.
	 */
	String[][] MAPS = {
		{
			"TTTTTTT.....TTTTTTTT",
			"TT.........~~....TTT",
			"T..BB......~~.....TT",
			"T..1.......~~..3...T",
			"T..........~~......T",
			"T.G........==....B.T",
			"T..........~~......T",
			"TT...PP....~~....G.T",
			"T....PP....~~......T",
			"T..........==......T",
			"T..S.......~~......T",
			"T..........~~....S.T",
			"TT.........~~.....TT",
			"T.....^^...==......T",
			"T.....^^...~~..BB..T",
			"T..........~~......T",
			"T..........~~...2..T",
			"TT..G......~~......T",
			"TTT........~~....TTT",
			"TTTTTTT....~~.TTTTTT",
		},
		{
			"^^^^^^^^^^^^^^^^^^^^",
			"^..TT.......^^..PPP^",
			"^.1.........^^...B.^",
			"^...B.......^^..3..^",
			"^..G........^^.....^",
			"^...........==.....^",
			"^TT.........^^...G.^",
			"^TT..^^^^...^^.....^",
			"^....^^^^.........T^",
			"^...........^^....T^",
			"^.S.........^^.....^",
			"^^^^^^..^^^^^^..^^^^",
			"^..........B.......^",
			"^.TT...............^",
			"^.TT....G......S...^",
			"^.............2....^",
			"^...B..............^",
			"^PPP.........TT....^",
			"^PPP.........TT....^",
			"^^^^^^^^^^^^^^^^^^^^",
		},
	};

	/**
	 * Resources by map letter: letter, Resource.type (its look), resource type (0 food, 1 wood,
	 * 2 gold, 3 stone), amount.
	 */
	int[][] RESOURCES = {
		{'T', 1, 1, 60},
		{'P', 7, 1, 80},
		{'G', 3, 2, 200},
		{'S', 5, 3, 150},
		{'B', 8, 0, 100},
	};

	/**
	 * Start setups: town centre, barracks, archery range, stable, workers, swordsmen, archers,
	 * horsemen, heroes, then food, wood, gold, stone.
	 */
	int[][] SETUPS = {
		{1, 0, 0, 0, 3, 1, 0, 0, 0, 150, 100, 50, 50},
		{1, 1, 0, 0, 4, 2, 1, 0, 1, 150, 100, 60, 50},
		{1, 1, 0, 0, 3, 2, 1, 0, 0, 100, 100, 50, 0},
		{1, 1, 1, 0, 4, 3, 2, 1, 0, 150, 150, 80, 50},
		{1, 1, 1, 1, 4, 4, 3, 2, 0, 500, 500, 300, 300},
		{0, 0, 0, 0, 0, 3, 2, 0, 1, 0, 0, 0, 0},
		{0, 1, 0, 0, 2, 4, 3, 1, 1, 100, 50, 60, 0},
	};

	/** Computer players: first attack after s, squad size, next attack after s, train every s. */
	int[][] AI_LEVELS = {
		{150, 3, 100, 12},
		{100, 4, 80, 10},
		{70, 5, 60, 8},
	};

	/** Buildings: footprint, health, unit trained, sight, score. */
	int[][] BUILDINGS = {
		{2, 400, 0, 4, 50},
		{2, 300, 1, 3, 30},
		{2, 300, 2, 3, 30},
		{2, 300, 3, 3, 30},
	};

	/**
	 * Indexed by Building.type, the row of BUILDINGS.
	 */
	int[] buildingNames = {570361370, 570361371, 570361372, 570361373};

	/** The most units a player may have. */
	int POPULATION = 35;

	/**
	 * Per faction and unit type (type 8 shifted by the mode): health, attack, speed (1/256 pixel
	 * per 50 ms step), max health, range, sight, ticks between strokes, food, score, wood, gold.
	 * Villagers (type 0) have no attack: they gather, so an enemy is no target for them.
	 */
	int[][][] unitStats = {
		{
			{50, 0, 576, 50, 1, 3, 10, 50, 5, 0, 0},
			{80, 8, 576, 80, 1, 3, 16, 60, 10, 0, 20},
			{60, 6, 576, 60, 3, 4, 18, 40, 10, 40, 10},
			{90, 10, 768, 90, 1, 3, 14, 80, 15, 0, 40},
			{60, 3, 576, 60, 1, 3, 16, 50, 5, 0, 0},
			{60, 3, 576, 60, 1, 3, 16, 50, 5, 0, 0},
			{60, 3, 576, 60, 1, 3, 16, 50, 5, 0, 0},
			{60, 3, 576, 60, 1, 3, 16, 50, 5, 0, 0},
			{150, 14, 640, 150, 1, 4, 14, 200, 50, 0, 100},
			{150, 14, 640, 150, 1, 4, 14, 200, 50, 0, 100},
			{180, 16, 640, 180, 1, 4, 14, 200, 50, 0, 100},
			{150, 14, 640, 150, 1, 4, 14, 200, 50, 0, 100},
			{200, 18, 640, 200, 1, 5, 12, 200, 50, 0, 100},
		},
		{
			{50, 0, 576, 50, 1, 3, 10, 50, 5, 0, 0},
			{85, 7, 576, 85, 1, 3, 16, 60, 10, 0, 20},
			{55, 7, 576, 55, 3, 4, 18, 40, 10, 40, 10},
			{85, 11, 768, 85, 1, 3, 14, 80, 15, 0, 40},
			{60, 3, 576, 60, 1, 3, 16, 50, 5, 0, 0},
			{60, 3, 576, 60, 1, 3, 16, 50, 5, 0, 0},
			{60, 3, 576, 60, 1, 3, 16, 50, 5, 0, 0},
			{60, 3, 576, 60, 1, 3, 16, 50, 5, 0, 0},
			{150, 14, 640, 150, 1, 4, 14, 200, 50, 0, 100},
			{150, 14, 640, 150, 1, 4, 14, 200, 50, 0, 100},
			{180, 16, 640, 180, 1, 4, 14, 200, 50, 0, 100},
			{150, 14, 640, 150, 1, 4, 14, 200, 50, 0, 100},
			{200, 18, 640, 200, 1, 5, 12, 200, 50, 0, 100},
		},
	};

	/** Kind of each unit type: 0 worker, 1 foot, 2 archer, 3 rider, 4 hero. */
	int[] unitKinds = {0, 1, 2, 3, 1, 1, 1, 1, 4};

	/**
	 * Per faction and unit type, in the row order of unitStats; types 4 to 7 share type 1's name.
	 */
	int[][] unitNames = {
		{570361353, 570361354, 570361355, 570361356, 570361354, 570361354, 570361354, 570361354, 570361357},
		{570361353, 570361354, 570361355, 570361356, 570361354, 570361354, 570361354, 570361354, 570361357},
	};

	/** Per unit type and faction: the speed of unitStats. */
	int[][] unitSpeeds = {{576, 576}, {576, 576}, {576, 576}, {768, 768}, {576, 576}, {576, 576}, {576, 576}, {576, 576}, {640, 640}};

	/** Grid animation set of each faction's unit types; -1 where the faction has none. */
	int[][] spriteIds = {
		{0, 1, 2, 3, -1, -1, -1, -1, 4},
		{5, 6, 7, 8, -1, -1, -1, -1, 9},
	};

	/** Per faction, unit kind and upgrade level: percent bonuses. */
	int[][][] healthBonus = {{{0, 10, 20}, {0, 10, 20}, {0, 10, 20}, {0, 10, 20}, {0, 10, 20}}, {{0, 10, 20}, {0, 10, 20}, {0, 10, 20}, {0, 10, 20}, {0, 10, 20}}};

	/**
	 * Laid out like healthBonus: faction, unit kind (unitKinds), upgrade level 0 to 2.
	 */
	int[][][] attackBonus = {{{0, 10, 20}, {0, 10, 20}, {0, 10, 20}, {0, 10, 20}, {0, 10, 20}}, {{0, 10, 20}, {0, 10, 20}, {0, 10, 20}, {0, 10, 20}, {0, 10, 20}}};

	/** Per faction, unit type and target kind: percent damage bonus. */
	int[][][] damageBonus = {
		{{0, 0, 0, 0, 0}, {0, 0, 0, 25, 0}, {0, 25, 0, 0, 0}, {0, 0, 25, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}},
		{{0, 0, 0, 0, 0}, {0, 0, 0, 25, 0}, {0, 25, 0, 0, 0}, {0, 0, 25, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}},
	};

	/** Per faction and resource type: extra amount per gathering stroke. */
	int[][] gatherBonus = {{1, 1, 1, 1}, {1, 1, 1, 1}};

	/** Per campaign level and faction: the hero's name. */
	int[][] heroNames = {{570361357, 570361357}, {570361357, 570361357}};

	/**
	 * Per unit kind and direction (0 south, then clockwise: south-west, west, north-west, north,
	 * north-east, east, south-east): animation and transform (2 mirrors the west-facing art).
	 */
	int[][][] idleAnims = {
		{{0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 2}, {0, 2}, {0, 2}},
		{{0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 2}, {0, 2}, {0, 2}},
		{{0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 2}, {0, 2}, {0, 2}},
		{{0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 2}, {0, 2}, {0, 2}},
		{{0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 2}, {0, 2}, {0, 2}},
	};

	/**
	 * Laid out like idleAnims with animation 1; directions 5 to 7 use transform 2, the mirrored
	 * art.
	 */
	int[][][] moveAnims = {
		{{1, 0}, {1, 0}, {1, 0}, {1, 0}, {1, 0}, {1, 2}, {1, 2}, {1, 2}},
		{{1, 0}, {1, 0}, {1, 0}, {1, 0}, {1, 0}, {1, 2}, {1, 2}, {1, 2}},
		{{1, 0}, {1, 0}, {1, 0}, {1, 0}, {1, 0}, {1, 2}, {1, 2}, {1, 2}},
		{{1, 0}, {1, 0}, {1, 0}, {1, 0}, {1, 0}, {1, 2}, {1, 2}, {1, 2}},
		{{1, 0}, {1, 0}, {1, 0}, {1, 0}, {1, 0}, {1, 2}, {1, 2}, {1, 2}},
	};

	/**
	 * Laid out like idleAnims with animation 2; directions 5 to 7 are mirrored.
	 */
	int[][][] attackAnims = {
		{{2, 0}, {2, 0}, {2, 0}, {2, 0}, {2, 0}, {2, 2}, {2, 2}, {2, 2}},
		{{2, 0}, {2, 0}, {2, 0}, {2, 0}, {2, 0}, {2, 2}, {2, 2}, {2, 2}},
		{{2, 0}, {2, 0}, {2, 0}, {2, 0}, {2, 0}, {2, 2}, {2, 2}, {2, 2}},
		{{2, 0}, {2, 0}, {2, 0}, {2, 0}, {2, 0}, {2, 2}, {2, 2}, {2, 2}},
		{{2, 0}, {2, 0}, {2, 0}, {2, 0}, {2, 0}, {2, 2}, {2, 2}, {2, 2}},
	};

	/** Per bag level and group: the item types in the bag (four per group, the row's width). */
	int[][][] bagItemIds = {
		{{3, 0, 1, 2}, {4, 5, 6, 7}, {0, 4, 1, 5}},
		{{3, 0, 1, 2}, {4, 5, 6, 7}, {2, 6, 1, 7}},
		{{0, 1, 2, 3}, {4, 5, 6, 7}, {2, 6, 3, 4}},
	};

	/** Per group and slot: count, remaining uses (-1 unlimited). */
	int[][][] bagItemData = {
		{{2, 1}, {3, 1}, {2, 1}, {1, 1}},
		{{100, 1}, {100, 1}, {50, 1}, {50, 1}},
		{{4, 1}, {150, 1}, {3, 1}, {20, -1}},
	};

	/** Uses of the bag per bag level. */
	int[] bagUses = {3, 3, 4};

	/** Per item type: name, use (1 units join, 7 resources), -, -, unit type or resource type. */
	int[][] itemTypes = {
		{570361358, 1, 0, 0, 1},
		{570361359, 1, 0, 0, 2},
		{570361360, 1, 0, 0, 3},
		{570361361, 1, 0, 0, 0},
		{570361362, 7, 0, 0, 0},
		{570361363, 7, 0, 0, 1},
		{570361364, 7, 0, 0, 2},
		{570361365, 7, 0, 0, 3},
	};

	/** Per bag level and unit type: a row whose field 8 is the population one unit takes. */
	int[][][] levelData = {
		{{0, 0, 0, 0, 0, 0, 0, 0, 1}, {0, 0, 0, 0, 0, 0, 0, 0, 1}, {0, 0, 0, 0, 0, 0, 0, 0, 1}, {0, 0, 0, 0, 0, 0, 0, 0, 2}},
		{{0, 0, 0, 0, 0, 0, 0, 0, 1}, {0, 0, 0, 0, 0, 0, 0, 0, 1}, {0, 0, 0, 0, 0, 0, 0, 0, 1}, {0, 0, 0, 0, 0, 0, 0, 0, 2}},
		{{0, 0, 0, 0, 0, 0, 0, 0, 1}, {0, 0, 0, 0, 0, 0, 0, 0, 1}, {0, 0, 0, 0, 0, 0, 0, 0, 1}, {0, 0, 0, 0, 0, 0, 0, 0, 2}},
	};
}
