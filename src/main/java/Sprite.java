/** A UI sprite: plays an animation of an image bank at a screen position. */
class Sprite {
  ImageBank image;
  int animation = -1;
  private int transform;
  private int x;
  private int y;
  private int step;
  private int time;
  private int loops = -1;
  private int passes;
  private boolean finished;

  Sprite() {
  }

  Sprite(ImageBank image, int x, int y) {
    this.image = image;
    setPosition(x, y);
  }

  void setImage(ImageBank b) {
    image = b;
  }

  void setAnimation(int anim) {
    setAnimation(anim, -1);
  }

  /** Restarts only when the animation changes or has finished; otherwise only stores loops. */
  void setAnimation(int anim, int loops) {
    this.loops = loops;
    // Asking for the running animation again keeps its progress; only loops is replaced.
    if (anim != animation || finished) {
      animation = anim;
      step = 0;
      time = 0;
      passes = 0;
      finished = false;
    }
  }

  void setPosition(int x, int y) {
    this.x = x;
    this.y = y;
  }

  void setTransform(int t) {
    transform = t;
  }

  void resetFrame() {
    transform = 0;
  }

  void update(int ms) {
    if (image == null || animation < 0 || finished) return;
    // Time builds up, and the loop may pass several steps in one call: with steps of 100 ms and
    // 250 ms elapsed it moves two steps and keeps 50. A step of 0 holds the animation, and
    // finishes it only on the last step when loops >= 0. With loops = -1 the animation repeats
    // forever; with n it ends after n passes.
    time += ms;
    int count = image.getFrameCount(animation);
    while (true) {
      int d = image.getFrame(animation, step);
      if (d == 0) {
        finished = step == count - 1 && loops >= 0;
        return;
      }
      if (time < d) return;
      time -= d;
      if (step < count - 1) {
        step++;
      } else if (loops >= 0 && ++passes >= loops) {
        finished = true;
        return;
      } else {
        step = 0;
      }
    }
  }

  void draw() {
    if (image != null && animation >= 0) {
      // Transform 2 is the only one drawn differently, as a mirrored frame.
      image.drawFrame(GameCanvas.graphics, image.frameOf(animation, step), x, y, transform == 2 ? 1 : 0);
    }
  }

  boolean isFinished() {
    return finished && loops >= 0;
  }
}
