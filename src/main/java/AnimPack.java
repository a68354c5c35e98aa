/**
 * Holds one animation pack read from a stream: module, part, sprite, frame and animation sections,
 * in that order. Each count is two bytes, low byte first, and is followed by fixed-size records or
 * by one-byte lengths. load reads all sections from Battle.resourceStream, opening and closing a
 * pak through Battle unless path is the "/BASIC_ANIM.pak" string. release sets the counts to -1
 * and drops the arrays. Frame reads the arrays by record index.
 */
public final class AnimPack {
   
   
   public int id=-1;
   public short moduleCount, partCount, spriteCount, animFrameCount, animCount;
   public byte moduleData[]=null, partData[]=null, animFrameData[]=null;
   public short spritePartOffsets[]=null, animFrameOffsets[]=null;
   
   
   /**
    * Every count and id become -1 and the arrays are dropped, so the object needs load before
    * reuse.
    */
   public final void release()
   {
        
        id=-1;
        moduleCount=-1;
        moduleData = null;
        partCount=-1;
        partData = null;
        spriteCount=-1;
        spritePartOffsets = null;
        animFrameCount=-1;
        animFrameData = null;
        animCount=-1;
        animFrameOffsets = null;
        System.gc();
    }   
   
   
   public final boolean load (String path,int id)
   {
      int i=0;
      if (path!="/BASIC_ANIM.pak") Battle.openPak(path, id);
      try
        {
            // Bytes 0x03 then 0x01 give 259; the & 0xFFFF mask reads counts above 32767 as
            // unsigned.
            moduleCount = (short)(Battle.resourceStream.read() | (Battle.resourceStream.read() << 8));
            moduleData= new byte[6*(moduleCount & 0xFFFF)];
            // A short read returns false with the earlier sections already replaced and id
            // unchanged.
            if (Battle.readFully(moduleData, 0, (moduleCount & 0xFFFF) *6)!=(moduleCount & 0xFFFF) *6) return false;
            partCount = (short)(Battle.resourceStream.read() | (Battle.resourceStream.read() << 8));
            partData = new byte[4*(partCount & 0xFFFF)];
            if (Battle.readFully(partData, 0, (partCount & 0xFFFF) *4)!=(partCount & 0xFFFF) *4) return false;
            spriteCount = (short)(Battle.resourceStream.read() | (Battle.resourceStream.read() << 8));
            // The extra slot holds the end of the last sprite.
            spritePartOffsets= new short[1+ (spriteCount & 0xFFFF)];
            spritePartOffsets[0]=0;
            // Offsets are running sums of one-byte lengths: lengths 3 and 2 give 0, 3, 5, so
            // sprite k spans spritePartOffsets[k] to spritePartOffsets[k+1].
            for (i=1; i<(spriteCount & 0xFFFF)+1; i++) spritePartOffsets[i]=(short)((spritePartOffsets[i-1] & 0xFFFF) + (Battle.resourceStream.read() & 0xFF));
            animFrameCount = (short)(Battle.resourceStream.read() | (Battle.resourceStream.read() << 8));
            animFrameData = new byte[5*(animFrameCount & 0xFFFF)];
            if (Battle.readFully(animFrameData, 0, (animFrameCount & 0xFFFF)*5)!=(animFrameCount & 0xFFFF)*5) return false;
            animCount = (short)((Battle.resourceStream.read() & 0xFF) | ((Battle.resourceStream.read() & 0xFF) << 8));
            animFrameOffsets= new short[1+ (animCount & 0xFFFF)];
            animFrameOffsets[0]=0;
            // The same running sums give each animation's frame range in animFrameData.
            for (i=1; i<(animCount & 0xFFFF)+1; i++) animFrameOffsets[i]=(short)((animFrameOffsets[i-1] & 0xFFFF) + (Battle.resourceStream.read() & 0xFF));
            if (path!="/BASIC_ANIM.pak" ) Battle.closePak();
            
            // id is set only after every section is read, so any failed load keeps the old id.
            this.id=id;
            return true;
        }
        catch (Exception ex){}
        // Any exception while reading is swallowed and reported as false.
        return false;
   }
   
}
