/*
 * Runs a two-fighter fighting game on a 128×160 canvas from this one class. run() loads the base
 * resources and then repaints once per frame. paint calls updateFrame, which advances the timers
 * and key flags and switches on screenId: each screen is a case that draws itself, reads newly
 * pressed keys (heldKeys & ~prevHeldKeys) and sets the next screenId. Assets come from .pak
 * resources through the shared resourceStream into static tables (images, imageSlots, textTable,
 * fonts), and loading is spread over frames by step counters. Fights use two Fighter objects plus
 * 15 sprite slots moved by updateSprites, and settings, rankings and resume data go to the "ROK"
 * record store as records 1, 2 and 3.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class Battle extends Canvas implements Runnable {
//------------------------------------------------------------------------------
   public static boolean savedMatchLoaded = false;
   /**
    * Set by the ending's next-difficulty choice. The game-over, rankings and name-entry screens
    * then return to difficulty select (7) instead of the main menu (5), and each clears it when it
    * leaves.
    */
   public static boolean returnToDifficultySelect = false;
   public static int[] regionTransforms = {0, 2, 1, 3, 5, 4, 7, 6};
   /**
    * The one stream every loader reads through. openPak points it at an entry, readFully and the
    * parsers read from it, and closePak or loadTextBlock closes it and sets it to null, so only
    * one pak can be read at a time.
    */
   public static InputStream resourceStream;
   /**
    * Per font 0–2, a table from byte code to glyph frame index. Codes at or past its length are
    * skipped by the text routines.
    */
   public static short[][] fontGlyphMaps;
   /**
    * Per font, three values used by the text routines: [0] pixels added after each glyph, [1] line
    * height, [2] width of a space.
    */
   public static short[][] fontMetrics;
   /**
    * Every on-screen string as raw bytes, block 0 of TEXT.pak, indexed by fixed numbers throughout
    * updateFrame and the draw methods.
    */
   public static byte[][] textTable;
   public static byte[][] helpLines;
   public static int helpPage;
   /**
    * Set by showNotify on play screens so that the next checkPauseRequest opens the pause menu;
    * the menu cases and case 28 clear it.
    */
   public static boolean pauseOnResume = false;
   /**
    * A 192×104 offscreen picture, created once by runLoadStep and redrawn by buildTileset.
    * drawStage scrolls it, and the menus draw it at cameraX.
    */
   public static Image backImage = null;
   /**
    * 44 image slots, filled by loadSprite and freed by setting entries to null before System.gc.
    * Slot numbers are fixed by the callers: 9 and 10 for the two fighter sheets, 36–37 for extras,
    * 38–39 for the versus panels, 40 for the loading logo.
    */
   public static Image[] images = null;
   /**
    * 39 rows of four. imageSlots[entry][palette] is the images slot that holds that SPRITE.pak
    * entry in that palette. loadSprite writes it when flag bit 1 is set, and loadResource kind 3
    * rewrites rows for characters that share a sheet.
    */
   public static int[][] imageSlots = null;
   /**
    * Set by paint before every frame. All drawing goes through it, so no drawing may happen
    * outside a paint call.
    */
   public static Graphics graphics = null;
//------------------------------------------------------------------------------
   public static int blinkTick = 0;
   public long lastFrameTime = 0L;
   public static long clock = 0L;
   /**
    * General countdown shared by many screens. updateFrame lowers it by one each frame while it is
    * 0 or more, except on the menu and dialog screens 2, 3, 50 and 64, and each screen reads it as
    * its own timer.
    */
   public static int animCounter = 0;
   public static int menuLevel = 0;
   /**
    * Opening step of the pause and training menus. checkPauseRequest sets 3 and each menu frame
    * lowers it; the grid grows as it falls, and the rows appear at 0 or below. -1 marks the menu
    * as closed.
    */
   public static int menuOpenLevel = 0;
   /**
    * Frames since a confirm dialog opened. It is set to 1 on entry and raised every dialog frame,
    * which delays clearing the box and drawing the text.
    */
   public static int dialogFrames = 0;
   /**
    * When set, the fighter-select key handling runs its vertical, left and right moves once
    * without a key press, then clears the flag.
    */
   public static boolean forceCursorMove = false;
   public static boolean secondTick = false;
   public long lastRepaintTime = 0L;
   /**
    * Which fighter may move during a freeze. null lets both update, a Fighter lets only that one
    * update, and the Battle itself (set on a KO or by the pause menu) stops both. It is kept in
    * savedLock while a menu is open.
    */
   public static Object freezeOwner = null;
   public static boolean blinkPhase = true;
   /**
    * Asks the dialog case to redraw the screen under the box once. showNotify also sets it, so the
    * background comes back after the app is shown again.
    */
   public static boolean redrawUnderDialog = true;
   /**
    * -1 means no flash. Any other value makes drawStage fill the play area with this colour
    * instead of the background.
    */
   public static int flashColor = -1;
   /**
    * Frames left before flashColor goes back to -1. A value of -1 means the flash has no timeout
    * and stays until code clears it, as on a KO.
    */
   public static int flashTimer = -1;
   /**
    * Tileset index last passed to buildTileset. Together with backdropVariant it picks the sky and
    * ground fill colours in drawStage.
    */
   public static int backdropSet;
   public static int backdropVariant;
   /**
    * Frames left in a timed freeze. updateFrame counts it down and releases freezeOwner once it
    * drops below 0.
    */
   public static int freezeFrames = -1;
   /**
    * Bits naming the HUD parts drawHud redraws this frame: 1 and 2 health bars, 4 and 8 power
    * bars, 0x10 and 0x20 round-win icons, 0x40 timer, 0x80 panels and portraits, 0x100 score, and
    * 0x200 to 0x1000 the message positions. 511 sets every bit up to 0x100, which redraws the
    * whole HUD.
    */
   public static int hudFlags = 0;
   /**
    * Text set by setMessage. drawHud shows it for messageTimer frames at the place chosen by
    * messageSide, then sets it to null.
    */
   public static String message = null;
   public static int messageSide = 0;
   public static int messageTimer = 0;
   public static String modeTitle;
   /**
    * When false, confirming the opponent clears scores[0]. The ending's next-difficulty choice
    * sets it so the score carries into the next run, and the game-over screen clears it.
    */
   public static boolean keepScore = false;
   /**
    * Score saved with the settings record. Case 45 copies scores[0] into it after each tally, and
    * difficulty select zeroes it for a new run.
    */
   public static int savedRunScore = 0;
   /**
    * Animation pack per fighter, loaded from ANIM.pak by loadResource kind 0 and attached to the
    * fighter frames in case 26.
    */
   public static AnimPack[] animators = new AnimPack[2];
   /**
    * Shared sprites and their packs. promptSprite and hudSprite use hudPack, drawLayer uses
    * defaultAnimator, fontSprite uses fontPack and shadowSprite uses baseSet; initResources loads
    * all four packs from BASIC_ANIM.pak.
    */
   public static Frame promptSprite = new Frame();
   public static AnimPack defaultAnimator = new AnimPack();
   public static Frame drawLayer = new Frame();
   public static AnimPack baseSet = new AnimPack();
   public static Frame shadowSprite = new Frame();
   public static AnimPack fontPack = new AnimPack();
   public static Frame fontSprite = new Frame();
   public static AnimPack hudPack = new AnimPack();
   public static Frame hudSprite = new Frame();
   /**
    * The two fighters, created in load step 13 and reused for every match. fighters[0] is the
    * player.
    */
   public static Fighter[] fighters = new Fighter[2];
   /**
    * Drawing order of the fighters: [0] is painted first and [1] over it. Case 30 chooses the
    * order each fight frame, and it is set again when a round is decided.
    */
   public static Fighter[] paintOrder = new Fighter[2];
   public int continuesLeft;
   /**
    * Character per fighter. 0–6 are the selectable fighters; 7 and 8, as the opponent, start the
    * two bonus stages.
    */
   public static int[] characterIds = new int[2];
   /**
    * Palette per fighter. It is 0 or 1 depending on the confirm key used, or 2 for the training
    * and tutorial opponent. Panels and portraits draw values above 1 as 1.
    */
   public int[] palettes = new int[2];
   /**
    * Versus-panel quote per fighter, as an offset from textTable 42.
    */
   public int[] quoteIds = new int[2];
   /**
    * Running score per fighter. Only scores[0] is shown and saved.
    */
   public static int[] scores = new int[2];
   /**
    * Points earned within the current round. Case 28 clears them, and the tally adds them as
    * roundStats[3].
    */
   public static int[] roundPoints = new int[2];
   /**
    * Tally values. After a fight round: [0] health points, [1] time points, [2] perfect bonus, [3]
    * round points, [4] total, [5] grade and [6] perfect rounds this match. After a bonus stage:
    * [0] hits, [1] hit percentage, [2] perfect bonus, [3] total and [4] grade.
    */
   public static int[] roundStats = new int[7];
   /**
    * Guards the tally so the score gains the round total only once, whether the count-up ends on
    * its own or is skipped with a key.
    */
   public static boolean tallyAdded = false;
   public byte[] roundsWon = new byte[2];
   /**
    * True when the opponent is bonus character 7 or 8. Fighter 1 then gets no script, its HUD
    * parts are hidden, and the match ends after one round.
    */
   public static boolean soloMode = false;
   public static boolean bonusStarted = false;
   /**
    * Targets launched so far in a bonus stage; the hit percentage divides by it.
    */
   public static int bonusSpawns = 0;
   public static int bonusHits = 0;
   /**
    * Frames between launches in a bonus stage, starting at 40.
    */
   public static int spawnInterval = 0;
   /**
    * Horizontal launch speed in the first bonus stage, kept between 3 and 6.
    */
   public static int targetSpeed;
   /**
    * Hits counted towards the next speed-up; it wraps modulo 4.
    */
   public static int speedUpHits;
   public static int missCount;
   /**
    * missCount at the last interval adjustment, so only the change since then is applied.
    */
   public static int lastMissCount;
   /**
    * Fighter drawn for each random opponent code 9–12, or -1 before it has been drawn. It is saved
    * in the record, so a resumed run meets the same fighters.
    */
   public int[] randomOpponents = new int[4];
   /**
    * Main menu choice: 0 story, 1 the run where the player chooses each opponent, 2 the run ranked
    * by rounds won, 5 training, 6 tutorial. Case 27 gives gameMode 4 two human fighters.
    */
   public static int gameMode = 0;
   /**
    * Difficulty just completed, or -1. awardUnlocks reads it, and saveStats turns hardModeCleared
    * on when it is 2.
    */
   public int clearedDifficulty = -1;
   /**
    * Stage of the current run, 0 to 8 in story mode. It indexes storyOpponents, storyBackdrops and
    * stageHandicaps; the tutorial sets it to -1.
    */
   public static int storyStage = 0;
   /**
    * Player health kept between stages in gameMode 2. Case 28 starts the next round from it and
    * tops it up.
    */
   public int carriedHealth = 100;
   /**
    * Count shared by the loaders, where it counts steps done and is drawn as a bar, and by the
    * tally screens, where it is the value being counted up.
    */
   public int progressCount = 0;
   /**
    * Sub-state of the current screen: load step, menu scroll or cursor, selected row, or for a
    * finished round 0 for KO and 1 for time-out. Each screen resets it when it is entered.
    */
   public int mode = 0;
   /**
    * Highlighted row 0–8 of the main menu; mode + highlightRow is the chosen item.
    */
   public int highlightRow = 0;
   /**
    * Item chosen last from the main menu, so returning to the menu restores the highlight. It is
    * -1 before any choice.
    */
   public static int lastMenuItem = -1;
   /**
    * Winner of the last round: 0, 1, or -1 when both fighters had equal health.
    */
   public int roundWinner = 0;
   /**
    * Horizontal gap between the fighters, refreshed every fight frame. The bonus stages fix it at
    * 64.
    */
   public static int fighterDistance = 100;
   /**
    * Work area where loadSprite rebuilds image bytes, so header, palette and tail together must
    * fit in its 10240 bytes.
    */
   public static byte[] dataBuffer = new byte[10240];
   /**
    * Row chosen on the difficulty menu, 0–2. It indexes stageHandicaps and baseHandicaps, and
    * loadProfile uses it to scale the player's hit damage.
    */
   public static int difficultyLevel = 0;
   /**
    * Indexes timeLimits; the default of 3 gives 99-second rounds.
    */
   public static int timeSetting = 3;
   /**
    * Setting 0–2; case 27 ends a match at roundSetting + 1 round wins.
    */
   public static int roundSetting = 1;
   public static boolean fullPowerStart = false;
   public static boolean autoGuard = false;
   public int roundsToWin = 0;
   public int roundNumber = 0;
   /**
    * Seconds left in the round. It goes below zero when there is no time limit, and the HUD shows
    * negative values as 0.
    */
   public static int roundTimer = 0;
   /**
    * Prompt animation that drawHud draws while this is not -1. effectTimer, when not -1, counts
    * down and clears the prompt at 0.
    */
   public static int effectId = -1;
   public static int effectTimer = -1;
   public static int duelRound;
   public static int duelDeadline;
   /**
    * Any value other than -1 makes drawStage paint plain bands instead of the scrolling stage.
    * Case 32 resets both fighters and sets it back to -1.
    */
   public static int duelState = -1;
   public static int duelMarkerSlot;
   /**
    * Training menu choices: [0] picks a trainingOptions row 0–3 and [1] an entry within that row.
    */
   public static int[] trainingPicks = new int[2];
   /**
    * Bits 1 and 2 hide fighter slots 5 and 6. Bits 4 and 8 are cleared when leaving fighter select. Bit
    * 16 randomises story backgrounds.
    */
   public byte unlockFlags = 3;
//------------------------------------------------------------------------------
   public static int gridCellWidth = 0;
   /**
    * Grid geometry for the pause and training menus, recomputed each frame from the hudSprite cell
    * size.
    */
   public static int gridCellHeight = 0;
   public static int gridLeft = 0;
   public static int gridTop = 0;
   public static int gridSize = 0;
   /**
    * Selected row on the simpler menus and dialogs.
    */
   public static int cursorRow = 0;
   /**
    * Row of a yes/no prompt: 0 confirms and 1 cancels. Dialogs open on row 1.
    */
   public static int confirmRow = 0;
   /**
    * Screen to go back to when a menu or dialog closes.
    */
   public static byte returnScreen = 1;
   /**
    * The returnScreen value saved while a dialog opened from a menu is shown; it is restored when
    * the dialog is cancelled.
    */
   public static byte savedReturnScreen;
   /**
    * True while the tutorial runs in the current fight. setMessage and the win icons stay silent
    * while it is set.
    */
   public static boolean tutorialActive = false;
   /**
    * Step within the current tutorial phase. advanceTutorialStep raises it, and the phase ends at
    * tutorialStepLimit.
    */
   public static int tutorialStep = -1;
   public static int tutorialStepLimit = 5;
   /**
    * inPhaseA is the first tutorial part (steps 0–4) and phaseBEnabled the bonus part (steps 0–3).
    * gameMode 6 runs A and then B; story mode runs A at stage 0 and B at stage 1.
    */
   public static boolean inPhaseA = false;
   public static boolean phaseBEnabled = false;
   /**
    * A step was completed and the success text is being shown. The step advances when animCounter
    * reaches 20.
    */
   public static boolean stepClearPending = false;
   /**
    * One flag per tutorial step, indices 0 to 4 for phase A and 5 to 8 for the bonus part;
    * checkTutorialStep sets at most one of them.
    */
   public static boolean[] stepDone = new boolean[9];
   /**
    * Lets drawHud draw the tutorial soft key labels.
    */
   public static boolean showTutorialKeys = false;
   /**
    * Which groups of colour bands drawStage repaints in tutorial and duel scenes: bit 1 the upper
    * bands, bit 2 the lower ones. drawStage clears it after drawing.
    */
   public static int dirtyBands = 0;
   /**
    * The timeSetting parked while the tutorial forces 4; case 47 and endPhase(true) put it back.
    */
   public static int savedTimeSetting = 0;
   /**
    * Frames towards the next scripted button press of a tutorial CPU fighter, which happens at 30.
    */
   public static int cpuActionTimer = 0;
   /**
    * Set during bonus step 1 so that case 30 moves fighter 0 back to its tutorial start after the
    * sprites are drawn.
    */
   public static boolean repositionPlayer = false;
   /**
    * Length in frames of the success display after a tutorial step: 140, 70 or 60.
    */
   public static int stepClearDelay = 0;
   /**
    * Saved option. While it is on, story mode starts with tutorialActive set; it turns off by
    * itself once stepsCleared reaches 9.
    */
   public static boolean tutorialEnabled = true;
   public static int stepsCleared = 0;
   /**
    * The opponent's real palette while the tutorial forces palette 2; endPhase puts it back.
    */
   public static int savedRivalPalette = 0;
   /**
    * Set when a tutorial phase is left, so the reload shows the loading bar instead of the versus
    * panel. It is cleared once fighter 1 has loaded.
    */
   public static boolean skipVsPanel = false;
   /**
    * Score table with ten places: name, score (capped at 999999) and character. saveStats saves
    * it, and ranking pages 0–1 show it.
    */
   public static String[] highScoreNames = new String[10];
   public static int[] highScores = new int[10];
   public static byte[] highScoreCharacters = new byte[10];
   /**
    * Count table with ten places: name, round count and character. rankingWins is a char, so it
    * holds 0–255 as an unsigned value. Ranking pages 2–3 show it.
    */
   public static String[] rankingNames = new String[10];
   public static char[] rankingWins = new char[10];
   public static byte[] rankingCharacters = new byte[10];
   /**
    * Rows still sliding in on the rankings screen, counting from 4 down to 0.
    */
   public static int rankingSlide = 0;
   public static int rankingPage = 0;
   public static int entryBlink = 0;
   /**
    * Seconds played in the current run. Case 33 adds each round, and name entry shows the total as
    * hours, minutes and seconds.
    */
   public static int totalPlaySeconds = 0;
   /**
    * Rounds won by the player in the current run; in gameMode 2 it ranks the count table.
    */
   public static int challengeScore = 0;
   public static int splitHours = 0;
   public static int splitMinutes = 0;
   public static int splitSeconds = 0;
   /**
    * Lines built once on screen 51 and drawn on every frame of name entry.
    */
   public static String titleText = null;
   public static String subtitleText = null;
   public static boolean newBest = false;
   /**
    * Name being entered, one character per cursor place 0–4. '_' stands for a blank until the name
    * is confirmed.
    */
   public static String entryName = null;
   public static int nameCursor = 0;
   public static char[] charBuffer = new char[1];
   /**
    * Place found by findScoreRank or findChallengeRank where the new entry goes.
    */
   public static int rankSlot = 0;
   /**
    * Set by loadStats when the store has no records. The sound prompt then fills the default
    * rankings and saves.
    */
   public static boolean firstRun = false;
   /**
    * ANIM.pak entry per characterId 0–8. Equal values share one pack, and loadResource does not
    * reload a pack that is already loaded.
    */
   public static byte[] animPackIds = {0, 1, 2, 3, 2, 4, 4, 5, 6};
   /**
    * SCRIPT.pak entry per characterId 0–6.
    */
   public static byte[] scriptIds = {0, 1, 2, 3, 2, 4, 4};
   /**
    * SPRITE.pak entry of the fighter sheet per characterId 0–8, also used as the row in
    * imageSlots.
    */
   public static byte[] fighterSpriteIds = {33, 31, 30, 32, 37, 29, 36, 34, 28};
   /**
    * SPRITE.pak entry per characterId 0–6 that loadResource kind 4 loads into slot 36 or 37.
    */
   public static byte[] extraSpriteIds = {6, 11, 7, 9, 20, 8, 10};
   /**
    * Sprite id per fighter 0–6, used by case 18 to load the fighters.
    */
   public static byte[] panelSpriteIds = {12, 13, 14, 15, 21, 16, 17};
   /**
    * Opponent code per story stage 0–8, read in case 11. Values below 9 are fixed fighter ids, 9–12
    * are random picks, and 13 depends on the player's fighter.
    */
   public static byte[] storyOpponents = {9, 10, 7, 11, 12, 8, 13, 5, 6};
   /**
    * Opponent codes for gameMode 1 and 2, indexed by storyStage % 7 and coded like storyOpponents.
    */
   public static byte[] otherOpponents = {9, 10, 11, 12, 13, 5, 6};
   /**
    * Counter that loadSpriteSet raises on every menu load to rotate the menu tileset.
    */
   public static byte backdropCycle = -1;
   // Background set and variant for each story stage
   public static byte[][] storyBackdrops = {{0, 0}, {0, 1}, {0, 2}, {3, 0}, {3, 1}, {1, 0}, {1, 1}, {2, 0}, {2, 1}};
   /**
    * Fill colour above the background image, indexed [backdropSet][backdropVariant]. Only set 0
    * has a fourth entry, which the menu background (set 0, variant 3) uses.
    */
   public static int[][] skyColors = {{7713495, 15576947, 10067830, 11212289}, {13532116, 13751765, 15028283},
         {4737096, 4210520, 8851969}, {9316379, 2572943, 7869447}};
   /**
    * Fill colour below the background image, indexed the same way as skyColors.
    */
   public static int[][] groundColors = {{16777215, 16777215, 16777215, 16755802}, {16777215, 16777215, 16356161},
         {16777215, 16753490, 15488834}, {16777215, 16777215, 16755802}};
   /**
    * Rows are chosen by difficulty and columns by storyStage, as used when loadRecord sets fighter 1's
    * difficultyBonus.
    */
   public static int[][] stageHandicaps = {{8, 4, 4, 0, 4, 5, 0, 10, 15, 18}, {42, 3, 4, 0, 6, 7, 0, 8, 11, 4},
         {60, 3, 4, 0, 7, 8, 0, 8, 8, 10}, {80, 1, 2, 0, 3, 3, 0, 3, 4, 4}};
   /**
    * Choices for the training menu's second row, one list per trainingPicks[0] value.
    */
   public static byte[][] trainingOptions = {{0, 1, 2, 3, 4}, {0, 5}, {0, 6, 7}, {8, 9}};
   /**
    * Round length in seconds, indexed by timeSetting. The 0 entry pairs with timeSetting 4, which has
    * no time limit.
    */
   public static short[] timeLimits = {30, 45, 60, 99, 0};
   /**
    * Base opponent handicap per difficulty for gameMode 1 and 2.
    */
   public static byte[] baseHandicaps = {26, 42, 52};
   /**
    * Clock time at which the screen shake ends. Until then drawStage jitters the camera by up to
    * shakeStrength pixels.
    */
   public static long shakeUntil = 0L;
   public static int shakeStrength = 0;
   /**
    * Camera position before drawStage adds the shake offset.
    */
   public int savedCamX;
   public int savedCamY;
   /**
    * When false, drawStage keeps the camera still. Case 28 clears it, and the intro sets it again
    * once the camera has settled at -43.
    */
   public boolean cameraFollow = true;
   // per-sprite slot state: position, velocity, behaviour flags and the animation used on hit
   public static int[] particleX = new int[15];
   public static int[] particleY = new int[15];
   public static int[] particleVX = new int[15];
   public static int[] particleVY = new int[15];
   /**
    * particleFlags holds each slot's behaviour flags. 1 takes the owner's animation pack and palette. 2
    * moves by velocity, 4 collides, 8 and 0x10 add gravity every frame or every other frame, 0x20
    * bounces on the floor. 0x40 reflects once and 0x80 marks it reflected. 0x100 and 0x200 drag a
    * target fighter, 0x400 pins to the fighters' midpoint, 0x800 widens the left edge in mode 41.
    */
   public static int[] particleFlags = new int[15];
   public static int[] particleHitAnim = new int[15];
   /**
    * One Frame per sprite slot. Between fights, slots 0–13 also serve as menu decorations, set up
    * by loadSpriteSet step 29.
    */
   public static Frame[] effects;
   /**
    * particleOwners is the owner of each slot; dragTargets is the fighter dragged by 0x100 and 0x200
    * slots.
    */
   public static Fighter[] particleOwners = new Fighter[15];
   public static Fighter[] dragTargets = new Fighter[15];
   /**
    * Key flag sets. pressedKeys and releasedKeys gather events from keyPressed and keyReleased,
    * heldKeys is the current state and prevHeldKeys the state one frame earlier, so heldKeys &
    * ~prevHeldKeys gives the keys that went down this frame.
    */
   public static int pressedKeys;
   public static int releasedKeys;
   public static int heldKeys;
   public static int tappedKeys;
   public static int prevHeldKeys;
   /**
    * Final camera of the frame, after shake and clamping. The sprite edge tests and spawnRing use
    * it.
    */
   public static int cameraShiftX = 0;
   public static int cameraShiftY = 0;
   public static int cameraX = 0;
   /**
    * The -43 starting value matches the fixed offset that drawStage subtracts from cameraY.
    */
   public static int cameraY = -43;
   /**
    * Colour choice 0–3 for setThemeColor, set together with the menu tileset.
    */
   public static int menuTheme = 0;
   /**
    * In-memory copy of the start of SPRITE.pak, made by openSpritePak. openPak rewinds and reuses
    * it instead of opening the resource again.
    */
   public static ByteArrayInputStream dataStream = null;
   /**
    * Name of the pak whose header is cached in pakOffsets and pakSizes, compared by reference.
    * Setting it to null forces the header to be read again.
    */
   public static String resourceName;
   public static int resourceCount;
   /**
    * Entry offsets of the cached pak, counted from the end of its header, for up to 50 entries.
    */
   public static int[] pakOffsets = new int[50];
   /**
    * Byte size of the cached header, 2 + 4 × entry count; five entries give 22.
    */
   public static int pakHeaderSize;
   /**
    * Entry sizes taken from consecutive offsets, so the last entry has no size.
    */
   public static int[] pakSizes = new int[50];
   /**
    * Edit copies of the sound options on the options screen. They are copied to musicOn and sfxOn
    * only when the options are saved.
    */
   public static boolean musicOptionEdit = false;
   public static boolean musicOn = false;
   public static boolean sfxOn = false;
   public static boolean sfxOptionEdit = false;
   /**
    * Players for the five music tracks and the nine sound effects, created on demand and kept
    * realized.
    */
   public static Player[] musicPlayers;
   public static Player[] sfxPlayers;
   // wrapped output text and the buffer for the line being built
   public static byte[] wrappedText;
   public static byte[] lineBuffer;
   /**
    * Number of valid bytes in wrappedText after wrapText.
    */
   public static int wrappedLength;
   /**
    * Frame counter on fighter select and the title screen; on the fight tally screen, a clock
    * deadline in milliseconds.
    */
   public static long screenTimer;
   /**
    * Set when training starts, so checkPauseRequest opens the training menu before the first move.
    * Any choice in that menu clears it.
    */
   public static boolean trainingMenuPending;
   /**
    * One bit per characterId beaten in gameMode 1. Beaten fighters are drawn in palette 2 on
    * fighter select.
    */
   public static int beatenMask;
   public static int menuKeyDelay;
   /**
    * When set during a KO, case 32 flashes textTable[213] in the last 25 frames; case 28 clears
    * it.
    */
   public static boolean throwKo;
   /**
    * Starting roundTimer value, kept so that case 33 can add the seconds used.
    */
   public static int roundLength;
   /**
    * True until run has finished initResources; paint does nothing before that.
    */
   private boolean initPending = true;
   public static byte[] tempBytes;
   /**
    * Byte counter used by releaseImages; it only reaches 44, which fits in a byte.
    */
   public byte loopIndex;
   /**
    * Scratch instance fields shared by many methods. Any call to a loader, findOverlapType or the
    * save routines overwrites them, so a caller must not rely on their values across such a call.
    */
   public int tempValue;
   public int tempValue2;
   public int tempValue3;
   public int tempX;
   public int tempY;
   /**
    * Current screen, the key of the updateFrame switch; -1 ends the run loop. Several cases fall
    * through into the next case when entered.
    */
   public static byte screenId;
   /**
    * Screen that the loader in case 4 opens when it finishes, or -1 for the main menu. Cases 34
    * and 53–54 also store awardUnlocks results here.
    */
   public static byte nextScreenId;
   /**
    * Set by hideNotify. The run loop stops repainting, and paint returns at once, until showNotify
    * clears it.
    */
   public static boolean appPaused;
   public static Random random;
   public static int randomValue;
   /**
    * Start of the current loop pass, used to hold each frame to at least 83 ms.
    */
   public static long frameStartTime;
   /**
    * Resume record. Byte 0 is the resumable flag, 1–4 randomOpponents, 5 the stage, 6–9 characters
    * and palettes, 10 continues, 11–15 options, 16–19 play time and 20 challengeScore. Slot 2 then
    * adds score, round, round wins and power (bytes 21–29), and slot 3 adds health and difficulty
    * (21–22).
    */
   public static byte[] saveBuffer;
   /**
    * Saved once difficulty 2 has been cleared; it switches the menu background to the rotating
    * tilesets.
    */
   public static boolean hardModeCleared;
   /**
    * Settings and rankings record: 12 header bytes, then ten 19-byte ranking entries, using 202 of
    * the 207 bytes.
    */
   public static byte[] statsRecord;
   /**
    * Scratch for six ASCII digits.
    */
   public static byte[] digitBuffer;
   /**
    * Five-byte name scratch; names are stored as exactly five bytes.
    */
   public static byte[] nameBytes;
   /**
    * The freezeOwner from before a menu opened, restored when the menu resumes the fight.
    */
   public static Object savedLock;
//----------- Effects -------------------------------------------------------------
   public boolean arrowPointsLeft;
   public static int introCounter;
   public static int specialMessage;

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
      // Output and line buffers for wrapText, 1024 bytes each.
      wrappedText = new byte[1024];
      lineBuffer = new byte[1024];
      screenId = 0;
      nextScreenId = 1;
      appPaused = false;
      random = null;
      randomValue = 0;
      saveBuffer = new byte[33];
      statsRecord = new byte[207];
      digitBuffer = new byte[6];
      nameBytes = new byte[5];
      savedLock = null;
   }

   /**
    * Kind 0 gives an 800 ms shake of up to 4 pixels; any other kind gives 1000 ms of up to 6. A
    * new call replaces both values, so a shorter shake can end a longer one early.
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

   /**
    * Paints the play area between the HUD panels. In the scrolling case it first moves the camera:
    * a fighter near or past a view edge pulls cameraX, the vertical position follows the fighters'
    * heights, and shake is added on top. Tutorial and duel scenes instead repaint fixed colour
    * bands chosen by dirtyBands.
    */
   public final void drawStage() {
      // The scrolling stage is used unless a duel is running or the tutorial runs in gameMode 0 or
      // 6.
      if (duelState == -1 && (!tutorialActive || gameMode != 0 && gameMode != 6)) {
         // The camera stays still on the pause, training and confirm screens, so the frozen scene
         // does not drift, and also while cameraFollow is off during the intro.
         if (screenId != 2 && screenId != 3 && screenId != 50 && screenId != 64 && cameraFollow) {
            // keep both fighters inside the 128-pixel view, easing towards their midpoint near the edges
            if (fighters[0].x < cameraX) {
               // This branch sets cameraX to the fighter's x, so a fighter left of the view
               // pulls the left edge onto them at once.
               cameraX -= cameraX - fighters[0].x;
            } else if (fighters[0].x < cameraX + 40) {
               // Within 40 pixels of an edge, the camera eases towards the position that centres
               // the fighters' midpoint, by at most 2 pixels a frame. Fighters at 60 and 110 with
               // cameraX 30 give (170 − 128) / 2 − 30 = −9, which is clamped to −2.
               tempValue = (fighters[0].x + fighters[1].x - 128) / 2 - cameraX;
               if (tempValue < -2) {
                  tempValue = -2;
               } else if (tempValue > 2) {
                  tempValue = 2;
               }
               cameraX += tempValue;
            } else if (fighters[0].x > cameraX + 128) {
               // Past the right edge, the view jumps so that the fighter sits exactly on cameraX +
               // 128.
               cameraX += fighters[0].x - (cameraX + 128);
            } else if (fighters[0].x > cameraX + 128 - 40) {
               tempValue = (fighters[0].x + fighters[1].x - 128) / 2 - cameraX;
               if (tempValue < -2) {
                  tempValue = -2;
               } else if (tempValue > 2) {
                  tempValue = 2;
               }
               cameraX += tempValue;
            }
            // The same rules run for fighter 1 afterwards, so when both pull, fighter 1's
            // adjustment is applied last.
            if (fighters[1].x < cameraX) {
               cameraX -= cameraX - fighters[1].x;
            } else if (fighters[1].x < cameraX + 40) {
               tempValue = (fighters[1].x + fighters[0].x - 128) / 2 - cameraX;
               if (tempValue < -2) {
                  tempValue = -2;
               } else if (tempValue > 2) {
                  tempValue = 2;
               }
               cameraX += tempValue;
            } else if (fighters[1].x > cameraX + 128) {
               cameraX += fighters[1].x - (cameraX + 128);
            } else if (fighters[1].x > cameraX + 128 - 40) {
               tempValue = (fighters[1].x + fighters[0].x - 128) / 2 - cameraX;
               if (tempValue < -2) {
                  tempValue = -2;
               } else if (tempValue > 2) {
                  tempValue = 2;
               }
               cameraX += tempValue;
            }
            // Clamped so the 128-pixel view stays on the 192-pixel background; cameraX 62 shows
            // image columns 62 to 189.
            if (cameraX > 62) {
               cameraX = 62;
            } else if (cameraX < 0) {
               cameraX = 0;
            }
            // The vertical target is half the fighters' average y, minus 49. The -30 floor is
            // applied before the fixed -43 offset, so cameraY is never below -73. For example,
            // both fighters at y 0 give -49, which becomes -30 and then -73.
            cameraY = (fighters[0].y + fighters[1].y) / 4 - 49;
            if (cameraY < -30) {
               cameraY = -30;
            }
            cameraY -= 43;
            savedCamX = cameraX;
            savedCamY = cameraY;
            // screen shake while the shake time has not run out
            if (clock < shakeUntil) {
               cameraX = savedCamX + randomInRange(-shakeStrength, shakeStrength);
               cameraY = savedCamY + randomInRange(-shakeStrength, shakeStrength);
            }
            // Clamped again so the shake cannot push the view off the image.
            if (cameraX > 62) {
               cameraX = 62;
            } else if (cameraX < 0) {
               cameraX = 0;
            }
         }
         // cameraShiftX and cameraShiftY take the final camera position even when the scrolling
         // code above was skipped.
         cameraShiftX = cameraX;
         cameraShiftY = cameraY - 0;
         // The play area is rows 29 to 146, between the top and bottom HUD panels.
         graphics.setClip(0, 29, 128, 118);
         if (flashColor < 0) {
            // Anchor 20 is TOP|LEFT, so the image's top-left corner sits at the negated camera
            // position.
            graphics.drawImage(backImage, 0 - cameraX, 0 - cameraY, 20);
            // fill the sky above the background image
            tempValue = 0 - cameraY - 29;
            // tempValue is the number of rows between the panel edge at 29 and the image's top
            // edge. With cameraY −73 the image starts at row 73, and rows 29 to 72 get the sky
            // colour.
            if (tempValue > 0) {
               tempValue2 = skyColors[backdropSet][backdropVariant];
               graphics.setColor(tempValue2);
               graphics.fillRect(0, 29, 128, tempValue);
            }
            // fill the ground below the background image
            tempValue = 0 - cameraY + backImage.getHeight();
            // Here tempValue2 holds a row count, not a colour: the rows from the image's bottom
            // edge down to row 147. Nothing is filled when the image already reaches the bottom
            // strip.
            tempValue2 = 147 - tempValue;
            if (tempValue2 > 0) {
               tempValue3 = groundColors[backdropSet][backdropVariant];
               graphics.setColor(tempValue3);
               graphics.fillRect(0, tempValue, 128, tempValue2);
               return;
            }
         } else {
            // During a flash, the whole play area is one colour and no background is drawn.
            graphics.setColor(flashColor);
            graphics.fillRect(0, 29, 128, 118);
         }
         return;
      }
      graphics.setClip(0, 29, 128, 118);
      // A duel repaints both band groups every frame.
      if (duelState != -1) {
         dirtyBands = 3;
      }
      // Bit 1 covers the bands at rows 29–60, 60–85 and 85–94, and bit 2 the bands from 94 and
      // from 111, so each bit repaints its half of the play area.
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
      // Cleared so that the bands are repainted only when a caller marks them again.
      dirtyBands = 0;
   }

   /**
    * Draws only the HUD parts whose hudFlags bits are set this frame, then clears hudFlags, so
    * callers must set a bit whenever its value changes. The top panel holds the score, health
    * bars, portraits and timer, and the bottom panel the power bars and win icons. Messages and
    * the tutorial prompt are drawn over the play area.
    */
   public final void drawHud() {
      // promptSprite is drawn on every frame while a prompt is active, and checkTutorialStep is
      // told with source 1, which in bonus tutorial step 0 marks stepDone[5].
      if (effectId != -1) {
         if (effectId == 9) {
            promptSprite.facingRight = fighters[0].facingRight;
         } else {
            promptSprite.facingRight = true;
         }
         if (tutorialActive) {
            if (tutorialStep == 0 && phaseBEnabled) {
               promptSprite.setAnimation(8);
            }
            promptSprite.drawFrame(64, 106, false);
         } else {
            promptSprite.drawFrame(64, 84, false);
         }
         checkTutorialStep(0, 0, 1, false, null);
         if (effectTimer != -1) {
            effectTimer--;
            if (effectTimer == 0) {
               effectId = -1;
            }
         }
      }
      // A message lasts messageTimer frames and is shown only on the fight and bonus screens.
      // While it lasts, one message bit is set each frame by messageSide: 0 gives 0x200, 1 gives
      // 0x400, 2 gives 0x800 and 3 gives 0x1000.
      if (messageTimer >= 0 && (screenId == 30 || screenId == 38 || screenId == 41)) {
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
            // In soloMode, textTable[61] takes the place of the second health box, anchored
            // TOP|RIGHT at x 124.
            drawBytes(textTable[61], 1, 124, 4, 24);
         }
      }
      // score, padded with leading zeros
      if ((hudFlags & 0x100) != 0 && gameMode != 5) {
         graphics.setClip(0, 0, 128, 29);
         graphics.setColor(0);
         graphics.fillRect(31, 7, 35, 9);
         String padding = "";
         int value = scores[0];
         if (gameMode == 2) {
            value = challengeScore;
         }
         // Pads the value to six digits. For 1234 the loop passes 100000 and 10000 before 1000
         // stops it, giving 001234; 0 gives 000000.
         tempValue = 100000;
         while (tempValue > 1 && value < tempValue) {
            padding = new StringBuffer().append(padding).append("0").toString();
            tempValue /= 10;
         }
         drawText(new StringBuffer().append(padding).append(value).toString(), 1, 25, 16, 36);
      }
      // first player's health bar
      if ((hudFlags & 1) != 0) {
         graphics.setClip(0, 0, 128, 29);
         graphics.setColor(0);
         graphics.fillRect(25, 19, 29, 5);
         // The bar is 29 pixels wide for 100 health, so health 50 draws 14 pixels; any positive
         // health shows at least one pixel.
         tempValue = 29 * fighters[0].health / 100;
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
            // Fighter 1's bar is right-aligned: a width of 10 runs from x 93 to 102.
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
         // Portraits come from animation 5, one frame per characterId, drawn at the panel centre;
         // fighter 1's portrait is mirrored by facingRight false.
         hudSprite.palette = palettes[0];
         hudSprite.setAnimation(5);
         hudSprite.jumpToFrame(characterIds[0]);
         hudSprite.drawFrame(64, 0, false);
         if (!soloMode) {
            hudSprite.facingRight = false;
            hudSprite.palette = palettes[1];
            hudSprite.setAnimation(5);
            hudSprite.jumpToFrame(characterIds[1]);
            hudSprite.drawFrame(64, 0, false);
            hudSprite.facingRight = true;
            if (gameMode != 5) {
               // Fighter 1's name is textTable[35 + characterId]; in gameMode 5, textTable[73] is
               // drawn instead.
               drawBytes(textTable[35 + characterIds[1]], 1, 101, 15, 40);
            } else {
               drawBytes(textTable[73], 1, 63, 2, 17);
            }
         }
      }
      // round timer
      if ((hudFlags & 0x40) != 0 && gameMode != 5) {
         graphics.setClip(0, 0, 128, 29);
         graphics.setColor(0);
         graphics.fillRect(56, 16, 16, 10);
         // With no time limit (timeSetting 4), a single fixed glyph replaces the number; negative
         // roundTimer values are shown as 0.
         if (timeSetting == 4 && !soloMode) {
            drawText("\u00a7", 2, 63, 35, 33);
         } else {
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
         // The colour changes at 25, 50 and 100 power. The bar is 26 pixels wide for 100, so power
         // 50 draws 13 pixels.
         if (fighters[0].power < 25) {
            tempValue2 = 5795464;
         } else if (fighters[0].power < 50) {
            tempValue2 = 255;
         } else if (fighters[0].power < 100) {
            tempValue2 = 16711935;
         } else {
            tempValue2 = 16711680;
         }
         graphics.setColor(tempValue2);
         tempValue = 26 * fighters[0].power / 100;
         graphics.fillRect(25, 152, tempValue, 3);
      }
      // second player's power bar
      if ((hudFlags & 8) != 0 && !soloMode) {
         graphics.setClip(0, 147, 128, 13);
         graphics.setColor(0);
         graphics.fillRect(77, 152, 26, 3);
         if (fighters[1].power < 25) {
            tempValue2 = 5795464;
         } else if (fighters[1].power < 50) {
            tempValue2 = 255;
         } else if (fighters[1].power < 100) {
            tempValue2 = 16711935;
         } else {
            tempValue2 = 16711680;
         }
         graphics.setColor(tempValue2);
         tempValue = 26 * fighters[1].power / 100;
         // Fighter 1's power bar grows leftwards, ending at x 102.
         graphics.fillRect(77 + (26 - tempValue), 152, tempValue, 3);
      }
      // Bottom panel decoration, animation 4 of the HUD pack.
      if ((hudFlags & 0x80) != 0) {
         hudSprite.palette = 0;
         hudSprite.setAnimation(4);
         hudSprite.drawFrame(64, 158, false);
      }
      // round win icons
      if (screenId != 45 && screenId != 2 && screenId != 3 && screenId != 50 && screenId != 64) {
         // Win icons are hidden during active play and when trainingMenuPending is set. They are spaced 6
         // pixels apart, counting rightwards from x 0.
         if ((hudFlags & 0x10) != 0 && !tutorialActive && !trainingMenuPending) {
            graphics.setClip(0, 147, 128, 13);
            hudSprite.palette = 0;
            hudSprite.setAnimation(3);
            tempValue = 0;
            while (tempValue < roundsWon[0]) {
               hudSprite.drawFrame(0 + tempValue * 6, 157, false);
               tempValue++;
            }
         }
         if ((hudFlags & 0x20) != 0 && !soloMode && !tutorialActive && !trainingMenuPending) {
            graphics.setClip(0, 147, 128, 13);
            hudSprite.palette = 0;
            hudSprite.setAnimation(3);
            hudSprite.facingRight = false;
            tempValue = 0;
            while (tempValue < roundsWon[1]) {
               // Fighter 1's icons start at x 128 and step 6 pixels to the left, mirrored.
               hudSprite.drawFrame(128 - tempValue * 6, 158, false);
               tempValue++;
            }
            hudSprite.facingRight = true;
         }
      }
      // message text at the position chosen by messageSide
      if ((hudFlags & 0x200) != 0) {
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
      // Tutorial key labels: textTable[85] (or 18 in gameMode 6) on the left and 83 on the right.
      if (showTutorialKeys && tutorialActive) {
         drawSoftKeys(gameMode == 6 ? 18 : 85, 83);
      }
      // Every bit is cleared after drawing, message bits included; the message timer sets those
      // again on the next frame.
      hudFlags = 0;
   }


  public static final void setMessage(final int playerIndex, final int stringId) {
    // Messages are suppressed while tutorialActive is set and shown only in modes 30, 38 and 41.
    if (tutorialActive) {
      return;
    }
    if ((screenId == 30) || (screenId == 38) || (screenId == 41)) {
      // Some ids get a number: 67 appends the fighter's lastDamage and a percent sign, 66 starts
      // with its hitStreak, and 68–71 start with bonusHits. All other ids are plain text.
      if (stringId == 67) {
        message = new String(textTable[stringId]) + " "
            + fighters[playerIndex].lastDamage + " %";
      } else if (stringId == 66) {
        message = fighters[playerIndex].hitStreak + " " + new String(textTable[stringId]);
      } else if ((stringId == 69)
          || (stringId == 68)
          || (stringId == 70)
          || (stringId == 71)) {
        message = bonusHits + " " + new String(textTable[stringId]);
      } else {
        message = new String(textTable[stringId]);
      }

      // The message is placed by player index (side 0 or 1) and lasts 10 frames; id 67 is always
      // placed on side 3.
      messageSide = playerIndex;
      messageTimer = 10;
      if (stringId == 67)messageSide = 3;
    }
  }

  /**
   * Draws the pre-fight versus screen on each loading frame: two colour bands, both fighters'
   * panels and names, a random quote for each, and a loading bar that is full when progressCount
   * reaches 11.
   */
  public final void drawVersusPanel() {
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
    if (progressCount > 0) {
      graphics.setColor(0xFFFFFF);
      // progressCount 5 gives 50 × 5 / 11 = 22 pixels.
      graphics.fillRect(39, 150, 50 * progressCount / 11, 2);
    }

    drawLayer.setAnimation(14);
    drawLayer.drawFrame(64, 68, false);

    drawLayer.setAnimation(15);
    tempValue = characterIds[0];
    drawLayer.jumpToFrame(tempValue);
    // Palettes above 1 are drawn as 1, the same clamp case 18 uses when it loads the panel
    // sprites.
    drawLayer.palette = ((palettes[0] > 1) ? 1 : palettes[0]);
    drawLayer.drawFrame(-15, -24, false);

    tempBytes = textTable[35 + tempValue];
    drawBytes(tempBytes, 0, 6, 52, 6);

    drawLayer.setAnimation(16);
    tempValue2 = characterIds[1];
    drawLayer.jumpToFrame(tempValue2);
    // While the tutorial forces palette 2 on the opponent, the panel shows its saved real palette.
    if ((tutorialActive) || (storyStage == 1 && phaseBEnabled)) {
      drawLayer.palette = savedRivalPalette;
    } else {
      drawLayer.palette = ((palettes[1] > 1) ? 1 : palettes[1]);
    }
    drawLayer.drawFrame(144, 157, false);

    tempBytes = textTable[35 + tempValue2];
    drawBytes(tempBytes, 0, 120, 126, 10);

    tempBytes = textTable[42 + quoteIds[0]];

    // Quotes are wrapped to 110 × 40 pixels and drawn centred in each band (anchor 3 is
    // HCENTER|VCENTER).
    wrapText(tempBytes, 1, 110, 40);
    drawAligned(wrappedText, wrappedLength, 1, 85, 29, 3);
    tempBytes = textTable[42 + quoteIds[1]];

    wrapText(tempBytes, 1, 110, 40);
    drawAligned(wrappedText, wrappedLength, 1, 40, 103, 3);
    tempBytes = null;
  }

  /**
   * Black screen with only the loading bar, used where the versus panel is skipped.
   */
  public final void drawLoading(final int progress) {
    graphics.setClip(0, 0, 128, 160);
    graphics.setColor(0);
    graphics.fillRect(0, 0, 128, 160);

    drawProgressBar(progress);
  }

  /**
   * Draws a 50-pixel bar starting at x 39 for a progress percentage; 100 fills it and 50 draws 25
   * pixels. The loading label textTable[81] sits above it.
   */
  public final void drawProgressBar(final int progress) {
    // progressBar
    graphics.setColor(0x868686);
    graphics.fillRect((128 - 50) / 2, 150, 50, 2);
    if (progress > 0) {
      graphics.setColor(0xFFFFFF);
      graphics.fillRect((128 - 50) / 2, 150, 50 * progress / 100, 2);
    }

    graphics.setColor(0x868686);
    graphics.drawString(new String(textTable[81]), 64, 135, Graphics.TOP
        | Graphics.HCENTER);
  }

  /**
   * Places a sprite in one of the 15 slots and returns its index, or -1. behavior becomes
   * particleFlags, and callers pass fixed combinations: 2 a moving spark, 3 moving with the
   * owner's pack, 7 a colliding projectile, 11 with gravity, 71 a reflecting projectile, 257 and
   * 513 grabs, 55 bonus targets.
   */
  public static final int spawnSprite(final Fighter owner, final int x,
      final int y, final int velX, final int velY, final int animation,
      final int hitAnimation, final int behavior) {
    // take a free slot, else reuse one whose sprite no longer collides
    int i = 0;
    // A free slot has flags 0. When all 15 are busy, the first slot whose sprite cannot collide
    // (no bit 4) is overwritten, so colliding sprites are never replaced.
    while ((i < 15) && (particleFlags[i] != 0)) {
      i++;
    }

    if (i >= 15) {
      i = 0;
      while ((i < 15) && ((particleFlags[i] & 4) != 0)) {
        i++;
      }
      if (i >= 15) {
        return -1;
      }
    }

    particleX[i] = x;
    particleY[i] = y;
    particleVX[i] = velX;
    particleVY[i] = velY;
    particleFlags[i] = behavior;
    particleOwners[i] = owner;
    particleHitAnim[i] = hitAnimation;

    // Flag 1 needs a non-null owner, because the pack and palette are copied from its frame.
    if ((particleFlags[i] & 1) != 0) {
      effects[i].pak = owner.frame.pak;
      effects[i].palette = owner.frame.palette;
    } else {
      effects[i].pak = baseSet;
    }
    // velX is given as for a right-facing owner; a left-facing owner flips it, so callers never
    // mirror speeds themselves.
    if (owner != null) {
      effects[i].facingRight = owner.frame.facingRight;
      if (!owner.facingRight) {
        particleVX[i] *= -1;
      }
    }
    effects[i].setAnimation(animation);
    effects[i].runsDuringFreeze = false;
    return i;
  }

  /**
   * Moves, bounces, removes, draws and collides every live sprite once per frame. On the pause and
   * dialog screens the sprites are only drawn, so the frozen scene stays still. Grab sprites also
   * move their target fighter and end the grab when time, health or grab damage requires it.
   */
  public final void updateSprites() {
    int i = 0;
    int j = 0;
    int leftEdge = 0;

    for (i = 0; i < 15; i++) {
      if (particleFlags[i] != 0) {
        if ((screenId == 2) || (screenId == 3) || (screenId == 50)
            || (screenId == 64)) {
          // Nothing is drawn while returnScreen is 31 or 32.
          if ((returnScreen == 31) || (returnScreen == 32)) {
          } else {
            effects[i].drawFrame(particleX[i], particleY[i], true);
          }
        } else {
          // Flag-2 sprites move only while fighters[0].keyIndex is negative. Because this is an
          // else-if chain, each sprite follows at most one of these movement rules per frame.
          if (((particleFlags[i] & 2) != 0) && (fighters[0].keyIndex < 0)) {
            particleX[i] += particleVX[i];
            particleY[i] += particleVY[i];
          } else if ((particleFlags[i] & 0x400) != 0) {
            // The pinned sprite sits half of fighterDistance right of the leftmost fighter, e.g. fighterDistance
            // 100 with fighters at 40 and 90 gives x 90.
            tempValue = fighterDistance / 2;
            if (fighters[0].x > fighters[1].x) {
              tempValue += fighters[1].x;
            } else {
              tempValue += fighters[0].x;
            }

            particleX[i] = tempValue;
            particleY[i] = 101;
          } else if ((particleFlags[i] & 0x100) != 0) {
            particleX[i] += particleVX[i];
            particleY[i] += particleVY[i];
            dragTargets[i].x += particleVX[i];
            dragTargets[i].y += particleVY[i];

            // The drag stops moving sideways within 30 pixels of a view edge and stops rising
            // above y −1, but the sprite keeps its slot.
            if ((dragTargets[i].x <= cameraShiftX + 30)
                || (dragTargets[i].x >= cameraShiftX + 128 - 30)) {
              particleVX[i] = 0;
            }
            if (dragTargets[i].y < -1) {
              particleVY[i] = 0;
            }

            // The drag lasts only while lives are 4 or extras remain, the target lives, and its
            // step count stays under the owner's profileParams[3]. Otherwise the slot is freed
            // and both fighters change state.
            if (((timeSetting == 4) || (roundTimer > 0))
                && (dragTargets[i].health > 0)
                && (dragTargets[i].grabDamage < particleOwners[i].profileParams[3])) {
            } else {
              particleFlags[i] = 0;
              dragTargets[i].changeState(dragTargets[i].stateIds[5]);

              particleOwners[i].changeState(particleOwners[i].stateIds[1]);

              if (dragTargets[i].health <= 0) {
                // A grab that ends with the target at 0 health gives the owner 3000 points, shown
                // at once through hudFlags 0x100.
                roundPoints[particleOwners[i].playerIndex] += 3000;
                scores[particleOwners[i].playerIndex] += 3000;
                hudFlags |= 0x100;
              }
            }
          } else if ((particleFlags[i] & 0x200) != 0) {
            dragTargets[i].x += particleVX[i];
            dragTargets[i].y += particleVY[i];

            // A lift grab moves only the target; upward motion stops once the target is above y
            // 39.
            if (dragTargets[i].y < 39) {
              particleVY[i] = 0;
            }

            if (((timeSetting == 4) || (roundTimer > 0))
                && (dragTargets[i].health > 0)
                && (dragTargets[i].grabDamage < particleOwners[i].profileParams[3])) {
            } else {
              particleFlags[i] = 0;
              dragTargets[i].changeState(dragTargets[i].stateIds[5]);
              particleOwners[i].changeState(particleOwners[i].stateIds[1]);
              if (dragTargets[i].health <= 0) {
                roundPoints[particleOwners[i].playerIndex] += 3000;
                scores[particleOwners[i].playerIndex] += 3000;
                hudFlags |= 0x100;
              }
            }
          }

          if (((particleFlags[i] & 8) != 0)
              || (((particleFlags[i] & 0x10) != 0) && ((blinkTick & 1) == 0))) {
            particleVY[i] += 1;
          }

          // Bounce: a sprite below y 99 is put back on 99 and its vy reversed at three quarters,
          // so 8 becomes −6.
          if ((particleFlags[i] & 0x20) != 0) {
            if ((particleY[i] > 99)) {
              particleY[i] = 99;
              particleVY[i] *= -3;
              particleVY[i] /= 4;
            }
          }

          // Removal tests use the final camera. A sprite left of the view, right of cameraX + 128,
          // above y 0 or below y 104 frees its slot, except that a reflecting sprite turns back
          // once.
          leftEdge = cameraShiftX;

          if ((screenId == 41) && ((particleFlags[i] & 0x800) != 0)) {
            // In the second bonus stage, a 0x800 sprite may go 33 pixels further left before it
            // counts as lost.
            leftEdge -= 33;
          }

          if (particleX[i] < leftEdge) {
            // A reflecting sprite that has not yet reflected turns back at a view edge, switches
            // to its hit animation and sets its owner's projectileFate to 1.
            if ((particleFlags[i] & 0x40) != 0
                && ((particleFlags[i] & 0x80) == 0)) {
              effects[i].setAnimation(particleHitAnim[i]);
              particleVX[i] *= -1;
              particleFlags[i] |= 0x80;
              particleOwners[i].projectileFate = 1;
            } else {
              if ((particleFlags[i] & 0x800) != 0) {

                particleFlags[i] &= ~0x800;
                particleX[i] -= 33;
              }
              particleFlags[i] = 0;
              // missCount counts sprites lost off the left edge; the right edge does not count.
              missCount++;
            }
          } else if (particleX[i] > cameraShiftX + 128) {
            if ((particleFlags[i] & 0x40) != 0
                && ((particleFlags[i] & 0x80) == 0)) {
              effects[i].setAnimation(particleHitAnim[i]);
              particleVX[i] *= -1;
              particleFlags[i] |= 0x80;
              particleOwners[i].projectileFate = 1;
            } else {
              particleFlags[i] = 0;
            }
          } else if (particleY[i] < 0) {
            particleFlags[i] = 0;
          } else if (particleY[i] > 104) {
            particleFlags[i] = 0;
          } else {
            effects[i].drawFrame(particleX[i], particleY[i], true);

            // Each colliding sprite tests every later slot. Only pairs moving towards each other
            // or standing still (product of the vx values at most 0) collide, and the first hit
            // ends the search for this sprite. Reflecting sprites turn back; others stop and play
            // their hit animation.
            if ((particleFlags[i] & 4) != 0) {
              for (j = i + 1; j < 15; j++) {
                if (((particleFlags[j] & 4) != 0)
                    && (particleVX[i] * particleVX[j] <= 0)
                    && (findOverlapType(effects[i], effects[j]) != -1)) {
                  if ((particleFlags[i] & 0x40) != 0) {
                    effects[i].setAnimation(particleHitAnim[i]);
                    particleVX[i] *= -1;
                    particleFlags[i] |= 0x80;
                    particleOwners[i].projectileFate = 1;
                  } else {
                    particleFlags[i] &= ~4;
                    effects[i].setAnimation(particleHitAnim[i]);
                    particleVX[i] = 0;
                    particleVY[i] = 0;
                  }

                  if ((particleFlags[j] & 0x40) != 0) {
                    effects[j].setAnimation(particleHitAnim[j]);
                    particleVX[j] *= -1;
                    particleFlags[j] |= 0x80;
                    particleOwners[j].projectileFate = 1;
                  } else {
                    particleFlags[j] &= ~4;
                    effects[j].setAnimation(particleHitAnim[j]);
                    particleVX[j] = 0;
                    particleVY[j] = 0;
                  }
                  break;
                }
              }
            } else if (effects[i].ended) {
              particleFlags[i] = 0;
            }
          }
        }
      }
    }
  }

  /**
   * Frees every slot by zeroing its flags; positions and owners remain but are ignored. It uses
   * tempValue as its counter.
   */
  public final void clearSprites() {
    for (tempValue = 0; tempValue < 15; tempValue++) {
      particleFlags[tempValue] = 0;
    }
  }

  public final int findOverlapType(final Frame attacker, final Frame target) {
    // Uses the shared tempValue and tempValue2 fields as counters, so their values do not survive this
    // call.
    for (tempValue = 0; tempValue < attacker.attackBoxCount; tempValue++) {
      for (tempValue2 = 0; tempValue2 < target.bodyBoxCount; tempValue2++) {
        tempValue3 = attacker.attackBoxX[tempValue] - target.bodyBoxX[tempValue2];
        if (tempValue3 < 0) {
          tempValue3 *= -1;
        }
        tempX = attacker.attackBoxY[tempValue] - target.bodyBoxY[tempValue2];
        if (tempX < 0) {
          tempX *= -1;
        }
        // Boxes are given as centre and half size. Two boxes overlap when the distance between
        // centres is below the sum of the half sizes on both axes: centres 50 and 58 with half
        // widths 5 and 4 give 8 < 9, an overlap.
        if (((tempValue3) < (attacker.attackBoxHalfW[tempValue] + target.bodyBoxHalfW[tempValue2]))
            && ((tempX) < (attacker.attackBoxHalfH[tempValue] + target.bodyBoxHalfH[tempValue2]))) {
          // The first overlapping attack box wins, so the order of boxes in the frame decides the
          // returned type.
          return attacker.attackBoxType[tempValue];
        }
      }
    }
    return -1;
  }

  /**
   * Counts a hit when the given frame's attack boxes touch a colliding sprite; at most one sprite
   * is taken per call. That sprite stops, loses bit 4, plays its hit animation, and sound 4 plays.
   */
  public final int captureHit(final Frame player) {
    int count = 0;
    int i;
    for (i = 0; i < 15; i++) {
      if ((particleFlags[i] != 0) && ((particleFlags[i] & 4) != 0)
          && (findOverlapType(player, effects[i]) != -1)) {
        count++;
        particleFlags[i] &= ~4;
        effects[i].setAnimation(particleHitAnim[i]);
        particleVX[i] = 0;
        particleVY[i] = 0;
        playSfx(4, 1, 100, 10);
        break;
      }
    }
    return count;
  }

  /**
   * Works like captureHit for the second bonus stage, except that a sprite in animation 0 whose
   * body box is not below the attack box is not counted. That sprite switches to animation 1,
   * gains 0x800, takes hit animation 4 and stays collidable.
   */
  public final int hitOrStun(final Frame player) {
    int i;

    int count = 0;
    int offsetBelow = 0;

    for (i = 0; i < 15; i++) {
      if ((particleFlags[i] != 0) && ((particleFlags[i] & 4) != 0)
          && (findOverlapType(player, effects[i]) != -1)) {
        // Positive when the centre of the sprite's first body box is lower on screen than the
        // attacker's first attack box.
        offsetBelow = effects[i].bodyBoxY[0] - player.attackBoxY[0];

        if ((offsetBelow > 0) || (effects[i].animIndex != 0)) {
          count++;
          particleFlags[i] &= ~4;
          effects[i].setAnimation(particleHitAnim[i]);
          particleVX[i] = 0;
          particleVY[i] = 0;
          playSfx(4, 1, 100, 10);
        } else {
          effects[i].setAnimation(1);
          particleFlags[i] |= 0x800;
          particleHitAnim[i] = 4;
        }
        break;
      }
    }
    return count;
  }

  /**
   * Checks colliding sprites against one fighter and handles at most one of them per call. Enemy
   * sprites within 102 pixels are tested with hitTest: a positive result is a hit, and −1 takes
   * the sprite over and sends it back. The fighter's own sprites that were reflected are removed
   * on contact.
   */
  public final void checkProjectileHits(final Fighter fighter) {
    // enemySpriteNear is set when any other fighter's colliding sprite exists, even one out of range.
    fighter.enemySpriteNear = 0;

    for (int i = 0; i < 15; i++) {

      if ((particleFlags[i] & 4) != 0) {
        if (particleOwners[i] != fighter) {
          fighter.enemySpriteNear = 1;
          if (Math.abs(particleX[i] - fighter.x) < 102) {
            // Reflecting sprites are tested with the last hitTest argument false, all others with
            // it true.
            if ((particleFlags[i] & 0x40) != 0) {
              tempValue = fighter.hitTest(effects[i], true, false);
            } else {
              tempValue = fighter.hitTest(effects[i], true, true);
            }

            if (tempValue > 0) {
              fighter.hitInfo |= 0x40;
              if ((particleFlags[i] & 0x40) != 0) {
                // An already reflected sprite, or any reflecting one while fighterDistance is at most 51,
                // is destroyed and its owner told via projectileFate 2.
                if (((particleFlags[i] & 0x80) != 0) || (fighterDistance <= 51)) {
                  particleOwners[i].projectileFate = 2;
                  particleOwners[i].projectileIndex = -1;
                  particleFlags[i] = 0;
                  particleVX[i] = 0;
                  particleVY[i] = 0;
                  return;
                }
                effects[i].setAnimation(particleHitAnim[i]);
                particleVX[i] *= -1;
                particleFlags[i] |= 0x80;
                particleOwners[i].projectileFate = 1;
              } else {
                particleFlags[i] &= ~4;
                effects[i].setAnimation(particleHitAnim[i]);
                particleVX[i] = 0;
                particleVY[i] = 0;
                missCount++;
              }
              return;
            } else if (tempValue == -1) {
              // On −1 the sprite changes sides: it is placed on the fighter, its speed reverses at
              // one and a half times (vx 4 becomes −6), and the fighter becomes its owner.
              fighter.hitType = 1;

              particleX[i] = fighter.x;
              particleVX[i] *= -3;
              particleVX[i] /= 2;
              effects[i].facingRight = fighter.frame.facingRight;
              particleOwners[i] = fighter;
              return;
            }

          }
        } else {

          // A fighter's own sprite can touch it again only after being reflected; that contact
          // destroys the sprite and sets projectileFate 2.
          if ((particleFlags[i] & 0x80) != 0) {
            tempValue = fighter.hitTest(effects[i], false, false);
            if (tempValue > 0) {
              particleOwners[i].projectileFate = 2;
              particleOwners[i].projectileIndex = -1;
              particleFlags[i] = 0;
              particleVX[i] = 0;
              particleVY[i] = 0;
              return;
            }
          }
        }
      }
    }
  }

  public static final int spawnInColumn(final Fighter owner, int column,
      final int speedX, final int speedY, final int animation) {
    // Columns above 3 are clamped; each column is a quarter of the 128-pixel view, e.g. column 2 at
    // cameraX 0 spans x 64 to 96.
    if (column > 3) {
      column = 3;
    }

    final int minX = cameraX + (column * (128 / 4));
    final int maxX = minX + (128 / 4);

    // randomInRange excludes maxX, so column 2 at cameraX 0 gives x 64 to 95. The sprite starts at
    // y 5 with flags 3, so it moves with the owner's pack and never collides.
    return spawnSprite(owner, randomInRange(minX, maxX), 5, speedX, speedY,
        animation, 0, 3);
  }

  public static final int spawnInArea(final Fighter owner, final int minX,
      final int minY, final int maxX, final int maxY, final int animation) {
    // Random position, with maxX and maxY excluded. Flags 2 with zero speed mean it stays in place
    // and is freed when its animation ends.
    return spawnSprite(owner, randomInRange(minX, maxX),
        randomInRange(minY, maxY), 0, 0, animation, 0, 2);
  }

  public static final int spawnConditional(final Fighter owner,
      final int x, final int y, final int speedX, final int speedY,
      final int animation, final boolean withGravity) {
    // withGravity adds flag 8 (11 = 1|2|8), which raises vy by one every frame.
    if (withGravity) {
      return spawnSprite(owner, x, y, speedX, speedY, animation, 0, 11);
    }
    return spawnSprite(owner, x, y, speedX, speedY, animation, 0, 3);
  }

  public static final int spawnSpark(final Fighter owner, final int x,
      final int y, final int speedX, final int speedY, final int animation) {
    // Flags 2: it moves with the base pack, never collides, and is freed when its animation ends.
    return spawnSprite(owner, x, y, speedX, speedY, animation, 0, 2);
  }

  public static final void spawnProjectile(final Fighter owner, final int x,
      final int y, final int speedX, final int speedY, final int animation,
      final int hitAnimation) {
    // Flags 7 (1|2|4): owner's pack, moving and colliding. The slot index is not kept.
    spawnSprite(owner, x, y, speedX, speedY, animation, hitAnimation, 7);
  }

  public static final void spawnReflectableProjectile(final Fighter owner, final int x,
      final int y, final int speedX, final int speedY, final int animation,
      final int hitAnimation) {
    // Flags 71 add 0x40, so the sprite reflects once. Its slot goes to projectileIndex, which is
    // −1 when no slot was free.
    owner.projectileIndex = spawnSprite(owner, x, y, speedX, speedY, animation,
        hitAnimation, 71);
  }

  /**
   * Starts a drag: a 0x100 sprite 52 pixels in front of the target, moving at the given speed with
   * the vertical speed negated. It records the target, resets its grabDamage and puts it in state
   * stateIds[16]; updateSprites then moves both until the grab ends.
   */
  public static final void spawnDragGrab(final Fighter owner, final int speedX,
      final int speedY, final int animation) {
    final Fighter target = owner.opponent;
    final int i = spawnSprite(owner, target.x
        + (target.facingRight ? 52 : -52), target.y, speedX, speedY * -1,
        animation, 0, 257);

    dragTargets[i] = target;
    owner.projectileIndex = i;

    target.grabDamage = 0;
    target.changeState(target.stateIds[16]);
  }

  /**
   * Works like spawnDragGrab but uses flag 0x200 and is placed at the target's x and the owner's
   * height; only the target is moved.
   */
  public static final void spawnLiftGrab(final Fighter owner, final int speedX,
      final int speedY, final int animation) {
    final Fighter target = owner.opponent;
    final int i = spawnSprite(owner, target.x, owner.y, speedX,
        speedY * -1, animation, 0, 513);

    dragTargets[i] = target;
    owner.projectileIndex = i;

    target.grabDamage = 0;
    target.changeState(target.stateIds[16]);
  }

  /**
   * Centred in the view at y 99 with flag 1 only, so it neither moves nor collides; it ends with
   * its animation or with removeSprite.
   */
  public static final void spawnRing(final Fighter owner, final int animation) {

    owner.projectileIndex = spawnSprite(owner, cameraShiftX + 128 / 2, 99,
        0, 0, animation, 0, 1);
  }

  public static final void removeSprite(final Fighter owner) {
    // Requires a valid projectileIndex; -1 would throw an index exception.
    particleFlags[owner.projectileIndex] = 0;
    owner.projectileIndex = -1;
  }

  /**
   * Loads what every screen needs before the loop starts: empty image tables, the fonts, the four
   * BASIC_ANIM packs, the INIT.pak loading image in slot 40, the cached SPRITE.pak copy and the
   * main text table. closePak must run before openSpritePak because both use resourceStream.
   */
  public final void initResources() {
    images = new Image[44];

    for (tempValue = 0; tempValue < images.length; tempValue++) {
      images[tempValue] = null;
    }

    imageSlots = new int[39][];

    for (tempValue = 0; tempValue < imageSlots.length; tempValue++) {
      imageSlots[tempValue] = new int[4];
    }
    loadFont();
    openPak("/BASIC_ANIM.pak", 0);
    fontPack.load("/BASIC_ANIM.pak", 0);
    fontSprite.pak = fontPack;
    baseSet.load("/BASIC_ANIM.pak", 1);
    shadowSprite.pak = baseSet;
    hudPack.load("/BASIC_ANIM.pak", 2);
    hudSprite.pak = promptSprite.pak = hudPack;
    defaultAnimator.load("/BASIC_ANIM.pak", 3);
    drawLayer.pak = defaultAnimator;
    loadSprite("/INIT.pak", 40, 0, 0, 0);
    closePak();
    openSpritePak();
    // textTable must be loaded before setMessage, drawVersusPanel or drawProgressBar run.
    textTable = loadTextBlock(0);
  }

  /**
   * One step of the start-up load. Screen 0 calls it with mode 0–20, one step per frame so the bar
   * can move. Steps 1–12 load SPRITE.pak entries with flag 1, recording each slot for all four
   * palettes; steps 17–20 do nothing.
   */
  public final void runLoadStep(final int step) {
    switch (step) {
      case 0:
        // The background buffer must exist before buildTileset draws into it.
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
        helpLines = loadTextBlock(1);
        helpLines[2] = (new String(helpLines[2]) + " " + cMIDlet.instance.getAppProperty("MIDlet-Version"))
            .getBytes();
        animators[0] = new AnimPack();
        animators[1] = new AnimPack();
        break;
      case 15:
        effects = new Frame[15];
        for (tempValue = 0; tempValue < effects.length; tempValue++) {
          effects[tempValue] = new Frame();
        }
        break;
      case 16:
        loadAllSfx();
      break;
      default:
        break;
    }
  }

  /**
   * Key events only collect flags. shiftKeyFlags applies them at the start of the next frame, so
   * presses between frames are not lost.
   */
  public final void keyPressed(final int code) {
    pressedKeys |= keyToFlag(code);
  }

  public final void keyReleased(final int code) {
    releasedKeys |= keyToFlag(code);
  }

    /**
     * Turns a key code into one bit. Codes 48–57 (Canvas KEY_NUM0 to KEY_NUM9) give bit 17 for 48
     * and bits 8–16 for 49–57. 35 and 42 (KEY_POUND, KEY_STAR) give bits 19 and 18, codes 1–7 with
     * the sign dropped give bits 0–4, 21 and 22, and any other code gives 0. Screens test masks
     * built from these bits; for example, 513 is codes 1 and 50.
     */
    private static int keyToFlag(int key) {
        switch (Math.abs(key)) {
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
                return 4;
            case 4:
                return 8;
            case 5:
                return 16;
            case 6:
                return 2097152;
            case 7:
                return 4194304;
            case 35:
                return 524288;
            case 42:
                return 262144;
            case 48:
                return 131072;
            case 49:
                return 256;
            case 50:
                return 512;
            case 51:
                return 1024;
            case 52:
                return 2048;
            case 53:
                return 4096;
            case 54:
                return 8192;
            case 55:
                return 16384;
            case 56:
                return 32768;
            case 57:
                return 65536;
            default:
                return 0;
        }
    }

    /**
     * Runs once per tick. pressedKeys gathers presses and releasedKeys gathers releases since the
     * last tick, and prevHeldKeys keeps the previous held set. Releases are cleared before new presses
     * are added, so a key pressed and released in one tick is still held for this tick. It is also
     * stored in tappedKeys, so the next call clears it. Example: press and release of flag 4 in
     * one tick sets bit 4 now, and the bit is gone after the next call.
     */
    private static void shiftKeyFlags() {
        prevHeldKeys = heldKeys;
        heldKeys &= ~releasedKeys;
        heldKeys &= ~tappedKeys;
        tappedKeys = pressedKeys & releasedKeys;
        heldKeys |= pressedKeys;
        pressedKeys = 0;
        releasedKeys = 0;
    }

    /**
     * Forgets held keys and the previous frame, so a key that is still held is not seen as newly
     * pressed. Events queued since the last frame remain and are applied on the next frame.
     */
    public static final void resetKeyFlags() {
        heldKeys = 0;
        tappedKeys = 0;
        prevHeldKeys = 0;
    }

    /**
     * Loads a TILESET.pak entry in the given palette into images[0] and builds the scrolling
     * background in backImage: the tile on the left and a mirrored copy to its right, drawn one
     * column at a time through a one-pixel clip. Column c of the copy is source column w − 1 − c,
     * so for width 96 the first copy column is source column 95. Always returns 1.
     */
    public final int buildTileset(int tileSet, int palette) {
        backdropSet = tileSet;
        backdropVariant = palette;
        // backdropSet and backdropVariant are updated even on this early return.
        if (tutorialActive && gameMode == 6) {
            return 1;
        } else {
            loadSprite("/TILESET.pak", 0, tileSet, palette, 0);
            Graphics backGraphics;
            (backGraphics = backImage.getGraphics()).drawImage(images[0], 0, 0, 20);

            for (int column = 0; column < images[0].getWidth(); ++column) {
                backGraphics.setClip(images[0].getWidth() + column, 0, 1, images[0].getHeight());
                backGraphics.drawImage(images[0], 1 + 2 * column, 0, 20);
            }

            // The tile is freed once copied, since only backImage is drawn afterwards.
            images[0] = null;
            System.gc();
            return 1;
        }
    }

    /**
     * FONT.pak entry 0 holds three blocks. Each block has a glyph count, a map length minus one,
     * three shorts kept in fontMetrics, then one 16-bit code per glyph. fontGlyphMaps[block][code]
     * is set to the glyph's ordinal, so the map turns a code into a glyph index. tempValue, tempValue2
     * and tempValue3 are instance fields shared as scratch by the loaders, so a loop over one must not
     * call another loader that reuses it.
     */
    public final void loadFont() {
        fontGlyphMaps = new short[3][];
        fontMetrics = new short[3][3];
        openPak("/FONT.pak", 0);

        try {
            for (this.tempValue = 0; this.tempValue < 3; ++this.tempValue) {
                this.tempValue3 = (short) ((resourceStream.read() & 255) << 0 | (resourceStream.read() & 255) << 8);
                // The stored length is one less than the map size, so a stored 255 gives 256
                // entries.
                fontGlyphMaps[this.tempValue] = new short[((resourceStream.read() & 255) | (resourceStream.read() & 255) << 8) + 1];

                for (this.tempValue2 = 0; this.tempValue2 < 3; ++this.tempValue2) {
                    fontMetrics[this.tempValue][this.tempValue2] = (short) ((resourceStream.read() & 255) << 0 | (resourceStream.read() & 255) << 8);
                }

                for (this.tempValue2 = 0; this.tempValue2 < this.tempValue3; ++this.tempValue2) {
                    // Codes that are not listed keep map value 0, so they draw glyph 0.
                    fontGlyphMaps[this.tempValue][(short) ((resourceStream.read() & 255) << 0 | (resourceStream.read() & 255) << 8) & '\uffff'] = (short) this.tempValue2;
                }
            }
        } catch (Exception e) {
        }

        closePak();
    }

    /**
     * Reads a PROFILE.pak entry in a fixed order: 4 profileParams, 4 hitDamage, 4 × 2 knockback
     * and 13 aiWeights. Read errors are swallowed, so a short entry leaves the rest of the new
     * arrays at zero.
     */
    public final void loadProfile(int player, int profile) {
        openPak("/PROFILE.pak", 0 + profile);

        try {
            fighters[player].profileParams = new byte[4];
            readFully(fighters[player].profileParams, 0, fighters[player].profileParams.length);
            fighters[player].hitDamage = new byte[4];
            readFully(fighters[player].hitDamage, 0, fighters[player].hitDamage.length);
            // Only the player's damage is scaled by difficulty: doubled at 0, × 1.5 at 1 (10
            // becomes 15), and unchanged at 2.
            if (player == 0) {
                for (this.tempValue = 0; this.tempValue < 4; ++this.tempValue) {
                    if (difficultyLevel == 0) {
                        fighters[0].hitDamage[this.tempValue] *= 2;
                    } else if (difficultyLevel == 1) {
                        fighters[0].hitDamage[this.tempValue] = (byte) ((short) (fighters[0].hitDamage[this.tempValue] * 3 / 2));
                    }
                }
            }

            fighters[player].knockback = new byte[4][2];

            for (this.tempValue = 0; this.tempValue < fighters[player].knockback.length; ++this.tempValue) {
                readFully(fighters[player].knockback[this.tempValue], 0, fighters[player].knockback[this.tempValue].length);
            }

            fighters[player].aiWeights = new byte[13];
            readFully(fighters[player].aiWeights, 0, fighters[player].aiWeights.length);
        } catch (Exception e) {
        }

        closePak();
    }

    /**
     * Drops a fighter's profile arrays. loadResource kind 2 reloads them because it tests
     * profileParams for null.
     */
    public static final void releaseProfile(int player) {
        fighters[player].profileParams = null;
        fighters[player].hitDamage = null;
        fighters[player].aiWeights = null;
        if (fighters[player].knockback != null) {
            for (int row = 0; row < 4; ++row) {
                fighters[player].knockback[row] = null;
            }
        }

        fighters[player].knockback = null;
        System.gc();
    }

    /**
     * Reads a SCRIPT.pak entry: a row count, that many rows of four little-endian shorts, then a
     * byte block whose length is the sum of columns 1–3 over all rows. Rows (a, 10, 5, 0) and (b,
     * 4, 4, 2) give a 25-byte block.
     */
    public final void loadScript(int player, int script) {
        openPak("/SCRIPT.pak", 0 + script);

        try {
            this.tempValue2 = (short) ((resourceStream.read() & 255) << 0 | (resourceStream.read() & 255) << 8);
            this.tempValue3 = 0;
            fighters[player].scriptTable = new short[this.tempValue2][];

            for (this.tempValue = 0; this.tempValue < this.tempValue2; ++this.tempValue) {
                fighters[player].scriptTable[this.tempValue] = new short[4];
                fighters[player].scriptTable[this.tempValue][0] = (short) ((resourceStream.read() & 255) << 0 | (resourceStream.read() & 255) << 8);
                fighters[player].scriptTable[this.tempValue][1] = (short) ((resourceStream.read() & 255) << 0 | (resourceStream.read() & 255) << 8);
                fighters[player].scriptTable[this.tempValue][2] = (short) ((resourceStream.read() & 255) << 0 | (resourceStream.read() & 255) << 8);
                fighters[player].scriptTable[this.tempValue][3] = (short) ((resourceStream.read() & 255) << 0 | (resourceStream.read() & 255) << 8);
                this.tempValue3 += fighters[player].scriptTable[this.tempValue][1];
                this.tempValue3 += fighters[player].scriptTable[this.tempValue][2];
                this.tempValue3 += fighters[player].scriptTable[this.tempValue][3];
            }

            fighters[player].scriptBytes = new byte[this.tempValue3];
            readFully(fighters[player].scriptBytes, 0, fighters[player].scriptBytes.length);
        } catch (Exception e) {
        }

        closePak();
    }

    /**
     * Loads one kind of a fighter's resources per call and returns 1, or −1 for kind 5 and above,
     * which ends loading screens 21 and 23. Kinds: 0 animation pack, 1 script, 2 profile, 3
     * fighter sprite sheet, 4 extra sprite. A kind that is already present is skipped.
     */
    public final int loadResource(int player, int kind) {
        switch (kind) {
            case 0:
                this.tempValue = characterIds[player];
                this.tempValue = animPackIds[this.tempValue];
                if (animators[player].id == this.tempValue) {
                    return 1;
                } else {
                    animators[player].load("/ANIM.pak", this.tempValue);
                    System.gc();
                    return 1;
                }
            case 1:
                // A solo-mode opponent has no script.
                if (fighters[player].scriptBytes != null) {
                    return 1;
                } else if (player == 1 && soloMode) {
                    return 1;
                } else {
                    this.tempValue = characterIds[player];
                    this.tempValue = scriptIds[this.tempValue];
                    this.loadScript(player, this.tempValue);
                    System.gc();
                    return 1;
                }
            case 2:
                if (fighters[player].profileParams != null) {
                    return 1;
                } else {
                    this.tempValue = characterIds[player];
                    // Profile entries stop at 6, so higher characterIds values share entry 6.
                    if (this.tempValue >= 6) {
                        this.tempValue = 6;
                    }

                    this.loadProfile(player, this.tempValue);
                    fighters[player].playerIndex = player;
                    System.gc();
                    return 1;
                }
            case 3:
                if (images[9 + player] != null) {
                    return 1;
                } else {
                    this.tempValue = characterIds[player];
                    this.tempValue = fighterSpriteIds[this.tempValue];
                    // The frame palette is set first, and the code below may replace it for
                    // characters that share a sheet.
                    fighters[player].frame.palette = this.palettes[player];
                    this.loadSprite("/SPRITE.pak", 9 + player, this.tempValue, this.palettes[player], 3);
                    this.tempValue3 = characterIds[player];
                    // Values 5 and 6 share the grid row fighterSpriteIds[5], and values 2 and 4 share
                    // fighterSpriteIds[2]. Each player's column points at that player's own slot, 9 or
                    // 10, and the palette becomes the player index. Loading player 1 rewrites both
                    // columns.
                    if (this.tempValue3 != 5 && this.tempValue3 != 6) {
                        if (this.tempValue3 == 2 || this.tempValue3 == 4) {
                            fighters[player].frame.palette = player;
                            this.tempValue3 = fighterSpriteIds[2];
                            imageSlots[this.tempValue3][player] = 9 + player;
                            if (player == 1) {
                                this.tempValue3 = fighterSpriteIds[2];
                                imageSlots[this.tempValue3][0] = 9;
                                imageSlots[this.tempValue3][1] = 10;
                            }
                        }
                    } else {
                        fighters[player].frame.palette = player;
                        this.tempValue3 = fighterSpriteIds[5];
                        imageSlots[this.tempValue3][player] = 9 + player;
                        if (player == 1) {
                            this.tempValue3 = fighterSpriteIds[5];
                            imageSlots[this.tempValue3][0] = 9;
                            imageSlots[this.tempValue3][1] = 10;
                        }
                    }

                    System.gc();
                    return 1;
                }
            case 4:
                // && binds tighter than ||. Player 0 loads whenever slot 36 is empty, and player 1
                // only outside soloMode.
                if (!soloMode && images[36 + player] == null || player == 0 && images[36] == null) {
                    // Slot 36 + player takes the extraSpriteIds entry of the character in the
                    // fighter's palette, with flags 3.
                    this.tempValue2 = extraSpriteIds[characterIds[player]];
                    this.tempValue3 = this.palettes[player];
                    this.loadSprite("/SPRITE.pak", 36 + player, this.tempValue2, this.tempValue3, 3);
                }

                return 1;
            default:
                return -1;
        }
    }

    /**
     * Rebuilds one image from a pak entry in a chosen palette and stores it in images[slot],
     * returning 1 or −1. The entry holds three 16-bit sizes (header, tail, palette), the header
     * bytes, the tail bytes, a palette count, and then the palettes.
     */
    public final int loadSprite(String pakName, int slot, int entry, int palette, int flags) {
        int headerSize;
        int tailSize;
        int paletteSize;
        try {
            // The old image is freed first, so its memory can be reclaimed before the new one is
            // made.
            if (images[slot] != null) {
                images[slot] = null;
                System.gc();
            }

            openPak(pakName, entry);
            headerSize = (resourceStream.read() & 255) | (resourceStream.read() & 255) << 8;
            tailSize = (resourceStream.read() & 255) | (resourceStream.read() & 255) << 8;
            paletteSize = (resourceStream.read() & 255) | (resourceStream.read() & 255) << 8;
            // The image bytes are rebuilt in dataBuffer as header, palette, tail. The tail is
            // read first, to offset headerSize + paletteSize, which leaves a gap for the chosen
            // palette. Example: header 40, palette 12, tail 300 puts the palette at 40–51 and the
            // tail at 52–351, and 352 bytes are decoded.
            if (readFully(dataBuffer, 0, headerSize) != headerSize) {
                return -1;
            }

            // the chosen palette is placed between the header and the image data
            if (readFully(dataBuffer, headerSize + paletteSize, tailSize) != tailSize) {
                return -1;
            }

            int paletteCount;
            // A palette number greater than the stored count returns −1. Palette p is reached by
            // skipping p palettes.
            if ((paletteCount = (resourceStream.read() & 255) | (resourceStream.read() & 255) << 8) < palette) {
                return -1;
            }

            if (palette != 0) {
                resourceStream.skip((long) (palette * paletteSize));
            }

            if (readFully(dataBuffer, headerSize, paletteSize) != paletteSize) {
                return -1;
            }
        } catch (Exception e) {
            return -1;
        }

        // The cached SPRITE.pak stream stays open for later entries; other paks are closed.
        if (resourceStream != dataStream) {
            closePak();
        }

        try {
            images[slot] = Image.createImage(dataBuffer, 0, headerSize + paletteSize + tailSize);
            // Flag bit 1 records the slot for this entry and palette in imageSlots. With bit 2
            // clear, all four palette columns point at the same slot.
            if ((flags & 1) != 0) {
                imageSlots[entry][palette] = slot;
            }

            if ((flags & 1) != 0 && (flags & 2) == 0) {
                for (this.tempValue = 0; this.tempValue < 4; ++this.tempValue) {
                    imageSlots[entry][this.tempValue] = slot;
                }
            }
        } catch (Exception e) {
            return -1;
        }

        System.gc();
        return 1;
    }

    /**
     * Loads the menu graphics one step per call for the loaders in cases 0 and 4, returning 1
     * while steps remain and −1 from step 31 on. Step 0 clears sprites, reloads settings and
     * builds the menu background; later steps fill slots 9–35 with menu sprites, and step 29 sets
     * up effects 0–13.
     */
    public final int loadSpriteSet(int step) {
        switch (step) {
            case 0:
                this.clearSprites();
                this.loadStats();
                // backdropCycle starts at -1 and advances on every stage, so hard mode uses
                // tilesets 1, 2, 3, 1, and so on. Otherwise tileset 0 with palette 3 is used.
                int tileSet = 1 + ++backdropCycle % 3;
                if (hardModeCleared) {
                    menuTheme = tileSet;
                    this.buildTileset(tileSet, 2);
                } else {
                    menuTheme = 0;
                    this.buildTileset(0, 3);
                }

                // Menu screens draw backImage at cameraX, so −32 shows columns 32 to 159 of the
                // 192-pixel image across the 128-pixel screen.
                cameraX = -32;
                cameraY = 28;
                return 1;
            case 1:
                return 1;
            case 2:
                this.loadSprite("/SPRITE.pak", 9, 0, 0, 1);
                return 1;
            case 3:
                this.loadSprite("/SPRITE.pak", 11, 3, 0, 1);
                return 1;
            case 4:
                this.loadSprite("/SPRITE.pak", 19, 6, 0, 1);
                return 1;
            case 5:
                this.loadSprite("/SPRITE.pak", 20, 11, 0, 1);
                return 1;
            case 6:
                this.loadSprite("/SPRITE.pak", 21, 7, 0, 1);
                return 1;
            case 7:
                this.loadSprite("/SPRITE.pak", 22, 20, 0, 1);
                return 1;
            case 8:
                this.loadSprite("/SPRITE.pak", 23, 9, 0, 1);
                return 1;
            case 9:
                this.loadSprite("/SPRITE.pak", 35, 2, 0, 1);
                return 1;
            case 10:
                // Flag 3 records only this palette's column in imageSlots, so palettes 0, 2 and 3
                // of one entry can live in different slots.
                this.loadSprite("/SPRITE.pak", 24, 8, 3, 3);
                return 1;
            case 11:
                this.loadSprite("/SPRITE.pak", 25, 8, 0, 3);
                return 1;
            case 12:
                this.loadSprite("/SPRITE.pak", 26, 10, 3, 3);
                return 1;
            case 13:
                this.loadSprite("/SPRITE.pak", 27, 10, 0, 3);
                return 1;
            case 14:
                this.loadSprite("/SPRITE.pak", 28, 6, 2, 3);
                return 1;
            case 15:
                this.loadSprite("/SPRITE.pak", 29, 11, 2, 3);
                return 1;
            case 16:
                this.loadSprite("/SPRITE.pak", 30, 7, 2, 3);
                return 1;
            case 17:
                this.loadSprite("/SPRITE.pak", 31, 20, 2, 3);
                return 1;
            case 18:
                this.loadSprite("/SPRITE.pak", 32, 9, 2, 3);
                return 1;
            case 19:
                this.loadSprite("/SPRITE.pak", 33, 8, 2, 3);
                return 1;
            case 20:
                this.loadSprite("/SPRITE.pak", 34, 10, 2, 3);
                return 1;
            case 21:
                this.loadSprite("/SPRITE.pak", 12, 12, 0, 1);
                return 1;
            case 22:
                this.loadSprite("/SPRITE.pak", 13, 13, 0, 1);
                return 1;
            case 23:
                this.loadSprite("/SPRITE.pak", 14, 14, 0, 1);
                return 1;
            case 24:
                this.loadSprite("/SPRITE.pak", 16, 21, 0, 1);
                return 1;
            case 25:
                this.loadSprite("/SPRITE.pak", 15, 15, 0, 1);
                return 1;
            case 26:
                this.loadSprite("/SPRITE.pak", 17, 16, 0, 1);
                return 1;
            case 27:
                this.loadSprite("/SPRITE.pak", 18, 17, 0, 1);
                return 1;
            case 28:
                return 1;
            case 29:
                // Effects 0–11 form the decorative row drawn under the menus, cycling frames 0–3;
                // effects 12 and 13 are the name-entry cursor parts that case 52 draws.
                for (this.tempValue = 0; this.tempValue < 12; ++this.tempValue) {
                    effects[this.tempValue].pak = defaultAnimator;
                    effects[this.tempValue].setAnimation(0);
                    effects[this.tempValue].jumpToFrame(this.tempValue % 4);
                }

                effects[12].pak = defaultAnimator;
                effects[12].setAnimation(3);
                effects[12].facingRight = true;
                effects[13].pak = defaultAnimator;
                effects[13].setAnimation(4);
                effects[13].facingRight = true;
                return 1;
            case 30:
                return 1;
            default:
                return -1;
        }
    }

    /**
     * Reads a TEXT.pak block: a 16-bit count, that many 16-bit lengths, then the strings back to
     * back. Two strings of 3 and 5 bytes take 2 + 4 + 8 = 14 bytes. It closes the stream itself,
     * and after a read error the remaining lines stay null.
     */
    public static final byte[][] loadTextBlock(int block) {
        byte[][] lines = null;
        openPak("/TEXT.pak", block);

        try {
            int count;
            lines = new byte[count = (short) ((resourceStream.read() & 255) << 0 | (resourceStream.read() & 255) << 8)][];
            short[] lengths = new short[count];

            int index;
            for (index = 0; index < count; ++index) {
                lengths[index] = (short) ((resourceStream.read() & 255) << 0 | (resourceStream.read() & 255) << 8);
            }

            for (index = 0; index < count; ++index) {
                byte[] line = new byte[lengths[index]];
                readFully(line, 0, line.length);
                lines[index] = line;
            }
        } catch (Exception e) {
        }

        try {
            resourceStream.close();
            resourceStream = null;
        } catch (Exception e) {
        }

        System.gc();
        return lines;
    }

    /**
     * Frees all match resources before something else loads: image slots 0 and 8–35, both
     * fighters' scripts and profiles, both animation packs and the music players. Slots 36–40 are
     * kept, and effect players are only stopped.
     */
    public static final void unloadStage() {
        for (int slot = 8; slot <= 35; ++slot) {
            images[slot] = null;
        }

        images[0] = null;
        images[9] = null;
        images[10] = null;
        tempBytes = null;
        fighters[0].scriptBytes = null;
        fighters[0].scriptTable = null;
        fighters[1].scriptBytes = null;
        fighters[1].scriptTable = null;
        releaseProfile(0);
        releaseProfile(1);
        animators[0].release();
        animators[1].release();
        stopAllSounds();
        closePlayers();
        System.gc();
    }

    /**
     * Reads the first 62000 bytes of SPRITE.pak into dataStream once; from then on openPak serves
     * SPRITE.pak from memory by rewinding it.
     */
    public static final void openSpritePak() {
        if (dataStream == null) {
            try {
                resourceStream = "".getClass().getResourceAsStream("/SPRITE.pak");
                byte[] data = new byte[62000];
                readFully(data, 0, data.length);
                dataStream = new ByteArrayInputStream(data);
                resourceStream.close();
                resourceStream = null;
                System.gc();
            } catch (Exception e) {
            }

        }
    }

    /**
     * Reads length bytes of resourceStream into buffer from offset, with as many reads as the stream
     * needs, and returns the count read: fewer only where the stream ends.
     */
    public static final int readFully(byte[] buffer, int offset, int length) throws IOException {
        int done = 0;
        int count;
        while (done < length && (count = resourceStream.read(buffer, offset + done, length - done)) > 0) {
            done += count;
        }
        return done;
    }

    /**
     * Drops the cached copy. Case 5 calls it on return to the main menu, so the next SPRITE.pak
     * read opens the resource again.
     */
    public static final void closeSpritePak() {
        try {
            if (dataStream != null) {
                dataStream.close();
                dataStream = null;
                System.gc();
            }
        } catch (Exception e) {
        }

    }

    // Opens a pak file and positions the stream at the start of the given entry.
    public static final void openPak(String pakName, int entry) {
        try {
            if (pakName.compareTo("/SPRITE.pak") != 0 || dataStream == null) {
                resourceStream = pakName.getClass().getResourceAsStream(pakName);
            } else {
                resourceStream = dataStream;
                resourceStream.reset();
            }

            int base = 0;
            if (pakName != resourceName) {
                resourceName = pakName;
                resourceCount = (resourceStream.read() & 255) | (resourceStream.read() & 255) << 8;
                pakHeaderSize = 2 + (resourceCount << 2);

                for (int index = 0; index < resourceCount; ++index) {
                    pakOffsets[index] = (resourceStream.read() & 255) << 0 | (resourceStream.read() & 255) << 8 | (resourceStream.read() & 255) << 16 | (resourceStream.read() & 255) << 24;
                    if (index != 0) {
                        pakSizes[index - 1] = pakOffsets[index] - pakOffsets[index - 1];
                    }
                }
            } else {
                // header already read once, so the fresh stream must skip it too
                base = pakHeaderSize;
            }

            int remaining = base + pakOffsets[entry];
            byte[] scratch = new byte[1024];

            for (; remaining > scratch.length; remaining -= scratch.length) {
                readFully(scratch, 0, scratch.length);
            }

            if (remaining > 0) {
                readFully(scratch, 0, remaining);
            }

            System.gc();
        } catch (Exception e) {
            return;
        }
    }

    public static final void closePak() {
        try {
            resourceStream.close();
            resourceStream = null;
        } catch (Exception e) {
        }

        System.gc();
    }

    public final void releaseImages() {
        for (this.loopIndex = 0; this.loopIndex < 44; ++this.loopIndex) {
            images[this.loopIndex] = null;
        }

        images = null;
        System.gc();
    }

    public static final void loadBgm(int track) {
        if (track >= 0 && track <= 5) {
            if (musicPlayers == null) {
                musicPlayers = new Player[5];
            }

            try {
                openPak("/BGM.pak", track);
                byte[] data = new byte[pakSizes[track]];
                readFully(data, 0, data.length);
                closePak();
                musicPlayers[track] = Manager.createPlayer(new ByteArrayInputStream(data), "audio/midi");
                musicPlayers[track].realize();
            } catch (Exception e) {
            }

        }
    }

    public static final void loadSfx(int sound) {
        if (sound >= 0 && sound <= 9) {
            if (sfxPlayers == null) {
                sfxPlayers = new Player[9];
            }

            try {
                openPak("/SFX.pak", sound);
                byte[] data = new byte[pakSizes[sound]];
                readFully(data, 0, data.length);
                closePak();
                sfxPlayers[sound] = Manager.createPlayer(new ByteArrayInputStream(data), "audio/x-wav");
                sfxPlayers[sound].realize();
            } catch (Exception e) {
            }

        }
    }

    public final void loadAllSfx() {
        for (int sound = 0; sound < 9; ++sound) {
            loadSfx(sound);
        }

    }

    public static final void playBgm(int track, int loopCount, int reserved) {
        // Music plays only when musicOn is set, and a track is loaded on first use.
        if (musicOn && track >= 0 && track < 5) {
            if (musicPlayers == null || musicPlayers[track] == null) {
                loadBgm(track);
            }

            try {
                boolean stopped = stopAllSounds();
                musicPlayers[track].prefetch();
                ((VolumeControl) musicPlayers[track].getControl("VolumeControl")).setLevel(100);
                // The loop count is applied only when stopAllSounds returns true.
                if (stopped) {
                    musicPlayers[track].setLoopCount(loopCount);
                }

                musicPlayers[track].start();
            } catch (Exception e) {
                (new StringBuffer()).append("err ").append(e.getMessage()).toString();
            }

        }
    }

    public static final void playSfx(int sound, int loopCount, int reserved, int reservedB) {
        // sound effects are suppressed while music track 3 or 4 is playing
        if (musicPlayers == null || musicPlayers[3] == null || musicPlayers[3].getState() != 400) {
            if (musicPlayers == null || musicPlayers[4] == null || musicPlayers[4].getState() != 400) {
                // Effects also require sfxOn.
                if (sfxOn && sound >= 0 && sound < 9) {
                    try {
                        stopAllSounds();
                        sfxPlayers[sound].prefetch();
                        ((VolumeControl) sfxPlayers[sound].getControl("VolumeControl")).setLevel(100);
                        sfxPlayers[sound].setLoopCount(loopCount);
                        sfxPlayers[sound].start();
                    } catch (Exception e) {
                        (new StringBuffer()).append("err ").append(e.getMessage()).toString();
                    }

                }
            }
        }
    }

    public static final boolean stopAllSounds() {
        return stopPlayers(true, true);
    }
//---------------------------------------------------------------------------------

  public static final boolean stopPlayers(boolean stopEffects, boolean stopMusic)
  {
    try
    {
      if (stopMusic && (musicPlayers != null))
      {
        for (int i = 0; i < 5; i++)
        {
          if (musicPlayers[i] != null) {
            if (musicPlayers[i].getState() == Player.STARTED)
              try { musicPlayers[i].stop();       } catch (Exception e) {}
            if (musicPlayers[i].getState() == Player.REALIZED)
              try { musicPlayers[i].deallocate(); } catch (Exception e) {}
          }
        }
      }

      if (stopEffects && (sfxPlayers != null))
      {
        for (int i = 0; i < 9; i++)
        {
          if (sfxPlayers[i] != null) {
            if (sfxPlayers[i].getState() == Player.STARTED)
              try { sfxPlayers[i].stop();       } catch (Exception e) {}
            if (sfxPlayers[i].getState() == Player.REALIZED)
              try { sfxPlayers[i].deallocate(); } catch (Exception e) {}
          }
        }
      }
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  public static final void closePlayers()
  {
    try {
      if (musicPlayers == null) return;
      for (int i = 0; i < 5; i++) {
        if ((musicPlayers[i] != null) && (musicPlayers[i].getState() != Player.STARTED)) {
          musicPlayers[i].close();
          musicPlayers[i] = null;
        }
      }
    }
    catch (Exception e) {
    }
  }

  //------------------------------------------------------------------------------
  // Word-wraps text into 'wrappedText', setting 'wrappedLength'.
  // 'maxWidth' = maximum allowed width of each line.
  // 'maxY'     = maximum height; wrapping stops after maxY / line height lines.
  public static final void wrapText(byte[] unwrappedText, int fontIdx, int maxWidth, int maxY) {
    // load format information
    short[] charIds = fontGlyphMaps[fontIdx],
            metrics   = fontMetrics[fontIdx];

    int     currentWidth = 0, lineCount = 0,
            wordWidth = 0, spaceGapWidth = 0, wordStart = 0, bufIndex = 0;
    fontSprite.setAnimation(fontIdx);
    maxY = maxY / metrics[1];//interline

    // split text into lines
    wrappedLength = 0;
    for (int i = 0; i < unwrappedText.length; i++) {
      // scan through word (or spaces)
      int scanEnd = i;
      if (i < unwrappedText.length && unwrappedText[scanEnd] == ' ') {
        spaceGapWidth = 0;
        while (scanEnd < unwrappedText.length && unwrappedText[scanEnd] == ' ')
        {
          spaceGapWidth += metrics[2];
          scanEnd++;
        }
      } //if
      if (scanEnd < unwrappedText.length && unwrappedText[scanEnd] != ' '
          && unwrappedText[scanEnd] != '\n') {
        wordWidth = 0; wordStart = scanEnd;
        while (scanEnd < (unwrappedText.length) && unwrappedText[scanEnd] != ' '
            && unwrappedText[scanEnd] != '\n')
        {
          if (((unwrappedText[scanEnd]) & 0xFF) < charIds.length) {
            fontSprite.jumpAndMeasure(charIds[(unwrappedText[scanEnd]) & 0xFF]);
            wordWidth += (fontSprite.frameWidth + metrics[0]);
          }
          scanEnd++;
        } //while
      } //if
      // does word fit on current line?
      if (wordWidth + spaceGapWidth + currentWidth <= maxWidth) {
        // add word
        currentWidth = currentWidth + wordWidth + spaceGapWidth;
        spaceGapWidth = 0; wordWidth = 0;
        for (int k = i; k < scanEnd; k++)
        {
            lineBuffer[bufIndex++] = unwrappedText[k];
        } //for
        if (scanEnd < (unwrappedText.length))
          i = scanEnd - 1;
      } //if

      if (wordWidth + spaceGapWidth + currentWidth > maxWidth || scanEnd == unwrappedText.length
          || unwrappedText[scanEnd] == '\n') {

          if (bufIndex != 0) {
            for (int k = 0; lineBuffer[k] != 0; k++)
            {
              wrappedText[wrappedLength++] = lineBuffer[k];
            }
            for (int k = 0; k < 256; k++) {
              lineBuffer[k] = (byte)0;
            } //for
          if ((wordWidth + spaceGapWidth + currentWidth) > maxWidth)
            i = wordStart - 1;
          else i = scanEnd;
          spaceGapWidth = 0;
          wordWidth= 0; bufIndex = 0;}
          else i = scanEnd;

          if (i < (unwrappedText.length) - 1)
          wrappedText[wrappedLength++] = '\n';
        currentWidth = 0;
        lineCount++;
        // This counts emitted lines, not words. Once the limit is reached the rest of the input is
        // dropped. wrappedText is not cleared, so only its first wrappedLength bytes are valid.
        if(lineCount == maxY)
        {
              return;
          } //if
      } //if
    } //for
  } //wrapText

//------------------------------------------------------------------------------

  // Returns the width of the string (in pixels) when drawn using the indicated font.
  public static final int measureText(String text, int fontIdx) {
    return measureBytes(text.getBytes(), fontIdx);
  } //measureText

//------------------------------------------------------------------------------

  // Returns width of a byte string (in pixels) when drawn using the indicated font.
  public static final int measureBytes(byte[] text, int fontIdx) {
    int totalWidth = 0;

    // load format information
    short[] glyphMap = fontGlyphMaps[fontIdx],
            metrics   = fontMetrics[fontIdx];

    int charId;
    for(int i = 0; i<text.length; i++) {

      if(( (charId = (text[i] & 0xff)) < glyphMap.length))
      {
        if (charId == ' ') {
          totalWidth += metrics[2];
        } else {
          fontSprite.setAnimation(fontIdx);
          fontSprite.jumpAndMeasure(fontGlyphMaps[fontIdx][charId]);
          totalWidth +=
            (fontSprite.frameWidth + metrics[0]);
        } //if
      } //if
    } //for

    return totalWidth - metrics[0];
  }

//------------------------------------------------------------------------------

  // Draws a text string using the indicated font.
  public static final void drawText(String text, int fontIdx, int x, int y, int justType) {
    drawBytes(text.getBytes(), fontIdx, x, y, justType);
  }

//------------------------------------------------------------------------------

  public static final void drawBytes(byte[] text, int fontIdx, int x, int y, int justType) {
      drawAligned (text, text.length, fontIdx, x, y, justType);
  }

//------------------------------------------------------------------------------

  // Draws the first 'length' bytes of the text, aligned by the Graphics anchor bits in 'justType'
  public static final void drawAligned(byte[] text, int length, int fontIdx, int x, int y, int justType) {

      // load font information
      short[] glyphMap  = fontGlyphMaps[fontIdx], metrics = fontMetrics[fontIdx];
      int   lineWidth = 0,
        nextLineWidth, blockHeight = metrics[1], destX = x, destY = y;

      // calculate height and width of the first line
      fontSprite.setAnimation(fontIdx);
      // Only the first line's width is summed, because blockHeight stays at one line until the first
      // newline. blockHeight still grows by one line for each newline, so bottom and centre alignment
      // use the height of the whole block.
      for (int i = 0; i < length; i++) {
        if (((text[i] & 0xff)) < glyphMap.length) {
          if ((text[i] & 0xff) == '\n') {
            blockHeight += metrics[1];
          }
          else if (blockHeight == metrics[1]) {
            if ((text[i] & 0xff) == ' ') {
              lineWidth += metrics[2];
            } else {
              fontSprite.jumpAndMeasure(glyphMap[(text[i] & 0xff)]);
              lineWidth += (fontSprite.frameWidth + metrics[0]);
            }
          }
        }
      }//for

      // align in X dimension
      if ((justType & Graphics.RIGHT) != 0) {
        destX = (destX - lineWidth)+1;
      } else if ((justType & Graphics.HCENTER) != 0) {
        destX = destX - (lineWidth >> 1);
      }

      // align in Y dimension
      if ((justType & Graphics.BOTTOM) != 0) {
        destY = destY - blockHeight;
      } else if ((justType & Graphics.VCENTER) != 0) {
        destY = destY - (blockHeight >> 1);
      }

      // draw each letter
      for (int i = 0; i < length; i++) {

        if (((text[i] & 0xff)) < glyphMap.length) {
          if((text[i] & 0xff) == ' ') {
            destX    += metrics[2]; continue;
          }
          if ((text[i] & 0xff) == '\n') {
            destX = x;
            nextLineWidth = 0;

            // width of the next line
            for (int mark = i+1; mark < length; mark++) {
              if (((text[mark] & 0xff)) < glyphMap.length) {
                if ((text[mark] & 0xff) == '\n') break;
                if ((text[mark] & 0xff) == ' ') {
                  nextLineWidth += metrics[2]; continue;
                }
                fontSprite.jumpAndMeasure (glyphMap[(text[mark] & 0xff)]);
                nextLineWidth += (fontSprite.frameWidth +metrics[0]);
              }
            }
            // align in X dimension
            if ((justType & Graphics.RIGHT) != 0) {
              destX = (destX - nextLineWidth)+1;
            } else if ((justType & Graphics.HCENTER) != 0) {
              destX = destX - (nextLineWidth >> 1);
            }
            destY    += metrics[1];
            continue;
          }
          fontSprite.jumpAndMeasure (glyphMap[(text[i] & 0xff)]);
          fontSprite.drawFrame (destX, destY, false);
          destX += fontSprite.frameWidth + metrics[0];
        }//endif
    }//for
  } //drawAligned

  //------------------------------------------------------------------------------

  // Set the theme colour
  public final void setThemeColor() {
    // A menuTheme outside 0 to 3 leaves the current colour unchanged.
    switch (menuTheme) {
      case 0:
        graphics.setColor(0xAB1601);
        break;
      case 1:
        graphics.setColor(0xE5503B);
        break;
      case 2:
        graphics.setColor(0x871201);
        break;
      case 3:
        graphics.setColor(0x781407);
        break;
    } //switch
  } //setThemeColor

//------------------------------------------------------------------------------

  public final void drawFighterSelect() {

    graphics.setClip(0, 0, 128, 160);
    graphics.setColor(0);
    graphics.fillRect(0, 0, 128, 160);
    graphics.setClip(0, 0, 128, 160);
    drawBytes(textTable[34], 0, 64, 12, Graphics.VCENTER | Graphics.HCENTER);

    graphics.setClip(0, 17, 128, 126);
    setThemeColor();
    graphics.fillRect(0, 17, 128, 22);
    graphics.drawImage(backImage, cameraX, 39, Graphics.TOP | Graphics.LEFT);

    drawLayer.setAnimation(9);
    // first draw every character
    for (tempValue = 0; tempValue < 8; tempValue++) {
      // Entries 5 and 6 use palette 3 while their pending bits 1 and 2 are set. In gameMode 1, an
      // entry whose beatenMask bit is set uses palette 2 instead, except on screenId 9.
      if( ((tempValue == 5) &&(unlockFlags & 1)!=0)||
          ((tempValue == 6) &&(unlockFlags & 2)!=0))
        drawLayer.palette  = 3;
      else
        drawLayer.palette  = 0;
      if(gameMode == 1 && ((beatenMask & (1<<tempValue))!= 0)&&screenId != 9)
      {
        drawLayer.palette    = 2;
      }

      drawLayer.jumpToFrame(tempValue);

      drawLayer.drawFrame(63, -7, false);
    } //for

    drawLayer.palette    = 0;
    //ground
    drawLayer.setAnimation(7);
    drawLayer.drawFrame(64, 172, false);
    if(screenId == 9)
    tempValue = mode;
    else tempValue = characterIds[0];
    drawLayer.setAnimation(10);
    drawLayer.jumpToFrame(tempValue);
    screenTimer++;
    // On screenId 9 this frame shows for two ticks out of every four.
    if(screenTimer%4 < 2 || screenId != 9) drawLayer.drawFrame(64, -6, false);
    if (gameMode == 4) {
      tempValue = 11;
    } else {
      tempValue = 12;
    }
    drawLayer.setAnimation(tempValue);
    if(screenId == 9)
    tempValue = 0;
    else tempValue = mode;
    drawLayer.jumpToFrame(tempValue);
     if(screenTimer%4 < 2 ||
            screenId != 10 || tempValue2 > 1 || (gameMode != 5 && gameMode != 1))
      drawLayer.drawFrame(62, -8, false);

    if(blinkPhase)
    {
      if((unlockFlags & 4)!= 0)
      {
        drawLayer.setAnimation(13);
        drawLayer.jumpToFrame(0);
        drawLayer.drawFrame(62, -15, false);
      }
      if((unlockFlags & 8)!= 0)
      {
        drawLayer.setAnimation(13);
        drawLayer.jumpToFrame(1);
        drawLayer.drawFrame(62, -15, false);
      }
    }

    if(mode != 7) {
      tempY = mode;
    } else if(blinkPhase) {
      // cycle through the available characters
      tempY = (tempY == 6 ? 0 : tempY + 1);
      if(tempY == 5 && (unlockFlags & 1)!=0)
        tempY++;
      if(tempY == 6 && (unlockFlags & 2)!=0)
        tempY=0;
      if(gameMode == 1 && beatenMask != 0)
      {
        tempValue = 0;
        // tempValue caps the search at 7 steps, so it ends even when every entry is excluded.
        while(tempValue < 7 &&
              ((((beatenMask & (1 << tempY)) != 0) && screenId != 9)||
               (tempY == 6 && (unlockFlags & 2)!=0)||
               (tempY == 5 && (unlockFlags & 1)!=0)))
        {
          tempY = (tempY + 1)%7;
          tempValue++;
        }
      }
    } //if
    drawLayer.setAnimation(8);
    if(screenId == 9)
    tempValue = tempY;
    else tempValue = characterIds[0];
    drawLayer.jumpToFrame(tempValue);
    drawLayer.drawFrame(64, 168, false);

    if(screenId == 9)
    tempValue2 = 0;
    else tempValue2 = tempY;
    drawLayer.facingRight = false;
    drawLayer.jumpToFrame(tempValue2);
    drawLayer.drawFrame(64, 168, false);
    drawLayer.facingRight = true;

    drawBytes(textTable[35+tempValue], 0, 4, 107, Graphics.BOTTOM | Graphics.LEFT);

    drawBytes(textTable[35+tempValue2], 0, 122, 107, Graphics.BOTTOM | Graphics.RIGHT);

    for(tempValue = 0;tempValue < 12; tempValue++)
      {
        tempValue2 = 8+10*tempValue;
        effects[tempValue].drawFrame(tempValue2, 157, false);
      }
    drawSoftKeys(18, 84);
  } //drawFighterSelect

//------------------------------------------------------------------------------

  // Draws the shared menu background with the title text
  public final void drawMenuBackground() {
    graphics.setClip(0, 0, 128, 160);
    graphics.setColor(0);
    graphics.fillRect(0, 0, 128, 160);
      switch(screenId)
      {
        case 6 : drawBytes(textTable[154], 0, 64, 5, Graphics.TOP | Graphics.HCENTER);
        break;
        case 7:
        case 58 : drawText(modeTitle, 0, 64, 5, Graphics.TOP | Graphics.HCENTER);
        break;
        default:
        break;
      }

    graphics.setClip(0, 17, 128, 126);
    setThemeColor();
    graphics.fillRect(0, 17, 128, 22);
    graphics.drawImage(backImage, cameraX, 39, Graphics.TOP | Graphics.LEFT);
    graphics.setClip(0, 0, 128, 160);

      for (tempValue = 0;tempValue < 12; tempValue++)
      {
        tempValue2 = 8+10*tempValue;
        effects[tempValue].drawFrame(tempValue2, 157, false);
      }

      graphics.setColor(0);
      graphics.fillRect(0, 143, 128, 17);
  } //drawMenuBackground

//------------------------------------------------------------------------------

  public final void drawMainMenu()
  {
    drawMenuBackground();
    menuLevel++;
    for (int row = 0; row < 9; row++)
    {
      // mode is the first text index shown. Nine consecutive entries are listed, and highlightRow
      // picks the highlighted row.
      int textIndex = 0 + mode+row;
      int textWidth = measureText(new String(textTable[textIndex]), 1);
      if (row == highlightRow) {
        // blinking arrows on both sides of the selected line
        drawLayer.setAnimation(6);
        drawLayer.jumpToFrame(blinkTick%5 < 2 ? 0 : 1);
          drawLayer.facingRight = true;
          drawLayer.drawFrame((128-textWidth-50)/2, 25+12*row-6, false);
          drawLayer.facingRight = false;
          drawLayer.jumpToFrame(blinkTick%5 < 2 ? 0 : 1);
          drawLayer.drawFrame((128+textWidth+50)/2+2, 25+12*row-6, false);
          drawLayer.facingRight = true;
      }
      // Draw the text
      drawBytes(textTable[textIndex], 1, 64, 25+12*row, Graphics.VCENTER|Graphics.HCENTER);
    } //for
  }

  public final void drawIngameMenu()
  {
  	drawPausedScene();

  	// For menuOpenLevel 0 to 3 this gives 18, 10, 6 and 4 cells per side. A negative level counts as
  	// 0.
  	gridSize = (2 << (3-(menuOpenLevel<0?0:menuOpenLevel)))+2;
    hudSprite.setAnimation(7);
    hudSprite.jumpAndMeasure(0);
    gridCellWidth = hudSprite.frameWidth;
    gridCellHeight = hudSprite.frameHeight;
  	gridLeft = (128-gridSize*gridCellWidth)/2;
  	gridTop = (118-gridSize*gridCellHeight)/2+29+0+14-15;
    graphics.setClip(0, 0, 128, 160);

    // Draw the 2D grid of boxes
    for (int row = 0; row < gridSize-0; row++)
      for (int column = 0; column < gridSize; column++) {
        hudSprite.drawFrame(gridLeft+column*gridCellWidth, gridTop+row*gridCellHeight, false);
    }

    if (menuOpenLevel <= 0)
    {
        drawBytes(textTable[150], 1, 27, 50, Graphics.TOP | Graphics.LEFT);
        drawBytes(textTable[151], 1, 27, 63, Graphics.TOP | Graphics.LEFT);
        drawBytes(textTable[sfxOn ? 156 : 157], 1, 89, 63, Graphics.TOP | Graphics.LEFT);
        drawBytes(textTable[152], 1, 27, 76, Graphics.TOP | Graphics.LEFT);
        drawBytes(textTable[musicOn ? 156 : 157], 1, 89, 76, Graphics.TOP | Graphics.LEFT);
        drawBytes(textTable[153], 1, 27, 89, Graphics.TOP | Graphics.LEFT);
        drawBytes(textTable[autoGuard ? 156 : 157], 1, 89, 89, Graphics.TOP | Graphics.LEFT);
        drawBytes(textTable[154], 1, 27, 102, Graphics.TOP | Graphics.LEFT);
        drawBytes(textTable[155], 1, 27, 115, Graphics.TOP | Graphics.LEFT);
      graphics.setColor(0xFFFFFF);
        graphics.drawRect(gridLeft, gridTop, gridSize*gridCellWidth+1, gridSize*gridCellHeight+1);

        //Draw the arrow on the cursor position
        drawDirectionArrow(15, 49+cursorRow*13+7);
      if(cursorRow <= 3 && cursorRow >= 1)
      {
        //Repeat around the value of the selected option
        graphics.setColor(0xFFFFFF);
        arrowPointsLeft = true;
        drawDirectionArrow(86-2*(blinkTick%5 < 2 ? 0 : 1), 49+cursorRow*13+7);
        arrowPointsLeft = false;
        int k = 0;
        switch(cursorRow)
        {
          case 1: k = sfxOn ? 156 : 157; break;
          case 2: k = musicOn ? 156 : 157; break;
          case 3: k = autoGuard ? 156 : 157; break;
          default: break;
        }

        try
        {
          k = measureBytes(textTable[k], 1);
        }
        catch (Exception exception)
        {
          System.out.println("Exception found using stringWidth when drawing ingame menu : "+exception);
        }

        graphics.setColor(0xFFFFFF);
        drawDirectionArrow(92+k+2*(blinkTick%5 < 2 ? 0 : 1), 49+cursorRow*13+7);
      }
    drawSoftKeyIcons(true, true);
      }
  }

  public final void drawTrainingMenu()
  {
  	drawPausedScene();

  	gridSize = (2 << (3-(menuOpenLevel<0?0:menuOpenLevel)))+2;
    hudSprite.setAnimation(7);
    hudSprite.jumpAndMeasure(0);
    gridCellWidth = hudSprite.frameWidth;
    gridCellHeight = hudSprite.frameHeight;
    gridLeft = (128-gridSize*gridCellWidth)/2;
    gridTop = (118-(gridSize-2)*gridCellHeight)/2+29+20;
    graphics.setClip(0, 0, 128, 160);

    // Draw the 2D grid of boxes
    for (int row = 0; row < gridSize-5; row++)
      for (int column = 0; column < gridSize+3; column++) {
        hudSprite.drawFrame(gridLeft+column*gridCellWidth-10, gridTop+row*gridCellHeight-11, false);
    }

    if (menuOpenLevel <= 0)
    {
        //Title
        drawBytes(textTable[198], 1, 64, (gridTop-3+29+0)/2-5, Graphics.VCENTER | Graphics.HCENTER);
        drawBytes(textTable[150], 1, 11, 56, Graphics.TOP | Graphics.LEFT);
        // trainingPicks[0] selects a trainingOptions row, 0 to 3. trainingPicks[1] must fall within that
        // row's 5, 2, 3 or 2 entries. The value found picks its text from index 175 on.
        tempValue = trainingPicks[0];
        tempValue2 = trainingPicks[1];
        tempValue3 = trainingOptions[tempValue][tempValue2];
        drawBytes(textTable[169], 1, 11, 69, Graphics.TOP | Graphics.LEFT);
        drawBytes(textTable[171+tempValue], 1, 112, 69, Graphics.TOP | Graphics.RIGHT);
        drawBytes(textTable[170], 1, 11, 82, Graphics.TOP | Graphics.LEFT);
        drawBytes(textTable[175+tempValue3], 1, 112, 82, Graphics.TOP | Graphics.RIGHT);
        drawBytes(textTable[154], 1, 11, 95, Graphics.TOP | Graphics.LEFT);
        drawBytes(textTable[155], 1, 11, 108, Graphics.TOP | Graphics.LEFT);
      graphics.setColor(0xFFFFFF);
        graphics.drawRect(gridLeft-9, gridTop-11, gridSize*gridCellWidth+17, (gridSize-2)*gridCellHeight-18);

        //Draw the arrow on the cursor position
        drawDirectionArrow(3, 55+cursorRow*13+7);
      if(cursorRow <= 2 && cursorRow >= 1)
      {
        //Repeat around the value of the selected option
        int k = 0;
        switch(cursorRow)
        {
          case 1: k = 171+tempValue; break;
          case 2: k = 175+tempValue3; break;
          default: break;
        }

        try
        {
          k = measureBytes(textTable[k], 1);
        }
        catch (Exception exception)
        {
          System.out.println("Exception found using stringWidth when drawing training menu : "+exception);
        }

        graphics.setColor(0xFFFFFF);
        arrowPointsLeft = true;
        drawDirectionArrow(111-k-(2*(blinkTick%5 < 2 ? 0 : 1)), 55+cursorRow*13+7);
        arrowPointsLeft = false;
        graphics.setColor(0xFFFFFF);
        drawDirectionArrow(115+(2*(blinkTick%5 < 2 ? 0 : 1)), 55+cursorRow*13+7);
      }
    drawSoftKeyIcons(true, true);
      }
  }

  // Updates the unlock flags for the chosen entry and returns the text index of the unlocked item, or -1
  public final byte awardUnlocks()
  {
        int reward = -1;
      // Bits 1 and 2 are pending unlocks, giving text 55, 56, or 57 for both. A reward moves them
      // to bits 4 and 8, which drawFighterSelect shows as extra frames.
      if (clearedDifficulty == 0)
        {
          if ((unlockFlags & 1) != 0)
            reward = 55;
            // 0x40 is set whether or not bit 1 was set. A later clearedDifficulty of 1 can then award only
            // bit 2.
            unlockFlags |= 0x40;
      } else if (clearedDifficulty == 1) {
        if ((unlockFlags & 0x40) != 0) {
          if ((unlockFlags & 2) != 0) {
            reward = 56;
          }
        } else if ((unlockFlags & 1) != 0) {
            reward = 55;
          }
        unlockFlags |= 0x20;
      } else if (clearedDifficulty == 2) {
        if ((unlockFlags & 1) != 0 && (unlockFlags & 2) != 0) {
          reward = 57;
        } else if ((unlockFlags & 1) != 0) {
          reward = 55;
        } else if ((unlockFlags & 2) != 0) {
          reward = 56;
        }
        unlockFlags &= ~0x10;
      }//else

      if (reward == 57)
      {
        unlockFlags &= ~1;
        unlockFlags |= 4;
        unlockFlags &= ~2;
        unlockFlags |= 8;
      }
      else if (reward == 55)
      {
        unlockFlags &= ~1;
        unlockFlags |= 4;
        }
      else if (reward == 56)
      {
        unlockFlags &= ~2;
        unlockFlags |= 8;
        }
    // With a clearedDifficulty other than 0 to 2, including the -1 set by resetState, no flag changes and -1
    // is returned, yet the stats are saved on every call.
    saveStats();
  return (byte)reward;
  }

  public final void resetState() {
    soloMode = false;
    tutorialActive = false;
    storyStage = 0;
    effectTimer = -1;
    effectId = -1;
    phaseBEnabled = false;
    clearedDifficulty = -1;
  }


	// Advances the frame timers, then updates and draws the current screen
	public final void updateFrame() {
		// blinkTick advances at most once per 25 ms. secondTick is set only on such a tick at
		// least 1000 ms after the last one, which makes it a once-per-second pulse. blinkPhase
		// below flips every frame regardless.
		clock = System.currentTimeMillis();
		this.secondTick = false;

		if (clock - this.lastFrameTime > 25L) {
			++this.blinkTick;
			this.lastFrameTime = clock;

			if (clock - this.lastRepaintTime > 1000L) {
				this.secondTick = true;
				this.lastRepaintTime = clock;
			}
		}

		this.blinkPhase = !this.blinkPhase;
		shiftKeyFlags();

		if (this.screenId != 2 && this.screenId != 3 && this.screenId != 50 && this.screenId != 64) {
			if (this.animCounter >= 0) {
				--this.animCounter;
			}

			if (this.flashTimer >= 0) {
				--this.flashTimer;

				if (this.flashTimer < 0) {
					this.flashColor = -1;
				}
			}

			// When freezeFrames runs out, freezeOwner is released.
			if (this.freezeFrames >= 0) {
				--this.freezeFrames;

				if (this.freezeFrames < 0) {
					this.freezeOwner = null;
				}
			}
		}

		switch (this.screenId) {
			case 0:
				this.graphics.setColor(0);
				this.graphics.fillRect(0, 0, 128, 160);

				if (images[40] != null) {
					this.graphics.drawImage(images[40], 64 - images[40].getWidth() / 2, 80 - images[40].getHeight() / 2, 20);
				}

				int loadResult = 0;

				// Load steps 0–20 run fixed tasks. From step 21, one sprite set loads per frame
				// until loadSpriteSet returns -1. The bar shows 2*mode - 5; for example, mode
				// 30 shows 55.
				if (this.mode < 21) {
					runLoadStep(this.mode);
				} else {
					loadResult = loadSpriteSet(this.mode - 21);
				}

				drawProgressBar(2 * this.mode - 5);

				if (loadResult != -1) {
					++this.mode;
				} else {
					this.screenId = 1;
					images[40] = null;
					System.gc();
				}

				return;

			case 1:
				this.graphics.setClip(0, 0, 128, 160);
				this.graphics.setColor(0);
				this.graphics.fillRect(0, 0, 128, 160);
				this.graphics.setColor(16777215);
				drawBytes(textTable[79], 1, 55, 71, 20);
				drawBytes(textTable[80], 1, 55, 86, 20);
				drawBytes(textTable[78], 1, 64, 42, 17);
				drawDirectionArrow(39, 77 + this.cursorRow * 15);
				drawSoftKeys(-1, 84);

				if ((this.heldKeys & ~this.prevHeldKeys & 513) != 0) {
					--this.cursorRow;

					if (this.cursorRow < 0) {
						this.cursorRow = 1;
						return;
					}
				} else if ((this.heldKeys & ~this.prevHeldKeys & 32770) != 0) {
					this.cursorRow = (this.cursorRow + 1) % 2;
					return;
				} else if ((this.heldKeys & ~this.prevHeldKeys & 4198416) != 0) {
					loadStats();

					if (this.firstRun) {
						loadDefaultRankings();
						this.timeSetting = 2;
						saveStats();
					}

					this.screenId = 65;
					this.musicOn = this.cursorRow == 0;
					this.sfxOn = this.cursorRow == 0;
					this.cursorRow = 0;
					this.mode = 0;
					playBgm(2, 1, 100);
					return;
				}

				break;

			case 2:
				if ((this.heldKeys & ~this.prevHeldKeys & 32770) != 0) {
					this.cursorRow = (this.cursorRow + 1) % 6;
					this.menuOpenLevel = 0;
				} else if ((this.heldKeys & ~this.prevHeldKeys & 2097152) != 0) {
					// returnScreen holds the fight screen to resume, and freezeOwner returns to
					// savedLock.
					this.screenId = this.returnScreen;
					this.menuOpenLevel = -1;
					this.freezeOwner = savedLock;
				} else if ((this.heldKeys & ~this.prevHeldKeys & 513) != 0) {
					--this.cursorRow;

					if (this.cursorRow < 0) {
						this.cursorRow = 5;
					}

					this.menuOpenLevel = 0;
				} else if ((this.heldKeys & ~this.prevHeldKeys & 4198416) != 0 || this.cursorRow >= 1 && this.cursorRow <= 3 && (this.heldKeys & ~this.prevHeldKeys & 10252) != 0) {
					switch (this.cursorRow) {
						case 0:
							this.screenId = this.returnScreen;
							this.menuOpenLevel = -1;
							this.freezeOwner = savedLock;
							resetKeyFlags();
							break;

						case 1:
							this.menuOpenLevel = 0;
							this.sfxOn = !this.sfxOn;

							if (!this.sfxOn) {
								stopPlayers(true, false);
							}

							break;

						case 2:
							this.menuOpenLevel = 0;
							this.musicOn = !this.musicOn;

							if (!this.musicOn) {
								stopPlayers(false, true);
							}

							break;

						case 3:
							this.menuOpenLevel = 0;
							this.autoGuard = !this.autoGuard;
							break;

						case 4:
							// Opening the confirm dialog pushes returnScreen into savedReturnScreen. The
							// dialog can then return here, and this menu can still return to the
							// fight.
							this.savedReturnScreen = this.returnScreen;
							this.returnScreen = this.screenId;
							redrawUnderDialog = true;
							this.screenId = 64;
							this.confirmRow = 1;
							this.dialogFrames = 1;
							break;

						case 5:
							this.savedReturnScreen = this.returnScreen;
							this.returnScreen = this.screenId;
							this.screenId = 50;
							this.confirmRow = 1;
							this.dialogFrames = 1;
							break;
					}
				}

				if (this.screenId == this.returnScreen) {
					resetKeyFlags();
					hudFlags = 0x1FF;
					drawHud();
					return;
				}

				if (this.menuOpenLevel == 3) {
					this.cursorRow = 0;
				}

				drawIngameMenu();
				pauseOnResume = false;

				if (this.menuOpenLevel < 0) {
					return;
				}

				--this.menuOpenLevel;
				return;

			case 3:
				if ((this.heldKeys & ~this.prevHeldKeys & 32770) != 0) {
					this.cursorRow = this.cursorRow == 4 ? 0 : this.cursorRow + 1;
					this.menuOpenLevel = 0;
				} else if ((this.heldKeys & ~this.prevHeldKeys & 2097152) != 0) {
					this.trainingMenuPending = false;
					this.screenId = this.returnScreen;
					this.menuOpenLevel = -1;
					this.freezeOwner = savedLock;
				} else if ((this.heldKeys & ~this.prevHeldKeys & 513) != 0) {
					this.cursorRow = this.cursorRow == 0 ? 4 : this.cursorRow - 1;
					this.menuOpenLevel = 0;
				} else if ((this.heldKeys & ~this.prevHeldKeys & 4198416) != 0 || (this.cursorRow == 1 || this.cursorRow == 2) && (this.heldKeys & ~this.prevHeldKeys & 10252) != 0) {
					this.trainingMenuPending = false;

					switch (this.cursorRow) {
						case 0:
							this.screenId = this.returnScreen;
							this.menuOpenLevel = -1;
							this.freezeOwner = savedLock;
							break;

						case 1:
							// Row 1 cycles trainingPicks[0] through 0–3, with mask 2099204 stepping
							// backward, and resets trainingPicks[1].
							this.tempValue = this.trainingPicks[0];

							if ((this.heldKeys & ~this.prevHeldKeys & 2099204) != 0) {
								this.tempValue = this.tempValue == 0 ? 3 : this.tempValue - 1;
							} else {
								this.tempValue = this.tempValue == 3 ? 0 : this.tempValue + 1;
							}

							this.trainingPicks[0] = this.tempValue;
							this.trainingPicks[1] = 0;
							this.menuOpenLevel = 0;
							this.animCounter = 20;
							break;

						case 2:
							// Row 2 cycles within trainingOptions[trainingPicks[0]]. For example,
							// trainingPicks[0] = 2 has 3 entries, giving 0–2.
							this.tempValue = this.trainingPicks[0];
							this.tempValue2 = this.trainingPicks[1];
							tempBytes = trainingOptions[this.tempValue];

							if ((this.heldKeys & ~this.prevHeldKeys & 2099204) != 0) {
								this.tempValue2 = this.tempValue2 == 0 ? tempBytes.length - 1 : this.tempValue2 - 1;
							} else {
								this.tempValue2 = this.tempValue2 == tempBytes.length - 1 ? 0 : this.tempValue2 + 1;
							}

							this.trainingPicks[1] = this.tempValue2;
							this.menuOpenLevel = 0;
							this.animCounter = 20;
							break;

						case 3:
							this.savedReturnScreen = this.returnScreen;
							this.returnScreen = this.screenId;
							redrawUnderDialog = true;
							this.screenId = 64;
							this.confirmRow = 1;
							this.dialogFrames = 1;
							break;

						case 4:
							this.savedReturnScreen = this.returnScreen;
							this.returnScreen = this.screenId;
							this.screenId = 50;
							this.confirmRow = 1;
							this.dialogFrames = 1;
							break;
					}
				}

				if (this.screenId == this.returnScreen) {
					resetKeyFlags();
					hudFlags = 0x1FF;
					drawHud();
					return;
				}

				if (this.menuOpenLevel == 3) {
					this.cursorRow = 0;
				}

				drawTrainingMenu();
				pauseOnResume = false;

				if (this.menuOpenLevel < 0) {
					return;
				}

				--this.menuOpenLevel;
				return;

			case 4:
				this.graphics.setColor(0);
				this.graphics.fillRect(0, 0, 128, 160);

				// The first step frees images 8–40 and both fighters' scripts and profiles before
				// anything loads.
				if (this.mode == 0) {
					for (this.tempValue = 8; this.tempValue <= 40; ++this.tempValue) {
						this.images[this.tempValue] = null;
					}

					this.fighters[0].scriptBytes = null;
					this.fighters[0].scriptTable = null;
					this.fighters[1].scriptBytes = null;
					this.fighters[1].scriptTable = null;
					releaseProfile(0);
					releaseProfile(1);
					this.animators[0].release();
					this.animators[1].release();
					stopAllSounds();
					closePlayers();
					System.gc();
				}

				int stepResult = loadSpriteSet(this.mode);

				// A positive result means more sets remain to load. The bar shows 10 + 3*mode.
				if (stepResult > 0) {
					drawProgressBar(10 + 3 * this.mode);
					++this.mode;
					return;
				} else {
					if (this.nextScreenId != -1) {
						this.mode = 0;
						this.screenId = this.nextScreenId;

						// On the second fighter select, the cursor starts at the first of fighters 0–6
						// whose beatenMask bit is clear.
						if (this.screenId == 10) {
							for (this.tempValue = 0; this.tempValue < 7; ++this.tempValue) {
								if ((this.beatenMask & 1 << this.tempValue) == 0) {
									this.mode = this.tempValue;
									return;
								}
							}
						}

						break;
					}

					this.screenId = 5;
					return;
				}

			case 5:
				closeSpritePak();
				this.titleText = null;
				this.subtitleText = null;
				this.entryName = null;
				this.message = null;

				if (this.returnScreen != 65) {
					playBgm(2, 1, 100);
				}

				// mode = lastMenuItem - highlightRow restores the scroll, so the last chosen item
				// reappears at the same position.
				if (lastMenuItem == -1) {
					this.mode = 1;
				} else {
					this.mode = lastMenuItem - this.highlightRow;
				}

				this.screenId = 6;
				this.freezeOwner = null;
				// menuKeyDelay swallows keys for the first 3 frames.
				this.menuKeyDelay = 3;
				loadStats();
				scores[1] = scores[0] = 0;
				this.roundsWon[1] = 0;
				this.roundsWon[0] = 0;
				this.roundNumber = 0;
				this.challengeScore = 0;
				this.returnScreen = this.screenId;

			case 6:
				drawMainMenu();
				drawSoftKeys(-1, 84);

				if (this.menuKeyDelay > 0) {
					resetKeyFlags();
				}

				--this.menuKeyDelay;

				// The selected item is mode + highlightRow, in the range 1–9.
				if ((this.heldKeys & ~this.prevHeldKeys & 32770) != 0) {
					if (this.highlightRow >= 8) {
						if (this.mode + this.highlightRow < 9) {
							++this.mode;
							return;
						} else {
							this.highlightRow = 0;
							return;
						}
					} else {
						++this.highlightRow;
						return;
					}
				} else if ((this.heldKeys & ~this.prevHeldKeys & 513) != 0) {
					if (this.highlightRow > 0) {
						--this.highlightRow;
						return;
					}

					if (this.mode > 1) {
						--this.mode;
						return;
					}

					this.highlightRow = 8;
					return;
				} else if ((this.heldKeys & ~this.prevHeldKeys & 4198448) != 0) {
					this.menuLevel = 0;
					// Item to gameMode: 1 → 0, 2 → 1, 3 → 2, 4 → 5, 5 → 6.
					this.mode = this.mode + this.highlightRow;
					resetState();

					this.savedTimeSetting = this.timeSetting;
					lastMenuItem = this.mode;

					if (this.mode == 1) {
						stopAllSounds();
						playSfx(1, 1, 100, 10);
						gameMode = 0;
						// continuesLeft is the number of continues left in story mode. Case 34
						// decrements it.
						continuesLeft = 2;
						modeTitle = new String(textTable[1 + gameMode]);
						this.screenId = 7;
						this.cursorRow = this.difficultyLevel;

						if (tutorialEnabled) {
							tutorialActive = true;
							stepsCleared = 0;
						}
					} else if (this.mode == 4) {
						gameMode = 5;
						this.timeSetting = 4;
						this.screenId = 8;
						this.trainingPicks[1] = this.trainingPicks[0] = 0;
						this.autoGuard = false;
						this.trainingMenuPending = true;
					} else if (this.mode == 2) {
						this.beatenMask = 0;
						gameMode = 1;
						this.screenId = 8;
					} else if (this.mode == 3) {
						gameMode = 2;
						this.carriedHealth = 100;
						modeTitle = new String(textTable[1 + gameMode]);
						this.screenId = 7;
						this.cursorRow = this.difficultyLevel;
					} else if (this.mode == 6) {
						stopAllSounds();
						playSfx(1, 1, 100, 10);
						this.screenId = 12;
					} else if (this.mode == 5) {
						stopAllSounds();
						gameMode = 6;
						this.screenId = 19;
						stepsCleared = 0;
						tutorialActive = true;
						storyStage = -1;
						inPhaseA = true;
						phaseBEnabled = true;
						tutorialStepLimit = 9;
						characterIds[0] = 0;
						this.palettes[0] = 0;
						scores[0] = 0;
						characterIds[1] = 0;
						this.palettes[1] = 2;

						for (this.tempValue = 8; this.tempValue <= 40; ++this.tempValue) {
							this.images[this.tempValue] = null;
						}

						stopAllSounds();
						closePlayers();
						System.gc();
						resetKeyFlags();
					} else if (this.mode == 7) {
						stopAllSounds();
						playSfx(1, 1, 100, 10);
						this.rankingSlide = 4;
						this.rankingPage = 0;
						this.returnScreen = this.screenId;
						this.screenId = 14;
					} else if (this.mode == 8) {
						stopAllSounds();
						playSfx(1, 1, 100, 10);
						this.returnScreen = -1;
						this.screenId = 15;
					} else if (this.mode == 9) {
						stopAllSounds();
						playSfx(1, 1, 100, 10);
						// Item 9 restores mode to the scroll value, so the menu comes back
						// unchanged after the exit dialog.
						this.mode = this.mode - this.highlightRow;
						this.savedReturnScreen = this.returnScreen;
						this.returnScreen = this.screenId;
						redrawUnderDialog = true;
						this.screenId = 50;
						this.confirmRow = 1;
						this.dialogFrames = 1;
						return;
					}

					if (this.mode == 1 || this.mode == 2 || this.mode == 4 || this.mode == 3) {
						tempY = 0;

						if (this.mode != 2) {
							characterIds[0] = 0;
						}

						characterIds[1] = 0;

						for (this.tempValue = 0; this.tempValue < 4; ++this.tempValue) {
							this.randomOpponents[this.tempValue] = -1;
						}

						// Items 1 and 3 with a saved record go to the continue prompt (58). Record
						// slot 2 belongs to gameMode 0; slot 3 is used otherwise.
						if ((this.mode == 1 || this.mode == 3) && loadRecord(false, gameMode == 0 ? 2 : 3)) {
							this.cursorRow = 1;
							this.screenId = 58;
						}

						this.mode = 1;
						return;
					}
				}

				break;

			case 7:
				++this.menuLevel;
				drawMenuBackground();
				this.graphics.setClip(0, 0, 128, 160);

				for (int row = 0; row < 3; ++row) {
					int textIndex = 19 + row;
					int textWidth = measureBytes(textTable[textIndex], 1);

					if (row == this.cursorRow) {
						drawLayer.setAnimation(6);
						drawLayer.jumpToFrame(blinkTick % 5 < 2 ? 0 : 1);
						drawLayer.facingRight = true;
						drawLayer.drawFrame((128 - textWidth - 50) / 2, 80 + row * 12 - 6 - 12, false);
						drawLayer.facingRight = false;
						drawLayer.jumpToFrame(blinkTick % 5 < 2 ? 0 : 1);
						drawLayer.drawFrame((128 + textWidth + 50) / 2 + 2, 80 + row * 12 - 6 - 12, false);
						drawLayer.facingRight = true;
					}

					drawBytes(textTable[textIndex], 1, 64, 80 + row * 12 - 12, 3);
				}

				drawSoftKeys(18, 84);

				if ((this.heldKeys & ~this.prevHeldKeys & 2097152) != 0) {
					this.screenId = 5;
					return;
				} else if ((this.heldKeys & ~this.prevHeldKeys & 32770) != 0) {
					this.cursorRow = this.cursorRow == 2 ? 0 : this.cursorRow + 1;
					return;
				} else if ((this.heldKeys & ~this.prevHeldKeys & 513) != 0) {
					this.cursorRow = this.cursorRow == 0 ? 2 : this.cursorRow - 1;
					return;
				} else if ((this.heldKeys & ~this.prevHeldKeys & 4198416) != 0) {
					this.screenId = 8;
					this.difficultyLevel = 0 + this.cursorRow;

					if (gameMode == 0) {
						saveStats();
					}

					this.roundNumber = 0;
					savedRunScore = 0;
					this.roundsWon[0] = 0;
					this.roundsWon[1] = 0;
					return;
				}

				break;

			case 8:
				playBgm(1, -1, 100);
				this.screenId = 9;
				this.mode = 0;
				forceCursorMove = false;
				resetKeyFlags();

			case 9:
			case 10:
				// The fighter grid is two rows of four, 0–3 and 4–7. Vertical moves switch rows;
				// horizontal moves wrap within a row.
				this.drawLayer.facingRight = true;
				drawFighterSelect();

				if ((this.heldKeys & ~this.prevHeldKeys & 2097152) != 0) {
					this.trainingMenuPending = false;
					this.screenId = 5;
					playSfx(1, 1, 100, 10);
					loadStats();

					if ((this.unlockFlags & 4) != 0) {
						this.unlockFlags -= 4;
					}

					if ((this.unlockFlags & 8) != 0) {
						this.unlockFlags -= 8;
					}

					saveStats();
					return;
				}

				this.tempValue2 = 0;

				// On screen 10 with a CPU-picked opponent (gameMode 0 or 2), every fourth tick
				// the cursor moves to characterIds[1]. Once it is there, it confirms with tempValue2 2 +
				// palettes[1].
				if (this.screenId == 10 && gameMode != 1 && gameMode != 5) {
					if (this.screenId == 10 && (gameMode == 0 || gameMode == 1 || gameMode == 2) && (this.blinkTick & 3) == 0) {
						if (characterIds[1] == this.mode) {
							tempY = characterIds[1];
							this.tempValue2 = 2 + this.palettes[1];
						} else {
							this.mode = characterIds[1];
						}
					}
				} else {
					if (forceCursorMove || (this.heldKeys & ~this.prevHeldKeys & 33283) != 0) {
						this.tempValue2 = 1;
						tempValue3 = this.mode;
						this.mode = this.mode > 3 ? this.mode - 4 : this.mode + 4;

						if (this.mode == 5 && (this.unlockFlags & 1) != 0) {
							this.mode = 4;
						}

						if (this.mode == 6 && (this.unlockFlags & 2) != 0) {
							this.mode = 7;
						}
					}

					if (forceCursorMove || (this.heldKeys & ~this.prevHeldKeys & 2052) != 0) {
						this.mode = this.mode != 0 && this.mode != 4 ? this.mode - 1 : this.mode + 3;

						if (this.mode == 6 && (this.unlockFlags & 2) != 0) {
							--this.mode;
						}

						if (this.mode == 5 && (this.unlockFlags & 1) != 0) {
							--this.mode;
						}

						this.tempValue2 = 1;

						if (gameMode == 1) {
							this.tempValue = 0;

							while (this.tempValue < 3) {
								if (this.screenId != 9 && this.screenId != 10) {
									if ((this.beatenMask & 1 << this.mode) != 0 || this.mode == 6 && (this.unlockFlags & 2) != 0 || this.mode == 5 && (this.unlockFlags & 1) != 0) {
										this.mode = this.mode / 4 * 4 + (this.mode - 1 + 4) % 4;
									} else {
										break;
									}
								}

								++this.tempValue;
							}
						}
					}

					if (forceCursorMove || (this.heldKeys & ~this.prevHeldKeys & 8200) != 0) {
						this.mode = this.mode != 3 && this.mode != 7 ? this.mode + 1 : this.mode - 3;

						if (this.mode == 5 && (this.unlockFlags & 1) != 0) {
							++this.mode;
						}

						if (this.mode == 6 && (this.unlockFlags & 2) != 0) {
							++this.mode;
						}

						this.tempValue2 = 1;

						if (gameMode == 1) {
							this.tempValue = 0;

							while (this.tempValue < 3) {
								if (this.screenId != 9 && this.screenId != 10) {
									if ((this.beatenMask & 1 << this.mode) != 0 || this.mode == 6 && (this.unlockFlags & 2) != 0 || this.mode == 5 && (this.unlockFlags & 1) != 0) {
										this.mode = this.mode / 4 * 4 + (this.mode + 1) % 4;
									} else {
										break;
									}
								}

								++this.tempValue;
							}
						}
					}

					forceCursorMove = false;

					if ((this.heldKeys & ~this.prevHeldKeys & 4198416) != 0) {
						this.tempValue2 = 2;
					} else if ((this.heldKeys & ~this.prevHeldKeys & 131104) != 0) {
						this.tempValue2 = 3;
					}

					if (this.tempValue2 > 1 && (this.unlockFlags & 4) != 0 || this.tempValue2 > 1 && (this.unlockFlags & 8) != 0) {
						int savedSelectAction = this.tempValue2;
						loadStats();

						if ((this.unlockFlags & 4) != 0) {
							this.unlockFlags -= 4;
						}

						if ((this.unlockFlags & 8) != 0) {
							this.unlockFlags -= 8;
						}

						saveStats();
						this.tempValue2 = savedSelectAction;
					}

					if (this.tempValue2 == 1 && this.mode == 7) {
						tempY = 0;
					}
				}

				if (this.tempValue2 > 1) {
					if (gameMode != 1) {
						playSfx(1, 1, 100, 10);
					}

					if (this.screenId == 9) {
						characterIds[0] = tempY;
						this.palettes[0] = this.tempValue2 == 2 ? 0 : 1;
					} else if (this.screenId == 10) {
						characterIds[1] = tempY;
						// The second fighter takes the other palette, or palette 2 in gameMode 5.
						this.palettes[1] = 1 - this.palettes[0];

						if (gameMode == 5) {
							this.palettes[1] = 2;
						}

						blinkPhase = false;
						drawFighterSelect();
					}

					// Story mode and gameMode 2 pick the opponent in case 11. Other modes
					// choose it by hand on screen 10.
					if (this.screenId == 9) {
						if (gameMode == 0 || gameMode == 2) {
							this.screenId = 11;
						} else {
							forceCursorMove = true;
							this.mode = 0;
							this.screenId = 10;
						}

						this.mode = 0;
						return;
					}

					for (this.tempValue = 8; this.tempValue <= 40; ++this.tempValue) {
						this.images[this.tempValue] = null;
					}

					this.images[9] = null;
					this.fighters[0].scriptBytes = null;
					this.fighters[0].scriptTable = null;
					this.images[10] = null;
					this.fighters[1].scriptBytes = null;
					this.fighters[1].scriptTable = null;
					stopAllSounds();
					System.gc();
					this.screenId = 18;

					if (!keepScore) {
						scores[0] = 0;
					}

					scores[1] = 0;
					return;
				}

				break;

			case 11:
				// The opponent code comes from storyOpponents[stage] in story mode, otherwise from
				// otherOpponents[stage % 7]. For example, stage 9 in mode 2 uses otherOpponents[2] = 11.
				if (gameMode == 0) {
					this.tempValue = storyOpponents[storyStage];
				} else {
					this.tempValue = storyStage % 7;
					this.tempValue = otherOpponents[this.tempValue];
				}

				// Codes 9–12 pick a random fighter. It must differ from the player's fighter, and for
				// codes 10–12 also from the earlier random picks in randomOpponents. On a clash the
				// frame returns without changing screen, so the draw is retried next frame.
				if (this.tempValue >= 9 && this.tempValue <= 12) {
					// From stage 7 on, mode 2 reuses the fighter picked earlier for the same code.
					if (gameMode == 2 && storyStage >= 7) {
						this.palettes[1] = 1 - this.palettes[0];
						characterIds[1] = this.randomOpponents[this.tempValue - 9];
					} else {
						int pick = randomInRange(0, 5);

						if (pick == characterIds[0]) {
							return;
						}

						if (this.tempValue >= 10 && pick == this.randomOpponents[0]) {
							return;
						}

						if (this.tempValue >= 11 && pick == this.randomOpponents[1]) {
							return;
						}

						if (this.tempValue >= 12 && pick == this.randomOpponents[2]) {
							return;
						}

						this.palettes[1] = 1 - this.palettes[0];
						characterIds[1] = pick;
						this.randomOpponents[this.tempValue - 9] = characterIds[1];
					}
				} else if (this.tempValue == 13) {
					if (characterIds[0] == 5 || characterIds[0] == 6) {
						this.tempValue = 0;

						while (this.tempValue < 5) {
							this.tempValue2 = 0;

							while (this.tempValue2 < 4 && this.randomOpponents[this.tempValue2] != this.tempValue) {
								++this.tempValue2;
							}

							if (this.tempValue2 == 4) {
								tempValue3 = this.tempValue;
								break;
							}

							++this.tempValue;
						}

						this.palettes[1] = 1 - this.palettes[0];
						characterIds[1] = tempValue3;
					} else {
						this.palettes[1] = 1 - this.palettes[0];
						characterIds[1] = characterIds[0];
					}
				} else {
					characterIds[1] = this.tempValue;

					if (characterIds[1] == characterIds[0]) {
						this.palettes[1] = 1 - this.palettes[0];
					} else {
						this.palettes[1] = 0;
					}
				}

				// At stage 0 the pick is first shown on screen 10. Later stages go straight to
				// loading, and fighters 7 and 8 also skip the sprite load in case 18.
				if (storyStage != 0) {
					if (characterIds[1] != 7 && characterIds[1] != 8) {
						soloMode = false;
					} else {
						soloMode = true;
					}

					if (soloMode) {
						this.screenId = 20;
					} else {
						this.screenId = 18;
					}

					if (gameMode == 0 || gameMode == 2) {
						saveRecord(true, gameMode == 0 ? 2 : 3);
					}

					break;
				}

				if (gameMode == 0 || gameMode == 2) {
					saveRecord(true, gameMode == 0 ? 2 : 3);
				}

				forceCursorMove = true;
				this.mode = 0;
				this.screenId = 10;
				this.mode = characterIds[1];
				return;

			case 12:
				this.screenId = 13;
				this.mode = 0;
				this.musicOptionEdit = this.musicOn;
				this.sfxOptionEdit = this.sfxOn;

			case 13:
				this.graphics.setClip(0, 0, 128, 160);
				this.graphics.setColor(0);
				this.graphics.fillRect(0, 0, 128, 160);
				drawBytes(textTable[6], 0, 64, 5, 17);
				this.graphics.setClip(0, 17, 128, 126);
				drawMenuBackground();
				drawBytes(textTable[12], 1, 24, 25, 20);
				drawBytes(textTable[22 + this.timeSetting], 1, 104, 25, 24);
				drawBytes(textTable[13], 1, 24, 40, 20);
				drawBytes(textTable[31 + this.roundSetting], 1, 104, 40, 24);
				drawBytes(textTable[14], 1, 24, 55, 20);
				drawBytes(textTable[this.sfxOptionEdit ? 27 : 28], 1, 104, 55, 24);
				drawBytes(textTable[15], 1, 24, 70, 20);
				drawBytes(textTable[this.musicOptionEdit ? 27 : 28], 1, 104, 70, 24);
				drawBytes(textTable[16], 1, 24, 85, 20);
				drawBytes(textTable[this.autoGuard ? 27 : 28], 1, 104, 85, 24);
				drawBytes(textTable[17], 1, 24, 100, 20);
				drawBytes(textTable[this.fullPowerStart ? 30 : 29], 1, 104, 100, 24);
				drawBytes(textTable[5], 1, 24, 115, 20);
				drawBytes(textTable[tutorialEnabled ? 27 : 28], 1, 104, 115, 24);
				drawLayer.setAnimation(6);
				drawLayer.drawFrame(0, 25 + this.mode * 15, false);
				drawLayer.jumpToFrame(blinkTick % 5 < 2 ? 0 : 1);
				drawLayer.drawFrame(100, 25 + this.mode * 15, false);
				int optionIndex = 0;

				switch (this.mode) {
					case 0:
						optionIndex = 22 + this.timeSetting;
						break;

					case 1:
						optionIndex = 31 + this.roundSetting;
						break;

					case 2:
						optionIndex = this.sfxOptionEdit ? 27 : 28;
						break;

					case 3:
						optionIndex = this.musicOptionEdit ? 27 : 28;
						break;

					case 4:
						optionIndex = this.autoGuard ? 27 : 28;
						break;

					case 5:
						optionIndex = this.fullPowerStart ? 30 : 29;
						break;

					case 6:
						optionIndex = tutorialEnabled ? 27 : 28;
						break;
				}

				try {
					optionIndex = measureBytes(textTable[optionIndex], 1);
				} catch (Exception ex) {
					System.out.println("Exception found using stringWidth when drawing option screen : " + ex);
				}

				drawLayer.facingRight = false;
				drawLayer.jumpToFrame(blinkTick % 5 < 2 ? 0 : 1);
				drawLayer.drawFrame(104 - optionIndex + 7, 25 + this.mode * 15, false);
				drawLayer.facingRight = true;
				drawSoftKeys(18, 199);

				if ((this.heldKeys & ~this.prevHeldKeys & 32770) != 0) {
					this.mode = (this.mode + 1) % 7;
					return;
				} else if ((this.heldKeys & ~this.prevHeldKeys & 513) != 0) {
					this.mode = (this.mode - 1 + 7) % 7;
					return;
				} else if ((this.heldKeys & ~this.prevHeldKeys & 2097152) != 0) {
					loadStats();
					this.screenId = 5;
					return;
				} else if ((this.heldKeys & ~this.prevHeldKeys & 4194304) != 0) {
					this.sfxOn = this.sfxOptionEdit;
					this.musicOn = this.musicOptionEdit;
					saveStats();
					loadStats();
					this.screenId = 5;
					return;
				} else {
					if ((this.heldKeys & ~this.prevHeldKeys & 14364) != 0) {
						if (this.mode == 0) {
							if ((this.heldKeys & ~this.prevHeldKeys & 12312) != 0) {
								// timeSetting runs 0–4 and indexes timeLimits; 4 means no time
								// limit.
								this.timeSetting = this.timeSetting == 4 ? 0 : this.timeSetting + 1;
							} else {
								this.timeSetting = this.timeSetting == 0 ? 4 : this.timeSetting - 1;
							}

							return;
						} else if (this.mode == 1) {
							if ((this.heldKeys & ~this.prevHeldKeys & 12312) != 0) {
								this.roundSetting = this.roundSetting == 2 ? 0 : this.roundSetting + 1;
							} else {
								this.roundSetting = this.roundSetting == 0 ? 2 : this.roundSetting - 1;
							}

							return;
						} else if (this.mode == 2) {
							this.sfxOptionEdit = !this.sfxOptionEdit;

							if (!this.sfxOptionEdit) {
								stopPlayers(true, false);
							}

							return;
						} else if (this.mode == 3) {
							this.musicOptionEdit = !this.musicOptionEdit;

							if (!this.musicOptionEdit) {
								stopPlayers(false, true);
							}

							return;
						} else if (this.mode == 4) {
							this.autoGuard = !this.autoGuard;
							return;
						} else if (this.mode == 5) {
							this.fullPowerStart = !this.fullPowerStart;
							return;
						} else if (this.mode == 6) {
							tutorialEnabled = !tutorialEnabled;
							return;
						}
					}

					break;
				}

			case 14:
				this.graphics.setClip(0, 0, 128, 160);
				this.graphics.setColor(0);
				this.graphics.fillRect(0, 0, 128, 160);
				this.graphics.setClip(0, 17, 128, 126);
				setThemeColor();
				this.graphics.fillRect(0, 17, 128, 22);
				this.graphics.drawImage(backImage, cameraX, 39, 20);

				for (this.tempValue = 0; this.tempValue < 12; ++this.tempValue) {
					this.tempValue2 = 8 + this.tempValue * 10;
					this.effects[this.tempValue].drawFrame(this.tempValue2, 157, false);
				}

				this.graphics.setColor(0);
				this.graphics.fillRect(0, 143, 128, 17);
				this.graphics.setClip(0, 0, 128, 160);
				String title = new String(textTable[1]);

				if (rankingPage > 1) {
					title = new String(textTable[3]);
				}

				drawText(title + " " + new String(textTable[107]), 0, 64, 5, 17);
				this.drawLayer.jumpAndMeasure(0);
				this.drawLayer.setAnimation(9);
				this.drawLayer.palette = 0;

				// Shows rows rankingPage*5 to rankingPage*5+4. Indices 0–9 read the score table and
				// 10–19 the count table, so pages 0–1 show scores and pages 2–3 counts. While
				// animIndex counts from 4 down to 0, fewer rows are drawn and each is pushed 25 px
				// lower, which slides the list in. For example, animIndex 2 on page 1 draws rows
				// 5, 6 and 7 at y 71, 96 and 121.
				for (this.tempValue = rankingPage * 5; this.tempValue < rankingPage * 5 + (5 - this.rankingSlide); ++this.tempValue) {
					int rowY = this.rankingSlide * 25 + 17 + 4 + (this.tempValue - rankingPage * 5) * 25;
					String nameText = "";
					byte characterId = 0;
					int rank = 0;
					String scoreText;

					if (this.tempValue < 10) {
						characterId = highScoreCharacters[this.tempValue];
						rank = this.tempValue;
						scoreText = padNumber(highScores[this.tempValue]);
						nameText = nameText + highScoreNames[this.tempValue];
					} else {
						characterId = rankingCharacters[this.tempValue - 10];
						rank = this.tempValue - 10;
						scoreText = "" + (int)rankingWins[this.tempValue - 10] + " " + new String(textTable[rankingWins[this.tempValue - 10] > 1 ? 204 : 205]);
						nameText = nameText + rankingNames[this.tempValue - 10];
					}

					this.drawLayer.jumpToFrame(characterId);

					if (characterId < 4) {
						this.drawLayer.drawFrame(62 - 31 * (characterId - 0) - (characterId - 0) % 2, rowY - 34, false);
					} else {
						this.drawLayer.drawFrame(62 - 31 * (characterId - 4) - (characterId - 4) % 2, rowY - 34 - 37, false);
					}

					if (rank < 4) {
						drawText("" + (rank + 1) + new String(textTable[109 + rank]) + "  " + scoreText + "  " + nameText, 1, 33, rowY, 20);
					} else {
						drawText("" + (rank + 1) + new String(textTable[112]) + "  " + scoreText + "  " + nameText, 1, 33, rowY, 20);
					}
				}

				if (rankingPage < 3) {
					drawSoftKeys(82, 83);
				} else {
					drawSoftKeys(82, -1);
				}

				if ((this.heldKeys & ~this.prevHeldKeys & 2097152) != 0) {
					if (returnToDifficultySelect) {
						modeTitle = new String(textTable[1 + gameMode]);
						this.screenId = 7;
					} else {
						this.screenId = 5;
					}

					returnToDifficultySelect = false;
					this.challengeScore = 0;
					return;
				} else if ((this.heldKeys & ~this.prevHeldKeys & 4194304) != 0) {
					if (rankingPage < 3) {
						++rankingPage;
						this.rankingSlide = 4;
						return;
					}

					break;
				} else if (this.rankingSlide > 0) {
					--this.rankingSlide;
					return;
				}

				break;

			case 15:
				helpPage = 0;
				this.screenId = 16;
				resetKeyFlags();

			case 16:
				this.graphics.setClip(0, 0, 128, 160);
				drawMenuBackground();
				drawSoftKeys(108, helpPage < 4 ? 83 : -1);

				// Help pages hold 10 lines each. helpPage runs 0–4, and drawing stops at the
				// end of helpLines.
				for (this.tempValue = 0; this.tempValue < 10; ++this.tempValue) {
					if (0 + this.tempValue + helpPage * 10 >= this.helpLines.length) {
						break;
					}

					drawBytes(helpLines[0 + this.tempValue + helpPage * 10], 1, 64, 20 + this.tempValue * 12 - 2, 17);
				}

				if ((this.heldKeys & ~this.prevHeldKeys & 4194312) != 0) {
					if (helpPage < 4) {
						this.mode = 1;
						++helpPage;
						return;
					}

					break;
				} else if ((this.heldKeys & ~this.prevHeldKeys & 2097152) != 0) {
					this.screenId = 5;
					return;
				} else if ((this.heldKeys & ~this.prevHeldKeys & 4) != 0) {
					if (helpPage == 0) {
						this.screenId = 5;
						return;
					} else if (helpPage > 0) {
						--helpPage;
						this.mode = 1;
						return;
					}
				}

				break;

			case 18:
				closePlayers();
				unloadStage();
				resourceName = null;
				System.gc();
				this.graphics.setClip(0, 0, 128, 160);
				this.graphics.setColor(0);
				this.graphics.fillRect(0, 0, 128, 160);
				this.tempValue = characterIds[0];
				this.tempValue2 = characterIds[1];
				tempValue3 = this.palettes[0] > 1 ? 1 : this.palettes[0];
				tempX = this.palettes[1] > 1 ? 1 : this.palettes[1];
				// Each fighter's intro quote id is its character id doubled plus a random 0 or 1.
				this.quoteIds[0] = (this.tempValue << 1) + randomInRange(0, 2);
				this.quoteIds[1] = (this.tempValue2 << 1) + randomInRange(0, 2);
				loadSprite("/SPRITE.pak", 38, panelSpriteIds[this.tempValue], tempValue3, 3);
				loadSprite("/SPRITE.pak", 39, panelSpriteIds[this.tempValue2], tempX, 3);

			case 19:
				this.progressCount = 0;
				this.screenId = 20;

				if (gameMode == 2) {
					phaseBEnabled = false;
					tutorialActive = false;
				}

				// In the tutorial, or at stage 1 with phaseBEnabled, the opponent's level is forced to
				// 2. The real level is kept in savedRivalPalette.
				if (tutorialActive || storyStage == 1 && phaseBEnabled) {
					savedRivalPalette = this.palettes[1];
					this.palettes[1] = 2;
				}

				if (!soloMode && !skipVsPanel && gameMode != 6) {
					drawVersusPanel();
				} else {
					drawLoading(0);
				}

				return;

			case 20:
				unloadStage();
				this.screenId = 21;
				this.mode = 0;
				return;

			case 21:
				int loaded = loadResource(0, this.mode);

				if (loaded > 0) {
					++this.progressCount;
					++this.mode;
				} else {
					this.mode = 0;
					this.screenId = 22;
				}

				if (!soloMode && !skipVsPanel && gameMode != 6) {
					drawVersusPanel();
				} else if (tutorialActive) {
					drawLoading(this.progressCount * 100 / 13);
				} else {
					drawLoading(this.progressCount * 100 / 26);
				}

				return;

			case 22:
				if (gameMode == 0) {
					if ((this.unlockFlags & 16) == 0) {
						this.tempValue = storyBackdrops[storyStage][0];
						this.tempValue2 = storyBackdrops[storyStage][1];
					} else {
						this.tempValue = randomInRange(0, 4);
						this.tempValue2 = randomInRange(0, 2) + 1;

						if (this.tempValue == 0) {
							++this.tempValue2;
						}
					}
				} else {
					this.tempValue = randomInRange(0, 4);
					this.tempValue2 = randomInRange(0, 2);
				}

				++this.progressCount;

				if (tutorialActive || buildTileset(this.tempValue, this.tempValue2) > 0) {
					this.mode = 0;
					this.screenId = 23;
				}

				if (!soloMode && !skipVsPanel && gameMode != 6) {
					drawVersusPanel();
					return;
				}

				drawLoading(40);
				return;

			case 23:
				int loadedPart = loadResource(1, this.mode);

				if (loadedPart > 0) {
					++this.progressCount;
					++this.mode;

					if (!soloMode && !skipVsPanel && gameMode != 6) {
						drawVersusPanel();
					} else {
						drawLoading(this.progressCount * 100 / 11);
					}

					return;
				} else {
					skipVsPanel = false;
					this.mode = 0;
					this.screenId = 26;
					return;
				}

			case 26:
				this.fighters[0].frame.pak = this.animators[0];
				this.fighters[0].frame.setAnimation(0);
				this.fighters[1].frame.pak = this.animators[1];
				this.fighters[1].frame.setAnimation(0);

				// fullPowerStart gives both fighters full power. Otherwise power resets to 0, except when
				// resuming (savedMatchLoaded) a match already in progress.
				if (fullPowerStart) {
					this.fighters[0].power = 100;
					this.fighters[1].power = 100;
				} else if (!savedMatchLoaded || this.roundNumber == 0) {
					this.fighters[0].power = 0;
					this.fighters[1].power = 0;
				}

				if (storyStage == 0 && !savedMatchLoaded) {
					totalPlaySeconds = 0;
					this.challengeScore = 0;
					newBest = false;
				}

				this.screenId = 27;
				return;

			case 27:
				this.fighters[0].isCpu = false;
				this.fighters[0].setKeyMapping(0);

				if (gameMode == 4) {
					this.fighters[1].isCpu = false;
					this.fighters[0].setKeyMapping(1);
					this.fighters[1].setKeyMapping(2);
				} else if (gameMode == 5) {
					this.fighters[1].isCpu = false;
					this.fighters[1].setKeyMapping(3);
				} else {
					this.fighters[1].isCpu = true;
					this.fighters[1].setKeyMapping(3);
				}

				if (tutorialActive) {
					this.fighters[1].isCpu = false;
					this.fighters[0].setKeyMapping(0);
					this.fighters[1].setKeyMapping(3);
				}

				if (gameMode == 2) {
					this.roundsToWin = 1;
				} else {
					// Rounds needed to win the match: roundSetting + 1 (1–3), always 1 in gameMode
					// 2.
					this.roundsToWin = this.roundSetting + 1;
				}

				if (gameMode == 0) {
					if (storyStage == 0) {
						// Story mode sets the base handicap at stage 0 and adds
						// stageHandicaps[difficulty][stage+1] at every stage, so the handicap builds
						// up over the run.
						this.fighters[1].difficultyBonus = this.stageHandicaps[this.difficultyLevel][storyStage];
					}

					this.fighters[1].difficultyBonus += this.stageHandicaps[this.difficultyLevel][storyStage + 1];
				} else if (gameMode == 2 || gameMode == 1) {
					if (storyStage == 0) {
						// Other modes start from baseHandicaps and add (100 - base) / 21 per
						// stage. Difficulty 0 starts at 26 and adds 3 each stage; difficulty 2
						// starts at 52 and adds 2. The total is capped at 100.
						this.fighters[1].difficultyBonus = this.baseHandicaps[this.difficultyLevel];
					}

					this.fighters[1].difficultyBonus += (100 - this.baseHandicaps[this.difficultyLevel]) / 21;

					if (this.fighters[1].difficultyBonus > 100) {
						this.fighters[1].difficultyBonus = 100;
					}
				}

				for (this.tempValue = 0; this.tempValue < 7; ++this.tempValue) {
					this.roundStats[this.tempValue] = 0;
				}

				if (!savedMatchLoaded) {
					this.roundsWon[1] = this.roundsWon[0] = 0;
				}

				this.screenId = 28;
				return;

			case 28:
				pauseOnResume = false;
				throwKo = false;
				this.flashTimer = this.flashColor = -1;
				this.cameraFollow = false;
				// Fighters start at cameraX+28 and cameraX+100, 72 px apart. The tutorial path below
				// pulls each fighter 16 px inward.
				cameraX = 32;
				cameraY = -43;
				cameraShiftX = cameraX;
				cameraShiftY = cameraY;
				hudFlags = 511;
				message = null;
				messageTimer = -1;
				clearSprites();
				this.mode = 0;
				roundPoints[0] = 0;
				roundPoints[1] = 0;

				for (this.tempValue = 0; this.tempValue < 6; ++this.tempValue) {
					this.roundStats[this.tempValue] = 0;
				}

				this.freezeOwner = null;
				this.fighters[0].reset(true);
				this.fighters[0].x = cameraX + 28;
				this.fighters[0].y = 99;
				this.fighters[0].facingRight = true;
				this.fighters[0].opponent = this.fighters[1];
				this.fighters[0].state = -1;
				this.fighters[0].frame.ended = true;

				if (gameMode == 2 && (storyStage != 0 || this.roundNumber != 0)) {
					this.fighters[0].health = this.carriedHealth;
					// In gameMode 2, health carries over from the last win and is topped up by
					// (11 - stage) * 5, capped at 100. For example, stage 3 adds 40.
					this.tempValue = (11 - storyStage) * 5 * 100 / 100;

					if (this.tempValue > 0) {
						fighters[0].health += tempValue;
					}

					if (this.fighters[0].health > 100) {
						this.fighters[0].health = 100;
					}
				} else {
					this.fighters[0].health = 100;
				}

				this.fighters[1].reset(true);
				this.fighters[1].x = cameraX + 100;
				this.fighters[1].y = 99;
				this.fighters[1].facingRight = false;
				this.fighters[1].opponent = this.fighters[0];
				this.fighters[1].state = -1;
				this.fighters[1].frame.ended = true;
				this.fighters[1].health = 100;
				this.fighters[0].changeState(0);

				if (!soloMode) {
					this.fighters[1].changeState(0);
				}

				this.fighters[0].update();

				if (!soloMode) {
					this.fighters[1].update();
				}

				// Round length in seconds comes from timeLimits. timeSetting 4 gives 0, and every
				// time-out test skips timeSetting 4, so that setting has no limit. roundLength keeps the
				// starting value so case 33 can add the seconds used.
				roundLength = roundTimer = timeLimits[timeSetting];
				this.paintOrder[0] = this.fighters[1];
				this.paintOrder[1] = this.fighters[0];

				// Fighters 7 and 8 go to the bonus-stage setup instead of a fight.
				if (characterIds[1] == 7) {
					this.screenId = 37;
					return;
				} else if (characterIds[1] == 8) {
					this.screenId = 40;
					return;
				} else {
					if (gameMode == 0 && storyStage == 1 && phaseBEnabled) {
						tutorialActive = true;
					}

					// Only gameMode 0 or 6 with tutorialActive enters the tutorial (46). Everything
					// else plays the intro (29), with the camera starting 60 px above its resting
					// value of -43.
					if (!tutorialActive || gameMode != 0 && gameMode != 6) {
						this.animCounter = -1;
						this.screenId = 29;
						cameraY = -103;
						playBgm(0, 1, 100);
						return;
					}

					this.screenId = 46;
					// The real timeSetting is parked in savedTimeSetting while the tutorial forces 4;
					// case 47 restores it.
					this.savedTimeSetting = this.timeSetting;
					this.timeSetting = 4;
					this.fighters[1].power = 0;
					this.fighters[0].power = 0;
					this.tutorialStep = 0;
					this.animCounter = 50;
					clearTutorialStepFlags();
					stepClearPending = false;
					this.fighters[0].x = cameraX + 28 + 16;
					this.fighters[1].x = cameraX + 100 - 16;

					if (this.roundNumber == 0) {
						if (storyStage == 0) {
							tutorialStepLimit = 5;
							inPhaseA = true;
							phaseBEnabled = false;
						} else if (storyStage == 1) {
							tutorialStepLimit = 4;
							tutorialActive = true;
							inPhaseA = false;
							phaseBEnabled = true;
						}

						this.fighters[1].isCpu = false;
						this.fighters[0].setKeyMapping(0);
						this.fighters[1].setKeyMapping(3);
					}

					this.dirtyBands = 3;
					return;
				}

			case 29:
				checkPauseRequest();

				if (this.mode != 0) {
					this.fighters[0].update();
					this.fighters[1].update();
				}

				drawStage();

				if (this.mode != 0) {
					this.paintOrder[0].paint();
					this.paintOrder[1].paint();
				}

				drawHud();

				// The camera rises 2 px per frame from -103 to -43 (30 frames). Once it passes
				// -63, after 21 frames, the fighters update and a 60-frame countdown starts. Above 20
				// it shows the round panel, whose frame is the number of rounds played. From 20
				// down to 1 it shows the second panel, and at 0 the fight screen (30) begins.
				if (cameraY != -43) {
					cameraY += 2;
				}

				if (cameraY > -63 && this.mode == 0) {
					this.mode = 1;
					this.animCounter = 60;
				} else if (cameraY == -43 && !this.cameraFollow) {
					this.cameraFollow = true;
				}

				if (this.mode == 0) {
					return;
				}

				if (this.screenId == 29) {
					if (this.animCounter > 20) {
						this.graphics.setClip(0, 0, 128, 160);
						this.hudSprite.palette = 0;
						this.hudSprite.setAnimation(0);
						this.hudSprite.jumpToFrame(this.roundNumber);

						if (gameMode != 5 && gameMode != 2) {
							this.hudSprite.drawFrame(64, 80, false);
						}

						drawMenuKeyHint();
					} else if (this.animCounter > 0) {
						this.graphics.setClip(0, 0, 128, 160);
						this.hudSprite.palette = 0;
						this.hudSprite.setAnimation(1);
						this.hudSprite.drawFrame(64, 80, false);
						drawMenuKeyHint();
					} else {
						this.screenId = 30;
						hudFlags = 0;

						if (gameMode == 5) {
							this.animCounter = 20;
						}
					}
				}

				introCounter = 0;

				return;

			case 30:
			case 46:
				if (this.screenId != 46) {
					checkPauseRequest();
				}

				if (phaseBEnabled && this.tutorialStep == 2) {
					this.fighters[1].power = 100;
				}

				// gameMode 5 holds fighter 1 at power 25 and marks dirty bit 8 every frame.
				if (gameMode == 5) {
					this.fighters[1].power = 25;
					hudFlags |= 8;
				}

				fighterDistance = Math.abs(this.fighters[0].x - this.fighters[1].x);

				for (this.tempValue = 0; this.tempValue < 2; ++this.tempValue) {
					if (this.fighters[this.tempValue].isCpu) {
						if (tutorialActive) {
							if (this.cpuActionTimer == 30) {
								this.fighters[this.tempValue].pressTutorialButton();
								this.cpuActionTimer = 0;
							}

							if (this.animCounter < 20) {
								++this.cpuActionTimer;
							}
						} else {
							this.fighters[this.tempValue].runAi();
						}
					} else if (gameMode == 5 && this.tempValue == 1) {
						this.fighters[this.tempValue].runDummyAction();
					} else {
						this.fighters[this.tempValue].readKeys();
					}
				}

				updateTutorialBonusStep();

				// Sets the order of paintOrder, which go through paint and paintKeyPrompt
				// as [0] then [1]. A moving fighter 0 that is not attacking takes [0]. If fighter 1 is
				// still and fighter 0 is not attacking, the fighter whose opponent's frame holds items
				// moves to [0]. Otherwise fighter 1 takes [0].
				if (this.fighters[0].velocityX != 0 && this.fighters[0].keyIndex < 0) {
					this.paintOrder[0] = this.fighters[0];
					this.paintOrder[1] = this.fighters[1];
				} else if (this.fighters[1].velocityX == 0 && this.fighters[0].keyIndex < 0) {
					if (this.paintOrder[1] == this.fighters[0] && this.fighters[1].frame.attackBoxCount > 0) {
						this.paintOrder[0] = this.fighters[0];
						this.paintOrder[1] = this.fighters[1];
					} else if (this.paintOrder[1] == this.fighters[1] && this.fighters[0].frame.attackBoxCount > 0) {
						this.paintOrder[0] = this.fighters[1];
						this.paintOrder[1] = this.fighters[0];
					}
				} else {
					this.paintOrder[0] = this.fighters[1];
					this.paintOrder[1] = this.fighters[0];
				}

				checkProjectileHits(this.fighters[0]);
				checkProjectileHits(this.fighters[1]);

				// A -1 from collide in either direction gives both fighters escapeState 2.
				if (this.fighters[0].hitTest(this.fighters[1].frame, true, true) == -1) {
					this.fighters[0].escapeState = 2;
					this.fighters[1].escapeState = 2;
				} else if (this.fighters[1].hitTest(this.fighters[0].frame, true, true) == -1) {
					this.fighters[0].escapeState = 2;
					this.fighters[1].escapeState = 2;
				}

				// A non-null freezeOwner freezes every fighter except the one it names. freezeOwner == this, set on
				// a KO, freezes both fighters.
				if (this.freezeOwner == null) {
					this.fighters[0].update();
					this.fighters[1].update();
				} else if (this.freezeOwner == this.fighters[0]) {
					this.fighters[0].update();
				} else if (this.freezeOwner == this.fighters[1]) {
					this.fighters[1].update();
				}

				// The round clock ticks only on secondTick, which is set at most once a second. It
				// runs only on the fight screen with no freezeOwner, so the tutorial and freezes use no
				// time.
				if (this.screenId == 30 && this.secondTick && this.freezeOwner == null) {
					--roundTimer;
					hudFlags |= 64;
				}

				drawStage();

				if (this.screenId == 46) {
					// Tutorial phases cap the player's power at 25, 50 and 100 for tutorialStep 2, 3
					// and 4. Below phase 2 both fighters are held at 0.
					if (inPhaseA) {
						if (this.tutorialStep < 2) {
							this.fighters[0].power = 0;
							this.fighters[1].power = 0;
						}

						if (this.tutorialStep == 2 && this.fighters[0].power > 25) {
							this.fighters[0].power = 25;
						} else if (this.tutorialStep == 3 && this.fighters[0].power > 50) {
							this.fighters[0].power = 50;
						} else if (this.tutorialStep == 4 && this.fighters[0].power > 100) {
							this.fighters[0].power = 100;
						}
					}

					if (this.animCounter >= 20) {
						this.dirtyBands = 3;
					}

					// When the combo message counts down to 20, advanceTutorialStep runs the next
					// tutorial step. If that step leaves screen 46, the frame ends here.
					if (this.animCounter < this.stepClearDelay) {
						if (this.animCounter >= 20 && stepClearPending) {
							if ((this.animCounter & 3) == 0) {
								drawBytes(textTable[74], 0, 64, 39, 17);
							}

							if (this.animCounter == 20) {
								stepClearPending = false;
								clearTutorialStepFlags();
								advanceTutorialStep();

								if (this.screenId != 46) {
									return;
								}
							}
						}
					}

					if (this.animCounter < 20) {
						if (inPhaseA) {
							if (this.animCounter == 19) {
								this.tempBytes = textTable[187 + this.tutorialStep];
								wrapText(this.tempBytes, 1, 122, 48);
							}

							drawBytes(textTable[185], 0, 64, 35, 17);
							drawAligned(wrappedText, wrappedLength, 1, 64, 47, 17);
						} else if (phaseBEnabled) {
							if (this.animCounter == 19) {
								this.tempBytes = textTable[192 + this.tutorialStep];
								wrapText(this.tempBytes, 1, 122, 48);
							}

							drawBytes(textTable[186], 0, 64, 35, 17);
							drawAligned(wrappedText, wrappedLength, 1, 64, 47, 17);

							if (this.tutorialStep == 0) {
								this.promptSprite.setAnimation(9);
								this.promptSprite.jumpAndMeasure(0);
								this.promptSprite.drawFrame(57, 79, false);
								this.promptSprite.drawFrame(57 + this.promptSprite.frameWidth + 3, 79, false);
							}

							this.fighters[0].power = 0;
						}
					}

					this.dirtyBands = 2;
					this.dirtyBands |= 1;
					showTutorialKeys = true;
				}

				this.paintOrder[0].paint();
				this.paintOrder[1].paint();

				if (this.screenId == 46) {
					if (inPhaseA && (this.tutorialStep == 2 || this.tutorialStep == 3 || this.tutorialStep == 4)) {
						if (this.paintOrder[1].state == this.paintOrder[1].stateIds[1]) {
							this.paintOrder[1].power = this.tutorialStep == 2 ? 25 : this.tutorialStep == 3 ? 50 : 100;
							hudFlags |= 4;
						}
					}

					if (this.animCounter < 20) {
						// A key flagged in stepDone during the instruction phase (animCounter <
						// 20) shows the combo message for 140, 70 or 60 frames, chosen by
						// stepDone[4] and stepDone[5]. The ninth such event clears tutorialEnabled, so
						// later starts no longer set tutorialActive.
						for (int step = 0; step < 9; ++step) {
							if (!stepDone[step]) {
								continue;
							}

							stepClearPending = true;
							this.dirtyBands = 3;
							if (stepDone[4]) {
								this.stepClearDelay = 140;
							} else if (stepDone[5]) {
								this.stepClearDelay = 70;
							} else {
								this.stepClearDelay = 60;
							}

							++stepsCleared;

							if (stepsCleared == 9) {
								tutorialEnabled = false;
							}

							this.animCounter = this.stepClearDelay;
						}

						if ((this.heldKeys & ~this.prevHeldKeys & 4194304) != 0) {
							advanceTutorialStep();
							this.fighters[0].keyIndex = -1;
							this.fighters[0].meterTimer = -1;
							this.freezeOwner = null;
							drawHud();
							return;
						} else if ((this.heldKeys & ~this.prevHeldKeys & 2097152) != 0) {
							endPhase(true);
							effectId = -1;
							effectTimer = -1;
							return;
						}
					}
				}

				updateSprites();
				this.paintOrder[0].paintKeyPrompt();
				this.paintOrder[1].paintKeyPrompt();

				if (repositionPlayer) {
					repositionPlayer = false;
					this.fighters[0].x = cameraX + 28 + 16;
				}

				drawHud();

				if (this.screenId != 46) {
					// gameMode 5 has no clock and no KO: any fighter whose health drops below 20 is
					// refilled to 100.
					if (gameMode == 5) {
						roundTimer = -1;

						if (this.fighters[0].health < 20) {
							this.fighters[0].health = 100;
							hudFlags |= 1;
						}

						if (this.fighters[1].health < 20) {
							this.fighters[1].health = 100;
							hudFlags |= 2;
						}

						return;
					} else if (timeSetting != 4 && roundTimer <= 0 || this.fighters[0].health <= 0 || this.fighters[1].health <= 0) {
						if (timeSetting != 4 && roundTimer <= 0) {
							this.mode = 1;
						} else {
							this.mode = 0;
						}

						fighters[0].reset(false);
						fighters[1].reset(false);
						effectId = -1;
						effectTimer = -1;
						message = null;
						messageTimer = -1;

						// A KO freezes both fighters and starts the red flash that case 32 alternates.
						if (this.mode == 0) {
							flashColor = 16711680;
							flashTimer = -1;
							freezeOwner = this;
						}

						if (this.fighters[0].health < this.fighters[1].health) {
							this.roundWinner = 1;
							this.roundsWon[1]++;
							this.fighters[1].roundResult = 1;
							this.paintOrder[0] = this.fighters[1];
							this.paintOrder[1] = this.fighters[0];

							if (this.mode == 1) {
								this.fighters[0].roundResult = 3;
							} else {
								this.fighters[0].roundResult = 2;

								if (this.fighters[1].health == 100 && !this.fighters[1].isCpu) {
									roundStats[6]++;
									if (roundStats[6] == 2) {
										roundStats[2] = 3600;
									} else {
										roundStats[2] = 900;
									}
								}
							}
						} else if (this.fighters[0].health > this.fighters[1].health) {
							this.roundWinner = 0;
							this.roundsWon[0]++;
							this.fighters[0].roundResult = 1;
							this.paintOrder[0] = this.fighters[0];
							this.paintOrder[1] = this.fighters[1];

							// gameMode 2 keeps the winner's health for the next stage's
							// carry-over.
							if (gameMode == 2) {
								this.carriedHealth = this.fighters[0].health;
							}

							if (this.mode == 1) {
								this.fighters[1].roundResult = 3;
							} else {
								this.fighters[1].roundResult = 2;

								if (this.fighters[0].health == 100 && !this.fighters[0].isCpu) {
									roundStats[6]++;

									if (roundStats[6] == 2) {
										roundStats[2] = 3600;
									} else {
										roundStats[2] = 900;
									}
								}
							}
						} else {
							this.roundWinner = -1;

							if (this.fighters[0].health > 0) {
								this.fighters[0].roundResult = 3;
								this.fighters[1].roundResult = 3;
							} else {
								this.fighters[0].roundResult = 2;
								this.fighters[1].roundResult = 2;
							}
						}

						if (this.mode == 1) {
							freezeOwner = null;
							this.flashColor = -1;
							this.flashTimer = -1;

							for (this.tempValue = 0; this.tempValue < 2; ++this.tempValue) {
								this.fighters[this.tempValue].meterTimer = -1;
								this.fighters[this.tempValue].update();
								this.fighters[this.tempValue].keyIndex = -1;
								if ((this.fighters[this.tempValue].flags & 65536) != 0) {
									this.fighters[this.tempValue].changeState(this.fighters[this.tempValue].stateIds[1]);
								}
							}
						}

						hudFlags |= 48;

						if (this.mode == 0) {
							animCounter = 50;
						} else {
							animCounter = 60;
						}

						this.screenId = 32;
						return;
					}
				}

				break;

			case 32:
				if (this.mode == 0 && this.flashColor != -1) {
					this.flashColor = this.flashColor == 16711680 ? 16777215 : 16711680;
				}

				drawStage();
				this.paintOrder[0].paint();
				this.paintOrder[1].paint();
				drawHud();

				if (this.mode == 0 && this.flashColor != -1) {
					if (animCounter < 25 && throwKo) {
						if (animCounter % 4 < 2) {
							drawBytes(textTable[213], 0, 64, 46, 17);
						}

						this.flashColor = 16711680;
					}

					// Two panel frames follow at animCounter 39 and 29, each with a sound. When
					// the countdown passes 0 it restarts at 30 for the result text, and the win or
					// lose music is chosen from fighter 0's result.
					if (animCounter < 40) {
						if (animCounter == 39) {
							playSfx(1, 1, 100, 10);
						}

						this.graphics.setClip(0, 0, 128, 160);
						this.hudSprite.palette = 0;
						this.hudSprite.setAnimation(2);
						this.hudSprite.jumpToFrame(0);
						this.hudSprite.drawFrame(64, 80, false);
					}

					if (animCounter < 30) {
						if (animCounter == 29) {
							playSfx(1, 1, 100, 10);
						}

						this.graphics.setClip(0, 0, 128, 160);
						this.hudSprite.palette = 0;
						this.hudSprite.setAnimation(2);
						this.hudSprite.jumpToFrame(1);
						this.hudSprite.drawFrame(64, 80, false);
					}

					if (animCounter < 0) {
						animCounter = 30;
						this.flashColor = -1;
						this.freezeOwner = null;

						if (this.fighters[0].roundResult == 1) {
							playBgm(3, 1, 100);
						} else {
							playBgm(4, 1, 100);
						}

						return;
					}
				} else if (this.mode != 0 && animCounter == 59) {
					playBgm(4, 1, 100);
				}

				if (this.flashColor == -1) {
					this.fighters[0].update();
					this.fighters[1].update();

					if (duelState != -1) {
						this.fighters[0].changeState(this.fighters[0].stateIds[1]);
						this.fighters[1].changeState(this.fighters[1].stateIds[1]);
						duelState = -1;
						effectId = -1;
						effectTimer = -1;
					}

					if (roundStats[2] != 0 && animCounter < 15) {
						this.graphics.setClip(0, 0, 128, 160);
						drawBytes(textTable[58], 0, 64, 80, 33);
					} else if (this.mode == 0 && animCounter > 15 || this.mode == 1 && animCounter < 30) {
						this.graphics.setClip(0, 0, 128, 160);

						if (this.roundWinner == 0) {
							drawBytes(textTable[59], 0, 64, 80, 33);
						} else if (this.roundWinner == 1) {
							drawBytes(textTable[60], 0, 64, 80, 33);
						} else {
							drawBytes(textTable[57], 0, 64, 80, 33);
						}
					}
				}

				if (this.mode == 1 && animCounter > 30) {
					this.graphics.setClip(0, 0, 128, 160);
					drawBytes(textTable[56], 0, 64, 80, 33);
				}

				// The tally runs only for a player win (roundWinner 0) in gameMode 0–2. Score =
				// health*55 + remaining seconds*60 + roundPoints. For example, health 80 with 20 s
				// left and 0 round points gives 4400 + 1200 = 5600, grade 0. Totals of 8000, 11000,
				// 13000, 16000 and 19000 give grades 1–5. roundStats[4] sums entries 0–3,
				// including the perfect bonus in [2].
				if (this.flashColor == -1 && animCounter < 0) {
					this.mode = 1;
					this.progressCount = 0;
					tallyAdded = false;

					if ((gameMode == 0 || gameMode == 1 || gameMode == 2) && this.roundWinner == 0) {
						this.screenId = 45;
						roundStats[0] = this.fighters[this.roundWinner].health * 55;
						roundStats[1] = roundTimer <= 0 ? 0 : roundTimer * 60;
						roundStats[3] = roundPoints[this.roundWinner];
						roundStats[4] = 0;

						for (this.tempValue = 0; this.tempValue < 4; ++this.tempValue) {
							roundStats[4] += roundStats[this.tempValue];
						}

						if (roundStats[4] >= 19000) {
							roundStats[5] = 5;
						} else if (roundStats[4] >= 16000) {
							roundStats[5] = 4;
						} else if (roundStats[4] >= 13000) {
							roundStats[5] = 3;
						} else if (roundStats[4] >= 11000) {
							roundStats[5] = 2;
						} else if (roundStats[4] >= 8000) {
							roundStats[5] = 1;
						} else {
							roundStats[5] = 0;
						}
					} else {
						this.screenId = 33;
					}
				}

				checkPauseRequest();
				return;

			case 33:
				if (this.roundWinner == 0 || this.roundWinner == 1) {
					++this.roundNumber;
				}

				// Rounds continue until either side reaches roundsToWin wins. Bonus stages (soloMode)
				// always end after one round.
				if (this.roundsWon[0] < this.roundsToWin && this.roundsWon[1] < this.roundsToWin && !soloMode) {
					this.screenId = 28;
				} else {
					this.screenId = 34;
				}

				totalPlaySeconds += roundLength - roundTimer;

				if (this.roundWinner == 0) {
					++this.challengeScore;
				}

				if (gameMode == 0 || gameMode == 2) {
					saveRecord(true, gameMode == 0 ? 2 : 3);
				}

				this.fighters[0].frame.setAnimation(0);
				this.fighters[1].frame.setAnimation(0);
				return;

			case 34:
				if (gameMode == 0) {
					if (this.roundsWon[0] < this.roundsToWin && !soloMode) {
						if (this.continuesLeft > 0) {
							this.screenId = 35;
							--this.continuesLeft;
							this.roundsWon[1] = this.roundsWon[0] = 0;
							this.roundNumber = 0;
							saveRecord(true, 2);
						} else {
							saveRecord(false, 2);
							this.nextScreenId = 36;
							this.animCounter = 20;
							this.screenId = 47;
						}

						this.mode = 0;
					} else {
						++storyStage;

						if (storyStage == 1 && tutorialEnabled) {
							tutorialActive = true;
						}

						// Stage 9 is past the last entry of storyBackdrops and storyOpponents, so the
						// ending follows. If awardUnlocks gives -1, screen 53 is used below
						// difficulty 2 and 54 otherwise.
						if (storyStage == 9) {
							this.clearedDifficulty = this.difficultyLevel;

							if (gameMode == 0) {
								saveRecord(false, 2);
								this.confirmRow = 0;
								this.nextScreenId = awardUnlocks();

								if (this.nextScreenId == -1) {
									if (this.difficultyLevel < 2) {
										this.nextScreenId = 53;
									} else {
										this.nextScreenId = 54;
									}
								}

								this.screenId = 47;
							}
						} else {
							this.screenId = 11;
							this.mode = 0;
						}
					}
				} else if (gameMode == 2) {
					if (this.roundsWon[0] >= this.roundsToWin) {
						++storyStage;
						this.screenId = 11;
						this.mode = 0;
					} else {
						this.nextScreenId = 36;
						this.animCounter = 60;
						this.screenId = 47;
					}
				} else if (gameMode == 1) {
					this.screenId = 47;

					if (this.roundsWon[0] >= this.roundsToWin) {
						// Mode 1 sets the beaten fighter's bit in beatenMask. The run is complete
						// once fighters 0–4 are all beaten and fighters 5 and 6 are each beaten exactly
						// when their slot is available (unlockFlags bits 1 and 2 clear).
						this.beatenMask |= 1 << characterIds[1];

						if ((this.beatenMask & 31) == 31 && ((this.beatenMask & 32) != 0 ? 1 : 0) == ((this.unlockFlags & 1) == 0 ? 1 : 0) && ((this.beatenMask & 64) != 0 ? 1 : 0) == ((this.unlockFlags & 2) == 0 ? 1 : 0)) {
							this.clearedDifficulty = this.difficultyLevel;
							this.nextScreenId = awardUnlocks();
						} else {
							this.nextScreenId = 8;
						}
					} else {
						this.nextScreenId = 36;
						this.animCounter = 60;
					}
				}

				this.roundsWon[0] = 0;
				this.roundsWon[1] = 0;
				this.roundNumber = 0;

				// Going through 47, the loader in case 4 frees everything. Otherwise only the
				// opponent's images, script and profile are released here, so the next fight
				// reloads just that fighter.
				if (this.screenId != 47) {
					this.images[10] = null;
					this.images[39] = null;
					this.images[37] = null;
					this.fighters[1].scriptBytes = null;
					this.fighters[1].scriptTable = null;
					releaseProfile(1);
					this.animators[1].release();
					System.gc();
					return;
				}

				break;

			case 35:
				this.graphics.setClip(0, 0, 128, 160);
				this.graphics.setColor(0);
				this.graphics.fillRect(0, 0, 128, 160);
				this.graphics.setColor(16777215);
				this.drawLayer.palette = this.palettes[0];
				this.drawLayer.setAnimation(17);
				this.drawLayer.jumpToFrame(characterIds[0]);
				this.drawLayer.drawFrame(64, 80, false);
				drawSoftKeys(-1, 84);
				drawText(new String(textTable[89]) + " " + (this.continuesLeft + 1), 1, 64, 70, 17);
				drawBytes(textTable[88], 1, 64, 84, 17);
				drawBytes(textTable[156], 1, 57, 110, 20);
				drawBytes(textTable[157], 1, 57, 124, 20);
				this.drawLayer.setAnimation(6);
				this.drawLayer.drawFrame(43, 110 + this.mode * 14, false);

				if ((this.heldKeys & ~this.prevHeldKeys & 513) != 0) {
					this.mode = this.mode == 1 ? 0 : 1;
				}

				if ((this.heldKeys & ~this.prevHeldKeys & 32770) != 0) {
					this.mode = this.mode == 1 ? 0 : 1;
					return;
				} else if ((this.heldKeys & ~this.prevHeldKeys & 4198416) != 0) {
					if (this.mode == 1) {
						saveRecord(false, 2);
						this.clearedDifficulty = -1;
						this.nextScreenId = 36;
						this.animCounter = 60;
						this.screenId = 47;
					} else {
						this.screenId = 18;
					}

					playSfx(1, 1, 100, 10);
					System.gc();
					return;
				}

				break;

			case 36:
				this.keepScore = false;

				if (this.animCounter >= 0) {
					this.graphics.setClip(0, 0, 128, 160);
					this.graphics.setColor(0);
					this.graphics.fillRect(0, 0, 128, 160);
					this.graphics.setColor(16777215);
					drawBytes(textTable[87], 1, 64, 80, 3);
				}

				saveRecord(false, gameMode == 0 ? 2 : 3);

				// Leaves on timeout or a key press unless screen 55 or 56 was entered. A new high
				// score goes to name entry (51). returnToDifficultySelect, set by the ending's next-difficulty
				// option, routes back to difficulty select.
				if ((this.animCounter < 0 || (this.heldKeys & ~this.prevHeldKeys & 4144) != 0) && this.screenId != 55 && this.screenId != 56) {
					if (gameMode == 0 && findScoreRank(scores[0]) || gameMode == 2 && findChallengeRank(this.challengeScore)) {
						this.screenId = 51;
						return;
					}

					if (returnToDifficultySelect) {
						modeTitle = new String(textTable[1 + gameMode]);
						this.screenId = 7;
					} else {
						this.screenId = 5;
					}

					returnToDifficultySelect = false;
					this.challengeScore = 0;
					return;
				}

				break;

			case 37:
			case 40:
				for (this.tempValue = 0; this.tempValue < 4; ++this.tempValue) {
					this.fighters[1].profileParams[this.tempValue] = 0;
				}

				for (this.tempValue = 0; this.tempValue < 4; ++this.tempValue) {
					this.fighters[1].hitDamage[this.tempValue] = 0;
				}

				for (this.tempValue = 0; this.tempValue < 4; ++this.tempValue) {
					this.fighters[1].knockback[this.tempValue][0] = -10;
					this.fighters[1].knockback[this.tempValue][1] = -10;
				}

				for (this.tempValue = 0; this.tempValue < 13; ++this.tempValue) {
					this.fighters[1].aiWeights[this.tempValue] = 0;
				}

				hudFlags = 511;
				roundLength = roundTimer = 30;
				bonusSpawns = 0;
				bonusHits = 0;
				bonusStarted = false;
				spawnInterval = 40;
				targetSpeed = 3;
				speedUpHits = 0;
				missCount = 0;
				lastMissCount = 0;
				animCounter = 60;

				if (this.screenId == 37) {
					this.screenId = 38;
					return;
				} else {
					this.screenId = 41;
					return;
				}

			case 38:
				fighterDistance = 64;
				this.fighters[1].x = this.fighters[0].x + fighterDistance;
				Frame rivalFrame = this.fighters[1].frame;
				this.fighters[1].facingRight = false;
				rivalFrame.facingRight = false;

				if (this.fighters[0].isCpu) {
					this.fighters[0].runAi();
				} else {
					this.fighters[0].readKeys();
				}

				drawStage();
				this.fighters[0].paint();
				updateSprites();
				this.fighters[1].hitStreak = 0;
				checkProjectileHits(this.fighters[0]);
				this.tempValue2 = captureHit(this.fighters[0].frame);

				if (this.freezeOwner == null) {
					this.fighters[0].update();
					this.fighters[0].pendingHits = 0;
					this.fighters[0].power = 0;
				} else if (this.freezeOwner == this.fighters[0]) {
					this.fighters[0].update();
					this.fighters[0].pendingHits = 0;
					this.fighters[0].power = 0;
				}

				if (this.animCounter == 60 && !bonusStarted) {
					playBgm(0, 1, 100);
				} else if (this.animCounter > 20 && !bonusStarted) {
					drawBytes(textTable[62], 0, 64, 80, 33);
				} else if (this.animCounter > 0 && !bonusStarted) {
					this.graphics.setClip(0, 0, 128, 160);
					this.hudSprite.palette = 0;
					this.hudSprite.setAnimation(1);
					this.hudSprite.drawFrame(64, 80, false);
				} else if (this.animCounter == 0) {
					if (!bonusStarted) {
						bonusStarted = true;
					}

					// Each spawn resets the countdown to spawnInterval frames.
					this.animCounter = spawnInterval;

					if (randomInRange(0, 100) > 50) {
						spawnSprite(this.fighters[1], cameraX + 128, 99 - randomInRange(20, 50), targetSpeed, randomInRange(-5, 2), 0, 1, 55);
					} else {
						spawnSprite(this.fighters[1], cameraX + 128, 99 - randomInRange(30, 60), targetSpeed, randomInRange(-5, 1), 0, 1, 55);
					}

					++bonusSpawns;
				}

				// Each unit that missCount grows adds 4 frames to the interval, up to 40. When
				// missCount reaches 4 it wraps modulo 4 and targetSpeed drops by 1, not below 3.
				if (missCount != lastMissCount) {
					spawnInterval += (missCount - lastMissCount) * 4;

					if (spawnInterval > 40) {
						spawnInterval = 40;
					}

					lastMissCount = missCount;
				}

				if (missCount >= 4) {
					if (targetSpeed > 3) {
						--targetSpeed;
					}

					lastMissCount = missCount %= 4;
				}

				// Each hit removes 4 frames from the interval, down to 10. Every 4 hits raise
				// targetSpeed by 1, up to 6.
				if (this.tempValue2 > 0) {
					bonusHits += this.tempValue2;
					spawnInterval -= this.tempValue2 * 4;

					if (spawnInterval < 10) {
						spawnInterval = 10;
					}

					speedUpHits += this.tempValue2;

					if (speedUpHits >= 4) {
						if (targetSpeed < 6) {
							++targetSpeed;
						}

						speedUpHits %= 4;
					}

					setMessage(0, bonusHits > 1 ? 70 : 69);
				}

				if (bonusStarted && this.secondTick && roundTimer > 0) {
					--roundTimer;
					hudFlags |= 64;
				}

				drawHud();

				if (this.animCounter > 0 && !bonusStarted) {
					drawMenuKeyHint();
				}

				if (roundTimer <= 0) {
					// Sprites still in flight, marked with particleFlags 55 (the value passed to
					// spawnSprite), are reset and lose bit 4.
					for (this.tempValue = 0; this.tempValue < 15; ++this.tempValue) {
						if (particleFlags[this.tempValue] == 55) {
							this.effects[this.tempValue].setAnimation(particleHitAnim[this.tempValue]);
							particleFlags[this.tempValue] &= -5;
							particleVX[this.tempValue] = 0;
							particleVY[this.tempValue] = 0;
						}
					}

					playBgm(3, 1, 100);
					this.fighters[0].reset(false);
					this.fighters[0].roundResult = 1;
					this.mode = 1;
					this.progressCount = 0;
					tallyAdded = false;
					this.screenId = 39;
					roundStats[0] = bonusHits;
					roundStats[1] = bonusHits * 100 / bonusSpawns;
					roundStats[2] = bonusHits == bonusSpawns ? 1200 : 0;
					roundStats[3] = bonusHits * 2000 + roundStats[2];

					if (roundStats[3] >= 19000) {
						roundStats[4] = 5;
					} else if (roundStats[3] >= 16000) {
						roundStats[4] = 4;
					} else if (roundStats[3] >= 13000) {
						roundStats[4] = 3;
					} else if (roundStats[3] >= 11000) {
						roundStats[4] = 2;
					} else if (roundStats[3] >= 8000) {
						roundStats[4] = 1;
					} else {
						roundStats[4] = 0;
					}
				}

				checkPauseRequest();
				return;

			case 39:
			case 42:
				this.fighters[1].health = -1;
				drawStage();
				this.fighters[0].paint();
				this.fighters[0].update();
				updateSprites();

				if (this.mode < 4) {
					if (this.mode == 1 && this.progressCount < roundStats[0]) {
						++this.progressCount;
					} else if (this.mode == 2 && this.progressCount < roundStats[1]) {
						this.progressCount += 2;
					} else if (this.mode > 2 && this.progressCount < roundStats[this.mode - 1]) {
						this.progressCount += 500;
					} else {
						++this.mode;

						if (this.mode == 5) {
							this.progressCount = 40;
						} else {
							this.progressCount = 0;
						}
					}
				} else if (this.progressCount - 16 > 0) {
					this.progressCount -= 16;
				} else {
					this.progressCount = 0;
				}

				this.graphics.setClip(0, 0, 128, 160);

				for (this.tempValue = 0; this.tempValue < 4; ++this.tempValue) {
					if (this.tempValue == 0 && this.screenId == 39) {
						drawBytes(textTable[96], 1, 24, 38 + this.tempValue * 15, 20);
					} else if (this.tempValue == 0 && this.screenId == 42) {
						drawBytes(textTable[97], 1, 24, 38 + this.tempValue * 15, 20);
					} else {
						drawBytes(textTable[97 + this.tempValue], 1, 24, 38 + this.tempValue * 15, 20);
					}

					if (this.tempValue == this.mode - 1 && this.mode < 4) {
						this.tempValue2 = this.progressCount;
					} else if (this.tempValue > this.mode - 1) {
						this.tempValue2 = 0;
					} else {
						this.tempValue2 = roundStats[this.tempValue];
					}

					if (this.tempValue == 1) {
						drawText("" + this.tempValue2 + "%", 1, 104, 38 + this.tempValue * 15, 24);
					} else {
						drawText("" + this.tempValue2, 1, 104, 38 + this.tempValue * 15, 24);
					}
				}

				if (this.mode == 4) {
					if (!tallyAdded) {
						scores[0] += roundStats[3];
						tallyAdded = true;
					}
					hudFlags = 511;
					this.tempValue = roundStats[4];
					drawBytes(textTable[95], 1, 24, 113, 20);
					drawBytes(textTable[101 + this.tempValue], 0, 104 + this.progressCount, 117, 24);
					this.hudSprite.setAnimation(14);
					this.hudSprite.jumpToFrame(this.tempValue);
					this.hudSprite.drawFrame(104 + this.progressCount + 5, 124, false);

					if (this.progressCount == 0 && (this.animCounter < 0 || (this.heldKeys & ~this.prevHeldKeys & 36864) != 0)) {
						if (!tallyAdded) {
							scores[0] += roundStats[3];
							tallyAdded = true;
						}

						this.screenId = 33;
					}
				} else if ((this.heldKeys & ~this.prevHeldKeys & 36864) != 0) {
					this.mode = 4;
					this.progressCount = 0;
					this.animCounter = -1;
					hudFlags = 511;
				}

				drawHud();
				checkPauseRequest();
				return;

			case 41:
				fighterDistance = 64;
				this.fighters[1].x = this.fighters[0].x + fighterDistance;
				this.fighters[1].facingRight = false;
				this.fighters[1].frame.facingRight = true;

				if (this.fighters[0].isCpu) {
					this.fighters[0].runAi();
				} else {
					this.fighters[0].readKeys();
				}

				drawStage();
				this.fighters[0].paint();
				updateSprites();
				this.fighters[1].hitStreak = 0;
				checkProjectileHits(this.fighters[0]);
				this.tempValue = hitOrStun(this.fighters[0].frame);

				if (this.freezeOwner == null) {
					this.fighters[0].update();
					this.fighters[0].pendingHits = 0;
					this.fighters[0].power = 0;
				} else if (this.freezeOwner == this.fighters[0]) {
					this.fighters[0].update();
					this.fighters[0].pendingHits = 0;
					this.fighters[0].power = 0;
				}

				if (this.animCounter == 60 && !bonusStarted) {
					playBgm(0, 1, 100);
				} else if (this.animCounter > 20 && !bonusStarted) {
					drawBytes(textTable[62], 0, 64, 80, 33);
				} else if (this.animCounter > 0 && !bonusStarted) {
					this.graphics.setClip(0, 0, 128, 160);
					this.hudSprite.palette = 0;
					this.hudSprite.setAnimation(1);
					this.hudSprite.drawFrame(64, 80, false);
				} else if (this.animCounter == 0) {
					if (!bonusStarted) {
						bonusStarted = true;
					}

					if (spawnInterval > 10) {
						--spawnInterval;
					}

					this.animCounter = spawnInterval;

					if (randomInRange(0, 100) > 50) {
						spawnSprite(this.fighters[1], cameraX + 128, 99, randomInRange(2, 4), 0, 0, 3, 55);
					} else {
						spawnSprite(this.fighters[1], cameraX + 128, 99, randomInRange(1, 3), 0, 2, 4, 55);
					}

					++bonusSpawns;
				}

				if (this.tempValue > 0) {
					bonusHits += this.tempValue;
					--spawnInterval;
					setMessage(0, bonusHits > 1 ? 71 : 68);
				}

				if (bonusStarted && this.secondTick && roundTimer > 0) {
					--roundTimer;
					hudFlags |= 64;
				}

				drawHud();

				if (this.animCounter > 0 && !bonusStarted) {
					drawMenuKeyHint();
				}

				if (roundTimer <= 0) {
					for (this.tempValue = 0; this.tempValue < 15; ++this.tempValue) {
						if (particleFlags[this.tempValue] == 55) {
							this.effects[this.tempValue].setAnimation(particleHitAnim[this.tempValue]);
							particleFlags[this.tempValue] &= -5;
							particleVX[this.tempValue] = 0;
							particleVY[this.tempValue] = 0;
						}
					}

					playBgm(3, 1, 100);
					this.fighters[0].reset(false);
					this.fighters[0].roundResult = 1;
					this.mode = 1;
					this.progressCount = 0;
					tallyAdded = false;
					this.screenId = 42;
					roundStats[0] = bonusHits;
					roundStats[1] = bonusHits * 100 / bonusSpawns;
					roundStats[2] = bonusHits == bonusSpawns ? 1200 : 0;
					roundStats[3] = bonusHits * 2000 + roundStats[2];

					if (roundStats[3] >= 19000) {
						roundStats[4] = 5;
					} else if (roundStats[3] >= 16000) {
						roundStats[4] = 4;
					} else if (roundStats[3] >= 13000) {
						roundStats[4] = 3;
					} else if (roundStats[3] >= 11000) {
						roundStats[4] = 2;
					} else if (roundStats[3] >= 8000) {
						roundStats[4] = 1;
					} else {
						roundStats[4] = 0;
					}
				}

				checkPauseRequest();
				return;

			case 45:
				drawStage();
				this.paintOrder[0].paint();
				this.paintOrder[1].paint();
				this.fighters[0].update();
				this.fighters[1].update();

				if (this.mode < 5) {
					this.screenTimer = this.clock + 5000L;

					if (this.progressCount + 500 < roundStats[this.mode - 1]) {
						this.progressCount += 500;
					} else {
						++this.mode;

						if (this.mode == 5) {
							this.progressCount = 40;
						} else {
							this.progressCount = 0;
						}

						if (this.mode == 2) {
							hudFlags = 511;
						} else if (this.mode == 4) {
							hudFlags = 511;
						} else if (this.mode == 5) {
							// scores[0] gains the total once; tallyAdded guards against adding
							// it again on the skip path.
							scores[0] += roundStats[4];
							hudFlags = 511;
							tallyAdded = true;
						}
					}
				} else if (this.progressCount - 16 > 0) {
					this.progressCount -= 16;
				} else {
					this.progressCount = 0;
				}

				this.graphics.setClip(0, 0, 128, 160);

				for (this.tempValue = 0; this.tempValue < 5; ++this.tempValue) {
					drawBytes(textTable[90 + this.tempValue], 1, 24, 38 + this.tempValue * 15, 20);

					if (this.tempValue == this.mode - 1 && this.mode < 5) {
						this.tempValue2 = this.progressCount;
					} else if (this.tempValue > this.mode - 1) {
						this.tempValue2 = 0;
					} else {
						this.tempValue2 = roundStats[this.tempValue];
					}

					drawText(this.tempValue2 + "", 1, 104, 38 + this.tempValue * 15, 24);
				}

				if (this.mode == 5) {
					this.tempValue = roundStats[5];
					drawBytes(textTable[95], 1, 24, 113, 20);
					String gradeText;
					drawText(gradeText = new String(textTable[101 + this.tempValue]), 0, 104 + this.progressCount, 117, 24);
					this.graphics.setClip(0, 0, 128, 160);
					this.hudSprite.palette = 0;
					this.hudSprite.setAnimation(14);
					this.hudSprite.jumpToFrame(this.tempValue);
					this.hudSprite.drawFrame(104 + this.progressCount + 5, 124, false);

					if (this.progressCount == 0 && (this.clock > this.screenTimer || (this.heldKeys & ~this.prevHeldKeys & 4231168) != 0)) {
						this.screenId = 33;
					}

					savedRunScore = scores[0];
				} else if ((this.heldKeys & ~this.prevHeldKeys & 36864) != 0) {
					this.mode = 5;
					this.progressCount = 0;
					this.animCounter = -1;

					if (!tallyAdded) {
						scores[0] += roundStats[4];
					}

					hudFlags = 511;
				}

				drawHud();
				return;

			case 47:
				this.graphics.setClip(0, 0, 128, 160);
				this.graphics.setColor(0);
				this.graphics.fillRect(0, 0, 128, 160);
				drawProgressBar(10);
				// Restores the timeSetting that the tutorial parked, then hands over to the loader
				// in case 4.
				this.timeSetting = savedTimeSetting;
				unloadStage();
				this.screenId = 4;
				this.mode = 0;
				return;

			case 50:
			case 64:
				if ((this.heldKeys & ~this.prevHeldKeys & 32770) != 0) {
					this.confirmRow = (this.confirmRow + 1) % 2;
				} else if ((this.heldKeys & ~this.prevHeldKeys & 513) != 0) {
					--this.confirmRow;

					if (this.confirmRow < 0) {
						this.confirmRow = 1;
					}
				} else if ((this.heldKeys & ~this.prevHeldKeys & 6295568) != 0) {
					// Row 0 confirms: screen 50 sets screenId -1, and screen 64 returns through
					// the loader to the main menu. Row 1, or mask 2097152, returns to returnScreen
					// and restores the saved previous screen.
					if (this.confirmRow == 0 && (this.heldKeys & ~this.prevHeldKeys & 2097152) == 0) {
						if (this.screenId == 50) {
							this.screenId = -1;
							return;
						}

						this.nextScreenId = -1;
						this.screenId = 47;
						this.freezeOwner = null;
						playSfx(1, 1, 100, 10);
					} else if (this.confirmRow == 1 || (this.heldKeys & ~this.prevHeldKeys & 2097152) != 0) {
						if (this.returnScreen == 2 || this.returnScreen == 3) {
							this.dialogFrames = 0;
							this.menuOpenLevel = 0;
							resetKeyFlags();
						}

						this.screenId = this.returnScreen;
						this.returnScreen = this.savedReturnScreen;
						return;
					}
				}

				// Here redrawUnderDialog marks a one-time redraw of the screen underneath the dialog.
				if (redrawUnderDialog) {
					this.menuOpenLevel = 0;

					if (this.returnScreen == 6) {
						drawMainMenu();
					} else if (this.returnScreen == 2) {
						drawIngameMenu();
						hudFlags = 511;
					} else if (this.returnScreen == 3) {
						drawTrainingMenu();
						hudFlags = 511;
					}

					redrawUnderDialog = false;
				}

				// dialogFrames grows every frame. The box is cleared from the second frame on, and
				// text is drawn from the third.
				if (this.dialogFrames >= 2) {
					this.graphics.setColor(0);

					if (this.screenId == 50) {
						this.graphics.fillRect(0, 102, 128, 32);
					} else {
						this.graphics.fillRect(0, 97, 128, 43);
					}
				}

				if (this.dialogFrames >= 3) {
					int menuY;

					if (this.screenId == 50 || this.screenId == -1) {
						this.tempBytes = textTable[158];
					} else {
						this.tempBytes = textTable[159];
					}

					menuY = this.screenId != 50 ? 101 : 106;
					drawBytes(this.tempBytes, 1, 12, menuY, 20);
					drawBytes(textTable[156], 1, 100, menuY + 1, 20);
					drawBytes(textTable[157], 1, 100, menuY + 11 + 1, 20);
					this.graphics.setColor(16777215);
					drawDirectionArrow(86, menuY + 7 + this.confirmRow * 11);
					this.tempBytes = null;
					this.drawSoftKeyIcons(true, true);
				}

				++this.dialogFrames;
				break;

			case 51:
				splitTime();
				this.titleText = new String(textTable[114]) + pad2(splitHours) + new String(textTable[113]) + pad2(splitMinutes) + new String(textTable[113]) + pad2(splitSeconds);
				this.subtitleText = new String(textTable[115]) + this.challengeScore;
				new StringBuffer().append(new String(textTable[116])).append(padNumber(highScores[0])).toString();

				if (gameMode == 0 && scores[0] > highScores[0]) {
					newBest = true;
					new StringBuffer().append(new String(textTable[116])).append(padNumber(scores[0])).toString();
				} else if (gameMode == 2 && this.challengeScore > rankingWins[0]) {
					newBest = true;
					new StringBuffer().append(new String(textTable[116])).append(this.challengeScore).append(" ").append(new String(textTable[this.challengeScore > 1 ? 204 : 205])).toString();
				}

				entryName = new String(textTable[119]);
				nameCursor = 0;
				this.screenId = 52;
				this.freezeOwner = null;

			case 52:
				this.graphics.setClip(0, 0, 128, 160);
				this.graphics.setColor(0);
				this.graphics.fillRect(0, 0, 128, 160);
				setThemeColor();
				this.graphics.fillRect(0, 17, 128, 22);
				this.graphics.drawImage(backImage, cameraX, 39, 20);
				this.graphics.setColor(0);
				this.graphics.fillRect(0, 143, 128, 17);
				this.graphics.setClip(0, 0, 128, 160);
				int nameLeft = 64 - measureText(entryName, 1) / 2;
				int nameCursorX = nameLeft + (measureText(entryName.substring(0, nameCursor), 1) + measureText(entryName.substring(nameCursor, nameCursor + 1), 1) / 2);
				this.effects[12].drawFrame(nameCursorX, 127 + 4, false);
				this.effects[13].drawFrame(nameCursorX, 127, false);
				drawBytes(textTable[107], 0, 64, 3, 17);
				this.hudSprite.jumpAndMeasure(0);
				this.hudSprite.setAnimation(5);
				this.hudSprite.jumpToFrame(characterIds[0]);
				this.hudSprite.drawFrame(128 - this.hudSprite.frameWidth / 2, 22, false);
				drawText(this.titleText, 1, 64, 50, 17);
				drawText(this.subtitleText, 1, 64, 63, 17);

				if (gameMode == 0) {
					drawText(new String(textTable[116]) + " " + scores[0], 1, 64, 76, 17);
				}

				if (newBest) {
					drawBytes(textTable[117], 1, 64, 89, 17);
				}

				drawBytes(textTable[118], 1, 64, 102, 17);
				drawText(entryName, 1, 64, 122, 17);
				drawSoftKeys(82, 83);

				if ((this.heldKeys & ~this.prevHeldKeys & 8200) != 0) {
					nameCursor = (nameCursor + 1) % 5;
				} else if ((this.heldKeys & ~this.prevHeldKeys & 2052) != 0) {
					--nameCursor;

					if (nameCursor < 0) {
						nameCursor = 4;
					}
				} else if ((this.heldKeys & ~this.prevHeldKeys & 513) != 0) {
					charBuffer[0] = entryName.charAt(nameCursor);
					charBuffer[0]--;

					if (charBuffer[0] < 'A') {
						charBuffer[0] = '_';
					}

					if (charBuffer[0] + 1 == 95) {
						charBuffer[0] = 'Z';
					}

					entryName = entryName.substring(0, nameCursor) + new String(charBuffer) + entryName.substring(nameCursor + 1, entryName.length());
				} else if ((this.heldKeys & ~this.prevHeldKeys & 32770) != 0) {
					charBuffer[0] = entryName.charAt(nameCursor);
					charBuffer[0]++;

					if (charBuffer[0] - 1 == 95) {
						charBuffer[0] = 'A';
					}

					if (charBuffer[0] > 'Z') {
						charBuffer[0] = '_';
					}

					entryName = entryName.substring(0, nameCursor) + new String(charBuffer) + entryName.substring(nameCursor + 1, entryName.length());
				}

				if ((this.heldKeys & ~this.prevHeldKeys & 4194304) != 0) {
					entryName += ' ';
					entryName = entryName.replace('_', ' ');

					if (gameMode == 0) {
						// Insertion keeps the table sorted: entries from rankSlot onward shift
						// down one slot, and the tenth entry is dropped.
						for (int slot = 9; slot > rankSlot; slot--) {
							highScoreNames[slot] = highScoreNames[slot - 1];
							highScores[slot] = highScores[slot - 1];
							highScoreCharacters[slot] = highScoreCharacters[slot - 1];
						}

						highScoreNames[rankSlot] = entryName;
						highScores[rankSlot] = scores[0];

						if (highScores[rankSlot] > 999999) {
							highScores[rankSlot] = 999999;
						}

						highScoreCharacters[rankSlot] = (byte)characterIds[0];
						rankingPage = 0;
					} else {
						for (int slot = 9; slot > rankSlot; slot--) {
							rankingNames[slot] = rankingNames[slot - 1];
							rankingWins[slot] = rankingWins[slot - 1];
							rankingCharacters[slot] = rankingCharacters[slot - 1];
						}

						rankingNames[rankSlot] = entryName;
						rankingWins[rankSlot] = (char)this.challengeScore;

						if (rankingWins[rankSlot] > 255) {
							rankingWins[rankSlot] = 255;
						}

						rankingCharacters[rankSlot] = (byte)characterIds[0];
						// rankingPage selects the ranking page to show: 0 for scores, 2 for counts.
						rankingPage = 2;
					}

					entryName = null;
					saveStats();
					rankingSlide = 4;
					returnScreen = screenId;
					screenId = 14;
				}

				if ((this.heldKeys & ~this.prevHeldKeys & 2097152) != 0) {
					if (returnToDifficultySelect) {
						modeTitle = new String(textTable[1 + gameMode]);
						this.screenId = 7;
					} else {
						this.screenId = 5;
					}

					returnToDifficultySelect = false;
					this.challengeScore = 0;
					return;
				}

				break;

			case 53:
			case 54:
				this.graphics.setClip(0, 0, 128, 160);
				drawMenuBackground();
				drawLayer.setAnimation(15);
				drawLayer.jumpToFrame(characterIds[0]);
				drawLayer.palette = this.palettes[0];

				if (this.screenId == 53) {
					drawLayer.drawFrame(27, -26, false);
					drawBytes(textTable[160], 1, 64, 56, 17);
					byte[] storyText;
					wrapText(storyText = (new String(textTable[19 + this.difficultyLevel]) + new String(textTable[161]) + new String(textTable[162]) + new String(textTable[163]) + new String(textTable[164]) + new String(textTable[165])).getBytes(), 1, 122, 80);
					drawAligned(wrappedText, wrappedLength, 1, 64, 68, 17);
					drawBytes(textTable[156], 1, 57, 118, 20);
					drawBytes(textTable[157], 1, 57, 129, 20);
					this.graphics.setColor(16777215);
					drawDirectionArrow(41, 118 + this.confirmRow * 11 + 6);

					if ((this.heldKeys & ~this.prevHeldKeys & 32770) != 0) {
						this.confirmRow = (this.confirmRow + 1) % 2;
					} else if ((this.heldKeys & ~this.prevHeldKeys & 513) != 0) {
						--this.confirmRow;

						if (this.confirmRow < 0) {
							this.confirmRow = 1;
						}
					} else if ((this.heldKeys & ~this.prevHeldKeys & 6295580) != 0) {
						// The next-difficulty option saves difficulty + 1, then goes through game
						// over (36) with returnToDifficultySelect set. Screen 36 then returns to difficulty select
						// with the new level highlighted.
						if (this.confirmRow == 0) {
							loadStats();
							++this.difficultyLevel;
							saveStats();
							keepScore = true;
							this.cursorRow = this.difficultyLevel;
							this.animCounter = -1;
							returnToDifficultySelect = true;
							this.screenId = 36;
							this.freezeOwner = null;
							resetState();
							this.mode = 1;

							if (tutorialEnabled) {
								tutorialActive = true;
								stepsCleared = 0;
							}

							return;
						} else {
							this.animCounter = -1;
							this.screenId = 36;
							return;
						}
					}
				} else {
					drawLayer.drawFrame(27, 2, false);
					drawBytes(textTable[160], 1, 64, 84, 17);
					drawBytes(textTable[166], 1, 64, 96, 17);
					drawBytes(textTable[167], 1, 64, 108, 17);
					drawBytes(textTable[168], 1, 64, 120, 17);

					if ((this.heldKeys & ~this.prevHeldKeys & 6295580) != 0) {
						this.nextScreenId = awardUnlocks();
						this.animCounter = -1;
						this.screenId = 36;
					}
				}

				drawSoftKeys(-1, 83);
				return;

			case 55:
			case 56:
			case 57:
				this.graphics.setClip(0, 0, 128, 160);
				this.graphics.setColor(0);
				this.graphics.fillRect(0, 0, 128, 160);
				this.graphics.setClip(0, 17, 128, 126);
				drawMenuBackground();
				drawLayer.setAnimation(17);

				if (this.screenId == 57) {
					drawLayer.jumpToFrame(5);
					drawLayer.drawFrame(45, 103, false);
					drawLayer.jumpToFrame(6);
					drawLayer.drawFrame(87, 103, false);
					drawBytes(textTable[197], 1, 64, 71, 17);
				} else {
					if (this.screenId == 55) {
						drawLayer.jumpToFrame(5);
					} else {
						drawLayer.jumpToFrame(6);
					}

					drawLayer.drawFrame(64, 90, false);
					drawBytes(textTable[196], 1, 64, 82, 17);
				}

				drawSoftKeys(-1, 83);

				if ((this.heldKeys & ~this.prevHeldKeys & 4198428) != 0) {
					if (gameMode == 0 || gameMode == 2) {
						if (this.difficultyLevel < 2) {
							this.screenId = 53;
						} else {
							this.screenId = 54;
						}
					} else {
						this.screenId = 8;
					}

					return;
				}

				break;

			case 58:
				++this.menuLevel;
				drawMenuBackground();

				for (int row = 0; row < 2; row++) {
					int textIndex = 200 + row;
					int textWidth = measureBytes(textTable[textIndex], 1);

					if (row == this.cursorRow) {
						drawLayer.setAnimation(6);
						drawLayer.jumpToFrame(blinkTick % 5 < 2 ? 0 : 1);
						drawLayer.facingRight = true;
						drawLayer.drawFrame((128 - textWidth - 50) / 2, 80 + row * 12 - 6 - 6, false);
						drawLayer.facingRight = false;
						drawLayer.jumpToFrame(blinkTick % 5 < 2 ? 0 : 1);
						drawLayer.drawFrame((128 + textWidth + 50) / 2 + 2, 80 + row * 12 - 6 - 6, false);
						drawLayer.facingRight = true;
					}

					drawBytes(textTable[textIndex], 1, 64, 80 + row * 12 - 6, 3);
				}

				drawSoftKeys(18, 84);

				if ((this.heldKeys & ~this.prevHeldKeys & 2097152) != 0) {
					this.screenId = 5;
					playSfx(1, 1, 100, 10);
					return;
				} else if ((this.heldKeys & ~this.prevHeldKeys & 33283) != 0) {
					this.cursorRow = (this.cursorRow + 1) % 2;
					return;
				} else if ((this.heldKeys & ~this.prevHeldKeys & 4198416) != 0) {
					if (this.cursorRow == 0) {
						this.screenId = 59;
						return;
					} else {
						loadRecord(true, gameMode == 0 ? 2 : 3);
						playSfx(1, 1, 100, 10);
						return;
					}
				}

				break;

			case 59:
				drawMenuBackground();
				this.graphics.setClip(0, 0, 128, 160);
				this.graphics.setColor(0);
				this.graphics.fillRect(0, this.tempValue = 106, 128, 48);
				drawBytes(textTable[202], 1, 64, this.tempValue + 12 - 4, 1);
				drawBytes(textTable[203], 1, 64, this.tempValue + 24 - 4, 1);
				drawSoftKeys(80, 79);

				if ((this.heldKeys & ~this.prevHeldKeys & 2097152) != 0) {
					this.screenId = 58;
					return;
				} else if ((this.heldKeys & ~this.prevHeldKeys & 4194304) != 0) {
					scores[1] = scores[0] = this.challengeScore = 0;
					saveRecord(false, gameMode == 0 ? 2 : 3);
					modeTitle = new String(textTable[1 + gameMode]);
					this.screenId = 7;
					playSfx(1, 1, 100, 10);
					return;
				}

				break;

			case 65:
				this.graphics.setColor(0);
				this.graphics.setClip(0, 0, 128, 160);
				this.graphics.fillRect(0, 0, 128, 160);

				for (int tileX = 0; tileX < 128; tileX += images[10].getWidth()) {
					this.graphics.drawImage(images[10], tileX, 160 - images[10].getHeight(), 20);
				}

				for (this.tempValue = 0; this.tempValue < 12; ++this.tempValue) {
					this.tempValue2 = 8 + this.tempValue * 10;
					this.effects[this.tempValue].drawFrame(this.tempValue2, 157 - 4, false);
				}

				this.graphics.drawImage(images[9], (128 - images[9].getWidth()) / 2, 4, 20);
				this.graphics.fillRect(0, 140, 128, 20);
				++this.screenTimer;

				if (this.screenTimer % 6L != 0L) {
					drawBytes(textTable[214], 1, 64, 143, 17);
				}

				if ((this.heldKeys & ~this.prevHeldKeys) != 0) {
					this.images[9] = null;
					this.images[10] = null;
					System.gc();
					this.returnScreen = this.screenId;
					this.nextScreenId = -1;
					this.screenId = 5;
					this.cursorRow = this.mode = 0;
					return;
				}

				break;
		}
	}

	public final void resumeFromPause() {
		if(Battle.appPaused) {
			Battle.appPaused = false;
			Battle.hudFlags = 511;
			setFullScreenMode(true);
		}

		repaint();
	}

	public final void requestPause() {
		Battle.appPaused = true;
	}

	public final void run() {
		setCommandListener(null);
		setFullScreenMode(true);
		this.initResources();
		this.initPending = false;
		Battle.random = new Random(System.currentTimeMillis());
		// Setting screenId to -1 ends the loop, after which resources are released and the app
		// is destroyed.
		while(Battle.screenId != -1) {
			Thread.yield();
			Battle.frameStartTime = System.currentTimeMillis();
			if(!Battle.appPaused) {
				repaint();
				serviceRepaints();
			}

			// these screens run without the frame delay
			if(Battle.screenId >= 19 && Battle.screenId <= 25 || Battle.screenId == 61) {
				continue;
			}

			// hold each frame for at least 83 ms
			while(System.currentTimeMillis() - Battle.frameStartTime < 83L) {
				Thread.yield();
			}
		}

		this.releaseImages();
		cMIDlet.instance.destroyApp(true);
	}

	public final void showNotify() {
		Battle.redrawUnderDialog = true;
		long now = System.currentTimeMillis();
		this.lastFrameTime = now;
		this.lastRepaintTime = now;
		Battle.shakeUntil = now;
		Battle.clock = now;
		Battle.frameStartTime = now;
		Battle.resetKeyFlags();
		Battle.menuOpenLevel = 1;
		Battle.hudFlags = 511;
		if(Battle.screenId == 18 || Battle.screenId == 30 || Battle.screenId == 29 || Battle.screenId == 38 || Battle.screenId == 39 || Battle.screenId == 41 || Battle.screenId == 42 || Battle.screenId == 32 || Battle.screenId == 45) {
			Battle.pauseOnResume = true;
			Battle.cursorRow = 0;
		}

		switch(Battle.screenId) {
			case 6: {
				Battle.playBgm(2, 1, 100);
				break;
			}
			case 8:
			case 9:
			case 10: {
				Battle.playBgm(1, -1, 100);
				break;
			}
			case 29: {
				Battle.playBgm(0, 1, 80);
				break;
			}
			default: {
				break;
			}
		}

		if(Battle.screenId == 50 || Battle.screenId == 64) {
			Battle.confirmRow = 1;
		}

		this.resumeFromPause();
	}

	public final void hideNotify() {
		Battle.stopAllSounds();
		this.requestPause();
		Battle.resetKeyFlags();
	}

	public final void paint(Graphics graphics0) {
		if(this.initPending) {
			return;
		}

		if(Battle.appPaused) {
			return;
		}

		Battle.graphics = graphics0;
		try {
			this.updateFrame();
		}
		catch(Exception e) {
			e.printStackTrace();
			e.getMessage();
		}
	}

	public static final int randomInRange(int min, int max) {
		if(max == min) {
			return max;
		}

		// The raw random value is also left in randomValue.
		Battle.randomValue = Battle.random.nextInt();
		if(Battle.randomValue < 0) {
			Battle.randomValue *= -1;
		}

		return min + Battle.randomValue % (max - min);
	}

	public final void saveRecord(boolean resumable, int slot) {
		try {
			this.tempValue = 1;
			this.tempValue2 = 0;
			while(this.tempValue2 < 4) {
				Battle.saveBuffer[this.tempValue++] = (byte)this.randomOpponents[this.tempValue2];
				++this.tempValue2;
			}

			Battle.saveBuffer[this.tempValue++] = ((byte)Battle.storyStage);
			Battle.saveBuffer[this.tempValue++] = ((byte)Battle.characterIds[0]);
			Battle.saveBuffer[this.tempValue++] = ((byte)this.palettes[0]);
			Battle.saveBuffer[this.tempValue++] = ((byte)Battle.characterIds[1]);
			Battle.saveBuffer[this.tempValue++] = ((byte)this.palettes[1]);
			Battle.saveBuffer[this.tempValue++] = ((byte)this.continuesLeft);
			Battle.saveBuffer[this.tempValue++] = ((byte)Battle.timeSetting);
			Battle.saveBuffer[this.tempValue++] = ((byte)Battle.roundSetting);
			Battle.saveBuffer[this.tempValue++] = (Battle.autoGuard ? (byte)1 : (byte)0);
			Battle.saveBuffer[this.tempValue++] = (Battle.fullPowerStart ? (byte)1 : (byte)0);
			Battle.saveBuffer[this.tempValue++] = (Battle.tutorialEnabled ? (byte)1 : (byte)0);
			// totalPlaySeconds is stored big-endian over four bytes and reassembled in loadRecord with &
			// 255 on each byte to avoid sign extension.
			Battle.saveBuffer[this.tempValue++] = ((byte)((Battle.totalPlaySeconds & -16777216) >> 24));
			Battle.saveBuffer[this.tempValue++] = ((byte)((Battle.totalPlaySeconds & 16711680) >> 16));
			Battle.saveBuffer[this.tempValue++] = ((byte)((Battle.totalPlaySeconds & 65280) >> 8));
			Battle.saveBuffer[this.tempValue++] = ((byte)(Battle.totalPlaySeconds & 255));
			Battle.saveBuffer[this.tempValue++] = ((byte)Battle.challengeScore);
			// slot 2 also keeps the running round state
			if(slot == 2) {
				Battle.saveBuffer[this.tempValue++] = ((byte)(Battle.scores[0] >> 24 & 255));
				Battle.saveBuffer[this.tempValue++] = ((byte)(Battle.scores[0] >> 16 & 255));
				Battle.saveBuffer[this.tempValue++] = ((byte)(Battle.scores[0] >> 8 & 255));
				Battle.saveBuffer[this.tempValue++] = ((byte)(Battle.scores[0] & 255));
				Battle.saveBuffer[this.tempValue++] = ((byte)this.roundNumber);
				Battle.saveBuffer[this.tempValue++] = this.roundsWon[0];
				Battle.saveBuffer[this.tempValue++] = this.roundsWon[1];
				Battle.saveBuffer[this.tempValue++] = ((byte)Battle.fighters[0].power);
				Battle.saveBuffer[this.tempValue++] = ((byte)Battle.fighters[1].power);
			}
			else {
				Battle.saveBuffer[this.tempValue++] = ((byte)Battle.fighters[0].health);
				Battle.saveBuffer[this.tempValue++] = ((byte)Battle.difficultyLevel);
			}

			RecordStore store = RecordStore.openRecordStore("ROK", true);
			if(slot == 3 && store.getNumRecords() == 1) {
				Battle.saveBuffer[0] = 0;
				store.addRecord(Battle.saveBuffer, 0, Battle.saveBuffer.length);
			}

			Battle.saveBuffer[0] = (byte)(resumable ? 1 : 0);
			if(store.getNumRecords() == slot - 1) {
				store.addRecord(Battle.saveBuffer, 0, Battle.saveBuffer.length);
			}
			else {
				store.setRecord(slot, Battle.saveBuffer, 0, Battle.saveBuffer.length);
			}

			store.closeRecordStore();
		}
		catch(Exception e) {
		}
	}

	public final boolean loadRecord(boolean apply, int slot) {
		boolean result = false;
		try {
			RecordStore store;
			if((store = RecordStore.openRecordStore("ROK", true)).getNumRecords() < slot) {
				result = false;
			}
			else {
				Battle.saveBuffer = store.getRecord(slot);
				this.tempValue = 0;
				result = Battle.saveBuffer[this.tempValue++] == 1;
				if(apply) {
					this.tempValue2 = 0;
					while(this.tempValue2 < 4) {
						this.randomOpponents[this.tempValue2] = Battle.saveBuffer[this.tempValue++];
						++this.tempValue2;
					}

					Battle.storyStage = Battle.saveBuffer[this.tempValue++];
					Battle.characterIds[0] = Battle.saveBuffer[this.tempValue++];
					this.palettes[0] = Battle.saveBuffer[this.tempValue++];
					Battle.characterIds[1] = Battle.saveBuffer[this.tempValue++];
					this.palettes[1] = Battle.saveBuffer[this.tempValue++];
					this.continuesLeft = Battle.saveBuffer[this.tempValue++];
					Battle.timeSetting = Battle.saveBuffer[this.tempValue++];
					Battle.roundSetting = Battle.saveBuffer[this.tempValue++];
					Battle.autoGuard = Battle.saveBuffer[this.tempValue++] == 1;
					Battle.fullPowerStart = Battle.saveBuffer[this.tempValue++] == 1;
					Battle.tutorialEnabled = (Battle.saveBuffer[this.tempValue++] == 1);
					Battle.tutorialActive = Battle.tutorialEnabled;
					Battle.totalPlaySeconds = 0;
					Battle.totalPlaySeconds |= (Battle.saveBuffer[this.tempValue++] & 255) << 24;
					Battle.totalPlaySeconds |= (Battle.saveBuffer[this.tempValue++] & 255) << 16;
					Battle.totalPlaySeconds |= (Battle.saveBuffer[this.tempValue++] & 255) << 8;
					Battle.totalPlaySeconds |= Battle.saveBuffer[this.tempValue++] & 255;
					Battle.challengeScore = Battle.saveBuffer[this.tempValue++];
					if(slot == 2) {
						Battle.scores[0] = (Battle.saveBuffer[this.tempValue++] & 127) << 24 | (Battle.saveBuffer[this.tempValue++] & 255) << 16 | (Battle.saveBuffer[this.tempValue++] & 255) << 8 | Battle.saveBuffer[this.tempValue++] & 255;
						this.roundNumber = Battle.saveBuffer[this.tempValue++];
						this.roundsWon[0] = Battle.saveBuffer[this.tempValue++];
						this.roundsWon[1] = Battle.saveBuffer[this.tempValue++];
						Battle.fighters[0].power = Battle.saveBuffer[this.tempValue++];
						Battle.fighters[1].power = Battle.saveBuffer[this.tempValue++];
						if(this.roundNumber > 0 || Battle.storyStage > 2) {
							Battle.tutorialActive = false;
						}
					}
					else {
						Battle.fighters[0].health = Battle.saveBuffer[this.tempValue++];
						this.carriedHealth = Battle.fighters[0].health;
						Battle.difficultyLevel = Battle.saveBuffer[this.tempValue++];
					}

					Battle.images[9] = null;
					Battle.images[10] = null;
					Battle.images[36] = null;
					Battle.images[37] = null;
					this.progressCount = 0;
					this.tempValue = 8;
					while(this.tempValue <= 35) {
						Battle.images[this.tempValue] = null;
						++this.tempValue;
					}

					// characterIds[1] of 7 or 8 starts the special round on screen 11; any other
					// value goes to screen 18.
					if(Battle.characterIds[1] != 7 && Battle.characterIds[1] != 8) {
						Battle.screenId = 18;
					}
					else {
						Battle.soloMode = true;
						Battle.screenId = 11;
						Battle.tutorialActive = false;
					}
				}
			}

			store.closeRecordStore();
			// This runs even when apply is false. Row is difficulty (0 to 3) and column is
			// storyStage (0 to 9); an index outside that range is swallowed by the catch.
			Battle.fighters[1].difficultyBonus = Battle.stageHandicaps[Battle.difficultyLevel][Battle.storyStage];
		}
		catch(Exception e) {
		}

		Battle.savedMatchLoaded = result;
		return result;
	}

	public final void saveStats() {
		try {
			int pos = 0;
			RecordStore store = RecordStore.openRecordStore("ROK", true);
			Battle.statsRecord[pos++] = ((byte)Battle.difficultyLevel);
			Battle.statsRecord[pos++] = ((byte)Battle.timeSetting);
			Battle.statsRecord[pos++] = ((byte)Battle.roundSetting);
			Battle.statsRecord[pos++] = (Battle.autoGuard ? (byte)1 : (byte)0);
			Battle.statsRecord[pos++] = (Battle.fullPowerStart ? (byte)1 : (byte)0);
			Battle.statsRecord[pos++] = (Battle.tutorialEnabled ? (byte)1 : (byte)0);
			Battle.statsRecord[pos++] = this.unlockFlags;
			Battle.statsRecord[pos++] = ((byte)(Battle.savedRunScore >> 24 & 255));
			Battle.statsRecord[pos++] = ((byte)(Battle.savedRunScore >> 16 & 255));
			Battle.statsRecord[pos++] = ((byte)(Battle.savedRunScore >> 8 & 255));
			Battle.statsRecord[pos++] = ((byte)(Battle.savedRunScore & 255));
			// hardModeCleared is sticky: once true it stays true, and otherwise it turns on when
			// clearedDifficulty is 2.
			Battle.hardModeCleared = Battle.hardModeCleared ? true : this.clearedDifficulty == 2;
			Battle.statsRecord[pos++] = ((byte)(Battle.hardModeCleared ? 1 : 0));
			Battle.entryBlink = 0;
			this.tempValue = 0;
			// each entry: 6 digits, 5-byte name, kind, char, 5-byte label, width
			while(this.tempValue < 10) {
				Battle.digitBuffer = this.padNumber(Battle.highScores[this.tempValue]).getBytes();
				this.tempValue2 = 0;
				while(this.tempValue2 < 6) {
					Battle.statsRecord[pos] = Battle.digitBuffer[this.tempValue2];
					++pos;
					++this.tempValue2;
				}

				Battle.nameBytes = Battle.highScoreNames[this.tempValue].getBytes();
				this.tempValue2 = 0;
				while(this.tempValue2 < 5) {
					Battle.statsRecord[pos] = Battle.nameBytes[this.tempValue2];
					++pos;
					++this.tempValue2;
				}

				Battle.statsRecord[pos] = Battle.highScoreCharacters[this.tempValue];
				++pos;
				Battle.statsRecord[pos++] = ((byte)Battle.rankingWins[this.tempValue]);
				Battle.nameBytes = Battle.rankingNames[this.tempValue].getBytes();
				this.tempValue2 = 0;
				while(this.tempValue2 < 5) {
					Battle.statsRecord[pos++] = Battle.nameBytes[this.tempValue2];
					++this.tempValue2;
				}

				Battle.statsRecord[pos++] = Battle.rankingCharacters[this.tempValue];
				++Battle.entryBlink;
				++this.tempValue;
			}

			if(store.getNumRecords() == 0) {
				store.addRecord(Battle.statsRecord, 0, Battle.statsRecord.length);
			}
			else {
				store.setRecord(1, Battle.statsRecord, 0, Battle.statsRecord.length);
			}

			store.closeRecordStore();
		}
		catch(Exception e) {
		}

		System.gc();
	}

	public final void loadStats() {
		try {
			int pos = 0;
			RecordStore store;
			if((store = RecordStore.openRecordStore("ROK", true)).getNumRecords() == 0) {
				Battle.firstRun = true;
				return;
			}

			Battle.firstRun = false;
			byte[] record = store.getRecord(1);
			store.closeRecordStore();
			Battle.difficultyLevel = record[pos++];
			Battle.timeSetting = record[pos++];
			Battle.roundSetting = record[pos++];
			Battle.autoGuard = record[pos++] == 1;
			Battle.fullPowerStart = record[pos++] == 1;
			Battle.tutorialEnabled = record[pos++] == 1;
			this.unlockFlags = record[pos++];
			// As in loadRecord, the sign bit of the top byte is cleared, so savedRunScore is never
			// negative after loading.
			int cursor = (record[pos++] & 127) << 24;
			cursor |= (record[pos++] & 255) << 16;
			cursor |= (record[pos++] & 255) << 8;
			Battle.savedRunScore = cursor | record[pos++] & 255;
			Battle.hardModeCleared = record[pos++] == 1;
			Battle.entryBlink = 0;
			this.tempValue = 0;
			while(this.tempValue < 10) {
				Battle.highScores[this.tempValue] = 0;
				// digits are stored as ASCII, most significant first
				int place = 100000;
				this.tempValue2 = 0;
				while(this.tempValue2 < 6) {
					Battle.digitBuffer[this.tempValue2] = ((byte)(record[pos] - 48));
					++pos;
					Battle.highScores[this.tempValue] += place * Battle.digitBuffer[this.tempValue2];
					place /= 10;
					++this.tempValue2;
				}

				Battle.highScoreNames[this.tempValue] = "";
				this.tempValue2 = 0;
				while(this.tempValue2 < 5) {
					Battle.nameBytes[this.tempValue2] = record[pos];
					++pos;
					++this.tempValue2;
				}

				String name = new String(Battle.nameBytes);
				Battle.highScoreNames[this.tempValue] = new StringBuffer().append(Battle.highScoreNames[this.tempValue]).append(name).toString();
				Battle.highScoreCharacters[this.tempValue] = record[pos];
				++pos;
				Battle.rankingWins[this.tempValue] = ((char)record[pos++]);
				Battle.rankingNames[this.tempValue] = "";
				this.tempValue2 = 0;
				while(this.tempValue2 < 5) {
					Battle.nameBytes[this.tempValue2] = record[pos++];
					++this.tempValue2;
				}

				Battle.rankingNames[this.tempValue] = new StringBuffer().append(Battle.rankingNames[this.tempValue]).append(new String(Battle.nameBytes)).toString();
				Battle.rankingCharacters[this.tempValue] = record[pos++];
				++Battle.entryBlink;
				++this.tempValue;
			}
		}
		catch(Exception e) {
		}

		System.gc();
	}

	public final void drawMenuKeyHint() {
		if((Battle.screenId == 29 || Battle.screenId == 38 || Battle.screenId == 41) && Battle.animCounter % 3 == 0) {
			this.drawSoftKeys(-1, 82);
			Battle.hudFlags = 511;
		}
	}

	public final void checkPauseRequest() {
		// The first test fires when bit 22 is set in heldKeys and clear in prevHeldKeys.
		if((Battle.heldKeys & ~Battle.prevHeldKeys & 4194304) != 0 || Battle.pauseOnResume || Battle.gameMode == 5 && Battle.trainingMenuPending) {
			// The current screen is kept in returnScreen, and the previous freezeOwner in savedLock, so
			// that drawPausedScene can tell which state to reset.
			Battle.returnScreen = Battle.screenId;
			Battle.savedLock = Battle.freezeOwner;
			Battle.freezeOwner = this;
			if(Battle.gameMode == 5) {
				Battle.screenId = 3;
				Battle.menuOpenLevel = 3;
			}
			else {
				Battle.screenId = 2;
				Battle.menuOpenLevel = 3;
			}

			this.drawStage();
			Battle.paintOrder[0].paint();
			Battle.paintOrder[1].paint();
			this.updateSprites();
			Battle.hudFlags = 511;
		}
	}

	public final void drawPausedScene() {
		this.drawStage();
		// On screens 50 and 64 the screen to return to is taken from savedReturnScreen instead of
		// returnScreen.
		if(Battle.returnScreen == 30 || Battle.returnScreen == 29 || Battle.returnScreen == 32 || Battle.returnScreen == 45 || (Battle.screenId == 50 || Battle.screenId == 64) && (Battle.savedReturnScreen == 30 || Battle.savedReturnScreen == 29 || Battle.savedReturnScreen == 32 || Battle.savedReturnScreen == 45)) {
			Battle.paintOrder[0].paint();
			Battle.paintOrder[1].paint();
		}
		else if(Battle.returnScreen == 38 || Battle.returnScreen == 39 || Battle.returnScreen == 41 || Battle.returnScreen == 42 || ((Battle.screenId == 50 || Battle.screenId == 64) && (Battle.savedReturnScreen == 38 || Battle.savedReturnScreen == 41 || Battle.savedReturnScreen == 42 || Battle.savedReturnScreen == 39))) {
			Battle.fighters[0].paint();
		}

		this.updateSprites();
		this.drawHud();
	}

	public final void drawDirectionArrow(int x, int y) {
		int dir;
		// arrowPointsLeft mirrors the arrow to point left; the fill uses whatever colour the caller
		// set.
		if((dir = this.arrowPointsLeft ? -1 : 1) == 1) {
			Battle.graphics.fillTriangle(x + 1 * dir, y - 5, x + 1 * dir, y + 5, x + 5 * dir + 1, y);
		}
		else {
			Battle.graphics.fillTriangle(x + 1 * dir + 1, y - 5, x + 1 * dir + 1, y + 5, x + 5 * dir, y);
		}

		Battle.graphics.setColor(4391423);
		Battle.graphics.drawLine(x, y - 5 - 1, x, y + 5 + 1);
		Battle.graphics.drawLine(x, y - 5 - 1, x + 6 * dir, y);
		Battle.graphics.drawLine(x, y + 5 + 1, x + 6 * dir, y);
	}

	public final void endPhase(boolean finished) {
		// For gameMode 6 an unfinished phase only moves from phase A to the bonus part;
		// finishing, or ending during the bonus part, leaves for screen 47.
		if(Battle.gameMode == 6) {
			if(!Battle.phaseBEnabled && !finished) {
				if(Battle.inPhaseA) {
					Battle.phaseBEnabled = true;
					Battle.inPhaseA = false;
					Battle.tutorialStepLimit = 4;
					Battle.tutorialStep = 0;
				}
			}
			else {
				Battle.phaseBEnabled = false;
				Battle.tutorialActive = false;
				Battle.showTutorialKeys = false;
				Battle.nextScreenId = -1;
				Battle.screenId = 47;
				this.mode = 0;
			}
		}
		else {
			Battle.effectId = -1;
			Battle.tutorialActive = false;
			Battle.showTutorialKeys = false;
			if(Battle.inPhaseA) {
				Battle.inPhaseA = false;
				Battle.phaseBEnabled = true;
				Battle.tutorialStep = -1;
			}
			else if(Battle.phaseBEnabled) {
				Battle.phaseBEnabled = false;
				this.mode = 0;
			}

			this.palettes[1] = Battle.savedRivalPalette;
			Battle.images[10] = null;
			Battle.images[37] = null;
			Battle.skipVsPanel = true;
			this.mode = 0;
			Battle.screenId = 19;
		}

		if(finished) {
			// A finished run puts back the life count held in savedTimeSetting.
			Battle.timeSetting = Battle.savedTimeSetting;
		}
	}

	public final void advanceTutorialStep() {
		++Battle.tutorialStep;
		// For characterIds[1] of 1 or 3 the bonus step 2 is skipped and counted in stepsCleared.
		if(Battle.phaseBEnabled && Battle.tutorialStep == 2 && (Battle.characterIds[1] == 3 || Battle.characterIds[1] == 1)) {
			++Battle.stepsCleared;
			++Battle.tutorialStep;
		}

		Battle.animCounter = 20;
		Battle.hudFlags = 511;
		if(Battle.inPhaseA) {
			// During phase A, fighter 0 power ramps through 0, 25, 50 and 100 as tutorialStep goes from 1
			// to 4.
			if(Battle.tutorialStep < 2) {
				Battle.fighters[0].power = 0;
				Battle.fighters[1].power = 0;
			}
			else if(Battle.tutorialStep == 2) {
				Battle.fighters[0].power = 25;
			}
			else if(Battle.tutorialStep == 3) {
				Battle.fighters[0].power = 50;
			}
			else if(Battle.tutorialStep == 4) {
				Battle.fighters[0].power = 100;
			}

			if(Battle.tutorialStep > 4 && Battle.phaseBEnabled) {
				Battle.inPhaseA = false;
				Battle.tutorialStep = 0;
				Battle.fighters[1].setKeyMapping(3);
				Battle.fighters[1].isCpu = false;
				Battle.tutorialStepLimit = 4;
			}
		}
		else if(Battle.phaseBEnabled) {
			Battle.fighters[1].setKeyMapping(3);
			if(Battle.tutorialStep != 1 && Battle.tutorialStep != 2) {
				Battle.fighters[1].isCpu = false;
			}
			else {
				Battle.fighters[1].isCpu = true;
			}

			if(Battle.tutorialStep > 0) {
				Battle.fighters[1].power = 100;
			}
		}

		// With cameraX 0 the fighters stand at 44 and 84; in bonus step 2 they move out to 23 and 105.
		Battle.fighters[0].x = Battle.cameraX + 28 + 16;
		Battle.fighters[1].x = Battle.cameraX + 100 - 16;
		if(Battle.phaseBEnabled && Battle.tutorialStep == 2) {
			Battle.fighters[0].x -= 21;
			Battle.fighters[1].x += 21;
			Battle.repositionPlayer = false;
		}

		// Reaching tutorialStepLimit ends the phase, and endPhase runs before cpuActionTimer is cleared.
		if(Battle.tutorialStep == Battle.tutorialStepLimit) {
			this.endPhase(true);
		}

		Battle.cpuActionTimer = 0;
	}

	public static final void clearTutorialStepFlags() {
		for(int i = 0; i < 9; ++i) {
			Battle.stepDone[i] = false;
		}

		Battle.cpuActionTimer = 0;
	}

	public static final void checkTutorialStep(int hitInput, int value, int source, boolean hit, Fighter fighter) {
		if(!Battle.tutorialActive) {
			return;
		}

		int hitLevel = hitInput & 7;
		// Flags are cleared first, so each call leaves at most one stepDone flag set.
		Battle.clearTutorialStepFlags();
		if(Battle.inPhaseA) {
			if(source != 0 || Battle.effectId != -1) {
				return;
			}
			// Each phase-A step accepts only its own hit level, and only while fighter 0 is in the matching
			// state.
			if(hitLevel == 1 && Battle.tutorialStep == 0 && Battle.fighters[0].state == Battle.fighters[0].stateIds[19]) {
				Battle.stepDone[0] = true;
				return;
			}
			if(hitLevel == 2 && Battle.tutorialStep == 1 && Battle.fighters[0].state == Battle.fighters[0].stateIds[20]) {
				Battle.stepDone[1] = true;
				return;
			}
			if(Battle.tutorialStep == 2 && Battle.fighters[0].inputHistory[1] == 131072) {
				Battle.stepDone[2] = true;
				return;
			}
			if(Battle.tutorialStep == 3) {
				if(hitLevel == 4) {
					Battle.stepDone[3] = true;
					return;
				}

				// Any other hit level in step 3 puts fighter 0 power back to 50.
				Battle.fighters[0].power = 50;
				return;
			}
			if(Battle.tutorialStep == 4) {
				if(hit) {
					Battle.stepDone[4] = true;
					return;
				}

				Battle.fighters[0].power = 100;
				Battle.hudFlags |= 4;
				return;
			}
		}
		else if(Battle.phaseBEnabled) {
			if(source == 1 && Battle.tutorialStep == 0) {
				Battle.stepDone[5] = true;
			}
			else if(fighter == Battle.fighters[0] && Battle.tutorialStep == 1) {
				Battle.stepDone[6] = true;
			}
			else if(fighter == Battle.fighters[0] && Battle.tutorialStep == 2) {
				Battle.stepDone[7] = true;
			}
			else if(Battle.fighters[1].power <= 50 && Battle.tutorialStep == 3) {
				Battle.stepDone[8] = true;
			}
		}
	}

	public static final void updateTutorialBonusStep() {
		if(Battle.inPhaseA || !Battle.phaseBEnabled) {
			return;
		}

		if(Battle.tutorialStep == 1) {
			// In bonus step 1 all input of fighter 0 is zeroed and fighter 1 is put back at its start
			// position.
			Battle.fighters[0].fwdHeld = 0;
			Battle.fighters[0].backHeld = 0;
			Battle.fighters[0].upHeld = 0;
			Battle.fighters[0].btnBHeld = 0;
			Battle.fighters[0].btnAHeld = 0;
			Battle.fighters[0].btnCHeld = 0;
			Battle.fighters[0].btnEHeld = 0;
			Battle.fighters[0].btnDHeld = 0;
			Battle.fighters[0].dashDir = 0;
			Battle.fighters[1].x = Battle.cameraX + 100 - 16;
			Battle.repositionPlayer = true;
			return;
		}

		if(Battle.tutorialStep != 3) {
			return;
		}

		// With source 0 and a null fighter, only stepDone[8] can be set here, and only when fighter 1
		// power is at most 50.
		Battle.checkTutorialStep(0, Battle.fighters[1].power, 0, false, null);
	}

	public final void drawSoftKeys( int leftKey, int rightKey )
	{
		Battle.graphics.setClip( 0, 0, 128, 160 );
		Battle.drawLayer.setAnimation( 1 );
		if( leftKey != -1 )
		{
			final String s = new String( textTable[leftKey] );
			int leftX = 3;
			if( leftKey == 85 ) leftX = 0;
			drawText( s, 1, leftX, 160 - fontMetrics[1][1], 20 );
		}
		if( rightKey != -1 )
		{
			final String s = new String( textTable[rightKey] );
			if( rightKey == 82 && screenId != 14 )
				drawText( s, 1, 124, 160 - fontMetrics[1][1] - 13, 24 );
			else drawText( s, 1, 124, 160 - fontMetrics[1][1], 24 );
		}
	}

	public final void drawSoftKeyIcons( final boolean showLeft, final boolean showRight )
	{
		Battle.graphics.setClip( 0, 0, 128, 160 );
		Battle.graphics.setColor( 0 );
		Battle.graphics.fillRect( 0, 160, 25, 0 );
		Battle.graphics.fillRect( 128 - 25, 160, 25, 0 );
		Battle.drawLayer.setAnimation( 18 );
		Battle.drawLayer.facingRight = true;
		if( showLeft )
		{
			Battle.graphics.fillRect( 0, 160, 25, 0 );
			Battle.drawLayer.drawFrame( 8, 160 - 9, false );
		}
		if( showRight )
		{
			Battle.graphics.fillRect( 128 - 25, 160, 25, 0 );
			Battle.drawLayer.jumpToFrame( 1 );
			Battle.drawLayer.drawFrame( 128 - 25 + 9, 160 - 9, false );
		}
	}

	// Left-pads a number with zeros to six digits
	public final String padNumber( int n ) {
		if( n < 10 ) return "00000" + n;
		if( n < 100 ) return "0000" + n;
		if( n < 1000 ) return "000" + n;
		if( n < 10000 ) return "00" + n;
		if( n < 100000 ) return "0" + n;
		return n + "";
	}

	// Builds the table entries from the text resources: names, six-digit values and kinds
	public final void loadDefaultRankings() {
		for( tempValue = 0; tempValue < 10; tempValue++ ) {
			Battle.digitBuffer = textTable[130 + tempValue];
			Battle.highScoreNames[tempValue] = new String( textTable[120 + tempValue] );
			int pow = 100000;
			for( tempValue2 = 0; tempValue2 < 6; tempValue2++ ) {
				Battle.highScores[tempValue] += pow * ( Battle.digitBuffer[tempValue2] - 48 );
				pow /= 10;
			}
			Battle.highScoreCharacters[tempValue] = (byte)( textTable[140 + tempValue][0] - 48 );
			Battle.rankingNames[tempValue] = new String( Battle.highScoreNames[tempValue] );
			Battle.rankingCharacters[tempValue] = Battle.highScoreCharacters[tempValue];
			// Fills 10 down to 1, the values findChallengeRank compares against.
			Battle.rankingWins[tempValue] = (char)( 10 - tempValue );
		}
		Battle.digitBuffer = null;
		System.gc();
	}

	/**
	 * Splits totalPlaySeconds into units of 3600, then 60, then the remainder, e.g. 3725 gives 1, 2, 5.
	 */
	public final void splitTime() {
		int total = Battle.totalPlaySeconds;
		Battle.splitHours = Battle.totalPlaySeconds / 3600;
		total -= Battle.splitHours * 3600;
		Battle.splitMinutes = total / 60;
		total -= Battle.splitMinutes * 60;
		Battle.splitSeconds = total;
	}

	public final String pad2( int n ) {
		return ( n < 10 ? "0" : "" ) + n;
	}

	/**
	 * Zero never matches, and a tie with slot 9 does not count. rankSlot takes loopIndex before
	 * the increment.
	 */
	public final boolean findChallengeRank( int challengeCount ) {
		Battle.rankSlot = 0;
		if( challengeCount == 0 ) return false;
		for( tempValue = 0; tempValue < 10; tempValue++ ) {
			if( challengeCount > Battle.rankingWins[tempValue] ) { Battle.rankSlot = tempValue; return true; }
			if( challengeCount == Battle.rankingWins[tempValue] && tempValue < 9 ) { Battle.rankSlot = tempValue++; return true; }
		}
		return false;
	}

	public final boolean findScoreRank( int score ) {
		Battle.rankSlot = 0;
		if( score == 0 ) return false;
		for( tempValue = 0; tempValue < 10; tempValue++ ) {
			if( score > Battle.highScores[tempValue] ) { Battle.rankSlot = tempValue; return true; }
			if( score == Battle.highScores[tempValue] && tempValue < 9 ) { Battle.rankSlot = tempValue++; return true; }
		}
		return false;
	}
}
