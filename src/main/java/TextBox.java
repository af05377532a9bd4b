/**
 * A scrolling text screen; GameMenu.paint draws it and GameMenu.tick scrolls it.
 */
public final class TextBox {
	public static boolean visible;
	public static String text;
	public static String title;
	public static Background font;
	public static int left;
	public static int top;
	public static int width;
	public static int height;
	/** The wrapped text: characters, line starts, line lengths, line widths. */
	public static char[][] lines;
	public static int lineCount;
	public static int visibleLines;
	public static int scroll;
	public static int titleGap = 4;

	public static void show(String text, String title, Background font, int x, int top, int width, int height) {
		ScreenFrame.clear();
		layout(text, title, font, x, top, width, height);
		visible = true;
	}

	public static void layout(String text, String title, Background font, int x, int top, int width, int height) {
		TextBox.text = text;
		TextBox.title = title;
		TextBox.font = font;
		TextBox.left = x;
		TextBox.top = top;
		TextBox.width = width;
		TextBox.height = height;
		lines = font.wrapLines(text, width - (ScreenFrame.paddingX << 1));
		lineCount = lines[1].length;
		// Room left after the title line, the gap, the two 8-pixel arrows and the soft-key bar.
		int room = height - titleGap - 16 - SoftKeys.getBarHeight();
		if (title != null) {
			room -= font.getHeight();
		}
		visibleLines = Math.max(0, Math.min(lineCount, room / font.getHeight()));
		scroll = 0;
	}
}
