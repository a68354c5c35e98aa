import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Battle extends Canvas implements Runnable {
  public static boolean running = false;
  public static boolean paused = false;
  public static int[] orderMap = {0, 2, 1, 3, 5, 4, 7, 6};
  public static short[][] animFrames;
  public static short[][] animFrameSets;
  public static byte[][] textTable;
  public static byte[][] hudStrings;
  public static boolean ready = false;
  public static Image backImage = null;
  public static Image[] images = null;
  public static int[][] gridCells = null;
  public static Graphics graphics = null;
  public static int blinkTick = 0;
  public static int animCounter = 0;
  public static int fadeLevel = 0;
  public static int stateTimer = 0;
  public static int menuIndex = 0;
  public static int selectedIndex = -1;
  public static int stageIndex;
  public static int dirtyMask = 0;
  public static String message = null;
  public static int messageOwner = 0;
  public static int messageTimer = 0;
  public static AnimPack[] animators = new AnimPack[2];
  public static Frame mainSprite = new Frame();
  public static AnimPack defaultAnimator = new AnimPack();
  public static Frame drawLayer = new Frame();
  public static AnimPack baseSet = new AnimPack();
  public static Frame infoPanel = new Frame();
  public static AnimPack cursorSprite = new AnimPack();
  public static Frame effectLayer = new Frame();
  public static AnimPack effectSet = new AnimPack();
  public static Frame dialogPanel = new Frame();
  public static Fighter[] fighters = new Fighter[2];
  public static int[] objectCount = new int[2];
  public int[] carFrames = new int[2];
  public int[] fighterAction = new int[2];
  public static int[] roundBonus = new int[2];
  public static int[] lapTimes = new int[2];
  public static int credits = 0;
  public static int bestTime;
  public static int singleFlag = 0;
  public int progress = 0;
  public int loadCounter = 0;
  public static int gaugeMax = 100;
  public static int lifeCount = 3;
  public int scrollX = 0;
  public int scrollY = 0;
  public static int extraCount = 0;
  public static int turn = 0;
  public static int roundIndex = 0;
  public static int roundCount = 0;
  public static byte difficulty2 = 1;
  public static boolean canAct = false;
  public static boolean hasBonus = false;
  public static int displayLevel = 0;
  public static int bonusLevel = 0;
  // per-sprite slot state: position, velocity, behaviour flags and the animation used on hit
  public static int[] laneX = new int[15];
  public static int[] laneY = new int[15];
  public static int[] laneZ = new int[15];
  public static int[] laneSpeed = new int[15];
  /**
   * laneWidth holds each slot's behaviour flags. 1 takes the owner's animation pack and palette. 2
   * moves by velocity, 4 collides, 8 and 0x10 add gravity every frame or every other frame, 0x20
   * bounces on the floor. 0x40 reflects once and 0x80 marks it reflected. 0x100 and 0x200 drag a
   * target fighter, 0x400 pins to the fighters' midpoint, 0x800 widens the left edge in mode 41.
   */
  public static int[] laneWidth = new int[15];
  public static int[] laneLength = new int[15];
  public static Frame[] effects;
  /**
   * sortedCars is the owner of each slot; cullCars is the fighter dragged by 0x100 and 0x200
   * slots.
   */
  public static Fighter[] sortedCars = new Fighter[15];
  public static Fighter[] cullCars = new Fighter[15];
  public static int keyState;
  public static int keyUpMask;
  public static int cameraShiftX = 0;
  public static int cameraX = 0;
  public static byte[] buffer;
  public static int dataLength;
  public static byte[] words;
  public int byteIndex;
  public int digit;
  public int diffX;
  public int diffY;
  public static byte screenMode;

  public static final void setMessage(final int index, final int stringId) {
    // Messages are suppressed while canAct is set and shown only in modes 30, 38 and 41.
    if (canAct) {
      return;
    }
    if ((screenMode == 30) || (screenMode == 38) || (screenMode == 41)) {
      if (stringId == 67) {
        message = new String(textTable[stringId]) + " "
            + fighters[index].lastDamage + " %";
      } else if (stringId == 66) {
        message = fighters[index].hitStreak + " " + new String(textTable[stringId]);
      } else if ((stringId == 69)
          || (stringId == 68)
          || (stringId == 70)
          || (stringId == 71)) {
        message = credits + " " + new String(textTable[stringId]);
      } else {
        message = new String(textTable[stringId]);
      }

      messageOwner = index;
      messageTimer = 10;
      // Damage messages always go to owner 3 whatever index was passed.
      if (stringId == 67)messageOwner = 3;
    }
  }

  public final void drawPanel() {
    graphics.setClip(0, 0, 128, 160);
    graphics.setColor(0);
    graphics.fillRect(0, 0, 128, 160);
    graphics.setColor(0x232376);
    graphics.fillRect(0, 15, 128, 32);
    graphics.fillRect(0, 89, 128, 32);
    graphics.setColor(0x868686);
    graphics.drawString(new String(textTable[81]), 64, 135, Graphics.TOP
        | Graphics.HCENTER);

    // progressBar
    graphics.setColor(0x868686);
    graphics.fillRect(39, 150, 50, 2);
    if (progress > 0) {
      graphics.setColor(0xFFFFFF);
      // progress runs 0 to 11 here, e.g. 5 fills 22 of 50 pixels.
      graphics.fillRect(39, 150, 50 * progress / 11, 2);
    }

    drawLayer.setAnimation(14);
    drawLayer.drawFrame(64, 68, false);

    drawLayer.setAnimation(15);
    byteIndex = objectCount[0];
    drawLayer.jumpToFrame(byteIndex);
    // Palette values above 1 are shown as 1.
    drawLayer.palette = ((carFrames[0] > 1) ? 1 : carFrames[0]);
    drawLayer.drawFrame(-15, -24, false);

    words = textTable[35 + byteIndex];
    drawBytes(words, 0, 6, 52, 6);

    drawLayer.setAnimation(16);
    digit = objectCount[1];
    drawLayer.jumpToFrame(digit);
    if ((canAct) || (singleFlag == 1 && hasBonus)) {
      drawLayer.palette = displayLevel;
    } else {
      drawLayer.palette = ((carFrames[1] > 1) ? 1 : carFrames[1]);
    }
    drawLayer.drawFrame(144, 157, false);

    words = textTable[35 + digit];
    drawBytes(words, 0, 120, 126, 10);

    words = textTable[42 + fighterAction[0]];

    wrapText(words, 1, 110, 40);
    drawAligned(buffer, dataLength, 1, 85, 29, 3);
    words = textTable[42 + fighterAction[1]];

    wrapText(words, 1, 110, 40);
    drawAligned(buffer, dataLength, 1, 40, 103, 3);
    words = null;
  }

  public final void drawLoading(final int progress) {
    graphics.setClip(0, 0, 128, 160);
    graphics.setColor(0);
    graphics.fillRect(0, 0, 128, 160);

    drawProgressBar(progress);
  }

  public final void drawProgressBar(final int progress) {
    // progressBar
    graphics.setColor(0x868686);
    graphics.fillRect((128 - 50) / 2, 150, 50, 2);
    if (progress > 0) {
      graphics.setColor(0xFFFFFF);
      // progress runs 0 to 100 here, e.g. 40 fills 20 of 50 pixels.
      graphics.fillRect((128 - 50) / 2, 150, 50 * progress / 100, 2);
    }

    graphics.setColor(0x868686);
    graphics.drawString(new String(textTable[81]), 64, 135, Graphics.TOP
        | Graphics.HCENTER);
  }

  public static final int spawnSprite(final Fighter inventor, final int x,
      final int y, final int velX, final int velY, final int move,
      final int hitMove, final int behavior) {
    // take a free slot, else reuse one whose sprite no longer collides
    int i = 0;
    // Take the first slot whose flag word is zero; a zero flag word marks a free slot.
    while ((i < 15) && (laneWidth[i] != 0)) {
      i++;
    }

    if (i >= 15) {
      i = 0;
      // With all 15 slots busy, reuse the first one without flag 4, so colliding sprites are never
      // overwritten. When all 15 carry flag 4 the spawn fails and -1 is returned.
      while ((i < 15) && ((laneWidth[i] & 4) != 0)) {
        i++;
      }
      if (i >= 15) {
        return -1;
      }
    }

    laneX[i] = x;
    laneY[i] = y;
    laneZ[i] = velX;
    laneSpeed[i] = velY;
    laneWidth[i] = behavior;
    sortedCars[i] = inventor;
    laneLength[i] = hitMove;

    // With flag 1 the inventor is dereferenced before the null check below, so callers setting
    // flag 1 must pass a fighter.
    if ((laneWidth[i] & 1) != 0) {
      effects[i].pak = inventor.frame.pak;
      effects[i].palette = inventor.frame.palette;
    } else {
      effects[i].pak = baseSet;
    }
    if (inventor != null) {
      effects[i].facingRight = inventor.frame.facingRight;
      // Velocities are given for a left-facing owner and mirrored otherwise.
      if (!inventor.facingLeft) {
        laneZ[i] *= -1;
      }
    }
    effects[i].setAnimation(move);
    effects[i].looping = false;
    return i;
  }

  public final void updateSprites() {
    int i = 0;
    int j = 0;
    int e = 0;

    for (i = 0; i < 15; i++) {
      if (laneWidth[i] != 0) {
        // In these screen modes sprites are only drawn, never moved, hit-tested or expired.
        if ((screenMode == 2) || (screenMode == 3) || (screenMode == 50)
            || (screenMode == 64)) {
          if ((difficulty2 == 31) || (difficulty2 == 32)) {
          } else {
            effects[i].drawFrame(laneX[i], laneY[i], true);
          }
        } else {
          if (((laneWidth[i] & 2) != 0) && (fighters[0].keyIndex < 0)) {
            laneX[i] += laneZ[i];
            laneY[i] += laneSpeed[i];
          } else if ((laneWidth[i] & 0x400) != 0) {
            // The pinned sprite sits half of gaugeMax right of the leftmost fighter, e.g. gaugeMax
            // 100 with fighters at 40 and 90 gives x 90.
            byteIndex = gaugeMax / 2;
            if (fighters[0].x > fighters[1].x) {
              byteIndex += fighters[1].x;
            } else {
              byteIndex += fighters[0].x;
            }

            laneX[i] = byteIndex;
            laneY[i] = 101;
          } else if ((laneWidth[i] & 0x100) != 0) {
            laneX[i] += laneZ[i];
            laneY[i] += laneSpeed[i];
            cullCars[i].x += laneZ[i];
            cullCars[i].y += laneSpeed[i];

            // Horizontal drag stops within 30 pixels of either edge of the 128-pixel view.
            if ((cullCars[i].x <= cameraShiftX + 30)
                || (cullCars[i].x >= cameraShiftX + 128 - 30)) {
              laneZ[i] = 0;
            }
            if (cullCars[i].y < -1) {
              laneSpeed[i] = 0;
            }

            // The drag lasts only while lives are 4 or extras remain, the target lives, and its
            // step count stays under the owner's hasAttackFlags[3]. Otherwise the slot is freed
            // and both fighters change state.
            if (((lifeCount == 4) || (extraCount > 0))
                && (cullCars[i].health > 0)
                && (cullCars[i].stepCount < sortedCars[i].hasAttackFlags[3])) {
            } else {
              laneWidth[i] = 0;
              cullCars[i].changeState(cullCars[i].stateIds[5]);

              sortedCars[i].changeState(sortedCars[i].stateIds[1]);

              // Killing the dragged target awards its owner 3000 in both score tables and marks
              // the HUD dirty with 0x100.
              if (cullCars[i].health <= 0) {
                lapTimes[sortedCars[i].playerIndex] += 3000;
                roundBonus[sortedCars[i].playerIndex] += 3000;
                dirtyMask |= 0x100;
              }
            }
          } else if ((laneWidth[i] & 0x200) != 0) {
            cullCars[i].x += laneZ[i];
            cullCars[i].y += laneSpeed[i];

            // The beam only moves its target, never its own position, and stops rising above y 39.
            if (cullCars[i].y < 39) {
              laneSpeed[i] = 0;
            }

            if (((lifeCount == 4) || (extraCount > 0))
                && (cullCars[i].health > 0)
                && (cullCars[i].stepCount < sortedCars[i].hasAttackFlags[3])) {
            } else {
              laneWidth[i] = 0;
              cullCars[i].changeState(cullCars[i].stateIds[5]);
              sortedCars[i].changeState(sortedCars[i].stateIds[1]);
              if (cullCars[i].health <= 0) {
                lapTimes[sortedCars[i].playerIndex] += 3000;
                roundBonus[sortedCars[i].playerIndex] += 3000;
                dirtyMask |= 0x100;
              }
            }
          }

          // Flag 8 adds gravity every frame; flag 0x10 adds it only on even blink ticks, half as
          // fast.
          if (((laneWidth[i] & 8) != 0)
              || (((laneWidth[i] & 0x10) != 0) && ((blinkTick & 1) == 0))) {
            laneSpeed[i] += 1;
          }

          if ((laneWidth[i] & 0x20) != 0) {
            if ((laneY[i] > 99)) {
              laneY[i] = 99;
              // Floor bounce keeps three quarters of the speed with the sign flipped. Integer
              // division truncates, e.g. 8 becomes -24, then -6, and 5 becomes -3.
              laneSpeed[i] *= -3;
              laneSpeed[i] /= 4;
            }
          }

          e = cameraShiftX;

          // In mode 41, flag 0x800 sprites may go 33 pixels further left before counting as
          // off-screen.
          if ((screenMode == 41) && ((laneWidth[i] & 0x800) != 0)) {
            e -= 33;
          }

          if (laneX[i] < e) {
            // A reflecting sprite turns back once at a screen edge and switches to its hit
            // animation. Once 0x80 is set it leaves normally.
            if ((laneWidth[i] & 0x40) != 0
                && ((laneWidth[i] & 0x80) == 0)) {
              effects[i].setAnimation(laneLength[i]);
              laneZ[i] *= -1;
              laneWidth[i] |= 0x80;
              sortedCars[i].bounceState = 1;
            } else {
              if ((laneWidth[i] & 0x800) != 0) {

                laneWidth[i] &= ~0x800;
                laneX[i] -= 33;
              }
              laneWidth[i] = 0;
              // bestTime counts sprites lost off the left edge; the right edge does not count.
              bestTime++;
            }
          } else if (laneX[i] > cameraShiftX + 128) {
            if ((laneWidth[i] & 0x40) != 0
                && ((laneWidth[i] & 0x80) == 0)) {
              effects[i].setAnimation(laneLength[i]);
              laneZ[i] *= -1;
              laneWidth[i] |= 0x80;
              sortedCars[i].bounceState = 1;
            } else {
              laneWidth[i] = 0;
            }
          } else if (laneY[i] < 0) {
            laneWidth[i] = 0;
          } else if (laneY[i] > 104) {
            laneWidth[i] = 0;
          } else {
            effects[i].drawFrame(laneX[i], laneY[i], true);

            if ((laneWidth[i] & 4) != 0) {
              for (j = i + 1; j < 15; j++) {
                // Two colliding sprites interact only when moving toward each other or when one is
                // stopped, since the product of x speeds is not positive.
                if (((laneWidth[j] & 4) != 0)
                    && (laneZ[i] * laneZ[j] <= 0)
                    && (findHitIndex(effects[i], effects[j]) != -1)) {
                  if ((laneWidth[i] & 0x40) != 0) {
                    effects[i].setAnimation(laneLength[i]);
                    laneZ[i] *= -1;
                    laneWidth[i] |= 0x80;
                    sortedCars[i].bounceState = 1;
                  } else {
                    laneWidth[i] &= ~4;
                    effects[i].setAnimation(laneLength[i]);
                    laneZ[i] = 0;
                    laneSpeed[i] = 0;
                  }

                  if ((laneWidth[j] & 0x40) != 0) {
                    effects[j].setAnimation(laneLength[j]);
                    laneZ[j] *= -1;
                    laneWidth[j] |= 0x80;
                    sortedCars[j].bounceState = 1;
                  } else {
                    laneWidth[j] &= ~4;
                    effects[j].setAnimation(laneLength[j]);
                    laneZ[j] = 0;
                    laneSpeed[j] = 0;
                  }
                  // Each sprite resolves at most one sprite-to-sprite hit per frame.
                  break;
                }
              }
            } else if (effects[i].ended) {
              laneWidth[i] = 0;
            }
          }
        }
      }
    }
  }

  public final void clearSprites() {
    for (byteIndex = 0; byteIndex < 15; byteIndex++) {
      laneWidth[byteIndex] = 0;
    }
  }

  /**
   * Returns the type of the first overlapping box of p, or -1. Boxes are centre plus half extents
   * and touching edges do not count.
   */
  public final int findHitIndex(final Frame p, final Frame other) {
    // Uses the shared byteIndex and digit fields as counters, so their values do not survive this
    // call.
    for (byteIndex = 0; byteIndex < p.itemCount; byteIndex++) {
      for (digit = 0; digit < other.quadCount; digit++) {
        diffX = p.itemX[byteIndex] - other.quadX[digit];
        if (diffX < 0) {
          diffX *= -1;
        }
        diffY = p.itemY[byteIndex] - other.quadY[digit];
        if (diffY < 0) {
          diffY *= -1;
        }
        if (((diffX) < (p.itemHalfW[byteIndex] + other.quadHalfW[digit]))
            && ((diffY) < (p.itemHalfH[byteIndex] + other.quadHalfH[digit]))) {
          return p.itemType[byteIndex];
        }
      }
    }
    return -1;
  }

  public final int captureHit(final Frame player) {
    int count = 0;
    int i;
    for (i = 0; i < 15; i++) {
      // Consumes at most one colliding sprite per call, so the result is 0 or 1.
      if ((laneWidth[i] != 0) && ((laneWidth[i] & 4) != 0)
          && (findHitIndex(player, effects[i]) != -1)) {
        count++;
        laneWidth[i] &= ~4;
        effects[i].setAnimation(laneLength[i]);
        laneZ[i] = 0;
        laneSpeed[i] = 0;
        playSfx(4, 1, 100, 10);
        break;
      }
    }
    return count;
  }

  public final int hitOrStun(final Frame player) {
    int i;

    int count = 0;
    int stunUnit = 0;

    for (i = 0; i < 15; i++) {
      if ((laneWidth[i] != 0) && ((laneWidth[i] & 4) != 0)
          && (findHitIndex(player, effects[i]) != -1)) {
        // A sprite below the player's first box, or one not on animation 0, is consumed. Otherwise
        // it is switched to animation 1, flagged 0x800 and given hit animation 4.
        stunUnit = effects[i].quadY[0] - player.itemY[0];

        if ((stunUnit > 0) || (effects[i].animIndex != 0)) {
          count++;
          laneWidth[i] &= ~4;
          effects[i].setAnimation(laneLength[i]);
          laneZ[i] = 0;
          laneSpeed[i] = 0;
          playSfx(4, 1, 100, 10);
        } else {
          effects[i].setAnimation(1);
          laneWidth[i] |= 0x800;
          laneLength[i] = 4;
        }
        break;
      }
    }
    return count;
  }

  public final void checkUnitHits(final Fighter u) {
    // nearFlag is set when any other fighter's colliding sprite exists, even one out of range.
    u.nearFlag = 0;

    for (int i = 0; i < 15; i++) {

      if ((laneWidth[i] & 4) != 0) {
        if (sortedCars[i] != u) {
          u.nearFlag = 1;
          // Only sprites within 102 pixels horizontally are hit-tested.
          if (Math.abs(laneX[i] - u.x) < 102) {
            if ((laneWidth[i] & 0x40) != 0) {
              byteIndex = u.checkHit(effects[i], true, false);
            } else {
              byteIndex = u.checkHit(effects[i], true, true);
            }

            if (byteIndex > 0) {
              u.input |= 0x40;
              if ((laneWidth[i] & 0x40) != 0) {
                // An already reflected sprite, or any reflecting one while gaugeMax is at most 51,
                // is destroyed and its owner told via bounceState 2.
                if (((laneWidth[i] & 0x80) != 0) || (gaugeMax <= 51)) {
                  sortedCars[i].bounceState = 2;
                  sortedCars[i].effectIndex = -1;
                  laneWidth[i] = 0;
                  laneZ[i] = 0;
                  laneSpeed[i] = 0;
                  // Only one sprite is resolved per call; the method returns after the first hit
                  // or deflection.
                  return;
                }
                effects[i].setAnimation(laneLength[i]);
                laneZ[i] *= -1;
                laneWidth[i] |= 0x80;
                sortedCars[i].bounceState = 1;
              } else {
                laneWidth[i] &= ~4;
                effects[i].setAnimation(laneLength[i]);
                laneZ[i] = 0;
                laneSpeed[i] = 0;
                bestTime++;
              }
              return;
            } else if (byteIndex == -1) {
              u.deflected = 1;

              laneX[i] = u.x;
              // A deflected sprite changes owner and returns half again as fast, e.g. speed 4
              // becomes -6.
              laneZ[i] *= -3;
              laneZ[i] /= 2;
              effects[i].facingRight = u.frame.facingRight;
              sortedCars[i] = u;
              return;
            }

          }
        } else {

          // A fighter's own sprite can hit it only after being reflected.
          if ((laneWidth[i] & 0x80) != 0) {
            byteIndex = u.checkHit(effects[i], false, false);
            if (byteIndex > 0) {
              sortedCars[i].bounceState = 2;
              sortedCars[i].effectIndex = -1;
              laneWidth[i] = 0;
              laneZ[i] = 0;
              laneSpeed[i] = 0;
              return;
            }
          }
        }
      }
    }
  }

  public static final int spawnInLane(final Fighter inventor, int lane,
      final int speedX, final int speedY, final int move) {
    // Lanes above 3 are clamped; each lane is a quarter of the 128-pixel view, e.g. lane 2 at
    // cameraX 0 spans x 64 to 96.
    if (lane > 3) {
      lane = 3;
    }

    final int x = 0;
    final int tx = cameraX + (lane * (128 / 4));
    final int ty = tx + (128 / 4);

    return spawnSprite(inventor, randomInRange(tx, ty), 5, speedX, speedY,
        move, 0, 3);
  }

  public static final int spawnMoving(final Fighter inventor, final int startX,
      final int startY, final int endX, final int endY, final int move) {
    return spawnSprite(inventor, randomInRange(startX, endX),
        randomInRange(startY, endY), 0, 0, move, 0, 2);
  }

  public static final int spawnConditional(final Fighter inventor,
      final int x, final int y, final int speedX, final int speedY,
      final int move, final boolean condition) {
    if (condition) {
      // Flag 11 adds gravity to a moving sprite with the owner's pack; flag 3 leaves gravity out.
      return spawnSprite(inventor, x, y, speedX, speedY, move, 0, 11);
    }
    return spawnSprite(inventor, x, y, speedX, speedY, move, 0, 3);
  }

  public static final int spawnBullet(final Fighter inventor, final int x,
      final int y, final int speedX, final int speedY, final int move) {
    return spawnSprite(inventor, x, y, speedX, speedY, move, 0, 2);
  }

  public static final void spawnEffect(final Fighter inventor, final int x,
      final int y, final int speedX, final int speedY, final int move,
      final int hitMove) {
    spawnSprite(inventor, x, y, speedX, speedY, move, hitMove, 7);
  }

  public static final void spawnTimed(final Fighter inventor, final int x,
      final int y, final int speedX, final int speedY, final int move,
      final int hitMove) {
    // Flags 71 are pack 1, moving 2, colliding 4 and reflecting 0x40; the slot is stored so the
    // owner can track it.
    inventor.effectIndex = spawnSprite(inventor, x, y, speedX, speedY, move,
        hitMove, 71);
  }

  public static final void spawnFollower(final Fighter inventor, final int speedX,
      final int speedY, final int move) {
    final Fighter target = inventor.opponent;
    // Flags 257 drag the target, starting 52 pixels ahead of the way it faces.
    final int i = spawnSprite(inventor, target.x
        + (target.facingLeft ? 52 : -52), target.y, speedX, speedY * -1,
        move, 0, 257);

    cullCars[i] = target;
    inventor.effectIndex = i;

    target.stepCount = 0;
    target.changeState(target.stateIds[16]);
  }

  public static final void spawnBeam(final Fighter inventor, final int speedX,
      final int speedY, final int move) {
    final Fighter target = inventor.opponent;
    // Flags 513 make a beam that lifts the target without moving itself.
    final int i = spawnSprite(inventor, target.x, inventor.y, speedX,
        speedY * -1, move, 0, 513);

    cullCars[i] = target;
    inventor.effectIndex = i;

    target.stepCount = 0;
    target.changeState(target.stateIds[16]);
  }

  public static final void spawnRing(final Fighter inventor, final int move) {
    final Fighter target = null;

    // Centred in the view on the floor line, with the owner's pack only, so it neither moves nor
    // collides.
    inventor.effectIndex = spawnSprite(inventor, cameraShiftX + 128 / 2, 99,
        0, 0, move, 0, 1);
  }

  public static final void removeSprite(final Fighter inventor) {
    // Requires a valid effectIndex; -1 would throw an index exception.
    laneWidth[inventor.effectIndex] = 0;
    inventor.effectIndex = -1;
  }

  public final void initResources() {
    images = new Image[44];

    for (byteIndex = 0; byteIndex < 44; byteIndex++) {
      images[byteIndex] = null;
    }

    gridCells = new int[39][];

    for (byteIndex = 0; byteIndex < 39; byteIndex++) {
      gridCells[byteIndex] = new int[4];
    }
    loadFont();
    openPak("/BASIC_ANIM.pak", 0);
    cursorSprite.load("/BASIC_ANIM.pak", 0);
    effectLayer.pak = cursorSprite;
    baseSet.load("/BASIC_ANIM.pak", 1);
    infoPanel.pak = baseSet;
    effectSet.load("/BASIC_ANIM.pak", 2);
    dialogPanel.pak = mainSprite.pak = effectSet;
    defaultAnimator.load("/BASIC_ANIM.pak", 3);
    drawLayer.pak = defaultAnimator;
    loadSprite("/INIT.pak", 40, 0, 0, 0);
    closePak();
    openSpritePak();
    // textTable must be loaded before setMessage, drawPanel or drawProgressBar run.
    textTable = loadTextBlock(0);
  }

  public final void runLoadStep(final int step) {
    // One resource per step so loading can be spread over frames; unknown steps do nothing.
    switch (step) {
      case 0:
        backImage = Image.createImage(192, 104);
        break;
      case 1:
        loadSprite("/SPRITE.pak", (byte) 0x1, (byte) 24, (byte) 0, (byte) 1);
        break;
      case 2:
        loadSprite("/SPRITE.pak", (byte) 0x2, (byte) 23, (byte) 0, (byte) 1);
        break;
      case 3:
        loadSprite("/SPRITE.pak", (byte) 0x3, (byte) 25, (byte) 0, (byte) 1);
        break;
      case 4:
        loadSprite("/SPRITE.pak", (byte) 41, (byte) 4, (byte) 0, (byte) 1);
        break;
      case 5:
        loadSprite("/SPRITE.pak", (byte) 42, (byte) 27, (byte) 0, (byte) 1);
        break;
      case 6:
        loadSprite("/SPRITE.pak", (byte) 9, (byte) 0, (byte) 0, (byte) 1);
        break;
      case 7:
        loadSprite("/SPRITE.pak", (byte) 10, (byte) 38, (byte) 0, (byte) 1);
        break;
      case 8:
        loadSprite("/SPRITE.pak", (byte) 43, (byte) 26, (byte) 0, (byte) 1);
        break;
      case 9:
        loadSprite("/SPRITE.pak", (byte) 4, (byte) 22, (byte) 0, (byte) 1);
        break;
      case 10:
        loadSprite("/SPRITE.pak", (byte) 7, (byte) 19, (byte) 0, (byte) 1);
        break;
      case 11:
        loadSprite("/SPRITE.pak", (byte) 5, (byte) 5, (byte) 0, (byte) 1);
        break;
      case 12:
        loadSprite("/SPRITE.pak", (byte) 6, (byte) 1, (byte) 0, (byte) 1);
        break;
      case 13:
        fighters[0] = new Fighter();
        fighters[1] = new Fighter();
      break;
      case 14:
        hudStrings = loadTextBlock(1);
        hudStrings[2] = (new String(hudStrings[2]) + " " + cMIDlet.instance.getAppProperty("MIDlet-Version"))
            .getBytes();
        animators[0] = new AnimPack();
        animators[1] = new AnimPack();
        break;
      case 15:
        // spawnSprite writes into effects, so this step must complete before any spawn.
        effects = new Frame[15];
        for (byteIndex = 0; byteIndex < 15; byteIndex++) {
          effects[byteIndex] = new Frame();
        }
        break;
      case 16:
        loadAllSfx();
      break;
      default:
        break;
    }
  }

  public final void keyPressed(final int code) {
    // Presses and releases go to separate masks, so both remain visible when they fall in the same
    // frame.
    keyState |= keyToFlag(code);
  }

  public final void keyReleased(final int code) {
    keyUpMask |= keyToFlag(code);
  }

}
