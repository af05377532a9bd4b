/*
 * Static drawing helpers that fill the whole screen and save and restore clip rectangles on a
 * fixed-size stack.
 */
import javax.microedition.lcdui.Graphics;

public final class Painter {
  /**
   * Four ints per saved clip, so the stack holds ten; each pushClip must be matched by a popClip.
   */
  private static int[] clipStack = new int[40];
  private static int stackTop = 0;

  public static void clearScreen(Graphics graphics) {
    graphics.setColor(0);
    graphics.fillRect(0, 0, AppRuntime.screenWidth, AppRuntime.screenHeight);
  }

  /** Fills the screen with the menu backdrop colour. */
  public static void drawBackdrop(Graphics graphics) {
    graphics.setColor(0x551100);
    graphics.fillRect(0, 0, AppRuntime.screenWidth, AppRuntime.screenHeight);
  }

  public static void pushClip(Graphics graphics) {
    clipStack[stackTop] = graphics.getClipX();
    clipStack[stackTop + 1] = graphics.getClipY();
    clipStack[stackTop + 2] = graphics.getClipWidth();
    clipStack[stackTop + 3] = graphics.getClipHeight();
    stackTop += 4;
  }

  /**
   * Restores the most recently pushed clip.
   */
  public static void popClip(Graphics graphics) {
    stackTop -= 4;
    graphics.setClip(clipStack[stackTop], clipStack[stackTop + 1], clipStack[stackTop + 2], clipStack[stackTop + 3]);
  }

  public static void resetClip(Graphics graphics) {
    graphics.setClip(0, 0, AppRuntime.screenWidth, AppRuntime.screenHeight);
  }
}
