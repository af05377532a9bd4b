/*
 * Runs the bag screen, where items sit in three group rows and a selected item can be used. init
 * loads images and strings once. open copies the bag tables for a level into per-session arrays
 * that update and paint then share. Each frame, update moves the group and item cursor, uses the
 * selected item and recomputes canUse and statusMessage, which paint reads. save and load write
 * and read only the item kinds and remaining uses of arrays that open has already built.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * The unqualified tables used here (bagItemIds, bagItemData, itemTypes, levelData, tabTitleIds,
 * POPULATION) are not declared in this class, so they reach it through GameData.
 */
public final class BagScreen implements GameData {

	private static Background font;

	/**
	 * 当前选中的道具组
	 */
	private static int selectedGroup,
	/**
	 * selectedGroup 这组滚屏装备中，选中项的偏移
	 */
	itemOffset, scrollPositions[], // 滚屏装备各组
			groupSpacing = 5, groupCount = 3;

	/**
	 * 一行显示的道具个数
	 */
	private static int visibleCount = 4;

	/**
	 * 用其表示使用物品按钮是否可用<br>
	 * 当前选中项状态变动时就会读取该项内容并记录
	 */
	private static boolean canUse;

	/**
	 * Index into headerImages, bagItemIds[level] and levelData, set by open; headerImages holds
	 * three sprites, so the levels drawn here are 0 to 2.
	 */
	private static int level;

	/**
	 * 可使用的最后一组道具的序号
	 */
	private static int tabIndex;

	private static Sprite[] headerImages;

	/**
	 * The three sprites cut from one label image, one per group row; the width of the first sets
	 * the label column used by open and paint.
	 */
	private static Sprite[] groupLabels;

	/**
	 * Drawn over each icon in a group whose index exceeds tabIndex.
	 */
	private static Sprite lockedOverlay;

	private static String[] titles;

	private static String[][] itemNames;

	private static String remainingUsesTip, unlimitedTip, unusableTip;

	/**
	 * <small><code>itemIds[组][序号]</code>: 道具种类<br>
	 * 值为<code>-1</code>的就是不可用的，让其在画面上显示为空白</small>
	 */
	private static int[][] itemIds;

	/**
	 * <small><code>itemData[组][序号]</code>: 0为数量，1为剩余次数（-1为无限）</small>
	 */
	private static int[][][] itemData;

	public BagScreen() {
	}

	/**
	 * Changes which groups are unlocked and which title paint shows, without touching the cursor
	 * or the item arrays.
	 */
	public static void setTab(int tab) {
		tabIndex = tab;
	}

	/**
	 * Must run before open, because open writes into scrollPositions and itemNames and reads
	 * groupLabels[0] to size the row.
	 */
	public static void init(GameScreen screen) {
		// 加载各个等级的门槛图
		headerImages = new Sprite[] { new Sprite(ImageLoader.loadAsset(571212053)),
				new Sprite(ImageLoader.loadAsset(571212054)),
				new Sprite(ImageLoader.loadAsset(571212055)) };

		titles = new String[] { Strings.getString(tabTitleIds[0]), Strings.getString(tabTitleIds[1]),
				Strings.getString(tabTitleIds[2]) };

		groupLabels = MathUtil.splitSprite(new Sprite(Strings.getBytes(571212056)), 3);

		scrollPositions = new int[groupCount];

		lockedOverlay = new Sprite(Strings.getBytes(571212057));

		itemNames = new String[groupCount][];

		remainingUsesTip = Strings.getString(570360301);

		unlimitedTip = Strings.getString(570360486);

		font = GameMenu.display;

		unusableTip = Strings.getString(570360472);
	}

	/**
	 * 打开背包界面
	 */
	public static void open(int bagLevel, int tab) {
		// Resets the cursor and every group's scroll, copies the tables and builds the names. It
		// then narrows visibleCount with min against its old value, so it never grows again across
		// calls; for example a 176 px screen, 23 px labels and 24 px icons give (176-3-30-23)/24 =
		// 5, so 4 is kept.
		itemOffset = 0;
		selectedGroup = 0;
		// 接受参数到变量中
		level = bagLevel;
		tabIndex = tab;

		for (int i = 0; i < scrollPositions.length; i++) {
			scrollPositions[i] = 0;
		}

		// 手工装备信息复制
		int length;
		// Fresh copies let item use decrement counts and blank slots without altering the GameData
		// tables; itemIds comes from the level's table, while bagItemData is not indexed by level.
		itemIds = new int[length = bagItemIds[level].length][];
		for (int i = 0; i < length; i++) {
			int l = bagItemIds[level][i].length;
			itemIds[i] = new int[l];
			for (int j = 0; j < l; j++) {
				itemIds[i][j] = bagItemIds[level][i][j];
			}
		}

		itemData = new int[length = bagItemData.length][][];
		for (int i = 0; i < length; i++) {
			int l = bagItemData[i].length;
			itemData[i] = new int[l][];
			for (int j = 0; j < l; j++) {
				int l2 = bagItemData[i][j].length;
				itemData[i][j] = new int[l2];
				for (int k = 0; k < l2; k++) {
					itemData[i][j][k] = bagItemData[i][j][k];
				}
			}
		}

		// 装备文字
		for (int i = 0; i < groupCount; i++) {
			// Field 0 of itemData supplies the count, so a slot with 3 of an item reads "3 x " and
			// its name.
			itemNames[i] = new String[itemIds[i].length];
			for (int j = 0; j < itemNames[i].length; j++) {
				itemNames[i][j] = new StringBuffer().append(
						Integer.toString(itemData[i][j][0])).append(" x ")
						.append(GameScreen.getItemName(itemIds[i][j], level))
						.toString();
			}
		}

		// 计算一行能装下几个道具
		visibleCount = Math
				.min(
						visibleCount,
						(AppRuntime.screenWidth - 3 - 30 - groupLabels[0].getWidth())
								/ GameScreen.itemIcons[0].getWidth());
	}

	/**
	 * 把所有道具的种类和剩余次数存到输出流
	 * 
	 * @throws IOException
	 */
	public static void save(DataOutputStream dos) throws IOException {
		// Needs open to have built itemIds and itemData; groups are written in order 0 to
		// groupCount-1, one byte each.
		for (int i = 0; i < groupCount; i++) {
			// Each group is stored as a count byte followed by (id, remaining uses) pairs from the
			// last index down. load() reads them in the same order. Values are written as bytes, so -1
			// (unlimited) round-trips.
			dos.writeByte(itemIds[i].length);// 本组道具个数
			for (int slot = itemIds[i].length - 1; slot >= 0; slot--) {
				dos.writeByte(itemIds[i][slot]);// 道具种类
				dos.writeByte(itemData[i][slot][1]);// 剩余次数
			}
		}
	}

	/**
	 * 从输入流读取道具数据
	 * 
	 * @throws IOException
	 */
	public static void load(DataInputStream dis) throws IOException {// 读取
		// The count byte is read once per group as the loop start, and slots are filled from
		// count-1 down, matching save. The arrays from open must already hold at least that many
		// slots; itemNames and count field 0 are not restored.
		for (int i = 0; i < groupCount; i++) {
			for (int slot = dis.readByte() - 1; slot >= 0; slot--) {
				itemIds[i][slot] = dis.readByte();
				itemData[i][slot][1] = dis.readByte();
			}
		}
	}

	/**
	 * 释放道具数据
	 */
	public static void releaseItems() {
		// open must run again before update, paint, save or load index itemIds.
		itemIds = null;
	}

	/**
	 * Input is handled first and canUse is recomputed afterwards, so the selection state always
	 * matches the cursor left by this frame's key press.
	 */
	public static void update() {
		if (SoftKeys.isPressed(256)) {
			// Group moves clamp at 0 and groupCount-1 rather than wrapping.
			if (--selectedGroup < 0) {
				selectedGroup = 0;
			}
		} else if (SoftKeys.isPressed(128)) {
			if (++selectedGroup > groupCount - 1) {
				selectedGroup = groupCount - 1;
			}
		} else if (SoftKeys.isPressed(64)) {
			// Scrolls back one slot when the cursor leaves the window's left edge; for example
			// with 6 items and 4 visible at scroll 0 and offset 0, the scroll goes to 6-4 = 2 and
			// the offset to 3, selecting item 5.
			if (--itemOffset < 0) {
				scrollPositions[selectedGroup]--;
				if (scrollPositions[selectedGroup] < 0) {
					// Stepping left past the first page wraps to the last visibleCount items (all
					// of a shorter group), with the cursor on the last one.
					scrollPositions[selectedGroup] = Math.max(0, itemIds[selectedGroup].length
							- visibleCount);
					itemOffset = Math.min(visibleCount, itemIds[selectedGroup].length) - 1;
				} else {
					itemOffset = 0;
				}
			}
		} else if (SoftKeys.isPressed(32)) {
			// Scrolls forward when the cursor passes the window or the group's end, wrapping to
			// the start once the window would overrun. With 6 items and 4 visible: scroll 1 then 2
			// keep the offset at 3, then 3+4 > 6 resets to 0. With 2 items, offset 2 reaches the
			// end and also wraps.
			if (++itemOffset > visibleCount - 1
					|| itemOffset + scrollPositions[selectedGroup] >= itemIds[selectedGroup].length) {
				scrollPositions[selectedGroup]++;
				if (scrollPositions[selectedGroup] + visibleCount > itemIds[selectedGroup].length) {
					scrollPositions[selectedGroup] = 0;
					itemOffset = 0;
				} else {
					itemOffset = visibleCount - 1;
				}
			}
		} else if ((SoftKeys.isPressed(16) || SoftKeys.isPressed(4194304))) {
			// 选择
			if (canUse) {// 可使用物品
				// The absolute slot is the window start plus the cursor offset; itemTypes[type][1]
				// picks how the item acts and [4] is passed on with the count.
				int item = itemOffset + scrollPositions[selectedGroup], type = itemIds[selectedGroup][item], useType = itemTypes[type][1];// 使用物品类型
				int count = itemData[selectedGroup][item][0];// 物品数量
				switch (useType) {
				case 1:
					GameScreen.player.useItem(itemTypes[type][4], count, true);
					break;
				case 7:
					GameScreen.applyItem(0, itemTypes[type][4], count);
					break;
				}
				// A positive remaining count is decremented and the slot blanked to -1; an
				// unlimited item (-1) keeps its slot. remainingUses drops in either case.
				if (itemData[selectedGroup][item][1] > 0) {
					itemData[selectedGroup][item][1]--;// 不是无限物品
					itemIds[selectedGroup][item] = -1;
				}
				GameScreen.remainingUses--;// 剩余使用次数减一
				GameScreen.refresh();// 更新显示
			}
		}
		// 更新选中的道具
		int item = itemOffset + scrollPositions[selectedGroup];
		// 还有使用次数、所在组已开放且该格有道具时才可以使用
		if (GameScreen.remainingUses > 0 && selectedGroup <= tabIndex && itemIds[selectedGroup][item] != -1) {
			// For use type 1, the count times the level's entry 8 for this item must pass
			// GameScreen.canApply, or the item is blocked and unusableTip is shown.
			int type = itemIds[selectedGroup][item], useType = itemTypes[type][1], count = itemData[selectedGroup][item][0];
			canUse = true;
			if (useType == 1) {
				if (!GameScreen.canApply(0, count * levelData[level][itemTypes[type][4]][8], POPULATION)) {
					canUse = false;
				}
			}
			statusMessage = canUse ? null : unusableTip;
		} else {
			statusMessage = null;
			canUse = false;
		}
	}

	/** 道具不可使用时显示的提示文字 */
	private static String statusMessage;

	/**
	 * 道具组列表最上方的y坐标
	 */
	private static int listY() {
		// Top of the first of three group rows, each iconSize + groupSpacing - 1 tall, above a 21
		// px bottom band; e.g. height 208 with 24 px icons gives 208-21-3*28 = 103.
		return AppRuntime.screenHeight - 21
				- 3 * (GameScreen.iconSize + groupSpacing - 1);
	}

	public static void paint(Graphics g) {
		// 各类文字、点的坐标
		final int fontHeight = font.getHeight();
		// Remaining uses of the slot under the cursor; -1 is shown as unlimitedTip.
		int usesLeft = itemData[selectedGroup][scrollPositions[selectedGroup]
				+ itemOffset][1];
		String usesText = new StringBuffer().append(remainingUsesTip).append(
				(usesLeft == -1) ? unlimitedTip : Integer.toString(usesLeft))
				.toString();
		// 道具名
		String itemName = itemNames[selectedGroup][scrollPositions[selectedGroup]
				+ itemOffset];
		// 两个字符串放不进一行时分两行显示
		boolean twoLines = font.stringWidth(usesText)
				+ font.stringWidth(itemName) > AppRuntime.screenWidth
				- fontHeight - 6;
		// 1.1. 背景
		Painter.clearScreen(g);

		// Frame is drawn before the title and header so they sit on top of it.
		GameScreen.paintFrame(g);

		// 1.2. 内容 <滚屏装备列表>
		int y = 0;

		// 1.2.1.顶部标题
		font.drawString(g, titles[tabIndex], AppRuntime.halfWidth,
				16, Graphics.HCENTER | Graphics.TOP);

		// 1.2.2.门槛图
		// 1）确定高度
		y = fontHeight + 16;
		// The header image area shrinks by one line for a status message and one for a two-line
		// name. drawRegion then crops the image instead of overlapping the text.
		int headerHeight = listY() - y - groupSpacing - fontHeight;
		// Each extra text line below the header takes one font height from the image area.
		if (statusMessage != null) {
			headerHeight -= fontHeight;
		}
		if (twoLines) {
			headerHeight -= fontHeight;
		}
		// 2）剪裁图形适应屏幕
		headerImages[level]
				.drawRegion(
						g,
						0,
						headerImages[level].getWidth(),
						Math
								.min(headerImages[level].getHeight(), headerHeight),
						AppRuntime.halfWidth,
						y,
						Graphics.TOP | Graphics.HCENTER);
		// 3）道具名一行的顶部y坐标
		y += headerHeight;

		// 1.2.3.当前选中道具的名称和使用次数
		// 1）绘制道具名
		font.drawString(g, itemName, 3, y,
				Graphics.LEFT | Graphics.TOP);

		if (twoLines) {
			y += fontHeight;
			font.drawString(g, usesText, 3, y,
					Graphics.LEFT | Graphics.TOP);
		} else {
			font.drawString(g, usesText, AppRuntime.screenWidth - 3, y,
					Graphics.RIGHT | Graphics.TOP);// 右起一字符间距
		}
		// 1.2.4.绘制提示文字
		y += fontHeight;
		// The black bar is filled before the text so the text stays visible on top.
		if (statusMessage != null) {
			// 1）背景
			g.setColor(0);
			g.fillRect(0, y, AppRuntime.screenWidth, fontHeight);
			// 2）文字，必须在背景之后绘制，否则会被遮住
			font.drawString(g, statusMessage, 3, y,
					Graphics.LEFT | Graphics.TOP);
			y += fontHeight;
		}
		// 横向绘制铺满屏幕下方的分割线
		while (y < AppRuntime.screenHeight) {
			// Separator tiles fill from the text area down to the bottom of the screen; the group
			// rows drawn next start at listY and cover them.
			GameScreen.separator.draw(g, 0,
					y);
			y += GameScreen.separator.getHeight();
		}
		// 1.2.5. 各道具组
		y = listY();
		// rowX centres the visible icons in the space right of the labels; the right arrow sits
		// past the icons plus the 2 px gap paintRow adds between each pair.
		int /* 左对齐的标签列右侧的横向坐标 */labelsRight = 3 + groupLabels[0].getWidth();
		/* 道具行的起始横向坐标 */
		int rowX = labelsRight + (AppRuntime.screenWidth - labelsRight - visibleCount * GameScreen.iconStep >> 1);
		/* 左箭头的横向绘制坐标 */
		int leftArrowX = rowX - 3;
		/* 右箭头的横向绘制坐标 */
		int rightArrowX = rowX + 3
				+ visibleCount * GameScreen.iconStep + ((visibleCount - 1) << 1);
		// Only the selected group passes its cursor offset; the others pass -1, so paintRow draws
		// no highlight for them.
		for (int i = 0; i < groupCount; i++) {
			groupLabels[i].draw(g, 3, y);
			paintRow(g, rowX,
					y, leftArrowX,
					rightArrowX, itemIds[i], scrollPositions[i],
					visibleCount, (i == selectedGroup) ? itemOffset : -1,
					(i > tabIndex));
			y += GameScreen.iconSize + groupSpacing;
		}
	}

	/**
	 * Draws at most visible icons starting at index first, skipping -1 slots, and adds page arrows
	 * when items lie before or after the window.
	 */
	private static void paintRow(Graphics g, int px, int py,
			int leftArrowX, int rightArrowX, int[] ids,
			int first, int visible, int selectedOffset,
			boolean locked) {
		int count = ids.length;
		int iconSize = GameScreen.iconSize;
		int iconStep = GameScreen.iconStep;
		for (int i = first; i < first
				+ (count > visible ? visible : count); i++) {
			// 本格被选中时绘制选中框
			if (i == selectedOffset + first) {
				g.setColor(0xFFFFFF);
				g
						.drawRect(px - 1, py - 1, iconSize + 1,
								iconSize + 1);
			}
			if (ids[i] != -1) {// 空格不绘制
				// 道具头像
				GameScreen.itemIcons[ids[i]].draw(g, px, py);
				// Icons in locked groups get the locked overlay.
				if (locked) {
					lockedOverlay.draw(g, px, py);
				}
			}
			// Advance by iconStep plus 2 px, the spacing paint assumes for rightArrowX.
			px += iconStep + 2;
		}
		// 本组道具超过1屏，标识向左翻页
		if (first > 0) {
			// Left arrow shows whenever the window has scrolled past the first item.
			MathUtil.arrowSide.draw(g, leftArrowX, py
					+ (iconSize >> 1), Graphics.RIGHT
					| Graphics.VCENTER, 0);
		}
		// 本组道具超过1屏，标识向右翻页
		if (first + visible < count) {
			// Right arrow shows while items remain after the window.
			MathUtil.arrowSide.draw(g, rightArrowX, py
					+ (iconSize >> 1), Graphics.LEFT | Graphics.VCENTER,
					2);
		}
	}
}
