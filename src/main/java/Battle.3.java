import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class Battle extends Canvas implements Runnable {
    public static boolean paused = false;
    public static boolean muted = false;
    public static int[] tileOrder = new int[]{0, 2, 1, 3, 5, 4, 7, 6};
    public static InputStream resourceStream;
    public static short[][] animFrames;
    public static short[][] animFrameSets;
    public static byte[][] textTable;
    public static byte[][] hudStrings;
    public static boolean redraw = false;
    public static Image backImage = null;
    public static Image[] images = null;
    public static int[][] gridCells = null;
    public static int animCounter = 0;
    public static int menuLevel = 0;
    public static int fadeLevel = 0;
    public static boolean isSoundOn = true;
    public static int flashTimer = -1;
    public static int loadProgress;
    public static int screenY;
    public static int pendingKey = -1;
    public static int dirtyMask = 0;
    public static int keyState = 0;
    public static int messageTimer = 0;
    public static int menuCursor = 0;
    public static AnimPack[] animators = new AnimPack[2];
    public static AnimPack defaultAnimator = new AnimPack();
    public static Fighter[] carStates = new Fighter[2];
    public static int[] carFrames = new int[2];
    public int[] unitLevels = new int[2];
    public static boolean hardMode2 = false;
    public static int chosenIndex = 0;
    public int health = 100;
    /**
     * Shared decode buffer for sprites. The header, palette and image data of one sprite must fit
     * in 10240 bytes together.
     */
    public static byte[] audioBuffer = new byte[10240];
    public static int difficulty = 0;
    public static int fontScale = 1;
    public static boolean canAct = false;
    public static byte[] animIndexMap = new byte[]{0, 1, 2, 3, 2, 4, 4, 5, 6};
    public static byte[] curveTable = new byte[]{0, 1, 2, 3, 2, 4, 4};
    public static byte[] sprintTable = new byte[]{33, 31, 30, 32, 37, 29, 36, 34, 28};
    public static byte[] spriteMapSecond = new byte[]{6, 11, 7, 9, 20, 8, 10};
    public static byte cycleCounter = -1;
    public static Frame[] effects;
    public static int bestLapTime;
    public static int keyUpMask;
    public static int heldKeys;
    public static int changedKeys;
    public static int maxTime;
    public static int cameraX;
    public static int cameraY;
    public static int cameraZoom;
    public static ByteArrayInputStream dataStream;
    public static String currentPak;
    public static int lapSplit;
    public static int[] pakOffsets;
    public static int pakHeaderSize;
    public static int[] pakSizes;
    public static boolean isTimeAttack;
    public static boolean firstOptionOn;
    public static Player[] musicPlayers;
    public static Player[] sfxPlayers;
    public static byte[] currentImage;
    public byte loopIndex;
    public int byteIndex;
    public int digit;
    public int diffX;
    public static boolean hardMode;

    static {
        cameraX = 0;
        cameraY = -43;
        cameraZoom = 0;
        // A pak's offset table can hold at most 50 entries.
        pakOffsets = new int[50];
        pakSizes = new int[50];
    }

    /**
     * Maps a key code to one bit of the key flag set. Unknown codes give 0. Math.abs folds
     * negative device key codes onto the values 1–7. Codes 48–57 are Canvas KEY_NUM0–KEY_NUM9, 42
     * is KEY_STAR and 35 is KEY_POUND. Example: '5' (53) maps to 4096, bit 12.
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
     * Runs once per tick. bestLapTime gathers presses and keyUpMask gathers releases since the
     * last tick, and maxTime keeps the previous held set. Releases are cleared before new presses
     * are added, so a key pressed and released in one tick is still held for this tick. It is also
     * stored in changedKeys, so the next call clears it. Example: press and release of flag 4 in
     * one tick sets bit 4 now, and the bit is gone after the next call.
     */
    private static void shiftKeyFlags() {
        maxTime = heldKeys;
        heldKeys &= ~keyUpMask;
        heldKeys &= ~changedKeys;
        changedKeys = bestLapTime & keyUpMask;
        heldKeys |= bestLapTime;
        bestLapTime = 0;
        keyUpMask = 0;
    }

    public static final void resetKeyFlags() {
        heldKeys = 0;
        changedKeys = 0;
        maxTime = 0;
    }

    public final int buildTileset(int tileSet, int palette) {
        loadProgress = tileSet;
        screenY = palette;
        // loadProgress and screenY are updated even on this early return.
        if (canAct && chosenIndex == 6) {
            return 1;
        } else {
            loadSprite("/TILESET.pak", 0, tileSet, palette, 0);
            Graphics graphics;
            (graphics = backImage.getGraphics()).drawImage(images[0], 0, 0, 20);

            // Fills the second half of backImage with a horizontal mirror of the tileset. A
            // one-pixel clip sits at x = width + column, and the image is drawn at 1 + 2 × column,
            // so that pixel shows source column width - 1 - column. Example: width 4 copies
            // columns 3, 2, 1, 0 to x = 4..7. backImage must be at least twice the tileset's
            // width.
            for (int column = 0; column < images[0].getWidth(); ++column) {
                graphics.setClip(images[0].getWidth() + column, 0, 1, images[0].getHeight());
                graphics.drawImage(images[0], 1 + 2 * column, 0, 20);
            }

            // The decoded tileset is only needed to build backImage, so its slot is freed.
            images[0] = null;
            System.gc();
            return 1;
        }
    }

    /**
     * FONT.pak entry 0 holds three blocks. Each block has a glyph count, a map length minus one,
     * three shorts kept in animFrameSets, then one 16-bit code per glyph. animFrames[block][code]
     * is set to the glyph's ordinal, so the map turns a code into a glyph index. byteIndex, digit
     * and diffX are instance fields shared as scratch by the loaders, so a loop over one must not
     * call another loader that reuses it.
     */
    public final void loadFont() {
        animFrames = new short[3][];
        animFrameSets = new short[3][3];
        openPak("/FONT.pak", 0);

        try {
            for (this.byteIndex = 0; this.byteIndex < 3; ++this.byteIndex) {
                this.diffX = (short) ((short) ((resourceStream.read() & 255) << 0 | (resourceStream.read() & 255) << 8));
                animFrames[this.byteIndex] = new short[((resourceStream.read() & 255) | (resourceStream.read() & 255) << 8) + 1];

                for (this.digit = 0; this.digit < 3; ++this.digit) {
                    animFrameSets[this.byteIndex][this.digit] = (short) ((short) ((resourceStream.read() & 255) << 0 | (resourceStream.read() & 255) << 8));
                }

                for (this.digit = 0; this.digit < this.diffX; ++this.digit) {
                    animFrames[this.byteIndex][(short) ((short) ((resourceStream.read() & 255) << 0 | (resourceStream.read() & 255) << 8)) & '\uffff'] = (short) this.digit;
                }
            }
        } catch (Exception e) {
        }

        closePak();
    }

    /**
     * The PROFILE.pak entry holds, in order, 4 attack flags, 4 damage values, four 2-byte
     * animation rows and 13 round bonus bytes. Read errors are swallowed, which can leave later
     * arrays unset.
     */
    public final void loadProfile(int player, int profile) {
        openPak("/PROFILE.pak", 0 + profile);

        try {
            carStates[player].hasAttackFlags = new byte[4];
            resourceStream.read(carStates[player].hasAttackFlags);
            carStates[player].damageTable = new byte[4];
            resourceStream.read(carStates[player].damageTable);
            if (player == 0) {
                // Only player 0's damage is scaled: doubled at difficulty 0, times 1.5 at
                // difficulty 1 with integer division (7 becomes 10), unchanged otherwise. Results
                // are stored back as bytes, so values above 127 wrap.
                for (this.byteIndex = 0; this.byteIndex < 4; ++this.byteIndex) {
                    if (difficulty == 0) {
                        carStates[0].damageTable[this.byteIndex] *= 2;
                    } else if (difficulty == 1) {
                        carStates[0].damageTable[this.byteIndex] = (byte) ((short) (carStates[0].damageTable[this.byteIndex] * 3 / 2));
                    }
                }
            }

            carStates[player].animationTable = new byte[4][2];

            for (this.byteIndex = 0; this.byteIndex < 4; ++this.byteIndex) {
                resourceStream.read(carStates[player].animationTable[this.byteIndex]);
            }

            carStates[player].roundBonus = new byte[13];
            resourceStream.read(carStates[player].roundBonus);
        } catch (Exception e) {
        }

        closePak();
    }

    public static final void releaseProfile(int player) {
        carStates[player].hasAttackFlags = null;
        carStates[player].damageTable = null;
        carStates[player].roundBonus = null;
        if (carStates[player].animationTable != null) {
            for (int row = 0; row < 4; ++row) {
                carStates[player].animationTable[row] = null;
            }
        }

        carStates[player].animationTable = (byte[][]) null;
        System.gc();
    }

    /**
     * The SCRIPT.pak entry is a record count, then four shorts per record. Fields 1–3 of each
     * record are byte lengths, and their sum over all records sizes scriptBytes, which is read
     * right after the table. Field 0 is not counted. Example: records (x, 4, 2, 0) and (y, 1, 1,
     * 1) give 9 bytes.
     */
    public final void loadScript(int player, int script) {
        openPak("/SCRIPT.pak", 0 + script);

        try {
            this.digit = (short) ((short) ((resourceStream.read() & 255) << 0 | (resourceStream.read() & 255) << 8));
            this.diffX = 0;
            carStates[player].scriptTable = new short[this.digit][];

            for (this.byteIndex = 0; this.byteIndex < this.digit; ++this.byteIndex) {
                carStates[player].scriptTable[this.byteIndex] = new short[4];
                carStates[player].scriptTable[this.byteIndex][0] = (short) ((short) ((resourceStream.read() & 255) << 0 | (resourceStream.read() & 255) << 8));
                carStates[player].scriptTable[this.byteIndex][1] = (short) ((short) ((resourceStream.read() & 255) << 0 | (resourceStream.read() & 255) << 8));
                carStates[player].scriptTable[this.byteIndex][2] = (short) ((short) ((resourceStream.read() & 255) << 0 | (resourceStream.read() & 255) << 8));
                carStates[player].scriptTable[this.byteIndex][3] = (short) ((short) ((resourceStream.read() & 255) << 0 | (resourceStream.read() & 255) << 8));
                this.diffX += carStates[player].scriptTable[this.byteIndex][1];
                this.diffX += carStates[player].scriptTable[this.byteIndex][2];
                this.diffX += carStates[player].scriptTable[this.byteIndex][3];
            }

            carStates[player].scriptBytes = new byte[this.diffX];
            resourceStream.read(carStates[player].scriptBytes);
        } catch (Exception e) {
        }

        closePak();
    }

    /**
     * Loads one resource kind for a player and skips it when already present: 0 animation, 1
     * script, 2 profile, 3 main sprite, 4 second sprite. Returns 1 for every known kind and -1
     * otherwise.
     */
    public final int loadResource(int player, int kind) {
        switch (kind) {
            case 0:
                this.byteIndex = carFrames[player];
                this.byteIndex = animIndexMap[this.byteIndex];
                if (animators[player].id == this.byteIndex) {
                    return 1;
                } else {
                    animators[player].load("/ANIM.pak", this.byteIndex);
                    System.gc();
                    return 1;
                }
            case 1:
                if (carStates[player].scriptBytes != null) {
                    return 1;
                } else if (player == 1 && hardMode2) {
                    return 1;
                } else {
                    this.byteIndex = carFrames[player];
                    this.byteIndex = curveTable[this.byteIndex];
                    this.loadScript(player, this.byteIndex);
                    System.gc();
                    return 1;
                }
            case 2:
                if (carStates[player].hasAttackFlags != null) {
                    return 1;
                } else {
                    this.byteIndex = carFrames[player];
                    // Profile entries stop at 6, so higher carFrames values share entry 6.
                    if (this.byteIndex >= 6) {
                        this.byteIndex = 6;
                    }

                    this.loadProfile(player, this.byteIndex);
                    carStates[player].playerIndex = player;
                    System.gc();
                    return 1;
                }
            case 3:
                if (images[9 + player] != null) {
                    return 1;
                } else {
                    this.byteIndex = carFrames[player];
                    this.byteIndex = sprintTable[this.byteIndex];
                    carStates[player].frame.palette = this.unitLevels[player];
                    this.loadSprite("/SPRITE.pak", 9 + player, this.byteIndex, this.unitLevels[player], 3);
                    this.diffX = carFrames[player];
                    // Values 5 and 6 share the grid row sprintTable[5], and values 2 and 4 share
                    // sprintTable[2]. Each player's column points at that player's own slot, 9 or
                    // 10, and the palette becomes the player index. Loading player 1 rewrites both
                    // columns.
                    if (this.diffX != 5 && this.diffX != 6) {
                        if (this.diffX == 2 || this.diffX == 4) {
                            carStates[player].frame.palette = player;
                            this.diffX = sprintTable[2];
                            gridCells[this.diffX][player] = 9 + player;
                            if (player == 1) {
                                this.diffX = sprintTable[2];
                                gridCells[this.diffX][0] = 9;
                                gridCells[this.diffX][1] = 10;
                            }
                        }
                    } else {
                        carStates[player].frame.palette = player;
                        this.diffX = sprintTable[5];
                        gridCells[this.diffX][player] = 9 + player;
                        if (player == 1) {
                            this.diffX = sprintTable[5];
                            gridCells[this.diffX][0] = 9;
                            gridCells[this.diffX][1] = 10;
                        }
                    }

                    System.gc();
                    return 1;
                }
            case 4:
                // && binds tighter than ||. Player 0 loads whenever slot 36 is empty, and player 1
                // only outside hardMode2.
                if (!hardMode2 && images[36 + player] == null || player == 0 && images[36] == null) {
                    this.digit = spriteMapSecond[carFrames[player]];
                    this.diffX = this.unitLevels[player];
                    this.loadSprite("/SPRITE.pak", 36 + player, this.digit, this.diffX, 3);
                }

                return 1;
            default:
                return -1;
        }
    }

    public final int loadSprite(String pakName, int slot, int entry, int palette, int flags) {
        int headerSize;
        int tailSize;
        int paletteSize;
        try {
            // The old image is dropped before decoding so its memory can be collected first.
            if (images[slot] != null) {
                images[slot] = null;
                System.gc();
            }

            openPak(pakName, entry);
            headerSize = (resourceStream.read() & 255) | (resourceStream.read() & 255) << 8;
            tailSize = (resourceStream.read() & 255) | (resourceStream.read() & 255) << 8;
            paletteSize = (resourceStream.read() & 255) | (resourceStream.read() & 255) << 8;
            // The image bytes are rebuilt in audioBuffer as header, palette, tail. The tail is
            // read first, to offset headerSize + paletteSize, which leaves a gap for the chosen
            // palette. Example: header 40, palette 12, tail 300 puts the palette at 40–51 and the
            // tail at 52–351, and 352 bytes are decoded.
            if (resourceStream.read(audioBuffer, 0, headerSize) != headerSize) {
                return -1;
            }

            // the chosen palette is placed between the header and the image data
            if (resourceStream.read(audioBuffer, headerSize + paletteSize, tailSize) != tailSize) {
                return -1;
            }

            int paletteCount;
            if ((paletteCount = (resourceStream.read() & 255) | (resourceStream.read() & 255) << 8) < palette) {
                return -1;
            }

            if (palette != 0) {
                // Palettes are stored back to back after their count, so palette n starts n ×
                // paletteSize bytes in.
                resourceStream.skip((long) (palette * paletteSize));
            }

            if (resourceStream.read(audioBuffer, headerSize, paletteSize) != paletteSize) {
                return -1;
            }
        } catch (Exception e) {
            return -1;
        }

        // The in-memory SPRITE.pak copy stays open so later sprite loads can reset and reuse it.
        if (resourceStream != dataStream) {
            closePak();
        }

        try {
            images[slot] = Image.createImage(audioBuffer, 0, headerSize + paletteSize + tailSize);
            // Flag bit 1 records the slot for this entry and palette in gridCells. With bit 2
            // clear, all four palette columns point at the same slot.
            if ((flags & 1) != 0) {
                gridCells[entry][palette] = slot;
            }

            if ((flags & 1) != 0 && (flags & 2) == 0) {
                for (this.byteIndex = 0; this.byteIndex < 4; ++this.byteIndex) {
                    gridCells[entry][this.byteIndex] = slot;
                }
            }
        } catch (Exception e) {
            return -1;
        }

        System.gc();
        return 1;
    }

    /**
     * Staged loader that does one step per call, so the caller can show progress between steps.
     * Steps 1, 28 and 30 do nothing, and it returns -1 past the last step.
     */
    public final int loadSpriteSet(int step) {
        switch (step) {
            case 0:
                this.clearSprites();
                this.loadStats();
                // cycleCounter starts at -1 and advances on every stage, so hard mode uses
                // tilesets 1, 2, 3, 1, and so on. Otherwise tileset 0 with palette 3 is used.
                int tileSet = 1 + ++cycleCounter % 3;
                if (hardMode) {
                    cameraZoom = tileSet;
                    this.buildTileset(tileSet, 2);
                } else {
                    cameraZoom = 0;
                    this.buildTileset(0, 3);
                }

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
                // Twelve effects share one animator and start on frames 0–3 in turn, so neighbours
                // are out of step. effects needs at least 14 entries.
                for (this.byteIndex = 0; this.byteIndex < 12; ++this.byteIndex) {
                    effects[this.byteIndex].pak = defaultAnimator;
                    effects[this.byteIndex].setAnimation(0);
                    effects[this.byteIndex].jumpToFrame(this.byteIndex % 4);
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
     * A TEXT.pak entry is a line count, one length per line, then the bytes of each line. If
     * reading fails, lines not yet read stay null.
     */
    public static final byte[][] loadTextBlock(int block) {
        byte[][] lines = (byte[][]) null;
        openPak("/TEXT.pak", block);

        try {
            int count;
            lines = new byte[count = (short) ((short) ((resourceStream.read() & 255) << 0 | (resourceStream.read() & 255) << 8))][];
            short[] lengths = new short[count];

            int index;
            for (index = 0; index < count; ++index) {
                lengths[index] = (short) ((short) ((resourceStream.read() & 255) << 0 | (resourceStream.read() & 255) << 8));
            }

            for (index = 0; index < count; ++index) {
                byte[] line = new byte[lengths[index]];
                resourceStream.read(line);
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
     * Frees stage data: image slots 0 and 8–35, both players' scripts, profiles and animators,
     * then the audio players. Slots 1–7 and 36 upward are kept.
     */
    public static final void unloadStage() {
        for (int slot = 8; slot <= 35; ++slot) {
            images[slot] = null;
        }

        images[0] = null;
        images[9] = null;
        images[10] = null;
        currentImage = null;
        carStates[0].scriptBytes = null;
        carStates[0].scriptTable = (short[][]) null;
        carStates[1].scriptBytes = null;
        carStates[1].scriptTable = (short[][]) null;
        releaseProfile(0);
        releaseProfile(1);
        animators[0].release();
        animators[1].release();
        soundReady();
        closePlayers();
        System.gc();
    }

    /**
     * Reads SPRITE.pak once into a 62000-byte array. While that copy is held, openPak serves
     * SPRITE.pak from memory.
     */
    public static final void openSpritePak() {
        if (dataStream == null) {
            try {
                resourceStream = "".getClass().getResourceAsStream("/SPRITE.pak");
                byte[] data = new byte[62000];
                resourceStream.read(data);
                dataStream = new ByteArrayInputStream(data);
                resourceStream.close();
                resourceStream = null;
                System.gc();
            } catch (Exception e) {
            }

        }
    }

    /**
     * After this, SPRITE.pak is read from the resource file again.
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
                // With no mark set, reset() on a ByteArrayInputStream goes back to the start of
                // the cached SPRITE.pak copy.
                resourceStream.reset();
            }

            int base = 0;
            // This compares references, not contents. String literals are interned, so repeated
            // calls with the same literal reuse the cached table. Only one pak's table is held at
            // a time, and opening a different pak overwrites it.
            if (pakName != currentPak) {
                currentPak = pakName;
                lapSplit = (resourceStream.read() & 255) | (resourceStream.read() & 255) << 8;
                // The header is a 2-byte little-endian entry count, then one 4-byte little-endian
                // offset per entry, so its size is 2 + 4 × count.
                pakHeaderSize = 2 + (lapSplit << 2);

                for (int index = 0; index < lapSplit; ++index) {
                    pakOffsets[index] = (int) (resourceStream.read() & 255) << 0 | (int) (resourceStream.read() & 255) << 8 | (int) (resourceStream.read() & 255) << 16 | (int) (resourceStream.read() & 255) << 24;
                    if (index != 0) {
                        // A size is the gap to the next offset, so only entries 0 to count-2 get
                        // one here. The last entry's slot keeps whatever it held before.
                        pakSizes[index - 1] = pakOffsets[index] - pakOffsets[index - 1];
                    }
                }
            } else {
                // header already read once, so the fresh stream must skip it too
                base = pakHeaderSize;
            }

            // Table offsets count from the end of the header. On the first open the header has
            // just been read, so base is 0. A reopened stream starts at byte 0 and must also pass
            // the header. Example: 10 entries give a 42-byte header, so entry offset 100 means
            // skipping 142 bytes.
            int remaining = base + pakOffsets[entry];
            byte[] scratch = new byte[1024];

            // The stream is moved forward by reading into a small scratch buffer in 1024-byte
            // chunks instead of one buffer the size of the gap.
            for (; remaining > 1024; remaining -= 1024) {
                resourceStream.read(scratch, 0, 1024);
            }

            if (remaining > 0) {
                resourceStream.read(scratch, 0, remaining);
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

    /**
     * Clears slots 0–43 and drops the array itself, so images must be recreated before any later
     * sprite load.
     */
    public final void clearSprites2() {
        for (this.loopIndex = 0; this.loopIndex < 44; ++this.loopIndex) {
            images[this.loopIndex] = null;
        }

        images = (Image[]) null;
        System.gc();
    }

    /**
     * Reads a BGM.pak entry into memory using the size openPak computed, then builds a realized
     * MIDI player for it. Any error leaves the slot empty.
     */
    public static final void loadBgm(int track) {
        if (track >= 0 && track <= 5) {
            if (musicPlayers == null) {
                musicPlayers = new Player[5];
            }

            try {
                openPak("/BGM.pak", track);
                byte[] data = new byte[pakSizes[track]];
                resourceStream.read(data);
                closePak();
                ByteArrayInputStream stream = new ByteArrayInputStream(data);
                musicPlayers[track] = Manager.createPlayer(stream, "audio/midi");
                musicPlayers[track].realize();
            } catch (Exception e) {
            }

        }
    }

    /**
     * Same as loadBgm, for SFX.pak entries played as WAV.
     */
    public static final void loadSfx(int sound) {
        if (sound >= 0 && sound <= 9) {
            if (sfxPlayers == null) {
                sfxPlayers = new Player[9];
            }

            try {
                openPak("/SFX.pak", sound);
                byte[] data = new byte[pakSizes[sound]];
                resourceStream.read(data);
                closePak();
                ByteArrayInputStream stream = new ByteArrayInputStream(data);
                sfxPlayers[sound] = Manager.createPlayer(stream, "audio/x-wav");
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
        // Music plays only when isTimeAttack is set, and a track is loaded on first use.
        if (isTimeAttack && track >= 0 && track < 5) {
            if (musicPlayers == null || musicPlayers[track] == null) {
                loadBgm(track);
            }

            try {
                boolean ready = soundReady();
                musicPlayers[track].prefetch();
                ((VolumeControl) musicPlayers[track].getControl("VolumeControl")).setLevel(100);
                // The loop count is applied only when soundReady returns true.
                if (ready) {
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
            // State 400 is Player.STARTED.
            if (musicPlayers == null || musicPlayers[4] == null || musicPlayers[4].getState() != 400) {
                // Effects also require firstOptionOn.
                if (firstOptionOn && sound >= 0 && sound < 9) {
                    try {
                        soundReady();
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

    public static final boolean soundReady() {
        return stopPlayers(true, true);
    }
}
