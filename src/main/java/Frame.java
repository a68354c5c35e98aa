/**
 * Plays one animation of an AnimPack, which must be in pak before any call. setAnimation picks the
 * animation's frame range, and loadFrame decodes the current frame's sprite, part range and
 * duration. drawFrame draws each visible part of that sprite and then advances timing. Modules of
 * kind 2 and 3 are not drawn; they are recorded as body and attack boxes. Facing and the frame's
 * flip bits combine into a mirror index into Battle.regionTransforms.
 */
public final class Frame {

   
   
   public AnimPack pak=null;
   public boolean ended=false, runsDuringFreeze=false, facingRight=true;
   /**
    * Working values are shared between drawFrame and loadFrame; anchor holds an image slot, a
    * graphics anchor or an attack type, depending on the step.
    */
   public int animIndex, framesAdvanced, frameIndex, frameLimit, firstPart, endPart, moduleIndex, spriteId, partIndex, elapsed, duration, mirror, frameFlip, imageId, palette=0, frameWidth, frameHeight, drawX, drawY, halfWidth, halfHeight, anchor, prevFrame=0;
   /**
    * Boxes store centre x, centre y and half sizes, with three slots each, so one sprite can hold
    * at most three boxes of each kind.
    */
   public short bodyBoxCount=0, attackBoxCount=0, bodyBoxX[]=new short[3], bodyBoxY[]=new short[3], bodyBoxHalfW[]=new short[3], bodyBoxHalfH[]=new short[3], attackBoxX[]=new short[3], attackBoxY[]=new short[3], attackBoxHalfW[]=new short[3], attackBoxHalfH[]=new short[3], attackBoxType[]=new short[3]; 
   /**
    * Modules whose moduleData byte 5 equals either entry are skipped. The value -1 matches nothing
    * because that byte is read as 0 to 255.
    */
   public int hiddenTags[]=new int[2];    
   
   /**
    * Both tags start at -1, so every module is drawn until a caller sets a tag.
    */
   public Frame()
   {
       hiddenTags[0]=-1;
       hiddenTags[1]=-1;
   }
   
      
   /**
    * Record sizes are 4 bytes per partData entry, 6 bytes per moduleData cell and 5 bytes per
    * animFrameData frame.
    */
   public final void drawFrame(int x, int y, boolean doScroll)
   { 
      // prevFrame keeps the frame being drawn before timing can move frameIndex.
      prevFrame=frameIndex;
      // Counts restart on every call, so the boxes describe only the frame just drawn.
      bodyBoxCount=0; attackBoxCount=0;
      for(partIndex=firstPart; partIndex<endPart; partIndex++)
      {
         // The part's bytes 0 and 1, low byte first, give a 13-bit module index, and the top 3
         // bits of byte 1 are its mirror bits: bytes 0x05, 0x21 give module 261 and mirror 1.
         moduleIndex = (pak.partData[partIndex*4] & 0xFF | (pak.partData[(partIndex*4)+1] & 0xFF) << 8) & 0x1FFF;
         drawX=0;
         
         if( (pak.moduleData[(moduleIndex*6)+5] & 0xFF) !=hiddenTags[0] && (pak.moduleData[(moduleIndex*6)+5] & 0xFF) !=hiddenTags[1] )
         {
            // Bit 0 of the frame flags flips horizontally and bit 1 flips vertically.
            frameFlip = (pak.animFrameData[(frameIndex * 5)+1] & 0xFF) >> 5;
            mirror = (pak.partData[(partIndex*4)+1] & 0xFF) >> 5;
  
            // Offsets are signed bytes: the frame offset plus the part offset.
            drawX = (int)pak.animFrameData[(frameIndex * 5)+3] + (int)pak.partData[(partIndex * 4)+2];
            drawY = (int)pak.animFrameData[(frameIndex * 5)+4] + (int)pak.partData[(partIndex * 4)+3];
            
            // Facing left toggles the horizontal flip, so a frame that is already flipped is drawn
            // unflipped.
            if(facingRight==false){
               if((frameFlip & 1) == 0)
                  frameFlip |= 1;
               else
                  frameFlip &= ~1;
            }
   
            // Each flip negates one coordinate and toggles the matching mirror bit; mirror stays
            // an index from 0 to 7.
            if((frameFlip & 2) != 0)
            {
               drawY = -drawY;
               if((mirror & 2) != 0)  
                  mirror &= ~2;
               else
                  mirror |= 2;
            }

            if((frameFlip & 1) != 0)
            {
               drawX = -drawX;
               if((mirror & 1) != 0)
                  mirror &= ~1;
               else
                  mirror |= 1;
            }
   
            drawX = (drawX+x);
            drawY = (drawY+y);

            // A set high bit in module byte 0 marks an image module whose low 7 bits pick an
            // imageSlots row; otherwise those bits give a box kind.
            if(((pak.moduleData[moduleIndex * 6] & 0xFF) & 0x80) != 0)
            {
               anchor = (pak.moduleData[moduleIndex * 6] & 0xFF) & 0x7F;
               imageId = Battle.imageSlots[anchor][palette];
               if(imageId == 0){
                  System.out.println("module image : "+anchor+" palette : "+palette);
               }
               // 16|4 and 16|8 equal the MIDP Graphics anchors TOP|LEFT and TOP|RIGHT.
               if(facingRight == true)
                  anchor = 16 | 4;
                else
                  anchor = 16 | 8;
               
               if(doScroll==true)
               {
                  drawX -= Battle.cameraShiftX;
                  drawY -= Battle.cameraShiftY;
               }
   
               if(Battle.images[imageId] != null)
               {
                  // Transforms with bit 4 set move x by width minus height, so a 20 by 12 region
                  // moves 8 right.
                  if(facingRight == false && (Battle.regionTransforms[mirror] & 4) != 0)
                     drawX += (pak.moduleData[(moduleIndex * 6)+3] & 0xFF) - (pak.moduleData[(moduleIndex * 6)+4] & 0xFF);
   
                  // Module bytes 1 to 4 give the source x, y, width and height, each from 0 to
                  // 255.
                  Battle.graphics.drawRegion(Battle.images[imageId],
                  pak.moduleData[(moduleIndex * 6)+1] & 0xFF, pak.moduleData[(moduleIndex * 6)+2] & 0xFF,
                  pak.moduleData[(moduleIndex * 6)+3] & 0xFF, pak.moduleData[(moduleIndex * 6)+4] & 0xFF,
                  Battle.regionTransforms[mirror], drawX, drawY, anchor);
               }
            }
              
            else
            {
               imageId = (pak.moduleData[moduleIndex * 6] & 0xFF) & 0x7F;
               if(imageId == 2)
               {
                  // The centre is the draw point plus half the module size, with x going left when
                  // facing left. A 10 by 6 module at (50,40) facing right gives centre (55,43) and
                  // half sizes 5 and 3. No camera shift applies here.
                  halfWidth = (pak.moduleData[(moduleIndex * 6)+3] & 0xFF) / 2;
                  halfHeight = (pak.moduleData[(moduleIndex * 6)+4] & 0xFF) / 2;
                  if(facingRight == true)
                     bodyBoxX[bodyBoxCount] = (short)(drawX+halfWidth);
                  else
                     bodyBoxX[bodyBoxCount] = (short)(drawX-halfWidth);
                  bodyBoxY[bodyBoxCount] = (short)(drawY+halfHeight);
                  bodyBoxHalfW[bodyBoxCount] = (short)halfWidth;
                  bodyBoxHalfH[bodyBoxCount] = (short)halfHeight;
                  bodyBoxCount++;
               }
               else if(imageId == 3)
               {
                  halfWidth = (pak.moduleData[(moduleIndex * 6)+3] & 0xFF) / 2;
                  halfHeight = (pak.moduleData[(moduleIndex * 6)+4] & 0xFF) / 2;
                  if(facingRight == true)
                     attackBoxX[attackBoxCount] = (short)(drawX+halfWidth);
                  else  
                     attackBoxX[attackBoxCount] = (short)(drawX-halfWidth);
                  attackBoxY[attackBoxCount] = (short)(drawY+halfHeight);
                  attackBoxHalfW[attackBoxCount] = (short)halfWidth;                          
                  attackBoxHalfH[attackBoxCount] = (short)halfHeight;
                  // The low byte comes from module byte 1 and the top nibble from the low nibble
                  // of byte 2.
                  anchor = (pak.moduleData[(moduleIndex * 6)+1] & 0xFF) | (((pak.moduleData[(moduleIndex * 6)+2]) & 0x0F & 0xFF) << 8);

                  // map the 12-bit colour key to an item type
                  if(anchor == 0xF8F)
                     anchor = 1;
                  else if(anchor == 0xF0F)
                     anchor = 2;
                  else if(anchor == 0x808)
                     anchor = 3;
                  else if(anchor == 0x404)
                     anchor = 4;
                  else if(anchor == 0xFFF)
                     anchor = 33;
                  else if(anchor == 0xCCC)
                     anchor = 34;
                  else if(anchor == 0x888)
                     anchor = 35;
                  else if(anchor == 0x444)
                     anchor = 36;
                  // A key that matches nothing is stored raw, so 0x123 gives 291.
                  attackBoxType[attackBoxCount] = (short)anchor;
                  attackBoxCount++;
               }
            }
         }
      }
      
      // Timing advances only when there is no freezeOwner or runsDuringFreeze is set, and never in
      // screen modes 50, 2, 3 or 64.
      if((Battle.freezeOwner == null || runsDuringFreeze==true) && Battle.screenId != 50 && Battle.screenId != 2 && Battle.screenId != 3 && Battle.screenId != 64)
      {
         // elapsed counts calls made while on this frame.
         elapsed++;
         // A duration of -1, from a stored 0, holds the frame indefinitely.
         if(duration==-1)
               return;

         // A frame moves on when elapsed passes half its duration; with duration 6 or 7 it
         // advances on the fourth call.
         if(elapsed>duration / 2)
         {
               frameIndex++;
               framesAdvanced++;
               if(frameIndex < frameLimit)
                  loadFrame();
               else
               {
                  // Past the last frame it stays on the last one and sets ended. Later calls
                  // repeat this and keep raising framesAdvanced.
                  frameIndex--;
                  ended=true;
               }
         }
      }   
   }

   /**
    * The animation's frames are the animFrameData entries from animFrameOffsets[index] up to
    * animFrameOffsets[index+1], so index must be below animCount.
    */
   public final void setAnimation(int index)   
   {  
      ended=false;
      animIndex = index;
      frameIndex = pak.animFrameOffsets[animIndex] & 0xFFFF;  
      framesAdvanced = 0;
      // frameLimit is exclusive.
      frameLimit = pak.animFrameOffsets[animIndex+1] & 0xFFFF;
      loadFrame();
   } 
    
   /**
    * Frame bytes 0 and 1 hold a 13-bit sprite id. The value 0x1FFF marks a jump, and its byte 2
    * gives the target as an offset from the animation's first frame: with a start of 40 and byte 2
    * equal to 3, play resumes at 43. Only one jump is followed.
    */
   public final void loadFrame()
   {
      spriteId = (pak.animFrameData[frameIndex * 5] & 0xFF | (pak.animFrameData[(frameIndex * 5)+1] & 0xFF) << 8) & 0x1FFF ;
      if(spriteId == 0x1FFF)
      {
         frameIndex = (pak.animFrameOffsets[animIndex] & 0xFFFF) + (pak.animFrameData[(frameIndex * 5)+2] & 0xFF);
         spriteId = (pak.animFrameData[frameIndex * 5] & 0xFF | (pak.animFrameData[(frameIndex * 5)+1] & 0xFF) << 8) & 0x1FFF ;
      }
      elapsed = 0;
      // The sprite's entries run from spritePartOffsets[spriteId] up to spritePartOffsets[spriteId+1].
      firstPart = pak.spritePartOffsets[spriteId] & 0xFFFF;
      endPart = pak.spritePartOffsets[spriteId + 1] & 0xFFFF;
      // Duration comes from byte 2 of the frame actually used, which is the target after a jump.
      duration = pak.animFrameData[(frameIndex * 5 + 2)] & 0xFF;
      if(duration == 0)
         duration = -1;
   }   
    
   /**
    * frameOffset counts from the animation's first frame and is not checked against frameLimit;
    * ended and framesAdvanced are kept.
    */
   public final void jumpToFrame(int frameOffset)   
   {   
      frameIndex = (int)pak.animFrameOffsets[animIndex] & 0xFFFF;
      frameIndex += frameOffset;
      loadFrame();
   }
   
   /**
    * Also records the size of the module used by the sprite's first part.
    */
   public final void jumpAndMeasure(int frameOffset)   
   {   
      frameIndex = (int)pak.animFrameOffsets[animIndex] & 0xFFFF;
      frameIndex += frameOffset;
      loadFrame();
      partIndex=firstPart;
      moduleIndex = (pak.partData[partIndex*4] & 0xFF | (pak.partData[(partIndex*4)+1] & 0xFF) << 8) & 0x1FFF;
      frameWidth = pak.moduleData[(moduleIndex*6)+3] & 0xFF;
      frameHeight = pak.moduleData[(moduleIndex*6)+4] & 0xFF;
   }
   
   /**
    * Both tags return to -1, which no module byte can equal, so drawFrame draws every module.
    */
   public final void showAllModules()
   {
       hiddenTags[0]=-1;
       hiddenTags[1]=-1;       
   }   
    
}
