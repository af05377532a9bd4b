import javax.microedition.lcdui.Graphics;

/**
 * Something that stands on the map: a unit (category 1), a building (2) or a resource (3).
 * Positions are 8.8 fixed point in a world of 48-pixel tiles; tileX and tileY follow them.
 */
public class MapObject implements GameData {
	/** The session whose path-finding and cell queries the objects use. */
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
	/** The id of the target of a loaded unit, resolved to target once every object is loaded. */
	public int savedTarget = -1;
	public int[] targetTile = new int[2];
	public int[] screenPos = new int[2];
	public boolean highlighted;
	public boolean removed;
	public int actionCooldown;
	public int hitTimer;
	public int regenTimer;
	public int woundTimer;
	public int searchCooldown;

	public MapObject(int category) {
		this.category = category;
		size = 1;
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

	/** The health bar, in the owner's colour, while hurt or selected; white for a moment when hit. */
	public void drawOverlay(Graphics g) {
		int max = maxHealth();
		// Resources never get a bar, and an unhurt object gets one only while highlighted.
		if (category == 3 || max <= 0 || (health >= max && !highlighted)) {
			return;
		}
		// The bar widens with size: 16 pixels for size 1, 24 for size 2.
		int w = 8 + 8 * size;
		int x = screenPos[0] - (w >> 1);
		int y = screenPos[1] - (category == 2 ? 34 : 27);
		g.setColor(0);
		g.fillRect(x - 1, y - 1, w + 2, 4);
		g.setColor(hitTimer > 0 ? 0xFFFFFF : GameScreen.ownerColor(owner));
		// Negative health is clamped so the bar is never drawn backwards; health 30 of 60 at width
		// 16 fills 8 pixels.
		g.fillRect(x, y, Math.max(0, health) * w / max, 2);
	}

	/** A unit's full health (CombatUnit.getFullHealth, with its bonus); buildings override; 0 for the rest. */
	public int maxHealth() {
		// Every category 1 object must be a CombatUnit or this cast fails.
		return category == 1 ? ((CombatUnit) this).getFullHealth() : 0;
	}

	/** Computer players' units hunt further: gatherers for resources, fighters while an attack runs. */
	public boolean isDashing() {
		// Owner 0 never dashes.
		return owner != 0 && (type == 0 || GameScreen.players[owner].goalX != -1);
	}

	public boolean canAttack() {
		return category == 1 && type != 0;
	}

	/** The nearest living unit or building of another team, or null. */
	public MapObject findNearestEnemy() {
		MapObject best = null;
		int bestD = Integer.MAX_VALUE;
		for (int i = 0; i < GameScreen.objects.size(); i++) {
			MapObject m = (MapObject) GameScreen.objects.elementAt(i);
			// Distance counts a diagonal step as one tile. The strict comparison keeps the
			// earliest of equally near objects. Type 11 buildings are never chosen.
			if (m.category != 3 && m.isAlive() && !m.removed && !isAlliedWith(m.owner) && (m.category != 2 || m.type != 11)) {
				int d = Math.max(Math.abs(m.tileX - tileX), Math.abs(m.tileY - tileY));
				if (d < bestD) {
					bestD = d;
					best = m;
				}
			}
		}
		return best;
	}

	/** Heroes get up again once they have regained half their health. */
	public boolean canRecover() {
		return category == 1 && type == 8;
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

	/**
	 * Takes damage: the health bar flashes and regeneration waits; at zero a unit goes down
	 * (CombatUnit.die) and a building is destroyed.
	 */
	public void damage(MapObject source, int amount) {
		// Dead objects ignore further hits, so die and remove run only once.
		if (!isAlive()) {
			return;
		}
		health -= amount;
		hitTimer = 3;
		regenTimer = 60;
		if (category == 1) {
			CombatUnit u = (CombatUnit) this;
			if (health <= 0) {
				health = 0;
				u.die();
				// A unit that goes down waits 40 instead of the 60 set above.
				regenTimer = 40;
				u.clearTarget();
			}
		} else if (health <= 0) {
			remove();
		}
	}

	/** A stroke (blow or gathering) starts: the next one waits the unit's stroke time. */
	public void startAction() {
		// Index 6 of the stats row holds the stroke time for this faction and type.
		actionCooldown = unitStats[faction][type][6];
	}

	/** The stroke is over; nothing more follows it here. */
	public void finishAction() {
	}

	/** Takes the object off the map for good. */
	public void remove() {
		// The flag makes repeated calls harmless, so removeObject sees each object once.
		if (!removed) {
			removed = true;
			highlighted = false;
			GameScreen.removeObject(this);
		}
	}
}
