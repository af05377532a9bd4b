/*
 * Collects canvas key presses into bit-flag sets and draws soft key labels along the bottom of the
 * screen. handleKey remaps the raw code, turns soft key presses into command flags, and otherwise
 * ORs the key's flag into the pending and held sets. tick then moves the pending flags into
 * lastKeys once per frame, so isPressed reports presses gathered during the previous interval.
 * startRepeat combines heldKeys with a countdown that tick lowers. init must run before setLabels
 * or paintLabels, because it loads the label bar and builds both commands; all state is static and
 * shared.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public final class SoftKeys {
  /**
   * Snapshot of the flags pressed between the last two ticks, which isPressed reads.
   */
  public static int lastKeys;
  /**
   * Flags of keys currently down; bits are set on press and cleared on release.
   */
  public static int heldKeys;
  /**
   * Flags gathered since the last tick; handleKey and dispatchCommand add to them.
   */
  private static int pendingKeys;
  public static int leftKeyCode;
  public static int rightKeyCode;
  public static int backKeyCode;
  public static boolean releaseAllKeys = false;
  private static boolean mirrored;
  private static Command leftCommand;
  private static Command rightCommand;
  private static char[] leftLabel;
  private static char[] rightLabel;
  private static int labelHeight;
  private static int labelCellWidth;
  public static char[] cancelLabel;
  public static char[] moreLabel;
  public static char[] selectLabel;
  public static char[] helpLabel;
  public static char[] okLabel;
  public static Sprite labelBar;
  private static int leftLabelLayout;
  private static int rightLabelLayout;
  private static int leftPriority;
  private static int rightPriority;
  private static boolean keyRemapEnabled = true;
  
  // Pairs of (source key code, replacement key code)
  public static int[] keyRemap = null;
  /**
   * Compared by reference, so only this array counts as blank; another array holding a space would
   * still be treated as a real label.
   */
  private static final char[] blankLabel = {' '};
  /**
   * Stays 0 until setLabels runs, so paintLabels draws nothing before then.
   */
  private static int currentLabelHeight = 0;
  private static int repeatDelay;
  
  public static boolean simulateKeyRelease = false;
  public static long lastPressTime = 0;
  public static int pressCount = 0;
  public static long keyPressTime = 0;
  public static int releaseDelayMs = 1000;
  public static int pendingReleaseKey = 0;
  public static boolean suspended = false;
  public static boolean handleC6620Keys = false;
  
  public static void init(boolean mirroredKeys, boolean swapSoftkeys)
  {
    // Swapping the priorities also swaps which flags each command raises in dispatchCommand.
    mirrored = mirroredKeys;
    
    if (swapSoftkeys)
    {
      leftPriority = 2;
      rightPriority = 1;
    }
    else
    {
      leftPriority = 1;
      rightPriority = 2;
    }
    
    labelBar = new Sprite(Strings.getBytes(33554986));
    labelHeight = labelBar.getHeight();
    // The bar holds four label cells side by side; a layout index from setLabels picks one.
    labelCellWidth = labelBar.getWidth() / 4;
    okLabel = "OK".toCharArray();
    
    leftCommand = new Command("+", Command.SCREEN, leftPriority);
    rightCommand = new Command("-", Command.SCREEN, rightPriority);
  }
  public static int getCellWidth() {
    return labelCellWidth;
  }
  public static int getBarHeight() {
    return labelHeight;
  }
  public static void tick(int msec)
  {
    // Presses that arrive after this point go to the next snapshot, not the current one.
    lastKeys = pendingKeys;
    pendingKeys = 0;
    if (repeatDelay > 0) {
      // Clamped at 0 because startRepeat waits for exactly 0.
      repeatDelay = Math.max(0, repeatDelay - msec);
    }
  }
  public static void handleKey(int key, boolean pressed)
  {
    boolean consumed = false;
    // In these states a key is ignored while the device orientation differs from the one required
    // by screenMode.
    if (GameMenu.currentState > 5)
    {
      if ((("landscape".equals(AppRuntime.screenMode)) && (AppRuntime.isPortrait())) || 
        (("portrait".equals(AppRuntime.screenMode)) && (!AppRuntime.isPortrait()))) {
        return;
      }
    }
    int mappedKey = key;
    if (keyRemapEnabled)
    {
      if (keyRemap != null) {
        // mappedKey is updated inside the loop, so later pairs see the result of earlier ones:
        // pairs (a,b) then (b,c) turn a into c.
        for (int i = 0; i < keyRemap.length; i += 2) {
          if (keyRemap[i] == mappedKey) {
            mappedKey = keyRemap[(i + 1)];
          }
        }
      }
    }
    int keyFlag = mapKeyToFlag(mappedKey);
    if (pressed)
    {
      consumed = false;
      
      int leftAdj = 1;
      int rightAdj = -1;
      if (mirrored)
      {
        leftAdj = -1;
        rightAdj = 1;
      }
      boolean softKey = true;
      // A soft key matches its stored code or that code's negation.
      if ((mappedKey != leftKeyCode) && (mappedKey != -leftKeyCode))
      {
        if ((mappedKey != rightKeyCode) && (mappedKey != -rightKeyCode))
        {
          softKey = false;
          if ((AppRuntime.soundVolume > 0) && (mappedKey == Integer.MIN_VALUE))
          {
            AudioController.setEnabled(true);
            consumed = true;
          }
          else if ((AppRuntime.soundVolume > 0) && (mappedKey == Integer.MIN_VALUE))
          {
            AudioController.setEnabled(false);
            consumed = true;
          }
        }
        else
        {
          // For the right soft key, leftAdj takes rightAdj's value: -1 normally, giving the right
          // command; +1 when mirrored, giving the left command.
          leftAdj = rightAdj;
        }
      }
      if (softKey)
      {
        Command command = leftCommand;
        char[] label = leftLabel;
        if (leftAdj == -1)
        {
          command = rightCommand;
          label = rightLabel;
        }
        if (label != blankLabel) {
          dispatchCommand(command);
        }
        // A soft key press is consumed even when its label is blank
        consumed = true;
      }
      if (consumed) {
        return;
      }
      // With a right label shown, the back key raises the same flags as the right-priority
      // command.
      if ((mappedKey == backKeyCode) && (rightLabel != blankLabel))
      {
        markPending(10485760);
        return;
      }
      // These two flag values are marked pending without being held, so startRepeat never fires
      // for them.
      switch (keyFlag)
      {
      case 4194304: 
      case 2097152: 
        break;
      default: 
        heldKeys |= keyFlag;
      }
      markPending(keyFlag);
    }
    else
    {
      releaseKeys(keyFlag);
      // Clears the per-frame flags too, so a released key no longer shows in isPressed for the
      // rest of the frame.
      if (releaseAllKeys)
      {
        lastKeys = 0;
        pendingKeys = 0;
      }
    }
  }
  
  private static int mapKeyToFlag(int key)
  {
    // Number, pound and star keys are matched first; other keys fall through to game actions.
    if (Canvas.KEY_NUM0 == key) {
      return 1048576;
    }
    if (Canvas.KEY_NUM1 == key) {
      return 524288;
    }
    if (Canvas.KEY_NUM2 == key) {
      return 262400;
    }
    if (Canvas.KEY_NUM3 == key) {
      return 131072;
    }
    if (Canvas.KEY_NUM4 == key) {
      return 65600;
    }
    if (Canvas.KEY_NUM5 == key) {
      return 16810000;
    }
    if (Canvas.KEY_NUM6 == key) {
      return 16416;
    }
    if (Canvas.KEY_NUM7 == key) {
      return 8192;
    }
    if (Canvas.KEY_NUM8 == key) {
      return 4224;
    }
    if (Canvas.KEY_NUM9 == key) {
      return 2048;
    }
    if (Canvas.KEY_POUND == key) {
      return 1024;
    }
    if (Canvas.KEY_STAR == key) {
      return 512;
    }
    int gameAction = 0;
    // Only negative codes are asked for a game action; an exception from getGameAction leaves 0
    // and gives the default flag.
    if (key < 0) {
      try
      {
        gameAction = AppRuntime.canvas.getGameAction(key);
      }
      catch (Exception exception) {}
    }
    switch (gameAction)
    {
    case Canvas.UP: 
      return 256;
    case Canvas.DOWN: 
      return 128;
    case Canvas.RIGHT: 
      return 32;
    case Canvas.LEFT: 
      return 64;
    case Canvas.GAME_D: 
      return 1;
    case Canvas.GAME_C: 
      return 2;
    case Canvas.GAME_B: 
      return 4;
    case Canvas.GAME_A: 
      return 8;
    case Canvas.FIRE: 
      return 16777232;
    }
    return 33554432;
  }
  
  public static boolean startRepeat(int keyFlag)
  {
    // Fires only once the countdown reaches 0 and the key is still held. A key also in lastKeys (a
    // fresh press) waits 400 ms before its next repeat; later repeats come every 80 ms. With 40 ms
    // ticks, that is 10 ticks, then 2.
    if ((repeatDelay == 0) && ((heldKeys & keyFlag) != 0))
    {
      if (isPressed(keyFlag)) {
        repeatDelay = 400;
      } else {
        repeatDelay = 80;
      }
      return true;
    }
    return false;
  }
  
  public static boolean isPressed(int keyFlag)
  {
    // Reads the snapshot taken at the last tick, not presses still pending.
    return (lastKeys & keyFlag) != 0;
  }
  
  private static void markPending(int keyFlag)
  {
    pendingKeys |= keyFlag;
  }
  
  public static void releaseKeys(int mask)
  {
    heldKeys &= ~mask;
  }
  
  public static void dispatchCommand(Command command)
  {
    if (command == null) {
      return;
    }
    int priority = command.getPriority();
    // A command whose priority matches neither side raises no flags.
    if (priority == leftPriority)
    {
      markPending(20971520);
    }
    else if (priority == rightPriority)
    {
      markPending(10485760);
    }
  }
  
  public static void setLabels(int flags)
  {
    // Only a single set bit among 1, 4 and 16 selects a left label; a value such as 5 (bits 1 and
    // 4) falls to blank.
    switch (flags & 0x15)
    {
    case 1: 
      leftLabel = okLabel;
      leftLabelLayout = 0;
      break;
    case 4: 
      leftLabel = cancelLabel;
      leftLabelLayout = 0;
      break;
    case 16: 
      leftLabel = selectLabel;
      leftLabelLayout = 3;
      break;
    default: 
      leftLabel = blankLabel;
      leftLabelLayout = -1;
    }
    // Likewise bits 2 and 8 pick the right label, and both set give blank.
    switch (flags & 0xA)
    {
    case 2: 
      rightLabel = moreLabel;
      rightLabelLayout = 1;
      break;
    case 8: 
      rightLabel = helpLabel;
      rightLabelLayout = 2;
      break;
    default: 
      rightLabel = blankLabel;
      rightLabelLayout = -1;
    }
    currentLabelHeight = labelBar.getHeight();
  }
  
  public static void paintLabels(Graphics g)
  {
    int labelsHeight = currentLabelHeight;
    if (labelsHeight > 0)
    {
      Painter.resetClip(g);
      int cellWidth = labelBar.getWidth() / 4;
      int labelIndex;
      // When mirrored, the right label is drawn on the left side and the left label on the right
      // side.
      if ((labelIndex = mirrored ? rightLabelLayout : leftLabelLayout) != -1) {
        // The layout index times the cell width selects one of the four cells in the bar. For a
        // 160-pixel-wide bar each cell is 40 pixels, so layout 3 starts at 120.
        labelBar.drawRegion(g, 
          cellWidth * labelIndex, 
          cellWidth, 
          labelsHeight, 
          AppRuntime.leftKeyOffset, 
          AppRuntime.screenHeight - labelsHeight, 
          Graphics.TOP | Graphics.LEFT);
      }
      if ((labelIndex = mirrored ? leftLabelLayout : rightLabelLayout) != -1) {
        // Right-aligned: the cell ends rightKeyOffset pixels from the screen's right edge.
        labelBar.drawRegion(g, 
          cellWidth * labelIndex, 
          cellWidth, 
          labelsHeight, 
          AppRuntime.screenWidth - cellWidth - AppRuntime.rightKeyOffset, 
          AppRuntime.screenHeight - labelsHeight, 
          Graphics.TOP | Graphics.LEFT);
      }
    }
  }
}
