/*
 * Runs the game's frame loop on its own thread, about every 50 ms. Each frame it takes a locked
 * snapshot of the keys latched since the last frame and calls runCurrentScreen. That call draws
 * through the static graphics into a 128x160 off-screen buffer, which paint then centres on a
 * black screen. Key events arrive on the UI thread and only touch the down and latch arrays under
 * keyLock, so each press shows in pressed for exactly one frame. Resources come from packs with an
 * offset table: one pack stays open for readBytes and readAsset, and text sub-packs fill a growing
 * id-indexed table.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Engine base of the game screen: the frame loop, the off-screen frame buffer, the key model, the text
 * table, the resource packs, the record store and the byte helpers.
 */
abstract class GameCanvas extends Canvas implements Runnable {
  static Graphics graphics;
  /**
   * Milliseconds between the starts of this frame and the last one; 0 on the first frame.
   */
  static int frameTime;
  static int tickCount;
  static boolean fullRedraw;
  static Object displayRef;
  /**
   * Divisor of sampleLine: point i runs from 0 at P0 to segments at P2.
   */
  static int segments = 8;
  static int sampleX;
  static int sampleY;

  private static final int PERIOD_MS = 50;
  private static final Object keyLock = new Object();
  /**
   * down is what is held now, latch what was pressed since the last frame, and pressed is the
   * snapshot of latch that the current frame reads.
   */
  private static final boolean[] down = new boolean[20];
  private static final boolean[] latch = new boolean[20];
  private static final boolean[] pressed = new boolean[20];
  private static int lastLatch = -1;
  private static int frameKey = -1;
  private static String[] texts = new String[0];
  private static String packName;
  private static byte[] packData;
  private static int[] packOffsets;
  private static boolean running = true;
  private static long lastStart;
  private static boolean redrawPending;
  private static final Random rnd = new Random();
  private static Image buffer;

  GameCanvas(Object midlet, Object display) {
    displayRef = display;
    buffer = Image.createImage(DeviceInfo.width, DeviceInfo.height);
    graphics = buffer.getGraphics();
  }

  abstract void runCurrentScreen() throws Exception;

  public void run() {
    while (running) {
      long t0 = System.currentTimeMillis();
      frameTime = lastStart == 0 ? 0 : (int) (t0 - lastStart);
      lastStart = t0;
      // The copy and clear happen under the same lock as keyPressed, so a press that arrives
      // during the swap lands in this frame or the next, never in both and never in neither.
      synchronized (keyLock) {
        for (int k = 0; k < 20; k++) {
          pressed[k] = latch[k];
          latch[k] = false;
        }
        frameKey = lastLatch;
        lastLatch = -1;
        fullRedraw = redrawPending;
        redrawPending = false;
      }
      tickCount++;
      // The clip is reset to the whole buffer so that a clip left by the last frame's drawing does
      // not cut into this one.
      graphics.setClip(0, 0, DeviceInfo.width, DeviceInfo.height);
      try {
        runCurrentScreen();
      } catch (Exception e) {
        e.printStackTrace();
      }
      repaint();
      serviceRepaints();
      // The sleep makes up the rest of the 50 ms period but is at least 1 ms: a frame that took 30
      // ms sleeps 20, and one that took 70 ms sleeps 1.
      long wait = PERIOD_MS - (System.currentTimeMillis() - t0);
      try {
        Thread.sleep(Math.max(1, wait));
      } catch (InterruptedException e) {
        return;
      }
    }
  }

  protected void paint(Graphics g) {
    g.setColor(0);
    g.fillRect(0, 0, getWidth(), getHeight());
    // On a 240x320 canvas the buffer lands at (56, 80) with black bars around it.
    g.drawImage(buffer, (getWidth() - DeviceInfo.width) / 2, (getHeight() - DeviceInfo.height) / 2,
        Graphics.TOP | Graphics.LEFT);
  }

  protected void showNotify() {
    redrawPending = true;
  }

  protected void hideNotify() {
  }

  /** Turns a MIDP key code into a game key id 0..19. */
  private int gameKey(int code) {
    // KEY_NUM0 is 48, so the digits 0..9 get ids 6..15; ids 1..5 are the directions and fire, 16
    // and 17 are star and pound, and 0 takes every other key.
    if (code >= KEY_NUM0 && code <= KEY_NUM9) return code - 42;
    if (code == KEY_STAR) return 16;
    if (code == KEY_POUND) return 17;
    if (code == -6) return 18;
    if (code == -7) return 19;
    try {
      switch (getGameAction(code)) {
        case UP: return 1;
        case DOWN: return 2;
        case LEFT: return 3;
        case RIGHT: return 4;
        case FIRE: return 5;
      }
    } catch (Exception e) {
      // a code with no game action is a key with no id
    }
    return 0;
  }

  protected void keyPressed(int code) {
    int k = gameKey(code);
    synchronized (keyLock) {
      // latch is set besides down, so a tap released before the next frame starts is still seen
      // once.
      down[k] = true;
      latch[k] = true;
      lastLatch = k;
    }
  }

  protected void keyReleased(int code) {
    int k = gameKey(code);
    synchronized (keyLock) {
      down[k] = false;
    }
  }

  static boolean isKeyPressed(int key) {
    return key >= 0 && key < 20 && pressed[key];
  }

  static boolean isKeyDown(int key) {
    // pressed is included so that a key tapped and released within one frame still counts as down
    // in that frame.
    return key >= 0 && key < 20 && (down[key] || pressed[key]);
  }

  static int readKey() {
    return frameKey;
  }

  static boolean isFinished() {
    return readKey() != -1;
  }

  /**
   * The directions and fire share an icon with their keypad digits: id 8 (digit 2) gives 1 like
   * UP, and id 11 (digit 5) gives 5 like FIRE.
   */
  static int iconIndex(int gameKey) {
    switch (gameKey) {
      case 1: case 8: return 1;
      case 2: case 14: return 2;
      case 3: case 10: return 3;
      case 4: case 12: return 4;
      case 5: case 11: case 18: return 5;
      case 19: return 6;
    }
    return 0;
  }

  /** A uniform int in [lo, hi); lo when hi <= lo. */
  static int random(int lo, int hi) {
    if (hi <= lo) return lo;
    return lo + rnd.nextInt(hi - lo);
  }

  /** The angle of (dx, dy) on a 0..255 scale, y pointing down: 0 = +x, 64 = down. */
  static int direction(int dx, int dy) {
    if (dx == 0 && dy == 0) return 0;
    // atan2 gives radians in -π..π, so scaling by 128/π puts a half turn at 128, and & 255 wraps
    // negatives: straight up (0, -1) gives -64, which becomes 192.
    return (int) Math.round(Math.atan2(dy, dx) * 128 / Math.PI) & 255;
  }

  /** Point i of segments on the quadratic curve P0-P1-P2, into sampleX and sampleY. */
  static void sampleLine(int x0, int y0, int x1, int y1, int x2, int y2, int i) {
    int s = segments;
    int a = s - i;
    // These are the Bernstein weights of a quadratic Bezier scaled by s²: with s = 8 and i = 4 the
    // weights are 16, 32, 16 over 64, which gives the curve's midpoint (x0 + 2·x1 + x2) / 4.
    // Division truncates toward zero.
    sampleX = (a * a * x0 + 2 * a * i * x1 + i * i * x2) / (s * s);
    sampleY = (a * a * y0 + 2 * a * i * y1 + i * i * y2) / (s * s);
  }

  static void exitApp() {
    stopLoop();
    GloftOTGR.midlet.notifyDestroyed();
  }

  static void stopLoop() {
    running = false;
  }

  private static byte[] readResource(String name) {
    InputStream in = GameCanvas.class.getResourceAsStream(name);
    if (in == null) throw new RuntimeException("missing resource " + name);
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] b = new byte[4096];
      for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
      in.close();
      return out.toByteArray();
    } catch (java.io.IOException e) {
      throw new RuntimeException("cannot read " + name);
    }
  }

  /** The entry offsets of a pack, u16 n; u32 off[n+1] counted from the end of that table, made absolute. */
  private static int[] offsets(byte[] d, String name) {
    // With n = 2 the header is 2 + 4·3 = 14 bytes, so an entry whose stored offset is 0 starts at
    // byte 14. The last offset is the end of the data and must not pass the array's length.
    int n = ((d[0] & 0xff) << 8) | (d[1] & 0xff);
    int[] off = new int[n + 1];
    for (int i = 0; i <= n; i++) off[i] = 2 + 4 * (n + 1) + readInt(d, 2 + 4 * i);
    if (off[n] > d.length) throw new RuntimeException("bad pack " + name);
    return off;
  }

  private static int readInt(byte[] b, int off) {
    return ((b[off] & 0xff) << 24) | ((b[off + 1] & 0xff) << 16) | ((b[off + 2] & 0xff) << 8) | (b[off + 3] & 0xff);
  }

  static void openPack(String name) {
    // Asking for the pack that is already open keeps it and does not read it again.
    if (name.equals(packName)) return;
    closePack();
    byte[] d = readResource(name);
    packOffsets = offsets(d, name);
    packData = d;
    packName = name;
  }

  static void closePack() {
    packName = null;
    packData = null;
    packOffsets = null;
  }

  static byte[] readBytes(int i) {
    // Entry i spans from off[i] up to off[i+1], so i must lie in 0..n-1 of a pack that is open.
    byte[] e = new byte[packOffsets[i + 1] - packOffsets[i]];
    System.arraycopy(packData, packOffsets[i], e, 0, e.length);
    return e;
  }

  /** Decodes entry i of the open pack: u8 elem (0 byte, 1 short), u8 dims, then nested u16 lengths. */
  static Object readAsset(int i) {
    DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(readBytes(i)));
    try {
      int elem = in.readUnsignedByte();
      return readArray(in, elem, in.readUnsignedByte());
    } catch (java.io.IOException e) {
      throw new RuntimeException("bad entry " + i + " of " + packName);
    }
  }

  private static Object readArray(DataInputStream in, int elem, int dims) throws java.io.IOException {
    int len = in.readUnsignedShort();
    if (dims == 1) {
      if (elem == 0) {
        byte[] a = new byte[len];
        in.readFully(a);
        return a;
      }
      short[] a = new short[len];
      for (int k = 0; k < len; k++) a[k] = in.readShort();
      return a;
    }
    Object[] a;
    if (elem == 0) {
      // Each dims from 2 up builds a typed array one rank higher, whose elements are read
      // recursively. For example, elem 1, dims 2 and a length of 3 makes a short[3][] of three
      // length-prefixed short rows.
      a = dims == 2 ? new byte[len][] : dims == 3 ? (Object[]) new byte[len][][] : new byte[len][][][];
    } else {
      a = dims == 2 ? new short[len][] : dims == 3 ? (Object[]) new short[len][][] : new short[len][][][];
    }
    for (int k = 0; k < len; k++) a[k] = readArray(in, elem, dims - 1);
    return a;
  }

  /** Loads text sub-packs from..to (inclusive) of file into the text table. */
  static void loadTextRange(String file, int from, int to) {
    byte[] d = readResource(file);
    int[] off = offsets(d, file);
    // The range is also capped by the pack's entry count, so loadTextPack's huge upper bound loads
    // exactly the entries that exist.
    for (int i = from; i <= to && i < off.length - 1; i++) {
      DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(d, off[i], off[i + 1] - off[i]));
      try {
        int first = in.readUnsignedShort();
        int count = in.readUnsignedShort();
        // The table only grows, to first + count: the old strings are copied over and ids outside
        // the new range keep their text.
        if (first + count > texts.length) {
          String[] t = new String[first + count];
          System.arraycopy(texts, 0, t, 0, texts.length);
          texts = t;
        }
        for (int k = 0; k < count; k++) texts[first + k] = in.readUTF();
      } catch (java.io.IOException ex) {
        throw new RuntimeException("bad text pack " + file);
      }
    }
  }

  static void openPackAt(String file, int n) {
    loadTextRange(file, n, n);
  }

  static void loadTextPack(String file) {
    loadTextRange(file, 0, Integer.MAX_VALUE - 1);
  }

  static String getText(int id) {
    return id >= 0 && id < texts.length ? texts[id] : null;
  }

  static void mapFontChar(boolean flag, int ch, int frame) {
    // Writes into the shared charMap, so setCharMap must have installed a map with room for ch.
    ImageBank.charMap[ch] = (byte) frame;
  }

  static void saveRecord(String store, byte[] data) {
    RecordStore rs = null;
    try {
      rs = RecordStore.openRecordStore(store, true);
      // Each store holds a single record: the first save adds it and later saves overwrite record
      // 1.
      if (rs.getNumRecords() == 0) rs.addRecord(data, 0, data.length);
      else rs.setRecord(1, data, 0, data.length);
    } catch (Exception e) {
      // a failed save leaves the previous record
    } finally {
      close(rs);
    }
  }

  static byte[] loadRecord(String store) {
    RecordStore rs = null;
    try {
      // Opening with false throws when the store does not exist, and that ends in the null return.
      rs = RecordStore.openRecordStore(store, false);
      return rs.getNumRecords() == 0 ? null : rs.getRecord(1);
    } catch (Exception e) {
      return null;
    } finally {
      close(rs);
    }
  }

  private static void close(RecordStore rs) {
    try {
      if (rs != null) rs.closeRecordStore();
    } catch (Exception e) {
      // already closed
    }
  }

  static short readShort(byte[] b, int off) {
    // Big-endian and signed: the bytes 0xFF, 0xFE give -2.
    return (short) (((b[off] & 0xff) << 8) | (b[off + 1] & 0xff));
  }

  static void putShort(byte[] b, int off, short v) {
    // The high byte is written first, the reverse of readShort.
    b[off] = (byte) (v >> 8);
    b[off + 1] = (byte) v;
  }

  static void putBytes(byte[] dst, int off, byte[] src) {
    System.arraycopy(src, 0, dst, off, src.length);
  }

  static void getBytes(byte[] src, int off, byte[] dst) {
    System.arraycopy(src, off, dst, 0, dst.length);
  }
}
