/*
 * Runs the player character as a state machine keyed on the animation group. Each tick, nextFrame
 * dispatches on the group, reads keys through MainCanvas, and moves between groups with setGroup;
 * setGroup also decides whether collision applies and does per-group setup. applyFrame advances
 * the base animation, then pushes the hitbox out of the world's wall segments (four shorts per
 * row) and floor lines (three per row) and records whether it did. Any posX/posY change must be
 * followed by updateHitBox before collision queries, because those read only the hit fields.
 * respawn sets health and charges, takeDamage and updateFall lower health, and both end in die at
 * zero.
 */
import javax.microedition.lcdui.Graphics;

public class PlayerActor extends Animation {
  // Ladder, health, checkpoint and attack state.
  public int ladderTop;
  public int ladderBottom;
  public int health;
  public int charges;
  /**
   * Feet height when startFall ran; updateFall measures fall distance from it.
   */
  public int fallStartY;
  /**
   * MainCanvas.frameCount of the last accepted hit; takeDamage ignores hits within 4 frames of it.
   */
  public int lastHitTime;
  /**
   * Frame count when a jump turned into a run; updateRun waits 4 frames before dropping the run
   * over a released direction key.
   */
  public int idleStart;
  public int checkpointX;
  public int checkpointY;
  /**
   * Index in world.items of the item linked to the lever last pulled; groups 22 and 23 drive and
   * watch it.
   */
  public int gateIndex;
  /**
   * Limits each swing to one hit; cleared whenever group 9 is entered.
   */
  public boolean attacked;
  public boolean actionPending;

  // Hitbox edges derived from position, plus movement flags.
  public int hitLeft;
  public int hitRight;
  public int hitTop;
  public int hitBottom;
  /**
   * True when the last applyFrame moved the player out of a wall or floor; updateJump turns this
   * into a fall.
   */
  public boolean pushed;
  /**
   * False for groups 4 to 8 and 21; it disables the collision pass in applyFrame and the ledge
   * check in nextFrame.
   */
  public boolean gravityEnabled;
  /**
   * Respawn position used while checkpointX is -1.
   */
  public int startX;

  // Save/restore data for restarts and buffered input.
  public int startY;
  public long restartTime;
  /**
   * Reset to 0 by respawn(true), otherwise counted up on each respawn.
   */
  public int restartCount;
  /**
   * Set when an attack starts from group 24, so updateAttack returns to group 11 rather than idle.
   */
  public boolean duckPending;
  /**
   * Feet height at jump start, compared by updateJump with the floor under the player.
   */
  public int jumpStartY;
  /**
   * Key bits captured during a jump and read on landing or from jump frame 9; cleared when
   * consumed.
   */
  public int inputBuffer;
  /**
   * Set during group 2 when the facing key is released, so the turn-in ends in idle instead of the
   * run.
   */
  public boolean turnRequested;
  /**
   * Time of the last idle reset; handleIdleInput shows frame 24 after 8000 ms without one.
   */
  public long lastTick;

  /**
   * Tests whether the hitbox, shifted dx pixels in the facing direction, would contain any wall's
   * x. For example, posX 100 gives 93..107; with dx 6 facing +x the range is 99..113, so a wall at
   * x 110 that overlaps vertically blocks.
   */
  public boolean isPathClear(int dx) {
    // flip 0 faces +x; otherwise the shift is mirrored.
    if (flip != 0) {
      dx = -dx;
    }
    short[] segments = MainCanvas.world.wallBounds;
    int segCount = MainCanvas.world.wallCount;
    for (int i = 0; i < segCount; i++) {
      short left = segments[i * 4];
      short top = segments[i * 4 + 1];
      short bottom = segments[i * 4 + 2];
      // Only the wall's x and vertical span count here; its fourth value is ignored.
      if (hitLeft + dx <= left && left <= hitRight + dx && top <= hitBottom && bottom >= hitTop) {
        return false;
      }
    }
    return true;
  }

  /**
   * The box is 14 pixels wide centred on posX and 20 tall ending at the feet.
   */
  public void updateHitBox() {
    hitLeft = posX - 7;
    hitRight = posX + 7;
    hitTop = posY - 20;
    hitBottom = posY;
  }

  public void applyFrame(int frame) {
    updateHitBox();
    super.applyFrame(frame);
    // Refreshed after the base call, which may move posX/posY.
    updateHitBox();

    pushed = false;
    if (!gravityEnabled) {
      return;
    }

    // The low 16 bits of the frame entry index frameData, four values per frame; bit 0x2000000
    // marks that x and y offsets exist at +1 and +2.
    int flags = super.frames[current] & 0xFFFF;
    boolean hasOffset = (super.frames[current] & 0x2000000) != 0;
    int xo = 0;
    int yo = 0;
    if (hasOffset) {
      xo = frameData[flags + (frameNo << 2) + 1];
      if (flip != 0) {
        xo = -xo;
      }
      yo = frameData[flags + (frameNo << 2) + 2];
    }

    // The sign of the x offset picks the side to snap to. Moving +x with hitRight 107 into a wall
    // at 105 gives posX += 105 - 1 - 107 = -3, leaving hitRight at 104.
    if (xo != 0) {
      short[] segments = MainCanvas.world.wallBounds;
      int segCount = MainCanvas.world.wallCount;
      for (int i = 0; i < segCount; i++) {
        short left = segments[i * 4];
        short top = segments[i * 4 + 1];
        short bottom = segments[i * 4 + 2];
        if (hitLeft <= left && left <= hitRight && top <= hitBottom && bottom >= hitTop) {
          if (xo > 0) {
            posX += left - 1 - hitRight;
          } else if (xo < 0) {
            posX += left + 1 - hitLeft;
          }
          pushed = true;
        }
      }
    }

    // Refresh before the floor pass so it sees the x correction.
    updateHitBox();
    if (yo != 0) {
      short[] segments = MainCanvas.world.floorBounds;
      int segCount = MainCanvas.world.floorCount;
      for (int i = 0; i < segCount; i++) {
        short y = segments[i * 3];
        short minX = segments[i * 3 + 1];
        short maxX = segments[i * 3 + 2];
        // floorBounds rows are (height, left x, right x), as die reads them, so this tests a floor
        // line crossing the box height and overlapping it horizontally.
        if (hitTop <= y && y <= hitBottom && minX <= hitRight && maxX >= hitLeft) {
          // Moving down snaps the feet one pixel above the line; moving up puts the head one pixel
          // below it.
          if (yo > 0) {
            posY += y - 1 - hitBottom;
          } else {
            posY += y + 1 - hitTop;
          }
          pushed = true;
        }
      }
    }

    updateHitBox();
    // The floor is recomputed from the final position.
    super.floorIndex = findFloor(posX, posY, false);
  }

  public void setGroup(int group, int action) {
    if (group == 4 || group == 5 || group == 8 || group == 7 || group == 6 || group == 21) {
      gravityEnabled = false;
    } else {
      gravityEnabled = true;
    }

    // Entering idle aligns posX to 4 plus a multiple of 8: 45 and 43 both give 44, 51 gives 52. If
    // that lands in a wall the old x is kept.
    if (group == 0) {
      lastTick = System.currentTimeMillis();
      int previousX = posX;
      posX = 4 + (posX - 4 + 4 >> 3 << 3);
      updateHitBox();
      if (!isPathClear(0)) {
        posX = previousX;
        updateHitBox();
      }
    }

    if (group == 16) {
      jumpStartY = posY;
      inputBuffer = 0;
    }

    if (group == 9) {
      // Reset attack states when entering a fresh animation.
      attacked = false;
      actionPending = false;
      // A wall within 6 pixels cancels the attack; super.setGroup is called directly, so the idle
      // snap and timer reset are skipped.
      if (!isPathClear(6)) {
        super.setGroup(0, 0);
        return;
      }
    }

    super.setGroup(group, action);
  }

  public void respawn(boolean resetCount) {
    lastTick = System.currentTimeMillis();
    // A checkpointX of -1 means no checkpoint, so the level start is used.
    if (checkpointX == -1) {
      posX = startX;
      posY = startY;
    } else {
      posX = checkpointX;
      posY = checkpointY;
    }
    // Each respawn restores 2 health and 1 charge.
    health = 2;
    charges = 1;
    if (resetCount) {
      restartTime = System.currentTimeMillis();
      restartCount = 0;
    } else {
      restartCount++;
    }
    duckPending = false;
    // Runs the idle setup (timer and x snap) before the facing is reset to +x.
    setGroup(0, 0);
    flip = 0;
  }

  public void nextFrame() {
    // After the switch, a shared ledge check may start a fall.
    switch (group) {
      case 0:
        // Idle: accept input and start movement or actions.
        handleIdleInput();
        break;
      case 1:
        // Turning animation completes and flips direction.
        super.nextFrame();
        if (done) {
          flip = 1 - flip;
          setGroup(0, 0);
        }
        break;
      case 2: {
        // Run cycle, stopping on release or collision.
        if (!(flip != 0 || isKeyHeld(8))) {
          // Holding only the key for the other direction marks a turn for when this animation
          // ends.
          turnRequested = true;
        }
        if (!(flip == 0 || isKeyHeld(4))) {
          turnRequested = true;
        }
        // Jump, down, attack or charge keys abort the turn-in and are handled as from idle.
        if (isKeyHeld(16) || isKeyHeld(64) || isKeyHeld(1) || isKeyHeld(2)) {
          handleIdleInput();
          return;
        }
        if (!isPathClear(2)) {
          setGroup(0, 0);
          return;
        }
        super.nextFrame();
        if (done) {
          if (turnRequested) {
            setGroup(0, 0);
          } else {
            setGroup(3, 3);
          }
        }
        break;
      }
      case 3:
        // Forward motion; jumps and attacks can start from here.
        updateRun();
        break;
      case 4:
        super.nextFrame();
        if (done) {
          setGroup(5, 5);
        }
        break;
      case 5:
        // Ladder climbing up/down.
        updateClimbing();
        break;
      case 6:
        super.nextFrame();
        if (done) {
          super.floorIndex = ladderTop;
          // Puts the feet on the top floor line and releases the up key so it does not trigger a
          // jump or ladder next tick.
          posY = MainCanvas.world.floorBounds[ladderTop * 3] - 1;
          setGroup(0, 0);
          releaseKey(1);
        }
        break;
      case 7:
        super.nextFrame();
        if (done) {
          // Going down: drops 8 more pixels, then climbs in group 5.
          posY += 8;
          setGroup(5, 6);
        }
        break;
      case 8:
        super.nextFrame();
        if (done) {
          releaseKey(2);
          setGroup(0, 0);
        }
        break;
      case 9:
        // Attack swing that hits nearby mobs.
        updateAttack();
        break;
      case 10:
        super.nextFrame();
        if (!done) {
          return;
        }
        // Jump-attack landing; setGroup(9, 10) can fall back to idle.
        setGroup(9, 10);
        // A wall close ahead leaves the hero idle, with no swing.
        if (group == 9) {
          applyFrame(1);
          attackNearby();
        }
        break;
      case 11:
        // Held pose until a move, jump or attack key is pressed.
        super.nextFrame();
        if (isKeyHeld(1) || isKeyHeld(4) || isKeyHeld(8)) {
          releaseKey(1);
          setGroup(0, 0);
          handleIdleInput();
        }
        if (isKeyHeld(16)) {
          setGroup(24, 20);
        }
        break;
      case 12:
        super.nextFrame();
        if (done) {
          // Difficulty 0 passes false to resetLevel, all others true.
          if (MainCanvas.difficulty == 0) {
            MainCanvas.world.resetLevel(false);
          } else {
            MainCanvas.world.resetLevel(true);
          }
        }
        break;
      case 13:
        super.nextFrame();
        if (done) {
          setGroup(0, 0);
        }
        break;
      case 14:
        // Falling until a floor is reached.
        updateFall();
        break;
      case 15:
        super.nextFrame();
        if (done) {
          setGroup(0, 0);
        }
        break;
      case 16:
        // Jump in progress, with buffered follow-up input.
        updateJump();
        break;
      case 21:
        super.nextFrame();
        if (isKeyHeld(4) || isKeyHeld(8) || isKeyHeld(1) || isKeyHeld(16)) {
          setGroup(0, 0);
          handleIdleInput();
        }
        break;
      case 22:
        super.nextFrame();
        if (done) {
          // Lever pull done: wait in group 23 and start the linked item's group 12.
          setGroup(23, 0);
          MainCanvas.world.updateCamera(true);
          MainCanvas.world.items[gateIndex].setGroup(12, 9);
        }
        break;
      case 23:
        // Control returns only once the linked item reaches group 13.
        if (MainCanvas.world.items[gateIndex].group == 13) {
          setGroup(0, 0);
          MainCanvas.world.updateCamera(true);
        }
        break;
      case 24:
        super.nextFrame();
        if (done) {
          setGroup(9, 10);
          if (group == 9) {
            duckPending = true;
            applyFrame(1);
            attackNearby();
          }
        }
        break;
      case 25:
        super.nextFrame();
        if (done) {
          setGroup(5, 5);
          // Knockback on a ladder returns to climbing 3 pixels lower.
          posY += 3;
        }
        break;
    }

    // Start falling when the floor below is lower than the player's feet.
    boolean skipLedgeCheck = false;
    // Jumps, falls, death and ladder knockback manage their own height.
    if (!gravityEnabled || group == 16 || group == 14 || group == 12 || group == 25) {
      skipLedgeCheck = true;
    }
    // A floor line larger than the feet plus one lies below them, so the player walked off a
    // ledge.
    if (!skipLedgeCheck && MainCanvas.world.floorBounds[super.floorIndex * 3] > posY + 1) {
      startFall();
    }
  }

  /**
   * Used each fall step; the wall's fourth value picks the side: 0 pushes to its left, anything
   * else to its right. Vertical overlap gets one pixel of slack.
   */
  public void resolveWallCollision() {
    short[] segments = MainCanvas.world.wallBounds;
    int segCount = MainCanvas.world.wallCount;
    for (int i = 0; i < segCount; i++) {
      short left = segments[i * 4];
      short top = segments[i * 4 + 1];
      short bottom = segments[i * 4 + 2];
      if (hitLeft <= left && left <= hitRight && top <= hitBottom + 1 && bottom >= hitTop - 1) {
        if (MainCanvas.world.wallBounds[i * 4 + 3] == 0) {
          posX += left - 1 - hitRight;
        } else {
          posX += left + 1 - hitLeft;
        }
      }
    }
  }

  public void startFall() {
    fallStartY = posY;
    setGroup(14, 15);
  }

  public void handleIdleInput() {
    super.nextFrame();
    // Frame 24 is the idle pose after 8000 ms; when its animation finishes it goes back to frame
    // 0.
    if (done && super.current == 24) {
      setFrame(0);
    }
    if (System.currentTimeMillis() - lastTick > 8000L) {
      lastTick = System.currentTimeMillis();
      setFrame(24);
    }
    // Checks run in order and later setGroup calls override earlier ones in the same tick, so
    // holding a direction and jump gives the jump.
    if (isKeyHeld(8)) {
      if (flip == 0) {
        if (isPathClear(6)) {
          turnRequested = false;
          setGroup(2, 2);
        }
      } else {
        setGroup(1, 1);
      }
    }
    if (isKeyHeld(4)) {
      if (flip == 0) {
        setGroup(1, 1);
      } else if (isPathClear(6)) {
        turnRequested = false;
        setGroup(2, 2);
      }
    }
    // Spending a charge ends input handling for this tick.
    if (isKeyHeld(64) && charges > 0) {
      charges--;
      MainCanvas.soundPlayer.play(9);
      setGroup(21, 18);
      return;
    }
    if (isKeyHeld(1)) {
      if (tryLadder(true)) {
        return;
      }
      if (tryLever()) {
        return;
      }
      if (isPathClear(10)) {
        setGroup(16, 17);
      } else {
        // With a wall within 10 pixels ahead, the jump starts 10 pixels back from it.
        if (flip == 0) {
          posX -= 10;
        } else {
          posX += 10;
        }
        setGroup(16, 17);
      }
    }
    if (isKeyHeld(2)) {
      if (tryLadder(false)) {
        return;
      }
      setGroup(11, 11);
    } else {
      if (isKeyHeld(16)) {
        setGroup(9, 10);
      }
    }
  }

  public boolean tryLadder(boolean up) {
    int count = MainCanvas.world.ladderBounds.length;
    short[] arr = MainCanvas.world.ladderBounds;
    for (int i = 0; i < count; i += 3) {
      // ladderBounds rows are (top floor, bottom floor, x). Going up needs the player on the bottom
      // floor, going down on the top one, and within 12 pixels of x.
      if (up ? arr[i + 1] != super.floorIndex : arr[i] != super.floorIndex) {
        continue;
      }
      if (arr[i + 2] - 12 > posX || arr[i + 2] + 12 < posX) {
        continue;
      }
      // Snaps onto the ladder's x before climbing.
      posX = arr[i + 2];
      ladderTop = arr[i];
      ladderBottom = arr[i + 1];
      if (up) {
        setGroup(4, 4);
      } else {
        super.floorIndex = ladderBottom;
        // Going down: the floor becomes the bottom one and the feet drop 4 pixels into the
        // descent.
        posY += 4;
        setGroup(7, 8);
      }
      return true;
    }
    return false;
  }

  public boolean tryLever() {
    Critter[] levers = MainCanvas.world.visibleItems;
    int count = MainCanvas.world.visibleItemCount;
    for (int i = 0; i < count; i++) {
      Critter lever = levers[i];
      // A pull needs the exact same height, a lever in group 5 within 25 pixels, and its linked
      // item in group 6.
      if (lever.posY != posY) {
        continue;
      }
      if (lever.group != 5) {
        continue;
      }
      if (posX < lever.posX - 25 || posX > lever.posX + 25) {
        continue;
      }
      if (MainCanvas.world.items[lever.itemIndex].group != 6) {
        continue;
      }
      // The player stands 9 pixels left of the lever, facing +x.
      posX = lever.posX - 9;
      flip = 0;
      lever.setGroup(11, 7);
      gateIndex = lever.itemIndex;
      setGroup(22, 19);
      return true;
    }
    return false;
  }

  public void updateRun() {
    super.nextFrame();
    boolean release = false;
    if (!isPathClear(6)) {
      release = true;
    } else if (isKeyHeld(1)) {
      if (tryLadder(true)) {
        return;
      }
      if (tryLever()) {
        return;
      }
      // A jump from a run starts with frame 2 applied at once.
      setGroup(16, 17);
      applyFrame(2);
      return;
    }
    // The 4-frame grace keeps a run started from a jump from ending at once if the direction key
    // is not yet read as held.
    if (MainCanvas.frameCount - idleStart >= 4) {
      if (!(flip != 0 || isKeyHeld(8))) {
        release = true;
      }
      if (!(flip == 0 || isKeyHeld(4))) {
        release = true;
      }
    }
    if (isKeyHeld(16)) {
      setGroup(9, 10);
      return;
    }
    if (release) {
      setGroup(0, 0);
    }
  }

  public void updateClimbing() {
    if (isKeyHeld(1)) {
      if (current != 5) {
        setFrame(5);
      }
      super.nextFrame();
      int top = MainCanvas.world.floorBounds[ladderTop * 3];
      // Within 16 pixels of the top floor line the climb ends.
      if (posY <= top + 16) {
        // Reached top of ladder, snap up and let go.
        posY -= 12;
        setGroup(6, 7);
      }
    } else if (isKeyHeld(2)) {
      if (current != 6) {
        setFrame(6);
      }
      super.nextFrame();
      int bottom = MainCanvas.world.floorBounds[ladderBottom * 3];
      // Reaching the bottom line sets the floor and puts the feet one pixel above it.
      if (posY >= bottom) {
        super.floorIndex = ladderBottom;
        posY = bottom - 1;
        setGroup(8, 9);
      }
    } else if (isKeyHeld(4)) {
      flip = 1;
    } else if (isKeyHeld(8)) {
      flip = 0;
    }
  }

  /**
   * Reach is 32 pixels ahead and 15 behind on the same floor. At posX 100 facing +x it is 85..132.
   * Mobs in groups 8 or 6 are skipped, and the first match ends the search.
   */
  public void attackNearby() {
    Orc[] mobs = MainCanvas.world.mobs;
    for (int i = 0; i < mobs.length; i++) {
      Orc mob = mobs[i];
      if (mob.floorIndex == super.floorIndex) {
        int left;
        int right;
        if (flip == 0) {
          left = posX - 15;
          right = posX + 32;
        } else {
          left = posX - 32;
          right = posX + 15;
        }
        if (mob.posX >= left && mob.posX <= right && mob.group != 8 && mob.group != 6 && !attacked) {
          mob.onHit();
          attacked = true;
          return;
        }
      }
    }
  }

  public void updateAttack() {
    super.nextFrame();
    if (frameNo >= 1) {
      // Hits can land from the second frame of the swing on.
      attackNearby();
    }
    if (done) {
      releaseKey(16);
      if (duckPending) {
        duckPending = false;
        setGroup(11, 11);
      } else {
        setGroup(0, 0);
      }
    }
  }

  public void die() {
    if (MainCanvas.noDamageCheat) {
      return;
    }
    MainCanvas.soundPlayer.play(8);
    int oldY = posY;
    // The body drops to the current floor line.
    posY = MainCanvas.world.floorBounds[super.floorIndex * 3] - 1;
    int left = MainCanvas.world.floorBounds[super.floorIndex * 3 + 1];
    int right = MainCanvas.world.floorBounds[super.floorIndex * 3 + 2];
    health = 0;
    // x is kept at least 26 pixels from the floor's left end and at most 10 from its right end.
    if (posX < left + 26) {
      posX = left + 26;
    } else if (posX >= right - 10) {
      posX = right - 10;
    }
    setGroup(12, 12);
    // A height change over 40 pixels recentres the camera.
    if (oldY - posY < -40 || oldY - posY > 40) {
      MainCanvas.world.updateCamera(true);
    }
  }

  public void takeDamage(int fromX, int damage) {
    if (MainCanvas.noDamageCheat) {
      return;
    }
    if (health <= 0) {
      return;
    }
    if (MainCanvas.frameCount - lastHitTime <= 4) {
      return;
    }
    if (group == 21) {
      return;
    }
    // inputBuffer is cleared even during a lever pull, which itself takes no damage.
    inputBuffer = 0;
    if (group == 22 || group == 23) {
      return;
    }
    lastHitTime = MainCanvas.frameCount;
    MainCanvas.soundPlayer.vibrate();
    MainCanvas.soundPlayer.play(7);
    health -= damage;
    if (health <= 0) {
      die();
      return;
    }
    // Ladder mount and dismount take the damage without knockback.
    if (group == 7 || group == 6) {
      return;
    }

    boolean fromRight = false;
    // fromRight is true when the source is on the side the player faces.
    if (fromX >= posX) {
      fromRight = (flip == 0);
    } else {
      fromRight = (flip != 0);
    }
    if (group == 5) {
      if (fromRight) {
        setGroup(25, 22);
      } else {
        setGroup(25, 23);
      }
    } else {
      // Clears all held keys before the ground knockback animation.
      MainCanvas.keyState = 0;
      if (fromRight) {
        setGroup(13, 13);
      } else {
        setGroup(13, 14);
      }
    }
  }

  public void updateFall() {
    int newFloor = findFloor(posX, posY, false);
    // The fall ends when the floor found 8 pixels lower differs from the current one. The fall is
    // then measured from fallStartY: 50 to 80 pixels costs one health, more kills. A fall from
    // 100 to 170 is 70, so one point is lost.
    if (findFloor(posX, posY + 8, false) != newFloor) {
      super.floorIndex = newFloor;
      posY = MainCanvas.world.floorBounds[super.floorIndex * 3] - 1;
      if (posY - fallStartY >= 50) {
        if (posY - fallStartY <= 80) {
          health--;
        } else {
          health = 0;
        }
        MainCanvas.soundPlayer.vibrate();
        MainCanvas.soundPlayer.play(6);
      }
      if (health <= 0) {
        die();
      } else {
        // A buffered attack wins over a buffered down key.
        if ((inputBuffer & 16) != 0) {
          setGroup(9, 10);
        } else if ((inputBuffer & 2) != 0) {
          setGroup(11, 11);
        } else {
          setGroup(0, 0);
        }
        inputBuffer = 0;
      }
    } else {
      // Falls 8 pixels per tick, pushed out of walls on the way.
      posY += 8;
      resolveWallCollision();
    }
    updateHitBox();
  }

  public void updateJump() {
    super.nextFrame();
    if (isKeyHeld(4) || isKeyHeld(8) || isKeyHeld(2) || isKeyHeld(16)) {
      // The whole key state is stored, including the jump bit.
      inputBuffer = MainCanvas.keyState;
    }
    if (pushed) {
      releaseKey(1);
      startFall();
      return;
    }
    int newFloor = findFloor(posX, posY, false);
    // From frame 6, a floor more than 16 pixels below the jump start turns the jump into a fall:
    // start 100, floor 120 gives 20.
    if (frameNo >= 6 && MainCanvas.world.floorBounds[newFloor * 3] - jumpStartY > 16) {
      releaseKey(1);
      startFall();
      return;
    }
    if (frameNo >= 9 && (inputBuffer & 16) != 0) {
      inputBuffer = 0;
      setGroup(10, 21);
      return;
    }
    if (frameNo >= 9) {
      // Holding the facing direction lands into a run.
      if (flip == 0 && (inputBuffer & 8) != 0 || flip != 0 && (inputBuffer & 4) != 0) {
        inputBuffer = 0;
        idleStart = MainCanvas.frameCount;
        setGroup(3, 3);
        return;
      }
      if ((inputBuffer & 2) != 0) {
        inputBuffer = 0;
        setGroup(11, 11);
        return;
      }
    }
    if (done) {
      inputBuffer = 0;
      releaseKey(1);
      setGroup(0, 0);
    }
  }

  public void paint(Graphics g) {
    // Group 21 is hidden once its animation finishes.
    if (group == 21 && done) {
      return;
    }
    int drawFrame = getFrameId();
    int drawFlip = flip;
    // Frames 12 and 13 reuse images 10 and 11 drawn mirrored.
    if (drawFrame == 12 || drawFrame == 13) {
      drawFrame -= 2;
      drawFlip = 1 - flip;
    }
    sheet.drawWithFlip(g, drawFrame, posX - MainCanvas.world.cameraX, posY - MainCanvas.world.cameraY, drawFlip);
  }

  private boolean isKeyHeld(int mask) {
    return MainCanvas.isKeyHeld(mask);
  }

  private void releaseKey(int mask) {
    // Clears the masked bits from the shared MainCanvas.keyState.
    MainCanvas.keyState &= ~mask;
  }
}
