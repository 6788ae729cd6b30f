package com.nokia.mid.sound;

/**
 * Stand-in for the Nokia device sound API (com.nokia.mid.sound.Sound), which no served package has.
 * It is silent: it keeps the play state the game reads, and a finite play ends after PASS_MS per pass.
 */
public class Sound {
  public static final int SOUND_PLAYING = 0;
  public static final int SOUND_STOPPED = 1;
  public static final int SOUND_UNINITIALIZED = 3;
  static final long PASS_MS = 1000;

  private int state = SOUND_STOPPED;
  private int gain;
  private long endsAt;

  public Sound(byte[] data, int type) {
    if (data == null) throw new IllegalArgumentException("no sound data");
  }

  public void setGain(int g) {
    gain = Math.max(0, Math.min(255, g));
  }

  public void play(int loop) {
    state = SOUND_PLAYING;
    endsAt = loop == 0 ? Long.MAX_VALUE : System.currentTimeMillis() + loop * PASS_MS;
  }

  public void stop() {
    state = SOUND_STOPPED;
  }

  public void release() {
    state = SOUND_UNINITIALIZED;
  }

  public int getState() {
    if (state == SOUND_PLAYING && System.currentTimeMillis() >= endsAt) state = SOUND_STOPPED;
    return state;
  }
}
