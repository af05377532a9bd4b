/**
 * Loads what every menu draws with, once, when the canvas is created.
 */
public final class Setup {
	public static void init() {
		MenuPanel.loadImages();
		MathUtil.loadImages();
	}
}
