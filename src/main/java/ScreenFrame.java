import javax.microedition.lcdui.Graphics;

/**
 * The frame behind menus and text screens: the backdrop, an optional header image above them and
 * the margins they keep.
 */
public final class ScreenFrame {
	public static int paddingX;
	public static int topMargin;
	public static Sprite header;
	public static Sprite footer;

	public static void init() {
		paddingX = 8;
		topMargin = GameMenu.display.getHeight() + 4;
		header = null;
		footer = null;
	}

	/** Closes whatever screen is open, so the next one starts on its own. */
	public static void clear() {
		MenuPanel.isOpen = false;
		TextBox.visible = false;
		LoadingScreen.visible = false;
	}

	public static void paint(Graphics g, boolean clear) {
		Painter.resetClip(g);
		if (clear) {
			Painter.drawBackdrop(g);
		}
		if (header != null) {
			header.draw(g, AppRuntime.halfWidth, 0, Graphics.TOP | Graphics.HCENTER, 0);
		}
	}
}
