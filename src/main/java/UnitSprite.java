import javax.microedition.lcdui.Graphics;

/** Skeleton: draws a unit from Grid's animation data. The game issue fills it. */
public final class UnitSprite {
	public UnitSprite(int set, int layer) {
	}

	public void setAnimation(int anim, boolean loop) {
	}

	public void setOrientation(int transform) {
	}

	public void update(int dt) {
	}

	public void restart() {
	}

	public boolean isFinished() {
		return true;
	}

	public void draw(Graphics g, int x, int y) {
	}
}
