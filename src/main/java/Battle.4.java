import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class Battle extends Canvas
  implements Runnable {

//------------------------------------------------------------------------------

  public static boolean      paused = false;
  public static boolean      muted = false;

  public static short[][]    animFrames;
  public static short[][]    animFrameSets;

  public static byte[][]     textTable;

  public static int          resultKind;

  public static boolean      bgAlive = false;

  public static Image        backImage = null;
  public static Image[]      images = null;

  public static Graphics     g = null;

//------------------------------------------------------------------------------

  public static int          blinkTick = 0;
  public static int          frameCounter = 0;
  public static int          animCounter = 0;
  public static int          menuLevel = 0;

  public static boolean      blinkPhase = true;

  public static String       currentText;

  public static int          exitType = 0;

  public static Sprite       drawLayer = new Sprite();
  public static Sprite       effectLayer = new Sprite();
  public static Sprite       dialogPanel = new Sprite();

  public int                 pendingX;

  public static int[]        carFrames = new int[2];

  public static boolean      touchLock = false;

  public static int          speedDrop = 0;
  public static int          speedWarn = 0;
  public static int          lastState = 0;
  public static int          panX;
  public static int          panY;
  public static int          frameDelay;
  public static int          gameMode = 0;

  public int                 prevKey = -1;

  public static int          confirmKey = 0;

  public int                 choice = 0;
  public int                 cursorCol = 0;

  public static boolean      hasItem = false;

  public static int          hoverIndex = -1;
  public static int          prevHover = -1;

  public static int[]        savedPicks = new int[2];

  public byte                unlockFlags = 3;

//------------------------------------------------------------------------------

  public static int          cellWidth = 0;
  public static int          cellHeight = 0;
  public static int          gridX = 0;
  public static int          gridY = 0;
  public static int          gridSize = 0;
  public static int          cursorLine = 0;

  public static boolean      canAct = false;
  public static boolean      hasBonus = false;

  public static byte[][]     menuLayout = {{0, 1, 2, 3, 4}, {0, 5}, {0, 6, 7}, {8, 9}};

  public static Sprite[]     nums;

  public static int          cameraX = 0;
  public static int          themeIdx = 0;

  public static boolean      isTimeAttack = false;
  public static boolean      firstOptionOn = false;

  public static Player[]     musicPlayers;
  public static Player[]     sfxPlayers;

  // wrapped output text and the buffer for the line being built
  public static byte[]       finalText;
  public static byte[]       unformattedText;

  public static int          outLength;

  public static long         animTick2;

  public static int          jsStatus;

  public int                 byteIndex;
  public int                 digit;
  public int                 pickedValue;
  public int                 cursorTemp;

  public static byte         screenMode;

//----------- Effects -------------------------------------------------------------
  public boolean             highlightFlag;
//---------------------------------------------------------------------------------

  public static final boolean stopPlayers(boolean isEffect, boolean isMusic)
  {
    // Each stop and deallocate has its own try, so one failing player does not halt the loop. The
    // state is read again after stop. The outer catch returns false, for example when an array has
    // fewer than 5 music or 9 effect slots.
    try
    {
      if (isMusic && (musicPlayers != null))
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

      if (isEffect && (sfxPlayers != null))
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

  /**
   * Only music players that are not started are closed and set to null, so later calls skip them.
   * A started player stays open and referenced, and effect players are not touched.
   */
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
  // Word-wraps text into 'finalText', setting 'outLength'.
  // 'maxWidth' = maximum allowed width of each line.
  // 'maxY'     = maximum height; wrapping stops after maxY / line height lines.
  public static final void wrapText(byte[] unwrappedText, int fontIdx, int maxWidth, int maxY) {
    // load format information
    short[] charIds = animFrames[fontIdx],
            dummy   = animFrameSets[fontIdx];

    int     currentWidth = 0, numWords = 0,
            wordWidth = 0, spaceGapWidth = 0, wordStart = 0, bufIndex = 0;
    effectLayer.setAnimation(fontIdx);
    // Turns the pixel height limit into a line count. With a line height of 12, a maxY of 60
    // allows 5 lines. In the font table, entry 0 is the gap after each glyph, entry 1 the line
    // height and entry 2 the width of a space.
    maxY = maxY / dummy[1];//interline

    // split text into lines
    outLength = 0;
    for (int i = 0; i < unwrappedText.length; i++) {
      // scan through word (or spaces)
      int vec_range = i;
      if (i < unwrappedText.length && unwrappedText[vec_range] == ' ') {
        spaceGapWidth = 0;
        while (vec_range < unwrappedText.length && unwrappedText[vec_range] == ' ')
        {
          spaceGapWidth += dummy[2];
          vec_range++;
        }
      } //if
      if (vec_range < unwrappedText.length && unwrappedText[vec_range] != ' '
          && unwrappedText[vec_range] != '\n') {
        wordWidth = 0; wordStart = vec_range;
        while (vec_range < (unwrappedText.length) && unwrappedText[vec_range] != ' '
            && unwrappedText[vec_range] != '\n')
        {
          // Bytes at or above the glyph table size add no width. Masking with 0xFF makes bytes 128
          // to 255 positive indices.
          if (((unwrappedText[vec_range]) & 0xFF) < charIds.length) {
            effectLayer.selectSeq(charIds[(unwrappedText[vec_range]) & 0xFF]);
            wordWidth += (effectLayer.frameWidth + dummy[0]);
          }
          vec_range++;
        } //while
      } //if
      // does word fit on current line?
      if (wordWidth + spaceGapWidth + currentWidth <= maxWidth) {
        // add word
        currentWidth = currentWidth + wordWidth + spaceGapWidth;
        spaceGapWidth = 0; wordWidth = 0;
        for (int k = i; k < vec_range; k++)
        {
            unformattedText[bufIndex++] = unwrappedText[k];
        } //for
        // Leaves the index one before the next unscanned byte, so the loop increment resumes
        // there.
        if (vec_range < (unwrappedText.length))
          i = vec_range - 1;
      } //if

      if (wordWidth + spaceGapWidth + currentWidth > maxWidth || vec_range == unwrappedText.length
          || unwrappedText[vec_range] == '\n') {

          if (bufIndex != 0) {
            // The line buffer is copied out up to its first zero byte, so it must start all zero
            // and hold at least 256 bytes. It is zeroed again after each copy. A zero byte inside
            // the text ends that line early.
            for (int k = 0; unformattedText[k] != 0; k++)
            {
              finalText[outLength++] = unformattedText[k];
            }
            for (int k = 0; k < 256; k++) {
              unformattedText[k] = (byte)0;
            } //for
          // A word that overflowed is scanned again from its first byte on the next line, which
          // drops the spaces before it. Otherwise the index lands on the newline, and the loop
          // increment steps past it.
          if ((wordWidth + spaceGapWidth + currentWidth) > maxWidth)
            i = wordStart - 1;
          else i = vec_range;
          spaceGapWidth = 0;
          wordWidth= 0; bufIndex = 0;}
          else i = vec_range;

          // No newline is appended after the final line.
          if (i < (unwrappedText.length) - 1)
          finalText[outLength++] = '\n';
        currentWidth = 0;
        numWords++;
        // This counts emitted lines, not words. Once the limit is reached the rest of the input is
        // dropped. finalText is not cleared, so only its first outLength bytes are valid.
        if(numWords == maxY)
        {
              return;
          } //if
      } //if
    } //for
  } //wrapText

//------------------------------------------------------------------------------

  // Returns the width of the string (in pixels) when drawn using the indicated font.
  public static final int measureText(String text, int fontIdx) {
    // String.getBytes uses the platform default encoding, so a character outside ASCII may become
    // several bytes.
    return measureBytes(text.getBytes(), fontIdx);
  } //measureText

//------------------------------------------------------------------------------

  // Returns width of a byte string (in pixels) when drawn using the indicated font.
  public static final int measureBytes(byte[] charIdsText, int fontIdx) {
    int remainingWidth = 0;

    // load format information
    short[] src_ts_c_i_ids = animFrames[fontIdx],
            src_ts_c_wid   = animFrameSets[fontIdx];

    int charId;
    for(int i = 0; i<charIdsText.length; i++) {

      if(( (charId = (charIdsText[i] & 0xff)) < src_ts_c_i_ids.length))
      {
        if (charId == ' ') {
          remainingWidth += src_ts_c_wid[2];
        } else {
          effectLayer.setAnimation(fontIdx);
          effectLayer.selectSeq(animFrames[fontIdx][charId]);
          remainingWidth +=
            (effectLayer.frameWidth + src_ts_c_wid[0]);
        } //if
      } //if
    } //for

    // The gap after the last glyph is taken off. Two 5-pixel glyphs with a 1-pixel gap give 6 + 6
    // - 1 = 11, and an empty string gives minus the gap. A space only counts as a space when the
    // glyph table is longer than its code.
    return remainingWidth - src_ts_c_wid[0];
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
      short[] charList  = animFrames[fontIdx], charWidths = animFrameSets[fontIdx];
      int   lineWidth = 0,
        remainingWidth, Height = charWidths[1], destX = x, destY = y;

      // calculate height and width of the first line
      effectLayer.setAnimation(fontIdx);
      // Only the first line's width is summed, because Height stays at one line until the first
      // newline. Height still grows by one line for each newline, so bottom and centre alignment
      // use the height of the whole block.
      for (int i = 0; i < length; i++) {
        if (((text[i] & 0xff)) < charList.length) {
          if ((text[i] & 0xff) == '\n') {
            Height += charWidths[1];
          }
          else if (Height == charWidths[1]) {
            if ((text[i] & 0xff) == ' ') {
              lineWidth += charWidths[2];
            } else {
              effectLayer.selectSeq(charList[(text[i] & 0xff)]);
              lineWidth += (effectLayer.frameWidth + charWidths[0]);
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
        destY = destY - Height;
      } else if ((justType & Graphics.VCENTER) != 0) {
        destY = destY - (Height >> 1);
      }

      // draw each letter
      for (int i = 0; i < length; i++) {

        // The size check comes first, so a newline is only honoured when the glyph table has more
        // than ten entries. Bytes past the table are skipped without moving the pen.
        if (((text[i] & 0xff)) < charList.length) {
          if((text[i] & 0xff) == ' ') {
            destX    += charWidths[2]; continue;
          }
          // Each later line starts again at x and is aligned on its own width, measured up to the
          // next newline.
          if ((text[i] & 0xff) == '\n') {
            destX = x;
            remainingWidth = 0;

            // width of the next line
            for (int mark = i+1; mark < length; mark++) {
              if (((text[mark] & 0xff)) < charList.length) {
                if ((text[mark] & 0xff) == '\n') break;
                if ((text[mark] & 0xff) == ' ') {
                  remainingWidth += charWidths[2]; continue;
                }
                effectLayer.selectSeq (charList[(text[mark] & 0xff)]);
                remainingWidth += (effectLayer.frameWidth +charWidths[0]);
              }
            }
            // align in X dimension
            if ((justType & Graphics.RIGHT) != 0) {
              destX = (destX - remainingWidth)+1;
            } else if ((justType & Graphics.HCENTER) != 0) {
              destX = destX - (remainingWidth >> 1);
            }
            destY    += charWidths[1];
            continue;
          }
          effectLayer.selectSeq (charList[(text[i] & 0xff)]);
          effectLayer.drawFrame (destX, destY, false);
          destX += effectLayer.frameWidth + charWidths[0];
        }//endif
    }//for
  } //drawAligned

  //------------------------------------------------------------------------------

  // Set the theme colour
  public final void setThemeColor() {
    // A themeIdx outside 0 to 3 leaves the current colour unchanged.
    switch (themeIdx) {
      case 0:
        g.setColor(0xAB1601);
        break;
      case 1:
        g.setColor(0xE5503B);
        break;
      case 2:
        g.setColor(0x871201);
        break;
      case 3:
        g.setColor(0x781407);
        break;
    } //switch
  } //setThemeColor

//------------------------------------------------------------------------------

  public final void drawMenuScreen() {

    g.setClip(0, 0, 128, 160);
    g.setColor(0);
    g.fillRect(0, 0, 128, 160);
    g.setClip(0, 0, 128, 160);
    drawBytes(textTable[34], 0, 64, 12, Graphics.VCENTER | Graphics.HCENTER);

    g.setClip(0, 17, 128, 126);
    setThemeColor();
    g.fillRect(0, 17, 128, 22);
    g.drawImage(backImage, cameraX, 39, Graphics.TOP | Graphics.LEFT);

    drawLayer.setAnimation(9);
    // first draw every character
    for (byteIndex = 0; byteIndex < 8; byteIndex++) {
      // Entries 5 and 6 use palette 3 while their pending bits 1 and 2 are set. In gameMode 1, an
      // entry whose jsStatus bit is set uses palette 2 instead, except on screenMode 9.
      if( ((byteIndex == 5) &&(unlockFlags & 1)!=0)||
          ((byteIndex == 6) &&(unlockFlags & 2)!=0))
        drawLayer.palette  = 3;
      else
        drawLayer.palette  = 0;
      if(gameMode == 1 && ((jsStatus & (1<<byteIndex))!= 0)&&screenMode != 9)
      {
        drawLayer.palette    = 2;
      }

      drawLayer.jumpToFrame(byteIndex);

      drawLayer.drawFrame(63, -7, false);
    } //for

    drawLayer.palette    = 0;
    //ground
    drawLayer.setAnimation(7);
    drawLayer.drawFrame(64, 172, false);
    if(screenMode == 9)
    byteIndex = choice;
    else byteIndex = carFrames[0];
    drawLayer.setAnimation(10);
    drawLayer.jumpToFrame(byteIndex);
    animTick2++;
    // On screenMode 9 this frame shows for two ticks out of every four.
    if(animTick2%4 < 2 || screenMode != 9) drawLayer.drawFrame(64, -6, false);
    if (gameMode == 4) {
      byteIndex = 11;
    } else {
      byteIndex = 12;
    }
    drawLayer.setAnimation(byteIndex);
    if(screenMode == 9)
    byteIndex = 0;
    else byteIndex = choice;
    drawLayer.jumpToFrame(byteIndex);
     if(animTick2%4 < 2 ||
            screenMode != 10 || digit > 1 || (gameMode != 5 && gameMode != 1))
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

    if(choice != 7) {
      cursorTemp = choice;
    } else if(blinkPhase) {
      // cycle through the available characters
      cursorTemp = (cursorTemp == 6 ? 0 : cursorTemp + 1);
      if(cursorTemp == 5 && (unlockFlags & 1)!=0)
        cursorTemp++;
      if(cursorTemp == 6 && (unlockFlags & 2)!=0)
        cursorTemp=0;
      if(gameMode == 1 && jsStatus != 0)
      {
        byteIndex = 0;
        // byteIndex caps the search at 7 steps, so it ends even when every entry is excluded.
        while(byteIndex < 7 &&
              ((((jsStatus & (1 << cursorTemp)) != 0) && screenMode != 9)||
               (cursorTemp == 6 && (unlockFlags & 2)!=0)||
               (cursorTemp == 5 && (unlockFlags & 1)!=0)))
        {
          cursorTemp = (cursorTemp + 1)%7;
          byteIndex++;
        }
      }
    } //if
    drawLayer.setAnimation(8);
    if(screenMode == 9)
    byteIndex = cursorTemp;
    else byteIndex = carFrames[0];
    drawLayer.jumpToFrame(byteIndex);
    drawLayer.drawFrame(64, 168, false);

    if(screenMode == 9)
    digit = 0;
    else digit = cursorTemp;
    // drawLayer is shared, so facingRight is set back to true after the mirrored draw.
    drawLayer.facingRight = false;
    drawLayer.jumpToFrame(digit);
    drawLayer.drawFrame(64, 168, false);
    drawLayer.facingRight = true;

    drawBytes(textTable[35+byteIndex], 0, 4, 107, Graphics.BOTTOM | Graphics.LEFT);

    drawBytes(textTable[35+digit], 0, 122, 107, Graphics.BOTTOM | Graphics.RIGHT);

    // Twelve digit sprites, at x 8, 18 and so on up to 118.
    for(byteIndex = 0;byteIndex < 12; byteIndex++)
      {
        digit = 8+10*byteIndex;
        nums[byteIndex].drawFrame(digit, 157, false);
      }
    drawMenuOverlay(18, 84);
  } //drawMenuScreen

//------------------------------------------------------------------------------

  // Draws the shared menu background with the title text
  public final void drawTitleScreen() {
    g.setClip(0, 0, 128, 160);
    g.setColor(0);
    g.fillRect(0, 0, 128, 160);
      switch(screenMode)
      {
        case 6 : drawBytes(textTable[154], 0, 64, 5, Graphics.TOP | Graphics.HCENTER);
        break;
        case 7:
        case 58 : drawText(currentText, 0, 64, 5, Graphics.TOP | Graphics.HCENTER);
        break;
        default:
        break;
      }

    g.setClip(0, 17, 128, 126);
    setThemeColor();
    g.fillRect(0, 17, 128, 22);
    g.drawImage(backImage, cameraX, 39, Graphics.TOP | Graphics.LEFT);
    // The clip is reset to the full screen so the digit row below y 143 can be drawn.
    g.setClip(0, 0, 128, 160);

      for (byteIndex = 0;byteIndex < 12; byteIndex++)
      {
        digit = 8+10*byteIndex;
        nums[byteIndex].drawFrame(digit, 157, false);
      }

      g.setColor(0);
      g.fillRect(0, 143, 128, 17);
  } //drawTitleScreen

//------------------------------------------------------------------------------

  public final void drawOptionsMenu()
  {
    drawTitleScreen();
    animCounter++;
    for (int v = 0; v < 9; v++)
    {
      // choice is the first text index shown. Nine consecutive entries are listed, and cursorCol
      // picks the highlighted row.
      int num = 0 + choice+v;
      int w = measureText(new String(textTable[num]), 1);
      if (v == cursorCol) {
        // blinking arrows on both sides of the selected line
        drawLayer.setAnimation(6);
        // Frame 0 shows for two ticks in every five, frame 1 for the other three. For a 40-pixel
        // line the arrows land at x 19 and 111.
        drawLayer.jumpToFrame(blinkTick%5 < 2 ? 0 : 1);
          drawLayer.facingRight = true;
          drawLayer.drawFrame((128-w-50)/2, 25+12*v-6, false);
          drawLayer.facingRight = false;
          drawLayer.jumpToFrame(blinkTick%5 < 2 ? 0 : 1);
          drawLayer.drawFrame((128+w+50)/2+2, 25+12*v-6, false);
          drawLayer.facingRight = true;
      }
      // Draw the text
      drawBytes(textTable[num], 1, 64, 25+12*v, Graphics.VCENTER|Graphics.HCENTER);
    } //for
  }

  public final void drawIngameMenu()
  {
  	exitSubScreen();

  	// For menuLevel 0 to 3 this gives 18, 10, 6 and 4 cells per side. A negative level counts as
  	// 0.
  	gridSize = (2 << (3-(menuLevel<0?0:menuLevel)))+2;
    dialogPanel.setAnimation(7);
    dialogPanel.selectSeq(0);
    cellWidth = dialogPanel.frameWidth;
    cellHeight = dialogPanel.frameHeight;
  	gridX = (128-gridSize*cellWidth)/2;
  	gridY = (118-gridSize*cellHeight)/2+29+0+14-15;
    g.setClip(0, 0, 128, 160);

    // Draw the 2D grid of boxes
    for (int outerRadius = 0; outerRadius < gridSize-0; outerRadius++)
      for (int w = 0; w < gridSize; w++) {
        dialogPanel.drawFrame(gridX+w*cellWidth, gridY+outerRadius*cellHeight, false);
    }

    // Text, cursor and soft keys are drawn only at the top level. Rows are 13 pixels apart from y
    // 50, and the arrow y uses the same step.
    if (menuLevel <= 0)
    {
        drawBytes(textTable[150], 1, 27, 50, Graphics.TOP | Graphics.LEFT);
        drawBytes(textTable[151], 1, 27, 63, Graphics.TOP | Graphics.LEFT);
        drawBytes(textTable[firstOptionOn ? 156 : 157], 1, 89, 63, Graphics.TOP | Graphics.LEFT);
        drawBytes(textTable[152], 1, 27, 76, Graphics.TOP | Graphics.LEFT);
        drawBytes(textTable[isTimeAttack ? 156 : 157], 1, 89, 76, Graphics.TOP | Graphics.LEFT);
        drawBytes(textTable[153], 1, 27, 89, Graphics.TOP | Graphics.LEFT);
        drawBytes(textTable[hasItem ? 156 : 157], 1, 89, 89, Graphics.TOP | Graphics.LEFT);
        drawBytes(textTable[154], 1, 27, 102, Graphics.TOP | Graphics.LEFT);
        drawBytes(textTable[155], 1, 27, 115, Graphics.TOP | Graphics.LEFT);
      g.setColor(0xFFFFFF);
        g.drawRect(gridX, gridY, gridSize*cellWidth+1, gridSize*cellHeight+1);

        //Draw the arrow on the cursor position
        drawDirectionArrow(15, 49+cursorLine*13+7);
      // Rows 1 to 3 are the toggles, and only they get arrows on both sides of their value.
      if(cursorLine <= 3 && cursorLine >= 1)
      {
        //Repeat around the value of the selected option
        g.setColor(0xFFFFFF);
        highlightFlag = true;
        drawDirectionArrow(86-2*(blinkTick%5 < 2 ? 0 : 1), 49+cursorLine*13+7);
        highlightFlag = false;
        // k first holds a text index, 156 when the option is set and 157 when not. It is then
        // replaced by that text's width, which places the right arrow after the value.
        int k = 0;
        switch(cursorLine)
        {
          case 1: k = firstOptionOn ? 156 : 157; break;
          case 2: k = isTimeAttack ? 156 : 157; break;
          case 3: k = hasItem ? 156 : 157; break;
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

        g.setColor(0xFFFFFF);
        drawDirectionArrow(92+k+2*(blinkTick%5 < 2 ? 0 : 1), 49+cursorLine*13+7);
      }
    clearSoftKeys(true, true);
      }
  }

  public final void drawTrainingMenu()
  {
  	exitSubScreen();

  	gridSize = (2 << (3-(menuLevel<0?0:menuLevel)))+2;
    dialogPanel.setAnimation(7);
    dialogPanel.selectSeq(0);
    cellWidth = dialogPanel.frameWidth;
    cellHeight = dialogPanel.frameHeight;
    gridX = (128-gridSize*cellWidth)/2;
    gridY = (118-(gridSize-2)*cellHeight)/2+29+20;
    g.setClip(0, 0, 128, 160);

    // Draw the 2D grid of boxes
    for (int outerRadius = 0; outerRadius < gridSize-5; outerRadius++)
      for (int w = 0; w < gridSize+3; w++) {
        dialogPanel.drawFrame(gridX+w*cellWidth-10, gridY+outerRadius*cellHeight-11, false);
    }

    if (menuLevel <= 0)
    {
        //Title
        drawBytes(textTable[198], 1, 64, (gridY-3+29+0)/2-5, Graphics.VCENTER | Graphics.HCENTER);
        drawBytes(textTable[150], 1, 11, 56, Graphics.TOP | Graphics.LEFT);
        // savedPicks[0] selects a menuLayout row, 0 to 3. savedPicks[1] must fall within that
        // row's 5, 2, 3 or 2 entries. The value found picks its text from index 175 on.
        byteIndex = savedPicks[0];
        digit = savedPicks[1];
        pickedValue = menuLayout[byteIndex][digit];
        drawBytes(textTable[169], 1, 11, 69, Graphics.TOP | Graphics.LEFT);
        drawBytes(textTable[171+byteIndex], 1, 112, 69, Graphics.TOP | Graphics.RIGHT);
        drawBytes(textTable[170], 1, 11, 82, Graphics.TOP | Graphics.LEFT);
        drawBytes(textTable[175+pickedValue], 1, 112, 82, Graphics.TOP | Graphics.RIGHT);
        drawBytes(textTable[154], 1, 11, 95, Graphics.TOP | Graphics.LEFT);
        drawBytes(textTable[155], 1, 11, 108, Graphics.TOP | Graphics.LEFT);
      g.setColor(0xFFFFFF);
        g.drawRect(gridX-9, gridY-11, gridSize*cellWidth+17, (gridSize-2)*cellHeight-18);

        //Draw the arrow on the cursor position
        drawDirectionArrow(3, 55+cursorLine*13+7);
      if(cursorLine <= 2 && cursorLine >= 1)
      {
        //Repeat around the value of the selected option
        int k = 0;
        switch(cursorLine)
        {
          case 1: k = 171+byteIndex; break;
          case 2: k = 175+pickedValue; break;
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

        g.setColor(0xFFFFFF);
        highlightFlag = true;
        // Values are right-aligned at x 112, so the left arrow sits at 111 minus the value width
        // and the right arrow at a fixed 115.
        drawDirectionArrow(111-k-(2*(blinkTick%5 < 2 ? 0 : 1)), 55+cursorLine*13+7);
        highlightFlag = false;
        g.setColor(0xFFFFFF);
        drawDirectionArrow(115+(2*(blinkTick%5 < 2 ? 0 : 1)), 55+cursorLine*13+7);
      }
    clearSoftKeys(true, true);
      }
  }

  // Updates the unlock flags for the chosen entry and returns the text index of the unlocked item, or -1
  public final byte applyMenuChoice()
  {
        int reward = -1;
      // Bits 1 and 2 are pending unlocks, giving text 55, 56, or 57 for both. A reward moves them
      // to bits 4 and 8, which drawMenuScreen shows as extra frames.
      if (prevKey == 0)
        {
          if ((unlockFlags & 1) != 0)
            reward = 55;
            // 0x40 is set whether or not bit 1 was set. A later prevKey of 1 can then award only
            // bit 2.
            unlockFlags |= 0x40;
      } else if (prevKey == 1) {
        if ((unlockFlags & 0x40) != 0) {
          if ((unlockFlags & 2) != 0) {
            reward = 56;
          }
        } else if ((unlockFlags & 1) != 0) {
            reward = 55;
          }
        unlockFlags |= 0x20;
      } else if (prevKey == 2) {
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
    // With a prevKey other than 0 to 2, including the -1 set by resetState, no flag changes and -1
    // is returned, yet the stats are saved on every call.
    saveStats();
  // Every result (-1, 55, 56, 57) fits in a byte.
  return (byte)reward;
  }

  public final void resetState() {
    touchLock = false;
    canAct = false;
    confirmKey = 0;
    prevHover = -1;
    hoverIndex = -1;
    hasBonus = false;
    prevKey = -1;
  }
} //class Battle
