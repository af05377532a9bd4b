import javax.microedition.lcdui.Graphics;

/**
 * Skeleton: something that stands on the map (unit, building, resource). The game issue fills it.
 */
public class MapObject implements GameData {
	public static GameScreen map;

	public int id;
	public int category;
	public int type;
	public int owner;
	public int faction;
	public int size;
	public int tileX;
	public int tileY;
	public int posX;
	public int posY;
	public int health;
	public int state;
	public MapObject target;
	public int savedTarget = -1;
	public int[] targetTile = new int[2];
	public int[] screenPos = new int[2];
	public boolean highlighted;
	public int actionCooldown;
	public int hitTimer;
	public int regenTimer;
	public int woundTimer;
	public int searchCooldown;

	public MapObject(int category) {
		this.category = category;
	}

	public void setState(int s) {
		state = s;
	}

	public void clearTarget() {
		target = null;
	}

	public boolean isOwnedBy(int player) {
		return owner == player;
	}

	public void setTile(int x, int y) {
		tileX = x;
		tileY = y;
		posX = MathUtil.tileToPixel(x);
		posY = MathUtil.tileToPixel(y);
	}

	public void moveBy(int dx, int dy) {
		posX += dx;
		posY += dy;
		tileX = MathUtil.pixelToTile(posX);
		tileY = MathUtil.pixelToTile(posY);
	}

	public void drawOverlay(Graphics g) {
	}

	public boolean isDashing() {
		return false;
	}

	public boolean canAttack() {
		return false;
	}

	public MapObject findNearestEnemy() {
		return null;
	}

	public boolean canRecover() {
		return false;
	}

	public boolean isAlliedWith(int player) {
		return GameScreen.teamOf(owner) == GameScreen.teamOf(player);
	}

	public boolean isResource() {
		return category == 3;
	}

	public boolean isAlive() {
		return health > 0;
	}

	public int getKind() {
		return 0;
	}

	public void damage(MapObject source, int amount) {
		health -= amount;
	}

	public void startAction() {
	}

	public void finishAction() {
	}

	public void remove() {
	}
}
