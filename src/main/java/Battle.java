import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * This Canvas draws the fight scene on a 128 x 160 screen: a top HUD strip in rows 0..28, the play
 * area in rows 29..146, and a bottom strip in rows 147..159.
 */
public final class Battle extends Canvas implements Runnable {
   public static boolean paused = false;
   public static boolean muted = false;
   public static int[] tileOrder = {0, 2, 1, 3, 5, 4, 7, 6};
   public static InputStream resourceStream;
   public static short[][] animFrames;
   public static short[][] animFrameSets;
   public static byte[][] textTable;
   public static byte[][] hudStrings;
   public static int frameCounter;
   public static boolean redraw = false;
   public static Image backImage = null;
   public static Image[] images = null;
   public static int[][] gridCells = null;
   public static Graphics graphics = null;
   public static int blinkTick = 0;
   public long lastFrameTime = 0L;
   public static long clock = 0L;
   public static int animCounter = 0;
   public static int menuLevel = 0;
   public static int fadeLevel = 0;
   public static int tickCounter = 0;
   public static boolean isPlaying = false;
   public static boolean isFinished = false;
   public long lastRepaintTime = 0L;
   public static Object lock = null;
   public static boolean blinkPhase = true;
   public static boolean isSoundOn = true;
   public static int flashColor = -1;
   public static int flashTimer = -1;
   public static int stage;
   public static int stageVariant;
   public static int pendingKey = -1;
   public static int hudFlags = 0;
   public static String message = null;
   public static int messageSide = 0;
   public static int messageTimer = 0;
   public static String secondaryText;
   public static boolean isGameOver = false;
   public static int menuCursor = 0;
   public static AnimPack[] animators = new AnimPack[2];
   public static Frame mainSprite = new Frame();
   public static AnimPack defaultAnimator = new AnimPack();
   public static Frame drawLayer = new Frame();
   public static AnimPack baseSet = new AnimPack();
   public static Frame infoPanel = new Frame();
   public static AnimPack cursorSprite = new AnimPack();
   public static Frame effectLayer = new Frame();
   public static AnimPack effectSet = new AnimPack();
   public static Frame hudSprite = new Frame();
   public static Fighter[] fighters = new Fighter[2];
   public static Fighter[] aiFighters = new Fighter[2];
   public int lastState;
   public static int[] characterIds = new int[2];
   public int[] palettes = new int[2];
   public int[] playerDirections = new int[2];
   public static int[] scores = new int[2];
   public static int[] playerCounters = new int[2];
   public static int[] roundStats = new int[7];
   public static boolean isLoaded = false;
   public byte[] roundsWon = new byte[2];
   public static boolean soloMode = false;
   public static boolean aiOn = false;
   public static int difficulty = 0;
   public static int menuRow = 0;
   public static int menuColumn = 0;
   public static int cursorX;
   public static int cursorY;
   public static int targetX;
   public static int targetY;
   public int[] keyHistory = new int[4];
   public static int gameMode = 0;
   public int selectedIndex = -1;
   public static int extraCount = 0;
   public int meterMax = 100;
   public int moveCount = 0;
   public int mode = 0;
   public int stepCount = 0;
   public static int lastPressed = -1;
   public int pressCounter = 0;
   public static int volume = 100;
   public static byte[] dataBuffer = new byte[10240];
   public static int dataLength = 0;
   public static int timeSetting = 3;
   public static int roundSetting = 1;
   public static boolean introDone = false;
   public static boolean skipIntro = false;
   public int scrollX = 0;
   public int scrollY = 0;
   public static int roundTimer = 0;
   public static int effectId = -1;
   public static int effectTimer = -1;
   public static int effectX;
   public static int effectY;
   public static int fixedBackdrop = -1;
   public static int backdropTimer;
   public static int[] comboCounts = new int[2];
   public byte livesLeft = 3;
   public static int hitCount = 0;
   public static int blockCount = 0;
   public static int throwCount = 0;
   public static int specialCount = 0;
   public static int bestCombo = 0;
   public static int perfectCount = 0;
   public static int timeBonus = 0;
   public static byte gameSpeed = 1;
   public static byte lastInput;
   public static boolean canAct = false;
   public static int aiPhase = -1;
   public static int maxLevel = 5;
   public static boolean inPhaseA = false;
   public static boolean hasBonus = false;
   public static boolean comboPending = false;
   public static boolean[] keyDown = new boolean[9];
   public static boolean blocked = false;
   public static int dirtyBands = 0;
   public static int freezeTimer = 0;
   public static int specialMeter = 0;
   public static boolean cameraReset = false;
   public static int comboDelay = 0;
   public static boolean isFirstFrame = true;
   public static int comboCount = 0;
   public static int displayLevel = 0;
   public static boolean nameEntry = false;
   public static String[] highScoreNames = new String[10];
   public static int[] highScores = new int[10];
   public static byte[] highScoreCharacters = new byte[10];
   public static String[] rankingNames = new String[10];
   public static char[] nameChars = new char[10];
   public static byte[] rankingCharacters = new byte[10];
   public static int entryCursor = 0;
   public static int entryCharIndex = 0;
   public static int entryBlink = 0;
   public static int entryRank = 0;
   public static int challengeScore = 0;
   public static int bonusPoints = 0;
   public static int timePoints = 0;
   public static int totalPoints = 0;
   public static String titleText = null;
   public static String subtitleText = null;
   public static boolean textPending = false;
   public static String promptText = null;
   public static int textOffset = 0;
   public static char[] charBuffer = new char[1];
   public static int textScroll = 0;
   public static boolean textDone = false;
   public static byte[] stanceFrames = {0, 1, 2, 3, 2, 4, 4, 5, 6};
   public static byte[] stanceFramesAlt = {0, 1, 2, 3, 2, 4, 4};
   public static byte[] moveSprites = {33, 31, 30, 32, 37, 29, 36, 34, 28};
   public static byte[] moveSpritesAlt = {6, 11, 7, 9, 20, 8, 10};
   public static byte[] moveSpritesHeavy = {12, 13, 14, 15, 21, 16, 17};
   public static byte[] keyMoves = {9, 10, 7, 11, 12, 8, 13, 5, 6};
   public static byte[] keyMovesAlt = {9, 10, 11, 12, 13, 5, 6};
   public static byte lastMove = -1;
   public static byte[][] movePairs = {{0, 0}, {0, 1}, {0, 2}, {3, 0}, {3, 1}, {1, 0}, {1, 1}, {2, 0}, {2, 1}};
   public static int[][] skyColors = {{7713495, 15576947, 10067830, 11212289}, {13532116, 13751765, 15028283},
         {4737096, 4210520, 8851969}, {9316379, 2572943, 7869447}};
   public static int[][] groundColors = {{16777215, 16777215, 16777215, 16755802}, {16777215, 16777215, 16356161},
         {16777215, 16753490, 15488834}, {16777215, 16777215, 16755802}};
   public static int[][] stageParams = {{8, 4, 4, 0, 4, 5, 0, 10, 15, 18}, {42, 3, 4, 0, 6, 7, 0, 8, 11, 4},
         {60, 3, 4, 0, 7, 8, 0, 8, 8, 10}, {80, 1, 2, 0, 3, 3, 0, 3, 4, 4}};
   public static byte[][] stageLayers = {{0, 1, 2, 3, 4}, {0, 5}, {0, 6, 7}, {8, 9}};
   public static short[] timeLimits = {30, 45, 60, 99, 0};
   public static byte[] levelThresholds = {26, 42, 52};
   public static long shakeUntil = 0L;
   public static int shakeStrength = 0;
   public int savedCamX;
   public int savedCamY;
   public boolean cameraFollow = true;
   public static int[] particleX = new int[15];
   public static int[] particleY = new int[15];
   public static int[] particleVX = new int[15];
   public static int[] particleVY = new int[15];
   public static int[] particleLife = new int[15];
   public static int[] particleType = new int[15];
   public static Frame[] effects;
   public static Fighter[] sortedFighters = new Fighter[15];
   public static Fighter[] culledFighters = new Fighter[15];
   public static int particleCount;
   public static int particleIndex;
   public static int spawnX;
   public static int spawnY;
   public static int spawnType;
   public static int cameraShiftX = 0;
   public static int cameraShiftY = 0;
   public static int cameraX = 0;
   /**
    * The -43 starting value matches the fixed offset that drawTrackView subtracts from cameraY.
    */
   public static int cameraY = -43;
   public static int cameraZoom = 0;
   public static ByteArrayInputStream dataStream = null;
   public static String resourceName;
   public static int resourceCount;
   public static int[] pakOffsets = new int[50];
   public static int pakHeaderSize;
   public static int[] pakSizes = new int[50];
   public static boolean isScoreShown = false;
   public static boolean isTimeAttack = false;
   public static boolean firstOptionOn = false;
   public static boolean secondOptionOn = false;
   public static Player[] musicPlayers;
   public static Player[] sfxPlayers;
   public static byte[] musicBuffer;
   public static byte[] lineBuffer;
   public static int outLength;
   public static long soundStartTime;
   public static boolean hideWins;
   public static int soundIndex;
   public static int soundLength;
   public static boolean soundPlaying;
   public static int currentTrack;
   private boolean firstPaint = true;
   public static byte[] soundData;
   public byte loopIndex;
   public int tempValue;
   public int tempColor;
   public int bandColor;
   public int tempX;
   public int tempY;
   public static byte screenId;
   public static byte nextScreenId;
   public static boolean screenChanged;
   public static Random random;
   public static int seedCounter;
   public static long screenStartTime;
   public static byte[] saveBuffer;
   public static boolean saveDirty;
   public static byte[] highScoreData;
   public static byte[] settingsData;
   public static byte[] profileData;
   public static Object saveLock;
   public boolean highlightFlag;

   static {
      // IMA ADPCM tables and WAV header fields, kept as locals and never read
      boolean[] flags = {false, false, false, false, false};
      short[] indexAdjust = {-1, -1, -1, -1, 2, 4, 6, 8, -1, -1, -1, -1, 2, 4, 6, 8};
      short[] stepSizes = {7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45, 50, 55, 60, 66, 73,
            80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307, 337, 371, 408, 449, 494, 544,
            598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066, 2272, 2499, 2749, 3024,
            3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899,
            15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767};
      byte[] riffTag = {82, 73, 70, 70};
      byte[] waveTag = {87, 65, 86, 69};
      byte[] fmtTag = {102, 109, 116, 32};
      byte[] dataTag = {100, 97, 116, 97};
      byte[] fmtChunkSize = {16, 0, 0, 0};
      byte[] formatTag = {1, 0};
      byte[] channelCount = {1, 0};
      byte[] sampleRate = {64, 31, 0, 0};
      byte[] byteRate = {64, 31, 0, 0};
      byte[] blockAlign = {1, 0};
      byte[] bitsPerSample = {8, 0};
      musicBuffer = new byte[1024];
      lineBuffer = new byte[1024];
      screenId = 0;
      nextScreenId = 1;
      screenChanged = false;
      random = null;
      seedCounter = 0;
      saveBuffer = new byte[33];
      highScoreData = new byte[207];
      settingsData = new byte[6];
      profileData = new byte[5];
      saveLock = null;
   }

   /**
    * Kind 0 gives a shorter, weaker shake; every other kind gives 1000 time units at strength 6.
    * The end time is measured against clock.
    */
   public static final void startShake(int kind) {
      int duration;
      int strength;
      if (kind == 0) {
         duration = 800;
         strength = 4;
      } else {
         duration = 1000;
         strength = 6;
      }
      shakeUntil = clock + duration;
      shakeStrength = strength;
   }

   public final void drawTrackView() {
      // The scrolling camera is used unless a fixed backdrop is set, or unless play is active in
      // gameMode 0 or 6. Otherwise the flat-band backdrop below is drawn instead.
      if (fixedBackdrop == -1 && (!canAct || gameMode != 0 && gameMode != 6)) {
         // On screens 2, 3, 50 and 64, or with cameraFollow off, the camera stays where it is but
         // the scene is still drawn.
         if (screenId != 2 && screenId != 3 && screenId != 50 && screenId != 64 && cameraFollow) {
            // keep both fighters inside the 128-pixel view, easing towards their midpoint near the edges
            if (fighters[0].posX < cameraX) {
               // This branch sets cameraX to the fighter's posX, so a fighter left of the view
               // pulls the left edge onto them at once.
               cameraX -= cameraX - fighters[0].posX;
            } else if (fighters[0].posX < cameraX + 40) {
               // Near the left edge, the camera eases towards the position that centres both
               // fighters, moving at most 2 pixels per frame. For example, fighters at 30 and 90
               // give (120 - 128) / 2 = -4; from cameraX 10 the step is -14, clamped to -2, so
               // cameraX becomes 8.
               tempValue = (fighters[0].posX + fighters[1].posX - 128) / 2 - cameraX;
               if (tempValue < -2) {
                  tempValue = -2;
               } else if (tempValue > 2) {
                  tempValue = 2;
               }
               cameraX += tempValue;
            } else if (fighters[0].posX > cameraX + 128) {
               // A fighter beyond the right edge snaps the camera so that the right edge (cameraX
               // + 128) lands on them.
               cameraX += fighters[0].posX - (cameraX + 128);
            } else if (fighters[0].posX > cameraX + 128 - 40) {
               tempValue = (fighters[0].posX + fighters[1].posX - 128) / 2 - cameraX;
               if (tempValue < -2) {
                  tempValue = -2;
               } else if (tempValue > 2) {
                  tempValue = 2;
               }
               cameraX += tempValue;
            }
            // The second fighter is checked after the first, so when both pull the camera, the
            // second fighter's correction is applied last.
            if (fighters[1].posX < cameraX) {
               cameraX -= cameraX - fighters[1].posX;
            } else if (fighters[1].posX < cameraX + 40) {
               tempValue = (fighters[1].posX + fighters[0].posX - 128) / 2 - cameraX;
               if (tempValue < -2) {
                  tempValue = -2;
               } else if (tempValue > 2) {
                  tempValue = 2;
               }
               cameraX += tempValue;
            } else if (fighters[1].posX > cameraX + 128) {
               cameraX += fighters[1].posX - (cameraX + 128);
            } else if (fighters[1].posX > cameraX + 128 - 40) {
               tempValue = (fighters[1].posX + fighters[0].posX - 128) / 2 - cameraX;
               if (tempValue < -2) {
                  tempValue = -2;
               } else if (tempValue > 2) {
                  tempValue = 2;
               }
               cameraX += tempValue;
            }
            // cameraX is held to 0..62 both before and after the shake. The shake can therefore
            // never push the view past either limit, while cameraY is not clamped again after
            // shaking.
            if (cameraX > 62) {
               cameraX = 62;
            } else if (cameraX < 0) {
               cameraX = 0;
            }
            // The vertical target is half the fighters' average posY, minus 49. The -30 floor is
            // applied before the fixed -43 offset, so cameraY is never below -73. For example,
            // both fighters at posY 0 give -49, which becomes -30 and then -73.
            cameraY = (fighters[0].posY + fighters[1].posY) / 4 - 49;
            if (cameraY < -30) {
               cameraY = -30;
            }
            cameraY -= 43;
            // The unshaken position is kept so that each shaken frame offsets from it rather than
            // from the previous shaken value.
            savedCamX = cameraX;
            savedCamY = cameraY;
            // screen shake while the shake time has not run out
            if (clock < shakeUntil) {
               cameraX = savedCamX + randomRange(-shakeStrength, shakeStrength);
               cameraY = savedCamY + randomRange(-shakeStrength, shakeStrength);
            }
            if (cameraX > 62) {
               cameraX = 62;
            } else if (cameraX < 0) {
               cameraX = 0;
            }
         }
         cameraShiftX = cameraX;
         cameraShiftY = cameraY - 0;
         // The play area runs from rows 29 to 146: 29 + 118 = 147, where the bottom HUD strip
         // begins.
         graphics.setClip(0, 29, 128, 118);
         if (flashColor < 0) {
            // The anchor value 20 is Graphics.TOP | Graphics.LEFT, so the image's top-left corner
            // sits at (-cameraX, -cameraY).
            graphics.drawImage(backImage, 0 - cameraX, 0 - cameraY, 20);
            // fill the sky above the background image
            tempValue = 0 - cameraY - 29;
            if (tempValue > 0) {
               tempColor = skyColors[stage][stageVariant];
               graphics.setColor(tempColor);
               graphics.fillRect(0, 29, 128, tempValue);
            }
            // fill the ground below the background image
            tempValue = 0 - cameraY + backImage.getHeight();
            // Here tempColor holds a row count, not a colour: the rows from the image's bottom
            // edge down to row 147. Nothing is filled when the image already reaches the bottom
            // strip.
            tempColor = 147 - tempValue;
            if (tempColor > 0) {
               bandColor = groundColors[stage][stageVariant];
               graphics.setColor(bandColor);
               graphics.fillRect(0, tempValue, 128, tempColor);
               return;
            }
         } else {
            // A non-negative flashColor replaces the whole play area with that flat colour for the
            // frame.
            graphics.setColor(flashColor);
            graphics.fillRect(0, 29, 128, 118);
         }
         return;
      }
      graphics.setClip(0, 29, 128, 118);
      int bandIndex = 0;
      if (fixedBackdrop != -1) {
         // A fixed backdrop forces both band groups to be redrawn every frame.
         dirtyBands = 3;
      }
      // Bit 1 redraws the upper bands (rows 29..93) and bit 2 the lower ones (from row 94). The
      // last band reaches past row 147 but is cut at the clip.
      if ((dirtyBands & 1) != 0) {
         graphics.setColor(1048638);
         graphics.fillRect(0, 29, 128, 31);
      }
      if ((dirtyBands & 1) != 0) {
         graphics.setColor(2228354);
         graphics.fillRect(0, 60, 128, 25);
      }
      if ((dirtyBands & 1) != 0) {
         graphics.setColor(3342533);
         graphics.fillRect(0, 85, 128, 9);
      }
      if ((dirtyBands & 2) != 0) {
         graphics.setColor(3342533);
         graphics.fillRect(0, 94, 128, 17);
      }
      if ((dirtyBands & 2) != 0) {
         graphics.setColor(4325631);
         graphics.fillRect(0, 111, 128, 86);
      }
      // Bands are repainted only when flagged again, so unchanged bands are left as they are on
      // the next frame.
      dirtyBands = 0;
   }

   public final void drawHud() {
      if (effectId != -1) {
         // Effect 9 follows the first fighter's facing; all other effects face right.
         if (effectId == 9) {
            mainSprite.facingRight = fighters[0].facingRight;
         } else {
            mainSprite.facingRight = true;
         }
         if (canAct) {
            if (aiPhase == 0 && hasBonus) {
               mainSprite.setAnimation(8);
            }
            mainSprite.draw(64, 106, false);
         } else {
            mainSprite.draw(64, 84, false);
         }
         drawSprites(0, 0, 1, false, null);
         // An effectTimer of -1 keeps the effect until it is cleared elsewhere. Otherwise the
         // effect ends on the frame the count reaches 0.
         if (effectTimer != -1) {
            effectTimer--;
            if (effectTimer == 0) {
               effectId = -1;
            }
         }
      }
      if (messageTimer >= 0 && (screenId == 30 || screenId == 38 || screenId == 41)) {
         // The timer only counts down on screens 30, 38 and 41. While it stays positive,
         // messageSide selects the message bit: 0 uses 0x200, 2 uses 0x800, 3 uses 0x1000, and any
         // other value uses 0x400.
         messageTimer--;
         if (messageTimer > 0) {
            if (messageSide == 3) {
               hudFlags |= 0x1000;
            } else if (messageSide == 2) {
               hudFlags |= 0x800;
            } else {
               hudFlags |= messageSide == 0 ? 512 : 1024;
            }
         } else {
            // When the timer reaches 0 the message is dropped. The timer then stops at -1 until it
            // is set again.
            message = null;
         }
      }
      // top panel frame
      if ((hudFlags & 0x80) != 0) {
         graphics.setColor(0);
         graphics.setClip(0, 0, 128, 29);
         graphics.fillRect(0, 0, 128, 29);
         graphics.setColor(16777215);
         graphics.drawRect(23, 17, 32, 8);
         if (!soloMode) {
            graphics.drawRect(72, 17, 32, 8);
         } else {
            drawTextBytes(textTable[61], 1, 124, 4, 24);
         }
      }
      // score, padded with leading zeros
      if ((hudFlags & 0x100) != 0 && gameMode != 5) {
         graphics.setClip(0, 0, 128, 29);
         graphics.setColor(0);
         graphics.fillRect(31, 7, 35, 9);
         String padding = "";
         int value = scores[0];
         // In gameMode 2 the challenge score is shown instead of the first player's score.
         if (gameMode == 2) {
            value = challengeScore;
         }
         // This pads with leading zeros to six digits: 42 becomes "000042", because zeros are
         // added for 100000, 10000, 1000 and 100. Values of 100000 or more get no padding.
         tempValue = 100000;
         while (tempValue > 1 && value < tempValue) {
            padding = new StringBuffer().append(padding).append("0").toString();
            tempValue /= 10;
         }
         String text = new StringBuffer().append(padding).append(value).toString();
         drawText(text, 1, 25, 16, 36);
      }
      // first player's health bar
      if ((hudFlags & 1) != 0) {
         graphics.setClip(0, 0, 128, 29);
         graphics.setColor(0);
         graphics.fillRect(25, 19, 29, 5);
         // The bar is 29 pixels wide for health 100; health 50 gives 14 pixels.
         tempValue = 29 * fighters[0].health / 100;
         // Any positive health below 4 would round down to 0 pixels, so one pixel is kept to show
         // that the fighter is still alive.
         if (tempValue == 0 && fighters[0].health > 0) {
            tempValue = 1;
         }
         if (tempValue > 0) {
            graphics.setColor(16711680);
            graphics.fillRect(25, 19, tempValue, 5);
            graphics.setColor(10362398);
            graphics.drawLine(25, 19, 25 + (tempValue - 1), 19);
            graphics.drawLine(25, 23, 25 + (tempValue - 1), 23);
            graphics.setColor(16731706);
            graphics.drawLine(25, 21, 25 + (tempValue - 1), 21);
         }
      }
      // second player's health bar, growing from the right
      if ((hudFlags & 2) != 0 && !soloMode) {
         graphics.setClip(0, 0, 128, 29);
         graphics.setColor(0);
         graphics.fillRect(74, 19, 29, 5);
         tempValue = 29 * fighters[1].health / 100;
         if (tempValue == 0 && fighters[1].health > 0) {
            tempValue = 1;
         }
         if (tempValue > 0) {
            graphics.setColor(16711680);
            // This bar grows leftwards from x 102 (74 + 28), so its left edge moves while its
            // right end stays fixed.
            graphics.fillRect(74 + (29 - tempValue), 19, tempValue, 5);
            graphics.setColor(10362398);
            graphics.drawLine(74 + (29 - tempValue), 19, 102, 19);
            graphics.drawLine(74 + (29 - tempValue), 23, 102, 23);
            graphics.setColor(16731706);
            graphics.drawLine(74 + (29 - tempValue), 21, 102, 21);
         }
      }
      // portraits
      if ((hudFlags & 0x80) != 0) {
         hudSprite.palette = palettes[0];
         hudSprite.setAnimation(5);
         hudSprite.setCharacter(characterIds[0]);
         hudSprite.draw(64, 0, false);
         if (!soloMode) {
            hudSprite.facingRight = false;
            hudSprite.palette = palettes[1];
            hudSprite.setAnimation(5);
            hudSprite.setCharacter(characterIds[1]);
            hudSprite.draw(64, 0, false);
            // The mirroring flag is restored right after the second portrait, because hudSprite is
            // shared by every HUD element below.
            hudSprite.facingRight = true;
            if (gameMode != 5) {
               drawTextBytes(textTable[35 + characterIds[1]], 1, 101, 15, 40);
            } else {
               drawTextBytes(textTable[73], 1, 63, 2, 17);
            }
         }
      }
      // round timer
      if ((hudFlags & 0x40) != 0 && gameMode != 5) {
         graphics.setClip(0, 0, 128, 29);
         graphics.setColor(0);
         graphics.fillRect(56, 16, 16, 10);
         // With timeSetting 4 in a two-player match, a fixed symbol is shown in place of the
         // count.
         if (timeSetting == 4 && !soloMode) {
            drawText("\u00a7", 2, 63, 35, 33);
         } else {
            // A negative roundTimer is shown as 0.
            drawText(new StringBuffer().append("").append(roundTimer < 0 ? 0 : roundTimer).toString(), 2, 63, 34, 33);
         }
      }
      // bottom panel frame
      if ((hudFlags & 0x80) != 0) {
         graphics.setColor(0);
         graphics.setClip(0, 147, 128, 13);
         graphics.fillRect(0, 147, 128, 13);
         graphics.setColor(16777215);
         graphics.drawRect(23, 150, 29, 6);
         if (!soloMode) {
            graphics.drawRect(75, 150, 29, 6);
         }
      }
      // first player's power bar, coloured by level
      if ((hudFlags & 4) != 0) {
         graphics.setClip(0, 147, 128, 13);
         graphics.setColor(0);
         graphics.fillRect(25, 152, 26, 3);
         // The colour steps at power 25, 50 and 100. The bar is 26 pixels wide at power 100; power
         // 50 gives 13 pixels.
         if (fighters[0].power < 25) {
            tempColor = 5795464;
         } else if (fighters[0].power < 50) {
            tempColor = 255;
         } else if (fighters[0].power < 100) {
            tempColor = 16711935;
         } else {
            tempColor = 16711680;
         }
         graphics.setColor(tempColor);
         tempValue = 26 * fighters[0].power / 100;
         graphics.fillRect(25, 152, tempValue, 3);
      }
      // second player's power bar
      if ((hudFlags & 8) != 0 && !soloMode) {
         graphics.setClip(0, 147, 128, 13);
         graphics.setColor(0);
         graphics.fillRect(77, 152, 26, 3);
         if (fighters[1].power < 25) {
            tempColor = 5795464;
         } else if (fighters[1].power < 50) {
            tempColor = 255;
         } else if (fighters[1].power < 100) {
            tempColor = 16711935;
         } else {
            tempColor = 16711680;
         }
         graphics.setColor(tempColor);
         tempValue = 26 * fighters[1].power / 100;
         graphics.fillRect(77 + (26 - tempValue), 152, tempValue, 3);
      }
      if ((hudFlags & 0x80) != 0) {
         // The palette is reset to 0 so that the bottom emblem does not keep the second player's
         // palette from the portraits.
         hudSprite.palette = 0;
         hudSprite.setAnimation(4);
         hudSprite.draw(64, 158, false);
      }
      // round win icons
      if (screenId != 45 && screenId != 2 && screenId != 3 && screenId != 50 && screenId != 64) {
         // Win icons are hidden during active play and when hideWins is set. They are spaced 6
         // pixels apart, counting rightwards from x 0.
         if ((hudFlags & 0x10) != 0 && !canAct && !hideWins) {
            graphics.setClip(0, 147, 128, 13);
            hudSprite.palette = 0;
            hudSprite.setAnimation(3);
            tempValue = 0;
            while (tempValue < roundsWon[0]) {
               hudSprite.draw(0 + tempValue * 6, 157, false);
               tempValue++;
            }
         }
         if ((hudFlags & 0x20) != 0 && !soloMode && !canAct && !hideWins) {
            graphics.setClip(0, 147, 128, 13);
            hudSprite.palette = 0;
            hudSprite.setAnimation(3);
            hudSprite.facingRight = false;
            tempValue = 0;
            while (tempValue < roundsWon[1]) {
               // The second player's icons are mirrored and count leftwards from x 128.
               hudSprite.draw(128 - tempValue * 6, 158, false);
               tempValue++;
            }
            // Mirroring is turned back off so that later hudSprite draws face right.
            hudSprite.facingRight = true;
         }
      }
      // message text at the position chosen by messageSide
      if ((hudFlags & 0x200) != 0) {
         // The clip is widened to the whole 128 x 160 screen, because the earlier sections left it
         // on one of the HUD strips.
         graphics.setClip(0, 0, 128, 160);
         drawText(message, 0, 5, 46, 20);
      }
      if ((hudFlags & 0x400) != 0 && !soloMode) {
         graphics.setClip(0, 0, 128, 160);
         drawText(message, 0, 123, 46, 24);
      }
      if ((hudFlags & 0x800) != 0) {
         graphics.setClip(0, 0, 128, 160);
         drawText(message, 0, 62, 46, 17);
      }
      if ((hudFlags & 0x1000) != 0) {
         graphics.setClip(0, 0, 128, 160);
         drawText(message, 1, 123, 32, 24);
      }
      if (blocked && canAct) {
         // The marker's x position is 18 in gameMode 6 and 85 otherwise.
         drawMarker(gameMode == 6 ? 18 : 85, 83);
      }
      // Every HUD bit is cleared after each draw, so callers must set the bits again each frame
      // they want an element shown. This is also why the message timer above sets its bit on every
      // frame.
      hudFlags = 0;
   }
}
