import javax.microedition.lcdui.Graphics;

/**
 * A building: a square footprint of size tiles from (tileX, tileY); it can be attacked and
 * destroyed, and trains the unit type of its row in BUILDINGS.
 */
public final class Building extends MapObject {
	/** The unit in training (-1 none) and the 50 ms steps it still needs. */
	public int training = -1;
	/**
	 * The steps left before the unit in training appears.
	 */
	public int trainTime;

	public Building(int type, int owner) {
		super(2);
		this.type = type;
		this.owner = owner;
		faction = GameScreen.factionOf(owner);
		size = BUILDINGS[type][0];
		health = BUILDINGS[type][1];
	}

	public int maxHealth() {
		return BUILDINGS[type][1];
	}

	public int sight() {
		return BUILDINGS[type][3];
	}

	/** Starts training one unit if the owner can pay for it and has room; false otherwise. */
	public boolean train() {
		// Fields 7, 9 and 10 of unitStats are food, wood and gold; no stone is charged.
		int unit = BUILDINGS[type][2];
		int[] stock = GameScreen.players[owner].stock;
		int[] cost = unitStats[faction][unit];
		// One unit at a time.
		if (training != -1) {
			return false;
		}
		if (stock[0] < cost[7] || stock[1] < cost[9] || stock[2] < cost[10]) {
			return false;
		}
		// Population is checked before anything is paid, so a refused order costs nothing.
		if (!GameScreen.canApply(owner, 1, POPULATION)) {
			return false;
		}
		stock[0] -= cost[7];
		stock[1] -= cost[9];
		stock[2] -= cost[10];
		training = unit;
		// For example, 60 food gives 160 steps, that is 8 s; fast build takes 5 steps.
		trainTime = GameScreen.fastBuild ? 5 : 100 + cost[7];
		return true;
	}

	/** One 50 ms step: training goes on; a finished unit appears beside the building. */
	public void update() {
		// If spawn finds no room, no unit appears, but training ends all the same.
		if (training != -1 && --trainTime <= 0) {
			GameScreen.spawn(training, owner, tileX, tileY);
			training = -1;
		}
		if (hitTimer > 0) {
			hitTimer--;
		}
	}

	public void remove() {
		if (owner == 0) {
			// Takes back the sight placeBase or loadSession added at the same point (tileX + 1,
			// tileY + 1).
			GameScreen.updateVisibility(tileX + 1, tileY + 1, sight(), false);
		} else if (GameScreen.teamOf(owner) != GameScreen.teamOf(0)) {
			GameScreen.enemiesKilled++;
		}
		GameScreen.addScore(owner, -BUILDINGS[type][4]);
		super.remove();
	}

	/** An isometric block over the footprint, in the owner's colour, with a flag on a town centre. */
	public void draw(Graphics g, int camX, int camY) {
		int x = MathUtil.isoX(tileX, tileY) - camX;
		int y = MathUtil.isoY(tileX, tileY) - camY;
		int hw = GameScreen.isoScaleX * size;
		int hh = GameScreen.isoScaleY * size;
		int h = type == 0 ? 20 : 14;
		int c = GameScreen.ownerColor(owner);
		// walls: left and right faces of the block
		g.setColor((c >> 1) & 0x7F7F7F);
		g.fillTriangle(x - hw, y + hh - h, x, y + 2 * hh - h, x, y + 2 * hh);
		g.fillTriangle(x - hw, y + hh - h, x - hw, y + hh, x, y + 2 * hh);
		g.setColor((c >> 2) & 0x3F3F3F);
		g.fillTriangle(x + hw, y + hh - h, x, y + 2 * hh - h, x, y + 2 * hh);
		g.fillTriangle(x + hw, y + hh - h, x + hw, y + hh, x, y + 2 * hh);
		// roof
		g.setColor(c);
		g.fillTriangle(x, y - h, x + hw, y + hh - h, x, y + 2 * hh - h);
		g.fillTriangle(x, y - h, x - hw, y + hh - h, x, y + 2 * hh - h);
		g.setColor(0xE0E0E0);
		if (type == 0) {
			g.drawLine(x, y + hh - h, x, y + hh - h - 14);
			g.setColor(c);
			g.fillRect(x + 1, y + hh - h - 14, 7, 5);
		} else {
			// a door on the right wall, a mark for what it trains
			g.fillRect(x + (hw >> 1) - 2, y + hh + (hh >> 1) - 7, 4, 6);
		}
		if (training != -1) {
			g.setColor(0xFFFF00);
			// The bar grows to 16 px as trainTime falls. For example, trainTime 80 of 160 gives 8
			// px. It is scaled by the normal duration, not the fast-build one.
			g.fillRect(x - 8, y + hh - h - 4, 16 - 16 * trainTime / (100 + unitStats[faction][training][7]), 2);
		}
		// Where drawOverlay draws, at the middle of the footprint.
		screenPos[0] = x;
		screenPos[1] = y + hh;
		drawOverlay(g);
	}
}
