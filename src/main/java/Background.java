import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class Background {
  private Font font;
  private int color;
  private int baseline;
  private boolean shadow;
  private int topPad;
  private int height;
  private int gapBefore;
  private int gapAfter;

  static {
    "\u010d\u010c\u017e\u017d\u016f\u016e\u0159\u0158\u00e9\u00c9\u00e0\u00c0\u00f3\u00d3\u00e7\u00c7\u00e3\u00c3\u00e1\u00c1\u00fa\u00da\u00ed\u00cd\u00f1\u00d1\u00e2\u00c2\u00ea\u00ca\u00ee\u00ce\u00f4\u00d4\u00fb\u00db\u00f6\u00d6\u00e8\u00c8\u00f2\u00d2\u00fc\u00dc\u00e4\u00c4\u00f5\u00d5\u00f9\u00d9\u00ec\u00cc"
        .toCharArray();
  }

  // The spec packs face, style, size, shadow flag, leading, padding and color into one long.
  public Background(long spec) {
    spec = -65528L;
    int high;
    if ((high = (int) (spec >>> 32)) == -1) {
      Font font = Font.getFont((int) (spec & 0x60L), (int) (spec & 7L), (int) (spec & 0x18L));
      int leading = (int) ((spec & 0xf00L) >> 8);
      int padding = (int) ((spec & 0xf000L) >> 12);
      this.font = font;
      this.color = (int) ((spec & 0xffffff0000L) >> 16);
      this.topPad = padding;
      this.shadow = (spec & 0x80L) != 0L;
      this.height = font.getHeight() + leading + padding;
      this.baseline = font.getBaselinePosition() + padding;
      font.charWidth('W');
    } else {
      setMetrics(high, (int) spec);
    }
  }

  private void setMetrics(int high, int low) {}

  public int kerning(char c) {
    return 0;
  }

  public final int getHeight() {
    return this.height;
  }

  public final int stringWidth(String string) {
    return this.font.stringWidth(string);
  }

  public int charWidth(char c) {
    return this.font.charWidth(c);
  }

  private int rangeWidth(char[] chars, int start, int length) {
    int total = 0;
    for (int end = start + length; start < end; start++) {
      total += charWidth(chars[start]);
    }
    return total;
  }

  public final int charsWidth(char[] chars) {
    return rangeWidth(chars, 0, chars.length);
  }

  public final void drawString(Graphics graphics, String string, int x, int y, int align) {
    drawCharsAligned(graphics, string.toCharArray(), 0, string.length(), x, y,
        graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(),
        graphics.getClipHeight(), align);
  }

  public final void drawChars(Graphics graphics, char[] chars, int x, int y) {
    drawCharsAligned(graphics, chars, 0, chars.length, x, y,
        graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight(),
        Graphics.TOP | Graphics.HCENTER);
  }

  public final void drawStringInBox(Graphics graphics, String string, int x, int y, int width,
      int height) {
    drawCharsAligned(graphics, string.toCharArray(), 0, string.length(), x, y, 0, 0, width, height,
        Graphics.TOP | Graphics.HCENTER);
  }

  public final void drawText(Graphics graphics, StringBuffer text, int x, int y) {
    char[] chars = new char[text.length()];
    text.getChars(0, text.length(), chars, 0);
    drawCharsAligned(graphics, chars, 0, text.length(), x, y, graphics.getClipX(),
        graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight(),
        Graphics.LEFT | Graphics.VCENTER);
  }

  public final void drawCharsAligned(Graphics graphics, char[] chars, int start, int length, int x,
      int y, int clipX, int clipY, int clipWidth, int clipHeight, int align) {
    int savedX = graphics.getClipX();
    int savedY = graphics.getClipY();
    int savedWidth = graphics.getClipWidth();
    int savedHeight = graphics.getClipHeight();
    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    try {
      y += this.topPad;
      if (this.font != null) {
        int textWidth = rangeWidth(chars, start, length);
        if ((align & Graphics.HCENTER) > 0) {
          x -= textWidth >> 1;
        } else if ((align & Graphics.RIGHT) > 0) {
          x -= textWidth;
        }
        if ((align & Graphics.BOTTOM) > 0) {
          y -= this.height;
        }
        if ((align & Graphics.BASELINE) > 0) {
          y -= this.baseline;
        } else if ((align & Graphics.VCENTER) > 0) {
          y -= this.height >> 1;
        }
        graphics.setFont(this.font);
        if (this.shadow) {
          int savedColor = graphics.getColor();
          graphics.setColor(0);
          graphics.drawChars(chars, start, length, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
          graphics.setColor(savedColor);
        }
        if (this.color != 16777214) {
          graphics.setColor(this.color);
        }
        graphics.drawChars(chars, start, length, x, y, Graphics.TOP | Graphics.LEFT);
      }
    } catch (Exception e) {
    }
    graphics.setClip(savedX, savedY, savedWidth, savedHeight);
  }

  // Returns the text plus per-line starts, lengths and widths, each packed as chars.
  public final char[][] wrapLines(String string, int maxWidth) {
    int pos = 0;
    int lineWidth = 0;
    int lineStart = 0;
    int lastSpace = 0;
    int len = string.length();
    StringBuffer starts = new StringBuffer(200);
    StringBuffer lengths = new StringBuffer(200);
    StringBuffer widths = new StringBuffer(200);
    char[] chars = string.toCharArray();
    while (pos < len) {
      char ch;
      switch (ch = chars[pos]) {
        case '\u0003':
        case '\u000b':
        case '\f':
          if (lineWidth == 0) {
            pos++;
            continue;
          }
        case ' ':
          lastSpace = pos;
          break;
        case '\n':
          starts.append((char) lineStart);
          lengths.append((char) (pos - lineStart));
          widths.append((char) lineWidth);
          lineWidth = 0;
          pos++;
          lastSpace = pos;
          lineStart = pos;
          continue;
      }
      int prevWidth = lineWidth;
      if ((lineWidth += charWidth(ch)) >= maxWidth) {
        starts.append((char) lineStart);
        if (lineStart == lastSpace) {
          widths.append((char) prevWidth);
          lengths.append((char) (pos - lineStart));
          lastSpace = pos;
          lineWidth = charWidth(ch);
        } else {
          // Breaking at an earlier space, the word after it goes on to the next line.
          widths.append((char) rangeWidth(chars, lineStart, lastSpace - lineStart));
          lengths.append((char) (lastSpace - lineStart));
          if (chars[lastSpace] == ' ') {
            lastSpace++;
          }
          lineWidth = rangeWidth(chars, lastSpace, pos + 1 - lastSpace);
        }
        lineStart = lastSpace;
      }
      pos++;
    }
    if (len - lineStart > 0) {
      starts.append((char) lineStart);
      lengths.append((char) (len - lineStart));
      widths.append((char) rangeWidth(chars, lineStart, len - lineStart));
    }
    return new char[][]{chars, starts.toString().toCharArray(),
                        lengths.toString().toCharArray(), widths.toString().toCharArray()};
  }
}
