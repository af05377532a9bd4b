import javax.microedition.lcdui.Graphics;

/**
 * Draws a unit from one of Grid's animation sets. A set holds frames (lists of modules, each at an
 * x, y offset from the unit's feet) and animations (lists of frames with their times in ms).
 */
public final class UnitSprite {
	private int set;
	private int anim = -1;
	private int frame;
	private int time;
	private boolean loop;
	private boolean finished;
	private int transform;

	public UnitSprite(int set, int layer) {
		this.set = set;
		Grid.loadSet(set, layer);
	}

	/** Starts an animation from its first frame, unless it is the one already running. */
	public void setAnimation(int anim, boolean loop) {
		if (anim != this.anim || loop != this.loop) {
			this.anim = anim;
			this.loop = loop;
			restart();
		}
	}

	/** 0 as drawn, 2 mirrored (MIDP's Sprite.TRANS_MIRROR). */
	public void setOrientation(int transform) {
		this.transform = transform;
	}

	public void update(int dt) {
		short[] frames = Grid.animFrames[set][anim];
		int[] times = Grid.animTimes[set][anim];
		time += dt;
		while (!finished && time >= times[frame]) {
			time -= times[frame];
			if (++frame >= frames.length) {
				if (loop) {
					frame = 0;
				} else {
					frame = frames.length - 1;
					finished = true;
				}
			}
		}
	}

	public void restart() {
		frame = 0;
		time = 0;
		finished = false;
	}

	/** True once an animation that does not loop has shown its last frame for its time. */
	public boolean isFinished() {
		return finished;
	}

	public void draw(Graphics g, int x, int y) {
		int f = Grid.animFrames[set][anim][frame];
		short[] modules = Grid.frameModules[set][f];
		int[] offsets = Grid.frameOffsets[set][f];
		for (int i = 0; i < modules.length; i++) {
			int m = modules[i];
			Sprite s = Grid.spriteAt(m, false);
			int ox = offsets[i] >> 16;
			int oy = (short) offsets[i];
			int tr = Grid.transformAt(m);
			if (transform == 2) {
				// Mirrored about the feet: the module's right edge goes where its left edge was.
				ox = -ox - (Grid.packedSize(m) >> 16);
				tr ^= 2;
			}
			if (s != null && !s.isPaletted()) {
				s.draw(g, x + ox, y + oy, Graphics.TOP | Graphics.LEFT, tr);
			}
		}
	}
}
