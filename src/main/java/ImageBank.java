/*
 * Decodes a bank in load, from a byte layout. It holds palettes (a 32-bit colour and a
 * length-prefixed PNG), frames (source x, y, size and draw offset, plus reference points),
 * animations (frame and duration pairs) and two bytes of font metrics. Each palette's PNG is
 * decoded only when drawing needs it and is dropped by setFrame(pal, -1) or release. layer picks
 * the palette used for both frames and text. Text maps each char through the shared charMap to a
 * glyph frame; wrapText builds a line table that drawWrappedText reads.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image bank, also the font: palettes (a colour and an optional PNG), frames with their reference
 * points, animations, and the font metrics. A palette with no image draws each frame as its outline,
 * and the font then writes with the device font in the palette's colour.
 */
class ImageBank {
  /**
   * Static, so one char map serves every bank at once.
   */
  static byte[] charMap;
  /**
   * The width of the last measure or drawn range; lastWidth reports it.
   */
  static int measuredWidth;

  byte[] data;
  /**
   * frameIndex and endFrame limit the chars that drawString writes; an endFrame below 0 means up
   * to the end of the string.
   */
  int frameIndex;
  int endFrame = -1;
  int lineHeight;
  int lineSpacing;

  private int[] rgb;
  private byte[][] png;
  private Image[] images;
  private int layer;
  private short[][] frames;
  private short[][] points;
  private int[][] animFrames;
  private int[][] animTimes;
  private final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

  void load(byte[] d, int off) {
    data = d;
    int p = d[off++] & 0xff;
    rgb = new int[p];
    png = new byte[p][];
    images = new Image[p];
    for (int i = 0; i < p; i++) {
      // Each palette has an 8-byte header, the colour and then the PNG length; a length of 0
      // leaves the palette without an image.
      rgb[i] = readInt(d, off);
      int len = readInt(d, off + 4);
      off += 8;
      if (len > 0) {
        png[i] = new byte[len];
        System.arraycopy(d, off, png[i], 0, len);
      }
      off += len;
    }
    int f = u16(d, off);
    off += 2;
    // The six shorts are the source x and y, the width and height, and the x and y offsets from
    // the anchor, as drawFrame reads them.
    frames = new short[f][6];
    points = new short[f][];
    for (int i = 0; i < f; i++) {
      for (int k = 0; k < 6; k++, off += 2) frames[i][k] = GameCanvas.readShort(d, off);
      int n = d[off++] & 0xff;
      points[i] = new short[2 * n];
      for (int k = 0; k < 2 * n; k++, off += 2) points[i][k] = GameCanvas.readShort(d, off);
    }
    int a = u16(d, off);
    off += 2;
    animFrames = new int[a][];
    animTimes = new int[a][];
    for (int i = 0; i < a; i++) {
      int s = d[off++] & 0xff;
      animFrames[i] = new int[s];
      animTimes[i] = new int[s];
      for (int k = 0; k < s; k++, off += 4) {
        animFrames[i][k] = u16(d, off);
        animTimes[i][k] = u16(d, off + 2);
      }
    }
    lineHeight = d[off] & 0xff;
    lineSpacing = d[off + 1] & 0xff;
    // A height of 0 in the data falls back to the device font's height.
    if (lineHeight == 0) lineHeight = font.getHeight();
  }

  private static int u16(byte[] d, int off) {
    return GameCanvas.readShort(d, off) & 0xffff;
  }

  private static int readInt(byte[] d, int off) {
    return (u16(d, off) << 16) | u16(d, off + 2);
  }

  /** Decodes palette pal's image (the other arguments ask for no recolouring). */
  void setAnimState(int pal, int a, int b, int c) {
    // The image is decoded once and cached until setFrame or release drops it.
    if (pal < png.length && png[pal] != null && images[pal] == null) {
      images[pal] = Image.createImage(png[pal], 0, png[pal].length);
    }
  }

  /** v == -1 drops palette pal's image. */
  void setFrame(int pal, int v) {
    if (v == -1 && pal < images.length) images[pal] = null;
  }

  void setLayer(int pal) {
    // A palette out of range falls back to 0.
    layer = pal < rgb.length ? pal : 0;
  }

  void reset() {
    for (int i = 0; i < png.length; i++) setAnimState(i, 0, -1, -1);
  }

  void release() {
    images = new Image[images.length];
    data = null;
  }

  void drawFrame(Graphics g, int f, int x, int y, int flags) {
    short[] fr = frames[f];
    int w = fr[2];
    int h = fr[3];
    // Bit 1 mirrors the frame around x: with x = 50, an offset of 2 and w = 16, left is 52 plain
    // and 32 mirrored.
    int left = (flags & 1) != 0 ? x - fr[4] - w : x + fr[4];
    int top = y + fr[5];
    setAnimState(layer, 0, -1, -1);
    if (images[layer] != null) {
      g.drawRegion(images[layer], fr[0], fr[1], w, h,
          (flags & 1) != 0 ? javax.microedition.lcdui.game.Sprite.TRANS_MIRROR : 0, left, top,
          Graphics.TOP | Graphics.LEFT);
    } else {
      int color = g.getColor();
      g.setColor(rgb[layer]);
      // drawRect covers w+1 by h+1 pixels, so w-1 and h-1 outline exactly the frame's area.
      g.drawRect(left, top, w - 1, h - 1);
      g.setColor(color);
    }
  }

  int frameWidth(int f) {
    return frames[f][2];
  }

  int frameHeight(int f) {
    return frames[f][3];
  }

  int getPointCount(int f) {
    return points[f].length / 2;
  }

  int getPointX(int f, int i) {
    return points[f][2 * i];
  }

  int getPointY(int f, int i) {
    return points[f][2 * i + 1];
  }

  int getFrameCount(int anim) {
    return animFrames[anim].length;
  }

  /** The duration in ms of step `step` of animation `anim`; 0 holds that step. */
  int getFrame(int anim, int step) {
    return animTimes[anim][step];
  }

  int frameOf(int anim, int step) {
    return animFrames[anim][step];
  }

  void setCharMap(byte[] m) {
    charMap = m;
  }

  static int lastWidth() {
    return measuredWidth;
  }

  private boolean deviceFont() {
    return png[layer] == null;
  }

  private int glyph(char c) {
    // & 0xff lets maps hold frame numbers up to 255; -1 marks a char that has no glyph.
    return charMap == null || c >= charMap.length ? -1 : charMap[c] & 0xff;
  }

  private int width(String s, int from, int to) {
    if (deviceFont()) return font.substringWidth(s, from, to - from);
    int w = 0;
    for (int i = from; i < to; i++) {
      int f = glyph(s.charAt(i));
      // Chars with no glyph frame add no width, and drawRange skips them the same way.
      if (f >= 0 && f < frames.length) w += frames[f][2];
    }
    return w;
  }

  void measure(String s) {
    measuredWidth = width(s, 0, s.length());
  }

  void drawString(Graphics g, String s, int x, int y, int anchor) {
    // With frameIndex 3 and endFrame 10 on a 6-char string, the range becomes 3..6.
    int to = endFrame < 0 || endFrame > s.length() ? s.length() : endFrame;
    int from = Math.min(frameIndex, to);
    drawRange(g, s, from, to, x, y, anchor);
  }

  private void drawRange(Graphics g, String s, int from, int to, int x, int y, int anchor) {
    int w = width(s, from, to);
    measuredWidth = w;
    if ((anchor & Graphics.HCENTER) != 0) x -= w / 2;
    else if ((anchor & Graphics.RIGHT) != 0) x -= w;
    if ((anchor & Graphics.VCENTER) != 0) y -= lineHeight / 2;
    else if ((anchor & Graphics.BOTTOM) != 0) y -= lineHeight;
    if (deviceFont()) {
      int color = g.getColor();
      Font old = g.getFont();
      g.setFont(font);
      String part = s.substring(from, to);
      g.setColor(0);
      // The text is drawn once in black 1 px down and right as a shadow, then in the palette's
      // colour on top.
      g.drawString(part, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
      g.setColor(rgb[layer]);
      g.drawString(part, x, y, Graphics.TOP | Graphics.LEFT);
      g.setFont(old);
      g.setColor(color);
      return;
    }
    for (int i = from; i < to; i++) {
      int f = glyph(s.charAt(i));
      if (f < 0 || f >= frames.length) continue;
      // drawFrame adds the frame's offsets back, so subtracting them puts the glyph's top-left
      // corner at the pen.
      drawFrame(g, f, x - frames[f][4], y - frames[f][5], 0);
      x += frames[f][2];
    }
  }

  /** Breaks s at spaces and '\n' into lines of at most maxW px: [0] count, then start/end per line. */
  short[] wrapText(String s, int maxW) {
    // The worst case is one line per char plus a trailing empty line, each needing a start and an
    // end.
    short[] out = new short[1 + 2 * (s.length() + 1)];
    int n = 0;
    int start = 0;
    int len = s.length();
    while (true) {
      int end = start;
      int brk = -1;
      while (end < len && s.charAt(end) != '\n') {
        if (s.charAt(end) == ' ') brk = end;
        // end > start keeps at least one char on each line, even one wider than maxW. A line
        // breaks back to its last space if there is one after start, and otherwise mid-word.
        if (end > start && width(s, start, end + 1) > maxW) {
          if (brk > start) end = brk;
          break;
        }
        end++;
      }
      out[1 + 2 * n] = (short) start;
      out[2 + 2 * n] = (short) end;
      n++;
      if (end >= len) break;
      char c = s.charAt(end);
      // The space or newline that ended a line is skipped; a mid-word break resumes on the same
      // char.
      start = c == ' ' || c == '\n' ? end + 1 : end;
    }
    out[0] = (short) n;
    return out;
  }

  void drawWrappedText(Graphics g, String s, short[] lines, int x, int y, int first, int count, int anchor) {
    // A negative count, or one past the table, means every line from first onward.
    if (count < 0 || count > lines[0] - first) count = lines[0] - first;
    int pitch = lineHeight + lineSpacing;
    int top = y;
    // The anchor applies to the whole block: three lines at a pitch of 12 with VCENTER start 18 px
    // above y.
    if ((anchor & Graphics.VCENTER) != 0) top -= count * pitch / 2;
    else if ((anchor & Graphics.BOTTOM) != 0) top -= count * pitch;
    int h = anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT);
    for (int k = 0; k < count; k++) {
      drawRange(g, s, lines[1 + 2 * (first + k)], lines[2 + 2 * (first + k)], x, top + k * pitch, h | Graphics.TOP);
    }
  }
}
