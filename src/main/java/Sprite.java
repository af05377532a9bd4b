import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image with the transforms it has been prepared for. Transform values are MIDP's
 * Sprite.TRANS_* values; those with bit 4 set (the quarter turns) swap width and height.
 */
public final class Sprite {
	private Image image;

	/** One bit per transform this sprite has been loaded with. */
	private int transforms;

	public Sprite() {
	}

	public Sprite(byte[] png) {
		load(png, 0);
	}

	/** A region of src: x pixels from its left edge, w wide and h high. */
	public Sprite(Sprite src, int x, int w, int h) {
		image = Image.createImage(src.image, x, 0, w, h, 0);
		transforms = 1;
	}

	public void load(byte[] png, int transform) {
		if (png != null) {
			image = Image.createImage(png, 0, png.length);
		}
		transforms |= 1 << transform;
	}

	public boolean hasTransform(int transform) {
		return (transforms & (1 << transform)) != 0;
	}

	/** True while no image is decoded, so its bytes still have to be fetched. */
	public boolean isPaletted() {
		return image == null;
	}

	public int getWidth() {
		return image.getWidth();
	}

	public int getHeight() {
		return image.getHeight();
	}

	public void draw(Graphics g, int x, int y, int anchor, int transform) {
		g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
	}

	public void draw(Graphics g, int x, int y) {
		g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public void drawRegion(Graphics g, int srcX, int srcW, int h, int x, int y, int anchor) {
		g.drawRegion(image, srcX, 0, srcW, h, 0, x, y, anchor);
	}
}
