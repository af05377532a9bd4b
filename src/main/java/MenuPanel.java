/*
 * Draws a single static menu of rows, each with one or more sub-options chosen left and right,
 * with an optional title and wrapped description. loadImages must run first, because setup and
 * paint size everything from the frame sprites. openList or openWithHint fills the items and calls
 * setup, which resets the layout and selection. Each frame update(delta) handles keys, eases
 * scrolling and moves the marquee, and paint draws from the same shared statics. moveSelection
 * keeps firstVisible and scrollOffset in step with the selected row, and the selection is then
 * read back through getSelectedIndex or getSelectedItem.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 菜单面板类，用于显示带有标题和描述的带选择的菜单
 */
public final class MenuPanel {

	/**
	 * Set by setup; update, paint and reopen return at once while it is false.
	 */
	public static boolean isOpen;

	/**
	 * 选项文字。<code>items[选项ID][子选项ID]</code> 。 选项可以左右切换，子选项即得到切换后选项的文字。
	 */
	private static String[][] items;

	/**
	 * 标题文字
	 */
	private static String title;

	/**
	 * 标题占多行时的分段显示
	 */
	private static String[] titleLines;

	/**
	 * 描述文字排版后的结果：0为字符，1、2为每行的起止位置
	 */
	private static char[][] description;

	/**
	 * 字体
	 */
	private static Background font;

	/**
	 * 坐标与宽高
	 */
	private static int x, y, width, height;

	/**
	 * 可见选项长度
	 */
	private static int visibleCount;

	/**
	 * 可见选项的开始选项ID
	 */
	private static int firstVisible;

	/**
	 * 选项总个数
	 */
	private static int itemCount;

	/**
	 * 被选中的项
	 */
	private static int selected;

	/**
	 * 选中项的子项。比如selected为0时，0就代表了一组值，而offset代表了一个值在这组值中的索引。
	 */
	private static int[] itemOffsets;

	/**
	 * Pixel offset of the list while it slides after a scroll; paint draws rows shifted by it and
	 * update eases it back to 0.
	 */
	private static int scrollOffset;

	/**
	 * 所有边框图像
	 */
	private static Sprite focusFrame, frameNormal, selectorMark;

	/**
	 * Off-screen strip the width of both frame halves minus 17 px, used to clip marquee text
	 * inside a row's frame.
	 */
	private static Image buffer;

	private static Graphics bufferGraphics;

	/**
	 * 跑马灯效果中文本的X坐标
	 */
	private static int marqueeX;

	/**
	 * Widest first sub-option of all items, measured in setup, which sets how far the marquee
	 * scrolls before restarting.
	 */
	private static int maxTextWidth;

	/**
	 * 文字离边框的距离和标题区的高度
	 */
	private static int paddingX, topMargin;
	
	/**
	 * Cycles 0 to 14 in paint; text starting with character code 3 is drawn only while it is below
	 * 7, so it blinks.
	 */
	private static int animTick = 0;

	/**
	 * 初始化菜单图片
	 */
	public static void loadImages() {
		frameNormal = new Sprite(ImageLoader.loadAsset(570556691));
		focusFrame = new Sprite(ImageLoader.loadAsset(570556690));
		// Buffer size depends on focusFrame, so the frames must load first.
		buffer = Image.createImage(2 * focusFrame.getWidth() - 17, focusFrame.getHeight());
		bufferGraphics = buffer.getGraphics();
		selectorMark = new Sprite(ImageLoader.loadAsset(570556692));
	}

	/**
	 * 打开带描述文字的菜单
	 */
	public static void openWithHint(String[] items, String title, String description,
			Background font, int y, int width, int height) {
		// The panel is opened at x 0. The description is wrapped afterwards because setup clears
		// it and sets paddingX, whose doubled value narrows the wrap width.
		openList(items, title, font, 0, y, width, height);
		if (description != null) {
			MenuPanel.description = font.wrapLines(description, width - (paddingX << 1));
		}
	}

	/**
	 * 打开选项列表
	 */
	public static void openList(String[] items, String title, Background font,
			int x, int y, int width, int height) {
		// Each item gets a single sub-option, so left and right keys only clamp at offset 0 and
		// draw no side arrows.
		MenuPanel.items = new String[items.length][1];
		for (int i = 0; i < items.length; i++) {
			MenuPanel.items[i][0] = items[i];
		}
		setup(title, font, 0, y, width, height);
	}

	/**
	 * 初始化变量
	 */
	private static void setup(String title, Background font, int x, int y,
			int width, int height) {
		// Resets the description, selection, scroll, marquee and sub-option offsets, and
		// recomputes the title split and row count; reopen relies on this with the items already
		// stored.
		ScreenFrame.clear();
		isOpen = true;
		MenuPanel.description = null;
		MenuPanel.title = title;
		MenuPanel.font = font;
		MenuPanel.x = x;
		MenuPanel.y = y;
		MenuPanel.width = width;
		MenuPanel.height = height;
		MenuPanel.paddingX = ScreenFrame.paddingX;
		MenuPanel.topMargin = ScreenFrame.topMargin;

		// 标题过宽时按空格拆成两行
		titleLines = null;
		// The title is split only when it is wider than the screen minus padding and has a space.
		if (MenuPanel.title != null && font.stringWidth(MenuPanel.title) > AppRuntime.screenWidth - (paddingX << 1)
				&& MenuPanel.title.indexOf(' ') != -1) {
			titleLines = new String[2];
			Vector vector = new Vector();
			int pos = 0, nextSpace;
			while ((nextSpace = MenuPanel.title.indexOf(' ', pos)) != -1) {
				vector.addElement(MenuPanel.title.substring(pos, nextSpace));
				pos = nextSpace + 1;
			}
			vector.addElement(MenuPanel.title.substring(pos));
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < vector.size(); i++) {
				sb.append(vector.elementAt(i));
				// The first line takes the first size/2 words; "A B C D E" splits after word index
				// 1 into "A B" and "C D E".
				if (i == vector.size() / 2 - 1) {
					titleLines[0] = sb.toString();
					sb.delete(0, sb.length());
				} else {
					sb.append(' ');
				}
			}
			titleLines[1] = sb.toString();
		}

		marqueeX = 34;
		maxTextWidth = 0;
		itemOffsets = new int[itemCount = items.length];
		for (int i = 0; i < itemCount; i++) {
			maxTextWidth = Math.max(font.stringWidth(items[i][0]),
					maxTextWidth);
			itemOffsets[i] = 0;
		}

		// 可以挤出多少个item？最多显示4个
		final int listHeight = ((height - topMargin) - 16);

		// Rows are focusFrame height plus a 2 px gap, capped at the item count and at 4; e.g.
		// height 200, top margin 30 and 30 px frames give (200-30-16)/32 = 4.
		visibleCount = Math.min(Math.min(listHeight
				/ (focusFrame.getHeight() + 2), itemCount), 4);

		firstVisible = 0;
		selected = 0;
		scrollOffset = 0;
	}

	/**
	 * delta drives only the scroll easing; key handling and the marquee step once per call.
	 */
	public static void update(int delta) {
		if (!isOpen) {
			return;
		}

		// 平滑滚动效果
		if (scrollOffset != 0) {
			if (scrollOffset < 0) {
				// Moves delta*100/1000 px toward 0 per call, so delta 50 moves 5 px, while a delta
				// under 10 moves nothing.
				scrollOffset = Math.min(scrollOffset + delta * 100 / 1000, 0);
			} else {
				scrollOffset = Math.max(scrollOffset - delta * 100 / 1000, 0);
			}
		}

		// 选择主菜单的项
		if (SoftKeys.isPressed(256)) {
			moveSelection(selected - 1, true);
		} else if (SoftKeys.isPressed(128)) {
			moveSelection(selected + 1, true);
		}

		// 选择选项子项
		if (SoftKeys.isPressed(64)) {
			// 左右切换到别的子项
			if (--itemOffsets[selected] < 0) {
				// Sub-options clamp at both ends instead of wrapping.
				itemOffsets[selected] = 0;
			}
		} else if (SoftKeys.isPressed(32)) {
			if (++itemOffsets[selected] > items[selected].length - 1) {
				itemOffsets[selected] = items[selected].length - 1;
			}
		}

		// 跑马灯效果
		marqueeX--;
		// Once the text's right end passes x 19 in the buffer, it restarts from the buffer's right
		// edge.
		if (marqueeX < 19 - maxTextWidth) {
			marqueeX = buffer.getWidth();
		}
	}

	/**
	 * 绘制一段文字、底框、选项和箭头。 字体、坐标、选项、长度、可见选项个数等关键数据均已保存在全局变量中了，因此无需传递参数进来。
	 */
	public static void paint(Graphics g) {
		if (!isOpen)
			return;

		// 内部记时器
		if (animTick < 14)
			animTick++;
		else
			animTick = 0;

		// 清除背景
		ScreenFrame.paint(g, true);
		final int fontHeight = font.getHeight();
		int titleY = y;
		final int centerX = width >> 1;

		// 绘制标题
		if (title != null) {
			if (titleLines == null) {
				font.drawString(g, title, centerX, titleY,
						Graphics.HCENTER | Graphics.TOP);
			} else {
				font.drawString(g, titleLines[0], centerX, titleY,
						Graphics.HCENTER | Graphics.TOP);
				font.drawString(g, titleLines[1], centerX, titleY
						+ font.getHeight(), Graphics.HCENTER | Graphics.TOP);
			}
		}

		// 描述文字
		int baseY = titleY + topMargin;
		int descriptionHeight = 0;
		if (description != null) {
			final char[] text = description[0];
			final char[] lineStarts = description[1];
			final char[] lineLengths = description[2];
			// Height counts one font line per wrapped line; the title adds one more when there is
			// no footer and the title is not empty.
			descriptionHeight = (description[1].length)
					* font.getHeight();

			if (title != null && ScreenFrame.footer == null
					&& !"".equals(title)) {
				baseY += fontHeight;
				descriptionHeight += fontHeight;
			}

			for (int i = 0; i < description[1].length; i++) {
				font.drawCharsAligned(g, text, lineStarts[i], lineLengths[i],
						centerX, baseY, x, y, width, height, Graphics.HCENTER
								| Graphics.TOP);
				baseY += fontHeight;
			}
		}

		// 选项与选项之间的间隙
		final int itemMargin = 2;

		// 一个选项框的高度
		final int itemHeight = focusFrame.getHeight();

		// 居中底框。
		final int circleImageHeight = 8;
		// Centres the up arrow, the 8 px arrow gaps and the visible rows within the space left
		// under the title and description.
		final int borderTop = baseY
						+ (height - (topMargin << 1)
										- descriptionHeight
										- 8
										- circleImageHeight
										- (visibleCount
												* (itemHeight + itemMargin) - itemMargin) >> 1);
		MathUtil.arrowUp.draw(g, centerX, borderTop,
				Graphics.HCENTER | Graphics.TOP, 0);
		baseY = borderTop + 8;
		final int visibleHeight = visibleCount * (itemHeight + itemMargin) - itemMargin;
		// Clipping to the row area hides rows sliding in from outside during a scroll.
		g.setClip(x, baseY, width, visibleHeight);
		final int clientTop = baseY;
		final int clientBottom = clientTop + visibleHeight;
		baseY = clientTop - scrollOffset;

		// When not every item fits, one extra row is drawn above and below the window and the
		// first row is placed one row higher, so rows entering during a scroll are already drawn.
		final boolean fullVisible = visibleCount == itemCount;

		// 可见范围
		int start = firstVisible
						- (fullVisible ? 0 : 1);
		int end = firstVisible + visibleCount
						+ (fullVisible ? 0 : 1);
		int top = baseY
						+ (fullVisible ? 0 : -(itemHeight + itemMargin));

		// 下面计算按钮绘制的位置
		int frameLeft, frameRight;
		final int selectorWidth = MenuPanel.selectorMark.getWidth();
		final int itemWidth = focusFrame.getWidth();
		final int frameMargin = 0;
		final int selectorMargin = 0;

		// 左右框以中线为界，并确保不超出边距
		int midX = (x + (x + width)) / 2;

		// Frame halves meet at the panel centre, each one frame wide, pulled in to stay inside the
		// padding.
		if (midX - itemWidth >= x + paddingX) {
			frameLeft = midX - itemWidth;
		} else {
			frameLeft = x + paddingX;
		}

		if (midX + itemWidth <= x + width - paddingX) {
			frameRight = midX + itemWidth;
		} else {
			frameRight = x + width - paddingX;
		}

		// 绘制选项
		for (int i = start; i < end; i++) {
			// Indices wrap modulo the item count, so the rows just outside the window at each end
			// come from the other end of the list.
			int index = (i + items.length) % items.length;

			// The buffer is cleared and given the same frame halves, offset 8 px, so marquee text
			// blitted at frameLeft+8 blends with the frame drawn on screen.
			bufferGraphics.setClip(0, 0, buffer.getWidth(), buffer
					.getHeight());
			bufferGraphics.setColor(0x551100);
			bufferGraphics.fillRect(0, 0, buffer.getWidth(), buffer
					.getHeight());

			// The focus frame and selector mark appear only once scrolling has settled; a moving
			// row is drawn with the normal frame.
			if (index == selected && scrollOffset == 0) {
				focusFrame.draw(g, frameLeft, top
						+ frameMargin, Graphics.LEFT | Graphics.TOP,
						0);
				focusFrame.draw(g, frameRight, top
						+ frameMargin, Graphics.RIGHT | Graphics.TOP,
						2);

				MenuPanel.focusFrame.draw(bufferGraphics, -8, 0,
						Graphics.LEFT | Graphics.TOP, 0);
				MenuPanel.focusFrame.draw(bufferGraphics, buffer
						.getWidth() + 8, 0,
						Graphics.RIGHT | Graphics.TOP,
						2);

				// 选择图标
				selectorMark.draw(g, frameLeft + selectorWidth / 2,
						top + itemHeight / 2 + selectorMargin,
						Graphics.LEFT | Graphics.VCENTER, 0);

				selectorMark.draw(bufferGraphics, 0,
						itemHeight / 2 + selectorMargin,
						Graphics.LEFT | Graphics.VCENTER, 0);
			} else {
				frameNormal.draw(g, frameLeft, top + frameMargin,
						Graphics.LEFT | Graphics.TOP,
						0);
				frameNormal.draw(g, frameRight, top + frameMargin,
						Graphics.RIGHT | Graphics.TOP,
						2);

				MenuPanel.frameNormal.draw(bufferGraphics, -8, 0,
						Graphics.LEFT | Graphics.TOP, 0);
				MenuPanel.frameNormal.draw(bufferGraphics, buffer
						.getWidth() + 8, 0,
						Graphics.RIGHT | Graphics.TOP,
						2);
			}

			// 文本
			int anchor = Graphics.HCENTER | Graphics.VCENTER;
			int textX = centerX;

			// 选中项如果过宽，那么靠左显示
			if (index == selected
					&& scrollOffset == 0
					&& font
							.stringWidth(items[index][itemOffsets[index]]) > (focusFrame.getWidth() * 2)
							- selectorWidth * 3) {
				// Selected text wider than both frame halves minus three selector widths is
				// left-aligned just after the selector mark.
				anchor = Graphics.LEFT | Graphics.VCENTER;
				textX = frameLeft + selectorWidth * 3 / 2 + 2;
			}

			// 绘制文本内容
			// 太胖可以跑马灯
			// 过窄可以居中
			if (items[index][itemOffsets[index]].indexOf('\3') != 0
					|| animTick < 7) {
				// Text wider than the buffer, or selected text wider than the buffer minus 19 px,
				// scrolls as a marquee inside the buffer; shorter text is drawn directly.
				if (font.stringWidth(items[index][itemOffsets[index]]) > buffer
						.getWidth()
						|| (index == selected
								&& scrollOffset == 0 && font
								.stringWidth(items[index][itemOffsets[index]]) > buffer
								.getWidth()
								- 17 - 2)) {
					// For the selected row the buffer clip starts at 19 px, keeping the marquee
					// clear of the selector mark drawn at the buffer's left.
					if (index == selected && scrollOffset == 0) {
						bufferGraphics.setClip(19, 0, buffer.getWidth(),
								buffer.getHeight());
					}

					font.drawString(bufferGraphics,
							items[index][itemOffsets[index]], marqueeX,
							itemHeight >> 1,
							Graphics.LEFT | Graphics.VCENTER);

					g.drawImage(buffer, frameLeft + 8, top + frameMargin,
							Graphics.LEFT | Graphics.TOP);
				} else {
					font.drawString(g, items[index][itemOffsets[index]],
							textX, top + itemHeight / 2
									+ selectorMargin, anchor);
				}
			}

			// 箭头
			if (itemOffsets[index] > 0) {
				// Side arrows show only when further sub-options exist in that direction.
				MathUtil.arrowSide.draw(g, frameLeft + 5, top + itemHeight
										/ 2 + selectorMargin,
								Graphics.LEFT | Graphics.VCENTER,
								0);
			}
			if (itemOffsets[index] < items[index].length - 1) {
				MathUtil.arrowSide.draw(g, frameRight - 5, top
										+ itemHeight / 2 + selectorMargin,
								Graphics.RIGHT | Graphics.VCENTER,
								2);
			}

			top += itemHeight;
			// No gap is added after the last row, matching visibleHeight.
			if (i != end - 1) {
				top += itemMargin;
			}
		}

		// Clip is restored to the whole panel before the down arrow is drawn below the rows.
		g.setClip(x, y, width, height);

		MathUtil.arrowDown.draw(g, centerX, clientBottom,
				Graphics.HCENTER | Graphics.TOP, 0);
	}

	/**
	 * @return 结果为正数或0
	 */
	public static int getSelectedIndex() {
		return selected;
	}

	public static String getSelectedItem() {
		// items stays null until a menu has been opened, so "" is returned then.
		if (items != null) {
			return items[selected][itemOffsets[selected]];
		}
		return "";
	}

	/**
	 * 设置选项的值。
	 */
	public static void selectIndex(int select) {
		// Jumps without the slide animation; the window is moved only when the target is more than
		// one row away or outside the visible rows.
		moveSelection(select, false);
	}

	/**
	 * dy is +1 when moving up and -1 when moving down. With scroll, the window shifts one row and
	 * scrollOffset starts one row away, then update eases it back. Wrapping down to 0 resets the
	 * window to the top, and wrapping up to the last item puts it at the bottom. E.g. 6 items, 4
	 * visible, first 0, selected 3 and a move down give target 4, firstVisible 1 and scrollOffset
	 * -(frame height + 2).
	 */
	private static void moveSelection(int newSelected,
			boolean scroll) {
		boolean moveWindow = false;

		if (Math.abs(selected - newSelected) > 1) {
			moveWindow = true;
		} else if (visibleCount != itemCount) {
			int target = (newSelected + items.length)
					% items.length;
			moveWindow = true;

			for (int i = firstVisible; i < firstVisible + visibleCount; i++) {
				int index = (i + items.length) % items.length;
				if (index == target) {
					moveWindow = false;
					break;
				}
			}
		}

		int dy = selected - newSelected;
		if (dy != 0) {
			dy /= Math.abs(dy);
		}

		int newIndex = (newSelected + items.length) % items.length;

		if (moveWindow) {
			if (scroll) {
				scrollOffset = dy * (focusFrame.getHeight() + 2);

				if (newIndex == 0 && dy < 0) {
					firstVisible = 0;
				} else if (newIndex == items.length - 1 && dy > 0) {
					firstVisible = items.length - 1 - (visibleCount - 1);
				} else {
					firstVisible -= dy;
				}
			} else {
				// Without animation the target becomes the bottom row when moving forward, or the
				// top row otherwise.
				if (newIndex >= visibleCount) {
					if (newIndex > selected) {
						firstVisible = newIndex - visibleCount + 1;
					} else {
						firstVisible = newIndex;
					}
				} else {
					if (newIndex == 0) {
						firstVisible = 0;
					} else {
						// One row up, or up to the item itself when it lies further above.
						firstVisible = Math.max(Math.min(firstVisible - 1, newIndex), 0);
					}
				}
			}
		}

		selected = newIndex;
	}

	/**
	 * Re-runs setup with the stored title, font, x and y but the current GameMenu size. Items are
	 * kept, while the selection, sub-option offsets and description are reset.
	 */
	public static void reopen() {
		if (!isOpen)
			return;

		// 存起来
		String title = MenuPanel.title;
		Background font = MenuPanel.font;
		int x = MenuPanel.x, y = MenuPanel.y, width = GameMenu.getMenuWidth(), height = GameMenu.getMenuHeight();

		// 重开
		setup(title, font, x, y, width, height);
	}
}
