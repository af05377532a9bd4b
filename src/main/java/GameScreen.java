import javax.microedition.lcdui.Graphics;

/** Skeleton: the game session. The game issue fills it. */
public final class GameScreen implements GameData {
	public static int isoScaleX = 24;
	public static int isoScaleY = 12;
	public static int level;
	public static CombatUnit[] units = new CombatUnit[0];
	public static AiPlayer[] players = new AiPlayer[0];
	public static AiPlayer player;
	public static int[] unitCount = new int[4];
	public static int[] activeUnits = new int[4];
	public static int[] unitsByType = new int[16];
	public static int unitsTrained;
	public static int unitsLost;
	public static int enemiesKilled;
	public static int[][] upgradeLevels = new int[4][5];
	public static int[][] playerTechs = new int[4][4];
	public static Object pendingAttack;
	public static int remainingUses;
	public static boolean saveDisabled;
	public static Sprite[] itemIcons;
	public static Sprite separator;
	public static int iconSize = 20;
	public static int iconStep = 20;

	public int elapsed;

	public void load(int step) {
	}

	public void update(int step) {
	}

	public int process(int dt) {
		return 0;
	}

	public void paint(Graphics g) {
	}

	public void pause() {
	}

	public int handleDebug(int i) {
		return 0;
	}

	public int[] findPath(int fx, int fy, int tx, int ty, int limit) {
		return null;
	}

	public int[] findFreeCell(int x, int y, int mode, int owner, int range, int[] types) {
		return null;
	}

	public int[] approachTile(CombatUnit u, Building b, boolean free) {
		return new int[] {b.tileX, b.tileY};
	}

	public boolean canEnter(int x, int y) {
		return false;
	}

	public boolean isWalkable(int x, int y) {
		return false;
	}

	public boolean isOccupied(int x, int y) {
		return false;
	}

	public void invalidate() {
	}

	public static void start() {
	}

	public static void dispose() {
	}

	public static void save() {
	}

	public static int getKeyState(int i) {
		return -1;
	}

	public static String getKeyName(int i) {
		return "";
	}

	public static String getStats() {
		return "";
	}

	public static String getItemName(int item, int level) {
		return Strings.getString(itemTypes[item][0]);
	}

	public static int factionOf(int player) {
		return 0;
	}

	public static int teamOf(int player) {
		return player;
	}

	public static void updateVisibility(int x, int y, int radius, boolean on) {
	}

	public static boolean isVisible(int x, int y) {
		return true;
	}

	public static void setReserved(int layer, int x, int y, boolean on) {
	}

	public static boolean isReserved(int layer, int x, int y) {
		return false;
	}

	public static int directionTo(int fx, int fy, int tx, int ty) {
		return 0;
	}

	public static boolean inRange(MapObject a, MapObject b, int range) {
		return false;
	}

	public static MapObject objectAt(int x, int y) {
		return null;
	}

	public static Resource resourceAt(int x, int y) {
		return null;
	}

	public static void showMessageAt(String text, int x, int y) {
	}

	public static void addResource(int player, int type, int amount) {
	}

	public static void addScore(int player, int amount) {
	}

	public static void clearSelection() {
	}

	public static void applyItem(int player, int type, int amount) {
	}

	public static boolean canApply(int player, int amount, int limit) {
		return false;
	}

	public static void refresh() {
	}

	public static void paintFrame(Graphics g) {
	}
}
