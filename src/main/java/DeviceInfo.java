/** The screen size the game's layout is drawn for. */
final class DeviceInfo {
  /**
   * Every frame is drawn into a buffer of this size, centred on the display.
   */
  static final int width = 128;
  static final int height = 160;
}
