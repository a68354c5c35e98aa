import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Battle extends Canvas implements Runnable {
	public static boolean paused = false;
	public static boolean muted = false;
	public static int[] tileOrder = {0, 2, 1, 3, 5, 4, 7, 6};
	public static InputStream resourceStream;
	public static byte[][] textTable;
	public static byte[][] hudStrings;
	public static int frameCounter;
	public static boolean redraw = false;
	public static Image backImage = null;
	public static Image[] images = null;
	public static int[][] gridCells = (int[][])null;
	public static Graphics graphics = null;
	public static int blinkTick = 0;
	public long lastTickTime = 0L;
	public static long timer = 0L;
	public static int frameCounter2 = 0;
	public static int animCounter = 0;
	public static int menuLevel = 0;
	public static int fadeLevel = 0;
	public static boolean isPlaying = false;
	public static boolean isFinished = false;
	public long lastRepaintTime = 0L;
	public static Object lock = null;
	public static boolean blinkPhase = true;
	public static boolean isSoundOn = true;
	public static int flashColor = -1;
	public static int flashTimer = -1;
	public static int loadProgress = 0;
	public static int pendingKey = -1;
	public static int dirtyMask = 0;
	public static String message = null;
	public static int messageTimer = 0;
	public static String currentText;
	public static boolean isGameOver = false;
	public static int menuCursor = 0;
	public static AnimPack[] animators = new AnimPack[2];
	public static Frame mainSprite = new Frame();
	public static Frame drawLayer = new Frame();
	public static Frame infoPanel = new Frame();
	public static AnimPack cursorSprite = new AnimPack();
	public static Frame effectLayer = new Frame();
	public static AnimPack effectSet = new AnimPack();
	public static Frame dialogPanel = new Frame();
	public static Fighter[] carStates = new Fighter[2];
	public static Fighter[] aiCarStates = new Fighter[2];
	public int lastState;
	public static int[] carFrames = new int[2];
	public int[] unitLevels = new int[2];
	public int[] carDirections = new int[2];
	public static int[] roundBonus = new int[2];
	public static int[] lapTimes = new int[2];
	/**
	 * Per-round tally values. Entry [6] counts perfects across a whole match because case 28
	 * clears only entries 0–5.
	 */
	public static int[] roundStats = new int[7];
	public static boolean isLoaded = false;
	public byte[] roundWins = new byte[2];
	public static boolean hardMode2 = false;
	public static boolean bonusAwarded = false;
	public static int frameStep = 0;
	public static int credits = 0;
	public static int columnIndex = 0;
	public static int pendingX;
	public static int bonusStage;
	public static int bestTime;
	public static int difficulty3;
	public int[] lastPicks = new int[4];
	public static int chosenIndex = 0;
	public int lastKey = -1;
	public static int difficulty4 = 0;
	public int health = 100;
	public int progress = 0;
	public int choice = 0;
	public int cursorCol = 0;
	public static int lastButton = -1;
	public int shakeTicks = 0;
	public static int gaugeMax = 100;
	public static int difficulty = 0;
	/**
	 * Indexes lapLengths; the default of 3 gives 99-second rounds.
	 */
	public static int lifeCount = 3;
	public static int fontScale = 1;
	public static boolean aiOn = false;
	public static boolean hasItem = false;
	public int moveCount = 0;
	public int mode = 0;
	public static int extraCount = 0;
	public static int hoverIndex = -1;
	public static int lastPressed = -1;
	public static int pressCounter = 0;
	public static int pendingIndex = -1;
	public static int[] savedPicks = new int[2];
	/**
	 * Bits 1 and 2 hide car slots 5 and 6. Bits 4 and 8 are cleared when leaving car select. Bit
	 * 16 randomises story backgrounds.
	 */
	public byte unlockFlags = 3;
	public static int cellHeight = 0;
	public static int gridY = 0;
	public static int cursorLine = 0;
	public static int menuDepth = 0;
	public static byte lastInput = (byte)1;
	public static byte savedLastInput;
	public static boolean canAct = false;
	public static int aiPhase = -1;
	public static int maxLaps = 5;
	public static boolean inPhaseA = false;
	public static boolean hasBonus = false;
	public static boolean comboPending = false;
	public static boolean[] keyDown = new boolean[9];
	public static boolean blocked = false;
	public static int hudDirty = 0;
	public static int pitStopTimer = 0;
	public static int nitroLevel = 0;
	public static boolean cameraReset = false;
	public static int comboDelay = 0;
	public static boolean isFirstFrame = true;
	public static int comboCount = 0;
	public static int displayLevel = 0;
	public static boolean dirty = false;
	public static String[] names = new String[10];
	public static int[] codes = new int[10];
	public static byte[] kinds = new byte[10];
	public static String[] labels = new String[10];
	public static char[] charBuffer = new char[10];
	public static byte[] fontWidths = new byte[10];
	public static int animIndex = 0;
	public static int animTick = 0;
	public static int listStep = 0;
	public static int scoreTotal = 0;
	public static int checksum = 0;
	public static int bestCount = 0;
	public static int bestCount2 = 0;
	public static int bestCount3 = 0;
	public static String errorText = null;
	public static String statLine2 = null;
	public static boolean isDebug = false;
	public static String nameInput = null;
	public static int colorIndex = 0;
	public static char[] nameChar = new char[1];
	public static int foundIndex = 0;
	public static boolean isAutoDrive = false;
	public static byte[] curveTable = {0, 1, 2, 3, 2, 4, 4};
	/**
	 * Sprite id per car 0–6, used by case 18 to load the fighters.
	 */
	public static byte[] spriteIds = {12, 13, 14, 15, 21, 16, 17};
	/**
	 * Opponent code per story stage 0–8, read in case 11. Values below 9 are fixed car ids, 9–12
	 * are random picks, and 13 depends on the player's car.
	 */
	public static byte[] exhaustTable = {9, 10, 7, 11, 12, 8, 13, 5, 6};
	/**
	 * Same opponent codes for the other modes, indexed by stage % 7.
	 */
	public static byte[] smokeTable = {9, 10, 11, 12, 13, 5, 6};
	// Background set and variant for each story stage
	public static byte[][] levelTable = {{0, 0}, {0, 1}, {0, 2}, {3, 0}, {3, 1}, {1, 0}, {1, 1}, {2, 0}, {2, 1}};
	/**
	 * Choices for the training menu's second row, one list per savedPicks[0] value.
	 */
	public static byte[][] menuLayout = {{0, 1, 2, 3, 4}, {0, 5}, {0, 6, 7}, {8, 9}};
	/**
	 * Round length in seconds, indexed by lifeCount. The 0 entry pairs with lifeCount 4, which has
	 * no time limit.
	 */
	public static short[] lapLengths = {30, 45, 60, 99, 0};
	/**
	 * Base opponent handicap per difficulty for chosenIndex 1 and 2.
	 */
	public static byte[] speedIndexTable = {26, 42, 52};
	public boolean firstFrame = true;


	// Advances the frame timers, then updates and draws the current screen
	public final void updateFrame() {
		// blinkTick advances at most once per 25 ms. isFinished is set only on such a tick at
		// least 1000 ms after the last one, which makes it a once-per-second pulse. blinkPhase
		// below flips every frame regardless.
		timer = System.currentTimeMillis();
		this.isFinished = false;

		if (timer - this.lastTickTime > 25L) {
			++this.blinkTick;
			this.lastTickTime = timer;

			if (timer - this.lastRepaintTime > 1000L) {
				this.isFinished = true;
				this.lastRepaintTime = timer;
			}
		}

		this.blinkPhase = !this.blinkPhase;
		shiftKeyFlags();

		// Menu and dialog screens (2, 3, 50, 64) freeze these countdowns, so pausing does not run
		// them out.
		if (this.screenMode != 2 && this.screenMode != 3 && this.screenMode != 50 && this.screenMode != 64) {
			if (this.frameCounter2 >= 0) {
				--this.frameCounter2;
			}

			if (this.flashTimer >= 0) {
				--this.flashTimer;

				if (this.flashTimer < 0) {
					this.flashColor = -1;
				}
			}

			// When pendingKey runs out, the lock is released.
			if (this.pendingKey >= 0) {
				--this.pendingKey;

				if (this.pendingKey < 0) {
					this.lock = null;
				}
			}
		}

		switch (this.screenMode) {
			case 0:
				this.graphics.setColor(0);
				this.graphics.fillRect(0, 0, 128, 160);

				if (images[40] != null) {
					this.graphics.drawImage(images[40], 64 - images[40].getWidth() / 2, 80 - images[40].getHeight() / 2, 20);
				}

				int loadResult = 0;

				// Load steps 0–20 run fixed tasks. From step 21, one sprite set loads per frame
				// until loadSpriteSet returns -1. The bar shows 2*choice - 5; for example, choice
				// 30 shows 55.
				if (this.choice < 21) {
					runLoadStep(this.choice);
				} else {
					loadResult = loadSpriteSet(this.choice - 21);
				}

				drawProgressBar(2 * this.choice - 5);

				if (loadResult != -1) {
					++this.choice;
				} else {
					// The splash image is dropped once loading has finished.
					this.screenMode = 1;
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
				drawDirectionArrow(39, 77 + this.cursorLine * 15);
				drawSoftKeys(-1, 84);

				if ((this.heldKeys & ~this.maxTime & 513) != 0) {
					--this.cursorLine;

					if (this.cursorLine < 0) {
						this.cursorLine = 1;
						return;
					}
				} else if ((this.heldKeys & ~this.maxTime & 32770) != 0) {
					this.cursorLine = (this.cursorLine + 1) % 2;
					return;
				} else if ((this.heldKeys & ~this.maxTime & 4198416) != 0) {
					loadStats();

					if (this.isAutoDrive) {
						loadTables();
						this.lifeCount = 2;
						saveStats();
					}

					this.screenMode = 65;
					// Row 0 turns both options on and row 1 turns both off.
					this.isTimeAttack = this.cursorLine == 0;
					this.firstOptionOn = this.cursorLine == 0;
					this.cursorLine = 0;
					this.choice = 0;
					playBgm(2, 1, 100);
					return;
				}

				break;

			case 2:
				if ((this.heldKeys & ~this.maxTime & 32770) != 0) {
					this.cursorLine = (this.cursorLine + 1) % 6;
					this.menuLevel = 0;
				} else if ((this.heldKeys & ~this.maxTime & 2097152) != 0) {
					// lastInput holds the fight screen to resume, and the lock returns to
					// pausedLock.
					this.screenMode = this.lastInput;
					this.menuLevel = -1;
					this.lock = pausedLock;
				} else if ((this.heldKeys & ~this.maxTime & 513) != 0) {
					--this.cursorLine;

					if (this.cursorLine < 0) {
						this.cursorLine = 5;
					}

					this.menuLevel = 0;
				} else if ((this.heldKeys & ~this.maxTime & 4198416) != 0 || this.cursorLine >= 1 && this.cursorLine <= 3 && (this.heldKeys & ~this.maxTime & 10252) != 0) {
					switch (this.cursorLine) {
						case 0:
							this.screenMode = this.lastInput;
							this.menuLevel = -1;
							this.lock = pausedLock;
							resetKeyFlags();
							break;

						case 1:
							this.menuLevel = 0;
							this.firstOptionOn = !this.firstOptionOn;

							if (!this.firstOptionOn) {
								stopPlayers(true, false);
							}

							break;

						case 2:
							this.menuLevel = 0;
							this.isTimeAttack = !this.isTimeAttack;

							if (!this.isTimeAttack) {
								stopPlayers(false, true);
							}

							break;

						case 3:
							this.menuLevel = 0;
							this.hasItem = !this.hasItem;
							break;

						case 4:
							// Opening the confirm dialog pushes lastInput into savedLastInput. The
							// dialog can then return here, and this menu can still return to the
							// fight.
							this.savedLastInput = this.lastInput;
							this.lastInput = this.screenMode;
							isSoundOn = true;
							this.screenMode = 64;
							this.menuDepth = 1;
							this.fadeLevel = 1;
							break;

						case 5:
							this.savedLastInput = this.lastInput;
							this.lastInput = this.screenMode;
							this.screenMode = 50;
							this.menuDepth = 1;
							this.fadeLevel = 1;
							break;
					}
				}

				// On leaving, keys are reset and all nine dirty bits (0x1FF) force a full HUD
				// redraw.
				if (this.screenMode == this.lastInput) {
					resetKeyFlags();
					dirtyMask = 0x1FF;
					drawHud();
					return;
				}

				if (this.menuLevel == 3) {
					this.cursorLine = 0;
				}

				drawIngameMenu();
				redraw = false;

				if (this.menuLevel < 0) {
					return;
				}

				--this.menuLevel;
				return;

			case 3:
				if ((this.heldKeys & ~this.maxTime & 32770) != 0) {
					this.cursorLine = this.cursorLine == 4 ? 0 : this.cursorLine + 1;
					this.menuLevel = 0;
				} else if ((this.heldKeys & ~this.maxTime & 2097152) != 0) {
					this.gameOver = false;
					this.screenMode = this.lastInput;
					this.menuLevel = -1;
					this.lock = pausedLock;
				} else if ((this.heldKeys & ~this.maxTime & 513) != 0) {
					this.cursorLine = this.cursorLine == 0 ? 4 : this.cursorLine - 1;
					this.menuLevel = 0;
				} else if ((this.heldKeys & ~this.maxTime & 4198416) != 0 || (this.cursorLine == 1 || this.cursorLine == 2) && (this.heldKeys & ~this.maxTime & 10252) != 0) {
					this.gameOver = false;

					switch (this.cursorLine) {
						case 0:
							this.screenMode = this.lastInput;
							this.menuLevel = -1;
							this.lock = pausedLock;
							break;

						case 1:
							// Row 1 cycles savedPicks[0] through 0–3, with mask 2099204 stepping
							// backward, and resets savedPicks[1].
							this.byteIndex = this.savedPicks[0];

							if ((this.heldKeys & ~this.maxTime & 2099204) != 0) {
								this.byteIndex = this.byteIndex == 0 ? 3 : this.byteIndex - 1;
							} else {
								this.byteIndex = this.byteIndex == 3 ? 0 : this.byteIndex + 1;
							}

							this.savedPicks[0] = this.byteIndex;
							this.savedPicks[1] = 0;
							this.menuLevel = 0;
							this.frameCounter2 = 20;
							break;

						case 2:
							// Row 2 cycles within menuLayout[savedPicks[0]]. For example,
							// savedPicks[0] = 2 has 3 entries, giving 0–2.
							this.byteIndex = this.savedPicks[0];
							this.digit = this.savedPicks[1];
							currentImage = menuLayout[this.byteIndex];

							if ((this.heldKeys & ~this.maxTime & 2099204) != 0) {
								this.digit = this.digit == 0 ? currentImage.length - 1 : this.digit - 1;
							} else {
								this.digit = this.digit == currentImage.length - 1 ? 0 : this.digit + 1;
							}

							this.savedPicks[1] = this.digit;
							this.menuLevel = 0;
							this.frameCounter2 = 20;
							break;

						case 3:
							this.savedLastInput = this.lastInput;
							this.lastInput = this.screenMode;
							isSoundOn = true;
							this.screenMode = 64;
							this.menuDepth = 1;
							this.fadeLevel = 1;
							break;

						case 4:
							this.savedLastInput = this.lastInput;
							this.lastInput = this.screenMode;
							this.screenMode = 50;
							this.menuDepth = 1;
							this.fadeLevel = 1;
							break;
					}
				}

				if (this.screenMode == this.lastInput) {
					resetKeyFlags();
					dirtyMask = 0x1FF;
					drawHud();
					return;
				}

				if (this.menuLevel == 3) {
					this.cursorLine = 0;
				}

				drawTrainingMenu();
				redraw = false;

				if (this.menuLevel < 0) {
					return;
				}

				--this.menuLevel;
				return;

			case 4:
				this.graphics.setColor(0);
				this.graphics.fillRect(0, 0, 128, 160);

				// The first step frees images 8–40 and both cars' scripts and profiles before
				// anything loads.
				if (this.choice == 0) {
					for (this.byteIndex = 8; this.byteIndex <= 40; ++this.byteIndex) {
						this.images[this.byteIndex] = null;
					}

					this.carStates[0].scriptBytes = null;
					this.carStates[0].scriptTable = (short[][])null;
					this.carStates[1].scriptBytes = null;
					this.carStates[1].scriptTable = (short[][])null;
					releaseProfile(0);
					releaseProfile(1);
					this.animators[0].release();
					this.animators[1].release();
					soundReady();
					closePlayers();
					System.gc();
				}

				int loadStep = loadSpriteSet(this.choice);

				// A positive result means more sets remain to load. The bar shows 10 + 3*choice.
				if (loadStep > 0) {
					drawProgressBar(10 + 3 * this.choice);
					++this.choice;
					return;
				} else {
					// nextScreenId -1 means return to the main menu (screen 5).
					if (this.nextScreenId != -1) {
						this.choice = 0;
						this.screenMode = this.nextScreenId;

						// On the second car select, the cursor starts at the first of cars 0–6
						// whose lapSpeedBonus bit is clear.
						if (this.screenMode == 10) {
							for (this.byteIndex = 0; this.byteIndex < 7; ++this.byteIndex) {
								if ((this.lapSpeedBonus & 1 << this.byteIndex) == 0) {
									this.choice = this.byteIndex;
									return;
								}
							}
						}

						break;
					}

					this.screenMode = 5;
					return;
				}

			// Resets the menu state, then falls through into case 6.
			case 5:
				closeSpritePak();
				this.errorText = null;
				this.statLine2 = null;
				this.nameInput = null;
				this.message = null;

				if (this.lastInput != 65) {
					playBgm(2, 1, 100);
				}

				// choice = lastButton - cursorCol restores the scroll, so the last chosen item
				// reappears at the same position.
				if (lastButton == -1) {
					this.choice = 1;
				} else {
					this.choice = lastButton - this.cursorCol;
				}

				this.screenMode = 6;
				this.lock = null;
				// prevSpeed swallows keys for the first 3 frames.
				this.prevSpeed = 3;
				loadStats();
				roundBonus[1] = roundBonus[0] = 0;
				this.roundWins[1] = 0;
				this.roundWins[0] = 0;
				this.mode = 0;
				this.checksum = 0;
				this.lastInput = this.screenMode;

			case 6:
				updateSprites2();
				drawSoftKeys(-1, 84);

				if (this.prevSpeed > 0) {
					resetKeyFlags();
				}

				--this.prevSpeed;

				// The selected item is choice + cursorCol, in the range 1–9.
				if ((this.heldKeys & ~this.maxTime & 32770) != 0) {
					if (this.cursorCol >= 8) {
						if (this.choice + this.cursorCol < 9) {
							++this.choice;
							return;
						} else {
							this.cursorCol = 0;
							return;
						}
					} else {
						++this.cursorCol;
						return;
					}
				} else if ((this.heldKeys & ~this.maxTime & 513) != 0) {
					if (this.cursorCol > 0) {
						--this.cursorCol;
						return;
					}

					if (this.choice > 1) {
						--this.choice;
						return;
					}

					this.cursorCol = 8;
					return;
				} else if ((this.heldKeys & ~this.maxTime & 4198448) != 0) {
					this.animCounter = 0;
					// Item to chosenIndex: 1 → 0, 2 → 1, 3 → 2, 4 → 5, 5 → 6.
					this.choice = this.choice + this.cursorCol;
					resetState();

					this.pitStopTimer = this.lifeCount;
					lastButton = this.choice;

					if (this.choice == 1) {
						soundReady();
						playSfx(1, 1, 100, 10);
						chosenIndex = 0;
						// lastState is the number of continues left in story mode. Case 34
						// decrements it.
						lastState = 2;
						currentText = new String(textTable[1 + chosenIndex]);
						this.screenMode = 7;
						this.cursorLine = this.difficulty;

						if (isFirstFrame) {
							canAct = true;
							comboCount = 0;
						}
					} else if (this.choice == 4) {
						chosenIndex = 5;
						this.lifeCount = 4;
						this.screenMode = 8;
						this.savedPicks[1] = this.savedPicks[0] = 0;
						this.hasItem = false;
						this.gameOver = true;
					} else if (this.choice == 2) {
						this.lapSpeedBonus = 0;
						chosenIndex = 1;
						this.screenMode = 8;
					} else if (this.choice == 3) {
						chosenIndex = 2;
						this.health = 100;
						currentText = new String(textTable[1 + chosenIndex]);
						this.screenMode = 7;
						this.cursorLine = this.difficulty;
					} else if (this.choice == 6) {
						soundReady();
						playSfx(1, 1, 100, 10);
						this.screenMode = 12;
					} else if (this.choice == 5) {
						soundReady();
						chosenIndex = 6;
						this.screenMode = 19;
						comboCount = 0;
						canAct = true;
						difficulty4 = -1;
						inPhaseA = true;
						hasBonus = true;
						maxLaps = 9;
						carFrames[0] = 0;
						this.unitLevels[0] = 0;
						roundBonus[0] = 0;
						carFrames[1] = 0;
						this.unitLevels[1] = 2;

						for (this.byteIndex = 8; this.byteIndex <= 40; ++this.byteIndex) {
							this.images[this.byteIndex] = null;
						}

						soundReady();
						closePlayers();
						System.gc();
						resetKeyFlags();
					} else if (this.choice == 7) {
						soundReady();
						playSfx(1, 1, 100, 10);
						this.animIndex = 4;
						this.animTick = 0;
						this.lastInput = this.screenMode;
						this.screenMode = 14;
					} else if (this.choice == 8) {
						soundReady();
						playSfx(1, 1, 100, 10);
						this.lastInput = -1;
						this.screenMode = 15;
					} else if (this.choice == 9) {
						soundReady();
						playSfx(1, 1, 100, 10);
						// Item 9 restores choice to the scroll value, so the menu comes back
						// unchanged after the exit dialog.
						this.choice = this.choice - this.cursorCol;
						this.savedLastInput = this.lastInput;
						this.lastInput = this.screenMode;
						isSoundOn = true;
						this.screenMode = 50;
						this.menuDepth = 1;
						this.fadeLevel = 1;
						return;
					}

					if (this.choice == 1 || this.choice == 2 || this.choice == 4 || this.choice == 3) {
						selectedCar = 0;

						if (this.choice != 2) {
							carFrames[0] = 0;
						}

						carFrames[1] = 0;

						for (this.byteIndex = 0; this.byteIndex < 4; ++this.byteIndex) {
							this.lastPicks[this.byteIndex] = -1;
						}

						// Items 1 and 3 with a saved record go to the continue prompt (58). Record
						// slot 2 belongs to chosenIndex 0; slot 3 is used otherwise.
						if ((this.choice == 1 || this.choice == 3) && loadRecord(false, chosenIndex == 0 ? 2 : 3)) {
							this.cursorLine = 1;
							this.screenMode = 58;
						}

						this.choice = 1;
						return;
					}
				}

				break;

			case 7:
				++this.animCounter;
				drawTitleScreen();
				this.graphics.setClip(0, 0, 128, 160);
				int spacing = 0;

				for (int row = 0; row < 3; ++row) {
					int textIndex = 19 + row;
					int textWidth = measureText(textTable[textIndex], 1);

					if (row == this.cursorLine) {
						drawLayer.setAnimation(6);
						drawLayer.jumpToFrame(blinkTick % 5 < 2 ? 0 : 1);
						drawLayer.facingRight = true;
						// Arrows sit 25 px to each side of the centred text. For example, width 40
						// puts the left arrow at 19 and the right one at 111.
						drawLayer.drawFrame((128 - textWidth - 50) / 2, 80 + row * 12 - 6 - 12, false);
						drawLayer.facingRight = false;
						drawLayer.jumpToFrame(blinkTick % 5 < 2 ? 0 : 1);
						drawLayer.drawFrame((128 + textWidth + 50) / 2 + 2, 80 + row * 12 - 6 - 12, false);
						drawLayer.facingRight = true;
					}

					drawBytes(textTable[textIndex], 1, 64, 80 + row * 12 - 12, 3);
				}

				drawSoftKeys(18, 84);

				if ((this.heldKeys & ~this.maxTime & 2097152) != 0) {
					this.screenMode = 5;
					return;
				} else if ((this.heldKeys & ~this.maxTime & 32770) != 0) {
					this.cursorLine = this.cursorLine == 2 ? 0 : this.cursorLine + 1;
					return;
				} else if ((this.heldKeys & ~this.maxTime & 513) != 0) {
					this.cursorLine = this.cursorLine == 0 ? 2 : this.cursorLine - 1;
					return;
				} else if ((this.heldKeys & ~this.maxTime & 4198416) != 0) {
					this.screenMode = 8;
					// Story mode saves the difficulty right away.
					this.difficulty = 0 + this.cursorLine;

					if (chosenIndex == 0) {
						saveStats();
					}

					this.mode = 0;
					menuCursor = 0;
					this.roundWins[0] = 0;
					this.roundWins[1] = 0;
					return;
				}

				break;

			case 8:
				playBgm(1, -1, 100);
				this.screenMode = 9;
				this.choice = 0;
				isPlaying = false;
				resetKeyFlags();

			case 9:
			case 10:
				// The car grid is two rows of four, 0–3 and 4–7. Vertical moves switch rows;
				// horizontal moves wrap within a row.
				this.drawLayer.facingRight = true;
				drawMenuScreen();

				if ((this.heldKeys & ~this.maxTime & 2097152) != 0) {
					this.gameOver = false;
					this.screenMode = 5;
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

				this.digit = 0;

				// On screen 10 with a CPU-picked opponent (chosenIndex 0 or 2), every fourth tick
				// the cursor moves to carFrames[1]. Once it is there, it confirms with digit 2 +
				// unitLevels[1].
				if (this.screenMode == 10 && chosenIndex != 1 && chosenIndex != 5) {
					if (this.screenMode == 10 && (chosenIndex == 0 || chosenIndex == 1 || chosenIndex == 2) && (this.blinkTick & 3) == 0) {
						if (carFrames[1] == this.choice) {
							selectedCar = carFrames[1];
							this.digit = 2 + this.unitLevels[1];
						} else {
							this.choice = carFrames[1];
						}
					}
				} else {
					if (isPlaying || (this.heldKeys & ~this.maxTime & 33283) != 0) {
						this.digit = 1;
						diffX = this.choice;
						// Slots 5 and 6 are skipped while unlockFlags bit 1 or bit 2,
						// respectively, is set.
						this.choice = this.choice > 3 ? this.choice - 4 : this.choice + 4;

						if (this.choice == 5 && (this.unlockFlags & 1) != 0) {
							this.choice = 4;
						}

						if (this.choice == 6 && (this.unlockFlags & 2) != 0) {
							this.choice = 7;
						}
					}

					if (isPlaying || (this.heldKeys & ~this.maxTime & 2052) != 0) {
						this.choice = this.choice != 0 && this.choice != 4 ? this.choice - 1 : this.choice + 3;

						if (this.choice == 6 && (this.unlockFlags & 2) != 0) {
							--this.choice;
						}

						if (this.choice == 5 && (this.unlockFlags & 1) != 0) {
							--this.choice;
						}

						this.digit = 1;

						if (chosenIndex == 1) {
							this.byteIndex = 0;

							while (this.byteIndex < 3) {
								if (this.screenMode != 9 && this.screenMode != 10) {
									if ((this.lapSpeedBonus & 1 << this.choice) != 0 || this.choice == 6 && (this.unlockFlags & 2) != 0 || this.choice == 5 && (this.unlockFlags & 1) != 0) {
										this.choice = this.choice / 4 * 4 + (this.choice - 1 + 4) % 4;
									} else {
										break;
									}
								}

								++this.byteIndex;
							}
						}
					}

					if (isPlaying || (this.heldKeys & ~this.maxTime & 8200) != 0) {
						this.choice = this.choice != 3 && this.choice != 7 ? this.choice + 1 : this.choice - 3;

						if (this.choice == 5 && (this.unlockFlags & 1) != 0) {
							++this.choice;
						}

						if (this.choice == 6 && (this.unlockFlags & 2) != 0) {
							++this.choice;
						}

						this.digit = 1;

						if (chosenIndex == 1) {
							this.byteIndex = 0;

							while (this.byteIndex < 3) {
								if (this.screenMode != 9 && this.screenMode != 10) {
									if ((this.lapSpeedBonus & 1 << this.choice) != 0 || this.choice == 6 && (this.unlockFlags & 2) != 0 || this.choice == 5 && (this.unlockFlags & 1) != 0) {
										this.choice = this.choice / 4 * 4 + (this.choice + 1) % 4;
									} else {
										break;
									}
								}

								++this.byteIndex;
							}
						}
					}

					isPlaying = false;

					// Digits 2 and 3 both confirm, selecting palette 0 or palette 1.
					if ((this.heldKeys & ~this.maxTime & 4198416) != 0) {
						this.digit = 2;
					} else if ((this.heldKeys & ~this.maxTime & 131104) != 0) {
						this.digit = 3;
					}

					// Confirming removes unlock flags 4 and 8 from the saved stats, as backing out
					// does.
					if (this.digit > 1 && (this.unlockFlags & 4) != 0 || this.digit > 1 && (this.unlockFlags & 8) != 0) {
						int savedDigit = this.digit;
						loadStats();

						if ((this.unlockFlags & 4) != 0) {
							this.unlockFlags -= 4;
						}

						if ((this.unlockFlags & 8) != 0) {
							this.unlockFlags -= 8;
						}

						saveStats();
						this.digit = savedDigit;
					}

					if (this.digit == 1 && this.choice == 7) {
						selectedCar = 0;
					}
				}

				if (this.digit > 1) {
					if (chosenIndex != 1) {
						playSfx(1, 1, 100, 10);
					}

					if (this.screenMode == 9) {
						carFrames[0] = selectedCar;
						this.unitLevels[0] = this.digit == 2 ? 0 : 1;
					} else if (this.screenMode == 10) {
						carFrames[1] = selectedCar;
						// The second car takes the other palette, or palette 2 in chosenIndex 5.
						this.unitLevels[1] = 1 - this.unitLevels[0];

						if (chosenIndex == 5) {
							this.unitLevels[1] = 2;
						}

						blinkPhase = false;
						drawMenuScreen();
					}

					// Story mode and chosenIndex 2 pick the opponent in case 11. Other modes
					// choose it by hand on screen 10.
					if (this.screenMode == 9) {
						if (chosenIndex == 0 || chosenIndex == 2) {
							this.screenMode = 11;
						} else {
							isPlaying = true;
							this.choice = 0;
							this.screenMode = 10;
						}

						this.choice = 0;
						return;
					}

					for (this.byteIndex = 8; this.byteIndex <= 40; ++this.byteIndex) {
						this.images[this.byteIndex] = null;
					}

					this.images[9] = null;
					this.carStates[0].scriptBytes = null;
					this.carStates[0].scriptTable = (short[][])null;
					this.images[10] = null;
					this.carStates[1].scriptBytes = null;
					this.carStates[1].scriptTable = (short[][])null;
					soundReady();
					System.gc();
					this.screenMode = 18;

					if (!isGameOver) {
						roundBonus[0] = 0;
					}

					roundBonus[1] = 0;
					return;
				}

				break;

			case 11:
				// The opponent code comes from exhaustTable[stage] in story mode, otherwise from
				// smokeTable[stage % 7]. For example, stage 9 in mode 2 uses smokeTable[2] = 11.
				if (chosenIndex == 0) {
					this.byteIndex = exhaustTable[difficulty4];
				} else {
					this.byteIndex = difficulty4 % 7;
					this.byteIndex = smokeTable[this.byteIndex];
				}

				// Codes 9–12 pick a random car. It must differ from the player's car, and for
				// codes 10–12 also from the earlier random picks in lastPicks. On a clash the
				// frame returns without changing screen, so the draw is retried next frame.
				if (this.byteIndex >= 9 && this.byteIndex <= 12) {
					// From stage 7 on, mode 2 reuses the car picked earlier for the same code.
					if (chosenIndex == 2 && difficulty4 >= 7) {
						this.unitLevels[1] = 1 - this.unitLevels[0];
						carFrames[1] = this.lastPicks[this.byteIndex - 9];
					} else {
						int pick = randomInRange(0, 5);

						if (pick == carFrames[0]) {
							return;
						}

						if (this.byteIndex >= 10 && pick == this.lastPicks[0]) {
							return;
						}

						if (this.byteIndex >= 11 && pick == this.lastPicks[1]) {
							return;
						}

						if (this.byteIndex >= 12 && pick == this.lastPicks[2]) {
							return;
						}

						this.unitLevels[1] = 1 - this.unitLevels[0];
						carFrames[1] = pick;
						this.lastPicks[this.byteIndex - 9] = carFrames[1];
					}
				} else if (this.byteIndex == 13) {
					if (carFrames[0] == 5 || carFrames[0] == 6) {
						this.byteIndex = 0;

						while (this.byteIndex < 5) {
							this.digit = 0;

							while (this.digit < 4 && this.lastPicks[this.digit] != this.byteIndex) {
								++this.digit;
							}

							if (this.digit == 4) {
								diffX = this.byteIndex;
								break;
							}

							++this.byteIndex;
						}

						this.unitLevels[1] = 1 - this.unitLevels[0];
						carFrames[1] = diffX;
					} else {
						this.unitLevels[1] = 1 - this.unitLevels[0];
						carFrames[1] = carFrames[0];
					}
				} else {
					carFrames[1] = this.byteIndex;

					if (carFrames[1] == carFrames[0]) {
						this.unitLevels[1] = 1 - this.unitLevels[0];
					} else {
						this.unitLevels[1] = 0;
					}
				}

				// At stage 0 the pick is first shown on screen 10. Later stages go straight to
				// loading, and cars 7 and 8 also skip the sprite load in case 18.
				if (difficulty4 != 0) {
					if (carFrames[1] != 7 && carFrames[1] != 8) {
						hardMode2 = false;
					} else {
						hardMode2 = true;
					}

					if (hardMode2) {
						this.screenMode = 20;
					} else {
						this.screenMode = 18;
					}

					if (chosenIndex == 0 || chosenIndex == 2) {
						saveRecord(true, chosenIndex == 0 ? 2 : 3);
					}

					break;
				}

				if (chosenIndex == 0 || chosenIndex == 2) {
					saveRecord(true, chosenIndex == 0 ? 2 : 3);
				}

				isPlaying = true;
				this.choice = 0;
				this.screenMode = 10;
				this.choice = carFrames[1];
				return;

			case 12:
				this.screenMode = 13;
				this.choice = 0;
				// Two toggles are edited on copies. Back reloads the stats and drops the copies;
				// confirm (4194304) copies them back and saves. The other options are edited in
				// place.
				this.isTimeAttack2 = this.isTimeAttack;
				this.firstOptionOn2 = this.firstOptionOn;

			case 13:
				this.graphics.setClip(0, 0, 128, 160);
				this.graphics.setColor(0);
				this.graphics.fillRect(0, 0, 128, 160);
				drawBytes(textTable[6], 0, 64, 5, 17);
				this.graphics.setClip(0, 17, 128, 126);
				drawTitleScreen();
				drawBytes(textTable[12], 1, 24, 25, 20);
				drawBytes(textTable[22 + this.lifeCount], 1, 104, 25, 24);
				drawBytes(textTable[13], 1, 24, 40, 20);
				drawBytes(textTable[31 + this.fontScale], 1, 104, 40, 24);
				drawBytes(textTable[14], 1, 24, 55, 20);
				drawBytes(textTable[this.firstOptionOn2 ? 27 : 28], 1, 104, 55, 24);
				drawBytes(textTable[15], 1, 24, 70, 20);
				drawBytes(textTable[this.isTimeAttack2 ? 27 : 28], 1, 104, 70, 24);
				drawBytes(textTable[16], 1, 24, 85, 20);
				drawBytes(textTable[this.hasItem ? 27 : 28], 1, 104, 85, 24);
				drawBytes(textTable[17], 1, 24, 100, 20);
				drawBytes(textTable[this.aiOn ? 30 : 29], 1, 104, 100, 24);
				drawBytes(textTable[5], 1, 24, 115, 20);
				drawBytes(textTable[isFirstFrame ? 27 : 28], 1, 104, 115, 24);
				drawLayer.setAnimation(6);
				drawLayer.drawFrame(0, 25 + this.choice * 15, false);
				drawLayer.jumpToFrame(blinkTick % 5 < 2 ? 0 : 1);
				drawLayer.drawFrame(100, 25 + this.choice * 15, false);
				int optionIndex = 0;

				switch (this.choice) {
					case 0:
						optionIndex = 22 + this.lifeCount;
						break;

					case 1:
						optionIndex = 31 + this.fontScale;
						break;

					case 2:
						optionIndex = this.firstOptionOn2 ? 27 : 28;
						break;

					case 3:
						optionIndex = this.isTimeAttack2 ? 27 : 28;
						break;

					case 4:
						optionIndex = this.hasItem ? 27 : 28;
						break;

					case 5:
						optionIndex = this.aiOn ? 30 : 29;
						break;

					case 6:
						optionIndex = isFirstFrame ? 27 : 28;
						break;
				}

				try {
					optionIndex = measureText(textTable[optionIndex], 1);
				} catch (Exception ex) {
					System.out.println("Exception found using stringWidth when drawing option screen : " + ex);
				}

				drawLayer.facingRight = false;
				drawLayer.jumpToFrame(blinkTick % 5 < 2 ? 0 : 1);
				drawLayer.drawFrame(104 - optionIndex + 7, 25 + this.choice * 15, false);
				drawLayer.facingRight = true;
				drawSoftKeys(18, 199);

				if ((this.heldKeys & ~this.maxTime & 32770) != 0) {
					this.choice = (this.choice + 1) % 7;
					return;
				} else if ((this.heldKeys & ~this.maxTime & 513) != 0) {
					this.choice = (this.choice - 1 + 7) % 7;
					return;
				} else if ((this.heldKeys & ~this.maxTime & 2097152) != 0) {
					loadStats();
					this.screenMode = 5;
					return;
				} else if ((this.heldKeys & ~this.maxTime & 4194304) != 0) {
					this.firstOptionOn = this.firstOptionOn2;
					this.isTimeAttack = this.isTimeAttack2;
					saveStats();
					loadStats();
					this.screenMode = 5;
					return;
				} else {
					if ((this.heldKeys & ~this.maxTime & 14364) != 0) {
						if (this.choice == 0) {
							if ((this.heldKeys & ~this.maxTime & 12312) != 0) {
								// lifeCount runs 0–4 and indexes lapLengths; 4 means no time
								// limit.
								this.lifeCount = this.lifeCount == 4 ? 0 : this.lifeCount + 1;
							} else {
								this.lifeCount = this.lifeCount == 0 ? 4 : this.lifeCount - 1;
							}

							return;
						} else if (this.choice == 1) {
							if ((this.heldKeys & ~this.maxTime & 12312) != 0) {
								this.fontScale = this.fontScale == 2 ? 0 : this.fontScale + 1;
							} else {
								this.fontScale = this.fontScale == 0 ? 2 : this.fontScale - 1;
							}

							return;
						} else if (this.choice == 2) {
							this.firstOptionOn2 = !this.firstOptionOn2;

							if (!this.firstOptionOn2) {
								stopPlayers(true, false);
							}

							return;
						} else if (this.choice == 3) {
							this.isTimeAttack2 = !this.isTimeAttack2;

							if (!this.isTimeAttack2) {
								stopPlayers(false, true);
							}

							return;
						} else if (this.choice == 4) {
							this.hasItem = !this.hasItem;
							return;
						} else if (this.choice == 5) {
							this.aiOn = !this.aiOn;
							return;
						} else if (this.choice == 6) {
							isFirstFrame = !isFirstFrame;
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
				int listOffset = 0;
				setThemeColor();
				this.graphics.fillRect(0, 17, 128, 22);
				this.graphics.drawImage(backImage, cameraX, 39, 20);

				for (this.byteIndex = 0; this.byteIndex < 12; ++this.byteIndex) {
					this.digit = 8 + this.byteIndex * 10;
					this.effects[this.byteIndex].drawFrame(this.digit, 157, false);
				}

				this.graphics.setColor(0);
				this.graphics.fillRect(0, 143, 128, 17);
				this.graphics.setClip(0, 0, 128, 160);
				String title = new String(textTable[1]);

				if (animTick > 1) {
					title = new String(textTable[3]);
				}

				drawText(title + " " + new String(textTable[107]), 0, 64, 5, 17);
				this.drawLayer.selectSeq(0);
				this.drawLayer.setAnimation(9);
				this.drawLayer.palette = 0;

				// Shows rows animTick*5 to animTick*5+4. Indices 0–9 read the score table and
				// 10–19 the count table, so pages 0–1 show scores and pages 2–3 counts. While
				// animIndex counts from 4 down to 0, fewer rows are drawn and each is pushed 25 px
				// lower, which slides the list in. For example, animIndex 2 on page 1 draws rows
				// 5, 6 and 7 at y 71, 96 and 121.
				for (this.byteIndex = animTick * 5; this.byteIndex < animTick * 5 + (5 - this.animIndex); ++this.byteIndex) {
					int rowY = this.animIndex * 25 + 17 + 4 + (this.byteIndex - animTick * 5) * 25;
					String nameText = "";
					byte kind = 0;
					int rank = 0;
					String scoreText;

					if (this.byteIndex < 10) {
						kind = kinds[this.byteIndex];
						rank = this.byteIndex;
						scoreText = padNumber(codes[this.byteIndex]);
						nameText = nameText + names[this.byteIndex];
					} else {
						kind = fontWidths[this.byteIndex - 10];
						rank = this.byteIndex - 10;
						scoreText = "" + (int)charBuffer[this.byteIndex - 10] + " " + new String(textTable[charBuffer[this.byteIndex - 10] > 1 ? 204 : 205]);
						nameText = nameText + labels[this.byteIndex - 10];
					}

					this.drawLayer.jumpToFrame(kind);

					if (kind < 4) {
						// Kinds 0–3 use one sprite row and kinds 4–7 sit 37 px higher. x steps
						// back 31 px per kind, plus 1 px for odd kinds.
						this.drawLayer.drawFrame(62 - 31 * (kind - 0) - (kind - 0) % 2, rowY - 34, false);
					} else {
						this.drawLayer.drawFrame(62 - 31 * (kind - 4) - (kind - 4) % 2, rowY - 34 - 37, false);
					}

					// Each of the first four ranks has its own suffix string; later ranks share
					// textTable[112].
					if (rank < 4) {
						drawText("" + (rank + 1) + new String(textTable[109 + rank]) + "  " + scoreText + "  " + nameText, 1, 33, rowY, 20);
					} else {
						drawText("" + (rank + 1) + new String(textTable[112]) + "  " + scoreText + "  " + nameText, 1, 33, rowY, 20);
					}
				}

				if (animTick < 3) {
					drawSoftKeys(82, 83);
				} else {
					drawSoftKeys(82, -1);
				}

				if ((this.heldKeys & ~this.maxTime & 2097152) != 0) {
					if (muted) {
						currentText = new String(textTable[1 + chosenIndex]);
						this.screenMode = 7;
					} else {
						this.screenMode = 5;
					}

					muted = false;
					this.checksum = 0;
					return;
				} else if ((this.heldKeys & ~this.maxTime & 4194304) != 0) {
					if (animTick < 3) {
						++animTick;
						this.animIndex = 4;
						return;
					}

					break;
				} else if (this.animIndex > 0) {
					--this.animIndex;
					return;
				}

				break;

			case 15:
				frameCounter = 0;
				this.screenMode = 16;
				resetKeyFlags();

			case 16:
				this.graphics.setClip(0, 0, 128, 160);
				drawTitleScreen();
				drawSoftKeys(108, frameCounter < 4 ? 83 : -1);

				// Help pages hold 10 lines each. frameCounter runs 0–4, and drawing stops at the
				// end of hudStrings.
				for (this.byteIndex = 0; this.byteIndex < 10; ++this.byteIndex) {
					if (0 + this.byteIndex + frameCounter * 10 >= this.hudStrings.length) {
						break;
					}

					drawBytes(hudStrings[0 + this.byteIndex + frameCounter * 10], 1, 64, 20 + this.byteIndex * 12 - 2, 17);
				}

				if ((this.heldKeys & ~this.maxTime & 4194312) != 0) {
					if (frameCounter < 4) {
						this.choice = 1;
						++frameCounter;
						return;
					}

					break;
				} else if ((this.heldKeys & ~this.maxTime & 2097152) != 0) {
					this.screenMode = 5;
					return;
				} else if ((this.heldKeys & ~this.maxTime & 4) != 0) {
					if (frameCounter == 0) {
						this.screenMode = 5;
						return;
					} else if (frameCounter > 0) {
						--frameCounter;
						this.choice = 1;
						return;
					}
				}

				break;

			case 18:
				closePlayers();
				unloadStage();
				currentPak = null;
				System.gc();
				this.graphics.setClip(0, 0, 128, 160);
				this.graphics.setColor(0);
				this.graphics.fillRect(0, 0, 128, 160);
				this.byteIndex = carFrames[0];
				this.digit = carFrames[1];
				// Palette levels above 1 are clamped to 1 for the sprite load.
				diffX = this.unitLevels[0] > 1 ? 1 : this.unitLevels[0];
				diffY = this.unitLevels[1] > 1 ? 1 : this.unitLevels[1];
				// Each car's direction is its id doubled plus a random offset.
				this.carDirections[0] = (this.byteIndex << 1) + randomInRange(0, 2);
				this.carDirections[1] = (this.digit << 1) + randomInRange(0, 2);
				loadSprite("/SPRITE.pak", 38, spriteIds[this.byteIndex], diffX, 3);
				loadSprite("/SPRITE.pak", 39, spriteIds[this.digit], diffY, 3);

			case 19:
				this.progress = 0;
				this.screenMode = 20;

				if (chosenIndex == 2) {
					hasBonus = false;
					canAct = false;
				}

				// In the tutorial, or at stage 1 with hasBonus, the opponent's level is forced to
				// 2. The real level is kept in displayLevel.
				if (canAct || difficulty4 == 1 && hasBonus) {
					displayLevel = this.unitLevels[1];
					this.unitLevels[1] = 2;
				}

				if (!hardMode2 && !dirty && chosenIndex != 6) {
					drawPanel();
				} else {
					drawLoading(0);
				}

				return;

			case 20:
				unloadStage();
				this.screenMode = 21;
				this.choice = 0;
				return;

			case 21:
				int loaded = loadResource(0, this.choice);

				if (loaded > 0) {
					++this.progress;
					++this.choice;
				} else {
					this.choice = 0;
					this.screenMode = 22;
				}

				if (!hardMode2 && !dirty && chosenIndex != 6) {
					drawPanel();
				} else if (canAct) {
					// Progress is shown as a percentage: 13 steps in the tutorial, 26 otherwise.
					drawLoading(this.progress * 100 / 13);
				} else {
					drawLoading(this.progress * 100 / 26);
				}

				return;

			case 22:
				if (chosenIndex == 0) {
					// unlockFlags bit 16 randomises story backgrounds. Background set 0 then
					// starts one variant further on.
					if ((this.unlockFlags & 16) == 0) {
						this.byteIndex = levelTable[difficulty4][0];
						this.digit = levelTable[difficulty4][1];
					} else {
						this.byteIndex = randomInRange(0, 4);
						this.digit = randomInRange(0, 2) + 1;

						if (this.byteIndex == 0) {
							++this.digit;
						}
					}
				} else {
					this.byteIndex = randomInRange(0, 4);
					this.digit = randomInRange(0, 2);
				}

				++this.progress;

				// The tutorial skips building the tileset.
				if (canAct || buildTileset(this.byteIndex, this.digit) > 0) {
					this.choice = 0;
					this.screenMode = 23;
				}

				if (!hardMode2 && !dirty && chosenIndex != 6) {
					drawPanel();
					return;
				}

				drawLoading(40);
				return;

			case 23:
				int loadedPart = loadResource(1, this.choice);

				if (loadedPart > 0) {
					++this.progress;
					++this.choice;

					if (!hardMode2 && !dirty && chosenIndex != 6) {
						drawPanel();
					} else {
						drawLoading(this.progress * 100 / 11);
					}

					return;
				} else {
					dirty = false;
					this.choice = 0;
					this.screenMode = 26;
					return;
				}

			case 26:
				this.carStates[0].frame.pak = this.animators[0];
				this.carStates[0].frame.setAnimation(0);
				this.carStates[1].frame.pak = this.animators[1];
				this.carStates[1].frame.setAnimation(0);

				// aiOn gives both cars full power. Otherwise power resets to 0, except when
				// resuming (paused) a match already in progress.
				if (aiOn) {
					this.carStates[0].power = 100;
					this.carStates[1].power = 100;
				} else if (!paused || this.mode == 0) {
					this.carStates[0].power = 0;
					this.carStates[1].power = 0;
				}

				// A fresh run (stage 0, not resuming) clears the score totals.
				if (difficulty4 == 0 && !paused) {
					scoreTotal = 0;
					this.checksum = 0;
					isDebug = false;
				}

				this.screenMode = 27;
				return;

			case 27:
				this.carStates[0].isCpu = false;
				this.carStates[0].setStats(0);

				if (chosenIndex == 4) {
					this.carStates[1].isCpu = false;
					this.carStates[0].setStats(1);
					this.carStates[1].setStats(2);
				} else if (chosenIndex == 5) {
					this.carStates[1].isCpu = false;
					this.carStates[1].setStats(3);
				} else {
					this.carStates[1].isCpu = true;
					this.carStates[1].setStats(3);
				}

				if (canAct) {
					this.carStates[1].isCpu = false;
					this.carStates[0].setStats(0);
					this.carStates[1].setStats(3);
				}

				if (chosenIndex == 2) {
					this.moveCount = 1;
				} else {
					// Rounds needed to win the match: fontScale + 1 (1–3), always 1 in chosenIndex
					// 2.
					this.moveCount = this.fontScale + 1;
				}

				if (chosenIndex == 0) {
					if (difficulty4 == 0) {
						// Story mode sets the base handicap at stage 0 and adds
						// levelTable2[difficulty][stage+1] at every stage, so the handicap builds
						// up over the run.
						this.carStates[1].handicap = this.levelTable2[this.difficulty][difficulty4];
					}

					this.carStates[1].handicap += this.levelTable2[this.difficulty][difficulty4 + 1];
				} else if (chosenIndex == 2 || chosenIndex == 1) {
					if (difficulty4 == 0) {
						// Other modes start from speedIndexTable and add (100 - base) / 21 per
						// stage. Difficulty 0 starts at 26 and adds 3 each stage; difficulty 2
						// starts at 52 and adds 2. The total is capped at 100.
						this.carStates[1].handicap = this.speedIndexTable[this.difficulty];
					}

					this.carStates[1].handicap += (100 - this.speedIndexTable[this.difficulty]) / 21;

					if (this.carStates[1].handicap > 100) {
						this.carStates[1].handicap = 100;
					}
				}

				for (this.byteIndex = 0; this.byteIndex < 7; ++this.byteIndex) {
					this.roundStats[this.byteIndex] = 0;
				}

				if (!paused) {
					this.roundWins[1] = this.roundWins[0] = 0;
				}

				this.screenMode = 28;
				return;

			case 28:
				redraw = false;
				blocked2 = false;
				this.flashTimer = this.flashColor = -1;
				this.firstFrame = false;
				// Cars start at cameraX+28 and cameraX+100, 72 px apart. The tutorial path below
				// pulls each car 16 px inward.
				cameraX = 32;
				cameraY = -43;
				targetCameraX = cameraX;
				targetCameraY = cameraY;
				dirtyMask = 511;
				message = null;
				messageTimer = -1;
				resetRoundState();
				this.choice = 0;
				lapTimes[0] = 0;
				lapTimes[1] = 0;

				for (this.byteIndex = 0; this.byteIndex < 6; ++this.byteIndex) {
					this.roundStats[this.byteIndex] = 0;
				}

				this.lock = null;
				this.carStates[0].reset(true);
				this.carStates[0].x = cameraX + 28;
				this.carStates[0].y = 99;
				this.carStates[0].facingLeft = true;
				this.carStates[0].opponent = this.carStates[1];
				this.carStates[0].state = -1;
				this.carStates[0].frame.ended = true;

				if (chosenIndex == 2 && (difficulty4 != 0 || this.mode != 0)) {
					this.carStates[0].health = this.health;
					// In chosenIndex 2, health carries over from the last win and is topped up by
					// (11 - stage) * 5, capped at 100. For example, stage 3 adds 40.
					this.byteIndex = (11 - difficulty4) * 5 * 100 / 100;

					if (this.byteIndex > 0) {
						carStates[0].health += byteIndex;
					}

					if (this.carStates[0].health > 100) {
						this.carStates[0].health = 100;
					}
				} else {
					this.carStates[0].health = 100;
				}

				this.carStates[1].reset(true);
				this.carStates[1].x = cameraX + 100;
				this.carStates[1].y = 99;
				this.carStates[1].facingLeft = false;
				this.carStates[1].opponent = this.carStates[0];
				this.carStates[1].state = -1;
				this.carStates[1].frame.ended = true;
				this.carStates[1].health = 100;
				this.carStates[0].changeState(0);

				if (!hardMode2) {
					this.carStates[1].changeState(0);
				}

				this.carStates[0].update();

				if (!hardMode2) {
					this.carStates[1].update();
				}

				// Round length in seconds comes from lapLengths. lifeCount 4 gives 0, and every
				// time-out test skips lifeCount 4, so that setting has no limit. prevLap keeps the
				// starting value so case 33 can add the seconds used.
				prevLap = extraCount = lapLengths[lifeCount];
				this.aiCarStates[0] = this.carStates[1];
				this.aiCarStates[1] = this.carStates[0];

				// Cars 7 and 8 go to the bonus-stage setup instead of a fight.
				if (carFrames[1] == 7) {
					this.screenMode = 37;
					return;
				} else if (carFrames[1] == 8) {
					this.screenMode = 40;
					return;
				} else {
					if (chosenIndex == 0 && difficulty4 == 1 && hasBonus) {
						canAct = true;
					}

					// Only chosenIndex 0 or 6 with canAct enters the tutorial (46). Everything
					// else plays the intro (29), with the camera starting 60 px above its resting
					// value of -43.
					if (!canAct || chosenIndex != 0 && chosenIndex != 6) {
						this.frameCounter2 = -1;
						this.screenMode = 29;
						cameraY = -103;
						playBgm(0, 1, 100);
						return;
					}

					this.screenMode = 46;
					// The real lifeCount is parked in pitStopTimer while the tutorial forces 4;
					// case 47 restores it.
					this.pitStopTimer = this.lifeCount;
					this.lifeCount = 4;
					this.carStates[1].power = 0;
					this.carStates[0].power = 0;
					this.aiPhase = 0;
					this.frameCounter2 = 50;
					clearKeyFlags();
					comboPending = false;
					this.carStates[0].x = cameraX + 28 + 16;
					this.carStates[1].x = cameraX + 100 - 16;

					if (this.mode == 0) {
						if (difficulty4 == 0) {
							maxLaps = 5;
							inPhaseA = true;
							hasBonus = false;
						} else if (difficulty4 == 1) {
							maxLaps = 4;
							canAct = true;
							inPhaseA = false;
							hasBonus = true;
						}

						this.carStates[1].isCpu = false;
						this.carStates[0].setStats(0);
						this.carStates[1].setStats(3);
					}

					this.hudDirty = 3;
					return;
				}

			case 29:
				updateIdleEvent();

				if (this.choice != 0) {
					this.carStates[0].update();
					this.carStates[1].update();
				}

				updateIdleEvent2();

				if (this.choice != 0) {
					this.aiCarStates[0].updateCamera();
					this.aiCarStates[1].updateCamera();
				}

				drawHud();

				// The camera rises 2 px per frame from -103 to -43 (30 frames). Once it passes
				// -63, after 21 frames, the cars update and a 60-frame countdown starts. Above 20
				// it shows the round panel, whose frame is the number of rounds played. From 20
				// down to 1 it shows the second panel, and at 0 the fight screen (30) begins.
				if (cameraY != -43) {
					cameraY += 2;
				}

				if (cameraY > -63 && this.choice == 0) {
					this.choice = 1;
					this.frameCounter2 = 60;
				} else if (cameraY == -43 && !this.firstFrame) {
					this.firstFrame = true;
				}

				if (this.choice == 0) {
					return;
				}

				if (this.screenMode == 29) {
					if (this.frameCounter2 > 20) {
						this.graphics.setClip(0, 0, 128, 160);
						this.dialogPanel.palette = 0;
						this.dialogPanel.setAnimation(0);
						this.dialogPanel.jumpToFrame(this.mode);

						if (chosenIndex != 5 && chosenIndex != 2) {
							this.dialogPanel.drawFrame(64, 80, false);
						}

						enterSubScreen();
					} else if (this.frameCounter2 > 0) {
						this.graphics.setClip(0, 0, 128, 160);
						this.dialogPanel.palette = 0;
						this.dialogPanel.setAnimation(1);
						this.dialogPanel.drawFrame(64, 80, false);
						enterSubScreen();
					} else {
						this.screenMode = 30;
						dirtyMask = 0;

						if (chosenIndex == 5) {
							this.frameCounter2 = 20;
						}
					}
				}

				introCounter = 0;

				return;

			case 30:
			case 46:
				if (this.screenMode != 46) {
					updateIdleEvent();
				}

				if (hasBonus && this.aiPhase == 2) {
					this.carStates[1].power = 100;
				}

				// chosenIndex 5 holds car 1 at power 25 and marks dirty bit 8 every frame.
				if (chosenIndex == 5) {
					this.carStates[1].power = 25;
					dirtyMask |= 8;
				}

				gaugeMax = Math.abs(this.carStates[0].x - this.carStates[1].x);

				for (this.byteIndex = 0; this.byteIndex < 2; ++this.byteIndex) {
					if (this.carStates[this.byteIndex].isCpu) {
						if (canAct) {
							if (this.nitroLevel == 30) {
								this.carStates[this.byteIndex].tickState();
								this.nitroLevel = 0;
							}

							if (this.frameCounter2 < 20) {
								++this.nitroLevel;
							}
						} else {
							this.carStates[this.byteIndex].applyStatus();
						}
					} else if (chosenIndex == 5 && this.byteIndex == 1) {
						this.carStates[this.byteIndex].checkTerrain();
					} else {
						this.carStates[this.byteIndex].updateDirection();
					}
				}

				checkPhaseTransition();

				// Sets the order of aiCarStates, which go through updateCamera and paintHealthBar
				// as [0] then [1]. A moving car 0 that is not attacking takes [0]. If car 1 is
				// still and car 0 is not attacking, the car whose opponent's frame holds items
				// moves to [0]. Otherwise car 1 takes [0].
				if (this.carStates[0].velocityX != 0 && this.carStates[0].attackTimer < 0) {
					this.aiCarStates[0] = this.carStates[0];
					this.aiCarStates[1] = this.carStates[1];
				} else if (this.carStates[1].velocityX == 0 && this.carStates[0].attackTimer < 0) {
					if (this.aiCarStates[1] == this.carStates[0] && this.carStates[1].frame.itemCount > 0) {
						this.aiCarStates[0] = this.carStates[0];
						this.aiCarStates[1] = this.carStates[1];
					} else if (this.aiCarStates[1] == this.carStates[1] && this.carStates[0].frame.itemCount > 0) {
						this.aiCarStates[0] = this.carStates[1];
						this.aiCarStates[1] = this.carStates[0];
					}
				} else {
					this.aiCarStates[0] = this.carStates[1];
					this.aiCarStates[1] = this.carStates[0];
				}

				checkUnitHits(this.carStates[0]);
				checkUnitHits(this.carStates[1]);

				// A -1 from collide in either direction gives both cars resultCode 2.
				if (this.carStates[0].collide(this.carStates[1].frame, true, true) == -1) {
					this.carStates[0].resultCode = 2;
					this.carStates[1].resultCode = 2;
				} else if (this.carStates[1].collide(this.carStates[0].frame, true, true) == -1) {
					this.carStates[0].resultCode = 2;
					this.carStates[1].resultCode = 2;
				}

				// A non-null lock freezes every car except the one it names. lock == this, set on
				// a KO, freezes both cars.
				if (this.lock == null) {
					this.carStates[0].update();
					this.carStates[1].update();
				} else if (this.lock == this.carStates[0]) {
					this.carStates[0].update();
				} else if (this.lock == this.carStates[1]) {
					this.carStates[1].update();
				}

				// The round clock ticks only on isFinished, which is set at most once a second. It
				// runs only on the fight screen with no lock, so the tutorial and freezes use no
				// time.
				if (this.screenMode == 30 && this.isFinished && this.lock == null) {
					--extraCount;
					dirtyMask |= 64;
				}

				updateIdleEvent2();

				if (this.screenMode == 46) {
					// Tutorial phases cap the player's power at 25, 50 and 100 for aiPhase 2, 3
					// and 4. Below phase 2 both cars are held at 0.
					if (inPhaseA) {
						if (this.aiPhase < 2) {
							this.carStates[0].power = 0;
							this.carStates[1].power = 0;
						}

						if (this.aiPhase == 2 && this.carStates[0].power > 25) {
							this.carStates[0].power = 25;
						} else if (this.aiPhase == 3 && this.carStates[0].power > 50) {
							this.carStates[0].power = 50;
						} else if (this.aiPhase == 4 && this.carStates[0].power > 100) {
							this.carStates[0].power = 100;
						}
					}

					if (this.frameCounter2 >= 20) {
						this.hudDirty = 3;
					}

					// When the combo message counts down to 20, updateSequence runs the next
					// tutorial step. If that step leaves screen 46, the frame ends here.
					if (this.frameCounter2 < this.comboDelay) {
						if (this.frameCounter2 >= 20 && comboPending) {
							if ((this.frameCounter2 & 3) == 0) {
								drawBytes(textTable[74], 0, 64, 39, 17);
							}

							if (this.frameCounter2 == 20) {
								comboPending = false;
								clearKeyFlags();
								updateSequence();

								if (this.screenMode != 46) {
									return;
								}
							}
						}
					}

					if (this.frameCounter2 < 20) {
						if (inPhaseA) {
							if (this.frameCounter2 == 19) {
								this.currentImage = textTable[187 + this.aiPhase];
								wrapText(this.currentImage, 1, 122, 48);
							}

							drawBytes(textTable[185], 0, 64, 35, 17);
							drawAligned(musicBuffer, outLength, 1, 64, 47, 17);
						} else if (hasBonus) {
							if (this.frameCounter2 == 19) {
								this.currentImage = textTable[192 + this.aiPhase];
								wrapText(this.currentImage, 1, 122, 48);
							}

							drawBytes(textTable[186], 0, 64, 35, 17);
							drawAligned(musicBuffer, outLength, 1, 64, 47, 17);

							if (this.aiPhase == 0) {
								this.mainSprite.setAnimation(9);
								this.mainSprite.selectSeq(0);
								this.mainSprite.drawFrame(57, 79, false);
								this.mainSprite.drawFrame(57 + this.mainSprite.frameWidth + 3, 79, false);
							}

							this.carStates[0].power = 0;
						}
					}

					this.hudDirty = 2;
					this.hudDirty |= 1;
					blocked = true;
				}

				this.aiCarStates[0].updateCamera();
				this.aiCarStates[1].updateCamera();

				if (this.screenMode == 46) {
					if (inPhaseA && (this.aiPhase == 2 || this.aiPhase == 3 || this.aiPhase == 4)) {
						if (this.aiCarStates[1].state == this.aiCarStates[1].stateIds[1]) {
							this.aiCarStates[1].power = this.aiPhase == 2 ? 25 : this.aiPhase == 3 ? 50 : 100;
							dirtyMask |= 4;
						}
					}

					if (this.frameCounter2 < 20) {
						// A key flagged in keyDown during the instruction phase (frameCounter2 <
						// 20) shows the combo message for 140, 70 or 60 frames, chosen by
						// keyDown[4] and keyDown[5]. The ninth such event clears isFirstFrame, so
						// later starts no longer set canAct.
						for (int key = 0; key < 9; ++key) {
							if (!keyDown[key]) {
								continue;
							}

							comboPending = true;
							this.hudDirty = 3;
							if (keyDown[4]) {
								this.comboDelay = 140;
							} else if (keyDown[5]) {
								this.comboDelay = 70;
							} else {
								this.comboDelay = 60;
							}

							++comboCount;

							if (comboCount == 9) {
								isFirstFrame = false;
							}

							this.frameCounter2 = this.comboDelay;
						}

						if ((this.heldKeys & ~this.maxTime & 4194304) != 0) {
							updateSequence();
							this.carStates[0].attackTimer = -1;
							this.carStates[0].targetIdx = -1;
							this.lock = null;
							drawHud();
							return;
						} else if ((this.heldKeys & ~this.maxTime & 2097152) != 0) {
							endPhase(true);
							hoverIndex = -1;
							lastPressed = -1;
							return;
						}
					}
				}

				updateSprites();
				this.aiCarStates[0].paintHealthBar();
				this.aiCarStates[1].paintHealthBar();

				if (cameraReset) {
					cameraReset = false;
					this.carStates[0].x = cameraX + 28 + 16;
				}

				drawHud();

				if (this.screenMode != 46) {
					// chosenIndex 5 has no clock and no KO: any car whose health drops below 20 is
					// refilled to 100.
					if (chosenIndex == 5) {
						extraCount = -1;

						if (this.carStates[0].health < 20) {
							this.carStates[0].health = 100;
							dirtyMask |= 1;
						}

						if (this.carStates[1].health < 20) {
							this.carStates[1].health = 100;
							dirtyMask |= 2;
						}

						return;
					} else if (lifeCount != 4 && extraCount <= 0 || this.carStates[0].health <= 0 || this.carStates[1].health <= 0) {
						if (lifeCount != 4 && extraCount <= 0) {
							this.choice = 1;
						} else {
							this.choice = 0;
						}

						carStates[0].reset(false);
						carStates[1].reset(false);
						hoverIndex = -1;
						lastPressed = -1;
						message = null;
						messageTimer = -1;

						// A KO freezes both cars and starts the red flash that case 32 alternates.
						if (this.choice == 0) {
							flashColor = 16711680;
							flashTimer = -1;
							lock = this;
						}

						if (this.carStates[0].health < this.carStates[1].health) {
							this.shakeTicks = 1;
							this.roundWins[1]++;
							this.carStates[1].result = 1;
							this.aiCarStates[0] = this.carStates[1];
							this.aiCarStates[1] = this.carStates[0];

							if (this.choice == 1) {
								this.carStates[0].result = 3;
							} else {
								this.carStates[0].result = 2;

								// A human winner at full health earns a perfect bonus: 900, or
								// 3600 for the second perfect of the match. roundStats[6] counts
								// perfects across rounds because case 28 clears only entries 0–5.
								if (this.carStates[1].health == 100 && !this.carStates[1].isCpu) {
									roundStats[6]++;
									if (roundStats[6] == 2) {
										roundStats[2] = 3600;
									} else {
										roundStats[2] = 900;
									}
								}
							}
						} else if (this.carStates[0].health > this.carStates[1].health) {
							this.shakeTicks = 0;
							this.roundWins[0]++;
							this.carStates[0].result = 1;
							this.aiCarStates[0] = this.carStates[0];
							this.aiCarStates[1] = this.carStates[1];

							// chosenIndex 2 keeps the winner's health for the next stage's
							// carry-over.
							if (chosenIndex == 2) {
								this.health = this.carStates[0].health;
							}

							if (this.choice == 1) {
								this.carStates[1].result = 3;
							} else {
								this.carStates[1].result = 2;

								if (this.carStates[0].health == 100 && !this.carStates[0].isCpu) {
									roundStats[6]++;

									if (roundStats[6] == 2) {
										roundStats[2] = 3600;
									} else {
										roundStats[2] = 900;
									}
								}
							}
						} else {
							this.shakeTicks = -1;

							if (this.carStates[0].health > 0) {
								this.carStates[0].result = 3;
								this.carStates[1].result = 3;
							} else {
								this.carStates[0].result = 2;
								this.carStates[1].result = 2;
							}
						}

						if (this.choice == 1) {
							lock = null;
							this.flashColor = -1;
							this.flashTimer = -1;

							for (this.byteIndex = 0; this.byteIndex < 2; ++this.byteIndex) {
								this.carStates[this.byteIndex].targetIdx = -1;
								this.carStates[this.byteIndex].update();
								this.carStates[this.byteIndex].attackTimer = -1;
								if ((this.carStates[this.byteIndex].flags & 65536) != 0) {
									this.carStates[this.byteIndex].changeState(this.carStates[this.byteIndex].stateIds[1]);
								}
							}
						}

						dirtyMask |= 48;

						if (this.choice == 0) {
							frameCounter2 = 50;
						} else {
							frameCounter2 = 60;
						}

						this.screenMode = 32;
						return;
					}
				}

				break;

			case 32:
				if (this.choice == 0 && this.flashColor != -1) {
					// The KO flash swaps between red and white every frame.
					this.flashColor = this.flashColor == 16711680 ? 16777215 : 16711680;
				}

				updateIdleEvent2();
				this.aiCarStates[0].updateCamera();
				this.aiCarStates[1].updateCamera();
				drawHud();

				if (this.choice == 0 && this.flashColor != -1) {
					if (frameCounter2 < 25 && blocked2) {
						if (frameCounter2 % 4 < 2) {
							drawBytes(textTable[213], 0, 64, 46, 17);
						}

						this.flashColor = 16711680;
					}

					// Two panel frames follow at frameCounter2 39 and 29, each with a sound. When
					// the countdown passes 0 it restarts at 30 for the result text, and the win or
					// lose music is chosen from car 0's result.
					if (frameCounter2 < 40) {
						if (frameCounter2 == 39) {
							playSfx(1, 1, 100, 10);
						}

						this.graphics.setClip(0, 0, 128, 160);
						this.dialogPanel.palette = 0;
						this.dialogPanel.setAnimation(2);
						this.dialogPanel.jumpToFrame(0);
						this.dialogPanel.drawFrame(64, 80, false);
					}

					if (frameCounter2 < 30) {
						if (frameCounter2 == 29) {
							playSfx(1, 1, 100, 10);
						}

						this.graphics.setClip(0, 0, 128, 160);
						this.dialogPanel.palette = 0;
						this.dialogPanel.setAnimation(2);
						this.dialogPanel.jumpToFrame(1);
						this.dialogPanel.drawFrame(64, 80, false);
					}

					if (frameCounter2 < 0) {
						frameCounter2 = 30;
						this.flashColor = -1;
						this.lock = null;

						if (this.carStates[0].result == 1) {
							playBgm(3, 1, 100);
						} else {
							playBgm(4, 1, 100);
						}

						return;
					}
				} else if (this.choice != 0 && frameCounter2 == 59) {
					playBgm(4, 1, 100);
				}

				if (this.flashColor == -1) {
					this.carStates[0].update();
					this.carStates[1].update();

					if (pendingIndex != -1) {
						this.carStates[0].changeState(this.carStates[0].stateIds[1]);
						this.carStates[1].changeState(this.carStates[1].stateIds[1]);
						pendingIndex = -1;
						hoverIndex = -1;
						lastPressed = -1;
					}

					if (roundStats[2] != 0 && frameCounter2 < 15) {
						this.graphics.setClip(0, 0, 128, 160);
						drawBytes(textTable[58], 0, 64, 80, 33);
					} else if (this.choice == 0 && frameCounter2 > 15 || this.choice == 1 && frameCounter2 < 30) {
						this.graphics.setClip(0, 0, 128, 160);

						if (this.shakeTicks == 0) {
							drawBytes(textTable[59], 0, 64, 80, 33);
						} else if (this.shakeTicks == 1) {
							drawBytes(textTable[60], 0, 64, 80, 33);
						} else {
							drawBytes(textTable[57], 0, 64, 80, 33);
						}
					}
				}

				if (this.choice == 1 && frameCounter2 > 30) {
					this.graphics.setClip(0, 0, 128, 160);
					drawBytes(textTable[56], 0, 64, 80, 33);
				}

				// The tally runs only for a player win (shakeTicks 0) in chosenIndex 0–2. Score =
				// health*55 + remaining seconds*60 + lapTimes. For example, health 80 with 20 s
				// left and lap time 0 gives 4400 + 1200 = 5600, grade 0. Totals of 8000, 11000,
				// 13000, 16000 and 19000 give grades 1–5. roundStats[4] sums entries 0–3,
				// including the perfect bonus in [2].
				if (this.flashColor == -1 && frameCounter2 < 0) {
					this.choice = 1;
					this.progress = 0;
					isLoaded = false;

					if ((chosenIndex == 0 || chosenIndex == 1 || chosenIndex == 2) && this.shakeTicks == 0) {
						this.screenMode = 45;
						roundStats[0] = this.carStates[this.shakeTicks].health * 55;
						roundStats[1] = extraCount <= 0 ? 0 : extraCount * 60;
						roundStats[3] = lapTimes[this.shakeTicks];
						roundStats[4] = 0;

						for (this.byteIndex = 0; this.byteIndex < 4; ++this.byteIndex) {
							roundStats[4] += roundStats[this.byteIndex];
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
						this.screenMode = 33;
					}
				}

				updateIdleEvent();
				return;

			case 33:
				// Draws do not count as a round played.
				if (this.shakeTicks == 0 || this.shakeTicks == 1) {
					++this.mode;
				}

				// Rounds continue until either side reaches moveCount wins. Bonus cars (hardMode2)
				// always end after one round.
				if (this.roundWins[0] < this.moveCount && this.roundWins[1] < this.moveCount && !hardMode2) {
					this.screenMode = 28;
				} else {
					this.screenMode = 34;
				}

				// Adds the seconds used this round.
				scoreTotal += prevLap - extraCount;

				if (this.shakeTicks == 0) {
					++this.checksum;
				}

				if (chosenIndex == 0 || chosenIndex == 2) {
					saveRecord(true, chosenIndex == 0 ? 2 : 3);
				}

				this.carStates[0].frame.setAnimation(0);
				this.carStates[1].frame.setAnimation(0);
				return;

			case 34:
				if (chosenIndex == 0) {
					// On a story loss, a remaining continue leads to the continue prompt (35).
					// With none left, the record is closed and 47 leads to game over (36).
					if (this.roundWins[0] < this.moveCount && !hardMode2) {
						if (this.lastState > 0) {
							this.screenMode = 35;
							--this.lastState;
							this.roundWins[1] = this.roundWins[0] = 0;
							this.mode = 0;
							saveRecord(true, 2);
						} else {
							saveRecord(false, 2);
							this.nextScreenId = 36;
							this.frameCounter2 = 20;
							this.screenMode = 47;
						}

						this.choice = 0;
					} else {
						++difficulty4;

						if (difficulty4 == 1 && isFirstFrame) {
							canAct = true;
						}

						// Stage 9 is past the last entry of levelTable and exhaustTable, so the
						// ending follows. If applyMenuChoice gives -1, screen 53 is used below
						// difficulty 2 and 54 otherwise.
						if (difficulty4 == 9) {
							this.lastKey = this.difficulty;

							if (chosenIndex == 0) {
								saveRecord(false, 2);
								this.menuDepth = 0;
								this.nextScreenId = applyMenuChoice();

								if (this.nextScreenId == -1) {
									if (this.difficulty < 2) {
										this.nextScreenId = 53;
									} else {
										this.nextScreenId = 54;
									}
								}

								this.screenMode = 47;
							}
						} else {
							this.screenMode = 11;
							this.choice = 0;
						}
					}
				} else if (chosenIndex == 2) {
					if (this.roundWins[0] >= this.moveCount) {
						++difficulty4;
						this.screenMode = 11;
						this.choice = 0;
					} else {
						this.nextScreenId = 36;
						this.frameCounter2 = 60;
						this.screenMode = 47;
					}
				} else if (chosenIndex == 1) {
					this.screenMode = 47;

					if (this.roundWins[0] >= this.moveCount) {
						// Mode 1 sets the beaten car's bit in lapSpeedBonus. The run is complete
						// once cars 0–4 are all beaten and cars 5 and 6 are each beaten exactly
						// when their slot is available (unlockFlags bits 1 and 2 clear).
						this.lapSpeedBonus |= 1 << carFrames[1];

						if ((this.lapSpeedBonus & 31) == 31 && ((this.lapSpeedBonus & 32) != 0 ? 1 : 0) == ((this.unlockFlags & 1) == 0 ? 1 : 0) && ((this.lapSpeedBonus & 64) != 0 ? 1 : 0) == ((this.unlockFlags & 2) == 0 ? 1 : 0)) {
							this.lastKey = this.difficulty;
							this.nextScreenId = applyMenuChoice();
						} else {
							this.nextScreenId = 8;
						}
					} else {
						this.nextScreenId = 36;
						this.frameCounter2 = 60;
					}
				}

				this.roundWins[0] = 0;
				this.roundWins[1] = 0;
				this.mode = 0;

				// Going through 47, the loader in case 4 frees everything. Otherwise only the
				// opponent's images, script and profile are released here, so the next fight
				// reloads just that car.
				if (this.screenMode != 47) {
					this.images[10] = null;
					this.images[39] = null;
					this.images[37] = null;
					this.carStates[1].scriptBytes = null;
					this.carStates[1].scriptTable = (short[][])null;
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
				this.drawLayer.palette = this.unitLevels[0];
				this.drawLayer.setAnimation(17);
				this.drawLayer.jumpToFrame(carFrames[0]);
				this.drawLayer.drawFrame(64, 80, false);
				drawSoftKeys(-1, 84);
				drawText(new String(textTable[89]) + " " + (this.lastState + 1), 1, 64, 70, 17);
				drawBytes(textTable[88], 1, 64, 84, 17);
				drawBytes(textTable[156], 1, 57, 110, 20);
				drawBytes(textTable[157], 1, 57, 124, 20);
				this.drawLayer.setAnimation(6);
				this.drawLayer.drawFrame(43, 110 + this.choice * 14, false);

				// With only two rows, both keys simply toggle. Choice 0 retries (18); choice 1
				// closes the record and ends the run.
				if ((this.heldKeys & ~this.maxTime & 513) != 0) {
					this.choice = this.choice == 1 ? 0 : 1;
				}

				if ((this.heldKeys & ~this.maxTime & 32770) != 0) {
					this.choice = this.choice == 1 ? 0 : 1;
					return;
				} else if ((this.heldKeys & ~this.maxTime & 4198416) != 0) {
					if (this.choice == 1) {
						saveRecord(false, 2);
						this.lastKey = -1;
						this.nextScreenId = 36;
						this.frameCounter2 = 60;
						this.screenMode = 47;
					} else {
						this.screenMode = 18;
					}

					playSfx(1, 1, 100, 10);
					System.gc();
					return;
				}

				break;

			case 36:
				this.isGameOver = false;

				if (this.frameCounter2 >= 0) {
					this.graphics.setClip(0, 0, 128, 160);
					this.graphics.setColor(0);
					this.graphics.fillRect(0, 0, 128, 160);
					this.graphics.setColor(16777215);
					drawBytes(textTable[87], 1, 64, 80, 3);
				}

				saveRecord(false, chosenIndex == 0 ? 2 : 3);

				// Leaves on timeout or a key press unless screen 55 or 56 was entered. A new high
				// score goes to name entry (51). muted, set by the ending's next-difficulty
				// option, routes back to difficulty select.
				if ((this.frameCounter2 < 0 || (this.heldKeys & ~this.maxTime & 4144) != 0) && this.screenMode != 55 && this.screenMode != 56) {
					if (chosenIndex == 0 && findScoreIndex(roundBonus[0]) || chosenIndex == 2 && findLetterIndex(this.checksum)) {
						this.screenMode = 51;
						return;
					}

					if (muted) {
						currentText = new String(textTable[1 + chosenIndex]);
						this.screenMode = 7;
					} else {
						this.screenMode = 5;
					}

					muted = false;
					this.checksum = 0;
					return;
				}

				break;

			case 37:
			case 40:
				for (this.byteIndex = 0; this.byteIndex < 4; ++this.byteIndex) {
					this.carStates[1].hitCount2[this.byteIndex] = 0;
				}

				for (this.byteIndex = 0; this.byteIndex < 4; ++this.byteIndex) {
					this.carStates[1].damageTable[this.byteIndex] = 0;
				}

				for (this.byteIndex = 0; this.byteIndex < 4; ++this.byteIndex) {
					this.carStates[1].animationTable[this.byteIndex][0] = -10;
					this.carStates[1].animationTable[this.byteIndex][1] = -10;
				}

				for (this.byteIndex = 0; this.byteIndex < 13; ++this.byteIndex) {
					this.carStates[1].effectArgs[this.byteIndex] = 0;
				}

				// Bonus stage setup: a 30-second clock, a 40-frame spawn interval, target speed 3
				// and a 60-frame intro.
				dirtyMask = 511;
				prevLap = extraCount = 30;
				frameStep = 0;
				credits = 0;
				bonusAwarded = false;
				columnIndex = 40;
				pendingX = 3;
				bonusStage = 0;
				bestTime = 0;
				difficulty3 = 0;
				frameCounter2 = 60;

				if (this.screenMode == 37) {
					this.screenMode = 38;
					return;
				} else {
					this.screenMode = 41;
					return;
				}

			case 38:
				gaugeMax = 64;
				this.carStates[1].x = this.carStates[0].x + gaugeMax;
				Frame rivalFrame = this.carStates[1].frame;
				this.carStates[1].facingLeft = false;
				rivalFrame.facingRight = false;

				if (this.carStates[0].isCpu) {
					this.carStates[0].applyStatus();
				} else {
					this.carStates[0].updateDirection();
				}

				updateIdleEvent2();
				this.carStates[0].updateCamera();
				updateSprites();
				this.carStates[1].depth = 0;
				checkUnitHits(this.carStates[0]);
				this.digit = captureHit(this.carStates[0].frame);

				if (this.lock == null) {
					this.carStates[0].update();
					this.carStates[0].pendingHits = 0;
					this.carStates[0].power = 0;
				} else if (this.lock == this.carStates[0]) {
					this.carStates[0].update();
					this.carStates[0].pendingHits = 0;
					this.carStates[0].power = 0;
				}

				if (this.frameCounter2 == 60 && !bonusAwarded) {
					playBgm(0, 1, 100);
				} else if (this.frameCounter2 > 20 && !bonusAwarded) {
					drawBytes(textTable[62], 0, 64, 80, 33);
				} else if (this.frameCounter2 > 0 && !bonusAwarded) {
					this.graphics.setClip(0, 0, 128, 160);
					this.dialogPanel.palette = 0;
					this.dialogPanel.setAnimation(1);
					this.dialogPanel.drawFrame(64, 80, false);
				} else if (this.frameCounter2 == 0) {
					if (!bonusAwarded) {
						bonusAwarded = true;
					}

					// Each spawn resets the countdown to columnIndex frames.
					this.frameCounter2 = columnIndex;

					if (randomInRange(0, 100) > 50) {
						spawnSprite(this.carStates[1], cameraX + 128, 99 - randomInRange(20, 50), pendingX, randomInRange(-5, 2), 0, 1, 55);
					} else {
						spawnSprite(this.carStates[1], cameraX + 128, 99 - randomInRange(30, 60), pendingX, randomInRange(-5, 1), 0, 1, 55);
					}

					++frameStep;
				}

				// Each unit that bestTime grows adds 4 frames to the interval, up to 40. When
				// bestTime reaches 4 it wraps modulo 4 and pendingX drops by 1, not below 3.
				if (bestTime != difficulty3) {
					columnIndex += (bestTime - difficulty3) * 4;

					if (columnIndex > 40) {
						columnIndex = 40;
					}

					difficulty3 = bestTime;
				}

				if (bestTime >= 4) {
					if (pendingX > 3) {
						--pendingX;
					}

					difficulty3 = bestTime %= 4;
				}

				// Each hit removes 4 frames from the interval, down to 10. Every 4 hits raise
				// pendingX by 1, up to 6.
				if (this.digit > 0) {
					credits += this.digit;
					columnIndex -= this.digit * 4;

					if (columnIndex < 10) {
						columnIndex = 10;
					}

					bonusStage += this.digit;

					if (bonusStage >= 4) {
						if (pendingX < 6) {
							++pendingX;
						}

						bonusStage %= 4;
					}

					setMessage(0, credits > 1 ? 70 : 69);
				}

				// The clock runs only after the first spawn.
				if (bonusAwarded && this.isFinished && extraCount > 0) {
					--extraCount;
					dirtyMask |= 64;
				}

				drawHud();

				if (this.frameCounter2 > 0 && !bonusAwarded) {
					enterSubScreen();
				}

				if (extraCount <= 0) {
					// Sprites still in flight, marked with laneWidth 55 (the value passed to
					// spawnSprite), are reset and lose bit 4.
					for (this.byteIndex = 0; this.byteIndex < 15; ++this.byteIndex) {
						if (laneWidth[this.byteIndex] == 55) {
							this.effects[this.byteIndex].setAnimation(laneLength[this.byteIndex]);
							laneWidth[this.byteIndex] &= -5;
							laneZ[this.byteIndex] = 0;
							laneSpeed[this.byteIndex] = 0;
						}
					}

					playBgm(3, 1, 100);
					this.carStates[0].reset(false);
					this.carStates[0].result = 1;
					this.choice = 1;
					this.progress = 0;
					isLoaded = false;
					this.screenMode = 39;
					roundStats[0] = credits;
					// Results: hits, hit percentage of spawns, 1200 for hitting every spawn, and
					// score = hits*2000 + bonus. For example, 8 hits out of 10 gives 80% and
					// 16000, grade 4.
					roundStats[1] = credits * 100 / frameStep;
					roundStats[2] = credits == frameStep ? 1200 : 0;
					roundStats[3] = credits * 2000 + roundStats[2];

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

				updateIdleEvent();
				return;

			case 39:
			case 42:
				this.carStates[1].health = -1;
				updateIdleEvent2();
				this.carStates[0].updateCamera();
				this.carStates[0].update();
				updateSprites();

				// Rows count up: +1 per frame for hits, +2 for the percentage, +500 for the rest.
				// On the grade row, progress 40 slides the grade in by 16 px per frame: 40, 24, 8,
				// 0.
				if (this.choice < 4) {
					if (this.choice == 1 && this.progress < roundStats[0]) {
						++this.progress;
					} else if (this.choice == 2 && this.progress < roundStats[1]) {
						this.progress += 2;
					} else if (this.choice > 2 && this.progress < roundStats[this.choice - 1]) {
						this.progress += 500;
					} else {
						++this.choice;

						if (this.choice == 5) {
							this.progress = 40;
						} else {
							this.progress = 0;
						}
					}
				} else if (this.progress - 16 > 0) {
					this.progress -= 16;
				} else {
					this.progress = 0;
				}

				this.graphics.setClip(0, 0, 128, 160);

				for (this.byteIndex = 0; this.byteIndex < 4; ++this.byteIndex) {
					if (this.byteIndex == 0 && this.screenMode == 39) {
						drawBytes(textTable[96], 1, 24, 38 + this.byteIndex * 15, 20);
					} else if (this.byteIndex == 0 && this.screenMode == 42) {
						drawBytes(textTable[97], 1, 24, 38 + this.byteIndex * 15, 20);
					} else {
						drawBytes(textTable[97 + this.byteIndex], 1, 24, 38 + this.byteIndex * 15, 20);
					}

					if (this.byteIndex == this.choice - 1 && this.choice < 4) {
						this.digit = this.progress;
					} else if (this.byteIndex > this.choice - 1) {
						this.digit = 0;
					} else {
						this.digit = roundStats[this.byteIndex];
					}

					if (this.byteIndex == 1) {
						drawText("" + this.digit + "%", 1, 104, 38 + this.byteIndex * 15, 24);
					} else {
						drawText("" + this.digit, 1, 104, 38 + this.byteIndex * 15, 24);
					}
				}

				if (this.choice == 4) {
					roundBonus[0] += roundStats[3];
					dirtyMask = 511;
					isLoaded = true;
					this.byteIndex = roundStats[4];
					drawBytes(textTable[95], 1, 24, 113, 20);
					drawBytes(textTable[101 + this.byteIndex], 0, 104 + this.progress, 117, 24);
					this.dialogPanel.setAnimation(14);
					this.dialogPanel.jumpToFrame(this.byteIndex);
					this.dialogPanel.drawFrame(104 + this.progress + 5, 124, false);

					if (this.progress == 0 && (this.frameCounter2 < 0 || (this.heldKeys & ~this.maxTime & 36864) != 0)) {
						if (!isLoaded) {
							roundBonus[0] += roundStats[3];
							isLoaded = true;
						}

						this.screenMode = 33;
					}
				} else if ((this.heldKeys & ~this.maxTime & 36864) != 0) {
					this.choice = 4;
					this.progress = 0;
					this.frameCounter2 = -1;
					dirtyMask = 511;
				}

				drawHud();
				updateIdleEvent();
				return;

			case 41:
				gaugeMax = 64;
				this.carStates[1].x = this.carStates[0].x + gaugeMax;
				this.carStates[1].facingLeft = false;
				this.carStates[1].frame.facingRight = true;

				if (this.carStates[0].isCpu) {
					this.carStates[0].applyStatus();
				} else {
					this.carStates[0].updateDirection();
				}

				updateIdleEvent2();
				this.carStates[0].updateCamera();
				updateSprites();
				this.carStates[1].depth = 0;
				checkUnitHits(this.carStates[0]);
				this.byteIndex = hitOrStun(this.carStates[0].frame);

				if (this.lock == null) {
					this.carStates[0].update();
					this.carStates[0].pendingHits = 0;
					this.carStates[0].power = 0;
				} else if (this.lock == this.carStates[0]) {
					this.carStates[0].update();
					this.carStates[0].pendingHits = 0;
					this.carStates[0].power = 0;
				}

				if (this.frameCounter2 == 60 && !bonusAwarded) {
					playBgm(0, 1, 100);
				} else if (this.frameCounter2 > 20 && !bonusAwarded) {
					drawBytes(textTable[62], 0, 64, 80, 33);
				} else if (this.frameCounter2 > 0 && !bonusAwarded) {
					this.graphics.setClip(0, 0, 128, 160);
					this.dialogPanel.palette = 0;
					this.dialogPanel.setAnimation(1);
					this.dialogPanel.drawFrame(64, 80, false);
				} else if (this.frameCounter2 == 0) {
					if (!bonusAwarded) {
						bonusAwarded = true;
					}

					// In this variant the interval shrinks by 1 frame per spawn (floor 10) and by
					// 1 per hit.
					if (columnIndex > 10) {
						--columnIndex;
					}

					this.frameCounter2 = columnIndex;

					if (randomInRange(0, 100) > 50) {
						spawnSprite(this.carStates[1], cameraX + 128, 99, randomInRange(2, 4), 0, 0, 3, 55);
					} else {
						spawnSprite(this.carStates[1], cameraX + 128, 99, randomInRange(1, 3), 0, 2, 4, 55);
					}

					++frameStep;
				}

				if (this.byteIndex > 0) {
					credits += this.byteIndex;
					--columnIndex;
					setMessage(0, credits > 1 ? 71 : 68);
				}

				if (bonusAwarded && this.isFinished && extraCount > 0) {
					--extraCount;
					dirtyMask |= 64;
				}

				drawHud();

				if (this.frameCounter2 > 0 && !bonusAwarded) {
					enterSubScreen();
				}

				if (extraCount <= 0) {
					for (this.byteIndex = 0; this.byteIndex < 15; ++this.byteIndex) {
						if (laneWidth[this.byteIndex] == 55) {
							this.effects[this.byteIndex].setAnimation(laneLength[this.byteIndex]);
							laneWidth[this.byteIndex] &= -5;
							laneZ[this.byteIndex] = 0;
							laneSpeed[this.byteIndex] = 0;
						}
					}

					playBgm(3, 1, 100);
					this.carStates[0].reset(false);
					this.carStates[0].result = 1;
					this.choice = 1;
					this.progress = 0;
					isLoaded = false;
					this.screenMode = 42;
					roundStats[0] = credits;
					roundStats[1] = credits * 100 / frameStep;
					roundStats[2] = credits == frameStep ? 1200 : 0;
					roundStats[3] = credits * 2000 + roundStats[2];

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

				updateIdleEvent();
				return;

			case 45:
				updateIdleEvent2();
				this.aiCarStates[0].updateCamera();
				this.aiCarStates[1].updateCamera();
				this.carStates[0].update();
				this.carStates[1].update();

				if (this.choice < 5) {
					// timeout is pushed 5 s ahead while rows are counting, so the screen advances
					// on its own 5 s after the tally ends.
					this.timeout = this.timer + 5000L;

					// Counts up in steps of 500 while a whole step fits below the target. The
					// finished row then shows the exact total.
					if (this.progress + 500 < roundStats[this.choice - 1]) {
						this.progress += 500;
					} else {
						++this.choice;

						if (this.choice == 5) {
							this.progress = 40;
						} else {
							this.progress = 0;
						}

						if (this.choice == 2) {
							dirtyMask = 511;
						} else if (this.choice == 4) {
							dirtyMask = 511;
						} else if (this.choice == 5) {
							// roundBonus[0] gains the total once; isLoaded guards against adding
							// it again on the skip path.
							roundBonus[0] += roundStats[4];
							dirtyMask = 511;
							isLoaded = true;
						}
					}
				} else if (this.progress - 16 > 0) {
					this.progress -= 16;
				} else {
					this.progress = 0;
				}

				this.graphics.setClip(0, 0, 128, 160);

				for (this.byteIndex = 0; this.byteIndex < 5; ++this.byteIndex) {
					drawBytes(textTable[90 + this.byteIndex], 1, 24, 38 + this.byteIndex * 15, 20);

					if (this.byteIndex == this.choice - 1 && this.choice < 5) {
						this.digit = this.progress;
					} else if (this.byteIndex > this.choice - 1) {
						this.digit = 0;
					} else {
						this.digit = roundStats[this.byteIndex];
					}

					drawText(this.digit + "", 1, 104, 38 + this.byteIndex * 15, 24);
				}

				if (this.choice == 5) {
					this.byteIndex = roundStats[5];
					drawBytes(textTable[95], 1, 24, 113, 20);
					String gradeText;
					drawText(gradeText = new String(textTable[101 + this.byteIndex]), 0, 104 + this.progress, 117, 24);
					this.graphics.setClip(0, 0, 128, 160);
					this.dialogPanel.palette = 0;
					this.dialogPanel.setAnimation(14);
					this.dialogPanel.jumpToFrame(this.byteIndex);
					this.dialogPanel.drawFrame(104 + this.progress + 5, 124, false);

					if (this.progress == 0 && (this.timer > this.timeout || (this.heldKeys & ~this.maxTime & 4231168) != 0)) {
						this.screenMode = 33;
					}

					menuCursor = roundBonus[0];
				} else if ((this.heldKeys & ~this.maxTime & 36864) != 0) {
					this.choice = 5;
					this.progress = 0;
					this.frameCounter2 = -1;

					if (!isLoaded) {
						roundBonus[0] += roundStats[4];
					}

					dirtyMask = 511;
				}

				drawHud();
				return;

			case 47:
				this.graphics.setClip(0, 0, 128, 160);
				this.graphics.setColor(0);
				this.graphics.fillRect(0, 0, 128, 160);
				drawProgressBar(10);
				// Restores the lifeCount that the tutorial parked, then hands over to the loader
				// in case 4.
				this.lifeCount = pitStopTimer;
				unloadStage();
				this.screenMode = 4;
				this.choice = 0;
				return;

			case 50:
			case 64:
				if ((this.heldKeys & ~this.maxTime & 32770) != 0) {
					this.menuDepth = (this.menuDepth + 1) % 2;
				} else if ((this.heldKeys & ~this.maxTime & 513) != 0) {
					--this.menuDepth;

					if (this.menuDepth < 0) {
						this.menuDepth = 1;
					}
				} else if ((this.heldKeys & ~this.maxTime & 6295568) != 0) {
					// Row 0 confirms: screen 50 sets screenMode -1, and screen 64 returns through
					// the loader to the main menu. Row 1, or mask 2097152, returns to lastInput
					// and restores the saved previous screen.
					if (this.menuDepth == 0 && (this.heldKeys & ~this.maxTime & 2097152) == 0) {
						if (this.screenMode == 50) {
							this.screenMode = -1;
							return;
						}

						this.nextScreenId = -1;
						this.screenMode = 47;
						this.lock = null;
						playSfx(1, 1, 100, 10);
					} else if (this.menuDepth == 1 || (this.heldKeys & ~this.maxTime & 2097152) != 0) {
						// Returning to an in-game menu restarts its redraw state.
						if (this.lastInput == 2 || this.lastInput == 3) {
							this.fadeLevel = 0;
							this.menuLevel = 0;
							resetKeyFlags();
						}

						this.screenMode = this.lastInput;
						this.lastInput = this.savedLastInput;
						return;
					}
				}

				// Here isSoundOn marks a one-time redraw of the screen underneath the dialog.
				if (isSoundOn) {
					this.menuLevel = 0;

					if (this.lastInput == 6) {
						updateSprites2();
					} else if (this.lastInput == 2) {
						drawIngameMenu();
						dirtyMask = 511;
					} else if (this.lastInput == 3) {
						drawTrainingMenu();
						dirtyMask = 511;
					}

					isSoundOn = false;
				}

				// fadeLevel grows every frame. The box is cleared from the second frame on, and
				// text is drawn from the third.
				if (this.fadeLevel >= 2) {
					this.graphics.setColor(0);

					if (this.screenMode == 50) {
						this.graphics.fillRect(0, 102, 128, 32);
					} else {
						this.graphics.fillRect(0, 97, 128, 43);
					}
				}

				if (this.fadeLevel >= 3) {
					int menuY;

					if (this.screenMode == 50 || this.screenMode == -1) {
						this.currentImage = textTable[158];
					} else {
						this.currentImage = textTable[159];
					}

					menuY = this.screenMode != 50 ? 101 : 106;
					drawBytes(this.currentImage, 1, 12, menuY, 20);
					drawBytes(textTable[156], 1, 100, menuY + 1, 20);
					drawBytes(textTable[157], 1, 100, menuY + 11 + 1, 20);
					this.graphics.setColor(16777215);
					drawDirectionArrow(86, menuY + 7 + this.menuDepth * 11);
					this.currentImage = null;
					this.clearSoftKeys(true, true);
				}

				++this.fadeLevel;
				break;

			case 51:
				checkPhaseTransition2();
				this.errorText = new String(textTable[114]) + pad2(bestCount) + new String(textTable[113]) + pad2(bestCount2) + new String(textTable[113]) + pad2(bestCount3);
				this.statLine2 = new String(textTable[115]) + this.checksum;
				new StringBuffer().append(new String(textTable[116])).append(padNumber(codes[0])).toString();

				if (chosenIndex == 0 && roundBonus[0] > codes[0]) {
					isDebug = true;
					new StringBuffer().append(new String(textTable[116])).append(padNumber(roundBonus[0])).toString();
				} else if (chosenIndex == 2 && this.checksum > charBuffer[0]) {
					isDebug = true;
					new StringBuffer().append(new String(textTable[116])).append(this.checksum).append(" ").append(new String(textTable[this.checksum > 1 ? 204 : 205])).toString();
				}

				nameInput = new String(textTable[119]);
				colorIndex = 0;
				this.screenMode = 52;
				this.lock = null;

			case 52:
				this.graphics.setClip(0, 0, 128, 160);
				this.graphics.setColor(0);
				this.graphics.fillRect(0, 0, 128, 160);
				int entryOffset = 0;
				setThemeColor();
				this.graphics.fillRect(0, 17, 128, 22);
				this.graphics.drawImage(backImage, cameraX, 39, 20);
				this.graphics.setColor(0);
				this.graphics.fillRect(0, 143, 128, 17);
				this.graphics.setClip(0, 0, 128, 160);
				int nameLeft = 64 - measureString(nameInput, 1) / 2;
				int cursorX = nameLeft + (measureString(nameInput.substring(0, colorIndex), 1) + measureString(nameInput.substring(colorIndex, colorIndex + 1), 1) / 2);
				this.effects[12].drawFrame(cursorX, 127 + 4, false);
				this.effects[13].drawFrame(cursorX, 127, false);
				drawBytes(textTable[107], 0, 64, 3, 17);
				this.dialogPanel.selectSeq(0);
				this.dialogPanel.setAnimation(5);
				this.dialogPanel.jumpToFrame(carFrames[0]);
				this.dialogPanel.drawFrame(128 - this.dialogPanel.frameWidth / 2, 22, false);
				drawText(this.errorText, 1, 64, 50, 17);
				drawText(this.statLine2, 1, 64, 63, 17);

				if (chosenIndex == 0) {
					drawText(new String(textTable[116]) + " " + roundBonus[0], 1, 64, 76, 17);
				}

				if (isDebug) {
					drawBytes(textTable[117], 1, 64, 89, 17);
				}

				drawBytes(textTable[118], 1, 64, 102, 17);
				drawText(nameInput, 1, 64, 122, 17);
				drawSoftKeys(82, 83);

				if ((this.heldKeys & ~this.maxTime & 8200) != 0) {
					colorIndex = (colorIndex + 1) % 5;
				} else if ((this.heldKeys & ~this.maxTime & 2052) != 0) {
					--colorIndex;

					if (colorIndex < 0) {
						colorIndex = 4;
					}
				} else if ((this.heldKeys & ~this.maxTime & 513) != 0) {
					// Characters cycle A to Z, then '_', then back to A. Stepping down from 'A'
					// gives '@', which becomes '_'. Stepping down from '_' gives 94, which the
					// second test turns into 'Z'.
					nameChar[0] = nameInput.charAt(colorIndex);
					nameChar[0]--;

					if (nameChar[0] < 'A') {
						nameChar[0] = '_';
					}

					if (nameChar[0] + 1 == 95) {
						nameChar[0] = 'Z';
					}

					nameInput = nameInput.substring(0, colorIndex) + new String(nameChar) + nameInput.substring(colorIndex + 1, nameInput.length());
				} else if ((this.heldKeys & ~this.maxTime & 32770) != 0) {
					// Stepping up from 'Z' gives '[', which the second test turns into '_'.
					// Stepping up from '_' gives 96, which the first test turns into 'A'.
					nameChar[0] = nameInput.charAt(colorIndex);
					nameChar[0]++;

					if (nameChar[0] - 1 == 95) {
						nameChar[0] = 'A';
					}

					if (nameChar[0] > 'Z') {
						nameChar[0] = '_';
					}

					nameInput = nameInput.substring(0, colorIndex) + new String(nameChar) + nameInput.substring(colorIndex + 1, nameInput.length());
				}

				if ((this.heldKeys & ~this.maxTime & 4194304) != 0) {
					// The trailing space, and turning '_' into spaces, make unused letters blank
					// before the name is stored.
					nameInput += ' ';
					nameInput = nameInput.replace('_', ' ');

					if (chosenIndex == 0) {
						// Insertion keeps the table sorted: entries from foundIndex onward shift
						// down one slot, and the tenth entry is dropped.
						for (int slot = 9; slot > foundIndex; slot--) {
							names[slot] = names[slot - 1];
							codes[slot] = codes[slot - 1];
							kinds[slot] = kinds[slot - 1];
						}

						names[foundIndex] = nameInput;
						codes[foundIndex] = roundBonus[0];

						// Scores are capped at six digits.
						if (codes[foundIndex] > 999999) {
							codes[foundIndex] = 999999;
						}

						kinds[foundIndex] = (byte)carFrames[0];
						animTick = 0;
					} else {
						for (int slot = 9; slot > foundIndex; slot--) {
							labels[slot] = labels[slot - 1];
							charBuffer[slot] = charBuffer[slot - 1];
							fontWidths[slot] = fontWidths[slot - 1];
						}

						labels[foundIndex] = nameInput;
						charBuffer[foundIndex] = (char)this.checksum;

						// The count is stored in a char and capped at 255.
						if (charBuffer[foundIndex] > 255) {
							charBuffer[foundIndex] = 255;
						}

						fontWidths[foundIndex] = (byte)carFrames[0];
						// animTick selects the ranking page to show: 0 for scores, 2 for counts.
						animTick = 2;
					}

					nameInput = null;
					saveStats();
					animIndex = 4;
					lastInput = screenMode;
					screenMode = 14;
				}

				if ((this.heldKeys & ~this.maxTime & 2097152) != 0) {
					if (muted) {
						currentText = new String(textTable[1 + chosenIndex]);
						this.screenMode = 7;
					} else {
						this.screenMode = 5;
					}

					muted = false;
					this.checksum = 0;
					return;
				}

				break;

			case 53:
			case 54:
				this.graphics.setClip(0, 0, 128, 160);
				drawTitleScreen();
				drawLayer.setAnimation(15);
				drawLayer.jumpToFrame(carFrames[0]);
				drawLayer.palette = this.unitLevels[0];

				if (this.screenMode == 53) {
					drawLayer.drawFrame(27, -26, false);
					drawBytes(textTable[160], 1, 64, 56, 17);
					byte[] storyText;
					wrapText(storyText = (new String(textTable[19 + this.difficulty]) + new String(textTable[161]) + new String(textTable[162]) + new String(textTable[163]) + new String(textTable[164]) + new String(textTable[165])).getBytes(), 1, 122, 80);
					drawAligned(musicBuffer, outLength, 1, 64, 68, 17);
					drawBytes(textTable[156], 1, 57, 118, 20);
					drawBytes(textTable[157], 1, 57, 129, 20);
					this.graphics.setColor(16777215);
					drawDirectionArrow(41, 118 + this.menuDepth * 11 + 6);

					if ((this.heldKeys & ~this.maxTime & 32770) != 0) {
						this.menuDepth = (this.menuDepth + 1) % 2;
					} else if ((this.heldKeys & ~this.maxTime & 513) != 0) {
						--this.menuDepth;

						if (this.menuDepth < 0) {
							this.menuDepth = 1;
						}
					} else if ((this.heldKeys & ~this.maxTime & 6295580) != 0) {
						// The next-difficulty option saves difficulty + 1, then goes through game
						// over (36) with muted set. Screen 36 then returns to difficulty select
						// with the new level highlighted.
						if (this.menuDepth == 0) {
							loadStats();
							++this.difficulty;
							saveStats();
							isGameOver = true;
							this.cursorLine = this.difficulty;
							this.frameCounter2 = -1;
							muted = true;
							this.screenMode = 36;
							this.lock = null;
							resetState();
							this.choice = 1;

							if (isFirstFrame) {
								canAct = true;
								comboCount = 0;
							}

							return;
						} else {
							this.frameCounter2 = -1;
							this.screenMode = 36;
							return;
						}
					}
				} else {
					drawLayer.drawFrame(27, 2, false);
					drawBytes(textTable[160], 1, 64, 84, 17);
					drawBytes(textTable[166], 1, 64, 96, 17);
					drawBytes(textTable[167], 1, 64, 108, 17);
					drawBytes(textTable[168], 1, 64, 120, 17);

					if ((this.heldKeys & ~this.maxTime & 6295580) != 0) {
						this.nextScreenId = applyMenuChoice();
						this.frameCounter2 = -1;
						this.screenMode = 36;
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
				drawTitleScreen();
				drawLayer.setAnimation(17);

				if (this.screenMode == 57) {
					drawLayer.jumpToFrame(5);
					drawLayer.drawFrame(45, 103, false);
					drawLayer.jumpToFrame(6);
					drawLayer.drawFrame(87, 103, false);
					drawBytes(textTable[197], 1, 64, 71, 17);
				} else {
					if (this.screenMode == 55) {
						drawLayer.jumpToFrame(5);
					} else {
						drawLayer.jumpToFrame(6);
					}

					drawLayer.drawFrame(64, 90, false);
					drawBytes(textTable[196], 1, 64, 82, 17);
				}

				drawSoftKeys(-1, 83);

				if ((this.heldKeys & ~this.maxTime & 4198428) != 0) {
					if (chosenIndex == 0 || chosenIndex == 2) {
						if (this.difficulty < 2) {
							this.screenMode = 53;
						} else {
							this.screenMode = 54;
						}
					} else {
						this.screenMode = 8;
					}

					return;
				}

				break;

			case 58:
				++this.animCounter;
				drawTitleScreen();

				for (int row = 0; row < 2; row++) {
					int textIndex = 200 + row;
					int textWidth = measureText(textTable[textIndex], 1);

					if (row == this.cursorLine) {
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

				if ((this.heldKeys & ~this.maxTime & 2097152) != 0) {
					this.screenMode = 5;
					playSfx(1, 1, 100, 10);
					return;
				} else if ((this.heldKeys & ~this.maxTime & 33283) != 0) {
					this.cursorLine = (this.cursorLine + 1) % 2;
					return;
				} else if ((this.heldKeys & ~this.maxTime & 4198416) != 0) {
					// Row 0 asks to erase the record (59); row 1 resumes the saved record.
					if (this.cursorLine == 0) {
						this.screenMode = 59;
						return;
					} else {
						loadRecord(true, chosenIndex == 0 ? 2 : 3);
						playSfx(1, 1, 100, 10);
						return;
					}
				}

				break;

			case 59:
				drawTitleScreen();
				this.graphics.setClip(0, 0, 128, 160);
				this.graphics.setColor(0);
				this.graphics.fillRect(0, this.byteIndex = 106, 128, 48);
				drawBytes(textTable[202], 1, 64, this.byteIndex + 12 - 4, 1);
				drawBytes(textTable[203], 1, 64, this.byteIndex + 24 - 4, 1);
				drawSoftKeys(80, 79);

				if ((this.heldKeys & ~this.maxTime & 2097152) != 0) {
					this.screenMode = 58;
					return;
				} else if ((this.heldKeys & ~this.maxTime & 4194304) != 0) {
					// Erasing zeroes the scores and counters and writes an empty record before
					// going to difficulty select.
					roundBonus[1] = roundBonus[0] = this.checksum = 0;
					saveRecord(false, chosenIndex == 0 ? 2 : 3);
					currentText = new String(textTable[1 + chosenIndex]);
					this.screenMode = 7;
					playSfx(1, 1, 100, 10);
					return;
				}

				break;

			case 65:
				this.graphics.setColor(0);
				this.graphics.setClip(0, 0, 128, 160);
				this.graphics.fillRect(0, 0, 128, 160);

				// images[10] is tiled along the bottom edge.
				for (int tileX = 0; tileX < 128; tileX += images[10].getWidth()) {
					this.graphics.drawImage(images[10], tileX, 160 - images[10].getHeight(), 20);
				}

				for (this.byteIndex = 0; this.byteIndex < 12; ++this.byteIndex) {
					this.digit = 8 + this.byteIndex * 10;
					this.effects[this.byteIndex].drawFrame(this.digit, 157 - 4, false);
				}

				this.graphics.drawImage(images[9], (128 - images[9].getWidth()) / 2, 4, 20);
				this.graphics.fillRect(0, 140, 128, 20);
				// timeout counts frames here; the prompt is hidden one frame in six.
				++this.timeout;

				if (this.timeout % 6L != 0L) {
					drawBytes(textTable[214], 1, 64, 143, 17);
				}

				// Any key leaves the title and drops its images.
				if ((this.heldKeys & ~this.maxTime) != 0) {
					this.images[9] = null;
					this.images[10] = null;
					System.gc();
					this.lastInput = this.screenMode;
					this.nextScreenId = -1;
					this.screenMode = 5;
					this.cursorLine = this.choice = 0;
					return;
				}

				break;
		}
	}
}
