import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class Battle extends Canvas implements Runnable {
	public static boolean saveLoaded = false;
	public static boolean optionFlag = false;
	public static byte[][] byteTables;
	public static boolean redraw = false;
	public static Image[] images = null;
	public static int[][] intTables = null;
	public static Graphics graphics = null;
	public long lastFrameTime = 0L;
	public static long clock = 0L;
	public static int frameCounter2 = 0;
	public static int stateCounter = 0;
	public static int menuLevel = 0;
	public static int frameCounter = 0;
	public long lastRepaintTime = 0L;
	public static Object lock = null;
	public static boolean isSoundOn = true;
	public static int dirtyMask = 0;
	public static int menuIndex = 0;
	public static int menuCursor = 0;
	public static Fighter[] carStates = new Fighter[2];
	public static Fighter[] aiCarStates = new Fighter[2];
	public int lastState;
	public static int[] carFrames = new int[2];
	public int[] unitLevels = new int[2];
	public static int[] roundBonus = new int[2];
	public byte[] laneCounts = new byte[2];
	public static boolean specialRound = false;
	public static int animStep;
	public int[] lastPicks = new int[4];
	public static int chosenIndex = 0;
	public int lastButton = -1;
	public static int difficulty4 = 0;
	public int health = 100;
	public int progress = 0;
	public int phaseStep = 0;
	public int offsetCounter = 0;
	public static int selectedSlot = -1;
	public int stepCounter = 0;
	public static int percentValue = 100;
	public static int difficulty = 0;
	public static int lifeCount = 3;
	public static int fontScale = 1;
	public static boolean aiOn = false;
	public static boolean hasItem = false;
	public int mode = 0;
	public static int hoverIndex = -1;
	public byte unlockFlags = 3;
	public static int cursorLine = 0;
	public static int menuDepth = 0;
	public static byte difficulty2 = 1;
	public static byte lastInput;
	public static boolean canAct = false;
	public static int aiPhase = -1;
	public static int maxLaps = 5;
	public static boolean inPhaseA = false;
	public static boolean hasBonus = false;
	/**
	 * One flag per tutorial step, indices 0 to 4 for phase A and 5 to 8 for the bonus part;
	 * handleKeyAction sets at most one of them.
	 */
	public static boolean[] keyDown = new boolean[9];
	public static boolean blocked = false;
	public static int savedLives = 0;
	public static int nitroLevel = 0;
	public static boolean cameraReset = false;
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
	public static int listStep = 0;
	public static int scoreTotal = 0;
	public static int checksum = 0;
	public static boolean emptyStore = false;
	/**
	 * Rows are chosen by difficulty and columns by difficulty4, as used when loadRecord sets car 1
	 * rating.
	 */
	public static int[][] levelTable2 = { { 8, 4, 4, 0, 4, 5, 0, 10, 15, 18 }, { 42, 3, 4, 0, 6, 7, 0, 8, 11, 4 },
			{ 60, 3, 4, 0, 7, 8, 0, 8, 8, 10 }, { 80, 1, 2, 0, 3, 3, 0, 3, 4, 4 } };
	public static long deadline = 0L;
	public static int heldKeys;
	public static int maxTime;
	public static int cameraX = 0;
	public static boolean gameOver;
	private boolean initializing = true;
	public int byteIndex;
	public int subIndex;
	public static byte screenMode;
	public static byte nextScreenId;
	public static boolean paused;
	public static Random random;
	public static int menuTick;
	public static long frameStart;
	public static byte[] saveBuffer;
	public static boolean hardMode;
	public static byte[] highScoreData;
	public static byte[] digits;
	public static byte[] profileData;
	public static Object returnCanvas;
	public boolean highlightFlag;

	public final void resumeFromPause() {
		if(Battle.paused) {
			Battle.paused = false;
			Battle.dirtyMask = 511;
			setFullScreenMode(true);
		}

		repaint();
	}

	public final void requestPause() {
		Battle.paused = true;
	}

	public final void run() {
		setCommandListener(null);
		setFullScreenMode(true);
		this.loadResources();
		// paint returns early until this is cleared, so no frame draws before the resources are
		// loaded.
		this.initializing = false;
		Battle.random = new Random(System.currentTimeMillis());
		// Setting screenMode to -1 ends the loop, after which resources are released and the app
		// is destroyed.
		while(Battle.screenMode != -1) {
			Thread.yield();
			Battle.frameStart = System.currentTimeMillis();
			// Paint is skipped while paused, but the loop keeps running so that a resume is picked
			// up.
			if(!Battle.paused) {
				repaint();
				serviceRepaints();
			}

			// these screens run without the frame delay
			if(Battle.screenMode >= 19 && Battle.screenMode <= 25 || Battle.screenMode == 61) {
				continue;
			}

			// hold each frame for at least 83 ms
			while(System.currentTimeMillis() - Battle.frameStart < 83L) {
				Thread.yield();
			}
		}

		this.releaseResources();
		cMIDlet.instance.destroyApp(true);
	}

	public final void showNotify() {
		Battle.isSoundOn = true;
		// All timers restart from now so that the time spent hidden is not counted as one long
		// frame.
		long now = System.currentTimeMillis();
		this.lastFrameTime = now;
		this.lastRepaintTime = now;
		Battle.deadline = now;
		Battle.clock = now;
		Battle.frameStart = now;
		Battle.resetKeyFlags();
		Battle.menuLevel = 1;
		// 511 sets all nine dirty bits and forces a full redraw.
		Battle.dirtyMask = 511;
		if(Battle.screenMode == 18 || Battle.screenMode == 30 || Battle.screenMode == 29 || Battle.screenMode == 38 || Battle.screenMode == 39 || Battle.screenMode == 41 || Battle.screenMode == 42 || Battle.screenMode == 32 || Battle.screenMode == 45) {
			Battle.redraw = true;
			Battle.cursorLine = 0;
		}

		switch(Battle.screenMode) {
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

		if(Battle.screenMode == 50 || Battle.screenMode == 64) {
			Battle.menuDepth = 1;
		}

		this.resumeFromPause();
	}

	public final void hideNotify() {
		// Pausing here stops paint until showNotify calls resumeFromPause.
		Battle.soundReady();
		this.requestPause();
		Battle.resetKeyFlags();
	}

	public final void paint(Graphics graphics0) {
		if(this.initializing) {
			return;
		}

		if(Battle.paused) {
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

	/**
	 * Returns a value from min up to max - 1; when max equals min it returns max. For example, (2,
	 * 5) gives 2, 3 or 4.
	 */
	public static final int randomInRange(int min, int max) {
		if(max == min) {
			return max;
		}

		// The raw random value is also left in menuTick.
		Battle.menuTick = Battle.random.nextInt();
		if(Battle.menuTick < 0) {
			Battle.menuTick *= -1;
		}

		return min + Battle.menuTick % (max - min);
	}

	public final void saveRecord(boolean flag, int slot) {
		try {
			this.byteIndex = 1;
			this.subIndex = 0;
			while(this.subIndex < 4) {
				Battle.saveBuffer[this.byteIndex++] = (byte)this.lastPicks[this.subIndex];
				++this.subIndex;
			}

			Battle.saveBuffer[this.byteIndex++] = ((byte)Battle.difficulty4);
			Battle.saveBuffer[this.byteIndex++] = ((byte)Battle.carFrames[0]);
			Battle.saveBuffer[this.byteIndex++] = ((byte)this.unitLevels[0]);
			Battle.saveBuffer[this.byteIndex++] = ((byte)Battle.carFrames[1]);
			Battle.saveBuffer[this.byteIndex++] = ((byte)this.unitLevels[1]);
			Battle.saveBuffer[this.byteIndex++] = ((byte)this.lastState);
			Battle.saveBuffer[this.byteIndex++] = ((byte)Battle.lifeCount);
			Battle.saveBuffer[this.byteIndex++] = ((byte)Battle.fontScale);
			Battle.saveBuffer[this.byteIndex++] = (Battle.hasItem ? (byte)1 : (byte)0);
			Battle.saveBuffer[this.byteIndex++] = (Battle.aiOn ? (byte)1 : (byte)0);
			Battle.saveBuffer[this.byteIndex++] = (Battle.isFirstFrame ? (byte)1 : (byte)0);
			// scoreTotal is stored big-endian over four bytes and reassembled in loadRecord with &
			// 255 on each byte to avoid sign extension.
			Battle.saveBuffer[this.byteIndex++] = ((byte)((Battle.scoreTotal & -16777216) >> 24));
			Battle.saveBuffer[this.byteIndex++] = ((byte)((Battle.scoreTotal & 16711680) >> 16));
			Battle.saveBuffer[this.byteIndex++] = ((byte)((Battle.scoreTotal & 65280) >> 8));
			Battle.saveBuffer[this.byteIndex++] = ((byte)(Battle.scoreTotal & 255));
			Battle.saveBuffer[this.byteIndex++] = ((byte)Battle.checksum);
			// slot 2 also keeps the running round state
			if(slot == 2) {
				Battle.saveBuffer[this.byteIndex++] = ((byte)(Battle.roundBonus[0] >> 24 & 255));
				Battle.saveBuffer[this.byteIndex++] = ((byte)(Battle.roundBonus[0] >> 16 & 255));
				Battle.saveBuffer[this.byteIndex++] = ((byte)(Battle.roundBonus[0] >> 8 & 255));
				Battle.saveBuffer[this.byteIndex++] = ((byte)(Battle.roundBonus[0] & 255));
				Battle.saveBuffer[this.byteIndex++] = ((byte)this.mode);
				Battle.saveBuffer[this.byteIndex++] = this.laneCounts[0];
				Battle.saveBuffer[this.byteIndex++] = this.laneCounts[1];
				Battle.saveBuffer[this.byteIndex++] = ((byte)Battle.carStates[0].power);
				Battle.saveBuffer[this.byteIndex++] = ((byte)Battle.carStates[1].power);
			}
			else {
				Battle.saveBuffer[this.byteIndex++] = ((byte)Battle.carStates[0].health);
				Battle.saveBuffer[this.byteIndex++] = ((byte)Battle.difficulty);
			}

			// Record 1 always holds the stats written by saveStats, so game slots start at record
			// id 2.
			RecordStore store = RecordStore.openRecordStore("ROK", true);
			// Record ids are handed out in order, so slot 3 needs a record 2 to exist first; a
			// zero-flag copy fills that place.
			if(slot == 3 && store.getNumRecords() == 1) {
				Battle.saveBuffer[0] = 0;
				store.addRecord(Battle.saveBuffer, 0, Battle.saveBuffer.length);
			}

			Battle.saveBuffer[0] = (byte)(flag ? 1 : 0);
			// The record is added only when it is the next id to be created; otherwise the
			// existing record is overwritten.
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
			// A slot beyond the record count reports false without touching any state.
			if((store = RecordStore.openRecordStore("ROK", true)).getNumRecords() < slot) {
				result = false;
			}
			else {
				Battle.saveBuffer = store.getRecord(slot);
				this.byteIndex = 0;
				// Byte 0 is the saved flag; with apply false only this flag is read.
				result = Battle.saveBuffer[this.byteIndex++] == 1;
				if(apply) {
					this.subIndex = 0;
					while(this.subIndex < 4) {
						this.lastPicks[this.subIndex] = Battle.saveBuffer[this.byteIndex++];
						++this.subIndex;
					}

					Battle.difficulty4 = Battle.saveBuffer[this.byteIndex++];
					Battle.carFrames[0] = Battle.saveBuffer[this.byteIndex++];
					this.unitLevels[0] = Battle.saveBuffer[this.byteIndex++];
					Battle.carFrames[1] = Battle.saveBuffer[this.byteIndex++];
					this.unitLevels[1] = Battle.saveBuffer[this.byteIndex++];
					this.lastState = Battle.saveBuffer[this.byteIndex++];
					Battle.lifeCount = Battle.saveBuffer[this.byteIndex++];
					Battle.fontScale = Battle.saveBuffer[this.byteIndex++];
					Battle.hasItem = Battle.saveBuffer[this.byteIndex++] == 1;
					Battle.aiOn = Battle.saveBuffer[this.byteIndex++] == 1;
					Battle.isFirstFrame = (Battle.saveBuffer[this.byteIndex++] == 1);
					Battle.canAct = Battle.isFirstFrame;
					Battle.scoreTotal = 0;
					Battle.scoreTotal |= (Battle.saveBuffer[this.byteIndex++] & 255) << 24;
					Battle.scoreTotal |= (Battle.saveBuffer[this.byteIndex++] & 255) << 16;
					Battle.scoreTotal |= (Battle.saveBuffer[this.byteIndex++] & 255) << 8;
					Battle.scoreTotal |= Battle.saveBuffer[this.byteIndex++] & 255;
					Battle.checksum = Battle.saveBuffer[this.byteIndex++];
					if(slot == 2) {
						// The top byte is masked with 127, so the value always reads back
						// non-negative; for example, stored bytes 0x80 00 00 05 give 5.
						Battle.roundBonus[0] = (Battle.saveBuffer[this.byteIndex++] & 127) << 24 | (Battle.saveBuffer[this.byteIndex++] & 255) << 16 | (Battle.saveBuffer[this.byteIndex++] & 255) << 8 | Battle.saveBuffer[this.byteIndex++] & 255;
						this.mode = Battle.saveBuffer[this.byteIndex++];
						this.laneCounts[0] = Battle.saveBuffer[this.byteIndex++];
						this.laneCounts[1] = Battle.saveBuffer[this.byteIndex++];
						Battle.carStates[0].power = Battle.saveBuffer[this.byteIndex++];
						Battle.carStates[1].power = Battle.saveBuffer[this.byteIndex++];
						if(this.mode > 0 || Battle.difficulty4 > 2) {
							Battle.canAct = false;
						}
					}
					else {
						Battle.carStates[0].health = Battle.saveBuffer[this.byteIndex++];
						this.health = Battle.carStates[0].health;
						Battle.difficulty = Battle.saveBuffer[this.byteIndex++];
					}

					// These images are dropped so that they are loaded again for the restored
					// state.
					Battle.images[9] = null;
					Battle.images[10] = null;
					Battle.images[36] = null;
					Battle.images[37] = null;
					this.progress = 0;
					this.byteIndex = 8;
					while(this.byteIndex <= 35) {
						Battle.images[this.byteIndex] = null;
						++this.byteIndex;
					}

					// carFrames[1] of 7 or 8 starts the special round on screen 11; any other
					// value goes to screen 18.
					if(Battle.carFrames[1] != 7 && Battle.carFrames[1] != 8) {
						Battle.screenMode = 18;
					}
					else {
						Battle.specialRound = true;
						Battle.screenMode = 11;
						Battle.canAct = false;
					}
				}
			}

			store.closeRecordStore();
			// This runs even when apply is false. Row is difficulty (0 to 3) and column is
			// difficulty4 (0 to 9); an index outside that range is swallowed by the catch.
			Battle.carStates[1].rating = Battle.levelTable2[Battle.difficulty][Battle.difficulty4];
		}
		catch(Exception e) {
		}

		Battle.saveLoaded = result;
		return result;
	}

	public final void saveStats() {
		try {
			int pos = 0;
			RecordStore store = RecordStore.openRecordStore("ROK", true);
			Battle.highScoreData[pos++] = ((byte)Battle.difficulty);
			Battle.highScoreData[pos++] = ((byte)Battle.lifeCount);
			Battle.highScoreData[pos++] = ((byte)Battle.fontScale);
			Battle.highScoreData[pos++] = (Battle.hasItem ? (byte)1 : (byte)0);
			Battle.highScoreData[pos++] = (Battle.aiOn ? (byte)1 : (byte)0);
			Battle.highScoreData[pos++] = (Battle.isFirstFrame ? (byte)1 : (byte)0);
			Battle.highScoreData[pos++] = this.unlockFlags;
			Battle.highScoreData[pos++] = ((byte)(Battle.menuCursor >> 24 & 255));
			Battle.highScoreData[pos++] = ((byte)(Battle.menuCursor >> 16 & 255));
			Battle.highScoreData[pos++] = ((byte)(Battle.menuCursor >> 8 & 255));
			Battle.highScoreData[pos++] = ((byte)(Battle.menuCursor & 255));
			// hardMode is sticky: once true it stays true, and otherwise it turns on when
			// lastButton is 2.
			Battle.hardMode = Battle.hardMode ? true : this.lastButton == 2;
			Battle.highScoreData[pos++] = ((byte)(Battle.hardMode ? 1 : 0));
			Battle.listStep = 0;
			this.byteIndex = 0;
			// each entry: 6 digits, 5-byte name, kind, char, 5-byte label, width
			while(this.byteIndex < 10) {
				Battle.digits = this.padNumber(Battle.codes[this.byteIndex]).getBytes();
				this.subIndex = 0;
				while(this.subIndex < 6) {
					Battle.highScoreData[pos] = Battle.digits[this.subIndex];
					++pos;
					++this.subIndex;
				}

				Battle.profileData = Battle.names[this.byteIndex].getBytes();
				this.subIndex = 0;
				while(this.subIndex < 5) {
					Battle.highScoreData[pos] = Battle.profileData[this.subIndex];
					++pos;
					++this.subIndex;
				}

				Battle.highScoreData[pos] = Battle.kinds[this.byteIndex];
				++pos;
				// Only the low 8 bits of the char are kept.
				Battle.highScoreData[pos++] = ((byte)Battle.charBuffer[this.byteIndex]);
				Battle.profileData = Battle.labels[this.byteIndex].getBytes();
				this.subIndex = 0;
				while(this.subIndex < 5) {
					Battle.highScoreData[pos++] = Battle.profileData[this.subIndex];
					++this.subIndex;
				}

				Battle.highScoreData[pos++] = Battle.fontWidths[this.byteIndex];
				++Battle.listStep;
				++this.byteIndex;
			}

			if(store.getNumRecords() == 0) {
				store.addRecord(Battle.highScoreData, 0, Battle.highScoreData.length);
			}
			else {
				store.setRecord(1, Battle.highScoreData, 0, Battle.highScoreData.length);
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
				Battle.emptyStore = true;
				return;
			}

			Battle.emptyStore = false;
			byte[] record = store.getRecord(1);
			store.closeRecordStore();
			Battle.difficulty = record[pos++];
			Battle.lifeCount = record[pos++];
			Battle.fontScale = record[pos++];
			Battle.hasItem = record[pos++] == 1;
			Battle.aiOn = record[pos++] == 1;
			Battle.isFirstFrame = record[pos++] == 1;
			this.unlockFlags = record[pos++];
			// As in loadRecord, the sign bit of the top byte is cleared, so menuCursor is never
			// negative after loading.
			int cursor = (record[pos++] & 127) << 24;
			cursor |= (record[pos++] & 255) << 16;
			cursor |= (record[pos++] & 255) << 8;
			Battle.menuCursor = cursor | record[pos++] & 255;
			Battle.hardMode = record[pos++] == 1;
			Battle.listStep = 0;
			this.byteIndex = 0;
			while(this.byteIndex < 10) {
				Battle.codes[this.byteIndex] = 0;
				// digits are stored as ASCII, most significant first
				int place = 100000;
				this.subIndex = 0;
				while(this.subIndex < 6) {
					Battle.digits[this.subIndex] = ((byte)(record[pos] - 48));
					++pos;
					// For example, "001234" builds 0 + 0 + 1000 + 200 + 30 + 4 = 1234.
					Battle.codes[this.byteIndex] += place * Battle.digits[this.subIndex];
					place /= 10;
					++this.subIndex;
				}

				Battle.names[this.byteIndex] = "";
				this.subIndex = 0;
				// Names are always read as exactly 5 bytes, padding included.
				while(this.subIndex < 5) {
					Battle.profileData[this.subIndex] = record[pos];
					++pos;
					++this.subIndex;
				}

				String name = new String(Battle.profileData);
				Battle.names[this.byteIndex] = new StringBuffer().append(Battle.names[this.byteIndex]).append(name).toString();
				Battle.kinds[this.byteIndex] = record[pos];
				++pos;
				Battle.charBuffer[this.byteIndex] = ((char)record[pos++]);
				Battle.labels[this.byteIndex] = "";
				this.subIndex = 0;
				while(this.subIndex < 5) {
					Battle.profileData[this.subIndex] = record[pos++];
					++this.subIndex;
				}

				Battle.labels[this.byteIndex] = new StringBuffer().append(Battle.labels[this.byteIndex]).append(new String(Battle.profileData)).toString();
				Battle.fontWidths[this.byteIndex] = record[pos++];
				++Battle.listStep;
				++this.byteIndex;
			}
		}
		catch(Exception e) {
		}

		System.gc();
	}

	public final void updateIdleEvent() {
		if((Battle.screenMode == 29 || Battle.screenMode == 38 || Battle.screenMode == 41) && Battle.frameCounter2 % 3 == 0) {
			this.drawSoftKeys(-1, 82);
			Battle.dirtyMask = 511;
		}
	}

	public final void enterSubScreen() {
		// The first test fires when bit 22 is set in heldKeys and clear in maxTime.
		if((Battle.heldKeys & ~Battle.maxTime & 4194304) != 0 || Battle.redraw || Battle.chosenIndex == 5 && Battle.gameOver) {
			// The current screen is kept in difficulty2, and the previous lock in returnCanvas, so
			// that exitSubScreen can tell which state to reset.
			Battle.difficulty2 = Battle.screenMode;
			Battle.returnCanvas = Battle.lock;
			Battle.lock = this;
			if(Battle.chosenIndex == 5) {
				Battle.screenMode = 3;
				Battle.menuLevel = 3;
			}
			else {
				Battle.screenMode = 2;
				Battle.menuLevel = 3;
			}

			this.drawTrackView();
			Battle.aiCarStates[0].reset();
			Battle.aiCarStates[1].reset();
			this.updateSprites();
			Battle.dirtyMask = 511;
		}
	}

	public final void exitSubScreen() {
		this.drawTrackView();
		// On screens 50 and 64 the screen to return to is taken from lastInput instead of
		// difficulty2.
		if(Battle.difficulty2 == 30 || Battle.difficulty2 == 29 || Battle.difficulty2 == 32 || Battle.difficulty2 == 45 || (Battle.screenMode == 50 || Battle.screenMode == 64) && (Battle.lastInput == 30 || Battle.lastInput == 29 || Battle.lastInput == 32 || Battle.lastInput == 45)) {
			Battle.aiCarStates[0].reset();
			Battle.aiCarStates[1].reset();
		}
		else if(Battle.difficulty2 == 38 || Battle.difficulty2 == 39 || Battle.difficulty2 == 41 || Battle.difficulty2 == 42 || ((Battle.screenMode == 50 || Battle.screenMode == 64) && (Battle.lastInput == 38 || Battle.lastInput == 41 || Battle.lastInput == 42 || Battle.lastInput == 39))) {
			Battle.carStates[0].reset();
		}

		this.updateSprites();
		this.drawHud();
	}

	public final void drawDirectionArrow(int x, int y) {
		int dir;
		// highlightFlag mirrors the arrow to point left; the fill uses whatever colour the caller
		// set.
		if((dir = this.highlightFlag ? -1 : 1) == 1) {
			Battle.graphics.fillTriangle(x + 1 * dir, y - 5, x + 1 * dir, y + 5, x + 5 * dir + 1, y);
		}
		else {
			// The one-pixel shift differs by direction so that the fill stays inside the 6-pixel
			// outline drawn below.
			Battle.graphics.fillTriangle(x + 1 * dir + 1, y - 5, x + 1 * dir + 1, y + 5, x + 5 * dir, y);
		}

		Battle.graphics.setColor(4391423);
		Battle.graphics.drawLine(x, y - 5 - 1, x, y + 5 + 1);
		Battle.graphics.drawLine(x, y - 5 - 1, x + 6 * dir, y);
		Battle.graphics.drawLine(x, y + 5 + 1, x + 6 * dir, y);
	}

	public final void endPhase(boolean finished) {
		// For chosenIndex 6 an unfinished phase only moves from phase A to the bonus part;
		// finishing, or ending during the bonus part, leaves for screen 47.
		if(Battle.chosenIndex == 6) {
			if(!Battle.hasBonus && !finished) {
				if(Battle.inPhaseA) {
					Battle.hasBonus = true;
					Battle.inPhaseA = false;
					Battle.maxLaps = 4;
					Battle.aiPhase = 0;
				}
			}
			else {
				Battle.hasBonus = false;
				Battle.canAct = false;
				Battle.blocked = false;
				Battle.nextScreenId = -1;
				Battle.screenMode = 47;
				this.phaseStep = 0;
			}
		}
		else {
			Battle.hoverIndex = -1;
			Battle.canAct = false;
			Battle.blocked = false;
			if(Battle.inPhaseA) {
				Battle.inPhaseA = false;
				Battle.hasBonus = true;
				Battle.aiPhase = -1;
			}
			else if(Battle.hasBonus) {
				Battle.hasBonus = false;
				this.phaseStep = 0;
			}

			this.unitLevels[1] = Battle.displayLevel;
			Battle.images[10] = null;
			Battle.images[37] = null;
			Battle.dirty = true;
			this.phaseStep = 0;
			Battle.screenMode = 19;
		}

		if(finished) {
			// A finished run puts back the life count held in savedLives.
			Battle.lifeCount = Battle.savedLives;
		}
	}

	public final void updateSequence() {
		++Battle.aiPhase;
		// For carFrames[1] of 1 or 3 the bonus step 2 is skipped and counted in comboCount.
		if(Battle.hasBonus && Battle.aiPhase == 2 && (Battle.carFrames[1] == 3 || Battle.carFrames[1] == 1)) {
			++Battle.comboCount;
			++Battle.aiPhase;
		}

		Battle.frameCounter2 = 20;
		Battle.dirtyMask = 511;
		if(Battle.inPhaseA) {
			// During phase A, car 0 power ramps through 0, 25, 50 and 100 as aiPhase goes from 1
			// to 4.
			if(Battle.aiPhase < 2) {
				Battle.carStates[0].power = 0;
				Battle.carStates[1].power = 0;
			}
			else if(Battle.aiPhase == 2) {
				Battle.carStates[0].power = 25;
			}
			else if(Battle.aiPhase == 3) {
				Battle.carStates[0].power = 50;
			}
			else if(Battle.aiPhase == 4) {
				Battle.carStates[0].power = 100;
			}

			if(Battle.aiPhase > 4 && Battle.hasBonus) {
				Battle.inPhaseA = false;
				Battle.aiPhase = 0;
				Battle.carStates[1].setStats(3);
				Battle.carStates[1].isCpu = false;
				Battle.maxLaps = 4;
			}
		}
		else if(Battle.hasBonus) {
			Battle.carStates[1].setStats(3);
			if(Battle.aiPhase != 1 && Battle.aiPhase != 2) {
				Battle.carStates[1].isCpu = false;
			}
			else {
				Battle.carStates[1].isCpu = true;
			}

			if(Battle.aiPhase > 0) {
				Battle.carStates[1].power = 100;
			}
		}

		// With cameraX 0 the cars stand at 44 and 84; in bonus step 2 they move out to 23 and 105.
		Battle.carStates[0].x = Battle.cameraX + 28 + 16;
		Battle.carStates[1].x = Battle.cameraX + 100 - 16;
		if(Battle.hasBonus && Battle.aiPhase == 2) {
			Battle.carStates[0].x -= 21;
			Battle.carStates[1].x += 21;
			Battle.cameraReset = false;
		}

		// Reaching maxLaps ends the phase, and endPhase runs before nitroLevel is cleared.
		if(Battle.aiPhase == Battle.maxLaps) {
			this.endPhase(true);
		}

		Battle.nitroLevel = 0;
	}

	public static final void clearKeyFlags() {
		for(int i = 0; i < 9; ++i) {
			Battle.keyDown[i] = false;
		}

		Battle.nitroLevel = 0;
	}

	public static final void handleKeyAction(int keys, int value, int source, boolean hit, Fighter fighter) {
		if(!Battle.canAct) {
			return;
		}

		// Only the low three bits of keys are tested.
		int key = keys & 7;
		// Flags are cleared first, so each call leaves at most one keyDown flag set.
		Battle.clearKeyFlags();
		if(Battle.inPhaseA) {
			if(source != 0 || Battle.hoverIndex != -1) {
				return;
			}
			// Each phase-A step accepts only its own key, and only while car 0 is in the matching
			// state.
			if(key == 1 && Battle.aiPhase == 0 && Battle.carStates[0].state == Battle.carStates[0].stateIds[19]) {
				Battle.keyDown[0] = true;
				return;
			}
			if(key == 2 && Battle.aiPhase == 1 && Battle.carStates[0].state == Battle.carStates[0].stateIds[20]) {
				Battle.keyDown[1] = true;
				return;
			}
			if(Battle.aiPhase == 2 && Battle.carStates[0].flags[1] == 131072) {
				Battle.keyDown[2] = true;
				return;
			}
			if(Battle.aiPhase == 3) {
				if(key == 4) {
					Battle.keyDown[3] = true;
					return;
				}

				// Any other key in step 3 puts car 0 power back to 50.
				Battle.carStates[0].power = 50;
				return;
			}
			if(Battle.aiPhase == 4) {
				if(hit) {
					Battle.keyDown[4] = true;
					return;
				}

				Battle.carStates[0].power = 100;
				Battle.dirtyMask |= 4;
				return;
			}
		}
		else if(Battle.hasBonus) {
			if(source == 1 && Battle.aiPhase == 0) {
				Battle.keyDown[5] = true;
			}
			else if(fighter == Battle.carStates[0] && Battle.aiPhase == 1) {
				Battle.keyDown[6] = true;
			}
			else if(fighter == Battle.carStates[0] && Battle.aiPhase == 2) {
				Battle.keyDown[7] = true;
			}
			else if(Battle.carStates[1].power <= 50 && Battle.aiPhase == 3) {
				Battle.keyDown[8] = true;
			}
		}
	}

	public static final void checkPhaseTransition() {
		if(Battle.inPhaseA || !Battle.hasBonus) {
			return;
		}

		if(Battle.aiPhase == 1) {
			// In bonus step 1 all motion of car 0 is zeroed and car 1 is put back at its start
			// position.
			Battle.carStates[0].moveX = 0;
			Battle.carStates[0].moveY = 0;
			Battle.carStates[0].accelX = 0;
			Battle.carStates[0].accelY = 0;
			Battle.carStates[0].offsetX = 0;
			Battle.carStates[0].offsetY = 0;
			Battle.carStates[0].pushX = 0;
			Battle.carStates[0].pushY = 0;
			Battle.carStates[0].timer = 0;
			Battle.carStates[1].x = Battle.cameraX + 100 - 16;
			Battle.cameraReset = true;
			return;
		}

		if(Battle.aiPhase != 3) {
			return;
		}

		// With source 0 and a null fighter, only keyDown[8] can be set here, and only when car 1
		// power is at most 50.
		Battle.handleKeyAction(0, Battle.carStates[1].power, 0, false, null);
	}
}
