/** A world object, built from a 19-byte record of a level; the game keeps them in a depth-sorted list. */
class Entity {
  int next = -1;
  int prev = -1;
  int depth;
  int index;
  int id;
  int kind;
  int group;
  int type;
  int ownerIndex;
  int animationId;
  int flags;
  int state;
  int sub;
  /**
   * Four rows of x, y, z in 1/256 pixel: row 0 is the current position, row 2 the target that move
   * heads for, and row 3 the start that reset restores.
   */
  int[][] positions = new int[4][3];
  int velocityX;
  int velocityY;
  Sprite animator;
  Sprite shadow;
  private final int anim;
  private final int startFlags;
  private final int startState;

  /** Reads the record at GameScreen.dataPos: type, anim, animationId, hasShadow, kind, group, id,
   * ownerIndex, x, y, depth, flags, state, actorSlot, sceneSlot. */
  Entity(byte[] d) {
    int p = GameScreen.dataPos;
    // The shared read position moves past this 19-byte record before any fields are read, so the
    // next constructor reads the following record.
    GameScreen.dataPos += 19;
    type = d[p];
    anim = d[p + 1] & 0xff;
    animationId = d[p + 2];
    boolean hasShadow = d[p + 3] != 0;
    kind = d[p + 4] & 0xff;
    group = d[p + 5] & 0xff;
    id = GameCanvas.readShort(d, p + 6);
    ownerIndex = d[p + 8];
    int x = GameCanvas.readShort(d, p + 9);
    int y = GameCanvas.readShort(d, p + 11);
    depth = GameCanvas.readShort(d, p + 13);
    flags = startFlags = d[p + 15] & 0xff;
    state = startState = d[p + 16] & 0xff;
    // Each row starts at the record's point in fixed point: x = 10 is stored as 2560.
    for (int r = 0; r < 4; r++) {
      positions[r][0] = x << 8;
      positions[r][1] = y << 8;
    }
    // A negative type means the entity gets no animator, and draw then shows nothing.
    if (type >= 0) {
      GameScreen.setSpriteState(type, 1, 0, 1);
      animator = new Sprite();
      animator.image = GameScreen.imageBanks[type];
      animator.setAnimation(anim, -1);
    }
    if (hasShadow) {
      shadow = new Sprite();
      shadow.image = GameScreen.imageBanks[43];
      shadow.setAnimation(0, -1);
    }
    index = GameScreen.entityCount;
    // A negative slot byte means the entity takes no slot; the index is stored as a byte.
    if (d[p + 17] >= 0) GameScreen.actorSlots[d[p + 17]] = (byte) index;
    if (d[p + 18] >= 0) GameScreen.sceneSlots[d[p + 18]] = (byte) index;
    GameScreen.addSprite(this);
  }

  void update() {
    move(0, velocityX);
    move(1, velocityY);
    if (animator != null) {
      if (animator.image == null) animator.image = GameScreen.imageBanks[type];
      animator.update(GameCanvas.frameTime);
    }
    if (shadow != null) {
      if (shadow.image == null) shadow.image = GameScreen.imageBanks[43];
      shadow.update(GameCanvas.frameTime);
    }
  }

  /** Moves coordinate c toward the target by v; snaps to it when the rest is within |v|. */
  private void move(int c, int v) {
    int rest = positions[2][c] - positions[0][c];
    if (rest == 0 || v == 0) return;
    // v carries the direction and is not derived from rest. With rest = 300 and v = 256 the first
    // call adds 256, and the next call, with rest = 44, snaps to the target.
    if (Math.abs(rest) <= Math.abs(v)) positions[0][c] = positions[2][c];
    else positions[0][c] += v;
  }

  void draw() {
    if (animator == null) return;
    // The scroll is subtracted in fixed point, then >> 8 turns the result into screen pixels.
    int sx = (positions[0][0] - GameScreen.scrollX) >> 8;
    int sy = (positions[0][1] - GameScreen.scrollY) >> 8;
    if (shadow != null) {
      shadow.setPosition(sx, sy);
      // The shadow is drawn before the animator at the same point, so the sprite covers it.
      shadow.draw();
    }
    animator.setPosition(sx, sy);
    animator.draw();
  }

  void reset() {
    for (int c = 0; c < 3; c++) positions[0][c] = positions[2][c] = positions[3][c];
    velocityX = velocityY = 0;
    flags = startFlags;
    state = startState;
    sub = 0;
    if (animator != null) {
      // Clearing animation makes setAnimation see a change, so the start animation restarts from
      // its first step.
      animator.animation = -1;
      animator.setAnimation(anim, -1);
    }
  }

  void refresh() {
    if (animator != null) {
      animator.image = GameScreen.imageBanks[type];
      int a = animator.animation;
      // The current animation restarts from step 0 against the bank's current image.
      animator.animation = -1;
      animator.setAnimation(a, -1);
    }
  }

  boolean canLoadAnimation() {
    return animationId >= 0;
  }

  void loadAnimation(int bank) {
    GameScreen.setSpriteState(bank, 1, 0, 1);
    // The bank's sprites are loaded before it is bound to the animator; the animation already set
    // is kept.
    GameScreen.loadSprites();
    if (animator == null) animator = new Sprite();
    animator.image = GameScreen.imageBanks[bank];
  }
}
