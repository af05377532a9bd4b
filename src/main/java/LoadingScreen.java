/*
 * Shows one static loading screen at a time: show wraps the text, resets progress to 0 and makes
 * the screen visible, the caller then raises progress, tick advances the blink clock, and paint
 * draws the frame. Nothing in this file hides the screen again.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A loading screen: a title, an optional text, a progress bar and, once loading is done and a
 * key is awaited, a footer.
 */
public final class LoadingScreen {
	public static boolean visible;
	/** 0 to 100. */
	public static int progress;
	private static String title;
	private static char[][] lines;
	private static String footer;
	private static Background font;
	private static boolean waitForKey;
	private static int blinkTime;

	public static void show(String title, String text, String footer, Background font, boolean waitForKey) {
		ScreenFrame.clear();
		LoadingScreen.title = title;
		// The text is wrapped to the screen width minus the padding on both sides.
		LoadingScreen.lines = text == null ? null : font.wrapLines(text, AppRuntime.screenWidth - (ScreenFrame.paddingX << 1));
		LoadingScreen.footer = footer;
		LoadingScreen.font = font;
		LoadingScreen.waitForKey = waitForKey;
		progress = 0;
		visible = true;
	}

	public static void tick(int dt) {
		// Cycles from 0 to 999, so the footer shows for 600 of every 1000 time units.
		blinkTime = (blinkTime + dt) % 1000;
	}

	public static void paint(Graphics g) {
		if (!visible) {
			return;
		}
		Painter.resetClip(g);
		int w = AppRuntime.screenWidth;
		int h = AppRuntime.screenHeight;
		int lineHeight = font.getHeight();
		// Without a text the logo stays on screen, so only the bottom band is redrawn.
		int y = lines == null ? h - 4 * lineHeight : 0;
		g.setColor(0x551100);
		g.fillRect(0, y, w, h - y);
		g.setColor(0xFFFFFF);
		if (lines == null) {
			font.drawString(g, title, w >> 1, y, Graphics.TOP | Graphics.HCENTER);
		} else {
			font.drawString(g, title, w >> 1, lineHeight, Graphics.TOP | Graphics.HCENTER);
			y = 3 * lineHeight;
			// Each wrapped line pairs the shared lines[0] with its own entries in lines[1] and
			// lines[2].
			for (int i = 0; i < lines[1].length; i++, y += lineHeight) {
				font.drawCharsAligned(g, lines[0], lines[1][i], lines[2][i], w >> 1, y, 0, 0, w, h, Graphics.TOP | Graphics.HCENTER);
			}
		}
		int barY = h - 2 * lineHeight - 4;
		g.setColor(0xFFFFFF);
		g.drawRect(8, barY, w - 17, 6);
		// Scales the fill to the bar: with w=176 and progress 50, the fill is 160*50/100 = 80
		// pixels.
		g.fillRect(8, barY, (w - 16) * progress / 100, 6);
		if (progress >= 100 && waitForKey && footer != null && blinkTime < 600) {
			font.drawString(g, footer, w >> 1, barY + 10, Graphics.TOP | Graphics.HCENTER);
		} else if (!waitForKey) {
			font.drawString(g, progress + "%", w >> 1, barY + 10, Graphics.TOP | Graphics.HCENTER);
		}
	}
}
