/**
 * Holds one fighter's battle state and advances it each tick. update runs the current state's
 * bytecode from scriptTable and scriptBytes, applies any hit that recordHit left in hitInfo
 * through takeHit or takeGuardedHit, and then moves the body with move. Scripts switch states with
 * changeState, which first runs the old state's exit section, and they test input, timers and
 * distances through evaluateConditions. A human's input comes from readKeys into the *Held bytes
 * and a five-entry history; a CPU fills the same bytes by walking the runAiNode tree from runAi,
 * and the training dummy through runDummyAction. Each instance reads and writes its opponent's
 * fields directly and shares round state through static fields of Battle, so both fighters must be
 * linked through opponent before any tick.
 */
public final class Fighter {
	/**
	 * Scratch registers shared by many methods here: hitTest, runAiNode, paintKeyPrompt, the duel
	 * code and others overwrite them freely, so a value in one lasts only until the next method
	 * that uses it.
	 */
	public int scratchA;
	public int scratchB;
	public int scratchC;
	public int scratchD;
	public int scratchE;
	public int scratchF;
	/**
	 * Static, so shared by both fighters. Opcode 3 sets it on entering the stateIds[17] state and
	 * changeState clears it on leaving that state; while it is set, awardFirstHitBonus defers
	 * message 64 through firstHitMessagePending.
	 */
	public static boolean specialActive = false;
	public static boolean firstHitMessagePending = false;
	/**
	 * Bit masks tested against Battle.heldKeys. These defaults match mapping 0 of setKeyMapping,
	 * and readKeys swaps left and right by facing.
	 */
	public int leftMask = 2048;
	public int rightMask = 8192;
	public int upMask = 512;
	public int upLeftMask = 256;
	public int upRightMask = 1024;
	public int downMask = 32768;
	public int downLeftMask = 16384;
	public int downRightMask = 65536;
	public int btnMaskF = 4096;
	public int btnMaskG = 131072;
	public int btnMaskH = 262144;
	/**
	 * True only after a readKeys call that pushed a new entry into inputHistory; opcode 37 grades
	 * a prompt key only on such a tick.
	 */
	public boolean newInput = false;
	public int keyMapping = 0;
	/**
	 * Input bytes, 1 when active and 0 otherwise. readKeys fills them for a human, runAiNode,
	 * pressTutorialButton or runDummyAction set single bytes for a CPU or the dummy, and update,
	 * changeState and reset clear them.
	 */
	public byte fwdHeld;
	public byte backHeld;
	public byte upHeld;
	public byte btnBHeld;
	public byte btnAHeld;
	public byte btnCHeld;
	public byte btnEHeld;
	public byte btnDHeld;
	public byte btnFHeld;
	public byte btnGHeld;
	public byte btnHHeld;
	/**
	 * Nonzero disables the escape check in recordHit and satisfies condition 4 outside the
	 * tutorial; set by takeHit's pressure rule or opcode 51, cleared by reset.
	 */
	public int guardFlag;
	/**
	 * 1 for a forward dash, -1 for a back dash, 0 otherwise; readKeys recomputes it on every call,
	 * and AI steps 19 and 29 set it for a CPU.
	 */
	public int dashDir;
	public int attackTier;
	public int enemySpriteNear;
	/**
	 * Set to 1 by AI step 5 and consumed by escapeSucceeded; update zeroes it every tick, and
	 * condition 23 passes when it equals 2.
	 */
	public int escapeState;
	/**
	 * Conditions 15 to 17 test it for 1, 2 and 3; canClash and condition 58 require 0, and
	 * reset(true) restores 0.
	 */
	public int roundResult;
	public int lockTimer;
	public int hitType;
	/**
	 * 1 or -1 after a duel round, 2 or -2 after the final tally, and 0 again after every
	 * changeState; conditions 65 to 69 branch on it.
	 */
	public int duelResult;
	public int scriptCounter;
	public int projectileFate;
	/**
	 * The opponent's frame.prevFrame at the last applied hit. update refuses another hit while the
	 * two still match, and the attacker's paint clears it when its frame restarts.
	 */
	public int lastHitFrame;
	/**
	 * Index 0 is the newest entry, and inputTimes holds the Battle.clock value for each slot.
	 * Forward is stored as rightMask and back as leftMask whatever the facing.
	 */
	public int[] inputHistory = new int[5];
	public long[] inputTimes = new long[5];
	public boolean isCpu = false;
	/**
	 * While true, update and changeState clear a CPU's inputs; a leaf that wants its press held
	 * sets it false and gives aiDelay a hold time.
	 */
	public boolean decisionPending = false;
	/**
	 * Current runAiNode step; -1 means no tree walk is in progress.
	 */
	public int aiStep = -1;
	/**
	 * While not -1, runAi only counts it down instead of walking the tree, so the last decision
	 * stays in force.
	 */
	public int aiDelay = -1;
	public int aiMode = 0;
	public int difficultyBonus = 0;
	/**
	 * Ring buffer of hitType values written by changeState. hitLogIndex is the next slot to write
	 * and hitLogCount the number filled, capped at 16.
	 */
	public int hitLogIndex = 0;
	public int hitLogCount = 0;
	public int[] hitLog = new int[16];
	/**
	 * True when the opponent lies to the right, as set by separate and by move under flag 64.
	 */
	public boolean facingRight = false;
	/**
	 * Screen coordinates with y growing downward: 99 is the ground, and anything above 94 counts
	 * as airborne for recordHit.
	 */
	public int x;
	public int y;
	/**
	 * velocityY is positive upward, since move subtracts it from y and then lowers it by 3 on each
	 * airborne tick.
	 */
	public int velocityX;
	public int velocityY;
	/**
	 * True on the tick a state's entry section ran and false once its per-tick section has run;
	 * condition 14 tests it.
	 */
	public boolean firstTick = true;
	/**
	 * Row of scriptTable for the current state. stateIds maps the logical slots this code uses,
	 * such as 5, 13 and 17, to rows, and opcode 2 can rewrite them.
	 */
	public int state = 0;
	/**
	 * Per-state bits ORed in by opcode 9 and zeroed by changeState. Bit 1 lets update apply a
	 * pending hit, 64 turns the fighter toward the opponent in move, 512 and 32 enable escapes,
	 * 4096 is required by canClash, and others are read by the opponent's AI and by conditions.
	 */
	public int flags = 0;
	/**
	 * Set by opcode 8 and read by the opponent's runAiNode at steps 14, 81, 117 and 146 to choose
	 * a response.
	 */
	public int moveKind = 0;
	public int[] stateIds = new int[21];
	public Frame frame = null;
	public Fighter opponent;
	/**
	 * Set by opcode 10 and decremented once per update while not negative; conditions 1 and 2 test
	 * it, and paintKeyPrompt draws it as a bar scaled to 60.
	 */
	public int meterTimer = 0;
	/**
	 * Battle.blinkTick at which resolveDuelCpu scores its round; startCountdown sets it 2 ticks
	 * before the deadline.
	 */
	public int cpuAnswerTick = 0;
	public int playerIndex;
	/**
	 * Pending hit word built by recordHit; a positive value makes update apply it, after which it
	 * is zeroed.
	 */
	public int hitInfo;
	/**
	 * Damage taken so far in the current throw, zeroed by the thrower's opcode 16 and compared
	 * with the thrower's profileParams[3] in opcode 43.
	 */
	public int grabDamage;
	/**
	 * Meter from 0 to 100. Opcode 35 may leave it at -1 after draining it, and update turns -1
	 * back into 0 at the end of the tick.
	 */
	public int power = 0;
	/**
	 * -1 when not charging. Opcode 35 moves power into it, and recordHit resets it to -1.
	 */
	public int charge = -1;
	public int health = 100;
	/**
	 * Drained by hits only while profileParams[0] is nonzero; reaching 0 triggers
	 * activateGuardBreak, and reset(true) restores 50.
	 */
	public int stamina = 50;
	public int duelPoints;
	/**
	 * Slot in Battle's particle arrays of this fighter's live projectile, or -1; recordHit clears
	 * the slot when the owner is hit.
	 */
	public int projectileIndex = -1;
	/**
	 * Two bytes a state publishes through opcode 15. update copies the attacker's pair into the
	 * victim's receivedArgs, and opcode 44 adds them to frame durations.
	 */
	public byte[] sentArgs = new byte[2];
	public byte[] receivedArgs = new byte[2];
	/**
	 * Per-character tuning: [0] enables stamina and guard break, [1] enables the low-health bonus,
	 * [2] is throw damage per hit and [3] the throw damage limit.
	 */
	public byte[] profileParams;
	/**
	 * Indexed by hit level, (hitInfo & 7) - 1. knockback[level][0] is used for guarded hits and
	 * [1] for clean hits.
	 */
	public byte[] hitDamage;
	public byte[][] knockback;
	/**
	 * Base percent chance for each AI leaf input, indexed 0 to 12 and added to difficultyBonus.
	 */
	public byte[] aiWeights;
	/**
	 * One-shot flags re-armed only by reset(true). bonusGiven is set on a fighter the first time
	 * one of its hits reaches awardFirstHitBonus.
	 */
	public boolean lowHealthBonusReady = true;
	public boolean guardBreakReady = true;
	public boolean bonusGiven = false;
	/**
	 * Clean hits landed in the current combo; the victim's opcode 46 scores the streak and clears
	 * it.
	 */
	public int hitStreak = 0;
	public int extraCount = 0;
	public int lastDamage = 0;
	/**
	 * Battle.blinkTick after which the next hit starts a new pressure count.
	 */
	public int comboTimer = 0;
	public int pressure = 0;
	/**
	 * Points per hit level. There are four entries, so hitInfo & 7 may be at most 4.
	 */
	public static int[] hitScores = { 30, 90, 150, 210 };
	/**
	 * Spark and effect position of the current hit, set by hitTest or recordHit and zeroed by
	 * update once the hit is handled.
	 */
	public int hitX;
	public int hitY;
	public boolean clearOverlayPending = false;
	/**
	 * Number of valid entries in keyChars, set by setKeyPattern. keyResult is 1 for a correct key
	 * and -1 for a wrong or late one.
	 */
	private int keyLength = 0;
	public int keyResult = 0;
	public char[] keyChars = new char[10];
	/**
	 * Position in the key prompt set by opcode 37; -1 hides the prompt.
	 */
	public int keyIndex = -1;
	/**
	 * While set, move returns at once; opcode 14 sets and clears it.
	 */
	public boolean pauseFlag = false;
	/**
	 * Set when a falling fighter shoves a grounded opponent in move, so the shove happens once per
	 * jump; landing clears it.
	 */
	public boolean bounced = false;
	/**
	 * Blocks setVelocity; move clears it once the ground slide stops.
	 */
	public boolean hitstunFlag = false;
	/**
	 * One row per state: [0] is the start offset in scriptBytes, and [1], [2] and [3] are the
	 * lengths of the entry, per-tick and exit sections laid end to end.
	 */
	public short[][] scriptTable;
	public byte[] scriptBytes;
	public int scriptPos = 0;
	public int scriptMode = 0;
	/**
	 * Decoded 16-bit arguments of the current opcode, filled by readArgs.
	 */
	public int[] scriptArgs = new int[7];
	/**
	 * Three 32-bit words giving 96 test bits for one condition block.
	 */
	public int[] conditionWords = new int[3];
	/**
	 * 0 idle, 2 armed by an up double tap in readKeys, 1 after condition 30 has consumed it.
	 */
	public int upDoubleTapState = 0;
	public int pendingHits;

	/**
	 * Only the frame is created here. scriptTable, scriptBytes, profileParams, hitDamage,
	 * knockback, aiWeights and opponent start null and must be assigned before update runs or a
	 * hit reaches this fighter.
	 */
	public Fighter() {
		frame = new Frame();
	}

	/**
	 * Callers pass forces relative to facing, with positive xForce toward the facing side: facing
	 * left, (6, 8) gives velocityX -6 and velocityY 6. A positive yForce also lifts y one pixel
	 * off 99, so move's airborne branch takes over on the next tick. The call is ignored while
	 * hitstunFlag is set, so knockback cannot be overwritten.
	 */
	public final void setVelocity(int xForce, int yForce) {
		if (hitstunFlag) {
			return;
		}
		velocityX = xForce;
		if (!facingRight) {
			velocityX *= -1;
		}
		velocityY = 3 * yForce / 4;
		if (yForce > 0) {
			y--;
		}
	}

	/**
	 * Called on the fighter being hit. Marking opponent.bonusGiven first and then testing this
	 * fighter's own flag means the 450 points go only to whichever fighter lands the first hit of
	 * the round; later hits by either side score nothing here.
	 */
	public final void awardFirstHitBonus() {
		if (!opponent.bonusGiven) {
			opponent.bonusGiven = true;
			if (!bonusGiven) {
				if (!Battle.tutorialActive) {
					// During a special, message 64 waits in firstHitMessagePending until
					// changeState leaves the special state.
					if (!specialActive) {
						Battle.setMessage(opponent.playerIndex, 64);
					} else {
						firstHitMessagePending = true;
					}
					Battle.roundPoints[opponent.playerIndex] += 450;
					Battle.scores[opponent.playerIndex] += 450;
					Battle.hudFlags |= 256;
				}
			}
		}
	}

	/**
	 * Applies a melee hit described by hitInfo to this fighter. hitInfo & 7 must be at least 1,
	 * because level = (hitInfo & 7) - 1 indexes hitDamage, hitScores and knockback. For
	 * example, hitInfo & 7 == 3 reads hitDamage[2] and adds hitScores[2] = 150 to the attacker's
	 * score.
	 */
	public final void takeHit() {
		int level = (hitInfo & 7) - 1;
		// The streak and lastDamage live on the attacker; once the streak reaches 2, message 66
		// shows on every further hit.
		opponent.hitStreak++;
		opponent.hitType = 1;
		opponent.lastDamage = opponent.hitDamage[level];
		if (opponent.hitStreak >= 2) {
			Battle.setMessage(opponent.playerIndex, 66);
		}
		awardFirstHitBonus();
		if (!Battle.tutorialActive) {
			Battle.roundPoints[opponent.playerIndex] += hitScores[level];
			Battle.scores[opponent.playerIndex] += hitScores[level];
			Battle.hudFlags |= 256;
		}
		if ((hitInfo & 7) >= 1 || state == stateIds[13]) {
			Battle.startShake(0);
			// Light hits (level 1 or 2) outside slot 13 play sound 4, or 6 or 7 when hitInfo bit
			// 64 is set; heavier hits play 2 or 3. Characters 1 and 6 get the second sound of each
			// pair.
			if ((hitInfo & 7) <= 2 && state != stateIds[13]) {
				if ((hitInfo & 64) == 0) {
					Battle.playSfx(4, 1, 100, 10);
				} else if (Battle.characterIds[playerIndex] != 1 && Battle.characterIds[playerIndex] != 6) {
					Battle.playSfx(6, 1, 100, 10);
				} else {
					Battle.playSfx(7, 1, 100, 10);
				}
			} else if (Battle.characterIds[playerIndex] != 1 && Battle.characterIds[playerIndex] != 6) {
				Battle.playSfx(2, 1, 100, 10);
			} else {
				Battle.playSfx(3, 1, 100, 10);
			}
		}
		// Tutorial hits keep their effects but cost no health.
		if (!Battle.tutorialActive) {
			health -= opponent.hitDamage[level];
			Battle.hudFlags |= playerIndex == 0 ? 1 : 2;
		}
		// Damage adds up while each hit lands within 100 ticks of the one before.
		if (Battle.blinkTick > comboTimer) {
			// The first hit after the window only seeds the count, so a single hit never sets
			// guardFlag. For example, damages 20, 20 and 15 within the window give 20, 40, then
			// 55, which sets guardFlag and restarts the count at 0.
			pressure = opponent.hitDamage[level];
		} else {
			pressure += opponent.hitDamage[level];
			// Accumulated damage above 50 sets guardFlag. A nonzero guardFlag makes recordHit skip
			// the pending-trigger escape check.
			if (pressure > 50) {
				guardFlag = 1;
				pressure = 0;
			}
		}
		comboTimer = Battle.blinkTick + 100;
		// Spark type 2 is always spawned, plus 0 for a light hit or 1 for a heavy one.
		Battle.spawnSpark(this, hitX, hitY, 0, 0, 2);
		if ((hitInfo & 7) <= 2 && state != stateIds[13]) {
			Battle.spawnSpark(this, hitX, hitY, 0, 0, 0);
		} else {
			Battle.spawnSpark(this, hitX, hitY, 0, 0, 1);
		}
		if (!Battle.tutorialActive) {
			if (profileParams[0] != 0) {
				if (guardBreakReady) {
					// Stamina only drains while profileParams[0] is set and the guard break has not
					// fired yet. activateGuardBreak clears guardBreakReady, so it fires once until a full
					// reset.
					stamina -= opponent.hitDamage[level] / 3;
					if (stamina <= 0) {
						activateGuardBreak();
					}
				}
			}
		}
		// checkTutorialStep sees the attacker's power before this hit's gain is added.
		Battle.checkTutorialStep(hitInfo, opponent.power, 0, false, null);
		// The attacker gains 1.5 times the damage, rounded down: 15 damage gives 22.
		opponent.power += opponent.hitDamage[level] * 3 / 2;
		if (opponent.power > 100) {
			opponent.power = 100;
		}
		Battle.hudFlags |= opponent.playerIndex == 0 ? 4 : 8;
		// Heavy hits (level 3 or 4) and hits in slot 13 flash an overlay for one tick.
		if ((hitInfo & 7) > 2 || state == stateIds[13]) {
			setOverlay(16711680, 1);
		}
		if (!Battle.tutorialActive) {
			if (profileParams[1] != 0) {
				if (lowHealthBonusReady) {
					if (health < 50) {
						activateLowHealthBonus();
					}
				}
			}
		}
		// Knockback goes to whoever is not pinned. Away from the screen edges (more than 30 px
		// inside the 128 px view) the victim slides. Near an edge the attacker is pushed back
		// instead, unless the hit came from a sprite (hitInfo bit 64) or the opponent is airborne
		// (bit 128).
		if (state != stateIds[13]) {
			if (x > Battle.cameraX + 30) {
				if (x < Battle.cameraX + 128 - 30) {
					// Column 1 of knockback is the clean-hit push; setVelocity makes its sign
					// follow the pushed fighter's facing.
					setVelocity(opponent.knockback[level][1], 0);
				} else {
					if ((hitInfo & 64) == 0 && (hitInfo & 128) == 0) {
						opponent.setVelocity(opponent.knockback[level][1], 0);
					}
				}
			} else {
				if ((hitInfo & 64) == 0 && (hitInfo & 128) == 0) {
					opponent.setVelocity(opponent.knockback[level][1], 0);
				}
			}
		} else {
			// In slot 13 the hit skips knockback and leaves the state unchanged.
			return;
		}
		// The reaction is chosen by priority: hitInfo bit 32 first, then knockout at zero health,
		// then the aerial or standing reactions.
		if ((hitInfo & 32) != 0) {
			changeState(stateIds[6]);
			return;
		}
		if (health <= 0) {
			changeState(stateIds[5]);
			return;
		}
		// Under flag 2048, light hits go to slot 2 and heavy ones to slot 5. Otherwise an airborne
		// victim (bit 16) or a heavy hit goes to slot 5, and a light grounded hit goes to slot 3,
		// or to slot 4 when bit 8 marks it as high.
		if ((flags & 2048) != 0) {
			if ((hitInfo & 7) <= 2) {
				changeState(stateIds[2]);
				return;
			}
			if ((hitInfo & 7) > 2) {
				changeState(stateIds[5]);
				return;
			}
		} else {
			if ((hitInfo & 16) == 0) {
				if ((hitInfo & 7) <= 2) {
					if ((hitInfo & 8) == 0) {
						changeState(stateIds[3]);
						return;
					} else {
						changeState(stateIds[4]);
						return;
					}
				} else {
					changeState(stateIds[5]);
					return;
				}
			} else {
				changeState(stateIds[5]);
			}
		}
	}

	/**
	 * Applies a hit received while in state 7, 8 or 9, which update routes here instead of to
	 * takeHit. It has the same level indexing rule, so hitInfo & 7 must be at least 1.
	 */
	public final void takeGuardedHit() {
		int level = (hitInfo & 7) - 1;
		// hitType 2 tells the attacker's changeState logging and conditions 8 and 9 that the hit
		// was guarded.
		opponent.hitType = 2;
		// Level 1, 2, and 3 or more write 2, 4 or 6 into the attacker's receivedArgs[1], which the
		// attacker's opcode 44 can add to a frame's duration.
		if (level == 0) {
			opponent.receivedArgs[1] = 2;
		} else if (level == 1) {
			opponent.receivedArgs[1] = 4;
		} else {
			opponent.receivedArgs[1] = 6;
		}
		Battle.playSfx(1, 1, 100, 10);
		Battle.spawnSpark(this, hitX, hitY, 0, 0, 3);
		// Only level 2 or above shakes the screen.
		if ((hitInfo & 7) >= 2) {
			Battle.startShake(0);
		}
		// scratchA keeps the full damage for the chip calculation further down.
		scratchA = opponent.hitDamage[level];
		Battle.checkTutorialStep(hitInfo, opponent.power, 0, false, null);
		// The attacker gains half the clean-hit rate and the defender a quarter: for 15 damage, 15
		// / 2 * 3 / 2 = 10 and 15 / 4 * 3 / 2 = 4, each capped at 100.
		opponent.power += opponent.hitDamage[level] / 2 * 3 / 2;
		if (opponent.power > 100) {
			opponent.power = 100;
		}
		Battle.hudFlags |= opponent.playerIndex == 0 ? 4 : 8;
		power += opponent.hitDamage[level] / 4 * 3 / 2;
		if (power > 100) {
			power = 100;
		}
		Battle.hudFlags |= playerIndex == 0 ? 4 : 8;
		// While stamina lasts it absorbs the full damage and health is untouched. Once stamina is
		// gone, the guard break has fired or profileParams[0] is 0, health takes one eighth as
		// chip instead, so 15 damage costs 1.
		if (profileParams[0] != 0 && guardBreakReady && stamina > 0) {
			if (!Battle.tutorialActive) {
				stamina -= opponent.hitDamage[level];
				if (stamina <= 0) {
					activateGuardBreak();
				}
			}
		} else {
			if (!Battle.tutorialActive) {
				health -= scratchA / 8;
				Battle.hudFlags |= playerIndex == 0 ? 1 : 2;
			}
		}
		// Column 0 of knockback is the guarded push, with the same edge rule as in takeHit.
		if (x > Battle.cameraX + 30) {
			if (x < Battle.cameraX + 128 - 30) {
				setVelocity(opponent.knockback[level][0], 0);
			} else {
				if ((hitInfo & 64) == 0 && (hitInfo & 128) == 0) {
					opponent.setVelocity(opponent.knockback[level][0], 0);
				}
			}
		} else {
			if ((hitInfo & 64) == 0 && (hitInfo & 128) == 0) {
				opponent.setVelocity(opponent.knockback[level][0], 0);
			}
		}
		// Level 4 breaks the guard: to slot 6 when bit 32 is set, to slot 5 when the attacker is
		// in its slot 18, otherwise to slot 8. Lower levels keep a guard in slot 7 or 8, moving to
		// 7 for light hits and 8 for level 3; slot 9 moves to slot 3 only on a high hit and
		// otherwise keeps its state.
		if (health <= 0) {
			changeState(stateIds[5]);
			return;
		} else {
			if ((hitInfo & 7) == 4) {
				if ((hitInfo & 32) != 0) {
					changeState(stateIds[6]);
					return;
				} else {
					if (opponent.state == opponent.stateIds[18]) {
						changeState(stateIds[5]);
						return;
					} else {
						changeState(stateIds[8]);
						return;
					}
				}
			} else {
				if (state == stateIds[7]) {
					if ((hitInfo & 7) <= 2) {
						changeState(stateIds[7]);
						return;
					} else {
						changeState(stateIds[8]);
						return;
					}
				} else {
					if (state == stateIds[8]) {
						if ((hitInfo & 7) <= 2) {
							changeState(stateIds[7]);
							return;
						} else {
							changeState(stateIds[8]);
							return;
						}
					} else {
						if ((hitInfo & 8) != 0) {
							changeState(stateIds[3]);
							return;
						}
					}
				}
			}
		}
	}

	/**
	 * True only when both fighters are within 70 px, both have active attack boxes and flag 4096
	 * set, both are at roundResult 0 (round running) on the ground (y == 99), and they face each other.
	 */
	public final boolean canClash() {
		if (Battle.fighterDistance <= 70) {
			if (opponent.frame.attackBoxCount != 0) {
				if (frame.attackBoxCount != 0) {
					if ((flags & 4096) != 0) {
						if ((opponent.flags & 4096) != 0) {
							if (roundResult == 0) {
								if (opponent.roundResult == 0) {
									// y == 99 means exact ground contact, so a fighter even one
									// pixel up cannot clash.
									if (y == 99) {
										if (opponent.y == 99) {
											// facingRight is set when the opponent lies to the
											// right (see move and separate), so this equality
											// means this fighter faces its opponent.
											if (facingRight == x < opponent.x) {
												return true;
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * Starts a clash sequence. It creates the marker object that resolveDuel or resolveDuelCpu
	 * removes after round 3, and it zeroes both tallies.
	 */
	public final void startDuel() {
		// duelState 0 means waiting for the next countdown, which condition 63 tests; the final
		// round sets it to -1.
		Battle.duelState = 0;
		Battle.duelRound = 0;
		// The slot is kept so the final round can clear Battle.particleFlags for it.
		Battle.duelMarkerSlot = Battle.spawnSprite(null, 0, 0, 0, 0, 4, 0, 1024);
		duelPoints = 0;
		opponent.duelPoints = 0;
	}

	/**
	 * Each round gives 32 ticks to answer. A CPU side is set to answer automatically 2 ticks
	 * before the deadline, through resolveDuelCpu.
	 */
	public final void startCountdown() {
		Battle.duelRound++;
		Battle.duelState = 1;
		// Both sides share one deadline, 32 ticks of Battle.blinkTick from now.
		Battle.duelDeadline = Battle.blinkTick + 32;
		if (isCpu) {
			// Only one side receives cpuAnswerTick: this fighter if it is the CPU, otherwise its
			// opponent when that one is.
			cpuAnswerTick = Battle.duelDeadline - 2;
		} else if (opponent.isCpu) {
			opponent.cpuAnswerTick = Battle.duelDeadline - 2;
		}
		// effectId selects the prompt and the answer resolveDuel accepts: 8 wants button F and 9
		// wants forward.
		Battle.effectId = Battle.randomInRange(8, 10);
		Battle.effectTimer = 24;
		Battle.promptSprite.setAnimation(Battle.effectId);
	}

	public final void resolveDuel() {
		// Reads input itself, so the answer uses this tick's keys.
		readKeys();
		int outcome = 0;
		int answeredRight = 1;
		// After the deadline the round is decided without input: in slot 15 this fighter wins it,
		// otherwise it loses, and neither case counts as a correct answer.
		if (Battle.blinkTick > Battle.duelDeadline) {
			if (state == stateIds[15]) {
				outcome = 1;
			} else {
				outcome = 2;
			}
			answeredRight = 0;
		} else if (Battle.effectId == 8) {
			// With effect 8, F wins and forward loses, and effect 9 swaps them. Any other effectId
			// accepts no key, so only the deadline ends the round.
			if (btnFHeld > 0) {
				outcome = 1;
			} else if (fwdHeld > 0) {
				outcome = 2;
				answeredRight = 0;
			}
		} else if (Battle.effectId == 9) {
			if (fwdHeld > 0) {
				outcome = 1;
			} else if (btnFHeld > 0) {
				outcome = 2;
				answeredRight = 0;
			}
		}
		// Nothing is decided yet, so this call changes no duel state.
		if (outcome == 0) {
			return;
		}
		Battle.effectId = -1;
		Battle.effectTimer = -1;
		if (answeredRight != 0) {
			Battle.setMessage(2, 76);
		} else {
			Battle.setMessage(2, 77);
		}
		// The point split follows answeredRight rather than outcome: a correct answer gives this
		// fighter 3 and the opponent 1, a wrong or late one the reverse.
		if (outcome == 1) {
			if (answeredRight != 0) {
				duelPoints += 3;
				opponent.duelPoints += 1;
			} else {
				duelPoints += 1;
				opponent.duelPoints += 3;
			}
			duelResult = 1;
			opponent.duelResult = -1;
		}
		if (outcome == 2) {
			if (answeredRight != 0) {
				duelPoints += 3;
				opponent.duelPoints += 1;
			} else {
				duelPoints += 1;
				opponent.duelPoints += 3;
			}
			duelResult = -1;
			opponent.duelResult = 1;
		}
		// After round 3 the marker sprite is cleared and the totals decide. For example, 3 + 3 + 1
		// = 7 against 1 + 1 + 3 = 5 gives this fighter 2 and the opponent -2, while equal totals
		// give both -2.
		if (Battle.duelRound == 3) {
			scratchA = Battle.duelMarkerSlot;
			Battle.duelState = -1;
			Battle.particleFlags[scratchA] = 0;
			if (duelPoints > opponent.duelPoints) {
				duelResult = 2;
				opponent.duelResult = -2;
				return;
			} else {
				if (duelPoints < opponent.duelPoints) {
					duelResult = -2;
					opponent.duelResult = 2;
					return;
				} else {
					duelResult = -2;
					opponent.duelResult = -2;
					return;
				}
			}
		} else {
			// duelState 0 lets the script start the next countdown.
			Battle.duelState = 0;
		}
	}

	/**
	 * CPU-side counterpart of resolveDuel. Once cpuAnswerTick is reached it scores the round as a
	 * correct answer.
	 */
	public final void resolveDuelCpu() {
		// Before cpuAnswerTick nothing happens; from then on, each call scores a full round, 3 to
		// this fighter and 1 to the opponent.
		if (Battle.blinkTick >= cpuAnswerTick) {
			duelPoints += 3;
			opponent.duelPoints += 1;
			duelResult = 1;
			opponent.duelResult = -1;
			Battle.setMessage(2, 77);
			// Final tally, the same as in resolveDuel.
			if (Battle.duelRound == 3) {
				scratchA = Battle.duelMarkerSlot;
				Battle.duelState = -1;
				Battle.particleFlags[scratchA] = 0;
				if (duelPoints > opponent.duelPoints) {
					duelResult = 2;
					opponent.duelResult = -2;
					return;
				} else {
					if (duelPoints < opponent.duelPoints) {
						duelResult = -2;
						opponent.duelResult = 2;
						return;
					} else {
						duelResult = -2;
						opponent.duelResult = -2;
						return;
					}
				}
			} else {
				Battle.duelState = 0;
			}
		}
	}

	/**
	 * Tests every attack box of attackFrame against every body box of this frame. The first
	 * overlap stops the search and returns either 1 or the recordHit result. It returns 0 when
	 * nothing touches.
	 */
	public final int hitTest(Frame attackFrame, boolean applyHit, boolean allowEscape) {
		// scratchA walks the attack boxes and scratchB the body boxes; box positions are centres
		// with half sizes.
		scratchA = 0;
		while (scratchA < attackFrame.attackBoxCount) {
			scratchB = 0;
			while (scratchB < frame.bodyBoxCount) {
				// scratchC and scratchD are centre offsets, and the vertical one is made
				// non-negative before the test.
				scratchC = attackFrame.attackBoxX[scratchA] - frame.bodyBoxX[scratchB];
				scratchE = 0;
				scratchD = attackFrame.attackBoxY[scratchA] - frame.bodyBoxY[scratchB];
				// scratchE becomes 8 when the attack box centre is at or above the body box
				// centre. recordHit carries this into hitInfo bit 8, which takeHit uses to choose
				// between states 3 and 4.
				if (scratchD <= 0) {
					scratchD *= -1;
					scratchE = 8;
				}
				// Boxes overlap only when the centre offset is strictly less than the summed half
				// sizes: with half widths 6 and 4, centres 8 px apart overlap and 10 px apart do
				// not.
				if (Math.abs(scratchC) < attackFrame.attackBoxHalfW[scratchA] + frame.bodyBoxHalfW[scratchB]) {
					if (scratchD < attackFrame.attackBoxHalfH[scratchA] + frame.bodyBoxHalfH[scratchB]) {
						hitX = frame.bodyBoxX[scratchB];
						// The spark goes at the body box's x and halfway between the two centres
						// vertically; body y 70 and attack y 60 give hitY 65.
						hitY = (frame.bodyBoxY[scratchB] + attackFrame.attackBoxY[scratchA]) / 2;
						if (applyHit) {
							// Mask 39 keeps the level bits 0 to 2 and bit 32 of the attack box
							// type.
							return recordHit(attackFrame.attackBoxType[scratchA] & 39, scratchE, allowEscape);
						} else {
							return 1;
						}
					}
				}
				scratchB++;
			}
			scratchA++;
		}
		return 0;
	}

	/**
	 * Records a pending hit in hitInfo. It returns -1 when the hit is ignored (state 17, or a
	 * trigger escape), or returns the new hitInfo word.
	 */
	public final int recordHit(int attackFlags, int highBit, boolean allowEscape) {
		// Slot 17 ignores hits entirely, before any escape check or side effect.
		if (state == stateIds[17]) {
			return -1;
		}
		// The escape check is skipped when guardFlag is set, in bonus stages (soloMode), and for hits
		// that do not allow an escape.
		if (guardFlag == 0) {
			if (!Battle.soloMode) {
				if (allowEscape) {
					if (escapeSucceeded()) {
						if (enemySpriteNear == 1) {
							Battle.setMessage(playerIndex, 63);
						} else {
							Battle.setMessage(playerIndex, 65);
						}
						hitInfo = 0;
						Battle.checkTutorialStep(0, 0, 0, false, this);
						return -1;
					}
				}
			}
		}
		// A hit interrupts any CPU hold, because aiDelay -1 lets the next runAi decide at once.
		decisionPending = true;
		aiDelay = -1;
		// A full charge of 100 is cancelled by a hit. clearOverlayPending makes the next setOverlay clear
		// the overlay instead of showing it.
		if (charge == 100) {
			clearOverlayPending = true;
		}
		charge = -1;
		// The fighter's live projectile is removed and stopped when the fighter is hit.
		if (projectileIndex >= 0) {
			Battle.particleFlags[projectileIndex] = 0;
			Battle.particleVX[projectileIndex] = 0;
			Battle.particleVY[projectileIndex] = 0;
			projectileIndex = -1;
		}
		// Layout of hitInfo: bits 0 to 2 are the level, 8 is the high hit, 16 means this fighter is
		// airborne, 32 is passed from the attack flags, and 128 means the opponent is airborne.
		// Bit 64 is never set here.
		hitInfo = highBit & 8 | attackFlags & 7 | attackFlags & 32;
		// Airborne means above y 94, five pixels over the ground line.
		if (y < 94) {
			hitInfo |= 16;
		}
		if (opponent.y < 94) {
			hitInfo |= 128;
		}
		// In slot 13 the hit point is fixed relative to the fighter, 12 px behind its facing and
		// 27 px up, instead of the hitTest overlap point.
		if (state == stateIds[13]) {
			hitX = x + (facingRight ? -12 : 12);
			hitY = y - 27;
		}
		return hitInfo;
	}

	/**
	 * Reports whether an escape input was made. A human needs back (leftMask) as the previous
	 * input under flag 512, or button F while enemySpriteNear is 1 under flag 32, both within 800 ms. The
	 * training dummy follows its action script, and a CPU runs its decision tree.
	 */
	public final boolean escapeSucceeded() {
		if (!isCpu) {
			// The training dummy escapes only when the selected training option is 9.
			if (Battle.gameMode == 5 && playerIndex == 1) {
				scratchA = Battle.trainingPicks[0];
				scratchB = Battle.trainingPicks[1];
				scratchC = Battle.trainingOptions[scratchA][scratchB];
				if (scratchC == 9) {
					return true;
				}
				return false;
			} else {
				// inputHistory[1] is the input before the newest one, so a tap of back followed by
				// a release still counts.
				if (inputHistory[1] == leftMask) {
					if ((flags & 512) != 0) {
						if (Battle.clock - inputTimes[1] < 800) {
							return true;
						}
					}
				}
				if (inputHistory[1] == btnMaskF) {
					if (enemySpriteNear == 1) {
						if ((flags & 32) != 0) {
							if (Battle.clock - inputTimes[1] < 800) {
								return true;
							}
						}
					}
				}
			}
		} else {
			// For a CPU, the escape decision comes from AI modes 6 and 7. These run through
			// runAi and report success through escapeState == 1, set by runAiNode step 5.
			if ((flags & 512) != 0) {
				// The chosen mode stays in aiMode until a script or reset changes it, and aiDelay
				// -1 forces runAi to walk the tree now.
				aiDelay = -1;
				aiMode = 6;
			} else {
				if ((flags & 32) != 0) {
					if (enemySpriteNear == 1) {
						aiDelay = -1;
						aiMode = 7;
					} else {
						return false;
					}
				} else {
					return false;
				}
			}
			runAi();
			if (escapeState == 1) {
				escapeState = 0;
				return true;
			}
		}
		return false;
	}

	/**
	 * A non-positive duration sets flashTimer to -1. clearOverlayPending overrides any request and
	 * clears both timer and colour once.
	 */
	public final void setOverlay(int color, int duration) {
		if (duration > 0) {
			Battle.flashTimer = duration;
		} else {
			Battle.flashTimer = -1;
		}
		Battle.flashColor = color;
		if (clearOverlayPending) {
			Battle.flashTimer = -1;
			Battle.flashColor = -1;
			clearOverlayPending = false;
		}
	}

	/**
	 * Letters name screen directions. Because inputHistory stores fighter-relative codes, L
	 * becomes leftMask (back) when facing right and rightMask (forward) when facing left, and R
	 * the opposite. Characters other than U, D, L and R are left unchanged, and the masks are
	 * stored as char values in keyChars.
	 */
	public final void setKeyPattern(String patternA, String patternB, String patternC) {
		// One of the three patterns is picked at random; keyLength is taken from whichever array
		// keyChars holds afterward.
		scratchA = Battle.randomInRange(0, 3);
		if (scratchA == 0) {
			keyChars = patternA.toCharArray();
		} else {
			if (scratchA == 1) {
				keyChars = patternB.toCharArray();
			} else {
				if (scratchA == 2) {
					keyChars = patternC.toCharArray();
				}
			}
		}
		keyLength = keyChars.length;
		scratchA = 0;
		while (scratchA < keyLength) {
			if (keyChars[scratchA] == 'U') {
				keyChars[scratchA] = (char)upMask;
			} else {
				if (keyChars[scratchA] == 'D') {
					keyChars[scratchA] = (char)downMask;
				} else {
					if (keyChars[scratchA] == 'L') {
						if (facingRight) {
							keyChars[scratchA] = (char)leftMask;
						} else {
							keyChars[scratchA] = (char)rightMask;
						}
					} else {
						if (keyChars[scratchA] == 'R') {
							if (facingRight) {
								keyChars[scratchA] = (char)rightMask;
							} else {
								keyChars[scratchA] = (char)leftMask;
							}
						}
					}
				}
			}
			scratchA++;
		}
	}

	public final void freezeAndFlash() {
		// Freezes play for 14 frames and flashes the overlay for the same 14 ticks.
		Battle.freezeOwner = Battle.graphics;
		Battle.freezeFrames = 14;
		setOverlay(16777215, 14);
	}

	/**
	 * One-shot: clearing lowHealthBonusReady stops takeHit from calling this again until reset(true).
	 */
	public final void activateLowHealthBonus() {
		// The spawned effect is marked runsDuringFreeze so it can animate during the freeze that
		// freezeAndFlash starts.
		frame.hiddenTags[0] = 1;
		lowHealthBonusReady = false;
		freezeAndFlash();
		scratchF = Battle.spawnConditional(this, hitX, hitY, -2, -15, 0, true);
		Battle.effects[scratchF].runsDuringFreeze = true;
	}

	/**
	 * Same sequence as activateLowHealthBonus, with hiddenTags[1] and effect type 1. Clearing
	 * guardBreakReady stops takeHit and takeGuardedHit from draining stamina again.
	 */
	public final void activateGuardBreak() {
		frame.hiddenTags[1] = 2;
		guardBreakReady = false;
		freezeAndFlash();
		scratchF = Battle.spawnConditional(this, hitX, hitY, -2, -15, 1, true);
		Battle.effects[scratchF].runsDuringFreeze = true;
	}

	public final void paintKeyPrompt() {
		// Nothing is drawn while keyIndex is negative.
		if (keyIndex < 0) {
			return;
		}
		Battle.graphics.setClip(0, 29, 128, 118);
		scratchA = 0;
		while (scratchA < keyLength) {
			// Each stored mask picks a HUD animation: up 10, down 12, and 11 or 13 for the
			// horizontal keys by facing. This undoes the mirroring setKeyPattern applied, so an L
			// is always drawn with 13 and an R with 11.
			if (keyChars[scratchA] == upMask) {
				scratchB = 10;
			} else {
				if (keyChars[scratchA] == rightMask) {
					if (facingRight) {
						scratchB = 11;
					} else {
						scratchB = 13;
					}
				} else {
					if (keyChars[scratchA] == downMask) {
						scratchB = 12;
					} else {
						if (keyChars[scratchA] == leftMask) {
							if (facingRight) {
								scratchB = 13;
							} else {
								scratchB = 11;
							}
						}
					}
				}
			}
			// Keys before keyIndex are drawn with frame 1 and the rest with frame 0; icons sit 20
			// px apart from x 36, so the fourth is at 96.
			if (scratchA < keyIndex) {
				scratchC = 1;
			} else {
				scratchC = 0;
			}
			Battle.hudSprite.setAnimation(scratchB);
			Battle.hudSprite.jumpToFrame(scratchC);
			// The tutorial draws the key row and the bar 30 px lower.
			if (Battle.tutorialActive) {
				Battle.hudSprite.drawFrame(36 + scratchA * 20, 90, false);
			} else {
				Battle.hudSprite.drawFrame(36 + scratchA * 20, 60, false);
			}
			scratchA++;
		}
		Battle.graphics.setClip(0, 29, 128, 118);
		Battle.graphics.setColor(16777215);
		int barY = 45;
		if (Battle.tutorialActive) {
			barY = barY + 30;
		}
		Battle.graphics.drawRect(30, barY, 69, 6);
		Battle.graphics.setColor(0);
		Battle.graphics.fillRect(32, barY + 2, 66, 3);
		scratchA = meterTimer;
		// The fill width is 66 * meterTimer / 60, centred in the bar: meterTimer 30 gives 33 px
		// starting at 32 + 16 = 48.
		scratchB = 66 * scratchA / 60;
		scratchC = 66 - scratchB;
		// Below 22 px the colour alternates with Battle.blinkPhase; from 22 to 43 px and from 44
		// px two fixed colours are used.
		if (scratchB < 22) {
			if (Battle.blinkPhase) {
				scratchD = 16777215;
			} else {
				scratchD = 16711680;
			}
		} else {
			if (scratchB < 44) {
				scratchD = 16711680;
			} else {
				scratchD = 255;
			}
		}
		// A zero or negative width draws no fill.
		if (scratchB > 0) {
			Battle.graphics.setColor(scratchD);
			Battle.graphics.fillRect(32 + scratchC / 2, barY + 2, scratchB, 3);
		}
	}

	public final void paint() {
		// In solo mode only player 0 is drawn.
		if (Battle.soloMode) {
			if (playerIndex == 1) {
				return;
			}
		}
		Battle.shadowSprite.palette = 0;
		Battle.shadowSprite.setAnimation(7);
		Battle.shadowSprite.facingRight = facingRight;
		// The shadow stays at y 101 under the fighter's x whatever its height.
		Battle.shadowSprite.drawFrame(x, 101, true);
		// When this fighter's frame has just started, the opponent's lastHitFrame is cleared so
		// the new frame can hit again.
		if (frame.elapsed == 0) {
			opponent.lastHitFrame = 0;
		}
		frame.facingRight = facingRight;
		frame.drawFrame(x, y, true);
	}

	/**
	 * Places both fighters on the ground, gap px apart around their midpoint and facing each
	 * other: x 40 and 80 with gap 30 give 45 and 75. If that takes one closer than 20 px to a
	 * camera edge, the pair shifts inward and keeps the gap.
	 */
	public final void separate(int gap) {
		if (x < opponent.x) {
			facingRight = true;
			opponent.facingRight = false;
		} else {
			facingRight = false;
			opponent.facingRight = true;
		}
		opponent.y = 99;
		y = 99;
		x = (x + opponent.x) / 2;
		if (facingRight) {
			x = x - gap / 2;
			opponent.x = x + gap;
			if (x < Battle.cameraX + 15 + 5) {
				x = Battle.cameraX + 15 + 5;
				opponent.x = x + gap;
				return;
			} else {
				if (opponent.x > Battle.cameraX + 128 - 15 - 5) {
					opponent.x = Battle.cameraX + 128 - 15 - 5;
					x = opponent.x - gap;
					return;
				}
			}
		} else {
			x = x + gap / 2;
			opponent.x = x - gap;
			if (opponent.x < Battle.cameraX + 15 + 5) {
				opponent.x = Battle.cameraX + 15 + 5;
				x = opponent.x + gap;
				return;
			} else {
				if (x > Battle.cameraX + 128 - 15 - 5) {
					x = Battle.cameraX + 128 - 15 - 5;
					opponent.x = x - gap;
					return;
				}
			}
		}
	}

	public final void move() {
		// pauseFlag stops all motion, including gravity and the bound checks.
		if (pauseFlag) {
			return;
		}
		if (velocityX != 0) {
			// Beyond 28 px apart, horizontal motion is free.
			if (Battle.fighterDistance > 28) {
				x += velocityX;
			} else {
				// A fighter falling (velocityY < 0) onto a grounded, still opponent within 25 px
				// vertically: near a camera edge it is pushed back against its facing, 8 px per
				// tick when closer than 14 px and 4 otherwise. Elsewhere it bounces once, stopping
				// its own approach and shoving the opponent 10 px per tick away with hitstunFlag
				// set.
				if (y < 94 && velocityY < 0 && opponent.y >= 94 && opponent.velocityY == 0
						&& Math.abs(opponent.y - y) <= 25) {
					if (opponent.x <= Battle.cameraX + 30 || opponent.x >= Battle.cameraX + 128 - 30) {
						if (Battle.fighterDistance < 14) {
							velocityX = facingRight ? -8 : 8;
						} else {
							velocityX = facingRight ? -4 : 4;
						}
					} else {
						if (!bounced) {
							bounced = true;
							if (velocityX > 0) {
								if (x < opponent.x) {
									velocityX = 0;
								}
								opponent.velocityX = x >= opponent.x ? -10 : 10;
								opponent.hitstunFlag = true;
							} else {
								if (velocityX < 0) {
									if (x > opponent.x) {
										velocityX = 0;
									}
									opponent.velocityX = x <= opponent.x ? 10 : -10;
									opponent.hitstunFlag = true;
								}
							}
						}
					}
					x += velocityX;
				} else {
					// Two airborne fighters meeting within 25 px vertically both stop dead.
					if (y < 94 && velocityY != 0 && opponent.y < 94 && opponent.velocityY != 0
							&& Math.abs(opponent.y - y) <= 25) {
						velocityX = 0;
						velocityY = 0;
						opponent.velocityX = 0;
						opponent.velocityY = 0;
					} else {
						// Two grounded fighters walking into each other: if this one has flag 2
						// and the opponent flag 4, the push goes on one step slower for both;
						// otherwise both stop.
						if (velocityY == 0 && opponent.velocityY == 0 && y >= 94 && opponent.y >= 94 && !bounced
								&& !opponent.bounced && (velocityX > 0 && opponent.x > x || velocityX < 0 && opponent.x < x)) {
							if ((flags & 2) != 0 && (opponent.flags & 4) != 0) {
								velocityX = velocityX > 0 ? velocityX - 1 : velocityX + 1;
								setVelocity(velocityX, 0);
								opponent.setVelocity(-velocityX, 0);
							} else {
								velocityX = 0;
								opponent.velocityX = 0;
							}
						} else {
							x += velocityX;
						}
					}
				}
			}
		}
		// y moves by velocityY, then gravity takes 3. From y 98 with velocityY 6 the next ticks
		// give y 92, 89, 89, 92 and 98, and the tick after that passes 99.
		if (y < 99) {
			y = y - velocityY;
			velocityY = velocityY - 3;
			// On landing, an overlap under 28 px, measured with Battle.fighterDistance as it
			// stood, is split between both fighters and then kept inside the stage range 0 to 192
			// by shifting the other one.
			scratchA = 28 - Battle.fighterDistance;
			if (y >= 99) {
				if (scratchA > 0) {
					if (x < opponent.x) {
						x -= scratchA / 2;
						opponent.x += scratchA / 2;
						if (x < 0) {
							opponent.x -= x;
							x = 0;
						}
						if (opponent.x > 192) {
							x -= opponent.x - 192;
							opponent.x = 192;
						}
					} else {
						x += scratchA / 2;
						opponent.x -= scratchA / 2;
						if (x > 192) {
							opponent.x -= x - 192;
							x = 192;
						}
						if (opponent.x < 0) {
							x -= opponent.x;
							opponent.x = 0;
						}
					}
				}
			}
		}
		// Landing clamps y to 99, ends vertical motion and re-arms the bounce.
		if (y > 99) {
			y = 99;
			velocityY = 0;
			bounced = false;
		}
		// Ground friction halves velocityX each tick, 8, 4, 2, 1, then 0, and the stop also ends
		// hitstun.
		if (y == 99) {
			if (Math.abs(velocityX) > 1) {
				velocityX >>= 1;
			} else {
				velocityX = 0;
				hitstunFlag = false;
			}
		}
		// Keeps x at least 15 px inside the 128 px camera view.
		if (x < Battle.cameraX + 15) {
			x = Battle.cameraX + 15;
		} else {
			if (x > Battle.cameraX + 128 - 15) {
				x = Battle.cameraX + 128 - 15;
			}
		}
		// The gap between the fighters is capped at 128 px by moving this fighter.
		scratchA = x - opponent.x;
		if (scratchA < -128) {
			x -= (scratchA + 128);
		} else {
			if (scratchA > 128) {
				x -= (scratchA - 128);
			}
		}
		// Two fighters at the same stage end are split by one pixel.
		if (x >= 192 && opponent.x >= 192) {
			opponent.x = 191;
		} else {
			if (x <= 0 && opponent.x <= 0) {
				opponent.x = 1;
			}
		}
		// Under flag 64 the fighter turns toward the opponent after every move.
		if ((flags & 64) != 0) {
			if (opponent.x > x) {
				facingRight = true;
			} else {
				facingRight = false;
			}
		}
	}

	/**
	 * Clears input, AI and per-round state. fullReset also restores stamina, one-shot bonuses,
	 * state 0 and the frame, and clears the shared static flags specialActive and firstHitMessagePending.
	 */
	public final void reset(boolean fullReset) {
		fwdHeld = 0;
		backHeld = 0;
		upHeld = 0;
		btnBHeld = 0;
		btnAHeld = 0;
		btnCHeld = 0;
		btnEHeld = 0;
		btnDHeld = 0;
		btnFHeld = 0;
		btnGHeld = 0;
		btnHHeld = 0;
		guardFlag = 0;
		dashDir = 0;
		attackTier = 0;
		enemySpriteNear = 0;
		escapeState = 0;
		lockTimer = 0;
		scriptCounter = 0;
		hitType = 0;
		lastHitFrame = 0;
		bounced = false;
		hitstunFlag = false;
		aiStep = -1;
		keyIndex = -1;
		// Any running meter is stopped; conditions 1 and 2 treat -1 as expired.
		meterTimer = -1;
		scratchA = 0;
		while (scratchA < 5) {
			inputHistory[scratchA] = 0;
			inputTimes[scratchA] = 0;
			scratchA++;
		}
		scratchA = 0;
		// Only the first 5 of the 16 history slots are zeroed. hitLogCount = 0 makes the rest
		// unread.
		while (scratchA < 5) {
			hitLog[scratchA] = 0;
			scratchA++;
		}
		hitLogIndex = 0;
		hitLogCount = 0;
		aiMode = 0;
		aiDelay = -1;
		// decisionPending true makes a CPU's inputs clear until its first new decision.
		decisionPending = true;
		// Health, power, scores and position are not touched, even by a full reset.
		if (fullReset) {
			roundResult = 0;
			charge = -1;
			stamina = 50;
			velocityX = 0;
			velocityY = 0;
			state = 0;
			comboTimer = 0;
			pressure = 0;
			hitStreak = 0;
			lastDamage = 0;
			lowHealthBonusReady = true;
			guardBreakReady = true;
			bonusGiven = false;
			pauseFlag = false;
			specialActive = false;
			firstHitMessagePending = false;
			frame.showAllModules();
		}
	}

	public final void runScript() {
		int scriptEnd = 0;
		int running = 1;
		// A state's sections are stored back to back from scriptTable[state][0]. Mode 0 runs the
		// entry section, mode 1 skips it and runs the per-tick section, and mode 2 skips both and
		// runs the exit section. For example, offset 100 with lengths 10, 20 and 6 gives mode 1
		// the bytes 100 + 10 up to 129.
		scriptPos = scriptTable[state][0];
		switch (scriptMode) {
		case 0:
			scriptEnd = scriptTable[state][1] + scriptPos;
			break;
		case 1:
			scriptPos += scriptTable[state][1];
			scriptEnd = scriptTable[state][2] + scriptPos;
			break;
		case 2:
			scriptPos += scriptTable[state][1];
			scriptPos += scriptTable[state][2];
			scriptEnd = scriptTable[state][3] + scriptPos;
			break;
		}
		byte opcode;
		// Each opcode byte is followed by its arguments. Opcode 1 stops early, and scriptEnd stays
		// fixed even if a handler changes state.
		while (scriptPos < scriptEnd && running == 1) {
			opcode = scriptBytes[scriptPos++];
			switch (opcode) {
			case 0:
				// Skip the guarded block when its conditions fail.
				if (evaluateConditions() == 0) {
					// The skip count is a 16-bit little-endian value after the condition words:
					// bytes 5 and 0 skip the 2 count bytes plus 5 body bytes.
					scriptPos += ((scriptBytes[scriptPos] & 255) | ((scriptBytes[scriptPos + 1]) & 255) << 8) + 2;
				} else {
					scriptPos += 2;
				}
				break;
			case 1:
				running = 0;
				break;
			case 2:
				// Opcode 2 rewrites a stateIds slot, so later references to that slot reach a
				// different state row.
				readArgs(2);
				stateIds[scriptArgs[0]] = scriptArgs[1];
				break;
			case 3:
				readArgs(1);
				// Entering the slot 17 state shows the character's special message, sets
				// messageTimer to 1000 and sets specialActive.
				if (scriptArgs[0] == stateIds[17]) {
					Battle.specialMessage = 206 + Battle.characterIds[playerIndex];
					Battle.setMessage(playerIndex, Battle.specialMessage);
					Battle.messageTimer = 1000;
					specialActive = true;
				}
				changeState(scriptArgs[0]);
				break;
			case 4:
				readArgs(2);
				setVelocity(scriptArgs[0], scriptArgs[1]);
				break;
			case 5:
				readArgs(1);
				// Nonzero chooses the shared Battle.baseSet, zero the per-player animator.
				if (scriptArgs[0] != 0) {
					frame.pak = Battle.baseSet;
				} else {
					frame.pak = Battle.animators[playerIndex];
				}
				break;
			case 6:
				readArgs(1);
				// An animation index past the current set's table falls back to the per-player
				// animator.
				if (scriptArgs[0] < frame.pak.animFrameOffsets.length) {
					frame.setAnimation(scriptArgs[0]);
				} else {
					frame.pak = Battle.animators[playerIndex];
					frame.setAnimation(scriptArgs[0]);
				}
				break;
			case 7:
				readArgs(1);
				aiMode = scriptArgs[0];
				break;
			case 8:
				readArgs(1);
				moveKind = scriptArgs[0];
				break;
			case 9:
				readArgs(1);
				// Flags accumulate within a state and are cleared by changeState.
				flags |= scriptArgs[0];
				break;
			case 10:
				readArgs(1);
				meterTimer = scriptArgs[0];
				break;
			case 11:
				frame.ended = true;
				break;
			// Opcodes 12, 13, 16 and 17 force the opponent into its slots 12, 14, 16 and 5; opcode
			// 16 also zeroes the opponent's grabDamage to start a new throw.
			case 12:
				opponent.changeState(opponent.stateIds[12]);
				break;
			case 13:
				opponent.changeState(opponent.stateIds[14]);
				break;
			case 14:
				readArgs(1);
				if (scriptArgs[0] == 0) {
					pauseFlag = false;
				} else {
					pauseFlag = true;
				}
				break;
			case 15:
				readArgs(2);
				// The values are narrowed to bytes.
				sentArgs[0] = (byte)scriptArgs[0];
				sentArgs[1] = (byte)scriptArgs[1];
				break;
			case 16:
				opponent.grabDamage = 0;
				opponent.changeState(opponent.stateIds[16]);
				break;
			case 17:
				opponent.changeState(opponent.stateIds[5]);
				break;
			case 18:
				readArgs(3);
				Battle.spawnSpark(this, x, y, scriptArgs[0], scriptArgs[1], scriptArgs[2]);
				break;
			case 19:
				readArgs(3);
				Battle.spawnLiftGrab(this, scriptArgs[0], scriptArgs[1], scriptArgs[2]);
				break;
			case 20:
				readArgs(3);
				Battle.spawnDragGrab(this, scriptArgs[0], scriptArgs[1], scriptArgs[2]);
				break;
			case 21:
				readArgs(1);
				Battle.spawnRing(this, scriptArgs[0]);
				break;
			case 22:
				readArgs(4);
				Battle.spawnProjectile(this, x, y, scriptArgs[0], scriptArgs[1], scriptArgs[2], scriptArgs[3]);
				break;
			case 23:
				readArgs(4);
				Battle.spawnReflectableProjectile(this, x, y, scriptArgs[0], scriptArgs[1], scriptArgs[2], scriptArgs[3]);
				break;
			case 24: {
				// Arguments are x1, x2, y1, y2 and a type. Facing left, x arguments 10 and 20 give
				// the span from x - 10 to x - 20.
				readArgs(5);
				// Offsets are mirrored by facing, so positive x offsets point ahead of the
				// fighter.
				Battle.spawnInArea(this, x + (facingRight ? scriptArgs[0] : -scriptArgs[0]), y + scriptArgs[2],
						x + (facingRight ? scriptArgs[1] : -scriptArgs[1]), y + scriptArgs[3], scriptArgs[4]);
				break;
			}
			case 25: {
				readArgs(3);
				// Battle.blinkTick & 3 chooses one of the four columns.
				Battle.spawnInColumn(this, Battle.blinkTick & 3, scriptArgs[0], scriptArgs[1], scriptArgs[2]);
				break;
			}
			case 26:
				Battle.removeSprite(this);
				break;
			case 27:
				readArgs(1);
				Battle.startShake(scriptArgs[0]);
				break;
			case 28:
				readArgs(4);
				Battle.playSfx(scriptArgs[0], scriptArgs[1], scriptArgs[2], scriptArgs[3]);
				break;
			case 29:
				readArgs(2);
				// -1 passes straight through as the colour.
				if (scriptArgs[0] == -1) {
					setOverlay(-1, scriptArgs[1]);
				} else {
					// Expand a 4-bit-per-channel colour to 8 bits per channel.
					setOverlay(((scriptArgs[0] & 61440) >>> 12) * 285212672 | ((scriptArgs[0] & 3840) >>> 8) * 1114112
							| ((scriptArgs[0] & 240) >>> 4) * 4352 | (scriptArgs[0] & 15) * 17, scriptArgs[1]);
				}
				break;
			case 30:
				// Opcode 30 makes this fighter the freeze owner and opcode 31 releases it.
				Battle.freezeOwner = this;
				break;
			case 31:
				Battle.freezeOwner = null;
				break;
			case 32:
				// Shows prompt 8 with no timeout; opcode 33 hides it again.
				Battle.effectId = 8;
				Battle.effectTimer = -1;
				Battle.promptSprite.setAnimation(8);
				break;
			case 33:
				Battle.effectId = -1;
				break;
			case 34:
				// Drains 10 from the opponent's power, never below 0.
				opponent.power -= 10;
				if (opponent.power < 0) {
					opponent.power = 0;
				}
				Battle.hudFlags |= opponent.playerIndex == 0 ? 4 : 8;
				break;
			case 35: {
				// The first use moves up to 25 power into charge and later uses up to 6 each.
				// Power 40 gives charge 25, then 31 and 37, leaving power 3, which the next use
				// moves in to reach 40. When power runs short it is set to -1, which update turns
				// back into 0.
				if (charge == -1) {
					charge = 0;
					if (power >= 25) {
						charge += 25;
						power -= 25;
					} else {
						charge += power;
						power = -1;
					}
				} else {
					if (power >= 6) {
						charge += 6;
						power -= 6;
					} else {
						if (power > 0) {
							charge += power;
							power = -1;
						}
					}
				}
				Battle.hudFlags |= playerIndex == 0 ? 4 : 8;
				break;
			}
			case 36:
				scriptCounter++;
				break;
			case 37:
				readArgs(1);
				keyIndex = scriptArgs[0];
				// A new input is compared with the expected key at keyIndex. Unless timeSetting is 4
				// (no time limit), an input with roundTimer at 0, or at 1 on a secondTick frame,
				// counts as a miss.
				if (keyIndex >= 0) {
					if (newInput) {
						if (inputHistory[0] != 0) {
							if (inputHistory[0] == keyChars[scriptArgs[0]]) {
								keyResult = 1;
							} else {
								keyResult = -1;
							}
							if (Battle.timeSetting != 4) {
								if (Battle.roundTimer <= 0 || Battle.roundTimer == 1 && Battle.secondTick) {
									keyResult = -1;
								}
							}
						}
					}
					// The tutorial step is told whether the fourth key (index 3) was hit correctly
					// while the meter still ran.
					Battle.checkTutorialStep(0, 0, 0, keyResult == 1 && keyIndex == 3 && meterTimer > 0, null);
				}
				break;
			case 38:
				// Picks one of three fixed four-key patterns for the prompt.
				setKeyPattern("UUDD", "DDUU", "LLRR");
				break;
			case 39:
				readArgs(1);
				separate(scriptArgs[0]);
				break;
			case 40:
				startDuel();
				break;
			case 41:
				startCountdown();
				break;
			case 42: {
				readArgs(2);
				// Registers a scripted hit on this fighter with no escape allowed.
				recordHit(scriptArgs[0], scriptArgs[1], false);
				break;
			}
			case 43: {
				// Run on the fighter being thrown. Each call moves it 20 px (right for argument 1,
				// left otherwise), places sparks and a sound, and applies the thrower's per-hit
				// damage.
				awardFirstHitBonus();
				readArgs(1);
				if (scriptArgs[0] == 1) {
					x += 20;
					hitX = x + (facingRight ? -12 : 12);
					hitY = y - 27;
				} else {
					x -= 20;
					hitX = x + (facingRight ? -16 : 16);
					hitY = y - 20;
				}
				Battle.spawnSpark(this, hitX, hitY, 0, 0, 2);
				Battle.spawnSpark(this, hitX, hitY, 0, 0, 1);
				// A nonzero roll plays the heavy sound pair, a zero roll the light sound.
				scratchA = Battle.randomInRange(0, 2);
				if (scratchA != 0) {
					if (Battle.characterIds[playerIndex] != 1 && Battle.characterIds[playerIndex] != 6) {
						Battle.playSfx(2, 1, 100, 10);
					} else {
						Battle.playSfx(3, 1, 100, 10);
					}
				} else {
					Battle.playSfx(4, 1, 100, 10);
				}
				// Throw damage per hit comes from the thrower's profileParams[2]. The throw ends at
				// knockout, or once the accumulated damage reaches profileParams[3] with no thrower
				// projectile live.
				grabDamage += opponent.profileParams[2];
				if (!Battle.tutorialActive) {
					health -= opponent.profileParams[2];
					Battle.hudFlags |= playerIndex == 0 ? 1 : 2;
				}
				// A throw knockout also pays the thrower 3000 points and sets Battle.throwKo.
				if (health <= 0 || opponent.projectileIndex == -1 && grabDamage >= opponent.profileParams[3]) {
					pauseFlag = false;
					opponent.changeState(opponent.stateIds[1]);
					if (health <= 0) {
						Battle.roundPoints[opponent.playerIndex] += 3000;
						Battle.scores[opponent.playerIndex] += 3000;
						Battle.hudFlags |= 256;
						Battle.throwKo = true;
					}
				}
				break;
			}
			case 44:
				readArgs(1);
				// Lengthens the current frame by a received byte: argument 0 uses receivedArgs[0],
				// any other value receivedArgs[1].
				if (scriptArgs[0] == 0) {
					frame.duration += receivedArgs[0];
				} else {
					frame.duration += receivedArgs[1];
				}
				break;
			case 45:
				frame.duration += Battle.randomInRange(-3, 0);
				break;
			case 46:
				// Run by the victim when a combo ends. It scores the attacker's streak, 300 for 2
				// hits, 450 for 3, 900 for 4, 1500 for 5 and 210 more per hit beyond that, so 7
				// hits give 1920, and then clears the streak.
				if (opponent.hitStreak > 3) {
					Battle.setMessage(opponent.playerIndex, 75);
				} else {
					if (opponent.hitStreak > 1) {
						Battle.setMessage(opponent.playerIndex, 74);
					}
				}
				if (!Battle.tutorialActive) {
					if (opponent.hitStreak == 2) {
						Battle.roundPoints[opponent.playerIndex] += 300;
						Battle.scores[opponent.playerIndex] += 300;
					} else {
						if (opponent.hitStreak == 3) {
							Battle.roundPoints[opponent.playerIndex] += 450;
							Battle.scores[opponent.playerIndex] += 450;
						} else {
							if (opponent.hitStreak == 4) {
								Battle.roundPoints[opponent.playerIndex] += 900;
								Battle.scores[opponent.playerIndex] += 900;
							} else {
								if (opponent.hitStreak == 5) {
									Battle.roundPoints[opponent.playerIndex] += 1500;
									Battle.scores[opponent.playerIndex] += 1500;
								} else {
									if (opponent.hitStreak > 5) {
										scratchA = opponent.hitStreak - 5;
										Battle.roundPoints[opponent.playerIndex] += 1500 + 210 * scratchA;
										Battle.scores[opponent.playerIndex] += 1500 + 210 * scratchA;
									}
								}
							}
						}
					}
					if (opponent.hitStreak >= 2) {
						Battle.hudFlags |= 256;
					}
				}
				// In training, player 1's script shows message 67 to the attacker if the combo did
				// damage.
				if (Battle.gameMode == 5) {
					if (opponent.lastDamage > 0 && playerIndex == 1) {
						Battle.setMessage(opponent.playerIndex, 67);
					}
				}
				opponent.hitStreak = 0;
				opponent.lastDamage = 0;
				break;
			case 47:
				readArgs(1);
				// Adds scripted points to this fighter's score outside the tutorial.
				if (!Battle.tutorialActive) {
					Battle.roundPoints[playerIndex] += scriptArgs[0];
					Battle.scores[playerIndex] += scriptArgs[0];
					Battle.hudFlags |= 256;
				}
				break;
			case 48:
				readArgs(1);
				scriptCounter = scriptArgs[0];
				break;
			case 49:
				readArgs(1);
				attackTier = scriptArgs[0];
				break;
			case 50:
				readArgs(1);
				lockTimer = scriptArgs[0];
				break;
			case 51:
				readArgs(1);
				guardFlag = scriptArgs[0];
				break;
			case 52:
				readArgs(1);
				charge = scriptArgs[0];
				break;
			case 53:
				readArgs(1);
				keyResult = scriptArgs[0];
				break;
			case 54:
				readArgs(1);
				extraCount = scriptArgs[0];
				break;
			case 55:
				extraCount++;
				break;
			case 56:
				// Opcodes 56 and 57 poll the duel each time their section runs.
				resolveDuel();
				break;
			case 57:
				resolveDuelCpu();
				break;
			}
		}
	}

	// Every set bit of the three condition words selects a test; all selected tests must pass.
	public final int evaluateConditions() {
		int i, met;
		// The block starts with three 32-bit little-endian words, 12 bytes, and scriptPos is left
		// just past them for runScript to read the skip count.
		for (i = 0; i < 3; i++) {
			conditionWords[i] = ((scriptBytes[scriptPos] & 255) | (((scriptBytes[scriptPos + 1]) & 255) << 8)
					| (((scriptBytes[scriptPos + 2]) & 255) << 16) | (((scriptBytes[scriptPos + 3]) & 255) << 24));
			scriptPos += 4;
		}
		// Condition numbers run 0 to 95: word i >> 5, bit i & 31.
		for (i = 0; i < 96; i++) {
			met = 0;
			int wordIdx = i >> 5;
			int bitIdx = i & 31;
			if ((conditionWords[wordIdx] & (255 << bitIdx)) == 0) {
				// No bits set in the next eight positions: skip them.
				if (bitIdx > 24) {
					// Near a word's end the shifted mask loses its top bits, so the scan jumps to
					// the next word: at bit 28, i grows by 3 to 31 and the loop step lands on 32.
					i += 31 - bitIdx;
				} else {
					i += 7;
				}
				continue;
			}
			// Tests run in bit order and the first failing one returns 0; a set bit with no case
			// below leaves met at 0 and fails the block.
			if ((conditionWords[wordIdx] & (1 << bitIdx)) != 0) {
				switch (i) {
				case 11:
					// Condition 11 passes on the tick the frame has just advanced by one.
					if ((frame.framesAdvanced == 1) && (frame.elapsed == 0)) {
						met = 1;
					}
					break;
				case 0:
					if (frame.ended) {
						met = 1;
					}
					break;
				case 14:
					if (firstTick) {
						met = 1;
					}
					break;
				case 70:
					if (projectileFate == 1) {
						met = 1;
					}
					break;
				case 71:
					if (projectileFate == 2) {
						met = 1;
					}
					break;
				case 7:
					if (!isCpu) {
						met = 1;
					}
					break;
				case 39:
					if (btnCHeld > 0) {
						met = 1;
					}
					break;
				case 40:
					if (btnCHeld == 1) {
						met = 1;
					}
					break;
				case 22:
					// Condition 22 never passes on screens 38 and 41. With autoGuard on, the
					// opponent's flag 16 alone passes, except on screen 46, and a nearby enemy
					// sprite needs back held; without autoGuard, back is needed in both cases.
					if (Battle.screenId != 38 && Battle.screenId != 41) {
						if (Battle.autoGuard) {
							if ((Battle.screenId != 46) && (((opponent.flags & 16) != 0) || ((enemySpriteNear > 0) && (backHeld > 0)))) {
								met = 1;
							}
						} else if ((((opponent.flags & 16) != 0) || (enemySpriteNear > 0)) && (backHeld > 0)) {
							met = 1;
						}
					}
					break;
				case 72:
					// Condition 72 passes on the first tick of the animation's last frame.
					if ((frame.frameIndex + 1) == frame.frameLimit) {
						if (frame.elapsed == 0) {
							met = 1;
						}
					}
					break;
				case 57:
					// Conditions 51, 52, 54, 55 and 57 fail whenever G is held with power left.
					// Otherwise 57 passes below 100, 51 below 25, 52 from 25, 54 below 50 and 55
					// from 50, while 58 passes only at exactly 100 with roundResult 0. With charge
					// 30 and G released, 52 and 54 pass while 51 and 55 fail.
					if (!((btnGHeld > 0 && power > 0) || (charge >= 100))) {
						met = 1;
					}
					break;
				case 51:
					if (!((btnGHeld > 0 && power > 0) || (charge >= 25))) {
						met = 1;
					}
					break;
				case 52:
					if (!((btnGHeld > 0 && power > 0) || (charge < 25))) {
						met = 1;
					}
					break;
				case 58:
					if (!((btnGHeld > 0 && power > 0) || (charge != 100) || (roundResult != 0))) {
						met = 1;
					}
					break;
				case 54:
					if (!((btnGHeld > 0 && power > 0) || (charge >= 50))) {
						met = 1;
					}
					break;
				case 55:
					if (!((btnGHeld > 0 && power > 0) || (charge < 50))) {
						met = 1;
					}
					break;
				case 56:
					// Conditions 56 and 53 are the held-G counterparts: G held with charge 100, or
					// with at least 25.
					if ((btnGHeld > 0) && (charge == 100)) {
						met = 1;
					}
					break;
				case 50:
					if (btnGHeld == 1) {
						met = 1;
					}
					break;
				case 47:
					if (attackTier == 3) {
						met = 1;
					}
					break;
				case 49:
					if (attackTier == 2) {
						met = 1;
					}
					break;
				case 48:
					if (attackTier == 1) {
						met = 1;
					}
					break;
				case 60:
					if (Battle.fighterDistance <= 30) {
						if (y == 99) {
							if ((meterTimer > 0) && (opponent.y == 99)) {
								// Player 0 qualifies in the first story stages or the tutorial when
								// the opponent is in state 1. Either player qualifies when the opponent has no
								// attack box and has flag 8 set.
								if (((playerIndex == 0) && ((Battle.storyStage <= 1) || (Battle.tutorialActive))
										&& (opponent.state == opponent.stateIds[1]))
										|| ((opponent.frame.attackBoxCount == 0) && ((opponent.flags & 8) != 0))) {
									met = 1;
								}
							}
						}
					}
					break;
				case 61:
					if ((Battle.fighterDistance <= 30) && frame.ended) {
						if (attackTier == 1) {
							met = 1;
						}
					}
					break;
				case 62:
					if (frame.ended) {
						// Condition 62 waits for the frame to end once scriptCounter, counted by
						// opcode 36 or set by opcode 48, equals 5.
						if (scriptCounter == 5) {
							met = 1;
						}
					}
					break;
				case 63:
					if (Battle.duelState == 0) {
						met = 1;
					}
					break;
				case 64:
					if (canClash()) {
						met = 1;
					}
					break;
				case 65:
					if (duelResult == 0) {
						met = 1;
					}
					break;
				case 66:
					if (duelResult == 1) {
						met = 1;
					}
					break;
				case 67:
					if (duelResult == -1) {
						met = 1;
					}
					break;
				case 68:
					if (duelResult == 2) {
						met = 1;
					}
					break;
				case 69:
					if (duelResult == -2) {
						met = 1;
					}
					break;
				case 53:
					if ((btnGHeld > 0) && (charge >= 25)) {
						met = 1;
					}
					break;
				case 27:
					if (btnHHeld > 0) {
						met = 1;
					}
					break;
				case 28:
					if (btnHHeld <= 0) {
						met = 1;
					}
					break;
				case 37:
					if (fwdHeld > 0) {
						met = 1;
					}
					break;
				case 38:
					if (fwdHeld <= 0) {
						met = 1;
					}
					break;
				case 45:
					if (btnFHeld > 0) {
						met = 1;
					}
					break;
				case 46:
					if (btnFHeld == 1) {
						met = 1;
					}
					break;
				case 5:
					if (Battle.blinkPhase) {
						met = 1;
					}
					break;
				case 33:
					if (btnBHeld > 0) {
						met = 1;
					}
					break;
				case 34:
					if (btnBHeld == 1) {
						met = 1;
					}
					break;
				case 19:
					if (keyResult < 0) {
						met = 1;
					}
					break;
				case 41:
					if (btnDHeld > 0) {
						met = 1;
					}
					break;
				case 42:
					if (btnDHeld <= 0) {
						met = 1;
					}
					break;
				case 10:
					if (Battle.fighterDistance > 51) {
						met = 1;
					}
					break;
				case 30:
					// A CPU also passes condition 30 on its pressed up byte.
					if (isCpu) {
						if (upHeld == 1) {
							met = 1;
						}
					}
					// upDoubleTapState 2 is set by a double tap up in readKeys. It is consumed once
					// the fighter stops rising, and condition 21 resets it on its next check.
					if (upDoubleTapState == 2 && velocityY <= 0) {
						upDoubleTapState = 1;
						met = 1;
					}
					break;
				case 29:
					if (upHeld > 0) {
						met = 1;
					}
					break;
				case 20:
					if (velocityY <= 0) {
						met = 1;
					}
					break;
				case 21:
					// Clears upDoubleTapState even when the fighter is not on the ground.
					upDoubleTapState = 0;
					if (y == 99) {
						met = 1;
					}
					break;
				case 59:
					if (lockTimer == 0) {
						met = 1;
					}
					break;
				case 2:
					if (meterTimer > 0) {
						met = 1;
					}
					break;
				case 12:
					if (velocityX == 0) {
						met = 1;
					}
					break;
				case 31:
					if (btnAHeld > 0) {
						met = 1;
					}
					break;
				case 32:
					if (btnAHeld == 1) {
						met = 1;
					}
					break;
				case 35:
					if (backHeld > 0) {
						met = 1;
					}
					break;
				case 36:
					if (backHeld <= 0) {
						met = 1;
					}
					break;
				case 24:
					// Condition 24 is the non-guarding counterpart of 22 but skips the screen
					// checks; with autoGuard on, it fails whenever the opponent has flag 16.
					if (!Battle.autoGuard) {
						if ((((opponent.flags & 16) == 0) && (enemySpriteNear == 0)) || (backHeld == 0)) {
							met = 1;
						}
					} else {
						if (((opponent.flags & 16) == 0) && ((enemySpriteNear == 0) || (backHeld == 0))) {
							met = 1;
						}
					}
					break;
				case 25:
					if (dashDir == 1) {
						met = 1;
					}
					break;
				case 26:
					if (dashDir == -1) {
						met = 1;
					}
					break;
				case 43:
					if (btnEHeld > 0) {
						met = 1;
					}
					break;
				case 44:
					if (btnEHeld == 1) {
						met = 1;
					}
					break;
				case 18:
					if (keyResult > 0) {
						met = 1;
					}
					break;
				case 8:
					if (hitType != 0) {
						met = 1;
					}
					break;
				case 9:
					if (hitType == 0) {
						met = 1;
					}
					break;
				case 6:
					if (isCpu) {
						met = 1;
					}
					break;
				case 13:
					met = 1;
					break;
				case 3:
					if (hitstunFlag == false) {
						met = 1;
					}
					break;
				case 73:
					// Condition 73 passes when the fighter stands at the camera bound on the side
					// it faces.
					if (((facingRight == false) && (x <= (Battle.cameraX + 15))) || ((facingRight == true) && (x >= (Battle.cameraX + 128 - 15)))) {
						met = 1;
					}
					break;
				case 15:
					if (roundResult == 1) {
						met = 1;
					}
					break;
				case 16:
					if (roundResult == 2) {
						met = 1;
					}
					break;
				case 17:
					if (roundResult == 3) {
						met = 1;
					}
					break;
				case 23:
					if (escapeState == 2) {
						met = 1;
					}
					break;
				case 1:
					if (meterTimer <= 0) {
						met = 1;
					}
					break;
				case 4:
					// Condition 4 never passes in the tutorial.
					if (!Battle.tutorialActive) {
						if (guardFlag != 0) {
							met = 1;
						}
					}
					break;
				default:
					break;
				}
				if (met == 0) {
					return 0;
				}
			}
		}
		return 1;
	}

	public final void readArgs(int count) {
		for (int idx = 0; idx < count; idx++) {
			// Each argument is two little-endian bytes cast through short, so it is sign-extended:
			// bytes 0xFF 0xFF read as -1 and 0x10 0x00 as 16.
			scriptArgs[idx] = (short)(scriptBytes[scriptPos] & 255 | (scriptBytes[scriptPos + 1] & 255) << 8);
			scriptPos += 2;
		}
	}

	/**
	 * Selects one of four key mappings. Mapping 3 uses 1048576 for every key, a bit the others use
	 * only for unbound buttons. Mapping 0 also accepts the low-bit fallback keys in
	 * readKeys.
	 */
	public final void setKeyMapping(int mapping) {
		// keyMapping is stored even for values outside 0 to 3, which keep the previous masks;
		// readKeys uses the fallback bits only when it is 0.
		keyMapping = mapping;
		if (mapping == 0)
		{
			leftMask = 2048;
			rightMask = 8192;
			upMask = 512;
			upLeftMask = 256;
			upRightMask = 1024;
			downMask = 32768;
			downLeftMask = 16384;
			downRightMask = 65536;
			btnMaskF = 4096;
			btnMaskG = 131072;
			btnMaskH = 262144;
			return;
		}
		if (mapping == 1)
		{
			leftMask = 4;
			rightMask = 8;
			upMask = 1;
			downMask = 2;
			btnMaskF = 16;
			btnMaskG = 256;
			downLeftMask = 2048;
			downRightMask = 512;
			upLeftMask = 1048576;
			upRightMask = 1048576;
			btnMaskH = 1048576;
			return;
		}
		if (mapping == 2)
		{
			leftMask = 16384;
			rightMask = 65536;
			upMask = 4096;
			downMask = 131072;
			btnMaskF = 32768;
			btnMaskG = 8192;
			downLeftMask = 524288;
			downRightMask = 262144;
			upLeftMask = 1048576;
			upRightMask = 1048576;
			btnMaskH = 1048576;
			return;
		}
		if (mapping == 3)
		{
			leftMask = 1048576;
			rightMask = 1048576;
			upMask = 1048576;
			downMask = 1048576;
			btnMaskF = 1048576;
			upLeftMask = 1048576;
			upRightMask = 1048576;
			downLeftMask = 1048576;
			downRightMask = 1048576;
			btnMaskG = 1048576;
			btnMaskH = 1048576;
		}
	}

	public final void changeState(int newState) {
		// Leaving the slot 17 state ends its message and specialActive, and shows any first-hit
		// message deferred during it.
		if (state == stateIds[17]) {
			Battle.messageTimer = -1;
			specialActive = false;
			if (firstHitMessagePending) {
				Battle.setMessage(playerIndex, 64);
				firstHitMessagePending = false;
			}
		}
		// Leaving slot 10 or 11 for anything but slot 11 releases the opponent's lockTimer.
		if ((this.state == stateIds[10] || this.state == stateIds[11]) && newState != stateIds[11]) {
			opponent.lockTimer = 0;
		}
		// Under flag 128, a nonzero hitType is logged in a 16-entry ring. Flag 256 adds bit 4.
		// hitLogCount stops at 16 while hitLogIndex wraps.
		if ((flags & 128) != 0) {
			if (hitType != 0) {
				if ((flags & 256) != 0) {
					hitType |= 4;
				}
				hitLog[hitLogIndex] = hitType;
				// After 17 logged hits the index has wrapped to 1 and the count stays at 16.
				hitLogIndex = hitLogIndex == 15 ? 0 : hitLogIndex + 1;
				hitLogCount = hitLogCount == 16 ? 16 : hitLogCount + 1;
			}
		}
		// The old state's exit section runs before state changes, so it sees the old row and
		// flags; state -1 has no row to run.
		if (this.state != -1) {
			if (this.scriptTable[this.state][3] != 0) {
				scriptMode = 2;
				runScript();
			}
		}
		this.state = newState;
		// The new state starts clean, and scriptMode 0 makes the next runScript call in update run
		// its entry section.
		flags = 0;
		sentArgs[0] = 0;
		sentArgs[1] = 0;
		receivedArgs[0] = 0;
		receivedArgs[1] = 0;
		// A CPU with a pending decision also drops its inputs, so none carry into the new state.
		if (isCpu) {
			if (decisionPending) {
				btnGHeld = 0;
				btnFHeld = 0;
				fwdHeld = 0;
				backHeld = 0;
				upHeld = 0;
				btnBHeld = 0;
				btnAHeld = 0;
				btnCHeld = 0;
				btnEHeld = 0;
				btnDHeld = 0;
				dashDir = 0;
			}
		}
		duelResult = 0;
		attackTier = 0;
		hitType = 0;
		scriptMode = 0;
	}

	/**
	 * One node of the CPU decision tree. runAi calls this in a loop until aiStep becomes -1.
	 * Leaf nodes press at most one input, with a chance of difficultyBonus + aiWeights[n] percent,
	 * and they may set aiDelay. Inner nodes branch on distance (26 and 52 px), health, power, the
	 * opponent's moveKind or random rolls.
	 */
	public final void runAiNode() {
		// Steps reached from runAi's roots: 0 for escapes in mode 6, 9 in mode 7, 12 and 10 in
		// modes 4 and 5, and 14, 81, 117 and 146 for modes 0 to 3.
		switch (aiStep) {
		case 0:
			// Positions are absolute. Both fighters at x 67 or less with this one on the right, or
			// both at 125 or more with this one on the left, means the opponent is pinned toward a
			// stage end; the mirrored test means this fighter is pinned. Later steps reuse both
			// tests.
			if ((x <= 67 && opponent.x <= 67 && x > opponent.x) || (x >= 125 && opponent.x >= 125 && x < opponent.x)) {
				aiStep = 3;
			} else if ((x <= 67 && opponent.x <= 67 && x < opponent.x)
					|| (x >= 125 && opponent.x >= 125 && x > opponent.x)) {
				aiStep = 2;
			} else {
				aiStep = 1;
			}
			break;
		case 1:
			aiStep = -1;
			decisionPending = true;
			break;
		case 2:
			// Pinned with 25 health or less, the CPU escapes through step 4 on rolls of 60 and up;
			// with more health it never escapes here.
			if (health >= 0 && health <= 25) {
				aiStep = 4;
			} else {
				aiStep = 1;
			}
			break;
		case 3:
			// When the CPU has the opponent pinned, it never escapes if the opponent has 25 health
			// or less; otherwise step 6 decides.
			if (opponent.health >= 0 && opponent.health <= 25) {
				aiStep = 1;
			} else {
				aiStep = 6;
			}
			break;
		case 4:
			if (Battle.randomInRange(0, 100) < 60) {
				aiStep = 1;
			} else {
				aiStep = 5;
			}
			break;
		case 5:
			// Step 5 reports a successful escape to escapeSucceeded.
			escapeState = 1;
			aiStep = -1;
			decisionPending = true;
			break;
		case 6:
			// Step 6 keeps the escape for rolls of 90 and up, step 7 from 80 and step 8 from 60.
			if (Battle.randomInRange(0, 100) < 90) {
				aiStep = 1;
			} else {
				aiStep = 5;
			}
			break;
		case 7:
			if (Battle.randomInRange(0, 100) < 80) {
				aiStep = 1;
			} else {
				aiStep = 5;
			}
			break;
		case 8:
			if (Battle.randomInRange(0, 100) < 60) {
				aiStep = 1;
			} else {
				aiStep = 5;
			}
			break;
		case 9:
			aiStep = 5;
			break;
		case 10:
			aiStep = 11;
			break;
		case 11:
			// Modes 4 and 5 press F unconditionally after one pass-through step.
			btnFHeld = 1;
			aiStep = -1;
			decisionPending = true;
			break;
		case 12:
			aiStep = 13;
			break;
		case 13:
			btnFHeld = 1;
			aiStep = -1;
			decisionPending = true;
			break;
		case 14:
			// The mode 0 tree branches first on the opponent's moveKind and then on distance
			// bands: over 52 px, 27 to 52 px, and 26 px or less.
			if (opponent.moveKind == 0) {
				aiStep = 15;
			} else {
				if (opponent.moveKind == 1) {
					aiStep = 26;
				} else {
					if (opponent.moveKind == 2) {
						aiStep = 32;
					} else {
						if (opponent.moveKind == 3) {
							aiStep = 76;
						} else {
							if (opponent.moveKind == 5) {
								aiStep = 20;
							} else {
								if (opponent.moveKind == 6) {
									aiStep = 35;
								} else {
									if (opponent.moveKind == 7) {
										aiStep = 39;
									} else {
										aiStep = 74;
									}
								}
							}
						}
					}
				}
			}
			break;
		case 15:
			if (Battle.fighterDistance > 52) {
				aiStep = 40;
			} else {
				if (Battle.fighterDistance > 26) {
					aiStep = 18;
				} else if (Battle.fighterDistance <= 26) {
					aiStep = 16;
				}
			}
			break;
		case 16:
			if ((x <= 67 && opponent.x <= 67 && x < opponent.x) || (x >= 125 && opponent.x >= 125 && x > opponent.x)) {
				aiStep = 24;
			} else if ((x <= 67 && opponent.x <= 67 && x > opponent.x)
					|| (x >= 125 && opponent.x >= 125 && x < opponent.x)) {
				aiStep = 19;
			} else {
				aiStep = 25;
			}
			break;
		case 17:
			// A leaf node: the chance is difficultyBonus plus a weight, and a roll below it
			// presses the input, so bonus 10 with aiWeights[2] 30 presses B on rolls under 40.
			// aiDelay 8 then makes runAi count down nine calls, 8 to -1, before walking again.
			scratchE = difficultyBonus + aiWeights[2];
			scratchF = Battle.randomInRange(0, 100);
			if (scratchF < scratchE) {
				btnBHeld = 1;
			}
			aiStep = -1;
			aiDelay = 8;
			decisionPending = true;
			break;
		case 18:
			if ((x <= 67 && opponent.x <= 67 && x < opponent.x)
					|| (x >= 125 && opponent.x >= 125 && x > opponent.x)) {
				aiStep = 21;
			} else {
				aiStep = 50;
			}
			break;
		case 19:
			scratchE = difficultyBonus + aiWeights[6];
			scratchF = Battle.randomInRange(0, 100);
			if (scratchF < scratchE) {
				dashDir = 1;
			}
			aiStep = -1;
			decisionPending = true;
			break;
		case 20:
			// Against an opponent's moveKind 5 the CPU reads that fighter's flags: 32768 leads to
			// D, 8192 or 16384 to a held back, anything else to step 80.
			if ((opponent.flags & 32768) != 0) {
				aiStep = 22;
			} else {
				if ((opponent.flags & 8192) != 0) {
					aiStep = 75;
				} else if ((opponent.flags & 16384) != 0) {
					aiStep = 75;
				} else {
					aiStep = 80;
				}
			}
			break;
		case 21:
			if (health >= 0 && health <= 25) {
				aiStep = 48;
			} else {
				aiStep = 23;
			}
			break;
		case 22:
			scratchE = difficultyBonus + aiWeights[7];
			scratchF = Battle.randomInRange(0, 100);
			if (scratchF < scratchE) {
				btnDHeld = 1;
			}
			aiStep = -1;
			aiDelay = 8;
			// With decisionPending false the press stays held while aiDelay counts down, and
			// update drops it when aiDelay reaches 0.
			decisionPending = false;
			break;
		case 23:
			scratchE = difficultyBonus + aiWeights[4];
			scratchF = Battle.randomInRange(0, 100);
			if (scratchF < scratchE) {
				fwdHeld = 1;
			}
			aiStep = -1;
			aiDelay = 5;
			decisionPending = false;
			break;
		case 24:
			if (health >= 51 && health <= 100) {
				aiStep = 51;
			} else {
				aiStep = 17;
			}
			break;
		case 25:
			if (health >= 0 && health <= 25) {
				aiStep = 53;
			} else {
				aiStep = 54;
			}
			break;
		case 26:
			if (Battle.fighterDistance > 52) {
				aiStep = 43;
			} else {
				if (Battle.fighterDistance > 26) {
					aiStep = 27;
				} else if (Battle.fighterDistance <= 26) {
					aiStep = 28;
				}
			}
			break;
		case 27:
			if ((x <= 67 && opponent.x <= 67 && x < opponent.x)
					|| (x >= 125 && opponent.x >= 125 && x > opponent.x)) {
				aiStep = 30;
			} else if ((x <= 67 && opponent.x <= 67 && x > opponent.x)
					|| (x >= 125 && opponent.x >= 125 && x < opponent.x)) {
				aiStep = 29;
			} else {
				aiStep = 56;
			}
			break;
		case 28:
			if ((x <= 67 && opponent.x <= 67 && x < opponent.x)
					|| (x >= 125 && opponent.x >= 125 && x > opponent.x)) {
				aiStep = 31;
			} else if ((x <= 67 && opponent.x <= 67 && x > opponent.x)
					|| (x >= 125 && opponent.x >= 125 && x < opponent.x)) {
				aiStep = 19;
			} else {
				aiStep = 58;
			}
			break;
		case 29:
			scratchE = difficultyBonus + aiWeights[5];
			scratchF = Battle.randomInRange(0, 100);
			if (scratchF < scratchE) {
				dashDir = -1;
			}
			aiStep = -1;
			decisionPending = true;
			break;
		case 30:
			if (health >= 0 && health <= 25) {
				aiStep = 55;
			} else {
				aiStep = 23;
			}
			break;
		case 31:
			if (Battle.randomInRange(0, 100) < 30) {
				aiStep = 49;
			} else {
				aiStep = 75;
			}
			break;
		case 32:
			if (Battle.fighterDistance > 26) {
				aiStep = 33;
			} else {
				if (Battle.fighterDistance > 52) {
					aiStep = 44;
				} else if (Battle.fighterDistance <= 26) {
					aiStep = 34;
				}
			}
			break;
		case 33:
			if ((x <= 67 && opponent.x <= 67 && x > opponent.x)
					|| (x >= 125 && opponent.x >= 125 && x < opponent.x)) {
				aiStep = 17;
			} else {
				aiStep = 59;
			}
			break;
		case 34:
			if ((x <= 67 && opponent.x <= 67 && x > opponent.x)
					|| (x >= 125 && opponent.x >= 125 && x < opponent.x)) {
				aiStep = 19;
			} else {
				aiStep = 60;
			}
			break;
		case 35:
			if (Battle.fighterDistance > 52) {
				aiStep = 45;
			} else {
				if (Battle.fighterDistance > 26) {
					aiStep = 36;
				} else if (Battle.fighterDistance <= 26) {
					aiStep = 37;
				}
			}
			break;
		case 36:
			if ((x <= 67 && opponent.x <= 67 && x < opponent.x)
					|| (x >= 125 && opponent.x >= 125 && x > opponent.x)) {
				aiStep = 17;
			} else {
				aiStep = 23;
			}
			break;
		case 37:
			if ((x <= 67 && opponent.x <= 67 && x < opponent.x)
					|| (x >= 125 && opponent.x >= 125 && x > opponent.x)) {
				aiStep = 38;
			} else {
				aiStep = 19;
			}
			break;
		case 38:
			if (health >= 0 && health <= 25) {
				aiStep = 61;
			} else {
				aiStep = 62;
			}
			break;
		case 39:
			if (Battle.fighterDistance > 52) {
				aiStep = 46;
			} else {
				if (Battle.fighterDistance > 26) {
					aiStep = 63;
				} else if (Battle.fighterDistance <= 26) {
					aiStep = 64;
				}
			}
			break;
		case 40:
			if (Battle.randomInRange(0, 100) < 50) {
				aiStep = 41;
			} else {
				aiStep = 17;
			}
			break;
		case 41:
			if (power >= 51 && power <= 100) {
				aiStep = 67;
			} else {
				if (power >= 25 && power <= 50) {
					aiStep = 23;
				} else {
					aiStep = 66;
				}
			}
			break;
		case 42:
			// Steps 42, 65 and 73 all press G with weight 11 but hold it differently: no hold, 20
			// and 5 of aiDelay.
			scratchE = difficultyBonus + aiWeights[11];
			scratchF = Battle.randomInRange(0, 100);
			if (scratchF < scratchE) {
				btnGHeld = 1;
			}
			aiStep = -1;
			decisionPending = true;
			break;
		case 43:
			if (Battle.randomInRange(0, 100) < 40) {
				aiStep = 42;
			} else {
				aiStep = 23;
			}
			break;
		case 44:
			if (Battle.randomInRange(0, 100) < 60) {
				aiStep = 42;
			} else {
				aiStep = 19;
			}
			break;
		case 45:
			if (Battle.randomInRange(0, 100) < 60) {
				aiStep = 42;
			} else {
				aiStep = 17;
			}
			break;
		case 46:
			if (Battle.randomInRange(0, 100) < 50) {
				aiStep = 42;
			} else {
				aiStep = 23;
			}
			break;
		case 47:
			scratchE = difficultyBonus + aiWeights[3];
			scratchF = Battle.randomInRange(0, 100);
			if (scratchF < scratchE) {
				backHeld = 1;
			}
			aiStep = -1;
			aiDelay = 5;
			decisionPending = false;
			break;
		case 48:
			if (Battle.randomInRange(0, 100) < 10) {
				aiStep = 47;
			} else {
				aiStep = 22;
			}
			break;
		case 49:
			scratchE = difficultyBonus + aiWeights[8];
			scratchF = Battle.randomInRange(0, 100);
			if (scratchF < scratchE) {
				btnFHeld = 1;
			}
			aiStep = -1;
			decisionPending = true;
			break;
		case 50:
			if (Battle.randomInRange(0, 100) < 30) {
				aiStep = 49;
			} else {
				if (Battle.randomInRange(0, 100) < 30) {
					aiStep = 57;
				} else {
					aiStep = 47;
				}
			}
			break;
		case 51:
			if (Battle.randomInRange(0, 100) < 30) {
				aiStep = 49;
			} else {
				aiStep = 52;
			}
			break;
		case 52:
			scratchE = difficultyBonus + aiWeights[10];
			scratchF = Battle.randomInRange(0, 100);
			if (scratchF < scratchE) {
				btnEHeld = 1;
			}
			aiStep = -1;
			decisionPending = true;
			break;
		case 53:
			if (Battle.randomInRange(0, 100) < 20) {
				aiStep = 47;
			} else {
				aiStep = 22;
			}
			break;
		case 54:
			if (Battle.randomInRange(0, 100) < 30) {
				aiStep = 49;
			} else {
				if (Battle.randomInRange(0, 100) < 30) {
					aiStep = 57;
				} else {
					aiStep = 47;
				}
			}
			break;
		case 55:
			if (Battle.randomInRange(0, 100) < 20) {
				aiStep = 22;
			} else {
				aiStep = 47;
			}
			break;
		case 56:
			if (Battle.randomInRange(0, 100) < 60) {
				aiStep = 69;
			} else {
				aiStep = 70;
			}
			break;
		case 57:
			scratchE = difficultyBonus + aiWeights[9];
			scratchF = Battle.randomInRange(0, 100);
			if (scratchF < scratchE) {
				btnCHeld = 1;
			}
			aiStep = -1;
			decisionPending = true;
			break;
		case 58:
			if (Battle.randomInRange(0, 100) < 30) {
				aiStep = 57;
			} else {
				if (Battle.randomInRange(0, 100) < 30) {
					aiStep = 75;
				} else {
					aiStep = 49;
				}
			}
			break;
		case 59:
			if (Battle.randomInRange(0, 100) < 30) {
				aiStep = 19;
			} else {
				aiStep = 23;
			}
			break;
		case 60:
			if (Battle.randomInRange(0, 100) < 30) {
				aiStep = 19;
			} else {
				if (Battle.randomInRange(0, 100) < 30) {
					aiStep = 49;
				} else {
					aiStep = 23;
				}
			}
			break;
		case 61:
			if (Battle.randomInRange(0, 100) < 30) {
				aiStep = 47;
			} else {
				aiStep = 22;
			}
			break;
		case 62:
			if (Battle.randomInRange(0, 100) < 30) {
				aiStep = 49;
			} else {
				aiStep = 52;
			}
			break;
		case 63:
			if (Battle.randomInRange(0, 100) < 30) {
				aiStep = 49;
			} else {
				aiStep = 57;
			}
			break;
		case 64:
			if (Battle.randomInRange(0, 100) < 30) {
				aiStep = 57;
			} else {
				aiStep = 49;
			}
			break;
		case 65:
			scratchE = difficultyBonus + aiWeights[11];
			scratchF = Battle.randomInRange(0, 100);
			if (scratchF < scratchE) {
				btnGHeld = 1;
			}
			aiStep = -1;
			aiDelay = 20;
			decisionPending = false;
			break;
		case 66:
			if (Battle.randomInRange(0, 100) < 20) {
				aiStep = 23;
			} else {
				aiStep = 42;
			}
			break;
		case 67:
			if (Battle.randomInRange(0, 100) < 20) {
				aiStep = 19;
			} else {
				if (Battle.randomInRange(0, 100) < 30) {
					aiStep = 68;
				} else {
					aiStep = 65;
				}
			}
			break;
		case 68:
			if (Battle.randomInRange(0, 100) < 20) {
				aiStep = 47;
			} else {
				aiStep = 42;
			}
			break;
		case 69:
			if (Battle.randomInRange(0, 100) < 30) {
				aiStep = 49;
			} else {
				aiStep = 57;
			}
			break;
		case 70:
			if (power >= 51 && power <= 100) {
				aiStep = 71;
			} else {
				aiStep = 72;
			}
			break;
		case 71:
			if (Battle.randomInRange(0, 100) < 10) {
				aiStep = 42;
			} else {
				if (Battle.randomInRange(0, 100) < 10) {
					aiStep = 47;
				} else {
					aiStep = 65;
				}
			}
			break;
		case 72:
			if (Battle.randomInRange(0, 100) < 70) {
				aiStep = 73;
			} else {
				aiStep = 29;
			}
			break;
		case 73:
			scratchE = difficultyBonus + aiWeights[11];
			scratchF = Battle.randomInRange(0, 100);
			if (scratchF < scratchE) {
				btnGHeld = 1;
			}
			aiStep = -1;
			aiDelay = 5;
			decisionPending = false;
			break;
		case 74:
			if (Battle.randomInRange(0, 100) < 30) {
				aiStep = 23;
			} else {
				if (Battle.randomInRange(0, 100) < 30) {
					aiStep = 22;
				} else {
					aiStep = 49;
				}
			}
			break;
		case 75:
			// Step 75 holds back with a fixed 40 percent base instead of an aiWeights entry.
			scratchE = difficultyBonus + 40;
			scratchF = Battle.randomInRange(0, 100);
			if (scratchF < scratchE) {
				backHeld = 1;
			}
			aiStep = -1;
			aiDelay = 10;
			decisionPending = false;
			break;
		case 76:
			if (Battle.fighterDistance > 52) {
				aiStep = 42;
			} else {
				if (Battle.fighterDistance > 26) {
					aiStep = 77;
				} else if (Battle.fighterDistance <= 26) {
					aiStep = 78;
				}
			}
			break;
		case 77:
			aiStep = 79;
			break;
		case 78:
			if (Battle.randomInRange(0, 100) < 40) {
				aiStep = 22;
			} else {
				aiStep = 49;
			}
			break;
		case 79:
			if ((flags & 32768) != 0) {
				aiStep = 52;
			} else {
				aiStep = 49;
			}
			break;
		case 80:
			if (Battle.randomInRange(0, 100) < 50) {
				aiStep = 49;
			} else {
				aiStep = 75;
			}
			break;
		// Mode 1 root; an unlisted moveKind ends the walk with no input through step 1.
		case 81:
			if (opponent.moveKind == 0) {
				aiStep = 82;
			} else {
				if (opponent.moveKind == 1) {
					aiStep = 85;
				} else {
					if (opponent.moveKind == 2) {
						aiStep = 87;
					} else {
						if (opponent.moveKind == 5) {
							aiStep = 84;
						} else {
							if (opponent.moveKind == 6) {
								aiStep = 89;
							} else {
								if (opponent.moveKind == 7) {
									aiStep = 91;
								} else {
									aiStep = 1;
								}
							}
						}
					}
				}
			}
			break;
		case 82:
			if (Battle.fighterDistance > 52) {
				aiStep = 96;
			} else {
				if (Battle.fighterDistance > 26) {
					aiStep = 98;
				} else if (Battle.fighterDistance <= 26) {
					aiStep = 83;
				}
			}
			break;
		case 83:
			if ((x <= 67 && opponent.x <= 67 && x < opponent.x)
					|| (x >= 125 && opponent.x >= 125 && x > opponent.x)) {
				aiStep = 113;
			} else {
				aiStep = 99;
			}
			break;
		case 84:
			if (Battle.fighterDistance > 26) {
				aiStep = 94;
			} else {
				if (Battle.fighterDistance > 52) {
					aiStep = 17;
				} else if (Battle.fighterDistance <= 26) {
					aiStep = 93;
				}
			}
			break;
		case 85:
			if (Battle.fighterDistance > 52) {
				aiStep = 97;
			} else {
				if (Battle.fighterDistance > 26) {
					aiStep = 86;
				} else if (Battle.fighterDistance <= 26) {
					aiStep = 112;
				}
			}
			break;
		case 86:
			if ((x <= 67 && opponent.x <= 67 && x < opponent.x)
					|| (x >= 125 && opponent.x >= 125 && x > opponent.x)) {
				aiStep = 49;
			} else {
				aiStep = 100;
			}
			break;
		case 87:
			if (Battle.fighterDistance > 26) {
				aiStep = 92;
			} else {
				if (Battle.fighterDistance > 52) {
					aiStep = 17;
				} else if (Battle.fighterDistance <= 26) {
					aiStep = 88;
				}
			}
			break;
		case 88:
			if ((x <= 67 && opponent.x <= 67 && x < opponent.x)
					|| (x >= 125 && opponent.x >= 125 && x > opponent.x)) {
				aiStep = 110;
			} else {
				aiStep = 102;
			}
			break;
		case 89:
			if (Battle.fighterDistance > 52) {
				aiStep = 17;
			} else {
				if (Battle.fighterDistance > 26) {
					aiStep = 90;
				} else if (Battle.fighterDistance <= 26) {
					aiStep = 106;
				}
			}
			break;
		case 90:
			if ((x <= 67 && opponent.x <= 67 && x < opponent.x)
					|| (x >= 125 && opponent.x >= 125 && x > opponent.x)) {
				aiStep = 107;
			} else {
				aiStep = 105;
			}
			break;
		case 91:
			if (Battle.fighterDistance > 52) {
				aiStep = 114;
			} else {
				if (Battle.fighterDistance > 26) {
					aiStep = 115;
				} else if (Battle.fighterDistance <= 26) {
					aiStep = 116;
				}
			}
			break;
		case 92:
			if ((x <= 67 && opponent.x <= 67 && x < opponent.x)
					|| (x >= 125 && opponent.x >= 125 && x > opponent.x)) {
				aiStep = 111;
			} else {
				aiStep = 101;
			}
			break;
		case 93:
			if ((x <= 67 && opponent.x <= 67 && x < opponent.x)
					|| (x >= 125 && opponent.x >= 125 && x > opponent.x)) {
				aiStep = 108;
			} else {
				if ((x <= 67 && opponent.x <= 67 && x > opponent.x)
						|| (x >= 125 && opponent.x >= 125 && x < opponent.x)) {
					aiStep = 108;
				} else {
					aiStep = 104;
				}
			}
			break;
		case 94:
			if ((x <= 67 && opponent.x <= 67 && x < opponent.x)
					|| (x >= 125 && opponent.x >= 125 && x > opponent.x)) {
				aiStep = 109;
			} else {
				aiStep = 103;
			}
			break;
		case 95:
			// Step 95 is the only leaf that presses up.
			scratchE = difficultyBonus + aiWeights[0];
			scratchF = Battle.randomInRange(0, 100);
			if (scratchF < scratchE) {
				upHeld = 1;
			}
			aiStep = -1;
			aiDelay = 8;
			decisionPending = true;
			break;
		case 96:
			if (Battle.randomInRange(0, 100) < 40) {
				aiStep = 95;
			} else {
				aiStep = 17;
			}
			break;
		case 97:
			if (Battle.randomInRange(0, 100) < 40) {
				aiStep = 95;
			} else {
				aiStep = 17;
			}
			break;
		case 98:
			if (Battle.randomInRange(0, 100) < 30) {
				aiStep = 49;
			} else {
				aiStep = 57;
			}
			break;
		case 99:
			if (Battle.randomInRange(0, 100) < 30) {
				aiStep = 49;
			} else {
				aiStep = 57;
			}
			break;
		case 100:
			if (Battle.randomInRange(0, 100) < 30) {
				aiStep = 49;
			} else {
				aiStep = 57;
			}
			break;
		case 101:
			if (Battle.randomInRange(0, 100) < 30) {
				aiStep = 49;
			} else {
				aiStep = 57;
			}
			break;
		case 102:
			if (Battle.randomInRange(0, 100) < 30) {
				aiStep = 49;
			} else {
				aiStep = 57;
			}
			break;
		case 103:
			if (Battle.randomInRange(0, 100) < 30) {
				aiStep = 49;
			} else {
				aiStep = 57;
			}
			break;
		case 104:
			if (Battle.randomInRange(0, 100) < 30) {
				aiStep = 49;
			} else {
				aiStep = 57;
			}
			break;
		case 105:
			if (Battle.randomInRange(0, 100) < 30) {
				aiStep = 49;
			} else {
				aiStep = 57;
			}
			break;
		case 106:
			if (Battle.randomInRange(0, 100) < 30) {
				aiStep = 57;
			} else {
				aiStep = 49;
			}
			break;
		case 107:
			if (Battle.randomInRange(0, 100) < 30) {
				aiStep = 57;
			} else {
				aiStep = 49;
			}
			break;
		case 108:
			if (Battle.randomInRange(0, 100) < 30) {
				aiStep = 57;
			} else {
				aiStep = 49;
			}
			break;
		case 109:
			if (Battle.randomInRange(0, 100) < 30) {
				aiStep = 57;
			} else {
				aiStep = 49;
			}
			break;
		case 110:
			if (Battle.randomInRange(0, 100) < 30) {
				aiStep = 57;
			} else {
				aiStep = 49;
			}
			break;
		case 111:
			if (Battle.randomInRange(0, 100) < 30) {
				aiStep = 57;
			} else {
				aiStep = 49;
			}
			break;
		case 112:
			if (Battle.randomInRange(0, 100) < 30) {
				aiStep = 57;
			} else {
				aiStep = 49;
			}
			break;
		case 113:
			if (Battle.randomInRange(0, 100) < 30) {
				aiStep = 57;
			} else {
				aiStep = 49;
			}
			break;
		case 114:
			if (Battle.randomInRange(0, 100) < 40) {
				aiStep = 19;
			} else {
				aiStep = 17;
			}
			break;
		case 115:
			if (Battle.randomInRange(0, 100) < 40) {
				aiStep = 52;
			} else {
				aiStep = 57;
			}
			break;
		case 116:
			if (Battle.randomInRange(0, 100) < 30) {
				aiStep = 19;
			} else {
				aiStep = 49;
			}
			break;
		case 117:
			// Mode 2 root, with the same fallback to step 1.
			if (opponent.moveKind == 0) {
				aiStep = 118;
			} else {
				if (opponent.moveKind == 1) {
					aiStep = 121;
				} else {
					if (opponent.moveKind == 2) {
						aiStep = 122;
					} else {
						if (opponent.moveKind == 3) {
							aiStep = 142;
						} else {
							if (opponent.moveKind == 5) {
								aiStep = 120;
							} else {
								if (opponent.moveKind == 6) {
									aiStep = 124;
								} else {
									if (opponent.moveKind == 7) {
										aiStep = 127;
									} else {
										aiStep = 1;
									}
								}
							}
						}
					}
				}
			}
			break;
		case 118:
			if ((x <= 67 && opponent.x <= 67 && x > opponent.x)
					|| (x >= 125 && opponent.x >= 125 && x < opponent.x)) {
				aiStep = 140;
			} else {
				aiStep = 47;
			}
			break;
		case 119:
			if (Battle.randomInRange(0, 100) < 30) {
				aiStep = 47;
			} else {
				aiStep = 23;
			}
			break;
		case 120:
			if (Battle.fighterDistance > 52) {
				aiStep = 130;
			} else {
				aiStep = 141;
			}
			break;
		case 121:
			if (Battle.fighterDistance > 52) {
				aiStep = 1;
			} else {
				if (Battle.fighterDistance > 26) {
					aiStep = 49;
				} else if (Battle.fighterDistance <= 26) {
					aiStep = 47;
				}
			}
			break;
		case 122:
			if (Battle.fighterDistance <= 26) {
				aiStep = 123;
			} else {
				aiStep = 23;
			}
			break;
		case 123:
			if ((x <= 67 && opponent.x <= 67 && x > opponent.x)
					|| (x >= 125 && opponent.x >= 125 && x < opponent.x)) {
				aiStep = 129;
			} else {
				if ((x <= 67 && opponent.x <= 67 && x < opponent.x)
						|| (x >= 125 && opponent.x >= 125 && x > opponent.x)) {
					aiStep = 129;
				} else {
					aiStep = 47;
				}
			}
			break;
		case 124:
			if (Battle.fighterDistance > 52) {
				aiStep = 1;
			} else {
				if (Battle.fighterDistance > 26) {
					aiStep = 125;
				} else if (Battle.fighterDistance <= 26) {
					aiStep = 126;
				}
			}
			break;
		case 125:
			if ((x <= 67 && opponent.x <= 67 && x < opponent.x)
					|| (x >= 125 && opponent.x >= 125 && x > opponent.x)) {
				aiStep = 132;
			} else {
				if ((x <= 67 && opponent.x <= 67 && x > opponent.x)
						|| (x >= 125 && opponent.x >= 125 && x < opponent.x)) {
					aiStep = 131;
				} else {
					aiStep = 57;
				}
			}
			break;
		case 126:
			if ((x <= 67 && opponent.x <= 67 && x < opponent.x)
					|| (x >= 125 && opponent.x >= 125 && x > opponent.x)) {
				aiStep = 133;
			} else {
				if ((x <= 67 && opponent.x <= 67 && x > opponent.x)
						|| (x >= 125 && opponent.x >= 125 && x < opponent.x)) {
					aiStep = 128;
				} else {
					aiStep = 49;
				}
			}
			break;
		case 127:
			if (Battle.fighterDistance > 52) {
				aiStep = 23;
			} else {
				if (Battle.fighterDistance > 26) {
					aiStep = 57;
				} else if (Battle.fighterDistance <= 26) {
					aiStep = 49;
				}
			}
			break;
		case 128:
			// Step 128 is the only leaf that presses A.
			scratchE = difficultyBonus + aiWeights[1];
			scratchF = Battle.randomInRange(0, 100);
			if (scratchF < scratchE) {
				btnAHeld = 1;
			}
			aiStep = -1;
			aiDelay = 8;
			decisionPending = true;
			break;
		case 129:
			if (Battle.randomInRange(0, 100) < 30) {
				aiStep = 19;
			} else {
				aiStep = 49;
			}
			break;
		case 130:
			if (Battle.randomInRange(0, 100) < 30) {
				aiStep = 1;
			} else {
				aiStep = 57;
			}
			break;
		case 131:
			if (Battle.randomInRange(0, 100) < 20) {
				aiStep = 17;
			} else {
				aiStep = 52;
			}
			break;
		case 132:
			if (Battle.randomInRange(0, 100) < 20) {
				aiStep = 47;
			} else {
				aiStep = 57;
			}
			break;
		case 133:
			if (Battle.randomInRange(0, 100) < 20) {
				aiStep = 22;
			} else {
				aiStep = 52;
			}
			break;
		case 134:
			aiStep = 128;
			break;
		case 135:
			aiStep = 134;
			break;
		case 136:
			aiStep = 49;
			break;
		case 137:
			if (Battle.randomInRange(0, 100) < 30) {
				aiStep = 139;
			} else {
				aiStep = 138;
			}
			break;
		case 138:
			if (Battle.randomInRange(0, 100) < 30) {
				aiStep = 57;
			} else {
				aiStep = 49;
			}
			break;
		case 139:
			if (Battle.randomInRange(0, 100) < 40) {
				aiStep = 57;
			} else {
				aiStep = 128;
			}
			break;
		case 140:
			if (Battle.fighterDistance > 52) {
				aiStep = 119;
			} else {
				if (Battle.fighterDistance > 26) {
					aiStep = 135;
				} else if (Battle.fighterDistance <= 26) {
					aiStep = 47;
				}
			}
			break;
		case 141:
			if ((flags & 8192) != 0) {
				aiStep = 49;
			} else {
				aiStep = 47;
			}
			break;
		case 142:
			if (Battle.fighterDistance > 52) {
				aiStep = 42;
			} else {
				if (Battle.fighterDistance > 26) {
					aiStep = 143;
				} else if (Battle.fighterDistance <= 26) {
					aiStep = 144;
				}
			}
			break;
		case 143:
			aiStep = 145;
			break;
		case 144:
			aiStep = 145;
			break;
		case 145:
			if ((flags & 32768) != 0) {
				aiStep = 52;
			} else {
				if ((flags & 32768) != 0) {
					aiStep = 52;
				} else {
					aiStep = 75;
				}
			}
			break;
		case 146:
			// Mode 3 root; unlisted moveKinds lead to a held back through step 47 rather than
			// ending idle.
			if (opponent.moveKind == 0) {
				aiStep = 147;
			} else {
				if (opponent.moveKind == 1) {
					aiStep = 154;
				} else {
					if (opponent.moveKind == 3) {
						aiStep = 167;
					} else {
						if (opponent.moveKind == 2) {
							aiStep = 156;
						} else {
							if (opponent.moveKind == 5) {
								aiStep = 150;
							} else {
								if (opponent.moveKind == 6) {
									aiStep = 158;
								} else {
									if (opponent.moveKind == 7) {
										aiStep = 23;
									} else {
										aiStep = 47;
									}
								}
							}
						}
					}
				}
			}
			break;
		case 147:
			if (Battle.fighterDistance > 52) {
				aiStep = 17;
			} else {
				if (Battle.fighterDistance > 26) {
					aiStep = 149;
				} else if (Battle.fighterDistance <= 26) {
					aiStep = 148;
				}
			}
			break;
		case 148:
			if ((x <= 67 && opponent.x <= 67 && x < opponent.x)
					|| (x >= 125 && opponent.x >= 125 && x > opponent.x)) {
				aiStep = 152;
			} else {
				if ((x <= 67 && opponent.x <= 67 && x > opponent.x)
						|| (x >= 125 && opponent.x >= 125 && x < opponent.x)) {
					aiStep = 19;
				} else {
					aiStep = 153;
				}
			}
			break;
		case 149:
			if ((x <= 67 && opponent.x <= 67 && x < opponent.x)
					|| (x >= 125 && opponent.x >= 125 && x > opponent.x)) {
				aiStep = 151;
			} else {
				aiStep = 164;
			}
			break;
		case 150:
			if ((opponent.flags & 32768) != 0) {
				aiStep = 22;
			} else {
				if ((opponent.flags & 8192) != 0) {
					aiStep = 75;
				} else if ((opponent.flags & 16384) != 0) {
					aiStep = 75;
				} else {
					aiStep = 49;
				}
			}
			break;
		case 151:
			if (health >= 0 && health <= 25) {
				aiStep = 22;
			} else {
				aiStep = 163;
			}
			break;
		case 152:
			if (health >= 51 && health <= 100) {
				aiStep = 52;
			} else if (Battle.randomInRange(0, 100) < 20) {
				aiStep = 17;
			} else {
				aiStep = 152;
			}
			break;
		case 153:
			if (health >= 0 && health <= 25) {
				aiStep = 22;
			} else {
				aiStep = 49;
			}
			break;
		case 154:
			if (Battle.fighterDistance > 52) {
				aiStep = 23;
			} else {
				if (Battle.fighterDistance > 26) {
					aiStep = 155;
				} else if (Battle.fighterDistance <= 26) {
					aiStep = 47;
				}
			}
			break;
		case 155:
			if ((x <= 67 && opponent.x <= 67 && x < opponent.x)
					|| (x >= 125 && opponent.x >= 125 && x > opponent.x)) {
				aiStep = 165;
			} else {
				if ((x <= 67 && opponent.x <= 67 && x > opponent.x)
						|| (x >= 125 && opponent.x >= 125 && x < opponent.x)) {
					aiStep = 29;
				} else {
					aiStep = 165;
				}
			}
			break;
		case 156:
			if (Battle.fighterDistance > 26) {
				aiStep = 166;
			} else {
				if (Battle.fighterDistance > 52) {
					aiStep = 23;
				} else if (Battle.fighterDistance <= 26) {
					aiStep = 157;
				}
			}
			break;
		case 157:
			if ((x <= 67 && opponent.x <= 67 && x > opponent.x)
					|| (x >= 125 && opponent.x >= 125 && x < opponent.x)) {
				aiStep = 19;
			} else {
				if ((x <= 67 && opponent.x <= 67 && x < opponent.x)
						|| (x >= 125 && opponent.x >= 125 && x > opponent.x)) {
					aiStep = 52;
				} else {
					aiStep = 47;
				}
			}
			break;
		case 158:
			if (Battle.fighterDistance > 52) {
				aiStep = 161;
			} else {
				if (Battle.fighterDistance > 26) {
					aiStep = 159;
				} else if (Battle.fighterDistance <= 26) {
					aiStep = 160;
				}
			}
			break;
		case 159:
			if ((x <= 67 && opponent.x <= 67 && x < opponent.x)
					|| (x >= 125 && opponent.x >= 125 && x > opponent.x)) {
				aiStep = 17;
			} else {
				if ((x <= 67 && opponent.x <= 67 && x > opponent.x)
						|| (x >= 125 && opponent.x >= 125 && x < opponent.x)) {
					aiStep = 57;
				} else {
					aiStep = 47;
				}
			}
			break;
		case 160:
			if ((x <= 67 && opponent.x <= 67 && x < opponent.x)
					|| (x >= 125 && opponent.x >= 125 && x > opponent.x)) {
				aiStep = 22;
			} else if ((x <= 67 && opponent.x <= 67 && x > opponent.x)
					|| (x >= 125 && opponent.x >= 125 && x < opponent.x)) {
				aiStep = 49;
			} else {
				aiStep = 128;
			}
			break;
		case 161:
			if (Battle.randomInRange(0, 100) < 70) {
				aiStep = 1;
			} else {
				aiStep = 162;
			}
			break;
		case 162:
			// Step 162 is the only leaf that presses H, reached at far range against moveKind 6 on
			// rolls of 70 and up.
			scratchE = difficultyBonus + aiWeights[12];
			scratchF = Battle.randomInRange(0, 100);
			if (scratchF < scratchE) {
				btnHHeld = 1;
			}
			aiStep = -1;
			decisionPending = true;
			break;
		case 163:
			if (Battle.randomInRange(0, 100) < 10) {
				aiStep = 49;
			} else {
				aiStep = 23;
			}
			break;
		case 164:
			if (Battle.randomInRange(0, 100) < 20) {
				aiStep = 52;
			} else {
				aiStep = 57;
			}
			break;
		case 165:
			if (Battle.randomInRange(0, 100) < 20) {
				aiStep = 49;
			} else {
				if (Battle.randomInRange(0, 100) < 20) {
					aiStep = 49;
				} else {
					if ((x <= 67 && opponent.x <= 67 && x < opponent.x)
							|| (x >= 125 && opponent.x >= 125 && x > opponent.x)) {
						aiStep = 47;
					} else {
						aiStep = 47;
					}
				}
			}
			break;
		case 166:
			if (Battle.randomInRange(0, 100) < 10) {
				aiStep = 49;
			} else {
				aiStep = 23;
			}
			break;
		case 167:
			if (Battle.fighterDistance > 52) {
				aiStep = 42;
			} else {
				if (Battle.fighterDistance > 26) {
					aiStep = 168;
				} else if (Battle.fighterDistance <= 26) {
					aiStep = 169;
				}
			}
			break;
		case 168:
			aiStep = 170;
			break;
		case 169:
			aiStep = 52;
			break;
		case 170:
			if ((flags & 32768) != 0) {
				aiStep = 52;
			} else {
				aiStep = 49;
			}
			break;
		}
	}

	public final void runAi() {
		// While a hold is running, each call only counts aiDelay down.
		if (aiDelay > -1) {
			aiDelay--;
			return;
		}
		// aiMode picks the tree root; any other value leaves aiStep at -1, so no node runs.
		switch (aiMode) {
		case 0:
			aiStep = 14;
			break;
		case 1:
			aiStep = 81;
			break;
		case 2:
			aiStep = 117;
			break;
		case 3:
			aiStep = 146;
			break;
		case 4:
			aiStep = 12;
			break;
		case 5:
			aiStep = 10;
			break;
		case 6:
			aiStep = 0;
			break;
		case 7:
			aiStep = 9;
			break;
		}
		// Nodes run within this one call until a leaf ends the walk by setting aiStep to -1.
		while (aiStep > -1) {
			runAiNode();
		}
	}

	/**
	 * Holds F in tutorial step 1 and G in step 2.
	 */
	public final void pressTutorialButton() {
		if (Battle.tutorialStep == 1) {
			btnFHeld = 1;
			return;
		}
		if (Battle.tutorialStep == 2) {
			btnGHeld = 1;
		}
	}

	/**
	 * The training dummy performs the action under the training-menu cursor. animCounter spaces out
	 * repeated presses.
	 */
	public final void runDummyAction() {
		if (Battle.animCounter > 0) {
			return;
		}
		// The option value picks the action; value 0 means different actions in rows 1 and 2.
		scratchA = Battle.trainingPicks[0];
		scratchB = Battle.trainingPicks[1];
		scratchC = Battle.trainingOptions[scratchA][scratchB];
		switch (scratchC) {
		case 0:
			// Value 0 holds D in row 1, and in row 2 jumps when grounded.
			if (scratchA == 1) {
				btnDHeld = 1;
				break;
			} else if (scratchA == 2) {
				if (y == 99) {
					upHeld = 1;
					Battle.animCounter = 20;
					break;
				}
			}
			break;
		case 1:
			btnFHeld = 1;
			Battle.animCounter = 20;
			break;
		case 2:
			btnCHeld = 1;
			Battle.animCounter = 20;
			break;
		case 3:
			// Value 3 dashes forward from a standstill, then presses F once moving within 50 px.
			if (velocityX == 0) {
				dashDir = 1;
				Battle.animCounter = 8;
				break;
			} else if (Battle.fighterDistance < 51) {
				btnFHeld = 1;
				Battle.animCounter = 50;
				break;
			}
			break;
		case 4:
			btnGHeld = 1;
			Battle.animCounter = 50;
			break;
		case 5:
			btnEHeld = 1;
			Battle.animCounter = 20;
			break;
		case 6:
			// Values 6 and 7 jump from the ground and then attack with F or C in the air.
			if (y < 99) {
				btnFHeld = 1;
			} else {
				upHeld = 1;
			}
			Battle.animCounter = 8;
			break;
		case 7:
			if (y < 99) {
				btnCHeld = 1;
			} else {
				upHeld = 1;
			}
			Battle.animCounter = 8;
			break;
		// Action 8 holds back only while the opponent has flag 16 or enemySpriteNear is set.
		case 8:
			if (((opponent.flags & 16) == 0) && (enemySpriteNear <= 0)) {
				break;
			}
			backHeld = 1;
			break;
		}
	}

	public final void readKeys() {
		int fwdMask, backMask, fwdRaw, backRaw, aMask, bMask, dMask, eMask;
		// Forward and back follow facing: facing right, forward is rightMask (raw bit 8). The
		// diagonal masks swap the same way, so A, B, D and E stay relative to the fighter.
		if (facingRight) {
			fwdMask = rightMask;
			backMask = leftMask;
			fwdRaw = 8;
			backRaw = 4;
			aMask = upLeftMask;
			bMask = upRightMask;
			dMask = downLeftMask;
			eMask = downRightMask;
		} else {
			fwdMask = leftMask;
			backMask = rightMask;
			fwdRaw = 4;
			backRaw = 8;
			aMask = upRightMask;
			bMask = upLeftMask;
			dMask = downRightMask;
			eMask = downLeftMask;
		}
		// Key mapping 0 also accepts the low bits 1, 2, 4, 8 and 16 as up, C, left, right and F.
		if (keyMapping != 0) {
			fwdHeld = (byte)((Battle.heldKeys & fwdMask) != 0 ? 1 : 0);
			backHeld = (byte)((Battle.heldKeys & backMask) != 0 ? 1 : 0);
			upHeld = (byte)((Battle.heldKeys & upMask) != 0 ? 1 : 0);
			btnCHeld = (byte)((Battle.heldKeys & downMask) != 0 ? 1 : 0);
			btnFHeld = (byte)((Battle.heldKeys & btnMaskF) != 0 ? 1 : 0);
		} else {
			fwdHeld = (byte)((Battle.heldKeys & fwdMask) != 0 ? 1 : ((Battle.heldKeys & fwdRaw) != 0 ? 1 : 0));
			backHeld = (byte)((Battle.heldKeys & backMask) != 0 ? 1 : ((Battle.heldKeys & backRaw) != 0 ? 1 : 0));
			upHeld = (byte)((Battle.heldKeys & upMask) != 0 ? 1 : ((Battle.heldKeys & 1) != 0 ? 1 : 0));
			btnCHeld = (byte)((Battle.heldKeys & downMask) != 0 ? 1 : ((Battle.heldKeys & 2) != 0 ? 1 : 0));
			btnFHeld = (byte)((Battle.heldKeys & btnMaskF) != 0 ? 1 : ((Battle.heldKeys & 16) != 0 ? 1 : 0));
		}
		// A, B and E fire only on the tick their key goes down (held now, not held before); D, C,
		// G and H report the key for as long as it is held.
		btnAHeld = (byte)((Battle.heldKeys & ~Battle.prevHeldKeys & aMask) != 0 ? 1 : 0);
		btnBHeld = (byte)((Battle.heldKeys & ~Battle.prevHeldKeys & bMask) != 0 ? 1 : 0);
		btnDHeld = (byte)((Battle.heldKeys & dMask) != 0 ? 1 : 0);
		btnEHeld = (byte)((Battle.heldKeys & ~Battle.prevHeldKeys & eMask) != 0 ? 1 : 0);
		btnGHeld = (byte)((Battle.heldKeys & btnMaskG) != 0 ? 1 : 0);
		btnHHeld = (byte)((Battle.heldKeys & btnMaskH) != 0 ? 1 : 0);
		newInput = false;
		// One entry is recorded per call, in priority order forward, back, up, B, A, C, E, D, F,
		// G, else neutral 0. A repeat of the newest entry is not pushed again, so holding a key
		// records it once.
		if (fwdHeld > 0) {
			// Forward is always recorded as rightMask and back as leftMask, whatever the facing, so
			// the history is relative to the fighter.
			if (inputHistory[0] != rightMask) {
				newInput = true;
				for (int slot = 4; slot > 0; slot--) {
					inputHistory[slot] = inputHistory[slot - 1];
					inputTimes[slot] = inputTimes[slot - 1];
				}
				inputHistory[0] = rightMask;
				inputTimes[0] = Battle.clock;
			}
		} else {
			if (backHeld > 0) {
				if (inputHistory[0] != leftMask) {
					newInput = true;
					for (int slot = 4; slot > 0; slot--) {
						inputHistory[slot] = inputHistory[slot - 1];
						inputTimes[slot] = inputTimes[slot - 1];
					}
					inputHistory[0] = leftMask;
					inputTimes[0] = Battle.clock;
				}
			} else {
				if (upHeld > 0) {
					if (inputHistory[0] != upMask) {
						newInput = true;
						for (int slot = 4; slot > 0; slot--) {
							inputHistory[slot] = inputHistory[slot - 1];
							inputTimes[slot] = inputTimes[slot - 1];
						}
						inputHistory[0] = upMask;
						inputTimes[0] = Battle.clock;
					}
				} else {
					if (btnBHeld > 0) {
						if (inputHistory[0] != upRightMask) {
							newInput = true;
							for (int slot = 4; slot > 0; slot--) {
								inputHistory[slot] = inputHistory[slot - 1];
								inputTimes[slot] = inputTimes[slot - 1];
							}
							inputHistory[0] = upRightMask;
							inputTimes[0] = Battle.clock;
						}
					} else {
						if (btnAHeld > 0) {
							if (inputHistory[0] != upLeftMask) {
								newInput = true;
								for (int slot = 4; slot > 0; slot--) {
									inputHistory[slot] = inputHistory[slot - 1];
									inputTimes[slot] = inputTimes[slot - 1];
								}
								inputHistory[0] = upLeftMask;
								inputTimes[0] = Battle.clock;
							}
						} else {
							if (btnCHeld > 0) {
								if (inputHistory[0] != downMask) {
									newInput = true;
									for (int slot = 4; slot > 0; slot--) {
										inputHistory[slot] = inputHistory[slot - 1];
										inputTimes[slot] = inputTimes[slot - 1];
									}
									inputHistory[0] = downMask;
									inputTimes[0] = Battle.clock;
								}
							} else {
								if (btnEHeld > 0) {
									if (inputHistory[0] != downRightMask) {
										newInput = true;
										for (int slot = 4; slot > 0; slot--) {
											inputHistory[slot] = inputHistory[slot - 1];
											inputTimes[slot] = inputTimes[slot - 1];
										}
										inputHistory[0] = downRightMask;
										inputTimes[0] = Battle.clock;
									}
								} else {
									if (btnDHeld > 0) {
										if (inputHistory[0] != downLeftMask) {
											newInput = true;
											for (int slot = 4; slot > 0; slot--) {
												inputHistory[slot] = inputHistory[slot - 1];
												inputTimes[slot] = inputTimes[slot - 1];
											}
											inputHistory[0] = downLeftMask;
											inputTimes[0] = Battle.clock;
										}
									} else {
										if (btnFHeld > 0) {
											if (inputHistory[0] != btnMaskF) {
												newInput = true;
												for (int slot = 4; slot > 0; slot--) {
													inputHistory[slot] = inputHistory[slot - 1];
													inputTimes[slot] = inputTimes[slot - 1];
												}
												inputHistory[0] = btnMaskF;
												inputTimes[0] = Battle.clock;
											}
										} else {
											if (btnGHeld > 0) {
												if (inputHistory[0] != btnMaskG) {
													newInput = true;
													for (int slot = 4; slot > 0; slot--) {
														inputHistory[slot] = inputHistory[slot - 1];
														inputTimes[slot] = inputTimes[slot - 1];
													}
													inputHistory[0] = btnMaskG;
													inputTimes[0] = Battle.clock;
												}
											} else {
												// Releasing everything pushes a neutral 0, which
												// separates two taps of the same key for the dash
												// test below.
												if (inputHistory[0] != 0) {
													newInput = true;
													for (int slot = 4; slot > 0; slot--) {
														inputHistory[slot] = inputHistory[slot - 1];
														inputTimes[slot] = inputTimes[slot - 1];
													}
													inputHistory[0] = 0;
													inputTimes[0] = Battle.clock;
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		// A dash is forward, neutral, forward (or back, neutral, back) with the first tap less
		// than 900 ms ago. For example, taps at 0 and 700 ms give dashDir 1. Up, neutral, up
		// within 1200 ms arms upDoubleTapState 2.
		dashDir = 0;
		if (inputHistory[0] == rightMask) {
			if ((inputHistory[1] == 0) && (inputHistory[2] == rightMask) && (Battle.clock - inputTimes[2] < 900)) {
				dashDir = 1;
				return;
			}
		}
		if (inputHistory[0] == leftMask) {
			if ((inputHistory[1] == 0) && (inputHistory[2] == leftMask) && (Battle.clock - inputTimes[2] < 900)) {
				dashDir = -1;
				return;
			}
		}
		if (inputHistory[0] == upMask) {
			if ((inputHistory[1] == 0) && (inputHistory[2] == upMask) && (Battle.clock - inputTimes[2] < 1200)) {
				if (upDoubleTapState == 0) {
					upDoubleTapState = 2;
				}
			}
		}
	}

	public final void update() {
		// A new state's entry section runs once before hits are handled, and scriptMode 1 then
		// selects the per-tick section.
		if (scriptMode == 0) {
			runScript();
			scriptMode = 1;
			firstTick = true;
		}
		if (hitInfo > 0) {
			// lastHitFrame stops one attack frame from hitting twice. In state 13 it is cleared,
			// so repeat hits are allowed.
			if ((lastHitFrame != opponent.frame.prevFrame || Battle.soloMode) && (flags & 1) != 0) {
				// Hits apply only while flag 1 is set, and solo mode skips the same-frame check.
				if (state != stateIds[13]) {
					lastHitFrame = opponent.frame.prevFrame;
				} else {
					lastHitFrame = 0;
				}
				// Slots 7, 8 and 9 take guarded hits.
				if ((state != stateIds[7]) && (state != stateIds[9]) && (state != stateIds[8])) {
					takeHit();
				} else {
					takeGuardedHit();
				}
				// Copied after takeHit or takeGuardedHit because a state change there zeroes
				// receivedArgs, so the attacker's sentArgs reach the new state.
				receivedArgs[0] = opponent.sentArgs[0];
				receivedArgs[1] = opponent.sentArgs[1];
				hitInfo = 0;
			}
			// In slot 13 a pending hit that was not applied is discarded as well.
			if (state == stateIds[13]) {
				hitInfo = 0;
				hitX = 0;
				hitY = 0;
			}
		}
		// Runs again here because takeHit or takeGuardedHit may have changed state and reset scriptMode.
		if (scriptMode == 0) {
			runScript();
			scriptMode = 1;
			firstTick = true;
		}
		// A zero per-tick length means the state has no per-tick section.
		if (scriptTable[state][2] != 0) {
			runScript();
			firstTick = false;
		}
		// Outside slot 13, any hit not taken this tick is dropped.
		if (state != stateIds[13]) {
			hitInfo = 0;
			hitX = 0;
			hitY = 0;
		}
		// Movement stops while any freeze owner is set.
		if (Battle.freezeOwner == null) {
			move();
		}
		if (meterTimer >= 0) {
			meterTimer--;
		}
		escapeState = 0;
		if (isCpu || ((Battle.gameMode == 5) && (playerIndex == 1))) {
			// A CPU drops its held inputs when a decision is pending or its hold delay has just
			// ended. The training dummy drops them every tick, because runDummyAction sets them
			// again.
			if (decisionPending || !decisionPending && (aiDelay == 0) || ((Battle.gameMode == 5) && (playerIndex == 1))) {
				fwdHeld = 0;
				backHeld = 0;
				upHeld = 0;
				btnBHeld = 0;
				btnAHeld = 0;
				btnCHeld = 0;
				btnEHeld = 0;
				btnDHeld = 0;
				dashDir = 0;
				btnGHeld = 0;
				btnHHeld = 0;
				btnFHeld = 0;
			}
		}
		// Turns the -1 left by opcode 35 back into 0 after this tick's scripts have read it.
		if (power == -1) {
			power = 0;
		}
	}
}
