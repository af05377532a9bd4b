import javax.microedition.lcdui.Graphics;

/**
 * A resource on the map. type is its look (1 tree, 7 pine, 3 gold, 5 stone, 8 berries),
 * resourceType what it yields (0 food, 1 wood, 2 gold, 3 stone).
 */
public final class Resource extends MapObject {
	public int resourceType;
	public int amount;
	/** The look once gathering has begun (2 felled tree, 9 open mine, 10 quarry, 11 picked bush); 0 before. */
	public int usedLook;

	public Resource(int type, int resourceType, int amount) {
		super(3);
		this.type = type;
		this.resourceType = resourceType;
		this.amount = amount;
		owner = -1;
		health = amount;
	}

	public void setUsedLook(int look) {
		usedLook = look;
		health = amount;
	}

	public void remove() {
		if (!removed) {
			super.remove();
			MapObject.map.invalidate();
		}
	}

	public void draw(Graphics g, int x, int y) {
		int s = usedLook == 0 ? 0 : 2;
		switch (type) {
		case 1:
		case 7:
			if (usedLook != 0) {
				// a felled trunk
				g.setColor(0x6B4A20);
				g.fillRect(x - 6, y - 3, 12, 3);
				break;
			}
			g.setColor(0x6B4A20);
			g.fillRect(x - 1, y - 6, 3, 6);
			g.setColor(type == 1 ? 0x1E8C28 : 0x0F5A2A);
			g.fillTriangle(x, y - 24, x - 8, y - 5, x + 8, y - 5);
			break;
		case 3:
		case 5:
			g.setColor(type == 3 ? 0xE8C020 : 0xA0A0A0);
			g.fillTriangle(x, y - 12 + s * 2, x - 10 + s, y, x + 10 - s, y);
			g.setColor(type == 3 ? 0xFFF080 : 0xD0D0D0);
			g.fillRect(x - 2, y - 7 + s * 2, 3, 3);
			break;
		default:
			g.setColor(0x2E6B1E);
			g.fillArc(x - 8, y - 10, 16, 10, 0, 360);
			g.setColor(0xD02040);
			g.fillRect(x - 4, y - 7, 2, 2);
			if (usedLook == 0) {
				g.fillRect(x + 2, y - 5, 2, 2);
				g.fillRect(x - 1, y - 9, 2, 2);
			}
			break;
		}
	}
}
